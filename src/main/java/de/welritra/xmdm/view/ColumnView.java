/*
 * Adapts one cell of a PrimeFaces data table row. It holds the shared column metadata, the index
 * of its own column and the row's data, and converts between stored objects and display strings.
 * The row keeps two parallel arrays, the stored values and the pending new values. The old-value
 * and new-value accessors work on those arrays and pick a date pattern, a number pattern or a
 * plain string from the column's datatype code D, N or S. columns, columnIndex and rowData must
 * all be set before any getter is used.
 */
package de.welritra.xmdm.view;

import de.welritra.xmdm.backend.AppContext;
import de.welritra.xmdm.backend.LogService;
import de.welritra.xmdm.backend.XmdmException;
import de.welritra.xmdm.model.ColumnObj;
import de.welritra.xmdm.model.RowDataObj;
import de.welritra.xmdm.model.SelectionItemObj;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;

import org.primefaces.event.CellEditEvent;

public class ColumnView implements Serializable{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Full column list of the table, shared by every cell of the row; columnIndex picks this
	 * cell's entry and the same position in the row's data arrays.
	 */
	private ColumnObj[] columns;
	private int columnIndex;
	private RowDataObj rowData;
	
	
	/**
	 * Constructor
	 */
	public ColumnView(){
	}
	
	public RowDataObj getRowData() {
		return rowData;
	}
	public void setRowData(RowDataObj rowData) {
		this.rowData = rowData;
	}

	/**
	 * Current Column
	 * @return current column
	 */
	public ColumnObj getColumn() {
		// Throws ArrayIndexOutOfBoundsException when columnIndex lies outside columns.
		return columns[columnIndex];
	}	
	/**
	 * Get value of field <br>
	 * 
	 * @return Value of field
	 */
	public Object getOldValue() {	
		String valueStr = "";
		Object data = rowData.getData()[columnIndex];
		// A null cell yields an empty string, so an empty cell and an empty-string value compare
		// equal in isModifiedValue.
		if (data == null) return valueStr;
		// A datatype code other than D, S or N falls through and gives an empty string; with
		// number pattern "0.00" the value 2.5 formats as "2.50", using the default locale's
		// decimal separator.
		if (columns[columnIndex].getColDatatype().equals("D")){
			String format = columns[columnIndex].getColFormat();
			final SimpleDateFormat sdf = new SimpleDateFormat(format);
			valueStr = sdf.format(data);
		}
		else if (columns[columnIndex].getColDatatype().equals("S")){
			valueStr = (String)data;
		}
		else if (columns[columnIndex].getColDatatype().equals("N")){
			String format = columns[columnIndex].getColFormat();
			DecimalFormat df = new DecimalFormat(format);
			valueStr = df.format(data);
		}
		return valueStr;
	}
	
	/**
	 * Update field value.
	 * 
	 * @param oldValue
	 *            new field input
	 */
	public void setOldValue(Object oldValue) {		
		try{
			// The empty-string check comes first so that a cleared input stores null instead of
			// reaching the date or number parser, which would fail on it.
			if (oldValue != null && oldValue.equals("")) rowData.getData()[columnIndex] = null;
			else if (oldValue != null && oldValue instanceof String){ 
				// String input is parsed by datatype: D with the column's date pattern, N to a
				// Double with its number pattern (e.g. "2.50" under "0.00" stores 2.5), S as is;
				// any other code leaves the cell unchanged.
				if (columns[columnIndex].getColDatatype().equals("D")){
					String format = columns[columnIndex].getColFormat();
					final SimpleDateFormat sdf = new SimpleDateFormat(format);
					rowData.getData()[columnIndex] = sdf.parse((String)oldValue);
				}
				else if (columns[columnIndex].getColDatatype().equals("N")){
					String format = columns[columnIndex].getColFormat();
					DecimalFormat df = new DecimalFormat(format);
					rowData.getData()[columnIndex] = df.parse((String)oldValue).doubleValue();
				}
				else if (columns[columnIndex].getColDatatype().equals("S")){
					rowData.getData()[columnIndex] = oldValue;
				}
			}
			else rowData.getData()[columnIndex] = oldValue;
		}
		catch(Exception ex){
			// Parse failures do not propagate: the error text is queued as a global JSF message
			// (null client id) and the cell keeps its previous value.
			FacesMessage msg = new FacesMessage(FacesMessage.SEVERITY_ERROR, "Error!", ex.getMessage());
			FacesContext.getCurrentInstance().addMessage(null, msg);
		}
	}
	
	
	/**
	 * Get value of field <br>
	 * 
	 * @return Value of field
	 */
	public Object getNewValue() {	
		String valueStr = "";
		Object data = rowData.getDataNew()[columnIndex];		
		if (data == null) return valueStr;
		if (columns[columnIndex].getColDatatype().equals("D")){
			String format = columns[columnIndex].getColFormat();
			final SimpleDateFormat sdf = new SimpleDateFormat(format);
			valueStr = sdf.format(data);
		}
		else if (columns[columnIndex].getColDatatype().equals("S")){
			valueStr = (String)data;
		}
		else if (columns[columnIndex].getColDatatype().equals("N")){
			String format = columns[columnIndex].getColFormat();
			DecimalFormat df = new DecimalFormat(format);
			valueStr = df.format(data);
		}
		return valueStr;
	}
	/**
	 * Get value of field <br>
	 * 
	 * @return Value of field
	 */
	public Object getNewValueObj() {
		// Returns the raw stored object, whereas getNewValue returns it formatted as a string.
		return rowData.getDataNew()[columnIndex];
	}
	
