/*
 * Plays matches on the emulated phone through the same calls the game's menus make, and checks the
 * rules the engine applies: period clock, basket values, inbounds, shot clock, foul-outs, passes,
 * substitutions, pausing, saving on exit, captions, playoff unlocks and set-piece placement. boot
 * starts the MIDlet once for the class. Most tests then call start to load a match and hold the
 * paint lock while they advance it themselves, either a frame at a time through frames or a
 * referee step at a time through Difficulty.tick. Game time in those tests is the counter now,
 * which moves only when the test steps it.
 */
package com.ea.game;

import static com.ea.game.TestEmulator.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Matches as the canvas runs them: Resources.startGame, the engine's loading thread, then one
 * updateFrame per frame. The canvas loop stays on a menu, so the frames here are the only ones.
 */
public class MatchTest {
    /**
     * The key code handed to handleKey and handleKeyRelease as the fire action in frames.
     */
    private static final int FIRE = 1;
    /**
     * The canvas's paint lock, read by reflection. Tests that step the match themselves hold it,
     * so their frames are serialised with anything the canvas does under the same lock.
     */
    private static Object lock;
    /**
     * The time in milliseconds passed to updateFrame. start seeds it from the engine's elapsed
     * count and frames adds 100 per frame.
     */
    private static int now;

    /**
     * Runs once per class, and runs again in the save test's finally block because the exit there
     * ends the canvas loop. TestEmulator.init returns at once after its first call, so a second
     * boot only restarts the game.
     */
    @BeforeClass
    public static void boot() throws Exception {
        TestEmulator.init();
        // A new start restarts the phone's millisecond count; the game clock must follow it.
        field(NumberCodec.class, "lastTime").setInt(null, 0);
        // startApp returns before the game flow is up, so the loop below polls for it: at most 500
        // checks of 10 ms, about 5 s, ending as soon as isActive is true.
        new NBAMIDlet().startApp();
        lock = field(Resources.class, "paintLock").get(null);
        for (int i = 0; i < 500 && !GameFlow.isActive(); i++) {
            Thread.sleep(10);
        }
        // The mode and setting 2 are fixed here, so every match in the class starts under the same
        // options.
        Resources.setMode(0);
        Resources.setSetting(2, 1);
    }

    /** Starts a match as the exhibition menu does, with the menu kept over it, and waits for it to load. */
    private static void start(int home, int away, int ms) throws Exception {
        // The start and the screen change are made under one hold of the lock, so the canvas never
        // sees the match without the menu screen set over it.
        synchronized (lock) {
            Resources.startGame(home, away, 0, false, ms);
            GameFlow.setNextScreen(4);
        }
        // Loading runs on the engine's own thread; this waits up to 1000 × 10 ms for it, and the
        // assertion after it fails if loading is still going on.
        for (int i = 0; i < 1000 && GameEngine.isLoading(); i++) {
            Thread.sleep(10);
        }
        assertFalse(GameEngine.isLoading());
        // As the menu does when it hands over to the match.
        GameEngine.setPaused(false);
        // Later frames continue from the engine's own elapsed count, so the first one is 100 ms
        // after the load finished.
        now = NumberCodec.getElapsed();
    }

    /** Runs frames of 100 ms; with tap, fire is pressed and released every 1.5 s as a player would. */
    private static void frames(int count, boolean tap) {
        // Stops early once getGame returns null, so a match that has ended is not stepped again.
        for (int i = 0; i < count && Resources.getGame() != null; i++) {
            now += 100;
            // Fire is held for exactly one updateFrame, on frames 0, 15, 30 … of the call. At 100
            // ms a frame that is once every 1.5 s. With count 1 the index is always 0, so tap
            // alone decides whether fire is pressed.
            if (tap && i % 15 == 0) {
                GameEngine.handleKey(0, FIRE, false);
            }
            Resources.getGame().updateFrame(now);
            if (tap && i % 15 == 0) {
                GameEngine.handleKeyRelease(0, FIRE, false);
            }
        }
    }

