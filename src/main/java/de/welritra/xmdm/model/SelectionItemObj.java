package de.welritra.xmdm.model;

/**
 * One choice of a column's lookup: the label shown and the value stored.
 */
public class SelectionItemObj extends BaseObj {
	
	private static final long serialVersionUID = 1L;
	
	private String label;
	private Object value;
	
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public Object getValue() {
		return value;
	}
	public void setValue(Object value) {
		this.value = value;
	}
	
}
