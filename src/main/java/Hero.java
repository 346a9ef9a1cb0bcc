/*
 * Drives the player character each frame. Key flags from Renderer become walking, running or an
 * attack sub-state; the hero moves through the tile map with corner sliding and resolves contacts
 * with the twelve creatures in GameScreen.units[1..12]. updateFrame runs blink and shake timers
 * and a contact probe, handles the special loopModes, then takes either the attack path
 * (updateMovement with chooseState) or the walk path (readDirection and moveWithCollision), and
 * ends with an attack pass of interactWithUnits and then checkZones. Most decisions read and write
 * the shared state bit set, loopMode and subState, while energy, experience, level and the current
 * character index live in GameScreen.saveData. Positions are 8.8 fixed point (256 is one pixel,
 * 4096 is 16 pixels), and paint records prevX, prevY, drawX and drawY for the next updateFrame and
 * for drawSprites.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Position (scrollX, scrollY), the offsets fixedX and fixedY, the animation fields and the state
 * bit set are inherited from SpriteAnim. fixedY is 0 at rest and becomes negative while
 * applyGravity raises the hero, and fixedX carries the sideways shake offset.
 */
final class Hero extends SpriteAnim {

    /**
     * Tick counter with 18 as its rest value. Each walking step in moveWithCollision spends one
     * tick and a run starts at zero or below; after keys are released updateFrame sets it to -3
     * and counts it back up to 0.
     */
    int stateTimer;
    /**
     * Current action index. It selects the attackTable row at 72 + subState * 6 and the animation
     * slots 32 + subState, 167 + 10 * character + subState and 247 + subState; the code assigns
     * values 0 to 9.
     */
    int subState;
    /**
     * Upper clamp for the energy short at save offset 2, taken from GameScreen.levelEnergy for the
     * current level.
     */
    int maxEnergy;
    int attackPower;
    int defence;
    /**
     * Frames a key has been held, counted by updateHoldTime. computeDamage adds holdFrames * 4 *
     * subState to the damage roll, and ten held frames after an animation ends switch
     * updateMovement into hold bit 1024.
     */
    int holdFrames;
    /**
     * Upward speed used by applyGravity, lowered by 400 each call; 5632 is set when a launching
     * action starts.
     */
    int moveSpeed;
    /**
     * Push velocity in fixed point. moveWithCollision adds it to the step only while state bit 128
     * is set, then decays it.
     */
    int velocityX;
    int velocityY;
    /**
     * Step actually requested this frame, filled by readDirection and overwritten with the final
     * step by moveWithCollision.
     */
    int moveDeltaX;
    int moveDeltaY;
    /**
     * Signed timer. Positive values count down while the sprites blink and, in loopModes 7 and 8,
     * shake; negative values count up to zero. It is also compared with a unit's stateTimer to
     * decide who wins a clash.
     */
    int idleTicks;
    /**
     * Horizontal direction: 1 moves toward +x and 3 toward -x, as set by readDirection. Directions
     * 0 and 2 are the vertical ones used by spawnAtCheckpoint and applyHit.
     */
    int facing;
    /**
     * Position copied in paint; the next updateFrame builds the body sprite's hit box from it.
     */
    int prevX;
    int prevY;
    /**
     * Fixed-point screen position for the body and overlay sprites, computed in paint and drawn by
     * drawSprites.
     */
    int drawX;
    int drawY;
    /**
     * Fraction from 0 to 255 of where the hero stood inside the last exit zone, set by checkZones
     * and reused by spawnAtCheckpoint. For example, 128 is the middle of the zone.
     */
    int slopeX;
    int slopeY;
    /**
     * Block and hold meter. It starts at 64 and is refilled one step at a time only while it is at
     * most 64, so it can reach 65. Hold bit 1024 drains one per updateMovement call, and a blocked
     * hit costs 1 + 2 * range.
     */
    int stamina;
    /**
     * Camera lead bits: 1 and 4 for the two vertical keys, 2 for +x (facing 1) and 8 for -x
     * (facing 3). updateCamera does nothing while this is 0.
     */
    int moveFlags;
    /**
     * Horizontal camera lead, clamped to plus or minus 8192 (32 pixels).
     */
    int lookOffset;
    int cameraX;
    /**
     * Step applied to lookOffset. It is set to 4096 when a lead bit newly appears, capped at 6144,
     * and decays by 256 per updateCamera call down to 512.
     */
    int lookSpeed;
    /**
     * Extra sprites that share the hero's direction and are drawn at drawX/drawY: the body sprite
     * while state bit 512 is set, the overlay while bit 32768 is set.
     */
    SpriteAnim bodySprite = new SpriteAnim();
    SpriteAnim overlaySprite = new SpriteAnim();

    /**
     * Assigning state = 1 wipes every other state bit. Facing 1 points the hero toward +x, and
     * stamina starts full at 64.
     */
    public final void onLoad(int[] position) {
        scrollX = position[0];
        scrollY = position[1];
        state = 1;
        moveDirection = 1;
        facing = 1;
        stamina = 64;
    }

    public final void onUpdate() {
        // Both sprite fields are null afterwards, which is why onToggle tests bodySprite before
        // touching either sprite; the two are always nulled together here.
        release();
        if (bodySprite != null) {
            bodySprite.release();
            bodySprite = null;
        }
        if (overlaySprite != null) {
            overlaySprite.release();
            overlaySprite = null;
        }
    }

    public final void onToggle(boolean deep) {
        // Rewinds all three animations to frame index 0. A deep toggle also drops their data
        // arrays, and loadSprites is the method that refills the two extra ones.
        reset(0);
        if (deep) {
            data = null;
        }
        if (bodySprite != null) {
            bodySprite.reset(0);
            overlaySprite.reset(0);
            if (deep) {
                bodySprite.data = null;
                overlaySprite.data = null;
            }
        }
    }

    public final void spawn() {
        // Resets to a standing start: walk timer back to 18, bit 1 set (paint draws the marker
        // icon while it is set) and body sprite bit 512 cleared.
        stateTimer = 18;
        state |= 1;
        loopMode = 0;
        holdFrames = 0;
        state &= ~512;
        fixedX = 0;
        fixedY = 0;
        // Stats are recomputed before the refill so the energy written to save offset 2 equals the
        // new maxEnergy.
        updateStats();
        Renderer.writeShort(GameScreen.saveData, 2, (short) maxEnergy);
    }

    public final void loadSprites() {
        // Sprite data comes from resource slots 2 and 3 in GameScreen.spriteSlots; both are reset
        // at once so their frames start together.
        bodySprite.data = (byte[]) Renderer.getResource(GameScreen.spriteSlots[2]);
        overlaySprite.data = (byte[]) Renderer.getResource(GameScreen.spriteSlots[3]);
        bodySprite.reset(-65536);
        overlaySprite.reset(-65536);
        // Keeps the body sprite hidden until updateMovement selects an animation for it.
        state &= ~512;
    }

    private int computeDamage(Creature target, boolean hitFlag, int power) {
        // The damage roll takes the saved level byte, the given power, the target's defence and a
        // hold bonus. For example, holdFrames 5 during subState 3 adds 5 * 4 * 3 = 60.
        return GameScreen.damageFor(GameScreen.saveData[1] & 0xff, power, Creature.getDefence(target),
                holdFrames * 4 * subState);
    }

    /**
     * Experience accumulates into the total at save offset 5. At a save level of 98 or above
     * nothing is counted, and the level byte never goes past 255.
     */
    public final void gainExperience(int amount) {
        // Nothing is written at level 98 or more, so the total at offset 5 stops growing there.
        if ((GameScreen.saveData[1] & 0xff) >= 98) {
            return;
        }
        // Screen flag 2 is raised each time saved stats change, here and in updateStats and
        // applyHit.
        GameScreen.screenFlags |= 2;
        int total = Renderer.readInt(GameScreen.saveData, 5) + amount;
        Renderer.writeInt(GameScreen.saveData, 5, total);
        // At most one level is gained per call even if the total passes several thresholds;
        // nextLevelExp is recomputed from the new level, so the next call checks the following
        // threshold.
        if (total >= GameScreen.nextLevelExp) {
            if ((GameScreen.saveData[1] & 0xff) < 255) {
                GameScreen.saveData[1] = (byte) ((GameScreen.saveData[1] & 0xff) + 1);
            }
            // Offset 9 keeps the experience total at which the last level was reached.
            Renderer.writeInt(GameScreen.saveData, 9, total);
            GameScreen.nextLevelExp = GameScreen.levelExperience(GameScreen.saveData[1] & 0xff);
            updateStats();
            Renderer.writeShort(GameScreen.saveData, 2, (short) maxEnergy);
            // Starts the 32-frame level-up pause handled by case 5 of updateFrame, and refills
            // energy to the new maximum first.
            loopMode = 5;
            counter = 32;
        }
    }

    /**
     * Both derived stats are the character's base byte (save offset 31 + character) plus a level
     * term, scaled by the characterTable byte out of 256. At level 10 the level terms are (124/10) = 12
     * and (244/10) = 24.
     */
    final void updateStats() {
        int level = GameScreen.saveData[1] & 0xff;
        maxEnergy = GameScreen.levelEnergy(level);
        // nextLevelExp is derived from the same level byte that maxEnergy uses, so the two always
        // agree after this call.
        GameScreen.nextLevelExp = GameScreen.levelExperience(GameScreen.saveData[1] & 0xff);
        GameScreen.screenFlags |= 2;
        // The base byte is read signed. For example, base 20 at level 10 with a table byte of 128
        // gives 1 + ((20 + 12) * 128 >> 8) = 17; the multiplication binds before the shift.
        attackPower = 1
                + ((GameScreen.saveData[GameScreen.saveData[15] + 31] + (12 * level + 4) / 10)
                        * (GameScreen.characterTable[GameScreen.saveData[15] * 11 + 9] & 0xff) >> 8);
        defence = 2
                + ((GameScreen.saveData[GameScreen.saveData[15] + 31] + (24 * level + 4) / 10)
                        * (GameScreen.characterTable[GameScreen.saveData[15] * 11 + 10] & 0xff) >> 8);
    }

