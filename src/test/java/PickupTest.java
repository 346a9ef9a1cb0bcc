/*
 * Drives one game session through three checks on map 0 in name order: a collectible taken with
 * fire, a locked pickup that stops the hero with a message, and money taken by touch. The tests
 * share the running game and the hero's position, so each walk starts where the previous test left
 * the hero. State is read from GameScreen.saveData through Renderer's helpers, and units are found
 * by kind and type with Game.unit.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The collectible target, the locked pickup and the money on map 0, in this order on one running game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PickupTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Game.start();
        Game.play();
    }

    @Test
    public void a_theCollectibleTargetSetsItsSaveBitAndStaysGone() throws Exception
    {
        // walkTo moves along y before x, so these two calls take the hero to row 56 and then along
        // it to x 236.
        Game.walkTo(56, 56);
        Game.walkTo(236, 56);
        Game.press(Game.action(Canvas.RIGHT));
        // The target is the map's fourth placement (id 3).
        Game.waitFor(() -> {
            // Fire is pressed only while the save bit is still clear, and the bit is read again
            // after the press.
            if (!Renderer.getBit(GameScreen.saveData, 3, 0, 1, 72))
                Game.press(Game.fire());
            return Renderer.getBit(GameScreen.saveData, 3, 0, 1, 72);
        }, 10000);
        assertEquals(1, GameScreen.saveData[4]);
        Game.frames(20);
        // Game.unit returns null when no active slot among units 1 to 12 has kind 3 and type 1.
        assertNull(Game.unit(3, 1));
        // To map 1 and back: it is not placed again.
        Game.walkTo(300, 56);
        Game.walkTo(300, 150);
        // Holding right past the map edge loads the next stage (13); holding left comes back to
        // stage 12.
        Game.holdUntil(Game.action(Canvas.RIGHT), () -> GameCanvas.stage == 13 && GameScreen.ready);
        Game.holdUntil(Game.action(Canvas.LEFT), () -> GameCanvas.stage == 12 && GameScreen.ready);
        // The other pickup is placed again, which shows that map 0 was loaded anew.
        assertNotNull(Game.unit(3, 2));
        assertNull(Game.unit(3, 1));
    }

    @Test
    public void b_theLockedPickupStopsTheHeroWithItsMessage() throws Exception
    {
        // Only y changes here, so the next walkTo moves along x alone.
        Game.walkTo(Game.heroX(), 264);
        // The locked pickup at x 184 is solid; the hero stands right of it, facing it.
        Game.walkTo(210, 264);
        Game.press(Game.action(Canvas.LEFT));
        Game.waitFor(() -> {
            // Bit 0x80 of screenFlags is set while the dialog is open.
            if ((GameScreen.screenFlags & 0x80) == 0)
                Game.press(Game.fire());
            return (GameScreen.screenFlags & 0x80) != 0;
        }, 10000);
        Game.frames(3);
        assertEquals(243, GameScreen.messageId);
        assertEquals("It is locked.", Game.line(0));
        int x = Game.heroX();
        Game.hold(Game.action(Canvas.RIGHT), 5);
        // While the message is open, holding right for five frames does not move the hero.
        assertEquals(x, Game.heroX());
        Game.waitFor(() -> {
            Game.press(Game.fire());
            return (GameScreen.screenFlags & 0x80) == 0;
        }, 10000);
        assertEquals(-1, GameScreen.messageId);
        Game.hold(Game.action(Canvas.RIGHT), 5);
        assertTrue(Game.heroX() > x);
    }

    @Test
    public void c_touchingTheMoneyAddsToTheMoneyAndTakesItAway() throws Exception
    {
        Creature money = Game.unit(3, 10);
        // The int at offset 88 must still be zero, so no money may be taken earlier in this
        // session.
        assertEquals(0, Renderer.readInt(GameScreen.saveData, 88));
        Game.walkTo(Game.heroX(), money.scrollY >> 8);
        Game.holdUntil(Game.action(Canvas.LEFT), () -> Renderer.readInt(GameScreen.saveData, 88) != 0);
        int amount = Renderer.readInt(GameScreen.saveData, 88);
        // Any amount from 3 to 500 passes.
        assertTrue(amount >= 3 && amount <= 500);
        Game.waitFor(() -> Game.unit(3, 10) == null, 5000);
    }
}
