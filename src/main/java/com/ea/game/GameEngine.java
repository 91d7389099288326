/*
 * Runs a two-team, five-a-side match. The constructor and initLayout reset all shared static state
 * and start run on a thread, which calls runStep through numbered load steps until progress
 * reaches 100. Until then paint only draws a progress screen, and updateFrame and the key handlers
 * return at once. After that, updateFrame scales the elapsed time and either plays back recorded
 * snapshots or ticks Difficulty, both Squads and the Ball, then recomputes the camera through
 * applyCamera. paint projects world points with projectToFloor and draws them sorted by depth.
 * saveState and loadState write and read the same fields in the same order, and the frame after
 * endMatch releases everything.
 */
package com.ea.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import unnamed.TextBuffer;

public class GameEngine implements Runnable {
    /**
     * Only entry 1 is read. paint multiplies the camera scroll by it as a 16.16 factor (52429 is
     * about 0.8), so the stand strip moves less than the floor for the same camX.
     */
    private static final int[] sizeTable = new int[] { 58982, 52429 };
    
    /**
     * Court and stand image index that runStep uses in place of homeTeam when homeTeam is 30 or
     * more.
     */
    private static int allStarCourtTeam = 5;
    
    /**
     * Index 0 is set up with homeTeam and index 1 with awayTeam. Units are named across this class
     * by a signed id: a positive n means squads[0] slot n-1, a negative -n means squads[1] slot
     * n-1, and 0 means no unit, as readPlayer, holderId and the snapshot header use.
     */
    private static Squad[] squads;
    
    /**
     * Created in load step 1, bound to Difficulty in resetMatch and loadState, and set to null in
     * the teardown at the end of a match.
     */
    private static Ball ball;
    
    /**
     * Unit the user steers. resetMatch or loadState must set it before the first unpaused frame,
     * because paint, applyMove and the key handlers read its team and state.
     */
    private static Unit selectedPlayer;
    
    /**
     * The value 1 runs the free-throw sequence in updateFrame and limits handleKey to the shoot
     * keys; every other value gets normal play. changeState copies the old value into prevState.
     */
    private static int state;
    
    private static int prevState;
    
    /**
     * Step of the free-throw sequence while state is 1: 0 sets up the meter, 1 moves the needle, 2
     * shoots with the locked values, and 3 waits for cueTime and then hands the ball to the
     * shooter. -1 means nothing is pending. startFreeThrow, shootBall and scheduleFreeThrow set
     * it.
     */
    private static int pendingAction;
    
    /**
     * Bit set read and written with NumberCodec.hasBit and setBit. Bit 1 marks the pass picker
     * open, bit 2 a rising needle value, and bit 3 the first meter pass still running. Bit 6 marks
     * a started tip-off, bit 7 a waiting timeout message, and bit 8 a period start waiting for
     * nextCueTick. Bit 9 marks the sixty-second call as done or not wanted, and bit 10 the
     * fifteen-second call as done.
     */
    private static int flags;
    
    /**
     * Team index, 0 or 1, that the user controls. cursorIndex and hoverIndex are slots in
     * squads[activeSide].
     */
    private static int activeSide;
    
    private static int mode;
    
    /**
     * Event last passed to reportEvent. paint leaves out the caption text for event 7.
     */
    private static int captionEvent;
    
    /**
     * Game clock that drives units, ball, captions and timers. It advances by the frame step, cut
     * to a quarter while the pass picker is open, to zero while the play panel is open, and to
     * half during a replay.
     */
    private static int tick;
    
    /**
     * Live tick at the moment a replay began. resetSnapshot returns tick to it, and saveState
     * writes it in place of the replayed time.
     */
    private static int savedTick;
    
    /**
     * Slot of selectedPlayer within squads[activeSide].
     */
    private static int cursorIndex;
    
    /**
     * Slot in squads[activeSide] of the suggested pass receiver, or -1 for none. updateFrame
     * recomputes it while the user's side has the ball.
     */
    private static int hoverIndex;
    
    /**
     * Tick at which the current caption disappears. loadMatchData sets it to -1, which the tip-off
     * logic in updateFrame reads as "no caption shown yet in this period".
     */
    private static int captionEnd;
    
    /**
     * Tick until which the aim hint box shows, or -1 when it is off.
     */
    private static int aimHintEnd;
    
    /**
     * Shot power, 65536 minus the adjusted accuracy. aimStart captures it so the arrow level stays
     * fixed while aimTimer runs.
     */
    private static int aimPower;
    
    private static int captionId;
    
    /**
     * 0, 1 or 2, taken from option 1 in resetMatch.
     */
    private static int difficulty;
    
    /**
     * Tick of the last fire press by the ball carrier, 0 when none. A release within 250 ticks
     * opens the pass picker; holding longer starts a shot.
     */
    private static int lastTouchTick;
    
    /**
     * Countdown started by a first press of key 5. A second press while it is above zero counts as
     * a double tap.
     */
    private static int rightTapTimer;
    
    /**
     * Same as rightTapTimer, for key 4.
     */
    private static int leftTapTimer;
    
    /**
     * Set through setMatchTime, which ignores values of zero or less. When matchTime/1000 is above
     * 60, the sixty-second call can play.
     */
    private static int matchTime;
    
    /**
     * Stops the simulation block of updateFrame, the key handlers and the HUD meters. It is
     * changed through setPaused, except that the hint dialog in updateFrame sets it directly.
     */
    private static boolean paused;
    
    private static SpriteSheet shotMeter;
    
    private static Image meterMark;
    
    /**
     * While true, paint draws the shot meter. With option 5, updateFrame ends aiming after 3000
     * ticks, or when another unit owns the ball and ball state is not 0.
     */
    private static boolean aiming;
    
    /**
     * Running ends of the equal meter segments in 16.16, built by setAiming. Entries beyond the
     * segment count are 0.
     */
    private static int[] levelEnds;
    
    /**
     * Left edge of the shot meter, centred horizontally.
     */
    private static int hudX;
    
    /**
     * Top of the shot meter, two meter heights above the screen bottom.
     */
    private static int hudY;
    
    /**
     * Divisor for meterFill. aimStart does nothing unless it is above zero, and setAiming(false)
     * resets it to 0.
     */
    private static int aimTarget;
    
    /**
     * Ticks since aimStart, or -1 when aiming has not started. At 3000 aiming ends.
     */
    private static int aimTimer;
    
    /**
     * 16.16 factor on the frame step while aiming with option 5 before aimStart. It lies between
     * 16384 and 49152, a quarter to three quarters speed.
     */
    private static int aimSpeed;
    
    /**
     * Share of the meter filled, in 16.16: the absolute ratio of the owner's height to aimTarget.
     */
    private static int meterFill;
    
    /**
     * Tick at which the pass picker opened. Its blink phase and its timeout count from here.
     */
    private static int passStart;
    
    /**
     * Set to 3000 after a pass picked by direction and counted down by the frame step. While it
     * runs, the chosen marker keeps blinking.
     */
    private static int passTimer;
    
    /**
     * Squad slots of the up to four teammates offered by the pass picker, with indices matching
     * passScores. -1 hides an entry after a choice.
     */
    private static int[] passIndices;
    
    /**
     * Receiver score per picker entry in 16.16. drawMarker uses it to pick the banner band.
     */
    private static int[] passScores;
    
    /**
     * Tick until which the announcement box set by announcePlayer stays on screen.
     */
    private static int messageTime;
    
    /**
     * Tick after which pendingAction 3 gives the ball to the free-throw shooter, 2500 after
     * scheduleFreeThrow.
     */
    private static int cueTime;
    
    /**
     * Free-throw meter value from 0 to 65536 that bounces between the ends. It is the horizontal
     * pass first and the vertical one after the lock.
     */
    private static int meterNeedle;
    
    /**
     * Horizontal meter value fixed by the user's first press, or the CPU's chosen value.
     */
    private static int lockedAimX;
    
    /**
     * CPU free-throw aim centred on 32768, prepared when the shooter is not on the user's team.
     */
    private static int cpuAimX;
    
    private static int cpuAimY;
    
    private static TextBuffer titleText;
    
    private static TextBuffer subtitleText;
    
    private static TextBuffer statusText;
    
    /**
     * One bit per hint id waiting to be shown. When not paused, updateFrame moves each one into
     * shownHints.
     */
    private static int pendingHints;
    
    /**
     * One bit per hint id already shown. queueHint skips set bits; markAllHintsShown sets -1, so
     * every bit is set.
     */
    private static int shownHints;
    
    /**
     * Id of the hint last moved to the dialog. It is passed to GameFlow.setMedal and saved.
     */
    private static int hintIndex;
    
    private static Resources canvas;
    
    /**
     * Team ids. They pick the kit palettes and the court and logo images in runStep.
     */
    private static int homeTeam;
    
    private static int awayTeam;
    
    /**
     * Screen rectangle of the 708 by 219 court view, centred horizontally and bottom aligned, then
     * moved down by camShift.
     */
    private static Rect cameraPos = new Rect();
    
    /**
     * cameraPos moved left by camX; paint draws the floor from it.
     */
    private static Rect floorPos = new Rect();
    
    /**
     * Horizontal scroll in pixels, kept within plus or minus camLimit.
     */
    private static int camX;
    
    /**
     * Half the amount by which the 708 pixel court is wider than the screen.
     */
    private static int camLimit;
    
    /**
     * Vertical scroll added to cameraPos.y, kept between -15 and shiftLimit.
     */
    private static int camShift;
    
    private static int shiftLimit;
    
    /**
     * One bit per held key: 1, 2, 4, 8, 16, 32, 64 and 128 for keys 4, 5, 2, 3, 6, 7, 8 and 9, and
     * 256 for fire. applyMove turns it into a movement target one unit away, and selectPlayer
     * tests 256.
     */
    private static int moveMask;
    
    /**
     * Time since the previous frame, capped at 150, so a stall advances the game by at most 150
     * ticks.
     */
    private static int timeStep;
    
    /**
     * timeStep times 66 in 16.16, so 1000 ticks give about 1.0 and a 40 tick frame gives 2640.
     * Units, ball and camera use it as the frame speed.
     */
    private static int tickSpeed;
    
    /**
     * The now value from the previous updateFrame call.
     */
    private static int lastTick;
    
    /**
     * Elapsed time at which updateCrowd next checks the crowd.
     */
    private static int nextEventTime;
    
    /**
     * Tick at which the current period was loaded. The automatic tip-off waits from here.
     */
    private static int periodStart;
    
    private static boolean needsLoad;
    
    /**
     * Set by endMatch; the next updateFrame saves results and releases everything.
     */
    private static boolean finished;
    
    /**
     * Set-piece panel. While it is open, keys 2 to 5 pick a play and the game clock stands still.
     */
    private static boolean playPanelOpen;
    
    /**
     * True until run finishes the last load step.
     */
    private static boolean loading;
    
    /**
     * Asks the loading screen to redraw its background. stopMatch sets it during loading.
     */
    private static boolean redrawAll;
    
    /**
     * Set once loading completes; after that run returns at once.
     */
    private static boolean ready;
    
    /**
     * Next step number for runStep.
     */
    private static int loadStep;
    
    /**
     * Percent returned by the last runStep; 100 ends loading.
     */
    private static int loadProgress;
    
    /**
     * Smoothed camera x target from the previous frame, in world units. blend starts from it.
     */
    private static int camXTarget;
    
    /**
     * Smoothed camera y target from the previous frame, in 16.16 pixels.
     */
    private static int camYTarget;
    
    /**
     * Part of the frame step below one 1311 unit blend step, carried to the next frame so short
     * frames still add up.
     */
    private static int camDriftAccum;
    
    /**
     * Set by selectPlayer so that the next live frame sends input 1 to the selected player.
     */
    private static boolean switchPending;
    
    private static SeasonDatabase database;
    
    private static Image ballImage;
    
    /**
     * Fifty tracks loaded in step 11 and read through getEventTrack.
     */
    private static FrameTable2[] eventTracks;
    
    /**
     * Animation drawn at both ±833867 points in paint. setSequence restarts it on a score and on a
     * period load.
     */
    private static AnimationPlayer scoreboard;
    
    private static ResourceLoader titleFont;
    
    private static ResourceLoader bigFont;
    
    private static ResourceLoader smallFont;
    
    private static ResourceLoader scoreFont;
    
    private static ResourceLoader clockFont;
    
    private static ResourceLoader subFont;
    
    private static Image standImage;
    
    private static Image crowdTile;
    
    private static Image floorImage;
    
    private static Image centerLogo;
    
    private static Image scoreBar;
    
    private static Image footerBar;
    
    private static Image actionIcon;
    
    private static Image meterFrame;
    
    private static Image messageBox;
    
    private static Image messageBoxSmall;
    
    private static SpriteSheet bannerSprite;
    
    private static Image markerImage;
    
    private static SpriteSheet arrowSprite;
    
    private static SpriteSheet markerSprite;
    
    private static SpriteSheet clockDigits;
    
    private static Image splash;
    
    /**
     * Filled width of the loading bar at the last paint. 0 forces a full redraw of the loading
     * screen.
     */
    private static int hudProgress;
    
    /**
     * x of the centred score bar.
     */
    private static int scoreBarX;
    
    private static int scoreBarY;
    
    private static int scoreBarHeight;
    
    /**
     * Set by resetMatch and loadState. saveState writes nothing while it is false.
     */
    private static boolean active;
    
    /**
     * While true, direction keys and fire do nothing. resetMatch, loadMatchData, loadState and
     * unblockInput clear it.
     */
    private static boolean inputBlocked;
    
    /**
     * Ticks left before a pass can be requested by pressing fire while a teammate holds the ball.
     */
    private static int stealCooldown;
    
    /**
     * Tick at which the deferred loadMatchData from startNextPeriod runs.
     */
    private static int nextCueTick;
    
    /**
     * Row count of the tile table, read from chunk 3.
     */
    private static int tileRows;
    
    private static int tileCols;
    
    /**
     * One int array per column, holding (run length, value) pairs that readTile walks.
     */
    private static int[][] tileTable;
    
    /**
     * True while recorded snapshots are played back in place of the live simulation.
     */
    private static boolean replaying;
    
    /**
     * Snapshot buffer of 67 ints. It has seven header values: 0 is the animation time, 1 the ball
     * state, 2 to 4 the ball position, 5 the owner id and 6 the shooter id. Then come six values
     * per player in team*5+slot order: x, y, z, angle, mode in the high half with state in the low
     * 16 bits, and mode start. 7 + 10 × 6 = 67.
     */
    private static int[] snapshotData;
    
    /**
     * Tick at which a replay starts, set by reportEvent to tick + 2000, or 0 when none. paint
     * draws the wipe during those 2000 ticks.
     */
    private static int replayTimer;
    
    private static Image replayIcon;
    
    private static Image replayLogo;
    
    private static TextBuffer clockText;
    
    private static TextBuffer playerNameText;
    
    private static TextBuffer targetNameText;
    
    private static TextBuffer numberText;
    
    private static TextBuffer markerText;
    
    private static Rect clipRect = new Rect();
    
    private static Rect drawRect = new Rect();
    
    /**
     * Output of projectToFloor for isOnScreen and clampToScreen, created in the static block.
     */
    private static Rect projected;
    
    private static FrameTable[] offenceFormations;
    
    private static FrameTable[] zoneDefences;
    
    /**
     * Five scripts from chunks 8 to 12.
     */
    private static UnitScript[] setPlays;
    
    /**
     * Three palettes from ids 582 to 584. Before each player is drawn, paint writes the team kit
     * colours into entries 5 and 13 of one of them, so their contents change every frame.
     */
    private static int[][] skinPalettes;
    
    /**
     * Eleven slots, of which load step 4 fills 6 to 10. getFrameSprite returns these for an index
     * above 5.
     */
    private static SpriteSheet[] bodySprites;
    
    /**
     * Three skin tones times twelve entries; only entries 0 and 3 of each group are loaded.
     */
    private static SpriteSheet[] skinSprites;
    
    /**
     * Entries 0 and 3 hold the home kit sheets and 6 and 9 the away ones; getKitSprite adds 6 for
     * away.
     */
    private static SpriteSheet[] kitSprites;
    
    /**
     * Palettes for the home kit and the away kit.
     */
    private static int[][] kitColours;
    
    /**
     * Sound id last started by playCommentary. isBusy asks whether it is still playing.
     */
    private static int lastCommentary;
    
    private static Image leftArrow;
    
    private static Image rightArrow;
    
    private static Image playerMarker;
    
    /**
     * Depth keys for the draw sort: 0 to 9 are players (team*5+slot), 10 and 11 the two scoreboard
     * points, and 12 the ball.
     */
    private static int[] sortKeys;
    
    /**
     * Draw order produced by the insertion sort in paint.
     */
    private static int[] sortOrder;
    
    private static Vector3 screenPoint;
    
    private static Vector3 spotPoint;
    
    /**
     * When set, the next caption uses text 24 and clears the flag. loadMatchData sets it for
     * period 4 and later.
     */
    private static boolean overtimeTipOff;
    
    /**
     * Set by endPeriod, cleared by setPeriodEnded and read by hasPeriodEnded.
     */
    private static boolean periodEnded;
    
    /**
     * Records a stop that came while a dialog was open or while the game was already paused, so
     * resumeMatch leaves the next screen alone.
     */
    private static boolean pauseFlag;
    
    /**
     * Farthest the camera x target may lead its base x before smoothing. cameraLeadMax is the
     * limit after smoothing.
     */
    private static int cameraLead;
    
    private static int cameraLeadMax;
    
    /**
     * Per event from reportEvent: {first caption text id, number of variants}. A first value of 10
     * means no caption.
     */
    private static final int[][] captionTable;
    
    /**
     * Accuracy thresholds in 16.16. In setAiming, each of entries 1 to 4 that is at or below 1.25
     * times the accuracy adds one meter segment.
     */
    private static final int[] blendSteps;
    
    /**
     * Per commentary call: {first sound id, number of variants}.
     */
    private static final int[][] commentaryTable;
    
    /**
     * Stores canvas and database and resets state into loading mode. It also creates two empty
     * squads; the assets, ball and units come later from the load steps that initLayout starts.
     */
    public GameEngine(Resources canvas, SeasonDatabase database) {
        GameEngine.canvas = canvas;
        GameEngine.database = database;
        levelEnds = new int[5];
        passIndices = new int[4];
        passScores = new int[4];
        Difficulty.initialize(database);
        flags = 0;
        state = 0;
        prevState = -1;
        pendingAction = -1;
        needsLoad = true;
        loading = true;
        redrawAll = true;
        ready = false;
        loadStep = 0;
        loadProgress = 0;
        finished = false;
        hintIndex = -1;
        mode = 0;
        squads = new Squad[2];
        squads[0] = new Squad();
        squads[1] = new Squad();
        eventTracks = new FrameTable2[50];
        cameraPos = new Rect();
    }
    
