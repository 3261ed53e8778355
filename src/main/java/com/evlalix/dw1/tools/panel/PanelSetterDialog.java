/*
 * Modal dialog for adjusting one parameter through a numeric keypad, a vertical slider, four step
 * buttons that repeat and speed up while held, and buttons that return to the opening value or to
 * the parameter's default. Every control changes currentValue and then calls applyValue, which
 * clamps it to the tile's bounds, writes it to the parameter, and brings the buttons, slider and
 * label into line. A Swing timer that runs for the dialog's lifetime drives the auto-repeat, and a
 * fresh copy of the tile is drawn alongside as a preview. Whether the keypad is shown is kept in a
 * user preference across openings.
 */
package com.evlalix.dw1.tools.panel;

import com.evlalix.dw1.tools.Capabilities;
import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.diagram.DRule;
import com.evlalix.dw1.tools.diagram.DVGDocument;
import com.evlalix.dw1.tools.diagram.Symbol;
import com.evlalix.dw1.tools.model.Parameter;
import com.evlalix.dw1.tools.ui.KeyModifiers;
import com.evlalix.dw1.tools.ui.UiUtils;
import com.evlalix.dw1.tools.ui.DvgPanel;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PanelSetterDialog extends JDialog implements ActionListener, ChangeListener {
    private static final Dimension keypadButtonSize = new Dimension(64, 48);
    private static final Dimension wideButtonSize = new Dimension(120, 48);

    /**
     * Auto-repeat period in milliseconds; each tick may add further steps while a step button is
     * held.
     */
    private static final int timerDelay = 300;

    /**
     * Multipliers on stepSize: a press moves one step, or largeStepFactor steps on the fast
     * buttons, and during auto-repeat unitStep and smallStepFactor scale repeatCount before it is
     * floored.
     */
    private static final double unitStep = 1;
    private static final double largeStepFactor = 10;
    private static final double smallStepFactor = 0.25;

    private static final double defaultStep = 1.0;

    private static final int keypadDigitCount = 10;
    private static final int keypadMaxDigits = 30;

    private Parameter parameter = null;
    private PTParameter ptParameter = null;

    private JTextField entryField = null;
    private JPanel keypadPanel = null;
    /**
     * Holds digits 0 to 9 at their own indices, then point, enter, cancel and sign at indices 10
     * to 13.
     */
    private JButton[] keypadButtons = null;

    private DvgPanel tileView = null;

    private JSlider valueSlider = null;

    private JLabel valueLabel = null;
    private JButton raiseFastButton = null;
    private JButton raiseButton = null;
    private JButton lowerFastButton = null;
    private JButton lowerButton = null;
    private JButton revertButton = null;
    private JButton keypadToggleButton = null;
    private JButton defaultValueButton = null;
    private JButton doneButton = null;

    private Timer repeatTimer = null;
    /**
     * Timer ticks since a held step began or last reached a bound; it sets how far each tick
     * moves.
     */
    private int repeatCount = 0;

    /**
     * Value the parameter had when the dialog opened; revert returns to it.
     */
    private double originalValue;
    private double currentValue;
    private double stepSize;

    /**
     * Preview tile shown in tileView, rebuilt by refreshTile and reset on dispose.
     */
    private PanelTile currentTile = null;


    public PanelSetterDialog(KeyModifiers parent, Parameter param, PTParameter tile) {
        super(parent);

        parameter = param;
        ptParameter = tile;

        setModal(true);
        setResizable(false);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        setBackground(UiUtils.HEADER_BACKGROUND);

        // Keeps the dialog within the parent, inset 10 pixels from its left edge and 30 from its
        // top.
        setMaximumSize(new Dimension(parent.getWidth() - 20, parent.getHeight() - 40));
        setLocation(parent.getX() + 10, parent.getY() + 30);

        keypadPanel = new JPanel(new GridBagLayout());
        keypadPanel.setBorder(BorderFactory.createEtchedBorder());

        keypadButtons = new JButton[keypadDigitCount + 4];
        for (int i = 0; i < keypadDigitCount; i++) {
            String which = Integer.toString(i);
            keypadButtons[i] = new JButton(which);
            keypadButtons[i].setPreferredSize(keypadButtonSize);
            keypadButtons[i].setActionCommand(which);
            keypadButtons[i].addActionListener(this);
        }
        keypadButtons[0].setPreferredSize(keypadButtonSize);

        keypadButtons[keypadDigitCount] = new JButton(".");
        keypadButtons[keypadDigitCount].setPreferredSize(keypadButtonSize);
        keypadButtons[keypadDigitCount].setActionCommand(".");
        keypadButtons[keypadDigitCount].addActionListener(this);

        keypadButtons[keypadDigitCount + 1] = new JButton(Toolbox.getIcon("Enter.gif"));
        keypadButtons[keypadDigitCount + 1].setActionCommand("e");
        keypadButtons[keypadDigitCount + 1].addActionListener(this);

        keypadButtons[keypadDigitCount + 2] = new JButton(Toolbox.getIcon("Cancel.gif"));
        keypadButtons[keypadDigitCount + 2].setActionCommand("c");
        keypadButtons[keypadDigitCount + 2].addActionListener(this);

        keypadButtons[keypadDigitCount + 3] = new JButton("\u00B1");
        keypadButtons[keypadDigitCount + 3].setActionCommand("s");
        keypadButtons[keypadDigitCount + 3].addActionListener(this);
        // The sign key is offered only when the parameter's minimum is negative.
        keypadButtons[keypadDigitCount + 3].setEnabled(param.getMinimum() < 0);

        entryField = new JTextField();

        GridBagConstraints g = new GridBagConstraints();
        g.fill = GridBagConstraints.BOTH;
        g.gridy = 0; g.gridx = 0;
        g.gridwidth = 3;
        g.insets = new Insets(20, 10, 20, 10);
        keypadPanel.add(entryField, g);
        g.gridy = 1; g.gridx = 0;
        g.gridwidth = 1;
        g.insets = new Insets(2, 2, 2, 2);
        // Digits follow calculator order: 7-8-9 on top and 1-2-3 above a bottom row of sign, 0 and
        // point.
        keypadPanel.add(keypadButtons[7], g);
        g.gridx = 1; keypadPanel.add(keypadButtons[8], g);
        g.gridx = 2; keypadPanel.add(keypadButtons[9], g);
        g.gridy = 2; g.gridx = 0;
        keypadPanel.add(keypadButtons[4], g);
        g.gridx = 1; keypadPanel.add(keypadButtons[5], g);
        g.gridx = 2; keypadPanel.add(keypadButtons[6], g);
        g.gridy = 3; g.gridx = 0;
        keypadPanel.add(keypadButtons[1], g);
        g.gridx = 1; keypadPanel.add(keypadButtons[2], g);
        g.gridx = 2; keypadPanel.add(keypadButtons[3], g);
        g.gridy = 4; g.gridx = 0;
        keypadPanel.add(keypadButtons[keypadDigitCount + 3], g);
        g.gridx = 1; keypadPanel.add(keypadButtons[0], g);
        g.gridx = 2; keypadPanel.add(keypadButtons[10], g);
        g.gridy = 5; g.gridx = 0;
        g.gridwidth = 1;
        g.fill = GridBagConstraints.HORIZONTAL;
        keypadPanel.add(keypadButtons[keypadDigitCount + 2], g);
        g.gridx = 1; g.gridwidth = 2;
        keypadPanel.add(keypadButtons[keypadDigitCount + 1], g);

        valueLabel = new JLabel();

        tileView = new DvgPanel();
        tileView.setBorder(BorderFactory.createEtchedBorder());
        tileView.setPreferredSize(new Dimension(384, 480));

        // clamp the current value into the slider range
        int minValue = (int)tile.getLowerValue();
        int maxValue = (int)tile.getUpperValue();
        int curValue = (int)param.getDoubleValue();
        if (curValue > maxValue) curValue = maxValue;
        else if (curValue < minValue) curValue = minValue;

        // The slider reports only whole numbers, so dragging it moves the value in units of 1
        // whatever the step size.
        valueSlider = new JSlider(JSlider.VERTICAL, minValue, maxValue, curValue);

        if (Capabilities.useLargeControls())
            valueSlider.setUI(new RoundThumbSliderUI(valueSlider));

        valueSlider.setPaintTicks(true);
        valueSlider.addChangeListener(this);

        Box raiseLowerBox = new Box(BoxLayout.Y_AXIS);
        raiseFastButton = new JButton();
        raiseFastButton.setIcon(Toolbox.getIcon("panel/RaiseFast.png"));
        raiseFastButton.setPressedIcon(Toolbox.getIcon("panel/RaiseFastPressed.png"));
        raiseFastButton.setDisabledIcon(Toolbox.getIcon("panel/RaiseFastDisabled.png"));
        raiseFastButton.setBorderPainted(false);
        raiseFastButton.setContentAreaFilled(false);
        raiseFastButton.setMargin(UiUtils.ZERO_INSETS);
        raiseFastButton.setBackground(UiUtils.CREAM);
        // Each step button has both listeners: the change listener moves the value while the
        // button is pressed, and the action listener reapplies the value when the click completes.
        raiseFastButton.addChangeListener(this);
        raiseFastButton.addActionListener(this);
        raiseLowerBox.add(raiseFastButton);

        raiseButton = new JButton();
        raiseButton.setIcon(Toolbox.getIcon("panel/Raise.png"));
        raiseButton.setPressedIcon(Toolbox.getIcon("panel/RaisePressed.png"));
        raiseButton.setDisabledIcon(Toolbox.getIcon("panel/RaiseDisabled.png"));
        raiseButton.setBorderPainted(false);
        raiseButton.setContentAreaFilled(false);
        raiseButton.setMargin(UiUtils.ZERO_INSETS);
        raiseButton.setBackground(UiUtils.CREAM);
        raiseButton.addChangeListener(this);
        raiseButton.addActionListener(this);
        raiseLowerBox.add(raiseButton);

        raiseLowerBox.add(Box.createVerticalGlue());

        revertButton = new JButton();
        revertButton.setIcon(Toolbox.getIcon("panel/Revert.png"));
        revertButton.setPressedIcon(Toolbox.getIcon("panel/RevertPressed.png"));
        revertButton.setDisabledIcon(Toolbox.getIcon("panel/RevertDisabled.png"));
        revertButton.setBorderPainted(false);
        revertButton.setContentAreaFilled(false);
        revertButton.setMargin(UiUtils.ZERO_INSETS);
        revertButton.setBackground(UiUtils.CREAM);
        revertButton.setToolTipText(Toolbox.getString("TTT_REVERT"));
        revertButton.addActionListener(this);
        raiseLowerBox.add(revertButton);

        defaultValueButton = new JButton();
        defaultValueButton.setIcon(Toolbox.getIcon("panel/Default.png"));
        defaultValueButton.setPressedIcon(Toolbox.getIcon("panel/DefaultPressed.png"));
        defaultValueButton.setDisabledIcon(Toolbox.getIcon("panel/DefaultDisabled.png"));
        defaultValueButton.setBorderPainted(false);
        defaultValueButton.setContentAreaFilled(false);
        defaultValueButton.setMargin(UiUtils.ZERO_INSETS);
        defaultValueButton.setBackground(UiUtils.CREAM);
        defaultValueButton.setToolTipText(Toolbox.getString("TTT_DEFAULT"));
        defaultValueButton.addActionListener(this);
        raiseLowerBox.add(defaultValueButton);

        raiseLowerBox.add(Box.createVerticalGlue());

        lowerButton = new JButton();
        lowerButton.setIcon(Toolbox.getIcon("panel/Lower.png"));
        lowerButton.setPressedIcon(Toolbox.getIcon("panel/LowerPressed.png"));
        lowerButton.setDisabledIcon(Toolbox.getIcon("panel/LowerDisabled.png"));
        lowerButton.setBorderPainted(false);
        lowerButton.setContentAreaFilled(false);
        lowerButton.setMargin(UiUtils.ZERO_INSETS);
        lowerButton.setBackground(UiUtils.CREAM);
        lowerButton.addChangeListener(this);
        lowerButton.addActionListener(this);
        raiseLowerBox.add(lowerButton);

        lowerFastButton = new JButton();
        lowerFastButton.setIcon(Toolbox.getIcon("panel/LowerFast.png"));
        lowerFastButton.setPressedIcon(Toolbox.getIcon("panel/LowerFastPressed.png"));
        lowerFastButton.setDisabledIcon(Toolbox.getIcon("panel/LowerFastDisabled.png"));
        lowerFastButton.setBorderPainted(false);
        lowerFastButton.setContentAreaFilled(false);
        lowerFastButton.setMargin(UiUtils.ZERO_INSETS);
        lowerFastButton.setBackground(UiUtils.CREAM);
        lowerFastButton.addChangeListener(this);
        lowerFastButton.addActionListener(this);
        raiseLowerBox.add(lowerFastButton);

        Box buttonBox = new Box(BoxLayout.X_AXIS);
        buttonBox.add(Box.createHorizontalGlue());
        // The value label is placed only when the tile has extra segments, though applyValue sets
        // its text in every case.
        if (ptParameter.hasExtraSegments())
            buttonBox.add(valueLabel);
        buttonBox.add(Box.createHorizontalGlue());

        keypadToggleButton = new JButton(Toolbox.
                getString(Toolbox.prefs.getBoolean("panel-setter-show-keypad", false) ?
                "BUTTON_KEYPAD_TOGGLE_TRUE" : "BUTTON_KEYPAD_TOGGLE_FALSE"));
        if (Capabilities.useLargeControls())
            keypadToggleButton.setPreferredSize(wideButtonSize);
        keypadToggleButton.addActionListener(this);

        doneButton = new JButton(Toolbox.getString("BUTTON_DONE"));
        if (Capabilities.useLargeControls())
            doneButton.setPreferredSize(keypadButtonSize);
        doneButton.addActionListener(this);
        // Enter triggers the keypad's enter key while the keypad is shown, and Done otherwise.
        if (Toolbox.prefs.getBoolean("panel-setter-show-keypad", false))
            getRootPane().setDefaultButton(keypadButtons[keypadDigitCount + 1]);
        else
            getRootPane().setDefaultButton(doneButton);

        Container pane = getContentPane();
        pane.setLayout(new GridBagLayout());

        g.insets = new Insets(10, 10, 10, 0);
        g.anchor = GridBagConstraints.NORTH;
        g.gridwidth = 1; g.gridheight = 2;
        g.gridx = 0; g.gridy = 0;
        if (Toolbox.prefs.getBoolean("panel-setter-show-keypad", false))
            pane.add(keypadPanel, g);

        g.fill = GridBagConstraints.BOTH;
        g.insets = new Insets(5, 10, 5, 5);
        g.anchor = GridBagConstraints.CENTER;
        g.gridy = 0; g.gridx = 1;
        pane.add(tileView, g);

        g.insets = new Insets(5, 5, 5, 5);
        g.gridwidth = 2; g.gridheight = 1;
        g.gridy = 0; g.gridx = 2;
        pane.add(buttonBox, g);

        g.gridwidth = 1; g.gridy = 1; g.gridx = 2;
        pane.add(raiseLowerBox, g);
        g.gridx = 3;
        pane.add(valueSlider, g);

        g.gridy = 2; g.gridx = 2; g.gridwidth = 2;
        pane.add(doneButton, g);

        g.gridx = 1; g.anchor = GridBagConstraints.WEST;
        g.fill = GridBagConstraints.NONE;
        pane.add(keypadToggleButton, g);

        // Step size, original value and current value must be set before applyValue, which
        // compares against originalValue and needs every control built above.
        stepSize = (param.info.type.getStepSize(param));
        originalValue = param.getDoubleValue();
        currentValue = originalValue;

        // Sets up the buttons, slider and label for the opening value without writing it back to
        // the parameter.
        applyValue(false, false);
        repeatTimer = new Timer(timerDelay, this);
        // The timer runs until dispose; while no step button is held, its ticks only keep
        // repeatCount at 0.
        repeatTimer.start();

        pack();
        refreshTile();
        // As the dialog is modal, this call returns only after the dialog is closed.
        setVisible(true);
    }

    /**
     * Stops the repeat timer, releases the preview tile and clears the drawing before closing; the
     * null checks let it run whichever of these fields were set.
     */
    public void dispose() {
        if (repeatTimer != null)
            repeatTimer.stop();
        if (currentTile != null)
            currentTile.reset();
        if (tileView != null)
            tileView.clearDrawing();
        super.dispose();
    }

    /**
     * Replaces the preview: resets the previous tile, builds a new one from the same tile data and
     * parameter, wraps its symbol in a document with the identity rule, and gives the tile that
     * document as its draw context before showing it fitted to the view.
     */
    private void refreshTile() {
        if (currentTile != null)
            currentTile.reset();

        currentTile = PTParameter.createTileFor(ptParameter.tileData, parameter);
        Symbol s = currentTile.createTool((DVGDocument) null);
        DVGDocument doc = new DVGDocument(s, DRule.IDENTITY);
        currentTile.drawContext = doc;
        tileView.setDrawing(doc);
        tileView.fitToPage();
    }

    public void actionPerformed(ActionEvent act) {
        Object src = act.getSource();
        if (src == revertButton) {
            currentValue = originalValue;
            applyValue(true, true);
            return;
        }
        else if (src == defaultValueButton) {
            currentValue = parameter.getDefaultValue();
            applyValue(true, true);
            return;
        }
        else if (src == keypadToggleButton) {
            // Flips the stored preference, adds or removes the keypad at column 0 spanning two
            // rows, then repacks so the dialog resizes to fit.
            boolean showing = ! Toolbox.prefs.getBoolean("panel-setter-show-keypad", false);
            Toolbox.prefs.putBoolean("panel-setter-show-keypad", showing);

            keypadToggleButton.setText(Toolbox.
                    getString(showing ? "BUTTON_KEYPAD_TOGGLE_TRUE" : "BUTTON_KEYPAD_TOGGLE_FALSE"));

            Container pane = getContentPane();
            if (showing) {
                GridBagConstraints g = new GridBagConstraints();
                g.insets = new Insets(10, 10, 10, 0);
                g.anchor = GridBagConstraints.NORTH;
                g.gridx = 0; g.gridy = 0;
                g.gridheight = 2;
                pane.add(keypadPanel, g);
                getRootPane().setDefaultButton(keypadButtons[keypadDigitCount + 1]);
            } else {
                pane.remove(keypadPanel);
                getRootPane().setDefaultButton(doneButton);
            }

            pane.invalidate();
            pack();
        }
        else if (src == raiseFastButton || src == raiseButton || src == lowerButton || src == lowerFastButton) {
            // A completed click only reapplies the value; the step itself was taken in
            // stateChanged while the button was pressed.
            applyValue(true, true);
        }
        else if (src == repeatTimer) {
            boolean applied = true;

            // Only the first pressed button in this order counts. Holding raise, ticks with
            // repeatCount 0 to 3 add nothing, 4 to 7 add one step each, and 8 to 11 add two;
            // holding raise fast adds 0, 10, 20 and 30 steps on successive ticks.
            if (raiseFastButton.getModel().isPressed())
                currentValue += stepSize * largeStepFactor * Math.floor(repeatCount * unitStep);
            else if (raiseButton.getModel().isPressed())
                currentValue += stepSize * Math.floor(repeatCount * smallStepFactor);
            else if (lowerButton.getModel().isPressed())
                currentValue -= stepSize * Math.floor(repeatCount * smallStepFactor);
            else if (lowerFastButton.getModel().isPressed())
                currentValue -= stepSize * largeStepFactor * Math.floor(repeatCount * unitStep);
            else
                applied = false;

            if (applied) {
                // applyValue returns true at a bound, and the count then restarts at 0, so a later
                // move away from the bound begins slowly again.
                if (applyValue(true, true))
                    repeatCount = 0;
                else
                    repeatCount++;
            }
            else
                repeatCount = 0;
        }
        else if (src == doneButton) {
            dispose();
        }
        else {
            // The remaining sources are the keypad buttons, identified by the action commands set
            // in the constructor.
            String cmd = act.getActionCommand();
            if (cmd.equals("e")) {
                String text = entryField.getText();
                if (text.equals(""))
                    return;
                try {
                    // If parsing fails, the error is shown and the typed text stays in the field.
                    currentValue = parameter.parseValue(text);
                    applyValue(true, true);
                    entryField.setText("");
                    // Whether entering a value also closes the dialog is left to
                    // Toolbox.shouldAutoClose for this event.
                    boolean closing = Toolbox.shouldAutoClose(act);
                    if (closing)
                        dispose();
                } catch (Exception e) {
                    Toolbox.showException(e);
                }
            }
            else if (cmd.equals("c")) {
                entryField.setText("");
            }
            else if (cmd.equals("s")) {
                // Toggles a leading minus, so "12" becomes "-12" and back.
                if (entryField.getText().startsWith("-"))
                    entryField.setText(entryField.getText().substring(1));
                else
                    entryField.setText("-" + entryField.getText());
            }
            else {
                // Digits and the point are appended as typed; the text is checked only when enter
                // is pressed.
                entryField.setText(entryField.getText() + cmd);
            }
        }
    }

    /**
     * Each change a step button fires while its model reports pressed moves the value by one step,
     * or by ten for the fast buttons. Other changes, such as rollover or release, and changes from
     * any other source except the slider only reapply the current value.
     */
    public void stateChanged(ChangeEvent e) {
        Object src = e.getSource();
        if (src == raiseFastButton && raiseFastButton.getModel().isPressed())
            currentValue += stepSize * largeStepFactor;
        else if (src == raiseButton && raiseButton.getModel().isPressed())
            currentValue += stepSize;
        else if (src == lowerButton && lowerButton.getModel().isPressed())
            currentValue -= stepSize;
        else if (src == lowerFastButton && lowerFastButton.getModel().isPressed())
            currentValue -= stepSize * largeStepFactor;
        else if (src == valueSlider)
            currentValue = valueSlider.getValue();
        applyValue(true, true);
    }

    /**
     * Clamps currentValue to the tile's bounds, updates which buttons are enabled, optionally
     * writes the value to the parameter, moves the slider, and refreshes the label from the
     * parameter's formatted value. Returns true when the value was on or beyond either bound; for
     * example, 10.3 on a 0 to 10 tile becomes 10 and returns true.
     */
    private boolean applyValue(boolean writeToParam, boolean syncSlider) {
        boolean atEnd = false;

        // Both tests are inclusive, so a value exactly at a bound counts as the end and disables
        // that direction's buttons.
        boolean atUpper = currentValue >= ptParameter.getUpperValue();
        boolean atLower = currentValue <= ptParameter.getLowerValue();

        if (atUpper) {
            currentValue = ptParameter.getUpperValue();
            atEnd = true;
        } else if (atLower) {
            currentValue = ptParameter.getLowerValue();
            atEnd = true;
        }

        raiseButton.setEnabled(!atUpper);
        raiseFastButton.setEnabled(!atUpper);
        lowerButton.setEnabled(!atLower);
        lowerFastButton.setEnabled(!atLower);
        // Exact double comparisons: any difference, however small, keeps default or revert
        // enabled.
        defaultValueButton.setEnabled(currentValue != parameter.getDefaultValue());
        revertButton.setEnabled(currentValue != originalValue);

        if (writeToParam) {
            try {
                parameter.setValue(currentValue);
            } catch (Exception e) {
                Toolbox.showException(e);
                // After a rejected write, the dialog falls back to the value the parameter
                // actually holds.
                currentValue = parameter.getDoubleValue();
            }
        }

        // detach the listener so that moving the slider here does not feed back
        if (syncSlider)
            valueSlider.removeChangeListener(this);
        // The slider takes the truncated int, so 7.9 places it at 7.
        valueSlider.setValue((int)currentValue);
        if (syncSlider)
            valueSlider.addChangeListener(this);

        // The label text comes from the parameter, not from currentValue.
        valueLabel.setText(parameter.getFormattedValue());
        return atEnd;
    }
}
