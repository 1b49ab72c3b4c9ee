// Stand-in for the host framework: one value of a Fox message (string, boolean, number, blob or message).
package com.tridium.fox.message;

public abstract class FoxTuple
{
}
