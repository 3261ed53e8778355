/*
 * A modal Swing dialog that edits a Parameter whose value bytes form a program of stack-calculator
 * operators, one operator per byte. opFromCode turns each byte into a fresh Op copy held by
 * OpListModel, and the ReorderableList shows those copies. Palette buttons insert copies after the
 * current selection. The toggle button flips an entry's mark, which is stored in bit 7 of its
 * byte. OK encodes the list back through toBytes and writes it to the parameter, while Cancel or
 * closing the window discards every edit. The static disassemble method uses the same decoding to
 * give a text listing.
 */
package com.evlalix.dw1.tools.ui;

import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.model.Parameter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.border.LineBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Acts as the action listener for its own four buttons and as the selection listener for the
 * operator list, so one dispatch method handles every button except the palette's.
 */
public class CalculatorFBDialog extends JDialog implements ActionListener, ListSelectionListener {

    private static final Dimension BUTTON_SIZE = new Dimension(140, 30);
    private static LineBorder FRAME_BORDER = new LineBorder(Color.GRAY, 1);
    private static final int INPUT_BASE_OFFSET = -14;
    private static final int OUTPUT_BASE_OFFSET = -6;

    private Parameter parameter;
    private OpListModel listModel;
    private JList opList;
    private OpPalette opPalette;
    private JButton toggleButton;
    private JButton deleteButton;
    private JButton cancelButton;
    private JButton okButton;

