/*
 * Carries a single system-definition provider notice as a struct of three properties: an integer
 * event code, the affected station's name and a set of resolve bits. The static factories fill the
 * code with one of the INSERT, UPDATE or DELETE constants, and only an update is given bits; the
 * other constructors fall back to NONE. toString switches on the stored code to build a readable
 * label and appends the bits only for updates.
 */
package com.tridium.nd.sysdef;

import javax.baja.sys.BStruct;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BProviderEvent
  extends BStruct {
  /**
   * Leaves every property at its default: id -1 (equal to UNKNOWN), an empty station name and NONE
   * bits.
   */
  public BProviderEvent() {}

  public BProviderEvent(int id, String stationName) {
    // Delegates with NONE so insert and delete events carry no resolve bits.
    this(id, stationName, BResolveBits.NONE);
  }

  public BProviderEvent(int id, String stationName, BResolveBits bits) {
    setId(id);
    setStationName(stationName);
    setBits(bits);
  }
  /*
   ----------------------------------------------------------------
   BProviderEvent Properties
   ----------------------------------------------------------------
   */
  public static final Property id = newProperty(0, -1, null);

  /**
   * The stored value is one of the constants declared at the end of the class, or -1 while left at
   * its default.
   */
  public int getId() {
    return getInt(id);
  }

  public void setId(int v) {
    setInt(id, v, null);
  }

  public static final Property stationName = newProperty(0, "", null);

  public String getStationName() {
    return getString(stationName);
  }

  public void setStationName(String v) {
    setString(stationName, v, null);
  }

  public static final Property bits = newProperty(0, BResolveBits.NONE, null);

  public BResolveBits getBits() {
    return (BResolveBits) get(bits);
  }

  public void setBits(BResolveBits v) {
    set(bits, v, null);
  }

  /*
   ----------------------------------------------------------------
   BProviderEvent Types
   ----------------------------------------------------------------
   */
  public static final Type TYPE = Sys.loadType(BProviderEvent.class);

  public Type getType() {
    return TYPE;
  }

  /*
   ----------------------------------------------------------------
   BProviderEvent Factories
   ----------------------------------------------------------------
   */
  public static BProviderEvent makeInsert(String stationName) {
    return new BProviderEvent(INSERT, stationName);
  }

  /**
   * The only factory that passes bits through; insert and delete go through the two-argument
   * constructor.
   */
  public static BProviderEvent makeUpdate(String stationName, BResolveBits bits) {
    return new BProviderEvent(UPDATE, stationName, bits);
  }

  public static BProviderEvent makeDelete(String stationName) {
    return new BProviderEvent(DELETE, stationName);
  }

  /*
   ----------------------------------------------------------------
   Misc
   ----------------------------------------------------------------
   */
  public String toString(Context cx) {
    StringBuffer sb = new StringBuffer();

    // Any code other than the three handled cases falls through to the "Unknown: " label; a
    // default-constructed event (id -1, empty name) renders as just "Unknown: ".
    switch (getId()) {
      case INSERT:
        return sb.append("Inserted: ").append(getStationName()).toString();

      // The bits are rendered with the same context, giving for example "Updated: " + name + ".
      // Bits: " + the bits' text.
      case UPDATE:
        return sb.append("Updated: ").append(getStationName()).append(". Bits: ").append(
          getBits().toString(
          cx)).
          toString();

      case DELETE:
        return sb.append("Deleted: ").append(getStationName()).toString();
    }

    return sb.append("Unknown: ").append(getStationName()).toString();
  }

  /**
   * No case in toString matches this value; it equals the default of the id property.
   */
  public static final int UNKNOWN = -1;
  public static final int INSERT = 0;
  public static final int UPDATE = 1;
  public static final int DELETE = 2;

}
