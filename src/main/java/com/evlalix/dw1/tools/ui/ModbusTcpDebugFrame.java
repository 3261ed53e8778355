/*
 * Runs a window that exchanges raw Modbus TCP frames with one device over a socket opened in the
 * constructor. A send, or each round of the poll thread while Continuous is checked, parses the
 * data field, takes the function code from the combo label and calls runFunction. runFunction
 * dispatches to a builder that validates the bytes and adds the Modbus TCP header. transact writes
 * the frame, reads one whole response and, when Decode is checked, decodes both through logFrame
 * into a log buffer and a result buffer. The event thread and the poll thread share the socket and
 * the running flag; closing the window stops polling and closes the socket.
 */
package com.evlalix.dw1.tools.ui;

import com.evlalix.dw1.tools.TimestampFormat;
import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.model.Device;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.AbstractDocument;
import javax.swing.text.Document;

/**
 * Debug window for sending raw Modbus TCP requests to a device and decoding the responses.
 */
public class ModbusTcpDebugFrame extends JFrame implements
        ActionListener,
        ItemListener,
        Runnable, WindowListener
{
    // Connection
    private InetSocketAddress address;
    /**
     * transact replaces this when a write fails with a SocketException, and it is closed on end of
     * stream or when the window closes; every request and response goes through whichever instance
     * is current.
     */
    private Socket socket;              // Send the modbus frame

    /**
     * Written as the unit identifier byte of every request frame; the shown code never changes it
     * from 1.
     */
    private int unitId = 1;

    /**
     * Its item labels start with the two-digit decimal function code, which actionPerformed and
     * run parse to choose the request.
     */
    private JComboBox functionCombo;
    /**
     * Holds the request data bytes as text for Device.parseBytes; the unit identifier and function
     * code are not typed here because the builders add them.
     */
    private JTextField dataField;
    private JButton sendButton;
    private JButton clearButton;

    private JCheckBox decodeCheck;
    private JComboBox formatCombo;

    /**
     * Checking it starts the poll thread through itemStateChanged; after an error the poll thread
     * unchecks it, which stops polling the same way.
     */
    private JCheckBox continuousCheck;
    /**
     * Read as a decimal number of milliseconds between polls; text that Long.parseLong rejects
     * ends polling through the error path in run.
     */
    private JTextField intervalField;
    /**
     * Read-only; runFunction replaces its text after each request with the decoded values or the
     * exception name, and clearOutput empties it.
     */
    private JTextField resultField;

    /**
     * Collects help text and request/response logs, kept to at most MAX_OUTPUT_CHARS characters
     * before each append by appendLog.
     */
    private JTextArea outputArea;

    /**
     * True while continuous polling should go on; the poll loop tests it before each round, so
     * clearing it stops the thread after its current request and sleep.
     */
    private boolean running = false;
    /**
     * Only the latest poll thread is referenced; setting this to null does not interrupt a thread,
     * which ends on its own once running is false.
     */
    private Thread pollThread = null;

    // Help texts
    private static final String commonHelp =
        "# FC : function code\n" +
            "# <ah> <al> : address high / low\n" +
            "# <ch> <cl> : count high / low\n" +
            "# <sa> : slave address / unit identifier\n" +
            "# <bc> : byte count\n" +
            "# <d> <dh> <dl> : data, data high / low\n" +
            "\n";
    private static final String wrapperHelp =
        "# ModbusTCP wrapper: <tidh> <tidl> <pidh> <pidl> <lenh> <lenl> <modbus data...>\n" +
            "# <tidh> <tidl> : transaction identifier high / low\n" +
            "# <pidh> <pidl> : protocol identifier high / low\n" +
            "# <lenh> <lenl> : length high / low\n" +
            "\n";
    /**
     * Each function-code help text gives the data field layout, the request from the unit
     * identifier on (->) and the expected reply (<-); actionPerformed appends the one for the
     * selected code.
     */
    private static final String readCoilsHelp =
        "# FC=01 data: <ah> <al> <ch> <cl>\n" +
            "# -> <sa> <01> <ah> <al> <ch> <cl>\n" +
            "# <- <sa> <01> <bc> <d> ... \n";
    private static final String readInputsHelp =
        "# FC=02 data: <ah> <al> <ch> <cl>\n" +
            "# -> <sa> <02> <ah> <al> <ch> <cl>\n" +
            "# <- <sa> <02> <bc> <d> ... \n";
    private static final String readHoldingHelp =
        "# FC=03 data: <ah> <al> <ch> <cl>\n" +
            "# -> <sa> <03> <ah> <al> <ch> <cl>\n" +
            "# <- <sa> <03> <bc> <dh> <dl> ... \n";
    private static final String readInputRegistersHelp =
        "# FC=04 data: <ah> <al> <ch> <cl>\n" +
            "# -> <sa> <04> <ah> <al> <ch> <cl>\n" +
            "# <- <sa> <04> <bc> <dh> <dl> ... \n";
    private static final String writeCoilHelp =
        "# FC=05 data: <ah> <al> <d> <00>\n" +
            "# -> <sa> <05> <ah> <al> <d> <00>\n" +
            "# <- <sa> <05> <ah> <al> <d> <00>\n" +
            "\n";
    private static final String writeRegisterHelp =
        "# FC=06 data: <ah> <al> <dh> <dl>\n" +
            "# -> <sa> <06> <ah> <al> <dh> <dl>\n" +
            "# <- <sa> <06> <ah> <al> <dh> <dl>\n" +
            "\n";
    private static final String writeCoilsHelp =
        "# FC=15 data: <ah> <al> <ch> <cl> <bc> <d> ...\n" +
            "# -> <sa> <0F> <ah> <al> <ch> <cl> <bc> <d> ...\n" +
            "# <- <sa> <0F> <ah> <al> <ch> <cl>\n";
    private static final String writeRegistersHelp =
        "# FC=16 data: <ah> <al> <ch> <cl> <bc> <dh> <dl> ...\n" +
            "# -> <sa> <10> <ah> <al> <ch> <cl> <bc> <dh> <dl> ...\n" +
            "# <- <sa> <10> <ah> <al> <ch> <cl>\n";

    // Protocol constants
    private static final byte FC_READ_COILS = (byte) 0x01;
    /**
     * The byte constants also serve as int case labels, so a decimal 15 or 16 parsed from a combo
     * label matches 0x0F or 0x10.
     */
    private static final byte FC_READ_INPUTS = (byte) 0x02;
    private static final byte FC_READ_HOLDING = (byte) 0x03;
    private static final byte FC_READ_INPUT_REGISTERS = (byte) 0x04;
    private static final byte FC_WRITE_COIL = (byte) 0x05;
    private static final byte FC_WRITE_REGISTER = (byte) 0x06;
    private static final byte FC_WRITE_COILS = (byte) 0x0F;
    private static final byte FC_WRITE_REGISTERS = (byte) 0x10;


    // Modbus specific
    private static final int TCP_PORT = 502;            // Hard coded.
    /**
     * Used as the socket read timeout, so a device that never answers makes the read in transact
     * throw after 5 seconds instead of blocking forever.
     */
    private static final int TIMEOUT_MS = 5000;
    /**
     * Upper bound on the log length; appendLog deletes the oldest characters to get back under it
     * before each append.
     */
    private static final int MAX_OUTPUT_CHARS = 50000;

    // UI
    private static final Dimension PANEL_SIZE = new Dimension( 980,70 );

    /*************************************************************************************************
     * Constructor.
     *
     * Creates UI and initializes the protocol.
     */
    public ModbusTcpDebugFrame( InetSocketAddress address,String title ) throws Exception
    {
        super( "Debug ModbusTCP (new) " + title );

        this.address = address;
        // Connects at once, so an unreachable device makes the constructor throw before any UI is
        // built; the port comes from the given address.
        socket = new Socket( address.getAddress(), address.getPort() );
        // Disabling Nagle's algorithm sends each small request frame immediately instead of
        // holding it to be coalesced.
        socket.setTcpNoDelay(true);
        // Bounds each blocking read on this socket to TIMEOUT_MS; after that the read throws.
        socket.setSoTimeout( TIMEOUT_MS );

        // Fixed starting position and size
        this.setLocation( 20, 30);
        this.setSize(1000,700);
        this.setBackground(UiUtils.WHITE_COLOR);

        // Disposing on close fires windowClosed, which is where polling is stopped and the socket
        // closed.
        this.setDefaultCloseOperation( JFrame.DISPOSE_ON_CLOSE);
        this.addWindowListener(this);

        // Function code dropdown
        String listItems[] = new String[] {
                "01 Read Coils",
                "02 Read Input Discretes",
                "03 Read Holding Registers",
                "04 Read Input Registers",
                "05 Write Coil",
                "06 Write Single Register",
                "15 Force Multiple Coils",
                "16 Preset Multiple Registers"
            };
        this.functionCombo = new JComboBox( listItems );
        // Index 2 is the third item, FC 03, which matches the readHoldingHelp text appended at the
        // end of the constructor.
        this.functionCombo.setSelectedIndex( 2 ); // Read Holding Registers
        // Selection changes arrive in actionPerformed as "fc" and append the help text for the new
        // code.
        this.functionCombo.setActionCommand("fc");
        this.functionCombo.addActionListener( this );

        // Data
        JLabel dataLabel = new JLabel( "Data:", SwingConstants.RIGHT );
        this.dataField = new JTextField("",30);     // Data entry field
        // Pressing Enter in the data field fires the same "send" command as the button.
        this.dataField.setActionCommand( "send" );
        this.dataField.addActionListener( this );
        this.sendButton = new JButton( "Send" );
        // Making Send the default button lets Enter anywhere in the window send the request.
        this.getRootPane().setDefaultButton( this.sendButton );
        this.sendButton.setActionCommand( "send" );
        this.sendButton.addActionListener( this );
        this.clearButton = new JButton( "Clear" );
        this.clearButton.setActionCommand( "clear" );
        this.clearButton.addActionListener( this );

        // Continuous polling
        this.continuousCheck = new JCheckBox("Continuous");
        this.continuousCheck.addItemListener(this);
        // The poll interval starts at 100 ms.
        this.intervalField = new JTextField("100",3);
        JLabel msLabel = new JLabel();
        msLabel.setText("ms");

        // Result
        this.decodeCheck = new JCheckBox("Decode",true /* checked */);
        String formatItems[] = new String[] { "unsigned", "signed", "hex" };
        // Item order matters: appendRegisters treats index 1 as signed, index 2 as hex and
        // anything else as unsigned.
        this.formatCombo = new JComboBox( formatItems );
        JLabel resultLabel = new JLabel("Result:", SwingConstants.RIGHT);
        this.resultField = new JTextField();
        this.resultField.setEditable( false );

        // Debug log
        this.outputArea = new JTextArea();
        this.outputArea.setFont( new Font("monospaced",Font.PLAIN,13) );
        this.outputArea.setEditable( false );
        JScrollPane paneWithBars = new JScrollPane( this.outputArea );

        JPanel infoPanel = new JPanel();
        infoPanel.setMinimumSize( PANEL_SIZE );
        infoPanel.setPreferredSize( PANEL_SIZE );
        // With no layout manager each child needs the explicit bounds set below, all of which fit
        // inside the 980 by 70 panel size.
        infoPanel.setLayout( null );        // Absolute positioning

        this.functionCombo.setBounds( 5,5, 220, 28 );
        infoPanel.add( this.functionCombo );
        dataLabel.setBounds( 230,5, 40,28 );
        infoPanel.add( dataLabel );
        dataField.setBounds( 280,5,390,28 );
        infoPanel.add( this.dataField );
        this.sendButton.setBounds( 680,5,80,28 );
        infoPanel.add( this.sendButton );
        this.continuousCheck.setBounds( 770,5,110,28 );
        infoPanel.add( this.continuousCheck );
        this.intervalField.setBounds( 890,5,60,28 );
        infoPanel.add( this.intervalField );
        msLabel.setBounds( 960,5,20,28 );
        infoPanel.add( msLabel );
        resultLabel.setBounds( 5,40,60,28 );
        infoPanel.add( resultLabel );
        this.resultField.setBounds( 70,40, 580,28 );
        infoPanel.add( this.resultField );
        this.decodeCheck.setBounds( 660,40,80,28 );
        infoPanel.add( this.decodeCheck );
        this.formatCombo.setBounds( 750,40, 140,28 );
        infoPanel.add( this.formatCombo );
        this.clearButton.setBounds( 900,40,80,28 );
        infoPanel.add( this.clearButton );

        Container cp = getContentPane();
        JComponent jcp = (JComponent) cp;
        // K with the KeyModifiers.SHORTCUT_MASK modifier fires the same "clear" command as the
        // Clear button whenever the window has focus.
        jcp.registerKeyboardAction(this, "clear", KeyStroke.getKeyStroke(KeyEvent.VK_K, KeyModifiers.SHORTCUT_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW );
        cp.setLayout(new GridBagLayout());

        // Add the info panel and the log
        GridBagConstraints gbc = new GridBagConstraints();
        // The info panel sits alone in row 0 at its preferred size, anchored to the top-left
        // corner.
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.gridy = 0;
        cp.add( infoPanel, gbc );

        gbc.insets = new Insets(2,2,2,2);
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridy = 1;
        // The weights give all extra window space to the log row, and BOTH fill lets the scroll
        // pane grow with it.
        gbc.weightx = 1.0d;
        gbc.weighty = 1.0d;
        cp.add( paneWithBars,gbc );            // Where the log goes

        // Add help text
        appendLog(commonHelp);
        appendLog(wrapperHelp);
        appendLog(readHoldingHelp);


        this.setVisible( true );
    }


    /**
     * Clears running first so any poll loop ends after its current round, then closes the socket;
     * an exception from close is only logged, not shown.
     */
    private void closeSocket() {
        try {
            running = false;
            pollThread = null;
            if ( socket != null ) socket.close();
        } catch (Exception e) {
            Toolbox.logException( e );
        }

    }

    /*************************************************************************************************
     * Appends text to the end of the output text area, trimming the oldest text when over the limit.
     */
    public void appendLog( String message ) throws Exception
    {
        // Make sure the document is still within the limit
        AbstractDocument doc = (AbstractDocument)this.outputArea.getDocument();
        // The limit is checked before the append, so the log can exceed MAX_OUTPUT_CHARS by one
        // message until the next call.
        int textLength = doc.getLength();
        if ( textLength >  MAX_OUTPUT_CHARS ) {
            int overage = textLength - MAX_OUTPUT_CHARS;
            // Replacing with null text deletes the oldest overage characters, e.g. a log of 50,120
            // characters loses its first 120 and is back at 50,000 before the new text goes in.
            doc.replace( 0,overage, null, null );
            textLength = doc.getLength();
        }

        // Append the passed in string
        doc.replace( textLength,0,message+"\n", null );

        // Scroll to the appended text.
        this.outputArea.setCaretPosition( textLength );
    }

    /*************************************************************************************************
     * UI event handler.
     */
    public void actionPerformed( ActionEvent e )
    {
        try {
            // Commands come from the data field, the buttons, the combo box and the clear
            // keystroke; any exception here, including a number format error, is shown by the
            // outer catch.
            String cmd = e.getActionCommand();
            if ( cmd.equals("send") ) {
                // Parsed before the function code, so malformed data fails before anything is
                // sent.
                byte[] data = Device.parseBytes( this.dataField.getText());

                // The first two characters of the label are the decimal code, e.g. "16 Preset
                // Multiple Registers" gives 16.
                int selectedFc = Integer.parseInt( ((String)this.functionCombo.getSelectedItem()).substring(0,2));
                try {
                    // On this path runFunction runs on the event thread, so the window does not
                    // respond until the response arrives or the read times out.
                    appendLog( runFunction(selectedFc, data) );
                } catch( Exception ex ) {
                    Toolbox.showException( ex );
                }
            }
            else if ( cmd.equals("fc") ) {
                int selectedFc = Integer.parseInt( ((String)this.functionCombo.getSelectedItem()).substring(0,2));
                // The decimal code from the label meets hex case labels, e.g. 15 equals
                // FC_WRITE_COILS (0x0F) and 16 equals FC_WRITE_REGISTERS (0x10).
                switch( selectedFc ) {
                    case FC_READ_COILS:
                        appendLog( readCoilsHelp );
                        break;
                    case FC_READ_INPUTS:
                        appendLog( readInputsHelp );
                        break;
                    case FC_READ_HOLDING:
                        appendLog( readHoldingHelp );
                        break;
                    case FC_READ_INPUT_REGISTERS:
                        appendLog( readInputRegistersHelp );
                        break;
                    case FC_WRITE_COIL:
                        appendLog( writeCoilHelp );
                        break;
                    case FC_WRITE_REGISTER:
                        appendLog( writeRegisterHelp );
                        break;
                    case FC_WRITE_COILS:
                        appendLog( writeCoilsHelp );
                        break;
                    case FC_WRITE_REGISTERS:
                        appendLog( writeRegistersHelp );
                        break;
                    default:
                        // Ignore other choices.
                }

            }
            else if ( cmd.equals("clear") ) {
                clearOutput();
            }
            else {
                // A command not listed above is reported through the catch below instead of being
                // passed over.
                throw new RuntimeException("unhandled Action command in DebugModbusTCP2: " +  cmd);
            }
        } catch (Exception ex ) {
            Toolbox.showException( ex );
        }
    }

    /*************************************************************************************************
     * "clear" command method
     */
    private void clearOutput() throws Exception
    {
        Document doc = this.outputArea.getDocument();
        // Empties the whole log, help text included, and then the result field.
        doc.remove( 0, doc.getLength() );
        this.resultField.setText("");
    }

    /*************************************************************************************************
     * UI event handler: user checked or unchecked the continuous checkbox.
     */
    public void itemStateChanged( ItemEvent ev )
    {
        // Also runs when setContinuous or the poll thread changes the checkbox; setContinuous does
        // nothing when the state already matches running.
        setContinuous( this.continuousCheck.isSelected() );
    }

    /*************************************************************************************************
     * Begins/ends a poll thread.
     */
    public void setContinuous( boolean continuous )
    {
        // see if they just flipped it
        if ( continuous != this.running ) {
            this.running = continuous;
            this.continuousCheck.setSelected( this.running );
            // The request inputs are locked while polling, so each round repeats the same request;
            // the interval and display format stay editable.
            this.functionCombo.setEnabled( !this.running );
            this.dataField.setEnabled( !this.running );
            this.sendButton.setEnabled( !this.running );

            if ( this.running ) {
                this.pollThread = new Thread( this );
                this.pollThread.setName("ModbusTCP runner");
                // As a daemon the poll thread does not keep the JVM running on its own.
                this.pollThread.setDaemon( true );
                this.pollThread.start();
            } else {
                // Only the reference is dropped; the thread sees running is false and leaves its
                // loop after the current round.
                this.pollThread = null;
            }
        }
    }

    /*************************************************************************************************
     * Polling thread method.
     */
    public void run()
    {
        // Each round reads the inputs on the event thread, sends the request on this thread, hands
        // the log back to the event thread, then sleeps for the interval.
        while( this.running ) {
            try {
                final String[] input = new String[3];
                // invokeAndWait reads the Swing components on the event thread and returns only
                // after all three entries of input are filled.
                SwingUtilities.invokeAndWait( new Runnable() {
                    public void run() {
                        input[0] = dataField.getText();
                        input[1] = (String)functionCombo.getSelectedItem();
                        input[2] = intervalField.getText();
                    }
                });
                byte[] data = Device.parseBytes( input[0] );

                int selectedFc = Integer.parseInt( input[1].substring(0,2));
                final String log = runFunction(selectedFc, data);
                // invokeLater queues the append on the event thread, since appendLog changes the
                // text area.
                SwingUtilities.invokeLater( new Runnable() {
                    public void run() {
                        try {
                            appendLog( log );
                        } catch( Exception ex ) {
                            Toolbox.logException( ex );
                        }
                    }
                });
                // The interval text is parsed anew each round, so an edit while polling takes
                // effect at the next sleep.
                Thread.sleep( Long.parseLong( input[2] ) );
            } catch( Exception e ) {
                // Any failure, such as bad data, a read timeout or a lost connection, ends
                // polling: the exception is shown, the loop breaks, and unchecking the checkbox
                // later runs setContinuous(false), which re-enables the request inputs.
                Toolbox.showException( e );
                SwingUtilities.invokeLater( new Runnable() {
                    public void run() {
                        continuousCheck.setSelected( false );
                    }
                });
                break;
            }
        }
    }

    /*************************************************************************************************
     * Called when the "send" button is pressed, or a single poll is done.
     * Builds and sends the request for the given function code and returns the log text.
     */
    private String runFunction( int fc,byte[] data ) throws Exception{
        // The builders and transact write human-readable text into log and decoded values into
        // result, which end up in different places.
        StringBuffer log = new StringBuffer();
        StringBuffer result = new StringBuffer();

        // fc is the decimal number from the combo label; each case validates the data, builds the
        // frame and calls transact.
        switch ( fc ) {
            case FC_READ_COILS:
                readCoils( data,log, result );
                break;
            case FC_READ_INPUTS:
                readInputDiscretes( data,log,result );
                break;
            case FC_READ_HOLDING:
                readHoldingRegisters( data,log,result );
                break;
            case FC_READ_INPUT_REGISTERS:
                readInputRegisters( data,log,result );
                break;
            case FC_WRITE_COIL:
                writeCoil( data,log,result );
                break;
            case FC_WRITE_REGISTER:
                writeRegister( data,log,result );
                break;
            case FC_WRITE_COILS:
                writeCoils( data,log,result );
                break;
            case FC_WRITE_REGISTERS:
                writeRegisters( data,log,result );
                break;
            default:
                // Reached only for a code with no builder below.
                throw new Exception("unknown function code " + fc);
        }
        final String text = result.toString();
        // The result field is updated through invokeLater because this method also runs on the
        // poll thread; the text is copied to a final local first so the runnable can use it.
        SwingUtilities.invokeLater( new Runnable() {
            public void run() {
                resultField.setText( text );
            }
        });
        return log.toString();
    }

    /*************************************************************************************************
     * FC 01 Read Coils.
     */
    private void readCoils( byte[] data,StringBuffer log,StringBuffer result ) throws Exception
    {
        // The four data bytes are start address and count, each big-endian; fewer is an error,
        // while more only adds a warning and the extra bytes are not sent.
        if ( data.length < 4 ) {
            throw new Exception("not enough data (4 bytes required)");
        }
        else if ( data.length > 4 ) {
            log.append("WARNING: ignoring extra data\n");
        }

        int bitCount = ((data[2] & 0xFF)<< 8) | (data[3] & 0xFF);

        // Frame layout: six header bytes (transaction id, protocol id, length), then unit id,
        // function code and the four data bytes, 12 bytes in all; transaction and protocol id are
        // always zero.
        byte[] frame = new byte[12];
        frame[0] = 0x00; // tid hi
        frame[1] = 0x00; // tid lo
        frame[2] = 0x00; // prot hi
        frame[3] = 0x00; // prot lo
        frame[4] = 0x00; // len hi
        // The length field counts the bytes after it: unit id, function code and four data bytes
        // give 6.
        frame[5] = 6; // len lo
        frame[6] = (byte)this.unitId;
        frame[7] = 0x01; // fc
        frame[8] = data[0]; // ah
        frame[9] = data[1]; // al
        frame[10] = data[2]; // ch
        frame[11] = data[3]; // cl

        transact( frame,log,result );

    }

    /**************************************************************************************************
     * FC 02 Read Discrete Inputs.
     */
    private void readInputDiscretes( byte[] data,StringBuffer log,StringBuffer result ) throws Exception
    {
        // Same validation and 12-byte frame as readCoils, differing only in function code 0x02.
        if ( data.length < 4 ) {
            throw new Exception("not enough data (4 bytes required)");
        }
        else if ( data.length > 4 ) {
            log.append("WARNING: ignoring extra data\n");
        }

        int registerCount = ((data[2] & 0xFF)<< 8) | (data[3] & 0xFF);

        byte[] frame = new byte[12];
        frame[0] = 0x00; // tid hi
        frame[1] = 0x00; // tid lo
        frame[2] = 0x00; // prot hi
        frame[3] = 0x00; // prot lo
        frame[4] = 0x00; // len hi
        frame[5] = 6; // len lo
        frame[6] = (byte)this.unitId; // unit id
        frame[7] = 0x02; // fc
        frame[8] = data[0]; // ah
        frame[9] = data[1]; // al
        frame[10] = data[2]; // ch
        frame[11] = data[3]; // cl

        transact( frame,log,result );

    }

    /*************************************************************************************************
     * FC 03 Read Holding Registers.
     */
    private void readHoldingRegisters( byte[] data,StringBuffer log,StringBuffer result ) throws Exception
    {
        // Same validation and 12-byte frame as readCoils with function code 0x03; the response
        // holds two bytes per register.
        if ( data.length < 4 ) {
            throw new Exception("not enough data (4 bytes required)");
        }
        else if ( data.length > 4 ) {
            log.append("WARNING: ignoring extra data\n");
        }

        int registerCount = ((data[2] & 0xFF)<< 8) | (data[3] & 0xFF);

        byte[] frame = new byte[12];
        frame[0] = 0x00; // tid hi
        frame[1] = 0x00; // tid lo
        frame[2] = 0x00; // prot hi
        frame[3] = 0x00; // prot lo
        frame[4] = 0x00; // len hi
        frame[5] = 6; // len lo
        frame[6] = (byte)this.unitId; // unit id
        frame[7] = 0x03; // fc
        frame[8] = data[0]; // ah
        frame[9] = data[1]; // al
        frame[10] = data[2]; // ch
        frame[11] = data[3]; // cl

        transact( frame,log,result );

    }

    /*************************************************************************************************
     * FC 04 Read Input Registers.
     */
    private void readInputRegisters( byte[] data,StringBuffer log,StringBuffer result ) throws Exception
    {
        // Same validation and 12-byte frame as readHoldingRegisters, differing only in function
        // code 0x04.
        if ( data.length < 4 ) {
            throw new Exception("not enough data (4 bytes required)");
        }
        else if ( data.length > 4 ) {
            log.append("WARNING: ignoring extra data\n");
        }

        int registerCount = ((data[2] & 0xFF)<< 8) | (data[3] & 0xFF);

        byte[] frame = new byte[12];
        frame[0] = 0x00; // tid hi
        frame[1] = 0x00; // tid lo
        frame[2] = 0x00; // prot hi
        frame[3] = 0x00; // prot lo
        frame[4] = 0x00; // len hi
        frame[5] = 6; // len lo
        frame[6] = (byte)this.unitId; // unit id
        frame[7] = 0x04; // fc
        frame[8] = data[0]; // ah
        frame[9] = data[1]; // al
        frame[10] = data[2]; // ch
        frame[11] = data[3]; // cl

        transact( frame,log,result );

    }

    /*************************************************************************************************
     * FC 05 Write Coil.
     */
    private void writeCoil( byte[] data,StringBuffer log,StringBuffer result ) throws Exception
    {
        if ( data.length < 4 ) {
            throw new Exception("not enough data (4 bytes required)");
        }
        else if ( data.length > 4 ) {
            log.append("WARNING: ignoring extra data\n");
        }

        // Bytes are signed, so -1 is 0xFF: only 00 00 and FF 00 pass silently, e.g. 01 00 or FF 01
        // log a warning, yet the frame is still sent unchanged.
        if ((data[3] != 0) || ((data[2] != 0) && (data[2] != -1))) {
            log.append("WARNING: invalid data (should be 00 00 or FF 00)\n");
        }

        byte[] frame = new byte[12];
        frame[0] = 0x00; // tid hi
        frame[1] = 0x00; // tid lo
        frame[2] = 0x00; // prot hi
        frame[3] = 0x00; // prot lo
        frame[4] = 0x00; // len hi
        frame[5] = 6; // len lo
        frame[6] = (byte)this.unitId; // unit id
        frame[7] = 0x05; // fc
        frame[8] = data[0]; // ah
        frame[9] = data[1]; // al
        frame[10] = data[2]; // valh
        frame[11] = data[3]; // vall

        transact( frame,log,result );
    }

    /*************************************************************************************************
     * FC 06 Write Register.
     */
    private void writeRegister( byte[] data,StringBuffer log,StringBuffer result ) throws Exception{
        // The four bytes are register address and the 16-bit value, copied unchanged; no value is
        // rejected.
        if ( data.length < 4 ) {
            throw new Exception("not enough data (4 bytes required)");
        }
        else if ( data.length > 4 ) {
            log.append("WARNING: ignoring extra data\n");
        }

        byte[] frame = new byte[12];
        frame[0] = 0x00; // tid hi
        frame[1] = 0x00; // tid lo
        frame[2] = 0x00; // prot hi
        frame[3] = 0x00; // prot lo
        frame[4] = 0x00; // len hi
        frame[5] = 6; // len lo
        frame[6] = (byte)this.unitId; // unit id
        frame[7] = 0x06; // fc
        frame[8] = data[0]; // ah
        frame[9] = data[1]; // al
        frame[10] = data[2]; // valh
        frame[11] = data[3]; // vall

        transact( frame,log,result );

    }

    /*************************************************************************************************
     * FC 0F Write Coils.
     */
    private void writeCoils( byte[] data,StringBuffer log,StringBuffer result ) throws Exception
    {
        // Six bytes is the smallest complete request: address, bit count, byte count and one coil
        // byte.
        if ( data.length < 6 ) {
            throw new Exception("not enough data (6 bytes minimum)");
        }

        int bitCount = ((data[2] & 0xFF)<< 8) | (data[3] & 0xFF);
        int byteCount = data[4] & 0xFF;

        // Byte count must equal the bit count rounded up to whole bytes, e.g. 10 coils give
        // (10+7)/8 = 2 and 16 coils give 2.
        if ( (bitCount + 7) / 8 != byteCount ) {
            throw new Exception("byte count does not match parameter count specified");
        }
        else if ( data.length < 5 + byteCount ) {
            throw new Exception("not enough data for parameter count specified");
        }
        else if ( data.length > 5 + byteCount ) {
            log.append("WARNING: ignoring extra data\n");
        }

        // The header here has 13 bytes: six MBAP bytes, unit id, function code, address, count and
        // byte count.
        byte[] frame = new byte[13 + byteCount];    // 13 header bytes plus the coil data

        frame[0] = 0x00; // tid hi
        frame[1] = 0x00; // tid lo
        frame[2] = 0x00; // prot hi
        frame[3] = 0x00; // prot lo
        frame[4] = 0x00; // len hi
        // The length counts from the unit id on: unit id, function code, four address/count bytes
        // and the byte count make 7, plus the coil bytes, e.g. 9 for two coil bytes.
        frame[5] = (byte)(7 + byteCount); // len lo
        frame[6] = (byte)this.unitId;
        frame[7] = (byte)0x0F; // fc
        frame[8] = data[0]; // ah
        frame[9] = data[1]; // al
        frame[10] = data[2]; // ch
        frame[11] = data[3]; // cl
        frame[12] = data[4]; // bc
        // Copies exactly byteCount coil bytes, leaving out any extra input already warned about.
        System.arraycopy( data,5,frame,13,byteCount );

        transact( frame,log,result );
    }

    /*************************************************************************************************
     * FC 10 Write Registers.
     */
    private void writeRegisters( byte[] data,StringBuffer log,StringBuffer result ) throws Exception
    {
        // Seven bytes is the smallest complete request: address, register count, byte count and
        // one two-byte register.
        if ( data.length < 7 ) {
            throw new Exception("not enough data (7 bytes minimum)");
        }

        int wordCount = ((data[2] & 0xFF)<< 8) | (data[3] & 0xFF);
        int byteCount = data[4] & 0xFF;

        // Each register is two bytes, e.g. a count of 3 needs byte count 6 and 11 data bytes in
        // all.
        if ( 2*wordCount != byteCount ) {
            throw new Exception("byte count does not match parameter count specified");
        }
        else if ( data.length < 5 + byteCount ) {
            throw new Exception("not enough data for parameter count specified");
        }
        else if ( data.length > 5 + byteCount ) {
            log.append("WARNING: ignoring extra data\n");
        }

        byte[] frame = new byte[13 + byteCount];    // 13 header bytes plus the register data

        frame[0] = 0x00; // tid hi
        frame[1] = 0x00; // tid lo
        frame[2] = 0x00; // prot hi
        frame[3] = 0x00; // prot lo
        frame[4] = 0x00; // len hi
        frame[5] = (byte)(7 + byteCount); // len lo
        frame[6] = (byte)this.unitId;
        frame[7] = 0x10; // fc
        frame[8] = data[0]; // ah
        frame[9] = data[1]; // al
        frame[10] = data[2]; // ch
        frame[11] = data[3]; // cl
        frame[12] = data[4]; // bc
        // Register values are copied as typed, high byte first, after the 13-byte header.
        System.arraycopy( data,5,frame,13,byteCount );

        transact( frame,log,result );

    }

    /*************************************************************************************************
     * Writes a frame to the socket (reconnecting once if the write fails) and reads the response.
     * The socket is closed if the remote end closed the stream.
     */
    private byte[] transact( byte[] frame,StringBuffer log,StringBuffer result ) throws Exception
    {
        try {
            // A write on a socket closed by the device or by an earlier end of stream throws
            // SocketException, which leads to the reconnect below.
            this.socket.getOutputStream().write( frame );
        } catch( SocketException e ) {
            // Reconnects once with the same settings as the constructor and resends; a failure of
            // the second write goes to the caller.
            log.append(e.getMessage() + " ... connection closed by remote server? ... reconnecting" +  "\n\n");
            this.socket.close();
            this.socket = new Socket( this.address.getAddress(), this.address.getPort() );
            this.socket.setTcpNoDelay(true);
            this.socket.setSoTimeout( TIMEOUT_MS );
            this.socket.getOutputStream().write( frame );
        }

        // The sent frame is logged in hex only after a write succeeds, followed by its decoding
        // when Decode is checked.
        log.append( TimestampFormat.timeNow() ).append(" -> ").append( Device.toHex(frame) ).append("\n");
        if ( this.decodeCheck.isSelected() ) {
            logFrame( frame,frame.length,log,result,false );
        }

        // read the response frame
        byte[] response = new byte[6 + 65535];
        InputStream in = this.socket.getInputStream();
        int responseLength = 0;
        int expected = 6;
        // Reads in two stages: first the six header bytes, then as many more as the header's
        // length field gives; reads never ask past expected, so bytes of a later frame are not
        // consumed.
        while ( responseLength < expected ) {
            int n = in.read( response, responseLength, expected - responseLength );
            if ( n == -1 ) {
                responseLength = -1;
                break;
            }
            responseLength += n;
            if ( expected == 6 && responseLength >= 6 ) {
                // Once the header is in, expected becomes 6 plus the length, e.g. a length of 7
                // for two holding registers (unit id, fc, byte count, four data bytes) makes 13
                // bytes.
                expected = 6 + (((response[4] & 0xFF)<<8) | (response[5] & 0xFF));
            }
        }

        if (responseLength == -1 ){
            // After end of stream the socket is closed here, so the next send goes through the
            // reconnect path in the catch above.
            this.socket.close();
            log.append(  "End of Stream" );
        } else {

            // Only the bytes actually received are logged, not the whole buffer.
            log.append( TimestampFormat.timeNow() ).append(" <- ").append( Device.toHex(response,responseLength) ).append("\n");

            if ( this.decodeCheck.isSelected() ) {
                logFrame( response,responseLength,log,result,true );
            }
        }
        // The whole buffer is returned; only the first responseLength bytes are response data.
        return response;
    }

    /*************************************************************************************************
     * Decodes the ModbusTCP frame and logs the data in plain text.
     */
    private void logFrame( byte[] data,int length,StringBuffer log,StringBuffer result,boolean response )
    {

        // The first line decodes the MBAP header, each field two bytes combined big-endian.
        log.append(response ? " Response" : " Request").append(":")
           .append(" transaction-id = ").append( ((data[0] & 0xFF)<<8) | (data[1] & 0xFF) )
           .append(", protocol = ").append( ((data[2] & 0xFF)<<8) | (data[3] & 0xFF) )
           .append(", length = ").append( ((data[4] & 0xFF)<<8) | (data[5] & 0xFF) )
           .append("\n");

        log.append("  unit id = ").append(data[6] & 0xFF);

        int fc = data[7] & 0xFF;
        log.append(", FC = ");

        // A response function code above 0x80 marks a Modbus exception; byte 8 then holds the
        // exception code, and the first three codes also go into the result as text.
        if (response && (fc > 0x80)) {
            log.append("EXCEPTION: ");
            switch (data[8] & 0xFF) {
                case 0x01:
                    log.append("ILLEGAL FUNCTION");
                    result.append("ILLEGAL FUNCTION");
                    break;
                case 0x02:
                    log.append("ILLEGAL DATA ADDRESS");
                    result.append("ILLEGAL DATA ADDRESS");
                    break;
                case 0x03:
                    log.append("ILLEGAL DATA VALUE");
                    result.append("ILLEGAL DATA VALUE");
                    break;
                default:
                    // Other exception codes appear only in the log, and the result stays empty.
                    log.append( data[8] & 0xFF ).append(" (Not Decoded)");
            }
        }
        else {
            // Requests come here too, as do responses without the exception bit; read requests
            // show address and count, read responses show byte count and values.
            switch( fc ) {
                case FC_READ_COILS:
                    log.append("1");
                    if (response) {
                        log.append(", byte count = ").append(data[8] & 0xFF);
                        log.append(", values: ");
                        // The coil bits go both to the log and to the result buffer shown in the
                        // result field.
                        appendBits( data,9,data[8]&0xFF, log );
                        appendBits( data,9,data[8]&0xFF, result );
                    } else {
                    log.append(", ref = ").append( ((data[8] & 0xFF)<<8) | (data[9] & 0xFF) );
                    log.append(", bit count = ").append( ((data[10] & 0xFF)<<8) | (data[11] & 0xFF) );
                    }
                    break;
                case FC_READ_INPUTS:
                    log.append("2");
                    if (response) {
                        log.append(", byte count = ").append(data[8] & 0xFF);
                        log.append(", values: ");
                        appendBits( data,9,data[8]&0xFF, log );
                        appendBits( data,9,data[8]&0xFF, result );
                    } else {
                        log.append(", ref = ").append( ((data[8] & 0xFF)<<8) | (data[9] & 0xFF) );
                        log.append(", bit count = ").append( ((data[10] & 0xFF)<<8) | (data[11] & 0xFF) );
                    }
                    break;
                case FC_READ_HOLDING:
                    log.append("3");
                    if (response) {
                        log.append(", byte count = ").append(data[8] & 0xFF);
                        log.append(", values: ");
                        // Byte count is in bytes, and appendRegisters turns each pair of bytes
                        // into one value in the selected format.
                        appendRegisters( data,9,data[8]&0xFF, log );
                        appendRegisters( data,9,data[8]&0xFF, result );
                    } else {
                        log.append(", ref = ").append( ((data[8] & 0xFF)<<8) | (data[9] & 0xFF) );
                        log.append(", count = ").append( ((data[10] & 0xFF)<<8) | (data[11] & 0xFF) );
                    }
                    break;
                case FC_READ_INPUT_REGISTERS:
                    log.append("4");
                    if (response) {
                        log.append(", byte count = ").append(data[8] & 0xFF);
                        log.append(", values: ");
                        appendRegisters( data,9,data[8]&0xFF, log );
                        appendRegisters( data,9,data[8]&0xFF, result );
                    } else {
                        log.append(", ref = ").append( ((data[8] & 0xFF)<<8) | (data[9] & 0xFF) );
                        log.append(", count = ").append( ((data[10] & 0xFF)<<8) | (data[11] & 0xFF) );
                    }
                    break;
                case FC_WRITE_COIL:
                    log.append("5");
                    log.append(", ref = ").append( ((data[8] & 0xFF)<<8) | (data[9] & 0xFF) );
                    log.append(", value: ");
                    // 0xFF00 is shown as 1 and 0x0000 as 0, anything else as ?; request and echoed
                    // response share this layout, so no response check is needed.
                    int val = ((data[10] & 0xFF)<<8) | (data[11] & 0xFF);
                    if (val == 0)
                        log.append("0");
                    else if (val == 0xFF00)
                        log.append("1");
                    else
                        log.append("?");
                    break;
                case FC_WRITE_REGISTER:
                    log.append("6");
                    log.append(", ref = ").append( ((data[8] & 0xFF)<<8) | (data[9] & 0xFF) );
                    log.append(", value: ");
                    // The two bytes at offset 10 form the single register value, shown in the
                    // selected format.
                    appendRegisters( data,10,2, log );
                    break;
                case FC_WRITE_COILS:
                    log.append("15");
                    // The response only echoes address and count, while the request also carries
                    // byte count and the coil bytes.
                    if (response) {
                        log.append(", ref = ").append( ((data[8] & 0xFF)<<8) | (data[9] & 0xFF) );
                        log.append(", bit count = ").append( ((data[10] & 0xFF)<<8) | (data[11] & 0xFF) );
                    } else {
                        log.append(", ref = ").append( ((data[8] & 0xFF)<<8) | (data[9] & 0xFF) );
                        log.append(", bit count = ").append( ((data[10] & 0xFF)<<8) | (data[11] & 0xFF) );
                        log.append(", byte count = ").append(data[12] & 0xFF);
                        log.append(", values: ");
                        appendBits( data, 13, data[12] & 0xFF, log );
                    }
                    break;
                case FC_WRITE_REGISTERS:
                    log.append("16");
                    // As with FC 15, the response echoes address and count only, and the request
                    // adds byte count and register values.
                    if (response) {
                        log.append(", ref = ").append( ((data[8] & 0xFF)<<8) | (data[9] & 0xFF) );
                        log.append(", count = ").append( ((data[10] & 0xFF)<<8) | (data[11] & 0xFF) );
                    } else {
                        log.append(", ref = ").append( ((data[8] & 0xFF)<<8) | (data[9] & 0xFF) );
                        log.append(", word count = ").append( ((data[10] & 0xFF)<<8) | (data[11] & 0xFF) );
                        log.append(", byte count = ").append(data[12] & 0xFF);
                        log.append(", values: ");
                        appendRegisters( data,13, data[12] & 0xFF, log );
                    }
                    break;
                default:
                    // A function code without a case is logged as its decimal number.
                    log.append(fc).append( " (Not Decoded)" );
            }
        }

        log.append("\n");
    }

    /*************************************************************************************************
     * Appends the bits of each byte, least significant bit first.
     */
    private void appendBits( byte[] data,int start,int count,StringBuffer log )
    {
        // Every bit of every byte is printed, e.g. byte 0x05 gives "1 0 1 0 0 0 0 0 ", so a coil
        // count that is not a multiple of 8 shows trailing padding bits.
        for( int i=0; i < count; i++ ) {
            int temp = data[start + i] & 0xFF;
            for( int b=0; b < 8; b++ ) {
                if ( (temp & (1<<b)) != 0 ) {
                    log.append("1");
                } else {
                    log.append("0");
                }
                log.append(" ");
            }
        }
    }

    /*************************************************************************************************
     * Appends the register values to the log StringBuffer.
     *
     * Uses the format combo to determine how to display things. (Signed, Unsigned, Hex)
     *
     * Modbus 'registers' are two bytes long
     */
    private void appendRegisters( byte[] data,int start,int count,StringBuffer log )
    {
        // count is in bytes, so the loop handles count/2 registers and an odd trailing byte is
        // skipped.
        for( int i=0; i < count/2; i++ ) {  /* 2 bytes per register */
            // Bytes are combined big-endian, e.g. FF FE gives 65534, which signed shows as -2 and
            // hex as fffe.
            int temp = ((data[start+2*i] & 0xFF)<<8) | (data[start+2*i+1] & 0xFF);
            // The format index is read for each register, so a change takes effect at the next
            // decode.
            switch( this.formatCombo.getSelectedIndex() ) {
                case 1: // signed
                    if ( temp > 32767 ) temp = temp - 65536;
                    log.append(temp);
                    break;
                case 2: // hex
                    // Hex output has no leading zeros, e.g. 0x000A prints as a.
                    log.append( Integer.toHexString(temp) );
                    break;
                default:
                    log.append(temp);
            }
            log.append(" ");
        }
    }

    /*************************************************************************************************
     * Unused window event.
     */
    public void windowOpened(WindowEvent e) {
    }

    /*************************************************************************************************
     * Unused window event.
     */
    public void windowClosing(WindowEvent e) {
    }

    /*************************************************************************************************
     * Called when the  window closes.
     */
    public void windowClosed(WindowEvent e) {
        // Runs once the frame is disposed; stops polling and closes the current socket.
        this.closeSocket();
    }

    /*************************************************************************************************
     * Window events
     */
    public void windowIconified(WindowEvent e) {}
    public void windowDeiconified(WindowEvent e) {}
    public void windowActivated(WindowEvent e) {}
    public void windowDeactivated(WindowEvent e) {}
}
