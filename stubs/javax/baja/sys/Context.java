// Stand-in for the host framework: who asks and with which facets.
package javax.baja.sys;

import javax.baja.user.BUser;

public interface Context
{
  Context getBase();
  BUser getUser();
  BFacets getFacets();
  BObject getFacet(String name);
  String getLanguage();
}
