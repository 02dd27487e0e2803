import java.applet.Applet;
import java.awt.image.ImageProducer;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class netcognition extends Applet implements Runnable 
{
    
    //
    // Definitions of modes & logging levels
    //
    
    static final int MODE_READ_CONTENT	= 1;
    static final int MODE_PREFETCH 	= 2;
    static final int MODE_CONNECT	= 3;
    
    static final int LEVEL_INFO		= 0;
    
    //
    // Debug switch
    //
    
    static final boolean DEBUG_ENABLED	= false;
    
    //
    //  Class variables
    //

    private Thread workerThread;
    ImageProducer imageProducer;
    boolean stopped = false;
    boolean runRequested  = false;

    static volatile int pauseCount = 0;
    static Object pauseLock = new Object();

    int bytesRead;
    long totalReadTime = 1;
    int transferRate;
    int maxRate;
    
    int instanceId;					// Instance serial number
    static int instanceCount;				// # of instances

    static Hashtable idIndex;
    static boolean showPrefetch = false;		// Show prefetched objects
    static boolean writeToLog = false;			// If it is on, send data to server
    static boolean ignoreDuplicates = true;		// Prefetch an object only once
    static Hashtable seenUrls; // table of URLs which are already prefetched	
    Vector preloadedLinks;				// List of prefetched URLs
    boolean pauseHeld = false;
	     
    //
    // Applet entry points and public methods
    //
    
    public void init()
    {
	// Only the first instance reads the properties into the shared statics; any failure leaves the
	// defaults, and the table of prefetched URLs is made either way.
	if(this.instanceCount == 0) try
	{
	    InputStream is = (new URL( getCodeBase() , "netcognition.properties"))
		.openConnection().getInputStream();
		Properties p = new Properties();
		p.load(is);
		is.close();
		String sp;
		if(null != (sp = p.getProperty("ShowPrefetch")))
		    if(sp.equalsIgnoreCase("yes"))
		{
		    showPrefetch = true;
		    log(LEVEL_INFO, "ShowPrefetching=yes");
		}
		if(null != (sp = p.getProperty("WriteToLog")))
		    if(sp.equalsIgnoreCase("yes"))
		{
		    writeToLog = true;
		    log(LEVEL_INFO, "WriteToLog=yes");
		}
		if(null != (sp = p.getProperty("IgnoreDuplicates")))
		if(sp.equalsIgnoreCase("no"))
		{
		    ignoreDuplicates = false;
		    log(LEVEL_INFO, "IgnoreDuplicates=No");
		}
	} catch (Exception e) {}
                if(ignoreDuplicates)
                {
                    if(seenUrls == null) // create table of prefetched URLs
			seenUrls = new Hashtable();		
                }
    }
	    
    
    // Returns and removes the oldest link reported as already prefetched
    public String getNextPreloaded() 
    {
	if(preloadedLinks == null) return null;
	synchronized(preloadedLinks)
	{
	    if(preloadedLinks.size() != 0)
	    {
		String result = (String)preloadedLinks.elementAt(0);
		preloadedLinks.removeElementAt(0);
		return result;
	    }
	    return null;
	}
    }
    
    public void start()
    {
	preloadedLinks = new Vector(0);
	instanceId = instanceCount++;
	synchronized(this)
	{
	// Cleared on each start, so a new worker waits for a new startRunning call and reads in full.
	runRequested = false;
	stopped = false;
    }
    synchronized(pauseLock)
    {
	// Each started instance holds one pause until startRunning or stop releases it; pauseHeld
	// keeps it from being released twice.
	++pauseCount;
	pauseHeld = true;
    }
    if(workerThread == null)
    {
	workerThread = new Thread(this);
	workerThread.start();
    }
}

public void stop()
{
    if (workerThread != null) 
    {
    	workerThread.stop();
	workerThread = null;
	}
	stopped = true;
	synchronized(pauseLock)
	{
	    // When runRequested is set, startRunning has already released this pause.
	    if (!runRequested)
		if (pauseHeld)
		{
			pauseHeld = false;
			--pauseCount;
		}
	}
	// A log request goes out on every stop when WriteToLog is on.
	sendInfoToServer();
    }
    
    public void startRunning()
    {
	synchronized(this)
	{
	    // Lock order is this, then pauseLock.
	    synchronized(pauseLock)
	    {
		runRequested = true;
		if ( pauseHeld )
		{
		    pauseHeld = false;
		    --pauseCount;
		}
	    }
	    notify(); 
	}
    }
    
    public void run()
	{
		// Checking runRequested under the same monitor as notify means a startRunning that came
		// first is not missed.
		synchronized(this)
		{
			if (!runRequested)
				try
				{
					wait();
				}
				catch(Exception e){}
		}
    	Vector links = new Vector();
		String indexs;
		String nextUrl;
        if ((indexs = getParameter("MaxRate")) == null)
	    indexs = "-1";
		// The default -1 turns throttling off, since only a positive maxRate throttles.
		maxRate = Integer.parseInt(indexs);
	indexs=getParameter("ID");
	if(indexs == null) // load index of predictions
		{
			if(idIndex == null)
			idIndex = loadIndex(resolveUrl(getParameter("INDEX")));
		indexs = 
			encodeSpaces(getDocumentBase().getFile()).toUpperCase();
		// Keys are the uppercased page path with spaces as %20, as loadIndex stores them.
		indexs=(String)idIndex.get(indexs);
        }
        for(;;)	// Loop over nodes
        {
		prefetchAll(links); // Prefetch links from current node
		links.removeAllElements(); // Clear list for next node
		// No list (the page has no entry in the index), or a name starting with '@', ends the chain
		// before a list is read.
		if(indexs == null || indexs.charAt(0) == '@') return;
		nextUrl = readLinkList(resolveUrl(indexs), links);
		if(nextUrl == null || links.size() <= 0) return; // No more nodes
		indexs = nextUrl; // Continue with the next node
			}
    }

    //
    // Prefetch given list of links
    //
    
    void prefetchAll(Vector links)
    {
	String link;
	URL baseUrl = resolveUrl("");
	for(int i = 0; i < links.size(); ++i)
	{
	    link = (String)(links.elementAt(i));
	       // A '#' marks a link prefetched earlier; it is queued for getNextPreloaded without the '#',
	       // and shown in the status line when showPrefetch is on.
	       if(link.startsWith("#")) // This link was already prefetched
	    	 {
				    link = link.substring(1);
				if(showPrefetch) 
				{
				    showStatus("Link " + link + " was prefetched");
				}   
		synchronized(preloadedLinks)
		{
		    preloadedLinks.addElement(link);
		}
	    }
	      else if(!ignoreDuplicates || !seenUrls.containsKey(link)) // First time prefetching
	    {
		try
		{
		    fetch(new URL((link.charAt(0) != '/')? // relative or absolute
				  getDocumentBase(): baseUrl, link), MODE_PREFETCH);
		    // Recorded only after fetch returns; seenUrls is static, so each link is fetched once
		    // across all instances.
		    if(ignoreDuplicates) seenUrls.put(link, link);
		    log(LEVEL_INFO, "file " + link + " prefetched");
		} catch (Exception e) { }
	    }
	}
    }
    
    // 
    // Read and decode binary file
    //
    
    byte[] fetchDecoded(URL url)
    {
	try
	{
	    String data = fetch(url, MODE_READ_CONTENT);
	    byte[] result = new byte[data.length()];
	    // Takes the low 8 bits of each char, matching how readFromURL built the string from bytes.
	    data.getBytes(0, data.length(), result, 0);
	    if(result[0] != '{' || result[1] != '{')
		return null;
	    for(int i = 6; i < result.length; ++i)
		result[i] = (byte)(result[i] ^ result[(i-2)%4+2]);	// Simple eXORyption
	    return result;
	} catch (Exception e)
	{
	    e.printStackTrace();
	    return null;
	}
    }
    
    //
    // Read next set of prefetched items, in appropriate encoding,
    // return the file name of the next portion.
    //
    
    String readLinkList(URL url, Vector v)
    {
	String result = "";
	try
	{
	    byte[] buffer = fetchDecoded(url);
	    // Skips the 6-byte header; a null buffer throws and "" is returned.
	    String data = new String(buffer, 0, 6, buffer.length - 6);
	    StringTokenizer st = new StringTokenizer(data, ";\n");
	    String firstToken;
	    do 
	    {
		firstToken = st.nextToken();
	    } while( firstToken.startsWith("//") );
	    // The first non-comment token names the next list; the rest are links.
	    result = firstToken;
	    while(st.hasMoreTokens())
	    {
		String nextToken;
		do
		{
		    nextToken = st.nextToken();
		} while(nextToken.startsWith("//"));
		v.addElement(nextToken);
	    }
	} catch (Exception e) {}
	return result;
    }
    
    //
    // Replace spaces with %20 in resource names & in url
    //
    
    String encodeSpaces(String url)
    {
	int spPos;
	while((spPos = url.indexOf(" ")) > 0)
	    url = url.substring(0, spPos) + "%20" + url.substring(spPos + 1);
	return url;
    }
    
    //
    // Load index of nodes from given (encoded) URL
    //
    
    Hashtable loadIndex(URL url)
    {
	Hashtable result = new Hashtable();
	try
	{
	    byte[] buffer = fetchDecoded(url);
	    String data = new String(buffer, 0, 6, buffer.length - 6);
	    StringTokenizer st = new StringTokenizer(data, ";\n");
	    // Tokens alternate key and value; an odd count throws after the complete pairs are stored.
	    while(st.hasMoreTokens())
		result.put(encodeSpaces(st.nextToken().toUpperCase()),
			   encodeSpaces(st.nextToken()));	
	} catch (Exception e) { e.printStackTrace(); }
	return result;
    }
    
    //
    // Fetch an object from a URL
    //
	
    String fetch(URL url, int mode)
    {
	String vendor = System.getProperty("java.vendor").toUpperCase();
	
	// Non-Netscape VMs use URLConnection directly; prefetch keeps caching on and discards the
	// content, while reads bypass the cache.
	if(!vendor.startsWith("NETSCAPE"))
	{
	    switch (mode)
		{
		case MODE_READ_CONTENT:
		    return readFromURL(url, true, false);
		case MODE_PREFETCH:
		    readFromURL(url, false, true);
		    return null;
		case MODE_CONNECT:
		    touchUrl(url);
		    return null;
		}
	}
	else 
	    try
	    {
		imageProducer = new UrlImageProducer(url, this, mode);
		imageProducer.startProduction(new NoOpImageConsumer());
		synchronized (imageProducer)
		{
		    imageProducer.wait(); // Block until the producer notifies
		}
		return ((UrlImageProducer)imageProducer).getResult();
	    }
	    catch(Exception e){}
	return null;
    }
    
    URL resolveUrl(String name)
    {
	try
	{
	    return new URL(getDocumentBase(), name);
	} catch (Exception e) { return null; }
    }
    
    public String readFromURL(URL url, boolean returnInfo, boolean useCaches)
    {
	String result = "";
	int len;
	byte[] buffer = new byte[1000];
	InputStream readStream = null;
	try
	{
	    URLConnection connection  = url.openConnection();	
	    connection.setUseCaches(useCaches);
	    readStream = connection.getInputStream();
	    while(true)
	    {
		// Reading stalls, polling every 500 ms, while any instance holds a pause.
		if ( pauseCount > 0 ) {
			Thread.sleep(500); 
			continue;
		}
		long startTime = System.currentTimeMillis();
		len = readStream.read(buffer);
		if(returnInfo && len > 0)
		    result += new String(buffer, 0, 0, len);
		long delay = System.currentTimeMillis() - startTime;
		if(delay > 0)
		    transferRate = (len*1000)/ (int) delay;
		else transferRate = 0;
		totalReadTime += System.currentTimeMillis() - startTime;
		if(len > 0) bytesRead += len;
		if(maxRate > 0 && (delay == 0 || transferRate > maxRate))
		    Thread.sleep(len*1000 / maxRate - (int)delay);
		if(len < 0 || stopped) break;
		}
	    }
	catch(Exception e){}
	finally
	{
	    try { if(readStream != null) readStream.close(); } catch(Exception e){}
	}
	return result;
    }
    
    //
    // Send info to server log
    //
    
    void sendInfoToServer()
    {
	URL url = getDocumentBase();
	// Should log server send info to this page?
	if(writeToLog)
	{
	    String nodeId = url.getFile();
	    try
	    {
		URL u = new URL(url, nodeId);
		log(LEVEL_INFO, "sendInfoToServer: " + u);
		URLConnection connection  = u.openConnection();	
		connection.setUseCaches(false);
		connection.setRequestProperty("Referer", "NetCognition");
		// doOutput makes the HTTP request a POST with an empty body; getInputStream sends it.
		connection.setDoOutput(true);
		connection.setDoInput(true);
		OutputStream os = connection.getOutputStream();
		os.close();
		InputStream is = connection.getInputStream();
		is.close();
	    } catch(Exception e){}
    	}
    }
    
    void touchUrl(URL url)
    {
	try
	{
	    URLConnection connection  = url.openConnection();	
	    connection.setUseCaches(false);
	    InputStream is = connection.getInputStream();
	    is.close();
	} catch (Exception e) { }
    }
    
    
    
    // Very primitive Log
    void log(int level, String message)
    {
	if (level <= LEVEL_INFO)
	    System.out.println(message);
    }
    
}
