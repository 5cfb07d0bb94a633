import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: reads the texts, team names and background, then shows the product canvas, which
 * loads the game and opens the main menu.
 */
public class GameApp extends MIDlet {

    /** Sound played on each menu choice, set by the game */
    public Object menuSound;

    /** Whether the game reads its digits from /nums.mbi instead of the shared font */
    public boolean customDigits;

    /** Shared font: the characters each glyph draws */
    public String[] fontChars;

    /** Shared font: the glyph images */
    public Image[] fontImages;

    /**
     * One pixel taller than the device font, for the glyph shadow.
     */
    public int fontHeight;

    public Image backgroundImage;

    /** Team names in kit colour order 0-3 */
    public String[] teamNames;

    protected void startApp()
    {
        // Only the first call starts the game; a resume after pauseApp keeps the current screen.
        if (BaseCanvas.app == this)
        {
            return;
        }
        // Set before the texts and the product canvas, whose constructor reads app and texts.
        BaseCanvas.app = this;
        BaseCanvas.texts = readLines("/texts.txt");
        teamNames = readLines("/teams.txt");
        try
        {
            // Without the image backgroundImage stays null.
            backgroundImage = Image.createImage("/background.png");
        } catch (IOException e)
        {
        }
        Display.getDisplay(this).setCurrent(new CocaColaSoccer());
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }

    /**
     * The lines of a UTF-8 resource
     */
    private String[] readLines(String name)
    {
        Vector lines = new Vector();
        try
        {
            String text = new String(BaseCanvas.readStream(getClass().getResourceAsStream(name)), "UTF-8");
            int start = 0;
            int end;
            // Only lines ending in '\n' are kept, so text after the last newline is dropped; a
            // '\r' before the newline stays in the line.
            while ((end = text.indexOf('\n', start)) != -1)
            {
                lines.addElement(text.substring(start, end));
                start = end + 1;
            }
        } catch (IOException e)
        {
        }
        // A failed read gives no lines.
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
