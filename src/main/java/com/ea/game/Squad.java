/*
 * Runs one team's five on-court units and its roster of up to 16 players through a match: it
 * places them at restarts and free throws, picks attacking formation slots or defensive marks
 * every frame, scores opponents for threat and pass safety, handles fouls and substitutions, and
 * saves and loads its state. A single int of flag bits is shared by all methods: bit 0 means in
 * possession, bit 1 means attacking +x, bit 2 means ranks must be recomputed, bit 3 means a set
 * piece is running, bit 4 records a win, bit 5 means keep distance from the ball owner, and bit 6
 * means pressing. addPlayer must create every unit before setup configures them. gainPossession
 * and losePossession switch which branch update() takes each frame, and evaluateSpace should run
 * before getPassRating so that ranks use fresh cone counts.
 */
package com.ea.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Squad
{
  /**
   * Scratch table for handleSetPiece. Row k holds the distances from the k-th non-owner unit to
   * set-piece slots 1 to 4, stored in column slot - 1.
   */
  private int[][] grid = new int[4][4];
  /**
   * Set-piece column chosen for each grid row. handleSetPiece puts row k's unit at lineup entry
   * slotOrder[k] + 1.
   */
  private int[] slotOrder = new int[4];
  private SeasonDatabase owner;
  private Squad opponent;
  /**
   * The five on-court units. setup passes index i to configure, and that is the grid index later
   * read back through getGridIndex.
   */
  private Unit[] units;
  /**
   * Set-piece lineup: entry 0 is the ball owner and entries 1 to 4 are the units assigned to
   * script slots 1 to 4. It is read by the chooser script and by getLineupSlot.
   */
  private Unit[] lineup;
  /**
   * Roster read in setup from data.playerIndices. Only the first data.playerCount entries are
   * filled, so every loop over members stops at playerCount.
   */
  private UnitState[] members;
  /**
   * Set play fetched in handleSetPiece. update() runs it every frame while bit 3 is set.
   */
  private UnitScript chooser;
  private int score;
  private int timeouts;
  private int teamId;
  private SquadData data;
  private int teamFouls;
  /**
   * Stat rows that run parallel to members. Column 10 counts fouls, column 15 receives the rating
   * from updateRatings, and column 17 is compared with the unit's tuning id to find a player's
   * row.
   */
  private int[][] unitStats;
  /**
   * Threat score for each opponent unit, written only by the defensive branch of update while the
   * mirrored ball is at x >= 0.
   */
  private int[] threats;
  /**
   * Distance from own unit j to opponent k, filled during the lazy recompute in getPassRating.
   */
  private int[][] distances;
  /**
   * Pass-safety rank for each unit: 10 minus its hoop-cone count minus the number of opponents
   * that are close to it.
   */
  private int[] ranks;
  /**
   * Number of opponents inside each unit's hoop cone, from evaluateSpace.
   */
  private int[] ranges;
  /**
   * Number of opponents inside the ball owner's pass cone towards each teammate. Entries are
   * written only while a teammate other than that unit holds the ball.
   */
  private int[] reaches;
  /**
   * Formation slot i is filled by units[order[i]]. handleSetPiece reuses the same array for its
   * own unit order.
   */
  private int[] order;
  private int side;
  /**
   * Offence formation currently used. update() copies chosenPlay into it and reassigns roles
   * whenever the two differ.
   */
  private int stance;
  /**
   * Selects the zone defence table. When GameEngine returns none for this mode, the squad falls
   * back to man-to-man marking.
   */
  private int mode;
  private int chosenPlay;
  /**
   * Bit 2 starts set, so the first getPassRating call computes ranks instead of returning zeros.
   */
  private int flags = NumberCodec.setBit(this.flags, 2, true);
  private int target;
  /**
   * Sets both target and lastTarget to -1. A negative target makes the first possession update
   * adopt the current zone and reassign roles.
   */
  private int lastTarget = (this.target = -1);

  /**
   * Allocates fixed-size tables: 5 on-court entries, plus 16 roster rows of 18 stats each. The
   * units themselves come later from addPlayer.
   */
  public Squad()
  {
    this.units = new Unit[5];
    this.lineup = new Unit[5];
    this.members = new UnitState[16];
    this.unitStats = new int[16][18];
    this.threats = new int[5];
    this.distances = new int[5][5];
    this.ranks = new int[5];
    this.ranges = new int[5];
    this.reaches = new int[5];
    this.order = new int[5];

    // Starts with the identity order, so unit i fills formation slot i until reassignRoles swaps
    // entries.
    for (int i = 0; i < 5; i++)
      this.order[i] = i;
  }

  /**
   * Stores the database owner on every call. Only a slot other than -1 creates a unit, and that
   * new unit is attached to the ball.
   */
  public final void addPlayer(SeasonDatabase owner, Ball ball, int slot, int extra)
  {
    this.owner = owner;
    if (slot != -1)
    {
      this.units[slot] = new Unit();
      this.units[slot].attach(ball);
    }
  }

  /**
   * Loads the team's roster and maps its five starters onto the units. Every units[0..4] must
   * already exist, because configure is called on each of them.
   */
  public final void setup(int teamId, int side, Squad opponent)
  {
    this.teamId = teamId;
    this.data = SeasonDatabase.getTeam(teamId);
    this.side = side;
    this.opponent = opponent;

    // Any set piece left over from an earlier match is cancelled.
    this.flags = NumberCodec.setBit(this.flags, 3, false);

    // A single factor, applied through NumberCodec.mul, scales each player's run and sprint
    // speeds.
    int speedScale = 64880;
    for (int slot = 0; slot < this.data.playerCount; slot++)
    {
      UnitState state = SeasonDatabase.readPlayer(this.data.playerIndices[slot]);
      // For team ids 30 and above, roster order is used as the lineup index, so members 0 to 4
      // start and member 0 lands on unit 4.
      if (this.teamId >= 30)
        state.lineupIndex = slot;
      this.members[slot] = state;
      state.teamId = teamId;
      state.runSpeed = NumberCodec.mul(state.runSpeed, speedScale);
      state.sprintSpeed = NumberCodec.mul(state.sprintSpeed, speedScale);
      SeasonDatabase.resetStats(state.id, this.unitStats[slot]);
    }

    // Each starter is placed at unit 4 - lineupIndex, so lineupIndex 4 goes to unit 0 and
    // lineupIndex 0 goes to unit 4. A negative slot means a bench player and is skipped, and the
    // loop stops once five starters are found. Any slot left unset keeps 0 and receives member 0.
    int count = 0;
    int[] order = new int[5];
    for (int i = 0; (i < this.data.playerCount) && (count < 5); i++)
    {
      int slot = 4 - this.members[i].lineupIndex;
      if (slot < 0) {
        continue;
      }
      order[slot] = i;
      count++;
    }

    for (int i = 0; i < 5; i++)
    {
      int slot = order[i];
      this.units[i].configure(i, this.members[slot], this.unitStats[slot], this.side);
    }
  }

  /**
   * Drops the references to the units, the lineup, the owner and the opponent. After this, any
   * method that touches units throws.
   */
  public final void release() {
    this.units = null;
    this.lineup = null;

    this.owner = null;
    this.opponent = null;
  }

  /**
   * Bit 4 records the result. Every roster row then gets its rating recomputed into column 15.
   */
  public final void updateRatings(boolean won) {
    this.flags = NumberCodec.setBit(this.flags, 4, won);

    for (int i = 0; i < this.data.playerCount; i++)
      this.unitStats[i][15] = SeasonDatabase.computeRating(this.unitStats[i]);
  }

  /**
   * The order array is reset only when the squad was not already in possession, so a repeat call
   * keeps the current role order. The focus unit's tile, read using the attack-direction bit,
   * becomes the new target zone.
   */
  public final void gainPossession(Ball ball, Unit focus, int time)
  {
    if (!NumberCodec.hasBit(this.flags, 0))
      for (int i = 0; i < 5; i++)
        this.order[i] = i;
    this.flags = NumberCodec.setBit(this.flags, 0, true);
    if (focus != null)
    {
      this.target = GameEngine.readTile(focus.getPosition().x, focus.getPosition().z, NumberCodec.hasBit(this.flags, 1));
    }

    for (int i = 0; i < 5; i++)
      this.units[i].setBehaviorMode(0, time);
    reassignRoles();
  }

  /**
   * Clearing bit 0 sends update() into its defensive branch. Clearing bit 3 ends any running set
   * play.
   */
  public final void losePossession(int time) {
    this.flags = NumberCodec.setBit(this.flags, 0, false);
    this.flags = NumberCodec.setBit(this.flags, 3, false);

    for (int i = 0; i < 5; i++)
      this.units[i].setBehaviorMode(1, time);
  }

  /**
   * Runs one frame. With possession, it follows the ball's zone, runs or ends the set play, and
   * can hand the ball to unit 0. Without possession, it scores threats and assigns marks by zone
   * or man-to-man. Every unit is updated last in both cases.
   */
  public final void update(Unit controlled, Ball ball, int time, int elapsed, int step)
  {
    int zone;
    if (NumberCodec.hasBit(this.flags, 0))
    {
      Unit ballOwner = ball.getOwner();
      // The attacking logic runs only while the ball is loose or held by this side. When an
      // opponent holds it, only the unit updates below take place.
      if ((ballOwner == null) || (ballOwner.getTeam() == this.side))
      {
        // The zone comes from the owner, or else the last toucher. If neither exists, the stored
        // target is kept.
        zone = this.target;
        if (ball.getOwner() != null)
          zone = GameEngine.readTile(ball.getOwner().getPosition().x, ball.getOwner().getPosition().z, NumberCodec.hasBit(this.flags, 1));
        else if (ball.getLastToucher() != null)
          zone = GameEngine.readTile(ball.getLastToucher().getPosition().x, ball.getLastToucher().getPosition().z, NumberCodec.hasBit(this.flags, 1));
        if (zone != this.lastTarget)
          this.lastTarget = zone;
        // Roles are rebuilt only when the zone changes or no zone has been set yet. During a set
        // piece the script positions the units instead.
        if ((this.lastTarget != this.target) || (this.target < 0)) {
          this.target = this.lastTarget;
          if (!NumberCodec.hasBit(this.flags, 3)) {
            reassignRoles();
          }
        }
        if (NumberCodec.hasBit(this.flags, 3))
        {
          // A false return from runScript ends the play, and formation roles take over again.
          if (!this.chooser.runScript(time, this.lineup)) {
            this.flags = NumberCodec.setBit(this.flags, 3, false);
            reassignRoles();
          }
        }
        else
        {
          // A play chosen from outside takes effect here, on the next frame spent in possession.
          if (this.stance != this.chosenPlay) {
            this.stance = this.chosenPlay;
            reassignRoles();
          }
          // True when the attack-direction bit equals (ball x < 0). Example: a squad attacking +x
          // with the ball at x < 0, held by a unit other than unit 0 whose ballControl is under
          // 70.
          if ((NumberCodec.hasBit(this.flags, 1) == ball.getPosition().x < 0) && (ballOwner != null) && (ballOwner.getGridIndex() != 0)
              && (ballOwner.getTuning().ballControl < 70))
          {
            // Unit 0 tracks the holder. Once within 262144 of it, unit 0 stops in place and takes
            // tactic 7. If the holder is not the user-controlled unit, it is given unit 0 as its
            // receiver and switched to tactic 14.
            Unit controller = this.units[0];
            // Every obtainPoint must be released on all paths. The releasePoint below sits outside the
            // distance test for that reason.
            Vector3 distance = NumberCodec.obtainPoint();
            controller.setTrackTarget(ballOwner.getPosition().x, ballOwner.getPosition().z);
            distance.setDifference(controller.getPosition(), ballOwner.getPosition());
            if (distance.length() <= 262144)
            {
              controller.setTactic(7, time);
              controller.setTrackTarget(controller.getPosition().x, controller.getPosition().z);
              if (ballOwner != controlled) {
                ballOwner.setReceiver(controller);
                ballOwner.applyInput(122877, time, false);
                ballOwner.setTactic(14, time);
              }
            }
            NumberCodec.releasePoint(distance);
          }
        }
      }
    }
    else
    {
      // Everything is worked out in the opponent's frame: when the opponent does not attack +x,
      // the ball and each enemy position are negated, so x >= 0 always means the half the opponent
      // attacks.
      Vector3 ballPos = NumberCodec.pushPoint();

      int flipped = 0;
      ballPos.copyFrom(ball.getPosition());
      ballPos.y = 0;

      if (!this.opponent.attacksPositive())
      {
        flipped = 1;
        ballPos.x = (0 - ballPos.x);
        ballPos.z = (0 - ballPos.z);
      }

      // With the ball in the other half, owner marks are cleared, only the one pooled vector is
      // popped, and threats keep their values from the last frame.
      if (ballPos.x < 0)
      {
        for (int i = 0; i < 5; i++)
          this.units[i].setOwnerMark(null);
        NumberCodec.popPoints(1);
      }
      else
      {
        Vector3 enemyPos = null;
        Vector3 accel = null;

        enemyPos = NumberCodec.pushPoint();

        NumberCodec.pushPoint();

        accel = NumberCodec.pushPoint();

        NumberCodec.pushPoint();
        NumberCodec.pushPoint();
        NumberCodec.pushPoint();


        enemyPos.y = 0;

        // An enemy's threat is 0 in the other half. In the attacking half it gains an
        // offense-based amount plus 196608 when its goal distance is under 499418, and 327680 +
        // (pass rating << 15) when it holds the ball. The total is then shifted right by 16.
        // Example: an owner farther than 499418 with pass rating 4 gets 327680 + 131072 = 458752,
        // which gives a threat of 7.
        for (int i = 0; i < 5; i++)
        {
          this.threats[i] = 0;
          int threat = 0;

          Unit enemy = this.opponent.getUnit(i);
          if (flipped != 0)
          {
            enemyPos.x = (0 - enemy.getPosition().x);
            enemyPos.z = (0 - enemy.getPosition().z);
          }
          else
          {
            enemyPos.x = enemy.getPosition().x;
            enemyPos.z = enemy.getPosition().z;
          }

          if (enemyPos.x >= 0)
          {
            int speed = enemy.getGoalDistance();
            accel.copyFrom(enemy.getVelocity());
            if (flipped != 0)
            {
              accel.x = (0 - accel.x);
              accel.z = (0 - accel.z);
            }

            if (499418 - speed > 0)
            {
              int rating = enemy.getTuning().offense << 16;
              rating = NumberCodec.mul(655, rating);
              threat += rating * 7;
              threat += 196608;
            }

            // Reading the opponent's pass rating may trigger that squad's lazy rank recompute.
            if (ball.getOwner() == enemy)
              threat += 327680 + (this.opponent.getPassRating(i) << 15);
          }
          this.threats[i] = (threat >> 16);
        }

        // release the seven pooled vectors taken in this branch
        NumberCodec.popPoints(7);
      }
      // Pressing (bit 6) turns on only at difficulty 3 or above while this squad trails.
      // isPressing reports it.
      if ((GameEngine.getDifficulty() >= 3) && (this.score < this.opponent.score))
        this.flags = NumberCodec.setBit(this.flags, 6, true);
      else {
        this.flags = NumberCodec.setBit(this.flags, 6, false);
      }
      FrameTable tactic;
      // Zone defence is used when a table exists for this mode. While pressing, it is used only
      // when ball.x > 0 equals this squad's attack direction; otherwise every unit marks its
      // opposite number.
      if (((tactic = GameEngine.getZoneDefence(this.mode)) != null)
          && ((!NumberCodec.hasBit(this.flags, 6)) || (ball.getPosition().x > 0 == attacksPositive())))
      {
        Rect bounds = NumberCodec.obtainRect();

        Vector3 compare = NumberCodec.obtainPoint();
        Vector3 point = NumberCodec.obtainPoint();
        // The reference point is the owner, or else the last toucher, or else the ball itself. The
        // matching tile, read with the opponent's direction, becomes the new target.
        zone = this.target;
        if (ball.getOwner() != null)
        {
          zone = GameEngine.readTile(ball.getOwner().getPosition().x, ball.getOwner().getPosition().z, this.opponent.attacksPositive());
          compare.copyFrom(ball.getOwner().getPosition());
        }
        else if (ball.getLastToucher() != null)
        {
          zone = GameEngine.readTile(ball.getLastToucher().getPosition().x, ball.getLastToucher().getPosition().z, this.opponent.attacksPositive());
          compare.copyFrom(ball.getLastToucher().getPosition());
        }
        else {
          compare.copyFrom(ball.getPosition());
        }
        this.target = zone;
        for (int i = 0; i < 5; i++)
        {
          // Each unit guards a rectangle. Bounds y is compared with z, and the right and far edges
          // are excluded.
          tactic.getBounds(i, zone, this.opponent.attacksPositive(), bounds);
          Unit marked = null;
          int bestWeight = Integer.MAX_VALUE;
          for (int j = 0; j < 5; j++)
          {
            Unit opp = this.opponent.getUnit(j);
            point.copyFrom(opp.getPosition());
            if ((point.x >= bounds.x) && (point.z >= bounds.y) && (point.x < bounds.x + bounds.width) && (point.z < bounds.y + bounds.height))
            {
              // An opponent holding the ball inside the rectangle is marked at once. Otherwise the
              // lowest (speed + distance to the reference point) / 2 wins. With no opponent
              // inside, the mark is null.
              if (opp.isOwner()) {
                marked = opp;
                break;
              }
              point.subtract(compare);
              int weight = opp.getVelocity().length() + point.length();
              weight >>= 1;
              if (weight < bestWeight)
              {
                marked = opp;
                bestWeight = weight;
              }
            }
          }
          this.units[i].setAssignedMark(marked);
        }
        NumberCodec.releaseRect(bounds);
        NumberCodec.releasePoint(compare);
        NumberCodec.releasePoint(point);
      }
      else
      {
        // Man-to-man resets the target zone to 0 and pairs unit i with opponent unit i.
        this.target = 0;
        for (int i = 0; i < 5; i++)
          this.units[i].setAssignedMark(this.opponent.getUnit(i));
      }
    }
    for (int i = 0; i < 5; i++)
      this.units[i].update(controlled, time, elapsed, step);
  }

  /**
   * Returns the unit that puts the ball in play: unit 4 after a line-up, unit 2 for the inbounding
   * side, and null for the side that is not inbounding.
   */
  public final Unit prepareRestart(int period, int time)
  {
    Unit unit0 = this.units[0]; Unit unit1 = this.units[1]; Unit unit2 = this.units[2]; Unit unit3 = this.units[3]; Unit unit4 = this.units[4];
    // Period 0 resets both timeouts (3) and score. Period 2 resets only timeouts. Below 2,
    // bit 1 (attacking +x) is set for side 0; otherwise it is set for side 1.
    if (period == 0) {
      this.timeouts = 3;
      this.score = 0;
    } else if (period == 2) {
      this.timeouts = 3;
    }
    // Team fouls and possession are cleared at every restart.
    this.teamFouls = 0;
    this.flags = NumberCodec.setBit(this.flags, 0, false);
    if (period < 2)
      this.flags = NumberCodec.setBit(this.flags, 1, this.side == 0);
    else {
      this.flags = NumberCodec.setBit(this.flags, 1, this.side == 1);
    }
    // Every unit adopts the new direction, goes to mode 1 and marks its opposite number before
    // positions are set.
    for (int i = 0; i < 5; i++)
    {
      this.units[i].setFlipped(NumberCodec.hasBit(this.flags, 1));
      this.units[i].setBehaviorMode(1, time);
      this.units[i].setAssignedMark(this.opponent.getUnit(i));
    }
    // Period 0 and periods of 4 or more line all five units up at z = -499384, x from 2.0 to
    // 6.0 (mirrored when not attacking +x), and return unit4, the one given state 8.
    Vector3 target; if ((period == 0) || (period >= 4))
    {
      if (NumberCodec.hasBit(this.flags, 1))
      {
        unit0.placeAt(131072, -499384);
        unit1.placeAt(196608, -499384);
        unit2.placeAt(262144, -499384);
        unit3.placeAt(327680, -499384);
        unit4.placeAt(393216, -499384);

        unit0.steerTo(-239704, 65536, true);
        unit1.steerTo(-131072, 131072, true);
        unit2.steerTo(131072, 131072, true);
        unit3.steerTo(131072, -131072, true);
        unit4.steerTo(-39950, -65536, true);
      }
      else
      {
        unit0.placeAt(-131072, -499384);
        unit1.placeAt(-196608, -499384);
        unit2.placeAt(-262144, -499384);
        unit3.placeAt(-327680, -499384);
        unit4.placeAt(-393216, -499384);

        unit0.steerTo(239704, -65536, true);
        unit1.steerTo(65536, 131072, true);
        unit2.steerTo(-65536, -131072, true);
        unit3.steerTo(-65536, 131072, true);
        unit4.steerTo(39950, 65536, true);
      }
      unit0.setBehaviorMode(7, time);
      unit1.setBehaviorMode(7, time);
      unit2.setBehaviorMode(7, time);
      unit3.setBehaviorMode(7, time);
      unit4.setBehaviorMode(8, time);
      unit0.applyInput(32, time, true);
      unit1.applyInput(32, time, true);
      unit2.applyInput(32, time, true);
      unit3.applyInput(32, time, true);
      unit4.applyInput(32, time, true);
      return unit4;
    }

    // Periods 1 and 3 below 4 are not line-ups, so this path uses Difficulty.nextSide to decide
    // which side inbounds.
    target = NumberCodec.obtainPoint();
    // Only the team that inbounds gets an inbounder (unit2) at the restart spot.
    // unit0 stands 3.0 beside it.
    boolean inbounding = this.side == Difficulty.nextSide();
    if (inbounding)
    {
      Difficulty.computeInboundSpot(unit2, target);
      unit2.placeAt(target.x, target.z);
      if (NumberCodec.hasBit(this.flags, 1))
      {
        unit0.placeAt(target.x + 196608, target.z);
        unit1.placeAt(559311, 196608);
        unit3.placeAt(559311, 196608);
        // unit4's z is -262144 plus the random value, so it varies from restart to restart.
        unit4.placeAt(559311, -262144 + NumberCodec.nextRandom(131072));
      }
      else
      {
        unit0.placeAt(target.x - 196608, target.z);
        unit1.placeAt(-559311, 196608);
        unit3.placeAt(-559311, 196608);
        unit4.placeAt(-559311, -262144 + NumberCodec.nextRandom(131072));
      }
    }
    else if (NumberCodec.hasBit(this.flags, 1))
    {
      unit0.placeAt(-131072, 196608);
      unit1.placeAt(-131072, -196608);
      unit2.placeAt(-559311, 196608);
      unit3.placeAt(-559311, -196608);
      unit4.placeAt(-690383, 0);
    }
    else
    {
      unit0.placeAt(131072, 196608);
      unit1.placeAt(131072, -196608);
      unit2.placeAt(559311, 196608);
      unit3.placeAt(559311, -196608);
      unit4.placeAt(690383, 0);
    }

    // The pooled point is released before the states are assigned, so no pooled vector is held
    // after this method returns.
    NumberCodec.releasePoint(target);
    return assignInboundStates(inbounding, time);
  }

  /**
   * Locks all five units into free-throw spots. The shooter's team uses four lane offsets plus the
   * shooter spot, and the other team fills five lane offsets. Every unit is reset, locked and
   * given mode 6, except the shooter, which gets mode 5 and an extra input of 256.
   */
  public final void arrangeFreeThrow(Unit unit, int time) {
    // Offsets are given for the +x direction. Both components are negated when the shooter faces
    // negative.
    int flipped = !unit.isFlipped() ? 1 : 0;

    if (unit.getTeam() == this.side)
    {
      int[][] offsets = {
        { 760217, -183500 }, 
        { 760217, 183500 }, 
        { 393216, -196608 }, 
        { 393216, 196608 } };

      // next counts only the non-shooter units, so the four offsets fill exactly the four other
      // units.
      int next = 0;
      for (int i = 0; i < 5; i++)
      {
        if (this.units[i] == unit)
          continue;
        this.units[i].resetState(time);
        this.units[i].placeAt(offsets[next][0] * (flipped != 0 ? -1 : 1), offsets[next][1] * (flipped != 0 ? -1 : 1));
        this.units[i].applyInput(122877, time, false);
        this.units[i].setLocked(true);
        this.units[i].setBehaviorMode(6, time);
        next++;
      }

      unit.resetState(time);
      unit.placeAt(flipped != 0 ? -526543 : 526543, 0);
      unit.applyInput(122877, time, false);
      unit.setLocked(true);
      unit.applyInput(256, time, true);
      unit.setBehaviorMode(5, time);
    }
    else
    {
      // The other team uses one offset per unit index, with five entries for the five units.
      int[][] offsets = {
        { 838860, -183500 }, 
        { 838860, 183500 }, 
        { 681574, -183500 }, 
        { 412876, -249036 }, 
        { 412876, 249036 } };

      for (int i = 0; i < 5; i++)
      {
        this.units[i].resetState(time);
        this.units[i].placeAt(offsets[i][0] * (flipped != 0 ? -1 : 1), offsets[i][1] * (flipped != 0 ? -1 : 1));
        this.units[i].applyInput(122877, time, false);
        this.units[i].setLocked(true);
        this.units[i].setBehaviorMode(6, time);
      }
    }
  }

  /**
   * The shooter's team goes to mode 0 and the other team to mode 1.
   */
  public final void resumePlay(Unit unit, int time)
  {
    if (unit.getTeam() == this.side)
    {
      for (int i = 0; i < 5; i++)
        this.units[i].setBehaviorMode(0, time);
    }
    else
      for (int i = 0; i < 5; i++)
        this.units[i].setBehaviorMode(1, time);
  }

  /**
   * The inbounder is unit 2 in mode 3, and its teammates go to mode 2. A side that is not
   * inbounding gets mode 1 throughout and no returned unit.
   */
  public final Unit assignInboundStates(boolean inbounding, int time)
  {
    Unit unit0 = this.units[0]; Unit unit1 = this.units[1]; Unit unit2 = this.units[2]; Unit unit3 = this.units[3]; Unit unit4 = this.units[4];
    if (inbounding)
    {
      unit2.setBehaviorMode(3, time);
      unit0.setBehaviorMode(2, time);
      unit1.setBehaviorMode(2, time);
      unit3.setBehaviorMode(2, time);
      unit4.setBehaviorMode(2, time);
      return unit2;
    }
    unit0.setBehaviorMode(1, time);
    unit1.setBehaviorMode(1, time);
    unit2.setBehaviorMode(1, time);
    unit3.setBehaviorMode(1, time);
    unit4.setBehaviorMode(1, time);
    return null;
  }

  public final Unit getPlayer(int i)
  {
    return this.units[i];
  }

  /**
   * Adds a foul to the player whose stats column 17 matches the unit's id, and may bench that
   * player. The return value is the new team foul count when increase is true; otherwise it is 0,
   * and it is also 0 when no roster row matches.
   */
  public final int recordFoul(Unit unit, boolean increase)
  {
    for (int i = 0; i < this.data.playerCount; i++)
    {
      int[] stats;
      if ((stats = this.unitStats[i])[17] == unit.getTuning().id)
      {
        stats[10] += 1;

        // A substitution needs option 2 to be at least 1, and either a sixth foul, or, for a squad
        // other than the selected unit's team, foul trouble at the current difficulty.
        if (((stats[10] >= 6) || ((this.side != GameEngine.getSelected().getTeam()) && (needsSubstitution(stats[10])))) && (Resources.getOption(2) >= 1))
        {
          int best = -1;
          int bestFit = 0;
          int position = unit.getGridIndex();
          int id = unit.getTuning().id;

          // Replacements are sought only if the fouling player is found in a slot. Candidates that
          // have fouled out, are already placed, or are ineligible are skipped.
          if (Difficulty.findSlot((short) id, this.side, true) >= 0) {
            for (int j = 0; j < this.data.playerCount; j++) {
              if (((this.unitStats[j][10] >= 6) && (Resources.getOption(2) >= 1)) || (Difficulty.findSlot((short) this.members[j].id, this.side, true) >= 0) || (!SeasonDatabase.isEligible(this.members[j]))) {
                continue;
              }
              // fit starts at overall. It gains 10 when the candidate's starting slot equals this
              // position, otherwise it loses 15 per position step, and it loses 20 more in foul
              // trouble. Example: overall 70, two positions away and in foul trouble gives 70 - 30
              // - 20 = 20. Since bestFit starts at 0, a fit of 0 or less is never chosen.
              int fit = this.members[j].overall;
              int difference = Math.abs(this.members[j].playingPosition - position);

              if (4 - this.members[j].lineupIndex == position)
                fit += 10;
              else {
                fit -= difference * 15;
              }
              if (needsSubstitution(this.unitStats[j][10])) {
                fit -= 20;
              }
              if (fit > bestFit) {
                bestFit = fit;
                best = j;
              }
            }
            // no bench player qualified
            if (best >= 0) {
              Difficulty.swapSlot((short) position, Difficulty.findReserveSlot((short) this.members[best].id, this.side, true), this.side, true);
            }
          }
        }
        if (increase)
        {
          this.teamFouls += 1; return this.teamFouls;
        }
        return 0;
      }
    }
    return 0;
  }

  /**
   * The foul count that calls for a substitution depends on difficulty: at least 2 at difficulty
   * 0, 3 at 1, 4 at 2, and 5 at 3 only once the timer passes 120000. Above 3, or at any other
   * difficulty, only 6 fouls count.
   */
  private static boolean needsSubstitution(int count)
  {
    int difficulty = GameEngine.getDifficulty();
    if (count >= 6) return true;
    if (difficulty > 3) return false;
    if ((difficulty == 0) && (count >= 2)) return true;
    if ((difficulty == 1) && (count >= 3)) return true;
    if ((difficulty == 2) && (count >= 4)) return true;
    if ((difficulty == 3) && (count > 4) && (Difficulty.getTimer() > 120000)) return true;
    return false;
  }

  /**
   * If the off player is not on the court, the on unit takes the off member's row. That member
   * must exist, or index -1 throws. Otherwise the two units swap info and stats.
   */
  public final void substitute(int off, int on)
  {
    Unit unit = null; Unit offUnit = null;
    // on must be the id of a unit on the court, because unit is dereferenced on both paths below.
    for (int i = 0; i < 5; i++) {
      if (this.units[i].getTuning().id == on)
        unit = this.units[i];
      else if (this.units[i].getTuning().id == off)
        offUnit = this.units[i];
    }
    int[] stats;
    UnitState member;
    if (offUnit == null)
    {
      int memberIndex = -1;
      for (int i = 0; i < this.data.playerCount; i++)
        if (this.members[i].id == off)
        {
          memberIndex = i;
          break;
        }
      unit.configure(unit.getGridIndex(), this.members[memberIndex], this.unitStats[memberIndex], this.side);
    }
    else
    {
      stats = offUnit.getStats();
      member = offUnit.getTuning();
      // Swaps tuning and stats between the two units while each keeps its own grid index. Both
      // animators are then reinitialised so that each unit's looks follow its new player.
      offUnit.configure(offUnit.getGridIndex(), unit.getTuning(), unit.getStats(), this.side);

      unit.configure(unit.getGridIndex(), member, stats, this.side);

      offUnit.initAnimator();
    }
    unit.initAnimator();
  }

  public final void addScore(int points)
  {
    this.score += points;
    // The score is capped at 999. Lower values are not limited.
    if (this.score > 999) this.score = 999;
  }

  /**
   * Returns unit i's rank. While bit 2 is set, the ranks and distances of all five units are
   * recomputed in one pass. Example: with ranges[j] = 2 and three opponents within 219216, the
   * rank is 10 - 2 - 3 = 5.
   */
  public final int getPassRating(int i)
  {
    if (NumberCodec.hasBit(this.flags, 2))
    {

      Vector3 value = NumberCodec.obtainPoint();

      for (int j = 0; j < 5; j++)
      {
        this.ranks[j] = 10;
        Unit unit = this.units[j];
        this.ranks[j] -= this.ranges[j];

        for (int k = 0; k < 5; k++)
        {
          Unit enemy = this.opponent.getUnit(k);
          value.setDifference(unit.getPosition(), enemy.getPosition());
          this.distances[j][k] = value.length();
          if (this.distances[j][k] <= 219216)
          {
            this.ranks[j] -= 1;
          }
        }
      }

      NumberCodec.releasePoint(value);
      // Clearing bit 2 means later calls reuse the ranks until evaluateSpace or load sets the bit
      // again.
      this.flags = NumberCodec.setBit(this.flags, 2, false);
    }
    return this.ranks[i];
  }

  public final int getRange(int i) {
    return this.ranges[i];
  }

  public final int getReach(int i) {
    return this.reaches[i];
  }

  /**
   * ranges come from each unit's hoop cone aimed at a point at x = ±833867 chosen by attack
   * direction. reaches use the owner's pass cone aimed at each teammate. Finally, bit 2 is set so
   * that getPassRating recomputes.
   */
  public final void evaluateSpace()
  {
    Vector3 origin = NumberCodec.obtainPoint();
    origin.set(NumberCodec.hasBit(this.flags, 1) ? 833867 : -833867, 0, 0);
    for (int i = 0; i < 5; i++)
    {
      this.ranges[i] = countInCone(i, this.units[i].getTuning().hoopConeSin, this.units[i].getTuning().hoopConeCos, origin);
      Unit subject = this.units[i].getBall().getOwner();
      // reaches[i] is left unchanged while the ball is loose, held by unit i itself, or held by an
      // opponent.
      if ((subject != null) && (subject != this.units[i]) && (subject.getTeam() == this.side))
      {
        this.reaches[i] = countInCone(subject.getGridIndex(), subject.getTuning().passConeSin, subject.getTuning().passConeCos, this.units[i].getPosition());
      }
    }
    NumberCodec.releasePoint(origin);

    this.flags = NumberCodec.setBit(this.flags, 2, true);
  }

  public final void notifyPlayers(int time, int step)
  {
    for (int i = 0; i < 5; i++)
      this.units[i].advance(GameEngine.getSelected(), time, step);
  }

  // Counts opponents inside the cone from a player towards origin, bounded by the distance to origin.
  private int countInCone(int slot, int sin, int cos, Vector3 origin)
  {
    // Six pooled vectors are pushed here, and the same six are popped before returning.
    Vector3 vector = NumberCodec.pushPoint();
    Vector3 edge = NumberCodec.pushPoint();
    Vector3 offsets = NumberCodec.pushPoint();
    Vector3 base = NumberCodec.pushPoint();

    int count = 0;

    vector.setDifference(origin, this.units[slot].getPosition());
    vector.y = 0;
    int d = vector.length();

    base.set(this.units[slot].getPosition().x, 0, this.units[slot].getPosition().z);
    // The direction towards origin is rotated by +angle into offsets and by -angle into edge,
    // using the given sine and cosine. Each edge is then turned a quarter turn towards the inside
    // of the wedge, so it serves as an inward normal.
    int r1 = NumberCodec.mul(vector.x, cos);
    int r2 = NumberCodec.mul(vector.x, sin);
    int r3 = NumberCodec.mul(vector.z, cos);
    int r4 = NumberCodec.mul(vector.z, sin);

    offsets.x = (r1 - r4);
    offsets.z = (r2 + r3);
    edge.x = (r1 + r4);
    edge.z = (r3 - r2);

    Vector3 predicted = NumberCodec.pushPoint();
    Vector3 tmpPoint = NumberCodec.pushPoint();

    tmpPoint.x = offsets.z;
    tmpPoint.z = (0 - offsets.x);
    offsets.copyFrom(tmpPoint);
    tmpPoint.x = (0 - edge.z);
    tmpPoint.z = edge.x;
    edge.copyFrom(tmpPoint);

    for (int i = 0; i < 5; i++)
    {
      Unit opp = this.opponent.getUnit(i);
      predicted.x = (opp.getPosition().x - base.x);
      predicted.z = (opp.getPosition().z - base.z);

      // An opponent counts only if it lies on the inner side of both edges and is no farther from
      // the unit than origin is.
      if ((NumberCodec.dot(offsets, predicted) < 0) || (NumberCodec.dot(edge, predicted) < 0) || (predicted.length() > d)) continue;
      count++;
    }

    NumberCodec.popPoints(6);

    return count;
  }

  /**
   * Gives the formation slot whose zone equals the current target to the unit holding or last
   * touching the ball, when that unit is on this side. The holder swaps slots with whichever unit
   * held that slot. Example: with the identity order and unit 3 holding the ball, if slot 1 is the
   * first whose zone is the target, order becomes 0,3,2,1,4.
   */
  private void reassignRoles()
  {
    Vector3 oldTarget = NumberCodec.obtainPoint();
    Unit leader = this.units[0];
    Unit subject = leader.getBall().getOwner();
    if (subject == null) {
      subject = leader.getBall().getLastToucher();
    }
    if (subject != null)
    {
      oldTarget.copyFrom(subject.getPosition());

      if (subject.getTeam() == this.side) {
        int holder = subject.getGridIndex();
        int holderSlot = 0;
        FrameTable play = GameEngine.getOffenceFormation(this.stance);

        for (int i = 0; i < 5; i++) {
          if (this.order[i] != holder) continue;
          holderSlot = i;
          break;
        }

        for (int i = 0; i < 5; i++)
        {
          // Only the first slot whose zone matches is used. If no slot matches, order stays as it
          // is.
          int zone = play.getZone(i, this.target);
          if (zone == this.target)
          {
            if (i != holderSlot)
            {
              int swap = this.order[i];
              this.order[i] = this.order[holderSlot];
              this.order[holderSlot] = swap;
            }
            break;
          }
        }
      }
    }

    // Every unit is told its slot, even when no swap happened.
    for (int i = 0; i < 5; i++)
    {
      this.units[this.order[i]].setFormationSlot(i);
    }

    NumberCodec.releasePoint(oldTarget);
  }

  /**
   * Writes the anchor for a formation slot into position. Attacking uses the offence table,
   * mirrored by this squad's direction. Defending uses the zone table, mirrored by the opponent's
   * direction. With no zone table, position is left unchanged.
   */
  public final void getFormationPosition(int slot, Vector3 position, boolean attacking)
  {
    if (attacking)
    {
      Ball ball = GameEngine.getBall();
      FrameTable play = GameEngine.getOffenceFormation(this.stance);
      play.getAnchor(slot, this.target, position);
      if (!attacksPositive())
        position.x = (0 - position.x);
      if ((NumberCodec.hasBit(this.flags, 5)) && (ball.getOwner() != null))
      {
        Unit ballOwner = ball.getOwner();
        Vector3 offset = NumberCodec.obtainPoint();
        offset.setDifference(position, ballOwner.getPosition());
        // With keep-distance bit 5 set, a position within 479409 of the owner (a squared length
        // below 3506972) is pushed out to exactly 479409 from the owner.
        if (offset.lengthSquared() < 3506972)
        {
          offset.normalize();
          offset.scale(479409);
          position.setSum(offset, ballOwner.getPosition());
        }
        NumberCodec.releasePoint(offset);
      }

    }
    else if (GameEngine.getZoneDefence(this.mode) != null)
    {
      GameEngine.getZoneDefence(this.mode).getAnchor(slot, this.target, position);
      if (!this.opponent.attacksPositive())
        position.x = (0 - position.x);
    }
  }

  /**
   * Returns 0 whenever this squad is not in possession.
   */
  public final int getInstruction(int slot) {
    if (NumberCodec.hasBit(this.flags, 0))
      return GameEngine.getOffenceFormation(this.stance).getInstruction(slot, this.target);
    return 0;
  }

  /**
   * Call 0 sends input 128 to the ball owner and ends any set piece. Call 1 turns on keep-distance
   * and ends any set piece. Any other call starts a set play, using play 4 for call 2 and the
   * current stance otherwise, but only while in possession with the ball held.
   */
  public final void handleSetPiece(int call, Ball ball, int time)
  {
    if (call == 0)
    {
      if (ball.getOwner() != null)
      {
        ball.getOwner().applyInput(128, time, true);
      }

      this.flags = NumberCodec.setBit(this.flags, 3, false);
    }
    else if (call == 1)
    {
      this.flags = NumberCodec.setBit(this.flags, 5, true);

      this.flags = NumberCodec.setBit(this.flags, 3, false);
    }
    else
    {
      int play;
      if (call == 2) {
        play = 4;
      }
      else
      {
        play = this.stance;
      }
      if ((NumberCodec.hasBit(this.flags, 0)) && (ball.getOwner() != null))
      {
        int filled = 0;
        Vector3 slotPos = null;
        slotPos = NumberCodec.obtainPoint();

        this.chooser = GameEngine.getSetPlay(play);
        this.chooser.reset();
        // order[0] is the ball owner. order[1..4] are the other units in index order. grid rows
        // hold their distances to set-piece slots 1 to 4.
        this.order[0] = ball.getOwner().getGridIndex();
        for (int i = 0; i < 5; i++) {
          if (i == this.order[0]) {
            continue;
          }
          int best = Integer.MAX_VALUE;
          for (int slot = 1; slot < 5; slot++)
          {
            // Slot points come from the script for the +x direction and are mirrored when this
            // squad attacks -x.
            this.chooser.fillPoint(slot, slotPos);

            if (!attacksPositive()) {
              slotPos.x = (0 - slotPos.x);
            }
            slotPos.subtract(this.units[i].getPosition());
            this.grid[filled][(slot - 1)] = slotPos.length();
            if (this.grid[filled][(slot - 1)] >= best)
              continue;
            // Records the nearest slot, as its grid column (slot - 1). The duplicate pass below
            // resolves slots claimed twice.
            this.slotOrder[filled] = (slot - 1);
            best = this.grid[filled][(slot - 1)];
          }

          filled++;
          this.order[filled] = i;
        }

        // For each pair claiming the same slot, the farther one moves to its nearest slot that no
        // unit claims. A moved unit never shares again, so one pass leaves all slots distinct.
        for (int first = 0; first < 3; first++)
        {
          for (int second = first + 1; second < 4; second++)
          {
            if (this.slotOrder[first] != this.slotOrder[second])
            {
              continue;
            }
            // Of the two units sharing a slot, the farther one moves, and on a tie the second one
            // moves. It may move only to a slot that no unit claims and that is no nearer than its
            // current claim. If no such slot exists, it keeps its claim.
            int pick = second;
            int bestValue = Integer.MAX_VALUE;
            if (this.grid[first][this.slotOrder[first]] > this.grid[second][this.slotOrder[second]])
            {
              pick = first;
            }
            int bestSlot = this.slotOrder[pick];
            for (int k = 0; k < 4; k++)
            {
              if (this.slotOrder[0] == k || this.slotOrder[1] == k || this.slotOrder[2] == k || this.slotOrder[3] == k) {
                continue;
              }
              if ((this.grid[pick][k] >= bestValue) || (this.grid[pick][k] < this.grid[pick][this.slotOrder[pick]])) {
                continue;
              }
              bestValue = this.grid[pick][k];
              bestSlot = k;
            }
            this.slotOrder[pick] = bestSlot;
          }
        }

        NumberCodec.releasePoint(slotPos);

        // Setting bit 3 makes update() run the script each frame and suspends formation role
        // changes.
        this.flags = NumberCodec.setBit(this.flags, 3, true);
        this.lineup[0] = this.units[this.order[0]];
        for (int i = 1; i < 5; i++)
          this.lineup[this.slotOrder[(i - 1)] + 1] = this.units[this.order[i]];
      }
    }
  }

  /**
   * Returns UnitScript's classification of the unit at this lineup slot, with a point written into
   * position.
   */
  public final int locateSetPieceSlot(int slot, Vector3 position) {
    return UnitScript.classifyMode(this.lineup[slot], slot, position);
  }

  public final int getLineupSlot(Unit subject)
  {
    for (int i = 0; i < 5; i++)
    {
      if (this.lineup[i] == subject)
        return i;
    }
    return -1;
  }

  /**
   * Returns the first lineup slot classified as 1 or 2. It returns -1 when no set piece is running
   * or no slot qualifies.
   */
  public final int findSetPieceReceiver()
  {
    if (isSetPieceActive())
    {
      int slot = -1;
      Vector3 value = NumberCodec.obtainPoint();

      for (int i = 0; i < 5; i++)
      {
        int method = locateSetPieceSlot(i, value);
        if ((method == 2) || (method == 1))
        {
          slot = i;
          break;
        }
      }
      NumberCodec.releasePoint(value);
      return slot;
    }
    return -1;
  }

  /**
   * Reads fields in exactly the order save() writes them. The two header ints are skipped without
   * checking. The units must already hold players, since each one loads into an existing Unit.
   */
  public final void load(DataInputStream ds)
    throws IOException
  {
    ds.readInt();
    ds.readInt();
    for (int i = 0; i < 5; i++)
      this.units[i].readState(ds);
    for (int i = 0; i < 16; i++)
      SeasonDatabase.readStats(this.unitStats[i], ds);
    this.score = ds.readInt();
    this.timeouts = ds.readInt();
    this.teamId = ds.readInt();
    this.side = ds.readInt();
    this.teamFouls = ds.readInt();
    this.flags = ds.readInt();
    this.target = ds.readInt();
    this.lastTarget = ds.readInt();
    this.stance = ds.readByte();
    this.mode = ds.readByte();
    this.chosenPlay = ds.readByte();
    for (int i = 0; i < 5; i++)
      this.order[i] = ds.readInt();
    // A unit whose saved id differs from its current player is reconfigured with the roster member
    // of that id. An id missing from the roster leaves index -1, which throws.
    for (int i = 0; i < 5; i++)
    {
      int unitId = ds.readInt();
      if (this.units[i].getTuning().id == unitId)
      {
        continue;
      }
      int memberIndex = -1;
      for (int j = 0; j < this.data.playerCount; j++) {
        if (this.members[j].id != unitId)
          continue;
        memberIndex = j;
        break;
      }

      this.units[i].configure(this.units[i].getGridIndex(), this.members[memberIndex], this.unitStats[memberIndex], this.side);
    }
    // Forces a rank recompute, because ranks and distances are not part of the saved data.
    this.flags = NumberCodec.setBit(this.flags, 2, true);
  }

  public final void save(DataOutputStream os) throws IOException
  {
    // These two header values are written first, and load reads and discards them.
    os.writeInt(-1430580684);
    os.writeInt(13);
    for (int i = 0; i < 5; i++)
      this.units[i].writeState(os);
    for (int i = 0; i < 16; i++)
      SeasonDatabase.writeStats(this.unitStats[i], os);
    os.writeInt(this.score);
    os.writeInt(this.timeouts);
    os.writeInt(this.teamId);
    os.writeInt(this.side);
    os.writeInt(this.teamFouls);
    os.writeInt(this.flags);
    os.writeInt(this.target);
    os.writeInt(this.lastTarget);
    // Stance, mode and chosen play are written as single bytes, so only values from -128 to 127 survive
    // the round trip.
    os.writeByte((byte) this.stance);
    os.writeByte((byte) this.mode);
    os.writeByte((byte) this.chosenPlay);
    for (int i = 0; i < 5; i++)
      os.writeInt(this.order[i]);
    // Player ids come last so that load can restore each unit's roster member after its stats.
    for (int i = 0; i < 5; i++)
      os.writeInt(this.units[i].getTuning().id);
  }

  /**
   * Returns null when no roster member has this id.
   */
  public final UnitState findMember(int id) {
    for (int i = 0; i < this.data.playerCount; i++) {
      if (this.members[i].id != id)
        continue;
      return this.members[i];
    }
    return null;
  }

  /**
   * ids must hold at least 5 entries.
   */
  public final void getLineupIds(short[] ids) {
    for (int i = 0; i < 5; i++)
      ids[i] = (short) this.units[i].getTuning().id;
  }

  /**
   * Lists roster members not on court, in roster order, then pads with -1 up to 11 entries.
   */
  public final void getBenchIds(short[] ids) {
    int index = 0;
    for (int i = 0; i < this.data.playerCount; i++)
    {
      boolean absent = true;
      for (int j = 0; j < 5; j++)
      {
        Unit unit = this.units[j];
        if (unit.getTuning().id != this.members[i].id) {
          continue;
        }
        absent = false;
        break;
      }
      if (!absent) {
        continue;
      }
      ids[(index++)] = (short) this.members[i].id;
    }

    while (index < 11)
      ids[(index++)] = -1;
  }

  public final boolean attacksPositive() {
    return NumberCodec.hasBit(this.flags, 1);
  }

  public final int getScore() {
    return this.score;
  }

  public final Unit getUnit(int i) {
    return this.units[i];
  }

  public final UnitState getMember(int i) {
    return this.members[i];
  }

  /**
   * Copies all 18 stats of row i into the caller's array and returns that array.
   */
  public final int[] copyStats(int i, int[] stats) {
    System.arraycopy(this.unitStats[i], 0, stats, 0, 18);
    return stats;
  }

  /**
   * Returns the live table, so changes made by callers affect this squad's stats and saves.
   */
  public final int[][] getStats() {
    return this.unitStats;
  }

  public final int getTeamId() {
    return this.teamId;
  }

  public final boolean isSetPieceActive() {
    return NumberCodec.hasBit(this.flags, 3);
  }

  public final int getStance() {
    return this.stance;
  }

  public final int getChosenPlay() {
    return this.chosenPlay;
  }

  public final int getMode() {
    return this.mode;
  }

  public final void setChosenPlay(int chosenPlay) {
    this.chosenPlay = chosenPlay;
  }

  public final void setMode(int mode) {
    this.mode = mode;
  }

  /**
   * Reads the value stored by the most recent defensive update that ran with the ball in the
   * opponent's attacking half.
   */
  public final int getThreat(int i) {
    return this.threats[i];
  }

  public final int getSide() {
    return this.side;
  }

  public final int getTimeouts() {
    return this.timeouts;
  }

  /**
   * Subtracts one timeout only when called is true. The count has no lower bound here.
   */
  public final void useTimeout(boolean called)
  {
    if (called)
      this.timeouts -= 1;
  }

  public final int getTeamFouls() {
    return this.teamFouls;
  }

  public final SquadData getData() {
    return this.data;
  }

  /**
   * Clears the keep-distance bit that handleSetPiece turns on with call 1.
   */
  public final void clearKeepDistance() {
    this.flags = NumberCodec.setBit(this.flags, 5, false);
  }

  public final boolean isPressing() {
    return NumberCodec.hasBit(this.flags, 6);
  }
}
