import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Connection with the game server.
 * Every message both ways is an unsigned short length and the payload.
 * Server to client: the payload goes as is to receiver.accept(byte[]).
 * Client to server: an opcode byte, then the request's fields.
 */
class NetworkLink implements Runnable
{
    /** Request opcodes, shared with stubs/ChessServer.java */
    static final int LOGIN=0x41, PRESENCE=0x20, REQUEST_GAME=0x21, JOIN_ROOM=0x22, CLOSE_ROOM=0x23,
        ABANDON_GAME=0x24, GAME_STATUS=0x25, MOVES=0x26, CLEAR_MOVES=0x27, MESSAGE=0x28,
        STATS=0x29, ROOMS=0x2A, TOP_SCORES=0x2B, GAMES=0x2C;

    /** Open link of each receiver: a new link closes the old one */
    private static Hashtable links=new Hashtable();

    /** The open connection; null until the socket is open */
    Object session;

    private String url;
    private Receiver receiver;
    private StreamConnection socket;
    private DataInputStream in;
    private DataOutputStream out;
    /** Closed by the owner: no failure is reported */
    private volatile boolean closed;
    /** Guards the socket and its streams */
    private Object lock=new Object();

    /** Request being written */
    private ByteArrayOutputStream buffer=new ByteArrayOutputStream();
    private DataOutputStream request=new DataOutputStream(buffer);

    /**
     * Returns at once; the reader thread connects and delivers the server's messages
     */
    NetworkLink(String url, Receiver receiver)
    {
        this.url=url;
        this.receiver=receiver;
        if (receiver!=null)
        {
            // put runs before the thread starts; the replaced link is closed, so it reports no
            // failure.
            NetworkLink old=(NetworkLink)links.put(receiver, this);
            if (old!=null)
                old.close();
        }
        new Thread(this).start();
    }

    /**
     * Reader thread: connects, then hands each message to the receiver.
     * Any failure ends it with {127}, unless the link was closed.
     */
    public void run()
    {
        try
        {
            StreamConnection c=(StreamConnection)Connector.open(url);
            synchronized (lock)
            {
                // The socket is stored before closed is checked, so a close on either side of this
                // block leaves it closed.
                socket=c;
                if (closed)
                    throw new IOException();
                in=c.openDataInputStream();
                out=c.openDataOutputStream();
                // A non-null session means the streams are open.
                session=c;
            }
            while (true)
            {
                byte[] message=new byte[in.readUnsignedShort()];
                in.readFully(message);
                // A message that arrives after close is dropped.
                if (closed)
                    break;
                // An exception from the receiver also ends the link and is reported as {127}.
                receiver.accept(message);
            }
        }
        catch (Throwable e) {}
        drop();
        // close sets closed before drop, so the reader, woken by the closed socket, stays silent.
        if (!closed)
            receiver.accept(new byte[]{127});
    }

    /** Closes the streams and the socket */
    private void drop()
    {
        synchronized (lock)
        {
            try { if (in!=null) in.close(); } catch (Throwable e) {}
            try { if (out!=null) out.close(); } catch (Throwable e) {}
            try { if (socket!=null) socket.close(); } catch (Throwable e) {}
            // send checks out, so requests after a drop are skipped.
            out=null;
        }
    }

    /** Closes the link; no failure is reported after it */
    void close()
    {
        closed=true;
        // Removes only its own entry, never the link that replaced it.
        if (receiver!=null && links.get(receiver)==this)
            links.remove(receiver);
        drop();
    }

    /** Starts a request */
    private DataOutputStream begin(int code)
    {
        // The buffer is shared; callers hold this object's monitor.
        buffer.reset();
        buffer.write(code);
        return request;
    }

    /** Sends the request; a write error closes the socket, so the reader reports it */
    private void send()
    {
        // Read once: a drop on another thread either leaves o writable or makes the write fail
        // into drop.
        DataOutputStream o=out;
        if (o==null)
            return;
        try
        {
            byte[] b=buffer.toByteArray();
            // The length goes as an unsigned short, so a request must stay under 65536 bytes.
            o.writeShort(b.length);
            o.write(b);
            o.flush();
        }
        catch (Throwable e)
        {
            drop();
        }
    }

    private static String text(String s)
    {
        // writeUTF cannot take null.
        return (s==null) ? "" : s;
    }

    private void writeBytes(byte[] data) throws IOException
    {
        if (data==null)
        {
            // -1 goes out as 0xFFFF with no bytes after.
            request.writeShort(-1);
            return;
        }
        request.writeShort(data.length);
        request.write(data);
    }

    synchronized void login(String game, String user, String password)
    {
        // Any failure while building drops the request unsent.
        try { begin(LOGIN).writeUTF(text(game)); request.writeUTF(text(user)); request.writeUTF(text(password)); send(); } catch (Throwable e) {}
    }

    /** 1 = available, 0 = playing */
    synchronized void setPresence(int p)
    {
        try { begin(PRESENCE).writeByte(p); send(); } catch (Throwable e) {}
    }

    /** Quick game (3, no name) or invitation of a named player (6) */
    synchronized void requestGame(int mode, String name)
    {
        try { begin(REQUEST_GAME).writeByte(mode); request.writeUTF(text(name)); send(); } catch (Throwable e) {}
    }

    synchronized void joinRoom(long id)
    {
        try { begin(JOIN_ROOM).writeLong(id); send(); } catch (Throwable e) {}
    }

    synchronized void closeRoom(long id)
    {
        try { begin(CLOSE_ROOM).writeLong(id); send(); } catch (Throwable e) {}
    }

    synchronized void abandonGame(long id, byte[] mask)
    {
        try { begin(ABANDON_GAME).writeLong(id); writeBytes(mask); send(); } catch (Throwable e) {}
    }

    /** A null mask is sent as length -1 */
    synchronized void sendGameStatus(long id, int expected, int status, byte[] mask)
    {
        try { begin(GAME_STATUS).writeLong(id); request.writeByte(expected); request.writeByte(status); writeBytes(mask); send(); } catch (Throwable e) {}
    }

    /** Writes len bytes into the game's move log at byteOffset */
    synchronized void sendMoves(long id, int byteOffset, byte[] data, int off, int len, int turn)
    {
        try
        {
            begin(MOVES).writeLong(id);
            request.writeShort(byteOffset);
            request.writeShort(len);
            request.write(data, off, len);
            request.writeByte(turn);
            send();
        }
        catch (Throwable e) {}
    }

    synchronized void clearMoves(long id)
    {
        try { begin(CLEAR_MOVES).writeLong(id); send(); } catch (Throwable e) {}
    }

    synchronized void sendMessage(long id, String message)
    {
        try { begin(MESSAGE).writeLong(id); request.writeUTF(text(message)); send(); } catch (Throwable e) {}
    }

    synchronized void requestStats()
    {
        begin(STATS);
        send();
    }

    synchronized void requestRooms()
    {
        begin(ROOMS);
        send();
    }

    synchronized void requestTopScores(int n)
    {
        try { begin(TOP_SCORES).writeShort(n); send(); } catch (Throwable e) {}
    }

    synchronized void requestGames(int offset, int count)
    {
        try { begin(GAMES).writeShort(offset); request.writeShort(count); send(); } catch (Throwable e) {}
    }
}
