import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Special moves and the pushable block on map 0, in this order on one running game; the slam on a new one. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MoveTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Game.start();
        Game.play();
    }

    @Test
    public void a_upAfterAComboHitLaunchesTheEnemy() throws Exception
    {
        Creature walker = Game.unit(1, 0);
        // The hero takes the walker on from this place.
        Game.walkTo(232, 232);
        Game.attackUntil(walker, () -> {
            // Up pressed while a hit of the combo plays (action bit 0x1000, hit bit 0x100).
            if ((GameScreen.hero.state & 0x1100) == 0x1100 && GameScreen.hero.subState != 5)
                Game.press(Game.action(Canvas.UP));
            // Sub-state 5 is the launch; walker bit 0x200000 marks a unit in the air.
            return GameScreen.hero.subState == 5 && (walker.state & 0x200000) != 0;
        });
    }

    @Test
    public void b_characterOnePushesTheBlockAndCharacterZeroBreaksIt() throws Exception
    {
        Creature block = Game.unit(1, 3);
        int x = block.scrollX;
        // Up to it along x 272, left of the solid block.
        Game.walkTo(272, Game.heroY());
        Game.walkTo(272, block.scrollY >> 8);
        // Only character 1 pushes the block.
        Game.press(Canvas.KEY_NUM0);
        Game.frames(10);
        assertEquals(1, GameScreen.saveData[15]);
        Game.attackUntil(block, () -> block.scrollX != x);
        // The push has ended once loop mode 12 is left.
        Game.waitFor(() -> block.loopMode != 12, 2000);
        // One push moves the block 16 px, which is 16 << 8 in fixed point.
        assertEquals(x + (16 << 8), block.scrollX);
        Game.press(Canvas.KEY_NUM0);
        Game.frames(10);
        assertEquals(0, GameScreen.saveData[15]);
        // Broken, its placement is gone.
        Game.attackUntil(block, () -> (GameScreen.unitState[block.stateIndex] & 0x10) != 0);
    }

    @Test
    public void c_downAfterAComboHitSlamsTheEnemyDown() throws Exception
    {
        // A new game, with the walker at full energy.
        Game.restart();
        Game.play();
        Creature walker = Game.unit(1, 0);
        Game.attackUntil(walker, () -> {
            // Down pressed while a hit of the combo plays.
            if ((GameScreen.hero.state & 0x1100) == 0x1100 && GameScreen.hero.subState != 8)
                Game.press(Game.action(Canvas.DOWN));
            // Sub-state 8 is the slam; walker bit 0x400000 marks the slammed enemy.
            return GameScreen.hero.subState == 8 && (walker.state & 0x400000) != 0;
        });
    }
}
