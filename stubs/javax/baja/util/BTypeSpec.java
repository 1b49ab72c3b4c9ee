// Stand-in for the host framework: a "module:Name" type spec as a value.
package javax.baja.util;

import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BTypeSpec
  extends BSimple
{
  public static BTypeSpec make(String module, String name) { return new BTypeSpec(module + ":" + name); }
  public static BTypeSpec make(String spec) { return new BTypeSpec(spec); }
  private BTypeSpec(String spec) { this.spec = spec; }

  public String getTypeName() { return spec.substring(spec.indexOf(':') + 1); }

  public String encodeToString() { return spec; }
  public BTypeSpec decodeFromString(String s) { return make(s); }
  public String toString(Context cx) { return spec; }

  private final String spec;

  public static final BTypeSpec NULL = new BTypeSpec("");
  public static final BTypeSpec DEFAULT = NULL;
  public static final Type TYPE = Sys.loadType(BTypeSpec.class);
  public Type getType() { return TYPE; }
}
