import javax.microedition.lcdui.Graphics;

/**
 * Sprite animation controller.
 *
 * Plays animations stored in a packed data block: advances frames,
 * draws the sprite parts of the current frame, and keeps the collision
 * boxes and points of the current frame up to date.
 */
class SpriteAnim
{
    /** Packed animation data block. */
    public byte[] data = null;
    /** State bits: 1 = non-looping animation reached its end, 2 / 4 = first / second collision box present, 8 / 16 = first / second box follows the frame movement. */
    public int flags;
    /** Flip bits: 2 = horizontal, 1 = vertical. */
    public int mirror;
    /** Offset of the current animation's header within data, -1 if none is selected. */
    protected int base;
    /** Offset to the current frame descriptor within data. */
    private int frameOffset;
    /** Flags byte of the current frame (bit 1 = frame carries timing and movement data). */
    public int frameFlags;
    /** Current frame index within the animation sequence. */
    public int frameIndex;
    /** Current tick count within the active frame. */
    protected int frameTick;
    /** Packed frame timing: top byte = duration in ticks, low two bytes = per-tick X and Y movement. */
    protected int frameDelay;
    /** X movement accumulated during the current frame. */
    private int moveX;
    /** Y movement accumulated during the current frame. */
    private int moveY;
    /** X movement accumulated during the animation, with the mirror applied. */
    protected int offsetX;
    /** Y movement accumulated during the animation, with the mirror applied. */
    protected int offsetY;
    /** Offset to the sprite-parts table of the current frame (7 bytes per part). */
    private int partsStart;
    /** Offset to the collision-box table of the current frame (5 bytes per box). */
    private int boxStart;
    /** Offset to the points table of the current frame (3 bytes per point). */
    private int pointStart;
    /** Offset to the animation's first collision box. */
    private int firstBoxStart;
    /** Offset to the animation's second collision box. */
    private int secondBoxStart;
    /** Working coordinates, shifted left by 8: [0-3] first box, [4-7] second box, [8-11] first box of the current frame, [12-13] first point of the current frame. */
    public int[] coords = new int[14];
    /** Left edge of the last drawn frame. */
    public int minX;
    /** Top edge of the last drawn frame. */
    public int minY;
    /** Width of the last drawn frame once drawing is done. */
    public int maxX;
    /** Height of the last drawn frame once drawing is done. */
    public int maxY;
    /** Bitmask for enabled sprite parts (bit N = part N visible). */
    public int enabledMask;
    /** X offset added to this sprite's boxes when another sprite tests against them. */
    public int scrollX;
    /** Y offset added to this sprite's boxes when another sprite tests against them. */
    public int scrollY;
    /** Added to fixedPosX for the draw position (8 fraction bits). */
    public int fixedX;
    /** Added to fixedPosY for the draw position (8 fraction bits). */
    public int fixedY;
    /** Direction of the last move: 0 up, 1 right, 2 down, 3 left. */
    public int moveDirection;
    /** X position with 8 fraction bits. */
    public int fixedPosX;
    /** Y position with 8 fraction bits. */
    public int fixedPosY;
    /** Cleared by resetState(). */
    public int speedX;
    /** Cleared by resetState(). */
    public int speedY;
    /** Control mode, set by setMode(). */
    public byte mode;
    /** Unit state bits: bit 0 = drawn in paint(), bits 1-2 = animation is not advanced in paint(). */
    public int state;
    /** Cleared by resetState(). */
    public int timer;
    /** Hit points left. */
    public int health;
    /** Cleared by resetState(). */
    public int counter;
    /** Cleared by resetState(). */
    public byte loopMode;
    /** Unit kind: 1 and 2 enemies, 3 objects, 4 and above effects. */
    public int kind;
    /** Slot of this unit in GameScreen.units. */
    public int spawnSlot;
    /** Index of this unit's entry in GameScreen.unitState, -1 for none. */
    public int stateIndex;
    /** X offset added to the draw position in paint(). */
    public int drawOffsetX;
    /** Y offset added to the draw position in paint(). */
    public int drawOffsetY;

    /** Hook for subclasses; does nothing here. */
    public void onLoad(int[] config) {}

