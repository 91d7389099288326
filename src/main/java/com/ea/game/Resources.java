/*
 * Holds the program's shared state behind one full-screen canvas, with a background thread that
 * updates and draws each frame. initialize loads settings, fonts and language names on the
 * caller's thread, then starts run, which loops until stopped. Each pass of run handles pause and
 * resume requests, drains the key queue that keyPressed and keyReleased fill from the UI thread,
 * advances the music delay timer, and then updates GameFlow, the GameEngine or the loading steps.
 * It then draws through a ClipGraphics under paintLock. startGame or loadGame creates the engine,
 * and restoreGame then either resets the match or reads back the saved record.
 */
package com.ea.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.ImageDecoder;
import unnamed.TextBuffer;

/**
 * The constructor stores the newest object in the static instance, which the static helpers use
 * for repaint and engine creation.
 */
public final class Resources extends GameCanvas implements Runnable {
   private static Display display;
   public static NBAMIDlet midlet;
   public static final int DEFAULT_WIDTH = 320;
   public static final int DEFAULT_HEIGHT = 240;
   public static int width;
   public static int height;
   /**
    * Set when the loop resumes from a pause. The next key press on a visible menu with no game
    * clears it and restarts the music timer.
    */
   private static boolean resumePending = false;
   public static Resources instance;
   /**
    * Only the loop thread changes this. While it is true and no request is pending, the loop
    * sleeps 10 ms per pass, and key presses are not queued.
    */
   private static boolean paused;
   /**
    * Written from UI callbacks and read by the loop. The loop handles a hide before a show in the
    * same pass, and the hide branch skips the rest of that pass.
    */
   private static boolean hidePending;
   private static boolean showPending;
   /**
    * Set by shutdown. The loop ends at its next check.
    */
   public static boolean stopped;
   /**
    * Serialises the loop's update and drawing with paint, which the platform calls on its own
    * thread.
    */
   private static Object paintLock = new Object();
   /**
    * Created on the first drawn frame at the fixed 320 by 240 size, then rebound rather than
    * rebuilt.
    */
   private static ClipGraphics renderer = null;
   private static Graphics lastGraphics = null;
   /**
    * Blocks a second queued press until a release clears it, so a held or repeating key yields one
    * press event.
    */
   private boolean keyHeld = false;
   /**
    * keyCodes and rawKeys form a 16-slot ring guarded by keyCodes: queueHead is the oldest slot
    * and queueSize the count in use.
    */
   private static int[] keyCodes = new int[16];
   private static int[] rawKeys = new int[16];
   private static int queueHead;
   private static int queueSize;
   private static int languageCount;
   private static TextBuffer[] languageNames;
   /**
    * Advances by one per loading frame from 0. At 13 the loop opens the first screen instead of
    * advancing, and the bar is drawn full.
    */
   private static int loadStep = 0;
   private static int selectedLanguage;
   private static Rect progressBar = new Rect();
   /**
    * Set once music with an id above 0 starts playing. While it is set, restartTimer and
    * scheduleAction do nothing.
    */
   private static boolean waiting = false;
   /**
    * Milliseconds counted toward the music delay: 500 normally, or 3000 when longWait is set after
    * a resume.
    */
   public static int timer = -1;
   private static boolean longWait = false;
   /**
    * Arms the timed music check. restartTimer and scheduleAction set it, and the firing or
    * stopTimer clears it.
    */
   private static boolean checkPending = false;
   /**
    * -1 means no track has been chosen yet, and the loop then draws one with pickMusic.
    */
   public static int musicId = -1;
   /**
    * -1 until the first frame, which then measures a delta of 0.
    */
   private static int lastFrameTime = -1;
   /**
    * Either -1 or the sound id set by scheduleAction. While that sound plays, the music timer does
    * not advance.
    */
   private static int pendingAction = -1;
   /**
    * Nine slots, filled by index 0 to 8 in initialize.
    */
   private static ResourceLoader[] fonts = new ResourceLoader[9];
   private static boolean newGame;
   private static boolean soundOn;
   private static SeasonDatabase saveStore;
   private static GameEngine game;
   private static boolean vibrationOn;
   private static int homeTeam;
   private static int awayTeam;
   private static int side;
   /**
    * Twelve ints saved with the language. Slot 0 must hold 48 for a load to be accepted, slot 6
    * gates the music, and slot 10 is the unlock bitmask.
    */
   private static int[] settings;
   /**
    * 0 at startup. A value above 0 makes startGame reload the season data, and the value also
    * picks the save file name.
    */
   private static int mode;
   /**
    * Caps a frame's delta, so a stall advances the timers by at most 200 ms.
    */
   private static int maxFrameMillis = 200;

