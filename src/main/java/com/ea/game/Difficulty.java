/*
 * A static match-flow controller that keeps the period timer, a 24000-unit countdown, the
 * possession side, foul-bonus bookkeeping and two copies of each team's line-up, with most
 * switches packed into the bit set flags. The expected call order is initialize to allocate,
 * bindBall to attach the ball and squads, then startPeriod for each period. After that, tick runs
 * every frame while the record, try and check methods report play. Many of these funnel into
 * triggerEvent, which stops both clocks, stores lastAction and eventSpot, and then either sets up
 * an inbound or arms a free-throw bonus that tick and recordShot play out. Line-up edits made to
 * the requested arrays are copied into the current arrays by tick, and save and load stream the
 * state in one fixed order.
 */
package com.ea.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Match-flow state machine.
 *
 * Manages periods, possession changes, free throws, timeouts and line-up swaps.
 */
public class Difficulty {
    /**
     * Shared ball set by bindBall and cleared by release; nearly every method dereferences it, so
     * they may only run between those two calls.
     */
    private static Ball ball;
    /**
     * Index 0 and 1 are the two teams; a unit's getTeam value is used directly as the index.
     */
    private static Squad[] squads;

    // State flags
    private static int flags;
    /**
     * Time left in the period; it drops by each tick's delta only while flag bit 2 is clear, and
     * is clamped at 0.
     */
    private static int timer;
    private static int period; // -1 before the first period
    /**
     * Duration given to the latest startPeriod; it is written and read back by save and load.
     */
    private static int periodLength;
    /**
     * Restarted at 24000 by resetCountdown; it runs down only while flag bit 1 is clear, and
     * reaching 0 fires event 4.
     */
    private static int countdown;
    /**
     * Lowest whole second, from 0 to 5, for which warning sound 53 has been handled;
     * resetCountdown sets it to 6 so the first second of the window always counts.
     */
    private static int warnLevel;
    /**
     * Time stamped by setPossession; tick compares it with the current time against an 8000 limit.
     */
    private static int possessionStart;

    /**
     * Team holding possession, or -1 while no team does, such as during an inbound or a tip-off.
     */
    private static int possessionSide;
    /**
     * Last non-negative side given to setPossession; triggerEvent falls back to it when
     * possessionSide is -1.
     */
    private static int lastSide;
    private static boolean crossedHalf;

    /**
     * Team that last called a timeout, or -1 after startPeriod.
     */
    private static int timeoutSide;

    // Event tracking
    private static int freeThrows;
    /**
     * Encoded unit: 0 means none, team 0 stores 1 + grid index and team 1 stores -1 - grid index.
     * For example, grid 2 on team 1 gives -3, which decodes as -(-3) - 1 = 2 on squads[1].
     */
    private static int subjectIndex;
    /**
     * Bonus shooter in the same encoding as subjectIndex; it stays non-zero from triggerEvent
     * until recordShot uses up the last free throw.
     */
    private static int shooterIndex;

    /**
     * Event type from the latest triggerEvent, or -1; computeInboundSpot picks its placement rule
     * from this value.
     */
    private static int lastAction;

    /**
     * Position stored by triggerEvent or callTimeout; computeInboundSpot derives the inbound spot
     * from it.
     */
    private static Vector3 eventSpot;

    // Current line-ups per team: active slots and reserves
    private static short[][] slotsA;
    /**
     * Bench ids, 11 per team; findReserveSlot scans only the first playerCount - 5 of them.
     */
    private static short[][] reserveA;
    // Requested line-ups per team: active slots and reserves
    private static short[][] slotsB;
    private static short[][] reserveB;

    // Undo stack
    private static short[] undoFrom;
    /**
     * undoFrom holds the id a bench swap brought in and undoTo holds the id it sent out, paired by
     * index.
     */
    private static short[] undoTo;
    private static short undoCount;

    /**
     * Reused by setUpInbound to hold each squad's inbound unit; startPeriod returns its own array
     * instead.
     */
    private static Unit[] pair = new Unit[2];

    /**
     * This must run before bindBall and load, which use these arrays and the spot. There are 5 active
     * slots, 11 reserve slots and 10 undo entries per team.
     */
    public static void initialize(SeasonDatabase db) {
        // Flag bits: 1 freezes the countdown, 2 freezes the timer, 3 marks a timeout, 4 a pending
        // bonus, 5 a score already taken this play, 6 a pending tip-off, 7 that team 0 took the
        // opening possession, 8 a forced pause, 9 ready for line-up changes. Bit 2 is set here so
        // the timer cannot run before a period starts.
        flags = NumberCodec.setBit(flags, 2, true);

        eventSpot = new Vector3();
        squads = new Squad[2];

        slotsA = new short[2][5];
        reserveA = new short[2][11];
        slotsB = new short[2][5];
        reserveB = new short[2][11];
        undoFrom = new short[10];
        undoTo = new short[10];
    }

    /**
     * The slot, reserve and undo arrays are kept, so a later bindBall can reuse them without
     * another initialize.
     */
    public static void release() {
        ball = null;
        squads = null;
    }

    /** True once release has dropped the squads, so there is no match state to save. */
    public static boolean isEmpty() {
        return squads == null;
    }

    /**
     * Current (A) and requested (B) arrays are filled by the same squad calls, so tick finds no
     * difference until a caller edits B through getSlotsB or getReserveB.
     */
    public static void bindBall(Ball newBall) {
        ball = newBall;
        squads[0] = GameEngine.getSquadAt(0);
        squads[1] = GameEngine.getSquadAt(1);

        // Set to -1 so the first startPeriod increments it to 0 and takes the tip-off branch.
        period = -1;

        squads[0].getLineupIds(slotsA[0]);
        squads[0].getBenchIds(reserveA[0]);
        squads[0].getLineupIds(slotsB[0]);
        squads[0].getBenchIds(reserveB[0]);

        squads[1].getLineupIds(slotsA[1]);
        squads[1].getBenchIds(reserveA[1]);
        squads[1].getLineupIds(slotsB[1]);
        squads[1].getBenchIds(reserveB[1]);
    }