    /** Hook for subclasses; does nothing here. */
    public void onUpdate() {}

    /** Hook for subclasses; does nothing here. */
    public void onToggle(boolean active) {}

    /**
     * Construct and initialize the animation controller, calling
     * the public reset methods to set up initial runtime fields.
     */
    public SpriteAnim()
    {
        // reset(0) clears every flag and sets base to -1, so updateBoxes() does nothing until an
        // animation is selected.
        reset(0);
        mode = 4;
        resetState();
    }

    /**
     * Reset animation positioning and timing to initial state.
     *
     * Resets frame index, tick count, sprite mask, delay, movement accumulators
     * and table offsets, and clears the animation selection. The parameter
     * is a mask of the flag bits to keep.
     *
     * @param flagsMask Bitmask of flags to preserve
     */
    public final void reset(int flagsMask)
    {
        // A mask of 0 clears all flags; resetState() passes -65536 to keep only bits 16-31.
        this.flags = (this.flags & flagsMask);
        this.mirror = 0;
        this.base = -1;
        this.frameOffset = 0;
        this.frameFlags = 0;
        this.frameIndex = 0;
        // Ticks count from 1, so a frame with a duration of N ticks stays for N calls of
        // nextFrame().
        this.frameTick = 1;
        this.enabledMask = -1;
        // 16777216 is 1 << 24: a duration of one tick and no per-tick movement.
        this.frameDelay = 16777216;
        this.moveY = 0;
        this.moveX = 0;
        this.offsetY = 0;
        this.offsetX = 0;
        this.partsStart = 0;
        this.boxStart = 0;
        this.pointStart = 0;
    }

    /**
     * Release animation data and working coordinate arrays.
     */
    public final void release()
    {
        data = null;
        coords = null;
    }

    /**
     * Load a specific animation frame for playback.
     *
     * Reads frame metadata (part count, box count, point count),
     * calculates boundaries within the frame, unpacks the timing, and saves
     * the collision box pointers of the animation.
     *
     * @param frameIndex Index of the frame to load
     */
    public final void loadFrame(int frameIndex)
    {
        // Animation header: byte 0 holds flags (bit 0 = loops, bits 1 and 2 = first and second box
        // present), byte 1 the frame count, followed by one 2-byte offset per frame.
        int numFrames = data[base + 1] & 0xFF;
        int frameListOffset = base + 2 + (frameIndex << 1);
        // The offsets are little-endian and relative to base; for example, bytes 0x10, 0x01 give
        // base + 0x110.
        this.frameOffset = (base + ((data[(frameListOffset + 1)] & 0xFF) << 8) + (data[frameListOffset] & 0xFF));

        int offset = frameOffset;
        // Stored as a signed byte; only single bits are tested, so the sign does not matter.
        this.frameFlags = data[(offset + 0)];

        int partCount = data[(offset + 1)] & 0xFF;
        int boxCount = data[(offset + 2)] & 0xFF;
        int pointCount = data[(offset + 3)] & 0xFF;
        // Frame descriptor: 4 header bytes, then 7 bytes per part, 5 per box, 3 per point, then
        // the optional 4 timing bytes.
        int ptr = offset + 4;

        this.partsStart = ptr;
        ptr += partCount * 7;
        this.boxStart = ptr;
        ptr += boxCount * 5;
        this.pointStart = ptr;
        ptr += pointCount * 3;

        // Timing bytes are big-endian; for example, 03 00 02 FF gives 3 ticks, X movement 2, Y
        // movement -1.
        if ((this.frameFlags & 0x2) != 0)
            this.frameDelay = ((data[ptr] << 24) + (data[(ptr + 1)] << 16) + ((data[(ptr + 2)] & 0xFF) << 8) + (data[(ptr + 3)] & 0xFF));
        else {
            this.frameDelay = 16777216;
        }

        this.frameIndex = frameIndex;
        this.frameTick = 1;

        this.moveY = (this.moveX = this.offsetY = this.offsetX = 0);
        // Clears bit 0, the end-reached flag, because playback starts again.
        this.flags &= -2;

        // After the frame list comes one more offset, relative to this entry, that points past 2
        // bytes to the animation's box descriptors.
        ptr = base + 2 + (numFrames << 1);
        offset = ptr + ((data[(ptr + 1)] & 0xFF) << 8) + (data[ptr] & 0xFF);
        offset += 2;

        if ((data[base + 0] & 0x2) != 0)
        {
            this.firstBoxStart = offset;
            this.flags |= 2;
            // Box bit 4 or 8 means it follows the X or Y movement, so it has to be recomputed on
            // every tick.
            if (((data[(offset + 0)] & 0x4) != 0) || ((data[(offset + 0)] & 0x8) != 0))
            {
                this.flags |= 8;
            }

            // Each box descriptor is 5 bytes, so the second one follows the first directly.
            offset += 5;
        }
        else
        {
            // -11 clears flag bits 2 and 8 together.
            this.flags &= -11;
        }if ((data[base + 0] & 0x4) != 0)
        {
            this.secondBoxStart = offset;
            this.flags |= 4;
            if (((data[(offset + 0)] & 0x4) != 0) || ((data[(offset + 0)] & 0x8) != 0))
            {
                this.flags |= 16;
            }
        }
        else
        {
            // -21 clears flag bits 4 and 16 together.
            this.flags &= -21;
        }
    }