    @Test
    public void quarterClockRunsOutAndTheNextPeriodStarts() throws Exception {
        // The 3000 is the quarter's length in milliseconds, which the timer is back at after the
        // next period starts below.
        start(0, 1, 3000);
        synchronized (lock) {
            // Each pass of the loop is one frame, with fire tapped every 15th one. There are at
            // most 600 frames (60 s of game time) for a 3 s quarter, and the loop stops as soon as
            // the period is reported over.
            for (int i = 0; i < 600 && !GameEngine.hasPeriodEnded(); i++) {
                frames(1, i % 15 == 0);
            }
            assertTrue(GameEngine.hasPeriodEnded());
            // The first period is numbered 0, and its timer has run down to exactly 0, not below.
            assertEquals(0, Difficulty.getPeriod());
            assertEquals(0, Difficulty.getTimer());
            // What the period screen does when it is closed.
            GameEngine.setPeriodEnded(false);
            // After the period screen's three calls and 2.5 s of frames, the assertions expect
            // period 1 with its timer still at the full 3000. So the new period's clock must not
            // run during those frames.
            GameEngine.startNextPeriod();
            GameEngine.setPaused(false);
            frames(25, false);
            assertEquals(1, Difficulty.getPeriod());
            assertEquals(3000, Difficulty.getTimer());
        }
    }

    /** The unit takes the ball at a spot the given distance (in metres) in front of the hoop it attacks and shoots it in. */
    private static void sink(Unit shooter, int metres) {
        Ball ball = GameEngine.getBall();
        // The hoop lies at x = ±833867 in the same units as the metres * 65536 below, with the
        // sign taken from the end the shooter's squad attacks.
        int hoop = GameEngine.getSquad(shooter).attacksPositive() ? 833867 : -833867;
        // Moves the shooter back from the hoop toward centre court, at z = 0. For metres = 8 and a
        // positive hoop, x = 833867 − 8 × 65536 = 309579.
        shooter.placeAt(hoop - Integer.signum(hoop) * metres * 65536, 0);
        ball.gainPossession(shooter, true, GameEngine.getTime(), 0);
        // A shot without error, of the kind the shooter's spot gives it.
        ball.shoot(0, 65536, 0, shooter.isThreePointRange() ? 2 : 0, GameEngine.getTime(), 0);
        // Steps the ball in 50 ms increments, at most 40 of them (2 s), and stops as soon as its
        // state leaves 0.
        for (int i = 0; i < 40 && ball.getState() == 0; i++) {
            ball.update(GameEngine.getTime() + i * 50, 3277);
        }
    }

    @Test
    public void basketCountsTwoInsideTheArcAndThreeBeyondIt() throws Exception {
        // The -1 length is passed by every test that does not wait on the period clock.
        start(0, 1, -1);
        synchronized (lock) {
            Squad home = GameEngine.getSquadAt(0);
            Squad away = GameEngine.getSquadAt(1);
            // From 8 m the shot counts three points and raises the shooter's stat 4 to 1. From 3 m
            // the shot counts two points and leaves stat 4 at 0, so that stat moves only for
            // threes.
            sink(home.getUnit(0), 8);
            assertEquals(3, home.getScore());
            assertEquals(1, home.getUnit(0).getStats()[4]);
            sink(away.getUnit(1), 3);
            assertEquals(2, away.getScore());
            assertEquals(0, away.getUnit(1).getStats()[4]);
        }
    }

