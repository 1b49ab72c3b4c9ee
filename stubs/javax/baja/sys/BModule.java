// Stand-in for the host framework: a module of the process, with its vendor version.
package javax.baja.sys;

import javax.baja.util.Version;

public final class BModule
  extends BObject
{
  public BModule(String name) { this.name = name; }

  public String getModuleName() { return name; }
  public Version getVendorVersion() { return new Version(Sys.getModuleVersion(name)); }
  public String toString() { return name; }

  private final String name;

  public static final Type TYPE = Sys.loadType(BModule.class);
  public Type getType() { return TYPE; }
}
