/*
 * Defines a frozen two-value enum that chooses how an existing target file is compared before it
 * is overwritten during a file copy: by checksum or by last-modified time. The only instances are
 * the two static constants. Both make methods look them up through the range of the checksum
 * constant, and DEFAULT is checksum.
 */
package com.tridium.nd.file;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Enum indicating what policy should be used when performing
 * file merge operations.
 */
public final class BFileOverwritePolicy extends BFrozenEnum
{
/////////////////////////////////////////////////////////////////////////
// Enum Range
/////////////////////////////////////////////////////////////////////////

  public static final int CHECKSUM = 0;
  public static final int LAST_MODIFIED = 1;

  public static final BFileOverwritePolicy checksum = new BFileOverwritePolicy(CHECKSUM);
  public static final BFileOverwritePolicy lastModified = new BFileOverwritePolicy(LAST_MODIFIED);

/////////////////////////////////////////////////////////////////////////
// Type
/////////////////////////////////////////////////////////////////////////

  public final Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFileOverwritePolicy.class);

/////////////////////////////////////////////////////////////////////////
// Constructor
/////////////////////////////////////////////////////////////////////////

  private BFileOverwritePolicy(int ordinal) { super(ordinal); }
  public static final BFileOverwritePolicy make(int ordinal)
  {
    // Both constants share one enum range, so the checksum constant serves only as a handle for
    // the ordinal lookup.
    return (BFileOverwritePolicy)checksum.getRange().get(ordinal, false);
  }
  public static final BFileOverwritePolicy make(String tag) { return (BFileOverwritePolicy)checksum.getRange().get(tag); }

/////////////////////////////////////////////////////////////////////////
// Value
/////////////////////////////////////////////////////////////////////////

  public static final BFileOverwritePolicy DEFAULT = checksum;

}
