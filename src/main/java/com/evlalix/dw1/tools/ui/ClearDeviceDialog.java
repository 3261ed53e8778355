/*
 * Shows a modal dialog of checkboxes that choose which parts of a device to clear or reset to
 * defaults, and then applies the chosen operations on a background thread. The constructor builds
 * and shows the dialog. Every button and checkbox reports to actionPerformed, which applies
 * shortcut selections and dependency rules and then calls updateEnabledStates. That method
 * unchecks composite options whose prerequisites are no longer checked, and enables OK only while
 * something is selected. On OK, performClear saves the dialog position, asks for confirmation when
 * user data, the FBE program or connections would be lost, and starts a thread that reads the
 * checkbox states and applies them to the device's user data, FBE and firmware.
 */
package com.evlalix.dw1.tools.ui;

import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.model.Device;
import com.evlalix.dw1.tools.model.FBE;
import com.evlalix.dw1.tools.model.Firmware;
import com.evlalix.dw1.tools.model.UserData;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The dialog is its own listener for every button and checkbox, so all interaction goes through
 * actionPerformed, which tells events apart by their source component.
 */
public class ClearDeviceDialog extends JDialog implements ActionListener {
   /**
    * Owner of this dialog, and also the owner of the password prompt and the clear confirmation;
    * performClear checks it for a diagram view to refit after default graphics load.
    */
   private Frame parentFrame;
   /**
    * Device whose data is cleared; its supportsFbe and hasSetupParms answers decide which options
    * are enabled and which ones the shortcuts select.
    */
   private Device device;

   /**
    * Shortcut buttons that only change checkbox selections; nothing on the device changes until OK
    * is pressed.
    */
   private JButton setAllButton;
   private JButton resetAllButton;
   private JButton clearLogButton;
   private JButton defaultsButton;
   private JButton allGraphicsButton;
   /**
    * One checkbox per clearable item. Each is unchecked when created, and performClear reads its
    * state on the clearing thread after the dialog closes.
    */
   private JCheckBox clearNameBox;
   private JCheckBox clearPasswordBox;
   private JCheckBox clearGroupBox;
   private JCheckBox clearOpPanelNameBox;
   private JCheckBox clearOpPanelPasswordBox;
   private JCheckBox clearLogBox;
   private JCheckBox clearFbeProgramBox;
   private JCheckBox defaultFbeProgramBox;
   private JCheckBox clearDevGraphicsBox;
   private JCheckBox clearFbeGraphicsBox;
   private JCheckBox clearNotesBox;
   private JCheckBox clearBorderBox;
   private JCheckBox clearFbRenamesBox;
   private JCheckBox clearParmRenamesBox;
   private JCheckBox clearParmRescalesBox;
   private JCheckBox clearParmEnumsBox;
   private JCheckBox loadDefaultGraphicsBox;
   private JCheckBox clearExtConnsBox;
   private JCheckBox clearOpPanelDataBox;
   private JCheckBox defaultSystemBox;
   private JCheckBox defaultCommsServerBox;
   private JCheckBox setupParmsBox;
   private JButton cancelButton;
   private JButton okButton;

   /**
    * Opens the dialog without preselecting the setup parameters option.
    */
   public ClearDeviceDialog(Frame frame, Device device, boolean withDefaultsSelected) {
      this(frame, device, withDefaultsSelected, false);
   }

