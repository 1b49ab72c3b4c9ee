// Stand-in for the host framework: the licence manager. No licence exists here, so it refuses
// every feature: getFeature answers null and checkFeature throws.
package javax.baja.license;

public final class LicenseManager
{
  private LicenseManager() {}

  public Feature getFeature(String vendor, String feature) { return null; }

  public Feature checkFeature(String vendor, String feature) throws FeatureNotLicensedException
  {
    throw new FeatureNotLicensedException(vendor + ":" + feature);
  }

  public static final LicenseManager INSTANCE = new LicenseManager();
}
