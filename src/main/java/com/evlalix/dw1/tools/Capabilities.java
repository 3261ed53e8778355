package com.evlalix.dw1.tools;

import com.evlalix.dw1.tools.model.DEvent;
import com.evlalix.dw1.tools.model.Device;
import com.evlalix.dw1.tools.ui.FirstRunDialog;
import com.evlalix.dw1.tools.ui.FrameManager;
import com.evlalix.dw1.tools.ui.PasswordDialog;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigInteger;
import java.security.SecureRandom;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The capability level of the user (view, operator, engineer, admin) and the
 * feature switches and access checks derived from it; demo and panel mode;
 * the role passwords; the vendor records.
 * The role passwords, the demo flags and the installation id are kept in
 * Toolbox.prefs. The level itself is not kept: each start begins at the
 * highest level that has no password, and a password raises it.
 */
public class Capabilities {

    /** capability levels, lowest first; NONE: every role has a password and none was given */
    public static final int NONE = -1;
    public static final int VIEW = 0;
    public static final int OPERATOR = 1;
    public static final int ENGINEER = 2;
    public static final int ADMIN = 3;

    /** the prefs keys of the role passwords, by level */
    private static final String[] PASSWORD_KEYS = {
        "password-view", "password-operator", "password-engineer", "password-admin"
    };

    /** event id sent to the listeners when the level changes (DPanel: refresh the editor) */
    public static final int EVENT_CAPABILITY_CHANGED = 36;

    private static final int CODE_MARK = 0x5A;

    private static int level = Integer.MIN_VALUE;
    private static boolean panelMode = false;
    private static final DEvent.EventDispatcher listeners = new DEvent.EventDispatcher("Capabilities");

    /**
     * A vendor (and its branding and upgrade): the title-box code is its id,
     * the function-block owner of the devices it creates is its level.
     */
    public static class Vendor {
        public final int id;
        public final String name;
        public final int level;
        public final boolean allowsCreditCard;
        public final boolean allowsCoupons;
        public final String logoPath;
        public final String url;

        public Vendor(int id, String name, int level, boolean allowsCreditCard, boolean allowsCoupons,
                      String logoPath, String url) {
            this.id = id;
            this.name = name;
            this.level = level;
            this.allowsCreditCard = allowsCreditCard;
            this.allowsCoupons = allowsCoupons;
            this.logoPath = logoPath;
            this.url = url;
        }

        public String toString() {
            return name;
        }
    }

    private static final Vendor STANDARD_VENDOR = new Vendor(0, "drive.web", 0, true, true,
            "wrenchSavvy.gif", "http://vendor.example/tech/ap/v3/drive.web.jnlp");

    private Capabilities() {
    }

    ////////////////////
    // start

    /**
     * Runs the first-run dialog (licence and role passwords) if the passwords were
     * never set, then asks for a password when the roles above the open level have one.
     * @throws Exception if the licence is declined
     */
    public static void load() throws Exception {
        if (Toolbox.prefs.get(PASSWORD_KEYS[ADMIN], null) == null) {
            if (!FirstRunDialog.runFirstRun())
                throw new Exception("the licence was not accepted");
        }
        level = openLevel();
        if (level < ADMIN) {
            String pass = PasswordDialog.promptPassword();
            if (pass != null) {
                int l = levelOf(pass);
                if (l > level)
                    level = l;
                else
                    Toolkit.getDefaultToolkit().beep();
            }
        }
        Toolbox.logFine("capability level " + level);
    }

    /** the highest level whose password is empty */
    private static int openLevel() {
        for (int l = ADMIN; l >= VIEW; l--) {
            if (password(l).length() == 0)
                return l;
        }
        return NONE;
    }

    /** the highest level whose (non-empty) password is the given one */
    private static int levelOf(String pass) {
        for (int l = ADMIN; l >= VIEW; l--) {
            String p = password(l);
            if (p.length() > 0 && p.equals(pass))
                return l;
        }
        return NONE;
    }

    private static String password(int l) {
        try {
            return decodeKey(Toolbox.prefs.get(PASSWORD_KEYS[l], ""));
        } catch (Exception e) {
            Toolbox.logException(e);
            return "";
        }
    }

    /**
     * Stores the four role passwords (FirstRunDialog); an empty one leaves its role open.
     */
    public static void saveCredentials(String admin, String engineer, String operator, String view) {
        String[] passwords = { view, operator, engineer, admin };
        for (int l = VIEW; l <= ADMIN; l++)
            Toolbox.prefs.put(PASSWORD_KEYS[l], encodeKey(passwords[l] == null ? "" : passwords[l]));
        level = openLevel();
        fireChanged();
    }

