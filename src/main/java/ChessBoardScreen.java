import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Game state and worker thread for the chess board screen.
 *
 * This class owns the board arrays, the search engine hand-off, input handling,
 * move animation, the board editor and the drawing of the board area.
 */
class ChessBoardScreen implements Runnable {
    /** Random source used to pick the human side. */
    Random random = new Random();
    /** Sprite sheet for pieces and their overlay frames. */
    static Image pieceImage;
    /** Left border image with the rank labels. */
    static Image leftBorderImage;
    /** Bottom border image with the file labels. */
    static Image bottomBorderImage;
    /** Light and dark cell artwork. */
    static Image cellsImage;
    /** Clock icon drawn on the player plates. */
    static Image clockImage;
    /** Plate graphics behind player names and clocks. */
    static Image plateImage;
    /** Screen that shows the board. */
    GameController display;
    /** Owning Chess controller. */
    Chess chess;
    /** Panel used to draw short in-board messages. */
    MoveListPanel textBox = new MoveListPanel();
    /** Requests the worker thread to stop. */
    public static boolean exitRequested;
    int counter = 0;
    /** Set once the constructor has finished loading images. */
    public boolean ready = false;
    int tickCount;
    /** When true, the worker thread does not run updates. */
    static boolean paused;
    boolean moveLocked;
    /** The cached board image needs repainting. */
    boolean dirty;
    /** Set when a new game starts. */
    boolean restarted;
    /** True when the board is drawn turned around. */
    boolean flipped;
    /** Whether the images loaded successfully in the constructor. */
    boolean imagesLoaded = false;
    /** Forces a full redraw of the board image borders and cells. */
    boolean redrawAll = true;
    /** True when White is to move. */
    boolean whiteTurn = true;
    /** When true, the human plays against the computer. */
    static boolean vsComputer = true;
    /** Which side the human controls against the computer: true means Black. */
    boolean humanBlack;
    /** Side to move at the start position. */
    static boolean initialWhite = true;
    /** Game against a remote peer. */
    static boolean remoteGame = false;
    /** Which side is controlled by the remote peer. */
    boolean remoteBlack;
    /** Guards one-time game-over command/sound handling. */
    boolean gameOverSent;
    /** Sound effect to play when the move animation starts, or -1 once played. */
    int moveSound;
    /** Player display names shown on the clock plates. */
    String[] playerNames = new String[2];
    /** Elapsed clock values in milliseconds, indexed by side. */
    static long[] clockMillis = new long[2];
    /** Timestamp the running clock counts from, or -1 when stopped. */
    static long clockStart;
    /** True when the game ended by the human giving up. */
    boolean resigned;
    /** Encoded move received from a remote peer, or 268435455 when none is waiting. */
    int pendingMove = 268435455;
    /** Cached board image. */
    static Image boardImage;
    /** Current screen state. */
    static int state = 0;
    /** State that was shown before the result screen. */
    static int previousState = 0;
    int searchDepth = 1;
    /** Help text scroll position; negative values run the score blink. */
    int animFrames = 0;
    /** Tick counter used for blinking. */
    int idleTicks = 0;
    int sequence;
    int turnCounter;
    /** Current cursor square, in screen orientation. */
    int cursor;
    /** Selected level index. */
    static int levelIndex;
    /** Game mode: 0 for a normal game, 25 and 26 for the editors, 256 and up for levels. */
    static int mode = 0;
    /** Fixed engine time per move in milliseconds; zero means none. */
    static long timeLimitLeft;
    /** Total engine time for the game in milliseconds; zero means untimed. */
    static long timeLimit;
    /** Current live board. */
    byte[] board;
    /** Cells as last drawn into the board image. */
    int[] shownBoard;
    /** Start position used when the game is restarted. */
    byte[] savedBoard;
    /** Legal destination squares of the selected piece. */
    boolean[] selectedSquares;
    /** Squares marked by the engine for the side to move. */
    boolean[] markedSquares;
    /** Solution value of the loaded level. */
    int solution;
    /** Selected source square, or 255 when no square is selected. */
    int selected;
    /** Number of moves read from a saved game. */
    int savedCount;
    /** Castling rights lost and en-passant square, as the engine keeps them. */
    int[] positionState = new int[1];
    /** Output buffer used by engine move calls. */
    int[] moveScratch = new int[1];
    /** Move history. */
    Vector history = new Vector();
    /** Current rating. */
    int rating;
    /** Rating at the start of the game. */
    int startRating;
    /** Rating of the engine level. */
    int levelRating;
    /** Engine strength. */
    int level = 0;
    /** Search engine. */
    static ChessEngine engine;
    /** Remaining frames for up to two animated moves. */
    int[] durations = new int[2];
    /** Start positions of the animated pieces, x in the low word and y in the high word. */
    int[] fromPos = new int[2];
    /** End positions of the animated pieces, same packing as fromPos. */
    int[] toPos = new int[2];
    /** Source squares of the animated pieces; castling uses two entries. */
    int[] squares = new int[2];
    /** Packed pieces: low byte is drawn moving, high byte is drawn at the source. */
    int[] pieceEffects = new int[2];
    /** Initial durations used for interpolation. */
    int[] totalDurations = new int[2];
    /** Move code of the current animation. */
    int animatedMove;
    /** Number of valid entries in the animation arrays. */
    int animSteps = 0;
    /** Countdown before the animation advances. */
    int animTimer = 0;
    /** Countdown after the last animation step. */
    int endGameTimer = 0;
    /** True while a move animation runs. */
    boolean animating = false;
    /** True while a promotion piece is being chosen. */
    boolean choosingPromotion;
    /** Selected cell of the editor palette. */
    int paletteIndex = 0;
    /** Bitmask of keys held. */
    int keyState = 0;
    /** Bitmask of keys pressed since the last tick. */
    int keysPressed;
    /** Standard chess starting position. */
    static final byte[] initialBoard = {20, 18, 19, 21, 22, 19, 18, 20, 17, 17, 17, 17, 17, 17, 17, 17, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 33, 33, 33, 33, 33, 33, 33, 33, 36, 34,
            35, 37, 38, 35, 34, 36};
    boolean[] marks = new boolean[64];
    /** Promotion choice where 0 is queen and 3 is knight. */
    int promoChoice;
    /** Set while the worker thread is inside an update. */
    boolean busy = false;
    /** Graphics of the cached board image. */
    static Graphics gfx;
    /** Message shown by the board editor. */
    String message;
    /** Wrapped help text lines. */
    static String[] lines;
    /** Rating difference thresholds used by the rating adjustment. */
    static final int[] ratingSteps = {11, 33, 55, 78, 101, 125, 150, 177, 206, 238, 274, 315, 365, 429, 524, 720};

    // One square is 24 pixels, with a 12 px margin for the border.
    /** Converts a board cell index into the board image x position. */
    int columnX(int cell) { return 12 + 24 * (cell & 7); }
    /** Converts a board cell index into the board image y position. */
    int rowY(int cell) { return 12 + 24 * (cell >> 3 & 7); }

    /**
     * Draws a 24x24 sprite frame from the piece sheet. Bit 32 selects the
     * black row, bits 64 and 128 add an overlay from the third and fourth
     * rows, and the low three bits pick the piece column.
     */
    static void drawPiece(Graphics g, int x, int y, int p) {
        // Zero is an empty square and draws nothing, and so do negative byte values.
        if (p > 0) {
            g.setClip(x, y, 24, 24);
            if ((p & 64) != 0)
                g.drawImage(pieceImage, x - 24 * ((p & 7) - 1), y - 48, 20);
            if ((p & 128) != 0)
                g.drawImage(pieceImage, x - 24 * ((p & 7) - 1), y - 72, 20);
            // Frame column is (piece & 7) - 1, so piece code 1 sits in column 0; the sheet is
            // shifted left so the wanted 24x24 cell lands under the clip.
            g.drawImage(pieceImage, x - 24 * ((p & 7) - 1), y - ((p & 32) != 0 ? 24 : 0), 20);
            // Clip is put back to the full 240x320 screen so later drawing with this Graphics is
            // not cut to the last sprite.
            g.setClip(0, 0, 240, 320);
        }
    }

    /**
     * Allocates the board state and loads the sprite sheets, trying up to
     * three times.
     */
    public ChessBoardScreen(Chess c) {
        chess = c;
        board = new byte[64];
        shownBoard = new int[64];
        savedBoard = new byte[64];
        selectedSquares = new boolean[64];
        markedSquares = new boolean[64];
        if (boardImage == null) {
            boardImage = Image.createImage(216, 216);
            gfx = boardImage.getGraphics();
            gfx.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        }
        if (engine == null)
            engine = new ChessEngine(1);
        // Up to three attempts are made; each attempt loads only the images still null.
        for (int i = 0; i < 3 && !ready; i++)
            ready = loadImages();
        imagesLoaded = ready;
        // ready is set true even after three failures, so callers waiting on it go on;
        // imagesLoaded keeps the real result.
        ready = true;
    }

