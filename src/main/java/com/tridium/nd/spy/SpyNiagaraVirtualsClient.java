/*
 * Lists a gateway's Niagara virtual components in a spy table and resolves each row's link to a
 * spy for that component. write and find both fetch the component array from the gateway on every
 * call, so each reflects the gateway's current contents. Each row links by the component's name,
 * which find matches to return a spy that delegates to the component's own spyInfo.
 */
package com.tridium.nd.spy;

import com.tridium.nv.BNiagaraVirtualComponent;
import com.tridium.nv.BNiagaraVirtualGateway;

import java.io.IOException;

import javax.baja.gx.BColor;
import javax.baja.spy.ObjectSpy;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;

public class SpyNiagaraVirtualsClient
  extends SpyDir
{
  public Spy find(String name)
  {
    BNiagaraVirtualComponent[] comps = gateway.getNiagaraVirtualComponents();
    // Linear scan by exact name; the first match wins, and an unknown name gives null.
    for (int i = 0; i < comps.length; i++)
    {
      if (name.equals(comps[i].getName()))
      {
        return new NiagaraVirtualComponentSpy(comps[i]);
      }
    }
    return null;
  }
  
  public void write(SpyWriter out)
    throws IOException
  {
    out.startTable(true);
    // The title spans six columns, one for each header below.
    out.trTitle("Niagara Virtual Components", 6);
    
    out.w("<tr>");
    out.th("Name"); 
    out.th("Status");
    out.th("Virtual Prop Count");
    out.th("Type Spec");
    out.th("Slot ORD");
    out.th("Last Failure Cause");
    out.w("</tr>");

    BNiagaraVirtualComponent[] comps = gateway.getNiagaraVirtualComponents();
    for (int i = 0; i < comps.length; i++)
    {
      StringBuffer rowBuff = new StringBuffer();
      rowBuff.append("<tr bgcolor='");
      // Row colour comes from the component's status, with lightGreen passed as the default
      // colour.
      rowBuff.append(((BColor)comps[i].getNiagaraVirtualCompInfo().getStatus().getBackgroundColor(BColor.lightGreen)).toHtmlString());
      rowBuff.append("'>");
      out.w(rowBuff.toString());

      StringBuffer nameBuff = new StringBuffer();
      nameBuff.append("<a href='");
      // The href is the bare component name, so following the link calls find with that same name.
      nameBuff.append(comps[i].getName());
      nameBuff.append("'>");
      nameBuff.append(comps[i].getDisplayName(null));
      nameBuff.append("</a>");
      out.td(nameBuff.toString());     
      
      out.td(comps[i].getNiagaraVirtualCompInfo().getStatus().toString());
      out.td(new Integer(comps[i].getVirtualPropertySize()));
      out.td(comps[i].getNiagaraVirtualCompInfo().getTypeSpec());
      out.td(comps[i].getNiagaraVirtualCompInfo().getSlotOrd());
      out.td(comps[i].getNiagaraVirtualCompInfo().getLastFailureCause());
      out.w("</tr>");
    }
    out.endTable();
  }
  
  public SpyNiagaraVirtualsClient(BNiagaraVirtualGateway gateway)
  {
    this.gateway = gateway;
  }

  private static class NiagaraVirtualComponentSpy extends ObjectSpy
  {
    public void write(SpyWriter out)
      throws Exception
    {
      ((BNiagaraVirtualComponent)getObject()).spyInfo(out);
    }

    private NiagaraVirtualComponentSpy(BNiagaraVirtualComponent comp) { super(comp); }
  }

  private final BNiagaraVirtualGateway gateway;
}
