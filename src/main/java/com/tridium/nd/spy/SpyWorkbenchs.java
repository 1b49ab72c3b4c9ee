/*
 * Lists the Fox server connections held by the network's Fox service, and resolves each one by
 * name to a SpyWorkbench page. write prints a header row and then one row per child of the server
 * connections container, and each name links to its own page. getAppString builds the remote
 * application label, and SpyWorkbench uses it as well.
 */
package com.tridium.nd.spy;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.sys.BFoxConnection;
import com.tridium.fox.sys.BFoxServerConnection;
import com.tridium.nd.BNiagaraNetwork;

import java.io.IOException;

import javax.baja.spy.Spy;
import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BComponent;
import javax.baja.xml.XWriter;

public class SpyWorkbenchs extends SpyDir {

  public SpyWorkbenchs(BNiagaraNetwork network) { this.network = network; }

  public Spy find(String name)
  {
    // The name is looked up in the same container that write iterates, so each link name that
    // write emits resolves here.
    BFoxServerConnection conn = (BFoxServerConnection)network.getFoxService().getServerConnections().get(name);
    return new SpyWorkbench(conn);
  }

  public void write(SpyWriter out) throws IOException
  {
    out.startTable(true);

    BComponent[] connections = network.getFoxService().getServerConnections().getChildComponents();

    out.w("<tr>");
    out.thTitle("Name");
    out.thTitle("Address");
    out.thTitle("User");
    out.thTitle("Connect Time");
    out.thTitle("App");
    out.w("</tr>");

    for (int i=0; i<connections.length; ++i)
    {
      BFoxServerConnection c = (BFoxServerConnection)connections[i];

      out.w("<tr>");
      out.td("<a href='" + c.getName() + "'>" + c.getName() + "</a>");
      out.td(c.getLastLoginAddress());
      // The username and app text pass through XWriter.safeToString before they are written into
      // their cells.
      out.td(XWriter.safeToString(c.getLastLoginUsername(), false));
      out.td(c.getLastConnectTime());
      out.td(XWriter.safeToString(getAppString(c), false));
      out.w("</tr>");
    }

    out.endTable();
  }

  /**
   * Joins app.name and app.version from the remote hello message with a space, and either key
   * defaults to "unknown", giving "unknown unknown" when both are absent. Any exception from the
   * session or the message returns "error" instead, so one failing connection leaves the rest of
   * the table intact.
   */
  static String getAppString(BFoxConnection c)
  {
    try
    {
      FoxMessage hello = c.session().getRemoteHello();
      String name = hello.getString("app.name", "unknown");
      String ver  = hello.getString("app.version", "unknown");
      return name + ' ' + ver;
    }
    catch (Exception e)
    {
      return "error";
    }
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public final BNiagaraNetwork network;

}
