/*
 * Runs each enemy or effect unit as a small state machine that GameScreen drives one frame at a
 * time. applyParams fills the shared unitValues buffer and calls onLoad, which copies the unit's
 * table rows. It then loads the image and calls resetMovement, which picks the first loopMode
 * (idle, walk or slide back to grid). update then runs physics, the loopMode switch, awareness of
 * the hero or of other units, and walking, while takeDamage, die and chooseAction switch modes
 * from outside or inside that loop. spawn sets up short-lived effect kinds instead. paint draws
 * the unit, its marker and its overlay, and the units share state through GameScreen statics, the
 * hero object and the bits of state.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Enemy or effect unit driven by a per-frame loopMode state machine. Positions are 8.8 fixed point
 * (256 = one pixel). The per-type tables are indexed by typeId with strides of 13 (enemyTypes), 5
 * (enemyParams), 4 (enemyStats) and 2 (objectFlags).
 */
final class Creature extends SpriteAnim {

    /**
     * Index into spriteSlots and into the spriteTable pairs; spawn always sets it to 3, and onLoad
     * takes it from column 0 of the type row.
     */
    int imageIndex;
    /**
     * Row number into the per-type tables; every table read multiplies it by that table's stride.
     */
    int typeId;
    int targetId;
    /**
     * Start of this type's eight animation slots in animSlots, already offset by 9; slot 0 idle, 1
     * walk, 2 hurt, 4, 5 attack, 6 summon and 7 death are chosen by updateSprite.
     */
    int baseIndex;
    /**
     * Offset into animSlots where a direction 0..3 maps to a mirror value; 0 for kind 3, 12 times
     * column 9 for kind 1, and -1 for kind 2.
     */
    int animBase;
    /**
     * Heading 0..3; mode = 1 << direction, and walking reads mode bit 1 as up, 2 as right, 4 as
     * down and 8 as left, so 0 up, 1 right, 2 down, 3 left.
     */
    int direction;
    int flags2;
    int extraFlags;
    /**
     * Frame count that counter2 must reach before modes 13 and 18 finish; set to 48 or 6 by the
     * death code.
     */
    int waitLimit;
    /**
     * Countdown of remaining steps, used for the four-step slides of modes 12 and 19 and for the
     * tiles left to walk in mode 2.
     */
    int stepCount;
    int maxHealth;
    /**
     * Frame counter for modes 13 and 18; it is also passed as the first argument of spawnEffect in
     * takeDamage, and it is reset to 0 when stun ends.
     */
    int counter2;
    /**
     * Frames left before the unit may attack or summon; set to 16 times column 10 after each
     * action and counted down only while idle.
     */
    int cooldown;
    /**
     * Knockback and push velocity in 8.8 units; moveWithCollision caps it at 5376, that is 21
     * pixels per frame.
     */
    int velX;
    int velY;
    /**
     * Blocked-direction mask from Renderer.cellNeighborMask, refreshed each time chooseDirection
     * runs.
     */
    int terrainBits;
    /**
     * Travel left before the next tile decision, in 8.8 units; chooseDirection sets it to one tile
     * height and walking subtracts the speed each frame.
     */
    int moveRange;
    int depth;
    /**
     * Upward speed used by applyGravity; positive values lift the unit, and every call lowers it
     * by 128 or 256.
     */
    int verticalSpeed;
    /**
     * Stun frames while positive, counted down in update; negative values count up to 0 with the
     * unit unfrozen.
     */
    int stateTimer;
    /**
     * animSlots index, minus 9, of the overlay animation; -1 means no overlay is drawn, as in the
     * death mode.
     */
    int effectOffset;
    SpriteAnim overlay = new SpriteAnim();
    
    /**
     * Column 0 of the unit's four-entry enemyStats row.
     */
    public static int getDefence(Creature unit) {
        return GameScreen.enemyStats[unit.typeId * 4];
    }

    /**
     * The unit keeps its slot in spawnSlot; spawn, applyParams and the boss record pass it back to
     * GameScreen.
     */
    Creature(int spawnIndex) {
        spawnSlot = spawnIndex;
    }

    /**
     * Stops the unit and frees both animations; the overlay is dropped for good, which is why
     * onToggle and other code test it for null.
     */
    public final void onUpdate() {
        clearFlags();
        release();
        if (overlay != null) {
            overlay.release();
            overlay = null;
        }
    }

    /**
     * Rewinds both animations to frame 0. When deep is true it also drops their data references so
     * they must be reloaded.
     */
    public final void onToggle(boolean deep) {
        // Clearing first removes state bit 0x10, so update and paint skip the unit while its data
        // may be missing.
        clearFlags();
        reset(0);
        if (deep) {
            data = null;
        }
        if (overlay != null) {
            overlay.reset(0);
            if (deep) {
                overlay.data = null;
            }
        }
    }

    public final void resetState() {
        // Type flags are wiped as well, so a reused slot does not keep the flags of its last type.
        super.resetState();
        kind = 0;
        flags2 = 0;
        extraFlags = 0;
    }

    /**
     * values holds {x, y, kind, type, target}. kind decides which type table fills the unit: 3
     * uses enemyParams and objectFlags, 1 or 2 use enemyTypes and enemyStats. Any other kind keeps the
     * previous imageIndex.
     */
    public final void onLoad(int[] values) {
        scrollX = values[0];
        scrollY = values[1];
        // The kind is narrowed to a byte, so the kind comparisons below see the low 8 bits only.
        kind = (byte) values[2];
        typeId = values[3];
        targetId = values[4];
        // Value 17 sets bit 0x10, which update and paint require, plus bit 0x1, and wipes every
        // other state bit.
        state = 17;
        // A target of -1 means the unit has no unitState entry. Bit 0x400 stops die and
        // updateState from writing to unitState[stateIndex].
        if (targetId == -1) {
            state |= 0x400;
            stateIndex = -1;
        }
        flags2 = 0;
        extraFlags = 0;
        if (kind == 3) {
            imageIndex = GameScreen.enemyParams[typeId * 5];
            flags2 = GameScreen.objectFlags[typeId * 2];
            extraFlags = GameScreen.objectFlags[typeId * 2 + 1];
            // Masking with -64 keeps the timer's upper bits and replaces the low six with the
            // table value; for example timer 0x1C5 and value 0x12 give 0x1D2.
            timer = timer & -64 | GameScreen.enemyParams[typeId * 5 + 2];
            animBase = 0;
        } else if (kind == 1 || kind == 2) {
            imageIndex = GameScreen.enemyTypes[typeId * 13];
            // The table holds cooldown in units of 16 frames, so a value of 3 gives 48 frames.
            cooldown = GameScreen.enemyTypes[typeId * 13 + 10] * 16;
            // The +9 skips the first nine animSlots entries. updateSprite adds slot numbers 0..7
            // to this base.
            baseIndex = GameScreen.enemyTypes[typeId * 13 + 1] + 9;
            flags2 = GameScreen.enemyStats[typeId * 4 + 3];
            extraFlags = GameScreen.enemyStats[typeId * 4 + 2];
            timer = timer & -64 | GameScreen.enemyTypes[typeId * 13 + 11];
            // Column 12 is the family; any family other than -1 gets an overlay animation read
            // from spriteSlots[2].
            if (GameScreen.enemyTypes[typeId * 13 + 12] != -1) {
                overlay.data = (byte[]) Renderer.getResource(GameScreen.spriteSlots[2]);
                overlay.reset(0xffff0000);
            }
            // For kind 1 with column 9 equal to 2, animBase becomes 24, so direction d reads
            // animSlots[24 + d].
            animBase = kind != 2 ? 12 * GameScreen.enemyTypes[typeId * 13 + 9] : -1;
            // Clearing bit 4 lets animations advance again, since drawChild only steps frames
            // while bits 2 and 4 are clear.
            state &= ~4;
        }
        // Health is refilled from maxHealth, which onLoad keeps from whatever was stored before.
        health = maxHealth;
        direction = 2;
    }

    public final void clearFlags() {
        // Bit 0x10 is the active bit, so this removes the unit from update and paint; the low
        // timer bits, including the 0x10 cell marker bit, go too, while the map cell itself is
        // left as it is.
        state &= ~0x10;
        loopMode = 0;
        timer &= ~0x3f;
    }

