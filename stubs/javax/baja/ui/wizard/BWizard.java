// Stand-in for the host framework: a wizard dialog; its Finish is pressed by an answer from code (BDialog.ask);
// the models opened are kept in opened.
package javax.baja.ui.wizard;

import javax.baja.sys.*;
import javax.baja.ui.*;

public class BWizard
  extends BWidget
{
  /** Opens the wizard on the model: init(), then finish() when the answer is OK. */
  public static void open(BWidget owner, WizardModel model)
  {
    BWizard w = new BWizard();
    model.wizard = w;
    opened.add(model);
    model.init();
    if (BDialog.ask(model) != null) model.finish();
  }

  public void setBoundsCenteredOnOwner() {}
  public BButton getCancelButton() { return cancel; }
  private final BButton cancel = new BButton();
  public static final java.util.List<WizardModel> opened = new java.util.concurrent.CopyOnWriteArrayList<>();
  public static final Type TYPE = Sys.loadType(BWizard.class);
  public Type getType() { return TYPE; }
}
