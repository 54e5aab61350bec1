/*
 * Console check of lookup lists. It loads the ADMIN application's table list and the column list
 * for one configuration table, then attaches those columns to the matching TableObj. It fetches
 * rows from the data service and prints the selection items produced for the first row.
 */
package de.welritra.xmdm.test;

import de.welritra.xmdm.backend.AppContext;
import de.welritra.xmdm.model.ColumnObj;
import de.welritra.xmdm.model.RowDataObj;
import de.welritra.xmdm.model.SelectionItemObj;
import de.welritra.xmdm.model.TableObj;
import de.welritra.xmdm.view.AppView;

import java.util.List;

public class TestLookup {

	public static void main(String[] args) {
		
		try {
			
			String tblName = "XMDM.XMDM_CONF_COLUMN";
			
			List<TableObj> tables = AppContext.getInstance().getMetaDataService().getTableList("ADMIN");
			List<ColumnObj> cols = AppContext.getInstance().getMetaDataService().getColumnList("ADMIN", tblName);
			
			TableObj table = null;
			// The table has to be in the list, because table is used after the loop without a null
			// check.
			for (int i =0; i< tables.size(); i++) {
				if (tables.get(i).getTblName().equals(tblName))
				{
					table = tables.get(i);
					break;
				}
			}
			
			table.setColumns(cols.toArray(new ColumnObj[cols.size()]));
			
			List<RowDataObj> rowDataList = AppContext.getInstance().getDataService().getRowData(table, 0, 10, null,
					null, null, AppView.MODE_SHOW_ALL);
			
			// The data service has to return at least one row here.
			RowDataObj row = rowDataList.get(0);
			
			// The same column list is passed again, together with the row's new and current data
			// arrays.
			List<SelectionItemObj> lst = AppContext.getInstance().getDataService().getSelectionItems(cols.toArray(new ColumnObj[cols.size()]), row.getDataNew(),
					row.getData(), 1);
			
			for (SelectionItemObj item: lst) {
				System.out.println(item.getLabel() + " - " + item.getValue());
			}
			
			
			
		} catch (Exception ex){
			ex.printStackTrace();
		}

	}

}
