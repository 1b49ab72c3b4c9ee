// Stand-in for the host framework: an immutable value with a string and a binary encoding.
package javax.baja.sys;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

public abstract class BSimple
  extends BValue
  implements javax.baja.data.BIDataValue
{
  public abstract String encodeToString() throws IOException;
  public abstract BObject decodeFromString(String s) throws IOException;

  public void encode(DataOutput out) throws IOException { out.writeUTF(encodeToString()); }
  public BObject decode(DataInput in) throws IOException { return decodeFromString(in.readUTF()); }

  public BValue newCopy(boolean exact) { return this; }

  /** One shared instance per equal value. */
  public BObject intern()
  {
    BObject v = interned.putIfAbsent(this, this);
    return v == null ? this : v;
  }

  public boolean equals(Object o)
  {
    if (o == this) return true;
    if (o == null || o.getClass() != getClass()) return false;
    try { return encodeToString().equals(((BSimple)o).encodeToString()); }
    catch (IOException e) { return false; }
  }

  public int hashCode()
  {
    try { return encodeToString().hashCode(); }
    catch (IOException e) { return 0; }
  }

  public String toString(Context cx)
  {
    try { return encodeToString(); }
    catch (IOException e) { return super.toString(); }
  }

  public String toString() { return toString(null); }

  private static final ConcurrentHashMap<BSimple, BSimple> interned = new ConcurrentHashMap<>();

  public static final Type TYPE = Sys.loadType(BSimple.class);
}
