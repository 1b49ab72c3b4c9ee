/*
 * Defines a frozen enum of five boolean property states: enabled, disabled, unlicensed, unknown
 * and stale, with ordinals 0 through 4. One singleton per ordinal is created when the class loads,
 * and because the constructor is private, only this class can make instances. The two make
 * factories look a state up in the enum's range, one by ordinal and one by tag. DEFAULT refers to
 * enabled.
 */
package com.tridium.nd.sysdef;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBooleanPropertyState
 */
public final class BBooleanPropertyState
  extends BFrozenEnum
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  public static final int ENABLED     = 0;
  /**
   * The ordinals run contiguously from 0 to 4, and each must stay paired with the singleton built
   * from it below.
   */
  public static final int DISABLED    = 1;
  public static final int UNLICENSED  = 2;
  public static final int UNKNOWN     = 3;
  public static final int STALE       = 4;

  /**
   * Static singleton instance of BBooleanPropertyState
   */
  public static final BBooleanPropertyState enabled = new BBooleanPropertyState(ENABLED);
  /**
   * Each singleton wraps the ordinal constant of the same name.
   */
  public static final BBooleanPropertyState disabled = new BBooleanPropertyState(DISABLED);
  public static final BBooleanPropertyState unlicensed = new BBooleanPropertyState(UNLICENSED);
  public static final BBooleanPropertyState unknown = new BBooleanPropertyState(UNKNOWN);
  public static final BBooleanPropertyState stale = new BBooleanPropertyState(STALE);


////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BBooleanPropertyState.class);

  /**
   * @return the Type instance for this class.
   */
  @Override
  public final Type getType()
  {
    return TYPE;
  }

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  private BBooleanPropertyState(int ordinal)
  {
    super(ordinal);
  }

////////////////////////////////////////////////////////////////
// Utilities
////////////////////////////////////////////////////////////////

  public static final BBooleanPropertyState make(int ordinal)
  {
    // The range shared by every instance is reached through enabled, and the cast narrows the
    // returned value to this type.
    return (BBooleanPropertyState)enabled.getRange().get(ordinal, false);
  }

  public static final BBooleanPropertyState make(String tag)
  {
    // Looks the state up by its tag instead of its ordinal, in the same range.
    return (BBooleanPropertyState)enabled.getRange().get(tag);
  }

  /**
   * DEFAULT is the enabled object itself, with ordinal 0, and not a sixth state.
   */
  public static final BBooleanPropertyState DEFAULT = enabled;
}
