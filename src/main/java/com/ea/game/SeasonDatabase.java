package com.ea.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import unnamed.TextBuffer;

public class SeasonDatabase {
    private static int[][] rotations;
    private static int[] offsets;

    /**
     * Three record names, filled only by the constructor; getFileName and isValidFile index this
     * array directly, so an instance must have been constructed first and the index must be 0, 1
     * or 2.
     */
    private static String[] seasonFiles;
    /**
     * Bit widths of the 16 stat fields packed into each 21-byte player record in the save.
     * fieldOffsets holds the running sum of these widths, so entry i+1 equals entry i plus
     * fieldBits[i]. The last field ends at bit 151 + 13 = 164, which fits in 21 * 8 = 168 bits.
     */
    private static final int[] fieldBits = {
            7, 12, 11, 10, 9, 11, 11, 10, 11, 11, 9, 9, 9, 10, 11, 13
    };
    private static final int[] fieldOffsets = {
            0, 7, 19, 30, 40, 49, 60, 71, 81, 92, 103, 112, 121, 130, 140, 151
    };
    private static Resources resources;
    /**
     * Teams in team-blob order. Entries 0 to 29 get a contiguous player range from the header's
     * roster table; later entries start with no players, and buildRosters fills entries 30 and 31
     * from the best players of each conference.
     */
    private static SquadData[] teams;
    /**
     * Marked at position 0 of the header blob. load and readPlayer seek with reset() and then an
     * absolute skipBytes, so every read must begin with reset() or it lands relative to where the
     * previous read stopped.
     */
    private static DataInputStream headerStream;
    /**
     * Raw header bytes. Name strings are read straight from this array at namesStart plus an
     * offset taken from a player record, bypassing headerStream.
     */
    private static byte[] headerData;
    /**
     * Bit width, bit start and added base value for each of the 30 packed fields of a player
     * record, filled by load from the header preamble and used by readField.
     */
    private static byte[] fieldLengths;
    private static short[] fieldStarts;
    private static short[] fieldDefaults;
    /**
     * Holds one player record and is reused by every readPlayer call, so its contents always
     * belong to the latest read.
     */
    private static byte[] recordBuffer;
    /**
     * Schedule blob stream, marked just after the date keys so that reset() lands on game record
     * 0; null until openKeys and again after closeKeys.
     */
    private static DataInputStream recordStream;
    /**
     * Width, bit start and base value of the seven fields of a schedule game record, packed in
     * this order by openKeys.
     */
    private static byte[] bitWidths;
    private static short[] bitOffsets;
    private static short[] bitBias;
    private static byte[] recordBytes;
    /**
     * Four shorts per date key: month, day and the index of that date's first game. The fourth
     * short is never written.
     */
    private static short[] keys;
    private static int keyCount;
    private static int recordSize;
    /**
     * Number of schedule game records; valid game indices run from 0 to gameCount - 1, and games
     * from firstPlayoffGame on each have one flag bit in the save.
     */
    private static int gameCount;
    private static int firstPlayoffGame;
    /**
     * Whole save record, written back by writeSaveData. It is null until createSave or
     * loadSaveData succeeds, and accessors such as getWins and getGameScore index it without a
     * null check.
     */
    private static byte[] saveData;
    /**
     * Number of teams in the team blob. In schedule records, a team value of teamCount or more
     * names a seed position instead: slotToTeam maps teamCount + i to the team stored in seed byte
     * i.
     */
    private static int teamCount;
    private static int recordCount;
    private static int recordLength;
    /**
     * Byte offsets in headerData of the name strings and of the per-team roster table; load
     * derives both from the size of the player records that precede them.
     */
    private static int namesStart;
    private static int rosterStart;

    /**
     * Ring of historySize snapshots of 67 ints each; historyHead is the oldest slot, historyTail
     * the newest, and historyCount how many slots hold data, capped at historySize.
     */
    private static int[] history;
    private static int historySize;
    private static int historyCount;
    private static int historyHead;
    private static int historyTail;
    /**
     * Base time for restoreSnapshot: it measures its argument from this stamp and counts snapshots
     * from historyHead.
     */
    private static int historyStamp;

    /**
     * Save state as 11 ints: 0 mode (1 season, 2 playoffs), 1 quarter minutes, 2 last regular
     * stage or -1, 3 last playoff stage, 5 current date key, 6 current game, 7 selected team, 8
     * flag bits, 9 byte offset of the playoff flag bits, 10 byte offset of the player stat
     * records. Bits of state[8]: 0 advanced, 1 playoffs, 2 qualified, 3 eliminated, 4 title won, 5
     * title shown, 6 team unlocked, 7 to 10 playoff rounds begun.
     */
    private static int[] state = new int[11];
    /**
     * Score and per-player stat rows held by saveTables until applySavedTables folds them in;
     * index 0 is the team in schedule field 5 and index 1 the team in field 4, the same pairing
     * simulateGame uses.
     */
    private static int[] savedScores = new int[2];
    private static int[][][] savedStats = new int[2][][];

    /**
     * Assigns the static tables, so every new instance resets them; seasonFiles exists only after
     * the first construction.
     */
    public SeasonDatabase() {
        rotations = new int[5][2];
        rotations[0][0] = 65536;
        rotations[0][1] = 0;
        rotations[1][0] = 0;
        rotations[1][1] = 65536;
        rotations[2][0] = -58085;
        rotations[2][1] = 30353;
        rotations[3][0] = -58085;
        rotations[3][1] = -30353;
        rotations[4][0] = 0;
        rotations[4][1] = -65536;
        offsets = new int[5];
        offsets[0] = 0;
        offsets[1] = 30353;
        offsets[2] = 37424;
        offsets[3] = 30353;
        offsets[4] = 0;
        seasonFiles = new String[3];
        seasonFiles[0] = "exhibition.nba";
        seasonFiles[1] = "season.nba";
        seasonFiles[2] = "playoffs.nba";
    }

    /**
     * Collects bytes from start up to the first zero byte, casting each byte to a char, so a byte
     * above 127 becomes a char in the 0xFF80 range through sign extension. With no zero byte
     * before the end of data, the loop throws ArrayIndexOutOfBoundsException. Each character
     * rebuilds the string, so cost grows with the square of the length.
     */
    private static TextBuffer readCString(int start, byte[] data) {
        byte[] one = new byte[1];
        String s = "";
        int i = 0;
        while (true) {
            one[0] = data[start + i];
            if (one[0] == 0) {
                break;
            }
            s = new StringBuffer().append(s).append((char) one[0]).toString();
            i++;
        }
        return new TextBuffer(s);
    }

    /**
     * Loads blob 0 only when headerData is null and wraps it only when headerStream is null, so
     * repeated calls reuse the same stream. mark(0) on a ByteArrayInputStream records position 0,
     * and the read limit has no effect.
     */
    private static void openHeader() {
        if (headerData == null) {
            headerData = NumberCodec.readBytes(0);
        }
        if (headerStream == null) {
            ByteArrayInputStream stream = new ByteArrayInputStream(headerData);
            DataInputStream input = new DataInputStream(stream);
            headerStream = input;
            input.mark(0);
        }
    }

    /**
     * Dropping both references makes the next openHeader reload blob 0 from scratch.
     */
    public static void reset() {
        headerData = null;
        headerStream = null;
    }

    /**
     * Reads the header preamble and the team blob in one pass and then derives team averages. The
     * resources argument is only stored. It returns true or throws on a read failure.
     */
    public final boolean load(Resources res) throws IOException {
        resources = res;
        openHeader();
        // The header starts with two ints that are skipped here, then recordCount and
        // recordLength.
        headerStream.readInt();
        headerStream.readInt();
        recordCount = headerStream.readInt();
        recordLength = headerStream.readShort();
        // Header: 104 bytes of preamble, then recordCount player records, then one 4-byte team
        // entry per leagueId, then the names that namesStart points into. Team entries span 120
        // bytes (30 * 4).
        namesStart = (rosterStart = 104 + recordCount * recordLength) + 120;
        fieldLengths = new byte[30];
        fieldStarts = new short[30];
        fieldDefaults = new short[30];
        recordBuffer = new byte[recordLength];
        int offset = 0;
        // fieldStarts is the running total of the widths, so widths 7 and 10 give starts 0 and 7.
        // The 30 width bytes and the 30 base shorts, after the 14 bytes already read, make 14 + 30
        // + 60 = 104 bytes, the preamble size used for rosterStart and by readPlayer. For example,
        // 400 records of 20 bytes give rosterStart 8104 and namesStart 8224.
        for (int i = 0; i < 30; i++) {
            fieldStarts[i] = (short) offset;
            fieldLengths[i] = headerStream.readByte();
            offset += fieldLengths[i];
        }
        for (int i = 0; i < 30; i++) {
            fieldDefaults[i] = headerStream.readShort();
        }
        // Team blob layout: two skipped ints, teamCount, then 18 bytes per team (leagueId 1, three
        // name offsets 6, code 4, conference 1, division 1, skipped 2, ovr 1, skipped 2), then the
        // strings. stringBase therefore equals 12 + teamCount * 18; 32 teams give 588.
        byte[] teamData = NumberCodec.readBytes(1);
        ByteArrayInputStream stream = new ByteArrayInputStream(teamData);
        DataInputStream input;
        (input = new DataInputStream(stream)).readInt();
        input.readInt();
        teamCount = input.readInt();
        int stringBase = 12 + teamCount * 18;
        teams = new SquadData[teamCount];
        char[] cs = new char[4];
        for (int t = 0; t < teamCount; t++) {
            teams[t] = new SquadData();
            SquadData team;
            (team = teams[t]).leagueId = input.readByte();
            short firstPlayer = 0;
            // Only the first 30 teams have a 4-byte roster entry, located at rosterStart +
            // leagueId * 4: one skipped byte, the first player index as a short, then the player
            // count.
            if (t < 30) {
                // skipBytes is relative, so the stream is rewound to the mark before each seek;
                // without it the second team's seek would start past the first team's entry.
                headerStream.reset();
                headerStream.skipBytes(rosterStart + (team.leagueId << 2));
                headerStream.readByte();
                firstPlayer = headerStream.readShort();
                team.playerCount = headerStream.readByte();
                team.playerIndices = new int[team.playerCount];
            } else {
                team.playerCount = 0;
                team.playerIndices = null;
            }
            // The three shorts are offsets into the string area that begins at stringBase in the
            // team blob itself.
            team.name = readCString(stringBase + input.readShort(), teamData);
            team.city = readCString(stringBase + input.readShort(), teamData);
            team.nickname = readCString(stringBase + input.readShort(), teamData);
            for (int c = 0; c < 4; c++) {
                cs[c] = (char) input.readByte();
            }
            // Four code bytes are read to keep the stream aligned, but only the first three form
            // the code.
            team.code = new TextBuffer(cs, 0, 3);
            team.conference = input.readByte();
            team.division = input.readByte();
            // A team's players are consecutive records, firstPlayer to firstPlayer + playerCount -
            // 1.
            for (int p = 0; p < team.playerCount; p++) {
                team.playerIndices[p] = firstPlayer + p;
            }
            input.skipBytes(2);
            team.ovr = input.readByte();
            input.readByte();
            input.readByte();
            // Teams without players keep zero averages. Teams at index 30 or above get an ovr
            // computed from their averages; the others keep the ovr byte read from the blob.
            if (team.playerCount > 0) {
                computeAverages(team, t >= 30);
            }
        }
        // Runs only once every team has its averages, because scaling needs the league-wide
        // minimum and maximum of each column.
        normalizeRatings();
        input.close();
        initHistory();
        return true;
    }

    /**
     * Reads each player, then for each of seven ratings averages the three highest values among
     * the counted players. The top three are summed unconditionally, so at least three counted
     * players are needed.
     */
    private void computeAverages(SquadData team, boolean computeOvr) {
        int count;
        UnitState[] units = new UnitState[count = team.playerCount];
        int[] averages = new int[7];
        for (int i = 0; i < count; i++) {
            units[i] = readPlayer(team.playerIndices[i]);
        }
        // When the team's leagueId is not unlocked, the last player in the roster is excluded from
        // every average.
        if (!Resources.isUnlocked(team.leagueId)) {
            count--;
        }
        // Column i of averages takes closeShot, passing, ballControl, blocking, spinSkill,
        // stealing and rebounding in that order.
        for (int i = 0; i < 7; i++) {
            int[] values = new int[count];
            for (int j = 0; j < count; j++) {
                switch (i) {
                    case 0:
                        values[j] = units[j].closeShot;
                        break;
                    case 1:
                        values[j] = units[j].passing;
                        break;
                    case 2:
                        values[j] = units[j].ballControl;
                        break;
                    case 3:
                        values[j] = units[j].blocking;
                        break;
                    case 4:
                        values[j] = units[j].spinSkill;
                        break;
                    case 5:
                        values[j] = units[j].stealing;
                        break;
                    case 6:
                        values[j] = units[j].rebounding;
                        break;
                    default:
                        break;
                }
                // keep the values sorted in descending order
                for (int k = j; k > 0; k--) {
                    if (values[k] > values[k - 1]) {
                        values[k] ^= values[k - 1];
                        values[k - 1] ^= values[k];
                        values[k] ^= values[k - 1];
                    }
                }
            }
            // With values arriving as 70, 85, 60, 90, the insertion pass keeps them as 90, 85, 70,
            // 60, so the average is (90 + 85 + 70) / 3 = 81 by integer division.
            int sum = 0;
            for (int k = 0; k < 3; k++) {
                sum += values[k];
            }
            averages[i] = sum / 3;
        }
        // avgDribble takes the ballControl column, avgShtAcc the spinSkill column and avgRebAcc
        // the rebounding column.
        team.avgCloseShot = averages[0];
        team.avgPass = averages[1];
        team.avgDribble = averages[2];
        team.avgBlocking = averages[3];
        team.avgShtAcc = averages[4];
        team.avgStealing = averages[5];
        team.avgRebAcc = averages[6];
        // ovr becomes the integer mean of the seven averages, for example 560 / 7 = 80.
        if (computeOvr) {
            team.ovr = 0;
            for (int i = 0; i < 7; i++) {
                team.ovr += averages[i];
            }
            team.ovr /= 7;
        }
    }

