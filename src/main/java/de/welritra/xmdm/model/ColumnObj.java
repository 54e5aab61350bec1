/*
 * Serializable metadata for one table column: where it belongs (application and table), its name
 * and display texts, flags for key, required, editable and visible, a datatype code, an optional
 * lookup query with its parameters, and display hints. Two getters supply defaults: getColFormat
 * derives a pattern from the datatype, and getColGuiStyle falls back to a fixed style.
 */
package de.welritra.xmdm.model;

public class ColumnObj extends BaseObj {
	
	private static final long serialVersionUID = 1L;
	
	private String appName; 
	private String tblName; 
	private String colName;
	private String colGuiName;
	private String colDesc;
	private String colFormat;
	private boolean colPk;
	private boolean colRequired;
	private boolean colEditable;
	/**
	 * Datatype code, compared against "D" and "N" in getColFormat and also against "S" by
	 * PkIdGenerator.formatData, which pick date, number or plain string formatting.
	 */
	private String colDatatype;
	private String lkpSqlLabel;
	private String lkpSqlValue;
	private String lkpSqlStmt;
	/**
	 * Parameter array kept alongside lkpSqlStmt; it is stored and returned as given, not copied.
	 */
	private String[] lkpSqlParamLst;
	private String colGuiStyle;
	/**
	 * Columns start visible unless setVisible(false) is called.
	 */
	private boolean visible = true;
	
	
	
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
	public String getColName() {
		return colName;
	}
	public void setColName(String colName) {
		this.colName = colName;
	}
	public String getColGuiName() {
		return colGuiName;
	}
	public void setColGuiName(String colGuiName) {
		this.colGuiName = colGuiName;
	}
	public String getColDesc() {
		return colDesc;
	}
	public void setColDesc(String colDesc) {
		this.colDesc = colDesc;
	}
	public String getColFormat() {
		// When no format was set, a default is chosen from the datatype and written into the
		// field, so later calls return it; any other datatype leaves it null. The datatype must be
		// set before this call, because equals is invoked on it.
		if (colFormat == null)
		{
			if (this.getColDatatype().equals("D")) {
				colFormat = "dd.MM.yyy HH:mm:ss";
			} else if (this.getColDatatype().equals("N")) {
				// Two decimal places with grouping, so 1234.5 formats as "1,234.50" in an English
				// locale.
				colFormat = "###,###,###,###.00";
			} 
		}
		return colFormat;
	}
	public void setColFormat(String colFormat) {
		this.colFormat = colFormat;
	}
	public boolean isColPk() {
		return colPk;
	}
	public void setColPk(boolean colPk) {
		this.colPk = colPk;
	}
	public boolean isColRequired() {
		return colRequired;
	}
	public void setColRequired(boolean colRequired) {
		this.colRequired = colRequired;
	}
	public boolean isColEditable() {
		return colEditable;
	}
	public void setColEditable(boolean colEditable) {
		this.colEditable = colEditable;
	}
	public String getColDatatype() {
		return colDatatype;
	}
	public void setColDatatype(String colDatatype) {
		this.colDatatype = colDatatype;
	}
	public String getLkpSqlLabel() {
		return lkpSqlLabel;
	}
	public void setLkpSqlLabel(String lkpSqlLabel) {
		this.lkpSqlLabel = lkpSqlLabel;
	}
	public String getLkpSqlValue() {
		return lkpSqlValue;
	}
	public void setLkpSqlValue(String lkpSqlValue) {
		this.lkpSqlValue = lkpSqlValue;
	}
	public String getLkpSqlStmt() {
		return lkpSqlStmt;
	}
	public void setLkpSqlStmt(String lkpSqlStmt) {
		this.lkpSqlStmt = lkpSqlStmt;
	}
	public String[] getLkpSqlParamLst() {
		return lkpSqlParamLst;
	}
	public void setLkpSqlParamLst(String[] lkpSqlParamLst) {
		this.lkpSqlParamLst = lkpSqlParamLst;
	}
	public String getColGuiStyle() {
		// Unlike getColFormat, this default is returned without being stored, so the field stays
		// null.
		if (colGuiStyle == null)
		{
			return "min-width:150px";  //Default value					
		}
		else
		{
			return colGuiStyle;
		}
	}
	public void setColGuiStyle(String colGuiStyle) {
		this.colGuiStyle = colGuiStyle;
	}
	public boolean isVisible() {
		return visible;
	}
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
}
