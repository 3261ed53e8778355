/*
 * Builds a single hidden shopping-cart window when the class loads and exposes static methods to
 * show, hide, refresh, load and save it. The left column holds a scrolling list of cart rows built
 * from ECommerce and a read-only terms text. The right column holds a contact panel above a
 * payment panel. Changing the payment type or the country makes the payment panel show or hide
 * fields, and Buy passes the entered data to ECommerce for card, coupon or scrip handling. Window
 * position, contact fields, payment type and cart contents persist through Toolbox.prefs, written
 * only when saveCart runs.
 */
package com.evlalix.dw1.tools.ui;

import com.evlalix.dw1.tools.Capabilities;
import com.evlalix.dw1.tools.ECommerce;
import com.evlalix.dw1.tools.Toolbox;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

public class ShoppingCart extends JFrame
{
    /**
     * Shared price format used for the total: 12.5 is shown as "US$12.50".
     */
    public final static DecimalFormat PRICE_FORMAT = new DecimalFormat("US$#0.00");
    
    // credit card UI stuff. Note that the JComboBoxes start at zero, so the
    // month index and year index have to be adjusted to match actual values.
    
    private final static String[] MONTHS = { "01","02","03","04","05","06","07","08","09","10","11","12" };
    private final static int MONTH_OFFSET = 1;
    private final static String[] YEARS = { "2006","2007","2008","2009","2010","2011","2012","2013","2014" };
    /**
     * With this offset, the first year entry yields 6 from selectedYear and the last yields 14.
     */
    private final static int YEAR_OFFSET = 6;
    
    // fonts
    
    private final static Font MONO_SMALL_FONT = new Font("monospaced",Font.PLAIN,10);
    private final static Font LABEL_FONT = new Font("sansserif",Font.PLAIN,10);
    private final static Font TOTAL_FONT = new Font("sansserif",Font.BOLD,14);
    
    // sizes
    
    final static int SMALL_GAP = 10;
    final static int LEFT_PANE_WIDTH = 400;
    final static int RIGHT_PANE_WIDTH = 350;
    /**
     * Two outer gaps plus the gap between columns: 20 + 400 + 10 + 350 = 780.
     */
    final static int FRAME_WIDTH = (SMALL_GAP << 1) + LEFT_PANE_WIDTH + SMALL_GAP + RIGHT_PANE_WIDTH;
    final static int PANE_GAP = 10;
    final static int TERMS_PANE_HEIGHT = 100;
    final static int LIST_PANE_WIDTH = 394;
    final static int CART_PANE_HEIGHT = 294;
    /**
     * Both columns end at y 414: 10 + 294 + 10 + 100 on the left, and 10 + 248 + 10 + 146 on the
     * right.
     */
    final static int FRAME_HEIGHT = 454;
    
    // payment methods
    
    private final static PayType SCRIP_TYPE = new PayType(Toolbox.getString("PAYTYPE_SCRIP"),0);
    /**
     * The codes are what prefs store; payTypeFor maps them back to these three objects, which the
     * combo box compares by identity.
     */
    private final static PayType CC_TYPE = new PayType(Toolbox.getString("PAYTYPE_CC"),1);
    private final static PayType COUPON_TYPE = new PayType(Toolbox.getString("PAYTYPE_COUPON"),2);
    
    // convert a saved payment type code to a PayType object
    
    private static PayType payTypeFor(int code)
    {
        // Any unknown code, including a damaged saved value, falls back to scrip.
        switch(code)
        {
            case 1:
                return (CC_TYPE);
            case 2:
                return (COUPON_TYPE);
            default:
                return (SCRIP_TYPE);
        }
    }
    
    // the single cart window
    
    private static ShoppingCart INSTANCE = new ShoppingCart();
    
    public static void loadCart()
    {
        // Replaces the cart from the saved string, or from an empty string if nothing was saved;
        // this method does not rebuild the list, which refreshAll does.
        ECommerce.importCart(Toolbox.prefs.get("ShoppingCart-contents",""));
    }
    
    public static void saveCart()
    {
        // Window position, contact fields and payment type are stored first, then the exported
        // cart.
        INSTANCE.saveState();
        Toolbox.prefs.put("ShoppingCart-contents",ECommerce.exportCart());
    }
    
    // clear the coupon text field
    
    public static void clearCoupon()
    {
        // Forwards to the payment panel's coupon text area.
        INSTANCE.paymentPanel.clearCouponText();
    }
    
    public static void hideWindow()
    {
        INSTANCE.setVisible(false);
    }
    
