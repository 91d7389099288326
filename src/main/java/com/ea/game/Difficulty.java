package com.ea.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Match-flow state machine.
 *
 * Manages rounds, turn transitions, bonus follow-ups, and line-up swaps.
 */
public class Difficulty {
    private static Ball ui;
    private static Squad[] lanes;

    // State flags
    private static int flags;
    private static int timer;
    private static int round; // -1 before the first round
    private static int startLevel;
    private static int countdown;
    private static int warnLevel;
    private static int lastTick;

    private static int pendingSide;
    private static int lastSide;
    private static boolean flagged;

    private static int chosenSide;

    // Event tracking
    private static int followUps;
    private static int leftIndex;
    private static int rightIndex;

    private static int lastAction;

    private static Vector3 motion;

    // Current line-ups per team: active slots and reserves
    private static short[][] slotsA;
    private static short[][] reserveA;
    // Requested line-ups per team: active slots and reserves
    private static short[][] slotsB;
    private static short[][] reserveB;

    // Undo stack
    private static short[] undoFrom;
    private static short[] undoTo;
    private static short undoCount;

    private static Unit[] pair = new Unit[2];

    /**
     * This must run before bindUi and load, which use these arrays and motion. There are 5 active
     * slots, 11 reserve slots and 10 undo entries per team.
     */
    public static void initialize(SeasonDatabase db) {
        flags = NumberCodec.setBit(flags, 2, true);

        motion = new Vector3();
        lanes = new Squad[2];

        slotsA = new short[2][5];
        reserveA = new short[2][11];
        slotsB = new short[2][5];
        reserveB = new short[2][11];
        undoFrom = new short[10];
        undoTo = new short[10];
    }

    /**
     * Only the references are dropped; the line-up arrays and state remain.
     */
    public static void release() {
        ui = null;
        lanes = null;
    }

    /** True once release has dropped the lanes, so there is no match state to save. */
    public static boolean isEmpty() {
        return lanes == null;
    }

    public static void bindUi(Ball panel) {
        ui = panel;
        lanes[0] = GameEngine.getLaneAt(0);
        lanes[1] = GameEngine.getLaneAt(1);

        round = -1;

        lanes[0].getLineupIds(slotsA[0]);
        lanes[0].getBenchIds(reserveA[0]);
        lanes[0].getLineupIds(slotsB[0]);
        lanes[0].getBenchIds(reserveB[0]);

        lanes[1].getLineupIds(slotsA[1]);
        lanes[1].getBenchIds(reserveA[1]);
        lanes[1].getLineupIds(slotsB[1]);
        lanes[1].getBenchIds(reserveB[1]);
    }

    public static Unit[] startRound(int duration, int latency) {
        // This local array shadows the field; each call returns a new pair.
        Unit[] pair = new Unit[2];

        // round starts at -1 after bindUi, so the first call prepares round 0. Rounds 0 and 4 and
        // later start with touch disabled and wait for a capture (bit 6).
        round++;
        resetCountdown();

        flags = NumberCodec.setBit(flags, 1, true);
        pendingSide = -1;
        lastSide = -1;
        flags = NumberCodec.setBit(flags, 5, false);
        flags = NumberCodec.setBit(flags, 2, true);

        startLevel = duration;
        timer = duration;
        flags = NumberCodec.setBit(flags, 3, false);

        chosenSide = -1;
        followUps = 0;
        leftIndex = 0;
        rightIndex = 0;
        flags = NumberCodec.setBit(flags, 4, false);
        lastAction = -1;
        motion.setZero();

        undoCount = 0;
        flags = NumberCodec.setBit(flags, 9, true);

        for (int i = 0; i < 2; i++) {
            pair[i] = lanes[i].prepareRestart(round, latency);
        }

        if (round == 0 || round >= 4) {
            flags = NumberCodec.setBit(flags, 6, true);
            ui.setTouchAllowed(false, false, null, null);
            ui.resetCentre(false);
        } else {
            boolean useReverse = NumberCodec.hasBit(flags, 7);
            Vector3 anchor = NumberCodec.obtainPoint();
            int playerSide = nextSide();
            int startSide;
            switch (round) {
                case 1: startSide = (useReverse ? 1 : 0); break;
                case 2: startSide = (useReverse ? 0 : 1); break;
                default: startSide = (useReverse ? 1 : 0); break;
            }
            anchor.set(startSide != 0 ? 971610 : -971610, 65536, 131072);
            lastAction = -1;
            refillSides(playerSide, false, latency);
            NumberCodec.releasePoint(anchor);
        }

        return pair;
    }

