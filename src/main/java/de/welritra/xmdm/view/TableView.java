/*
 * Presents a table's metadata to the view, mostly by passing through to the wrapped TableObj. The
 * tab caption combines display order, GUI name and a count of modified rows fetched from the data
 * service on every call.
 */
package de.welritra.xmdm.view;

import de.welritra.xmdm.backend.AppContext;
import de.welritra.xmdm.backend.LogService;
import de.welritra.xmdm.backend.XmdmException;
import de.welritra.xmdm.model.TableObj;

import java.io.Serializable;

public class TableView implements Serializable{
	private static final long serialVersionUID = 1L;
	
	private TableObj table;
	
	/**
	 * Constructor.
	 * @param table
	 */
	public TableView(TableObj table){
		this.table = table;
	}
	
	public TableObj getTable() {
		return table;
	}
	public void setTable(TableObj table) {
		this.table = table;
	}
	
	public String getTblName(){
		return table.getTblName();
	}
	
	public String getTblGuiName(){
		AppContext.getInstance().getLogService().printMessages("Get table gui name: ", LogService.MODE_DEBUG);
		// E.g. display order 3, name "Orders" and 12 changed rows give "3. Orders (12)"; with no
		// changes the caption is "3. Orders".
		return table.getTblDisplayOrder()+". "+table.getTblGuiName()+this.getCntChanges();
	}
	
	public String getTblDesc(){
		return table.getTblDesc();
	}
	
	public int getFrozenCols(){
		return table.getFrozenCols();
	}

	/**
	 * Get count of changed rows for this table 
	 * @return string in format " (100)" or empty string if not changed rows
	 */
	public String getCntChanges(){
		int cntChanges = 0;
		try{
			cntChanges = AppContext.getInstance().getDataService().getRowDataCount(this.table, null, AppView.MODE_SHOW_MODIFIED);
			// When the count query fails, the error is logged and the count stays 0, so the
			// caption ends in " (0)" rather than an empty suffix.
			if (cntChanges == 0) return "";
		}
		catch(XmdmException ex){
			AppContext.getInstance().getLogService().printMessages(ex, LogService.MODE_ERROR);
		}		
		return " ("+cntChanges+")";
	}
}
