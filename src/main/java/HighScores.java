/*
 * Keeps a five-entry table of names and scores together with a few settings in static fields, and
 * shows it as a scrolling list with the newest entry highlighted. The constructor fills default
 * entries, then load overwrites them with the stored record if there is one. addScore ranks a
 * score, places it and re-sorts the table, then calls save and rebuilds the text. load and save
 * use one record in the "BestScores" store and must read and write the fields in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class HighScores extends MoveListPanel
{
    // THIS CLASS IMPLEMENTS SCROLLING HIGH SCORE TABLE
    private static int scoreCount = 5;
    private static int slotCount = 6;
    /**
     * Kept in descending order; defaults are 1650, 1640, 1630, 1620 and 1500.
     */
    private static int[] scores = new int[scoreCount];
    private static String[] names = new String[scoreCount];
    private static RecordStore store = null;
    public static int lastRank;
    private static int pendingRank;
    /**
     * True from the start of a save until it succeeds, and set true when a load fails.
     */
    public static boolean saving;
    public static int tick = 0;
    static int gameCount = 0;
    static boolean muted = false;
    static String defaultName = null;
    static int topScore = 1600;
    /**
     * Table index of the last added score, or -1 before any; it is saved with the table.
     */
    static int lastSlot = -1;
    
    public HighScores()
    {
        super(Chess.getString(66),0xffffff,0xff0000,0xffc845,0xffffff,false);
        gradientMode = true;
        backgroundImage = app.backImage;
        lastRank=-1;
        pendingRank = -1;
        saving = false;
        for(int i = 0; i<scoreCount; i++)
        {
            scores[i] = (scoreCount-i)*10+1600;
            names[i] = app.getString(59+i);
        }
	scores[scoreCount-1] = 1500;
        defaultName = app.getString(47);
        // Runs after the defaults and defaultName are set, so an empty store is filled with them.
        load();
        wrapText("");
    }
    
    // highlight the last added score
    public void paintScreen(Graphics g)
    {
      selectedIndex = lastSlot;
      super.paintScreen(g);
      return;
    }
    
    /**
     * Finds the first entry the score beats. Once a slot has been used, a rank past lastSlot moves
     * up one. Example: lastSlot 1 and a score beating only index 3 gives rank 2. A score that
     * beats nothing then still gets the last rank. Before any slot is used, a score beating no
     * entry returns -1.
     */
    public int rankOf(int score)
    {
        if (lastSlot >= 0)
        {
            for (int n = 0; n < scoreCount; ++n)
            {
                if (score > scores[n])
                    return n <= lastSlot ? n : n-1;
            }
            return scoreCount - 1;
        }
                
        for (int n = 0; n < scoreCount; ++n)
        {
            if (score > scores[n])
                return n;
        }
        return -1;
    }
    
    public int addScore(String name, int score)
    {
        int at = rankOf(score);
        lastRank = at;
        if (at == -1) return at;
        topScore = score;
        
        // The new score overwrites the last added slot, or the bottom entry if none, and the two
        // bubble passes below restore descending order.
        scores[lastSlot>=0?lastSlot:scoreCount-1] = score;
        for (int n = scoreCount-1; n > 0; --n)
        {
            if (scores[n] > scores[n-1])
            {
                int tempScore = scores[n];
                scores[n] = scores[n-1];
                scores[n-1] = tempScore;
                String tempName = names[n];
                names[n] = names[n-1];
                names[n-1] = tempName;
            }
        }
                            
        for (int n = 1; n < scoreCount; ++n)
        {
            if (scores[n] > scores[n-1])
            {
                int tempScore = scores[n];
                scores[n] = scores[n-1];
                scores[n-1] = tempScore;
                String tempName = names[n];
                names[n] = names[n-1];
                names[n-1] = tempName;
            }
        }
        
        lastSlot = at;
        if (name == null)
        {
            name = defaultName;
        }
        else
        {
            pendingRank = at;
        } 
        // Newlines become spaces because wrapText uses '\n' between entries.
        name = name.replace('\n',' ');
        name = name.trim();
        names[at] = name;
        save();
        wrapText("");
        return at;
    }

    // read the score table and settings from the record store
    static void load()
    {
        ByteArrayInputStream bais;
        DataInputStream dis;
        byte[] temp = null;
        try
        {
            store = RecordStore.openRecordStore("BestScores",true);
            // An empty store is closed and filled by save, unless no default name exists yet.
            if (store.getNumRecords()==0)
            {
                store.closeRecordStore();
                if (defaultName == null)
                {
                     return;
                }
                save();
            }
            else
            {
                // Fields are read in exactly the order save writes them: five score and name
                // pairs, lastSlot, gameCount, muted, topScore, defaultName, then each setting.
                temp = store.getRecord(1);
                if (temp != null)
                {
                    bais = new ByteArrayInputStream(temp);
                    dis = new DataInputStream(bais);
                    for(int i = 0; i<scoreCount; i++)
                    {
                        HighScores.scores[i] = dis.readInt();
                        HighScores.names[i] = dis.readUTF();
                    }
                    lastSlot = dis.readInt();
                    gameCount = dis.readInt();
                    muted = dis.readBoolean();
                    topScore = dis.readInt();
                    defaultName = dis.readUTF();                    
                    for(int i = 0; i<Chess.settings.length; i++)
                    {
                        Chess.settings[i] = dis.readInt();
                    }
                }
                store.closeRecordStore();
            }
        }catch(Exception e)
        {
            ChessBoardScreen.closeStore(store);
            saving = true;
        }
    }

    static void save()
    {
        saving = true;
        ByteArrayOutputStream baos;
        DataOutputStream dos;
        byte[] temp;
        baos = new ByteArrayOutputStream();
        dos = new DataOutputStream(baos);
        try
        {
            for(int i = 0; i<scoreCount; i++)
            {
                dos.writeInt(scores[i]);
                dos.writeUTF(names[i]);
            }
            dos.writeInt(lastSlot);
            dos.writeInt(gameCount);
            dos.writeBoolean(muted);
            dos.writeInt(topScore);
            dos.writeUTF(defaultName);
            for(int i = 0; i<Chess.settings.length; i++)
            {
                dos.writeInt(Chess.settings[i]);
            }
        }catch(IOException ie)
        {
            return;
        }
        temp = baos.toByteArray();
        try
        {
            store = RecordStore.openRecordStore("BestScores", true);
            // Record 1 is overwritten when the store has a record; otherwise the first record is
            // added.
            if (store.getNumRecords() > 0)
                store.setRecord(1,temp,0,temp.length);
            else
                store.addRecord(temp,0,temp.length);
            store.closeRecordStore();
        }catch(RecordStoreException rse)
        {
            ChessBoardScreen.closeStore(store);
            return;
        }
        // Reached only when the write succeeded; any failure leaves saving true.
        saving = false;
    }

    public void wrapText(String s)
    {
        // The text is always rebuilt from the table, one "rank. name\rscore" line per entry, with
        // '\n' between them.
        s = "";
        for(int i = 0; i < scoreCount; i++)
        {
            s = s + "" + (i + 1) + ". " +
                names[i] + '\r' +
                scores[i];
            if (i<scoreCount-1)
                s = s + '\n';
        }
        super.wrapText(s);
    }
}
