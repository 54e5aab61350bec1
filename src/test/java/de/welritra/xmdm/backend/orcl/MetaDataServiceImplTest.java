/*
 * Reads the JUNIT app's metadata: app properties by name, the app's table list, and the column
 * list of JU_ITEM in table order, including the category column's lookup SQL and its parameter
 * names.
 */
package de.welritra.xmdm.backend.orcl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.welritra.xmdm.backend.AppContext;
import de.welritra.xmdm.backend.MetaDataService;
import de.welritra.xmdm.model.AppObj;
import de.welritra.xmdm.model.ColumnObj;

import java.util.List;

import org.junit.Test;

public class MetaDataServiceImplTest {

	@Test
	public void readsAppTablesAndColumns() throws Exception {
		TestData.reset();
		MetaDataService meta = AppContext.getInstance().getMetaDataService();
		List<AppObj> apps = meta.getAppProps(new String[] {"JUNIT"});
		assertEquals("Unit Tests", apps.get(0).getAppGuiName());
		// An empty array of app names gives an empty list rather than an error.
		assertTrue(meta.getAppProps(new String[0]).isEmpty());
		assertEquals("JU_ITEM", meta.getTableList("JUNIT").get(0).getTblName());

		List<ColumnObj> cols = meta.getColumnList("JUNIT", "JU_ITEM");
		assertEquals(5, cols.size());
		assertTrue(cols.get(0).isColPk());
		assertEquals("NAME", cols.get(1).getColName());
		ColumnObj cat = cols.get(4);
		assertEquals("SELECT CAT_CODE, CAT_NAME FROM JU_CAT WHERE MIN_PRICE <= ? ORDER BY CAT_CODE", cat.getLkpSqlStmt());
		assertArrayEquals(new String[] {"PRICE"}, cat.getLkpSqlParamLst());
		// A column without lookup parameters gets an empty array rather than null.
		assertEquals(0, cols.get(1).getLkpSqlParamLst().length);
	}
}
