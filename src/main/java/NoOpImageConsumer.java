/*
 * Accepts every image-producer callback and discards it, since each method body is empty, so a
 * producer can be started with a consumer that stores no dimensions, properties, color model or
 * pixels.
 */
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.util.Hashtable;

class NoOpImageConsumer implements ImageConsumer
{
    public void setDimensions (int width, int height) { }

    public void setProperties (Hashtable properties) { }

    public void setColorModel (ColorModel model) { }

    public void setHints (int hints) { }

    /**
     * Both pixel overloads, for byte and int arrays, ignore their buffer, offset and scansize, so
     * nothing is read from or kept of the pixels.
     */
    public void setPixels (int x, int y,
                           int w, int h,
                           ColorModel model,
                           byte[] pixels, int offset,
                           int scansize)
    { }
    
    public void setPixels (int x, int y,
                           int w, int h,
                           ColorModel model,
                           int[] pixels, int offset,
                           int scansize)
    { }

    /**
     * The status passed here is ignored, so completion or error is not reported through this
     * consumer.
     */
    public void imageComplete (int status) { }

}
