// Stand-in for the chess game's network server, written from what the client (Engine.java through
// NetworkLink.java) reads, for local play and tests. Plain Java 17, no MIDlet classes:
//   java stubs/ChessServer.java [PORT]      (default 7070, listens on the loopback address only)
// Framing: every message both ways is an unsigned short length and the payload. Server to client the
// payload is what Receiver.accept gets (code byte, fields); client to server it is an opcode and the
// request's fields (the opcodes of NetworkLink). Accounts and games live in memory only.

import java.io.*;
import java.net.*;
import java.util.*;

public class ChessServer {
    static final Map<String, Account> accounts = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    static final Map<Long, Game> games = new TreeMap<>();   // by id: the oldest waiting game pairs first
    static long lastId;

    static class Account {
        String name, password;
        long rating = 1500, games, wins, draws, losses;
        Client online;
        Account(String n, String p) { name = n; password = p; }
    }

    static class Game {
        long id = ++lastId;
        int mode, status;
        boolean rated;                              // the result of the current log has been applied
        String[] slots = {"", ""};
        Client[] present = new Client[2];          // members joined on their connection
        String invitee;                             // pending invitation (slot 1 vacant)
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        Game(int mode) { this.mode = mode; }
        int slotOf(Client c) { return c.account == null ? -1 : slots[0].equalsIgnoreCase(c.account.name) ? 0 : slots[1].equalsIgnoreCase(c.account.name) ? 1 : -1; }
        int first() { byte[] b = log.toByteArray(); return b.length >= 4 ? b[3] & 1 : 0; }  // f: slot of White
        boolean seated() { return slots[0].length() > 0 && slots[1].length() > 0; }
    }

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 7070, 50, InetAddress.getLoopbackAddress());
        System.out.println("ChessServer listening on " + server.getLocalPort());
        while (true) {
            Client c = new Client(server.accept());
            new Thread(c).start();
        }
    }

    static boolean isFinal(int s) { return s == 3 || s == 8 || s == 9 || s == 16 || s == 17; }

    /** Builds a message: code byte, then the fields */
    static class Msg extends DataOutputStream {
        Msg(int code) throws IOException { super(new ByteArrayOutputStream()); write(code); }
        byte[] bytes() { return ((ByteArrayOutputStream) out).toByteArray(); }
        Msg record(String name) throws IOException {       // PlayerRecord: name, and for a player 0, 1, rating
            writeUTF(name);
            if (name.length() > 0) { writeByte(0); writeByte(1); writeLong(accounts.get(name).rating); }
            return this;
        }
    }

    static class Client implements Runnable {
        final Socket socket;
        DataOutputStream out;
        Account account;
        int presence;

        Client(Socket s) { socket = s; }

        void send(Msg m) {
            byte[] b = m.bytes();
            try { synchronized (this) { out.writeShort(b.length); out.write(b); out.flush(); } } catch (IOException e) { close(); }
        }

        void close() { try { socket.close(); } catch (IOException e) { } }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                synchronized (ChessServer.class) { send(new Msg(0x40)); }    // asks for the login
                while (true) {
                    byte[] b = new byte[in.readUnsignedShort()];
                    in.readFully(b);
                    synchronized (ChessServer.class) {
                        try { handle(new DataInputStream(new ByteArrayInputStream(b))); } catch (Exception e) { }   // a malformed request is dropped
                    }
                }
            } catch (Exception e) {
                synchronized (ChessServer.class) { gone(); }
            }
        }

        void handle(DataInputStream d) throws IOException {
            int op = d.read();
            if (op == 0x41) { login(d.readUTF(), d.readUTF(), d.readUTF()); return; }
            if (account == null) return;
            switch (op) {
                case 0x20 -> presence = d.readByte();
                case 0x21 -> requestGame(d.readByte(), d.readUTF());
                case 0x22 -> join(d.readLong());
                case 0x23 -> closeRoom(d.readLong());
                case 0x24 -> abandon(d.readLong());
                case 0x25 -> { long id = d.readLong(); d.readByte(); status(games.get(id), d.readByte()); }
                case 0x26 -> { long id = d.readLong(); int off = d.readShort(); byte[] b = new byte[d.readShort()]; d.readFully(b); moves(games.get(id), off, b); }
                case 0x27 -> { Game g = games.get(d.readLong()); if (g != null && g.slotOf(this) >= 0) { g.log.reset(); g.status = 0; g.rated = false; } }
                case 0x28 -> message(games.get(d.readLong()), d.readUTF());
                case 0x29 -> { Msg m = new Msg(0x06); m.writeUTF(account.name); m.writeByte(0); m.writeByte(4);
                               m.writeLong(account.rating); m.writeLong(account.games); m.writeLong(account.draws); m.writeLong(account.wins); send(m); }
                case 0x2A -> rooms();
                case 0x2B -> top(d.readShort());
                case 0x2C -> players(d.readShort(), d.readShort());
                default -> { }
            }
        }

        /** A new name registers; a known one needs its password. A second log-in takes the account over */
        void login(String game, String user, String password) throws IOException {
            user = user.trim();
            Account a = accounts.get(user);
            if (user.length() == 0 || a != null && !a.password.equals(password)) { send(new Msg(0x02)); return; }
            if (a == null) accounts.put(user, a = new Account(user, password));
            if (a.online != null && a.online != this) a.online.close();
            a.online = this;
            account = a;
            send(new Msg(0x01));
        }

        /** Mode 3 with no name: quick game; with a name (mode 6): invitation of that player */
        void requestGame(int mode, String name) throws IOException {
            if (name.length() > 0) {
                Account b = accounts.get(name);
                if (b == null || b.online == null || b.online.presence != 1 || b == account) { send(new Msg(0x15)); return; }
                Game g = seat(new Game(mode), 0);
                g.invitee = b.name;
                sendPlayers(g, this);
                Msg m = new Msg(0x14); m.writeLong(g.id); m.record(account.name); b.online.send(m);
                return;
            }
            for (Game g : games.values())
                if (g.mode == mode && g.invitee == null && g.slots[1].isEmpty() && g.present[0] != null && g.log.size() == 0 && g.slotOf(this) < 0) {
                    seat(g, 1);
                    start(g);
                    return;
                }
            sendPlayers(seat(new Game(mode), 0), this);
        }

        Game seat(Game g, int slot) {
            g.slots[slot] = account.name;
            g.present[slot] = this;
            games.put(g.id, g);
            return g;
        }

        /** Both names seated: 0x04 to both, then the empty segment that brings the Play key */
        void start(Game g) throws IOException {
            for (Client c : g.present) if (c != null) sendPlayers(g, c);
            for (Client c : g.present) if (c != null) sendLog(g, c, 0, new byte[0]);
        }

        /** Accepting an invitation, or re-joining a room from the rooms list */
        void join(long id) throws IOException {
            Game g = games.get(id);
            int slot = g == null ? -1 : g.slotOf(this);
            if (g != null && g.invitee != null && g.invitee.equalsIgnoreCase(account.name)) {
                g.invitee = null;
                seat(g, 1);
                start(g);
                return;
            }
            if (slot < 0) { Msg m = new Msg(0x09); m.writeLong(id); m.writeUTF(""); send(m); return; }
            seat(g, slot);
            sendPlayers(g, this);
            if (isFinal(g.status)) sendStatus(g, this);
            if (g.seated()) sendLog(g, this, 0, g.log.toByteArray());
            Client other = g.present[1 - slot];
            if (other != null) sendPlayers(g, other);
        }

        /** Leaving for good; 0 cancels the caller's waiting game or pending invitation */
        void closeRoom(long id) throws IOException {
            if (id == 0) {
                for (Game g : new ArrayList<>(games.values()))
                    if (g.slotOf(this) == 0 && g.slots[1].isEmpty()) leave(g);
                return;
            }
            Game g = games.get(id);
            if (g != null && g.invitee != null && g.invitee.equalsIgnoreCase(account.name)) {     // declined
                notifyClosed(g.present[0], g);
                games.remove(id);
            } else if (g != null && g.slotOf(this) >= 0) leave(g);
        }

        void leave(Game g) throws IOException {
            int slot = g.slotOf(this);
            g.slots[slot] = "";
            g.present[slot] = null;
            notifyClosed(g.present[1 - slot], g);
            if (g.invitee != null && accounts.get(g.invitee).online != null) notifyClosed(accounts.get(g.invitee).online, g);
            if (g.slots[1 - slot].isEmpty() || g.invitee != null || isFinal(g.status) && g.present[1 - slot] == null) games.remove(g.id);
        }

        void notifyClosed(Client c, Game g) throws IOException {
            if (c == null) return;
            Msg m = new Msg(0x09); m.writeLong(g.id); m.writeUTF(account.name); c.send(m);
        }

        /** Stops being present; a game in play is kept for the rooms list */
        void abandon(long id) throws IOException {
            Game g = games.get(id);
            if (g == null || g.slotOf(this) < 0 && g.invitee == null) return;
            if (g.slotOf(this) < 0 || g.log.size() == 0) { closeRoom(id); return; }
            int slot = g.slotOf(this);
            g.present[slot] = null;
            if (g.status == 1 || g.status == 2) g.status = 0;      // a pending draw offer lapses
            Client other = g.present[1 - slot];
            boolean inPlay = !isFinal(g.status);
            if (other != null && inPlay) { Msg m = new Msg(0x0B); m.writeLong(id); m.writeShort(2); other.send(m); }
            else notifyClosed(other, g);
            if (!inPlay && other == null) games.remove(id);
        }

        /** Connection lost: abandon every game, decline invitations */
        void gone() {
            try {
                for (Game g : new ArrayList<>(games.values()))
                    if (g.invitee != null && g.invitee.equalsIgnoreCase(account == null ? "" : account.name)) closeRoom(g.id);
                    else if (g.slotOf(this) >= 0 && g.present[g.slotOf(this)] == this) abandon(g.id);
            } catch (IOException e) { }
            if (account != null && account.online == this) account.online = null;
            close();
        }

        /** Status rules: a final status is kept until the log is reset; offers are answered by 0, 3 or a result */
        void status(Game g, int s) throws IOException {
            if (g == null || g.slotOf(this) < 0 || isFinal(g.status) || s == g.status) return;
            if (!isFinal(s) && s != 0 && !(g.status == 0 && (s == 1 || s == 2))) return;
            g.status = s;
            for (Client c : g.present) if (c != null) sendStatus(g, c);
            if (!isFinal(s) || g.rated || !g.seated()) return;
            g.rated = true;
            // Elo with K=32 from both players' ratings: Ea = 1/(1+10^((Rb-Ra)/400)), delta = round(32*(Sa-Ea))
            int f = g.first(), winner = (s == 16 || s == 9) ? f : (s == 8 || s == 17) ? 1 - f : -1;
            Account[] p = {accounts.get(g.slots[0]), accounts.get(g.slots[1])};
            double e0 = 1 / (1 + Math.pow(10, (p[1].rating - p[0].rating) / 400.0));
            long d0 = Math.round(32 * ((winner < 0 ? 0.5 : winner == 0 ? 1 : 0) - e0));
            long[] delta = {d0, -d0};
            Msg m = new Msg(0x0C); m.writeLong(g.id); m.writeShort(2);
            for (int i = 0; i < 2; i++) {
                p[i].rating += delta[i];
                p[i].games++;
                if (winner < 0) p[i].draws++; else if (winner == i) p[i].wins++; else p[i].losses++;
                m.record(p[i].name); m.writeLong(delta[i]);
            }
            for (Client c : g.present) if (c != null) c.send(m);
        }

        /** Stores the segment at its offset, cuts the log there and echoes it to every present member */
        void moves(Game g, int off, byte[] b) throws IOException {
            if (g == null || g.slotOf(this) < 0 || off < 0 || off > g.log.size()) return;
            byte[] old = g.log.toByteArray();
            g.log.reset();
            g.log.write(old, 0, off);
            g.log.write(b);
            if (off == 0) { g.status = 0; g.rated = false; }
            for (Client c : g.present) if (c != null) sendLog(g, c, off, b);
        }

        void message(Game g, String text) throws IOException {
            if (g == null || g.slotOf(this) < 0 || g.present[1 - g.slotOf(this)] == null) return;
            Msg m = new Msg(0x0A); m.writeLong(g.id); m.writeUTF(account.name); m.writeUTF(text);
            g.present[1 - g.slotOf(this)].send(m);
        }

        /** Unfinished games of the caller with an opponent; flag = the slot to move */
        void rooms() throws IOException {
            List<Game> list = new ArrayList<>();
            for (Game g : games.values())
                if (g.slotOf(this) >= 0 && g.seated() && g.log.size() > 0 && !isFinal(g.status)) list.add(g);
            Msg m = new Msg(0x0F); m.writeShort(list.size());
            for (Game g : list) {
                m.writeLong(g.id); m.writeShort(2); m.writeUTF(g.slots[0]); m.writeUTF(g.slots[1]);
                m.writeByte((g.log.size() / 4 - 1) % 2 == 0 ? g.first() : 1 - g.first());
            }
            send(m);
        }

        /** The first n by rating; a caller ranked lower sees the top n/2, "***", and the rest around itself */
        void top(int n) throws IOException {
            n = Math.max(1, Math.min(n, 100));
            List<Account> all = new ArrayList<>(accounts.values());
            all.sort((a, b) -> Long.compare(b.rating, a.rating));
            int rank = all.indexOf(account), t = Math.min(n, all.size()), k = t, s = 0;
            if (rank >= n) { k = n / 2; s = Math.max(k, Math.min(rank - (n - k) / 2, all.size() - (n - k))); }
            Msg m = new Msg(0x10); m.writeByte(t); m.writeByte(k); m.writeShort(s);
            for (int i = 0; i < t; i++) { Account a = all.get(i < k ? i : s + i - k); m.writeUTF(a.name); m.writeLong(a.rating); }
            send(m);
        }

        /** Available players (online, presence 1, not the caller), a page of at most 20 */
        void players(int offset, int count) throws IOException {
            List<Account> list = new ArrayList<>();
            for (Account a : accounts.values()) if (a.online != null && a.online.presence == 1 && a != account) list.add(a);
            Msg m = new Msg(0x12); m.writeShort(offset);
            for (int i = Math.max(offset, 0); i < Math.min(list.size(), offset + Math.min(count, 20)); i++) { m.writeLong(0); m.record(list.get(i).name); }
            m.writeLong(-1);
            send(m);
        }

        void sendPlayers(Game g, Client c) throws IOException {
            Msg m = new Msg(0x04); m.writeLong(g.id); m.writeShort(2); m.record(g.slots[0]).record(g.slots[1]); c.send(m);
        }

        void sendStatus(Game g, Client c) throws IOException {
            Msg m = new Msg(0x07); m.writeLong(g.id); m.writeByte(g.status); c.send(m);
        }

        void sendLog(Game g, Client c, int off, byte[] b) throws IOException {
            Msg m = new Msg(0x08); m.writeLong(g.id); m.writeShort(off); m.writeShort(b.length); m.write(b); c.send(m);
        }
    }
}