   /**
    * Resets the timing fields so the new canvas starts with no music chosen and no frame time.
    * width and height stay at the defaults until sizeChanged.
    */
   public Resources(NBAMIDlet midlet, Display display) {
      // false keeps the key events flowing to keyPressed and keyReleased, which is where the queue
      // is filled.
      super(false);
      Resources.midlet = midlet;
      Resources.display = display;
      instance = this;
      this.setFullScreenMode(true);
      width = DEFAULT_WIDTH;
      height = DEFAULT_HEIGHT;
      timer = -1;
      musicId = -1;
      lastFrameTime = -1;
   }

   /**
    * Startup runs on the caller's thread: reserve buffers, load settings or write defaults, build
    * the fonts and language names, open menu screen 1, and only then start the loop thread, so
    * the loop never sees a half-built table.
    */
   public final void initialize() {
      NumberCodec.ensureDataBuffer(55000);
      NumberCodec.ensureDecodeBuffer(26000);
      byte[] languageData = null;
      // Seeds from the clock so pickMusic's draw is not the same on every run.
      NumberCodec.seedRandom((int)System.currentTimeMillis());
      mode = 0;
      saveStore = new SeasonDatabase();
      // loadSettings reads into this array, so it must exist before the load, and it also leaves
      // valid values if the load fails.
      initDefaultSettings();

      try {
         saveStore.load(instance);
         // A missing or rejected record is replaced at once by the defaults, so the next start
         // finds a valid one.
         if (!loadSettings()) {
            saveSettings();
         }

         ImageDecoder.open(midlet);
         // Resource 6 holds the language table that sets languageCount.
         languageData = NumberCodec.readBytes(6);
         languageCount = ImageDecoder.parseCount(languageData);
         // Each loader is built with its own slot index and stored there. Slot 8 is filled before
         // slot 3.
         fonts[0] = new ResourceLoader(0);
         fonts[0].loadPalettedFont(2334, 2336, 2335, true);
         fonts[1] = new ResourceLoader(1);
         fonts[1].loadPalettedFont(2334, 2337, 2335, true);
         fonts[2] = new ResourceLoader(2);
         fonts[2].loadPalettedFont(2334, 2338, 2335, true);
         fonts[8] = new ResourceLoader(8);
         fonts[8].loadPalettedFont(2334, 2346, 2335, false);
         fonts[3] = new ResourceLoader(3);
         fonts[3].loadFont(2344, 2345, false);
         fonts[4] = new ResourceLoader(4);
         fonts[4].loadFont(2339, 2340, true);
         fonts[5] = new ResourceLoader(5);
         fonts[5].loadPalettedFont(2339, 2341, 2340, true);
         fonts[6] = new ResourceLoader(6);
         fonts[6].loadPalettedFont(2342, 2336, 2343, true);
         fonts[7] = new ResourceLoader(7);
         fonts[7].loadPalettedFont(2342, 2346, 2343, true);
         selectedLanguage = ImageDecoder.clampSelected(selectedLanguage);
         // A negative saved language holds an index as -1-index, so -1 decodes to 0 and -3 to 2. An
         // index at or past languageCount falls back to 0.
         int language = selectedLanguage;
         if (language <= -1) {
            language = -1 - language;
         }

         if (language >= languageCount) {
            language = 0;
         }

         // Every language's name is read once here, so negative text ids can be served from this
         // table without the decoder.
         languageNames = new TextBuffer[languageCount];

         for(byte index = 0; index < languageCount; ++index) {
            languageNames[index] = ImageDecoder.readText(index, 0, null);
         }

         // With at most one language the decoded index becomes the selection, since there is nothing
         // to choose from.
         if (languageCount <= 1) {
            selectedLanguage = language;
         }

         // Loads the text for the decoded index, which can differ from the saved selection.
         ImageDecoder.tryLoad(language);
         ImageDecoder.setMode(1);
         GameFlow.init(this);
         GameFlow.setNextScreen(1);
         // The thread starts last, after GameFlow is initialised and the first screen is queued.
         instance.repaint();
         (new Thread(this)).start();
      } catch (OutOfMemoryError error) {
         midlet.errorText = "onStart " + error.getClass().getName();
         midlet.showError(2);
      } catch (Throwable error) {
         midlet.errorText = "onStart " + error.getClass().getName();
         midlet.showError(1);
      }

   }

