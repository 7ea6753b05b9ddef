import java.io.DataInputStream;
import java.util.Vector;

// Chess rules, the flags of the current position and the computer's search.
// Squares: 0 = a8 ... 63 = h1; pieces: type 1-6 plus 32 (white) or 16 (black).
class ChessEngine {
    // strength: level n searches n + 1 plies
    int level;
    // deepest search in plies
    int maxDepth = 6;
    // time at which the running search stops; Move now moves it closer
    volatile long deadline;
    // milliseconds for one search
    static long timeBudget = 3000;
    // written by GameController.tick
    static long searchStart;
    // evaluation for the side to move: -32000 when mated, 0 only without a legal move
    int lastScore;
    // legal moves of the side to move as move codes, ended by -1
    int[] legalMoves = new int[256];
    // drawn by rule: neither side has mating material
    boolean insufficientMaterial;
    // [1][0]: black pieces checking the white king, [0][16]: white pieces checking the black king
    int[][] attackCounts = new int[2][32];

    /**
     * Mate scores are ply - MATE, so every mate lies within 64 of ±30000; PLIES bounds the
     * copy-make stack and STACK the move stack.
     */
    private static final int MATE = 30000, PLIES = 64, STACK = 2048;
    // mailbox steps: rook 0-3, bishop 4-7, knight 8-15
    private static final int[] DIRS = {-10, -1, 1, 10, -11, -9, 9, 11, -21, -19, -12, -8, 8, 12, 19, 21};
    /**
     * Ranges into DIRS by type: knight 8-16, bishop 4-8, rook 0-4, queen and king 0-8; pawns are
     * generated apart.
     */
    private static final int[] FIRST = {0, 0, 8, 4, 0, 0, 0}, LAST = {0, 0, 16, 8, 4, 8, 8};
    private static final int[] VALUE = {0, 100, 320, 330, 500, 900, 0};
    private static final int[] PAWN = {0, 0, 4, 10, 20, 35, 60, 0}, KING = {20, 25, 5, 0};
    /**
     * 10 x 12 mailbox: off-board cells hold -1, and two border rows keep knight steps inside the
     * array, e.g. a8 = 21, h1 = 98, 98 + 21 = 119.
     */
    private static final int[] mailbox = new int[120], mailbox64 = new int[64];
    // piece-square values for white, by type; slot 0 is the end-game king
    private static final int[] pst = new int[448];
    // castling rights lost when a piece leaves or enters the square
    private static final int[] lost = new int[64];
    private static SquareMatcher book;
    private static boolean bookRead;

    static {
        for (int i = 0; i < 120; i++)
            mailbox[i] = -1;
        for (int s = 0; s < 64; s++) {
            // r counts ranks from white's side (0 = first rank); cf and cr are distances to the
            // nearest edge, 0-3.
            int f = s & 7, r = 7 - (s >> 3), cf = Math.min(f, 7 - f), cr = Math.min(r, 7 - r);
            mailbox64[s] = 21 + (s >> 3) * 10 + f;
            mailbox[mailbox64[s]] = s;
            // End-game king: corner -18, centre +18.
            pst[s] = 6 * (cf + cr) - 18;
            pst[64 + s] = PAWN[r] + (r >= 2 && cf >= 2 ? 4 * cf : 0);
            pst[128 + s] = 6 * (cf + cr) - 15;
            pst[192 + s] = 3 * (cf + cr) - (r == 0 ? 10 : 0);
            pst[256 + s] = (r == 6 ? 15 : 0) + (cf >= 2 ? 3 : 0);
            pst[320 + s] = r == 0 ? 0 : 2 * (cf + cr) - 4;
            // Middle-game king: on the home rank b and g score 25, d and e 0; every rank up costs
            // 10.
            pst[384 + s] = r == 0 ? KING[cf] : -10 * r;
        }
        // Bits as in state; a king square clears both rights. Entering counts too, so capturing a
        // rook at home removes that right.
        lost[63] = 1;
        lost[56] = 2;
        lost[60] = 3;
        lost[7] = 4;
        lost[0] = 8;
        lost[4] = 12;
    }

