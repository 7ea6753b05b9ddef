/*
 * Starts the chess server subprocess through NetworkLinkTest and gives the emulated phone a
 * temporary copy of the JAD whose URL points at it, then plays bob on the phone against eve on a
 * plain NetworkLink. The phone's network object is watched through its state field and its being
 * the current screen. eve's side reads the server's messages from a Rec queue in arrival order, so
 * the test has to take them in the order the server sends them. The game runs from registration
 * through the lobby, a hand-built message for another room, moves both ways, a chat line, eve's
 * resignation and the rating result, and ends with an invitation that bob declines.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The phone's network game (Engine) against the stand-in server, with a second player on a plain
 * NetworkLink.
 */
public class NetworkGameTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        // NetworkLinkTest.connect reads this static url, so it must be set before eve connects.
        NetworkLinkTest.url = NetworkLinkTest.start();
        File jad = File.createTempFile("chess", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        // Only the URL line is replaced; every other line of the built JAD is copied as it is.
        for (String line : Files.readAllLines(new File("target/chess.jad").toPath()))
            w.write((line.startsWith("URL:") ? "URL: " + NetworkLinkTest.url : line) + "\n");
        // The writer is closed before the emulator reads the file, so every line has been written
        // out.
        w.close();
        Phone.start(jad.getPath());
    }

    @AfterClass
    public static void stop()
    {
        NetworkLinkTest.server.destroy();
    }

    static Object engine() throws Exception
    {
        return Phone.get(Phone.app(), "networkGame");
    }

    static void engineState(int state) throws Exception
    {
        // waitFor swallows exceptions from the check, so a null screen or field just means another
        // try 100 ms later.
        Phone.waitFor("engine state " + state, () -> (Integer) Phone.get(engine(), "state") == state
                && Phone.screen() == engine());
    }

    @Test
    public void playsAQuickGameWithAnotherPlayer() throws Exception
    {
        Phone.select(0);            // Play
        Phone.select(2);            // Online: the registration form
        engineState(4);
        // "bob" and "dog" on the keypad; a letter is taken after a second without keys
        Phone.key('2', '2', '6', '6', '6', '2', '2', Phone.DOWN, '3', '6', '6', '6', '4');
        // Waiting longer than a second commits the last letter before the left soft key submits
        // the form.
        Thread.sleep(1500);
        Phone.key(Phone.SOFT_LEFT);
        engineState(1);             // the lobby
        Phone.select(0);            // Quick game
        // The id stays 0 until the server has put bob into a game.
        Phone.waitFor("bob's game", () -> (Long) Phone.get(engine(), "gameId") != 0);
        // a player arriving in another room leaves bob's game waiting
        long mine = (Long) Phone.get(engine(), "gameId");
        // Builds a message by hand: code 0x03, a game id one above bob's, the name "zed" and
        // further fields, fed to the engine as if it had come from the link.
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream o = new java.io.DataOutputStream(b);
        o.write(0x03);
        o.writeLong(mine + 1);
        o.write(1);
        o.writeUTF("zed");
        o.write(new byte[] {0, 1});
        o.writeLong(1500);
        java.lang.reflect.Method accept = engine().getClass().getMethod("accept", Object.class);
        accept.setAccessible(true);
        accept.invoke(engine(), b.toByteArray());
        // Head equal to tail means the engine's queue is drained, so the injected message has been
        // handled before the checks below.
        Phone.waitFor("the notice", () -> Phone.get(engine(), "queueHead").equals(Phone.get(engine(), "queueTail")));
        assertEquals(mine, Phone.get(engine(), "gameId"));
        assertEquals(1, Phone.get(engine(), "playerCount"));

        NetworkLinkTest.Rec eve = new NetworkLinkTest.Rec();
        // The reply 0x01 is the code the server sends after an accepted login.
        NetworkLink link = NetworkLinkTest.connect(eve, "eve", "pw", 0x01);
        link.requestGame(3, "");
        // The 0x04 message lists bob in the first slot and eve in the second; its game id is used
        // by every later call.
        long game = NetworkLinkTest.players(eve, "bob", "eve");
        NetworkLinkTest.segment(eve, game, 0);
        Phone.waitFor("Play", () -> Phone.get(Phone.app(), "commandAlt") == Phone.get(engine(), "cmd_Left"));
        Phone.key(Phone.SOFT_LEFT); // bob is White
        // Once bob presses Play, a segment at offset 0 with the single entry 0 follows.
        NetworkLinkTest.segment(eve, game, 0, 0);

        GameTest.move(52, 36);      // e2-e4 reaches eve
        DataInputStream d = eve.next(0x08);
        assertEquals(game, d.readLong());
        // The offset is 4 because the earlier segment already holds one 4-byte entry at offset 0.
        assertEquals(4, d.readShort());
        assertEquals(4, d.readShort());
        int e4 = d.readInt();
        // Bits 16 to 21 hold the from square and bits 24 to 29 the to square; for e2-e4, shifting
        // by 16 and masking with 0x3f3f gives 52 | 36 << 8 = 9268.
        assertEquals(52 | 36 << 8, e4 >> 16 & 0x3f3f);
        // eve answers e7-e5
        link.sendMoves(game, 8, NetworkLinkTest.move(12 << 16 | 28 << 24 | 17 << 8 | 1), 0, 4, 0);
        Phone.waitFor("e7-e5", () -> GameTest.history().size() == 2);
        assertEquals(17, ((byte[]) Phone.get(GameTest.board(), "board"))[28]);

        link.sendMessage(game, "hello bob");
        engineState(17);
        assertTrue(Arrays.asList(Phone.lines()).contains("hello bob"));
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("the board", () -> Phone.screen() == Phone.get(Phone.app(), "game"));

        link.sendGameStatus(game, 0, 9, new byte[] {1, 0});    // eve resigns
        // The test waits for state 18, which it names given up, after eve's resignation status
        // arrives.
        Phone.waitFor("given up", () -> (Integer) Phone.get(GameTest.board(), "state") == 18);
        Phone.key('5');
        engineState(21);
        assertEquals(Phone.string(4), Phone.title());
        // Both players count as rated 1500, and bob scores 1: elo(1500, 1500, 1) is 32 times 0.5,
        // so the line reads 1516.
        assertEquals(Phone.string(6) + (1500 + NetworkLinkTest.elo(1500, 1500, 1)), Phone.lines()[1]);

        // back in the lobby bob is invited by eve, and declines with the right key
        Phone.key(Phone.SOFT_RIGHT);
        engineState(1);
        // Drops eve's queued messages up to the next 0x09 so that the invitation below starts from
        // a known point.
        skipTo(eve, 0x09);
        link.closeRoom(game);
        link.requestGame(6, "bob");
        // The invitation screen pairs the menu command on the left with the skip command on the
        // right; the right key declines.
        engineState(27);
        assertEquals(Phone.get(Phone.app(), "commandMenu"), Phone.get(engine(), "cmd_Left"));
        assertEquals(Phone.get(Phone.app(), "commandSkip"), Phone.get(engine(), "cmd_Right"));
        Phone.key(Phone.SOFT_RIGHT);
        engineState(1);
        skipTo(eve, 0x09);
        link.close();
    }

    /** Drops the player's messages up to one with this code */
    static void skipTo(NetworkLinkTest.Rec r, int code) throws Exception
    {
        byte[] m;
        do
            m = r.queue.poll(10, java.util.concurrent.TimeUnit.SECONDS);
        while (m != null && m[0] != code);
        assertTrue("no message " + code, m != null);
    }
}
