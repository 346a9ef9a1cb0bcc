import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Platform services: resources read from the jar, images and palettes,
 * the bit reader, the sine table, key mapping, tile layers and sound.
 *
 * Every resource is packaged as /res/&lt;id&gt;, images as /res/&lt;id&gt;.png
 * and sounds as /res/&lt;id&gt;.wav.
 */
final class ResourceUtil
{
    static Canvas canvas;
    /** Config ints (resource 296): [0] sound on (1) or off (0). */
    static int[] config;
    static int mode;
    static Random random = new Random();
    private static int[] sineTable;

    static byte[] bitBuffer;
    /** Bit index of the next bit readBits reads. */
    static int bitPos;

    /** The music Player and the last effect Player, with the effect's sound id. */
    static Player music, effect;
    static int effectId;
    /** True while a Player is being started. */
    static boolean busy;

    static void setup(MIDlet app, int width, int height, int iconWidth, int iconHeight, int iconRows)
    {
        Renderer.screenWidth = width;
        Renderer.screenHeight = height;
        sineTable = new int[256];
        for (int i = 0; i < 256; i++)
            sineTable[i] = (int) Math.floor(Math.sin(Math.PI * i / 128) * 65536 + 0.5);
    }

    static void setData(int[] config, Object unusedA, Object unusedB)
    {
        ResourceUtil.config = config;
    }

    static void setMode(int mode)
    {
        ResourceUtil.mode = mode;
    }

    static void clear()
    {
        // Both Players are closed before the references are dropped.
        stopSound(true);
        stopSound(false);
        canvas = null;
        config = null;
        bitBuffer = null;
    }

    /** Maps a device key to a game action or a digit code for Renderer.setKeyFlag. */
    static int mapKey(Canvas c, int keyCode)
    {
        // Digits other than 2, 4, 6 and 8, plus # and *, keep their key code. Other keys become a
        // game action when they map to one.
        if (keyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_STAR
                || (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 && keyCode != Canvas.KEY_NUM2
                && keyCode != Canvas.KEY_NUM4 && keyCode != Canvas.KEY_NUM6 && keyCode != Canvas.KEY_NUM8))
            return keyCode;
        try
        {
            // getGameAction throws IllegalArgumentException for a code that is not a key; the raw
            // code is returned then.
            int action = c.getGameAction(keyCode);
            if (action == Canvas.UP || action == Canvas.DOWN || action == Canvas.LEFT || action == Canvas.RIGHT
                    || action == Canvas.FIRE)
                return action;
        }
        catch (IllegalArgumentException ignored)
        {
        }
        return keyCode;
    }

    /** Sound is off. */
    static boolean isSoundOff()
    {
        // No config, or a zero first entry, means sound is off.
        return config == null || config.length == 0 || config[0] == 0;
    }

    static boolean isBusy()
    {
        return busy;
    }

    /** Sine of angle (256 to a full turn) in 16.16 fixed point. */
    static int sin(int angle)
    {
        return sineTable[angle & 255];
    }

