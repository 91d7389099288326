package com.ea.game;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Test helper: boots MicroEmulator headless once, as the phone the game runs on, and drives the
 * canvas as a player's keys do. Each test class runs in a JVM of its own (pom.xml).
 */
public final class TestEmulator {
    private static boolean started;

    private TestEmulator() {
    }

    public static synchronized void init() {
        if (started) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system"});
        started = true;
    }

    /** A private field of the game, opened for a test. */
    static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Presses and releases a key on the canvas and waits until its loop has taken both. */
    static void key(int code) throws Exception {
        Resources.instance.keyPressed(code);
        Resources.instance.keyReleased(code);
        for (int i = 0; i < 200 && field(Resources.class, "queueSize").getInt(null) > 0; i++) {
            Thread.sleep(5);
        }
        Thread.sleep(60);
    }

    /** Quit, the pause menu's last item, as the keys reach it; back on the exhibition screen. */
    static void quitMatch() throws Exception {
        key(-7);
        waitScreen(3);
        for (int i = 0; i < 6; i++) {
            key(Canvas.KEY_NUM8);
        }
        key(Canvas.KEY_NUM5);
        waitScreen(2);
    }

    /** Quit from the pause menu, then back to the main menu; the kept match is dropped. */
    static void leaveMatch() throws Exception {
        quitMatch();
        NumberCodec.deleteRecord(SeasonDatabase.getFileName(0));
        key(-8);
        waitScreen(4);
    }

    /** A season or playoff game of the team, won or lost, as the period screen enters a played one. */
    static void recordGame(int game, int team, boolean won) {
        int[] record = SeasonDatabase.readSeasonRecord(game);
        SeasonDatabase.setCurrentIndex(game);
        int[][][] box = new int[2][][];
        for (int side = 0; side < 2; side++) {
            SquadData data = SeasonDatabase.getTeam(record[5 - side]);
            box[side] = new int[data.playerCount][18];
            for (int j = 0; j < data.playerCount; j++) {
                SeasonDatabase.resetStats(data.playerIndices[j], box[side][j]);
            }
        }
        boolean first = (record[5] == team) == won;
        SeasonDatabase.saveTables(first ? 90 : 80, first ? 80 : 90, box[0], box[1]);
        SeasonDatabase.applySavedTables();
    }

    static void waitScreen(int id) throws Exception {
        for (int i = 0; i < 2000 && GameFlow.screenId != id; i++) {
            Thread.sleep(10);
        }
        assertEquals(id, GameFlow.screenId);
    }
}
