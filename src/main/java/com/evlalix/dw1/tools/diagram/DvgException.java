/*
 * Checked exception that Symbol throws when symbol source holds an unknown child tag or condition.
 */
package com.evlalix.dw1.tools.diagram;

public class DvgException extends Exception {

    public DvgException() {
    }

    public DvgException(String message) {
        super(message);
    }   
}
