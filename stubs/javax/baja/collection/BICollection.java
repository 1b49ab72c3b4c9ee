// Stand-in for the host framework: a collection of objects read through a cursor.
package javax.baja.collection;

import javax.baja.sys.BInterface;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BICollection
  extends BInterface
{
  Cursor cursor();

  /** A named part of this collection ("bql:select * from name"); null when there is none. */
  default BICollection getCollection(String name) { return null; }

  Type TYPE = Sys.loadType(BICollection.class);
}
