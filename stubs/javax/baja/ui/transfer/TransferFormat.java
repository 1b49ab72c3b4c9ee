// Stand-in for the host framework: a kind of dropped data.
package javax.baja.ui.transfer;

public class TransferFormat
{
  public static final TransferFormat mark = new TransferFormat();
}
