// Stand-in for the host framework: a topic slot, fired to its links and subscribers.
package javax.baja.sys;

public final class Topic
  extends Slot
{
  Topic(int flags, BFacets facets) { super(flags, facets, false); }
}