	/**
	 * Update field value.
	 * 
	 * @param newValue
	 *            new field input
	 */
	public void setNewValue(Object newValue) {
		try{
			AppContext.getInstance().getLogService().printMessages("Set new value "+newValue, LogService.MODE_DEBUG);
			// Same conversion rules as setOldValue, but writing into the new-value array; the raw
			// input is logged first at debug level.
			if (newValue != null && newValue.equals("")) rowData.getDataNew()[columnIndex] = null;
			else if (newValue != null && newValue instanceof String){ 
				if (columns[columnIndex].getColDatatype().equals("D")){
					String format = columns[columnIndex].getColFormat();
					final SimpleDateFormat sdf = new SimpleDateFormat(format);
					rowData.getDataNew()[columnIndex] = sdf.parse((String)newValue);
				}
				else if (columns[columnIndex].getColDatatype().equals("N")){
					String format = columns[columnIndex].getColFormat();
					DecimalFormat df = new DecimalFormat(format);
					rowData.getDataNew()[columnIndex] = df.parse((String)newValue).doubleValue();
				}
				else if (columns[columnIndex].getColDatatype().equals("S")){
					rowData.getDataNew()[columnIndex] = newValue;
				}
			}
			else rowData.getDataNew()[columnIndex] = newValue;
		}
		catch(Exception ex){
			FacesMessage msg = new FacesMessage(FacesMessage.SEVERITY_ERROR, "Error!", ex.getMessage());
			FacesContext.getCurrentInstance().addMessage(null, msg);
		}
	}
	
	/**
	 * Get list of select items for select box.
	 */
	public List<SelectionItemObj> getValues() throws XmdmException{
		// Passes all columns and both value arrays, so the offered choices can depend on other
		// cells of the same row.
		List<SelectionItemObj> res = AppContext.getInstance().getDataService().getSelectionItems(columns, rowData.getDataNew(), rowData.getData(), columnIndex);
	    return res;
	}
	public ColumnObj[] getColumns() {
		return columns;
	}
	public void setColumns(ColumnObj[] columns) {
		this.columns = columns;
	}
	public int getColumnIndex() {
		return columnIndex;
	}
	public void setColumnIndex(int columnIndex) {
		this.columnIndex = columnIndex;
	}
	public Object[] getNewValues() {
		return rowData.getDataNew();
	}
	public void setNewValues(Object[] newValues) {
		// Replaces the array on the RowDataObj, which RowView shares with every ColumnView of the
		// row, so all its cells see the change.
		rowData.setDataNew(newValues);
	}
	public Object[] getOldValues() {
		return rowData.getData();
	}
	public void setOldValues(Object[] oldValues) {
		rowData.setData(oldValues);
	}	
	
	public void onCellEdit(CellEditEvent event) {
		AppContext.getInstance().getLogService().printMessages("New value contains: "+this.getNewValue(), LogService.MODE_DEBUG);
		Object oldValueIn = event.getOldValue();
		Object newValueIn = event.getNewValue();
		AppContext.getInstance().getLogService().printMessages("Cell changed. old: "+oldValueIn+ " new: "+newValueIn, LogService.MODE_DEBUG);
		// A message appears only when the edit produced a non-null value that differs from the old
		// one; clearing a cell to null shows nothing.
		if(newValueIn != null && !newValueIn.equals(oldValueIn)) {
			FacesMessage msg = new FacesMessage(FacesMessage.SEVERITY_INFO, "Cell is changed", "Old Value: " + oldValueIn + " New Value: " + newValueIn);
			FacesContext.getCurrentInstance().addMessage(null, msg);
		}
	}
	
	public boolean isModifiedValue(){
		Object valueOld = this.getOldValue();
		Object valueNew = this.getNewValue();	
		// Compares formatted strings, not raw objects: 2.501 and 2.5 both format as "2.50" under
		// pattern "0.00" and count as unmodified, and null equals an empty string.
		if(valueOld.equals(valueNew)) return false;
		return true;
	}
	public String getStyle() {
		// CSS class "modified" marks a cell whose new value formats differently from the stored
		// one.
		if(this.isModifiedValue()) return "modified";
		else return "";
	}
}
