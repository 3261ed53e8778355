package com.evlalix.dw1.tools.ui;

import com.apple.eawt.AboutHandler;
import com.apple.eawt.AppEvent;
import com.apple.eawt.Application;
import com.apple.eawt.OpenFilesHandler;
import com.apple.eawt.PreferencesHandler;
import com.apple.eawt.QuitHandler;
import com.apple.eawt.QuitResponse;
import com.evlalix.dw1.tools.Toolbox;

import java.io.File;

/**
 * On construction, registers itself for the macOS About, Open Files, Preferences and Quit events.
 */
public class MacAppHandler implements AboutHandler, OpenFilesHandler, PreferencesHandler, QuitHandler 
{
	public MacAppHandler() {
		Application app=Application.getApplication();
		app.setAboutHandler(this);
		app.setOpenFileHandler(this);
		app.setPreferencesHandler(this);
		app.setQuitHandler(this);
	}

	// show the about dialog
	public void handleAbout(AppEvent.AboutEvent e) {
		Toolbox.showAboutDialog(null);
	}

	// open the files handed to the application
	public void openFiles(AppEvent.OpenFilesEvent e) {
		// spin through the files given 
		for(Object o:e.getFiles()) {
			// Each file is opened on its own, so one failure does not stop the rest.
			File f = (File)o;
			try {
				Toolbox.openDocument(f.toURI().toURL());
			} catch(Exception ex) {
				Toolbox.showException(ex);
			}
		}
	}
	
	// handle preferences
	public void handlePreferences(AppEvent.PreferencesEvent e) {
		// A null owner leaves the dialog tied to no frame.
		new PreferencesDialog(null);
	}

	// the frame manager handles quitting; the system quit is cancelled
	public void handleQuitRequestWith(AppEvent.QuitEvent e, QuitResponse response) {
		FrameManager.getInstance().quit();
		// Cancelling stops the system from ending the app, so shutdown is left to
		// FrameManager.quit().
		response.cancelQuit();
	}
}
