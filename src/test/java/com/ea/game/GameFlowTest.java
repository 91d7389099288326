package com.ea.game;

import static com.ea.game.TestEmulator.*;
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.TextBuffer;

/**
 * The menus as a player reaches them: the MIDlet runs its own loop and the keys go through the
 * canvas, as on the phone.
 */
public class GameFlowTest {
    private static final int FIRE = Canvas.KEY_NUM5, UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8,
            RIGHT = Canvas.KEY_NUM6, BACK = -8, PAUSE = -7;

    @BeforeClass
    public static void boot() throws Exception {
        TestEmulator.init();
        new NBAMIDlet().startApp();
        // No hint dialogs over the matches.
        Resources.setSetting(11, 0);
        waitScreen(0);
        key(DOWN);
        key(FIRE);
        waitScreen(4);
    }

    private static void waitMatch() throws Exception {
        for (int i = 0; i < 3000 && (Resources.getGame() == null || GameEngine.isLoading() || GameFlow.isActive()); i++) {
            Thread.sleep(10);
        }
        assertFalse(GameEngine.isLoading());
    }

    /** From the main menu, an exhibition match of the first two teams. */
    private static void exhibition() throws Exception {
        key(FIRE);
        waitScreen(2);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        waitMatch();
    }

    /** From the main menu, a new season (1) or playoffs (2) of the first team: its hub. */
    private static void newSave(int mode) throws Exception {
        for (int i = 0; i < mode; i++) {
            key(DOWN);
        }
        key(FIRE);
        waitScreen(12);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        waitScreen(10);
    }

    /** Kept as the result screen keeps a played game, then back to the playoff hub through Continue. */
    private static void reopenHub() throws Exception {
        SeasonDatabase.writeSaveData();
        key(BACK);
        waitScreen(4);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        waitScreen(12);
        key(FIRE);
        waitScreen(10);
    }

    /** The next game not yet played, of the chosen team or of any, as the hub finds it. */
    private static int nextGame(boolean mine) throws Exception {
        Method method = GameFlow.class.getDeclaredMethod("nextGame", boolean.class);
        method.setAccessible(true);
        return ((Integer) method.invoke(null, mine)).intValue();
    }

    @Test
    public void choosingAnOptionChangesAndSavesIt() throws Exception {
        key(DOWN);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        waitScreen(6);
        int before = Resources.getOption(1);
        key(RIGHT);
        assertEquals((before + 1) % 3, Resources.getOption(1));
        byte[] saved = NumberCodec.readRecord("settings.dat", 1);
        // magic, version, then settings[0], settings[1]
        assertEquals((before + 1) % 3, saved[15]);
        key(BACK);
        waitScreen(4);
    }

    @Test
    public void exhibitionPlaysTheChosenTeamsAndQuitReturnsToItsMenu() throws Exception {
        key(FIRE);
        waitScreen(2);
        key(RIGHT);
        key(RIGHT);
        key(DOWN);
        key(RIGHT);
        key(RIGHT);
        key(RIGHT);
        key(DOWN);
        key(FIRE);
        waitMatch();
        assertEquals(2, GameEngine.getSquadAt(0).getTeamId());
        assertEquals(4, GameEngine.getSquadAt(1).getTeamId());
        int start = GameEngine.getTime();
        Thread.sleep(400);
        assertTrue(GameEngine.getTime() > start);

        quitMatch();
        assertNull(Resources.getGame());
        // The quit match is kept, and offered again from the main menu.
        assertTrue(SeasonDatabase.isValidFile(0));
        key(BACK);
        waitScreen(4);
        key(FIRE);
        waitScreen(13);
        key(DOWN);
        key(FIRE);
        waitScreen(2);
        assertFalse(SeasonDatabase.isValidFile(0));
        key(BACK);
        waitScreen(4);
    }

