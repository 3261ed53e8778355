/*
 * Supplies small popup editors that read a device parameter's value and write user changes back to
 * it, each subclass showing one kind of control: a combo box, push buttons, a numeric spinner with
 * keypad, radio buttons, or a read-only label. Every panel registers as a listener on its
 * parameter when built and must be detached to stop receiving its events. A caller runs refresh
 * first, which loads the current value and stores the popup guard. Each later write is wrapped in
 * beginEdit and endEdit on that guard, and endEdit either hides the popup or clears its waiting
 * state.
 */
package com.evlalix.dw1.tools.ui;

import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.diagram.DSFD;
import com.evlalix.dw1.tools.diagram.DVGDocument;
import com.evlalix.dw1.tools.model.DEvent;
import com.evlalix.dw1.tools.model.FBE;
import com.evlalix.dw1.tools.model.FunctionBlock;
import com.evlalix.dw1.tools.model.Parameter;
import com.evlalix.dw1.tools.model.ParameterType;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A popup panel for setting the value of a parameter, through one of a
 * variety of controls.
 */
public abstract class ParameterPanel extends JPanel implements DEvent.EventListener2 {

    /** The parameter represented. */
    Parameter parameter;
    /**
     * The popup that owns this panel, set by each subclass's refresh; beginEdit and endEdit
     * dereference it, so it must be set before any control can write a value.
     */
    PopupPanel editGuard = null;

    /**
     * Internal constructor.
     *
     * @param  parameter  The represented parameter.
     */
    protected ParameterPanel(Parameter parameter) {
        // Registering here means the subclass fields are still unset if an event arrives during
        // construction, which is why ReadoutPanel checks its label for null.
        this.parameter = parameter;
        this.parameter.addListener(this);
        // A null layout means every child is placed by its own setBounds call; the 200 by 60 size
        // fits the child bounds used by the subclasses.
        setLayout(null);
        setOpaque(false);
        setBounds(0, 0, 200, 60);
    }

    /** Prepares the panel to show the value of the parameter. */
    public abstract void refresh(DVGDocument doc, PopupPanel guard);


    /**
     * Convenience method to read value from a DVGDocument.
     * For a DSFD document the value is fetched, falling back to the cached value on failure.
     */
    double readValue(DVGDocument doc) {
        // For a DSFD document the value is read fresh from the parameter, and any failure is
        // logged and answered with the cached value. Other documents always use the cached value.
        if (doc instanceof DSFD) {
            try {
                return this.parameter.fetchDoubleValue();
            }
            catch (Exception ex) {
                Toolbox.logException(ex);
                return this.parameter.getDoubleValue();
            }
        }
        else {
            return this.parameter.getDoubleValue();
        }
    }

    /** Gives focus to the most relevant control. */
    public void activate() {
    }

    /** Detaches from the parameter. */
    public void detach() {
        // Undoes the listener registration made in the constructor; without it the parameter keeps
        // this panel reachable and keeps calling handleEvent on it.
        this.parameter.removeListener(this);
    }

    /**
     * Prepares to make changes to the parameter value.
     */
    void beginEdit() {
        // Marks the guard popup as waiting while the write is in progress; needs editGuard from a
        // prior refresh.
        this.editGuard.setWaiting(true);
    }


    /**
     * Cleans up after making changes to the parameter value.
     */
    void endEdit(boolean waiting) {
        // A true argument hides the popup part; false only clears the waiting state set by
        // beginEdit, leaving the popup open for further edits.
        if (waiting) {
            this.editGuard.hidePart();
        }
        else {
            this.editGuard.setWaiting(false);
        }
    }
    
    /**
     * Handle events associated with the represented parameter. 
     */
    public boolean handleEvent(DEvent event) {
    	// Only VALUE_CHANGED is consumed, by calling onExternalUpdate and returning true; every
    	// other event type returns false.
    	switch (event.getType()) {
    	
    	    case Parameter.VALUE_CHANGED:
    	        onExternalUpdate();
    	        return true;
    	    default:
    	    	return false;
    	}
    }
    
    /**
     * Tells the event source which family of events this listener takes, namely parameter events.
     */
    public DEvent.EventKind getEventType() {
        return DEvent.PARAMETER_EVENTS;
    }
    
    /** Respond to external update of the parameter. */
    protected void onExternalUpdate() {}


    /**
     * A panel for selecting a function block from a combo box.
     */
    public static class FunctionBlockPanel extends ParameterPanel implements ActionListener {

        /**
         * Combo entries: index 0 is the type's unset choice, followed by the blocks returned by
         * listBlocks.
         */
        private List choices;
        private JComboBox combo = null;
        /**
         * The block id last read or written; actionPerformed only writes when the new selection
         * differs from it.
         */
        private double currentValue;