    @Test
    public void afterABasketThePlayerPassesTheBallIn() throws Exception {
        start(0, 1, -1);
        synchronized (lock) {
            // The away side dunks; the ball drops straight through the hoop.
            Unit dunker = GameEngine.getSquadAt(1).getUnit(1);
            GameEngine.getBall().gainPossession(dunker, true, GameEngine.getTime(), 0);
            GameEngine.getBall().shootBall(GameEngine.getTime(), 0);
            // shootBall alone has already scored the dunk, before any frame runs.
            assertEquals(2, GameEngine.getSquadAt(1).getScore());
            Ball ball = GameEngine.getBall();
            // Steps at most 100 frames until someone holds the ball with behavior 3, the state the
            // test expects of the inbounder.
            for (int i = 0; i < 100 && (ball.getOwner() == null || ball.getOwner().getBehavior() != 3); i++) {
                frames(1, false);
            }
            Unit inbounder = ball.getOwner();
            // The inbound goes to side 0, the side that was scored on.
            assertEquals(0, inbounder.getTeam());
            // With no key pressed, the inbounder still has the ball after 20 frames (2 s).
            frames(20, false);
            assertSame(inbounder, ball.getOwner());
            // The fire tap on the first of these 10 frames passes the ball in: side 0 keeps
            // possession, but another unit now holds it.
            frames(10, true);
            assertEquals(0, Difficulty.getPossessionSide());
            assertNotSame(inbounder, ball.getOwner());
        }
    }

    @Test
    public void shotClockViolationGivesTheBallAwayAndASixthFoulBenchesThePlayer() throws Exception {
        start(0, 1, -1);
        synchronized (lock) {
            Squad home = GameEngine.getSquadAt(0);
            Squad away = GameEngine.getSquadAt(1);
            Unit holder = home.getUnit(0);
            GameEngine.getBall().gainPossession(holder, true, GameEngine.getTime(), 0);
            assertEquals(0, Difficulty.getPossessionSide());
            // The referee's part of each frame; nobody moves.
            int clock = Difficulty.getTimer();
            // Each tick is 1000 ms with the ball held and nobody moving. Over 25 of them the shot
            // clock runs out, and the assertion expects it set back to 24000 afterwards.
            for (int i = 0; i < 25; i++) {
                Difficulty.tick(1000, GameEngine.getTime());
            }
            assertEquals(24000, Difficulty.getCountdown());
            // The game clock ran during the ticks but stopped at the violation: one more tick
            // leaves it where it is.
            int stopped = Difficulty.getTimer();
            assertTrue(stopped < clock);
            Difficulty.tick(1000, GameEngine.getTime());
            assertEquals(stopped, Difficulty.getTimer());
            // After the violation, no home unit inbounds and at least one away unit has behavior
            // 3, so the ball has changed sides.
            for (int i = 0; i < 5; i++) {
                assertTrue(home.getUnit(i).getBehavior() != 3);
            }
            boolean inbound = false;
            for (int i = 0; i < 5; i++) {
                inbound |= away.getUnit(i).getBehavior() == 3;
            }
            assertTrue(inbound);

            // The player is tracked by tuning id, not by lineup slot, because someone else may
            // take the slot once the player leaves.
            int id = holder.getTuning().id;
            // Each foul is followed by a zero-length tick so the referee acts on it. The player
            // must still be in the five after fouls 1 to 5 and gone after the 6th.
            for (int foul = 1; foul <= 6; foul++) {
                home.recordFoul(holder, true);
                Difficulty.tick(0, GameEngine.getTime());
                boolean onCourt = false;
                for (int i = 0; i < 5; i++) {
                    onCourt |= home.getUnit(i).getTuning().id == id;
                }
                assertEquals(foul < 6, onCourt);
            }
        }
    }