    public final void spawnAtCheckpoint() {
        // Bits 9 and 10 of exitId hold the side the hero left by, 0 to 3, in the same encoding as
        // a zone's direction bits.
        int nRegion = GameScreen.exitId >> 9 & 3;
        // Save offset 28 holds the checkpoint number to match against zone entries.
        int nCheckId = GameScreen.saveData[28] & 0xff;
        counter = 0;
        fixedX = 0;
        fixedY = 0;
        // Clears bits 32, 64, 128, 2048, 4096, 16384 and 33554432, ending any action, push or
        // raised state before placement.
        state &= 0xfdffa71f;
        state |= 1;
        loopMode = 0;
        int zoneType = 0;
        int offset = 0;
        int nLocIdx = 0;
        int nZoneIdx = -1;
        // each zone entry is five shorts: flags, left, top, right, bottom
        while (nLocIdx < Renderer.collisionCount) {
            int zoneValue = Renderer.collisionRects[offset] & 0x1fff;
            int zoneKind = Renderer.collisionRects[offset] & 0xe000;
            // A kind-16384 entry with bit 4096 set whose low nine bits equal the checkpoint number
            // wins and ends the scan at once. Kind-32768 entries with bits 5 to 12 all zero are
            // kept as a fallback, and a later one replaces an earlier one.
            if (zoneKind == 16384 && (zoneValue & 0x1000) != 0) {
                if ((zoneValue & 0x1ff) == nCheckId) {
                    zoneType = 0;
                    nZoneIdx = nLocIdx;
                    break;
                }
            } else if (zoneKind == 32768 && ((zoneValue & 0x1fe0) >> 5) == 0) {
                zoneType = 1;
                nZoneIdx = nLocIdx;
            }
            nLocIdx++;
            offset += 5;
        }
        // When no entry qualifies, scrollX and scrollY keep their previous values and are still
        // shifted into fixed point below.
        if (nZoneIdx != -1) {
            offset = nZoneIdx * 5;
            int zoneDir = Renderer.collisionRects[offset + 0] >> 9 & 3;
            short left = Renderer.collisionRects[offset + 1];
            short top = Renderer.collisionRects[offset + 2];
            short right = Renderer.collisionRects[offset + 3];
            short bottom = Renderer.collisionRects[offset + 4];
            if (zoneType == 1) {
                // A fallback zone places the hero at its centre: left 100, right 140 gives 100 +
                // (40 * 128 >> 8) = 120.
                scrollX = left + ((right - left) * 128 >> 8);
                scrollY = top + ((bottom - top) * 128 >> 8);
            } else {
                // The direction stored in flag bits 9..10 is compared with the region from
                // exitId; only when they match is the saved slope fraction reused, so the
                // hero re-enters at the same relative spot along the zone edge.
                if (zoneDir != nRegion) {
                    scrollX = left + ((right - left) * 128 >> 8);
                    scrollY = top + ((bottom - top) * 128 >> 8);
                } else if (zoneDir != 0 && zoneDir != 2) {
                    scrollX = left + ((right - left) * 128 >> 8);
                    scrollY = top + ((bottom - top) * slopeY >> 8);
                } else {
                    scrollX = left + ((right - left) * slopeX >> 8);
                    scrollY = top + ((bottom - top) * 128 >> 8);
                }
                facing = zoneDir;
                moveDirection = zoneDir;
                // setMode takes a one-bit mask for the direction and that direction's slot from
                // animSlots[0..3]; slot 29 is the standing animation chosen in updateFrame when no
                // key moves the hero.
                setMode((byte) (1 << moveDirection), (byte) GameScreen.animSlots[moveDirection]);
                selectAnim(GameScreen.animSlots[29]);
            }
        }
        // Sets the camera lead bit matching the facing: 2 for facing 1 and 8 for facing 3.
        moveFlags = 1 << facing;
        // The zone coordinates are pixels, so the shift converts them to 8.8 fixed point before
        // any movement code sees them.
        scrollX <<= 8;
        scrollY <<= 8;
        // The camera starts on its target so updateCamera does not sweep across the map.
        cameraX = scrollX + lookOffset;
        speedY = 1280;
        speedX = 1280;
        // fixedPosX and fixedPosY are the layer-relative position paint uses to draw the marker
        // icon.
        fixedPosX = (GameScreen.mapOffsetX << 8) + Renderer.toLayerFixedX(0, scrollX);
        fixedPosY = (GameScreen.mapOffsetY << 8) + Renderer.toLayerFixedY(0, scrollY);
        // The camera is placed before the sprites load; the walk reset and the cleared deltas
        // leave the hero standing at walking speed.
        updateCamera();
        loadSprites();
        startWalk();
        clearActionFlags();
        moveDeltaY = 0;
        moveDeltaX = 0;
        loopMode = 0;
    }

    private void startRecover() {
        // Bit 32 marks an action in progress; updateMovement calls this only while bits 32 and
        // 4096 are both clear, so it runs once per action. It also clears hit bit 256 so the new
        // action can connect again.
        state |= 32;
        stateTimer = 18;
        state &= ~256;
        loopMode = 3;
    }

    public final void endAction() {
        // Clears the action bits and returns to running when a direction key is held at run
        // speed, or to walking otherwise.
        state &= 0xfdff791f;
        subState = 0;
        fixedY = 0;
        // speedX or speedY is 2560 only after startRun, so the run resumes only if the hero was
        // running and any direction key is still held.
        if (((Renderer.keyFlags & 4) != 0 || (Renderer.keyFlags & 8) != 0 || (Renderer.keyFlags & 16) != 0
                || (Renderer.keyFlags & 32) != 0) && (speedX == 2560 || speedY == 2560)) {
            startRun();
        } else {
            startWalk();
            loopMode = 0;
        }
    }

    /**
     * Returns false when it picked a new subState and the action continues, true when nothing
     * could be chained. The unlock bits come from the save byte at offset 64 plus the character
     * index.
     */
    private boolean chooseState() {
        int skillSlot = GameScreen.saveData[15] + 64;
        // Acts only when the action can chain: subState 2 without a hit yet, a hit already landed
        // (256), hold (1024), raised (33554432), contact (262144) or loopMode 8.
        if ((subState == 2 && (state & 256) == 0) || (state & 256) != 0 || (state & 1024) != 0
                || (state & 33554432) != 0 || (state & 262144) != 0 || loopMode == 8) {
            // Key 1's direction bit (67108864) chains the basic combo.
            if ((state & 67108864) != 0) {
                if ((state & 262144) != 0 && (GameScreen.saveData[skillSlot] & 16) != 0) {
                    // Launch: sets 33554432 and 1048576, clears 262144 and 1024, and gives
                    // applyGravity a start speed of 5632.
                    state |= 0x2100000;
                    state &= ~0x40400;
                    moveSpeed = 5632;
                    subState = 1;
                    holdFrames = 0;
                    return false;
                }
                // The combo steps 2 to 3 to 4 after a landed hit once flags bit 1 is set, or on
                // the marked frame while still at 2. For example, subState 2 with bit 256 and
                // flags bit 1 set becomes 3; anything else restarts at 2.
                if (subState < 4 && subState >= 2 && (state & 256) != 0
                        && ((flags & 1) != 0 || (((frameDelay >> 16) & 255) == frameTick && subState == 2))) {
                    subState++;
                    state |= 1048576;
                    return false;
                }
                subState = 2;
                state |= 1048576;
                return false;
            }
            if ((((flags & 1) != 0) && (state & 256) != 0) || (state & 1024) != 0 || loopMode == 8
                    || (state & 33554432) != 0) {
                // Key 4's bit (134217728) leads to a launch with skill 16 on contact, or to
                // subState 5 with skill 4, or with skill 16 plus contact; a second request while
                // already at 5 returns true.
                if ((state & 134217728) != 0) {
                    if ((state & 262144) != 0 && (GameScreen.saveData[skillSlot] & 16) != 0) {
                        moveSpeed = 5632;
                        state |= 0x2100000;
                        state &= -262145;
                        subState = 1;
                        return false;
                    } else if (subState != 5 && (((GameScreen.saveData[skillSlot] & 4) != 0)
                            || ((GameScreen.saveData[skillSlot] & 16) != 0 && (state & 262144) != 0))
                            && (state & 33554432) == 0) {
                        subState = 5;
                        return false;
                    } else {
                        subState = 0;
                        return true;
                    }
                } else if ((state & 268435456) != 0) {
                    if (subState != 8 && (GameScreen.saveData[skillSlot] & 8) != 0) {
                        if ((state & 33554432) != 0) {
                            state |= 1048576;
                        }
                        subState = 8;
                        return false;
                    } else {
                        subState = 0;
                        return true;
                    }
                } else if ((state & 536870912) != 0 && (state & 33554432) == 0) {
                    // Key 16's bit gives subState 7 when facing 3 with skill 2, or 6 when facing 1
                    // with skill 1, and key 32's branch below mirrors this. The camera is pinned
                    // at its current position and moveFlags is cleared so updateCamera stops
                    // following, and then the lead is set to plus or minus 8192.
                    if (facing == 3 && subState != 7 && (GameScreen.saveData[skillSlot] & 2) != 0) {
                        subState = 7;
                        moveFlags = 0;
                        cameraX = scrollX + lookOffset;
                        lookOffset = 8192;
                        return false;
                    } else if (facing == 1 && subState != 6 && (GameScreen.saveData[skillSlot] & 1) != 0) {
                        subState = 6;
                        return false;
                    } else {
                        subState = 0;
                        return true;
                    }
                } else if (((state & 1073741824) != 0) && (state & 33554432) == 0) {
                    if (facing == 3 && subState != 6 && (GameScreen.saveData[skillSlot] & 1) != 0) {
                        subState = 6;
                        return false;
                    } else if (facing == 1 && subState != 7 && (GameScreen.saveData[skillSlot] & 2) != 0) {
                        subState = 7;
                        moveFlags = 0;
                        cameraX = scrollX + lookOffset;
                        lookOffset = -8192;
                        return false;
                    } else {
                        subState = 0;
                        return true;
                    }
                }
            }
        }
        return true;
    }

    private void updateHoldTime() {
        // The count freezes while hold bit 1024 is set and drops to zero as soon as no key is
        // down.
        if (Renderer.keyFlags != 0 && (state & 1024) == 0) {
            holdFrames++;
        }
        if (Renderer.keyFlags == 0) {
            holdFrames = 0;
        }
    }

