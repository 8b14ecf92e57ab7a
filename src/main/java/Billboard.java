/*
 * Runs the app as a MIDlet that owns a MainScreen, a BillboardClient and an HttpDownloader. Most
 * open, search and request methods hand their work to the client and then call screen.update to
 * redraw. The show methods wrap screen calls and pair a MenuLabels.mainMenu label with the menu
 * icon of the same index. initialize must run before any method that touches the client, because
 * it creates the client and then the downloader, which reads the client's user id. setSubscription
 * stores the account fields that purchase later reads, and onStateChanged maps a state number onto
 * the screen's alert and ready flags.
 */
import com.dranevel.mserver.jci.AppMidlet;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

public class Billboard extends AppMidlet implements DownloadListener {

    /**
     * Null until initialize creates it, so each method that calls into the client throws
     * NullPointerException before then.
     */
    private BillboardClient client;
    /**
     * Set only by purchase when it sends its own mute update, and cleared by the next showResult.
     */
    private boolean ignoreNext;
    public boolean active;

    public Display display;
    public MainScreen screen;
    public HttpDownloader downloader;

    public String areaCode;
    public String channelName;
    public String countryCode;
    /**
     * Short year text built by setSubscription; it stays empty until then, and also when the year
     * is 0.
     */
    public String expiryYearText;
    public String muteState;
    public int expiryMonth;
    public int expiryDay;
    public String userId;
    public String userName;


    public Billboard()
    {
        super.appName = "Billboard";
        // The screen is built here, before startApp, so startApp only has to make it current; the
        // client does not exist until initialize.
        this.screen = new MainScreen(this);
        this.downloader = null;
        this.userId = null;
        this.userName = null;
        this.expiryYearText = "";
        this.expiryMonth = 0;
        this.expiryDay = 0;
        this.channelName = null;
        this.countryCode = null;
        this.areaCode = null;
        this.muteState = null;
        this.ignoreNext = false;
        this.active = true;
    }

    protected final void startApp() throws MIDletStateChangeException
    {
        this.display = Display.getDisplay(this);
        // If the superclass start throws, this method returns quietly, the exception does not
        // reach the platform and the screen is never made current.
        try
        {
            super.startApp();
        }
        catch (MIDletStateChangeException ignored)
        {
            return;
        }
        this.display.setCurrent(this.screen);
    }

    protected final void pauseApp()
    {

    }

    protected final void destroyApp(boolean flag) throws MIDletStateChangeException
    {

    }

    final void showStatus(String status)
    {
        this.screen.setStatus(status);
    }

    final void showDialog(String message)
    {
        this.screen.showMessage(message);
    }

    final void unsubscribe()
    {
        this.client.sendTrackedRequest();
    }

    public final void exit()
    {
        this.notifyDestroyed();
    }

    final void initClient()
    {
        // The user agent is the three application properties joined by single spaces, e.g. values
        // A, 1.2 and 1.0 give "A 1.2 1.0"; a missing property is null and appears as the text
        // null.
        this.downloader = new HttpDownloader(this.getAppProperty("app-UserAgent") + " " +
                                            this.getAppProperty("app-buildVersion") + " " +
                                            this.getAppProperty("MIDlet-Version"),
                                            this.client.userId);
        this.downloader.setListener(this);
    }

    /**
     * The client must exist before initClient, which reads client.userId. The HTTP downloader
     * is therefore only created after sendDrmRequest.
     */
    final void initialize()
    {
        this.client = new BillboardClient(this);
        this.screen.prepare();
        this.client.sendDrmRequest();
        this.screen.update();
        this.initClient();
    }

    final void openCharts()
    {
        // Like every open method below, this sends the request to the client first and only then
        // redraws the screen.
        this.client.requestChartCollection();
        this.screen.update();
    }

    final void openChart(String name, int id)
    {
        this.client.requestChart(name, id);
        this.screen.update();
    }

