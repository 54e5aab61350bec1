/*
 * Reads and writes rows of a managed table on Oracle through pooled JDBC connections. SqlGenerator
 * builds the statement text, and this class binds the parameters and maps each result row into
 * RowDataObj arrays indexed like table.getColumns(). Every method opens its own connection,
 * statement and result set and closes them in reverse order in finally. updateAuditTrail and
 * acceptRejectChanges run their batches in one transaction with auto-commit turned off, and
 * restore auto-commit before the connection is closed. Exceptions that are not XmdmException are
 * wrapped into one, after the SQL text is logged at error level.
 */
package de.welritra.xmdm.backend.orcl;

import de.welritra.xmdm.backend.AppContext;
import de.welritra.xmdm.backend.DataService;
import de.welritra.xmdm.backend.LogService;
import de.welritra.xmdm.backend.XmdmException;
import de.welritra.xmdm.model.ColumnObj;
import de.welritra.xmdm.model.PkIdGenerator;
import de.welritra.xmdm.model.RowDataObj;
import de.welritra.xmdm.model.SelectionItemObj;
import de.welritra.xmdm.model.TableObj;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class DataServiceImpl implements DataService {
	@Override
	public List<RowDataObj> getRowData(final TableObj table, final int first, final int pageSize, final String sortField, final String sortOrder,
			final Map<String, Object> filters, final String mode) throws XmdmException {
		// Both data arrays built below are indexed like this columns array, so SqlGenerator and
		// the mapping loop must see the same column order.
		final String tblName = table.getTblName();
		final ColumnObj[] columns = table.getColumns();
		final List<RowDataObj> list = new ArrayList<>();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The last argument false asks for the row query rather than the count query that
		// getRowDataCount builds from the same inputs.
		final String sql = SqlGenerator.getRowDataSql(tblName, columns, first, pageSize, sortField, sortOrder, filters, mode, false);
		try {
			conn = AppContext.getInstance().getPoolDataSource().getConnection();
			stmt = conn.prepareStatement(sql);
			rs = stmt.executeQuery();
			while (rs.next()) {
				final RowDataObj data = new RowDataObj();
				data.setAction(rs.getString("ACTION"));
				data.setModifiedBy(rs.getString("MODIFIED_BY"));
				data.setModifiedAt(rs.getTimestamp("MODIFIED_AT"));
				data.setAcceptedBy(rs.getString("ACCEPTED_BY"));
				data.setAcceptedAt(rs.getTimestamp("ACCEPTED_AT"));
				data.setStatus(rs.getString("STATUS"));
				data.setStatusAt(rs.getTimestamp("STATUS_AT"));
				// A row with no ACTION has no pending change, so its NEW_ columns are not read and
				// the new values reuse the old ones.
				final boolean modified = data.getAction() != null;
				final Object colData[] = new Object[columns.length];
				final Object colDataNew[] = new Object[columns.length];
				for (int i = 0; i < columns.length; i++) {
					// Each column is read twice, once under its OLD_ alias and once under its NEW_
					// alias, both built by SqlGenerator.getColName. Datatypes other than S, N or D
					// leave both slots null.
					if (columns[i].getColDatatype().equals("S")) {
						colData[i] = rs.getString(SqlGenerator.getColName("OLD_", columns[i].getColName()));
						if (rs.wasNull())
							colData[i] = null;
						if (modified) {
							colDataNew[i] = rs.getString(SqlGenerator.getColName("NEW_", columns[i].getColName()));
							if (rs.wasNull())
								colDataNew[i] = null;
						} else
							colDataNew[i] = colData[i];
					}
					if (columns[i].getColDatatype().equals("N")) {
						// getDouble returns 0.0 for SQL NULL, so wasNull turns that 0.0 back into
						// null. This keeps an empty number distinct from zero.
						colData[i] = rs.getDouble(SqlGenerator.getColName("OLD_", columns[i].getColName()));
						if (rs.wasNull())
							colData[i] = null;
						if (modified) {
							colDataNew[i] = rs.getDouble(SqlGenerator.getColName("NEW_", columns[i].getColName()));
							if (rs.wasNull())
								colDataNew[i] = null;
						} else
							colDataNew[i] = colData[i];
					}
					if (columns[i].getColDatatype().equals("D")) {
						// The java.sql.Date is copied into a plain java.util.Date, so callers get
						// the base type.
						Date tmp = rs.getDate(SqlGenerator.getColName("OLD_", columns[i].getColName()));
						if (tmp != null)
							colData[i] = new Date(tmp.getTime());
						if (rs.wasNull())
							colData[i] = null;
						if (modified) {
							tmp = rs.getDate(SqlGenerator.getColName("NEW_", columns[i].getColName()));
							if (tmp != null)
								colDataNew[i] = new Date(tmp.getTime());
							if (rs.wasNull())
								colDataNew[i] = null;
						} else
							colDataNew[i] = colData[i];
					}
					// A key column whose OLD_ value is null takes its NEW_ value, so a row that
					// has only new values still carries its key in data.
					if (columns[i].isColPk() && (colData[i] == null))
						colData[i] = colDataNew[i];
				}
				data.setData(colData);
				data.setDataNew(colDataNew);
				// Runs only after both arrays are set on the row, because it is handed those
				// arrays together with the column definitions.
				PkIdGenerator.getPk(data.getData(), data.getDataNew(), columns);
				list.add(data);
			}
			// The SQL is logged at debug level only after every row has been read without error.
			AppContext.getInstance().getLogService().printMessages(sql, LogService.MODE_DEBUG);
		} catch (final Exception ex) {
			// Unlike most methods here, both branches log the SQL at error level, including for an
			// XmdmException that is rethrown unchanged.
			if (!(ex instanceof XmdmException)) {
				AppContext.getInstance().getLogService().printMessages(sql, LogService.MODE_ERROR);
				throw new XmdmException(ex);
			}
			AppContext.getInstance().getLogService().printMessages(sql, LogService.MODE_ERROR);
			throw (XmdmException) ex;
		} finally {
			// Runs on success and on failure, closing in reverse order of opening. A variable is
			// still null here when an earlier step failed.
			AppContext.closeresultSet(rs);
			AppContext.closeStatement(stmt);
			AppContext.closeConnection(conn);
		}
		return list;
	}

	@Override
	public int getRowDataCount(final TableObj table, final Map<String, Object> filters, final String mode) throws XmdmException {
		int cnt = 0;
		final String tblName = table.getTblName();
		final ColumnObj[] columns = table.getColumns();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Offset, page size and sort are not used for a count, so they are passed as 0 and null.
		// The trailing true selects the count form of the same filtered query.
		final String sql = SqlGenerator.getRowDataSql(tblName, columns, 0, 0, null, null, filters, mode, true);
		try {
			conn = AppContext.getInstance().getPoolDataSource().getConnection();
			stmt = conn.prepareStatement(sql);
			rs = stmt.executeQuery();
			// The count comes from the first column of the first row. An empty result leaves it at
			// 0.
			if (rs.next())
				cnt = rs.getInt(1);
		} catch (final Exception ex) {
			if (!(ex instanceof XmdmException)) {
				AppContext.getInstance().getLogService().printMessages(sql, LogService.MODE_ERROR);
				throw new XmdmException(ex);
			}
			AppContext.getInstance().getLogService().printMessages(sql, LogService.MODE_ERROR);
			throw (XmdmException) ex;
		} finally {
			AppContext.closeresultSet(rs);
			AppContext.closeStatement(stmt);
			AppContext.closeConnection(conn);
		}
		return cnt;
	}

	@Override
	public List<RowDataObj> getRowDataHistory(final TableObj table, final int first, final int pageSize, final String sortField, final String sortOrder,
			final Map<String, Object> filters) throws XmdmException {
		final String tblName = table.getTblName();
		final ColumnObj[] columns = table.getColumns();
		final List<RowDataObj> list = new ArrayList<>();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// History rows carry one value per column under its plain name, not the OLD_/NEW_ pair
		// used by getRowData.
		final String sql = SqlGenerator.getRowDataHistorySql(tblName, columns, first, pageSize, sortField, sortOrder, filters, false);
		try {
			conn = AppContext.getInstance().getPoolDataSource().getConnection();
			stmt = conn.prepareStatement(sql);
			rs = stmt.executeQuery();
			while (rs.next()) {
				final RowDataObj data = new RowDataObj();
				final Object colData[] = new Object[columns.length];
				for (int i = 0; i < columns.length; i++) {
					if (columns[i].getColDatatype().equals("S"))
						colData[i] = rs.getString(columns[i].getColName());
					if (columns[i].getColDatatype().equals("N"))
						colData[i] = rs.getDouble(columns[i].getColName());
					if (columns[i].getColDatatype().equals("D")) {
						final Date tmp = rs.getDate(columns[i].getColName());
						colData[i] = tmp != null ? new Date(tmp.getTime()) : null;
					}
					// The check follows whichever read ran for this column. For N, a NULL read as
					// 0.0 becomes null again.
					if (rs.wasNull())
						colData[i] = null;
				}
				data.setData(colData);
				data.setAction(rs.getString("ACTION"));
				data.setModifiedBy(rs.getString("MODIFIED_BY"));
				data.setModifiedAt(rs.getTimestamp("MODIFIED_AT"));
				data.setAcceptedBy(rs.getString("ACCEPTED_BY"));
				data.setAcceptedAt(rs.getTimestamp("ACCEPTED_AT"));
				data.setStatus(rs.getString("STATUS"));
				data.setStatusAt(rs.getTimestamp("STATUS_AT"));
				// Only data is set on this row, and getDataNew is passed as returned by
				// RowDataObj.
				PkIdGenerator.getPk(data.getData(), data.getDataNew(), columns);
				list.add(data);
			}
		} catch (final Exception ex) {
			if (!(ex instanceof XmdmException)) {
				AppContext.getInstance().getLogService().printMessages(sql, LogService.MODE_ERROR);
				throw new XmdmException(ex);
			}
			// An XmdmException is rethrown without logging the SQL, unlike in getRowData.
			throw (XmdmException) ex;
		} finally {
			AppContext.closeresultSet(rs);
			AppContext.closeStatement(stmt);
			AppContext.closeConnection(conn);
		}
		return list;
	}

	@Override
	public int getRowDataHistoryCount(final TableObj table, final Map<String, Object> filters) throws XmdmException {
		int cnt = 0;
		final String tblName = table.getTblName();
		final ColumnObj[] columns = table.getColumns();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Count form of the history query, built with no paging or sorting.
		final String sql = SqlGenerator.getRowDataHistorySql(tblName, columns, 0, 0, null, null, filters, true);
		try {
			conn = AppContext.getInstance().getPoolDataSource().getConnection();
			stmt = conn.prepareStatement(sql);
			rs = stmt.executeQuery();
			if (rs.next())
				cnt = rs.getInt(1);
		} catch (final Exception ex) {
			if (!(ex instanceof XmdmException)) {
				AppContext.getInstance().getLogService().printMessages(sql, LogService.MODE_ERROR);
				throw new XmdmException(ex);
			}
			throw (XmdmException) ex;
		} finally {
			AppContext.closeresultSet(rs);
			AppContext.closeStatement(stmt);
			AppContext.closeConnection(conn);
		}
		return cnt;
	}

	@Override
	public void updateAuditTrail(final TableObj table, final List<RowDataObj> changes) throws XmdmException {
		final ColumnObj[] columns = table.getColumns();
		Connection conn = null;
		PreparedStatement stmt = null;
		final String sql = SqlGenerator.getInsertChangeAuditTrailSql(table);
		try {
			conn = AppContext.getInstance().getPoolDataSource().getConnection();
			// With auto-commit off, all inserts for the list commit together at the end or roll
			// back together on the first failure. An empty list commits without executing
			// anything.
			conn.setAutoCommit(false);
			stmt = conn.prepareStatement(sql);
			for (final RowDataObj row : changes) {
				// The same prepared statement is reused for each row. Each call rebinds every
				// parameter before the insert runs.
				setInsertAuditTrailValues(stmt, row, columns);
				stmt.executeUpdate();
			}
			conn.commit();
		} catch (final Exception ex) {
			// A failing rollback is swallowed so that the original exception is the one that
			// reaches the caller.
			try {
				if (conn != null)
					conn.rollback();
			} catch (final SQLException e) {
			}
			if (!(ex instanceof XmdmException)) {
				AppContext.getInstance().getLogService().printMessages(sql, LogService.MODE_ERROR);
				throw new XmdmException(ex);
			}
			throw (XmdmException) ex;
		} finally {
			// Auto-commit is turned back on before the connection is closed, so the connection
			// leaves this method in its default mode.
			try {
				if (conn != null)
					conn.setAutoCommit(true);
			} catch (final SQLException e) {
			}
			AppContext.closeStatement(stmt);
			AppContext.closeConnection(conn);
		}
	}

	/**
	 * Binds one audit-trail insert and returns the value array it chose. The column values come
	 * first, then seven trail fields, so the generated SQL needs columns.length + 7 placeholders
	 * in that order. For example, with 3 columns the values go to 1–3, ACTION to 4, modifiedBy to
	 * 5, modifiedAt to 6, two nulls to 7–8, status to 9 and statusAt to 10.
	 */
	protected static Object[] setInsertAuditTrailValues(final PreparedStatement stmt, final RowDataObj row, final ColumnObj[] columns) throws Exception {
		// Updates and inserts record the new values. Deletes record the old ones, since a deleted
		// row has no new state.
		Object values[] = null;
		if (row.getAction().equals("U") || row.getAction().equals("I"))
			values = row.getDataNew();
		else if (row.getAction().equals("D"))
			values = row.getData();
		else
			throw new XmdmException("Action is not defined: " + row.getAction());
		int param = 1;
		for (int i = 0; i < columns.length; i++) {
			// setValueToPreparedStmt chooses the setter from the column datatype, so values[i]
			// must hold the Java type for that datatype.
			setValueToPreparedStmt(columns[i], stmt, param, values[i]);
			param++;
		}
		stmt.setString(param++, row.getAction());
		stmt.setString(param++, row.getModifiedBy());
		// getModifiedAt and getStatusAt must be non-null, because getTime is called on them.
		stmt.setTimestamp(param++, new Timestamp(row.getModifiedAt().getTime()));
		// The accepted-by and accepted-at fields are always written as null when a change is first
		// recorded.
		stmt.setString(param++, null);
		stmt.setTimestamp(param++, null);
		stmt.setString(param++, row.getStatus());
		stmt.setTimestamp(param++, new Timestamp(row.getStatusAt().getTime()));
		return values;
	}

	@Override
	public void acceptRejectChanges(final TableObj table, final List<RowDataObj> changes, final boolean accept) throws XmdmException {
		final ColumnObj[] columns = table.getColumns();
		Connection conn = null;
		PreparedStatement stmt = null;
		// The accept flag only changes the SQL text that SqlGenerator builds. The parameter
		// binding below is the same for acceptance and rejection.
		final String sql = SqlGenerator.getAcceptRejectChangesSql(table, accept);
		try {
			conn = AppContext.getInstance().getPoolDataSource().getConnection();
			conn.setAutoCommit(false);
			stmt = conn.prepareStatement(sql);
			for (final RowDataObj row : changes) {
				// Binds the four status fields first, then the key columns in column order. For
				// example, with key columns at indexes 0 and 2, their values go to parameters 5
				// and 6.
				int param = 1;
				stmt.setString(param++, row.getAcceptedBy());
				stmt.setTimestamp(param++, new Timestamp(row.getAcceptedAt().getTime()));
				stmt.setString(param++, row.getStatus());
				stmt.setTimestamp(param++, new Timestamp(row.getStatusAt().getTime()));
				// Keys are taken from the old values in data, not from dataNew.
				final Object[] values = row.getData();
				for (int col = 0; col < columns.length; col++) {
					// Only key columns are bound, so the SQL must have exactly one placeholder per
					// key column after the first four.
					if (columns[col].isColPk()) {
						setValueToPreparedStmt(columns[col], stmt, param, values[col]);
						param++;
					}
				}
				stmt.executeUpdate();
			}
			conn.commit();
		} catch (final Exception ex) {
			// A failed rollback is ignored so that the original exception propagates. After a
			// failure, no accept or reject from the batch is committed.
			try {
				if (conn != null)
					conn.rollback();
			} catch (final SQLException e) {
			}
			if (!(ex instanceof XmdmException)) {
				AppContext.getInstance().getLogService().printMessages(sql, LogService.MODE_ERROR);
				throw new XmdmException(ex);
			}
			throw (XmdmException) ex;
		} finally {
			try {
				if (conn != null)
					conn.setAutoCommit(true);
			} catch (final SQLException e) {
			}
			AppContext.closeStatement(stmt);
			AppContext.closeConnection(conn);
		}
	}

	/**
	 * Binds one value by column datatype. D becomes a java.sql.Date with the same milliseconds, N
	 * must be a Double, and S must be a String or null. An unknown datatype, and any failure such
	 * as a ClassCastException, surfaces as XmdmException.
	 */
	public static void setValueToPreparedStmt(final ColumnObj column, final PreparedStatement stmt, final int param, final Object value) throws XmdmException {
		try {
			if (column.getColDatatype().equals("D")) {
				if (value != null)
					stmt.setDate(param, new java.sql.Date(((Date) value).getTime()));
				else
					stmt.setDate(param, null);
			} else if (column.getColDatatype().equals("N")) {
				if (value != null)
					stmt.setDouble(param, (Double) value);
				else
					stmt.setNull(param, Types.NUMERIC);
			} else if (column.getColDatatype().equals("S"))
				stmt.setString(param, (String) value);
			else
				throw new XmdmException("Data type is not defined: " + column.getColDatatype());
		} catch (final Exception ex) {
			if (!(ex instanceof XmdmException))
				throw new XmdmException(ex);
			throw (XmdmException) ex;
		}
	}

	@Override
	public List<SelectionItemObj> getSelectionItems(final ColumnObj[] columns, final Object[] newValues, final Object[] oldValues, final int columnIndex)
			throws XmdmException {
		final List<SelectionItemObj> res = new ArrayList<>();
		// Reads the lookup configuration of the column being edited. The other columns only supply
		// the values for the lookup parameters.
		final ColumnObj column = columns[columnIndex];
		final String[] params = column.getLkpSqlParamLst();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// A column without any lookup configuration gets an empty list. A partial configuration
		// makes checkLookupConf throw instead.
		if (!checkLookupConf(columns, columnIndex))
			return res;
		// Both early returns happen before a connection is opened, so nothing needs closing.
		if ((newValues == null) || (oldValues == null)) {
			AppContext.getInstance().getLogService().printMessages("Values are not filled.", LogService.MODE_DEBUG);
			return res;
		}
		final String sql = column.getLkpSqlStmt();
		AppContext.getInstance().getLogService().printMessages(sql, LogService.MODE_DEBUG);
		try {
			conn = AppContext.getInstance().getPoolDataSource().getConnection();
			stmt = conn.prepareStatement(sql);
			// Parameter p goes to placeholder p+1 and takes its value from the first column whose
			// name matches case-insensitively. For example, with params {"country"}, a column
			// named COUNTRY at index 2 binds oldValues[2] to placeholder 1, or newValues[2] if the
			// old value is null.
			for (int p = 0; p < params.length; p++) {
				for (int col = 0; col < columns.length; col++) {
					if (columns[col].getColName().toUpperCase().equals(params[p].toUpperCase())) {
						// The old value wins, and the new value is used only when the old one is
						// null, as for a freshly inserted row.
						Object value = oldValues[col];
						if (value == null)
							value = newValues[col];
						AppContext.getInstance().getLogService().printMessages(params[p], LogService.MODE_DEBUG);
						AppContext.getInstance().getLogService().printMessages("Value: " + value, LogService.MODE_DEBUG);
						if (columns[col].getColDatatype().equals("N")) {
							if (value != null)
								stmt.setDouble(p + 1, (Double) value);
							else
								stmt.setNull(p + 1, Types.NUMERIC);
						} else if (columns[col].getColDatatype().equals("D")) {
							if (value != null)
								stmt.setDate(p + 1, new java.sql.Date(((Date) value).getTime()));
							else
								stmt.setDate(p + 1, null);
						} else if (columns[col].getColDatatype().equals("S"))
							stmt.setString(p + 1, (String) value);
						// Only the first matching column binds the parameter. A datatype other
						// than N, D or S matches but binds nothing.
						break;
					}
				}
			}
			rs = stmt.executeQuery();
			SelectionItemObj selectionItem = null;
			while (rs.next()) {
				selectionItem = new SelectionItemObj();
				// Label and value are read by the result column names set in the lookup
				// configuration, and the value keeps its JDBC type through getObject.
				selectionItem.setLabel(rs.getString(column.getLkpSqlLabel()));
				selectionItem.setValue(rs.getObject(column.getLkpSqlValue()));
				res.add(selectionItem);
			}
		} catch (final Exception ex) {
			if (!(ex instanceof XmdmException)) {
				AppContext.getInstance().getLogService().printMessages(sql, LogService.MODE_ERROR);
				throw new XmdmException(ex);
			}
			throw (XmdmException) ex;
		} finally {
			AppContext.closeresultSet(rs);
			AppContext.closeStatement(stmt);
			AppContext.closeConnection(conn);
		}
		return res;
	}

	/**
	 * Returns false when all four lookup settings are empty. It throws when the configuration is
	 * only partly filled, naming the first missing part in the order statement, value, label, then
	 * the first parameter with no column. The parameter list must be non-null, since its length is
	 * read.
	 */
	protected boolean checkLookupConf(final ColumnObj[] columns, final int columnIndex) throws XmdmException {
		final String lkpStmt = columns[columnIndex].getLkpSqlStmt();
		final String lkpValue = columns[columnIndex].getLkpSqlValue();
		final String lkpLabel = columns[columnIndex].getLkpSqlLabel();
		final String[] lkpParams = columns[columnIndex].getLkpSqlParamLst();
		if ((lkpStmt == null) && (lkpValue == null) && (lkpLabel == null) && (lkpParams.length == 0)) {
			AppContext.getInstance().getLogService().printMessages(
					"Lookups values are not filled. Column: " + columns[columnIndex].getColName(),
					LogService.MODE_DEBUG);
			return false;
		}
		if (lkpStmt == null)
			throw new XmdmException("Lookup Statement for Column " + columns[columnIndex].getColGuiName()
					+ " should be filled.");
		if (lkpValue == null)
			throw new XmdmException(
					"Lookup Value for Column " + columns[columnIndex].getColGuiName() + " should be filled.");
		if (lkpLabel == null)
			throw new XmdmException(
					"Lookup Label for Column " + columns[columnIndex].getColGuiName() + " should be filled.");
		for (int p = 0; p < lkpParams.length; p++) {
			boolean isOk = false;
			for (int col = 0; col < columns.length; col++) {
				// Uses the same case-insensitive name match that getSelectionItems uses for
				// binding, so each parameter checked here will find its column there.
				if (columns[col].getColName().toUpperCase().equals(lkpParams[p].toUpperCase())) {
					isOk = true;
					break;
				}
			}
			if (!isOk)
				throw new XmdmException("Lookup Column for Parameter " + lkpParams[p] + " is not found.");
		}
		return true;
	}

	@Override
	public boolean isRowExists(final TableObj table, final RowDataObj row) throws XmdmException {
		final ColumnObj[] columns = table.getColumns();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		final String sql = SqlGenerator.getCountOfRowsWithIdSql(table, columns);
		final Object[] oldValues = row.getData();
		final Object[] newValues = row.getDataNew();
		try {
			conn = AppContext.getInstance().getPoolDataSource().getConnection();
			stmt = conn.prepareStatement(sql);
			// The counter runs across both passes. With two key columns, the first pass binds
			// placeholders 1 and 2 and the second binds 3 and 4, so the SQL must hold the key
			// placeholders twice in the same column order.
			int p = 1;
			// the key values are bound twice
			for (int cycle = 0; cycle < 2; cycle++) {
				for (int col = 0; col < columns.length; col++) {
					if (columns[col].isColPk()) {
						// The old key is preferred and the new key is used when the old one is
						// null, matching how getRowData fills key columns.
						Object value = oldValues[col];
						if (value == null)
							value = newValues[col];
						if (columns[col].getColDatatype().equals("N")) {
							if (value != null)
								stmt.setDouble(p++, (Double) value);
							else
								stmt.setNull(p++, Types.NUMERIC);
						} else if (columns[col].getColDatatype().equals("D")) {
							if (value != null)
								stmt.setDate(p++, new java.sql.Date(((Date) value).getTime()));
							else
								stmt.setDate(p++, null);
						} else if (columns[col].getColDatatype().equals("S"))
							stmt.setString(p++, (String) value);
					}
				}
			}
			rs = stmt.executeQuery();
			// The row exists when the count is above zero. An empty result counts as not existing,
			// and finally still closes resources after either return.
			if (rs.next())
				if (rs.getInt(1) > 0)
					return true;
			return false;
		} catch (final Exception ex) {
			if (!(ex instanceof XmdmException)) {
				AppContext.getInstance().getLogService().printMessages(sql, LogService.MODE_ERROR);
				throw new XmdmException(ex);
			}
			throw (XmdmException) ex;
		} finally {
			AppContext.closeresultSet(rs);
			AppContext.closeStatement(stmt);
			AppContext.closeConnection(conn);
		}
	}

	@Override
	public int getCountUnacceptedEntires(final TableObj table) throws XmdmException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		final String sql = SqlGenerator.getCountUnacceptedEntires(table);
		try {
			conn = AppContext.getInstance().getPoolDataSource().getConnection();
			stmt = conn.prepareStatement(sql);
			rs = stmt.executeQuery();
			// An empty result is reported as zero.
			if (!rs.next())
				return 0;
			return rs.getInt(1);
		} catch (final Exception ex) {
			if (!(ex instanceof XmdmException)) {
				AppContext.getInstance().getLogService().printMessages(sql, LogService.MODE_ERROR);
				throw new XmdmException(ex);
			}
			throw (XmdmException) ex;
		} finally {
			AppContext.closeresultSet(rs);
			AppContext.closeStatement(stmt);
			AppContext.closeConnection(conn);
		}
	}

	@Override
	public List<RowDataObj> getChangedRowData(final TableObj table) throws XmdmException {
		final ColumnObj[] columns = table.getColumns();
		final List<RowDataObj> list = new ArrayList<>();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		final String sql = SqlGenerator.getChangedRowData(table);
		try {
			conn = AppContext.getInstance().getPoolDataSource().getConnection();
			stmt = conn.prepareStatement(sql);
			rs = stmt.executeQuery();
			while (rs.next()) {
				final RowDataObj data = new RowDataObj();
				final Object colData[] = new Object[columns.length];
				for (int i = 0; i < columns.length; i++) {
					// Reads plain column names, as the history query does. A NULL in any datatype
					// leaves null, and for N this replaces the 0.0 that getDouble returns.
					if (columns[i].getColDatatype().equals("S"))
						colData[i] = rs.getString(columns[i].getColName());
					if (columns[i].getColDatatype().equals("N"))
						colData[i] = rs.getDouble(columns[i].getColName());
					if (columns[i].getColDatatype().equals("D")) {
						final Date tmp = rs.getDate(columns[i].getColName());
						colData[i] = tmp != null ? new Date(tmp.getTime()) : null;
					}
					if (rs.wasNull())
						colData[i] = null;
				}
				data.setData(colData);
				data.setAction(rs.getString("ACTION"));
				data.setModifiedBy(rs.getString("MODIFIED_BY"));
				data.setModifiedAt(rs.getTimestamp("MODIFIED_AT"));
				data.setAcceptedBy(rs.getString("ACCEPTED_BY"));
				data.setAcceptedAt(rs.getTimestamp("ACCEPTED_AT"));
				data.setStatus(rs.getString("STATUS"));
				data.setStatusAt(rs.getTimestamp("STATUS_AT"));
				// Only one value array is read here, so it is passed as both the old and the new
				// values.
				PkIdGenerator.getPk(data.getData(), data.getData(), columns);
				list.add(data);
			}
		} catch (final Exception ex) {
			if (!(ex instanceof XmdmException)) {
				AppContext.getInstance().getLogService().printMessages(sql, LogService.MODE_ERROR);
				throw new XmdmException(ex);
			}
			throw (XmdmException) ex;
		} finally {
			AppContext.closeresultSet(rs);
			AppContext.closeStatement(stmt);
			AppContext.closeConnection(conn);
		}
		return list;
	}
}
