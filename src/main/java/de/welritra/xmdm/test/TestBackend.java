/*
 * Console check of the backend. It logs in through the shared AppContext, then walks the metadata
 * service from the application names that login returns down to each application's tables and each
 * table's columns, printing names at every level.
 */
package de.welritra.xmdm.test;

import de.welritra.xmdm.backend.AppContext;
import de.welritra.xmdm.model.AppObj;
import de.welritra.xmdm.model.ColumnObj;
import de.welritra.xmdm.model.TableObj;

import java.util.List;

public class TestBackend {

	public static void main(String[] args) {

		try {
			
			AppContext appCtx = AppContext.getInstance();
			
			String[] apps = appCtx.getLoginService().login("user1", "test");
			for (String app : apps) {
				System.out.println(app);
			}
			
			List<AppObj> appsProps = appCtx.getMetaDataService().getAppProps(apps);
			
			for (AppObj appProps : appsProps) {
				System.out.println(appProps.getAppName());
				System.out.println(appProps.getAppGuiName());
				System.out.println(appProps.getAppDesc());

				// Tables, and columns further down, are looked up by the application's internal
				// name, not the display name printed above.
				List<TableObj> tbls = appCtx.getMetaDataService().getTableList(appProps.getAppName());
				
				for (TableObj tbl: tbls) {
				
					System.out.println(tbl.getTblName());
				
					List<ColumnObj> cols = appCtx.getMetaDataService().getColumnList(appProps.getAppName(), tbl.getTblName());

					for (ColumnObj col: cols) {
				
						System.out.println(col.getColName());
					}
				}

			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

}
