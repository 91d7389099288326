/*
 * Builds a small data bank in memory from player, team and schedule records, installs it as
 * NumberCodec's buffer, and loads the season database from it before each test. The tests check
 * the loaded teams and players, the scaled team ratings, simulated games with their scores, days
 * and standings, and the intercept solver. tearDown gives NumberCodec a fresh 55000-byte buffer
 * and sets mode 0 again.
 */
package com.ea.game;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Season database read from small records built here (bank 0 slots 0, 1, 2, data.md 4.13). */
public class SeasonDatabaseTest {
    private static final int TEAMS = 30;
    /**
     * 30 teams of 6 players gives 180 player records.
     */
    private static final int PER_TEAM = 6;
    // (home, away): day 0 has games 0..14, day 1 games 15..29
    private static final int[][] GAMES = new int[TEAMS][];

    static {
        for (int g = 0; g < TEAMS; g++) {
            // Game g pairs team 2g + g/15 with the next one, mod 30. Day 0 (g < 15) gives 0–1, 2–3
            // … 28–29, and day 1 shifts by one to 1–2 … 29–0, so every team plays once a day.
            GAMES[g] = new int[] {(2 * g + g / 15) % TEAMS, (2 * g + g / 15 + 1) % TEAMS};
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static byte[] players() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(TEAMS * PER_TEAM);
        out.writeShort(30);
        for (int i = 0; i < 30; i++) {
            out.writeByte(8);
        }
        for (int i = 0; i < 30; i++) {
            out.writeShort(0);
        }
        for (int p = 0; p < TEAMS * PER_TEAM; p++) {
            // Every byte of the 30-byte record not set below is 40 + the team index, which gives
            // team 2's players an overall of 42.
            byte[] record = new byte[30];
            Arrays.fill(record, (byte) (40 + p / PER_TEAM));
            record[0] = (byte) (p / PER_TEAM);
            record[1] = (byte) p;
            record[2] = 0;
            record[3] = (byte) (2 + 2 * (p % 100));
            record[4] = (byte) (p % 5);
            record[5] = (byte) (p % PER_TEAM);
            record[29] = 0;
            out.write(record);
        }
        // One entry per team: a 0 byte, the index of its first player (t × 6) and its count, 6.
        for (int t = 0; t < 30; t++) {
            out.writeByte(0);
            out.writeShort(t < TEAMS ? t * PER_TEAM : 0);
            out.writeByte(t < TEAMS ? PER_TEAM : 0);
        }
        // The string table behind player names: "A" first, then 100 one-character strings '0' + p
        // % 64. Player 13 gets "A. =", since '0' + 13 is '='.
        out.write(new byte[] {'A', 0});
        for (int p = 0; p < 100; p++) {
            out.write(new byte[] {(byte) ('0' + p % 64), 0});
        }
        return bytes.toByteArray();
    }

    private static byte[] teams() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(TEAMS);
        for (int t = 0; t < TEAMS; t++) {
            out.writeByte(t);
            out.writeShort(9 * t);
            out.writeShort(9 * t + 3);
            out.writeShort(9 * t + 6);
            // The team code "T" plus two digits, so team 2 is "T02".
            out.write(new byte[] {'T', (byte) ('0' + t / 10), (byte) ('0' + t % 10), 0});
            out.writeByte(t / 15);
            out.writeByte(t / 5);
            out.writeShort(0);
            // The rating byte runs from 50 to 79; the test below expects the lowest to read back
            // as 30 and the highest as 99.
            out.writeByte(50 + t);
            out.writeShort(0);
        }
        for (int t = 0; t < TEAMS; t++) {
            byte c = (byte) ('0' + t);
            // Three one-character-suffixed strings per team, so team 2 is named "N2".
            out.write(new byte[] {'N', c, 0, 'C', c, 0, 'K', c, 0});
        }
        return bytes.toByteArray();
    }

