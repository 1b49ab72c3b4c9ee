/*
 * Checks BStationRole over all three roles. Every change is valid except between supervisor and
 * subordinate in either direction, peer is its own opposite, and make returns the shared instance
 * for a name or for SUBORDINATE.
 */
package javax.baja.nd;

import static javax.baja.nd.BStationRole.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class BStationRoleTest
{
  @Test
  void onlySupervisorAndSubordinateCannotSwap()
  {
    BStationRole[] all = { peer, subordinate, supervisor };
    for (BStationRole from : all)
      for (BStationRole to : all)
        assertEquals(from == peer || to == peer || from == to, isValidRoleChange(from, to), from + "->" + to);
  }

  @Test
  void oppositeRoleAndMake()
  {
    assertSame(peer, peer.getOppositeRole());
    assertSame(supervisor, subordinate.getOppositeRole());
    assertSame(subordinate, supervisor.getOppositeRole());
    assertSame(supervisor, make("supervisor"));
    assertSame(subordinate, make(SUBORDINATE));
  }
}
