/*
 * Lets the user replace the system-definition provider of a Niagara network and then runs the
 * change as four steps in order: shut down the current provider, install the chosen type, request
 * syncs from non-peer stations, and start the new provider. The constructor builds the single
 * selection step, and init shows it. finish swaps in an ExecutionPane and runs its tasks on a new
 * thread. The tasks read the outer model's drop-down, check box and network fields. ShutdownTask
 * and StartupTask each poll provider state on a second thread, join it, and rethrow any failure it
 * recorded.
 */
package com.tridium.nd.ui.sysdef;

import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.sysdef.BNiagaraSysDefDeviceExt;
import com.tridium.nd.sysdef.BSysDefProvider;
import com.tridium.ui.theme.Theme;

import java.util.Comparator;

import javax.baja.driver.BDevice;
import javax.baja.gx.BColor;
import javax.baja.gx.BImage;
import javax.baja.gx.Size;
import javax.baja.job.BJobState;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.SortUtil;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BBoolean;
import javax.baja.sys.Sys;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BLabel;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.ui.wizard.BWizard;
import javax.baja.ui.wizard.BWizardHeader;
import javax.baja.ui.wizard.WizardModel;

public class ChangeProviderWizard
    extends WizardModel
{
    /**
     * Shared by every step and task: lex supplies all user-visible text, and banner appears in
     * both the selection header and the execution heading.
     */
    public static UiLexicon lex = new UiLexicon(ChangeProviderWizard.class);
    public static BImage    banner = BImage.make("module://icons/x32/cloud.png");
    
    /**
     * Filled by loadProviders in step with the drop-down items, so drop-down index i names
     * providerTypes[i]; InstallTask relies on this mapping.
     */
    TypeInfo[] providerTypes;
    BListDropDown providerList;
    /**
     * Unchecked means an immediate shutdown; ShutdownTask reads the inverse into its immediate
     * flag.
     */
    BCheckBox niceShutdown;
    BWidget owner;
    BNiagaraNetwork network;
    
    /**
     * Only ever set to 0, since back and next do nothing and the selection page is the only step.
     */
    int currentStep;
    
    BWidget step0;
    
    /**
     * Returned by getPreferredSizeOfSteps; it starts at 450x200, and finish enlarges it to 640x380
     * for the execution pane.
     */
    Size preferredSize;
    
    /*---------------------------------------------------------------------------------------*
     * construction
     *---------------------------------------------------------------------------------------*/
    
    private final void initDefaults()
    {       
        currentStep = 0;
        preferredSize = new Size(450,200);
    }
    
    /**
     * network must be assigned before buildStep0, because loadProviders reads the installed
     * provider from it.
     */
    public ChangeProviderWizard(BWidget owner, BNiagaraNetwork network)
    {
        initDefaults();
        this.owner = owner;
        this.network = network;
        buildStep0();
    }
    
    private final void buildStep0()
    {
        providerList = new BListDropDown();
        loadProviders();
        // Preselects the first provider in display-name order among those that are not currently
        // installed.
        providerList.setSelectedIndex(0);
        BGridPane providerRow = new BGridPane(2);
        providerRow.add(null, new BLabel(lex.getText("changeProvider.newProvider")));
        providerRow.add(null, providerList);
        niceShutdown = new BCheckBox(lex.getText("changeProvider.wait"), false);
        BGridPane shutdownRow = new BGridPane(1);
        shutdownRow.add(null, niceShutdown);
        BGridPane main = new BGridPane(1);
        main.setHalign(BHalign.left);
        main.setValign(BValign.top);
        main.setRowGap(10);
        main.add(null, providerRow);
        main.add(null, shutdownRow);
        BEdgePane edge = new BEdgePane();
        edge.setTop(new BWizardHeader(banner, getTitle(), lex.getText("changeProvider.desc")));
        edge.setCenter(new BBorderPane(main, 10, 10, 10, 10));

        step0 = edge;
    }
    
    private final void loadProviders()
    {
        // Every concrete type registered as a BSysDefProvider subtype, including the type of the
        // provider the network is using now.
        TypeInfo[] allProviders = Sys.getRegistry().getConcreteTypes(BSysDefProvider.TYPE.getTypeInfo());
        // Sized one smaller than the registry list because the loop below skips exactly the
        // installed provider's type. This relies on that type being among the concrete types
        // found.
        providerTypes = new TypeInfo[allProviders.length - 1];
        // Passing the same array as keys and values sorts it in place by display name using
        // String.compareTo, which is case-sensitive. For example, "Zeta" sorts before "alpha"
        // because uppercase letters order first.
        SortUtil.sort(allProviders, allProviders, new Comparator() 
        {
            public final int compare(Object o1, Object o2)
            {
                return ((TypeInfo)o1).getDisplayName(null).compareTo(((TypeInfo)o2).getDisplayName(null));
            }
        });
        // offer every provider except the one currently installed
        int providerIndex = 0;
        // providerIndex grows once per item added to the drop-down, which keeps the two lists
        // aligned index for index.
        for (int i = 0; i < allProviders.length; i++)
            if (!allProviders[i].equals(network.getSysDefProvider().getType().getTypeInfo()))
            {
                providerTypes[providerIndex++] = allProviders[i];
                providerList.getList().addItem(allProviders[i].getDisplayName(null));
            }
    }
    
    public String getTitle()
    {
        return lex.getText("changeProvider.title");
    }

    public Size getPreferredSizeOfSteps()
    {
        return preferredSize;
    }

    /**
     * Empty because there is no page to go back to; the wizard moves straight from selection to
     * finish.
     */
    public void back()
    {
    }


    public void init()
    {
        updateTo0();
    }

    /**
     * Empty because the selection page leads directly to finish.
     */
    public void next()
    {
    }

    private final void updateTo0()
    {
        update(step0, 4);
        currentStep = 0;
    }
    
    /**
     * Runs the change. It first enlarges the preferred size so that setBoundsCenteredOnOwner
     * re-centres using the new size. It then shows the execution pane and starts its run method on
     * its own thread. The wizard's cancel button stays disabled and relabelled as exit until run's
     * finally block re-enables it.
     */
    public boolean finish()
    {
        preferredSize = new Size(640, 380);
        getWizard().setBoundsCenteredOnOwner();
        ExecutionPane execPane = new ExecutionPane();
        update(execPane.getExecutionPane(), 0);
        new Thread(execPane).start();
        getWizard().getCancelButton().setEnabled(false);
        getWizard().getCancelButton().setText(UiLexicon.bajaui().getText("commands.exit.label"));
        return false;
    }
    
    /**
     * Task pane that lays out a heading, a task list and a single cancel button. It runs the four
     * tasks in order and reports each task's state and log text.
     */
    class ExecutionPane
        extends TaskDetailPane
    {
        
        private BEdgePane executionPane;
        private BButton controlButton;
        private Command controlCommand;
        
        /**
         * Built by makeTaskItems in the order shutdown, install, post-install, startup; run walks
         * this same list, so the order here is the execution order.
         */
        private Array tasks;
        
        private ExecutableTask shutdownTask;
        private ExecutableTask installTask;
        private ExecutableTask postInstallTask;
        private ExecutableTask startupTask;

        public BImage getHeadingIcon()
        {
            return banner;
        }

        public String getHeadingTitle()
        {
            return lex.getText("changeProvider.title");
        }

        public String getHeadingDescription()
        {
            return null;
        }
        
        public String getItemListHeading()
        {
            return lex.getText("Execute.itemHeading");
        }
                
        public BWidget getExecutionPane()
        {
            return executionPane;
        }

        /**
         * The four task objects are created in the constructor before init runs, so the fields
         * added here are already set.
         */
        public TaskItem[] makeTaskItems()
        {
            tasks = new Array(TaskItem.class);
            tasks.add(shutdownTask);
            tasks.add(installTask);
            tasks.add(postInstallTask);
            tasks.add(startupTask);
            return (TaskItem[])tasks.trim();
        }

        public void init()
        {
            super.init();
            
            BGridPane headingGrid = new BGridPane(2);
            headingGrid.setHalign(BHalign.left);
            headingGrid.setColumnAlign(BHalign.fill);
            headingGrid.setValign(BValign.top);
            headingGrid.setStretchColumn(1);
            // A null icon is replaced by an empty widget so the title still lands in the second,
            // stretching column.
            if (getHeadingIcon() == null)
                headingGrid.add(null, new BNullWidget());
            else
                headingGrid.add(null, new BLabel(getHeadingIcon()));
            
            BGridPane headingRight = new BGridPane(1);
            headingRight.setHalign(BHalign.left);
            headingRight.setColumnAlign(BHalign.fill);
            headingRight.setValign(BValign.top);
            headingRight.setStretchColumn(0);
            
            BLabel headingLabel = null;
            headingRight.add(null, headingLabel = new BLabel(getHeadingTitle(), BHalign.left));
            headingLabel.setFont(Theme.widget().getLargeBoldFont());
            // getHeadingDescription returns null in this class, so only the bold title row is
            // added.
            if (getHeadingDescription() != null)
            {
                headingRight.add(null, headingLabel = new BLabel(getHeadingDescription(), BHalign.left));
            }
            
            headingGrid.add(null, headingRight);
            BBorderPane headingBorder = new BBorderPane(headingGrid, BBorder.make("bottom(solid)"));
            headingBorder.setFill(BColor.make(170, 170, 170).toBrush());
            
            BGridPane buttons = new BGridPane(1);
            buttons.setUniformColumnWidth(true);
            buttons.setColumnAlign(BHalign.fill);
            buttons.add(null, controlButton = new BButton());
            executionPane = new BEdgePane(
                headingBorder, 
                new BEdgePane(new BBox(660, 0), null, null, null, new BBorderPane(buttons, 0, 10, 10, 10)),
                new BBox(0, 480),
                null,
                new BBorderPane(getPane(), 10, 10, 10, 10));
            
            // controlCommand is kept so that setCancelEnabled can enable or disable the button's
            // command together with the pane's own cancel state.
            controlButton.setCommand(controlCommand = new ExecCancel(), true, false); 
        }

        /**
         * Runs on the thread started by finish. Each task is marked running, then executes, and
         * marks itself success only if it returns normally. The first exception skips the
         * remaining tasks. A cancel marks the current item canceled; any other throwable enables
         * cancel, calls cancel(false), marks the item failed and appends the throwable to the log.
         * The finally block always re-enables the wizard's exit button.
         */
        public void run()
        {
            try
            {
                getLog().append(lex.getText("Execute.itemHeading"));
                getLog().append("\n");
                for (int i = 0; i < tasks.size(); i++)
                {
                    ExecutableTask task = (ExecutableTask)tasks.get(i);
                    setCurrentItem(task, BJobState.running);
                    task.execute(this);
                    getLog().append("\n");
                }
                getLog().append(lex.getText("Execute.finished"));
                getLog().append("\n");
                setBottomLabelText(lex.getText("Execute.finished"));
            }
            catch (ICancelHint.CanceledException cancel)
            {
                updateCurrentItemState(BJobState.canceled);
                getLog().append(lex.getText("Execute.canceled"));
                getLog().append("\n");
                setBottomLabelText(lex.getText("Execute.canceled"));
            }
            catch (Throwable t)
            {
                setCancelEnabled(true);
                cancel(false);
                updateCurrentItemState(BJobState.failed);
                getLog().append(t);
                setBottomLabelText(lex.getText("Execute.failed"));
            }
            finally
            {
                ChangeProviderWizard.this.getWizard().getCancelButton().setEnabled(true);
            }
        }
        
        public void setCancelEnabled(boolean value)
        {
            super.setCancelEnabled(value);
            controlCommand.setEnabled(value);
        }
        
        /**
         * Once the overall state is failed, canceled or success, the cancel button is disabled so
         * no further cancel can be requested.
         */
        protected BJobState update()
        {
            BJobState result = super.update();
            if ((result == BJobState.failed)||
                (result == BJobState.canceled)||
                (result == BJobState.success))
            {
                controlButton.setEnabled(false);
            }
            return result;
        }
        
        class ExecCancel extends Command
        {

            /**
             * Only logs and flags the cancel. Tasks stop when they next call checkCanceled, which
             * can be up to about five seconds later inside the monitor loops.
             */
            public CommandArtifact doInvoke()
                throws Exception
            {
                getLog().append("\n");
                getLog().append(lex.getText("Execute.cancelPending"));
                getLog().append("\n");
                ExecutionPane.this.cancel();
                return null;
            }
            
            public ExecCancel() {super(executionPane, UiLexicon.bajaui().getText("action.cancel"));}
            
        }
        
        /**
         * The tasks must exist before init, because init lays out the pane and makeTaskItems adds
         * these fields to the list.
         */
        public ExecutionPane() 
        {
            shutdownTask = new ShutdownTask();
            installTask = new InstallTask();
            postInstallTask = new PostInstallTask();
            startupTask = new StartupTask();
            init();
        }
        
    }

    /**
     * Base for the four steps. execute stores the pane so that doExecute can log and check for
     * cancel. It marks the current item success only after doExecute returns, and it lets
     * exceptions propagate to ExecutionPane.run.
     */
    abstract class ExecutableTask
        extends TaskDetailPane.TaskItem
    {
        
        protected ExecutionPane pane;
        
        public final void execute(ExecutionPane pane)
            throws Exception
        {
            this.pane = pane;
            doExecute();
            pane.updateCurrentItemState(BJobState.success);
        }
        
        protected abstract void doExecute()
            throws Exception;
        
        public ExecutableTask(String description)
        {
            super(description);
        }
        
    }
    
    class ShutdownTask
        extends ExecutableTask
        implements Runnable 
    {
        
        /**
         * Carries an exception out of the monitor thread, whose run method cannot throw it, so
         * that doExecute can rethrow it after join.
         */
        Exception failX;
        
        /**
         * Also read by the monitor thread, which adds the wait text to its progress lines for a
         * graceful shutdown.
         */
        boolean immediate;
        
        BSysDefProvider provider;

        public void doExecute() throws Exception
        {
            provider = network.getSysDefProvider();
            immediate = !niceShutdown.getSelected();
            if (immediate)
                pane.getLog().append(lex.getText("Execute.items.shutdown.immediate"));
            else
                pane.getLog().append(lex.getText("Execute.items.shutdown.wait"));
            pane.getLog().append("\n");
            // Only requests the shutdown; the monitor thread below waits for the provider state to
            // settle.
            provider.shutdown(BBoolean.make(immediate));
                
            Thread monitor = new Thread(this);
            monitor.start();
            // Blocks the execution thread until the monitor ends, so the task finishes only once
            // the provider is stopped or unrecoverable, or the monitor has failed.
            monitor.join();
            // Raises a cancel that was requested while waiting, before any recorded failure is
            // rethrown.
            pane.checkCanceled();
            if (failX != null)
                throw failX;
        }
        
        /**
         * After an initial 500 ms pause, polls every 500 ms until the provider is stopped or
         * unrecoverable, with no time limit. Because i is tested before it is incremented, i=0
         * both checks for cancel and logs. After that, i=10 only checks for cancel, and i=20 does
         * both, which is roughly every 5 s and 10 s. Exceptions from the loop are stored in failX.
         */
        public void run()
        {
            long i = 0;
            try
            {
                Thread.sleep(500);
                while ((!provider.getState().isStopped())&&(!provider.getState().isUnrecoverable()))
                {
                    if ((i % 10) == 0)
                        pane.checkCanceled();
                    if ((i++ % 20) == 0)
                    {
                        pane.getLog().append(lex.getText("Execute.items.shutdown.monitor"));
                        if (!immediate)
                            pane.getLog().append(" " + lex.getText("Execute.items.shutdown.wait"));
                        pane.getLog().append("\n");
                    }
                    Thread.sleep(500);
                }
            }
            catch (Exception x)
            {
                failX = x;
            }
        }
        
        private final void clearFailure()
        {
            failX = null;
        }
        
        /**
         * Starts with no recorded failure, so doExecute throws only what its own monitor run
         * stored.
         */
        public ShutdownTask()
        {
            super(lex.getText("Execute.items.shutdown"));
            clearFailure();
        }
        
    }
    
    class InstallTask
        extends ExecutableTask
    {
        public void doExecute()
            throws Exception
        {
            // The selected drop-down index maps directly into providerTypes because both were
            // filled by the same loop in the same order.
            TypeInfo newType = providerTypes[providerList.getSelectedIndex()];
            pane.getLog().append(description).append(" [").append(newType.toString()).append("].\n");
            // Creates a new instance of the chosen type and installs it on the network;
            // StartupTask later starts whatever provider the network then holds.
            BSysDefProvider newProvider = (BSysDefProvider)newType.getInstance();
            network.setSysDefProvider(newProvider);
            pane.getLog().append(lex.getText("Execute.items.install.installed", new Object[]{newType.toString()}) + "\n");
        }
        
        public InstallTask()
        {
            super(lex.getText("Execute.items.install"));
        }
        
    }
    
    
    
    class PostInstallTask
        extends ExecutableTask
    {
        public void doExecute()
            throws Exception
        {
            pane.getLog().append(description + "\n");
            // Each device is cast to BNiagaraStation, so this step expects the network to hold
            // only stations.
            BDevice[] devices = network.getDevices();
            for (int i = 0; i < devices.length; i++)
            {
                BNiagaraStation ns = (BNiagaraStation)devices[i];
                BNiagaraSysDefDeviceExt ext = ns.getSysDef();
                ext.lease(3);
                // Stations whose sysdef role is not peer are flagged to request a reciprocated
                // sync; peers are only logged as skipped.
                if (!ext.getRole().isPeer())
                {
                    pane.getLog().append("Sync'ing: ").append(ns.getStationName()).append(" [").append(ext.getRole().toString()).append("]");
                    ext.getSyncTask().setRequestReciprocatedSync(true);
                }
                else
                    pane.getLog().append("Skipping peer: " + ns.getStationName());
                pane.getLog().append("\n");
            }
            pane.getLog().append("\n");
        }
        
        public PostInstallTask()
        {
            super(lex.getText("Execute.items.postInstall"));
        }
        
    }
        
    class StartupTask
        extends ExecutableTask
        implements Runnable 
    {
        
        Exception failX;
        
        /**
         * Mirrors ShutdownTask: startup only makes the request, and the joined monitor thread
         * decides whether the task succeeds, fails or is canceled.
         */
        public void doExecute()
            throws Exception
        {
            pane.getLog().append(description + "\n");
            network.getSysDefProvider().startup();
            Thread monitor = new Thread(this);
            monitor.start();
            monitor.join();
            // As in ShutdownTask, a cancel or failure seen by the monitor is raised again here.
            pane.checkCanceled();
            if (failX != null)
                throw failX;
        }
        
        /**
         * With 500 ms sleeps, the constants work out to MAX_WAIT_I = 31000/500 = 62, CHECK_CANCEL
         * = 10 and NOTIFY = 20. The timeout fires on the pass where i reaches 63, about 32 s after
         * startup was requested.
         */
        public void run()
        {
            int i = 0;
            final int SLEEP = 500;
            final int TIMEOUT_SECS = 31;
            final int CANCEL_SECS = 5;
            final int NOTIFY_SECS = 10;
            final int MAX_WAIT_I = (TIMEOUT_SECS * 1000) / SLEEP;
            final int CHECK_CANCEL = (CANCEL_SECS * 1000) / SLEEP;
            final int NOTIFY = (NOTIFY_SECS * 1000) / SLEEP;
            
            BSysDefProvider provider = network.getSysDefProvider();
            try
            {
                Thread.sleep(SLEEP);
                while (!provider.getState().isRunning())
                {
                    // An unrecoverable state or a timeout marks the item failed, logs the reason
                    // and throws, so doExecute fails the task.
                    if (provider.getState().isUnrecoverable())
                    {
                        // Marks the item failed and logs the reason here; the thrown exception is
                        // then stored in failX, and doExecute rethrows it to run.
                        pane.updateCurrentItemState(BJobState.failed);
                        StringBuffer reason = new StringBuffer("[").append(provider.getState().toString()).append("] ").append(provider.getFaultCause());
                        pane.getLog().append(lex.getText("Execute.items.startup.failed", new Object[]{reason.toString()}));
                        throw new Exception(reason.toString());
                    }
                    else
                    {
                        if (i > MAX_WAIT_I)
                        {
                            pane.updateCurrentItemState(BJobState.failed);
                            String timeout = lex.getText("Execute.items.startup.timeout", new Object[]{new Integer(TIMEOUT_SECS)});
                            pane.getLog().append(lex.getText("Execute.items.startup.failed", new Object[]{timeout}));
                            throw new Exception(timeout);
                        }
                        if ((i % CHECK_CANCEL) == 0)
                        {
                            pane.checkCanceled();
                        }
                        if ((i++ % NOTIFY) == 0)
                        {
                            pane.getLog().append(lex.getText("Execute.items.startup.monitor") + "\n");
                        }
                        Thread.sleep(SLEEP);
                    }
                }
                // A final cancel check after the provider reports running, which catches a cancel
                // requested during the last sleep.
                pane.checkCanceled();
            }
            catch (ICancelHint.CanceledException cancel)
            {
                // The monitor marks the item canceled and returns without setting failX;
                // doExecute's own checkCanceled then raises the cancel to run.
                pane.updateCurrentItemState(BJobState.canceled);
            }
            catch (Exception x)
            {
                failX = x;
            }
        }

        public StartupTask()
        {
            super(lex.getText("Execute.items.startup"));
        }
    }
    
    /*---------------------------------------------------------------------------------------*
     * static
     *---------------------------------------------------------------------------------------*/

    public static void kickIt(BWidget owner, BNiagaraNetwork network)
    {
        // Entry point: builds the model for the given network and opens it in a wizard over owner.
        ChangeProviderWizard model = new ChangeProviderWizard(owner, network);
        BWizard.open(owner, model);
    }


}
