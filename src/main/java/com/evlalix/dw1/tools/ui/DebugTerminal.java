/*
 * Opens a fixed-size window for sending raw byte packets to one address and logging the traffic.
 * Pressing Send, or Enter in the data field, parses the data text as hex or decimal, resolves the
 * address text, and passes the bytes to Daemon.send with this window as listener. It then logs an
 * outgoing "<-" line. Packets reported back through onPacketReceived are logged as "->" lines, and
 * the shortcut key with K clears the log. Failures while sending are shown to the user, while
 * failures while logging received packets are only logged.
 */
package com.evlalix.dw1.tools.ui;

import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.model.Daemon;
import com.evlalix.dw1.tools.model.Device;
import com.evlalix.dw1.tools.model.DeviceAddress;

import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.text.Document;

/**
 * DebugTerminal is a UI window that allows debugging of low level packet
 * communication.
 */
public class DebugTerminal extends JFrame
   implements ActionListener, Daemon.DaemonListener
{
   private JTextField addressField;
   private JTextField dataField;
   private JButton sendButton;
   
   private JTextArea outputArea;
   
   /**
    * Fixed at construction; selects radix 16 or 10 when the data field is parsed.
    */
   private final boolean useHex;
   
   /**
    * Total character width that formatAddress pads "address:port" to, so the arrows in the log
    * line up.
    */
   private static final int ADDRESS_WIDTH = 21;
   
   public DebugTerminal(boolean useHex)
   {
      super("Debug Terminal");
      this.useHex = useHex;
      
      setLocation(20, 30);
      setSize(800, 600);
      setBackground(UiUtils.WHITE_COLOR);
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      setResizable(false);
      
      // create components
      JLabel addressLabel = new JLabel("Address:", SwingConstants.RIGHT);
      addressField = new JTextField("", 20);
      
      JLabel dataLabel = new JLabel("Data:", SwingConstants.RIGHT);
      dataField = new JTextField("0 0 0 ", 30);
      // The field and the button share the "send" command, so both take the same path through
      // actionPerformed.
      dataField.setActionCommand("send");
      dataField.addActionListener(this);
      
      sendButton = new JButton("Send");
      getRootPane().setDefaultButton(sendButton);
      sendButton.setActionCommand("send");
      sendButton.addActionListener(this);
      
      outputArea = new JTextArea();
      outputArea.setFont(new Font("monospaced", Font.PLAIN, 14));
      outputArea.setEditable(false);
      JScrollPane outputScrollPane = new JScrollPane(outputArea);
      
      // setup action listeners
      Container mainPanel = getContentPane();
      ((JComponent) mainPanel).registerKeyboardAction(this, "clear", 
         KeyStroke.getKeyStroke('K', KeyModifiers.SHORTCUT_MASK),
         JComponent.WHEN_IN_FOCUSED_WINDOW);
         
      // layout components
      mainPanel.setLayout(null);
      
      addressLabel.setBounds(5, 5, 80, 28);
      mainPanel.add(addressLabel);
      
      addressField.setBounds(90, 5, 200, 28);
      mainPanel.add(addressField);
      
      dataLabel.setBounds(300, 5, 50, 28);
      mainPanel.add(dataLabel);
      
      dataField.setBounds(360, 5, 300, 28);
      mainPanel.add(dataField);
      
      sendButton.setBounds(670, 5, 80, 28);
      mainPanel.add(sendButton);
      
      outputScrollPane.setBounds(5, 35, 790, 540);
      mainPanel.add(outputScrollPane);
      
      // The constructor shows the window itself; callers only need to construct it.
      setVisible(true);
   }
   
   /**
    * Moving the caret to the end before replaceSelection makes the text go after all existing
    * output, and leaves the caret there so the newest line stays in view.
    */
   public void appendLine(String line)
   {
      Document doc = outputArea.getDocument();
      outputArea.setCaretPosition(doc.getLength());
      outputArea.replaceSelection(line + "\n");
   }
   
   /**
    * Left-pads with spaces so the result is ADDRESS_WIDTH characters wide; for example, an
    * 8-character address and port 48556 give 21 - 8 - 5 - 1 = 7 spaces and 21 characters in all.
    * Longer input gets no padding, because the loop bound is then zero or negative.
    */
   public static String formatAddress(DeviceAddress address, int port)
   {
      String addrString = address.toString();
      String portString = Integer.toString(port);
      
      // adjust padding to keep columns aligned
      StringBuffer buffer = new StringBuffer();
      
      for (int i = 0; i < (ADDRESS_WIDTH - addrString.length() - portString.length() - 1); ++i)
      {
         buffer.append(" ");
      }
      buffer.append(addrString);
      buffer.append(":");
      buffer.append(portString);
      
      return buffer.toString();
   }
   
   public void actionPerformed(ActionEvent event)
   {
      try
      {
         String command = event.getActionCommand();
         if (command.equals("send"))
         {
            byte[] data;
            if (useHex)
            {
               data = Device.parseBytes(dataField.getText(), 16);
            }
            else
            {
               data = Device.parseBytes(dataField.getText(), 10);
            }
            
            // Any failure to resolve the address text throws here, before anything is sent or
            // logged.
            DeviceAddress.AddressKey addr = new DeviceAddress.AddressKey(InetAddress.getByName(addressField.getText()));
            
            // Passing this window as the listener is what routes reply packets to
            // onPacketReceived.
            Daemon.send(data, addr, this);
            // The outgoing line always shows port 48556, whatever the address.
            appendLine(formatAddress(addr, 48556) + " <- " + Device.toHex(data));
         }
         else if (command.equals("clear"))
         {
            Document doc = outputArea.getDocument();
            // Removing from 0 to the document length empties the whole log.
            doc.remove(0, doc.getLength());
         }
         else
         {
            // Unknown commands fall into the catch below, so they reach the user the same way as
            // send failures.
            throw new RuntimeException("unhandled Action command in DebugTerminal: " + command);
         }
      }
      catch (Exception exception)
      {
         // Parse, lookup and send errors all end here and are shown instead of propagating out of
         // the event handler.
         Toolbox.showException(exception);
      }
   }
   
   public void onPacketReceived(DeviceAddress address, int port, byte[] packet)
   {
      try
      {
         appendLine(formatAddress(address, port) + " -> " + Device.toHex(packet));
      }
      catch (Exception exception)
      {
         // Errors while logging a received packet are only logged, never shown in a dialog.
         Toolbox.logException(exception);
      }
   }
}
