/*
 * Stand-in for the phone's media Manager. MicroEmulator's own Manager has no AMR player, so this
 * one, first on the classpath, hands every stream to the silent AmrPlayer stand-in.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

public final class Manager {

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        return new AmrPlayer(stream);
    }
}