    public static void showWindow()
    {
        INSTANCE.setVisible(true);
    }
    
    public static void refreshAll()
    {
        // Updates the total and the Buy button state, then the rows; rebuild does not revalidate
        // on its own, so the revalidate is what lays out the new rows.
        INSTANCE.paymentPanel.updateTotal();
        INSTANCE.cartPanel.rebuild();
        INSTANCE.cartPanel.revalidate();
    }
    
    // widgets
    
    private PaymentPanel paymentPanel;
    private ContactPanel contactPanel;
    private CartListPanel cartPanel;
    private JScrollPane cartScroll;
    private JScrollPane termsScroll;
    
    // singleton
    
    private ShoppingCart()
    {
        // Runs during class initialization through INSTANCE, so INSTANCE must stay declared after
        // the fonts, sizes and PayType constants it reads; the frame stays hidden until
        // showWindow.
        super(Toolbox.getString("TITLE_SHOPPING_CART"));
        
        // Restores the last saved position, defaulting to (10, 30).
        setLocation(Toolbox.prefs.getInt("ShoppingCart-x",10),Toolbox.prefs.getInt("ShoppingCart-y",30));
        setSize(FRAME_WIDTH,FRAME_HEIGHT);
        setResizable(false);
        setBackground(UiUtils.WHITE_COLOR);
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        
        // create widgets
        
        paymentPanel = new PaymentPanel();
        // The payment panel is built first because ContactPanel registers it as its country
        // listener.
        contactPanel = new ContactPanel();
        // Must come after ContactPanel exists, since updateFields reads its country and toggles
        // its visibility.
        paymentPanel.updateFields();
        
        cartPanel = new CartListPanel();
        cartScroll = new JScrollPane(cartPanel);
        
        JTextArea textArea = new JTextArea(Toolbox.getString("SHOPPING_CART_TERMS"));
        textArea.setFont(MONO_SMALL_FONT);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setEditable(false);
        termsScroll = new JScrollPane(textArea);
        
        // lay out content pane
        
        JPanel content = (JPanel)getContentPane();
        // Absolute layout; every pane is placed from the size constants.
        content.setLayout(null);
        
        // cart list
        
        cartScroll.setBounds(SMALL_GAP,SMALL_GAP,LEFT_PANE_WIDTH,CART_PANE_HEIGHT);
        content.add(cartScroll);
        
        // terms
        
        termsScroll.setBounds(SMALL_GAP,SMALL_GAP+CART_PANE_HEIGHT+PANE_GAP,LEFT_PANE_WIDTH,TERMS_PANE_HEIGHT);
        content.add(termsScroll);
        
        // contact panel
        
        contactPanel.setBounds(SMALL_GAP+LEFT_PANE_WIDTH+SMALL_GAP,SMALL_GAP,RIGHT_PANE_WIDTH,ContactPanel.HEIGHT);
        content.add(contactPanel);
        
        // payment panel
        
        paymentPanel.setBounds(SMALL_GAP+LEFT_PANE_WIDTH+SMALL_GAP,SMALL_GAP+ContactPanel.HEIGHT+SMALL_GAP,RIGHT_PANE_WIDTH,PaymentPanel.HEIGHT);
        content.add(paymentPanel);
    }
    
    // save state
    
    public void saveState()
    {
        // INSTANCE is this same object, since only one window is ever built.
        Toolbox.prefs.putInt("ShoppingCart-x",INSTANCE.getX());
        Toolbox.prefs.putInt("ShoppingCart-y",INSTANCE.getY());
        contactPanel.saveFields();
        paymentPanel.savePaymentType();
    }
    
    // -------
    // PayType
    // -------
    
    private static class PayType
    {
        public final String label;
        /**
         * Integer stored in prefs under "ShoppingCart-payment-type".
         */
        public final int code;
        
        private PayType(String label, int code)
        {
            this.label = label;
            this.code = code;
        }
        
        public String toString()
        {
            // The combo box shows this label.
            return (label);
        }
    }
    
    // ------------
    // PaymentPanel
    // ------------
    
    private class PaymentPanel extends JPanel implements ActionListener
    {
        /**
         * Characters kept by readAmount; all others are removed.
         */
        private final static String DIGITS = "0123456789";
        private final static int TOP_MARGIN = 5;
        private final static int ROW_HEIGHT = 22;
        private final static int LEFT_MARGIN = 5;
        private final static int ROW_GAP = 27;
        private final static int BUTTON_HEIGHT = 28;
        
