// Stand-in for the host framework: resolves the queries of one scheme against the target so far.
package javax.baja.naming;

public interface OrdScheme
{
  OrdTarget resolve(OrdTarget base, OrdQuery query) throws Exception;
}
