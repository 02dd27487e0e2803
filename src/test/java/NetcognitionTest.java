import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;
import org.junit.*;

// Drives netcognition as the browser does (init, start, startRunning, stop) against a server on 127.0.0.1.
public class NetcognitionTest
{
    static HttpServer server;
    static String site;
    static Hashtable files = new Hashtable();		// path -> content
    static Vector requests = new Vector();		// "METHOD path Referer"
    Vector applets = new Vector();
    Vector statuses = new Vector();

    @BeforeClass public static void serve() throws Exception
    {
	server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
	server.createContext("/", (HttpExchange ex) -> {
	    String path = ex.getRequestURI().getPath();
	    requests.addElement(ex.getRequestMethod() + " " + path + " " + ex.getRequestHeaders().getFirst("Referer"));
	    byte[] body = (byte[])files.get(path);
	    ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
	    if(body != null) { OutputStream os = ex.getResponseBody(); os.write(body); os.close(); }
	    ex.close();
	});
	server.start();
	site = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass public static void unserve() { server.stop(0); }

    @Before public void reset()
    {
	netcognition.pauseCount = 0;
	netcognition.instanceCount = 0;
	netcognition.idIndex = null;
	netcognition.seenUrls = null;
	netcognition.showPrefetch = false;
	netcognition.writeToLog = false;
	netcognition.ignoreDuplicates = true;
	files.clear();
	requests.removeAllElements();
    }

    @After public void stopAll()
    {
	for(int i = 0; i < applets.size(); ++i) ((netcognition)applets.elementAt(i)).stop();
    }

    // A link list or index in the form fetchDecoded reads: "{{", four key bytes, the text XORed with them.
    static byte[] encoded(String text)
    {
	byte[] b = ("{{\1\2\3\4" + text).getBytes();
	for(int i = 6; i < b.length; ++i) b[i] ^= (i - 6) % 4 + 1;
	return b;
    }

    static void put(String path, String text) { files.put(path, encoded(text)); }

    static int count(String request)
    {
	int n = 0;
	for(int i = 0; i < requests.size(); ++i)
	    if((requests.elementAt(i) + " ").startsWith(request + " ")) ++n;
	return n;
    }

    // Loads and starts an applet on a page, as the browser does; settings null means no netcognition.properties.
    netcognition load(String page, String settings, String... params) throws Exception
    {
	if(settings != null) files.put("/cb/netcognition.properties", settings.getBytes());
	Browser browser = new Browser(new URL(site + page), new URL(site + "/cb/")) {
	    public void showStatus(String status) { statuses.addElement(status); }
	};
	for(int i = 0; i < params.length; i += 2) browser.params.put(params[i], params[i + 1]);
	netcognition applet = new netcognition();
	applet.setStub(browser);
	applet.init();
	applet.start();
	applets.addElement(applet);
	return applet;
    }

    static void finish(netcognition applet) throws Exception
    {
	Field worker = netcognition.class.getDeclaredField("workerThread");
	worker.setAccessible(true);
	((Thread)worker.get(applet)).join(10000);
    }

    netcognition run(String page, String settings, String... params) throws Exception
    {
	netcognition applet = load(page, settings, params);
	applet.startRunning();
	finish(applet);
	return applet;
    }

    static void indexSite()
    {
	put("/site/index.nc", "/site/my page.html;l1.nc\n");
	put("/site/l1.nc", "l2.nc;a.html;/abs/b.html\n");
	put("/site/l2.nc", "@end;c.html;#d.html\n");
    }

    static void assertIndexChainPrefetched()
    {
	String[] once = { "GET /site/index.nc", "GET /site/l1.nc", "GET /site/a.html", "GET /abs/b.html",
			  "GET /site/l2.nc", "GET /site/c.html" };
	for(int i = 0; i < once.length; ++i) assertEquals(once[i], 1, count(once[i]));
	assertEquals(0, count("GET /site/d.html") + count("GET /site/@end"));
    }

    // The worker waits for startRunning.
    @Test public void workerWaitsForStartRunning() throws Exception
    {
	put("/site/l1.nc", "@;a.html");
	netcognition applet = load("/site/page.html", null, "ID", "l1.nc");
	Thread.sleep(300);
	assertEquals(0, count("GET /site/l1.nc"));
	applet.startRunning();
	finish(applet);
	assertEquals(1, count("GET /site/a.html"));
    }

    // The first instance reads the settings; a later one doesn't.
    @Test public void settings() throws Exception
    {
	load("/site/page.html", "ShowPrefetch=yes\nWriteToLog=yes\nIgnoreDuplicates=no\n");
	load("/site/page.html", "ShowPrefetch=no\n");
	assertEquals(1, count("GET /cb/netcognition.properties"));
	assertTrue(netcognition.showPrefetch && netcognition.writeToLog && !netcognition.ignoreDuplicates);
    }

    // Unreadable settings leave the defaults, and the applet still prefetches.
    @Test public void missingSettingsLeaveDefaultsAndPrefetch() throws Exception
    {
	put("/site/l1.nc", "@;a.html;a.html");
	run("/site/page.html", null, "ID", "l1.nc");
	assertFalse(netcognition.showPrefetch || netcognition.writeToLog);
	assertEquals(1, count("GET /site/a.html"));
    }

    // The index maps the page (uppercased, spaces as %20) to its first list; the chain ends at '@'.
    @Test public void prefetchFromIndex() throws Exception
    {
	indexSite();
	run("/site/my%20page.html", null, "INDEX", "index.nc");
	assertIndexChainPrefetched();
    }

    @Test public void prefetchFromId() throws Exception
    {
	put("/site/l1.nc", "@;a.html");
	run("/site/page.html", null, "ID", "l1.nc", "INDEX", "index.nc");
	assertEquals(0, count("GET /site/index.nc"));
	assertEquals(1, count("GET /site/a.html"));
    }

    // '#' links are queued without the '#', and shown in the status line only with ShowPrefetch=yes.
    @Test public void linksPrefetchedEarlier() throws Exception
    {
	put("/site/l1.nc", "@;#c.html;#e.html");
	netcognition applet = run("/site/page.html", null, "ID", "l1.nc");
	assertEquals("c.html", applet.getNextPreloaded());
	assertEquals("e.html", applet.getNextPreloaded());
	assertNull(applet.getNextPreloaded());
	assertEquals(0, count("GET /site/c.html") + statuses.size());
	reset();
	put("/site/l1.nc", "@;#c.html;#e.html");
	applet = run("/site/page.html", "ShowPrefetch=yes", "ID", "l1.nc");
	assertEquals("c.html", applet.getNextPreloaded());
	assertEquals("Link c.html was prefetched", statuses.elementAt(0));
    }

    // With IgnoreDuplicates on, a link is fetched once across instances; off, every time.
    @Test public void duplicates() throws Exception
    {
	put("/site/l1.nc", "@;a.html");
	run("/site/page.html", null, "ID", "l1.nc");
	run("/site/page.html", null, "ID", "l1.nc");
	assertEquals(1, count("GET /site/a.html"));
	reset();
	put("/site/l1.nc", "@;a.html");
	run("/site/page.html", "IgnoreDuplicates=no", "ID", "l1.nc");
	run("/site/page.html", null, "ID", "l1.nc");
	assertEquals(2, count("GET /site/a.html"));
    }

    // An instance that hasn't had startRunning stalls every instance's reading until stop releases it.
    @Test public void pauseStallsAllInstances() throws Exception
    {
	put("/site/l1.nc", "@;a.html");
	netcognition held = load("/other.html", null);
	netcognition applet = load("/site/page.html", null, "ID", "l1.nc");
	applet.startRunning();
	Thread.sleep(700);
	assertEquals(1, count("GET /site/l1.nc"));
	assertEquals(0, count("GET /site/a.html"));
	held.stop();
	finish(applet);
	assertEquals(1, count("GET /site/a.html"));
	assertEquals(0, netcognition.pauseCount);
    }

    // MaxRate (bytes per second) slows reading.
    @Test public void maxRateThrottles() throws Exception
    {
	put("/site/l1.nc", "@;big.html");
	files.put("/site/big.html", new byte[2000]);
	long start = System.currentTimeMillis();
	run("/site/page.html", null, "ID", "l1.nc", "MaxRate", "2000");
	assertTrue(System.currentTimeMillis() - start >= 900);
	assertEquals(1, count("GET /site/big.html"));
    }

    // stop() logs the visit with a POST to the page; a later start() reads lists in full again.
    @Test public void stopLogsAndRestartWorksInFull() throws Exception
    {
	StringBuffer list = new StringBuffer("@");
	for(int i = 0; i < 120; ++i) list.append(";p" + i + ".html");
	put("/site/l1.nc", list.toString());
	netcognition applet = run("/site/page.html", "WriteToLog=yes\nIgnoreDuplicates=no", "ID", "l1.nc");
	applet.stop();
	assertEquals(1, count("POST /site/page.html NetCognition"));
	applet.start();
	applet.startRunning();
	finish(applet);
	assertEquals(2, count("GET /site/p119.html"));
	applet.stop();
	assertEquals(0, netcognition.pauseCount);
    }

    // Under Netscape's VM every fetch goes through UrlImageProducer, with the same results.
    @Test public void netscapeFetchesThroughUrlImageProducer() throws Exception
    {
	String vendor = System.getProperty("java.vendor");
	System.setProperty("java.vendor", "Netscape Communications Corporation");
	try
	{
	    indexSite();
	    netcognition applet = run("/site/my%20page.html", null, "INDEX", "index.nc");
	    assertIndexChainPrefetched();
	    assertTrue(applet.imageProducer instanceof UrlImageProducer);
	    files.put("/site/t.txt", "content".getBytes());
	    assertEquals("content", applet.fetch(new URL(site + "/site/t.txt"), netcognition.MODE_READ_CONTENT));
	} finally { System.setProperty("java.vendor", vendor); }
    }

    @Test public void readFromUrl() throws Exception
    {
	files.put("/site/t.txt", "content".getBytes());
	netcognition applet = run("/site/page.html", null, "ID", "none.nc");
	URL url = new URL(site + "/site/t.txt");
	assertEquals("content", applet.readFromURL(url, true, false));
	assertEquals("", applet.readFromURL(url, false, true));
    }

    // The lists' error paths: "//" tokens are skipped, an index with an odd token count keeps its complete
    // pairs, and a file without the "{{" header gives no links and ends the chain.
    @Test public void listErrorPaths() throws Exception
    {
	put("/site/index.nc", "/x.html;x.nc;/site/page.html;l1.nc;/dangling");
	put("/site/l1.nc", "//note;l2.nc;a.html;//skip;b.html");
	files.put("/site/l2.nc", "l3.nc;c.html".getBytes());
	run("/site/page.html", null, "INDEX", "index.nc");
	assertEquals(1, count("GET /site/a.html") * count("GET /site/b.html") * count("GET /site/l2.nc"));
	assertEquals(0, count("GET /site//skip") + count("GET /site/c.html") + count("GET /site/l3.nc"));
    }
}