    final void openPreview(String name, int id)
    {
        this.client.requestPreview(name, id);
        this.screen.update();
    }

    final void openArtist(String name, int id)
    {
        this.client.requestArtist(name, id);
        this.screen.update();
    }

    final void openCollectionType6(String name, int id)
    {
        this.client.requestCollectionType6(name, id);
        this.screen.update();
    }

    final void openCollectionType2(String name, int id)
    {
        this.client.requestCollectionType2(name, id);
        this.screen.update();
    }

    final void openCollectionType12(String name, int id)
    {
        this.client.requestCollectionType12(name, id);
        this.screen.update();
    }

    final void openNews(String name, int id)
    {
        this.client.requestNews(name, id);
        this.screen.update();
    }

    final void openArtistNews(String name, int id)
    {
        this.client.requestNewsAlt(name, id);
        this.screen.update();
    }

    final void openConcertsByArtist(String name, int id)
    {
        this.client.requestConcertsByArtist(name, id);
        this.screen.update();
    }

    final void searchConcerts(String artist, String venue, String location)
    {
        this.client.requestConcerts(artist, venue, location);
        this.screen.update();
    }

    final void purchase(String name, int id, int option)
    {
        // A purchase without a song passes null as the song.
        this.purchase(name, null, id, option);
    }

    /**
     * When the stored mute state reads "off" in any case, this switches it to "on" and sends that
     * update before the purchase. ignoreNext makes the next showResult skip the reply to
     * that update. muteState, countryCode and areaCode come from setSubscription and must be set
     * before this runs, otherwise toUpperCase throws.
     */
    final void purchase(String artist, String song, int id, int option)
    {
        // switch the setting on first; the result of that update is swallowed by showResult
        if ((this.muteState.toUpperCase()).equals("OFF"))
        {
            this.ignoreNext = true;
            this.muteState = "on";
            // Country code followed by area code; a three-character result gets a leading 0, e.g.
            // "1" + "23" gives "0123", while other lengths pass unchanged. The int 0 becomes the
            // text "0" through string concatenation.
            String phoneNumber = this.countryCode + this.areaCode;
            if (phoneNumber.length() == 3)
                phoneNumber = 0 + phoneNumber;
            // This goes through sendTextPreference, which also calls screen.update, before the
            // purchase request below is sent.
            this.sendTextPreference(phoneNumber, this.muteState);
        }
        this.client.requestPurchaseDetailed(artist, song, id, option, true, this.userId);
        this.screen.update();
    }

    final void deleteAlert(String name, int id)
    {
        // Removing an alert reuses the purchase request with option -1 and the flag false, and
        // leaves muteState untouched.
        this.client.requestPurchase(name, id, -1, false, this.userId);
        this.screen.update();
    }

    final void openAlerts()
    {
        this.client.requestCollectionType11();
        this.screen.update();
    }

    final void openNewsList()
    {
        this.client.requestNewsList();
        this.screen.update();
    }

    final void openReviews(String name, int id)
    {
        this.client.requestReviews(name, id);
        this.screen.update();
    }

    final void openReview(String name, int id)
    {
        this.client.requestReview(name, id);
        this.screen.update();
    }

    final void openArtistGenres()
    {
        this.client.requestArtistGenres();
        this.screen.update();
    }

    final void openCollectionType15(String name, int id)
    {
        this.client.requestCollectionType15(name, id);
        this.screen.update();
    }

    final void openCollectionType14(String name, int id)
    {
        this.client.requestCollectionType14(name, id);
        this.screen.update();
    }

    final void loadList(String url)
    {
        this.client.requestUrl(url);
        this.screen.update();
    }

    final void sendTextPreference(String time, String state)
    {
        this.client.requestPurchaseAction(time, state);
        this.screen.update();
    }

    final void openTrivia()
    {
        this.client.requestTrivia();
        this.screen.update();
    }

    final void cancelRequest()
    {
        this.client.rememberRecentId();
        this.screen.update();
    }

