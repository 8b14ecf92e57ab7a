/**
 * Abstract sound playback operations whose create factory always returns a MediaSoundPlayer built
 * from the given data, MIME type and listener.
 */
public abstract class SoundPlayer
{
    static final SoundPlayer create(final byte[] data, final String mimeType, final DownloadListener downloadListener) throws Exception {
        return new MediaSoundPlayer(data, mimeType, downloadListener);
    }
    
    abstract void playLoops(final int loopCount, final boolean cancelled);
    
    abstract void stop();
    
    abstract void pause();
    
    abstract void setVolume(final int level);
}