    public static Unit[] startPeriod(int duration, int time) {
        // Local array, not the static pair; it returns each squad's prepareRestart result to the
        // caller.
        Unit[] pair = new Unit[2];

        // period starts at -1 after bindBall, so the first call prepares period 0. Periods 0 and 4
        // and later start with touch disabled and wait for the tip-off (bit 6).
        period++;
        // Also sets warnLevel to 6, so countdown warnings start over in the new period.
        resetCountdown();

        // The countdown stays frozen until recordPossession or passInbound clears bit 1.
        flags = NumberCodec.setBit(flags, 1, true);
        possessionSide = -1;
        lastSide = -1;
        // Clearing bit 5 lets recordBasket count the first basket of the period.
        flags = NumberCodec.setBit(flags, 5, false);
        // The timer stays frozen until recordPossession clears bit 2, which it does only when
        // forced or when a tip-off is pending.
        flags = NumberCodec.setBit(flags, 2, true);

        periodLength = duration;
        timer = duration;
        // Clearing the timeout bit sends computeInboundSpot to its start-of-period placement for
        // the period inbound.
        flags = NumberCodec.setBit(flags, 3, false);

        timeoutSide = -1;
        freeThrows = 0;
        subjectIndex = 0;
        shooterIndex = 0;
        flags = NumberCodec.setBit(flags, 4, false);
        lastAction = -1;
        eventSpot.setZero();

        // Emptying the undo stack and setting ready (bit 9) lets the next tick apply any pending
        // line-up differences.
        undoCount = 0;
        flags = NumberCodec.setBit(flags, 9, true);

        for (int i = 0; i < 2; i++) {
            pair[i] = squads[i].prepareRestart(period, time);
        }

        // Tip-off branch: ball touches are disabled and bit 6 stays set until the first
        // recordPossession of the period.
        if (period == 0 || period >= 4) {
            flags = NumberCodec.setBit(flags, 6, true);
            ball.setTouchAllowed(false, false, null, null);
            ball.resetCentre(false);
        } else {
            boolean useReverse = NumberCodec.hasBit(flags, 7);
            Vector3 anchor = NumberCodec.obtainPoint();
            // In periods 1 to 3 the inbound side comes from nextSide, which depends on bit 7, the
            // side that took the opening possession.
            int inboundSide = nextSide();
            int startSide;
            switch (period) {
                case 1: startSide = (useReverse ? 1 : 0); break;
                case 2: startSide = (useReverse ? 0 : 1); break;
                default: startSide = (useReverse ? 1 : 0); break;
            }
            anchor.set(startSide != 0 ? 971610 : -971610, 65536, 131072);
            // With lastAction at -1 and bit 3 cleared above, computeInboundSpot places the
            // inbounder at x = ±971610, z = 249692.
            lastAction = -1;
            // keepReady is false here, so setUpInbound sets the ready bit again.
            setUpInbound(inboundSide, false, time);
            NumberCodec.releasePoint(anchor);
        }

        return pair;
    }

    /** The side that inbounds to start the period, or -1 for a tip-off */
    public static int nextSide() {
        if (period == 0 || period >= 4) return -1;
        // Example: when team 0 took the opening possession (bit 7 set), periods 1 and 2 return 1
        // and period 3 returns 0; with bit 7 clear they return 0, 0 and 1.
        boolean useReverse = NumberCodec.hasBit(flags, 7);
        switch (period) {
            case 1: return (useReverse ? 1 : 0);
            case 2: return (useReverse ? 1 : 0);
            default: return (useReverse ? 0 : 1);
        }
    }