    // working position: side to move 32 or 16, state = castling rights lost (bits 0-3,
    // 1 h1, 2 a1, 4 h8, 8 a8) | en-passant square << 8
    private byte[] b = new byte[64];
    private int color, state;
    // king squares, [1] white, [0] black; 64 when missing
    private int[] king = new int[2];
    // the current position, set by setPosition and tryAddMove
    private byte[] cur = new byte[64];
    private int curState;
    // move stack: from | to << 6 | promoted type << 12, with ordering scores
    private int[] moves = new int[STACK], scores = new int[STACK];
    private int sp;
    // copy-make stack; killer moves by ply and history scores by from | to << 6 order quiet moves
    private byte[] saved = new byte[PLIES * 64];
    /**
     * undo packs state (below 16384, since ep < 64 is shifted by 8) with both king squares, each
     * at most 64.
     */
    private int[] undo = new int[PLIES], killers = new int[PLIES * 2], hist;
    private int nodes, iter;
    private boolean stop;
    /**
     * The search engine reads owner's deadline, so a deadline moved on the caller's engine reaches
     * a running search.
     */
    private ChessEngine owner = this;

    ChessEngine(int level) {
        this.level = level;
    }

    // Takes the position with white to move and sets the flags; moves nothing.
    void setPosition(Vector history, byte[] board, int positionState, boolean white) {
        load(board, positionState, white);
        analyse();
    }

    // Whether move is legal for white; unless checkOnly it is made and written to history.
    boolean tryAddMove(Vector history, byte[] board, int[] positionState, int move, int[] scratch, boolean checkOnly, boolean white) {
        load(board, positionState[0], white);
        int n = legal(), from = move >> 16 & 63, to = move >> 24 & 63, i, m = 0;
        for (i = 0; i < n; i++) {
            m = moves[i];
            // Promotions match only when bits 8-10 carry the chosen type; other moves ignore those
            // bits, so flags in bits 3-7 of a peer's code do no harm.
            if ((m & 4095) == (from | to << 6) && (m >> 12 == 0 || m >> 12 == (move >> 8 & 7)))
                break;
        }
        if (i == n)
            return false;
        if (checkOnly)
            return true;
        // code and the capture test read the board, so they run before make changes it.
        int c = code(m);
        // en passant is the only capture onto an empty square
        if (b[to] != 0 || (b[from] & 7) == 1 && (from & 7) != (to & 7))
            c |= 0x10;
        make(m, 0);
        System.arraycopy(b, 0, board, 0, 64);
        positionState[0] = state;
        // After make the opponent is to move, so -32000 means this move mated.
        analyse();
        if (lastScore <= -32000)
            c |= 0x60;
        else if (inCheck())
            c |= 0x20;
        history.addElement(new Integer(c));
        if (scratch != null && scratch.length > 0)
            scratch[0] = c;
        return true;
    }

    // > 0 while white has a move, 0 for stalemate or a dead draw, < 0 when mated.
    int quickEvaluate(Vector history, byte[] board, int positionState, boolean white) {
        setPosition(history, board, positionState, white);
        return lastScore <= -32000 ? -1 : insufficientMaterial || legalMoves[0] == -1 ? 0 : 1;
    }

    // Best move for white: destination in bits 0-5, source in bits 8-13.
    int searchPosition(Vector history, byte[] board, int positionState, boolean useBook, boolean white) {
        deadline = System.currentTimeMillis() + timeBudget;
        // the search runs on its own engine, so the current position stays as it is
        ChessEngine w = new ChessEngine(level);
        w.owner = this;
        w.load(board, positionState, white);
        int n = w.legal(), m = -1;
        // No legal move answers 0.
        if (n == 0)
            return 0;
        if (useBook)
            m = w.bookMove(history, n);
        if (m < 0)
            m = w.think(n, Math.max(1, Math.min(level + 1, maxDepth)));
        // Internal moves hold from in bits 0-5 and to in bits 6-11; the promotion type is not
        // passed on.
        return (m & 63) << 8 | m >> 6 & 63;
    }

    // Marks the squares the piece on from can legally reach.
    void markLegalTargets(int from, boolean white, Vector history, boolean[] marks) {
        // Works on cur, the position analyse last kept, not on a board argument.
        load(cur, curState, white);
        clear(marks);
        int n = legal();
        for (int i = 0; i < n; i++)
            if ((moves[i] & 63) == from)
                marks[moves[i] >> 6 & 63] = true;
    }

    // Marks white's pieces that the other side attacks.
    void markThreatenedPieces(boolean white, boolean[] marks) {
        load(cur, curState, white);
        int c = white ? 32 : 16;
        for (int s = 0; s < 64; s++)
            marks[s] = (b[s] & c) != 0 && attacks(s, c ^ 48, false) > 0;
    }

