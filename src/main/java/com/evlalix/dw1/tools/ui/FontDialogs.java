/*
 * Shows a modal option dialog for creating or editing a note's text, font family, size, style and
 * color, and removes notes; each change is saved to UserData, written out with writeToDevice and
 * announced with a DEvent. editNote fills the controls from an existing note, or from a 16-point
 * plain sans-serif font and black when there is none, and rebuilds a Font from the controls when
 * OK is chosen. Both methods end with the same three steps in the same order: change the data,
 * write it, then fire the event.
 */
package com.evlalix.dw1.tools.ui;

import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.model.DEvent;
import com.evlalix.dw1.tools.model.UserData;

import java.awt.Component;
import java.awt.Font;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;

public abstract class FontDialogs {

  /**
   * Starting font when editNote is given a null note; only its name, size, bold and italic flags
   * are read.
   */
  private static final Font DEFAULT_FONT = new Font("sansserif",
      Font.PLAIN,
      16);

  /**
   * Exceptions from any step propagate, and the event is fired only after both removal and write
   * have returned.
   */
  public static void removeNote(UserData data,
                                UserData.FontHolder note) throws Exception {
    data.removeNote(note);
    data.writeToDevice();
    data.fireEvent(new DEvent(data,
                              8));
  }

  public static void editNote(Component parent,
                              UserData data,
                              UserData.FontHolder note,
                              UserData.UserGraphicPoint point) throws Exception {
    JTextField textField = new JTextField();
    if (note != null) {
      textField.setText(note.getName());
    }
    // Combo indices 0, 1 and 2 stand for the logical names sansserif, serif and monospaced, both
    // here and when the font is rebuilt below; any name other than serif or monospaced selects
    // index 0.
    Font curFont = note == null ? DEFAULT_FONT : note.getFont();
    String curFontName = curFont.getName();
    String[] fontNames = new String[] {
        Toolbox.getString("SANSSERIF"),
        Toolbox.getString("SERIF"),
        Toolbox.getString("MONOSPACED")};
    JComboBox fontNameCombo = new JComboBox(fontNames);
    if (curFontName.equals("serif")) {
      fontNameCombo.setSelectedIndex(1);
    }
    else if (curFontName.equals("monospaced")) {
      fontNameCombo.setSelectedIndex(2);
    }
    else {
      fontNameCombo.setSelectedIndex(0);
    }
    // The spinner is bounded to 1..256 in steps of 1, and SpinnerNumberModel rejects a starting
    // size outside that range.
    SpinnerModel sizeModel = new SpinnerNumberModel(curFont.getSize(),
                                                    1,
                                                    256,
                                                    1);
    JSpinner sizeSpinner = new JSpinner(sizeModel);
    JCheckBox boldCheck = new JCheckBox(Toolbox.getString("BOLD"),
                                        curFont.isBold());
    JCheckBox italicCheck = new JCheckBox(Toolbox.getString("ITALIC"),
                                          curFont.isItalic());
    JComboBox colorCombo = new JComboBox(ColorChoice.VALUES);
    colorCombo.setSelectedItem(note == null ? ColorChoice.BLACK : note.getColor());
    Box fontSettingsBox = new Box(BoxLayout.X_AXIS);
    fontSettingsBox.add(fontNameCombo);
    fontSettingsBox.add(Box.createHorizontalStrut(10));
    fontSettingsBox.add(sizeSpinner);
    fontSettingsBox.add(Box.createHorizontalStrut(10));
    fontSettingsBox.add(boldCheck);
    fontSettingsBox.add(Box.createHorizontalStrut(10));
    fontSettingsBox.add(italicCheck);
    fontSettingsBox.add(Box.createHorizontalStrut(10));
    fontSettingsBox.add(colorCombo);
    fontSettingsBox.add(Box.createHorizontalGlue());
    Box valueBox = new Box(BoxLayout.Y_AXIS);
    valueBox.add(textField);
    valueBox.add(Box.createVerticalStrut(10));
    valueBox.add(fontSettingsBox);
    valueBox.add(Box.createVerticalGlue());
    if (JOptionPane.showOptionDialog(
        parent,
        valueBox,
        Toolbox.getString("DIALOG_USER_NOTE_TITLE"),
        JOptionPane.OK_CANCEL_OPTION,
        JOptionPane.QUESTION_MESSAGE,
        Toolbox.getIcon("wrenchQuery.jpg"),
        null,
        null) == JOptionPane.OK_OPTION) {
      //OK

      String curText = textField.getText();
      // If this throws, the dialog is already closed and nothing below runs, so no note is added
      // or updated and nothing is written.
      data.checkName(curText);

      if (Toolbox.isMac()) {
        // Commit typed spinner text before reading its value
        try {
          ((JSpinner.NumberEditor) sizeSpinner.getEditor()).commitEdit();
        }
        catch (Exception er) {
          // On failure the spinner keeps its last committed value, and that value is the one read
          // next.
          Toolbox.logException(er);
        }
      }

      int size = ( (Integer) sizeModel.getValue()).intValue();
      // Builds the Font style bits: bold adds 1 (Font.BOLD) and italic adds 2 (Font.ITALIC), so
      // both checked gives 3, bold plus italic, and neither gives 0, plain.
      int style = 0;
      if (boldCheck.isSelected()) {
        ++style;
      }
      if (italicCheck.isSelected()) {
        style += 2;
      }
      int nameIndex = fontNameCombo.getSelectedIndex();
      Font newFont = null;
      if (nameIndex == 1) {
        newFont = new Font("serif",
                           style,
                           size);
      }
      else if (nameIndex == 2) {
        newFont = new Font("monospaced",
                           style,
                           size);
      }
      else {
        newFont = new Font("sansserif",
                           style,
                           size);
      }

      ColorChoice newColor = (ColorChoice) colorCombo.getSelectedItem();
      // A null note means a new one is placed at point; otherwise point is not used.
      if (note != null) {
        data.updateNote(note,
                          curText,
                          newFont,
                          newColor);
      }
      else {
        data.addNote(point,
                       curText,
                       newFont,
                       newColor);
      }
      data.writeToDevice();
      data.fireEvent(new DEvent(data,
                                8));
    }
  }
}