        /** Creates a function block panel. */
        public FunctionBlockPanel(Parameter parameter) {
            super(parameter);

            // listBlocks returns a fresh list, so inserting the unset choice at the front does not
            // alter any shared list.
            this.choices = listBlocks(parameter);
            ParameterType.ChoiceType type = (ParameterType.ChoiceType)parameter.info.type;
            this.choices.add(0, type.getUnsetChoice());

            // The heavyweight popup keeps the drop-down list visible when the panel itself sits
            // inside a popup.
            this.combo = new JComboBox(new Vector<Object>(this.choices));
            this.combo.setLightWeightPopupEnabled(false);
            this.combo.setBackground(UiUtils.CREAM);
            this.combo.addActionListener(this);
            this.combo.setBounds(10, 10, 180, 30);
            add(this.combo);
        }

        /**
         * The blocks of the device's engine the parameter can select: those whose
         * kind is listed in the first row of the table line's matrix, or all.
         */
        private static List listBlocks(Parameter parameter) {
            // Returns an empty list when the device has no engine, which leaves the combo holding
            // only the unset choice.
            List blocks = new ArrayList();
            FBE fbe = parameter.device.getFbe();
            if (fbe == null) {
                return blocks;
            }
            // A null or empty matrix leaves kinds null, which accepts every block. Otherwise only
            // the first row is used, e.g. a row {3, 7} keeps the blocks whose definition id is 3
            // or 7.
            int[] kinds = (parameter.info.matrix == null || parameter.info.matrix.length == 0)
                    ? null : parameter.info.matrix[0];
            for (int i = 0; i < fbe.getBlockCount(); i++) {
                FunctionBlock block = fbe.getBlockAt(i);
                // Empty slots in the engine are skipped, so block positions in the list need not
                // match engine indexes.
                if (block == null) {
                    continue;
                }
                // When kinds is null, accepted starts true and the loop condition stops before
                // kinds.length is ever read.
                boolean accepted = (kinds == null);
                for (int k = 0; !accepted && k < kinds.length; k++) {
                    accepted = (kinds[k] == block.definition.id);
                }
                if (accepted) {
                    blocks.add(block);
                }
            }
            return blocks;
        }

        /** Prepares the panel to show the value of the parameter. */
        public void refresh(DVGDocument doc, PopupPanel guard) {
            // currentValue is set before selecting, so the actionPerformed fired by
            // setSelectedItem sees no change and writes nothing back.
            this.currentValue = readValue(doc);
            this.editGuard = guard;

            // The first block whose id equals the value is selected. If none matches, the combo
            // keeps whatever selection it already had.
            for (Object choice : this.choices) {
                if (choice instanceof FunctionBlock) {
                    FunctionBlock block = (FunctionBlock)choice;
                    if (block.getBlockId() == this.currentValue) {
                        this.combo.setSelectedItem(choice);
                        break;
                    }
                }
            }
        }

        /** Detects new selection. */
        public void actionPerformed(ActionEvent event) {
			// Any non-block selection, such as the unset choice, maps to 0. For example, picking
			// the unset choice while the value is 5 writes 0.
			try {
			    double newValue = 0;
			    Object selection = this.combo.getSelectedItem();
			    if (selection instanceof FunctionBlock) {
			        newValue = ((FunctionBlock)selection).getBlockId();
			    }
			
			    // Writes only on a real change. currentValue is updated only after setValue
			    // returns, so a failed write leaves it at the old value.
			    if (newValue != this.currentValue) {
		            try {
		            	beginEdit();
                        this.parameter.setValue(newValue);
                        this.currentValue = newValue;
		            }
		            finally {
		            	// endEdit runs even when setValue throws; whether the popup closes depends
		            	// on Toolbox.shouldAutoClose for this event.
		            	endEdit(Toolbox.shouldAutoClose(event));
		            }
			    }
			}
			catch (Exception ex) {
			    // Exceptions from reading the selection or writing the value are reported to the
			    // user here rather than escaping into Swing.
			    Toolbox.showException(ex);
			}
        }
    }

    /**
     * A panel for representing pulse buttons.
     */
    public static class PulseButtonPanel extends ToggleButtonPanel {

        /** Creates a pulse button panel. */
        public PulseButtonPanel(Parameter parameter) {
            // Reuses the toggle button's layout and pressed flag; only the press and release
            // behaviour differs.
            super(parameter);
        }

        /** Respond to press and release. */
        public void stateChanged(ChangeEvent event) {
			try {
			    // Unlike the toggle, a press writes 1 and then hides the popup through
			    // endEdit(true). A release only clears the flag and writes nothing, so the
			    // parameter is not set back to 0 here.
			    ButtonModel model = this.button.getModel();
			    if (model.isPressed() && !this.pressed) {
		            try {
		            	beginEdit();
                        this.pressed = true;
                        this.parameter.setValue(1);
		            }
		            finally {
		            	endEdit(true);
		            }
			    }
			    else if (!model.isPressed() && this.pressed) {
                    this.pressed = false;
			    }
			}
			catch (Exception ex) {
			    Toolbox.showException(ex);
			}
        }
    }

    /**
     * A panel for representing reset buttons.
     */
    public static class ResetButtonPanel extends ParameterPanel implements ChangeListener {