    /** Determine which side is the player's turn based on round */
    public static int nextSide() {
        if (round == 0 || round >= 4) return -1;
        boolean useReverse = NumberCodec.hasBit(flags, 7);
        switch (round) {
            case 1: return (useReverse ? 1 : 0);
            case 2: return (useReverse ? 1 : 0);
            default: return (useReverse ? 0 : 1);
        }
    }

    public static void tick(int delta, int latency) {
        int now = latency;
        int tickDelta = delta;

        // Countdown timer
        if (!NumberCodec.hasBit(flags, 1))
            countdown = Math.max(countdown - tickDelta, 0);

        // triggerEvent resets the countdown. It stays at 0 and retries every tick only while
        // triggerEvent returns early.
        if (countdown == 0) {
            if (ui.getOwner() != null && ui.getOwner().getState() != 6 && ui.getOwner().getState() != 8)
                triggerEvent(4, ui.getOwner(), null, now);
            else if (ui.getOwner() == null && ui.getState() != 0)
                triggerEvent(4, ui.getShooter(), null, now);
        }

        // The warning window covers countdown values 21 to 5039, so sec runs from 5 down to 0. For
        // example, countdown 4520 gives diff 4500 and sec 4. warnLevel starts at 6, so action 53
        // is requested once per whole second crossed.
        int diff = countdown - 20;
        if (diff > 0 && diff < 5020) {
            int sec = diff / 1000;
            if (warnLevel > sec) {
                warnLevel = sec;
                if (!GameEngine.isLocked(53))
                    GameEngine.requestAction(53);
            }
        }

        // Timer countdown
        if (!NumberCodec.hasBit(flags, 2)) {
            timer -= tickDelta;
            if (timer < 0) timer = 0;

            if (!GameEngine.hasActiveTouch()) {
                // Play can end only when the scores differ, so exactly one lane is marked the
                // winner. A tie or an earlier round falls through to the forced pause (bit 8)
                // instead.
                if (shouldSwap()) {
                    int homeScore = lanes[0].getScore();
                    int awayScore = lanes[1].getScore();
                    lanes[0].updateRatings(homeScore > awayScore);
                    lanes[1].updateRatings(awayScore > homeScore);

                    flags = NumberCodec.setBit(flags, 2, true);
                    GameEngine.startGame();
                } else if (ui.getState() != 0 && ui.getPosition().y <= 179778 && timer <= 0)
                    flags = NumberCodec.setBit(flags, 8, true);
            }
        }

        // Capture tracking
        now = latency;
        // Capture tracking. Once the owner's depth drops below 858842, the capture is flagged, and
        // coming back above that depth fires event 0. If the owner never drops below it, event 1
        // fires 8000 after the time stamped by setPending.
        if (pendingSide != -1 && ui.getOwner() != null && ui.getState() == -1) {
            int y = ui.getOwner().getGoalDistance();
            if (!flagged) {
                if (y < 858842)
                    flagged = true;
                else if (now - lastTick >= 8000)
                    triggerEvent(1, ui.getOwner(), null, now);
            } else if (y > 858842)
                triggerEvent(0, ui.getOwner(), null, now);
        }

        // Deferred strike event
        now = latency;
        if (ui.getShooter() != null && ui.isLoose()
            && ui.getTarget() != null) {
            triggerEvent(2, ui.getTarget(), null, now);
            ui.clearTarget();
        }

        // Bonus follow-up
        now = latency;
        // The bonus follow-up waits until the bonus unit is not of kind 4, 6, 20 or 21 and the
        // ball state is non-zero. Until then it retries on every tick.
        if (NumberCodec.hasBit(flags, 4)) {
            int col;
            Unit bonusUnit;
            if (rightIndex > 0) {
                col = rightIndex - 1;
                bonusUnit = lanes[0].getUnit(col);
            } else {
                col = -rightIndex - 1;
                bonusUnit = lanes[1].getUnit(col);
            }
            int kind = bonusUnit.getState();
            if (kind != 4 && kind != 6 && kind != 21 && kind != 20 && ui.getState() != 0) {
                Unit target;
                if (leftIndex > 0)
                    target = lanes[0].getUnit(leftIndex - 1);
                else
                    target = lanes[1].getUnit(-leftIndex - 1);
                ui.dropBall(bonusUnit, now);
                setPending(bonusUnit.getTeam() == 0 ? 0 : 1, now);

                lanes[0].arrangeFreeKick(bonusUnit, now);
                lanes[1].arrangeFreeKick(bonusUnit, now);

                flags = NumberCodec.setBit(flags, 4, false);
                flags = NumberCodec.setBit(flags, 9, true);
                GameEngine.onPlayerLost(target);
            }
        }

        // Forced pause
        now = latency;
        // triggerTactic(11) repeats on every tick until the ball state becomes non-zero. Only then
        // is the pause cleared and play reset.
        if (NumberCodec.hasBit(flags, 8)) {
            GameEngine.triggerTactic(11, now);
            if (ui.getState() != 0) {
                Unit owner = ui.getOwner();
                flags = NumberCodec.setBit(flags, 8, false);

                if (owner != null) {
                    owner.resetState();
                    owner.resetState(now);
                }
                ui.setTouchAllowed(false, false, null, null);

                ui.stopBall();
                flags = NumberCodec.setBit(flags, 2, true);
                flags = NumberCodec.setBit(flags, 1, true);
                GameEngine.startGame();
            }
        }

        // Clear ready when no owner
        if (ui.getOwner() == null && ui.getState() == 1) {
            flags = NumberCodec.setBit(flags, 9, false);
        }

        // Ready-to-play processing
        if (NumberCodec.hasBit(flags, 9)) {
            // While undo entries remain, set pieces are called instead of comparing the line-ups
            // again.
            if (undoCount > 0) {
                GameEngine.callSetPieces();
            } else {
                now = latency;
                boolean posChanged;
                if (undoCount == 0) {
                    posChanged = false;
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

                // Slots whose requested unit is already among the actives are moved to the front
                // of order. Those swaps run before swaps with the reserve.
                if (posChanged) {
                    short[] order = new short[5];
                    for (int t = 0; t < 2; t++) {
                        Squad l = lanes[t];
                        short count = 0, marker = 0;
                        // marker holds the unit that canMove refuses, which is the current bonus
                        // holder. Any slot change involving that unit is skipped in both
                        // directions.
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
                            if (slotsA[t][s] == slotsB[t][s]
                                || marker == slotsA[t][s]
                                || marker == slotsB[t][s])
                                continue;

                            short oldId = slotsA[t][s];
                            short newId = slotsB[t][s];
                            short reserveSlot;
                            if ((reserveSlot = findReserveSlot(newId, t, false)) >= 0) {
                                // Every swap with the reserve is pushed as (incoming, outgoing)
                                // for popUndo. The stack holds 10 entries, so at most 10 swaps can
                                // be pending.
                                undoFrom[undoCount] = newId;
                                undoTo[undoCount] = oldId;
                                undoCount++;
                                swapSlot(s, reserveSlot, t, false);
                            } else {
                                short slot = findSlot(newId, t, false);
                                slotsA[t][slot] ^= slotsA[t][s];
                                slotsA[t][s] ^= slotsA[t][slot];
                                slotsA[t][slot] ^= slotsA[t][s];
                            }
                            l.substitute(newId, oldId);
                        }
                    }
                }
            }
        }
    }

