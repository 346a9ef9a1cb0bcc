import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The game's own stages: the title screen (stage 10) and the maps (stage
 * 12 + map), with the unit list, the tables, the formulas, the effects,
 * messages, the info tab and the save data.
 *
 * Resource ids: 290 title text, 250 + family info pages, 205 + id message
 * texts, 243 locked message, 400..403 the sprites (by spriteTable), 20 the
 * icon strip, 27 the marker image, 500 + 2 * map the maps, 601..609 the tables, 610 the new
 * game's save bytes, 244 / 245 / 246 + track the sounds.
 */
final class GameScreen
{
    // Start-up and frame loop
    static int[] stateValues;
    /**
     * Bits in use here: 2 refreshes the HUD, 0x80 means a message is open, 0x10000 writes the
     * save, 0x100000 starts an encounter, and 0x4000000 flashes one frame in fillColor.
     */
    static int screenFlags;
    /**
     * Bit 32 asks tick to load the info page for tabScroll.
     */
    static int drawFlags;

    // Units and tables
    static SpriteAnim[] units;
    /**
     * Holds one byte per map placement, indexed by (map << 5) + n. Bit 0x10 marks a placed unit as
     * gone until loadSaveData creates the array anew.
     */
    static byte[] unitState;
    static int[] spriteSlots;
    static short[] spriteTable, animSlots, enemyTypes, enemyParams, attackTable;
    static int[] enemyStats, objectFlags;
    static byte[] directionOrders, characterTable;
    static int[] unitValues = new int[5];
    /**
     * Entry [2] is the boss's energy and [3] its maximum; a zero maximum hides the boss bar.
     */
    static short[] bossStats = new short[4];
    static int messageId = -1;
    static int timer;

    // Hero
    static Hero hero;
    static ImageHolder[] sprites;
    static int exitId;

    // Formulas, camera and screen modes
    static int hitPower, nextLevelExp;
    static int screenMode, fillColor, mapOffsetX, mapOffsetY, offsetX, offsetY;

    // Tabs
    static int tabScroll, tabState;

    // Save data: saveData bytes, then saveMode, in record 1 of the store "save"
    static byte[] saveData;
    static int saveMode;
    /** Byte offset of the bit-field of messages already shown. */
    static int messageBitOffset = 80;

    /** Title menu cursor: 0 Start, 1 Exit. */
    static int menuCursor;
    /** The map being played and its own mode byte. */
    static int map, mapMode;
    /** A map load is running; the map is in and playable. */
    static boolean loading, ready;
    /** Stage asked for by an exit, entered at the end of this frame. */
    static int pendingStage;
    /** Frames left before a defeat returns to the title. */
    static int defeatCount;
    /** Units spawned by the game rather than placed by the map. */
    static boolean[] summoned = new boolean[13];
    /** An overworld encounter is running. */
    static boolean encounter;
    /** Hit-stop: frames the units are held, and whether it ends by itself. */
    static int holdFrames;
    static boolean holdOnce;
    /** Shake frames left and its axes. */
    static int shakeFrames;
    static boolean shakeX, shakeY;
    /** Particles: x, y, frames left, type, value. */
    static int[] particles = new int[16 * 5];
    /** Draw order of units 1..12 by depth. */
    static int[] order = new int[12];
    /** '0' was down in the last frame. */
    static boolean switchHeld;
    /** HUD values, refreshed when screenFlags bit 2 is set. */
    static int hudEnergy, hudLevel, hudExp;

    // ---------------------------------------------------------------- start-up

    /** Reads the saved game from the record store, or the new game's bytes. */
    static void loadSaveData()
    {
        // The new game's bytes come first and a stored record then overwrites them. The record is
        // saveData.length bytes plus one mode byte.
        saveData = Renderer.loadBytes(610);
        saveMode = 1;
        try
        {
            RecordStore store = RecordStore.openRecordStore("save", false);
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            System.arraycopy(record, 0, saveData, 0, saveData.length);
            // The byte after the save data is saveMode. Without a store or a record, the new
            // game's bytes and mode 1 stay.
            saveMode = record[saveData.length];
        }
        catch (Exception noSave)
        {
        }
        unitState = new byte[64];
    }

