// Stand-in for the host framework: a text and image label.
package javax.baja.ui;

import javax.baja.sys.*;
import javax.baja.gx.BImage;
import javax.baja.ui.enums.BHalign;

public class BLabel
  extends BWidget
{
  public BLabel() {}
  public BLabel(String text) { this.text = text; }
  public BLabel(BImage image) { this.image = image; }
  public BLabel(String text, BHalign halign) { this.text = text; }
  public BLabel(BImage image, String text, Object font) { this.image = image; this.text = text; }

  public String getText() { return text; }
  public void setText(String t) { text = t; }
  public void setImage(BImage i) { image = i; }
  /**
   * Alignment and font are ignored here, constructors included; real labels apply both.
   */
  public void setHalign(BHalign h) {}
  public void setFont(Object font) {}

  private volatile String text = "";
  private volatile BImage image;
  public static final Type TYPE = Sys.loadType(BLabel.class);
  public Type getType() { return TYPE; }
}