        /**
         * The single button whose press writes 0 to the parameter.
         */
        protected JButton resetButton;
        /**
         * Guards against the repeated change events a button model fires while held, so one press
         * writes only once.
         */
        protected boolean pressed = false;

        /** Creates a reset button. */
        public ResetButtonPanel(Parameter parameter) {
            super(parameter);

            // The label comes from the LABEL_RESET resource string, not from the parameter's name.
            this.resetButton = new JButton(Toolbox.getString("LABEL_RESET"));
            this.resetButton.setBounds(10, 10, 180, 40);
            this.resetButton.setBackground(UiUtils.CREAM);
            this.resetButton.addChangeListener(this);
            add(this.resetButton);
        }

        /** Prepares the panel. */
        public void refresh(DVGDocument doc, PopupPanel guard) {
            this.editGuard = guard;
            // Unlike the toggle, the flag always starts false regardless of the current value, so
            // the first press always writes.
            this.pressed = false;
        }

        /** Respond to press and release. */
        public void stateChanged(ChangeEvent event) {
			try {
			    ButtonModel model = this.resetButton.getModel();
			    // A press writes 0.0 and keeps the popup open with endEdit(false); the release
			    // only re-arms the flag for the next press.
			    if (model.isPressed() && !this.pressed) {
					try {
						beginEdit();
						this.pressed = true;
						this.parameter.setValue(0.0);
					}
					finally {
						endEdit(false);
					}
		        }
			    else if (!model.isPressed() && this.pressed) {
	                this.pressed = false;
			    }
			}
			catch (Exception ex) {
			    Toolbox.showException(ex);
			}
        }
    }

    /**
     * A panel for representing boolean parameters with a push button.
     */
    public static class ToggleButtonPanel extends ParameterPanel implements ChangeListener {

        /**
         * The button whose held state mirrors the parameter: pressed means 1, released means 0.
         */
        protected JButton button;
        /**
         * Tracks the last state written, because change events fire on many model changes and only
         * transitions of isPressed should write.
         */
        protected boolean pressed = false;

        /** Creates a toggle button panel. */
        public ToggleButtonPanel(Parameter parameter) {
            super(parameter);

            // The button is labelled with the parameter's display name.
            this.button = new JButton(parameter.getDisplayName());
            this.button.setBounds(10, 10, 180, 40);
            this.button.setBackground(UiUtils.CREAM);
            this.button.addChangeListener(this);
            add(this.button);
        }

        /** Prepares the panel. */
        public void refresh(DVGDocument doc, PopupPanel guard) {
            this.editGuard = guard;
            // Seeds the flag from the value, so a nonzero value makes the next press write nothing
            // while the following release writes 0.
            this.pressed = readValue(doc) != 0;
        }

        /** Respond to press and release. */
        public void stateChanged(ChangeEvent event) {
			try {
			    ButtonModel model = this.button.getModel();
			    // A press writes 1.0 and a release writes 0.0; both keep the popup open. The flag
			    // is updated before setValue, so a write that throws still leaves the flag
			    // changed.
			    if (model.isPressed() && !this.pressed) {
		            try {
		            	beginEdit();
                        this.pressed = true;
                        this.parameter.setValue(1.0);
		            }
		            finally {
		            	endEdit(false);
		            }
		        }
			    else if (!model.isPressed() && this.pressed) {
		            try {
		            	beginEdit();
                        this.pressed = false;
                        this.parameter.setValue(0.0);
		            }
		            finally {
		            	endEdit(false);
		            }
			    }
			}
			catch (Exception ex) {
			    Toolbox.showException(ex);
			}
        }
    }

    /**
     * A spinner panel without the on-screen keypad, using a coarse step of 16.
     */
    public static class CoarseSpinnerPanel extends SpinnerPanel {

        /** Creates a coarse spinner panel. */
        public CoarseSpinnerPanel(Parameter parameter) {
            // Passes false for the keypad and true for the steppers, so the keypad button is built
            // but never added.
            super(parameter, false, true);
        }

        /** Returns the coarse step. */
        protected double getStep() {
            // Replaces the coarse multiplier of 10 from SpinnerPanel. With a scale of 1, one press
            // of a fast stepper moves the value by 16.
            return 16;
        }
    }

