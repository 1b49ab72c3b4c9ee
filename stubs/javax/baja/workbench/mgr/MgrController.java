// Stand-in for the host framework: the commands of a manager. Discover runs doDiscover; Add makes
// an edit of the learn table's selection (toTypes, toRow); Match does so onto the one selected
// component; New adds a component of the first new type; Edit edits the selected components.
package javax.baja.workbench.mgr;

import javax.baja.sys.*;
import javax.baja.ui.*;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.transfer.TransferContext;
import javax.baja.ui.treetable.TreeTableSubject;
import javax.baja.util.Lexicon;
import javax.baja.workbench.component.table.ComponentTableSubject;

public class MgrController
{
  public interface IMgrCommand {}

  public static class MgrCommand
    extends Command
    implements IMgrCommand
  {
    public MgrCommand(BWidget owner, Lexicon lex, String keyBase) { super(owner, lex.module, keyBase); }
  }

  public static class MgrToggleCommand
    extends ToggleCommand
    implements IMgrCommand
  {
    public MgrToggleCommand(BWidget owner, Lexicon lex, String keyBase) { super(owner, lex.module, keyBase); }
  }

  class Cmd
    extends MgrCommand
  {
    Cmd(String key) { super(manager, LEX, "mgr." + key); }
    public CommandArtifact doInvoke() throws Exception { return run(this); }
  }

  public MgrController(BAbstractManager manager)
  {
    this.manager = manager;
    newCommand = new Cmd("new");
    edit = new Cmd("edit");
    discover = new Cmd("discover");
    cancel = new Cmd("cancel");
    add = new Cmd("add");
    match = new Cmd("match");
    allDescendants = new MgrToggleCommand(manager, LEX, "mgr.allDescendants");
  }

  private CommandArtifact run(Cmd c) throws Exception
  {
    if (c == discover) return doDiscover(null);
    if (c == add) return doAdd(getLearn().getTable().getSelection(), null);
    if (c == match) return doMatch(getLearn().getTable().getSelection()[0], getSelectedComponents()[0], null);
    if (c == cancel && getLearn().getJob() != null) getLearn().getJob().cancel();
    if (c == newCommand) { MgrEdit e = makeEdit(c.getLabel()); e.addRow(null, getModel().getNewTypes()); return e.invoke(null); }
    if (c == edit)
    {
      MgrEdit e = makeEdit(c.getLabel());
      for (BComponent s : getSelectedComponents()) e.addRow(new MgrEditRow(s, null, null));
      return e.invoke(null);
    }
    return null;
  }

  public void load(BComponent c) {}
  public CommandArtifact doDiscover(Context cx) throws Exception { return null; }

  protected CommandArtifact doAdd(Object[] rows, Context cx) throws Exception
  {
    MgrEdit e = makeEdit(add.getLabel());
    for (Object d : rows) getLearn().toRow(d, e.addRow(d, getLearn().toTypes(d)));
    return e.invoke(cx);
  }

  protected CommandArtifact doMatch(Object row, BComponent c, Context cx) throws Exception
  {
    if (!getLearn().isMatchable(row, c)) return null;
    MgrEdit e = makeEdit(match.getLabel());
    MgrEditRow r = new MgrEditRow(c, row, null);
    e.addRow(r);
    getLearn().toRow(row, r);
    return e.invoke(cx);
  }

  public MgrEdit makeEdit(String label) { return new MgrEdit(manager, label); }

  protected IMgrCommand[] makeCommands() { return new IMgrCommand[] { newCommand, edit, discover, cancel, add, match }; }
  public IMgrCommand[] getCommands() { if (commands == null) commands = makeCommands(); return commands; }
  /**
   * Empty in this stub, so selection changes never enable or disable any command; the framework's
   * controller updates the commands' enabled state here.
   */
  public void updateCommands() {}
  public IMgrCommand[] getDropDownCommands(IMgrCommand c) { return null; }

  protected static IMgrCommand[] append(IMgrCommand[] a, IMgrCommand[] b)
  {
    IMgrCommand[] r = java.util.Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, r, a.length, b.length);
    return r;
  }

  public BMenu makePopup(BLearnTable table, TreeTableSubject subject, BMenu menu) { return menu == null ? new BMenu() : menu; }
  public BMenu makePopup(BMgrTable table, ComponentTableSubject subject, BMenu menu) { return menu == null ? new BMenu() : menu; }
  public BMenu makeOptionsMenu(BLearnTable table, BMenu menu) { return menu; }
  public CommandArtifact drop(BMgrTable table, TransferContext cx) throws Exception { return null; }
  public void cellDoubleClicked(BMgrTable table, BMouseEvent event, int row, int col) {}

  public BComponent[] getSelectedComponents() { return getModel().getTable().getSelection(); }
  public BComponent[] getSelectedRows() { return getSelectedComponents(); }
  public BAbstractManager getManager() { return manager; }
  public MgrModel getModel() { return manager.getModel(); }
  public MgrLearn getLearn() { return manager.getLearn(); }

  public final MgrCommand newCommand, edit, discover, cancel, add, match;
  public final MgrToggleCommand allDescendants;
  private final BAbstractManager manager;
  private IMgrCommand[] commands;
  private static final Lexicon LEX = Lexicon.make("workbench");
}
