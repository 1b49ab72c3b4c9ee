// Stand-in for the host framework: a job whose run() either returns (success) or throws (failed).
package javax.baja.job;

import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BSimpleJob
  extends BJob
{
  public abstract void run(Context cx) throws Exception;

  public void doRun(Context cx) throws Exception
  {
    run(cx);
    success();
  }

  public static final Type TYPE = Sys.loadType(BSimpleJob.class);
}
