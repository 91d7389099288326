/*
 * Holds one player's names, ratings and movement values as public fields with no methods, so any
 * code holding the object reads and writes them directly.
 */
package com.ea.game;

import unnamed.TextBuffer;

/**
 * One player's record from the player database, as filled by SeasonDatabase.readPlayer.
 */
public class UnitState {
    /**
     * Both are plain ints, and nothing in this class checks that they name an existing team or
     * player.
     */
    public int teamId;
    public int id;
    /**
     * The three names are mutable TextBuffer references, so an edit made through one holder shows
     * up wherever the same buffer is shared.
     */
    public TextBuffer firstName;
    public TextBuffer lastName;
    public TextBuffer shortName;
    public int playingPosition;
    public int lineupIndex;
    public int jerseyNumber;
    public int spriteSet;
    public int dunking;
    public int height;
    public int strength;
    public int ballControl;
    public int longShot;
    public int closeShot;
    public int midShot;
    public int freeThrow;
    public int blocking;
    public int stealing;
    public int spinSkill;
    public int passing;
    public int rebounding;
    public int jumping;
    public int offense;
    public int defense;
    public int stamina;
    public int aggression;
    public int overall;
    public int flags;
    public int sprintSpeed;
    public int runSpeed;
    public int jumpHeight;
    public int hoopConeCos;
    public int hoopConeSin;
    public int passConeCos;
    public int passConeSin;
    public int reach;
    public int radius;
    public int reachSquared;
    public int halfHeight;
    public int moveSpd;
}
