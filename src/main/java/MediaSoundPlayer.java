/*
 * Plays one in-memory audio clip through a Mobile Media API Player and reports progress to the
 * DownloadListener as numbered codes, sending code 1 whenever creating, starting or resuming the
 * player fails. playLoops builds a fresh player for each play, or resumes the current one after a
 * pause. playerUpdate turns player events into codes and, on endOfMedia, calls playLoops again to
 * repeat the clip. The stopped, paused, loopForever and loopCount fields carry state between these
 * calls.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MediaSoundPlayer extends SoundPlayer implements PlayerListener
{
    private Player player;
    private DownloadListener listener;
    private String mimeType;
    private boolean paused;
    private boolean loopForever;
    private int loopCount;
    private VolumeControl volumeControl;
    /**
     * Stored here and applied to each new player's VolumeControl, since the control is dropped
     * along with its player.
     */
    private int volumeLevel;
    private byte[] mediaData;
    private boolean stopped;
    
    public MediaSoundPlayer(final byte[] mediaData, final String mimeType, final DownloadListener listener) {
        this.stopped = false;
        this.listener = listener;
        this.player = null;
        this.mediaData = mediaData;
        this.mimeType = mimeType;
        this.paused = false;
        this.loopCount = 1;
        this.volumeControl = null;
        this.volumeLevel = 100;
        this.loopForever = false;
    }
    
    /**
     * A true cancelled flag just stops playback. A count of 0 means loop forever: the player plays
     * once and endOfMedia starts it again. Any other count is stored as one less than given, as the
     * number of replays left; each player plays the clip once.
     */
    public final void playLoops(final int loopCount, final boolean cancelled) {
        if (cancelled) {
            this.stop();
            return;
        }
        if (loopCount == 0) {
            this.loopForever = true;
        }
        else {
            this.loopForever = false;
            this.loopCount = loopCount - 1;
        }
        // After pause, or when endOfMedia asks for an endless repeat, the current player is
        // restarted instead of being rebuilt.
        if (this.paused) {
            this.paused = false;
            try {
                this.player.setLoopCount(1);
                this.player.start();
            }
            catch (Exception ex) {
                ex.printStackTrace();
                this.listener.onStateChanged(1);
            }
            return;
        }
        // Closes and drops the old player before creating a new one so that its memory can be
        // reclaimed.
        if (this.player != null) {
            this.player.close();
            this.player = null;
            this.volumeControl = null;
            System.gc();
        }
        try {
            this.player = Manager.createPlayer(new ByteArrayInputStream(this.mediaData), this.mimeType);
            this.player.setLoopCount(1);
            this.player.addPlayerListener(this);
        }
        catch (Exception ex) {
            if (this.player != null) {
                this.player.close();
                this.player = null;
                this.volumeControl = null;
            }
            System.out.println("Cannot create player");
            this.listener.onStateChanged(1);
            ex.printStackTrace();
            return;
        }
        try {
            // The player is realized and then prefetched, reporting codes 2 and 3, before its
            // VolumeControl is looked up and playback starts.
            this.player.realize();
            this.listener.onStateChanged(2);
            this.player.prefetch();
            this.listener.onStateChanged(3);
            this.volumeControl = (VolumeControl)this.player.getControl("javax.microedition.media.control.VolumeControl");
            if (this.volumeControl != null) {
                this.volumeControl.setLevel(this.volumeLevel);
            }
            this.player.start();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            if (this.player != null) {
                this.player.close();
                this.player = null;
                this.volumeControl = null;
            }
            this.listener.onStateChanged(1);
        }
    }
    
    public final void stop() {
        this.stopped = true;
        this.paused = false;
        try {
            if (this.player != null) {
                this.player.stop();
                this.player.close();
                this.player = null;
                this.volumeControl = null;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public final void pause() {
        if (this.player == null) {
            return;
        }
        // Only records the pause and stops playback; the next playLoops call resumes this same
        // player.
        this.paused = true;
        try {
            this.player.stop();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Works without a player: the level is kept and applied when the next player is created.
     */
    public final void setVolume(final int volumeLevel) {
        this.volumeLevel = volumeLevel;
        if (this.volumeControl != null) {
            this.volumeControl.setLevel(this.volumeLevel);
        }
    }
    
    public final void playerUpdate(final Player player, final String event, final Object eventData) {
        System.out.println(event);
        if (event.equals("started")) {
            this.listener.onStateChanged(4);
        }
        else if (event.equals("stopped")) {
            this.listener.onStateChanged(5);
        }
        else if (event.equals("endOfMedia")) {
            this.listener.onStateChanged(8);
            // Once stop has run, no replay follows. For counted loops, playLoops(3) stores 2, and
            // each endOfMedia passes the stored count back, giving 2, 1, then 0, so the clip plays
            // three times in all.
            if (this.stopped) {
                return;
            }
            // For endless looping, paused is set so that playLoops takes its resume path and
            // restarts the existing player.
            if (this.loopForever) {
                this.paused = true;
                this.playLoops(0, this.stopped);
            }
            else if (this.loopCount > 0) {
                this.playLoops(this.loopCount, this.stopped);
            }
        }
    }
}
