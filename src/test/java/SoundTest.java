/*
 * Checks music, vibration and a sound effect on one running game, in name order. Before play
 * begins, the start hook wraps MicroEmulator's current Device in a dynamic proxy, so each vibrate
 * call is recorded and still handed on. Reflection reads a player's private listener list to check
 * that the game canvas is registered on it. Test b needs the walker from the new game, and test c
 * lowers the energy so that the next hit defeats the hero.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** Music, vibration and a sound effect, in this order on one running game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest
{
    /**
     * A Vector, whose methods are synchronized, because the proxy adds from the game's threads
     * while the test thread reads.
     */
    static final Vector<Integer> vibrations = new Vector<>();

    @BeforeClass
    public static void start() throws Exception
    {
        Game.start();
        // The phone's vibrator: every call is recorded, then handed to the emulated device.
        Device device = DeviceFactory.getDevice();
        // Calls other than vibrate go straight through to the original device with the same
        // arguments.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("vibrate"))
                        vibrations.add((Integer) args[0]);
                    return method.invoke(device, args);
                }));
        Game.play();
    }

    static boolean listensToCanvas(Player player) throws Exception
    {
        // getDeclaredField searches only the player's own class; if that class does not declare
        // vListeners, the test fails with NoSuchFieldException.
        Field listeners = player.getClass().getDeclaredField("vListeners");
        listeners.setAccessible(true);
        return ((Vector<?>) listeners.get(player)).contains(GameCanvas.instance);
    }

    @Test
    public void a_theMapsMusicPlaysAndHashRestartsIt() throws Exception
    {
        Player music = ResourceUtil.music;
        assertNotNull(music);
        assertTrue(listensToCanvas(music));
        Game.press(Canvas.KEY_POUND);
        Game.frames(2);
        // After the pound key a different Player object is current.
        assertNotSame(music, ResourceUtil.music);
        assertNotNull(ResourceUtil.music);
    }

    @Test
    public void b_damageVibratesWhileSaveModeBitZeroIsSet() throws Exception
    {
        assertEquals(1, GameScreen.saveMode & 1);
        Creature walker = Game.unit(1, 0);
        Game.awaitHit(walker);
        // Duration 1000 must be among the vibrations recorded for that hit.
        assertTrue(vibrations.contains(1000));
        // Clearing saveMode turns bit 0 off, and the list is emptied so that only the second hit's
        // calls count.
        GameScreen.saveMode = 0;
        vibrations.clear();
        Game.awaitHit(walker);
        assertTrue(vibrations.isEmpty());
    }

    @Test
    public void c_aSoundEffectStartsAPlayerWhoseEndReachesTheCanvas() throws Exception
    {
        // Energy 1 makes the next hit defeat the hero.
        Renderer.writeShort(GameScreen.saveData, 2, (short) 1);
        ResourceUtil.stopSound(false);
        Game.awaitHit(Game.unit(1, 0));
        // The defeated hero's landing plays effect 244.
        Game.waitFor(() -> ResourceUtil.effect != null, 5000);
        Player effect = ResourceUtil.effect;
        // An array, so that the listener lambda can set the flag from the player's thread.
        boolean[] ended = new boolean[1];
        effect.addPlayerListener((player, event, data) -> ended[0] |= event == PlayerListener.END_OF_MEDIA);
        assertTrue(listensToCanvas(effect));
        Game.waitFor(() -> ended[0], 5000);
    }
}
