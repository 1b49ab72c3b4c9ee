// Stand-in for the host framework: the context that marks a change as not worth a recovery record
// (nothing records changes here, so it is a plain context).
package com.tridium.dataRecovery;

import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;

public final class BDataRecoveryComponentRecorder
{
  private BDataRecoveryComponentRecorder() {}

  public static final Context SKIP_CRITICAL_CX = new BasicContext();
}
