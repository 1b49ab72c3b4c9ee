// Stand-in for the host framework: the agent that makes a component's popup menu in the nav tree.
package com.tridium.workbench.nav;

import javax.baja.sys.*;
import javax.baja.ui.*;

public class BComponentMenuAgent
  extends BObject
{
  /** The menu for that target. */
  public BMenu makeMenu(BWidget owner, BObject target, Context cx) { return doMakeMenu(owner, target, cx); }
  protected BMenu doMakeMenu(BWidget owner, BObject target, Context cx) { return new BMenu(); }
  public static final Type TYPE = Sys.loadType(BComponentMenuAgent.class);
  public Type getType() { return TYPE; }
}
