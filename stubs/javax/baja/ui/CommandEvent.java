// Stand-in for the host framework: the event that invoked a command.
package javax.baja.ui;

public class CommandEvent
{
}