    /**
     * toEffect true turns the unit into a kind-7 effect at its own position. alert may raise a
     * one-time alert.
     */
    public final void updateState(boolean toEffect, boolean alert) {
        // Only units with a unitState entry, meaning not flagged 0x400, are reported gone.
        if ((state & 0x400) == 0) {
            GameScreen.markUnitGone(this);
        }
        // screenFlags bit 0x800000 is set by sendAlert and cleared only by mode 10, so a second
        // alert waits until that retreat ends; units flagged 2 in flags2 never alert.
        if (alert && (GameScreen.screenFlags & 0x800000) == 0 && (kind == 1 || kind == 3) && (flags2 & 2) == 0 && typeId != 36) {
            sendAlert();
        }
        if (toEffect) {
            spawn(7, scrollX, scrollY, -1, 0, 0);
        } else {
            clearFlags();
        }
    }

    /**
     * A family index is passed on only if its saveData entry is zero, or on two of every three
     * frames. When it is passed, state bit 0x80000 is set, which blocks later alerts and hides the
     * overlay in paint.
     */
    public final void sendAlert() {
        short family = -1;
        if (kind == 1 && (state & 0x80000) == 0) {
            family = GameScreen.enemyTypes[typeId * 13 + 12];
        }
        // Example: family 2 reads saveData[41]; when that is nonzero, frameTick 7 gives 7 % 3 = 1
        // and the family is still passed, while frameTick 9 gives 0 and it is dropped.
        if (family != -1 && (GameScreen.saveData[39 + family] == 0 || Renderer.frameTick % 3 != 0)) {
            state |= 0x80000;
        } else {
            family = -1;
        }
        // The alert itself is a new kind-3 unit at this unit's position, carrying the family or
        // -1.
        GameScreen.spawnUnit(scrollX, scrollY, 3, -1, family, -1, false);
        GameScreen.screenFlags |= 0x800000;
    }

    /**
     * Ends the current mode and picks the next. Kind 3 restarts its idle animation. A living kind
     * 1 or 2 slides back to the tile grid (mode 19), starts walking (mode 2) if bit 0x8000 asked
     * for it, or otherwise idles (mode 1). A dying unit re-enters die. The cell marker and the
     * cached layer position are refreshed at the end.
     */
    private void resetMovement() {
        counter = 0;
        loopMode = 0;
        state &= ~0x20;
        if (kind == 3) {
            short animSlot;
            if ((animSlot = GameScreen.enemyParams[typeId * 5 + 1]) != -1) {
                // Bit 4 is cleared so the new animation is not left frozen from a stun.
                state &= ~4;
                selectAnim(GameScreen.animSlots[animSlot + 9]);
            }
        } else if (kind == 1 || kind == 2) {
            // Bit 0x40000 is set by die, so dead units never pick a movement mode here.
            if ((state & 0x40000) == 0) {
                if ((flags2 & 4) != 0 && (scrollX != Renderer.snapToTileX(0, scrollX) || scrollY != Renderer.snapToTileY(0, scrollY))) {
                    // slide back onto the tile grid
                    loopMode = 19;
                    // Example: a unit 1024 units past its snapped X gets speedX 256, and mode 19
                    // subtracts that over stepCount 4 steps, which removes exactly 1024 before the
                    // final snap.
                    speedX = scrollX - Renderer.snapToTileX(0, scrollX) >> 2;
                    speedY = scrollY - Renderer.snapToTileY(0, scrollY) >> 2;
                    stepCount = 4;
                } else if ((flags2 & 4) != 0 && (state & 0x8000) != 0) {
                    loopMode = 2;
                    // Example: column 7 equal to 3 gives a start speed of 512, or 1536 for an
                    // aware unit with bit 0x40; mode 2 recomputes the speed from column 7 every
                    // frame after this.
                    speedY = speedX = GameScreen.enemyTypes[typeId * 13 + 7] - 1 << 8;
                    if ((state & 0x40) != 0) {
                        speedX += 1024;
                        speedY += 1024;
                    }
                    int rnd = ResourceUtil.random.nextInt() & 0xff;
                    // rnd % 4 * 4 picks one of four 4-byte direction orders in directionOrders.
                    chooseDirection(rnd % 4 * 4, rnd, direction);
                    // The walk request is consumed here, so the next resetMovement idles again
                    // unless update sets bit 0x8000 once more.
                    state &= ~0x8000;
                } else {
                    loopMode = 1;
                    // The idle wait always lasts at least the remaining cooldown, up to 16 frames
                    // more.
                    counter = Renderer.randomInRange(cooldown, cooldown + 16);
                    stepCount = Renderer.randomInRange(2, 6);
                }
                updateSprite();
            } else {
                die();
            }
        }
        // Types with timer bit 0x10 claim their map cell with value 1; die and push write 0 back
        // when the unit leaves it.
        if ((timer & 0x10) != 0 && (state & 0x40000) == 0) {
            Renderer.setCell(0, Renderer.snapToTileX(0, scrollX), Renderer.snapToTileY(0, scrollY), (byte) 1);
        }
        // Both fixed positions are recomputed after any move, so later drawing uses the new map
        // position.
        fixedPosX = Renderer.toLayerFixedX(0, scrollX);
        fixedPosY = Renderer.toLayerFixedY(0, scrollY);
    }

    /**
     * Reuses the unit as a short effect of the given kind at (x, y). Kind 4 plays animSlots[45 +
     * frame] in mode 7, and every other kind plays animation 116 in mode 8. Both face away when
     * the hero's facing is 3. The type tables are not read and imageIndex is fixed at 3.
     */
    public final void spawn(int kind, int x, int y, int depthIn, int frame, int extra) {
        imageIndex = -1;
        this.kind = kind;
        scrollX = x;
        scrollY = y;
        // Writing 17 drops every earlier state bit, including dying, aware and the 0x400 no-entry
        // bit.
        state = 17;
        stateTimer = 0;
        flags2 = 0;
        extraFlags = 0;
        short anim;
        int mirrorMode;
        if (kind == 4) {
            loopMode = 7;
            imageIndex = 3;
            anim = GameScreen.animSlots[36 + frame + 9];
            mirrorMode = GameScreen.hero.facing == 3 ? 2 : 0;
        } else {
            loopMode = 8;
            imageIndex = 3;
            anim = 116;
            mirrorMode = GameScreen.hero.facing == 3 ? 2 : 0;
        }
        GameScreen.loadUnitImage(kind, spawnSlot, GameScreen.spriteSlots[imageIndex]);
        fixedPosX = Renderer.toLayerFixedX(0, scrollX);
        fixedPosY = Renderer.toLayerFixedY(0, scrollY);
        // Clears the low 6 timer bits.
        timer &= -64;
        // Rewinds the animation before a new one is chosen below.
        reset(0xffff0000);
        if ((state & 0x1000) != 0) {
            updateSprite();
        } else {
            state &= ~4;
            // Mirror mode 2 is paired with heading bit 8, so a hero facing 3 gets a flipped
            // effect.
            if (mirrorMode == 0) {
                setMode((byte) 0, (byte) 0);
            } else {
                setMode((byte) 8, (byte) 2);
            }
            selectAnim(anim);
        }
        // depthIn of -1 means the depth is computed from scrollY.
        depth = depthIn != -1 ? depthIn : updateDepth();
    }

    /**
     * Loads a new type in place through the shared unitValues buffer. This overwrites
     * unitValues[0..4]. It always returns true.
     */
    public final boolean applyParams(int x, int y, int kind, int type, int target, boolean reload) {
        stateTimer = 0;
        GameScreen.unitValues[0] = x;
        GameScreen.unitValues[1] = y;
        GameScreen.unitValues[2] = kind;
        GameScreen.unitValues[3] = type;
        GameScreen.unitValues[4] = target;
        onLoad(GameScreen.unitValues);
        // Entry pairs in spriteTable hold the image id first and the palette id second for each
        // imageIndex.
        short paletteId = GameScreen.spriteTable[imageIndex * 2 + 1];
        if (reload) {
            // With reload the image slot is fetched again through acquireResource before it is
            // bound; without it the slot already cached in spriteSlots is reused.
            short imageId = GameScreen.spriteTable[imageIndex * 2];
            GameScreen.spriteSlots[imageIndex] = Renderer.acquireResource(imageId, paletteId, 3);
        }
        GameScreen.loadUnitImage(kind, spawnSlot, GameScreen.spriteSlots[imageIndex]);
        // Picks the first movement mode for the new type, so applyParams leaves the unit ready for
        // update.
        resetMovement();
        return true;
    }

