/*
 * Keeps one coupon window for the whole program. The user types codes to redeem, sees the pending
 * items as one row each in a scrolling list, and presses apply. The window is created when the
 * class is first initialised, and callers reach it only through the static methods. loadCoupons
 * and saveCoupons move the ECommerce state to and from Toolbox.prefs as a byte array, while
 * showWindow and refreshCoupons act on the single instance. Button presses go to actionPerformed,
 * which hands the work to ECommerce. Events of types 4 to 6 arriving through the DeviceDirectory
 * listener rebuild the list from ECommerce's pending items.
 */
package com.evlalix.dw1.tools.ui;

import com.evlalix.dw1.tools.ECommerce;
import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.model.DEvent;
import com.evlalix.dw1.tools.model.DeviceDirectory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.Border;

public class CouponManager extends JFrame implements ActionListener, DEvent.EventListener2 {
                        /**
                         * The window has a fixed size, and every position below is derived from it
                         * and the two margins, so changing one constant moves the widgets placed
                         * from it.
                         */
                        private final static int windowWidth = 720;
                        private static final int windowHeight = 380;
                    
                        private static final int outerMargin = 10;
                        private static final int innerMargin = 10;
                    
                        /**
                         * With the values above, the list is 700 wide, the code area is 610 wide
                         * at x 10, and the add button starts at x 630. That leaves a 10 pixel gap
                         * after the code area and a 10 pixel right margin after the 80 wide
                         * button.
                         */
                        private static final int listScrollWidth = windowWidth - outerMargin * 2;
                        private static final int addButtonX = windowWidth - outerMargin - 80;
                        private static final int textWidth = listScrollWidth - innerMargin - 80;
                        private static final int addButtonWidth = 80;
                        private static final int buttonHeight = 28;
                        private static final int applyButtonWidth = 80;
                        /**
                         * This is 700 - 10 - 80 = 610, the same as textWidth, so the warning lines
                         * up under the code area and the apply button lines up under the add
                         * button.
                         */
                        private static final int warningWidth = listScrollWidth - innerMargin - applyButtonWidth;
                        private static final int listHeight = 90;
                        /**
                         * 10 + 90 - 28 = 72, so the add button's bottom edge at 100 lines up with
                         * the bottom of the 90 high code area.
                         */
                        private static final int addButtonY = outerMargin + listHeight - buttonHeight;
                        /**
                         * The list starts at 10 + 90 + 10 = 110 and is 180 high, so the warning
                         * row starts at 110 + 180 + 10 = 300.
                         */
                        private static final int listScrollY = outerMargin + listHeight + innerMargin;
                        private static final int rowHeight = 40;
                        private static final int listPanelHeight = listHeight * 2;
                        private static final int warningY = listScrollY + listPanelHeight + innerMargin;
                        /**
                         * 300 + 40 - 28 = 312, so the apply button's bottom at 340 lines up with
                         * the bottom of the 40 high warning row.
                         */
                        private static final int applyButtonY = warningY + rowHeight - buttonHeight;
                    
                    
                        // singleton instance of window
                        private static CouponManager instance = new CouponManager();
                        // load coupons from prefs
                        public static void loadCoupons() {
                            // null is passed as the fallback when no contents have been stored
                            // under this key.
                            ECommerce.readState(Toolbox.prefs.getByteArray("CouponManager-contents", null));
                        }
                        // save coupons into prefs
                        public static void saveCoupons() {
                            // The window position is written first, then the serialized ECommerce
                            // state, both under keys that start with "CouponManager-".
                            instance.saveWindowBounds();
                            Toolbox.prefs.putByteArray("CouponManager-contents", ECommerce.writeState());
                        }
                        // show singleton instance
                        public static void showWindow() {
                            // Always the same object. Because closing only disposes it, a later
                            // call shows the same window again with its widgets intact.
                            instance.setVisible(true);
                        }
                        // reconstruct the coupon list
                        public static void refreshCoupons() {
                            instance.refreshList();
                        }
                    
                    
                        // instance state
                        private JButton infoButton;
                        private JTextArea codeField;
                        private JScrollPane codeScroll;
                        private JButton addButton;
                        private CouponListPanel couponList;
                        private JScrollPane listScroll;
                        private JTextArea warningArea;
                        private JButton applyButton;
                    
                    
                        // private constructor, use static methods to interact
                        private CouponManager() {
                            // Private so the static field holds the only window. It registers
                            // itself as an event listener before any widget exists.
                            super(Toolbox.getString("TITLE_COUPON_MANAGER"));
                    
                            // Falls back to 50, 80 when no position has been saved. Only the
                            // position is stored, because the size is fixed and the window can't
                            // be resized.
                            setLocation(Toolbox.prefs.getInt("CouponManager-x", 50), Toolbox.prefs.getInt("CouponManager-y", 80));
                            setSize(windowWidth, windowHeight);
                            setResizable(false);
                            setBackground(UiUtils.WHITE_COLOR);
                            // Closing releases the native window but keeps the instance in the
                            // static field, ready for showWindow.
                            setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                            DeviceDirectory.addListener(this);
                    
                            // create gui widgets
                            infoButton = new JButton(Toolbox.getIcon("info.png"));
                            infoButton.setPressedIcon(Toolbox.getIcon("infoPressed.png"));
                            infoButton.setToolTipText(Toolbox.getString("TOOLTIP_INFO_PAGE"));
                            infoButton.setBorderPainted(false);
                            infoButton.setContentAreaFilled(false);
                            infoButton.setActionCommand("info");
                            infoButton.addActionListener(this);
                    
                            // Word-wrapping inside a scroll pane, so long or multi-line pasted
                            // input stays visible. The whole text goes to redeemCodes in one call.
                            codeField = new JTextArea();
                            codeField.setLineWrap(true);
                            codeField.setWrapStyleWord(true);
                            codeScroll = new JScrollPane(codeField);
                    
                            addButton = new JButton(Toolbox.getString("BUTTON_ADD"));
                            addButton.setActionCommand("add");
                            addButton.addActionListener(this);
                    
                            couponList = new CouponListPanel();
                            listScroll = new JScrollPane(couponList);
                    
                            // Read-only text with a red frame, placed just left of the apply
                            // button.
                            warningArea = new JTextArea(Toolbox.getString("WARNING_COUPON_APPLY"));
                            warningArea.setLineWrap(true);
                            warningArea.setWrapStyleWord(true);
                            warningArea.setEditable(false);
                            warningArea.setBorder(new RedBorder());
                    
                            applyButton = new JButton(Toolbox.getString("BUTTON_APPLY"));
                            applyButton.setActionCommand("apply");
                            applyButton.addActionListener(this);
                    
                            // layout widgets
                            JPanel main = (JPanel) getContentPane();
                            // With a null layout, each widget needs explicit bounds, or it would
                            // be given no size and not appear.
                            main.setLayout(null);
                    
                            // 720 - 10 - 10 - 32 = 668, which places a 32 by 32 button in the top
                            // right corner, above the add button.
                            infoButton.setBounds(windowWidth - outerMargin - innerMargin - 32, outerMargin, 32, 32);
                            main.add(infoButton);
                    
                            codeScroll.setBounds(outerMargin, outerMargin, textWidth, listHeight);
                            addButton.setBounds(addButtonX, addButtonY, addButtonWidth, buttonHeight);
                            main.add(codeScroll);
                            main.add(addButton);
                    
                            listScroll.setBounds(outerMargin, listScrollY, listScrollWidth, listPanelHeight);
                            main.add(listScroll);
                    
                            warningArea.setBounds(outerMargin, warningY, warningWidth, rowHeight);
                            main.add(warningArea);
                    
                            applyButton.setBounds(windowWidth - outerMargin - applyButtonWidth, applyButtonY,
                                                                  applyButtonWidth, buttonHeight);
                            main.add(applyButton);
                        }
                    
                    
                        // rebuild the coupon list from scratch
                        public void refreshList() {
                            // The panel swaps its children inside rebuildList, and revalidate
                            // makes Swing lay out the new rows and resize the scroll area.
                            couponList.rebuildList();
                            couponList.revalidate();
                        }
                        // snapshot the current window position into preferences
                        public void saveWindowBounds() {
                            // Only x and y are stored. These are the same keys the constructor
                            // reads back.
                            Toolbox.prefs.putInt("CouponManager-x", instance.getX());
                            Toolbox.prefs.putInt("CouponManager-y", instance.getY());
                        }
                    
                    
                        /**
                         * Handles UI events (button presses).
                         */
                        public void actionPerformed(ActionEvent ev) {
                            String command = ev.getActionCommand();
                            // Each branch matches one of the three action commands set in the
                            // constructor.
                            if (command.equals("add")) {
                                try {
                                    ECommerce.redeemCodes(codeField.getText());
                                    // Reached only when redeemCodes returns without throwing, so a
                                    // failed redemption leaves the typed codes in place to be
                                    // corrected.
                                    codeField.setText("");
                                }
                                catch (Exception oops) {
                                    Toolbox.reportException(oops, this);
                                }
                            }
                            else if (command.equals("apply")) {
                                // prunePending runs on the event thread, so the wait cursor stays
                                // up for as long as the call takes. The default cursor is restored
                                // after it returns.
                                instance.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                                ECommerce.prunePending();
                                instance.setCursor(Cursor.getDefaultCursor());
                            }
                            else if (command.equals("info")) {
                                try {
                                    Toolbox.showManualPage("commerce");
                                }
                                catch (Exception oops) {
                                    Toolbox.reportException(oops, this);
                                }
                            }
                            else {
                                // Only the info, add and apply buttons have this object as
                                // listener, so any other command is treated as a programming
                                // error.
                                throw new RuntimeException("unexpected action command " + command);
                            }
                        }
                    
                    
                        public boolean handleEvent(DEvent event) {
                            // Types 4, 5 and 6 rebuild the list and report the event as handled
                            // with true. Every other type returns false without touching the
                            // window.
                            switch (event.getType()) {
                                case 4:
                                case 5:
                                case 6:
                                    refreshList();
                                    return true;
                    
                                default:
                                    return false;
                            }
                        }
                        /**
                         * Declares the e-commerce event kind as the kind this listener takes.
                         */
                        public DEvent.EventKind getEventType() {
                            return DEvent.ECOMMERCE_KIND;
                        }
                    
                    
                        /**
                         * Draws a red rectangle around the component.
                         */
                        private static class RedBorder implements Border {
                            public Insets getBorderInsets(Component c) {
                                // Keeps the text 3 pixels from the top and bottom edges and 4 from
                                // the sides, clear of the one pixel frame.
                                return new Insets(3, 4, 3, 4);
                            }
                    
