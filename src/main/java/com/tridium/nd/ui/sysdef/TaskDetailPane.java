/*
 * Shows a list of task items, each with a status icon and a status text, above a scrolling log,
 * and tracks the job state of the item being worked on. A subclass supplies the items through
 * makeTaskItems() and a heading, and init() must run before getPane() so the widgets exist. A
 * worker calls setCurrentItem and updateCurrentItemState as it goes. Each change passes through
 * stateTransition, which decides whether the new state may replace the old one. The matching row's
 * labels are then refreshed. Cancel requests move the current item to canceling or canceled and
 * set a volatile flag that checkCanceled turns into a CanceledException.
 */
package com.tridium.nd.ui.sysdef;

import javax.baja.gx.BImage;
import javax.baja.job.BJobState;
import javax.baja.ui.BLabel;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;

public abstract class TaskDetailPane
  implements Runnable, ICancelHint
{

  public TaskDetailPane()
  {
    initFields();
  }

  public abstract String getItemListHeading();

  public abstract TaskItem[] makeTaskItems();

  public final BWidget getPane()
  {
    if (taskDetailPane == null)
      throw new IllegalStateException("must call init() before getPane()");
    else
      return taskDetailPane;
  }

  /**
   * Puts every row back to the not-started label and empty icon and clears the log, so the same
   * pane can run again. Cancel is re-enabled and the current item is cleared.
   */
  public void reset()
  {
    log.clear();
    for (int i = 0; i < items.length; i++)
    {
      items[i].state = BJobState.unknown;
      stateMessageLabels[i].setText(stateToLabel(BJobState.unknown));
      stateIconLabels[i].setImage(stateToIcon(BJobState.unknown));
    }

    canceled = false;
    currentItem = null;
    setBottomLabelText("");
    setCancelEnabled(true);
    update();
  }

  public final BTextOutputPane getLog()
  {
    return log;
  }

  public final void setBottomLabelText(String s)
  {
    bottomLabel.setText(s);
  }

  /**
   * Builds the widgets from a fresh makeTaskItems() array, so stateMessageLabels[i] and
   * stateIconLabels[i] belong to items[i] by index. Later updates depend on that index match.
   */
  public void init()
  {
    items = makeTaskItems();
    stateMessageLabels = new BLabel[items.length];
    stateIconLabels = new BLabel[items.length];
    BGridPane listPane = new BGridPane(1);
    listPane.setHalign(BHalign.left);
    listPane.setValign(BValign.top);
    listPane.add(null, new BLabel(getItemListHeading()));
    // Four columns per row: icon, description, a 16-high spacer, and status text. The first row of
    // boxes sets minimum widths of 16 and 10 for the icon and spacer columns.
    BGridPane innerGrid = new BGridPane(4);
    innerGrid.setHalign(BHalign.left);
    innerGrid.setValign(BValign.top);
    innerGrid.add(null, new BBox(16D, 0.0D));
    innerGrid.add(null, new BNullWidget());
    innerGrid.add(null, new BBox(10D, 0.0D));
    innerGrid.add(null, new BNullWidget());
    for (int i = 0; i < items.length; i++)
    {
      innerGrid.add(null, stateIconLabels[i] = new BLabel(stateToIcon(BJobState.unknown)));
      innerGrid.add(null, new BLabel(items[i].description));
      innerGrid.add(null, new BBox(0.0D, 16D));
      innerGrid.add(null, stateMessageLabels[i] = new BLabel(stateToLabel(BJobState.unknown)));
    }

    listPane.add(null, innerGrid);
    listPane.add(null, bottomLabel = new BLabel());
    taskDetailPane = new BEdgePane(new BBorderPane(listPane, 0.0D, 0.0D, 10D, 0.0D), null, null, null, log = new BTextOutputPane());
    // Keeps the newest log output in view as the task writes to it.
    log.setUseAutoScroll(true);
    update();
  }

  protected void setCurrentItem(TaskItem item, BJobState state)
  {
    setCurrentItem(item);
    updateCurrentItemState(state);
  }

  protected synchronized void setCurrentItem(TaskItem item)
  {
    currentItem = item;
  }

  protected final synchronized TaskItem getCurrentItem()
  {
    return currentItem;
  }

  /**
   * Falls back to items[0] when no item was chosen, so a state reported before the first
   * setCurrentItem shows on the first row. Labels change only when stateTransition actually yields
   * a different state.
   */
  protected final synchronized void updateCurrentItemState(BJobState state)
  {
    if (currentItem == null)
      currentItem = items[0];
    if (currentItem.state != state)
    {
      currentItem.state = stateTransition(currentItem.state, state);
      for (int i = 0; i < items.length; i++)
        if (items[i] == currentItem)
        {
          stateMessageLabels[i].setText(stateToLabel(currentItem.state));
          stateIconLabels[i].setImage(stateToIcon(currentItem.state));
          break;
        }

      update();
    }
  }

  /**
   * Folds all item states through stateTransition, starting from unknown. A success is folded in
   * only for the last item. For items [success, running], the result is running. For [success,
   * success], it is success. For [failed, success], it stays failed, because ordinal 5 never
   * changes.
   */
  protected synchronized BJobState update()
  {
    BJobState result = BJobState.unknown;
    for (int i = 0; i < items.length; i++)
    {
      BJobState state = stateTransition(result, items[i].state);
      if (state == BJobState.success)
      {
        if (i == items.length - 1)
          return state;
      } else
      {
        result = state;
      }
    }

    return result;
  }

  /**
   * Decides whether a new state may replace the current one, by the current state's ordinal.
   * Ordinal 0 accepts anything. Ordinal 1 (the running icon) accepts anything but unknown. Ordinal
   * 3 yields only to failed. Ordinal 4 (the success icon) and any unlisted ordinal yield only to
   * failed or canceled. Ordinal 5 (the failed icon) never changes.
   */
  private final BJobState stateTransition(BJobState from, BJobState to)
  {
    if (from == to)
      return from;
    switch (from.getOrdinal())
    {
    default:
      if (to == BJobState.failed || to == BJobState.canceled)
        return to;
      else
        return from;

    case 5:
      return from;

    case 3:
      if (to == BJobState.failed)
        return to;
      else
        return from;

    case 4:
      if (to == BJobState.failed || to == BJobState.canceled)
        return to;
      else
        return from;

    case 0:
      return to;

    case 1:
      return to != BJobState.unknown ? to : from;
    }
  }

  public boolean isCanceled()
  {
    return canceled;
  }

  public void setCancelEnabled(boolean enabled)
  {
    cancelEnabled = enabled;
  }

  public boolean isCancelEnabled()
  {
    return cancelEnabled;
  }

  public void cancel()
  {
    cancel(true);
  }

  public void checkCanceled()
    throws ICancelHint.CanceledException
  {
    if (isCanceled())
      throw new ICancelHint.CanceledException();
    else
      return;
  }

  /**
   * A pending cancel shows canceling and a final one shows canceled. Only the first accepted
   * request flips the flag and disables cancel. After that, cancel(false) still moves the item on,
   * so cancel() followed by cancel(false) ends at canceled.
   */
  public void cancel(boolean pending)
  {
    if (isCancelEnabled())
    {
      if (pending)
        updateCurrentItemState(BJobState.canceling);
      else
        updateCurrentItemState(BJobState.canceled);
      setCancelEnabled(false);
      canceled = true;
    } else
    if (!pending)
      updateCurrentItemState(BJobState.canceled);
  }

  /**
   * Ordinals 2 and 3 share the canceled icon. Ordinal 0 and any unlisted ordinal get BImage.NULL,
   * which leaves the icon blank.
   */
  protected static BImage stateToIcon(BJobState state)
  {
    switch (state.getOrdinal())
    {
    case 1:
      return runningIcon;

    case 2:
    case 3:
      return canceledIcon;

    case 4:
      return successIcon;

    case 5:
      return failedIcon;

    case 0:
    default:
      return BImage.NULL;
    }
  }

  protected static String stateToLabel(BJobState state)
  {
    if (state == BJobState.unknown)
      return unknownLabel;
    else
      return state.toString();
  }

  private final void initFields()
  {
    currentItem = null;
    canceled = false;
    cancelEnabled = true;
  }

  private static Lexicon lex = Lexicon.make("platDaemon");
  private static final BImage runningIcon = BImage.make("module://icons/x16/job/running.png");
  private static final BImage canceledIcon = BImage.make("module://icons/x16/job/failed.png");
  private static final BImage successIcon = BImage.make("module://icons/x16/job/success.png");
  private static final BImage failedIcon = BImage.make("module://icons/x16/job/failed.png");
  /**
   * Text shown for items still in the unknown state, taken from the platDaemon lexicon.
   */
  private static final String unknownLabel = TaskDetailPane.lex.getText("TaskDetailPane.status.notStarted");
  private BTextOutputPane log;
  private BLabel stateMessageLabels[];
  private BLabel stateIconLabels[];
  private TaskItem items[];
  private TaskItem currentItem;
  /**
   * Volatile because checkCanceled reads it from the worker without taking the monitor.
   */
  private volatile boolean canceled;
  private BWidget taskDetailPane;
  private boolean cancelEnabled;
  private BLabel bottomLabel;

  protected static class TaskItem
  {
    public BJobState state;
    public String description;

    private final void initFields()
    {
      state = BJobState.unknown;
    }

    public TaskItem(String description)
    {
      initFields();
      this.description = description;
    }
  }
}
