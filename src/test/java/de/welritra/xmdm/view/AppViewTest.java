/*
 * Drives AppView and LoginView the way the JSF page does, against the reloaded JUNIT fixture and a
 * mocked FacesContext installed as the current instance. Messages the views add are captured from
 * that mock, and tests assert on the detail of the last one. Views are built per user through a
 * LoginView that carries only a user name, which is set before AppView's onInitView loads the
 * app's tables, columns and rows.
 */
package de.welritra.xmdm.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import de.welritra.xmdm.backend.AppContext;
import de.welritra.xmdm.backend.orcl.TestData;
import de.welritra.xmdm.model.TableObj;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.application.Application;
import javax.faces.application.FacesMessage;
import javax.faces.component.UIViewRoot;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.render.RenderKit;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.primefaces.component.datatable.DataTable;
import org.primefaces.model.SortOrder;
import org.primefaces.model.UploadedFile;

/**
 * The jobs of the app page, through AppView and LoginView as the page calls them, on the app JUNIT.
 */
public class AppViewTest {
	private FacesContext faces;

	/**
	 * FacesContext.setCurrentInstance is protected, so this nested subclass exposes it to install
	 * the mock; the class is never instantiated.
	 */
	abstract static class Current extends FacesContext {
		static void set(FacesContext context) {
			setCurrentInstance(context);
		}
	}

	@Before
	public void setUp() throws Exception {
		TestData.reset();
		faces = mock(FacesContext.class);
		// Makes FacesContext.getCurrentInstance return the mock to the views under test.
		Current.set(faces);
	}

	private String lastMessage() {
		ArgumentCaptor<FacesMessage> message = ArgumentCaptor.forClass(FacesMessage.class);
		// Fails unless at least one global message was added. getValue returns the latest capture.
		verify(faces, atLeastOnce()).addMessage(isNull(), message.capture());
		return message.getValue().getDetail();
	}

	private static AppView view(String user) throws Exception {
		LoginView login = new LoginView();
		login.setUserName(user);
		AppView view = new AppView();
		// Wired by hand, as the managed property would be, and onInitView runs only after both the
		// login and the app name are set.
		view.setLoginView(login);
		view.setAppName("JUNIT");
		view.onInitView();
		return view;
	}

	private static List<RowView> rows(AppView view, String mode) throws Exception {
		view.getRows().setMode(mode);
		// Loads the first 10 rows in the mode just set, unsorted and unfiltered, as the data table
		// would request them.
		return view.getRows().load(0, 10, null, SortOrder.UNSORTED, null);
	}

	private static int pending(AppView view) throws Exception {
		TableObj table = view.getCurrTable().getTable();
		// Counts pending changes straight from the data service rather than through the view.
		return AppContext.getInstance().getDataService().getRowDataCount(table, null, AppView.MODE_SHOW_MODIFIED);
	}

	@Test
	public void loginKeepsTheUsersAppsOrShowsWhyNot() throws Exception {
		LoginView login = new LoginView();
		login.setUserName("user1");
		login.setPassword("wrong");
		login.login();
		assertFalse(login.isLoggedIn());
		assertEquals("User Name/Password pair is not correct!", lastMessage());
		login.setPassword("test");
		login.login();
		assertTrue(login.isLoggedIn());
		assertTrue(login.getApps().stream().anyMatch(app -> app.getAppGuiName().equals("Unit Tests")));
	}

	@Test
	public void addRecordNeedsANewKey() throws Exception {
		AppView view = view("user1");
		ColumnView[] fields = view.getNewColumnViews();
		fields[1].setNewValue("New");
		view.addRecord();
		assertEquals("The primary key column should be filled: Id", lastMessage());
		fields[0].setNewValue("1");
		// Key 1 is taken by a fixture row, while 12 is free, so the third attempt records a
		// pending insert.
		view.addRecord();
		assertEquals("The row with id is already exist: 1", lastMessage());
		fields[0].setNewValue("12");
		view.addRecord();
		assertEquals("Row is marked to add.", lastMessage());
		assertEquals(1, pending(view));
	}

