import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Play on the maps, in this order on one running game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest
{
    static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT;

    @BeforeClass
    public static void start() throws Exception
    {
        Game.start();
        Game.play();
    }

    @Test
    public void a_aNewGameStartsAtTheStartPoint()
    {
        assertEquals(12, GameCanvas.stage);
        assertEquals(30, Renderer.layerData[1]);
        assertEquals(56, Game.heroX());
        assertEquals(152, Game.heroY());
    }

    @Test
    public void b_theHealRectRefillsEnergy() throws Exception
    {
        Renderer.writeShort(GameScreen.saveData, 2, (short) 10);
        // The hero walks up into the heal rect; 20 frames give it time to refill energy.
        Game.holdUntil(Game.action(UP), () -> Game.heroY() < 130);
        Game.frames(20);
        assertEquals(GameScreen.hero.maxEnergy, Renderer.readShort(GameScreen.saveData, 2));
    }

    @Test
    public void c_directionKeysMoveTheHeroAndAWallStopsIt() throws Exception
    {
        int y = Game.heroY();
        // Forty frames to the right is more than enough to reach the wall.
        Game.hold(Game.action(RIGHT), 40);
        // The wall block starts at x 192; the hero's box reaches 8 px right of its centre.
        assertEquals(183, Game.heroX());
        assertEquals(y, Game.heroY());
    }

    @Test
    public void d_theCameraFollowsTheHero() throws Exception
    {
        // Index 10 of layerData is the camera's x.
        int camera = Renderer.layerData[10];
        assertTrue(camera > 0);
        Game.hold(Game.action(LEFT), 12);
        assertTrue(Renderer.layerData[10] < camera);
        // The hero stays within 40 px of the camera plus 120, which is half of the 240 px wide
        // screen.
        assertTrue(Math.abs(Game.heroX() - 120 - Renderer.layerData[10]) <= 40);
    }

    @Test
    public void e_zeroSwitchesTheCharacter() throws Exception
    {
        // Save byte 15 is the current character; 0 toggles it between 0 and 1.
        assertEquals(0, GameScreen.saveData[15]);
        Game.press(Canvas.KEY_NUM0);
        Game.frames(10);
        assertEquals(1, GameScreen.saveData[15]);
        Game.press(Canvas.KEY_NUM0);
        Game.frames(10);
        assertEquals(0, GameScreen.saveData[15]);
    }

    @Test
    public void f_theExitLoadsTheOtherMapAtTheMatchingCheckpoint() throws Exception
    {
        // The hero enters the exit in its lower part, then walks right until map 1 (stage 13) is
        // ready.
        Game.holdUntil(Game.action(DOWN), () -> Game.heroY() >= 164);
        Game.holdUntil(Game.action(RIGHT), () -> GameCanvas.stage == 13 && GameScreen.ready);
        // Mode 12 is the overworld without a fight; an encounter switches it to 0.
        assertEquals(12, GameScreen.screenMode);
        // Checkpoint 16 spans x 32..48 and y 144..176. The hero entered the exit (y 128..176) in
        // its lower part and keeps that place, below the checkpoint's centre.
        assertEquals(40, Game.heroX());
        assertTrue(Game.heroY() > 165);
    }

    @Test
    public void g_anEncounterOnTheOverworldSpawnsEnemies() throws Exception
    {
        assertEquals(0, GameScreen.countUnits());
        Game.waitFor(() -> {
            // The hero walks down and up in place until an encounter starts.
            Game.hold(Game.action(DOWN), 8);
            Game.hold(Game.action(UP), 8);
            return GameScreen.screenMode != 12;
        }, 20000);
        assertEquals(0, GameScreen.screenMode);
        assertEquals(2, GameScreen.countUnits());
        assertNotNull(Game.unit(1, 0));
        // The hero stands by the map's left wall: the enemy on that side stands on open ground.
        for (int i = 1; i < 13; i++)
            if (GameScreen.summoned[i])
                assertEquals(0, Renderer.getCellFlags(0, GameScreen.units[i].scrollX, GameScreen.units[i].scrollY));
    }

    @Test
    public void h_aKilledEncounterEnemyIsNoEnemyAtTheNextLevelUp() throws Exception
    {
        // The fight keeps the hero east of the enemies, away from the exit at the map's left edge.
        Game.walkTo(120, Game.heroY());
        Creature nearer = Game.unit(1, 0);
        for (int i = 1; i < 13; i++)
            if (GameScreen.summoned[i] && GameScreen.units[i].scrollX > nearer.scrollX)
                nearer = (Creature) GameScreen.units[i];
        Creature first = nearer;
        Creature other = null;
        for (int i = 1; i < 13; i++)
            if (GameScreen.summoned[i] && GameScreen.units[i] != first)
                other = (Creature) GameScreen.units[i];
        Creature second = other;
        // Killed without a level-up on the way, it ends as a death puff in its slot (which drops
        // bit 0x400 of a unit without a placement). The other walker keeps its energy, so that
        // the fight's stray hits do not kill it too.
        Game.attackUntil(first, () -> {
            // These writes repeat on every poll: no experience builds up to a level-up, the hero
            // cannot die, and the second walker stays alive.
            Renderer.writeInt(GameScreen.saveData, 5, 0);
            Renderer.writeShort(GameScreen.saveData, 2, (short) GameScreen.hero.maxEnergy);
            second.health = second.maxHealth;
            return (first.state & 0x400) == 0;
        });
        // The next level-up (a hit on the other walker) throws the enemies into the air and
        // passes over the puff.
        Renderer.writeInt(GameScreen.saveData, 5, GameScreen.nextLevelExp - 1);
        Game.attackUntil(second, () -> GameScreen.hero.loopMode == 5);
        Game.waitFor(() -> GameScreen.hero.loopMode != 5, 5000);
        Game.frames(10);
        // One level-up from a new game reaches level 2.
        assertEquals(2, GameScreen.saveData[1]);
    }

    @Test
    public void i_theEncounterEndsWithItsLastEnemy() throws Exception
    {
        Creature last = Game.unit(1, 0);
        // The last enemy's death ends the encounter and brings back mode 12.
        Game.attackUntil(last, () -> GameScreen.screenMode == 12);
        assertEquals(0, GameScreen.countUnits());
    }

    @Test
    public void j_theSavePointWritesTheRecordAndANewStartContinuesThere() throws Exception
    {
        Game.walkTo(40, Game.heroY());
        // Screen flag 0x4000 shows that the save point has written the record.
        Game.holdUntil(Game.action(UP), () -> (GameScreen.screenFlags & 0x4000) != 0);
        Game.frames(2);
        // The record survives the restart, since start deletes the folder only on the first start.
        Game.restart();
        assertEquals(10, GameCanvas.stage);
        Game.play();
        assertEquals(13, GameCanvas.stage);
        assertEquals(40, Game.heroX());
        // Save byte 28 holds the checkpoint to continue from.
        assertEquals(16, GameScreen.saveData[28]);
    }
}