    /**
     * Select an animation by ID for this controller.
     *
     * A different animation starts at its first frame; the same animation
     * restarts only if it does not loop. The collision boxes are then updated.
     *
     * @param animId Animation ID to load
     * @return true if bits 16-23 of the frame timing equal the current tick
     */
    public final boolean selectAnim(int animId)
    {
        // The animation table starts after data[0] two-byte entries at offset 1, and each
        // animation ID advances base by 4 bytes.
        int animTableOffset = 1 + (this.data[0] << 1);
        if (this.base == animTableOffset + (animId << 2))
        {
            // A looping animation that is already selected keeps playing from its current frame
            // instead of restarting.
            if ((this.data[(this.base + 0)] & 0x1) == 0) {
                loadFrame(0);
            }
        }
        else
        {
            this.base = (animTableOffset + (animId << 2));
            loadFrame(0);
        }

        updateBoxes(true);

        // Bits 16-23 of frameDelay are compared with the tick, which is 1 right after a restart.
        if (((this.frameDelay >> 16 & 0xFF) == this.frameTick)) {
            return true;
        }

        return false;
    }

    /**
     * Render the current animation frame to the graphics context.
     *
     * Draws each enabled sprite part as an image region, applying the
     * part and sprite flips and the optional mirrored copies, and records
     * the bounding box of everything drawn.
     *
     * @param g Graphics context
     * @param baseX Base X position for rendering
     * @param baseY Base Y position for rendering
     */
    public final void drawFrame(Graphics g, int baseX, int baseY)
    {
        int numParts = data[(this.frameOffset + 1)] & 0xFF;
        // With no parts, minX to maxY keep the values of the previously drawn frame.
        if (numParts == 0) {
            return;
        }
        this.minX = Integer.MAX_VALUE;
        this.minY = Integer.MAX_VALUE;
        this.maxX = -1;
        this.maxY = -1;

        int partPtr = this.partsStart;
        for (int i = 0; i < numParts; i++, partPtr += 7)
        {
            int partIndex = data[(partPtr + 6)] & 0xFF;
            // Bit N of enabledMask controls part index N; Java takes the shift count modulo 32, so
            // index 32 tests bit 0 again.
            if ((this.enabledMask & 1 << partIndex) == 0)
                continue;

            int imageIdx = data[(partPtr + 0)] & 0xFF;
            int regionIdx = data[(partPtr + 1)] & 0xFF;

            // Image and region resources are looked up by IDs stored in the table at data[1 +
            // index].
            ImageHolder img = (ImageHolder)Renderer.getResource(this.data[(1 + imageIdx)]);
            byte[] regions = (byte[])Renderer.getResource(this.data[(1 + regionIdx)]);

            // Region entries are 4 bytes each and store half values, which are doubled here; for
            // example, a stored 12 gives 24 pixels.
            int rgnOffset = (data[(partPtr + 5)] & 0xFF) << 2;
            int srcX = (regions[rgnOffset] & 0xFF) << 1;
            int srcY = (regions[(rgnOffset + 1)] & 0xFF) << 1;
            int srcW = (regions[(rgnOffset + 2)] & 0xFF) << 1;
            int srcH = (regions[(rgnOffset + 3)] & 0xFF) << 1;

            // Part bit 0x10 maps to transform 2 (horizontal mirror) and bit 0x20 maps to transform
            // 1 (vertical mirror).
            int trans = 0;
            if ((data[(partPtr + 2)] & 0x10) != 0) {
                trans = 2;
            }
            if ((data[(partPtr + 2)] & 0x20) != 0) {
                trans |= 1;
            }
            // XOR with the sprite mirror means a part flipped in both the part data and the sprite
            // is drawn unflipped.
            trans ^= this.mirror;

            int dx = (data[(partPtr + 2)] & 0x1) != 0 ? -(this.data[(partPtr + 3)] & 0xFF) : this.data[(partPtr + 3)] & 0xFF;
            int dy = (data[(partPtr + 2)] & 0x2) != 0 ? -(this.data[(partPtr + 4)] & 0xFF) : this.data[(partPtr + 4)] & 0xFF;
            if ((data[(partPtr + 2)] & 0x4) != 0) {
                dx += this.moveX;
            }
            if ((data[(partPtr + 2)] & 0x8) != 0) {
                dy += this.moveY;
            }

            int drawX = Renderer.offsetX + baseX;
            int drawY = Renderer.offsetY + baseY;
            // When mirrored, the part is placed on the other side of the origin; for example, dx
            // 10 and width 24 give baseX - 34.
            if ((this.mirror & 0x2) != 0) {
                drawX -= (dx + srcW);
            }
            else {
                drawX += dx;
            }
            if ((this.mirror & 0x1) != 0) {
                drawY -= (dy + srcH);
            }
            else {
                drawY += dy;
            }
            g.drawRegion(img.images[0], srcX, srcY, srcW, srcH, trans, drawX, drawY, Graphics.TOP | Graphics.LEFT);

            // mirrorX and mirrorY are the offsets of the mirrored copies, while boundWidth and
            // boundHeight are the total width and height that go into the bounds.
            int mirrorY = 0;
            int mirrorX = 0;
            int boundWidth = srcW;
            int boundHeight = srcH;
            // Bit 0x40 draws a horizontally flipped copy next to the part, on the side chosen by
            // the part and sprite flips.
            if ((data[(partPtr + 2)] & 0x40) != 0)
            {
                if ((this.mirror & 0x2) != 0) {
                    mirrorX = (data[(partPtr + 2)] & 0x10) != 0 ? srcW : -srcW;
                }
                else {
                    mirrorX = (data[(partPtr + 2)] & 0x10) != 0 ? -srcW : srcW;
                }
                boundWidth <<= 1;

                g.drawRegion(img.images[0], srcX, srcY, srcW, srcH, trans ^ 0x2, drawX + mirrorX, drawY, Graphics.TOP | Graphics.LEFT);
            }

            // Bit 0x80 draws a vertically flipped copy above or below the part in the same way.
            if ((data[(partPtr + 2)] & 0x80) != 0)
            {
                if ((this.mirror & 0x1) != 0) {
                    mirrorY = (data[(partPtr + 2)] & 0x20) != 0 ? srcH : -srcH;
                }
                else {
                    mirrorY = (data[(partPtr + 2)] & 0x20) != 0 ? -srcH : srcH;
                }
                boundHeight <<= 1;

                g.drawRegion(img.images[0], srcX, srcY, srcW, srcH, trans ^ 0x1, drawX, drawY + mirrorY, Graphics.TOP | Graphics.LEFT);
            }

            // When both bits are set, a fourth copy flipped both ways fills the diagonal corner.
            if ((data[(partPtr + 2)] & 0xC0) == 192) {
                g.drawRegion(img.images[0], srcX, srcY, srcW, srcH, trans ^ 0x3, drawX + mirrorX, drawY + mirrorY, Graphics.TOP | Graphics.LEFT);
            }

            // A copy drawn left of or above the part moves the bounds origin, so the bounds cover
            // both pieces.
            if (mirrorX < 0) {
                drawX += mirrorX;
            }
            if (mirrorY < 0) {
                drawY += mirrorY;
            }
            if (drawX < minX) {
                minX = drawX;
            }
            if (drawY < minY) {
                minY = drawY;
            }
            if (drawX + boundWidth > maxX) {
                maxX = drawX + boundWidth;
            }
            if (drawY + boundHeight > maxY) {
                maxY = drawY + boundHeight;
            }

        }

        // Converts the right and bottom edges into width and height relative to minX and minY.
        this.maxX -= this.minX;
        this.maxY -= this.minY;
    }