    /**
     * A panel for representing numerical parameters, supporting keyboard entry, an
     * on-screen keypad and fine and coarse steppers.
     */
    public static class SpinnerPanel extends ParameterPanel
            implements ActionListener, ChangeListener, FocusListener, KeypadDialog.KeypadListener {

        /** Delay between repeated firings of the timer when a stepper is hit. */
        private static final int repeatDelayMs = 300;

        /** The unit step size. */
        private static final double unitStep = 1.0;

        /** The step size for positive or negative coarse stepper. */
        private static final double coarseStep = 10;

        /** The step size for positive or negative fine stepper. */
        private static final double fineStep = 0.25;

        /** The base default step size. */
        private static final double defaultStep = 1.0;

        /**
         * Shows the value scaled and formatted; typing Enter here or pressing the set button
         * parses it back through commitText.
         */
        private JTextField textField;
        private JButton raiseFastButton;
        private JButton raiseButton;
        private JButton lowerFastButton;
        private JButton lowerButton;
        private JButton keypadButton;
        private JButton revertButton;
        private JButton defaultButton;
        private JButton setButton;
        /**
         * Fires every repeatDelayMs milliseconds to step the value while a stepper is held; it is
         * told apart in actionPerformed by its event source.
         */
        private Timer repeatTimer;

        private KeypadDialog keypad = null;
        /**
         * The value read at refresh, the target of the revert button.
         */
        private double originalValue;
        /**
         * The working value that steppers, keypad and text entry modify before it is clamped and
         * written.
         */
        private double value;
        /**
         * The step size reported by the parameter type; every step is a multiple of it.
         */
        private double scale;
        /**
         * Counts timer ticks while a stepper stays held; it drives the acceleration and is reset
         * on a release or when a limit is hit.
         */
        private int repeatCount = 0;
        /**
         * When true, the next keypad digit replaces the field's text instead of being appended to
         * it.
         */
        private boolean keypadPending = false;

    
		/** Creates a fully-capable spinner panel. */
        public SpinnerPanel(Parameter parameter) {
            this(parameter, true, true);
        }

		/** Creates a filtered spinner panel. */
        public SpinnerPanel(Parameter parameter, boolean showKeypad, boolean showSteppers) {
            super(parameter);
            // The scale is read once at construction, so a later change to the step size is not
            // seen by this panel.
            this.scale = parameter.info.type.getStepSize(parameter);
            this.textField = new JTextField();
            this.textField.setBackground(UiUtils.CREAM);
            this.textField.addFocusListener(this);
            this.textField.addActionListener(this);
            this.textField.setBounds(66, 2, 132, 24);
            add(this.textField);
            
            this.raiseFastButton = new JButton();
            this.raiseFastButton.setIcon(Toolbox.getIcon("setter/RaiseFast.gif"));
            this.raiseFastButton.setPressedIcon(Toolbox.getIcon("setter/RaiseFastPressed.gif"));
            this.raiseFastButton.setDisabledIcon(Toolbox.getIcon("setter/RaiseFastDisabled.gif"));
            this.raiseFastButton.setBorderPainted(false);
            this.raiseFastButton.setContentAreaFilled(false);
            this.raiseFastButton.setMargin(UiUtils.ZERO_INSETS);
            this.raiseFastButton.setBackground(UiUtils.CREAM);
            this.raiseFastButton.setBounds(2, 2, 24, 24);
            this.raiseFastButton.addChangeListener(this);
            this.raiseFastButton.addActionListener(this);
            // Each stepper is created and wired up even when hidden, because applyValue and the
            // timer branch call its model and setEnabled unconditionally.
            if (showSteppers) {
        		add(this.raiseFastButton);
            }

            this.raiseButton = new JButton();
            this.raiseButton.setIcon(Toolbox.getIcon("setter/Raise.gif"));
            this.raiseButton.setPressedIcon(Toolbox.getIcon("setter/RaisePressed.gif"));
            this.raiseButton.setDisabledIcon(Toolbox.getIcon("setter/RaiseDisabled.gif"));
            this.raiseButton.setBorderPainted(false);
            this.raiseButton.setContentAreaFilled(false);
            this.raiseButton.setMargin(UiUtils.ZERO_INSETS);
            this.raiseButton.setBackground(UiUtils.CREAM);
            this.raiseButton.setBounds(34, 2, 24, 24);
            this.raiseButton.addChangeListener(this);
            this.raiseButton.addActionListener(this);
            if (showSteppers) {
        		add(this.raiseButton);
            }

            this.lowerFastButton = new JButton();
            this.lowerFastButton.setIcon(Toolbox.getIcon("setter/LowerFast.gif"));
            this.lowerFastButton.setPressedIcon(Toolbox.getIcon("setter/LowerFastPressed.gif"));
            this.lowerFastButton.setDisabledIcon(Toolbox.getIcon("setter/LowerFastDisabled.gif"));
            this.lowerFastButton.setBorderPainted(false);
            this.lowerFastButton.setContentAreaFilled(false);
            this.lowerFastButton.setMargin(UiUtils.ZERO_INSETS);
            this.lowerFastButton.setBackground(UiUtils.CREAM);
            this.lowerFastButton.setBounds(2, 34, 24, 24);
            this.lowerFastButton.addChangeListener(this);
            this.lowerFastButton.addActionListener(this);
            if (showSteppers) {
        		add(this.lowerFastButton);
            }

            this.lowerButton = new JButton();
            this.lowerButton.setIcon(Toolbox.getIcon("setter/Lower.gif"));
            this.lowerButton.setPressedIcon(Toolbox.getIcon("setter/LowerPressed.gif"));
            this.lowerButton.setDisabledIcon(Toolbox.getIcon("setter/LowerDisabled.gif"));
            this.lowerButton.setBorderPainted(false);
            this.lowerButton.setContentAreaFilled(false);
            this.lowerButton.setMargin(UiUtils.ZERO_INSETS);
            this.lowerButton.setBackground(UiUtils.CREAM);
            this.lowerButton.setBounds(34, 34, 24, 24);
            this.lowerButton.addChangeListener(this);
            this.lowerButton.addActionListener(this);
            if (showSteppers) {
        		add(this.lowerButton);
            }

            this.keypadButton = new JButton();
            this.keypadButton.setIcon(Toolbox.getIcon("setter/Keypad.gif"));
            this.keypadButton.setPressedIcon(Toolbox.getIcon("setter/KeypadPressed.gif"));
            this.keypadButton.setBorderPainted(false);
            this.keypadButton.setContentAreaFilled(false);
            this.keypadButton.setMargin(UiUtils.ZERO_INSETS);
            this.keypadButton.setBackground(UiUtils.CREAM);
            this.keypadButton.setBounds(66, 34, 24, 24);
            this.keypadButton.setToolTipText(Toolbox.getString("TTT_KEYPAD"));
            this.keypadButton.addActionListener(this);
            if (showKeypad) {
	            add(this.keypadButton);
            }
            
            this.revertButton = new JButton();
            this.revertButton.setIcon(Toolbox.getIcon("setter/Revert.gif"));
            this.revertButton.setPressedIcon(Toolbox.getIcon("setter/RevertPressed.gif"));
            this.revertButton.setDisabledIcon(Toolbox.getIcon("setter/RevertDisabled.gif"));
            this.revertButton.setBorderPainted(false);
            this.revertButton.setContentAreaFilled(false);
            this.revertButton.setMargin(UiUtils.ZERO_INSETS);
            this.revertButton.setBackground(UiUtils.CREAM);
            this.revertButton.setBounds(98, 34, 24, 24);
            this.revertButton.setToolTipText(Toolbox.getString("TTT_REVERT"));
            this.revertButton.addActionListener(this);
            add(this.revertButton);

            this.defaultButton = new JButton();
            this.defaultButton.setIcon(Toolbox.getIcon("setter/Default.gif"));
            this.defaultButton.setPressedIcon(Toolbox.getIcon("setter/DefaultPressed.gif"));
            this.defaultButton.setDisabledIcon(Toolbox.getIcon("setter/DefaultDisabled.gif"));
            this.defaultButton.setBorderPainted(false);
            this.defaultButton.setContentAreaFilled(false);
            this.defaultButton.setMargin(UiUtils.ZERO_INSETS);
            this.defaultButton.setBackground(UiUtils.CREAM);
            this.defaultButton.setBounds(130, 34, 24, 24);
            this.defaultButton.setToolTipText(Toolbox.getString("TTT_DEFAULT"));
            this.defaultButton.addActionListener(this);
            add(this.defaultButton);

            this.setButton = new JButton();
            this.setButton.setIcon(Toolbox.getIcon("setter/Set.gif"));
            this.setButton.setPressedIcon(Toolbox.getIcon("setter/SetPressed.gif"));
            this.setButton.setBorderPainted(false);
            this.setButton.setContentAreaFilled(false);
            this.setButton.setMargin(UiUtils.ZERO_INSETS);
            this.setButton.setBackground(UiUtils.CREAM);
            this.setButton.setBounds(174, 34, 24, 24);
            this.setButton.setToolTipText(Toolbox.getString("TTT_SET"));
            this.setButton.addActionListener(this);
            add(this.setButton);

			// The timer runs for the panel's whole life and does nothing on ticks when no stepper
			// is held.
			this.repeatTimer = new Timer(repeatDelayMs, this);
			this.repeatTimer.start();
        }

        /** Returns the effective coarse step. */
        protected double getStep() {
            // The coarse multiplier for the fast steppers; subclasses override it to change the
            // coarse increment.
            return coarseStep;
        }

        /** Prepares the panel. */
        public void refresh(DVGDocument doc, PopupPanel guard) {
            this.editGuard = guard;
            // originalValue and value start equal, so the revert button is disabled until the
            // value moves.
            this.originalValue = readValue(doc);
            this.value = this.originalValue;
            applyValue();
        }

        /** Gives focus to the text field. */
        public void activate() {
            // The request takes effect only once the panel is showing; focusGained then selects
            // the text.
            this.textField.requestFocus();
        }

        /** Respond to button presses. */
        public void actionPerformed(ActionEvent event) {
            Object source = event.getSource();
            if (source == this.revertButton) {
                // Revert and default change only the working value and the display; nothing is
                // written until a commit.
                this.value = this.originalValue;
                applyValue();
            }
            else if (source == this.defaultButton) {
                this.value = this.parameter.getDefaultValue();
                applyValue();
            }
            else if (source == this.raiseFastButton || source == this.raiseButton
                    || source == this.lowerButton || source == this.lowerFastButton) {
                // Changes typed value.
                commitText(false);
            }
            else if (source == this.setButton || source == this.textField) {
                // Requests new set of a value.
                commitText(Toolbox.shouldAutoClose(event));
            }
			else if (source == this.keypadButton) {
				// Setting the flag before the dialog opens makes the first digit typed on the
				// keypad replace the displayed value.
				this.keypadPending = true;
                Point location = getLocationOnScreen();
                // The dialog is placed 30 pixels below the panel's top-left corner on screen.
                location.translate(0, 30);
                new KeypadDialog(this, location);
			}
			else if (source == this.repeatTimer) {
	            // Steps accelerate with the number of ticks the stepper has been held.
	            int repeat = 1;
			    // Ticks use floor(repeatCount times a step fraction). For a fine stepper with
			    // scale 1, ticks 0 to 3 add nothing, ticks 4 to 7 add 1 each, and ticks 8 to 11
			    // add 2 each. For a fast stepper, tick n adds scale times getStep times n.
			    if (this.raiseFastButton.getModel().isPressed()) {
			        this.value += this.scale * this.getStep() * Math.floor(this.repeatCount * defaultStep);
	            }
			    else if (this.raiseButton.getModel().isPressed()) {
			        this.value += this.scale * Math.floor(this.repeatCount * fineStep);
	            }
			    else if (this.lowerButton.getModel().isPressed()) {
	                this.value -= this.scale * Math.floor(this.repeatCount * fineStep);
	            }
			    else if (this.lowerFastButton.getModel().isPressed()) {
	                this.value -= this.scale * this.getStep() * Math.floor(this.repeatCount * defaultStep);
	            }
			    else {
			        repeat = 0;
			    }
			    
			    // Within range, a tick only updates the display and counts on; the value is
			    // committed only when applyValue clamps it, which also restarts the acceleration.
			    if (repeat != 0) {
		            if (applyValue()) {
	                	commitText(false);
				        this.repeatCount = 0;
		            }
		            else {
		                this.repeatCount++;
		            }
			    }
			    else {
			        // No stepper is held, so the count is reset and the next press starts slow
			        // again.
			        this.repeatCount = 0;
			    }
			}
        }

        /** Respond to button pressing steppers. */
        public void stateChanged(ChangeEvent event) {
            // Each press gives one immediate step of scale, or scale times getStep for a fast
            // stepper; the timer then adds the accelerated steps while the stepper stays held.
            Object source = event.getSource();
            if (source == this.raiseFastButton) {
			    ButtonModel model = this.raiseFastButton.getModel();
			    if (model.isPressed()) {
			        this.value += this.scale * this.getStep();
		            // A step that reaches a limit is committed at once. Otherwise the stepped
		            // value waits in the text field until the stepper's action event on release
		            // calls commitText.
		            if (applyValue()) {
	                	commitText(false);
		            }
			    }
            }
		    else if (source == this.raiseButton) {
			    ButtonModel model = this.raiseButton.getModel();
			    if (model.isPressed()) {
			        this.value += this.scale;
		            if (applyValue()) {
	                	commitText(false);
		            }
			    }
            }
		    else if (source == this.lowerButton) {
			    ButtonModel model = this.lowerButton.getModel();
			    if (model.isPressed()) {
	                this.value -= this.scale;
		            if (applyValue()) {
	                	commitText(false);
		            }
			    }
            }
		    else if (source == this.lowerFastButton) {
			    ButtonModel model = this.lowerFastButton.getModel();
			    if (model.isPressed()) {
	                this.value -= this.scale * this.getStep();
		            if (applyValue()) {
	                	commitText(false);
		            }
			    }
            }
        }

        /** Constrains the value between the minimum and maximum values. */
        private boolean applyValue() {
            boolean limited = false;

            // Both tests include equality, so a value exactly at the maximum counts as limited.
            // For example, with a maximum of 100 and a value of 100, the value is kept, true is
            // returned and the raise steppers are disabled.
            boolean high = this.value >= this.parameter.getMaximum();
            boolean low = this.value <= this.parameter.getMinimum();

            if (high) {
                this.value = this.parameter.getMaximum();
                limited = true;
            }
            else if (low) {
                this.value = this.parameter.getMinimum();
                limited = true;
            }

            // Steppers that point past a limit are disabled, and default and revert are disabled
            // when the value already equals their target.
            this.raiseButton.setEnabled(!high);
            this.raiseFastButton.setEnabled(!high);
            this.lowerButton.setEnabled(!low);
            this.lowerFastButton.setEnabled(!low);
            this.defaultButton.setEnabled(this.value != this.parameter.getDefaultValue());
            this.revertButton.setEnabled(this.value != this.originalValue);

            // Enumerated types show their label text. Other types show the value multiplied by the
            // parameter's scaler, e.g. a value of 2 with a scaler of 10 is displayed through the
            // format as 20.
            if (this.parameter.info.type.isEnumerated()) {
                this.textField.setText(this.parameter.formatValue(this.value, false));
            }
            else {
                this.textField.setText(this.parameter.getFormat().format(this.parameter.getScaler() * this.value));
            }
            return limited;
        }

        /** Select all text on focus gain. */
        public void focusGained(FocusEvent event) {
            // Selecting all on focus lets typing replace the shown value outright.
            this.textField.selectAll();
        }

        /** Ignore focus loss. */
        public void focusLost(FocusEvent event) {
        }

        /** Appends a digit entered on the keypad. */
        public void appendText(String text) {
            // Digits are appended to the current text unless a keypad entry is pending, in which
            // case the digit replaces the whole field.
            if (!this.keypadPending) {
                text = this.textField.getText() + text;
            }
            this.textField.setText(text);
            this.keypadPending = false;
        }

        /** Clears the text field. */
        public void clearText() {
            this.textField.setText("");
        }

        /** Toggles the sign of the text field. */
        public void toggleSign() {
            String text = this.textField.getText();
            // A leading minus is removed if present, otherwise one is added; an empty field
            // becomes a bare minus sign.
            if (text.startsWith("-")) {
                text = text.substring(1);
            }
            else {
                text = "-" + this.textField.getText();
            }
            this.textField.setText(text);
        }

        /** Applies the typed text. */
        public void commitText(boolean warned) {
            try {
                String text = this.textField.getText();
                // Empty text writes nothing; the field is still refilled below with the current
                // working value.
                if (!text.equals("")) {
                    this.value = this.parameter.parseValue(text);
                    applyValue();  // a typed value is constrained to the range, as the steppers' is
                    try {
                    	beginEdit();
                        this.parameter.setValue(this.value);
                    }
		            finally {
		                // Commits from steppers pass false so the popup stays open; the set button
		                // and the text field pass the auto-close decision for the event.
		                endEdit(warned);
		            }
                }
            }
            catch (Exception ex) {
                Toolbox.showException(ex);
                // After a failed parse or write, the working value is reset to the parameter's
                // cached value, so the display shows what the parameter actually holds.
                this.value = this.parameter.getDoubleValue();
            }
            // Redraws the field and button states from the final value, then arms keypadPending so
            // the next keypad digit starts a fresh number.
            applyValue();
            this.textField.selectAll();
            this.keypadPending = true;
        }
    }

