/*
 * Runs the toolbox behind a splash window. main sets the macOS screen-menu-bar property, shows the
 * splash only for no arguments or a lone windowMenus, runs Toolbox.main, then hides it. showSplash
 * blocks on the window's monitor until the first paint sets painted and calls notifyAll.
 */
package drive;

import com.evlalix.dw1.tools.Toolbox;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.Window;
import java.net.URL;

public class web
extends Window {
    private static web splash;
    private Image splashImage = null;
    private boolean painted = false;
    static Class webClass;

    public static void main(String[] args) {
        // Only exactly one argument equal to windowMenus, ignoring case, keeps menus inside
        // windows.
        if ((args.length == 1) && (args[0].equalsIgnoreCase("windowMenus"))) {
            System.setProperty("apple.laf.useScreenMenuBar", "false");
            web.showSplash();
            Toolbox.main(args);
            web.hideSplash();
        } else {
            System.setProperty("apple.laf.useScreenMenuBar", "true");
            if (args.length == 0) {
                web.showSplash();
            }
            Toolbox.main(args);
            // Safe when no splash was shown, because hideSplash checks for null.
            web.hideSplash();
        }
    }

    public static void showSplash() {
        // The Class is looked up once and cached in webClass.
        URL url = (webClass == null ? web.webClass = web.classForName("drive.web") : webClass).getClassLoader().getResource("com/evlalix/dw1/tools/graphics/splash.jpg");
        Image image = Toolkit.getDefaultToolkit().createImage(url);
        Frame frame = new Frame();
        splash = new web(frame, image);
        splash.setVisible(true);
        // Block until the splash window has been painted once.
        synchronized (splash) {
            // Looping rechecks painted after each wake-up; an interrupt is ignored and the wait
            // resumes.
            while (!splash.painted) {
                try {
                    splash.wait();
                }
                catch (InterruptedException interruptedException) {
                }
            }
        }
    }

    public static void hideSplash() {
        if (splash != null) {
            // Disposing the owner frame also disposes this window, which it owns.
            splash.getOwner().dispose();
            splash = null;
        }
    }

    private web(Frame frame, Image image) {
        super(frame);
        this.splashImage = image;
        MediaTracker mediaTracker = new MediaTracker(this);
        mediaTracker.addImage(image, 0);
        try {
            // Waiting for the load makes the width and height below real sizes rather than -1.
            mediaTracker.waitForID(0);
        }
        catch (InterruptedException interruptedException) {
        }
        int width = image.getWidth(this);
        int height = image.getHeight(this);
        this.setSize(width, height);
        Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres the window: a 600x400 image on a 1920x1080 screen goes to (660, 340).
        this.setLocation((dimension.width - width) / 2, (dimension.height - height) / 2);
    }

    @Override
    public void update(Graphics graphics) {
        // Painting directly skips the default background clear before drawing.
        this.paint(graphics);
    }

    @Override
    public void paint(Graphics graphics) {
        graphics.drawImage(this.splashImage, 0, 0, this);
        if (!this.painted) {
            this.painted = true;
            synchronized (this) {
                this.notifyAll();
            }
        }
    }

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch(ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

}
