package de.welritra.xmdm.model;

import java.util.Date;

/**
 * One row of a table: data holds the current values, dataNew the pending ones, both in the order
 * of the table's columns. The other fields are the row's audit trail columns.
 */
public class RowDataObj extends BaseObj {
	
	private static final long serialVersionUID = 1L;
	
	private Object[] data;
	private Object[] dataNew;
	private String action;
	private String modifiedBy;
	private Date modifiedAt;
	private String acceptedBy;
	private Date acceptedAt;
	private String status;
	private Date statusAt;
	
	public Object[] getData() {
		return data;
	}
	public void setData(Object[] data) {
		this.data = data;
	}
	public Object[] getDataNew() {
		return dataNew;
	}
	public void setDataNew(Object[] dataNew) {
		this.dataNew = dataNew;
	}
	public String getAction() {
		return action;
	}
	public void setAction(String action) {
		this.action = action;
	}
	public String getModifiedBy() {
		return modifiedBy;
	}
	public void setModifiedBy(String modifiedBy) {
		this.modifiedBy = modifiedBy;
	}
	public Date getModifiedAt() {
		return modifiedAt;
	}
	public void setModifiedAt(Date modifiedAt) {
		this.modifiedAt = modifiedAt;
	}
	public String getAcceptedBy() {
		return acceptedBy;
	}
	public void setAcceptedBy(String acceptedBy) {
		this.acceptedBy = acceptedBy;
	}
	public Date getAcceptedAt() {
		return acceptedAt;
	}
	public void setAcceptedAt(Date acceptedAt) {
		this.acceptedAt = acceptedAt;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public Date getStatusAt() {
		return statusAt;
	}
	public void setStatusAt(Date statusAt) {
		this.statusAt = statusAt;
	}
	
}
