import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates and shows the game canvas, which runs the game.
 */
public final class MainApp extends MIDlet
{
    protected void startApp()
    {
        // The first start builds the canvas; a later start only shows it again.
        if (GameCanvas.instance == null)
        {
            GameCanvas.display = Display.getDisplay(this);
            GameCanvas.instance = new GameCanvas(this);
            GameCanvas.display.setCurrent(GameCanvas.instance);
            // init runs after the canvas is already current.
            GameCanvas.init();
        }
        else
            GameCanvas.display.setCurrent(GameCanvas.instance);
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        // After the game ended itself the canvas is gone and there is nothing left to stop.
        if (GameCanvas.instance != null)
            GameCanvas.stop();
    }
}