    // Marks the squares the piece on square attacks.
    void markAttackedSquares(boolean white, int square, boolean[] marks) {
        load(cur, curState, white);
        clear(marks);
        int p = b[square], t = p & 7, m = mailbox64[square], u;
        if (t == 1) {
            // A pawn attacks the two diagonals ahead; the step of 2 skips the straight push.
            for (u = m + ((p & 32) != 0 ? -11 : 9); u <= m + ((p & 32) != 0 ? -9 : 11); u += 2)
                if (mailbox[u] >= 0)
                    marks[mailbox[u]] = true;
        } else if (t != 0) {
            for (int d = FIRST[t]; d < LAST[t]; d++)
                for (u = m + DIRS[d]; mailbox[u] >= 0; u += DIRS[d]) {
                    marks[mailbox[u]] = true;
                    // The first occupied square is marked too, whatever its colour; knights and
                    // kings take one step.
                    if (b[mailbox[u]] != 0 || t == 2 || t == 6)
                        break;
                }
        }
    }

    private static void clear(boolean[] marks) {
        for (int i = 0; i < 64; i++)
            marks[i] = false;
    }

    // Copies a position into the working board.
    private void load(byte[] board, int st, boolean white) {
        System.arraycopy(board, 0, b, 0, 64);
        state = st;
        color = white ? 32 : 16;
        king[0] = king[1] = 64;
        for (int s = 0; s < 64; s++)
            if ((b[s] & 7) == 6)
                king[b[s] >> 5 & 1] = s;
    }

    // Keeps the working position as the current one and sets the flags for it.
    private void analyse() {
        // The flags and the mark methods all describe this copy.
        System.arraycopy(b, 0, cur, 0, 64);
        curState = state;
        int n = legal(), minors = 0, others = 0, s;
        for (s = 0; s < n; s++)
            legalMoves[s] = code(moves[s]);
        // A chess position has at most 218 legal moves, so the end marker fits in 256.
        legalMoves[n] = -1;
        attackCounts[1][0] = king[1] < 64 ? attacks(king[1], 16, true) : 0;
        attackCounts[0][16] = king[0] < 64 ? attacks(king[0], 32, true) : 0;
        for (s = 0; s < 64; s++) {
            int t = b[s] & 7;
            if (t == 2 || t == 3)
                minors++;
            else if (t != 0 && t != 6)
                others++;
        }
        // Any pawn, rook or queen, or two minor pieces in total even on opposite sides, keeps
        // mating material.
        insufficientMaterial = others == 0 && minors < 2;
        // An even evaluation with moves left becomes 1, so lastScore 0 keeps meaning no legal
        // move.
        if (n == 0)
            lastScore = inCheck() ? -32000 : 0;
        else if ((lastScore = eval()) == 0)
            lastScore = 1;
    }

    // Move code: from << 16 | to << 24 | piece standing on to afterwards << 8 | type.
    private int code(int m) {
        int from = m & 63, p = b[from];
        // A promotion keeps the colour bits (48) and takes the new type. White e2-e4 codes as 52
        // << 16 | 36 << 24 | 33 << 8 | 1.
        return from << 16 | (m >> 6 & 63) << 24 | (m >> 12 != 0 ? p & 48 | m >> 12 : p) << 8 | p & 7;
    }

    // Number of pieces of colour by attacking square s; stops at the first unless all.
    private int attacks(int s, int by, boolean all) {
        // A white pawn attacking s stands one rank below it (mailbox +10), a black one above.
        int n = 0, m = mailbox64[s], d = by == 32 ? 10 : -10, u;
        for (u = -1; u <= 1; u += 2)
            if (mailbox[m + d + u] >= 0 && b[mailbox[m + d + u]] == (by | 1))
                n++;
        for (d = 0; d < 16 && (n == 0 || all); d++)
            for (u = m + DIRS[d]; mailbox[u] >= 0; u += DIRS[d]) {
                int q = b[mailbox[u]], t = q & 7;
                // Knight steps (d > 7) look at one square only; rays stop at the first piece.
                if (q != 0 || d > 7) {
                    // Orthogonal rays count rooks, diagonal ones bishops, both queens; a king
                    // counts only from the adjacent square.
                    if ((q & by) != 0 && (d > 7 ? t == 2 : t == 5 || t == (d < 4 ? 4 : 3) || t == 6 && u == m + DIRS[d]))
                        n++;
                    break;
                }
            }
        return n;
    }

