// Stand-in for the host framework: a string value of a Fox message.
package com.tridium.fox.message;

public class FoxString
  extends FoxTuple
{
  public FoxString(String value) { this.value = value; }
  public String toString() { return value; }
  public final String value;
}