    final void submitProfile(String phone, String zip, String birthYear, String birthMonth, String birthDay, String nickname)
    {
        this.client.submitProfile(phone, zip, birthYear, birthMonth, birthDay, nickname);
        this.screen.update();
    }

    public final long getRemainingTime()
    {
        return this.client.remainingTime();
    }

    final void showTrialExpired()
    {
        this.screen.showQuestion("Your 7 day trial period for Billboard Mobile has expired. Would you like to download the full version?");
    }

    final void setSubscription(String userId, String userName, int year, int month, int day, String channelName, String countryCode, String areaCode, String muteState, int status)
    {
        this.userId = userId;
        this.userName = userName;
        // year as short text: 1900 -> "00", full years minus 1900, 0 -> empty
        if (year == 1900)
        {
            this.expiryYearText = "00";
        }
        else if (year > 100)
        {
            this.expiryYearText = "" + (year - 1900);
        }
        else if (year == 0)
        {
            this.expiryYearText = "";
        }
        else
        {
            this.expiryYearText = "" + year;
        }
        this.expiryMonth = month;
        this.expiryDay = day;
        this.channelName = channelName;
        this.countryCode = countryCode;
        this.areaCode = areaCode;
        this.muteState = muteState;
        // All fields are stored before this check, so an expired account still leaves them set;
        // status 0 shows the expiry message in place of screen 33, and any other status opens
        // screen 33.
        if (status == 0)
        {
            this.screen.showMessage("Your subscription to Billboard Mobile has expired.\n\nPlease exit the application.");
            return;
        }
        this.screen.showScreen(33);
    }

    final void showChoiceList(String title, String[] list, int[] items)
    {
        // Heading and icon share index 0 here; the other show methods pair indexes 1, 2, 4 or 5
        // the same way.
        this.screen.showChoiceList(MenuLabels.mainMenu[0], this.screen.getMenuIcon(0), title, list, items);
    }

    final void showMultiListDialog(String title, String[] list, String[] items, String[] prompts, int[] answers, int[] flags)
    {
        this.screen.showMultiList(MenuLabels.mainMenu[0], this.screen.getMenuIcon(0), title, list, items, prompts, answers, flags);
    }

    final void showMusicStore(String heading, String text, String body, ListItem item, String[] items)
    {
        // The heading here is the fixed text "MUSIC STORE" and not a mainMenu label, but the icon
        // still comes from index 0.
        this.screen.showStore("MUSIC STORE", this.screen.getMenuIcon(0), heading, text, body, item, items);
    }

    final void showStoreList(ListItem item, String title, String[] items, int[] ids, int[] flags)
    {
        this.screen.showStoreList(MenuLabels.mainMenu[2], this.screen.getMenuIcon(2), item, title, items, ids, flags);
    }

    final void showChoices(String title, String[] items, int[] ids)
    {
        this.screen.showChoices(MenuLabels.mainMenu[2], this.screen.getMenuIcon(2), title, items, ids);
    }

    final void showSelection(String title, String[] items, int[] ids, int[] flags)
    {
        this.screen.showSelection(MenuLabels.mainMenu[2], this.screen.getMenuIcon(2), title, items, ids, flags);
    }

    final void showOptions(String title, String[] items, int[] ids)
    {
        this.screen.showOptions(MenuLabels.mainMenu[2], this.screen.getMenuIcon(2), title, items, ids);
    }

    final void showImageAlert(String title, Image image, String text1, String text2, String text3)
    {
        this.screen.showImageAlert(MenuLabels.mainMenu[1], this.screen.getMenuIcon(1), title, image, text1, text2, text3);
    }

    final void showTextList(String title, String[] items)
    {
        this.screen.showTextList(MenuLabels.mainMenu[2], this.screen.getMenuIcon(2), title, items, null);
    }