    private static byte[] schedule() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0);
        out.writeInt(0);
        out.writeShort(GAMES.length);
        out.writeShort(GAMES.length);
        out.writeByte(7);
        out.writeShort(2);
        out.writeByte(3);
        for (int i = 0; i < 7; i++) {
            out.writeByte(8);
        }
        for (int i = 0; i < 7; i++) {
            out.writeShort(0);
        }
        // One entry per day; its last byte is the day's first game, 0 and 15.
        for (int d = 0; d < 2; d++) {
            out.write(new byte[] {1, (byte) (d + 1), (byte) (15 * d)});
        }
        for (int g = 0; g < GAMES.length; g++) {
            // Byte 3 is the day (1 or 2), byte 4 the away team and byte 5 the home team, the order
            // readSeasonRecord returns them in.
            out.write(new byte[] {(byte) g, 0, 1, (byte) (g / 15 + 1), (byte) GAMES[g][1], (byte) GAMES[g][0], 0});
        }
        return bytes.toByteArray();
    }

    private static byte[] bank(byte[][] records) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A 24-byte zero header, then a 16-byte entry per record holding its offset, its length
        // and 8 zero bytes. With three records the first offset is 24 + 48 = 72.
        out.write(new byte[24]);
        int offset = 24 + 16 * records.length;
        for (int i = 0; i < records.length; i++) {
            out.writeInt(offset);
            out.writeInt(records[i].length);
            out.writeLong(0);
            offset += records[i].length;
        }
        for (int i = 0; i < records.length; i++) {
            out.write(records[i]);
        }
        return bytes.toByteArray();
    }

    @Before
    public void setUp() throws Exception {
        TestEmulator.init();
        // The bank goes in as bank 0 and every setting starts at 0. The database's caches and
        // saves are cleared before load, and load must succeed.
        setStatic(NumberCodec.class, "dataBuffer", bank(new byte[][] {players(), teams(), schedule()}));
        setStatic(NumberCodec.class, "currentBank", 0);
        setStatic(Resources.class, "settings", new int[12]);
        SeasonDatabase.reset();
        SeasonDatabase.closeKeys();
        SeasonDatabase.clearSaveData();
        assertTrue(new SeasonDatabase().load(null));
    }

    @After
    public void tearDown() {
        NumberCodec.ensureDataBuffer(55000);
        Resources.setMode(0);
    }

    @Test
    public void loadGivesTeamsWithTheirPlayers() {
        SquadData team = SeasonDatabase.getTeam(2);
        assertEquals("N2", team.name.toString());
        assertEquals("T02", team.code.toString());
        assertEquals(PER_TEAM, team.playerCount);
        // Team 2's players start at index 2 × 6 = 12, so its second player is index 13.
        assertEquals(12, team.playerIndices[0]);
        UnitState player = SeasonDatabase.readPlayer(team.playerIndices[1]);
        assertEquals(2, player.teamId);
        assertEquals(13, player.id);
        assertEquals("A. =", player.shortName.toString());
        assertEquals(42, player.overall);
    }

    @Test
    public void teamAveragesAreScaledFrom30To99() {
        // The lowest-rated team must come out at 30 and the highest at 99.
        assertEquals(30, SeasonDatabase.getTeam(0).avgPass);
        assertEquals(99, SeasonDatabase.getTeam(TEAMS - 1).avgPass);
        assertEquals(99, SeasonDatabase.getTeam(TEAMS - 1).ovr);
    }

    @Test
    public void simulatedSeasonRecordsScoresStandingsAndDays() {
        Resources.setMode(1);
        SeasonDatabase.createSave(0, 1, 3, 12, 0);
        int[] scores = new int[2];
        for (int g = 0; g < GAMES.length; g++) {
            // Each game is simulated in turn: the day index follows g / 15, a game never ends
            // tied, and its winner has at least one win.
            SeasonDatabase.simulateGame(g);
            // the day index follows the game's date
            assertEquals(g / 15, SeasonDatabase.getDayIndex());
            SeasonDatabase.getGameScore(g, scores);
            assertTrue(scores[0] != scores[1]);
            int winner = GAMES[g][scores[0] > scores[1] ? 0 : 1];
            assertTrue(SeasonDatabase.getWins(winner, 0) >= 1);
        }
        int games = 0;
        for (int t = 0; t < TEAMS; t++) {
            games += SeasonDatabase.getWins(t, 0) + SeasonDatabase.getLosses(t, 0);
        }
        // Every game adds one win and one loss, so the totals over all teams come to 2 × 30 = 60.
        assertEquals(2 * GAMES.length, games);
        // Only the first four places are checked for order by wins; qualification is then the
        // selected team appearing in the first eight.
        int[] lineup = SeasonDatabase.buildStandings(0);
        for (int i = 0; i < 3; i++) {
            assertTrue(SeasonDatabase.getWins(lineup[i], 0) >= SeasonDatabase.getWins(lineup[i + 1], 0));
        }
        // all games played: the selected team (0) qualifies when it is in its conference's top eight
        boolean qualified = false;
        for (int i = 0; i < 8; i++) {
            qualified |= lineup[i] == 0;
        }
        assertEquals(qualified, SeasonDatabase.isQualified());
    }

    /**
     * The timeout ends the test if simulating an earlier day's game never returns.
     */
    @Test(timeout = 10000)
    public void aGameOfAnEarlierDayIsSimulatedAndTheDayStays() {
        Resources.setMode(1);
        SeasonDatabase.createSave(0, 1, 3, 12, 0);
        SeasonDatabase.simulateGame(20);
        // Game 20 is on day 1, so the day moves there. Simulating game 3 of day 0 afterwards must
        // leave it at 1 and still give that game a result.
        assertEquals(1, SeasonDatabase.getDayIndex());
        SeasonDatabase.simulateGame(3);
        assertEquals(1, SeasonDatabase.getDayIndex());
        int[] scores = new int[2];
        SeasonDatabase.getGameScore(3, scores);
        assertTrue(scores[0] != scores[1]);
    }

    // As a pass leads a receiver: 10 ahead of the ball and running away at 1, the ball at 3
    // meets it at time 5 (the other root, -2.5, is where it would have met it coming).
    @Test
    public void interceptTimesSolveTheQuadratic() {
        NumberCodec.initialize();
        int[] results = new int[3];
        Vector3 receiver = new Vector3();
        receiver.set(10 * 65536, 0, 0);
        Vector3 run = new Vector3();
        run.set(65536, 0, 0);
        assertTrue(SeasonDatabase.solveIntercept(receiver, run, new Vector3(), 3 * 65536, results));
        // Two roots are found, reported smaller first: −2.5 (−5 × 32768) and 5 (5 × 65536).
        assertEquals(2, results[0]);
        assertEquals(-5 * 32768, results[1]);
        assertEquals(5 * 65536, results[2]);
    }
}