    /**
     * A panel with an enumeration combo box.
     */
    public static class EnumerationPanel extends ParameterPanel implements ActionListener {

        /**
         * A ParameterComboBox whose first items are taken to be the parameter's enumeration
         * entries.
         */
        private JComboBox combo = null;
        /**
         * The value last read or written; used both to pick the selection and to suppress writes
         * that change nothing.
         */
        private double currentValue;

        /** Creates an enumeration panel. */
        public EnumerationPanel(Parameter parameter, boolean editable) {
            super(parameter);
            this.combo = new ParameterComboBox(parameter);
            this.combo.setEditable(editable);
            this.combo.setLightWeightPopupEnabled(false);
            this.combo.setBackground(UiUtils.CREAM);
            this.combo.addActionListener(this);
            this.combo.setBounds(10, 10, 180, 30);
            add(this.combo);
        }

        /** Prepares the panel to show the value of the parameter. */
        public void refresh(DVGDocument doc, PopupPanel guard) {
            this.editGuard = guard;
            ParameterType type = this.parameter.info.type;
            // A non-enumerated type leaves the combo and currentValue untouched.
            if (type.isEnumerated()) {
				this.currentValue = readValue(doc);
	
				Parameter.EnumMapping.EnumEntry[] enums = this.parameter.getEnumValues();
				// The listener is removed while the items and selection are rebuilt, so
				// setSelectedIndex does not write the value back; it is re-added afterwards.
				this.combo.removeActionListener(this);
				// Items beyond the number of entries are dropped, which removes an extra entry
				// appended by an earlier refresh.
				while (this.combo.getItemCount() > enums.length) {
				    this.combo.removeItemAt(enums.length);
				}
				int index = 0;
				// Finds the entry whose value equals currentValue exactly; if none does, index
				// ends at enums.length.
				while (index < enums.length) {
				    if (this.currentValue == enums[index].getValue()) {
				        break;
				    }
				    index++;
				}
				
				// With 3 entries and no match, index is 3. An editable combo appends the value as
				// entry 3 and selects it; a non-editable combo falls back to entry 0.
				if (index == enums.length) {
				    if (this.combo.isEditable()) {
		                // The added entry takes the index just past the known values.
		                this.combo.addItem(new Parameter.EnumMapping.EnumEntry(
		                        this.currentValue, this.parameter.formatValue(this.currentValue)));
				    }
				    else {
		                index = 0;
				    }
				}
                this.combo.setSelectedIndex(index);
                this.combo.addActionListener(this);
            }
        }

