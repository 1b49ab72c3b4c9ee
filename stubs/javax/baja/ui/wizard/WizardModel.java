// Stand-in for the host framework: the steps of a wizard.
package javax.baja.ui.wizard;

import javax.baja.gx.Size;
import javax.baja.ui.BWidget;

public abstract class WizardModel
{
  public abstract String getTitle();
  public Size getPreferredSizeOfSteps() { return null; }
  public void init() {}
  public void back() {}
  public void next() {}
  /** True when the wizard may close. */
  public boolean finish() { return true; }

  /** Shows that step's content; the flags say which buttons are on. */
  public void update(BWidget content, int flags) { this.content = content; }
  public BWidget getContent() { return content; }
  public BWizard getWizard() { return wizard; }

  BWizard wizard;
  private BWidget content;
}