    /**
     * Starts the death sequence. It marks the unitState entry, frees the claimed cell, launches
     * the unit up by 2560 and sideways by 5376 in the hero's facing direction (right when facing
     * is 1), and enters mode 20, which update finishes.
     */
    public final void die() {
        if ((state & 0x400) == 0) {
            GameScreen.unitState[stateIndex] |= 0x10;
        }
        if ((timer & 0x10) != 0) {
            Renderer.setCell(0, Renderer.snapToTileX(0, scrollX), Renderer.snapToTileY(0, scrollY), (byte) 0);
        }
        verticalSpeed += 2560;
        timer &= ~0x3f;
        velX = GameScreen.hero.facing == 1 ? 5376 : -5376;
        // A dying unit at least as strong as the tracked boss clears bossStats[3], so the next
        // damaged unit can take over the record.
        if (maxHealth >= GameScreen.bossStats[3]) {
            GameScreen.bossStats[3] = 0;
        }
        // Bit 0x40000 marks the unit dead; update skips physics for it and resetMovement sends it
        // back here.
        state |= 0x40000;
        stepCount = 0;
        GameScreen.screenFlags |= 0x4000000;
        loopMode = 20;
        updateSprite();
    }

    /**
     * Applies one hit. It returns false only for units whose maxHealth is -1 and true otherwise.
     * It spawns a hit effect, lowers and clamps health, updates the boss record, then either dies,
     * gets pushed a tile (flags2 bit 0x10000), or is knocked back (flags2 bit 8) when knockback is
     * asked for.
     */
    public final boolean takeDamage(int damage, boolean knockback, int power, int extra) {
        // The random sequence moves one step per call, even when the hit is ignored.
        ResourceUtil.random.nextInt();
        if (maxHealth == -1) {
            return false;
        }
        // Centre of the box held in coords[0..3], halved with a shift.
        int centerX = coords[0] + coords[2] >> 1;
        int centerY = coords[1] + coords[3] >> 1;
        // The effect sits 32 pixels (8192 units) above the unit's centre, converted to pixels by
        // the shift.
        GameScreen.spawnEffect(counter2, scrollX + centerX + fixedX >> 8, scrollY + centerY + fixedY - 8192 >> 8, power, maxX >> 2, maxY >> 2, 0);
        // In this branch health is untouched and only the hit counter in saveData[30] rises; with
        // positive damage the counter below rises again, so it goes up by 2.
        if ((GameScreen.saveData[27] & 0xff) == 198 || (flags2 & 0x800000) != 0) {
            GameScreen.saveData[30]++;
        } else {
            health -= damage;
        }
        // Keeps health within 0..maxHealth. A negative damage value heals, but only up to
        // maxHealth.
        if (health < 0) {
            health = 0;
        } else if (health > maxHealth) {
            health = maxHealth;
        }
        // The first damaged unit takes the record whenever bossStats[3] is 0 or less than its
        // maxHealth; extraFlags bit 4 keeps a unit out of it.
        if (maxHealth >= GameScreen.bossStats[3] && (extraFlags & 4) == 0) {
            GameScreen.screenFlags |= 2;
            GameScreen.bossStats[0] = (short) spawnSlot;
            GameScreen.bossStats[1] = (short) baseIndex;
            GameScreen.bossStats[2] = (short) health;
            GameScreen.bossStats[3] = (short) maxHealth;
        }
        if (damage > 0) {
            GameScreen.saveData[30]++;
        }
        if (health <= 0) {
            die();
        } else if ((flags2 & 0x10000) != 0) {
            // The push only happens while loopMode has neither bit 4 nor bit 8, for example in
            // modes 1 and 2 but not during a running push in mode 12.
            if ((loopMode & 0xc) == 0) {
                push(GameScreen.hero.facing);
            }
        } else if (knockback && (flags2 & 8) != 0 && (state & 0x20) == 0) {
            // Bit 0x20 marks an active knockback, so a second hit cannot stack speed until
            // moveWithCollision reports the stop in update.
            state |= 0x20;
            velX += GameScreen.hero.facing != 3 ? 2560 : -2560;
        }
        return true;
    }

    /**
     * Shoves the unit one tile sideways. velX is first set to a full tile width in 8.8, right for
     * every facing except 3. If the target cell is free, the cell marker moves and mode 12 runs
     * four quarter steps; for a 16-pixel tile that is 4096 split into four steps of 1024.
     */
    private void push(int dir) {
        velY = 0;
        velX = 0;
        velX = dir != 3 ? Renderer.layerData[6] << 8 : -(Renderer.layerData[6] << 8);
        // Movement is cancelled when the target cell reports any flags, and only the sprite is
        // refreshed.
        if (Renderer.getCellFlags(0, scrollX + velX, scrollY + velY) == 0) {
            int tileX = Renderer.snapToTileX(0, scrollX);
            int tileY = Renderer.snapToTileY(0, scrollY);
            Renderer.setCell(0, tileX, tileY, (byte) 0);
            Renderer.setCell(0, tileX + velX, tileY + velY, (byte) 1);
            loopMode = 12;
            stepCount = 4;
            velX >>= 2;
            velY >>= 2;
        }
        updateSprite();
    }

    /**
     * Mode 10 flies the unit toward a point 48 pixels above the hero, starting at speed 3072 and
     * gaining 256 each frame.
     */
    public final void startRetreat() {
        timer &= ~0x3f;
        speedX = 3072;
        loopMode = 10;
    }

