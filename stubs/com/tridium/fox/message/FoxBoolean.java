// Stand-in for the host framework: a boolean value of a Fox message.
package com.tridium.fox.message;

public class FoxBoolean
  extends FoxTuple
{
  public FoxBoolean(boolean value) { this.value = value; }
  public String toString() { return String.valueOf(value); }
  public final boolean value;
}