    /**
     * Advance to the next animation frame or wrap around to loop.
     *
     * Each call increments the frame tick. When the frame duration is exceeded,
     * loads the next frame (or loops to frame 0). Otherwise adds the frame's
     * per-tick movement to the accumulators.
     */
    public final void nextFrame()
    {
        int numFrames = data[(this.base + 1)] & 0xFF;
        int maxTicks = this.frameDelay >> 24 & 0xFF;

        this.frameTick += 1;

        // Boxes that follow movement must be refreshed on every tick, not only when the frame
        // changes.
        boolean updateHitboxCache = ((this.flags & 0x18) != 0);
        if (this.frameTick > maxTicks)
        {
            if (this.frameIndex == numFrames - 1)
            {
                // The animation-wide movement starts again from zero after the last frame.
                this.offsetX = (this.offsetY = 0);
                if ((data[(this.base + 0)] & 0x1) != 0)
                {
                    this.frameIndex = 0;
                    int frameListOffset = base + 2;
                    this.frameOffset = (base + ((data[(frameListOffset + 1)] & 0xFF) << 8) + (data[frameListOffset] & 0xFF));

                    this.frameFlags = data[(this.frameOffset + 0)];
                    this.partsStart = (this.frameOffset + 4);
                    this.boxStart = (partsStart + (data[(this.frameOffset + 1)] & 0xFF) * 7);
                    this.pointStart = (boxStart + (data[(this.frameOffset + 2)] & 0xFF) * 5);
                    // frameDelay briefly holds the offset of the timing bytes, then is overwritten
                    // with the timing value.
                    this.frameDelay = (pointStart + (data[(this.frameOffset + 3)] & 0xFF) * 3);
                    if ((this.frameFlags & 0x2) != 0) {
                        this.frameDelay = ((data[frameDelay] << 24) + (data[(this.frameDelay + 1)] << 16) + ((data[(this.frameDelay + 2)] & 0xFF) << 8) + (data[(this.frameDelay + 3)] & 0xFF));
                    }
                    else
                    {
                        this.frameDelay = 16777216;
                    }
                } else {
                    // A non-looping animation sets the end flag and holds the tick at the maximum,
                    // so later calls come back here and stay on the last frame; the return skips
                    // updateBoxes().
                    this.flags |= 1;
                    frameTick = maxTicks; return;
                }

            }
            else
            {
                this.frameIndex += 1;
                int frameListOffset = base + 2 + (this.frameIndex << 1);
                this.frameOffset = (base + ((data[(frameListOffset + 1)] & 0xFF) << 8) + (data[frameListOffset] & 0xFF));

                this.frameFlags = data[(this.frameOffset + 0)];
                this.partsStart = (this.frameOffset + 4);
                this.boxStart = (this.partsStart + (data[(this.frameOffset + 1)] & 0xFF) * 7);
                this.pointStart = (this.boxStart + (data[(this.frameOffset + 2)] & 0xFF) * 5);
                this.frameDelay = (this.pointStart + (data[(this.frameOffset + 3)] & 0xFF) * 3);
                if ((this.frameFlags & 0x2) != 0) {
                    this.frameDelay = ((data[this.frameDelay] << 24) + (data[(this.frameDelay + 1)] << 16) + ((data[(this.frameDelay + 2)] & 0xFF) << 8) + (data[(this.frameDelay + 3)] & 0xFF));
                }
                else
                {
                    this.frameDelay = 16777216;
                }
            }

            // Unlike loadFrame(), this keeps offsetX and offsetY, so movement adds up across the
            // frames of one animation.
            this.frameTick = 1;
            this.moveX = (this.moveY = 0);
            updateHitboxCache = true;
        }
        else if ((this.frameFlags & 0x2) != 0)
        {
            // The bytes are cast to signed values, so each axis moves between -128 and 127 per
            // tick.
            byte dx = (byte)(this.frameDelay >> 8);
            byte dy = (byte)this.frameDelay;
            this.moveX += dx;
            this.moveY += dy;
            // moveX and moveY stay in the unmirrored frame space because the mirror is applied
            // when boxes and points are built; offsetX and offsetY already include it.
            this.offsetX += ((this.mirror & 0x2) != 0 ? -dx : dx);
            this.offsetY += ((this.mirror & 0x1) != 0 ? -dy : dy);
        }

        updateBoxes(updateHitboxCache);
    }