    private boolean inCheck() {
        return king[color >> 5] < 64 && attacks(king[color >> 5], color ^ 48, false) > 0;
    }

    // True when the side that just moved left its king attacked.
    private boolean exposed() {
        // make has already switched color, so the mover is color ^ 48.
        int k = king[(color ^ 48) >> 5];
        return k < 64 && attacks(k, color, false) > 0;
    }

    // Appends the moves of the side to move from sp on; caps: only captures and queen promotions.
    private int gen(boolean caps) {
        // ep 0 means none; a8 can never be an en-passant square.
        int n = sp, c = color, e = c ^ 48, ep = state >> 8 & 63, s, u;
        for (s = 0; s < 64; s++) {
            int p = b[s], t = p & 7, m = mailbox64[s];
            if ((p & c) == 0)
                continue;
            if (t == 1) {
                int d = c == 32 ? -10 : 10;
                boolean promo = c == 32 ? s < 16 : s > 47;
                u = mailbox[m + d];
                if (u >= 0 && b[u] == 0 && (!caps || promo)) {
                    n = add(n, s, u, promo, caps);
                    // d / 10 * 8 turns the mailbox step into ±8 squares; the double step needs
                    // both squares empty.
                    if (!caps && s >> 3 == (c == 32 ? 6 : 1) && b[u + d / 10 * 8] == 0)
                        n = add(n, s, u + d / 10 * 8, false, caps);
                }
                for (int k = d - 1; k <= d + 1; k += 2) {
                    u = mailbox[m + k];
                    if (u >= 0 && ((b[u] & e) != 0 || u == ep && ep != 0))
                        n = add(n, s, u, promo, caps);
                }
            } else {
                for (int d = FIRST[t]; d < LAST[t]; d++)
                    for (u = m + DIRS[d]; mailbox[u] >= 0; u += DIRS[d]) {
                        int q = b[mailbox[u]];
                        if ((q & c) != 0)
                            break;
                        if (q != 0 || !caps)
                            n = add(n, s, mailbox[u], false, caps);
                        if (q != 0 || t == 2 || t == 6)
                            break;
                    }
            }
        }
        // castling: king and rook at home, rights kept, squares between empty, not out of or through check
        int k = c == 32 ? 60 : 4, r = state >> (c == 32 ? 0 : 2) & 3;
        // Only the king's start and crossed squares are tested here; legal tests the destination,
        // and b1 or b8 may be attacked.
        if (!caps && r != 3 && b[k] == (c | 6) && attacks(k, e, false) == 0) {
            if ((r & 1) == 0 && b[k + 3] == (c | 4) && b[k + 1] == 0 && b[k + 2] == 0 && attacks(k + 1, e, false) == 0)
                n = add(n, k, k + 2, false, false);
            if ((r & 2) == 0 && b[k - 4] == (c | 4) && b[k - 1] == 0 && b[k - 2] == 0 && b[k - 3] == 0 && attacks(k - 1, e, false) == 0)
                n = add(n, k, k - 2, false, false);
        }
        return n;
    }

    // Adds a move (four on promotion, only the queen with caps), scored captures first.
    private int add(int n, int from, int to, boolean promo, boolean caps) {
        // Captures score 1000 + victim value - attacker type: pawn takes queen 1899, queen takes
        // pawn 1095; quiet moves 0.
        int v = b[to] & 7, s = v != 0 ? 1000 + VALUE[v] - (b[from] & 7) : 0;
        if (n > STACK - 4)
            return n;
        for (int q = promo ? 5 : 0; q >= (promo ? (caps ? 5 : 2) : 0); q--) {
            moves[n] = from | to << 6 | q << 12;
            // Promotion bonus VALUE[q] - 200: queen 700, rook 300, bishop 130, knight 120.
            scores[n++] = s + (promo ? VALUE[q] - 200 : 0);
        }
        return n;
    }

