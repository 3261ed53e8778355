/*
 * A KeyModifiers window that shows itself once either constructor has finished setting up the
 * superclass.
 */
package com.evlalix.dw1.tools.ui;

import java.awt.Rectangle;

public class VisibleWindow extends KeyModifiers {
    public VisibleWindow(Rectangle location) throws Exception{
        super(location);
        setVisible(true);
    }
    
    public VisibleWindow() throws Exception {
        super();
        setVisible(true);
    }
}
