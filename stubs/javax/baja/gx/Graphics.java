// Stand-in for the host framework: what a widget would paint on (nothing is painted here).
package javax.baja.gx;

public class Graphics
{
}
