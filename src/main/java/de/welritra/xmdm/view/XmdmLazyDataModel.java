/*
 * Supplies rows to a PrimeFaces lazy data table: each load asks the data service for one page of
 * one table in the configured mode (all, modified, accepted or history) and wraps each record in a
 * RowView. table and mode must be set before loading; with no table, load returns an empty list,
 * while a null mode throws. The page from the last load is kept, and getRowData searches it to
 * resolve the keys produced by getRowKey. The total count comes from the last load, or from an
 * unfiltered query when nothing has been loaded yet.
 */
package de.welritra.xmdm.view;

import de.welritra.xmdm.backend.AppContext;
import de.welritra.xmdm.backend.DataService;
import de.welritra.xmdm.backend.LogService;
import de.welritra.xmdm.backend.MetaDataService;
import de.welritra.xmdm.backend.XmdmException;
import de.welritra.xmdm.model.ColumnObj;
import de.welritra.xmdm.model.RowDataObj;
import de.welritra.xmdm.model.TableObj;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.primefaces.model.LazyDataModel;
import org.primefaces.model.SortOrder;

public class XmdmLazyDataModel extends LazyDataModel<RowView>{
	/**
	 * Services are transient and looked up lazily by their getters, so they are fetched again
	 * after the model is deserialized.
	 */
	private transient DataService dataService;
	private transient MetaDataService metaDataService;
	
	private String mode;
	private TableObj table;
	/**
	 * Holds only the page returned by the most recent load; key lookups for rows outside it return
	 * null.
	 */
	private List<RowView> rows;
	/**
	 * Null means not yet counted; getRowCount fills it, and each load that reaches the count query
	 * overwrites it.
	 */
	private Integer rowCount = null;
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 */
	public XmdmLazyDataModel(){
		super();		
		rows = new ArrayList<RowView>();
	}

	@Override
	public RowView getRowData(String rowKey){
		AppContext.getInstance().getLogService().printMessages("Get Row Data by Key: " + rowKey, LogService.MODE_DEBUG);
		for(RowView row: rows){
        	// Linear search comparing each loaded row's generated primary key; the key is
        	// recomputed for every comparison.
        	if(row.getId().equals(rowKey)){
        		AppContext.getInstance().getLogService().printMessages("Row is found.", LogService.MODE_DEBUG);
        		return row;
        	}
		}
		AppContext.getInstance().getLogService().printMessages("Row is not found.", LogService.MODE_DEBUG);
		return null;
	}

	@Override
	public Object getRowKey(RowView data){
		return data.getId();
	}

