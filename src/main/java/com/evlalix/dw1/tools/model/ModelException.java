package com.evlalix.dw1.tools.model;

/**
 * Exception thrown by the model package.
 */
public class ModelException extends Exception {

	/**
	 * Carries only a message, with no cause attached.
	 */
	public ModelException(String txt) {
		super(txt);
	}
}