    private static byte[] readResource(String name)
    {
        InputStream in = ResourceUtil.class.getResourceAsStream(name);
        if (in == null)
            return null;
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Reads until read returns -1 at the end. A missing resource or a failed read gives
            // null.
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            in.close();
            return out.toByteArray();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /** A reader over resource id, or null when there is no such resource. */
    static ByteReader openReader(int id)
    {
        byte[] data = readResource("/res/" + id);
        return data == null ? null : new ByteReader(data);
    }

    static byte[] readBytes(ByteReader r, int n)
    {
        byte[] result = new byte[n];
        System.arraycopy(r.data, r.pos, result, 0, n);
        r.pos += n;
        return result;
    }

    /** Reads a 4-byte little-endian length. */
    static int readLength(ByteReader r)
    {
        int length = Renderer.readInt(r.data, r.pos);
        r.pos += 4;
        return length;
    }

    /** Skips the 7-byte header of a typed resource. */
    static void skipHeader(ByteReader r)
    {
        r.pos += 7;
    }

    static void initBits(byte[] buffer)
    {
        bitBuffer = buffer;
        bitPos = 0;
    }

    /** Reads n bits, most significant first. */
    static int readBits(int n)
    {
        int value = 0;
        for (int i = 0; i < n; i++, bitPos++)
            value = value << 1 | (bitBuffer[bitPos >> 3] >> (7 - (bitPos & 7)) & 1);
        return value;
    }

    /** The PNG bytes of image resource source. */
    static byte[] loadData(int source)
    {
        return readResource("/res/" + source + ".png");
    }

    static ImageHolder loadImage(int id)
    {
        byte[] png = loadData(id);
        if (png == null)
            return null;
        ImageHolder holder = new ImageHolder();
        holder.images[0] = Image.createImage(png, 0, png.length);
        holder.source = id;
        return holder;
    }

    static void releaseImage(ImageHolder holder)
    {
        if (holder != null)
            holder.images = new Image[2];
    }

    /**
     * With a 48-byte palette: a new image, src recoloured with the palette
     * (colour 0 stays transparent). With any other bytes, the PNG source data
     * of src: its alternate image, which also goes into src.images[1].
     */
    static ImageHolder createImage(ImageHolder src, byte[] bytes, int mode)
    {
        ImageHolder holder = new ImageHolder();
        // Only a 48-byte array is taken as a palette, i.e. 16 RGB entries.
        if (bytes.length == 48)
        {
            byte[] png = loadData(src.source);
            // Chunks start after the 8-byte signature: length, type, data, CRC.
            for (int pos = 8; pos + 8 <= png.length; )
            {
                // PNG chunk lengths are big-endian.
                int length = (png[pos] & 255) << 24 | (png[pos + 1] & 255) << 16 | (png[pos + 2] & 255) << 8 | png[pos + 3] & 255;
                if (png[pos + 4] == 'P' && png[pos + 5] == 'L' && png[pos + 6] == 'T' && png[pos + 7] == 'E')
                {
                    // Copies at most 48 bytes, or fewer when the PLTE chunk is shorter.
                    System.arraycopy(bytes, 0, png, pos + 8, Math.min(48, length));
                    // This is the PNG CRC-32 over chunk type and data, starting at -1 and inverted
                    // at the end. It must match the new palette bytes.
                    int crc = -1;
                    for (int i = pos + 4; i < pos + 8 + length; i++)
                    {
                        crc ^= png[i] & 255;
                        for (int k = 0; k < 8; k++)
                            crc = (crc >>> 1) ^ (0xEDB88320 & -(crc & 1));
                    }
                    crc = ~crc;
                    for (int i = 0; i < 4; i++)
                        png[pos + 8 + length + i] = (byte) (crc >> (24 - 8 * i));
                    break;
                }
                // Skips length, type and CRC (12 bytes) plus the data: a 48-byte chunk advances
                // 60.
                pos += 12 + length;
            }
            holder.images[0] = Image.createImage(png, 0, png.length);
        }
        else
        {
            // src and the returned holder share the new alternate image.
            holder.images[0] = src.images[1] = Image.createImage(bytes, 0, bytes.length);
            holder.source = src.source;
        }
        return holder;
    }

    /** Stores the RGB of argb as entry index of a 16-entry palette. */
    static void setPaletteEntry(byte[] palette, int index, int argb)
    {
        // Entry i takes bytes 3i..3i+2 and alpha is dropped; index 2 writes bytes 6, 7 and 8.
        palette[index * 3] = (byte) (argb >> 16);
        palette[index * 3 + 1] = (byte) (argb >> 8);
        palette[index * 3 + 2] = (byte) argb;
    }

    static void setTileAttrs(TileLayer t, int col, int row, int tile, int attrs, boolean unused)
    {
        // Cells are stored row-major; attrs keep only the low 8 bits.
        t.cells[row * t.columns + col] = tile;
        t.attrs[row * t.columns + col] = (byte) attrs;
    }

    static void setLayerBounds(TileLayer t, int x, int y, int width, int height)
    {
        t.viewX = x;
        t.viewY = y;
        t.viewWidth = width;
        t.viewHeight = height;
    }

    static void drawLayer(TileLayer t, Graphics g, int x, int y)
    {
        t.paint(g, x, y);
    }

    static void releaseLayer(TileLayer t)
    {
        t.cells = null;
        t.attrs = null;
        t.tiles = null;
    }

    /**
     * Plays sound resource id: as music, looping and replacing the music,
     * or as an effect. Nothing plays while sound is off.
     */
    static void play(int id, boolean asMusic)
    {
        if (isSoundOff())
            return;
        busy = true;
        try
        {
            // The same effect again rewinds its Player instead of reading the file anew.
            if (!asMusic && effect != null && id == effectId)
            {
                // The same effect again starts over on its own Player.
                effect.stop();
                effect.setMediaTime(0);
                effect.start();
            }
            else
            {
                byte[] wav = readResource("/res/" + id + ".wav");
                // The old sound of the same kind stops before the new Player is made. A missing or
                // unplayable file therefore still silences it.
                stopSound(asMusic);
                Player player = Manager.createPlayer(new java.io.ByteArrayInputStream(wav), "audio/x-wav");
                player.addPlayerListener((GameCanvas) canvas);
                player.realize();
                if (asMusic)
                {
                    // A loop count of -1 repeats the music until it is stopped.
                    player.setLoopCount(-1);
                    music = player;
                }
                else
                {
                    effect = player;
                    effectId = id;
                }
                player.start();
            }
        }
        catch (Exception noSound)
        {
        }
        // Reached after any exception too, so busy never stays set.
        busy = false;
    }

    /** Stops and frees the music, or the last effect. */
    static void stopSound(boolean stopMusic)
    {
        // close frees the Player. Clearing the field makes the next play read the file again.
        Player player = stopMusic ? music : effect;
        if (player != null)
            player.close();
        if (stopMusic)
            music = null;
        else
            effect = null;
    }
}