    public static void recordCapture(Unit unit, int latency, boolean force) {
        flags = NumberCodec.setBit(flags, 3, false);
        if (force || NumberCodec.hasBit(flags, 6)) {
            flags = NumberCodec.setBit(flags, 2, false);
        }
        // Bit 6 marks the first capture of a round that started without a side. That capture
        // stores in bit 7 whether team 0 took it, and nextSide reads bit 7 later.
        if (NumberCodec.hasBit(flags, 6)) {
            flags = NumberCodec.setBit(flags, 6, false);
            flags = NumberCodec.setBit(flags, 7, unit.getTeam() == 0);
        }
        int phase = unit.getTeam();
        // Lanes are updated only when possession changes sides, so repeated captures by the same
        // team do not reset the phase.
        if (pendingSide == -1 || phase != pendingSide) {
            lanes[phase].gainPossession(ui, unit, latency);
            lanes[1 - phase].losePossession(latency);
            setPending(phase, latency);
        }
        if (rightIndex == 0) {
            flags = NumberCodec.setBit(flags, 1, false);
        }
        flags = NumberCodec.setBit(flags, 5, false);
        ui.setTouchAllowed(true, true, null, null);
        GameEngine.selectPlayer(unit);
    }

    private static void refillSides(int playerSide, boolean force, int latency) {
        flags = NumberCodec.setBit(flags, 1, true);
        resetCountdown();
        setPending(-1, latency);

        if (!force) {
            // With force, the ready flag (bit 9) is left as it is.
            flags = NumberCodec.setBit(flags, 9, true);
        }

        for (int i = 0; i < 2; i++)
            pair[i] = lanes[i].assignKickOffStates(playerSide == i, latency);

        // If team 0 has no picked player, the ball goes to team 1's.
        ui.resetToPlayer(pair[0] != null ? pair[0] : pair[1]);
        ui.setTouchAllowed(false, false, pair[0], pair[1]);
        GameEngine.resetSelection(pair);
    }

