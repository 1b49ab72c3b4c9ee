package com.tridium.nd.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.naming.SlotPath;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * a BSimpleMap.<p>
 * BSimpleMap is an ordered map which can contain
 * only BSimple keys and values.  BSimpleMap is immutable.
 */
public final class BSimpleMap extends BSimple {

  /**
   * Null constant.
   */
  public static final BSimpleMap NULL = new BSimpleMap(new LinkedHashMap());

  /**
   * Default value (NULL).
   */
  public static final BSimpleMap DEFAULT = NULL;

  /**
   * Runtime Type.
   */
  public static final Type TYPE = Sys.loadType(BSimpleMap.class);

  public final Type getType() { return TYPE; }

  /**
   * Make a new BSimpleMap from
   * a java.util.Map of BSimples to BSimples.<p>
   * The map cannot be mixed.  Each key/value pair must have
   * consistent Simple types among all other key/value pairs in
   * the map.
   */
  public static final BSimpleMap make(Map map)
  {
    // An empty input always yields the shared NULL instance.
    if(map.size() == 0) return NULL;

    Type keyType = null;
    Type valType = null;
    LinkedHashMap newMap = new LinkedHashMap();

    // The first pair fixes the key and value Types and every later pair must match them exactly,
    // since Types are compared with equals. Entries keep the source map's iteration order.
    for (Iterator it = map.keySet().iterator(); it.hasNext(); ) {
      BSimple key = (BSimple)it.next();
      BSimple val = (BSimple)map.get(key);

      if( keyType == null ) {
        keyType = key.getType();
        valType = val.getType();
      }
      else {
        if( ! key.getType().equals(keyType) )
          throw new BajaRuntimeException("SimpleMap keys must all be of the same Type!");
        if( ! val.getType().equals(valType) )
          throw new BajaRuntimeException("SimpleMap values must all be of the same Type!");
      }

      newMap.put(key,val);
    }
    return (BSimpleMap)new BSimpleMap(newMap).intern();
  }

  /**
   * Add a key and value to a pre-existing BSimpleMap,
   * Returns a new BSimpleMap.
   */
  public static final BSimpleMap make(BSimpleMap orig, BSimple key, BSimple val)
  {
    // An empty original accepts any key and value Types; otherwise its first entry defines them.
    if(orig.map.size() > 0) {
      Object o = orig.map.keySet().iterator().next();
      BSimple k = (BSimple)o;
      BSimple v = (BSimple)orig.map.get(o);

      if( ! k.getType().equals(key.getType()) )
        throw new BajaRuntimeException("SimpleMap keys must all be of the same Type!");
      if( ! v.getType().equals(val.getType()) )
        throw new BajaRuntimeException("SimpleMap values must all be of the same Type!");
    }

    // The original is cloned and left unchanged. Putting a key that already exists replaces its
    // value but keeps its position.
    LinkedHashMap map = (LinkedHashMap)orig.map.clone();
    map.put(key,val);

    return (BSimpleMap)new BSimpleMap(map).intern();
  }

  /**
   * Merge two BSimpleMaps.  Keys and values in the second
   * BSimpleMap are copied into the first.  Last key wins.
   */
  public static final BSimpleMap make(BSimpleMap orig, BSimpleMap other)
  {
    LinkedHashMap map = (LinkedHashMap)orig.map.clone();

    Type keyType = null;
    Type valType = null;

    if( map.size() > 0 ) {
      Object o = map.keySet().iterator().next();
      BSimple k = (BSimple)o;
      BSimple v = (BSimple)map.get(o);

      keyType = k.getType();
      valType = v.getType();
    }

    BSimple[] otherKeys = other.list();

    for (int i=0; i<otherKeys.length; i++) {
      BSimple otherVal = other.get(otherKeys[i]);

      // Only the first incoming pair is compared with the original's Types, and only when the
      // original has entries.
      if( i == 0 && keyType != null ) {
        if( ! otherKeys[i].getType().equals(keyType) )
          throw new BajaRuntimeException("SimpleMap keys must all be of the same Type!");
        if( ! otherVal.getType().equals(valType) )
          throw new BajaRuntimeException("SimpleMap values must all be of the same Type!");
      }

      // Existing keys keep their position and take the value from other; new keys are appended in
      // other's order.
      map.put(otherKeys[i],otherVal);
    }

    return (BSimpleMap)new BSimpleMap(map).intern();
  }

