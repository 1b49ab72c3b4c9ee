// Stand-in for the host framework: the spy page of one object (a component writes its own spy()).
package javax.baja.spy;

import javax.baja.sys.BComponent;

public class ObjectSpy
  extends Spy
{
  public ObjectSpy(Object obj) { this.obj = obj; }

  public Object getObject() { return obj; }

  public void write(SpyWriter out) throws Exception
  {
    if (obj instanceof BComponent) ((BComponent)obj).spy(out);
    else out.w(SpyWriter.esc(obj));
  }

  private final Object obj;
}