    /**
     * Stores saveData and then saveMode as record 1 of the store "save", creating the store if
     * needed. A failed write is dropped silently.
     */
    static void writeSaveData()
    {
        byte[] record = new byte[saveData.length + 1];
        System.arraycopy(saveData, 0, record, 0, saveData.length);
        record[saveData.length] = (byte) saveMode;
        try
        {
            RecordStore store = RecordStore.openRecordStore("save", true);
            // The first record added to a new store gets id 1, which setRecord uses from then on.
            if (store.getNumRecords() == 0)
                store.addRecord(record, 0, record.length);
            else
                store.setRecord(1, record, 0, record.length);
            store.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    static void releaseSaveData()
    {
        saveData = null;
        unitState = null;
    }

    /** Loads the tables, the fixed sprites and the icon strip. */
    static void loadResources()
    {
        enemyTypes = Renderer.loadShorts(601);
        enemyParams = Renderer.loadShorts(602);
        enemyStats = Renderer.loadInts(603);
        objectFlags = Renderer.loadInts(604);
        spriteTable = Renderer.loadShorts(605);
        animSlots = Renderer.loadShorts(606);
        directionOrders = Renderer.loadBytes(607);
        attackTable = Renderer.loadShorts(608);
        characterTable = Renderer.loadBytes(609);
        Renderer.iconImage = ResourceUtil.loadImage(20);
        sprites = new ImageHolder[] {ResourceUtil.loadImage(27)};
        // spriteTable holds two shorts per slot; slot 0 is the sprite the hero uses.
        spriteSlots = new int[spriteTable.length / 2];
        for (int i = 0; i < spriteSlots.length; i++)
            spriteSlots[i] = Renderer.acquireResource(spriteTable[2 * i], spriteTable[2 * i + 1], 3);
    }

    static void unloadResources()
    {
        if (spriteSlots != null)
            for (int i = 0; i < spriteSlots.length; i++)
                if (Renderer.getResource(spriteSlots[i]) != null)
                    Renderer.releaseResource(spriteSlots[i], 3);
        spriteSlots = null;
        ResourceUtil.releaseImage(sprites[0]);
        sprites = null;
    }

    /** Stops the sound; the canvas is hidden or the game ends. */
    static void reset()
    {
        ResourceUtil.stopSound(true);
        ResourceUtil.stopSound(false);
    }

    /**
     * Calls onUpdate on units 1..12 and on the hero, then drops them; slot 0 is skipped.
     */
    static void clearUnits()
    {
        if (units != null)
            for (int i = 1; i < units.length; i++)
                units[i].onUpdate();
        units = null;
        if (hero != null)
            hero.onUpdate();
        hero = null;
    }

    /** Starts the music again when the canvas asked for it (flag 0x10000). */
    private static void restartMusic()
    {
        if ((GameCanvas.flags & 0x10000) != 0)
        {
            GameCanvas.flags &= ~0x10000;
            // Stages below 12 play track 0; map m plays track 1 + m.
            playMusic(GameCanvas.stage < 12 ? 0 : 1 + map, 100);
        }
    }

    // ---------------------------------------------------------------- title screen (stage 10)

    static void initLayout()
    {
        Renderer.loadText(290);
        menuCursor = 0;
    }

    /**
     * Title input is handled once per press through keyActive: key flag 4 picks Start, 8 picks
     * Exit, and 1 confirms.
     */
    static boolean update()
    {
        restartMusic();
        if (!Renderer.keyActive)
            return false;
        Renderer.keyActive = false;
        if ((Renderer.keyFlags & 4) != 0)
            menuCursor = 0;
        else if ((Renderer.keyFlags & 8) != 0)
            menuCursor = 1;
        else if ((Renderer.keyFlags & 1) != 0)
        {
            releaseLayout();
            if (menuCursor == 0)
                GameCanvas.nextStage = 12 + saveData[13];
            else
                GameCanvas.flags |= 0x100;
            // Bit 2 goes with every stage change asked for here.
            GameCanvas.flags |= 2;
        }
        return false;
    }

    static void paint(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, Renderer.canvasWidth, Renderer.canvasHeight);
        int y = Renderer.screenHeight >> 1;
        // Text 0 is the title, 40 px above the centre; texts 1 and 2 are the menu lines, 20 px
        // apart.
        Renderer.drawText(g, 0, Renderer.screenWidth >> 1, y - 40, 15, 0, 0, 0);
        for (int i = 0; i < 2; i++)
        {
            Renderer.drawText(g, 1 + i, Renderer.screenWidth >> 1, y + 20 * i, 15, 0, 0, 0);
            if (menuCursor == i)
                Renderer.drawChar(g, '\u00b1', (Renderer.screenWidth >> 1) - 40, y + 20 * i - 4, 0, -1);
        }
    }

    static void releaseLayout()
    {
        Renderer.clearText();
    }

    // ---------------------------------------------------------------- maps (stage 12 + map)

    static void enterLevel()
    {
        // Map stages start at 12, so stage 15 is map 3.
        map = GameCanvas.stage - 12;
        loading = true;
        ready = false;
        pendingStage = 0;
    }

    /** Loads one chunk of the map a call; true while the load goes on. */
    static boolean loadLevelFile()
    {
        // Called each frame until it returns false. After the last chunk, one call builds the map,
        // the units and the hero.
        if (!loading)
            return false;
        if (Renderer.loadLayerFile(500 + 2 * map, -1, -1))
            return true;
        loading = false;
        Renderer.setLayerPosition(0, Renderer.canvasWidth, Renderer.canvasHeight);
        Renderer.buildCollisionGrid(0);
        // Byte 18 of the layer data is the map's mode, kept so an encounter or the info tab can
        // return to it.
        mapMode = screenMode = Renderer.layerData[18];
        screenFlags = 2;
        encounter = false;
        units = new SpriteAnim[13];
        for (int i = 1; i < 13; i++)
            units[i] = new Creature(i);
        // The slope values carry over from the hero of the previous map.
        Hero last = hero;
        hero = new Hero();
        if (last != null)
        {
            hero.slopeX = last.slopeX;
            hero.slopeY = last.slopeY;
        }
        hero.data = (byte[]) Renderer.getResource(spriteSlots[0]);
        hero.onLoad(new int[2]);
        placeUnits();
        // Save offset 2 holds the hero's energy. At zero or below, the hero is spawned fresh;
        // otherwise its stats come from the save.
        if (Renderer.readShort(saveData, 2) <= 0)
            hero.spawn();
        else
            hero.updateStats();
        hero.spawnAtCheckpoint();
        hero.selectAnim(animSlots[29]);
        ready = true;
        GameCanvas.flags |= 0x20000;
        playMusic(1 + map, 100);
        return false;
    }

    /** Places the map's units (0x8000 rects) that are not gone. */
    private static void placeUnits()
    {
        int count = 0;
        for (int k = 0; k < Renderer.collisionCount; k++)
        {
            // Each rect is five ints: a word, then two corner points. The word's top three bits
            // 100 mark a unit, bits 5..12 hold type + 1 (0 is none), and bits 0..4 hold the kind.
            // For example, 0x8042 is type 1, kind 2.
            int word = Renderer.collisionRects[5 * k] & 0xffff;
            int type = (word >> 5 & 0xff) - 1;
            if ((word & 0xe000) != 0x8000 || type < 0)
                continue;
            // Placements count only unit rects, 32 per map, so the third unit of map 1 is
            // placement 34.
            int placement = (map << 5) + count++;
            // A unit gone this session, or flagged for its placement in the save data, is not
            // placed again.
            if ((unitState[placement] & 0x10) != 0 || Renderer.getBit(saveData, placement, 0, 1, 72))
                continue;
            // This is the centre of the rect in pixels; it is shifted to 8.8 below.
            int x = Renderer.collisionRects[5 * k + 1] + Renderer.collisionRects[5 * k + 3] >> 1;
            int y = Renderer.collisionRects[5 * k + 2] + Renderer.collisionRects[5 * k + 4] >> 1;
            spawnUnit(x << 8, y << 8, word & 0x1f, -1, type, placement, true);
        }
    }

    static void exitLevel()
    {
        ready = false;
        loading = false;
        // The released hero stays known: the next map takes its place in the exit from it.
        Hero last = hero;
        clearUnits();
        hero = last;
        Renderer.clearLayerData();
        playMusic(0, 0);
    }

    static boolean tick()
    {
        if (!ready)
            return false;
        restartMusic();
        boolean pressed = Renderer.keyActive;
        Renderer.keyActive = false;
        // While the info tab is open, nothing else on the map runs.
        if (screenMode == 11)
        {
            // The info tab shows the family's page until a key is pressed.
            if ((drawFlags & 32) != 0)
            {
                drawFlags &= ~32;
                Renderer.loadText(250 + tabScroll);
            }
            else if (pressed)
            {
                // Marks the family page as read by setting bit tabScroll of save byte 0.
                saveData[0] |= 1 << tabScroll;
                // Returns to the encounter's mode 0, or to the map's own mode.
                screenMode = encounter ? 0 : mapMode;
                Renderer.clearText();
                // Asks restartMusic to play the map's track again.
                GameCanvas.flags |= 0x10000;
            }
            return false;
        }
        // A message is set up once. Flag 0x80 then holds the rest of tick until updateDialog
        // reports the message done.
        if (messageId != -1 && (screenFlags & 0x80) == 0)
        {
            Renderer.setupPanel(messageId, -1, Renderer.screenWidth - 16, 0, 0, 0);
            // The locked message 243 can be shown again. Other messages set their seen bit;
            // message 210 sets bit 5.
            if (messageId != 243)
                Renderer.setBit(saveData, messageId - 205, 0, 1, messageBitOffset);
            screenFlags |= 0x80;
            // Hero state bit 2 stays set for as long as the message is open.
            hero.state |= 2;
        }
        if ((screenFlags & 0x80) != 0)
        {
            if (pressed)
                Renderer.advanceTyping(Renderer.lastKey);
            if (Renderer.screenState == 31)
                Renderer.screenState = 32;
            else if (Renderer.screenState == 33)
                Renderer.pendingCommand = (Renderer.cursorInfo & 0x10000) != 0 ? 4 : 3;
            if (Renderer.updateDialog())
            {
                screenFlags &= ~0x80;
                hero.state &= ~2;
                messageId = -1;
            }
            return false;
        }
        // Counts down from the 40 frames set by startDefeat. At zero the save is read again,
        // dropping unsaved progress, and the title follows.
        if (defeatCount > 0 && --defeatCount == 0)
        {
            exitLevel();
            loadSaveData();
            GameCanvas.nextStage = 10;
            GameCanvas.flags |= 2;
            return false;
        }
        boolean switchDown = (Renderer.keyFlags & 0x80) != 0;
        // Edge detection: holding '0' sets the hero's top state bit once per press.
        if (switchDown && !switchHeld)
            hero.state |= 0x80000000;
        switchHeld = switchDown;
        if ((screenFlags & 0x10000) != 0)
        {
            screenFlags &= ~0x10000;
            writeSaveData();
        }
        // Only starts when no encounter runs. Two kind-1 units appear 48 px left and right of the
        // hero.
        if ((screenFlags & 0x100000) != 0 && !encounter)
        {
            screenFlags &= ~0x100000;
            encounter = true;
            screenMode = 0;
            for (int i = 0; i < 2; i++)
            {
                int x = hero.scrollX + (i == 0 ? -48 << 8 : 48 << 8);
                // Not in a wall or off the map: closer to the hero, at worst on the hero's cell.
                while (Renderer.getCellFlags(0, x, hero.scrollY) != 0)
                    x += i == 0 ? 8 << 8 : -8 << 8;
                // Target -1 means these units are not placements, so markUnitGone leaves unitState
                // alone; placed false counts them as summoned.
                spawnUnit(x, hero.scrollY, 1, -1, 0, -1, false);
            }
        }
        else if (encounter && countUnits() == 0)
        {
            // The encounter ends once no game-spawned unit is active.
            encounter = false;
            screenMode = mapMode;
        }
        hero.updateFrame();
        hero.updateCamera();
        for (int i = 0; i < particles.length; i += 5)
            if (particles[i + 2] > 0)
                particles[i + 2]--;
        if (shakeFrames > 0)
            shakeFrames--;
        // Alternates between +2 and -2 px: an odd number of frames left gives 2, an even number
        // gives -2.
        offsetX = shakeX && shakeFrames > 0 ? ((shakeFrames & 1) << 2) - 2 : 0;
        offsetY = shakeY && shakeFrames > 0 ? ((shakeFrames & 1) << 2) - 2 : 0;
        // The stage change waits until the end of the frame, after the hero and camera have
        // updated.
        if (pendingStage != 0)
        {
            exitLevel();
            GameCanvas.nextStage = pendingStage;
            GameCanvas.flags |= 2;
        }
        return false;
    }

    static void render(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, Renderer.canvasWidth, Renderer.canvasHeight);
        if (!ready)
            return;
        if ((screenFlags & 0x4000000) != 0)
        {
            // A flash takes one whole frame.
            screenFlags &= ~0x4000000;
            g.setColor(fillColor);
            g.fillRect(0, 0, Renderer.canvasWidth, Renderer.canvasHeight);
            return;
        }
        Renderer.drawLayer(0, g, mapOffsetX + offsetX, mapOffsetY + offsetY, false);
        // Sorted every frame because units change depth as they move.
        sortUnits();
        int heroDepth = Renderer.layerDeltaY(0, hero.scrollY >> 8);
        boolean heroDrawn = false;
        for (int i = 0; i < 12; i++)
        {
            Creature unit = (Creature) units[order[i]];
            // The hero is drawn before the first unit deeper than it, so at equal depth the hero
            // is drawn after the unit.
            if (!heroDrawn && unit.depth > heroDepth)
            {
                hero.paint(g);
                heroDrawn = true;
            }
            unit.paint(g);
        }
        if (!heroDrawn)
            hero.paint(g);
        for (int i = 0; i < particles.length; i += 5)
        {
            if (particles[i + 2] <= 0)
                continue;
            int x = mapOffsetX + Renderer.layerDeltaX(0, particles[i]);
            // A particle rises one pixel a frame: 0 px at spawn, 7 px up on its last frame.
            int y = mapOffsetY + Renderer.layerDeltaY(0, particles[i + 1]) - (8 - particles[i + 2]);
            g.setColor(particles[i + 3] == 2 ? 0xc0c0c0 : 0xffff00);
            g.fillRect(x - 2, y - 2, 4, 4);
            // Only hit sparks show a number, and only for values above 1.
            if (particles[i + 3] == 0 && particles[i + 4] > 1)
                Renderer.drawNumber(g, particles[i + 4], x + 4, y - 12, 1, -1, 0);
        }
        // loopMode 4 adds a two-pixel frame in fillColor.
        if (hero.loopMode == 4)
        {
            g.setColor(fillColor);
            g.drawRect(0, 0, Renderer.canvasWidth - 1, Renderer.canvasHeight - 1);
            g.drawRect(1, 1, Renderer.canvasWidth - 3, Renderer.canvasHeight - 3);
        }
        drawHud(g);
        if ((screenFlags & 0x80) != 0)
            Renderer.drawDialog(g, 8, Renderer.screenHeight - Renderer.panelHeight - 8);
        if (screenMode == 11)
        {
            g.setColor(0x000040);
            g.fillRect(8, 40, Renderer.screenWidth - 16, 120);
            Renderer.drawText(g, 0, 16, 48, 0, 8 << 24 | Renderer.screenWidth - 32, 0, 0);
        }
    }

