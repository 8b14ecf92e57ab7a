/*
 * Drives the whole user interface on one full-screen canvas: Billboard calls the show methods to
 * put up pages, keyPressed turns keys into page actions, and fire maps a selected item to a
 * Billboard request or to a page built here. Each shown page pushes the page it covers onto a
 * stack, and back pops it. When fire starts a request it sets pendingRequest, and the next page
 * shown clears it. The thread started in showNotify first runs Billboard.initialize, then every
 * 100 ms ticks the status marquee, the focused form field and the quiz hint timer, and repaints.
 * Key handling, painting and the tick all lock on this instance, so they never see a page half
 * built.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The MIDlet's one full-screen canvas. Each screen is a page with a ListMenu and what its items
 * lead to; pages that are left stay on a stack, so Back returns to the one before.
 */
final class MainScreen extends Canvas implements Runnable
{
    // page kinds: what the page shows and what fire does on it
    static final int MESSAGE = 0;
    static final int QUESTION = 1;
    static final int MAIN = 2;
    static final int CHARTS = 3;
    static final int TABLE = 4;
    static final int STORE = 5;
    static final int ARTIST = 6;
    static final int GENRES = 7;
    static final int ARTISTS = 8;
    static final int TONES = 9;
    static final int TEXTS = 10;
    static final int NEWS = 11;
    static final int REVIEWS = 12;
    static final int ARTICLE = 13;
    static final int REVIEW = 14;
    static final int ALERTS = 15;
    static final int SETTINGS = 16;
    static final int PREFERENCES = 17;
    static final int CONCERT_FORM = 18;
    static final int PROFILE_FORM = 19;
    static final int QUIZ = 20;
    static final int ARTIST_MENU = 21;
    static final int QUIZ_MENU = 22;
    static final int LETTER_MENU = 23;
    /**
     * A CONNECTING page is never pushed by show, and keyPressed ignores every key while one is up,
     * so the next page simply replaces it.
     */
    static final int CONNECTING = 24;

    // full-screen key codes
    private static final int LEFT_SOFT = -6;
    private static final int RIGHT_SOFT = -7;
    private static final int FIRE = -5;
    /**
     * The arrow codes are also handed to ListMenu.handleKeys along with the soft keys and FIRE, so
     * the menus see the same values.
     */
    private static final int UP = -1;
    private static final int DOWN = -2;
    private static final int LEFT = -3;
    private static final int RIGHT = -4;

    /**
     * One screen: its kind, its menu and the data its items act on.
     */
    static final class Page
    {
        int kind;
        ListMenu menu;
        /**
         * STORE keeps text, heading and item for its purchase call; ARTICLE keeps link and text;
         * REVIEW keeps its joined body text.
         */
        String text;
        String heading;
        String link;
        /**
         * items, ids and flags are parallel to the menu rows and fire indexes them by the selected
         * row; flags picks which Billboard call a row makes. details is used only by TEXTS.
         */
        String[] items;
        String[] details;
        int[] ids;
        int[] flags;
        ListItem item;
    }

    private final Billboard billboard;
    private final MFont barFont;
    private final MarqueeLabel status;
    private final Image[] icons;
    private final Image blank;
    /**
     * Holds the Page objects that show covered, newest last; back pops from the end, and
     * showScreen empties it.
     */
    private final Vector stack;
    /**
     * The top of the table and form area: a 24-pixel icon, 1 pixel, the small font's ascent and 3
     * more pixels; with an ascent of 8 that is 36.
     */
    private final int headerHeight;
    /**
     * Two rows of font ascent plus 4: the status marquee on top and the soft-key labels below. An
     * ascent of 10 gives 28, or 14 per row.
     */
    private final int barHeight;
    /**
     * Created only once, in showNotify.
     */
    private Thread thread;
    /**
     * Both flags only drive the marks drawn by paintBar.
     */
    private boolean alertState;
    private boolean readyState;
    /**
     * Set by fire just before a Billboard request and cleared by show. While it is set, keyPressed
     * drops every key except left soft, which cancels.
     */
    public boolean pendingRequest;
    /**
     * The page on screen; null until the first show and again briefly in showScreen.
     */
    Page page;

    // chart table
    GridTable table;
    private TextScroller scroller;
    private String[] chartArtists;
    private String[] chartSongs;
    private int[] chartIds;
    int row;
    /**
     * Pixel offset subtracted from the table's y when painting, kept by selectRow so the selected
     * row stays in view.
     */
    private int tableScroll;

    // forms
    MultiTapTextInput[] fields;
    private String[] fieldNames;
    int field;

    // quiz
    private String quizLabel;
    private Image quizIcon;
    /**
     * questions and answers are parallel; question indexes both, and each question gets a new
     * WordPuzzle built from its answer.
     */
    private String[] questions;
    private String[] answers;
    int question;
    WordPuzzle puzzle;
    int cursor;
    int score;
    String verdict;
    /**
     * Once answered is set, the hint timer and digit input stop until the next question resets it.
     */
    private boolean answered;
    private int hintTicks;