        /**
         * 5 + 4 × 27 + 28 + 5 = 146, which is this panel's height in the frame.
         */
        final static int HEIGHT = TOP_MARGIN + (ROW_GAP << 2) + BUTTON_HEIGHT + TOP_MARGIN;
        
        private final static int SMALL_MARGIN = 5;
        private final static int LABEL_GAP = 15;
        private final static int LABEL_WIDTH = 100;
        private final static int FIELD_X = LABEL_WIDTH + SMALL_MARGIN;
        /**
         * 350 - 105 = 245 px for each field.
         */
        private final static int FIELD_WIDTH = RIGHT_PANE_WIDTH - FIELD_X;
        private final static int BUTTON_Y = 115;
        
        private JLabel typeLabel;
        private JComboBox typeCombo;
        private JLabel numberLabel;
        private JTextField numberField;
        private JLabel expLabel;
        private JComboBox expMonth;
        private JComboBox expYear;
        private JLabel zipLabel;
        private JTextField zipField;
        private JLabel scripLabel;
        private JTextArea couponArea;
        private JScrollPane couponScroll;
        private JLabel totalLabel;
        private JButton buyButton;
        private JButton infoButton;
        
        private PaymentPanel()
        {
            Capabilities.Vendor vendor = Capabilities.getVendor();
            // Saved type code, scrip if nothing was saved.
            PayType selectedType = payTypeFor(Toolbox.prefs.getInt("ShoppingCart-payment-type",SCRIP_TYPE.code));
            
            typeLabel = new JLabel(Toolbox.getString("LABEL_CC_TYPE"));
            typeLabel.setFont(LABEL_FONT);
            typeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
            typeCombo = new JComboBox(availableTypes(vendor));
            // If the vendor does not offer the saved type, JComboBox keeps its current first
            // entry, scrip. The selection is made before the listener is attached, so no
            // updateFields call runs while contactPanel is still null.
            typeCombo.setSelectedItem(selectedType);
            typeCombo.setActionCommand("type");
            typeCombo.addActionListener(this);
            
            numberLabel = new JLabel(Toolbox.getString("LABEL_CC_NUMBER"));
            numberLabel.setFont(LABEL_FONT);
            numberLabel.setHorizontalAlignment(SwingConstants.RIGHT);
            numberField = new JTextField();
            
            expLabel = new JLabel(Toolbox.getString("LABEL_CC_EXP"));
            expLabel.setFont(LABEL_FONT);
            expLabel.setHorizontalAlignment(SwingConstants.RIGHT);
            expMonth = new JComboBox(MONTHS);
            expYear = new JComboBox(YEARS);
            
            zipLabel = new JLabel(Toolbox.getString("LABEL_CC_ZIP"));
            zipLabel.setFont(LABEL_FONT);
            zipLabel.setHorizontalAlignment(SwingConstants.RIGHT);
            zipField = new JTextField();
            
            scripLabel = new JLabel(Toolbox.getString("LABEL_CC_SCRIP"));
            scripLabel.setFont(LABEL_FONT);
            scripLabel.setHorizontalAlignment(SwingConstants.RIGHT);
            couponArea = new JTextArea();
            couponArea.setLineWrap(true);
            couponArea.setWrapStyleWord(true);
            couponArea.setEditable(true);
            couponScroll = new JScrollPane(couponArea);
            
            // Placeholder until updateTotal sets the real sum.
            totalLabel = new JLabel("US$0.00");
            totalLabel.setFont(TOTAL_FONT);
            totalLabel.setHorizontalAlignment(SwingConstants.RIGHT);
            
            buyButton = new JButton(Toolbox.getString("BTN_BUY"));
            buyButton.setActionCommand("buy");
            buyButton.addActionListener(this);
            
            infoButton = new JButton(Toolbox.getIcon("info.png"));
            infoButton.setPressedIcon(Toolbox.getIcon("infoPressed.png"));
            infoButton.setToolTipText(Toolbox.getString("TOOLTIP_INFO_PAGE"));
            infoButton.setBorderPainted(false);
            infoButton.setContentAreaFilled(false);
            infoButton.setActionCommand("info");
            infoButton.addActionListener(this);
            
            setLayout(null);
            
            typeLabel.setBounds(0,TOP_MARGIN,LABEL_WIDTH,ROW_HEIGHT);
            typeCombo.setBounds(FIELD_X,TOP_MARGIN,FIELD_WIDTH,ROW_HEIGHT);
            add(typeLabel);
            add(typeCombo);
            
            numberLabel.setBounds(0,TOP_MARGIN+ROW_GAP,LABEL_WIDTH,ROW_HEIGHT);
            numberField.setBounds(FIELD_X,TOP_MARGIN+ROW_GAP,FIELD_WIDTH,ROW_HEIGHT);
            add(numberLabel);
            add(numberField);
            
            expLabel.setBounds(0,TOP_MARGIN+(ROW_GAP << 1),LABEL_WIDTH,ROW_HEIGHT);
            expMonth.setBounds(FIELD_X,TOP_MARGIN+(ROW_GAP << 1),80,ROW_HEIGHT);
            expYear.setBounds(FIELD_X+90,TOP_MARGIN+(ROW_GAP << 1),100,ROW_HEIGHT);
            add(expLabel);
            add(expMonth);
            add(expYear);
            
            zipLabel.setBounds(0,TOP_MARGIN+(ROW_GAP * 3),LABEL_WIDTH,ROW_HEIGHT);
            zipField.setBounds(FIELD_X,TOP_MARGIN+(ROW_GAP * 3),FIELD_WIDTH,ROW_HEIGHT);
            add(zipLabel);
            add(zipField);
            
            // The scrip label and coupon area overlap the number, expiry and ZIP rows, and span
            // three rows (81 px). updateFields shows only one group, since a type cannot be both
            // card and scrip.
            scripLabel.setBounds(0,TOP_MARGIN+ROW_GAP,LABEL_WIDTH,ROW_HEIGHT);
            couponScroll.setBounds(FIELD_X,TOP_MARGIN+ROW_GAP,FIELD_WIDTH,ROW_GAP * 3);
            add(scripLabel);
            add(couponScroll);
            
            // Bottom row at y 5 + 108 = 113; the Buy button is right-aligned at x 105 + 245 - 80 =
            // 270.
            infoButton.setBounds(FIELD_X,TOP_MARGIN+(ROW_GAP << 2),32,32);
            totalLabel.setBounds(140,117,120,ROW_HEIGHT);
            buyButton.setBounds(FIELD_X+FIELD_WIDTH-80,TOP_MARGIN+(ROW_GAP << 2),80,BUTTON_HEIGHT);
            add(infoButton);
            add(totalLabel);
            add(buyButton);
        }
        
