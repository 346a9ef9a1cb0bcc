import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The summoner on map 0, then the hero's defeat, in this order on one running game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BossTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Game.start();
        Game.play();
    }

    @Test
    public void a_theSummonerSpawnsUnitsAndItsBarShows() throws Exception
    {
        Creature boss = Game.unit(1, 2);
        // The hero first lines up with the boss's row, then stops 20 px to its left.
        Game.walkTo(Game.heroX(), boss.scrollY >> 8);
        Game.walkTo((boss.scrollX >> 8) - 20, boss.scrollY >> 8);
        Game.press(Game.action(Canvas.RIGHT));
        Game.waitFor(() -> GameScreen.countUnits() > 0, 15000);
        // No hit has landed yet, so the boss bar is still empty.
        assertEquals(0, GameScreen.bossStats[3]);
        // Fire is pressed until a hit fills the bar. Index 3 then holds the boss's full health and
        // index 2 the health it has left.
        Game.waitFor(() -> {
            Game.press(Game.fire());
            return GameScreen.bossStats[3] != 0;
        }, 10000);
        assertEquals(boss.maxHealth, GameScreen.bossStats[3]);
        assertTrue(GameScreen.bossStats[2] < boss.maxHealth);
    }

    @Test
    public void b_theHerosDefeatEndsInTheTitleScreen() throws Exception
    {
        // The last combo of the fight ends first, so that it cannot kill the walker the hero waits for.
        Game.waitFor(() -> (GameScreen.hero.state & 0x1000) == 0, 5000);
        // With 1 energy left, the walker's next hit defeats the hero.
        Renderer.writeShort(GameScreen.saveData, 2, (short) 1);
        Game.awaitHit(Game.unit(1, 0));
        assertEquals(4, GameScreen.hero.loopMode);
        assertEquals(0, Game.energy());
        // Stage 10 is the title screen, the same stage that start waits for.
        Game.waitFor(() -> GameCanvas.stage == 10, 10000);
        // The saved game is read again: there is none, so the new game's full energy.
        assertEquals(0, Renderer.readShort(GameScreen.saveData, 2));
        Game.play();
        assertEquals(GameScreen.hero.maxEnergy, Game.energy());
    }

    @Test
    public void c_aSummonerOfThreeSummonsWhileNoneAreCounted() throws Exception
    {
        Creature boss = Game.unit(1, 2);
        // flags2 bit 0x20 in place of 0x10: the summoner calls three units at once.
        boss.flags2 ^= 0x30;
        Game.walkTo(Game.heroX(), boss.scrollY >> 8);
        Game.walkTo((boss.scrollX >> 8) - 20, boss.scrollY >> 8);
        Game.press(Game.action(Canvas.RIGHT));
        Game.waitFor(() -> GameScreen.countUnits() > 0, 15000);
        // One more frame, so that all three summoned units are counted.
        Game.frames(1);
        assertEquals(3, GameScreen.countUnits());
    }
}
