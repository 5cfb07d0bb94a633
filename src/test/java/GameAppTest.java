import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Each job from the main menu, played on the real program: GameApp started headless as the
 * emulator does, keys sent to the real canvases, choices made on the real lists.
 */
public class GameAppTest
{
    /**
     * Static: the emulator runs one MIDlet for the whole test run, shared by all test classes.
     */
    static GameApp app;

    static DisplayAccess display;

    /** Starts the emulator unless GameApp runs, and waits for the main menu */
    @Before
    public void mainMenu() throws Exception
    {
        // Starts once; later tests reuse the running program. After Exit the current MIDlet is no
        // longer GameApp, so the next test starts it again.
        if (!(MIDletBridge.getCurrentMIDlet() instanceof GameApp))
        {
            Headless.main(new String[] { "--usesystemclassloader", "GameApp" });
        }
        app = (GameApp) MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess(app).getDisplayAccess();
        // Returns once the start-up load has finished.
        waitForList(BaseCanvas.texts[11]);
    }

    /** Waits until the current screen is a List with the given title */
    static List waitForList(String title) throws InterruptedException
    {
        // 800 tries of 50 ms: up to 40 seconds.
        for (int i = 0; i < 800; i++)
        {
            Displayable current = display.getCurrent();
            if (current instanceof List && title.equals(current.getTitle()))
            {
                return (List) current;
            }
            Thread.sleep(50);
        }
        fail("no list " + title + ", showing " + display.getCurrent());
        return null;
    }

