import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Fighting the walker on map 0, in this order on one running game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest
{
    /**
     * This is the same creature in every test, so each test starts from the state the one before
     * it left.
     */
    static Creature walker;

    @BeforeClass
    public static void start() throws Exception
    {
        Game.start();
        Game.play();
        walker = Game.unit(1, 0);
    }

    @Test
    public void a_anEnemyWalksSeesTheHeroAttacksAndTakesEnergy() throws Exception
    {
        // Out of sight it walks a few tiles and rests again.
        Game.waitFor(() -> walker.loopMode == 2, 10000);
        Game.waitFor(() -> walker.loopMode == 1, 10000);
        assertEquals(0, walker.state & 0x40);
        int x = walker.scrollX, y = walker.scrollY;
        // In sight it turns aware of the hero and walks. The hero goes there above the message zones.
        Game.walkTo(232, 200);
        Game.waitFor(() -> {
            if ((walker.state & 0x40) == 0)
                Game.stepToward(walker.scrollX >> 8, walker.scrollY >> 8);
            return (walker.state & 0x40) != 0 && (walker.scrollX != x || walker.scrollY != y);
        }, 10000);
        Game.awaitHit(walker);
        assertTrue(Game.energy() < GameScreen.hero.maxEnergy);
    }

    @Test
    public void b_enoughExperienceRaisesTheLevelAndRefillsEnergy() throws Exception
    {
        // Experience is one point short of the next level, so any experience gained levels up.
        // Energy is set to 5, so the refill can be seen.
        Renderer.writeInt(GameScreen.saveData, 5, GameScreen.nextLevelExp - 1);
        Renderer.writeShort(GameScreen.saveData, 2, (short) 5);
        // Save byte 1 is compared with the level the hero is expected to reach.
        Game.attackUntil(walker, () -> GameScreen.saveData[1] == 2);
        assertEquals(5, GameScreen.hero.loopMode);
        assertEquals(GameScreen.levelEnergy(2), GameScreen.hero.maxEnergy);
        assertEquals(GameScreen.hero.maxEnergy, Game.energy());
        Game.waitFor(() -> GameScreen.hero.loopMode != 5, 5000);
    }
    @Test
    public void c_fireCombosKillAnEnemyWhichGivesExperienceAndDrops() throws Exception
    {
        int experience = Renderer.readInt(GameScreen.saveData, 5);
        // The level-up threw the walker into the air; a unit killed in the air leaves no drop.
        Game.waitFor(() -> (walker.state & 0x200000) == 0, 5000);
        // Attacks stop once the walker is dying (loop mode 20) or has left its slot.
        Game.attackUntil(walker, () -> walker.loopMode == 20 || (walker.state & 0x10) == 0);
        // Unit kind 3, type 3 is the drop.
        Game.waitFor(() -> Game.unit(3, 3) != null, 5000);
        assertTrue(Renderer.readInt(GameScreen.saveData, 5) > experience);
        assertEquals(2, GameScreen.saveData[1]);
    }

    @Test
    public void d_theFirstKillOfAFamilyOpensItsInfoTab() throws Exception
    {
        Creature drop = Game.unit(3, 3);
        Game.walkTo(Game.heroX(), drop.scrollY >> 8);
        // The key is held toward the drop until touching it opens screen mode 11.
        Game.holdUntil(Game.action(drop.scrollX > GameScreen.hero.scrollX ? Canvas.RIGHT : Canvas.LEFT),
                () -> GameScreen.screenMode == 11);
        Game.frames(2);
        assertEquals("Walker", Game.line(0));
        Game.press(Game.fire());
        Game.frames(2);
        assertEquals(0, GameScreen.screenMode);
        // Bit 0 of save byte 0 records the first kill of this family.
        assertEquals(1, GameScreen.saveData[0] & 1);
    }

}