    @Test
    public void passWithoutAFlightTimeKeepsThePasserOutOfItUntilItArrives() throws Exception {
        start(0, 1, -1);
        synchronized (lock) {
            Ball ball = GameEngine.getBall();
            Unit passer = GameEngine.getSquadAt(0).getUnit(0);
            Unit receiver = GameEngine.getSquadAt(0).getUnit(1);
            // The passer and receiver stand 5 m apart on the x axis (5 × 65536).
            passer.placeAt(0, 0);
            receiver.placeAt(5 * 65536, 0);
            ball.gainPossession(passer, true, GameEngine.getTime(), 0);
            // A flight time of 0 leaves the duration to the distance: 5 m at 12 m/s.
            ball.pass(receiver, receiver.getPosition(), 0, GameEngine.getTime(), 0, false);
            // After a single 50 ms update the pass, which needs about 417 ms at that speed, is
            // still in flight, and the passer must still be the unit the ball ignores.
            ball.update(GameEngine.getTime() + 50, 3277);
            assertSame(passer, field(Ball.class, "ignoredUnit").get(ball));
        }
    }

    @Test
    public void substitutionsThatRotateThreeCourtPlayersAllTakeEffect() throws Exception {
        start(0, 1, -1);
        synchronized (lock) {
            // The five on court before the swaps, in slot order.
            short[] court = new short[5];
            GameEngine.getSquadAt(0).getLineupIds(court);
            // The bench list's swaps: the first three on court end up moved one place to the left.
            Difficulty.swapSlot(0, 0, 0, true);
            Difficulty.swapSlot(2, 0, 0, true);
            Difficulty.swapSlot(1, 0, 0, true);
            Difficulty.swapSlot(0, 0, 0, true);
            Difficulty.tick(0, GameEngine.getTime());
            short[] now = new short[5];
            GameEngine.getSquadAt(0).getLineupIds(now);
            assertArrayEquals(new short[] {court[1], court[2], court[0], court[3], court[4]}, now);
        }
    }

    @Test
    public void hidingTheCanvasPausesTheMatchAndShowingItOpensThePauseMenu() throws Exception {
        start(0, 1, -1);
        // Leave the menu for the match, as the menu's start item does; the canvas loop plays it.
        GameFlow.setNextScreen(-1);
        for (int i = 0; i < 300 && GameEngine.getTime() < 500; i++) {
            Thread.sleep(10);
        }
        // The pause gets 200 ms to take hold; the game time must then stay fixed through a further
        // 300 ms.
        Resources.requestHide();
        Thread.sleep(200);
        int held = GameEngine.getTime();
        assertTrue(held >= 500);
        Thread.sleep(300);
        assertEquals(held, GameEngine.getTime());

        Resources.requestShow();
        // Showing the canvas again brings up screen 3, the pause menu, and the game time must
        // still be the held value.
        for (int i = 0; i < 300 && GameFlow.screenId != 3; i++) {
            Thread.sleep(10);
        }
        assertEquals(3, GameFlow.screenId);
        assertEquals(held, GameEngine.getTime());
        // Resume, the menu's first item.
        Resources.instance.keyPressed(Canvas.KEY_NUM5);
        Resources.instance.keyReleased(Canvas.KEY_NUM5);
        for (int i = 0; i < 300 && GameEngine.getTime() == held; i++) {
            Thread.sleep(10);
        }
        assertTrue(GameEngine.getTime() > held);
    }

    @Test
    public void matchLeftByExitIsSavedOfferedAgainAndDeletedOnceResumed() throws Exception {
        // Teams 2 and 4 are used so the reload can be checked against ids other than the default 0
        // and 1.
        start(2, 4, -1);
        int time;
        int clock;
        synchronized (lock) {
            // Short of the tip-off, so no basket and no replay yet.
            frames(30, false);
            time = GameEngine.getTime();
            clock = Difficulty.getTimer();
            // What the MIDlet's destroyApp does.
            Resources.instance.shutdown();
        }
        try {
            // The exit must have written a valid save to slot 0.
            assertTrue(SeasonDatabase.isValidFile(0));
            Thread.sleep(100);
            // stopped is cleared before loadGame. The canvas loop itself stays ended until boot
            // runs in finally.
            Resources.stopped = false;
            synchronized (lock) {
                assertTrue(Resources.loadGame());
            }
            for (int i = 0; i < 1000 && GameEngine.isLoading(); i++) {
                Thread.sleep(10);
            }
            // The resumed match has the same time, teams and period clock as when it was left. The
            // save is gone afterwards, so it is offered only once.
            assertEquals(time, GameEngine.getTime());
            assertEquals(2, GameEngine.getSquadAt(0).getTeamId());
            assertEquals(4, GameEngine.getSquadAt(1).getTeamId());
            assertEquals(clock, Difficulty.getTimer());
            assertFalse(SeasonDatabase.isValidFile(0));
        } finally {
            // The exit also ended the canvas loop.
            boot();
        }
    }

