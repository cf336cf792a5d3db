/*
 * Stand-in for the phone's AMR decoder and speaker. It reads the AMR-NB stream to learn its
 * length, then plays it out in real time on a thread of its own without making a sound.
 */
package javax.microedition.media;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.media.control.VolumeControl;

import org.microemu.midp.media.BasicPlayer;

class AmrPlayer extends BasicPlayer implements VolumeControl, Runnable {

    /** Bytes after a frame's header byte, by the frame type in bits 3 to 6 of that byte. */
    private static final int[] FRAME_SIZES = {12, 13, 15, 17, 19, 20, 26, 31, 5, 6, 5, 5, 0, 0, 0, 0};

    private long duration;
    private long millisLeft;
    private long startedAt;
    private Thread playing;
    private int level = 100;
    private boolean muted;

    AmrPlayer(InputStream stream) throws IOException, MediaException {
        DataInputStream in = new DataInputStream(stream);
        byte[] magic = new byte[6];
        in.readFully(magic);
        if (!"#!AMR\n".equals(new String(magic, "ISO-8859-1"))) {
            throw new MediaException("not an AMR-NB stream");
        }
        int header;
        while ((header = in.read()) != -1) {
            in.readFully(new byte[FRAME_SIZES[(header >> 3) & 0x0F]]);
            duration += 20000;
        }
        in.close();
        millisLeft = duration / 1000;
    }

    public long getDuration() {
        return duration;
    }

    public synchronized void start() throws MediaException {
        super.start();
        startedAt = System.currentTimeMillis();
        playing = new Thread(this);
        playing.start();
    }

    public synchronized void stop() throws MediaException {
        super.stop();
        if (playing != null) {
            playing.interrupt();
            playing = null;
            millisLeft -= System.currentTimeMillis() - startedAt;
        }
    }

    public void close() {
        try {
            stop();
        } catch (MediaException e) {
            // stop throws nothing here
        }
        setState(CLOSED);
    }

    public void run() {
        try {
            Thread.sleep(Math.max(millisLeft, 0));
        } catch (InterruptedException e) {
            return;
        }
        synchronized (this) {
            if (playing != Thread.currentThread()) {
                return;
            }
            playing = null;
            millisLeft = duration / 1000;
            setState(PREFETCHED);
        }
        for (Enumeration e = getListenersVector().elements(); e.hasMoreElements();) {
            ((PlayerListener) e.nextElement()).playerUpdate(this, PlayerListener.END_OF_MEDIA, new Long(duration));
        }
    }

    public String getContentType() {
        return "audio/amr";
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    /**
     * Only the bare name is matched here. Under JSR-135 the fully qualified
     * javax.microedition.media.control.VolumeControl also returns this control, and a null type
     * throws IllegalArgumentException.
     */
    public Control getControl(String type) {
        return "VolumeControl".equals(type) ? this : null;
    }

    /**
     * No VOLUME_CHANGED event reaches listeners here, unlike JSR-135 players, which post one when
     * the level changes.
     */
    public int setLevel(int level) {
        this.level = Math.min(Math.max(level, 0), 100);
        return this.level;
    }

    public int getLevel() {
        return level;
    }

    public void setMute(boolean muted) {
        this.muted = muted;
    }

    public boolean isMuted() {
        return muted;
    }
}