   /**
    * The dialog is modal and setVisible(true) is the last step, so this constructor does not
    * return until the dialog has been disposed by OK, Cancel or the window close button.
    */
   public ClearDeviceDialog(Frame frame, Device device, boolean withDefaultsSelected, boolean selectSetupParms) {
      super(frame);
      parentFrame = frame;
      this.device = device;

      setTitle(Toolbox.getString("CLEAR_DEV_DIALOG_TITLE"));
      setModal(true);
      setResizable(false);
      setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
      setBackground(UiUtils.TAB_BACKGROUND);
      // Restores the last position saved by performClear, falling back to (40, 60) the first time.
      // Cancel does not save the position.
      setLocation(Toolbox.prefs.getInt("DeviceClearDialog-x", 40), Toolbox.prefs.getInt("DeviceClearDialog-y", 60));

      setAllButton = new JButton(Toolbox.getString("BUTTON_SET_ALL"));
      setAllButton.addActionListener(this);
      resetAllButton = new JButton(Toolbox.getString("BUTTON_RESET_ALL"));
      resetAllButton.addActionListener(this);
      clearLogButton = new JButton(Toolbox.getString("BUTTON_CLEAR_LOG"));
      clearLogButton.addActionListener(this);
      // The defaults shortcut gets a different label when the device has no FBE, because
      // selectDefaults then leaves the FBE program and connection boxes alone.
      defaultsButton = new JButton(Toolbox.getString(device.supportsFbe() ? "BUTTON_DEFAULTS" : "BUTTON_DEFAULT_GRAPHICS"));
      defaultsButton.addActionListener(this);
      allGraphicsButton = new JButton(Toolbox.getString("BUTTON_ALL_GRAPHICS"));
      allGraphicsButton.addActionListener(this);

      clearNameBox = new JCheckBox(Toolbox.getString("CB_CLEAR_NAME"),false);
      clearNameBox.addActionListener(this);
      clearPasswordBox = new JCheckBox(Toolbox.getString("CB_CLEAR_PASSWORD"),false);
      clearPasswordBox.addActionListener(this);
      clearGroupBox = new JCheckBox(Toolbox.getString("CB_CLEAR_GROUP"),false);
      clearGroupBox.addActionListener(this);
      clearOpPanelNameBox = new JCheckBox(Toolbox.getString("CB_CLEAR_OP_PANEL_NAME"),false);
      clearOpPanelNameBox.addActionListener(this);
      clearOpPanelPasswordBox = new JCheckBox(Toolbox.getString("CB_CLEAR_OP_PANEL_PASSWORD"),false);
      clearOpPanelPasswordBox.addActionListener(this);
      clearLogBox = new JCheckBox(Toolbox.getString("CB_CLEAR_LOG"),false);
      clearLogBox.addActionListener(this);
      clearFbeProgramBox = new JCheckBox(Toolbox.getString("CB_CLEAR_FBE_PROGRAM"),false);
      clearFbeProgramBox.addActionListener(this);
      defaultFbeProgramBox = new JCheckBox(Toolbox.getString("CB_DEFAULT_FBE_PROGRAM"),false);
      // The default FBE program option can only be chosen on devices that support an FBE. The
      // set-all and defaults shortcuts also check supportsFbe before selecting it.
      defaultFbeProgramBox.setEnabled(device.supportsFbe());
      defaultFbeProgramBox.addActionListener(this);
      clearDevGraphicsBox = new JCheckBox(Toolbox.getString("CB_CLEAR_DEV_GRAPHICS"),false);
      clearDevGraphicsBox.addActionListener(this);
      clearFbeGraphicsBox = new JCheckBox(Toolbox.getString("CB_CLEAR_FBE_GRAPHICS"),false);
      clearFbeGraphicsBox.addActionListener(this);
      clearNotesBox = new JCheckBox(Toolbox.getString("CB_CLEAR_NOTES"),false);
      clearNotesBox.addActionListener(this);
      clearBorderBox = new JCheckBox(Toolbox.getString("CB_CLEAR_BORDER"),false);
      clearBorderBox.addActionListener(this);
      clearFbRenamesBox = new JCheckBox(Toolbox.getString("CB_CLEAR_FB_RENAMES"),false);
      clearFbRenamesBox.addActionListener(this);
      clearParmRenamesBox = new JCheckBox(Toolbox.getString("CB_CLEAR_PARM_RENAMES"),false);
      clearParmRenamesBox.addActionListener(this);
      clearParmRescalesBox = new JCheckBox(Toolbox.getString("CB_CLEAR_PARM_RESCALES"),false);
      clearParmRescalesBox.addActionListener(this);
      clearParmEnumsBox = new JCheckBox(Toolbox.getString("CB_CLEAR_PARM_ENUMS"),false);
      clearParmEnumsBox.addActionListener(this);
      loadDefaultGraphicsBox = new JCheckBox(Toolbox.getString("CB_LOAD_DEFAULT_GRAPHICS"),false);
      loadDefaultGraphicsBox.addActionListener(this);
      clearExtConnsBox = new JCheckBox(Toolbox.getString("CB_CLEAR_EXT_CONNS"),false);
      clearExtConnsBox.addActionListener(this);
      clearOpPanelDataBox = new JCheckBox(Toolbox.getString("CB_CLEAR_OP_PANEL_DATA"),false);
      clearOpPanelDataBox.addActionListener(this);
      defaultSystemBox = new JCheckBox(Toolbox.getString("CB_DEFAULT_SYSTEM"),false);
      defaultSystemBox.addActionListener(this);
      defaultCommsServerBox = new JCheckBox(Toolbox.getString("CB_DEFAULT_COMMS_SERVER"),false);
      defaultCommsServerBox.addActionListener(this);
      setupParmsBox = new JCheckBox(Toolbox.getString("CB_SETUP_PARMS"),false);
      setupParmsBox.addActionListener(this);
      // Setup parameters can only be loaded when the device has them. Every path that selects this
      // box checks hasSetupParms first, except reset-all, which only unchecks it.
      setupParmsBox.setEnabled(device.hasSetupParms());

      okButton = new JButton(Toolbox.getString("BUTTON_OK"));
      okButton.addActionListener(this);
      // Enter activates OK, which goes through the same performClear path as a click.
      getRootPane().setDefaultButton(okButton);
      cancelButton = new JButton(Toolbox.getString("BUTTON_CANCEL"));
      cancelButton.addActionListener(this);

      // Preselection happens after every checkbox exists, because selectDefaults touches many of
      // them. It comes before updateEnabledStates, which then enables OK for the preselected
      // items.
      if (withDefaultsSelected) {
         selectDefaults();
      }
      // The setup parameters request is ignored for devices without setup parameters, so the
      // disabled box never starts out checked.
      if (selectSetupParms && device.hasSetupParms()) {
         setupParmsBox.setSelected(true);
      }

      // Each group is a vertical box with a titled border and 5-pixel padding. Struts of 5 pixels
      // separate related boxes, and 15-pixel struts set off the composite "default" options from
      // the boxes they depend on.
      Box leftBox = new Box(BoxLayout.Y_AXIS);
      leftBox.add(clearNameBox);
      leftBox.add(Box.createVerticalStrut(5));
      leftBox.add(clearPasswordBox);
      leftBox.add(Box.createVerticalStrut(5));
      leftBox.add(clearGroupBox);
      leftBox.add(Box.createVerticalStrut(5));
      leftBox.add(clearOpPanelNameBox);
      leftBox.add(Box.createVerticalStrut(5));
      leftBox.add(clearOpPanelPasswordBox);
      leftBox.add(Box.createVerticalGlue());
      leftBox.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(Toolbox.getString("LABEL_BASE_DATA")),
                                                           BorderFactory.createEmptyBorder(5, 5, 5, 5)));

      Box deviceLogBox = new Box(BoxLayout.Y_AXIS);
      deviceLogBox.add(clearLogBox);
      deviceLogBox.add(Box.createVerticalGlue());
      deviceLogBox.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(Toolbox.getString("LABEL_DEVICE_LOG")),
                                                                BorderFactory.createEmptyBorder(5, 5, 5, 5)));

      Box fbeBox = new Box(BoxLayout.Y_AXIS);
      fbeBox.add(clearFbeProgramBox);
      fbeBox.add(Box.createVerticalStrut(15));
      fbeBox.add(defaultFbeProgramBox);
      fbeBox.add(Box.createVerticalGlue());
      fbeBox.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(Toolbox.getString("LABEL_FBE_PROGRAM")),
                                                          BorderFactory.createEmptyBorder(5, 5, 5, 5)));

      Box graphicsBox = new Box(BoxLayout.Y_AXIS);
      graphicsBox.add(clearDevGraphicsBox);
      graphicsBox.add(Box.createVerticalStrut(5));
      graphicsBox.add(clearFbeGraphicsBox);
      graphicsBox.add(Box.createVerticalStrut(5));
      graphicsBox.add(clearNotesBox);
      graphicsBox.add(Box.createVerticalStrut(5));
      graphicsBox.add(clearBorderBox);
      graphicsBox.add(Box.createVerticalStrut(5));
      graphicsBox.add(clearFbRenamesBox);
      graphicsBox.add(Box.createVerticalStrut(5));
      graphicsBox.add(clearParmRenamesBox);
      graphicsBox.add(Box.createVerticalStrut(5));
      graphicsBox.add(clearParmRescalesBox);
      graphicsBox.add(Box.createVerticalStrut(5));
      graphicsBox.add(clearParmEnumsBox);
      graphicsBox.add(Box.createVerticalStrut(15));
      graphicsBox.add(loadDefaultGraphicsBox);
      graphicsBox.add(Box.createVerticalGlue());
      graphicsBox.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(Toolbox.getString("LABEL_GRAPHICS_ETC")),
                                                               BorderFactory.createEmptyBorder(5, 5, 5, 5)));

      Box connsBox = new Box(BoxLayout.Y_AXIS);
      connsBox.add(clearExtConnsBox);
      connsBox.add(Box.createVerticalGlue());
      connsBox.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(Toolbox.getString("LABEL_CONNS")),
                                                            BorderFactory.createEmptyBorder(5, 5, 5, 5)));

      Box panelBox = new Box(BoxLayout.Y_AXIS);
      panelBox.add(clearOpPanelDataBox);
      panelBox.add(Box.createVerticalGlue());
      panelBox.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(Toolbox.getString("LABEL_PANEL")),
                                                            BorderFactory.createEmptyBorder(5, 5, 5, 5)));

      Box paramsBox = new Box(BoxLayout.Y_AXIS);
      paramsBox.add(defaultSystemBox);
      paramsBox.add(Box.createVerticalStrut(5));
      paramsBox.add(defaultCommsServerBox);
      paramsBox.add(Box.createVerticalStrut(15));
      paramsBox.add(setupParmsBox);
      paramsBox.add(Box.createVerticalGlue());
      paramsBox.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(Toolbox.getString("LABEL_PARAMETERS_ETC")),
                                                             BorderFactory.createEmptyBorder(5, 5, 5, 5)));

      // Vertical glue splits the shortcut column: set-all and reset-all stay at the top, and the
      // log, defaults and graphics shortcuts are pushed to the bottom.
      Box shortcutsBox = new Box(BoxLayout.Y_AXIS);
      shortcutsBox.add(setAllButton);
      shortcutsBox.add(Box.createVerticalStrut(10));
      shortcutsBox.add(resetAllButton);
      shortcutsBox.add(Box.createVerticalGlue());
      shortcutsBox.add(clearLogButton);
      shortcutsBox.add(Box.createVerticalStrut(10));
      shortcutsBox.add(defaultsButton);
      shortcutsBox.add(Box.createVerticalStrut(10));
      shortcutsBox.add(allGraphicsButton);
      shortcutsBox.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(Toolbox.getString("LABEL_SHORTCUTS")),
                                                                BorderFactory.createEmptyBorder(5, 5, 5, 5)));

      // The layout is three columns, laid out left to right: shortcuts, then base data, log, FBE,
      // connections and panel, then graphics and parameters.
      Box middleBox = new Box(BoxLayout.Y_AXIS);
      middleBox.add(leftBox);
      middleBox.add(Box.createVerticalStrut(10));
      middleBox.add(deviceLogBox);
      middleBox.add(Box.createVerticalStrut(10));
      middleBox.add(fbeBox);
      middleBox.add(Box.createVerticalStrut(10));
      middleBox.add(connsBox);
      middleBox.add(Box.createVerticalStrut(10));
      middleBox.add(panelBox);
      middleBox.add(Box.createVerticalGlue());

      Box rightBox = new Box(BoxLayout.Y_AXIS);
      rightBox.add(graphicsBox);
      rightBox.add(Box.createVerticalStrut(10));
      rightBox.add(paramsBox);
      rightBox.add(Box.createVerticalGlue());

      Box columnsBox = new Box(BoxLayout.X_AXIS);
      columnsBox.add(shortcutsBox);
      columnsBox.add(Box.createHorizontalStrut(15));
      columnsBox.add(middleBox);
      columnsBox.add(Box.createHorizontalStrut(15));
      columnsBox.add(rightBox);
      columnsBox.add(Box.createHorizontalGlue());
      columnsBox.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

      Box buttonsBox = new Box(BoxLayout.X_AXIS);
      buttonsBox.add(Box.createHorizontalGlue());
      buttonsBox.add(cancelButton);
      buttonsBox.add(Box.createHorizontalStrut(10));
      buttonsBox.add(okButton);
      buttonsBox.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));

      Container contentPane = getContentPane();
      contentPane.setLayout(new BorderLayout());
      contentPane.add(columnsBox, BorderLayout.CENTER);
      contentPane.add(buttonsBox, BorderLayout.SOUTH);

      // Must follow the creation of okButton, which it enables or disables. It also unchecks any
      // composite option whose prerequisites the preselection left unchecked.
      updateEnabledStates();

      pack();
      // pack sizes the dialog to the boxes before it is shown, and the dialog is not resizable
      // afterwards.
      setVisible(true);
   }

   /**
    * Handles every button and checkbox. Apart from OK and Cancel, each branch ends with
    * updateEnabledStates, so the composite-option rules and the OK button state are recomputed
    * after every click.
    */
   public void actionPerformed(ActionEvent evt) {
      if (evt.getSource() == okButton){
         // performClear only starts the work on its own thread, so dispose runs straight away,
         // while the clearing thread may still be reading checkbox states.
         performClear();
         dispose();
      }
      else if (evt.getSource() == cancelButton) {
         dispose();
      }
      else if (evt.getSource() == setAllButton) {
         clearNameBox.setSelected(true);
         clearPasswordBox.setSelected(true);
         clearGroupBox.setSelected(true);
         clearOpPanelNameBox.setSelected(true);
         // The op panel password box is only auto-selected when no password is set. An existing
         // password can only be cleared through the checkbox branch below, which asks for it
         // first.
         if (!hasPassword()) {
            clearOpPanelPasswordBox.setSelected(true);
         }
         clearLogBox.setSelected(true);
         clearFbeProgramBox.setSelected(true);
         clearDevGraphicsBox.setSelected(true);
         clearFbeGraphicsBox.setSelected(true);
         // The default FBE program box is skipped on devices without an FBE, matching its disabled
         // state.
         if (device.supportsFbe()) {
            defaultFbeProgramBox.setSelected(true);
         }
         clearNotesBox.setSelected(true);
         clearBorderBox.setSelected(true);
         clearFbRenamesBox.setSelected(true);
         clearParmRenamesBox.setSelected(true);
         clearParmRescalesBox.setSelected(true);
         clearParmEnumsBox.setSelected(true);
         loadDefaultGraphicsBox.setSelected(true);
         clearExtConnsBox.setSelected(true);
         clearOpPanelDataBox.setSelected(true);
         defaultSystemBox.setSelected(true);
         defaultCommsServerBox.setSelected(true);
         if (device.hasSetupParms()) {
            setupParmsBox.setSelected(true);
         }
         updateEnabledStates();
      }
      else if (evt.getSource() == clearLogButton) {
         // Only adds the log box to the current selection; other boxes keep their state.
         clearLogBox.setSelected(true);
         updateEnabledStates();
      }
      else if (evt.getSource() == defaultsButton) {
         // Adds the default selection to whatever is already checked without unchecking anything,
         // so this differs from reset-all followed by defaults.
         selectDefaults();
         updateEnabledStates();
      }
      else if (evt.getSource() == allGraphicsButton) {
         selectGraphics();
         updateEnabledStates();
      }
      else if (evt.getSource() == resetAllButton) {
         // Unchecks every box, including the disabled ones. After this, updateEnabledStates
         // disables OK.
         clearNameBox.setSelected(false);
         clearPasswordBox.setSelected(false);
         clearGroupBox.setSelected(false);
         clearOpPanelNameBox.setSelected(false);
         clearOpPanelPasswordBox.setSelected(false);
         clearLogBox.setSelected(false);
         clearFbeProgramBox.setSelected(false);
         defaultFbeProgramBox.setSelected(false);
         clearDevGraphicsBox.setSelected(false);
         clearFbeGraphicsBox.setSelected(false);
         clearNotesBox.setSelected(false);
         clearBorderBox.setSelected(false);
         clearFbRenamesBox.setSelected(false);
         clearParmRenamesBox.setSelected(false);
         clearParmRescalesBox.setSelected(false);
         clearParmEnumsBox.setSelected(false);
         loadDefaultGraphicsBox.setSelected(false);
         clearExtConnsBox.setSelected(false);
         clearOpPanelDataBox.setSelected(false);
         defaultSystemBox.setSelected(false);
         defaultCommsServerBox.setSelected(false);
         setupParmsBox.setSelected(false);
         updateEnabledStates();
      }
      else if (evt.getSource() == loadDefaultGraphicsBox) {
         clearDevGraphicsBox.setSelected(true);
         clearFbeGraphicsBox.setSelected(true);
         clearNotesBox.setSelected(true);
         clearBorderBox.setSelected(true);
         clearFbRenamesBox.setSelected(true);
         clearParmRenamesBox.setSelected(true);
         clearParmRescalesBox.setSelected(true);
         clearParmEnumsBox.setSelected(true);
         clearOpPanelDataBox.setSelected(true);
         updateEnabledStates();
      }
      else if (evt.getSource() == defaultFbeProgramBox) {
         clearFbeProgramBox.setSelected(true);
         clearExtConnsBox.setSelected(true);
         updateEnabledStates();
      }
      else if (evt.getSource() == clearOpPanelPasswordBox) {
         // Clearing an existing op panel password requires entering it first
         if (clearOpPanelPasswordBox.isSelected() && hasPassword()) {
            // The stored op panel password is the firmware unit string. The box stays checked only
            // if the entered text equals it exactly; a cancelled prompt returns null and counts as
            // a mismatch.
            String currentPassword = device.getFirmware().getUnit();
            String enteredPassword = PasswordDialog.promptPasswordTitled(parentFrame, Toolbox.getString("TITLE_ENTER_EXISTING_PASSWORD"));
            if (enteredPassword == null || !enteredPassword.equals(currentPassword)) {
               // A beep and an unchecked box are the only feedback for a wrong or cancelled
               // password.
               Toolkit.getDefaultToolkit().beep();
               clearOpPanelPasswordBox.setSelected(false);
            }
         }
         updateEnabledStates();
      }
      else {
         updateEnabledStates();
      }
   }

   /**
    * Reports whether the op panel password is set. It is false when there is no firmware or the
    * firmware has no clock; otherwise it is true only when the unit string is non-empty.
    */
   private boolean hasPassword() {
      boolean hasPassword = false;
      Firmware firmware = device.getFirmware();
      if (firmware != null && firmware.hasClock()) {
         hasPassword = !firmware.getUnit().equals("");
      }
      return hasPassword;
   }

   /**
    * Checks the default graphics option together with all nine boxes it depends on, so
    * updateEnabledStates does not drop it. Unlike set-all, it leaves the name, password, group,
    * log and parameter boxes as they are.
    */
   private void selectDefaults() {
      clearDevGraphicsBox.setSelected(true);
      clearFbeGraphicsBox.setSelected(true);
      clearNotesBox.setSelected(true);
      clearBorderBox.setSelected(true);
      clearFbRenamesBox.setSelected(true);
      clearParmRenamesBox.setSelected(true);
      clearParmRescalesBox.setSelected(true);
      clearParmEnumsBox.setSelected(true);
      loadDefaultGraphicsBox.setSelected(true);
      clearOpPanelDataBox.setSelected(true);
      // The FBE program, its default and the connection boxes are selected together, so the
      // default program option keeps both of its prerequisites and survives updateEnabledStates.
      if (device.supportsFbe()) {
         clearFbeProgramBox.setSelected(true);
         defaultFbeProgramBox.setSelected(true);
         clearExtConnsBox.setSelected(true);
      }
      if (device.hasSetupParms()) {
         setupParmsBox.setSelected(true);
      }
   }

   /**
    * Selects the eight graphics-related boxes but not the op panel data box or the default
    * graphics option. After this shortcut, updateEnabledStates still leaves the default graphics
    * option unchecked unless op panel data is already checked.
    */
   private void selectGraphics() {
      clearDevGraphicsBox.setSelected(true);
      clearFbeGraphicsBox.setSelected(true);
      clearNotesBox.setSelected(true);
      clearBorderBox.setSelected(true);
      clearFbRenamesBox.setSelected(true);
      clearParmRenamesBox.setSelected(true);
      clearParmRescalesBox.setSelected(true);
      clearParmEnumsBox.setSelected(true);
   }

   /**
    * Keeps two dependency rules and the OK state in step with the checkboxes. It only ever
    * unchecks the composite options and never checks anything, so it is safe to call after every
    * change.
    */
   private void updateEnabledStates() {
      // Loading default graphics needs all nine user-data categories cleared. Unchecking any one
      // of them, for example borders, also unchecks the default graphics option.
      if (!clearDevGraphicsBox.isSelected()   || !clearFbeGraphicsBox.isSelected() || !clearNotesBox.isSelected() ||
          !clearBorderBox.isSelected()        || !clearFbRenamesBox.isSelected()   || !clearParmRenamesBox.isSelected() ||
          !clearParmRescalesBox.isSelected()  || !clearParmEnumsBox.isSelected()   || !clearOpPanelDataBox.isSelected())
      {
         loadDefaultGraphicsBox.setSelected(false);
      }
      // The default FBE program needs both the program and the external connections cleared, so
      // losing either one unchecks it.
      if (!clearFbeProgramBox.isSelected() || !clearExtConnsBox.isSelected()) {
         defaultFbeProgramBox.setSelected(false);
      }
      // OK is enabled when at least one operation box is checked. The default graphics box is not
      // in the list, because it can only stay checked while its nine prerequisites, which are in
      // the list, are checked too.
      okButton.setEnabled(
         clearNameBox.isSelected()               ||
         clearPasswordBox.isSelected()           ||
         clearGroupBox.isSelected()              ||
         clearOpPanelNameBox.isSelected()        ||
         clearOpPanelPasswordBox.isSelected()    ||
         clearLogBox.isSelected()                ||
         clearFbeProgramBox.isSelected()         ||
         defaultFbeProgramBox.isSelected()       ||
         clearDevGraphicsBox.isSelected()        ||
         clearFbeGraphicsBox.isSelected()        ||
         clearNotesBox.isSelected()              ||
         clearBorderBox.isSelected()             ||
         clearFbRenamesBox.isSelected()          ||
         clearParmRenamesBox.isSelected()        ||
         clearParmRescalesBox.isSelected()       ||
         clearParmEnumsBox.isSelected()          ||
         clearExtConnsBox.isSelected()           ||
         clearOpPanelDataBox.isSelected()        ||
         defaultSystemBox.isSelected()           ||
         defaultCommsServerBox.isSelected()      ||
         setupParmsBox.isSelected()
      );
   }

   /**
    * Decides whether to ask for confirmation. Only the user-data, FBE program and connection boxes
    * count; name, password, group, log and parameter changes never cause a prompt.
    */
   private boolean hasAnythingToClear() {
      boolean isTotalClear = device.isTotalClear();
      // When the device reports isTotalClear, no confirmation is asked whatever is selected.
      if (isTotalClear) {
         return false;
      }
      else {
         return (clearFbeProgramBox.isSelected()   ||
                 defaultFbeProgramBox.isSelected() ||
                 clearDevGraphicsBox.isSelected()  ||
                 clearFbeGraphicsBox.isSelected()  ||
                 clearNotesBox.isSelected()        ||
                 clearBorderBox.isSelected()       ||
                 clearFbRenamesBox.isSelected()    ||
                 clearParmRenamesBox.isSelected()  ||
                 clearParmRescalesBox.isSelected() ||
                 clearParmEnumsBox.isSelected()    ||
                 clearExtConnsBox.isSelected()     ||
                 clearOpPanelDataBox.isSelected());
      }
   }

   /**
    * Runs on the event thread when OK is pressed. It saves the position, confirms if needed, then
    * hands the actual clearing to a new thread so the UI stays responsive while the device is
    * changed.
    */
   private void performClear() {
      // The position is saved before the confirmation, so it is remembered even if the user
      // cancels the warning.
      Toolbox.prefs.putInt("DeviceClearDialog-x", getX());
      Toolbox.prefs.putInt("DeviceClearDialog-y", getY());
      // Starting at YES_OPTION means the work goes ahead without a prompt when hasAnythingToClear
      // is false. JOptionPane.OK_OPTION and YES_OPTION share the value 0, so confirming the
      // OK/Cancel prompt also passes the check below, while Cancel or closing the prompt skips the
      // work.
      int confirmed = JOptionPane.YES_OPTION;
      if (hasAnythingToClear()) {
         confirmed = JOptionPane.showConfirmDialog(parentFrame,
                                                   new Object[] {
                                                      Toolbox.getString("WARNING_CLEAR_1"),
                                                      Toolbox.getString("WARNING_CLEAR_2"),
                                                      Toolbox.getString("WARNING_CLEAR_3")
                                                   },
                                                   Toolbox.getString("DIALOG_CLEAR_DEVICE_TITLE"),
                                                   JOptionPane.OK_CANCEL_OPTION,
                                                   JOptionPane.WARNING_MESSAGE,
                                                   Toolbox.getIcon("wrenchWarn.jpg"));
      }
      if (confirmed == JOptionPane.YES_OPTION) {
         // The task reads the checkbox fields directly when it runs, after this method has
         // returned and the dialog has been disposed.
         Runnable clearTask = new Runnable() {
            public void run() {
               try {
                  // A progress frame created with -1 is shown during the whole clear. It is also
                  // passed to loadDefaultGraphics and is reset in the finally block even if a step
                  // throws.
                  ProgressFrame progress = new ProgressFrame(-1, Toolbox.getString("LABEL_CLEARING_DEVICE"));
                  try {
                     // Clearing proceeds in a fixed order: user data first, then the FBE program
                     // and connections, then firmware fields, then setup parameters. Default
                     // graphics load last, after all of the clears above.
                     UserData userData = device.getUserData();
                     if (userData != null) {
                        // Bit mask of the user data categories to clear
                        int dataCode = 0;
                        // Each user-data category adds one bit, from 1 for device graphics up to
                        // 0x100 for op panel data. For example, device graphics plus notes gives 1
                        // | 4 = 5, and the full default selection gives 0x1FF.
                        if (clearDevGraphicsBox.isSelected()) {
                           dataCode |= 1;
                        }
                        if (clearFbeGraphicsBox.isSelected()) {
                           dataCode |= 2;
                        }
                        if (clearNotesBox.isSelected()) {
                           dataCode |= 4;
                        }
                        if (clearBorderBox.isSelected()) {
                           dataCode |= 8;
                        }
                        if (clearFbRenamesBox.isSelected()) {
                           dataCode |= 0x10;
                        }
                        if (clearParmRenamesBox.isSelected()) {
                           dataCode |= 0x20;
                        }
                        if (clearParmRescalesBox.isSelected()) {
                           dataCode |= 0x40;
                        }
                        if (clearParmEnumsBox.isSelected()) {
                           dataCode |= 0x80;
                        }
                        if (clearOpPanelDataBox.isSelected()) {
                           dataCode |= 0x100;
                        }
                        // setLevel is called even when no category is selected, in which case it
                        // gets 0.
                        userData.setLevel(dataCode);
                     }
                     // Each FBE step runs only when the device has an FBE. The connection box
                     // drives both commit here and removeAllConnections on the firmware below.
                     FBE engine = device.getFbe();
                     if (engine != null) {
                        if (clearFbeProgramBox.isSelected()) {
                           engine.reset();
                        }
                        if (clearExtConnsBox.isSelected()) {
                           engine.commit();
                        }
                     }
                     Firmware firmware = device.getFirmware();
                     if (firmware != null) {
                        // The base data fields are cleared by setting them to an empty string; the
                        // device password uses setValue with false as its second argument.
                        if (clearNameBox.isSelected()) {
                           firmware.setModelName("");
                        }
                        if (clearPasswordBox.isSelected()) {
                           firmware.setValue("", false);
                        }
                        if (clearGroupBox.isSelected()) {
                           firmware.setLabel("");
                        }
                        if (clearOpPanelNameBox.isSelected()) {
                           firmware.setDescription("");
                        }
                        // This box can only be checked with an existing password after the
                        // matching password was entered in actionPerformed.
                        if (clearOpPanelPasswordBox.isSelected()) {
                           firmware.setUnit("");
                        }
                        if (clearLogBox.isSelected()) {
                           firmware.clearLog();
                        }
                        if (clearExtConnsBox.isSelected()) {
                           firmware.removeAllConnections(false);
                        }
                        // setFlags runs when the comms server box is checked, or when the system
                        // box is checked and the device supports system defaults. It is always
                        // given the current state of both boxes.
                        if ((device.supportsSystemDefaults() && defaultSystemBox.isSelected()) || defaultCommsServerBox.isSelected()) {
                           firmware.setFlags(defaultSystemBox.isSelected(), defaultCommsServerBox.isSelected());
                        }
                     }
                     // Setup parameters load outside the firmware check, so they load even when
                     // the device has no firmware.
                     if (setupParmsBox.isSelected()) {
                        device.loadSetupParms();
                     }
                     if (loadDefaultGraphicsBox.isSelected()) {
                        // The second argument is true when the default FBE program box is
                        // unchecked, so one load handles both cases.
                        device.loadDefaultGraphics(progress, !defaultFbeProgramBox.isSelected());
                        // After default graphics load, a parent frame that is a KeyModifiers with
                        // a diagram view gets that view refit to the page. The refit is queued on
                        // the event thread with invokeLater because this code runs on the clearing
                        // thread.
                        if (parentFrame instanceof KeyModifiers) {
                           DiagramView diagramView = ((KeyModifiers)parentFrame).getDiagramView();
                           if (diagramView != null) {
                              SwingUtilities.invokeLater(new Runnable() {
                                 public void run() {
                                    ((DvgPanel)diagramView).fitToPage();
                                 }
                              });
                           }
                        }
                     }
                  }
                  finally {
                     // Runs on success and on failure, so the progress frame never outlives the
                     // clear.
                     progress.reset();
                  }
               }
               catch (Exception e) {
                  // Any exception from a clearing step stops the steps after it and is reported
                  // through Toolbox; steps that already ran are not undone.
                  Toolbox.showException(e);
               }
            }
         };
         // The thread name includes the device's string form, which tells apart concurrent clears
         // of different devices.
         Thread clearThread = new Thread(clearTask);
         clearThread.setName(device + " clearer");
         clearThread.start();
      }
   }
}