    public static void tick(int delta, int time) {

        // Countdown timer
        if (!NumberCodec.hasBit(flags, 1))
            countdown = Math.max(countdown - delta, 0);

        // At zero, the owner is charged with event 4 unless its state is 6 or 8, or the shooter is
        // charged if the ball is loose and its state is non-zero. triggerEvent resets the
        // countdown, but when it returns early the countdown stays 0 and the check repeats on
        // every tick.
        if (countdown == 0) {
            if (ball.getOwner() != null && ball.getOwner().getState() != 6 && ball.getOwner().getState() != 8)
                triggerEvent(4, ball.getOwner(), null, time);
            else if (ball.getOwner() == null && ball.getState() != 0)
                triggerEvent(4, ball.getShooter(), null, time);
        }

        // Subtracting 20 puts the warning window at countdown 21 to 5039, where sec runs from 5
        // down to 0. Example: countdown 4520 gives diff 4500 and sec 4; with warnLevel at 5,
        // warnLevel becomes 4 and sound 53 plays unless it is still playing. The level drops
        // either way, so each second is handled once.
        int diff = countdown - 20;
        if (diff > 0 && diff < 5020) {
            int sec = diff / 1000;
            if (warnLevel > sec) {
                warnLevel = sec;
                if (!GameEngine.isSoundPlaying(53))
                    GameEngine.playSound(53);
            }
        }

        // Timer countdown
        if (!NumberCodec.hasBit(flags, 2)) {
            timer -= delta;
            if (timer < 0) timer = 0;

            // During a replay the timer still drops, but neither the end of the match nor the
            // forced pause is checked.
            if (!GameEngine.isReplayActive()) {
                // Play can end only when the scores differ, so exactly one squad is marked the
                // winner. A tie or an earlier period falls through to the forced pause (bit 8)
                // instead.
                if (isMatchOver()) {
                    int homeScore = squads[0].getScore();
                    int awayScore = squads[1].getScore();
                    squads[0].updateRatings(homeScore > awayScore);
                    squads[1].updateRatings(awayScore > homeScore);

                    // Setting bit 2 stops this section from running again once the match is over.
                    flags = NumberCodec.setBit(flags, 2, true);
                    GameEngine.endPeriod();
                } else if (ball.getState() != 0 && ball.getPosition().y <= 179778 && timer <= 0)
                    flags = NumberCodec.setBit(flags, 8, true);
            }
        }

        // Possession tracking
        // Possession tracking. Once the owner's depth drops below 858842, crossedHalf is set, and
        // coming back above that depth fires event 0. If the owner never drops below it, event 1
        // fires 8000 after the time stamped by setPossession.
        if (possessionSide != -1 && ball.getOwner() != null && ball.getState() == -1) {
            // Runs only while a side holds possession, the ball has an owner, and the ball state
            // is -1.
            int y = ball.getOwner().getGoalDistance();
            // When triggerEvent returns early for events 0 and 1 (option 2 below 2), nothing here
            // is reset, so event 1 is raised again on every later tick.
            if (!crossedHalf) {
                if (y < 858842)
                    crossedHalf = true;
                else if (time - possessionStart >= 8000)
                    triggerEvent(1, ball.getOwner(), null, time);
            } else if (y > 858842)
                triggerEvent(0, ball.getOwner(), null, time);
        }

        // Out of bounds
        if (ball.getShooter() != null && ball.isLeavingCourt()
            && ball.getLastToucher() != null) {
            triggerEvent(2, ball.getLastToucher(), null, time);
            // Clearing the last toucher keeps the same exit from being called twice on later
            // ticks.
            ball.clearLastToucher();
        }

        // Bonus follow-up
        // The bonus follow-up waits until the bonus unit is not of kind 4, 6, 20 or 21 and the
        // ball state is non-zero. Until then it retries on every tick.
        if (NumberCodec.hasBit(flags, 4)) {
            int col;
            Unit shooter;
            // Decodes shooterIndex. Positive values belong to team 0 (index - 1) and negative
            // values to team 1 (-index - 1).
            if (shooterIndex > 0) {
                col = shooterIndex - 1;
                shooter = squads[0].getUnit(col);
            } else {
                col = -shooterIndex - 1;
                shooter = squads[1].getUnit(col);
            }
            int kind = shooter.getState();
            if (kind != 4 && kind != 6 && kind != 21 && kind != 20 && ball.getState() != 0) {
                Unit target;
                if (subjectIndex > 0)
                    target = squads[0].getUnit(subjectIndex - 1);
                else
                    target = squads[1].getUnit(-subjectIndex - 1);
                // The shooter gets the ball and possession. shooterIndex stays set, so recordShot
                // keeps counting free throws and canMove keeps this unit on court.
                ball.giveTo(shooter, time);
                setPossession(shooter.getTeam() == 0 ? 0 : 1, time);

                squads[0].arrangeFreeThrow(shooter, time);
                squads[1].arrangeFreeThrow(shooter, time);

                // Clearing bit 4 lets triggerEvent accept events again once shooterIndex also
                // returns to 0, and bit 9 allows substitutions before the free throws.
                flags = NumberCodec.setBit(flags, 4, false);
                flags = NumberCodec.setBit(flags, 9, true);
                GameEngine.onPlayerLost(target);
            }
        }

        // Forced pause
        // reportEvent(11) repeats on every tick until the ball state becomes non-zero. Only then
        // is the pause cleared and play reset.
        if (NumberCodec.hasBit(flags, 8)) {
            GameEngine.reportEvent(11, time);
            if (ball.getState() != 0) {
                Unit owner = ball.getOwner();
                flags = NumberCodec.setBit(flags, 8, false);

                if (owner != null) {
                    // Both resetState overloads are called, the second with the current time.
                    owner.resetState();
                    owner.resetState(time);
                }
                ball.setTouchAllowed(false, false, null, null);

                ball.stopBall();
                // Both clocks are frozen before endPeriod, so the expired period cannot tick on.
                flags = NumberCodec.setBit(flags, 2, true);
                flags = NumberCodec.setBit(flags, 1, true);
                GameEngine.endPeriod();
            }
        }

        // Clear ready when no owner
        if (ball.getOwner() == null && ball.getState() == 1) {
            // While the ball is loose in state 1, ready is dropped, so no line-up changes are
            // applied during that play.
            flags = NumberCodec.setBit(flags, 9, false);
        }

        // Ready-to-play processing
        if (NumberCodec.hasBit(flags, 9)) {
            // Pending undo entries block new swaps. While undoCount is positive, each tick only
            // calls announceSubstitution, and new line-up work waits until popUndo has emptied the
            // stack.
            if (undoCount > 0) {
                GameEngine.announceSubstitution();
            } else {
                boolean posChanged;
                if (undoCount == 0) {
                    posChanged = false;
                    // Only the five active slots of the two teams are compared, so a difference in
                    // the reserve arrays alone does not start a swap.
                    for (int j = 0; j < 5; j++) {
                        if (slotsB[0][j] != slotsA[0][j] ||
                            slotsB[1][j] != slotsA[1][j]) {
                            posChanged = true;
                            break;
                        }
                    }
                } else {
                    posChanged = false;
                }

                if (posChanged) {
                    // order is a permutation of the slot indices. The first pass moves slots whose
                    // requested unit is already on court (not found on the bench) to the front, so
                    // position swaps run before bench substitutions.
                    short[] order = new short[5];
                    for (int t = 0; t < 2; t++) {
                        Squad squad = squads[t];
                        short count = 0, marker = 0;
                        // marker holds the current id of a differing slot whose unit canMove
                        // rejects (the bonus shooter); the second pass skips any slot whose
                        // current or requested id equals it.
                        marker = -1;
                        for (short k = 0; k < 5; k++) {
                            order[k] = k;
                            if (slotsA[t][k] == slotsB[t][k]) continue;
                            boolean canReplace = true;
                            if (!canMove(slotsA[t][k], t))
                                marker = slotsA[t][k];
                            if (findReserveSlot(slotsB[t][k], t, false) > -1)
                                canReplace = false;
                            if (canReplace) {
                                short swap = order[count];
                                order[count] = order[k];
                                order[k] = swap;
                                count++;
                            }
                        }

                        for (int k2 = 0; k2 < 5; k2++) {
                            short s = order[k2];
                            // Example: A = [10,11,12,13,14], B = [11,10,12,13,20], with 20 on the
                            // bench. Slot 0 swaps A[0] and A[1] to give [11,10,…] and substitutes
                            // 11 for 10. Slot 1 then already matches and is skipped. Slot 4 pushes
                            // (20,14) on the undo stack and swaps 20 in from the bench.
                            if (slotsA[t][s] == slotsB[t][s]
                                || marker == slotsA[t][s]
                                || marker == slotsB[t][s])
                                continue;

                            short oldId = slotsA[t][s];
                            short newId = slotsB[t][s];
                            short reserveSlot;
                            if ((reserveSlot = findReserveSlot(newId, t, false)) >= 0) {
                                // This pass runs only with an empty stack and pushes at most one
                                // entry per slot, five per team, so the 10-entry stack cannot
                                // overflow here.
                                undoFrom[undoCount] = newId;
                                undoTo[undoCount] = oldId;
                                undoCount++;
                                swapSlot(s, reserveSlot, t, false);
                            } else {
                                short slot = findSlot(newId, t, false);
                                // An in-place XOR swap of the two active slots; it is correct
                                // because newId differs from oldId, so slot and s are different
                                // indices.
                                slotsA[t][slot] ^= slotsA[t][s];
                                slotsA[t][s] ^= slotsA[t][slot];
                                slotsA[t][slot] ^= slotsA[t][s];
                            }
                            squad.substitute(newId, oldId);
                        }
                    }
                }
            }
        }
    }