    /**
     * Update collision boxes based on the current frame and movement.
     *
     * Reads the animation's two box descriptors (position + size), adds
     * the accumulated movement where requested, handles mirror flipping,
     * and stores the results in coords[] shifted left by 8. The current
     * frame's first box and first point are always refreshed.
     *
     * @param recalcHitboxes Whether to recalculate the animation's two boxes
     */
    public final void updateBoxes(boolean recalcHitboxes)
    {
        // No animation is selected, and firstBoxStart, secondBoxStart and frameOffset are not valid.
        if (this.base == -1) {
            return;
        }

        if (recalcHitboxes)
        {
            for (int idx = 0; idx < 2; idx++)
            {
                boolean enabled = false;
                int offX = 0;
                int offY = 0;

                int boxPtr;
                int coordIndex;
                if (idx == 0)
                {
                    enabled = (this.flags & 0x2) != 0;
                    coordIndex = 0;
                    boxPtr = this.firstBoxStart;
                    if (enabled)
                    {
                        if ((data[(boxPtr + 0)] & 0x4) != 0) {
                            offX = this.offsetX;
                        }
                        if ((data[(boxPtr + 0)] & 0x8) != 0) {
                            offY = this.offsetY;
                        }
                    }
                }
                else
                {
                    enabled = (this.flags & 0x4) != 0;
                    coordIndex = 4;
                    boxPtr = this.secondBoxStart;
                    if (enabled)
                    {
                        if ((data[(boxPtr + 0)] & 0x4) != 0) {
                            offX = this.offsetX;
                        }
                        if ((data[(boxPtr + 0)] & 0x8) != 0) {
                            offY = this.offsetY;
                        }
                    }
                }

                int x;
                int y;
                int w = 0;
                int h = 0;
                if (enabled)
                {
                    byte flags = this.data[(boxPtr++)];
                    x = ((flags & 0x1) != 0) ? -(this.data[(boxPtr++)] & 0xFF) : (this.data[(boxPtr++)] & 0xFF);
                    y = ((flags & 0x2) != 0) ? -(this.data[(boxPtr++)] & 0xFF) : (this.data[(boxPtr++)] & 0xFF);
                    w = (this.data[(boxPtr++)] & 0xFF) << 1;
                    h = (this.data[(boxPtr)] & 0xFF) << 1;
                    x += offX;
                    y += offY;
                }
                else
                {
                    y = (w = h = x = 0);
                }
                // Values are shifted left by 8; for example, x = -5 and w = 20 give -1280 and
                // 3840.
                this.coords[coordIndex] = (x << 8);
                this.coords[(coordIndex + 1)] = (y << 8);
                this.coords[(coordIndex + 2)] = (x + w << 8);
                this.coords[(coordIndex + 3)] = (y + h << 8);
                // Negating and swapping the edges keeps the left edge below the right one; for
                // example, [-1280, 3840] becomes [-3840, 1280].
                if ((this.mirror & 0x2) != 0) {
                    int tmp = this.coords[(coordIndex + 2)];
                    this.coords[(coordIndex + 2)] = (-this.coords[coordIndex]);
                    this.coords[coordIndex] = (-tmp);

                }

                if ((this.mirror & 0x1) != 0) {
                    int tmp = this.coords[(coordIndex + 3)];
                    this.coords[(coordIndex + 3)] = (-this.coords[(coordIndex + 1)]);
                    this.coords[(coordIndex + 1)] = (-tmp);
                }

            }

        }

        // Writes the current frame's first box into coords[8-11], or zeros if the frame has none.
        getHitBox(0, this.coords, 8);

        int pt = getPoint(0);
        // pt >> 16 keeps the sign of X, and the cast to short keeps the sign of Y.
        this.coords[12] = (pt >> 16 << 8);
        this.coords[13] = ((short)pt << 8);
    }

