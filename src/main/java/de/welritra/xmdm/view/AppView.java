/*
 * Backs a page that shows one app's tables as tabs and pages each table's rows through a lazy data
 * model. The user can stage row changes (insert, update, delete) in an audit trail, accept or
 * reject staged changes, and validate and release the app. The page supplies appName, and getApp
 * and getTables load metadata lazily and cache it in the bean. activeTab picks the current
 * TableView, and onInitView or onTabChange pushes that table and the mode into rows. Row actions
 * stamp status codes, users and times on RowDataObj records, pass them to the data service and
 * report the outcome as FacesMessages.
 */
package de.welritra.xmdm.view;

import com.sun.faces.component.visit.FullVisitContext;

import de.welritra.xmdm.backend.AppContext;
import de.welritra.xmdm.backend.LogService;
import de.welritra.xmdm.backend.MetaDataService;
import de.welritra.xmdm.backend.XmdmException;
import de.welritra.xmdm.model.AppObj;
import de.welritra.xmdm.model.ColumnObj;
import de.welritra.xmdm.model.PkIdGenerator;
import de.welritra.xmdm.model.RowDataObj;
import de.welritra.xmdm.model.TableObj;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.faces.application.FacesMessage;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ManagedProperty;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;
import javax.faces.component.UIViewRoot;
import javax.faces.component.visit.VisitCallback;
import javax.faces.component.visit.VisitContext;
import javax.faces.component.visit.VisitResult;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;

import org.primefaces.component.datatable.DataTable;
import org.primefaces.component.tabview.TabView;
import org.primefaces.event.TabChangeEvent;
import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.StreamedContent;
import org.primefaces.model.UploadedFile;

@ManagedBean(name = "appView")
@ViewScoped
public class AppView implements Serializable{
	private static final long serialVersionUID = 1L;
	@ManagedProperty(value = "#{loginView}")
	private LoginView loginView;
	
	private String appName;
	private AppObj app;
	private List<TableView> tables;
	/**
	 * Transient, so it is null after the bean is deserialized; getMetaDataService fetches it again
	 * on first use, which is why callers must use the getter rather than the field.
	 */
	private transient MetaDataService metaDataService = null;
	private UploadedFile fileToUpload;
	/**
	 * Transient and rebuilt on every getFileToDownload call, so it never needs to survive
	 * serialization.
	 */
	private transient StreamedContent fileToDownload;
	/**
	 * Index into the tables list. It is only meaningful once getTables has loaded the list.
	 */
	private int activeTab = 0;
	/**
	 * Lazy model that the page's data table reads. It must be given the mode and the current table
	 * before it loads rows.
	 */
	private XmdmLazyDataModel rows = new XmdmLazyDataModel();
	private List<RowView> selectedRows;
	/**
	 * Input cells for a new row, built from the current table's columns; set to null on tab change
	 * so they are rebuilt for the new table.
	 */
	private ColumnView[] newColumnViews;
	
	/**
	 * Always one of the four strings below. isEditable and getColumns compare against them with
	 * equals, and getModes uses them as both value and label.
	 */
	private String mode = MODE_SHOW_ALL;
	public static String MODE_SHOW_ALL = "Show All";
	public static String MODE_SHOW_MODIFIED = "Show Modified";
	public static String MODE_SHOW_ACCEPTED = "Show Accepted";
	public static String MODE_SHOW_HISTORY = "Show History";
	/**
	 * Set to true only by validate when it returns no messages. Loading, adding, saving, deleting
	 * and releasing all set it back to false, so any new change needs a fresh validation.
	 */
	private boolean releaseOk;
	
	public void setLoginView(LoginView loginView) {
		this.loginView = loginView;
	}

	public String getAppName() {
		AppContext.getInstance().getLogService().printMessages("Get App Name: " + appName, LogService.MODE_DEBUG);
		return appName;
	}
	public void setAppName(String appName) {
		AppContext.getInstance().getLogService().printMessages("Set App Name: " + appName, LogService.MODE_DEBUG);
		this.appName = appName;
	}
	
	/**
	 * Fetched once and kept in the field; the first call after deserialization fetches it again.
	 */
	public MetaDataService getMetaDataService() throws XmdmException {
		if(metaDataService == null)
			metaDataService = AppContext.getInstance().getMetaDataService();
		return metaDataService;
	}
	
