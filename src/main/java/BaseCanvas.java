import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

/**
 * Framework canvas with two roles: the product canvas (loading screen, menus, saving) and the
 * base of the game canvas, which fills the hooks below.
 */
public class BaseCanvas extends Canvas implements Runnable, CommandListener {

    /**
     * Set by GameApp.startApp before any canvas is built; the constructors, the font and the menus
     * all read it.
     */
    public static GameApp app;

    /** Texts, one a line of /texts.txt */
    public static String[] texts;

    public static boolean soundEnabled;

    /** Key that pauses a match: the left soft key */
    public static int optionsKey = -6;

    /** Registered cheat codes */
    private static Vector cheats = new Vector();

    /** Keys typed so far, as characters */
    private static StringBuffer typedKeys = new StringBuffer();

    private static Random random = new Random();

    /** Record store that holds a match left in open play */
    private static final String SAVE_STORE = "match";

    /** The game, on the product canvas */
    public BaseCanvas game;

    /** Colours of the default progress bar */
    public int bgColor;

    public int frameColor;

    public int scale;

    /** Power-up icons shown on the help screen */
    public Image[] firstFrames;

    public boolean paused;

    public boolean paintPending;

    /** 0 loading screen, 2 the game */
    public int screenMode;

    /** Told of doneCommand when the game leaves a match */
    public CommandListener listener;

    public Command doneCommand;

    public int totalScore;

    /** Progress of the pending load, repainted as it changes */
    private Gauge loadingGauge = new Gauge(null, false, 100, 0)
    {
        // The gauge is never shown itself: paint draws its value as the progress bar, so each
        // change repaints the loading screen.
        public void setValue(int value)
        {
            super.setValue(value);
            repaint();
        }
    };

    /**
     * Pending load: 1 start-up, 2 new match, 3 continue
     */
    private int loadTask;

    /** Side of a new match: 0-3 the user's kit, 4 two computer sides */
    private int matchSide;

    /**
     * Rebuilt on each return to the menu; commandAction tells menus apart by identity, so only the
     * list now shown is matched.
     */
    private List mainMenu;

    private List teamMenu;

    /** Whether the main menu offers Continue */
    private boolean canContinue;

    /**
     * The game: a full-screen canvas
     */
    public BaseCanvas()
    {
        // Both canvases take the whole screen, since the product constructor calls this one too.
        setFullScreenMode(true);
    }

    /**
     * The product canvas: builds the shared font in the palette's colours and becomes the game's
     * listener
     */
    public BaseCanvas(BaseCanvas game, boolean soundOn, boolean customDigits, int[] palette)
    {
        this();
        this.game = game;
        soundEnabled = soundOn;
        // Static state: app and texts must be set before this constructor runs, as buildFont and
        // the Back command read them.
        app.customDigits = customDigits;
        buildFont(palette);
        doneCommand = new Command(texts[20], Command.BACK, 1);
        // The game leaves a match by calling this listener with doneCommand and itself, which
        // commandAction recognises as d == game.
        game.listener = this;
        game.doneCommand = doneCommand;
        // The first showNotify then starts the start-up load on its own thread.
        loadTask = 1;
    }

    /**
     * One glyph per printable ASCII character, drawn with the device font in palette[0] over a
     * one-pixel palette[1] shadow on a transparent ground
     */
    private static void buildFont(int[] palette)
    {
        Font font = Font.getDefaultFont();
        // One row more than the device font, for the shadow; each glyph is likewise one column
        // wider.
        app.fontHeight = font.getHeight() + 1;
        app.fontChars = new String[95];
        app.fontImages = new Image[95];
        for (int i = 0; i < 95; i++)
        {
            char c = (char) (' ' + i);
            int w = font.charWidth(c) + 1;
            int h = app.fontHeight;
            // Black on white gives the glyph's shape; the shadow is that shape one pixel down and right.
            Image shape = Image.createImage(w, h);
            Graphics g = shape.getGraphics();
            g.setColor(0x00FFFFFF);
            g.fillRect(0, 0, w, h);
            g.setColor(0);
            g.setFont(font);
            g.drawChar(c, 0, 0, Graphics.LEFT | Graphics.TOP);
            int[] rgb = new int[w * h];
            // The glyph image is opaque white with dark ink, so the low (blue) byte below 0x80 is
            // taken as ink.
            shape.getRGB(rgb, 0, w, 0, 0, w, h);
            int[] argb = new int[w * h];
            for (int p = 0; p < argb.length; p++)
            {
                // Ink wins over shadow; a pixel that is neither stays 0, fully transparent.
                if ((rgb[p] & 0xFF) < 0x80)
                {
                    argb[p] = 0xFF000000 | palette[0];
                } else if (p >= w && p % w > 0 && (rgb[p - w - 1] & 0xFF) < 0x80)
                {
                    argb[p] = 0xFF000000 | palette[1];
                }
            }
            // One character per glyph string, so glyphIndex finds exactly one glyph for each
            // printable ASCII character.
            app.fontChars[i] = String.valueOf(c);
            app.fontImages[i] = Image.createRGBImage(argb, w, h, true);
        }
    }