    public static void recordPossession(Unit unit, int time, boolean force) {
        // Any possession ends the timeout state, so computeInboundSpot stops using the timeout
        // placement.
        flags = NumberCodec.setBit(flags, 3, false);
        if (force || NumberCodec.hasBit(flags, 6)) {
            flags = NumberCodec.setBit(flags, 2, false);
        }
        // Bit 6 marks the first possession of a period that started without a side. That possession
        // stores in bit 7 whether team 0 took it, and nextSide reads bit 7 later.
        if (NumberCodec.hasBit(flags, 6)) {
            flags = NumberCodec.setBit(flags, 6, false);
            flags = NumberCodec.setBit(flags, 7, unit.getTeam() == 0);
        }
        int team = unit.getTeam();
        // Squads are updated only when possession changes sides, so repeated catches by the same
        // team do not reset the squads.
        if (possessionSide == -1 || team != possessionSide) {
            squads[team].gainPossession(ball, unit, time);
            squads[1 - team].losePossession(time);
            setPossession(team, time);
        }
        // The countdown restarts only when no bonus shooter is active; during free throws it stays
        // frozen.
        if (shooterIndex == 0) {
            flags = NumberCodec.setBit(flags, 1, false);
        }
        // Clears the one-score latch, so the next basket is counted.
        flags = NumberCodec.setBit(flags, 5, false);
        ball.setTouchAllowed(true, true, null, null);
        GameEngine.selectPlayer(unit);
    }

    /**
     * Freezes the countdown and clears the possession side while keeping lastSide, so a following
     * triggerEvent still knows who last had the ball.
     */
    private static void setUpInbound(int inboundSide, boolean keepReady, int time) {
        flags = NumberCodec.setBit(flags, 1, true);
        resetCountdown();
        setPossession(-1, time);

        if (!keepReady) {
            // With keepReady, the ready flag (bit 9) is left as it is.
            flags = NumberCodec.setBit(flags, 9, true);
        }

        // Each squad is told whether it takes the inbound, and the static pair holds the unit it
        // returns.
        for (int i = 0; i < 2; i++)
            pair[i] = squads[i].assignInboundStates(inboundSide == i, time);

        // The ball goes to team 0's inbound unit when there is one, otherwise to team 1's.
        ball.resetToPlayer(pair[0] != null ? pair[0] : pair[1]);
        ball.setTouchAllowed(false, false, pair[0], pair[1]);
        GameEngine.resetSelection(pair);
    }

    public static void recordShot(Unit unit, int shotType, int time) {
        // Each shot taken during a bonus uses up one free throw, and scheduleFreeThrow is called
        // for every one of them.
        if (shooterIndex != 0 && freeThrows > 0) {
            GameEngine.scheduleFreeThrow(time);
            // The shooter has to be looked up before shooterIndex is cleared. Clearing bit 2
            // restarts the match timer.
            if (--freeThrows == 0) {
                Unit shooter;
                if (shooterIndex > 0)
                    shooter = squads[0].getUnit(shooterIndex - 1);
                else
                    shooter = squads[1].getUnit(-shooterIndex - 1);
                shooterIndex = 0;
                lastAction = -1;
                ball.setTouchAllowed(true, true, null, null);
                squads[0].resumePlay(shooter, time);
                squads[1].resumePlay(shooter, time);

                // After the last free throw, the chasers are sent using the ball's current
                // velocity and position.
                ball.sendChasers(ball.getVelocity(), ball.getPosition(), time);
                flags = NumberCodec.setBit(flags, 2, false);
                GameEngine.endFreeThrows();
            }
        }

        switch (shotType) {
            case 2:
                // Example: shot type 2 raises stat slots 3 and 1 and plays commentary 1. Types 0,
                // 7 and 9 raise slot 1 only, type 12 raises slot 5, and any other type changes no
                // stats but still reaches onShot.
                unit.getStats()[3]++;
                unit.getStats()[1]++;
                GameEngine.playCommentary(1);
                break;

            case 0:
            case 7:
            case 9:
                unit.getStats()[1]++;
                GameEngine.playCommentary(4);
                break;

            case 12:
                unit.getStats()[5]++;
                break;
        }

        GameEngine.onShot(unit, shotType);
    }

    public static void recordPlay(Unit unit) {
        unit.getStats()[1]++;
    }

