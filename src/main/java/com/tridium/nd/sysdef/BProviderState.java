/*
 * Defines the fixed set of five lifecycle states a provider can be in, as a frozen enum whose
 * instances are created once with ordinals 0 to 4. The int constants at the end repeat those
 * ordinals, so callers can switch on them and the is* methods can test the ordinal. Both make
 * factories resolve an ordinal or a tag through the enum's shared range, reached through the
 * running instance, and return the existing instance.
 */
package com.tridium.nd.sysdef;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BProviderState is an enumeration with values: <pre>
 * running
 * stopping
 * stopped
 * starting
 * unrecoverableError
 * </pre>
 */
public final class BProviderState
  extends BFrozenEnum {
  /*
   ----------------------------------------------------------------
   BProviderState Constructor
   ----------------------------------------------------------------
   */
  private BProviderState(int ordinal) {
    // Each ordinal passed here must equal the matching int constant below, or the is* checks go
    // wrong.
    super(ordinal);
  }
  /*
   ----------------------------------------------------------------
   BProviderState Extents
   ----------------------------------------------------------------
   */
  public static final BProviderState running = new BProviderState(0);
  public static final BProviderState stopping = new BProviderState(1);
  public static final BProviderState stopped = new BProviderState(2);
  public static final BProviderState starting = new BProviderState(3);
  public static final BProviderState unrecoverableError = new BProviderState(4);

  /*
   ----------------------------------------------------------------
   BProviderState Types
   ----------------------------------------------------------------
   */
  public static final Type TYPE = Sys.loadType(BProviderState.class);

  public final Type getType() {
    return TYPE;
  }

  /*
   ----------------------------------------------------------------
   BProviderState Factories
   ----------------------------------------------------------------
   */
  public static final BProviderState make(int ordinal) {
    // For example, make(4) returns unrecoverableError and make(0) returns running.
    return (BProviderState) running.getRange().get(ordinal, false);
  }

  public static final BProviderState make(String tag) {
    // The tag lookup goes through the same range as the ordinal lookup above.
    return (BProviderState) running.getRange().get(tag);
  }

  /*
   ----------------------------------------------------------------
   BProviderState Tag utils
   ----------------------------------------------------------------
   */
  public final boolean isRunning() {
    // This compares ordinals rather than object identity, so it relies on the constants and the
    // instance ordinals staying in step.
    return getOrdinal() == RUNNING;
  }

  public final boolean isStopping() {
    return getOrdinal() == STOPPING;
  }

  public final boolean isStopped() {
    return getOrdinal() == STOPPED;
  }

  public final boolean isStarting() {
    return getOrdinal() == STARTING;
  }

    public final boolean isUnrecoverable() {
      return getOrdinal() == UNRECOVERABLE_ERROR;
    }
  
  /**
   * Resolves to the running instance, which has ordinal 0.
   */
  public static final BProviderState DEFAULT = running;
  
  /**
   * These values mirror the constructor ordinals above, from 0 for running up to 4 for
   * unrecoverableError.
   */
  public static final int RUNNING = 0;
  public static final int STOPPING = 1;
  public static final int STOPPED = 2;
  public static final int STARTING = 3;
    public static final int UNRECOVERABLE_ERROR = 4;

}
