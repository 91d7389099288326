/*
 * Holds one team's identity, ratings and roster as public fields with no methods, so any holder
 * reads and writes them directly.
 */
package com.ea.game;

import unnamed.TextBuffer;

/**
 * One team's entry from the team database, as filled by SeasonDatabase.load.
 */
public class SquadData {
    public int leagueId;
    public int playerCount;
    public int[] playerIndices;
    /**
     * TextBuffer is mutable, so any code sharing one of these references sees edits made through
     * another.
     */
    public TextBuffer name;
    public TextBuffer city;
    public TextBuffer nickname;
    public TextBuffer code;
    public int conference;
    public int division;
    public int ovr;
    public int avgCloseShot;
    public int avgPass;
    public int avgDribble;
    public int avgBlocking;
    public int avgShtAcc;
    public int avgStealing;
    public int avgRebAcc;
}