        // compute available billing types
        
        private Vector availableTypes(Capabilities.Vendor vendor)
        {
            // Scrip is always offered and listed first; a null vendor offers all three types.
            Vector v = new Vector();
            
            v.add(SCRIP_TYPE);
            if((vendor == null) || vendor.allowsCreditCard)
                v.add(CC_TYPE);
            if((vendor == null) || vendor.allowsCoupons)
                v.add(COUPON_TYPE);
            
            return (v);
        }
        
        // update fields onscreen to reflect payment type and country
        
        private void updateFields()
        {
            // Identity comparisons against the shared PayType constants.
            boolean is_cc = (typeCombo.getSelectedItem() == CC_TYPE);
            boolean is_scrip = (typeCombo.getSelectedItem() == SCRIP_TYPE);
            
            numberLabel.setVisible(is_cc);
            numberField.setVisible(is_cc);
            
            expLabel.setVisible(is_cc);
            expMonth.setVisible(is_cc);
            expYear.setVisible(is_cc);
            
            // The ZIP row appears only for card payments when the contact country is the default
            // country.
            if(is_cc && Toolbox.DEFAULT_COUNTRY.equals(contactPanel.getCountry2()))
            {
                zipLabel.setVisible(true);
                zipField.setVisible(true);
            }
            else
            {
                zipLabel.setVisible(false);
                zipField.setVisible(false);
            }
            
            scripLabel.setVisible(is_scrip);
            couponScroll.setVisible(is_scrip);
            
            // Scrip needs no contact details, so the whole contact panel is hidden.
            contactPanel.setVisible(!is_scrip);
        }
        
        // get the credit card number entered
        
        private long readAmount()
        {
            // Removes every non-digit: "12-34 5" becomes "12345".
            StringBuffer buf = new StringBuffer(numberField.getText());
            int i;
            
            for(i=0 ; i < buf.length() ; )
            {
                if(DIGITS.indexOf(buf.charAt(i)) == -1)
                    buf.deleteCharAt(i);
                else
                    i++;
            }
            
            String str = buf.toString();
            long value = 0;
            
            try
            {
                // Empty input, or more digits than a long can hold, leaves 0. The field is
                // rewritten with the parsed number, so leading zeros drop: "007" shows as "7".
                value = Long.parseLong(str);
            }
            catch(NumberFormatException e)
            {}
            
            numberField.setText(Long.toString(value));
            return (value);
        }
        
        // get the expiration month selected
        