    ////////////////////
    // level

    public static int currentCapability() {
        if (level == Integer.MIN_VALUE)
            level = openLevel();
        return level;
    }

    /**
     * Selects a level; a higher level with a password needs that password (or a higher role's).
     */
    public static void setCapability(int newLevel) {
        if (newLevel < NONE || newLevel > ADMIN || newLevel == currentCapability())
            return;
        if (newLevel > level && newLevel > openLevel()) {
            String pass = PasswordDialog.promptCapPassword(FrameManager.getInstance().getActiveFrame());
            if (pass == null)
                return;
            if (levelOf(pass) < newLevel) {
                Toolkit.getDefaultToolkit().beep();
                return;
            }
        }
        level = newLevel;
        fireChanged();
    }

    public static boolean addListener(DEvent.EventListener2 listener) {
        return listeners.addListener(listener);
    }

    public static boolean removeListener(DEvent.EventListener2 listener) {
        return listeners.removeListener(listener);
    }

    private static void fireChanged() {
        listeners.fireEvent(new DEvent("Capabilities", EVENT_CAPABILITY_CHANGED));
    }

    ////////////////////
    // roles

    public static boolean hasViewAccess() {
        return currentCapability() >= VIEW;
    }

    public static boolean hasOperatorAccess() {
        return currentCapability() >= OPERATOR;
    }

    public static boolean hasEngineerAccess() {
        return currentCapability() >= ENGINEER;
    }

    public static boolean hasFactoryAccess() {
        return currentCapability() >= ADMIN;
    }

    ////////////////////
    // feature switches

    /** @return whether debug output and debug menus are on (pref "debug") */
    public static boolean isDebug() {
        return Toolbox.prefs != null && Toolbox.prefs.getBoolean("debug", false);
    }

    public static boolean isDemo() {
        return Toolbox.prefs.getBoolean("demo", true);
    }

    public static void setDemo(boolean demo) {
        Toolbox.prefs.putBoolean("demo", demo);
    }

    public static boolean isDemoSfd() {
        return Toolbox.prefs.getBoolean("demo-sfd", false);
    }

    public static void setDemoSfd(boolean demoSfd) {
        Toolbox.prefs.putBoolean("demo-sfd", demoSfd);
    }

    public static boolean isPanelMode() {
        return panelMode;
    }

    public static void setPanelMode(boolean mode) {
        panelMode = mode;
    }

    /** @return whether the navigation bar is reduced to the panel's needs */
    public static boolean isCompactMode() {
        return panelMode;
    }

    /** @return whether dialogs use touch-sized controls */
    public static boolean useLargeControls() {
        return panelMode;
    }

    public static boolean hasOperatorPanel() {
        return hasOperatorAccess();
    }

    public static boolean hasNavigation() {
        return !panelMode && hasViewAccess();
    }

    public static boolean hasLauncher() {
        return !panelMode && hasEngineerAccess();
    }

    public static boolean hasMultiplePanels() {
        return hasEngineerAccess();
    }

    public static boolean hasEditor() {
        return !panelMode && hasEngineerAccess();
    }

    /**
     * @param device a device, or null for devices in general
     * @return whether the user may work on the device's function blocks (SFD)
     */
    public static boolean isSupported(Device device) {
        return hasEngineerAccess();
    }

    public static boolean isEditingEnabled() {
        return hasEngineerAccess();
    }

    public static boolean isTransferEnabled() {
        return hasEngineerAccess();
    }

    public static boolean isServiceEnabled() {
        return hasFactoryAccess();
    }

    public static boolean isUsbEnabled() {
        return hasEngineerAccess();
    }

    public static boolean isGen2Enabled() {
        return hasEngineerAccess();
    }

    public static boolean isCustomBorderEnabled() {
        return hasEngineerAccess();
    }

    public static boolean hasModelSelection() {
        return hasFactoryAccess();
    }

    public static boolean hasMenuFeature() {
        return hasEngineerAccess();
    }

    /** @return whether device info shows the device and panel passwords */
    public static boolean showPasswords() {
        return hasFactoryAccess();
    }

    public static boolean canEditConnections() {
        return hasEngineerAccess();
    }

    public static boolean canEditPanels() {
        return hasEngineerAccess();
    }

    public static boolean canManagePanels() {
        return hasFactoryAccess();
    }

    /** @return whether only the devices allowed to the user are shown */
    public static boolean isRestricted() {
        return !hasEngineerAccess();
    }

