/*
 * Plays the quiz screen by multi-tap: typing answer letters, scoring, moving to the next question
 * through the quiz menu, and using the letter menu's delete and reveal entries. RIGHT commits each
 * letter, so the next press of the same key starts a new letter instead of cycling the last one.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class QuizTest
{
    /** Types "nov" then the given keys for the fourth letter of "nova". */
    private static void type(int... last)
    {
        // On a phone keypad, 6 pressed twice gives n and three times gives o, and 8 pressed three
        // times gives v. Key 2 once gives a, while key 3 holds none of a's letters.
        Midlet.keys('6', '6', Midlet.RIGHT, '6', '6', '6', Midlet.RIGHT, '8', '8', '8', Midlet.RIGHT);
        Midlet.keys(last);
    }

    @Test
    public void rightAnswerScoresThenNextAsksTheNextQuestion() throws Exception
    {
        Midlet.open(new int[] {4}, MainScreen.QUIZ);
        MainScreen screen = Midlet.screen;
        type('2');
        // The right answer scores 4 here. The wrong one in the next test leaves the score at 0.
        assertEquals(4, screen.score);
        Midlet.keys(Midlet.RIGHT_SOFT);
        Midlet.waitFor(MainScreen.QUIZ_MENU);
        Midlet.choose(1);
        Midlet.waitFor(MainScreen.QUIZ);
        // Item 1 of the quiz menu moves on to the next question, index 1.
        assertEquals(1, screen.question);
    }

    @Test
    public void wrongLetterDeleteAndRevealFollowTheRules() throws Exception
    {
        Midlet.open(new int[] {4}, MainScreen.QUIZ);
        MainScreen screen = Midlet.screen;
        type('3');
        assertEquals("Wrong", screen.verdict);
        assertEquals(0, screen.score);
        Midlet.keys(Midlet.RIGHT_SOFT);
        Midlet.waitFor(MainScreen.QUIZ_MENU);
        Midlet.choose(1);
        Midlet.waitFor(MainScreen.QUIZ);
        Midlet.keys('7', Midlet.FIRE);
        Midlet.waitFor(MainScreen.LETTER_MENU);
        Midlet.choose(2);
        // After item 2 of the letter menu, the first place holds character 0, in place of the 7
        // typed into it.
        assertEquals("\0", screen.puzzle.charAsString(0));
        Midlet.keys(Midlet.RIGHT_SOFT);
        Midlet.waitFor(MainScreen.QUIZ_MENU);
        Midlet.choose(0);
        Midlet.keys(Midlet.FIRE);
        Midlet.waitFor(MainScreen.LETTER_MENU);
        // Back through quiz menu item 0, item 2 of the letter menu this time shows the whole
        // answer, which is read back place by place.
        Midlet.choose(2);
        StringBuffer shown = new StringBuffer();
        for (int i = 0; i < screen.puzzle.length; i++)
            shown.append(screen.puzzle.charAsString(i));
        assertEquals("pines", shown.toString());
    }
}
