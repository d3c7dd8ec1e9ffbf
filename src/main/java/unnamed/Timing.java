package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Time and chance: random numbers, sleeping and frame pacing, resource streams, music, and the
 * two option flags that the title and pause menus flip together.
 */
public final class Timing {

    private static final Random random = new Random();

    /** Start of the current frame, set by tick(). */
    private static long frameStart = System.currentTimeMillis();

    private static Player player;

    /** Label flag of the option entry: true while sound is on. */
    private static boolean fastMode = true;

    /** True while the music is muted. */
    private static boolean slowMode;

    /** Random whole number from min to max, both included. */
    public static int randomRange(int min, int max) {
        return min + (random.nextInt() >>> 1) % (max - min + 1);
    }

    /** Sleeps ms milliseconds. */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Marks the start of a frame. */
    public static void tick() {
        frameStart = System.currentTimeMillis();
    }

    /** Sleeps what remains of ms since the last tick(). */
    public static void waitFrame(int ms) {
        long left = ms - (System.currentTimeMillis() - frameStart);
        if (left > 0) {
            sleep(left);
        }
    }

    /** Opens a resource file of the game. */
    public static DataInputStream openStream(String name) throws IOException {
        InputStream in = Timing.class.getResourceAsStream("/" + name);
        if (in == null) {
            throw new IOException("Resource not found: " + name);
        }
        return new DataInputStream(in);
    }

    /** Plays a MIDI file in place of the current music, unless the music is muted. */
    public static void playMusic(String file, boolean loop) throws Exception {
        stop();
        if (slowMode) {
            return;
        }
        player = Manager.createPlayer(openStream(file), "audio/midi");
        player.realize();
        player.setLoopCount(loop ? -1 : 1);
        player.start();
    }

    /** Stops and frees the current music. */
    public static void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    public static boolean isMusicPlaying() {
        return player != null && player.getState() == Player.STARTED;
    }

    public static boolean isFastMode() {
        return fastMode;
    }

    public static void setFastMode(boolean on) {
        fastMode = on;
    }

    public static boolean isSlowMode() {
        return slowMode;
    }

    /** Mutes or unmutes the music; muting stops what plays. */
    public static void setSlowMode(boolean on) {
        slowMode = on;
        if (on) {
            stop();
        }
    }
}
