/*
 * Opens a puzzle through the menus, reads the board's solution field and plays either that move or
 * a different legal one with the keys, then checks the board state and the bits kept in
 * Chess.settings. A solved puzzle must stay marked after Phone.restart, since the record stores
 * outlive the restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Puzzles from /ts.bin, chosen in the menus and answered on the board with the keys. */
public class PuzzleTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start("target/chess.jad");
    }

    /** Opens puzzle slot of group from the main menu and starts it. */
    static void open(int group, int slot) throws Exception
    {
        Phone.select(0);            // Play
        Phone.select(3);            // Puzzles
        Phone.select(group);
        // Each puzzle group lists 10 rows.
        assertEquals(10, Phone.lines().length);
        Phone.select(slot);
        Phone.waitFor("the task", () -> Phone.get(Phone.app(), "puzzleInfoScreen") == Phone.screen());
        // The info screen numbers slots from 1, so slot 0 shows string 157 followed by 1.
        assertEquals(Phone.string(157) + " " + (slot + 1), Phone.lines()[0]);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor("the board", () -> (Integer) Phone.get(GameTest.board(), "state") == 12);
    }

    static int[] settings() throws Exception
    {
        return (int[]) Phone.get(Phone.type("Chess"), "settings");
    }

    @Test
    public void solvedPuzzleIsMarkedAndSurvivesARestart() throws Exception
    {
        open(0, 0);
        int solution = (Integer) Phone.get(GameTest.board(), "solution");
        // The solution packs from in bits 0 to 5 and to in bits 6 to 11; from 12 to 28 would be 12
        // | 28 << 6 = 1804.
        GameTest.move(solution & 63, solution >> 6 & 63);
        Phone.waitFor("solved", () -> (Integer) Phone.get(GameTest.board(), "state") == 19);
        // Bit 0 of settings[4] is the mark the test expects for slot 0 of group 0.
        assertEquals(1, settings()[4] & 1);
        Phone.waitFor("the answer keys", () -> (Boolean) Phone.get(GameTest.board(), "gameOverSent"));
        Phone.key(Phone.SOFT_RIGHT);                   // no next puzzle: the groups
        Phone.select(0);
        assertEquals(Phone.string(157) + " 1\r1", Phone.lines()[0]);
        // Three right soft keys back out to the main menu, which Phone.exit waits for.
        Phone.key(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
        Phone.exit();
        Phone.restart();
        assertEquals(1, settings()[4] & 1);
    }

    @Test
    public void wrongMoveFails() throws Exception
    {
        open(1, 0);
        // Masking with 4095 keeps only the 12 bits of from and to, dropping any higher bits.
        int solution = (Integer) Phone.get(GameTest.board(), "solution") & 4095;
        int[] moves = (int[]) Phone.get(Phone.get(GameTest.board(), "engine"), "legalMoves");
        int wrong = 0;
        // Packs each legal move into the solution's form and skips the solution itself and any
        // move whose low three bits are 1.
        while ((moves[wrong] >> 16 & 63 | (moves[wrong] >> 24 & 63) << 6) == solution || (moves[wrong] & 7) == 1)
            wrong++;
        GameTest.move(moves[wrong] >> 16 & 63, moves[wrong] >> 24 & 63);
        Phone.waitFor("failed", () -> (Integer) Phone.get(GameTest.board(), "state") == 20);
        // Bit 0 of settings[5] stays 0 because group 1's puzzle was not solved.
        assertEquals(0, settings()[5] & 1);
        Phone.waitFor("the answer keys", () -> (Boolean) Phone.get(GameTest.board(), "gameOverSent"));
        Phone.key(Phone.SOFT_LEFT);                    // try again
        Phone.waitFor("the puzzle again", () -> (Integer) Phone.get(GameTest.board(), "state") == 12);
        assertTrue(GameTest.history().isEmpty());
        // The left soft key opens the puzzle menu, whose last row leads to the main menu.
        Phone.key(Phone.SOFT_LEFT);                    // the puzzle menu: Main menu
        Phone.select(Phone.lines().length - 1);
        Phone.waitFor("main menu", () -> Phone.get(Phone.app(), "mainMenu") == Phone.screen());
    }
}