    /**
     * Runs one frame of an action. It returns true only when the action finished this frame and
     * endAction has already run.
     */
    private boolean updateMovement() {
        boolean done = false;
        // Characters whose table byte 1 is 1, other than character 3, build up idleTicks while an
        // action animation plays.
        if (GameScreen.characterTable[GameScreen.saveData[15] * 11 + 1] == 1 && loopMode != 8 && (flags & 1) == 0
                && GameScreen.saveData[15] != 3) {
            idleTicks++;
        }
        if ((state & 32) == 0 && (state & 4096) == 0) {
            startRecover();
        }
        // Direction bits are refreshed when no key was down last frame (131072), or when no bits
        // 27 to 31 are set and key 1 is not held.
        if ((state & 131072) != 0 || ((state & 0xf8000000) == 0 && (Renderer.keyFlags & 1) == 0)) {
            updateDirectionFlags();
        }
        if ((state & 256) == 0) {
            updateHoldTime();
        }
        if ((state & 1024) != 0) {
            stamina--;
        }
        // Work is done after the animation ends or on its marked frame, or every frame during
        // hold.
        if ((state & 1024) != 0 || ((state & 4096) != 0 && ((flags & 1) != 0
                || (((frameDelay >> 16) & 255) == frameTick && subState == 2 && (Renderer.keyFlags & 1) != 0)))) {
            // Bit 8192 is cleared first; only the turn-around branch sets it again.
            state &= -8193;
            // When the animation named by animSlots[39] ends, the hero turns around and plays move
            // 4 in the new direction.
            if (base - (2 * data[0] + 1) >> 2 == GameScreen.animSlots[39] && (flags & 1) != 0) {
                // Facing swaps between 1 and 3, and the body sprite picks the new direction's slot
                // through setMode.
                facing = facing == 1 ? 3 : 1;
                moveDirection = facing;
                setMode((byte) (1 << moveDirection), (byte) GameScreen.animSlots[facing]);
                subState = 4;
                // Sets 1048576 to request new animations and 8192, then updates the camera lead
                // for the new facing.
                state |= 0x102000;
                turnAround();
            } else if ((flags & 1) != 0 || (state & 131072) != 0 || (state & 1024) != 0) {
                if (!chooseState()) {
                    state |= 1048576;
                } else if ((state & -2147483648) != 0) {
                    switchCharacter();
                    state |= 1048576;
                } else if ((state & 33554432) != 0) {
                    state |= 1048576;
                    subState = 1;
                } else if ((flags & 1) == 0 || (Renderer.keyFlags & 1) == 0 || (state & 1024) == 0) {
                    // With no further step, done becomes true once flags bit 1 is set, which ends
                    // the action below.
                    done = (flags & 1) != 0;
                } else {
                    subState = 0;
                    state |= 1048576;
                }
            }
        }
        if ((flags & 1) != 0) {
            // Clearing hit bit 256 at the end of each animation lets the next step of a combo
            // connect again.
            state &= -257;
        }
        if ((state & 131072) == 0 && (state & 64) != 0 && (state & 1024) != 0) {
            state &= -65;
        }
        // Bit 4096 is clear only before the first animation of an action is chosen, so this picks
        // the opening subState.
        if ((state & 4096) == 0) {
            if ((state & -2147483648) == 0) {
                if ((state & 262144) != 0 && (Renderer.keyFlags & 1) != 0) {
                    chooseState();
                } else if ((state & 1024) != 0) {
                    subState = 0;
                } else if ((Renderer.keyFlags & 1) != 0 && ((state & 33554432) == 0)) {
                    // Pressing key 1 while running (16384), or while the run-stop animation in
                    // slot 42 plays, opens with subState 4 and ends the run; otherwise it opens
                    // with 2.
                    if ((state & 16384) != 0 || base - (2 * data[0] + 1) >> 2 == GameScreen.animSlots[42]) {
                        state |= 0x102000;
                        subState = 4;
                        state &= -16385;
                    } else {
                        subState = 2;
                    }
                }
                if ((state & 33554432) != 0) {
                    state &= -1025;
                    moveSpeed = 5632;
                }
            } else {
                switchCharacter();
                state &= -1025;
            }
        } else if ((Renderer.keyFlags & 1) != 0 && (state & 131072) == 0 && (flags & 1) != 0
                && (state & 33554432) == 0) {
            done = false;
            // Holding key 1 for ten frames after an animation ends enters hold: bit 1024 set,
            // subState 0 and a new animation requested.
            if (holdFrames >= 10) {
                state |= 0x100400;
                subState = 0;
            }
        }
        // New animations are chosen when the action has none yet, or when one was requested
        // (1048576) and the action is not ending.
        if ((state & 4096) == 0 || (!done && (state & 1048576) != 0)) {
            state &= ~0x104000;
            // Animation slots for the hero are at animSlots[32 + subState], for the body effect at
            // 167 + 10 * character + subState, and for the overlay at 247 + subState. A slot value
            // of -1 means that sprite is not shown.
            short anim = GameScreen.animSlots[32 + subState];
            // Also clears bits 128 and 256 and every direction bit from 67108864 upward, so each
            // step starts without push, hit or stale keys.
            state &= 0x3fffe7f;
            state |= 4096;
            selectAnim(anim);
            // Hold bit 1024 survives only while the slot-32 animation (subState 0) is the one
            // playing.
            if (base - (2 * data[0] + 1) >> 2 != GameScreen.animSlots[32]) {
                state &= -1025;
            }
            bodySprite.setMode((byte) (1 << moveDirection), (byte) GameScreen.animSlots[moveDirection]);
            int slot = 167 + 10 * GameScreen.saveData[15] + subState;
            if (GameScreen.animSlots[slot] != -1) {
                bodySprite.selectAnim(GameScreen.animSlots[slot]);
                // Bit 512 makes drawSprites show the body sprite, and its coords[8..11] become the
                // attack box that updateFrame tests against units.
                state |= 512;
            } else {
                state &= -513;
            }
            overlaySprite.setMode((byte) (1 << moveDirection), (byte) GameScreen.animSlots[moveDirection]);
            slot = 247 + subState;
            if (GameScreen.animSlots[slot] != -1) {
                overlaySprite.selectAnim(GameScreen.animSlots[slot]);
                state |= 32768;
            } else {
                state &= -32769;
            }
        }
        // Effects and push run every frame of an action, even on the frame it ends.
        spawnEffects();
        if ((state & 128) != 0) moveWithCollision(0, 0, moveDirection);
        if (done) {
            endAction();
            // Besides endAction's clears, the finished action also drops bits 64 and 1024.
            state &= ~0x440;
            return true;
        } else return false;
    }

    private void switchCharacter() {
        state &= -1025;
        subState = 9;
        // The character index toggles between the values stored at save offsets 24 and 63. With 2
        // at offset 24 and 5 at offset 63, index 2 becomes 5 and index 5 becomes 2.
        GameScreen.saveData[15] = GameScreen.saveData[GameScreen.saveData[15] == GameScreen.saveData[24] ? 63 : 24];
        // The new character keeps a contact launch if its skill 16 is unlocked, or chains into
        // subState 3 if a solid unit was touched (8388608).
        if ((state & 262144) != 0 && (GameScreen.saveData[GameScreen.saveData[15] + 64] & 16) != 0) {
            state |= 33554432;
            state &= -262145;
        } else if ((state & 8388608) != 0) {
            state |= 67108864;
            subState = 3;
        }
        // Attack and defence follow the new character's base byte and table row.
        updateStats();
    }

