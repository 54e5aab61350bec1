/*
 * Compares the rows stored for a table with rows read from a file and returns the differences as
 * new audit rows. Each one is in status M and stamped with one shared time and the given user.
 * Both lists must be set through the setters before compare runs. Rows are matched by the key
 * string from PkIdGenerator, and their content is compared by hash. A key found only in the stored
 * data yields a delete (D), a key found in both with differing hashes yields an update (U)
 * carrying old and new data, and a key found only in the file yields an insert (I).
 */
package de.welritra.xmdm.backend.orcl;

import de.welritra.xmdm.backend.XmdmException;
import de.welritra.xmdm.model.ColumnObj;
import de.welritra.xmdm.model.PkIdGenerator;
import de.welritra.xmdm.model.RowDataObj;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TableComparator {
	private ColumnObj[] columns;
	private List<RowDataObj> dataDb;
	private List<RowDataObj> dataFile;
	private List<RowDataObj> dataDiff;
	private String user;
	
	public TableComparator(ColumnObj[] columns, String user){
		this.columns = columns;
		this.user = user;
	}
	
	public void setDataFile(List<RowDataObj> data){
		this.dataFile = data;
	}
	
	public void setDataDb(List<RowDataObj> data){
		this.dataDb = data;
	}
	
	public List<RowDataObj> compare() throws XmdmException {
		
		// One timestamp covers the whole run, so every change from this call carries the same
		// modified and status time.
		Date currDate = new Date(System.currentTimeMillis());
		
		if (dataDb == null || dataFile == null){
			throw new XmdmException("Data from excel and data base should be set first.");
		}
		dataDiff = new ArrayList<RowDataObj>();	
		//Compare all rows from db with file (update and delete)
		for(int rowDb = 0; rowDb < dataDb.size(); rowDb++){
			RowDataObj rowDbObj = dataDb.get(rowDb);
			// Stored rows that already have a status are skipped in this pass, so they never
			// produce an update or delete; the insert pass below still matches against them.
			if (rowDbObj.getStatus() == null){
				String dbKey = PkIdGenerator.getPk(rowDbObj.getData(), rowDbObj.getDataNew(), columns);
				// Without a key for a stored row, rows cannot be matched, so the comparison stops
				// and names the table of the first column.
				if (dbKey == null && columns.length > 0){
					throw new XmdmException("Primary key is not defined for table: "+columns[0].getTblName());
				}
				String dbHash = PkIdGenerator.getHash(rowDbObj.getData(), columns);
				boolean deletedRow = true;
				for(int rowFile=0; rowFile < dataFile.size(); rowFile++){
					RowDataObj rowFileObj = dataFile.get(rowFile);
					String fileKey = PkIdGenerator.getPk(rowFileObj.getData(), rowFileObj.getDataNew(), columns);
					String fileHash = PkIdGenerator.getHash(rowFileObj.getData(), columns);
					// The first file row with the same key decides: equal hashes mean no change,
					// differing hashes an update. The search stops there, so later file rows with
					// that key are not compared.
					if (dbKey.equals(fileKey)){
						deletedRow = false;
						if (!dbHash.equals(fileHash)){
							RowDataObj statusRow = new RowDataObj();
							statusRow.setData(rowDbObj.getData());
							statusRow.setDataNew(rowFileObj.getData());
							statusRow.setAction("U");
							statusRow.setModifiedAt(currDate);
							statusRow.setModifiedBy(user);
							statusRow.setStatus("M");
							statusRow.setStatusAt(currDate);
							dataDiff.add(statusRow);
						}
						break; 
					}
				}
				if (deletedRow){
					RowDataObj statusRow = new RowDataObj();
					statusRow.setData(rowDbObj.getData());
					statusRow.setAction("D");
					statusRow.setModifiedAt(currDate);
					statusRow.setModifiedBy(user);
					statusRow.setStatus("M");
					statusRow.setStatusAt(currDate);
					dataDiff.add(statusRow);
				}
			}
		}
		//Compare all rows from excel with database (only insert)
		for(int rowFile=0; rowFile < dataFile.size(); rowFile++){
			RowDataObj rowFileObj = dataFile.get(rowFile);
			String fileKey = PkIdGenerator.getPk(rowFileObj.getData(), rowFileObj.getDataNew(), columns);
			boolean insertedRow = true;
			for(int rowDb = 0; rowDb < dataDb.size(); rowDb++){
				RowDataObj rowDbObj = dataDb.get(rowDb);
				String dbKey = PkIdGenerator.getPk(rowDbObj.getData(), rowDbObj.getDataNew(), columns);
				if (dbKey.equals(fileKey)){
					insertedRow = false;
					break; 
				}
			}
			if (insertedRow){
				RowDataObj statusRow = new RowDataObj();
				statusRow.setDataNew(rowFileObj.getData());
				statusRow.setAction("I");
				statusRow.setModifiedAt(currDate);
				statusRow.setModifiedBy(user);
				statusRow.setStatus("M");
				statusRow.setStatusAt(currDate);
				dataDiff.add(statusRow);
			}
		}
		return dataDiff;
	}
	
}
