/*
 * Common serializable supertype that the model classes here extend.
 */
package de.welritra.xmdm.model;

import java.io.Serializable;

public abstract class BaseObj implements Serializable {
	private static final long serialVersionUID = 1L;
}
