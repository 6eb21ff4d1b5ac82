/*
 * Loads a classpath image by name, giving null when the resource is missing or cannot be read.
 */
package md.ghesar;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public final class Resource {

    private Resource() {
        super();
    }

    public static Image getImage(String name) {
        try (InputStream in = Resource.class.getResourceAsStream(name)) {
            // A missing resource gives a null stream, and ImageIO.read returns null for bytes that
            // no registered reader decodes.
            return in == null ? null : ImageIO.read(in);
        } catch (IOException ex) {
            System.err.println(ex);
            return null;
        }
    }
}
