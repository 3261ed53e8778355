/*
 * Supplies labels by index and the owning DVGDocument.
 */
package com.evlalix.dw1.tools.diagram;

public interface ParentProvider {
        public String getLabel(int index);
        public DVGDocument getParent();
    }