    final void showImageList(Image image, String title, int index, String[] items, int[] ids, int[] flags)
    {
        this.screen.showImageList(MenuLabels.mainMenu[1], this.screen.getMenuIcon(1), image, title, index, items, ids, flags);
    }

    final void showImageMenu(Image image, String title, int index, String[] items, int[] ids, int[] flags)
    {
        this.screen.showImageMenu(MenuLabels.mainMenu[1], this.screen.getMenuIcon(1), image, title, index, items, ids, flags);
    }

    /**
     * Swallows exactly one result after purchase sends its own mute update, then clears the
     * flag. Any other showResult arriving first would be the one swallowed.
     */
    final void showResult(int code, String message)
    {
        if (this.ignoreNext)
            this.ignoreNext = false;
        else
            this.screen.showResult(code, message);
    }

    final void showDetailedImageAlert(String title, Image image, String body, String text1, String text2, String text3, String text4)
    {
        this.screen.showDetailedImageAlert(MenuLabels.mainMenu[1], this.screen.getMenuIcon(1), title, image, body, text1, text2, text3, text4);
    }

    final void showStoreMenu(ListItem item, String title, String[] items, int[] ids, int[] flags)
    {
        this.screen.showStoreMenu(MenuLabels.mainMenu[2], this.screen.getMenuIcon(2), item, title, items, ids, flags);
    }

    final void showPrompt(String title, String[] items, int[] ids)
    {
        this.screen.showPrompt(MenuLabels.mainMenu[2], this.screen.getMenuIcon(2), title, items, ids);
    }

    final void showWarning(String title, String[] items, int[] ids)
    {
        this.screen.showWarning(MenuLabels.mainMenu[2], this.screen.getMenuIcon(2), title, items, ids);
    }

    final void showNotice(String text, String[] items, String[] details, int[] codes, int[] flags)
    {
        // A first code of 19 replaces the list with a result dialog that shows the first item with
        // code 0, so codes and items each need at least one entry. This calls screen.showResult
        // directly, so a pending ignoreNext is not consumed.
        if (codes[0] == 19)
        {
            this.screen.showResult(0, items[0]);
            return;
        }

        // Unlike showTextList, this passes the details array through in place of null.
        this.screen.showTextList(MenuLabels.mainMenu[2], this.screen.getMenuIcon(2), text, items, details);
    }

    final void showDownloadMenu(String title, String[] items, int[] codes, int[] ids)
    {
        // Same code-19 shortcut as showNotice, with the same need for non-empty codes and items.
        if (codes[0] == 19)
        {
            this.screen.showResult(0, items[0]);
            return;
        }

        this.screen.showDownloadMenu(MenuLabels.mainMenu[5], this.screen.getMenuIcon(5), title, items, ids);
    }

    final void showPairList(String[] labels, String[] values)
    {
        this.screen.showPairList(MenuLabels.mainMenu[4], this.screen.getMenuIcon(4), labels, values);
    }

    public final void openUrl(String url)
    {
        try
        {
            // On success the app asks to be destroyed right after handing over the URL; if
            // platformRequest throws, notifyDestroyed is skipped, the error is dropped and the app
            // keeps running.
            this.platformRequest(url);
            this.notifyDestroyed();
        }
        catch (Exception ignored)
        {

        }
    }

    public final void onStateChanged(int state)
    {
        // States 3 and 4 are handled alike; state 7 only turns the alert on and leaves the ready
        // flag as it was; any other state changes neither flag.
        switch (state)
        {
            case 1:
                this.screen.setAlertState(false);
                this.screen.setReadyState(false);
                break;

            case 3:
                this.screen.setAlertState(false);
                this.screen.setReadyState(true);
                break;

            case 4:
                this.screen.setAlertState(false);
                this.screen.setReadyState(true);
                break;

            case 7:
                this.screen.setAlertState(true);
                break;
        }

        // The pending flag is cleared after every call, including states that the switch ignores.
        this.screen.pendingRequest = false;
    }
}
