/*
 * Serializable metadata for one table of an application: its names and description, a
 * display-order number, the column metadata array, and a count of frozen columns that starts at
 * zero.
 */
package de.welritra.xmdm.model;

public class TableObj extends BaseObj {
	
	private static final long serialVersionUID = 1L;
	
	private String appName;
	private String tblName;
	private String tblGuiName;
	private String tblDesc;
	private int tblDisplayOrder;
	/**
	 * This class does not fill the array; callers attach it with setColumns, as TestLookup does
	 * from the metadata service's column list. It is stored and returned without copying.
	 */
	private ColumnObj[] columns;
	private int frozenCols = 0;
	
	public String getAppName() {
		return appName;
	}
	
	public void setAppName(String appName) {
		this.appName = appName;
	}
	
	public String getTblName() {
		return tblName;
	}
	
	public void setTblName(String tblName) {
		this.tblName = tblName;
	}
	
	public String getTblGuiName() {
		return tblGuiName;
	}
	
	public void setTblGuiName(String tblGuiName) {
		this.tblGuiName = tblGuiName;
	}
	
	public String getTblDesc() {
		return tblDesc;
	}

	public int getTblDisplayOrder() {
		return tblDisplayOrder;
	}

	public void setTblDisplayOrder(int tblDisplayOrder) {
		this.tblDisplayOrder = tblDisplayOrder;
	}

	public void setTblDesc(String tblDesc) {
		this.tblDesc = tblDesc;
	}
	
	public ColumnObj[] getColumns() {
		return columns;
	}
	
	public void setColumns(ColumnObj[] columns) {
		this.columns = columns;
	}
	
	public int getFrozenCols() {
		return frozenCols;
	}

	public void setFrozenCols(int frozenCols) {
		this.frozenCols = frozenCols;
	}
	
}
