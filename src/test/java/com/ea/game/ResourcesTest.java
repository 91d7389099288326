/*
 * Tests the canvas class's settings store, its key queue and the start-up error alert. One
 * Resources is built directly on the emulator's display rather than through startApp. The private
 * loadSettings is called by reflection; it returns true when the stored record was read and false
 * when it fell back to defaults.
 */
package com.ea.game;

import static com.ea.game.TestEmulator.*;
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourcesTest {
    private static Resources canvas;

    @BeforeClass
    public static void boot() throws Exception {
        TestEmulator.init();
        NumberCodec.initialize();
        NBAMIDlet midlet = new NBAMIDlet();
        canvas = new Resources(midlet, Display.getDisplay(midlet));
        // Loaded once here, so the class starts from the stored settings.
        loadSettings();
    }

    private static boolean loadSettings() throws Exception {
        Method method = Resources.class.getDeclaredMethod("loadSettings");
        method.setAccessible(true);
        return ((Boolean) method.invoke(canvas)).booleanValue();
    }

    @Test
    public void settingsAreWrittenAndReadBack() throws Exception {
        Resources.setSetting(4, 2);
        assertTrue(Resources.saveSettings());
        // The value is reset in memory so the 2 asserted after loading can only have come from the
        // stored record.
        Resources.setSetting(4, 0);
        assertTrue(loadSettings());
        assertEquals(2, Resources.getOption(4));
    }

    @Test
    public void wrongVersionFallsBackToDefaults() throws Exception {
        Resources.setSetting(4, 2);
        Resources.saveSettings();
        byte[] data = NumberCodec.readRecord("settings.dat", 1);
        // Byte 7 of record 1 is changed, which the test treats as the version. Loading must then
        // fail and set option 4 back to its default, 1.
        data[7]++;
        NumberCodec.writeRecord("settings.dat", 1, data);
        assertFalse(loadSettings());
        assertEquals(1, Resources.getOption(4));
    }

    @Test
    public void fullKeyQueueDropsNewEventAndReleaseIsMarked() throws Exception {
        Resources.clearKeyQueue();
        // Sixteen releases of NUM2 fill the queue, and the 17th, NUM8, must be dropped. Each kept
        // entry is NUM2's mapped code with the sign bit set, which marks a release.
        for (int i = 0; i < 17; i++) {
            canvas.keyReleased(i < 16 ? Resources.KEY_NUM2 : Resources.KEY_NUM8);
        }
        int[] codes = (int[]) field(Resources.class, "keyCodes").get(null);
        assertEquals(16, field(Resources.class, "queueSize").getInt(null));
        for (int i = 0; i < 16; i++) {
            assertEquals(NumberCodec.mapKey(Resources.KEY_NUM2) | Integer.MIN_VALUE, codes[i]);
        }
        Resources.clearKeyQueue();
    }

    @Test
    public void startUpFailureShowsErrorAlertWithCode() throws Exception {
        // An empty data bank 0 already in the buffer: the season database cannot be read.
        field(NumberCodec.class, "dataBuffer").set(null, new byte[55000]);
        field(NumberCodec.class, "currentBank").setInt(null, 0);
        NBAMIDlet app = new NBAMIDlet();
        app.startApp();
        // Set back to -1 once startApp has started with the empty bank.
        field(NumberCodec.class, "currentBank").setInt(null, -1);
        Display display = Display.getDisplay(app);
        // Waits up to 2 s for the alert, which must have the title "Error (1)" and an error text
        // starting "onStart ".
        for (int i = 0; i < 200 && !(display.getCurrent() instanceof Alert); i++) {
            Thread.sleep(10);
        }
        assertEquals("Error (1)", ((Alert) display.getCurrent()).getTitle());
        assertTrue(app.errorText.startsWith("onStart "));
    }
}