    public static void playCard(Unit unit, int cardType, int latency) {
        Unit p_unit = unit;
        if (rightIndex != 0 && followUps > 0) {
            GameEngine.setPassTimer(latency);
            // The bonus unit has to be looked up before rightIndex is cleared. Clearing bit 2
            // restarts the match timer.
            if (--followUps == 0) {
                int now = latency;
                Unit bonusUnit;
                if (rightIndex > 0)
                    bonusUnit = lanes[0].getUnit(rightIndex - 1);
                else
                    bonusUnit = lanes[1].getUnit(-rightIndex - 1);
                rightIndex = 0;
                lastAction = -1;
                ui.setTouchAllowed(true, true, null, null);
                lanes[0].resumePlay(bonusUnit, now);
                lanes[1].resumePlay(bonusUnit, now);

                ui.computeDeflection(ui.getFocusPoint(), ui.getPosition(), now);
                flags = NumberCodec.setBit(flags, 2, false);
                GameEngine.kickOff();
            }
        }

        switch (cardType) {
            case 2:
                p_unit.getStats()[3]++;
                p_unit.getStats()[1]++;
                GameEngine.runTactic(1);
                break;

            case 0:
            case 7:
            case 9:
                p_unit.getStats()[1]++;
                GameEngine.runTactic(4);
                break;

            case 12:
                p_unit.getStats()[5]++;
                break;
        }

        GameEngine.setState(p_unit, cardType);
    }

    public static void recordPlay(Unit unit) {
        unit.getStats()[1]++;
    }

    public static void moveCard(Unit p_unit, int cardType, int latency) {
        // Bit 5 allows only one score per play until startRound, recordCapture or selectSide
        // clears it. Card 12 does not set it, so it can repeat.
        if (NumberCodec.hasBit(flags, 5)) return;
        if (cardType != 12)
            flags = NumberCodec.setBit(flags, 5, true);

        int lane = 0;
        switch (cardType) {
            case 0:
            case 9:
            case 7:
                lane = 2;
                p_unit.getStats()[2]++;
                break;
            case 2:
                lane = 3;
                p_unit.getStats()[2]++;
                p_unit.getStats()[4]++;
                break;
            case 12:
                lane = 1;
                p_unit.getStats()[6]++;
                GameEngine.setPassTimer(latency);
                break;
        }

        if (ui.getLastTouched() != null) {
            if (ui.getKickPower() - ui.getPassPower() < 4500)
                ui.getLastTouched().getStats()[9]++;
        }

        lanes[p_unit.getTeam()].addScore(lane);
        GameEngine.setLane(p_unit, lane, cardType, latency);

        // During a bonus, card 12 keeps play with the bonus. Any other card ends it after one more
        // follow-up, because followUps is cut to 1.
        if (cardType != 12 || rightIndex == 0) {
            lastAction = -1;
            refillSides(1 - p_unit.getTeam(), true, latency);
        }

        if (cardType != 12 && followUps > 0)
            followUps = 1;
    }

    public static void playCue(int cueId, boolean needTap, int latency) {
        // A cue played without a tap plays tactic 15, except cues 7 and 9, which always map to
        // their own tactics.
        if (needTap || cueId == 7 || cueId == 9) {
            switch (cueId) {
                case 0:
                case 12:
                    GameEngine.triggerTactic(1, latency);
                    break;
                case 2:
                    GameEngine.triggerTactic(3, latency);
                    break;
                case 7:
                    GameEngine.triggerTactic(8, latency);
                    break;
                case 9:
                    GameEngine.triggerTactic(10, latency);
                    break;
                default:
                    GameEngine.triggerTactic(cueId, latency);
                    break;
            }
        } else {
            GameEngine.triggerTactic(15, latency);
        }
    }

