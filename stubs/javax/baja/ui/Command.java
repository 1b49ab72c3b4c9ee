// Stand-in for the host framework: a command of the desktop tool, invoked from code.
package javax.baja.ui;

import javax.baja.gx.BImage;
import javax.baja.sys.BModule;
import javax.baja.util.Lexicon;

public class Command
{
  public Command(BWidget owner, String label) { this.owner = owner; this.label = label; }

  /** Label and icon from the module's lexicon: keyBase.label, keyBase.icon. */
  public Command(BWidget owner, BModule module, String keyBase)
  {
    this(owner, Lexicon.make(module.getModuleName()).getText(keyBase + ".label"));
    icon = BImage.make(Lexicon.make(module.getModuleName()).getText(keyBase + ".icon"));
  }

  /** Runs the command as a click would. */
  public CommandArtifact invoke() throws Exception { return doInvoke(null); }
  public CommandArtifact doInvoke(CommandEvent event) throws Exception { return doInvoke(); }
  public CommandArtifact doInvoke() throws Exception { return null; }

  public BWidget getOwner() { return owner; }
  public String getLabel() { return label; }
  public BImage getIcon() { return icon; }
  public boolean isEnabled() { return enabled; }
  public void setEnabled(boolean b) { enabled = b; }
  public int getFlags() { return flags; }
  public void setFlags(int f) { flags = f; }

  protected BImage icon = BImage.NULL;
  private final BWidget owner;
  private final String label;
  private boolean enabled = true;
  private int flags;
}