        private int selectedMonth()
        {
            return (expMonth.getSelectedIndex() + MONTH_OFFSET);
        }
        
        // get the expiration year selected
        
        private int selectedYear()
        {
            return (expYear.getSelectedIndex() + YEAR_OFFSET);
        }
        
        // get the 5-digit ZIP code entered
        
        private int readZip()
        {
            // Outside the default country the result is 0 and the field is untouched; inside it,
            // an unusable entry clears the field and returns -1.
            if(Toolbox.DEFAULT_COUNTRY.equals(contactPanel.getCountry2()))
            {
                String str = zipField.getText();
                
                if(str.length() >= 5)
                {
                    try
                    {
                        // "12345-6789" gives 12345, and the field is trimmed to "12345"; "12a45"
                        // fails to parse and gives -1.
                        int value = Integer.parseInt(str.substring(0,5));
                        
                        zipField.setText(str.substring(0,5));
                        return (value);
                    }
                    catch(NumberFormatException e)
                    {
                        zipField.setText("");
                        return (-1);
                    }
                }
                else
                {
                    zipField.setText("");
                    return (-1);
                }
            }
            else
            {
                return (0);
            }
        }
        
        // actions
        
        public void actionPerformed(ActionEvent e)
        {
            String cmd = e.getActionCommand();
            
            if(cmd.equals("buy"))
            {
                if(typeCombo.getSelectedItem() == CC_TYPE)
                {
                    INSTANCE.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    // Arguments are evaluated left to right, so readAmount and readZip rewrite
                    // their fields before the card is processed. Both cursor changes wrap this
                    // synchronous call.
                    ECommerce.processCreditCard(contactPanel.toBillingInfo(),readAmount(),selectedMonth(),selectedYear(),readZip());
                    INSTANCE.setCursor(Cursor.getDefaultCursor());
                }
                else if(typeCombo.getSelectedItem() == COUPON_TYPE)
                {
                    // The coupon path uses only the contact details, not the card fields.
                    ECommerce.printCoupons(contactPanel.toBillingInfo());
                }
                else if(typeCombo.getSelectedItem() == SCRIP_TYPE)
                {
                    INSTANCE.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    // The coupon text is passed exactly as typed.
                    ECommerce.redeemScrip(couponArea.getText());
                    INSTANCE.setCursor(Cursor.getDefaultCursor());
                }
                else
                {
                    throw new RuntimeException("unknown payment type");
                }
            }
            else if(cmd.equals("country"))
            {
                // Comes from ContactPanel's country box, which has this panel as its listener.
                updateFields();
            }
            else if(cmd.equals("type"))
            {
                updateFields();
            }
            else if(cmd.equals("info"))
            {
                try
                {
                    Toolbox.showManualPage("commerce");
                }
                catch(Exception ex)
                {
                    // A failure to open the manual is reported against this panel rather than
                    // thrown out of the listener.
                    Toolbox.reportException(ex,this);
                }
            }
            else
            {
                // Any other command is thrown out of the listener.
                throw new RuntimeException("unexpected action command " + cmd);
            }
        }
        
        // update total based on cart total
        
        private void updateTotal()
        {
            double total = ECommerce.cartTotal();
            
            totalLabel.setText(PRICE_FORMAT.format(total));
            // Buy is disabled when the total is zero or less, as with an empty cart.
            buyButton.setEnabled(total > 0);
        }
        
        // clear coupon text
        
        private void clearCouponText()
        {
            couponArea.setText("");
        }
        
        // save payment type in prefs
        
        public void savePaymentType()
        {
            PayType type = (PayType)typeCombo.getSelectedItem();
            
            // Skips saving when nothing is selected.
            if(type != null)
                Toolbox.prefs.putInt("ShoppingCart-payment-type",type.code);
        }
    }
    
    // ------------
    // ContactPanel
    // ------------
    
    private class ContactPanel extends JPanel
    {
        private final static int CONTACT_TOP_MARGIN = 5;
        private final static int CONTACT_ROW_HEIGHT = 22;
        private final static int CONTACT_LEFT_MARGIN = 5;
        private final static int CONTACT_ROW_STEP = 27;
        
        /**
         * 5 + (22 + 8 × 27) + 5 = 248: nine rows, the last starting at y 221.
         */
        final static int HEIGHT = CONTACT_TOP_MARGIN + (CONTACT_ROW_HEIGHT + (CONTACT_ROW_STEP * 8)) + CONTACT_TOP_MARGIN;
        
