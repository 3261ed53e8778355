/*
 * Opens a fixed-size log window and starts a daemon thread that reads framed bytes from a serial
 * connection. The thread logs encoder values that swing across a ±40 band, and nonzero error
 * values, each stamped with milliseconds since start. The reader syncs on a node-id byte followed
 * by type byte 6, then handleFrame reads the rest of an 8-byte frame. The runner field is both the
 * thread handle and the stop flag: closing the window or any read failure sets it null, the loop
 * exits and the port is closed. startTime is shared between the reader thread and the
 * clear-shortcut handler.
 */
package com.evlalix.dw1.tools.ui;

import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.model.SerialPort;

import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.text.Document;

public class EncoderSniffer extends JFrame
implements ActionListener, Runnable, WindowListener
{
    /**
     * Full frame size in bytes: node id, type, then six bytes read by handleFrame, where index 3
     * holds the id and indexes 4 and 5 the value.
     */
    private final static byte HEADER_LENGTH = 8;
    private final static byte ID_OFFSET = 3;
    /**
     * Second byte a frame must carry before it is read further.
     */
    private final static byte TYPE_CODE = 6;
    /**
     * handleFrame compares byte 3 plus one with this, so a value frame has 15 in byte 3.
     */
    private final static byte VALUE_CODE = 16;
    private final static byte NEGATIVE_LIMIT_BYTE = -128;
    private final static int ACK_VALUE_CODE = 16;
    /**
     * Likewise an error frame has 17 in byte 3.
     */
    private final static int ERROR_CODE = 18;
    /**
     * Half-width of the dead band: a value is logged only when it jumps from below -40 to 40 or
     * more, or the other way.
     */
    private final static int THRESHOLD = 40;
    
    private SerialPort.Connection port;
    private JTextArea logArea;
    /**
     * Thread handle that also acts as the run flag; windowClosed or a read failure sets it null.
     */
    private Thread runner;
    /**
     * Base for the logged timestamps; the clear action resets it.
     */
    private long startTime;
    /**
     * Last signed value from a value frame, compared with the next one to detect a crossing.
     */
    private int lastReading;
    private int pendingValue;
    private int pendingCount;
    private int sampleCount;
    
    public EncoderSniffer(SerialPort.Connection port)
    {
        super("Encoder \"Sniffer\"");
        
        runner = null;
        startTime = 0;
        lastReading = 0;
        pendingValue = 0;
        pendingCount = 0;
        sampleCount = 0;
        
        this.port = port;
        setLocation(20, 30);
        setSize(800, 600);
        setBackground(UiUtils.WHITE_COLOR);
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        addWindowListener(this);
        setResizable(false);
        
        logArea = new JTextArea();
        logArea.setFont(new Font("monospaced",Font.PLAIN,14));
        logArea.setEditable(false);
        logArea.setLineWrap(true);
        logArea.append("# cmd-K to clear\n\n");
        
        JScrollPane scrollPane = new JScrollPane(logArea);
        
        Container pane = getContentPane();
        JComponent content = (JComponent)pane;
        // The shortcut-K keystroke sends "clear" to actionPerformed whenever focus is anywhere in
        // this window.
        content.registerKeyboardAction(this,"clear",KeyStroke.getKeyStroke(KeyEvent.VK_K,KeyModifiers.SHORTCUT_MASK),JComponent.WHEN_IN_FOCUSED_WINDOW);
        pane.setLayout(null);
        scrollPane.setBounds(5,5,790,570);
        pane.add(scrollPane);
        
        // Started before the frame is shown; as a daemon it does not keep the JVM alive on its
        // own.
        runner = new Thread(this);
        runner.setName("Encoder Sniffer runner");
        runner.setDaemon(true);
        runner.start();
        
        setVisible(true);
    }
    
    public void run()
    {
        try
        {
            byte[] bytes = new byte[16];
            
            // The loop treats a zero-byte read as no data and goes back to the runner check, so
            // this short timeout bounds how long a window close takes to stop the thread.
            port.setReadTimeout(20);
            startTime = System.currentTimeMillis();
            
            while(runner != null)
            {
                try
                {
                    // Resync: bytes are dropped until one equals the node id; if the next byte is
                    // not the type code it is dropped too, so the search restarts from the byte
                    // after it.
                    if(port.read(bytes,0,1) != 0)
                    {
                        if((bytes[0]&0xFF) != port.nodeId)
                            continue;
                        if(port.read(bytes,1,1) != 0)
                        {
                            if((bytes[1]&0xFF) != TYPE_CODE)
                                continue;
                        }
                        else
                        {
                            continue;
                        }
                    }
                    else
                    {
                        continue;
                    }
                    
                    // bytes[0] and bytes[1] now hold the node id and type code.
                    handleFrame(bytes);
                }
                catch(Exception e)
                {
                    Toolbox.showException(e);
                    // Ends the loop after the first failure so the port gets closed instead of the
                    // error repeating.
                    runner = null;
                }
            }
            
            port.close();
        }
        catch(Exception e)
        {
            Toolbox.logException(e);
        }
    }
    
    private void handleFrame(byte[] bytes) throws Exception
    {
        // A frame whose six trailing bytes do not all arrive is dropped, and scanning resumes with
        // whatever comes next.
        if(port.read(bytes,2,HEADER_LENGTH - 2) == HEADER_LENGTH - 2)
        {
            int id = (bytes[3] & 0xFF) + 1;
            // Big-endian 16-bit value: bytes 0x01 and 0x2C give 300.
            int value = ((bytes[4] & 0xFF) << 8) | (bytes[5] & 0xFF);
            
            if(id == VALUE_CODE)
            {
                // Reinterprets the value as signed: 0xFFD8 (65496) becomes -40.
                if(value > 32767)
                    value -= 65536;
                
                // Last -50 then 45 is logged. Last -50 then 39 is not; lastReading becomes 39, so
                // a following 45 is not logged either. Only a jump across the band within one
                // frame counts.
                if(((value >= THRESHOLD) && (lastReading < -THRESHOLD)) ||
                   ((value < -THRESHOLD) && (lastReading >= THRESHOLD)))
                {
                    StringBuffer linebuf = new StringBuffer();
                    
                    linebuf.append(System.currentTimeMillis() - startTime);
                    // Right-aligns the elapsed milliseconds in eight characters: 1234 becomes "
                    // 1234"; longer counts are left at full length.
                    for(int i=8-linebuf.length() ; i > 0 ; i--)
                        linebuf.insert(0,' ');
                    linebuf.append(" : ");
                    linebuf.append(value);
                    linebuf.append(" (");
                    linebuf.append(lastReading);
                    linebuf.append(")\n");
                    logArea.append(linebuf.toString());
                }
                
                // Updated on every value frame, not only on logged ones.
                lastReading = value;
            }
            else if((id == ERROR_CODE) && (value != 0))
            {
                // Error frames with value 0 are ignored; others are logged with the same padded
                // timestamp.
                StringBuffer linebuf = new StringBuffer();
                
                linebuf.append(System.currentTimeMillis()-startTime);
                for(int i=8-linebuf.length() ; i > 0 ; i--)
                    linebuf.insert(0,' ');
                linebuf.append(" ERROR: ");
                linebuf.append(value);
                linebuf.append("\n");
                logArea.append(linebuf.toString());
            }
        }
    }
    
    public void actionPerformed(ActionEvent event)
    {
        try
        {
            String cmd = event.getActionCommand();
            
            if(cmd.equals("clear"))
            {
                Document doc = logArea.getDocument();
                
                // Also removes the hint line, and timestamps restart from zero.
                doc.remove(0,doc.getLength());
                startTime = System.currentTimeMillis();
            }
            else
            {
                // Caught just below and shown as an exception dialog.
                throw new RuntimeException("unhandled Action command in DebugEncoderSniffer: " + cmd);
            }
        }
        catch(Exception e)
        {
            Toolbox.showException(e);
        }
    }    
    
    public void windowActivated(WindowEvent event)
    {}
    
    public void windowClosing(WindowEvent event)
    {}
    
    public void windowDeactivated(WindowEvent event)
    {}
    
    public void windowDeiconified(WindowEvent event)
    {}
    
    public void windowIconified(WindowEvent event)
    {}
    
    public void windowOpened(WindowEvent event)
    {}
    
    public void windowClosed(WindowEvent event)
    {
        // DISPOSE_ON_CLOSE makes closing fire this event; clearing runner ends the reader loop
        // within one read timeout, after which the thread closes the port.
        runner = null;
    }
}
