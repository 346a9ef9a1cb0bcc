import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Main game canvas for the MIDP platform.
 *
 * - Runs the game loop in its own thread, one frame about every 62 ms
 * - Switches between stages: stages below 12 use the layout screens,
 *   12 and above the level code
 * - Forwards key events to the renderer
 * - Suspends while hidden and shows a text screen until a key is pressed
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
    /** Application that owns this canvas. */
    static MainApp app;

    /** Singleton instance of this canvas for static method access. */
    static GameCanvas instance = null;

    /** MIDP display reference; cleared on shutdown. */
    static Display display = null;

    /** Thread completion flag: true when game loop has terminated. */
    static boolean finished = false;

    /** Paused state flag: suspends game logic when canvas is hidden. */
    static boolean paused = false;

    /** Loop active flag: controls main game loop execution. */
    static boolean looping = false;

    /** Characters of the text shown while the game is suspended. */
    static char[] suspendChars;

    /** Line data of the text shown while the game is suspended. */
    static int[] suspendLines;

    /** Current game stage. */
    static int stage;

    /** Stage entered when flag bit 1 is set. */
    static int nextStage;

    /** Game flags bitmask: controls frame state, transitions, suspension and shutdown. */
    static int flags;

    /** Set by the stage update when this frame needs no repaint. */
    boolean repaintNeeded;

    /** Frame timing variable: measured time in milliseconds for current frame processing. */
    long frameTime;

    /** Frame start time: recorded at beginning of frame for timing measurement. */
    long frameStart = 0L;

    /**
     * Constructor: Initialize game canvas with fullscreen mode.
     *
     * @param app Application instance for resource management
     */
    public GameCanvas(MainApp app)
    {
        setFullScreenMode(true);
        GameCanvas.app = app;
        flags = 0;
    }

    /**
     * One-time initialization when game starts.
     *
     * Determines the screen size, sets up the resource loader, game data,
     * renderer and text tables, enters stage 10 and starts the game loop.
     */
    static void init()
    {
        System.gc();

        // The canvas size is taken with a minimum of 240 by 307.
        Renderer.canvasWidth = Math.max(240, instance.getWidth());
        Renderer.canvasHeight = Math.max(307, instance.getHeight());

        ResourceUtil.setup(app, Renderer.canvasWidth, Renderer.canvasHeight, 24, 24, 1);

        int[] config = Renderer.loadInts(296);
        ResourceUtil.setData(config, null, null);
        ResourceUtil.canvas = instance;

        flags = 16;

        GameScreen.loadSaveData();

        Renderer.initTables(1);
        Renderer.loadSpriteSet(0, 32, 318);

        loadSuspendText();

        Renderer.resetLayers();
        Renderer.initResources(39);

        GameScreen.loadResources();

        setStage(10);
        startLoop();
    }

    /**
     * Clean shutdown: release all game resources and reset state.
     */
    private static void shutdown()
    {
        // Bit 8 makes the key handlers ignore input from this point on.
        flags |= 8;
        // -786433 is ~0xC0000; it clears the suspension bit 0x40000 and bit 0x80000.
        flags &= -786433;

        GameScreen.reset();
        GameScreen.clearUnits();
        GameScreen.unloadResources();
        Renderer.releaseResources();
        Renderer.unloadLayers();
        Renderer.releaseAll();

        GameScreen.releaseSaveData();

        clearSuspendText();
        ResourceUtil.clear();

        paused = true;
        instance = null;
        display = null;
    }

    /**
     * Stop game and initiate shutdown sequence.
     *
     * Waits for the game loop to end and the current frame to finish
     * before releasing the stage and shutting down.
     */
    static void stop()
    {
        stopLoop();
        // The wait lasts until run() has ended and no frame is still waiting for paint() to clear
        // bit 0. A hidden canvas gets no paint(), so while paused that frame is not waited for.
        while (!finished || ((flags & 0x1) != 0 && !paused)) {
            try
            {
                Thread.sleep(500L);
            } catch (InterruptedException ignored) {
            }
        }
        if (stage < 12)
            GameScreen.releaseLayout();
        else {
            GameScreen.exitLevel();
        }
        shutdown();
    }

    /**
     * Main game loop, one frame about every 62 ms.
     *
     * Execution flow:
     * - Sleep while paused or while the previous frame is still being handled
     * - Update the current stage unless waiting for a key after suspension
     * - Repaint unless the stage reported that no repaint is needed
     * - On a stage change request, enter the next stage or shut down
     *
     * Runs while the 'looping' flag is true, then ends the application.
     */
    public final void run()
    {
        finished = false;
        while (looping)
            if (!paused && (flags & 0x1) == 0)
            {
                // Bit 0 marks a frame in progress; paint() clears it, or this loop clears it when
                // no repaint is made.
                flags |= 1;
                frameStart = System.currentTimeMillis();
                // Bit 1 requests a stage change to nextStage, which is handled on the next pass.
                if ((flags & 0x2) == 0)
                {
                    repaintNeeded = false;
                    int act;
                    if ((act = checkSuspended()) != 1)
                    {
                        if (stage < 12) {
                            repaintNeeded = GameScreen.update();
                        }
                        else {
                            repaintNeeded = GameScreen.tick();
                        }
                        if (act == 2) {
                            // -262145 clears 0x40000, ending the suspension once a key was
                            // pressed.
                            flags &= -262145;
                        }
                    }
                    Renderer.frameTick += 1;
                    if (!repaintNeeded)
                    {
                        collectIfNeeded();
                        instance.repaint();
                    }
                    else
                    {
                        collectIfNeeded();
                        // No repaint is requested, so bit 0 is cleared here or the loop would wait
                        // forever.
                        flags &= -2;
                    }
                    frameTime = (System.currentTimeMillis() - frameStart);
                    try
                    {
                        // Frames are padded to 62 ms; a frame that takes longer starts the next
                        // one without sleeping.
                        if (frameTime < 62L) {
                            Thread.sleep(62L - frameTime);
                        }
                    }
                    catch (InterruptedException ignored)
                    {
                    }
                }
                else
                {
                    flags &= -3;
                    // Bit 0x100 turns the stage change into a shutdown.
                    if ((flags & 0x100) != 0)
                    {
                        stopLoop();
                        shutdown();
                        break;
                    }
                    setStage(nextStage);
                    flags &= -2;
                }
            }
            else
            {
                try
                {
                    Thread.sleep(500L);
                }
                catch (Exception ignored)
                {
                }
            }
        try
        {
            Thread.sleep(10L);
        }
        catch (Exception ignored)
        {
        }
        finished = true;
        app.notifyDestroyed();
    }

    /**
     * Calls GameScreen.loadLevelFile() and runs the garbage collector
     * when flag 0x20000 is set and that call returned false, then clears the flag.
     */
    private static void collectIfNeeded()
    {
        boolean busy = GameScreen.loadLevelFile();
        if ((flags & 0x20000) != 0 && !busy) {
            System.gc();
        }
        // -131073 clears 0x20000.
        flags &= -131073;
    }

    /**
     * Paint callback: Render current frame to canvas.
     *
     * Execution flow:
     * - Ensure fullscreen mode maintained
     * - Only draws while not paused and a frame is in progress
     * - Set clipping region to entire screen
     * - Draw the suspension screen if active, otherwise the current stage:
     *   - GameScreen.paint() for stages below 12
     *   - GameScreen.render() for stages 12 and above
     * - Clear the frame-in-progress flag
     *
     * @param g Graphics context for this frame
     */
    public final void paint(Graphics g)
    {
        setFullScreenMode(true);
        // Drawing happens only while a frame is in progress, so paint() never runs alongside the
        // stage update.
        if (paused || (flags & 0x1) == 0) {
            return;
        }
        g.setClip(0, 0, Renderer.canvasWidth, Renderer.canvasHeight);
        if (drawSuspended(g) == 0)
        {
            if (stage < 12) {
                GameScreen.paint(g);
            }
            else {
                GameScreen.render(g);
            }
            // -524289 clears 0x80000 after a normal stage draw.
            flags &= -524289;
        }
        flags &= -2;
    }

    /**
     * Key press input handler.
     *
     * Ignores key codes -6 and -7 (soft keys on many devices).
     * Maps device keycodes to game keycodes via ResourceUtil.mapKey()
     * and records the key in Renderer.
     * The pound key also calls flagRepeat(true) unless the sound is off.
     *
     * @param keyCode Device-specific keycode
     */
    public final void keyPressed(int keyCode)
    {
        // After shutdown starts, key events are dropped.
        if ((flags & 0x8) != 0)
            return;
        if ((keyCode != -6) && (keyCode != -7))
        {
            int k;
            Renderer.setKeyFlag(k = ResourceUtil.mapKey(instance, keyCode), true);
            if ((k == KEY_POUND) && !ResourceUtil.isSoundOff()) {
                flagRepeat(true);
            }
        }
    }

    /**
     * Key release input handler.
     *
     * Ignores key codes -6 and -7.
     * Records key release in Renderer.
     *
     * @param keyCode Device-specific keycode
     */
    public final void keyReleased(int keyCode)
    {
        if ((flags & 0x8) != 0)
            return;
        if ((keyCode != -6) && (keyCode != -7))
            Renderer.setKeyFlag(ResourceUtil.mapKey(instance, keyCode), false);
    }

    /**
     * Show notification callback: Canvas is shown/visible.
     *
     * Clears the pressed keys, updates GameScreen and Renderer state bits,
     * calls flagRepeat(true) and resumes the loop.
     */
    protected final void showNotify()
    {
        Renderer.keyFlags = 0;
        if (GameScreen.stateValues != null) {
            GameScreen.stateValues[3] |= 0x60;
        }
        if ((GameScreen.screenFlags & 0x80) != 0) {
            Renderer.flags |= 1;
        }
        GameScreen.drawFlags &= -2;
        flagRepeat(true);
        paused = false;
    }

    /**
     * Hide notification callback: Canvas is hidden/paused.
     *
     * Pauses the loop, marks the game as suspended
     * and resets GameScreen if the loop has not ended.
     */
    protected final void hideNotify()
    {
        paused = true;
        // 262144 is 0x40000, which shows the text screen and blocks stage updates until a key is
        // pressed.
        flags |= 262144;
        if (!finished)
        {
            // finished is true only after run() has ended, and GameScreen is not touched after
            // that.
            GameScreen.reset();
        }
    }

    /**
     * Start the main game loop in a separate thread.
     */
    private static void startLoop()
    {
        // This only clears the flag; it does not wait for an earlier loop thread to end.
        stopLoop();
        looping = true;
        new Thread(instance).start();
    }

    /**
     * Stop the game loop.
     *
     * Sets 'looping' flag to false, which causes run() method
     * to exit at the next iteration check.
     */
    private static void stopLoop()
    {
        looping = false;
    }

    /**
     * Media player listener: on "endOfMedia" calls flagRepeat(false).
     *
     * @param player Media player that fired the event
     * @param event Event type string constant
     * @param data Event-specific data (unused)
     */
    public final void playerUpdate(Player player, String event, Object data)
    {
        if (event != END_OF_MEDIA) {
            return;
        }
        flagRepeat(false);
    }

    /**
     * Sets flag 0x10000 when enabled is true, unless ResourceUtil reports busy.
     *
     * @param enabled Whether to set the flag
     */
    static void flagRepeat(boolean enabled)
    {
        if (ResourceUtil.isBusy()) {
            return;
        }
        if (enabled) {
            flags |= 0x10000;
        }
    }

    /**
     * Transition to a new game stage and initialize the stage.
     *
     * Execution flow:
     * 1. Set stage variable to target stage
     * 2. Reset the renderer frame counter
     * 3. Clear the input-block flag
     * 4. If stage < 12:
     *    - Call GameScreen.initLayout() to initialize layout
     *    - Set ResourceUtil mode 2
     *    - Trigger garbage collection
     *    - Clear flag 0x20000
     * 5. If stage >= 12:
     *    - Call GameScreen.enterLevel()
     *
     * @param stage Target stage
     */
    private static void setStage(int stage)
    {
        GameCanvas.stage = stage;
        Renderer.frameTick = 0;
        // -9 clears bit 8, so key input is accepted again.
        flags &= -9;
        if (GameCanvas.stage < 12)
        {
            GameScreen.initLayout();
            ResourceUtil.setMode(2);
            System.gc();
            // -131073 clears 0x20000.
            flags &= -131073;
        }
        else
        {
            GameScreen.enterLevel();
        }
    }

    /**
     * Load the text shown while the game is suspended (resource 293).
     */
    private static void loadSuspendText()
    {
        Renderer.loadText(293);
        suspendChars = Renderer.textChars;
        suspendLines = Renderer.lineInfo;
    }

    /**
     * Release the text shown while the game is suspended.
     */
    private static void clearSuspendText()
    {
        suspendChars = null;
        suspendLines = null;
    }

    /**
     * Check whether the game is suspended and waiting for a key.
     *
     * 1. If flag 0x40000 is not set, return 0
     * 2. If a key event arrived and a key is down, set flags 0x10000 and
     *    0x80000, reset the renderer input and return 2
     * 3. Otherwise return 1 (stay suspended)
     *
     * @return 0=not suspended, 1=still suspended, 2=resume this frame
     */
    private static int checkSuspended()
    {
        if ((flags & 0x40000) != 0)
        {
            if (Renderer.keyActive)
            {
                Renderer.keyActive = false;
                if ((Renderer.keyFlags != 0) || (Renderer.lastKey != 0))
                {
                    // 0x90000 sets 0x10000 and 0x80000 together.
                    flags |= 0x90000;
                    // Resets the renderer input so the key that ended the suspension does not also
                    // act in the game.
                    Renderer.reset();
                    return 2;
                }
            }
            return 1;
        }
        return 0;
    }

    /**
     * Draw the suspension screen: the loaded text centered on black.
     *
     * The renderer's current text tables are swapped out while drawing
     * and restored afterwards.
     *
     * @param g Graphics context
     * @return 1 if the screen was drawn, 0 if the game is not suspended
     */
    private static int drawSuspended(Graphics g)
    {
        if ((flags & 0x40000) == 0) {
            return 0;
        }
        g.setColor(0);
        g.fillRect(0, 0, Renderer.canvasWidth, Renderer.canvasHeight);
        // The stage's text tables are saved so the suspension text can use the renderer and then
        // hand them back.
        char[] temp = Renderer.textChars;
        int[] tempLines = Renderer.lineInfo;
        Renderer.setText(suspendChars, suspendLines);
        // Draws at the centre of the renderer's screen size.
        Renderer.drawText(g, 0, Renderer.screenWidth >> 1, Renderer.screenHeight >> 1, 15, 0, 0, 0);
        Renderer.setText(temp, tempLines);
        return 1;
    }
}
