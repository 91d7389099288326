package com.ea.game;

import java.util.ArrayList;
import java.util.List;

import org.microemu.app.Headless;

/** Test helper: boots MicroEmulator headless once, as the phone the game runs on. */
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
}
