// Stand-in for the label printer's SDK (the printer is a device): the papers that the screen prints.
package com.brother.ptouch.sdk;

public class LabelInfo {
  // W width in mm, H length in mm; none: continuous paper
  public enum QL700 {W29H90, W62}
}
