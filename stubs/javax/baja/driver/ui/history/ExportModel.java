// Stand-in for the host framework: the model of a history export manager.
package javax.baja.driver.ui.history;

public class ExportModel
  extends ArchiveModel
{
  public ExportModel(BHistoryExportManager manager) { super(manager); }
}