    /**
     * Per-frame step; it always returns 0. Inactive units, and units with state bit 2, do nothing.
     * The order is fixed: frame-triggered hits, transforms, then falling, bounce and stun physics,
     * knockback, the loopMode switch (several cases return early), kind-3 frame hold, target
     * awareness, idle and walk logic, and finally depth.
     */
    public final int update() {
        // One random byte per frame is shared by chooseAction and chooseDirection.
        int rnd = ResourceUtil.random.nextInt() & 0xff;
        if ((state & 0x10) != 0 && (state & 2) == 0) {
            // Frame flag bit 4 marks animation frames that deal a type 5 hit check against the
            // hero.
            if ((flags2 & 0x1000000) != 0 && (frameFlags & 4) != 0) {
                fireEffect(5);
            }
            // The shake fires when the frame tick equals byte 2 of frameDelay, which is the
            // trigger frame of the current animation.
            if ((flags2 & 2) != 0 && (frameDelay >> 16 & 0xff) == frameTick) {
                GameScreen.shakeScreen(true, true, 4);
            }
            if ((extraFlags & 1) != 0) {
                fireEffect(6);
            }
            // Units with extraFlags bit 1 lose it again after a random number of frames.
            if ((extraFlags & 1) != 0 && Renderer.randomInRange(0, 256) == 0) {
                extraFlags &= ~1;
            }
            if ((extraFlags & 0x400) != 0 && stateTimer > 2) {
                stateTimer = 2;
            }
            // A unit flagged 0x100000 transforms when its animation ends, into the column-2 type
            // if one exists, else into a kind-14 effect if flagged 0x200000, else it is removed.
            if ((flags2 & 0x100000) != 0 && (flags & 1) != 0) {
                if ((state & 0x400) == 0) {
                    GameScreen.unitState[stateIndex] |= 0x10;
                }
                stateTimer = 0;
                if (GameScreen.enemyTypes[typeId * 13 + 2] != -1) {
                    applyParams(scrollX, scrollY, 1, GameScreen.enemyTypes[typeId * 13 + 2], targetId, false);
                } else if ((flags2 & 0x200000) != 0) {
                    spawn(14, scrollX, scrollY, -1, 0, 0);
                } else {
                    updateState(false, false);
                }
            }
            // Physics runs only for living units that are not push blocks (flags2 bit 0x10000).
            if ((state & 0x40000) == 0 && (flags2 & 0x10000) == 0) {
                if (((state & 0x400000) != 0 || (state & 0x200000) != 0) && GameScreen.animSlots[baseIndex + 2] != -1 && loopMode != 3) {
                    loopMode = 3;
                    updateSprite();
                    state |= 4;
                }
                // Bit 0x400000 means falling; the method returns early every airborne frame, and
                // on landing a quarter of the speed is turned around into a bounce, for example
                // -2048 becomes 512.
                if ((state & 0x400000) != 0) {
                    if (!applyGravity()) {
                        return 0;
                    }
                    fireEffect(6);
                    verticalSpeed = -verticalSpeed >> 2;
                    state |= 0x200000;
                    // The mask clears bit 0x400000, so the unit moves from falling to the bounce
                    // phase.
                    state &= 0xffbfffff;
                } else if ((state & 0x200000) != 0) {
                    if (!applyGravity()) {
                        // A flagged 0x10000000 unit keeps running the rest of update while
                        // airborne; others shake and freeze.
                        if ((flags2 & 0x10000000) == 0) {
                            shake();
                            state |= 4;
                            return 0;
                        }
                    } else {
                        state &= ~0x200000;
                    }
                } else {
                    // Stun is capped at 24 frames, shows the hurt animation, shakes, and does not
                    // count down during mode 13.
                    if (stateTimer > 0) {
                        if (stateTimer > 24) {
                            stateTimer = 24;
                        }
                        if (GameScreen.animSlots[baseIndex + 2] != -1 && loopMode != 3 && loopMode != 22) {
                            loopMode = 3;
                            updateSprite();
                        }
                        if ((flags2 & 0x10000000) == 0) {
                            shake();
                            state |= 4;
                        }
                        if (loopMode != 13) {
                            stateTimer--;
                            if (stateTimer == 0) {
                                counter2 = 0;
                                state &= ~4;
                            }
                        }
                    } else {
                        // With no stun the shake offset is dropped, and a negative timer climbs
                        // back to 0.
                        fixedX = 0;
                        counter2 = 0;
                        if (stateTimer < 0) {
                            ++stateTimer;
                            state &= ~4;
                        }
                    }
                }
                // Knockback slides on until moveWithCollision reports that the velocity has died
                // out, then movement restarts.
                if ((state & 0x20) != 0 && moveWithCollision()) {
                    state &= ~0x20;
                    resetMovement();
                }
            }
            switch (loopMode) {
                case 3:
                case 22:
                    // Hurt modes end only once the stun timer has run out.
                    if (stateTimer <= 0) {
                        resetMovement();
                    }
                    break;

                case 4:
                    if ((extraFlags & 0x40) != 0) {
                        fireEffect(6);
                    }
                    // The attack ends with its animation unless flags2 bit 0x40000000 is set.
                    if ((flags & 1) != 0 && (flags2 & 0x40000000) == 0) {
                        resetMovement();
                    }
                    break;

                case 6:
                    // screenFlags bit 0x40000 tracks whether the unit now summoning has flags2 bit
                    // 2.
                    GameScreen.screenFlags = (flags2 & 2) != 0 ? GameScreen.screenFlags | 0x40000 : GameScreen.screenFlags & 0xfffbffff;
                    if ((flags & 1) != 0) {
                        // Units flagged 0x40000000 vanish after one summon; bit 0x20000 also
                        // blocks chooseAction from picking summon again.
                        if ((flags2 & 0x40000000) != 0) {
                            state |= 0x20000;
                            updateState(false, false);
                        }
                        resetMovement();
                        break;
                    }
                    // Spawning happens on the trigger frame and only when not stunned, unless
                    // flags2 bit 0x10000000 is set.
                    if ((frameDelay >> 16 & 0xff) == frameTick && (stateTimer == 0 || (flags2 & 0x10000000) != 0)) {
                        attack();
                    }
                    break;

                case 7:
                    if ((flags & 1) != 0) {
                        clearFlags();
                    }
                    return 0;

                case 8:
                    if ((flags & 1) != 0) {
                        updateState(false, false);
                    }
                    break;

                case 10:
                    {
                        int targetX = GameScreen.hero.scrollX;
                        // The target lies 12288 units, that is 48 pixels, above the hero.
                        int targetY = GameScreen.hero.scrollY - 12288;
                        speedX += 256;
                        moveTowards(targetX, targetY, speedX);
                        // Reaching the height ends the retreat and clears the alert bit, so
                        // sendAlert may run again.
                        if (scrollY <= targetY) {
                            GameScreen.screenFlags &= 0xff7fffff;
                            clearFlags();
                        }
                        depth = 1028;
                        return 0;
                    }

                case 12:
                    scrollX += velX;
                    stepCount--;
                    if (stepCount <= 0) {
                        stepCount = 0;
                        velY = 0;
                        velX = 0;
                        resetMovement();
                    }
                    // Depth follows the new Y because this case returns before the common
                    // updateDepth call.
                    depth = Renderer.layerDeltaY(0, scrollY >> 8);
                    return 0;

                case 13:
                    // When the 48-frame limit is reached, die runs here and the mode 18 code below
                    // then also removes the unit and finishes it through updateState.
                    if (counter2 >= waitLimit) {
                        GameScreen.removeUnit(-1, this);
                        GameScreen.screenFlags &= 0xfffffeff;
                        GameScreen.hero.state &= ~2;
                        die();
                    }
                    // fall through
                case 18:
                    // Bit 0x1 is toggled each frame while the timer runs.
                    state ^= 1;
                    if (counter2 >= waitLimit) {
                        GameScreen.removeUnit(-1, this);
                        updateState(false, false);
                    } else {
                        // Until the limit the camera follows the unit's centre; the last argument
                        // is true only in mode 13.
                        GameScreen.updateCamera(scrollX + (coords[0] + coords[2] >> 1), scrollY + fixedY + (coords[1] + coords[3] >> 1), maxX, maxY, true, loopMode == 13);
                    }
                    counter2++;
                    return 0;

                case 19:
                    scrollX -= speedX;
                    scrollY -= speedY;
                    stepCount--;
                    if (stepCount <= 0) {
                        scrollX = Renderer.snapToTileX(0, scrollX);
                        scrollY = Renderer.snapToTileY(0, scrollY);
                        resetMovement();
                    }
                    break;

                case 20:
                    // The mirror is read from animSlots at index spriteDirection(), not offset by
                    // animBase.
                    mirror = (byte) GameScreen.animSlots[spriteDirection()];
                    stateTimer = 0;
                    state &= ~6;
                    if (GameScreen.screenMode != 9) {
                        // Experience equals column 9 of the type row and is not given in screen
                        // mode 9.
                        GameScreen.hero.gainExperience(GameScreen.enemyTypes[typeId * 13 + 9]);
                    }
                    if ((flags2 & 2) != 0) {
                        // screenFlags bit 0x100 is set just after, so the sweep over slots 1..12
                        // runs once; it kills every other active unit of kind 1, 10 or 11 without
                        // extraFlags bit 0x40.
                        if ((GameScreen.screenFlags & 0x100) == 0 && (flags2 & 2) != 0) {
                            for (int i = 0; i < 12; i++) {
                                Creature unit;
                                if ((unit = (Creature) GameScreen.units[1 + i]) != this && (unit.state & 0x10) != 0 && (unit.extraFlags & 0x40) == 0 && (unit.kind == 1 || unit.kind == 10 || unit.kind == 11)) {
                                    GameScreen.removeUnit(-1, null);
                                    unit.die();
                                }
                            }
                        }
                        GameScreen.screenFlags |= 0x100;
                        GameScreen.hero.state |= 2;
                        timer &= ~0x3f;
                        loopMode = 13;
                        counter = 0;
                        counter2 = 1;
                        waitLimit = 48;
                        state |= 4;
                        GameScreen.playMusic(0, 0);
                    } else if ((flags2 & 0x40000) == 0 && (state & 0x200000) == 0 && (state & 0x400000) == 0) {
                        // A death effect of kind 4 is spawned every second frame at the
                        // coords[12..13] point.
                        if ((Renderer.frameTick & 1) == 0) {
                            GameScreen.spawnUnit(scrollX + coords[12], scrollY + coords[13] + fixedY, 4, 1028, 1, mirror, false);
                        }
                        moveWithCollision();
                        velY = 0;
                        GameScreen.removeUnit(-1, this);
                        // When applyGravity reports landing, the unit becomes a kind-7 effect and
                        // may raise an alert.
                        if (applyGravity()) {
                            updateState(true, true);
                        }
                    } else {
                        loopMode = 18;
                        counter = 0;
                        counter2 = 1;
                        waitLimit = 6;
                        state |= 4;
                        // Airborne deaths go to mode 18 for 6 frames with an upward launch of
                        // 4608.
                        verticalSpeed = 4608;
                    }
                    return 0;

                case 21:
                    if (stateTimer == 0) {
                        fixedX = 0;
                        // Units with extraFlags bit 0x20 choose an action as soon as the stun ends
                        // instead of resetting.
                        if ((extraFlags & 0x20) != 0) {
                            chooseAction(rnd);
                            state &= ~4;
                        } else {
                            resetMovement();
                        }
                    }
                    return 0;

                default:
                    break;
            }
            // Kind-3 effects with flags2 bit 0x8000 clear hold on their last frame when the
            // animation ends, as long as the animation has more than one frame.
            if (kind == 3 && (flags & 1) != 0 && (flags2 & 0x8000) == 0 && (data[base + 1] & 0xff) > 1) {
                // Stepping back one frame leaves the animation on its last frame.
                loadFrame(frameIndex - 1);
            }
            if (loopMode != 4 && (kind == 1 || kind == 2)) {
                SpriteAnim sprite = null;
                // Bits 0x100 (target near), 0x200 (may act) and 0x800000 (in range) are worked out
                // fresh each frame.
                state &= ~0x800300;
                if ((extraFlags & 0x40) != 0 || (extraFlags & 1) != 0) {
                    // nearest starts at the squared column-5 radius; with radius 40 a unit 30
                    // pixels across and 20 down gives 1300 < 1600 and is picked.
                    int nearest = GameScreen.enemyTypes[typeId * 13 + 5] * GameScreen.enemyTypes[typeId * 13 + 5];
                    for (int i = 0; i < 12; i++) {
                        Creature other;
                        // Only kind-1 units without extraFlags bit 0x40 that are not falling,
                        // bouncing, dying or flagged 0x10 in flags2 count as targets.
                        if ((other = (Creature) GameScreen.units[1 + i]) != this && (other.state & 0x10) != 0 && (other.kind != 1 || (other.extraFlags & 0x40) == 0) && other.kind == 1 && (other.state & 0x200000) == 0 && (other.state & 0x400000) == 0 && (other.state & 0x40000) == 0 && (other.flags2 & 0x10) == 0) {
                            int distX = Math.abs((scrollX >> 8) - (other.scrollX >> 8));
                            int distY = Math.abs((scrollY >> 8) - (other.scrollY >> 8));
                            int distSq = distX * distX + distY * distY;
                            if (distSq < GameScreen.enemyTypes[typeId * 13 + 5] * GameScreen.enemyTypes[typeId * 13 + 5] && distSq < nearest) {
                                nearest = distSq;
                                sprite = other;
                            }
                        }
                    }
                    if (sprite != null) {
                        setMode(mode, (byte) GameScreen.animSlots[animBase + directionTo(sprite.scrollX, sprite.scrollY)]);
                        if (effectOffset != -1 && GameScreen.enemyTypes[typeId * 13 + 12] != -1) {
                            overlay.setMode(mode, (byte) mirror);
                            overlay.selectAnim(GameScreen.animSlots[effectOffset + 9]);
                        }
                        state |= 0x100;
                        // The target's box coords[0..3] is tested for overlap against this unit's
                        // reach box coords[4..7].
                        if (sprite.scrollX + sprite.coords[2] >= scrollX + coords[4] && sprite.scrollY + sprite.coords[3] >= scrollY + coords[5] && sprite.scrollX + sprite.coords[0] <= scrollX + coords[6] && sprite.scrollY + sprite.coords[1] <= scrollY + coords[7]) {
                            state |= 0x800000;
                            state |= 0x200;
                        }
                    }
                }
                // The hero is checked by plain units, and by hunting units (extraFlags 0x40 or 1)
                // that found no other target.
                if (((extraFlags & 0x40) != 0 || (extraFlags & 1) != 0) && sprite == null || (extraFlags & 0x40) == 0 && (extraFlags & 1) == 0) {
                    int distX = Math.abs((scrollX >> 8) - (GameScreen.hero.scrollX >> 8));
                    int distY = Math.abs((scrollY >> 8) - (GameScreen.hero.scrollY >> 8));
                    int distSq = distX * distX + distY * distY;
                    if (distSq < GameScreen.enemyTypes[typeId * 13 + 5] * GameScreen.enemyTypes[typeId * 13 + 5]) {
                        state |= 0x100;
                        if (loopMode != 4 && loopMode != 6 && loopMode != 22) {
                            setMode(mode, (byte) GameScreen.animSlots[animBase + directionTo(GameScreen.hero.scrollX, GameScreen.hero.scrollY)]);
                        }
                        if (effectOffset != -1 && GameScreen.enemyTypes[typeId * 13 + 12] != -1) {
                            overlay.setMode(mode, (byte) mirror);
                            overlay.selectAnim(GameScreen.animSlots[effectOffset + 9]);
                        }
                        // An empty reach box (coords[4] equal to coords[6]) falls back to the
                        // squared column-6 radius.
                        if (coords[4] != coords[6]) {
                            if (GameScreen.hero.scrollX + GameScreen.hero.coords[2] >= scrollX + coords[4] && GameScreen.hero.scrollY + GameScreen.hero.coords[3] >= scrollY + coords[5] && GameScreen.hero.scrollX + GameScreen.hero.coords[0] <= scrollX + coords[6] && GameScreen.hero.scrollY + GameScreen.hero.coords[1] <= scrollY + coords[7]) {
                                state |= 0x800000;
                                // Hunting units do not attack the hero; they reset movement when
                                // the hero is in reach.
                                if ((extraFlags & 0x40) == 0 && (extraFlags & 1) == 0) {
                                    state |= 0x200;
                                } else if (loopMode != 19) {
                                    resetMovement();
                                }
                            }
                        } else if (distSq < GameScreen.enemyTypes[typeId * 13 + 6] * GameScreen.enemyTypes[typeId * 13 + 6]) {
                            state |= 0x800000;
                            if ((extraFlags & 0x40) == 0 && (extraFlags & 1) == 0) {
                                state |= 0x200;
                            } else {
                                resetMovement();
                            }
                        }
                    }
                }
                // Bit 0x40 (aware) stays set until onLoad or spawn writes the state again, and the
                // sprite is refreshed once when it is first set.
                if ((state & 0x100) != 0 && (state & 0x40) == 0) {
                    state |= 0x40;
                    updateSprite();
                }
                if (cooldown < 0) {
                    cooldown = 0;
                }
                if (loopMode == 1) {
                    cooldown--;
                    counter--;
                    // When the idle wait ends out of range, bit 0x8000 asks resetMovement to walk;
                    // in range it idles again.
                    if (counter <= 0) {
                        if ((state & 0x800000) == 0) {
                            state |= 0x8000;
                        }
                        resetMovement();
                    } else if (cooldown <= 0 && (state & 0x200) != 0) {
                        // With screenFlags bit 0x400 set, units flagged 0x8000000 act only when
                        // they have flags2 bit 2, no summon is running and no units are counted,
                        // or when they lack bit 2 and a summon is running.
                        if ((GameScreen.screenFlags & 0x400) == 0) {
                            chooseAction(rnd);
                        } else if ((flags2 & 0x8000000) == 0) {
                            chooseAction(rnd);
                        } else if ((flags2 & 2) != 0 && (GameScreen.screenFlags & 0x40000) == 0 && GameScreen.countUnits() == 0
                                || (flags2 & 2) == 0 && (GameScreen.screenFlags & 0x40000) != 0) {
                            chooseAction(rnd);
                        }
                    }
                } else if (loopMode == 2 && (state & 0x20) == 0) {
                    int moveY = 0;
                    int moveX = 0;
                    // Stunned units keep the walk mode but move 0.
                    int speed = stateTimer > 0 ? 0 : GameScreen.enemyTypes[typeId * 13 + 7] << 8;
                    speedY = speed;
                    speedX = speed;
                    if ((mode & 1) != 0) {
                        moveY = -speedY;
                    } else if ((mode & 4) != 0) {
                        moveY = speedY;
                    }
                    if ((mode & 8) != 0) {
                        moveX = -speedX;
                    } else if ((mode & 2) != 0) {
                        moveX = speedX;
                    }
                    // moveRange holds the rest of one tile; after the move the position is clamped
                    // to the map size from layerData[4] and [5] in pixels.
                    if ((moveRange -= speedX) >= 0) {
                        scrollX += moveX;
                        scrollY += moveY;
                        if (scrollX < 0) {
                            scrollX = 0;
                        } else if (scrollX > Renderer.layerData[4] << 8) {
                            scrollX = Renderer.layerData[4] << 8;
                        }
                        if (scrollY < 0) {
                            scrollY = 0;
                        } else if (scrollY > Renderer.layerData[5] << 8) {
                            scrollY = Renderer.layerData[5] << 8;
                        }
                    } else {
                        // Each finished tile ends on the grid before the next decision.
                        scrollX = Renderer.snapToTileX(0, scrollX);
                        scrollY = Renderer.snapToTileY(0, scrollY);
                        moveRange = 0;
                        // In attack range, resetMovement runs only when chooseAction picked
                        // something; out of attack range it runs when the in-range bit is set.
                        if ((state & 0x200) != 0 ? chooseAction(rnd) : (state & 0x800000) != 0) {
                            resetMovement();
                        }
                        if ((state & 0x40) == 0) {
                            // stepCount holds the tile steps left before the unit rests again.
                            stepCount--;
                            if (stepCount <= 0) {
                                stepCount = Renderer.randomInRange(2, 6);
                                counter = Renderer.randomInRange(0, 16);
                                loopMode = 1;
                            }
                        }
                        if (loopMode == 2) {
                            // direction * 4 picks the order row that belongs to the current
                            // heading.
                            chooseDirection(direction * 4, rnd, direction);
                        }
                    }
                    updateSprite();
                }
            }
            updateDepth();
        }
        return 0;
    }

