/*
 * Collects the messages that block an application's release, each check returning its own list.
 * For each table the metadata service lists for the application, the data service is asked how
 * many audit entries are unaccepted, and a message is added when the count is above zero. The
 * acceptance messages come first, then those of checkPk, all merged into one array, which is empty
 * when no check adds a message.
 */
package de.welritra.xmdm.backend.orcl;

import de.welritra.xmdm.backend.AppContext;
import de.welritra.xmdm.backend.ValidationService;
import de.welritra.xmdm.backend.XmdmException;
import de.welritra.xmdm.model.AppObj;
import de.welritra.xmdm.model.TableObj;

import java.util.ArrayList;
import java.util.List;

public class ValidationServiceImpl implements ValidationService {

	@Override
	public String[] validate(AppObj app) throws XmdmException {
		List<String> res = new ArrayList<String>(); 
		res.addAll(checkAccepted(app));
		res.addAll(checkPk(app));
		return res.toArray(new String[res.size()]);
	}
	
	protected List<String> checkAccepted(AppObj app) throws XmdmException {
		List<String> res = new ArrayList<String>();
		List<TableObj> tblList = AppContext.getInstance().getMetaDataService().getTableList(app.getAppName());
		for (TableObj tbl:tblList) {
			int cnt = AppContext.getInstance().getDataService().getCountUnacceptedEntires(tbl);
			if (cnt > 0) {
				// Each message names the table by display order, GUI name and database name, and
				// gives the count.
				res.add("Table "+tbl.getTblDisplayOrder()+". "+tbl.getTblGuiName()+"/"+tbl.getTblName()+" contains "+cnt+" unaccepted entries. Please accept them before release.");  
			}
		}
		return res;
	}


	protected List<String> checkPk(AppObj app) throws XmdmException {
		List<String> res = new ArrayList<String>();
		return res;
	}

}
