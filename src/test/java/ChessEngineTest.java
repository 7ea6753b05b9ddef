/*
 * Exercises ChessEngine the way a board screen would: each test builds a position from the
 * piece-placement part of a FEN string, plays moves through tryAddMove with hand-built move codes,
 * and checks the board bytes, the history codes and the engine's flags. The fields b, lm, h and
 * white carry one game between calls. tryAddMove writes the new board into b, the castling and
 * en-passant state into lm[0] and the move code into h, and play flips white only when a move is
 * accepted. pos resets all four, so each test calls it first.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class ChessEngineTest {
    /**
     * Level 1 would search two plies; the tests that search set level themselves.
     */
    ChessEngine e = new ChessEngine(1);
    byte[] b;
    int[] lm = new int[1];
    Vector h = new Vector();
    boolean white;

    {
        // timeBudget is static, so a test that changes it would leave its value behind; JUnit
        // builds a new instance for each test, and this initializer puts it back each time.
        ChessEngine.timeBudget = 5000;
    }

    // Sets up a position from FEN ranks and the side to move ("... w" or "... b").
    void pos(String fen) {
        b = new byte[64];
        int s = 0;
        // Square 0 is a8, so reading ranks from 8 down and files from a follows the FEN order; a
        // digit skips that many squares, and the loop ends at the space before the side to move.
        for (int i = 0; fen.charAt(i) != ' '; i++) {
            char c = fen.charAt(i);
            // 'K' gives 5 + 1 + 32 = 38 and 'r' gives 3 + 1 + 16 = 20, the byte values the
            // assertions below compare with.
            if (c > '0' && c < '9')
                s += c - '0';
            else if (c != '/')
                b[s++] = (byte) ("pnbrqk".indexOf(Character.toLowerCase(c)) + 1 + (Character.isUpperCase(c) ? 32 : 16));
        }
        white = fen.endsWith("w");
        // State 0 means no castling right is lost and there is no en-passant square.
        lm[0] = 0;
        h.removeAllElements();
        e.setPosition(h, b, 0, white);
    }

    static int sq(String s) {
        // "e1" gives 4 + 8 * 7 = 60, the white king's home square.
        return s.charAt(0) - 'a' + 8 * ('8' - s.charAt(1));
    }

    // Move code as ChessBoardScreen builds it; promo 4 queen .. 1 knight.
    int code(int from, int to, int promo) {
        // tryAddMove takes the promoted type from the low three bits of the piece byte: white pawn
        // 33 plus 4 is 37, type 5, a queen; 33 plus 1 is 34, a knight. With promo 0, a promotion
        // would match no move, because 33 & 7 = 1.
        return (from | to << 8) << 16 | (b[from] + promo) << 8 | b[from] & 7;
    }

    int code(String m, int promo) {
        return code(sq(m.substring(0, 2)), sq(m.substring(2)), promo);
    }

    boolean play(String m) {
        return play(code(m, 0));
    }

    boolean play(int code) {
        // The same board, state array and history are passed each time, so each call sees the
        // position left by the one before.
        boolean ok = e.tryAddMove(h, b, lm, code, new int[1], false, white);
        if (ok)
            white = !white;
        return ok;
    }

    boolean legal(String m) {
        // With checkOnly set, b, lm and h stay as they are.
        return e.tryAddMove(h, b, lm, code(m, 0), new int[1], true, white);
    }

    int last() {
        return ((Integer) h.lastElement()).intValue();
    }

    static int count(boolean[] marks) {
        int n = 0;
        for (int i = 0; i < 64; i++)
            if (marks[i])
                n++;
        return n;
    }

    @Test
    public void castling() {
        pos("r3k2r/8/8/8/8/8/8/R3K2R w");
        assertTrue(legal("e1g1"));
        // a rook move loses its side, a king move both
        play("h1h2");
        play("e8e7");
        play("h2h1");
        play("e7e8");
        // The rook is back on h1, but lost[63] has already cleared white's kingside right.
        assertFalse(legal("e1g1"));
        assertTrue(play("e1c1"));
        assertEquals(38, b[sq("c1")]);
        assertEquals(36, b[sq("d1")]);
        assertEquals(0, b[sq("a1")]);
        // Black's king left e8 and came back, which cleared both black rights.
        assertFalse(legal("e8g8"));
        assertFalse(legal("e8c8"));
        // out of check
        pos("4rk2/8/8/8/8/8/8/R3K2R w");
        assertFalse(legal("e1g1"));
        assertFalse(legal("e1c1"));
        // through check
        pos("5rk1/8/8/8/8/8/8/R3K2R w");
        assertFalse(legal("e1g1"));
        assertTrue(legal("e1c1"));
        // into check; an attacked b1 does not matter
        pos("1r4rk/8/8/8/8/8/8/R3K2R w");
        assertFalse(legal("e1g1"));
        assertTrue(legal("e1c1"));
        // black, rook moving with the king
        pos("rn2k2r/8/8/8/8/8/8/4K3 b");
        assertFalse(legal("e8c8"));
        assertTrue(play("e8g8"));
        assertEquals(22, b[sq("g8")]);
        assertEquals(20, b[sq("f8")]);
        assertEquals(0, b[sq("h8")]);
    }

    @Test
    public void enPassant() {
        pos("4k3/3p3p/8/4P1P1/3p4/8/2P5/4K3 b");
        // The double step sets the en-passant square to (11 + 27) / 2 = 19, d6, for the next move
        // only.
        play("d7d5");
        assertTrue(legal("e5d6"));
        play("c2c4");
        assertTrue(play("d4c3"));
        assertEquals(0, b[sq("c4")]);
        assertEquals(17, b[sq("c3")]);
        // The capture flag is set although c3 was empty, since the pawn changed file.
        assertEquals(0x10, last() & 0x10);
        // only right after the double step
        assertFalse(legal("e5d6"));
        play("e1f1");
        play("h7h5");
        assertTrue(play("g5h6"));
        assertEquals(0, b[sq("h5")]);
        assertEquals(33, b[sq("h6")]);
    }

    @Test
    public void promotion() {
        pos("8/1P4k1/8/8/8/8/6p1/K7 w");
        assertTrue(e.tryAddMove(h, b, lm, code("b7b8", 4), new int[1], true, white));
        assertEquals(33, b[sq("b7")]);
        assertEquals(0, h.size());
        assertTrue(play(code("b7b8", 1)));
        assertEquals(34, b[sq("b8")]);
        assertEquals(34, last() >> 8 & 255);
        // a peer's code carries flags in bits 3-7
        assertTrue(play(code("g2g1", 3) | 0xF8));
        // tryAddMove never reads bits 0-7 of the code, so these flags are ignored, and black pawn
        // 17 plus 3 becomes rook 20.
        assertEquals(20, b[sq("g1")]);
        // The rook on g1 checks the king on a1 along the empty first rank, without mate, and one
        // checker is counted.
        assertEquals(0x20, last() & 0x70);
        assertEquals(1, e.attackCounts[1][0]);
    }

    @Test
    public void mateAndDraws() {
        pos("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w");
        play("f2f3");
        play("e7e5");
        play("g2g4");
        play("d8h4");
        assertEquals(0x60, last() & 0x70);
        assertTrue(e.lastScore <= -32000);
        assertEquals(-1, e.legalMoves[0]);
        // lm[0] holds the state left by the four moves.
        assertTrue(e.quickEvaluate(h, b, lm[0], true) < 0);
        // stalemate
        pos("k7/8/1Q6/8/8/8/8/2K5 b");
        assertEquals(0, e.lastScore);
        assertEquals(-1, e.legalMoves[0]);
        assertFalse(e.insufficientMaterial);
        // The queen is mating material, so the 0 comes only from the empty move list.
        assertEquals(0, e.quickEvaluate(h, b, 0, false));
        // bare kings after a capture
        pos("4k3/8/8/8/8/8/3p4/4K3 w");
        // A lone pawn counts as mating material and white has a move, so the result is positive.
        assertTrue(e.quickEvaluate(h, b, 0, true) > 0);
        assertTrue(play("e1d2"));
        assertTrue(e.insufficientMaterial);
        pos("4k3/8/8/8/8/8/8/4KN2 b");
        assertTrue(e.insufficientMaterial);
        assertEquals(0, e.quickEvaluate(h, b, 0, false));
        pos("4k3/8/8/8/8/8/8/4KR2 b");
        assertFalse(e.insufficientMaterial);
        // Under this rule, two minor pieces, even one per side, count as mating material.
        pos("2n1k3/8/8/8/8/8/8/4KN2 b");
        assertFalse(e.insufficientMaterial);
    }

    @Test
    public void checkCounts() {
        pos("4k3/8/3N4/8/8/8/8/4RK2 b");
        // The knight on d6 and the rook on e1 both check the king on e8.
        assertEquals(2, e.attackCounts[0][16]);
        assertEquals(0, e.attackCounts[1][0]);
        // a refused move leaves the counts of the current position
        assertFalse(play("e8e7"));
        // e7 is still on the rook's file; the move is refused before analyse runs, so the flags
        // stay.
        assertEquals(2, e.attackCounts[0][16]);
        assertTrue(play("e8d8"));
        assertEquals(0, e.attackCounts[0][16]);
    }

    @Test
    public void searchFindsMateAndQueen() {
        pos("6k1/5ppp/8/8/8/8/5PPP/3R2K1 w");
        e.level = 0;
        byte[] before = (byte[]) b.clone();
        // Level 0 searches one ply, enough for Rd8 mate. The board is unchanged because the search
        // works on a separate engine.
        assertEquals(sq("d1") << 8 | sq("d8"), e.searchPosition(h, b, 0, false, true));
        assertArrayEquals(before, b);
        pos("4k3/8/8/8/3q4/5N2/8/4K3 w");
        e.level = 2;
        // Level 2 searches three plies, so the knight takes the queen on d4.
        assertEquals(sq("f3") << 8 | sq("d4"), e.searchPosition(h, b, 0, false, true));
        assertEquals(0, h.size());
    }

    @Test
    public void answersInTime() throws Exception {
        pos("r3k2r/p1ppqpb1/bn2pnp1/3PN3/1p2P3/2N2Q1p/PPPBBPPP/R3K2R w");
        e.level = 7;
        e.maxDepth = 12;
        // timeUp stops only once iter > 1, so the first iteration always finishes and a legal move
        // comes back.
        ChessEngine.timeBudget = 100;
        long t = System.currentTimeMillis();
        int m = e.searchPosition(h, b, 0, false, true);
        assertTrue(System.currentTimeMillis() - t < 1000);
        assertTrue(e.tryAddMove(h, b, lm, code(m >> 8, m & 63, 0), null, true, true));
        // Move now: an earlier deadline set from another thread
        ChessEngine.timeBudget = 60000;
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                }
                // The worker engine reads deadline through its owner, so this write ends the
                // running search early.
                e.deadline = System.currentTimeMillis() + 200;
            }
        }.start();
        t = System.currentTimeMillis();
        m = e.searchPosition(h, b, 0, false, true);
        assertTrue(System.currentTimeMillis() - t < 1500);
        assertTrue(e.tryAddMove(h, b, lm, code(m >> 8, m & 63, 0), null, true, true));
    }

    @Test
    public void bookMoves() {
        pos("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w");
        // The start position has 20 legal moves, so index 20 holds the -1 end mark.
        assertEquals(-1, e.legalMoves[20]);
        e.level = 7;
        e.maxDepth = 9;
        ChessEngine.timeBudget = 2000;
        // a search to depth 9 would use the whole budget; the book answers at once
        for (int i = 0; i < 2; i++) {
            long t = System.currentTimeMillis();
            int m = e.searchPosition(h, b, lm[0], true, white);
            assertTrue(System.currentTimeMillis() - t < 1000);
            assertTrue(play(code(m >> 8, m & 63, 0)));
        }
    }

    @Test
    public void marks() {
        boolean[] m = new boolean[64];
        pos("4k3/8/8/8/1b6/8/3N4/4K1N1 w");
        // From g1 the knight reaches e2, f3 and h3; d2 holds white's own knight.
        e.markLegalTargets(sq("g1"), true, h, m);
        assertEquals(3, count(m));
        assertTrue(m[sq("e2")] && m[sq("f3")] && m[sq("h3")]);
        // the pinned knight has no move
        e.markLegalTargets(sq("d2"), true, h, m);
        assertEquals(0, count(m));
        e.markThreatenedPieces(true, m);
        // Only d2 is attacked: the bishop's diagonal reaches it through c3.
        assertEquals(1, count(m));
        assertTrue(m[sq("d2")]);
        e.markAttackedSquares(true, sq("b4"), m);
        // From b4 the bishop reaches c5, d6, e7, f8, a5, a3, c3 and d2; its ray stops at the first
        // occupied square but marks it.
        assertEquals(8, count(m));
        assertTrue(m[sq("d2")] && m[sq("a3")] && m[sq("f8")]);
    }
}
