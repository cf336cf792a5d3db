/*
 * Boots the Main MIDlet in headless MicroEmulator before each test, waits for its playlist screen,
 * and destroys it afterwards. Each test drives the MIDlet the way the emulator would, by firing
 * its private Command fields and pressing keys through the DisplayAccess. It then reads private
 * state such as player and surahID by reflection. Playback, end of media and key handling finish
 * on other threads, so every check that depends on them polls through waitFor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Boots Main in MicroEmulator as the host does and drives it through the emulator's display. */
public class MainTest {

    private Main main;
    private DisplayAccess display;

    @Before
    public void boot() throws InterruptedException {
        // Set before booting so the emulator can run without a display.
        System.setProperty("java.awt.headless", "true");
        // The system class loader loads Main, so it is the same class this test refers to and the
        // cast below succeeds.
        Headless.main(new String[] {"--appclassloader", "system", "Main"});
        main = (Main) MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess(main).getDisplayAccess();
        // Booting can return before the playlist is current, so wait for it.
        waitFor(() -> display.getCurrent() == main.playlist);
    }

    @After
    public void shutDown() {
        // Releases the MIDlet and its player so nothing carries into the next test.
        main.destroyApp(true);
    }

    @Test
    public void startListsSuratWithExitAndPlayAndExitEndsTheMidlet() throws Exception {
        assertSame(main.playlist, display.getCurrent());
        assertEquals("Surat", main.playlist.getTitle());
        assertEquals(labels("Exit", "Play"), commands());
        fire(main, "exitCmd");
        // Once the exit command ends the MIDlet, the emulator no longer reports it as current.
        assertNotSame(main, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void listShowsTheSurahsOfConfig() {
        assertEquals(37, main.playlist.size());
        assertEquals("An-Naba", main.playlist.getString(0));
        assertEquals("An-Nas", main.playlist.getString(36));
    }

    @Test
    public void playStartsTheSelectedFileAtTheSharedLevelAndOffersStopAndVolume() throws Exception {
        // The selected index plus 78 gives the surah: 27 + 78 = 105.
        main.playlist.setSelectedIndex(27, true);
        fire(main, "play");
        assertEquals(105, field(main, "surahID"));
        assertEquals(Player.STARTED, player().getState());
        // 60 is the level the MIDlet holds before any key press, and it is applied to each new
        // player.
        assertEquals(60, level(player()));
        assertEquals(labels("Stop", "Volume Control"), commands());
    }

    @Test
    public void theNextFileStartsByItselfAndAfter114Comes78() throws Exception {
        // Index 35 is surah 113. When it ends, 114 must start on its own and then wrap round to
        // 78.
        main.playlist.setSelectedIndex(35, true);
        fire(main, "play");
        Player first = player();
        waitForPlaying(114);
        assertEquals(Player.CLOSED, first.getState());
        waitForPlaying(78);
        assertEquals(60, level(player()));
    }

    @Test
    public void stopClosesThePlayerAndBringsBackPlayAndExit() throws Exception {
        main.playlist.setSelectedIndex(0, true);
        fire(main, "play");
        Player playing = player();
        assertEquals(78, field(main, "surahID"));
        // Selecting a list entry while a file plays must neither replace nor restart the player.
        display.commandAction(List.SELECT_COMMAND, main.playlist);
        assertSame(playing, player());
        assertEquals(Player.STARTED, playing.getState());
        fire(main, "stop");
        assertEquals(Player.CLOSED, playing.getState());
        assertEquals(labels("Exit", "Play"), commands());
        // getDuration is in microseconds. This waits out the whole stopped file plus 300 ms to
        // show that no late end of media brings a player back.
        Thread.sleep(playing.getDuration() / 1000 + 300);
        assertNull(field(main, "player"));
        assertEquals(78, field(main, "surahID"));
        fire(main, "play");
        Player again = player();
        // An END_OF_MEDIA from the closed earlier player must be ignored, so the new player keeps
        // playing.
        main.playerUpdate(playing, PlayerListener.END_OF_MEDIA, null);
        assertSame(again, player());
        assertEquals(Player.STARTED, again.getState());
    }

    @Test
    public void volumeKeysStepBy20Within0To100FillTheBarsAndReachTheFilePlayingNow() throws Exception {
        main.playlist.setSelectedIndex(0, true);
        fire(main, "play");
        fire(main, "volume");
        waitFor(() -> display.getCurrent() instanceof Volume);
        Volume screen = (Volume) display.getCurrent();
        // From 60, right presses step up by 20 and stay at 100. Left presses step down and stay at
        // 0.
        int[] rights = {80, 100, 100};
        for (int level : rights) {
            press(screen, Canvas.RIGHT, level);
        }
        int[] lefts = {80, 60, 40, 20, 0, 0};
        for (int level : lefts) {
            press(screen, Canvas.LEFT, level);
        }
        // Waits for surah 78 to end on its own. The next player must take the shared level 0, and
        // a later press must reach it.
        waitForPlaying(79);
        Player next = player();
        assertEquals(0, level(next));
        press(screen, Canvas.RIGHT, 20);
        assertEquals(20, level(next));
        fire(screen, "back");
        waitFor(() -> display.getCurrent() == main.playlist);
    }

    /** Presses a key on the Volume screen and checks the level and the filled bars it leads to. */
    private void press(Volume screen, int gameAction, int level) throws Exception {
        // getKeyCode turns the game action into the key code a real key press would send.
        display.keyPressed(screen.getKeyCode(gameAction));
        waitFor(() -> {
            Player playing = player();
            // The level must match both the MIDlet's shared field and the player now playing.
            return main.volumeLevel == level && playing != null && level(playing) == level;
        });
        Image image = Image.createImage(screen.getWidth(), screen.getHeight());
        screen.paint(image.getGraphics());
        int[] pixel = new int[1];
        int filled = 0;
        for (int bar = 0; bar < 5; bar++) {
            // Bars are 14% of the width with 5% gaps, and each sample is 2 px inside a bar and 2
            // px above 90% of the height. With a width of 100, bar 1 samples x = 14 + 10 + 2 = 26.
            int x = bar * (14 * screen.getWidth() / 100) + (bar + 1) * (5 * screen.getWidth() / 100) + 2;
            image.getRGB(pixel, 0, 1, x, 9 * (screen.getHeight() / 10) - 2, 1, 1);
            // Alpha is masked off before comparing with the fill colour.
            if ((pixel[0] & 0xffffff) == 0x00ff64) {
                filled++;
            }
        }
        // Each 20 levels fill one bar, so a level of 60 fills 3 bars.
        assertEquals(level / 20, filled);
    }

    /** Waits until the file of the given surah has been made and started. */
    private void waitForPlaying(int surahID) throws InterruptedException {
        // The reflected surahID arrives boxed, so the comparison uses equals.
        waitFor(() -> field(main, "surahID").equals(surahID) && player() != null && player().getState() == Player.STARTED);
    }

    private static int level(Player player) {
        return ((VolumeControl) player.getControl("VolumeControl")).getLevel();
    }

    private Player player() {
        return (Player) field(main, "player");
    }

    private Set commands() throws Exception {
        // getCommands is not public in the emulator's Displayable, so it is reached by reflection.
        // It returns a Vector of the screen's commands.
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        Set labels = new HashSet();
        for (Object command : (Vector) getCommands.invoke(display.getCurrent())) {
            labels.add(((Command) command).getLabel());
        }
        return labels;
    }

    private static Set labels(String... labels) {
        return new HashSet(Arrays.asList(labels));
    }

    /** Fires a command the way the emulator does on a soft key. */
    private void fire(Object owner, String command) throws Exception {
        // The command is delivered with the current screen, as a soft key press would deliver it.
        display.commandAction((Command) field(owner, command), display.getCurrent());
    }

    private static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            // Reflection failures become test failures.
            throw new AssertionError(e);
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 300 times at 10 ms each, about 3 s in all. The assert checks once more, so a
        // condition that turns true at the last poll still passes.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
