/*
 * Sets up a label printer over USB or the network and prints text to it as a rendered bitmap.
 * intent builds a Printer and stores it in the printer field. For the network port this happens at
 * once, but for USB only after a one-shot broadcast receiver hears that the user granted
 * permission. print then applies paper and orientation, and on a background thread draws the text
 * with draw and sends it through print(Bitmap). print does nothing while the printer field is
 * still null.
 */
package braledex.auxi;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.brother.ptouch.sdk.LabelInfo;
import com.brother.ptouch.sdk.LabelParam;
import com.brother.ptouch.sdk.Printer;
import com.brother.ptouch.sdk.PrinterInfo;
import com.brother.ptouch.sdk.PrinterStatus;

public class Brother {
  Printer                 printer=null;

  public void intent(Context c,String model,String ip){

    // A missing model or ip leaves printer unset; an unknown model name makes valueOf throw
    // IllegalArgumentException, which reaches the catch in Auxi.
    if(empty(model) || empty(ip)) return;

    Printer newPrinter = new Printer();
    PrinterInfo printerInfo = newPrinter.getPrinterInfo();
    printerInfo.printerModel=PrinterInfo.Model.valueOf(model);
    // Only the exact string USB selects the USB port; any other ip value is used as a network
    // address.
    if (ip.equals("USB"))
      printerInfo.port = PrinterInfo.Port.USB;
    else{
      printerInfo.port = PrinterInfo.Port.NET;
      printerInfo.ipAddress=ip;
    }
    printerInfo.workPath=c.getCacheDir().getPath();
    boolean r=newPrinter.setPrinterInfo(printerInfo);
    Auxi.log("Brother.intent setPrinterInfo "+r);
    if(r==false) return;

    if(ip.equals("USB")){
      UsbManager manager = (UsbManager)c.getSystemService(Context.USB_SERVICE);
      UsbDevice dev = newPrinter.getUsbDevice(manager);
      Auxi.log("Brother.intent dev="+(dev==null?"null":"ok"));
      if(dev==null) return;
      // The broadcast action matches the receiver's filter below, so the permission answer comes
      // back to that receiver.
      PendingIntent pendingIntent = PendingIntent.getBroadcast(c, 0, new Intent("braledex.auxi.Brother"), 0);

      c.registerReceiver(new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          if (!"braledex.auxi.Brother".equals(action)) {
            return;
          }
          // The receiver unregisters on the first matching broadcast, so each intent call handles
          // one answer; a denial leaves printer null.
          c.unregisterReceiver(this);
          if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
            printer=newPrinter;
          }
          Auxi.log("*** Brother.intent printer="+(printer==null?"null":"ok"));
        }
      }, new IntentFilter("braledex.auxi.Brother"));
      // The request is made after the receiver is registered, so the receiver is in place before
      // any answer can arrive.
      manager.requestPermission(dev, pendingIntent);
    }
    else
      printer=newPrinter;
  }

  public void print(String text,String paper,String orientation, int textsize){
    Auxi.log("Brother.print "+paper+" "+orientation+" "+text);
    Auxi.log("*** Brother.print printer="+(printer==null?"null":"ok"));
    if(printer==null) return;
    if(empty(text) || empty(paper) || empty(orientation)) return;
    PrinterInfo printerInfo=printer.getPrinterInfo();

    // paper must name a constant of the QL700 label enum, whose ordinal becomes the label index;
    // an unknown name throws IllegalArgumentException.
    printerInfo.labelNameIndex=LabelInfo.QL700.valueOf(paper).ordinal();
    // Only P selects portrait; any other value gives landscape.
    printerInfo.orientation=
        orientation.equals("P")?
          PrinterInfo.Orientation.PORTRAIT:
          PrinterInfo.Orientation.LANDSCAPE;

    boolean r=printer.setPrinterInfo(printerInfo);
    Auxi.log("Brother.print setPrinterInfo "+r);
    if(r==false) return;

    // Communication and printing run off the caller's thread, so print returns before the label is
    // done and the outcome only reaches the log.
    new Thread(new Runnable(){
      public void run(){
        try {
          if (printer.startCommunication()) {
            try {
              Bitmap btmp=draw(text,textsize);
              PrinterStatus result=print(btmp);
              Auxi.log("Brother.print "+result.toString());
            }
            finally {
              // Communication is ended even when drawing or printing throws.
              printer.endCommunication();
            }
          } else {
            Auxi.log("Brother.print startCommunication failed!");
          }
        }
        catch(Exception e){
          Auxi.log("Brother.print e "+e.getMessage());
        }
      }

    }).start();
  }

  Bitmap draw(String text,int size) {
  Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setTextSize(size);
    paint.setColor(Color.BLACK);
    paint.setTextAlign(Paint.Align.LEFT);

    String[] lines=text.split("\n");

    // Ascent is negative, so its negation is the distance from a line's top to its baseline.
    float baseline= -paint.ascent();
    int width = -1;
    for(int i=0;i<lines.length;i++){
      // The bitmap width is the widest trimmed line, rounded to the nearest pixel.
      width = Math.max(width, (int) (paint.measureText(lines[i].trim()) + 0.5));
    }
    // Every line gets the same slot, ascent plus descent rounded: an ascent of -46.4 and descent
    // of 12.2 give 59 pixels, so four lines make a bitmap 236 high.
    int height = (int) (baseline + paint.descent() + 0.5f)*lines.length;

    Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    image.eraseColor(Color.WHITE);
    Canvas canvas = new Canvas(image);

    // Line i sits i slots below the first baseline; height divides evenly by the line count, so
    // the slot is exact.
    for(int i=0;i<lines.length;i++)
      canvas.drawText(lines[i].trim(), 0,baseline+i*(height/lines.length), paint);

    return image;
  }

  PrinterStatus print(Bitmap btmp){
    int intWidth=btmp.getWidth();
    int intHeight=btmp.getHeight();
    PrinterInfo         printerInfo=printer.getPrinterInfo();
    LabelParam          param=printer.getLabelParam();

    // In portrait the image area's width limits the bitmap width; in landscape width and length
    // swap.
    int w=printerInfo.orientation == PrinterInfo.Orientation.PORTRAIT ? param.imageAreaWidth : param.imageAreaLength;
    int h=printerInfo.orientation == PrinterInfo.Orientation.PORTRAIT ? param.imageAreaLength : param.imageAreaWidth;
    printerInfo.printMode = PrinterInfo.PrintMode.ORIGINAL;
    // A zero limit counts as unlimited; the image is scaled to fit only when it exceeds a nonzero
    // limit, otherwise it prints at original size.
    if ((w != 0 && intWidth > w) || (h != 0 && intHeight > h))
      printerInfo.printMode = PrinterInfo.PrintMode.FIT_TO_PAGE;
    printer.setPrinterInfo(printerInfo);
    return(printer.printImage(btmp));
  }

  boolean empty(String s){
    return(s==null || s.length()==0);
  }
}
