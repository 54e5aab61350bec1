/*
 * Console check that asks the shared file service to save the HR application to Excel.
 */
package de.welritra.xmdm.test;

import de.welritra.xmdm.backend.AppContext;

public class TestExcel {

	public static void main(String[] args) {
		
		try {
			
			AppContext.getInstance().getFileService().saveToExcel("HR");
			
		} catch (Exception ex){
			ex.printStackTrace();
		}
		
	}

}
