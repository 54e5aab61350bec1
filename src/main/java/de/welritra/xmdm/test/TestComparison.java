/*
 * Console check that runs FileServiceImpl.compareTables for the ADMIN application against a local
 * spreadsheet file and prints any exception.
 */
package de.welritra.xmdm.test;

import de.welritra.xmdm.backend.orcl.FileServiceImpl;

public class TestComparison {

	public static void main(String[] args) {
		
		try {
			
			String path = "C:/Users/testuser/Downloads/ADMIN_2015-09-06_03_42_08_testuser.xls";
			FileServiceImpl.compareTables("ADMIN", path, "user1");
			
		} catch (Exception e){
			e.printStackTrace();
		}

	}

}