	public List<RowView> load(int first, int pageSize, String sortField, SortOrder sortOrder, Map<String, Object> filters) {
		AppContext.getInstance().getLogService().printMessages("Load rows 1", LogService.MODE_DEBUG);		
		// Replaced before the table check, so a later key lookup never finds rows from a previous
		// page.
		rows = new ArrayList<RowView>();
		if(table == null) return rows;
		AppContext.getInstance().getLogService().printMessages("Load rows 2", LogService.MODE_DEBUG);
		AppContext.getInstance().getLogService().printMessages("Load rows mode: "+mode, LogService.MODE_DEBUG);
	
		// Sort and filter fields are checked against the table's own columns only outside history
		// mode; in history mode they are passed on unchecked.
		if(!mode.equals(AppView.MODE_SHOW_HISTORY)){
			//check possibility to sort and filter       
	        ColumnObj[] columns = table.getColumns();
	        boolean isOk = false;
	        if(sortField != null){
	        	for(int i=0; i<columns.length; i++){
	        		if(columns[i].getColName().equals(sortField)){
	        			isOk = true;
	        			break;
	        		}        			
	        	}
	        	// An unknown sort field is dropped, so the data service receives no sort field at
	        	// all.
	        	if(!isOk) sortField = null;
	        }        
	        if(filters != null){
	        	Iterator<String> it = filters.keySet().iterator();
	        	while (it.hasNext()){
	        		isOk = false;
	        		String next = it.next();
	        		for(int i=0; i<columns.length; i++){
	        			if(columns[i].getColName().equals(next)){
	            			isOk = true;
	            			break;
	            		}        			
	        		}
	        		if(!isOk){
	        			// Removing changes the caller's filter map; the iterator is then recreated
	        			// from the start to avoid a ConcurrentModificationException, which
	        			// rechecks keys already kept.
	        			filters.remove(next);
	        			it = filters.keySet().iterator();
	        		}
	        	}
	        }
		}
        List<RowDataObj> rdList = new ArrayList<RowDataObj>();
        try{       	
        	if(mode.equals(AppView.MODE_SHOW_ALL)){
        		// Any sort order other than ASCENDING, including UNSORTED, is passed as DESC.
        		rdList = getDataService().getRowData(table, first, pageSize, sortField, (sortOrder == SortOrder.ASCENDING)?"ASC":"DESC", filters, AppView.MODE_SHOW_ALL);
        		rowCount = getDataService().getRowDataCount(table, filters, AppView.MODE_SHOW_ALL);
        	}
        	else if(mode.equals(AppView.MODE_SHOW_MODIFIED)){
        		rdList = getDataService().getRowData(table, first, pageSize, sortField, (sortOrder == SortOrder.ASCENDING)?"ASC":"DESC", filters, AppView.MODE_SHOW_MODIFIED);
        		rowCount = getDataService().getRowDataCount(table, filters, AppView.MODE_SHOW_MODIFIED);
        	}
        	else if(mode.equals(AppView.MODE_SHOW_ACCEPTED)){
        		rdList = getDataService().getRowData(table, first, pageSize, sortField, (sortOrder == SortOrder.ASCENDING)?"ASC":"DESC", filters, AppView.MODE_SHOW_ACCEPTED);
        		rowCount = getDataService().getRowDataCount(table, filters, AppView.MODE_SHOW_ACCEPTED);
        	}
        	else if(mode.equals(AppView.MODE_SHOW_HISTORY)){
        		rdList = getDataService().getRowDataHistory(table, first, pageSize, sortField, (sortOrder == SortOrder.ASCENDING)?"ASC":"DESC", filters);
        		rowCount = getDataService().getRowDataHistoryCount(table, filters);
        	}      	
        	//add system columns for history data
        	ColumnObj[] columnsOld = table.getColumns();
        	if(mode.equals(AppView.MODE_SHOW_HISTORY)){
        		List<ColumnObj> system = getMetaDataService().getSystemColumns(table);
        		ColumnObj[] columns = new ColumnObj[columnsOld.length+system.size()];
        		System.arraycopy(columnsOld, 0, columns, 0, columnsOld.length);
        		for(int i=0; i<system.size(); i++){
        			columns[i+columnsOld.length] = system.get(i);
        		}
        		columnsOld = columns;
        	}
        	for(RowDataObj rd: rdList){
        		rows.add(new RowView(rd, columnsOld));
        	}
		}
		catch(Exception ex){
			// Failures are logged, not rethrown; the rows built so far are returned, and rowCount
			// keeps its last value when the row query failed before the count.
			AppContext.getInstance().getLogService().printMessages(ex, LogService.MODE_ERROR);
		}        
        return rows;
	}
	
	public DataService getDataService() throws XmdmException{
		if(dataService == null) dataService = AppContext.getInstance().getDataService();
		return dataService;
	}

	public MetaDataService getMetaDataService() throws XmdmException{
		if(metaDataService == null) metaDataService = AppContext.getInstance().getMetaDataService();
		return metaDataService;
	}
	
	public void setMode(String mode) {
		this.mode = mode;
	}

	public void setTable(TableObj table) {
		this.table = table;
	}
	
	/**
	 * Cached after the first call. Before any load it counts without filters, later it returns the
	 * count from the last load. No table, an unknown mode or a failed query gives 0.
	 */
	public int getRowCount() {
		if(rowCount == null){
			try{
				if(table == null) rowCount = 0;
				else if(mode.equals(AppView.MODE_SHOW_ALL)) rowCount = getDataService().getRowDataCount(table, null, AppView.MODE_SHOW_ALL);
				else if(mode.equals(AppView.MODE_SHOW_MODIFIED)) rowCount = getDataService().getRowDataCount(table, null, AppView.MODE_SHOW_MODIFIED);
				else if(mode.equals(AppView.MODE_SHOW_ACCEPTED)) rowCount = getDataService().getRowDataCount(table, null, AppView.MODE_SHOW_ACCEPTED);
				else if(mode.equals(AppView.MODE_SHOW_HISTORY)) rowCount = getDataService().getRowDataHistoryCount(table, null);
			}
			catch(XmdmException e){
				AppContext.getInstance().getLogService().printMessages(e, LogService.MODE_DEBUG);
			}
			if(rowCount == null) rowCount = 0;
		}
		return rowCount;
	}

	public TableObj getTable() {
	    return table;
	}
}