    public static void recordBasket(Unit shooter, int shotType, int time) {
        // Bit 5 allows only one score per play until startPeriod, recordPossession or callTimeout
        // clears it. Shot type 12 does not set it, so it can repeat.
        if (NumberCodec.hasBit(flags, 5)) return;
        if (shotType != 12)
            flags = NumberCodec.setBit(flags, 5, true);

        int points = 0;
        // Example: type 2 scores 3 and raises slots 2 and 4, and type 12 scores 1, raises slot 6
        // and schedules the next free throw. An unlisted type scores 0 but still sets the latch
        // and restarts play.
        switch (shotType) {
            case 0:
            case 9:
            case 7:
                points = 2;
                shooter.getStats()[2]++;
                break;
            case 2:
                points = 3;
                shooter.getStats()[2]++;
                shooter.getStats()[4]++;
                break;
            case 12:
                points = 1;
                shooter.getStats()[6]++;
                GameEngine.scheduleFreeThrow(time);
                break;
        }

        // The last passer earns slot 9 when the shot came less than 4500 after the pass started.
        if (ball.getLastPasser() != null) {
            if (ball.getShotTime() - ball.getPassStartTime() < 4500)
                ball.getLastPasser().getStats()[9]++;
        }

        squads[shooter.getTeam()].addScore(points);
        GameEngine.onScore(shooter, points, shotType, time);

        // During a bonus, shot type 12 keeps play with the bonus. Any other shot ends it after one
        // more follow-up, because freeThrows is cut to 1.
        if (shotType != 12 || shooterIndex == 0) {
            lastAction = -1;
            // The opponents of the scorer inbound. keepReady is true, so the ready bit is not
            // forced on by this restart.
            setUpInbound(1 - shooter.getTeam(), true, time);
        }

        if (shotType != 12 && freeThrows > 0)
            freeThrows = 1;
    }

    public static void recordMiss(int shotType, boolean hitRim, int time) {
        // A miss that does not hit the rim plays tactic 15, except shot types 7 and 9, which always
        // map to their own tactics.
        if (hitRim || shotType == 7 || shotType == 9) {
            // Example: with a rim hit, type 2 reports event 3 and type 12 reports event 1, while
            // any unlisted type reports its own number.
            switch (shotType) {
                case 0:
                case 12:
                    GameEngine.reportEvent(1, time);
                    break;
                case 2:
                    GameEngine.reportEvent(3, time);
                    break;
                case 7:
                    GameEngine.reportEvent(8, time);
                    break;
                case 9:
                    GameEngine.reportEvent(10, time);
                    break;
                default:
                    GameEngine.reportEvent(shotType, time);
                    break;
            }
        } else {
            // A miss without a rim hit reports 15 for every type except 7 and 9.
            GameEngine.reportEvent(15, time);
        }
    }

    /**
     * Slot 12 is raised for the passer and slot 11 for the interceptor. Event 5 is only reported
     * here, so play is not stopped.
     */
    public static void recordInterception(Unit passer, Unit interceptor, int time) {
        passer.getStats()[12]++;
        interceptor.getStats()[11]++;
        GameEngine.reportEvent(5, time);
    }

    public static void passInbound(Unit inbounder, int time) {
        Squad squad = squads[inbounder.getTeam()];
        // Unit 0 of the inbounder's squad always receives the inbound pass.
        Unit receiver = squad.getUnit(0);

        ball.setTouchAllowed(true, true, null, null);
        ball.gainPossession(inbounder, false, time, 0);

        receiver.runTo(receiver.getPosition(), time);
        // The pass targets the receiver's current position, since runTo was just given that same
        // point.
        ball.pass(receiver, receiver.getPosition(), 65536, time, 0, false);

        // Clearing bit 1 starts the countdown at the moment of the inbound pass; the timer bit is
        // left as it is.
        flags = NumberCodec.setBit(flags, 1, false);
    }

    public static void tossJumpBall() {
        ball.resetCentre(true);
        // Dropping the ready bit keeps tick from applying line-up changes while the ball is
        // tossed.
        flags = NumberCodec.setBit(flags, 9, false);
    }

    public static void startTipOff(boolean def, int time) {
        int me = GameEngine.getSide();
        int opp = SeasonDatabase.otherSide(me);
        // Unit 4 of each squad takes the jump.
        Unit left = squads[me].getUnit(4);
        Unit right = squads[opp].getUnit(4);

        // When me is 0 the unit of squad me is passed first, and otherwise the unit of squad opp
        // is passed first.
        if (me == 0)
            ball.setTouchAllowed(false, false, left, right);
        else
            ball.setTouchAllowed(false, false, right, left);

        // def decides which of the two jumpers gets input 1024 and which gets 2048.
        if (def) {
            left.applyInput(1024, time, true);
            right.applyInput(2048, time, true);
        } else {
            right.applyInput(1024, time, true);
            left.applyInput(2048, time, true);
        }
        if (period == 0) GameEngine.playCommentary(20);
    }

    public static void callTimeout(int side, int time) {
        boolean isHome = side == 0;

        // The owner must belong to the chosen side, and that squad must have a timeout left.
        // Otherwise nothing changes.
        if (ball.getOwner() == null || ball.getOwner().getTeam() != side) return;
        if (squads[side].getTimeouts() <= 0) return;

        timeoutSide = side;
        // Both squads are told, each with a flag for whether it is the home side, which
        // squads[side] and the caller together decide.
        squads[0].useTimeout(isHome);
        squads[1].useTimeout(!isHome);
        flags = NumberCodec.setBit(flags, 3, true);

        // While a bonus is pending only the timeout itself is recorded, and the free-throw setup
        // is not replaced by an inbound.
        if (NumberCodec.hasBit(flags, 4)) return;

        flags = NumberCodec.setBit(flags, 9, true);
        lastAction = -1;
        // computeInboundSpot reads this position while bit 3 is set.
        eventSpot.copyFrom(ball.getPosition());
        flags = NumberCodec.setBit(flags, 2, true);
        flags = NumberCodec.setBit(flags, 1, true);
        flags = NumberCodec.setBit(flags, 5, false);

        // possessionSide is cleared directly instead of through setPossession, so lastSide and
        // possessionStart keep their values.
        possessionSide = -1;
        // The calling side gets the inbound unit, because each squad is told whether it is the
        // home side.
        Unit home = squads[0].assignInboundStates(isHome, time);
        Unit away = squads[1].assignInboundStates(!isHome, time);

        ball.resetToPlayer(home != null ? home : away);
        ball.setTouchAllowed(false, false, home, away);
        GameEngine.substitute(home, away);
    }

