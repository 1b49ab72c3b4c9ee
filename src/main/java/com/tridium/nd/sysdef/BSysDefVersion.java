package com.tridium.nd.sysdef;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.sys.BIComparable;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The composite version number for a remote station.
 *
 */
public final class BSysDefVersion
  extends BSimple
  implements BIComparable
{
  /**
   * The default version.
   */
  public static final BSysDefVersion DEFAULT = new BSysDefVersion( 0L, 0L );

  /**
   * The identity version, which compares equal to every version.
   */
  public static final BSysDefVersion IDENTITY =
    (BSysDefVersion)new BSysDefVersion(-1,-1).intern();

  /**
   * Create a new SysDefVersion at the current time with a version of 0.
   */
  public static final BSysDefVersion make()
  {
    // Version 0 at the current time in milliseconds. Equal times give equal creation values.
    return new BSysDefVersion(System.currentTimeMillis(), 0L);
  }

  /**
   * Create a new instance of SysDefVersion with an logical clock
   * now ahead by 1.
   */
  public final BSysDefVersion increment()
  {
    // The identity stays the identity. Otherwise the creation time is kept and only the counter
    // moves, for example (1000,3) to (1000,4).
    return isIdentity() ? IDENTITY
                        : new BSysDefVersion(creation, version + 1);
  }

  /**
   * Check if this version is newer than the specified one.
   */
  public final boolean newerThan(BSysDefVersion other)
  {
    // Always false when either side is the identity, because compareTo returns 0.
    return compareTo(other) > 0;
  }

  /**
   * Identity versions have no value and are always equal.
   */
  public final boolean isIdentity()
  {
    // Any instance holding (-1,-1) counts, including one decoded from "-1;-1", not just the
    // interned IDENTITY.
    return creation == IDENTITY.creation && version == IDENTITY.version;
  }

//////////////////////////////////////////////////////
// Codec
//////////////////////////////////////////////////////

  /**
   * Decode facility.
   */
  public final BObject decode(DataInput decoder)
    throws IOException
  {
    return decodeFromString(decoder.readUTF());
  }

  /**
   * Decode facility. The SysDefVersion is contained in a string seperated by 
   * a semicolon.
   */
  public final BObject decodeFromString(String s)
    throws IOException
  {
    try
    {
      // The format is "creation;version", so "1000;3" gives creation 1000 and version 3. Only the
      // first ';' splits, so "1;2;3" fails to parse the version and becomes an IOException.
      int index = s.indexOf(';');
      if (index == -1) throw new IOException("Invalid SysDefVersion: " + s);
      long creationDate = Long.parseLong(s.substring(0, index));
      long version = Long.parseLong(s.substring(index + 1));
      return new BSysDefVersion(creationDate, version);
    }
    catch (NumberFormatException x)
    {
      throw new IOException("Invalid SysDefVersion: " + s);
    }
  }

  /**
   * Encode facility.
   */
  public final void encode(DataOutput encoder)
    throws IOException
  {
    encoder.writeUTF(encodeToString());
  }

  /**
   * Method used to encode the version into a String
   */
  public final String encodeToString()
    throws IOException
  {
    // The inverse of decodeFromString: creation 1000 and version 3 give "1000;3".
    return String.valueOf(creation) + ';' + String.valueOf(version);
  }

  public final boolean equals(Object obj)
  {
    if (obj instanceof BSysDefVersion)
    {
      BSysDefVersion other = (BSysDefVersion)obj;
      // Field equality. Unlike compareTo, an identity version equals only another (-1,-1) version.
      return creation == other.creation && version == other.version;
    }
    else
    {
      return false;
    }
  }

  public final int hashCode()
  {
    final int prime = 83;
    int result = 7;
    // We needn't check for identity as the code is still legal in that case
    // (The creation time==version==-1)
    result = prime * result + (int)(creation ^ (creation >>> 32));
    // Each long is folded by XOR of its halves. For -1 that gives 0, so the identity hashes to
    // 83*(83*7+0)+0 = 48223.
    result = prime * result + (int)(version ^ (version >>> 32));
    return result;
  }

  /**
   * Return -1, 0, 1 according to the stamps compared creation time and then
   * by the version number.  Identity versions compare as 0.
   */
  public final int compareTo(Object o)
  {
    // Throws ClassCastException for anything that is not a BSysDefVersion.
    BSysDefVersion other = (BSysDefVersion)o;
    if ( isIdentity() || other.isIdentity() )
    {
      return 0;
    }

    // Ordered by creation date and sequence within that creation time
    int ct = new Long(creation).compareTo(other.creation);
    return ( ct != 0 )? ct
                      : new Long(version).compareTo(other.version);
  }

  // The definition of the program class type.
  public final Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSysDefVersion.class);

//////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////

  /**
   * OS timestamp of when this version was created.
   */
  private long creation;

  /**
   * The version number.
   */
  private long version;

//////////////////////////////////////////////////////
// Init
//////////////////////////////////////////////////////

  /**
   * Instances should be built from static make facilities only.
   */
  private BSysDefVersion(long creation, long version)
  {
    this.creation = creation;
    this.version = version;
  }

}
