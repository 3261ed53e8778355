/*
 * Reads or writes one holding register on a Modbus TCP device, opening a new socket for each
 * request. The form and its get and set commands match the packet-based debug frame. Here, though,
 * actionPerformed builds a Modbus TCP frame, calls transact on the event thread and decodes the
 * reply before it returns. The window therefore waits for up to the socket timeout. The ID field
 * is 1-based and is lowered by one to the register address sent on the wire.
 */
package com.evlalix.dw1.tools.ui;

import com.evlalix.dw1.tools.TimestampFormat;
import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.model.Device;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import java.net.Socket;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

// provide nominal proof-of-concept: read and write parameters via ModbusTCP
public class DebugTcpFrame extends JFrame implements ActionListener
{
	private JTextField	hostField, idField, dataField;
	private JButton		getButton, setButton;

	public DebugTcpFrame() {
		super("Debug ModbusTCP (original)");

		// set up this frame
		setLocation(20,30);
		setSize(300,190);
		setBackground(UiUtils.WHITE_COLOR);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setResizable(false);
		
		// create widgets
		JLabel		hostLabel=new JLabel("IP Address:", SwingConstants.RIGHT);
		hostField=new JTextField("", 20);
		JLabel		idLabel=new JLabel("Param ID:", SwingConstants.RIGHT);
		idField=new JTextField("", 30);
		idField.setActionCommand("get");
		idField.addActionListener(this);
		JLabel		dataLabel=new JLabel("Data:", SwingConstants.RIGHT);
		dataField=new JTextField("", 30);
		dataField.setActionCommand("set");
		dataField.addActionListener(this);
		getButton=new JButton("Get");
		getRootPane().setDefaultButton(getButton);
		getButton.setActionCommand("get");
		getButton.addActionListener(this);
		setButton=new JButton("Set");
		setButton.setActionCommand("set");
		setButton.addActionListener(this);

		// set up the panel
		Container bp=getContentPane();
		bp.setLayout(null);
		hostLabel.setBounds(5,5,80,28);
		bp.add(hostLabel);
		hostField.setBounds(90,5,200,28);
		bp.add(hostField);
		idLabel.setBounds(5,45,80,28);
		bp.add(idLabel);
		idField.setBounds(90,45,200,28);
		bp.add(idField);
		dataLabel.setBounds(5,85,80,28);
		bp.add(dataLabel);
		dataField.setBounds(90,85,200,28);
		bp.add(dataField);
		setButton.setBounds(100,125,90,28);
		bp.add(setButton);
		getButton.setBounds(200,125,90,28);
		bp.add(getButton);
		setVisible(true);
	}

	/**
	 * This is the standard Modbus TCP port. If the device does not answer within TIMEOUT_MS, the
	 * read throws, and the error is reported through showException.
	 */
	private static final int 	MODBUS_PORT = 502;
	private static final int TIMEOUT_MS = 5000;
	
	// handle UI events
	public void actionPerformed(ActionEvent evt) {
		try {
			String		cmd=evt.getActionCommand();
			if(cmd.equals("get")) {
				// get the modbus adress from the ID field, set up a byte array
				Integer	crap=Integer.decode(idField.getText());
				int		addr=crap.intValue();
				// IDs are 1-based, so 0 is rejected here and 65535 becomes register 65534.
				if(addr<1 || addr>65535) {
					throw new Exception("ID range error: "+crap);
				}
				addr-=1;	// adjust for offset
				// Bytes 0-4 stay zero: transaction id, protocol id and the high length byte. The
				// length of 6 counts the unit id, the function code and the four address and count
				// bytes.
				byte[]	reqBuff=new byte[12];
				reqBuff[5]=(byte)0x06;	// length
				reqBuff[6]=(byte)0x01;	// unit id
				reqBuff[7]=(byte)0x03;	// function code
				reqBuff[8]=(byte)(addr>>8);
				reqBuff[9]=(byte)(addr);
				reqBuff[10]=0;
				reqBuff[11]=1;	// one word
				// initiate i/o
				byte[] rspBuff=transact(InetAddress.getByName(hostField.getText()), reqBuff);
				// decode the packet
				if((rspBuff[7]&0xff)==0x03) {
					// When the reply echoes function 0x03, byte 8 is the byte count and bytes 9-10
					// hold the register big-endian, shown signed (0xFFFE becomes -2). Any other
					// function code puts byte 8 into the field as the error code.
					int		data=((rspBuff[9]&0xff)<<8)|(rspBuff[10]&0xff);
					if(data>32767)
						data-=65536;
					dataField.setText(Integer.toString(data));
				}
				else
					dataField.setText("error "+rspBuff[8]);
			}
			else if(cmd.equals("set")) {
				// get the modbus adress from the ID field, set up a byte array
				Integer	crap=Integer.decode(idField.getText());
				int		addr=crap.intValue();
				if(addr<1 || addr>65535) {
					throw new Exception("ID range error: "+crap);
				}
				addr-=1;	// adjust for offset
				crap=Integer.decode(dataField.getText());
				int		data=crap.intValue();
				// Negative data becomes its 16-bit two's complement (-1 is sent as 65535), so
				// -65536 through 65535 are accepted.
				if(data<0)
					data+=65536;
				if(data<0 || data>65535) {
					throw new Exception("data range error: "+crap);
				}
				// A write-multiple request for one register: length 9 counts the unit id, function
				// code, two address bytes, two quantity bytes, the byte count and two data bytes,
				// so the frame is 6 + 9 = 15 bytes. A reply with function code 0x10 leaves the
				// data field unchanged.
				byte[]	buff=new byte[15];
				buff[5]=(byte)0x09;		// length
				buff[6]=(byte)0x01;		// unit id
				buff[7]=(byte)0x10;		// function code
				buff[8]=(byte)(addr>>8);
				buff[9]=(byte)(addr);
				buff[10]=0;
				buff[11]=1;				// one word
				buff[12]=2;				// byte count for one word
				buff[13]=(byte)(data>>8);
				buff[14]=(byte)(data);
				// initiate i/o
				byte[] rspBuff=transact(InetAddress.getByName(hostField.getText()), buff);
				// decode the packet
				if((rspBuff[7]&0xff)!=0x10)
					dataField.setText("error "+rspBuff[8]);
			}
			else {
				throw new Exception("unhandled Action command in DebugParameter: "+cmd);
			}
		} catch(Exception e) {
			Toolbox.showException(e);
		}
	}

	 /**
	  * Each call opens and closes its own connection, so nothing carries over between requests.
	  * The caller gets the whole 256-byte buffer and reads it at fixed offsets.
	  */
	 public byte[] transact(final InetAddress modem, final byte[] command) throws Exception {

	     // Make a socket and set up it's options
	     final Socket socket = new Socket(modem, MODBUS_PORT);
	     // Nagle is turned off so the small request is sent at once, and reads block for at most
	     // TIMEOUT_MS.
	     socket.setTcpNoDelay(true);
	     socket.setSoTimeout(TIMEOUT_MS);

	     // download, log, and return
	     socket.getOutputStream().write(command);  
	     System.out.println(TimestampFormat.timeNow()+" sent: "+Device.toHex(command));
	     final byte[] response = new byte[256];
	     // A single read call supplies the reply; responseLength is used only to limit what is
	     // logged.
	     final int responseLength = socket.getInputStream().read(response);
	     System.out.println(TimestampFormat.timeNow()+" recd: "+Device.toHex(response, responseLength));
	     
	     socket.close();
	     return response;
	 }
	// --------------------------------------------------------------------------------------------------------------------
}
