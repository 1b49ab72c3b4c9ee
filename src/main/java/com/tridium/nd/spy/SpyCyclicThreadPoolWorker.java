/*
 * Exposes the network's cyclic thread pool worker as a spy directory of four pages: registered
 * overview, registered objects, worker and work. Each page first writes a shared header that links
 * to the other pages, then asks the worker to render its own section. The directory's own page is
 * the overview page, and find maps a handle to a page by its header name, so the empty handle also
 * reaches the overview. The work page is itself a directory whose children each render the stack
 * trace of one piece of work, chosen by index.
 */
package com.tridium.nd.spy;

import com.tridium.nd.BCyclicThreadPoolWorker;
import com.tridium.nd.BNiagaraNetwork;

import javax.baja.spy.ISpyDir;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyWriter;

public final class SpyCyclicThreadPoolWorker extends Spy implements ISpyDir
{

 /**
  * CTOR
  */
 public SpyCyclicThreadPoolWorker(BNiagaraNetwork network)
 {
  // The page spies read worker only inside write, so creating them before worker is set leaves
  // nothing unset by the time any page is written.
  initSpies();
  this.worker = network.getWorkers();
 }

 /**
  * Write method for a spy.
  */
 public final void write( SpyWriter out )
   throws Exception
 {
  spyRegisteredOverview.write( out );
 }

 /**
  * Get a list of child spy handles.
  */
 public final String[] list()
 {
  // Children are reachable through find but are not enumerated.
  return emptyArray;
 }

 /**
  * Find the child spy with the given handle.
  *
  * @param handle the handle of the child spy
  * @return a child spy or null if not found.
  */
 public final Spy find( final String handle )
 {
  for (int i = 0; i < threadPoolSpies.length; i++)
  {
   // Handles are compared exactly; the overview's header name is empty, so find with an empty
   // handle returns it.
   if (threadPoolSpies[i].getHeaderName().equals( handle ))
   {
    return threadPoolSpies[i];
   }
  }

  // couldn't find one
  return null;
 }


 private final void writeHeader(SpyWriter out, Spy spy)
 {
  out.w( "<p><b>Cyclic Thread Pool Worker -</b> " );
  // The page being written appears as plain text and every other page as a link, because s != spy
  // is passed as the anchor flag.
  for (int i = 0; i < threadPoolSpies.length; i++)
  {
   ThreadPoolSpy s = threadPoolSpies[i];
   out.w( "[" ).w( getSpyHeaderLink( s.getHeaderName(), s.getHeaderDisplayName(), (s != spy) ) ).w( "] " );
  }

  out.w( "</p><hr>" );
 }

 private final String getSpyNav(String name)
 {
  StringBuffer buff = new StringBuffer();
  buff.append( "spy:/niagaraNetwork/" ).append( spyName );
  // An empty name links to the directory itself, spy:/niagaraNetwork/threadPoolWorker, while
  // worker gives spy:/niagaraNetwork/threadPoolWorker/worker.
  if (name.length() > 0)
  {
   buff.append( "/" ).append( name );
  }
  return buff.toString();
 }

 private final String getSpyHeaderLink(String name, String displayName, boolean anchor)
 {
  if (anchor == true)
  {
   return "<a href='" + getSpyNav( name ) + "'>" + displayName + "</a>";
  }
  return displayName;
 }

 private final void initSpies()
 {
  spyRegisteredOverview = new SpyRegisteredOverview();
  spyRegisteredWorkers = new SpyRegisteredObjects();
  spyWorker = new SpyWorker();
  spyWork = new SpyWork();

  // This array order sets both the order of links in the header and the order in which find
  // searches.
  threadPoolSpies = new ThreadPoolSpy[]
    {
     spyRegisteredOverview,
     spyRegisteredWorkers,
     spyWorker,
     spyWork,
    };
 }

 private abstract class ThreadPoolSpy extends Spy
 {
  public void write(SpyWriter out) throws Exception
  {
   writeHeader( out, this );
  }

  protected abstract String getHeaderName();

  protected abstract String getHeaderDisplayName();
 }

 private class SpyRegisteredOverview extends ThreadPoolSpy
 {
  public void write(SpyWriter out) throws Exception
  {
   super.write( out );
   worker.spyRegisteredOverview( out );
  }

  protected String getHeaderName()
  {
   return "";
  }

  protected String getHeaderDisplayName()
  {
   return "Registered Overview";
  }
 }

 private class SpyRegisteredObjects extends ThreadPoolSpy
 {
  public void write(SpyWriter out) throws Exception
  {
   // While the worker is not running, the worker page is shown in place of the registered objects
   // list.
   if (worker.isRunning() == false)
   {
    spyWorker.write( out );
   }
   else
   {
    super.write( out );
    worker.spyRegisteredObjects( out );
   }
  }

  protected String getHeaderName()
  {
   return "registeredObjects";
  }

  protected String getHeaderDisplayName()
  {
   return "Registered Objects";
  }
 }

 private class SpyWorker extends ThreadPoolSpy
 {
  public void write(SpyWriter out) throws Exception
  {
   super.write( out );
   worker.spyWorker( out );
  }

  protected String getHeaderName()
  {
   return "worker";
  }

  protected String getHeaderDisplayName()
  {
   return "Worker";
  }
 }

 private class SpyWork extends ThreadPoolSpy implements ISpyDir
 {
  public void write(SpyWriter out) throws Exception
  {
   super.write( out );
   out.w( "<p>Spying the Work that's processed will have an impact on performance. " )
      .w( "To enable or disable process spying, please set the 'niagara.network.spywork'" )
      .w( " System Property to either true or false. To see individual work stack traces, " )
      .w( "please also set 'niagara.network.spywork.stacktrace' to true. Please note, this" )
      .w( " will cause even more of a performance hit. <hr>" );
   worker.spyWorkInfo( out );
  }


  public String[] list()
  {
   return emptyArray;

  }

  public Spy find(String name)
  {
   // Any name with the stack prefix yields a new trace spy; the index is parsed only when that spy
   // is written.
   if (name.startsWith( "stack" ))
   {
    return new SpyWorkStackTrace( name );
   }
   else
   {
    return null;
   }
  }

  protected String getHeaderName()
  {
   return "work";
  }

  protected String getHeaderDisplayName()
  {
   return "Work";
  }
 }

 private class SpyWorkStackTrace extends Spy
 {
  public void write(SpyWriter out) throws Exception
  {
   // strip the "stack" prefix from the name passed to find() to get the index.
   int index = Integer.parseInt( name.substring( 5, name.length() ) );
   // The index parsed above, such as 12 from stack12, selects the work entry; a bare stack or a
   // non-numeric suffix makes the parse throw NumberFormatException before this call.
   worker.spyWorkStackTrace( index, out );
  }

  private SpyWorkStackTrace(String name)
  {
   this.name = name;
  }

  private String name;
 }


 /**
  * Both list methods return this one array, so no child handles are listed by either.
  */
 private static final String[] emptyArray = new String[0];

 private ThreadPoolSpy[] threadPoolSpies;
 private SpyRegisteredOverview spyRegisteredOverview;
 private SpyRegisteredObjects spyRegisteredWorkers;
 private SpyWorker spyWorker;
 private SpyWork spyWork;
 private BCyclicThreadPoolWorker worker;

 public static final String spyName = "threadPoolWorker";
 public static final String workSpyName = "work";
}
