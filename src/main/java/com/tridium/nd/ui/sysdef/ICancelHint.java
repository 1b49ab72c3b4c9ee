package com.tridium.nd.ui.sysdef;

/**
 * ICancelHint is a piece of work that can be asked to stop: checkCanceled() throws once cancel()
 * was called.
 */
public interface ICancelHint
{
  boolean isCanceled();

  void cancel();

  void checkCanceled()
    throws CanceledException;

  public static class CanceledException
    extends Exception
  {
  }
}