    @Test
    public void tipOffCaptionShowsAtThePeriodsStart() throws Exception {
        start(0, 1, -1);
        synchronized (lock) {
            // captionEnd stays -1 until a caption is shown. The loop runs at most 200 frames and
            // stops at the first caption.
            for (int i = 0; i < 200 && field(GameEngine.class, "captionEnd").getInt(null) == -1; i++) {
                frames(1, false);
            }
            // The first caption of the period must be event 14, whose text is "Tip-off".
            assertEquals(14, field(GameEngine.class, "captionEvent").getInt(null));
            assertEquals("Tip-off", Resources.getText(field(GameEngine.class, "captionId").getInt(null)).toString());
        }
    }

    @Test
    public void winningThePlayoffsUnlocksTheTeam() {
        // This test plays a whole playoff run through the season database alone, with no match
        // loaded.
        int team = 5;
        Resources.setMode(2);
        // Setting 10 is zeroed before the run, and zeroed and saved again in finally, so nothing
        // the run writes to it stays stored for later tests.
        Resources.setSetting(10, 0);
        try {
            SeasonDatabase.createSave(team, 2, 4, 2, 0);
            int game;
            // Walks the unplayed games from just before the current day's first game, at most 100
            // of them. A negative index from findNextUnplayed means none is left and ends the
            // loop.
            for (int i = 0; i < 100 && (game = SeasonDatabase.findNextUnplayed(
                    SeasonDatabase.getKeyFirstGame(SeasonDatabase.getDayIndex()) - 1)) >= 0; i++) {
                int[] record = SeasonDatabase.readSeasonRecord(game);
                // Entries 4 and 5 of the record are the two teams. Games without team 5 are
                // simulated; each of its own games is recorded as a win after checking that the
                // team is still locked, so only the title can unlock it.
                if (record[5] != team && record[4] != team) {
                    SeasonDatabase.simulateGame(game);
                    continue;
                }
                assertFalse(Resources.isUnlocked(team));
                recordGame(game, team, true);
            }
            assertTrue(SeasonDatabase.hasWonTitle());
            assertTrue(Resources.isUnlocked(team));
        } finally {
            Resources.setSetting(10, 0);
            Resources.saveSettings();
            Resources.setMode(0);
        }
    }

    @Test
    public void setPlayPutsEachUnitOnItsNearestSpot() throws Exception {
        start(0, 1, -1);
        synchronized (lock) {
            Squad home = GameEngine.getSquadAt(0);
            Ball ball = GameEngine.getBall();
            ball.gainPossession(home.getUnit(0), true, GameEngine.getTime(), 0);
            // Units 1 to 4 stand on the play's spots 4 to 1.
            Vector3 spot = new Vector3();
            for (int i = 1; i < 5; i++) {
                GameEngine.getSetPlay(4).fillPoint(5 - i, spot);
                // The play's x is negated for a squad attacking the negative end; z is used as
                // given.
                home.getUnit(i).placeAt(home.attacksPositive() ? spot.x : -spot.x, spot.z);
            }
            // After set piece 2, each unit must hold the slot of the spot it was placed on, so
            // unit i ends in slot 5 − i.
            home.handleSetPiece(2, ball, GameEngine.getTime());
            for (int i = 1; i < 5; i++) {
                assertEquals(5 - i, home.getLineupSlot(home.getUnit(i)));
            }
        }
    }