    @Test
    public void seasonHubShowsAPlayedGameInTheStandings() throws Exception {
        newSave(1);
        int team = SeasonDatabase.getSelectedTeam();
        key(FIRE);
        waitMatch();
        key(PAUSE);
        waitScreen(3);
        // The last period's clock run out with the chosen team ahead: the final whistle raises the
        // period screen, which ends the match.
        synchronized (field(Resources.class, "paintLock").get(null)) {
            field(Squad.class, "score").setInt(GameEngine.getActiveSquad(), 30);
            field(Difficulty.class, "period").setInt(null, 3);
            field(Difficulty.class, "timer").setInt(null, 0);
        }
        key(FIRE);
        waitScreen(9);
        key(FIRE);
        waitScreen(24);
        key(FIRE);
        waitScreen(10);
        key(DOWN);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        waitScreen(26);
        TextBuffer[][] rows = (TextBuffer[][]) field(ListBox.class, "rows").get(field(GameFlow.class, "list").get(null));
        int shown = -1;
        for (int i = 1; i < 16; i++) {
            if (rows[i][0] == SeasonDatabase.getTeam(team).name) {
                shown = Integer.parseInt(rows[i][1].toString());
            }
        }
        assertEquals(1, shown);
        key(BACK);
        waitScreen(10);
        key(BACK);
        waitScreen(4);
    }

    @Test
    public void timeoutWithTheBallShowsItsMessageThreeTimesAHalf() throws Exception {
        exhibition();
        Object lock = field(Resources.class, "paintLock").get(null);
        Squad mine = GameEngine.getActiveSquad();
        for (int call = 0; call < 5; call++) {
            key(PAUSE);
            waitScreen(3);
            // The first call without the ball; then three with it, and a fourth with none left.
            synchronized (lock) {
                GameEngine.getBall().clearOwners();
                GameEngine.getBall().gainPossession(GameEngine.getSquadAt(call == 0 ? 1 : 0).getUnit(0), true,
                        GameEngine.getTime(), 0);
            }
            key(DOWN);
            key(FIRE);
            waitScreen(-1);
            boolean counted = call > 0 && call < 4;
            assertEquals(call == 0 ? 3 : Math.max(3 - call, 0), mine.getTimeouts());
            for (int i = 0; i < 100 && counted && !GameFlow.isDialogOpen(); i++) {
                Thread.sleep(10);
            }
            assertEquals(counted, GameFlow.isDialogOpen());
            if (counted) {
                assertEquals("Timeout: " + mine.getData().name, field(GameFlow.class, "message").get(null).toString());
                key(FIRE);
                // The inbound follows.
                Ball ball = GameEngine.getBall();
                for (int i = 0; i < 200 && (ball.getOwner() == null || ball.getOwner().getBehavior() != 3); i++) {
                    Thread.sleep(10);
                }
                assertEquals(0, ball.getOwner().getTeam());
            }
        }
        leaveMatch();
    }

    @Test
    public void benchListsTheTeamsLegendOnlyOnceItHasWonATitle() throws Exception {
        exhibition();
        int side = GameEngine.getSide();
        Squad mine = GameEngine.getActiveSquad();
        short[] bench = Difficulty.getReserveB()[side];
        Object list = field(GameFlow.class, "list").get(null);
        key(PAUSE);
        waitScreen(3);
        // The legend first on the bench, as swaps can leave him.
        synchronized (field(Resources.class, "paintLock").get(null)) {
            for (int i = 1; i < 7; i++) {
                if (NumberCodec.hasBit(mine.findMember(bench[i]).flags, 8)) {
                    short id = bench[i];
                    bench[i] = bench[0];
                    bench[0] = id;
                }
            }
        }
        short legend = bench[0];
        assertTrue(NumberCodec.hasBit(mine.findMember(legend).flags, 8));
        for (int i = 0; i < 4; i++) {
            key(DOWN);
        }
        key(FIRE);
        waitScreen(14);
        try {
            // The first court player, then the bench's first row.
            key(FIRE);
            assertEquals(6, field(ListBox.class, "rowCount").getInt(list));
            TextBuffer shown = ((TextBuffer[][]) field(ListBox.class, "rows").get(list))[0][2];
            key(FIRE);
            assertSame(shown, mine.findMember(Difficulty.getSlotsB()[side][0]).shortName);
            // A title won unlocks the legend.
            Resources.setUnlocked(mine.getTeamId());
            key(FIRE);
            assertEquals(7, field(ListBox.class, "rowCount").getInt(list));
            key(FIRE);
            assertEquals(legend, Difficulty.getSlotsB()[side][0]);
        } finally {
            Resources.setSetting(10, 0);
            Resources.saveSettings();
        }
        key(BACK);
        waitScreen(3);
        key(FIRE);
        // Resumed, he comes on at once.
        waitScreen(5);
        assertEquals(legend, mine.getUnit(0).getTuning().id);
        key(FIRE);
        waitScreen(-1);
        leaveMatch();
    }