    public static boolean trySteal(Unit owner, Unit def, int time) {
        boolean triggered = false;
        boolean sufficient = true;

        // Defenders with overall 90 or more never foul here. For everyone else, a draw above the
        // overall-based threshold marks a foul and makes the steal fail.
        if (def.getTuning().overall < 90
            && NumberCodec.nextRandom(6554) > NumberCodec.div(def.getTuning().overall, 900)) {
            triggered = true;
            sufficient = false;
        }
        // A strength check can cancel the foul, but the steal still fails, so this outcome returns
        // false without an event or stats.
        if (triggered && NumberCodec.nextRandom(200) < def.getTuning().strength) {
            triggered = false;
        }
        if (triggered) {
            triggerEvent(10, def, owner, time);
        }
        else if (sufficient)
        {
            def.getStats()[11]++;
            owner.getStats()[12]++;
        }
        // true credits the steal (slot 11 for the defender, slot 12 for the owner). false either
        // raises event 10 with the defender as subject and the owner as granted, or changes
        // nothing.
        return sufficient;
    }

    public static void checkOutOfBounds(Vector3 vec, int time) {
        // The second tryBounce call, with false, runs only when the first one returns false.
        if (ball.tryBounce(ball.getPosition(), ball.getVelocity(), true, time)
            || ball.tryBounce(ball.getPosition(), ball.getVelocity(), false, time)) {
            if (ball.getLastToucher() != null && ball.isLeavingCourt()) {
                // While a side holds possession, out of bounds is called only in ball state 1.
                if (possessionSide != -1 && ball.getState() != 1) return;
                triggerEvent(2, ball.getLastToucher(), null, time);
                ball.clearLastToucher();
            }
        }
    }

    public static boolean checkGoaltending(Unit blocker, Unit shooter, int time) {
        // Only ball states 0 and 4 are checked. A block while the ball is rising or below height
        // 191763 is legal and raises blocker slot 13.
        if (ball.getState() == 0 || ball.getState() == 4) {
            if (ball.getVelocity().y >= 0 || ball.getPosition().y < 191763) {
                blocker.getStats()[13]++;
                return false;
            }
            // Event 8 credits the shooter's team with 2 points when the ball's shot type is 0 and
            // 3 points otherwise.
            triggerEvent(8, blocker, shooter, time);
            return true;
        }
        return false;
    }

    public static boolean tryShootingFoul(Unit shooter, Unit defender, int time) {
        int kind = shooter.getState();
        // Only a shooter in state 4, 21 or 6 can be fouled, and only by a defender in state 7.
        if (kind != 4 && kind != 21 && kind != 6) return false;

        boolean success = false;
        Vector3 dir = NumberCodec.obtainPoint();

        if (defender.getState() == 7) {
            dir.setDifference(shooter.getPosition(), defender.getPosition());
            // prob is out of 65536. The defender's fixed-point strength is scaled and subtracted
            // from 65536 before a second scaling, and 655 is added as a floor.
            int prob = NumberCodec.mul(65536 - NumberCodec.mul(NumberCodec.toFixed(defender.getTuning().strength), 655), 2621) + 655;
            // Doubled when the opponent lies in the shooter's facing direction
            if (NumberCodec.dot(dir, shooter.getHeading()) > 0) prob <<= 1;

            if (NumberCodec.nextRandom(65536) < prob) {
                triggerEvent(13, defender, shooter, time);
                success = true;
            }
        }
        // The pooled vector from obtainPoint is returned on every path, fouled or not.
        NumberCodec.releasePoint(dir);
        return success;
    }

    /**
     * Nothing fires while a bonus is pending (bit 4) or running (shooterIndex non-zero), or once the
     * timer has run out. The index fields below are cleared only after these guards pass, so a
     * rejected event leaves the current bonus intact.
     */
    private static void triggerEvent(int eventType, Unit subject, Unit granted, int time) {
        if (NumberCodec.hasBit(flags, 4)) return;
        if (shooterIndex != 0) return;

        if (timer <= 0) return;

        boolean restart = true;
        boolean switchSides = true;
        // 24000 is the default countdown after the event; some cases below change it.
        int reset = 24000;
        shooterIndex = 0;
        subjectIndex = 0;

        // The subject is encoded as described for subjectIndex, and shooterIndex is already known
        // to be 0 at this point.
        if (subject != null) {
            if (subject.getTeam() == 0)
                subjectIndex = 1 + subject.getGridIndex();
            else
                subjectIndex = -1 - subject.getGridIndex();
        }

        // The cases fall through. Events 0, 1 and 6 need option 2 of at least 2, then also pass
        // the check for 3 and 5 (at least 1), and end in the handling for 2 and 4. With option 2
        // at 0, only events 2, 4, 9, 10 and 13 get past these checks.
        switch (eventType) {
            case 0:
            case 1:
            case 6:
                if (Resources.getOption(2) < 2) return;
            case 3:
            case 5:
                if (Resources.getOption(2) < 1) return;
            case 2:
            case 4:
                if (subject != null) {
                    switchSides = true;
                    // Out of bounds: when the last toucher is on lastSide, that player gets slot
                    // 12 and the ball changes sides. Otherwise the same side keeps the ball and
                    // the countdown keeps its current value.
                    if (eventType == 2) {
                        if (subject.getTeam() == lastSide) {
                            subject.getStats()[12]++;
                        } else {
                            reset = countdown;
                            switchSides = false;
                        }
                    }
                } else {
                    switchSides = false;
                }
                break;

            case 8:
                if (Resources.getOption(2) < 1) return;

                int shotType = ball.getShotType();
                // granted must be non-null here, since its team gets the points.
                int points = shotType == 0 ? 2 : 3;
                squads[granted.getTeam()].addScore(points);
                GameEngine.reportPlayerEvent(granted, 13, time);
                switchSides = true;
                break;

            case 11:
            case 12:
                if (Resources.getOption(2) < 2) return;
            case 9:
            case 10:
                // Events 9 to 12 leave at least 14000 on the countdown; event 13 enters below
                // without this line, so it keeps 24000.
                reset = Math.max(countdown, 14000);
            // Events 9 to 13 read granted.getState() and subject.getTeam(), so callers must pass both
            // units.
            case 13:
                Squad squad = squads[subject.getTeam()];
                // The second argument is false only for event 12.
                int teamFouls = squad.recordFoul(subject, eventType != 12);
                int opp = granted.getState();

                if (eventType == 12)
                    subject.getStats()[12]++;
                switchSides = false;
                switch (opp) {
                    case 4:
                    case 21:
                        // Shooting fouls: state 4 or 21 gives 3 free throws if granted is in
                        // three-point range, otherwise 2, and state 6 or 20 gives 2. eventType
                        // becomes 13, so lastAction records 13 for these fouls.
                        freeThrows = granted.isThreePointRange() ? 3 : 2;
                        flags = NumberCodec.setBit(flags, 4, true);
                        restart = false;
                        eventType = 13;
                        break;
                    case 6:
                    case 20:
                        freeThrows = 2;
                        flags = NumberCodec.setBit(flags, 4, true);
                        restart = false;
                        eventType = 13;
                        break;
                    default:
                        // Any other foul gives 2 free throws only when the team foul count is 5 or
                        // more. restart stays true, but the inbound is skipped because bit 4 is
                        // now set.
                        if (teamFouls >= 5) {
                            freeThrows = 2;
                            flags = NumberCodec.setBit(flags, 4, true);
                            reset = 24000;
                        }
                        break;
                }

                if (NumberCodec.hasBit(flags, 4)) {
                    if (granted.getTeam() == 0)
                        shooterIndex = 1 + granted.getGridIndex();
                    else
                        shooterIndex = -1 - granted.getGridIndex();
                    ball.setTouchAllowed(false, false, null, null);
                }
                break;
        }

        lastAction = eventType;
        // Out of bounds records the ball's position, while any other event records the subject's
        // position.
        if (subject != null) {
            if (eventType == 2)
                eventSpot.copyFrom(ball.getPosition());
            else
                eventSpot.copyFrom(subject.getPosition());
        } else {
            eventSpot.setZero();
        }

        flags = NumberCodec.setBit(flags, 2, true);
        flags = NumberCodec.setBit(flags, 1, true);

        // resetCountdown is called for its warnLevel reset; the countdown value is then replaced
        // by reset.
        resetCountdown();
        countdown = reset;

        // A bonus (bit 4) or restart=false suppresses the inbound; the bonus path re-arms play
        // later through tick and recordShot. When switchSides is set, the restart goes to the side
        // opposite the last one in possession.
        if (restart && !NumberCodec.hasBit(flags, 4)) {
            // Example: possessionSide -1, lastSide 0, event 4 with a subject. switchSides is true,
            // so team 1 inbounds.
            int side = possessionSide == -1 ? lastSide : possessionSide;
            if (switchSides)
                side = SeasonDatabase.otherSide(side);
            setUpInbound(side, false, time);
        }

        // Ready is set even when a bonus skipped the inbound, so substitutions can happen before
        // the free throws.
        if (restart)
            flags = NumberCodec.setBit(flags, 9, true);

        GameEngine.announcePlayer(time);
        // Option 7 switches sound 57 for every accepted event.
        if (Resources.getOption(7) != 0)
            GameEngine.playSound(57);
    }