    public static void computeCapture(Unit owner, Unit dropped, int latency) {
        owner.getStats()[12]++;
        dropped.getStats()[11]++;
        GameEngine.triggerTactic(5, latency);
    }

    public static void rebuildLane(Unit dropped, int latency) {
        Squad lane = lanes[dropped.getTeam()];
        // The unit at index 0 is placed back at its anchor.
        Unit goalie = lane.getUnit(0);

        ui.setTouchAllowed(true, true, null, null);
        ui.gainPossession(dropped, false, latency, 0);

        goalie.runTo(goalie.getPosition(), latency);
        ui.pass(goalie, goalie.getPosition(), 65536, latency, 0, false);

        flags = NumberCodec.setBit(flags, 1, false);
    }

    public static void resetPlayTimer() {
        ui.resetCentre(true);
        flags = NumberCodec.setBit(flags, 9, false);
    }

    public static void swapSides(boolean def, int latency) {
        int me = GameEngine.getSide();
        int opp = SeasonDatabase.flagOf(me);
        // Both sides use the unit at index 4. def decides which of them gets effect 1024 and which
        // gets 2048.
        Unit left = lanes[me].getUnit(4);
        Unit right = lanes[opp].getUnit(4);

        if (me == 0)
            ui.setTouchAllowed(false, false, left, right);
        else
            ui.setTouchAllowed(false, false, right, left);

        if (def) {
            left.applyInput(1024, latency, true);
            right.applyInput(2048, latency, true);
        } else {
            right.applyInput(1024, latency, true);
            left.applyInput(2048, latency, true);
        }
        if (round == 0) GameEngine.runTactic(20);
    }

    public static void selectSide(int side, int latency) {
        boolean isHome = side == 0;

        // The owner must belong to the chosen side, and that lane must have something remaining.
        // Otherwise nothing changes.
        if (ui.getOwner() == null || ui.getOwner().getTeam() != side) return;
        if (lanes[side].getRemaining() <= 0) return;

        chosenSide = side;
        lanes[0].useRemaining(isHome);
        lanes[1].useRemaining(!isHome);
        // Bit 3 is set before the bonus check, so the choice is recorded even when a pending bonus
        // makes the method return early.
        flags = NumberCodec.setBit(flags, 3, true);

        if (NumberCodec.hasBit(flags, 4)) return;

        flags = NumberCodec.setBit(flags, 9, true);
        lastAction = -1;
        motion.copyFrom(ui.getPosition());
        flags = NumberCodec.setBit(flags, 2, true);
        flags = NumberCodec.setBit(flags, 1, true);
        flags = NumberCodec.setBit(flags, 5, false);

        pendingSide = -1;
        Unit home = lanes[0].assignKickOffStates(isHome, latency);
        Unit away = lanes[1].assignKickOffStates(!isHome, latency);

        ui.resetToPlayer(home != null ? home : away);
        ui.setTouchAllowed(false, false, home, away);
        GameEngine.substitute(home, away);
    }

    public static boolean tryBonus(Unit owner, Unit def, int latency) {
        boolean triggered = false;
        boolean sufficient = true;

        // If the first roll hits but the strength check then cancels it, the method returns false
        // without firing an event or counting stats.
        if (def.getTuning().servePrec < 90
            && NumberCodec.nextRandom(6554) > NumberCodec.div(def.getTuning().servePrec, 900)) {
            triggered = true;
            sufficient = false;
        }
        if (triggered && NumberCodec.nextRandom(200) < def.getTuning().serve) {
            triggered = false;
        }
        if (triggered) {
            triggerEvent(10, def, owner, latency);
        }
        else if (sufficient)
        {
            def.getStats()[11]++;
            owner.getStats()[12]++;
        }
        return sufficient;
    }

    public static void checkTrigger(Vector3 vec, int latency) {
        if (ui.tryBounce(ui.getPosition(), ui.getFocusPoint(), true, latency)
            || ui.tryBounce(ui.getPosition(), ui.getFocusPoint(), false, latency)) {
            if (ui.getTarget() != null && ui.isLoose()) {
                // While a side holds possession, the deferred strike fires only in ball state 1.
                if (pendingSide != -1 && ui.getState() != 1) return;
                triggerEvent(2, ui.getTarget(), null, latency);
                ui.clearTarget();
            }
        }
    }