    /**
     * Loading loop on its own thread: each pass runs one runStep, and the pass after a step
     * reports 100 ends loading. It returns when already ready, or when Resources.stopped or
     * finished is set, and yields between steps so painting can show progress. An IOException from
     * any step shows error screen 1, with a message naming the exception class.
     */
    public void run() {
        try {
            while (true) {
                boolean done;
                if (ready) {
                    done = true;
                } else if (loadProgress >= 100) {
                    // Reached on the pass after the step that returned 100, so the last step has
                    // finished before restoreGame runs and loading becomes false.
                    ready = true;
                    if (!needsLoad) {
                        needsLoad = true;
                    }
                    splash = null;
                    canvas.restoreGame();
                    loading = false;
                    messageTime = 0;
                    done = true;
                } else {
                    // Steps run 0, 1, 2 and so on, and progress goes 5, 8, 16 and up to 80, then
                    // 100 from step 11.
                    loadProgress = runStep(loadStep++);
                    done = false;
                }
                if (done || Resources.stopped || finished)
                    return;
                Thread.yield();
            }
        } catch (IOException ex) {
            Resources.midlet.errorText = new StringBuffer().append("run ").append(ex.getClass().getName()).toString();
            Resources.midlet.showError(1);
            return;
        }
    }
    
    /**
     * Picks a sound from commentaryTable[call] = {base, variants}, plays it and remembers it in
     * lastCommentary; nothing plays when option 8 is off. For ordinary calls a random variant and
     * the timer overrides apply only once the previous commentary has finished; otherwise the base
     * sound plays. Example: call 3 while idle gives 13 plus nextRandom(2).
     */
    public static void playCommentary(int call) {
        if (Resources.getOption(8) == 0)
            return;
        // With 2000 or less on the clock only call 21 gets through.
        if (Difficulty.getTimer() <= 2000 &&
            call != 21)
            return;
        // A call 2 straight after sound 8 is handled as call 5, whose base is 17.
        if (call == 2 &&
            lastCommentary == 8)
            call = 5;
        int base = commentaryTable[call][0];
        int range = commentaryTable[call][1];
        int event = base;
        // Call 22, made by resetMatch, always plays 50.
        if (call == 22) {
            event = 50;
        } else if (call != 15 &&
            call != 14) {
            if (!Resources.isSoundPlaying(lastCommentary)) {
                event += NumberCodec.nextRandom(range);
                // Calls 4 and 1, made by onShot near the basket, play 47 instead once the timer is
                // at 20000 or less.
                if ((call == 4 ||
                    call == 1) &&
                    Difficulty.getTimer() <= 20000) {
                    event = 47;
                } else if (call == 5 ||
                    call == 2 ||
                    call == 12 ||
                    call == 13) {
                    // Late in the period, calls 5, 2, 12 and 13 are replaced: 48 at zero or below,
                    // 12 up to 10000, and 49 up to 20000.
                    if (Difficulty.getTimer() <= 0) {
                        event = 48;
                    } else if (Difficulty.getTimer() <= 10000) {
                        event = 12;
                    } else if (Difficulty.getTimer() <= 20000) {
                        event = 49;
                    }
                }
            }
        } else if (Difficulty.getPeriod() >= 0 &&
            Difficulty.getPeriod() < 4) {
            // Calls 14 and 15 choose by period while it is 0 to 3.
            event = base + Difficulty.getPeriod();
        } else if (call == 15) {
            // About a quarter of the time (over 750 of 1000) call 15 uses event 39.
            event = (NumberCodec.nextRandom(1000) > 750) ? 39 : 38;
        } else {
            // Call 14 outside periods 0 to 3 always plays 33.
            event = 33;
        }
        lastCommentary = event;
        Resources.playSound(event, 0);
    }
    
    public static boolean isBusy() {
        return Resources.isSoundPlaying(lastCommentary);
    }
    
    /**
     * Plays a random crowd sound, 59 or 60, at most once per window set by setWindow. If the
     * window expires while paused, it is renewed with the extra 7000. If nobody is tired or
     * commentary is playing, it is renewed with the short window. After playSound, the long window
     * follows even if option 7 kept the sound quiet.
     */
    private static void updateCrowd() {
        int time = NumberCodec.getElapsed();
        if (time >= nextEventTime) {
            if (!paused) {
                boolean tired = false;
                int team = 0;
                // Only when some player in either team has fatigue above zero is a crowd
                // sound played.
                while (team < 2) {
                    int slot = 0;
                    while (slot < 5) {
                        int fatigue = squads[team].getUnit(slot).getRunSpeed();
                        if (fatigue > 0) {
                            tired = true;
                            break;
                        }
                        slot++;
                    }
                    if (tired) {
                        break;
                    }
                    team++;
                }
                if (!tired ||
                    isBusy()) {
                    setWindow(time, false);
                    return;
                }
                int sound = 59 + NumberCodec.nextRandom(2);
                playSound(sound);
            }
            setWindow(time, true);
        }
    }
    
    private static void setWindow(int time, boolean playedSound) {
        // The next check comes 0 to 1999 later, plus 7000 after a check that played a sound.
        nextEventTime = time + NumberCodec.nextRandom(2000);
        if (playedSound) {
            nextEventTime += 7000;
        }
    }
    
    /**
     * Sound effects go through here. None play after the match has finished or while commentary is
     * playing, and they play only with option 7 on.
     */
    public static void playSound(int sound) {
        if (!finished &&
            !isBusy()) {
            if (Resources.getOption(7) != 0) {
                Resources.playSound(sound, 0);
            }
        }
    }
    
    public static boolean isSoundPlaying(int sound) {
        return Resources.isSoundPlaying(sound);
    }
    
    /**
     * Called once after the constructor. It sets the camera limits from the screen size, loads the
     * splash and fonts that the loading screen needs, makes the text buffers and starts run on a
     * new thread. With option 11 on, the shown hints are cleared so every hint can appear again.
     */
    public final void initLayout() {
        // By operator precedence this is (708 - width) >> 1. For a 240 pixel wide screen, camX may
        // move 234 pixels each way.
        camLimit = 708 - Resources.width >> 1;
        // For a screen 208 pixels high this gives 30.
        shiftLimit = 219 - Resources.height + 19;
        splash = NumberCodec.loadImage(519, false);
        clockFont = Resources.getFont(0);
        scoreFont = Resources.getFont(0);
        subFont = Resources.getFont(8);
        titleFont = Resources.getFont(4);
        bigFont = Resources.getFont(5);
        hudProgress = 0;
        int height = Resources.getFont(0).getSize();
        // Capacities are 64 for message texts, 6 for the m:ss clock, 16 for names and 4 for
        // scores.
        titleText = new TextBuffer(64, height);
        subtitleText = new TextBuffer(64, height);
        statusText = new TextBuffer(64, height);
        clockText = new TextBuffer(6, height);
        playerNameText = new TextBuffer(16, height);
        targetNameText = new TextBuffer(16, height);
        numberText = new TextBuffer(4, height);
        markerText = new TextBuffer(16, height);
        if (Resources.getOption(11) != 0) {
            shownHints = 0;
        }
        try {
            new Thread(this).start();
        } catch (Exception ex) {
            return;
        }
    }
    
    /**
     * Computes the camera for this frame. The base x is the ball carrier's, or the ball's when
     * nobody holds it. The target is smoothed toward the previous one, clamped to cameraLeadMax,
     * turned into a pixel scroll within camLimit, and given a vertical shift that keeps the
     * followed point on screen. During a replay, all positions come from the snapshot.
     */
    private static void applyCamera(int frameStep, boolean smooth) {
        int carrierId = holderId(false);
        int shooterId = holderId(true);
        Rect rect = NumberCodec.obtainRect();
        // Signed id to unit: 3 is squads[0] slot 2, -2 is squads[1] slot 1, and 0 means no
        // carrier.
        Unit carrier = (carrierId == 0) ? null : ((carrierId > 0) ? squads[0].getUnit(carrierId - 1) : squads[1].getUnit(-carrierId - 1));
        int baseX;
        int targetX;
        if (carrier == null) {
            Unit shooter = (shooterId == 0) ? null : ((shooterId > 0) ? squads[0].getUnit(shooterId - 1) : squads[1].getUnit(-shooterId - 1));
            Vector3 pos = NumberCodec.obtainPoint();
            pointOfBall(pos);
            baseX = pos.x;
            if (shooter != null) {
                // With ball state 0 and a shooter, the projected point becomes the fixed point
                // (±833867, 199753, 0) on the attacking side. The target x goes straight to it,
                // limited only later by cameraLeadMax.
                if ((replaying ? snapshotData[1] : ball.getState()) == 0) {
                    targetX = squads[shooter.getTeam()].attacksPositive() ? 833867 : -833867;
                    pos.x = targetX;
                    pos.y = 199753;
                    pos.z = 0;
                } else if ((targetX = baseX + (squads[shooter.getTeam()].attacksPositive() ? 833867 : -833867) >> 1) > baseX + cameraLead) {
                    targetX = baseX + cameraLead;
                } else if (targetX < baseX - cameraLead) {
                    targetX = baseX - cameraLead;
                }
            } else {
                targetX = baseX;
            }
            projectToFloor(pos, rect);
            NumberCodec.releasePoint(pos);
        } else {
            Vector3 pt = NumberCodec.obtainPoint();
            if (replaying) {
                pointOf(carrier.getTeam(), carrier.getGridIndex(), pt);
            } else {
                carrier.copyPositionTo(pt);
            }
            baseX = pt.x;
            // (baseX ± 833867) >> 1 is the midpoint to the attacked side, in both branches, then
            // held within cameraLead. Example: baseX 200000 attacking positive gives 516933, which
            // is cut to 200000 + 118624 = 318624.
            if ((targetX = baseX + (squads[carrier.getTeam()].attacksPositive() ? 833867 : -833867) >> 1) > baseX + cameraLead) {
                targetX = baseX + cameraLead;
            } else if (targetX < baseX - cameraLead) {
                targetX = baseX - cameraLead;
            }
            projectToFloor(pt, rect);
            NumberCodec.releasePoint(pt);
        }
        // Target y is the projected floor y plus 70 (219 - 149), in 16.16.
        int targetY = NumberCodec.toFixed(rect.y + 219 - 149);
        // Each full 1311 units of frame step shrink the weights by 63352 and 64225, about 0.967
        // and 0.980. A step of 2640 runs the loop twice, leaving 18 in camDriftAccum and weightX
        // near 61241, so x moves about 6.6% of the gap.
        if (smooth) {
            int elapsed = frameStep + camDriftAccum;
            int weightX = 65536;
            int weightY = 65536;
            for (; elapsed > 1311; elapsed -= 1311) {
                weightX = NumberCodec.mul(weightX, 63352);
                weightY = NumberCodec.mul(weightY, 64225);
            }
            camDriftAccum = elapsed;
            targetX = blend(camXTarget, targetX, weightX);
            targetY = blend(camYTarget, targetY, weightY);
        } else {
            // An unsmoothed call snaps to the target and drops any carried remainder.
            camDriftAccum = 0;
        }
        // A second, wider clamp keeps the target after blending within cameraLeadMax of the ball.
        if (targetX > baseX + cameraLeadMax) {
            targetX = baseX + cameraLeadMax;
        } else if (targetX < baseX - cameraLeadMax) {
            targetX = baseX - cameraLeadMax;
        }
        // (width - 708) >> 1 centres the court view, and its bottom sits on the screen bottom.
        cameraPos.set(Resources.width - 708 >> 1, Resources.height - 219, 708, 219);
        // World x to pixels: 1592012 is about 24.3 in 16.16, and >> 16 drops the fraction, so
        // 318624 becomes about 118 pixels.
        camX = NumberCodec.mul(targetX, 1592012) >> 16;
        boolean clamped = true;
        if (camX > camLimit) {
            camX = camLimit;
        } else if (camX < -camLimit) {
            camX = -camLimit;
        } else {
            clamped = false;
        }
        // When the scroll hits its limit, the stored target is taken back from the clamped pixel
        // value through 2697 (about 1/24.3). The next blend then starts at the edge, not beyond
        // it. Example: camX 234 stores 631098.
        if (clamped) {
            camXTarget = NumberCodec.mul(camX << 16, 2697);
        } else {
            camXTarget = targetX;
        }
        // Screen y of the followed point. Under 79 the view shifts down by the difference; past
        // height - 60 it shifts up; between the two it does not shift. Example: y 50 shifts down
        // by 29.
        camShift = NumberCodec.toInt(targetY) + cameraPos.y;
        if (camShift < 79) {
            camShift -= 79;
        } else if (camShift > Resources.height - 60) {
            camShift += 60 - Resources.height;
        } else {
            camShift = 0;
        }
        camShift = -camShift;
        if (camShift > shiftLimit) {
            camShift = shiftLimit;
        }
        // The vertical shift stays between -15 and shiftLimit whatever the target.
        if (camShift < -15) {
            camShift = -15;
        }
        camYTarget = targetY;
        cameraPos.y += camShift;
        floorPos.set(cameraPos);
        floorPos.x -= camX;
        NumberCodec.releaseRect(rect);
    }
    
    private static int blend(int from, int target, int weight) {
        // Moves from toward target by (1 - weight) in 16.16 fixed point; weight 65536
        // returns from unchanged, weight 0 returns target.
        return from + NumberCodec.mul(target - from, 65536 - weight);
    }
    
    /**
     * Stores the two team ids and the mode for the next load and for saveState's header. loadState
     * also calls it.
     */
    public static void setTeams(int home, int away, int mode) {
        homeTeam = home;
        awayTeam = away;
        GameEngine.mode = mode;
    }
    
