// Stand-in for the host framework: asks for a new login after a refused one (an answer from code,
// BDialog.ask: credentials to retry with, none to give up).
package com.tridium.workbench.auth;

import javax.baja.security.*;
import javax.baja.ui.BDialog;

import com.tridium.workbench.shell.BNiagaraWbShell;

public class AuthUtil
{
  public static boolean challenge(BNiagaraWbShell shell, AuthenticationException e, boolean loginFailure)
  {
    Object a = BDialog.ask(shell.credentials);
    if (a instanceof BICredentials) shell.credentials = (BICredentials)a;
    return a != null;
  }
}
