/*
 * Tests the shared-font text helpers and keypad cheat matching on the running program. A
 * class-level setup starts the emulator and waits for the main menu, so the static app, texts and
 * font exist. Wrapping tests check that each line fits the width and that the lines rejoin into
 * the original text. The cheat tests type keypad digits and expect each cheat's registration
 * index.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Text wrapping and measuring in the shared font, and cheat matching on the keypad
 */
public class BaseCanvasTest
{
    @BeforeClass
    public static void startGame() throws Exception
    {
        // The product canvas builds the font before the menu shows, so waiting for the menu makes
        // fontChars and fontHeight ready.
        new GameAppTest().mainMenu();
    }

    @Test
    public void wrapTextFillsLinesNoWiderThanTheWidth()
    {
        String text = "one two three four five six seven";
        // Adding " four" exceeds this width, so the first line must end at "three".
        int width = BaseCanvas.textWidth("one two three");
        String wrapped = BaseCanvas.wrapText(text, width);
        String[] lines = wrapped.split("\n");
        assertEquals("one two three", lines[0]);
        assertEquals(text, wrapped.replace('\n', ' '));
        int widest = 0;
        for (int i = 0; i < lines.length; i++)
        {
            assertTrue(lines[i], BaseCanvas.textWidth(lines[i]) <= width);
            widest = Math.max(widest, BaseCanvas.textWidth(lines[i]));
        }
        assertEquals(widest, BaseCanvas.textWidth(wrapped));
        assertEquals(lines.length * BaseCanvas.app.fontHeight, BaseCanvas.textHeight(wrapped));
    }

    @Test
    public void aWordWiderThanTheWidthStandsOnItsOwnLine()
    {
        // "extraordinary" is wider than "a b" but is never split, so it gets a line of its own.
        assertEquals("a\nextraordinary\nb", BaseCanvas.wrapText("a extraordinary b", BaseCanvas.textWidth("a b")));
    }

    @Test
    public void charactersWithoutAGlyphBecomeSpaces()
    {
        // The font covers only space through tilde, so é and the tab each become a space.
        assertEquals("caf  1", BaseCanvas.mapToFont("caf\u00e9\t1", BaseCanvas.app.fontChars));
        assertEquals(BaseCanvas.textWidth("caf  1"), BaseCanvas.textWidth(BaseCanvas.wrapText("caf\u00e9\t1", 176)));
    }

    /** Types the keys; returns what the last one matched */
    private static int type(String keys)
    {
        int match = -1;
        for (int i = 0; i < keys.length(); i++)
        {
            assertEquals(-1, match);
            match = BaseCanvas.matchCheat(keys.charAt(i));
        }
        return match;
    }

    @Test
    public void cheatsMatchTheirKeypadSpellingAtTheEndOfTheTypedKeys()
    {
        // The game registers bscheatft first, bscheatht second, ... bscheatc2 eighth, bscheatc1 last.
        assertEquals(0, type("0" + "272432838"));
        assertEquals("the keys are forgotten after a match", -1, BaseCanvas.matchCheat('8'));
        // The leading "99" checks that only the end of the typed keys must match.
        assertEquals(1, type("99" + "272432848"));
        // b-s-c-h-e-a-t-c spells 27243282, and the digit 2 stays 2.
        assertEquals("a digit is its own key", 7, type("272432822"));
        assertEquals(8, type("272432821"));
        assertEquals("one key off", -1, type("272432839"));
    }
}
