/*
 * Downloads an audio resource over HTTP on a background thread, hands the bytes to a SoundPlayer,
 * and relays the player's events to an outside listener. startDownload stores the address and loop
 * count and starts a worker that executes run(). run tries the fetch up to five times, reads the
 * body either to a known length or in chunks, and builds the player with this object as its
 * listener. Player events arrive in onStateChanged, which maps each event code to an internal
 * state before forwarding it; that state decides whether cancelOrPause pauses or stops. stop sets
 * the shared cancel flag, waits for the worker and discards the player.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpDownloader implements DownloadListener, Runnable
{
    /**
     * Built once a download finishes. While it is set, run replays it instead of fetching again,
     * and stop clears it.
     */
    private SoundPlayer player;
    private Thread worker;
    private DownloadListener listener;
    /**
     * Changed only by player event codes in onStateChanged and reset to 0 by stop. run and
     * cancelOrPause test it for the value 2.
     */
    private int state;
    private int volume;
    private String url;
    private int loopCount;
    private String userAgent;
    private String subscriberNo;
    /**
     * Static, so one flag is shared by every instance: the constructor, startDownload and stop on
     * any instance change what all running workers see. Volatile so the worker thread sees a
     * change made by stop without locking.
     */
    private static volatile boolean cancelled = false;
    /**
     * -1 until a response length is read. After a chunked read it holds the number of bytes
     * assembled.
     */
    private int contentLength;
    private int bytesRead;
    private byte[] data;

    public HttpDownloader(String userAgent, String subscriberNo)
    {
        this.player = null;
        this.listener = null;
        this.state = 0;
        this.volume = 50;
        this.url = null;
        this.loopCount = 1;
        this.contentLength = -1;
        this.bytesRead = 0;
        this.data = null;
        this.userAgent = userAgent;
        this.subscriberNo = subscriberNo;
        cancelled = false;
    }

    /**
     * Clears the cancel flag and progress counters before the worker starts, so an earlier cancel
     * does not end the new run at once.
     */
    public final synchronized void startDownload(String address, int loops) throws Exception
    {
        url = address;
        loopCount = loops;
        cancelled = false;
        contentLength = -1;
        bytesRead = 0;
        worker = new Thread(this);
        worker.start();
    }

    public final synchronized void stop()
    {
        // Raised before the join so the worker's read loops end and run returns. The join then
        // blocks the caller until that happens.
        cancelled = true;

        if(worker != null)
        {
            try
            {
                worker.join();
            }
            catch(InterruptedException interruptedexception) { }

            worker = null;
        }

        if(player != null)
            player.stop();

        // With the player gone, the next run downloads again instead of replaying.
        player = null;
        state = 0;
    }

    /**
     * Only in state 2 is the player kept and paused. Any other state tears everything down through
     * stop.
     */
    public final synchronized void cancelOrPause()
    {
        if(state != 2)
        {
            stop();
            return;
        }

        if(player != null)
            player.pause();
    }

    public final synchronized int getState()
    {
        return state;
    }

    public final synchronized void setListener(DownloadListener newListener)
    {
        listener = newListener;
    }

    /**
     * Runs on whichever thread raises the event, including the worker thread. With no listener
     * set, the event is dropped.
     */
    private void notifyListener(int event)
    {
        if(listener != null)
            listener.onStateChanged(event);
    }

    public final synchronized void setVolume(int level)
    {
        volume = level;

        if(player != null)
            player.setVolume(level);
    }

    public final int getVolume()
    {
        return volume;
    }

    /**
     * Receives the SoundPlayer's events because this object is passed to SoundPlayer.create. Event
     * 2 gives state 1, 3 gives 0, 4 gives 2, 5 and 6 both give 3, and 8 gives 4. Any other code
     * leaves the state as it is but is still forwarded.
     */
    public final void onStateChanged(int event)
    {
        switch(event)
        {
            case 2:
                state = 1;
                break;

            case 3:
                state = 0;
                break;

            case 4:
                state = 2;
                break;

            case 5:
                state = 3;
                break;

            case 6:
                state = 3;
                break;

            case 8:
                state = 4;
                break;
        }

        notifyListener(event);
    }

    /**
     * Does nothing when cancelled or in state 2. With a player already built, it replays that
     * player at the current volume and loop count without fetching.
     */
    public final void run()
    {
        if(cancelled)
            return;

        try
        {
            if(state == 2)
                return;

            if(player != null)
            {
                player.setVolume(volume);
                player.playLoops(loopCount, cancelled);
                return;
            }

            // Any Throwable inside an attempt is caught and the loop tries again. Only the fifth
            // failure reports event 1.
            int attempt = 0;

            while(attempt < 5)
            {
                attempt++;
                InputStream inputstream = null;
                HttpConnection httpconnection = null;

                try
                {
                    contentLength = -1;
                    // Event 7 is sent at the start of each attempt and again after every chunked
                    // read, so the listener sees it repeatedly.
                    notifyListener(7);
                    // The last argument asks for timeout exceptions.
                    httpconnection = (HttpConnection)Connector.open(url, Connector.READ, true);

                    if(userAgent != null)
                    {
                        httpconnection.setRequestProperty("User-Agent", userAgent);
                        httpconnection.setRequestProperty("x-nm-User-Agent", userAgent);
                    }

                    if(subscriberNo != null)
                        httpconnection.setRequestProperty("x-nm-subno", subscriberNo);

                    httpconnection.setRequestProperty("Connection", "close");
                    String type = httpconnection.getType();

                    // Known audio types are checked here but do not change the handling
                    if(!type.equals("audio/vnd.nellymoser.n34") && !type.equals("audio/vnd.nellymoser.n35") && !type.equals("audio/vnd.nellymoser.n36") && !type.equals("audio/vnd.nellymoser.n37") && !type.equals("audio/vnd.nellymoser.n38") && (!type.equals("audio/qcelp") && !type.equals("audio/qcp")))
                        type.equals("audio/x-midi");

                    String mimeType;

                    // A type of audio/mid reaches the player as audio/midi. Every other type is
                    // passed unchanged.
                    if(type.equals("audio/mid"))
                        mimeType = "audio/midi";
                    else
                        mimeType = type;

                    bytesRead = 0;
                    // getLength gives -1 when the server sends no length, which routes the read to
                    // the chunked branch.
                    contentLength = (int)httpconnection.getLength();
                    inputstream = httpconnection.openInputStream();

                    if(contentLength <= 0)
                    {
                        // Length unknown: read in chunks until the stream ends
                        byte buffer[] = new byte[2048];
                        Vector chunks = new Vector();
                        bytesRead = 0;
                        int count;

                        // Each read is copied into a fresh array sized to its count. For a
                        // 5000-byte body the reads give 2048, 2048 and 904, then the stream end
                        // stops the loop with three chunks stored.
                        do
                        {
                            count = inputstream.read(buffer);
                            notifyListener(7);

                            if(count > 0)
                            {
                                bytesRead += count;
                                byte chunk[] = new byte[count];
                                System.arraycopy(buffer, 0, chunk, 0, count);
                                chunks.addElement(chunk);
                            }
                        }
                        while(count > 0 && !cancelled);

                        // Joins the chunks in order into one array of bytesRead bytes.
                        // contentLength then records the assembled size, 5000 in that example.
                        data = new byte[bytesRead];
                        int size = chunks.size();
                        int offset = 0;

                        for(int i = 0; i < size; i++)
                        {
                            byte chunk[] = (byte[])chunks.elementAt(i);
                            System.arraycopy(chunk, 0, data, offset, chunk.length);
                            offset += chunk.length;
                        }

                        contentLength = offset;
                    }
                    else
                    {
                        data = new byte[contentLength];

                        // Reads straight into the preallocated array at the running offset until
                        // the declared length is reached. A stream that ends early throws, which
                        // counts as a failed attempt.
                        while(bytesRead < contentLength && !cancelled)
                        {
                            int count = inputstream.read(data, bytesRead, contentLength - bytesRead);

                            if(count < 0)
                                throw new IOException("Unexpected end of stream");

                            bytesRead += count;
                        }
                    }

                    // A cancel during reading leaves without building a player. The finally block
                    // still closes the stream and connection.
                    if(cancelled)
                        return;

                    // Events from the player pass through onStateChanged because this object is
                    // its listener. playLoops gets the cancel flag's value at this moment, not the
                    // field itself.
                    player = SoundPlayer.create(data, mimeType, this);
                    player.setVolume(volume);
                    player.playLoops(loopCount, cancelled);
                    return;
                }
                catch(Throwable throwable)
                {
                    throwable.printStackTrace();

                    if(attempt == 5)
                        notifyListener(1);
                }
                finally
                {
                    // Runs on success, failure and early return alike, so each attempt closes its
                    // own stream and connection.
                    if(inputstream != null)
                        try
                        {
                            inputstream.close();
                        }
                        catch(Exception exception)
                        {
                            exception.printStackTrace();
                        }

                    if(httpconnection != null)
                        try
                        {
                            httpconnection.close();
                        }
                        catch(Exception exception)
                        {
                            exception.printStackTrace();
                        }
                }

                // Reached only after a failed attempt, since the success and cancel paths return
                // before it.
                System.gc();
            }
        }
        catch(Throwable throwable1)
        {
            // Replaying the stored player failed.
            notifyListener(1);
        }
    }
}