    // Makes move m, saving the position at ply.
    private void make(int m, int ply) {
        // Saved before any change, so unmake restores the board exactly; each ply owns 64 bytes.
        System.arraycopy(b, 0, saved, ply << 6, 64);
        undo[ply] = state | king[0] << 16 | king[1] << 24;
        int from = m & 63, to = m >> 6 & 63, p = b[from], t = p & 7, ep = state >> 8 & 63;
        b[from] = 0;
        b[to] = (byte) (m >> 12 != 0 ? p & 48 | m >> 12 : p);
        if (t == 1 && to == ep && ep != 0)
            b[to + ((p & 32) != 0 ? 8 : -8)] = 0;
        // A double step leaves the passed square: e2-e4 gives (52 + 36) / 2 = 44, e3.
        ep = t == 1 && (to - from == 16 || from - to == 16) ? (from + to) >> 1 : 0;
        if (t == 6) {
            king[p >> 5 & 1] = to;
            if (to - from == 2) {
                b[from + 1] = b[from + 3];
                b[from + 3] = 0;
            } else if (from - to == 2) {
                b[from - 1] = b[from - 4];
                b[from - 4] = 0;
            }
        }
        // Castling bits only accumulate; the en-passant square is replaced each move.
        state = (state | lost[from] | lost[to]) & 15 | ep << 8;
        color ^= 48;
    }

    private void unmake(int ply) {
        System.arraycopy(saved, ply << 6, b, 0, 64);
        state = undo[ply] & 65535;
        king[0] = undo[ply] >> 16 & 255;
        king[1] = undo[ply] >> 24;
        color ^= 48;
    }

    // Legal moves of the side to move into moves[0..n).
    private int legal() {
        int j = 0;
        // Resets the move stack; moves are compacted in place, j never passing i.
        sp = 0;
        int n = gen(false);
        for (int i = 0; i < n; i++) {
            make(moves[i], 0);
            boolean ok = !exposed();
            unmake(0);
            if (ok) {
                moves[j] = moves[i];
                scores[j++] = scores[i];
            }
        }
        return j;
    }

    // Material and piece-square values for the side to move.
    private int eval() {
        int s = 0, mat = 0;
        for (int i = 0; i < 64; i++) {
            int p = b[i], t = p & 7;
            if (p == 0 || t == 6)
                continue;
            if (t > 1)
                mat += VALUE[t];
            // Black squares are mirrored by ^ 56, so the white tables serve both sides.
            if ((p & 32) != 0)
                s += VALUE[t] + pst[t << 6 | i];
            else
                s -= VALUE[t] + pst[t << 6 | i ^ 56];
        }
        // kings stay home in the middle game and go to the centre in the end game
        int k = mat > 2600 ? 384 : 0;
        if (king[1] < 64)
            s += pst[k | king[1]];
        if (king[0] < 64)
            s -= pst[k | king[0] ^ 56];
        return color == 32 ? s : -s;
    }

    // Answers a book move among the legal moves[0..n), or -1.
    private int bookMove(Vector history, int n) {
        // Read once for all engines; a missing or damaged resource leaves book null and is not
        // retried.
        if (!bookRead) {
            bookRead = true;
            try {
                // book.bin: a short count, then per entry an int pair << 16 | index of the entry before
                DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/book.bin"));
                int size = in.readShort();
                long[] e = new long[size];
                for (int i = 0; i < size; i++)
                    e[i] = in.readInt() & 0xFFFFFFFFL;
                in.close();
                book = new SquareMatcher(size, e);
            } catch (Exception ex) {
            }
        }
        if (book == null)
            return -1;
        // SquareMatcher codes: type, plus 8 for black
        int[] sq = new int[64];
        for (int s = 0; s < 64; s++)
            sq[s] = b[s] & 7 | (b[s] & 16) >> 1;
        // 65535 stands for no previous move.
        long last = 65535;
        if (history.size() > 0) {
            int h = ((Integer) history.elementAt(history.size() - 1)).intValue(), p = h >> 8 & 255;
            last = h >> 24 & 63 | (h >> 16 & 63) << 6 | (p & 7 | (p & 16) >> 1) << 12;
        }
        long r = book.solve(last, sq);
        // The answer holds to in bits 0-5 and from in 6-11; it is used only if legal, and 0 means
        // none.
        for (int i = 0; r != 0 && i < n; i++)
            if (moves[i] == (r >> 6 & 63 | (r & 63) << 6))
                return moves[i];
        return -1;
    }

    private boolean timeUp() {
        // The clock is read every 1024 nodes and never in the first iteration, so depth 1 always
        // finishes with a move.
        if ((++nodes & 1023) == 0 && iter > 1 && System.currentTimeMillis() >= owner.deadline)
            stop = true;
        return stop;
    }

