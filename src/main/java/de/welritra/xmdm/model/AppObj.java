/*
 * Serializable holder for one application's descriptive metadata: an internal name, a display
 * name, a description and a help link, each a plain string stored as given with no checks or
 * defaults.
 */
package de.welritra.xmdm.model;

public class AppObj extends BaseObj {
	
	private static final long serialVersionUID = 1L;
	
	private String appName;
	private String appGuiName;
	private String appDesc;
	private String helpLink;
	
	public String getAppName() {
		return appName;
	}
	
	public void setAppName(String appName) {
		this.appName = appName;
	}
	
	public String getAppGuiName() {
		return appGuiName;
	}
	
	public void setAppGuiName(String appGuiName) {
		this.appGuiName = appGuiName;
	}
	
	public String getAppDesc() {
		return appDesc;
	}
	
	public void setAppDesc(String appDesc) {
		this.appDesc = appDesc;
	}

	public String getHelpLink() {
		return helpLink;
	}

	public void setHelpLink(String helpLink) {
		this.helpLink = helpLink;
	}
	

}
