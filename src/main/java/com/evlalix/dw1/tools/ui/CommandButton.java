package com.evlalix.dw1.tools.ui;

import com.evlalix.dw1.tools.Toolbox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

// a button that hands its command string to Toolbox when pressed
public class CommandButton extends JButton implements ActionListener
{
	String	command;

	/**
	 * Button that passes its command string to Toolbox when pressed.
	 */
	public CommandButton(String label, String command) {
		super(label);
		this.command=command;
		addActionListener(this);
	}

	/**
	 * The command text is also used as the label.
	 */
	public CommandButton(String command) {
		this(command, command);
	}

	void runCommand() throws Exception {
		Toolbox.browseUrl(command);
	}

	/**
	 * A failure in runCommand is shown by Toolbox, not thrown back to Swing.
	 */
	public void actionPerformed(ActionEvent ev) {
		try {
			runCommand();
		} catch(Exception e) {
			Toolbox.showException(e);
		}
	}

	// and this one does a help page
	public static class OpenButton extends CommandButton {
		public OpenButton(String label, String command) {
			super(label, command);
		}

		/**
		 * Opens the command as a manual page instead of a URL.
		 */
		void runCommand() throws Exception {
			Toolbox.showManualPage(command);
		}
	}
}
