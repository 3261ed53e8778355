package com.evlalix.dw1.tools.ui;

import com.evlalix.dw1.tools.Capabilities;
import com.evlalix.dw1.tools.Toolbox;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;

/**
 * An abstract JCheckBoxMenuItem used to represent various correlated
 * attributes, like capabilities and windows.
 */
public abstract class ToggleMenuItem extends JCheckBoxMenuItem implements ActionListener
{
    /**
     * Constructor.
     */
    public ToggleMenuItem(String title, boolean isSelected)
    {
        super(title, isSelected);
        // The item listens to itself, so every click runs perform through actionPerformed.
        addActionListener(this);
    }

    /**
     * Performs the action specified by the menu item.
     */
    public void actionPerformed(ActionEvent e)
    {
        // Any exception from perform is shown to the user here instead of propagating out of the
        // event handler.
        try
        {
            this.perform();
        }
        catch (Exception ex)
        {
            Toolbox.showException(ex);
        }
    }

    /**
     * Performs the action specified by the menu item.
     */
    abstract void perform() throws Exception;

    /**
     * Refreshes the state of this menu item.  By default, does nothing.
     */
    public void refreshState()
    {
        // By default, do nothing.
    }

    /**
     * A menu item for selecting a KeyModifiers.
     */
    public static class WindowMenuItem extends ToggleMenuItem
    {
        // Private instance variables
        private KeyModifiers window;

        /**
         * Constructor.
         */
        public WindowMenuItem(KeyModifiers window, boolean isSelected)
        {
            super(window.getTitle(), isSelected);
            this.window = window;
        }

        /**
         * Performs the action specified by the menu item.
         */
        void perform() throws Exception
        {
            // Restores an iconified window before raising it, so the window is visible when
            // brought to the front. It then becomes the active frame.
            if (window.getState() == Frame.ICONIFIED)
            {
                window.setState(Frame.NORMAL);
            }
            window.toFront();
            FrameManager.getInstance().setActiveFrame(window);
        }
    }

    /**
     * A menu item for selecting a capability.
     */
    public static class CapabilityMenuItem extends ToggleMenuItem
    {
        // Private instance variables
        private int capabilityValue;

        /**
         * Constructor.
         */
        public CapabilityMenuItem(String title, int capabilityValue)
        {
            super(title, capabilityValue == Capabilities.currentCapability());
            this.capabilityValue = capabilityValue;
        }

        /**
         * Performs the action specified by the menu item.
         */
        void perform() throws Exception
        {
            // The check mark toggles on its own when clicked. refreshState brings it back in line
            // with Capabilities.currentCapability.
            Capabilities.setCapability(capabilityValue);
        }

        /**
         * Refreshes the state of this menu item from the current capability.
         */
        public void refreshState()
        {
            setState(capabilityValue == Capabilities.currentCapability());
        }
    }

    /**
     * A menu item for selecting the "DemoSFD" option.
     */
    public static class DemoSfdMenuItem extends ToggleMenuItem
    {
        /**
         * Constructor.
         */
        public DemoSfdMenuItem()
        {
            super(Toolbox.getString("MENU_DEMO_SFD"), Capabilities.isDemoSfd());
        }

        /**
         * Performs the action specified by the menu item.
         */
        void perform() throws Exception
        {
            // Toggles from the stored option, not from the check mark, so a stale mark cannot set
            // the wrong value.
            Capabilities.setDemoSfd(!Capabilities.isDemoSfd());
        }

        /**
         * Refreshes the state of this menu item from the "DemoSFD" option.
         */
        public void refreshState()
        {
            setState(Capabilities.isDemoSfd());
        }
    }
}