    public static void computeInboundSpot(Unit unit, Vector3 spot) {
        // After a timeout (bit 3), x follows the recorded spot. Late in the match (timer
        // at most 120000, period 3 or later), x is pushed at least 359452 toward the unit's facing
        // side. Without a timeout, x points away from that side.
        if (lastAction == -1 || lastAction == 8) {
            if (NumberCodec.hasBit(flags, 3)) {
                // Example: a flipped unit with eventSpot.x = -600000 is clamped to -559311. Late
                // in the match the edge 359452 is larger, so x becomes 359452.
                spot.x = NumberCodec.clamp(eventSpot.x, -559311, 559311);

                if (timer <= 120000 && period >= 3) {
                    int edge = unit.isFlipped() ? 359452 : -359452;

                    if (unit.isFlipped()) {
                        if (edge > spot.x)
                            spot.x = edge;
                    } else {
                        if (edge < spot.x)
                            spot.x = edge;
                    }
                }

                // z only takes eventSpot's sign, putting the inbound at ±564920.
                spot.z = eventSpot.z >= 0 ? 564920 : -564920;
            } else {
                // When no timeout was called, a non-flipped unit gets x = 971610 and a flipped one
                // gets -971610.
                spot.x = !unit.isFlipped() ? 971610 : -971610;
                spot.z = 249692;
            }

        } else if (lastAction == 2) {
            // Inside ±938842, x follows the spot and z only takes its sign. Beyond that, x is
            // pinned to ±1004378 and z is clamped instead.
            if (Math.abs(eventSpot.x) < 938842) {
                spot.x = NumberCodec.clamp(eventSpot.x, -938842, 938842);
                spot.z = eventSpot.z >= 0 ? 564920 : -564920;
            } else {
                // Example: eventSpot.x = -950000 is outside ±938842, so x becomes -1004378 and z
                // is clamped to ±499384.
                spot.x = eventSpot.x >= 0 ? 1004378 : -1004378;
                spot.z = NumberCodec.clamp(eventSpot.z, -499384, 499384);
            }
        } else if (lastAction >= 4) {
            // Covers lastAction 4 and above (8 is handled above), including the bonus value 13.
            spot.x = NumberCodec.clamp(eventSpot.x, -559311, 559311);
            spot.z = eventSpot.z >= 0 ? 564920 : -564920;
        } else {
            // Only lastAction 0, 1 and 3 reach this branch, which places the inbound at x = ±65536
            // according to the unit's facing.
            spot.x = unit.isFlipped() ? 65536 : -65536;
            spot.z = eventSpot.z >= 0 ? 564920 : -564920;
        }
        // The height is set to 65536 on every path.
        spot.y = 65536;
    }

    public static boolean swapSlot(int i, int j, int k, boolean requested) {
        // requested picks the requested line-up (B) and refuses the swap if either unit is the
        // bonus holder. Otherwise the current line-up (A) is swapped unconditionally.
        short[] mine = (!requested ? slotsA[k] : slotsB[k]);
        short[] reserve = (!requested ? reserveA[k] : reserveB[k]);

        if (requested && (!canMove(reserve[j], k) || !canMove(mine[i], k))) {
            return false;
        }
        // Swaps the id in active slot i with the id in reserve slot j of team k.
        short temp = mine[i];
        mine[i] = reserve[j];
        reserve[j] = temp;
        return true;
    }

