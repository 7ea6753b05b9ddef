import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** Games on the board screen, played with the keys through ChessBoardScreen and ChessEngine. */
public class GameTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start("target/chess.jad");
    }

    /**
     * The board object is read again on every call, through the game screen's field named state,
     * so each test sees the one shown now.
     */
    static Object board() throws Exception
    {
        return Phone.get(Phone.get(Phone.app(), "game"), "state");
    }

    static Vector<?> history() throws Exception
    {
        return (Vector<?>) Phone.get(board(), "history");
    }

    /** Walks the cursor to a square with the digit keys and presses 5 on it. */
    static void press(int square) throws Exception
    {
        // Squares run 0 to 63 and the column is square & 7. Key 6 adds one, 4 takes one, 8 adds
        // eight and 2 takes eight. The cursor is counted here, not read back, so each key must
        // move it exactly one step.
        int cursor = (Integer) Phone.get(board(), "cursor");
        // Columns are walked first. These loops stop before the low three bits could wrap, so the
        // cursor stays in its row. For 52 to 36 the columns already match (4), and two presses of
        // 2 give 44, then 36.
        for (; (cursor & 7) < (square & 7); cursor++)
            Phone.key('6');
        for (; (cursor & 7) > (square & 7); cursor--)
            Phone.key('4');
        for (; cursor < square; cursor += 8)
            Phone.key('8');
        for (; cursor > square; cursor -= 8)
            Phone.key('2');
        Phone.key('5');
    }

    static void move(int from, int to) throws Exception
    {
        // Counted before the presses, so the wait is for a longer history. That also holds if the
        // computer's answer has already been added.
        int moves = history().size();
        press(from);
        press(to);
        // Waiting for the animation to end keeps the next key presses from landing during it.
        Phone.waitFor("the move", () -> history().size() > moves && !(Boolean) Phone.get(board(), "animating"));
    }

    @Test
    public void computerAnswersAMove() throws Exception
    {
        Phone.select(0);            // Play
        Phone.select(0);            // vs Computer
        Phone.select(0);            // Standard game
        Phone.select(0);            // Level
        Phone.select(0);            // the first level
        Phone.select(0);            // play White
        Phone.waitFor("the board", () -> (Integer) Phone.get(board(), "state") == 12);
        move(52, 36);               // e2-e4
        Phone.waitFor("the answer", () -> history().size() == 2 && !(Boolean) Phone.get(board(), "animating"));
        // History entries hold the from square in bits 16 to 21 and the to square in bits 24 to
        // 29.
        int answer = (Integer) history().elementAt(1);
        byte[] squares = (byte[]) Phone.get(board(), "board");
        // The computer plays Black here, so the moved piece's colour bits (& 48) must read 16. The
        // square it left must be empty.
        assertEquals(16, squares[answer >> 24 & 63] & 48);
        assertEquals(0, squares[answer >> 16 & 63]);
        assertEquals(Boolean.TRUE, Phone.get(board(), "whiteTurn"));
        // "show moves" switched on in the middle of the game leaves the position as it is
        Phone.key(Phone.SOFT_LEFT);
        // The setting sits two rows above the end of the game menu; select(1) then switches it on.
        Phone.select(Phone.lines().length - 2);
        Phone.select(1);
        Phone.key(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
        assertEquals(2, history().size());
        // The pawn pushed to e4 (square 36) still reads 33, so the position was not reset.
        assertEquals(33, ((byte[]) Phone.get(board(), "board"))[36]);
        leaveGame();
    }

    @Test
    public void lossIsRatedAgainstTheChosenLevel() throws Exception
    {
        Phone.select(0);            // Play
        Phone.select(0);            // vs Computer
        Phone.select(0);            // Standard game
        Phone.select(0);            // Level
        Phone.select(5);            // Master, after a start or a game at the first level
        Phone.select(0);            // play White
        Phone.waitFor("the board", () -> (Integer) Phone.get(board(), "state") == 12);
        Phone.key(Phone.SOFT_LEFT);
        // Resign is found by its text rather than by row, so the check holds whatever the menu's
        // order.
        Phone.select(Arrays.asList(Phone.lines()).indexOf(Phone.string(144)));   // Resign
        Phone.waitFor("the message", () -> (Boolean) Phone.get(board(), "gameOverSent"));
        Phone.key('5');
        Phone.waitFor("the result", () -> Phone.get(Phone.app(), "rankedResultScreen") == Phone.screen());
        // a loss at 1600 against the 1800 engine takes 16, less 8 for the 200 points between
        assertTrue(Arrays.asList(Phone.lines()).contains(Phone.string(6) + " 1592"));
        Phone.key(Phone.SOFT_LEFT, Phone.SOFT_LEFT);    // the high scores, then the main menu
        Phone.waitFor("main menu", () -> Phone.get(Phone.app(), "mainMenu") == Phone.screen());
    }

    @Test
    public void mateEndsATwoPlayerGame() throws Exception
    {
        Phone.select(0);            // Play
        Phone.select(1);            // Two players
        Phone.select(0);            // Standard game
        Phone.waitFor("the board", () -> (Integer) Phone.get(board(), "state") == 12);
        move(53, 45);               // f2-f3
        move(12, 28);               // e7-e5
        move(54, 38);               // g2-g4
        move(3, 39);                // Qd8-h4#
        Phone.waitFor("mate", () -> (Boolean) Phone.get(board(), "gameOverSent"));
        assertEquals(16, Phone.get(board(), "state"));
        // The mating move, the fourth entry, carries the 0x40 bit.
        assertEquals(0x40, (Integer) history().elementAt(3) & 0x40);
        Phone.key(Phone.SOFT_RIGHT); // the moves
        assertEquals(Phone.get(Phone.app(), "movesScreen"), Phone.screen());
        // One row per half-move: four moves give four rows.
        assertEquals(4, ((Vector<?>) Phone.get(Phone.screen(), "items")).size());
        Phone.key(Phone.SOFT_RIGHT);
        Phone.key(Phone.SOFT_LEFT); // Next
        Phone.waitFor("the result", () -> Phone.get(Phone.app(), "resultScreen") == Phone.screen());
        assertTrue(Phone.lines()[Phone.lines().length - 1].equals(Phone.string(3)));
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor("main menu", () -> Phone.get(Phone.app(), "mainMenu") == Phone.screen());
    }

    @Test
    public void movesListReachesTheLastMoveWhenBlackBegins() throws Exception
    {
        Phone.select(0);            // Play
        Phone.select(0);            // vs Computer
        Phone.select(2);            // Set up position
        Phone.key(Phone.SOFT_LEFT);
        Phone.key('#', '5');        // a black pawn from the palette
        press(15);                  // on h7
        Phone.key('#', '8', '5');   // a white pawn
        press(55);                  // on h2
        Phone.key(Phone.SOFT_LEFT); // Done
        Phone.select(0);            // Level
        Phone.select(0);            // the first level
        Phone.select(0);            // play White
        Phone.select(1);            // Black moves first
        // Black moves first, so White's moves are entries 2, 4, 6, 8 and 10. The loop ends after
        // White's fifth, and the wait below is for Black's answer as the eleventh.
        while (history().size() < 10)
        {
            // White's turn with the animation over means the computer has answered before
            // legalMoves is read.
            Phone.waitFor("White to move", () -> (Integer) Phone.get(board(), "state") == 12
                    && (Boolean) Phone.get(board(), "whiteTurn") && !(Boolean) Phone.get(board(), "animating"));
            int[] moves = (int[]) Phone.get(Phone.get(board(), "engine"), "legalMoves");
            int i = 0;
            // Takes the first move whose low three bits read 6; a position without one would run
            // past the array.
            while ((moves[i] & 7) != 6)
                i++;
            move(moves[i] >> 16 & 63, moves[i] >> 24 & 63);     // a king move
        }
        Phone.waitFor("the answer", () -> history().size() == 11 && !(Boolean) Phone.get(board(), "animating"));
        Phone.key(Phone.SOFT_RIGHT);
        Phone.select(Phone.lines().length - 1);     // Moves
        Object list = Phone.get(Phone.app(), "movesScreen");
        Phone.waitFor("the moves", () -> list == Phone.screen());
        // one row of "..." stands before Black's first move, so the last row shown holds move 11
        assertEquals(12, (Integer) Phone.get(list, "scrollOffset") + (Integer) Phone.get(list, "visibleRows"));
        Phone.key(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
        // The board must be the current screen again before leaveGame opens its menu.
        Phone.waitFor("the board", () -> Phone.get(Phone.app(), "game") == Phone.screen());
        leaveGame();
    }

    /** Game menu, Main menu, and no saving. */
    static void leaveGame() throws Exception
    {
        Phone.key(Phone.SOFT_LEFT);
        Phone.select(Phone.lines().length - 1);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("main menu", () -> Phone.get(Phone.app(), "mainMenu") == Phone.screen());
    }
}
