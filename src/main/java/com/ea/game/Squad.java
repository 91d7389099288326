package com.ea.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Squad
{
  private int[][] grid = new int[4][4];
  private int[] slotOrder = new int[4];
  private SeasonDatabase owner;
  private Squad opponent;
  private Unit[] units;
  private Unit[] lineup;
  private UnitState[] members;
  private UnitScript chooser;
  private int score;
  private int remaining;
  private int teamId;
  private SquadData data;
  private int counter;
  private int[][] unitStats;
  private int[] threats;
  private int[][] distances;
  private int[] ranks;
  private int[] ranges;
  private int[] reaches;
  private int[] order;
  private int side;
  private int stance;
  private int mode;
  private int rating;
  /**
   * Bit 2 marks the pass ranks as stale, so the first getPassRating call computes them instead of
   * returning zeros.
   */
  private int flags = NumberCodec.setBit(this.flags, 2, true);
  private int target;
  /**
   * Both target and lastTarget start at -1, meaning no zone. update() treats a negative target as
   * changed and reassigns roles.
   */
  private int lastTarget = (this.target = -1);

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

    for (int i = 0; i < 5; i++)
      this.order[i] = i;
  }

  public final void addPlayer(SeasonDatabase owner, Ball ball, int slot, int extra)
  {
    this.owner = owner;
    if (slot != -1)
    {
      this.units[slot] = new Unit();
      this.units[slot].attach(ball);
    }
  }

  public final void setup(int teamId, int side, Squad opponent)
  {
    this.teamId = teamId;
    this.data = SeasonDatabase.getTeam(teamId);
    this.side = side;
    this.opponent = opponent;

    this.flags = NumberCodec.setBit(this.flags, 3, false);

    // The fixed-point scale applied to both speeds. For example, Util.mul(x, 64880) gives about
    // 0.99 of x when 65536 stands for 1.0.
    int fillValue = 64880;
    for (int slot = 0; slot < this.data.playerCount; slot++)
    {
      UnitState state = SeasonDatabase.readPlayer(this.data.playerIndices[slot]);
      // For teamId 30 and above, each member's lineupIndex becomes its list position. Only the
      // first five members (0 to 4) then land in slots 4 down to 0.
      if (this.teamId >= 30)
        state.teamIndex = slot;
      this.members[slot] = state;
      state.jerseyNum = teamId;
      state.servePow = NumberCodec.mul(state.servePow, fillValue);
      state.serveSpd = NumberCodec.mul(state.serveSpd, fillValue);
      SeasonDatabase.resetStats(state.id, this.unitStats[slot]);
    }

    Squad self = this;
    int count = 0;
    int[] order = new int[5];
    for (int i = 0; (i < self.data.playerCount) && (count < 5); i++)
    {
      // Slot 4 takes lineupIndex 0 and slot 0 takes lineupIndex 4. Members whose lineupIndex is
      // above 4 give a negative slot and are skipped. Slots that no member fills keep member 0,
      // the default value of the new array.
      int slot = 4 - self.members[i].teamIndex;
      if (slot < 0) {
        continue;
      }
      order[slot] = i;
      count++;
    }

    // Relies on addPlayer having created all five units first. An empty slot throws here.
    for (int i = 0; i < 5; i++)
    {
      int slot = order[i];
      self.units[i].configure(i, self.members[slot], self.unitStats[slot], self.side);
    }
  }

  public final void release() {
    this.units = null;
    this.lineup = null;

    this.owner = null;
    this.opponent = null;
  }

  public final void updateRatings(boolean refresh) {
    this.flags = NumberCodec.setBit(this.flags, 4, refresh);

    for (int i = 0; i < this.data.playerCount; i++)
      this.unitStats[i][15] = SeasonDatabase.computeRating(this.unitStats[i]);
  }

  /**
   * Bit 0 records possession. The role order is reset to identity only on a real change of
   * possession, not on repeated calls while the team already has the ball.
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

  public final void losePossession(int phase) {
    this.flags = NumberCodec.setBit(this.flags, 0, false);
    this.flags = NumberCodec.setBit(this.flags, 3, false);

    for (int i = 0; i < 5; i++)
      this.units[i].setBehaviorMode(1, phase);
  }

  public final void update(Unit unit, Ball ball, int direction, int otherSide, int tickFlag)
  {
    int zone;
    if (NumberCodec.hasBit(this.flags, 0))
    {
      Unit ballOwner = ball.getOwner();
      if ((ballOwner == null) || (ballOwner.getTeam() == this.side))
      {
        zone = this.target;
        if (ball.getOwner() != null)
          zone = GameEngine.readTile(ball.getOwner().getPosition().x, ball.getOwner().getPosition().z, NumberCodec.hasBit(this.flags, 1));
        else if (ball.getTarget() != null)
          zone = GameEngine.readTile(ball.getTarget().getPosition().x, ball.getTarget().getPosition().z, NumberCodec.hasBit(this.flags, 1));
        if (zone != this.lastTarget)
          this.lastTarget = zone;
        // A negative target always triggers a refresh, so the first update after the -1 start
        // assigns roles. While a set piece runs (bit 3), the roles stay as the chooser set them.
        if ((this.lastTarget != this.target) || (this.target < 0)) {
          this.target = this.lastTarget;
          if (!NumberCodec.hasBit(this.flags, 3)) {
            reassignRoles();
          }
        }
        if (NumberCodec.hasBit(this.flags, 3))
        {
          // When the chooser reports that the set piece has finished, bit 3 is cleared and normal
          // roles are rebuilt at once.
          if (!this.chooser.runScript(direction, this.lineup)) {
            this.flags = NumberCodec.setBit(this.flags, 3, false);
            reassignRoles();
          }
        }
        else
        {
          if (this.stance != this.rating) {
            this.stance = this.rating;
            reassignRoles();
          }
          // Unit 0 only challenges in the half selected by bit 1, when the owner is not in slot 0
          // and has ballControl below 70. Its range is 262144, which is 4.0 in 16.16 units.
          if ((NumberCodec.hasBit(this.flags, 1) == ball.getPosition().x < 0) && (ballOwner != null) && (ballOwner.getGridIndex() != 0)
              && (ballOwner.getTuning().vally < 70))
          {
            Unit controller = this.units[0];
            // Every allocVector must be freed on all paths. The freeVector below sits outside the
            // distance test for that reason.
            Vector3 distance = NumberCodec.obtainPoint();
            controller.setTrackTarget(ballOwner.getPosition().x, ballOwner.getPosition().z);
            distance.setDifference(controller.getPosition(), ballOwner.getPosition());
            if (distance.length() <= 262144)
            {
              controller.setTactic(7, direction);
              controller.setTrackTarget(controller.getPosition().x, controller.getPosition().z);
              if (ballOwner != unit) {
                ballOwner.setReceiver(controller);
                ballOwner.applyInput(122877, direction, false);
                ballOwner.setTactic(14, direction);
              }
            }
            NumberCodec.releasePoint(distance);
          }
        }
      }
    }
    else
    {
      Squad friends = this;
      Ball ball_temp = ball;

      Squad enemies = this;
      Vector3 direction_vec = NumberCodec.pushPoint();

      int flipped = 0;
      direction_vec.copyFrom(ball_temp.getPosition());
      direction_vec.y = 0;

      // Positions are mirrored so the checks below can always assume the opponent attacks toward
      // +x.
      if (!enemies.opponent.attacksPositive())
      {
        flipped = 1;
        direction_vec.x = (0 - direction_vec.x);
        direction_vec.z = (0 - direction_vec.z);
      }

      if (direction_vec.x < 0)
      {
        for (int i = 0; i < 5; i++)
          friends.units[i].setOwnerMark(null);
        // Only one vector was pushed on this path, so exactly one is popped.
        NumberCodec.popPoints(1);
      }
      else
      {
        Vector3 enemy_vec = null;
        Vector3 position = null;

        enemy_vec = NumberCodec.pushPoint();

        NumberCodec.pushPoint();

        position = NumberCodec.pushPoint();

        NumberCodec.pushPoint();
        NumberCodec.pushPoint();
        NumberCodec.pushPoint();

        int[][] predictH = { { 0, 0 }, { 0, 0 }, { 0, 0 } };

        enemy_vec.y = 0;

        for (int i = 0; i < 5; i++)
        {
          friends.threats[i] = 0;
          int threat = 0;

          Unit enemy = friends.opponent.getUnit(i);
          if (flipped != 0)
          {
            enemy_vec.x = (0 - enemy.getPosition().x);
            enemy_vec.z = (0 - enemy.getPosition().z);
          }
          else
          {
            enemy_vec.x = enemy.getPosition().x;
            enemy_vec.z = enemy.getPosition().z;
          }

          if (enemy_vec.x >= 0)
          {
            int timer = enemy.getGoalDistance();
            position.copyFrom(enemy.getVelocity());
            if (flipped != 0)
            {
              position.x = (0 - position.x);
              position.z = (0 - position.z);
            }

            // The rating is scaled as 655/65536, about 0.01 of attackRating, then times 7, plus
            // 3.0. For example, attackRating 80 gives about 5.6 + 3, so the stored threat is 8
            // after >> 16.
            if (499418 - timer > 0)
            {
              int range = enemy.getTuning().backPow << 16;
              range = NumberCodec.mul(655, range);
              threat += range * 7;
              threat += 196608;
            }

            if (ball_temp.getOwner() == enemy)
              threat += 327680 + (friends.opponent.getPassRating(i) << 15);
          }
          friends.threats[i] = (threat >> 16);
        }

        // release the seven pooled vectors taken in this branch
        NumberCodec.popPoints(7);
      }
      // Bit 6 (pressing) is set only at difficulty 3 or higher while trailing. While pressing,
      // tactic marking is used only when the ball is in this team's attacking half.
      if ((GameEngine.getDifficulty() >= 3) && (this.score < this.opponent.score))
        this.flags = NumberCodec.setBit(this.flags, 6, true);
      else {
        this.flags = NumberCodec.setBit(this.flags, 6, false);
      }
      FrameTable tactic;
      if (((tactic = GameEngine.getKeeperSprite(this.mode)) != null)
          && ((!NumberCodec.hasBit(this.flags, 6)) || (ball.getPosition().x > 0 == attacksPositive())))
      {
        Rect bounds = NumberCodec.obtainRect();

        Vector3 compare = NumberCodec.obtainPoint();
        Vector3 point = NumberCodec.obtainPoint();
        zone = this.target;
        if (ball.getOwner() != null)
        {
          zone = GameEngine.readTile(ball.getOwner().getPosition().x, ball.getOwner().getPosition().z, this.opponent.attacksPositive());
          compare.copyFrom(ball.getOwner().getPosition());
        }
        else if (ball.getTarget() != null)
        {
          zone = GameEngine.readTile(ball.getTarget().getPosition().x, ball.getTarget().getPosition().z, this.opponent.attacksPositive());
          compare.copyFrom(ball.getTarget().getPosition());
        }
        else {
          compare.copyFrom(ball.getPosition());
        }
        this.target = zone;
        for (int i = 0; i < 5; i++)
        {
          tactic.getBounds(i, zone, this.opponent.attacksPositive(), bounds);
          Unit marked = null;
          // Starts at the int maximum so the first opponent inside the bounds always wins. A
          // priority target takes precedence over any weight.
          int check = 2147483647;
          for (int j = 0; j < 5; j++)
          {
            Unit opp = this.opponent.getUnit(j);
            point.copyFrom(opp.getPosition());
            if ((point.x >= bounds.x) && (point.z >= bounds.y) && (point.x < bounds.x + bounds.width) && (point.z < bounds.y + bounds.height))
            {
              if (opp.isOwner()) {
                marked = opp;
                break;
              }
              point.subtract(compare);
              int weight = opp.getVelocity().length() + point.length();
              // The weight is the mean of the opponent's speed and its distance to the reference
              // point.
              weight >>= 1;
              if (weight < check)
              {
                marked = opp;
                check = weight;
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
        // Without a usable tactic, each unit falls back to marking the opponent in the same slot.
        this.target = 0;
        for (int i = 0; i < 5; i++)
          this.units[i].setAssignedMark(this.opponent.getUnit(i));
      }
    }
    for (int i = 0; i < 5; i++)
      this.units[i].update(unit, direction, otherSide, tickFlag);
  }

  public final Unit prepareRestart(int formation, int otherSide)
  {
    Unit unit0 = this.units[0]; Unit unit1 = this.units[1]; Unit unit2 = this.units[2]; Unit unit3 = this.units[3]; Unit unit4 = this.units[4];
    // Formation 0 resets both remaining (3) and score. Formation 2 resets only remaining. Below 2,
    // bit 1 (attacking +x) is set for side 0; otherwise it is set for side 1.
    if (formation == 0) {
      this.remaining = 3;
      this.score = 0;
    } else if (formation == 2) {
      this.remaining = 3;
    }
    this.counter = 0;
    this.flags = NumberCodec.setBit(this.flags, 0, false);
    if (formation < 2)
      this.flags = NumberCodec.setBit(this.flags, 1, this.side == 0);
    else {
      this.flags = NumberCodec.setBit(this.flags, 1, this.side == 1);
    }
    for (int i = 0; i < 5; i++)
    {
      this.units[i].setFlipped(NumberCodec.hasBit(this.flags, 1));
      this.units[i].setBehaviorMode(1, otherSide);
      this.units[i].setAssignedMark(this.opponent.getUnit(i));
    }
    // Formation 0 and formations of 4 or more line all five units up at z = -499384, x from 2.0 to
    // 6.0 (mirrored when not attacking +x), and return unit4, the one given state 8.
    Vector3 target; if ((formation == 0) || (formation >= 4))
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
      unit0.setBehaviorMode(7, otherSide);
      unit1.setBehaviorMode(7, otherSide);
      unit2.setBehaviorMode(7, otherSide);
      unit3.setBehaviorMode(7, otherSide);
      unit4.setBehaviorMode(8, otherSide);
      unit0.applyInput(32, otherSide, true);
      unit1.applyInput(32, otherSide, true);
      unit2.applyInput(32, otherSide, true);
      unit3.applyInput(32, otherSide, true);
      unit4.applyInput(32, otherSide, true);
      return unit4;
    }

    target = NumberCodec.obtainPoint();
    // Only the team on the attacking side gets a kick-off taker (unit2) at the start position.
    // unit0 stands 3.0 beside it.
    boolean attackingHalf = this.side == Difficulty.nextSide();
    if (attackingHalf)
    {
      Difficulty.computeVelocity(unit2, target);
      unit2.placeAt(target.x, target.z);
      if (NumberCodec.hasBit(this.flags, 1))
      {
        unit0.placeAt(target.x + 196608, target.z);
        unit1.placeAt(559311, 196608);
        unit3.placeAt(559311, 196608);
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

    NumberCodec.releasePoint(target);
    return assignKickOffStates(attackingHalf, otherSide);
  }

  public final void arrangeFreeKick(Unit unit, int otherSide) {
    // Offsets are given for the +x direction. Both components are negated when the kicker faces
    // negative.
    int flipped = !unit.isFlipped() ? 1 : 0;

    if (unit.getTeam() == this.side)
    {
      int[][] offsets = {
        { 760217, -183500 }, 
        { 760217, 183500 }, 
        { 393216, -196608 }, 
        { 393216, 196608 } };

      // next counts only the non-kicker units, so the four offsets fill exactly the four other
      // units.
      int next = 0;
      for (int i = 0; i < 5; i++)
      {
        if (this.units[i] == unit)
          continue;
        this.units[i].resetState(otherSide);
        this.units[i].placeAt(offsets[next][0] * (flipped != 0 ? -1 : 1), offsets[next][1] * (flipped != 0 ? -1 : 1));
        this.units[i].applyInput(122877, otherSide, false);
        this.units[i].setLocked(true);
        this.units[i].setBehaviorMode(6, otherSide);
        next++;
      }

      unit.resetState(otherSide);
      unit.placeAt(flipped != 0 ? -526543 : 526543, 0);
      unit.applyInput(122877, otherSide, false);
      unit.setLocked(true);
      unit.applyInput(256, otherSide, true);
      unit.setBehaviorMode(5, otherSide);
    }
    else
    {
      int[][] offsets = {
        { 838860, -183500 }, 
        { 838860, 183500 }, 
        { 681574, -183500 }, 
        { 412876, -249036 }, 
        { 412876, 249036 } };

      for (int i = 0; i < 5; i++)
      {
        this.units[i].resetState(otherSide);
        this.units[i].placeAt(offsets[i][0] * (flipped != 0 ? -1 : 1), offsets[i][1] * (flipped != 0 ? -1 : 1));
        this.units[i].applyInput(122877, otherSide, false);
        this.units[i].setLocked(true);
        this.units[i].setBehaviorMode(6, otherSide);
      }
    }
  }

  public final void resumePlay(Unit unit, int otherSide)
  {
    if (unit.getTeam() == this.side)
    {
      for (int i = 0; i < 5; i++)
        this.units[i].setBehaviorMode(0, otherSide);
    }
    else
      for (int i = 0; i < 5; i++)
        this.units[i].setBehaviorMode(1, otherSide);
  }

  public final Unit assignKickOffStates(boolean attackingHalf, int otherSide)
  {
    Unit unit0 = this.units[0]; Unit unit1 = this.units[1]; Unit unit2 = this.units[2]; Unit unit3 = this.units[3]; Unit unit4 = this.units[4];
    if (attackingHalf)
    {
      unit2.setBehaviorMode(3, otherSide);
      unit0.setBehaviorMode(2, otherSide);
      unit1.setBehaviorMode(2, otherSide);
      unit3.setBehaviorMode(2, otherSide);
      unit4.setBehaviorMode(2, otherSide);
      return unit2;
    }
    unit0.setBehaviorMode(1, otherSide);
    unit1.setBehaviorMode(1, otherSide);
    unit2.setBehaviorMode(1, otherSide);
    unit3.setBehaviorMode(1, otherSide);
    unit4.setBehaviorMode(1, otherSide);
    return null;
  }

  public final Unit getPlayer(int i)
  {
    return this.units[i];
  }

  /**
   * Finds the stats row whose index 17 equals the player's id, increments the count at index 10,
   * and may substitute when the count reaches 6, or when difficulty thresholds are met for a team
   * not controlled by the user. Substitution also requires option 2 to be at least 1.
   */
  public final int recordFoul(Unit unit, boolean increase)
  {
    for (int i = 0; i < this.data.playerCount; i++)
    {
      int[] stats;
      if ((stats = this.unitStats[i])[17] == unit.getTuning().id)
      {
        stats[10] += 1;

        if (((stats[10] >= 6) || ((this.side != GameEngine.getSelected().getTeam()) && (needsSubstitution(stats[10])))) && (Resources.getOption(2) >= 1))
        {
          Unit self = unit;
          Squad group = this;
          int but = -1;
          int potential = 0;
          int shift = self.getGridIndex();
          int type = self.getTuning().id;

          if (Difficulty.findSlot((short) type, group.side, true) >= 0) {
            for (int j = 0; j < group.data.playerCount; j++) {
              if (((group.unitStats[j][10] >= 6) && (Resources.getOption(2) >= 1)) || (Difficulty.findSlot((short) group.members[j].id, group.side, true) >= 0) || (!SeasonDatabase.isEligible(group.members[j]))) {
                continue;
              }
              int playerCard = group.members[j].servePrec;
              int difference = Math.abs(group.members[j].squadType - shift);

              // Scoring: playing at the lineup position gives +10. Each slot away from the
              // preferred slot costs 15, and being near the limit costs 20. The candidate must
              // score above 0.
              if (4 - group.members[j].teamIndex == shift)
                playerCard += 10;
              else {
                playerCard -= difference * 15;
              }
              if (needsSubstitution(group.unitStats[j][10])) {
                playerCard -= 20;
              }
              if (playerCard > potential) {
                potential = playerCard;
                but = j;
              }
            }
            // no bench player qualified
            if (but >= 0) {
              Difficulty.swapSlot((short) shift, Difficulty.findReserveSlot((short) group.members[but].id, group.side, true), group.side, true);
            }
          }
        }
        if (increase)
        {
          this.counter += 1; return this.counter;
        }
        return 0;
      }
    }
    return 0;
  }

  /**
   * Returns true at 6 or more at any difficulty. Above difficulty 3 only that rule applies.
   * Difficulties 0 to 2 use thresholds 2, 3 and 4. Difficulty 3 needs more than 4 and match time
   * above 120000.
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
   * If the off player is not on the pitch, the on unit takes the off member's row. That member
   * must exist, or index -1 throws. Otherwise the two units swap info and stats.
   */
  public final void substitute(int off, int on)
  {
    Unit unit = null; Unit skip = null;
    for (int i = 0; i < 5; i++) {
      if (this.units[i].getTuning().id == on)
        unit = this.units[i];
      else if (this.units[i].getTuning().id == off)
        skip = this.units[i];
    }
    int[] junk;
    UnitState member;
    if (skip == null)
    {
      int member_id = -1;
      for (int i = 0; i < this.data.playerCount; i++)
        if (this.members[i].id == off)
        {
          member_id = i;
          break;
        }
      unit.configure(unit.getGridIndex(), this.members[member_id], this.unitStats[member_id], this.side);
    }
    else
    {
      junk = skip.getStats();
      member = skip.getTuning();
      skip.configure(skip.getGridIndex(), unit.getTuning(), unit.getStats(), this.side);

      unit.configure(unit.getGridIndex(), member, junk, this.side);

      skip.initAnimator();
    }
    unit.initAnimator();
  }

  public final void addScore(int goals)
  {
    this.score += goals;
    // The score is capped at 999.
    if (this.score > 999) this.score = 999;
  }

  /**
   * Cached until bit 2 is set again. Each rank is 10, minus the range count, minus one per
   * opponent within 219216 (about 3.35).
   */
  public final int getPassRating(int i)
  {
    if (NumberCodec.hasBit(this.flags, 2))
    {
      Squad self = this;

      Vector3 value = NumberCodec.obtainPoint();

      for (int j = 0; j < 5; j++)
      {
        self.ranks[j] = 10;
        Unit unit = self.units[j];
        self.ranks[j] -= self.ranges[j];

        for (int k = 0; k < 5; k++)
        {
          Unit enemy = self.opponent.getUnit(k);
          value.setDifference(unit.getPosition(), enemy.getPosition());
          self.distances[j][k] = value.length();
          if (self.distances[j][k] <= 219216)
          {
            self.ranks[j] -= 1;
          }
        }
      }

      NumberCodec.releasePoint(value);
      self.flags = NumberCodec.setBit(self.flags, 2, false);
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
   * reaches is written only for units with a teammate holding the ball; other entries keep old
   * values. Bit 2 is set afterwards so the ranks are rebuilt from the new ranges.
   */
  public final void evaluateSpace()
  {
    Vector3 origin = NumberCodec.obtainPoint();
    origin.set(NumberCodec.hasBit(this.flags, 1) ? 833867 : -833867, 0, 0);
    for (int i = 0; i < 5; i++)
    {
      this.ranges[i] = countInCone(i, this.units[i].getTuning().frontDir, this.units[i].getTuning().frontAngle, origin);
      Unit subject = this.units[i].getBall().getOwner();
      if ((subject != null) && (subject != this.units[i]) && (subject.getTeam() == this.side))
      {
        this.reaches[i] = countInCone(subject.getGridIndex(), subject.getTuning().backDir, subject.getTuning().backAngle, this.units[i].getPosition());
      }
    }
    NumberCodec.releasePoint(origin);

    this.flags = NumberCodec.setBit(this.flags, 2, true);
  }

  public final void notifyPlayers(int protoAction, int arg0)
  {
    for (int i = 0; i < 5; i++)
      this.units[i].advance(GameEngine.getSelected(), protoAction, arg0);
  }

  // Counts opponents inside the cone from a player towards origin, bounded by the distance to origin.
  private int countInCone(int slot, int sin, int cos, Vector3 origin)
  {
    Vector3 vector = NumberCodec.pushPoint();
    Vector3 edge = NumberCodec.pushPoint();
    Vector3 offsets = NumberCodec.pushPoint();
    Vector3 base = NumberCodec.pushPoint();

    int count = 0;

    vector.setDifference(origin, this.units[slot].getPosition());
    vector.y = 0;
    int d = vector.length();

    base.set(this.units[slot].getPosition().x, 0, this.units[slot].getPosition().z);
    // Rotates the direction to the origin by plus and minus the cone's half-angle. The two edges
    // are then turned 90° into inward normals, so an opponent counts when both dot products are
    // non-negative and it is no farther than d.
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

      if ((NumberCodec.dot(offsets, predicted) < 0) || (NumberCodec.dot(edge, predicted) < 0) || (predicted.length() > d)) continue;
      count++;
    }

    // Six vectors were pushed in this method, and all six are popped.
    NumberCodec.popPoints(6);

    return count;
  }

  private void reassignRoles()
  {
    Vector3 oldTarget = NumberCodec.obtainPoint();
    Unit leader = this.units[0];
    Unit subject = leader.getBall().getOwner();
    if (subject == null) {
      subject = leader.getBall().getTarget();
    }
    if (subject != null)
    {
      oldTarget.copyFrom(subject.getPosition());

      // Swaps the holder's order entry with the first role whose cover zone is the current target,
      // so the holder takes that role. If none matches, the order is unchanged.
      if (subject.getTeam() == this.side) {
        int tmp = subject.getGridIndex();
        int grid = 0;
        FrameTable grid_o = GameEngine.getPlayerSprite(this.stance);

        for (int i = 0; i < 5; i++) {
          if (this.order[i] != tmp) continue;
          grid = i;
          break;
        }

        for (int i = 0; i < 5; i++)
        {
          int zone = grid_o.getLeading(i, this.target);
          if (zone == this.target)
          {
            if (i != grid)
            {
              int[] tmp_order = this.order;
              int tmp_order_value = tmp_order[i];
              tmp_order[i] = tmp_order[grid];
              tmp_order[grid] = tmp_order_value;
            }
            break;
          }
        }
      }
    }

    for (int i = 0; i < 5; i++)
    {
      this.units[this.order[i]].setLane(i);
    }

    NumberCodec.releasePoint(oldTarget);
  }

  public final void getFormationPosition(int slot, Vector3 position, boolean dribbling)
  {
    if (dribbling)
    {
      Ball ball = GameEngine.getCanvas();
      FrameTable focus = GameEngine.getPlayerSprite(this.stance);
      focus.getAnchor(slot, this.target, position);
      if (!attacksPositive())
        position.x = (0 - position.x);
      if ((NumberCodec.hasBit(this.flags, 5)) && (ball.getOwner() != null))
      {
        Unit desperate = ball.getOwner();
        Vector3 f_temp = NumberCodec.obtainPoint();
        f_temp.setDifference(position, desperate.getPosition());
        // With keep-distance bit 5 set, a position within 479409 of the owner (a squared length
        // below 3506972) is pushed out to exactly 479409 from the owner.
        if (f_temp.lengthSquared() < 3506972)
        {
          f_temp.normalize();
          f_temp.scale(479409);
          position.setSum(f_temp, desperate.getPosition());
        }
        NumberCodec.releasePoint(f_temp);
      }

    }
    else if (GameEngine.getKeeperSprite(this.mode) != null)
    {
      GameEngine.getKeeperSprite(this.mode).getAnchor(slot, this.target, position);
      if (!this.opponent.attacksPositive())
        position.x = (0 - position.x);
    }
  }

  public final int getInstruction(int slot) {
    if (NumberCodec.hasBit(this.flags, 0))
      return GameEngine.getPlayerSprite(this.stance).getAdvance(slot, this.target);
    return 0;
  }

  public final void handleSetPiece(int ref, Ball ball, int sub)
  {
    if (ref == 0)
    {
      if (ball.getOwner() != null)
      {
        ball.getOwner().applyInput(128, sub, true);
      }

      this.flags = NumberCodec.setBit(this.flags, 3, false);
    }
    else if (ref == 1)
    {
      this.flags = NumberCodec.setBit(this.flags, 5, true);

      this.flags = NumberCodec.setBit(this.flags, 3, false);
    }
    else
    {
      int ref_stance;
      if (ref == 2) {
        ref_stance = 4;
      }
      else
      {
        Squad self = this;
        ref_stance = self.stance;
      }
      if ((NumberCodec.hasBit(this.flags, 0)) && (ball.getOwner() != null))
      {
        int filled = 0;
        Vector3 ref_pos = null;
        ref_pos = NumberCodec.obtainPoint();

        this.chooser = GameEngine.getFieldSprite(ref_stance);
        this.chooser.reset();
        // order[0] is the ball owner. order[1..4] are the other units in index order. grid rows
        // hold their distances to set-piece slots 1 to 4.
        this.order[0] = ball.getOwner().getGridIndex();
        for (int i = 0; i < 5; i++) {
          if (i == this.order[0]) {
            continue;
          }
          int best = 2147483647;
          for (int slot = 1; slot < 5; slot++)
          {
            this.chooser.fillPoint(slot, ref_pos);

            if (!attacksPositive()) {
              ref_pos.x = (0 - ref_pos.x);
            }
            ref_pos.subtract(this.units[i].getPosition());
            this.grid[filled][(slot - 1)] = ref_pos.length();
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
            int pick = second;
            int bestValue = 2147483647;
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

        NumberCodec.releasePoint(ref_pos);

        this.flags = NumberCodec.setBit(this.flags, 3, true);
        this.lineup[0] = this.units[this.order[0]];
        for (int i = 1; i < 5; i++)
          this.lineup[this.slotOrder[(i - 1)] + 1] = this.units[this.order[i]];
      }
    }
  }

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
   * checking. The units must already hold players, since each one loads into an existing Player.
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
    this.remaining = ds.readInt();
    this.teamId = ds.readInt();
    this.side = ds.readInt();
    this.counter = ds.readInt();
    this.flags = ds.readInt();
    this.target = ds.readInt();
    this.lastTarget = ds.readInt();
    this.stance = ds.readByte();
    this.mode = ds.readByte();
    this.rating = ds.readByte();
    for (int i = 0; i < 5; i++)
      this.order[i] = ds.readInt();
    // A saved id that matches the current unit needs no change. Otherwise the member with that id
    // is assigned. If no member has the id, memberIndex stays -1 and the array access throws.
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
    // Pass ranks are stale after a load. Setting bit 2 makes the next getPassRating call recompute
    // them.
    this.flags = NumberCodec.setBit(this.flags, 2, true);
  }

  public final void save(DataOutputStream os) throws IOException
  {
    // The two leading ints are a header that load() reads and discards; the write order below must
    // match load() field for field, or every later field shifts.
    os.writeInt(-1430580684);
    os.writeInt(13);
    for (int i = 0; i < 5; i++)
      this.units[i].writeState(os);
    for (int i = 0; i < 16; i++)
      SeasonDatabase.writeStats(this.unitStats[i], os);
    os.writeInt(this.score);
    os.writeInt(this.remaining);
    os.writeInt(this.teamId);
    os.writeInt(this.side);
    os.writeInt(this.counter);
    os.writeInt(this.flags);
    os.writeInt(this.target);
    os.writeInt(this.lastTarget);
    // Stance, mode and rating are written as single bytes, so only values from -128 to 127 survive
    // the round trip.
    os.writeByte((byte) this.stance);
    os.writeByte((byte) this.mode);
    os.writeByte((byte) this.rating);
    for (int i = 0; i < 5; i++)
      os.writeInt(this.order[i]);
    for (int i = 0; i < 5; i++)
      os.writeInt(this.units[i].getTuning().id);
  }

  public final UnitState findMember(int id) {
    for (int i = 0; i < this.data.playerCount; i++) {
      if (this.members[i].id != id)
        continue;
      return this.members[i];
    }
    return null;
  }

  public final void getLineupIds(short[] teamIds) {
    for (int i = 0; i < 5; i++)
      teamIds[i] = (short) this.units[i].getTuning().id;
  }

  public final void getBenchIds(short[] teamIds) {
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
      teamIds[(index++)] = (short) this.members[i].id;
    }

    // Pads the bench list with -1 up to 11 entries. The caller's array must hold at least 11.
    while (index < 11)
      teamIds[(index++)] = -1;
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

  public final int[] copyStats(int i, int[] stats) {
    System.arraycopy(this.unitStats[i], 0, stats, 0, 18);
    return stats;
  }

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

  public final int getRating() {
    return this.rating;
  }

  public final int getMode() {
    return this.mode;
  }

  public final void setRating(int rating) {
    this.rating = rating;
  }

  public final void setMode(int mode) {
    this.mode = mode;
  }

  public final int getThreat(int i) {
    return this.threats[i];
  }

  public final int getSide() {
    return this.side;
  }

  public final int getRemaining() {
    return this.remaining;
  }

  public final void useRemaining(boolean b)
  {
    if (b)
      this.remaining -= 1;
  }

  public final int getCounter() {
    return this.counter;
  }

  public final SquadData getData() {
    return this.data;
  }

  public final void clearKeepDistance() {
    this.flags = NumberCodec.setBit(this.flags, 5, false);
  }

  public final boolean isPressing() {
    return NumberCodec.hasBit(this.flags, 6);
  }
}
