/*
 * Builds the SQL strings this backend runs against the configuration tables, against each data
 * table, and against that table's companion table named with an _AT suffix, which holds audit
 * rows. Most statements take ? placeholders, and callers bind values in the order the columns are
 * written. The row-data and history queries wrap an inner query that numbers its rows with
 * ROW_NUMBER; the outer query then either counts those rows or cuts out one page. The inner data
 * query joins the live table (alias OLD) with its audit rows (alias NEW) on the primary-key
 * columns. Caller-supplied column names are checked against the table's ColumnObj list before they
 * are spliced into the text, and filter values are quote-doubled.
 */
package de.welritra.xmdm.backend.orcl;

import de.welritra.xmdm.backend.XmdmException;
import de.welritra.xmdm.model.ColumnObj;
import de.welritra.xmdm.model.TableObj;
import de.welritra.xmdm.view.AppView;

import java.util.Iterator;
import java.util.Map;

public class SqlGenerator {

	/**
	 * One placeholder, the user name; rows come back ordered by application name.
	 */
	public static String getUserSql(){
		return "SELECT * FROM XMDM_CONF_USER_PERM WHERE USER_NAME=? ORDER BY APP_NAME";
	}

	public static String getAppSql(){
		return "SELECT * FROM XMDM_CONF_APP WHERE APP_NAME = ? ";
	}

	/**
	 * Repeats the single-application query once per name, joined by UNION ALL, so the statement
	 * holds appNames.length placeholders, each bound to one name in array order. For two names the
	 * result is the application query, UNION ALL, then the application query again. An empty array
	 * yields an empty string.
	 */
	public static String getAppListSql(String appNames[]){
		StringBuffer sql = new StringBuffer();
		for (int i=0; i < appNames.length; i++) {
			sql.append(getAppSql());
			if (i+1 < appNames.length){
				sql.append(" UNION ALL ");
			}
		}
		return sql.toString();
	}

	public static String getAppTableSql(){
		return "SELECT * FROM XMDM_CONF_TABLE WHERE APP_NAME = ? ORDER BY TBL_DISPLAY_ORDER";
	}

	/**
	 * Bind the application name first, then the table name.
	 */
	public static String getAppTableColumnSql(){
		return "SELECT * FROM XMDM_CONF_COLUMN WHERE APP_NAME = ? AND TBL_NAME = ? ORDER BY COL_DISPLAY_ORDER";
	}


	/**
	 * Wraps getRowDataSqlSub in an outer query over its ROW_NUM column. With count true, it
	 * returns the number of rows the inner filters match and ignores first and pageSize. Otherwise
	 * it keeps one page whose zero-based start is first, because ROW_NUM starts at 1: first 20 and
	 * pageSize 10 give ROW_NUM BETWEEN 21 AND 30.
	 */
	public static String getRowDataSql(String tblName, ColumnObj cols[], int first, int pageSize, String sortField, String sortOrder, Map<String, Object> filters, String mode, boolean count) throws XmdmException{
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT ");
		if (count){
			sql.append(" COUNT(*) ");
		} else {
			sql.append(" * ");
		}
		sql.append(" FROM (");
		sql.append(getRowDataSqlSub(tblName, cols,  sortField, sortOrder, mode, filters));
		sql.append(") TAB ");
		sql.append(" WHERE ");
		if (count){
			sql.append(" 1=1 ");
		} else {
			sql.append("ROW_NUM BETWEEN ").append(first+1).append(" AND ").append(first+pageSize);
		}
		return sql.toString();
	}
	
	/**
	 * A joined name longer than 30 characters is cut to its first 29 characters plus a trailing 1,
	 * so the result is never longer than 30. For example, OLD_ plus a 28-character name is 32 long
	 * and becomes 30.
	 */
	protected static String getColName(String prefix, String name){
		String colName = prefix+name;
		if (colName.length() > 30) {
			return colName.substring(0, 29)+"1";
		} else {
			return colName;
		}
	}

