// Stand-in for the host framework: anything that reads as an enum.
package javax.baja.sys;

public interface BIEnum
  extends BInterface
{
  BEnum getEnum();
  Type TYPE = Sys.loadType(BIEnum.class);
}