  /**
   * Remove a key/value pair and return a new BSimpleMap.
   */
  public static final BSimpleMap remove(BSimpleMap orig, BSimple key)
  {
    // Removing an absent key still returns a new interned map with the same entries.
    LinkedHashMap map = (LinkedHashMap)orig.map.clone();
    map.remove(key);

    return (BSimpleMap)new BSimpleMap(map).intern();
  }

  /**
   * List  keys in the map.
   */
  public final BSimple[] list()
  {
    // Keys come back in insertion order.
    return (BSimple[])map.keySet().toArray(new BSimple[map.size()]);
  }

  /**
   * Get a value in the map.
   */
  public final BSimple get(BSimple key)
  {
    return (BSimple)map.get(key);
  }

  public final boolean isNull() {
    boolean empty = false;
    // Any empty map counts as null, not only the NULL constant.
    if(map.size() == 0) empty = true;
    return empty;
  }

  /**
   * Get size.
   */
  public final int size()
  {
    return map.size();
  }

  /**
   * Get a java.lang.Map version of this BSimpleMap
   */
  public final Map getMap()
  {
    // A copy is returned, so callers cannot change this map's entries.
    return (Map)map.clone();
  }

  /**
   * Hash code is based on the encoding
   * text of this object.  This insures that
   * equivalent maps will have the same hashcode.
   */
  public final int hashCode() {
    try {
      // -1 means not yet computed. The encoding follows insertion order, so maps with the same
      // entries in a different order get different hashes.
      if(hashCode == -1) {
        hashCode = encodeToString().hashCode();
      }
      return hashCode;
    }
    catch(Exception e) {
      // If encoding fails, the identity hash is returned and nothing is cached.
      return System.identityHashCode(this);
    }
  }

  /**
   * equals() method investigates each key and
   * value looking for conflicts.
   */
  public final boolean equals(Object obj)
  {
    if (obj == null) return false;
    if (!(obj instanceof BSimpleMap)) return false;

    BSimpleMap s = (BSimpleMap) obj;

    // Make sure both maps are the same size:
    if( map.size() != s.map.size() ) return false;

    // Get iterators over the key sets:
    Iterator it = map.keySet().iterator();
    Iterator it2 = s.map.keySet().iterator();

    // Iterate over all keys and values in both maps.
    BSimple key1, key2, val1, val2;
    // Entries are compared pairwise in iteration order, so the same entries inserted in a
    // different order are not equal. Equal sizes make both iterators end together.
    while(it.hasNext() && it2.hasNext()) {
      key1 = (BSimple)it.next();
      val1 = (BSimple)map.get(key1);

      key2 = (BSimple)it2.next();
      val2 = (BSimple)s.map.get(key2);

      // Compare the keys and values.  Return false
      // if anything doesn't match.
      if(!key1.equals(key2)) return false;
      if(!val1.equals(val2)) return false;
    }

    return true;
  }

  /**
   * Get a string representation of this BSimpleMap.<p>
   * The string comprises a list of all the keys and
   * values in the Map and their toString values,
   * formatted as "key -> value" pairs separated by ", ".<p>
   * The string is not parseable.
   * @see #decodeFromString
   */
  public final String toString(Context cx) {
    StringBuffer buff = new StringBuffer();

    Iterator it = map.keySet().iterator();
    BSimple key = null;
    BSimple val = null;
    while(it.hasNext()) {
      // key is null only before the first pair, so ", " goes between pairs and never before the
      // first.
      if(key != null) buff.append(", ");

      key = (BSimple)it.next();
      val = (BSimple)map.get(key);

      buff.append(key.toString(cx));
      buff.append(" -> ");
      buff.append(val.toString(cx));
    }

    return buff.toString();
  }

