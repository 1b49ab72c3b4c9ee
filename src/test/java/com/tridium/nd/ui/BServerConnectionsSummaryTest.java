/*
 * Opens a Fox session from this JVM to child station B as user "tool", then runs summary in B,
 * which loads the summary view over B's server connections. The view's table must have two rows,
 * and the first row's column values are joined into one string and compared as a whole.
 */
package com.tridium.nd.ui;

import static org.junit.jupiter.api.Assertions.*;

import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.workbench.component.table.BComponentTable;
import javax.baja.workbench.component.table.ComponentTableModel;

import org.junit.jupiter.api.Test;

import com.tridium.fox.sys.BFoxService;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.nd.ChildStation;

public class BServerConnectionsSummaryTest
{
  /** On B: the summary of its Fox service's server connections shows the tool's session from A's process, then its own. */
  public static void summary()
  {
    BServerConnectionsSummary v = new BServerConnectionsSummary();
    v.loadValue(((BFoxService)Sys.getService(BFoxService.TYPE)).getServerConnections(), null);
    BComponentTable t = (BComponentTable)v.getContent();
    assertEquals(2, t.getRows().length);
    String s = "";
    for (ComponentTableModel.Column c : t.columns)
      s += c.name + "=" + (c.get(t.getRows()[0]) instanceof BAbsTime ? "time" : c.get(t.getRows()[0])) + ";";
    assertEquals("address=127.0.0.1;user=tool;connectTime=time;application=Station " + Sys.BAJA_VERSION + ";", s);
    // The third column is connectTime, and it must not be null.
    assertFalse(((BAbsTime)t.columns[2].get(t.getRows()[0])).isNull());
  }

  @Test
  void showsToolSessions() throws Exception
  {
    ChildStation.startStationA();
    try (ChildStation b = ChildStation.start("B", BServerConnectionsSummaryTest.class))
    {
      // Connects on B's port without TLS, the false argument.
      BFoxSession s = BFoxSession.make("B", Sys.getLocalHost(), b.port, false);
      s.setCredentials(new BUsernameAndPassword("tool", ""));
      s.connect();
      b.run("summary");
    }
  }
}
