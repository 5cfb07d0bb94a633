import static org.junit.Assert.*;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The game's decoding of the compact image format, and its saved match
 */
public class PenaltyShootoutTest
{
    @BeforeClass
    public static void startGame() throws Exception
    {
        new GameAppTest().mainMenu();
    }

    /** A compact image: palette entries 0 black, 1 red, 2 blue; pixel (x, y) is entry (x + y) % 3 */
    private static byte[] compactImage(int width, int height, boolean transparent)
    {
        // Eight header bytes, three palette entries of three bytes, then one byte per pixel; only
        // the low bytes of width and height are set, so both stay under 256.
        byte[] src = new byte[8 + 9 + width * height];
        src[3] = (byte) width;
        src[5] = (byte) height;
        // 0x80 asks for entry 0 to be transparent.
        src[6] = (byte) ((transparent ? 0x80 : 0) | 8 << 3 | 3);
        src[7] = 3;
        // Palette entries start at byte 8: byte 11 is entry 1's first byte (red), byte 16 entry
        // 2's last (blue).
        src[11] = (byte) 0xFF;
        src[16] = (byte) 0xFF;
        for (int i = 0; i < width * height; i++)
        {
            // Row-major: pixel i is at x = i % width, y = i / width.
            src[17 + i] = (byte) ((i % width + i / width) % 3);
        }
        return src;
    }

    @Test
    public void createPngImageDecodesEveryPixelOfTheCompactFormat()
    {
        // 40 x 33 gives more than 255 bytes of rows, so both bytes of the stored length count.
        Image image = PenaltyShootout.createPngImage(compactImage(40, 33, true));
        assertEquals(40, image.getWidth());
        assertEquals(33, image.getHeight());
        int[] argb = new int[40 * 33];
        image.getRGB(argb, 0, 40, 0, 0, 40, 33);
        int[] colours = { 0x00000000, 0xFFFF0000, 0xFF0000FF };
        for (int i = 0; i < argb.length; i++)
        {
            // any fully transparent pixel counts as entry 0
            assertEquals("pixel " + i, colours[(i % 40 + i / 40) % 3], argb[i] >>> 24 == 0 ? 0 : argb[i]);
        }
    }

    @Test
    public void paletteEntryZeroIsOpaqueWithoutTheTransparencyFlag()
    {
        int[] argb = new int[1];
        PenaltyShootout.createPngImage(compactImage(4, 2, false)).getRGB(argb, 0, 1, 0, 0, 1, 1);
        // Entry 0 without the flag is opaque black.
        assertEquals(0xFF000000, argb[0]);
    }

    @Test
    public void restoringASavedMatchGivesBackTheSameState() throws Exception
    {
        PenaltyShootout game = GameAppTest.startOpenPlay(3);
        Gauge gauge = new Gauge(null, false, 100, 0);
        // Saved while paused, so the state cannot move between the save and the check.
        GameAppTest.press(BaseCanvas.optionsKey);
        byte[] saved = game.saveState(gauge);
        GameAppTest.press(BaseCanvas.optionsKey);
        GameAppTest.assertMatchGoesOn(game);
        GameAppTest.press(BaseCanvas.optionsKey);
        // Restored while paused, so saving again must give the same bytes.
        game.restoreState(saved, gauge);
        assertArrayEquals(saved, game.saveState(gauge));
        // Still paused, so the other soft key leaves the match.
        GameAppTest.press(-7);
        GameAppTest.waitForList(BaseCanvas.texts[11]);
    }
}