    /**
     * Retrieve hitbox coordinates for a specific index.
     *
     * Extracts hitbox position/size from frame data, applies
     * mirror transformations, converts to fixed-point format.
     * The four target values are cleared when the box does not exist.
     *
     * @param index Hitbox index (0-based)
     * @param target Output coordinate array
     * @param targetBase Starting position in target array
     * @return true if hitbox exists, false otherwise
     */
    public final boolean getHitBox(int index, int[] target, int targetBase)
    {
        // Frame flag bit 4 marks a frame that has a box table.
        if (((data[(this.frameOffset + 0)] & 0x4) == 0) || (index >= (data[(this.frameOffset + 2)] & 0xFF))) {
            for (int i = targetBase; i < targetBase + 4; i++)
                target[i] = 0;

            return false;
        }

        int ptr = this.boxStart + index * 5;

        byte flags = data[(ptr++)];

        // Movement is added before the mirror, in the same frame space as the stored offsets.
        int dx = (flags & 0x4) != 0 ? this.moveX : 0;
        int dy = (flags & 0x8) != 0 ? this.moveY : 0;
        dx += ((flags & 0x1) != 0 ? -(this.data[(ptr++)] & 0xFF) : this.data[(ptr++)] & 0xFF);
        dy += ((flags & 0x2) != 0 ? -(this.data[(ptr++)] & 0xFF) : this.data[(ptr++)] & 0xFF);

        int w = (this.data[(ptr++)] & 0xFF) << 1;
        int h = (this.data[ptr] & 0xFF) << 1;
        target[targetBase] = dx;
        target[(targetBase + 1)] = dy;
        // Addition binds tighter than the shift, so the edge is (dx + w) << 8.
        target[(targetBase + 2)] = (target[targetBase] + w << 8);
        target[(targetBase + 3)] = (target[(targetBase + 1)] + h << 8);
        target[targetBase] <<= 8;
        target[(targetBase + 1)] <<= 8;
        if ((this.mirror & 0x2) != 0) {
            int tmp = target[(targetBase + 2)];
            target[(targetBase + 2)] = (-target[targetBase]);
            target[targetBase] = (-tmp);
        }
        if ((this.mirror & 0x1) != 0) {
            int tmp = target[(targetBase + 3)];
            target[(targetBase + 3)] = (-target[(targetBase + 1)]);
            target[(targetBase + 1)] = (-tmp);
        }

        return true;
    }