    /** Non-negative random number. */
    public final int nextRandom() {
        return Math.abs(random.nextInt());
    }

    /**
     * Converts between board and screen squares. The board is turned when the
     * local player has Black, and once more when the view is flipped.
     */
    public final int mirror(int p) {
        // When the local player has Black and the view is also flipped, the two turns cancel and p
        // comes back unchanged. Example: square 0 maps to 63 when exactly one of them holds.
        return (vsComputer && humanBlack || remoteGame && remoteBlack) != flipped ? 63 - p : p;
    }

    /**
     * True when the given side mated: at the end of a game the turn stays with the mover, and the
     * last score marks the side the engine has to move as lost.
     */
    public final boolean hasWon(boolean b) {
        // A score of -32000 or lower is taken as a lost position for the side to move.
        return whiteTurn == b && engine.lastScore <= -32000;
    }

    /**
     * Recomputes the marked-square overlay when the hint option is on and a
     * local player is to move; clears it otherwise.
     */
    void refreshMarks() {
        // Marks are shown only when the side to move is a local player, never while the computer
        // or remote peer is to move.
        if (chess.isShowThreatsOn() && (whiteTurn != humanBlack || !vsComputer) && (whiteTurn != remoteBlack || !remoteGame))
            engine.markThreatenedPieces(whiteTurn, markedSquares);
        else
            clearFlags(markedSquares);
        dirty = true;
        redrawAll = true;
    }

    /** Recomputes legal destination highlights for the selected source square. */
    void refreshHints() {
        // 255 means nothing is selected; only the low six bits of selected hold the source square,
        // so the mask strips the destination and promotion bytes.
        if (selected != 255 && chess.isShowMovesOn() && (whiteTurn != humanBlack || !vsComputer) && (whiteTurn != remoteBlack || !remoteGame))
            engine.markLegalTargets(selected & 63, whiteTurn, history, selectedSquares);
        else
            clearFlags(selectedSquares);
        dirty = true;
        redrawAll = true;
    }

    /** Clears a temporary overlay array and schedules a full redraw. */
    void clearFlags(boolean[] a) {
        for (int i = 0; i < a.length; i++)
            a[i] = false;
        dirty = true;
        redrawAll = true;
    }

    /**
     * Handles a press on a square. Selecting an own piece as source returns
     * true; a destination is passed to commitMove, whose result is returned.
     */
    boolean selectSquare(boolean b, int square) {
        // With no selection, a press on a piece whose colour bit (32) matches side b makes it the
        // source; a press on an empty square or an opposing piece does nothing.
        if (selected == 255 && ((board[mirror(square)] & 32) != 0) == b) {
            selected = mirror(square);
            refreshHints();
            return true;
        }
        if (selected == 255)
            return false;
        // Pressing another piece of the player's own side moves the selection there instead of
        // trying a move; false tells the caller no move was made.
        if (board[mirror(square)] != 0 && ((board[mirror(square)] & 32) == 0) != b) {
            selected = mirror(square);
            refreshHints();
            return false;
        } else {
            // Put the destination square into the second byte.
            selected &= -65281;
            selected |= mirror(square) << 8;
            return commitMove();
        }
    }

    /**
     * Tries to apply the current source/destination/promotion selection.
     *
     * A promotion without a chosen piece is only checked and staged in
     * {@link #choosingPromotion} so the player can choose the piece first.
     */
    public boolean commitMove() {
        synchronized (this) {
            int i;
            // Packed move code: source in bits 16-21, destination in bits 24-29, moving piece in
            // bits 8-15 and its type in bits 0-2. Example: source 52, destination 36 gives (52 +
            // 36*256) << 16.
            i = (selected & 65535) << 16;
            i += board[selected & 63] << 8;
            i += board[selected & 63] & 7;
            // A pawn (type 1) reaching the last rank for its colour needs a promotion piece;
            // choosingPromotion stays set until commitMove is called again with the choice in the
            // third byte.
            if (choosingPromotion || ((board[selected & 63] & 7) == 1 && (!whiteTurn && selected >> 8 > 55 || whiteTurn && selected >> 8 < 8))) {
                // Without a chosen piece, type 4 is put in for the legality check only.
                i += (selected >> 16 == 0 ? 4 : selected >> 16 & 7) << 8;
                // The check-only call (true argument) confirms the promotion is legal; the move is
                // committed later, after the player picks the piece.
                if (selected >> 16 == 0 && engine.tryAddMove(history, board, positionState, i, moveScratch, true, whiteTurn)) {
                    choosingPromotion = true;
                    return true;
                }
            }
            choosingPromotion = false;
            if (engine.tryAddMove(history, board, positionState, i, moveScratch, false, whiteTurn)) {
                // Level comparison key: screen source + screen destination * 64 + piece type *
                // 4096, which checkLevelEnd compares against the level's solution value.
                checkLevelEnd(mirror(selected & 63)
                        + (mirror(selected >> 8) & 63) * 64
                        + (board[mirror(selected >> 8 & 63)] & 7) * 64 * 64);
                // The selection is cleared before the animation is built so the board view no
                // longer shows the source as picked up.
                selected = 255;
                applyMoveCode(i);
                return true;
            } else {
                chess.playEffect(4);
                // Non-zero counts at these engine slots switch to state 13, the illegal-move
                // message that the next key press clears.
                if (engine != null && (engine.attackCounts[1][0] != 0 || engine.attackCounts[0][16] != 0))
                    state = 13;
                return false;
            }
        }
    }

    /** Sets up the animation of a move; castling also animates the rook. */
    final void applyMoveCode(int moveCode) {
        int i;
        animatedMove = moveCode;
        accumulateTime();
        clearTime();
        // Sound 2 or 3 chosen by whether the mover's side is shown at the bottom of the screen;
        // advanceAnimation plays it once, then sets -1.
        moveSound = mirror(0) == 0 == whiteTurn ? 2 : 3;
        animSteps = 0;
        // shownBoard still holds the piece before the move, so a king (type 6) moving more than
        // one file is treated as castling.
        if (6 == (shownBoard[moveCode >> 16 & 63] & 7)) {
            // Destination file more than one beyond the source file: the rook next to the king's
            // destination is animated back over to the other side of the king.
            if ((moveCode >> 24 & 7) > (moveCode >> 16 & 7) + 1) {
                durations[0] = 8;
                totalDurations[0] = 8;
                fromPos[0] = columnX(mirror((moveCode >> 24 & 63) - 1)) + (rowY(mirror(moveCode >> 24 & 63)) << 16);
                toPos[0] = columnX(mirror((moveCode >> 16 & 63) + 3)) + (rowY(mirror(moveCode >> 16 & 63)) << 16);
                squares[0] = mirror((moveCode >> 24 & 63) - 1);
                pieceEffects[0] = board[(moveCode >> 24 & 63) - 1];
                animSteps++;
            } else if ((moveCode >> 24 & 7) + 1 < (moveCode >> 16 & 7)) {
                durations[0] = 8;
                totalDurations[0] = 8;
                fromPos[0] = columnX(mirror((moveCode >> 24 & 63) + 1)) + (rowY(mirror(moveCode >> 24 & 63)) << 16);
                toPos[0] = columnX(mirror((moveCode >> 16 & 63) - 4)) + (rowY(mirror(moveCode >> 16 & 63)) << 16);
                squares[0] = mirror((moveCode >> 24 & 63) + 1);
                pieceEffects[0] = board[(moveCode >> 24 & 63) + 1];
                animSteps++;
            }
        }
        // The king or ordinary piece always takes the last entry, so with castling the rook entry
        // 0 animates first.
        i = animSteps;
        // Duration is 4 ticks plus 2 per square of the longer axis. Example: a knight moving 2
        // files and 1 rank lasts 4 + 2*2 = 8 ticks.
        durations[i] = 4 + 2 * Math.max(Math.abs((moveCode >> 16 & 7) - (moveCode >> 24 & 7)), Math.abs((moveCode >> 19 & 7) - (moveCode >> 27 & 7)));
        totalDurations[i] = durations[i];
        fromPos[i] = columnX(mirror(moveCode >> 24 & 63)) + (rowY(mirror(moveCode >> 24 & 63)) << 16);
        toPos[i] = columnX(mirror(moveCode >> 16 & 63)) + (rowY(mirror(moveCode >> 16 & 63)) << 16);
        squares[i] = mirror(moveCode >> 24 & 63);
        // Low byte is what was on the destination before (drawn moving over it), high byte the
        // piece at the source.
        pieceEffects[i] = shownBoard[moveCode >> 16 & 63] | shownBoard[moveCode >> 24 & 63] << 8;
        animSteps++;
        animating = true;
        dirty = true;
    }

