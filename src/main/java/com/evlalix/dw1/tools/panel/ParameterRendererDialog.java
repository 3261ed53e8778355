/*
 * Modal dialog for choosing how a parameter is shown as a panel tile at a given tile index and
 * position. The radio buttons switch the list between recommended and all renderers. Picking an
 * entry shows its HTML description and a live preview built from a tile made for the parameter. OK
 * adds the tile to the device's user data, writes it to the device and fires event 33 on both the
 * user data and the parameter. The preview tile is kept in activeTile and reset whenever it is
 * replaced or the dialog closes.
 */
package com.evlalix.dw1.tools.panel;

import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.diagram.DRule;
import com.evlalix.dw1.tools.diagram.DVGDocument;
import com.evlalix.dw1.tools.diagram.Symbol;
import com.evlalix.dw1.tools.model.DEvent;
import com.evlalix.dw1.tools.model.Parameter;
import com.evlalix.dw1.tools.model.UserData;
import com.evlalix.dw1.tools.ui.DvgPanel;
import com.evlalix.dw1.tools.ui.InfoFrame;
import com.evlalix.dw1.tools.ui.KeyModifiers;
import com.evlalix.dw1.tools.ui.UiUtils;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ParameterRendererDialog extends JDialog
  implements ActionListener, ListSelectionListener
{
  private Parameter parameter;
  private UserData userData;

  /**
   * Passed unchanged to createPanelTile when OK is pressed.
   */
  private int tileIndex, x, y;

  private JRadioButton recommendedButton;
  private JRadioButton allButton;
  private JList optionList;
  private DvgPanel previewPanel;
  private JEditorPane descriptionPane;
  private JButton cancelButton;
  private JButton okButton;

  /**
   * The tile behind the current preview; null until a renderer that yields a tile is selected.
   */
  private PanelTile activeTile = null;

  public ParameterRendererDialog(KeyModifiers parent, Parameter p,
                                 int tile, int x, int y)
  {
    super(parent);

    parameter = p;
    tileIndex = tile;
    this.x = x;
    this.y = y;

    // Read once here; the OK handler writes the new tile through it.
    userData = parameter.device.getUserData();

    setModal(true);
    setTitle(Toolbox.getString("PARAMETER_RENDERER_DIALOG_TITLE"));
    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    setBackground(UiUtils.HEADER_BACKGROUND);

    // create components
    ButtonGroup bg = new ButtonGroup();
    recommendedButton = new JRadioButton(Toolbox.getString("TITLE_RECOMMENDED"));
    recommendedButton.setActionCommand("refresh");
    recommendedButton.addActionListener(this);
    // Starts on recommended, so the first refreshList lists only recommended renderers.
    recommendedButton.setSelected(true);
    bg.add(recommendedButton);
    allButton = new JRadioButton(Toolbox.getString("TITLE_ALL"));
    // Both radio buttons share one command; refreshList reads allButton to see which is chosen.
    allButton.setActionCommand("refresh");
    allButton.addActionListener(this);
    bg.add(allButton);

    optionList = new JList();
    optionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    optionList.addListSelectionListener(this);
    JScrollPane listScroller = new JScrollPane(optionList, 
      JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

    previewPanel = new DvgPanel();
    previewPanel.setBorder(BorderFactory.createEtchedBorder());
    previewPanel.setPreferredSize(new Dimension(384, 480));

    descriptionPane = new JEditorPane();
    descriptionPane.setEditorKitForContentType("text/html", new InfoFrame.LinkHtmlEditorKit());
    descriptionPane.setEditable(false);
    descriptionPane.setPreferredSize(new Dimension(384, 120));
    JScrollPane descScroller = new JScrollPane(descriptionPane, 
      JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

    cancelButton = new JButton(Toolbox.getString("BUTTON_CANCEL"));
    cancelButton.setActionCommand("cancel");
    cancelButton.addActionListener(this);

    okButton = new JButton(Toolbox.getString("BUTTON_OK"));
    okButton.setActionCommand("ok");
    okButton.addActionListener(this);
    
    // Enter presses OK, which does nothing while OK is disabled.
    getRootPane().setDefaultButton(okButton);

    Container c = getContentPane();
    GridBagConstraints gbc = new GridBagConstraints();
    c.setLayout(new GridBagLayout());
    gbc.fill = GridBagConstraints.BOTH;
    gbc.gridwidth = 1;

    // The grid places the preview in columns 0-1 and rows 0-1, with the description below it in
    // row 2. The list fills columns 2-3 in rows 1-2, under the radio buttons in row 0. Cancel and
    // OK sit in row 3.
    gbc.insets = new Insets(10, 10, 5, 5);
    gbc.gridy = 0;
    gbc.gridx = 0;
    gbc.gridwidth = 2;
    gbc.gridheight = 2;
    c.add(previewPanel, gbc);

    gbc.gridheight = 1;
    gbc.gridy = 2;
    gbc.insets = new Insets(5, 10, 5, 5);
    c.add(descScroller, gbc);

    gbc.gridheight = 2;
    gbc.gridy = 1;
    gbc.gridx = 2;
    gbc.insets = new Insets(5, 5, 5, 10);
    c.add(listScroller, gbc);

    gbc.gridheight = 1;
    gbc.gridwidth = 1;
    gbc.gridy = 0;
    gbc.insets = new Insets(5, 5, 5, 5);
    c.add(recommendedButton, gbc);

    gbc.gridx = 3;
    c.add(allButton, gbc);

    gbc.gridy = 3;
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridx = 2;
    gbc.insets = new Insets(5, 5, 10, 10);
    c.add(cancelButton, gbc);

    gbc.gridx = 3;
    c.add(okButton, gbc);

    // Filled before pack so the list's contents count toward the dialog's size.
    refreshList();

    pack();
    UiUtils.centerOnComponent(this, parent);
    // The dialog is modal, so this call blocks and the constructor returns only after the dialog
    // is disposed.
    setVisible(true);
  }

  public void dispose()
  {
    // Resets the preview tile whichever way the dialog closes: cancel, OK or the window's close
    // box.
    if (activeTile != null) activeTile.reset();

    if (previewPanel != null) previewPanel.clearDrawing();

    super.dispose();
  }

  private void refreshList()
  {
    // A new model starts with no selection, so the preview, description and OK button are cleared
    // to match.
    previewPanel.setDrawing((DVGDocument) null);
    descriptionPane.setText("");
    // True lists all renderers, false only the recommended ones.
    optionList.setModel(PTParameter.getRecommendedRenderers(parameter, allButton.isSelected()));
    okButton.setEnabled(false);
  }

  public void actionPerformed(ActionEvent e)
  {
    String command = e.getActionCommand();

    if (command.equals("refresh"))
    {
      refreshList();
    }
    // cancel pressed
    else if (command.equals("cancel"))
    {
      dispose();
    }
    // ok pressed
    else if (command.equals("ok"))
    {
      // Disposing does not touch the list model, so the selection can still be read afterwards.
      dispose();
      
      try
      {
        // OK is enabled only while an entry is selected, so sel is not null here.
        PTParameter.RendererInfo sel = (PTParameter.RendererInfo) optionList.getSelectedValue();
        userData.createPanelTile(0, tileIndex, x, y, 
                               parameter.id, sel.getId());
        userData.writeToDevice();
        // The same event code goes to the user data and to the parameter, so listeners on either
        // see the new tile.
        userData.fireEvent(new DEvent(userData, 33));
        parameter.fireEvent(new DEvent(userData, 33));
      }
      catch (Exception e1)
      {
        Toolbox.showException(e1);
      }
    }
    else
      throw new RuntimeException("unhandled Action command in ParameterRendererDialog: " + command);
  }

  public void valueChanged(ListSelectionEvent e)
  {
    // Events from a selection still in progress are ignored; only the settled selection builds a
    // preview.
    if (!e.getValueIsAdjusting() &&
        e.getSource() == optionList)
    {
      optionList.ensureIndexIsVisible(optionList.getSelectedIndex());
      PTParameter.RendererInfo sel = (PTParameter.RendererInfo) optionList.getSelectedValue();
      okButton.setEnabled(sel != null);

      if (sel != null)
      {
        descriptionPane.setContentType("text/html");
        descriptionPane.setText(sel.getDescription());

        // The previous preview tile is reset before it is replaced.
        if (activeTile != null) activeTile.reset();
        activeTile = sel.createFor(parameter);

        // If createFor returns null, the description changes but the preview keeps its earlier
        // drawing.
        if (activeTile != null)
        {
          // The symbol is built without a document and then wrapped in its own document with the
          // identity rule for the preview.
          Symbol sym = activeTile.createTool((DVGDocument) null);

          DVGDocument doc = new DVGDocument(sym, DRule.IDENTITY);

          // Gives the tile the preview document as its drawing context.
          activeTile.drawContext = doc;
          previewPanel.setDrawing(doc);
          previewPanel.fitToPage();
        }
      }
    }
  }

}
