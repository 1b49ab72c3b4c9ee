package com.tridium.nd.history;

import javax.baja.history.BHistoryId;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNiagaraSystemHistoryImport imports the remote histories matching its system tag patterns.
 * Minimal here (the slots the history import manager reads); its import run is not written.
 */
public class BNiagaraSystemHistoryImport
  extends BNiagaraHistoryImport
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraSystemHistoryImport.class);

  /**
   * Hidden: the imported histories come from systemTagPatterns rather than from one id.
   */
  public static final Property historyId = newProperty(7, BHistoryId.NULL, null);

  public static final Property systemTagPatterns = newProperty(0, "", null);

  public String getSystemTagPatterns() { return getString(systemTagPatterns); }

}