    // checkType 3 only probes what the hero touches; other passes resolve attacks
    public final boolean interactWithUnits(int x1, int y1, int x2, int y2, Creature attacker, int checkType) {
        boolean hit = false;
        // checkIdle allows box tests for the hero's own pass only before the current action has
        // landed a hit.
        boolean checkIdle = attacker == null && (state & 256) == 0;
        for (int index = 0; index < 12; index++) {
            boolean struck = false;
            hit = false;
            Creature unit = (Creature) GameScreen.units[1 + index];
            // Skips the attacker itself, units in loopMode 20 and units whose state carries
            // 262144.
            if (attacker == unit || unit.loopMode == 20 || (unit.state & 262144) != 0) continue;
            // checkType 3 tests every live unit (state 16). Attack passes also need a non-empty
            // box, the unit's timer bits 8, or 32 with frame flag 4, and a vertical offset within
            // 64 pixels (16384) of the hero's, unless the unit has extraFlags 256 while the hero
            // is raised.
            if ((unit.state & 16) != 0 && (checkType == 3 || (checkIdle || attacker != null) && loopMode != 8
                    && x1 != x2
                    && (((unit.timer & 8) != 0) || ((unit.timer & 32) != 0) && ((unit.frameFlags & 4) != 0))
                    && ((unit.fixedY >= fixedY - 16384 && unit.fixedY <= fixedY + 16384)
                            || (((unit.extraFlags & 256) != 0) && (state & 33554432) != 0)))) {
                int nOffset = 0;
                // Timer bit 32 switches the test to the unit's second box at coords[8..11].
                if ((unit.timer & 32) != 0) nOffset = 8;
                if (unit.scrollX + unit.coords[2 + nOffset] >= x1
                        && unit.scrollY + unit.coords[3 + nOffset] >= y1
                        && unit.scrollX + unit.coords[0 + nOffset] <= x2
                        && unit.scrollY + unit.coords[1 + nOffset] <= y2)
                    hit = true;
                // A unit whose box has zero width never counts as hit.
                if (unit.scrollX + unit.coords[2 + nOffset] == unit.scrollX + unit.coords[0 + nOffset]) hit = false;
                // Kind-3 units touched in an attack pass are picked up instead of being struck.
                if (hit && checkType != 3 && unit.kind == 3 && (unit.timer & 4) == 0) {
                    handlePickup(unit);
                    continue;
                }
                if (checkType == 3 && hit) {
                    // Touching a solid unit that is not kind 2 or 3 sets 8388608; bit 16777216 is
                    // cleared here unless subState is 6 or 7.
                    if ((unit.extraFlags & 64) == 0 && unit.kind != 2 && unit.kind != 3) {
                        state |= 8388608;
                        if (subState != 6 && subState != 7) {
                            state &= -16777217;
                        }
                    }
                    // Contact bit 262144 is set when the unit is raised (2097152) at least 64
                    // pixels up, or has extraFlags 256; chooseState uses it for launches.
                    if ((state & 33554432) == 0 && (((unit.state & 2097152) != 0 && unit.fixedY <= -16384)
                            || ((unit.extraFlags & 256) != 0))) {
                        state |= 262144;
                    }
                    continue;
                } else if (checkType == 3) continue;
            }
            // Only the hero's own pass (attacker == null) checks the enemy's attack sprite against
            // the hero, which sets struck when the hero is hit.
            if (attacker == null && (state & 33554432) == 0 && subState != 6 && subState != 7
                    && (unit.flags2 & 65536) == 0) {
                SpriteAnim attackSprite;
                // Kind-3 units and units with state 524288 attack with their own box; otherwise
                // the overlay is used when enemyTypes column 12 is not -1 and extraFlags 512 is
                // clear.
                if (unit.kind == 3 || (unit.state & 524288) != 0) {
                    attackSprite = unit;
                } else if (GameScreen.enemyTypes[unit.typeId * 13 + 12] != -1 && (unit.extraFlags & 512) == 0) {
                    attackSprite = unit.overlay;
                } else {
                    attackSprite = unit;
                }
                if ((unit.extraFlags & 64) == 0 && (unit.extraFlags & 1) == 0 && (unit.kind == 1 || unit.kind == 3)
                        && (((unit.flags2 & 512) == 0 && (attackSprite.coords[10] != attackSprite.coords[8]))
                                || (((unit.flags2 & 512) != 0) && (unit.loopMode == 4)))
                        && attackSprite.findCollision(this, unit.scrollX, unit.scrollY) != -1 && (unit.state & 2097152) == 0) {
                    // Timer bit 4 makes touching the unit collect it; kind-3 units go no further.
                    if ((unit.timer & 4) != 0) rewardKill(unit);
                    if (unit.kind == 3) {
                        continue;
                    }
                    // Units in loopMode 22 or 3, or without timer bit 2, do not strike, and no
                    // strike registers while the hero already carries bit 64. A strike sets 2048
                    // so spawnEffects can apply its recoil.
                    if (unit.loopMode != 22
                            && unit.loopMode != 3
                            && (state & 64) == 0
                            && (unit.timer & 2) != 0) {
                        state |= 2048;
                        struck = true;
                    }
                }
            }
            if (!hit && !struck) continue;
            if (attacker != null) {
                if ((unit.state & 2097152) == 0 && (unit.state & 4194304) == 0) {
                    // A unit hit by another creature either blocks and enters loopMode 21, or
                    // takes that creature's damage from enemyTypes column 9 and enemyStats column
                    // 1.
                    if (checkType == 5 && (unit.extraFlags & 64) != 0) {
                        unit.loopMode = 21;
                        unit.updateSprite();
                    } else if ((unit.extraFlags & 16) != 0
                            && Renderer.randomInRange(0, 255)
                            <= GameScreen.enemyTypes[unit.typeId * 13 + 8]) {
                        unit.loopMode = 21;
                        unit.updateSprite();
                        unit.stateTimer -= 4;
                    }
                    if (unit.loopMode != 21) {
                        int damage = GameScreen.damageFor(
                                GameScreen.enemyTypes[attacker.typeId * 13 + 9],
                                GameScreen.enemyStats[attacker.typeId * 4 + 1],
                                Creature.getDefence(unit), 1);
                        if ((unit.flags2 & 8388608) != 0) damage = 0;
                        unit.counter2++;
                        if ((unit.flags2 & 65536) == 0) {
                            unit.takeDamage(damage, true, GameScreen.hitPower, 5);
                            unit.stateTimer += 2;
                            // Attackers with extraFlags 128 also knock the unit upward with speed
                            // 4608, only on even frames.
                            if ((attacker.extraFlags & 128) != 0
                                    && (unit.state & 2097152) == 0
                                    && (Renderer.frameTick & 1) == 0
                                    && (unit.state & 2097152) == 0) {
                                unit.state |= 2097152;
                                unit.state &= -4194305;
                                unit.verticalSpeed = 4608;
                            }
                            GameScreen.spawnUnit(unit.scrollX, unit.scrollY + attacker.fixedY, 4, 1028, 2, 0,
                                    false);
                        }
                    }
                }
            } else if (unit.kind == 1) {
                // A hit while the hero is struck only counts while idleTicks is within the
                // unit's timer. Exactly equal timers on a guarded unit start a clash (loopMode 22)
                // instead of dealing damage.
                if ((struck && hit && idleTicks <= unit.stateTimer) || (hit && !struck)) {
                    // Equal timers on a guarded unit start a clash: the unit's timer grows by
                    // attackTable column 0 plus 16, and outside a dodge the hero's idleTicks grows
                    // by the same amount and loopMode 8 begins.
                    if (struck && hit && idleTicks == unit.stateTimer
                            && (unit.flags2 & 512) != 0
                            && unit.loopMode != 22) {
                        int bonus = GameScreen.attackTable[72 + this.subState * 6 + 0] + 16;
                        unit.stateTimer += bonus;
                        unit.loopMode = 22;
                        if (subState != 6 && subState != 7) {
                            idleTicks += bonus;
                            loopMode = 8;
                        }
                    } else {
                        // A guarding unit blocks a clean hit only on the ground and when its timer
                        // has run out (or, with flags2 2, after 15 hits). It then needs a subState
                        // above 2, or character 3, or flags2 2, and passes the random check
                        // against enemyTypes column 8 (or has 10 hits with flags2 2).
                        if (!struck
                                && (unit.state & 524288) == 0
                                && (unit.extraFlags & 16) != 0
                                && (unit.stateTimer <= 0
                                || ((unit.flags2 & 2) != 0) && unit.counter2 >= 15)
                                && unit.loopMode != 22
                                && unit.fixedY == 0
                                && (unit.state & 4194304) == 0
                                && (unit.state & 2097152) == 0
                                && subState != 6
                                && subState != 7
                                && (((unit.flags2 & 2) != 0)
                                || (!(GameScreen.saveData[15] == 3 || subState <= 2)))
                                && (Renderer.randomInRange(0, 255)
                                <= GameScreen.enemyTypes[unit.typeId * 13 + 8]
                                || ((unit.flags2 & 2) != 0) && unit.counter2 >= 10)) {
                            idleTicks = 0;
                            unit.loopMode = 21;
                            unit.updateSprite();
                        }
                        // A block on a unit facing the other way stuns the hero. With stun 10 from
                        // column 1, idleTicks grows by 10, the unit's timer becomes -14, loopMode
                        // 8 starts and the screen flashes white.
                        if (unit.loopMode == 21
                                && ((state & 8192) == 0 || ((unit.flags2 & 2) != 0) && unit.counter2 >= 10)
                                && (mirror != unit.mirror || ((unit.flags2 & 2) != 0))) {
                            GameScreen.screenFlags |= 67108864;
                            GameScreen.fillColor = 0xffffff;
                            short stun = GameScreen.attackTable[72 + this.subState * 6 + 1];
                            idleTicks += stun;
                            unit.stateTimer = -(stun + 4);
                            loopMode = 8;
                            shake();
                        } else {
                            if (unit.loopMode == 21) {
                                GameScreen.screenFlags |= 2097152;
                                if ((GameScreen.screenFlags & 8388608) == 0) unit.sendAlert();
                            }
                            int damage = computeDamage(unit, attacker != null, this.attackPower);
                            // Damage is zeroed for basic steps (subState below 2), for flags2
                            // 8388608 units unless save skill bit 0x80 is set, and for extraFlags
                            // 8 units unless the character is 3.
                            if ((((unit.flags2 & 8388608) != 0)
                                    && ((GameScreen.saveData[GameScreen.saveData[15] + 64] & 0x80) == 0))
                                    || (((unit.extraFlags & 8) != 0) && GameScreen.saveData[15] != 3) || subState < 2)
                                damage = 0;
                            // flags2 65536 units are not damaged the normal way; skill 0x80 with a
                            // subState above 2 defeats them outright.
                            if ((((unit.flags2 & 65536) != 0)
                                    && ((GameScreen.saveData[GameScreen.saveData[15] + 64] & 0x80) != 0))
                                    && subState > 2) {
                                unit.die();
                            } else if ((unit.flags2 & 65536) == 0) {
                                unit.counter2++;
                                // The reward grows with the unit's hit count: counter2 16 gives 2
                                // + (16 >> 3) = 4 experience.
                                gainExperience(2 + (unit.counter2 >> 3));
                                unit.stateTimer += 3
                                        + GameScreen.attackTable[72 + this.subState * 6 + 0];
                                if (GameScreen.saveData[15] == 6
                                        && (unit.flags2 & 2) == 0
                                        && subState > 2) unit.extraFlags |= 1;
                                // attackTable columns 4 and 5 are passed as the two on/off
                                // switches and column 2 as the strength of the screen shake.
                                GameScreen.shakeScreen(
                                        GameScreen.attackTable[72 + 6 * subState + 4] != 0,
                                        GameScreen.attackTable[72 + 6 * subState + 5] != 0,
                                        (GameScreen.attackTable[72 + 6 * subState + 2]));
                                // subState 5 launches the unit at twice its timer in pixels per
                                // step: timer 6 gives 6 << 1 << 8 = 3072, capped at 4608.
                                if (subState == 5) {
                                    unit.state |= 2097152;
                                    unit.state &= -4194305;
                                    unit.verticalSpeed = unit.stateTimer << 1 << 8;
                                    if (unit.verticalSpeed > 4608) {
                                        unit.verticalSpeed = 4608;
                                    }
                                } else if (subState == 8 && (unit.state & 4194304) == 0) {
                                    unit.fixedY -= 3072;
                                    unit.verticalSpeed -= 4608;
                                    unit.state &= -2097153;
                                    unit.state |= 4194304;
                                }
                                // A raised hero, or a hit on an extraFlags 256 unit, copies the
                                // unit's vertical speed so the hero rises with it.
                                moveSpeed = (state & 33554432) == 0 && (unit.extraFlags & 256) == 0 ? 5632
                                        : unit.verticalSpeed;
                            }
                            if (((unit.flags2 & 65536) == 0)
                                    || (((unit.flags2 & 65536) != 0)
                                    && ((subState > 2
                                    && GameScreen.characterTable[GameScreen.saveData[15] * 11 + 1] == 1)
                                    || unit.typeId == 29))) {
                                unit.takeDamage(damage, subState == 3 || subState == 4, GameScreen.hitPower,
                                        holdFrames + (1 + GameScreen.attackTable[72 + 6 * subState + 2] * 10));
                            }
                        }
                        // Units are held only on the first hit of an action, since bit 256 stays
                        // set afterwards.
                        if ((state & 256) == 0 && (GameScreen.screenFlags & 67108864) == 0
                                && subState != 8) {
                            GameScreen.holdUnits(true, 1, true);
                        }
                        state |= 256;
                    }
                    if (hit) {
                        // Effect 4 marks a block, 0 a basic step, and higher steps use subState -
                        // 2, so subState 5 gives 3.
                        int effect = unit.loopMode == 21 ? 4
                                : subState <= 2 ? 0 : subState - 2;
                        GameScreen.spawnUnit(unit.scrollX + unit.coords[12],
                                scrollY + fixedY + coords[13], 4, 1028, effect, unit.mirror, false);
                    }
                } else {
                    // The unit struck the hero, and range is the damage after the hero's defence.
                    int range = unit.getDamage(defence);
                    // The hero can only block while standing (slot 29) or in hold, with enough
                    // stamina, and not from behind; an attack from behind (same mirror) lands
                    // unless the unit has flags2 2.
                    if (((base - (2 * data[0] + 1) >> 2 != GameScreen.animSlots[29])
                            && ((state & 1024) == 0))
                            || stamina - range <= 0
                            || (mirror == unit.mirror && ((unit.flags2 & 2) == 0))) {
                        if ((state & 1024) != 0) {
                            stamina = 0;
                            state &= -1025;
                        }
                        // A landed hit empties stamina if the hero was holding, adds 6 idleTicks
                        // and starts loopMode 7 with a 16-pixel push away from the facing.
                        idleTicks += 6;
                        endAction();
                        loopMode = 7;
                        GameScreen.spawnUnit(scrollX, scrollY + fixedY, 4, 1027, 0, 0, false);
                        applyHit(range, true, facing == 1 ? -4096 : 4096, 0);
                    } else {
                        GameScreen.screenFlags |= 67108864;
                        GameScreen.fillColor = 0xffffff;
                        // A block costs stamina: range 5 takes 11. Bits 1024 and 32 keep the hero
                        // holding, and the unit is pushed into a clash unless it has flags2 2.
                        stamina -= 1 + (range * 2);
                        state |= 1056;
                        idleTicks -= 6;
                        if ((unit.flags2 & 2) == 0) {
                            unit.stateTimer += 6;
                            unit.loopMode = 22;
                        }
                        GameScreen.spawnUnit(scrollX, scrollY + coords[13], 4, 1028, 4, unit.mirror,
                                false);
                    }
                }
            }
        }
        return hit;
    }

