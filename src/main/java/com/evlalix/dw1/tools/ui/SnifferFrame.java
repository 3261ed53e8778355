/*
 * Shows Modbus RTU traffic from a serial connection as timestamped lines in a scrolling text area.
 * A daemon thread started in the constructor reads one byte at a time and keeps only frames whose
 * first byte equals the port's node id. It then dispatches on the function code to a log method,
 * which reads the rest of a fixed-length frame, checks its CRC and appends the decoded values and
 * a hex dump. Closing the window clears runner, which ends the loop and closes the port. The
 * shortcut K clears the log and restarts the timestamp clock.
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

// shows the ModbusRTU traffic seen on a serial port
public class SnifferFrame extends JFrame implements ActionListener, Runnable, WindowListener
{
	// Modbus function codes
	private static final byte FC_DIAGNOSTICS=			(byte) 0x08;	// diagnostics
	private static final byte FC_READ=					(byte) 0x03;	// read
	private static final byte FC_PRESET=				(byte) 0x06;	// preset
	private static final byte FC_PRESET_MULTIPLE=		(byte) 0x10;	// preset multiple
	
	private static final byte ERROR_FLAG=		(byte) 0x80;
	
	/**
	 * The runner thread reads port and appends to logArea, and setting runner to null from the
	 * window side tells that thread to stop.
	 */
	private SerialPort.Connection	port;
	private JTextArea		logArea;
	private Thread			runner=null;
	/**
	 * Millisecond origin of the logged timestamps; it is reset whenever the log is cleared.
	 */
	private long			startTime=0;
	
	public SnifferFrame(SerialPort.Connection port) {
		super("ModbusRTU \"Sniffer\"");
		this.port=port;
		
		// set up this frame
		setLocation(20,30);
		setSize(800,600);
		setBackground(UiUtils.WHITE_COLOR);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		addWindowListener(this);
		setResizable(false);
		logArea=new JTextArea();
		logArea.setFont(new Font("monospaced", Font.PLAIN, 14));
		logArea.setEditable(false);
		logArea.append("# cmd-K to clear\n\n");
		JScrollPane logScroll=new JScrollPane(logArea);
		
		// create and add widgets
		Container bp=getContentPane();
		((JComponent) bp).registerKeyboardAction(this, "clear", KeyStroke.getKeyStroke(KeyEvent.VK_K, KeyModifiers.SHORTCUT_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);
		bp.setLayout(null);
		logScroll.setBounds(5,5,790,570);
		bp.add(logScroll);
		// A daemon thread, so an open sniffer does not keep the JVM running; the loop ends earlier
		// when runner is cleared.
		runner=new Thread(this);
		runner.setName("ModbusRTU Sniffer runner");
		runner.setDaemon(true);
		runner.start();
		setVisible(true);
	}
	
	public void run() {
		try {
			byte[]	buff=new byte[16];

			// A short read timeout lets reads return without data, so the loop can see that runner
			// was cleared.
			port.setReadTimeout(20);
			startTime=System.currentTimeMillis();
			while(runner!=null) {
				try {
					// read "id" and "function code"
					// valid command found?
					if(port.read(buff, 0, 1)!=0 && (buff[0]&0xff)==port.nodeId) {
						// Only the id byte is filtered: a byte that does not match is dropped and
						// the scan goes on at the next byte, which brings it back in line with
						// frame starts.
						if(port.read(buff, 1, 1)!=0) {
							// The function code is compared as an unsigned int; an error reply has
							// the high bit set, so 3 + 128 = 131 and 6 + 128 = 134. Any other code
							// is ignored and scanning resumes.
							switch(buff[1]&0xff) {
								case FC_READ+128:
								case FC_PRESET+128:
									logException(buff);
									break;
									
								case FC_READ:
									decodeRead(buff);
									break;
									
								case FC_PRESET:
									logPresetRequest(buff);
									break;
							}
						}
					}
				} catch(Exception e) {
					// Any read or decode failure is shown once and then stops the sniffer by
					// clearing runner.
					Toolbox.showException(e);
					runner=null;
				}
			}
			// This runs only after the loop ends, so the runner thread itself closes the port.
			port.close();
		} catch(Exception e) {
			Toolbox.logException(e);
		}
	}
	
	// a read frame: request or response
	private void decodeRead(byte[] buff) throws Exception {
		// byte 2 is 0 for a request and 2 for a response
		if(port.read(buff, 2, 1)!=0) {
			// Any other value in byte 2 drops the frame without writing a line.
			if((buff[2]&0xff)==0)
				logReadRequest(buff);
			else if((buff[2]&0xff)==2)
				logReadResponse(buff);
		}
	}

	private void logReadRequest(byte[] buff) throws Exception {
		int	bx,v;
		String	s;

		// Reads the address, the count and the two CRC bytes, which completes an 8-byte request of
		// id, function, two address bytes, two count bytes and the CRC.
		if(port.read(buff, 3, 5)!=0) {
			// print the timestamp
			StringBuffer sb=new StringBuffer();
			sb.append(System.currentTimeMillis()-startTime);
			// Pads the elapsed milliseconds to 8 characters, so 1234 gets four leading spaces; a
			// value already 8 digits long gets none.
			for(int is=8-sb.length();is-->0;)
				sb.insert(0, ' ');	// right adjust

			bx=8;
			if(SerialPort.crcOk(buff, bx)) {
				// CRC good
				sb.append(" READ REQ ");
				// Logs the low address byte plus one to match the 1-based IDs, so 0x09 is shown as
				// 10.
				sb.append((buff[3]&0xff)+1);
				sb.append(" : ");
			}
			else {
				// bad CRC
				sb.append(" CRC ERR! ");
			}
			// dump the bytes to a hex string buffer
			for(bx=0;bx<8;bx++) {
				// Each byte is written as two lowercase hex digits, with a 0 added in front of
				// values below 0x10.
				v=buff[bx]&0xff;
				s=Integer.toHexString(v);
				if(s.length()==1)
					sb.append("0");
				sb.append(s);
				sb.append(" ");
			}
			sb.append("\n");
			logArea.append(sb.toString());
		}
	}

	private void logReadResponse(byte[] buff) throws Exception {
		int	bx,v;
		String	s;

		// A response with byte count 2 is 7 bytes: id, function, count, two data bytes and the
		// CRC. The last four are read here.
		if(port.read(buff, 3, 4)!=0) {
			// print the timestamp
			StringBuffer sb=new StringBuffer();
			sb.append(System.currentTimeMillis()-startTime);
			for(int is=8-sb.length();is-->0;)
				sb.insert(0, ' ');	// right adjust

			bx=7;
			if(SerialPort.crcOk(buff, bx)) {
				// CRC good
				sb.append(" READ RSP ");
				// Logs the register value unsigned, so 0x01 0x2C is shown as 300.
				sb.append((buff[3]&0xff)<<8|buff[4]&0xff);
				sb.append(" : ");
			}
			else {
				// bad CRC
				sb.append(" CRC ERR! ");
			}
			// dump the bytes to a hex string buffer
			for(bx=0;bx<7;bx++) {
				v=buff[bx]&0xff;
				s=Integer.toHexString(v);
				if(s.length()==1)
					sb.append("0");
				sb.append(s);
				sb.append(" ");
			}
			sb.append("\n");
			logArea.append(sb.toString());
		}
	}

	private void logPresetRequest(byte[] buff) throws Exception {
		int	bx,v;
		String	s;

		// A single-register preset is 8 bytes: id, function, two address bytes, two value bytes
		// and the CRC. Bytes 2-7 are read here.
		if(port.read(buff, 2, 6)!=0) {
			// print the timestamp
			StringBuffer sb=new StringBuffer();
			sb.append(System.currentTimeMillis()-startTime);
			for(int is=8-sb.length();is-->0;)
				sb.insert(0, ' ');	// right adjust

			bx=8;
			if(SerialPort.crcOk(buff, bx)) {
				// CRC good
				sb.append(" PRESET ");
				sb.append((buff[3]&0xff)+1);
				sb.append(" to ");
				// The value comes big-endian from bytes 4-5, while the register number uses only
				// the low address byte.
				sb.append((buff[4]&0xff)<<8|buff[5]&0xff);
				sb.append(" : ");
			}
			else {
				// bad CRC
				sb.append(" CRC ERR! ");
			}
			// dump the bytes to a hex string buffer
			for(bx=0;bx<8;bx++) {
				v=buff[bx]&0xff;
				s=Integer.toHexString(v);
				if(s.length()==1)
					sb.append("0");
				sb.append(s);
				sb.append(" ");
			}
			sb.append("\n");
			logArea.append(sb.toString());
		}
	}

	private void logException(byte[] buff) throws Exception {
		int		bx,v;
		String	s;

		// An exception reply is 5 bytes: id, function with the high bit set, exception code and
		// CRC. Unlike the other log methods, a failed CRC here writes no line at all.
		if(port.read(buff, 2, 3)!=0 && SerialPort.crcOk(buff, 5)) {
			// print the timestamp
			StringBuffer sb=new StringBuffer();
			sb.append(System.currentTimeMillis()-startTime);
			for(int is=8-sb.length();is-->0;)
				sb.insert(0, ' ');	// right adjust

			sb.append(" EXCEPTION ");
			// dump the bytes to a hex string buffer
			for(bx=0;bx<5;bx++) {
				v=buff[bx]&0xff;
				s=Integer.toHexString(v);
				if(s.length()==1)
					sb.append("0");
				sb.append(s);
				sb.append(" ");
			}
			sb.append("\n");
			logArea.append(sb.toString());
		}
	}

	public void actionPerformed(ActionEvent ev) {
		try {
			String cmd=ev.getActionCommand();
			if (cmd.equals("clear")) {
				Document	bldr=logArea.getDocument();
				// Resetting startTime makes the next logged line count from zero again.
				bldr.remove(0, bldr.getLength());
				startTime=System.currentTimeMillis();
			}
			else {
				throw new RuntimeException("unhandled Action command in DebugSerial: "+cmd);
			}
		} catch(Exception e) {
			Toolbox.showException(e);
		}
	}

	// window event handlers
	public void windowActivated(WindowEvent e)	{}
	/**
	 * windowClosing does nothing because DISPOSE_ON_CLOSE disposes the frame; that fires
	 * windowClosed, which stops the runner.
	 */
	public void windowClosing(WindowEvent e)	{}
	public void windowDeactivated(WindowEvent e) {}
	public void windowDeiconified(WindowEvent e) {}
	public void windowIconified(WindowEvent e)	{}
	public void windowOpened(WindowEvent e)		{}
	// this is the whole point ... kill the runner
	public void windowClosed(WindowEvent evt)	{ runner=null; }
}
