// Stand-in for the host framework: a history's configuration: its id, where its records come from,
// and its system tags (separated by ';').
package javax.baja.history;

import javax.baja.naming.BOrdList;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BHistoryConfig
  extends BStruct
{
  public static final Property id = newProperty(0, BHistoryId.NULL, null);
  public static final Property source = newProperty(0, BOrdList.NULL, null);
  public static final Property systemTags = newProperty(0, "", null);

  public BHistoryId getId() { return (BHistoryId)get(id); }
  public BOrdList getSource() { return (BOrdList)get(source); }
  public void setSource(BOrdList v) { set(source, v); }
  public String getSystemTags() { return getString(systemTags); }

  public static final Type TYPE = Sys.loadType(BHistoryConfig.class);
  public Type getType() { return TYPE; }
}
