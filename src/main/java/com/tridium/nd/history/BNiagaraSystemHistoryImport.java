package com.tridium.nd.history;

import javax.baja.history.BHistoryId;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNiagaraSystemHistoryImport is an import of the remote histories matching
 * its system tag patterns; it names no single history, so its historyId is hidden.
 */
public class BNiagaraSystemHistoryImport
  extends BNiagaraHistoryImport
{
  public static final Property historyId = newProperty(4, BHistoryId.NULL, null);

  public static final Property systemTagPatterns = newProperty(0, "", null);

  public String getSystemTagPatterns() { return getString(systemTagPatterns); }

  public void setSystemTagPatterns(String v) { setString(systemTagPatterns, v, null); }

  public static final Type TYPE = Sys.loadType(BNiagaraSystemHistoryImport.class);
  public Type getType() { return TYPE; }
}