    /** Advances the move animation by one tick. */
    final void advanceAnimation() {
        // animTimer holds the animation for a pause after an engine or remote move; the key press
        // in updateGame sets it to 1 to skip it.
        if (--animTimer > 0)
            return;
        if (moveSound > 0) {
            chess.playEffect(moveSound);
            moveSound = -1;
        }
        // Entries run from the last index down; each one must finish before the previous entry
        // starts.
        if (--durations[animSteps - 1] > 0)
            return;
        durations[animSteps - 1] = 0;
        if (--animSteps > 0)
            return;
        // animSteps is kept at 1 during the end countdown so paint still draws the last piece at
        // its end square.
        animSteps = 1;
        // In mode 256 the attacked squares are marked once, when endGameTimer is 10. animating is
        // cleared just for the repaint so the marked overlay is drawn.
        if (endGameTimer == 10 && mode == 256) {
            redrawAll = true;
            dirty = true;
            engine.markAttackedSquares(true, mirror(cursor), markedSquares);
            animating = false;
            repaintIfDirty();
            animating = true;
        }
        // endGameTimer stays at or below zero outside level endings, so a normal move ends the
        // animation straight away.
        if (--endGameTimer > 0)
            return;
        animating = false;
        redrawAll = true;
        dirty = true;
        // pieceEffects[0] >> 8 is the source piece of the first entry; a non-zero value plays
        // effect 9 instead of the plain finish.
        if (state < 16)
            if (engine != null && (engine.attackCounts[1][0] != 0 || engine.attackCounts[0][16] != 0)) {
                chess.playEffect(5);
                chess.playTheme();
            } else if (pieceEffects[0] >> 8 != 0) {
                chess.playEffect(9);
                chess.playTheme();
            }
        // The clock restarts only when a local player is to move next.
        if (whiteTurn != humanBlack || !vsComputer)
            markTime();
    }

    /**
     * Replays a move list into the board and engine history and animates the
     * last move. A trailing 268435455 entry is dropped before replaying.
     */
    void loadMoves(int[] moves, int count) {
        int movePieces = 0;
        int capturedPiece = 0;
        int move;
        repaintIfDirty();
        display.repaint();
        // Entry 0 is skipped; fewer than two entries gives no move to replay.
        if (moves == null || count <= 1 || moves.length < count)
            return;
        whiteTurn = true;
        // The ending sentinel is dropped first; a list holding only it returns without changes.
        if (moves[count - 1] == 268435455 && --count == 0)
            return;
        for (int i = 1; i < count; i++) {
            // Pieces are read before the move is applied so the last move can be shown again as it
            // was.
            movePieces = board[moves[i] >> 16 & 63];
            capturedPiece = board[moves[i] >> 24 & 63];
            if (moves[i] != 268435455) {
                // Every move but the last passes the turn on; after the last, the engine's
                // end-of-game flags describe the final position.
                if (i < count - 1) {
                    engine.tryAddMove(history, board, positionState, moves[i], moveScratch, false, whiteTurn);
                    whiteTurn = !whiteTurn;
                } else
                    engine.tryAddMove(history, board, positionState, moves[i], moveScratch, false, whiteTurn);
            }
        }
        move = moves[count - 1];
        cursor = mirror(move >> 24 & 255) & 255;
        state = 12;
        // A lost score leaves whiteTurn on the side that has no reply, so the loss message names
        // the right side; otherwise the turn passes as usual.
        if (engine.lastScore <= -32000)
            state = 16;
        else
            whiteTurn = !whiteTurn;
        if (engine.insufficientMaterial
            || (engine.lastScore == 0 && engine.legalMoves[0] == -1))
            state = 17;
        selected = 255;
        keysPressed = keyState = 0;
        dirty = true;
        redrawAll = true;
        repaintIfDirty();
        // The board before the last move is put back into shownBoard so the animation draws the
        // piece moving from its old square.
        shownBoard[move >> 16 & 63] = movePieces;
        shownBoard[move >> 24 & 63] = capturedPiece;
        applyMoveCode(move);
        refreshMarks();
    }

    /** Processes one background-thread tick of input, animation, and AI. */
    final void updateGame() {
        idleTicks++;
        // Negative states count up by one per tick; any value from -100 to -1 jumps straight to
        // state 6.
        if (state < 0) {
            if (state >= -100)
                state = 6;
            else
                state++;
            repaintIfDirty();
            return;
        }
        busy = true;
        if (state == 6) {
            // State 6 is the start of a game: checkOpening may end it at once, otherwise play goes
            // on to state 12.
            if (checkOpening())
                state = 12;
            else {
                redrawAll = true;
                dirty = true;
            }
            markTime();
        }
        if (animating && state != 18) {
            // Select (key 8) during an animation cuts it to its final step.
            if (hasKey(8)) {
                animSteps = animTimer = 1;
                durations[0] = 1;
            }
            advanceAnimation();
        } else if (state == 24) {
            // The result screen is opened by run().
        } else if (state == 13) {
            if (keysPressed != 0)
                state = 12;
        } else if (state == 16 || state == 17 || state == 18 || state == 21) {
            if (!gameOverSent) {
                display.addCommand(chess.commandNext);
                display.addCommand(chess.commandPrev);
                gameOverSent = true;
                // Sound 6 for a draw, 8 when the game was given up or the mover's side shown at
                // the bottom lost, 7 otherwise.
                chess.playEffect(state == 17 ? 6 : resigned ? 8 : state == 16 && mirror(0) == 0 != whiteTurn ? 8 : 7);
                chess.playTheme();
            }
            // After the result is shown, any key goes to state 24, and run() then opens the result
            // screen.
            if (keysPressed != 0) {
                previousState = state;
                state = 24;
            }
        } else if (state == 19 || state == 20) {
            if (!gameOverSent) {
                gameOverSent = true;
                display.removeCommand(display.cmd_Left);
                display.removeCommand(display.cmd_Right);
                // A solved level whose slot is the next free one offers Next Level; otherwise
                // Select and Back are offered.
                if (state != 20 && levelIndex == chess.nextFreeSlot(levelIndex))
                    display.addCommand(chess.commandAccept);
                else {
                    display.addCommand(chess.commandSelect);
                    display.addCommand(chess.commandBackOut);
                }
                chess.playEffect(state == 20 ? 8 : 7);
                chess.playTheme();
            }
            // Level end states return early, skipping the key reset and repaint at the end of the
            // tick.
            busy = false;
            return;
        } else if (choosingPromotion) {
            if (hasKey(1)) {
                if (promoChoice > 0)
                    promoChoice--;
            } else if (hasKey(2)) {
                if (promoChoice < 3)
                    promoChoice++;
            } else if (hasKey(8)) {
                // promoChoice 0-3 maps to piece types 4 down to 1, placed in the third byte that
                // commitMove reads.
                selected |= (4 - (promoChoice)) << 16;
                commitMove();
                display.removeCommand(chess.commandOk);
                display.addCommand(chess.commandBack);
                if (remoteGame)
                    display.addCommand(chess.commandPrev);
                else
                    display.addCommand(mode < 256 ? chess.commandNew : chess.commandEdit);
                if (engine.lastScore <= -32000) {
                    display.removeCommand(chess.commandBack);
                    display.removeCommand(chess.commandNew);
                    if (mode < 256)
                        display.addCommand(chess.commandPrev);
                    state = mode < 256 ? 16 : 19;
                    // endGameTimer 10 keeps the animation going for ten more ticks after the level
                    // move.
                    endGameTimer = 10;
                    adjustRating(1);
                } else if (engine.insufficientMaterial || (engine.lastScore == 0 && engine.legalMoves[0] == -1)) {
                    display.removeCommand(chess.commandBack);
                    display.removeCommand(chess.commandNew);
                    if (mode < 256)
                        display.addCommand(chess.commandPrev);
                    state = 17;
                    adjustRating(0);
                } else {
                    whiteTurn = !whiteTurn;
                    clearFlags(selectedSquares);
                    if (!vsComputer && !remoteGame)
                        refreshMarks();
                    else
                        clearFlags(markedSquares);
                }
                dirty = true;
            }
        } else if (remoteGame && whiteTurn == remoteBlack) {
            // 268435455 (0x0FFFFFFF) marks no remote move waiting; it is cleared before the move
            // is applied so it is used only once.
            if (pendingMove != 268435455) {
                int move = pendingMove;
                pendingMove = 268435455;
                clearFlags(markedSquares);
                clearFlags(selectedSquares);
                engine.tryAddMove(history, board, positionState, move, moveScratch, false, whiteTurn);
                cursor = mirror(move >> 24 & 255) & 255;
                state = 12;
                applyMoveCode(move);
                if (engine.lastScore <= -32000) {
                    display.removeCommand(chess.commandBack);
                    state = 16;
                } else
                    whiteTurn = !whiteTurn;
                if (engine.insufficientMaterial
                    || (engine.lastScore == 0 && engine.legalMoves[0] == -1)) {
                    display.removeCommand(chess.commandBack);
                    state = 17;
                }
                selected = 255;
                keysPressed = keyState = 0;
                refreshMarks();
                // animTimer 15 holds the board for fifteen ticks before the animation starts.
                animTimer = 15;
                dirty = true;
            } else if (state != 7 && state != 16 && state != 17 && state != 24) {
                state = 7;
                dirty = true;
            }
        } else {
            // On the computer's turn the search runs here on the worker thread; the board is
            // repainted and flushed first so state 7 shows during the search.
            if (whiteTurn == humanBlack && vsComputer) {
                state = 7;
                dirty = true;
                clearFlags(markedSquares);
                clearFlags(selectedSquares);
                repaintIfDirty();
                if (Chess.currentScreen == display)
                    display.repaint();
                // A fixed per-move time wins over the game time. Late in the game (over 60 history
                // entries, at least one second left) a tenth of the remaining time is used;
                // otherwise a fortieth of the total. Example: 600000 ms total gives 15000 ms.
                if (timeLimitLeft > 0) {
                    ChessEngine.timeBudget = timeLimitLeft;
                } else if (timeLimit > 0) {
                    if (history.size() > 60 && timeLimit - clockMillis[whiteTurn ? 1 : 0] >= 1000)
                        ChessEngine.timeBudget = (timeLimit - clockMillis[whiteTurn ? 1 : 0])
                            / 10;
                    else
                        ChessEngine.timeBudget = timeLimit / 40;
                }
                markTime();
                int best = engine.searchPosition(history, board, positionState[0], mode == 0, whiteTurn);
                // The search returns the destination in bits 0-5 and the source in bits 8-13; they
                // are repacked into the move code order used by tryAddMove.
                int i = ((best & 63) << 24) + ((best >> 8 & 63) << 16) + (board[best >> 8 & 63] & 7) + (board[best >> 8 & 63] << 8);
                // An engine pawn reaching the last rank always promotes to type 4.
                if ((board[best >> 8 & 63] & 7) == 1 && (!whiteTurn && (best & 63) > 55 || whiteTurn && (best & 63) < 8))
                    i += 4 << 8;
                engine.tryAddMove(history, board, positionState, i, moveScratch, false, whiteTurn);
                cursor = mirror(best) & 255;
                state = 12;
                applyMoveCode(i);
                if (engine.lastScore <= -32000) {
                    display.removeCommand(chess.commandBack);
                    display.removeCommand(chess.commandNew);
                    if (mode < 256)
                        display.addCommand(chess.commandPrev);
                    state = mode < 256 ? 16 : 20;
                    adjustRating(-1);
                } else if (engine.insufficientMaterial || (engine.lastScore == 0 && engine.legalMoves[0] == -1)) {
                    display.removeCommand(chess.commandBack);
                    display.removeCommand(chess.commandNew);
                    if (mode < 256)
                        display.addCommand(chess.commandPrev);
                    state = mode < 256 ? 17 : 20;
                    adjustRating(0);
                } else
                    whiteTurn = !whiteTurn;
                selected = 255;
                keysPressed = keyState = 0;
                // resigned set during the engine's move means the human gave up: the rating goes
                // back to its start value and state 18 shows the give-up message.
                if (!resigned) {
                    clearFlags(selectedSquares);
                    refreshMarks();
                    animTimer = 15;
                } else {
                    rating = startRating;
                    state = 18;
                }
                // 0 is passed as the move key, so a single-move level handled here compares 0 with
                // its solution value.
                checkLevelEnd(0);
                dirty = true;
            }
            // Cursor keys stop at the board edges: 1 and 2 move along the file, 16 and 32 along
            // the rank.
            if (hasKey(1) && (cursor & 7) > 0)
                cursor--;
            if (hasKey(2) && (cursor & 7) < 7)
                cursor++;
            if (hasKey(16) && cursor > 7)
                cursor -= 8;
            if (hasKey(32) && cursor < 56)
                cursor += 8;
            if (hasKey(8))
                if (selected == 255)
                    selectSquare(whiteTurn, cursor);
                else if (selectSquare(whiteTurn, cursor)) {
                    dirty = true;
                    // A local move cancels any remote move that was waiting.
                    pendingMove = 268435455;
                    if (choosingPromotion) {
                        promoChoice = 0;
                        display.removeCommand(chess.commandBack);
                        display.removeCommand(remoteGame ? chess.commandPrev : chess.commandNew);
                        display.addCommand(chess.commandOk);
                    } else if (engine.lastScore <= -32000) {
                        display.removeCommand(chess.commandBack);
                        display.removeCommand(chess.commandNew);
                        if (mode < 256)
                            display.addCommand(chess.commandPrev);
                        state = mode < 256 ? 16 : 19;
                        endGameTimer = 10;
                        adjustRating(1);
                    } else if (engine.insufficientMaterial || (engine.lastScore == 0 && engine.legalMoves[0] == -1)) {
                        display.removeCommand(chess.commandBack);
                        display.removeCommand(chess.commandNew);
                        if (mode < 256)
                            display.addCommand(chess.commandPrev);
                        state = mode < 256 ? 17 : 20;
                        adjustRating(0);
                    } else {
                        whiteTurn = !whiteTurn;
                        clearFlags(selectedSquares);
                        if (!vsComputer && !remoteGame)
                            refreshMarks();
                        else
                            clearFlags(markedSquares);
                    }
                }
        }
        // Keys are consumed once per tick, whatever branch ran.
        keysPressed = keyState = 0;
        repaintIfDirty();
        busy = false;
    }

