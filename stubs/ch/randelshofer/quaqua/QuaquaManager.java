/*
 * Stand-in for the Quaqua look and feel's QuaquaManager (ch.randelshofer.quaqua),
 * which no package registry serves. Toolbox asks it for a look and feel class name
 * on a Mac only; this stand-in names the platform's own look and feel.
 */
package ch.randelshofer.quaqua;

import javax.swing.UIManager;

public class QuaquaManager {
	public static String getLookAndFeelClassName() {
		return UIManager.getSystemLookAndFeelClassName();
	}
}
