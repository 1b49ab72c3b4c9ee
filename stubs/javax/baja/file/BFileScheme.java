// Stand-in for the host framework: the "file" ord scheme: "file:^a/b" is the file of that path in
// the base's file space when the base is one, else in the local file system.
package javax.baja.file;

import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdScheme;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BObject;

public final class BFileScheme
  implements OrdScheme
{
  public static final BFileScheme INSTANCE = new BFileScheme();
  static { BOrd.registerScheme(INSTANCE.getId(), INSTANCE); }

  public String getId() { return "file"; }

  public OrdTarget resolve(OrdTarget base, OrdQuery q) throws Exception
  {
    BFileSpace s = base.get() instanceof BFileSpace ? (BFileSpace)base.get() : BFileSystem.INSTANCE;
    return new OrdTarget((BObject)s.findFile(new FilePath(q.getBody())));
  }
}
