// Stand-in for the host framework: a manager view: a table of the loaded component's children
// (its model), commands (its controller), discovered rows (its learn) and a state per ord and type.
// Load it with loadValue(component); the parts are made on first use, after the subclass is built.
package javax.baja.workbench.mgr;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.sys.*;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.workbench.view.BWbComponentView;

public abstract class BAbstractManager
  extends BWbComponentView
{
  protected MgrModel makeModel() { return new MgrModel(this); }
  protected MgrController makeController() { return new MgrController(this); }
  protected MgrLearn makeLearn() { return null; }
  protected MgrState makeState() { return new MgrState(); }

  public MgrModel getModel() { init(); return model; }
  public MgrController getController() { init(); return controller; }
  public MgrLearn getLearn() { init(); return learn; }

  private synchronized void init()
  {
    if (model != null) return;
    model = makeModel();
    learn = makeLearn();
    controller = makeController();
    state = makeState();
    controller.getCommands();   // the tool bar is built with the view
    setContent(new BEdgePane(null, learn == null ? null : learn.getTable(), null, null, model.getTable()));
  }

  /** Loads the component in every part, then restores the state a manager of this type left on its ord. */
  public void doLoadValue(BObject value, Context cx)
  {
    BComponent c = (BComponent)value;
    getModel().load(c);
    getController().load(c);
    if (getLearn() != null) getLearn().load(c);
    MgrState s = states.remove(List.of(c, getType()));
    if (s != null) s.restoreForOrd(this);
  }

  /** Leaving the view keeps its state for the next manager of this type on the same component. */
  public void deactivated()
  {
    if (getCurrentValue() == null) return;
    getState().saveForOrd(this);
    states.put(List.of(getCurrentValue(), getType()), getState());
  }

  MgrState getState() { init(); return state; }

  /** Keeps those components subscribed while the manager shows them. */
  public void registerForComponentEvents(BComponent[] comps, int depth) { for (BComponent c : comps) events.subscribe(c); }

  private final Subscriber events = new Subscriber();
  private MgrModel model;
  private MgrController controller;
  private MgrLearn learn;
  private MgrState state;
  private static final Map<List<Object>, MgrState> states = new ConcurrentHashMap<>();

  public static final Type TYPE = Sys.loadType(BAbstractManager.class);
}
