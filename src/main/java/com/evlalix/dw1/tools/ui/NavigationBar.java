/*
 * Builds a bar of navigation buttons (back, up, forward, logo), a status label and an extra
 * component, all reporting clicks to one listener through the action commands "back", "up",
 * "forward" and "logo". In compact mode back and forward are left out and the logo is shown;
 * otherwise back and forward appear and the logo is left out. A boolean picks whether the label
 * and extra component sit before or after the buttons, and relayout rebuilds the grid when it
 * changes. Callers toggle button enablement and swap the up icon between home and system sets,
 * each with a locked form.
 */
package com.evlalix.dw1.tools.ui;

import com.evlalix.dw1.tools.Capabilities;
import com.evlalix.dw1.tools.Toolbox;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class NavigationBar extends JPanel
{
  private static final Dimension preferredSize = new Dimension(200, 25);
  private static final Insets padding = new Insets(1, 10, 1, 10);
  private static final Dimension navButtonSize = new Dimension(64, 25);

  private KeyModifiers handler;

  // Navigation buttons.
  private JButton backButton = new JButton();
  private JButton upButton = new JButton();
  private JButton forwardButton = new JButton();
  private JButton logoButton = new JButton();

  private JLabel messageLabel = new JLabel("");
  private JComponent extraComponent = null;

  public NavigationBar(KeyModifiers listener, JComponent extra, boolean flag)
    throws Exception
  {
    handler = listener;
    extraComponent = extra;

    setPreferredSize(preferredSize);
    setBackground(UiUtils.PANEL_BACKGROUND);
    setOpaque(true);
    setLayout(new GridBagLayout());

    // Set up back button.
    backButton.setIcon(Toolbox.getIcon("statusBar/Back.gif"));
    backButton.setDisabledIcon(Toolbox.getIcon("statusBar/BackDisabled.gif"));
    backButton.setPressedIcon(Toolbox.getIcon("statusBar/BackPressed.gif"));
    backButton.setBorderPainted(false);
    backButton.setContentAreaFilled(false);
    backButton.setMargin(UiUtils.ZERO_INSETS);
    // Back, up and forward all start disabled until setBackForwardEnabled or setUpEnabled turns
    // them on.
    backButton.setEnabled(false);
    backButton.setActionCommand("back");
    backButton.addActionListener(listener);

    // Set up up button.
    upButton.setIcon(Toolbox.getIcon("statusBar/Up.gif"));
    upButton.setDisabledIcon(Toolbox.getIcon("statusBar/UpDisabled.gif"));
    upButton.setPressedIcon(Toolbox.getIcon("statusBar/UpPressed.gif"));
    // In compact mode the up button is the only navigation button shown and keeps its normal
    // button look at a fixed 64x25 size; otherwise it is drawn flat like back and forward.
    if (Capabilities.isCompactMode() == true) {
      upButton.setPreferredSize(navButtonSize);
    }
    else {
      upButton.setBorderPainted(false);
      upButton.setContentAreaFilled(false);
      upButton.setMargin(UiUtils.ZERO_INSETS);
    }
    upButton.setEnabled(false);
    upButton.setActionCommand("up");
    upButton.addActionListener(listener);

    // Set up forward button.
    forwardButton.setIcon(Toolbox.getIcon("statusBar/Forward.gif"));
    forwardButton.setDisabledIcon(Toolbox.getIcon("statusBar/ForwardDisabled.gif"));
    forwardButton.setPressedIcon(Toolbox.getIcon("statusBar/ForwardPressed.gif"));
    forwardButton.setBorderPainted(false);
    forwardButton.setContentAreaFilled(false);
    forwardButton.setMargin(UiUtils.ZERO_INSETS);
    forwardButton.setEnabled(false);
    forwardButton.setActionCommand("forward");
    forwardButton.addActionListener(listener);

    // Set up logo button.
    logoButton.setIcon(Toolbox.getIcon(Capabilities.getBranding().logoPath));
    logoButton.setActionCommand("logo");
    logoButton.addActionListener(listener);

    // Status text
    messageLabel.setHorizontalTextPosition(SwingConstants.CENTER);
    messageLabel.setForeground(UiUtils.DARK_TEXT);

    layoutButtons(flag);
  }

  private void layoutButtons(boolean flag)
  {
    Insets insets = new Insets(0, 5, 0, 5);
    // Anchor 10 is CENTER and fill 2 is HORIZONTAL; every component sits in row 0, and only the
    // label gets weightx 1, so it takes all spare width.
    GridBagConstraints bag = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, 10,
      2, insets, 0, 0);
    // True puts the label and extra component in columns 0 and 1 with the buttons after them;
    // false puts the buttons in columns 0..2 and the label and extra component after them. A
    // skipped button leaves its column empty, and GridBagLayout gives an empty column no width.
    if (flag == true) {
      bag.weightx = 1.0;
      bag.gridx = 0;
      add(messageLabel, bag);
      bag.weightx = 0.0;
      bag.gridx = 1;
      // The extra component is added without a null check, so it must be non-null.
      add(extraComponent, bag);
      bag.gridx = 2;
      if (!Capabilities.isCompactMode()) add(backButton, bag);
      bag.gridx = 3;
      add(upButton, bag);
      bag.gridx = 4;
      if (!Capabilities.isCompactMode()) add(forwardButton, bag);
      bag.gridx = 5;
      if (Capabilities.isCompactMode()) add(logoButton, bag);
    }
    else {
      bag.gridx = 0;
      if (!Capabilities.isCompactMode()) add(backButton, bag);
      bag.gridx = 1;
      add(upButton, bag);
      bag.gridx = 2;
      if (!Capabilities.isCompactMode()) add(forwardButton, bag);
      bag.weightx = 1.0;
      bag.gridx = 3;
      add(messageLabel, bag);
      bag.weightx = 0.0;
      bag.gridx = 4;
      add(extraComponent, bag);
      bag.gridx = 5;
      if (Capabilities.isCompactMode()) add(logoButton, bag);
    }
  }

  /**
   * The first flag enables back, the second forward; in compact mode neither button is laid out,
   * so the change is not visible.
   */
  void setBackForwardEnabled(boolean flag, boolean flag1)
  {
    backButton.setEnabled(flag);
    forwardButton.setEnabled(flag1);
  }

  void setUpEnabled(boolean flag)
  {
    upButton.setEnabled(flag);
  }

  /**
   * removeAll drops every child first so re-adding does not duplicate them; validate then
   * recomputes the grid.
   */
  void relayout(boolean flag)
  {
    removeAll();
    layoutButtons(flag);
    validate();
  }

  /**
   * Fixed padding of 1 pixel top and bottom and 10 at the sides, whatever border is set.
   */
  public Insets getInsets()
  {
    return padding;
  }

  public void setMessage(String s)
  {
    messageLabel.setText(s);
  }

  public String getMessage()
  {
    return messageLabel.getText();
  }

  public void resetUpIcon()
  {
    upButton.setIcon(Toolbox.getIcon("statusBar/Up.gif"));
    upButton.setDisabledIcon(Toolbox.getIcon("statusBar/UpDisabled.gif"));
    upButton.setPressedIcon(Toolbox.getIcon("statusBar/UpPressed.gif"));
  }

  /**
   * The first flag picks the system icon set over the home set, the second its locked form; the
   * normal, disabled and pressed icons are swapped together so all three states match. resetUpIcon
   * restores the plain up arrow.
   */
  public void setUpIconState(boolean flag, boolean flag1)
  {
    if (flag == true) {
      if (flag1 == true) {
        upButton.setIcon(Toolbox.getIcon("statusBar/SystemLocked.gif"));
        upButton.setDisabledIcon(Toolbox.getIcon("statusBar/SystemLockedDisabled.gif"));
        upButton.setPressedIcon(Toolbox.getIcon("statusBar/SystemLockedPressed.gif"));
      }
      else {
        upButton.setIcon(Toolbox.getIcon("statusBar/System.gif"));
        upButton.setDisabledIcon(Toolbox.getIcon("statusBar/SystemDisabled.gif"));
        upButton.setPressedIcon(Toolbox.getIcon("statusBar/SystemPressed.gif"));
      }
    }
    else {
      if (flag1 == true) {
        upButton.setIcon(Toolbox.getIcon("statusBar/HomeLocked.gif"));
        upButton.setDisabledIcon(Toolbox.getIcon("statusBar/HomeLockedDisabled.gif"));
        upButton.setPressedIcon(Toolbox.getIcon("statusBar/HomeLockedPressed.gif"));
      }
      else {
        upButton.setIcon(Toolbox.getIcon("statusBar/Home.gif"));
        upButton.setDisabledIcon(Toolbox.getIcon("statusBar/HomeDisabled.gif"));
        upButton.setPressedIcon(Toolbox.getIcon("statusBar/HomePressed.gif"));
      }
    }
  }
}
