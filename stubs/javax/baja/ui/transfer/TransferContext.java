// Stand-in for the host framework: a drop: the data dropped, which is also its envelope here.
package javax.baja.ui.transfer;

public class TransferContext
{
  public TransferContext(Object data) { this.data = data; }
  public TransferContext getEnvelope() { return this; }
  public Object getData(TransferFormat format) { return data; }
  private final Object data;
}