   /**
    * Settings are saved first. A failure while saving the game is swallowed, so the sounds are
    * still released and the loop still stops.
    */
   public final void shutdown() {
      saveSettings();

      try {
         if (game != null) {
            saveGame();
         }
      } catch (Throwable error) {
         ;
      }

      NumberCodec.releaseSounds();
      // A duration of 0 is passed to stop any vibration, and it only takes effect while
      // vibrationOn is set.
      vibrate(0);
      stopped = true;
   }

   /**
    * Static counterparts of the show and hide callbacks. Each only sets a flag, and the loop does
    * the work under paintLock.
    */
   public static void requestShow() {
      showPending = true;
   }

   public static void requestHide() {
      hidePending = true;
   }

   public final void hideNotify() {
      hidePending = true;
   }

   public final void showNotify() {
      showPending = true;
   }

   /**
    * Each pass is, in order: pause and resume handling, draining the key queue, frame timing, the
    * music timer, one update step, and then drawing. All steps before drawing run under paintLock.
    */
   public final void run() {
      while(!stopped) {
         if (paused && !showPending && !hidePending) {
            NumberCodec.sleep(10L);
         } else {
            // Covers a hide the platform did not signal: a canvas that is no longer shown is
            // treated as hidden.
            if (!paused && !this.isShown()) {
               hidePending = true;
            }

            synchronized(paintLock) {
               try {
                  if (hidePending) {
                     hidePending = false;
                     // The sounds and the match stop once per pause. continue then skips the
                     // update and drawing for this pass.
                     if (!paused) {
                        paused = true;
                        NumberCodec.stopSound();
                        NumberCodec.stopPlayback();
                        waiting = false;
                        if (game != null) {
                           GameEngine.stopMatch();
                        }
                     }
                     continue;
                  }

                  if (showPending) {
                     showPending = false;
                     if (paused) {
                        paused = false;
                        resumePending = true;
                        // After a resume with a game that is not busy, the music waits the longer
                        // 3000 ms.
                        if (game != null && !GameEngine.isBusy()) {
                           timer = 0;
                           longWait = true;
                        }

                        if (game != null) {
                           GameEngine.resumeMatch();
                        }
                     }
                  }

                  NumberCodec.updateElapsed();

                  // Each entry is taken under the queue lock but handled outside it, so the UI
                  // thread can keep queueing meanwhile.
                  while(true) {
                     int code = 0;
                     int rawKey = 0;
                     synchronized(keyCodes) {
                        if (queueSize > 0) {
                           code = keyCodes[queueHead];
                           rawKey = rawKeys[queueHead];
                           --queueSize;
                           ++queueHead;
                           if (queueHead == 16) {
                              queueHead = 0;
                           }
                        }
                     }

                     // A dequeued press whose mapped code is 0 is dropped and also ends this
                     // frame's drain.
                     if (code == 0) {
                        break;
                     }

                     // the top bit marks a key release
                     if ((code & Integer.MIN_VALUE) == 0) {
                        // The mapped code carries two 16-bit halves, so 0x00030005 gives keyHigh 3
                        // and keyLow 5.
                        int keyHigh = code >> 16 & '\uffff';
                        int keyLow = code & '\uffff';
                        // An active GameFlow takes precedence over the engine. On a press it
                        // receives the raw device code.
                        if (GameFlow.isActive()) {
                           GameFlow.dispatchKeyToPrompt(rawKey);
                        } else if (game != null) {
                           GameEngine.handleKey(keyHigh, keyLow, false);
                        }
                     } else {
                        // Clearing the top bit restores the pressed form, so a release queued as
                        // 0x80030005 splits into 3 and 5.
                        int released = code & Integer.MAX_VALUE;
                        int keyHigh = released >> 16 & '\uffff';
                        int keyLow = released & '\uffff';
                        if (GameFlow.isActive()) {
                           // A release goes to onKeyPressed only when cancelPrompt returns false.
                           if (!GameFlow.cancelPrompt()) {
                              GameFlow.onKeyPressed(keyLow);
                           }
                        } else if (game != null) {
                           GameEngine.handleKeyRelease(keyHigh, keyLow, false);
                        }
                     }
                  }

                  NumberCodec.elapsedMillis();
                  int now = NumberCodec.getElapsed();
                  if (lastFrameTime == -1) {
                     lastFrameTime = now;
                  }

                  int delta = now - lastFrameTime;
                  lastFrameTime = now;
                  // For example, a 1500 ms stall gives a delta of 200.
                  if (delta > maxFrameMillis) {
                     delta = maxFrameMillis;
                  }

                  if (musicId == -1) {
                     musicId = pickMusic();
                  }

                  // The timed check runs only while armed, with sound enabled and nothing waiting.
                  // In every other case waiting is reset to false.
                  if (waiting || !NumberCodec.isSoundEnabledNow() || !checkPending) {
                     waiting = false;
                  } else {
                     boolean canPlay = true;
                     // The timer is held while the engine is busy or its sound is off, or while
                     // the scheduled sound is still playing.
                     if (game != null && (GameEngine.isBusy() || !NumberCodec.isSoundEnabled()) || pendingAction != -1 && NumberCodec.isPlaying(pendingAction)) {
                        canPlay = false;
                     }

                     if (canPlay) {
                        // With 200 ms frames the timer goes 0, 200, 400, 600, and the check fires
                        // on the fourth frame.
                        if (timer < (longWait ? 3000 : 500)) {
                           timer += delta;
                        } else if (timer >= (longWait ? 3000 : 500)) {
                           // Clearing checkPending makes the check fire once per arming.
                           longWait = false;
                           checkPending = false;
                           boolean soundSetting = false;
                           if (settings[6] != 0) {
                              soundSetting = true;
                           }

                           // A track with no loaded sound is drawn again before playing.
                           if (musicId < 0 || !NumberCodec.hasSound(musicId)) {
                              musicId = pickMusic();
                           }

                           // Playback needs setting 6. A loop count of -1 is passed, and only an
                           // id above 0 sets waiting.
                           if (soundSetting && !waiting && timer != -1 && timer >= 500) {
                              if (musicId != -1) {
                                 NumberCodec.playSound(musicId, -1);
                              }

                              if (musicId > 0) {
                                 waiting = true;
                              }
                           }

                           if (settings[6] == 0) {
                              waiting = false;
                           }
                        }
                     }
                  }

                  // Only one update runs per frame: GameFlow if active, otherwise the engine,
                  // otherwise the loading steps.
                  if (GameFlow.isActive()) {
                     GameFlow.onTick(now);
                  } else if (game != null) {
                     game.updateFrame(now);
                  } else if (loadStep == 13) {
                     // A saved language inside 0..languageCount-1 opens screen 0. Any other value,
                     // such as the default -1, opens screen 15 with exitRequested set.
                     if (selectedLanguage >= 0 && selectedLanguage < languageCount) {
                        GameFlow.setNextScreen(0);
                     } else {
                        GameFlow.setNextScreen(15);
                        GameFlow.exitRequested = true;
                     }

                     GameFlow.activate(true);
                  } else {
                     // preload one class per frame while the loading bar is shown
                     try {
                        switch(loadStep) {
                        case 0:
                           Class.forName("com.ea.game.e");
                           break;
                        case 1:
                           Class.forName("com.ea.game.w");
                           break;
                        case 2:
                           Class.forName("com.ea.game.f");
                           break;
                        case 3:
                           Class.forName("com.ea.game.n");
                           break;
                        case 4:
                           Class.forName("com.ea.game.h");
                           break;
                        case 5:
                           Class.forName("com.ea.game.l");
                           break;
                        case 6:
                           Class.forName("com.ea.game.d");
                           break;
                        case 7:
                           Class.forName("com.ea.game.v");
                           break;
                        case 8:
                           Class.forName("com.ea.game.j");
                           break;
                        case 9:
                           Class.forName("com.ea.game.z");
                           break;
                        case 10:
                           Class.forName("com.ea.game.b");
                           break;
                        case 11:
                           Class.forName("com.ea.game.x");
                           break;
                        case 12:
                           Class.forName("com.ea.game.y");
                           break;
                        case 13:
                           Class.forName("com.ea.game.r");
                           break;
                        case 14:
                           Class.forName("com.ea.game.c");
                           break;
                        case 15:
                           Class.forName("com.ea.game.u");
                           break;
                        case 16:
                           Class.forName("com.ea.game.vParticleSystem");
                           break;
                        case 19:
                           Class.forName("com.ea.game.g");
                           break;
                        case 20:
                           Class.forName("com.ea.game.k");
                           break;
                        case 21:
                           Class.forName("com.ea.game.t");
                           break;
                        case 22:
                           Class.forName("com.ea.game.p");
                           break;
                        case 23:
                           Class.forName("com.ea.game.s");
                        }
                     } catch (ClassNotFoundException error) {
                        // A class that cannot be found is ignored, so the step still advances and
                        // the bar keeps filling.
                        ;
                     }

                     ++loadStep;
                  }

                  // Requests a repaint every pass, so the platform copies each drawn frame.
                  instance.repaint();
               } catch (OutOfMemoryError error) {
                  midlet.errorText = "run " + error.getClass().getName();
                  midlet.showError(2);
               } catch (Throwable error) {
                  midlet.errorText = "run " + error.getClass().getName();
                  midlet.showError(1);
               }
            }

            try {
               Graphics graphics = this.getGraphics();

               try {
                  synchronized(paintLock) {
                     // The renderer is rebound when the Graphics object differs from the one it
                     // was made with, or when its height is not the fixed 240.
                     if (renderer == null || lastGraphics != graphics || DEFAULT_HEIGHT != renderer.getHeight()) {
                        if (renderer == null) {
                           lastGraphics = graphics;
                           renderer = new ClipGraphics(graphics, DEFAULT_WIDTH, DEFAULT_HEIGHT);
                        } else {
                           renderer.bind(graphics, DEFAULT_WIDTH, DEFAULT_HEIGHT);
                        }
                     }

                     // Copies the canvas clip so the renderer draws only inside the region the
                     // platform allows.
                     renderer.setClip(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
                     renderer.syncColor();

                     try {
                        ImageDecoder.bind(renderer.getGraphics());
                        if (game != null) {
                           GameEngine.paint(renderer);
                        } else {
                           // With no game, a loading screen is drawn: a background fill, then a
                           // bar 20 px in from each side at half height and 10 px tall. At a width
                           // of 320 the bar is 280 wide at y 120.
                           renderer.fillRect(null, -7829368);
                           progressBar.set(20, height >> 1, width - 40, 10);
                           renderer.fillRect(progressBar, -16777216);
                           // The fill scales by loadStep/13, so at step 6 it is progress*6/13. The step
                           // stops at 13, which draws the bar full.
                           progressBar.width = progressBar.width * loadStep / 13;
                           renderer.fillRect(progressBar, -16167797);
                        }

                        // GameFlow draws on top of whichever of the two was drawn.
                        if (GameFlow.isActive()) {
                           GameFlow.paint(renderer);
                        }
                     } catch (Throwable error) {
                        error.printStackTrace();
                     }
                  }
               } catch (OutOfMemoryError error) {
                  midlet.errorText = "paint " + error.getClass().getName();
                  midlet.showError(2);
               } catch (Throwable error) {
                  midlet.errorText = "paint " + error.getClass().getName();
                  midlet.showError(1);
               }
            } catch (Throwable error) {
               error.printStackTrace();
            }

            // Yields so the UI thread can deliver keys and run paint between passes.
            Thread.yield();
         }
      }

   }

   /**
    * Holding paintLock stops the off-screen buffer from being copied while the loop is drawing
    * into it.
    */
   public final void paint(Graphics graphics) {
      synchronized(paintLock) {
         super.paint(graphics);
      }
   }

   /**
    * Clamps to the default size, so 480 by 272 gives 320 by 240 and 240 by 320 gives 240 by 240.
    */
   public final void sizeChanged(int width, int height) {
      Resources.width = Math.min(width, DEFAULT_WIDTH);
      Resources.height = Math.min(height, DEFAULT_HEIGHT);
      instance.repaint();
   }

   protected final void keyPressed(int keyCode) {
      // While exit is requested, -7 and 8 are ignored. Codes 109 and 117 are ignored in every
      // state.
      if (GameFlow.exitRequested && (keyCode == -7 || keyCode == 8)) {
         return;
      }

      if (keyCode != 109 && keyCode != 117) {
         if (resumePending && !paused && game == null && GameFlow.isMenuVisible()) {
            resumePending = false;
            restartTimer();
         }

         // A new press discards any events still queued, including an unhandled release.
         clearKeyQueue();
         if (!paused && !this.keyHeld) {
            this.keyHeld = true;
            int mapped = NumberCodec.mapKey(keyCode);
            queueKey(mapped, keyCode);
         }
      }
   }

   /**
    * While paused, a release only clears keyHeld, so the first press after the resume is accepted.
    */
   protected final void keyReleased(int keyCode) {
      if (GameFlow.exitRequested && (keyCode == -7 || keyCode == 8)) {
         return;
      }

      if (keyCode != 109 && keyCode != 117) {
         if (paused) {
            this.keyHeld = false;
            return;
         }

         int mapped = NumberCodec.mapKey(keyCode);
         // The top bit set here is what the loop reads as a release.
         queueKey(mapped | Integer.MIN_VALUE, keyCode);
         this.keyHeld = false;
      }
   }

   private static void queueKey(int code, int rawKey) {
      synchronized(keyCodes) {
         if (queueSize < 16) {
            // The write slot wraps, so head 14 with size 3 writes to slot 1. When the queue is
            // full the new key is dropped.
            int slot = (queueHead + queueSize) % 16;
            keyCodes[slot] = code;
            rawKeys[slot] = rawKey;
            ++queueSize;
         }

      }
   }

   public static void clearKeyQueue() {
      synchronized(keyCodes) {
         queueHead = 0;
         queueSize = 0;
      }
   }

   /**
    * Reports through the same error path as a failure, with code 0.
    */
   public final void exit() {
      midlet.errorText = "exit No Error";
      midlet.showError(0);
   }

   /**
    * With no game the loop falls back to GameFlow, and drawing shows the loading screen with a
    * full bar.
    */
   public static void endGame() {
      game = null;
      NumberCodec.clearCaches();
   }

   /**
    * Returns true only when tryLoad succeeds and the decoder's current language actually changes.
    * selectedLanguage is still updated after a successful tryLoad even if the current language stays the
    * same.
    */
   public static boolean selectLanguage(int language) {
      boolean changed = false;
      // The previous language is kept so a load that leaves the current language unchanged reports
      // false.
      int previous = ImageDecoder.getCurrent();
      if (ImageDecoder.tryLoad(language)) {
         changed = true;
         selectedLanguage = language;
         ImageDecoder.load(language);
      }

      if (ImageDecoder.getCurrent() == previous) {
         changed = false;
      }

      return changed;
   }

   public static int getLanguageCount() {
      return languageCount;
   }

   public static TextBuffer getText(int id) {
      return findText(id);
   }

   /**
    * Negative ids come from the preloaded name table, so -2 gives languageNames[1]. Other ids are
    * read by the decoder into the given buffer.
    */
   public static TextBuffer loadText(int id, TextBuffer buffer) {
      if (id < 0) {
         return languageNames[-id - 1];
      } else {
         return ImageDecoder.readText(id, buffer);
      }
   }

   /**
    * Ids 9000 to 9099 give the name of team id-9000, and ids from 9100 up give the nickname of
    * team id-9100. Either offset outside 0..29 gives null, so 9045 and 9130 both
    * return null. Negative ids index the preloaded table as -id-1, so -1 is languageNames[0]. Other ids
    * are read fresh from the decoder.
    */
   public static TextBuffer findText(int id) {
      if (id >= 9000) {
         int index = id;
         if (id >= 9100) {
            index -= 9100;
            if (index >= 0 && index < 30) {
               return SeasonDatabase.getTeam(index).nickname;
            } else {
               return null;
            }
         } else if (index >= 9000) {
            index -= 9000;
            if (index >= 0 && index < 30) {
               return SeasonDatabase.getTeam(index).name;
            } else {
               return null;
            }
         } else {
            return null;
         }
      } else if (id >= 0) {
         return ImageDecoder.readText(id, null);
      } else {
         return languageNames[-id - 1];
      }
   }

   /**
    * Valid indexes are 0 to 8. Any other index throws ArrayIndexOutOfBoundsException.
    */
   public static ResourceLoader getFont(int index) {
      return fonts[index];
   }

   /**
    * Turning sound off also stops playback and clears waiting, so the music timer can be armed
    * again later.
    */
   public static void setSoundOn(boolean enable) {
      soundOn = enable;
      NumberCodec.setSoundEnabled(enable);
      if (!soundOn) {
         NumberCodec.stopPlayback();
         waiting = false;
      }
   }

   /**
    * A preparePlayer failure is ignored, so the id is returned even when no player was prepared.
    * The next timed firing checks hasSound and draws again.
    */
   private static int pickMusic() {
      // The drawn number is both the sound slot and, offset by 2347, the resource it is loaded
      // from.
      int music = 0 + NumberCodec.nextRandom(1);

      try {
         NumberCodec.loadSound(music + 2347, music, 0);
      } catch (Exception error) {
         ;
      }

      return music;
   }

   public static boolean isWaiting() {
      return waiting;
   }

   public static void clearWaiting(boolean flag) {
      waiting = false;
   }

   /**
    * Does nothing while a sound is waiting or the music is still playing.
    */
   public static void restartTimer() {
      if (!waiting) {
         if (!NumberCodec.isPlaying(musicId)) {
            timer = 0;
            checkPending = true;
            pendingAction = -1;
         }
      }
   }

   /**
    * Arms the same timer as restartTimer, but records sound 9 as pending, so the timer holds while
    * that sound plays.
    */
   public static void scheduleAction(int action) {
      if (!waiting) {
         timer = 0;
         checkPending = true;
         pendingAction = 9;
      }
   }

   /**
    * Stops the current music only while it is playing. It then disarms the check and zeroes the
    * timer, and waiting is left as it is.
    */
   public static void stopTimer() {
      if (musicId != -1 && NumberCodec.isPlaying(musicId)) {
         NumberCodec.stopIfCurrent(musicId);
      }

      checkPending = false;
      timer = 0;
   }

   public static boolean isSoundPlaying(int id) {
      return NumberCodec.isPlaying(id);
   }

   public static void resetWait() {
      NumberCodec.stopPlayback();
      waiting = false;
   }

   public static void playSound(int id, int loopCount) {
      NumberCodec.playSound(id, loopCount);
   }

   /**
    * Acts only while vibrationOn is set, which loadSettings always sets.
    */
   public static void vibrate(int duration) {
      if (vibrationOn) {
         display.vibrate(duration);
         if (duration > 0) {
            NumberCodec.elapsedMillis();
         }
      }

   }

   /**
    * Saves only when the engine is active and Difficulty is not empty. The state goes to record 1
    * of the file chosen by mode, and the result is true only when writeRecord returns 1.
    */
   public static boolean saveGame() {
      boolean saved = false;
      if (GameEngine.isActive() && !Difficulty.isEmpty()) {
         byte[] data = null;
         DataOutputStream stream = null;

         try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            GameEngine.saveState(stream = new DataOutputStream(output));
            data = output.toByteArray();
            if (NumberCodec.writeRecord(SeasonDatabase.getFileName(mode), 1, data) == 1) {
               saved = true;
            }
         } catch (Exception error) {
            // Any failure while writing gives false, and the finally block still closes the
            // stream.
            return saved;
         } finally {
            NumberCodec.closeQuietly(stream);
         }

         return saved;
      } else {
         return saved;
      }
   }