    /**
     * HUD values are cached and read from the save only when screenFlags bit 2 asks.
     */
    private static void drawHud(Graphics g)
    {
        if ((screenFlags & 2) != 0)
        {
            screenFlags &= ~2;
            hudEnergy = Renderer.readShort(saveData, 2);
            hudLevel = saveData[1] & 0xff;
            // Save byte 1 is the level and the int at offset 5 is the experience.
            hudExp = Renderer.readInt(saveData, 5);
        }
        Renderer.drawFramedRect(g, 0xffffff, 0x400000, 4, 4, 82, 10, 1);
        g.setColor(0xff2020);
        // The max of 1 keeps a zero maximum from dividing by zero. For example, 15 of 30 energy
        // fills 40 of the 80 px.
        g.fillRect(5, 5, hudEnergy * 80 / Math.max(1, hero.maxEnergy), 8);
        Renderer.drawNumber(g, hudLevel, 92, 4, 2, -1, 0);
        Renderer.drawNumber(g, hudExp, 120, 4, 1, -1, 0);
        if (bossStats[3] != 0)
        {
            Renderer.drawFramedRect(g, 0xffffff, 0x404000, 4, Renderer.screenHeight - 14, 162, 10, 1);
            g.setColor(0xffc000);
            // Negative boss energy draws as an empty bar.
            g.fillRect(5, Renderer.screenHeight - 13, Math.max(0, bossStats[2]) * 160 / bossStats[3], 8);
        }
    }

