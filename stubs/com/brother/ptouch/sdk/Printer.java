// Stand-in for the label printer's SDK (the printer is a device): it "prints" an image as a PNG file in workPath.
package com.brother.ptouch.sdk;

import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Printer {
  static final double     DOTS_PER_MM=300/25.4;
  PrinterInfo             info=new PrinterInfo();

  public PrinterInfo getPrinterInfo(){return info;}

  public boolean setPrinterInfo(PrinterInfo printerInfo){
    if(printerInfo.printerModel==null || printerInfo.port==null) return false;
    info=printerInfo;
    return true;
  }

  public UsbDevice getUsbDevice(UsbManager manager){
    for(UsbDevice dev:manager.getDeviceList().values())
      return dev;
    return null;
  }

  // the stand-in keeps no connection: each print is written on its own
  public boolean startCommunication(){return true;}

  public void endCommunication(){}

  public LabelParam getLabelParam(){
    LabelParam param=new LabelParam();
    Matcher m=Pattern.compile("W(\\d+)(?:H(\\d+))?").matcher(LabelInfo.QL700.values()[info.labelNameIndex].name());
    m.matches();
    param.imageAreaWidth=dots(m.group(1));
    param.imageAreaLength=dots(m.group(2));
    return param;
  }

  /**
   * It writes the image as a PNG in workPath and puts mode, orientation and path in its status,
   * where the real SDK sends the image to the printer.
   */
  public PrinterStatus printImage(Bitmap image){
    try {
      File file=File.createTempFile("label",".png",new File(info.workPath));
      try(OutputStream out=new FileOutputStream(file)){
        image.compress(Bitmap.CompressFormat.PNG,100,out);
      }
      return new PrinterStatus("ERROR_NONE "+info.printMode+" "+info.orientation+" "+file.getPath());
    }
    catch(Exception e){
      return new PrinterStatus("ERROR_WRITE "+e.getMessage());
    }
  }

  static int dots(String mm){
    return mm==null?0:(int)Math.round(Integer.parseInt(mm)*DOTS_PER_MM);
  }
}
