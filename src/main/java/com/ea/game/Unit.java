/*
 * Simulates one squad member. It shares the Ball given to attach, the tuning and stats given to
 * configure, and the static GameEngine, Squad, Difficulty and SeasonDatabase helpers with every
 * other unit. Control enters through applyInput, which turns button bitmasks into calls to
 * changeState; changeState sets the numeric state, does that state's entry work and starts an
 * animation mode through setMode. Each tick, update replays animation events, runs the per-state
 * movement or arc, and turns the heading toward lookDir, while advance runs the AI layers
 * (behavior, phase, tactic) that end in planPath and applyInput. resolveRequests
 * carries out what those events left pending by passing, shooting or handing over the Ball, and
 * readState and writeState save everything in one fixed order; attach must run before anything
 * that reads ball, and configure before initAnimator or any code that reads tuning.
 */
package com.ea.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Unit
{
    /**
     * Slot of this unit in its Squad, 0 to 4; squad loops compare it with the loop index to skip
     * the unit itself, and sideOf encodes it.
     */
    private int gridIndex;
    private int team;
    /**
     * Chooses which end the unit plays toward: true aims at x = 833867, false at x = -833867, and
     * most x tests in this class are mirrored on it.
     */
    private boolean flipped;
    /**
     * Copied into pendingReceiver by one animation event and followed in state 5; setReceiver refuses
     * to store this unit itself.
     */
    private Unit receiver;
    private UnitState tuning;
    /**
     * Shared counter array from configure, written in place: update keeps a remainder in slot 16
     * and carries each 1000 into slot 14, and dropBall increments slots 7, 8, 11 and 12.
     */
    private int[] stats;

    /**
     * Animation mode. It selects the Animation in update and the column of animationLookup, so it
     * must stay below 50 whenever getAnimationIndex is read; outside readState it changes only
     * through setMode.
     */
    private int subState;
    /**
     * Animation-relative time reached at the last update, so countEvents reports only the events
     * crossed since then; setMode resets it to 0.
     */
    private int lastAnimTime;
    /**
     * Clock value at which the current mode started; update subtracts it
     * from the clock to get the animation time.
     */
    private int modeStart;
    /**
     * Height above the ground produced by the arc formulas in updateArc and in states 7, 15
     * and 16; states 2 and 18 reset it to 0, and canReach compares it with a point's y.
     */
    private int height; // Virtual Y

    public AnimationPlayer animator;
    private Vector3 position;
    private Vector3 heading;
    private Vector3 lookDir;
    private Vector3 velocity;
    private boolean launched;
    private int runSpeed;
    /**
     * Kept in [0, 411775] by the wrap in update, where heading is rebuilt from it as (cos angle,
     * 0, sin angle).
     */
    private int angle; // Angle in Q16 radians [0, 2*PI]
    /**
     * Initial upward rate of the current arc: the height at scaled time t is jumpSpeed * t -
     * 240845 * t squared, as computed in updateArc and update.
     */
    private int jumpSpeed;
    /**
     * Time of the last touch or shot; canReach and tryBlock refuse to act until 250 time units
     * have passed, and a shot sets it 1000 into the future.
     */
    private int lastEventTime;
    /**
     * Numeric state chosen by changeState; -1 after attach until the first transition, and
     * assigned directly only in resolveRequests (0 to 4) and where changeState folds state 20
     * into 6.
     */
    private int state;
    /**
     * Clock value when the current state was entered; update derives stateAge from it.
     */
    private int stateStart;
    /**
     * Both are set by animation events. resolveRequests acts only while shotDue is set, and
     * missShot makes a state 6 or 8 action send the ball back out from the hoop (Ball.bounceOffRim)
     * instead of shooting.
     */
    private boolean missShot;
    private boolean shotDue;

    /**
     * One-shot requests consumed by resolveRequests: pendingReceiver names the pass receiver, and
     * stealer the unit whose animation event asked to take the ball from this owner.
     */
    private Unit pendingReceiver;
    private Unit stealer;
    private Unit unusedUnit;
    /**
     * The Ball shared by all units, set once in attach; its owner drives much of the state logic,
     * so attach must come before changeState, update and advance.
     */
    private Ball ball;
    /**
     * Scratch output vector for the SeasonDatabase.projectPoint call in chooseAction.
     */
    private Vector3 offset = new Vector3();

    /**
     * Per-axis destination point that moveAxis steps position toward; applyNudge, planPath and
     * changeState set it.
     */
    private Vector3 destination;
    /**
     * Direction of travel used by moveAxis; an axis whose destination has been passed gets a zero
     * component, and the vector is renormalised so the other axis carries the speed.
     */
    private Vector3 momentum;

    /**
     * Formation slot that Squad hands to setFormationSlot, read back when a marker asks for this
     * unit's formation position.
     */
    private int formationSlot;
    private int prevHeight;
    /**
     * Latched input bits matching applyInput's masks: 32 is the held drive, 4096 and 32768 are
     * held modifiers, and 65536 is a request that state 0 in update consumes.
     */
    private int flags;

    /**
     * AI pacing pair: the periodic decisions in advance and decide run only once holdTime has
     * passed since lastAttackTime, and then restamp lastAttackTime.
     */
    private int holdTime;
    private int lastAttackTime;
    /**
     * Age that tactic 10 must reach, measured from modeStamp, before it may give up; set on
     * entering tactic 10 and pushed 1000 later when the squad range is 0.
     */
    private int cooldown;
    /**
     * Clock value when updateChase first saw a conflict, 0 meaning none; the 4096 modifier is held
     * after 200 units of unbroken conflict.
     */
    private int blockedSince;
    /**
     * Start and end points of the straight move in state 6; update interpolates position between
     * them.
     */
    private Vector3 dashStart;
    private Vector3 dashEnd;
    /**
     * Length of the state 6 move in the scaled time of arcTimeSquared; distance travelled is
     * divided by it to get the fraction covered.
     */
    private int dashTime;
    /**
     * Clock value at which the current arc started, 0 while none has. Animation events set it, and
     * hanging in state 6 adds each elapsed interval to it, which holds the arc still.
     */
    private int arcStart;
    private boolean hanging;
    private boolean canDribble;
    private boolean hasDribbled;
    
    /**
     * Cache guard for goalDirection and goalDistance: set whenever position changes and cleared by
     * recomputeGoal.
     */
    private boolean dirty;
    /**
     * Distance from position to the end point at x = ±833867, z = 0, refreshed together with
     * goalDirection.
     */
    private int goalDistance;
    /**
     * Unit vector from position toward that end point, flattened to y = 0.
     */
    private Vector3 goalDirection;
    
    /**
     * Set through setManual and cleared by update whenever another unit is the controlled one;
     * advance gives the unit its direct chase logic only while it is set.
     */
    private boolean manual;
    private boolean needsReset;
    private boolean threePointer;
    /**
     * Direction handed to Ball.knockLoose when resolveRequests consumes needsReset.
     */
    private Vector3 bumpVector;
    /**
     * Set to 750 while the owner moves toward the end it aims at, cleared when it moves away, and
     * counted down by elapsed otherwise, except in state 6.
     */
    private int forwardTimer;
    /**
     * Gains step times 1000 in each advance call and is wrapped back by 250 at the end of the
     * call.
     */
    private int turnTimer;

    /**
     * Row 0, 1 or 2 of animationLookup, chosen from heading.z at the end of update.
     */
    private int headingRow;

    /**
     * Clock value of the last setPhase or setTactic change; the AI measures the age of its current
     * phase or tactic from it.
     */
    private int modeStamp;

    /**
     * Allocates every vector field so none is null before attach; offset and separation are
     * already created by their initialisers, which run before this body.
     */
    public Unit()
    {
        position = new Vector3();
        heading = new Vector3();
        lookDir = new Vector3();
        velocity = new Vector3();
        momentum = new Vector3();
        destination = new Vector3();
        dashStart = new Vector3();
        dashEnd = new Vector3();
        goalDirection = new Vector3();
        bumpVector = new Vector3();
        // Default heading row until update recomputes it.
        headingRow = 2;

        followTarget = null;

        behavior = 0;
        tactic = 0;
        phase = 1;
        // advance and retarget read pathTarget and trackTarget before any target is set, so both
        // start at the origin.
        pathTarget = new Vector3(0, 0, 0);
        trackTarget = new Vector3(0, 0, 0);
    }

    /**
     * Binds the unit to the shared Ball and resets motion state; state and subState become -1, so
     * no state logic runs until the first changeState.
     */
    public final void attach(Ball ball)
    {
        subState = -1;
        this.ball = ball;
        state = -1;
        
        // -250 lets canReach and tryBlock act from clock 0, because 0 - (-250) = 250 is not
        // below their 250 guard.
        lastEventTime = -250;
        // Values here are 16.16 fixed point with 65536 standing for one, so heading starts as a
        // unit vector along +x. lookDir copies it, so the first heading turn in update finds
        // nothing to do.
        heading.set(1 << 16, 0, 0);
        lookDir.copyFrom(heading);
        canDribble = true;
        goalDirection.set(0, 0, 0);
        // Forces recomputeGoal on the first read of goalDirection or goalDistance.
        dirty = true;
        bumpVector.set(0, 0, 0);
        turnTimer = 0;
    }

    /**
     * Stores the references as given. The stats array stays the caller's own, so the counts that
     * update and dropBall write are visible to it.
     */
    public final void configure(int gridIndex, UnitState tuning, int[] stats, int team)
    {
        this.tuning = tuning;
        this.stats = stats;
        this.team = team;
        this.gridIndex = gridIndex;
    }

    /**
     * Three rows of 50 entries, one row per headingRow value. getAnimationIndex reads headingRow *
     * 50 + subState, so headingRow 1 with subState 6 reads entry 56; the highest mode this class
     * sets is 49, the last column.
     */
    public static final int[] animationLookup = {
                0,    42,    43,    44,     4,     5,    47,    48,     8,    49,    10,    50,    51,    13,    14,    15,    16,    17,    18,    52,    53,    53,    54,    56,    24,    25,    26,
        27,    28,    29,    30,    31,    32,    33,    45,    46,    36,    37,    38,    39,    72,    41,    74,    76,    78,    80,    83,    85,    87,    90,
         0,    57,    58,    59,     4,     5,    62,    63,     8,    64,    10,    65,    66,    13,    14,    15,    16,    17,    18,    67,    68,    68,    69,    71,    24,    25,    26,
        27,    28,    29,    30,    31,    32,    33,    60,    61,    36,    37,    38,    39,    73,    41,    74,    77,    78,    81,    84,    85,    88,    91,
         0,     2,     2,     3,     4,     5,     7,     7,     8,     9,    10,    11,    12,    13,    14,    15,    16,    17,    18,    19,    20,    21,    22,    23,    24,    25,    26,
        27,    28,    29,    30,    31,    32,    33,    34,    35,    36,    37,    38,    39,    40,    41,    74,    75,    78,    79,    82,    85,    86,    89
    };

    /**
     * Builds the six-element animation set from tuning.kit and team, so configure must have run
     * first.
     */
    public final void initAnimator()
    {
        boolean isTeamOne = this.team == 1;
        // Drops the previous animator before requesting garbage collection, so the old one is
        // unreachable while the new one loads.
        this.animator = null;
        System.gc();
        this.animator = new AnimationPlayer(NumberCodec.loadAnimation(256, true));
        this.animator.setCapacity(6);
        this.animator.loadTable(257, true);
        this.animator.addElement(GameEngine.getFrameSprite(0, this.tuning.spriteSet));
        this.animator.addElement(GameEngine.getFrameSprite(3, this.tuning.spriteSet));
        this.animator.addElement(GameEngine.getKitSprite(0, isTeamOne));
        this.animator.addElement(GameEngine.getKitSprite(3, isTeamOne));
        this.animator.addElement(GameEngine.getFrameSprite(6, this.tuning.spriteSet));
        // The sixth element is frame sprite 8, or sprite 10 when traits carry flag 2 (variant 1 +
        // 2 = 3, plus 7).
        int variant = 1;
        if (NumberCodec.hasBit(this.tuning.flags, 2))
            variant = variant + 2;
        this.animator.addElement(GameEngine.getFrameSprite(variant + 7, this.tuning.spriteSet));
    }

    /**
     * Restarts the current state after a turn change. Setting canDribble true and hasDribbled false
     * makes a re-entered state 0 pick mode 4 rather than 5 for the owner.
     */
    public final void onTurn(int time, boolean skipReset)
    {
        this.canDribble = true;
        this.hasDribbled = false;

        if (skipReset)
        {
        }
        else
        {
            // The squad flag is cleared unless the caller asks to skip it.
            GameEngine.getSquad(this).clearKeepDistance();
        }
        
        // States 0 and 2 re-enter themselves, which resets stateStart, velocity and the mode; 1 and
        // 12 drop to 0, 3 drops to 2, and any other state is left alone.
        if (this.state == 0 || this.state == 2)
        {
            this.changeState(this.state, time);
        }
        else
        {
            if (this.state == 1 || this.state == 12)
            {
                this.changeState(0, time);
            }
            else if (this.state == 3)
            {
                this.changeState(2, time);
            }
        }
    }

    /**
     * Carries out what animation events and AI requests left pending, in a fixed priority: state
     * 18 hand-back, incoming steal, shot, pass, reset hand-over, then possession time. Every
     * branch returns, so only one acts per call; out receives the release point unless one of the
     * first two branches returns.
     */
    public final void resolveRequests(Ball ball, Vector3 out, int time, int frame)
    {
        if (this == GameEngine.getSelected())
        {
            // Hint 4 goes to the selected unit once it is past x = 359452 toward the end it aims
            // at, or past -359452 when not flipped.
            if (this.flipped ? this.position.x >= 359452 : this.position.x <= -359452)
            {
                GameEngine.queueHint(4);
            }
        }
        
        // In state 18 the unit only hands the ball back to itself along its flat heading, and only
        // while it still owns it.
        if (this.state == 18)
        {
            if (ball.getOwner() == this)
            {
                Vector3 vel = NumberCodec.obtainPoint(this.heading.x, 0, this.heading.z);
                ball.knockLoose(this, this, vel, time, frame);
                NumberCodec.releasePoint(vel);
            }
            return;
        }

        // stealer is cleared before the attempt, so a failed steal is not retried; a success
        // also cancels any pending shot or pass.
        if (this.stealer != null)
        {
            Unit blocker = this.stealer;
            this.stealer = null;
            if (ball.trySteal(this, blocker, time, frame))
            {
                this.shotDue = false;
                this.pendingReceiver = null;
                return;
            }
        }

        // Release point: the flat position raised to the current height plus 98304, which is 1.5.
        out.set(this.position.x, this.height + 65536 + 32768, this.position.z);
        // A shot needs both the animation flag and a started arc (arcStart above 0).
        if (this.shotDue && this.arcStart > 0)
        {
            // State 0 is promoted to 4 directly, without changeState, so none of state 4's entry
            // work runs.
            if (this.state == 0)
            {
                this.state = 4;
            }
            
            // Opponents get a chance to intercept with tryBlock in index order; each loop stops
            // at the first success or as soon as Difficulty reports an action.
            Squad opponents = GameEngine.getSquadAt(SeasonDatabase.otherSide(this.team));
            this.shotDue = false;
            
            // Only state 4 goes on to the shot below; states 6 and 8 shoot or dribble here, and
            // any other state only loses the flag.
            if (this.state != 4)
            {
                if (this.state == 6 || this.state == 8)
                {
                    if (!this.missShot)
                    {
                        // Mode 18 is the mode changeState gives state 20, and its shot weighs
                        // opponents in adjustedAccuracy.
                        if (this.subState == 18)
                        {
                            ball.shoot(262144, this.adjustedAccuracy(true), 65536, 9, time, frame);
                            int i = 0;
                            while (i < 5)
                            {
                                Unit unit = opponents.getUnit(i);
                                if (unit.tryBlock(ball, time)) break;
                                
                                if (Difficulty.getLastAction() != -1) break;
                                i++;
                            }
                        }
                        else
                        {
                            // Other modes apply effect 7 and then let opponents intercept;
                            // shootBall runs only when none of them succeeded.
                            boolean blocked = false;
                            Difficulty.recordShot(this, 7, time);
                            
                            int i = 0;
                            while (i < 5)
                            {
                                Unit unit = opponents.getUnit(i);
                                blocked = unit.tryBlock(ball, time);
                                if (blocked) break;
                                
                                if (Difficulty.getLastAction() != -1) break;
                                i++;
                            }
                            
                            if (!blocked)
                            {
                                ball.shootBall(time, frame);
                            }
                        }
                        this.lastEventTime = time;
                        return;
                    }
                    // With missShot set by its animation event the ball is dribbled instead,
                    // and lastEventTime is left alone.
                    ball.bounceOffRim(time, frame);
                }
                return;
            }
            
            // Mode 41 follows mode 13 and 40 follows any other; the mode start comes from
            // GameEngine.getTime, not from the time argument.
            int subMode = this.subState == 13 ? 41 : 40;
            this.setMode(subMode, GameEngine.getTime());
            GameEngine.aimStart();
            // adjustedAccuracy weighs opponents only for units other than the selected one;
            // threePointer, set in applyInput, picks shot type 2 instead of 0.
            ball.shoot(0, this.adjustedAccuracy(this != GameEngine.getSelected()), 0, this.threePointer ? 2 : 0, time, frame);
            // Stamping 1000 ahead blocks canReach for 1250 after the shot: a shot at 5000 leaves
            // the unit unable to reach until 6250.
            this.lastEventTime = time + 1000;
            
            int i = 0;
            while (i < 5)
            {
                Unit unit = opponents.getUnit(i);
                if (unit.tryBlock(ball, time) || Difficulty.getLastAction() != -1) break;
                i++;
            }
            return;
        }

        // Pass branch. The four pushed vectors are popped once at the end on both paths, so any
        // new early return must pop them too.
        if (this.pendingReceiver != null)
        {
            Unit sender = this;
            Unit receiver = this.pendingReceiver;
            Vector3 targetPos = NumberCodec.pushPoint();
            Vector3 ballPos = NumberCodec.pushPoint();
            Vector3 receiverPos = NumberCodec.pushPoint();
            Vector3 span = NumberCodec.pushPoint();
            
            // The pass goes ahead only while this unit still owns the ball and the receiver is not
            // itself; otherwise the request is just dropped.
            if (ball.getOwner() == sender && sender.pendingReceiver != sender)
            {
                boolean inbound = sender.behavior == 3;
                Difficulty.recordPossession(sender, time, inbound);
                
                // ballPos holds the flat ball position and receiverPos the flat
                // receiver position, until receiverPos is reused for the pass length.
                ballPos.copyFrom(ball.getPosition());
                ballPos.y = 0;
                receiverPos.copyFrom(receiver.position);
                receiverPos.y = 0;
                sender.pendingReceiver = null;
                
                // Pass speed 786432, raised by half to 1179648 when the receiver is in state 8.
                int speed = 786432;
                if (receiver.state == 8)
                {
                    speed += speed >> 1;
                }
                
                int[] result = new int[3];
                // solveIntercept looks for when the receiver, moving by velocity per time unit, meets
                // a ball sent from ballPos at that speed; result[1] holds the time used below.
                if (SeasonDatabase.solveIntercept(receiverPos, receiver.velocity, ballPos, speed, result))
                {
                    // When result[0] is above 1 and the first time is negative, the time in
                    // result[2] is used instead.
                    if (result[0] > 1 && result[1] < 0)
                    {
                        result[1] = result[2];
                    }
                    
                    // Lead point = receiver position + velocity * time, flattened.
                    targetPos.copyFrom(receiver.velocity);
                    targetPos.scale(result[1]);
                    targetPos.add(receiver.position);
                    targetPos.y = 0;
                }
                else
                {
                    // With no solution the pass aims at where the receiver stands, with a fixed
                    // time of 131072.
                    result[1] = 131072;
                    targetPos.copyFrom(receiver.position);
                }
                
                // A receiver in state 8 is passed to half a unit above its current height; any
                // other receiver at ground level.
                if (receiver.state == 8)
                {
                    targetPos.y = receiver.height + 32768;
                }
                else
                {
                    targetPos.y = 0;
                }
                
                // A target beyond x = ±938842, seen from a receiver inside that line, is cut back
                // along the same line to x = ±906074, scaling z by the same ratio. Example:
                // receiver x 800000, target x 1000000 and z step 100000 give a ratio of 106074 /
                // 200000, so the z step becomes about 53037 and x lands on 906074.
                if (targetPos.x <= -938842 && receiverPos.x > -938842)
                {
                    int boundaryX = -906074;
                    span.setDifference(targetPos, receiverPos);
                    span.z = NumberCodec.mul(NumberCodec.div(boundaryX - receiverPos.x, span.x), span.z);
                    span.x = boundaryX - receiverPos.x;
                    targetPos.setSum(span, receiverPos);
                }
                else if (targetPos.x >= 938842 && receiverPos.x < 938842)
                {
                    int boundaryX = 906074;
                    span.setDifference(targetPos, receiverPos);
                    span.z = NumberCodec.mul(NumberCodec.div(boundaryX - receiverPos.x, span.x), span.z);
                    span.x = boundaryX - receiverPos.x;
                    targetPos.setSum(span, receiverPos);
                }
                
                // The same cut for z beyond ±499384, back to ±466616; it runs after the x cut, so
                // a corner target is cut on both axes.
                if (targetPos.z <= -499384 && receiverPos.z > -499384)
                {
                    int boundaryZ = -466616;
                    span.setDifference(targetPos, receiverPos);
                    span.x = NumberCodec.mul(NumberCodec.div(boundaryZ - receiverPos.z, span.z), span.x);
                    span.z = boundaryZ - receiverPos.z;
                    targetPos.setSum(span, receiverPos);
                }
                else if (targetPos.z >= 499384 && receiverPos.z < 499384)
                {
                    int boundaryZ = 466616;
                    span.setDifference(targetPos, receiverPos);
                    span.x = NumberCodec.mul(NumberCodec.div(boundaryZ - receiverPos.z, span.z), span.x);
                    span.z = boundaryZ - receiverPos.z;
                    targetPos.setSum(span, receiverPos);
                }
                
                // runTo makes the receiver track the target under tactic 2 with the drive held.
                receiver.runTo(targetPos, time);
                // receiverPos now becomes the flat vector from sender to receiver, whose length
                // scoreReceiver weighs.
                receiverPos.subtract(sender.position);
                receiverPos.y = 0;
                
                int receiverScore = GameEngine.scoreReceiver(receiver, receiverPos.length());
                boolean isSpecialPass = false;
                
                // A receiver score below 39321 marks a special pass and arms a wobble roll with
                // chance 15. Below 6553 the chance is 3 and the pass stays special; otherwise a
                // random(15) result under 7 clears the special flag, but the wobble roll still
                // runs.
                if (receiverScore < 39321)
                {
                    isSpecialPass = true;
                    int chance = 15;
                    
                    if (receiverScore < 6553)
                    {
                        chance = 3;
                    }
                    else if (NumberCodec.nextRandom(15) < 7)
                    {
                        isSpecialPass = false;
                    }
                    
                    // The wobble fires when the roll equals chance >> 1, which is 7 for chance 15
                    // and 1 for chance 3.
                    if (NumberCodec.nextRandom(chance) == chance >> 1)
                    {
                        // The random offset is pushed 65536 away from zero, so the wobble is never
                        // smaller than one unit; z gets the same sign as x when time is even
                        // and the opposite sign when it is odd.
                        int val = NumberCodec.nextRandom(65536) - 32768;
                        int add;
                        if (val < 0)
                        {
                            add = val - 65536;
                        }
                        else
                        {
                            add = val + 65536;
                        }
                        targetPos.x += add;
                        targetPos.z += (time & 1) == 0 ? add : -add;
                    }
                }
                
                // ball.pass receives the flight time result[1] found above.
                ball.pass(receiver, targetPos, result[1], time, frame, isSpecialPass);
                if (inbound)
                {
                    // A sender in behavior 3 returns to behavior 0 once it has passed.
                    sender.setBehaviorState(0, time);
                }
            }
            else
            {
                sender.pendingReceiver = null;
            }
            NumberCodec.popPoints(4);
            this.lastEventTime = time;
            return;
        }
        
        // needsReset comes from requestBump or from the bump roll in state 17; the ball is handed
        // over along bumpVector and possession restarts.
        if (this.needsReset)
        {
            this.needsReset = false;
            this.lastEventTime = time;
            ball.knockLoose(this, this, this.bumpVector, time, frame);
            ball.retargetChasers(time);
            return;
        }
        
        // While someone holds the ball, the possession time is updated for a behavior 3 unit
        // holding the drive (flag 32) or for any unit in state 13.
        if (!ball.isLeavingCourt())
        {
            if (this.behavior == 3)
            {
                if ((this.flags & 32) != 0)
                {
                    ball.setPossessionTime(time);
                }
            }
            else if (this.state == 13)
            {
                ball.setPossessionTime(time);
            }
        }
    }

    /**
     * Places the unit at (x, 0, z), clamps it to the field unless behavior is 3,
     * and marks the goal cache stale.
     */
    public final void placeAt(int x, int z)
    {
        this.position.set(x, 0, z);
        if (this.behavior != 3)
        {
            this.clampPosition();
        }
        this.dirty = true;
    }

    /**
     * Starts animation mode subState at the given time; lastAnimTime 0 makes the next update count
     * events from the start of the animation.
     */
    private void setMode(int subState, int modeStart)
    {
        this.subState = subState;
        this.modeStart = modeStart;
        this.lastAnimTime = 0;
    }

    /**
     * Enters newState: clears velocity and launched, stamps stateStart, does the state's entry work,
     * then starts the chosen mode. Re-entering the current state is allowed and restarts it.
     */
    private void changeState(int newState, int time)
    {
        // Off the field, every unit except the selected one refuses state 7, leaving every field
        // unchanged.
        if (GameEngine.isOutOfBounds(this.position))
        {
            if (this != GameEngine.getSelected())
            {
                if (newState == 7)
                {
                    return;
                }
            }
        }
        
        // -1 means the state picks no mode, and the old animation keeps running.
        int nextSub = -1;
        this.velocity.setZero();
        this.state = newState;
        this.stateStart = time;
        this.launched = false;

        switch (this.state)
        {
            // States 0 and 11 stop driving. The owner gets mode 5 only when canDribble and
            // hasDribbled are both set and behavior is not 3, otherwise mode 4; non-owners get
            // mode 0.
            case 0:
            case 11:
                this.runSpeed = 0;
                if (this.ball.getOwner() == this)
                {
                    if (this.canDribble && this.hasDribbled && this.behavior != 3)
                    {
                        nextSub = 5;
                    }
                    else
                    {
                        nextSub = 4;
                    }
                }
                else
                {
                    nextSub = 0;
                }
                break;

            case 1:
                this.runSpeed = 0;
                nextSub = 19;
                break;

            // State 2 starts on the ground (height 0); an owner sets hasDribbled, which later lets
            // state 0 choose mode 5.
            case 2:
                this.launched = true;
                this.height = 0;
                if (this.ball.getOwner() == this)
                {
                    this.hasDribbled = true;
                    nextSub = 6;
                }
                else
                {
                    nextSub = 1;
                }
                break;

            case 3:
                nextSub = this.pickModeByAngle();
                break;

            // 963378 is twice 481689, so the arc jumpSpeed * t - 240845 * t squared peaks at about
            // tuning.power: the peak, jumpSpeed squared / (4 * 240845), equals 963378 * power / 963380.
            case 4:
                this.jumpSpeed = NumberCodec.sqrt(NumberCodec.mul(963378, this.tuning.jumpHeight));
                // Near the end (goalDistance below 139837) with physique of at least 81, mode 13 is
                // picked when random(3) returns below 2, otherwise 12.
                if (this.goalDistance < 139837 && this.tuning.strength >= 81)
                {
                    if (NumberCodec.nextRandom(3) < 2)
                    {
                        nextSub = 13;
                    }
                    else
                    {
                        nextSub = 12;
                    }
                }
                else
                {
                    nextSub = 12;
                }
                
                // The arc waits for an animation event to set arcStart; canDribble becomes the
                // opposite of hasDribbled.
                this.arcStart = 0;
                this.canDribble = !this.hasDribbled;
                
                this.faceGoal(false);
                break;

            case 5:
                nextSub = 9;
                break;

            // State 20 is folded into 6 with mode 18. State 6 picks at random among modes 16, 44
            // and 17, and mode 17 is left out when technique is below 80.
            case 6:
            case 20:
            {
                if (this.state == 20)
                {
                    nextSub = 18;
                }
                else
                {
                    int availableMoves = 3;
                    if (this.tuning.dunking < 80)
                    {
                        availableMoves--;
                    }
                    switch (NumberCodec.nextRandom(availableMoves))
                    {
                        case 0: nextSub = 16; break;
                        case 1: nextSub = 44; break;
                        case 2: nextSub = 17; break;
                        default: break;
                    }
                }
                
                this.state = 6;
                this.arcStart = 0;
                this.hanging = false;
                this.canDribble = false;

                // Default dash length; the chosen mode below may override it.
                int dashDist = this.tuning.radius + 14981;
                Vector3 scratch = NumberCodec.obtainPoint();
                int takeoffTime = 22937;
                
                this.dashStart.copyFrom(this.position);
                // The move runs from the current position to the end line x = ±833867, pulled back
                // toward the field by dashDist.
                this.dashEnd.set(this.flipped ? 833867 : -833867, 0, 0);

                int power;
                switch (nextSub)
                {
                    case 16:
                        this.dashTime = 78643;
                        dashDist = 52229;
                        power = 72324;
                        break;
                    case 17:
                        dashDist = 34956;
                        this.dashTime = 88474;
                        power = 82656;
                        takeoffTime = 16384;
                        break;
                    case 18:
                        this.dashTime = 131072;
                        power = 58548;
                        takeoffTime = 65536;
                        break;
                    case 44:
                        this.dashTime = 88474;
                        power = 72324;
                        dashDist = 52229;
                        break;
                    default:
                        this.dashTime = 65536;
                        power = this.tuning.jumpHeight;
                        break;
                }

                // airTime is the scaled time at which the arc should pass height power.
                int airTime = this.dashTime - takeoffTime;

                // Solves power = jumpSpeed * T - 240845 * T squared for jumpSpeed with T = airTime, giving
                // jumpSpeed = power / T + 240845 * T, written as half of 481689 * T. For mode 16, T =
                // 78643 - 22937 = 55706.
                this.jumpSpeed = NumberCodec.div(power, airTime) + (NumberCodec.mul(481689, airTime) >> 1);
                this.dashEnd.x += this.flipped ? -dashDist : dashDist;
                this.faceGoal(false);
                NumberCodec.releasePoint(scratch);
                break;
            }

            // State 7 aims a jump: the target comes from the ball's state, runSpeed is set to
            // cover the distance by the top of the arc, and momentum and destination point at the
            // target.
            case 7:
            {
                Unit targetPlayer = this.ball.getOwner();
                int ballState = this.ball.getState();
                Vector3 targetPos = NumberCodec.obtainPoint(this.position.x, 0, this.position.z);
                
                this.arcStart = 0;
                // Mode 49 when the ball is in state 4, else 34; the jumpSpeed again gives an arc that
                // peaks at about tuning.power.
                nextSub = ballState == 4 ? 49 : 34;
                this.jumpSpeed = NumberCodec.sqrt(NumberCodec.mul(963378, this.tuning.jumpHeight));

                // riseTime = jumpSpeed / 481689 is the time at which the arc peaks.
                int riseTime = NumberCodec.div(this.jumpSpeed, 481689);
                
                // Ball states 4 and 2 target the ball itself. State 0 targets a point one shooter
                // radius ahead of the shooter along its goalDirection; any other ball state targets
                // the owner's matching point, but only when the owner is in state 4 or 6.
                if (ballState != 4 && ballState != 2)
                {
                    if (ballState == 0)
                    {
                        Unit shooter = this.ball.getShooter();
                        if (shooter != null)
                        {
                            targetPos.copyFrom(shooter.getGoalDirection());
                            targetPos.scale(shooter.tuning.radius);
                            targetPos.add(shooter.position);
                        }
                    }
                    else if (targetPlayer == null || (targetPlayer.state != 4 && targetPlayer.state != 6))
                    {
                        // With no target the run is kept: drive drops to 0 if momentum points
                        // against heading, then is cut to 46341 / 65536 of itself.
                        if (this.runSpeed > 0 && Vector3.dot(this.momentum, this.heading) <= 0)
                        {
                            this.runSpeed = 0;
                        }
                        this.runSpeed = NumberCodec.mul(46341, this.runSpeed);
                        NumberCodec.releasePoint(targetPos);
                        break;
                    }
                    else
                    {
                        targetPos.copyFrom(targetPlayer.getGoalDirection());
                        targetPos.scale(targetPlayer.tuning.radius);
                        targetPos.add(targetPlayer.position);
                    }
                }
                else
                {
                    targetPos.copyFrom(this.ball.getPosition());
                    targetPos.y = 0;
                }

                targetPos.subtract(this.position);
                targetPos.y = 0;
                
                // normalize returns the distance, so drive = distance / time-to-peak, capped at
                // sprintSpeed.
                this.runSpeed = Math.min(NumberCodec.div(targetPos.normalize(), riseTime), this.tuning.sprintSpeed);
                this.momentum.copyFrom(targetPos);
                this.destination.copyFrom(targetPos);
                // destination is the direction scaled by 655360, which is ten units; moveAxis then steps
                // toward it.
                this.destination.scale(655360);
                this.launched = true;

                NumberCodec.releasePoint(targetPos);
                break;
            }

            // State 9 points lookDir at the owner, if there is one; update turns the heading
            // toward lookDir.
            case 9:
                if (this.ball.getOwner() != null)
                {
                    faceUnit(this.ball.getOwner());
                }
                nextSub = 23;
                break;

            case 12:
                this.runSpeed = 0;
                nextSub = 46;
                break;

            case 13:
                nextSub = 14;
                break;

            case 14:
                nextSub = 15;
                break;

            // States 15 and 16 face the ball and use a fixed jumpSpeed that does not depend on tuning.
            case 15:
                nextSub = 37;
                this.faceBall(this.ball);
                this.arcStart = 0;
                this.jumpSpeed = NumberCodec.div(49942, 41506) + NumberCodec.mul(240844, 41506);
                break;

            case 16:
                nextSub = 36;
                this.faceBall(this.ball);
                this.arcStart = 0;
                this.jumpSpeed = NumberCodec.div(49942, 41506) + NumberCodec.mul(240844, 41506);
                break;

            // State 17 runs toward the end the unit aims at and may set off reactions from
            // opponents marking it.
            case 17:
            {
                nextSub = 8;
                
                this.momentum.copyFrom(this.goalDirection);
                this.destination.copyFrom(this.momentum);
                this.destination.scale(655360);
                this.destination.add(this.position);
                
                // bumpChance falls as aggression rises and is at most 16384, a quarter, when the
                // aggression term is zero; one roll is shared by all markers.
                int bumpChance = NumberCodec.mul(65536 - NumberCodec.mul(NumberCodec.toFixed(this.tuning.aggression), 655), 16384);
                int roll = NumberCodec.nextRandom(65536);
                Squad opponents = GameEngine.getOpposingSquad(this);
                
                // Only opponents whose isMarking names this unit and that lie within squared
                // distance 193720 react.
                for (int idx = 0; idx < 5; idx++)
                {
                    Unit other = opponents.getUnit(idx);
                    if (other.isMarking(this))
                    {
                        Vector3 diff = NumberCodec.obtainPoint();
                        diff.setDifference(other.position, this.position);
                        
                        if (diff.lengthSquared() <= 193720)
                        {
                            // A roll above 49152 may send a behavior 1 marker within squared
                            // distance 152233 into phase 6, unless its own roll falls below its
                            // awareness mask. A roll under bumpChance instead sets up a bump
                            // against momentum with strength random(16384) + 49152.
                            if (roll > 49152)
                            {
                                if (other.behavior == 1 && other.isMarking(this))
                                {
                                    Vector3 diff2 = NumberCodec.obtainPoint();
                                    diff2.setDifference(other.position, this.position);
                                    if (diff2.lengthSquared() <= 152233)
                                    {
                                        int mask = NumberCodec.mul(NumberCodec.toFixed(other.tuning.defense), 655);
                                        if (NumberCodec.nextRandom(65536) >= mask)
                                        {
                                            other.setPhase(6, time);
                                        }
                                    }
                                    NumberCodec.releasePoint(diff2);
                                }
                            }
                            else if (roll < bumpChance)
                            {
                                this.bumpVector.copyFrom(this.momentum);
                                this.bumpVector.scale(-(NumberCodec.nextRandom(16384) + 65536 - 16384));
                                this.needsReset = true;
                            }
                        }
                        NumberCodec.releasePoint(diff);
                    }
                }
                this.lookDir.copyFrom(this.momentum);
                break;
            }

            case 18:
                nextSub = 30;
                this.height = 0;
                break;

            default:
                break;
        }

        if (nextSub != -1)
        {
            this.setMode(nextSub, time);
        }
    }

    /**
     * Returns the squared distance from position to pos; isNear compares it with 262144.
     */
    public final int distanceTo(Vector3 pos)
    {
        Vector3 temp = NumberCodec.obtainPoint();
        temp.setDifference(pos, this.position);
        NumberCodec.releasePoint(temp);
        return temp.lengthSquared();
    }

    /**
     * Returns the squared flat distance from position to the point (±833867, 0).
     * aimedEnd true selects the end that goalDirection aims at (x = 833867 when flipped), false
     * the other. Example: not flipped at x = -700000, z = 100000 with true gives dx = -133867 and
     * dz = -100000.
     */
    public final int goalDistanceSq(boolean aimedEnd, Vector3 outVector)
    {
        int targetX;
        if (this.flipped)
        {
            targetX = aimedEnd ? 833867 : -833867;
        }
        else
        {
            targetX = aimedEnd ? -833867 : 833867;
        }
        
        int dx = targetX - this.position.x;
        int dz = -this.position.z;
        
        if (outVector != null)
        {
            outVector.x = dx;
            outVector.y = 0;
            outVector.z = dz;
        }
        
        return NumberCodec.mul(dx, dx) + NumberCodec.mul(dz, dz);
    }

    /**
     * Maps a bitmask of buttons to state changes. Each bit is tested on its own in a fixed order,
     * so one call can cause several transitions, and pressed false means release. The masks 4097
     * and 122877 used elsewhere are sums of these bits, 122877 being all of them, so releasing it
     * drops every held input.
     */
    public final void applyInput(int buttons, int time, boolean pressed)
    {
        int targetState;
        
        // Bit 1 acts only for the owner in state 0 or 2: threePointer is recorded and chooseAction
        // picks state 4, 6 or 20.
        if ((buttons & 1) != 0 && pressed && (this.state == 0 || this.state == 2))
        {
            if (this.ball.getOwner() == this)
            {
                this.threePointer = isThreePointRange();
                targetState = chooseAction();
                this.changeState(targetState, time);
                
                if (this == GameEngine.getSelected())
                {
                    if (targetState == 4 || targetState == 21)
                    {
                        if (Resources.getOption(5) != 0)
                        {
                            // For the aim cursor, riseTime = jumpSpeed / 481689 is the time of the arc's
                            // peak, and the value passed is the height there, jumpSpeed * t - 240845 * t
                            // squared.
                            int riseTime = NumberCodec.div(this.jumpSpeed, 481689);
                            GameEngine.setAimTarget(NumberCodec.mul(this.jumpSpeed, riseTime) + NumberCodec.mul(-240845, NumberCodec.mul(riseTime, riseTime)));
                        }
                    }
                }
                // A shot or jump ends the held drive.
                this.flags = this.flags & ~32;
            }
        }

        if ((buttons & 4) != 0 && pressed)
        {
            // Bit 4 enters state 5, which follows receiver in update, unless the unit is already in
            // state 5 or 6.
            if (this.state != 5 && this.state != 6)
            {
                this.flags = this.flags & ~32;
                targetState = 5;
                this.changeState(targetState, time);
            }
        }

        // Bits 8 and 16 act only in the ground states 0 to 3, entering states 7 and 9.
        if ((buttons & 8) != 0 && pressed)
        {
            if (this.state >= 0 && this.state <= 3)
            {
                this.flags = this.flags & ~32;
                targetState = 7;
                this.changeState(targetState, time);
            }
        }

        if ((buttons & 16) != 0 && pressed)
        {
            if (this.state >= 0 && this.state <= 3)
            {
                this.flags = this.flags & ~32;
                targetState = 9;
                this.changeState(targetState, time);
            }
        }

        // Bit 32 is the drive. Pressed while canDribble, it sets flag 32 and moves to state 2, or to
        // 3 when modifier 4096 is held; a release, or a press while not canDribble, clears the flag,
        // and updateRun then decelerates.
        if ((buttons & 32) != 0)
        {
            if (this.state >= 0 && this.state <= 3)
            {
                if (pressed)
                {
                    if (this.canDribble)
                    {
                        this.flags |= 32;
                        
                        if (this.state != 2 && (this.flags & 4096) == 0)
                        {
                            this.changeState(2, time);
                        }
                        else if (this.state != 3 && (this.flags & 4096) != 0)
                        {
                            this.changeState(3, time);
                        }
                    }
                    else
                    {
                        this.flags = this.flags & ~32;
                    }
                }
                else
                {
                    this.flags = this.flags & ~32;
                }
            }
        }

        // Bit 4096 is a held modifier: a press turns 0 into 1 and 2 into 3, and a release turns
        // them back. A press also sets the 65536 latch on ownerMark, or on assignedMark
        // when there is no ownerMark.
        if ((buttons & 4096) != 0)
        {
            if (pressed)
            {
                this.flags |= 4096;

                if (this.state == 0)
                {
                    this.changeState(1, time);
                }
                else if (this.state == 2)
                {
                    this.changeState(3, time);
                }
                
                if (this.ownerMark != null)
                {
                    this.ownerMark.applyInput(65536, time, true);
                }
                else if (this.assignedMark != null)
                {
                    this.assignedMark.applyInput(65536, time, true);
                }
            }
            else
            {
                this.flags = this.flags & ~4096;
                
                if (this.state == 1)
                {
                    this.changeState(0, time);
                }
                else if (this.state == 3)
                {
                    this.changeState(2, time);
                }
            }
        }

        // Bit 64 holds state 12 from state 0 or 2 and raises tactic trigger 16; a release returns
        // to 0 only from state 12.
        if ((buttons & 64) != 0)
        {
            if (pressed)
            {
                if (this.state == 0 || this.state == 2)
                {
                    this.flags = this.flags & ~32;
                    this.changeState(12, time);
                    GameEngine.reportEvent(16, time);
                }
            }
            else if (this.state == 12)
            {
                this.changeState(0, time);
            }
        }

        // Bit 128, when Difficulty's pending side is this team, asks a teammate to follow this
        // unit. The candidate kept is the last in index order whose goalDirection does not point away
        // from the offset (integer dot above -1, so at least 0).
        if ((buttons & 128) != 0)
        {
            if (pressed && (this.state == 0 || this.state == 2))
            {
                Unit buddy = null;
                
                if (Difficulty.getPossessionSide() == this.team)
                {
                    Vector3 offset = NumberCodec.obtainPoint();
                    Squad squad = GameEngine.getSquad(this);
                    
                    for (int i = 0; i < 5; i++)
                    {
                        if (i == this.gridIndex) continue;
                        
                        Unit candidate = squad.getUnit(i);
                        offset.setDifference(candidate.position, this.position);
                        offset.y = 0;
                        
                        int angle = Vector3.dot(offset, candidate.getGoalDirection());
                        if (angle > -1)
                        {
                            buddy = candidate;
                        }
                    }
                    
                    NumberCodec.releasePoint(offset);
                    if (buddy != null)
                    {
                        buddy.setFollow(this, false, time);
                    }
                }
            }
        }

        // Bits 256, 512, 1024 and 2048 enter states 13 to 16 with no precondition.
        if ((buttons & 256) != 0 && pressed)
        {
            this.changeState(13, time);
        }
        if ((buttons & 512) != 0 && pressed)
        {
            this.changeState(14, time);
        }
        if ((buttons & 1024) != 0 && pressed)
        {
            this.changeState(15, time);
        }
        if ((buttons & 2048) != 0 && pressed)
        {
            this.changeState(16, time);
        }

        // Bit 32768 is edge-triggered through flag 32768, so repeated presses while it is held do
        // nothing. A press turns 2 into 19 or restarts 0, and a release turns 19 back into 2 or
        // restarts 0 or 1.
        if ((buttons & 32768) != 0)
        {
            if (pressed)
            {
                if ((this.flags & 32768) == 0)
                {
                    this.flags |= 32768;
                    if (this.state == 2)
                    {
                        this.changeState(19, time);
                    }
                    else if (this.state == 0)
                    {
                        this.changeState(this.state, time);
                    }
                }
            }
            else if ((this.flags & 32768) != 0)
            {
                this.flags &= ~32768;
                if (this.state == 19)
                {
                    this.changeState(2, time);
                }
                else if (this.state == 0 || this.state == 1)
                {
                    this.changeState(this.state, time);
                }
            }
        }

        // Bit 16384 enters state 17, but only for the owner.
        if ((buttons & 16384) != 0 && pressed)
        {
            if (this == this.ball.getOwner())
            {
                this.changeState(17, time);
            }
        }

        // Bit 65536 only latches the flag; state 0 in update consumes it.
        if ((buttons & 65536) != 0)
        {
            if (pressed)
            {
                this.flags |= 65536;
            }
            else
            {
                this.flags = this.flags & ~65536;
            }
        }
    }

    /**
     * Advances the arc. With t the scaled time since arcStart, rise = factor - 481689 * t is the
     * upward rate and arcHeight = factor * t - 240845 * t squared the height, which is stored in height.
     * Example: factor 200000 at t = 32768 (0.5) gives rise = -40844 and arcHeight = 39789.
     */
    private void updateArc(int factor, int time)
    {
        int scaled = this.arcTimeSquared(time);
        int rise = factor + NumberCodec.mul(-481689, NumberCodec.sqrt(scaled));
        int arcHeight = NumberCodec.mul(factor, NumberCodec.sqrt(scaled)) + NumberCodec.mul(-240845, scaled);
        
        // Falling and below 5000, outside states 6 and 8, the owner releases the shot, which only
        // takes effect in states 4 and 21.
        if (this.state != 6 && this.state != 8)
        {
            if (rise < 0 && arcHeight < 5000)
            {
                if (this.ball.getOwner() == this)
                {
                    this.releaseShot();
                }
            }
        }
        
        // Below the ground the height is held at 0 and the arc lands: state 4, or state 6 in mode
        // 18, returns to 0.
        if (arcHeight < 0)
        {
            arcHeight = 0;
            if (this.state == 4 || (this.state == 6 && this.subState == 18))
            {
                this.changeState(0, time);
            }
        }
        this.height = arcHeight;
    }

    /**
     * Per-tick step. Order matters: animation events can change state before the per-state work
     * runs, and the heading turn then uses the lookDir that work left. time is the clock, elapsed
     * the time since the last call, and step multiplies rates into distances.
     */
    public final void update(Unit controlled, int time, int elapsed, int step)
    {
        // Animation events fired since the last update
        FrameTable2 anim = GameEngine.getEventTrack(this.subState);
        if (anim != null)
        {
            // Events are counted between the previous and current animation times, then read by
            // index in order.
            int animTime = time - this.modeStart;
            int count = anim.countFramesBetween(this.lastAnimTime, animTime);
            this.lastAnimTime = animTime;
            for (int n = 0; n < count; n++)
            {
                switch (anim.getValue(n))
                {
                // Event codes returned by the animation; each case only sets flags, changes state
                // or mode, or notifies GameEngine or Difficulty.
                case -1760683980:
                    this.hanging = false;
                    break;
                case -1519619913:
                    this.changeState(2, time);
                    break;
                case -1236687124:
                    Difficulty.passInbound(this, time);
                    break;
                // This event clamps the unit to the field, except in behavior 3, and returns it to
                // state 0.
                case -1062034221:
                    if (this.behavior != 3)
                    {
                        this.clampPosition();
                    }
                    this.changeState(0, time);
                    break;
                // These events start the arc now; the first also turns on aiming for the selected
                // unit when setting 5 is on.
                case -852150587:
                    this.arcStart = time;
                    if (this == GameEngine.getSelected() && Resources.getOption(5) != 0)
                    {
                        GameEngine.setAiming(true);
                    }
                    break;
                case -262417088:
                case 1440277441:
                case 1838503717:
                case 2001343022:
                    this.arcStart = time;
                    break;
                // Registers this unit with the current owner, whose next resolveRequests attempts
                // the steal.
                case 296876602:
                {
                    Unit owner = this.ball.getOwner();
                    if (owner != null)
                    {
                        owner.stealer = this;
                    }
                    break;
                }
                // Releases the shot for the owner, unless it is the selected unit with setting 5 on.
                case 557322702:
                    if (this.ball.getOwner() == this && (this != GameEngine.getSelected() || Resources.getOption(5) == 0))
                    {
                        this.releaseShot();
                    }
                    break;
                // Sets hanging and then falls into the next case, which also sets the shot
                // flags.
                case 574021816:
                    this.hanging = true;
                    // fall through
                case 1365257524:
                    this.shotDue = true;
                    this.missShot = false;
                    break;
                case 1159191206:
                    GameEngine.startFreeThrow();
                    break;
                case 1395520005:
                    GameEngine.shootBall();
                    break;
                case 1457405809:
                    this.shotDue = true;
                    this.hanging = true;
                    this.missShot = true;
                    this.lastEventTime = time;
                    break;
                // Chooses a follow-up mode from the current one (17 goes to 39, 44 to 38, any
                // other to 47) and raises event 54.
                case 1610468052:
                    if (this.subState == 17)
                    {
                        this.setMode(39, time);
                    }
                    else if (this.subState == 44)
                    {
                        this.setMode(38, time);
                    }
                    else
                    {
                        this.setMode(47, time);
                    }
                    GameEngine.playSound(54);
                    break;
                // Asks resolveRequests to pass to receiver.
                case 1677192755:
                    this.pendingReceiver = this.receiver;
                    break;
                default:
                    break;
                }
            }
        }

        if (this.manual && controlled != this)
        {
            this.manual = false;
        }
        // stats[16] gains elapsed, cut to 16 bits by the short cast, and each full 1000 moves one
        // count into stats[14]: 980 plus 40 leaves 20 and adds one.
        this.stats[16] += (short) elapsed;
        if (this.stats[16] >= 1000)
        {
            this.stats[14]++;
            this.stats[16] -= 1000;
        }
        this.stats[0] = 1;
        int stateAge = time - this.stateStart;

        if (this == this.ball.getOwner())
        {
            // For the owner, moving toward the end it aims at restarts forwardTimer at 750, moving
            // away clears it, and standing still counts it down outside state 6.
            boolean movingForward = this.velocity.x > 0 && this.flipped || this.velocity.x < 0 && !this.flipped;
            boolean movingBack = this.velocity.x > 0 && !this.flipped || this.velocity.x < 0 && this.flipped;
            if (movingBack)
            {
                this.forwardTimer = 0;
            }
            else if (movingForward)
            {
                this.forwardTimer = 750;
            }
            else if (this.forwardTimer > 0 && this.state != 6)
            {
                this.forwardTimer -= elapsed;
            }
        }

        switch (this.state)
        {
        // State 0 consumes the 65536 latch by showing mode 28 and releasing the bit at once;
        // otherwise it keeps mode 0 for non-owners and mode 5 for the owner.
        case 0:
            if ((this.flags & 65536) != 0)
            {
                if (this.subState != 28)
                {
                    this.setMode(28, time);
                }
                this.applyInput(65536, time, false);
                break;
            }
            if (this.subState != 0 && !this.isOwner())
            {
                this.setMode(0, time);
                break;
            }
            if (this.subState != 5 && this.isOwner())
            {
                this.setMode(5, time);
            }
            break;
        // State 17 steers toward the end it aims at, then turns lookDir away from momentum by an
        // angle that grows with state age: 43712512 is 667 in fixed point and 411774 a full turn,
        // so one turn takes 667 time units. It then falls through to the running code.
        case 17:
        {
            Vector3 goal = NumberCodec.obtainPoint();
            goal.set(this.flipped ? 833867 : -833867, 0, 0);
            this.retarget(goal);
            this.planPath(goal, time);
            int turn = NumberCodec.mul(NumberCodec.div(time - this.stateStart << 16, 43712512), 411774);
            int cos = NumberCodec.cos(turn);
            int sin = NumberCodec.sin(turn);
            this.lookDir.x = NumberCodec.mul(this.momentum.x, cos) + NumberCodec.mul(this.momentum.z, sin);
            this.lookDir.z = NumberCodec.mul(this.momentum.z, cos) - NumberCodec.mul(this.momentum.x, sin);
            this.lookDir.y = 0;
            this.heading.copyFrom(this.lookDir);
            NumberCodec.releasePoint(goal);
        }
            // fall through
        case 2:
        case 3:
            this.updateRun(controlled, time, step);
            break;
        case 4:
            // The arc runs only after an animation event has set arcStart.
            if (this.arcStart > 0)
            {
                this.updateArc(this.jumpSpeed, time);
            }
            break;
        case 5:
            if (this.receiver != null)
            {
                this.faceUnit(this.receiver);
            }
            break;
        // In state 6, hanging moves the arc start forward by each elapsed interval, so the height
        // holds still.
        case 6:
        {
            if (this.hanging)
            {
                this.arcStart += elapsed;
            }
            if (this.arcStart > 0)
            {
                this.updateArc(this.jumpSpeed, time);
            }
            // Only the owner, or a unit in mode 18, moves along the dash.
            if (this.ball.getOwner() != this && this.subState != 18)
            {
                break;
            }
            Vector3 path = NumberCodec.obtainPoint();
            // travelled is state age times 66 / 65536, capped at dashTime except in mode 18, which
            // may run past the end point; position = dashStart + (dashEnd - dashStart) * travelled
            // / dashTime. Mode 16's dashTime of 78643 is reached after about 1191 time units.
            int travelled = NumberCodec.mul(stateAge << 16, 66);
            if (this.subState != 18)
            {
                travelled = Math.min(travelled, this.dashTime);
            }
            path.setDifference(this.dashEnd, this.dashStart);
            path.scale(NumberCodec.div(travelled, this.dashTime));
            this.position.setSum(this.dashStart, path);
            this.dirty = true;
            NumberCodec.releasePoint(path);
            break;
        }
        // In state 7 the unit keeps running while the arc is live; once descending (height below
        // the last one), arcStart moves back by elapsed, which advances the arc faster.
        case 7:
        {
            int scaled = this.arcTimeSquared(time);
            int height = NumberCodec.mul(this.jumpSpeed, NumberCodec.sqrt(scaled)) + NumberCodec.mul(-240845, scaled);
            if (this.arcStart > 0)
            {
                this.updateRun(controlled, time, step);
                if (height < this.height)
                {
                    this.arcStart -= elapsed;
                }
                // Low on the way down, the jump modes switch to 45 for the owner or 35 for anyone
                // else.
                if ((this.subState == 34 || this.subState == 49) && height < this.height && height < 32768)
                {
                    if (this.isOwner())
                    {
                        this.setMode(45, time);
                    }
                    else
                    {
                        this.setMode(35, time);
                    }
                }
                // Landing with drive left goes to state 2 and nudges along momentum; without drive
                // it goes to state 0.
                if (height <= 0)
                {
                    height = 0;
                    if (this.runSpeed > 0)
                    {
                        this.changeState(2, time);
                        Vector3 ahead = NumberCodec.obtainPoint();
                        ahead.copyFrom(this.position);
                        ahead.add(this.momentum);
                        this.applyNudge(ahead);
                        NumberCodec.releasePoint(ahead);
                    }
                    else
                    {
                        this.changeState(0, time);
                    }
                }
                this.height = height;
            }
            this.dirty = true;
            // Without a live arc, a nonzero height left unchanged across two ticks ends the state.
            if (this.arcStart <= 0 && this.prevHeight == this.height && this.prevHeight != 0)
            {
                this.changeState(0, time);
                this.prevHeight = -1;
            }
            this.prevHeight = this.height;
            break;
        }
        // State 11 lasts 500 time units.
        case 11:
            if (stateAge >= 500)
            {
                this.changeState(0, time);
            }
            break;
        // States 15 and 16 follow the arc with no landing, and the height never drops below 0.
        case 15:
        case 16:
        {
            int scaled = this.arcTimeSquared(time);
            int height = Math.max(NumberCodec.mul(this.jumpSpeed, NumberCodec.sqrt(scaled)) + NumberCodec.mul(-240845, scaled), 0);
            this.prevHeight = this.height;
            this.height = height;
            break;
        }
        // State 18 slides along momentum; drive falls by 655360 times step until it reaches 0.
        case 18:
            this.velocity.copyFrom(this.momentum);
            this.velocity.scale(NumberCodec.mul(this.runSpeed, step));
            this.runSpeed -= NumberCodec.mul(step, 655360);
            if (this.runSpeed < 0)
            {
                this.runSpeed = 0;
            }
            this.position.add(this.velocity);
            this.dirty = true;
            break;
        default:
            break;
        }

        // Turn the heading towards lookDir
        if (this.launched && this.runSpeed > 0 && this.state != 6 && this.momentum.lengthSquared() > 0)
        {
            // While a launched move still has drive, lookDir follows momentum; state 6 keeps its
            // own lookDir.
            this.lookDir.copyFrom(this.momentum);
        }
        this.lookDir.normalize();
        // After the normalize, facing is the cosine and cross the sideways sine between heading
        // and lookDir.
        int facing = NumberCodec.dot(this.heading, this.lookDir);
        int cross = NumberCodec.mul(-this.heading.z, this.lookDir.x) + NumberCodec.mul(this.heading.x, this.lookDir.z);
        // For the ball owner, values are mirrored by flipped, so x above 0 always means away from
        // the end it aims at.
        if (this.ball.getOwner() == this && this.behavior != 3 && this.state != 18 && this.state != 4)
        {
            int pushX;
            int velX;
            int lookX;
            if (this.flipped)
            {
                pushX = -this.momentum.x;
                velX = -this.velocity.x;
                lookX = -this.lookDir.x;
            }
            else
            {
                pushX = this.momentum.x;
                velX = this.velocity.x;
                lookX = this.lookDir.x;
            }
            if (this.state != 7)
            {
                // Pushing away with positive velocity, lookDir is reversed if it also points away,
                // so the heading turns back toward the end, and mode 29 starts unless the mode is
                // 29 or 8; moving toward the end or sideways starts mode 6 instead.
                if (pushX > 16384 && velX > 0)
                {
                    if (lookX > 0)
                    {
                        this.lookDir.x = -this.lookDir.x;
                        this.lookDir.z = -this.lookDir.z;
                    }
                    if (this.subState != 29 && this.subState != 8)
                    {
                        this.setMode(29, time);
                    }
                }
                else if ((velX < 0 || this.velocity.z != 0) && this.subState != 6 && this.subState != 8)
                {
                    this.setMode(6, time);
                }
            }
        }
        // Within 256 of aligned and in front, heading snaps to lookDir; otherwise the angle turns
        // toward it.
        if (Math.abs(cross) < 256 && facing > 0)
        {
            this.lookDir.copyFrom(this.heading);
        }
        else
        {
            Vector3 scratch = NumberCodec.obtainPoint();
            int rate = Math.min(65536, step << 2);
            int targetAngle;
            // Near-axis directions take exact angles (0, 205887 for -x, 102944 for +z, 308831 for
            // -z) instead of atan2 on a tiny component.
            if (Math.abs(this.lookDir.z) < 256)
            {
                if (this.lookDir.x >= 0)
                {
                    targetAngle = 0;
                }
                else
                {
                    targetAngle = 205887;
                }
            }
            else if (Math.abs(this.lookDir.x) < 256)
            {
                if (this.lookDir.z >= 0)
                {
                    targetAngle = 102944;
                }
                else
                {
                    targetAngle = 308831;
                }
            }
            else
            {
                targetAngle = NumberCodec.angle(this.lookDir.z, this.lookDir.x);
            }
            // The difference is wrapped into about (-π, π] so the turn takes the short way, and
            // rate = min(1, step * 4) of it is applied. Example: angle 0 and target 308831 give
            // diff -102944; with step 8192 the rate is 32768, so angle becomes -51472, wrapped to
            // 360303.
            int diff = targetAngle - this.angle;
            if (diff > 205887)
            {
                diff -= 411775;
            }
            else if (diff < -205887)
            {
                diff += 411775;
            }
            this.angle += NumberCodec.mul(diff, rate);
            if (this.angle > 411775)
            {
                this.angle -= 411775;
            }
            else if (this.angle < 0)
            {
                this.angle += 411775;
            }
            // Since sin(-a) = -sin a, heading comes out as (cos angle, 0, sin angle), matching
            // atan2(z, x) above.
            int cos = NumberCodec.cos(-this.angle);
            int sin = NumberCodec.sin(-this.angle);
            this.heading.x = cos;
            this.heading.y = 0;
            this.heading.z = -sin;
            NumberCodec.releasePoint(scratch);
        }
        // A heading more than 45 degrees toward +z (46341 is about 0.707) uses row 0, toward -z
        // row 1, otherwise row 2.
        this.headingRow = 2;
        if (this.heading.z > 46341)
        {
            this.headingRow = 0;
            return;
        }
        if (this.heading.z < -46341)
        {
            this.headingRow = 1;
        }
    }

    /**
     * Accelerates or decelerates runSpeed according to the drive flag, caps it, and moves the
     * unit one step toward destination on each axis.
     */
    private void updateRun(Unit controlled, int time, int step)
    {
        int accelRate = 655360;
        int limit;
        // Sprint speed applies in states 2, 17 and 7 and run speed otherwise; state 17 also
        // doubles the acceleration.
        if (this.state != 2 && this.state != 17 && this.state != 7)
        {
            limit = this.tuning.runSpeed;
        }
        else
        {
            limit = this.tuning.sprintSpeed;
            if (this.state == 17)
            {
                accelRate <<= 1;
            }
        }
        // The owner outside behavior 3 loses an eighth while moving away from its end, and every
        // owner is then capped at 57344 (0.875) of the limit: a sprint of 200000 moving away
        // becomes 175000, then 153125.
        if (this == this.ball.getOwner() && this.behavior != 3)
        {
            if (this.flipped)
            {
                if (this.momentum.x < 0)
                {
                    limit -= limit >> 3;
                }
            }
            else if (this.momentum.x > 0)
            {
                limit -= limit >> 3;
            }
        }
        if (this.ball.getOwner() == this)
        {
            limit = NumberCodec.mul(limit, 57344);
        }
        // State 7 keeps the drive set on entry. Elsewhere, without flag 32 and outside state 17,
        // units that are neither owner nor controlled, behavior 3 units, or any unit while
        // tackling stop at once, and the rest slow by 655360 times step; with flag 32 or in state
        // 17, drive grows by accelRate times step.
        if (this.state != 7)
        {
            if ((this.flags & 32) == 0 && this.state != 17)
            {
                if (this != this.ball.getOwner() && this != controlled || this.behavior == 3 || GameEngine.isInputBlocked())
                {
                    this.runSpeed = 0;
                }
                else
                {
                    this.runSpeed -= NumberCodec.mul(655360, step);
                }
            }
            else
            {
                this.runSpeed += NumberCodec.mul(accelRate, step);
            }
        }
        // Once drive is 0 without the flag, state 2 drops to 0 and state 3 to 1, and no movement
        // runs this tick.
        if (this.runSpeed > limit)
        {
            this.runSpeed = limit;
        }
        else if (this.runSpeed <= 0 && (this.flags & 32) == 0)
        {
            this.runSpeed = 0;
            if (this.state == 2)
            {
                this.changeState(0, time);
                return;
            }
            if (this.state == 3)
            {
                this.changeState(1, time);
            }
            return;
        }
        int sub;
        // In state 3 the mode follows the angle between heading and momentum.
        if (this.state == 3 && (sub = this.pickModeByAngle()) != this.subState)
        {
            this.setMode(sub, time);
        }
        // Both axes move by the same distance scaled by their momentum component, within the same
        // field bounds clampPosition uses.
        int distance = NumberCodec.mul(this.runSpeed, step);
        this.moveAxis(0, 938842, distance);
        this.moveAxis(2, 499384, distance);
        // Once neither axis moves, because both reached destination, the drive is released.
        if (this.velocity.x == 0 && this.velocity.z == 0 && step != 0)
        {
            this.applyInput(32, time, false);
        }
        this.dirty = true;
    }

    /**
     * Moves one axis of position toward destination along momentum. A step that rounds to 0 becomes ±1,
     * so the unit always progresses. Passing the target leaves the unit where it ended, moves the
     * target there, zeroes that momentum component and renormalises; example: pos 1000, target
     * 1500 and a step of 800 give pos 1800, destination 1800 and momentum 0 on this axis.
     */
    private void moveAxis(int axis, int bound, int distance)
    {
        int pos = this.position.getComponent(axis);
        int target = this.destination.getComponent(axis);
        int dir = this.momentum.getComponent(axis);
        boolean reached = false;
        int vel;
        if (pos != target)
        {
            int delta = NumberCodec.mul(dir, distance);
            vel = NumberCodec.mul(dir, this.runSpeed);
            if (delta == 0)
            {
                if (dir > 0)
                {
                    delta = 1;
                }
                else
                {
                    delta = -1;
                }
            }
            pos += delta;
            if (dir > 0 && pos > target || dir <= 0 && pos < target)
            {
                target = pos;
                dir = 0;
                reached = true;
            }
            // Units in behavior 3 may leave the field bounds.
            if (this.behavior != 3)
            {
                pos = NumberCodec.clamp(pos, -bound, bound);
            }
        }
        else
        {
            vel = 0;
        }
        this.position.setComponent(axis, pos);
        this.destination.setComponent(axis, target);
        this.momentum.setComponent(axis, dir);
        // velocity records this axis's rate, dir * runSpeed, and is 0 when the axis is already at
        // its target.
        this.velocity.setComponent(axis, vel);
        if (reached)
        {
            this.momentum.normalize();
        }
    }

    /**
     * Aims at the flat point (x, 0, z) through applyNudge.
     */
    public final void steerTo(int x, int z, boolean unused)
    {
        Vector3 target = NumberCodec.obtainPoint(x, 0, z);
        this.applyNudge(target);
        NumberCodec.releasePoint(target);
    }

    /**
     * Points destination and momentum at target unless a committed move (states 4, 6, 7, 13, 14, 18) is
     * running; planPath skips the same states.
     */
    private void applyNudge(Vector3 target)
    {
        switch (this.state)
        {
        case 4:
        case 6:
        case 7:
        case 13:
        case 14:
        case 18:
            return;
        default:
        {
            Vector3 dir = NumberCodec.obtainPoint();
            this.destination.set(target.x, 0, target.z);
            dir.setDifference(this.destination, this.position);
            // Each nonzero axis offset is raised to at least 1024 in size, so a small offset still
            // weighs in the direction: (300, -50000) becomes (1024, -50000) before normalising.
            if (dir.x > 0)
            {
                dir.x = Math.max(dir.x, 1024);
            }
            else if (dir.x < 0)
            {
                dir.x = Math.min(dir.x, -1024);
            }
            if (dir.z > 0)
            {
                dir.z = Math.max(dir.z, 1024);
            }
            else if (dir.z < 0)
            {
                dir.z = Math.min(dir.z, -1024);
            }
            // Shifting by two keeps the direction and gives normalize larger values to work with.
            dir.x <<= 2;
            dir.z <<= 2;
            this.momentum.copyFrom(dir);
            this.momentum.normalize();
            NumberCodec.releasePoint(dir);
            return;
        }
        }
    }

    /**
     * Changes ends, grounds the unit and re-enters state 0 with stateStart 0.
     */
    public final void setFlipped(boolean flipped)
    {
        this.height = 0;
        this.flipped = flipped;
        this.changeState(0, 0);
    }

    /**
     * True when the flat distance from the unit to point is within radius + margin and point.y
     * lies between height - margin and height + jump + margin. Example: height 0, jumpHeight 65536
     * and margin 7990 outside state 7 give a window from -7990 to 139062.
     */
    public final boolean canReach(Vector3 point, int radius, int margin, int time)
    {
        Vector3 diff = NumberCodec.pushPoint();
        Vector3 ground = NumberCodec.pushPoint();
        // Both pushed vectors are popped on every return path.
        if (time - this.lastEventTime < 250)
        {
            NumberCodec.popPoints(2);
            return false;
        }
        if (this.state == 18)
        {
            NumberCodec.popPoints(2);
            return false;
        }
        // State 7 reaches 2.5 times jumpHeight, other states twice it.
        int jump;
        if (this.state == 7)
        {
            jump = NumberCodec.mul(163840, this.tuning.halfHeight);
        }
        else
        {
            jump = NumberCodec.mul(131072, this.tuning.halfHeight);
        }
        ground.set(this.position.x, 0, this.position.z);
        diff.setDifference(point, ground);
        int distSq = NumberCodec.mul(diff.x, diff.x) + NumberCodec.mul(diff.z, diff.z);
        int range = margin + radius;
        int rangeSq = NumberCodec.mul(range, range);
        NumberCodec.popPoints(2);
        if (distSq <= rangeSq)
        {
            if (this.height - margin > point.y)
            {
                return false;
            }
            if (this.height + jump + margin < point.y)
            {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Sets lookDir, which update turns the heading toward. With toNearestGoal it points at the
     * end on the same side of x = 0 as the unit, whatever flipped says; otherwise it copies
     * goalDirection.
     */
    public final void faceGoal(boolean toNearestGoal)
    {
        if (toNearestGoal)
        {
            boolean positive = this.position.x >= 0;
            Vector3 goal = NumberCodec.obtainPoint();
            goal.x = positive ? 833867 : -833867;
            goal.y = 0;
            goal.z = 0;
            this.lookDir.setDifference(goal, this.position);
            NumberCodec.releasePoint(goal);
            return;
        }
        if (this.dirty)
        {
            this.recomputeGoal();
        }
        this.lookDir.copyFrom(this.goalDirection);
    }

    public final int getHeight()
    {
        return this.height;
    }

    /**
     * Returns false only in a pocket near the end the unit aims at: inside that half, with |z|
     * below 439458, |x| at least 359452, and squared distance to the end point no more than
     * 3434289.
     */
    public final boolean isThreePointRange()
    {
        if (this.position.x >= 0)
        {
            if (!this.flipped) return true;
        }
        else if (this.flipped)
        {
            return true;
        }

        int posX = Math.abs(this.position.x);
        
        if (Math.abs(this.position.z) >= 439458)
        {
            return true;
        }
        if (posX < 359452)
        {
            return true;
        }

        // diff.y takes position.z, so the squared distance is built from |x| - 833867 and z.
        Vector3 diff = NumberCodec.obtainPoint();
        diff.x = posX - 833867;
        diff.y = this.position.z;

        int dist = diff.lengthSquared();
        NumberCodec.releasePoint(diff);
        
        if (dist > 3434289)
        {
            return true;
        }
        
        return false;
    }

    public final boolean isSelected()
    {
        return GameEngine.getSelected() == this;
    }

    public final boolean isOwner()
    {
        return this.ball.getOwner() == this;
    }

    /**
     * Compares squad objects, so it is also true for the selected unit itself.
     */
    public final boolean isOnSelectedTeam()
    {
        return GameEngine.getSquad(GameEngine.getSelected()) == GameEngine.getSquad(this);
    }

    /**
     * Releases the ball and credits stats for how possession was lost.
     */
    public final void dropBall(Ball ball, int time, int frame, boolean forced)
    {
        // A forced drop is never counted, and neither is one by an AI unit in behavior 3, which
        // also recomputes its target from Difficulty; the selected unit and other AI units are
        // counted.
        boolean counted = true;
        if (forced)
        {
            counted = false;
        }
        else if (this != GameEngine.getSelected())
        {
            if (this.behavior == 3)
            {
                Difficulty.computeInboundSpot(this, this.trackTarget);
                this.pathTarget.copyFrom(this.trackTarget);
                counted = false;
            }
            else
            {
                counted = true;
            }
        }
        // Against an opposing shooter, ball state 3 credits this unit's stats[11] and the
        // shooter's stats[12] and raises tactic 5, state 0 raises tactic 4, and state 4 credits
        // stats[8]; a teammate's shot in state 4 credits stats[7].
        if (counted && ball.getShooter() != null)
        {
            int shooterTeam = ball.getShooter().team;
            if (shooterTeam != this.team)
            {
                if (ball.getState() == 3)
                {
                    this.stats[11]++;
                    ball.getShooter().stats[12]++;
                    GameEngine.reportEvent(5, time);
                }
                else if (ball.getState() == 0)
                {
                    GameEngine.reportEvent(4, time);
                }
                else if (ball.getState() == 4)
                {
                    this.stats[8]++;
                }
            }
            else if (ball.getState() == 4)
            {
                this.stats[7]++;
            }
        }
        // Pending shot and pass requests are dropped before the ball is released.
        this.shotDue = false;
        this.pendingReceiver = null;
        ball.gainPossession(this, counted, time, frame);
    }

    /**
     * Refreshes and returns the cached field itself, not a copy, so callers should read it without
     * changing it.
     */
    public final Vector3 getGoalDirection()
    {
        if (this.dirty)
        {
            this.recomputeGoal();
        }
        return this.goalDirection;
    }

    public final int getGoalDistance()
    {
        if (this.dirty)
        {
            return this.recomputeGoal();
        }
        return this.goalDistance;
    }

    /**
     * goalDirection becomes the unit vector from position toward the end point (±833867, 0, 0), and
     * goalDistance the distance returned by normalize. Not flipped at (-500000, 0, 0) gives
     * (-65536, 0, 0) and 333867.
     */
    private int recomputeGoal()
    {
        this.goalDirection.set(this.flipped ? 833867 : -833867, 0, 0);
        this.goalDirection.subtract(this.position);
        this.goalDirection.y = 0;
        this.goalDistance = this.goalDirection.normalize();
        this.dirty = false;
        return this.goalDistance;
    }

    /**
     * Scales shotAccuracy by opponent pressure and difficulty into the accuracy handed to
     * Ball.shoot.
     */
    public final int adjustedAccuracy(boolean checkOpponents)
    {
        int factor = 65536;
        if (this == GameEngine.getSelected() && Resources.getOption(5) != 0)
        {
            Math.abs(this.height);
        }
        // The selected unit with setting 5 off gets 81920, that is 1.25 times, its accuracy.
        int accuracy = this.shotAccuracy();
        if (GameEngine.getSelected() == this && Resources.getOption(5) == 0)
        {
            accuracy = NumberCodec.mul(accuracy, 81920);
        }
        // Among opponents level with or ahead of the unit along its heading, the nearest counts;
        // ahead is the projection of the opponent's offset onto heading.
        if (checkOpponents)
        {
            Squad opponents = GameEngine.getOpposingSquad(this);
            Unit nearest = null;
            int best = Integer.MAX_VALUE;
            int base = -NumberCodec.dot(this.position, this.heading);
            for (int i = 0; i < 5; i++)
            {
                Unit opp = opponents.getUnit(i);
                int ahead = NumberCodec.dot(opp.position, this.heading) + base;
                if (ahead >= 0 && (nearest == null || ahead < best))
                {
                    nearest = opp;
                    best = ahead;
                }
            }
            if (nearest != null)
            {
                // strength is the physique gap clamped to ±1. Pressure applies only when the
                // nearest opponent is closer than 131072 and is full at 65536 or less; it is
                // weighted by 9830 (0.15) plus 29491 (0.45) times an awareness term plus 0.15
                // times strength.
                int strength = NumberCodec.clamp(NumberCodec.mul(nearest.tuning.strength - this.tuning.strength << 16, 5461), -65536, 65536);
                factor = 65536 - NumberCodec.mul(NumberCodec.clamp(131072 - best, 0, 65536),
                        9830 + NumberCodec.mul(29491, NumberCodec.mul(this.tuning.defense << 16, 1337))
                        + NumberCodec.mul(strength, 9830));
            }
            else
            {
                factor = 65536;
            }
        }
        int result = NumberCodec.mul(accuracy, factor);
        // For the team that is not selected, difficulty 0 cuts the result to 0.6 (39321) and
        // difficulty 1 to 0.75 (49152).
        if (this.team != GameEngine.getSelected().team)
        {
            switch (GameEngine.getDifficulty())
            {
            case 0:
                result = NumberCodec.mul(result, 39321);
                break;
            case 1:
                result = NumberCodec.mul(result, 49152);
                break;
            default:
                break;
            }
        }
        return result;
    }

    /**
     * Accuracy by distance to the end the unit aims at, blending the short, mid and long range
     * ratings.
     */
    public final int shotAccuracy()
    {
        Vector3 scratch = NumberCodec.obtainPoint();
        int dist = NumberCodec.sqrt(this.goalDistanceSq(true, null));
        int near = 62258 + NumberCodec.mul(3277, NumberCodec.mul(this.tuning.closeShot << 16, 655));
        int mid = 29491 + NumberCodec.mul(32767, NumberCodec.mul(this.tuning.midShot << 16, 655));
        int far = 19661 + NumberCodec.mul(32767, NumberCodec.mul(this.tuning.longShot << 16, 655));
        int accuracy;
        // Up to 139837 the near value applies. Up to 319628 near blends into mid, with 23889 set
        // so the blend falls from 65536 to about 0 over the 179791 span; up to 439458 mid blends
        // into far in the same way (35842 over 119830).
        if (dist <= 139837)
        {
            accuracy = near;
        }
        else if (dist <= 319628)
        {
            int blend = NumberCodec.mul(319628 - dist, 23889);
            accuracy = NumberCodec.mul(near, blend) + NumberCodec.mul(mid, 65536 - blend);
        }
        else if (dist <= 439458)
        {
            int blend = NumberCodec.mul(439458 - dist, 35842);
            accuracy = NumberCodec.mul(mid, blend) + NumberCodec.mul(far, 65536 - blend);
        }
        else
        {
            // Past 439458 far decays by 7167 per unit of distance; at 599261 falloff is about
            // 49808, and beyond that a fixed 16384 replaces far.
            int falloff = NumberCodec.mul(58982, 65536 - NumberCodec.mul(dist - 439458, 7167)) + 6554;
            accuracy = NumberCodec.mul(falloff, far);
            if (dist > 599261)
            {
                accuracy = NumberCodec.mul(falloff, 16384);
            }
        }
        NumberCodec.releasePoint(scratch);
        return accuracy;
    }

    public final void requestBump()
    {
        this.needsReset = true;
    }

    /**
     * True within squared distance 262144 of other, whatever the direction.
     */
    private boolean isNear(Unit other)
    {
        return this.distanceTo(other.position) <= 262144;
    }

    /**
     * Sends a unit in state 0 or 2 into state 11, which update ends after 500.
     */
    public final void requestState(int time)
    {
        if (this.state == 2 || this.state == 0)
        {
            this.changeState(11, time);
        }
    }

    public final void resetState(int time)
    {
        this.changeState(0, time);
    }

    /**
     * Drops every request resolveRequests would carry out next: steal, shot, pass and hand-over.
     */
    public final void clearRequests()
    {
        this.stealer = null;
        this.shotDue = false;
        this.pendingReceiver = null;
        this.needsReset = false;
    }

    /**
     * Drops the pending requests and every latched input without a state change.
     */
    public final void resetState()
    {
        this.clearRequests();
        this.flags = 0;
    }

    /**
     * Holds a unit just placed by placeAt on its spot: the destination that moveAxis steps toward
     * and the AI target both become the current position.
     */
    public final void setLocked(boolean locked)
    {
        if (locked)
        {
            this.destination.copyFrom(this.position);
            this.setTrackTarget(this.position.x, this.position.z);
        }
    }

    /**
     * Takes effect only in states 4 and 21, where it arms resolveRequests.
     */
    public final void releaseShot()
    {
        if (this.state == 4 || this.state == 21)
        {
            this.shotDue = true;
        }
    }

    public final boolean isIdle()
    {
        return this.state == 0 || this.state == 2;
    }

    /**
     * True for the ball owner or a unit in state 12, unless behavior is 3, 7 or 8; planPath and
     * advance avoid only pairs where one of the two units is blocked.
     */
    private boolean isBlocked()
    {
        if (this.behavior != 3 && this.behavior != 7 && this.behavior != 8)
        {
            if (this.ball.getOwner() != this && this.state != 12)
            {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Lets this unit, in state 7, challenge a loose ball's shooter or an owner in state 6. It
     * needs the shooter in front and within reach, then random(chance) below skill; difficulty
     * raises chance for the team that is not selected, which lowers success. Example: blocking 70
     * and physique 80 against 60 give skill 80, so with chance 200 a roll under 80 wins.
     */
    private boolean tryBlock(Ball ball, int time)
    {
        int chance = 0;
        boolean hit = false;
        Unit shooter = null;
        int stamp = time;
        // reach is the radius plus the reach rating scaled by the blocking rating.
        int reach = this.tuning.radius + NumberCodec.mul(this.tuning.reach, NumberCodec.mul(NumberCodec.toFixed(this.tuning.blocking), 1311));
        if (time - this.lastEventTime < 250)
        {
            return false;
        }
        if (this.state != 7)
        {
            return false;
        }
        // A loose ball in state 0 gives chance 200; an owner in state 6 gives 400 and blocks this
        // unit for 750 longer after the hit.
        if (ball.getOwner() == null && ball.getState() == 0)
        {
            shooter = ball.getShooter();
            chance = 200;
        }
        else if (ball.getOwner() != null && ball.getOwner().state == 6)
        {
            shooter = ball.getShooter();
            chance = 400;
            stamp += 750;
        }
        if (shooter == null)
        {
            return false;
        }
        Vector3 diff = NumberCodec.obtainPoint();
        int range = reach + shooter.tuning.radius;
        diff.setDifference(shooter.position, this.position);
        if (NumberCodec.dot(this.heading, diff) > 0 && diff.lengthSquared() <= NumberCodec.mul(range, range))
        {
            hit = true;
            this.lastEventTime = stamp;
        }
        NumberCodec.releasePoint(diff);
        if (hit)
        {
            int skill = this.tuning.blocking + (this.tuning.strength - shooter.tuning.strength >> 1);
            if (this.team != GameEngine.getSelected().team)
            {
                switch (GameEngine.getDifficulty())
                {
                case 0:
                    chance += chance;
                    break;
                case 1:
                    chance += chance >> 1;
                    break;
                default:
                    break;
                }
            }
            if (NumberCodec.nextRandom(chance) >= skill)
            {
                hit = false;
            }
            else
            {
                this.ball.block(this, this.heading, time);
            }
            // recordChallenge runs for every in-range hit, won or lost.
            Difficulty.tryShootingFoul(shooter, this, time);
        }
        return hit;
    }

    /**
     * Rolls for this unit against carrier when point is within reach; lastEventTime is stamped
     * even when the roll fails, blocking another try for 250.
     */
    public final boolean canIntercept(Vector3 point, Unit carrier, int time)
    {
        if (this.canReach(point, this.tuning.radius, 7990, time))
        {
            this.lastEventTime = time;
            // Operator precedence makes these (awareness + anticipation) / 2 and (control +
            // balance) * 8: 70 and 80 give 75, and 60 and 70 give 1040.
            int skill = this.tuning.defense + this.tuning.stealing >> 1;
            int resist = carrier.tuning.ballControl + carrier.tuning.stamina << 3;
            if (NumberCodec.nextRandom(resist) < NumberCodec.nextRandom(skill))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Mode 22 when momentum lies within 45 degrees of heading, 21 within 45 degrees of behind, and
     * for sideways motion 21 or 20 depending on which side of heading it lies.
     */
    private int pickModeByAngle()
    {
        int dot = NumberCodec.dot(this.heading, this.momentum);
        
        if (dot >= 46341)
        {
            return 22;
        }
        if (dot <= -46341)
        {
            return 21;
        }

        Vector3 perpendicular;
        perpendicular = NumberCodec.obtainPoint(this.heading.z, 0, -this.heading.x);
        dot = NumberCodec.dot(perpendicular, this.momentum);
        NumberCodec.releasePoint(perpendicular);
        
        return dot < 0 ? 21 : 20;
    }

    /**
     * Returns 1 when the owner is in state 4, 6 or 8, or, with no owner, when the ball is in state
     * 4 or its passer is in state 8 with ball state 1; 0 when the owner is within isNear range;
     * 2 otherwise.
     */
    public final int getRelation()
    {
        Unit owner = this.ball.getOwner();
        
        if (owner != null)
        {
            if (owner.state == 4 || owner.state == 6 || owner.state == 8)
            {
                return 1;
            }
            else if (this.isNear(owner))
            {
                return 0;
            }
        }
        else if (this.ball.getState() == 4)
        {
            return 1;
        }
        else if (this.ball.getPassReceiver() != null && this.ball.getPassReceiver().state == 8 && this.ball.getState() == 1)
        {
            return 1;
        }
        
        return 2;
    }

    /**
     * Chooses state 4, 6 or 20 for the bit 1 press.
     */
    public final int chooseAction()
    {
        int action = 4;
        int distSq = this.goalDistanceSq(true, null);
        int skill = NumberCodec.mul(NumberCodec.toFixed(this.tuning.dunking), 655);
        
        // Standing within squared distance 97429 of the end, the sum of power, jump, technique and
        // a random bonus must reach 215733, with nonzero technique, for state 6.
        if (this.runSpeed == 0 && distSq <= 97429)
        {
            int power = this.tuning.jumpHeight + NumberCodec.mul(this.tuning.halfHeight, 163840) + NumberCodec.mul(skill, 13107) + NumberCodec.nextRandom(7990);
            if (power >= 215733 && skill > 0)
            {
                action = 6;
            }
        }
        else
        {
            if (this.runSpeed == 0)
            {
                return 4;
            }
            
            int goalDist = this.getGoalDistance();
            // For the team that is not selected, maxRange shrinks to 0.75 at difficulty 0 or 0.9
            // at difficulty 1.
            int maxRange = 216268;
            
            if (this.team != GameEngine.getSelected().team)
            {
                switch (GameEngine.getDifficulty())
                {
                    case 0: maxRange = NumberCodec.mul(maxRange, 49152); break;
                    case 1: maxRange = NumberCodec.mul(maxRange, 58982); break;
                    default: break;
                }
            }
            
            // Only when moving toward the end: dot above 0, or above -0.707 (about 135 degrees)
            // for the selected unit.
            if (Vector3.dot(this.goalDirection, this.momentum) > (this == GameEngine.getSelected() ? -46341 : 0))
            {
                // eff runs from 1 at the end to 0 at maxRange: goalDist 108134 out of 216268 gives
                // 32768, so state 6 then needs skill of at least 32768.
                int eff = Math.max(0, NumberCodec.div(maxRange - goalDist, maxRange));
                
                if (65536 - eff <= skill)
                {
                    action = 6;
                }
                else
                {
                    if (eff <= 0)
                    {
                        return 4;
                    }
                    action = 20;
                }
                
                if (action == 6)
                {
                    Squad opponents = GameEngine.getOpposingSquad(this);
                    int count = 0;
                    
                    // Counts opponents in the corridor to the end: their projection lies between
                    // the unit and the end, and their sideways offset is within the summed radii.
                    for (int i = 0; i < 5; i++)
                    {
                        Unit opp = opponents.getUnit(i);
                        int along = SeasonDatabase.projectPoint(opp.position, this.position, this.goalDirection, this.offset);
                        
                        if (along >= 0 && along < goalDist)
                        {
                            int sum = NumberCodec.mul(opp.position.x - this.position.x, -this.goalDirection.z) + NumberCodec.mul(opp.position.z - this.position.z, this.goalDirection.x);
                            
                            if (Math.abs(sum) <= this.tuning.radius + opp.tuning.radius)
                            {
                                count++;
                            }
                        }
                    }
                    
                    // More than two blockers rule out state 6; two blockers, one with technique
                    // below 80, or standing beyond x = ±833867 downgrade it to 20.
                    if (count > 2)
                    {
                        action = 4;
                    }
                    else if (count > 1 || (count > 0 && this.tuning.dunking < 80) || Math.abs(this.position.x) > 833867)
                    {
                        action = 20;
                    }
                }
            }
        }
        
        return action;
    }

    /**
     * Reads fields in exactly the order writeState writes them. tuning, stats, ball, animator
     * and per-tick values such as headingRow, threePointer and the timers are not in the stream and
     * keep their current values.
     */
    public final void readState(DataInputStream stream) throws IOException
    {
        // The four header ints are read and not checked.
        stream.readInt();
        stream.readInt();
        stream.readInt();
        stream.readInt();

        this.behavior = stream.readInt();
        this.behaviorTime = stream.readInt();
        this.tactic = stream.readInt();
        this.phase = stream.readInt();
        this.modeStamp = stream.readInt();
        
        // Unit references go through GameEngine.readPlayer, mirroring writePlayer.
        this.assignedMark = GameEngine.readPlayer(stream);
        this.ownerMark = GameEngine.readPlayer(stream);
        this.trackTarget.readFrom(stream);
        this.pathTarget.readFrom(stream);
        
        this.formationSlot = stream.readInt();
        this.holdTime = stream.readInt();
        this.lastAttackTime = stream.readInt();
        this.peakTime = stream.readInt();
        this.cooldown = stream.readInt();
        this.blockedSince = stream.readInt();
        
        this.flipped = stream.readBoolean();
        this.team = stream.readInt();
        this.receiver = GameEngine.readPlayer(stream);
        this.gridIndex = stream.readInt();
        this.subState = stream.readInt();
        this.lastAnimTime = stream.readInt();
        this.modeStart = stream.readInt();
        this.height = stream.readInt();

        this.position.readFrom(stream);
        this.heading.readFrom(stream);
        this.lookDir.readFrom(stream);
        this.velocity.readFrom(stream);

        this.launched = stream.readBoolean();
        this.runSpeed = stream.readInt();
        this.angle = stream.readInt();
        this.jumpSpeed = stream.readInt();
        this.lastEventTime = stream.readInt();

        this.state = stream.readInt();
        this.stateStart = stream.readInt();
        this.missShot = stream.readBoolean();
        this.shotDue = stream.readBoolean();
        
        this.pendingReceiver = GameEngine.readPlayer(stream);
        this.stealer = GameEngine.readPlayer(stream);
        this.unusedUnit = GameEngine.readPlayer(stream);

        this.destination.readFrom(stream);
        this.momentum.readFrom(stream);

        this.flags = stream.readInt();
        this.dashStart.readFrom(stream);
        this.dashEnd.readFrom(stream);
        this.dashTime = stream.readInt();
        this.arcStart = stream.readInt();
        this.hanging = stream.readBoolean();
        this.canDribble = stream.readBoolean();
        this.hasDribbled = stream.readBoolean();
        this.goalDistance = stream.readInt();

        this.goalDirection.readFrom(stream);
        this.manual = stream.readBoolean();
        this.needsReset = stream.readBoolean();
        this.bumpVector.readFrom(stream);
        
        // goalDirection and goalDistance are restored, but dirty forces a recompute from the restored
        // position on the next read.
        this.dirty = true;
    }
    
    /**
     * The stream has no field tags, so any field added here must be read at the same position in
     * readState.
     */
    public final void writeState(DataOutputStream stream) throws IOException
    {
        // Four fixed header ints come before the fields.
        stream.writeInt(296358452);

        stream.writeInt(16);

        stream.writeInt(-16772556);

        stream.writeInt(6);
        stream.writeInt(this.behavior);
        stream.writeInt(this.behaviorTime);
        stream.writeInt(this.tactic);
        stream.writeInt(this.phase);
        stream.writeInt(this.modeStamp);
        GameEngine.writePlayer(this.assignedMark, stream);
        GameEngine.writePlayer(this.ownerMark, stream);
        this.trackTarget.writeTo(stream);
        this.pathTarget.writeTo(stream);
        stream.writeInt(this.formationSlot);
        stream.writeInt(this.holdTime);
        stream.writeInt(this.lastAttackTime);
        stream.writeInt(this.peakTime);
        stream.writeInt(this.cooldown);
        stream.writeInt(this.blockedSince);
        
        stream.writeBoolean(this.flipped);
        stream.writeInt(this.team);        
        GameEngine.writePlayer(this.receiver, stream);
        stream.writeInt(this.gridIndex);
        stream.writeInt(this.subState);
        stream.writeInt(this.lastAnimTime);
        stream.writeInt(this.modeStart);
        stream.writeInt(this.height);

        this.position.writeTo(stream);
        this.heading.writeTo(stream);
        this.lookDir.writeTo(stream);
        this.velocity.writeTo(stream);

        stream.writeBoolean(this.launched);
        stream.writeInt(this.runSpeed);
        stream.writeInt(this.angle);

        stream.writeInt(this.jumpSpeed);
        stream.writeInt(this.lastEventTime);

        stream.writeInt(this.state);
        stream.writeInt(this.stateStart);
        stream.writeBoolean(this.missShot);
        stream.writeBoolean(this.shotDue);
        
        GameEngine.writePlayer(this.pendingReceiver, stream);
        GameEngine.writePlayer(this.stealer, stream);
        GameEngine.writePlayer(this.unusedUnit, stream);

        this.destination.writeTo(stream);
        this.momentum.writeTo(stream);

        stream.writeInt(this.flags);
        this.dashStart.writeTo(stream);
        this.dashEnd.writeTo(stream);
        stream.writeInt(this.dashTime);
        stream.writeInt(this.arcStart);
        stream.writeBoolean(this.hanging);
        stream.writeBoolean(this.canDribble);
        stream.writeBoolean(this.hasDribbled);
        stream.writeInt(this.goalDistance);

        this.goalDirection.writeTo(stream);
        stream.writeBoolean(this.manual);
        stream.writeBoolean(this.needsReset);
        this.bumpVector.writeTo(stream);
    }

    /**
     * Copies position with y replaced by height.
     */
    public final void copyPositionTo(Vector3 out)
    {
        out.copyFrom(this.position);
        out.y = this.height;
    }

    public final Vector3 getVelocity()
    {
        return this.velocity;
    }

    public final int getRunSpeed()
    {
        return this.runSpeed;
    }

    public final int getGridIndex()
    {
        return this.gridIndex;
    }

    /**
     * Signed 1-based slot: team 0 gives gridIndex + 1, any other team its negative, and null gives
     * 0; team 1 slot 2 gives -3.
     */
    public static int sideOf(Unit unit)
    {
        if (unit == null) return 0;
        return unit.team == 0 ? unit.gridIndex + 1 : -(unit.gridIndex + 1);
    }

    /**
     * A unit never becomes its own receiver.
     */
    public final void setReceiver(Unit receiver)
    {
        if (receiver != this)
        {
            this.receiver = receiver;
        }
    }

    public final int getFlags()
    {
        return this.flags;
    }

    /**
     * Lets other classes switch behavior through setBehaviorState.
     */
    public final void setBehaviorMode(int mode, int time)
    {
        this.setBehaviorState(mode, time);
    }

    public final int getState()
    {
        return this.state;
    }

    /**
     * lookDir is left unnormalised; update normalises it before turning.
     */
    private void faceUnit(Unit unit)
    {
        this.lookDir.setDifference(unit.position, this.position);
    }

    private void faceBall(Ball ball)
    {
        this.lookDir.setDifference(ball.getPosition(), this.position);
    }

    /**
     * behavior selects the controller in advance (0 and 2 run tactics, 1 marks, 3, 7 and 8 have
     * their own code); behaviorTime records when it was set.
     */
    private int behavior;
    private int behaviorTime;

    /**
     * tactic is the tactic run by decide, and phase the phase run by the behavior 1
     * code.
     */
    private int tactic;
    private int phase;
    /**
     * Marking links: ownerMark is dropped unless it owns the ball, and assignedMark is the
     * fallback.
     */
    private Unit assignedMark;
    private Unit ownerMark;
    /**
     * The point planPath actually steers to: trackTarget itself, or a detour around a unit near it
     * set by advance.
     */
    private Vector3 pathTarget;

    /**
     * Scratch vector for isBeatenBy.
     */
    private Vector3 separation = new Vector3();
    private boolean sideSwap;
    /**
     * Set by setFollow; applyFollowOffset targets a point beside it, on the side chosen by
     * sideSwap.
     */
    private Unit followTarget;
    private Vector3 trackTarget;

    /**
     * Seven candidate directions for planPath, as forward weight 1 + B and sideways weight A:
     * straight ahead, the two 45-degree diagonals, both sides, and the two rear diagonals (forward
     * weights 46341 and -46341).
     */
    private static final int[] steerTableA = {     0, 45945, -45945, 65536, -65536, 45945, -45945};
    private static final int[] steerTableB = {     0, -19195, -19195, -65536, -65536, -111877, -111877};
    /**
     * Static scratch shared by all units: up to nine nearby units (ten minus self) and the seven
     * scores, so planPath must not be re-entered.
     */
    private static Unit[] neighbours = new Unit[9];
    private static int[] scores = new int[7];


    public final int getTeam()
    {
        return this.team;
    }

    public final boolean isFlipped()
    {
        return this.flipped;
    }

    public final Vector3 getPosition()
    {
        return this.position;
    }

    public final Vector3 getHeading()
    {
        return this.heading;
    }

    public final int getAngle()
    {
        return this.angle;
    }

    /**
     * Returns the heading row chosen in update.
     */
    public final int getHeadingRow()
    {
        return this.headingRow;
    }

    public final Ball getBall()
    {
        return this.ball;
    }

    public final UnitState getTuning()
    {
        return this.tuning;
    }

    public final int getMode()
    {
        return this.subState;
    }

    public final int getModeStart()
    {
        return this.modeStart;
    }

    public final void setManual(boolean manual)
    {
        this.manual = manual;
    }

    public final boolean isManual()
    {
        return this.manual;
    }

    /**
     * Same bounds that moveAxis clamps to.
     */
    private void clampPosition()
    {
        this.position.x = NumberCodec.clamp(this.position.x, -938842, 938842);
        this.position.z = NumberCodec.clamp(this.position.z, -499384, 499384);
    }

    /**
     * Row-major index; for example row 2 with mode 5 reads entry 105.
     */
    public final int getAnimationIndex()
    {
        return animationLookup[this.headingRow * 50 + this.subState];
    }

    public final int[] getStats()
    {
        return this.stats;
    }

    /**
     * Squared scaled time since arcStart; callers take the square root to get t back. The factor
     * 66 / 65536 turns 1000 time units into 66000, a little over one.
     */
    private int arcTimeSquared(int time)
    {
        int scaled = NumberCodec.mul(time - this.arcStart << 16, 66);
        return NumberCodec.mul(scaled, scaled);
    }

    /**
     * Switches behavior after releasing modifier 4096 (4097 also names bit 1, which does nothing
     * on release), then enters the first phase or tactic of the new behavior.
     */
    private void setBehaviorState(int behavior, int time)
    {
        this.applyInput(4097, time, false);
        this.behavior = behavior;
        this.behaviorTime = time;
        switch (this.behavior)
        {
        case 0:
            this.setTactic(0, time);
            return;
        case 1:
            this.setPhase(0, time);
            return;
        case 2:
            this.releaseDrive(time);
            this.setTactic(0, time);
            return;
        case 3:
            this.setTactic(0, time);
            return;
        case 4:
            this.releaseDrive(time);
            break;
        case 7:
            this.releaseDrive(time);
            return;
        default:
            break;
        }
    }

    /**
     * Moves trackTarget to target only when it changed by squared distance 6089 or more, so small
     * moves do not reset a detour held in pathTarget.
     */
    public final void retarget(Vector3 target)
    {
        Vector3 moved = NumberCodec.obtainPoint();
        moved.setDifference(target, this.trackTarget);
        
        if (moved.lengthSquared() >= 6089)
        {
            this.setTrackTarget(target.x, target.z);
        }
        NumberCodec.releasePoint(moved);
    }

    /**
     * For behaviors 0 and 2, keeps the formation slot and asks the squad for its position, which
     * becomes the target unless tactic 10, 2 or 1 is steering the unit.
     */
    public final void setFormationSlot(int slot)
    {
        if (this.behavior == 0 || this.behavior == 2)
        {
            this.formationSlot = slot;
            Vector3 spot = NumberCodec.obtainPoint();
            Squad squad = GameEngine.getSquad(this);
            squad.getFormationPosition(slot, spot, true);
            
            if (this.tactic != 10 && this.tactic != 2 && this.tactic != 1)
            {
                this.setTrackTarget(spot.x, spot.z);
            }
            
            NumberCodec.releasePoint(spot);
        }
    }

    /**
     * AI tick. It first refreshes pathTarget, detouring around a unit near the target, then runs the
     * behavior's controller, which sets targets and presses inputs; update carries out the
     * movement.
     */
    public final void advance(Unit controlled, int time, int step)
    {
        // 65536000 is 1000 in fixed point, so turnTimer gains step times 1000; it is wrapped by
        // 250 at the end.
        this.turnTimer += NumberCodec.mul(step, 65536000) >> 16;
        
        Squad lane = GameEngine.getSquad(this);
        Squad opposingSquad = GameEngine.getOpposingSquad(this);
        Vector3 toTarget = NumberCodec.obtainPoint();
        toTarget.copyFrom(this.pathTarget);
        toTarget.subtract(this.position);
        // Steer the path around a player standing on the target point
        avoid:
        {
            // Already at pathTarget, the current detour is kept as it is.
            if (toTarget.lengthSquared() == 0)
            {
                NumberCodec.releasePoint(toTarget);
            }
            else
            {
                for (int i = 0; i < 10; i++)
                {
                    Unit unit;
                    if (i < 5)
                    {
                        unit = lane.getUnit(i);
                    }
                    else
                    {
                        unit = opposingSquad.getUnit(i - 5);
                    }
                    boolean ok;
                    // A unit counts as an obstacle only if one of the pair is blocked; behavior 1
                    // ignores its marks and tactic 2 ignores everyone.
                    if (unit == this)
                    {
                        ok = false;
                    }
                    else if (!unit.isBlocked() && !this.isBlocked())
                    {
                        ok = false;
                    }
                    else if (this.behavior == 1)
                    {
                        if (unit == this.assignedMark || unit == this.ownerMark)
                        {
                            ok = false;
                        }
                        else
                        {
                            ok = true;
                        }
                    }
                    else if (this.behavior == 0 && this.tactic == 2)
                    {
                        ok = false;
                    }
                    else
                    {
                        ok = true;
                    }
                    if (ok)
                    {
                        toTarget.setDifference(this.trackTarget, unit.position);
                        // An obstacle within squared distance 65536 of the target moves pathTarget
                        // onto the path, short of the obstacle's projection place by sqrt(offset
                        // squared + 65536); with no such obstacle pathTarget falls back to
                        // trackTarget.
                        if (toTarget.lengthSquared() < 65536)
                        {
                            Vector3 place = NumberCodec.obtainPoint();
                            toTarget.setDifference(this.trackTarget, this.position);
                            toTarget.normalize();
                            SeasonDatabase.projectPoint(unit.position, this.position, toTarget, place);
                            this.pathTarget.setDifference(place, unit.position);
                            toTarget.scale(NumberCodec.sqrt(this.pathTarget.lengthSquared() + 65536));
                            this.pathTarget.setDifference(place, toTarget);
                            
                            NumberCodec.releasePoint(place);
                            NumberCodec.releasePoint(toTarget);
                            break avoid;
                        }
                    }
                }
                this.pathTarget.copyFrom(this.trackTarget);
                NumberCodec.releasePoint(toTarget);
            }
        }
        
        control:
        {
            // A manually steered controlled unit in behavior 1 chases the owner directly; behavior 0 does
            // nothing here, and other behaviors return at once.
            if (controlled == this && this.manual && !GameEngine.isInputBlocked())
            {
                switch (this.behavior)
                {
                case 0:
                    break;
                case 1:
                {
                    Unit owner = this.ball.getOwner();
                    if (owner == null)
                    {
                        this.applyInput(4096, time, false);
                        break;
                    }
                    this.updateChase(owner, time);
                    
                    if (this.state == 1 || this.state == 3)
                    {
                        this.faceUnit(owner);
                    }
                    if (this.assignedMark != null && this.isBeatenBy(this.assignedMark))
                    {
                        this.assignOwnerMark(this.assignedMark);
                    }
                    break;
                }
                default:
                    return;
                }
            }
            else if (this.behavior == 0)
            {
                this.decide(time);
            }
            else if (this.behavior == 1)
            {
                // Behavior 1 phases: 5 while in state 18 and back to 1 afterwards, and 2 (a jump)
                // when someone owns the ball, the ball state is 0, and the unit is within squared
                // distance 159814 of the far end.
                int phaseAge = time - this.modeStamp;
                Unit owner = this.ball.getOwner();
                Vector3 toEnd = NumberCodec.obtainPoint();
                if (this.state == 18)
                {
                    if (this.phase != 5)
                    {
                        this.setPhase(5, time);
                    }
                }
                else if (this.phase == 5)
                {
                    this.setPhase(0, time);
                }
                else if (this.phase != 2 && owner != null && this.ball.getState() == 0 && this.goalDistanceSq(false, toEnd) < 159814)
                {
                    this.setPhase(2, time);
                }
                NumberCodec.releasePoint(toEnd);

                // Nothing more runs while the owner is hanging.
                if (owner != null && owner.hanging)
                {
                    break control;
                }
                switch (this.phase)
                {
                case 1:
                {
                    Squad squad = GameEngine.getSquad(this);
                    Vector3 markPoint = NumberCodec.obtainPoint();
                    Vector3 place = NumberCodec.obtainPoint();
                    boolean chase = true;
                    // Phase 1 marks. mark is kept only while it owns the ball, and is dropped when
                    // another squad unit marks it as assignedMark and stands close in front of
                    // it.
                    Unit mark = this.ownerMark;
                    if (this.ball.getOwner() != this.ownerMark)
                    {
                        this.ownerMark = null;
                        mark = null;
                    }
                    else if (mark != null && mark.getGoalDistance() > 139837)
                    {
                        Vector3 gap = NumberCodec.obtainPoint();
                        Squad ownSquad = GameEngine.getSquad(this);
                        Unit marker = null;
                        for (int i = 0; i < 5; i++)
                        {
                            Unit unit = ownSquad.getUnit(i);
                            if (unit != this && unit.assignedMark == mark)
                            {
                                marker = unit;
                                break;
                            }
                        }
                        if (marker != null)
                        {
                            gap.setDifference(marker.position, mark.position);
                            if (gap.lengthSquared() <= 193720 && NumberCodec.dot(gap, mark.getGoalDirection()) > 0)
                            {
                                this.ownerMark = null;
                                mark = null;
                            }
                        }
                        NumberCodec.releasePoint(gap);
                    }
                    if (mark == null)
                    {
                        mark = this.assignedMark;
                    }
                    if (mark != null)
                    {
                        boolean attacking;
                        // attacking is true when the squad is locked or mark stands in the half of the
                        // end it aims at; then the mark point lies ahead of mark along its
                        // goalDirection, otherwise the squad's formation position at mark's
                        // formationSlot is used.
                        if (!squad.isPressing())
                        {
                            attacking = mark.position.x < 0 == !mark.flipped;
                        }
                        else
                        {
                            attacking = true;
                        }
                        if (this.isBeatenBy(mark))
                        {
                            this.assignOwnerMark(mark);
                        }
                        this.updateChase(mark, time);
                        if (attacking)
                        {
                            Vector3 ahead = NumberCodec.obtainPoint();
                            ahead.copyFrom(mark.getGoalDirection());
                            ahead.scale(32768);
                            markPoint.setSum(mark.position, ahead);
                            NumberCodec.releasePoint(ahead);
                        }
                        else
                        {
                            GameEngine.getSquad(mark).getFormationPosition(mark.formationSlot, markPoint, true);
                        }
                        markPoint.y = 0;
                        if (attacking)
                        {
                            // Distance ahead is 112675 by default, 225350 for a mark in behavior
                            // 3, or the summed radii plus 6553 when mark is in state 4.
                            int aheadDist = 112675;
                            if (mark.behavior == 3)
                            {
                                aheadDist = 225350;
                            }
                            else if (mark.state == 4)
                            {
                                aheadDist = this.tuning.radius + mark.tuning.radius + 6553;
                            }
                            place.copyFrom(mark.getGoalDirection());
                            placed:
                            {
                                // An owner in its attacking half, with this unit close and the
                                // owner moving toward its end, is matched at this unit's current
                                // distance along the owner's goalDirection.
                                if (owner == mark && mark.flipped == mark.position.x > 0)
                                {
                                    Vector3 fromMark = NumberCodec.obtainPoint();
                                    fromMark.setDifference(this.position, mark.position);
                                    markPoint.addScaled(place, aheadDist);
                                    if (fromMark.lengthSquared() <= 193720 && mark.momentum.lengthSquared() > 0
                                            && NumberCodec.dot(mark.getGoalDirection(), mark.momentum) >= 0)
                                    {
                                        markPoint.copyFrom(mark.getGoalDirection());
                                        markPoint.scale(fromMark.length());
                                        markPoint.add(mark.position);
                                    }
                                    NumberCodec.releasePoint(fromMark);
                                    break placed;
                                }
                                int ownerZ = 0;
                                if (owner != null)
                                {
                                    ownerZ = owner.position.z;
                                }
                                // With the owner at |z| of 119862 or more on the other z side from
                                // mark, the point is a third of mark's distance to its end.
                                if (Math.abs(ownerZ) >= 119862 && (ownerZ < 0) != (mark.position.z < 0))
                                {
                                    markPoint.addScaled(place, mark.getGoalDistance() / 3);
                                }
                                else
                                {
                                    markPoint.addScaled(place, aheadDist);
                                }
                            }
                            // Reacting to the owner: near the mark point during its state 4 arc
                            // the unit jumps (phase 2); during its state 6 move it targets the end
                            // point and jumps when close; otherwise, every holdTime, a small
                            // random chance against a close idle owner starts phase 3 and skips
                            // path planning.
                            if (owner == mark)
                            {
                                switch (mark.state)
                                {
                                case 4:
                                    if (mark.arcStart > 0)
                                    {
                                        Vector3 toPoint = NumberCodec.obtainPoint();
                                        int reach = this.tuning.radius + mark.tuning.radius + 32768;
                                        toPoint.setDifference(markPoint, this.position);
                                        if (toPoint.lengthSquared() <= NumberCodec.mul(reach, reach))
                                        {
                                            this.setPhase(2, time);
                                        }
                                        NumberCodec.releasePoint(toPoint);
                                    }
                                    break;
                                case 6:
                                    if (mark.arcStart > 0)
                                    {
                                        Vector3 toPoint = NumberCodec.obtainPoint();
                                        int reach = this.tuning.radius + mark.tuning.radius + 32768;
                                        markPoint.x = mark.flipped ? 833867 : -833867;
                                        markPoint.y = 0;
                                        markPoint.z = 0;
                                        toPoint.setDifference(markPoint, this.position);
                                        if (toPoint.lengthSquared() <= NumberCodec.mul(reach, reach))
                                        {
                                            this.applyInput(32, time, false);
                                            this.setPhase(2, time);
                                        }
                                        NumberCodec.releasePoint(toPoint);
                                    }
                                    break;
                                default:
                                    if (time - this.lastAttackTime >= this.holdTime)
                                    {
                                        int markState = mark.state;
                                        if ((markState == 0 || markState == 2) && this.isNear(mark) && NumberCodec.nextRandom(100) <= 3)
                                        {
                                            chase = false;
                                            this.setPhase(3, time);
                                        }
                                        this.lastAttackTime = time;
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    else
                    {
                        // With nothing to mark, the unit takes its formation slot, keyed by
                        // gridIndex.
                        GameEngine.getSquad(this).getFormationPosition(this.gridIndex, markPoint, false);
                    }
                    this.setTrackTarget(markPoint.x, markPoint.z);
                    if (chase)
                    {
                        this.planPath(this.pathTarget, time);
                    }
                    // Ground states 0 and 1 face the ball, and state 3 faces mark.
                    if (this.state != 0 && this.state != 1)
                    {
                        if (this.state == 3 && mark != null)
                        {
                            this.faceUnit(mark);
                        }
                    }
                    else
                    {
                        this.faceBall(this.ball);
                    }
                    NumberCodec.releasePoint(markPoint);
                    NumberCodec.releasePoint(place);
                    break;
                }
                // Phase 2 pressed bit 8 on entry and ends once the unit is back in a ground state;
                // phase 3 ends once state 9 is over.
                case 2:
                    if (this.state >= 0 && this.state <= 3)
                    {
                        this.setPhase(1, time);
                    }
                    break;
                case 3:
                    if (this.state != 9)
                    {
                        this.setPhase(1, time);
                    }
                    break;
                // Phase 4 watches for a ball to jump at and ends once someone owns the ball, resetting the
                // target to the current position.
                case 4:
                    this.checkJump(this.ball, time);
                    if (this.ball.getOwner() != null)
                    {
                        this.setPhase(0, time);
                        this.retarget(this.position);
                    }
                    break;
                case 6:
                    if (phaseAge >= 500)
                    {
                        this.setPhase(0, time);
                    }
                    break;
                default:
                    break;
                }
            }
            else
            {
                switch (this.behavior)
                {
                case 2:
                    if (this.gridIndex > 0)
                    {
                        this.decide(time);
                        break;
                    }
                    // Slot 0 in behavior 2 tracks Difficulty's point, clamped to ±742234 in x and
                    // ±302776 in z.
                    if (this.gridIndex == 0)
                    {
                        Difficulty.computeInboundSpot(this, this.trackTarget);
                        
                        this.trackTarget.x = NumberCodec.clamp(this.trackTarget.x, -742234, 742234);
                        this.trackTarget.z = NumberCodec.clamp(this.trackTarget.z, -302776, 302776);
                        this.pathTarget.copyFrom(this.trackTarget);
                        this.planPath(this.pathTarget, time);
                    }
                    break;

                case 3:
                    // Behavior 3 releases every input while aiming. Otherwise it heads to
                    // pathTarget, and once there, for a unit not on the controlled unit's team with
                    // the ball held for over 1500, it picks the nearest teammate as receiver and
                    // presses bit 4.
                    if (!GameEngine.isPausedFlag())
                    {
                        if (this.ball.getOwner() == null)
                        {
                            this.checkJump(this.ball, time);
                            break;
                        }
                        int ret = this.planPath(this.pathTarget, time);
                        if (ret <= 0)
                        {
                            if (ret < 0)
                            {
                                this.faceGoal(false);
                            }
                            
                            if (this.team != controlled.team && this.ball.timeSince(time) > 1500)
                            {
                                Unit near = GameEngine.nearestTeammate(this);
                                
                                if (GameEngine.allPlayersFree())
                                {
                                    this.setReceiver(near);
                                    this.applyInput(4, time, true);
                                }
                            }
                        }
                        break;
                    }
                    this.applyInput(122877, time, false);
                    break;
                // Behaviors 7 and 8 face the origin when not driving.
                case 7:
                case 8:
                    if ((this.flags & 32) == 0)
                    {
                        this.lookDir.set(-this.position.x, -this.position.y, -this.position.z);
                    }
                    break;
                default:
                    break;
                }
            }
        }
        if (this.turnTimer >= 250)
        {
            this.turnTimer -= 250;
        }
    }

    /**
     * Tactic controller for behaviors 0 and 2. It first brings tactic in line with the
     * situation (6 in state 18, at least 9 for the owner, below 9 otherwise), then runs the
     * current tactic, which may switch tactic or press inputs.
     */
    private void decide(int time)
    {
        
        int tacticAge = time - this.modeStamp;
        int countdown = Difficulty.getCountdown();
        
        if (this.state == 18)
        {
            if (this.tactic != 6)
            {
                this.setTactic(6, time);
            }
        }
        else if (this.tactic == 6)
        {
            this.setTactic(0, time);
        }
        else if (this.ball.getOwner() == this)
        {
            if (this.tactic < 9)
            {
                this.setTactic(9, time);
            }
        }
        else if (this.tactic >= 9)
        {
            this.setTactic(0, time);
        }

        switch (this.tactic)
        {
        // Tactic 1 heads for the ball until someone owns it.
        case 1:
            if (this.ball.getOwner() != null)
            {
                this.setTactic(0, time);
                return;
            }
            this.faceBall(this.ball);
            return;

        case 2:
        {
            int level = this.planPath(this.pathTarget, time);
            // Tactic 2 ends with a brake on arrival, or while tackling once x reaches -775002; the
            // selected unit also ends tackling.
            if ((level < 0 && !GameEngine.isInputBlocked()) || (GameEngine.isInputBlocked()
                            && this.position.x <= -775002))
            {
                this.setTactic(1, time);
                if (GameEngine.isInputBlocked() && this == GameEngine.getSelected())
                {
                    GameEngine.unblockInput(false);
                    return;
                }
            }
            break;
        }

        // Tactic 3 follows followTarget; on arrival it switches to 4 and holds state 12.
        case 3:
            this.applyFollowOffset();
            if (this.planPath(this.pathTarget, time) < 0)
            {
                this.setTactic(4, time);
                this.applyInput(64, time, true);
                return;
            }
            break;

        // Tactic 4 ends after 2000. Outside the selected squad, the new target is three quarters
        // of the vector from position to the end point, passed as it is to retarget.
        case 4:
            if (tacticAge > 2000)
            {
                Squad squad = GameEngine.getSquad(this);
                this.setTactic(0, time);
                
                if (!squad.isSetPieceActive())
                {
                    Vector3 offset = NumberCodec.obtainPoint();
                    offset.set(this.flipped ? 833867 : -833867, 0, 0);
                    offset.subtract(this.position);
                    offset.scale(49152);
                    this.retarget(offset);
                    NumberCodec.releasePoint(offset);
                }
                return;
            }
            break;

        case 5:
            this.checkJump(this.ball, time);
            if (this.ball.getOwner() != null)
            {
                this.setTactic(0, time);
                this.retarget(this.position);
                return;
            }
            break;

        // Tactic 7 ends when the ball is in the half the unit aims at.
        case 7:
            if (this.flipped == this.ball.getPosition().x > 0)
            {
                this.setTactic(0, time);
                return;
            }
            
            if (this.planPath(this.pathTarget, time) < 0)
            {
                this.releaseDrive(time);
                return;
            }
            break;

        case 9:
        {
            if (this != this.ball.getOwner())
            {
                this.setTactic(0, time);
                return;
            }
            Squad squad = GameEngine.getSquad(this);
            // timer is the smaller of Difficulty's countdown and timer; at 2000 or less the owner
            // shoots or drives through startShot.
            int timer = Math.min(Difficulty.getCountdown(), Difficulty.getTimer());
            
            if (this.tactic == 9)
            {
                if (this.state == 0)
                {
                    this.holdLine();
                }
                
                int dist = this.planPath(this.pathTarget, time);
                if (dist < 0)
                {
                    this.releaseDrive(time);
                }
                
                if (timer <= 2000)
                {
                    startShot(time, timer);
                    break;
                }
                // Every holdTime the owner may act. Outside the selected squad the chance is 25,
                // plus 25 below 15000 and 25 more below 10000, less 50 in the half away from its
                // end: at 9000 away from its end it is 25.
                if (time - this.lastAttackTime >= this.holdTime)
                {
                    boolean urgencyHigh = timer <= 12000;
                    boolean act = false;
                    
                    if (GameEngine.getSelected() != this)
                    {
                        if (timer <= 2000)
                        {
                            act = true;
                        }
                        else if (!GameEngine.getSquad(this).isSetPieceActive())
                        {
                            int aggression = 25;
                            if (timer < 15000) aggression += 25;
                            if (timer < 10000) aggression += 25;
                            
                            if (this.flipped == this.position.x < 0)
                            {
                                aggression -= 50;
                            }
                            
                            act = NumberCodec.nextRandom(100) < aggression;
                        }
                    }
                    
                    if (act)
                    {
                        // A drive (tactic 10), an attack through startShot, and a pass to
                        // findPassTarget through tactic 14 are tried in that order.
                        boolean canPass = squad.getRange(this.gridIndex) <= NumberCodec.nextRandom(2);
                        if (this.shouldDrive(timer, urgencyHigh, canPass))
                        {
                            this.setTactic(10, time);
                        }
                        else
                        {
                            boolean tackleOk = squad.getPassRating(this.gridIndex) == 5;
                            if (this.shouldAttack(timer, urgencyHigh, tackleOk))
                            {
                                this.startShot(time, timer);
                            }
                            else
                            {
                                Unit receiver = findPassTarget();
                                if (receiver != null)
                                {
                                    this.setReceiver(receiver);
                                    this.setTactic(14, time);
                                    return;
                                }
                                this.faceGoal(false);
                            }
                        }
                    }
                    this.lastAttackTime = time;
                }
                return;
            }
            break;
        }

        // Tactic 10 runs toward x = ±753960. While still far (planPath above 131072) or past the
        // end line it may give up once cooldown has elapsed, although a squad range of 0 extends
        // cooldown by 1000 instead; once close it acts through startShot.
        case 10:
        {
            Squad squad = GameEngine.getSquad(this);
            int range = squad.getRange(this.gridIndex);
            boolean needRepath = false;
            
            boolean outOfBounds;
            if (this.flipped)
            {
                outOfBounds = this.position.x > 833867;
            }
            else
            {
                outOfBounds = this.position.x < -833867;
            }
            
            if (this.planPath(this.pathTarget, time) > 131072 || outOfBounds)
            {
                if (outOfBounds)
                {
                    needRepath = true;
                }
                else if (this.cooldown <= tacticAge)
                {
                    if (range == 0)
                    {
                        this.cooldown = tacticAge + 1000;
                    }
                    else
                    {
                        needRepath = true;
                    }
                }
            }
            else
            {
                this.startShot(time, countdown);
            }
            
            // Giving up passes to a target if one is found, else returns to tactic 0.
            if (needRepath)
            {
                Unit receiver = findPassTarget();
                if (receiver != null)
                {
                    this.setReceiver(receiver);
                    this.setTactic(14, time);
                    return;
                }
                this.setTactic(0, time);
                return;
            }
            return;
        }

        // Tactic 11 lasts while the owner stays in state 4; 12 and 14 last until state 0; 13 lasts
        // until drive reaches 0, then becomes 11.
        case 11:
            if (this.ball.getOwner() != this || this.state != 4)
            {
                this.setTactic(0, time);
                return;
            }
            break;

        case 12:
            if (this.state == 0)
            {
                this.setTactic(0, time);
                return;
            }
            break;

        case 13:
            if (this.runSpeed == 0)
            {
                this.setTactic(11, time);
                return;
            }
            break;

        case 14:
            if (this.state == 0)
            {
                this.setTactic(0, time);
                return;
            }
            break;

        // Default: keep to the formation slot and brake on arrival.
        default:
            this.holdLine();
            if (this.planPath(this.pathTarget, time) < 0)
            {
                this.releaseDrive(time);
            }
            break;
        }
    }

    /**
     * Presses bit 8, entering state 7, when the ball is within twice headerRange and its predicted
     * height lies between 150733 and 242483; the planPath call also steers toward the ball.
     */
    private void checkJump(Ball ball, int time)
    {
        // Height predicted 6554 (0.1) ahead: y + focus.y * 0.1 - 481689 * 0.01 / 2.
        int height = ball.getPosition().y + NumberCodec.mul(ball.getVelocity().y, 6554) + (NumberCodec.mul(NumberCodec.mul(-481689, 6554), 6554) >> 1);

        if (this.planPath(ball.getPosition(), time) <= this.tuning.reachSquared << 1
         && height < 242483 && height > 150733)
        {
            applyInput(8, time, true);
        }
    }

    /**
     * In state 0 and outside the selected squad, retargets to the formation slot only when the
     * unit is farther from it than the squad's evaluate distance.
     */
    private void holdLine()
    {
        if (this.state != 0)
        {
            return;
        }
        
        Squad squad = GameEngine.getSquad(this);
        if (squad.isSetPieceActive())
        {
            return;
        }
        
        Vector3 slot = NumberCodec.obtainPoint();
        int dist = squad.getInstruction(this.gridIndex);
        squad.getFormationPosition(this.formationSlot, slot, true);
        slot.subtract(this.position);
        if (slot.lengthSquared() > NumberCodec.mul(dist, dist))
        {
            slot.add(this.position);
            this.setTrackTarget(slot.x, slot.z);
        }
        NumberCodec.releasePoint(slot);
    }

    /**
     * Braking here means releasing the drive bit.
     */
    private void releaseDrive(int time)
    {
        this.applyInput(32, time, false);
    }

    /**
     * Steers toward target and returns the squared flat distance, 256 when that rounds to 0, 0 on
     * arrival, or -1 on arrival while the drive was held (the drive is then released). Callers
     * read a negative result as just arrived.
     */
    public final int planPath(Vector3 target, int time)
    {
        Vector3 toTarget = NumberCodec.obtainPoint();
        toTarget.setDifference(target, this.position);
        toTarget.y = 0;
        
        // Stop early when the current run carries the player to the target
        boolean doBrake = false;
        // The owner moving straight at pathTarget stops early once its stopping distance covers the
        // gap.
        if (this == this.ball.getOwner() && this.behavior != 3)
        {
            int drive = this.runSpeed;
            if (drive != 0)
            {
                Vector3 toPath = NumberCodec.obtainPoint();
                toPath.setDifference(this.pathTarget, this.position);
                int along = NumberCodec.dot(toPath, this.momentum);
                int distSq = toPath.lengthSquared();
                NumberCodec.releasePoint(toPath);
                // along squared reaches distSq only when momentum is parallel to the offset.
                if (NumberCodec.mul(along, along) >= distSq)
                {
                    // stop = v * (v / 10) - 5 * (v / 10) squared = v squared / 20, the distance
                    // needed to stop at the 655360 deceleration that updateRun applies.
                    int slow = NumberCodec.mul(drive, 6554);
                    int stop = NumberCodec.mul(drive, slow) + NumberCodec.mul(-327680, NumberCodec.mul(slow, slow));
                    if (NumberCodec.mul(stop, stop) >= distSq)
                    {
                        doBrake = true;
                    }
                }
            }
        }
        if (doBrake)
        {
            NumberCodec.releasePoint(toTarget);
            if ((this.flags & 32) != 0)
            {
                this.applyInput(32, time, false);
                return -1;
            }
            return 0;
        }

        // Beyond squared distance 6089, a moving unit scores seven directions against nearby units
        // and obstacles; a unit with no momentum turns straight at the target.
        if (toTarget.lengthSquared() > 6089)
        {
            Vector3 chosen = NumberCodec.obtainPoint();
            int count = 0;
            // rangeSq is the squared search radius, cut to the target distance but never below 65536.
            int rangeSq = 219186;
            int radius = this.tuning.radius;
            boolean steered;
            if (this.momentum.lengthSquared() == 0)
            {
                steered = false;
            }
            else
            {
                // Base scores: straight ahead and the diagonals start at 0, the sides at 5, and
                // the rear diagonals at 10.
                scores[2] = 0;
                scores[1] = 0;
                scores[0] = 0;
                scores[4] = 5;
                scores[3] = 5;
                scores[6] = 10;
                scores[5] = 10;
                Vector3 offset = NumberCodec.pushPoint();
                Vector3 forward = NumberCodec.pushPoint();
                Vector3 side = NumberCodec.pushPoint();
                Vector3 waypoint = NumberCodec.pushPoint(target.x, target.y, target.z);
                
                offset.setDifference(target, this.position);
                if (offset.lengthSquared() < rangeSq)
                {
                    rangeSq = offset.lengthSquared();
                }
                if (rangeSq < 65536)
                {
                    rangeSq = 65536;
                }
                
                for (int co = 0; co < 2; co++)
                {
                    for (int q = 0; q < 5; q++)
                    {
                        Unit unit = GameEngine.getSquadAt(co).getUnit(q);
                        if (unit != this && (unit.isBlocked() || this.isBlocked()))
                        {
                            offset.setDifference(this.position, unit.position);
                            offset.y = 0;
                            int gapSq = offset.lengthSquared();
                            if (gapSq < rangeSq)
                            {
                                // A unit in state 12 very close by, while the owner is this unit's
                                // assignedMark, sends this unit into state 11.
                                if (gapSq < 65536 && unit.state == 12
                                 && this.ball.getOwner() == this.assignedMark)
                                {
                                    this.requestState(time);
                                }
                                neighbours[count++] = unit;
                            }
                        }
                    }
                }
                forward.copyFrom(this.momentum);
                side.set(forward.z, 0, -forward.x);
                
                offset.setDifference(target, this.position);
                offset.y = 0;
                // When the target lies more than 256 off the current line, the candidate frame
                // turns to face the target.
                if (Math.abs(NumberCodec.dot(offset, side)) > 256)
                {
                    forward.copyFrom(offset);
                    forward.normalize();
                    side.set(forward.z, 0, -forward.x);
                }
                if (count > 0)
                {
                    // Score seven candidate directions and keep the least blocked one
                    Vector3 ray = NumberCodec.pushPoint();
                    Vector3 across = NumberCodec.pushPoint();
                    Vector3 foot = NumberCodec.pushPoint();
                    // Each neighbour whose projection onto a candidate ray falls within the summed
                    // radii adds 10, and an obstructed point at the candidate's end adds 50.
                    for (int q = 0; q < 7; q++)
                    {
                        ray.copyFrom(forward);
                        ray.scale(steerTableB[q]);
                        across.copyFrom(side);
                        across.scale(steerTableA[q]);
                        ray.add(across);
                        ray.add(forward);
                        across.set(ray.z, 0, -ray.x);
                        for (int q2 = 0; q2 < count; q2++)
                        {
                            if (SeasonDatabase.projectPoint(neighbours[q2].position, this.position, ray, foot) >= 0)
                            {
                                offset.setDifference(foot, neighbours[q2].position);
                                offset.y = 0;
                                int clearance = radius + neighbours[q2].tuning.radius;
                                if (offset.lengthSquared() < NumberCodec.mul(clearance, clearance))
                                {
                                    scores[q] += 10;
                                }
                            }
                        }
                        foot.setSum(this.position, ray);
                        if (SeasonDatabase.isOutside(foot))
                        {
                            scores[q] += 50;
                        }
                    }
                    // The lowest score wins, and ties go to the earlier candidate.
                    int bestI = 0;
                    for (int q = 1; q < 7; q++)
                    {
                        if (scores[bestI] > scores[q])
                        {
                            bestI = q;
                        }
                    }
                    ray.copyFrom(forward);
                    ray.scale(steerTableB[bestI]);
                    across.copyFrom(side);
                    across.scale(steerTableA[bestI]);
                    ray.add(across);
                    ray.add(forward);
                    forward.copyFrom(ray);
                    // The waypoint lies 119852 along the chosen direction.
                    waypoint.copyFrom(forward);
                    waypoint.scale(119852);
                    waypoint.add(this.position);
                    waypoint.y = 0;
                    NumberCodec.popPoints(3);
                }
                chosen.copyFrom(forward);

                // Committed states keep their destination and momentum.
                switch (this.state)
                {
                case 4:
                case 6:
                case 7:
                case 13:
                case 14:
                case 18:
                    break;
                
                default:            
                    this.destination.set(waypoint.x, 0, waypoint.z);
                    this.momentum.copyFrom(forward);
                    break;
                }
                // Pops offset, forward, side and waypoint; the inner three were popped above.
                NumberCodec.popPoints(4);
                steered = true;
            }
            
            if (!steered)
            {
                this.applyNudge(target);
            }
            
            // A nonzero direction holds the drive; otherwise the drive is released.
            if (chosen.lengthSquared() > 0)
            {
                this.applyInput(32, time, true);
            }
            else
            {
                this.releaseDrive(time);
            }
            int dist = NumberCodec.mul(toTarget.x, toTarget.x) + NumberCodec.mul(toTarget.z, toTarget.z);
            
            NumberCodec.releasePoint(toTarget);
            NumberCodec.releasePoint(chosen);
            
            if (dist == 0)
            {
                return 256;
            }
            return dist;
        }

        NumberCodec.releasePoint(toTarget);
        if ((this.flags & 32) != 0)
        {
            this.applyInput(32, time, false);
            return -1;
        }
        return 0;
    }

    /**
     * True when a behavior 1 unit marks unit as ownerMark, or as assignedMark with no
     * ownerMark.
     */
    private boolean isMarking(Unit unit)
    {
        if (this.behavior != 1)
        {
            return false;
        }
        
        if (this.ownerMark == unit || (this.assignedMark == unit && this.ownerMark == null))
        {
            return true;
        }
        
        return false;
    }

    /**
     * Entering a new phase stamps modeStamp and runs its entry input, while repeating the
     * current phase does nothing; phase 0 is stored as 1.
     */
    private void setPhase(int phase, int time)
    {
        if (phase == this.phase)
        {
            return;
        }
        
        this.phase = phase;
        this.modeStamp = time;
        
        if (phase == 0)
        {
            this.phase = phase = 1;
        }
        
        switch (phase)
        {
        // Phase 1 restarts the 500 hold; phase 2 presses bit 8, 3 presses bit 16, 4 releases 4096,
        // and 6 brakes.
        case 1:
            this.lastAttackTime = time;
            this.holdTime = 500;
            break;
        case 2:
            this.applyInput(8, time, true);
            break;
        case 3:
            this.applyInput(16, time, true);
            break;
        case 4:
            this.applyInput(4096, time, false);
            break;
        case 6:
            this.releaseDrive(time);
            break;
        default:
            break;
        }
    }

    /**
     * Entering a new tactic stamps modeStamp and runs its entry work; repeating the current tactic
     * does nothing.
     */
    public final void setTactic(int tactic, int time)
    {
        if (tactic == this.tactic)
        {
            return;
        }
        
        this.tactic = tactic;
        this.modeStamp = time;
        
        switch (tactic)
        {
        case 0:
            this.applyInput(64, time, false);
            break;
            
        case 1:
            this.releaseDrive(time);
            break;
            
        case 2:
            break;
            
        case 3:
        case 5:
        case 6:
        case 7:
        case 12:
            break;
            
        case 4:
        case 13:
            this.applyInput(32, time, false);
            break;
            
        // Tactic 9 does nothing more for the selected squad. Otherwise holdTime is 200, doubled
        // and trimmed by difficulty for the team that is not selected (difficulty 0 gives 400),
        // and the unit may chain straight into tactic 10 or 11.
        case 9:
        {
            Squad squad = GameEngine.getSquad(this);
            if (squad.isSetPieceActive())
            {
                return;
            }
            
            this.goalDistanceSq(true, null);
            this.holdTime = 200;
            
            if (this.team != GameEngine.getSelected().team)
            {
                int diff = GameEngine.getDifficulty();
                this.holdTime = NumberCodec.mul(this.holdTime << 16, 131072 - 655 * diff) >> 16;
            }
            
            int timer = Math.min(Difficulty.getCountdown(), Difficulty.getTimer());
            this.lastAttackTime = time;
            boolean urgencyHigh = timer <= 12000;
            boolean canPass = squad.getRange(this.gridIndex) <= NumberCodec.nextRandom(2);
            
            if (this.shouldDrive(timer, urgencyHigh, canPass))
            {
                this.setTactic(10, time);
            }
            else if (this.shouldAttack(timer, urgencyHigh, squad.getPassRating(this.gridIndex) == 5))
            {
                this.setTactic(11, time);
            }
            break;
        }
            
        // Tactic 10 targets x = ±753960 toward the end the unit aims at, with cooldown 1000 plus
        // random(11) hundreds.
        case 10:
        {
            int targetX;
            if (this.flipped)
            {
                targetX = 753960;
            }
            else
            {
                targetX = -753960;
            }
            
            this.setTrackTarget(targetX, 0);
            this.cooldown = 1000 + NumberCodec.nextRandom(11) * 100;
            break;
        }
            
        // Tactic 11 releases every input and presses bit 1, so an owner in state 0 or 2 acts
        // through chooseAction.
        case 11:
            this.peakTime = NumberCodec.mul(NumberCodec.mul(this.jumpSpeed, 8916), 65536000) >> 16;
            this.applyInput(122877, time, false);
            this.applyInput(1, time, true);
            break;
            
        // Tactic 14 presses bit 4, entering state 5 toward receiver.
        case 14:
            this.applyInput(4, time, true);
            break;

        default:
            break;
        }
    }

    /**
     * Receiver side of a pass: tracks the pass target under tactic 2 with the drive held.
     */
    public final void runTo(Vector3 target, int time)
    {
        this.setTrackTarget(target.x, target.z);
        this.setTactic(2, time);
        this.applyInput(32, time, true);
    }

    /**
     * Behavior 0 runs tactic 5 toward target; behavior 1 enters phase 4 only when the ball allows
     * this unit to touch it.
     */
    public final void chaseLanding(Vector3 target, int time)
    {
        if (this.behavior == 0)
        {
            this.setTactic(5, time);
            this.setTrackTarget(target.x, target.z);
            return;
        }
        
        if (this.behavior == 1)
        {
            if (this.ball.canPlayerTouch(this))
            {
                this.setPhase(4, time);
                this.setTrackTarget(target.x, target.z);
            }
        }
    }

    /**
     * Stores target and side even for the unit itself, but only another unit starts tactic 3.
     */
    public final void setFollow(Unit unit, boolean sideSwap, int time)
    {
        this.followTarget = unit;
        this.sideSwap = sideSwap;
        if (unit == this) return;
        this.setTactic(3, time);
        this.applyFollowOffset();
    }

    /**
     * Never attacks for the selected unit, without urgency or stock, past the end line, or farther
     * than 938842 from the end.
     */
    private boolean shouldAttack(int timeRemaining, boolean urgent, boolean hasStock)
    {
        if (GameEngine.getSelected() == this) return false;
        if (!urgent && !hasStock) return false;

        boolean valid = false;
        Vector3 proj = NumberCodec.obtainPoint();
        Squad squad = GameEngine.getSquad(this);
        squad.getPassRating(this.gridIndex);

        if (this.flipped)
        {
            valid = this.position.x > 833867;
        }
        else
        {
            valid = this.position.x < -833867;
        }

        int dist = this.goalDistanceSq(true, proj);
        NumberCodec.releasePoint(proj);
        if (valid || dist >= NumberCodec.mul(938842, 938842))
        {
            return false;
        }

        // With more than 2000 remaining it is a roll: adjustedAccuracy as a percentage, plus 20 with
        // stock, so 0.75 gives 95.
        if (timeRemaining > 2000)
        {
            int accuracy = this.adjustedAccuracy(true);
            int prob = accuracy * 100 >> 16;
            
            if (hasStock)
            {
                prob += 20;
            }

            if (prob <= 0)
            {
                return false;
            }

            if (NumberCodec.nextRandom(100) >= prob)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * With priority and within 139837 of the end it is certain. Otherwise score = aggression / 100
     * * (remaining - 2000) / 22000 * (5 - range) / 5, compared with a random fraction; aggression
     * 80, 13000 remaining and range 2 give 0.24.
     */
    private boolean shouldDrive(int timeRemaining, boolean urgent, boolean hasPriority)
    {
        if (GameEngine.getSelected() == this) return false;
        if (!urgent && !hasPriority) return false;

        int score = 0;
        Squad squad = GameEngine.getSquad(this);
        int range = squad.getRange(this.gridIndex);
        int distance = this.getGoalDistance();

        if (hasPriority && distance <= 139837)
        {
            return true;
        }

        int urgencyCoef = NumberCodec.mul(NumberCodec.mul(this.tuning.aggression << 16, 655), 65536);
        int timeProb = NumberCodec.div(timeRemaining - 2000, 22000);
        score = NumberCodec.mul(urgencyCoef, timeProb);

        int rangeCoef = NumberCodec.mul(5 - range << 16, 13107);

        score = NumberCodec.mul(score, rangeCoef);
        // No chance with 2000 or less remaining, or with a range of 5 or more.
        if (score <= 0)
        {
            return false;
        }

        if (score >= NumberCodec.nextRandom(65536))
        {
            return true;
        }

        return false;
    }

    /**
     * Picks tactic 11 when time is short (1500 or less) or the end is within squared distance
     * 1558871; otherwise tactic 13, which releases the drive and becomes 11 once drive reaches 0.
     */
    private void startShot(int time, int timeRemaining)
    {
        if (GameEngine.getSelected() == this)
        {
            return;
        }
        
        if (timeRemaining <= 1500)
        {
            this.setTactic(11, time);
            return;
        }
        
        int dist = this.goalDistanceSq(true, null);
        if (dist > 1558871)
        {
            this.setTactic(13, time);
        }
        else
        {
            this.setTactic(11, time);
        }
    }

    /**
     * Scans the other squad slots for the highest threat reported by opponents at the same index. A
     * slot counts only if a roll beats (5 - reach) / 5 and the teammate is not both behind and
     * farther than 599302.
     */
    private Unit findPassTarget()
    {
        if (GameEngine.getSelected() == this)
        {
            return null;
        }
        
        Squad squad = GameEngine.getSquad(this);
        Squad opponents = GameEngine.getOpposingSquad(this);
        
        int bestThreat = 0;
        Unit best = null;
        
        for (int i = 0; i < 5; i++)
        {
            if (i == this.gridIndex)
            {
                continue;
            }
            
            int score = opponents.getThreat(i);
            if (score <= bestThreat)
            {
                continue;
            }
            
            int reach = squad.getReach(i);
            int diff = 5 - reach;
            int diffFixed = NumberCodec.mul(diff << 16, 13107);
            int roll = NumberCodec.nextRandom(65536);
            
            if (roll >= diffFixed)
            {
                continue;
            }
            
            Unit other = squad.getUnit(i);
            
            Vector3 delta = NumberCodec.obtainPoint();
            delta.setDifference(other.position, this.position);
            
            boolean passed = true;
            if (NumberCodec.dot(delta, this.heading) <= 0)
            {
                if (delta.lengthSquared() > NumberCodec.mul(599302, 599302))
                {
                    passed = false;
                }
            }
            
            NumberCodec.releasePoint(delta);
            
            if (passed)
            {
                bestThreat = score;
                best = other;
            }
        }
        
        return best;
    }

    public final int getBehavior()
    {
        return this.behavior;
    }

    public final int getTactic()
    {
        return this.tactic;
    }
    
    /**
     * True when the assignedMark owns the ball outside behavior 3 and this unit is behind it,
     * relative to its goalDirection, by more than squared distance 387440.
     */
    private boolean isBeatenBy(Unit other)
    {
        if (other != this.assignedMark) return false;
        if (other != this.ball.getOwner()) return false;
        if (other.behavior == 3) return false;

        separation.setDifference(this.position, other.position);
        boolean ok = NumberCodec.dot(other.getGoalDirection(), separation) <= 0;
        if (ok)
        {
            if (separation.lengthSquared() > 387440)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Makes other the ownerMark of a teammate unless a non-selected teammate other than this one
     * already has it. The marker is the non-selected teammate, other than this one, nearest to
     * other, with distance doubled for those behind other.
     */
    private void assignOwnerMark(Unit other)
    {
        Squad squad = GameEngine.getSquad(this);

        for (int i = 0; i < 5; i++)
        {
            Unit u = squad.getUnit(i);
            if (u != this)
            {
                if (u == GameEngine.getSelected()) continue;
                if (u.ownerMark == other) return;
            }
        }

        Unit best = null;
        int closest = 0;
        Vector3 delta = NumberCodec.obtainPoint();

        for (int i = 0; i < 5; i++)
        {
            Unit u = squad.getUnit(i);
            if (u == this || u == GameEngine.getSelected())
            {
                continue;
            }

            delta.setDifference(u.position, other.position);
            int score;

            if (NumberCodec.dot(delta, other.getGoalDirection()) > 0)
            {
                score = delta.lengthSquared();
            }
            else
            {
                score = delta.lengthSquared() << 1;
            }

            if (best == null || score < closest)
            {
                closest = score;
                best = u;
            }
        }

        if (best != null)
        {
            best.ownerMark = other;
        }

        NumberCodec.releasePoint(delta);
    }

    /**
     * Holds modifier 4096 once this unit has stood in front of the owner, within squared distance
     * 262144 and within 45 degrees of the owner's aim, for 200 in a row; any break resets the
     * timer and releases it.
     */
    private void updateChase(Unit target, int time)
    {
        Vector3 diff = NumberCodec.obtainPoint();
        diff.setDifference(target.position, this.position);

        boolean conflict = false;
        if (target == this.ball.getOwner() && diff.lengthSquared() <= 262144)
        {
            diff.normalize();
            int chaseAngle = NumberCodec.dot(diff, target.getGoalDirection());
            conflict = chaseAngle < -46341;
        }

        if (conflict)
        {
            if (this.blockedSince > 0 && time - this.blockedSince >= 200)
            {
                this.applyInput(4096, time, true);
            }
            else if (this.blockedSince == 0)
            {
                this.blockedSince = time;
            }
        }
        else
        {
            this.blockedSince = 0;
            this.applyInput(4096, time, false);
        }

        NumberCodec.releasePoint(diff);
    }

    /**
     * Sets x and z only; pathTarget is reset to the plain target, dropping any detour.
     */
    public final void setTrackTarget(int x, int z)
    {
        this.trackTarget.x = x;
        this.trackTarget.z = z;
        this.pathTarget.copyFrom(this.trackTarget);
    }

    /**
     * Targets a point one unit ahead of followTarget along its goalDirection plus one unit to its
     * side, left or right according to sideSwap.
     */
    private void applyFollowOffset()
    {
        if (this.followTarget != null)
        {
            Vector3 offset = NumberCodec.obtainPoint();
            Vector3 target = NumberCodec.obtainPoint();
            offset.copyFrom(this.followTarget.getGoalDirection());
            offset.scale(1 << 16);
            if (this.sideSwap)
            {
                target.x = offset.z;
                target.z = -offset.x;
            }
            else
            {
                target.x = -offset.z;
                target.z = offset.x;
            }
            
            offset.add(target);
            offset.add(this.followTarget.position);
            this.retarget(offset);
            
            NumberCodec.releasePoint(offset);
            NumberCodec.releasePoint(target);
        }
    }

    public final void setAssignedMark(Unit unit)
    {
        this.assignedMark = unit;
    }

    public final void setOwnerMark(Unit unit)
    {
        this.ownerMark = unit;
    }

    public final Vector3 getTrackTarget()
    {
        return this.trackTarget;
    }
    /**
     * Time to the top of the jump, jumpSpeed / 481689 in time units, set on entering tactic 11 and
     * carried through readState and writeState.
     */
    private int peakTime;
}
