// Stand-in for the host framework: a named Fox message, an ordered list of named values (keys may
// repeat, values may be nested messages) with its own binary encoding.
package com.tridium.fox.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FoxMessage
  extends FoxTuple
{
  public FoxMessage() { this(""); }
  public FoxMessage(String name) { this.name = name; }

  public String getName() { return name; }

  public void add(String n, String v) { put(n, new FoxString(v)); }
  public void add(String n, boolean v) { put(n, new FoxBoolean(v)); }
  public void add(String n, int v) { put(n, new Value(v)); }
  public void add(String n, long v) { put(n, new Value(v)); }
  public void add(String n, double v) { put(n, new Value(v)); }
  public void add(String n, byte[] v) { put(n, new Value(v)); }
  public void add(String n, FoxMessage v) { put(n, v); }
  /** A nested message under its own name. */
  public void add(FoxMessage v) { put(v.name, v); }

  private synchronized void put(String n, FoxTuple t) { keys.add(n); values.add(t); }

  /** The first value of that name, or null. */
  public synchronized FoxTuple getOptional(String n)
  {
    int i = keys.indexOf(n);
    return i < 0 ? null : values.get(i);
  }

  /** The first value of that name; a missing one throws. */
  public FoxTuple get(String n)
  {
    FoxTuple t = getOptional(n);
    if (t == null) throw new IllegalStateException("Missing \"" + n + "\" in message " + name);
    return t;
  }

  public String getString(String n) { return ((FoxString)get(n)).value; }
  public String getString(String n, String def) { FoxTuple t = getOptional(n); return t == null ? def : ((FoxString)t).value; }
  public boolean getBoolean(String n) { return ((FoxBoolean)get(n)).value; }
  public boolean getBoolean(String n, boolean def) { FoxTuple t = getOptional(n); return t == null ? def : ((FoxBoolean)t).value; }
  public int getInt(String n) { return num(get(n)).intValue(); }
  public int getInt(String n, int def) { FoxTuple t = getOptional(n); return t == null ? def : num(t).intValue(); }
  public long getLong(String n) { return num(get(n)).longValue(); }
  public float getFloat(String n) { return num(get(n)).floatValue(); }
  public byte[] getBlob(String n, byte[] def) { FoxTuple t = getOptional(n); return t == null ? def : (byte[])((Value)t).v; }
  public FoxMessage getMessage(String n) { return (FoxMessage)get(n); }

  private static Number num(FoxTuple t) { return (Number)((Value)t).v; }

  /** Every value of that name, in the order added; empty when there is none. */
  public synchronized FoxTuple[] list(String n)
  {
    List<FoxTuple> r = new ArrayList<>();
    for (int i = 0; i < keys.size(); ++i) if (keys.get(i).equals(n)) r.add(values.get(i));
    return r.toArray(new FoxTuple[0]);
  }

  public String[] listStrings(String n)
  {
    FoxTuple[] t = list(n);
    String[] r = new String[t.length];
    for (int i = 0; i < t.length; ++i) r[i] = ((FoxString)t[i]).value;
    return r;
  }

  public void dump() { dump(System.out); }
  public void dump(OutputStream out) { new PrintStream(out, true).println(this); }

  public synchronized String toString()
  {
    StringBuilder s = new StringBuilder(name).append(" {");
    for (int i = 0; i < keys.size(); ++i) s.append(i == 0 ? " " : ", ").append(keys.get(i)).append('=').append(values.get(i));
    return s.append(" }").toString();
  }

////////////////////////////////////////////////////////////////
// Encoding
////////////////////////////////////////////////////////////////

  public synchronized void encode(DataOutputStream out) throws IOException
  {
    writeString(out, name);
    out.writeInt(keys.size());
    for (int i = 0; i < keys.size(); ++i)
    {
      writeString(out, keys.get(i));
      FoxTuple t = values.get(i);
      Object v = t instanceof Value ? ((Value)t).v : null;
      if (t instanceof FoxMessage) { out.write('m'); ((FoxMessage)t).encode(out); }
      else if (t instanceof FoxBoolean) { out.write('b'); out.writeBoolean(((FoxBoolean)t).value); }
      else if (t instanceof FoxString) { out.write('s'); writeString(out, ((FoxString)t).value); }
      else if (v instanceof Integer) { out.write('i'); out.writeInt((Integer)v); }
      else if (v instanceof Long) { out.write('l'); out.writeLong((Long)v); }
      else if (v instanceof Double) { out.write('d'); out.writeDouble((Double)v); }
      else { out.write('x'); byte[] b = (byte[])v; out.writeInt(b.length); out.write(b); }
    }
  }

  /** Reads the name and values written by encode into this message. */
  public FoxMessage decode(DataInputStream in) throws IOException
  {
    name = readString(in);
    for (int i = in.readInt(); i > 0; --i)
    {
      String k = readString(in);
      int c = in.read();
      switch (c)
      {
        case 'm': put(k, new FoxMessage().decode(in)); break;
        case 'b': add(k, in.readBoolean()); break;
        case 's': add(k, readString(in)); break;
        case 'i': add(k, in.readInt()); break;
        case 'l': add(k, in.readLong()); break;
        case 'd': add(k, in.readDouble()); break;
        case 'x': byte[] b = new byte[in.readInt()]; in.readFully(b); add(k, b); break;
        default: throw new IOException("Bad tuple code " + c);
      }
    }
    return this;
  }

  /** UTF-8 with an int length (-1 for null), so long documents fit. */
  public static void writeString(DataOutputStream out, String s) throws IOException
  {
    if (s == null) { out.writeInt(-1); return; }
    byte[] b = s.getBytes(StandardCharsets.UTF_8);
    out.writeInt(b.length);
    out.write(b);
  }

  public static String readString(DataInputStream in) throws IOException
  {
    int n = in.readInt();
    if (n < 0) return null;
    byte[] b = new byte[n];
    in.readFully(b);
    return new String(b, StandardCharsets.UTF_8);
  }

  /** A number or a blob. */
  static final class Value
    extends FoxTuple
  {
    Value(Object v) { this.v = v; }
    public String toString() { return v instanceof byte[] ? "blob[" + ((byte[])v).length + "]" : String.valueOf(v); }
    final Object v;
  }

  private String name;
  private final List<String> keys = new ArrayList<>();
  private final List<FoxTuple> values = new ArrayList<>();
}