    /**
     * Retrieve a specific point from the frame point table.
     *
     * Calculates point position from frame data plus movement accumulators,
     * applies mirror transformations, returns as packed 32-bit coordinate.
     *
     * @param index Point index
     * @return Packed coordinate (high 16 bits = X, low 16 = Y)
     */
    public final int getPoint(int index)
    {
        if ((this.data[(this.frameOffset + 0)] & 0x8) == 0) {
            return 0;
        }
        if (index >= (this.data[(this.frameOffset + 3)] & 0xFF)) {
            return 0;
        }
        int ptr = this.pointStart + index * 3;
        byte flags = this.data[ptr];

        int dx = (flags & 0x4) != 0 ? this.moveX : 0;
        int dy = (flags & 0x8) != 0 ? this.moveY : 0;
        // The casts to short keep each half inside 16 bits for packing.
        dx = (short)(dx + ((flags & 0x1) != 0 ? -(this.data[(ptr + 1)] & 0xFF) : this.data[(ptr + 1)] & 0xFF));
        dy = (short)(dy + ((flags & 0x2) != 0 ? -(this.data[(ptr + 2)] & 0xFF) : this.data[(ptr + 2)] & 0xFF));

        if ((this.mirror & 0x2) != 0) {
            dx = -dx;
        }
        if ((this.mirror & 0x1) != 0) {
            dy = -dy;
        }
        return (dx << 16) | (dy & 0xFFFF);
    }