    public static boolean tryDoubleDown(Unit owner, Unit def, int latency) {
        // Ball states other than 0 and 4 never count. A non-negative focus y or a ball below
        // 191763 only counts toward stat 13.
        if (ui.getState() == 0 || ui.getState() == 4) {
            if (ui.getFocusPoint().y >= 0 || ui.getPosition().y < 191763) {
                owner.getStats()[13]++;
                return false;
            }
            triggerEvent(8, owner, def, latency);
            return true;
        }
        return false;
    }

    public static boolean tryStrike(Unit owner, Unit opp, int latency) {
        int kind = owner.getState();
        if (kind != 4 && kind != 21 && kind != 6) return false;

        boolean success = false;
        Vector3 dir = NumberCodec.obtainPoint();

        if (opp.getState() == 7) {
            dir.setDifference(owner.getPosition(), opp.getPosition());
            // Probabilities are in 1/65536 units. Treating values as 16.16 fixed point, strength
            // 50 gives (1 - 0.5) * 0.04 + 0.01, about 1966/65536 or roughly 3%.
            int prob = NumberCodec.mul(65536 - NumberCodec.mul(NumberCodec.toFixed(opp.getTuning().serve), 655), 2621) + 655;
            // Doubled when the opponent lies in the owner's facing direction
            if (NumberCodec.dot(dir, owner.getHeading()) > 0) prob <<= 1;

            if (NumberCodec.nextRandom(65536) < prob) {
                triggerEvent(13, opp, owner, latency);
                success = true;
            }
        }
        NumberCodec.releasePoint(dir);
        return success;
    }

    /**
     * Nothing fires while a bonus is pending (bit 4) or running (rightIndex non-zero), or once the
     * timer has run out. The index fields below are cleared only after these guards pass, so a
     * rejected event leaves the current bonus intact.
     */
    private static void triggerEvent(int eventType, Unit subject, Unit granted, int latency) {
        if (NumberCodec.hasBit(flags, 4)) return;
        if (rightIndex != 0) return;

        if (timer <= 0) return;

        boolean queue = true;
        boolean remove = true;
        int reset = 24000;
        rightIndex = 0;
        leftIndex = 0;

        // Units are packed as signed indices: 0 means none, team 0 is +(index+1), and team 1 is
        // -(index+1). For example, team 1 unit 2 is stored as -3 and decoded as -(-3)-1 = 2.
        if (subject != null) {
            if (subject.getTeam() == 0)
                leftIndex = 1 + subject.getGridIndex();
            else
                leftIndex = -1 - subject.getGridIndex();
        }

        // The cases fall through on purpose. Events 0, 1 and 6 must pass two rolls, 3 and 5 one,
        // and 2 and 4 none. Events 11 and 12 roll, then join 9 and 10, which raise the countdown
        // to at least 14000, then join 13. A failed roll returns before any state changes.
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
                    remove = true;
                    if (eventType == 2) {
                        if (subject.getTeam() == lastSide) {
                            subject.getStats()[12]++;
                        } else {
                            reset = countdown;
                            remove = false;
                        }
                    }
                } else {
                    remove = false;
                }
                break;

            case 8:
                if (Resources.getOption(2) < 1) return;

                int kickType = ui.getKickType();
                int tactic = kickType == 0 ? 2 : 3;
                lanes[granted.getTeam()].addScore(tactic);
                GameEngine.tackle(granted, 13, latency);
                remove = true;
                break;

            case 11:
            case 12:
                if (Resources.getOption(2) < 2) return;
            case 9:
            case 10:
                reset = Math.max(countdown, 14000);
            // Events 9 to 13 read granted.getState() and subject.getTeam(), so callers must pass both
            // units.
            case 13:
                Squad lane = lanes[subject.getTeam()];
                int action = lane.recordFoul(subject, eventType != 12);
                int opp = granted.getState();

                if (eventType == 12)
                    subject.getStats()[12]++;
                remove = false;
                switch (opp) {
                    case 4:
                    case 21:
                        followUps = granted.isThreePointRange() ? 3 : 2;
                        flags = NumberCodec.setBit(flags, 4, true);
                        queue = false;
                        eventType = 13;
                        break;
                    case 6:
                    case 20:
                        followUps = 2;
                        flags = NumberCodec.setBit(flags, 4, true);
                        queue = false;
                        eventType = 13;
                        break;
                    default:
                        if (action >= 5) {
                            followUps = 2;
                            flags = NumberCodec.setBit(flags, 4, true);
                            reset = 24000;
                        }
                        break;
                }