    /**
     * Maps value linearly from [min, max] onto 30 to 99; note the parameter order is max before
     * min. With min 60, max 80 and value 70: 10 * 69 / 20 = 34, plus 30 gives 64. When max equals
     * min, the value is returned unchanged.
     */
    private static int scaleValue(int value, int max, int min) {
        int range = max - min;
        int result = value;
        if (range > 0) {
            result = (value - min) * 69 / range;
            result += 30;
        }
        return result;
    }

    /**
     * Rescales the seven averages and ovr of teams 0 to 29 so that, in each column, the weakest
     * team becomes 30 and the strongest 99. Teams from index 30 on are neither measured nor
     * rescaled.
     */
    private void normalizeRatings() {
        int[] maxima = new int[8];
        int[] minima = new int[8];
        // Minima start at 100 and maxima at the array default of 0, so ratings are expected to lie
        // between 0 and 100.
        for (int i = 0; i < 8; i++) {
            minima[i] = 100;
        }
        for (int i = 0; i < teamCount; i++) {
            if (i < 30) {
                minima[0] = Math.min(teams[i].avgCloseShot, minima[0]);
                maxima[0] = Math.max(teams[i].avgCloseShot, maxima[0]);
                minima[1] = Math.min(teams[i].avgPass, minima[1]);
                maxima[1] = Math.max(teams[i].avgPass, maxima[1]);
                minima[2] = Math.min(teams[i].avgDribble, minima[2]);
                maxima[2] = Math.max(teams[i].avgDribble, maxima[2]);
                minima[3] = Math.min(teams[i].avgBlocking, minima[3]);
                maxima[3] = Math.max(teams[i].avgBlocking, maxima[3]);
                minima[4] = Math.min(teams[i].avgShtAcc, minima[4]);
                maxima[4] = Math.max(teams[i].avgShtAcc, maxima[4]);
                minima[5] = Math.min(teams[i].avgStealing, minima[5]);
                maxima[5] = Math.max(teams[i].avgStealing, maxima[5]);
                minima[6] = Math.min(teams[i].avgRebAcc, minima[6]);
                maxima[6] = Math.max(teams[i].avgRebAcc, maxima[6]);
                minima[7] = Math.min(teams[i].ovr, minima[7]);
                maxima[7] = Math.max(teams[i].ovr, maxima[7]);
            }
        }
        for (int i = 0; i < teamCount; i++) {
            if (i < 30) {
                teams[i].avgCloseShot = scaleValue(teams[i].avgCloseShot, maxima[0], minima[0]);
                teams[i].avgPass = scaleValue(teams[i].avgPass, maxima[1], minima[1]);
                teams[i].avgDribble = scaleValue(teams[i].avgDribble, maxima[2], minima[2]);
                teams[i].avgBlocking = scaleValue(teams[i].avgBlocking, maxima[3], minima[3]);
                teams[i].avgShtAcc = scaleValue(teams[i].avgShtAcc, maxima[4], minima[4]);
                teams[i].avgStealing = scaleValue(teams[i].avgStealing, maxima[5], minima[5]);
                teams[i].avgRebAcc = scaleValue(teams[i].avgRebAcc, maxima[6], minima[6]);
                teams[i].ovr = scaleValue(teams[i].ovr, maxima[7], minima[7]);
            }
        }
    }

    /**
     * Sums the 18 stat slots over every player of the squad, then forces slot 0 to 1; scaleStats
     * uses slot 0 as its game count.
     */
    static void sumUnitStats(int[] totals, Squad squad) {
        int[] stats = new int[18];
        for (int i = 0; i < 18; i++) {
            totals[i] = 0;
        }
        for (int i = 0; i < squad.getData().playerCount; i++) {
            squad.copyStats(i, stats);
            for (int j = 0; j < 18; j++) {
                totals[j] += stats[j];
            }
        }
        totals[0] = 1;
    }

    /**
     * Returns the shared instance, so changes made by the caller alter the league table itself.
     */
    public static SquadData getTeam(int index) {
        return teams[index];
    }

    /**
     * Builds a new SquadData with copied index array and fresh TextBuffer strings, so changing the
     * copy leaves teams[index] untouched.
     */
    public static SquadData copyTeam(int index) {
        SquadData copy;
        (copy = new SquadData()).playerIndices = new int[teams[index].playerCount];
        System.arraycopy(teams[index].playerIndices, 0, copy.playerIndices, 0,
                teams[index].playerIndices.length);
        copy.leagueId = teams[index].leagueId;
        copy.playerCount = teams[index].playerCount;
        copy.name = new TextBuffer(teams[index].name.toString());
        copy.city = new TextBuffer(teams[index].city.toString());
        copy.nickname = new TextBuffer(teams[index].nickname.toString());
        copy.code = new TextBuffer(teams[index].code.toString());
        copy.avgCloseShot = teams[index].avgCloseShot;
        copy.avgPass = teams[index].avgPass;
        copy.avgDribble = teams[index].avgDribble;
        copy.avgBlocking = teams[index].avgBlocking;
        copy.avgShtAcc = teams[index].avgShtAcc;
        copy.avgStealing = teams[index].avgStealing;
        copy.avgRebAcc = teams[index].avgRebAcc;
        copy.ovr = teams[index].ovr;
        // Reads the first five indices again, so the source team needs at least five players.
        for (int i = 0; i < 5; i++) {
            copy.playerIndices[i] = teams[index].playerIndices[i];
        }
        return copy;
    }

    // Reads a bit field that starts at bitPos, least significant bits first.
    private static int readBits(int bitPos, int bitCount, byte[] data) {
        int value = 0;
        int byteIndex = bitPos >> 3;
        int bitIndex = bitPos & 7;
        int done = 0;
        while (done < bitCount) {
            // For bitPos 19 and bitCount 11: byteIndex 2, bitIndex 3, so bits 3 to 7 of byte 2
            // fill result bits 0 to 4; then byte 3 fills bits 5 to 12, done reaches 13 and the
            // loop stops. The per-byte mask strips the sign extension of Java's signed bytes.
            value |= (data[byteIndex] >> bitIndex & (1 << 8 - bitIndex) - 1) << done;
            done += 8 - bitIndex;
            byteIndex++;
            bitIndex = 0;
        }
        // The previous byte may supply more bits than needed, so the value is cut back to bitCount
        // bits.
        return value & (1 << bitCount) - 1;
    }

    /**
     * Stored values are offsets from a per-field base: a raw value of 30 with base 150 reads as
     * 180.
     */
    private static int readField(int index, byte[] data) {
        return readBits(fieldStarts[index], fieldLengths[index], data) + fieldDefaults[index];
    }