    /**
     * Picks at random between summoning (mode 6, slot 6) and attacking (mode 4, slot 5) using byte
     * lanes of choices. Example: with both options count is 2, and rnd % 2 selects lane 0
     * (attack) or lane 1 (summon).
     */
    private boolean chooseAction(int rnd) {
        boolean chosen = false;
        int count = 0;
        int shift = 0;
        int choices = 0;
        // Player idleness is one of the conditions for allowing a summon.
        boolean playerIdle = GameScreen.isPlayerIdle();
        // Summoning is allowed only while few units are counted (none for a summoner of three,
        // flags2 bit 0x20, otherwise fewer than 2), the player is idle, and state 0x20000 is clear.
        if ((flags2 & 0x30) != 0 && GameScreen.countUnits() + ((flags2 & 0x20) != 0 ? 2 : 1) < 3 && playerIdle && (state & 0x20000) == 0) {
            // Summon takes lane 0 and shifts attack into lane 1; with both on, choices is 0x102,
            // and rnd 5 with count 2 gives lane 1, so attack.
            choices = 2;
            shift += 8;
            count++;
        }
        if ((flags2 & 0x200) != 0) {
            choices |= 1 << shift;
            count++;
        }
        if (count > 0) {
            // A lane whose animation slot is -1 leaves nothing chosen.
            switch (choices >> (rnd % count) * 8 & 0xff) {
                case 1:
                    if (GameScreen.animSlots[baseIndex + 5] != -1) {
                        loopMode = 4;
                        chosen = true;
                    }
                    break;

                case 2:
                    if (GameScreen.animSlots[baseIndex + 6] != -1) {
                        loopMode = 6;
                        chosen = true;
                    }
                    break;

                default:
                    break;
            }
        }
        if (chosen) {
            // Bit 0x1000000 lasts until the next paint clears it.
            state |= 0x1000000;
            updateSprite();
            cooldown = 16 * GameScreen.enemyTypes[typeId * 13 + 10];
        }
        return chosen;
    }

