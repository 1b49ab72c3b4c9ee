// Stand-in for the host framework: the bar that shows a job's progress (nothing is shown here).
package com.tridium.workbench.job;

import javax.baja.sys.*;
import javax.baja.ui.BWidget;

public class BJobBar
  extends BWidget
{
  public static final Type TYPE = Sys.loadType(BJobBar.class);
  public Type getType() { return TYPE; }
}
