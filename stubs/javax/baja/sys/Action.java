// Stand-in for the host framework: an action slot; a dynamic one may carry a BAction that runs it.
package javax.baja.sys;

public final class Action
  extends Slot
{
  Action(int flags, BValue paramDefault, Type returnType, BFacets facets, BAction impl)
  {
    super(flags, facets, impl != null);
    this.paramDefault = paramDefault;
    this.returnType = returnType;
    this.impl = impl;
  }

  public Type getParameterType()
  {
    if (impl != null) return impl.getParameterType();
    return paramDefault == null ? null : paramDefault.getType();
  }

  public BValue getParameterDefault()
  {
    if (impl != null) return impl.getParameterDefault();
    return paramDefault;
  }

  public Type getReturnType()
  {
    if (impl != null) return impl.getReturnType();
    return returnType;
  }

  /**
   * Without a BAction this stub gives the bare slot name, while the framework's default display
   * name is a friendly form of the name or its lexicon entry.
   */
  public String getDefaultDisplayName(Context cx)
  {
    return impl != null ? impl.getActionDisplayName(cx) : getName();
  }

  public BAction getBAction() { return impl; }

  final BValue paramDefault;
  final Type returnType;
  final BAction impl;
}