        private final static int CONTACT_GAP = 5;
        private final static int CONTACT_LABEL_GAP = 15;
        private final static int CONTACT_FIELD_WIDTH_SMALL = 100;
        private final static int CONTACT_FIELD_X = CONTACT_FIELD_WIDTH_SMALL + CONTACT_GAP;
        /**
         * 350 - 105 = 245, the same field width the payment panel uses.
         */
        private final static int CONTACT_FIELD_WIDTH = RIGHT_PANE_WIDTH - CONTACT_FIELD_X;
        
        // values
        
        private JTextField nameField;
        private JTextField titleField;
        private JTextField emailField;
        private JTextField phoneField;
        private JTextField addrField;
        private JTextField cityField;
        private JTextField stateField;
        private JTextField zipField;
        private JComboBox countryBox;
        
        private ContactPanel()
        {
            JLabel nameLabel = new JLabel(Toolbox.getString("LABEL_NAME"));
            nameLabel.setFont(LABEL_FONT);
            nameLabel.setHorizontalAlignment(SwingConstants.RIGHT);
            // Each field starts from its saved value, or empty if none was saved.
            nameField = new JTextField(Toolbox.prefs.get("ShoppingCart-name",""));
            
            JLabel titleLabel = new JLabel(Toolbox.getString("LABEL_TITLE"));
            titleLabel.setFont(LABEL_FONT);
            titleLabel.setHorizontalAlignment(SwingConstants.RIGHT);
            titleField = new JTextField(Toolbox.prefs.get("ShoppingCart-title",""));
            
            JLabel emailLabel = new JLabel(Toolbox.getString("LABEL_EMAIL"));
            emailLabel.setFont(LABEL_FONT);
            emailLabel.setHorizontalAlignment(SwingConstants.RIGHT);
            emailField = new JTextField(Toolbox.prefs.get("ShoppingCart-email",""));
            
            JLabel phoneLabel = new JLabel(Toolbox.getString("LABEL_PHONE"));
            phoneLabel.setFont(LABEL_FONT);
            phoneLabel.setHorizontalAlignment(SwingConstants.RIGHT);
            phoneField = new JTextField(Toolbox.prefs.get("ShoppingCart-phone",""));
            
            JLabel addrLabel = new JLabel(Toolbox.getString("LABEL_ADDR"));
            addrLabel.setFont(LABEL_FONT);
            addrLabel.setHorizontalAlignment(SwingConstants.RIGHT);
            addrField = new JTextField(Toolbox.prefs.get("ShoppingCart-addr",""));
            
            JLabel cityLabel = new JLabel(Toolbox.getString("LABEL_CITY"));
            cityLabel.setFont(LABEL_FONT);
            cityLabel.setHorizontalAlignment(SwingConstants.RIGHT);
            cityField = new JTextField(Toolbox.prefs.get("ShoppingCart-city",""));
            
            JLabel stateLabel = new JLabel(Toolbox.getString("LABEL_STATE"));
            stateLabel.setFont(LABEL_FONT);
            stateLabel.setHorizontalAlignment(SwingConstants.RIGHT);
            stateField = new JTextField(Toolbox.prefs.get("ShoppingCart-state",""));
            
            JLabel zipLabel = new JLabel(Toolbox.getString("LABEL_ZIP"));
            zipLabel.setFont(LABEL_FONT);
            zipLabel.setHorizontalAlignment(SwingConstants.RIGHT);
            zipField = new JTextField(Toolbox.prefs.get("ShoppingCart-zip",""));
            
            JLabel countryLabel = new JLabel(Toolbox.getString("LABEL_COUNTRY"));
            countryLabel.setFont(LABEL_FONT);
            countryLabel.setHorizontalAlignment(SwingConstants.RIGHT);
            countryBox = new JComboBox(Toolbox.getCountries());
            // Uses the saved country code, or the default locale's country if none was saved. It
            // is selected before the listener is attached, so construction sends no "country"
            // event.
            countryBox.setSelectedItem(Toolbox.findCountry(Toolbox.prefs.get("ShoppingCart-country",Locale.getDefault().getCountry())));
            countryBox.setActionCommand("country");
            // Relies on paymentPanel already being assigned, which the frame constructor does
            // before creating this panel.
            countryBox.addActionListener(paymentPanel);
            
            setLayout(null);
            
            nameLabel.setBounds(0,CONTACT_TOP_MARGIN,CONTACT_FIELD_WIDTH_SMALL,CONTACT_ROW_HEIGHT);
            nameField.setBounds(CONTACT_FIELD_X,CONTACT_TOP_MARGIN,CONTACT_FIELD_WIDTH,CONTACT_ROW_HEIGHT);
            add(nameLabel);
            add(nameField);
            
            titleLabel.setBounds(0,CONTACT_TOP_MARGIN+CONTACT_ROW_STEP,CONTACT_FIELD_WIDTH_SMALL,CONTACT_ROW_HEIGHT);
            titleField.setBounds(CONTACT_FIELD_X,CONTACT_TOP_MARGIN+CONTACT_ROW_STEP,CONTACT_FIELD_WIDTH,CONTACT_ROW_HEIGHT);
            add(titleLabel);
            add(titleField);
            
            emailLabel.setBounds(0,CONTACT_TOP_MARGIN+(CONTACT_ROW_STEP << 1),CONTACT_FIELD_WIDTH_SMALL,CONTACT_ROW_HEIGHT);
            emailField.setBounds(CONTACT_FIELD_X,CONTACT_TOP_MARGIN+(CONTACT_ROW_STEP << 1),CONTACT_FIELD_WIDTH,CONTACT_ROW_HEIGHT);
            add(emailLabel);
            add(emailField);
            
            phoneLabel.setBounds(0,CONTACT_TOP_MARGIN+(CONTACT_ROW_STEP * 3),CONTACT_FIELD_WIDTH_SMALL,CONTACT_ROW_HEIGHT);
            phoneField.setBounds(CONTACT_FIELD_X,CONTACT_TOP_MARGIN+(CONTACT_ROW_STEP * 3),CONTACT_FIELD_WIDTH,CONTACT_ROW_HEIGHT);
            add(phoneLabel);
            add(phoneField);
            
            addrLabel.setBounds(0,CONTACT_TOP_MARGIN+(CONTACT_ROW_STEP * 4),CONTACT_FIELD_WIDTH_SMALL,CONTACT_ROW_HEIGHT);
            addrField.setBounds(CONTACT_FIELD_X,CONTACT_TOP_MARGIN+(CONTACT_ROW_STEP * 4),CONTACT_FIELD_WIDTH,CONTACT_ROW_HEIGHT);
            add(addrLabel);
            add(addrField);
            
            cityLabel.setBounds(0,CONTACT_TOP_MARGIN+(CONTACT_ROW_STEP * 5),CONTACT_FIELD_WIDTH_SMALL,CONTACT_ROW_HEIGHT);
            cityField.setBounds(CONTACT_FIELD_X,CONTACT_TOP_MARGIN+(CONTACT_ROW_STEP * 5),CONTACT_FIELD_WIDTH,CONTACT_ROW_HEIGHT);
            add(cityLabel);
            add(cityField);
            
            stateLabel.setBounds(0,CONTACT_TOP_MARGIN+(CONTACT_ROW_STEP * 6),CONTACT_FIELD_WIDTH_SMALL,CONTACT_ROW_HEIGHT);
            stateField.setBounds(CONTACT_FIELD_X,CONTACT_TOP_MARGIN+(CONTACT_ROW_STEP * 6),CONTACT_FIELD_WIDTH,CONTACT_ROW_HEIGHT);
            add(stateLabel);
            add(stateField);
            
            zipLabel.setBounds(0,CONTACT_TOP_MARGIN+(CONTACT_ROW_STEP * 7),CONTACT_FIELD_WIDTH_SMALL,CONTACT_ROW_HEIGHT);
            zipField.setBounds(CONTACT_FIELD_X,CONTACT_TOP_MARGIN+(CONTACT_ROW_STEP * 7),CONTACT_FIELD_WIDTH,CONTACT_ROW_HEIGHT);
            add(zipLabel);
            add(zipField);
            
            countryLabel.setBounds(0,CONTACT_TOP_MARGIN+(CONTACT_ROW_STEP * 8),CONTACT_FIELD_WIDTH_SMALL,CONTACT_ROW_HEIGHT);
            countryBox.setBounds(CONTACT_FIELD_X,CONTACT_TOP_MARGIN+(CONTACT_ROW_STEP * 8),CONTACT_FIELD_WIDTH,CONTACT_ROW_HEIGHT);
            add(countryLabel);
            add(countryBox);
        }
        