    // Iterative deepening over the legal moves[0..n); the best move of the last finished depth.
    private int think(int n, int depth) {
        int i, j, best;
        for (i = 1; i < n; i++)
            for (j = i; j > 0 && scores[j] > scores[j - 1]; j--) {
                best = moves[j];
                moves[j] = moves[j - 1];
                moves[j - 1] = best;
                best = scores[j];
                scores[j] = scores[j - 1];
                scores[j - 1] = best;
            }
        best = moves[0];
        // Deeper plies push their moves above the root list.
        sp = n;
        hist = new int[4096];
        for (iter = 1; iter <= depth; iter++) {
            int alpha = -MATE - 1, bi = 0;
            for (i = 0; i < n && !stop; i++) {
                make(moves[i], 0);
                int v = -search(iter - 1, -MATE - 1, -alpha, 1);
                unmake(0);
                // A value from a stopped search is not trusted; an unfinished depth keeps the
                // previous best.
                if (v > alpha && !stop) {
                    alpha = v;
                    bi = i;
                }
            }
            if (stop)
                break;
            // the best move is searched first at the next depth
            best = moves[bi];
            // Only moves shift; scores are not read again at the root.
            System.arraycopy(moves, 0, moves, 1, bi);
            moves[0] = best;
            // Mate in one scores 29999; anything above MATE - 100 is a mate that deeper search
            // cannot beat.
            if (alpha > MATE - 100)
                break;
        }
        return best;
    }

    // Alpha-beta; a side in check at the horizon is searched one ply more.
    private int search(int depth, int alpha, int beta, int ply) {
        if (timeUp())
            return 0;
        boolean check = inCheck();
        // Depth 0 in check tries every reply; those replies at depth -1 go straight to quiesce, so
        // the extension is one ply.
        if (depth < 0 || depth == 0 && !check)
            return quiesce(alpha, beta, ply);
        // Bounds for saved, undo and killers, and room for the next gen.
        if (ply >= PLIES - 1 || sp > STACK - 300)
            return eval();
        int first = sp, n = gen(false), legal = 0;
        sp = n;
        // Quiet moves: killers 500, history capped at 499, both below any capture (1094 and up).
        for (int i = first; i < n; i++)
            if (scores[i] == 0)
                scores[i] = moves[i] == killers[ply * 2] || moves[i] == killers[ply * 2 + 1] ? 500 : Math.min(hist[moves[i] & 4095], 499);
        for (int i = first; i < n; i++) {
            pick(i, n);
            int m = moves[i];
            make(m, ply);
            if (exposed()) {
                unmake(ply);
                continue;
            }
            legal++;
            int v = -search(depth - 1, -beta, -alpha, ply + 1);
            unmake(ply);
            if (stop)
                break;
            if (v > alpha) {
                alpha = v;
                if (v >= beta) {
                    // a quiet move that cuts off is tried early elsewhere
                    if (scores[i] < 1000) {
                        // Below 1000 covers quiet moves and non-capturing promotions; depth 3 adds
                        // 9.
                        hist[m & 4095] += depth * depth;
                        if (killers[ply * 2] != m) {
                            killers[ply * 2 + 1] = killers[ply * 2];
                            killers[ply * 2] = m;
                        }
                    }
                    break;
                }
            }
        }
        sp = first;
        // ply - MATE makes nearer mates score further from zero; once stopped, the move count is
        // incomplete.
        if (legal == 0 && !stop)
            return check ? ply - MATE : 0;
        return alpha;
    }

    // Capture search from the static evaluation.
    private int quiesce(int alpha, int beta, int ply) {
        if (timeUp())
            return 0;
        // Stand pat: the side to move may decline every capture.
        int v = eval();
        if (v > alpha) {
            if (v >= beta)
                return v;
            alpha = v;
        }
        if (ply >= PLIES - 1 || sp > STACK - 300)
            return alpha;
        int first = sp, n = gen(true);
        sp = n;
        for (int i = first; i < n; i++) {
            pick(i, n);
            make(moves[i], ply);
            if (!exposed()) {
                v = -quiesce(-beta, -alpha, ply + 1);
                if (v > alpha && !stop) {
                    alpha = v;
                    if (v >= beta) {
                        unmake(ply);
                        break;
                    }
                }
            }
            unmake(ply);
            if (stop)
                break;
        }
        sp = first;
        return alpha;
    }

    // Moves the best scored of moves[i..n) to i.
    private void pick(int i, int n) {
        int bi = i, j;
        for (j = i + 1; j < n; j++)
            if (scores[j] > scores[bi])
                bi = j;
        j = moves[i];
        moves[i] = moves[bi];
        moves[bi] = j;
        j = scores[i];
        scores[i] = scores[bi];
        scores[bi] = j;
    }
}