   /**
    * A season or playoff mode first reloads the season data. A duration of -1 selects the default of
    * 120000. Setting newGame to true here makes restoreGame apply side instead of
    * reading a record.
    */
   public static void startGame(int home, int away, int side, boolean keepState, int duration) {
      // Collects garbage before the new engine allocates its data.
      NumberCodec.collectGarbage();
      if (mode > 0) {
         SeasonDatabase.reset();
         SeasonDatabase.clearSaveData();
         SeasonDatabase.loadSaveData();
      }

      game = new GameEngine(instance, saveStore);

      try {
         game.initLayout();
      } catch (Exception error) {
         midlet.errorText = "startGame " + error.getClass().getName();
         return;
      }

      newGame = true;
      Resources.side = side;
      homeTeam = home;
      awayTeam = away;
      GameEngine.setTeams(homeTeam, awayTeam, 0);
      // When keepState is false, every hint is marked as already shown.
      if (!keepState) {
         GameEngine.markAllHintsShown();
      }

      if (duration == -1) {
         GameEngine.setMatchTime(120000);
      } else {
         GameEngine.setMatchTime(duration);
      }

   }

   /**
    * header[0] must match the magic value, and header[1] and header[2] must match the expected
    * values; header[3..5] then configure the engine. Setting newGame to false here makes
    * restoreGame read the saved record. A missing record or a short header throws and gives false.
    */
   public static boolean loadGame() {
      boolean loaded = false;
      byte[] data = null;
      DataInputStream stream = null;

      try {
         // An invalid file returns false before newGame is changed.
         if (!SeasonDatabase.isValidFile(mode)) {
            return loaded;
         }

         newGame = false;
         data = NumberCodec.readRecord(SeasonDatabase.getFileName(mode), 1);
         ByteArrayInputStream input = new ByteArrayInputStream(data);
         int[] header;
         if ((header = SeasonDatabase.readHeader(stream = new DataInputStream(input)))[0] != 2005406260) {
            return false;
         }

         // A header that fails these checks leaves game unchanged and falls through to false.
         if (header[1] == 536870915 && header[2] == 1) {
            game = new GameEngine(instance, saveStore);
            game.initLayout();
            GameEngine.setTeams(header[3], header[4], header[5]);
            loaded = true;
            return loaded;
         }
      } catch (Exception error) {
         return loaded;
      } finally {
         NumberCodec.closeQuietly(stream);
      }

      return false;
   }

