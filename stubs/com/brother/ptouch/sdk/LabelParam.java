// Stand-in for the label printer's SDK (the printer is a device): the paper's printable area, in dots.
package com.brother.ptouch.sdk;

public class LabelParam {
  public int              imageAreaWidth;
  public int              imageAreaLength;
}