    private boolean applyHit(int amount, boolean flag, int pushX, int pushY) {
        int energy;
        // Positive amounts are damage and negative ones heal: -1 adds one energy. The result is
        // clamped between 0 and maxEnergy.
        if (amount != 0) {
            energy = Renderer.readShort(GameScreen.saveData, 2) - amount;
            if (energy < 0)
                energy = 0;
            else if (energy > maxEnergy) energy = maxEnergy;
            Renderer.writeShort(GameScreen.saveData, 2, (short) energy);
            GameScreen.screenFlags |= 2;
            // Vibrates for 1000 ms only on damage and only when save mode bit 1 is on.
            if (amount > 0 && (GameScreen.saveMode & 1) != 0) GameCanvas.display.vibrate(1000);
        }
        // The energy check runs even for amount 0, so a push-only call also ends the game at zero
        // energy.
        if (Renderer.readShort(GameScreen.saveData, 2) <= 0) {
            moveSpeed = 2560;
            // On defeat the hero slides backward at 21 pixels per step, loopMode 4 takes over in
            // updateFrame, and true is returned.
            velocityX = facing == 1 ? -5376 : 5376;
            GameScreen.screenFlags |= 16;
            GameScreen.startDefeat();
            counter = 16;
            loopMode = 4;
            state &= ~0x8200;
            return true;
        }
        if (flag) {
            // Bit 128 makes moveWithCollision apply the velocity; bit 64 marks actual damage and
            // blocks another strike in interactWithUnits.
            state |= 128;
            if (amount > 0) state |= 64;
            // While running (bit 16384) and not attacking, the push is a fixed 16-pixel recoil
            // chosen by direction 0..3 and ignores pushX/pushY.
            if ((state & 16384) != 0 && (state & 32) == 0) {
                if (moveDirection == 0) {
                    velocityY = -4096;
                } else if (moveDirection == 2) {
                    velocityY = 4096;
                } else if (moveDirection == 3) {
                    velocityX = -4096;
                } else if (moveDirection == 1) {
                    velocityX = 4096;
                }
            } else {
                velocityX = pushX;
                velocityY = pushY;
            }
        }
        return false;
    }

    private void handlePickup(Creature unit) {
        // Units with flags2 67108864 are collected: the save counter at offset 4 grows and the
        // unit's bit is set in the save bit field that starts at offset 72.
        if ((unit.flags2 & 67108864) != 0) {
            if (unit.targetId != -1) {
                GameScreen.saveData[4]++;
                Renderer.setBit(GameScreen.saveData, unit.targetId, 0, 1, 72);
            }
            unit.updateState(true, true);
        } else if ((unit.flags2 & 32768) != 0) {
            // enemyParams rows are five shorts. Offset 3 is a save flag index, and a zero byte
            // there blocks the pickup and sets messageId 243. Offset 4 is an animation that is
            // shown once unless it is already playing.
            short flagIndex = GameScreen.enemyParams[unit.typeId * 5 + 3];
            short anim = GameScreen.enemyParams[unit.typeId * 5 + 4];
            if (flagIndex != -1) {
                if (GameScreen.saveData[flagIndex] == 0) {
                    endAction();
                    GameScreen.messageId = 243;
                } else if (anim != -1) {
                    // Only the low byte of anim is compared with the playing animation, so a
                    // running animation is not restarted.
                    if ((unit.base - (2 * unit.data[0] + 1) >> 2) != (anim & 255))
                        unit.selectAnim(anim);
                }
            } else if (anim != -1) {
                if ((unit.base - (2 * unit.data[0] + 1) >> 2) != (anim & 255))
                    unit.selectAnim(anim);
            }
        }
    }

    /**
     * Always returns 0. The first characterTable row matching the unit type decides the reward, and
     * type 10 instead adds a random score between 3 and 500.
     */
    private static int rewardKill(Creature unit) {
        // Collected units with a target id are counted and their bit is set, as in handlePickup.
        if (unit.targetId != -1) {
            GameScreen.saveData[4]++;
            Renderer.setBit(GameScreen.saveData, unit.targetId, 0, 1, 72);
        }
        int index = 0;
        while (index < 16) {
            // Item rows are four bytes from characterTable offset 104; their counters at save
            // offset 47 + row rise only up to the row's column 3.
            if (GameScreen.characterTable[104 + index * 4 + 0] == unit.typeId) {
                if (10 == unit.typeId) {
                    int bonus = Renderer.randomInRange(3, 500);
                    GameScreen.addMoney(bonus);
                } else if (GameScreen.saveData[index + 47] < GameScreen.characterTable[104 + index * 4 + 3])
                    GameScreen.saveData[index + 47]++;
                break;
            } else if (GameScreen.characterTable[index * 11] == unit.typeId) {
                GameScreen.saveData[index + 39]++;
                if ((GameScreen.saveData[0] & 1 << index) == 0) {
                    GameScreen.playMusic(0, 0);
                    GameScreen.playJingle();
                    GameScreen.saveData[4]++;
                    GameScreen.selectTab(0);
                    GameScreen.tabScroll = index;
                    GameScreen.tabState |= index;
                    GameScreen.tabState |= 1073741824;
                    GameScreen.drawFlags |= 32;
                    GameScreen.screenMode = 11;
                }
                break;
            }
            index++;
        }
        // Every match, and no match, ends with the unit marked gone, slot lookup, a unit re-sort
        // and the unit's retreat.
        GameScreen.markUnitGone(unit);
        GameScreen.findSlot(2, unit.typeId);
        GameScreen.sortUnits();
        unit.startRetreat();
        return 0;
    }

    public final boolean checkZones() {
        boolean result = false;
        // The hero's box at coords[0..3] is tested against the collision zones, and the first
        // zone, tile and event hits are read afterward.
        if (Renderer.countCollisions(scrollX + coords[0], scrollY + coords[1], scrollX + coords[2],
                scrollY + coords[3]) != 0) {
            // Message zones are ignored while screen flag 128 is set and need bit 4096 in the zone
            // value.
            if (Renderer.firstZoneHit != -1 && (GameScreen.screenFlags & 128) == 0
                    && ((Renderer.firstZoneHit & 0xffff) & 4096) != 0) {
                int zone = Renderer.firstZoneHit & 0xffff;
                GameScreen.timer = 0;
                // The low 12 bits of the zone value select a message text counted from 205. A text
                // that is not shipped (-2), or whose save bit is already set, is cleared to -1.
                GameScreen.messageId = (zone & 4095) + 205;
                int slot = GameScreen.findSlot(0, GameScreen.messageId);
                if (slot == -2
                        || Renderer.getBit(GameScreen.saveData,
                        GameScreen.messageId - 205, 0, 1,
                        GameScreen.messageBitOffset)) GameScreen.messageId = -1;
            }
            short tile;
            if ((tile = (short) (Renderer.firstTileHit & 0xffff)) != -1) {
                // When enterExit returns false, the hero's place inside the zone is stored for
                // spawnAtCheckpoint.
                if (!GameScreen.enterExit(tile)) {
                    // skip the flags word of the zone entry
                    int pos = (short) (Renderer.firstTileHit >> 16 & 0xffff) * 5 + 1;
                    short left = Renderer.collisionRects[pos++];
                    short top = Renderer.collisionRects[pos++];
                    short right = Renderer.collisionRects[pos++];
                    short bottom = Renderer.collisionRects[pos];
                    int width = right - left;
                    int height = bottom - top;
                    if (width == 0) width = 1;
                    if (height == 0) height = 1;
                    // Pixel offset times 256 over the size, clamped to 0 to 255. For example, left
                    // 100, width 40 and x 130 give (30 << 8) / 40 = 192. A zero size counts as 1.
                    slopeX = (((scrollX >> 8) - left << 8) / width);
                    slopeY = (((scrollY >> 8) - top << 8) / height);
                    if (slopeY > 255) slopeY = 255;
                    if (slopeY < 0) slopeY = 0;
                    if (slopeX > 255) slopeX = 255;
                    if (slopeX < 0) slopeX = 0;
                }
            }
            if (Renderer.firstEventHit == -1) return result;
            switch (Renderer.firstEventHit) {
                // Event 2 raises flags 65536 and 16384 only if 16384 is not already set. Event 1
                // sets 16384 and heals one energy per frame, and any other event makes the method
                // return true.
                case 2:
                    if ((GameScreen.screenFlags & 16384) == 0) {
                        GameScreen.screenFlags |= 81920;
                    }
                    break;
                case 1:
                    GameScreen.screenFlags |= 16384;
                    applyHit(-1, false, 0, 0);
                    break;
                default:
                    result = true;
                    break;
            }
        } else {
            // Leaving every zone clears 16384 so event 2 can trigger again.
            GameScreen.screenFlags &= -16385;
        }
        return result;
    }

    public final boolean updateIdleFlag() {
        // Mask 61 covers keys 1, 4, 8, 16 and 32. With none held, bit 131072 marks the hero as
        // idle for this frame.
        if ((Renderer.keyFlags & 61) == 0) {
            state |= 131072;
            return true;
        } else {
            state &= -131073;
            return false;
        }
    }

    private void clearActionFlags() {
        // Keeps bits 0 to 25 and clears 67108864 and every direction bit above it.
        state &= 67108863;
    }

    private void updateDirectionFlags() {
        // The first held key wins in the order 1, 4, 8, 16, 32. Each sets its own bit from 26 to
        // 30 and clears the others and bit 31, while bits 0 to 25 are kept.
        if ((Renderer.keyFlags & 1) != 0) {
            state |= 67108864;
            state &= 134217727;
        } else if ((Renderer.keyFlags & 4) != 0) {
            state |= 134217728;
            state &= 201326591;
        } else if ((Renderer.keyFlags & 8) != 0) {
            state |= 268435456;
            state &= 335544319;
        } else if ((Renderer.keyFlags & 16) != 0) {
            state |= 536870912;
            state &= 603979775;
        } else if ((Renderer.keyFlags & 32) != 0) {
            state |= 1073741824;
            state &= 1140850687;
        } else if ((state & -2147483648) != 0) {
            state &= -2080374785;
        }
    }

    private void startRun() {
        // 2560 is ten pixels per step, twice the walk speed; run bit 16384 selects the run
        // animation and the run-stop slide.
        speedY = 2560;
        speedX = 2560;
        stateTimer = 0;
        loopMode = 2;
        state |= 16384;
        clearActionFlags();
    }

