// Stand-in for the host framework: the value of a dynamic action slot, which runs the action.
package javax.baja.sys;

public abstract class BAction
  extends BComponent
{
  public abstract Type getParameterType();
  public abstract BValue getParameterDefault();
  public abstract Type getReturnType();

  /** Runs the action on the component that holds this slot. */
  public abstract BValue invoke(BComponent target, BValue arg, Context cx) throws Exception;

  /** The display name of the slot; null leaves the slot's name. */
  public String getActionDisplayName(Context cx) { return null; }

  public static final Type TYPE = Sys.loadType(BAction.class);
}
