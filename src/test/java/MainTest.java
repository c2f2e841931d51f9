/*
 * Drives the Main MIDlet through MicroEmulator's headless host and checks its settings form, its
 * vibration form and how its commands behave. Before each test, launch starts the MIDlet and swaps
 * the emulator's static device for a proxy that records vibrate durations from this MIDlet's
 * worker thread. Tests fill the two text fields and press commands through the display, as the
 * soft keys would. Because forms appear and the worker runs on other threads, the tests then wait
 * by polling or sleeping.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.ui.CommandUI;

// Runs the MIDlet in MicroEmulator's headless host and presses its commands as the soft keys do.
public class MainTest {

    /**
     * A Vector, because the proxy adds from the worker thread while the test thread reads the
     * list.
     */
    final List<Integer> vibrations = new Vector<Integer>();
    Main main;

    @Before
    public void launch() throws Exception {
        // Set before Headless.main so that the emulator opens no AWT window.
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "Main"});
        main = (Main) MIDletBridge.getCurrentMIDlet();
        // The emulator's device can't vibrate, so a wrapper records this MIDlet's vibrate calls;
        // the workers of earlier tests' MIDlets never end.
        final Device device = DeviceFactory.getDevice();
        // The field is static, so set(null, ...) replaces it for every later getDevice call.
        Field field = DeviceFactory.class.getDeclaredField("device");
        field.setAccessible(true);
        // The proxy implements only Device and passes every call on to the device it wraps, which
        // may itself be an earlier test's proxy.
        field.set(null, Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class},
                (proxy, method, args) -> {
                    // The check reads main.thread at call time, so vibrations from other MIDlets'
                    // workers are not counted here.
                    if (method.getName().equals("vibrate") && Thread.currentThread() == main.thread) {
                        vibrations.add((Integer) args[0]);
                    }
                    return method.invoke(device, args);
                }));
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    // Display.setCurrent shows its form later, on the emulator's event thread.
    Displayable shown(Displayable expected) throws InterruptedException {
        // Polls at most 100 times at 20 ms, so it gives up after about 2 seconds. It then returns
        // whatever is current, which lets assertSame report the wrong form.
        for (int i = 0; i < 100 && display().getCurrent() != expected; i++) {
            Thread.sleep(20);
        }
        return display().getCurrent();
    }

    void press(Command command, Displayable displayable) {
        display().commandAction(command, displayable);
    }

    void settings(String time, String delay) {
        main.tm.setString(time);
        main.dl.setString(delay);
        press(main.ok, main.set);
    }

    @Test
    public void launchShowsSettingsWithOnes() throws Exception {
        assertSame(main.set, shown(main.set));
        assertEquals("1", main.tm.getString());
        assertEquals("1", main.dl.getString());
        // The platform pauses and resumes the MIDlet; it goes on with the same worker and forms.
        Thread thread = main.thread;
        // A second startApp must reuse the existing worker instead of starting another.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        assertSame(thread, main.thread);
    }

    @Test
    public void okTakesSettingsAndShowsVibrationForm() throws Exception {
        settings("", "40"); // a cleared field keeps the value in force
        assertSame(main.form, shown(main.form));
        assertEquals(1, main.time);
        assertEquals("1", main.tm.getString());
        assertEquals(40, main.delay);
        settings("250", "60");
        assertEquals(250, main.time);
        assertEquals(60, main.delay);
    }

    @Test
    public void startVibratesAgainAndAgainAndShowsStop() throws Exception {
        settings("200", "100");
        // With a 200 ms vibration and a 100 ms delay, 1.5 s after start allows several cycles, so
        // at least 2 calls are expected.
        Thread.sleep(1500); // as a user reads the form; the idle worker loop gets compiled meanwhile
        press(main.start, main.form);
        Thread.sleep(1500);
        // A snapshot, because the worker may keep appending while the loop checks the values.
        List<Integer> calls = new ArrayList<Integer>(vibrations);
        assertTrue(calls.size() >= 2);
        for (int time : calls) {
            assertEquals(200, time);
        }
        List<Command> shown = new ArrayList<Command>();
        // The UI holds CommandUI wrappers, so each one is unwrapped to compare it with the
        // MIDlet's Command fields.
        for (Object command : display().getCurrentUI().getCommandsUI()) {
            shown.add(((CommandUI) command).getCommand());
        }
        assertTrue(shown.contains(main.stop));
        assertFalse(shown.contains(main.start));
    }

    void vibrateThenPress(Command command) throws Exception {
        settings("100", "100");
        press(main.start, main.form);
        Thread.sleep(500);
        assertTrue(vibrations.size() > 0);
        press(command, main.form);
        // The 300 ms lets a cycle already under way finish. In the next 500 ms, a loop still
        // running at 100 ms + 100 ms would add calls.
        Thread.sleep(300);
        int calls = vibrations.size();
        Thread.sleep(500);
        assertEquals(calls, vibrations.size());
    }

    @Test
    public void stopEndsVibration() throws Exception {
        vibrateThenPress(main.stop);
    }

    @Test
    public void backEndsVibrationAndShowsSettings() throws Exception {
        vibrateThenPress(main.back);
        assertSame(main.set, shown(main.set));
    }

    @Test
    public void exitDestroysMidlet() {
        press(main.exit, main.set);
        // After exit, the bridge no longer reports this MIDlet as current.
        assertNotSame(main, MIDletBridge.getCurrentMIDlet());
    }
}