        /** Detects new selection. */
        public void actionPerformed(ActionEvent event) {
			// An edit is handled once, through the selection-change event Swing fires for it, so
			// the separate edited event is ignored.
			if ("comboBoxEdited".equals(event.getActionCommand())) {
			    return;
			}
			
			try {
			    double newValue = this.currentValue;
			    Object selection = this.combo.getSelectedItem();
			    // Entries give their value directly. Typed strings are parsed by the parameter.
			    // Anything else is logged and leaves newValue at currentValue, so nothing is
			    // written.
			    if (selection instanceof Parameter.EnumMapping.EnumEntry) {
			        newValue = ((Parameter.EnumMapping.EnumEntry)selection).getValue();
			    }
			    else if (selection instanceof String) {
			        String text = (String)selection;
			        newValue = this.parameter.parseValue(text);
			    }
			    else {
			        Toolbox.logFine(
			                "unexpected class in EnumerationPanel.actionPerformed "
			                + selection.getClass() + " : " + selection);
			    }
			
			    // Writes only on a real change. currentValue follows only a successful setValue,
			    // and endEdit runs in either case.
			    if (newValue != this.currentValue) {
			        try {
			        	beginEdit();
			            this.parameter.setValue(newValue);
			            this.currentValue = newValue;
			        }
		            finally {
			        	endEdit(Toolbox.shouldAutoClose(event));
		            }
			    }
			}
			catch (Exception ex) {
			    Toolbox.showException(ex);
			}
        }
    }

