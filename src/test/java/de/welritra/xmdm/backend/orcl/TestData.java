package de.welritra.xmdm.backend.orcl;

import de.welritra.xmdm.backend.AppContext;
import de.welritra.xmdm.model.ColumnObj;
import de.welritra.xmdm.model.RowDataObj;
import de.welritra.xmdm.model.TableObj;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

/**
 * The app JUNIT of src/test/resources/fixture.sql, on the database stand-in: table JU_ITEM with
 * eleven rows, ID 1 to 11, named "Item 01" to "Item 11", priced ID * 10.
 */
public class TestData {

	public static void reset() throws Exception {
		try (InputStream in = TestData.class.getResourceAsStream("/fixture.sql");
				Connection conn = AppContext.getInstance().getPoolDataSource().getConnection();
				Statement stmt = conn.createStatement()) {
			for (String sql : new Scanner(in, "UTF-8").useDelimiter("\\A").next().split(";")) {
				stmt.execute(sql);
			}
		}
	}

	public static TableObj table() throws Exception {
		TableObj table = AppContext.getInstance().getMetaDataService().getTableList("JUNIT").get(0);
		List<ColumnObj> cols = AppContext.getInstance().getMetaDataService().getColumnList("JUNIT", table.getTblName());
		table.setColumns(cols.toArray(new ColumnObj[cols.size()]));
		return table;
	}

	public static Object[] item(double id, String name, double price) {
		return new Object[] {id, name, price, new Date(0), "A"};
	}

	/** A pending change as the views make it: data holds the old values, dataNew the new ones. */
	public static RowDataObj change(String action, Object[] data, Object[] dataNew, String user) {
		RowDataObj row = new RowDataObj();
		row.setAction(action);
		row.setData(data == null ? new Object[dataNew.length] : data);
		row.setDataNew(dataNew == null ? data : dataNew);
		row.setModifiedBy(user);
		row.setModifiedAt(new Date());
		row.setStatus("M");
		row.setStatusAt(new Date());
		return row;
	}

	/** Accepts (status A) or rejects (status R) the pending change of the row, as user. */
	public static void decide(TableObj table, RowDataObj row, boolean accept, String user) throws Exception {
		row.setAcceptedBy(user);
		row.setAcceptedAt(new Date());
		row.setStatus(accept ? "A" : "R");
		row.setStatusAt(new Date());
		AppContext.getInstance().getDataService().acceptRejectChanges(table, Collections.singletonList(row), accept);
	}

	public static List<RowDataObj> rows(TableObj table, String mode) throws Exception {
		return AppContext.getInstance().getDataService().getRowData(table, 0, 100, null, null, null, mode);
	}
}
