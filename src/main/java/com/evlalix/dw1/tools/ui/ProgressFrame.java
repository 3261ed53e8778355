/*
 * Shows a progress window with an optional image, a progress bar and a status label, and serves as
 * the status listener of a long task. The task sets how many stages there are, reports the current
 * stage and a fraction within it, and each report returns the cancel flag, which turns true when
 * the user tries to close the window. Widget updates are posted to the Swing event thread, so
 * reports can come from a worker thread. Warnings and errors collect in a log that reset shows in
 * an info window after disposing the frame.
 */
package com.evlalix.dw1.tools.ui;

import com.evlalix.dw1.tools.Toolbox;

import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class ProgressFrame extends JFrame
  implements StatusListener, WindowListener
{
  /**
   * Stage count that makes the bar indeterminate; any negative count does the same.
   */
  public static final int INDETERMINATE = -1;
  /**
   * Number of stages; when negative no percentage is computed.
   */
  private int stages;
  /**
   * Index of the current stage, set by isSupported.
   */
  private int offset = 0;
  /**
   * Fraction done within the current stage, kept so refreshProgress can post it again.
   */
  private double fraction = 0.0D;
  private JProgressBar progressBar = null;
  private JLabel statusLabel = null;
  /**
   * Set by windowClosing; no method here clears it.
   */
  private boolean cancelled = false;
  private StringBuffer log = null;

  public ProgressFrame(int i) {
    this(i, null, null, true);
  }

  public ProgressFrame(int i, String s) {
    this(i, null, s, true);
  }

  public ProgressFrame(int i, String s, boolean flag) {
    this(i, null, s, flag);
  }

  public ProgressFrame(int i, ImageIcon imageicon, String s) {
    this(i, imageicon, s, true);
  }

  public ProgressFrame(int i, ImageIcon imageicon, String s, boolean flag) {
    if (s == null) s = Toolbox.getString("TITLE_PROGRESS");
    setTitle(s);
    // Closing does not close the frame: windowClosing only raises the cancel flag, leaving
    // disposal to reset.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(this);

    int j = 300;
    int k = 100;

    progressBar = new JProgressBar(0, 100);
    setProgress(i);

    statusLabel = new JLabel();

    Container container = getContentPane();
    container.setLayout(new GridBagLayout());
    GridBagConstraints gridbagconstraints = new GridBagConstraints();
    gridbagconstraints.anchor = 10;
    gridbagconstraints.insets = new Insets(5, 5, 5, 5);
    gridbagconstraints.gridx = 0;
    gridbagconstraints.gridy = 0;

    if (imageicon != null) {
      container.add(new JLabel(imageicon), gridbagconstraints);
      // The base size of 300x100 grows by the image height and widens to the image width if
      // larger, e.g. a 400x80 image gives 400x180.
      k += imageicon.getIconHeight();
      if (imageicon.getIconWidth() > j) j = imageicon.getIconWidth();
    }

    // Rows are image 0, bar 1, label 2; the label is added before fill and the wider insets are
    // set, so it keeps the centred, unfilled constraints.
    gridbagconstraints.gridy = 2;
    container.add(statusLabel, gridbagconstraints);

    gridbagconstraints.fill = 2;
    gridbagconstraints.insets = new Insets(5, 30, 5, 30);
    gridbagconstraints.gridy = 1;
    container.add(progressBar, gridbagconstraints);

    setSize(j, k);

    GraphicsEnvironment graphicsenvironment = GraphicsEnvironment.getLocalGraphicsEnvironment();
    Rectangle rectangle = graphicsenvironment.getMaximumWindowBounds();
    // Centres the frame within the usable screen area by its width and height only, ignoring the
    // area's origin.
    setLocation((rectangle.width - j) / 2, (rectangle.height - k) / 2);

    // shown on the event thread: workers create their progress frame (a frame shown off it can break Swing's state)
    if (SwingUtilities.isEventDispatchThread()) setVisible(flag);
    else SwingUtilities.invokeLater(() -> setVisible(flag));
  }

  public void reset()
  {
    // Disposal and showing the log run on the event thread, after any bar or label updates already
    // queued there.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        dispose();
        if (log != null)
          InfoFrame.addText(Toolbox.getString("TITLE_IMPORT_RESULT"), log.toString());
      }
    });
  }

  public void setProgress(int i)
  {
    stages = i;
    final int fi = i;
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        progressBar.setIndeterminate(fi < 0);
      }
    });
  }

  public boolean isSupported(int i)
  {
    // Starts a stage: stores its index and reports zero progress within it, returning the cancel
    // flag.
    offset = i;
    return isInRange(0.0D);
  }

  public boolean isInRange(double d)
  {
    fraction = d;
    // When indeterminate nothing is drawn, but the cancel flag is still returned.
    if (stages < 0) return cancelled;

    // Percent = 100 * (stage + fraction) / stages, e.g. stage 2 of 4 at 0.5 gives round(62.5) =
    // 63.
    final int fi = (int)Math.round(100.0D * (offset + d) / stages);
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        progressBar.setValue(fi);
      }
    });
    return cancelled;
  }

  public boolean matchesRange(int i, int j)
  {
    // Turns a count i out of j into the fraction within the current stage, e.g. 3 of 12 gives
    // 0.25.
    return isInRange((double) i / j);
  }

  public boolean refreshProgress()
  {
    return isInRange(fraction);
  }

  public void logMessage(final String msg)
  {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        statusLabel.setText(msg);
      }
    });
  }

  public void logWarning(String s)
  {
    // The log is created lazily, so reset opens the result window only when a warning or error was
    // logged.
    if (log == null) log = new StringBuffer();
    log.append(s);
    log.append("\n");
  }

  public void reportError(Exception exception)
  {
    // Falls back to the exception class name when there is no message.
    String s = exception.getMessage();
    if (s == null) s = exception.getClass().getName();
    logWarning(s);
  }

  public void reportErrorWithMessage(String s, Exception exception)
  {
    String s1 = exception.getMessage();
    if (s1 == null) s1 = exception.getClass().getName();
    logWarning(new StringBuffer().append(s).append(": ").append(s1).toString());
  }

  public boolean isDone()
  {
    return cancelled;
  }

  public void windowClosing(WindowEvent windowevent)
  {
    cancelled = true;
  }

  public void windowActivated(WindowEvent windowevent)
  {
  }

  public void windowClosed(WindowEvent windowevent)
  {
  }

  public void windowDeactivated(WindowEvent windowevent)
  {
  }

  public void windowDeiconified(WindowEvent windowevent)
  {
  }

  public void windowIconified(WindowEvent windowevent)
  {
  }

  public void windowOpened(WindowEvent windowevent)
  {
  }
}