    // ---------------------------------------------------------------- units

    /**
     * Takes a free unit slot for a unit of kind 1, 2 (enemy), 3 (object) or
     * an effect of kind 4, 7 or 14; placed is true for the map's own units.
     * Returns the slot, or -1 when none is free.
     */
    static int spawnUnit(int x, int y, int kind, int depth, int type, int target, boolean placed)
    {
        // Slot 0 is never used; the first inactive slot of 1..12 is taken.
        for (int i = 1; i < 13; i++)
        {
            Creature unit = (Creature) units[i];
            if ((unit.state & 0x10) != 0)
                continue;
            // Only enemies the game spawns count toward the end of an encounter.
            summoned[i] = !placed && kind < 3;
            // The slot may have played another sprite: start from no animation.
            unit.onToggle(false);
            // Effects take the slot and return at once, with no energy or depth set.
            if (kind > 3)
            {
                unit.spawn(kind, x, y, depth, type, target);
                return i;
            }
            if (type == -1)
                type = 0;
            // Each type has 13 shorts in enemyTypes, and entry 9 is its level; level 5 gives 40.
            // Objects get -1.
            unit.maxHealth = kind == 3 ? -1 : levelEnergy(enemyTypes[type * 13 + 9]);
            // Holds the placement index, or -1, which markUnitGone skips.
            unit.stateIndex = target;
            unit.applyParams(x, y, kind, type, target, false);
            unit.depth = Renderer.layerDeltaY(0, y >> 8);
            sortUnits();
            return i;
        }
        return -1;
    }

