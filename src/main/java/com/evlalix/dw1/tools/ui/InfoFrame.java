/*
 * Keeps one shared frame that shows a history of plain-text or HTML entries. The static methods
 * all act on a single instance built when the class loads. addEntry wraps its arguments in a
 * HistoryEntry, appends it to the history combo box, selects it and displays it, which also makes
 * the frame visible. Font family and size are read from Toolbox.prefs in the constructor and
 * written back on each change, while the frame bounds are written only when saveBounds is called.
 * HTML content goes through LinkHtmlEditorKit, which resolves image sources against the manual URL
 * and passes clicked links to Toolbox.browseUrl.
 */
package com.evlalix.dw1.tools.ui;

import com.evlalix.dw1.tools.Toolbox;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.ImageView;

public class InfoFrame extends JFrame implements ActionListener, ChangeListener {

    /**
     * findFont falls back to the first element when a stored family name has no match.
     */
    private static final FontChoice[] FONT_CHOICES = new FontChoice[]{
            new FontChoice("monospaced", Toolbox.getString("MONOSPACED")),
            new FontChoice("sansserif", Toolbox.getString("SANSSERIF")),
            new FontChoice("serif", Toolbox.getString("SERIF"))
    };

    /**
     * Built eagerly during class initialization, so the first use of the class reads preferences,
     * strings and icons and builds the whole frame.
     */
    private static InfoFrame instance = new InfoFrame();

    private JComboBox entryBox;
    private JComboBox fontBox;
    private SpinnerModel fontSizeModel;
    private JSpinner fontSizeSpinner;
    private JScrollPane scrollPane;
    private JEditorPane editorPane;
    private JButton infoButton;

