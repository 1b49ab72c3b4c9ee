// Stand-in for the host framework: a licensed feature and its attributes.
package javax.baja.license;

import java.util.Map;

public final class Feature
{
  Feature(Map<String, String> attributes) { this.attributes = attributes; }

  public boolean getb(String key, boolean def) { String v = attributes.get(key); return v == null ? def : Boolean.parseBoolean(v); }

  private final Map<String, String> attributes;
}