    /** Active enemies that the game spawned. */
    static int countUnits()
    {
        int count = 0;
        for (int i = 1; i < 13; i++)
            if (summoned[i] && (units[i].state & 0x10) != 0)
                count++;
        return count;
    }

    static void removeUnit(int index, Creature unit)
    {
        if (unit != null)
            summoned[unit.spawnSlot] = false;
    }

    static void markUnitGone(Creature unit)
    {
        if (unit.stateIndex >= 0)
            unitState[unit.stateIndex] |= 0x10;
    }

    static void loadUnitImage(int kind, int slot, int resourceSlot)
    {
        units[slot].data = (byte[]) Renderer.getResource(resourceSlot);
    }

    /** Updates the active units and their draw positions for this frame's camera. */
    static void updateUnits()
    {
        // The hero's fixed position includes the map offset; the units' positions do not.
        hero.fixedPosX = (mapOffsetX << 8) + Renderer.toLayerFixedX(0, hero.scrollX);
        hero.fixedPosY = (mapOffsetY << 8) + Renderer.toLayerFixedY(0, hero.scrollY);
        // A hold that is not "once" lasts until holdUnits is called with on false. Draw positions
        // still follow the camera meanwhile.
        boolean held = holdFrames > 0;
        if (held && holdOnce)
            holdFrames--;
        for (int i = 1; i < 13; i++)
        {
            Creature unit = (Creature) units[i];
            if ((unit.state & 0x10) == 0)
                continue;
            if (!held)
                unit.update();
            unit.fixedPosX = Renderer.toLayerFixedX(0, unit.scrollX);
            unit.fixedPosY = Renderer.toLayerFixedY(0, unit.scrollY);
        }
    }

