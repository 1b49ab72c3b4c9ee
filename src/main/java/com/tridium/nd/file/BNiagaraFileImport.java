/*
 * Import descriptor that copies remote files or directory trees into the local file system. For
 * each entry in the files map it passes the remote ord as the source and the local ord as the
 * target to createAllFiles, so the policy checks and recursion of the base class apply.
 */
package com.tridium.nd.file;

import com.tridium.nd.util.BSimpleMap;

import javax.baja.file.BFileSpace;
import javax.baja.file.BFileSystem;
import javax.baja.naming.BOrd;
import javax.baja.sys.BIcon;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Used to import files from a remote Station/EC-Net/AX-Wb Station.
 */
public final class BNiagaraFileImport
  extends BNiagaraFileDescriptor
{
/////////////////////////////////////////////////////////////////////////
// Type
/////////////////////////////////////////////////////////////////////////

  public final Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraFileImport.class);

/////////////////////////////////////////////////////////////////////////
// Icon
/////////////////////////////////////////////////////////////////////////

  public final BIcon getIcon() { return icon; } private static final BIcon icon = BIcon.make(BIcon.std("file.png"), BIcon.std("badges/import.png"));

/////////////////////////////////////////////////////////////////////////
// Execute File
/////////////////////////////////////////////////////////////////////////
  
  // Creates local files from the remote source.
  // The 'files' property contains Local - Remote file mappings
  protected final void doFileExecute(BFileSpace remoteSpace) throws Exception
  {
    // Keys are local ords and values are remote ords. Entries are copied in list order, and an
    // exception in one entry stops the remaining entries and fails the run.
    BSimpleMap map = getFiles();
    BSimple[] localFiles = map.list();
    for (int i = 0; i < localFiles.length; i++)
    {
      // The remote space is the source and BFileSystem.INSTANCE, the local file system, is the
      // target.
      createAllFiles(remoteSpace, (BOrd)map.get(localFiles[i]), BFileSystem.INSTANCE, (BOrd)localFiles[i]);
    }
  }
  
 
}
