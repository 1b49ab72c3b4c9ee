// Stand-in for the host framework: the model of a history import manager.
package javax.baja.driver.ui.history;

public class ImportModel
  extends ArchiveModel
{
  public ImportModel(BHistoryImportManager manager) { super(manager); }
}