    /**
     * In level mode, ends the level when its move limit is reached or, for
     * single-move levels, compares the move with the level's solution.
     */
    void checkLevelEnd(int move) {
        if (mode >= 256) {
            if (mode > 257) {
                // Modes above 257 give (mode - 257) moves per side; the level fails at that many
                // history entries unless the game has already ended. Example: mode 259 ends after
                // 4 entries.
                if (history.size() >= (mode - 257) * 2 && state < 16) {
                    gameOverSent = false;
                    state = 20;
                    endGameTimer = 10;
                }
            } else {
                gameOverSent = false;
                // Mode 256 or 257 is a one-move level: a match with solution wins (19), anything
                // else fails (20).
                state = move == solution ? 19 : 20;
                endGameTimer = 10;
                adjustRating(0);
            }
        }
    }

    /** Draws the selected or keyboard-cursor square outline. */
    void drawSquareFrame(Graphics g, int i, int color) {
        g.setColor(0x00AAAAAA);
        // Two grey rectangles, one a pixel wider and one a pixel taller, give a corner-cut outline
        // under the coloured frame.
        g.drawRect(11 + (i & 7) * 24, 12 + (i >> 3) * 24, 25, 23);
        g.drawRect(12 + (i & 7) * 24, 11 + (i >> 3) * 24, 23, 25);
        g.setColor(color);
        g.drawRect(12 + (i & 7) * 24, 12 + (i >> 3) * 24, 23, 23);
    }

    /** Paints the border and coordinate images when a full redraw is pending. */
    public void paintBoardBase(Graphics g) {
        g.setColor(0x00FFFFFF);
        if (redrawAll) {
            redrawAll = false;
            g.setClip(0, 0, 240, 320);
            g.setColor(8760138);
            g.fillRect(0, 0, 216, 11);
            g.fillRect(204, 0, 12, 216);
            g.setClip(0, 0, 12, 216);
            // The label images hold both orientations; the offset picks the half that fits the
            // current view.
            g.drawImage(leftBorderImage, mirror(0) == 0 ? 0 : -12, 0, 20);
            g.setClip(11, 204, 205, 12);
            g.drawImage(bottomBorderImage, 12, mirror(0) == 0 ? 204 : 192, 20);
            g.setClip(0, 0, 240, 320);
            // 255 never matches a board byte, so the next drawBoard redraws all 64 cells.
            for (int i = 0; i < 64; i++)
                shownBoard[i] = 255;
        }
        g.setColor(0);
        g.setColor(16777215);
    }

    /** Repaints the board image only when a state change requested it. */
    public void repaintIfDirty() {
        if (dirty) {
            dirty = false;
            paintBoardBase(gfx);
            drawBoard(gfx);
        }
    }

    /** Draws one empty board cell. */
    void drawCell(Graphics g, int i) {
        g.setClip(columnX(i), rowY(i), 24, 24);
        // Even-sum squares take the artwork's second cell, odd-sum squares the first.
        g.drawImage(cellsImage, columnX(i) - (((i & 7) + (i >> 3) & 1) == 0 ? 24 : 0),
            rowY(i), 20);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Repaints changed cells into the cached board image, then overlays the
     * game result text when the game is over.
     */
    void drawBoard(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0x00FFFFFF);
        g.drawRect(11, 11, 193, 193);
        for (int i = 0; i < 64; i++) {
            // Only cells whose piece differs from the last drawn one are repainted; overlay
            // changes rely on redrawAll resetting shownBoard.
            if (board[mirror(i)] == shownBoard[mirror(i)])
                continue;
            drawCell(g, i);
            if (chess.isShowMovesOn() && selectedSquares[mirror(i)]) {
                g.setColor(0x0000FF00);
                g.drawRect(columnX(i), rowY(i), 23, 23);
                g.drawRect(columnX(i) + 1, rowY(i) + 1, 21, 21);
            }
            if (board[mirror(i)] != 0) {
                // The marked overlay is shown only when no animation runs, with the piece drawn on
                // top.
                if (!animating && markedSquares[mirror(i)])
                    drawPiece(g, columnX(i) + 0, rowY(i) + 0, board[mirror(i)] | 128);
                drawPiece(g, columnX(i) + 0, rowY(i) + 0, board[mirror(i)]);
            }
            shownBoard[mirror(i)] = board[mirror(i)];
        }
        if (!animating && (state == 16 || state == 17)) {
            Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
            g.setFont(f);
            String s = state == 17 ? Chess.getString(1) : whiteTurn ? Chess.getString(2) : Chess.getString(3);
            textBox.backgroundColor = 0x00FF0000;
            textBox.textColor = 0x00FFFF00;
            // The box is the text width plus 40, capped at the board image width minus 8.
            int w = (Math.min(f.stringWidth(s) + 40, boardImage.getWidth() - 8));
            textBox.drawBoxWithFont(g, s, (boardImage.getWidth() - w) / 2, (boardImage.getHeight() - 20) / 2, w, 20, f);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        }
    }