                            public boolean isBorderOpaque() {
                                return true;
                            }
                    
                            public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
                                Color oldColor = g.getColor();
                                g.setColor(Color.RED);
                                // drawRect spans width + 1 by height + 1 pixels, so the minus one
                                // keeps the frame inside the component.
                                g.drawRect(x, y, width - 1, height - 1);
                                // Puts the caller's colour back so later painting with the same
                                // Graphics is unaffected.
                                g.setColor(oldColor);
                            }
                        }
                        /**
                         * The panel that scrolls to hold the pending coupons.
                         */
                        private class CouponListPanel extends JPanel implements Scrollable {
                            /**
                             * One row step is 22 + 5 = 27 pixels, and both scroll increments are
                             * built from it.
                             */
                            private static final int rowItemHeight = 22;
                            private static final int rowSpacing = 5;
                            private static final int blockUnitHeight = rowItemHeight + rowSpacing;
                    
                            private CouponListPanel() {
                                // Filled at once, so the panel already holds rows or the empty
                                // label when the scroll pane is built around it.
                                rebuildList();
                            }
                    
                            private void rebuildList() {
                                // Everything is cleared before a new BoxLayout is set, so calling
                                // this again replaces the rows rather than appending to them.
                                removeAll();
                                setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
                                if (ECommerce.isPendingEmpty()) {
                                    JLabel lab = new JLabel(Toolbox.getString("COUPONS_EMPTY"));
                                    lab.setHorizontalAlignment(SwingConstants.CENTER);
                                    add(lab);
                                }
                                else {
                                    // The iterator is raw, so each element is cast to CartItem.
                                    // Each item adds its own row component, followed by a 2 pixel
                                    // gap.
                                    for (Iterator i = ECommerce.pendingIterator(); i.hasNext(); ) {
                                        ECommerce.CartItem coupon = (ECommerce.CartItem) i.next();
                                        add(coupon.createCheckRow());
                                        add(Box.createVerticalStrut(2));
                                    }
                                }
                                // filler keeps the rows packed at the top of the panel
                                add(new Box.Filler(new Dimension(0, 0), new Dimension(0, listHeight), new Dimension(0, listPanelHeight)));
                            }
                    
                            public Dimension getPreferredScrollableViewportSize() {
                                // 700 by 180, the same size as the bounds given to listScroll.
                                return new Dimension(listScrollWidth, listPanelHeight);
                            }
                    
                            public boolean getScrollableTracksViewportHeight() {
                                // The panel keeps its own height, so more rows than fit make the
                                // list scroll vertically.
                                return false;
                            }
                    
                            public boolean getScrollableTracksViewportWidth() {
                                // The panel width follows the viewport, so rows never need a
                                // horizontal scrollbar.
                                return true;
                            }
                    
                            public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
                                if (orientation == SwingConstants.VERTICAL) {
                                    // Uses the panel's full height, not the visible rectangle. A
                                    // 180 high panel gives 180 / 54 = 3 steps, a page of 81
                                    // pixels. A panel under 54 high gives 0 steps, which is raised
                                    // to 1, so one page is never less than 27.
                                    int units = getHeight() / (blockUnitHeight * 2);
                                    if (units == 0) {
                                        units = 1;
                                    }
                                    return units * blockUnitHeight;
                                }
                                else {
                                    return 50;
                                }
                            }
                    
                            public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
                                if (orientation == SwingConstants.VERTICAL) {
                                    return blockUnitHeight;
                                }
                                else {
                                    // Integer division gives 27 / 5 = 5, then 5 * 2 = 10 pixels
                                    // for each horizontal step.
                                    return blockUnitHeight / 5 * 2;
                                }
                            }
                        }
                    }
