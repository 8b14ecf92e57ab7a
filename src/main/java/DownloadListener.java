/**
 * Receives integer state codes from the downloader and player.
 */
public interface DownloadListener
{
    /**
    * Called when the download or playback state changes.
    *
    * @param newState code of the new state.
    */
    public void onStateChanged(int newState);
}
