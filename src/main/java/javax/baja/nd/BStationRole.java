/*
 * Defines a frozen three-value enum for a station's role on a link, with peer as the default. The
 * ordinal constants PEER, SUBORDINATE and SUPERVISOR back the three singleton instances. The make
 * methods resolve an ordinal or tag through the range reached from peer. isValidRoleChange and
 * getOppositeRole switch on the ordinal, and the is methods compare it directly.
 */
package javax.baja.nd;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The network role that a station might play with another station
 * on the other end of a NiagaraNdDriver Link.
 */
public final class BStationRole extends BFrozenEnum
{

//////////////////////////////////////////////////////////////////
// Range
//////////////////////////////////////////////////////////////////
  
  public static final int PEER =  0;

  public static final int SUBORDINATE =  1;

  public static final int SUPERVISOR =  2;
    
//////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////

  private BStationRole(int ordinal) { super(ordinal); }

///////////////////////////////////////////////////////////
// Statics
///////////////////////////////////////////////////////////
  
  public final static BStationRole peer = new BStationRole(PEER);
  public final static BStationRole subordinate = new BStationRole(SUBORDINATE);
  public final static BStationRole supervisor = new BStationRole(SUPERVISOR);

///////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////

  public final Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStationRole.class);

  public final static BStationRole DEFAULT = peer;
                         
  /**
   * Looks up the ordinal in the range obtained from peer, e.g. 2 gives supervisor.
   */
  public static final BStationRole make(int ordinal)
  {
    return (BStationRole)peer.getRange().get(ordinal, false);
  }
        
  public static final BStationRole make(String tag)
  {
    return (BStationRole)peer.getRange().get(tag);
  }
  
  /**
   * Whether a station may change from one role to another
   * (keeping the same role included).
   * @return true if valid
   */
  public static final boolean isValidRoleChange(BStationRole from, BStationRole to)
  {
    // Only a direct swap between supervisor and subordinate is refused; every move from peer, any
    // move to peer and keeping the same role return true, e.g. supervisor to peer is true but
    // supervisor to subordinate is false.
    switch(from.getOrdinal())
    {
      case PEER :
      {
        return true; //from Peer: can stay or becomes Super or Sub 
      }
      case SUPERVISOR :
      {
        return !to.equals(subordinate);
      }
      case SUBORDINATE :
      {
        return !to.equals(supervisor);
      }
      // Reached only for an ordinal outside 0 to 2, which none of the three constants has.
      default: 
      {
        throw new IllegalStateException("Unexpected from role ordinal: " + from.getOrdinal());
      }
    }
  }
  
  /**
   * Peer maps to peer while supervisor and subordinate swap, e.g. supervisor returns subordinate.
   */
  public final BStationRole getOppositeRole()
  {
    switch(getOrdinal())
    {
      case PEER : 
      {
        return peer;
      }
      case SUPERVISOR : 
      {
        return subordinate;
      }
      case SUBORDINATE : 
      {
        return supervisor;
      }
      default: 
      {
        throw new IllegalStateException("Invalid ordinal for role: " + getOrdinal());
      }
    }
  }

  public final boolean isPeer() { return getOrdinal() == PEER; }
  public final boolean isSubordinate() { return getOrdinal() == SUBORDINATE; }
  public final boolean isSupervisor() { return getOrdinal() == SUPERVISOR; }
}