    /**
     * Spawns units of the column-2 type at the attack point: one when flags2 bit 0x10 is set,
     * otherwise up to three, stopping early when spawnUnit returns -1. With no spawn type, or 6 or
     * more counted units, it only restarts the cooldown.
     */
    private void attack() {
        short spawnType;
        if ((spawnType = GameScreen.enemyTypes[typeId * 13 + 2]) == -1) {
            cooldown = 16 * GameScreen.enemyTypes[typeId * 13 + 10];
            return;
        }
        if (GameScreen.countUnits() >= 6) {
            cooldown = 16 * GameScreen.enemyTypes[typeId * 13 + 10];
            return;
        }
        int offsetX;
        int offsetY;
        // The offset comes from columns 3 and 4 in pixels, mirrored by mirror bit 2, and is
        // measured from the box centre; units with flags2 bit 2 use the coords[12..13] point
        // instead.
        if ((flags2 & 2) == 0) {
            offsetX = GameScreen.enemyTypes[typeId * 13 + 3] << 8;
            offsetY = GameScreen.enemyTypes[typeId * 13 + 4] << 8;
            if ((mirror & 2) != 0) {
                offsetX = -offsetX;
            }
            offsetX += coords[0] + coords[2] >> 1;
            offsetY = offsetY + (coords[1] + coords[3] >> 1);
        } else {
            offsetX = coords[12];
            offsetY = coords[13];
        }
        int spawnX = offsetX + scrollX;
        int spawnY = offsetY + scrollY;
        // Only X is clamped into the map width; Y is passed on as computed.
        spawnX = spawnX >= 0 ? (spawnX >= Renderer.layerData[4] << 8 ? Renderer.layerData[4] - 1 << 8 : spawnX) : 0;
        // spawn up to three units while slots are free
        for (int n = 0; n < 3; n++) {
            int spawned = GameScreen.spawnUnit(spawnX, spawnY, 1, -1, spawnType, -1, false);
            if (spawned == -1) {
                break;
            }
            if ((flags2 & 0x10) != 0) {
                break;
            }
        }
        cooldown = 16 * GameScreen.enemyTypes[typeId * 13 + 10];
    }

    // direction used to pick the animation
    private int spriteDirection() {
        // flags2 bit 0x20000000 always faces 1; aware units face the hero unless flagged 0x2000 or
        // dying in mode 20.
        int dir;
        if ((flags2 & 0x20000000) != 0) {
            dir = 1;
        } else if ((state & 0x40) != 0 && (flags2 & 0x2000) == 0 && (flags2 & 0x20000000) == 0 && loopMode != 20) {
            dir = directionTo(GameScreen.hero.scrollX, GameScreen.hero.scrollY);
        } else {
            dir = direction;
        }
        return dir;
    }

    /**
     * Returns the heading from this unit toward (x, y), with ties going to the horizontal axis;
     * for example the unit at (100, 50) pixels and the target at (80, 60) give dx 20 > |dy| 10, so
     * 3.
     */
    private int directionTo(int x, int y) {
        int dx = scrollX - x;
        int dy = scrollY - y;

        if ((flags2 & 0x20000000) != 0) {
            return 1;
        }
        if (Math.abs(dx) < Math.abs(dy)) {
            return dy > 0 ? 0 : 2;
        }
        return dx > 0 ? 3 : 1;
    }

