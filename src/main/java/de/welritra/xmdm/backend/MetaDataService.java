/*
 * Supplies metadata: app properties for the selected apps, the tables of a property, the columns
 * of one table, and a table's system columns. Only getSystemColumns declares no XmdmException.
 */
package de.welritra.xmdm.backend;

import de.welritra.xmdm.model.AppObj;
import de.welritra.xmdm.model.ColumnObj;
import de.welritra.xmdm.model.TableObj;

import java.util.List;

public interface MetaDataService {
    public List<AppObj> getAppProps(String[] selectedApps) throws XmdmException;
    public List<TableObj> getTableList(String propertyName) throws XmdmException;
    public List<ColumnObj> getColumnList(String propertyName, String tabName) throws XmdmException;
    public List<ColumnObj> getSystemColumns(TableObj tableObj);
}
