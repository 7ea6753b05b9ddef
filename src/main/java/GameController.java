/*
 * Chess board screen that turns phone keys into a bit mask in the board state and drives the
 * game's lifecycle. Lifecycle here means start, pause, reset, setup, editor and side swap. The
 * ChessBoardScreen in state does the game logic, and its display field points back here. Its
 * runnable is started once on a low-priority thread. Key presses set direction and action bits in
 * state.keyState and copy them to keysPressed; releases clear them. startGame, resetGame and
 * pauseGame toggle app's running flag around changes to state. Text and menu screens reuse the
 * inherited MoveListPanel drawing and key handling.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameController extends MoveListPanel
{
    /**
     * Receives all game logic calls; never replaced after construction.
     */
    ChessBoardScreen state;  //controls state of game
    /**
     * Guards the one-time creation of the game thread in startGame.
     */
    boolean firstStart = true;
    /**
     * Incremented by tick only while state.state is below 16, and reset to 0 otherwise.
     */
    int frameCount = 0;
        
    public GameController()
    {
        state = new ChessBoardScreen(app);
        state.display = this;
        backgroundImage = app.backImage;
    }

    void newGame()
    {
        state.newGame();
    }

    //paint the chessboard
    protected void paintScreen(Graphics g)
    {
        try
        {
            super.paintScreen(g);
            state.paint(g);
        }catch(Exception e)
        {
        }
    }

    //handle key actions
    //keyState bits: 1 left, 2 right, 4 game A, 8 fire, 0x10 up, 0x20 down, 0x40 '*', 0x80 '#'
    protected void handleKey(int keyCode)
    {
        // Key code -10 is ignored entirely.
        if (keyCode == -10)
        {
            return;
        }
        // Soft keys -6 and -7, and board states 19, 20 and 28, go to the list panel's own key
        // handling instead of the board.
        if (keyCode==-6 || keyCode==-7 ||
            state.state==19 ||
            state.state==20 ||
            state.state==28)
        {
            super.handleKey(keyCode);
            return;
        }
        int action=0;
        // A key code that toGameAction rejects with IllegalArgumentException is dropped before any
        // bit changes.
        try
        {
             action = toGameAction(keyCode);
        }catch(IllegalArgumentException e)
        {
            return;
        }
        switch (keyCode)
        {
        case -21:
            return;
        case '#':
            state.keyState |= 0x80;
            break;
        case '*':
            state.keyState |= 0x40;
            break;
        // Corner digits combine a vertical bit with a horizontal action, e.g. '1' sets 0x10 then
        // LEFT adds 1, giving 0x11 for up-left, and '9' gives 0x22 for down-right.
        case '1':
            state.keyState |= 0x10;
            action = Canvas.LEFT;
            break;
        case '2':
            action = Canvas.UP;
            break;
        case '3':
            state.keyState |= 0x10;
            action = Canvas.RIGHT;
            break;
        case '4':
            action = Canvas.LEFT;
            break;
        case '5':
            state.keyState |= 8;
            break;
        case '6':
            action = Canvas.RIGHT;
            break;
        case '7':
            state.keyState |= 0x20;
            action = Canvas.LEFT;
            break;
        case '8':
            action = Canvas.DOWN;
            break;
        case '9':
            state.keyState |= 0x20;
            action = Canvas.RIGHT;
            break;
        }
        switch(action)
        {
        // Each direction clears its opposite first, so up and down, or left and right, are never
        // set together.
        case Canvas.UP:
            state.keyState = state.keyState & ~0x20;
            state.keyState = state.keyState | 0x10;
            break;
        case Canvas.LEFT:
            state.keyState = state.keyState & ~2;
            state.keyState = state.keyState | 1;
            break;
        case Canvas.RIGHT:
            state.keyState = state.keyState & ~1;
            state.keyState = state.keyState | 2;
            break;
        case Canvas.DOWN:
            state.keyState = state.keyState & ~0x10;
            state.keyState = state.keyState | 0x20;
            break;
        case Canvas.FIRE:
            state.keyState |= 8;
            break;
        case Canvas.GAME_A:
            state.keyState |= 4;
            break;
        }
        
        state.keysPressed = state.keyState;
        // State 16 is left alone; otherwise a key press moves state 4 to 24, a state in -254..-1
        // to 6, and a state in -499..-255 to -255.
        if (state.state!=16)
        {
            if (state.state==4)
                state.state = 24;
            else if (state.state<0 && state.state>-255)
                state.state = 6;
            else if (state.state<0 && state.state>-500)
                state.state = -255;
        }
    }

    //remove indication of key being held down
    protected void clearRepeat(int keyCode)
    {
        if (keyCode == -10)
            return;
        int action = 0;
        try
        {
             action = toGameAction(keyCode);
        }catch(IllegalArgumentException e)
        {
            return;
        }
        // Digits are mapped to the same actions handleKey gives them, so a release matches its
        // press.
        switch(keyCode)
        {
        case '1':
            action = Canvas.GAME_A;
            break;
        case '2':
            action = Canvas.UP;
            break;
        case '4':
            action = Canvas.LEFT;
            break;
        case '5':
            action = Canvas.FIRE;
            break;
        case '6':
            action = Canvas.RIGHT;
            break;
        case '8':
            action = Canvas.DOWN;
            break;
        }
        switch (action)
        {
        case Canvas.UP:
            state.keyState = state.keyState & ~0x10;
            break;
        case Canvas.LEFT:
            state.keyState = state.keyState & ~1;
            break;
        case Canvas.RIGHT:
            state.keyState = state.keyState & ~2;
            break;
        case Canvas.DOWN:
            state.keyState = state.keyState & ~0x20;
            break;
        case Canvas.FIRE:
            state.keyState = state.keyState & ~8;
            break;
        case Canvas.GAME_A:
            state.keyState = state.keyState & ~4;
            break;
        } 
        // Every release ends with all key bits cleared, whichever key was let go.
        state.keyState = 0;
    }

    void stopGame()
    {
        // The app is marked running before the board screen is asked to stop.
        app.setRunning(true);
        if (state != null)
          state.stop();
    }

    void pauseGame()
    {
        // Clears the board's time record before the running flag drops and the paused board is
        // redrawn.
        state.clearTime();
        app.setRunning(false);
        repaint();
    }

    /**
     * onHide is called from hideNotify, so the game's time is stopped when the canvas is hidden;
     * onShow resumes it when the canvas is shown again.
     */
    public void onHide()
    {
        pauseGame();
    }

    public void onShow()
    {
        startGame();
    }

    void restart()
    {
        // After the reset, the running flag, app state, display link, exit flag and held keys are
        // all set back to their start values.
        resetGame();
        app.setRunning(true);
        app.state = 0;
        state.display = this;
        state.exitRequested = false;
        state.keyState = 0;
    }

    void startGame()
    {
        // Running stays false while the flags are reset and the clock is resumed, and is set true
        // only after this screen is shown.
        app.setRunning(false);
        app.state = 0;
        state.exitRequested = false;
        state.keyState = 0;
        if (firstStart)
        {
            firstStart = false;
            // MIN_PRIORITY keeps the game loop from starving the event thread that paints and
            // handles keys.
            Thread gameThread = new Thread(state);
            gameThread.setPriority(Thread.MIN_PRIORITY);
            gameThread.start();
        }
        if (state != null)
        {
          // Time since the last mark is added before a new mark is taken, so a hidden period
          // between onHide and onShow is not counted.
          state.accumulateTime();
          state.markTime();
        }
        app.setScreen(this);
        app.setRunning(true);
    }

    //handle events once per repaint
    void tick()
    {
        if (state.state < 16)
        {
            frameCount++;
            // Stamped on every tick the board is below state 16.
            ChessEngine.searchStart = System.currentTimeMillis();
            //repaint whenever bit 3 of the frame counter changes
            if (((frameCount-1) & 8) != ((frameCount) & 8) &&
            state.state==7)
                repaint();
            if (state != null)
                state.accumulateTime();
        }
        else
        {
            frameCount = 0;
        }
        
    }
    
    void showEditorHelp(int mode,String title)
    {
        // State 28 routes keys to the list panel so the help text can be scrolled.
        state.mode = mode;
        state.state = 28;
        this.title = title;
        // Mode 25 shows string 138; any other mode shows string 139.
        wrapText(app.getString(mode==25?138:139));
        removeCommand(cmd_Left);
        removeCommand(cmd_Right);
        addCommand(app.commandAccept);
        addCommand(app.commandCancel);
        startGame();
    }

    void openEditor()
    {
        // Dropping the wrapped lines removes the help text so the board is drawn alone.
        lines = null;
        // restore some commands
        removeCommand(app.commandAccept);
        addCommand(app.commandMenu);

        // enter the editor
        state.enterEditor(state.mode);
    }

    void reopenEditor(int mode,String title)
    {
        newGame();
        state.enterEditor(mode);
        this.title = title;
        removeCommand(cmd_Left);
        removeCommand(cmd_Right);
        addCommand(app.commandMenu);
        addCommand(app.commandCancel);
        startGame();
    }


    void resetGame()
    {
        app.setRunning(false);
        // Waits for the board to finish current work before its game is restored.
        state.waitWhileBusy();
        title = null;
        lines = null;
        removeCommand(cmd_Left);
        removeCommand(cmd_Right);
        addCommand(app.commandBack);
        // A remote game offers help instead of a new game.
        addCommand(state.remoteGame? app.commandHelp :
            app.commandNew);
        state.state = 6;
        state.restoreGame();
    }
    
    void restartGame()
    {
        resetGame();
        startGame();
    }
    
    void startSetup()
    {
        // Paused stays true for the whole setup and is cleared only after startGame returns.
        state.paused = true;
        lines = null;
        removeCommand(cmd_Left);
        removeCommand(cmd_Right);
        addCommand(app.commandBack);
        addCommand(app.commandOptions);
        state.humanBlack = false;
        state.vsComputer = true;
        // Level is 0 when levelIndex is below 30, otherwise 7.
        state.level = state.levelIndex < 30 ? 0 : 7;
        state.state = 6;
        state.restoreGame();
        state.refreshMarks();
        startGame();
        
        state.paused = false;
    }
    
    void switchSides()
    {
        // Against the computer the human's colour flips and the board is fully redrawn; in a
        // two-player game the sides themselves are swapped.
        if (state.vsComputer)
        {
          state.humanBlack = !state.humanBlack;
          state.setSide(!state.humanBlack);
          state.redrawAll = true;
          state.dirty = true;
        }
        else
            state.swapSides();
            
        // A move in mid-animation is reapplied on the turned board. The cursor is set to its
        // mirrored square, taken from bits 24 and up of the move and masked to 0..63. The last
        // piece effect is kept from before.
        if (state.animating)
        {
            int oldEffect = state.pieceEffects[state.animSteps-1];
            state.cursor = state.mirror(state.animatedMove>>24)&0x3f;
            state.applyMoveCode(state.animatedMove);
            state.pieceEffects[state.animSteps-1] = oldEffect;
        }
    }

    //a network game's commands go to its engine
    void setEngine(Engine engine)
    {
        setCommandListener(engine);
    }

    void restartPosition()
    {
        state.restart();
    }
    
    void moveNow()
    {
        // Sets the engine's deadline 200 ms ahead, so its search ends almost at once.
        state.engine.deadline = System.currentTimeMillis()+200;
    }
    
    void showHint()
    {
        // The board is repainted straight away so the hint shows.
        state.hint();
        
        repaint();
    }
    
}