    /**
     * A panel for changing a boolean parameter with radio buttons.
     */
    public static class BooleanRadioPanel extends ParameterPanel implements ActionListener {

        private JRadioButton onButton;
        private JRadioButton offButton;

        /** Creates a boolean radio panel. */
        public BooleanRadioPanel(Parameter parameter) {
            super(parameter);

            // The labels are the parameter's enumeration labels for 0 and 1, placed one above the
            // other.
            this.offButton = new JRadioButton(parameter.getEnumLabel(0.0));
            this.offButton.setBounds(10, 10, 180, 20);
            this.offButton.setBackground(UiUtils.CREAM);
            this.offButton.addActionListener(this);
            add(this.offButton);

            this.onButton = new JRadioButton(parameter.getEnumLabel(1.0));
            this.onButton.setBounds(10, 30, 180, 20);
            this.onButton.setBackground(UiUtils.CREAM);
            this.onButton.addActionListener(this);
            add(this.onButton);

            // The group makes the two radio buttons mutually exclusive, so exactly one is selected
            // after either is clicked.
            ButtonGroup background = new ButtonGroup();
            background.add(this.offButton);
            background.add(this.onButton);
        }

        /** Prepares the panel to show the value of the parameter. */
        public void refresh(DVGDocument doc, PopupPanel guard) {
            this.editGuard = guard;
            // Only an enumerated type updates the buttons; otherwise they keep their earlier
            // state.
            if (this.parameter.info.type.isEnumerated()) {
                // Any nonzero value selects the on button, e.g. 2.0 counts as on.
                boolean current = readValue(doc) != 0;
                this.offButton.setSelected(!current);
                this.onButton.setSelected(current);
            }
        }

