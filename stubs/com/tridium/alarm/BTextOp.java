// Stand-in for the host framework: how a text customizer applies its text.
package com.tridium.alarm;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BTextOp
  extends BFrozenEnum
{
  public static final BTextOp prepend = new BTextOp(0);
  public static final BTextOp append = new BTextOp(1);
  public static final BTextOp replace = new BTextOp(2);
  public static final BTextOp DEFAULT = prepend;

  private BTextOp(int ordinal) { super(ordinal); }

  public static final Type TYPE = Sys.loadType(BTextOp.class);
  public Type getType() { return TYPE; }
}