	@Test
	public void editIsSavedAndAcceptedByAnotherUser() throws Exception {
		AppView user1 = view("user1");
		RowView row = rows(user1, AppView.MODE_SHOW_ALL).get(0);
		user1.saveRecord(row);
		assertEquals("There are no modifications.", lastMessage());
		row.getColumnViews()[1].setNewValue("Changed");
		// A new value marks the cell with style modified before anything is saved.
		assertEquals("modified", row.getColumnViews()[1].getStyle());
		user1.saveRecord(row);
		assertEquals("The row is saved.", lastMessage());

		RowView changed = rows(user1, AppView.MODE_SHOW_MODIFIED).get(0);
		assertEquals("modified", changed.getStyle());
		assertEquals("Changed", changed.getColumnValue("NAME"));
		user1.acceptRecord(changed);
		// user1 made this change, so that user may not accept it, and may not edit or delete the
		// row while it is pending.
		assertTrue(lastMessage().startsWith("You cannot accept this row."));
		user1.saveRecord(changed);
		assertTrue(lastMessage().startsWith("You cannot modify modified or accepted row."));
		user1.deleteRecord(changed);
		assertTrue(lastMessage().startsWith("You cannot delete modified or accepted row."));
		user1.validate();
		// Validation fails for user1 because the change is not yet accepted.
		assertFalse(user1.isReleaseOk());

		AppView user2 = view("user2");
		user2.acceptRecord(rows(user2, AppView.MODE_SHOW_MODIFIED).get(0));
		assertEquals("The rows is accepted.", lastMessage());
		assertEquals("accepted", rows(user2, AppView.MODE_SHOW_ACCEPTED).get(0).getStyle());
		user2.validate();
		assertTrue(user2.isReleaseOk());
		RowView other = rows(user2, AppView.MODE_SHOW_ALL).get(1);
		other.getColumnViews()[1].setNewValue("Other");
		user2.saveRecord(other);
		assertFalse("an edit saved after validate needs a new validate", user2.isReleaseOk());
		// Release applies only the accepted change of ID 1. The later edit of the second row stays
		// pending, so the message counts one update.
		user2.release();
		assertEquals("JU_ITEM Updated: 1", lastMessage());
		assertFalse(user2.isReleaseOk());
		assertEquals("Changed", rows(user2, AppView.MODE_SHOW_ALL).get(0).getColumnValue("NAME"));
	}

	@Test
	public void appWithoutTablesShowsNoColumns() throws Exception {
		AppView view = new AppView();
		view.setAppName("JU_EMPTY");
		view.onInitView();
		// An app without tables gives empty arrays and a zero row count instead of failing, even
		// with no LoginView set.
		assertEquals(0, view.getColumns().length);
		assertEquals(0, view.getNewColumnViews().length);
		assertEquals(0, view.getRows().getRowCount());
	}

	@Test
	public void selectedRowsAreDeletedThenRejected() throws Exception {
		AppView view = view("user1");
		view.delete();
		// Deleting with nothing selected only posts a message.
		assertEquals("The rows to delete should be selected!", lastMessage());
		List<RowView> all = rows(view, AppView.MODE_SHOW_ALL);
		view.setSelectedRows(Arrays.asList(all.get(0), all.get(1)));
		view.delete();
		assertEquals("Rows are marked to delete! (2)", lastMessage());
		assertEquals(2, pending(view));

		List<RowView> deleted = rows(view, AppView.MODE_SHOW_MODIFIED);
		assertEquals("deleted", deleted.get(0).getStatusLbl());
		view.setSelectedRows(deleted);
		view.accept();
		assertEquals("Some selected rows are not modified or should be accepted by other user!", lastMessage());
		// The author may not accept the deletes but may reject them, which clears both pending
		// entries.
		view.reject();
		assertEquals(0, pending(view));
	}

	@Test
	public void unknownSortAndFilterColumnsAreDropped() throws Exception {
		AppView view = view("user1");
		Map<String, Object> filters = new HashMap<String, Object>();
		filters.put("NOPE", "x");
		filters.put("NAME", "%1%");
		List<RowView> rows = view.getRows().load(0, 10, "NOPE", SortOrder.ASCENDING, filters);
		// The unknown sort column is ignored and the unknown filter key is removed from the
		// caller's map. NAME %1% matches Item 01, Item 10 and Item 11.
		assertEquals(3, rows.size());
		assertFalse(filters.containsKey("NOPE"));
	}

	@Test
	public void modeChangeStartsAtTheFirstPage() throws Exception {
		DataTable table = new DataTable();
		table.setId("dataTable");
		table.setFirst(10);
		// Stubbed so the data table component can run outside a request. setMode must find it
		// under the view root by the id dataTable and put it back to the first row.
		when(faces.getAttributes()).thenReturn(new HashMap<Object, Object>());
		when(faces.getExternalContext()).thenReturn(mock(ExternalContext.class));
		when(faces.getApplication()).thenReturn(mock(Application.class));
		when(faces.getRenderKit()).thenReturn(mock(RenderKit.class));
		UIViewRoot root = new UIViewRoot();
		root.getChildren().add(table);
		when(faces.getViewRoot()).thenReturn(root);
		view("user1").setMode(AppView.MODE_SHOW_MODIFIED);
		assertEquals(0, table.getFirst());
	}

	@Test
	public void loadTakesAChosenWorkbookOnly() throws Exception {
		AppView view = view("user1");
		UploadedFile upload = mock(UploadedFile.class);
		// An empty file name stands for no file chosen.
		when(upload.getFileName()).thenReturn("");
		view.setFileToUpload(upload);
		view.loadFromExcel();
		assertEquals("Please select file to load!", lastMessage());

		HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream(AppContext.getInstance().getFileService().saveToExcel("JUNIT")));
		wb.getSheet("JU_ITEM").getRow(1).getCell(1).setCellValue("Renamed");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		wb.write(out);
		when(upload.getFileName()).thenReturn("JUNIT.xls");
		// The workbook differs from the table in one cell, so loading records exactly one pending
		// change.
		when(upload.getInputstream()).thenReturn(new ByteArrayInputStream(out.toByteArray()));
		view.setFileToUpload(upload);
		view.loadFromExcel();
		assertEquals("Excel file is loaded!", lastMessage());
		assertEquals(1, pending(view));
	}
}
