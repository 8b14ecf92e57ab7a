/*
 * Builds the parameters for a family of HTTP requests to a content server, keeps a user id and
 * trial start time in a record store, and decodes binary answers into calls on the Billboard
 * listener. Each request method queues named parameters on the shared HttpRequest and calls send
 * with a number; handleResponse takes a requestType using those same numbers, maps it to an answer
 * layout, reads the fields in wire order from a DataInputStream and hands them to a listener
 * method. The constructor runs loadState before it builds the HttpRequest, because the user id
 * given to it comes either from the store or from generateId. The first answer fixes the trial
 * start and saves it; later answers more than seven days past that start are refused, and answers
 * whose ids were noted by rememberRecentId are dropped.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Main client class: builds the request parameters and reads the server's answers
public final class BillboardClient {
    private final Billboard listener;		// callback
    /**
     * Built once in the constructor with the user id known at that moment. Every request method
     * adds parameters to it and ends with send, and rememberRecentId reads its requestCount.
     */
    private final HttpRequest httpRequest;	// runs the network requests
    /**
     * Assigned after httpRequest is built. Every request except the two DRM calls and requestUrl
     * appends a path such as /chart.do to it.
     */
    private final String baseUrl;	// content server address
    /**
     * Comes from record 1 of the store, from generateId on a first run, or is set to empty by
     * clearState. It is passed to HttpRequest and sent as U in both DRM requests.
     */
    public String userId;	// unique user id
    /**
     * Sent as SU in both DRM requests. It is null on a first run until a layout-1 answer or
     * submitProfile assigns it.
     */
    private String deviceId;
    /**
     * True when loadState failed. The first answer handled saves the state and clears this flag,
     * so that save happens only once per run.
     */
    private boolean firstRun;
    /**
     * Copy of localTime taken when the first answer arrived, restored from record 2 on later runs.
     * handleResponse and remainingTime measure the trial against it.
     */
    private long initTime;// time of first use
    /**
     * No method of this class assigns it. handleResponse and remainingTime read it as the current
     * time in milliseconds.
     */
    public long localTime; // time of the latest answer
    /**
     * Ring of ids filled by rememberRecentId. The slots start at 0, so an answer with id 0 is also
     * dropped until those slots hold other values.
     */
    private int[] recentRequestIds;	// recent request ids whose answers are ignored
    /**
     * Next slot of recentRequestIds to write. It stays in 0..4 because rememberRecentId wraps it
     * back to 0.
     */
    private int recentIdx;

    BillboardClient(Billboard callback) {
        listener = callback;
        // Five slots means only the five most recent noted ids are checked. Older ones are
        // overwritten and their answers are handled again.
        recentRequestIds = new int[5];
        String encoding = listener.getAppProperty("app-encoding");	// encoding
        String userAgent = listener.getAppProperty("app-UserAgent");	// user agent
        // load the stored state; if that fails, this is the first run
        firstRun = !loadState();
        if (firstRun) {
            // A new id is needed here because loadState's failure path left userId empty.
            userId = generateId();
            deviceId = null;
        }
        // largest answer length
        String contentLimit = listener.getAppProperty("Mserver-Max-Response-Size");
        int maxSize;
        // A missing or empty property falls back to 9000. Any other text goes to Integer.parseInt,
        // which throws NumberFormatException out of the constructor if it is not a number.
        if (contentLimit == null || contentLimit.equals("")) {
            maxSize = 9000;
        } else {
            maxSize = Integer.parseInt(contentLimit);
        }
        // Must come after the state is loaded, because userId is passed in here and is read only
        // at this point.
        httpRequest = new HttpRequest(callback, userAgent, userId, encoding, maxSize, this);
        baseUrl = listener.getAppProperty("app-content-URL");		// request address
    }

    // time left of the 7-day trial
    public final long remainingTime() {
        // The constant is 7 × 24 × 3600 × 1000 ms. Example: one day in, localTime − initTime =
        // 86,400,000, so this returns 518,400,000. It goes negative once the trial is over.
        return 604800000L - (localTime - initTime);
    }

    // makes a unique id
    public final String generateId() {
        String prefix = "BBPRELOAD";
        // The same clock reading is used both as the visible time part and as the Random seed
        // below.
        long timePart = System.currentTimeMillis();
        Random rand = new Random(System.currentTimeMillis());
        // Concatenates the prefix, the decimal milliseconds and the absolute value of one random
        // long, with no separator between the two numbers.
        return prefix + timePart + "" + Math.abs(rand.nextLong());
    }

    // loads the stored state
    public final boolean loadState() {
        try {
            // Passing false makes the open throw if the store does not exist, and that throw is
            // how a first run is detected.
            RecordStore rs = RecordStore.openRecordStore("firm_eri-w810", false);
            // Record ids in a record store start at 1. saveState adds the user id first, so a
            // store it created holds the user id at id 1 and the time at id 2.
            byte[] userIdData = rs.getRecord(1);
            if (userIdData != null) {
                userId = new String(userIdData);
            }
            byte[] initTimeData = rs.getRecord(2);
            if (initTimeData != null) {
                // The time is stored as decimal text. A non-numeric record makes parseLong throw,
                // which is handled like a missing store.
                initTime = Long.parseLong(new String(initTimeData));
            }
            rs.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure wipes the store, so the next saveState writes into a fresh store and its
            // records again get ids 1 and 2.
            clearState();
            return false;
        }
    }

    // stores the state
    public final void saveState(String userId, String initTimeStr) {
        RecordStore rs = null;
        try {
            // Passing true creates the store when it is absent. On the first-run path clearState
            // has just deleted it, so the two records added below get ids 1 and 2, the ones
            // loadState reads.
            rs = RecordStore.openRecordStore("firm_eri-w810", true);
        } catch (Exception ignored) {}
        try {
            // The length passed is the string length in characters, measured against the byte
            // array from getBytes.
            rs.addRecord(this.userId.getBytes(), 0, this.userId.length());
            rs.addRecord(initTimeStr.getBytes(), 0, initTimeStr.length());
            // Any failure in the open or the writes is swallowed. Nothing is stored then, and the
            // next launch is treated as a first run again.
            rs.closeRecordStore();
        } catch (Exception ignored) {}
    }

    // clears the stored state
    public final void clearState() {
        try {
            // Deleting a store that does not exist throws, and that throw is ignored here, so
            // clearState can be called at any time.
            RecordStore.deleteRecordStore("firm_eri-w810");
        } catch (Exception ignored) {}
        // Empty rather than null, so string concatenation or getBytes on userId still works after
        // a reset.
        userId = "";
        initTime = 0L;
    }

    // shows a message
    public final void showMessage(String msg, int type) {
        // Only msg reaches the listener.
        listener.showDialog(msg);
    }

    // DRM request
    public final void sendDrmRequest() {
        // The DRM address comes from its own application property, not from baseUrl.
        String url = listener.getAppProperty("app-DRM-URL");
        httpRequest.addParam("version", listener.getAppProperty("app-buildVersion"));
        httpRequest.addParam("U", userId);
        // deviceId may still be null here on a first run.
        httpRequest.addParam("SU", deviceId);
        httpRequest.addParam("C", listener.getAppProperty("Mserver-Carrier-Id"));
        httpRequest.addParam("A", listener.getAppProperty("Mserver-Product-Id"));
        // Code 1 maps to layout 1 in handleResponse. That answer carries the subscriber id, which
        // becomes deviceId.
        httpRequest.send(url, 1);
    }

    // DRM request with tracking
    public final void sendTrackedRequest() {
        String url = listener.getAppProperty("app-DRM-URL");
        httpRequest.addParam("version", listener.getAppProperty("app-buildVersion"));
        httpRequest.addParam("U", userId);
        httpRequest.addParam("SU", deviceId);
        httpRequest.addParam("C", listener.getAppProperty("Mserver-Carrier-Id"));
        httpRequest.addParam("A", listener.getAppProperty("Mserver-Product-Id"));
        // Beyond the five parameters of sendDrmRequest, it adds a fixed Q value and a millisecond
        // timestamp.
        httpRequest.addParam("Q", "Dc");
        httpRequest.addParam("cbp", "" + System.currentTimeMillis());
        // Code 24 maps to layout 19, so the answer is read as a result code and message.
        httpRequest.send(url, 24);
    }

    // collection of charts
    public final void requestChartCollection() {
        httpRequest.addParam("type", "1");
        httpRequest.addParam("version", "0");
        httpRequest.addParam("name", "Charts");
        // Code 2 uses layout 2, and its answer is shown through showChoiceList.
        httpRequest.send(baseUrl + "/collection.do", 2);
    }

    // one chart
    public final void requestChart(String from, int offset) {
        httpRequest.addParam("version", "0");
        httpRequest.addParam("name", from);
        httpRequest.addParam("id", "" + offset);
        // Code 3 maps to layout 5, which reads several string lists and two parallel int arrays
        // for showMultiListDialog.
        httpRequest.send(baseUrl + "/chart.do", 3);
    }

    // preview
    public final void requestPreview(String from, int offset) {
        httpRequest.addParam("version", "0");
        httpRequest.addParam("name", from);
        httpRequest.addParam("id", "" + offset);
        // Code 4 maps to layout 3, whose answer goes to showMusicStore.
        httpRequest.send(baseUrl + "/preview.do", 4);
    }

    // artist
    public final void requestArtist(String from, int offset) {
        httpRequest.addParam("version", "0");
        httpRequest.addParam("name", from);
        httpRequest.addParam("id", "" + offset);
        // Code 5 maps to layout 7, whose answer goes to showStoreList.
        httpRequest.send(baseUrl + "/artist.do", 5);
    }

    // collection type 6
    public final void requestCollectionType6(String type, int offset) {
        httpRequest.addParam("type", "6");
        httpRequest.addParam("version", "0");
        httpRequest.addParam("name", type);
        httpRequest.addParam("id", "" + offset);
        // Code 6 uses layout 2, and its answer goes to showChoices.
        httpRequest.send(baseUrl + "/collection.do", 6);
    }

    // collection type 2
    public final void requestCollectionType2(String type, int offset) {
        httpRequest.addParam("type", "2");
        httpRequest.addParam("version", "0");
        httpRequest.addParam("name", type);
        httpRequest.addParam("id", "" + offset);
        // Code 7 uses layout 2, and its answer goes to showSelection, the only call there that
        // also gets the raw value array.
        httpRequest.send(baseUrl + "/collection.do", 7);
    }

    // collection type 12
    public final void requestCollectionType12(String type, int offset) {
        httpRequest.addParam("type", "12");
        httpRequest.addParam("version", "0");
        httpRequest.addParam("name", type);
        httpRequest.addParam("id", "" + offset);
        // Code 8 uses layout 2, and its answer goes to showOptions.
        httpRequest.send(baseUrl + "/collection.do", 8);
    }

    // news
    public final void requestNews(String from, int offset) {
        httpRequest.addParam("version", "0");
        httpRequest.addParam("name", from);
        httpRequest.addParam("id", "" + offset);
        // Code 9 maps to layout 11, whose answer goes to showImageAlert.
        httpRequest.send(baseUrl + "/news.do", 9);
    }

    // news (the same as requestNews)
    public final void requestNewsAlt(String from, int offset) {
        httpRequest.addParam("version", "0");
        httpRequest.addParam("name", from);
        httpRequest.addParam("id", "" + offset);
        // Sends the same path and code 9, so its answer takes the same path through
        // handleResponse.
        httpRequest.send(baseUrl + "/news.do", 9);
    }

    // concerts by artist
    public final void requestConcertsByArtist(String from, int offset) {
        // The exact=artist parameter sets this search apart from requestConcerts, which sends to
        // the same path.
        httpRequest.addParam("exact", "artist");
        httpRequest.addParam("type", "1");
        httpRequest.addParam("version", "0");
        httpRequest.addParam("artist", from);
        httpRequest.addParam("id", "" + offset);
        // Code 10 uses layout 2, and its answer goes to showTextList with only the labels.
        httpRequest.send(baseUrl + "/concertsrch.do", 10);
    }

    // concerts by artist, venue or location
    public final void requestConcerts(String artist, String location, String genre) {
        httpRequest.addParam("type", "1");
        httpRequest.addParam("version", "0");
        // Only one search field is sent. A non-empty artist wins, then a non-empty location sent
        // as venue, and otherwise genre is sent under the name location. Example: artist "",
        // location "Hall" sends venue=Hall.
        if (artist != null && artist.length() > 0) {
            httpRequest.addParam("artist", artist);
        } else if (location != null && location.length() > 0) {
            httpRequest.addParam("venue", location);
        } else {
            httpRequest.addParam("location", genre);
        }
        // Code 18 is shared with requestUrl, so both answers are read as layout 2 and shown
        // through showNotice.
        httpRequest.send(baseUrl + "/concertsrch.do", 18);
    }

    // collection type 11
    public final void requestCollectionType11() {
        httpRequest.addParam("type", "11");
        httpRequest.addParam("version", "0");
        // A fixed literal is sent as the name.
        httpRequest.addParam("name", "5551234567");
        httpRequest.addParam("cbp", "" + System.currentTimeMillis());
        // Code 19 uses layout 2, and its answer goes to showDownloadMenu.
        httpRequest.send(baseUrl + "/collection.do", 19);
    }

    // purchase
    public final void requestPurchase(String name, int id, int option, boolean isAdd, String phone) {
        // Passes null as the song name, so extName is added with a null value.
        requestPurchaseDetailed(name, null, id, option, isAdd, phone);
    }

    // purchase with a song name
    public final void requestPurchaseDetailed(String artistName, String songName, int id, int option, boolean isAdd, String phone) {
        httpRequest.addParam("type", "2");
        httpRequest.addParam("version", "0");
        // This id goes through the three-argument addParam with false, unlike most ids here.
        httpRequest.addParam("id", "" + id, false);
        httpRequest.addParam("name", artistName);
        httpRequest.addParam("extName", songName);
        // isAdd selects the action text, and further down it also decides whether the option is
        // sent.
        if (isAdd) {
            httpRequest.addParam("action", "add");
        } else {
            httpRequest.addParam("action", "delete");
        }
        httpRequest.addParam("phone", phone);
        httpRequest.addParam("cbp", "" + System.currentTimeMillis());
        if (isAdd) {
            // The chosen option goes out as switch only when adding, never with a delete.
            httpRequest.addParam("switch", "" + option);
        }
        // Code 11 maps to layout 19, a result code and a message.
        httpRequest.send(baseUrl + "/purchase.do", 11);
    }

    // news list
    public final void requestNewsList() {
        httpRequest.addParam("version", "0");
        httpRequest.addParam("name", "News");
        // The id is added with a null value rather than left out.
        httpRequest.addParam("id", null);
        // Code 12 maps to layout 12, which calls showImageList.
        httpRequest.send(baseUrl + "/newslist.do", 12);
    }

    // review list
    public final void requestReviews(String from, int offset) {
        httpRequest.addParam("version", "0");
        httpRequest.addParam("name", from);
        httpRequest.addParam("id", "" + offset, false);
        // Code 13 maps to layout 15, which shares its reader with layout 12 but calls
        // showImageMenu.
        httpRequest.send(baseUrl + "/reviewlist.do", 13);
    }

    // one review
    public final void requestReview(String from, int offset) {
        httpRequest.addParam("version", "0");
        httpRequest.addParam("name", from);
        httpRequest.addParam("id", "" + offset, false);
        // Code 14 maps to layout 14, which calls showDetailedImageAlert.
        httpRequest.send(baseUrl + "/review.do", 14);
    }

    // artist genres
    public final void requestArtistGenres() {
        httpRequest.addParam("version", "0");
        httpRequest.addParam("name", "Artists");
        // Code 15 maps to layout 17, which fills a ListItem for showStoreMenu.
        httpRequest.send(baseUrl + "/genre.do", 15);
    }

    // collection type 15
    public final void requestCollectionType15(String type, int offset) {
        httpRequest.addParam("type", "15");
        httpRequest.addParam("version", "0");
        httpRequest.addParam("name", type);
        httpRequest.addParam("id", "" + offset);
        // Code 16 uses layout 2, and its answer goes to showPrompt.
        httpRequest.send(baseUrl + "/collection.do", 16);
    }

    // collection type 14
    public final void requestCollectionType14(String type, int offset) {
        httpRequest.addParam("type", "14");
        httpRequest.addParam("version", "0");
        httpRequest.addParam("name", type);
        httpRequest.addParam("id", "" + offset, false);
        // Code 17 uses layout 2, and its answer goes to showWarning.
        httpRequest.send(baseUrl + "/collection.do", 17);
    }

    // the given address
    public final void requestUrl(String url) {
        // No parameters are added here. Code 18 means the answer must follow layout 2 and ends in
        // showNotice.
        httpRequest.send(url, 18);
    }

    // purchase action
    public final void requestPurchaseAction(String time, String action) {
        httpRequest.addParam("type", "3");
        httpRequest.addParam("version", "0");
        httpRequest.addParam("time", time);
        httpRequest.addParam("action", action);
        // Code 20 maps to layout 19, a result code and a message.
        httpRequest.send(baseUrl + "/purchase.do", 20);
    }

    // profile
    public final void submitProfile(String userId, String zip, String birthYear, String birthMonth, String birthDay, String nickname) {
        // The given id replaces deviceId before the request is sent, so later DRM requests carry
        // it as SU whatever the answer is.
        deviceId = userId;
        httpRequest.addParam("type", "3");
        httpRequest.addParam("version", "0");
        httpRequest.addParam("name", userId);
        httpRequest.addParam("zip", zip);
        httpRequest.addParam("birthyear", birthYear);
        httpRequest.addParam("birthmonth", birthMonth);
        httpRequest.addParam("birthday", birthDay);
        httpRequest.addParam("nickname", nickname);
        // Sends to the same path as the purchases. Code 21 maps to layout 19.
        httpRequest.send(baseUrl + "/purchase.do", 21);
    }

    // trivia
    public final void requestTrivia() {
        httpRequest.addParam("version", "0");
        httpRequest.addParam("name", "Trivia");
        // Code 22 maps to layout 18, two parallel string lists for showPairList.
        httpRequest.send(baseUrl + "/quiz.do", 22);
    }

    // remembers the current request id (ring buffer)
    public final void rememberRecentId() {
        // Notes the current requestCount of the shared HttpRequest. Example: with recentIdx 4 the
        // value goes to slot 4, the index becomes 5 and wraps to 0, so the next call overwrites
        // the oldest slot.
        recentRequestIds[recentIdx] = httpRequest.requestCount;
        recentIdx++;
        if (recentIdx >= recentRequestIds.length) {
            recentIdx = 0;
        }
    }

    // error handling
    public final void notifyFailure(String message, int requestType, int requestId) {
        // Only the message is shown.
        listener.showDialog(message);
    }

    // an element count may not exceed the bytes left in the answer
    private static int checkedLength(int n, DataInputStream in) throws IOException {
        // available() on a stream over a byte array is the count of bytes not yet read. Every
        // element takes at least one byte, so a larger count cannot be valid. Example: n = 3 with
        // 10 bytes left returns 3; n = 50 with 10 left throws and ends in the error result.
        if (n > in.available()) {
            throw new IOException("invalid length " + n);
        }
        return n;
    }

    // reads an answer
    public final void handleResponse(byte[] data, int requestType, int requestId) {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        // A request type with no case below keeps −1, which matches no layout, so nothing is read
        // or shown.
        int msgType = -1;

        // first run
        if (firstRun) {
            initTime = localTime;
            // initTime is saved as decimal text, the form loadState parses back.
            saveState(userId, "" + initTime);
            firstRun = false;
        } else if (localTime - initTime > 604800000L) {
            listener.showTrialExpired();
            return;
        }
        // ignored answers
        int i = 0;
        // Linear scan of all five slots. A match means the answer was marked with rememberRecentId
        // and is dropped silently.
        while (i < recentRequestIds.length) {
            if (recentRequestIds[i] == requestId) {
                return;
            }
            i++;
        }
        // message type
        switch (requestType) {
            case 1: msgType = 1; break;
            case 2: msgType = 2; break;
            case 3: msgType = 5; break;
            case 4: msgType = 3; break;
            case 5: msgType = 7; break;
            case 6: msgType = 2; break;
            case 7: msgType = 2; break;
            case 8: msgType = 2; break;
            case 9: msgType = 11; break;
            case 10: msgType = 2; break;
            case 11: msgType = 19; break;
            case 12: msgType = 12; break;
            case 13: msgType = 15; break;
            case 14: msgType = 14; break;
            case 15: msgType = 17; break;
            case 16: msgType = 2; break;
            case 17: msgType = 2; break;
            case 18: msgType = 2; break;
            case 19: msgType = 2; break;
            case 20: msgType = 19; break;
            case 21: msgType = 19; break;
            case 22: msgType = 18; break;
            case 24: msgType = 19; break;
            case 25: msgType = 2; break;
        }
        // answer data
        try {
            switch (msgType) {
                case 1: {
                    // The four leading strings are read only to move past them, so the fields
                    // after them line up.
                    dis.readUTF();
                    dis.readUTF();
                    dis.readUTF();
                    dis.readUTF();
                    // The label count also sizes the int array that follows. Both arrays are read
                    // only to advance the stream and are not passed on.
                    int len = checkedLength(dis.readInt(), dis);
                    String[] labels = new String[len];
                    if (len > 0) {
                        for (int k = 0; k < len; k++) labels[k] = dis.readUTF();
                        int[] values = new int[len];
                        for (int k = 0; k < len; k++) values[k] = dis.readInt();
                    }
                    String subscriberId = dis.readUTF();
                    String userName = dis.readUTF();
                    short year = dis.readShort();
                    short month = dis.readShort();
                    short day = dis.readShort();
                    String channelName = dis.readUTF();
                    String countryCode = dis.readUTF();
                    String areaCode = dis.readUTF();
                    String muteState = dis.readUTF();
                    // The status is the last field of this layout.
                    short status = dis.readShort();
                    System.out.println("Read permission is: " + status);
                    // The subscriber id from the answer becomes deviceId, which the DRM requests
                    // send as SU.
                    deviceId = subscriberId;
                    listener.setSubscription(subscriberId, userName, year, month, day, channelName, countryCode, areaCode, muteState, status);
                    break;
                }
                case 2: {
                    // Starts empty, becomes null when the first list is empty, and is refilled
                    // below only when labels exist.
                    int[] flatValues = new int[0];
                    String title = dis.readUTF();
                    // The image bytes are read and discarded in this layout.
                    int imgLen = checkedLength(dis.readInt(), dis);
                    if (imgLen > 0) {
                        byte[] imgBuf = new byte[imgLen];
                        dis.readFully(imgBuf);
                    }
                    int count1 = checkedLength(dis.readInt(), dis);
                    String[] labels1;
                    int[] rawValues1;
                    if (count1 > 0) {
                        labels1 = new String[count1];
                        for (int k = 0; k < count1; k++) labels1[k] = dis.readUTF();
                        rawValues1 = new int[count1];
                        for (int k = 0; k < count1; k++) rawValues1[k] = dis.readInt();
                    } else {
                        labels1 = null;
                        rawValues1 = null;
                        flatValues = null;
                    }
                    int count2 = checkedLength(dis.readInt(), dis);
                    String[] lines;
                    if (count2 > 0) {
                        lines = new String[count2];
                        for (int k = 0; k < count2; k++) lines[k] = dis.readUTF();
                    } else {
                        lines = null;
                    }
                    // read() returns a single unsigned byte, or −1 at the end of the data, and −1
                    // counts as no details.
                    int controlType = dis.read();
                    String[] details;
                    // Detail strings are present only when the control byte is positive and the
                    // first list is non-empty, one per label.
                    if (controlType > 0 && labels1 != null) {
                        details = new String[labels1.length];
                        for (int k = 0; k < details.length; k++) details[k] = dis.readUTF();
                    } else {
                        details = null;
                    }
                    // A second int array of the same length as the labels follows the details. Its
                    // values replace flatValues for the listener.
                    if (labels1 != null) {
                        flatValues = new int[labels1.length];
                        for (int k = 0; k < flatValues.length; k++) flatValues[k] = dis.readInt();
                    }
                    // requestType picks the screen. A layout-2 answer to any other type, such as
                    // 25, is read but not shown.
                    switch (requestType) {
                        case 2: listener.showChoiceList(title, labels1, flatValues); break;
                        case 6: listener.showChoices(title, labels1, flatValues); break;
                        case 7: listener.showSelection(title, labels1, rawValues1, flatValues); break;
                        case 8: listener.showOptions(title, labels1, flatValues); break;
                        case 10: listener.showTextList(title, labels1); break;
                        case 16: listener.showPrompt(title, labels1, flatValues); break;
                        case 17: listener.showWarning(title, labels1, flatValues); break;
                        case 18: listener.showNotice(title, labels1, details, rawValues1, flatValues); break;
                        case 19: listener.showDownloadMenu(title, labels1, rawValues1, flatValues); break;
                    }
                    break;
                }
                case 3: {
                    ListItem headerItem = new ListItem();
                    String song = dis.readUTF();
                    int imgLen = checkedLength(dis.readInt(), dis);
                    if (imgLen > 0) {
                        byte[] imgData = new byte[imgLen];
                        dis.readFully(imgData);
                        try {
                            // An image that fails to decode leaves picture null, and parsing of
                            // the remaining fields continues.
                            headerItem.picture = Image.createImage(imgData, 0, imgData.length);
                        } catch (Exception e) { headerItem.picture = null; }
                    } else {
                        headerItem.picture = null;
                    }
                    String artist = dis.readUTF();
                    int optionCount = checkedLength(dis.readInt(), dis);
                    String[] options = null;
                    int[] optionValues = null;
                    if (optionCount > 0) {
                        options = new String[optionCount];
                        for (int k = 0; k < optionCount; k++) options[k] = dis.readUTF();
                        optionValues = new int[optionCount];
                        for (int k = 0; k < optionCount; k++) optionValues[k] = dis.readInt();
                    }
                    headerItem.text = dis.readUTF();
                    // The server sends the literal text "null" for an absent value, and it is
                    // turned into a real null here and for body.
                    if (headerItem.text.equals("null")) headerItem.text = null;
                    String body = dis.readUTF();
                    if (body.equals("null")) body = null;
                    int[] sizeList = null;
                    if (options != null) {
                        // One int per option follows. They are read only to keep the stream
                        // aligned, and the last int is the item index.
                        sizeList = new int[options.length];
                        for (int k = 0; k < sizeList.length; k++) sizeList[k] = dis.readInt();
                    }
                    headerItem.index = dis.readInt();
                    listener.showMusicStore(song, artist, body, headerItem, options);
                    break;
                }
                case 5: {
                    String artistName = dis.readUTF();
                    int imgLen = checkedLength(dis.readInt(), dis);
                    if (imgLen > 0) {
                        byte[] imgData = new byte[imgLen];
                        dis.readFully(imgData);
                    }
                    String[] labels = null;
                    int count = checkedLength(dis.readInt(), dis);
                    if (count > 0) {
                        labels = new String[count];
                        for (int k = 0; k < count; k++) labels[k] = dis.readUTF();
                    }
                    String[] artistNames = null;
                    count = checkedLength(dis.readInt(), dis);
                    if (count > 0) {
                        artistNames = new String[count];
                        for (int k = 0; k < count; k++) artistNames[k] = dis.readUTF();
                    }
                    String[] songNames = null;
                    count = checkedLength(dis.readInt(), dis);
                    if (count > 0) {
                        songNames = new String[count];
                        for (int k = 0; k < count; k++) songNames[k] = dis.readUTF();
                    }
                    count = checkedLength(dis.readInt(), dis);
                    // Unlike the string lists, the id array is always built, with length 0 when
                    // the count is 0.
                    int[] ids = new int[count];
                    for (int k = 0; k < count; k++) ids[k] = dis.readInt();
                    // No second count is on the wire. The rater array has one entry per id.
                    int[] raters = new int[ids.length];
                    for (int k = 0; k < raters.length; k++) raters[k] = dis.readInt();
                    listener.showMultiListDialog(artistName, labels, artistNames, songNames, ids, raters);
                    break;
                }
                case 7: {
                    ListItem metaItem = new ListItem();
                    // The first string of this layout is stored as the item text, ahead of the
                    // image.
                    metaItem.text = dis.readUTF();
                    int imgLen = checkedLength(dis.readInt(), dis);
                    if (imgLen > 0) {
                        byte[] imgData = new byte[imgLen];
                        dis.readFully(imgData);
                        try {
                            metaItem.picture = Image.createImage(imgData, 0, imgData.length);
                        } catch (Exception e) { metaItem.picture = null; }
                    } else {
                        metaItem.picture = null;
                    }
                    String title = dis.readUTF();
                    int count = checkedLength(dis.readInt(), dis);
                    String[] items = null;
                    int[] ids = null;
                    int[] flags = null;
                    if (count > 0) {
                        items = new String[count];
                        for (int k = 0; k < count; k++) items[k] = dis.readUTF();
                        ids = new int[count];
                        for (int k = 0; k < count; k++) ids[k] = dis.readInt();
                        flags = new int[count];
                        // Items, ids and flags are three parallel arrays written one after
                        // another, not as interleaved records.
                        for (int k = 0; k < count; k++) flags[k] = dis.readInt();
                    }
                    listener.showStoreList(metaItem, title, items, ids, flags);
                    break;
                }
                case 11: {
                    String title = dis.readUTF();
                    int imgLen = checkedLength(dis.readInt(), dis);
                    Image image = null;
                    if (imgLen > 0) {
                        byte[] imgData = new byte[imgLen];
                        dis.readFully(imgData);
                        try {
                            image = Image.createImage(imgData, 0, imgData.length);
                        } catch (Exception e) {}
                    }
                    String linkUrl = dis.readUTF();
                    String linkName = dis.readUTF();
                    String text = dis.readUTF();
                    // The trailing string list and two int lists are read only to move past them;
                    // showImageAlert gets just the fields before them.
                    int dataLen2 = checkedLength(dis.readInt(), dis);
                    if (dataLen2 > 0) {
                        String[] types = new String[dataLen2];
                        for (int k = 0; k < dataLen2; k++) types[k] = dis.readUTF();
                        int[] statsArr = new int[dataLen2];
                        for (int k = 0; k < dataLen2; k++) statsArr[k] = dis.readInt();
                        int[] flags = new int[dataLen2];
                        for (int k = 0; k < dataLen2; k++) flags[k] = dis.readInt();
                    }
                    listener.showImageAlert(title, image, linkUrl, linkName, text);
                    break;
                }
                case 12:
                case 15: {
                    String header = dis.readUTF();
                    int imgLen = checkedLength(dis.readInt(), dis);
                    Image headerImg = null;
                    if (imgLen > 0) {
                        byte[] imgData = new byte[imgLen];
                        dis.readFully(imgData);
                        try {
                            headerImg = Image.createImage(imgData, 0, imgData.length);
                        } catch (Exception e) {}
                    }
                    String title = dis.readUTF();
                    String description = dis.readUTF();
                    int itemCount = checkedLength(dis.readInt(), dis);
                    String[] items = null;
                    int[] ids = null;
                    int[] flags = null;
                    if (itemCount > 0) {
                        items = new String[itemCount];
                        for (int k = 0; k < itemCount; k++) items[k] = dis.readUTF();
                        ids = new int[itemCount];
                        for (int k = 0; k < itemCount; k++) ids[k] = dis.readInt();
                        flags = new int[itemCount];
                        for (int k = 0; k < itemCount; k++) flags[k] = dis.readInt();
                    }
                    int index = dis.readInt();
                    // requestType 12 (news list) calls showImageList and 13 (reviews) calls
                    // showImageMenu, because both map to this shared reader.
                    switch (requestType) {
                        case 12: listener.showImageList(headerImg, title, index, items, ids, flags); break;
                        case 13: listener.showImageMenu(headerImg, title, index, items, ids, flags); break;
                    }
                    break;
                }
                case 14: {
                    String title = dis.readUTF();
                    int imgLen400 = checkedLength(dis.readInt(), dis);
                    Image image = null;
                    if (imgLen400 > 0) {
                        byte[] imgData400 = new byte[imgLen400];
                        dis.readFully(imgData400);
                        try {
                            image = Image.createImage(imgData400, 0, imgData400.length);
                        } catch (Exception e) {}
                    }
                    String body = dis.readUTF();
                    String line1 = dis.readUTF();
                    String line2 = dis.readUTF();
                    String line3 = dis.readUTF();
                    String line4 = dis.readUTF();
                    // The trailing lists are consumed but not passed on.
                    int dataLen400 = checkedLength(dis.readInt(), dis);
                    if (dataLen400 > 0) {
                        String[] sizes400 = new String[dataLen400];
                        for (int k = 0; k < dataLen400; k++) sizes400[k] = dis.readUTF();
                        int[] qualities400 = new int[dataLen400];
                        for (int k = 0; k < dataLen400; k++) qualities400[k] = dis.readInt();
                        int[] vendors400 = new int[dataLen400];
                        for (int k = 0; k < dataLen400; k++) vendors400[k] = dis.readInt();
                    }
                    listener.showDetailedImageAlert(title, image, body, line1, line2, line3, line4);
                    break;
                }
                case 17: {
                    ListItem descriptor = new ListItem();
                    String extraInfo = dis.readUTF();
                    int imgLen17 = checkedLength(dis.readInt(), dis);
                    if (imgLen17 > 0) {
                        byte[] imgData17 = new byte[imgLen17];
                        dis.readFully(imgData17);
                        try {
                            descriptor.picture = Image.createImage(imgData17, 0, imgData17.length);
                        } catch (Exception e) { descriptor.picture = null; }
                    } else {
                        descriptor.picture = null;
                    }
                    descriptor.text = dis.readUTF();
                    String title = dis.readUTF();
                    int itemCount17 = checkedLength(dis.readInt(), dis);
                    String[] labels17 = null;
                    int[] values17 = null;
                    int[] flags17 = null;
                    if (itemCount17 > 0) {
                        labels17 = new String[itemCount17];
                        for (int k = 0; k < itemCount17; k++) labels17[k] = dis.readUTF();
                        values17 = new int[itemCount17];
                        for (int k = 0; k < itemCount17; k++) values17[k] = dis.readInt();
                        flags17 = new int[itemCount17];
                        for (int k = 0; k < itemCount17; k++) flags17[k] = dis.readInt();
                    }
                    // The index is the last field and goes into the descriptor passed to
                    // showStoreMenu.
                    descriptor.index = dis.readInt();
                    listener.showStoreMenu(descriptor, title, labels17, values17, flags17);
                    break;
                }
                case 18: {
                    int pairs = checkedLength(dis.readInt(), dis);
                    String[] leftList = null;
                    String[] rightList = null;
                    if (pairs > 0) {
                        leftList = new String[pairs];
                        rightList = new String[pairs];
                        // All left strings come first, then all right strings, not alternating
                        // pairs.
                        for (int k = 0; k < pairs; k++) leftList[k] = dis.readUTF();
                        for (int k = 0; k < pairs; k++) rightList[k] = dis.readUTF();
                    }
                    listener.showPairList(leftList, rightList);
                    break;
                }
                case 19: {
                    // Result layout used by purchases, purchase actions, the profile and the
                    // tracked DRM request.
                    int code = dis.readInt();
                    String message = dis.readUTF();
                    listener.showResult(code, message);
                    break;
                }
            }
        } catch (IOException e) {
            // A failing read, including a truncated answer (EOFException) or a count rejected by
            // checkedLength, ends here with code 0 and the exception text added to the message.
            listener.showResult(0, "THERE WAS A PROBLEM WITH THE REQUEST. TRY AGAIN LATER " + e);
        }
    }
}
