/*
 * Adds an install-provider entry to a Niagara network's component menu: doMakeMenu keeps the
 * standard menu, then appends a separator and an item whose command opens ChangeProviderWizard for
 * that network.
 */
package com.tridium.nd.ui.sysdef;

import com.tridium.nd.BNiagaraNetwork;
import com.tridium.workbench.nav.BComponentMenuAgent;

import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BActionMenuItem;
import javax.baja.ui.BDialog;
import javax.baja.ui.BMenu;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;

public class BSysDefProviderMenuAgent
  extends BComponentMenuAgent
{
  /**
   * Shared instance; the agent keeps no state, so one instance serves every menu.
   */
  public static final BSysDefProviderMenuAgent INSTANCE = new BSysDefProviderMenuAgent();

  @Override
  protected BMenu doMakeMenu(BWidget owner, BObject target, Context cx)
  {
    BMenu menu = super.doMakeMenu(owner, target, cx);
    menu.add(null, new BSeparator());
    // The target is cast to BNiagaraNetwork, so the agent works only on network targets.
    menu.add(null, new BActionMenuItem(new InstallProvider(owner, (BNiagaraNetwork)target)));
    return menu;
  }

////////////////////////////////////////////////////////////////
// Inner Classes
////////////////////////////////////////////////////////////////

  /**
   * Install provider command.
   */
  private class InstallProvider
    extends Command
  {
    public InstallProvider(BWidget toolParent, BNiagaraNetwork network)
    {
      // The label comes from the cmd.install entry of this type's module lexicon.
      super(toolParent, TYPE.getModule(), "cmd.install");
      this.network = network;
    }

    @Override
    public CommandArtifact doInvoke()
      throws Exception
    {
      // Any exception from the wizard is shown in an error dialog instead of propagating, and null
      // is returned in both cases.
      try
      {
        ChangeProviderWizard.kickIt(getOwner(), network);
      }
      catch (Exception x)
      {
        BDialog.error(getOwner(), BDialog.TITLE_ERROR, "Failed to install provider.", x);
      }
      return null;
    }
    
    BNiagaraNetwork network;
  }
  
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BSysDefProviderMenuAgent.class);
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
