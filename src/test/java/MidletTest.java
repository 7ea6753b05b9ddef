/*
 * Each test drives the MIDlet with key presses and then reads the current screen's title and rows
 * back through Phone; all tests share the one MIDlet started before the class, and every test ends
 * back on the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The MIDlet starts in MicroEmulator and its menus work, driven by key codes. */
public class MidletTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start("target/chess.jad");
    }

    @Test
    public void reachesTheMainMenu() throws Exception
    {
        assertEquals("Play", Phone.lines()[0]);
        // Seven rows; Phone.exit relies on this when it selects row 6 as Exit.
        assertEquals(7, Phone.lines().length);
    }

    @Test
    public void settingSurvivesARestart() throws Exception
    {
        Phone.select(2);
        Phone.select(1);
        // A row holds a label and a value separated by "\r", so toggling row 1 of the settings
        // list leaves the value 1 at its end.
        assertTrue(Phone.lines()[1].endsWith("\r1"));
        Phone.key(Phone.SOFT_RIGHT);
        Phone.exit();
        Phone.restart();
        Phone.select(2);
        // The restart keeps the record stores, so the saved value 1 is read back.
        assertEquals(Phone.string(142) + "\r1", Phone.lines()[1]);
        // Selecting the row once more changes the stored setting again before the test leaves.
        Phone.select(1);
        Phone.key(Phone.SOFT_RIGHT);
    }

    @Test
    public void languageSwitchShowsRussian() throws Exception
    {
        Phone.select(2);
        Phone.select(3);
        // Row 3 of the settings list picks the language and row 1 of the next list picks the
        // second language; row 0 is picked later to switch back.
        Phone.select(1);
        Phone.waitFor("Russian settings", () -> "Настройки".equals(Phone.title()));
        assertEquals("Язык", Phone.lines()[3]);
        Phone.select(3);
        Phone.select(0);
        Phone.waitFor("English settings", () -> "Settings".equals(Phone.title()));
        Phone.key(Phone.SOFT_RIGHT);
    }

    @Test
    public void highScoreTableOpens() throws Exception
    {
        Phone.select(3);
        assertEquals(Phone.get(Phone.app(), "highScores"), Phone.screen());
        assertEquals("High scores", Phone.title());
        // The table's first row already holds a name and a score of 1650 before any game is
        // played.
        assertEquals("1. Kasparov\r1650", Phone.lines()[0]);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("main menu", () -> Phone.get(Phone.app(), "mainMenu") == Phone.screen());
    }
}
