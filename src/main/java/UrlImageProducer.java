import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.net.URL;

/**
 * Does one fetch of netcognition's on a thread of its own, for Netscape's VM: reads through the
 * applet (so the pause and MaxRate hold), tells its consumer the image is complete and notifies
 * the fetch waiting on it.
 */
class UrlImageProducer implements ImageProducer, Runnable
{
    URL url;
    netcognition applet;
    int mode;
    String result;
    ImageConsumer consumer;
    Thread caller;		// The fetch that waits; null once it has its result

    UrlImageProducer(URL url, netcognition applet, int mode)
    {
	this.url = url;
	this.applet = applet;
	this.mode = mode;
    }

    public void addConsumer (ImageConsumer ic) { consumer = ic; }

    public boolean isConsumer (ImageConsumer ic) { return ic == consumer; }

    public void removeConsumer (ImageConsumer ic) { if(ic == consumer) consumer = null; }

    public void requestTopDownLeftRightResend (ImageConsumer ic) { }

    public void startProduction (ImageConsumer ic)
    {
	addConsumer(ic);
	caller = Thread.currentThread();
	new Thread(this).start();
    }

    public void run()
    {
	switch (mode)
	    {
	    case netcognition.MODE_READ_CONTENT:
		result = applet.readFromURL(url, true, false);
		break;
	    case netcognition.MODE_PREFETCH:
		applet.readFromURL(url, false, true);
		break;
	    case netcognition.MODE_CONNECT:
		applet.touchUrl(url);
		break;
	    }
	if(consumer != null)
	    consumer.imageComplete(ImageConsumer.STATICIMAGEDONE);
	// fetch waits only after startProduction has returned, so a single notify could come
	// first and be lost: notify again until the caller has taken the result or is gone.
	synchronized(this)
	{
	    while(caller != null && caller.isAlive())
	    {
		notify();
		try { wait(100); } catch (InterruptedException e) {}
	    }
	}
    }

    synchronized String getResult()
    {
	caller = null;
	return result;
    }
}
