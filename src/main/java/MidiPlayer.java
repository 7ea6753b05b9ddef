/*
 * Loads ten MIDI songs from resources /0.mid to /9.mid into memory, then plays them one at a time
 * through MMAPI. A single static Player is shared, and playSong stops it before creating the next
 * one. Errors are swallowed, so a song that failed to load simply does not play. Each song is read
 * with a single read call into a shared 5000-byte buffer. Only the bytes that call returned are
 * copied into that song's array.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

final class MidiPlayer
{
    private static Player player;
    static byte[][] midiData;
    static MIDlet midlet;
    
    //play a song indicated by its #
    static void playSong(int songNumber)
    {
        try
        {
            stopPlayer();
            player = Manager.createPlayer(new ByteArrayInputStream(midiData[songNumber]),"audio/midi");
            player.start();
        }catch(Exception e){}
    }

    static void stopPlayer()
    {
        try
        {
            player.stop();
            player.deallocate();
            player.close();
        }catch(Exception e){}
    }

    static void reset(){}

    static void loadSongs(MIDlet m)
    {
        midlet = m;
        midiData = new byte[10][];
        byte[] b = new byte[5000];
        try
        {
            for(int i=0;i<10;i++)
            {
                StringBuffer sb = new StringBuffer();
                sb.append("/");
                sb.append(i);
                sb.append(".mid");
                InputStream is = midlet.getClass().getResourceAsStream(sb.toString());
                int bytesRead = is.read(b,0,5000);
                midiData[i] = new byte[bytesRead];
                System.arraycopy(b,0,midiData[i],0,bytesRead);
                is.close();
            }
        }catch(Exception e){}
    }
}