    private int readDirection() {
        int direction = -1;
        moveDeltaY = 0;
        moveDeltaX = 0;
        // A raised hero takes no input and the result stays -1.
        if ((state & 33554432) != 0) return direction;
        if ((Renderer.keyFlags & 4) != 0) {
            moveFlags &= ~4;
            // The vertical lead bit (1 or 4) is set only when no horizontal key is held, and then
            // both horizontal bits are dropped.
            if ((Renderer.keyFlags & 32) == 0 && (Renderer.keyFlags & 16) == 0) {
                if ((moveFlags & 1) == 0) lookSpeed = 4096;
                moveFlags &= ~0xa;
                moveFlags |= 1;
            }
            direction = facing;
            // Pressing the opposite vertical key falls back to walking. Pressing the same one
            // again while the hero was idle last frame and stateTimer is still negative (the three
            // frames after release) starts a run.
            if ((state & 268435456) != 0) {
                startWalk();
            } else if ((state & 134217728) != 0 && (state & 131072) != 0) {
                if (stateTimer < 0) {
                    startRun();
                }
            }
            // The step uses speedY after any startRun, so a new run moves at run speed at once.
            moveDeltaY = -speedY;
        } else if ((Renderer.keyFlags & 8) != 0) {
            moveFlags &= ~1;
            if ((Renderer.keyFlags & 32) == 0 && (Renderer.keyFlags & 16) == 0) {
                if ((moveFlags & 4) == 0) lookSpeed = 4096;
                moveFlags &= ~0xa;
                moveFlags |= 4;
            }
            direction = facing;
            if ((state & 134217728) != 0) {
                startWalk();
            } else if ((state & 268435456) != 0 && (state & 131072) != 0) {
                if (stateTimer < 0) startRun();
            }
            moveDeltaY = speedY;
        }
        if ((Renderer.keyFlags & 16) != 0) {
            if ((moveFlags & 8) == 0) lookSpeed = 4096;
            moveFlags |= 8;
            moveFlags &= -3;
            moveDeltaX = -speedX;
            // Horizontal keys also set facing, so a diagonal press returns the horizontal
            // direction.
            direction = 3;
            facing = 3;
            if ((state & 1073741824) != 0) {
                startWalk();
            } else if ((state & 536870912) != 0 && (state & 131072) != 0) {
                if (stateTimer < 0) startRun();
            }
        } else if ((Renderer.keyFlags & 32) != 0) {
            if ((moveFlags & 2) == 0) lookSpeed = 4096;
            moveFlags |= 2;
            moveFlags &= -9;
            moveDeltaX = speedX;
            direction = 1;
            facing = 1;
            if ((state & 536870912) != 0) {
                startWalk();
            } else if ((state & 1073741824) != 0 && (state & 131072) != 0) {
                if (stateTimer < 0) startRun();
            }
        }
        return direction;
    }

    private void startWalk() {
        loopMode = 1;
        clearActionFlags();
        // Screen mode 12 walks at 512 (two pixels) and leaves stateTimer alone; elsewhere the walk
        // is 1280 with the run timer reset to 18.
        if (GameScreen.screenMode != 12) {
            speedY = 1280;
            speedX = 1280;
            stateTimer = 18;
        } else {
            speedY = 512;
            speedX = 512;
        }
        // Clears run bit 16384 and push bit 128.
        state &= -16513;
    }

    // Per-frame update of the hero: unit contacts, special states, input and movement.
    public final int updateFrame() {
        // Bit 2 skips the whole update and returns 0; the return value is 0 on every path.
        if ((state & 2) != 0) return 0;
        if (loopMode != 4) {
            // coords[4..7] is the hero's body box, used here for the contact probe and the
            // map-width check.
            int left = scrollX + coords[4];
            int top = scrollY + coords[5];
            int right = scrollX + coords[6];
            int bottom = scrollY + coords[7];
            // Bit 16777216, set while the body box lies inside the layer width, is needed by
            // moveWithCollision and spawnEffects before push applies.
            if ((left > 0) && (right <= Renderer.layerData[4] << 8)) state |= 16777216;
            else state &= ~0x80;
            // Solid contact (8388608) and contact launch (262144) are cleared so the probe below
            // rebuilds them from this frame's contacts.
            state &= ~0x840000;
            interactWithUnits(left, top, right, bottom, null, 3);
            // Once idleTicks reaches zero or below, blinking is turned off. The shake
            // offset is reset only at exactly zero.
            if (idleTicks <= 0) {
                bodySprite.state &= -5;
                overlaySprite.state &= -5;
                state &= -5;
                if (idleTicks == 0) fixedX = 0;
            }
            if (idleTicks > 0) {
                // During a stun the sprites are held blinked, and otherwise bit 4 flips each
                // frame. With idleTicks 6 the flicker lasts six frames.
                setBlinking(loopMode == 8);
                idleTicks--;
                if (loopMode == 8 || loopMode == 7) shake();
            } else if (idleTicks < 0) {
                idleTicks++;
            }
        }
        switch (loopMode) {
            case 4: {
                // Defeat: action, hit and both extra sprites are cleared, effects spawn on even
                // frames, and the hero only slides and falls.
                state &= ~0x8320;
                GameScreen.fillColor = 0xff0000;
                if ((Renderer.frameTick & 1) == 0)
                    GameScreen.spawnUnit(scrollX + coords[12], scrollY + coords[13] + fixedY, 4, 1028, 1,
                            mirror, false);
                moveWithCollision(0, 0, moveDirection);
                velocityY = 0;
                // applyGravity returns true whenever fixedY is at or below 0 on screen, so the
                // sound plays on those frames.
                if (applyGravity())
                    GameScreen.playSfx(244);
                short anim = GameScreen.animSlots[44];
                // Returns early once the slot-44 animation plays in the current direction, so it
                // is selected only once.
                if ((base - (2 * data[0] + 1)) >> 2 == anim && mode == 1 << moveDirection) return 0;
                setMode((byte) (1 << moveDirection), (byte) GameScreen.animSlots[moveDirection]);
                selectAnim(anim);
                return 0;
            }
            // Mode 5 is the level-up pause set by gainExperience. It counts down 32 frames with
            // the camera on the level centre, then knocks every idle-capable enemy (kind 1) into
            // the air.
            case 5: {
                counter--;
                if (counter <= 0) {
                    GameScreen.holdUnits(false, 0, false);
                    for (int index = 0; index < 12; index++) {
                        Creature unit;
                        // Kind-1 units without extraFlags 64 are raised with speed 4608, get 24
                        // more timer ticks and take 1 damage.
                        if ((unit = (Creature) GameScreen.units[1 + index]).kind == 1 && (unit.extraFlags & 64) == 0) {
                            unit.verticalSpeed = 4608;
                            unit.state |= 2097152;
                            unit.stateTimer += 24;
                            idleTicks = 0;
                            unit.takeDamage(1, false, 9, 1);
                        }
                    }
                    loopMode = 0;
                    return 0;
                }
                GameScreen.holdUnits(true, 1, false);
                // Aims the camera at the canvas centre plus the layer offsets in layerData[10] and
                // [11], converted to fixed point.
                int centerX = (Renderer.canvasWidth >> 1) + Renderer.layerData[10];
                int centerY = (Renderer.canvasHeight >> 1) + Renderer.layerData[11];
                GameScreen.updateCamera(
                        (centerX - (Renderer.offsetX + GameScreen.mapOffsetX)) << 8,
                        (centerY - (Renderer.offsetY + GameScreen.mapOffsetY)) << 8,
                        Renderer.canvasWidth, Renderer.canvasHeight, true, true);
                return 0;
            }
            case 6: {
                // Waits counter frames, then leaves counter at 6 and returns to loopMode 0.
                if (--counter <= 0) {
                    counter = 6;
                    loopMode = 0;
                }
                return 0;
            }
            // Hit reaction: push continues and slot 31 plays at walk speed until idleTicks reaches
            // exactly 0. With 6 added on the hit that takes six frames.
            case 7: {
                spawnEffects();
                if ((state & 128) != 0) moveWithCollision(0, 0, moveDirection);
                short anim = GameScreen.animSlots[31];
                speedY = 1280;
                speedX = 1280;
                // Clears hit bit 256 and hides both extra sprites.
                state &= ~0x8200;
                if ((base - (2 * data[0] + 1)) >> 2 != anim) selectAnim(anim);
                if (idleTicks == 0) {
                    startWalk();
                    loopMode = 0;
                    state &= ~0x840;
                }
                return 0;
            }
            case 8: {
                updateHoldTime();
                state &= -32769;
                // When the stun ends, holding key 1 restarts an action at subState 0, and
                // otherwise the action ends.
                if (idleTicks == 0) {
                    if ((Renderer.keyFlags & 1) == 0) {
                        endAction();
                    } else {
                        startRecover();
                        subState = 0;
                    }
                }
                updateDirectionFlags();
                // A dodge (subState 6 or 7) chosen during the stun breaks out of it at once and
                // falls through to normal movement.
                if (!chooseState() && (subState == 6 || subState == 7)) {
                    startRecover();
                    state |= 1048576;
                    idleTicks = 0;
                    break;
                }
                // While the stun lasts only the body sprite's attack box is tested, and a zero box
                // when the sprite is hidden. The method then returns before any movement.
                if (idleTicks > 0) {
                    int left;
                    int top;
                    int right;
                    int bottom;
                    if ((state & 512) != 0) {
                        left = scrollX + bodySprite.coords[8];
                        top = scrollY + bodySprite.coords[9];
                        right = scrollX + bodySprite.coords[10];
                        bottom = scrollY + bodySprite.coords[11];
                    } else {
                        bottom = right = top = left = 0;
                    }
                    interactWithUnits(left, top, right, bottom, null, 0);
                    return 0;
                }
                break;
            }
            default:
                break;
        }
        // Skill bit 64 refills stamina every frame up to 65.
        if (stamina <= 64 && (GameScreen.saveData[GameScreen.saveData[15] + 64] & 64) != 0) {
            stamina++;
        }
        moveDirection = facing;
        // Screen modes 12 and 13 use the reduced movement at the end of this method.
        if (GameScreen.screenMode != 12 && GameScreen.screenMode != 13) {
            // A raised hero ends its action when applyGravity lands it.
            if ((state & 33554432) != 0 && applyGravity()) {
                endAction();
            }
            // The action path runs while holding key 1, holding, in an action, or with bit 31 set.
            // If updateMovement reports a finished action, the walk path still runs in the same
            // frame.
            if (loopMode != 7 && ((state & -2147483648) != 0 || (Renderer.keyFlags & 1) != 0
                    || (state & 1024) != 0 || (state & 32) != 0) && !updateMovement()) {
                updateIdleFlag();
            } else {
                // Clears bits 32, 64, 512, 1024 and 32768 so the walk path starts with no action
                // or extra sprites.
                state &= ~0x8660;
                int direction = readDirection();
                updateDirectionFlags();
                if (updateIdleFlag()) {
                    // Releasing every key after moving sets stateTimer to -3. It counts up to 0
                    // below, and at 0 the direction bits clear and it returns to 18, which closes
                    // the window for a run.
                    if (stateTimer > 0 && stateTimer != 18) stateTimer = -3;
                }
                if (stateTimer < 0) stateTimer++;
                if (stateTimer == 0) {
                    clearActionFlags();
                    stateTimer = 18;
                }
                // Holding key 1 cancels movement this frame. Without it, action bit 4096 and the
                // hold count reset.
                if (Renderer.keyFlags == 1 || (Renderer.keyFlags & 1) != 0) direction = -1;
                else {
                    state &= -4097;
                    holdFrames = 0;
                }
                // Push movement replaces the step while bit 128 is set, unless an action is
                // running.
                if ((state & 128) != 0 && (state & 32) == 0)
                    moveWithCollision(0, 0, moveDirection);
                if ((state & 128) == 0) state &= -2049;
                if (direction != -1) {
                    // A run (loopMode 2) stays a run while a direction is held.
                    if (loopMode != 2) {
                        loopMode = 1;
                    }
                    if ((state & 128) == 0)
                        moveWithCollision(moveDeltaX, moveDeltaY, direction);
                } else {
                    loopMode = 0;
                    short anim;
                    if ((state & 33554432) == 0) {
                        if ((state & 16384) == 0 && (state & 128) == 0) {
                            // Standing idle refills stamina on odd frames, and skill bit 32 also
                            // heals one energy each of those frames.
                            if ((state & 32) == 0 && (Renderer.frameTick & 1) != 0) {
                                if (stamina <= 64) stamina++;
                                if ((GameScreen.saveData[GameScreen.saveData[15] + 64] & 32) != 0) {
                                    applyHit(-1, false, 0, 0);
                                }
                            }
                            anim = GameScreen.animSlots[29];
                        } else {
                            // Stopping from a run plays the slide in slot 42 and drops run bit
                            // 16384.
                            if ((state & 128) == 0) spawnEffects();
                            anim = GameScreen.animSlots[42];
                            state &= -16385;
                        }
                    } else {
                        anim = GameScreen.animSlots[29];
                    }
                    setMode((byte) (1 << moveDirection), (byte) GameScreen.animSlots[moveDirection]);
                    // Speed returns to walking only when the idle animation changes, and the
                    // animation is not replaced while an action (4096) is marked.
                    if ((base - (2 * data[0] + 1)) >> 2 != anim) {
                        speedY = 1280;
                        speedX = 1280;
                        if ((state & 4096) == 0) selectAnim(anim);
                    }
                }
            }
            int left = 0;
            int top = 0;
            int right = 0;
            int bottom = 0;
            // The attack box comes from the position recorded at the last paint, and stays
            // zero-sized while the body sprite is hidden.
            if ((state & 512) != 0) {
                left = prevX + bodySprite.coords[8];
                top = prevY + bodySprite.coords[9];
                right = prevX + bodySprite.coords[10];
                bottom = prevY + bodySprite.coords[11];
            }
            interactWithUnits(left, top, right, bottom, null, 0);
            if (loopMode != 4) checkZones();
        } else {
            // Reduced mode keeps stamina full, plays slot 297 and moves two pixels per step.
            stamina = 64;
            setMode((byte) (1 << moveDirection), (byte) GameScreen.animSlots[moveDirection]);
            short anim = GameScreen.animSlots[297];
            if ((base - (2 * data[0] + 1)) >> 2 != anim && (state & 4096) == 0) selectAnim(anim);
            int direction = readDirection();
            loopMode = 0;
            if (direction != -1) {
                speedY = 512;
                speedX = 512;
                moveWithCollision(moveDeltaX, moveDeltaY, direction);
                if (stateTimer > 0 && (state & 32) == 0) stateTimer--;
                // Once the timer has run out, each moving frame sets screen flag 1048576 when a
                // random value from 0 to 24 is 0, and clears it otherwise.
                GameScreen.screenFlags = Renderer.randomInRange(0, 24) == 0 && stateTimer == 0
                        ? GameScreen.screenFlags | 1048576
                        : GameScreen.screenFlags & -1048577;
            }
            if (loopMode != 4) checkZones();
        }
        return 0;
    }