        // various accessors
        
        public String getName()
        {
            // This overrides Component.getName, so this panel's component name is the typed
            // customer name.
            return (nameField.getText());
        }
        
        public String getTitle()
        {
            return (titleField.getText());
        }
        
        public String getEmail()
        {
            return (emailField.getText());
        }
        
        public String getPhone()
        {
            return (phoneField.getText());
        }
        
        public String getAddr()
        {
            return (addrField.getText());
        }
        
        public String getCity()
        {
            return (cityField.getText());
        }
        
        public String getState()
        {
            return (stateField.getText());
        }
        
        public String getZip()
        {
            return (zipField.getText());
        }
        
        public Toolbox.Country getCountry2()
        {
            return ((Toolbox.Country)countryBox.getSelectedItem());
        }
        
        // return a CustomerInfo object representing the fields currently entered
        
        public ECommerce.CustomerInfo toBillingInfo()
        {
            // Reads the current text of every field on each call.
            return (new ECommerce.CustomerInfo(getName(),getTitle(),getEmail(),getPhone(),getAddr(),getCity(),getState(),getZip(),getCountry2()));
        }
        
        // save values of fields to prefs
        
        public void saveFields()
        {
            Toolbox.prefs.put("ShoppingCart-name",getName());
            Toolbox.prefs.put("ShoppingCart-title",getTitle());
            Toolbox.prefs.put("ShoppingCart-email",getEmail());
            Toolbox.prefs.put("ShoppingCart-phone",getPhone());
            Toolbox.prefs.put("ShoppingCart-addr",getAddr());
            Toolbox.prefs.put("ShoppingCart-city",getCity());
            Toolbox.prefs.put("ShoppingCart-state",getState());
            Toolbox.prefs.put("ShoppingCart-zip",getZip());
            // Stores the country code, the form that findCountry reads back at start-up.
            Toolbox.prefs.put("ShoppingCart-country",Toolbox.Country.codeOf(getCountry2()));
        }
    }
    