    /**
     * Operator table. The index of an entry is what a palette button carries, and its code is the
     * low seven bits of a program byte. Codes stay at or below 0x7b, so bit 7 is free to hold the
     * mark. The 75 entries are laid out in palette order, so the column sizes below depend on this
     * order.
     */
    private static final Op[] OPS = {

            /* 0 */
            new Op(0x00, "Push Input 0", "pushes Input 0 onto the stack"),
            new Op(0x01, "Push Input 1", "pushes Input 1 onto the stack"),
            new Op(0x02, "Push Input 2", "pushes Input 2 onto the stack"),
            new Op(0x03, "Push Input 3", "pushes Input 3 onto the stack"),
            new Op(0x04, "Push Input 4", "pushes Input 4 onto the stack"),
            new Op(0x05, "Push Input 5", "pushes Input 5 onto the stack"),
            new Op(0x06, "Push Input 6", "pushes Input 6 onto the stack"),
            new Op(0x07, "Push Input 7", "pushes Input 7 onto the stack"),

            /* 8 */
            new Op(0x10, "Push Output 0", "pushes Output 0 onto the stack"),
            new Op(0x11, "Push Output 1", "pushes Output 1 onto the stack"),
            new Op(0x12, "Push Output 2", "pushes Output 2 onto the stack"),
            new Op(0x13, "Push Output 3", "pushes Output 3 onto the stack"),
            new Op(0x20, "Pop to Output 0", "pops stack to Output 0"),
            new Op(0x21, "Pop to Output 1", "pops stack to Output 1"),
            new Op(0x22, "Pop to Output 2", "pops stack to Output 2"),
            new Op(0x23, "Pop to Output 3", "pops stack to Output 3"),

            /* 16 */
            new Op(0x30, "Drop", "pop stack and discard"),
            new Op(0x31, "Swap", "swap top two stack entries"),
            new Op(0x32, "Drop 2nd", "pop next-on-stack and discard"),
            new Op(0x33, "Duplicate", "push a copy of the top-of-stack"),
            new Op(0x34, "Dup Down", "push a copy of the top-of-stack below next-on-stack"),
            new Op(0x35, "Rotate Down", "rotate the top three items in the stack down"),
            new Op(0x36, "Rotate Up", "rotate the top three items in the stack up"),

            /* 23 */
            new Op(0x40, "Add", "adds the top-of-stack to the next-on-stack"),
            new Op(0x41, "Subtract", "subtracts the top-of-stack from the next-on-stack"),
            new Op(0x42, "Multiply", "multiplies the top-of-stack with the next-on-stack"),
            new Op(0x43, "Divide", "divides the next-on-stack by the top-of-stack"),
            new Op(0x44, "Remainder", "remainder from dividing the next-on-stack by the top-of-stack"),
            new Op(0x45, "Negate", "negates the top-of-stack"),
            new Op(0x46, "Absolute", "absolute value of the top-of-stack"),
            new Op(0x47, "Reciprocal", "one divided by the top-of-stack"),

            /* 31 */
            new Op(0x48, "sign", "pushes the sign of the top-of-stack"),
            new Op(0x49, "round", "rounds the top-of-stack to the nearest integer"),
            new Op(0x4a, "floor", "rounds the top-of-stack to the nearest integer less than or equal"),
            new Op(0x4b, "ceiling", "rounds the top-of-stack to the nearest integer greater than or equal"),
            new Op(0x4c, "e", "pushes the constant e (2.718...)"),
            new Op(0x4d, "log", "natural logarithm of the top-of-stack"),
            new Op(0x4e, "exp", "natural exponential of the top-of-stack"),
            new Op(0x4f, "log10", "base 10 logarithm of the top-of-stack"),

            /* 39 */
            new Op(0x50, "10x", "10 raised to the power of the top-of-stack"),
            new Op(0x51, "pi", "pushes the constant pi (3.142...)"),
            new Op(0x52, "sin", "sine of the top-of-stack"),
            new Op(0x53, "cos", "cosine of the top-of-stack"),
            new Op(0x54, "tan", "tangent of the top-of-stack"),
            new Op(0x55, "asin", "arc sine of the top-of-stack"),
            new Op(0x56, "acos", "arc cosine of the top-of-stack"),
            new Op(0x57, "atan", "arc tangent of the top-of-stack"),

            /* 47 */
            new Op(0x58, "to rads", "convert top-of-stack from degrees to radians"),
            new Op(0x59, "to degs", "convert top-of-stack from radians to degrees"),
            new Op(0x5a, "sinh", "hyperbolic sine of the top-of-stack"),
            new Op(0x5b, "cosh", "hyperbolic cosine of the top-of-stack"),
            new Op(0x5c, "tanh", "hyperbolic tangent of the top-of-stack"),
            new Op(0x5d, "asinh", "hyperbolic arc sine of the top-of-stack"),
            new Op(0x5e, "acosh", "hyperbolic arc cosine of the top-of-stack"),
            new Op(0x5f, "atanh", "hyperbolic arc tangent of the top-of-stack"),

            /* 55 */
            new Op(0x60, "Square", "squares the top-of-stack"),
            new Op(0x61, "Cube", "cubes the top-of-stack"),
            new Op(0x62, "Square Root", "square root of the top-of-stack"),
            new Op(0x63, "Cube Root", "cube root of the top-of-stack"),
            new Op(0x64, "Power", "raises the next-on-stack to the top-of-stack power"),
            new Op(0x65, "Root", "finds the top-of-stack root of the next-on-stack"),
            new Op(0x66, "Push 0.0", "push the constant 0.0"),
            new Op(0x67, "Push 1.0", "push the constant 1.0"),

            /* 63 */
            new Op(0x70, "Positive?", "predicate: top-of-stack >= 0 ?"),
            new Op(0x71, "Negative?", "predicate: top-of-stack < 0 ?"),
            new Op(0x72, "Zero?", "predicate: top-of-stack equal to 0 ?"),
            new Op(0x73, "NaN?", "predicate: top-of-stack is Not-a-Number ?"),
            new Op(0x74, "Infinite?", "predicate: top-of-stack is infinite ?"),
            new Op(0x75, "Finite?", "predicate: top-of-stack is finite ?"),
            new Op(0x76, "Equal?", "predicate: top-of-stack equal to next-on-stack ?"),
            new Op(0x77, "Greater?", "predicate: top-of-stack > next-on-stack ?"),

            /* 71 */
            new Op(0x78, "Less?", "predicate: top-of-stack < next-on-stack ?"),
            new Op(0x79, "Greater Or Equal?", "predicate: top-of-stack >= next-on-stack ?"),
            new Op(0x7a, "Less or Equal?", "predicate: top-of-stack <= next-on-stack ?"),
            new Op(0x7b, "Invert Predicate", "invert predicate value"),
    };