    /** diagram conditions: A admin, B basic (view only), E engineer, O operator */
    public static boolean hasOptionA() {
        return hasFactoryAccess();
    }

    public static boolean hasOptionB() {
        return currentCapability() == VIEW;
    }

    public static boolean hasOptionE() {
        return hasEngineerAccess();
    }

    public static boolean hasOptionO() {
        return hasOperatorAccess();
    }

    ////////////////////
    // vendors

    /** @return the vendor set in the pref "vendor-id"/"vendor-name", or null */
    public static Vendor getAlternateVendor() {
        int id = Toolbox.prefs.getInt("vendor-id", 0);
        if (id == 0)
            return null;
        return new Vendor(id, Toolbox.prefs.get("vendor-name", Integer.toString(id)), id, false, false,
                STANDARD_VENDOR.logoPath, STANDARD_VENDOR.url);
    }

    public static boolean hasAlternateVendor() {
        return getAlternateVendor() != null;
    }

    public static int getAlternateVendorId() {
        Vendor v = getAlternateVendor();
        return v == null ? -1 : v.id;
    }

    public static Vendor getStandardVendor() {
        return STANDARD_VENDOR;
    }

    /** @return the vendor this copy works for */
    public static Vendor getVendor() {
        Vendor v = getAlternateVendor();
        return v == null ? STANDARD_VENDOR : v;
    }

    public static Vendor getDefault() {
        return getVendor();
    }

    public static Vendor getBranding() {
        return getVendor();
    }

    public static Vendor getUpgrade() {
        return getVendor();
    }

    public static Vendor findVendor(int id) {
        if (id == STANDARD_VENDOR.id)
            return STANDARD_VENDOR;
        Vendor v = getAlternateVendor();
        return (v != null && v.id == id) ? v : null;
    }

    public static int getDefaultTitleBox() {
        return getVendor().id;
    }

    public static Component getLogo() {
        return new JLabel(Toolbox.getIcon(getBranding().logoPath));
    }

    /** @return the id of this installation, made once and kept in the prefs */
    public static synchronized int getId() {
        int id = Toolbox.prefs.getInt("installation-id", 0);
        if (id == 0) {
            id = new SecureRandom().nextInt() | 1;
            Toolbox.prefs.putInt("installation-id", id);
        }
        return id;
    }

    ////////////////////
    // dialog parts

    /** the first-run choice of demo mode */
    public static JPanel buildPanel() {
        JPanel panel = new JPanel();
        final JCheckBox box = new JCheckBox(Toolbox.getString("LABEL_DEMO_MODE"), isDemo());
        box.setOpaque(false);
        box.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setDemo(box.isSelected());
            }
        });
        panel.add(box);
        return panel;
    }

    public static Component createAgreementComponent() {
        return new JLabel(Toolbox.getString("LABEL_LICENSE_AGREEMENT"));
    }

    ////////////////////
    // codes

    /**
     * Encodes a password or key for the prefs: a mark byte and the masked
     * UTF-8 bytes, written in base 36 (no spaces).
     */
    public static String encodeKey(String s) {
        try {
            byte[] text = s.getBytes("UTF-8");
            byte[] data = new byte[text.length + 1];
            data[0] = (byte)CODE_MARK;
            for (int i = 0; i < text.length; i++)
                data[i + 1] = (byte)(text[i] ^ mask(i));
            return new BigInteger(1, data).toString(36);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Decodes what encodeKey made; "" stays "".
     * @throws Exception if the code was not made by encodeKey
     */
    public static String decodeKey(String code) throws Exception {
        if (code == null || code.length() == 0)
            return "";
        byte[] data = new BigInteger(code, 36).toByteArray();
        int start = (data.length > 1 && data[0] == 0) ? 1 : 0;
        if ((data[start] & 0xFF) != CODE_MARK)
            throw new Exception("invalid code");
        byte[] text = new byte[data.length - start - 1];
        for (int i = 0; i < text.length; i++)
            text[i] = (byte)(data[start + 1 + i] ^ mask(i));
        return new String(text, "UTF-8");
    }

    private static int mask(int i) {
        return (0x3D + 7 * i) & 0xFF;
    }

    /**
     * An upgrade coupon unlocks purchased device features. Its code is made by the
     * vendor only: this program does not make valid coupons.
     * @throws Exception always
     */
    public static String encodeCoupon(int kind, int serial, int libraryBits, int optionBits) throws Exception {
        throw new Exception("upgrade coupons are made by the vendor only");
    }
}