    /**
     * Runs one load step and returns the progress percent. Steps must run in order: step 1 makes
     * the ball and units that steps 9, 10 and 11 use, and step 11 reads the animator of squads[0]
     * slot 0. Each team has two kit palettes from 585 on, home using the even one: home 3 and away
     * 7 give 591 and 600.
     */
    private static int runStep(int step) throws IOException {
        int homeKit = 585 + (homeTeam << 1);
        int awayKit = 585 + (awayTeam << 1) + 1;
        NumberCodec.collectGarbage();
        switch (step) {
            // Step 0 only waits 500 ms. An interrupted sleep becomes an IOException, which run
            // reports as a load error.
            case 0:
                NumberCodec.collectGarbage();
                try {
                    Thread.sleep(500L);
                } catch (Exception ex) {
                    throw new IOException(ex.getMessage());
                }
                NumberCodec.collectGarbage();
                return 5;
            // The ball must exist before addPlayer. Each squad gets one extra addPlayer with slot
            // -1 before slots 0 to 4, and setup links each squad to its opponent.
            case 1: {
                ball = new Ball();
                ball.setTeams(squads[0], squads[1]);
                for (int team = 0; team < 2; team++) {
                    squads[team].addPlayer(database, ball, -1, team);
                    for (int slot = 0; slot < 5; slot++) {
                        squads[team].addPlayer(database, ball, slot, team);
                    }
                }
                squads[0].setup(homeTeam, 0, squads[1]);
                squads[1].setup(awayTeam, 1, squads[0]);
                SeasonDatabase.reset();
                break;
            }
            case 2: {
                int teamImage = homeTeam;
                kitColours = new int[2][];
                kitColours[0] = NumberCodec.loadPalette(homeKit);
                kitColours[1] = NumberCodec.loadPalette(awayKit);
                skinPalettes = new int[3][];
                for (int kit = 0; kit < 3; kit++) {
                    skinPalettes[kit] = NumberCodec.loadPalette(kit + 582);
                }
                // Team ids of 30 and above share the court of allStarCourtTeam and logo 30.
                if (homeTeam >= 30) {
                    teamImage = allStarCourtTeam;
                }
                standImage = NumberCodec.loadComposite(21, teamImage + 23, false);
                crowdTile = NumberCodec.loadImage(20, false);
                int logoTeam = homeTeam;
                int[] logoBase = {53, 58, 63, 68, 73, 78, 83};
                if (homeTeam >= 30) {
                    logoTeam = 30;
                }
                // Five logos per base entry: home 12 gives 63 + 2 = 65, and any id of 30 or more
                // gives 83.
                int logoId = logoBase[logoTeam / 5] + logoTeam % 5;
                floorImage = NumberCodec.loadComposite(22, teamImage + 84, false);
                centerLogo = NumberCodec.loadImage(logoId, false);
                break;
            }
            case 3:
                Resources.stopTimer();
                if (Resources.musicId != -1) {
                    NumberCodec.loadPalette(Resources.musicId);
                }
                // Sound slots 1 to 62 are loaded from resources 769 to 830.
                for (int entry = 1; entry < 63; entry++) {
                    NumberCodec.loadSound(entry + 768, entry, 4);
                }
                break;
            // Only sprites 0 and 3 of each twelve-entry skin group and body sprites 6 to 10 are
            // loaded; getFrameSprite reads them.
            case 4:
                bodySprites = new SpriteSheet[11];
                skinSprites = new SpriteSheet[36];
                for (int kit = 0; kit < 3; kit++) {
                    int base = kit * 12;
                    skinSprites[base] = NumberCodec.loadSheet(266, kit + 582, 267, true);
                    skinSprites[base + 3] = NumberCodec.loadSheet(264, kit + 582, 265, true);
                }
                bodySprites[6] = NumberCodec.loadSheet(268, -1, 269, false);
                bodySprites[7] = NumberCodec.loadTexturedSheet(270, 271, false);
                bodySprites[8] = NumberCodec.loadTexturedSheet(272, 273, false);
                bodySprites[9] = NumberCodec.loadTexturedSheet(274, 275, false);
                bodySprites[10] = NumberCodec.loadTexturedSheet(276, 277, false);
                break;
            case 5:
                kitSprites = new SpriteSheet[12];
                kitSprites[0] = NumberCodec.loadSheet(260, homeKit, 261, true);
                kitSprites[3] = NumberCodec.loadSheet(262, homeKit, 263, true);
                kitSprites[6] = NumberCodec.loadSheet(260, awayKit, 261, true);
                kitSprites[9] = NumberCodec.loadSheet(262, awayKit, 263, true);
                break;
            case 6:
                bannerSprite = NumberCodec.loadSheet(546, -1, 547, false);
                markerImage = NumberCodec.loadImage(548, false);
                arrowSprite = NumberCodec.loadSheet(526, -1, 527, false);
                markerSprite = NumberCodec.loadSheet(528, -1, 529, false);
                smallFont = Resources.getFont(3);
                replayIcon = NumberCodec.loadImage(533, false);
                ballImage = NumberCodec.loadImage(581, false);
                shotMeter = NumberCodec.loadSheet(114, -1, 115, false);
                meterMark = NumberCodec.loadImage(116, false);
                break;
            case 7:
                scoreBar = NumberCodec.loadImage(523, false);
                footerBar = NumberCodec.loadImage(524, false);
                actionIcon = NumberCodec.loadImage(525, false);
                scoreBarX = Resources.width - scoreBar.getWidth() >> 1;
                scoreBarY = 0;
                scoreBarHeight = 0 + scoreBar.getHeight();
                scoreboard = NumberCodec.loadAnimation(833, false);
                scoreboard.loadTable(834, false);
                scoreboard.setCapacity(2);
                scoreboard.loadElement(831, -1, 832, false);
                scoreboard.loadElement(829, -1, 830, false);
                clockDigits = NumberCodec.loadSheet(835, -1, 836, false);
                meterFrame = NumberCodec.loadImage(530, false);
                messageBox = NumberCodec.loadImage(531, false);
                messageBoxSmall = NumberCodec.loadImage(532, false);
                playerMarker = NumberCodec.loadImage(534, false);
                replayLogo = NumberCodec.loadImage(4, false);
                leftArrow = NumberCodec.loadImage(512, false);
                rightArrow = NumberCodec.loadImage(513, false);
                break;
            // Chunk 3 starts with an int that is skipped, followed by the row and column counts.
            case 8: {
                DataInputStream stream = NumberCodec.openChunk(3);
                stream.readInt();
                // little-endian dimensions of the run-length encoded tile table
                tileRows = stream.readUnsignedByte() | stream.readUnsignedByte() << 8 | stream.readUnsignedByte() << 16 | stream.readUnsignedByte() << 24;
                tileCols = stream.readUnsignedByte() | stream.readUnsignedByte() << 8 | stream.readUnsignedByte() << 16 | stream.readUnsignedByte() << 24;
                tileTable = new int[tileCols][];
                int[] runs = new int[tileRows << 1];
                // Each column reads (length, value) byte pairs until the lengths reach tileRows,
                // then keeps exactly the pairs read. Example: with 10 rows, pairs (4, a) and (6,
                // b) give the column {4, a, 6, b}.
                for (int col = 0; col < tileCols; col++) {
                    int count = 0;
                    int filled = 0;
                    while (filled < tileRows) {
                        runs[count << 1] = stream.readUnsignedByte();
                        runs[(count << 1) + 1] = stream.readUnsignedByte();
                        filled += runs[count << 1];
                        count++;
                    }
                    tileTable[col] = new int[count << 1];
                    System.arraycopy(runs, 0, tileTable[col], 0, count << 1);
                }
                // Set plays come from chunks 8 to 12, offence formations from 13 to 16, and zone
                // defences from 17 to 19.
                setPlays = new UnitScript[5];
                for (int index = 0; index < 5; index++) {
                    setPlays[index] = new UnitScript(NumberCodec.openChunk(index + 8));
                }
                offenceFormations = new FrameTable[4];
                zoneDefences = new FrameTable[4];
                for (int index = 0; index < 4; index++) {
                    offenceFormations[index] = new FrameTable(NumberCodec.openChunk(index + 13));
                }
                for (int index = 0; index < 3; index++) {
                    // Zone defence 0 is never loaded; only 1 to 3 are.
                    zoneDefences[index + 1] = new FrameTable(NumberCodec.openChunk(index + 17));
                }
                zoneDefences[0] = null;
                break;
            }
            // Animators are set up one squad per step: squad 0 here and squad 1 in the next step.
            case 9:
                for (int slot = 0; slot < 5; slot++) {
                    squads[0].getUnit(slot).initAnimator();
                }
                break;
            case 10:
                for (int slot = 0; slot < 5; slot++) {
                    squads[1].getUnit(slot).initAnimator();
                }
                break;
            // Needs the animator made in step 9. Track i is loaded from chunk 117 + i, with the
            // length of the sequence that Unit.animationLookup maps i to.
            case 11: {
                Unit first = squads[0].getUnit(0);
                for (int index = 0; index < 50; index++) {
                    eventTracks[index] = new FrameTable2();
                    eventTracks[index].load(index + 117, first.animator.getSequenceDuration(Unit.animationLookup[index]));
                }
                break;
            }
            default:
                break;
        }
        // Steps 1 to 10 report step * 8, so step 7 reports 56. Step 11 reports 100, which run
        // takes as the end of loading.
        int result = step * 8;
        if (step == 11) {
            result = 100;
            NumberCodec.collectGarbage();
        }
        return result;
    }
    
    /**
     * Writes the match only when active. It writes the header, the selected player as a signed id,
     * both squads, the ball and Difficulty, then the engine fields in the exact order loadState
     * reads them. During a replay it writes the live tick saved when the replay started.
     */
    public static void saveState(DataOutputStream stream) throws IOException {
        if (active) {
            SeasonDatabase.writeHeader(stream, squads[0].getTeamId(), squads[1].getTeamId(), mode);
            DataOutputStream out = stream;
            writePlayer(selectedPlayer, out);
            squads[0].save(out);
            squads[1].save(out);
            ball.writeState(out);
            Difficulty.save(out);
            out.writeInt(state);
            out.writeInt(prevState);
            out.writeInt(pendingAction);
            out.writeInt(flags);
            if (replaying) {
                out.writeInt(savedTick);
            } else {
                out.writeInt(tick);
            }
            out.writeInt(matchTime);
            out.writeInt(cursorIndex);
            out.writeInt(hoverIndex);
            out.writeBoolean(switchPending);
            out.writeInt(activeSide);
            out.writeInt(captionEvent);
            out.writeInt(captionEnd);
            out.writeInt(captionId);
            out.writeBoolean(paused);
            out.writeInt(lastTouchTick);
            out.writeInt(rightTapTimer);
            out.writeInt(leftTapTimer);
            out.writeInt(nextCueTick);
            out.writeInt(difficulty);
            out.writeInt(aimTarget);
            out.writeInt(meterFill);
            out.writeInt(aimTimer);
            out.writeInt(passStart);
            for (int index = 0; index < 4; index++) {
                out.writeInt(passIndices[index]);
            }
            out.writeInt(cueTime);
            out.writeInt(meterNeedle);
            out.writeInt(lockedAimX);
            out.writeInt(cpuAimX);
            out.writeInt(cpuAimY);
            out.writeInt(pendingHints);
            out.writeInt(shownHints);
            out.writeInt(hintIndex);
        }
    }
    
    /**
     * Reads what saveState wrote, in the same order, into an engine whose load steps have already
     * made the ball and squads. Header entries 3 to 5 give the teams and mode. Afterwards frame
     * timing restarts with index as lastTick, the camera snaps into place, the game pauses and
     * screen 3 opens; no replay is resumed.
     */
    public static void loadState(DataInputStream stream, int index) throws IOException {
        Difficulty.bindBall(ball);
        int[] header = SeasonDatabase.readHeader(stream);
        setTeams(header[3], header[4], header[5]);
        DataInputStream in = stream;
        selectedPlayer = readPlayer(stream);
        squads[0].load(in);
        squads[1].load(in);
        ball.readState(in);
        Difficulty.load(in);
        state = in.readInt();
        prevState = in.readInt();
        pendingAction = in.readInt();
        flags = in.readInt();
        tick = in.readInt();
        matchTime = in.readInt();
        cursorIndex = in.readInt();
        hoverIndex = in.readInt();
        switchPending = in.readBoolean();
        activeSide = in.readInt();
        captionEvent = in.readInt();
        captionEnd = in.readInt();
        captionId = in.readInt();
        paused = in.readBoolean();
        lastTouchTick = in.readInt();
        rightTapTimer = in.readInt();
        leftTapTimer = in.readInt();
        nextCueTick = in.readInt();
        difficulty = in.readInt();
        aimTarget = in.readInt();
        meterFill = in.readInt();
        aimTimer = in.readInt();
        passStart = in.readInt();
        for (int slot = 0; slot < 4; slot++) {
            passIndices[slot] = in.readInt();
        }
        cueTime = in.readInt();
        meterNeedle = in.readInt();
        lockedAimX = in.readInt();
        cpuAimX = in.readInt();
        cpuAimY = in.readInt();
        pendingHints = in.readInt();
        shownHints = in.readInt();
        hintIndex = in.readInt();
        timeStep = 0;
        tickSpeed = 0;
        lastTick = index;
        finished = false;
        active = true;
        inputBlocked = false;
        applyCamera(tickSpeed, false);
        setPaused(true);
        GameFlow.setNextScreen(3);
        GameFlow.activate(true);
    }
    
    /**
     * Starts a match at tick 0 with the user on side. Option 1 values 0 and 2 are kept as the
     * difficulty, and any other value becomes 1. Bit 9 is forced on after loadMatchData, so the
     * sixty-second call waits until the tip-off clears the bit for a match longer than 60 seconds.
     * Commentary call 22 opens the match.
     */
    public static void resetMatch(int side, int time) {
        lastTick = time;
        timeStep = 0;
        tick = 0;
        replayTimer = 0;
        activeSide = side;
        finished = false;
        rightTapTimer = 0;
        leftTapTimer = 0;
        lastTouchTick = 0;
        switch (Resources.getOption(1)) {
            case 0:
                difficulty = 0;
                break;
            case 2:
                difficulty = 2;
                break;
            default:
                difficulty = 1;
                break;
        }
        aimTimer = -1;
        aimHintEnd = -1;
        aimTarget = 0;
        active = true;
        Difficulty.bindBall(ball);
        loadMatchData();
        flags = NumberCodec.setBit(flags, 9, true);
        Resources.stopTimer();
        Resources.resetWait();
        playCommentary(22);
        periodEnded = false;
    }
    
    /**
     * Plays sound 51 and sets bit 8, so updateFrame runs loadMatchData once tick reaches 2000
     * ticks from now.
     */
    public static void startNextPeriod() {
        playSound(51);
        nextCueTick = tick + 2000;
        flags = NumberCodec.setBit(flags, 8, true);
    }
    
    /**
     * Prepares a period from Difficulty.startPeriod: clears the picker, panel and replay state,
     * then chooses the user's player. Periods 0 and 4 onward begin with a tip-off, so the lineup
     * unit for the user's side is selected and the tip-off wait starts at tick. Other periods move
     * the selection off the two lineup units. Any period after the first pauses on screen 9.
     */
    private static void loadMatchData() {
        Unit[] lineup = Difficulty.startPeriod(matchTime, tick);
        int period = Difficulty.getPeriod();
        flags = NumberCodec.setBit(flags, 1, false);
        captionEnd = -1;
        hoverIndex = -1;
        moveMask = 0;
        passStart = 0;
        passTimer = 0;
        hoverIndex = -1;
        moveMask = 0;
        playPanelOpen = false;
        switchPending = false;
        replaying = false;
        SeasonDatabase.resetHistory();
        if (period == 0 || period >= 4) {
            if (period >= 4) {
                overtimeTipOff = true;
            } else {
                overtimeTipOff = false;
            }
            selectedPlayer = lineup[activeSide];
            Squad squad = squads[activeSide];
            for (int slot = 0; slot < 5; slot++) {
                if (selectedPlayer == squad.getUnit(slot)) {
                    cursorIndex = slot;
                    break;
                }
            }
            periodStart = tick;
            flags = NumberCodec.setBit(flags, 6, false);
        } else {
            swapActive(lineup[0], lineup[1], lineup[activeSide] != null);
        }
        tickSpeed = 0;
        applyCamera(0, false);
        setWindow(NumberCodec.elapsedMillis(), true);
        Resources.clearKeyQueue();
        inputBlocked = false;
        // Starts the scoreboard animation 5000 ticks before tick.
        scoreboard.setSequence(0, tick - 5000);
        if (Difficulty.getPeriod() != 0) {
            setPaused(true);
            GameFlow.setNextScreen(9);
            GameFlow.activate(true);
        }
        // With 60 seconds or less of match time, the sixty-second call is marked as done.
        if (matchTime / 1000 <= 60) {
            flags = NumberCodec.setBit(flags, 9, true);
        } else {
            flags = NumberCodec.setBit(flags, 9, false);
        }
        flags = NumberCodec.setBit(flags, 10, false);
    }
    
    /**
     * Moves the selection off units a and b by stepping cursorIndex back one slot (0 wraps to 4)
     * and moving hoverIndex off the new slot. With toLead it keeps stepping back until slot 0 is
     * selected; toLead is dropped when slot 0 is a or b. Example: cursor 0 on unit a, without
     * toLead, ends on slot 4.
     */
    private static void swapActive(Unit a, Unit b, boolean toLead) {
        Squad current = squads[activeSide];
        if (toLead &&
            (b == current.getUnit(0) || a == current.getUnit(0))) {
            toLead = false;
        }
        for (;;) {
            if (selectedPlayer == a || selectedPlayer == b) {
                cursorIndex--;
                if (cursorIndex < 0) {
                    cursorIndex = 4;
                }
                if (hoverIndex == cursorIndex) {
                    hoverIndex--;
                    if (hoverIndex < 0) {
                        hoverIndex += 5;
                    }
                }
                selectedPlayer = squads[activeSide].getUnit(cursorIndex);
            }
            if (!toLead ||
                selectedPlayer == current.getUnit(0))
                return;
            cursorIndex--;
            if (cursorIndex < 0) {
                cursorIndex = 4;
            }
            selectedPlayer = squads[activeSide].getUnit(cursorIndex);
        }
    }
    