    // number of buttons in each column of the operator palette
    private static int ROW_ONE_SIZE = 16;
    /**
     * The five sizes sum to 75, which equals OPS.length. OpPalette hands out buttons strictly in
     * sequence, so any change to OPS must keep this sum and the column grouping in step.
     */
    private static int ROW_TWO_SIZE = 19;
    private static int ROW_THREE_SIZE = 14;
    private static int ROW_FOUR_SIZE = 14;
    private static int ROW_FIVE_SIZE = 12;

    /**
     * Builds the whole dialog and shows it. Because the dialog is modal, the constructor returns
     * only after it is disposed. It throws if the parameter's bytes hold a code missing from OPS,
     * since decoding happens before any component exists.
     */
    public CalculatorFBDialog(KeyModifiers owner, Parameter p) throws Exception {
        super(owner, true);  // modal

        parameter = p;

        // The model works on decoded copies, so the parameter itself is untouched until OK
        // succeeds.
        listModel = new OpListModel(parameter.getValueBytes());

        setTitle(Toolbox.getString("TITLE_CALCULATOR_FB"));
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        setBackground(UiUtils.HEADER_BACKGROUND);

        // Single selection is required because toggle, delete and insert all act on one selected
        // entry.
        opList = new ReorderableList();
        opList.setModel(listModel);
        opList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        opList.addListSelectionListener(this);

        JScrollPane sp = new JScrollPane(opList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        sp.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

        toggleButton = new JButton();
        toggleButton.addActionListener(this);
        toggleButton.setContentAreaFilled(false);
        toggleButton.setMargin(UiUtils.ZERO_INSETS);
        toggleButton.setIcon(Toolbox.getIcon("calculatorFB/Toggle.gif"));
        toggleButton.setToolTipText(Toolbox.getString("TTT_TOGGLE_COND"));

        deleteButton = new JButton();
        deleteButton.addActionListener(this);
        deleteButton.setContentAreaFilled(false);
        deleteButton.setMargin(UiUtils.ZERO_INSETS);
        deleteButton.setIcon(Toolbox.getIcon("calculatorFB/Delete.gif"));
        deleteButton.setToolTipText(Toolbox.getString("TTT_DELETE_OP"));

        opPalette = new OpPalette(this);

        cancelButton = new JButton(Toolbox.getString("BUTTON_CANCEL"));
        cancelButton.addActionListener(this);

        okButton = new JButton(Toolbox.getString("BUTTON_OK"));
        okButton.addActionListener(this);
        // The default button makes Enter behave like OK, which applies the changes.
        this.getRootPane().setDefaultButton(okButton);

        Box box0 = new Box(BoxLayout.X_AXIS);
        box0.add(toggleButton);
        box0.add(deleteButton);
        box0.add(Box.createRigidArea(new Dimension(100, 0)));
        box0.add(Box.createHorizontalGlue());

        Box box1 = new Box(BoxLayout.X_AXIS);
        box1.add(Box.createHorizontalGlue());
        box1.add(cancelButton);
        box1.add(Box.createRigidArea(new Dimension(10, 0)));
        box1.add(okButton);
        box1.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 5));

        Box lPane = new Box(BoxLayout.Y_AXIS);
        lPane.add(sp);
        lPane.add(box0);
        lPane.setBorder(FRAME_BORDER);

        Box rPane = new Box(BoxLayout.Y_AXIS);
        rPane.add(opPalette);
        rPane.add(Box.createRigidArea(new Dimension(0, 10)));
        rPane.add(box1);

        Box main = new Box(BoxLayout.X_AXIS);
        main.add(lPane);
        main.add(Box.createRigidArea(new Dimension(10, 0)));
        main.add(rPane);
        main.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        this.add(main);

        // A synthetic, non-adjusting event runs the selection handler once, so toggle and delete
        // start disabled while nothing is selected.
        valueChanged(new ListSelectionEvent(opList, 0, 0, false));

