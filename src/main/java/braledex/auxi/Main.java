/*
 * Shows a test screen that binds to the Auxi service and sends fixed label commands through it.
 * onCreate wires five buttons and starts the binding. The auxi proxy is set only once
 * onServiceConnected runs, so label reports auxi=null for presses before then or after a
 * disconnect. Button 1 sets up a USB printer and must come before print buttons 2 to 4, which
 * differ in paper, orientation and text size; button 0 just redraws the shared log.
 */
package braledex.auxi;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.eclipsesource.json.JsonObject;

public class Main extends AppCompatActivity {
  public static Context      context=null;
  IAuxi                      auxi=null;
  ServiceConnection          auxik=null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    context= getApplicationContext();

    // Asks for external storage write permission at startup when it is not already held.
    if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1024);
    }

    setContentView(R.layout.main);
    findViewById(R.id.button0).setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        refresh();
      }
    });

    findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        button1();
      }
    });

    findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        button2();
      }
    });

    findViewById(R.id.button3).setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        button3();
      }
    });

    findViewById(R.id.button4).setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        button4();
      }
    });

    log("Version 1.8.062222");

    auxik=new ServiceConnection(){
      public void onServiceConnected(ComponentName component,IBinder iBinder){
        log("Main.onCreate onServiceConnected "+component.getClassName());
        auxi=IAuxi.Stub.asInterface(iBinder);
      }
      public void onServiceDisconnected(ComponentName component){
        auxi=null;
      }
    };

    // Binds by explicit component with auto-create, so the service starts if needed and stays
    // bound until onDestroy unbinds it.
    boolean r=bindService(new Intent().setComponent(new ComponentName("braledex.auxi","braledex.auxi.Auxi")),auxik,BIND_AUTO_CREATE);
    log("Main.onCreate bindService "+r);
  }

  @Override
  protected void onDestroy(){
    super.onDestroy();
    unbindService(auxik);
  }

  /**
   * Every message also redraws the view, so the whole shared buffer is shown after each step.
   */
  void log(String s){
    Auxi.log(s);
    refresh();
  }

  void refresh(){
    TextView tv=findViewById(R.id.log);
    tv.setText(Auxi.Log);
  }

  /**
   * The model string must name a printer model constant, and USB selects the USB port rather than
   * a network address.
   */
  void button1(){
    label(((Button) findViewById(R.id.button1)).getText().toString(),
          new JsonObject().add("op", "label.intent").add("model", "QL_810W").add("ip","USB"));
  }

  /**
   * W29H90 must name a QL700 label constant; L gives landscape.
   */
  void button2(){
    label(((Button) findViewById(R.id.button2)).getText().toString(),
          new JsonObject().add("op", "label.print").add("text", "Braledex Auxi\nW29H90\nLandscape\n50").add("paper", "W29H90").add("orientation", "L").add("textsize",50));
  }

  /**
   * P is the only orientation value that gives portrait.
   */
  void button3(){
    label(((Button) findViewById(R.id.button3)).getText().toString(),
          new JsonObject().add("op", "label.print").add("text", "Braledex Auxi\nW62\nPortrait\n50").add("paper", "W62").add("orientation", "P").add("textsize",50));
  }

  void button4(){
    label(((Button) findViewById(R.id.button4)).getText().toString(),
          new JsonObject().add("op", "label.print").add("text", "Braledex Auxi\nW62\nLandscape\n60").add("paper", "W62").add("orientation", "L").add("textsize",60));
  }

  /**
   * Each reply or error is prefixed with the pressed button's caption; remote failures are logged
   * instead of thrown.
   */
  void label(String s,JsonObject r){
    if(auxi==null){
      log(s+" auxi=null");
      return;
    }
    try{
      log(s+" "+auxi.op(r.toString()));
    }
    catch(Exception e){
      log(s+" e "+e.getMessage());
    }
  }
}
