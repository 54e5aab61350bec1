/*
 * Builds string keys for table rows from column metadata. getPk joins the formatted values of the
 * primary-key columns into a row identifier, and getHash joins every value of a row into one
 * comparison string. Both turn each value into text through formatData, using the column's
 * datatype and format.
 */
package de.welritra.xmdm.model;

import de.welritra.xmdm.backend.AppContext;
import de.welritra.xmdm.backend.LogService;
import de.welritra.xmdm.backend.XmdmException;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class PkIdGenerator {
	

	/**
	 * data, dataNew and columns are read by the same index, so both arrays must be at least as
	 * long as columns.
	 */
	public static String getPk(Object[] data, Object[] dataNew, ColumnObj[] columns) throws XmdmException {
	
	String id = "";
	boolean pkNotDefined = true;
	
	for (int i = 0; i < columns.length; i++)
	{
		
		// Use compound primary key
		
		if (columns[i].isColPk())
		{
			// Key parts are joined with "%-%": key values "A" (type S) and 5 (type N) give
			// "A%-%5.00".
			if (id.length() > 0)
				id += "%-%";
			
			Object keyValue = data[i];
			
			// A null current value falls back to the new value; only when both are null is the key
			// rejected.
			if (data[i] == null)
			{
				keyValue = dataNew[i];
				
				if (dataNew[i] == null)
				{
					throw new XmdmException("Key Field " + columns[i].getColName() + " contains NULL value.");
				}
			}
			
			id += formatData(keyValue, columns[i]);
			pkNotDefined = false;
		} 
	}
	
	// Null, rather than an empty string, marks that no column is flagged as key.
	if (pkNotDefined)
	{
		return null;
	} 
	else
	{
		return id;
	}
}

	protected static String formatData(Object data, ColumnObj column) throws XmdmException {
		String valueStr = "";
		
	    if (data == null) return "NULL";
	 
		try
		{
			// Datatypes other than D, S and N fall through and yield an empty string.
			if (column.getColDatatype().equals("D")) {
				String format = column.getColFormat();
				SimpleDateFormat sdf = new SimpleDateFormat(format);
				valueStr = sdf.format(data);
			} else if (column.getColDatatype().equals("S")) {
				valueStr = ((String) data);
			} else if (column.getColDatatype().equals("N")) {
				String format = column.getColFormat();
				DecimalFormat df = new DecimalFormat(format);
				valueStr = df.format(data);
			}
		} 
		catch (Exception ex)
		{
			// Used when data format is not valid  
			AppContext.getInstance().getLogService().printMessages("column=" + column.getColName() + " value=" + data, LogService.MODE_ERROR);
			AppContext.getInstance().getLogService().printMessages(ex, LogService.MODE_ERROR);
			// After logging the column and value, the cause is rethrown wrapped, so cast and
			// format errors both reach callers as XmdmException.
			throw new XmdmException(ex);
		}
		
		return valueStr;
	}

	/**
	 * Each value is wrapped in percent signs and null becomes "%%", so ["A", null] over two S
	 * columns gives "%A%%%". The loop runs over data.length, so columns must be at least that
	 * long.
	 */
	public static String getHash(Object[] data, ColumnObj[] columns) throws XmdmException {
		String line = "";
		
		for (int i = 0; i < data.length; i++)
		{
			if (data[i] == null)
			{
				line += "%%";
			} else
			{
				line += "%" + formatData(data[i], columns[i]) + "%";
			}
		}
		
		return line;
	}

}
