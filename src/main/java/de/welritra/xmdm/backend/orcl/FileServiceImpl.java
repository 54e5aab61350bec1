/*
 * Moves application table data between Excel 97-2003 workbooks and the data service, with one
 * sheet per table, named after the table. On import, the uploaded stream is first copied to a
 * timestamped file under the input path. Each table's sheet is then read into rows ordered by the
 * table's column metadata and handed to a TableComparator together with all database rows; the
 * differences go to the audit trail. On export, every table of the app becomes a sheet with a
 * styled header, a frozen first row, an auto filter and a red fill for rows that carry an action,
 * written to a timestamped file under the output path.
 */
package de.welritra.xmdm.backend.orcl;

import de.welritra.xmdm.backend.AppContext;
import de.welritra.xmdm.backend.DataService;
import de.welritra.xmdm.backend.FileService;
import de.welritra.xmdm.backend.LogService;
import de.welritra.xmdm.backend.MetaDataService;
import de.welritra.xmdm.backend.XmdmException;
import de.welritra.xmdm.model.AppObj;
import de.welritra.xmdm.model.ColumnObj;
import de.welritra.xmdm.model.RowDataObj;
import de.welritra.xmdm.model.TableObj;
import de.welritra.xmdm.view.AppView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;

public class FileServiceImpl implements FileService {
    
    /**
     * Saves first, so the comparison reads the workbook from disk rather than from the stream.
     * Every failure is logged at error level and leaves as an XmdmException: one that already is
     * one passes unchanged, and anything else is wrapped.
     */
    @Override
    public void loadFromExcel(String userName, String appName, InputStream in, String user) throws XmdmException {
        try {
            String fileName = saveInputStreamToFile(appName, in);
            compareTables(appName, fileName, user);
        } catch (Exception ex) {
            AppContext.getInstance().getLogService().printMessages(ex, LogService.MODE_ERROR);
            throw ex instanceof XmdmException ? (XmdmException) ex : new XmdmException(ex);
        }
    }                    
    
    
    /**
     * Processes the app's tables one after another; a failure on any table, such as a missing
     * sheet, ends the loop and leaves the later tables unprocessed.
     */
    public static void compareTables (String appName, String fileName, String user) throws XmdmException, Exception {
        
        DataService dataService = AppContext.getInstance().getDataService();
        MetaDataService metaDataService = AppContext.getInstance().getMetaDataService();
       
        List<TableObj> tables = metaDataService.getTableList(appName);
        for (TableObj table : tables) {                        
            List<ColumnObj> colList = metaDataService.getColumnList(appName, table.getTblName());
            // The column array has to be on the table before the sheet is loaded, because
            // loadFromExcel sizes and orders each row by table.getColumns().
            table.setColumns(colList.toArray(new ColumnObj[colList.size()]));
            TableComparator rcp = new TableComparator(table.getColumns(),user);
            
            rcp.setDataFile(FileServiceImpl.loadFromExcel(rcp, table, fileName));
            
            // Counts first so that getRowData, given 0 and the count with no filter and
            // MODE_SHOW_ALL, covers every row in one call.
            int rowCount = dataService.getRowDataCount(table, null, AppView.MODE_SHOW_ALL);
            rcp.setDataDb(dataService.getRowData(table,  
                                                                 0, 
                                                                 rowCount, null, 
                                                                 null, null, AppView.MODE_SHOW_ALL));
            
           
            // compare works on the two lists set above, and its result goes as is to
            // updateAuditTrail for this table.
            List<RowDataObj> diffs = rcp.compare();
            dataService.updateAuditTrail(table, diffs);            
        }
    }//compareTables
                    
    
    /**
     * Reads the sheet named exactly like the table. Its first row is taken as the header, and each
     * later row becomes a RowDataObj whose array has one slot per table column, filled by matching
     * header names to column names. Cells with no matching column, with the wrong cell type, or
     * under a column type other than N, S or D leave their slot null; mismatches are logged at
     * info level. A missing sheet throws an XmdmException.
     */
    protected static List<RowDataObj> loadFromExcel(TableComparator rcp, TableObj table, String fileName) throws Exception {
        
        List<RowDataObj> data = new ArrayList<RowDataObj>();
       
        HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream(fileName));        
        Sheet sheet = wb.getSheet(table.getTblName());
        if (sheet == null)
            throw new XmdmException("Sheet is not found in excel file: " + table.getTblName());
        
