/*
 * Acts as an empty spacer widget: it paints nothing and reports the width and height given at
 * construction as its preferred size, so a layout pane reserves exactly that space.
 */
package com.tridium.nd.ui.sysdef;

import javax.baja.gx.Graphics;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

public class BBox
  extends BWidget
{
  /**
   * Set only by the constructors and never changed afterwards, so the preferred size stays fixed;
   * the no-argument constructor gives 0 by 0.
   */
  private double width, height;

  public void computePreferredSize()
  {
    setPreferredSize(width, height);
  }

  public void paint(Graphics g) {}
  
  public BIcon getIcon() { return icon; }
  
  private static final BIcon icon = BIcon.std("widgets/nullWidget.png");

  public BBox()
  {
    this(0, 0);
  }  
  
  public BBox(double width, double height)
  {
    super();
    this.width = width;
    this.height = height;
  }


  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(com.tridium.nd.ui.sysdef.BBox.class);
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
