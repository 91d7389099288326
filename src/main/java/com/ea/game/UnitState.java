package com.ea.game;

import unnamed.TextBuffer;

/**
 * One player's record from the player database, as filled by SeasonDatabase.readPlayer.
 */
public class UnitState {
    public int jerseyNum;
    public int id;
    public TextBuffer firstName;
    public TextBuffer lastName;
    public TextBuffer channel;
    public int squadType;
    public int teamIndex;
    public int handedness;
    public int forearm;
    public int forehand;
    public int backhand;
    public int serve;
    public int vally;
    public int forePow;
    public int drop;
    public int lob;
    public int smash;
    public int boxSkill;
    public int coverSkill;
    public int spinSkill;
    public int offSkill;
    public int endurance;
    public int forePrec;
    public int backPow;
    public int backPrec;
    public int foreSpd;
    public int backSpd;
    public int servePrec;
    public int serveSpin;
    public int serveSpd;
    public int servePow;
    public int leftFh;
    public int frontAngle;
    public int frontDir;
    public int backAngle;
    public int backDir;
    public int topSpin;
    public int sideSpin;
    public int backSpin;
    public int realSpin;
    public int moveSpd;
}