    // -------------
    // CartListPanel
    // -------------
    
    private class CartListPanel extends JPanel implements Scrollable
    {
        private final static int CART_ROW_HEIGHT = 22;
        private final static int CART_LEFT_MARGIN = 5;
        private final static int CART_ROW_STEP = 27;
        
        private final static int CART_VIEW_WIDTH = 200;
        private final static int CART_VIEW_HEIGHT = 205;
        
        private final static int CART_MIN_GAP = 60;
        
        private CartListPanel()
        {
            // Filled once here; refreshAll rebuilds it after the cart changes.
            rebuild();
        }
        
        private void rebuild()
        {
            Iterator iter;
            
            // Drops the previous rows and sets a fresh vertical BoxLayout each time.
            removeAll();
            setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
            
            if(ECommerce.isCartEmpty())
            {
                JLabel label = new JLabel(Toolbox.getString("SHOPPING_CART_EMPTY"));
                
                label.setHorizontalAlignment(JLabel.CENTER);
                add(label);
            }
            else
            {
                for(iter = ECommerce.cartIterator() ; iter.hasNext() ; )
                {
                    // Each cart item supplies its own row; a 2 px strut separates the rows.
                    add(((ECommerce.CartItem)iter.next()).createRemoveRow());
                    add(Box.createVerticalStrut(2));
                }
            }
            
            // The filler has minimum 0, preferred 147 and maximum 294, so it takes the spare
            // height and keeps a short list at the top.
            add(new Box.Filler(new Dimension(0,0),new Dimension(0,CART_PANE_HEIGHT / 2),new Dimension(0,CART_PANE_HEIGHT)));
        }
        
        public Dimension getPreferredScrollableViewportSize()
        {
            // Matches the cart pane's 400 × 294 bounds.
            return (new Dimension(LEFT_PANE_WIDTH,CART_PANE_HEIGHT));
        }
        
        public boolean getScrollableTracksViewportHeight()
        {
            // The height does not follow the viewport, so a vertical scrollbar appears once the
            // rows exceed the view.
            return (false);
        }
        
        public boolean getScrollableTracksViewportWidth()
        {
            // The width follows the viewport, so rows fill it and no horizontal scrolling occurs.
            return (true);
        }
        
        public int getScrollableBlockIncrement(Rectangle visible,int orientation,int direction)
        {
            if(orientation == SwingConstants.VERTICAL)
            {
                // Pages by whole rows, about half the panel height: 300 px gives 300 / 54 = 5
                // rows, or 135 px; under 54 px gives one row, 27 px.
                int rows = getHeight() / (CART_ROW_STEP << 1);
                
                if(rows == 0)
                    rows = 1;
                return (rows * CART_ROW_STEP);
            }
            else
            {
                return (50);
            }
        }
        
        public int getScrollableUnitIncrement(Rectangle visible,int orientation,int direction)
        {
            // One arrow click scrolls vertically by one row step.
            if(orientation == SwingConstants.VERTICAL)
                return (CART_ROW_STEP);
            else
                return (10);
        }
    }
}