    /**
     * False as soon as any of the ten units is in state 18.
     */
    public static boolean allPlayersFree() {
        for (int team = 0; team < 2; team++) {
            for (int slot = 0; slot < 5; slot++) {
                int action = squads[team].getUnit(slot).getState();
                if (action == 18) {
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Queues hint 5 only when the unit is the user's player.
     */
    public static void onPlayerLost(Unit unit) {
        if (unit == selectedPlayer) {
            queueHint(5);
        }
    }
    
    /**
     * Leaves the free-throw state and hides the shot meter.
     */
    public static void endFreeThrows() {
        changeState(0);
        setAiming(false);
    }
    
    /**
     * Enters state 1 with step 0, so the next frame sets up the meter.
     */
    public static void startFreeThrow() {
        changeState(1);
        pendingAction = 0;
    }
    
    public static void shootBall() {
        pendingAction = 2;
    }
    
    /**
     * Only when shots are left does step 3 wait 2500 ticks before giving the ball to the shooter.
     */
    public static void scheduleFreeThrow(int time) {
        if (Difficulty.getShots() > 0) {
            pendingAction = 3;
            cueTime = time + 2500;
        }
    }
    
    /**
     * Fills the announcement box for Difficulty's subject unit, given as a signed id, and shows it
     * for 2500 ticks. The title is text 47 plus "number F. Lastname". The subtitle is text 119
     * when stats[10] is 6 or more and option 2 is at least 1, otherwise text 102 plus the last
     * action. With subject 0 the texts are kept and only the time is reset.
     */
    public static void announcePlayer(int time) {
        closePassPicker();
        if (Difficulty.getSubjectIndex() != 0) {
            int sideId = Difficulty.getSubjectIndex();
            Unit unit = (sideId > 0) ? squads[0].getUnit(sideId - 1) : squads[1].getUnit(-sideId - 1);
            UnitState unitState = unit.getTuning();
            String fullName = new StringBuffer().append(unitState.jerseyNumber).append(" ").append(unitState.firstName.charAt(0)).append(". ").append(unitState.lastName).toString();
            statusText.setLength(0);
            titleText.setLength(0);
            subtitleText.setLength(0);
            titleText.append(Resources.getText(47));
            titleText.append(fullName);
            if (unit.getStats()[10] >= 6 && Resources.getOption(2) >= 1) {
                subtitleText.append(Resources.getText(119));
            } else {
                subtitleText = Resources.getText(102 + Difficulty.getLastAction());
            }
            if (Difficulty.getLastAction() >= 9) {
                int counter = squads[unit.getTeam()].getTeamFouls();
                int[] attrs = unit.getStats();
                TextBuffer first = Resources.getText(116);
                TextBuffer second = Resources.getText(117);
                TextBuffer third = Resources.getText(118);
                // From action 9 on, the team fouls pick the status wording. 0 gives the count text
                // and text 116. 1 to 4 add the foul count text and text 117, so 3 fouls use text
                // 99. 5 or more add text 118.
                if (counter >= 5) {
                    statusText.append(Resources.getText(97 + attrs[10] - 1));
                    statusText.append(" ");
                    statusText.append(first.toString());
                    statusText.append(". ");
                    statusText.append(third.toString());
                } else if (counter == 0) {
                    statusText.append(Resources.getText(97 + attrs[10] - 1));
                    statusText.append(" ");
                    statusText.append(first.toString());
                    statusText.append(".");
                } else {
                    statusText.append(Resources.getText(97 + attrs[10] - 1));
                    statusText.append(" ");
                    statusText.append(first.toString());
                    statusText.append(". ");
                    statusText.append(Resources.getText(counter + 97 - 1).toString());
                    statusText.append(" ");
                    statusText.append(second.toString());
                }
            }
        }
        messageTime = time + 2500;
    }
    
    /**
     * Keeps the previous state in prevState.
     */
    private static void changeState(int newState) {
        prevState = state;
        state = newState;
    }
    
    /**
     * Does nothing when the state is unchanged. Pausing resets the Resources wait. Unpausing sets
     * Resources.timer to 0 and clears waiting, unless a wait is running with a timer other than
     * -1.
     */
    public static void setPaused(boolean paused) {
        if (GameEngine.paused == paused)
            return;
        if (paused) {
            NumberCodec.elapsedMillis();
            Resources.resetWait();
        } else if (!Resources.isWaiting() ||
            (Resources.isWaiting() && Resources.timer == -1)) {
            Resources.timer = 0;
            Resources.clearWaiting(false);
        }
        GameEngine.paused = paused;
    }
    
    public static boolean isLoading() {
        return loading;
    }
    
    /**
     * True while a replay is running or scheduled by replayTimer.
     */
    public static boolean isReplayActive() {
        if (replayTimer == 0 &&
            !replaying)
            return false;
        return true;
    }
    
    /**
     * Key press handler; it returns true for every key and does nothing while loading or paused.
     * In state 1 only keys 1 and 14 act, and only when the user's team holds the ball. The first
     * press locks the horizontal meter and restarts the needle at a random value and direction for
     * the vertical pass; the next press sends input 512 to the shooter. Otherwise fire (keys 1 and
     * 14) acts by context, and keys 2 to 9 set move bits or pick set plays.
     */
    public static boolean handleKey(int keyHigh, int key, boolean keyDown) {
        if (loading) return true;
        if (paused) return true;
        boolean handled;
        switch (state) {
            case 1: {
                switch (key) {
                    case 1:
                    case 14: {
                        Unit owner;
                        if (ball.getOwner() != null &&
                            (owner = ball.getOwner()).getTeam() == selectedPlayer.getTeam()) {
                            if (NumberCodec.hasBit(flags, 3)) {
                                lockedAimX = meterNeedle;
                                flags = NumberCodec.setBit(flags, 3, false);
                                meterNeedle = NumberCodec.nextRandom(65536);
                                flags = NumberCodec.setBit(flags, 2, NumberCodec.nextRandom(2) == 1);
                                break;
                            }
                            owner.applyInput(512, tick, true);
                        }
                        break;
                    }
                    default:
                        break;
                }
                handled = true;
                break;
            }
            default: {
                Unit holder = ball.getOwner();
                switch (key) {
                    case 1:
                    case 14:
                        // Fire sets bit 256 in moveMask even when the rest of this press is
                        // blocked.
                        applyMove(256, true);
                        if (!inputBlocked &&
                            !playPanelOpen) {
                            // A pending tip-off that has shown its caption is started by the user
                            // here, unless it has already started.
                            if (Difficulty.isTipOffPending() &&
                                captionEnd != -1 &&
                                !NumberCodec.hasBit(flags, 6)) {
                                Difficulty.startTipOff(true, tick);
                                flags = NumberCodec.setBit(flags, 6, true);
                                if (matchTime / 1000 > 60) {
                                    flags = NumberCodec.setBit(flags, 9, false);
                                }
                            } else if (holder == selectedPlayer) {
                                // For the user's own carrier: special action 6 sends input 1. An
                                // open picker passes to hoverIndex if the player is in state 0 or
                                // 2. Otherwise the press time is noted, and handleKeyRelease
                                // decides between the picker and a shot.
                                if (ball.getOwner().chooseAction() == 6) {
                                    ball.getOwner().applyInput(1, tick, true);
                                } else if (NumberCodec.hasBit(flags, 1)) {
                                    closePassPicker();
                                    int action;
                                    if ((action = selectedPlayer.getState()) == 2 ||
                                        action == 0) {
                                        Unit target = getSquad(selectedPlayer).getUnit(hoverIndex);
                                        setPassPicker(false);
                                        selectedPlayer.setReceiver(target);
                                        selectedPlayer.applyInput(4, tick, true);
                                    }
                                } else {
                                    selectedPlayer.setManual(true);
                                    lastTouchTick = tick;
                                }
                            } else if (holder != null &&
                                holder.getTeam() == selectedPlayer.getTeam() &&
                                holder.getBehavior() == 3) {
                                // A teammate in behavior 3 holds the ball. The pass request is
                                // skipped during a pending tip-off, during stealCooldown, or while
                                // any unit is in state 18.
                                passBlock: {
                                    Unit owner;
                                    if (!Difficulty.isTipOffPending() &&
                                        stealCooldown <= 0 &&
                                        (owner = ball.getOwner()) != null &&
                                        owner.getTeam() == selectedPlayer.getTeam()) {
                                        if (owner != selectedPlayer) {
                                            if (!allPlayersFree())
                                                break passBlock;
                                            owner.setReceiver(selectedPlayer);
                                        } else {
                                            if (hoverIndex < 0)
                                                break passBlock;
                                            Unit target = squads[activeSide].getUnit(hoverIndex);
                                            if (owner.getState() != 6 && owner.getState() != 8) {
                                                owner.setReceiver(target);
                                            }
                                        }
                                        setPassPicker(false);
                                        // The owner is in behavior 3 in this branch, so input 4
                                        // goes out only when its flag 0x20 is clear.
                                        if (owner.getBehavior() != 3 ||
                                            (owner.getFlags() & 0x20) == 0) {
                                            owner.applyInput(4, tick, true);
                                        }
                                    }
                                }
                                closePassPicker();
                            } else if (selectedPlayer.getBehavior() != 2) {
                                // Without the ball and outside behavior 2, the player's relation
                                // picks the action. 0 sends input 16 when the other side has
                                // possession, 1 sends input 8, and 2 moves control to the teammate
                                // nearest the ball.
                                selectedPlayer.setManual(true);
                                switch (selectedPlayer.getRelation()) {
                                    case 0:
                                        if (Difficulty.getPossessionSide() != -1 && selectedPlayer.getTeam() != Difficulty.getPossessionSide()) {
                                            selectedPlayer.setManual(true);
                                            selectedPlayer.applyInput(16, tick, true);
                                        }
                                        break;
                                    case 1:
                                        selectedPlayer.applyInput(8, tick, true);
                                        break;
                                    case 2: {
                                        Squad selectedSquad = squads[selectedPlayer.getTeam()];
                                        Vector3 diff = NumberCodec.obtainPoint();
                                        int bestSlot = -1;
                                        int bestDist = 0;
                                        // The direction from the ball toward ±833867, chosen by
                                        // the player's facing, splits mates into those ahead and
                                        // those behind.
                                        int basketX = !selectedPlayer.isFlipped() ? -833867 : 833867;
                                        int dirZ = -ball.getPosition().z;
                                        int dirX = basketX - ball.getPosition().x;
                                        for (int slot = 0; slot < 5; slot++) {
                                            Unit mate;
                                            if ((mate = selectedSquad.getUnit(slot)).getBehavior() != 3 &&
                                                mate.getState() != 18) {
                                                diff.setDifference(mate.getPosition(), ball.getPosition());
                                                int dist = diff.lengthSquared();
                                                // players behind the ball count four times as far
                                                if (NumberCodec.mul(dirZ, diff.z) + NumberCodec.mul(dirX, diff.x) < 0) {
                                                    // Four times the squared distance equals twice the
                                                    // distance. A mate 30 behind counts as 60 and loses
                                                    // to one 50 ahead.
                                                    dist <<= 2;
                                                }
                                                if (bestSlot < 0 || dist < bestDist) {
                                                    bestDist = dist;
                                                    bestSlot = slot;
                                                }
                                            }
                                        }
                                        if (bestSlot >= 0) {
                                            cursorIndex = bestSlot;
                                            selectedPlayer = selectedSquad.getUnit(cursorIndex);
                                        }
                                        NumberCodec.releasePoint(diff);
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                            // Any fire press that reaches this point ends a running replay.
                            if (replaying) {
                                replaying = false;
                            }
                        }
                        break;
                    case 2:
                        if (!inputBlocked) {
                            // With the panel open, keys 2, 4, 5 and 3 choose plays 0, 1, 2 and 3
                            // and close the panel.
                            if (playPanelOpen) {
                                getSquad(selectedPlayer).handleSetPiece(0, ball, tick);
                                playPanelOpen = false;
                                break;
                            }
                            applyMove(4, true);
                        }
                        break;
                    case 3:
                        if (!inputBlocked) {
                            if (playPanelOpen) {
                                getSquad(selectedPlayer).handleSetPiece(3, ball, tick);
                                playPanelOpen = false;
                                break;
                            }
                            applyMove(8, true);
                        }
                        break;
                    case 4:
                        if (!inputBlocked) {
                            if (playPanelOpen) {
                                getSquad(selectedPlayer).handleSetPiece(1, ball, tick);
                                playPanelOpen = false;
                            } else if (leftTapTimer > 0) {
                                // A second press of key 4 within 300 ticks sends input 16384 if
                                // the player is flipped. The first press only opens the window,
                                // and a second press does not renew it.
                                if (selectedPlayer.isFlipped()) {
                                    selectedPlayer.applyInput(16384, tick, true);
                                }
                            } else if (leftTapTimer <= 0) {
                                leftTapTimer = 300;
                            }
                            applyMove(1, true);
                        }
                        break;
                    case 5:
                        if (!inputBlocked) {
                            if (playPanelOpen) {
                                getSquad(selectedPlayer).handleSetPiece(2, ball, tick);
                                playPanelOpen = false;
                            } else if (rightTapTimer > 0) {
                                // Key 5 mirrors key 4, but for a player who is not flipped.
                                if (!selectedPlayer.isFlipped()) {
                                    selectedPlayer.applyInput(16384, tick, true);
                                }
                            } else if (rightTapTimer <= 0) {
                                rightTapTimer = 300;
                            }
                            applyMove(2, true);
                        }
                        break;
                    case 6:
                        if (!inputBlocked && !playPanelOpen) {
                            applyMove(16, true);
                        }
                        break;
                    case 7:
                        if (!inputBlocked && !playPanelOpen) {
                            applyMove(32, true);
                        }
                        break;
                    case 8:
                        if (!inputBlocked && !playPanelOpen) {
                            applyMove(64, true);
                        }
                        break;
                    case 9:
                        if (!inputBlocked && !playPanelOpen) {
                            applyMove(128, true);
                        }
                        break;
                    default:
                        break;
                }
                handled = true;
                break;
            }
        }
        return handled;
    }
    
    /**
     * Key release handler; it does nothing while loading or paused. It returns true for keys 13,
     * 15 and 16 and false for the others. Keys 13 and 16 pause and open screen 3. Key 15 toggles
     * the play panel for the user's carrier. Releasing fire decides between tap and hold, and
     * other releases clear their move bits.
     */
    public static boolean handleKeyRelease(int keyHigh, int key, boolean keyDown) {
        if (loading) return true;
        if (paused) return true;
        switch (key) {
            case 13:
            case 16:
                setPaused(true);
                GameFlow.setNextScreen(3);
                GameFlow.activate(true);
                // 255 clears the eight direction bits but not fire's 256.
                applyMove(255, false);
                return true;
            case 15:
                if ((!NumberCodec.hasBit(flags, 1) || passTimer > 0) &&
                    !NumberCodec.hasBit(flags, 4) &&
                    ball.getOwner() != null &&
                    ball.getOwner() == selectedPlayer &&
                    ball.getOwner().getBehavior() != 3) {
                    queueHint(6);
                    playPanelOpen = !playPanelOpen;
                }
                return true;
            default: {
                boolean handled = false;
                switch (key) {
                    case 1:
                    case 14:
                        if (!inputBlocked) {
                            if (ball.getOwner() == selectedPlayer &&
                                !NumberCodec.hasBit(flags, 1) &&
                                ball.getOwner().getBehavior() != 3) {
                                // A release within 250 ticks of the press is a tap and opens the
                                // pass picker. A later release shoots, using releaseShot when
                                // option 5 is on, and aimStart then starts the meter timer.
                                if (tick - lastTouchTick <= 250) {
                                    int now = tick;
                                    if (!NumberCodec.hasBit(flags, 1) &&
                                        null != ball.getOwner() &&
                                        ball.getOwner().isIdle()) {
                                        flags = NumberCodec.setBit(flags, 1, true);
                                        int ownerSlot = ball.getOwner().getGridIndex();
                                        Vector3 diff = NumberCodec.obtainPoint();
                                        Squad squad = (selectedPlayer.getTeam() == 0) ? squads[0] : squads[1];
                                        int count = 0;
                                        // Up to four teammates other than the owner are listed in
                                        // slot order with their scores, so index i of passIndices
                                        // matches index i of passScores.
                                        for (int slot = 0; slot < 5 &&
                                            count < 4; slot++) {
                                            Unit mate = squad.getUnit(slot);
                                            if (slot != ownerSlot) {
                                                passIndices[count] = slot;
                                                if (ball.getOwner() != null &&
                                                    NumberCodec.hasBit(flags, 1)) {
                                                    diff.setDifference(mate.getPosition(), ball.getOwner().getPosition());
                                                    passScores[count] = scoreReceiver(mate, diff.length());
                                                } else {
                                                    passScores[count] = 65536;
                                                }
                                                count++;
                                            }
                                        }
                                        NumberCodec.releasePoint(diff);
                                        passStart = now;
                                        passTimer = 0;
                                        selectedPlayer.setManual(true);
                                        queueHint(3);
                                    }
                                } else {
                                    if (Resources.getOption(5) != 0) {
                                        selectedPlayer.releaseShot();
                                    } else {
                                        selectedPlayer.applyInput(1, tick, false);
                                    }
                                    aimStart();
                                }
                            }
                            lastTouchTick = 0;
                            applyMove(256, false);
                        }
                        break;
                    case 2:
                        applyMove(4, false);
                        break;
                    case 3:
                        applyMove(8, false);
                        break;
                    case 4:
                        applyMove(1, false);
                        if (inputBlocked) break;
                        break;
                    case 5:
                        applyMove(2, false);
                        if (inputBlocked) break;
                        break;
                    case 6:
                        applyMove(16, false);
                        break;
                    case 7:
                        applyMove(32, false);
                        break;
                    case 8:
                        applyMove(64, false);
                        break;
                    case 9:
                        applyMove(128, false);
                        break;
                    default:
                        break;
                }
                return handled;
            }
        }
    }
    
    /**
     * Per-frame update, called with the current time; it always returns true. It measures and caps
     * the frame step, shows queued hints, tears down a finished match, and drives the tip-off and
     * free-throw steps. When not paused it runs either a replay frame or a live one. A live frame
     * ticks Difficulty, both squads and the ball, picks the pass suggestion, lets control follow
     * the ball, updates aiming and the camera, and records a snapshot.
     */
    public final boolean updateFrame(int now) {
        if (loading) return true;
        updateCrowd();
        // Example: 400 ticks since the last frame advance the game by only 150.
        timeStep = Math.min(now - lastTick, 150);
        lastTick = now;
        tickSpeed = NumberCodec.mul(NumberCodec.toFixed(timeStep), 66);
        if (!paused &&
            pendingHints != 0) {
            // Every pending hint bit is moved into shownHints and cleared; if several are pending
            // the dialog shows the highest bit.
            for (int bit = 0; bit < 7; bit++) {
                if ((pendingHints & 1 << bit) != 0) {
                    shownHints |= 1 << bit;
                    pendingHints &= ~(1 << bit);
                    hintIndex = bit;
                    applyMove(255, false);
                    GameFlow.setMedal(hintIndex);
                    GameFlow.showDialog(8);
                    paused = true;
                }
            }
        }
        // When Difficulty says the match is over and the mode is above 0, the season tables are
        // saved and the record named by SeasonDatabase.getFileName is deleted. Every asset and
        // object is then dropped, so the constructor and load steps must set them again. Modes 1
        // and 2 go to screen 10 with menu 24 or the results; other modes go to screen 2.
        if (finished) {
            boolean gameOver;
            if ((gameOver = Difficulty.isMatchOver()) &&
                Resources.getMode() > 0) {
                SeasonDatabase.saveTables(squads[0].getScore(), squads[1].getScore(), squads[0].getStats(), squads[1].getStats());
            }
            if (Difficulty.isMatchOver()) {
                NumberCodec.deleteRecord(SeasonDatabase.getFileName(Resources.getMode()));
            }
            Resources.endGame();
            Resources.resetWait();
            Resources.clearWaiting(false);
            Resources.timer = -1;
            NumberCodec.collectGarbage();
            paused = false;
            Difficulty.release();
            ball.clearOwners();
            ball = null;
            squads[0].release();
            squads[1].release();
            squads = null;
            selectedPlayer = null;
            canvas = null;
            cameraPos = null;
            database = null;
            leftArrow = null;
            rightArrow = null;
            ballImage = null;
            scoreboard = null;
            eventTracks = null;
            shotMeter = null;
            meterMark = null;
            smallFont = null;
            scoreFont = null;
            clockFont = null;
            subFont = null;
            titleFont = null;
            bigFont = null;
            scoreBar = null;
            footerBar = null;
            actionIcon = null;
            bannerSprite = null;
            markerImage = null;
            arrowSprite = null;
            markerSprite = null;
            splash = null;
            meterFrame = null;
            messageBox = null;
            messageBoxSmall = null;
            clockDigits = null;
            replayLogo = null;
            titleText = null;
            subtitleText = null;
            statusText = null;
            clockText = null;
            playerNameText = null;
            targetNameText = null;
            numberText = null;
            markerText = null;
            playerMarker = null;
            standImage = null;
            crowdTile = null;
            floorImage = null;
            centerLogo = null;
            skinSprites = null;
            bodySprites = null;
            kitSprites = null;
            tileTable = null;
            offenceFormations = null;
            setPlays = null;
            zoneDefences = null;
            NumberCodec.clearCaches();
            NumberCodec.collectGarbage();
            switch (Resources.getMode()) {
                case 1:
                case 2:
                    GameFlow.setNextScreen(10);
                    if (gameOver) {
                        SeasonDatabase.applySavedTables();
                        GameFlow.openMenu(24);
                        break;
                    }
                    GameFlow.showResults();
                    break;
                default:
                    GameFlow.setNextScreen(2);
                    break;
            }
            GameFlow.activate(true);
            return true;
        }
        // With no caption yet, the jump ball is tossed after the wait, and event 14 sets a
        // caption. Once that caption has run 750 ticks, the tip-off starts for the CPU unless the
        // user already started it. Example: captionEnd 12000 means the start comes after tick
        // 10750.
        if (Difficulty.isTipOffPending()) {
            if (captionEnd == -1) {
                int wait = 3000;
                if (Resources.getOption(8) != 0) {
                    wait += 5000;
                }
                // If no action has started, the tip-off comes 3000 ticks after the period's start,
                // or 8000 with option 8 on.
                if (tick >= periodStart + wait) {
                    queueHint(0);
                    Difficulty.tossJumpBall();
                    reportEvent(14, tick);
                }
            } else {
                if (!NumberCodec.hasBit(flags, 6) &&
                    tick - (captionEnd - 2000) > 750) {
                    flags = NumberCodec.setBit(flags, 6, true);
                    Difficulty.startTipOff(false, tick);
                    if (matchTime / 1000 > 60) {
                        flags = NumberCodec.setBit(flags, 9, false);
                    }
                }
            }
        }
        switch (state) {
            case 1:
                switch (pendingAction) {
                    // Step 0 starts the needle at a random value and direction, with bit 3 set for
                    // the first pass. For a CPU shooter both values are chosen now. With a chance
                    // of freeThrow percent, x is exactly 32768; otherwise it is 8192 to 24575 to
                    // either side. y lies within 8192 of 32768.
                    case 0: {
                        Difficulty.clearReady();
                        pendingAction = 1;
                        meterNeedle = NumberCodec.nextRandom(65536);
                        flags = NumberCodec.setBit(NumberCodec.setBit(flags, 2, NumberCodec.nextRandom(2) == 1), 3, true);
                        Unit owner;
                        if ((owner = ball.getOwner()).getTeam() != selectedPlayer.getTeam()) {
                            boolean accurate = NumberCodec.nextRandom(100) < owner.getTuning().freeThrow;
                            int offset;
                            if (accurate) {
                                offset = 0;
                            } else {
                                offset = 8192 + NumberCodec.nextRandom(16384);
                            }
                            cpuAimX = 32768 + offset * ((NumberCodec.nextRandom(2) == 0) ? 1 : -1);
                            cpuAimY = 32768 + NumberCodec.nextRandom(8192) * ((NumberCodec.nextRandom(2) == 0) ? 1 : -1);
                            lockedAimX = cpuAimX;
                            meterNeedle = cpuAimY;
                        }
                        break;
                    }
                    // Runs while the shooter is in state 13. 655 is about 0.01, so the speed falls
                    // with skill: 131072 at freeThrow 0, about 61206 at 80, and about 43691 at
                    // 100. The needle moves by speed times tickSpeed and bounces at 0 and 65536:
                    // 64000 plus 3000 becomes 64072, moving down. A CPU shooter sends input 512 at
                    // once.
                    case 1: {
                        Unit owner;
                        if ((owner = ball.getOwner()).getState() == 13) {
                            int skill = 65536 - NumberCodec.mul(NumberCodec.toFixed(owner.getTuning().freeThrow), 655);
                            int minSpeed = 43691;
                            int speed = minSpeed + NumberCodec.mul(skill, 131072 - minSpeed);
                            if (owner == selectedPlayer) {
                                if (NumberCodec.hasBit(flags, 2)) {
                                    if ((meterNeedle += NumberCodec.mul(speed, tickSpeed)) >= 65536) {
                                        meterNeedle = 65536 - (meterNeedle - 65536);
                                        flags = NumberCodec.setBit(flags, 2, false);
                                    }
                                } else if ((meterNeedle -= NumberCodec.mul(speed, tickSpeed)) <= 0) {
                                    meterNeedle = -meterNeedle;
                                    flags = NumberCodec.setBit(flags, 2, true);
                                }
                            } else {
                                pendingAction = -1;
                                owner.applyInput(512, tick, true);
                            }
                        }
                        break;
                    }
                    case 2: {
                        pendingAction = -1;
                        // Both meter values are centred on 32768, so the shot gets signed offsets
                        // from the centre.
                        int aimX = lockedAimX - 32768;
                        int aimY = meterNeedle - 32768;
                        ball.shoot(0, aimX, aimY, 12, tick, 0);
                        break;
                    }
                    // After cueTime the shooter, a signed id from Difficulty, gets the ball and
                    // possession, and bit 3 is set for the next meter.
                    case 3:
                        if (tick > cueTime) {
                            int focus = Difficulty.getShooterIndex();
                            pendingAction = -1;
                            Unit owner = (focus > 0) ? squads[0].getUnit(focus - 1) : squads[1].getUnit(-focus - 1);
                            ball.gainPossession(owner, false, tick, 0);
                            Difficulty.setPossession(owner.getTeam(), tick);
                            owner.applyInput(256, tick, true);
                            owner.setBehaviorMode(5, tick);
                            flags = NumberCodec.setBit(flags, 3, true);
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        if (!paused) {
            updateCrowd();
            int step = timeStep;
            int speed = tickSpeed;
            if (stealCooldown > 0) {
                stealCooldown -= timeStep;
            }
            // Bit 7, set by substitute, waits until no dialog is open. The timeout message is then
            // shown if Difficulty names a side, and the bit clears either way.
            if (NumberCodec.hasBit(flags, 7) &&
                !GameFlow.isDialogOpen()) {
                int side;
                if ((side = Difficulty.getTimeoutSide()) != -1) {
                    TextBuffer template = Resources.getText(226);
                    TextBuffer message = template.format(squads[side].getData().name);
                    GameFlow.setMessage(message);
                    GameFlow.setNextScreen(-1);
                    GameFlow.showDialog(5);
                }
                flags = NumberCodec.setBit(flags, 7, false);
            }
            // Fires while the timer is in its 60th second, from 60000 to 60999.
            if (!NumberCodec.hasBit(flags, 9) &&
                Difficulty.getTimer() / 1000 == 60) {
                playCommentary(15);
                flags = NumberCodec.setBit(flags, 9, true);
            }
            if (!NumberCodec.hasBit(flags, 10) &&
                Difficulty.getTimer() / 1000 <= 15) {
                playCommentary(14);
                flags = NumberCodec.setBit(flags, 10, true);
            }
            if (NumberCodec.hasBit(flags, 8) &&
                tick >= nextCueTick) {
                flags = NumberCodec.setBit(flags, 8, false);
                loadMatchData();
            }
            // While the play panel is open the game clock stands still.
            if (playPanelOpen) {
                step = 0;
                speed = 0;
            }
            // The picker closes after the owner's moveSpd ticks, or when the timer is at 500 or
            // less. Until then the game runs at a quarter of its speed: a 40 tick step becomes 10.
            if (NumberCodec.hasBit(flags, 1)) {
                int elapsed = tick - passStart;
                if (ball.getOwner() != null &&
                    elapsed >= ball.getOwner().getTuning().moveSpd ||
                    Difficulty.getTimer() <= 500) {
                    closePassPicker();
                } else {
                    step >>= 2;
                    speed >>= 2;
                }
            } else if (passTimer > 0) {
                passTimer -= step;
            }
            // Before aimStart, aiming with option 5 slows the game by aimSpeed; 29491 turns a 40
            // tick step into about 18.
            if (Resources.getOption(5) != 0 &&
                aimTimer < 0 &&
                aiming) {
                speed = NumberCodec.mul(speed, aimSpeed);
                step = NumberCodec.toInt(NumberCodec.mul(NumberCodec.toFixed(step), aimSpeed));
            }
            if (rightTapTimer > 0) {
                rightTapTimer -= step;
            }
            if (leftTapTimer > 0) {
                leftTapTimer -= step;
            }
            // Replays run at half speed.
            if (replaying) {
                speed = NumberCodec.mul(speed, 32768);
                step = NumberCodec.toInt(NumberCodec.mul(NumberCodec.toFixed(step), 32768));
            }
            tick += step;
            // A replay frame shows the snapshot for tick. When none is left, resetSnapshot ends
            // the replay and puts tick back to where the replay began.
            if (replaying) {
                if (!SeasonDatabase.restoreSnapshot(tick, snapshotData)) {
                    resetSnapshot();
                }
                applyCamera(tickSpeed, true);
            } else {
                // When replayTimer is reached, the live tick is saved, a 67 int buffer is made,
                // and playback starts from tick.
                if (replayTimer > 0 &&
                    replayTimer <= tick) {
                    replayTimer = 0;
                    if (!replaying) {
                        savedTick = tick;
                        replaying = true;
                        snapshotData = new int[67];
                        SeasonDatabase.setHistoryStamp(tick);
                        if (!SeasonDatabase.restoreSnapshot(tick, snapshotData)) {
                            resetSnapshot();
                        }
                    }
                }
                if (!replaying) {
                    // Each phase runs for both squads before the next phase starts.
                    Difficulty.tick(step, tick);
                    int possessor = Difficulty.getPossessionSide();
                    squads[0].evaluateSpace();
                    squads[1].evaluateSpace();
                    squads[0].update(selectedPlayer, ball, tick, step, speed);
                    squads[1].update(selectedPlayer, ball, tick, step, speed);
                    squads[0].notifyPlayers(tick, speed);
                    squads[1].notifyPlayers(tick, speed);
                    // While the user's side has the ball, the suggestion is the set-piece
                    // receiver. Failing that, teammates other than the selected one and not in
                    // state 6 or 18 are scanned, and one in state 8 wins at once. A mate is
                    // checked only when the dot test puts it in front, or when the last checked
                    // mate was not in front. It wins when nearer than the best so far (starting at
                    // 3755370), or when it is the first in-front mate after one that was not.
                    if (activeSide == possessor) {
                        int hadFront = 0;
                        int bestDist = 3755370;
                        if ((hoverIndex = squads[possessor].findSetPieceReceiver()) < 0) {
                            for (int slot = 0; slot < 5; slot++) {
                                Unit mate;
                                if ((mate = squads[possessor].getUnit(slot)) != selectedPlayer &&
                                    mate.getState() != 18 &&
                                    mate.getState() != 6) {
                                    if (mate.getState() == 8) {
                                        hoverIndex = slot;
                                        break;
                                    }
                                    int inFront;
                                    if ((inFront = NumberCodec.dot(selectedPlayer.getHeading(), mate.getPosition()) >= 0 ? 1 : 0) != 0 || hadFront == 0) {
                                        Vector3 diff;
                                        (diff = NumberCodec.obtainPoint()).setDifference(mate.getPosition(), selectedPlayer.getPosition());
                                        int dist;
                                        if ((dist = diff.length()) < bestDist) {
                                            bestDist = dist;
                                            hoverIndex = slot;
                                        } else if (hadFront == 0 &&
                                            inFront != 0) {
                                            bestDist = dist;
                                            hoverIndex = slot;
                                        }
                                        hadFront = inFront;
                                        NumberCodec.releasePoint(diff);
                                    }
                                }
                            }
                        }
                    }
                    // After the ball moves, control follows a teammate who has just gained
                    // possession.
                    ball.update(tick, speed);
                    if (ball.isPossessionCounted()) {
                        switchPlayer();
                    }
                    if (Resources.getOption(5) != 0 &&
                        aiming) {
                        if (ball.getOwner() != null) {
                            // Example: an owner height of 32768 with aimTarget 65536 fills half
                            // the meter.
                            meterFill = Math.abs(NumberCodec.div(ball.getOwner().getHeight(), aimTarget));
                        }
                        if (aimTimer >= 0) {
                            aimTimer += step;
                        }
                        if (aimTimer >= 3000 ||
                            (ball.getOwner() != selectedPlayer && ball.getState() != 0)) {
                            setAiming(false);
                        }
                    }
                    if (switchPending) {
                        selectedPlayer.applyInput(1, tick, true);
                        switchPending = false;
                    }
                }
                // Called every live frame so that held keys keep steering and a fire hold past 250
                // ticks starts the shot.
                applyMove(0, true);
                applyCamera(tickSpeed, true);
                // Frames that are not replaying record a snapshot for later replays to read.
                if (!replaying ||
                    replayTimer - tick > 1000) {
                    SeasonDatabase.recordSnapshot(ball, squads, tick);
                }
            }
        }
        return true;
    }
    
    /**
     * Ends a replay: tick returns to the live time saved when it started.
     */
    private static void resetSnapshot() {
        tick = savedTick;
        replaying = false;
        snapshotData = null;
    }
    
    /**
     * Scores a pass receiver in 16.16 from half the distance, the squad's reach value for the
     * slot, and the owner's passing; it needs a ball owner. Each reach step below 5 adds 0.1, and
     * the sum is scaled by passing/100. Example: distance 1877685, reach 3 and passing 80 give
     * 16384 + 13107 = 29491, times 0.8 is about 23593, the middle band in drawMarker.
     */
    public static int scoreReceiver(Unit unit, int distance) {
        int halfLength = distance >> 1;
        Squad squad = unit.getTeam() == 0 ? squads[0] : squads[1];
        // Distance gives up to half a point: zero once half the distance reaches 1877685.
        int distanceScore = Math.max(0, NumberCodec.div(1877685 - halfLength, 1877685)) >> 1;
        int moveBonus = NumberCodec.mul(5 - squad.getReach(unit.getGridIndex()) << 16, 13107) >> 1;
        int score = distanceScore + moveBonus;
        return NumberCodec.mul(score, NumberCodec.mul(NumberCodec.toFixed(ball.getOwner().getTuning().passing), 655));
    }
    
    private static void setPassPicker(boolean isOn) {
        flags = NumberCodec.setBit(flags, 1, isOn);
    }
    
    /**
     * With isOn, builds the meter from shotAccuracy in 16.16. The segment count is one plus the
     * number of blendSteps 1 to 4 at or below 1.25 times the accuracy. aimSpeed is 0.25 plus half
     * the missing accuracy, at most 0.75. Example: accuracy 39322 gives reach 49152, three
     * segments ending at 21845, 43690 and 65535, and aimSpeed 29491.
     */
    public static void setAiming(boolean isOn) {
        aiming = isOn;
        if (isOn) {
            int levels = 1;
            int stamina = selectedPlayer.shotAccuracy();
            int max;
            int min = Math.min(max = Math.max(16384, 16384 + NumberCodec.mul(32768, 65536 - stamina)), 49152);
            int reach = NumberCodec.mul(81920, stamina);
            for (int level = 1; level < 5; level++) {
                levelEnds[level] = 0;
                if (blendSteps[level] <= reach) {
                    levels++;
                }
            }
            // The bar is split into equal parts; with three levels each part is 65536/3 and
            // levelEnds holds the running ends.
            int width = NumberCodec.div(65536, NumberCodec.toFixed(levels));
            int sum = 0;
            for (int level = 0; level < levels; level++) {
                sum += width;
                levelEnds[level] = sum;
            }
            aimSpeed = min;
            hudX = (Resources.width >> 1) - (shotMeter.getWidth(0) >> 1);
            hudY = Resources.height - (shotMeter.getHeight(0) << 1);
            return;
        }
        aimTimer = -1;
        aimHintEnd = -1;
        aimTarget = 0;
    }
    
    public static void setAimTarget(int target) {
        aimTarget = target;
    }
    
    /**
     * Only when a target has been set, starts the aim timer, shows the hint for 3000 ticks and
     * fixes aimPower.
     */
    public static void aimStart() {
        if (aimTarget > 0) {
            aimTimer = 0;
            aimHintEnd = tick + 3000;
            aimPower = 65536 - selectedPlayer.adjustedAccuracy(false);
        }
    }
    
    /**
     * Draws one pass picker entry: a banner whose frame band follows the entry's score (above
     * 39321, above 6553, or lower) and the name above it, kept on screen. Nothing shows unless the
     * picker is open or passTimer runs, and the banner appears only while passTimer does not run.
     * The hovered entry is hidden whenever bit 0x40 of the time since the picker opened is set.
     * Option 4 chooses short name, jersey number, or text 27 plus slot.
     */
    private static void drawMarker(ClipGraphics g, Unit unit, int index, Vector3 screenPos) { 
        if (!NumberCodec.hasBit(flags, 1) &&
            passTimer <= 0) return; 
        if (unit.getGridIndex() == hoverIndex &&
            NumberCodec.hasBit(flags, 1) &&
            ((tick - passStart) & 0x40) != 0) return;
        
        int x = NumberCodec.toInt(screenPos.x);
        int y = Math.max(NumberCodec.toInt(screenPos.y), 30);
        TextBuffer s;
        switch (Resources.getOption(4)) {
            case 0:
                s = unit.getTuning().shortName;
                break;
            case 2:
                markerText.setLength(0);
                markerText.append(unit.getTuning().jerseyNumber);
                s = markerText;
                break;
            default:
                s = Resources.getText(27 + unit.getGridIndex());
                break;
        }
        int score;
        int frame;
        if ((score = passScores[index]) > 39321) {
            frame = index + 0;
        } else if (score > 6553) {
            frame = index + 4;
        } else {
            frame = index + 8;
        }
        int height = bannerSprite.getHeight(frame);
        int width = bannerSprite.getWidth(frame);
        int left;
        if (x - (width >> 1) < 0) {
            left = 0;
        } else if (x + width >= Resources.width) {
            left = Resources.width - width;
        } else {
            left = x - (width >> 1);
        }
        if (passTimer <= 0) {
            g.drawImage(markerImage, left + (width - markerImage.getWidth() >> 1), y + (height - markerImage.getHeight() >> 1));
            bannerSprite.drawFrame(g, frame, left, y);
        }
        ResourceLoader fontLoader = smallFont;
        int textWidth = fontLoader.measure(s);
        int textX = left + (width - textWidth >> 1);
        int textY = y - fontLoader.getSize();
        if (textX < 0) {
            textX = 0;
        } else if (textX + textWidth >= Resources.width) {
            textX = Resources.width - textWidth;
        }
        fontLoader.draw(g, s, textX, textY);
    }
    
    /**
     * Player position for drawing and for the camera. During a replay it comes from the snapshot:
     * team 1 slot 2 starts at 7 + 7 × 6 = 49. Otherwise it is the live position with y replaced by
     * the unit's height.
     */
    private static void pointOf(int team, int slot, Vector3 out) {
        if (replaying) {
            // snapshot holds six values per player after a seven value header
            int base = 7 + (team * 5 + slot) * 6;
            out.x = snapshotData[base];
            out.y = snapshotData[base + 1];
            out.z = snapshotData[base + 2];
            return;
        }
        out.copyFrom(squads[team].getUnit(slot).getPosition());
        out.y = squads[team].getUnit(slot).getHeight();
    }
    
    /**
     * Signed id of the ball's owner, or of its shooter when shooter is true, or 0. During a replay
     * it comes from snapshot slots 5 and 6.
     */
    private static int holderId(boolean shooter) {
        if (replaying) {
            if (shooter) {
                // Header slots 5 and 6 hold the owner and shooter ids in the same signed form
                // writePlayer writes.
                return snapshotData[6];
            }
            return snapshotData[5];
        }
        Unit holder;
        if (shooter) {
            if (ball.getShooter() == null) {
                return 0;
            }
            holder = ball.getShooter();
        } else {
            if (ball.getOwner() == null) {
                return 0;
            }
            holder = ball.getOwner();
        }
        return Unit.sideOf(holder);
    }
    
    /**
     * During a replay, the ball position comes from snapshot entries 2 to 4.
     */
    private static void pointOfBall(Vector3 out) {
        if (replaying) {
            out.x = snapshotData[2];
            out.y = snapshotData[3];
            out.z = snapshotData[4];
            return;
        }
        out.copyFrom(ball.getPosition());
    }
    
    /**
     * Draws one frame; while loading, only the progress screen. Otherwise it draws the floor, the
     * stands and set-piece spots, then the players, scoreboard points and ball sorted by depth.
     * Next come the pass markers or an edge arrow for the selected player, the score bar, footer
     * names, caption, shot meter and hint, replay icon, play panel, replay wipe, announcement box
     * and free-throw meter. This order lets later layers cover earlier ones.
     */
    public static void paint(ClipGraphics g) {
        if (loading) {
            if (loadProgress > 0) {
                int progress = loadProgress;
                boolean redraw = redrawAll;
                Image shown = splash;
                // Draws nothing until initLayout has loaded the splash and the fonts.
                if (shown == null ||
                    clockFont == null ||
                    scoreFont == null)
                    return;
                int width = Resources.width;
                TextBuffer text = Resources.getText(3);
                clockFont.measureNow(text);
                if (redrawAll) {
                    redrawAll = false;
                }
                // The first frame, and any frame after redrawAll was set, redraws the background
                // and leaves out the bar. Later frames draw only the bar, inset 2 pixels. Example:
                // 40% on a 240 pixel wide screen gives a 96 pixel bar, filled 92 wide.
                if (hudProgress == 0 ||
                    redraw) {
                    g.fillRect(null, -5987164);
                    g.drawImage(shown, (Resources.width >> 1) - (shown.getWidth() >> 1), 0);
                    clipRect.set(0, 178, Resources.width, 16);
                    g.drawBox(clipRect, -8355712, -16777216);
                    TextBuffer label = Resources.getText(3);
                    Rect band = NumberCodec.obtainRect(0, 194, Resources.width, clockFont.getSize() << 1);
                    g.fillRect(band, -15461356);
                    g.drawLine(1, band.y + band.height, Resources.width, band.y + band.height, 6316128);
                    NumberCodec.releaseRect(band);
                    clockFont.draw(g, label, (Resources.width >> 1) - (clockFont.measureNow(label) >> 1), 194);
                }
                int filled = progress * width / 100;
                if (redraw) {
                    hudProgress = 0;
                }
                if (hudProgress != 0) {
                    Rect bar = NumberCodec.obtainRect(0, 178, progress * Resources.width / 100, 16);
                    bar.x = bar.x + 2;
                    bar.y = bar.y + 2;
                    bar.width = bar.width - 4;
                    bar.height = bar.height - 4;
                    g.fillRect(bar, -16167797);
                    NumberCodec.releaseRect(bar);
                }
                hudProgress = filled;
            }
            return;
        }
        // The floor is drawn one pixel row at a time from the bottom. Each row moves sideways by
        // the camera skew times its row, the same skew projectToFloor adds to points. A row draws
        // the left half, then the image again with flag Integer.MIN_VALUE beside it, then the
        // centre logo over the seam.
        g.fillRect(null, 0);
        int stripWidth = floorImage.getWidth() << 1;
        int height = floorImage.getHeight();
        int x = floorPos.x;
        int y = floorPos.y + floorPos.height - height;
        int rowStep = NumberCodec.div(1, height - 1);
        int skew = NumberCodec.div(camX, 324);
        int shift = 0;
        for (int row = 0; row < height; row++) {
            clipRect.set(0, height - 1 - row, stripWidth, 1);
            drawRect.set(x, floorPos.y + floorPos.height - 1 - row, stripWidth, 1);
            shift = NumberCodec.mul(NumberCodec.mul(skew, row * rowStep), 75);
            drawRect.x = x + shift;
            g.drawImageRegion(floorImage, drawRect.x, drawRect.y, drawRect.width, drawRect.height, clipRect.x, clipRect.y);
            g.drawImageTransformed(floorImage, drawRect.x + floorImage.getWidth(), drawRect.y, drawRect.width, drawRect.height, clipRect.x, clipRect.y, Integer.MIN_VALUE);
            g.drawImageRegion(centerLogo, drawRect.x + floorImage.getWidth() - (centerLogo.getWidth() >> 1), drawRect.y, drawRect.width, drawRect.height, clipRect.x, clipRect.y);
        }
        // Crowd tiles fill twice the stand width above the stand. The strip is placed from the
        // screen centre and shifted by sizeTable[1] times camX, less the top floor row's skew.
        int standTop = y - (crowdTile.getHeight() + standImage.getHeight());
        int tiles = (standImage.getWidth() << 1) / crowdTile.getWidth();
        int standX = (Resources.width >> 1) - standImage.getWidth() - NumberCodec.mul(sizeTable[1], camX - shift);
        for (int tile = 0; tile < tiles; tile++) {
            g.drawImage(crowdTile, standX + tile * crowdTile.getWidth(), standTop);
        }
        int standY = standTop + crowdTile.getHeight();
        g.drawImage(standImage, standX, standY);
        g.drawImageRightAligned(standImage, standX + standImage.getWidth(), standY, Integer.MIN_VALUE);
        int ownTeam = selectedPlayer.getTeam();
        // During a set piece, spot markers are drawn with frame 0 for slots whose locate call
        // returns 0.
        if (squads[ownTeam].isSetPieceActive()) {
            for (int slot = 0; slot < 5; slot++) {
                int marker;
                if ((marker = squads[ownTeam].locateSetPieceSlot(slot, spotPoint)) == 0) {
                    isOnScreen(spotPoint, screenPoint);
                    markerSprite.drawFrame(g, marker, NumberCodec.toInt(screenPoint.x), NumberCodec.toInt(screenPoint.y));
                }
            }
        }
        scoreboard.setTime(tick);
        // When a unit holds the ball, the ball (entry 12) is left out of the sort and the draw.
        // bodySprites[6] is marked ready only for the holder's draw instead.
        int drawCount = 13;
        int shotClock = Difficulty.getCountdown() / 1000;
        Vector3 pos = NumberCodec.obtainPoint();
        Vector3 screen = NumberCodec.obtainPoint();
        if (holderId(false) != 0) {
            drawCount--;
        }
        for (int team = 0; team < 2; team++) {
            for (int slot = 0; slot < 5; slot++) {
                int index = team * 5 + slot;
                pointOf(team, slot, pos);
                sortKeys[index] = pos.z;
                if (!replaying) {
                    Unit unit = squads[team].getUnit(slot);
                    int arrow = -1;
                    // The selected player, or an opposing carrier, gets an arrow with frame row *
                    // 7 + level. Row 1 is for overall 90 and up. For the user's carrier the level
                    // comes from shot power: 3 at 0 or less, 5 up to 13107, 2 up to 32768, 4 up to
                    // 52429, otherwise 1, and 6 for action 6. Level 3 also covers a pending
                    // tip-off and defence. Example: power 20000 on a row 0 player uses frame 2.
                    if (unit == selectedPlayer ||
                        (unit == ball.getOwner() && ball.getOwner().getTeam() != activeSide)) {
                        int level = 0;
                        int row = 0;
                        if (unit.getTuning().overall >= 90) {
                            row = 1;
                        }
                        if (unit.getTeam() == activeSide) {
                            if (unit == selectedPlayer) {
                                if (Difficulty.isTipOffPending()) {
                                    level = 3;
                                } else if (ball.getOwner() == unit) {
                                    int special = unit.chooseAction();
                                    int power;
                                    // While aiming with option 5, power is live until aimStart and
                                    // the captured aimPower after it. Otherwise it is 65536 minus
                                    // 1.25 times the shot accuracy.
                                    if (aiming &&
                                        Resources.getOption(5) != 0) {
                                        if (aimTimer == -1) {
                                            power = 65536 - unit.adjustedAccuracy(false);
                                        } else {
                                            power = aimPower;
                                        }
                                    } else {
                                        power = 65536 - NumberCodec.mul(81920, unit.shotAccuracy());
                                    }
                                    if (power <= 0) {
                                        level = 3;
                                    } else if (power <= 13107) {
                                        level = 5;
                                    } else if (power <= 32768) {
                                        level = 2;
                                    } else if (power <= 52429) {
                                        level = 4;
                                    } else {
                                        level = 1;
                                    }
                                    if (special == 6) {
                                        level = 6;
                                    }
                                } else if (selectedPlayer.getTeam() != Difficulty.getPossessionSide()) {
                                    level = 3;
                                }
                            } else {
                                row = 2;
                            }
                        }
                        arrow = row * 7 + level;
                    }
                    Vector3 spot = NumberCodec.obtainPoint();
                    isOnScreen(unit.getPosition(), spot);
                    int spotX = NumberCodec.toInt(spot.x);
                    int spotY = NumberCodec.toInt(spot.y);
                    g.drawImage(playerMarker, spotX - (playerMarker.getWidth() >> 1), spotY - (playerMarker.getHeight() >> 1));
                    if (arrow >= 0) {
                        arrowSprite.drawFrame(g, arrow, spotX, spotY);
                    }
                    NumberCodec.releasePoint(spot);
                }
            }
        }
        sortKeys[11] = 0;
        sortKeys[10] = 0;
        pointOfBall(pos);
        sortKeys[12] = pos.z;
        // Near the rim the ball is pulled forward one unit so it draws behind the basket.
        if (ball.nearRim) {
            sortKeys[12] -= 65536;
        }
        // insertion sort by depth: ten players, two baskets, the ball
        for (int item = 0; item < drawCount; item++) {
            sortOrder[item] = item;
            for (int j = item; j > 0; j--) {
                int current = sortOrder[j];
                int previous = sortOrder[j - 1];
                // Equal keys stop the shift, so they keep their index order. Smaller z is drawn
                // first and is covered by larger z.
                if (sortKeys[current] >= sortKeys[previous]) {
                    break;
                }
                sortOrder[j] = previous;
                sortOrder[j - 1] = current;
            }
        }
        for (int item = 0; item < drawCount; item++) {
            int entry;
            if ((entry = sortOrder[item]) < 10) {
                int team = entry / 5;
                int slot = entry - team * 5;
                Unit unit = squads[team].getUnit(slot);
                pointOf(team, slot, pos);
                isOnScreen(pos, screen);
                int screenX = NumberCodec.toInt(screen.x);
                int screenY = NumberCodec.toInt(screen.y);
                int base = 7 + (team * 5 + slot) * 6;
                int direction = replaying ? snapshotData[base + 3] : squads[team].getUnit(slot).getAngle();
                boolean flip;
                // Facing comes from the angle range, except in states 6 and 8, which use the
                // unit's flip.
                if ((replaying ? snapshotData[base + 4] & 0xFFFF : squads[team].getUnit(slot).getState()) != 6 &&
                    unit.getState() != 8) {
                    flip = direction >= 102944 &&
                        direction < 308831;
                } else {
                    flip = unit.isFlipped();
                }
                unit.animator.setFlipX(flip);
                int animX = replaying ? snapshotData[base + 4] >> 16 : squads[team].getUnit(slot).getMode();
                unit.animator.setSequence(animX, replaying ? snapshotData[base + 5] : squads[team].getUnit(slot).getModeStart());
                if (replaying) {
                    unit.animator.setTime(snapshotData[0]);
                } else {
                    unit.animator.setTime(tick);
                }
                int kit = 0;
                // playingPosition 2 and 3 use skin palette 2, all others palette 0. The team's kit
                // colours 5 and 13 are written into it, and it goes to body sheets 7 to 10 before
                // the unit is drawn.
                switch (unit.getTuning().playingPosition) {
                    case 2:
                    case 3:
                        kit = 2;
                        break;
                    default:
                        break;
                }
                int[] colours;
                (colours = skinPalettes[kit])[5] = kitColours[unit.getTeam()][5];
                colours[13] = kitColours[unit.getTeam()][13];
                for (int banner = 7; banner < 11; banner++) {
                    if (banner != 6) {
                        bodySprites[banner].getTexture().setPalette(colours);
                    }
                }
                bodySprites[6].ready = holderId(false) == Unit.sideOf(unit);
                unit.animator.draw(g, screenX, screenY);
                // Players of the user's side draw markers 45 pixels above them while their side
                // has possession: set-piece slot frames, or frame 3 for tactics 3 and 4. A frame
                // of 0 or less draws nothing.
                if (team == selectedPlayer.getTeam() &&
                    team == Difficulty.getPossessionSide()) {
                    int marker = -1;
                    if (squads[team].isSetPieceActive()) {
                        int markerIndex;
                        if ((markerIndex = squads[team].getLineupSlot(unit)) >= 0) {
                            marker = squads[team].locateSetPieceSlot(markerIndex, spotPoint);
                        }
                    } else if (unit.getTactic() == 3 ||
                        unit.getTactic() == 4) {
                        marker = 3;
                    }
                    if (marker > 0) {
                        screenY -= 45;
                        markerSprite.drawFrame(g, marker, screenX, screenY);
                    }
                }
            } else if (entry < 12) {
                // Entries 10 and 11 draw the scoreboard at (±833867, 199753, 0). Entry 11 is
                // flipped, with the shot-clock digit to its left; entry 10 uses digit frame
                // shotClock + 25 to its right.
                pos.set((entry == 10) ? 833867 : -833867, 199753, 0);
                isOnScreen(pos, screen);
                int screenX = NumberCodec.toInt(screen.x);
                int screenY = NumberCodec.toInt(screen.y);
                if (entry == 11) {
                    scoreboard.setFlipX(true);
                    scoreboard.draw(g, screenX, screenY);
                    clockDigits.drawFrame(g, shotClock, screenX - 27 - clockDigits.getWidth(shotClock), screenY - 48);
                } else {
                    scoreboard.setFlipX(false);
                    scoreboard.draw(g, screenX, screenY);
                    clockDigits.drawFrame(g, shotClock + 24 + 1, screenX + 27, screenY - 48);
                }
            } else {
                pointOfBall(pos);
                isOnScreen(pos, screen);
                g.drawImage(ballImage, NumberCodec.toInt(screen.x) - (ballImage.getWidth() >> 1), NumberCodec.toInt(screen.y) - (ballImage.getHeight() >> 1));
            }
        }
        NumberCodec.releasePoint(pos);
        NumberCodec.releasePoint(screen);
        // Markers show while the picker is open, and after a directional pass while passTimer
        // runs, hidden whenever bit 0x100 of passTimer is set. Each mate is lifted to y 212992,
        // and one that is off screen is drawn at the nearest edge point.
        if (NumberCodec.hasBit(flags, 1) ||
            passTimer > 0 && (passTimer & 0x100) == 0) {
            Squad squad = selectedPlayer.getTeam() == 0 ? squads[0] : squads[1];
            Vector3 spot = NumberCodec.obtainPoint();
            for (int index = 0; index < 4; index++) {
                if (passIndices[index] != -1) {
                    Unit mate = squad.getUnit(passIndices[index]);
                    spot.copyFrom(mate.getPosition());
                    spot.y = 212992;
                    if (isOnScreen(spot, screenPoint)) {
                        drawMarker(g, mate, index, screenPoint);
                    } else {
                        clampToScreen(spot, screenPoint);
                        drawMarker(g, mate, index, screenPoint);
                    }
                }
            }
            NumberCodec.releasePoint(spot);
        }
        // When the selected player is off screen, a banner frame points from the screen centre
        // toward the clamped point. Frames 1 or 3 are used when the x part dominates, 2 or 0 when
        // y does. The frame is nudged one pixel every 8 ticks and kept on screen.
        if (selectedPlayer != null &&
            !NumberCodec.hasBit(flags, 1)) {
            Vector3 spot = NumberCodec.obtainPoint();
            selectedPlayer.copyPositionTo(spot);
            spot.y = selectedPlayer.getHeight() + selectedPlayer.getTuning().halfHeight;
            if (!isOnScreen(spot, screenPoint)) {
                clampToScreen(spot, screenPoint);
                int edgeX = NumberCodec.toInt(screenPoint.x);
                int edgeY = NumberCodec.toInt(screenPoint.y);
                int dirX = NumberCodec.toFixed(edgeX - (Resources.width >> 1)) / (Resources.width >> 1);
                int dirY = NumberCodec.toFixed(edgeY - (Resources.height >> 1)) / (Resources.height >> 1);
                int bob = tick >> 3 & 0x1;
                int frame;
                int arrowX;
                int arrowY;
                if (Math.abs(dirX) > Math.abs(dirY)) {
                    if (dirX > 0) {
                        frame = 1;
                        arrowX = edgeX - (bannerSprite.getWidth(1) - bob);
                    } else {
                        frame = 3;
                        arrowX = edgeX + bob;
                    }
                    if ((arrowY = edgeY - (bannerSprite.getHeight(frame) >> 1)) > Resources.height - bannerSprite.getHeight(frame)) {
                        arrowY = Resources.height - bannerSprite.getHeight(frame);
                    }
                } else {
                    if (dirY > 0) {
                        frame = 2;
                        arrowY = edgeY - (bannerSprite.getHeight(2) - bob);
                    } else {
                        frame = 0;
                        arrowY = edgeY + bob;
                    }
                    if ((arrowX = edgeX - (bannerSprite.getWidth(frame) >> 1)) > Resources.width - bannerSprite.getWidth(frame)) {
                        arrowX = Resources.width - bannerSprite.getWidth(frame);
                    }
                }
                bannerSprite.drawFrame(g, frame, arrowX, arrowY);
            }
            NumberCodec.releasePoint(spot);
        }
        // The score bar is clipped to its image. It shows team codes, scores centred at 68 and
        // 129, the period (text 101 from period 4 on), the clock as m:ss and the two-digit shot
        // clock. Example: timer 125000 reads 2:05. Under 10 seconds the shot clock blinks with bit
        // 9 of elapsedMillis, and it is hidden while paused or when its ones digit is 0.
        clipRect.set(scoreBarX, 0, scoreBar.getWidth(), scoreBarHeight);
        g.pushClip();
        if (g.intersectClip(clipRect)) {
            g.drawImage(scoreBar, scoreBarX, 0);
            clockFont.draw(g, squads[0].getData().code, scoreBarX + 24, 4);
            clockFont.draw(g, squads[1].getData().code, scoreBarX + 84, 4);
            for (int team = 0; team < 2; team++) {
                numberText.setLength(0);
                numberText.append(Integer.toString(squads[team].getScore()));
                int half = clockFont.measure(numberText) >> 1;
                int scoreX;
                if (team == 0) {
                    scoreX = scoreBarX + 68 - half;
                } else {
                    scoreX = scoreBarX + 129 - half;
                }
                clockFont.draw(g, numberText, scoreX, 3);
            }
            TextBuffer period;
            if (Difficulty.getPeriod() >= 4) {
                period = Resources.getText(101);
            } else {
                period = Resources.getText(97 + Difficulty.getPeriod());
            }
            int periodX = scoreBarX + 223 - (clockFont.measure(period) >> 1);
            clockFont.draw(g, period, periodX, 4);
            int seconds;
            int minutes = (seconds = Difficulty.getTimer() / 1000) / 60;
            int rest;
            int ones = (rest = seconds - minutes * 60) % 10;
            int tens = rest / 10;
            clockText.setLength(0);
            clockText.append(Integer.toString(minutes));
            clockText.append(":");
            clockText.append(Integer.toString(tens));
            clockText.append(Integer.toString(ones));
            titleFont.draw(g, clockText, scoreBarX + 180 - clockFont.measure(clockText), 6);
            int shotTens = Difficulty.getCountdown() / 10000;
            int shotOnes = Difficulty.getCountdown() % 10000 / 1000;
            clockText.setLength(0);
            clockText.append(Integer.toString(shotTens));
            clockText.append(Integer.toString(shotOnes));
            if (shotTens > 0 ||
                (Difficulty.getCountdown() < 10000 &&
                shotOnes > 0 &&
                !paused &&
                (NumberCodec.elapsedMillis() >> 9 & 0x1) != 0)) {
                bigFont.draw(g, clockText, scoreBarX + 192, 6);
            }
            g.popClip();
        }
        // Under 10 seconds, the shot-clock digits also appear centred below the bar on every
        // frame; clockText holds them at this point.
        if (Difficulty.getCountdown() / 10000 < 1) {
            smallFont.draw(g, clockText, Resources.width - smallFont.measure(clockText) >> 1, scoreBar.getHeight());
        }
        // The footer is drawn in footer coordinates, with the user's player name at the left. The
        // right side shows the suggested receiver plus the action icon when the user's side has
        // the ball, or else the opposing carrier. Each name gets half the room, and the longer one
        // takes what the shorter leaves: room 230 with widths 60 and 150 keeps 60 and 150.
        g.translate(0, Resources.height - footerBar.getHeight());
        int width = canvas.getWidth();
        int footerHeight = footerBar.getHeight();
        g.drawImage(footerBar, 0, 0);
        if (selectedPlayer != null) {
            UnitState unitState = selectedPlayer.getTuning();
            Unit ballOwner = ball.getOwner();
            ResourceLoader font = null;
            int showIcon = 0;
            int textY = footerHeight - clockFont.getSize();
            int targetWidth = 0;
            playerNameText.setLength(0);
            targetNameText.setLength(0);
            playerNameText.append(unitState.shortName);
            int nameWidth = clockFont.measure(playerNameText);
            if (ballOwner != null) {
                if (ballOwner.getTeam() == selectedPlayer.getTeam()) {
                    Unit target;
                    if ((target = hoverIndex > -1 ? squads[activeSide].getUnit(hoverIndex) : null) != null) {
                        targetNameText.append(target.getTuning().shortName);
                        targetWidth = clockFont.measure(targetNameText);
                        font = clockFont;
                        showIcon = 1;
                    }
                } else {
                    targetNameText.append(ballOwner.getTuning().shortName);
                    targetWidth = clockFont.measure(targetNameText);
                    font = clockFont;
                }
            }
            
            if (targetWidth > 0) {
                int room = width - 10;
                if (showIcon != 0) {
                    room -= actionIcon.getWidth() + 2;
                }
                int nameRoom;
                int targetRoom;
                if (nameWidth < targetWidth) {
                    nameRoom = Math.min(room >> 1, nameWidth);
                    targetRoom = Math.min(targetWidth, Math.max(room >> 1, room - nameRoom));
                } else {
                    targetRoom = Math.min(room >> 1, targetWidth);
                    nameRoom = Math.min(nameWidth, Math.max(room >> 1, room - targetRoom));
                }
                NumberCodec.trimToWidth(playerNameText, nameRoom, clockFont);
                NumberCodec.trimToWidth(targetNameText, targetRoom, font);
                font.draw(g, targetNameText, width - targetRoom - 5, textY);
                if (showIcon != 0) {
                    g.drawImage(actionIcon, (Resources.width >> 1) - (actionIcon.getWidth() >> 1), footerHeight - actionIcon.getHeight());
                }
            }
            clockFont.draw(g, playerNameText, 5, textY);
        }
        // Returns to screen coordinates.
        g.translate(0, -Resources.height + footerBar.getHeight());
        int arrowX = Resources.width - (rightArrow.getWidth() + 5);
        g.drawImage(leftArrow, arrowX, Resources.height - (footerBar.getHeight() + leftArrow.getHeight() - (leftArrow.getHeight() >> 2)));
        if (selectedPlayer.getBehavior() == 0) {
            g.drawImage(rightArrow, 5, Resources.height - (footerBar.getHeight() + rightArrow.getHeight() - (rightArrow.getHeight() >> 2)));
        }
        if (tick < captionEnd) {
            ResourceLoader font = smallFont;
            if (captionEvent != 7) {
                TextBuffer text = Resources.getText(captionId);
                int textWidth = font.measureNow(text);
                font.draw(g, text, Resources.width - textWidth >> 1, Resources.height - (font.getSize() << 1));
            }
        }
        // The fill comes from frame 1's box, is cut to meterFill of its width and is drawn from
        // both ends. It uses the frame of the first segment whose end lies above meterFill, and
        // the mark shows from 58982. Example: with ends 21845, 43690 and 65535, a fill of 32768
        // uses frame 2.
        if (!paused) {
            if (aiming) {
                int level = 0;
                Rect fill = NumberCodec.obtainRect(0, 0, 0, 0);
                shotMeter.drawFrame(g, 0, hudX, hudY);
                SpriteSheet meter = shotMeter;
                int frame = 1;
                if (frame >= 0 &&
                    frame < meter.frameCount) {
                    int offset = frame << 1;
                    fill.set(meter.getOffsetX(frame, 0), meter.getOffsetY(frame, 0), meter.sizes[offset], meter.sizes[offset + 1]);
                }
                fill.x += hudX;
                fill.y += hudY;
                // The fill shows meterFill as a share of the meter width in 16.16.
                fill.width = NumberCodec.toInt(fill.width * meterFill);
                for (int step = 0; step < 5; step++) {
                    if (levelEnds[step] > meterFill) {
                        level = step;
                        break;
                    }
                }
                for (int half = 0; half < 2; half++) {
                    if (half == 1) {
                        fill.x = hudX + shotMeter.getWidth(0) - fill.width;
                    }
                    g.pushClip();
                    g.setClipRegion(fill);
                    if (half == 0) {
                        shotMeter.drawFrame(g, level + 1, hudX, hudY);
                    } else {
                        shotMeter.drawFrameWithFlags(g, level + 1, hudX + shotMeter.getWidth(0), hudY, Integer.MIN_VALUE);
                    }
                    g.popClip();
                }
                if (meterFill >= 58982) {
                    g.drawImage(meterMark, hudX + (shotMeter.getWidth(0) >> 1) - (meterMark.getWidth() >> 1), hudY + 2);
                }
                NumberCodec.releaseRect(fill);
            }
            // The hint text follows the fill: 237 from 58982, 236 from 49152, 235 from 22937,
            // otherwise 234.
            if (tick < aimHintEnd &&
                aiming) {
                int textId;
                if (meterFill >= 58982) {
                    textId = 237;
                } else if (meterFill >= 49152) {
                    textId = 236;
                } else if (meterFill >= 22937) {
                    textId = 235;
                } else {
                    textId = 234;
                }
                clipRect.set(0, 0, 0, 0);
                ResourceLoader font = clockFont;
                TextBuffer hint = Resources.getText(textId);
                int hintWidth = font.measureNow(hint);
                clipRect.width = hintWidth + 6;
                clipRect.height = font.getSize() + 4;
                clipRect.x = (Resources.width >> 1) - (clipRect.width >> 1);
                clipRect.y = hudY - (font.getSize() << 1);
                g.drawBox(clipRect, -7829368, -16777216);
                font.draw(g, hint, clipRect.x + 3, clipRect.y + 2);
            }
        }
        // The replay icon shows during the first 512 ticks of every 1024.
        if (replaying &&
            tick - (tick >> 10 << 10) < 512) {
            g.drawImage(replayIcon, replayIcon.getWidth(), Resources.height - (replayIcon.getHeight() << 1));
        }
        // The play panel rows show texts 231 to 233 and the squad stance text 227 plus the stance,
        // matching keys 2, 4, 5 and 3.
        if (playPanelOpen) {
            Rect panel = NumberCodec.obtainRect();
            panel.set(15, 60, 200, 110);
            Resources.drawBorder(g, panel);
            NumberCodec.releaseRect(panel);
            int rowY = 80;
            for (int row = 0; row < 4; row++) {
                int textId = 0;
                switch (row) {
                    case 0:
                        markerSprite.drawFrame(g, 4, 25, rowY - (markerSprite.getHeight(4) >> 1));
                        textId = 231;
                        break;
                    case 1:
                        markerSprite.drawFrame(g, 5, 25, rowY - (markerSprite.getHeight(5) >> 1));
                        textId = 232;
                        break;
                    case 2:
                        markerSprite.drawFrameWithFlags(g, 5, 25 + markerSprite.getWidth(5), rowY - (markerSprite.getHeight(5) >> 1), Integer.MIN_VALUE);
                        textId = 233;
                        break;
                    case 3:
                        markerSprite.drawFrameWithFlags(g, 4, 25, rowY + markerSprite.getHeight(4) - (markerSprite.getHeight(4) >> 1), 1073741824);
                        textId = 227 + getSquad(selectedPlayer).getStance();
                        break;
                    default:
                        break;
                }
                clockFont.draw(g, Resources.getText(textId), 35 + markerSprite.getWidth(5), rowY - (clockFont.getSize() >> 1));
                rowY += markerSprite.getHeight(4) + 10;
            }
        }
        // Runs over the 2000 ticks before a replay. During the first 1000 the logo slides in: 375
        // ticks in, logoX is 0, and at 750 the logo is centred. From 1250 ticks on, the logo moves
        // on at the same rate while the wipe moves left.
        if (replayTimer != 0) {
            int elapsed;
            int logoX;
            int wipeX;
            if ((elapsed = 2000 - (replayTimer - tick)) < 1000) {
                int progress = Math.min(elapsed, 750);
                logoX = Resources.width * progress / 750 - (Resources.width >> 1);
                wipeX = Resources.width - (Resources.width + 20) * progress / 750;
            } else {
                elapsed -= 1250;
                int progress = Math.max(elapsed, 0);
                logoX = Resources.width + Resources.width * progress / 750 - (Resources.width >> 1);
                wipeX = -20 - (Resources.width + 20) * progress / 750;
            }
            clipRect.set(wipeX + 20, 0, Resources.width, Resources.height);
            g.fillRect(clipRect, -1);
            for (int lineX = wipeX; lineX < wipeX + (Resources.width + 20); lineX++) {
                g.drawLine(lineX, Resources.height, lineX + 20, 0, -1);
            }
            g.drawImage(replayLogo, logoX - (replayLogo.getWidth() >> 1), Resources.height - replayLogo.getHeight() >> 1);
        }
        // The announcement box sits at the bottom right, with the title and subtitle. A status
        // line, when set, goes in a smaller box above it.
        if (tick < messageTime) {
            ResourceLoader font = subFont;
            int boxWidth = messageBox.getWidth();
            int boxHeight = messageBox.getHeight();
            int boxX = Resources.width - boxWidth;
            int boxY = Resources.height - boxHeight;
            g.drawImage(messageBox, boxX, boxY);
            int titleWidth = font.measure(titleText);
            font.draw(g, titleText, boxX + (boxWidth - titleWidth >> 1), boxY + 1);
            ResourceLoader bodyFont = clockFont;
            int subtitleWidth = bodyFont.measure(subtitleText);
            bodyFont.draw(g, subtitleText, boxX + (boxWidth - subtitleWidth >> 1), boxY + 16);
            if (statusText.length() > 0) {
                int smallWidth = messageBoxSmall.getWidth();
                int smallHeight = messageBoxSmall.getHeight();
                int smallX = Resources.width - smallWidth;
                int smallY = boxY - smallHeight;
                g.drawImage(messageBoxSmall, smallX, smallY);
                int statusWidth = bodyFont.measure(statusText);
                bodyFont.draw(g, statusText, smallX + (smallWidth - statusWidth >> 1), smallY);
            }
        }
        if (state == 1) {
            if (pendingAction == 1 &&
                ball.getOwner() == selectedPlayer &&
                tick >= messageTime) {
                int meterX = 3;
                if (!selectedPlayer.isFlipped()) {
                    meterX = Resources.width - meterFrame.getWidth() - 3;
                }
                int meterY = Resources.height - 3 - meterFrame.getHeight();
                g.drawImage(meterFrame, meterX, meterY);
                int lineColour = -589953;
                meterX += 2;
                meterY += 2;
                int innerWidth = meterFrame.getWidth() - 4;
                int innerHeight = meterFrame.getHeight() - 4;
                int value = NumberCodec.hasBit(flags, 3) ? meterNeedle : lockedAimX;
                g.drawPoint(meterX + (innerWidth >> 1), meterY + (innerHeight >> 1), -1);
                int lineX = meterX + NumberCodec.toInt(NumberCodec.mul(value, NumberCodec.toFixed(innerWidth)));
                g.drawLine(lineX, meterY, lineX, meterY + innerHeight, NumberCodec.hasBit(flags, 3) ? lineColour : -29921);
                if (!NumberCodec.hasBit(flags, 3)) {
                    int lineY = meterY + NumberCodec.toInt(NumberCodec.mul(meterNeedle, NumberCodec.toFixed(innerHeight)));
                    g.drawLine(meterX, lineY, meterX + innerWidth, lineY, lineColour);
                }
            }
        }
    }
    
    /**
     * Turns a key change into movement; it does nothing during a pending tip-off. Bits are set on
     * press and cleared on release, and a press also makes the player manual. A player who is not
     * manual only gets bits cleared, and state 17 stops after the mask update. A fire hold past
     * 250 ticks starts the carrier's shot. With the picker open, a direction passes to that entry.
     * Otherwise the held bits give a target one unit away, or input 32 when nothing is held.
     */
    private static void applyMove(int directionFlag, boolean on) {
        if (Difficulty.isTipOffPending()) return;
        if (directionFlag != 0 &&
            on) {
            selectedPlayer.setManual(true);
        }
        if (!selectedPlayer.isManual()) {
            if (directionFlag != 0 &&
                !on) {
                moveMask &= ~directionFlag;
            }
            return;
        }
        if (on) {
            moveMask |= directionFlag;
        } else {
            moveMask &= ~directionFlag;
        }
        if (selectedPlayer.getState() == 17) return;
        if (lastTouchTick > 0 &&
            tick - lastTouchTick > 250) {
            if (selectedPlayer.getState() != 6 &&
                selectedPlayer.getState() != 4 &&
                ball.getOwner() != null &&
                ball.getOwner() == selectedPlayer) {
                selectedPlayer.applyInput(1, tick, true);
            }
            lastTouchTick = 0;
        }
        if (on &&
            NumberCodec.hasBit(flags, 1)) {
            int choice = -1;
            Unit target = null;
            Squad squad = selectedPlayer.getTeam() == 0 ? squads[0] : squads[1];
            // Bits 4, 2, 8 and 1 choose entries 0, 1, 2 and 3. The other entries become -1, so
            // only the chosen marker stays during passTimer.
            if ((directionFlag & 0x4) != 0) {
                choice = 0;
            } else if ((directionFlag & 0x2) != 0) {
                choice = 1;
            } else if ((directionFlag & 0x8) != 0) {
                choice = 2;
            } else if ((directionFlag & 0x1) != 0) {
                choice = 3;
            }
            if (choice != -1) {
                target = squad.getUnit(passIndices[choice]);
                for (int index = 0; index < 4; index++) {
                    if (index != choice) {
                        passIndices[index] = -1;
                    }
                }
            }
            if (target != null &&
                ball.getOwner() != null) {
                setPassPicker(true);
                ball.getOwner().setReceiver(target);
                ball.getOwner().applyInput(4, tick, true);
                closePassPicker();
                passTimer = 3000;
            }
            return;
        }
        if (!inputBlocked) {
            if (moveMask != 0) {
                Vector3 sideways = NumberCodec.obtainPoint();
                Vector3 forward = NumberCodec.obtainPoint();
                sideways.x = -65536;
                sideways.y = 0;
                sideways.z = 0;
                forward.x = 0;
                forward.y = 0;
                forward.z = -65536;
                Vector3 destination = NumberCodec.obtainPoint();
                destination.copyFrom(selectedPlayer.getPosition());
                // Bits 1, 16 and 64 move toward -x and bits 2, 32 and 128 toward +x. Bits 4, 16
                // and 32 move toward -z and bits 8, 64 and 128 toward +z. So bit 16 held alone
                // goes toward -x and -z.
                if ((moveMask & 0x51) != 0) {
                    destination.add(sideways);
                } else if ((moveMask & 0xA2) != 0) {
                    destination.subtract(sideways);
                }
                if ((moveMask & 0x34) != 0) {
                    destination.add(forward);
                } else if ((moveMask & 0xC8) != 0) {
                    destination.subtract(forward);
                }
                selectedPlayer.retarget(destination);
                selectedPlayer.planPath(destination, tick);
                NumberCodec.releasePoint(sideways);
                NumberCodec.releasePoint(forward);
                NumberCodec.releasePoint(destination);
                return;
            }
            selectedPlayer.applyInput(32, tick, false);
        }
    }
    
    /**
     * Ends any replay, pauses, plays sound 51 and opens screen 9.
     */
    public static void endPeriod() {
        if (replaying) {
            replaying = false;
        }
        setPaused(true);
        playSound(51);
        periodEnded = true;
        GameFlow.setNextScreen(9);
        GameFlow.activate(true);
    }
    
    /**
     * Moves control to a teammate of the selected player who owns the ball, keeping hoverIndex off
     * that slot.
     */
    private static void switchPlayer() {
        Unit owner;
        if ((owner = ball.getOwner()) != null &&
            owner != selectedPlayer &&
            owner.getTeam() == selectedPlayer.getTeam()) {
            cursorIndex = owner.getGridIndex();
            if (hoverIndex == cursorIndex) {
                hoverIndex--;
                if (hoverIndex < 0) {
                    hoverIndex += 5;
                }
            }
            selectedPlayer = owner;
            owner.setManual(true);
            cursorIndex = selectedPlayer.getGridIndex();
        }
    }
    
    /**
     * Moves the selection off the two units, toward slot 0 when the user's side has a lineup unit,
     * then clears the suggestion and manual control.
     */
    public static void resetSelection(Unit[] units) {
        swapActive(units[0], units[1], units[activeSide] != null);
        hoverIndex = -1;
        selectedPlayer.setManual(false);
    }
    
    /**
     * Nearest other unit of the same squad by distanceTo; ties keep the lower slot.
     */
    public static Unit nearestTeammate(Unit unit) {
        Squad teammates = squads[unit.getTeam()];
        Unit nearest = null;
        int nearestDist = 0;
        for (int slot = 0; slot < 5; slot++) {
            Unit mate;
            if ((mate = teammates.getUnit(slot)) != unit) {
                int dist = unit.distanceTo(mate.getPosition());
                if (nearest == null ||
                    dist < nearestDist) {
                    nearest = mate;
                    nearestDist = dist;
                }
            }
        }
        return nearest;
    }
    
    /**
     * For a unit on the user's team, queues hint 2 and suggests the next slot (4 wraps to 0). For
     * the other team, queues hint 1 and clears the suggestion. Control then follows the ball.
     * Input 1 is sent next frame if this unit is now selected, fire is held, and ball state is 1
     * with a shooter from its team.
     */
    public static void selectPlayer(Unit unit) {
        if (unit.getTeam() == selectedPlayer.getTeam()) {
            queueHint(2);
            hoverIndex = (unit.getGridIndex() + 1) % 5;
        } else {
            queueHint(1);
            hoverIndex = -1;
        }
        switchPlayer();
        if (unit == selectedPlayer &&
            ball.getState() == 1 &&
            ball.getShooter() != null &&
            ball.getShooter().getTeam() == unit.getTeam() &&
            (moveMask & 0x100) != 0) {
            switchPending = true;
        }
    }
    
    /**
     * Handles a match event. It sets a caption for 2000 ticks from captionTable unless the base is
     * 10; a flagged overtime tip-off uses text 24 once. It plays the effects and commentary for
     * the event and vibrates for event 7 with option 3. It may schedule a replay 2000 ticks ahead:
     * 10% for events 0 and 9, 30% for 2, 50% for 7, four times that with under 2500 on the shot
     * clock or 5000 on the timer. Event 2 then reaches 120, a certain replay.
     */
    public static void reportEvent(int event, int time) {
        captionEvent = event;
        if (captionTable[captionEvent][0] != 10) {
            if (!overtimeTipOff) {
                captionId = captionTable[captionEvent][0] + NumberCodec.nextRandom(captionTable[captionEvent][1]);
            } else {
                captionId = 24;
                overtimeTipOff = false;
            }
            captionEnd = time + 2000;
        }
        switch (event) {
            case 0:
                // Event 0 plays 56 when the roll is 50 or less, otherwise 58.
                if (NumberCodec.nextRandom(100) <= 50) {
                    playSound(56);
                    break;
                }
                playSound(58);
                break;
            case 2:
                playSound(58);
                break;
            case 4:
                playSound(52);
                break;
            default:
                break;
        }
        switch (event) {
            case 0:
                if (Difficulty.getShots() > 0) {
                    playCommentary(8);
                }
                playCommentary(5);
                break;
            case 1:
                playCommentary(6);
                break;
            case 2:
                if (Difficulty.getShots() > 0) {
                    playCommentary(8);
                }
                playCommentary(2);
                break;
            case 3:
                playCommentary(3);
                break;
            case 4:
                playCommentary(9);
                break;
            case 5:
                playCommentary(11);
                break;
            case 6:
                playCommentary(16);
                break;
            case 7:
                playCommentary(13);
                break;
            case 8:
                playCommentary(17);
                break;
            case 9:
                playCommentary(12);
                break;
            case 10:
                playCommentary(18);
                break;
            case 15:
                playCommentary(0);
                break;
            case 16:
                playCommentary(10);
                break;
            default:
                break;
        }
        if (event == 7 &&
            Resources.getOption(3) != 0) {
            Resources.vibrate(1000);
        }
        int replayChance = 0;
        switch (event) {
            case 0:
            case 9:
                replayChance = 10;
                break;
            case 2:
                replayChance = 30;
                break;
            case 7:
                replayChance = 50;
                break;
            default:
                break;
        }
        if (Difficulty.getCountdown() < 2500 ||
            Difficulty.getTimer() < 5000) {
            replayChance <<= 2;
        }
        if (NumberCodec.nextRandom(100) < replayChance) {
            replayTimer = tick + 2000;
        }
    }
    
    /**
     * Announces a substitution taken from Difficulty.popUndo, which fills two member ids; nothing
     * happens when it returns false. The squad is the one that holds the first id. Text 221 is
     * joined with the team name and both short names.
     */
    public static void announceSubstitution() {
        TextBuffer[] names = new TextBuffer[3];
        int[] ids;
        if (!Difficulty.popUndo(ids = new int[2])) {
            return;
        }
        Squad squad = squads[0].findMember(ids[0]) != null ? squads[0] : squads[1];
        UnitState first = squad.findMember(ids[0]);
        UnitState second = squad.findMember(ids[1]);
        names[0] = squad.getData().name;
        names[1] = first.shortName;
        names[2] = second.shortName;
        TextBuffer template = Resources.getText(221);
        TextBuffer message = template.join(names);
        GameFlow.setMessage(message);
        GameFlow.setNextScreen(5);
        playSound(55);
    }
    
    /**
     * Commentary for a shot, based on where goalDistanceSq puts the focus. With |x| under 807770,
     * type 2 gives call 1 and type 0 gives call 4. Farther out, call 7 plays only with more than
     * 3500 on both clocks.
     */
    public static void onShot(Unit unit, int shotType) {
        Vector3 focus = NumberCodec.obtainPoint();
        unit.goalDistanceSq(true, focus);
        if (Math.abs(focus.x) < 807770) {
            if (shotType == 2) {
                playCommentary(1);
            } else if (shotType == 0) {
                playCommentary(4);
            }
        } else {
            if (Math.min(Difficulty.getTimer(), Difficulty.getCountdown()) > 3500) {
                playCommentary(7);
            }
        }
        NumberCodec.releasePoint(focus);
    }
    
    /**
     * Only the event and time are used; the unit is ignored.
     */
    public static void reportPlayerEvent(Unit unit, int event, int time) {
        reportEvent(event, time);
    }
    
    /**
     * Restarts the scoreboard animation at the time of the score.
     */
    public static void onScore(Unit unit, int points, int event, int time) {
        reportEvent(event, time);
        scoreboard.setSequence(0, time);
    }
    
    /**
     * Moves the selection off both units, closes the picker and its marker timer, and sets bit 7
     * for the timeout message.
     */
    public static void substitute(Unit out, Unit in) {
        swapActive(out, in, false);
        closePassPicker();
        passTimer = 0;
        hoverIndex = -1;
        flags = NumberCodec.setBit(flags, 7, true);
    }
    
    private static void closePassPicker() {
        flags = NumberCodec.setBit(flags, 1, false);
    }
    
    /**
     * Inverse of writePlayer: 3 reads as squads[0] slot 2, and -1 as squads[1] slot 0.
     */
    public static Unit readPlayer(DataInputStream in) throws IOException {
        int id = in.readInt();
        if (id == 0) {
            return null;
        }
        if (id > 0) {
            return squads[0].getUnit(id - 1);
        }
        return squads[1].getUnit(-id - 1);
    }
    
    /**
     * Writes Unit.sideOf, the signed id that readPlayer reads back.
     */
    public static void writePlayer(Unit player, DataOutputStream out) throws IOException {
        out.writeInt(Unit.sideOf(player));
    }
    
    public static void queueHint(int hintId) {
        int option = Resources.getOption(11);
        // Each hint is queued only once: not if already in shownHints, and only with option 11 on.
        // markAllHintsShown sets every bit, which stops all hints.
        int bit = shownHints & 1 << hintId;
        if (option != 0 &&
            bit == 0) {
            pendingHints |= 1 << hintId;
        }
    }
    
    /**
     * Projects a world point to court image pixels. Depth maps z from -499384 to 499384 onto 0 to
     * about 65536. y rises in two linear pieces: 0 to 28440 over the first half of depth and up to
     * 65535 over the second, then times 135 plus 8. x is scaled by a factor blended between the
     * two scales and centred on 354, then moved by the floor's skew. World y lifts the point about
     * 19 pixels per unit. Example: x 833867 at depth 32768 lands near x 608, y 66.
     */
    private static void projectToFloor(Vector3 basePos, Rect out) {
        int rowStep = NumberCodec.div(1, 148);
        int skew = NumberCodec.div(camX, 324);
        int nearScale = 16580608;
        int farScale = 20971520;
        int depth;
        int height;
        if ((depth = NumberCodec.mul(basePos.z + 499384, 4300)) > 32768) {
            int upper = depth - 32768 << 1;
            height = NumberCodec.mul(upper, 37095) + 28440;
        } else {
            int lower = depth << 1;
            height = NumberCodec.mul(lower, 28440);
        }
        int blended = NumberCodec.mul(nearScale, 65536 - depth) + NumberCodec.mul(farScale, depth);
        int scale = NumberCodec.mul(blended, 4574);
        out.x = 354 + NumberCodec.toInt(NumberCodec.mul(basePos.x, scale));
        out.y = 8 + NumberCodec.toInt(NumberCodec.mul(height, 8847360));
        out.width = 4;
        out.height = 4;
        int offset = NumberCodec.mul(NumberCodec.mul(skew, (149 - out.y) * rowStep), 75);
        out.x += offset;
        out.y -= NumberCodec.toInt(NumberCodec.mul(basePos.y, 1247081));
    }
    
    /**
     * Screen position of a world point in 16.16, offset by the camera and by 68 rows. It returns
     * whether the point lies on screen, and fills out either way.
     */
    private static boolean isOnScreen(Vector3 basePos, Vector3 out) {
        projectToFloor(basePos, projected);
        int screenX = projected.x + cameraPos.x - camX;
        int screenY = projected.y + cameraPos.y + 68;
        out.x = screenX << 16;
        out.y = screenY << 16;
        if (screenX >= 0 &&
            screenY >= 0 &&
            screenX < Resources.width &&
            screenY < Resources.height) {
            return true;
        }
        return false;
    }
    
    /**
     * Like isOnScreen, but clamped into the screen; it always returns true.
     */
    private static boolean clampToScreen(Vector3 basePos, Vector3 out) {
        projectToFloor(basePos, projected);
        int screenX = projected.x + cameraPos.x - camX;
        int screenY = projected.y + (cameraPos.y + 68);
        int clampedX = NumberCodec.clamp(screenX, 0, Resources.width - 1);
        int clampedY = NumberCodec.clamp(screenY, 0, Resources.height - 1);
        out.x = clampedX << 16;
        out.y = clampedY << 16;
        return true;
    }
    
    public static boolean isInputBlocked() {
        return inputBlocked;
    }
    
    public static void unblockInput(boolean ended) {
        inputBlocked = false;
    }
    
    /**
     * Blocks fire-button pass requests for 1000 ticks.
     */
    public static void setTimeCooldown() {
        stealCooldown = 1000;
    }
    
    /**
     * True only beyond |x| 817483 while |z| is under 59926.
     */
    public static boolean isOutOfBounds(Vector3 position) {
        if (Math.abs(position.x) > 817483 &&
            Math.abs(position.z) < 59926) {
            return true;
        }
        return false;
    }
    
    public static Ball getBall() {
        return ball;
    }
    
    public static FrameTable2 getEventTrack(int index) {
        return eventTracks[index];
    }
    
    public static Unit getSelected() {
        return selectedPlayer;
    }
    
    public static Squad getOpposingSquad(Unit unit) {
        return squads[1 - unit.getTeam()];
    }
    
    public static Squad getSquad(Unit unit) {
        return squads[unit.getTeam()];
    }
    
    public static Squad getSquadAt(int teamId) {
        return squads[teamId];
    }
    
    public static int getSide() {
        return activeSide;
    }
    
    public static Squad getActiveSquad() {
        return squads[activeSide];
    }
    
    public static boolean isPaused() {
        return paused;
    }
    
    public static boolean isPausedFlag() {
        return paused;
    }
    
    public static boolean isActive() {
        return active;
    }
    
    public static int getDifficulty() {
        return difficulty;
    }
    
    public static int getTime() {
        return tick;
    }
    
    /**
     * Both arguments are ignored. Setting finished lets the next updateFrame do the teardown.
     */
    public static void endMatch(boolean active, boolean flag) {
        finished = true;
    }
    
    /**
     * Pause from outside. If not already paused and not loading, it pauses and sets pauseFlag when
     * a dialog is open. During loading it asks for a redraw. Held keys are dropped in both cases.
     * When already paused, it sets pauseFlag.
     */
    public static void stopMatch() {
        if (!paused) {
            if (!loading) {
                setPaused(true);
                if (GameFlow.isDialogOpen()) {
                    pauseFlag = true;
                }
            } else {
                redrawAll = true;
            }
            moveMask = 0;
            return;
        }
        pauseFlag = true;
    }
    
    /**
     * Makes sure the game is paused. Outside loading it reactivates GameFlow, opening screen 3
     * unless pauseFlag was set; the game stays paused.
     */
    public static void resumeMatch() {
        if (!loading &&
            !paused) {
            setPaused(true);
        }
        if (!loading) {
            GameFlow.activate(true);
            if (!pauseFlag) {
                GameFlow.setNextScreen(3);
            }
        }
        pauseFlag = false;
    }
    
    /**
     * The argument is ignored; the periodEnded flag is always cleared.
     */
    public static void setPeriodEnded(boolean ended) {
        periodEnded = false;
    }
    
    public static boolean hasPeriodEnded() {
        return periodEnded;
    }
    
    public static SpriteSheet getFrameSprite(int index, int skinTone) {
        if (index <= 5) {
            // skinTone is 1-based; values of 0 or less use kit 0, and each kit uses 12 sprites.
            int kit = --skinTone < 0 ? 0 : skinTone;
            return skinSprites[kit * 12 + index];
        }
        return bodySprites[index];
    }
    
    /**
     * Example: index 3 for the away side returns kitSprites[9].
     */
    public static SpriteSheet getKitSprite(int index, boolean away) {
        if (away) {
            index += 6;
        }
        return kitSprites[index];
    }
    
    /**
     * Values of zero or less keep the old time.
     */
    public static void setMatchTime(int matchTime) {
        if (matchTime > 0) {
            GameEngine.matchTime = matchTime;
        }
    }
    
    /**
     * Maps a court point to a tile. x from -938842 to 938842, and -z from -499384 to 499384,
     * become fractions times the column and row counts, clamped into the table. Example: x 0 and z
     * 0 give the middle column and row 5 of 10; in the column {4, a, 6, b}, row 5 falls in the
     * second run and returns b.
     */
    public static int readTile(int x, int z, boolean attacksPositive) {
        // When attacksPositive is false the x axis is mirrored, so both halves share one table.
        if (!attacksPositive) {
            x = -x;
        }
        int depth = -z;
        int across = x + 938842;
        int along = depth + 499384;
        int col = NumberCodec.mul(NumberCodec.div(across, 1877685), tileCols);
        int row = NumberCodec.mul(NumberCodec.div(along, 998769), tileRows);
        int clampedCol = NumberCodec.clamp(col, 0, tileCols - 1);
        int clampedRow = NumberCodec.clamp(row, 0, tileRows - 1);
        int value = 0;
        int run = 0;
        int covered = 0;
        // walk the run-length pairs (length, value) of the column
        while (covered < tileRows) {
            // A run covers the rows below its end, so a row exactly on a run boundary takes the
            // next run's value; if no run reaches the row the result stays 0.
            if ((covered += tileTable[clampedCol][run << 1]) > clampedRow) {
                value = tileTable[clampedCol][(run << 1) + 1];
                break;
            }
            run++;
        }
        return value;
    }
    
    public static FrameTable getOffenceFormation(int index) {
        return offenceFormations[index];
    }
    
    public static FrameTable getZoneDefence(int index) {
        return zoneDefences[index];
    }
    
    public static UnitScript getSetPlay(int index) {
        return setPlays[index];
    }
    
    public static void markAllHintsShown() {
        shownHints = -1;
    }
    
    static {
        new Rect();
        projected = new Rect();
        sortKeys = new int[13];
        sortOrder = new int[13];
        screenPoint = new Vector3();
        new Vector3();
        spotPoint = new Vector3();
        overtimeTipOff = false;
        periodEnded = false;
        pauseFlag = false;
        // cameraLead and cameraLeadMax are in the same world x units as ball and unit positions.
        cameraLead = 118624;
        cameraLeadMax = 197648;
        captionTable = new int[][] {
            {
                11,
                3
            },

            {
                10,
                0
            },

            {
                14,
                2
            },

            {
                10,
                0
            },

            {
                16,
                2
            },

            {
                18,
                1
            },

            {
                18,
                1
            },

            {
                20,
                1
            },

            {
                10,
                0
            },

            {
                19,
                1
            },

            {
                10,
                0
            },

            {
                21,
                1
            },

            {
                11,
                2
            },

            {
                23,
                1
            },

            {
                22,
                1
            },

            {
                10,
                0
            },

            {
                10,
                0
            }
        };
        blendSteps = new int[] {
            0,
            13107,
            32768,
            52429,
            65536
        };
        commentaryTable = new int[][] {
            {
                19,
                1
            },

            {
                8,
                3
            },

            {
                11,
                2
            },

            {
                13,
                2
            },

            {
                15,
                2
            },

            {
                17,
                2
            },

            {
                20,
                1
            },

            {
                7,
                1
            },

            {
                21,
                2
            },

            {
                1,
                3
            },

            {
                24,
                2
            },

            {
                4,
                2
            },

            {
                26,
                3
            },

            {
                28,
                2
            },

            {
                30,
                4
            },

            {
                34,
                6
            },

            {
                40,
                2
            },

            {
                42,
                1
            },

            {
                42,
                2
            },

            {
                44,
                1
            },

            {
                45,
                1
            },

            {
                46,
                1
            },

            {
                50,
                1
            }
        };
    }
}