    /** Keeps order[] sorted by depth. */
    static void sortUnits()
    {
        // Insertion sort from slot order, so equal depths keep slot order.
        for (int i = 0; i < 12; i++)
            order[i] = 1 + i;
        for (int i = 1; i < 12; i++)
            for (int j = i; j > 0 && ((Creature) units[order[j - 1]]).depth > ((Creature) units[order[j]]).depth; j--)
            {
                int swap = order[j];
                order[j] = order[j - 1];
                order[j - 1] = swap;
            }
    }

    static boolean isPlayerIdle()
    {
        return hero.loopMode == 0 && (screenFlags & 0x80) == 0;
    }

    /** Table 0: a text id, or -2 when that text is not shipped. */
    static int findSlot(int table, int id)
    {
        // -2 marks a text id with no resource in the jar.
        return table == 0 && ResourceUtil.openReader(id) == null ? -2 : id;
    }

    // ---------------------------------------------------------------- exits and defeat

    /**
     * Exit rect id: sends the hero to checkpoint id & 0x1ff on map
     * (id & 0x1ff) >> 4. False when the transfer starts.
     */
    static boolean enterExit(int id)
    {
        // A transfer already waiting keeps the first exit; true tells the caller that none
        // started.
        if (pendingStage != 0)
            return true;
        saveData[28] = (byte) (id & 0x1ff);
        // For example, id 0x35 is checkpoint 53 on map 3, which is stage 15. Start on the title
        // reads this map byte.
        saveData[13] = (byte) ((id & 0x1ff) >> 4);
        exitId = id;
        pendingStage = 12 + saveData[13];
        return false;
    }

