/*
 * Runs a chess game on a phone as a single canvas that shows one menu panel at a time, with every
 * panel's commands routed into the one commandAction dispatcher. The constructor sets state 102,
 * and startApp then moves it to 101, shows the canvas and starts the Loader thread. The Loader
 * loads the strings for the chosen language and builds the commands and menus in stages. It waits
 * on the static running flag between stages, then opens the main menu and starts run, the tick
 * loop. setScreen stores the previous panel in linkedPanel and goBack follows that link. The
 * static settings array holds the flag bits, the language index, the time limits, the level and
 * the solved-puzzle masks that the menus read and write.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Chess
extends MIDlet
implements CommandListener, Runnable {

  /**
   * Progress screen that builds the application's commands and menus. It runs once at startup and
   * again, with restarted set, whenever the language changes.
   */
  class Loader
  extends MoveListPanel
  implements Runnable {

    Image logo;
    /**
     * Loading progress counter; setStage updates it and repaints.
     */
    int stage;
    boolean restarted;
    int timings[];
    Image residualImages[];

    /**
     * The enclosing instance; in the shown construction it is the same object as app.
     */
    final private Chess owner;

    /**
     * Repaints after each change and pauses 100 ms, so each loading stage stays on screen long
     * enough to be drawn.
     */
    protected final void setStage(int i) {
      stage = i;
      repaint();
      try {
        Thread.sleep(100L);
      } catch (Exception exception) {
      }
    }

    Loader(Chess chess) {
      super(null, 0xffff00, 0xff0000, 0xffc845, 0xffff00, false);
      owner = Chess.this;
      logo = null;
      stage = 0;
      timings = new int[20];
      residualImages = new Image[4];
      app = chess;
      try {
        // A missing image leaves logo null, and paintScreen then skips drawing it.
        logo = Image.createImage("/Cybiko.png");
      } catch (Exception exception) {
      }
    }

    /**
     * Each step that depends on the first start is guarded by restarted. Those steps are the
     * language detection, the image loading, the intro screen, creating the game and the waits on
     * running. A restart only rebuilds the localized texts and panels, then returns to the
     * settings screen. Any exception ends the method silently.
     */
    public void run() {
      try {
        int savedOffset;
        // Saved here because loading forces headerOffset to -16; it is put back only when a
        // restart finishes on the settings screen.
        savedOffset = headerOffset;
        if (!restarted) {
          try {
            // try to load language from midlet properties:
            String s = null;
            try {
              s = app.getAppProperty("Lang");
            } catch (Exception exception1) {
            }
            // if not set - get from phone locale
            if (s == null) {
              s = System.getProperty("microedition.locale");
            }
            // Maps a locale prefix to a language index: "en" is at 0 and "ru" at 2, so k/2 gives 0
            // or 1. For example "ru_RU" gives "ru", then 2, then language 1. Any other prefix
            // gives -1 and falls back to 0. A null locale throws inside this try, which leaves the
            // language bits unchanged.
            int k = "enru".indexOf(s.substring(0, 2).toLowerCase());
            if (k < 0) {
              k = 0;
            }
            // The low 16 bits of settings[0] keep the flags, and the language index is stored from
            // bit 16 upward.
            Chess.settings[0] &= 0xffff;
            Chess.settings[0] |= k / 2 << 16;
          } catch (Exception exception) {
          }
          HighScores.load();
        } else {
          // On a restart the game panel keeps no back link to the screens that are about to be
          // rebuilt.
          Chess.game.linkedPanel = null;
        }
        // Must run before any getString call below, because it picks the string file from the
        // language bits that were just set.
        owner.loadStrings();
        Chess.statusText = Chess.getString(28);
        // New Command objects are created on every run, so their labels follow the current
        // language; panels built later in this method get these new instances.
        owner.commandBack = new Command(Chess.getString(30), Command.SCREEN, 1);
        owner.commandPrev = new Command(Chess.getString(31), Command.SCREEN, 2);
        owner.commandOk = new Command(Chess.getString(32), Command.OK, 1);
        owner.commandCancel = new Command(Chess.getString(33), Command.BACK, 2);
        owner.commandAccept = new Command(Chess.getString(34), Command.OK, 1);
        owner.commandNew = new Command(Chess.getString(189), Command.SCREEN, 2);
        owner.commandPlay = new Command(Chess.getString(26), Command.SCREEN, 1);
        owner.commandEdit = new Command(Chess.getString(125), Command.SCREEN, 2);
        owner.commandExit = new Command(Chess.getString(27), Command.BACK, 2);
        owner.commandNext = new Command(Chess.getString(35), Command.OK, 1);
        owner.commandBackOut = new Command(Chess.getString(36), Command.BACK, 2);
        owner.commandSelect = new Command(Chess.getString(37), Command.OK, 1);
        owner.commandSkip = new Command(Chess.getString(38), Command.OK, 2);
        owner.commandAlt = new Command(Chess.getString(43), Command.SCREEN, 1);
        owner.commandMenu = new Command(Chess.getString(137), Command.SCREEN, 1);
        owner.commandOptions = new Command(Chess.getString(158), Command.SCREEN, 2);
        owner.commandHelp = new Command(Chess.getString(176), Command.SCREEN, 2);

        headerOffset = -16;
        // Exit is the only command available while loading.
        setCommandListener(app);
        addCommand(owner.commandExit);
        if (!restarted) {
          Chess.setScreen(this);
          // Blocks until startApp has set running; the same wait is repeated between the later
          // heavy stages, so a paused application stops loading at these points.
          Chess.waitUntilReady(0);
          setStage(1);
          try {
            // Loaded before any createMenu call, because createMenu copies backImage into each new
            // panel. An IOException leaves the remaining images in this block unloaded.
            owner.backImage = Image.createImage("/Back.png");
            tileImage = Image.createImage("/tws.png");
            Engine.fieldImage = Image.createImage("/wnd.png");
            cursorImage = Image.createImage("/obv.png");
            pointerImage = Image.createImage("/hand.png");
          } catch (IOException ioexception) {
          }
        }
        owner.resultScreen = owner.createMenu(7, false, owner.commandAccept, null);
        owner.rankedResultScreen = owner.createMenu(7, false, owner.commandAccept, null);
        if (!restarted) {
          Chess.waitUntilReady(0);
        }
        owner.inGameMenu = owner.createMenu(107, true, owner.commandOk, owner.commandCancel);
        setStage(2);
        owner.helpMenu = owner.createMenu(93, true, owner.commandOk, owner.commandCancel);
        owner.helpMenu.wrapText((new StringBuffer()).append(Chess.getString(105)).append("\n").
                append(Chess.getString(106)).append("\n").
                append(Chess.getString(181)).append("\n").
                append(Chess.getString(94)).toString());

        owner.helpTextScreen = owner.createMenu(105, false, null, owner.commandCancel);

        owner.settingsScreen = app.createMenu(94, true, owner.commandOk, owner.commandCancel);
        owner.levelMenu = app.createMenu(104, true, owner.commandOk, owner.commandCancel);
        owner.modesHelpMenu = app.createMenu(105, true, owner.commandOk, owner.commandCancel);
        owner.modesHelpMenu.wrapText(Chess.getString(51));
        owner.controlsScreen = app.createMenu(106, false, null, owner.commandCancel);
        owner.controlsScreen.wrapText(Chess.getString(19));
        if (!restarted) {
          Chess.waitUntilReady(0);
        }
        setStage(3);
        owner.languageMenu = app.createMenu(169, true, owner.commandOk, owner.commandCancel);
        owner.languageMenu.wrapText(Chess.getString(170));
        if (!restarted) {
          try {
            // The main menu is created only once, with a header image. A restart keeps the same
            // panel and only adds the newly created OK and Exit commands to it.
            owner.mainMenu = owner.createMenu(-1, true, owner.commandOk, owner.commandExit);
            owner.mainMenu.headerImage = Image.createImage("/mmimg.png");
            Chess.waitUntilReady(0);
          } catch (Exception exception2) {
          }
        } else {
          owner.mainMenu.addCommand(owner.commandOk);
          owner.mainMenu.addCommand(owner.commandExit);
        }
        owner.mainMenu.wrapText(Chess.getString(49));
        if (restarted) {
          // Row 2 of the main menu opens settings, so after a language change the cursor is placed
          // back on that entry.
          owner.mainMenu.selectedIndex = 2;
        }
        owner.newGameMenu = createMenu(92, true, owner.commandOk, owner.commandCancel);
        owner.newGameMenu.wrapText(Chess.getString(51));
        setStage(4);
        owner.aboutScreen = app.createMenu(52, false, null, owner.commandCancel);
        owner.aboutScreen.wrapText((new StringBuffer()).append(Chess.getString(7)).append("\n").
                append(Chess.getString(53)).append("\n").
                append(Chess.statusText).toString());

        setStage(4);
        owner.undoScreen = owner.createMenu(54, false, owner.commandSelect, owner.commandBackOut);
        owner.undoScreen.wrapText(Chess.getString(55));
        setStage(4);
        owner.gameTypeMenu = createMenu(131, true, owner.commandOk, owner.commandCancel);
        owner.gameTypeMenu.wrapText(Chess.getString(132));
        owner.computerMenu = createMenu(133, true, owner.commandOk, owner.commandCancel);
        owner.computerMenu.wrapText(Chess.getString(134));
        owner.colorMenu = createMenu(135, true, owner.commandOk, owner.commandCancel);
        owner.colorMenu.wrapText(Chess.getString(136));
        owner.firstMoveMenu = createMenu(140, true, owner.commandOk, owner.commandCancel);
        owner.firstMoveMenu.wrapText(Chess.getString(141));
        owner.newSetupScreen = createMenu(149, false, owner.commandSelect, owner.commandBackOut);
        owner.newSetupScreen.wrapText(Chess.getString(150));
        owner.continueMenu = createMenu(7, true, owner.commandOk, owner.commandCancel);
        owner.continueMenu.wrapText(Chess.getString(151));
        owner.moveTimeMenu = createMenu(7, false, owner.commandAccept, owner.commandCancel);
        owner.gameTimeMenu = createMenu(7, false, owner.commandAccept, owner.commandCancel);
        owner.resetPuzzlesScreen = createMenu(149, false, owner.commandSelect, owner.commandBackOut);
        owner.resetPuzzlesScreen.wrapText(Chess.getString(167));
        if (!restarted) {
          Chess.waitUntilReady(0);
        }
        setStage(5);
        owner.memoryErrorScreen = createMenu(7, false, owner.commandAccept, null);
        owner.memoryErrorScreen.wrapText(Chess.getString(56));
        owner.noSavedGameScreen = createMenu(7, false, owner.commandAccept, null);
        owner.noSavedGameScreen.wrapText(Chess.getString(57));
        owner.movesScreen = createMenu(125, false, null, owner.commandCancel);
        owner.quitScreen = createMenu(54, false, owner.commandSelect, owner.commandBackOut);
        owner.quitScreen.wrapText(Chess.getString(126));
        owner.puzzleGroupMenu = createMenu(7, true, owner.commandOk, owner.commandCancel);
        owner.puzzleGroupMenu.wrapText(Chess.getString(156));
        owner.puzzleMenu = createMenu(7, true, owner.commandOk, owner.commandCancel);
        owner.puzzleInfoScreen = createMenu(7, false, null, owner.commandCancel);
        if (!restarted) {
          Chess.waitUntilReady(0);
        }
        setStage(6);
        if (!restarted) {
          MidiPlayer.loadSongs(app);
          Chess.waitUntilReady(0);
          setStage(7);
        }
        owner.highScores = new HighScores();
        owner.highScores.setCommandListener(app);
        if (!restarted) {
          // The intro screen asks whether to turn sound on. Its commandAction branch sets or
          // clears bit 1 and then returns to this loader.
          owner.introScreen = app.createMenu(7, false, owner.commandSelect, owner.commandBackOut);
          owner.introScreen.wrapText(Chess.getString(168));
          Chess.setScreen(owner.introScreen);
          logo = null;
          try {
            backgroundImage = Image.createImage("/intro.png");
          } catch (IOException ioexception) {
          }
          // Spins until the user answers the intro screen, which makes the loader current again
          // through setScreen(loader).
          do {
            if (Chess.currentScreen == this) {
              break;
            }
            Thread.yield();
          } while (true);
        }
        setStage(8);
        if (!restarted) {
          Chess.game = new GameController();
        }
        Chess.game.wrapText(Chess.getString(25));
        // The wrapped lines are handed to the static ChessBoardScreen.lines and then removed from
        // the game panel.
        ChessBoardScreen.lines = Chess.game.lines;
        Chess.game.lines = null;
        Chess.game.addCommand(owner.commandBack);
        Chess.game.addCommand(owner.commandNew);
        Chess.game.setCommandListener(app);
        if (!restarted) {
          // On first start, polls every 100 ms until the game state reports ready.
          do {
            if (Chess.game.state.ready) {
              break;
            }
            try {
              Thread.sleep(100L);
            } catch (InterruptedException interruptedexception) {
            }
          } while (true);
          Chess.waitUntilReady(0);
        }
        setStage(9);
        // If saving is still in progress or the board image did not load, the memoryErrorScreen
        // message is shown instead of the menus (state 13).
        if (HighScores.saving || ChessBoardScreen.boardImage == null) {
          owner.state = 13;
          Chess.setScreen(owner.memoryErrorScreen);
          return;
        }
        setStage(10);
        if (!restarted) {
          try {
            Thread.sleep(2000L);
          } catch (InterruptedException interruptedexception1) {
          }
        }
        // State 101 means nothing has changed the state since startApp. In that case loading is
        // finished: the tick thread starts, later calls take the restart path, and the main menu
        // appears.
        if (owner.state == 101 && !restarted) {
          backgroundImage = null;
          owner.state = 3;
          new Thread(app).start();
          restarted = true;
          Chess.setScreen(owner.mainMenu);
          return;
        }
        // lastScreen must be mainMenu before getSettingsText runs, because only then is the
        // language row added. Its last line is therefore the language row, where the cursor is
        // placed.
        if (restarted) {
          owner.lastScreen = owner.mainMenu;
          owner.settingsScreen.wrapText(owner.getSettingsText());
          owner.settingsScreen.selectedIndex = owner.settingsScreen.lines.length - 1;
          headerOffset = savedOffset;
          Chess.setScreen(owner.settingsScreen);
        }
        return;
      } catch (Exception exception) {
        return;
      }
    }

    public void paintScreen(Graphics g) {
      super.paintScreen(g);
      if (logo != null) {
        // Anchor 3 is HCENTER | VCENTER, so the logo is centred on the horizontal middle of the
        // panel at height 160.
        g.drawImage(logo, width / 2, 160, 3);
      }
    }
  }

  static Display display;
  static GameController game;
  Image backImage;
  private MoveListPanel modesHelpMenu;
  private MoveListPanel controlsScreen;
  private MoveListPanel helpTextScreen;
  private MoveListPanel undoScreen;
  private MoveListPanel aboutScreen;
  private MoveListPanel memoryErrorScreen;
  MoveListPanel mainMenu;
  MoveListPanel inGameMenu;
  MoveListPanel newGameMenu;
  HighScores highScores;
  MoveListPanel rankedResultScreen;
  MoveListPanel resultScreen;
  MoveListPanel helpMenu;
  MoveListPanel settingsScreen;
  MoveListPanel levelMenu;
  MoveListPanel movesScreen;
  MoveListPanel gameTypeMenu;
  MoveListPanel computerMenu;
  MoveListPanel colorMenu;
  MoveListPanel firstMoveMenu;
  MoveListPanel newSetupScreen;
  MoveListPanel continueMenu;
  MoveListPanel moveTimeMenu;
  MoveListPanel gameTimeMenu;
  MoveListPanel puzzleGroupMenu;
  MoveListPanel puzzleMenu;
  MoveListPanel puzzleInfoScreen;
  MoveListPanel resetPuzzlesScreen;
  MoveListPanel languageMenu;
  MoveListPanel introScreen;
  MoveListPanel quitScreen;
  MoveListPanel lastScreen;
  /**
   * The panel shown on the canvas; setScreen and goBack are the only shown code that changes it.
   */
  static MoveListPanel currentScreen;
  static GameCanvas canvas;
  private TextBox nameBox;
  private MoveListPanel noSavedGameScreen;
  Engine networkGame;
  /**
   * Not read or written outside the constructor in the shown code.
   */
  private int pending;
  /**
   * Life-cycle state. 100 and above means still loading; 102 is fresh, 101 is loading started, 3
   * is the main menu, 5 is high scores, 13 is the memory error screen and 15 is no saved game.
   */
  public int state;
  private static String statusText;
  Command commandBack;
  Command commandPrev;
  Command commandOk;
  Command commandCancel;
  Command commandAccept;
  Command commandNew;
  Command commandEdit;
  Command commandPlay;
  Command commandHelp;
  Command commandExit;
  Command commandNext;
  Command commandBackOut;
  Command commandSelect;
  Command commandMenu;
  Command commandOptions;
  Command commandSkip;
  Command commandAlt;
  /**
   * Decides whether Accept on memoryErrorScreen exits; a failed save clears it so Accept returns
   * without exiting.
   */
  boolean exitOnAccept;
  /**
   * Cleared on exit or destroy, which ends the run loop.
   */
  boolean alive;
  private Loader loader;
  /**
   * settings[0] holds these flag bits: 1 sound effects, 2 theme music, 4 show moves, 8 show
   * threats, 0x10..0x40 saved games against the computer, 0x80..0x200 saved two-player games, and
   * bits 16 and up for the language. settings[1] and settings[2] are the spinner times,
   * settings[3] the level, and settings[4..7] the solved-puzzle bits per group.
   */
  static int settings[] = {
    1, 5, 1, 0, 0, 0, 0, 0
  };
  /**
   * Maps each visible row of inGameMenu to an action number; buildMenuText rewrites it every time
   * that menu opens.
   */
  static int menuIndexes[] = new int[16];
  /**
   * Static gate polled by waitUntilReady. startApp and setScreen(game) set it; pauseApp during
   * loading and some menu exits clear it.
   */
  public static boolean running;
  /**
   * Localized texts indexed by number; loadStrings fills them and getString reads them.
   */
  private static String strings[];

  /**
   * Each row carries its on/off value after a "\r" marker. The rows are sound (bit 1), bit 4 and
   * bit 8, plus a language row only when opened from the main menu. Bit 2 has no row here.
   */
  final String getSettingsText() {
    return (new StringBuffer()).
            append(Chess.getString(95)).
            append((Chess.settings[0] & 1) != 0 ? "\r1" : "\r0").
            append('\n').append(Chess.getString(142)).
            append((Chess.settings[0] & 4) != 0 ? "\r1" : "\r0").
            append('\n').append(Chess.getString(143)).
            append((Chess.settings[0] & 8) != 0 ? "\r1" : "\r0").
            append(lastScreen == mainMenu ? new StringBuffer().append('\n').append(Chess.getString(169)).toString() : "").
            toString();
  }

  /**
   * Takes a level index of group * 10 + puzzle. For example 23 shows number 4 together with the
   * group caption string 162.
   */
  final String getLevelText(int i) {
    return (new StringBuffer()).
            append(Chess.getString(157)).
            append(" ").append(1 + i % 10).append('\n').
            append(Chess.getString(160 + i / 10)).toString();
  }

  /**
   * Lists the ten puzzles of group i. Puzzle k, counted from 1, is marked solved when bit k-1 of
   * settings[4 + i] is set.
   */
  final String getFlagsText(int i) {
    String s = "";
    for (int k = 1; k < 11; k++) {
      s = (new StringBuffer()).
              append(s).
              append(Chess.getString(157)).
              append(" ").append(k).append((Chess.settings[4 + i] & 1 << k - 1) != 0 ? "\r1" : "\r0").
              append(k < 11 ? "\n" : "").toString();
    }
    return s;
  }

  /**
   * Picks the saved-game bit for the current game kind: 0x10 against the computer or 0x80 for two
   * players, shifted left by 1 for mode 25 and by 2 for any other nonzero mode. For example, a
   * two-player game in mode 26 tests 0x200. The save code in commandAction builds the same bit.
   */
  final boolean hasSavedGame() {
    int i;
    if (game.state.vsComputer) {
      i = 0x10;
    } else {
      i = 0x80;
    }
    if (game.state.mode != 0) {
      if (game.state.mode == 25) {
        i <<= 1;
      } else {
        i <<= 2;
      }
    }
    return (Chess.settings[0] & i) != 0;
  }

  final boolean isShowMovesOn() {
    return (Chess.settings[0] & 4) != 0;
  }

  final boolean isShowThreatsOn() {
    return (Chess.settings[0] & 8) != 0;
  }

  /**
   * Builds the in-game menu text and fills menuIndexes so that each visible row maps to a fixed
   * action number (0..13) used by the inGameMenu switch. Hidden entries still advance k, so action
   * numbers stay stable whatever rows are shown.
   */
  final String buildMenuText(boolean flag) {
    int i = 0;
    int k = 0;
    // l is 0 when whiteTurn equals humanBlack, and several rows below depend on it.
    int l = game.state.whiteTurn == game.state.humanBlack ? 0 : 1;
    // Modes 256 and above are puzzle games, which show a separate, fixed menu.
    int i1 = game.state.mode >= 256 ? 1 : 0;
    String s = "";
    if (i1 == 0 && flag) {
      menuIndexes[i++] = k++;
      s = (new StringBuffer()).append(s).append(Chess.getString(99)).append("\n").toString();
    } else {
      k++;
    }
    if (i1 == 0 && hasSavedGame() && flag) {
      s = (new StringBuffer()).append(s).append(Chess.getString(100)).append("\n").toString();
      menuIndexes[i++] = k++;
    } else {
      k++;
    }
    if (i1 == 0 && flag) {
      s = (new StringBuffer()).append(s).append(Chess.getString(144)).append("\n").toString();
      menuIndexes[i++] = k++;
    } else {
      k++;
    }
    if (i1 == 0 && !flag) {
      s = (new StringBuffer()).append(s).append(Chess.getString(145)).append("\n").toString();
      menuIndexes[i++] = k++;
    } else {
      k++;
    }
    if (i1 == 0 && (!game.state.vsComputer || l != 0) && !flag) {
      s = (new StringBuffer()).append(s).append(Chess.getString(146)).append("\n").toString();
      menuIndexes[i++] = k++;
    } else {
      k++;
    }
    if (i1 == 0 && game.state.vsComputer && l == 0 && !game.state.animating && !flag) {
      s = (new StringBuffer()).append(s).append(Chess.getString(147)).append("\n").toString();
      menuIndexes[i++] = k++;
    } else {
      k++;
    }
    if (i1 == 0 && (!game.state.vsComputer || l != 0) && !game.state.animating && !flag) {
      s = (new StringBuffer()).append(s).append(Chess.getString(148)).append("\n").toString();
      menuIndexes[i++] = k++;
    } else {
      k++;
    }
    if (i1 == 0 && game.state.mode > 0 && flag) {
      s = (new StringBuffer()).append(s).append(Chess.getString(149)).append("\n").toString();
      menuIndexes[i++] = k++;
    } else {
      k++;
    }
    // With flag set, string 102 supplies four rows with actions 8 to 11, which restart the
    // position, open help, open settings and quit. Without flag only the moves-list row is added,
    // with action 13.
    if (i1 == 0) {
      if (flag) {
        s = (new StringBuffer()).append(s).append(Chess.getString(102)).toString();
        for (int j1 = 0; j1 < 4; j1++) {
          menuIndexes[i++] = k++;
        }

      }
      if (!flag) {
        s = (new StringBuffer()).append(s).append(Chess.getString(125)).toString();
        menuIndexes[i++] = 13;
      }
    } else {
      // For puzzles k is 8 here, so the loop writes actions 8, 9, 9, 10, 11, and then row 1 is
      // changed to 12. The rows therefore map to 8, 12, 9, 10, 11, which means restart, puzzle
      // info, help, settings and quit.
      s = Chess.getString(159);
      for (int k1 = 0; k1 < 5; k1++) {
        menuIndexes[i++] = k;
        if (k1 != 1) {
          k++;
        }
      }

      menuIndexes[1] = k;
    }
    return s;
  }

  final String getLevelNames() {
    return Chess.getString(103);
  }

  /**
   * Builds a panel titled with string i, where -1 gives a null title. The commands are optional,
   * and the panel gets the backImage set at that moment. This panel's commands then arrive in
   * commandAction.
   */
  final MoveListPanel createMenu(int i, boolean flag, Command command, Command command1) {
    MoveListPanel movelistpanel = new MoveListPanel(getString(i), 0xffffff, 0xff0000, 0xffc845, 0xfafafa, flag);
    if (command != null) {
      movelistpanel.addCommand(command);
    }
    if (command1 != null) {
      movelistpanel.addCommand(command1);
    }
    movelistpanel.backgroundImage = backImage;
    movelistpanel.setCommandListener(this);
    return movelistpanel;
  }

  public static void setRunning(boolean flag) {
    running = flag;
  }

  /**
   * Polls every 100 ms until running is set; the argument is not read.
   */
  public static void waitUntilReady(int i) {
    while (!running) {
      try {
        Thread.sleep(100L);
      } catch (InterruptedException exception) {
      }
    }
  }

  public Chess() {
    nameBox = null;
    pending = 0;
    exitOnAccept = true;
    alive = true;
    running = false;
    display = Display.getDisplay(this);
    canvas = new GameCanvas();
    loader = new Loader(this);
    // 102 marks a MIDlet that has never started; startApp checks for it so the loader is only
    // started once.
    state = 102;
  }

  public void startApp()
          throws MIDletStateChangeException {
    // During loading a resume only sets running again, which releases the loader from
    // waitUntilReady. The loader thread is started only on the very first call, while state is
    // 102.
    if (state >= 100) {
      if (state == 100) {
        setScreen(loader);
      }
      setRunning(true);
      if (state == 102) {
        state = 101;
        display.setCurrent(canvas);
        new Thread(loader).start();
      }
    }
    // Resuming while the game panel is shown restarts the game.
    if (game != null && currentScreen == game) {
      game.startGame();
    }
  }

  public void pauseApp() {
    MidiPlayer.stopPlayer();
    // Pauses the game while it is being played. During loading this clears running so the loader
    // waits in waitUntilReady.
    if (state < 100 && game != null) {
      game.pauseGame();
    } else {
      setRunning(false);
    }
  }

  public void destroyApp(boolean flag)
          throws MIDletStateChangeException {
    // Only a game past loading is saved and stopped; otherwise running is set so a blocked loader
    // thread can continue.
    if (state < 100 && game != null) {
      if (highScores != null) {
        HighScores.save();
      }
      game.stopGame();
    } else {
      setRunning(true);
    }
    // Clears the engine's static running flag and stops the tick loop whether or not a game was
    // saved.
    Engine.running = false;
    alive = false;
  }

  /**
   * Finds the next puzzle in the same group of ten whose solved bit is clear, searching forward
   * and wrapping around. For example, i=13 with bits 4 and 5 of settings[5] set returns 16. If
   * every other puzzle is solved, the search stops at i itself.
   */
  int nextFreeSlot(int i) {
    int k = (i + 1) % 10;
    for (;
            k != i % 10 && (Chess.settings[4 + i / 10] & 1 << k) != 0;
            k = (k + 1) % 10) {
    }
    return k + 10 * (i / 10);
  }

  /**
   * Dispatches on the panel that was current when the command arrived. Most branches return. Some
   * instead replace command, with Play, Exit, Accept, Edit or null, and fall through to the shared
   * handlers at the end.
   */
  public void commandAction(Command command,
                            Displayable displayable) {
    // Captured once because branches call setScreen, and the later checks must still test the
    // panel the command came from.
    MoveListPanel movelistpanel = currentScreen;
    if (command == commandAccept && loader == movelistpanel) {
      state = 3;
      setScreen(mainMenu);
      return;
    }
    if (movelistpanel == game) {
      // Against the computer, Menu opens the computer options; in a two-player game it restarts.
      if (command == commandMenu) {
        game.pauseGame();
        if (game.state.vsComputer) {
          setScreen(computerMenu);
        } else {
          game.restartGame();
        }
        return;
      }
      if (command == commandCancel) {
        // In state 27 Cancel only drops back to state 26 and restores the Menu command. Otherwise
        // a game started with animFrames set returns to the main menu, states 25 to 28 return to
        // the game-type menu, and anything else goes back one screen.
        if (game.state.state == 27) {
          game.state.state = 26;
          game.addCommand(commandMenu);
        } else {
          game.pauseGame();
          if (game.state.animFrames != 0) {
            setScreen(mainMenu);
          } else if (game.state.state >= 25 && game.state.state <= 28) {
            setScreen(gameTypeMenu);
          } else {
            goBack();
          }
        }
        return;
      }
      if (command == commandAccept && game.state.state == 28) {
        game.openEditor();
        return;
      }
      if (command == commandOptions) {
        game.pauseGame();
        puzzleInfoScreen.removeCommand(commandAccept);
        puzzleInfoScreen.addCommand(commandCancel);
        setScreen(puzzleInfoScreen);
        return;
      }
      if (command == commandSelect) {
        if (game.state.state == 19) {
          game.state.paused = true;
          game.pauseGame();
          puzzleInfoScreen.addCommand(commandAccept);
          puzzleInfoScreen.removeCommand(commandCancel);
          // On selecting in state 19 the game moves to the next unsolved puzzle. The mode is saved
          // around newGame(), which would otherwise reset it.
          game.state.levelIndex = nextFreeSlot(game.state.levelIndex);
          puzzleInfoScreen.wrapText(getLevelText(game.state.levelIndex));
          setScreen(puzzleInfoScreen);
          int i = game.state.mode;
          game.newGame();
          game.state.mode = i;
          game.state.loadLevel(game.state.levelIndex);
          game.state.paused = false;
        } else {
          game.addCommand(commandBack);
          game.addCommand(commandOptions);
          game.restartPosition();
        }
        return;
      }
      // The && binds first, so Accept returns to the puzzle groups only in state 19, while BackOut
      // always does.
      if (command == commandBackOut || command == commandAccept && game.state.state == 19) {
        game.pauseGame();
        setScreen(puzzleGroupMenu);
        return;
      }
    }
    // Cancel from the game, from states 12 or 2, or from the no-saved-game screen, and BackOut
    // from the undo screen, all pause and return to the main menu.
    if (command == commandCancel && (game == movelistpanel || state == 12 || state == 2 || noSavedGameScreen == movelistpanel) || command == commandBackOut && undoScreen == movelistpanel) {
      state = 3;
      pauseApp();
      setScreen(mainMenu);
      return;
    }
    if (mainMenu == movelistpanel) {
      // Recorded so that help and settings return here, and so that the settings text includes the
      // language row.
      lastScreen = mainMenu;
      if (command == commandOk) {
        switch (mainMenu.selectedIndex) {
          case 1:
            setScreen(helpMenu);
            return;

          case 2:
            settingsScreen.wrapText(getSettingsText());
            setScreen(settingsScreen);
            return;

          case 5:
            // Starts the game panel with animFrames 1, with only Cancel and without the left/right
            // commands; Cancel there then returns to the main menu.
            game.state.animFrames = 1;
            game.state.remoteGame = false;
            game.wrapText("");
            game.title = Chess.getString(24);
            game.removeCommand(game.cmd_Left);
            game.removeCommand(game.cmd_Right);
            game.setCommandListener(this);
            game.addCommand(commandCancel);
            game.startGame();
            return;

          case 3:
            HighScores.lastRank = -1;
            HighScores.tick = 0;
            highScores.addCommand(commandCancel);
            highScores.removeCommand(commandAccept);
            setScreen(highScores);
            state = 5;
            return;

          case 4:
            aboutScreen.scrollOffset = 0;
            setScreen(aboutScreen);
            state = 4;
            return;

          case 0:
            game.removeCommand(commandCancel);
            game.addCommand(commandBack);
            game.addCommand(commandNew);
            game.state.animFrames = 0;
            game.title = null;
            game.lines = null;
            // Play is handled further down, where it sets state 6 and opens newGameMenu.
            command = commandPlay;
            break;

          case 6:
            HighScores.save();
            // The save happens here, and the exit itself is done by the commandExit handler at the
            // end.
            command = commandExit;
            break;

          default:
            return;
        }
      } else {
        command = commandExit;
      }
    } else if (helpMenu == movelistpanel) {
      if (command == commandOk) {
        // Rows 0 and 1 open the modes and controls panels. Rows 2 and 3 show strings 186 and 187
        // under the row's own title.
        if (helpMenu.selectedIndex != 2 && helpMenu.selectedIndex != 3) {
          setScreen(helpMenu.selectedIndex == 0 ? modesHelpMenu : controlsScreen);
        } else {
          helpTextScreen.title = helpMenu.lines[helpMenu.selectedIndex];
          helpTextScreen.wrapText(getString(186 + helpMenu.selectedIndex - 2));
          setScreen(helpTextScreen);
        }
      } else {
        setScreen(lastScreen);
      }
      return;
    } else if (helpTextScreen == movelistpanel) {
      goBack();
      return;
    } else if (settingsScreen == movelistpanel) {
      int index = settingsScreen.selectedIndex;
      if (command == commandOk) {
        // Row 0 maps to case 0 and every later row to the case one higher, so rows 1, 2 and 3
        // reach cases 2, 3 and 4.
        switch (settingsScreen.selectedIndex + (settingsScreen.selectedIndex == 0 ? 0 : 1)) {
          case 0:
            Chess.settings[0] ^= 1;
            settingsScreen.wrapText(getSettingsText());
            settingsScreen.selectedIndex = 0;
            if ((Chess.settings[0] & 1) != 0) {
              playEffect(1);
            } else {
              MidiPlayer.stopPlayer();
            }
            break;

          case 1:
            Chess.settings[0] ^= 2;
            settingsScreen.wrapText(getSettingsText());
            settingsScreen.selectedIndex = 1;
            playTheme();
            break;

          case 2:
            Chess.settings[0] ^= 4;
            game.state.refreshHints();
            settingsScreen.wrapText(getSettingsText());
            settingsScreen.selectedIndex = 2;
            break;

          case 3:
            Chess.settings[0] ^= 8;
            game.state.refreshMarks();
            settingsScreen.wrapText(getSettingsText());
            settingsScreen.selectedIndex = 3;
            break;

          case 4:
            // The language index is read back from bits 16 and up. The menu scrolls so the row is
            // visible: with 3 visible rows and index 4 the offset is 2.
            languageMenu.selectedIndex = Chess.settings[0] >> 16;
            if (languageMenu.selectedIndex >= languageMenu.visibleRows) {
              languageMenu.scrollOffset = languageMenu.selectedIndex + 1 - languageMenu.visibleRows;
            }
            setScreen(languageMenu);
            return;

          default:
            break;
        }
        // Restores the cursor to the row that was toggled and forces an immediate tick and
        // repaint, so the new value shows at once.
        settingsScreen.selectedIndex = index;
        settingsScreen.animFrame = 0;
        settingsScreen.tick();
        settingsScreen.repaint();
      } else {
        // Leaving settings always persists them through HighScores.save before returning to the
        // screen that opened settings.
        HighScores.save();
        setScreen(lastScreen);
      }
      return;
    } else if (newGameMenu == movelistpanel) {
      if (command == commandOk) {
        lastScreen = newGameMenu;
        game.pauseGame();
        game.setCommandListener(this);
        // Defaults to a game against the computer; row 1 switches to two players and row 2 marks a
        // remote game with a new Engine.
        game.state.vsComputer = true;
        game.state.remoteGame = false;
        switch (newGameMenu.selectedIndex) {
          case 0:
            setScreen(gameTypeMenu);
            return;

          case 1:
            game.state.vsComputer = false;
            setScreen(gameTypeMenu);
            return;

          case 2:
            game.addCommand(commandEdit);
            game.state.remoteGame = true;
            networkGame = new Engine();
            return;

          case 3:
            puzzleGroupMenu.title = newGameMenu.lines[newGameMenu.selectedIndex];
            setScreen(puzzleGroupMenu);
            return;

          default:
            game.removeCommand(commandAccept);
            game.addCommand(commandBack);
            game.newGame();
            game.restartGame();
            return;
        }
      } else {
        setScreen(mainMenu);
      }
      return;
    } else if (levelMenu == movelistpanel) {
      if (command == commandOk) {
        // Rows 0 to 5 choose a level, stored both in the game and in settings[3]. Any lower row
        // loads the saved game against the computer.
        if (levelMenu.selectedIndex < 6) {
          game.state.level = levelMenu.selectedIndex;
          Chess.settings[3] = levelMenu.selectedIndex;
          game.removeCommand(commandAccept);
          game.addCommand(commandBack);
          setScreen(colorMenu);
          return;
        }
        game.state.vsComputer = true;
        if (!game.state.loadGame()) {
          state = 15;
          setScreen(noSavedGameScreen);
          return;
        }
        game.state.moveLocked = false;
        game.removeCommand(commandAccept);
        game.addCommand(commandBack);
        game.state.animFrames = 0;
        // Accept makes the shared handler at the end resume the game.
        command = commandAccept;
      } else {
        goBack();
        return;
      }
    } else if (modesHelpMenu == movelistpanel || controlsScreen == movelistpanel) {
      if (modesHelpMenu == movelistpanel && command == commandOk) {
        helpTextScreen.title = modesHelpMenu.lines[modesHelpMenu.selectedIndex];
        helpTextScreen.wrapText(getString(182 + modesHelpMenu.selectedIndex));
        setScreen(helpTextScreen);
      } else {
        setScreen(helpMenu);
      }
      return;
    } else if (inGameMenu == movelistpanel) {
      if (command == commandOk) {
        lastScreen = inGameMenu;
        // The cursor row is translated through menuIndexes, so the case numbers match the actions
        // fixed in buildMenuText.
        switch (menuIndexes[inGameMenu.selectedIndex]) {
          case 0:
            int j;
            // Saving is skipped in state 4 and in states 16 and above. In every other case the
            // saved-game bit is then set for this game kind, the same bit hasSavedGame tests.
            if (game.state.state == 4 || game.state.state >= 16) {
              // With command null none of the later handlers match, so the in-game menu stays
              // open.
              command = null;
            } else if (!game.state.saveGame()) {
              state = 13;
              exitOnAccept = false;
              setScreen(memoryErrorScreen);
              return;
            } else {
              command = commandAccept;
            }
            j = game.state.vsComputer ? 0x10 : 0x80;
            if (game.state.mode != 0) {
              if (game.state.mode == 25) {
                j <<= 1;
              } else {
                j <<= 2;
              }
            }
            Chess.settings[0] |= j;
            game.state.animFrames = 0;
            game.removeCommand(commandAccept);
            game.addCommand(commandBack);
            break;

          case 1:
            if (game.state.loadGame()) {
              game.state.moveLocked = false;
              game.removeCommand(commandCancel);
              game.addCommand(commandBack);
              game.addCommand(commandNew);
              game.state.animFrames = 0;
              command = commandAccept;
              break;
            }
            state = 15;
            setScreen(noSavedGameScreen);
            return;

          case 2:
            if (game.state.engine != null) {
              // Resigning caps the engine at depth 6 before the game is marked resigned in state
              // 18.
              game.state.engine.maxDepth = 6;
            }
            game.state.state = 18;
            game.state.resigned = true;
            game.state.dirty = true;
            command = commandAccept;
            break;

          case 3:
            game.state.flipBoard();
            command = commandAccept;
            break;

          case 4:
            game.switchSides();
            command = commandAccept;
            break;

          case 5:
            game.moveNow();
            command = commandAccept;
            break;

          case 6:
            game.showHint();
            command = commandAccept;
            break;

          case 7:
            setScreen(newSetupScreen);
            return;

          case 8:
            game.restartPosition();
            command = commandAccept;
            break;

          case 9:
            setScreen(helpMenu);
            return;

          case 10:
            settingsScreen.wrapText(getSettingsText());
            setScreen(settingsScreen);
            return;

          case 11:
            // Puzzles quit straight to the main menu. Other games ask through quitScreen whether
            // to save first.
            if (game.state.engine != null && game.state.mode >= 256) {
              game.state.engine.maxDepth = 6;
            }
            if (game.state.mode >= 256) {
              setScreen(mainMenu);
            } else {
              setScreen(quitScreen);
            }
            return;

          case 12:
            puzzleInfoScreen.removeCommand(commandAccept);
            puzzleInfoScreen.addCommand(commandCancel);
            setScreen(puzzleInfoScreen);
            return;

          case 13:
            // Edit is handled below by pausing and showing the move history in movesScreen.
            command = commandEdit;
            break;

          default:
            return;
        }
      } else {
        // Cancel on the in-game menu resumes the game through the Accept handler.
        game.removeCommand(commandAccept);
        game.addCommand(commandBack);
        game.state.animFrames = 0;
        command = commandAccept;
      }
    } else if (currentScreen == gameTypeMenu) {
      if (command == commandOk) {
        int k = gameTypeMenu.selectedIndex;
        continueMenu.title = gameTypeMenu.lines[k];
        // newGame runs before the mode is set, and the mode is set before hasSavedGame, because
        // the saved-game bit depends on the mode. If a game of that kind was saved, continueMenu
        // lets the user choose between resuming it and starting a new one.
        game.newGame();
        switch (k) {
          case 0:
            game.state.mode = 0;
            if (!hasSavedGame()) {
              if (game.state.vsComputer) {
                setScreen(computerMenu);
              } else {
                game.restartGame();
              }
            } else {
              setScreen(continueMenu);
            }
            return;

          case 1:
            game.state.mode = 25;
            if (!hasSavedGame()) {
              game.showEditorHelp(25, gameTypeMenu.lines[k]);
            } else {
              setScreen(continueMenu);
            }
            return;

          case 2:
            game.state.mode = 26;
            if (!hasSavedGame()) {
              game.showEditorHelp(26, gameTypeMenu.lines[k]);
            } else {
              setScreen(continueMenu);
            }
            return;

          default:
            return;
        }
      } else {
        setScreen(newGameMenu);
        return;
      }
    } else if (currentScreen == computerMenu) {
      if (command == commandOk) {
        switch (computerMenu.selectedIndex) {
          case 0:
            levelMenu.wrapText(getLevelNames());
            levelMenu.selectedIndex = Chess.settings[3];
            setScreen(levelMenu);
            return;

          case 1:
            moveTimeMenu.title = computerMenu.lines[1];
            moveTimeMenu.wrapText((new StringBuffer()).append(Chess.getString(152)).append(Chess.getString(154)).toString());
            // Both spinners allow 1 to 300 and start from the stored setting.
            moveTimeMenu.spinValue = Chess.settings[1];
            moveTimeMenu.spinMin = 1;
            moveTimeMenu.spinMax = 300;
            setScreen(moveTimeMenu);
            return;

          case 2:
            gameTimeMenu.title = computerMenu.lines[2];
            gameTimeMenu.wrapText((new StringBuffer()).append(Chess.getString(153)).append(Chess.getString(155)).toString());
            gameTimeMenu.spinValue = Chess.settings[2];
            gameTimeMenu.spinMin = 1;
            gameTimeMenu.spinMax = 300;
            setScreen(gameTimeMenu);
            return;
        }
      } else {
        goBack();
        return;
      }
    } else if (movelistpanel == colorMenu) {
      if (command == commandOk) {
        // Row 0 passes true to setSide. Mode 26 also asks who moves first before restarting.
        game.state.setSide(colorMenu.selectedIndex == 0);
        if (game.state.mode == 26) {
          setScreen(firstMoveMenu);
        } else {
          game.restartGame();
        }
      } else {
        goBack();
      }
      return;
    } else if (movelistpanel == firstMoveMenu) {
      if (command == commandOk) {
        game.state.initialWhite = firstMoveMenu.selectedIndex == 0;
        game.restartGame();
      } else {
        goBack();
      }
      return;
    } else if (movelistpanel == newSetupScreen) {
      if (command == commandSelect) {
        // Reopens the position editor for the current mode, titled with game-type row 1 for mode
        // 25 and row 2 otherwise.
        game.reopenEditor(game.state.mode, gameTypeMenu.lines[game.state.mode == 25 ? 1 : 2]);
      } else {
        goBack();
      }
      return;
    } else if (movelistpanel == continueMenu) {
      if (command == commandOk) {
        // Row 0 starts fresh, following the same route as a new game of this kind. Any other row
        // loads the saved game.
        if (continueMenu.selectedIndex == 0) {
          if (game.state.mode != 0) {
            game.showEditorHelp(game.state.mode, continueMenu.title);
          } else if (game.state.vsComputer) {
            setScreen(computerMenu);
          } else {
            game.restartGame();
          }
          return;
        }
        if (!game.state.loadGame()) {
          state = 15;
          setScreen(noSavedGameScreen);
          return;
        }
        game.state.moveLocked = false;
        game.removeCommand(commandCancel);
        game.addCommand(commandBack);
        game.addCommand(commandNew);
        game.state.animFrames = 0;
        command = commandAccept;
      } else {
        goBack();
        return;
      }
    } else if (movelistpanel == moveTimeMenu || movelistpanel == gameTimeMenu) {
      if (command == commandAccept) {
        if (movelistpanel == moveTimeMenu) {
          Chess.settings[1] = moveTimeMenu.spinValue;
          // Seconds become milliseconds; for example the default 5 gives 5000.
          game.state.timeLimitLeft = Chess.settings[1] * 1000;
        } else {
          Chess.settings[2] = gameTimeMenu.spinValue;
          // Minutes become milliseconds; for example the default 1 gives 60000.
          game.state.timeLimit = Chess.settings[2] * 60 * 1000;
        }
        game.removeCommand(commandAccept);
        game.addCommand(commandBack);
        setScreen(colorMenu);
      } else {
        goBack();
      }
      return;
    } else if (movelistpanel == puzzleGroupMenu) {
      if (command == commandOk) {
        // Rows 0 to 3 are puzzle groups, and any later row opens the reset confirmation.
        if (puzzleGroupMenu.selectedIndex < 4) {
          puzzleMenu.title = puzzleGroupMenu.lines[puzzleGroupMenu.selectedIndex];
          puzzleMenu.wrapText(getFlagsText(puzzleGroupMenu.selectedIndex));
          int l = 0;
          // Moves the cursor to the first unsolved puzzle, at most the tenth (l = 9). It scrolls
          // so that row is visible: with l = 7 and 5 visible rows the offset is 3.
          while (l < 9 && (Chess.settings[4 + puzzleGroupMenu.selectedIndex] & 1 << l) != 0) {
            l++;
          }
          puzzleMenu.selectedIndex = l;
          puzzleMenu.scrollOffset = l+1-puzzleMenu.visibleRows < 0 ? 0 : l+1-puzzleMenu.visibleRows;
          game.state.vsComputer = true;
          game.newGame();
          // Mode 256 plus the group number marks a puzzle game, which buildMenuText and the quit
          // handling test with >= 256.
          game.state.mode = puzzleGroupMenu.selectedIndex + 256;
          setScreen(puzzleMenu);
        } else {
          setScreen(resetPuzzlesScreen);
        }
      } else {
        setScreen(newGameMenu);
      }
      return;
    } else if (movelistpanel == puzzleMenu) {
      if (command == commandOk) {
        // The level index is group * 10 + row; for example group 2, row 3 loads level 23.
        game.state.loadLevel(puzzleGroupMenu.selectedIndex * 10 + puzzleMenu.selectedIndex);
        puzzleInfoScreen.title = puzzleMenu.title;
        puzzleInfoScreen.addCommand(commandAccept);
        puzzleInfoScreen.wrapText(getLevelText(game.state.levelIndex));
        setScreen(puzzleInfoScreen);
      } else {
        goBack();
      }
      return;
    } else if (movelistpanel == puzzleInfoScreen) {
      if (command == commandAccept) {
        game.title = puzzleInfoScreen.title;
        game.startSetup();
      } else {
        goBack();
        if (currentScreen == game) {
          game.startGame();
        }
      }
      return;
    } else if (movelistpanel == resetPuzzlesScreen) {
      if (command == commandSelect) {
        // Select clears the solved bits of all four puzzle groups; either command then goes back.
        for (int i1 = 4; i1 < 8; i1++) {
          Chess.settings[i1] = 0;
        }

      }
      goBack();
      return;
    } else if (movelistpanel == introScreen) {
      if (command == commandSelect) {
        // Select turns on the sound flag and plays effect 0; the other command turns sound off.
        // Both then return to the loader, which ends its wait.
        Chess.settings[0] |= 1;
        playEffect(0);
      } else {
        Chess.settings[0] &= ~1;
      }
      setScreen(loader);
      return;
    } else if (movelistpanel == languageMenu) {
      if (command == commandOk) {
        // Stores the new language in bits 16 and up and saves the settings. It then runs the
        // loader synchronously on this thread, so strings, commands and panels are rebuilt and the
        // settings screen is shown again.
        Chess.settings[0] &= 0xffff;
        Chess.settings[0] |= languageMenu.selectedIndex << 16;
        HighScores.save();
        loader.run();
      } else {
        goBack();
      }
      return;
    } else if (movelistpanel == movesScreen) {
      goBack();
      if (game == currentScreen) {
        game.startGame();
      }
      return;
    }
    if (movelistpanel == quitScreen) {
      // Select saves the game and sets its saved-game bit, the same bit hasSavedGame tests.
      // BackOut skips the save. Both then cap the engine depth and return to the main menu.
      if (command == commandSelect) {
        if (!game.state.saveGame()) {
          state = 13;
          exitOnAccept = false;
          setScreen(memoryErrorScreen);
          return;
        }
        int i2 = game.state.vsComputer ? 0x10 : 0x80;
        if (game.state.mode != 0) {
          if (game.state.mode == 25) {
            i2 <<= 1;
          } else {
            i2 <<= 2;
          }
        }
        Chess.settings[0] |= i2;
      }
      if (game.state.engine != null) {
        game.state.engine.maxDepth = 6;
      }
      setScreen(mainMenu);
    }
    // OK or Next on the game screen is passed on as the '5' key.
    if (movelistpanel == game && (command == commandNext || command == commandOk)) {
      game.handleKey(Canvas.KEY_NUM5);
      return;
    }
    // Leaving the about or high-score screen clears running before the main menu is shown.
    if (movelistpanel == aboutScreen || movelistpanel == highScores) {
      setRunning(false);
      setScreen(mainMenu);
      mainMenu.repaint();
      state = 3;
      return;
    }
    if (command == commandAccept && movelistpanel == memoryErrorScreen) {
      // If the error screen was reached without a failed save (exitOnAccept still true), Accept
      // exits the application; exitOnAccept is then reset for the next time.
      if (exitOnAccept) {
        command = commandExit;
      }
      exitOnAccept = true;
    }
    if (command == commandPlay) {
      state = 6;
      setScreen(newGameMenu);
      return;
    }
    if (command == commandAccept || command == commandCancel) {
      // A ranked result records the rating under the default name and then shows the high scores
      // with Accept.
      if (rankedResultScreen == movelistpanel) {
        highScores.addScore(HighScores.defaultName, game.state.rating);
        game.newGame();
        state = 5;
        highScores.addCommand(commandAccept);
        highScores.removeCommand(commandCancel);
        setScreen(highScores);
        return;
      }
      if (resultScreen == movelistpanel) {
        game.newGame();
        state = 5;
        setScreen(mainMenu);
        return;
      }
      if (command == commandCancel) {
        if (newGameMenu == movelistpanel) {
          setScreen(mainMenu);
          return;
        }
        // Cancel from game-related panels clears animFrames and swaps Accept for Back before the
        // game resumes.
        game.state.animFrames = 0;
        game.removeCommand(commandAccept);
        game.addCommand(commandBack);
      }
      game.startGame();
      return;
    } else if (command == commandEdit || command == commandPrev) {
      state = 3;
      pauseApp();
      movesScreen.setItems(game.state.history);
      setScreen(movesScreen);
      return;
    }
    // Back and New open the in-game menu only while turnCounter is below 255. Back builds the full
    // menu titled with string 107, and New builds the shorter one titled with string 189.
    if ((command == commandBack || command == commandNew) && game.state.turnCounter < 255) {
      MidiPlayer.stopPlayer();
      pauseApp();
      inGameMenu.wrapText(buildMenuText(command == commandBack));
      inGameMenu.title = getString(command == commandBack ? 107 : 189);
      setScreen(inGameMenu);
      state = 3;
      return;
    }
    // Exit saves through HighScores.save, stops a game that is past loading, clears the engine and
    // tick flags, and then tells the platform the MIDlet is finished.
    if (command == commandExit) {
      setRunning(false);
      if (highScores != null) {
        HighScores.save();
      }
      if (state < 100 && game != null) {
        game.stopGame();
      }
      Engine.running = false;
      alive = false;
      notifyDestroyed();
      return;
    }
  }

  void loadStrings() {
    try {
      // The file is chosen by language index, for example "/st1.txt" for index 1.
      // DataInputStream.readUTF reads it as a single string with a two-byte length prefix.
      InputStream inputstream = getClass().getResourceAsStream((new StringBuffer()).append("/st").append(Chess.settings[0] >> 16).append(".txt").toString());
      DataInputStream datainputstream = new DataInputStream(inputstream);
      String s = datainputstream.readUTF();
      datainputstream.close();
      // The new array replaces the old one before parsing, so a failure while splitting leaves
      // later entries null. A failure to open or read keeps the previous array.
      Chess.strings = new String[193];
      int j = 0;
      int k = 0;
      do {
        if (k >= 193 || j >= s.length()) {
          break;
        }
        int k1 = s.indexOf('\n', j);
        if (k1 < 0) {
          k1 = s.length() + 1;
        }
        // Drops the character just before each newline, which removes the "\r" of "\r\n" line
        // endings; for example "A\r\nB" gives "A" and "B". The last line has no newline, so k1 is
        // set to length+1 and the whole line is kept. Each '^' becomes a line break inside an
        // entry.
        Chess.strings[k++] = s.substring(j, k1 - 1).replace('^', '\n');
        j = k1 + 1;
      } while (true);
    } catch (Exception exception) {
    }
  }

  /**
   * Negative or out-of-range indexes return null, and so does any access before the strings are
   * loaded.
   */
  static String getString(int i) {
    if (i >= 0) {
      try {
        return strings[i];
      } catch (Exception exception) {
        return null;
      }
    }
    return null;
  }

  static void setScreen(MoveListPanel movelistpanel) {
    // Showing the panel that is already current does nothing, so a panel never becomes its own
    // back link.
    if (currentScreen != movelistpanel) {
      movelistpanel.linkedPanel = currentScreen;
      currentScreen = movelistpanel;
      if (game != null && currentScreen == game) {
        // Showing the game panel also releases anything waiting on running.
        running = true;
      }
      canvas.repaint();
    }
  }

  // this method is executed in a separate thread
  public void run() {
    do {
      if (!alive) {
        break;
      }
      // Each tick is followed by a 100 ms pause, which sets the pace of every animation on the
      // current panel.
      if (currentScreen != null && currentScreen instanceof MoveListPanel) {
        currentScreen.tick();
        try {
          Thread.sleep(100L);
        } catch (Exception exception) {
        }
      }
    } while (true);
  }

  /**
   * Plays song i only when sound bit 1 is set.
   */
  void playEffect(int i) {
    if ((Chess.settings[0] & 1) != 0) {
      MidiPlayer.playSong(i);
    }
  }

  /**
   * Restarts the music player only when theme bit 2 is set.
   */
  void playTheme() {
    if ((Chess.settings[0] & 2) != 0) {
      MidiPlayer.reset();
    }
  }

  /**
   * Requires currentScreen and its linkedPanel to be non-null. The grandparent link is saved first
   * because setScreen would point the previous screen back at the current one. For example, going
   * back from helpText to help would otherwise make help link back to helpText rather than to the
   * main menu.
   */
  void goBack() {
    MoveListPanel menu = currentScreen.linkedPanel.linkedPanel;
    setScreen(currentScreen.linkedPanel);
    currentScreen.linkedPanel = menu;
    // Returning to the game panel resumes the game.
    if (game != null && currentScreen == game) {
      game.startGame();
    }
  }
}
