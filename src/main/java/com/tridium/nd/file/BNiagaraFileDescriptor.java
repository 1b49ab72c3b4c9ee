/*
 * Runs a file copy between the local file system and a remote station's file space, as a
 * descriptor that lives under a BNiagaraFileDeviceExt. postExecute hands each execute action to
 * the network's worker threads. doExecute then lets only one run proceed at a time through
 * syncObj, engages the fox client connection, checks the remote version when the checksum policy
 * is set, builds a fox file space over the "file" channel, and calls the subclass's doFileExecute.
 * Subclasses call createAllFiles, which recurses through directories and passes each file to
 * createFile; createFile applies the overwrite policy, then deletes, recreates and pipes the file.
 * Timing and success/failure counters live in fields and are shown only through spy.
 */
package com.tridium.nd.file;

import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.fox.sys.file.BFileChannel;
import com.tridium.fox.sys.file.BFoxFileSpace;
import com.tridium.nd.util.BSimpleMap;

import javax.baja.driver.util.BDescriptor;
import javax.baja.file.BAbstractFile;
import javax.baja.file.BFileScheme;
import javax.baja.file.BFileSpace;
import javax.baja.file.BIDirectory;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.file.FileUtil;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;
import javax.baja.util.Version;

/**
 * The base for all descriptors in the NiagaraFileDriver.
 * A descriptor is always contained in a BNiagaraFileDeviceExt component.
 * The mapping of local file ords to remote file ords is contained in a BSimpleMap called 'files'.
 */
