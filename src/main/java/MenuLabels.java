/**
 * Holds fixed menu label arrays as static constants, filled once when the class loads; the artist
 * and letter menus begin with a "*" entry ahead of their labels.
 */
final class MenuLabels
{
    public static final String[] mainMenu;
    public static final String[] artistMenu;
    public static final String[] settingsMenu;
    public static final String[] letterMenu;
    public static final String[] quizMenu;
    public static final String[] nextMenu;
    
    static {
        artistMenu = new String[] { "*", "Artist Page", "Get Artist Update", "Get More Tones By This Artist" };
        settingsMenu = new String[] { "Text Message Preferences", "Personal Settings", "View/Delete Alerts", "Unsubscribe" };
        letterMenu = new String[] { "*", "Skip", "Delete Letter" };
        quizMenu = new String[] { "Reveal Answer", "Next" };
        nextMenu = new String[] { "Next" };
        mainMenu = new String[] { "CHARTS", "NEWS & REVIEWS", "ARTISTS", "CONCERTS", "GAMES", "MY TUNEWAVE" };
    }
}
