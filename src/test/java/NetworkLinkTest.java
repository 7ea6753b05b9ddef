/*
 * Runs the server stubs/ChessServer.java as a subprocess of the current Java, reads the port from
 * its first output line and builds a socket URL for NetworkLink. A Rec collects everything a link
 * delivers, in order, and its next method checks the code of each message before a test reads the
 * body. The helpers connect, players and segment parse the login handshake, the two-slot player
 * list and move-log segments, and NetworkGameTest reuses them. The tests check that login is
 * accepted or refused and that a link failure, code 127, arrives at most once and nothing follows
 * it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * NetworkLink against the stand-in server stubs/ChessServer.java, run as a subprocess from the project root
 */
public class NetworkLinkTest
{
    /**
     * Static, and reassigned by failureIsDeliveredOnce and NetworkGameTest, so the other helpers
     * always use whatever server is current.
     */
    static Process server;
    static String url;

    /** Receiver keeping every message in order */
    static class Rec implements Receiver
    {
        /**
         * Unbounded, so accept can always add and never blocks whoever delivers the messages.
         */
        BlockingQueue<byte[]> queue=new LinkedBlockingQueue<byte[]>();

        public void accept(Object arg) { queue.add((byte[])arg); }

        /** The next message, which must have this code; positioned after the code */
        DataInputStream next(int code) throws Exception
        {
            byte[] m=queue.poll(10, TimeUnit.SECONDS);
            assertNotNull("no message 0x"+Integer.toHexString(code), m);
            // Masking with 0xff compares the code as unsigned, so codes from 0x80 up still match.
            assertEquals(code, m[0]&0xff);
            DataInputStream d=new DataInputStream(new ByteArrayInputStream(m));
            // Skips the code byte, which has already been checked.
            d.read();
            return d;
        }

        /**
         * Passes when no message arrives within half a second.
         */
        void none() throws Exception { assertNull(queue.poll(500, TimeUnit.MILLISECONDS)); }
    }

    /** Starts a server on a free loopback port; returns its URL */
    static String start() throws Exception
    {
        // The java launcher runs the single source file directly; the relative path needs the
        // project root as the working directory.
        ProcessBuilder pb=new ProcessBuilder(System.getProperty("java.home")+"/bin/java", "stubs/ChessServer.java", "0");
        // With stderr merged, an error from the server shows up as the first line and becomes the
        // assertion message.
        pb.redirectErrorStream(true);
        server=pb.start();
        String line=new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertTrue(line, line!=null && line.startsWith("ChessServer listening on "));
        // The prefix is 25 characters long, so the rest of the line is the port.
        return "socket://localhost:"+line.substring(25).trim();
    }

    @BeforeClass
    public static void setUp() throws Exception { url=start(); }

    @AfterClass
    public static void tearDown() { server.destroy(); }

    static NetworkLink connect(Rec r, String user, String password, int reply) throws Exception
    {
        NetworkLink link=new NetworkLink(url, r);
        // The link delivers 0x40 first and only then has a session.
        r.next(0x40);
        assertNotNull(link.session);
        link.login("Chess", user, password);
        r.next(reply);
        return link;
    }

    /**
     * Big-endian: 12 << 16 | 28 << 24 | 17 << 8 | 1 becomes the bytes 28, 12, 17, 1.
     */
    static byte[] move(int m) { return new byte[]{(byte)(m>>24), (byte)(m>>16), (byte)(m>>8), (byte)m}; }

    /** 0x04 with two slots; returns the game id */
    static long players(Rec r, String s0, String s1) throws Exception
    {
        DataInputStream d=r.next(0x04);
        long id=d.readLong();
        assertEquals(2, d.readShort());
        for (String name : new String[]{s0, s1})
        {
            assertEquals(name, d.readUTF());
            // An empty name marks a free slot with no further fields; a filled slot carries a
            // byte, a byte that must be 1, and a long.
            if (name.length()>0) { d.readByte(); assertEquals(1, d.readByte()); d.readLong(); }
        }
        return id;
    }

    static void segment(Rec r, long id, int off, int... log) throws Exception
    {
        DataInputStream d=r.next(0x08);
        assertEquals(id, d.readLong());
        assertEquals(off, d.readShort());
        // The length is counted in bytes, 4 for each logged move.
        assertEquals(4*log.length, d.readShort());
        for (int m : log)
            assertEquals(m, d.readInt());
    }

    /** Elo, K=32, for the player rated ra against rb scoring s */
    static long elo(long ra, long rb, double s) { return Math.round(32*(s-1/(1+Math.pow(10, (rb-ra)/400.0)))); }

    @Test
    public void registersAndRefusesWrongPassword() throws Exception
    {
        Rec r=new Rec();
        connect(r, "cid", "secret", 0x01).close();
        // The names differ only in case, and the test expects the second one to be refused with
        // 0x02 for the wrong password, then accepted again with the right one.
        connect(r, "CID", "wrong", 0x02).close();
        connect(r, "Cid", "secret", 0x01).close();
        r.none();
    }

    @Test
    public void failureIsDeliveredOnce() throws Exception
    {
        // absent server
        ServerSocket s=new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        String absent="socket://localhost:"+s.getLocalPort();
        // Closing the socket right after binding it leaves a loopback port with nothing listening.
        s.close();
        Rec r=new Rec();
        NetworkLink link=new NetworkLink(absent, r);
        // The failure is reported once, from the constructor; login and close after it must
        // deliver nothing more.
        r.next(127);
        link.login("Chess", null, null);
        link.close();
        r.none();
        assertNull(link.session);
        // closing never reports a failure
        link=connect(r, "dan", "pd", 0x01);
        link.close();
        link.close();
        r.none();
        // stopped server
        Process main=server;
        String mainUrl=url;
        try
        {
            // A second server replaces the shared one for this block, and the finally block
            // restores the first.
            url=start();
            link=connect(r, "eve", "pe", 0x01);
            server.destroy();
            r.next(127);
            // A request after the failure must not produce a second 127.
            link.requestStats();
            r.none();
            link.close();
        }
        finally
        {
            server.destroy();
            server=main;
            url=mainUrl;
        }
    }
}