    @Test
    public void playoffSimulateStopsAtTheTeamsNextSeriesAndFinishesOnceItIsOut() throws Exception {
        newSave(2);
        int team = SeasonDatabase.getSelectedTeam();
        // Series of one game: the team wins its first-round game while the round's others are open.
        synchronized (field(Resources.class, "paintLock").get(null)) {
            recordGame(nextGame(true), team, true);
            assertEquals(-1, nextGame(true));
        }
        reopenHub();
        // Simulate, the hub's first item now.
        key(FIRE);
        waitScreen(7);
        key(FIRE);
        waitScreen(10);
        int next = nextGame(true);
        assertTrue(next >= 0);
        assertFalse(SeasonDatabase.hasRecord(next));
        // Knocked out in its next series, the team's Simulate plays the rest of the playoffs.
        synchronized (field(Resources.class, "paintLock").get(null)) {
            recordGame(next, team, false);
        }
        reopenHub();
        key(FIRE);
        waitScreen(7);
        assertEquals(-1, nextGame(false));
        key(FIRE);
        waitScreen(10);
        key(BACK);
        waitScreen(4);
    }

    @Test
    public void calendarMonthsStartOnTheirWeekdays() throws Exception {
        Object calendar = field(GameFlow.class, "calendar").get(null);
        int[] starts = (int[]) field(CalendarView.class, "monthStart").get(calendar);
        int[] lengths = (int[]) field(CalendarView.class, "monthLength").get(calendar);
        // The schedule's months, October 2008 to June 2009.
        for (int month = 0; month < 12; month++) {
            if (month < 6 || month > 8) {
                Calendar first = new GregorianCalendar(month < 6 ? 2009 : 2008, month, 1);
                assertEquals(first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY, starts[month]);
                assertEquals(first.getActualMaximum(Calendar.DAY_OF_MONTH), lengths[month]);
            }
        }
    }

    @Test
    public void calendarYearsStartOnTheirWeekdays() throws Exception {
        CalendarView view = new CalendarView(null);
        // 2007 is reached stepping back over it; 2029 from 2028, a leap year starting on a Saturday.
        int[] years = {2007, 2029};
        for (int i = 0; i < years.length; i++) {
            view.setYear(years[i]);
            int[] starts = (int[]) field(CalendarView.class, "monthStart").get(view);
            for (int month = 0; month < 6; month++) {
                Calendar first = new GregorianCalendar(years[i], month, 1);
                assertEquals(first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY, starts[month]);
            }
        }
    }

    @Test
    public void calendarCellsKeepTheirDefaultHeightOverALowerTile() throws Exception {
        CalendarView calendar = (CalendarView) field(GameFlow.class, "calendar").get(null);
        // The day tile is 40 x 28.
        field(CalendarView.class, "defaultCellHeight").setInt(calendar, 30);
        calendar.layout();
        assertEquals(30, field(CalendarView.class, "cellHeight").getInt(calendar));
        field(CalendarView.class, "defaultCellHeight").setInt(calendar, 5);
        calendar.layout();
        assertEquals(28, field(CalendarView.class, "cellHeight").getInt(calendar));
    }

    // A table built as the menus build theirs (no wrapping), with one selectable row between two
    // unselectable rows on each side: down and up keep the selection on it.
    @Test
    public void listKeysPastTwoUnselectableRowsKeepTheSelection() throws Exception {
        ListBox table = new ListBox();
        table.allocRows(20);
        table.setFlags(false, true);
        table.setFonts(Resources.getFont(0), Resources.getFont(1), Resources.getFont(7));
        table.setItemCapacity(5);
        table.setMaxSize(280, 200);
        table.setColumnCount(1);
        for (int i = 0; i < 5; i++) {
            table.addRow(new TextBuffer[] {new TextBuffer("Row")}, 0, 0, i == 2, 0);
        }
        table.layout();
        table.select(2);
        table.handleKey(1);
        assertEquals(2, field(ListBox.class, "selected").getInt(table));
        table.handleKey(2);
        assertEquals(2, field(ListBox.class, "selected").getInt(table));
    }
}