    /**
     * Reset controller state to initial parameters.
     *
     * Sets mode to 2 and state to 1, clears mirror, counters and speeds,
     * and resets the animation keeping only the upper 16 flag bits.
     */
    public void resetState()
    {
        this.loopMode = 0;
        this.timer = 0;
        this.speedY = (this.speedX = 0);
        this.counter = 0;

        // State 1 means drawn and animated, because bits 1-2 are clear.
        this.state = 1;
        this.mode = 2;
        this.mirror = 0;
        // Keeps flag bits 16-31 and clears the animation state bits below them.
        reset(-65536);
    }

    /**
     * Set control mode and mirror state.
     *
     * @param newMode Control mode
     * @param newMirror Mirror flags (2 = horizontal, 1 = vertical)
     */
    public final void setMode(byte newMode, byte newMirror)
    {
        this.mode = newMode;
        this.mirror = newMirror;
        // The boxes are rebuilt so the stored coordinates match the new mirror.
        updateBoxes(true);
    }

    /**
     * Render sprite to graphics context and advance animation.
     *
     * Draws the current frame if visible, then calls nextFrame()
     * unless the animation is held by the state bits.
     *
     * @param g Graphics context
     */
    public void paint(Graphics g)
    {
        if ((this.state & 0x1) != 0)
        {
            // The offset and the position are added with their fraction bits, and the shift then
            // drops the fraction.
            int x = (this.fixedX + this.fixedPosX >> 8);
            int y = (this.fixedY + this.fixedPosY >> 8);

            drawFrame(g, x + this.drawOffsetX, y + this.drawOffsetY);
        }

        // Either bit 1 or bit 2 holds the animation on its current frame.
        if ((this.state & 0x6) == 0) {
            nextFrame();
        }
    }

    /**
     * Detect collision between this sprite and another unit.
     *
     * Tests each collision box of the current frame against the other
     * unit's first box, offset by the other unit's scrollX/scrollY.
     *
     * @param other Other unit to test collision against
     * @param posX X offset added to this sprite's boxes
     * @param posY Y offset added to this sprite's boxes
     * @return Hitbox index if collision detected, -1 otherwise
     */
    final int findCollision(SpriteAnim other, int posX, int posY)
    {
        if ((data[(this.frameOffset + 0)] & 0x4) == 0) {
            return -1;
        }
        // A zero-width first box, as updateBoxes() writes when the box is absent, never collides.
        if (other.coords[0] == other.coords[2]) {
            return -1;
        }
        int ptr = this.boxStart;
        int boxCount = this.data[(this.frameOffset + 2)] & 0xFF;
        for (int i = 0; i < boxCount; i++)
        {
            byte flags = data[(ptr++)];

            int dx = (flags & 0x4) != 0 ? moveX : 0;
            int dy = (flags & 0x8) != 0 ? moveY : 0;
            dx += ((flags & 0x1) != 0 ? -(data[(ptr++)] & 0xFF) : data[(ptr++)] & 0xFF);
            dy += ((flags & 0x2) != 0 ? -(data[(ptr++)] & 0xFF) : data[(ptr++)] & 0xFF);

            int w = (data[(ptr++)] & 0xFF) << 1;
            int h = (data[(ptr++)] & 0xFF) << 1;

            int right = dx + w << 8;
            int bottom = dy + h << 8;
            int x = dx << 8;
            int y = dy << 8;
            if ((this.mirror & 0x2) != 0) {

                int tmp = right;
                right = -x;
                x = -tmp;
            }
            if ((this.mirror & 0x1) != 0) {

                int tmp = bottom;
                bottom = -y;
                y = -tmp;
            }

            // The comparisons are inclusive, so boxes that only touch at an edge count as a hit.
            if ((x + posX <= other.coords[2] + other.scrollX) && (y + posY <= other.coords[3] + other.scrollY)
                    && (right + posX >= other.coords[0] + other.scrollX) && (bottom + posY >= other.coords[1] + other.scrollY))
            {
                return i;
            }
        }
        return -1;
    }
}
