package com.evlalix.dw1.tools;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * XML documents (loaded through a cache, with no network access for DTDs),
 * escaping, and the list of recently saved user diagrams with their window bounds.
 */
public class XmlUtilities {

    private static final int MAX_RECENT_FILES = 10;
    private static final int TIMEOUT_MS = 5000;

    /** url string -> Document */
    private static final Map cache = new HashMap();
    /** canonical path -> Rectangle (window bounds when saved), oldest first */
    private static final LinkedHashMap recentFiles = new LinkedHashMap();

    private XmlUtilities() {
    }

    /**
     * Loads an XML document. External DTDs (e.g. the DOCTYPE that user diagrams
     * name) are neither fetched nor needed.
     * @param url where the document is
     * @param fresh true: read it anew and leave the cache alone; false: use and fill the cache
     */
    public static Document load(URL url, boolean fresh) throws Exception {
        String key = url.toExternalForm();
        if (!fresh) {
            synchronized (cache) {
                Document doc = (Document)cache.get(key);
                if (doc != null)
                    return doc;
            }
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setValidating(false);
        try {
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (Exception e) {
            // the resolver below does the same
        }
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setEntityResolver(new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        InputStream in = url.openStream();
        Document doc;
        try {
            InputSource source = new InputSource(in);
            source.setSystemId(key);
            doc = builder.parse(source);
        } finally {
            in.close();
        }
        if (!fresh) {
            synchronized (cache) {
                cache.put(key, doc);
            }
        }
        return doc;
    }

    /** Drops a document from the cache (after it was written). */
    public static void evict(URL url) {
        synchronized (cache) {
            cache.remove(url.toExternalForm());
        }
    }

    /** @return whether the url can be read */
    public static boolean isReachable(URL url) {
        if ("file".equals(url.getProtocol())) {
            try {
                return new File(url.toURI()).canRead();
            } catch (Exception e) {
                return new File(url.getPath()).canRead();
            }
        }
        try {
            URLConnection conn = url.openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            if (conn instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection)conn;
                http.setRequestMethod("HEAD");
                int code = http.getResponseCode();
                http.disconnect();
                return code >= 200 && code < 400;
            }
            conn.getInputStream().close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Prints the text escaped for XML content and attribute values. */
    public static void printEscaped(PrintWriter pw, String s) {
        if (s == null)
            return;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': pw.print("&amp;"); break;
                case '<': pw.print("&lt;"); break;
                case '>': pw.print("&gt;"); break;
                case '"': pw.print("&quot;"); break;
                case '\'': pw.print("&apos;"); break;
                case '\n': pw.print("&#10;"); break;
                case '\r': pw.print("&#13;"); break;
                case '\t': pw.print("&#9;"); break;
                default: pw.print(c);
            }
        }
    }

    ////////////////////
    // recent files (pref "recent-files": lines of path TAB x,y,width,height)

    public static synchronized void loadRecentFiles() {
        recentFiles.clear();
        StringTokenizer lines = new StringTokenizer(Toolbox.prefs.get("recent-files", ""), "\n");
        while (lines.hasMoreTokens()) {
            String line = lines.nextToken();
            int tab = line.indexOf('\t');
            if (tab < 0)
                continue;
            try {
                StringTokenizer nums = new StringTokenizer(line.substring(tab + 1), ",");
                Rectangle r = new Rectangle(Integer.parseInt(nums.nextToken()), Integer.parseInt(nums.nextToken()),
                                            Integer.parseInt(nums.nextToken()), Integer.parseInt(nums.nextToken()));
                String path = line.substring(0, tab);
                if (new File(path).exists())
                    recentFiles.put(path, r);
            } catch (Exception e) {
                Toolbox.logException(e);
            }
        }
    }

    public static synchronized void saveRecentFiles() {
        StringBuffer sb = new StringBuffer();
        for (Iterator it = recentFiles.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry)it.next();
            Rectangle r = (Rectangle)entry.getValue();
            sb.append(entry.getKey()).append('\t').append(r.x).append(',').append(r.y).append(',')
              .append(r.width).append(',').append(r.height).append('\n');
        }
        Toolbox.prefs.put("recent-files", sb.toString());
    }

    /** Records a saved file with the bounds of its window. */
    public static synchronized void addRecentFile(File file, Rectangle bounds) {
        String path = pathOf(file);
        recentFiles.remove(path);
        recentFiles.put(path, new Rectangle(bounds));
        while (recentFiles.size() > MAX_RECENT_FILES) {
            Iterator it = recentFiles.keySet().iterator();
            it.next();
            it.remove();
        }
    }

    /** @return whether the window of a recent file is no longer where it was when the file was saved */
    public static synchronized boolean isRecentFileMoved(File file, Rectangle bounds) {
        Rectangle saved = (Rectangle)recentFiles.get(pathOf(file));
        return saved != null && !saved.equals(bounds);
    }

    private static String pathOf(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }
}
