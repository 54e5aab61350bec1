/*
 * Round-trips the JUNIT app through Excel. saveToExcel writes one sheet per table, with a header
 * row of column names and one row per data row. loadFromExcel compares an uploaded workbook with
 * the table and records the differences as pending changes of the uploading user. A second test
 * fills the table with thousands of dated rows and pending updates, then checks that the export
 * still completes with the new values in place.
 */
package de.welritra.xmdm.backend.orcl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.welritra.xmdm.backend.AppContext;
import de.welritra.xmdm.model.RowDataObj;
import de.welritra.xmdm.model.TableObj;
import de.welritra.xmdm.view.AppView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Test;

public class FileServiceImplTest {

	@Test
	public void exportedWorkbookLoadedBackGivesItsDifferences() throws Exception {
		TestData.reset();
		TableObj table = TestData.table();
		String fileName = AppContext.getInstance().getFileService().saveToExcel("JUNIT");
		// The file name is the output path plus the app name and an underscore, so the test can
		// open it directly.
		assertTrue(fileName, fileName.startsWith(AppContext.getInstance().getFileOutputPath() + "JUNIT_"));
		HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream(fileName));
		Sheet sheet = wb.getSheet("JU_ITEM");
		assertEquals("NAME", sheet.getRow(0).getCell(1).getStringCellValue());
		// Row 0 is the header, so eleven data rows end at index 11.
		assertEquals(11, sheet.getLastRowNum());
		assertEquals(11.0, sheet.getRow(11).getCell(0).getNumericCellValue(), 0);

		// Three edits: row 1 (ID 1) is renamed, the row of ID 11 is dropped, and key 20 is
		// appended. Loading should give one update, one delete and one insert.
		sheet.getRow(1).getCell(1).setCellValue("Renamed");
		sheet.removeRow(sheet.getRow(11));
		Row added = sheet.createRow(12);
		added.createCell(0).setCellValue(20.0);
		added.createCell(1).setCellValue("Added");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		wb.write(out);
		// an upload that arrives in two parts, so that available() tells only of the first
		byte[] bytes = out.toByteArray();
		// The loader has to read to the end of the stream, because the first 512 bytes alone are
		// not a whole workbook.
		InputStream upload = new SequenceInputStream(new ByteArrayInputStream(bytes, 0, 512), new ByteArrayInputStream(bytes, 512, bytes.length - 512));
		// Both user arguments are user1, and each pending row below is checked to carry that user
		// as modifiedBy.
		AppContext.getInstance().getFileService().loadFromExcel("user1", "JUNIT", upload, "user1");

		List<RowDataObj> pending = TestData.rows(table, AppView.MODE_SHOW_MODIFIED);
		Map<String, RowDataObj> byAction = new HashMap<String, RowDataObj>();
		for (RowDataObj row : pending) {
			byAction.put(row.getAction(), row);
			assertEquals("user1", row.getModifiedBy());
		}
		assertEquals(3, pending.size());
		assertEquals("Renamed", byAction.get("U").getDataNew()[1]);
		// A delete keeps the old values in data, so the removed key 11 is read there.
		assertEquals(11.0, byAction.get("D").getData()[0]);
		assertEquals("Added", byAction.get("I").getDataNew()[1]);
	}

	@Test
	public void exportOfManyDatesAndChangesKeepsToTheStyleLimit() throws Exception {
		TestData.reset();
		try (Connection conn = AppContext.getInstance().getPoolDataSource().getConnection(); Statement stmt = conn.createStatement()) {
			// generate_series adds IDs 12 to 4100, each with its own date, so the export writes
			// 4100 data rows.
			stmt.execute("INSERT INTO JU_ITEM SELECT i, 'Item ' || i, i, DATE '2020-01-01' + i, 'A' FROM generate_series(12, 4100) i");
			// The audit trail columns copy the table's columns, then action, modified by and at,
			// accepted by and at, status and status time. Status M marks these 1000 updates of IDs
			// 1 to 1000 as pending.
			stmt.execute("INSERT INTO JU_ITEM_AT SELECT ID, 'Changed', PRICE, VALID_FROM, CAT, 'U', 'user1', NOW(), NULL, NULL, 'M', NOW() FROM JU_ITEM WHERE ID <= 1000");
		}
		// The .xls format caps a workbook at 4000 cell styles, so this many dated and changed
		// cells export only if styles are shared across cells.
		String fileName = AppContext.getInstance().getFileService().saveToExcel("JUNIT");
		Sheet sheet = new HSSFWorkbook(new FileInputStream(fileName)).getSheet("JU_ITEM");
		assertEquals(4100, sheet.getLastRowNum());
		// Row 1000 holds ID 1000, one of the changed rows, and shows its pending new name.
		assertEquals("Changed", sheet.getRow(1000).getCell(1).getStringCellValue());
	}
}