    @Test
    public void keepDistanceMovesOnlyTheSpotsCloseToTheOwner() throws Exception {
        start(0, 1, -1);
        synchronized (lock) {
            Squad home = GameEngine.getSquadAt(0);
            Ball ball = GameEngine.getBall();
            Unit owner = home.getUnit(0);
            ball.gainPossession(owner, true, GameEngine.getTime(), 0);
            Vector3[] plain = new Vector3[5];
            // Formation spots for all five slots before the set piece, for comparison afterwards.
            for (int slot = 0; slot < 5; slot++) {
                home.getFormationPosition(slot, plain[slot] = new Vector3(), true);
            }
            home.handleSetPiece(1, ball, GameEngine.getTime());
            int far = 0;
            Vector3 kept = new Vector3();
            for (int slot = 0; slot < 5; slot++) {
                home.getFormationPosition(slot, kept, true);
                // Each old spot is taken relative to the owner. Only spots at least 479409 away
                // are checked, and each must come back unchanged after set piece 1; closer spots
                // may move. At least one spot must be that far, or the test proves nothing.
                plain[slot].subtract(owner.getPosition());
                if (plain[slot].length() >= 479409) {
                    far++;
                    // Added back to the owner's position so it can be compared with the absolute
                    // spot.
                    plain[slot].add(owner.getPosition());
                    assertEquals(plain[slot].x, kept.x);
                    assertEquals(plain[slot].z, kept.z);
                }
            }
            assertTrue(far > 0);
        }
    }

    @Test
    public void aJumpingUnitLeavesABallInFlightWithNoOwnerAlone() throws Exception {
        start(0, 1, -1);
        synchronized (lock) {
            // After the shot the ball is in flight with no owner.
            sink(GameEngine.getSquadAt(0).getUnit(0), 3);
            Ball ball = GameEngine.getBall();
            assertNull(ball.getOwner());
            Unit jumper = GameEngine.getSquadAt(1).getUnit(1);
            // State 7 is forced on the jumper, and the private tryBlock is called 1 s later. It
            // must return false, leaving the ownerless ball alone.
            field(Unit.class, "state").setInt(jumper, 7);
            java.lang.reflect.Method draft = Unit.class.getDeclaredMethod("tryBlock", Ball.class, int.class);
            draft.setAccessible(true);
            assertEquals(false, draft.invoke(jumper, ball, GameEngine.getTime() + 1000));
        }
    }

    @Test
    public void aUnitStoppedByAClosePlayerStaysStoppedForItsTime() throws Exception {
        start(0, 1, -1);
        synchronized (lock) {
            Unit mover = GameEngine.getSquadAt(0).getUnit(1);
            Unit close = GameEngine.getSquadAt(1).getUnit(1);
            Unit owner = GameEngine.getSquadAt(1).getUnit(0);
            GameEngine.getBall().gainPossession(owner, true, GameEngine.getTime(), 0);
            mover.setAssignedMark(owner);
            mover.placeAt(0, 0);
            // The close opponent stands half a metre (32768) from the mover and is forced into
            // state 12.
            close.placeAt(32768, 0);
            field(Unit.class, "state").setInt(close, 12);
            ((Vector3) field(Unit.class, "momentum").get(mover)).set(65536, 0, 0);
            Vector3 target = new Vector3();
            target.set(10 * 65536, 0, 0);
            int time = GameEngine.getTime() + 1000;
            // planPath puts the mover in state 11, and it must still be in state 11 after an
            // update 100 ms later.
            mover.planPath(target, time);
            assertEquals(11, mover.getState());
            mover.update(GameEngine.getSelected(), time + 100, 100, 6600);
            assertEquals(11, mover.getState());
        }
    }
}
