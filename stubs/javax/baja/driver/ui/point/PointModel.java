// Stand-in for the host framework: the rows of a point manager are control points; a new point
// gets the proxy ext of the driver whose device ext the manager is on.
package javax.baja.driver.ui.point;

import java.util.List;

import javax.baja.control.*;
import javax.baja.driver.point.*;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.*;
import javax.baja.workbench.mgr.*;

public class PointModel
  extends MgrModel
{
  public PointModel(BPointManager manager) { super(manager); }

  public Type[] getIncludeTypes() { return new Type[] { BControlPoint.TYPE }; }

  public BComponent newInstance(MgrTypeInfo type)
  {
    BComponent c = super.newInstance(type);
    Type ext = ((BIPointFolder)getTarget()).getDeviceExt().getType();
    for (TypeInfo t : Sys.getRegistry().getConcreteTypes(BProxyExt.TYPE.getTypeInfo()))
    {
      BProxyExt p = (BProxyExt)t.getInstance();
      if (ext.is(p.getDeviceExtType())) { ((BControlPoint)c).setProxyExt(p); break; }
    }
    return c;
  }

  public void addBooleanPointTypes(List list, boolean all) { list.add(MgrTypeInfo.make(BBooleanPoint.TYPE)); }
  public void addNumericPointTypes(List list, boolean all) { list.add(MgrTypeInfo.make(BNumericPoint.TYPE)); if (all) list.add(MgrTypeInfo.make(BNumericWritable.TYPE)); }
  public void addEnumPointTypes(List list, boolean all) { list.add(MgrTypeInfo.make(BEnumPoint.TYPE)); }
  public void addStringPointTypes(List list, boolean all) { list.add(MgrTypeInfo.make(BStringPoint.TYPE)); }

  /** The proxy point types for a point of that type: with all, that type, then the plain one of its kind; else the plain one only. */
  public static void addPointTypes(TypeInfo type, List list, boolean all)
  {
    Type t = type.getType();
    if (!t.is(BControlPoint.TYPE)) return;
    if (all && !t.isAbstract()) list.add(MgrTypeInfo.make(t));
    for (Type k : new Type[] { BBooleanPoint.TYPE, BNumericPoint.TYPE, BEnumPoint.TYPE, BStringPoint.TYPE })
      if (t.is(k) && (t != k || !all)) list.add(MgrTypeInfo.make(k));
  }

  /** The facets given, else those of the point. */
  public static BFacets mapPointFacets(BFacets facets, BValue value)
  {
    if (facets != null) return facets;
    return value instanceof BControlPoint ? ((BControlPoint)value).getFacets() : BFacets.NULL;
  }
}