    /** Chooses the entry of the current list with the given label */
    static void choose(String title, String label) throws InterruptedException
    {
        List list = waitForList(title);
        for (int i = 0; i < list.size(); i++)
        {
            if (list.getString(i).equals(label))
            {
                list.setSelectedIndex(i, true);
                // Selecting alone notifies nobody; the select command is delivered as an implicit
                // list delivers it.
                display.commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        fail("no entry " + label + " in " + title);
    }

    static boolean menuOffers(String label) throws InterruptedException
    {
        List menu = waitForList(BaseCanvas.texts[11]);
        for (int i = 0; i < menu.size(); i++)
        {
            if (menu.getString(i).equals(label))
            {
                return true;
            }
        }
        return false;
    }

    static void press(int keyCode) throws InterruptedException
    {
        display.keyPressed(keyCode);
        // Holds the key for 100 ms before releasing it.
        Thread.sleep(100);
        display.keyReleased(keyCode);
    }

    static void type(String keys) throws InterruptedException
    {
        for (int i = 0; i < keys.length(); i++)
        {
            // Characters are sent as key codes, so '0' to '9' are the number keys.
            press(keys.charAt(i));
        }
    }

    /** Starts a match for the side from the main menu and waits until the game shows */
    static PenaltyShootout startMatch(int side) throws InterruptedException
    {
        choose(BaseCanvas.texts[11], BaseCanvas.texts[12]);
        List teams = waitForList(BaseCanvas.texts[18]);
        // The side is the index in the team list, 4 being the computer match.
        teams.setSelectedIndex(side, true);
        display.commandAction(List.SELECT_COMMAND, teams);
        // Up to 30 seconds for the match to load.
        for (int i = 0; i < 600 && !(display.getCurrent() instanceof PenaltyShootout); i++)
        {
            Thread.sleep(50);
        }
        return (PenaltyShootout) display.getCurrent();
    }

    /** Starts a match and plays through the introduction and kick-off into open play */
    static PenaltyShootout startOpenPlay(int side) throws InterruptedException
    {
        PenaltyShootout game = startMatch(side);
        for (int i = 0; i < 150 && !game.isInPlay(); i++)
        {
            // Presses 5 until open play, up to 150 times.
            press(Canvas.KEY_NUM5);
            Thread.sleep(150);
        }
        assertTrue("open play", game.isInPlay());
        return game;
    }

    /** Fails unless the match state changes within 300 ms: the game loop runs */
    static void assertMatchGoesOn(PenaltyShootout game) throws InterruptedException
    {
        Gauge gauge = new Gauge(null, false, 100, 0);
        // The saved bytes serve as a picture of the match state.
        byte[] before = game.saveState(gauge);
        Thread.sleep(300);
        assertFalse("the match goes on", Arrays.equals(before, game.saveState(gauge)));
    }

    @Test
    public void startsAndShowsTheMainMenu() throws Exception
    {
        List menu = waitForList(BaseCanvas.texts[11]);
        assertEquals(BaseCanvas.texts[12], menu.getString(0));
        assertEquals(BaseCanvas.texts[17], menu.getString(menu.size() - 1));
        assertNotNull(app.menuSound);
    }

    /**
     * Full time by cheat: the full-time message, the result screen counting up, then the main
     * menu, with nothing to continue
     */
    static void endByFullTime() throws InterruptedException
    {
        // The cheat is typed while paused; resuming lets it end the match.
        press(BaseCanvas.optionsKey);
        type("272432838");
        press(BaseCanvas.optionsKey);
        // A match left outside open play deletes the save.
        assertFalse(menuOffers(BaseCanvas.texts[13]));
    }

    @Test
    public void newGamePlaysToTheResultScreenAndBackToTheMenu() throws Exception
    {
        startOpenPlay(0);
        endByFullTime();
    }

    @Test
    public void computerMatchPlaysToTheResultScreenAndBackToTheMenu() throws Exception
    {
        PenaltyShootout game = startOpenPlay(4);
        // the two sides play on their own for a while
        Thread.sleep(5000);
        assertMatchGoesOn(game);
        endByFullTime();
    }

    @Test
    public void pauseStopsTheMatchAndCheatsWorkOnlyWhilePaused() throws Exception
    {
        PenaltyShootout game = startOpenPlay(1);
        // Typed while not paused, so nothing matches.
        type("272432848");
        Thread.sleep(300);
        assertTrue("a cheat typed in play does nothing", game.isInPlay());
        press(BaseCanvas.optionsKey);
        byte[] paused = game.saveState(new Gauge(null, false, 100, 0));
        Thread.sleep(300);
        // While paused the match state does not change.
        assertArrayEquals("paused", paused, game.saveState(new Gauge(null, false, 100, 0)));
        type("272432848");
        press(BaseCanvas.optionsKey);
        Thread.sleep(300);
        assertFalse("half time", game.isInPlay());
        press(BaseCanvas.optionsKey);
        // -7 is the other soft key while optionsKey is -6: it leaves the paused match.
        press(-7);
        waitForList(BaseCanvas.texts[11]);
    }

    @Test
    public void leavingInPlaySavesAndContinueGoesOn() throws Exception
    {
        PenaltyShootout game = startOpenPlay(2);
        press(BaseCanvas.optionsKey);
        // Leaving in open play saves the match.
        press(-7);
        choose(BaseCanvas.texts[11], BaseCanvas.texts[13]);
        // Continue shows the same game canvas again.
        for (int i = 0; i < 600 && display.getCurrent() != game; i++)
        {
            Thread.sleep(50);
        }
        Thread.sleep(300);
        assertTrue(game.isInPlay());
        // Leaving outside open play ends the saved match.
        press(BaseCanvas.optionsKey);
        type("272432848");
        press(BaseCanvas.optionsKey);
        Thread.sleep(300);
        press(BaseCanvas.optionsKey);
        press(-7);
        assertFalse(menuOffers(BaseCanvas.texts[13]));
    }

    @Test
    public void soundEntryTogglesSound() throws Exception
    {
        // Sound is on at start, so the entry reads texts[14]; two toggles leave it as it was.
        choose(BaseCanvas.texts[11], BaseCanvas.texts[14]);
        assertFalse(BaseCanvas.soundEnabled);
        assertTrue(menuOffers(BaseCanvas.texts[15]));
        choose(BaseCanvas.texts[11], BaseCanvas.texts[15]);
        assertTrue(BaseCanvas.soundEnabled);
        assertTrue(menuOffers(BaseCanvas.texts[14]));
    }

    @Test
    public void helpShowsThePowerUpsAndGoesBack() throws Exception
    {
        choose(BaseCanvas.texts[11], BaseCanvas.texts[16]);
        for (int i = 0; i < 100 && !(display.getCurrent() instanceof Form); i++)
        {
            Thread.sleep(50);
        }
        Form help = (Form) display.getCurrent();
        // Four icon and caption pairs: eight items, item 1 the first caption.
        assertEquals(8, help.size());
        assertEquals(BaseCanvas.texts[21], ((StringItem) help.get(1)).getText());
        // the form's one command, as its soft key offers it
        CommandUI back = (CommandUI) display.getCurrentUI().getCommandsUI().elementAt(0);
        display.commandAction(back.getCommand(), help);
        waitForList(BaseCanvas.texts[11]);
    }

    @Test
    public void exitEndsTheMIDlet() throws Exception
    {
        choose(BaseCanvas.texts[11], BaseCanvas.texts[17]);
        Thread.sleep(500);
        // After Exit the emulator no longer reports this MIDlet.
        assertNotSame(app, MIDletBridge.getCurrentMIDlet());
    }
}
