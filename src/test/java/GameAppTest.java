import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class GameAppTest
{
    static GameApp app;

    static DisplayAccess display;

    @BeforeClass
    public static void startEmulator() throws Exception
    {
        if (MIDletBridge.getCurrentMIDlet() == null)
        {
            Headless.main(new String[] { "--usesystemclassloader", "GameApp" });
        }
        app = (GameApp) MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess(app).getDisplayAccess();
    }

    /** Waits until the current screen is a List with the given title */
    static List waitForList(String title) throws InterruptedException
    {
        for (int i = 0; i < 300; i++)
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

    @Test
    public void startsAndShowsTheMainMenu() throws Exception
    {
        List menu = waitForList(BaseCanvas.texts[11]);
        assertEquals(BaseCanvas.texts[12], menu.getString(0));
        assertEquals(BaseCanvas.texts[17], menu.getString(menu.size() - 1));
        assertNotNull(app.menuSound);
    }
}