        Iterator<Row> rowIterator = sheet.iterator();
        // The first row the iterator returns is treated as the header, whatever its row number;
        // getStringCellValue expects text header cells.
        boolean header = true;                        
        
        //map: column index in file -> column name in file
        Map<Integer, String> fileColumnIndex = new HashMap<Integer, String>();                
        
        //map:column name -> column index in db
        Map<String, Integer> dbColumnIndex = new HashMap<String, Integer>();
        
        // Name lookups are exact and case-sensitive, so a header 'Name' does not match a column
        // 'NAME'.
        ColumnObj[] dbColumnList = table.getColumns();
        for (int col = 0; col < dbColumnList.length; col++) {
            dbColumnIndex.put(dbColumnList[col].getColName(), col);
        }
        
        int cellCount = 0;                 
        
        while (rowIterator.hasNext()) 
        {                        
            Row row = rowIterator.next();            
            if (header) {
                Iterator<Cell> cellIterator = row.cellIterator();
                int col = 0;
                while (cellIterator.hasNext()) 
                {
                    Cell cell = cellIterator.next();
                    //the iterator skips missing cells, so the column index comes from the cell
                    col = cell.getColumnIndex();
                    String name = cell.getStringCellValue();
                    fileColumnIndex.put(col, name);
                    col++;
                }//while - cells iterator
                
                // After the loop col is one past the last header cell's index. Headers in A, B and
                // D give indices 0, 1 and 3 and a cellCount of 4; index 2 has no name, so a data
                // cell under it is logged as not found in db. An empty header row leaves cellCount
                // at 0, and every data row stays all null.
                cellCount = col;                                
                header = false;
                continue;
            }
            
            // Indexed by database column position, so the array lines up with table.getColumns()
            // whatever the column order in the sheet; cells right of the last header cell are
            // never read.
            Object[] rowData = new Object[table.getColumns().length];
            
            for (int col = 0; col < cellCount; col++) 
            {
                Cell cell = row.getCell(col);
                if (cell == null)
                    continue;
                
                String fileColName = fileColumnIndex.get(col);
                Integer dbIndex = dbColumnIndex.get(fileColName);
                if (dbIndex == null) {                    
                    AppContext.getInstance().getLogService().printMessages("Column in excel is not find in db: " + fileColName, 
                                                               LogService.MODE_INFO);
                }
                else {
                    // N takes numeric cells as Double and S takes only text cells. D takes numeric
                    // cells, because Excel stores dates as numbers and getDateCellValue converts
                    // them. Any other cell type is logged with the sheet row and column index, and
                    // its slot stays null.
                    if (dbColumnList[dbIndex].getColDatatype().equals("N")) {
                        if (cell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
                            rowData[dbIndex] = cell.getNumericCellValue();
                        }
                        else {
                            AppContext.getInstance().getLogService().printMessages("Cell has not correct type (not Numeric)! Col name: " + fileColName + " Row Index: " + row.getRowNum() + " Col Index: " + col, 
                                                                       LogService.MODE_INFO);
                        }
                    }//if - number
                    else if (dbColumnList[dbIndex].getColDatatype().equals("S")) {
                        if (cell.getCellType() == Cell.CELL_TYPE_STRING) {
                            rowData[dbIndex] = cell.getStringCellValue();
                        }
                        else {
                            AppContext.getInstance().getLogService().printMessages("Cell has not correct type (not String)! Col name: " + fileColName + " Row Index: " + row.getRowNum() + " Col Index: " + col, 
                                                                       LogService.MODE_INFO);
                        }
                    }
                    else if (dbColumnList[dbIndex].getColDatatype().equals("D")) {
                        if (cell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
                            rowData[dbIndex] = cell.getDateCellValue();
                        }
                        else {
                            AppContext.getInstance().getLogService().printMessages("Cell has not correct type (not Date)! Col name: " + fileColName + " Row Index: " + row.getRowNum() + " Col Index: " + col, 
                                                                       LogService.MODE_INFO);
                        }
                    }
                }
            }//for - cells
            
            // Every data row is added, even one whose cells were all skipped, so the list has one
            // entry per data row the iterator returns.
            RowDataObj rowDataObj = new RowDataObj();            
            rowDataObj.setData(rowData);
            data.add(rowDataObj);
            
        } //while - rows iterator
                        
