/*
 * Holds an immutable set of three flags (host, services, network) as one int mask, where each
 * flag's ordinal is its mask value, not a bit position. Values come from make, which returns the
 * shared DEFAULT for mask 0x07 and an interned instance for any other mask, so turnOn and turnOff
 * return new values instead of changing this one. Binary encoding writes the mask as an int, and
 * text encoding writes it as hex. Tag and ordinal lookups go through a static Support table that
 * is filled in the static initializer.
 */
package com.tridium.nd.sysdef;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.sys.BBitString;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Bit set selecting which parts (host, services, network) are resolved.
 */
public final class BResolveBits
  extends BBitString
{

  /**
   * Each constant is a single-bit mask and is also the ordinal that getBit, getTag and the Support
   * table expect.
   */
  public static final int
    HOST        = 0x01 << 0,
    SERVICES    = 0x01 << 1,
    NETWORK     = 0x01 << 2;

  public static final BResolveBits
    host        = (BResolveBits)new BResolveBits(HOST).intern(),
    services    = (BResolveBits)new BResolveBits(SERVICES).intern(),
    network     = (BResolveBits)new BResolveBits(NETWORK).intern();

  /**
   * DEFAULT and ALL are the same instance, with mask 0x07, and STATION has mask 0x03. These are
   * built directly, not through make.
   */
  public static final BResolveBits
    DEFAULT     = new BResolveBits(HOST | SERVICES | NETWORK),
    STATION     = new BResolveBits(HOST | SERVICES),
    ALL         = DEFAULT,
    NONE        = new BResolveBits(0);

  public static final BResolveBits make(int bits)
  {
    // Mask 0x07 maps straight to the DEFAULT singleton. Every other mask, including 0, goes
    // through intern().
    if (bits == DEFAULT.bits) return DEFAULT;
    return (BResolveBits)new BResolveBits(bits).intern();
  }

  /**
   * Example: DEFAULT (0x07) with services (0x02) turned off gives make(0x05), which is host plus
   * network.
   */
  public final BResolveBits turnOff(BResolveBits test) {  return BResolveBits.make(bits & ~test.bits);  }

  public final BResolveBits turnOn(BResolveBits test) { return BResolveBits.make(bits | test.bits); }


  public final int getBitmask() { return bits; }

  public final BObject decode(DataInput in) throws IOException
  {
    return make(in.readInt());
  }

  public final BObject decodeFromString(String s) throws IOException
  {
    try
    {
      // The text is read as hex, so "5" decodes to host plus network. Any parse failure is
      // rethrown as an IOException naming the input.
      return make(Integer.parseInt(s, 16));
    }
    catch (Exception e)
    {
      throw new IOException("Invalid hex encoding of bits: " + s);
    }
  }

  public final void encode(DataOutput out) throws IOException
  {
    out.writeInt(bits);
  }

  public final String encodeToString() throws IOException
  {
    return Integer.toHexString(bits);
  }

  public final int hashCode()
  {
    return bits;
  }

  public final boolean equals(Object obj)
  {
    if (obj instanceof BResolveBits)
      return bits == ((BResolveBits)obj).bits;
    return false;
  }

  public final boolean getBit(int ordinal)
  {
    // The ordinal is a mask, so this is true if any of its bits overlap. A multi-bit argument does
    // not require all of its bits.
    return (bits & ordinal) != 0;
  }

  public final boolean isBits(int bitmask)
  {
    // A zero mask matches only an empty set. Otherwise every requested bit must be set: 0x07
    // matches 0x03, but 0x01 does not.
    if (bitmask == 0)
      return bits == 0;
    return (bits & bitmask) == bitmask;
  }

  public final boolean isBits(BResolveBits bits)
  {
    return isBits(bits.getBitmask());
  }

  public final boolean getBit(String tag)
  {
    return getBit(tagToOrdinal(tag));
  }

  public final String getDisplayTag(int ordinal, Context cx)
  {
    return support.getDisplayTag(ordinal, cx);
  }

  public final String getEmptyTag()
  {
    return "none";
  }

  public final BBitString getInstance(int[] bits)
  {
    // The ordinals are ORed together, so an empty array gives mask 0, the same bits as NONE.
    int mask = 0;
    for(int i=0; i<bits.length; ++i)
      mask |= bits[i];
    return make(mask);
  }

  public final int[] getOrdinals()
  {
    return support.getOrdinals();
  }

  public final String getTag(int ordinal)
  {
    return support.getTag(ordinal);
  }

  public final boolean isEmpty() { return bits == 0; }

  /**
   * This needs an exact match, so DEFAULT, which also has the network bit, is not a station.
   */
  public final boolean isStation() {  return this.bits == STATION.bits;  }

  /**
   * True only when network is the sole bit set.
   */
  public final boolean isNetwork() { return this.bits == network.bits;  }

  public final boolean isOrdinal(int ordinal)
  {
    return support.isOrdinal(ordinal);
  }

  public final boolean isTag(String tag)
  {
    return support.isTag(tag);
  }

  public final int tagToOrdinal(String tag)
  {
    return support.tagToOrdinal(tag);
  }

  public final String toString(Context cx)
  {
    // Tags are printed in the fixed order host, services, network, whatever the Context. Example:
    // 0x05 gives "{ host network }".
    if (bits == 0) return "{ }";

    StringBuffer sb = new StringBuffer();
    sb.append("{ ");
    if (getBit(HOST)) sb.append(getTag(HOST)).append(" ");
    if (getBit(SERVICES)) sb.append(getTag(SERVICES)).append(" ");
    if (getBit(NETWORK)) sb.append(getTag(NETWORK)).append(" ");
    sb.append("}");
    return sb.toString();
  }

  public final Type getType() { return TYPE; }

  private BResolveBits(int bits) { this.bits = bits; }

  /**
   * This is declared after the constants, so it exists by the time the static block registers the
   * three tags.
   */
  private static BBitString.Support support = new BBitString.Support(DEFAULT);

  static
  {
    support.add(HOST, "host");
    support.add(SERVICES, "services");
    support.add(NETWORK, "network");
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public static final Type TYPE = Sys.loadType(BResolveBits.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  private int bits;

}