    MainScreen(Billboard billboard)
    {
        this.billboard = billboard;
        this.setFullScreenMode(true);
        // These ListMenu statics are shared by every menu, so they must be set before the first
        // ListMenu is built.
        ListMenu.screenWidth = this.getWidth();
        // drawLines takes it as the lowest y to draw, so wrapped items draw down to the screen's foot
        ListMenu.lineHeight = this.getHeight();
        ListMenu.textFont = new MFont("large", 0x000000);
        ListMenu.titleFont = ListMenu.textFont;
        ListMenu.smallFont = new MFont("small", 0x000000);
        ListMenu.headerColor = 0xC8D8F0;
        ListMenu.highlightColor = 0xFFD860;
        this.barFont = new MFont("small", 0xFFFFFF);
        this.barHeight = 2 * (this.barFont.getAscent() + 4);
        // The marquee fills the top half of the bar, in the dark bar colour.
        this.status = new MarqueeLabel(this.barFont, "", 0x203060, this.getWidth(), this.barHeight / 2);
        // One icon per main-menu entry, so getMenuIcon and the main-menu indexes used in fire and
        // showForm must stay below mainMenu.length.
        this.icons = new Image[MenuLabels.mainMenu.length];
        for (int i = 0; i < this.icons.length; i++)
        {
            // blank placeholder art
            this.icons[i] = Image.createImage(24, 24);
        }
        // Handed out by picture wherever a page is given a null image.
        this.blank = Image.createImage(40, 40);
        this.headerHeight = 24 + 1 + ListMenu.smallFont.getAscent() + 3;
        this.stack = new Vector();
    }

    /**
     * The screen's thread starts when the canvas is first shown, after Billboard has set itself up.
     */
    protected void showNotify()
    {
        // The guard stops a second thread from starting when the canvas is hidden and shown again.
        if (this.thread == null)
        {
            this.thread = new Thread(this);
            this.thread.start();
        }
    }

