/*
 * Shows a modal OK/Cancel question dialog with a message above a text field, and returns what was
 * typed. The static entry point builds the pane, wraps it in a dialog, moves focus to the field
 * before showing it, and reads the chosen option after the modal dialog returns.
 */
package com.evlalix.dw1.tools.ui;

import com.evlalix.dw1.tools.Toolbox;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class InputDialog extends JOptionPane
{
  private static final Dimension DIALOG_SIZE = new Dimension(450, 200);

  private JTextField inputField = null;

  public static String showInputDialog(Component parent, String title, Object message, String text)
  {
    InputDialog optionpane = new InputDialog(message, text);
    optionpane.setPreferredSize(DIALOG_SIZE);
    JDialog jdialog = optionpane.createDialog(parent, title);
    optionpane.focusInput();
    jdialog.setVisible(true);
    Object obj = optionpane.getValue();
    // 0 is the OK option; Cancel, closing the window or any other value returns null instead of
    // the text.
    if (obj != null && obj.equals(new Integer(0)))
      return optionpane.getInputText();
    return null;
  }

  private InputDialog(Object message, String text)
  {
    inputField = new JTextField();

    if (text != null) {
      inputField.setText(text);
      inputField.setSelectionStart(0);
      inputField.setSelectionEnd(text.length());
    }

    setMessage(new Object[] { message, inputField });

    setMessageType(QUESTION_MESSAGE);
    setOptionType(OK_CANCEL_OPTION);
    setIcon(Toolbox.getIcon("wrenchQuery.jpg"));
  }

  private void focusInput()
  {
    inputField.requestFocus();
  }

  private String getInputText()
  {
    return inputField.getText();
  }
}
