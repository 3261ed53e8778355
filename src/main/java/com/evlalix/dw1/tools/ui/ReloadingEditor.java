package com.evlalix.dw1.tools.ui;

import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.diagram.DContext;

import java.io.File;
import java.net.URL;

public class ReloadingEditor extends KeyModifiers implements Runnable 
{
	private DContext context=null;
	private File file=null;
	private long lastModified=0;
	private Thread monitorThread=null;

	/**
	 * How often run() checks the file's modification time.
	 */
	private static final long POLL_INTERVAL_MS=1000L;  // one second

	public ReloadingEditor() throws Exception {
		super();
		setVisible(true);
		monitorThread = new Thread(this);
		monitorThread.setName("editor monitor");
		monitorThread.start();
	}

	// stops the monitor thread
	public void dispose() {
		// Clearing the field ends run()'s loop within about one poll interval.
		monitorThread = null;
		super.dispose();
	}

	// reload with the current context
	protected void reload(URL retrUrl) throws Exception {
		loadWith(retrUrl, context);
	}

	// load with the given context
	protected void loadWith(URL url, DContext context) throws Exception {
		openFile(url, context, true);
	}
	
	// remember the file and its modification time for polling, then let our super load it
	protected void openFile(URL url, DContext context, boolean loadEm) throws Exception {
		this.context=context;
		// set the file/lastModified for polling
		file = new File(url.toURI());
		// Recorded on every load, including reloads, so one change triggers only one reload.
		lastModified = file.lastModified();
		// loadEm is ignored, and the super call always loads.
		super.openFile(url, context, true);
	}

	// append our label
	public void setTitle(String title) {
		super.setTitle(Toolbox.getString("EDIT:")+title );
	}

	boolean canClose() {
		return true;
	}

	// very simple thread that polls for modification, and reloads if so
	public void run() {
		while (monitorThread != null) {
			try {
				// Any difference in time, earlier or later, counts as a change. Errors are logged
				// and polling goes on.
				if (file != null && lastModified != file.lastModified()) {
					reload(file.toURI().toURL());
				} 
				Thread.sleep(POLL_INTERVAL_MS);
			} catch (Exception e) {
				Toolbox.logException(e);
			}
		}
	}
}
