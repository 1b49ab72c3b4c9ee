// Stand-in for the host framework: what discovery tells of one remote slot, and the state of the
// virtual made from it.
package com.tridium.nv;

import javax.baja.naming.BOrd;
import javax.baja.status.BStatus;
import javax.baja.sys.BFacets;
import javax.baja.sys.BStruct;
import javax.baja.sys.Context;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

public class BSlotInfo
  extends BStruct
{
  public String getSlotName() { return name; }
  public void setSlotName(String v) { name = v; }
  public boolean getIsFrozen() { return frozen; }
  public void setIsFrozen(boolean v) { frozen = v; }
  public boolean getIsComponent() { return component; }
  public void setIsComponent(boolean v) { component = v; }
  public void setIsNiagaraVirtual(boolean v) { niagaraVirtual = v; }
  public boolean getIsWritable() { return writable; }
  public void setIsWritable(boolean v) { writable = v; }
  public String getTypeSpec() { return typeSpec; }
  public void setTypeSpec(String v) { typeSpec = v; }
  public int getSlotFlags() { return flags; }
  public void setSlotFlags(int v) { flags = v; }
  public BFacets getFacets() { return facets; }
  public void setFacets(BFacets v) { facets = v; }
  public BFormat getSlotDisplayName() { return displayName; }
  public void setSlotDisplayName(BFormat v) { displayName = v; }
  /** The remote ord of the slot. */
  public BOrd getSlotOrd() { return ord; }
  public void setSlotOrd(BOrd v) { ord = v; }
  public BValue getDefaultValue() { return defaultValue; }
  public void setDefaultValue(BValue v) { defaultValue = v; }
  public BStatus getStatus() { return status; }
  public void setStatus(BStatus v) { status = v; }
  public String getLastFailureCause() { return lastFailureCause; }
  public void setLastFailureCause(String v) { lastFailureCause = v; }

  public String toString(Context cx) { return name + " " + typeSpec + " " + ord; }

  /**
   * This stub keeps the values in plain Java fields rather than property slots as the framework's
   * struct does, so setting one fires no change event and none of them is encoded or saved with
   * the struct.
   */
  private String name = "", typeSpec = "", lastFailureCause = "";
  private boolean frozen, component, niagaraVirtual, writable = true;
  private int flags;
  private BFacets facets = BFacets.NULL;
  private BFormat displayName;
  private BOrd ord = BOrd.NULL;
  private BValue defaultValue;
  private BStatus status = BStatus.ok;

  public static final Type TYPE = Sys.loadType(BSlotInfo.class);
  public Type getType() { return TYPE; }
}
