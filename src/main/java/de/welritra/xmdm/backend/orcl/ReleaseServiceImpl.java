/*
 * Replays the changed rows of every table of an application through delete, insert and update
 * statements in one transaction, and reports counts per table. For each table it fetches column
 * metadata and changed rows through AppContext services. It then sends deletes, inserts and
 * updates as three separate batches and marks the table's changes processed. The protected helpers
 * bind one row's values to these statements by position, and any failure rolls back the work of
 * all tables.
 */
package de.welritra.xmdm.backend.orcl;

import de.welritra.xmdm.backend.AppContext;
import de.welritra.xmdm.backend.LogService;
import de.welritra.xmdm.backend.ReleaseService;
import de.welritra.xmdm.backend.XmdmException;
import de.welritra.xmdm.model.AppObj;
import de.welritra.xmdm.model.ColumnObj;
import de.welritra.xmdm.model.RowDataObj;
import de.welritra.xmdm.model.TableObj;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ReleaseServiceImpl implements ReleaseService {

	@Override
	public String[] release(AppObj app) throws XmdmException {
		List<String> res = new ArrayList<String>();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sql = null;
		
		try {
			conn = AppContext.getInstance().getPoolDataSource().getConnection();
			// Autocommit is off so that every table's batches and processed marks commit together
			// at the end, or roll back together on failure.
			conn.setAutoCommit(false);
			
			
			// Loop through tables
			List<TableObj> tblList = AppContext.getInstance().getMetaDataService().getTableList(app.getAppName());
			for (TableObj tbl: tblList) {
				// Get Columns of Table
				List<ColumnObj> columnList = AppContext.getInstance().getMetaDataService().getColumnList(app.getAppName(), tbl.getTblName());
				ColumnObj[] columns = columnList.toArray(new ColumnObj[columnList.size()]);
				// The columns are attached to tbl before it goes to getChangedRowData and the SQL
				// generators, and the same array fixes the order in which row values are bound.
				tbl.setColumns(columns);
				List<RowDataObj> changedList = AppContext.getInstance().getDataService().getChangedRowData(tbl);

				// First: Delete
				sql = SqlGenerator.getAuditTrailActionDeleteSql(tbl);
				stmt = conn.prepareStatement(sql);
				int cnt = 0;
				for (RowDataObj changedItem: changedList) {
					if (changedItem.getAction().equals("D")) {
						setParametersDelete(stmt, changedItem.getData(), columns);
						stmt.addBatch();
						cnt++;
					}
				}
				stmt.executeBatch();
				AppContext.closeStatement(stmt);
				// A count of 0 adds no entry; otherwise entries read like "ORDERS Deleted: 2".
				if (cnt > 0 )
					res.add(tbl.getTblName() + " Deleted: " + cnt);
				
				// Second: Insert
				sql = SqlGenerator.getAuditTrailActionInsertSql(tbl);
				stmt = conn.prepareStatement(sql);
				cnt = 0;
				for (RowDataObj changedItem: changedList) {
					if (changedItem.getAction().equals("I")) {
						setParametersInsert(stmt, changedItem.getData(), columns);
						stmt.addBatch();
						cnt++;
					}
				}
				stmt.executeBatch();
				AppContext.closeStatement(stmt);
				if (cnt > 0 )
					res.add(tbl.getTblName() + " Inserted: " + cnt);
				
				// Third: Update
				sql = SqlGenerator.getAuditTrailActionUpdateSql(tbl);
				stmt = conn.prepareStatement(sql);
				cnt = 0;
				for (RowDataObj changedItem: changedList) {
					if (changedItem.getAction().equals("U")) {
						setParametersUpdate(stmt, changedItem.getData(), columns);
						stmt.addBatch();
						cnt++;
					}
				}
				stmt.executeBatch();
				AppContext.closeStatement(stmt);
				if (cnt > 0 )
					res.add(tbl.getTblName() + " Updated: " + cnt);
				
				// Fourth: Mark processed
				sql = SqlGenerator.getAuditTrailProcessedSql(tbl);
				stmt = conn.prepareStatement(sql);
				stmt.executeUpdate();
				AppContext.closeStatement(stmt);
			}

			
			conn.commit();
			conn.setAutoCommit(true);
		} catch (Exception ex) {
			// If the rollback itself fails, the original exception is wrapped and thrown at once,
			// and the SQL log below is skipped.
			if (conn != null) {
				try {
					conn.rollback();
				} catch (SQLException e) {
					throw new XmdmException(ex);
				}
			}
			if (!(ex instanceof XmdmException)) {
				// sql holds the last statement prepared, and it is null if the failure came before
				// the first one, for example while getting the connection.
				AppContext.getInstance().getLogService().printMessages(sql, LogService.MODE_ERROR);
				throw new XmdmException(ex);
			}
			else {
				AppContext.getInstance().getLogService().printMessages(sql, LogService.MODE_ERROR);
				throw ((XmdmException) ex);
			}
		} finally {
			AppContext.closeresultSet(rs);
			AppContext.closeStatement(stmt);
			AppContext.closeConnection(conn);
		}
		
		return res.toArray(new String[res.size()]);
	}


	/**
	 * Binds values[i] to parameter i+1 for every column, so the insert SQL must list all columns
	 * in the order of columns, and values needs at least columns.length entries.
	 */
	protected void setParametersInsert(PreparedStatement stmt, Object[] values, ColumnObj[] columns) throws XmdmException {
		int param = 1;
		for (int i = 0; i < columns.length; i++) {
			ColumnObj column = columns[i];
			// Set Values
			DataServiceImpl.setValueToPreparedStmt(column, stmt, param, values[i]);
			param++;
		}
	}


	/**
	 * Binds only key columns, numbered one after another: for columns {ID key, NAME, CODE key}, ID
	 * goes to 1 and CODE to 2.
	 */
	protected void setParametersDelete(PreparedStatement stmt, Object[] values, ColumnObj[] columns) throws XmdmException {
		int param = 1;
		for (int i = 0; i < columns.length; i++) {
			ColumnObj column = columns[i];
			if (column.isColPk()) {
				// Set Values
				DataServiceImpl.setValueToPreparedStmt(column, stmt, param, values[i]);
				param++;
			}
		}
	}

	/**
	 * Binds all columns first and the key columns after them, so with the same three columns ID,
	 * NAME and CODE take 1 to 3, then the keys ID and CODE take 4 and 5.
	 */
	protected void setParametersUpdate(PreparedStatement stmt, Object[] values, ColumnObj[] columns) throws XmdmException {
		int param = 1;
		for (int i = 0; i < columns.length; i++) {
			ColumnObj column = columns[i];
			// Set Values
			DataServiceImpl.setValueToPreparedStmt(column, stmt, param, values[i]);
			param++;
		}
		for (int i = 0; i < columns.length; i++) {
			ColumnObj column = columns[i];
			if (column.isColPk()) {
				// Set Values
				DataServiceImpl.setValueToPreparedStmt(column, stmt, param, values[i]);
				param++;
			}
		}
	}

	

}
