// Stand-in for the host framework: a text made from a format (evaluated from this value) that is
// prepended or appended to a given text, or replaces it.
package com.tridium.alarm;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

public class BTextCustomizer
  extends BStruct
{
  public static final Property op = newProperty(0, BTextOp.prepend, null);
  public static final Property format = newProperty(0, BFormat.DEFAULT, null);

  public BTextCustomizer() {}
  public BTextCustomizer(BTextOp op, BFormat format) { set(BTextCustomizer.op, op); set(BTextCustomizer.format, format); }

  public BTextOp getOp() { return (BTextOp)get(op); }
  public BFormat getFormat() { return (BFormat)get(format); }

  public String customize(String text)
  {
    String f = getFormat().format(this, null);
    return getOp() == BTextOp.replace ? f : getOp() == BTextOp.prepend ? f + text : text + f;
  }

  public static final Type TYPE = Sys.loadType(BTextCustomizer.class);
  public Type getType() { return TYPE; }
}
