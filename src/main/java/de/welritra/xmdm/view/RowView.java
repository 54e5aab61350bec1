/*
 * Wraps one row from the data service for display. The constructor builds one ColumnView per
 * column, each sharing this row's RowDataObj and column array, so cell edits land directly in the
 * row. The other methods derive display data from the row: a formatted value by column name that
 * prefers the new value, the primary key through PkIdGenerator, and CSS classes and labels from
 * the row's status and action codes.
 */
package de.welritra.xmdm.view;

import de.welritra.xmdm.backend.AppContext;
import de.welritra.xmdm.backend.LogService;
import de.welritra.xmdm.backend.XmdmException;
import de.welritra.xmdm.model.ColumnObj;
import de.welritra.xmdm.model.PkIdGenerator;
import de.welritra.xmdm.model.RowDataObj;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;

public class RowView implements Serializable{
	private static final long serialVersionUID = 1L;
	
	private RowDataObj rowData; 
	private ColumnObj[] columns;
	private ColumnView[] columnViews;
	
	/**
	 * Constructor.
	 * @param rowData
	 * @param columns
	 */
	public RowView(RowDataObj rowData, ColumnObj[] columns){
		this.rowData = rowData;
		this.columns = columns;
		
		initColumnView();
	}
	
	/**
	 * Init ColumnView objects for row.
	 */
	protected void initColumnView(){
		AppContext.getInstance().getLogService().printMessages("Init column view. ", LogService.MODE_DEBUG);
		List<ColumnView> lst = new ArrayList<ColumnView>();
		// Stops at the shorter of the column list and the stored data, so history system columns
		// appended beyond the data get no ColumnView.
		for(int i=0; i<columns.length && i<rowData.getData().length; i++){
			ColumnView columnView = new ColumnView();
			columnView.setColumns(columns);
			columnView.setColumnIndex(i);
			columnView.setRowData(rowData);
			lst.add(columnView);
		}	
		columnViews = lst.toArray(new ColumnView[lst.size()]);
	}
	/**
	 * Get value by column name. new_value or old value if new value is null. <br>
	 * 
	 * @param colName name of column
	 * @return value
	 */
	public String getColumnValue(String colName){
		Object value = null;
		String valueStr = "";
		// Linear search by name; the first matching column wins and the loop breaks, and an
		// unknown name returns an empty string.
		for(int i=0; i<columns.length; i++){
			if(colName.equals(columns[i].getColName())){
				// Prefers the pending new value and falls back to the stored one when the new
				// array is null, too short or holds null at that position.
				if(rowData.getDataNew() != null && i<rowData.getDataNew().length){
					if(rowData.getDataNew()[i] != null) value = rowData.getDataNew()[i];
					else value = rowData.getData()[i];
				}else if(i<rowData.getData().length) value = rowData.getData()[i];
				// Columns past the stored data are system columns whose value comes from the row's
				// audit fields by fixed name; any other name leaves the value null and the result
				// empty.
				if(i>=rowData.getData().length){
					if(colName.equals("ACTION")) value = rowData.getAction();
					else if(colName.equals("MODIFIED_BY")) value = rowData.getModifiedBy();
					else if(colName.equals("MODIFIED_AT")) value = rowData.getModifiedAt();
					else if(colName.equals("ACCEPTED_BY")) value = rowData.getAcceptedBy();
					else if(colName.equals("ACCEPTED_AT")) value = rowData.getAcceptedAt();
					else if(colName.equals("STATUS")) value = rowData.getStatus();
					else if(colName.equals("STATUS_AT")) value = rowData.getStatusAt();
				}
				// Formatting follows the same datatype rules as ColumnView; a code outside D, S
				// and N gives an empty string.
				if(value != null){
					if (columns[i].getColDatatype().equals("D")){
						String format = columns[i].getColFormat();
						final SimpleDateFormat sdf = new SimpleDateFormat(format);
						valueStr = sdf.format(value);
					}
					if (columns[i].getColDatatype().equals("S")) valueStr = (String)value;
					if (columns[i].getColDatatype().equals("N")){
						String format = columns[i].getColFormat();
						DecimalFormat df = new DecimalFormat(format);
						valueStr = df.format(value);
					}
				}
				break;
			}
		}
		return valueStr;
	}
	
	/**
	 * Is this row modified?
	 * @return true if the row status is modified
	 */
	public boolean isModified(){
		// Status code M marks a modified row, A (see isAccepted) an accepted one; a null status is
		// neither.
		if(rowData.getStatus() != null && rowData.getStatus().equals("M")) return true;
		else return false;
	}
	
	/**
	 * Is this row accepted?
	 * @return true if the row status is accepted
	 */
	public boolean isAccepted(){
		if(rowData.getStatus() != null && rowData.getStatus().equals("A")) return true;
		else return false;
	}
	
	/**
	 * Get primary key <br>
	 * @return primary key
	 */
	public String getId(){
		try{
			// When key generation fails, the error is shown as a JSF message and logged, and the
			// row reports an empty id.
			return PkIdGenerator.getPk(rowData.getData(), rowData.getDataNew(), columns);
		}
    	catch(XmdmException e){
    		FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, "Error!", e.getMessage()));
			AppContext.getInstance().getLogService().printMessages(e, LogService.MODE_DEBUG);
		}
    	return "";
	}
	
	/**
	 * Add css style for changed lines.<br>
	 * @return style
	 */
	public String getStyle(){
		if(this.isModified()){
			if(rowData.getAction().equals("D")) return "deleted";
			else if(rowData.getAction().equals("I")) return "inserted";
			else if(rowData.getAction().equals("U")) return "modified";
		}
		if(this.isAccepted()) return "accepted";
		return "";
	}
	
	public RowDataObj getRowData() {
		return rowData;
	}

	public ColumnView[] getColumnViews() {
		return columnViews;
	}
	
	public String getStatusLbl(){
		// Unlike getStyle, the label depends only on the action code, whatever the status.
		if(rowData.getAction() != null){
			if(rowData.getAction().equals("D")) return "deleted";
			else if(rowData.getAction().equals("I")) return "inserted";
			else if(rowData.getAction().equals("U")) return "changed";
		}
		return "not changed";
	}
}
