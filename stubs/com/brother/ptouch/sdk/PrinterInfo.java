// Stand-in for the label printer's SDK (the printer is a device): the settings that Brother sets.
package com.brother.ptouch.sdk;

public class PrinterInfo {
  public enum Model {QL_810W}
  public enum Port {USB, NET}
  public enum Orientation {PORTRAIT, LANDSCAPE}
  public enum PrintMode {ORIGINAL, FIT_TO_PAGE}

  public Model            printerModel;
  public Port             port;
  public String           ipAddress;
  public String           workPath;
  public int              labelNameIndex;
  public Orientation      orientation=Orientation.PORTRAIT;
  public PrintMode        printMode=PrintMode.ORIGINAL;
}