  /**
   * Write a binary representation of this BSimpleMap.
   * The result of encodeToString() is written as a
   * UTF String.
   * @see #decode
   * @see #encodeToString
   */
  public final void encode(DataOutput out)
    throws IOException {

    // writeUTF throws if the encoded string exceeds 65535 bytes of modified UTF-8.
    out.writeUTF(encodeToString());
  }

  /**
   * Decode a binary representation of a BSimpleMap.
   * The input is read as a UTF String and passed
   * to decodeFromString().
   * @see #encode
   * @see #decodeFromString
   */
  public final BObject decode(DataInput in)
  throws IOException
  {
    return decodeFromString(in.readUTF());
  }

  /**
   * Get a string representation of this BSimpleMap.<p>
   * The string can be used to re-initialize the object
   * at a later time.  It starts with the key type and the
   * value type, followed by the escaped encodings of each
   * key and value, all separated by ';'.
   * @see #decodeFromString
   */
  public final String encodeToString()
    throws IOException {
    StringBuffer buff = new StringBuffer();

    Iterator it = map.keySet().iterator();
    while(it.hasNext()) {
      BSimple key = (BSimple)it.next();
      BSimple val = (BSimple)map.get(key);

      // The Type header is written once, before the first pair, so an empty map encodes to "". Two
      // entries give "keyType;valType;k1;v1;k2;v2".
      if( buff.length() == 0 ) {
        buff.append(key.getType().toString());
        buff.append(delim);
        buff.append(val.getType().toString());
      }

      buff.append(delim);
      // Escaping stops a ';' inside an encoded key or value from being read as the delimiter.
      buff.append(SlotPath.escape(key.encodeToString()));
      buff.append(delim);
      buff.append(SlotPath.escape(val.encodeToString()));
    }

    return buff.toString();
  }

  /**
   * Decode a string into a BSimpleMap.<p>
   * See the encodeToString method above for more information
   * on how BSimpleMap is encoded to a String.
   * @see #encodeToString
   */
  public final BObject decodeFromString(String s)
    throws IOException {

    // "" is the encoding of an empty map.
    if( s.length() == 0 ) return DEFAULT;

    String[] strs = TextUtil.splitAndTrim(s,delim);

    // Two Type names plus one key and one value per pair always give an even count, so "a;b;c" is
    // rejected.
    if( strs.length % 2 != 0 )
      throw new IOException("Invalid Simple array Length (must be even): "+strs.length);

    LinkedHashMap newMap = new LinkedHashMap();

    BSimple sim1Default = null;
    BSimple sim2Default = null;

    BSimple key = null;
    BSimple lastKey = null;
    BSimple val = null;
    BSimple lastVal = null;

    for (int i=0; i<strs.length; i++) {
      if( i == 0 ) {
        // Instances of the named Types serve only as decoders for the entries that follow.
        sim1Default = (BSimple)Sys.getType(strs[i]).getInstance();
      }
      else if (i == 1){
        sim2Default = (BSimple)Sys.getType(strs[i]).getInstance();
      }
      else if ( i != 0 && i % 2 != 0 ){
        val = (BSimple)sim2Default.decodeFromString(SlotPath.unescape(strs[i]));

        if( lastVal != null ) {
          if( !val.getType().equals(lastVal.getType()) )
          throw new BajaRuntimeException("SimpleMap values must all be of the same Type!");
        }
        lastVal = val;
        newMap.put(key,val);
      }
      else {
        key = (BSimple)sim1Default.decodeFromString(SlotPath.unescape(strs[i]));

        if( lastKey != null ) {
          if( !key.getType().equals(lastKey.getType()) )
          throw new BajaRuntimeException("SimpleMap keys must all be of the same Type!");
        }
        lastKey = key;
      }
    }
    return new BSimpleMap(newMap);

  }

  private final void resetHash() {
    hashCode = -1;
  }

  private BSimpleMap(LinkedHashMap map) {
    super();
    resetHash();
    this.map = map;
  }

  private LinkedHashMap map;
  private int hashCode;
  private static final char delim = ';';

}