    private boolean checkCollision(int x1, int y1, int x2, int y2) {
        for (int index = 0; index < 12; index++) {
            Creature unit;
            // A unit blocks only with flags bit 2, state 16, timer bit 1, within 64 pixels
            // vertically and overlapping the box. Units in loopMode 21 or 22 are passed through
            // during a dodge (subState 6 or 7).
            if (((unit = (Creature) GameScreen.units[1 + index]).flags & 2) != 0
                    && (unit.state & 16) != 0 && unit.loopMode != 3
                    && !(((unit.loopMode == 22) || (unit.loopMode == 21))
                    && (subState == 7 || subState == 6))
                    && (unit.fixedY >= fixedY - 16384 && unit.fixedY <= fixedY + 16384)
                    && (unit.scrollX + unit.coords[2] >= x1
                    && unit.scrollY + unit.coords[3] >= y1
                    && unit.scrollX + unit.coords[0] <= x2
                    && unit.scrollY + unit.coords[1] <= y2)
                    && (unit.timer & 1) != 0) return true;
        }
        return false;
    }

    private void spawnEffects() {
        // Reads the same attackTable row as the attack code: column 3 holds the effect and push
        // switches, columns 4 and 5 the push in pixels.
        int row = 72 + subState * 6;
        // Dust spawns at animation point 1 while not raised, in hit reaction (loopMode 7) or
        // during an action when column 3 asks for it. getPoint packs x in the high 16 bits and y
        // in the low 16.
        if (((state & 33554432) == 0)
                && (loopMode == 7
                || ((state & 32) != 0
                && (((frameDelay >> 16) & 255) == frameTick && (GameScreen.attackTable[row + 3] & 4) != 0
                || (GameScreen.attackTable[row + 3] & 2) != 0 || (GameScreen.attackTable[row + 3] & 8) != 0
                && ((state & 128) != 0) && ((state & 16777216) != 0))))) {
            int pointX = getPoint(1) >> 16;
            short pointY = (short) getPoint(1);
            GameScreen.spawnEffect(0, pointX + (scrollX >> 8),
                    pointY + (scrollY >> 8), 0, 0, 0, 2);
        }
        // Push needs an action without push already running. Column 3 bits 128, 16 (marked frame),
        // 64 (after a strike, 2048) or 32 (after a hit, 256) request it, and running (16384)
        // always does.
        if ((state & 128) == 0
                && (state & 32) != 0
                && ((GameScreen.attackTable[row + 3] & 128) != 0 || ((frameDelay >> 16) & 255) == frameTick
                && (GameScreen.attackTable[row + 3] & 16) != 0 || ((state & 2048) != 0)
                && (GameScreen.attackTable[row + 3] & 64) != 0 || ((state & 256) != 0)
                && (GameScreen.attackTable[row + 3] & 32) != 0)
                || (state & 16384) != 0) {
            state &= -2049;
            // Push is stored in fixed point and mirrored unless facing is 1. Column 4 value 6
            // gives 1536, or -1536 when facing 3.
            velocityX = GameScreen.attackTable[row + 4] << 8;
            velocityY = GameScreen.attackTable[row + 5] << 8;
            if (facing != 1) {
                velocityX = -velocityX;
            }
            // Amount 0 leaves energy unchanged but still sets push bit 128.
            applyHit(0, true, velocityX, velocityY);
        }
    }

    private boolean applyGravity() {
        // Height is frozen while hit bit 256 is set, so a landed hit holds the hero in the air.
        if ((state & 256) == 0) {
            moveSpeed -= 400;
            // fixedY moves by moveSpeed only while the resulting top stays more than 64 pixels
            // below the map top, so the rise stops early near the top edge.
            fixedY = (fixedY - moveSpeed - 16384 + scrollY > 0) ? (fixedY - moveSpeed) : fixedY;
        }
        // Reaching ground level clamps fixedY to 0 and returns true on every call while grounded.
        if (fixedY >= 0) {
            fixedY = 0;
            return true;
        }
        return false;
    }

