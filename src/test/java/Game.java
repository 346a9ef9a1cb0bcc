import javax.microedition.lcdui.Canvas;

/**
 * Starts the real MIDlet in MicroEmulator's headless mode in this JVM and
 * drives it with key presses on the game canvas.
 */
final class Game
{
    private static boolean started;

    /** Starts the MIDlet; the first start in this JVM begins without a save record. */
    static void start() throws Exception
    {
        // MicroEmulator's record store folder is deleted only on the first start. Later restarts
        // keep the record the game saved.
        if (!started)
            delete(new java.io.File(System.getProperty("user.home"), ".microemulator"));
        started = true;
        GameCanvas.finished = false;
        // The emulator runs on its own daemon thread, so it does not keep the JVM alive after the
        // tests.
        Thread host = new Thread(() -> org.microemu.app.Headless.main(new String[] {"--appclassloader", "system",
                "--rms", "file", "--resizableDevice", "240", "320", "MainApp"}));
        host.setDaemon(true);
        host.start();
        // The title screen is ready once stage 10 is reached and the game loop runs.
        waitFor(() -> GameCanvas.stage == 10 && GameCanvas.looping, 20000);
    }

    private static void delete(java.io.File file)
    {
        java.io.File[] files = file.listFiles();
        if (files != null)
            for (java.io.File f : files)
                delete(f);
        file.delete();
    }

    /** Closes the MIDlet as the phone does, then starts it again. */
    static void restart() throws Exception
    {
        GameCanvas.app.destroyApp(true);
        // The old canvas must be gone before a new host starts, so that start waits for the new
        // game.
        waitFor(() -> GameCanvas.instance == null, 5000);
        start();
    }

    /** Chooses Start on the title and waits for the map. */
    static void play() throws Exception
    {
        press(fire());
        waitFor(() -> GameCanvas.stage >= 12 && GameScreen.ready, 10000);
        frames(2);
    }

    /** Holds a key until the condition holds. */
    static void holdUntil(int keyCode, Condition condition) throws Exception
    {
        GameCanvas canvas = GameCanvas.instance;
        canvas.keyPressed(keyCode);
        // The key is released even on a timeout, so it does not stay held into the next test.
        try
        {
            waitFor(condition, 10000);
        }
        finally
        {
            canvas.keyReleased(keyCode);
        }
        frames(1);
    }

    /** Walks the hero to about (x, y): first along y, then along x. */
    static void walkTo(int x, int y) throws Exception
    {
        if (heroY() < y)
            holdUntil(action(Canvas.DOWN), () -> heroY() >= y);
        else if (heroY() > y)
            holdUntil(action(Canvas.UP), () -> heroY() <= y);
        if (heroX() < x)
            holdUntil(action(Canvas.RIGHT), () -> heroX() >= x);
        else if (heroX() > x)
            holdUntil(action(Canvas.LEFT), () -> heroX() <= x);
    }

    /** Takes a short step toward (x, y), along y first. */
    static void stepToward(int x, int y) throws Exception
    {
        // The hero moves along y while it is more than 6 px off, then along x. Each step holds the
        // key for 2 frames.
        if (Math.abs(y - heroY()) > 6)
            hold(action(y > heroY() ? Canvas.DOWN : Canvas.UP), 2);
        else
            hold(action(x > heroX() ? Canvas.RIGHT : Canvas.LEFT), 2);
    }

    /** Keeps next to the enemy with its back to it, so that it does not guard, until it is hit. */
    static void awaitHit(Creature enemy) throws Exception
    {
        int energy = energy();
        waitFor(() -> {
            // The hero aims for 14 px on its own side of the enemy and stops within 6 px of that
            // place.
            int side = heroX() < enemy.scrollX >> 8 ? -14 : 14;
            if (Math.abs((enemy.scrollX >> 8) + side - heroX()) > 6 || Math.abs((enemy.scrollY >> 8) - heroY()) > 6)
                stepToward((enemy.scrollX >> 8) + side, enemy.scrollY >> 8);
            else if (GameScreen.hero.loopMode == 0 && GameScreen.hero.facing != (side < 0 ? 3 : 1))
                press(action(side < 0 ? Canvas.LEFT : Canvas.RIGHT));
            else
                frames(3);
            return energy() < energy;
        }, 30000);
    }

    /** Steps next to the unit, turns to it and presses fire until the condition holds. */
    static void attackUntil(Creature unit, Condition condition) throws Exception
    {
        waitFor(() -> {
            // The condition is checked first, so no extra key is pressed once it already holds.
            if (condition.holds())
                return true;
            // The hero aims for 20 px on its own side of the unit. It counts as close within 24 px
            // along x and 8 px along y.
            int side = heroX() < unit.scrollX >> 8 ? -20 : 20;
            if (Math.abs((unit.scrollX >> 8) - heroX()) > 24 || Math.abs((unit.scrollY >> 8) - heroY()) > 8)
                stepToward((unit.scrollX >> 8) + side, unit.scrollY >> 8);
            else if (GameScreen.hero.facing != (side < 0 ? 1 : 3))
                press(action(side < 0 ? Canvas.RIGHT : Canvas.LEFT));
            else
                press(fire());
            return condition.holds();
        }, 20000);
    }

    static Creature unit(int kind, int type)
    {
        // Only slots 1 to 12 are searched, and only units with state bit 0x10 count. Returns null
        // when none matches.
        for (int i = 1; i < 13; i++)
        {
            Creature unit = (Creature) GameScreen.units[i];
            if ((unit.state & 0x10) != 0 && unit.kind == kind && unit.typeId == type)
                return unit;
        }
        return null;
    }

    static int energy()
    {
        return Renderer.readShort(GameScreen.saveData, 2);
    }

    static int heroX()
    {
        // Positions carry 8 fraction bits: 14336 >> 8 is pixel 56.
        return GameScreen.hero.scrollX >> 8;
    }

    static int heroY()
    {
        return GameScreen.hero.scrollY >> 8;
    }

    interface Condition
    {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition condition, long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            // Polls every 20 ms. Throws AssertionError once the time is up, so a stuck test fails.
            Thread.sleep(20);
        }
    }

    /** Waits for the given number of game frames. */
    static void frames(int count) throws Exception
    {
        int start = Renderer.frameTick;
        // The wait also ends if the counter drops below its start or the loop stops, so it does
        // not hang across a restart.
        waitFor(() -> Renderer.frameTick - start >= count || Renderer.frameTick < start || !GameCanvas.looping, 10000);
    }

    /** Presses and releases a key, each held for a frame or two. */
    static void press(int keyCode) throws Exception
    {
        hold(keyCode, 2);
    }

    static void hold(int keyCode, int frameCount) throws Exception
    {
        GameCanvas canvas = GameCanvas.instance;
        canvas.keyPressed(keyCode);
        frames(frameCount);
        canvas.keyReleased(keyCode);
        frames(1);
    }

    /** Line n of the renderer's current text. */
    static String line(int n)
    {
        // Low 16 bits give the line's start in textChars; the bits above them give its length.
        return new String(Renderer.textChars, Renderer.lineInfo[n] & 0xffff, Renderer.lineInfo[n] >> 16);
    }

    static int fire()
    {
        // The key code comes from the canvas's own mapping, so it matches the emulated device.
        return GameCanvas.instance.getKeyCode(Canvas.FIRE);
    }

    static int action(int gameAction)
    {
        return GameCanvas.instance.getKeyCode(gameAction);
    }
}
