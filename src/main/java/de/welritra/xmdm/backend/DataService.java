/*
 * Gives paged, sorted and filtered reads of a table's current rows and their history, together
 * with the total counts behind those pages.
 */
package de.welritra.xmdm.backend;

import de.welritra.xmdm.model.ColumnObj;
import de.welritra.xmdm.model.RowDataObj;
import de.welritra.xmdm.model.SelectionItemObj;
import de.welritra.xmdm.model.TableObj;

import java.util.List;
import java.util.Map;

public interface DataService {
    public List<RowDataObj> getRowData(TableObj tableObj, int firstRow, int numberOfRows, String sortField, String sortOrder, Map<String, Object> filters, String mode) throws XmdmException;
    public List<RowDataObj> getRowDataHistory(TableObj tableObj, int firstRow, int numberOfRows, String sortField, String sortOrder, Map<String, Object> filters) throws XmdmException;
    /**
     * Takes the same table, filters and mode as getRowData, giving the total behind its pages.
     */
    public int getRowDataCount(TableObj tableObj, Map<String, Object> filters, String mode) throws XmdmException;
    public int getRowDataHistoryCount(TableObj tableObj, Map<String, Object> filters) throws XmdmException;
    /**
     * These two write methods take a table and a list of rows; acceptRejectChanges uses isAccept
     * to choose between accepting and rejecting those rows.
     */
    public void updateAuditTrail(TableObj tableObj, List<RowDataObj> dataSet) throws XmdmException;
    public void acceptRejectChanges(TableObj tableObj, List<RowDataObj> dataSet, boolean isAccept) throws XmdmException;

    /**
     * Works on parallel arrays of columns and their new and old values, with columnIndex selecting
     * a position in them.
     */
    public List<SelectionItemObj> getSelectionItems(ColumnObj[] columns, Object[] newValues, Object[] oldValues, int columnIndex) throws XmdmException;
    public boolean isRowExists(TableObj tableObj, RowDataObj row) throws XmdmException;
    public int getCountUnacceptedEntires(TableObj tableObj) throws XmdmException;
    public List<RowDataObj> getChangedRowData(TableObj tableObj) throws XmdmException;
}
