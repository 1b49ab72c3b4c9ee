// Stand-in for the host framework: a feature without a licence.
package javax.baja.license;

public class FeatureNotLicensedException
  extends javax.baja.sys.BajaRuntimeException
{
  public FeatureNotLicensedException(String feature) { super("Feature not licensed: " + feature); }
}