   public static boolean saveSettings() {
      boolean saved = false;
      byte[] data = null;
      DataOutputStream stream = null;

      try {
         ByteArrayOutputStream output = new ByteArrayOutputStream();
         stream = new DataOutputStream(output);
         // Layout is magic 21074, version 262, the 12 settings, then selectedLanguage: 14 ints, or 56
         // bytes. loadSettings reads back in the same order.
         stream.writeInt(21074);
         stream.writeInt(262);

         for(int index = 0; index < 12; ++index) {
            stream.writeInt(settings[index]);
         }

         stream.writeInt(selectedLanguage);
         data = output.toByteArray();
         // Success means writeRecord returned 1 for record 1 of settings.dat.
         if (NumberCodec.writeRecord("settings.dat", 1, data) == 1) {
            saved = true;
         }
      } catch (Exception error) {
         return saved;
      } finally {
         NumberCodec.closeQuietly(stream);
      }

      return saved;
   }

   /**
    * Reads the fields back in the order saveSettings writes them. A missing record or a short read
    * leaves loaded false.
    */
   private boolean loadSettings() {
      boolean loaded = false;
      int magic = 0;
      int version = 0;
      byte[] data = null;
      DataInputStream stream = null;

      try {
         if ((data = NumberCodec.readRecord("settings.dat", 1)) != null) {
            ByteArrayInputStream input = new ByteArrayInputStream(data);
            stream = new DataInputStream(input);
            magic = stream.readInt();
            version = stream.readInt();

            for(int index = 0; index < 12; ++index) {
               settings[index] = stream.readInt();
            }

            selectedLanguage = stream.readInt();
            loaded = true;
         }
      } catch (Exception error) {
         ;
      } finally {
         NumberCodec.closeQuietly(stream);
      }

      // Any failed check restores the defaults, including a selectedLanguage of -1, so values read
      // before a failure are not kept.
      if (!loaded || magic != 21074 || version != 262 || settings[0] != 48) {
         initDefaultSettings();
         loaded = false;
      }

      vibrationOn = true;
      return loaded;
   }

