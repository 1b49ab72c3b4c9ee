// Stand-in for the host framework: a type a manager can make.
package javax.baja.workbench.mgr;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.*;

public class MgrTypeInfo
{
  private MgrTypeInfo(Type type) { this.type = type; }
  public static MgrTypeInfo make(Type t) { return new MgrTypeInfo(t); }
  public static MgrTypeInfo make(TypeInfo t) { return make(t.getType()); }
  public static MgrTypeInfo[] makeArray(Type t) { return new MgrTypeInfo[] { make(t) }; }

  public Type getType() { return type; }
  public BComponent newInstance() { return (BComponent)type.getInstance(); }
  public String toString() { return type.toString(); }

  private final Type type;
}
