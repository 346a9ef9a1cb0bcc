/*
 * Provides the static drawing, text, dialog, resource-cache and tile-map support for a MIDP Canvas
 * game, with every piece of state held in static fields, so callers share one screen offset, one
 * text buffer, one dialog and one map at a time. Key input is folded into a bitmask by setKeyFlag.
 * Text goes from loadText or setText through computeLines into drawText and drawLine. The dialog
 * needs setupPanel first, then updateDialog each tick, drawDialog each frame and advanceTyping on
 * key presses. A map loads through repeated loadLayerFile calls until it returns false, and
 * buildCollisionGrid must run before the cell queries.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class Renderer {

	/**
	 * Bitmask kept by setKeyFlag: 1 fire, 4 up, 8 down, 16 left, 32 right, and the sign bit for
	 * '0'; the corner keys set two direction bits at once.
	 */
	public static byte keyFlags;
	/**
	 * Set by every key press in setKeyFlag and cleared only by reset, so it records that some key
	 * went down since the last reset.
	 */
	public static boolean keyActive;
	/**
	 * Key code of the most recent press; reset sets it to -1, meaning no key seen.
	 */
	public static int lastKey;
	/**
	 * Read by the wave effect, the cursor wobble and the page-arrow blink; nothing in this class
	 * increments it.
	 */
	public static int frameTick;
	public static int screenWidth, screenHeight;
	/**
	 * Added to every coordinate by the drawing methods, so callers pass positions without it and
	 * the returned x values have it removed again.
	 */
	public static int offsetX, offsetY;
	/**
	 * Written only by drawSpriteRun; after a run, minX/minY are the top-left of the drawn area and
	 * maxX/maxY its width and height, not its far corner.
	 */
	public static int minX, minY, maxX, maxY;
	static int canvasHeight;
	static int canvasWidth;
	/**
	 * Ten chars allocated by initTables; drawNumber writes digits here least significant first.
	 */
	public static char[] numberBuffer;
	/**
	 * Strip of 24-pixel icons used by the '@' escape in text; while it is null, icons are neither
	 * drawn nor measured.
	 */
	public static ImageHolder iconImage;
	/**
	 * Per-slot font image; dataTable holds the matching font bytes at the same index, and that
	 * index is the font number used throughout.
	 */
	static ImageHolder[] imageTable;
	static Object[] dataTable;
	/**
	 * Packed per-line entries for textChars; see the note in computeLines for the layout.
	 */
	static int[] lineInfo;
	static char[] textChars;
	/**
	 * drawLine counts glyphs in charsDrawn and stops drawing once charLimit is reached; a
	 * charLimit of 0 means no limit.
	 */
	static int charsDrawn, charLimit;
	/**
	 * Set by drawLine when at least one glyph was held back by charLimit; layoutLines uses it to
	 * tell whether typing has finished.
	 */
	static boolean truncated;
	/**
	 * Dialog state: 30 loads text, 32 and 34 show pages, 33 waits for pendingCommand, 35 closes,
	 * and 36 is set on command 5.
	 */
	static int screenState;
	/**
	 * Read only in state 33 of updateDialog: 1 closes the dialog, 2 moves to the next choice, 3
	 * and 4 show the first or second reply, 5 switches to state 36.
	 */
	static int pendingCommand;
	// low byte: choice count, next byte: selected choice, bit 16: cursor side, bit 24: answer shown
	static int cursorInfo;
	static int startLine;
	/**
	 * Dialog bits: 1 is set whenever the shown content changes and cleared by drawDialog, 16 puts
	 * a new cursor on side 0, 32 switches choice input to fire and soft key and hides the choice
	 * labels, 64 is set when the colour index changed.
	 */
	static int flags;
	/**
	 * pageIndex is the page on screen; pageCount comes from a measuring pass of drawDialogLines.
	 */
	static int pageIndex, pageCount;
	/**
	 * When nonzero only lines whose bit (1 << line) is set are laid out, so it only reaches the
	 * first 32 lines.
	 */
	static int skipMask;
	static int panelWidth, panelHeight;
	/**
	 * Holds the text resource id that state 30 of updateDialog loads.
	 */
	static int anchorMode;
	/**
	 * fontIndex is the dataTable slot of the dialog text; iconIndex the slot whose glyphs draw the
	 * choice cursor.
	 */
	static int fontIndex, iconIndex;
	/**
	 * colorIndex is taken from an '@' letter on the first row of a page ('a' = 0); prevColorIndex
	 * keeps its value from before the last layout so a change can be flagged.
	 */
	static int colorIndex, prevColorIndex;
	/**
	 * setupPanel sets it to the font height minus 2; rows are lineHeight + 1 pixels apart.
	 */
	static int lineHeight;
	/**
	 * Glyph budget for the typing effect; 0 means the whole page is shown, and setupPanel starts
	 * it at 1.
	 */
	static int typingLimit;
	/**
	 * The dialog's own text; updateDialog and drawDialog put it back into textChars/lineInfo with
	 * setText before using it, since other text calls replace those fields.
	 */
	static char[] savedChars;
	static int[] savedLines;
	/**
	 * Slot table for cached resources; key -1 with a null value marks a free slot.
	 */
	private static int[] resourceKeys = null;
	private static Object[] resourceValues = null;
	/**
	 * Layer count read from the map header; the layer arrays are sized by it.
	 */
	static int sectionCount;
	// 19 ints per layer: flags, columns, rows, cell count, pixel width, pixel height,
	// tile width, tile height, max scroll x, max scroll y, scroll x, scroll y,
	// view width, view height, tiles per image row, (unused), 0, image id, extra value
	static int[] layerData;
	/**
	 * One TileLayer per map layer, indexed by layer number.
	 */
	static TileLayer[] tileLayers;
	/**
	 * Two images per layer: index 2*layer is the tile image, 2*layer + 1 an optional second image
	 * built from the source data.
	 */
	static ImageHolder[] layerImages;
	/**
	 * Read from the map header when its flag bit 1 is set; -1 otherwise.
	 */
	static int transparentIndex;
	/**
	 * Read from the map header when its flag bit 2 is set; -1 otherwise.
	 */
	static int fallbackIndex;
	/**
	 * Whole map file while loadLayerFile works through it; non-null means a load is in progress,
	 * and it is nulled when loading ends or fails.
	 */
	static byte[] mapBytes;
	/**
	 * Resume point for loadLayerFile: layer index in the high 16 bits, byte offset in the low 16
	 * bits.
	 */
	static int readOffset;
	/**
	 * Five shorts per rectangle as laid out by readCollisionRects; one set only, so a later
	 * collision chunk replaces an earlier one.
	 */
	static short[] collisionRects;
	static int collisionCount;
	/**
	 * Results of countCollisions, each -1 when nothing of that kind was hit.
	 */
	static int firstTileHit, firstEventHit, firstZoneHit;
	static Object[] cachedObjects;
	/**
	 * One byte per cell of the layer built by buildCollisionGrid; the low two bits are the
	 * passability class the cell queries read.
	 */
	static byte[] cellFlags;

	/**
	 * Forgets any held key and the last key; keyActive only becomes true again on the next press.
	 */
	public static void reset()
	{
		lastKey = -1;
		keyActive = false;
		keyFlags = 0;
	}

	static int randomInRange(int min, int max)
	{
		// Both ends are inclusive: min 3 and max 5 give 3 + |r| % 3, one of 3, 4 or 5.
		return min + Math.abs(ResourceUtil.random.nextInt()) % (max - min + 1);
	}

	// Draws every part of one animation frame and records its bounds in minX/minY;
	// maxX/maxY end up holding the width and height.
	static boolean drawSpriteRun(Graphics g, int originX, int originY, int anim, int frame, int layer, boolean useOffsets, int transform, byte[] sprite)
	{
		// Byte 0 counts the image/module slot pairs that follow from byte 1, then each animation
		// has 4 bytes whose second byte is its frame count; with 3 pairs, anim 2 starts at 1 + 6 +
		// 8 = 15.
		int animOffset = 1 + ((sprite[0] & 0xff) << 1) + (anim << 2);
		// True once frame is at or past the last frame, which lets the caller see that a
		// non-looping animation has ended.
		boolean result = (frame >= (sprite[animOffset + 1] & 0xff) - 1);
			
		// The frame is clamped to the last one; each frame entry is a 2-byte little-endian offset
		// measured from animOffset.
		int frameEntry = animOffset + 2 + (((frame >= (sprite[animOffset + 1] & 0xff) - 1) ? ((sprite[animOffset + 1] & 0xff) - 1) : frame) << 1);
		int partOffset = animOffset + ((sprite[frameEntry + 1] & 0xff) << 8) + (sprite[frameEntry] & 0xff);
		// The part list has its count at byte 1 and its first part 4 bytes in; every part takes 7
		// bytes.
		int partCount = (sprite[partOffset + 1] & 0xff);
		partOffset += 4;
		
		// An empty frame returns before the bounds are reset, so minX..maxY keep the values of the
		// previous call.
		if (partCount == 0)
		{
			return result;
		}
		
		minX = Integer.MAX_VALUE;
		minY = Integer.MAX_VALUE;
		maxX = -1;
		maxY = -1;
		
		for (int i = 0; i < partCount; i++, partOffset += 7)
		{
			// A layer of -1 draws all parts; otherwise only parts whose byte 6 equals layer are
			// drawn and bounded.
			if (layer != -1 && layer != (sprite[partOffset + 6] & 0xff))
			{
				continue;
			}
			
			int imageSlot = sprite[partOffset + 0] & 0xff;
			int moduleSlot = sprite[partOffset + 1] & 0xff;
			// The header bytes hold resource-table slots here, because acquireResource type 3
			// overwrote the ids with the slots it loaded them into.
			ImageHolder imageHolder = (ImageHolder)Renderer.getResource(sprite[1 + imageSlot]);
			byte[] modules = (byte[])Renderer.getResource(sprite[1 + moduleSlot]);
			// Module entries are 4 bytes of x, y, width and height stored halved, so a stored 10
			// becomes 20 pixels.
			int moduleOffset = (sprite[partOffset + 5] & 0xff) << 2;
			int srcX = (modules[moduleOffset] & 0xff) << 1;
			int srcY = (modules[moduleOffset + 1] & 0xff) << 1;
			int width = (modules[moduleOffset + 2] & 0xff) << 1;
			int height = (modules[moduleOffset + 3] & 0xff) << 1;
			int trans = 0;
			
			// Part flag 16 picks Sprite transform 2 (horizontal mirror) and 32 ORs in 1 (vertical
			// flip via mirror plus 180 rotation); both give 3, a 180 rotation.
			if ((sprite[partOffset + 2] & 16) != 0)
			{
				trans = 2;
			}
			
			if ((sprite[partOffset + 2] & 32) != 0)
			{
				trans |= 1;
			}
			
			// XOR with the caller's transform makes a flipped sprite flip each part while parts
			// already flipped turn back.
			trans ^= transform;
			int x = originX + offsetX;
			int y = originY + offsetY;
			
			if (useOffsets)
			{
				// Flag bits 1 and 2 make the unsigned x and y offsets negative.
				int offX = ((sprite[partOffset + 2] & 1) != 0) ? -(sprite[partOffset + 3] & 0xff) : (sprite[partOffset + 3] & 0xff);
				int offY = ((sprite[partOffset + 2] & 2) != 0) ? -(sprite[partOffset + 4] & 0xff) : (sprite[partOffset + 4] & 0xff);
				// A mirrored sprite measures the offset from the other side: origin 100, offset 5,
				// width 20 gives 100 - 25 = 75 instead of 105.
				x = (transform & 2) != 0 ? (x - (offX + width)) : (x + offX);
				y = (transform & 1) != 0 ? (y - (offY + height)) : (y + offY);
			}
			
			g.drawRegion(imageHolder.images[0], srcX, srcY, width, height, trans, x, y, Graphics.TOP | Graphics.LEFT);
			int mirrorX = 0;
			int mirrorY = 0;
			int boundWidth = width;
			int boundHeight = height;
			
			// Flag 64 draws a horizontally flipped copy beside the part, and the bounds double in
			// width; the copy goes right (+width) unless flag 16 and the caller's mirror disagree,
			// then left.
			if ((sprite[partOffset + 2] & 64) != 0)
			{
				mirrorX = ((transform & 2) != 0) ? (((sprite[partOffset + 2] & 16) != 0) ? width : (-width)) : (((sprite[partOffset + 2] & 16) != 0) ? (-width) : width);
				boundWidth <<= 1;
				g.drawRegion(imageHolder.images[0], srcX, srcY, width, height, trans ^ 2, x + mirrorX, y, Graphics.TOP | Graphics.LEFT);
			}
			
			// Flag 128 does the same vertically with a copy above or below.
			if ((sprite[partOffset + 2] & 128) != 0)
			{
				mirrorY = ((transform & 1) != 0) ? (((sprite[partOffset + 2] & 32) != 0) ? height : (-height)) : (((sprite[partOffset + 2] & 32) != 0) ? (-height) : height);
				boundHeight <<= 1;
				g.drawRegion(imageHolder.images[0], srcX, srcY, width, height, trans ^ 1, x, y + mirrorY, Graphics.TOP | Graphics.LEFT);
			}
			
			// With both copy flags the fourth quadrant is drawn flipped both ways, offset by both
			// mirror distances.
			if ((sprite[partOffset + 2] & 192) == 192)
			{
				g.drawRegion(imageHolder.images[0], srcX, srcY, width, height, trans ^ 3, x + mirrorX, y + mirrorY, Graphics.TOP | Graphics.LEFT);
			}
			
			// When a copy lies left or above, the bound starts at that copy so the box covers both
			// pieces.
			if (mirrorX < 0)
			{
				x += mirrorX;
			}
			
			if (mirrorY < 0)
			{
				y += mirrorY;
			}
			
			// Bounds include offsetX/offsetY because x and y already had them added.
			if (x < Renderer.minX)
			{
				Renderer.minX = x;
			}
			
			if (y < Renderer.minY)
			{
				Renderer.minY = y;
			}
			
			if (x + boundWidth > Renderer.maxX)
			{
				Renderer.maxX = x + boundWidth;
			}
			
			if (y + boundHeight > Renderer.maxY)
			{
				Renderer.maxY = y + boundHeight;
			}
		}
		
		// Turns the far corner into width and height, which is what callers read after the run.
		Renderer.maxX -= Renderer.minX;
		Renderer.maxY -= Renderer.minY;
		
		return result;
	}

	static void setKeyFlag(int key, boolean down)
	{
		// Works on a local copy and writes the field back once.
		byte keyFlags = Renderer.keyFlags;
		int flags = 0;
		
		switch (key)
		{
			// The first cases are MIDP game actions, the others key codes. The corner keys set two
			// direction bits each, and '0' sets the sign bit.
			case Canvas.FIRE: case Canvas.KEY_NUM5: flags = 1; break;
			// Canvas.UP, DOWN, LEFT, RIGHT and FIRE are game-action values while the KEY_NUM cases
			// are key codes, so the caller may pass either kind.
			case Canvas.UP: flags = 4; break;
			case Canvas.DOWN: flags = 8; break;
			case Canvas.LEFT: flags = 16; break;
			case Canvas.RIGHT: flags = 32; break;
			case Canvas.KEY_NUM1: flags = 20; break;
			case Canvas.KEY_NUM3: flags = 36; break;
			case Canvas.KEY_NUM7: flags = 24; break;
			case Canvas.KEY_NUM9: flags = 40; break;
			// -128 cast to byte sets only bit 7, so keyFlags goes negative while '0' is held.
			case Canvas.KEY_NUM0: flags = -128; break;
		}
		
		if (down)
		{
			Renderer.keyActive = true;
			Renderer.lastKey = key;
			// A press also records the key code even when it maps to no bit (flags 0).
			keyFlags |= (byte)flags;
		}
		else
		{
			// A release clears every bit of that key, so releasing KEY_NUM1 clears both the up and
			// left bits.
			keyFlags &= (byte)(~flags);
		}
		
		if (Renderer.keyFlags != keyFlags)
		{
			Renderer.keyFlags = keyFlags;
		}
	}

	/**
	 * Little-endian: bytes 1, 2, 0, 0 give 0x0201 = 513.
	 */
	static int readInt(byte[] data, int offset)
	{
		return ((data[offset + 3] & 0xff) << 24) + ((data[offset + 2] & 0xff) << 16) + ((data[offset + 1] & 0xff) << 8) + (data[offset] & 0xff);
	}

	/**
	 * Little-endian and unsigned, 0 to 65535.
	 */
	static int readShort(byte[] data, int offset)
	{
		return ((data[offset + 1] & 0xff) << 8) + (data[offset] & 0xff);
	}

	/**
	 * Inverse of readInt, low byte first.
	 */
	static void writeInt(byte[] data, int offset, int value)
	{
		data[offset + 3] = (byte)((value >> 24) & 0xff);
		data[offset + 2] = (byte)((value >> 16) & 0xff);
		data[offset + 1] = (byte)((value >> 8) & 0xff);
		data[offset + 0] = (byte)(value & 0xff);
	}

	/**
	 * Inverse of readShort; only the low 16 bits of value are kept.
	 */
	static void writeShort(byte[] data, int offset, short value)
	{
		data[offset + 1] = (byte)((value >> 8) & 0xff);
		data[offset + 0] = (byte)(value & 0xff);
	}

	/**
	 * Bits are packed most significant first in rows of rowLength bits from byte offset; row 1,
	 * col 2 with rowLength 10 is bit 12, so byte offset + 1 with mask 0x08.
	 */
	static boolean getBit(byte[] bits, int row, int col, int rowLength, int offset)
	{
		int bit = row * rowLength + col;
		if ((bits[offset + (bit >> 3)] & (1 << (7 - (bit % 8)))) != 0)
		{
			return true;
		}
		
		return false;
	}

	/**
	 * Only sets the bit; no method here clears one.
	 */
	static void setBit(byte[] bits, int row, int col, int rowLength, int offset)
	{
		int bit = row * rowLength + col;
		bits[offset + (bit >> 3)] |= (byte)(1 << (7 - (bit % 8)));
	}

	/**
	 * pos is the weight of to, from 0 to 256 after clamping; from 0xFF0000 to 0x0000FF at 128
	 * gives red 127 and blue 127, 0x7F007F. Alpha bits are dropped.
	 */
	static int blendColor(int from, int to, int pos)
	{
		if (pos < 0)
		{
			pos = 0;
		}
		else if (pos > 256)
		{
			pos = 256;
		}
		
		return (((((from >> 16) & 255) * (256 - pos)) >> 8) + ((((to >> 16) & 255) * pos) >> 8)) << 16 |
			(((((from >> 8) & 255) * (256 - pos)) >> 8) + ((((to >> 8) & 255) * pos) >> 8)) << 8 |
			((((from & 255) * (256 - pos)) >> 8) + (((to & 255) * pos) >> 8));
	}

	static void drawAligned(Graphics g, ImageHolder image, byte align)
{
	int width = image.images[0].getWidth();
	int height = image.images[0].getHeight();
	int x = 0;
	int y = 0;
	
	// Vertical: bit 1 top, bit 4 bottom, both centred; with neither, y stays 0.
	if ((align & 5) == 5)
	{
		y = (screenHeight - height) >> 1;
	}
	else if ((align & 1) != 0)
	{
		y = 0;
	}
	else if ((align & 4) != 0)
	{
		y = screenHeight - height;
	}
	
	// Horizontal: bit 8 left, bit 2 right, both centred; a 100-pixel image on a 240 screen with
	// align 10 gets x = 70.
	if ((align & 10) == 10)
	{
		x = (screenWidth - width) >> 1;
	}
	else if ((align & 8) != 0)
	{
		x = 0;
	}
	else if ((align & 2) != 0)
	{
		x = screenWidth - width;
	}
	
	x += offsetX;
	y += offsetY;

	g.drawImage(image.images[0], x, y, Graphics.TOP | Graphics.LEFT);
}

  static void drawWaveImage(Graphics g, int x, int y, ImageHolder image, int step, int amplitude, int speed, int frequency)
	{
		// The phase grows with frameTick, so the wave moves by speed each frame.
		int phase = speed * Renderer.frameTick;
		int width = image.images[0].getWidth();
		int height = image.images[0].getHeight();
		
		for (int i = 0; i < height; i += step)
		{
			// (i << 8) / height maps the row to 0..255 across the image; the sine times amplitude
			// is shifted down by 16 bits into a pixel shift.
			int shift = (ResourceUtil.sin(((((i << 8) / height) + phase) * frequency) >> 8) * amplitude) >> 16;
			// Rows are drawn in bands of step lines; the last band ends at the image height.
			g.drawRegion(image.images[0], 0, i, width, Math.min(step, height - i), 0, x + shift, y + i, Graphics.TOP | Graphics.LEFT);
		}
	}

	static void fillGradientH(Graphics g, int x, int y, int width, int height, int colorFrom, int colorTo, int steps)
	{
		// steps must not be 0. The loop runs steps + 1 times, each strip width / steps wide, and
		// blend rises by 255 / steps: width 100, steps 3 gives four 33-pixel strips at 0, 85, 170
		// and 255.
		int stripWidth = width / steps;
		int blendStep = 255 / steps;
		int blend = 0;
		int offset = 0;
		
		for (int i = 0; i <= steps; i++)
		{
			g.setColor(Renderer.blendColor(colorFrom, colorTo, blend));
			g.fillRect(x + offset, y, stripWidth, height);
			offset += stripWidth;
			blend += blendStep;
		}
	}

	static void fillGradientV(Graphics g, int x, int y, int width, int height, int colorFrom, int colorTo, int steps)
	{
		// Draws whole strips first; height 50 with 16 steps gives 3-pixel strips covering 48 rows
		// and blend values 0 to 225.
		int stripHeight = height / steps;
		int filled = stripHeight * steps;
		int blendStep = 255 / steps;
		int blend = 0;
		int offset = 0;
		
		while (offset < filled)
		{
			g.setColor(Renderer.blendColor(colorFrom, colorTo, blend));
			g.fillRect(x, y + offset, width, stripHeight);
			offset += stripHeight;
			blend += blendStep;
		}
		
		// The leftover rows get one more strip at the next blend (240 in that example); with rest
		// 0 the loop is skipped, and when height < steps the strips are 0 high and this strip
		// fills the whole area.
		int rest = height - filled;
		
		for (int i = filled; i < height; i += rest)
		{
			g.setColor(Renderer.blendColor(colorFrom, colorTo, blend));
			g.fillRect(x, y + i, width, rest);
		}
	}

	static void drawFramedRect(Graphics g, int outerColor, int innerColor, int x, int y, int width, int height, int border)
	{
		g.setColor(outerColor);
		g.fillRect(x, y, width, height);
		g.setColor(innerColor);
		// The border shows on every side: the inner fill shrinks by 2 * border in each direction.
		g.fillRect(x + border, y + border, width - (border << 1), height - (border << 1));
	}

	static void initTables(int size)
	{
		// Both tables are indexed by font slot and filled by loadSpriteSet.
		Renderer.imageTable = new ImageHolder[size];
		Renderer.dataTable = new Object[size];
		Renderer.numberBuffer = new char[10];
		// Clears any typing limit so text drawn later is not cut short.
		Renderer.charLimit = 0;
	}

	static void releaseAll()
	{
		// Frees every slot's image and data and clears the text before dropping the tables.
		Renderer.releaseEntries(-1);
		Renderer.imageTable = null;
		Renderer.dataTable = null;
		Renderer.numberBuffer = null;
		
		if (Renderer.iconImage != null)
		{
			ResourceUtil.releaseImage(Renderer.iconImage);
			Renderer.iconImage = null;
		}
		
		Renderer.clearText();
	}

	static void loadSpriteSet(int slot, int imageId, int dataId)
	{
		Renderer.imageTable[slot] = ResourceUtil.loadImage(imageId);
		ByteReader data = ResourceUtil.openReader(dataId);
		// Four-byte little-endian length of the font data that follows.
		int count = (data.data[data.pos++] & 255) + ((data.data[data.pos++] & 255) << 8) + ((data.data[data.pos++] & 255) << 16) + ((data.data[data.pos++] & 255) << 24);
		Renderer.dataTable[slot] = ResourceUtil.readBytes(data, count);
		data.data = null;
		byte[] font = (byte[])Renderer.dataTable[slot];
		// With advances at 4 + code * 2 + 1, these bytes are the advances of chars 32 and 215; set
		// to 6 they become 5-pixel gaps, and both are skipped when drawing. The font data must be
		// at least 436 bytes.
		font[69] = 6;
		font[435] = 6;
	}

	private static void releaseEntries(int slot)
	{
		// slot -1 releases every entry; any other value releases only that slot.
		for (int i = 0; i < Renderer.imageTable.length; i++)
		{
			if (slot != -1 && slot != i)
			{
				continue;
			}
			
			if (Renderer.imageTable[i] != null)
			{
				ResourceUtil.releaseImage(Renderer.imageTable[i]);
				Renderer.imageTable[i] = null;
			}
			
			if (Renderer.dataTable[i] != null)
			{
				Renderer.dataTable[i] = null;
			}
		}
		
		// The current text is cleared whatever slot was released.
		Renderer.clearText();
	}

	public static void clearText()
	{
		// With textChars null, measureText and drawText return 0.
		Renderer.textChars = null;
		Renderer.lineInfo = null;
	}

	public static void setText(char[] text, int[] lines)
	{
		// Installs text and line table together; callers keep them consistent, as drawing reads
		// lineInfo against textChars.
		Renderer.textChars = text;
		Renderer.lineInfo = lines;
	}

	public static int loadText(int resourceId)
	{
		// The resource holds a length-prefixed compressed block; the reader's data is dropped once
		// copied.
		ByteReader data = ResourceUtil.openReader(resourceId);
		byte[] compressed = ResourceUtil.readBytes(data, ResourceUtil.readLength(data));
		data.data = null;
		Renderer.textChars = Renderer.decompressText(compressed, compressed.length);
		// Returns the number of lines found.
		return Renderer.computeLines();
	}

	// Each entry of lineInfo holds the line start in the low 16 bits and its length in the high bits.
	public static int computeLines()
	{
		// Entry layout: start in the low 16 bits and length in the high bits. The first pass
		// counts lines: one per '\n' plus one for the terminating 0 or the last char.
		Renderer.lineInfo = null;
		
		if (Renderer.textChars == null)
		{
			return 0;
		}
		
		int len = Renderer.textChars.length;
		int i = 0;
		int count = 0;
		
		while (i < len)
		{
			char c = Renderer.textChars[i++];
			
			if (c == 0 || i >= len)
			{
				count++;
				break;
			}
			
			if (c == 10)
			{
				count++;
			}
		}
		
		if (count > 0)
		{
			Renderer.lineInfo = new int[count];
			int line = 0;
			int pos = 0;
			Renderer.lineInfo[line] = 0;
			
			while (pos < len)
			{
				char c = Renderer.textChars[pos++];
				
				if (c == 10 || c == 0 || pos >= len)
				{
					Renderer.lineInfo[line] |= (pos - Renderer.lineInfo[line] - 1) << 16;
					
					if (++line < count)
					{
						Renderer.lineInfo[line] = pos;
					}
					
					if (c == 0)
					{
						break;
					}
				}
			}
		}
		
		return count;
	}

	public static int getLineHeight(int font)
	{
		byte[] fontData = (byte[])Renderer.dataTable[font];
		// Byte 2 of font data is the glyph height.
		return fontData[2];
	}

	public static int measureText(int font, int line)
	{
		if (Renderer.textChars == null || line >= Renderer.lineInfo.length)
		{
			return 0;
		}
		
		// Font data: byte 1 glyph width, byte 2 height, byte 3 glyphs per image row, then from
		// byte 4 two bytes per char code: glyph index and advance.
		int length = Renderer.lineInfo[line] >> 16;
		int start = Renderer.lineInfo[line] & 65535;
		byte[] fontData = (byte[])Renderer.dataTable[font];
		int width = 0;
		
		for (int i = 0; i < length; i++)
		{
			int code = Renderer.textChars[start + i] & 255;
			
			// '@' and the letter after it count as one icon of 23 pixels, and only while iconImage
			// is loaded.
			if (code == 64)
			{
				i++;
				
				if (Renderer.iconImage != null)
				{
					width += 23;
				}
			}
			else
			{
				// Neighbouring glyphs overlap by one pixel, so each adds advance - 1; chars with
				// advance 0 add nothing.
				byte advance = fontData[4 + (code << 1) + 1];
				
				if (advance != 0)
				{
					width += advance - 1;
				}
			}
		}
		
		return width;
	}

	public static int drawChar(Graphics g, char c, int x, int y, int font, int cellWidth)
	{
		int code = c & 255;
		byte[] fontData = (byte[])Renderer.dataTable[font];
		// A char with advance 0 or less neither draws nor moves x.
		byte advance = fontData[4 + (code << 1) + 1];
		
		if (advance > 0)
		{
			if (cellWidth != -1)
			{
				// cellWidth -1 means no centring; otherwise the glyph is centred in the cell: cell
				// 12, advance 7 moves x right by 2.
				x += (cellWidth - advance >> 1);
			}
			
			// Space, 215 and 182 only advance; g null measures without drawing.
			if (c != 32 && c != 215 && c != 182 && g != null)
			{
				byte glyphWidth = fontData[1];
				byte glyphHeight = fontData[2];
				int glyph = fontData[4 + (code << 1) + 0] & 255;
				// The glyph index picks a cell in the font image, fontsPerRow from byte 3: glyph
				// 13 with 10 per row is row 1, column 3.
				int row = glyph / fontData[3];
				int col = glyph - row * fontData[3];
				int srcX = col * glyphWidth;
				g.drawRegion(Renderer.imageTable[font].images[0], srcX, row * glyphHeight, glyphWidth, glyphHeight, 0, Renderer.offsetX + x, Renderer.offsetY + y, Graphics.TOP | Graphics.LEFT);
			}
			
			x += advance - 1;
		}
		
		// Returns the x after the char, without offsetX.
		return x;
	}

	// layout: bits 24+ line limit, bits 16-23 row limit, low 16 bits wrap width (0 = no wrapping).
	// style: low byte alignment (11 = centred, 15 = centred both ways), next byte extra spacing,
	// third byte selects returning the line end x instead of the next y.
	public static int drawText(Graphics g, int line, int x, int y, int style, int layout, int firstRow, int font)
	{
		// Layout 0x02030064 means 2 lines, 3 rows and a 100-pixel wrap width.
		int maxLines = layout >> 24;
		int rowsLeft = (layout >> 16) & 255;
		int wrapWidth = layout & 65535;
		
		if (Renderer.textChars == null)
		{
			return 0;
		}
		
		byte[] fontData = (byte[])Renderer.dataTable[font];
		// Rows are one pixel taller than the glyphs, plus the extra spacing from style.
		int rowHeight = fontData[2] + 1;
		int endLine;
		
		// endLine covers maxLines lines when they fit, otherwise runs to the last line.
		if (maxLines > 0 && line + maxLines <= Renderer.lineInfo.length)
		{
			endLine = maxLines + line;
		}
		else
		{
			endLine = Renderer.lineInfo.length;
		}
		
		byte spacing = (byte)((style >> 8) & 255);
		int length = Renderer.lineInfo[line] >> 16;
		int start = Renderer.lineInfo[line] & 65535;
		int row = 0;
		int result;
		
		if (wrapWidth != 0)
		{
			for (;;)
			{
				int segment = 0;
				result = x;
				
				// An empty line still takes a row, so blank lines keep their height; rows before
				// firstRow are counted but neither drawn nor moved past.
				if (length == 0)
				{
					if (g != null && (endLine == 0 || (endLine != 0 && row >= firstRow)))
					{
						y += rowHeight + spacing;
						
						// rowsLeft counts down drawn rows; reaching 0 returns at once with y, or
						// the line end x when style's third byte is set.
						if (endLine != 0 && rowsLeft != 0 && --rowsLeft <= 0)
						{
							if (((style >> 16) & 255) == 0)
							{
								return y;
							}
							
							return result;
						}
					}
					
					row++;
				}
				
				while (segment < length)
				{
					int drawY = y;
					int width = 0;
					int breakWidth = 0;
					result = 0;
					int breakPos = segment;
					int i;
					
					// Scans from segment, adding widths until the wrap width is reached or a
					// forced break appears.
					for (i = segment; i < length; i++)
					{
						char c = Renderer.textChars[start + i];
						
						// Chars 167 and '~' are placeholder marks and take no width.
						if (c == 167 || c == '~')
						{
							continue;
						}
						
						// An '@' escape with its letter counts as 24 pixels.
						if (c == '@')
						{
							i++;
							width += 24;
						}
						else
						{
							// Char 182 ends the row right here.
							if (c == 182)
							{
								breakPos = i - 1;
								breakWidth = width;
								break;
							}
							
							// The latest space is the preferred break; breakPos is the char before
							// it so the space is dropped.
							if (c == 32)
							{
								breakWidth = width;
								breakPos = i - 1;
							}
							
							width += fontData[4 + ((c & 255) << 1) + 1] - 1;
						}
						
						if (width >= wrapWidth)
						{
							break;
						}
					}
					
					// When the rest of the line fits, the row runs to its last char.
					if (i >= length)
					{
						breakPos = length - 1;
						breakWidth = width;
					}
					else if (breakPos == segment)
					{
						breakPos = i + 1;
						breakWidth = width;
					}
					
					if (g != null && (endLine == 0 || (endLine != 0 && row >= firstRow)))
					{
						// count includes breakPos itself.
						int count = breakPos - segment + 1;
						int drawX = x;
						
						switch (style & 255)
						{
						// 11 centres the row on x; 15 also raises it by half a row to centre on y.
						case 11:
							drawX = x - (breakWidth >> 1);
							break;
						case 15:
							drawX = x - (breakWidth >> 1);
							drawY = y - (rowHeight + spacing >> 1);
							break;
						default:
							break;
						}
						
						result = Renderer.drawLine(g, Renderer.textChars, start + segment, count, drawX, drawY, font);
						y += rowHeight + spacing;
						
						if (endLine != 0 && rowsLeft != 0 && --rowsLeft <= 0)
						{
							if (((style >> 16) & 255) == 0)
							{
								return y;
							}
							
							return result;
						}
					}
					
					// Skips the char after breakPos, the space or break mark that ended the row.
					segment = breakPos + 2;
					row++;
				}
				
				// Moves on to the next line until endLine.
				if (++line >= endLine)
				{
					break;
				}
				
				length = Renderer.lineInfo[line] >> 16;
				start = Renderer.lineInfo[line] & 65535;
			}
		}
		else
		{
			// Without wrapping only the given line is drawn, and alignment uses its measured
			// width.
			result = x;
			int lineWidth = Renderer.measureText(font, line);
			
			switch (style & 255)
			{
			case 11:
				x -= lineWidth >> 1;
				break;
			case 15:
				x -= lineWidth >> 1;
				y -= rowHeight >> 1;
				break;
			default:
				break;
			}
			
			if (g != null)
			{
				result = Renderer.drawLine(g, Renderer.textChars, start, length, x, y, font);
			}
			
			y += rowHeight + spacing;
		}
		
		// In measuring mode (g null) the row count is returned; it stays 0 in the unwrapped
		// branch.
		if (g != null)
		{
			if (((style >> 16) & 255) == 0)
			{
				return y;
			}
			
			return result;
		}
		
		return row;
	}

	private static int drawLine(Graphics g, char[] text, int start, int length, int x, int y, int font)
	{
		// Works in screen coordinates and removes offsetX again on return.
		int drawX = x + Renderer.offsetX;
		int drawY = y + Renderer.offsetY;
		int end = length + start;
		Renderer.truncated = false;
		byte[] fontData = (byte[])Renderer.dataTable[font];
		byte glyphWidth = fontData[1];
		byte glyphHeight = fontData[2];
		
		for (int i = start; i < end; i++)
		{
			int code = text[i] & 255;
			
			// '@' plus a letter draws icon (letter - 'a') from the 24-pixel strip and advances 23.
			if (code == 64)
			{
				i++;
				int icon = text[i] - 97;
				
				if (Renderer.iconImage != null)
				{
					g.drawRegion(Renderer.iconImage.images[0], icon * 24, 0, 24, 24, 0, drawX, drawY, Graphics.TOP | Graphics.LEFT);
					drawX += 23;
				}
			}
			else if (code != 167 && code != 126)
			{
				byte advance = fontData[4 + (code << 1) + 1];
				
				if (advance != 0)
				{
					// Spaces and 215 advance without drawing and do not count toward charLimit.
					if (code != 32 && code != 215)
					{
						int glyph = fontData[4 + (code << 1) + 0] & 255;
						int row = glyph / fontData[3];
						int col = glyph - row * fontData[3];
						int srcX = col * glyphWidth;
						int srcY = row * glyphHeight;
						
						// Past charLimit the glyph is not drawn but x still advances, so the row
						// keeps its layout while typing.
						if (Renderer.charLimit == 0 || Renderer.charsDrawn < Renderer.charLimit)
						{
							g.drawRegion(Renderer.imageTable[font].images[0], srcX, srcY, glyphWidth, glyphHeight, 0, drawX, drawY, Graphics.TOP | Graphics.LEFT);
						}
						else
						{
							Renderer.truncated = true;
						}
						
						Renderer.charsDrawn++;
					}
					
					drawX += advance - 1;
				}
			}
		}
		
		return drawX - Renderer.offsetX;
	}

	// With centerWidth == -2 only fills numberBuffer (digits in reverse order) and returns their count.
	public static int drawNumber(Graphics g, int value, int x, int y, int minDigits, int centerWidth, int font)
	{
		// negative stays 1 for negative input and is used when padding.
		int count = 0;
		int negative = 0;
		int drawX = x + Renderer.offsetX;
		int drawY = y + Renderer.offsetY;
		
		if (value < 0)
		{
			negative = 1;
			value = -value;
		}
		
		// Zero gets one '0' since the loop below would add nothing.
		if (value == 0)
		{
			Renderer.numberBuffer[count++] = '0';
		}
		else
		{
			while (value > 0)
			{
				// Digits go in least significant first; the '-' goes after them so it comes out
				// first when the buffer is read backwards.
				Renderer.numberBuffer[count++] = (char)(48 + value % 10);
				value /= 10;
			}
			
			if (negative != 0)
			{
				Renderer.numberBuffer[count++] = '-';
			}
		}
		
		// Pads with zeros up to minDigits, at most 10: 42 with minDigits 4 fills '2','4','0','0'
		// and draws "0042".
		if (minDigits > 0 && minDigits - count - negative > 0)
		{
			for (int i = Math.min(minDigits - count - negative, 10); i > 0; i--)
			{
				Renderer.numberBuffer[count++] = '0';
			}
		}
		
		// Measuring mode for placeholders: returns the char count with nothing drawn and no font
		// used.
		if (centerWidth == -2)
		{
			return count;
		}
		
		byte[] fontData = (byte[])Renderer.dataTable[font];
		
		// -1 draws from x; any other value centres the number in that width using the summed
		// advances.
		if (centerWidth != -1)
		{
			int total = 0;
			
			for (int j = count; --j >= 0; )
			{
				// Digit chars are used directly as font codes, '0' being 48.
				byte advance = fontData[4 + Renderer.numberBuffer[j] * 2 + 1];
				
				if (advance != 0)
				{
					total += advance - 1;
				}
			}
			
			drawX += (centerWidth - total >> 1);
		}
		
		// Reads the buffer backwards so digits come out most significant first.
		while (--count >= 0)
		{
			int code = Renderer.numberBuffer[count];
			byte advance = fontData[4 + code * 2 + 1];
			
			if (advance != 0)
			{
				if (g != null)
				{
					byte glyphWidth = fontData[1];
					byte glyphHeight = fontData[2];
					int glyph = fontData[4 + code * 2 + 0] & 255;
					int row = glyph / fontData[3];
					int col = glyph - row * fontData[3];
					int srcX = col * glyphWidth;
					int srcY = row * glyphHeight;
					g.drawRegion(Renderer.imageTable[font].images[0], srcX, srcY, glyphWidth, glyphHeight, 0, drawX, drawY, Graphics.TOP | Graphics.LEFT);
				}
				
				drawX += advance - 1;
			}
		}
		
		// Returns the end x without offsetX.
		return drawX - Renderer.offsetX;
	}

	// Fills the index-th run of '~' markers from firstLine on with the digits of value
	// (or with text when given); marker chars left over become '\u00a7', which is not drawn.
	static void placeholders(int firstLine, int index, int value, String text)
	{
		boolean replaced = false;
		boolean inMarker = false;
		char[] chars = null;
		int source;
		
		if (text == null)
		{
			// Digits come back in reverse, so they are taken from the end of numberBuffer: 305
			// gives source 3 and writes '3', '0', '5' into the run.
			source = Renderer.drawNumber(null, value, 0, 0, 0, -2, 0);
		}
		else
		{
			source = 0;
			chars = text.toCharArray();
		}
		
		int marker = 0;
		
		// Runs are counted across lines; a run is only counted once the char after its last '~' is
		// seen.
		for (int line = firstLine; line < Renderer.lineInfo.length; line++)
		{
			int length = Renderer.lineInfo[line] >> 16;
			int start = Renderer.lineInfo[line] & 65535;
			
			for (int j = 0; j < length; j++)
			{
				if (Renderer.textChars[start + j] == '~')
				{
					// In the chosen run each '~' takes the next char, and marks beyond the value's
					// length become 167.
					if (marker == index)
					{
						replaced = true;
						
						if (text == null)
						{
							if (--source >= 0)
							{
								Renderer.textChars[start + j] = Renderer.numberBuffer[source];
							}
							else
							{
								Renderer.textChars[start + j] = '\u00a7';
							}
						}
						else if (source < text.length())
						{
							Renderer.textChars[start + j] = chars[source++];
						}
						else
						{
							Renderer.textChars[start + j] = '\u00a7';
						}
						
						continue;
					}
					
					inMarker = true;
				}
				else
				{
					// The first non-marker after the chosen run ends the scan, and the method
					// returns after that line.
					if (replaced)
					{
						break;
					}
					
					if (!inMarker)
					{
						continue;
					}
					
					marker++;
					inMarker = false;
				}
			}
			
			if (replaced)
			{
				return;
			}
		}
	}

	static void setupPanel(int textId, int firstLine, int width, int font, int iconFont, int dialogFlags)
	{
		Renderer.fontIndex = font;
		// lineHeight and panelHeight come from the font's height; the panel holds three rows plus
		// 8 pixels of padding.
		Renderer.lineHeight = getLineHeight(font) - 2;
		Renderer.panelWidth = width;
		Renderer.panelHeight = 8 + (Renderer.lineHeight + 1) * 3;
		
		// Rounded up to even, so lineHeight 10 gives 8 + 33 = 41, then 42.
		if ((Renderer.panelHeight & 1) != 0)
		{
			Renderer.panelHeight++;
		}
		
		Renderer.startLine = firstLine;
		// The text id is kept until updateDialog loads it in state 30.
		Renderer.anchorMode = textId;
		Renderer.screenState = 30;
		Renderer.flags = dialogFlags;
		// Clears the colour-changed bit from an earlier dialog.
		Renderer.flags &= ~0x40;
		Renderer.prevColorIndex = -1;
		Renderer.colorIndex = -1;
		Renderer.pendingCommand = 0;
		Renderer.iconIndex = iconFont;
		Renderer.cursorInfo = 0;
		// Starts the typing effect at one glyph.
		Renderer.typingLimit = 1;
	}

	private static void resetPanel()
	{
		// Drops the dialog's text and skip mask; screenState stays 35.
		Renderer.skipMask = 0;
		Renderer.savedChars = null;
		Renderer.savedLines = null;
		Renderer.clearText();
	}

	public static void advanceTyping(int key)
	{
		// Keys are ignored unless pages are being shown.
		if (Renderer.screenState != 34)
		{
			return;
		}
		
		int choices = Renderer.cursorInfo & 255;
		int selected = (Renderer.cursorInfo >> 8) & 255;
		
		// This branch runs while a choice is on screen: a choice count and a selection above 0,
		// with no reply shown.
		if (Renderer.cursorInfo != 0 && Renderer.cursorInfo != 16777216 && choices != 0 && selected > 0)
		{
			if ((Renderer.flags & 32) == 0)
			{
				// Exactly left alone puts the cursor on side 0 and right alone on side 1; fire
				// then confirms by moving past the last page.
				if (Renderer.keyFlags == 16)
				{
					Renderer.cursorInfo &= 65535;
				}
				else if (Renderer.keyFlags == 32)
				{
					Renderer.cursorInfo = 65536 | (Renderer.cursorInfo & 65535);
				}
				else
				{
					if ((Renderer.keyFlags & 1) == 0)
					{
						return;
					}
					
					Renderer.pageIndex++;
				}
			}
			else
			{
				// With flag 32, fire confirms side 0 and key code -6 confirms side 1; any other
				// key is ignored.
				if ((Renderer.keyFlags & 1) != 0)
				{
					Renderer.cursorInfo &= 65535;
				}
				else
				{
					if (key != -6)
					{
						return;
					}
					
					Renderer.cursorInfo |= 65536;
				}
				
				Renderer.pageIndex++;
			}
		}
		else
		{
			// Otherwise fire or down (bits 1 | 8) acts: the first press finishes typing the page,
			// the next one turns it.
			if ((Renderer.keyFlags & 9) == 0)
			{
				return;
			}
			
			if (Renderer.typingLimit != 0)
			{
				Renderer.typingLimit = 0;
			}
			else
			{
				Renderer.typingLimit = 1;
				Renderer.pageIndex++;
			}
		}
		
		// Marks the dialog as changed after any handled key.
		Renderer.flags |= 1;
	}

	public static boolean updateDialog()
	{
		// Restores the dialog's text before anything here reads textChars.
		Renderer.setText(Renderer.savedChars, Renderer.savedLines);
		
		switch (Renderer.screenState)
		{
		case 30:
			// Loads and splits the text, keeps it as the dialog's own copy, and measures pages.
			Renderer.loadText(Renderer.anchorMode);
			Renderer.savedChars = Renderer.textChars;
			Renderer.savedLines = Renderer.lineInfo;
			Renderer.cursorInfo = 0;
			Renderer.pageIndex = 0;
			// Measuring with g == null returns the page count.
			Renderer.pageCount = Renderer.drawDialogLines(null, 0, 0, 0);
			Renderer.flags |= 1;
			Renderer.screenState = 31;
			break;
		case 32:
			Renderer.screenState = 34;
			break;
		case 33:
			if (Renderer.pendingCommand != 0)
			{
				int choices = Renderer.cursorInfo & 255;
				int selected = (Renderer.cursorInfo >> 8) & 255;
				// Header chars hold counts as letters, upper or lower case: 'a' = 0, 'C' = 2.
				int firstReplyLines = (Renderer.textChars[2] | 32) - 97;
				int secondReplyLines = (Renderer.textChars[3] | 32) - 97;
				
				// Command 1, or a question with no reply lines, closes the dialog.
				if (Renderer.pendingCommand != 1 && (firstReplyLines != 0 || secondReplyLines != 0))
				{
					if (Renderer.pendingCommand == 5)
					{
						Renderer.screenState = 36;
						break;
					}
					
					if (Renderer.pendingCommand == 2)
					{
						// Moves to the next choice with the cursor reset to the side flag 16
						// selects.
						selected++;
						Renderer.cursorInfo = (((Renderer.flags & 16) != 0) ? 0 : 1) << 16 | (selected & 255) << 8 | choices & 255;
					}
					else
					{
						Renderer.cursorInfo = 16777216;
						
						if (Renderer.pendingCommand == 3 && firstReplyLines > 0)
						{
							Renderer.startLine = 3;
						}
						else if (Renderer.pendingCommand == 4 && secondReplyLines > 0)
						{
							Renderer.startLine = 3 + firstReplyLines;
						}
						else
						{
							Renderer.screenState = 35;
						}
					}
					
					// Remeasures pages for the new content and shows its first page.
					Renderer.pageCount = Renderer.drawDialogLines(null, 0, 0, 0);
					Renderer.pageIndex = 0;
					Renderer.flags |= 1;
					Renderer.screenState = 34;
					Renderer.pendingCommand = 0;
					break;
				}
				
				Renderer.screenState = 35;
			}
			break;
		case 34:
			// All pages seen: a finished question moves to the first choice, a valid selection
			// waits in state 33 for a command, and anything else closes.
			if (Renderer.pageIndex >= Renderer.pageCount)
			{
				int choices = Renderer.cursorInfo & 255;
				int selected;
				
				if (choices != 0 && (selected = (Renderer.cursorInfo >> 8) & 255) <= choices)
				{
					if (selected == 0)
					{
						selected++;
						Renderer.cursorInfo = (((Renderer.flags & 16) != 0) ? 0 : 1) << 16 | (selected & 255) << 8 | choices & 255;
						Renderer.pageCount = Renderer.drawDialogLines(null, 0, 0, 0);
						Renderer.pageIndex = 0;
						Renderer.flags |= 1;
						break;
					}
					
					Renderer.screenState = 33;
					break;
				}
				
				Renderer.screenState = 35;
			}
			break;
		case 35:
			Renderer.resetPanel();
			// Returns true exactly once, when the dialog has closed and its text was dropped.
			return true;
		default:
			break;
		}
		
		return false;
	}

	public static boolean drawDialog(Graphics g, int x, int y)
	{
		if (Renderer.screenState == 35)
		{
			// A closed dialog draws nothing and returns false.
			return false;
		}
		
		g.setColor(16777215);
		g.fillRect(x, y, Renderer.panelWidth, Renderer.panelHeight);
		// The outer fill leaves a 2-pixel frame around the gradient body.
		Renderer.fillGradientV(g, x + 2, y + 2, Renderer.panelWidth - 4, Renderer.panelHeight - 4, 128, 48127, 16);
		Renderer.setText(Renderer.savedChars, Renderer.savedLines);
		
		// In other states only the empty panel is drawn.
		if (Renderer.screenState != 34)
		{
			return true;
		}
		
		// Clears the change bit now that the page is being redrawn.
		Renderer.flags &= ~1;
		// Past the last page, that page stays on screen.
		int page = (Renderer.pageIndex < Renderer.pageCount) ? Renderer.pageIndex : (Renderer.pageCount - 1);
		// The offset is removed because the drawing calls add it back.
		Renderer.drawDialogLines(g, x - Renderer.offsetX, y - Renderer.offsetY, page);
		
		if (Renderer.typingLimit != 0)
		{
			// The typing limit grows by 2 glyphs per frame until layoutLines sees the page is
			// complete.
			Renderer.typingLimit += 2;
		}
		
		// The more-pages mark appears while pages remain and blinks off on every 20th frame.
		if (Renderer.pageCount > 1 && Renderer.pageIndex < Renderer.pageCount - 1 && Renderer.frameTick % 20 != 0)
		{
			int arrowWidth = Renderer.drawChar(null, '\u00b0', 0, 0, Renderer.fontIndex, -1);
			
			Renderer.drawChar(g, '\u00b0', x + Renderer.panelWidth - 2 - arrowWidth - Renderer.offsetX - 1, y + Renderer.panelHeight - Renderer.lineHeight - Renderer.offsetY - 1, Renderer.fontIndex, -1);
		}
		
		return true;
	}

	// A text starting with "@z" is a question: chars 2..5 give the line counts of the two replies,
	// of the question and the number of choices; the choice lines follow.
	private static int drawDialogLines(Graphics g, int x, int y, int page)
	{
		// choiceCount and selected stay 0 for plain text, which keeps the choice labels hidden.
		int choiceCount = 0;
		int selected = 0;
		int cursorSide = 0;
		int firstLine;
		int lineCount;
		
		if ((Renderer.cursorInfo & 16777216) == 0 && (Renderer.lineInfo[0] >> 16) >= 7 && Renderer.textChars[0] == '@' && (Renderer.textChars[1] | 32) == 122)
		{
			int firstReplyLines = (Renderer.textChars[2] | 32) - 97;
			int secondReplyLines = (Renderer.textChars[3] | 32) - 97;
			int questionLines = (Renderer.textChars[4] | 32) - 97;
			choiceCount = (Renderer.textChars[5] | 32) - 97;
			selected = (Renderer.cursorInfo >> 8) & 255;
			cursorSide = (Renderer.cursorInfo >> 16) & 255;
			
			// A question with no question lines jumps straight to the first choice.
			if (selected == 0 && questionLines == 0)
			{
				selected++;
				Renderer.cursorInfo = (((Renderer.flags & 16) != 0) ? 0 : 1) << 16 | (selected & 255) << 8 | choiceCount & 255;
			}
			
			// Selection 0 shows the question lines after the three header lines and both replies,
			// and rewrites cursorInfo with the choice count and starting side.
			if (selected == 0)
			{
				firstLine = 3 + firstReplyLines + secondReplyLines;
				Renderer.cursorInfo = (((Renderer.flags & 16) != 0) ? 0 : 1) << 16 | choiceCount;
				lineCount = questionLines;
			}
			else
			{
				// A selection beyond the choices returns -1 without drawing.
				if (selected > choiceCount)
				{
					return -1;
				}
				
				firstLine = 3 + questionLines + firstReplyLines + secondReplyLines + (selected - 1);
				lineCount = (4 + selected < (Renderer.lineInfo[0] >> 16)) ? ((Renderer.textChars[6 + selected] | 32) - 97) : 1;
			}
		}
		else
		{
			// Plain text shows every line when startLine is -1, otherwise just that one line.
			if (Renderer.startLine == -1)
			{
				firstLine = 0;
				lineCount = -1;
			}
			else
			{
				firstLine = Renderer.startLine;
				lineCount = 1;
			}
		}
		
		int textY = Renderer.layoutLines(g, x + 4, y + 4, page, Renderer.panelWidth - 8, firstLine, lineCount);
		
		if ((Renderer.flags & 32) == 0 && g != null && choiceCount != 0 && selected > 0 && Renderer.pageIndex >= Renderer.pageCount - 1)
		{
			int arrowSpace = Renderer.drawChar(null, '\u00b1', 0, 0, Renderer.iconIndex, -1) * 2;
			int rightWidth = Renderer.measureText(Renderer.fontIndex, 2);
			textY += (y + Renderer.panelHeight - Renderer.lineHeight - 1 - textY) >> 1;
			
			if (cursorSide == 0)
			{
				Renderer.drawChar(g, '\u00b1', x + 6 + ((ResourceUtil.sin(Renderer.frameTick * 32) * 3) >> 16), textY, Renderer.iconIndex, -1);
			}
			
			Renderer.drawLine(g, Renderer.textChars, Renderer.lineInfo[1] & 65535, Renderer.lineInfo[1] >> 16, x - 6 + 6 + arrowSpace, textY, Renderer.fontIndex);
			
			if (cursorSide == 1)
			{
				Renderer.drawChar(g, '\u00b1', x + Renderer.panelWidth - rightWidth - arrowSpace - 6 + ((ResourceUtil.sin(Renderer.frameTick * 32) * 3) >> 16), textY, Renderer.iconIndex, -1);
			}
			
			Renderer.drawLine(g, Renderer.textChars, Renderer.lineInfo[2] & 65535, Renderer.lineInfo[2] >> 16, x - 6 + Renderer.panelWidth - rightWidth - 6, textY, Renderer.fontIndex);
		}
		
		return textY;
	}

	// Wraps the lines into pages of three rows and draws the rows of targetPage.
	// Returns the page count when g is null, else the y below the last row drawn.
	private static int layoutLines(Graphics g, int x, int y, int targetPage, int maxWidth, int firstLine, int lineCount)
	{
		boolean pageEnded = false;
		boolean pageTruncated = false;
		int line = firstLine;
		// lastLine -1 lays out to the end of lineInfo.
		int lastLine = lineCount == -1 ? -1 : firstLine + lineCount - 1;
		
		Renderer.prevColorIndex = Renderer.colorIndex;
		byte[] fontData = (byte[])Renderer.dataTable[Renderer.fontIndex];
		// Restarts the glyph count so the typing limit applies to this page only.
		Renderer.charsDrawn = 0;
		// The page is drawn up to typingLimit glyphs; 0 draws everything.
		Renderer.charLimit = Renderer.typingLimit;
		int page = 0;
		boolean forceBreak = false;
		int rowInPage = 0;
		
		do
		{
			int length = Renderer.lineInfo[line] >> 16;
			int start = Renderer.lineInfo[line] & 65535;
			int pos = 0;
			int breakPos = 0;
			
			// Lines excluded by skipMask are treated as if fully laid out.
			if (Renderer.skipMask != 0 && (Renderer.skipMask & 1 << line) == 0)
			{
				pos = length;
			}
			
			while (pos < length)
			{
				pageEnded = false;
				int width = 0;
				int i = pos;
				
				while (i < length)
				{
					// An '@' code on a page's first row sets colorIndex (when drawing) and is
					// consumed; anywhere else it forces a new page so the colour starts one.
					if (Renderer.textChars[start + i] == '@')
					{
						i++;
						
						if (width + 0 < maxWidth)
						{
							width += 0;
							
							if (rowInPage == 0)
							{
								if (g != null)
								{
									Renderer.colorIndex = (Renderer.textChars[start + i] | 0x20) - 97;
								}
								
								i++;
								continue;
							}
							
							// a colour change starts a new page
							forceBreak = true;
						}
						
						break;
					}
					
					// A space makes the char before it the break point.
					if (Renderer.textChars[start + i] == ' ')
					{
						breakPos = i - 1;
					}
					
					int advance = (fontData[4 + ((Renderer.textChars[start + i] & 255) << 1) + 1] & 255) - 1;
					
					// Stops before the char that would reach maxWidth.
					if (width + advance >= maxWidth)
					{
						break;
					}
					
					width += advance;
					i++;
				}
				
				// When the rest fits, the row runs to the end of the line.
				if (i >= length)
				{
					breakPos = length - 1;
				}
				
				// A forced break consumes nothing, so the same text starts the next page.
				if (!forceBreak)
				{
					// Only rows of targetPage are drawn; other pages are just counted.
					if (g != null && page == targetPage)
					{
						Renderer.drawLine(g, Renderer.textChars, start + pos, breakPos - pos + 1, x, y, Renderer.fontIndex);
						
						if (Renderer.truncated)
						{
							pageTruncated = true;
						}
						
						y += Renderer.lineHeight + 1;
					}
					
					pos = breakPos + 2;
				}
				
				// Pages hold three rows; the third row or a forced break starts a new page.
				if (++rowInPage < 3 && !forceBreak)
				{
					continue;
				}
				
				rowInPage = 0;
				forceBreak = false;
				page++;
				pageEnded = true;
				
				// When drawing, stops once the target page is finished.
				if (g != null && page > targetPage)
				{
					break;
				}
			}
			
			if (g != null && page > targetPage)
			{
				break;
			}
			
			line++;
		}
		while (lastLine == -1 && line < Renderer.lineInfo.length || lastLine != -1 && line <= lastLine);
		
		// A page drawn without any held-back glyph ends typing.
		if (g != null && !pageTruncated)
		{
			Renderer.typingLimit = 0;
		}
		
		// A partial last page still counts: four rows give one full page, then the fourth row
		// makes page 2.
		if (!pageEnded)
		{
			page++;
		}
		
		// Clears the limit so later text drawing is not cut short.
		Renderer.charsDrawn = 0;
		Renderer.charLimit = 0;
		
		// A colour change against the previous layout sets flag 64.
		if (Renderer.prevColorIndex != -1 && Renderer.prevColorIndex != Renderer.colorIndex)
		{
			Renderer.flags |= 64;
		}
		
		if (g == null)
		{
			return page;
		}
		
		return y;
	}

	public static void initResources(int size)
	{
		// Keys start at -1 so every slot is free.
		Renderer.resourceKeys = new int[size];
		Renderer.resourceValues = new Object[size];
		
		for (int i = 0; i < size; i++)
		{
			Renderer.resourceKeys[i] = -1;
			Renderer.resourceValues[i] = null;
		}
	}

	public static void releaseResources()
	{
		// Values are dropped without releasing images; releaseResource does that per slot.
		Renderer.resourceKeys = null;
		
		if (Renderer.resourceValues != null)
		{
			for (int i = 0; i < Renderer.resourceValues.length; i++)
			{
				Renderer.resourceValues[i] = null;
			}
		}
		
		Renderer.resourceValues = null;
	}

	private static int findResource(int resourceId, int paletteId)
	{
		int key;
		
		// Key is the id as a signed short, plus the palette id shifted into the high 16 bits when
		// one is given: id 7 with palette 2 gives 0x20007.
		if (paletteId < 0)
		{
			key = (short)resourceId;
		}
		else
		{
			key = (paletteId << 16) + (short)resourceId;
		}
		
		for (int i = 0; i < Renderer.resourceKeys.length; i++)
		{
			// A key match counts only while the slot still holds a value.
			if (Renderer.resourceKeys[i] == key && Renderer.resourceValues[i] != null)
			{
				return i;
			}
		}
		
		return -1;
	}

	public static int acquireResource(int resourceId, int paletteId, int type)
	{
		int key;
		
		if (paletteId < 0)
		{
			key = (short)resourceId;
		}
		else
		{
			key = (paletteId << 16) + (short)resourceId;
		}
		
		// Returns an existing slot for the same key, so repeated calls share one loaded object.
		for (int i = 0; i < Renderer.resourceKeys.length; i++)
		{
			if (Renderer.resourceKeys[i] == key && Renderer.resourceValues[i] != null)
			{
				return i;
			}
		}
		
		int slot = Renderer.findFreeSlot();
		
		// Types: 0 image, 1 image recoloured with a palette, 3 sprite with its images and modules,
		// 4 open reader, 5 palette; any other type returns -1 and leaves the slot free.
		switch (type)
		{
		case 0:
			Renderer.resourceValues[slot] = ResourceUtil.loadImage(resourceId);
			break;
		case 1:
		{
			ImageHolder image = ResourceUtil.loadImage(resourceId);
			Renderer.resourceValues[slot] = ResourceUtil.createImage(image, Renderer.loadPalette(paletteId), -1);
			// The uncoloured source is released once the recoloured copy exists.
			ResourceUtil.releaseImage(image);
			break;
		}
		case 3:
		{
			ByteReader data = ResourceUtil.openReader(resourceId);
			byte[] sprite = ResourceUtil.readBytes(data, ResourceUtil.readLength(data));
			data.data = null;
			Renderer.resourceValues[slot] = sprite;
			// The sprite's slot is filled before the loop so findFreeSlot does not hand it out for
			// the sprite's own images.
			Renderer.resourceKeys[slot] = key;
			int pairCount = sprite[0] & 255;
			
			// the image/module ids in the header are replaced by the slots they get loaded into
			for (int j = 1; j < 1 + pairCount * 2; j += 2)
			{
				// Image ids are stored relative to 23, and bit 7 marks an image to be recoloured
				// with paletteId.
				int imageId = 23 + (sprite[j] & 127);
				int lookupId;
				int lookupPalette;
				
				if ((sprite[j] & 128) != 0)
				{
					lookupId = imageId;
					lookupPalette = paletteId;
				}
				else
				{
					lookupId = imageId;
					lookupPalette = -1;
				}
				
				int imageSlot;
				
				// Images and modules already cached are reused, so sprites can share them.
				if ((imageSlot = Renderer.findResource(lookupId, lookupPalette)) == -1)
				{
					imageSlot = Renderer.findFreeSlot();
					ImageHolder image = ResourceUtil.loadImage(imageId);
					
					if ((sprite[j] & 128) != 0 && paletteId != -1)
					{
						Renderer.resourceValues[imageSlot] = ResourceUtil.createImage(image, Renderer.loadPalette(paletteId), -1);
						ResourceUtil.releaseImage(image);
					}
					else
					{
						Renderer.resourceValues[imageSlot] = image;
					}
					
					int imageKey = (paletteId < 0) ? (short)imageId : ((paletteId << 16) + (short)imageId);
					Renderer.resourceKeys[imageSlot] = imageKey;
				}
				
				// The id is overwritten with the slot number, which drawSpriteRun reads through
				// getResource.
				sprite[j] = (byte)imageSlot;
				int moduleId;
				int moduleSlot;
				
				// Module ids are stored relative to 295 and never recoloured.
				if ((moduleSlot = Renderer.findResource(moduleId = 295 + (sprite[j + 1] & 255), -1)) == -1)
				{
					moduleSlot = Renderer.findFreeSlot();
					Renderer.resourceValues[moduleSlot] = Renderer.loadRawBytes(moduleId);
					Renderer.resourceKeys[moduleSlot] = (short)moduleId;
				}
				
				sprite[j + 1] = (byte)moduleSlot;
			}
			
			return slot;
		}
		case 4:
			Renderer.resourceValues[slot] = ResourceUtil.openReader(resourceId);
			break;
		case 5:
			Renderer.resourceValues[slot] = Renderer.loadPalette(resourceId);
			break;
		default:
			return -1;
		}
		
		Renderer.resourceKeys[slot] = key;
		return slot;
	}

	public static Object getResource(int slot)
	{
		// Returns null for a free slot.
		return Renderer.resourceValues[slot];
	}

	public static void releaseResource(int slot, int type)
	{
		// A negative slot, as acquireResource returns on failure, is ignored.
		if (slot < 0)
		{
			return;
		}
		
		// type must be the one the slot was acquired with, as it decides the cast.
		if (type == 0 || type == 1)
		{
			ResourceUtil.releaseImage((ImageHolder)Renderer.resourceValues[slot]);
		}
		else if (type == 4)
		{
			ByteReader byteReader = (ByteReader)Renderer.resourceValues[slot];
			byteReader.data = null;
		}
		else if (type == 3)
		{
			// For a sprite only image and module slots numbered above the sprite's own slot are
			// freed with it; lower slots stay cached.
			byte[] sprite = (byte[])Renderer.resourceValues[slot];
			int end = 1 + (sprite[0] & 255) * 2;
			
			for (int i = 1; i < end; i += 2)
			{
				byte imageSlot = sprite[i];
				byte moduleSlot = sprite[i + 1];
				
				if (imageSlot > slot)
				{
					ResourceUtil.releaseImage((ImageHolder)Renderer.resourceValues[imageSlot]);
					Renderer.resourceKeys[imageSlot] = -1;
					Renderer.resourceValues[imageSlot] = null;
				}
				
				if (moduleSlot > slot)
				{
					Renderer.resourceKeys[moduleSlot] = -1;
					Renderer.resourceValues[moduleSlot] = null;
				}
			}
		}
		
		// The slot itself is always marked free at the end.
		Renderer.resourceKeys[slot] = -1;
		Renderer.resourceValues[slot] = null;
	}

	private static int findFreeSlot()
	{
		// Returns the lowest free slot, or -1 when the table is full.
		for (int i = 0; i < Renderer.resourceKeys.length; i++)
		{
			if (Renderer.resourceKeys[i] == -1 && Renderer.resourceValues[i] == null)
			{
				return i;
			}
		}
		
		return -1;
	}

	public static byte[] loadBytes(int resourceId)
	{
		ByteReader data = ResourceUtil.openReader(resourceId);
		// After the header comes a 4-byte little-endian count, then the values.
		ResourceUtil.skipHeader(data);
		int count = (data.data[data.pos++] & 255) + ((data.data[data.pos++] & 255) << 8) + ((data.data[data.pos++] & 255) << 16) + ((data.data[data.pos++] & 255) << 24);
		byte[] result = ResourceUtil.readBytes(data, count);
		data.data = null;
		return result;
	}

	public static short[] loadShorts(int resourceId)
	{
		ByteReader data = ResourceUtil.openReader(resourceId);
		ResourceUtil.skipHeader(data);
		int count = (data.data[data.pos++] & 255) + ((data.data[data.pos++] & 255) << 8) + ((data.data[data.pos++] & 255) << 16) + ((data.data[data.pos++] & 255) << 24);
		short[] values = new short[count];
		
		for (int i = 0; i < count; i++)
		{
			// Each short is two little-endian bytes.
			values[i] = (short)(data.data[data.pos++] & 255);
			values[i] += (short)((data.data[data.pos++] & 255) << 8);
		}
		
		data.data = null;
		return values;
	}

	public static int[] loadInts(int resourceId)
	{
		ByteReader data = ResourceUtil.openReader(resourceId);
		ResourceUtil.skipHeader(data);
		int count = (data.data[data.pos++] & 255) + ((data.data[data.pos++] & 255) << 8) + ((data.data[data.pos++] & 255) << 16) + ((data.data[data.pos++] & 255) << 24);
		int[] values = new int[count];
		
		for (int i = 0; i < count; i++)
		{
			// Each int is four little-endian bytes.
			values[i] = data.data[data.pos++] & 255;
			values[i] += (data.data[data.pos++] & 255) << 8;
			values[i] += (data.data[data.pos++] & 255) << 16;
			values[i] += (data.data[data.pos++] & 255) << 24;
		}
		
		data.data = null;
		return values;
	}

	// Reads 16 RGB colours; entry 0 is stored without its alpha byte.
	private static byte[] loadPalette(int resourceId)
	{
		ByteReader data = ResourceUtil.openReader(resourceId);
		ResourceUtil.skipHeader(data);
		// 48 bytes are 16 RGB triples.
		byte[] raw = ResourceUtil.readBytes(data, 48);
		byte[] palette = new byte[48];
		ResourceUtil.setPaletteEntry(palette, 0, (0xff000000 | (raw[0] & 255) << 16 | (raw[1] & 255) << 8 | raw[2] & 255) & 0xffffff);
		
		for (int i = 1; i < 16; i++)
		{
			ResourceUtil.setPaletteEntry(palette, i, 0xff000000 | (raw[i * 3] & 255) << 16 | (raw[i * 3 + 1] & 255) << 8 | raw[i * 3 + 2] & 255);
		}
		
		data.data = null;
		return palette;
	}

	private static byte[] loadRawBytes(int resourceId)
	{
		ByteReader data = ResourceUtil.openReader(resourceId);
		
		// Skips a fixed 7-byte header and reads the rest, the length less those 7 bytes.
		for (int i = 0; i < 7; i++)
		{
			data.pos++;
		}
		
		byte[] result = ResourceUtil.readBytes(data, ResourceUtil.readLength(data) - 7);
		data.data = null;
		return result;
	}

	// Byte 0 is the size of the char table (0 = plain text follows), byte 1 the index width,
	// bytes 2-3 the char count; each char is either a set bit plus a fixed-width table index
	// or a unary-coded index.
	private static char[] decompressText(byte[] compressed, int length)
	{
		char[] text;
		int end;
		int pos = 0;
		// Byte 0 is already consumed as the table size.
		pos++;
		byte tableSize = compressed[0];
		
		if (tableSize == 0)
		{
			// Plain text copies bytes 1 to length-1 into text[0] to text[length-2]; text[length-1]
			// keeps its initial '\0' and ends the text.
			text = new char[length + 1];
			
			for (int i = 0; i < length - 1; i++)
			{
				text[i] = (char)(compressed[pos++] & 255);
			}
			
			end = length;
		}
		else
		{
			byte indexBits = compressed[1];
			int high = (compressed[2] & 255) << 8;
			int count = high + (compressed[3] & 255);
			text = new char[count + 1];
			ResourceUtil.initBits(compressed);
			// The bit stream starts after the 4 header bytes and the char table.
			ResourceUtil.bitPos = (4 + tableSize) << 3;
			
			int i;
			
			for (i = 0; i < count; i++)
			{
				int index;
				
				// A 1 bit is followed by an indexBits-wide index; a 0 bit is followed by zeros
				// ended by a 1, and the zero count is the index. Bits 0, 0, 0, 1 give index 2; the
				// zero count stops at indexBits.
				if (ResourceUtil.readBits(1) != 0)
				{
					index = ResourceUtil.readBits(indexBits);
				}
				else
				{
					int j = 0;
					
					while (j < indexBits && ResourceUtil.readBits(1) == 0)
					{
						j++;
					}
					
					index = j;
				}
				
				// The index picks a char from the table at byte 4.
				text[i] = (char)(compressed[4 + index] & 255);
			}
			
			end = i;
		}
		
		// The appended '\0' is what lets computeLines find the last line.
		text[end] = '\0';
		return text;
	}

	public static void resetLayers()
	{
		// Drops references without releasing images; clearLayerData releases them.
		Renderer.layerData = null;
		Renderer.tileLayers = null;
		Renderer.layerImages = null;
		Renderer.mapBytes = null;
		Renderer.collisionRects = null;
		Renderer.cellFlags = null;
		Renderer.sectionCount = 0;
		Renderer.collisionCount = 0;
		Renderer.readOffset = 0;
		// -1 marks "no hit" for the collision results.
		Renderer.firstTileHit = -1;
		Renderer.firstEventHit = -1;
		Renderer.firstZoneHit = -1;
		Renderer.transparentIndex = -1;
		Renderer.fallbackIndex = -1;
	}

	public static void unloadLayers()
	{
		Renderer.clearLayerData();
	}

	public static void clearLayerData()
	{
		Renderer.collisionRects = null;
		Renderer.collisionCount = 0;
		Renderer.mapBytes = null;
		Renderer.cellFlags = null;
		
		if (Renderer.cachedObjects != null)
		{
			for (int i = 0; i < Renderer.cachedObjects.length; i++)
			{
				Renderer.cachedObjects[i] = null;
			}
		}
		
		Renderer.cachedObjects = null;
		if (Renderer.layerImages != null)
		{
			// Releases both images of each layer, two entries at a time.
			for (int i = 0; i < Renderer.layerImages.length; i += 2)
			{
				for (int j = 0; j < 2; j++)
				{
					ResourceUtil.releaseImage(Renderer.layerImages[i + j]);
					Renderer.layerImages[i + j] = null;
				}
			}
			
			Renderer.layerImages = null;
		}
		
		if (Renderer.tileLayers != null)
		{
			for (int i = 0; i < Renderer.tileLayers.length; i++)
			{
				if (Renderer.tileLayers[i] != null)
				{
					// Layers are released through ResourceUtil before being dropped.
					ResourceUtil.releaseLayer(Renderer.tileLayers[i]);
				}
				
				Renderer.tileLayers[i] = null;
			}
			
			Renderer.tileLayers = null;
		}
		
		Renderer.layerData = null;
		Renderer.sectionCount = 0;
	}

	public static void setLayerPosition(int layer, int width, int height)
	{
		// Despite the name, this sets the view size; only layer 0 is limited to the map's pixel
		// size.
		int base = 19 * layer;
		
		if (layer == 0)
		{
			if (width > Renderer.layerData[base + 4])
			{
				width = Renderer.layerData[base + 4];
			}
			
			if (height > Renderer.layerData[base + 5])
			{
				height = Renderer.layerData[base + 5];
			}
		}
		
		Renderer.layerData[base + 12] = width;
		Renderer.layerData[base + 13] = height;
		// Maximum scroll is map size minus view size: a 640-pixel map with a 240 view can scroll
		// 400.
		Renderer.layerData[base + 8] = Renderer.layerData[base + 4] - Renderer.layerData[base + 12];
		Renderer.layerData[base + 9] = Renderer.layerData[base + 5] - Renderer.layerData[base + 13];
	}

	public static void placeLayer(int layer, int x, int y, boolean topLeft, boolean clamp)
	{
		int base = layer * 19;
		int index = layer * 1;
		// With topLeft false, x and y are the view centre: 300 with a 240 view gives 180.
		Renderer.layerData[base + 10] = x;
		Renderer.layerData[base + 11] = y;
		
		if (!topLeft)
		{
			Renderer.layerData[base + 10] -= Renderer.layerData[base + 12] >> 1;
			Renderer.layerData[base + 11] -= Renderer.layerData[base + 13] >> 1;
		}
		
		// Clamping keeps the scroll within 0 to the maximum computed by setLayerPosition.
		if (clamp)
		{
			int[] values;
			int slot;
			int value;
			
			if (Renderer.layerData[base + 10] < 0)
			{
				values = Renderer.layerData;
				slot = base + 10;
				value = 0;
				values[slot] = value;
			}
			else if (Renderer.layerData[base + 10] > Renderer.layerData[base + 8])
			{
				values = Renderer.layerData;
				slot = base + 10;
				value = Renderer.layerData[base + 8];
				values[slot] = value;
			}
			
			int[] valuesY;
			int slotY;
			int valueY;
			
			if (Renderer.layerData[base + 11] < 0)
			{
				valuesY = Renderer.layerData;
				slotY = base + 11;
				valueY = 0;
				valuesY[slotY] = valueY;
			}
			else if (Renderer.layerData[base + 11] > Renderer.layerData[base + 9])
			{
				valuesY = Renderer.layerData;
				slotY = base + 11;
				valueY = Renderer.layerData[base + 9];
				valuesY[slotY] = valueY;
			}
		}
		
		// The final scroll and view size are pushed to the TileLayer.
		ResourceUtil.setLayerBounds(Renderer.tileLayers[index], Renderer.layerData[base + 10], Renderer.layerData[base + 11], Renderer.layerData[base + 12], Renderer.layerData[base + 13]);
	}

	public static void drawLayer(int layer, Graphics g, int x, int y, boolean center)
	{
		int base = layer * 19;
		
		if (center)
		{
			// Centres a view of the layer's width inside the given width: 240 with a 200 view
			// gives (240 - 200) >> 1 = 20.
			x = x - Renderer.layerData[base + 12] >> 1;
			y = y - Renderer.layerData[base + 13] >> 1;
		}
		
		ResourceUtil.drawLayer(Renderer.tileLayers[layer * 1], g, x, y);
	}

	static int layerDeltaX(int layer, int x)
	{
		// Converts a map coordinate into one relative to the layer's scroll.
		return x - Renderer.layerData[19 * layer + 10];
	}

	static int layerDeltaY(int layer, int y)
	{
		return y - Renderer.layerData[19 * layer + 11];
	}

	static int toLayerFixedX(int layer, int x)
	{
		// Works on 24.8 fixed point; the fraction is dropped before the scroll is taken off: 18.5
		// pixels with scroll 10 gives 8 << 8.
		return (x >> 8) - Renderer.layerData[19 * layer + 10] << 8;
	}

	static int toLayerFixedY(int layer, int y)
	{
		return (y >> 8) - Renderer.layerData[19 * layer + 11] << 8;
	}

	static int snapToTileX(int layer, int x)
	{
		int tileWidth = Renderer.layerData[19 * layer + 6];
		// Returns the centre of the tile holding x, in 24.8 fixed point: tile 16 and x at 37
		// pixels gives 32 + 8 = 40 pixels.
		return (x >> 8) / tileWidth * tileWidth + (tileWidth >> 1) << 8;
	}

	static int snapToTileY(int layer, int y)
	{
		int tileHeight = Renderer.layerData[19 * layer + 7];
		return (y >> 8) / tileHeight * tileHeight + (tileHeight >> 1) << 8;
	}

	// Loads the map one chunk per call; returns false when done or on error.
	public static boolean loadLayerFile(int resourceId, int createMode, int paletteId)
	{
		// Returns true while the caller should call again; each call after the first handles one
		// chunk.
		boolean ownsSource = false;
		byte[] palette = null;
		int layer;
		int offset;
		
		if (Renderer.mapBytes == null)
		{
			// A null mapBytes starts a new load: the whole file is read and its header parsed.
			Renderer.transparentIndex = -1;
			Renderer.fallbackIndex = -1;
			ByteReader data;
			
			if ((data = ResourceUtil.openReader(resourceId)) == null)
			{
				return false;
			}
			
			Renderer.mapBytes = ResourceUtil.readBytes(data, ResourceUtil.readLength(data));
			data.data = null;
			layer = 0;
			offset = 0;
			Renderer.readOffset = 0;
			int tag = Renderer.readInt(Renderer.mapBytes, 0);
			offset += 4;
			// After the 4-byte tag another 4 bytes are skipped.
			offset += 4;
			
			// A file without the expected tag is dropped and loading stops.
			if (tag != 1280920903)
			{
				Renderer.mapBytes = null;
				return false;
			}
			
			int headerFlags = Renderer.mapBytes[offset++] & 255;
			Renderer.sectionCount = Renderer.mapBytes[offset++] & 255;
			
			// Header flag 1 adds a 2-byte big-endian index and flag 2 a 1-byte index.
			if ((headerFlags & 1) != 0)
			{
				Renderer.transparentIndex = (Renderer.mapBytes[offset] & 255) << 8 | Renderer.mapBytes[offset + 1] & 255;
				offset += 2;
			}
			
			if ((headerFlags & 2) != 0)
			{
				Renderer.fallbackIndex = Renderer.mapBytes[offset++] & 255;
			}
			
			// A map with no layers ends at once.
			if (Renderer.sectionCount == 0)
			{
				Renderer.mapBytes = null;
				return false;
			}
			
			Renderer.tileLayers = new TileLayer[Renderer.sectionCount * 1];
			Renderer.layerImages = new ImageHolder[Renderer.sectionCount * 2];
			Renderer.layerData = new int[Renderer.sectionCount * 19];
		}
		else
		{
			// Later calls resume at the saved layer and offset.
			offset = Renderer.readOffset & 65535;
			layer = Renderer.readOffset >> 16;
		}
		
		int tag = Renderer.readInt(Renderer.mapBytes, offset);
		
		// The end tag frees the file and ends loading.
		if (tag == 1162757152)
		{
			Renderer.mapBytes = null;
			return false;
		}
		
		// A layer chunk: 4-byte tag, 4-byte length counted from the tag, flag byte, 2-byte frame
		// id, image id, then an optional 2-byte palette id.
		if (tag == 1279351122)
		{
			int chunkEnd = offset + Renderer.readInt(Renderer.mapBytes, offset + 4);
			offset += 8;
			int layerFlags = Renderer.mapBytes[offset++] & 255;
			int frameId = (Renderer.mapBytes[offset] & 255) << 8 | Renderer.mapBytes[offset + 1] & 255;
			offset += 2;
			int imageId = Renderer.mapBytes[offset++] & 255;
			ImageHolder imageHolder = ResourceUtil.loadImage(imageId);
			
			// Layer flag 1 means a palette id follows; a caller's palette overrides it, but those
			// 2 bytes are still skipped.
			if ((layerFlags & 1) == 0 && paletteId == -1)
			{
				Renderer.layerImages[layer * 2] = imageHolder;
			}
			else
			{
				int usedPalette = paletteId != -1 ? paletteId : (Renderer.mapBytes[offset] & 255) << 8 | Renderer.mapBytes[offset + 1] & 255;
				
				if ((layerFlags & 1) != 0)
				{
					offset += 2;
				}
				
				palette = Renderer.loadPalette(usedPalette);
				Renderer.layerImages[layer * 2] = ResourceUtil.createImage(imageHolder, palette, createMode);
				ownsSource = true;
			}
			
			// A frame that fails to load clears every layer and ends loading.
			if (!Renderer.loadLayerFrame(layer, frameId, Renderer.layerImages[layer * 2]))
			{
				Renderer.clearLayerData();
				Renderer.mapBytes = null;
				return false;
			}
			
			// When the frame set layer bit 2 and no palette was used, a second image is built from
			// the image's source data.
			if ((Renderer.layerData[layer * 19 + 0] & 2) != 0 && palette == null)
			{
				byte[] sourceData = ResourceUtil.loadData(imageHolder.source);
				Renderer.layerImages[layer * 2 + 1] = ResourceUtil.createImage(imageHolder, sourceData, createMode);
			}
			
			// Only a recoloured copy replaces the source, so only then is the source released.
			if (ownsSource)
			{
				ResourceUtil.releaseImage(imageHolder);
			}
			
			// Keeps the image id in the layer's slot 17.
			Renderer.layerData[layer * 19 + 17] = imageId;
			
			// Sub-chunks: a collision chunk is parsed, others are skipped by their length at
			// offset + 4.
			while (offset < chunkEnd)
			{
				if (Renderer.readInt(Renderer.mapBytes, offset) == 1515146821)
				{
					offset = Renderer.readCollisionRects(layer, Renderer.mapBytes, offset);
					continue;
				}
				
				offset += Renderer.readInt(Renderer.mapBytes, offset + 4);
			}
			
			// Only layer chunks move to the next layer.
			layer++;
		}
		else
		{
			// Chunks of any other tag are skipped whole.
			offset += Renderer.readInt(Renderer.mapBytes, offset + 4);
		}
		
		// Saves the next layer and offset for the following call.
		Renderer.readOffset = (layer << 16) | (offset & 65535);
		return true;
	}

	private static boolean loadLayerFrame(int layer, int frameId, ImageHolder image)
	{
		int base = layer * 19;
		int index = layer * 1;
		ByteReader data = ResourceUtil.openReader(frameId);
		byte[] frame = ResourceUtil.readBytes(data, ResourceUtil.readLength(data));
		data.data = null;
		int offset = 0;
		
		// A frame without the expected tag returns false, which aborts the map load.
		if (Renderer.readInt(frame, 0) != 1347174745)
		{
			return false;
		}
		
		offset += 8;
		// After 8 header bytes come columns, rows, attribute bit width, frame flags, tile width,
		// tile height and one extra byte; the tile bytes start at 15.
		int columns = frame[8] & 255;
		int rows = frame[9] & 255;
		byte attrBits = frame[10];
		int frameFlags = frame[11] & 255;
		int tileWidth = frame[12] & 255;
		int tileHeight = frame[13] & 255;
		int extra = frame[14] & 255;
		offset += 7;
		Renderer.layerData[base + 18] = extra;
		
		// Frame flag 1 stores tile sizes as powers of two: 4 means 16.
		if ((frameFlags & 1) != 0)
		{
			tileWidth = 1 << tileWidth;
			tileHeight = 1 << tileHeight;
		}
		
		Renderer.layerData[base + 1] = columns;
		Renderer.layerData[base + 2] = rows;
		Renderer.layerData[base + 6] = tileWidth;
		Renderer.layerData[base + 7] = tileHeight;
		Renderer.layerData[base + 3] = columns * rows;
		Renderer.layerData[base + 4] = columns * tileWidth;
		Renderer.layerData[base + 5] = rows * tileHeight;
		// Tiles per image row is used to pick tiles from the layer image.
		Renderer.layerData[base + 14] = image.images[0].getWidth() / tileWidth;
		Renderer.layerData[base + 16] = 0;
		Renderer.layerData[base + 10] = 0;
		Renderer.layerData[base + 11] = 0;
		Renderer.tileLayers[index] = new TileLayer(columns, rows, image, tileWidth, tileHeight);
		int altBit;
		int skipBit;
		
		// Frame flag 4: attribute bits 1 and 2 are flips, the alternate bit is 4 and the skip bit
		// 8; otherwise alternate 1 and skip 2.
		if ((frameFlags & 4) != 0)
		{
			Renderer.layerData[base + 0] |= 4;
			altBit = 4;
			skipBit = 8;
		}
		else
		{
			altBit = 1;
			skipBit = 2;
		}
		
		// Without frame flag 2 there is no alternate bit and the skip bit becomes 1.
		if ((frameFlags & 2) != 0)
		{
			Renderer.layerData[base + 0] |= 2;
		}
		else
		{
			skipBit = 1;
		}
		
		ResourceUtil.initBits(frame);
		// Attribute bits are packed after the tile bytes, one group per cell.
		ResourceUtil.bitPos = (15 + columns * rows) * 8;
		
		for (int i = 0; i < rows; i++)
		{
			for (int j = 0; j < columns; j++)
			{
				// Tile numbers are stored one lower than used.
				int tile = 1 + (frame[offset++] & 255);
				int attrs = 0;
				
				if (attrBits != 0)
				{
					int bits = ResourceUtil.readBits(attrBits);
					
					// With frame flag 8, a cell whose skip bit is set is left unset; its tile byte
					// was already consumed.
					if ((frameFlags & 8) != 0 && (bits & skipBit) != 0)
					{
						continue;
					}
					
					if ((frameFlags & 4) != 0)
					{
						// Bit 1 gives attribute 2 and bit 2 attribute 1, the same values
						// drawSpriteRun uses for horizontal and vertical flips.
						if ((bits & 1) != 0)
						{
							attrs = 2;
						}
						
						if ((bits & 2) != 0)
						{
							attrs |= 1;
						}
					}
					
					// The alternate bit becomes attribute 8.
					if ((frameFlags & 2) != 0 && (bits & altBit) != 0)
					{
						attrs |= 8;
					}
				}
				
				ResourceUtil.setTileAttrs(Renderer.tileLayers[index], j, i, tile, attrs, false);
			}
		}
		
		// Releases the bit reader's buffer.
		ResourceUtil.initBits(null);
		return true;
	}

	// Each rect takes 5 shorts: type and id, left, top, right, bottom (coordinates stored halved).
	private static int readCollisionRects(int layer, byte[] data, int offset)
	{
		if (Renderer.readInt(data, offset) != 1515146821)
		{
			return offset;
		}
		
		// After an 8-byte tag and length comes a one-byte count; a count of 0 leaves the previous
		// rectangles in place.
		offset += 8;
		Renderer.collisionCount = data[offset++] & 255;
		
		if (Renderer.collisionCount == 0)
		{
			return offset;
		}
		
		// Layer bit 1 records that this layer has collision rectangles.
		Renderer.layerData[layer * 19 + 0] |= 1;
		Renderer.collisionRects = new short[Renderer.collisionCount * 5];
		int i = 0;
		int index = 0;
		
		while (i < Renderer.collisionCount)
		{
			// Big-endian shorts; the first keeps type and id as stored.
			Renderer.collisionRects[index] = (short)((data[offset] & 255) << 8 | data[offset + 1] & 255);
			offset += 2;
			Renderer.collisionRects[index + 1] = (short)(((data[offset] & 255) << 8 | data[offset + 1] & 255) << 1);
			offset += 2;
			Renderer.collisionRects[index + 2] = (short)(((data[offset] & 255) << 8 | data[offset + 1] & 255) << 1);
			offset += 2;
			// Width and height are single halved bytes added to left and top: left 10 and width 5
			// give 20 to 30.
			Renderer.collisionRects[index + 3] = (short)(Renderer.collisionRects[index + 1] + ((data[offset++] & 255) << 1));
			Renderer.collisionRects[index + 4] = (short)(Renderer.collisionRects[index + 2] + ((data[offset++] & 255) << 1));
			i++;
			index += 5;
		}
		
		return offset;
	}

	static int countCollisions(int left, int top, int right, int bottom)
	{
		int rectIndex = 0;
		// Box coordinates come in 24.8 fixed point and are compared in pixels.
		int boxLeft = left >> 8;
		int boxRight = right >> 8;
		int boxTop = top >> 8;
		int boxBottom = bottom >> 8;
		int offset = 0;
		Renderer.firstTileHit = -1;
		Renderer.firstEventHit = -1;
		Renderer.firstZoneHit = -1;
		int result = 0;
		
		while (rectIndex < Renderer.collisionCount)
		{
			// The top three bits of the first short are the type; the low 13 bits the id.
			int type = Renderer.collisionRects[offset] & 57344;
			
			// These types are skipped here; buildCollisionGrid uses type 0 and 8192.
			if (type == 0 || type == 8192 || type == 57344 || type == 32768)
			{
				offset += 5;
			}
			else
			{
				int id = Renderer.collisionRects[offset++] & 8191;
				int rectLeft = Renderer.collisionRects[offset++];
				int rectTop = Renderer.collisionRects[offset++];
				int rectRight = Renderer.collisionRects[offset++];
				int rectBottom = Renderer.collisionRects[offset++];
				
				// Edges are inclusive, so boxes that only touch count as hits.
				if (boxRight >= rectLeft && boxBottom >= rectTop && boxLeft <= rectRight && boxTop <= rectBottom)
				{
					switch (type)
					{
					case 16384:
						// Only the first tile hit counts, and rects with id bit 4096 never do; the
						// result packs the rect index into the high 16 bits and the id into the
						// low 16.
						if (Renderer.firstTileHit == -1 && (id & 4096) == 0)
						{
							Renderer.firstTileHit = (rectIndex & 65535) << 16 | (id & 65535) << 0;
							result++;
						}
						break;
					case 24576:
						if (Renderer.firstEventHit == -1)
						{
							Renderer.firstEventHit = id;
							result++;
						}
						break;
					case 40960:
						if (Renderer.firstZoneHit == -1)
						{
							Renderer.firstZoneHit = (rectIndex << 16) | (id & 65535);
							result++;
						}
						break;
					default:
						break;
					}
				}
			}
			
			rectIndex++;
		}
		
		// Returns how many of the three kinds were hit, 0 to 3.
		return result;
	}

	static boolean buildCollisionGrid(int layer)
	{
		int base = 19 * layer;
		Renderer.cellFlags = new byte[Renderer.layerData[base + 3]];
		
		for (int i = 0; i < Renderer.cellFlags.length; i++)
		{
			// Every cell starts as class 1.
			Renderer.cellFlags[i] = 1;
		}
		
		int value = 0;
		int type = 0;
		
		// Later passes overwrite earlier ones: pass 0 paints type 0 rects 0, pass 1 paints type
		// 8192 rects 1 or 3, pass 2 repaints type 0 rects with bit 4096 as 4, pass 3 paints type
		// 49152 rects with bit 4096 as 2.
		for (int pass = 0; pass < 4; pass++)
		{
			switch (pass)
			{
			case 0:
				type = 0;
				value = 0;
				break;
			case 1:
				type = 8192;
				value = 1;
				break;
			case 2:
				type = 0;
				value = 4;
				break;
			case 3:
				type = 49152;
				value = 2;
				break;
			default:
				break;
			}
			
			int offset = 0;
			
			for (int k = 0; k < Renderer.collisionCount; k++)
			{
				if ((Renderer.collisionRects[offset] & 57344) == type)
				{
					if (pass != 2 || (Renderer.collisionRects[offset] & 4096) != 0)
					{
						if (pass != 3 || (Renderer.collisionRects[offset] & 4096) != 0)
						{
							if (pass == 1)
							{
								// Bit 0 of the first short chooses class 3 instead of 1.
								value = ((Renderer.collisionRects[offset] & 1) == 0) ? 1 : 3;
							}
							
							int id = Renderer.collisionRects[offset++] & 8191;
							
							if (pass == 3)
							{
								// Pass 3 keeps class 2 in the low bits and stores id bits 6-11 in
								// bits 2-7.
								value = (value & 3) | (((id & 4032) >> 6) << 2);
							}
							
							// Start cells round down and end cells round to the nearest tile,
							// exclusive: tile 16 and left 20, right 60 cover columns 1 to 3.
							int startCol = Renderer.collisionRects[offset++] / Renderer.layerData[base + 6];
							int startRow = Renderer.collisionRects[offset++] / Renderer.layerData[base + 7];
							int endCol = (Renderer.collisionRects[offset++] + (Renderer.layerData[base + 6] >> 1)) / Renderer.layerData[base + 6];
							int endRow = (Renderer.collisionRects[offset++] + (Renderer.layerData[base + 7] >> 1)) / Renderer.layerData[base + 7];
							
							// Cells are limited to the grid size; no lower limit is applied.
							if (startCol > Renderer.layerData[base + 1])
							{
								startCol = Renderer.layerData[base + 1];
							}
							
							if (endCol > Renderer.layerData[base + 1])
							{
								endCol = Renderer.layerData[base + 1];
							}
							
							if (startRow > Renderer.layerData[base + 2])
							{
								startRow = Renderer.layerData[base + 2];
							}
							
							if (endRow > Renderer.layerData[base + 2])
							{
								endRow = Renderer.layerData[base + 2];
							}
							
							for (int row = startRow; row < endRow; row++)
							{
								int rowStart = row * Renderer.layerData[base + 1];
								
								for (int col = startCol; col < endCol; col++)
								{
									Renderer.cellFlags[rowStart + col] = (byte)value;
								}
							}
						}
						else
						{
							offset += 5;
						}
					}
					else
					{
						offset += 5;
					}
				}
				else
				{
					offset += 5;
				}
			}
		}
		
		// Always returns true.
		return true;
	}

	static void setCell(int layer, int x, int y, byte value)
	{
		int base = 19 * layer;
		// Coordinates are 24.8 fixed point; cells outside the grid are ignored.
		int col = x >> 8;
		int row = y >> 8;
		col /= Renderer.layerData[base + 6];
		row /= Renderer.layerData[base + 7];
		
		if (col < 0 || col >= Renderer.layerData[base + 1] || row < 0 || row >= Renderer.layerData[base + 2])
		{
			return;
		}
		
		Renderer.cellFlags[row * Renderer.layerData[base + 1] + col] = value;
	}

	static int getCellFlags(int layer, int x, int y)
	{
		int base = 19 * layer;
		int col = x >> 8;
		int row = y >> 8;
		col /= Renderer.layerData[base + 6];
		row /= Renderer.layerData[base + 7];
		
		if (col < 0 || col >= Renderer.layerData[base + 1] || row < 0 || row >= Renderer.layerData[base + 2])
		{
			// Outside the map the class reads as 1.
			return 1;
		}
		
		// Only the low two bits are the class, so the value 4 from pass 2 reads as 0.
		return Renderer.cellFlags[row * Renderer.layerData[base + 1] + col] & 3;
	}

	// Clears bit 16 for a blocked own cell and bits 1, 4, 2, 8 for blocked cells above, below, right and left.
	static int cellNeighborMask(int layer, int x, int y, boolean blockSpecial)
	{
		int mask = -1;
		int base = 19 * layer;
		int col = x >> 8;
		int row = y >> 8;
		col /= Renderer.layerData[base + 6];
		row /= Renderer.layerData[base + 7];
		
		if (col < Renderer.layerData[base + 1] && row < Renderer.layerData[base + 2])
		{
			int cell = row * Renderer.layerData[base + 1] + col;
			
			// Class 0 always counts as blocked and class 3 only when blockSpecial is set; a
			// blocked own cell gives -17 (bit 16 cleared).
			if ((Renderer.cellFlags[cell] & 3) == 0 || ((Renderer.cellFlags[cell] & 3) == 3 && blockSpecial))
			{
				mask = -17;
			}
		}
		
		if (--row >= 0)
		{
			int cell = row * Renderer.layerData[base + 1] + col;
			
			if ((Renderer.cellFlags[cell] & 3) == 0 || ((Renderer.cellFlags[cell] & 3) == 3 && blockSpecial))
			{
				// A blocked cell above clears bit 1: mask -1 becomes -2.
				mask &= ~1;
			}
		}
		
		// Steps from the row above to the row below.
		row += 2;
		
		if (row < Renderer.layerData[base + 2])
		{
			int cell = row * Renderer.layerData[base + 1] + col;
			
			if ((Renderer.cellFlags[cell] & 3) == 0 || ((Renderer.cellFlags[cell] & 3) == 3 && blockSpecial))
			{
				mask &= ~4;
			}
		}
		
		// Back to the own row for the right-hand neighbour.
		row--;
		col++;
		
		if (row >= 0 && col < Renderer.layerData[base + 1])
		{
			int cell = row * Renderer.layerData[base + 1] + col;
			
			if ((Renderer.cellFlags[cell] & 3) == 0 || ((Renderer.cellFlags[cell] & 3) == 3 && blockSpecial))
			{
				mask &= ~2;
			}
		}
		
		// Steps from the right neighbour to the left one.
		col -= 2;
		
		if (row >= 0 && col >= 0 && col < Renderer.layerData[base + 1])
		{
			int cell = row * Renderer.layerData[base + 1] + col;
			
			if ((Renderer.cellFlags[cell] & 3) == 0 || ((Renderer.cellFlags[cell] & 3) == 3 && blockSpecial))
			{
				mask &= ~8;
			}
		}
		
		return mask;
	}
}