	/**
	 * Looks the app up by appName on the first call and expects exactly one match, otherwise it
	 * throws. The found object is kept, so later calls never reach the service.
	 */
	public AppObj getApp() throws XmdmException {
		if(app == null) {
			AppContext.getInstance().getLogService().printMessages("Get App Obj: " + appName, LogService.MODE_DEBUG);
			List<AppObj> appList = getMetaDataService().getAppProps(new String[] {appName});
			if(appList.size() != 1) throw new XmdmException("App: [" + appName + "] is not found.");
			app = appList.get(0);
		}
		return app;
	}
	
	/**
	 * If appName is null, it adds an error message and returns an empty list, so the load branch
	 * below is skipped. Otherwise the first call loads every table, loads each table's columns and
	 * wraps each in a TableView. Later calls leave tablesDb empty, so the loop adds nothing and
	 * the cached list is returned.
	 */
	public List<TableView> getTables() throws XmdmException {
		if(appName == null) {
			FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, "Error!", "WARNING: App Name is null!"));
			tables = new ArrayList<TableView>();
		}
		// Stays empty unless the list is being loaded now, which keeps repeated calls from adding
		// duplicate TableViews.
		List<TableObj> tablesDb = new ArrayList<TableObj>();
		if(tables == null) {
		    tablesDb = getMetaDataService().getTableList(appName);
		    tables = new ArrayList<TableView>();
		} 
		
		for(TableObj table: tablesDb) {
		    // One column query per table, so loading an app with n tables makes n + 1 service
		    // calls.
		    List<ColumnObj> columns = getMetaDataService().getColumnList(appName, table.getTblName());
		    table.setColumns(columns.toArray(new ColumnObj[columns.size()]));
		    TableView tv = new TableView(table);
		    tables.add(tv);
		}
		return tables;
	}

	public void loadFromExcel() {
		try  {
			if(fileToUpload != null) {
				// The upload stream and the app name go to the file service, and any failure there
				// lands in the catch below as an error message.
				AppContext.getInstance().getFileService().loadFromExcel(loginView.getUserName(), getAppName(), fileToUpload.getInputstream(), loginView.getUserName());
				FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_INFO, "Info", "Excel file is loaded!"));
			} else {
				FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, "Error!", "Please select file to load!"));
			}
		} catch (Exception ex) {
			AppContext.getInstance().getLogService().printMessages(ex, LogService.MODE_ERROR);
			FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, "Error!", ex.getMessage()));
		}
		// Reset whether the load succeeded, failed or had no file, so the next release needs a
		// fresh validation.
		releaseOk = false;
	}

	public UploadedFile getFileToUpload() {
			return fileToUpload;
	}

	/**
	 * With this normalisation loadFromExcel treats a missing part and an empty one alike as null.
	 * The null check comes first because getFileName is called on the object.
	 */
	public void setFileToUpload(UploadedFile fileToUpload) {
		// PrimeFaces' native uploader hands over a part with an empty file name when no file was chosen.
		this.fileToUpload = fileToUpload != null && fileToUpload.getFileName().isEmpty() ? null : fileToUpload;
	}

	/**
	 * The file service writes the workbook and returns its path; the file is then opened and
	 * wrapped as a download with the Excel MIME type and the file's base name. On failure
	 * fileToDownload keeps whatever it held before.
	 */
	public void saveToExcel() {
		try {
			
			String fileName = AppContext.getInstance().getFileService().saveToExcel(getAppName());
			InputStream stream = new FileInputStream(new File(fileName));
		    fileToDownload = new DefaultStreamedContent(stream, "application/vnd.ms-excel", new File(fileName).getName());
		} catch (Exception ex) {
			AppContext.getInstance().getLogService().printMessages(ex, LogService.MODE_ERROR);
			FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, "Error!", ex.getMessage()));
		}
	}
	
	/**
	 * Generates a new file on every call, so each evaluation of this property writes and opens
	 * another workbook.
	 */
	public StreamedContent getFileToDownload() {
		saveToExcel();
		return fileToDownload;
	}
	
	public String getMode() {
		return mode;
	}

	/**
	 * Null or empty input is ignored and the current mode stays. Otherwise the model gets the same
	 * mode, and sorting and paging are reset so stale sort state doesn't carry over.
	 */
	public void setMode(String mode) {
		if(mode != null && !mode.equals("")) {
			AppContext.getInstance().getLogService().printMessages("Set mode: " + mode, LogService.MODE_DEBUG);
			this.mode = mode;
			rows.setMode(mode);
			
			clearSort();
		}
	}

	public void clearSort() {
		AppContext.getInstance().getLogService().printMessages("Clear Sort", LogService.MODE_DEBUG);
		FacesContext context = FacesContext.getCurrentInstance();
		UIViewRoot root = context.getViewRoot();
		 
		// Every component whose id ends in "dataTable" is cast to DataTable, so that suffix must
		// only be used on DataTable components. Clearing sortBy and the sort column stops a sort
		// from the previous mode or tab being carried into the next lazy load, and the first row
		// goes back to the first page.
		root.visitTree(new FullVisitContext(context), new VisitCallback() {
			@Override
			public VisitResult visit(VisitContext context, UIComponent component) {
				// Matches by id suffix, so a table with id "dataTable" in any tab or naming
				// container is reset.
				if (component.getId().endsWith("dataTable")) {
						DataTable dt = (DataTable) component;
						AppContext.getInstance().getLogService().printMessages("Sort is set to null " + component.getNamingContainer().getClientId(), LogService.MODE_DEBUG);
						dt.setValueExpression("sortBy", null);
						dt.setSortColumn(null);
						dt.setFirst(0);
				}		
				// ACCEPT lets the visit go on into this component's children, so tables nested
				// anywhere in the view are reached.
				return VisitResult.ACCEPT;
			}
		});
	}

	public List<SelectItem> getModes() {
		List<SelectItem> res = new ArrayList<SelectItem>();
		res.add(new SelectItem(MODE_SHOW_ALL, MODE_SHOW_ALL));
		res.add(new SelectItem(MODE_SHOW_MODIFIED, MODE_SHOW_MODIFIED));
		res.add(new SelectItem(MODE_SHOW_ACCEPTED, MODE_SHOW_ACCEPTED));
		res.add(new SelectItem(MODE_SHOW_HISTORY, MODE_SHOW_HISTORY));
		return res;
	}
	
	/**
	 * Returns null when the app has no tables (or appName is null); otherwise the TableView at
	 * activeTab. The second getTables call returns the cached list.
	 */
	public TableView getCurrTable() throws XmdmException {
		if(getTables().size() == 0) return null;
		return getTables().get(activeTab);
	}
	
	/**
	 * Appends the system columns after the table's own columns. With 3 own columns and 2 system
	 * ones, the array has length 5 and the system columns sit at indices 3 and 4. In history mode
	 * each system column is switched visible on the object returned by the service. In other modes
	 * its visibility is left as returned.
	 */
	public ColumnObj[] getColumns() throws XmdmException {
	    TableObj currTable = getCurrTable() == null ? null : getCurrTable().getTable();
	    if(currTable == null) return new ColumnObj[0];
		ColumnObj[] columnsOld = currTable.getColumns();
		
		List<ColumnObj> system = getMetaDataService().getSystemColumns(currTable);
		
		ColumnObj[] columns = new ColumnObj[columnsOld.length + system.size()];
		System.arraycopy(columnsOld, 0, columns, 0, columnsOld.length);
		for(int i = 0; i < system.size(); i++) {
			columns[i + columnsOld.length] = system.get(i);
			if(mode.equals(MODE_SHOW_HISTORY)) {
				columns[i + columnsOld.length].setVisible(true);
			}
		}
		return columns;
	}
	
	public XmdmLazyDataModel getRows() throws XmdmException {
		return rows;
	}
	
	/**
	 * Finds the first table whose GUI name is contained in the tab title. With tables "Orders" and
	 * "Customers" and title "Customers", index 0 fails, activeTab becomes 1 and the loop breaks.
	 * The loop reads the tables field directly, so getTables must already have run.
	 */
	public void onTabChange(TabChangeEvent event) throws XmdmException {
		
		// Both belong to the previous table's columns and rows, so keeping them would feed another
		// table's data into addRecord or the bulk actions.
		newColumnViews = null;
		selectedRows = null;
		activeTab = 0;
		for(TableView table: tables) {
			if(event.getTab().getTitle().contains(table.getTable().getTblGuiName())) break;
			activeTab ++;
		}
		((TabView)event.getTab().getParent()).setActiveIndex(activeTab);
		
    	// Mode and table are set before clearSort, so the next lazy load sees the new table with
    	// no sort and starts from the first row.
    	rows.setMode(mode);
		rows.setTable(getCurrTable().getTable());
		clearSort();
	}
	
	/**
	 * Primes the lazy model for the first render. A null table is passed when the app has no
	 * tables, and getNewColumnViews then builds an empty form.
	 */
	public void onInitView() throws XmdmException {
		rows.setMode(mode);
    	if(getCurrTable() != null)
    		rows.setTable(getCurrTable().getTable());
    	else
    		rows.setTable(null);
	}

	
	public List<RowView> getSelectedRows() {
		return selectedRows;
	}

	public void setSelectedRows(List<RowView> selectedRows) {
		if(selectedRows == null)  {
			AppContext.getInstance().getLogService().printMessages("Set Selected Rows: Selected Rows are NULL", LogService.MODE_DEBUG);
		} else {
			AppContext.getInstance().getLogService().printMessages("Set Selected Rows " + selectedRows.size(), LogService.MODE_DEBUG);
		}
		
		
		this.selectedRows = selectedRows;
	}
	
	/**
	 * Accepts each selected row that is modified and was changed by another user; a user can't
	 * accept their own change. A row whose modifiedBy is null passes the user check. Skipped rows
	 * add one shared error message. For example, 3 selected rows with 1 unmodified give "(2)" plus
	 * that error. When nothing qualifies, the service is not called.
	 */
	public void accept() {
		try  {
			if(selectedRows == null) {
				FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, "Error!", "The rows to accept should be selected!"));
				return;
			}
			List<RowDataObj> acceptedList = new ArrayList<RowDataObj>();
			String message2 = "";
			for(RowView row: selectedRows) {
				if(!row.isModified() || loginView.getUserName().equals(row.getRowData().getModifiedBy())) {
					message2 = "Some selected rows are not modified or should be accepted by other user!";
					continue;
				}
				
				RowDataObj rowD = row.getRowData();
				// Taken per row, so rows in one batch can carry slightly different timestamps.
				Date currDate = new Date(System.currentTimeMillis());
				rowD.setAcceptedAt(currDate);
				rowD.setAcceptedBy(loginView.getUserName());
				rowD.setStatus("A");
				rowD.setStatusAt(currDate);
				acceptedList.add(rowD);
			}
			String message = "The rows are accepted: (" + acceptedList.size() + ")";
			if(acceptedList.size() == 0) {
				message = "Nothing to accept!";
			} else {
				// The true flag marks this batch as accepted; reject passes false with the same
				// list shape.
				AppContext.getInstance().getDataService().acceptRejectChanges(getCurrTable().getTable(), acceptedList, true);
			}

			FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_INFO, "Info", message));
			if(!message2.equals("")) {
				FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, "Error!", message2));
			}
			return;
		} catch (Exception ex) {
				AppContext.getInstance().getLogService().printMessages(ex, LogService.MODE_ERROR);
				FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, "Error!", ex.getMessage()));
			}
	}
	
	/**
	 * Rejects each selected row that is either modified or already accepted, so an accepted change
	 * can still be turned back. Only rows that are neither are skipped, with one shared error
	 * message.
	 */
	public void reject() {
		try  {
			if(selectedRows == null) {
				FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, "Error!", "The rows to reject should be selected!"));
				return;
			}
			List<RowDataObj> rejectedList = new ArrayList<RowDataObj>();
			String message2 = "";
			for(RowView row: selectedRows) {
				if(!row.isModified() && !row.isAccepted()) {
					message2 = "Some selected of rows are not modified!";
					continue;
				}
				
				RowDataObj rowD = row.getRowData();
				Date currDate = new Date(System.currentTimeMillis());
				// The accepted-at and accepted-by fields are reused to record who rejected the row
				// and when.
				rowD.setAcceptedAt(currDate);
				rowD.setAcceptedBy(loginView.getUserName());
				rowD.setStatus("R");
				rowD.setStatusAt(currDate);
				rejectedList.add(rowD);
			}
			String message = "The rows are rejected: (" + rejectedList.size() + ")";
			if(rejectedList.size() == 0) {
				message = "Nothing to reject!";
			} else {
				AppContext.getInstance().getDataService().acceptRejectChanges(getCurrTable().getTable(), rejectedList, false);
			}
			FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_INFO, "Info", message));
			if(!message2.equals("")) {
				FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, "Error!", message2));
			}
			return;
		} catch (Exception ex) {
				AppContext.getInstance().getLogService().printMessages(ex, LogService.MODE_ERROR);
				FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, "Error!", ex.getMessage()));
			}
	}
	
	/**
	 * Reads one value per column from newColumnViews, in column order. newColumnViews must have
	 * been built for the current table, otherwise the indices don't match columns. The primary key
	 * check runs before the required check, so a null key column reports the key message.
	 */
	public void addRecord() {
		try  {
			List<RowDataObj> changes = new ArrayList<RowDataObj>();
			
			RowDataObj insertRow = new RowDataObj();
			Date currDate = new Date(System.currentTimeMillis());
			ColumnObj[] columns = getCurrTable().getTable().getColumns();
			Object[] data = new Object[columns.length];
			
			
			for(int i = 0; i < newColumnViews.length; i++) {
				data[i] = newColumnViews[i].getNewValueObj();
				if(columns[i].isColPk() && data[i] == null) {
					throw new XmdmException("The primary key column should be filled: " + columns[i].getColGuiName());
				}
				if(columns[i].isColRequired() && data[i] == null) {
					throw new XmdmException("The column is required: " + columns[i].getColGuiName());
				}
			}
			// Old values are all null and the entered values are the new ones, which marks the row
			// as a pure insert; the key shown in the duplicate error is built from both arrays.
			insertRow.setData(new Object[data.length]);
			insertRow.setDataNew(data);
			
			// Checked before any field is stamped, so a duplicate key leaves nothing in the audit
			// trail.
			if(AppContext.getInstance().getDataService().isRowExists(getCurrTable().getTable(), insertRow)) {
				throw new XmdmException("The row with id is already exist: " + PkIdGenerator.getPk(insertRow.getData(), insertRow.getDataNew(), columns));
			}
			
			insertRow.setAction("I");
			insertRow.setModifiedAt(currDate);
			insertRow.setModifiedBy(loginView.getUserName());
			insertRow.setStatus("M");
			insertRow.setStatusAt(currDate);
			
			changes.add(insertRow);
			AppContext.getInstance().getDataService().updateAuditTrail(getCurrTable().getTable(), changes);
			releaseOk = false;
			String message = "Row is marked to add.";
			FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_INFO, "Info", message));
		} catch(Exception ex) {
			AppContext.getInstance().getLogService().printMessages(ex, LogService.MODE_ERROR);
			FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, "Error!", ex.getMessage()));
		}
	}
	
	
	/**
	 * Stages a delete for each selected row that is neither modified nor accepted; the others need
	 * a reject first and are reported with one shared error. releaseOk is reset even when no row
	 * qualified.
	 */
	public void delete() {
		try  {
			List<RowDataObj> changes = new ArrayList<RowDataObj>();
			if(selectedRows == null) {
				FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, "Error!", "The rows to delete should be selected!"));
				return;
			}
			String message2 = "";
			for(RowView row: selectedRows) {
				if(row.isModified() || row.isAccepted()) {
					message2 = "Some selected rows are modified or accepted! They can be deleted only after reject!";
					continue;
				}
				
				RowDataObj rowD = row.getRowData();
				Date currDate = new Date(System.currentTimeMillis());
				rowD.setAction("D");
				rowD.setModifiedAt(currDate);
				rowD.setModifiedBy(loginView.getUserName());
				rowD.setStatus("M");
				rowD.setStatusAt(currDate);
				changes.add(rowD);
			}
			String message = "Rows are marked to delete! (" + changes.size() + ")";
			if(changes.size() == 0) {
				message = "Nothing to reject!";
			} else {
				AppContext.getInstance().getDataService().updateAuditTrail(getCurrTable().getTable(), changes);
			}
			releaseOk = false;
			FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_INFO, "Info", message));
			if(!message2.equals("")) {
				FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, "Error!", message2));
			}
			return;
		} catch (Exception ex) {
				AppContext.getInstance().getLogService().printMessages(ex, LogService.MODE_ERROR);
				FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, "Error!", ex.getMessage()));
			}
	}
	
	/**
	 * Validation messages are shown as errors. Only an empty result sets releaseOk, and an
	 * exception clears it.
	 */
	public void validate() {
		try  {
			
			String[] results = AppContext.getInstance().getValidationService().validate(getApp());
			if(results.length != 0) {
				for(String res: results) {
					FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, "Error!", res));
				}
				releaseOk = false;
			} else {
				releaseOk = true;
				FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_INFO, "Info", "Validation is succeeded!"));
			}
			
		} catch (Exception ex) {
			AppContext.getInstance().getLogService().printMessages(ex, LogService.MODE_ERROR);
			FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, "Error!", ex.getMessage()));
			releaseOk = false;
		}
	}
	
	/**
	 * Each string the release service returns is shown as an info message, and an empty result
	 * means there was nothing to release. releaseOk is cleared afterwards either way.
	 */
	public void release() {
		try  {
			String[] results = AppContext.getInstance().getReleaseService().release(getApp());
			if(results.length != 0) {
				for(String res: results) {
					FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_INFO, "Info", res));
				}
			} else {
				FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_INFO, "Info", "There are no changes!"));
			}
			releaseOk = false;
		} catch (Exception ex) {
			AppContext.getInstance().getLogService().printMessages(ex, LogService.MODE_ERROR);
			FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, "Error!", ex.getMessage()));
			releaseOk = false;
		}
	}
	
	public boolean isReleaseOk() {
		return releaseOk;
	}

	/**
	 * Built once per table, from the columns of the table held by the lazy model, and kept until
	 * onTabChange clears it. With no table the array is empty.
	 */
	public ColumnView[] getNewColumnViews() {
		if(newColumnViews == null) {
			AppContext.getInstance().getLogService().printMessages("Init new column view. ", LogService.MODE_DEBUG);
			List<ColumnView> lst = new ArrayList<ColumnView>();
			ColumnObj[] columns = rows.getTable() == null ? new ColumnObj[0] : rows.getTable().getColumns();
			RowDataObj rowData = new RowDataObj();
			rowData.setData(new Object[columns.length]);
			rowData.setDataNew(new Object[columns.length]);
			for(int i = 0; i < columns.length; i++) {
				ColumnView columnView = new ColumnView();
				// All views share one RowDataObj with all-null old and new arrays, plus the full
				// column array; each view gets only its own column index.
				columnView.setRowData(rowData);
				columnView.setColumns(columns);
				columnView.setColumnIndex(i);
				lst.add(columnView);
			}
			newColumnViews = lst.toArray(new ColumnView[lst.size()]);
		}
		return newColumnViews;
	}

	/**
	 * Single-row form of accept, with the same rule. It throws instead of skipping, so an
	 * unmodified row or one the current user changed gets an error and nothing is sent.
	 */
	public void acceptRecord(RowView row) {
		try  {
			List<RowDataObj> acceptedList = new ArrayList<RowDataObj>();
				if(!row.isModified() || loginView.getUserName().equals(row.getRowData().getModifiedBy())) {
					throw new XmdmException("You cannot accept this row. The row should be accepted by other person or should contains modifications.");
				}
				
				RowDataObj rowD = row.getRowData();
				Date currDate = new Date(System.currentTimeMillis());
				rowD.setAcceptedAt(currDate);
				rowD.setAcceptedBy(loginView.getUserName());
				rowD.setStatus("A");
				rowD.setStatusAt(currDate);
				acceptedList.add(rowD);
			
			String message = "The rows is accepted.";
			
			AppContext.getInstance().getDataService().acceptRejectChanges(getCurrTable().getTable(), acceptedList, true);
			FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_INFO, "Info", message));
		} catch (Exception ex) {
				AppContext.getInstance().getLogService().printMessages(ex, LogService.MODE_ERROR);
				FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, "Error!", ex.getMessage()));
			}
	}
	
	/**
	 * Single-row form of delete. A modified or accepted row must be rejected first, otherwise
	 * nothing is staged.
	 */
	public void deleteRecord(RowView row) {
		try  {
			List<RowDataObj> changes = new ArrayList<RowDataObj>();
			if(row.isModified() || row.isAccepted()) {
				throw new XmdmException("You cannot delete modified or accepted row. You need reject it first.");
			}
				RowDataObj rowD = row.getRowData();
				Date currDate = new Date(System.currentTimeMillis());
				rowD.setAction("D");
				rowD.setModifiedAt(currDate);
				rowD.setModifiedBy(loginView.getUserName());
				rowD.setStatus("M");
				rowD.setStatusAt(currDate);
				changes.add(rowD);
			
			String message = "Row is marked to delete!";
			AppContext.getInstance().getDataService().updateAuditTrail(getCurrTable().getTable(), changes);
				releaseOk = false;
			FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_INFO, "Info", message));
		} catch (Exception ex) {
				AppContext.getInstance().getLogService().printMessages(ex, LogService.MODE_ERROR);
				FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, "Error!", ex.getMessage()));
			}
	}
	
	/**
	 * Stages an update only for a row that is neither modified nor accepted and whose new values
	 * differ from its old ones. A row with no differences is reported as an error.
	 */
	public void saveRecord(RowView row) {
		try  {
			List<RowDataObj> changedList = new ArrayList<RowDataObj>();
			if(row.isModified() || row.isAccepted()) {
				throw new XmdmException("You cannot modify modified or accepted row. You need reject it first.");
			}
			if(hasRowChanges(row)) {
				RowDataObj rowD = row.getRowData();
				Date currDate = new Date(System.currentTimeMillis());
				rowD.setAction("U");
				rowD.setModifiedAt(currDate);
				rowD.setModifiedBy(loginView.getUserName());
				rowD.setStatus("M");
				rowD.setStatusAt(currDate);
				changedList.add(rowD);
				
				String message = "The row is saved.";
				AppContext.getInstance().getDataService().updateAuditTrail(getCurrTable().getTable(), changedList);
				releaseOk = false;
				FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_INFO, "Info", message));
			} else {
				throw new XmdmException("There are no modifications.");
			}
		} catch (Exception ex) {
				AppContext.getInstance().getLogService().printMessages(ex, LogService.MODE_ERROR);
				FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, "Error!", ex.getMessage()));
			}
	}
	
	/**
	 * Compares old and new values slot by slot. With old ["A", 1] and new ["A", 2], slot 0 is
	 * equal, and in slot 1 1.equals(2) is false, so it returns true. Two nulls count as unchanged.
	 * newData must be at least as long as oldData.
	 */
	protected boolean hasRowChanges(RowView row) {
		Object[] oldData = row.getRowData().getData();
		Object[] newData = row.getRowData().getDataNew();
		for(int i=0; i < oldData.length; i++) {
			if(oldData[i] == null && newData[i] != null)
				return true;
			if(oldData[i] != null && newData[i] == null)
				return true;
			// Only reached when both sides are non-null or the old value is null and the new one
			// too, so equals is never called on null.
			if(oldData[i] != null && !oldData[i].equals(newData[i])) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Single-row form of reject. It refuses only a row that is neither modified nor accepted.
	 */
	public void rejectRecord(RowView row) {
		try  {
			List<RowDataObj> rejectedList = new ArrayList<RowDataObj>();
			if(!row.isModified() && !row.isAccepted()) {
				throw new XmdmException("You should modify row first.");
			}
			
			RowDataObj rowD = row.getRowData();
			Date currDate = new Date(System.currentTimeMillis());
			rowD.setAcceptedAt(currDate);
			rowD.setAcceptedBy(loginView.getUserName());
			rowD.setStatus("R");
			rowD.setStatusAt(currDate);
			rejectedList.add(rowD);
			String message = "The row is rejected";
			
			AppContext.getInstance().getDataService().acceptRejectChanges(getCurrTable().getTable(), rejectedList, false);
			FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_INFO, "Info", message));
		} catch (Exception ex) {
				AppContext.getInstance().getLogService().printMessages(ex, LogService.MODE_ERROR);
				FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, "Error!", ex.getMessage()));
			}
	}
	
	/**
	 * True for all modes except history, and false for any string outside the three editable
	 * modes.
	 */
	public boolean isEditable() {
		if(mode.equals(MODE_SHOW_ALL) || mode.equals(MODE_SHOW_MODIFIED) || mode.equals(MODE_SHOW_ACCEPTED)) {
			return true;
		} else return false; 
	}
	
	public String getUserName() {
		return loginView.getUserName();
	}
	
	/**
	 * Clears the login flag on the shared LoginView and returns the "logout" outcome for
	 * navigation.
	 */
	public String logout() {
		loginView.setLoggedIn(false);
		return "logout";
	}
	
}