        return data;
    }
      
    
    /**
     * Returns the path of the copy. The name is the app name plus a timestamp to the second and
     * '.xls', so two uploads for the same app within one second get the same name, and the later
     * one replaces the earlier file.
     */
    protected static String saveInputStreamToFile(String appName, InputStream in) throws XmdmException
    {
        SimpleDateFormat sdf = new SimpleDateFormat("_yyyy-MM-dd_HH_mm_ss");    
        String fileName = AppContext.getInstance().getFileInputPath() + appName + sdf.format(new Date()) + ".xls";
    	
        
        FileOutputStream out = null;       
        
        try {
            //available() and a single read may give only a part of the stream
            byte[] buffer = new byte[8192];
            out = new FileOutputStream(new File(fileName));
            // InputStream.read blocks until at least one byte is available or returns -1 at the
            // end of the stream, so the loop copies everything in 8 KB chunks.
            for (int len; (len = in.read(buffer)) > 0; )
                out.write(buffer, 0, len);
        }
        catch (Exception e) {
            throw new XmdmException(e);
        }
        finally {       
            // The input stream is closed after the output, and only when the output file was
            // opened; errors while closing are ignored.
            if (out != null) {
                try { out.close();
                      in.close();  }
                catch (IOException e) { }
            }
        }
                
        return fileName;
    }
    
    /**
     * Builds the whole workbook in memory before writing it and returns the path of the written
     * file. getAppProps is asked for the single name, and the first entry it returns supplies the
     * name used in the file name.
     */
    @Override
    public String saveToExcel (String appName) throws XmdmException
    {
    	MetaDataService metaDataService = AppContext.getInstance().getMetaDataService();
    	DataService dataService = AppContext.getInstance().getDataService();
    	List<AppObj> appList = metaDataService.getAppProps(new String[]{appName});
    	if (appList.size() == 0)
    		throw new XmdmException("App " + appName + " is not found.");
        AppObj app = appList.get(0);
    	
    	
    	Workbook wb = new HSSFWorkbook();
    	//a workbook holds at most 4000 styles, so the data cells share one style per format and row colour
    	Map<String, CellStyle> styles = new HashMap<String, CellStyle>();
    	List<TableObj> tableList = metaDataService.getTableList(appName);
    	for (TableObj table : tableList) {                
    		// Sheet and header names come straight from table and column names, which are the
    		// names loadFromExcel looks up.
    		Sheet sheet = wb.createSheet(table.getTblName());
                   
    		List<ColumnObj> columnList = metaDataService.getColumnList(appName, table.getTblName());
    		table.setColumns(columnList.toArray(new ColumnObj[columnList.size()]));

    		int rowNum = 0;
    		Row headerRow = sheet.createRow(rowNum);
    		rowNum++;
                          
            //column name in Header Row                            
            for (int col = 0; col < columnList.size(); col++)
            {
            	Cell cell = headerRow.createCell(col);
                    
            	// Each header cell gets its own style and font: bold text rotated 90 degrees,
            	// centred, on an aqua fill.
            	CellStyle cellStyle = wb.createCellStyle();
            	cellStyle.setRotation((short)90);
            	cellStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
            	cellStyle.setFillForegroundColor(IndexedColors.AQUA.getIndex());
            	cellStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
            	cellStyle.setAlignment(CellStyle.ALIGN_CENTER);                            
                            
            	Font ft = wb.createFont();
            	ft.setBoldweight(Font.BOLDWEIGHT_BOLD);
            	cellStyle.setFont(ft);                            
                            	
            	cell.setCellStyle(cellStyle);
            	cell.setCellValue(columnList.get(col).getColName());  
            }
                    
            //excel auto filters support
            sheet.setAutoFilter(new CellRangeAddress(0, 1, 0, columnList.size()-1));
            // Freezes the first row so the column names stay visible while scrolling; the auto
            // filter above spans rows 0 to 1 across every column.
            sheet.createFreezePane(0, 1);            
                        
            //data
            int rowCount = dataService.getRowDataCount(table, null, AppView.MODE_SHOW_ALL);
            List<RowDataObj> data = dataService.getRowData(table, 
                                                           0, 
                                                           rowCount, null, 
                                                           null, null, AppView.MODE_SHOW_ALL);
                                                            
            for (RowDataObj dataRow : data)
            {
              // Data starts at row 1, directly under the header, with one sheet row per RowDataObj
              // in the order returned.
              Row excelRow = sheet.createRow(rowNum);
              for (int col = 0; col < columnList.size(); col++)
              {
            	Cell cell = excelRow.createCell(col);

                //change color of row
                if (dataRow.getAction() != null) {
                    // One red style is shared by every cell of changed rows; the key 'changed'
                    // cannot clash with the date keys, which start with 'true' or 'false'.
                    CellStyle cellStyle = styles.get("changed");
                    if (cellStyle == null) {
                    cellStyle = wb.createCellStyle();
                                    
                    cellStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
                	cellStyle.setFillForegroundColor(IndexedColors.RED.getIndex());
                    styles.put("changed", cellStyle);
                    }
                	cell.setCellStyle(cellStyle);
                }
                
            	// Values are taken by column position from getDataNew, so each array must follow
            	// the column list order, with Double for N, String for S and Date for D, as the
            	// casts require. A null value leaves the cell empty but keeps its red style.
            	Object value = dataRow.getDataNew()[col];
            	if (value != null) {
            	    if (columnList.get(col).getColDatatype().equals("N")) {
            	    	cell.setCellValue((Double)(value));
            	    }
            	    else if (columnList.get(col).getColDatatype().equals("S")) {
            	    	cell.setCellValue((String)(value));
            	    }                            
            	    else if (columnList.get(col).getColDatatype().equals("D")) {
            	    	// Date styles are shared per changed flag and format: a changed row with
            	    	// format F uses the key 'true' followed by F, and an unchanged one 'false'
            	    	// followed by F. For changed rows this style replaces the red one set
            	    	// above, so it carries the same red fill.
            	    	String styleKey = (dataRow.getAction() != null) + columnList.get(col).getColFormat();
            	    	CellStyle dateCellStyle = styles.get(styleKey);
            	    	if (dateCellStyle == null) {
            	    	dateCellStyle = wb.createCellStyle();                                            
            	    	short df = wb.createDataFormat().getFormat(columnList.get(col).getColFormat());
            	    	dateCellStyle.setDataFormat(df);
                                        
                        //change color of row
                        if (dataRow.getAction() != null) {
                            dateCellStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
                        	dateCellStyle.setFillForegroundColor(IndexedColors.RED.getIndex());                    	
                        }
                        styles.put(styleKey, dateCellStyle);
            	    	}
                        
                        cell.setCellStyle(dateCellStyle);
                        cell.setCellValue((Date)(value));
            	    }
            	}
                }
                        
                rowNum++;
                            
            }
                    
                    //auto size columns
            for (int col = 0; col < columnList.size(); col++) {
                // Sizing runs after all rows are filled, since autoSizeColumn measures the cells
                // present at that moment.
                sheet.autoSizeColumn(col);
            	}                    
                }      
                                              
                // Uses the same timestamp pattern as the import copy, so two exports of one app
                // within a second get the same file name.
                SimpleDateFormat sdf = new SimpleDateFormat("_yyyy-MM-dd_HH_mm_ss");    
                String fileName = AppContext.getInstance().getFileOutputPath() + app.getAppName() + sdf.format(new Date()) + ".xls";
                FileOutputStream out = null;
                        
                try {
                    out = new FileOutputStream(new File(fileName));
                    wb.write(out);                                                                                
                }
                catch (Exception e) {
                    throw new XmdmException(e);
                }
                finally {       
                    if (out != null) {
                        try { out.close(); }
                        catch (IOException e) { }
                    }
                }
        
        return fileName;
    }//saveToExcel
 
}
