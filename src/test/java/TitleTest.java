/*
 * Exercises the title stage (stage 10) without entering play: menu navigation, the suspend screen,
 * exit from the menu, and destroyApp while the canvas is hidden. The tests run in name order on
 * one game; test c ends the MIDlet, so test d calls Game.start again, which keeps the record store
 * because started is already true. Hiding is done by making a Form current on the canvas's
 * display, and flag 0x40000 marks the suspend screen.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title menu, the suspend screen and the exit, in this order on one running game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Game.start();
    }

    @Test
    public void a_startsOnTheTitleMenu() throws Exception
    {
        Game.frames(3);
        assertEquals(10, GameCanvas.stage);
        assertEquals("Start", Game.line(1));
        assertEquals("Exit", Game.line(2));
        assertEquals(0, GameScreen.menuCursor);
        // Down moves the cursor from Start (0) to Exit (1); up moves it back.
        Game.press(Game.action(Canvas.DOWN));
        assertEquals(1, GameScreen.menuCursor);
        Game.press(Game.action(Canvas.UP));
        assertEquals(0, GameScreen.menuCursor);
    }

    @Test
    public void b_hidingSuspendsUntilAKeyIsPressed() throws Exception
    {
        GameCanvas.display.setCurrent(new Form("other"));
        Game.waitFor(() -> (GameCanvas.flags & 0x40000) != 0, 5000);
        assertEquals("Paused - press a key", new String(GameCanvas.suspendChars, 0, GameCanvas.suspendLines[0] >> 16));
        GameCanvas.display.setCurrent(GameCanvas.instance);
        // The canvas is no longer paused, yet the suspend flag stays set until a key is pressed.
        Game.waitFor(() -> !GameCanvas.paused, 5000);
        Game.frames(3);
        assertTrue((GameCanvas.flags & 0x40000) != 0);
        // The key that resumes does not also act on the menu.
        Game.press(Game.action(Canvas.DOWN));
        Game.frames(2);
        assertEquals(0, GameCanvas.flags & 0x40000);
        assertEquals(0, GameScreen.menuCursor);
        assertEquals(10, GameCanvas.stage);
    }

    @Test
    public void c_exitEndsTheMidlet() throws Exception
    {
        // From Start, one press of down reaches Exit, and fire chooses it.
        Game.press(Game.action(Canvas.DOWN));
        Game.press(Game.fire());
        Game.waitFor(() -> GameCanvas.finished, 5000);
        assertNull(GameCanvas.instance);
        assertFalse(GameCanvas.looping);
    }

    /**
     * The timeout makes a hang while closing fail this test rather than block the run.
     */
    @Test(timeout = 20000)
    public void d_closingWhileHiddenEndsTheMidlet() throws Exception
    {
        Game.start();
        Game.waitFor(() -> !GameCanvas.paused, 5000);
        GameCanvas.display.setCurrent(new Form("other"));
        Game.waitFor(() -> (GameCanvas.flags & 0x40000) != 0, 5000);
        // A frame asked for a repaint just before the canvas was hidden, so no paint() ends it.
        GameCanvas.flags |= 1;
        // The instance must already be cleared when destroyApp returns on this thread.
        GameCanvas.app.destroyApp(true);
        assertNull(GameCanvas.instance);
    }
}