    public final void updateSprite() {
        int slot;
        short family = GameScreen.enemyTypes[typeId * 13 + 12];
        // The slot follows loopMode, and effectOffset picks the overlay row: 264 for attacks, 158
        // + 10 * family for mode 21, and none in death.
        switch (loopMode) {
            case 2:
            case 19:
                slot = 1;
                effectOffset = 256 + family;
                break;
            case 3:
            case 12:
                slot = 2;
                effectOffset = 256 + family;
                break;
            case 4:
                slot = 5;
                effectOffset = 264 + family;
                break;
            case 6:
                slot = 6;
                effectOffset = 256 + family;
                break;
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            default:
                slot = 0;
                effectOffset = 256 + family;
                break;
            case 20:
                slot = 7;
                effectOffset = -1;
                break;
            case 21:
                slot = 4;
                effectOffset = 158 + family * 10;
                break;
        }

        int dir = spriteDirection();
        short anim;
        // A missing slot falls back to slot 0, the idle animation.
        if ((anim = GameScreen.animSlots[baseIndex + slot]) == -1) {
            anim = GameScreen.animSlots[baseIndex + 0];
        }
        // Recovers the current animation index from base, past the header of 1 + 2*data[0]
        // bytes, at 4 bytes per entry.
        if (base - (1 + (data[0] << 1)) >> 2 != anim || mirror != GameScreen.animSlots[animBase + dir]) {
            // Plain units turn to face the hero before the animation is set, except when
            // saveData[15] is 7.
            if ((extraFlags & 0x40) == 0 && (extraFlags & 1) == 0 && GameScreen.saveData[15] != 7) {
                setMode(mode, (byte) GameScreen.animSlots[animBase + directionTo(GameScreen.hero.scrollX, GameScreen.hero.scrollY)]);
            }
            // The animation is only set again when the animation or the mirror changed, so a
            // running animation is not restarted each frame.
            selectAnim(anim);
            if (effectOffset != -1 && GameScreen.enemyTypes[typeId * 13 + 12] != -1) {
                overlay.setMode(mode, (byte) mirror);
                overlay.selectAnim(GameScreen.animSlots[effectOffset + 9]);
            }
        }
    }

    /**
     * Picks the first open direction from a 4-byte order in directionOrders, or when aware, the direction
     * toward the hero's cell. terrainBits bit d set means direction d is blocked. If every
     * direction is blocked the unit goes idle for 10, 15 or 20 updates.
     */
    private void chooseDirection(int tableBase, int seed, int fallbackHeading) {
        // The blocked mask is read fresh from the neighbours of the current cell.
        terrainBits = Renderer.cellNeighborMask(0, scrollX, scrollY, false);
        state &= ~0x80;
        // Travel budget is one tile height in 8.8 and is used for both axes.
        moveRange = Renderer.layerData[7] << 8;
        byte dir;
        if ((state & 0x40) == 0) {
            // When seed % 6 is 0 the order is rotated by one; tableBase 4 and seed 12 read entries
            // 5, 6, 7 and 4.
            int skip = seed % 6 == 0 ? 1 : 0;
            byte dirA = GameScreen.directionOrders[tableBase + (skip + 0) % 4];
            byte dirB = GameScreen.directionOrders[tableBase + (skip + 1) % 4];
            byte dirC = GameScreen.directionOrders[tableBase + (skip + 2) % 4];
            byte dirD = GameScreen.directionOrders[tableBase + (skip + 3) % 4];
            dir = (terrainBits & 1 << dirA) == 0 ? dirA : (terrainBits & 1 << dirB) == 0 ? dirB : (terrainBits & 1 << dirC) == 0 ? dirC : (terrainBits & 1 << dirD) == 0 ? dirD : (byte) -1;
        } else {
            // Hero position rounded to the centre of its cell; with tile width 16 and hero X 37
            // pixels this gives 40 << 8.
            int heroCellX = (GameScreen.hero.scrollX >> 8) / Renderer.layerData[6] * Renderer.layerData[6] + (Renderer.layerData[6] >> 1) << 8;
            int heroCellY = (GameScreen.hero.scrollY >> 8) / Renderer.layerData[7] * Renderer.layerData[7] + (Renderer.layerData[7] >> 1) << 8;
            int distX = Math.abs(scrollX - heroCellX);
            int distY = Math.abs(scrollY - heroCellY);
            // Within one tile of the hero's cell on both axes the unit stops instead of moving.
            if (distX < moveRange && distY < moveRange) {
                dir = -1;
            } else {
                int first;
                int second;
                int third;
                int fourth;
                // The longer axis goes first only for even seeds; first moves toward the hero and
                // fourth away from it.
                if (distX > distY && (seed & 1) == 0) {
                    if (scrollY < GameScreen.hero.scrollY) {
                        second = 2;
                        third = 0;
                    } else {
                        second = 0;
                        third = 2;
                    }
                    if (scrollX < GameScreen.hero.scrollX) {
                        first = 1;
                        fourth = 3;
                    } else {
                        first = 3;
                        fourth = 1;
                    }
                } else {
                    if (scrollX < GameScreen.hero.scrollX) {
                        second = 1;
                        third = 3;
                    } else {
                        second = 3;
                        third = 1;
                    }
                    if (scrollY < GameScreen.hero.scrollY) {
                        first = 2;
                        fourth = 0;
                    } else {
                        first = 0;
                        fourth = 2;
                    }
                }
                if ((terrainBits & 1 << first) == 0) {
                    dir = (byte) first;
                } else if ((terrainBits & 1 << second) == 0) {
                    dir = (byte) second;
                } else if ((terrainBits & 1 << third) == 0) {
                    dir = (byte) third;
                } else if ((terrainBits & 1 << fourth) == 0) {
                    dir = (byte) fourth;
                } else {
                    dir = (byte) -1;
                }
            }
        }
        if (dir == -1) {
            // Bit 0x80 records a blocked choice; the heading falls back and the idle wait is 10,
            // 15 or 20 frames.
            state |= 0x80;
            moveRange = 0;
            direction = fallbackHeading;
            loopMode = 1;
            counter = 10 + 5 * (seed % 3);
        } else {
            direction = dir;
            mode = (byte) (1 << dir);
        }
    }

    /**
     * Moves by the knockback velocity with bounces and friction. Velocity is capped at 5376 per
     * axis, turned around on blocked cells or outside bounds, and the position is clamped to the
     * map. Then one axis slows by 768 per call, X before Y. From 2560 it goes 1792, 1024, 256, 0,
     * and the call reaching 0 returns true.
     */
    private boolean moveWithCollision() {
        boolean stopped = false;
        if (velX >= 5376) {
            velX = 5376;
        } else if (velX <= -5376) {
            velX = -5376;
        }
        if (velY >= 5376) {
            velY = 5376;
        } else if (velY <= -5376) {
            velY = -5376;
        }
        int nextX = scrollX + velX;
        int nextY = scrollY + velY;
        // X also bounces at the band from layerData[10] to layerData[10] + layerData[12] unless
        // flags2 bit 0x10000000 is set.
        if (velX != 0 && (Renderer.getCellFlags(0, nextX, nextY) != 0 || (nextX >> 8 <= Renderer.layerData[10] && (flags2 & 0x10000000) == 0) || (nextX >> 8 >= Renderer.layerData[10] + Renderer.layerData[12] && (flags2 & 0x10000000) == 0))) {
            nextX = scrollX;
            velX = -velX;
        }
        // The Y test uses the X result, so a unit turned back on X checks its old column.
        if (velY != 0 && (Renderer.getCellFlags(0, nextX, nextY) != 0 || (nextY >= Renderer.layerData[5] << 8 && (flags2 & 0x10000000) == 0) || (nextY <= 0 && (flags2 & 0x10000000) == 0))) {
            nextY = scrollY;
            velY = -velY;
        }
        nextX = nextX >= 0 ? (nextX >= Renderer.layerData[4] << 8 ? Renderer.layerData[4] - 1 << 8 : nextX) : 0;
        nextY = nextY >= 0 ? (nextY >= Renderer.layerData[5] << 8 ? Renderer.layerData[5] - 1 << 8 : nextY) : 0;
        scrollX = nextX;
        scrollY = nextY;
        if (velX != 0) {
            if (Math.abs(velX) <= 256) {
                velX = 0;
                stopped = true;
            } else if (Math.abs(velX) - 768 < 256) {
                velX = velX > 0 ? 256 : -256;
            } else {
                velX -= velX > 0 ? 768 : -768;
            }
        } else if (velY != 0) {
            if (Math.abs(velY) <= 256) {
                velY = 0;
                stopped = true;
            } else if (Math.abs(velY) - 768 < 256) {
                velY = velY > 0 ? 256 : -256;
            } else {
                velY -= velY > 0 ? 768 : -768;
            }
        }
        return stopped;
    }