    /**
     * Index of the glyph that draws the character, or -1
     */
    private static int glyphIndex(char c, String[] chars)
    {
        // Linear search; the first glyph string that holds the character wins.
        for (int i = 0; i < chars.length; i++)
        {
            if (chars[i].indexOf(c) != -1)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Each character becomes the first character of the glyph string that holds it; a character
     * no glyph holds becomes a space
     */
    public static String mapToFont(String text, String[] chars)
    {
        StringBuffer mapped = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            int glyph = glyphIndex(text.charAt(i), chars);
            // With the shared font this keeps printable ASCII and turns everything else, including
            // tabs and accented letters, into spaces.
            mapped.append(glyph == -1 ? ' ' : chars[glyph].charAt(0));
        }
        return mapped.toString();
    }

    /**
     * Width in pixels of one line
     */
    private static int lineWidth(String line)
    {
        int width = 0;
        for (int i = 0; i < line.length(); i++)
        {
            int glyph = glyphIndex(line.charAt(i), app.fontChars);
            if (glyph != -1)
            {
                // A character without a glyph adds no width.
                width += app.fontImages[glyph].getWidth();
            }
        }
        return width;
    }

    /**
     * The parts of the text between the delimiters
     */
    private static String[] split(String text, char delimiter)
    {
        Vector parts = new Vector();
        int start = 0;
        // Text without the delimiter gives one part; two delimiters in a row give an empty part,
        // so the result is never empty.
        for (int end = text.indexOf(delimiter); end != -1; end = text.indexOf(delimiter, start))
        {
            parts.addElement(text.substring(start, end));
            start = end + 1;
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Maps the text, then breaks it at spaces into lines no wider than width pixels
     */
    public static String wrapText(String text, int width)
    {
        // Mapped first, so the widths measured are those of what is drawn. Greedy: each word goes
        // on the current line if the line stays within width.
        String[] words = split(mapToFont(text, app.fontChars), ' ');
        StringBuffer wrapped = new StringBuffer();
        String line = words[0];
        for (int i = 1; i < words.length; i++)
        {
            // A single word wider than width is never split; it stands alone on its line.
            if (lineWidth(line + " " + words[i]) > width)
            {
                wrapped.append(line).append('\n');
                line = words[i];
            } else
            {
                line = line + " " + words[i];
            }
        }
        return wrapped.append(line).toString();
    }

    /**
     * Width in pixels of the widest line
     */
    public static int textWidth(String text)
    {
        int width = 0;
        String[] lines = split(text, '\n');
        for (int i = 0; i < lines.length; i++)
        {
            width = Math.max(width, lineWidth(lines[i]));
        }
        return width;
    }

    /**
     * Height in pixels: lines x font height
     */
    public static int textHeight(String text)
    {
        // A trailing newline counts as one more, empty, line.
        return split(text, '\n').length * app.fontHeight;
    }

    /**
     * Draws the lines from y down; with HCENTER in anchor each line is centred on x, else starts at x
     */
    public void drawFontText(Graphics g, String text, Image[] glyphs, int x, int y, int anchor)
    {
        String[] lines = split(text, '\n');
        for (int l = 0; l < lines.length; l++)
        {
            // Only HCENTER is checked: any other horizontal anchor starts the line at x, and y is
            // always the top of the first line.
            int lineX = (anchor & Graphics.HCENTER) != 0 ? x - lineWidth(lines[l]) / 2 : x;
            for (int i = 0; i < lines[l].length(); i++)
            {
                int glyph = glyphIndex(lines[l].charAt(i), app.fontChars);
                if (glyph != -1)
                {
                    // glyphs is indexed like app.fontChars, so any other glyph set must hold its
                    // images in the same order.
                    g.drawImage(glyphs[glyph], lineX, y + l * app.fontHeight, Graphics.LEFT | Graphics.TOP);
                    lineX += glyphs[glyph].getWidth();
                }
            }
        }
    }

    /**
     * The index matchCheat returns is the order of registration.
     */
    public static void registerCheat(String code)
    {
        cheats.addElement(code);
    }

    /**
     * Keeps the key typed; returns the index of the cheat whose keypad spelling the typed keys end
     * with, and forgets them; -1 otherwise
     */
    public static int matchCheat(int keyCode)
    {
        // Keys are kept as characters, so the number keys arrive as '0' to '9'. Keys build up
        // until some cheat matches.
        typedKeys.append((char) keyCode);
        String typed = typedKeys.toString();
        for (int i = 0; i < cheats.size(); i++)
        {
            // Only the end of the typed keys counts, so earlier keys never stop a match; on
            // several matches the first registered wins.
            if (typed.endsWith(keypadSpelling((String) cheats.elementAt(i))))
            {
                typedKeys.setLength(0);
                return i;
            }
        }
        return -1;
    }

    /**
     * The keys that spell the code on a phone keypad; a digit is its own key
     */
    private static String keypadSpelling(String code)
    {
        // Keys 2 to 9. Anything not in these lower-case groups stays as it is: "abc1" spells 2221.
        String[] keys = { "abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz" };
        StringBuffer spelling = new StringBuffer();
        for (int i = 0; i < code.length(); i++)
        {
            char c = code.charAt(i);
            for (int key = 0; key < keys.length; key++)
            {
                if (keys[key].indexOf(c) != -1)
                {
                    c = (char) ('2' + key);
                }
            }
            spelling.append(c);
        }
        return spelling.toString();
    }

    /**
     * The whole stream
     */
    public static byte[] readStream(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer))
        {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * 0 to max - 1
     */
    public int randomInt(int max)
    {
        // max must be positive.
        return random.nextInt(max);
    }

    public void vibrate(int strength, int millis)
    {
        Display.getDisplay(app).vibrate(millis);
    }

    /**
     * Default progress bar
     */
    public void paintProgress(Graphics g, int progress)
    {
        g.setColor(bgColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(frameColor);
        // Frame 20 px in from each side, fill 2 px inside it. At 176 px wide and progress 50 the
        // fill is (176 - 44) * 50 / 100 = 66 px; progress over 100 runs past the frame.
        g.drawRect(20, getHeight() / 2 - 6, getWidth() - 41, 11);
        g.fillRect(22, getHeight() / 2 - 4, (getWidth() - 44) * progress / 100, 8);
    }

    /** Product canvas hook: load its images */
    public void loadImages(Gauge gauge)
    {
    }

    /** Product canvas hook: finish the start-up load */
    public void finishLoading(Gauge gauge)
    {
    }

    /** Game hook: assets loaded once at start-up */
    public void loadLevelAssets(Gauge gauge)
    {
    }

    /** Game hook: set up a new match for the side */
    public void startMatch(int side, Gauge gauge)
    {
    }

    /** Game hook: load a saved match */
    public void restoreState(byte[] data, Gauge gauge)
    {
    }

    /** Game hook: the match as bytes */
    public byte[] saveState(Gauge gauge)
    {
        return null;
    }

    /** Game hook: whether the match is in open play */
    public boolean isInPlay()
    {
        return false;
    }

    /** Game hook: release the pitch tiles */
    public void clearTiles()
    {
    }

    /** Game hook: play a sound */
    public void playSound(Object sound)
    {
    }

    public void paint(Graphics g)
    {
        // Only the loading screen is drawn here; the game draws its own screens.
        if (screenMode == 0)
        {
            paintProgress(g, loadingGauge.getValue());
        }
    }

    /**
     * Loading screen shown: runs the pending load on a thread
     */
    public void showNotify()
    {
        // Pausing and resuming in a match also go through showNotify; nothing starts unless a load
        // is pending.
        if (loadTask != 0)
        {
            new Thread(this).start();
        }
    }

    /**
     * Runs the pending load, then shows the next screen
     */
    public void run()
    {
        int task = loadTask;
        // Cleared before the work, so a showNotify during the load cannot start a second thread
        // for the same task.
        loadTask = 0;
        if (task == 1)
        {
            // The game's assets load before this canvas's images, and finishLoading runs last.
            game.loadLevelAssets(loadingGauge);
            loadImages(loadingGauge);
            finishLoading(loadingGauge);
            loadingGauge.setValue(100);
            showMainMenu();
            return;
        }
        if (task == 2)
        {
            game.startMatch(matchSide, loadingGauge);
        } else if (task == 3)
        {
            // A store that has gone by now passes null to restoreState.
            game.restoreState(readSavedMatch(), loadingGauge);
        } else
        {
            return;
        }
        game.paused = false;
        game.screenMode = 2;
        // Mode 2 makes keyPressed act; the game starts unpaused.
        Display.getDisplay(app).setCurrent(game);
    }

    /**
     * The saved match, or null
     */
    private static byte[] readSavedMatch()
    {
        try
        {
            // false: a missing store throws rather than being created, and reads as no saved
            // match.
            RecordStore store = RecordStore.openRecordStore(SAVE_STORE, false);
            // The store is deleted before every save, so the one record there always has id 1.
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e)
        {
            return null;
        }
    }

    private void showMainMenu()
    {
        // Must agree with the entries below: commandAction shifts the indices when Continue is
        // absent.
        canContinue = readSavedMatch() != null;
        mainMenu = new List(texts[11], List.IMPLICIT);
        mainMenu.append(texts[12], null);
        if (canContinue)
        {
            mainMenu.append(texts[13], null);
        }
        // The label shows the present setting: texts[14] while sound is on, texts[15] while off.
        mainMenu.append(texts[soundEnabled ? 14 : 15], null);
        mainMenu.append(texts[16], null);
        mainMenu.append(texts[17], null);
        mainMenu.setCommandListener(this);
        Display.getDisplay(app).setCurrent(mainMenu);
    }

    /**
     * Shows the loading screen for the given task
     */
    private void startLoading(int task)
    {
        loadingGauge.setValue(0);
        loadTask = task;
        Display.getDisplay(app).setCurrent(this);
    }

    /**
     * Menu choices, and doneCommand when the game leaves a match
     */
    public void commandAction(Command c, Displayable d)
    {
        if (d == mainMenu)
        {
            int choice = mainMenu.getSelectedIndex();
            // Without Continue the entries after New game move up by one.
            int action = choice > 0 && !canContinue ? choice + 1 : choice;
            // Actions: 0 new game, 1 continue, 2 sound, 3 help, 4 exit. Without Continue, entry 1
            // (sound) becomes action 2.
            if (action == 2)
            {
                soundEnabled = !soundEnabled;
                // Relabelled in place, so the same list stays shown.
                mainMenu.set(choice, texts[soundEnabled ? 14 : 15], null);
            }
            game.playSound(app.menuSound);
            if (action == 0)
            {
                teamMenu = new List(texts[18], List.IMPLICIT);
                // Entries 0-3 are the kits and entry 4 the computer match, matching the indices of
                // matchSide.
                for (int i = 0; i < 4; i++)
                {
                    teamMenu.append(app.teamNames[i], null);
                }
                teamMenu.append(texts[19], null);
                teamMenu.setCommandListener(this);
                Display.getDisplay(app).setCurrent(teamMenu);
            } else if (action == 1)
            {
                startLoading(3);
            } else if (action == 3)
            {
                Form help = new Form(texts[16]);
                for (int i = 0; i < 4; i++)
                {
                    // Needs four icons and captions texts[21] to texts[24]: eight items, icon then
                    // caption.
                    help.append(firstFrames[i]);
                    help.append(texts[21 + i]);
                }
                // Back from help reaches commandAction with the form, which matches no branch and
                // ends at the main menu.
                help.addCommand(doneCommand);
                help.setCommandListener(this);
                Display.getDisplay(app).setCurrent(help);
            } else if (action == 4)
            {
                app.notifyDestroyed();
            }
            return;
        }
        if (d == teamMenu)
        {
            matchSide = teamMenu.getSelectedIndex();
            startLoading(2);
            return;
        }
        if (d == game)
        {
            // A match left in open play is kept; any other ends the saved match.
            try
            {
                // Deleted first, so an older save never outlives a later match; a missing store is
                // ignored.
                RecordStore.deleteRecordStore(SAVE_STORE);
            } catch (Exception e)
            {
            }
            if (game.isInPlay())
            {
                try
                {
                    // Any failure while saving leaves no save, and the menu then offers no
                    // Continue.
                    byte[] data = game.saveState(loadingGauge);
                    RecordStore store = RecordStore.openRecordStore(SAVE_STORE, true);
                    store.addRecord(data, 0, data.length);
                    store.closeRecordStore();
                } catch (Exception e)
                {
                }
            }
            game.clearTiles();
        }
        // Leaving a match or help ends here, with Continue worked out afresh.
        showMainMenu();
    }

    /**
     * In a match: the options key pauses and resumes; while paused the other soft key leaves
     */
    public void keyPressed(int keyCode)
    {
        // Keys act only in a match; run sets mode 2 when a match starts.
        if (screenMode != 2)
        {
            return;
        }
        if (keyCode == optionsKey)
        {
            paused = !paused;
            if (paused)
            {
                // Pausing and resuming go through hideNotify and showNotify, as when the screen is
                // hidden and shown again.
                hideNotify();
                repaint();
            } else
            {
                showNotify();
            }
        } else if (paused && keyCode == (optionsKey == -6 ? -7 : -6))
        {
            listener.commandAction(doneCommand, this);
        }
    }
}
