// Stand-in for the host framework: what the registry knows of a type.
package javax.baja.registry;

import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * This stub wraps a Type that is already loaded and answers every call from it, unlike the
 * framework's registry type info, which describes a type without loading it until getType is
 * called.
 */
public class TypeInfo
{
  public TypeInfo(Type type) { this.type = type; }

  public Type getType() { return type; }
  public BTypeSpec getTypeSpec() { return type.getTypeSpec(); }
  public String getTypeName() { return type.getTypeName(); }
  public String getDisplayName(javax.baja.sys.Context cx) { return type.getDisplayName(cx); }
  public boolean isAbstract() { return type.isAbstract(); }
  public boolean isInterface() { return type.isInterface(); }
  public Object getInstance() { return type.getInstance(); }
  public boolean equals(Object o) { return o instanceof TypeInfo && ((TypeInfo)o).type.equals(type); }
  public int hashCode() { return type.hashCode(); }
  public String toString() { return type.toString(); }

  private final Type type;
}