    // steps along a line towards the target, limited by the given speed
    private boolean moveTowards(int targetX, int targetY, int speed) {
        boolean arrived = false;

        int startX = scrollX;
        int startY = scrollY;

        int dx = targetX - startX;
        int dy = targetY - startY;

        int stepX = (dx < 0) ? -1 : 1;
        int stepY = (dy < 0) ? -1 : 1;

        int absDX = Math.abs(dx);
        int absDY = Math.abs(dy);

        // Targets closer than 8 units on one axis move only on the other, by half the speed.
        if (absDX == 0 && absDY == 0) {
            arrived = true;
        } else if (absDX < 8) {
            int moveY = Math.min(absDY, speed >> 1);
            if (absDY != 0) {
                startY += moveY * stepY;
            }
        } else if (absDY < 8) {
            int moveX = Math.min(absDX, speed >> 1);
            if (absDX != 0) {
                startX += moveX * stepX;
            }
        } else {
            int pathX = scrollX;
            int pathY = scrollY;

            int stepInc1 = (startX > targetX) ? -256 : 256;
            int stepInc2 = (startY > targetY) ? -256 : 256;

            // The budget allows speed >> 8 steps of 256 units, and a diagonal step costs 2; speed
            // 3072 gives 12.
            int budget = speed >> 8;

            if (absDX >= absDY) {
                int dE = absDY << 1;
                int dNE = dE - (absDX << 1);
                int err = dE - absDX;

                for (; absDX >= 0 && budget > 0; absDX--) {
                    startX = pathX;
                    startY = pathY;

                    pathX += stepInc1;
                    budget--;

                    if (err > 0) {
                        pathY += stepInc2;
                        budget--;
                        err += dNE;
                    } else {
                        err += dE;
                    }
                }

                // Passing the target on the main axis counts as arrival and snaps the other axis
                // onto the target.
                if (stepInc1 > 0) {
                    if (startX >= targetX) {
                        arrived = true;
                        startY = targetY;
                    }
                } else if (startX <= targetX) {
                    arrived = true;
                    startY = targetY;
                }
            } else {
                int dE = absDX << 1;
                int dNE = dE - (absDY << 1);
                int err = dE - absDY;

                for (; absDY >= 0 && budget > 0; absDY--) {
                    startX = pathX;
                    startY = pathY;

                    pathY += stepInc2;
                    budget--;

                    if (err > 0) {
                        pathX += stepInc1;
                        budget--;
                        err += dNE;
                    } else {
                        err += dE;
                    }
                }

                if (stepInc2 > 0 ? startY >= targetY : startY <= targetY) {
                    arrived = true;
                    startX = targetX;
                }
            }
        }

        // Touching or leaving the map edge also reports arrival.
        if (startX <= 0 || startX >= Renderer.layerData[4] << 8) {
            arrived = true;
        }

        if (startY <= 0 || startY >= Renderer.layerData[5] << 8) {
            arrived = true;
        }

        scrollX = startX;
        scrollY = startY;

        updateDepth();

        return arrived;
    }

    private int updateDepth() {
        depth = Renderer.layerDeltaY(0, scrollY >> 8);
        return depth;
    }

    public final void paint(Graphics graphics) {
        // Units flagged 0x20000, and stunned units, get a marker image.
        boolean marked = (flags2 & 0x20000) != 0;
        if ((state & 0x10) == 0) {
            return;
        }
        if (marked || stateTimer > 0) {
            // The marker sits 24 pixels left of and 5 pixels above the drawn position.
            int markerX = Renderer.offsetX + (fixedPosX >> 8) - 24;
            int markerY = Renderer.offsetY + (fixedPosY >> 8) - 5;
            graphics.drawImage(GameScreen.sprites[0].images[0], markerX + GameScreen.offsetX, markerY + GameScreen.offsetY, Graphics.TOP | Graphics.LEFT);
        }
        // The overlay is placed at the coords[12..13] offset, read before the unit itself is
        // drawn.
        int xBox = coords[12];
        int yBox = coords[13];
        super.paint(graphics);
        if ((extraFlags & 1) != 0) {
            // Units with extraFlags bit 1 draw an extra sprite run maxY pixels above them,
            // switching between two frames on alternate ticks.
            Renderer.drawSpriteRun(graphics, GameScreen.mapOffsetX + Renderer.layerDeltaX(0, scrollX >> 8), GameScreen.mapOffsetY + Renderer.layerDeltaY(0, scrollY + fixedY >> 8) - maxY, 328, Renderer.frameTick & 1, -1, true, 0, (byte[]) Renderer.getResource(GameScreen.spriteSlots[1]));
        }
        if (kind == 1 && GameScreen.enemyTypes[typeId * 13 + 12] != -1 && effectOffset != -1 && (state & 0x80000) == 0) {
            drawChild(graphics, overlay, xBox, yBox);
        }
        // Clears bit 0x1000000, which chooseAction sets, once per drawn frame.
        state &= 0xfeffffff;
    }

    /**
     * Column 9 against the enemyStats column-1 cost. A result above 1/8 of the hero's maxEnergy is
     * replaced by 1/4 of it.
     */
    public final int getDamage(int defence) {
        int range;
        // Example: maxEnergy 80 gives a limit of 10, so a result of 12 becomes 20 while 9 stays 9.
        if ((range = GameScreen.damageFor(GameScreen.enemyTypes[typeId * 13 + 9], GameScreen.enemyStats[typeId * 4 + 1], defence, 1)) > GameScreen.hero.maxEnergy >> 3) {
            range = GameScreen.hero.maxEnergy >> 2;
        }
        return range;
    }

    /**
     * Flips between +1024 and -1024 around the offset (4 pixels each way); update sets fixedX back
     * to 0 when the stun ends.
     */
    private void shake() {
        state ^= 0x10000;
        fixedX = (state & 0x10000) != 0 ? fixedX + 1024 : fixedX - 1024;
    }

    private void fireEffect(int checkType) {
        SpriteAnim sprite;
        // Units with a family hit with the overlay's box coords[8..11] and others with their own.
        sprite = GameScreen.enemyTypes[typeId * 13 + 12] != -1 ? overlay : this;
        GameScreen.hero.interactWithUnits(scrollX + sprite.coords[8], scrollY + sprite.coords[9], scrollX + sprite.coords[10], scrollY + sprite.coords[11], this, checkType);
    }

    private void drawChild(Graphics graphics, SpriteAnim sprite, int boxX, int boxY) {
        // Child position is built in 8.8 from map offset, shake and fall offsets, box offset and
        // layer position, then cut to pixels.
        sprite.drawFrame(graphics, (GameScreen.mapOffsetX << 8) + fixedX + boxX + Renderer.toLayerFixedX(0, scrollX) >> 8, (GameScreen.mapOffsetY << 8) + fixedY + boxY + Renderer.toLayerFixedY(0, scrollY) >> 8);
        // Bits 2 and 4 freeze the child, matching the frozen unit.
        if ((state & 2) == 0 && (state & 4) == 0) {
            sprite.nextFrame();
        }
    }

    /**
     * Advances the fall offset fixedY, which is 0 on the ground and negative in the air. It
     * returns true on landing with a ground effect, and false while airborne.
     */
    private boolean applyGravity() {
        verticalSpeed -= 128;
        // When the hero's state has both 0x100 and 0x2000000, speed drops only 128 and the height
        // is not changed.
        if ((GameScreen.hero.state & 0x100) == 0 || (GameScreen.hero.state & 0x2000000) == 0) {
            verticalSpeed -= 128;
            // The move is skipped when the drawn Y would be 64 pixels (16384) from the top or
            // less; for example after die, speed 2560 becomes 2304 and the unit rises 9 pixels.
            fixedY = fixedY - verticalSpeed - 16384 + scrollY > 0 ? fixedY - verticalSpeed : fixedY;
        }
        // Landing clamps the offset to 0 but leaves verticalSpeed as it is.
        if (fixedY >= 0) {
            fixedY = 0;
            GameScreen.spawnEffect(0, scrollX >> 8, scrollY >> 8, 0, 0, 0, 2);
            return true;
        }
        return false;
    }
}
