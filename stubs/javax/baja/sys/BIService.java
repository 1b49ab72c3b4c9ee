// Stand-in for the host framework: a component that registers as a service while it runs.
package javax.baja.sys;

public interface BIService
  extends BInterface
{
  Type[] getServiceTypes();
  void serviceStarted() throws Exception;
  void serviceStopped() throws Exception;
  Type TYPE = Sys.loadType(BIService.class);
}
