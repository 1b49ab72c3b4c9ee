/*
 * Frozen enum with two choices: ordinal 0 is prototypeRequired and ordinal 1 is
 * useDefaultPrototype. The constructor is private, so these two constants are the only instances.
 * Both make methods resolve an ordinal or a tag through the enum's range.
 */
package com.tridium.nd.user;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BUserSyncStrategy is a user synchronization strategy.
 */
public final class BUserSyncStrategy extends BFrozenEnum {
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

    public static final int PROTOTYPE_REQUIRED = 0;
    public static final int USE_DEFAULT_PROTOTYPE = 1;

    public static final BUserSyncStrategy prototypeRequired = new BUserSyncStrategy(PROTOTYPE_REQUIRED);
    public static final BUserSyncStrategy useDefaultPrototype = new BUserSyncStrategy(USE_DEFAULT_PROTOTYPE);

    public static final Type TYPE = Sys.loadType(BUserSyncStrategy.class);

    /**
     * Get the <code>Type</code>.
     */
    public final Type getType() { return TYPE; }

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

    public static final BUserSyncStrategy make(int ordinal)
    {
      // The lookup goes through prototypeRequired's range, so make(1) resolves to the entry for
      // USE_DEFAULT_PROTOTYPE.
      return (BUserSyncStrategy)prototypeRequired.getRange().get(ordinal, false);
    }
    
    public static final BUserSyncStrategy make(String tag)
    {
      return (BUserSyncStrategy)prototypeRequired.getRange().get(tag);
    }
    
    /**
     * Callers that need a default get prototypeRequired, ordinal 0.
     */
    public static final BUserSyncStrategy DEFAULT = prototypeRequired;

    private BUserSyncStrategy(int ordinal)
    {
        super(ordinal);
    }
}
