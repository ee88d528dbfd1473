// Stand-in for the label printer's SDK (the printer is a device): how a print went.
package com.brother.ptouch.sdk;

public class PrinterStatus {
  final String            how;

  PrinterStatus(String how){this.how=how;}

  @Override
  public String toString(){return how;}
}