public abstract class BNiagaraFileDescriptor
  extends BDescriptor
  implements BFoxClientConnection.Interest
{ 
/////////////////////////////////////////////////////////////////////////
// Properties
/////////////////////////////////////////////////////////////////////////

  public static final Property files = newProperty(0, BSimpleMap.NULL, BFacets.make("fieldEditor", "niagaraDriver:FileOrdsFE"));
  /**
   * Entries map local file ords (keys) to remote file ords (values), as the import subclass reads
   * them.
   */
  public BSimpleMap getFiles() { return (BSimpleMap)get(files); }
  public void setFiles(BSimpleMap v) { set(files, v, null); } 

  /**
   * Defaults to checksum, which doExecute accepts only when the remote station reports version 3.5
   * or later.
   */
  public static final Property fileOverwritePolicy = newProperty(0, BFileOverwritePolicy.checksum, null);
  public BFileOverwritePolicy getFileOverwritePolicy() { return (BFileOverwritePolicy)get(fileOverwritePolicy); }
  public void setFileOverwritePolicy(BFileOverwritePolicy v) { set(fileOverwritePolicy, v, null); }

/////////////////////////////////////////////////////////////////////////
// Type
/////////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraFileDescriptor.class);

/////////////////////////////////////////////////////////////////////////
// Component
/////////////////////////////////////////////////////////////////////////

  public boolean isParentLegal(BComponent c) { return c instanceof BNiagaraFileDeviceExt; }

/////////////////////////////////////////////////////////////////////////
// Execution
/////////////////////////////////////////////////////////////////////////

  /**
   * Hand off to a worker thread. Do not block the calling thread.
   */
  protected IFuture postExecute(Action action, BValue arg, Context cx)
  {
    // The cast holds because isParentLegal admits only BNiagaraFileDeviceExt parents.
    BNiagaraFileDeviceExt deviceExt = ((BNiagaraFileDeviceExt)this.getParent());
    deviceExt.getNiagaraNetwork().getWorkers().process(new Invocation(this, action, arg, cx));
    // Returns null, so the caller gets no future and does not wait for the worker.
    return null;
  }

  public void doExecute()
  {
    BNiagaraFileDeviceExt devicelet = (BNiagaraFileDeviceExt)getDeviceExt();
    try
    {
      // Prevent multiple threads running this at the same time.
      synchronized(syncObj)
      {
        // The flag is re-checked after every wake-up, because a notified thread may find that
        // another run has already claimed it.
        while(executeInProgress)
        {
          try
          {
            syncObj.wait();
          }
          catch(InterruptedException e)
          {
            // An interrupt is only printed; the loop keeps waiting instead of abandoning the run.
            e.printStackTrace();
          }
        }
        // The flag is set while the lock is held and cleared in finally, so a run that fails later
        // still releases it.
        executeInProgress = true;
      }

      // Prepare subclass for execution
      executeInProgress();
      
      // Engage Client Connection
      devicelet.getClientConnection().engageNoRetry(this);
      // The version check runs after the connection is engaged. A remote older than 3.5 throws
      // here, and the catch block counts the run as failed.
      if (getFileOverwritePolicy() == BFileOverwritePolicy.checksum)
      {
        // Check version is at least 3.5
        if (devicelet.getClientConnection().getRemoteVersion().compareTo(checksumVersionStart) < 0)
          throw new Exception("Checksum File Overwrite Policy only supported from version 3.5 onwards");
      }
      
      // Get the remote file-space
      BFileSpace remoteSpace = new BFoxFileSpace((BFileChannel)devicelet.getClientConnection().getChannels().get("file", BFileChannel.TYPE));

      // A files map left at its NULL default fails the run without touching any file.
      if (!getFiles().isNull())
      {
        long t1 = Clock.ticks();
        
        doFileExecute(remoteSpace);
        
        // executeOk is reached only when doFileExecute returns without throwing.
        executeOk();
        
        // Record Performance Statistics
        lastExecutionTime = BRelTime.make(Clock.ticks()-t1);
        if (lastExecutionTime.getMillis() > longestExecutionTime.getMillis()) 
          longestExecutionTime = lastExecutionTime;
        // The first success always sets the shortest time; otherwise the starting default would
        // never be replaced by a real duration.
        if (totalSuccessfulExecutions == 0 || lastExecutionTime.getMillis() < shortestExecutionTime.getMillis()) 
          shortestExecutionTime = lastExecutionTime;
        totalSuccessfulExecutions++;
      }
      else
      {
        totalFailedExecutions++;
        executeFail("No files to process!");
      }
    }
    catch(Throwable e)
    {
      // Execution did not go so well :-(
      totalFailedExecutions++;
      executeFail(e);
      // Catching Throwable means errors as well as exceptions are counted, reported through
      // executeFail and logged.
      log.error("Running Niagara File Descriptor", e);
    }
    
    finally
    {
      // Disengage errors are swallowed so that the flag release below always runs.
      try
      {
        // Disengage Client Connection
        if (devicelet.getClientConnection().isEngaged(this)) devicelet.getClientConnection().disengage(this);
      }
      catch(Exception e)
      {
        // do nothing
      }

      // Allow other threads blocked on this synchronized block to run
      synchronized(syncObj)
      {
        executeInProgress = false;
        // notify wakes a single waiting thread, which re-checks executeInProgress before starting
        // its run.
        syncObj.notify();
      }
    }
  }
  
  /**
   * Receives the remote fox file space; implementations choose the copy direction by what they
   * pass to createAllFiles.
   */
  protected abstract void doFileExecute(BFileSpace remoteSpace) throws Exception;
  
  // Copies files from the source space to the target space, recursing into directories
  protected void createAllFiles(BFileSpace sourceSpace, BOrd sourceFileOrd, BFileSpace targetSpace, BOrd targetFileOrd) throws Exception
  {
    // Both ords must contain a file-scheme query, or getFilePath throws before any file is
    // touched.
    FilePath sourceFilePath = getFilePath(sourceFileOrd);
    BIFile sourceFile = sourceSpace.findFile(sourceFilePath);
    FilePath targetFilePath = getFilePath(targetFileOrd);
    BIFile targetFile = targetSpace.findFile(targetFilePath);

    if (sourceFile == null) throw new Exception("Could not find " + toSpaceText(sourceSpace) + " File: " + sourceFileOrd);
    
    // A directory source needs a missing or directory target; a file source needs a target that is
    // not a directory. A mismatch throws and aborts the whole run.
    if (sourceFile.isDirectory())
    {
      if ((targetFile != null) && (!targetFile.isDirectory()))
      {
        throw new Exception(toSpaceText(targetSpace) + " File is not a Directory: " + targetFilePath);
      }
      if (targetFile == null) targetSpace.makeDir(targetFilePath);
      BIFile[] sourceFileKids = ((BIDirectory)sourceFile).listFiles();
      for (int i = 0; i < sourceFileKids.length; i++)
      {
        // Each child's target path is the target directory path plus the child's file name, so the
        // source tree structure is reproduced under the target.
        FilePath newFilePath = targetFilePath.merge(sourceFileKids[i].getFileName());
        // Child directories are made before recursing, so the recursive call finds an existing
        // directory and does not make it again.
        if (sourceFileKids[i].isDirectory()) targetSpace.makeDir(newFilePath);
        createAllFiles(sourceSpace, BOrd.make(sourceFileKids[i].getFilePath()), targetSpace, BOrd.make(newFilePath));
      }
    }
    else
    {
      if ((targetFile != null) && (targetFile.isDirectory()))
      {
        throw new Exception(toSpaceText(targetSpace) + " File is a Directory!");
      }
      createFile(sourceSpace, sourceFileOrd, targetSpace, targetFileOrd);
    }
  }

  // Copies a single file to the target space, honouring the file overwrite policy
  // when the target file already exists.
  private final void createFile(BFileSpace sourceSpace, BOrd sourceFileOrd, BFileSpace targetSpace, BOrd targetFileOrd) throws Exception
  {
    FilePath sourceFilePath = getFilePath(sourceFileOrd);
    BIFile sourceFile = sourceSpace.findFile(sourceFilePath);
    if (sourceFile == null) throw new Exception("Could not find " + toSpaceText(sourceSpace) + " File: " + sourceFilePath);

    FilePath targetFilePath = getFilePath(targetFileOrd);
    BIFile targetFile = targetSpace.findFile(targetFilePath);
    // Decides whether to copy: a missing target is always created, and an existing target is
    // replaced only according to the overwrite policy.
    if (targetFile == null)
    {
      if (log.isTraceOn()) log.trace("Creating file from " + toSpaceText(sourceSpace) + ": " + sourceFilePath);
      createFile(targetSpace, targetFilePath, sourceFile);
    }
    else if ((targetFile != null) && (getFileOverwritePolicy() == BFileOverwritePolicy.lastModified))
    {
      // Times are compared after the milliseconds are dropped. For example, a source at
      // 10:00:05.900 and a target at 10:00:05.100 both become 10:00:05, so the file is skipped.
      BAbsTime sourceFileModified = toNearestSecond(sourceFile.getLastModified());
      BAbsTime targetFileModified = toNearestSecond(targetFile.getLastModified());
      // Only a strictly newer source overwrites; an older source never replaces a newer target.
      if (sourceFileModified.isAfter(targetFileModified))
      {
        if (log.isTraceOn()) log.trace("File lastModified different. Creating/overwriting file from " + toSpaceText(sourceSpace) + ": " + sourceFilePath);
        createFile(targetSpace, targetFilePath, sourceFile);
      }
      else
      {
        if (log.isTraceOn()) log.trace("File dates are the same - ignoring: " + sourceFilePath);
      }
    }
    else if ((targetFile != null) && (getFileOverwritePolicy() == BFileOverwritePolicy.checksum))
    {
      // Only execute this for abstract files.
      if ((targetFile instanceof BAbstractFile) && (sourceFile instanceof BAbstractFile))
      {
        long sourceCrc = ((BAbstractFile)sourceFile).getCrc();
        long targetCrc = ((BAbstractFile)targetFile).getCrc();
        
        // A CRC of -1 is treated as a failed read and aborts the run rather than forcing a copy.
        if (sourceCrc == -1) throw new Exception("Failed to get CRC from file: " + sourceFile.getFilePath());
        if (targetCrc == -1) throw new Exception("Failed to get CRC from file: " + targetFile.getFilePath());
        
        // Any CRC difference overwrites, whichever file is newer.
        if (sourceCrc != targetCrc)
        {
          if (log.isTraceOn())
          {
            StringBuffer buff = new StringBuffer();
            buff.append("File checksum is different. Creating/overwriting file from ");
            buff.append(toSpaceText(sourceSpace));
            buff.append(": ");
            buff.append(sourceFilePath);
            buff.append(" (");
            buff.append(sourceCrc);
            buff.append(") (");
            buff.append(targetCrc);
            buff.append(")");
            log.trace(buff.toString());
          }
          createFile(targetSpace, targetFilePath, sourceFile);
        }
        else
        {
          if (log.isTraceOn()) log.trace("File checksums are the same - ignoring: " + sourceFilePath);
        }
      }
      else
      {
        // Can't do this for non-abstract files - just throw an error!
        throw new Exception("Failed to create " + toSpaceText(sourceSpace) + " file: " + targetFileOrd);
      }
    }
    else
    {
      // Something has gone badly wrong, We cannot follow this process!
      throw new Exception("Failed to create " + toSpaceText(sourceSpace) + " file: " + targetFileOrd);
    }
  }
  
  /**
   * Deletes any existing file, makes a new one, pipes the content in, and then copies the source's
   * lastModified. The copied time makes a later lastModified-policy run see equal seconds and skip
   * the file.
   */
  private final BIFile createFile(BFileSpace fileSpace, FilePath filePath, BIFile file) throws Exception
  {
    fileSpace.delete(filePath);
    BIFile newFile = fileSpace.makeFile(filePath);
    FileUtil.pipe(file, newFile);
    // Only BAbstractFile targets receive the timestamp; if setLastModified returns false, the copy
    // is reported as a failure even though the content was written.
    if ((newFile instanceof BAbstractFile) && !((BAbstractFile)newFile).setLastModified(file.getLastModified()))
    {
      throw new Exception("Could not set lastModified on " + toSpaceText(fileSpace) + "file: " + filePath);
    }
    return newFile;
  }
  
  /**
   * Returns the body of the first query whose scheme is the file scheme id. For example,
   * "local:|file:^shared/a.txt" yields "^shared/a.txt"; an ord with no file query throws.
   */
  private final FilePath getFilePath(BOrd ord) throws Exception
  {
    OrdQuery[] queries = ord.parse();
    for (int i = 0; i < queries.length; i++)
    {
      if (queries[i].getScheme().equals(BFileScheme.INSTANCE.getId()))
      {
        return new FilePath(queries[i].getBody());
      }
    }
    throw new Exception("Could not find File Scheme in ORD: " + ord);
  }
  
  /**
   * Rebuilds the time in the same time zone with milliseconds set to 0.
   */
  private final BAbsTime toNearestSecond(BAbsTime absTime)
  {
    return BAbsTime.make(
      absTime.getYear(),
      absTime.getMonth(),
      absTime.getDay(),
      absTime.getHour(), 
      absTime.getMinute(),
      absTime.getSecond(),
      0,
      absTime.getTimeZone());
  }
  
  /**
   * Used only in messages; fox file spaces are labelled remote and all others local.
   */
  private static final String toSpaceText(BFileSpace fileSpace)
  {
    if (fileSpace instanceof BFoxFileSpace) return "Remote";
    return "Local";
  }

/////////////////////////////////////////////////////////////////////////
// Spy
/////////////////////////////////////////////////////////////////////////

  public void spy(SpyWriter out) throws Exception
  {
    // Counters and times come from fields kept in memory only, so they start again from zero for
    // each new instance.
    out.startProps("Niagara File Descriptor");
    out.prop("Last Execution Time", lastExecutionTime);
    out.prop("Longest Execution Time", longestExecutionTime);
    out.prop("Shortest Execution Time", shortestExecutionTime);
    out.prop("Total Successful Executions", "" + totalSuccessfulExecutions);
    out.prop("Total Failed Executions", "" + totalFailedExecutions);
    out.endProps();
    
    super.spy(out);
  }

  /**
   * Guarded by syncObj. The statistics fields below are written only while this flag is held, so
   * runs never update them at the same moment.
   */
  private boolean              executeInProgress;
  private BRelTime             longestExecutionTime;
  private BRelTime             shortestExecutionTime;
  private BRelTime             lastExecutionTime;
  private long                 totalSuccessfulExecutions;
  private long                 totalFailedExecutions;
  private Object               syncObj;

  private final void initFields()
  {
    syncObj = new Object();
    executeInProgress = false;
    lastExecutionTime = BRelTime.DEFAULT;
    longestExecutionTime = BRelTime.DEFAULT;
    shortestExecutionTime = BRelTime.DEFAULT;
    totalSuccessfulExecutions = 0;
    totalFailedExecutions = 0;
  }

  /**
   * Fields are set in initFields, so syncObj exists before any execute can reach doExecute.
   */
  public BNiagaraFileDescriptor()
  {
    initFields();
  }

  private static final Log log = Log.getLog("niagara.file");
  /**
   * The lowest remote version that doExecute accepts for the checksum policy.
   */
  private static final Version checksumVersionStart = new Version("3.5");
}
