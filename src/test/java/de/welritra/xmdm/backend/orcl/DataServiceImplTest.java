/*
 * Exercises the data service on the JUNIT fixture, which TestData.reset reloads before each test,
 * so every case starts from eleven rows with IDs 1 to 11. The tests cover paging, sorting and
 * filtering of row data, recording inserts, updates and deletes as pending audit trail entries,
 * accepting and rejecting them, the key check for new rows, and lookup lists whose SQL takes
 * parameters from a row.
 */
package de.welritra.xmdm.backend.orcl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.welritra.xmdm.backend.AppContext;
import de.welritra.xmdm.backend.DataService;
import de.welritra.xmdm.backend.XmdmException;
import de.welritra.xmdm.model.ColumnObj;
import de.welritra.xmdm.model.RowDataObj;
import de.welritra.xmdm.model.SelectionItemObj;
import de.welritra.xmdm.model.TableObj;
import de.welritra.xmdm.view.AppView;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class DataServiceImplTest {
	private DataService data;
	private TableObj table;

	@Before
	public void setUp() throws Exception {
		// Reloading first means changes recorded by an earlier test never show up in the counts
		// here.
		TestData.reset();
		data = AppContext.getInstance().getDataService();
		table = TestData.table();
	}

	/**
	 * Counts all rows of the given mode with no filters.
	 */
	private int count(String mode) throws Exception {
		return data.getRowDataCount(table, null, mode);
	}

	@Test
	public void pagesFollowEachOtherWithoutOverlap() throws Exception {
		List<RowDataObj> first = data.getRowData(table, 0, 10, null, null, null, AppView.MODE_SHOW_ALL);
		// Offset 10 with a page size of 10 over eleven rows leaves exactly one row, ID 11, on the
		// second page.
		List<RowDataObj> second = data.getRowData(table, 10, 10, null, null, null, AppView.MODE_SHOW_ALL);
		assertEquals(10, first.size());
		// IDs come back as Double, since the assertion compares boxed objects and 1.0 only equals
		// a Double.
		assertEquals(1.0, first.get(0).getData()[0]);
		assertEquals(1, second.size());
		assertEquals(11.0, second.get(0).getData()[0]);
		assertEquals(11, count(AppView.MODE_SHOW_ALL));
	}

	@Test
	public void sortsAndFiltersOnTextNumberAndDate() throws Exception {
		// Names are zero-padded to two digits, so the text sort puts Item 11 first when
		// descending.
		List<RowDataObj> desc = data.getRowData(table, 0, 10, "NAME", "DESC", null, AppView.MODE_SHOW_ALL);
		assertEquals("Item 11", desc.get(0).getData()[1]);
		// a sort field with no order sorts ascending
		assertEquals("Item 01", data.getRowData(table, 0, 10, "NAME", null, null, AppView.MODE_SHOW_ALL).get(0).getData()[1]);

		Map<String, Object> filters = new HashMap<String, Object>();
		// The filter value is a LIKE pattern matched regardless of case: lower-case item 0%
		// matches Item 01 to Item 09, nine rows.
		filters.put("NAME", "item 0%");
		assertEquals(9, data.getRowDataCount(table, filters, AppView.MODE_SHOW_ALL));
		// Filters combine. Among those nine rows, price is ID * 10, so only ID 1 with price 10 has
		// a price whose text starts with 1.
		filters.put("PRICE", "1%");
		assertEquals(1, data.getRowData(table, 0, 10, null, null, filters, AppView.MODE_SHOW_ALL).size());
		filters.clear();
		// Date columns are filtered on their text form, so a pattern on the month and day part
		// works; only ID 4 matches here.
		filters.put("VALID_FROM", "%-01-05");
		assertEquals(4.0, data.getRowData(table, 0, 10, null, null, filters, AppView.MODE_SHOW_ALL).get(0).getData()[0]);

		// a pending change is found by its new value
		data.updateAuditTrail(table, Collections.singletonList(TestData.change("U", TestData.item(1, "Item 01", 10), TestData.item(1, "Renamed", 10), "user1")));
		// REN% can only match the pending new value Renamed, since the current name of ID 1 is
		// still Item 01.
		filters.put("NAME", "REN%");
		// VALID_FROM is dropped because it matched only ID 4 and would exclude the renamed row, ID
		// 1.
		filters.remove("VALID_FROM");
		assertEquals(1, data.getRowDataCount(table, filters, AppView.MODE_SHOW_ALL));

		// Filter keys are checked against the table's column names, and a key that names no column
		// raises IllegalArgumentException.
		filters.put("NAME) OR (1=1", "%");
		try {
			data.getRowDataCount(table, filters, AppView.MODE_SHOW_ALL);
			fail("a filter on an unknown column must be refused");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void auditTrailHoldsInsertUpdateAndDelete() throws Exception {
		// Three pending changes: an insert of key 12 whose old values are all null, an update of
		// ID 1 and a delete of ID 2.
		data.updateAuditTrail(table, Arrays.asList(
				TestData.change("I", null, new Object[] {12.0, "New", null, null, "A"}, "user1"),
				TestData.change("U", TestData.item(1, "Item 01", 10), TestData.item(1, "Changed", 10), "user1"),
				TestData.change("D", TestData.item(2, "Item 02", 20), null, "user1")));

		assertEquals(3, count(AppView.MODE_SHOW_MODIFIED));
		// Each change counts once as modified. In show-all mode the insert adds a twelfth row
		// while the deleted row is still listed, so 11 + 1 = 12.
		assertEquals(12, count(AppView.MODE_SHOW_ALL));
		HashSet<String> actions = new HashSet<String>();
		for (RowDataObj row : TestData.rows(table, AppView.MODE_SHOW_MODIFIED)) {
			actions.add(row.getAction());
			assertEquals("user1", row.getModifiedBy());
			if (row.getAction().equals("U")) {
				assertEquals("Item 01", row.getData()[1]);
				assertEquals("Changed", row.getDataNew()[1]);
			}
			if (row.getAction().equals("I")) {
				// TestData.change gives an insert an all-null data array, so the 12.0 seen here is
				// filled in by the service when it reads the row back.
				assertEquals("the key of a new row stands in data too", 12.0, row.getData()[0]);
			}
		}
		assertEquals(new HashSet<String>(Arrays.asList("I", "U", "D")), actions);
		assertEquals("D", data.getRowDataHistory(table, 0, 10, "ACTION", null, null).get(0).getAction());
		for (RowDataObj row : data.getRowDataHistory(table, 0, 10, null, null, null)) {
			if (row.getAction().equals("I")) {
				assertNull("an empty number stays empty in the history", row.getData()[2]);
			}
		}
	}

	@Test
	public void acceptedAndRejectedChangesLeaveThePendingList() throws Exception {
		// Two pending updates, on ID 1 and on ID 3.
		data.updateAuditTrail(table, Arrays.asList(
				TestData.change("U", TestData.item(1, "Item 01", 10), TestData.item(1, "One", 10), "user1"),
				TestData.change("U", TestData.item(3, "Item 03", 30), TestData.item(3, "Three", 30), "user1")));
		// Read once before any decision, so pending.get(1) still names the second change after the
		// first has been accepted.
		List<RowDataObj> pending = TestData.rows(table, AppView.MODE_SHOW_MODIFIED);

		TestData.decide(table, pending.get(0), true, "user2");
		// Accepting moves one entry from modified to accepted, leaving one of each.
		assertEquals(1, count(AppView.MODE_SHOW_ACCEPTED));
		assertEquals(1, count(AppView.MODE_SHOW_MODIFIED));
		assertEquals("user2", TestData.rows(table, AppView.MODE_SHOW_ACCEPTED).get(0).getAcceptedBy());

		TestData.decide(table, pending.get(1), false, "user2");
		assertEquals(0, count(AppView.MODE_SHOW_MODIFIED));
		// an accepted change can still be rejected
		TestData.decide(table, TestData.rows(table, AppView.MODE_SHOW_ACCEPTED).get(0), false, "user2");
		assertEquals(0, count(AppView.MODE_SHOW_ACCEPTED));
		// The rejected entries remain in the history, so it counts two, while no unaccepted
		// entries are left.
		assertEquals(2, data.getRowDataHistoryCount(table, null));
		assertEquals(0, data.getCountUnacceptedEntires(table));
	}

	@Test
	public void keyIsTakenByARowOrAPendingInsert() throws Exception {
		// ID 1 is an existing row, so an insert with that key is reported as existing.
		assertTrue(data.isRowExists(table, TestData.change("I", null, TestData.item(1, "x", 1), "user1")));
		RowDataObj insert = TestData.change("I", null, TestData.item(12, "x", 1), "user1");
		assertFalse(data.isRowExists(table, insert));
		data.updateAuditTrail(table, Collections.singletonList(insert));
		// Once recorded, the pending insert of key 12 blocks that key; rejecting it frees the key
		// again.
		assertTrue(data.isRowExists(table, insert));
		TestData.decide(table, TestData.rows(table, AppView.MODE_SHOW_MODIFIED).get(0), false, "user1");
		assertFalse(data.isRowExists(table, insert));
	}

	@Test
	public void lookupBindsTheRowsValuesAndChecksItsSettings() throws Exception {
		// This is the table's own column array, so the setting changes below alter the table
		// object, which setUp rebuilds for each test.
		ColumnObj[] cols = table.getColumns();
		// the current value is bound before the new one
		assertEquals(1, data.getSelectionItems(cols, TestData.item(1, "x", 500), TestData.item(1, "x", 50), 4).size());
		// With an all-null new row, the current price of 500 becomes the lookup parameter and the
		// list grows past one entry; the second entry is value B with label Dear.
		List<SelectionItemObj> both = data.getSelectionItems(cols, TestData.item(1, "x", 500), new Object[5], 4);
		assertEquals("Dear", both.get(1).getLabel());
		assertEquals("B", both.get(1).getValue());
		// Asking for column 1, NAME, gives an empty list.
		assertTrue(data.getSelectionItems(cols, TestData.item(1, "x", 500), new Object[5], 1).isEmpty());

		// A parameter that names no column of the table is refused with XmdmException.
		cols[4].setLkpSqlParamLst(new String[] {"COST"});
		assertLookupRefused(cols, "Lookup Column for Parameter COST is not found.");
		// The parameter is still COST, yet the label message comes back, so the label check is met
		// before the parameter check.
		cols[4].setLkpSqlLabel(null);
		assertLookupRefused(cols, "Lookup Label for Column Category should be filled.");
	}

	private void assertLookupRefused(ColumnObj[] cols, String message) {
		try {
			// Passes all-null rows, so any refusal comes from the column settings rather than from
			// the values.
			data.getSelectionItems(cols, new Object[5], new Object[5], 4);
			fail(message);
		} catch (XmdmException ex) {
			assertEquals(message, ex.getMessage());
		}
	}
}
