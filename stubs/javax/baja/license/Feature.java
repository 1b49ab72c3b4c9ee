// Stand-in for the host framework: a licensed feature and its attributes.
package javax.baja.license;

import java.util.Map;

public final class Feature
{
  Feature(String vendor, String name, Map<String, String> attributes)
  {
    this.vendor = vendor;
    this.name = name;
    this.attributes = attributes;
  }

  public String getVendor() { return vendor; }
  public String getName() { return name; }
  public String get(String key, String def) { String v = attributes.get(key); return v == null ? def : v; }
  public boolean getb(String key, boolean def) { String v = attributes.get(key); return v == null ? def : Boolean.parseBoolean(v); }

  private final String vendor;
  private final String name;
  private final Map<String, String> attributes;
}
