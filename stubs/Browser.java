/*
 * Browser stand-in: no browser here runs applets, so this plays the browser and the page's script
 * for netcognition. It is the applet's stub and context (showStatus prints the message) and, run as
 *   java -cp target/classes:target/test-classes Browser PAGE_URL CODEBASE_URL [NAME=VALUE ...]
 * with the applet tag's params as pairs, it loads the applet, starts it, calls startRunning() as the
 * page's script does once the page has loaded, and on Enter or the end of input (the visitor leaves
 * the page) prints the links prefetched earlier and stops it.
 * -Dbrowser.vendor=NAME sets java.vendor first (JDK 17 won't take it with -D), to play another VM.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

public class Browser implements AppletStub, AppletContext
{
    URL page;
    URL codeBase;
    Hashtable params = new Hashtable();		// The applet tag's params

    public Browser(URL page, URL codeBase)
    {
	this.page = page;
	this.codeBase = codeBase;
    }

    public static void main(String[] args) throws Exception
    {
	System.setProperty("java.awt.headless", "false");
	if(System.getProperty("browser.vendor") != null)
	    System.setProperty("java.vendor", System.getProperty("browser.vendor"));
	Browser browser = new Browser(new URL(args[0]), new URL(args[1]));
	for(int i = 2; i < args.length; ++i)
	{
	    int eq = args[i].indexOf('=');
	    browser.params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
	}
	netcognition applet = new netcognition();
	applet.setStub(browser);
	applet.init();
	applet.start();
	applet.startRunning();
	System.in.read();	// Enter or the end of input: the visitor leaves the page
	String link;
	while((link = applet.getNextPreloaded()) != null)
	    System.out.println("Prefetched earlier: " + link);
	applet.stop();
    }

    // AppletStub
    public boolean isActive() { return true; }
    public URL getDocumentBase() { return page; }
    public URL getCodeBase() { return codeBase; }
    public String getParameter(String name) { return (String)params.get(name); }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) { }

    // AppletContext: only showStatus is called
    public void showStatus(String status) { System.out.println("Status: " + status); }
    public AudioClip getAudioClip(URL url) { return null; }
    public Image getImage(URL url) { return null; }
    public Applet getApplet(String name) { return null; }
    public Enumeration getApplets() { return null; }
    public void showDocument(URL url) { }
    public void showDocument(URL url, String target) { }
    public void setStream(String key, InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    public Iterator getStreamKeys() { return null; }
}
