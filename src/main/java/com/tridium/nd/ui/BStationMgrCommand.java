/*
 * Plug-in commands for the station manager. Controller.makeCommands finds every concrete
 * registered subtype, keeps those whose isCommandActive is true, and wraps each through
 * makeCommand. The Cmd wrapper takes its label, lexicon and flags from the subclass and delegates
 * invoking and enabled state back to it.
 */
package com.tridium.nd.ui;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.CommandEvent;
import javax.baja.util.Lexicon;
import javax.baja.workbench.mgr.MgrController;

/**
 * StationMgrCommand is the base class for commands that
 * can be used with the StationManager.
 *
 * @see javax.baja.workbench.mgr.MgrController.MgrCommand
 *
 */
public abstract class BStationMgrCommand extends BObject
{
  public static final Type TYPE = Sys.loadType(BStationMgrCommand.class);

  public Type getType() { return TYPE; }
  
/* ---------------------------------------------------------------
   Abstract Methods
   --------------------------------------------------------------- */

  public MgrController.IMgrCommand makeCommand(BStationManager mgr)
  {
    // Subclasses may override this to supply a different command object.
    return new BStationMgrCommand.Cmd(this, mgr);
  }

  protected abstract String getCommandKeybase();

  protected abstract int getCommandFlags();
  
  protected abstract Lexicon getCommandLexicon();

  protected abstract CommandArtifact invokeCommand(BStationManager stationManager, CommandEvent event)
    throws Exception;

  protected abstract boolean isCommandEnabled(BStationManager mgr);

  public abstract boolean isCommandActive(BStationManager mgr);

/* ---------------------------------------------------------------
   Command
   --------------------------------------------------------------- */

  /**
   * Cmd wraps a BStationMgrCommand as an MgrCommand
   * for use with the station manager.
   */
  public static class Cmd extends MgrController.MgrCommand
  {
    public Cmd(BStationMgrCommand command, BStationManager mgr)
    {
      super(mgr, command.getCommandLexicon(), command.getCommandKeybase());
      this.command = command;
      // Flags are set after construction, so they replace any flags the superclass set.
      setFlags(command.getCommandFlags());
      this.mgr = mgr;
    }

    public CommandArtifact doInvoke(CommandEvent event) throws Exception
    {
      return this.command.invokeCommand(mgr, event);
    }

    public void updateCommand()
    {
      // Called from Controller.updateCommands before the base commands update.
      setEnabled(this.command.isCommandEnabled(this.mgr));
    }

    private final BStationMgrCommand command;
    private BStationManager mgr;
  }
}