	// Doubles single quotes so a filter value cannot end the SQL string literal
	private static String escapeLiteral(String value){
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * These are the same seven audit column names that the queries below write out by hand;
	 * checkColumnName accepts them only when its flag is set, which only the history query does.
	 */
	private static final String[] AUDIT_COLUMNS = {"ACTION", "MODIFIED_BY", "MODIFIED_AT", "ACCEPTED_BY", "ACCEPTED_AT", "STATUS", "STATUS_AT"};

	// Accepts only names of the table's columns (and of the audit trail columns if requested)
	private static String checkColumnName(String name, ColumnObj cols[], boolean withAuditColumns){
		// Matching ignores case and returns the name as given; null, or any other name, reaches
		// the throw.
		if (name != null) {
			for (ColumnObj col : cols) {
				if (name.equalsIgnoreCase(col.getColName())) {
					return name;
				}
			}
			if (withAuditColumns) {
				for (String auditCol : AUDIT_COLUMNS) {
					if (name.equalsIgnoreCase(auditCol)) {
						return name;
					}
				}
			}
		}
		throw new IllegalArgumentException("Unknown column: " + name);
	}

	/**
	 * Null, blank, ASC and DESC in any case pass. Null is returned as "", so that the default order
	 * applies; the others as their original untrimmed text.
	 */
	private static String checkSortOrder(String sortOrder){
		if (sortOrder == null) {
			return "";
		}
		String order = sortOrder.trim();
		if (order.isEmpty() || "ASC".equalsIgnoreCase(order) || "DESC".equalsIgnoreCase(order)) {
			return sortOrder;
		}
		throw new IllegalArgumentException("Unknown sort order: " + sortOrder);
	}

	/**
	 * Builds the inner data query: each column appears twice (with OLD_ and NEW_ aliases),
	 * followed by the seven audit columns and a ROW_NUM that follows the chosen order. Filtering
	 * and sorting are built first in separate buffers. The ORDER BY text is needed twice, inside
	 * ROW_NUMBER() OVER (...) and at the very end, and the WHERE clause must follow the join.
	 */
	public static String getRowDataSqlSub(String tblName, ColumnObj cols[], String sortField, String sortOrder, String mode, Map<String, Object> filters) throws XmdmException{
		StringBuffer sql = new StringBuffer();
		StringBuffer sorting = new StringBuffer();
		StringBuffer filtering = new StringBuffer();
		if (filters != null) {
			// The inner while drains the iterator, so the outer loop body runs once and writes
			// WHERE once; every filter after the first is joined with AND.
			for(Iterator<String> it = filters.keySet().iterator(); it.hasNext(); ){
				boolean first = true;
				if (it.hasNext()){
					filtering.append(" WHERE ");
				}
				while (it.hasNext()){
					if (!first){
						filtering.append(" AND ");
					}
					String key = it.next();
					String value = (String)filters.get(key);
					checkColumnName(key, cols, false);
					// Each filter tests the new value where one exists and the old value
					// otherwise. Both sides are upper-cased, and the value is used as a LIKE
					// pattern as given, so any % wildcards come from the caller: key NAME with
					// value ab% gives UPPER(NVL(NEW.NAME,OLD.NAME)) LIKE 'AB%'.
					filtering.append("UPPER(NVL(").append("NEW.").append(key).append(",").append("OLD.").append(key).append(")) LIKE '").append(escapeLiteral(value.toUpperCase())).append("'");
					first = false;
				}	
			}
		}
		// A named sort field orders by the new value, falling back to the old one. With no sort
		// field, rows are ordered by every column's old value in array order; a table with no
		// columns is ordered by ACTION.
		if (sortField !=null) {
			checkColumnName(sortField, cols, false);
			sorting.append(" ORDER BY ").append("NVL(NEW.").append(sortField).append(",OLD.").append(sortField).append(") ").append(checkSortOrder(sortOrder));
		} else if (cols.length != 0){
			sorting.append(" ORDER BY ");
			boolean first = true;
			for(ColumnObj col:cols){
				if (!first){
					sorting.append(", ");
				}
				sorting.append(" OLD.").append(col.getColName());
				first = false;
			}
		} else {
			sorting.append(" ORDER BY ").append(" ACTION ");
		}
		
		// The same sorting text both numbers the rows and closes the query, so ROW_NUM follows the
		// display order that the paging in getRowDataSql relies on.
		sql.append("SELECT ROW_NUMBER() OVER (").append(sorting).append(") AS ROW_NUM, ");
		for(int i=0; i < cols.length; i++){
			sql.append("OLD.");
			sql.append(cols[i].getColName());
			sql.append(" AS ").append(getColName("OLD_",cols[i].getColName()));
			sql.append(", ");
			sql.append("NEW.");
			sql.append(cols[i].getColName());
			sql.append(" AS ").append(getColName("NEW_",cols[i].getColName()));
			if (i+1 < cols.length){
				sql.append(", ");
			}
		}
		// The separator is added only when columns were written, so with no columns ACTION follows
		// ROW_NUM directly.
		if (cols.length != 0){
			sql.append(", ");
		}
		sql.append(" ACTION");
		sql.append(", MODIFIED_BY");
		sql.append(", MODIFIED_AT");
		sql.append(", ACCEPTED_BY");
		sql.append(", ACCEPTED_AT");
		sql.append(", STATUS");
		sql.append(", STATUS_AT");
		sql.append(" FROM ").append(tblName).append(" OLD ");
		// In the accepted and modified modes every result row needs an audit row, so the live
		// table is right-joined. Any other mode uses a full outer join, which also keeps live rows
		// with no audit row and audit rows with no live row.
		if (mode.equals(AppView.MODE_SHOW_ACCEPTED) || mode.equals(AppView.MODE_SHOW_MODIFIED)){
			sql.append(" RIGHT JOIN ");
		} else {
			sql.append(" FULL OUTER JOIN ");
		}
		sql.append(" (");
		sql.append("SELECT * FROM ");
		sql.append(tblName).append("_AT");
		// The audit side is limited to status M in modified mode, A in accepted mode, and both
		// otherwise; rows in any other status, such as the P set by getAuditTrailProcessedSql, are
		// left out.
		if (mode.equals(AppView.MODE_SHOW_MODIFIED)){
			sql.append(" WHERE STATUS = '");
			sql.append("M").append("' ");
		} else if (mode.equals(AppView.MODE_SHOW_ACCEPTED)){
			sql.append(" WHERE STATUS = '");
			sql.append("A").append("' ");
		} else {
			sql.append(" WHERE STATUS IN ('");
			sql.append("A").append("', '");
			sql.append("M").append("') ");
		}
		sql.append(") ").append(" NEW ");
		sql.append(" ON ");
		// The join matches on every primary-key column, in array order; with no columns at all,
		// the ON clause becomes 1=1.
		if (cols.length == 0){
			sql.append("1=1");
		}
		boolean pkStarted = false;
		for(int i = 0; i < cols.length; i++){
			if (cols[i].isColPk()){
				if (pkStarted){
					sql.append(" AND ");
				} 
				sql.append(" NEW.").append(cols[i].getColName()).append(" = ");
				sql.append(" OLD.").append(cols[i].getColName());
				pkStarted = true;
			}
		}
		sql.append(filtering);
		sql.append(sorting);
		return sql.toString();
	}
	

	/**
	 * Counts or pages the history query in the same way getRowDataSql does for the data query.
	 */
	public static String getRowDataHistorySql(String tblName, ColumnObj cols[], int first, int pageSize, String sortField, String sortOrder, Map<String, Object> filters, boolean count){
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT ");
		if (count){
			sql.append(" COUNT(*) ");
		} else {
			sql.append(" * ");
		}
		sql.append(" FROM (");
		sql.append(getRowDataHistorySqlSub(tblName, cols,  sortField, sortOrder, filters));
		sql.append(") TAB ");
		sql.append(" WHERE ");
		if (count){
			sql.append(" 1=1 ");
		} else {
			sql.append(" ROW_NUM BETWEEN ").append(first+1).append(" AND ").append(first+pageSize);
		}
		return sql.toString();
	}
	
	/**
	 * Selects every audit row of the table in status A, the same set that
	 * getAuditTrailProcessedSql later moves to status P.
	 */
	public static String getChangedRowData(TableObj tbl){
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT ");
		sql.append(" * ");
		sql.append(" FROM ");
		sql.append(tbl.getTblName()).append("_AT");
		sql.append(" WHERE ");
		sql.append(" STATUS ='");
		sql.append("A");			
		sql.append("' ");
		return sql.toString();
	}
	

	/**
	 * Builds the history query over the _AT table alone, so column names are unqualified. Unlike
	 * the data query, sort and filter names may also be audit columns. Filters keep the value's
	 * case and wrap it in % on both sides, so ab gives LIKE '%ab%'. With no sort field, the newest
	 * status change comes first.
	 */
	public static String getRowDataHistorySqlSub(String tblName, ColumnObj cols[], String sortField, String sortOrder, Map<String, Object> filters){
		StringBuffer sorting = new StringBuffer();
		if (sortField !=null ) {
			checkColumnName(sortField, cols, true);
			sorting.append(" ORDER BY ").append(sortField).append(" ").append(checkSortOrder(sortOrder)).append(" ");
		} else {
			sorting.append(" ORDER BY ").append(" STATUS_AT DESC ");
		}
		StringBuffer filtering = new StringBuffer();
		if (filters != null){
			Iterator<String> it = filters.keySet().iterator();
			if (it.hasNext()){
				filtering.append(" WHERE ");
			}
			boolean first = true;
			while (it.hasNext()){
				String key = it.next();
				String value = (String)filters.get(key);
				if (!first){
					filtering.append(" AND ");
				}
				checkColumnName(key, cols, true);
				filtering.append(key).append(" LIKE '%").append(escapeLiteral(value)).append("%'");
				first = false;
			}
		}
		StringBuffer sql = new StringBuffer();
		// As in the data query, the sorting text sets ROW_NUM and also closes the query.
		sql.append("SELECT ROW_NUMBER() OVER (").append(sorting).append(") AS ROW_NUM, ");
		for(int i=0; i < cols.length; i++){
			sql.append(cols[i].getColName());
			if (i+1 < cols.length){
				sql.append(", ");
			}
		}
		sql.append(", ACTION");
		sql.append(", MODIFIED_BY");
		sql.append(", MODIFIED_AT");
		sql.append(", ACCEPTED_BY");
		sql.append(", ACCEPTED_AT");
		sql.append(", STATUS");
		sql.append(", STATUS_AT");
		sql.append(" FROM ").append(tblName).append("_AT ").append(filtering).append(sorting);
		return sql.toString();
	}
	

	/**
	 * Inserts one audit row. The placeholders are the table's columns in array order, then ACTION,
	 * MODIFIED_BY, MODIFIED_AT, ACCEPTED_BY, ACCEPTED_AT, STATUS and STATUS_AT, so a table with n
	 * columns needs n+7 values bound in that order.
	 */
	public static String getInsertChangeAuditTrailSql(TableObj table) {
		StringBuffer sql = new StringBuffer();
		ColumnObj[] columns = table.getColumns();
		sql.append("INSERT INTO ").append(table.getTblName()).append("_AT (");
		for (int col = 0; col < columns.length; col++) {
			sql.append(columns[col].getColName());
			if (col + 1 < columns.length) {
				sql.append(", ");
			}
		}
		sql.append(", ACTION");
		sql.append(", MODIFIED_BY");
		sql.append(", MODIFIED_AT");
		sql.append(", ACCEPTED_BY");
		sql.append(", ACCEPTED_AT");
		sql.append(", STATUS");
		sql.append(", STATUS_AT");
		sql.append(") VALUES(");
		for (int col = 0; col < columns.length; col++) {
			sql.append("?");
			if (col + 1 < columns.length) {
				sql.append(", ");
			}
		}
		sql.append(", ?");
		sql.append(", ?");
		sql.append(", ?");
		sql.append(", ?");
		sql.append(", ?");
		sql.append(", ?");
		sql.append(", ?");
		sql.append(")");
		return sql.toString();
	}

	/**
	 * Stamps who decided, when, the new status and its time on the audit rows for one primary key.
	 * Accepting touches only rows in status M; rejecting touches rows in M or A, so an already
	 * accepted row can still be rejected. Bind the four SET values first, then the key values in
	 * column order.
	 */
	public static String getAcceptRejectChangesSql(TableObj table, boolean accept) {
		StringBuffer sql = new StringBuffer();
		sql.append("UPDATE ").append(table.getTblName()).append("_AT SET ");
		sql.append(" ACCEPTED_BY=? ");
		sql.append(", ACCEPTED_AT=? ");
		sql.append(", STATUS=?");
		sql.append(", STATUS_AT=?");
		sql.append(" WHERE ");
		if (accept) {
			sql.append(" STATUS = '");
			sql.append("M");
			sql.append("' AND ");
		} else {
			sql.append(" STATUS IN ('");
			sql.append("M").append("', '");
			sql.append("A").append("') AND ");
		}
		ColumnObj[] columns = table.getColumns();
		boolean first = true;
		for (int col = 0; col < columns.length; col++) {
			if (columns[col].isColPk()) {
				if (first) {
					first = false;
				} else {
					sql.append(" AND ");
				}
				sql.append(columns[col].getColName()).append("=?");
			}
		}
		return sql.toString();
	}

	/**
	 * Return sql string in the form
	 * SELECT COUNT(*) FROM (
	 *   SELECT PK1_COL, PK2_COL FROM TABLE_NAME WHERE PK1_COL=? AND PK2_COL=?
	 *   UNION
	 *   SELECT PK1_COL, PK2_COL FROM TABLE_NAME_AT WHERE PK1_COL=? AND PK2_COL=? AND STATUS IN ('M', 'A')
	 * )
	 * @param table
	 * @param columns
	 * @return
	 */
	public static String getCountOfRowsWithIdSql(TableObj table, ColumnObj[] columns) {
		// Both halves share the where text, so the key values are bound twice, first for the live
		// table and then for the _AT table. Only key columns are selected and all of them must
		// equal the bound values, so UNION leaves at most one row and the count is 0 or 1.
		StringBuffer where = new StringBuffer();
		StringBuffer select = new StringBuffer();
		boolean first = true;
		for (int i = 0; i < columns.length; i++) {
			if (columns[i].isColPk()) {
				if (first) {
					first = false;
				} else {
					where.append(" AND ");
					select.append(", ");
				}
				where.append(columns[i].getColName()).append("=? ");
				select.append(columns[i].getColName());
			}
		}
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT COUNT(*) FROM (");
		sql.append(" SELECT ").append(select).append(" FROM ").append(table.getTblName());
		sql.append(" WHERE ");
		sql.append(where);
		sql.append(" UNION ");
		sql.append(" SELECT ").append(select).append(" FROM ").append(table.getTblName()).append("_AT ");
		sql.append(" WHERE ");
		sql.append(where);
		sql.append(" AND STATUS IN ('");
		sql.append("M").append("', '");
		sql.append("A").append("') ");
		sql.append(")");
		return sql.toString();
	}

	/**
	 * Counts the audit rows still in status M, the status TableComparator gives every change it
	 * produces.
	 */
	public static String getCountUnacceptedEntires(TableObj table) {
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT COUNT(*) FROM ").append(table.getTblName()).append("_AT");
		sql.append(" WHERE STATUS='");
		sql.append("M");
		sql.append("'");
		return sql.toString();
	}

	/**
	 * Updates one live row. Every column, key columns included, is set, and then the key columns
	 * are matched, so the values bound are all columns in array order followed by the key columns
	 * in array order.
	 */
	public static String getAuditTrailActionUpdateSql(TableObj table) {
		StringBuffer sql=  new StringBuffer();
		sql.append("UPDATE ").append(table.getTblName());
		sql.append(" SET ");
		boolean firstColumn=true;
		for(ColumnObj column : table.getColumns()){
			if (firstColumn) {
				firstColumn = false;
			} else {
				sql.append(", ");
			}
			sql.append(column.getColName()).append("=?"); 
		}
		sql.append(" WHERE ");
		boolean first = true;
		for(ColumnObj column : table.getColumns()){
			if (column.isColPk()){
				if (first) {
					first = false;
				} else {
					sql.append(" AND ");
				}
				sql.append(column.getColName()).append("=?"); 
			}
		}
		return sql.toString();
	}

	/**
	 * Inserts into the live table, with one placeholder per column in array order.
	 */
	public static String getAuditTrailActionInsertSql(TableObj table) {
		StringBuffer sql = new StringBuffer();
		sql.append(" INSERT INTO ").append(table.getTblName()).append(" (");
		StringBuffer values = new StringBuffer();
		boolean first = true;
		for(ColumnObj column : table.getColumns()){
			if (first) {
				first = false;
			} else {
				sql.append(", ");
				values.append(", ");
			}
			sql.append(column.getColName());
			values.append("?");
		}
		sql.append(") VALUES (").append(values).append(")");
		return sql.toString();
	}

	/**
	 * Deletes from the live table by primary key; bind the key values in column order.
	 */
	public static String getAuditTrailActionDeleteSql(TableObj table) {
		StringBuffer sql = new StringBuffer();
		sql.append(" DELETE FROM ").append(table.getTblName());
		sql.append(" WHERE ");
		boolean first = true;
		for(ColumnObj column : table.getColumns()){
			if (column.isColPk()){
				if (first) {
					first = false;
				} else {
					sql.append(" AND ");
				}
				sql.append(column.getColName()).append("=?"); 
			}
		}
		return sql.toString();
	}

	/**
	 * Moves every accepted audit row of the table to status P, stamped with the database's current
	 * time. It takes no parameters and is not limited to one key.
	 */
	public static String getAuditTrailProcessedSql(TableObj table) {
		StringBuffer sql = new StringBuffer();
		sql.append("UPDATE ").append(table.getTblName()).append("_AT");
		sql.append(" SET STATUS = '").append("P").append("', ");
		sql.append(" STATUS_AT=CURRENT_TIMESTAMP ");		
		sql.append(" WHERE STATUS = '").append("A").append("'");
		return sql.toString();
	}


}
