import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One sound from the JAR. A handset that cannot play it stays silent; the game goes on.
 */
public final class MusicPlayer {
    private Player player;

    /**
     * A loopCount of -1 repeats until stop.
     */
    public MusicPlayer(final String resource, final String contentType, final int loopCount) {
        try {
            final InputStream stream = resource.getClass().getResourceAsStream(resource);
            this.player = Manager.createPlayer(stream, contentType);
            this.player.realize();
            this.player.setLoopCount(loopCount);
        }
        catch (Exception ex) {
            this.player = null;
        }
    }

    public final void play() {
        try {
            if (this.player != null) {
                this.player.start();
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Stops and closes the player; it is not played again.
     */
    public final void stop() {
        try {
            if (this.player != null) {
                this.player.stop();
                this.player.close();
            }
        }
        catch (Exception ex) {}
        this.player = null;
    }
}
