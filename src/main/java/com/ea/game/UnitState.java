package com.ea.game;

import unnamed.TextBuffer;

/**
 * One player's record from the player database, as filled by SeasonDatabase.readPlayer.
 */
public class UnitState {
    public int teamId;
    public int id;
    public TextBuffer firstName;
    public TextBuffer lastName;
    public TextBuffer shortName;
    public int squadType;
    public int lineupIndex;
    public int jerseyNumber;
    public int forearm;
    public int forehand;
    public int height;
    public int serve;
    public int ballControl;
    public int longShot;
    public int closeShot;
    public int midShot;
    public int freeThrow;
    public int blocking;
    public int stealing;
    public int spinSkill;
    public int offSkill;
    public int endurance;
    public int forePrec;
    public int backPow;
    public int backPrec;
    public int foreSpd;
    public int backSpd;
    public int overall;
    public int flags;
    public int sprintSpeed;
    public int runSpeed;
    public int leftFh;
    public int frontAngle;
    public int frontDir;
    public int backAngle;
    public int backDir;
    public int reach;
    public int radius;
    public int reachSquared;
    public int halfHeight;
    public int moveSpd;
}
