/**
 * Sound playback behind an abstract type. create always returns a MediaSoundPlayer.
 */
public abstract class SoundPlayer
{
    static final SoundPlayer create(final byte[] array, final String s, final DownloadListener downloadListener) throws Exception {
        return new MediaSoundPlayer(array, s, downloadListener);
    }
    
    abstract void playLoops(final int p0, final boolean p1);
    
    abstract void stop();
    
    abstract void pause();
    
    abstract void setVolume(final int p0);
}
