/*
 * Tracks a guess-the-word puzzle. answer is the lowercased text, displayChars holds the letters
 * shown with '\0' as a blank, and revealed marks the positions the game uncovered rather than the
 * ones the player entered. revealRandom and cycleLetter fill in positions and report when no blank
 * is left, and countUnrevealed checks the shown letters against the answer.
 */
import java.util.Random;

final class WordPuzzle
{
    private String answer;
    private char[] displayChars;
    private boolean[] revealed;
    private int revealedCount;
    public int length;
    private Random random;

    public WordPuzzle(String text)
    {
        this.answer = text.toLowerCase();
        this.length = this.answer.length();
        this.displayChars = new char[this.length];
        this.revealed = new boolean[this.length];
        this.random = new Random();
    }

    public final void reset()
    {
        // Marks every position revealed and shows the whole answer, so afterwards hideChar blanks
        // nothing.
        for (int i = 0; i < this.answer.length(); i++)
        {
            this.revealed[i] = true;
            this.displayChars[i] = answer.charAt(i);
        }
        this.revealedCount = 0;
    }

    public final boolean revealRandom()
    {
        int index;

        // Tries random positions until one is unrevealed, so at least one must be unrevealed or
        // the loop never ends; the remainder lies in -(length-1) to length-1, so its absolute
        // value is a valid index, and a length of 0 makes the modulo throw.
        do
        {
            index = Math.abs(random.nextInt() % this.length);
        } while (this.revealed[index]);

        this.displayChars[index] = this.answer.charAt(index);
        this.revealed[index] = true;

        // search for a blank character, indicates
        // that the user hasn't solved the puzzle yet
        for (int i = 0; i < this.displayChars.length; i++)
        {
            if (this.displayChars[i] == '\0')
            {
                return false;
            }
        }

        return true;
    }

    public final String charAsString(int index)
    {
        return "" + this.displayChars[index];
    }

    public final void hideChar(int index)
    {
        if (!this.revealed[index])
        {
            displayChars[index] = '\0';
        }
    }

    /**
     * Returns -1 as soon as any shown letter differs from the answer, else the number of letters
     * the player filled in.
     */
    public final int countUnrevealed()
    {
        this.revealedCount = 0;
        for (int i = 0; i < this.displayChars.length; i++)
        {
            if (this.displayChars[i] != this.answer.charAt(i))
            {
                return -1;
            }

            if (!this.revealed[i])
            {
                this.revealedCount++;
            }
        }

        return this.revealedCount;
    }

    public final boolean cycleLetter(int index, int key)
    {
        this.displayChars[index] = nextVariant(key, this.displayChars[index]);

        // search for a blank character, indicates
        // that the user hasn't solved the puzzle yet
        for (int i = 0; i < this.displayChars.length; i++)
        {
            if (this.displayChars[i] == '\0')
            {
                return false;
            }
        }

        return true;
    }

    private char nextVariant(int key, char current)
    {
        // If current matches any variant but the last, the next one is returned; the last, a blank
        // or any other letter wraps to variants[0], e.g. for variants a, b, c: blank gives a, a
        // gives b, c gives a.
        char[] variants = MultiTapTextInput.keyMap[key];
        for(int i = 0; i < variants.length - 1; i++)
        {
            if (current == variants[i])
            {
                return variants[i + 1];
            }
        }
        return variants[0];
    }
}
