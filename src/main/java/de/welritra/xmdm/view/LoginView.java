/*
 * Holds one session's login state. login() sends the bound user name and password to the login
 * service to get the names of the apps the user may open, loads those apps' properties from the
 * metadata service, and only then marks the session as logged in.
 */
package de.welritra.xmdm.view;

import de.welritra.xmdm.backend.AppContext;
import de.welritra.xmdm.backend.XmdmException;
import de.welritra.xmdm.model.AppObj;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.faces.application.FacesMessage;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.SessionScoped;
import javax.faces.context.FacesContext;

/**
 * Session-scoped login. AuthorizationFilter reads it from the session as "loginView", AppView gets
 * it as a managed property. After a login it holds the apps the user may open.
 */
@ManagedBean(name = "loginView")
@SessionScoped
public class LoginView implements Serializable{
	private static final long serialVersionUID = 1L;
	
	private String userName;
	private String password;
	private boolean loggedIn;
	/**
	 * Starts as an empty list rather than null, so getApps can be iterated before any login; a
	 * failed login also resets it to a new empty list.
	 */
	private List<AppObj> apps = new ArrayList<AppObj>();
	
	public void login() {
		try {
			String[] appNames = AppContext.getInstance().getLoginService().login(userName, password);
			apps = AppContext.getInstance().getMetaDataService().getAppProps(appNames);
			// Set last, so an XmdmException from either service call never reaches this line and
			// the catch block leaves loggedIn false.
			loggedIn = true;
		} catch (XmdmException ex) {
			loggedIn = false;
			apps = new ArrayList<AppObj>();
			// A null client id makes the message global to the page rather than tied to one input,
			// and the detail carries the service's own text, which AppViewTest reads back.
			FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, "Error!", ex.getMessage()));
		}
	}
	
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public boolean isLoggedIn() {
		return loggedIn;
	}
	public void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}
	public List<AppObj> getApps() {
		return apps;
	}
}
