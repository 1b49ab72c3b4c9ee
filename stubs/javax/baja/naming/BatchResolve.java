// Stand-in for the host framework: resolves several ords from one base; a failed one throws its
// error when its target is asked for.
package javax.baja.naming;

import javax.baja.sys.BObject;

public class BatchResolve
{
  public BatchResolve(BOrd[] ords)
  {
    this.ords = ords;
    targets = new OrdTarget[ords.length];
    errors = new RuntimeException[ords.length];
  }

  public void resolve(BObject base)
  {
    for (int i = 0; i < ords.length; ++i)
      try { targets[i] = ords[i].resolve(base); } catch (RuntimeException e) { errors[i] = e; }
  }

  public OrdTarget getTarget(int i)
  {
    if (errors[i] != null) throw errors[i];
    return targets[i];
  }

  private final BOrd[] ords;
  private final OrdTarget[] targets;
  private final RuntimeException[] errors;
}
