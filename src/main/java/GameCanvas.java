/*
 * Full-screen canvas that passes painting, key presses, key releases and visibility changes to
 * whichever screen Chess.currentScreen holds at the time. Every call is wrapped so that an
 * exception is swallowed. A failed paint clears a 240x320 area to white instead. Hiding the canvas
 * also stops MIDI playback before the screen is told.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

class GameCanvas extends Canvas
{
    GameCanvas()
    {
        setFullScreenMode(true);
    } 

    protected void paint(Graphics g)
    {
        try
        {
            Chess.currentScreen.paintScreen(g);
        }catch(Exception e)
        {
             g.setColor(0xffffff);
             g.fillRect(0,0,240,320);
        } 
    }

    protected void keyPressed(int keyCode)
    {
        try
        {
            Chess.currentScreen.handleKey(keyCode);
        }catch(Exception e)
        {
        } 
    }

    protected void keyReleased(int keyCode)
    {
        try
        {
            Chess.currentScreen.clearRepeat(keyCode);
        }catch(Exception e)
        {
        } 
    }

    public void hideNotify()
    {
        try
        {
            MidiPlayer.stopPlayer();
            Chess.currentScreen.onHide();
        }catch(Exception e)
        {
        }
    }

    public void showNotify()
    {
        try
        {
            Chess.currentScreen.onShow();
        }catch(Exception e)
        {
        }
    }


}
