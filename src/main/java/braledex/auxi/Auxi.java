/*
 * Runs a bound service that takes JSON command strings over a binder, dispatches them by their op
 * field to a shared Brother helper, and returns a JSON status string. label.intent must come
 * first, because label.granted and label.print both check the static brother it creates. The
 * static Log buffer collects messages from this service, Brother and Main alike.
 */
package braledex.auxi;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.eclipsesource.json.JsonObject;

public class Auxi extends Service {
  /**
   * Only ever appended to; Main shows the whole buffer in its log view.
   */
  public static String Log="";
  static Brother brother;

  final IAuxi.Stub binder = new IAuxi.Stub() {

    public String op(String parm) {
      String                  op="?";
      Auxi.log("Auxi.op < "+parm);
      // The status starts as nok and becomes ok only in a branch that completes, so an unknown op,
      // a missing field or any exception leaves nok.
      JsonObject r=new JsonObject().add("status","nok");
      try {
        JsonObject parms = JsonObject.readFrom(parm);
        op=parms.get("op").asString();
        if(op.equals("label.intent")){
          // Each label.intent replaces the shared helper, so a printer set up by an earlier call
          // is dropped.
          brother=new Brother();
          brother.intent(getApplicationContext(),parms.get("model").asString(),parms.get("ip").asString());
          r.set("status","ok");
        }
        else if(op.equals("label.granted")){
          // For USB the printer field stays null until the user grants permission, so this reports
          // nok until then.
          if(brother==null || brother.printer==null){
            ;
          }
          else
            r.set("status","ok");
        }
        else if(op.equals("label.print")){
          if(brother==null){
            ;
          }
          else{
            brother.print(parms.get("text").asString(),parms.get("paper").asString(),parms.get("orientation").asString(),parms.get("textsize").asInt());
            r.set("status","ok");
          }
        }
      }
      catch(Exception e){
        Auxi.log(" Auxi.op e "+e.getMessage());
      }
      Auxi.log("Auxi.op > "+r.toString());
      return r.toString();
    }
  };

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  public static synchronized void log(String s){
    Log+=s+"\n";
  }

}
