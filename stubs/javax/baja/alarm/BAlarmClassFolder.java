// Stand-in for the host framework: a folder of alarm classes and recipients.
package javax.baja.alarm;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAlarmClassFolder
  extends BComponent
{
  public static final Type TYPE = Sys.loadType(BAlarmClassFolder.class);
  public Type getType() { return TYPE; }
}
