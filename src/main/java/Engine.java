/*
 * Runs the client side of a networked chess session as a numbered state machine on the list screen
 * it inherits. A thread started by the constructor loads saved credentials, then loops every 100
 * ms. On each pass it drains the ring buffer that accept fills with server messages and hands each
 * one to onMessage, which parses the message by its first byte. It then handles the last soft-key
 * command stored by commandAction, according to the current state. setState sets the text, title
 * and soft keys for each state number and sends the matching server request. While state 7 is
 * active, the loop copies moves between moveLog and Chess.game.state; states 4, 5, 15 and 16 run a
 * multi-tap text editor kept in static fields.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Client side of the network multiplayer game
 */
class Engine extends MoveListPanel implements Receiver, CommandListener, Runnable
{
    /** Connection with the server */
    NetworkLink connection;

    /**
     * state is the current screen number. previousState is the screen to go back to; setState does
     * not record 17 or 3 as previousState, so leaving the message screen or the waiting screen
     * returns to the screen before it.
     */
    int previousState, state;
    /**
     * Set by setState to 10, 13, 14 or 25 when it sends a stats, room, high-score or game-list
     * request, and reset to -1 on every state change. onMessage handles the matching reply only
     * while this still matches, so a reply that arrives after the user has moved on is ignored.
     */
    int pendingRequest;
    /**
     * Title kept when state 17 is entered, and restored by run when state 17 returns to a state
     * other than 7.
     */
    String savedTitle;

    /** Whether the engine's thread keeps running */
    static boolean running = false;

    /** Item selected in a state */
    static int[] cursorByState=new int[30];

    /**
     * Commands now attached to the canvas, slot 0 and slot 1; setSoftKey removes the old command
     * before adding the new one.
     */
    Command[] softKeys=new Command[2];

    /**
     * Offset passed to requestGames. The 0x12 reply overwrites it with the server's value, and
     * state 25 adds or subtracts 20 when the user picks the "..." rows.
     */
    static int pageIndex;
    /**
     * Labels drawn above the input fields; in states 15 and 16 only entry 0 is drawn.
     */
    private static String[] bodyTexts;
    private static String opponentName;
    static Image fieldImage;
    /**
     * One string per key index (0 to 9 for the digits, 10 for star, 11 for pound), taken from the
     * wrapped lines of string 82. keyCycleIndex picks a character from the string.
     */
    private static String[] keyLetters;
    /**
     * The two edited texts. Entry 0 is drawn as typed and entry 1 is drawn as asterisks of the
     * same length.
     */
    private static String[] inputTexts;
    private static int maxInputLength;
    /**
     * Key index whose character is shown but not yet appended, or -1 when none is pending.
     */
    private static int pendingKey;
    private static int keyCycleIndex;
    /**
     * Set on each key press and cleared by clearRepeat on release. While it is set, run does not
     * advance idleTicks, and a commit of a digit key appends the digit itself instead of the
     * cycled letter.
     */
    private static boolean digitKeyHeld;
    /**
     * When true, handleKey commits every key at once, so repeated presses never cycle letters;
     * both callers of configure pass false.
     */
    private static boolean commitOnLeave;
    /**
     * While false, an 0x14 join notice is accepted only in state 26 from the player who was
     * challenged; other joins close the room.
     */
    private static boolean sessionClosed;
    /**
     * Set by the Menu command in state 27. It lets a move-list packet start a game from state 27
     * and lets run send the opening entry for the rematch.
     */
    private static boolean rematchRequested;
    private static int lineHeight;
    private static int activeField;
    /**
     * Grows by 100 on each run pass while no key is held in a text state. Above 1000 the pending
     * key is committed, and the caret blinks on the 500 mark of each 1000.
     */
    private static int idleTicks;

    /**
     * Resets every text-entry field. It must run before setState enters 4, 5, 15 or 16, because
     * handleKey and paintScreen read inputTexts, bodyTexts and lineHeight without checks.
     * showMessageForm passes null for the second text and label; that works only because up and
     * down switch fields in states 4 and 5 alone, so activeField stays 0.
     */
    void configure(String userName, String passwd, String label1, String label2, int maxLen, boolean leftCommits)
    {
        commitOnLeave=leftCommits;
        inputTexts=new String[2];
        bodyTexts=new String[2];
        inputTexts[0]=userName;
        inputTexts[1]=passwd;
        bodyTexts[0]=label1;
        bodyTexts[1]=label2;
        maxInputLength=maxLen;
        lineHeight=titleFont.getHeight();
        pendingKey=-1;
        keyCycleIndex=0;
        activeField=0;
        idleTicks=0;
    }

    /**
     * Appends the pending key's character when the field has room, then clears pendingKey in every
     * case, so a key pending on a full field is dropped. Example: pendingKey 2 with keyCycleIndex
     * 1 appends the second character of keyLetters[2], unless the key is still held, in which case
     * '2' is appended.
     */
    private static void commitPendingKey()
    {
        // The else belongs to the inner if, so the outer pendingKey and length test guards both
        // append paths.
        if (pendingKey>=0 && inputTexts[activeField].length()<maxInputLength)
            if (digitKeyHeld && pendingKey<=9)
                inputTexts[activeField]=new StringBuffer().append(inputTexts[activeField]).append(pendingKey).toString();
            else
                inputTexts[activeField]=new StringBuffer().append(inputTexts[activeField]).append(keyLetters[pendingKey].charAt(keyCycleIndex)).toString();
        pendingKey=-1;
    }

    /**
     * Called on each run pass in text states. idleTicks moves in steps of 100, so the pending key
     * is committed on the eleventh quiet pass, when the count reaches 1100.
     */
    static void commitIfIdle()
    {
        if (idleTicks>1000)
            commitPendingKey();
    }

    static void clearIdle()
    {
        idleTicks=0;
    }

    /**
     * Cancels an uncommitted key before touching the text, so the first LEFT press drops the
     * letter still cycling, and only later presses remove committed characters. An empty field is
     * left alone.
     */
    static void deleteLastChar()
    {
        if (pendingKey>=0)
            pendingKey=-1;
        else if (inputTexts[activeField].length()>0)
            inputTexts[activeField]=inputTexts[activeField].substring(0, inputTexts[activeField].length()-1);
    }

    /**
     * Code -10 is ignored. Every other code except KEY_NUM5 goes to the parent first. KEY_NUM5
     * reaches the parent only at the end, outside the text states, so in a text form 5 is typed
     * like any other digit key.
     */
    public void handleKey(int code)
    {
        if (code==-10)
            return;
        if (code!=Canvas.KEY_NUM5)
            super.handleKey(code);
        // soft keys
        if (code==-6 || code==-7) { clearIdle(); return; }
        // Text-entry states. State 15 skips the navigation block below, so in that state arrow
        // keys neither switch fields nor delete.
        if (state==4 || state==5 || state==16 || state==15)
        {
            if ((state==4 || state==5 || state==16) && (code<Canvas.KEY_NUM0 || code>Canvas.KEY_NUM9))
            {
                int ga=0;
                // Any exception from toGameAction leaves ga at 0, which matches none of the
                // actions tested below.
                try { ga=toGameAction(code); } catch (Exception e){}
                if ((state==4 || state==5) && (ga==Canvas.UP || ga==Canvas.DOWN))
                {
                    // The pending letter is committed to the field being left, before activeField
                    // is flipped between 0 and 1 by the XOR.
                    commitPendingKey();
                    activeField^=1;
                    // The parent's clearRepeat is called directly, so this class's override is
                    // skipped and digitKeyHeld stays set.
                    super.clearRepeat(code);
                    return;
                }
                if (ga==Canvas.LEFT)
                    deleteLastChar();
            }

            // The digit keys map to 0 to 9, star to 10 and pound to 11, matching the indexes of
            // keyLetters.
            int digit=-1;
            if (code>=Canvas.KEY_NUM0 && code<=Canvas.KEY_NUM9)
                digit=code-Canvas.KEY_NUM0;
            else if (code==Canvas.KEY_STAR)
                digit=10;
            else if (code==Canvas.KEY_POUND)
                digit=11;
            if (digit>=0)
            {
                // Pressing the pending key again advances to its next character and wraps to the
                // first. Example: for a four-character key string, five presses give indexes 0, 1,
                // 2, 3, 0.
                if (digit==pendingKey)
                {
                    keyCycleIndex++;
                    if (keyCycleIndex>=keyLetters[digit].length())
                        keyCycleIndex=0;
                }
                else if (inputTexts[activeField].length()<maxInputLength-(pendingKey>=0?1:0))
                {
                    commitPendingKey();
                    pendingKey=digit;
                    keyCycleIndex=0;
                }
                digitKeyHeld=true;
            }
            // Immediate commit mode: the key just pressed is appended at once instead of waiting
            // for idle time or another key.
            if (commitOnLeave)
                commitPendingKey();
            clearIdle();
            repaint();
            return;
        }
        if (code==Canvas.KEY_NUM5)
            super.handleKey(code);
    }