    private boolean moveWithCollision(int dx, int dy, int direction) {
        // The box edges before the move decide, below, which way a single blocked corner pushes.
        int oldLeft = scrollX + coords[0];
        int oldRight = scrollX + coords[2];
        if ((state & 128) != 0 || loopMode == 4) {
            // Push stops when both velocities are at most one pixel, or when the hero is outside
            // the map width without strike or hold bits.
            if (Math.abs(velocityY) <= 256 && Math.abs(velocityX) <= 256
                    || (state & 16777216) == 0 && (state & 2048) == 0 && (state & 1024) == 0) {
                velocityX = 0;
                velocityY = 0;
                state &= ~0x880;
            } else {
                dx += velocityX;
                dy += velocityY;
                // Velocity decays by 1536 per call, then collapses to one pixel. Starting at 4096
                // the steps are 4096, 2560 and 1024, then it reaches 256 and stops.
                if (Math.abs(velocityX) > 1536) {
                    velocityX -= (velocityX > 0 ? 1536 : -1536);
                } else if (velocityX != 0) {
                    velocityX = velocityX > 0 ? 256 : -256;
                }
                if (Math.abs(velocityY) > 1536) {
                    velocityY -= (velocityY > 0 ? 1536 : -1536);
                } else if (velocityY != 0) {
                    velocityY = velocityY > 0 ? 256 : -256;
                }
            }
        }
        int newX = scrollX + dx;
        int newY = scrollY + dy;
        int left = newX + coords[0];
        int top = newY + coords[1];
        int right = newX + coords[2];
        int bottom = newY + coords[3];
        // Animations are chosen only when not blinking, holding or defeated, and outside screen
        // mode 12. Raised uses slot 33, running 281 with dust on the marked frame, idle 42, and
        // walking 30.
        if ((state & 4) == 0 && (state & 1024) == 0 && loopMode != 4
                && GameScreen.screenMode != 12) {
            short anim;
            if ((state & 33554432) != 0) {
                anim = GameScreen.animSlots[33];
            } else if (loopMode == 2) {
                anim = GameScreen.animSlots[281];
                if (((frameDelay >> 16) & 255) == frameTick) {
                    GameScreen.spawnEffect(0, scrollX >> 8, scrollY >> 8, 0, 0, 0, 2);
                }
            } else if ((state & 131072) != 0 && loopMode != 2) {
                anim = GameScreen.animSlots[42];
            } else {
                anim = GameScreen.animSlots[30];
            }
            if ((state & 32) == 0) {
                setMode((byte) (1 << moveDirection), (byte) GameScreen.animSlots[moveDirection]);
                // Direction and animation are reset only when one of them changed, so a playing
                // walk cycle is not restarted each step.
                if ((base - (2 * data[0] + 1)) >> 2 != anim || mode != 1 << direction) {
                    moveDirection = direction;
                    setMode((byte) (1 << moveDirection), (byte) GameScreen.animSlots[moveDirection]);
                    selectAnim(anim);
                }
            }
        }
        moveDeltaX = dx;
        moveDeltaY = dy;
        int cols = Renderer.layerData[1];
        int rows = Renderer.layerData[2];
        int tileW = Renderer.layerData[6];
        int tileH = Renderer.layerData[7];
        int mapW = cols * tileW << 8;
        int mapH = rows * tileH << 8;
        // The box is clamped into the map. For example, right equal to mapW shifts everything one
        // unit left, so the corner cells read below are inside the cell array.
        if (left < 0) {
            int shift = left;
            newX -= shift;
            left -= shift;
            right -= shift;
        } else if (right >= mapW) {
            int shift = right - mapW + 1;
            newX -= shift;
            left -= shift;
            right -= shift;
        }
        if (top < 0) {
            int shift = top;
            newY -= shift;
            top -= shift;
            bottom -= shift;
        } else if (bottom >= mapH) {
            int shift = bottom - mapH + 1;
            newY -= shift;
            top -= shift;
            bottom -= shift;
        }
        int col0 = (left >> 8) / tileW;
        int row0 = (top >> 8) / tileH;
        int col1 = (right >> 8) / tileW;
        int row1 = (bottom >> 8) / tileH;
        // blocked corners: 1 top-left, 2 top-right, 4 bottom-left, 8 bottom-right
        int blocked = 0;
        int cell;
        // Cell flag values 1 and 2 in the low two bits block movement.
        if (((cell = Renderer.cellFlags[row0 * cols + col0] & 3) == 1) || (cell == 2)) {
            blocked = 1;
        }
        if (((cell = Renderer.cellFlags[row0 * cols + col1] & 3) == 1) || (cell == 2)) {
            blocked |= 2;
        }
        if (((cell = Renderer.cellFlags[row1 * cols + col0] & 3) == 1) || (cell == 2)) {
            blocked |= 4;
        }
        if (((cell = Renderer.cellFlags[row1 * cols + col1] & 3) == 1) || (cell == 2)) {
            blocked |= 8;
        }
        int pushY = 0;
        int pushX = 0;
        // Corner slide is four pixels per step, or two in screen mode 12.
        int slide = GameScreen.screenMode != 12 ? 1024 : 512;
        if (blocked != 0) {
            // With one blocked corner, the old edge shows which way the hero came in. If it
            // already overlapped the tile column it is pushed out vertically, and otherwise
            // horizontally. When the overlap on the other axis is 12 pixels or less it also slides
            // sideways around the corner.
            if (blocked == 8) {
                // For example, tileW 16 and col1 5 give an edge at 80 pixels. A right edge at 84
                // overlaps by 4, which is within 12, so the hero also slides.
                int edge = col1 * tileW << 8;
                if (oldRight > edge) {
                    int gap = right - edge;
                    pushY = bottom - (row1 * tileH - 1 << 8);
                    if (gap >> 8 <= 12) pushX = slide;
                } else {
                    int gap = bottom - (row1 * tileH << 8);
                    pushX = right - (col1 * tileW - 1 << 8);
                    if (gap >> 8 <= 12) pushY = slide;
                }
            } else if (blocked == 4) {
                int edge = col0 * tileW + tileW - 1 << 8;
                if (oldLeft < edge) {
                    int gap = edge - left;
                    pushY = bottom - (row1 * tileH - 1 << 8);
                    if (gap >> 8 <= 12) pushX = -slide;
                } else {
                    int gap = bottom - (row1 * tileH << 8);
                    pushX = left - (col0 * tileW + tileW << 8);
                    if (gap >> 8 <= 12) pushY = slide;
                }
            } else if (blocked == 2) {
                int edge = col1 * tileW << 8;
                if (oldRight > edge) {
                    int gap = right - edge;
                    pushY = top - (row0 * tileH + tileH << 8);
                    if (gap >> 8 <= 12) pushX = slide;
                } else {
                    int gap = (row0 * tileH + tileH - 1 << 8) - top;
                    pushX = right - (col1 * tileW - 1 << 8);
                    if (gap >> 8 <= 12) pushY = -slide;
                }
            } else if (blocked == 1) {
                int edge = col0 * tileW + tileW - 1 << 8;
                if (oldLeft < edge) {
                    int gap = edge - left;
                    pushY = top - (row0 * tileH + tileH << 8);
                    if (gap >> 8 <= 12) pushX = -slide;
                } else {
                    int gap = (row0 * tileH + tileH - 1 << 8) - top;
                    pushX = left - (col0 * tileW + tileW << 8);
                    if (gap >> 8 <= 12) pushY = -slide;
                }
            } else if (blocked == 12) {
                // Two blocked corners on one side push straight out on that axis, and three
                // blocked corners push out on both axes.
                pushY = bottom - (row1 * tileH - 1 << 8);
            } else if (blocked == 10) {
                pushX = right - (col1 * tileW - 1 << 8);
            } else if (blocked == 5) {
                pushX = left - (col0 * tileW + tileW << 8);
            } else if (blocked == 3) {
                pushY = top - (row0 * tileH + tileH << 8);
            } else if (blocked == 11) {
                pushY = top - (row0 * tileH + tileH << 8);
                pushX = right - (col1 * tileW - 1 << 8);
            } else if (blocked == 14) {
                pushY = bottom - (row1 * tileH - 1 << 8);
                pushX = right - (col1 * tileW - 1 << 8);
            } else if (blocked == 13) {
                pushY = bottom - (row1 * tileH - 1 << 8);
                pushX = left - (col0 * tileW + tileW << 8);
            } else if (blocked == 7) {
                pushY = top - (row0 * tileH + tileH << 8);
                pushX = left - (col0 * tileW + tileW << 8);
            } else return false;
        }
        int finalY = newY - pushY;
        int finalX = newX - pushX;
        // Any blocking unit at the final spot leaves the hero where it was, though the call still
        // returns true.
        if (!checkCollision(finalX + coords[0],
                finalY + coords[1],
                finalX + coords[2],
                finalY + coords[3])) {
            scrollX = finalX;
            scrollY = finalY;
        }
        // During a normal walk every call spends one tick of stateTimer, and when it runs out the
        // hero switches to the run mode via startRun.
        if ((state & 128) == 0 && (loopMode != 4) && (GameScreen.screenMode != 12)) {
            stateTimer--;
            if (stateTimer <= 0) {
                startRun();
            }
        }
        return true;
    }

    private void turnAround() {
        // Gives the camera lead bit for the new facing and restarts the lead at full step.
        if (facing == 1) {
            moveFlags |= 2;
            moveFlags &= -9;
        } else {
            moveFlags |= 8;
            moveFlags &= -3;
        }
        lookSpeed = 4096;
    }

    public final void updateCamera() {
        int targetX, targetY;
        if (GameScreen.screenMode != 12 && GameScreen.screenMode != 13) {
            targetX = scrollX + lookOffset;
            // The camera aims 16 pixels above the hero plus its vertical offset, so it follows
            // jumps, with the horizontal lead added.
            targetY = scrollY - 4096 + fixedY;
        } else {
            targetX = scrollX;
            targetY = scrollY;
        }
        if (lookSpeed >= 6144) lookSpeed = 6144;
        // With moveFlags 0 the camera neither moves nor changes its lead.
        if (moveFlags != 0) {
            if (cameraX != targetX) {
                // Each call halves the distance: from 10000 toward 6000 gives 8000, then 7000,
                // snapping once within two pixels (512).
                cameraX -= (cameraX - targetX) >> 1;
                if (Math.abs(cameraX - targetX) <= 512) {
                    cameraX = targetX;
                }
                if (GameScreen.screenMode == 12 || GameScreen.screenMode == 13) {
                    Renderer.placeLayer(0, scrollX >> 8, scrollY >> 8, false, true);
                } else Renderer.placeLayer(0, cameraX >> 8, targetY >> 8, false, true);
            } else Renderer.placeLayer(0, targetX >> 8, targetY >> 8, false, true);
            if ((moveFlags & 8) != 0) {
                if ((lookOffset -= lookSpeed) < -8192) {
                    lookOffset = -8192;
                }
            } else if ((moveFlags & 2) != 0) {
                if ((lookOffset += lookSpeed) > 8192) lookOffset = 8192;
            } else if ((lookOffset > 0)) {
                lookOffset = (((lookOffset - lookSpeed) > 0) ? (lookOffset - lookSpeed) : 0);
            } else if (lookOffset < 0) {
                lookOffset = (((lookOffset + lookSpeed) < 0) ? (lookOffset + lookSpeed) : 0);
            }
            // lookSpeed shrinks by 256 per call to a floor of 512, so each change of direction
            // starts fast and settles.
            lookSpeed -= 256;
            if (lookSpeed < 512) lookSpeed = 512;
        }
        GameScreen.updateUnits();
    }

    public final void paint(Graphics g) {
        int iconX = 0;
        int iconY = 0;
        if (GameScreen.screenMode != 12 && GameScreen.screenMode != 13) {
            if ((state & 1) != 0) {
                // The marker icon is drawn 24 pixels left of and 5 above the layer position set in
                // spawnAtCheckpoint.
                iconX = GameScreen.offsetX + Renderer.offsetX + (fixedPosX >> 8) - 24;
                iconY = GameScreen.offsetY + Renderer.offsetY + (fixedPosY >> 8) - 5;
                g.drawImage(GameScreen.sprites[0].images[0], iconX, iconY, Graphics.TOP | Graphics.LEFT);
            }
            // The position recorded here is what updateFrame uses for the body sprite's attack box
            // on the next frame.
            prevX = scrollX;
            prevY = scrollY;
            // The extra sprites follow the shake offset fixedX and the vertical offset fixedY,
            // anchored at coords[12] and coords[13].
            drawX = (GameScreen.mapOffsetX << 8)
                    + Renderer.toLayerFixedX(0,
                    fixedX + scrollX + coords[12]);
            drawY = (GameScreen.mapOffsetY << 8)
                    + Renderer.toLayerFixedY(0, fixedY
                    + scrollY + coords[13]);
        }
        // The hero is drawn first, and the extra sprites go on top only outside screen modes 12
        // and 13.
        super.paint(g);
        if (GameScreen.screenMode != 12 && GameScreen.screenMode != 13) {
            drawSprites(g);
        }
    }

    private void drawSprites(Graphics g) {
        if ((state & 512) != 0) {
            bodySprite.drawFrame(g, GameScreen.offsetX + (drawX >> 8),
                    GameScreen.offsetY + (drawY >> 8));
            // Frames advance only while state bits 2 and 4 are clear, so blinking freezes the
            // extra sprites' animation.
            if (((state & 2) == 0)
                    && ((state & 4) == 0)) bodySprite.nextFrame();
        }
        if ((state & 32768) != 0) {
            overlaySprite.drawFrame(g, GameScreen.offsetX + (drawX >> 8),
                    GameScreen.offsetY + (drawY >> 8));
            if (((state & 2) == 0)
                    && ((state & 4) == 0)) overlaySprite.nextFrame();
        }
    }

    private void setBlinking(boolean on) {
        if (on) {
            bodySprite.state |= 4;
            overlaySprite.state |= 4;
            state |= 4;
        } else {
            // Turning off flips bit 4 on all three sprites. Since updateFrame calls this every
            // frame while idleTicks is positive, the sprites alternate; the bit is cleared when
            // idleTicks reaches 0.
            state ^= 4;
            bodySprite.state ^= 4;
            overlaySprite.state ^= 4;
        }
    }

    private void shake() {
        // Bit 65536 alternates each call, so fixedX swings by 1024 (four pixels) and back, for
        // example 0, 1024, 0; updateFrame resets it to 0 when idleTicks hits 0.
        state ^= 65536;
        fixedX = (state & 65536) != 0 ? fixedX + 1024 : fixedX - 1024;
    }
}
