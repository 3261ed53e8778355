/*
 * Lets a user read or write one 16-bit parameter on a device, by number, through Daemon packets.
 * Get (or Enter in the ID field) builds a 16-byte read request from the ID field and passes it to
 * Daemon.send with this frame as listener. Set (or Enter in the data field) also puts the value
 * into a write request. Replies arrive later in onPacketReceived, which parses the host and ID
 * fields again, so matching uses whatever those fields hold when the reply comes. Failures,
 * including text that cannot be parsed, go to Toolbox.showException.
 */
package com.evlalix.dw1.tools.ui;

import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.model.Daemon;
import com.evlalix.dw1.tools.model.Daemon.DaemonListener;
import com.evlalix.dw1.tools.model.DeviceAddress;
import com.evlalix.dw1.tools.model.DeviceAddress.AddressKey;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

// provide nominal proof-of-concept: read and write parameters
public class DebugParameterFrame extends JFrame implements ActionListener, DaemonListener
{
	/**
	 * Their text is the only state shared between sending a request and matching its reply.
	 */
	private JTextField	hostField, idField, dataField;
	private JButton		getButton, setButton;

	public DebugParameterFrame() {
		super("Debug Parameter");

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
		// The host field has no action listener of its own, so pressing Enter there triggers this
		// default button and performs a read.
		getRootPane().setDefaultButton(getButton);
		getButton.setActionCommand("get");
		getButton.addActionListener(this);
		setButton=new JButton("Set");
		setButton.setActionCommand("set");
		setButton.addActionListener(this);

		// set up the panel
		Container bp=getContentPane();
		// Absolute layout places each widget by setBounds in the fixed 300x190 frame, which is why
		// the frame is not resizable.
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
	
	// handle events
	public void onPacketReceived(DeviceAddress host, int port, byte[] packet) {
		try {
			// The host is looked up from the field's current text, not from the request that was
			// sent.
			AddressKey	aKey=new AddressKey(InetAddress.getByName(hostField.getText()));
			Integer		crap=Integer.decode(idField.getText());
			int			param=crap.intValue();

			// is this the packet we're looking for?
			if(host.equals(aKey) && packet[3]==(byte)0x81) {
				// Only packets from that host whose byte 3 equals the request's proc id are used;
				// any other packet is ignored without a message.
				int		data;
				// look at the result, put the data if it's a read
				if(packet[5]==(byte)0x85) {
					// read OK
					data=((packet[6]&0xff)<<8)|(packet[7]&0xff);
					// The two bytes form an unsigned 16-bit value shown as signed: 0xFF 0xFE gives
					// 65534, and 65534 - 65536 = -2.
					if(data>32767)
						data-=65536;
					dataField.setText(Integer.toString(data));
				}
				else if(packet[5]==(byte)0xa5 || packet[5]==(byte)0xa7) {
					// error
					dataField.setText("error "+packet[6]);
				}
			}
		} catch(Exception e) {
			Toolbox.showException(e);
		}
	}

	// --------------------------------------------------------------------------------------------------------------------

	public void actionPerformed(ActionEvent evt) {
		try {
			String		cmd=evt.getActionCommand();
			// The buttons and the Enter actions of the ID and data fields share the commands get
			// and set.
			if(cmd.equals("get")) {
				// get the modbus adress from the ID field, set up a byte array
				Integer	crap=Integer.decode(idField.getText());
				// Integer.decode accepts decimal, 0x or # hex and leading-zero octal, so 0x10 and
				// 16 name the same parameter.
				int		addr=crap.intValue();
				if(addr<0 || addr>65535) {
					throw new Exception("ID range error: "+crap);
				}
				// Bytes 0-2 stay zero, and the ID goes big-endian into bytes 6-7: 300 becomes 0x01
				// 0x2C.
				byte[]	reqBuff=new byte[16];
				reqBuff[3]=(byte)0x81;	// proc id
				reqBuff[4]=(byte)0x04;	// proc location
				reqBuff[5]=(byte)0x84;	// function code
				reqBuff[6]=(byte)(addr>>8);
				reqBuff[7]=(byte)(addr);
				// initiate i/o
				Daemon.send(reqBuff, new AddressKey(InetAddress.getByName(hostField.getText())), this);
			}
			else if(cmd.equals("set")) {
				// get the modbus adress from the ID field, set up a byte array
				Integer	crap=Integer.decode(idField.getText());
				int		addr=crap.intValue();
				if(addr<0 || addr>65535) {
					throw new Exception("ID range error: "+crap);
				}
				crap=Integer.decode(dataField.getText());
				int		data=crap.intValue();
				// Negative data is stored as its 16-bit two's complement, so -2 is sent as 65534;
				// any input from -65536 to 65535 passes the check below.
				if(data<0)
					data+=65536;
				if(data<0 || data>65535) {
					throw new Exception("data range error: "+crap);
				}
				// Same layout as the read request, with the value big-endian in bytes 8-9.
				byte[]	buff=new byte[16];
				buff[3]=(byte)0x81;	// proc id
				buff[4]=(byte)0x06;	// proc location
				buff[5]=(byte)0x86;	// function code
				buff[6]=(byte)(addr>>8);
				buff[7]=(byte)(addr);
				buff[8]=(byte)(data>>8);
				buff[9]=(byte)(data);
				// initiate i/o
				Daemon.send(buff, new AddressKey(InetAddress.getByName(hostField.getText())), this);
			}
			else {
				throw new Exception("unhandled Action command in DebugParameter: "+cmd);
			}
		} catch(Exception e) {
			Toolbox.showException(e);
		}
	}
}