    public static short findSlot(short item, int k, boolean requested) {
        short[] arr = (!requested ? slotsA[k] : slotsB[k]);
        // Returns the first active slot holding item, or -1 when the team has no such id.
        for (short i = 0; i < 5; i++) {
            if (arr[i] == item) {
                return i;
            }
        }
        return -1;
    }

    public static short findReserveSlot(short item, int k, boolean requested) {
        short[] arr = (!requested ? reserveA[k] : reserveB[k]);

        // Scans only playerCount - 5 bench entries; with five or fewer players the loop does not
        // run and -1 is returned.
        for (short i = 0; i < squads[k].getData().playerCount - 5; i++) {
            if (arr[i] == item)
                return i;
        }
        return -1;
    }

    /** False only for the unit currently holding the bonus on the given team. */
    private static boolean canMove(short item, int k) {
        if (shooterIndex != 0) {
            int team = (shooterIndex > 0) ? 0 : 1;
            Unit unit = squads[team].getUnit(Math.abs(shooterIndex) - 1);
            // The slot arrays are compared with getTuning().id, so they hold the same ids.
            if (team == k && unit.getTuning().id == item)
                return false;
        }
        return true;
    }

    /**
     * The stack is last-in, first-out. undoNext needs room for two values: index 0 gets the id
     * brought in and index 1 the id sent out.
     */
    public static boolean popUndo(int[] undoNext) {
        if (undoCount <= 0) return false;
        undoNext[0] = undoFrom[undoCount - 1];
        undoNext[1] = undoTo[undoCount - 1];
        undoCount--;
        return true;
    }

    /**
     * These return the live arrays, so caller edits become requested changes that tick applies on
     * the next ready tick.
     */
    public static short[][] getSlotsB() { return slotsB; }
    public static short[][] getReserveB() { return reserveB; }

    public static int getTimer() { return timer; }
    public static int getCountdown() { return countdown; }

    public static void resetCountdown() {
        // 24000 is also the default reset used by triggerEvent.
        countdown = 24000;
        warnLevel = 6;
    }

    public static boolean isTimeoutCalled() { return NumberCodec.hasBit(flags, 3); }
    public static int getTimeoutSide() { return timeoutSide; }

    public static boolean isMatchOver() {
        // All conditions must hold: the timer has run out, period 3 or later, unequal scores, and
        // the ball in a non-zero state at height 179778 or less. Example: at 80-80 this returns
        // false, and tick sets the forced pause instead.
        if (timer <= 0 && period >= 3) {
            if (squads[0].getScore() != squads[1].getScore()) {
                if (ball.getState() != 0 && ball.getPosition().y <= 179778)
                    return true;
            }
        }
        return false;
    }

    public static boolean isTipOffPending() { return NumberCodec.hasBit(flags, 6); }
    public static int getPeriod() { return period; }
    public static int getPossessionSide() { return possessionSide; }

    /**
     * Passing -1 clears the possession side but keeps lastSide, which triggerEvent falls back to. The
     * crossedHalf flag and its time stamp restart on every call.
     */
    public static void setPossession(int side, int time) {
        possessionSide = side;
        possessionStart = time;
        crossedHalf = false;
        // A -1 call leaves lastSide as it was, so triggerEvent can still pick the side to switch.
        if (side != -1)
            lastSide = side;
    }

    /**
     * Returns the free throws left in the current bonus, 0 when none.
     */
    public static int getShots() { return freeThrows; }
    public static int getSubjectIndex() { return subjectIndex; }
    public static int getShooterIndex() { return shooterIndex; }
    public static int getLastAction() { return lastAction; }

    public static void clearReady() {
        flags = NumberCodec.setBit(flags, 9, false);
    }

    public static void save(DataOutputStream dos) throws IOException {
        // The order written here must match load exactly: the ints, crossedHalf, eventSpot, then
        // for each team 5 interleaved A/B active ids followed by 11 interleaved A/B bench ids.
        dos.writeInt(flags);
        dos.writeInt(timer);
        dos.writeInt(period);
        dos.writeInt(periodLength);
        dos.writeInt(possessionSide);
        dos.writeInt(possessionStart);
        dos.writeBoolean(crossedHalf);
        dos.writeInt(countdown);
        dos.writeInt(warnLevel);
        dos.writeInt(timeoutSide);
        dos.writeInt(freeThrows);
        dos.writeInt(subjectIndex);
        dos.writeInt(shooterIndex);
        dos.writeInt(lastAction);

        eventSpot.writeTo(dos);
        for (short i = 0; i < 2; i++) {
            for (short j = 0; j < 5; j++) {
                dos.writeShort(slotsA[i][j]);
                dos.writeShort(slotsB[i][j]);
            }

            for (short j = 0; j < 11; j++) {
                dos.writeShort(reserveA[i][j]);
                dos.writeShort(reserveB[i][j]);
            }
        }
    }

    /**
     * Needs initialize first, because it writes into the existing arrays and eventSpot. lastSide,
     * ball and squads are not in the stream and keep their earlier values; the return value is
     * always 0.
     */
    public static int load(DataInputStream dis) throws IOException {
        flags = dis.readInt();
        timer = dis.readInt();
        period = dis.readInt();
        periodLength = dis.readInt();
        possessionSide = dis.readInt();
        possessionStart = dis.readInt();
        crossedHalf = dis.readBoolean();
        countdown = dis.readInt();
        warnLevel = dis.readInt();
        timeoutSide = dis.readInt();
        freeThrows = dis.readInt();
        subjectIndex = dis.readInt();
        shooterIndex = dis.readInt();
        lastAction = dis.readInt();

        eventSpot.readFrom(dis);
        for (short i = 0; i < 2; i++) {
            for (short j = 0; j < 5; j++) {
                slotsA[i][j] = dis.readShort();
                slotsB[i][j] = dis.readShort();
            }

            for (short j = 0; j < 11; j++) {
                reserveA[i][j] = dis.readShort();
                reserveB[i][j] = dis.readShort();
            }
        }
        return 0;
    }
}