   /**
    * Builds a fresh array: slot 0 holds the check value 48, slots 1 to 7 and 11 are set to 1, and
    * slots 8 to 10 stay 0, so no unlock bits are set.
    */
   private static void initDefaultSettings() {
      settings = new int[12];
      settings[0] = 48;
      settings[6] = 1;
      settings[7] = 1;
      settings[8] = 0;
      settings[9] = 0;
      settings[3] = 1;
      settings[1] = 1;
      settings[2] = 1;
      settings[3] = 1;
      settings[4] = 1;
      settings[5] = 1;
      settings[11] = 1;
      selectedLanguage = -1;
   }

   public static int getOption(int index) {
      return settings[index];
   }

   public static void setSetting(int index, int value) {
      settings[index] = value;
   }

   /**
    * Each bit of slot 10 is one unlock flag, so bit 3 adds 8 to the mask.
    */
   public static void setUnlocked(int bit) {
      settings[10] |= 1 << bit;
   }

   public static boolean isUnlocked(int bit) {
      return (settings[10] & 1 << bit) != 0;
   }

   static int getMode() {
      return mode;
   }

   public static GameEngine getGame() {
      return game;
   }

   /**
    * Runs after startGame or loadGame. newGame chooses between a fresh reset and reading the saved
    * record.
    */
   public final void restoreGame() {
      if (newGame) {
         try {
            GameEngine.resetMatch(side, NumberCodec.getElapsed());
         } catch (Exception error) {
            ;
         }

      } else {
         byte[] data = null;
         DataInputStream stream = null;

         try {
            data = NumberCodec.readRecord(SeasonDatabase.getFileName(mode), 1);
            ByteArrayInputStream input = new ByteArrayInputStream(data);
            GameEngine.loadState(stream = new DataInputStream(input), NumberCodec.getElapsed());
            // The record is deleted only after a successful load, so a save is restored once. A
            // failure is ignored and leaves the record in place.
            NumberCodec.deleteRecord(SeasonDatabase.getFileName(mode));
         } catch (Exception error) {
            ;
         } finally {
            NumberCodec.closeQuietly(stream);
         }

      }
   }

   public static void setMode(int mode) {
      Resources.mode = mode;
   }

   /**
    * Forwards the event, id and value unchanged to GameFlow.
    */
   public static void postEvent(int event, int id, int value) {
      GameFlow.onCommand(event, id, value);
   }

   public static void drawBorder(ClipGraphics target, Rect area) {
      GameFlow.drawBorder(target, area);
   }
}
