/*
 * Each test builds a fresh Main activity under Robolectric, with the Auxi service's binder
 * registered so that Main's bindService reaches a live Auxi. The tests then drive the app two
 * ways: by clicking Main's buttons, and by sending JSON requests through main.auxi.op. They check
 * the reply against OK or NOK, or check the text gathered in the static Auxi.Log. Printing
 * finishes off the test thread, so print results are read back by polling that log for the stub
 * printer's status lines.
 */
package braledex.auxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The app's jobs, with Robolectric as the Android system: it binds Auxi, attaches the USB printer and answers the permission request. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
  Application app;
  Main main;

  @Before
  public void open(){
    // Auxi.Log and Auxi.brother are static, so they outlive a test. Clearing them keeps one test's
    // log lines and printer from reaching the next.
    Auxi.Log="";
    Auxi.brother=null;
    app=RuntimeEnvironment.getApplication();
    // With the service's onBind result registered under Auxi's component, bindService, both Main's
    // call and servesOtherAppsAcrossProcesses's, delivers this binder to onServiceConnected.
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName("braledex.auxi","braledex.auxi.Auxi"),Robolectric.setupService(Auxi.class).onBind(null));
    // setup() takes the activity through create, start and resume, so Main has bound the service
    // before a test clicks anything.
    main=Robolectric.buildActivity(Main.class).setup().get();
  }

  /**
   * The replies to op, plus the request asking whether the selected printer may be used.
   */
  static final String OK="{\"status\":\"ok\"}", NOK="{\"status\":\"nok\"}", GRANTED="{\"op\":\"label.granted\"}";
  /**
   * This matches Auxi's log line around the stub printer's status. For "Brother.print ERROR_NONE
   * ORIGINAL LANDSCAPE /cache/label1.png", group 1 is "ORIGINAL LANDSCAPE" and group 2 is the PNG
   * path.
   */
  static final Pattern PRINTED=Pattern.compile("Brother\\.print ERROR_NONE (\\S+ \\S+) (\\S+)");

  String op(String json) throws Exception {
    return main.auxi.op(json);
  }

  void click(int id){
    main.findViewById(id).performClick();
  }

  void attach(){
    UsbDevice printer=Shadow.newInstanceOf(UsbDevice.class);
    // UsbDevice has no setter for its name, so it is set by reflection.
    ReflectionHelpers.setField(printer,"mName","/dev/bus/usb/001/002");
    // false registers the device without permission, so connecting must wait for grant.
    shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(printer,false);
  }

  /** The system's answer to the USB permission request. */
  void grant(boolean granted){
    app.sendBroadcast(new Intent("braledex.auxi.Brother").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED,granted));
    // Idling the main looper delivers the broadcast before grant returns, so the next op already
    // sees its effect.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Waits for the print threads until the n-th print is logged; answers its mode and orientation, and its PNG. */
  String[] printed(int n) throws Exception {
    // 200 tries of 50 ms allow about 10 s before failing.
    for(int i=0;i<200;i++){
      Matcher m=PRINTED.matcher(Auxi.Log);
      // Each try rescans the log from its start. The loop stops at the n-th match, so m's groups
      // belong to that print.
      int found=0;
      while(found<n && m.find()) found++;
      if(found==n) return new String[]{m.group(1),m.group(2)};
      Thread.sleep(50);
    }
    throw new AssertionError("print "+n+" not logged:\n"+Auxi.Log);
  }

  /** The label's height, after checking that each of its lines holds ink. */
  int height(String png,int lines) throws Exception {
    Bitmap b=BitmapFactory.decodeStream(new FileInputStream(png));
    for(int l=0;l<lines;l++){
      boolean ink=false;
      // The height is split into equal bands by integer division; for a height of 400 and 4 lines,
      // band 1 is rows 100 to 199. A pixel counts as ink when its red channel is below 128.
      for(int y=l*b.getHeight()/lines;y<(l+1)*b.getHeight()/lines && !ink;y++)
        for(int x=0;x<b.getWidth() && !ink;x++)
          ink=Color.red(b.getPixel(x,y))<128;
      assertTrue(png+" line "+l,ink);
    }
    return b.getHeight();
  }

  @Test
  public void opensWithTheServiceBoundAndRefreshes(){
    // The exact log after onCreate: the version line, then bindService returning true, then the
    // connection.
    assertEquals("Version 1.8.062222\nMain.onCreate bindService true\nMain.onCreate onServiceConnected braledex.auxi.Auxi\n",
        ((TextView)main.findViewById(R.id.log)).getText().toString());
    assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    // A line logged after creation appears only once button0 copies the whole Auxi.Log into the
    // view.
    Auxi.log("elsewhere");
    click(R.id.button0);
    assertEquals(Auxi.Log,((TextView)main.findViewById(R.id.log)).getText().toString());
  }

  @Test
  public void connectsTheUsbPrinterOnceTheSystemGrantsIt() throws Exception {
    click(R.id.button1);
    // With nothing attached, connecting finds no device.
    assertTrue(Auxi.Log,Auxi.Log.contains("Brother.intent dev=null"));
    attach();
    click(R.id.button1);
    // Connecting succeeds before permission, but label.granted stays NOK until the system answers
    // true.
    assertTrue(Auxi.Log,Auxi.Log.contains("Connect QL_810W on USB "+OK));
    assertEquals(NOK,op(GRANTED));
    grant(false);
    assertEquals(NOK,op(GRANTED));
    // the system answers each request once: after a denial the user connects again
    click(R.id.button1);
    grant(true);
    assertEquals(OK,op(GRANTED));
  }

  @Test
  public void refusesUnknownModelsAndSelectsNothingForAnEmptyOne() throws Exception {
    assertEquals(NOK,op("{\"op\":\"label.intent\",\"model\":\"QL_999\",\"ip\":\"USB\"}"));
    assertEquals(OK,op("{\"op\":\"label.intent\",\"model\":\"\",\"ip\":\"USB\"}"));
    // The empty model selects no printer, so nothing is granted.
    assertEquals(NOK,op(GRANTED));
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void printsTheTestLabelsAndFitsLargeOnesToThePage() throws Exception {
    // A textsize of 400 on W62 paper is only printed by fitting it to the page. Before any printer
    // is connected the same request is NOK.
    String big="{\"op\":\"label.print\",\"text\":\"Braledex Auxi\",\"paper\":\"W62\",\"orientation\":\"P\",\"textsize\":400}";
    assertEquals(NOK,op(big));
    attach();
    click(R.id.button1);
    grant(true);
    click(R.id.button2);
    assertEquals("ORIGINAL LANDSCAPE",printed(1)[0]);
    click(R.id.button3);
    String[] portrait50=printed(2);
    click(R.id.button4);
    String[] landscape60=printed(3);
    assertEquals("ORIGINAL PORTRAIT",portrait50[0]);
    assertEquals("ORIGINAL LANDSCAPE",landscape60[0]);
    // The PNG lands in the cache dir, so that is the workPath Brother set.
    assertEquals(app.getCacheDir(),new File(landscape60[1]).getParentFile());
    // Both labels hold ink in each of 4 bands, and the landscape one is taller.
    assertTrue(height(landscape60[1],4)>height(portrait50[1],4));
    assertEquals(OK,op(big));
    assertEquals("FIT_TO_PAGE PORTRAIT",printed(4)[0]);
  }

  @Test
  public void servesOtherAppsAcrossProcesses() throws Exception {
    IBinder[] bound=new IBinder[1];
    app.bindService(new Intent().setComponent(new ComponentName("braledex.auxi","braledex.auxi.Auxi")),new ServiceConnection(){
      public void onServiceConnected(ComponentName component,IBinder iBinder){bound[0]=iBinder;}
      public void onServiceDisconnected(ComponentName component){}
    },Context.BIND_AUTO_CREATE);
    // Idling runs onServiceConnected, which fills bound[0].
    shadowOf(Looper.getMainLooper()).idle();
    // in another process the binder holds no local interface: each call crosses as Parcels
    IAuxi remote=IAuxi.Stub.asInterface(new Binder(){
      @Override
      protected boolean onTransact(int code,Parcel data,Parcel reply,int flags) throws RemoteException {
        return bound[0].transact(code,data,reply,flags);
      }
    });
    // a network printer is ready at once, even when the screen was never opened
    Main.context=null;
    assertEquals(OK,remote.op("{\"op\":\"label.intent\",\"model\":\"QL_810W\",\"ip\":\"127.0.0.1\"}"));
    assertEquals(OK,remote.op(GRANTED));
    // Cut-off JSON and an op that is not known both answer NOK.
    assertEquals(NOK,remote.op("{\"op\":"));
    assertEquals(NOK,remote.op("{\"op\":\"label.cut\"}"));
  }
}