    /** Restores the initial arrangement. */
    void resetBoard() {
        // animating is cleared before the lock so the worker thread stops drawing the old
        // animation.
        animating = false;
        synchronized (this) {
            int i;
            sequence = 0;
            for (i = 0; i < 64; i++)
                board[i] = initialBoard[i];
            redrawAll = true;
            dirty = true;
            positionState[0] = 0;
            selected = 255;
        }
    }

    /** Waits for the worker thread to leave its current update. */
    void waitWhileBusy() {
        // Polls every 100 ms; busy is set by the worker thread only inside updateGame.
        for (; busy; ) {
            try {
                Thread.sleep(100);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Starts a fresh game, resets the engine, chooses the human side against
     * the computer and takes the current rating.
     */
    void newGame() {
        clearFlags(markedSquares);
        clearFlags(selectedSquares);
        if (engine != null)
            engine.maxDepth = 6;
        waitWhileBusy();
        flipped = false;
        choosingPromotion = false;
        resigned = false;
        gameOverSent = false;
        mode = 0;
        timeLimit = timeLimitLeft = 0;
        // No remote move is waiting in a new game.
        pendingMove = 0x0FFFFFFF;
        if (remoteGame) {
            humanBlack = false;
            level = 1;
        }
        if (engine == null)
            engine = new ChessEngine(level);
        else
            engine.level = level;
        resetBoard();
        counter = 0;
        idleTicks = 0;
        restarted = true;
        turnCounter = 0;
        keysPressed = keyState = 0;
        initialWhite = true;
        whiteTurn = true;
        if (vsComputer)
            humanBlack = (nextRandom() & 63) < 32;
        rating = chess.highScores.topScore;
        startRating = rating;
        // Engine rating: 1600 for level 0, 1700 for level 1, 1800 for any higher level.
        levelRating = level == 0 ? 1600 : level == 1 ? 1700 : 1800;
        // state is set to 6 again at the end because setSide and the engine call run in between.
        state = 6;
        history.removeAllElements();
        engine.setPosition(history, board, 0, whiteTurn);
        cursor = 34;
        if (vsComputer)
            setSide(!humanBlack);
        else if (!remoteGame) {
            playerNames[0] = Chess.getString(47) + "1";
            playerNames[1] = Chess.getString(47) + "2";
        }
        clockMillis[1] = clockMillis[0] = 0;
        state = 6;
    }

    /** Sets the human side against the computer and the displayed player names. */
    void setSide(boolean b) {
        humanBlack = !b;
        playerNames[0] = Chess.getString(humanBlack ? 47 : 129);
        playerNames[1] = Chess.getString(humanBlack ? 129 : 47);
        redrawAll = true;
        dirty = true;
        repaintIfDirty();
    }

    /** Tests one bit in the current input mask. */
    final boolean hasKey(int i) {
        return (i & keysPressed) != 0;
    }

    /** Loads the images not loaded yet; returns false when one is missing. */
    public boolean loadImages() {
        boolean loaded;
        try {
            if (pieceImage == null)
                pieceImage = Image.createImage("/chess.png");
            if (leftBorderImage == null)
                leftBorderImage = Image.createImage("/lp.png");
            if (bottomBorderImage == null)
                bottomBorderImage = Image.createImage("/bp.png");
            if (cellsImage == null)
                cellsImage = Image.createImage("/cells.png");
            if (clockImage == null)
                clockImage = Image.createImage("/clock.png");
            if (plateImage == null)
                plateImage = Image.createImage("/plashka.png");
            // An image that fails leaves its field null and the rest unloaded; the next call
            // retries only those.
            loaded = true;
        } catch (IOException ex) {
            loaded = false;
        }
        return loaded;
    }

    /**
     * Worker thread: every 100 ms, while the game runs and is not paused,
     * updates the help scroll, the editor or the game and repaints.
     */
    public void run() {
        long timerBase;
        timerBase = System.currentTimeMillis();
        for (; !exitRequested; ) {
            for (; ; ) {
                try {
                    Thread.sleep(20);
                } catch (Exception ex) {
                }
                Thread.yield();
                // Ticks run about every 100 ms, and never during a remote game or while paused, so
                // updateGame does not run then.
                if (System.currentTimeMillis() - timerBase >= 100 && Chess.running && !remoteGame && !paused)
                    break;
            }
            timerBase = System.currentTimeMillis();
            if (animFrames != 0) {
                // Negative animFrames run the rank blink: every fourth tick flips bit 32 of the
                // store tick, and after 31 ticks the blink ends with the tick set to 1.
                if (animFrames < 0) {
                    animFrames--;
                    if ((animFrames & 3) == 0)
                        chess.highScores.tick ^= 32;
                    if (animFrames < -31)
                        chess.highScores.tick = 1;
                    if (animFrames != 0) {
                        chess.highScores.repaint();
                        chess.highScores.serviceRepaints();
                    }
                    if (animFrames < -31) {
                        animFrames = 0;
                        display.pauseGame();
                    }
                } else
                    advanceScroll();
            } else {
                if (state == 25 || state == 26 || state == 27) {
                    updateEditor();
                    display.repaint();
                } else if (state < 24) {
                    updateGame();
                    display.repaint();
                    display.serviceRepaints();
                }
                if (state == 24)
                    showResult();
            }
        }
    }

    /** Builds the game result message, updates the rating and shows the result panel. */
    void showResult() {
        String s;
        String status;
        int rank;
        MoveListPanel p;

        // Giving up resets the rating to its start value and applies a loss.
        if (resigned) {
            rating = startRating;
            adjustRating(-1);
            s = vsComputer ? Chess.getString(115) : Chess.getString(whiteTurn ? 3 : 2);
        }
        else if (previousState == 21) {
            s = Chess.getString(191);
        }
        else if (engine.insufficientMaterial || engine.lastScore == 0) {
            s = Chess.getString(1);
        }
        else if (vsComputer && hasWon(!humanBlack))
            s = Chess.getString(4);
        else
            s = Chess.getString(hasWon(true) ? 2 : 3);
        // A rank of -1 means no table entry; rank 0 is the top place and gets its own text.
        rank = vsComputer && mode == 0 ? chess.highScores.rankOf(rating) : -1;
        if (rank >= 0)
            p = chess.rankedResultScreen;
        else
            p = chess.resultScreen;
        if (vsComputer && mode == 0) {
            p.title = s;
            status = Chess.getString(5) + " " + startRating + "\n" + Chess.getString(6) + " " + rating;
            chess.highScores.topScore = rating;
        } else {
            p.title = Chess.getString(7);
            status = '\n' + s;
            counter = 0;
        }
        if (rank >= 0) {
            status = status + '\n' + Chess.getString(8);
            status = status + (rank == 0 ? Chess.getString(9) : "#" + (rank + 1)) + ' ' + Chess.getString(10) + '!';
            // Top place stores tick 17; other ranks store rank + 1.
            if (rank == 0)
                chess.highScores.tick = 17;
            else
                chess.highScores.tick = rank + 1;
            chess.highScores.addScore(null, rating);
        } else if (vsComputer && mode == 0)
            status = status + Chess.getString(11);
        p.wrapText(status);
        display.pauseGame();
        counter = 0;
        if (rank >= 0)
            chess.state = 11;
        else
            chess.state = 12;
        Chess.setScreen(p);
    }

    /** Requests the worker thread to stop. */
    void stop() {
        remoteGame = false;
        exitRequested = true;
        paused = false;
    }

    /** Draws a message box centred on the board. */
    void drawMessage(Graphics g, String s) {
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        int i = f.stringWidth(s) + 40;
        // The message box never gets wider than 208 pixels, so it stays inside the 216 board.
        if (i > 208)
            i = 208;
        textBox.textColor = 0x00FFFF00;
        textBox.drawBoxWithFont(g, s, (216 - i) / 2,
                                98, i, 20, f);
    }

    /**
     * Paints the help scroll, the editor, or the board with clocks, the
     * running animation and state messages.
     */
    public void paint(Graphics g) {
        if (animFrames != 0) {
            drawScroll(g);
            return;
        }
        if (state == 25 || state == 26 || state == 27) {
            paintEditor(g);
            return;
        }
        if (state == 28)
            return;
        if (mode < 256) {
            // One plate is anchored top left of the board and the other bottom right; 36 and 24
            // are the Graphics anchor values that also pick the side.
            drawClock(g, (display.width - 216 >> 1) - 2, (display.height - 216 >> 1) - 2, 36);
            drawClock(g, (display.width + 216 >> 1) + 2, (display.height + 216 >> 1) + 2, 24);
        }
        g.setColor(0x00FFFF88);
        g.drawRect((display.width - 216 >> 1) - 2, (display.height - 216 >> 1) - 2, 219, 219);
        g.translate(display.width - 216 >> 1, display.height - 216 >> 1);
        g.drawImage(boardImage, 0, 0, 20);
        if (animating && state != 18) {
            for (int i = 0; i < animSteps; i++) {
                drawCell(g, squares[i]);
                drawPiece(g, 0 + (fromPos[i] & 65535), 0 + ((fromPos[i] & -65536) >> 16), pieceEffects[i] >> 8);
                drawSquareFrame(g, cursor, 255);
                // Linear interpolation: p is to * remaining + from * elapsed, divided by the total
                // below. Example: halfway through 8 ticks the piece is at the midpoint of both
                // squares.
                int p = toPos[i] * durations[i] + fromPos[i] * (totalDurations[i] - durations[i]);
                // The last moving piece blinks while animTimer still counts down, so the move is
                // shown before it starts.
                if (i < animSteps - 1 || animTimer <= 0 || (animTimer & 2) == 0)
                    drawPiece(g, 0 + (p & 65535) / totalDurations[i], 0 + ((p & -65536) >> 16) / totalDurations[i], pieceEffects[i] & 255);
            }
        } else if (state == 11 || state == 12 || state == 13) {
            if (selected != 255 && board[selected & 63] != 0 && (idleTicks & 2) != 0)
                drawCell(g, mirror(selected & 63));
            drawSquareFrame(g, cursor, 255);
            if (choosingPromotion) {
                int x = 48;
                int y = 93;
                g.setColor(0x00AFAFAF);
                g.fillRect(x, y, 120, 30);
                g.setColor(0x00FFFF00);
                g.drawRect(x, y, 120, 30);
                g.setColor(0x00FF0000);
                g.fillRect(x + 30 * promoChoice + 1, y + 1, 28, 28);
                // The palette shows types 4 down to 1 left to right, matching promoChoice 0-3.
                for (int q = 5; q > 1; q--) {
                    g.setClip(x + 30 * (5 - q) + 3, y + 3, 24, 24);
                    g.drawImage(pieceImage, x + 30 * (5 - q) + 3 - (q - 1) * 24, y + 3 - (whiteTurn ? 24 : 0), 20);
                }
            }
            if (state == 13)
                drawMessage(g, Chess.getString(130));
        } else if (state == 8) {
        } else if (state == 9 || state == 5) {
            String s = vsComputer && whiteTurn != humanBlack ? Chess.getString(14) : Chess.getString(whiteTurn ? 15 : 12) + Chess.getString(17);
            drawMessage(g, s);
        } else if (state == 6)
            drawMessage(g, Chess.getString(0));
        else if (state == 19) {
            String s = Chess.getString(164);
            drawMessage(g, s + (chess.nextFreeSlot(levelIndex) != levelIndex ? "\n" + Chess.getString(165) : ""));
        } else if (state == 20)
            drawMessage(g, Chess.getString(166));
        else if (state == 21)
            drawMessage(g, Chess.getString(191));
        if (state == 18) {
            textBox.backgroundColor = 0x00FF0000;
            textBox.textColor = 0x00FFFF00;
            String s = remoteGame ? Chess.getString(116) : vsComputer ? Chess.getString(128) : playerNames[whiteTurn ? 1 : 0] + ' ' + Chess.getString(127);
            drawMessage(g, s);
        }
        // The translation is removed the same way on every path so later painting on this Graphics
        // starts from the origin.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
    }

    /**
     * Paints the board editor: the cached board image with the cursor, the
     * held piece or the piece palette, and the editor message.
     */
    void paintEditor(Graphics g) {
        g.setColor(0x00FFFF88);
        g.drawRect((display.width - 216 >> 1) - 2, (display.height - 216 >> 1) - 2, 219, 219);
        g.translate(display.width - 216 >> 1, display.height - 216 >> 1);
        g.drawImage(boardImage, 0, 0, 20);
        if (state == 27)
            drawPalette(g);
        else if (state == 26) {
            drawSquareFrame(g, cursor, 255);
            if (selected != 0) {
                if ((idleTicks & 2) == 0) {
                    drawCell(g, cursor);
                    drawPiece(g, 0 + columnX(cursor), 0 + rowY(cursor), selected);
                }
                drawSquareFrame(g, cursor, 255);
            }
        } else {
            drawSquareFrame(g, cursor, 255);
        }
        if (message != null)
            drawMessage(g, message);
        g.translate(-g.getTranslateX(), -g.getTranslateY());
    }

    /** Draws the editor's piece palette. */
    void drawPalette(Graphics g) {
        g.setColor(0);
        g.fillRect(39, 78, 138, 60);
        g.setColor(0x00FFFF88);
        g.drawRect(39, 78, 137, 59);
        for (int q = 0; q < 2; q++)
            for (int w = 0; w < 5; w++)
                drawPiece(g, 44 + w * 26, 83 + q * 26,
                    64 + (w + 1) + 32 * q);
        drawPaletteCursor(g);
    }

    /** Draws a framed cursor around one palette piece. */
    void drawPaletteCursor(Graphics g) {
        g.setColor(0x00AAAAAA);
        g.drawRect(43 + paletteIndex % 5 * 26 - 1, 82 + paletteIndex / 5 * 26, 27, 25);
        g.drawRect(43 + paletteIndex % 5 * 26, 82 + paletteIndex / 5 * 26 - 1, 25, 27);
        g.setColor(255);
        g.drawRect(43 + paletteIndex % 5 * 26, 82 + paletteIndex / 5 * 26, 25, 25);
    }

    /**
     * Validates an edited position: no pawn on the first or last rank and at
     * most 16 pieces per side. Sets the editor message when it fails.
     */
    boolean checkMaterial() {
        int q;
        int w;
        q = w = 0;
        for (int e = 0; e < 64; e++) {
            if (board[e] == 0)
                continue;
            // A pawn on rank 0 or 7 cannot be placed.
            if ((board[e] & 7) == 1 && (e >> 3 == 0 || e >> 3 == 7)) {
                message = Chess.getString(191);
                return false;
            }
            if ((board[e] & 32) != 0)
                w++;
            else
                q++;
        }
        // Each side may hold at most 16 pieces.
        if (q > 16 || w > 16) {
            message = Chess.getString(188);
            return false;
        }
        return true;
    }

    /** Enters an editor mode and installs the matching initial board. */
    void enterEditor(int i) {
        selected = 0;
        state = mode = i;
        humanBlack = false;
        keysPressed = keyState = 0;
        message = null;
        if (state == 26) {
            for (int q = 0; q < 64; q++) {
                // Editor 26 starts with only the two kings.
                if ((initialBoard[q] & 7) == 6)
                    board[q] = initialBoard[q];
                else
                    board[q] = 0;
            }
        } else if (state == 25) {
            for (int q = 0; q < 64; q++)
                board[q] = initialBoard[q];
        }
        dirty = true;
        redrawAll = true;
        repaintIfDirty();
    }

    /**
     * Resets clocks and cursor, stores the current board as the start
     * position and restarts the engine on it.
     */
    void restoreGame() {
        markTime();
        clockMillis[1] = clockMillis[0] = 0;
        selected = 255;
        cursor = 34;
        whiteTurn = initialWhite;
        System.arraycopy(board, 0, savedBoard, 0, 64);
        engine.level = level;
        levelRating = level == 0 ? 1600 : level == 1 ? 1700 : 1800;
        engine.setPosition(history, board, 0, whiteTurn);
    }

    /**
     * Board editor input. Arrow keys move the cursor or the palette cursor,
     * select picks up or places a piece, key 64 removes one, and key 128
     * opens the palette.
     */
    void updateEditor() {
        if (keysPressed == 0)
            idleTicks++;
        else {
            message = null;
            idleTicks = 0;
        }
        if (state == 27) {
            if (hasKey(1) && paletteIndex % 5 > 0)
                paletteIndex--;
            if (hasKey(2) && paletteIndex % 5 < 4)
                paletteIndex++;
            if (hasKey(16) && paletteIndex > 4)
                paletteIndex -= 5;
            if (hasKey(32) && paletteIndex < 5)
                paletteIndex += 5;
            if (hasKey(8)) {
                // Palette index to piece: the row gives the black bit 16 or the white bit 32, the
                // column gives type 1-5. Example: index 7 gives 32 + 3 = 35.
                selected = 16 + paletteIndex / 5 * 16 + paletteIndex % 5 + 1;
                state = 26;
                display.addCommand(chess.commandMenu);
            }
        } else {
            if (hasKey(1) && (cursor & 7) > 0)
                cursor--;
            if (hasKey(2) && (cursor & 7) < 7)
                cursor++;
            if (hasKey(16) && cursor > 7)
                cursor -= 8;
            if (hasKey(32) && cursor < 56)
                cursor += 8;
            if (hasKey(8)) {
                if (state == 26) {
                    if (selected == 0) {
                        if (board[cursor] != 0) {
                            selected = board[cursor];
                            board[cursor] = 0;
                        }
                    } else if ((board[cursor] & 7) != 6) {
                        board[cursor] = (byte) selected;
                        if (!checkMaterial())
                            board[cursor] = 0;
                        selected = 0;
                    }
                } else if (board[cursor] != 0) {
                    if ((board[cursor] & 7) != 6)
                        board[cursor] = 0;
                } else
                    board[cursor] = initialBoard[cursor];
                dirty = true;
            } else if (hasKey(64)) {
                if (state == 26) {
                    if (selected != 0) {
                        if ((selected & 7) != 6)
                            selected = 0;
                    } else if ((board[cursor] & 7) != 6)
                        board[cursor] = 0;
                } else if (board[cursor] != 0) {
                    if ((board[cursor] & 7) != 6)
                        board[cursor] = 0;
                } else
                    board[cursor] = initialBoard[cursor];
                dirty = true;
            } else if (hasKey(128) && state == 26 && (selected & 7) != 6) {
                state = 27;
                display.addCommand(chess.commandOk);
            }
        }
        keysPressed = keyState = 0;
        repaintIfDirty();
    }

    /** Saves the current game to record 1 of the store for the current mode. */
    public boolean saveGame() {
        synchronized (this) {
            RecordStore store;
            int i;
            byte[] data;
            DataOutputStream out;
            ByteArrayOutputStream bytes;
            data = new byte[64];
            store = null;
            try {
                // Computer games and two-player games use separate stores per mode, each holding
                // its game in record 1.
                store = RecordStore.openRecordStore(vsComputer ? "Save" + mode : "Sh" + mode, true);
            } catch (RecordStoreException ex) {
                return false;
            }
            if (store == null)
                return false;
            bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);
            try {
                // Field order here must match loadGame exactly: state, two boards, history count
                // and entries, engine state, flags, clocks, limits, level.
                out.writeInt(state);
                out.write(board, 0, 64);
                out.write(savedBoard, 0, 64);
                out.writeInt(history.size());
                for (i = 0; i < history.size(); i++)
                    out.writeInt(((Integer) history.elementAt(i)).intValue());
                out.writeInt(positionState[0]);
                out.writeBoolean(vsComputer);
                out.writeBoolean(whiteTurn);
                out.writeBoolean(humanBlack);
                out.writeBoolean(initialWhite);
                out.writeLong(clockMillis[0]);
                out.writeLong(clockMillis[1]);
                out.writeLong(timeLimitLeft);
                out.writeLong(timeLimit);
                out.writeInt(level);
            } catch (Exception ex) {
                closeStore(store);
                return false;
            }
            data = bytes.toByteArray();
            try {
                // The first save adds record 1; later saves overwrite it.
                if (store.getNumRecords() == 0)
                    store.addRecord(data, 0, data.length);
                else
                    store.setRecord(1, data, 0, data.length);
                store.closeRecordStore();
            } catch (RecordStoreException ex) {
                closeStore(store);
                return false;
            }
            return true;
        }
    }

    /** Closes a record store that a failed save or load left open. */
    static void closeStore(RecordStore store) {
        try {
            if (store != null)
                store.closeRecordStore();
        } catch (RecordStoreException ex) {
        }
    }

    /**
     * Loads a saved game and rebuilds the engine, names and overlays from it.
     */
    public boolean loadGame() {
        RecordStore store;
        int i;
        byte[] data;
        DataInputStream in;
        Chess.game.title = null;
        Chess.game.lines = null;
        if (engine != null)
            engine.maxDepth = 6;
        remoteGame = false;
        resigned = false;
        gameOverSent = false;
        waitWhileBusy();
        synchronized (this) {
            ByteArrayInputStream bytes;
            data = new byte[64];
            store = null;
            in = null;
            try {
                store = RecordStore.openRecordStore(vsComputer ? "Save" + mode : "Sh" + mode, false);
                // A missing store or record 1 makes this return false before any state is changed.
                bytes = new ByteArrayInputStream(store.getRecord(1));
            } catch (RecordStoreException ex) {
                closeStore(store);
                return false;
            }
            if (store == null)
                return false;
            in = new DataInputStream(bytes);
            history.removeAllElements();
            try {
                state = in.readInt();
                in.read(board, 0, 64);
                in.read(savedBoard, 0, 64);
                savedCount = in.readInt();
                for (i = 0; i < savedCount; i++)
                    history.addElement(new Integer(in.readInt()));
                positionState[0] = in.readInt();
                vsComputer = in.readBoolean();
                whiteTurn = in.readBoolean();
                humanBlack = in.readBoolean();
                initialWhite = in.readBoolean();
                clockMillis[0] = in.readLong();
                clockMillis[1] = in.readLong();
                timeLimitLeft = in.readLong();
                timeLimit = in.readLong();
                level = in.readInt();
                store.closeRecordStore();
            } catch (Exception ex) {
                closeStore(store);
                return false;
            }
            selected = 255;
            bytes = null;
            store = null;
            in = null;
            data = null;
            choosingPromotion = false;
            // The old engine is dropped before the new one is built so both are never held at
            // once.
            engine = null;
            System.gc();
            engine = new ChessEngine(level);
            // The engine restarts from the loaded history and board so its flags fit the saved
            // position.
            engine.setPosition(history, board, positionState[0], whiteTurn);
            rating = chess.highScores.topScore;
            startRating = rating;
            flipped = false;
            if (vsComputer)
                setSide(!humanBlack);
            else {
                playerNames[0] = Chess.getString(47) + "1";
                playerNames[1] = Chess.getString(47) + "2";
            }
            levelRating = level == 0 ? 1600 : level == 1 ? 1700 : 1800;
            animating = false;
            dirty = true;
            redrawAll = true;
            refreshMarks();
            refreshHints();
            markTime();
            return true;
        }
    }

    /** Advances the help text scroll; keys 16 and 32 scroll back or forward. */
    final void advanceScroll() {
        animFrames += 1;
        state = 6;
        // Key 16 scrolls back ten lines but never below 1, since 0 would end the scroll.
        if ((keyState & 0x10) != 0)
            animFrames = Math.max(1, animFrames - 10);
        else if ((keyState & 0x20) != 0)
            animFrames += 8;
        if (animFrames != 0) {
            display.repaint();
            display.serviceRepaints();
        }
    }

    /** Paints the scrolling help text with its scroll bar; leaves it when the text has passed. */
    final void drawScroll(Graphics g) {
        int i = 0;
        if (lines == null) {
            textBox.selectable = false;
            textBox.width = 240;
            textBox.listFont = display.listFont;
            textBox.wrapText(Chess.getString(25));
            lines = textBox.lines;
        }
        display.wrapText("");
        display.title = Chess.getString(24);
        int q,
            w;
        q = 40 - animFrames;
        g.setFont(display.listFont);
        w = display.listFont.getHeight() + 1;
        boolean e = false;
        g.setColor(0x00FFC845);
        g.setClip(0, w + 5, display.width, display.height - w - 7);
        for (i = 0; i < lines.length; i++) {
            // e ends true only when the last line is still visible; once it scrolls out of view
            // the help screen closes.
            e = q > -w + 10;
            if (e && q < display.height)
                g.drawString(lines[i], display.width / 2, q, 17);
            q += w;
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(0x00FFC845);
        g.drawLine(display.width - 7 - 1, w + 8 + 5, display.width - 7 - 1,
            display.height - 10);
        q = display.height - 18 - 5 - w - 17;
        i = animFrames;
        int total = lines.length * w + 40 - (w);
        // Scroll bar position is q * animFrames / total, with total the full text height plus 40
        // less one line.
        g.setClip(display.width - 14 - 1, w + 8 + 5 + q * i / total, 14, 17);
        g.drawImage(GameController.cursorImage, display.width - 1, w + 8 + 5 + q * i / total,
            24);
        if (animFrames != 0 && !e)
            chess.commandAction(chess.commandCancel, null);
    }

    /**
     * Adjusts the rating after a game against the computer (1 win, 0 draw,
     * -1 loss), or records a solved level.
     */
    void adjustRating(int i) {
        if (vsComputer && mode == 0) {
            int q = Math.abs(levelRating - rating),
                w;
            // w is the first table index whose threshold reaches the rating gap, at most 15.
            // Example: a gap of 60 stops at index 3 (78).
            for (w = 0; ratingSteps[w] < q && w < 15; w++)
                ;
            // A win adds 16 and a loss takes 16, moved by w toward the engine's rating.
            rating += 16 * i + (levelRating > rating ? w : -w);
        } else if (mode >= 256 && state == 19)
            Chess.settings[4 + levelIndex / 10] |= 1 << levelIndex % 10;
    }

    /** Formats elapsed milliseconds as H:MM:SS. */
    String formatTime(long t) {
        String j;
        // Minutes and seconds are written as tens then units so each keeps two digits. Example:
        // 3725000 ms gives 1:02:05.
        j = "" + (t / 3600000) + ':';
        t %= 3600000;
        j += t / 600000;
        t %= 600000;
        j += t / 60000;
        t %= 60000;
        j += ':';
        j += t / 10000;
        t %= 10000;
        j += t / 1000;
        return j;
    }

    /**
     * Draws one player's name and clock on a plate stretched from 8-pixel
     * slices; the LEFT bit of the anchor selects the left-aligned panel.
     */
    void drawClock(Graphics g, int x, int y, int anchor) {
        // Side 0 is the plate of the player shown on the side the anchor selects, after any board
        // turn.
        int side = ((anchor & Graphics.LEFT) != 0) == (mirror(0) == 0) ? 0 : 1;
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        g.setFont(f);
        int timeWidth = remoteGame ? 1 : f.stringWidth(formatTime(clockMillis[side])) + 8;
        int textY = y & ~1;
        int plateWidth = 16 + f.stringWidth(playerNames[side]) + timeWidth + clockImage.getWidth();
        int plateX = x;
        int plateY = textY;
        int plateHeight = plateImage.getHeight() / 2;
        int frameY = 0;
        int frameX = -plateImage.getWidth() / 2;
        int middleShift = -1;
        if ((anchor & Graphics.LEFT) != 0) {
            plateY -= plateHeight;
            // frameX 0 picks the highlighted half of the plate image for the side to move; the
            // animating flag swaps it while a move is drawn.
            if (((mirror(0) == 0) != whiteTurn) ^ animating)
                frameX = 0;
        } else {
            plateX -= plateWidth;
            middleShift = 8 + frameX + 1;
            frameY -= plateHeight;
            if (((mirror(0) == 0) == whiteTurn) ^ animating)
                frameX = 0;
        }
        g.setClip(plateX, plateY, 8, plateHeight);
        g.drawImage(plateImage, plateX + frameX, plateY + frameY, 20);
        // The middle is filled with 8-pixel slices; the last slice is clipped so the plate ends at
        // the right cap.
        for (int p = plateX + 8; p < plateX + plateWidth - 8; p += 8) {
            g.setClip(p, plateY, Math.min(8, plateX + plateWidth - 8 - p), plateHeight);
            g.drawImage(plateImage, p + frameX + middleShift, plateY + frameY, 20);
        }
        g.setClip(plateX + plateWidth - 8, plateY, 8, plateHeight);
        g.drawImage(plateImage, plateX + plateWidth - plateImage.getWidth() / 2 + frameX, plateY + frameY, 20);
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        // The clock icon is always shown on the highlighted plate and blinks on the other.
        if (frameX != 0 || (display.frameCount & 8) != 0)
            g.drawImage(clockImage, x + ((anchor & Graphics.LEFT) != 0 ? 1 : -1) * timeWidth,
                textY, anchor);
        if ((anchor & Graphics.LEFT) != 0)
            textY -= 1;
        else
            textY += 1;
        // Drawn twice: first as a shadow, then in the text colour.
        for (int p = 0; p < 2; p++) {
            if (!remoteGame)
                g.drawString(formatTime(clockMillis[side]), x + ((anchor & Graphics.LEFT) != 0 ? 5 : -4) + (p ^ 1), textY,
                    anchor);
            g.drawString(playerNames[side], x + ((anchor & Graphics.LEFT) != 0 ? timeWidth + 24 : -timeWidth - 24) + (p ^ 1), textY,
                anchor);
            // The colour is set after the first pass, so the first pass draws the shadow in black
            // one pixel off.
            g.setColor(frameX == 0 ? 0x00FFFF00 : 0x00B59A27);
        }
    }

    /** Starts the clock of the side to move. */
    void markTime() {
        clockStart = System.currentTimeMillis();
    }

    /** Stops the clock. */
    void clearTime() {
        clockStart = -1;
    }

    /** Adds the time since the last mark to the clock of the side to move. */
    final void accumulateTime() {
        // Only states 7 to 15 take time, and only while the clock runs.
        if (state > 6 && state < 16 && clockStart >= 0) {
            clockMillis[whiteTurn ? 1 : 0] += System.currentTimeMillis()
                - clockStart;
            clockStart = System.currentTimeMillis();
        }
    }

    /** Flips the board orientation and restarts a running move animation in the new orientation. */
    void flipBoard() {
        flipped = !flipped;
        redrawAll = true;
        dirty = true;
        if (animating) {
            // The drawn piece is kept over the rebuild, since applyMoveCode reads shownBoard,
            // which has already changed.
            int i = pieceEffects[animSteps - 1];
            cursor = mirror(animatedMove >> 24) & 63;
            applyMoveCode(animatedMove);
            pieceEffects[animSteps - 1] = i;
        }
        repaintIfDirty();
    }

    /** Swaps displayed names and clocks and flips the board. */
    void swapSides() {
        String s;
        long t;
        s = playerNames[0];
        t = clockMillis[0];
        playerNames[0] = playerNames[1];
        playerNames[1] = s;
        clockMillis[0] = clockMillis[1];
        clockMillis[1] = t;
        flipBoard();
    }

    /**
     * Restarts the current game from its start position, keeping the sides,
     * the starting side and the mode.
     */
    void restart() {
        paused = true;
        boolean saved = humanBlack,
            initialWhiteSaved = initialWhite;
        int initialStateSaved = mode;
        newGame();
        humanBlack = saved;
        initialWhite = initialWhiteSaved;
        whiteTurn = initialWhite;
        mode = initialStateSaved;
        if (vsComputer)
            setSide(!humanBlack);
        // The stored start position replaces the standard one set by newGame.
        System.arraycopy(savedBoard, 0, board, 0, 64);
        restoreGame();
        dirty = true;
        redrawAll = true;
        refreshMarks();
        repaintIfDirty();
        paused = false;
    }

    /** Highlights the engine's preferred move without committing it. */
    void hint() {
        int j = engine.level,
            p = 0;
        long budget = ChessEngine.timeBudget;
        // The hint search gets one second; the old budget and level are put back after.
        ChessEngine.timeBudget = 1000;
        p = engine.searchPosition(history, board, positionState[0], mode == 0, whiteTurn);
        ChessEngine.timeBudget = budget;
        engine.level = j;
        selected = p >> 8 & 255;
        cursor = mirror(p & 255);
        refreshHints();
    }

    /** Loads one level position and its solution from the packed /ts.bin resource. */
    boolean loadLevel(int index) {
        int x, y;
        DataInputStream e;
        byte[] q;
        short j;
        InputStream r;
        try {
            r = getClass().getResourceAsStream("/ts.bin");
            e = new DataInputStream(r);
            // The first short is the table size, counting itself; j - 2 bytes follow.
            j = e.readShort();
            q = new byte[j];
            e.read(q, 0, j - 2);
            e.close();
            x = y = 0;
            // Each entry starts with its own length.
            for (x = 0; x < index && y < j - 2;
                 x++, y += q[y]);
            for (x = 0; x < 64; x++)
                board[x] = 0;
            // Each pair after the length byte is piece then square; the last two bytes hold the
            // solution, low byte first.
            for (x = y + 1; x < y + q[y] - 2; x += 2)
                board[q[x + 1]] = q[x];
            int value = q[y + q[y] - 1];
            // Bytes are read as unsigned by adding 256 to negative values.
            value = value < 0 ? 256 + value << 8 : value << 8;
            solution = value + (q[y + q[y] - 2] < 0 ? 256 + q[y + q[y] - 2] : q[y + q[y] - 2]);
            levelIndex = index;
        } catch (Exception ex) {
            return false;
        }
        redrawAll = true;
        dirty = true;
        return true;
    }

    /**
     * Before the first move, rejects positions flagged by the engine (state
     * 21) and ends the game at once when the side to move has no move.
     */
    boolean checkOpening() {
        int q;
        if (history.size() == 0) {
            // A position flagged for the side to move ends as state 21 before any move.
            if (engine.attackCounts[whiteTurn ? 0 : 1][whiteTurn ? 16 : 0] != 0) {
                state = 21;
                return false;
            }
            q = engine.quickEvaluate(history, board, positionState[0], whiteTurn);
            if (q <= 0) {
                // A result of 0 is a draw (17); a negative one loses (16), with the turn passed on
                // so the result names the side.
                state = q == 0 ? 17 : 16;
                if (q < 0)
                    whiteTurn = !whiteTurn;
                return false;
            }
        }
        return true;
    }
}