    /**
     * Formats each entry's creation time in medium style for its label in the history list.
     */
    private static final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);


    // calling this loads the class, which creates the shared frame
    public static void ensureLoaded() {
    }

    /**
     * Plain text with no link, so the font controls are shown and the info button is hidden.
     */
    public static void addText(String title, String body) {
        addEntry(title, body, null, "text/plain");
    }

    /**
     * Plain text with a link, which makes the info button visible.
     */
    public static void addLinkedText(String title, String body, String link) {
        addEntry(title, body, link, "text/plain");
    }

    /**
     * contentType is handed to JEditorPane.setContentType; any value other than "text/plain" hides
     * the font controls, and a null link hides the info button.
     */
    public static void addEntry(String title, String body, String link, String contentType) {
        HistoryEntry newEntry = new HistoryEntry(title, body, link, contentType);
        instance.selectEntry(newEntry);
    }

    public static void showFrame() {
        instance.setVisible(true);
    }

    /**
     * Replaces the editor text only: it adds no history entry, keeps the current content type and
     * does not show the frame.
     */
    public static void showHtml(String html) {
        instance.setEditorText(html);
    }

    /**
     * The constructor reads these keys back on the next start, defaulting to position 10,30 and
     * size 800 by 400.
     */
    public static void saveBounds() {
        Toolbox.prefs.putInt("InfoFrame-x", instance.getX());
        Toolbox.prefs.putInt("InfoFrame-y", instance.getY());
        Toolbox.prefs.putInt("InfoFrame-width", instance.getWidth());
        Toolbox.prefs.putInt("InfoFrame-height", instance.getHeight());
    }

    private InfoFrame() {
        super(Toolbox.getString("TITLE_INFO"));
        setLocation(Toolbox.prefs.getInt("InfoFrame-x", 10), Toolbox.prefs.getInt("InfoFrame-y", 30));
        setSize(Toolbox.prefs.getInt("InfoFrame-width", 800), Toolbox.prefs.getInt("InfoFrame-height", 400));
        setBackground(UiUtils.WHITE_COLOR);

        // DISPOSE_ON_CLOSE releases the window on close, and a later setVisible(true) on the same
        // instance shows it again.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setIconImage(Toolbox.getIcon("wrench.jpg").getImage());

        // allow loading the page from the history
        entryBox = new JComboBox();
        entryBox.setBackground(UiUtils.WHITE_COLOR);
        // Each control's action command is dispatched by name in actionPerformed.
        entryBox.setActionCommand("entry");
        entryBox.addActionListener(this);
        JButton clearButton = new JButton(Toolbox.getString("BTN_CLEAR_HISTORY"));
        clearButton.setActionCommand("clear");
        clearButton.addActionListener(this);

        // choice of display font (only applies to text content)
        FontChoice fontChoice = findFont(Toolbox.prefs.get("InfoFrame-fontname", "monospaced"));
        fontBox = new JComboBox(FONT_CHOICES);
        // findFont returns an element of FONT_CHOICES itself, so this selection matches an item in
        // the list.
        fontBox.setSelectedItem(fontChoice);
        fontBox.setActionCommand("font");
        fontBox.addActionListener(this);
        int fontSize = Toolbox.prefs.getInt("InfoFrame-fontsize", 12);
        // Sizes range from 4 to 100 in steps of 1; a stored size outside that range makes the
        // SpinnerNumberModel constructor throw IllegalArgumentException.
        fontSizeModel = new SpinnerNumberModel(fontSize, 4, 100, 1);
        fontSizeSpinner = new JSpinner(fontSizeModel);
        fontSizeSpinner.addChangeListener(this);

        // main editor panel
        editorPane = new JEditorPane();
        // Registering the kit for the HTML type means each switch to HTML content in displayEntry
        // uses LinkHtmlEditorKit.
        editorPane.setEditorKitForContentType("text/html", new LinkHtmlEditorKit());
        editorPane.setFont(fontChoice.createFont(fontSize));
        editorPane.setEditable(false);

        // button to open the entry's linked page
        infoButton = new JButton(Toolbox.getIcon("info.png"));
        infoButton.setPressedIcon(Toolbox.getIcon("infoPressed.png"));
        infoButton.setToolTipText(Toolbox.getString("TOOLTIP_INFO_PAGE"));
        infoButton.setBorderPainted(false);
        infoButton.setContentAreaFilled(false);
        infoButton.setActionCommand("info");
        infoButton.addActionListener(this);
        // Stays hidden until displayEntry shows an entry that has a link.
        infoButton.setVisible(false);

        // outer scroll pane
        scrollPane = new JScrollPane(editorPane);

        // put together the parts on a layout
        JPanel top = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(5, 5, 5, 5);
        c.gridx = 0;
        c.gridy = 0;
        top.add(infoButton, c);
        c.gridx = 1;
        top.add(entryBox, c);
        // The clear button's column takes all spare width, so with anchor WEST the button stays
        // left and the font controls anchored EAST sit at the right edge.
        c.weightx = 1;
        c.gridx = 2;
        c.weightx = 1;
        top.add(clearButton, c);
        c.gridx = 3;
        // Reset so the font box and spinner columns keep their natural width.
        c.weightx = 0;
        c.anchor = GridBagConstraints.EAST;
        top.add(fontBox, c);
        c.gridx = 4;
        top.add(fontSizeSpinner, c);

        JPanel cp = (JPanel) getContentPane();
        cp.setLayout(new BorderLayout());
        cp.add(top, BorderLayout.NORTH);
        cp.add(scrollPane, BorderLayout.CENTER);
    }

    /**
     * setSelectedItem fires the combo box's action event, so actionPerformed may also display the
     * entry; the direct call below displays it regardless.
     */
    private void selectEntry(HistoryEntry newEntry) {
        entryBox.addItem(newEntry);
        entryBox.setSelectedItem(newEntry);
        displayEntry(newEntry);
    }

    private void displayEntry(HistoryEntry entry) {
        // The pane stays hidden while its content is replaced; the queued runnable scrolls to the
        // top and shows it again after the events already pending from setText.
        editorPane.setVisible(false);
        // The content type is set before the text so the body is parsed by the matching editor
        // kit.
        editorPane.setContentType(entry.contentType);
        editorPane.setText(entry.body);
        infoButton.setVisible(entry.hasLink());
        fontBox.setVisible(entry.isPlainText());
        fontSizeSpinner.setVisible(entry.isPlainText());
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                editorPane.scrollRectToVisible(new Rectangle(0, 0, 1, 1));
                editorPane.setVisible(true);
            }
        });
        // Displaying any entry brings the frame up, including after it was closed.
        setVisible(true);
    }

    private void setEditorText(String html) {
        editorPane.setText(html);
    }

    public void actionPerformed(ActionEvent event) {
        String cmd = event.getActionCommand();
        // "entry" comes from the history box; the selection is null once the history has been
        // cleared.
        if (cmd.equals("entry")) {
            HistoryEntry entry = (HistoryEntry) entryBox.getSelectedItem();
            if (entry != null) {
                displayEntry(entry);
            }
        } else if (cmd.equals("clear")) {
            // Clearing hides the info button but leaves the font controls as they were.
            infoButton.setVisible(false);
            entryBox.removeAllItems();
            editorPane.setText("");
        } else if (cmd.equals("font")) {
            FontChoice font = (FontChoice) fontBox.getSelectedItem();
            if (font != null) {
                // The chosen family is stored at once and applied at the spinner's current size.
                Toolbox.prefs.put("InfoFrame-fontname", font.family);
                editorPane.setFont(font.createFont(((Integer) fontSizeModel.getValue()).intValue()));
            }
        } else if (cmd.equals("info")) {
            HistoryEntry entry = (HistoryEntry) entryBox.getSelectedItem();
            if (entry != null) {
                entry.open();
            }
        } else {
            // Reached only if a component is registered here with a command not handled above.
            throw new RuntimeException("unexpected action command " + cmd);
        }
    }

    /**
     * Each spinner change stores the new size and reapplies the selected family at that size.
     */
    public void stateChanged(ChangeEvent event) {
        int fontSize = ((Integer) fontSizeModel.getValue()).intValue();
        Toolbox.prefs.putInt("InfoFrame-fontsize", fontSize);
        FontChoice font = (FontChoice) fontBox.getSelectedItem();
        if (font != null) {
            editorPane.setFont(font.createFont(fontSize));
        }
    }

    /**
     * family must not be null; an unknown name such as "fantasy" yields the first entry,
     * monospaced.
     */
    private static FontChoice findFont(String family) {
        for (int i = 0; i < FONT_CHOICES.length; i++) {
            if (family.equals(FONT_CHOICES[i].family)) {
                return FONT_CHOICES[i];
            }
        }
        return FONT_CHOICES[0];
    }



    /**
     * An image view that locates an img tag's source relative to the manual's URL rather than the
     * document base.
     */
    private static class ImageTagView extends ImageView {

        public ImageTagView(Element elem) {
            super(elem);
        }

        public URL getImageURL() {
            String srcSpec = (String) getElement().getAttributes().getAttribute(HTML.Attribute.SRC);
            if (srcSpec == null) {
                return null;
            }
            try {
                // An absolute src is kept as is, while a relative one is resolved against
                // Toolbox.getManualUrl(); a malformed result returns null, so no image URL is
                // available.
                return new URL(Toolbox.getManualUrl(), srcSpec);
            } catch (Exception e) {
                return null;
            }
        }

    }


    public static class LinkHtmlEditorKit extends HTMLEditorKit {

        /**
         * Shared by every pane using this kit; because the listener is a single instance, the
         * remove-then-add in install keeps at most one copy on each pane.
         */
        private static final ViewFactory viewFactory = new LinkAwareHtmlFactory();
        private static final LinkClickListener linkListener = new LinkClickListener();

        public ViewFactory getViewFactory() {
            return viewFactory;
        }

        public void install(JEditorPane ep) {
            super.install(ep);
            // install runs each time the kit is set on a pane, so the listener is removed first to
            // avoid stacking duplicate handlers.
            ep.removeMouseListener(linkListener);
            ep.addMouseListener(linkListener);
        }

        public static class LinkClickListener extends MouseInputAdapter {

            public void mouseClicked(MouseEvent e) {
                JEditorPane editor = (JEditorPane) e.getSource();
                // viewToModel returns -1 when the point maps to no text, which the check below
                // skips.
                int pos = editor.viewToModel(new Point(e.getX(), e.getY()));
                if (pos >= 0) {
                    Document doc = editor.getDocument();
                    if (doc instanceof HTMLDocument) {
                        HTMLDocument hdoc = (HTMLDocument) doc;
                        Element elem = hdoc.getCharacterElement(pos);
                        // In an HTMLDocument a link's attributes are stored on the character
                        // element under the HTML.Tag.A key.
                        AttributeSet a = (AttributeSet) elem.getAttributes().getAttribute(HTML.Tag.A);
                        if (a != null) {
                            String url = (String) a.getAttribute(HTML.Attribute.HREF);
                            if (url != null) {
                                try {
                                    // Failures are only logged, so a link that cannot be opened
                                    // gives the user no dialog.
                                    Toolbox.browseUrl(url);
                                } catch (Exception ex) {
                                    Toolbox.logException(ex);
                                }

                            }
                        }
                    }
                }
            }
        }

        /**
         * Only img elements get ImageTagView; every other element uses the standard HTML view.
         */
        public static class LinkAwareHtmlFactory extends HTMLFactory {

            @Override
            public View create(Element elem) {
                Object o = elem.getAttributes().getAttribute(StyleConstants.NameAttribute);
                if (o instanceof HTML.Tag) {
                    HTML.Tag kind = (HTML.Tag) o;
                    if (kind == HTML.Tag.IMG) {
                        return new ImageTagView(elem);
                    }
                }
                // other components just go with the default
                return super.create(elem);
            }

        }


    }

    /**
     * Pairs a logical font family with the localized label shown in the font box through toString.
     */
    private static class FontChoice {

        private String family;
        private String label;

        private FontChoice(String family, String label) {
            this.family = family;
            this.label = label;
        }

        public String toString() {
            return label;
        }

        public Font createFont(int fontSize) {
            return new Font(family, Font.PLAIN, fontSize);
        }

    }

    /**
     * One history item; its timestamp is taken at construction and shown in the history label.
     */
    private static class HistoryEntry {

        private String contentType;
        private String title;
        private String body;
        private String link;
        private long timestamp;

        private HistoryEntry(String title, String body, String link, String contentType) {
            this.title = title;
            this.body = body;
            this.link = link;
            this.contentType = contentType;
            timestamp = System.currentTimeMillis();
        }

        public String toString() {
            return title + " [" + timeFormat.format(new Date(timestamp)) + "]";
        }

        public boolean hasLink() {
            return link != null;
        }

        public boolean isPlainText() {
            return "text/plain".equals(contentType);
        }

        /**
         * The info button is visible only for entries with a link, so this normally runs with a
         * non-null link; failures are reported with the frame as parent.
         */
        public void open() {
            try {
                Toolbox.showManualPage(link);
            } catch (Exception ex) {
                Toolbox.reportException(ex, instance);
            }
        }

    }


}
