/*
 * Runs the release cycle on JUNIT. Changes are recorded through the data service by user1, checked
 * by the validation service, accepted by user2, and then applied to the table by the release
 * service, which returns one message per table and action. setUp reloads the fixture and reads the
 * app, so each test begins with eleven rows and an empty audit trail.
 */
package de.welritra.xmdm.backend.orcl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.welritra.xmdm.backend.AppContext;
import de.welritra.xmdm.backend.DataService;
import de.welritra.xmdm.backend.XmdmException;
import de.welritra.xmdm.model.AppObj;
import de.welritra.xmdm.model.RowDataObj;
import de.welritra.xmdm.model.TableObj;
import de.welritra.xmdm.view.AppView;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class ReleaseServiceImplTest {
	private DataService data;
	private TableObj table;
	private AppObj app;

	@Before
	public void setUp() throws Exception {
		TestData.reset();
		data = AppContext.getInstance().getDataService();
		table = TestData.table();
		app = AppContext.getInstance().getMetaDataService().getAppProps(new String[] {"JUNIT"}).get(0);
	}

	private String[] validate() throws Exception {
		return AppContext.getInstance().getValidationService().validate(app);
	}

	private String[] release() throws Exception {
		return AppContext.getInstance().getReleaseService().release(app);
	}

	/**
	 * Accepts every pending change as user2, a different user from user1, who made them.
	 */
	private void acceptAll() throws Exception {
		for (RowDataObj row : TestData.rows(table, AppView.MODE_SHOW_MODIFIED)) {
			TestData.decide(table, row, true, "user2");
		}
	}

	@Test
	public void validateThenReleaseAppliesTheAcceptedChanges() throws Exception {
		data.updateAuditTrail(table, Arrays.asList(
				TestData.change("I", null, TestData.item(12, "New", 120), "user1"),
				TestData.change("U", TestData.item(1, "Item 01", 10), TestData.item(1, "Changed", 15), "user1"),
				TestData.change("D", TestData.item(2, "Item 02", 20), null, "user1")));
		String[] messages = validate();
		assertEquals(1, messages.length);
		// Unaccepted entries come back as a message instead of an exception, so readiness to
		// release means an empty message array.
		assertTrue(messages[0], messages[0].contains("contains 3 unaccepted entries"));

		acceptAll();
		assertEquals(0, validate().length);
		// One message for each of the three accepted changes, in the order deleted, inserted,
		// updated.
		assertArrayEquals(new String[] {"JU_ITEM Deleted: 1", "JU_ITEM Inserted: 1", "JU_ITEM Updated: 1"}, release());

		List<RowDataObj> rows = TestData.rows(table, AppView.MODE_SHOW_ALL);
		// Eleven rows: ID 2 was deleted and ID 12 inserted, so in ID order index 1 is now ID 3 and
		// index 10 is ID 12.
		assertEquals(11, rows.size());
		assertEquals("Changed", rows.get(0).getData()[1]);
		assertEquals(15.0, rows.get(0).getData()[2]);
		assertEquals(3.0, rows.get(1).getData()[0]);
		assertEquals(12.0, rows.get(10).getData()[0]);
		for (RowDataObj row : rows) {
			// Released rows read back as plain table rows with no audit status.
			assertNull(row.getStatus());
		}
		List<RowDataObj> history = data.getRowDataHistory(table, 0, 10, null, null, null);
		assertEquals(3, history.size());
		// The history keeps all three entries, now with status P, and a second release finds
		// nothing accepted, so it returns no messages.
		assertEquals("P", history.get(0).getStatus());
		assertEquals(0, release().length);
	}

	@Test
	public void failedReleaseChangesNothing() throws Exception {
		// the delete would succeed, the insert of an existing key fails: both are rolled back
		data.updateAuditTrail(table, Arrays.asList(
				TestData.change("D", TestData.item(2, "Item 02", 20), null, "user1"),
				TestData.change("I", null, TestData.item(3, "Again", 30), "user1")));
		acceptAll();
		try {
			release();
			fail("an insert of an existing key must fail");
		} catch (XmdmException expected) {
		}
		assertEquals("the deleted row is back", "Item 02", TestData.rows(table, AppView.MODE_SHOW_ALL).get(1).getData()[1]);
		// Both entries are still accepted after the rollback, so they remain waiting for a
		// release.
		assertEquals(2, data.getRowDataCount(table, null, AppView.MODE_SHOW_ACCEPTED));
	}
}
