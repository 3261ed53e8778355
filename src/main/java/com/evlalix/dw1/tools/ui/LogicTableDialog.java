/*
 * Edits a parameter's 32-byte value as a 64-row truth table of six inputs and four outputs, in a
 * modal dialog. The constructor loads the bytes into a table model, builds the table with Cancel
 * and OK buttons, and shows itself. OK writes the edited bytes back through the parameter. Column
 * headers come from neighbouring parameters on the same device, found by id offsets. A static
 * helper renders the same bytes as plain text.
 */
package com.evlalix.dw1.tools.ui;

import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.model.Parameter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.LineBorder;
import javax.swing.table.AbstractTableModel;

public class LogicTableDialog extends JDialog
  implements ActionListener
{
  private static LineBorder border = new LineBorder(Color.GRAY, 1);
  private static final Dimension dialogSize = new Dimension(800, 600);
  private static final int INPUT_OFFSET = -10;
  private static final int OUTPUT_OFFSET = -4;

  private Parameter parameter;
  private LogicTableModel tableModel;
  private JTable table;

  private JButton cancelButton;
  private JButton okButton;

  public LogicTableDialog(KeyModifiers remoteControl, Parameter param)
    throws Exception
  {
    super(remoteControl, true);
    parameter = param;
    setTitle(Toolbox.getString("TITLE_COMBO_LOGIC"));
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    setBackground(UiUtils.HEADER_BACKGROUND);

    // Create table.
    tableModel = new LogicTableModel(param.getValueBytes());
    table = new JTable(tableModel);
    JScrollPane pane = new JScrollPane(table);
    pane.setBorder(border);

    cancelButton = new JButton(Toolbox.getString("BUTTON_CANCEL"));
    cancelButton.addActionListener(this);
    okButton = new JButton(Toolbox.getString("BUTTON_OK"));
    okButton.addActionListener(this);

    // Make "ok" button the default.
    getRootPane().setDefaultButton(okButton);

    // Button row.
    Box buttonRow = new Box(BoxLayout.X_AXIS);
    buttonRow.add(Box.createHorizontalGlue());
    buttonRow.add(cancelButton);
    buttonRow.add(Box.createRigidArea(new Dimension(10, 0)));
    buttonRow.add(okButton);
    buttonRow.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 5));

    Box box = new Box(BoxLayout.Y_AXIS);
    box.add(pane);
    box.add(Box.createRigidArea(new Dimension(0, 10)));
    box.add(buttonRow);
    box.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

    add(box);
    setMinimumSize(dialogSize);
    pack();
    UiUtils.centerOnComponent(this, remoteControl);
    // The dialog is modal, so this call blocks until OK or Cancel disposes it; the constructor
    // returns only then.
    setVisible(true);
  }

  private String getInputName(int i)
  {
    // The input name comes from the parameter at id + i - 10 (the INPUT_OFFSET value), e.g. id 50
    // and input 3 look up id 43; if there is none, a generic label such as "Input 3" is used.
    Parameter param = parameter.device.getParameter(parameter.id + i + -10);
    if (param != null) return param.getDisplayName();
    return new StringBuffer().append("Input ").append(i).toString();
  }

  private String getOutputName(int i)
  {
    // The same scheme with offset -4, e.g. id 50 and output 2 look up id 48, falling back to
    // "Output 2".
    Parameter param = parameter.device.getParameter(parameter.id + i + -4);
    if (param != null) return param.getDisplayName();
    return new StringBuffer().append("Output ").append(i).toString();
  }

  public void actionPerformed(ActionEvent event)
  {
    Object obj = event.getSource();
    if (obj == cancelButton) {
      dispose();
    }
    else if (obj == okButton) {
      // Only a successful write closes the dialog; on failure the exception is shown and the
      // dialog stays open with the edits kept.
      if (applyChanges() == true) dispose();
    }
  }

  private boolean applyChanges()
  {
    try {
      parameter.writeValue(tableModel.data);
      return true;
    }
    catch (Exception exception) {
      Toolbox.showException(exception);
    }
    return false;
  }

  // Each byte holds the 4 output bits of two rows: even rows in the low nibble, odd rows in the high nibble.
  private class LogicTableModel extends AbstractTableModel
  {
    /**
     * Stays as 32 zero bytes when the parameter's value is null or not exactly 32 bytes long.
     */
    private byte[] data = new byte[32];

    private LogicTableModel(byte[] abyte0) {
      if (abyte0 != null && abyte0.length == 32) data = (byte[]) abyte0.clone(); // a copy: Cancel must leave the value alone
    }

    public int getRowCount() {
      return 64;
    }

    public int getColumnCount() {
      return 10;
    }

    public Object getValueAt(int i, int j) {
      if (j < 6) {
        // Input columns 0..5 show bits 5..0 of the row index, most significant first, e.g. row 37
        // (binary 100101) shows 1 0 0 1 0 1.
        return ((i & 1 << 5 - j) == 0) ? "  0" : "  1";
      }

      // Two rows share a byte, so row i reads byte i/2 and picks the nibble by parity, e.g. row 5
      // takes the high nibble of data[2].
      int k;
      if (i % 2 == 0)
        k = data[i / 2] & 0xF;
      else {
        k = (data[i / 2] & 0xF0) >> 4;
      }
      // Output columns 6..9 test nibble bits 3..0, e.g. column 7 tests bit 2.
      if ((k & 1 << 9 - j) != 0) return Boolean.TRUE;
      return Boolean.FALSE;
    }

    public void setValueAt(Object obj, int i, int j) {
      if (i % 2 == 0) {
        // Only output columns are editable, so j is 6..9 here: even rows reach bits 3..0 with 9 -
        // j and odd rows bits 7..4 with 13 - j, e.g. row 5, column 6 sets or clears bit 7 of
        // data[2].
        if (obj == Boolean.TRUE)
          data[i / 2] |= 1 << 9 - j;
        else
          data[i / 2] &= (1 << 9 - j ^ 0xFFFFFFFF);
      }
      else if (obj == Boolean.TRUE)
        data[i / 2] |= 1 << 13 - j;
      else
        data[i / 2] &= (1 << 13 - j ^ 0xFFFFFFFF);
    }

    public Class getColumnClass(int i)
    {
      if (i < 6) {
        return String.class;
      }

      return Boolean.class;
    }

    public String getColumnName(int i)
    {
      // Headers run in reverse, column 0 being input 5 and column 9 output 0, to match the bit
      // order of the cells.
      if (i < 6) return LogicTableDialog.this.getInputName(5 - i);
      if (i < 10) return LogicTableDialog.this.getOutputName(9 - i);
      return null;
    }

    public boolean isCellEditable(int i, int j)
    {
      if (j < 6) return false;
      return true;
    }
  }

  /**
   * Renders the same table as fixed-width text, one line per row 0..63, in the dialog's bit order.
   * Unlike the model it indexes the bytes as given, so the value needs at least 32 bytes.
   */
  public static String formatTruthTable(Parameter param) throws Exception
  {
    StringBuffer stringbuffer = new StringBuffer();
    byte[] abyte0 = param.getValueBytes();

    stringbuffer.append("in5 in4 in3 in2 in1 in0 | out3 out2 out1 out0\n");
    stringbuffer.append("--- --- --- --- --- --- | ---- ---- ---- ----\n");

    for (int i = 0; i < 64; i++) {
      for (int j = 0; j < 6; j++) {
        if ((i & 1 << 5 - j) == 0) stringbuffer.append(" 0  "); else
          stringbuffer.append(" 1  ");
      }
      stringbuffer.append("| ");

      int k = 0;
      for (int l = 0; l < 4; l++) {
        // The nibble is chosen by row parity as in getValueAt, then bit 3 - l is printed, so out3
        // comes first.
        if (i % 2 == 0) {
          k = abyte0[i / 2] & 0xF;
        }
        else k = (abyte0[i / 2] & 0xF0) >> 4;

        if ((k & 1 << 3 - l) == 0) stringbuffer.append(" 0   "); else
          stringbuffer.append(" 1   ");
      }
      stringbuffer.append("\n");
    }

    return stringbuffer.toString();
  }
}
