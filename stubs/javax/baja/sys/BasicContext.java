// Stand-in for the host framework: a plain context of a user, a language and facets.
package javax.baja.sys;

import javax.baja.user.BUser;

public class BasicContext
  implements Context
{
  public BasicContext() { this(null, null, null, null); }
  public BasicContext(Context base, BFacets facets) { this(base, base == null ? null : base.getUser(), facets, base == null ? null : base.getLanguage()); }
  public BasicContext(BUser user) { this(null, user, null, null); }

  private BasicContext(Context base, BUser user, BFacets facets, String language)
  {
    this.base = base;
    this.user = user;
    this.facets = facets == null ? BFacets.NULL : facets;
    this.language = language == null ? "en" : language;
  }

  public Context getBase() { return base; }
  public BUser getUser() { return user; }
  public BFacets getFacets() { return facets; }
  public String getLanguage() { return language; }

  public BObject getFacet(String name)
  {
    BObject v = facets.get(name);
    return v == null && base != null ? base.getFacet(name) : v;
  }

  private final Context base;
  private final BUser user;
  private final BFacets facets;
  private final String language;
}