    /**
     * Releasing a soft key keeps digitKeyHeld as it is; any other release clears it, so idle
     * counting resumes in run.
     */
    public void clearRepeat(int code)
    {
        super.clearRepeat(code);
        if (code==-6 || code==-7) return;
        digitKeyHeld=false;
    }

    /**
     * Draws the active field. Field 1 becomes asterisks of the same length. Text at least as wide
     * as w is shifted left so its end stays in view. After the text comes the pending key's
     * current character in black on a white box; with no pending key, a 2-pixel white caret shows
     * during the first half of each 1000-tick idle cycle.
     */
    void drawInputField(Graphics g, int x, int y, int w)
    {
        String text=(activeField==0) ? inputTexts[activeField] : "**********************".substring(0, inputTexts[activeField].length());
        g.setColor(textColor);
        g.setFont(titleFont);
        int tw=titleFont.stringWidth(text);
        int caretW=tw+10;
        int ox=x;
        if (tw+titleFont.stringWidth("")>=w)
            ox+=w-tw-titleFont.stringWidth("");
        // The clip keeps shifted text and caret inside the field box; it is reset to a 240 by 320
        // area before returning.
        g.setClip(x, y, w-1, lineHeight+1);
        g.drawString(text, ox, y, Graphics.LEFT|Graphics.TOP);
        ox+=tw;
        if (pendingKey>=0)
        {
            text=keyLetters[pendingKey].substring(keyCycleIndex, keyCycleIndex+1);
            g.setColor(0x00ffffff);
            g.fillRect(ox, y, titleFont.stringWidth(text), lineHeight);
            g.setColor(0x00000000);
            g.drawString(text, ox, y, Graphics.LEFT|Graphics.TOP);
        }
        else
        if ((idleTicks%1000)<500)
        {
            g.setColor(0x00ffffff);
            g.fillRect(ox, y, 2, lineHeight);
        }
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Stretches fieldImage to width w. The image's left 7 columns form the left cap. Middle strips
     * up to 7 pixels wide show the image's columns 7 to 13 by drawing it 7 pixels to the left of
     * each strip. The right cap is the image's last 7 columns. Example: x=4, w=232 gives a cap at
     * 4, strips from 11 to 228 (the last strip 1 pixel wide) and a cap at 229. Nothing is drawn
     * without an image.
     */
    static void drawTiledImage(Graphics g, int x, int y, int w)
    {
        if (fieldImage!=null)
        {
            int h=fieldImage.getHeight();
            g.setClip(x, y, 7, h);
            g.drawImage(fieldImage, x, y, Graphics.LEFT|Graphics.TOP);
            for (int ox=x+7; ox<x+w-7; ox+=7)
            {
                g.setClip(ox, y, Math.min(7, x+w-7-ox), h);
                g.drawImage(fieldImage, ox-7, y, Graphics.LEFT|Graphics.TOP);
            }
            g.setClip(x+w-7, y, 7, h);
            g.drawImage(fieldImage, x+w-fieldImage.getWidth(), y, Graphics.LEFT|Graphics.TOP);
            g.setClip(0,0,240,320);
        }
    }

    /**
     * After the parent draws, login states show two labelled fields and message states show one.
     * The block is centred vertically: the top gap is half of height minus the labels, the 4-pixel
     * gaps and the field heights. Example: height 320, 16-pixel list font and 24-pixel fields give
     * y=(320-32-8-48)/2=116.
     */
    public void paintScreen(Graphics g)
    {
        super.paintScreen(g);
        if (state==4 || state==5)
        {
            int y=(height-2*listFont.getHeight()-8-2*(((fieldImage!=null)?fieldImage.getHeight():lineHeight)))/2;
            for (int i=0; i<2; i++)
            {
                g.setColor(textColor);
                g.setFont(listFont);
                g.drawString(bodyTexts[i], 16, y, Graphics.LEFT|Graphics.TOP);
                y+=listFont.getHeight()+4;
                drawTiledImage(g, 4, y, width-8);
                // Moves the text down by half the difference between image and font heights, so it
                // sits centred in the tiled field.
                y+=(fieldImage!=null) ? (fieldImage.getHeight()-lineHeight)/2 : 0;
                g.setFont(titleFont);
                if (i==activeField)
                    drawInputField(g, 16, y, width-32);
                else
                {
                    // Inactive fields show the text cut from its end until it fits width-32. Field
                    // 1 uses the asterisk string cut to the password length. The do-while starts
                    // at the full length, so text that already fits is unchanged.
                    String text=(i==0) ? inputTexts[i] : "**********************";
                    int j=inputTexts[i].length()+1;
                    do
                    {
                        j--;
                        text=text.substring(0, j);
                    }
                    while (titleFont.stringWidth(text)>width-32);
                    g.drawString(text, 16, y, Graphics.LEFT|Graphics.TOP);
                }
                y+=(fieldImage!=null) ? fieldImage.getHeight() : lineHeight;
            }
        }
        else
        if (state==16 || state==15)
        {
            // One labelled field for the message states, centred with the same formula as the
            // two-field layout, using a single field height.
            int y=(height-listFont.getHeight()-8-((fieldImage!=null)?fieldImage.getHeight():lineHeight))/2;
            g.setColor(textColor);
            g.setFont(titleFont);
            g.drawString(bodyTexts[0], 16, y, Graphics.LEFT|Graphics.TOP);
            drawTiledImage(g, 4, y+lineHeight+4, width-8);
            drawInputField(g, 16, y+lineHeight+4+((fieldImage!=null) ? (fieldImage.getHeight()-lineHeight)/2 : 0), width-32);
        }
    }

    /**
     * running is set before the thread starts, so run's loop does not exit at once. keyLetters
     * takes the lines left by wrapping string 82, before string 74 is wrapped as the visible text.
     * state 0 is set before run begins, and run then opens either the saved-login menu or the
     * registration form.
     */
    Engine()
    {
        super(Chess.getString(110), 0x00fffffe, 0x00ff0000, 0x00ffc845, 0x00f0fafb, false);
        backgroundImage=app.backImage;
        running=true;
        wrapText(Chess.getString(82));
        keyLetters=lines;
        wrapText(Chess.getString(74));
        setSoftKey(1, app.commandCancel);
        setCommandListener(this);
        state=0;
        Chess.setScreen(this);
        (new Thread(this)).start();
    }

    /**
     * A null cmd only removes the command in slot n. Any exception from the canvas is swallowed,
     * which leaves the slot unchanged or half updated.
     */
    void setSoftKey(int n, Command cmd)
    {
        try
        {
            if (softKeys[n]!=null)
                removeCommand(softKeys[n]);
            softKeys[n]=cmd;
            if (softKeys[n]!=null)
                addCommand(softKeys[n]);
        }
        catch (Exception e){}
    }

    /** Login and password to access the network */
    String playerName, password;
    /** Names of two players in match */
    String[] partnerNames=new String[2];
    /** All recorded ratings for players */
    long[] ratings=new long[2];
    /**
     * Rating shown on the result screen (state 21), set from the 0x0C reply for myIndex.
     * setState(21) treats -16777215 as "no result yet", showing string 111 with only Exit. It
     * treats 16777215 as "show the current rating only".
     */
    long pendingRating;
    /**
     * This player's slot in partnerNames: 1 when the own name equals partnerNames[1] ignoring
     * case, otherwise 0.
     */
    int myIndex;
    /**
     * 0 before a game is requested, 1 while waiting alone, 2 once an opponent is named; state 6
     * offers Alt only at 2.
     */
    int playerCount=0;

    /**
     * Id used in every room and game call. It is 0 when none is active, and handlers drop messages
     * that carry another id.
     */
    long gameId=0;

    /** Listing of rooms the player participates in, another user is expected to join */
    long[] roomIds;
    /**
     * Per listed player: true when that player was not first in the room's player list. State 13
     * uses it to choose which partnerNames slot this player takes.
     */
    boolean[] roomFlags;
    String[] roomNames;

    /**
     * Starting capacity of moveLog in entries; the move-list handler grows the array when a packet
     * ends beyond it.
     */
    static final int MOVE_MASK_SIZE=512;
    /** Game moves received/sent to the partner */
    int[] moveLog=new int[MOVE_MASK_SIZE];
    /** Kind of the last game status received */
    byte moveKind;

    /** Number of entries in the move log */
    int moveCount=0;
    /** Number of moves already replayed from received list */
    int replayIndex=0;

    /** Number of moves synchronized with the game screen */
    int sentMoves=0;

    /**
     * Mode given to the latest requestGame call (3 for quick play, 4 for a named player, or 0 plus
     * the chosen setting).
     */
    int pendingMode;
    /**
     * Becomes true when the partner's first move-list packet arrives or when the user accepts in
     * state 6. It gates the Alt key in state 6 and the rematch opening entry in state 27.
     */
    boolean bothReady;
    /**
     * True once an opponent is known and cleared by an 0x09 notice. The result screen asks the
     * string-114 question and offers Alt only while it is set, and copies it into inMatch.
     */
    boolean opponentAsked;
    /**
     * The 0x03 and 0x04 handlers update player names and ratings only while this is set.
     */
    boolean inMatch;

    /**
     * Load saved login and password to access the network
     *
     * @return whether store record was successfully read
     */
    boolean loadSettings()
    {
        // Record 1 of the "Net" store holds two UTF strings, name then password. Any failure,
        // including a missing store or record, closes the store through
        // ChessBoardScreen.closeStore and returns false, so run opens the registration form.
        RecordStore store=null;
        try
        {
            store=RecordStore.openRecordStore("Net", false);
            DataInputStream is=new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            playerName=is.readUTF();
            password=is.readUTF();
            store.closeRecordStore();
            return true;
        }
        catch (Exception e) { ChessBoardScreen.closeStore(store); return false; }
    }

    /**
     * Save entered login and password to access the network
     *
     * @return whether store record was successfully created
     */
    boolean saveSettings()
    {
        RecordStore store=null;
        try
        {
            // The store is created when missing. Record 1 is overwritten when any record exists,
            // otherwise added; in a new store RMS gives the first record id 1, which loadSettings
            // reads.
            store=RecordStore.openRecordStore("Net", true);
            ByteArrayOutputStream os=new ByteArrayOutputStream();
            DataOutputStream dos=new DataOutputStream(os);
            dos.writeUTF(playerName);
            dos.writeUTF(password);
            if (store.getNumRecords()>0)
                store.setRecord(1, os.toByteArray(), 0, os.toByteArray().length);
            else
                store.addRecord(os.toByteArray(), 0, os.toByteArray().length);
            store.closeRecordStore();
            return true;
        }
        catch (Exception e) {
            ChessBoardScreen.closeStore(store);
            return false;
        }
    }

    /**
     * Handler for the messages from the server
     */
    public void onMessage(Object e)
    {
        long lng;
        String s;
        try
        {
        // Only byte arrays are parsed. The first byte selects the message, and any read past the
        // end throws into the outer catch, which silently drops the rest of the message.
        if (!(e instanceof byte[]))
            return;
        DataInputStream dis=new DataInputStream(new ByteArrayInputStream((byte[])e));
        switch (dis.read())
        {
            case 0x01:          // account and connection verified
                // Credentials are saved only after the server accepts them from a form, using the
                // trimmed texts the user typed.
                if (previousState==4 || previousState==5)
                {
                    playerName=inputTexts[0].trim();
                    password=inputTexts[1].trim();
                    saveSettings();
                }
                setState(1);
                return;

            case 0x02:          // account error arisen
                setState(2);
                return;

            case 0x40:          // server asks for the login
                // Except after a form, the server's login prompt is answered with the saved name
                // and password; after a form, the typed texts are sent.
                if (previousState!=4 && previousState!=5)
                {
                    connection.login("Chess", playerName, password);
                    return;
                }
                connection.login("Chess", inputTexts[0].trim(), inputTexts[1].trim());
                return;

            case 127:           // connection failure
                setState(127);
                return;

            case 0x03:          // pending game queue: notification about opponent's arrival
            {
                // Layout: long room id, byte slot, UTF name, and, in a match, two skipped bytes
                // and a long rating. The slot byte indexes ratings and partnerNames directly.
                lng=dis.readLong();
                int receivedMode=dis.readByte();
                String rival=dis.readUTF();
                if (inMatch)
                {
                    dis.readByte();
                    dis.readByte();
                    ratings[receivedMode]=dis.readLong();
                    partnerNames[receivedMode]=rival;
                    // A second, different, non-empty player arriving in the current room while
                    // only one is known makes the match two-player and marks the opponent as
                    // asked.
                    if (lng==gameId && !rival.toUpperCase().equals(playerName.toUpperCase()) && playerCount==1 && rival.length()>0)
                    {
                        gameId=lng;
                        playerCount=2;
                        opponentAsked=true;
                    }
                    if (inMatch && state!=26 && state!=27 && state!=7)
                        setState(6);
                    return;
                }
                // Outside a match, a notice naming this player points to an own room left open. It
                // is closed when no moves were made and abandoned otherwise.
                if (rival.toUpperCase().equals(playerName.toUpperCase()))
                {
                    if (moveCount==0)
                    {
                        connection.closeRoom(lng);
                        return;
                    }
                    connection.abandonGame(lng, new byte[]{});
                }
                return;
            }

            case 0x04:          // pending game queue: names of the players
            {
                // Layout: long id, short count, then per player a UTF name, and for a non-empty
                // name a skipped byte, a count byte and that many longs, of which the first is
                // kept as the rating.
                lng=dis.readLong();
                short count=dis.readShort();
                if (inMatch)
                {
                    for (int i=0; i<count; i++)
                    {
                        try {
                            partnerNames[i]=dis.readUTF();
                            if (partnerNames[i].length()>0)
                            {
                                dis.readByte();
                                int ratingsNumber=dis.readByte();
                                ratings[i]=dis.readLong();
                                for (int j=1; j<ratingsNumber; j++)
                                    dis.readLong();
                            }
                        }
                        catch (Exception e1){}
                    }
                    gameId=lng;
                    playerCount=count;
                    // Fewer than two non-empty names counts as one player waiting, whatever count
                    // the server sent.
                    if (partnerNames[1]==null || partnerNames[1].length()==0 || partnerNames[0].length()==0)
                        playerCount=1;
                    if (playerCount==2)
                    {
                        myIndex = playerName.toUpperCase().equals(partnerNames[1].toUpperCase()) ? 1 : 0;
                        opponentAsked=true;
                    }
                    // The waiting screen is refreshed only before the move list has marked both
                    // sides ready, and never over the game, challenge or rematch screens.
                    if (!bothReady && state!=26 && state!=27 && state!=7)
                    {
                        setState(6);
                        return;
                    }
                }
                return;
            }

            case 0x05:
                if (inMatch)
                {
                    lng=dis.readLong();
                    // The second long is skipped; only the new id is kept, and readiness is reset
                    // for it.
                    dis.readLong();
                    gameId=lng;
                    bothReady=false;
                }
                return;

            case 0x06:          // summarized stats
                // Layout: UTF name, two skipped bytes, then four longs read as played, lost, draw
                // and won. The last line shows the second long minus the fourth minus the third.
                if (pendingRequest==10)
                {
                    String name=dis.readUTF();
                    dis.readByte();
                    dis.readByte();
                    long playedCount=dis.readLong();
                    long lostCount=dis.readLong();
                    long drawCount=dis.readLong();
                    long wonCount=dis.readLong();

                    wrapText(
                        name+'\n'+
                        Chess.getString(85)+playedCount+'\n'+
                        Chess.getString(86)+lostCount+'\n'+
                        Chess.getString(87)+drawCount+'\n'+
                        Chess.getString(88)+wonCount+'\n'+
                        Chess.getString(89)+(lostCount-wonCount-drawCount));
                    repaint();
                }
                return;

            case 0x07:          // game status update while game is in progress
                if (dis.readLong()!=gameId) return;
                moveKind=dis.readByte();
                // Matches the status kind the opponent's side sends from menu item 0 of state 8.
                // If this side already sent its own (state 18), it answers at once with kind 3 and
                // mask {1,1}; in state 27 it is ignored; otherwise it asks the user in state 19.
                if (moveKind==2 && Chess.game.state.remoteBlack || moveKind==1 && !Chess.game.state.remoteBlack)
                {
                    if (state==18)
                        connection.sendGameStatus(gameId, moveKind, 3, new byte[]{1,1});
                    else
                    if (state==27) return;
                    else
                        setState(19);
                    // Brings this screen forward even when the game screen was showing.
                    Chess.setScreen(this);
                    return;
                }
                // A kind-0 status while this side waits in state 18 leads to state 20; kind 3
                // while waiting or deciding leads to the result screen.
                if (moveKind==0 && state==18)
                    setState(20);
                if (moveKind==3 && (state==18 || state==19))
                    setState(21);
                return;

            case 0x08:          // part of the game move list
                break;

            case 0x09:
            {
                // Layout: long id and a skipped UTF. Only the current game is handled, and the
                // opponent is no longer counted as asked.
                lng=dis.readLong();
                dis.readUTF();
                if (lng!=gameId)
                    return;
                opponentAsked=false;
                // While waiting for a partner, this closes the room, forgets the id, marks the
                // session closed and sets presence 1.
                if (state==6 || state==22)
                {
                    setState(9);
                    connection.closeRoom(gameId);
                    gameId=0L;
                    sessionClosed=true;
                    connection.setPresence(1);
                }
                if (state==26 || state==27)
                {
                    // On the challenge and rematch screens, the text shows the opponent's name and
                    // string 179. The room is closed and only Cancel is left.
                    wrapText(opponentName+' '+Chess.getString(179));
                    repaint();
                    connection.closeRoom(gameId);
                    gameId=0L;
                    setSoftKey(0, null);
                    setSoftKey(1, app.commandCancel);
                }
                // Re-entering state 21 rebuilds it with opponentAsked now false, which drops the
                // question line and the Alt key.
                if (state==21)
                    setState(21);
                // During play the game is left for the message screen, which returns to the game
                // (previousState 7) when dismissed.
                if (state==7)
                {
                    selectable=false;
                    gradientMode=false;
                    wrapText(Chess.getString(180));
                    setState(17);
                    Chess.setScreen(this);
                }
                return;
            }

            case 0x0A:          // message from another user
                // Layout: long id, sender UTF (skipped), message UTF. setState(17) runs after
                // setScreen, so previousState becomes 7 when a message arrives during play.
                if (dis.readLong()!=gameId)
                    return;
                dis.readUTF();
                s=dis.readUTF();
                selectable=false;
                gradientMode=false;
                wrapText(s);
                if (state==7)
                    Chess.setScreen(this);
                setState(17);
                return;

            case 0x0B:          // player leaves the room
            {
                // Layout: long id and a short count; a UTF text follows only when the count is
                // above 2, otherwise string 180 is shown. Ignored on the rematch screen.
                if (dis.readLong()!=gameId || state==27)
                    return;
                int playersCount=dis.readShort();
                String text=(playersCount<=2) ? Chess.getString(180) : dis.readUTF();
                selectable=false;
                gradientMode=false;
                wrapText(text);
                if (state==7)
                    Chess.setScreen(this);
                setState(17);
                return;
            }

            case 0x0C:          // resultant scores
            {
                // Layout: long id, short count, then per player a UTF name, and for a non-empty
                // name a byte, a count byte, count longs and one more long. Example: own rating
                // 1510 and offset 10 give pendingRating 1510 and ratings[myIndex] 1500, and the
                // result screen shows both.
                if (dis.readLong()!=gameId)
                    return;
                short playersNumber=dis.readShort();
                for (int i=0; i<playersNumber; i++)
                    try {
                        if (dis.readUTF().length()>0)
                        {
                            dis.readByte();
                            int ratingsNumber=dis.readByte();
                            long rate=dis.readLong();
                            for (int j=1; j<ratingsNumber; j++)
                                dis.readLong();
                            long offset=dis.readLong();
                            if (i==myIndex)
                            {
                                pendingRating=rate;
                                ratings[myIndex]=pendingRating-offset;
                            }
                            else
                                ratings[i]=rate;
                        }
                    }
                    catch (Exception e1){}
                // After a kind-3 status the result screen is shown or refreshed; for any other
                // kind an open result screen is refreshed with the new ratings.
                if (moveKind==3)
                {
                    if (state==18 || state==19 || state==21)
                        setState(21);
                    return;
                }
                if (state==21)
                    setState(21);
                // Only kinds 9 and 17, which menu item 1 of state 8 sends, go further. During
                // play, the game's own state is set to 18 and marked dirty instead of leaving the
                // game screen.
                if (moveKind!=9 && moveKind!=17)
                    return;
                if (state==7)
                {
                    Chess.game.state.state=18;
                    Chess.game.state.dirty=true;
                    return;
                }
                setState(21);
                return;
            }

            case 0x0E:
            {
                // Layout: long id and a skipped UTF. For the current game string 180 is shown on
                // the message screen; break then leaves the switch like 0x08, so the bytes that
                // follow are parsed as a move-list packet.
                lng=dis.readLong();
                dis.readUTF();
                if (lng==gameId)
                {
                    if (state==7)
                        Chess.setScreen(this);
                    selectable=false;
                    gradientMode=false;
                    wrapText(Chess.getString(180));
                    setState(17);
                }
                break;
            }

            case 0x0F:          // room list completed
                if (pendingRequest==13)
                {
                    // Layout: short room count, then per room a long id, a short player count, UTF
                    // names and a closing byte. The own name and empty names are skipped. Each
                    // other player becomes one row with its room id and flag, and a "\r0" or "\r1"
                    // suffix from comparing the closing byte with that row's flag.
                    short numberOfRooms=dis.readShort();
                    s="";
                    if (numberOfRooms>0)
                    {
                        roomIds=new long[numberOfRooms];
                        roomFlags=new boolean[numberOfRooms];
                        roomNames=new String[numberOfRooms];
                        int n=0;
                        for(int i=0; i<numberOfRooms; i++)
                        {
                            boolean active=false;
                            long fl=dis.readLong();
                            int numberOfPlayersInRoom=dis.readShort();
                            for(int j=0; j<numberOfPlayersInRoom; j++)
                            {
                                String name=dis.readUTF();
                                if (name.toUpperCase().equals(playerName.toUpperCase()) || name.length()==0) continue;
                                if (s.length()>0)
                                    s+='\n';
                                s+=name;
                                roomNames[n]=name;
                                roomIds[n]=fl;
                                roomFlags[n++]=(j!=0);
                                active=true;
                            }
                            int closed=dis.readByte();
                            if (active)
                                s+=((closed==0)==roomFlags[n-1] ? "\r0" : "\r1");
                        }
                        if (s.length()>0)
                        {
                            selectable=true;
                            wrapText(s);
                            cursorByState[13]=0;
                            setSoftKey(0, app.commandOk);
                            repaint();
                        }
                    }
                    // With no rows to show, state 12 is entered in place of the list.
                    if (s.length()==0)
                        setState(12);
                }
                return;

            case 0x10:          // high scores
                if (pendingRequest==14)
                {
                    // Layout: byte table size, byte count of leading rows, short base number, then
                    // a UTF name and long per row. When the leading count is below the table size,
                    // one extra "***" row is inserted. Example: size 5, leading 3, base 40 give
                    // rows 1, 2, 3, ***, 41, 42.
                    int topSize=dis.read();
                    int orderEntriesNumber=dis.read();
                    int entriesNumber=dis.readShort();
                    int num=-1;
                    if (orderEntriesNumber<topSize)
                        topSize++;
                    s="";
                    for (int i=0; i<topSize; i++)
                    {
                        if (i==orderEntriesNumber)
                            s+="***";
                        else
                        {
                            s+=i<orderEntriesNumber ? (i+1) : (entriesNumber+i-orderEntriesNumber);
                            s+=". ";
                            String record=dis.readUTF();
                            if (playerName.toUpperCase().equals(record.toUpperCase()))
                                num=i;
                            s+=record;
                            s+='\r';
                            s+=dis.readLong();
                        }
                        if (i<topSize-1)
                            s+='\n';
                    }
                    gradientMode=true;
                    wrapText(s);
                    // The row holding this player's name is selected, or -1 when absent.
                    selectedIndex=num;
                    cursorByState[14]=selectedIndex;
                    repaint();
                }
                return;

            case 0x12:          // list of available games
                if (pendingRequest==25)
                {
                    // Layout: short page index, then entries ended by a long -1. Id 0 carries one
                    // name with no count; any other id carries a short count and that many names.
                    // Each non-empty name has a skipped byte, a count byte and that many longs,
                    // and only the first long is shown.
                    pageIndex=dis.readShort();
                    // The leading and trailing "..." rows are what state 25 reads as previous page
                    // (k=-1) and next page (k=20).
                    s=pageIndex>0 ? "..." : "";
                    int n=0;
                    roomNames=new String[20];
                    long fl;
                    do
                    {
                        fl=dis.readLong();
                        if (fl!=-1L)
                        {
                            int numberOfPlayersInRoom=1;
                            if (fl!=0L)
                                numberOfPlayersInRoom=dis.readShort();
                            while (numberOfPlayersInRoom-->0)
                            {
                                String name=dis.readUTF();
                                if (name.length()>0)
                                {
                                    roomNames[n++]=name;
                                    if (s.length()>0)
                                        s+='\n';
                                    s+=name+'\r';
                                    dis.read();
                                    int remaining=dis.read();
                                    s+=dis.readLong();
                                    while (--remaining>0)
                                        dis.readLong();
                                }
                            }
                        }
                    }
                    while (fl!=-1L);
                    // An empty page past the first asks again from pageIndex-1; an empty first
                    // page shows string 171.
                    if (n==0)
                    {
                        if (pageIndex<=0)
                        {
                            wrapText(Chess.getString(171));
                            repaint();
                            return;
                        }
                        connection.requestGames(pageIndex-1, 20);
                        return;
                    }
                    if (n==20)
                        s+="\n...";
                    selectable=true;
                    gradientMode=true;
                    wrapText(s);
                    setSoftKey(0, app.commandOk);
                    repaint();
                }
                return;

            case 0x14:          // opponent joined the game
            {
                lng=dis.readLong();
                String name=dis.readUTF();
                // A join is accepted when the session is closed, or in state 26 from the player
                // who was challenged; any other join closes that room.
                if (!sessionClosed && (state!=26 || name==null || !name.toUpperCase().equals(opponentName.toUpperCase())))
                {
                    connection.closeRoom(lng);
                    return;
                }
                rematchRequested=false;
                moveCount=0;
                sessionClosed=false;
                opponentName=name;
                dis.readByte();
                dis.readByte();
                long rating=dis.readLong();
                // setState(27) runs before wrapText, because state 27 sets no text of its own and
                // the name and rating line must survive it.
                setState(27);
                wrapText(opponentName+" ("+Chess.getString(10)+" "+rating+") "+Chess.getString(175));
                gameId=lng;
                bothReady=false;
                repaint();
                return;
            }

            case 0x15:          // player quitted the room
                // Only the challenge screen reacts: it shows the opponent's name with string 192
                // and forgets the id.
                if (state==26)
                {
                    wrapText(opponentName+' '+Chess.getString(192));
                    repaint();
                    gameId=0L;
                }
                return;

            default:
                return;
        }

        // game move list received
        lng=dis.readLong();
        // Layout: long id, short byte offset and short byte length, then 4-byte entries. Example:
        // offset 8 and width 8 fill entries 2 and 3 and set moveCount to 4. moveCount always
        // becomes the end of the packet, so a packet that starts earlier shortens the count.
        int offset=dis.readShort();
        int width=dis.readShort();
        if (lng!=gameId) return;
        if (offset<0 || width<0) return;
        /** Store or extend structure of moves map */
        if (moveLog==null)
            moveLog=new int[(offset+width)/4];
        else
        if (moveLog.length<(offset+width)/4)
        {
            // Growing keeps the old entries in place so later packets can extend the log.
            int[] newLog=new int[(offset+width)/4];
            System.arraycopy(moveLog, 0, newLog, 0, moveLog.length);
            moveLog=newLog;
        }
        /** Load packet into the move log */
        for (int k=0; k<width/4; k++)
            moveLog[k+offset/4]=dis.readInt();
        moveCount=(offset+width)/4;
        if (state==22 || state==26 || state==27)
        {
            bothReady=true;
            // In state 22 the second player answers the 0x0fffffff entry from the first player
            // with sendAck instead of starting a game.
            if (state==22 && myIndex==1 && moveCount>0 && moveLog[moveCount-1]==0x0fffffff)
            {
                sendAck();
                return;
            }
            // Starts a game on a single entry below 2 in state 22, or on a packet from offset 0 in
            // state 26 or in a requested rematch. Entry 0 picks the colours. Example: moveLog[0]=0
            // and myIndex=1 give remoteBlack true and playerNames[0]=partnerNames[1].
            if ((moveCount==1 && moveLog[0]<2 && state==22) || moveCount>0 && offset==0 && (state==26 || state==27 && rematchRequested))
            {
                connection.sendGameStatus(gameId, moveKind, 0, null);
                moveKind=0;
                pendingRating=-16777215L;
                myIndex=playerName.toUpperCase().equals(partnerNames[1].toUpperCase()) ? 1 : 0;
                Chess.game.state.remoteGame=true;
                Chess.game.state.remoteBlack=(myIndex==(1^moveLog[0]));
                Chess.game.state.tickCount=0;
                Chess.game.state.vsComputer=false;
                Chess.game.state.newGame();
                Chess.game.state.playerNames[0]=partnerNames[1^moveLog[0]];
                Chess.game.state.playerNames[1]=partnerNames[moveLog[0]];
                Chess.game.setEngine(this);
                Chess.game.restart();
                sentMoves=0;
                // state is set directly, so previousState and the list text stay as they are. With
                // sentMoves 0, run loads the whole log into the game on its next pass.
                state=7;
                Chess.setScreen(Chess.game);
            }
            return;
        }
        // Elsewhere, the first packet from offset 0 marks both sides ready and refreshes the
        // waiting screen so Alt can appear.
        if (!bothReady && offset==0)
        {
            bothReady=true;
            if (state!=26 && state!=27 && state!=7)
                setState(6);
        }
        }
        catch (Exception e1) {
        }
    }

    Command lastCommand;
    /**
     * Only the latest command is kept; run takes it on its next pass, so two commands within one
     * 100 ms pass leave only the second.
     */
    public void commandAction(Command command, Displayable displayable)
    {
        lastCommand=command;
    }

    /* FIFO of the network events to be served by the main thread */
    Object[] eventQueue=new Object[32];
    /**
     * Ring indexes: run reads at queueHead and accept writes at queueTail. The buffer counts as
     * full when the tail is one behind the head, so at most 31 of the 32 slots are filled.
     */
    int queueTail, queueHead;

    public void accept(Object e)
    {
        // Waits in 100 ms steps until run frees a slot, as long as the engine is running.
        while (running && (queueTail+1)%eventQueue.length == queueHead)
            try { Thread.sleep(100); } catch (Exception e1) {}
        eventQueue[queueTail]=e;
        queueTail=(queueTail+1)%eventQueue.length;
    }

    /**
     * Resets the layout flags, stores the cursor of the state being left and clears pendingRequest
     * before the new state's setup. The new state's saved cursor is restored at the end, so each
     * list keeps its own selection between visits.
     */
    void setState(int n)
    {
        anchor=Graphics.HCENTER;
        textIndent=8;
        headerOffset=-1;
        gradientMode=false;
        numbered=false;
        cursorByState[state]=selectedIndex;
        pendingRequest=-1;
        switch (n)
        {
            case 0x01:
                selectable=true;
                sessionClosed=true;
                title=Chess.getString(110);
                wrapText(Chess.getString(80));
                setSoftKey(0, app.commandOk);
                setSoftKey(1, app.commandCancel);
                selectedIndex=cursorByState[1];
                inMatch=false;
                // Presence 1 is set each time the main menu opens.
                connection.setPresence(1);
                break;

            case 0x7f:
                selectable=false;
                // Connection failure shows string 75 unless the account-error screen is already
                // up, then falls through to share state 2's title and keys.
                if (state!=0x02) wrapText(Chess.getString(75));
            case 0x02:
                title=Chess.getString(73);
                selectable=false;
                if (n==0x02)
                    wrapText(Chess.getString(81));
                setSoftKey(0, null);
                setSoftKey(1, app.commandCancel);
                Chess.setScreen(this);
                break;

            case 0x03:
                selectable=false;
                wrapText(Chess.getString(74));
                setSoftKey(0, null);
                setSoftKey(1, app.commandCancel);
                break;

            case 4:
            case 5:
                selectable=false;
                title=Chess.getString(76);
                wrapText("");
                setSoftKey(0, app.commandAlt);
                setSoftKey(1, app.commandCancel);
                break;

            case 6:
                selectable=false;
                inMatch=true;
                // myIndex is worked out again here because 0x03 and 0x04 may have filled
                // partnerNames since the last check.
                if (playerCount==2)
                    myIndex = playerName.toUpperCase().equals(partnerNames[1].toUpperCase()) ? 1 : 0;
                wrapText(playerCount==2
                    ? (partnerNames[myIndex^1]+" ("+Chess.getString(10)+" "+ratings[myIndex^1]+") ")
                    : Chess.getString(174));
                setSoftKey(1, app.commandCancel);
                if (playerCount==2 && bothReady)
                    setSoftKey(0, app.commandAlt);
                else
                    setSoftKey(0, null);
                break;

            case 8:
                title=Chess.getString(107);
                selectable=true;
                wrapText(Chess.getString(83));
                setSoftKey(0, app.commandOk);
                setSoftKey(1, app.commandCancel);
                break;

            case 9:
                selectable=false;
                wrapText(Chess.getString(84));
                setSoftKey(0, null);
                setSoftKey(1, app.commandCancel);
                break;

            case 10:
                selectable=false;
                wrapText(Chess.getString(74));
                pendingRequest=10;
                connection.requestStats();
                setSoftKey(0, null);
                setSoftKey(1, app.commandCancel);
                break;

            case 11:
                selectable=true;
                wrapText(Chess.getString(108)+'\n'+Chess.getString(77));
                setSoftKey(0, app.commandOk);
                setSoftKey(1, app.commandCancel);
                break;

            case 12:
                selectable=false;
                wrapText(Chess.getString(90));
                setSoftKey(0, null);
                setSoftKey(1, app.commandCancel);
                break;

            case 13:
                selectable=false;
                wrapText(Chess.getString(74));
                moveKind=0;
                pendingRequest=13;
                connection.requestRooms();
                setSoftKey(0, null);
                setSoftKey(1, app.commandCancel);
                break;

            case 14:
                selectable=false;
                wrapText(Chess.getString(74));
                pendingRequest=14;
                connection.requestTopScores(20);
                setSoftKey(0, null);
                setSoftKey(1, app.commandCancel);
                break;

            case 15:
            case 16:
                selectable=false;
                title=Chess.getString((n==16) ? 101 : 109);
                wrapText("");
                setSoftKey(0, app.commandAlt);
                setSoftKey(1, app.commandCancel);
                break;

            case 17:
                selectable=false;
                // Only the first message keeps the title of the screen behind, so a chain of
                // messages still restores the right title.
                if (state!=17)
                    savedTitle=title;
                title=Chess.getString(101);
                setSoftKey(0, null);
                setSoftKey(1, app.commandCancel);
                break;

            case 18:
            case 22:
                selectable=false;
                title=Chess.getString((n==18) ? 1 : 114);
                wrapText(Chess.getString(111));
                setSoftKey(0, null);
                setSoftKey(1, app.commandExit);
                break;

            case 19:
                selectable=false;
                title=Chess.getString(1);
                wrapText(Chess.getString(112));
                setSoftKey(0, app.commandSelect);
                setSoftKey(1, app.commandBackOut);
                break;

            case 20:
                selectable=false;
                title=Chess.getString(1);
                wrapText(Chess.getString(113));
                setSoftKey(0, null);
                setSoftKey(1, app.commandCancel);
                break;

            case 21:
                // The match stays open for a rematch offer only while the opponent is known.
                inMatch=opponentAsked;
                selectable=false;
                if (moveKind!=0)
                    title=Chess.getString(moveKind==3 ? 1 : ((((moveKind==8||moveKind==17)==Chess.game.state.remoteBlack) ? 4 : 115)));
                if (pendingRating==-16777215L)
                {
                    wrapText(Chess.getString(111));
                    setSoftKey(0, null);
                    setSoftKey(1, app.commandExit);
                    break;
                }
                // 16777215 shows one line with the current rating. Any other value shows the
                // stored rating under string 5 and pendingRating under string 6. The string-114
                // question is added while the opponent is known.
                wrapText(((pendingRating==16777215L) ?
                    (Chess.getString(6)+ratings[myIndex]) :
                    (Chess.getString(5)+ratings[myIndex]+'\n'+Chess.getString(6)+pendingRating)
                )+(opponentAsked ? '\n'+Chess.getString(114)+'?' : ""));
                setSoftKey(0, opponentAsked ? app.commandAlt : null);
                setSoftKey(1, app.commandExit);
                break;

            case 23:
                selectable=true;
                wrapText(Chess.getString(103));
                selectedIndex=Chess.settings[3];
                setSoftKey(0, app.commandOk);
                setSoftKey(1, app.commandCancel);
                break;

            case 24:
                selectable=false;
                textIndent=8;
                title=Chess.getString(125);
                setItems(Chess.game.state.history);
                setSoftKey(0, null);
                setSoftKey(1, app.commandCancel);
                break;

            case 25:
                selectable=false;
                wrapText(Chess.getString(172));
                pendingRequest=25;
                connection.requestGames(pageIndex, 20);
                setSoftKey(0, null);
                setSoftKey(1, app.commandCancel);
                break;

            case 26:
                inMatch=true;
                selectable=false;
                title=Chess.getString(178);
                setSoftKey(0, null);
                setSoftKey(1, app.commandCancel);
                break;

            case 27:
                inMatch=true;
                selectable=false;
                title=Chess.getString(177);
                setSoftKey(0, app.commandMenu);
                setSoftKey(1, app.commandSkip);
                break;
        }
        // Message and waiting screens are overlays and never become previousState, so state 17 and
        // state 3 can return to the screen behind them.
        if (state!=17 && state!=3)
            previousState=state;
        state=n;
        // State 127 is beyond the 30 cursor slots and keeps the selection it had.
        if (state<cursorByState.length)
            selectedIndex=cursorByState[state];
        if (selectable)
            animFrame=(cursorY==cursorPosition()) ? 0 : 3;
        repaint();
    }

    public void showConnectForm(String user, String passwd, boolean forRegistration)
    {
        // Login fields hold 10 characters. State 4 is the registration form, where Cancel leaves
        // the network screens; state 5 is the change form, where Cancel returns to state 11.
        configure(user, passwd, Chess.getString(78), Chess.getString(79), 10, false);
        setState(forRegistration ? 4 : 5);
    }

    public void showMessageForm()
    {
        // One 20-character field; the second text and label stay null because state 16 never uses
        // them.
        configure("", null, Chess.getString(101), null, 20, false);
        setState(16);
    }

    void sendAck()
    {
        // Entry 0 is read before the server's list is cleared. The single entry sent back at
        // offset 0 is its XOR with 1 (0 becomes 1), and the local counts reset, so the next
        // offset-0 packet starts the game.
        int whiteSlot=moveLog[0];
        connection.clearMoves(gameId);
        try {
            ByteArrayOutputStream os=new ByteArrayOutputStream();
            DataOutputStream dos=new DataOutputStream(os);
            dos.writeInt(whiteSlot^1);
            connection.sendMoves(gameId, 0, os.toByteArray(), 0, 4, whiteSlot ^ 1);
            moveCount=0;
            sentMoves=0;
        }
        catch (Exception e1){}
    }

    void openConnection()
    {
        try {
            // The server address comes from the "URL" application property. Server traffic then
            // reaches accept, and the 0x40 login prompt drives the login.
            connection=new NetworkLink(app.getAppProperty("URL"), this);
        }
        catch (Exception e)
        {
            setState(127);
        }
    }

    /**
     * Thread which controls all activity of the game
     */
    public void run()
    {
        // With saved credentials the user chooses in state 11; otherwise state is preset to 4 so
        // setState records 4 as previousState, and the registration form opens.
        if (loadSettings())
            setState(11);
        else
        {
            state=4;
            showConnectForm("", "", true);
        }

        do
        {
            // Each pass sleeps about 100 ms. Queued messages are processed on this thread, then at
            // most one command, so message handling and command handling never run at the same
            // time here.
            Thread.yield();
            try { Thread.sleep(100); } catch (Exception e) {}
            while (queueTail!=queueHead)
            {
                onMessage(eventQueue[queueHead]);
                eventQueue[queueHead]=null;
                queueHead=(queueHead+1)%eventQueue.length;
            }
            if (lastCommand != null)
            {
                Command command=lastCommand;
                lastCommand=null;
                switch (state)
                {
                    case 0:
                    case 4:
                        // Both fields must be non-empty after trimming before the waiting screen
                        // opens and a connection is made; any other command ends the thread and
                        // returns to the new-game menu.
                        if (command==app.commandAlt)
                        {
                            if (inputTexts[0].trim().length()>0 && inputTexts[1].trim().length()>0)
                            {
                                setState(3);
                                Chess.setScreen(this);
                                openConnection();
                            }
                        }
                        else
                        {
                            running=false;
                            Chess.setScreen(app.newGameMenu);
                        }
                        // continue skips the shared Cancel check after the switch, which only
                        // states 1 and 127 reach through break.
                        continue;

                    case 5:
                        if (command==app.commandAlt)
                        {
                            if (inputTexts[0].trim().length()>0 && inputTexts[1].trim().length()>0)
                            {
                                setState(3);
                                Chess.setScreen(this);
                                openConnection();
                            }
                        }
                        else
                        {
                            // Cancel on the change form goes back to the saved-login choice
                            // instead of leaving.
                            setState(11);
                            Chess.setScreen(this);
                        }
                        continue;

                    case 0x0001:
                        if (command==app.commandOk)
                        {
                            // The chosen row becomes the title of the screen it opens.
                            title=lines[selectedIndex];
                            switch (selectedIndex)
                            {
                                case 0:
                                    // Quick play clears all game state and waits in state 6 for
                                    // 0x03 and 0x04 notices about an opponent.
                                    moveKind=0;
                                    pendingRating=-16777215L;
                                    moveCount=0;
                                    replayIndex=0;
                                    gameId=0L;
                                    playerCount=0;
                                    bothReady=false;
                                    setState(6);
                                    connection.requestGame(pendingMode=3, "");
                                    break;

                                case 1:
                                    pageIndex=0;
                                    setState(25);
                                    break;

                                case 2:
                                    setState(13);
                                    break;

                                case 3:
                                    setState(14);
                                    break;

                                case 4:
                                    setState(10);
                                    break;
                            }
                        }
                        break;

                    case 0x0002:
                        if (command==app.commandCancel)
                            if (connection.session!=null)
                                setState(11);
                            else
                                Chess.setScreen(app.newGameMenu);
                        continue;

                    case 0x0003:
                        // Any command while waiting drops the connection and returns to the screen
                        // before the wait.
                        if (connection!=null)
                        {
                            connection.close();
                            connection=null;
                        }
                        setState(previousState);
                        continue;

                    case 0x0006:
                        if (command==app.commandAlt)
                        {
                            // Accepting makes this player busy and ready, and works out its slot.
                            // With an empty log, entry 0 is set to 0 and, for player 0 only, sent
                            // as the first entry at offset 0; player 1's moveCount stays 0.
                            sessionClosed=false;
                            connection.setPresence(0x00);
                            bothReady=true;
                            opponentAsked=true;
                            myIndex = playerName.toUpperCase().equals(partnerNames[1].toUpperCase()) ? 1 : 0;
                            if (moveCount==0)
                            {
                                moveLog[0]=0;
                                if (myIndex==0)
                                try {
                                    ByteArrayOutputStream os=new ByteArrayOutputStream();
                                    DataOutputStream dos=new DataOutputStream(os);
                                    dos.writeInt(0x00);
                                    connection.sendMoves(gameId, moveCount*4, os.toByteArray(), 0, 4, 0);
                                    moveCount++;
                                }
                                catch (Exception e){}
                            }
                            Chess.game.state.remoteGame=true;
                            Chess.game.state.remoteBlack=(myIndex==(1^moveLog[0]));
                            Chess.game.state.tickCount=0;
                            Chess.game.state.vsComputer=false;
                            Chess.game.state.newGame();
                            Chess.game.state.playerNames[0]=partnerNames[1^moveLog[0]];
                            Chess.game.state.playerNames[1]=partnerNames[moveLog[0]];
                            Chess.game.restart();
                            Chess.game.setEngine(this);
                            sentMoves=0;
                            // moveKind shows whether the game ended or a status was pending while
                            // the user decided. A game in progress opens directly; a finished one
                            // goes to the result screen with only the rating line; a pending
                            // status kind 1 or 2 goes to waiting (18) or deciding (19).
                            if (moveKind==0)
                            {
                                state=7;
                                Chess.setScreen(Chess.game);
                                continue;
                            }
                            if (moveKind==3 || moveKind==9||moveKind==17 || moveKind==8||moveKind==16)
                            {
                                pendingRating=16777215L;
                                setState(21);
                                continue;
                            }
                            if (moveKind==1 || moveKind==2)
                                setState((moveKind==1)==Chess.game.state.remoteBlack ? 18 : 19);
                            continue;
                        }
                        if (command==app.commandCancel)
                        {
                            // A room with no moves is closed; a game already begun is abandoned,
                            // so the server records it.
                            if (moveCount==0)
                                connection.closeRoom(gameId);
                            else
                                connection.abandonGame(gameId, new byte[]{});
                            gameId=0;
                            setState(1);
                        }
                        continue;

                    case 0x07:
                        /* Menu */
                        if (command==app.commandBack)
                        {
                            // The game's own state is stored as previousState. In game states 16,
                            // 17 and 18 the game receives keyState 8; otherwise the music stops
                            // and the in-game menu opens.
                            previousState=Chess.game.state.state;
                            if (previousState==16 || previousState==18 || previousState==17)
                            {
                                Chess.game.state.keyState=8;
                            }
                            else
                            {
                                MidiPlayer.stopPlayer();
                                setState(8);
                                Chess.setScreen(this);
                            }
                            continue;
                        }
                        if (command==app.commandNext || command==app.commandOk)
                        {
                            // Next or Ok is passed to the game as the centre key. Any other
                            // command opens the move history.
                            Chess.game.handleKey(Canvas.KEY_NUM5);
                            continue;
                        }
                        setState(24);
                        Chess.setScreen(this);
                        continue;

                    case 0x08:
                        if (command==app.commandOk)
                        {
                            // lastScreen is set to this screen before any choice is handled. A
                            // list of five lines or fewer is shifted by 2, so its first row maps
                            // to action 2 (message).
                            app.lastScreen=this;
                            switch (lineCount>5 ? selectedIndex : selectedIndex+2)
                            {
                                case 0:
                                    if (moveKind==0)
                                    {
                                        // Item 0 sends the status kind that 0x07 on the other side
                                        // treats as a request, then waits in state 18.
                                        connection.sendGameStatus(gameId, moveKind, (Chess.game.state.remoteBlack ? 1 : 2), null);
                                        setState(18);
                                    }
                                    break;

                                case 1:
                                    if (moveKind==0)
                                    {
                                        // The mask byte at the opponent's index is set to 1, and
                                        // kind 9 or 17 is sent depending on colour; 0x0C later
                                        // handles these same kinds.
                                        byte[] resignMask=new byte[2];
                                        resignMask[1-myIndex]=1;
                                        connection.sendGameStatus(gameId, moveKind, (Chess.game.state.remoteBlack ? 9 : 17), resignMask);
                                        title=lines[selectedIndex];
                                        setState(21);
                                    }
                                    break;

                                case 2:
                                    showMessageForm();
                                    break;

                                case 3:
                                    Chess.setScreen(app.helpMenu);
                                    break;

                                case 4:
                                    app.settingsScreen.wrapText(app.getSettingsText());
                                    Chess.setScreen(app.settingsScreen);
                                    break;

                                case 5:
                                    // Leaving from the menu always abandons, never closes, because
                                    // a game is under way.
                                    connection.abandonGame(gameId, new byte[]{});
                                    gameId=0;
                                    setState(1);
                                    break;
                            }
                        }
                        if (command==app.commandCancel)
                        {
                            // Cancel returns to the game without setState, so the menu's list
                            // state stays as it was.
                            state=7;
                            Chess.setScreen(Chess.game);
                        }
                        continue;

                    case 0x0009:
                    case 0x000a:
                    case 0x000c:
                    case 0x000e:
                        setState(1);
                        animFrame=0;
                        continue;

                    case 0x000b:
                        if (command==app.commandOk)
                            if (selectedIndex==0)
                            {
                                setState(3);
                                openConnection();
                            }
                            else
                                showConnectForm(playerName, "", false);
                        else
                        {
                            running=false;
                            Chess.setScreen(app.newGameMenu);
                        }
                        continue;

                    case 0x000d:
                        if (command==app.commandOk)
                        {
                            // moveCount -1 marks that the room was joined and no packet has
                            // arrived yet. The slot is taken from roomFlags: when the other player
                            // was listed first (flag false), this player takes slot 1 and the
                            // other player slot 0.
                            moveCount=-1;
                            replayIndex=0;
                            gameId=roomIds[selectedIndex];
                            int vacant = (roomFlags[selectedIndex]) ? 0 : 1;
                            partnerNames[vacant]=playerName;
                            partnerNames[vacant^1]=roomNames[selectedIndex];
                            bothReady=false;
                            sessionClosed=false;
                            inMatch=true;
                            pendingMode=3;
                            connection.joinRoom(roomIds[selectedIndex]);
                            setState(6);
                        }
                        else
                            setState(1);
                        continue;

                    case 0x000f:
                        if (command==app.commandCancel)
                        {
                            setState(1);
                            animFrame=0;
                            Chess.setScreen(this);
                        }
                        else
                        {
                            // A non-empty name requests a mode-4 game with that player and shows
                            // the waiting screen.
                            if (inputTexts[0].trim().length()>0)
                            {
                                pendingRating=-16777215L;
                                moveCount=0;
                                replayIndex=0;
                                gameId=0L;
                                setState(3);
                                connection.requestGame(pendingMode=0x04, inputTexts[0].trim());
                                Chess.setScreen(this);
                            }
                        }
                        continue;

                    case 0x0010:
                        if (command==app.commandCancel)
                        {
                            setState(8);
                            Chess.setScreen(this);
                        }
                        else
                            if (inputTexts[0].trim().length()>0)
                            {
                                // The untrimmed text is sent once the trimmed text is non-empty;
                                // either way the in-game menu comes back.
                                connection.sendMessage(gameId, inputTexts[0]);
                                setState(8);
                                Chess.setScreen(this);
                            }
                        continue;

                    case 0x0011:
                        // A message read during play returns to the game. Otherwise the saved
                        // title is restored before setState, and it stays unless the target state
                        // sets its own.
                        if (previousState==0x07)
                        {
                            state=0x07;
                            Chess.setScreen(Chess.game);
                        }
                        else
                        {
                            title=savedTitle;
                            setState(previousState);
                        }
                        continue;

                    case 0x0012:
                        if (command==app.commandExit)
                        {
                            gameId=0L;
                            setState(1);
                        }
                        continue;

                    case 0x0013:
                        if (command==app.commandSelect)
                        {
                            // Select agrees with the opponent's request, sending kind 3 with both
                            // mask bytes set; BackOut refuses with kind 0 and resumes play.
                            connection.sendGameStatus(gameId, moveKind, 3, new byte[]{1,1});
                            moveKind=3;
                            setState(21);
                        }
                        else
                        if (command==app.commandExit)
                        {
                            gameId=0L;
                            setState(1);
                        }
                        else
                        {
                            connection.sendGameStatus(gameId, moveKind, 0, null);
                            state=0x07;
                            Chess.setScreen(Chess.game);
                        }
                        continue;

                    case 0x14:
                        state=0x07;
                        Chess.setScreen(Chess.game);
                        continue;

                    case 0x15:
                    case 0x16:
                        if (command==app.commandExit)
                        {
                            // Exit closes the room and returns to the main menu with presence 1.
                            setState(1);
                            connection.closeRoom(gameId);
                            sessionClosed=true;
                            connection.setPresence(1);
                            gameId=0L;
                        }
                        else
                        {
                            if (state==0x15)
                            {
                                // Asking for a rematch: player 0 appends the 0x0fffffff entry, and
                                // player 1 acks if that entry has already arrived. Otherwise
                                // onMessage acks when it comes, and the ack packet starts the new
                                // game.
                                setState(0x16);
                                if (myIndex==0)
                                    try {
                                        ByteArrayOutputStream os=new ByteArrayOutputStream();
                                        DataOutputStream dos=new DataOutputStream(os);
                                        dos.writeInt(0x0fffffff);
                                        connection.sendMoves(gameId, moveCount*4, os.toByteArray(), 0, 4, Chess.game.state.remoteBlack ? 0 : 1);
                                        moveCount++;
                                    }
                                    catch (Exception e1){}
                                else
                                if (moveCount>0 && moveLog[moveCount-1]==0x0fffffff)
                                    sendAck();
                            }
                        }
                        continue;

                    case 0x17:
                        if (command==app.commandOk)
                        {
                            moveKind=0;
                            pendingRating=-16777215L;
                            moveCount=0;
                            replayIndex=0;
                            gameId=0L;
                            bothReady=false;
                            // The chosen mode is stored in settings[3] and sent as mode 0 plus the
                            // row, while the waiting screen shows.
                            Chess.settings[3]=selectedIndex;
                            setState(3);
                            connection.requestGame(pendingMode=0x00+Chess.settings[3], "");
                        }
                        else
                            setState(1);
                        continue;

                    case 0x18:
                        state=0x07;
                        Chess.setScreen(Chess.game);
                        continue;

                    case 0x19:
                        if (command==app.commandOk)
                        {
                            // With pageIndex above 0, row 0 is the "..." row, so rows shift by
                            // one. Example: pageIndex 20 and selectedIndex 0 give k=-1, and the
                            // previous page starts at 0.
                            int k=(pageIndex==0) ? selectedIndex : (selectedIndex-1);
                            if (k>=0 && k<20)
                            {
                                moveKind=0;
                                pendingRating=-16777215L;
                                moveCount=0;
                                replayIndex=0;
                                gameId=0L;
                                bothReady=false;
                                sessionClosed=false;
                                selectable=false;
                                gradientMode=false;
                                // A player row challenges that name with mode 6 and waits in state
                                // 26. opponentName is kept so 0x14 can match the reply.
                                wrapText(Chess.getString(111)+'\n'+Chess.getString(173)+(opponentName=roomNames[k])+"...");
                                setState(26);
                                connection.requestGame(0x06, roomNames[k]);
                            }
                            else
                            if (k==20)
                            {
                                pageIndex+=20;
                                setState(25);
                            }
                            else
                            {
                                pageIndex=(pageIndex>20) ? pageIndex-20 : 0;
                                setState(25);
                            }
                        }
                        else
                            setState(1);
                        continue;

                    case 0x1a:
                        // Any command withdraws the challenge and goes back to the list.
                        sessionClosed=true;
                        if (moveCount==0)
                            connection.closeRoom(gameId);
                        else
                            connection.abandonGame(gameId, new byte[]{});
                        connection.setPresence(1);
                        setState(25);
                        continue;

                    case 0x1b:
                        if (command==app.commandMenu)
                        {
                            // Menu asks for a rematch by joining the same room again. Ready and
                            // moveCount checks in the loop then send the opening entry.
                            wrapText(Chess.getString(0));
                            setSoftKey(0, null);
                            bothReady=false;
                            rematchRequested=true;
                            inMatch=true;
                            connection.joinRoom(gameId);
                            repaint();
                            continue;
                        }
                        // Any other command leaves the room and goes back to the screen before it,
                        // or to the main menu when that was the waiting screen.
                        if (moveCount==0)
                            connection.closeRoom(gameId);
                        else
                            connection.abandonGame(gameId, new byte[]{});
                        gameId=0L;
                        sessionClosed=true;
                        connection.setPresence(1);
                        setState((previousState==0x03) ? 1 : previousState);
                        continue;

                    // Only Cancel, in the shared check below, acts on the connection-failure
                    // screen; it ends the thread.
                    case 0x7f:
                        break;

                    default:
                        continue;
                }
                if (command==app.commandCancel)
                {
                    running=false;
                    Chess.setScreen(app.newGameMenu);
                }
            }
            else
            if (state==0x07)
            {
                // New remote entries beyond sentMoves+1 reach the game only while its state is
                // below 16. The first time, the whole log is loaded; afterwards only the newest
                // entry is set as pendingMove, unless it is the 0x0fffffff entry. sentMoves counts
                // moves after the colour entry.
                if (sentMoves<moveCount-1)
                {
                    if (Chess.game.state.state<16)
                    {
                        if (sentMoves==0)
                            Chess.game.state.loadMoves(moveLog, moveCount);
                        else
                        if (moveLog[moveCount-1]!=0x0fffffff)
                            Chess.game.state.pendingMove=moveLog[moveCount-1];
                        sentMoves=moveCount-1;
                    }
                }
                else
                if (sentMoves<Chess.game.state.history.size())
                {
                    // A new local move is sent at byte offset moveCount*4. Example: moveCount 5
                    // and sentMoves 4 with five history entries send the fifth move at offset 20,
                    // giving moveCount 6 and sentMoves 5.
                    int move=((Integer)Chess.game.state.history.elementAt(Chess.game.state.history.size()-1)).intValue();
                    moveLog[moveCount]=move;
                    try {
                        ByteArrayOutputStream os=new ByteArrayOutputStream();
                        DataOutputStream dos=new DataOutputStream(os);
                        dos.writeInt(move);
                        byte[] barray=os.toByteArray();
                        connection.sendMoves(gameId, moveCount*4, barray, 0, 4, Chess.game.state.remoteBlack ? 0 : 1);
                        moveCount++;
                        sentMoves++;
                    }
                    catch (Exception e){}
                }
                if (Chess.running)
                {
                    Chess.game.state.updateGame();
                    Chess.game.repaint();
                    int n=Chess.game.state.state;
                    // When the game reaches state 16 or 17, its end is sent: state 17 as kind 3
                    // with both mask bytes set, state 16 as 0x10 or 0x08 by whose turn it is, with
                    // one mask byte picked from whiteTurn, remoteBlack and myIndex. Game state 24
                    // opens the result screen.
                    if (n==16 || n==17)
                    {
                        byte[] syntheticMovesMask=new byte[2];
                        moveKind=0x03;
                        if (n==16)
                        {
                            moveKind=(byte)((Chess.game.state.whiteTurn) ? 0x10 : 0x08);
                            syntheticMovesMask[Chess.game.state.whiteTurn==Chess.game.state.remoteBlack ? 1-myIndex : myIndex]=1;
                        }
                        else
                            syntheticMovesMask[0]=syntheticMovesMask[1]=1;
                        connection.sendGameStatus(gameId, 0, moveKind, syntheticMovesMask);
                    }
                    if (n==24)
                    {
                        setState(21);
                        Chess.setScreen(this);
                    }
                }
                continue;
            }
            else
            if (state==4 || state==5 || state==16 || state==15)
            {
                // Idle time counts only while no key is held, and the repaint drives the caret
                // blink.
                if (!digitKeyHeld)
                    idleTicks+=100;
                commitIfIdle();
                repaint();
                continue;
            }
            else
            if (state==27 && rematchRequested && bothReady && playerCount==2 && moveCount==0)
                try {
                    ByteArrayOutputStream os=new ByteArrayOutputStream();
                    DataOutputStream dos=new DataOutputStream(os);
                    dos.writeInt(0x00);
                    connection.sendMoves(gameId, moveCount*4, os.toByteArray(), 0, 4, 0);
                    moveCount++;
                }
                catch (Exception e1){}
        }
        while (running);

        // The connection is closed when the loop ends, after any path that cleared running.
        if (connection!=null)
        {
            connection.close();
            connection=null;
        }
    }
}
