/*
 * Boots the MIDlet once with sound on and four settings preset, then drives it with emulated key
 * presses from the main menu. The tests cover the dialog over a match, help paging and the sound
 * and vibration options. All tests share the MIDlet's static state, so each ends back at the main
 * menu (screen 4) or leaves its match. Changes to a running match are made while holding
 * Resources' paint lock, read by reflection, so they do not interleave with code that takes the
 * same lock.
 */
package com.ea.game;

import static com.ea.game.TestEmulator.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * The dialogs over a match, the help pages and the sound options, reached with the keys from the
 * main menu of a game started with sound.
 */
public class JobsTest {
    /**
     * Keys 5, 2, 8 and 6 serve as fire and directions, while BACK is the canvas's negative code
     * -8.
     */
    private static final int FIRE = Canvas.KEY_NUM5, UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8,
            RIGHT = Canvas.KEY_NUM6, BACK = -8;
    private static Object lock;

    @BeforeClass
    public static void boot() throws Exception {
        TestEmulator.init();
        new NBAMIDlet().startApp();
        lock = field(Resources.class, "paintLock").get(null);
        // Settings 3, 6 and 7 start at 1. Setting 11 at 0 keeps hint dialogs off until a test
        // turns it on.
        Resources.setSetting(3, 1);
        Resources.setSetting(6, 1);
        Resources.setSetting(7, 1);
        Resources.setSetting(11, 0);
        waitScreen(0);
        // Sound on.
        key(FIRE);
        waitScreen(4);
    }

    /** An exhibition of the first two teams, from the main menu. */
    private static void startMatch() throws Exception {
        key(FIRE);
        waitScreen(2);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        // Polls for up to 30 s in 10 ms steps until a game exists, has finished loading and
        // GameFlow is no longer active.
        for (int i = 0; i < 3000 && (Resources.getGame() == null || GameEngine.isLoading() || GameFlow.isActive()); i++) {
            Thread.sleep(10);
        }
        assertFalse(GameEngine.isLoading());
    }

    @Test
    public void medalDialogHoldsTheMatchUntilAKeyClosesIt() throws Exception {
        // Setting 11 at 1 lets a dialog open over this match. It goes back to 0 once the dialog is
        // open, so later matches start without one.
        Resources.setSetting(11, 1);
        startMatch();
        for (int i = 0; i < 2000 && !GameFlow.isDialogOpen(); i++) {
            Thread.sleep(10);
        }
        assertTrue(GameFlow.isDialogOpen());
        Resources.setSetting(11, 0);
        int held = GameEngine.getTime();
        Thread.sleep(300);
        // The match clock must stand still while the dialog is open, then move again once FIRE
        // closes it.
        assertEquals(held, GameEngine.getTime());
        key(FIRE);
        assertFalse(GameFlow.isDialogOpen());
        Thread.sleep(300);
        assertTrue(GameEngine.getTime() > held);
        leaveMatch();
    }

    @Test
    public void helpPagesTurnWithTheKeys() throws Exception {
        for (int i = 0; i < 4; i++) {
            key(DOWN);
        }
        key(FIRE);
        waitScreen(11);
        TextLayout page = (TextLayout) field(GameFlow.class, "page").get(null);
        // The help pager must hold the very same TextLayout that GameFlow keeps, so the page index
        // read here is the one on screen.
        assertSame(page, field(ListPanel.class, "model").get(field(GameFlow.class, "pager").get(null)));
        assertEquals(0, page.getPageIndex());
        key(DOWN);
        assertEquals(1, page.getPageIndex());
        key(UP);
        assertEquals(0, page.getPageIndex());
        key(FIRE);
        waitScreen(4);
    }

    @Test
    public void optionsSwitchMusicEffectsAndVibration() throws Exception {
        // Music starts on its own thread, so poll for up to 3 s before requiring it to play.
        for (int i = 0; i < 300 && !NumberCodec.isPlaying(Resources.musicId); i++) {
            Thread.sleep(10);
        }
        assertTrue(NumberCodec.isPlaying(Resources.musicId));
        // Vibration, music and effects off, in the options screen.
        key(DOWN);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        waitScreen(6);
        // Moving down the options list, the three RIGHT presses change the options at rows 2, 5
        // and 6.
        key(DOWN);
        key(DOWN);
        key(RIGHT);
        key(DOWN);
        key(DOWN);
        key(DOWN);
        key(RIGHT);
        key(DOWN);
        key(RIGHT);
        key(BACK);
        waitScreen(4);
        // The menu's music timer runs out with nothing played.
        Thread.sleep(800);
        assertFalse(NumberCodec.isPlaying(Resources.musicId));

        startMatch();
        final Device phone = DeviceFactory.getDevice();
        final int[] buzz = new int[1];
        Field device = field(DeviceFactory.class, "device");
        // Wraps the emulator's device in a proxy that adds each vibrate duration to buzz and
        // passes every call on to the real device. The finally block puts the real device back.
        device.set(null, Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("vibrate")) {
                            buzz[0] += ((Integer) args[0]).intValue();
                        }
                        return method.invoke(phone, args);
                    }
                }));
        try {
            synchronized (lock) {
                // The emulator plays no AMR, so the period whistle's slot gets the title music.
                NumberCodec.unloadSound(51);
                NumberCodec.loadSound(2347, 51, 0);
                Ball ball = GameEngine.getBall();
                for (int on = 0; on < 2; on++) {
                    Resources.setSetting(3, on);
                    Resources.setSetting(7, on);
                    // A dunk, then the whistle of a new period.
                    ball.gainPossession(GameEngine.getSquadAt(on).getUnit(0), true, GameEngine.getTime(), 0);
                    ball.shootBall(GameEngine.getTime(), 0);
                    GameEngine.startNextPeriod();
                    // buzz accumulates over both passes: 0 ms with both settings off, then 1000 ms
                    // in total once they are on. Slot 51 plays only in the second pass.
                    assertEquals(on * 1000, buzz[0]);
                    assertEquals(on == 1, NumberCodec.isPlaying(51));
                }
                // Unloads slot 51 again so the title music loaded into it does not remain for
                // later tests.
                NumberCodec.unloadSound(51);
            }
        } finally {
            device.set(null, phone);
        }
        leaveMatch();
    }
}
