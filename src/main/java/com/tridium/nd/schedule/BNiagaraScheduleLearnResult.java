package com.tridium.nd.schedule;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Result produced by BNiagaraScheduleLearnJob for one
 * schedule
 */
public class BNiagaraScheduleLearnResult 
  extends BComponent
{

////////////////////////////////////////////////////////////////
// Property "supervisorId"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>supervisorId</code> property.
   * @see com.tridium.nd.schedule.BNiagaraScheduleLearnResult#getSupervisorId
   * @see com.tridium.nd.schedule.BNiagaraScheduleLearnResult#setSupervisorId
   */
  public static final Property supervisorId = newProperty(0, "", null);
  
  /**
   * Get the <code>supervisorId</code> property.
   * @see com.tridium.nd.schedule.BNiagaraScheduleLearnResult#supervisorId
   */
  public String getSupervisorId() { return getString(supervisorId); }
  
  /**
   * Set the <code>supervisorId</code> property.
   * @see com.tridium.nd.schedule.BNiagaraScheduleLearnResult#supervisorId
   */
  public void setSupervisorId(String v) { setString(supervisorId, v, null); }

////////////////////////////////////////////////////////////////
// Property "typeStr"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>typeStr</code> property.
   * @see com.tridium.nd.schedule.BNiagaraScheduleLearnResult#getTypeStr
   * @see com.tridium.nd.schedule.BNiagaraScheduleLearnResult#setTypeStr
   */
  public static final Property typeStr = newProperty(0, "", null);
  
  /**
   * Get the <code>typeStr</code> property.
   * @see com.tridium.nd.schedule.BNiagaraScheduleLearnResult#typeStr
   */
  public String getTypeStr() { return getString(typeStr); }
  
  /**
   * Set the <code>typeStr</code> property.
   * @see com.tridium.nd.schedule.BNiagaraScheduleLearnResult#typeStr
   */
  public void setTypeStr(String v) { setString(typeStr, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  /** Type for this class is returned here */
  public Type getType() { return TYPE; }
  /**
   * One discovered schedule. It carries only its supervisor id and type string; the learn job
   * supplies the name as the slot name.
   */
  public static final Type TYPE = Sys.loadType(BNiagaraScheduleLearnResult.class);

}
