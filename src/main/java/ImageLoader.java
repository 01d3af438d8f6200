import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

// Loads images once and keeps them by path
public final class ImageLoader {
    private static Hashtable cache = new Hashtable();

    // the image at path, or null (with a message) when it cannot be read
    public static Image load(String path) {
        // A failed load is not cached, so each later call tries the path again and prints again.
        Image image = (Image) cache.get(path);
        if (image == null) {
            try {
                image = Image.createImage(path);
                cache.put(path, image);
            } catch (IOException e) {
                System.out.println("load image error: " + path);
            }
        }
        // A miss is returned as null, so callers must handle it.
        return image;
    }

    public static Hashtable getCache() {
        return cache;
    }
}
