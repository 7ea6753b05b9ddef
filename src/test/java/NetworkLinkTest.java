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
    static Process server;
    static String url;

    /** Receiver keeping every message in order */
    static class Rec implements Receiver
    {
        BlockingQueue<byte[]> queue=new LinkedBlockingQueue<byte[]>();

        public void accept(Object arg) { queue.add((byte[])arg); }

        /** The next message, which must have this code; positioned after the code */
        DataInputStream next(int code) throws Exception
        {
            byte[] m=queue.poll(10, TimeUnit.SECONDS);
            assertNotNull("no message 0x"+Integer.toHexString(code), m);
            assertEquals(code, m[0]&0xff);
            DataInputStream d=new DataInputStream(new ByteArrayInputStream(m));
            d.read();
            return d;
        }

        void none() throws Exception { assertNull(queue.poll(500, TimeUnit.MILLISECONDS)); }
    }

    /** Starts a server on a free loopback port; returns its URL */
    static String start() throws Exception
    {
        ProcessBuilder pb=new ProcessBuilder(System.getProperty("java.home")+"/bin/java", "stubs/ChessServer.java", "0");
        pb.redirectErrorStream(true);
        server=pb.start();
        String line=new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertTrue(line, line!=null && line.startsWith("ChessServer listening on "));
        return "socket://localhost:"+line.substring(25).trim();
    }

    @BeforeClass
    public static void setUp() throws Exception { url=start(); }

    @AfterClass
    public static void tearDown() { server.destroy(); }

    static NetworkLink connect(Rec r, String user, String password, int reply) throws Exception
    {
        NetworkLink link=new NetworkLink(url, r);
        r.next(0x40);
        assertNotNull(link.session);
        link.login("Chess", user, password);
        r.next(reply);
        return link;
    }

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
            if (name.length()>0) { d.readByte(); assertEquals(1, d.readByte()); d.readLong(); }
        }
        return id;
    }

    static void segment(Rec r, long id, int off, int... log) throws Exception
    {
        DataInputStream d=r.next(0x08);
        assertEquals(id, d.readLong());
        assertEquals(off, d.readShort());
        assertEquals(4*log.length, d.readShort());
        for (int m : log)
            assertEquals(m, d.readInt());
    }

    static void status(Rec r, long id, int s) throws Exception
    {
        DataInputStream d=r.next(0x07);
        assertEquals(id, d.readLong());
        assertEquals(s, d.readByte());
    }

    /** 0x0C: name, 0, 1, new rating, delta for both slots */
    static void result(Rec r, long id, String[] names, long[] rating, long[] delta) throws Exception
    {
        DataInputStream d=r.next(0x0C);
        assertEquals(id, d.readLong());
        assertEquals(2, d.readShort());
        for (int i=0; i<2; i++)
        {
            assertEquals(names[i], d.readUTF());
            d.readByte();
            assertEquals(1, d.readByte());
            assertEquals(rating[i]+delta[i], d.readLong());
            assertEquals(delta[i], d.readLong());
        }
    }

    /** Elo, K=32, for the player rated ra against rb scoring s */
    static long elo(long ra, long rb, double s) { return Math.round(32*(s-1/(1+Math.pow(10, (rb-ra)/400.0)))); }

    @Test
    public void registersAndRefusesWrongPassword() throws Exception
    {
        Rec r=new Rec();
        connect(r, "cid", "secret", 0x01).close();
        connect(r, "CID", "wrong", 0x02).close();
        connect(r, "Cid", "secret", 0x01).close();
        r.none();
    }

    @Test
    public void quickGameDrawResignRematchAndScores() throws Exception
    {
        Rec ra=new Rec(), rb=new Rec();
        NetworkLink a=connect(ra, "ann", "pa", 0x01), b=connect(rb, "bob", "pb", 0x01);
        String[] names={"ann", "bob"};
        a.requestGame(3, "");
        long g=players(ra, "ann", "");
        b.requestGame(3, "");
        assertEquals(g, players(rb, "ann", "bob"));
        assertEquals(g, players(ra, "ann", "bob"));
        segment(ra, g, 0);
        segment(rb, g, 0);
        // ann (slot 0) writes f=0: ann is White; moves reach both, the writer included
        a.sendMoves(g, 0, move(0), 0, 4, 0);
        a.sendMoves(g, 4, move(1234), 0, 4, 1);
        for (Rec r : new Rec[]{ra, rb})
        {
            segment(r, g, 0, 0);
            segment(r, g, 4, 1234);
        }
        b.sendMoves(g, 8, move(5678), 0, 4, 0);
        segment(ra, g, 8, 5678);
        segment(rb, g, 8, 5678);
        b.sendMessage(g, "hi");
        DataInputStream d=ra.next(0x0A);
        assertEquals(g, d.readLong());
        assertEquals("bob", d.readUTF());
        assertEquals("hi", d.readUTF());
        // White offers a draw, Black declines, then Black resigns (sent twice: one result)
        a.sendGameStatus(g, 0, 2, null);
        status(ra, g, 2);
        status(rb, g, 2);
        b.sendGameStatus(g, 2, 0, null);
        b.sendGameStatus(g, 0, 9, new byte[]{1, 0});
        b.sendGameStatus(g, 0, 9, new byte[]{1, 0});
        long d1=elo(1500, 1500, 1);
        for (Rec r : new Rec[]{ra, rb})
        {
            status(r, g, 0);
            status(r, g, 9);
            result(r, g, names, new long[]{1500, 1500}, new long[]{d1, -d1});
        }
        // rematch: sentinel by slot 0, new log [1] by slot 1 (bob White); Black (ann) mates, both report it
        a.sendMoves(g, 12, move(0x0FFFFFFF), 0, 4, 0);
        segment(ra, g, 12, 0x0FFFFFFF);
        segment(rb, g, 12, 0x0FFFFFFF);
        b.clearMoves(g);
        b.sendMoves(g, 0, move(1), 0, 4, 1);
        segment(ra, g, 0, 1);
        segment(rb, g, 0, 1);
        a.sendGameStatus(g, 0, 8, new byte[]{1, 0});
        b.sendGameStatus(g, 0, 8, new byte[]{1, 0});
        a.sendGameStatus(g, 0, 8, new byte[]{1, 0});
        long[] old={1500+d1, 1500-d1};
        long d2=elo(old[0], old[1], 1);
        for (Rec r : new Rec[]{ra, rb})
        {
            status(r, g, 8);
            result(r, g, names, old, new long[]{d2, -d2});
        }
        // stats: rating, games, draws, wins
        a.requestStats();
        d=ra.next(0x06);
        assertEquals("ann", d.readUTF());
        d.readByte();
        d.readByte();
        assertEquals(old[0]+d2, d.readLong());
        assertEquals(2, d.readLong());
        assertEquals(0, d.readLong());
        assertEquals(2, d.readLong());
        // top scores: everybody (fewer than 20), best first
        b.requestTopScores(20);
        d=rb.next(0x10);
        int t=d.read();
        assertEquals(t, d.read());
        assertEquals(0, d.readShort());
        assertEquals("ann", d.readUTF());
        assertEquals(old[0]+d2, d.readLong());
        for (int i=2; i<t; i++) { d.readUTF(); d.readLong(); }
        assertEquals("bob", d.readUTF());
        assertEquals(old[1]-d2, d.readLong());
        // leaving: the partner learns it
        a.closeRoom(g);
        d=rb.next(0x09);
        assertEquals(g, d.readLong());
        assertEquals("ann", d.readUTF());
        b.closeRoom(g);
        a.close();
        b.close();
        ra.none();
        rb.none();
    }

    @Test
    public void failureIsDeliveredOnce() throws Exception
    {
        // absent server
        ServerSocket s=new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        String absent="socket://localhost:"+s.getLocalPort();
        s.close();
        Rec r=new Rec();
        NetworkLink link=new NetworkLink(absent, r);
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
            url=start();
            link=connect(r, "eve", "pe", 0x01);
            server.destroy();
            r.next(127);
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
