/*
 * Reads application, table and column metadata from the database into AppObj, TableObj and
 * ColumnObj objects, and builds a fixed set of hidden system columns. Each query method takes its
 * SQL from SqlGenerator and borrows a pooled connection from AppContext. It binds its arguments by
 * position and turns each result row into one model object. Result set, statement and connection
 * are released in finally, and failures are logged with their SQL at debug level and surfaced as
 * XmdmException.
 */
package de.welritra.xmdm.backend.orcl;

import de.welritra.xmdm.backend.AppContext;
import de.welritra.xmdm.backend.LogService;
import de.welritra.xmdm.backend.MetaDataService;
import de.welritra.xmdm.backend.XmdmException;
import de.welritra.xmdm.model.AppObj;
import de.welritra.xmdm.model.ColumnObj;
import de.welritra.xmdm.model.TableObj;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class MetaDataServiceImpl implements MetaDataService {

	/**
	 * Returns one AppObj per matching row, in the order the generated SQL returns them.
	 */
	@Override
	public List<AppObj> getAppProps(String[] appNames) throws XmdmException {
		List<AppObj> list = new ArrayList<AppObj>();
		// An empty array returns an empty list at once, with no connection taken and no SQL run.
		if (appNames.length == 0)
			return list;

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sql = SqlGenerator.getAppListSql(appNames);

		try {
			conn = AppContext.getInstance().getPoolDataSource().getConnection();
			stmt = conn.prepareStatement(sql);
			// The generated SQL must hold one placeholder per name, in array order: name i goes to
			// parameter i+1, so {"A","B"} binds A to 1 and B to 2.
			for (int i = 0; i < appNames.length; i++) {
				stmt.setString(i + 1, appNames[i]);
			}

			rs = stmt.executeQuery();
			while (rs.next()) {
				AppObj app = new AppObj();
				app.setAppName(rs.getString("APP_NAME"));
				app.setAppGuiName(rs.getString("APP_GUI_NAME"));
				app.setAppDesc(rs.getString("APP_DESC"));
				app.setHelpLink(rs.getString("APP_HELP_LINK"));
				list.add(app);
			}
			return list;

		} catch (Exception ex) {
			// The SQL is logged before rethrowing. Any other exception, such as an SQLException or
			// a runtime error while mapping rows, is wrapped together with the SQL, while an
			// XmdmException passes through unchanged.
			AppContext.getInstance().getLogService().printMessages(sql, LogService.MODE_DEBUG);
			if (!(ex instanceof XmdmException))
				throw new XmdmException(ex, sql);
			throw ((XmdmException) ex);
		} finally {
			// Closing runs in reverse order of opening, on success as well as on failure; any of
			// the three may still be null if the failure came early.
			AppContext.closeresultSet(rs);
			AppContext.closeStatement(stmt);
			AppContext.closeConnection(conn);
		}
	}

	/**
	 * Lists the tables registered for one application; only the application name is bound, as
	 * parameter 1.
	 */
	@Override
	public List<TableObj> getTableList(String appName) throws XmdmException {
		List<TableObj> list = new ArrayList<TableObj>();

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sql = SqlGenerator.getAppTableSql();
		try {
			conn = AppContext.getInstance().getPoolDataSource().getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, appName);

			rs = stmt.executeQuery();
			while (rs.next()) {
				TableObj appTable = new TableObj();
				appTable.setAppName(rs.getString("APP_NAME"));
				appTable.setTblName(rs.getString("TBL_NAME"));
				appTable.setTblGuiName(rs.getString("TBL_GUI_NAME"));
				appTable.setTblDesc(rs.getString("TBL_DESC"));
				// getInt yields 0 when TBL_DISPLAY_ORDER is SQL NULL, so a missing order reads the
				// same as 0.
				appTable.setTblDisplayOrder(rs.getInt("TBL_DISPLAY_ORDER"));
				list.add(appTable);
			}
			return list;
		} catch (Exception ex) {
			AppContext.getInstance().getLogService().printMessages(sql, LogService.MODE_DEBUG);
			if (!(ex instanceof XmdmException))
				throw new XmdmException(ex, sql);
			throw ((XmdmException) ex);
		} finally {
			AppContext.closeresultSet(rs);
			AppContext.closeStatement(stmt);
			AppContext.closeConnection(conn);
		}

	}

	/**
	 * Binds the application name to parameter 1 and the table name to parameter 2.
	 */
	@Override
	public List<ColumnObj> getColumnList(String appName, String tableName) throws XmdmException {
		List<ColumnObj> list = new ArrayList<ColumnObj>();

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sql = SqlGenerator.getAppTableColumnSql();

		try {
			conn = AppContext.getInstance().getPoolDataSource().getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, appName);
			stmt.setString(2, tableName);

			rs = stmt.executeQuery();
			while (rs.next()) {
				ColumnObj col = new ColumnObj();
				col.setAppName(rs.getString("APP_NAME"));
				col.setTblName(rs.getString("TBL_NAME"));
				col.setColName(rs.getString("COL_NAME"));
				col.setColGuiName(rs.getString("COL_GUI_NAME"));
				col.setColDesc(rs.getString("COL_DESC"));
				col.setColFormat(rs.getString("COL_FORMAT"));
				// Each of the three flags is true only for the exact string "Y", so "N" or "y"
				// gives false. An SQL NULL makes equals throw NullPointerException, which the
				// catch wraps into XmdmException.
				col.setColPk((rs.getString("COL_PK")).equals("Y") ? true : false);
				col.setColRequired((rs.getString("COL_REQUIRED")).equals("Y") ? true : false);
				col.setColEditable((rs.getString("COL_EDITABLE")).equals("Y") ? true : false);
				col.setColDatatype(rs.getString("COL_DATATYPE"));
				col.setLkpSqlLabel(rs.getString("LKP_SQL_LABEL"));
				col.setLkpSqlValue(rs.getString("LKP_SQL_VALUE"));
				// The lookup statement is split over two columns and joined only when both are
				// present. A null first part leaves the whole statement null even if the second
				// part holds text, and a null second part leaves the first part alone.
				String lkpStmt = rs.getString("LKP_SQL_STMT1");
				String lkpStmt2 = rs.getString("LKP_SQL_STMT2");
				if (lkpStmt != null && lkpStmt2 != null)
					lkpStmt = lkpStmt + lkpStmt2;
				col.setLkpSqlStmt(lkpStmt);
				// The parameter list is never null: a missing value gives an empty array.
				// Otherwise each comma-separated entry is trimmed and upper-cased, so " app_id ,
				// tbl" becomes {"APP_ID", "TBL"}, and an empty string still yields one empty
				// entry.
				String[] lkpSqlParamLst = new String[0];
				String paramStr = rs.getString("LKP_SQL_PARAM_LST");
				if (paramStr != null) {
					String[] tmpLst = paramStr.split(",");
					lkpSqlParamLst = new String[tmpLst.length];
					for (int i = 0; i < tmpLst.length; i++) {
						lkpSqlParamLst[i] = tmpLst[i].trim().toUpperCase();
					}
				}
				col.setLkpSqlParamLst(lkpSqlParamLst);
				list.add(col);
			}
			return list;
		} catch (Exception ex) {
			AppContext.getInstance().getLogService().printMessages(sql, LogService.MODE_DEBUG);
			if (!(ex instanceof XmdmException))
				throw new XmdmException(ex, sql);
			throw ((XmdmException) ex);
		} finally {
			AppContext.closeresultSet(rs);
			AppContext.closeStatement(stmt);
			AppContext.closeConnection(conn);
		}
	}
	
	/**
	 * Builds, without database access, seven hidden, non-editable, non-key columns for the given
	 * table, in the fixed order ACTION, MODIFIED_BY, MODIFIED_AT, ACCEPTED_BY, ACCEPTED_AT,
	 * STATUS, STATUS_AT.
	 */
	@Override
	public List<ColumnObj> getSystemColumns(TableObj tbl) {
		List<ColumnObj> list = new ArrayList<ColumnObj>();
		ColumnObj col = new ColumnObj();
		
		col.setAppName(tbl.getAppName());
		col.setTblName(tbl.getTblName());
		col.setColName("ACTION");
		col.setColGuiName("Action");
		col.setColDesc("System Column: Action");
		col.setColFormat(null);
		col.setColPk(false);
		col.setColRequired(false);
		col.setColEditable(false);
		col.setColDatatype("S");
		col.setLkpSqlLabel(null);
		col.setLkpSqlValue(null);
		col.setVisible(false);
		list.add(col);
		
		// A fresh ColumnObj is created for each entry, so the list never holds the same object
		// twice.
		col = new ColumnObj();
		col.setAppName(tbl.getAppName());
		col.setTblName(tbl.getTblName());
		col.setColName("MODIFIED_BY");
		col.setColGuiName("Modified By");
		col.setColDesc("System Column: Modified By");
		col.setColFormat(null);
		col.setColPk(false);
		col.setColRequired(false);
		col.setColEditable(false);
		col.setColDatatype("S");
		col.setLkpSqlLabel(null);
		col.setLkpSqlValue(null);
		col.setVisible(false);
		list.add(col);
		
		col = new ColumnObj();
		col.setAppName(tbl.getAppName());
		col.setTblName(tbl.getTblName());
		col.setColName("MODIFIED_AT");
		col.setColGuiName("Modified At");
		col.setColDesc("System Column: Modified At");
		// Only the three columns typed "D" carry a format pattern; the "S" columns leave it null.
		col.setColFormat("yyyy-MM-dd HH:mm:ss");
		col.setColPk(false);
		col.setColRequired(false);
		col.setColEditable(false);
		col.setColDatatype("D");
		col.setLkpSqlLabel(null);
		col.setLkpSqlValue(null);
		col.setVisible(false);
		list.add(col);
		
		col = new ColumnObj();
		col.setAppName(tbl.getAppName());
		col.setTblName(tbl.getTblName());
		col.setColName("ACCEPTED_BY");
		col.setColGuiName("Accepted By");
		col.setColDesc("System Column: Accepted By");
		col.setColFormat(null);
		col.setColPk(false);
		col.setColRequired(false);
		col.setColEditable(false);
		col.setColDatatype("S");
		col.setLkpSqlLabel(null);
		col.setLkpSqlValue(null);
		col.setVisible(false);
		list.add(col);
		
		col = new ColumnObj();
		col.setAppName(tbl.getAppName());
		col.setTblName(tbl.getTblName());
		col.setColName("ACCEPTED_AT");
		col.setColGuiName("Accepted At");
		col.setColDesc("System Column: Accepted At");
		col.setColFormat("yyyy-MM-dd HH:mm:ss");
		col.setColPk(false);
		col.setColRequired(false);
		col.setColEditable(false);
		col.setColDatatype("D");
		col.setLkpSqlLabel(null);
		col.setLkpSqlValue(null);
		col.setVisible(false);
		list.add(col);
		
		col = new ColumnObj();
		col.setAppName(tbl.getAppName());
		col.setTblName(tbl.getTblName());
		col.setColName("STATUS");
		col.setColGuiName("Status");
		col.setColDesc("System Column: Status");
		col.setColFormat(null);
		col.setColPk(false);
		col.setColRequired(false);
		col.setColEditable(false);
		col.setColDatatype("S");
		col.setLkpSqlLabel(null);
		col.setLkpSqlValue(null);
		col.setVisible(false);
		list.add(col);
		
		col = new ColumnObj();
		col.setAppName(tbl.getAppName());
		col.setTblName(tbl.getTblName());
		col.setColName("STATUS_AT");
		col.setColGuiName("Status At");
		col.setColDesc("System Column: Status At");
		col.setColFormat("yyyy-MM-dd HH:mm:ss");
		col.setColPk(false);
		col.setColRequired(false);
		col.setColEditable(false);
		col.setColDatatype("D");
		col.setLkpSqlLabel(null);
		col.setLkpSqlValue(null);
		col.setVisible(false);
		list.add(col);

		// Each call returns a new list of new objects, so changing one result leaves later calls
		// unaffected.
		return list;

	}

}