        /** Detects new selection. */
        public void actionPerformed(ActionEvent event) {
            try {
            	beginEdit();
                // Each click writes 1.0 or 0.0 from the on button's state, even when it matches
                // the current value.
                this.parameter.setValue(this.onButton.isSelected() ? 1.0 : 0.0);
            }
            catch (Exception ex) {
                Toolbox.showException(ex);
                return;
            }
            finally {
            	// The finally block still runs after the early return on failure, so the guard's
            	// waiting state is always cleared or the popup hidden.
            	endEdit(Toolbox.shouldAutoClose(event));
            }
        }
    }

    /**
     * A panel with a readout of the parameter value.
     */
    public static class ReadoutPanel extends ParameterPanel {

        private static final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);

        /**
         * The upper label shows the parameter description in a font 3 points smaller than the
         * default.
         */
        private JLabel nameLabel = null;
        /**
         * The lower label shows the formatted value in blue, centred.
         */
        private JLabel valueLabel = null;

        /** Creates a readout panel. */
        public ReadoutPanel(Parameter parameter) {
            super(parameter);

            this.nameLabel = new JLabel();
            this.nameLabel.setBounds(10, 5, 180, 24);
            Font font = this.nameLabel.getFont();
            this.nameLabel.setFont(font.deriveFont(font.getSize2D() - 3));
            this.nameLabel.setHorizontalAlignment(SwingConstants.CENTER);
            add(this.nameLabel);

            this.valueLabel = new JLabel();
            this.valueLabel.setBounds(10, 29, 180, 24);
            this.valueLabel.setForeground(Color.BLUE);
            this.valueLabel.setHorizontalAlignment(SwingConstants.CENTER);
            add(this.valueLabel);
        }

        /** Prepares the panel to show the value of the parameter. */
        public void refresh(DVGDocument doc, PopupPanel guard) {
            this.editGuard = guard;
            // The text comes from the parameter's describe method.
            this.nameLabel.setText(this.parameter.describe());
            // A refresh goes through readValue, which fetches anew for DSFD documents, while later
            // external updates use the parameter's own formatted value.
            this.valueLabel.setText(this.parameter.formatValue(readValue(doc), true));
        }
        
        /** Respond to external update of the parameter. */
        protected void onExternalUpdate() {
            // The null check covers events that arrive during construction, before this label has
            // been created.
            if (this.valueLabel != null) {
                this.valueLabel.setText(this.parameter.getFormattedValue());
            }
        }    
    }
    

}