    public void run()
    {
        // Initialization runs on this thread, before the first tick, so it does not block the call
        // to showNotify.
        this.billboard.initialize();
        // Each pass sleeps 100 ms, so the loop ticks about ten times a second until Billboard
        // clears active.
        while (this.billboard.active)
        {
            synchronized (this)
            {
                this.status.tick();
                if (this.page != null && (this.page.kind == CONCERT_FORM || this.page.kind == PROFILE_FORM))
                    this.fields[this.field].onTick();
                // a hint every five seconds while blanks remain
                if (this.page != null && this.page.kind == QUIZ && !this.answered && ++this.hintTicks % 50 == 0 && this.puzzle.revealRandom())
                    this.evaluate();
            }
            // repaint is called outside the lock; paint takes the lock itself.
            this.repaint();
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException ignored)
            {

            }
        }
    }

    Image getMenuIcon(int index)
    {
        return this.icons[index];
    }

    void setStatus(String text)
    {
        this.status.setText(text);
    }

    void setAlertState(boolean state)
    {
        this.alertState = state;
        this.repaint();
    }

    void setReadyState(boolean state)
    {
        this.readyState = state;
        this.repaint();
    }

    /**
     * Because show never stacks a CONNECTING page, the first real page replaces this one rather
     * than covering it.
     */
    void prepare()
    {
        this.show(this.textPage(CONNECTING, "Connecting..."));
    }

    void update()
    {
        this.repaint();
    }

    void showMessage(String message)
    {
        this.show(this.textPage(MESSAGE, message));
    }

    /**
     * The code is not used; the result appears as a plain message page.
     */
    void showResult(int code, String message)
    {
        this.showMessage(message);
    }

    /**
     * On a QUESTION page, fire opens the MIDlet-Info-URL property and left soft exits.
     */
    void showQuestion(String question)
    {
        this.show(this.textPage(QUESTION, question));
    }

    /**
     * 33 is the main menu, the one screen Billboard opens by number; it starts a new stack.
     */
    synchronized void showScreen(int screen)
    {
        // The remaining milliseconds are rounded up to whole days: 1 ms gives 1 day, 86,400,000
        // gives 1, and 86,400,001 gives 2.
        long days = (this.billboard.getRemainingTime() + 86399999L) / 86400000L;
        // Emptying the stack and nulling page first keeps show from pushing the old page, so the
        // main menu sits at the bottom with nothing under it.
        this.stack.removeAllElements();
        this.page = null;
        this.showList(MAIN, "BILLBOARD", this.icons[0], "Trial: " + days + " days left", MenuLabels.mainMenu, null, null);
    }

    /**
     * A CHARTS page: fire sends the selected name and id to openChart.
     */
    void showChoiceList(String label, Image icon, String title, String[] list, int[] ids)
    {
        this.showList(CHARTS, label, icon, title, list, ids, null);
    }

    /**
     * Builds the chart TABLE page. list fills column 0, flags fills column 2, and each row of
     * column 1 also gets a WrappedText of prompt, " - " and item, held by the TextScroller set as
     * the table's custom renderer. items, prompts, answers and flags must all have at least
     * list.length entries.
     */
    synchronized void showMultiList(String label, Image icon, String title, String[] list, String[] items, String[] prompts, int[] answers, int[] flags)
    {
        int width = this.getWidth();
        MFont font = ListMenu.titleFont;
        this.chartArtists = items;
        this.chartSongs = prompts;
        this.chartIds = answers;
        this.table = new GridTable(list.length, 3, font, 0xFFFFFF, 4, width - 8);
        // Columns 0 and 2 are sized to three digits; column 1 gets -1, and layoutColumns runs only
        // after all three widths are set.
        this.table.setColumnWidth(0, font.measureWidth("999"));
        this.table.setColumnWidth(2, font.measureWidth("999"));
        this.table.setColumnWidth(1, -1);
        this.table.layoutColumns();
        this.table.setHighlight(0, ListMenu.highlightColor);
        this.scroller = new TextScroller(this.getHeight(), width);
        this.scroller.table = this.table;
        this.scroller.lines = new WrappedText[list.length];
        this.table.setCustomRenderer(this.scroller);
        for (int i = 0; i < list.length; i++)
        {
            this.table.setText(i, 0, list[i]);
            this.table.setText(i, 1, "!!!");
            this.table.setText(i, 2, "" + flags[i]);
            this.scroller.lines[i] = new WrappedText(this.table.getColumnWidth(1), this.getHeight());
            this.scroller.lines[i].appendText(font, prompts[i] + " - " + items[i]);
        }
        // row is reset before selectRow because selectRow clears rowAlignments at the old row, and
        // an index left from a longer table would fall outside this one.
        this.tableScroll = 0;
        this.row = 0;
        this.selectRow(0);
        this.show(this.listPage(TABLE, label, icon, title));
    }

    /**
     * A STORE page: the icon line's more line, labelled Preview, starts a download; any item makes
     * a purchase. Left and right change the volume, and leaving the page cancels or pauses the
     * downloader.
     */
    synchronized void showStore(String label, Image icon, String heading, String text, String body, ListItem item, String[] items)
    {
        Page page = this.listPage(STORE, label, icon, text);
        page.heading = heading;
        page.text = text;
        page.item = item;
        page.items = items;
        page.menu.setIconWithMore(this.picture(item.picture), this.wrap(heading), "Preview", true);
        page.menu.setItems(items);
        page.menu.setFooter(this.wrap(body));
        this.show(page);
    }

    /**
     * An ARTIST page: each row's flag picks preview, artist news or concerts in fire.
     */
    synchronized void showStoreList(String label, Image icon, ListItem item, String title, String[] items, int[] ids, int[] flags)
    {
        Page page = this.listPage(ARTIST, label, icon, title);
        page.menu.setIcon(this.picture(item.picture), this.wrap(item.text), true);
        this.setItems(page, items, ids, flags);
    }

    /**
     * The item is not used; only the GENRES list is shown.
     */
    synchronized void showStoreMenu(String label, Image icon, ListItem item, String title, String[] items, int[] ids, int[] flags)
    {
        this.showList(GENRES, label, icon, title, items, ids, flags);
    }

    /**
     * This method and the next three all build the same ARTISTS page, on which fire opens the
     * selected artist.
     */
    void showChoices(String label, Image icon, String title, String[] items, int[] ids)
    {
        this.showList(ARTISTS, label, icon, title, items, ids, null);
    }

    void showOptions(String label, Image icon, String title, String[] items, int[] ids)
    {
        this.showList(ARTISTS, label, icon, title, items, ids, null);
    }

    void showPrompt(String label, Image icon, String title, String[] items, int[] ids)
    {
        this.showList(ARTISTS, label, icon, title, items, ids, null);
    }

    void showWarning(String label, Image icon, String title, String[] items, int[] ids)
    {
        this.showList(ARTISTS, label, icon, title, items, ids, null);
    }

    /**
     * A TONES page: fire opens a preview of the selected row.
     */
    void showSelection(String label, Image icon, String title, String[] items, int[] ids, int[] flags)
    {
        this.showList(TONES, label, icon, title, items, ids, flags);
    }

    /**
     * A TEXTS page: details[i] is the argument passed to loadList when row i is fired; with null
     * details, fire does nothing.
     */
    synchronized void showTextList(String label, Image icon, String title, String[] items, String[] details)
    {
        Page page = this.listPage(TEXTS, label, icon, title);
        page.details = details;
        this.setItems(page, items, null, null);
    }

    /**
     * image and index are not used here or by the next method; only the list is shown.
     */
    void showImageList(String label, Image icon, Image image, String title, int index, String[] items, int[] ids, int[] flags)
    {
        this.showList(NEWS, label, icon, title, items, ids, flags);
    }

    void showImageMenu(String label, Image icon, Image image, String title, int index, String[] items, int[] ids, int[] flags)
    {
        this.showList(REVIEWS, label, icon, title, items, ids, flags);
    }

    /**
     * An ARTICLE page: text1 becomes the link that fire opens, and text2 labels the more line.
     */
    synchronized void showImageAlert(String label, Image icon, String title, Image image, String text1, String text2, String text3)
    {
        Page page = this.listPage(ARTICLE, label, icon, title);
        page.text = text3;
        page.link = text1;
        page.menu.setIconWithMore(this.picture(image), this.wrap(""), text2, true);
        page.menu.setFooter(this.wrap(title + "\n" + text3));
        this.show(page);
    }

    /**
     * A REVIEW page: the body and four texts are joined by newlines, no more line is drawn, and
     * paintBar shows no right label.
     */
    synchronized void showDetailedImageAlert(String label, Image icon, String title, Image image, String body, String text1, String text2, String text3, String text4)
    {
        Page page = this.listPage(REVIEW, label, icon, title);
        page.text = body + "\n" + text1 + "\n" + text2 + "\n" + text3 + "\n" + text4;
        page.menu.setIcon(this.picture(image), this.wrap(""), false);
        page.menu.setFooter(this.wrap(title + "\n" + page.text));
        this.show(page);
    }

    /**
     * An ALERTS page: fire deletes the selected alert.
     */
    void showDownloadMenu(String label, Image icon, String title, String[] items, int[] ids)
    {
        this.showList(ALERTS, label, icon, title, items, ids, null);
    }

    /**
     * Starts a quiz: labels are the questions, values the answers, and the score restarts at 0.
     */
    synchronized void showPairList(String label, Image icon, String[] labels, String[] values)
    {
        this.quizLabel = label;
        this.quizIcon = icon;
        this.questions = labels;
        this.answers = values;
        this.score = 0;
        this.show(this.question(0));
    }

    private Page listPage(int kind, String label, Image icon, String title)
    {
        Page page = new Page();
        page.kind = kind;
        page.menu = new ListMenu(icon, label, title);
        return page;
    }

    /**
     * A page with no label, icon or title whose text is shown only as the menu footer.
     */
    private Page textPage(int kind, String text)
    {
        Page page = this.listPage(kind, null, null, null);
        page.text = text;
        page.menu.setFooter(this.wrap(text));
        return page;
    }

    private synchronized void showList(int kind, String label, Image icon, String title, String[] items, int[] ids, int[] flags)
    {
        this.setItems(this.listPage(kind, label, icon, title), items, ids, flags);
    }

    /**
     * The arrays are kept on the page for fire, which indexes them by the selected row, so they
     * need at least as many entries as items.
     */
    private void setItems(Page page, String[] items, int[] ids, int[] flags)
    {
        page.items = items;
        page.ids = ids;
        page.flags = flags;
        page.menu.setItems(items);
        this.show(page);
    }

    /**
     * Wraps to the screen width less 4; the height goes in as the lowest y, as with
     * ListMenu.lineHeight.
     */
    private WrappedText wrap(String text)
    {
        WrappedText wrapped = new WrappedText(this.getWidth() - 4, this.getHeight());
        wrapped.appendText(ListMenu.titleFont, text);
        return wrapped;
    }

    private Image picture(Image image)
    {
        return image != null ? image : this.blank;
    }

    /**
     * Every page shown clears a pending request; the page it covers goes on the stack.
     */
    private synchronized void show(Page page)
    {
        // A CONNECTING page is dropped, not pushed, so Back never returns to it.
        if (this.page != null && this.page.kind != CONNECTING)
            this.stack.addElement(this.page);
        this.page = page;
        this.pendingRequest = false;
        this.repaint();
    }

    private synchronized void back()
    {
        // The download or preview belongs to the STORE page, so it is cancelled or paused before
        // that page is left.
        if (this.page.kind == STORE)
            this.billboard.downloader.cancelOrPause();
        // Back on an empty stack leaves the application.
        if (this.stack.isEmpty())
        {
            this.billboard.exit();
            return;
        }
        // Pops the newest page; it is shown as it was left, with its menu selection intact.
        this.page = (Page) this.stack.lastElement();
        this.stack.removeElementAt(this.stack.size() - 1);
        this.repaint();
    }

    /**
     * The labels are copied so replacing a "*" first entry does not change the shared MenuLabels
     * array. labels needs at least one entry.
     */
    private void showMenu(int kind, String[] labels, String first)
    {
        String[] items = new String[labels.length];
        System.arraycopy(labels, 0, items, 0, labels.length);
        if (items[0].equals("*"))
            items[0] = first;
        this.showList(kind, null, null, null, items, null, null);
    }

    /**
     * Creates one 20-character input per name, calls disableEditing on the first `numbers` of
     * them, and focuses the first.
     */
    private void showForm(int kind, String title, String[] names, int numbers)
    {
        this.fieldNames = names;
        this.fields = new MultiTapTextInput[names.length];
        for (int i = 0; i < names.length; i++)
        {
            this.fields[i] = new MultiTapTextInput(ListMenu.titleFont, "", 20);
            if (i < numbers)
                this.fields[i].disableEditing();
        }
        this.field = 0;
        // the main menu item that opened the form: Concerts or My Tunewave
        int item = this.page.kind == MAIN ? 3 : 5;
        this.show(this.listPage(kind, MenuLabels.mainMenu[item], this.icons[item], title));
    }

    /**
     * Resets all per-question state and returns the page without showing it; the caller either
     * shows it or assigns it to page. The title is one-based: index 0 of five questions reads
     * "Question 1 of 5".
     */
    private Page question(int index)
    {
        this.question = index;
        this.puzzle = new WordPuzzle(this.answers[index]);
        this.cursor = 0;
        this.answered = false;
        this.hintTicks = 0;
        this.verdict = "";
        Page page = this.listPage(QUIZ, this.quizLabel, this.quizIcon, "Question " + (index + 1) + " of " + this.questions.length);
        page.menu.setFooter(this.wrap(this.questions[index]));
        return page;
    }

    private void evaluate()
    {
        // A negative count means a wrong answer. Otherwise the count is the points, so 3 gives
        // "Right: +3" and adds 3 to the score.
        int points = this.puzzle.countUnrevealed();
        this.answered = true;
        if (points < 0)
        {
            this.verdict = "Wrong";
        }
        else
        {
            this.score += points;
            this.verdict = "Right: +" + points;
        }
    }

    private void selectRow(int row)
    {
        // The old row's fill is cleared with -1 before the new row is marked.
        this.table.rowAlignments[this.row] = -1;
        this.row = row;
        // the selected row's cells are filled with the highlight colour
        this.table.rowAlignments[row] = ListMenu.highlightColor;
        this.table.setSelection(row, -2);
        // The scroller follows the selection and restarts its scroll on the new row.
        this.scroller.index = row;
        this.scroller.reset();
        // view is the table's visible height between header and bar. If the selected row starts
        // above the view, it scrolls up to the row's top. If its bottom plus 3 passes the view's
        // foot, it scrolls down: with view 200, tableScroll 0 and bottom 210, tableScroll becomes
        // 13.
        int view = this.getHeight() - this.barHeight - this.headerHeight - 2;
        if (this.table.getSelectedTop() < this.tableScroll)
            this.tableScroll = this.table.getSelectedTop();
        else if (this.table.getSelectedBottom() + 3 > this.tableScroll + view)
            this.tableScroll = this.table.getSelectedBottom() + 3 - view;
    }

    protected synchronized void keyPressed(int key)
    {
        Page page = this.page;
        // No page yet, or a CONNECTING page: keys are dropped.
        if (page == null || page.kind == CONNECTING)
            return;
        if (this.pendingRequest)
        {
            // a request on its way: left soft cancels it, so its answer is not shown
            if (key == LEFT_SOFT)
            {
                // Cleared here so the bar stops showing the busy mark; Billboard is told to drop
                // the request.
                this.pendingRequest = false;
                this.billboard.cancelRequest();
            }
            return;
        }
        int kind = page.kind;
        boolean form = kind == CONCERT_FORM || kind == PROFILE_FORM;
        // Left soft in a form with text sends -8 to the field, matching the Delete label in
        // paintBar; on an empty field it goes back. On MAIN and QUESTION it exits.
        if (key == LEFT_SOFT)
        {
            if (form && this.fields[this.field].toString().length() > 0)
                this.fields[this.field].handleKey(-8, 0);
            else if (kind == MAIN || kind == QUESTION)
                this.billboard.exit();
            else
                this.back();
        }
        else if (key == RIGHT_SOFT || key == FIRE)
        {
            // In the quiz, fire opens the letter menu and right soft the quiz menu, each with the
            // current letter as its first entry.
            if (kind == QUIZ)
                this.showMenu(key == FIRE ? LETTER_MENU : QUIZ_MENU, key == FIRE ? MenuLabels.letterMenu : MenuLabels.quizMenu, this.puzzle.charAsString(this.cursor));
            else
                this.fire(page, page.menu.getSelectedIndex());
        }
        else if (kind == TABLE && (key == UP || key == DOWN))
        {
            // The selection stops at the first and last rows instead of wrapping.
            this.selectRow(Math.max(0, Math.min(this.table.getRowCount() - 1, this.row + (key == UP ? -1 : 1))));
        }
        else if (form && (key == UP || key == DOWN))
        {
            // commitTap finishes the field's current tap before focus moves, and the focus is
            // clamped to the field count.
            this.fields[this.field].commitTap();
            this.field = Math.max(0, Math.min(this.fields.length - 1, this.field + (key == UP ? -1 : 1)));
        }
        else if (form)
        {
            // Other keys go to the field, with the left and right codes mapped to the Canvas game
            // actions.
            this.fields[this.field].handleKey(key, key == LEFT ? Canvas.LEFT : key == RIGHT ? Canvas.RIGHT : 0);
        }
        else if (kind == STORE && (key == LEFT || key == RIGHT))
        {
            // Each press moves the downloader volume by 10.
            this.billboard.downloader.setVolume(this.billboard.downloader.getVolume() + (key == LEFT ? -10 : 10));
        }
        else if (kind == QUIZ && (key == LEFT || key == RIGHT))
        {
            // Adding length - 1 modulo length steps one left and wraps: with 5 letters, cursor 0
            // moves to 4.
            this.cursor = (this.cursor + (key == LEFT ? this.puzzle.length - 1 : 1)) % this.puzzle.length;
        }
        else if (kind == QUIZ && key >= '0' && key <= '9')
        {
            // A true result from cycleLetter scores the question at once through evaluate.
            if (!this.answered && this.puzzle.cycleLetter(this.cursor, key - '0'))
                this.evaluate();
        }
        else
        {
            // Any key not handled above scrolls or selects in the page's menu.
            page.menu.handleKeys(key, 0, LEFT_SOFT, RIGHT_SOFT, UP, DOWN, LEFT, RIGHT, FIRE);
        }
        this.repaint();
    }

    /**
     * The page's action on item i (-1: the "more" line); a request marks the screen pending.
     */
    private void fire(Page page, int i)
    {
        Billboard billboard = this.billboard;
        // For the more line (-1) or a page without arrays, name is null and id is 0.
        String name = page.items != null && i >= 0 ? page.items[i] : null;
        int id = page.ids != null && i >= 0 ? page.ids[i] : 0;
        switch (page.kind)
        {
            case MESSAGE:
                this.back();
                break;

            case QUESTION:
                billboard.openUrl(billboard.getAppProperty("MIDlet-Info-URL"));
                break;

            case MAIN:
                // Concerts (3) and Settings (5) are shown here without a request; every other
                // entry waits for Billboard.
                this.pendingRequest = i != 3 && i != 5;
                if (i == 0)
                    billboard.openCharts();
                else if (i == 1)
                    billboard.openNewsList();
                else if (i == 2)
                    billboard.openArtistGenres();
                else if (i == 3)
                    this.showForm(CONCERT_FORM, "Search concerts", new String[] {"Artist", "Venue", "Location"}, 0);
                else if (i == 4)
                    billboard.openTrivia();
                else
                    this.showList(SETTINGS, MenuLabels.mainMenu[5], this.icons[5], null, MenuLabels.settingsMenu, null, null);
                break;

            case CHARTS:
                this.pendingRequest = true;
                billboard.openChart(name, id);
                break;

            case TABLE:
                // The artist menu's first entry becomes the selected row's song.
                this.showMenu(ARTIST_MENU, MenuLabels.artistMenu, this.chartSongs[this.row]);
                break;

            case ARTIST_MENU:
                // The menu is popped first, so the page from the request covers the table, not the
                // menu.
                this.back();
                String artist = this.chartArtists[this.row];
                int chartId = this.chartIds[this.row];
                this.pendingRequest = true;
                if (i == 0)
                    billboard.openPreview(this.chartSongs[this.row], chartId);
                else if (i == 1)
                    billboard.openArtist(artist, chartId);
                else if (i == 2)
                    billboard.purchase(artist, chartId, 0);
                else
                    billboard.openCollectionType2(artist, chartId);
                break;

            case STORE:
                // The more line starts a download of the item without marking a request; a failure
                // is only written to the status line.
                if (i == -1)
                {
                    try
                    {
                        billboard.downloader.startDownload(page.item.text, 1);
                    }
                    catch (Exception e)
                    {
                        this.setStatus("" + e);
                    }
                    break;
                }
                this.pendingRequest = true;
                // Any item buys the page's text and heading for the item's index, with the
                // selected row as the last argument.
                billboard.purchase(page.text, page.heading, page.item.index, i);
                break;

            case ARTIST:
                this.pendingRequest = true;
                if (page.flags[i] == 0)
                    billboard.openPreview(name, id);
                else if (page.flags[i] == 1)
                    billboard.openArtistNews(name, id);
                else
                    billboard.openConcertsByArtist(name, id);
                break;

            case GENRES:
                this.pendingRequest = true;
                // The flag picks the collection call; any value other than 6, 2, 12 or 15 goes to
                // type 14.
                switch (page.flags[i])
                {
                    case 6:
                        billboard.openCollectionType6(name, id);
                        break;

                    case 2:
                        billboard.openCollectionType2(name, id);
                        break;

                    case 12:
                        billboard.openCollectionType12(name, id);
                        break;

                    case 15:
                        billboard.openCollectionType15(name, id);
                        break;

                    default:
                        billboard.openCollectionType14(name, id);
                        break;
                }
                break;

            case ARTISTS:
                this.pendingRequest = true;
                billboard.openArtist(name, id);
                break;

            case TONES:
                this.pendingRequest = true;
                billboard.openPreview(name, id);
                break;

            case TEXTS:
                if (page.details != null)
                {
                    this.pendingRequest = true;
                    billboard.loadList(page.details[i]);
                }
                break;

            case NEWS:
                this.pendingRequest = true;
                if (page.flags[i] == 0)
                    billboard.openNews(name, id);
                else
                    billboard.openReviews(name, id);
                break;

            case REVIEWS:
                this.pendingRequest = true;
                billboard.openReview(name, id);
                break;

            case ARTICLE:
                billboard.openUrl(page.link);
                break;

            case ALERTS:
                this.pendingRequest = true;
                billboard.deleteAlert(name, id);
                break;

            case SETTINGS:
                // Rows 0 and 1 open local pages; row 2 and later are requests.
                this.pendingRequest = i >= 2;
                if (i == 0)
                    this.showList(PREFERENCES, MenuLabels.mainMenu[5], this.icons[5], "Text messages: " + billboard.muteState, new String[] {"on", "off"}, null, null);
                else if (i == 1)
                    this.showForm(PROFILE_FORM, MenuLabels.settingsMenu[1], new String[] {"Phone", "Zip", "Birth Year", "Birth Month", "Birth Day", "Nickname"}, 5);
                else if (i == 2)
                    billboard.openAlerts();
                else
                    billboard.unsubscribe();
                break;

            case PREFERENCES:
                // name is the chosen row, "on" or "off", kept on Billboard.
                billboard.muteState = name;
                // the same four-digit time that Billboard.purchase sends
                String time = billboard.countryCode + billboard.areaCode;
                // A three-character time gets a leading "0", so "123" becomes "0123".
                if (time.length() == 3)
                    time = 0 + time;
                this.pendingRequest = true;
                billboard.sendTextPreference(time, billboard.muteState);
                break;

            case CONCERT_FORM:
                this.pendingRequest = true;
                billboard.searchConcerts(this.fields[0].toString(), this.fields[1].toString(), this.fields[2].toString());
                break;

            case PROFILE_FORM:
                this.pendingRequest = true;
                billboard.submitProfile(this.fields[0].toString(), this.fields[1].toString(), this.fields[2].toString(), this.fields[3].toString(), this.fields[4].toString(), this.fields[5].toString());
                break;

            case QUIZ_MENU:
                // The first back pops the quiz menu to reach the quiz page. Show answer fills the
                // puzzle and ends scoring; Next assigns page directly so the finished question is
                // replaced, not stacked; after the last question, a second back leaves the quiz
                // and the score appears as a message.
                this.back();
                if (i == 0)
                {
                    this.puzzle.reset();
                    this.answered = true;
                    this.verdict = "Answer shown";
                }
                else if (this.question + 1 < this.questions.length)
                {
                    this.page = this.question(this.question + 1);
                }
                else
                {
                    this.back();
                    this.showResult(0, "Final score: " + this.score);
                }
                break;

            case LETTER_MENU:
                // The first back pops the letter menu. Entry 2 hides the letter under the cursor.
                this.back();
                if (i == 2)
                {
                    this.puzzle.hideChar(this.cursor);
                }
                else
                {
                    // the letter moves on by one; Skip moves to the next blank
                    int next = (this.cursor + 1) % this.puzzle.length;
                    // Skip stops on a position whose character is 0. If a full circle finds none,
                    // next comes back to cursor and the cursor stays put.
                    while (i == 1 && next != this.cursor && this.puzzle.charAsString(next).charAt(0) != 0)
                        next = (next + 1) % this.puzzle.length;
                    this.cursor = next;
                }
                break;
        }
    }

    protected synchronized void paint(Graphics g)
    {
        int width = this.getWidth();
        int height = this.getHeight();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
        // The bar takes the bottom barHeight pixels; pages draw above bottom.
        int bottom = height - this.barHeight;
        Page page = this.page;
        if (page != null)
        {
            int kind = page.kind;
            MFont font = ListMenu.titleFont;
            int line = font.getAscent() + 6;
            if (kind == TABLE)
            {
                // Tables and forms pass headerHeight as the menu's y, while plain lists pass
                // bottom and the quiz passes its grid's top.
                page.menu.paint(g, 0, this.headerHeight, width);
                // clipped at the table's right edge, where the selected row's text scrolls past its cell
                g.setClip(0, this.headerHeight + 2, width - 4, bottom - this.headerHeight - 2);
                // tableScroll shifts the whole table up so the selected row stays inside the clip.
                this.table.paint(g, 2, this.headerHeight + 3 - this.tableScroll);
                g.setClip(0, 0, width, height);
            }
            else if (kind == CONCERT_FORM || kind == PROFILE_FORM)
            {
                page.menu.paint(g, 0, this.headerHeight, width);
                // The label column is as wide as "Birth Month", the longest profile label by
                // characters, plus 6.
                int left = ListMenu.smallFont.measureWidth("Birth Month") + 6;
                for (int i = 0; i < this.fields.length; i++)
                {
                    int y = this.headerHeight + 4 + i * line;
                    ListMenu.smallFont.drawString(g, this.fieldNames[i], 2, y + 3, 20);
                    g.setColor(i == this.field ? ListMenu.highlightColor : ListMenu.headerColor);
                    g.fillRect(left, y, width - left - 2, line - 2);
                    font.drawString(g, this.fields[i].toString(), left + 2, y + 2, 20);
                    if (i == this.field)
                    {
                        g.setColor(0);
                        // A one-pixel bar at the field's cursor position marks where input goes.
                        g.drawLine(left + 2 + this.fields[i].getCursorX(), y + 1, left + 2 + this.fields[i].getCursorX(), y + line - 4);
                    }
                }
            }
            else if (kind == QUIZ)
            {
                // Each letter cell is a "W" plus 6 wide, and the grid wraps at perRow cells. Row
                // count is rounded up: 10 letters at 4 per row need 3 rows. The grid sits just
                // above the score line.
                int cell = font.measureWidth("W") + 6;
                int perRow = (width - 4) / cell;
                int top = bottom - ((this.puzzle.length + perRow - 1) / perRow) * line - ListMenu.smallFont.getAscent() - 6;
                page.menu.paint(g, 0, top, width);
                for (int i = 0; i < this.puzzle.length; i++)
                {
                    int x = 2 + (i % perRow) * cell;
                    int y = top + (i / perRow) * line;
                    g.setColor(i == this.cursor ? ListMenu.highlightColor : ListMenu.headerColor);
                    g.fillRect(x, y, cell - 2, line - 2);
                    // Anchor 17 is TOP|HCENTER, centring each letter in its cell; 20 elsewhere is
                    // TOP|LEFT and 24 is TOP|RIGHT.
                    font.drawString(g, this.puzzle.charAsString(i), x + cell / 2 - 1, y + 2, 17);
                }
                // The score and the latest verdict share one small line above the bar.
                ListMenu.smallFont.drawString(g, "Score: " + this.score + "   " + this.verdict, 2, bottom - ListMenu.smallFont.getAscent() - 2, 20);
            }
            else
            {
                page.menu.paint(g, 0, bottom, width);
            }
        }
        this.paintBar(g, width, bottom);
    }

    /**
     * The status line, the two soft-key labels and the download, play and busy marks.
     */
    private void paintBar(Graphics g, int width, int top)
    {
        int half = this.barHeight / 2;
        this.status.paint(g, 0, top);
        g.setColor(0x102040);
        g.fillRect(0, top + half, width, half);
        String left = "Back";
        String right = "Select";
        int kind = this.page == null ? CONNECTING : this.page.kind;
        // The cases are checked in order, so a pending request overrides every page's labels with
        // Cancel and no right label.
        if (this.pendingRequest)
        {
            left = "Cancel";
            right = "";
        }
        else if (kind == CONNECTING)
        {
            left = "";
            right = "";
        }
        else if (kind == REVIEW)
        {
            right = "";
        }
        else if (kind == MESSAGE)
        {
            left = "";
            right = "OK";
        }
        else if (kind == QUESTION)
        {
            left = "No";
            right = "Yes";
        }
        else if (kind == MAIN)
        {
            left = "Exit";
        }
        else if (kind == CONCERT_FORM || kind == PROFILE_FORM)
        {
            // Delete appears exactly when keyPressed would delete rather than go back.
            left = this.fields[this.field].toString().length() > 0 ? "Delete" : "Back";
            right = "Send";
        }
        else if (kind == QUIZ)
        {
            right = "Menu";
        }
        int y = top + half + 2;
        this.barFont.drawString(g, left, 2, y, 20);
        this.barFont.drawString(g, right, width - 2, y, 24);
        g.setColor(0xFFFFFF);
        // The marks sit near the middle of the lower bar row: a down-pointing triangle for
        // alertState, a right-pointing one for readyState, and dots while a request is pending.
        int x = width / 2 - 14;
        if (this.alertState)
            g.fillTriangle(x, y, x + 8, y, x + 4, y + 6);
        if (this.readyState)
            g.fillTriangle(x + 12, y, x + 12, y + 8, x + 18, y + 4);
        if (this.pendingRequest)
            this.barFont.drawString(g, "...", x + 22, y, 20);
    }
}