                if (NumberCodec.hasBit(flags, 4)) {
                    if (granted.getTeam() == 0)
                        rightIndex = 1 + granted.getGridIndex();
                    else
                        rightIndex = -1 - granted.getGridIndex();
                    ui.setTouchAllowed(false, false, null, null);
                }
                break;
        }

        lastAction = eventType;
        // Event 2 records the ball position. Other events record the subject's anchor, and events
        // without a subject record zero.
        if (subject != null) {
            if (eventType == 2)
                motion.copyFrom(ui.getPosition());
            else
                motion.copyFrom(subject.getPosition());
        } else {
            motion.setZero();
        }

        flags = NumberCodec.setBit(flags, 2, true);
        flags = NumberCodec.setBit(flags, 1, true);

        // resetCountdown also restores warnLevel to 6. It has to run before the assignment, or the
        // event-specific reset value would be overwritten with 24000.
        resetCountdown();
        countdown = reset;

        // A bonus (bit 4) or queue=false suppresses the refill; the bonus path re-arms play later
        // through tick and playCard. When remove is set, the restart goes to the side opposite the
        // last one in possession.
        if (queue && !NumberCodec.hasBit(flags, 4)) {
            int seq = pendingSide == -1 ? lastSide : pendingSide;
            if (remove)
                seq = SeasonDatabase.flagOf(seq);
            refillSides(seq, false, latency);
        }

        if (queue)
            flags = NumberCodec.setBit(flags, 9, true);

        GameEngine.announcePlayer(latency);
        if (Resources.getOption(7) != 0)
            GameEngine.requestAction(57);
    }

    public static void computeVelocity(Unit p_unit, Vector3 p_vec) {
        // With a pending strike (bit 3), x follows the recorded motion. Late in the match (timer
        // at most 120000, round 3 or later), x is pushed at least 359452 toward the unit's facing
        // side. Without a strike, x points away from that side.
        if (lastAction == -1 || lastAction == 8) {
            if (NumberCodec.hasBit(flags, 3)) {
                p_vec.x = NumberCodec.clamp(motion.x, -559311, 559311);

                if (timer <= 120000 && round >= 3) {
                    int edge = p_unit.isFlipped() ? 359452 : -359452;

                    if (p_unit.isFlipped()) {
                        if (edge > p_vec.x)
                            p_vec.x = edge;
                    } else {
                        if (edge < p_vec.x)
                            p_vec.x = edge;
                    }
                }

                p_vec.z = motion.z >= 0 ? 564920 : -564920;
            } else {
                p_vec.x = !p_unit.isFlipped() ? 971610 : -971610;
                p_vec.z = 249692;
            }

        } else if (lastAction == 2) {
            // Inside ±938842, x follows the motion and z only takes its sign. Beyond that, x is
            // pinned to ±1004378 and z is clamped instead.
            if (Math.abs(motion.x) < 938842) {
                p_vec.x = NumberCodec.clamp(motion.x, -938842, 938842);
                p_vec.z = motion.z >= 0 ? 564920 : -564920;
            } else {
                p_vec.x = motion.x >= 0 ? 1004378 : -1004378;
                p_vec.z = NumberCodec.clamp(motion.z, -499384, 499384);
            }
        } else if (lastAction >= 4) {
            p_vec.x = NumberCodec.clamp(motion.x, -559311, 559311);
            p_vec.z = motion.z >= 0 ? 564920 : -564920;
        } else {
            p_vec.x = p_unit.isFlipped() ? 65536 : -65536;
            p_vec.z = motion.z >= 0 ? 564920 : -564920;
        }
        p_vec.y = 65536;
    }

    public static boolean swapSlot(int i, int j, int k, boolean force) {
        // force selects the requested line-up (B) and refuses the swap if either unit is the bonus
        // holder. Without force, the current line-up (A) is swapped unconditionally.
        short[] mine = (!force ? slotsA[k] : slotsB[k]);
        short[] reserve = (!force ? reserveA[k] : reserveB[k]);

        if (force && (!canMove(reserve[j], k) || !canMove(mine[i], k))) {
            return false;
        }
        short temp = mine[i];
        mine[i] = reserve[j];
        reserve[j] = temp;
        return true;
    }

    public static short findSlot(short item, int k, boolean force) {
        short[] arr = (!force ? slotsA[k] : slotsB[k]);
        for (short i = 0; i < 5; i++) {
            if (arr[i] == item) {
                return i;
            }
        }
        return -1;
    }

    public static short findReserveSlot(short item, int k, boolean force) {
        short[] arr = (!force ? reserveA[k] : reserveB[k]);

        // Only the first playerCount-5 reserve entries are scanned. The arrays hold 11, so this
        // relies on playerCount being at most 16.
        for (short i = 0; i < lanes[k].getData().playerCount - 5; i++) {
            if (arr[i] == item)
                return i;
        }
        return -1;
    }

    /** False only for the unit currently holding the bonus on the given team. */
    private static boolean canMove(short item, int k) {
        if (rightIndex != 0) {
            int team = (rightIndex > 0) ? 0 : 1;
            Unit unit = lanes[team].getUnit(Math.abs(rightIndex) - 1);
            if (team == k && unit.getTuning().id == item)
                return false;
        }
        return true;
    }

    /**
     * Entries come back last-in, first-out: index 0 gets the incoming id and index 1 the outgoing
     * id.
     */
    public static boolean popUndo(int[] undoNext) {
        if (undoCount <= 0) return false;
        undoNext[0] = undoFrom[undoCount - 1];
        undoNext[1] = undoTo[undoCount - 1];
        undoCount--;
        return true;
    }

    public static short[][] getSlotsB() { return slotsB; }
    public static short[][] getReserveB() { return reserveB; }

    public static int getTimer() { return timer; }
    public static int getCountdown() { return countdown; }

    public static void resetCountdown() {
        countdown = 24000;
        warnLevel = 6;
    }

    public static boolean hasPendingStrike() { return NumberCodec.hasBit(flags, 3); }
    public static int getChosenSide() { return chosenSide; }

    public static boolean shouldSwap() {
        if (timer <= 0 && round >= 3) {
            if (lanes[0].getScore() != lanes[1].getScore()) {
                if (ui.getState() != 0 && ui.getPosition().y <= 179778)
                    return true;
            }
        }
        return false;
    }

    public static boolean isPlaying() { return NumberCodec.hasBit(flags, 6); }
    public static int getPeriod() { return round; }
    public static int getPendingSide() { return pendingSide; }

    /**
     * Passing -1 clears the pending side but keeps lastSide, which triggerEvent falls back to. The
     * capture flag and its time stamp restart on every call.
     */
    public static void setPending(int h1, int g1) {
        pendingSide = h1;
        lastTick = g1;
        flagged = false;
        if (h1 != -1)
            lastSide = h1;
    }

    public static int getShots() { return followUps; }
    public static int getLeftIndex() { return leftIndex; }
    public static int getRightIndex() { return rightIndex; }
    public static int getLastAction() { return lastAction; }

    public static void clearReady() {
        flags = NumberCodec.setBit(flags, 9, false);
    }

    /**
     * load reads back in exactly this order, with active and reserve values interleaved per index.
     * All 11 reserve entries are written whatever playerCount is.
     */
    public static void save(DataOutputStream dos) throws IOException {
        dos.writeInt(flags);
        dos.writeInt(timer);
        dos.writeInt(round);
        dos.writeInt(startLevel);
        dos.writeInt(pendingSide);
        dos.writeInt(lastTick);
        dos.writeBoolean(flagged);
        dos.writeInt(countdown);
        dos.writeInt(warnLevel);
        dos.writeInt(chosenSide);
        dos.writeInt(followUps);
        dos.writeInt(leftIndex);
        dos.writeInt(rightIndex);
        dos.writeInt(lastAction);

        motion.writeTo(dos);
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

    public static int load(DataInputStream dis) throws IOException {
        flags = dis.readInt();
        timer = dis.readInt();
        round = dis.readInt();
        startLevel = dis.readInt();
        pendingSide = dis.readInt();
        lastTick = dis.readInt();
        flagged = dis.readBoolean();
        countdown = dis.readInt();
        warnLevel = dis.readInt();
        chosenSide = dis.readInt();
        followUps = dis.readInt();
        leftIndex = dis.readInt();
        rightIndex = dis.readInt();
        lastAction = dis.readInt();

        motion.readFrom(dis);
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
        // This always returns 0.
        return 0;
    }
}