        pack();
        UiUtils.centerOnComponent(this, owner);
        // For a modal dialog this call blocks until dispose is called from Cancel, from a
        // successful OK, or from closing the window.
        this.setVisible(true);
    }

    private String inputName(int n) {
        Parameter iParm = parameter.device.getParameter(parameter.id + n + INPUT_BASE_OFFSET);
        if (iParm != null) {
            return iParm.getDisplayName();
        }

        return "Input " + n;
    }

    private String outputName(int n) {
        Parameter oParm = parameter.device.getParameter(parameter.id + n + OUTPUT_BASE_OFFSET);
        if (oParm != null) {
            return oParm.getDisplayName();
        }

        return "Output " + n;
    }

    /**
     * Palette buttons are absent here because OpPalette listens to them itself and calls insertOp.
     */
    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();

        if (src == toggleButton) {
            toggleCondition();
        } else if (src == deleteButton) {
            deleteSelected();
        } else if (src == cancelButton) {
            this.dispose();
        } else if (src == okButton) {
            // On a failed write the dialog stays open with its edits, so the user can retry or
            // cancel.
            if (applyChanges()) {
                this.dispose();
            }
        }
    }

    /**
     * Only flips the mark of the selected entry and its bit 7 when encoded. Nothing reaches the
     * parameter until OK.
     */
    private void toggleCondition() {
        Op op = (Op) opList.getSelectedValue();
        if (op != null) {
            listModel.toggleMark(op);
        }
    }

    /*
     *   Insert a new operator after the current selection and select it.
     */
    private void insertOp(Op o) {
        // With no selection the operator goes to the top (index 0). Otherwise it goes just below
        // the selection, so a selection at index 2 inserts at 3.
        int n = 0;
        if (opList.getSelectedValue() != null) {
            n = opList.getSelectedIndex() + 1;
        }

        listModel.addAt(o, n);
        // Selection is found by equals, which Op does not override. Each inserted Op is a new
        // instance, so this selects exactly the inserted one even when the same operator appears
        // several times.
        opList.setSelectedValue(o, true);
    }

    /**
     * After a delete, the entry that was above the deleted one becomes selected. Deleting index 3
     * selects 2, while deleting index 0 leaves nothing selected and so disables toggle and delete.
     */
    private void deleteSelected() {
        int n = opList.getSelectedIndex();
        Op op = (Op) opList.getSelectedValue();
        if (op != null) {
            // The index is read before removal, because after removal the selected value is gone.
            listModel.removeOp(op);
            // select element before the deleted element
            n--;
            if (n >= 0) {
                opList.setSelectedIndex(n);
            }
        }
    }

    /**
     * Keeps the selection scrolled into view and enables toggle and delete only while an entry is
     * selected.
     */
    public void valueChanged(ListSelectionEvent e) {
        // Events still in progress, such as a drag across the list, are skipped, so work happens
        // once per final selection.
        if (e.getValueIsAdjusting()) {
            return;
        }

        if (e.getSource() == opList) {
            opList.ensureIndexIsVisible(opList.getSelectedIndex());

            Op op = (Op) opList.getSelectedValue();

            toggleButton.setEnabled(op != null);
            deleteButton.setEnabled(op != null);
        }
    }

    /**
     * Returns whether the write succeeded. Any exception from encoding or writing is shown to the
     * user and reported as failure rather than thrown.
     */
    private boolean applyChanges() {
        try {
            this.parameter.writeValue(listModel.toBytes());
        } catch (Exception e) {
            Toolbox.showException(e);
            return false;
        }

        return true;
    }

    /**
     * Returns a new Op each time, so marking one entry never alters the OPS table or any other
     * entry. For example, byte 0xC0 matches Add (0x40) and comes back marked.
     */
    private static Op opFromCode(byte code) {
        for (int i = 0; i < OPS.length; i++) {
            // Masking to seven bits ignores the mark bit, and for a negative byte it also removes
            // the sign-extended high bits, so 0xC0 compares as 0x40.
            if (OPS[i].code == (code & 0x7f)) {
                Op op = new Op(OPS[i]);
                // A Java byte with bit 7 set is negative and sign-extends, so any bit outside 0x7f
                // being set means the mark bit was set.
                if ((code & (~0x7f)) != 0) {
                    op.marked = true;
                }
                return op;
            }
        }
        // An unknown code stops the whole decode, so neither the dialog nor disassemble can open a
        // program containing one.
        throw new RuntimeException("Unexpected op code " + code);
    }

    /**
     * Produces one newline-terminated line per byte: the operator name, plus " *" when marked.
     * Empty bytes give an empty string, and the output lines match what the list shows.
     */
    public static String disassemble(Parameter parameter) throws Exception {
        StringBuffer sb = new StringBuffer();

        byte[] bytes = parameter.getValueBytes();
        for (int i = 0; i < bytes.length; i++) {
            Op op = opFromCode(bytes[i]);
            sb.append(op.name);
            if (op.marked) {
                sb.append(" *");
            }
            sb.append("\n");
        }

        return sb.toString();
    }

    /**
     * One operator entry. Code, name and description come from OPS, and marked is per-entry state
     * that lives only in copies held by the list.
     */
    private static class Op {

        private int code;
        private String name;
        private String description;
        /**
         * Mirrors bit 7 of the encoded byte and is shown as a trailing " *".
         */
        private boolean marked = false;

        private Op(int code, String name, String description) {
            this.code = code;
            this.name = name;
            this.description = description;
        }

        /**
         * A copy starts unmarked, and opFromCode sets the mark afterwards when the byte calls for
         * it.
         */
        private Op(Op o) {
            this.code = o.code;
            this.name = o.name;
            this.description = o.description;
        }

        /**
         * The list's default renderer draws this text, so a marked entry appears with " *".
         */
        public String toString() {
            if (marked) {
                return name + " *";
            }

            return name;
        }
    }

    /**
     * Holds the editable operator list and notifies list views on every change. It is an inner
     * class because it calls the outer opFromCode during construction.
     */
    private class OpListModel implements ReorderableList.MovableListModel {
        private ArrayList ops;
        /**
         * Listener order in a HashSet is unspecified, so no listener may depend on being notified
         * first.
         */
        private HashSet listeners = new HashSet();

        private OpListModel(byte[] bytes) {
            ops = new ArrayList(bytes.length);
            for (int i = 0; i < bytes.length; i++) {
                ops.add(opFromCode(bytes[i]));
            }
        }

        /**
         * Encodes each entry as its code, with bit 7 set when marked. For example, Swap (0x31)
         * marked becomes 0xB1. The array length equals the entry count, so an empty list gives an
         * empty array.
         */
        private byte[] toBytes() {
            byte b[] = new byte[ops.size()];
            Op op;
            int i = 0;
            for (Iterator iter = ops.iterator(); iter.hasNext(); ) {
                op = (Op) iter.next();
                // The cast keeps the low eight bits, and every code fits in seven of them.
                b[i] = (byte) op.code;
                if (op.marked) {
                    b[i] |= 0x80;
                }
                i++;
            }

            return b;
        }

        public int getSize() {
            return ops.size();
        }

        /**
         * An index past the end returns null instead of throwing.
         */
        public Object getElementAt(int index) {
            if (index >= ops.size()) {
                return null;
            }

            return ops.get(index);
        }

        /**
         * The to index refers to the list after from has been removed. Moving index 1 to 3 in
         * A,B,C,D,E removes B, leaving A,C,D,E, then inserts it to give A,C,D,B,E.
         */
        public void moveElement(int from, int to, Object element) {
            Object o = ops.remove(from);

            assert o == element;

            ops.add(to, o);

            // Every change reports the whole range as changed, so views redraw all rows rather
            // than track exact insert or remove ranges.
            fireContentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, ops.size()));
        }

        public void addListDataListener(ListDataListener l) {
            listeners.add(l);
        }

        public void removeListDataListener(ListDataListener l) {
            listeners.remove(l);
        }

        private void fireContentsChanged(ListDataEvent e) {
            for (Iterator iter = listeners.iterator(); iter.hasNext(); ) {
                ((ListDataListener) iter.next()).contentsChanged(e);
            }
        }

        /**
         * A negative index appends at the end, and any other value inserts before the entry at
         * that index.
         */
        private void addAt(Op op, int n) {
            if (n < 0) {
                ops.add(op);
            } else {
                ops.add(n, op);
            }

            fireContentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, ops.size()));
        }

        /**
         * ArrayList.remove(Object) matches with equals, which here is identity, so only this exact
         * instance is removed even if another entry has the same operator.
         */
        private void removeOp(Op op) {
            ops.remove(op);
            fireContentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, ops.size()));
        }

        /**
         * Toggling the shared instance changes what the list shows and what toBytes later encodes.
         */
        private void toggleMark(Op op) {
            op.marked = !op.marked;
            fireContentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, ops.size()));
        }
    }

    /**
     * A grid of one button per OPS entry, arranged in five vertical columns, where each click
     * inserts that operator into the dialog's list.
     */
    private static class OpPalette extends JPanel implements ActionListener {

        private CalculatorFBDialog dialog;

        private JButton buttons[];

        private OpPalette(CalculatorFBDialog dialog) {
            this.dialog = dialog;

            // Each button's action command is its index into OPS, so the click handler can look
            // the operator up again.
            buttons = new JButton[OPS.length];

            for (int i = 0; i < buttons.length; i++) {
                buttons[i] = new JButton();
                buttons[i].setText(OPS[i].name);
                buttons[i].setPreferredSize(BUTTON_SIZE);
                buttons[i].setActionCommand(Integer.toString(i));
                buttons[i].addActionListener(this);
                buttons[i].setToolTipText(OPS[i].description);
            }

            // columns
            int n = 0;
            // Buttons are taken in OPS order, filling each column in turn with as many as its size
            // allows. For example, the first 16 (the input and output entries) form column one.
            Box box1 = new Box(BoxLayout.Y_AXIS);
            for (int i = 0; i < ROW_ONE_SIZE; i++) {
                box1.add(buttons[n++]);
            }
            box1.add(Box.createVerticalGlue());

            Box box2 = new Box(BoxLayout.Y_AXIS);
            for (int i = 0; i < ROW_TWO_SIZE; i++) {
                box2.add(buttons[n++]);
            }
            box2.add(Box.createVerticalGlue());

            Box box3 = new Box(BoxLayout.Y_AXIS);
            for (int i = 0; i < ROW_THREE_SIZE; i++) {
                box3.add(buttons[n++]);
            }
            box3.add(Box.createVerticalGlue());

            Box box4 = new Box(BoxLayout.Y_AXIS);
            for (int i = 0; i < ROW_FOUR_SIZE; i++) {
                box4.add(buttons[n++]);
            }
            box4.add(Box.createVerticalGlue());

            Box box5 = new Box(BoxLayout.Y_AXIS);
            for (int i = 0; i < ROW_FIVE_SIZE; i++) {
                box5.add(buttons[n++]);
            }
            box5.add(Box.createVerticalGlue());

            Box box6 = new Box(BoxLayout.X_AXIS);
            box6.add(Box.createRigidArea(new Dimension(10, 0)));
            box6.add(box1);
            box6.add(Box.createRigidArea(new Dimension(10, 0)));
            box6.add(box2);
            box6.add(Box.createRigidArea(new Dimension(10, 0)));
            box6.add(box3);
            box6.add(Box.createRigidArea(new Dimension(10, 0)));
            box6.add(box4);
            box6.add(Box.createRigidArea(new Dimension(10, 0)));
            box6.add(box5);
            box6.add(Box.createRigidArea(new Dimension(10, 0)));
            box6.add(Box.createHorizontalGlue());

            this.add(box6);
            this.setBorder(FRAME_BORDER);
        }

        /**
         * The action command is parsed back into an OPS index, and a fresh copy is inserted. Any
         * failure is only logged, so a bad click leaves the list unchanged and raises no dialog.
         */
        public void actionPerformed(ActionEvent e) {
            try {
                int x = Integer.parseInt(e.getActionCommand());
                dialog.insertOp(new Op(OPS[x]));
            } catch (Exception ex) {
                Toolbox.logException(ex);
            }
        }
    }
}