    /**
     * Decodes one player record by index into a new UnitState and derives movement and geometry
     * values from the ratings in 16.16 fixed point, where 65536 is 1.0. Each call rereads the
     * record from the header stream and reuses the shared record buffer.
     */
    public static UnitState readPlayer(int index) {
        try {
            openHeader();
            UnitState player = new UnitState();
            // Records follow the 104-byte preamble back to back; record 10 of 20 bytes starts at
            // 104 + 200 = 304.
            int pos = 104 + index * recordLength;
            headerStream.reset();
            headerStream.skipBytes(pos);
            headerStream.read(recordBuffer, 0, recordLength);
            player.teamId = readField(0, recordBuffer);
            player.id = readField(1, recordBuffer);
            // Name fields hold offsets from namesStart into headerData.
            player.firstName = readCString(namesStart + readField(2, recordBuffer), headerData);
            player.lastName = readCString(namesStart + readField(3, recordBuffer), headerData);
            // The first name must be non-empty: first name Alex and last name Smith give A. Smith.
            player.shortName = new TextBuffer(new StringBuffer().append(player.firstName.charAt(0))
                    .append(". ")
                    .append(player.lastName)
                    .toString());
            player.playingPosition = readField(4, recordBuffer);
            player.lineupIndex = readField(5, recordBuffer);
            player.jerseyNumber = readField(6, recordBuffer);
            player.spriteSet = readField(7, recordBuffer);
            player.dunking = readField(8, recordBuffer);
            // Field 9 is not read.
            player.height = readField(10, recordBuffer);
            player.strength = readField(11, recordBuffer);
            int rawSpeed = readField(12, recordBuffer);
            player.ballControl = readField(13, recordBuffer);
            player.longShot = readField(14, recordBuffer);
            player.closeShot = readField(15, recordBuffer);
            player.midShot = readField(16, recordBuffer);
            player.freeThrow = readField(17, recordBuffer);
            player.blocking = readField(18, recordBuffer);
            player.stealing = readField(19, recordBuffer);
            player.spinSkill = readField(20, recordBuffer);
            player.passing = readField(21, recordBuffer);
            player.rebounding = readField(22, recordBuffer);
            player.jumping = readField(23, recordBuffer);
            player.offense = readField(24, recordBuffer);
            player.defense = readField(25, recordBuffer);
            player.stamina = readField(26, recordBuffer);
            player.aggression = readField(27, recordBuffer);
            player.overall = readField(28, recordBuffer);
            player.flags = readField(29, recordBuffer);
            // 262144 is 4.0, and each speed point adds 850 / 65536, so a raw speed of 100 gives
            // about 4.0 + 1.30.
            player.sprintSpeed = 262144 + NumberCodec.mul(rawSpeed << 16, 850);
            // runSpeed is three quarters of sprintSpeed, computed as a quarter times three.
            player.runSpeed = (player.sprintSpeed >> 2) * 3;

            // 655 is about one hundredth, so jumping acts as a percentage added to the 24971 base:
            // jumping 50 gives about 24971 * 1.5, or 37456.
            player.jumpHeight = 24971 + NumberCodec.mul(
                    NumberCodec.mul(NumberCodec.toFixed(player.jumping), 655),
                    24971);
            // The cone value shrinks as spinSkill rises: spinSkill 0 gives 102943, and spinSkill
            // 100 gives about 56, since 65536 - 65500 leaves 36.
            int frontValue = NumberCodec.mul(65536 - NumberCodec.mul(
                    NumberCodec.toFixed(player.spinSkill), 655), 102943);
            player.hoopConeCos = NumberCodec.cos(frontValue);
            player.hoopConeSin = NumberCodec.sin(frontValue);

            // The pass cone runs from 68629 at passing 0 down to about 34314 at passing 100, never
            // below the 34314 base.
            int backValue = 34314 + NumberCodec.mul(65536 - NumberCodec.mul(
                    NumberCodec.toFixed(player.passing), 655), 34315);
            player.passConeCos = NumberCodec.cos(backValue);
            player.passConeSin = NumberCodec.sin(backValue);

            // The height rating is scaled to a spin magnitude of about 0.0127 per point, halved.
            int spin = NumberCodec.mul(1664, NumberCodec.toFixed(player.height)) >> 1;

            // reach is about two thirds of spin and radius about 0.43 of spin: height 200 gives
            // spin 166400, reach about 110934 and radius about 71852.
            player.reach = NumberCodec.mul(43691, spin);
            player.radius = NumberCodec.mul(28298, spin);
            player.reachSquared = NumberCodec.mul(player.reach, player.reach);
            player.halfHeight = spin;
            player.moveSpd = 1000;
            return player;
        } catch (Throwable thrown) {
            // Any failure, including a checked IOException from the stream, is rethrown unchanged
            // without a throws clause.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Players with flag bit 8 count only when their team id has been unlocked; every other player
     * is always eligible.
     */
    public static boolean isEligible(UnitState player) {
        if (NumberCodec.hasBit(player.flags, 8)) {
            return Resources.isUnlocked(player.teamId);
        }
        return true;
    }

    /**
     * Sets out to the foot of the perpendicular from start onto the line through origin along
     * direction, and returns the dot product used as the distance along it. The result is that
     * distance only when direction has unit length. The temporary point comes from a pool and is
     * handed back before returning.
     */
    public static int projectPoint(Vector3 start, Vector3 origin, Vector3 direction, Vector3 out) {
        Vector3 diff;
        (diff = NumberCodec.obtainPoint()).setDifference(start, origin);
        int along = NumberCodec.dot(diff, direction);
        out.copyFrom(direction);
        out.scale(along);
        out.add(origin);
        NumberCodec.releasePoint(diff);
        return along;
    }

    /**
     * Finds the times t at which the offset from origin to the moving point, point + velocity * t,
     * is exactly radius * t long, so radius acts as a closing speed. It returns false when no such
     * time exists; otherwise it fills results with the root count and the roots in ascending
     * order, where one of two roots may be negative.
     */
    public static boolean solveIntercept(Vector3 point, Vector3 velocity, Vector3 origin, int radius, int[] results) {
        Vector3 center = NumberCodec.pushPoint(origin.x, origin.y, origin.z);
        Vector3 target = NumberCodec.pushPoint(point.x, point.y, point.z);
        Vector3 speed = NumberCodec.pushPoint(velocity.x, velocity.y, velocity.z);
        // All inputs are divided by 16. Every term of the quadratic is a product of two inputs, so
        // each shrinks by 256 and the roots stay the same while the squared terms stay smaller.
        center.x >>= 4;
        center.y >>= 4;
        center.z >>= 4;
        target.x >>= 4;
        target.y >>= 4;
        target.z >>= 4;
        speed.x >>= 4;
        speed.y >>= 4;
        speed.z >>= 4;
        int reach = radius >> 4;
        Vector3 diff = NumberCodec.pushPoint();
        int second = 0;
        diff.setDifference(target, center);
        int diffSpeed = NumberCodec.dot(diff, speed);
        int diffDiff = NumberCodec.dot(diff, diff);
        int speedSpeed = NumberCodec.dot(speed, speed);
        int reachSq = NumberCodec.mul(reach, reach);
        int denominator;
        int count;
        int first;
        // solve the quadratic for the times at which the distance equals the reach
        if ((denominator = NumberCodec.mul(131072, speedSpeed - reachSq)) == 0) {
            if (diffSpeed == 0) {
                NumberCodec.popPoints(4);
                return false;
            }
            count = 1;
            // The linear case gives t = -d·d / (2 d·v); with d·v zero there is no root, and a
            // negative time is rejected.
            if ((first = NumberCodec.div(-diffDiff, NumberCodec.mul(131072, diffSpeed))) < 0) {
                NumberCodec.popPoints(4);
                return false;
            }
        } else {
            int discriminant;
            // The reduced discriminant is (d·v)² - (v·v - r²)(d·d); below zero the distance never
            // equals the reach.
            if ((discriminant = NumberCodec.mul(diffSpeed, diffSpeed)
                    + NumberCodec.mul(reachSq - speedSpeed, diffDiff)) < 0) {
                NumberCodec.popPoints(4);
                return false;
            }
            count = 2;
            // Roots are (-2 d·v ± 2 sqrt) / 2(v·v - r²), so the square root is doubled to match.
            int root = NumberCodec.mul(131072, NumberCodec.sqrt(discriminant));
            first = NumberCodec.div(-2 * diffSpeed - root, denominator);
            second = NumberCodec.div(-2 * diffSpeed + root, denominator);
            // The call fails only when both roots lie in the past; one negative root is still
            // reported.
            if (first < 0 && second < 0) {
                NumberCodec.popPoints(4);
                return false;
            }
            if (first > second) {
                int swap = second;
                second = first;
                first = swap;
            }
        }
        // results[0] holds the count, results[1] the earliest time and results[2] the later one
        // when there are two.
        results[0] = count;
        if (count > 1) {
            results[1] = first;
            results[2] = second;
        } else {
            results[1] = first;
        }
        // Four points were pushed above, so every return path pops exactly four to keep the pool
        // balanced.
        NumberCodec.popPoints(4);
        return true;
    }

    public static String getFileName(int index) {
        return seasonFiles[index];
    }

    /**
     * A file is valid when its record exists and its header carries the two constants writeHeader
     * writes first, plus a nonzero third int, which writeHeader always writes as 1.
     */
    public static boolean isValidFile(int index) {
        boolean valid;
        if (valid = NumberCodec.recordExists(seasonFiles[index])) {
            byte[] data = NumberCodec.readRecord(seasonFiles[index], 1);
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            int[] header;
            valid = (header = readHeader(
                    new DataInputStream(stream)))[1] == 536870915 &&
                    header[0] == 2005406260 &&
                    header[2] != 0;
        }
        return valid;
    }

    /**
     * Zeroes all 18 slots and stamps slot 17 with the player index that addPlayerStats later uses
     * to find the stored record.
     */
    public static void resetStats(int playerIndex, int[] stats) {
        for (int i = 0; i < 18; i++) {
            stats[i] = 0;
        }
        stats[17] = playerIndex;
    }

    /**
     * Reads 18 shorts, 36 bytes, in the order writeStats writes them.
     */
    public static void readStats(int[] stats, DataInputStream stream) throws IOException {
        for (int i = 0; i < 18; i++) {
            stats[i] = stream.readShort();
        }
    }

    /**
     * writeShort keeps only the low 16 bits, so a slot above 32767 reads back negative.
     */
    public static void writeStats(int[] stats, DataOutputStream stream) throws IOException {
        for (int i = 0; i < 18; i++) {
            stream.writeShort(stats[i]);
        }
    }

    /**
     * Any side other than 0 maps to 0.
     */
    public static int otherSide(int side) {
        if (side == 0) {
            return 1;
        }
        return 0;
    }

    /**
     * The bounds are inclusive, so a point exactly on an edge counts as inside; y is ignored.
     */
    public static final boolean isOutside(Vector3 point) {
        if (point.x >= -938842 &&
                point.x <= 938842 &&
                point.z >= -499384 &&
                point.z <= 499384) {
            return false;
        }
        return true;
    }

    /**
     * Reads the 20-byte header laid out by writeHeader: three ints, two shorts, then one int.
     */
    public static final int[] readHeader(DataInputStream stream) {
        try {
            int[] values;
            (values = new int[6])[0] = stream.readInt();
            values[1] = stream.readInt();
            values[2] = stream.readInt();
            values[3] = stream.readShort();
            values[4] = stream.readShort();
            values[5] = stream.readInt();
            return values;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Writes the 20-byte header that readHeader and isValidFile expect; the team values must fit
     * in a short.
     */
    public static void writeHeader(DataOutputStream stream, int homeTeam, int awayTeam, int mode) throws IOException {
        stream.writeInt(2005406260);
        stream.writeInt(536870915);
        stream.writeInt(1);
        stream.writeShort(homeTeam);
        stream.writeShort(awayTeam);
        stream.writeInt(mode);
    }

    /**
     * The first three terms, slot 6 + 2 * slot 2 + slot 4, equal the points simulateGame credits
     * to a player; the rest add slots 7, 9, 11 and 13 in full and half of slot 8. For example 5
     * baskets, 1 long basket, 3 free throws, 4 in slot 8 and 2 assists give 3 + 10 + 1 + 2 + 2 =
     * 18.
     */
    public static int computeRating(int[] stats) {
        int sum = stats[6] +
                (stats[2] << 1);
        sum = sum + stats[4] +
                stats[7];

        sum = sum + (stats[8] >> 1) +
                stats[11];

        sum = sum + stats[9] +
                stats[13];

        return sum;
    }

    /**
     * Loads the schedule blob once; later calls return at once until closeKeys clears
     * recordStream.
     */
    public static void openKeys() {
        try {
            if (recordStream != null) {
                return;
            }
            byte[] data = NumberCodec.readBytes(2);
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            (recordStream = new DataInputStream(stream)).readInt();
            recordStream.readInt();
            gameCount = recordStream.readShort();
            firstPlayoffGame = recordStream.readShort();
            recordSize = recordStream.readByte();
            keyCount = recordStream.readShort();
            byte entryLength = recordStream.readByte();
            bitWidths = new byte[7];
            bitOffsets = new short[7];
            bitBias = new short[7];
            recordBytes = new byte[recordSize];
            // Four shorts are reserved per key, matching the index << 2 arithmetic in the key
            // getters.
            keys = new short[keyCount << 2];
            short offset = 0;
            for (int i = 0; i < 7; i++) {
                bitWidths[i] = recordStream.readByte();
                bitOffsets[i] = offset;
                offset += bitWidths[i];
            }
            for (int i = 0; i < 7; i++) {
                bitBias[i] = recordStream.readShort();
            }
            // each key holds the month, the day and the first game index
            for (int i = 0; i < keyCount; i++) {
                // A key entry packs the month, day and first-game fields from bit 0 in that order,
                // using the widths of game fields 2, 3 and 0, unlike the bit starts of a game
                // record.
                recordStream.read(recordBytes, 0, entryLength);
                keys[i << 2] = (short) (readBits(0, bitWidths[2], recordBytes) +
                        bitBias[2]);
                short dayPos = (short) (0 + bitWidths[2]);
                keys[(i << 2) + 1] = (short) (readBits(dayPos,
                        bitWidths[3], recordBytes) + bitBias[3]);
                short gamePos = (short) (dayPos + bitWidths[3]);
                keys[(i << 2) + 2] = (short) (readBits(gamePos,
                        bitWidths[0], recordBytes) + bitBias[0]);
            }
            // Marks the first game record, so readSeasonRecord's reset() plus index * recordSize
            // reaches game index.
            recordStream.mark(0);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Clearing these makes readSeasonRecord and the key getters fail until openKeys runs again.
     */
    public static void closeKeys() {
        recordStream = null;
        keys = null;
        bitWidths = null;
        bitOffsets = null;
        bitBias = null;
        recordBytes = null;
    }

    /**
     * Type 1 means the season record and any larger type the playoff record; below 1 there is no
     * save.
     */
    public static boolean hasSaveFile(int type) {
        if (type < 1) {
            return false;
        }
        return NumberCodec.recordExists(type == 1 ? "nbalive10_season.db" : "nbalive10_playoff.db");
    }

    /**
     * Builds a fresh save record for the chosen team, writes it, reloads it into saveData and, for
     * a playoff-only save, seeds the bracket at once. Checked exceptions are rethrown unchanged.
     */
    public static void createSave(int team, int type, int lastStage, int quarterMinutes, int extra) {
        try {
            // Nulling saveData forces loadSaveData below to reread the newly written record
            // instead of keeping the old buffer.
            saveData = null;
            openKeys();
            String name;
            NumberCodec.deleteRecord(name = type == 1 ? "nbalive10_season.db" : "nbalive10_playoff.db");
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream output;
            (output = new DataOutputStream(stream)).writeInt(1349480304);
            output.writeInt(33554437);
            // In a season save regular stages run up to lastStage and playoff stages up to
            // lastStage + 4. In a playoff save state[2] is -1, which makes findNextIndex skip
            // every regular game.
            state[0] = type;
            state[1] = quarterMinutes;
            if (type == 1) {
                state[2] = lastStage;
                state[3] = lastStage + 4;
            } else {
                state[2] = -1;
                state[3] = lastStage;
            }
            state[5] = 0;
            state[7] = team;
            state[8] = 0;
            // Save layout: state[9] is where the per-game flag bits start, placed after two score
            // bytes per game that begin at offset 323. state[10] begins after those flag bits.
            // With gameCount 1300 and firstPlayoffGame 1230, state[9] = 323 + 2600 = 2923 and
            // state[10] = 2923 + (70 >> 3) + 1 = 2932.
            state[9] = 323 + (gameCount << 1);
            state[10] = state[9] +
                    (gameCount - firstPlayoffGame >> 3) + 1;
            state[4] = 1;
            for (int i = 0; i < 11; i++) {
                output.writeInt(state[i]);
            }
            // The zero blocks are 180 bytes for six counters per team times 30 and 30 series-win
            // bytes; the -1 blocks are 30 seed bytes and 31 bracket bytes, where -1 means empty.
            // This places the score bytes at 52 + 180 + 30 + 30 + 31 = 323.
            output.write(new byte[180], 0, 180);
            output.write(new byte[30], 0, 30);
            byte[] emptySlots = new byte[30];
            for (int i = 0; i < 30; i++) {
                emptySlots[i] = -1;
            }
            output.write(emptySlots, 0, 30);
            byte[] emptyBracket = new byte[31];
            for (int i = 0; i < 31; i++) {
                emptyBracket[i] = -1;
            }
            output.write(emptyBracket, 0, 31);
            output.write(new byte[gameCount << 1], 0, gameCount << 1);
            int span;
            int flagBytes = (span = gameCount - firstPlayoffGame) >> 3;
            flagBytes++;
            output.write(new byte[flagBytes], 0, flagBytes);
            // One zeroed 21-byte stat record per player follows the flag bytes, starting at
            // state[10].
            output.write(new byte[21 * recordCount], 0, 21 * recordCount);
            NumberCodec.writeRecord(name, 1, stream.toByteArray());
            // loadSaveData picks its record from Resources.getMode(), not from type, so the mode
            // must already match type for the new record to load.
            loadSaveData();
            // A playoff-only save starts with the playoffs and advance bits set and the bracket
            // seeded, then persists straight away.
            if (type == 2) {
                state[8] = NumberCodec.setBit(state[8], 1, true);
                state[8] = NumberCodec.setBit(state[8], 0, true);
                assignSlots(team);
                writeSaveData();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Seeds a playoff bracket at random for both conferences. The selected team is kept among the
     * eight seeds of its conference, and each seed gets fake wins so that the standings order
     * matches the seeding. It then marks round 0 as begun, flags the playoff games and moves the
     * date key to the first playoff game.
     */
    private static void assignSlots(int team) {
        int[][] slots = new int[2][15];
        int rnd = NumberCodec.nextRandom(2);
        for (int side = 0; side < 2; side++) {
            // Conference 0 uses the upper eight bytes of each 16-byte block, conference 1 the
            // lower eight.
            int offset = side == 0 ? 8 : 0;
            int count = 0;
            // At most 15 teams per conference are gathered, in team order.
            for (int i = 0; i < teamCount && count < 15; i++) {
                if (teams[i].conference == side) {
                    slots[side][count++] = i;
                }
            }
            // One hundred swaps of two distinct random positions shuffle the gathered list; the
            // inner loop redraws until the two positions differ, so count must be at least 2.
            for (int i = 0; i < 100; i++) {
                int first;
                int second;
                for (first = NumberCodec.nextRandom(count), second = NumberCodec.nextRandom(count); first == second;
                        first = NumberCodec.nextRandom(count), second = NumberCodec.nextRandom(count)) {
                    ;
                }
                slots[side][first] ^= slots[side][second];
                slots[side][second] ^= slots[side][first];
                slots[side][first] ^= slots[side][second];
            }
            // If team landed beyond the first eight it trades places with a random seed position,
            // so it becomes a seed.
            int i = 0;
            while (i < count) {
                if (slots[side][i] == team && i >= 8) {
                    int target;
                    slots[side][i] ^= slots[side][target = NumberCodec.nextRandom(8)];
                    slots[side][target] ^= slots[side][i];
                    slots[side][i] ^= slots[side][target];
                    break;
                }
                i++;
            }
            // Overwrites a random seed with the selected team when it belongs to this conference
            // and still has no seed.
            if (teams[state[7]].conference == side) {
                int found = 0;
                for (int k = 0; k < 8; k++) {
                    if (slots[side][k] == state[7]) {
                        found = 1;
                        break;
                    }
                }
                if (found == 0) {
                    int target = NumberCodec.nextRandom(8);
                    slots[side][target] = state[7];
                }
            }
            // Seed k gets teamCount - 2k - parity wins: with 30 teams and parity 0 the seeds get
            // 30, 28, down to 16. The other conference gets parity 1 and one win fewer per seed.
            int parity = side + rnd & 1;
            for (int k = 0; k < 8; k++) {
                for (int n = 0; n < teamCount - (k << 1) - parity; n++) {
                    countWin(slots[side][k], false, false);
                }
                // The same seed order goes to the seed block read by slotToTeam and to the bracket
                // block read by slotFromIndex.
                saveData[k + 262 + offset] = (byte) slots[side][k];
                saveData[k + 292 + offset] = (byte) slots[side][k];
            }
        }
        // Bit 7 marks round 0 as begun, and bit 2 marks the selected team as qualified.
        state[8] = NumberCodec.setBit(state[8], 7, true);
        state[8] = NumberCodec.setBit(state[8], 2, true);
        updateFixtures();
        int[] found;
        try {
            if (false) {
                throw (IOException) null;
            }
            // The date of the first playoff game selects the matching key, and state[5] stays
            // unchanged when none matches.
            found = readSeasonRecord(firstPlayoffGame);
        } catch (IOException e) {
            found = null;
        }
        if (found != null) {
            int day = found[3];
            int month = found[2];
            for (int k = 0; k < keyCount; k++) {
                if (getKeyDay(k) == day && getKeyMonth(k) == month) {
                    state[5] = k;
                    return;
                }
            }
        }
    }

    /**
     * Switches the save into playoff mode with lastStage as the final stage, marks round 0 as
     * begun and flags that round's games; seeding must already be in the save.
     */
    public static void startPlayoffs(int lastStage) {
        state[3] = lastStage;
        state[0] = 2;
        state[8] = NumberCodec.setBit(state[8], 1, true);
        state[8] = NumberCodec.setBit(state[8], 7, true);
        updateFixtures();
    }

    /**
     * Loads the record for the current mode only when no buffer is held yet. A record with the
     * wrong magic or version leaves saveData null, while an IOException is printed and swallowed.
     */
    public static void loadSaveData() {
        try {
            int type;
            if ((type = Resources.getMode()) < 1) {
                return;
            }
            if (saveData != null) {
                return;
            }
            if ((saveData = NumberCodec.readRecord(
                    type == 1 ? "nbalive10_season.db" : "nbalive10_playoff.db",
                    1)) == null) {
                return;
            }
            ByteArrayInputStream stream = new ByteArrayInputStream(saveData);
            DataInputStream input;
            int magic = (input = new DataInputStream(stream)).readInt();
            int version = input.readInt();
            // Only on a match are the 11 state ints read, from bytes 8 to 51.
            if (magic == 1349480304 &&
                    version == 33554437) {
                for (int i = 0; i < 11; i++) {
                    state[i] = input.readInt();
                }
                return;
            }
            saveData = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies state into bytes 8 to 51 of the buffer, 11 ints of 4 bytes, and writes the whole
     * buffer; with no buffer loaded or mode below 1 nothing is written.
     */
    public static void writeSaveData() {
        int type;
        if ((type = Resources.getMode()) < 1) {
            return;
        }
        try {
            if (saveData != null) {
                String name = type == 1 ? "nbalive10_season.db" : "nbalive10_playoff.db";
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                DataOutputStream output = new DataOutputStream(stream);
                for (int i = 0; i < 11; i++) {
                    output.writeInt(state[i]);
                }
                System.arraycopy(stream.toByteArray(), 0, saveData, 8, 44);
                NumberCodec.writeRecord(name, 1, saveData);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void clearSaveData() {
        saveData = null;
    }

    public static int getSelectedTeam() {
        return state[7];
    }

    public static int getQuarterMinutes() {
        return state[1];
    }

    public static boolean hasPlayoffs() {
        return NumberCodec.hasBit(state[8], 1);
    }

    public static boolean isQualified() {
        return NumberCodec.hasBit(state[8], 2);
    }

    /**
     * True only while the advance bit is still clear and no game is pending; hasNoPendingMatch is
     * always true outside season mode.
     */
    public static boolean canAdvance() {
        if (!NumberCodec.hasBit(state[8], 0) &&
                hasNoPendingMatch()) {
            return true;
        }
        return false;
    }

    public static void setAdvanced() {
        state[8] = NumberCodec.setBit(state[8], 0, true);
    }

    public static boolean isTitleShown() {
        return NumberCodec.hasBit(state[8], 5);
    }

    public static void setTitleShown() {
        state[8] = NumberCodec.setBit(state[8], 5, true);
    }

    public static boolean isEliminated() {
        return NumberCodec.hasBit(state[8], 3);
    }

    public static boolean hasWonTitle() {
        return NumberCodec.hasBit(state[8], 4);
    }

    public static boolean hasUnlockedTeam() {
        return NumberCodec.hasBit(state[8], 6);
    }

    /**
     * Reads the two score bytes of a game as 0 to 255. An index outside 0 to gameCount - 1 returns
     * null and leaves out untouched.
     */
    public static int[] getGameScore(int index, int[] out) {
        if (index >= 0 && index < gameCount) {
            int pos = 323 + (index << 1);
            out[0] = 255 & saveData[pos];
            out[1] = 255 & saveData[pos + 1];
            return out;
        }
        return null;
    }

    /**
     * Decodes game index into seven values: 2 month, 3 day, 4 and 5 the two teams, 6 the stage.
     * Team values that point at seed positions are replaced by the seeded team. It returns null
     * out of range or when such a seed is still empty, and that null ends the forward scans that
     * call it.
     */
    public static int[] readSeasonRecord(int index) {
        try {
            if (index >= 0 && index < gameCount) {
                // Rewinds to the mark left by openKeys, so openKeys must have run.
                recordStream.reset();
                recordStream.skipBytes(index * recordSize);
                recordStream.read(recordBytes, 0, recordSize);
                int[] values = new int[7];
                for (int i = 0; i < 7; i++) {
                    values[i] = readBits(bitOffsets[i], bitWidths[i], recordBytes) +
                            bitBias[i];
                }
                // slotToTeam returns the signed seed byte, so an empty seed (-1) makes the whole
                // record null.
                if (values[5] >= teamCount) {
                    int team;
                    if ((team = slotToTeam(values[5])) < 0) {
                        return null;
                    }
                    values[5] = team;
                }
                if (values[4] >= teamCount) {
                    int team;
                    if ((team = slotToTeam(values[4])) < 0) {
                        return null;
                    }
                    values[4] = team;
                }
                return values;
            }
            return null;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Linear search over the keys; the first key with this month and day decides, and null means
     * no key matches.
     */
    public static int[] findRecord(int month, int day) {
        for (int i = 0; i < keyCount; i++) {
            int k;
            k = i << 2;
            if (keys[k] == month &&
                    keys[k + 1] == day) {
                return lookupRecord(i);
            }
        }
        return null;
    }

    /**
     * Starts at the first playable game at or after the key's first game. If that game does not
     * qualify, it follows the selected team's later playable games while the date still matches. A
     * game qualifies when it involves the selected team or a team index of 30 or more; otherwise
     * the result is null.
     */
    public static int[] lookupRecord(int index) {
        int k;
        k = index << 2;
        short day = keys[k + 1];
        short month = keys[k];
        int game = findNextIndex(keys[k + 2] - 1);
        try {
            if (false) {
                throw (IOException) null;
            }
            for (int[] record = readSeasonRecord(game); record != null &&
                    record[3] == day &&
                    record[2] == month; record = readSeasonRecord(
                    game = findNextTeamGame(game))) {
                if (record[4] == state[7] ||
                        record[5] == state[7] ||
                        record[4] >= 30 ||
                        record[5] >= 30) {
                    return record;
                }
            }
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Returns 0 for any index of keyCount or more; a negative index is not checked.
     */
    public static int getKeyDay(int index) {
        if (index < keyCount) {
            return keys[(index << 2) + 1];
        }
        return 0;
    }

    public static int getKeyMonth(int index) {
        if (index < keyCount) {
            return keys[index << 2];
        }
        return 0;
    }

    public static int getKeyFirstGame(int index) {
        if (index < keyCount) {
            return keys[(index << 2) + 2];
        }
        return 0;
    }

    public static int getDayIndex() {
        return state[5];
    }

    public static int getCurrentIndex() {
        return state[6];
    }

    /**
     * Accepts any index below gameCount, including negative ones, and returns false without change
     * otherwise.
     */
    public static boolean setCurrentIndex(int index) {
        if (index < gameCount) {
            state[6] = index;
            return true;
        }
        return false;
    }

    /**
     * Keeps the arrays by reference, so the caller must not reuse them before applySavedTables
     * runs.
     */
    public static void saveTables(int homeScore, int awayScore, int[][] homeStats, int[][] awayStats) {
        savedScores[0] = homeScore;
        savedScores[1] = awayScore;
        savedStats[0] = homeStats;
        savedStats[1] = awayStats;
    }

    /**
     * Records the held score for the current game, adds each held player row to the save for
     * league teams below 30, releases the rows and lets updateSeasonState advance the season. The
     * held rows must have at least playerCount entries for each side.
     */
    public static void applySavedTables() {
        int index;
        recordResult(index = state[6],
                savedScores[0], savedScores[1]);
        int[] record;
        try {
            if (false) {
                throw (IOException) null;
            }
            record = readSeasonRecord(index);
        } catch (IOException e) {
            record = null;
        }
        for (int side = 0; side < 2; side++) {
            SquadData team;
            // Side 0 pairs with schedule field 5 and side 1 with field 4, the order saveTables
            // used for its arrays.
            if ((team = teams[record[side == 0 ? 5 : 4]]).leagueId < 30) {
                for (int i = 0; i < team.playerCount; i++) {
                    addPlayerStats(savedStats[side][i]);
                }
            }
            savedStats[side] = null;
        }
        updateSeasonState();
    }

    /**
     * Adds a win to the total counter and, when flagged, to the conference and division counters;
     * teams 30 and above keep no record.
     */
    private static void countWin(int team, boolean sameConference, boolean sameDivision) {
        if (team >= 30) {
            return;
        }
        int off;
        // Six bytes per team from offset 52: three pairs of counters, and kind selects a pair as
        // kind * 2. The counters are signed bytes, so a value above 127 reads back as negative in
        // getWins.
        off = 52 + team * 6;
        saveData[off]++;
        if (sameConference) {
            saveData[off + 2]++;
        }
        if (sameDivision) {
            saveData[off + 4]++;
        }
    }

    /**
     * Losses use the odd bytes of the same six-byte block that countWin uses.
     */
    private static void countLoss(int team, boolean sameConference, boolean sameDivision) {
        if (team >= 30) {
            return;
        }
        int off;
        off = 52 + team * 6;
        saveData[off + 1]++;
        if (sameConference) {
            saveData[off + 3]++;
        }
        if (sameDivision) {
            saveData[off + 5]++;
        }
    }

    /**
     * kind 0 reads total wins, kind 1 conference wins and kind 2 division wins, matching the
     * counters countWin raises.
     */
    public static int getWins(int team, int kind) {
        return saveData[52 + team * 6 + (kind << 1)];
    }

    public static int getLosses(int team, int kind) {
        return saveData[52 + team * 6 + 1];
    }

    /**
     * Teams without a seed are skipped.
     */
    private static void countPlayoffWin(int team) {
        int slot;
        if ((slot = findPlayoffSlot(team)) < 0) {
            return;
        }
        int off;
        // findPlayoffSlot returns the slot plus teamCount, so subtracting teamCount again puts the
        // win count at 232 + slot. getSeriesWins reads the same byte.
        off = slot + 232 - teamCount;
        saveData[off]++;
    }

    /**
     * Unpacks a player's 21-byte stat record into out[0..15] and stamps out[17]; out[16] is left
     * as it was. With state[10] at 2932, player 5 starts at byte 2932 + 105 = 3037.
     */
    public static int[] readPlayerStats(int index, int[] out) {
        byte[] bs = new byte[21];
        int off = state[10] + index * 21;
        System.arraycopy(saveData, off, bs, 0, 21);
        for (int i = 0; i < 16; i++) {
            out[i] = readBits(fieldOffsets[i], fieldBits[i], bs);
        }
        // Field 14 is stored as a count divided by 60 and is scaled back up here. addPlayerStats
        // divides by 60 again before packing, so a value of 5 read from the save becomes 300.
        out[14] *= 60;
        out[17] = index;
        return out;
    }

    /**
     * Adds a game's stat row to the player's stored totals and repacks the record at stats[17].
     * The repacked bytes start from zero instead of the old record, which works because all 16
     * fields are rewritten.
     */
    private static void addPlayerStats(int[] stats) {
        int[] current = new int[18];
        readPlayerStats(stats[17], current);
        byte[] bs = new byte[21];
        int off = state[10] + stats[17] * 21;
        for (int i = 0; i < 16; i++) {
            current[i] += stats[i];
        }
        // This undoes the *60 from readPlayerStats. Integer division drops any remainder below 60,
        // so a total of 359 is stored as 5.
        current[14] /= 60;
        // pack each field back into its bit range
        for (int i = 0; i < 16; i++) {
            int value = current[i];
            int pos = fieldOffsets[i];
            int width = fieldBits[i];
            int byteIndex = pos >> 3;
            int done = 0;
            int bitIndex = pos & 7;
            // Each byte pass clears every bit from the field start upward before OR-ing in the
            // value, so fields must be written in ascending bit order: a later field restores what
            // an earlier write cleared, and value bits beyond the width are overwritten by the
            // next field.
            while (done < width) {
                int mask = (1 << bitIndex) - 1;
                bs[byteIndex] &= mask;
                bs[byteIndex] |= value >> done << bitIndex & ~mask;
                done += 8 - bitIndex;
                byteIndex++;
                bitIndex = 0;
            }
        }
        System.arraycopy(bs, 0, saveData, off, 21);
    }

    /**
     * Adds the players' stored totals into out, so the caller must pass out zeroed. Slot 0 becomes
     * the most games played by any one player, or in season mode the team's wins plus losses.
     * Indices outside 0 to 29 return null.
     */
    public static int[] getTeamStats(int index, int[] out) {
        int[] stats = new int[18];
        int best = 0;
        if (index >= 30 || index < 0) {
            return null;
        }
        for (int i = 0; i < teams[index].playerCount; i++) {
            readPlayerStats(teams[index].playerIndices[i], stats);
            best = Math.max(stats[0], best);
            for (int j = 0; j < 16; j++) {
                out[j] += stats[j];
            }
        }
        if (state[0] == 1) {
            best = getWins(index, 0) + getLosses(index, 0);
        }
        out[0] = best;
        return out;
    }

    /**
     * Returns the player index with the highest slot 15 across teams 0 to 29. Ties keep the
     * earlier player, and 0 comes back when nobody scores above 0.
     */
    public static int findTopScorer() {
        int best;
        best = 0;
        int bestScore = 0;
        int[] stats = new int[18];
        for (int t = 0; t < 30; t++) {
            for (int j = 0; j < teams[t].playerCount; j++) {
                readPlayerStats(teams[t].playerIndices[j], stats);
                if (stats[15] > bestScore) {
                    bestScore = stats[15];
                    best = teams[t].playerIndices[j];
                }
            }
        }
        return best;
    }

    /**
     * Keeps a descending top list in values[start .. start + count - 1]. A new value replaces the
     * last entry only when larger and then bubbles up, with ids and extra moving alongside. From
     * 50, 40, 30, inserting 45 gives 50, 40, 45 and then 50, 45, 40.
     */
    private static void insertRanked(int[] ids, int[] values, int[] extra, int value, int id, int ex, int start, int count) {
        int last;
        last = count - 1 + start;
        if (values[last] < value) {
            values[last] = value;
            ids[last] = id;
            extra[last] = ex;
            for (int i = count - 1; i > 0; i--) {
                int k;
                k = i + start;
                if (values[k] > values[k - 1]) {
                    values[k] ^= values[k - 1];
                    values[k - 1] ^= values[k];
                    values[k] ^= values[k - 1];
                    ids[k] ^= ids[k - 1];
                    ids[k - 1] ^= ids[k];
                    ids[k] ^= ids[k - 1];
                    extra[k] ^= extra[k - 1];
                    extra[k - 1] ^= extra[k];
                    extra[k] ^= extra[k - 1];
                }
            }
            return;
        }
    }

    /**
     * In season mode only, builds 12-man rosters for teams 30 and 31, one per conference, from the
     * players with the highest slot 15 totals: two centres (position 4), five of positions 2 and 3
     * and five of positions 0 and 1, ranked separately within each conference.
     */
    public static void buildRosters() {
        if (Resources.getMode() != 1) {
            return;
        }
        int[][] ratings = new int[2][12];
        int[] centerCount = new int[2];
        int[] forwardCount = new int[2];
        int[] guardCount = new int[2];
        int[][] ids = new int[2][12];
        int[][] positions = new int[2][12];
        int[] stats = new int[18];
        for (int i = 0; i < recordCount; i++) {
            UnitState player;
            player = null;
            try {
                if (false) {
                    throw (IOException) null;
                }
                player = readPlayer(i);
            } catch (IOException e) {
                ;
            }
            readPlayerStats(i, stats);
            // The conference of the player's team chooses the list, so conference values must be 0
            // or 1.
            int side = teams[player.teamId].conference;
            // Before each insert a list that is not yet full grows by one entry set to -1, so any
            // rating of 0 or more enters until the list is full.
            switch (player.playingPosition) {
                case 0:
                case 1:
                    if (guardCount[side] < 5) {
                        ratings[side][7 + guardCount[side]] = -1;
                        guardCount[side]++;
                    }
                    insertRanked(ids[side], ratings[side], positions[side], stats[15], i,
                            player.playingPosition, 7, guardCount[side]);
                    break;
                case 2:
                case 3:
                    if (forwardCount[side] < 5) {
                        ratings[side][2 + forwardCount[side]] = -1;
                        forwardCount[side]++;
                    }
                    insertRanked(ids[side], ratings[side], positions[side], stats[15], i,
                            player.playingPosition, 2, forwardCount[side]);
                    break;
                case 4:
                    if (centerCount[side] < 2) {
                        ratings[side][0 + centerCount[side]] = -1;
                        centerCount[side]++;
                    }
                    insertRanked(ids[side], ratings[side], positions[side], stats[15], i,
                            player.playingPosition, 0, centerCount[side]);
                    break;
                default:
                    break;
            }
        }
        for (int i = 0; i < 2; i++) {
            int slot;
            slot = i + 30;
            int k;
            k = 5;
            teams[slot].playerCount = 12;
            teams[slot].playerIndices = new int[12];
            teams[slot].playerIndices[0] = ids[i][0];
            int[] roster;
            roster = teams[slot].playerIndices;
            int n;
            n = k + 1;
            roster[5] = ids[i][1];
            // When the two best forwards hold different positions, the position-3 player goes to
            // roster slot 1 and the position-2 player to slot 2.
            if (positions[i][2] != positions[i][3]) {
                if (positions[i][2] == 2) {
                    ids[i][2] ^= ids[i][3];
                    ids[i][3] ^= ids[i][2];
                    ids[i][2] ^= ids[i][3];
                }
            }
            teams[slot].playerIndices[1] = ids[i][2];
            teams[slot].playerIndices[2] = ids[i][3];
            for (int j = 2; j < 5; j++) {
                teams[slot].playerIndices[n++] = ids[i][j + 2];
            }
            // Likewise, for differing guards the position-1 player takes roster slot 3 and the
            // position-0 player slot 4.
            if (positions[i][7] != positions[i][8]) {
                if (positions[i][7] == 0) {
                    ids[i][7] ^= ids[i][8];
                    ids[i][8] ^= ids[i][7];
                    ids[i][7] ^= ids[i][8];
                }
            }
            teams[slot].playerIndices[3] = ids[i][7];
            teams[slot].playerIndices[4] = ids[i][8];
            for (int j = 2; j < 5; j++) {
                teams[slot].playerIndices[n++] = ids[i][j + 7];
            }
        }
    }

    /**
     * Returns up to 15 team indices for the conference. The first four are the three division
     * leaders plus the best other team, sorted together, so a non-leader can rank above a leader;
     * the rest follow, sorted. Unused trailing entries stay 0.
     */
    public static int[] buildStandings(int conference) {
        int filled;
        filled = 0;
        int[] order = new int[15];
        int firstDivision;
        firstDivision = conference * 3;
        int mask;
        mask = 0;
        // Divisions conference * 3 to conference * 3 + 2 are scanned over teams 0 to 29 only.
        for (int i = 0; i < 3; i++) {
            int slot;
            slot = filled;
            int division;
            division = i + firstDivision;
            int best;
            best = -1;
            for (int j = 0; j < 30; j++) {
                if (teams[j].division == division) {
                    if (best < 0) {
                        best = j;
                    } else {
                        best = pickBetter(j, best);
                    }
                }
            }
            order[slot] = best;
            // Marks the three division leaders so that the wildcard search and the fill loop skip
            // them.
            mask = NumberCodec.setBit(mask, order[filled], true);
            filled++;
        }
        order[3] = -1;
        for (int i = 0; i < teamCount; i++) {
            if (teams[i].conference == conference &&
                    !NumberCodec.hasBit(mask, i)) {
                if (order[3] < 0) {
                    order[3] = i;
                } else if (pickBetter(i, order[3]) != order[3]) {
                    order[3] = i;
                }
            }
        }
        int fullMask;
        fullMask = NumberCodec.setBit(mask, order[3], true);
        filled++;
        // The first four are sorted before the remaining teams are appended, so the tail never
        // mixes with them.
        sortSlice(order, 0, 4);
        for (int i = 0; i < teamCount && filled < 15; i++) {
            if (teams[i].conference == conference &&
                    !NumberCodec.hasBit(fullMask, i)) {
                order[filled++] = i;
            }
        }
        sortSlice(order, 4, filled - 4);
        return order;
    }

    /**
     * Gathers the teams of one division, at most five because the result has five entries, sorted
     * best first; unused entries stay 0.
     */
    public static int[] collectByType(int type) {
        int count;
        count = 0;
        int[] result;
        result = new int[5];
        for (int i = 0; i < teamCount; i++) {
            if (teams[i].division == type) {
                result[count++] = i;
            }
        }
        sortSlice(result, 0, count);
        return result;
    }

    /**
     * When the game falls on the current key's date, returns true only if another playable game of
     * that day, other than index, still has no score. A game on any other date returns true. The
     * day test checks the day alone, not the month.
     */
    public static boolean hasOtherOption(int index) {
        try {
            if (false) {
                throw (IOException) null;
            }
            int[] record = readSeasonRecord(index);
            int pos = state[5] << 2;
            if (record[3] == keys[pos + 1] &&
                    record[2] == keys[pos]) {
                int next;
                int[] other = readSeasonRecord(next = findNextIndex(keys[pos + 2] - 1));
                short day = keys[pos + 1];
                for (; other != null &&
                        other[3] == day; other = readSeasonRecord(
                        next = findNextIndex(next))) {
                    if (next != index &&
                            !hasRecord(next)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the first game after index that the current save includes. A regular game qualifies
     * by stage, while a playoff game qualifies only once its flag bit is set. The result is -1 at
     * the first null record, meaning the end of the schedule or an empty seed.
     */
    private static int findNextIndex(int index) {
        try {
            if (false) {
                throw (IOException) null;
            }
            index++;
            for (int[] record = readSeasonRecord(index); record != null; record = readSeasonRecord(index)) {
                int stage;
                // Regular stages run from 0 to 3 and count while they do not exceed state[2].
                if ((stage = record[6]) <= 3 && stage <= state[2] &&
                        state[2] != -1) {
                    return index;
                }
                // playoff games count only once their flag bit is set
                if (stage > 3 &&
                        stage <= state[3] &&
                        state[3] != -1) {
                    // One flag bit per game from firstPlayoffGame on, stored in bytes from
                    // state[9]. Game firstPlayoffGame + 10 maps to byte 1, bit 2. The index must not
                    // be below firstPlayoffGame, or byteIndex becomes negative.
                    int byteIndex = index - firstPlayoffGame >> 3;
                    int bit = index - firstPlayoffGame & 7;
                    int pos = state[9] + byteIndex;
                    if ((saveData[pos] & 1 << bit) != 0) {
                        return index;
                    }
                }
                index++;
            }
            return -1;
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Follows findNextIndex until a game involves the selected team; -1 means none is left.
     */
    public static int findNextTeamGame(int index) {
        try {
            if (false) {
                throw (IOException) null;
            }
            int game = findNextIndex(index);
            int target;
            target = state[7];
            for (; game >= 0;
                    game = findNextIndex(game)) {
                int[] record;
                if ((record = readSeasonRecord(game)) != null &&
                        (record[5] == target || record[4] == target)) {
                    return game;
                }
            }
            return -1;
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * A game counts as unplayed while its two score bytes are equal. Recorded games are never
     * level because simulateGame breaks ties, and unplayed games stay 0-0.
     */
    public static int findNextUnplayed(int index) {
        int game;
        game = findNextIndex(index);
        int[] scores;
        scores = new int[2];
        for (; game >= 0;
                game = findNextIndex(game)) {
            getGameScore(game, scores);
            if (scores[0] == scores[1]) {
                return game;
            }
        }
        return -1;
    }

    /**
     * In season mode, a match is pending while any playable game from the current date's first
     * game to the end of the schedule is unplayed, not only that date's games.
     */
    public static boolean hasNoPendingMatch() {
        if (state[0] == 1 &&
                findNextUnplayed(keys[(state[5] << 2) + 2] - 1) >= 0) {
            return false;
        }
        return true;
    }

    /**
     * In season mode, once every game is played it seeds each conference's top eight and marks the
     * selected team as qualified if seeded. In playoff mode it flags the current round's games
     * and, when the round is finished, writes the winners into the next round or ends the
     * playoffs.
     */
    private static void updateSeasonState() {
        if (state[0] == 1) {
            if (hasNoPendingMatch()) {
                for (int side = 0; side < 2; side++) {
                    byte first;
                    int offset;
                    offset = side == 0 ? 8 : 0;
                    int[] order;
                    // The standings order fills both the seed block and the bracket block of this
                    // conference.
                    order = buildStandings(side);
                    for (int i = 0; i < 8; i++) {
                        saveData[i + 262 + offset] = (byte) order[i];
                        saveData[i + 292 + offset] = (byte) order[i];
                    }
                    // Seed i and seed 7 - i meet in round 0; the better of each pair is moved to
                    // the upper position.
                    for (int i = 0; i < 4; i++) {
                        first = saveData[i + 262 + offset];
                        byte last;
                        if (pickBetter(last = saveData[270 - i - 1 + offset],
                                first) != first) {
                            saveData[i + 262 + offset] = last;
                            saveData[270 - i - 1 + offset] = first;
                        }
                    }
                }
                int offset;
                offset = teams[state[7]].conference == 0 ? 8 : 0;
                int found;
                found = 0;
                for (int i = 0; i < 8; i++) {
                    if (saveData[i + 262 + offset] == state[7]) {
                        found = 1;
                        break;
                    }
                }
                if (found != 0) {
                    state[8] = NumberCodec.setBit(state[8], 2, true);
                }
                return;
            }
        } else if (state[0] == 2) {
            updateFixtures();
            boolean roundComplete;
            if (state[0] == 2 &&
                    findNextUnplayed(keys[(state[5] << 2) + 2] - 1) >= 0) {
                roundComplete = false;
            } else {
                roundComplete = true;
            }
            if (roundComplete) {
                int round;
                // getPlayoffRound is 0 to 3; rounds 0 to 2 advance winners, and a finished round 3
                // settles the title.
                if ((round = getPlayoffRound()) < 3) {
                    int nextRound = round + 1;
                    int nextSize = 8 >> nextRound;
                    int size = 8 >> round;
                    int[] winners = new int[nextSize];
                    for (int side = 0; side < 2; side++) {
                        int start = 0;
                        for (int r = 0; r < round; r++) {
                            start += 8 >> r;
                        }
                        int from;
                        int to;
                        // from is the bracket index of this round's first pairing and to that of
                        // the next round. Round 0 gives from 0 and to 16, or 8 and 20 for
                        // conference 0; round 1 gives 16 and 24, or 20 and 26; round 2 gives 24
                        // and 28, or 26 and 29.
                        to = (from = start << 1) + (size << 1);
                        if (side == 0) {
                            from += size;
                            to += nextSize;
                        }
                        // high and low pair seed 1 with seed 8, seed 2 with seed 7, and so on.
                        for (int i = 0; i < size >> 1; i++) {
                            int high = i + from;

                            int low = size - i - 1 + from;

                            // On equal series wins the lower position advances.
                            if (getSeriesWins(high) > getSeriesWins(low)) {
                                winners[i] = slotToTeam(high + teamCount);
                            } else {
                                winners[i] = slotToTeam(low + teamCount);
                            }

                            saveData[i + 292 + to] = (byte) winners[i];
                        }

                        // Winners are reordered pairwise, first against last, so the better team
                        // takes the upper position of each new pairing before the seed bytes are
                        // written.
                        for (int i = 0; i < nextSize >> 1; i++) {
                            int first = i;

                            int last = nextSize - i - 1;

                            if (pickBetter(winners[last], winners[first]) != winners[first]) {
                                winners[last] ^= winners[first];
                                winners[first] ^= winners[last];
                                winners[last] ^= winners[first];
                            }
                        }

                        for (int i = 0; i < nextSize; i++) {
                            saveData[i + 262 + to] = (byte) winners[i];
                        }
                    }
                    // Marks round nextRound as begun; getPlayoffRound counts these bits.
                    state[8] = NumberCodec.setBit(state[8], nextRound + 7, true);
                    updateFixtures();
                    writeSaveData();
                    return;
                }
                // A finished final awards the title only when the selected team qualified and was
                // never eliminated, and unlocks the team once.
                if (NumberCodec.hasBit(state[8], 2) &&
                        !NumberCodec.hasBit(state[8], 3)) {
                    state[8] = NumberCodec.setBit(state[8], 4, true);
                    if (!Resources.isUnlocked(state[7])) {
                        Resources.setUnlocked(state[7]);
                        Resources.saveSettings();
                        state[8] = NumberCodec.setBit(state[8], 6, true);
                    }
                }
            }
        }
    }

    /**
     * Seed-position values start at teamCount: teamCount + i reads seed byte i. A value below
     * teamCount returns -1, and an empty seed also reads -1.
     */
    private static int slotToTeam(int slot) {
        int index;
        if (slot < teamCount) {
            return -1;
        }
        index = slot - teamCount;
        return saveData[index + 262];
    }

    /**
     * Reads bracket byte index, 0 to 30; any other index returns -1.
     */
    private static int slotFromIndex(int index) {
        int result;
        result = -1;
        if (index < 0 || index >= 31) {
            return result;
        }
        return saveData[index + 292];
    }

    /**
     * Returns the team's 1-based position within its conference's eight round-0 bracket bytes, or
     * -1 when absent.
     */
    public static int findSlot(int value) {
        for (int i = 0; i < 16; i++) {
            if (saveData[i + 292] == value) {
                if (i >= 8) {
                    return i - 8 + 1;
                }
                return i + 1;
            }
        }
        return -1;
    }

    /**
     * Reads the team at a bracket position. Rounds 0 to 2 use bases 0, 16 and 24, shifted by the
     * round size for conference 0; home mirrors the index within the round. The final uses byte 29
     * for home and 28 otherwise, and values above teamCount come back as -1.
     */
    public static int lookupSlot(int round, int side, int position, int home) {
        int slot;
        if (round < 3) {
            int index = 0;
            int base = 0;
            int size = 8 >> round;
            // In round 0 position 0 stays at index 0, position 1 maps to index 3, and any higher
            // position p maps to p - 1.
            switch (round) {
                case 0:
                    if (position == 1) {
                        index = 3;
                        break;
                    }
                    if (position > 1) {
                        index = position - 1;
                    }
                    break;
                case 1:
                    base = 16;
                    index = position;
                    break;
                case 2:
                    base = 24;
                    break;
                default:
                    break;
            }

            if (side == 0) {
                base += size;
            }

            // For round 0, conference 0, position 2 and home set: size 8, base 8 and index 1,
            // mirrored to 6, so bracket byte 14 is read.
            if (home > 0) {
                index = size - index - 1;
            }

            slot = slotFromIndex(base + index);
        } else if (home > 0) {
            slot = slotFromIndex(29);
        } else {
            slot = slotFromIndex(28);
        }

        int result = slot;

        if (slot > teamCount) {
            result = -1;
        }

        return result;
    }

    /**
     * Shift binds looser than addition, so this is 8 >> (round + 1): 4 pairings per conference in
     * round 0, 2 in round 1, 1 in round 2 and 1 in the final.
     */
    public static int getSlotSize(int round) {
        if (round < 3) {
            return 8 >> round + 1;
        }
        return 1;
    }

    /**
     * Returns the seed index plus teamCount for the last matching seed, or -1 when the team is
     * unseeded.
     */
    private static int findPlayoffSlot(int team) {
        int result = -1;
        for (int i = 0; i < 30; i++) {
            if (saveData[i + 262] == team) {
                result = i + teamCount;
            }
        }
        return result;
    }

    /**
     * A final stage of 7 needs 4 wins, 5 needs 2 and 4 needs 1.
     */
    private static int getWinsNeeded() {
        return state[3] - 4 + 1;
    }

    public static int getLastPlayoffStage() {
        return state[3];
    }

    // Marks the playoff games that still have to be played in the current round.
    private static void updateFixtures() {
        int off = 0;
        int pairSize = 8;
        // Before the playoffs getPlayoffRound is -1, which hits the default case below and returns
        // without flagging anything.
        int playoffRound = getPlayoffRound();
        int winsNeeded = getWinsNeeded();
        // This is (1 << (state[3] - 4)) + 1: 9 games for a final stage of 7 and 3 for 5, capping
        // how many games one pairing can flag.
        int maxGames = (1 << state[3] - 4) + 1;

        int start = firstPlayoffGame;

        // Playoff games are laid out by round: 8 series of 7 games, then 4, then 2. Round 2
        // therefore starts at firstPlayoffGame + 56 + 28.
        for (int i = 0; i < playoffRound; i++) {
            start += (8 >> i) * 7;
        }

        int pos = start;
        for (int side = 0; side < 2; side++) {
            if (playoffRound < 3) {
                switch (playoffRound) {
                    case 0:
                        off = 0;
                        break;
                    case 1:
                        off = 16;
                        break;
                    case 2:
                        off = 24;
                        break;
                    default:
                        return;
                }

                pairSize = 8 >> playoffRound;

                if (side == 0) {
                    off += pairSize;
                }

            } else if (side == 0) {
                off = 28;
                pairSize = 2;
            }

            // Each pairing joins positions i and pairSize - 1 - i, the same pairing
            // updateSeasonState uses.
            for (int i = 0; i < pairSize >> 1; i++) {
                int j;
                j = pairSize - i - 1;

                int r1 = getSeriesWins(i + off);
                int r2 = getSeriesWins(j + off);
                if (r1 < winsNeeded &&
                        r2 < winsNeeded) {
                    int remaining;
                    // Games played so far plus the fewest still needed to finish: with 4 needed
                    // and a 2-1 series, 3 + 2 = 5 games get flagged.
                    remaining = r1 + r2 +
                            Math.min(winsNeeded - r1, winsNeeded - r2);
                    int count;
                    count = 0;
                    int cur = pos;
                    // Every pairing scans from the start of the round and matches by the upper
                    // team alone, counting only games up to the final stage.
                    int teamSlot = slotToTeam(i + off + teamCount);
                    while (count < maxGames && remaining > 0) {
                        int[] record;
                        try {
                            if (false) {
                                throw (IOException) null;
                            }
                            record = readSeasonRecord(cur);
                        } catch (IOException e) {
                            record = null;
                        }
                        if (record == null) {
                            break;
                        }
                        if (record[6] <= state[3] &&
                                (record[5] == teamSlot ||
                                        record[4] == teamSlot)) {
                            int byteIndex = cur - firstPlayoffGame >> 3;
                            int bit = cur - firstPlayoffGame & 7;
                            int flagPos = state[9] + byteIndex;
                            saveData[flagPos] = (byte) (saveData[flagPos] |
                                    1 << bit);
                            count++;
                            remaining--;
                        }
                        cur++;
                    }
                }
            }
        }
    }

    /**
     * Prefers more total wins, then, within one division, more division wins, then, within one
     * conference, more conference wins. A full tie returns b, so callers that pass the current
     * holder as b keep it.
     */
    private static int pickBetter(int a, int b) {
        if (getWins(a, 0) > getWins(b, 0)) {
            return a;
        }
        if (getWins(a, 0) < getWins(b, 0)) {
            return b;
        }
        if (teams[a].division == teams[b].division) {
            if (getWins(a, 2) > getWins(b, 2)) {
                return a;
            }
            if (getWins(a, 2) < getWins(b, 2)) {
                return b;
            }
        }
        if (teams[a].conference == teams[b].conference) {
            if (getWins(a, 1) > getWins(b, 1)) {
                return a;
            }
            if (getWins(a, 1) < getWins(b, 1)) {
                return b;
            }
        }
        return b;
    }

    /**
     * Exchange sort, best first by pickBetter; a full tie leaves the earlier team in place.
     */
    private static void sortSlice(int[] values, int start, int count) {
        int end;
        end = count + start;
        for (int i = start; i < end - 1; i++) {
            for (int j = i + 1; j < end; j++) {
                if (values[i] != pickBetter(values[j], values[i])) {
                    values[i] ^= values[j];
                    values[j] ^= values[i];
                    values[i] ^= values[j];
                }
            }
        }
    }

    /**
     * Reads the series-win byte at 232 + index for indices below 30; larger indices give 0.
     */
    private static int getSeriesWins(int index) {
        byte rank;
        rank = 0;
        if (index < 30) {
            rank = saveData[index + 232];
        }
        return rank;
    }

    /**
     * A 0-0 score means no result has been recorded.
     */
    public static boolean hasRecord(int index) {
        int[] scores;
        scores = new int[2];
        getGameScore(index, scores);
        if (scores[0] == 0 &&
                scores[1] == 0) {
            return false;
        }
        return true;
    }

    // Share of total for the given weight, rounded to the nearest whole number.
    private static int scaleShare(int total, int weight, int sum) {
        // Rounds half up: total 10, weight 4 and sum 7 give 40 / 7 = 5.71, so 6; weight 3 gives
        // 4.29, so 4. Rounded shares can sum above or below total, which is why callers hand out
        // the remainder.
        int ratio;
        int result;
        result = NumberCodec.toInt(ratio = NumberCodec.div(total * weight, sum));
        if ((ratio & 0xFFFF) >= 32768) {
            result++;
        }
        return result;
    }

    /**
     * closeShot 80, midShot 60 and overall 90 give 0.25 * 60 + 0.75 * 80 = 75, then 75 * 90 / 100
     * = 67.5, reduced to a whole number by toInt.
     */
    private static int shotWeight(UnitState player) {
        int weight;
        // A weight of 0.25 for the lower of closeShot and midShot plus 0.75 for the higher, in fixed point,
        // then scaled by overall percent.
        weight = (Math.min(player.closeShot, player.midShot) << 14) +
                Math.max(player.closeShot, player.midShot) * 49152;
        return NumberCodec.toInt(weight * player.overall / 100);
    }

    /**
     * Splits total made baskets over players start to start + count - 1 by shotWeight, adding to
     * slot 2. It then splits each player's baskets into long ones (slot 4, attempts in slot 3) and
     * the rest, and puts all attempts in slot 1.
     */
    private static void distributeShots(int total, UnitState[] players, int[][] stats, int start, int count) {
        int assigned;
        int sum;
        assigned = 0;
        sum = 0;
        for (int i = 0; i < count; i++) {
            sum += shotWeight(players[i + start]);
        }
        for (int i = 0; i < count; i++) {
            int idx;
            idx = i + start;
            int share;
            share = scaleShare(total, shotWeight(players[idx]), sum);
            assigned += share;
            stats[idx][2] += share;
        }
        // The shortfall from rounding goes one basket at a time to random players; when shares
        // overshoot, the loop does not run.
        for (int i = total - assigned; i > 0; i--) {
            stats[NumberCodec.nextRandom(count) + start][2]++;
        }
        for (int i = 0; i < count; i++) {
            int idx;
            idx = i + start;
            UnitState player = players[idx];
            int share = stats[idx][2];
            int weight = shotWeight(player);
            int product;
            int split;
            // The long-shot count is round(baskets * longShot / 100); at longShot 50, 10 baskets
            // give 5 long ones, about 16 attempts at a rate of 0.3.
            if ((split = NumberCodec.toInt(product = (share << 14) * player.longShot / 100) +
                    ((product & 0xFFFF) >= 32768 ? 1 : 0)) > 0) {
                // Conversion rate of 0.2 + 0.2 * longShot%.
                int rate = 13107 + 13107 * player.longShot / 100;
                int attempts = NumberCodec.toInt(NumberCodec.div(
                        NumberCodec.toFixed(split), rate));
                stats[idx][4] = split;
                stats[idx][3] = attempts;
            }
            int rest = share - split;
            // Other shots convert at 0.4 plus 0.1 * weight / 100: weight 67 gives about 0.467, so
            // 5 baskets need about 10 attempts.
            int rate = 26214 + weight * 6554 / 100;
            int attempts = NumberCodec.toInt(
                    NumberCodec.div(NumberCodec.toFixed(rest), rate));
            stats[idx][1] = attempts + stats[idx][3];
        }
    }

    /**
     * Splits free throws by aggression among players with a shot attempt (slot 1 above 0). Slot 5
     * receives the share and slot 6 the share times freeThrow%, rounded up only strictly above one
     * half.
     */
    private static void distributeFreeThrows(int total, UnitState[] players, int[][] stats, int start, int count) {
        int assigned, sum;
        assigned = 0;
        sum = 0;
        for (int i = 0; i < count; i++) {
            int idx;
            idx = i + start;
            if (stats[idx][1] > 0) {
                sum += players[idx].aggression;
            }
        }
        for (int i = 0; i < count; i++) {
            int idx;
            idx = i + start;
            if (stats[idx][1] > 0) {
                int share;
                share = scaleShare(total, players[idx].aggression, sum);
                int rate;
                rate = NumberCodec.div(players[idx].freeThrow, 100);
                stats[idx][5] = share;
                stats[idx][6] = NumberCodec.toInt(rate * share);
                if ((rate * share & 0xFFFF) > 32768) {
                    stats[idx][6]++;
                }
                assigned += share;
            }
        }
        // Leftover free throws go to random players in the range, whether or not they attempted a
        // shot, and count in both slots.
        for (int i = total - assigned; i > 0; i--) {
            int idx;
            idx = NumberCodec.nextRandom(count) + start;
            stats[idx][5]++;
            stats[idx][6]++;
        }
    }

    /**
     * Weights slot 9 by half of passing plus half of spinSkill, then hands out the rounding
     * remainder at random.
     */
    private static void distributeAssists(int total, UnitState[] players, int[][] stats, int start, int count) {
        if (total == 0) {
            return;
        }
        int sum;
        sum = 0;
        int assigned;
        assigned = 0;
        for (int i = 0; i < count; i++) {
            int idx;
            idx = i + start;
            sum += (players[idx].passing >> 1) +
                    (players[idx].spinSkill >> 1);
        }
        for (int i = 0; i < count; i++) {
            int idx;
            idx = i + start;
            int share;
            share = scaleShare(total, (players[idx].passing >> 1) +
                    (players[idx].spinSkill >> 1), sum);
            stats[idx][9] = share;
            assigned += share;
        }
        for (int i = total - assigned; i > 0; i--) {
            stats[NumberCodec.nextRandom(count) + start][9]++;
        }
    }

    /**
     * Weights slot 11 by stealing.
     */
    private static void distributeSteals(int total, UnitState[] players, int[][] stats, int start, int count) {
        if (total == 0) {
            return;
        }
        int assigned, sum;
        sum = 0;
        assigned = 0;
        for (int i = 0; i < count; i++) {
            sum += players[i + start].stealing;
        }
        for (int i = 0; i < count; i++) {
            int idx;
            idx = i + start;
            int share;
            share = scaleShare(total, players[idx].stealing, sum);
            stats[idx][11] = share;
            assigned += share;
        }
        for (int i = total - assigned; i > 0; i--) {
            stats[NumberCodec.nextRandom(count) + start][11]++;
        }
    }

    /**
     * Weights slot 13 by blocking.
     */
    private static void distributeBlocks(int total, UnitState[] players, int[][] stats, int start, int count) {
        if (total == 0) {
            return;
        }
        int assigned, sum;
        sum = 0;
        assigned = 0;
        for (int i = 0; i < count; i++) {
            sum += players[i + start].blocking;
        }
        for (int i = 0; i < count; i++) {
            int idx;
            idx = i + start;
            int share;
            share = scaleShare(total, players[idx].blocking, sum);
            stats[idx][13] = share;
            assigned += share;
        }
        for (int i = total - assigned; i > 0; i--) {
            stats[NumberCodec.nextRandom(count) + start][13]++;
        }
    }

    /**
     * Weights rebounds by rebounding.
     */
    private static void distributeRebounds(int total, UnitState[] players, int[][] stats, int start, int count) {
        if (total == 0) {
            return;
        }
        int sum, assigned;
        sum = 0;
        assigned = 0;
        for (int i = 0; i < count; i++) {
            sum += players[i + start].rebounding;
        }
        for (int i = 0; i < count; i++) {
            int idx;
            idx = i + start;
            int share;
            share = scaleShare(total, players[idx].rebounding, sum);
            stats[idx][8] = share;
            assigned += share;
        }
        for (int i = total - assigned; i > 0; i--) {
            stats[NumberCodec.nextRandom(count) + start][8]++;
        }
        // Moves a quarter of each player's rebounds from slot 8 into slot 7, so 9 becomes 2 and 7.
        for (int i = 0; i < count; i++) {
            int idx;
            idx = i + start;
            stats[idx][7] = NumberCodec.toInt(stats[idx][8] << 14);
            stats[idx][8] -= stats[idx][7];
        }
    }

    /**
     * Simulates a schedule game that has no score yet. It derives team totals from the starters'
     * ratings, spreads them over the players, records the result and player stats, and moves the
     * date key to the game's date. A game that already has a score is left alone.
     */
    public static void simulateGame(int index) {
        if (hasRecord(index)) {
            return;
        }
        try {
            if (false) {
                throw (IOException) null;
            }
            SquadData[] teamPair = new SquadData[2];
            UnitState[][] players = new UnitState[2][16];
            int[] record = readSeasonRecord(index);
            int[][] totals = new int[2][18];
            int[][][] stats = new int[2][16][18];
            int[] starterShare = new int[2];
            int[] attack = new int[2];
            int[] defense = new int[2];
            int[] skill = new int[2];
            int[] scores = new int[2];
            int[] benchCount = new int[2];

            // Side 0 is the team in field 5, whose score is passed first to recordResult.
            teamPair[0] = teams[record[5]];
            teamPair[1] = teams[record[4]];

            // Rosters for teams 30 and above are rebuilt from the current stat leaders before
            // their players are read.
            if (record[5] >= 30 ||
                    record[4] >= 30) {
                buildRosters();
            }
            for (int side = 0; side < 2; side++) {
                int starterSum = 0;
                int benchSum = 0;
                // Ineligible bench players are left out of the bench count and the bench average.
                benchCount[side] = teamPair[side].playerCount - 5;
                for (int i = 0; i < teamPair[side].playerCount; i++) {
                    players[side][i] = readPlayer(teamPair[side].playerIndices[i]);
                    resetStats(players[side][i].id, stats[side][i]);
                    if (i < 5) {
                        starterSum += players[side][i].overall;
                        attack[side] += players[side][i].offense;
                        defense[side] += players[side][i].defense;
                        skill[side] += players[side][i].freeThrow;
                    } else if (!isEligible(players[side][i])) {
                        benchCount[side]--;
                    } else {
                        benchSum += players[side][i].overall;
                    }
                }
                // The starters' average overall divided by the bench average, minus 0.5: 80
                // against 64 gives 1.25 - 0.5 = 0.75. This is then scaled by 65536 plus
                // nextRandom(32768) minus 16384.
                starterShare[side] = NumberCodec.div(starterSum / 5,
                        benchSum / benchCount[side]);
                starterShare[side] -= 32768;
                starterShare[side] = NumberCodec.mul(starterShare[side],
                        65536 + NumberCodec.nextRandom(32768) - 16384);
                // Quarters shorter than 12 minutes give every total to the starters.
                if (state[1] < 12) {
                    starterShare[side] = 65536;
                }
                starterShare[side] = NumberCodec.clamp(starterShare[side], 0, 65536);
                attack[side] /= 5;
                defense[side] /= 5;
                skill[side] /= 5;
            }
            for (int side = 0; side < 2; side++) {
                // Equal attack and opposing defence make the ratio term 0, leaving 30 plus
                // nextRandom(30) minus 15 made baskets before scaling.
                int points = NumberCodec.toInt((NumberCodec.div(attack[side],
                        defense[side + 1 & 1]) - 65536) * 50) +
                        (30 + NumberCodec.nextRandom(30) - 15);
                // Each total scales by quarter minutes over 12: 30 baskets become 15 at 6-minute
                // quarters, and an average freeThrow of 80 gives 20 + 8 = 28 free throws at 12
                // minutes.
                totals[side][2] = points * state[1] / 12;
                totals[side][6] = (20 + skill[side] * 10 / 100) * state[1] / 12;
                totals[side][11] = (5 + NumberCodec.nextRandom(5)) * state[1] / 12;
                totals[side][13] = (2 + NumberCodec.nextRandom(6)) * state[1] / 12;
                totals[side][12] = (10 + NumberCodec.nextRandom(10)) * state[1] / 12;
                totals[side][9] = NumberCodec.toInt((32768 +
                        NumberCodec.nextRandom(9830)) * points) *
                        state[1] / 12;
            }

            for (int side = 0; side < 2; side++) {
                int total;
                int starters;
                int bench;

                total = totals[side][2];
                // starterShare times the total, truncated to whole events, goes to the five
                // starters and the rest to the bench.
                starters = NumberCodec.toInt(starterShare[side] * total);
                bench = total - starters;
                distributeShots(starters, players[side], stats[side], 0, 5);
                distributeShots(bench, players[side], stats[side], 5, benchCount[side]);

                total = totals[side][6];
                starters = NumberCodec.toInt(starterShare[side] * total);
                bench = total - starters;
                distributeFreeThrows(starters, players[side], stats[side], 0, 5);
                distributeFreeThrows(bench, players[side], stats[side], 5, benchCount[side]);

                total = totals[side][9];
                starters = NumberCodec.toInt(starterShare[side] * total);
                bench = total - starters;
                distributeAssists(starters, players[side], stats[side], 0, 5);
                distributeAssists(bench, players[side], stats[side], 5, benchCount[side]);

                total = totals[side][11];
                starters = NumberCodec.toInt(starterShare[side] * total);
                bench = total - starters;
                distributeSteals(starters, players[side], stats[side], 0, 5);
                distributeSteals(bench, players[side], stats[side], 5, benchCount[side]);

                total = totals[side][13];
                starters = NumberCodec.toInt(starterShare[side] * total);
                bench = total - starters;
                distributeBlocks(starters, players[side], stats[side], 0, 5);
                distributeBlocks(bench, players[side], stats[side], 5, benchCount[side]);

                if (starterShare[side] < 65536) {
                    // Time is in quarter units: starters each take stamina% of state[1] * 4, and
                    // the bench splits what is left. Stored values are times 60.
                    int minutes = state[1] * 5;
                    // remaining starts at state[1] * 20, the playing time of five positions over
                    // four quarters.
                    int remaining = minutes << 2;
                    for (int i = 0; i < 5; i++) {
                        // At 12-minute quarters a starter with stamina 80 plays 48 * 80 / 100 =
                        // 38; five such starters leave 240 - 190 = 50 for the bench.
                        int played = (state[1] << 2) * players[side][i].stamina / 100;
                        stats[side][i][14] = played * 60;
                        remaining -= played;
                    }
                    // hand the remaining time to bench players who recorded any stat
                    if (remaining != 0) {
                        int weightSum = 0;
                        int usedMask = 0;
                        for (int i = 0; i < benchCount[side]; i++) {
                            int slot = i + 5;
                            for (int k = 0; k < 16; k++) {
                                if (stats[side][slot][k] > 0) {
                                    weightSum += players[side][slot].stamina;
                                    usedMask |= 1 << i;
                                    break;
                                }
                            }
                        }
                        for (int i = 0; i < benchCount[side]; i++) {
                            int slot = i + 5;
                            if ((usedMask & 1 << i) != 0) {
                                int share = scaleShare(remaining,
                                        players[side][slot].stamina, weightSum);
                                stats[side][slot][14] = share * 60;
                            }
                        }
                    }
                } else {
                    // With every total given to the starters, each starter plays the whole game:
                    // state[1] * 4 quarters * 60.
                    for (int i = 0; i < 5; i++) {
                        stats[side][i][14] = state[1] * 240;
                    }
                }
                for (int i = 0; i < teamPair[side].playerCount; i++) {
                    // Points are 2 per basket, one extra per long basket, and 1 per free throw;
                    // any playing time marks a game played in slot 0.
                    scores[side] += (stats[side][i][2] << 1) +
                            stats[side][i][4] +
                            stats[side][i][6];
                    if (stats[side][i][14] > 0) {
                        stats[side][i][0] = 1;
                    }
                }
            }
            for (int side = 0; side < 2; side++) {
                int other = side + 1 & 1;
                int misses = 0;
                for (int i = 0; i < teamPair[side].playerCount; i++) {
                    misses += stats[side][i][1] -
                            stats[side][i][2];
                }
                // A team's rebound pool is a quarter of its own misses plus all of the opponent's
                // misses.
                int rebounds = misses >> 2;
                for (int i = 0; i < teamPair[other].playerCount; i++) {
                    rebounds += stats[other][i][1] -
                            stats[other][i][2];
                }
                int starters = NumberCodec.toInt(starterShare[side] * rebounds);
                int bench = rebounds - starters;
                distributeRebounds(starters, players[side], stats[side], 0, 5);
                distributeRebounds(bench, players[side], stats[side], 5, teamPair[side].playerCount - 5);
            }
            // break a tie with one extra basket for a random player
            if (scores[0] == scores[1]) {
                int side = NumberCodec.nextRandom(2);
                int player = NumberCodec.nextRandom(teamPair[side].playerCount);
                scores[side] += 2;
                stats[side][player][2]++;
                stats[side][player][1]++;
            }
            // scores[0] belongs to the field-5 team, as recordResult expects.
            recordResult(index, scores[0], scores[1]);
            for (int side = 0; side < 2; side++) {
                // Only teams with leagueId below 30 get a rating in slot 15 and have their stats
                // stored.
                if (teamPair[side].leagueId < 30) {
                    for (int i = 0; i < teamPair[side].playerCount; i++) {
                        stats[side][i][15] = computeRating(stats[side][i]);
                        addPlayerStats(stats[side][i]);
                    }
                }
            }
            // Moves state[5] forward to the key that matches this game. If no key from state[5]
            // on matches, state[5] stays where it was.
            int start = state[5];
            while (record[3] != getKeyDay(state[5]) ||
                    record[2] != getKeyMonth(state[5])) {
                int next;
                if ((next = state[5] + 1) < keyCount) {
                    state[5] = next;
                } else {
                    state[5] = start;
                    break;
                }
            }
            // Runs after the date key moves so that the pending-match check looks from the new
            // date.
            updateSeasonState();
            return;
        } catch (IOException e) {
            return;
        }
    }

    /**
     * Stores both scores as bytes, so scores above 255 wrap. A regular-stage game then updates
     * both teams' win and loss counters. A playoff game adds a series win to the winner and sets
     * the eliminated bit when the selected team's opponent reaches the needed wins. A null record
     * changes nothing.
     */
    private static void recordResult(int index, int scoreA, int scoreB) {
        int[] record;
        try {
            if (false) {
                throw (IOException) null;
            }
            record = readSeasonRecord(index);
        } catch (IOException e) {
            record = null;
        }

        if (record != null) {
            SquadData home = teams[record[5]];

            SquadData away = teams[record[4]];

            boolean sameConference = home.conference == away.conference;

            boolean sameDivision = home.division == away.division;

            if (index >= 0 ||
                    index < gameCount) {
                int pos = 323 + (index << 1);
                saveData[pos] = (byte) scoreA;
                saveData[pos + 1] = (byte) scoreB;
            }

            // Stages 0 to 3 are regular games; scoreA belongs to the field-5 team, so a higher
            // scoreA is a win for it.
            if (record[6] <= 3) {
                if (scoreA > scoreB) {
                    countWin(home.leagueId, sameConference, sameDivision);
                    countLoss(away.leagueId, sameConference, sameDivision);
                    return;
                }
                countWin(away.leagueId, sameConference, sameDivision);
                countLoss(home.leagueId, sameConference, sameDivision);
                return;
            }
            if (scoreA > scoreB) {
                countPlayoffWin(home.leagueId);
            } else {
                countPlayoffWin(away.leagueId);
            }
            // The opponent's series wins are read through its seed position.
            int opponentWins = 0;
            if (home.leagueId == state[7]) {
                opponentWins = getSeriesWins(findPlayoffSlot(away.leagueId) - teamCount);
            } else if (away.leagueId == state[7]) {
                opponentWins = getSeriesWins(findPlayoffSlot(home.leagueId) - teamCount);
            }
            if (opponentWins == getWinsNeeded()) {
                state[8] = NumberCodec.setBit(state[8], 3, true);
            }
        }
    }

    /**
     * Counts consecutive set bits from bit 7: none gives -1, bit 7 alone 0, bits 7 and 8 give 1,
     * and all four give 3.
     */
    private static int getPlayoffRound() {
        int round;
        round = -1;
        for (int i = 7; i <= 10; i++) {
            if (!NumberCodec.hasBit(state[8], i)) {
                break;
            }
            round++;
        }
        return round;
    }

    /**
     * Divides slots 1 to 15 by the game count in slot 0 and copies slots 16 and 17. With a count
     * of 0 or less, slots 0 to 15 become 0; otherwise dst[0] is left as the caller had it.
     */
    public static void scaleStats(int[] src, int[] dst) {
        int games;
        if ((games = src[0]) > 0) {
            for (int i = 0; i < 16; i++) {
                if (i != 0) {
                    dst[i] = NumberCodec.div(src[i], games);
                }
            }
        } else {
            for (int i = 0; i < 16; i++) {
                dst[i] = 0;
            }
        }
        for (int i = 16; i < 18; i++) {
            dst[i] = src[i];
        }
    }

    /**
     * Resets the ring pointers and allocates 36 zeroed snapshots.
     */
    private static void initHistory() {
        history = null;
        resetHistory();
        historySize = 36;
        history = new int[67 * historySize];
        for (int i = 0; i < 67 * historySize; i += 67) {
            history[i] = 0;
        }
    }

    /**
     * A tail of -1 makes the next recordSnapshot write slot 0.
     */
    public static void resetHistory() {
        historyCount = 0;
        historyHead = 0;
        historyTail = -1;
    }

    // Each snapshot holds the tick, six ball values and six values for each of the ten units.
    public static void recordSnapshot(Ball ball, Squad[] squads, int tick) {
        // Snapshots are at least 83 ticks apart, and the later ones are dropped; a null ball also
        // records nothing.
        if (historyCount != 0 &&
                tick - history[historyTail * 67] < 83) {
            return;
        }
        if (ball == null) {
            return;
        }
        // When the tail lands on the head slot, the head moves on one, so the oldest snapshot is
        // overwritten.
        historyTail = (historyTail + 1) % historySize;
        if (historyHead == historyTail) {
            historyHead = (historyHead + 1) % historySize;
        }
        int off;
        off = historyTail * 67;
        // Slot 0 is the tick, 1 the ball state, 2 to 4 the ball position, 5 and 6 the sides of
        // owner and shooter; units follow from slot 7, six ints each: x, height, z, angle, mode
        // and state packed together, and mode start.
        history[off] = tick;
        off++;
        history[off] = ball.getState();
        history[off + 1] = ball.getPosition().x;
        history[off + 2] = ball.getPosition().y;
        history[off + 3] = ball.getPosition().z;
        history[off + 4] = Unit.sideOf(ball.getOwner());
        history[off + 5] = Unit.sideOf(ball.getShooter());
        off += 6;
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 5; j++) {
                Unit unit;
                unit = squads[i].getUnit(j);
                history[off] = unit.getPosition().x;
                history[off + 1] = unit.getHeight();
                history[off + 2] = unit.getPosition().z;
                history[off + 3] = unit.getAngle();
                // The mode sits in the high 16 bits and the state in the low 16, so the state must
                // fit in 16 bits.
                history[off + 4] = unit.getMode() << 16 | unit.getState();
                history[off + 5] = unit.getModeStart();
                off += 6;
            }
        }
        if (historyCount < historySize) {
            historyCount++;
        }
    }

    public static void setHistoryStamp(int stamp) {
        historyStamp = stamp;
    }

    /**
     * Fills out with the snapshot for time and blends positions towards the following snapshot. It
     * returns false when time lies beyond the recorded span or no usable snapshot exists.
     */
    public static boolean restoreSnapshot(int time, int[] out) {
        int oldest;
        oldest = history[historyHead * 67];
        int newest;
        newest = history[historyTail * 67];
        int delta;
        if ((delta = time - historyStamp) > newest - oldest) {
            return false;
        }
        int scaled;

        int index;

        // 5439488 is 83 << 16, the snapshot spacing, so a delta of 207 gives 2.49: snapshot 2
        // after the head, blended about halfway to the next. Ball state, owner, shooter and unit
        // modes keep the earlier snapshot's values.
        if ((index = NumberCodec.toInt(
                scaled = NumberCodec.div(NumberCodec.toFixed(delta), 5439488))) < historyCount - 1 &&
                history[index * 67] > 0) {
            int slot = (historyHead + index) % historySize;

            int blend = NumberCodec.fractionBits(scaled);

            int next = (slot + 1) % historySize;

            System.arraycopy(history, slot * 67, out, 0, 67);

            // blend towards the following snapshot
            if (blend >= 0 &&
                    next != historyTail &&
                    history[next * 67] > 0) {
                out[0] = NumberCodec.interpolate(out[0],
                        history[next * 67], blend, 65536);
                for (int i = 2; i <= 4; i++) {
                    out[i] = NumberCodec.interpolate(out[i],
                            history[next * 67 + i], blend, 65536);
                }
                for (int team = 0; team < 2; team++) {
                    for (int unit = 0; unit < 5; unit++) {
                        for (int field = 0; field < 6; field++) {
                            int pos = 7 + (team * 5 + unit) * 6 + field;

                            switch (field) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                    out[pos] = NumberCodec.interpolate(out[pos],
                                            history[next * 67 + pos], blend, 65536);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
            return true;
        }
        return false;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The return type lets callers write throw sneakyThrow(e) so the compiler sees the path
        // end; the method never returns, and because of erasure the cast has no effect at run
        // time.
        throw (T) thrown;
    }
}