    /** The hero is defeated: back to the title after a short while. */
    static void startDefeat()
    {
        // A second call while counting does not restart the 40 frames.
        if (defeatCount == 0)
            defeatCount = 40;
    }

    // ---------------------------------------------------------------- formulas

    /** Damage: at least 1. */
    static int damageFor(int level, int power, int defence, int scale)
    {
        // For example, level 3, power 5, defence 10 and scale 8 give 0, which is raised to 1.
        return Math.max(1, power + level - defence + scale / 4);
    }

    /** Total experience for the next level. */
    static int levelExperience(int level)
    {
        // Level 4 needs 800.
        return 50 * level * level;
    }

    /** Maximum energy at a level. */
    static int levelEnergy(int level)
    {
        // Level 5 gives 40.
        return 20 + 4 * level;
    }

    /** Money, an int at save offset 88. */
    static void addMoney(int amount)
    {
        Renderer.writeInt(saveData, 88, Renderer.readInt(saveData, 88) + amount);
    }

    // ---------------------------------------------------------------- effects, camera, sound

    /** A short-lived particle at pixel (x, y): type 2 dust, 0 a hit spark showing value hits. */
    static void spawnEffect(int value, int x, int y, int style, int width, int height, int type)
    {
        for (int i = 0; i < particles.length; i += 5)
            if (particles[i + 2] <= 0)
            {
                particles[i] = x;
                particles[i + 1] = y;
                // A particle lasts 8 frames. When all 16 slots are busy, the effect is dropped.
                particles[i + 2] = 8;
                particles[i + 3] = type;
                particles[i + 4] = value;
                return;
            }
    }

    /** Shakes the screen along the given axes for frames frames. */
    static void shakeScreen(boolean alongX, boolean alongY, int frames)
    {
        shakeX = alongX;
        shakeY = alongY;
        shakeFrames = frames;
    }

    /** Holds the units for frames frames (hit-stop); once ends it by itself. */
    static void holdUnits(boolean on, int frames, boolean once)
    {
        // Passing on as false ends the hold at once.
        holdFrames = on ? frames : 0;
        holdOnce = once;
    }

    /** Centres the camera on (x, y), 8.8 map coordinates. */
    static void updateCamera(int x, int y, int width, int height, boolean center, boolean clamp)
    {
        Renderer.placeLayer(0, x >> 8, y >> 8, !center, clamp);
    }

    /** Opens tab 0, the info tab, with a fresh state. */
    static void selectTab(int tab)
    {
        tabState = 0;
    }

    static void playSfx(int id)
    {
        ResourceUtil.play(id, false);
    }

    /** The discovery jingle. */
    static void playJingle()
    {
        ResourceUtil.play(245, false);
    }

    /** Music: track at volume; volume 0 stops it. */
    static void playMusic(int track, int volume)
    {
        if (volume == 0)
            ResourceUtil.stopSound(true);
        else
            ResourceUtil.play(246 + track, true);
    }
}
