// Stand-in for the host framework: the value type that stands for a topic slot.
package javax.baja.sys;

public abstract class BTopic
  extends BComponent
{
  public static final Type TYPE = Sys.loadType(BTopic.class);
}
