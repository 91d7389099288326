/*
 * Runs the menu as a queue of one pending screen, driven by the canvas loop. The canvas hands over
 * key releases through cancelPrompt and onKeyPressed, and each frame through onTick and paint;
 * list events arrive at onCommand. go, openMenu and setNextScreen only store a target in
 * nextScreen. The next onTick passes it to enter, which rebuilds the shared ListBox through menu,
 * grid, item, option, row or text, or sets up the calendar. Commands read and write the season
 * store, start, resume, save or end matches, and change settings that are saved at once. All state
 * is static, so fields a screen reads (after, backTo, benchFor, conference, the shown day) must be
 * set before the tick that enters it.
 */
package com.ea.game;

import unnamed.TextBuffer;

/**
 * The menu layer over the canvas: the screens between matches, the pause menu and the dialogs
 * over a match. While active it takes the canvas's keys, ticks and painting, and the match
 * underneath stands still. A screen is a ListBox built from item records, the season's
 * CalendarView or a page of text (TextLayout); ListBox events come back through
 * Resources.postEvent to onCommand. A screen asked for with setNextScreen is entered on the next
 * tick; -1 leaves the menu for the match.
 */
public final class GameFlow {
    /**
     * Set only by enter; -1 after the menu has handed control back to the match, and before any
     * screen was entered.
     */
    public static int screenId = -1;
    /**
     * The canvas sets this while it queues the language screen 15 at startup, and then swallows
     * keys -7 and 8; picking a language clears it.
     */
    public static boolean exitRequested;
    /**
     * Marks "nothing": no queued screen, no title, no back action. It differs from -1, which is a
     * real target that returns to the match.
     */
    private static final int NONE = -2;
    // Item ids: 1..11 are the settings they change; grid rows use their row index.
    private static final int YES = 20, NO = 21, RESUME_YES = 22, RESUME_NO = 23, EXHIBITION = 30,
            SEASON = 31, PLAYOFFS = 32, OPTIONS = 33, HELP = 34, EXIT = 35, HOME = 40, AWAY = 41,
            START = 42, RESUME = 50, PLAYS = 51, DEFENCE = 52, SUBS = 53, PAUSE_OPTIONS = 54, QUIT = 55, TIMEOUT = 56,
            CONTINUE = 60, TEAM = 61, LENGTH = 62, NEW = 63, PLAY = 70, SIMULATE = 71, ADVANCE = 72,
            CALENDAR = 73, STANDINGS = 74, LEADERS = 75, BRACKET = 76, MAIN = 77, BACK = 90, NEXT = 91,
            LANGUAGE = 100;
    // Options: setting index, label text, first value text, value count.
    private static final int[][] OPTION_ITEMS = {{1, 309, 310, 3}, {2, 313, 314, 3}, {3, 319, 317, 2},
            {4, 320, 321, 3}, {5, 324, 317, 2}, {6, 325, 317, 2}, {7, 326, 317, 2}, {8, 327, 317, 2},
            {11, 328, 317, 2}};
    // CalendarView.moveSelection codes for up, down, left, right.
    private static final int[] CALENDAR_KEYS = {6, 7, 8, 9};
    /**
     * Used here only to exit the application from the main menu.
     */
    private static Resources canvas;
    private static boolean active;
    /**
     * Holds at most one pending screen; a later go overwrites an earlier one made before the next
     * tick.
     */
    private static int nextScreen = NONE;
    /**
     * Where a text page, the day results or a NEXT command leads when closed. showDay, text and
     * openMenu set it.
     */
    private static int after = NONE;
    /**
     * Target of BACK on screens without their own back handling. menu and grid overwrite it on
     * every rebuild.
     */
    private static int backTo = NONE;
    /**
     * -1 when no dialog is open; otherwise the id given to showDialog, where 8 picks the medal
     * hint and any other id the message.
     */
    private static int dialog = -1;
    /**
     * Armed by a press while a dialog is open, so only a full press and release after opening
     * closes it.
     */
    private static boolean promptKey;
    /**
     * Offset added to text 375 for the medal hint dialog; it must be set before showDialog(8).
     */
    private static int medal;
    /**
     * Frame time of the previous tick; onTick feeds the difference to the list blink timer and the
     * calendar.
     */
    private static int lastTick;
    private static TextBuffer message;
    private static ListBox list;
    private static CalendarView calendar;
    private static TextLayout page;
    private static TextLayout dialogText;
    private static ListPanel pager;
    /**
     * Text id drawn centred above a page, or NONE for a page without a title.
     */
    private static int pageTitle;
    /**
     * One rectangle reused by showDialog, paint and text; each caller sets it just before use.
     */
    private static Rect area = new Rect();
    /**
     * Cells of the first column of the substitution rows. Only the selected row holds ">", and
     * onCommand rewrites these buffers in place when the selection moves.
     */
    private static TextBuffer[] marks = new TextBuffer[20];
    // The bench slot of each row of the bench list, which leaves out the players who may not play yet.
    private static int[] benchSlots = new int[20];
    private static int home;
    /**
     * Starts at 1 so the exhibition setup does not open with the same team on both sides.
     */
    private static int away = 1;
    /**
     * Team and length chosen on the season setup screen 12; they are read only when NEW creates
     * the save.
     */
    private static int team;
    private static int length;
    /**
     * 0 or 1; onKeyPressed flips it with XOR, and STANDINGS and LEADERS reset it to the chosen
     * team's conference.
     */
    private static int conference;
    /**
     * -1 while the substitution screen lists the court five. Otherwise it is the court row picked,
     * and the screen lists the bench.
     */
    private static int benchFor = -1;
    private static int shownMonth;
    private static int shownDay;
    /**
     * True for grid screens, whose border paint draws itself because the list is not full-screen
     * then.
     */
    private static boolean framed;

    /**
     * Everything is static; the class is never instantiated.
     */
    private GameFlow() {
    }

    /**
     * Builds the widgets once; the screens reuse them.
     */
    public static void init(Resources resources) {
        canvas = resources;
        list = new ListBox();
        // Twenty rows, matching the sizes of marks and benchSlots and the cap in substitutions.
        list.allocRows(20);
        list.setAlignLeft(0);
        list.setFlags(false, true);
        list.setFonts(Resources.getFont(0), Resources.getFont(1), Resources.getFont(7));
        list.setResources(resources);
        calendar = new CalendarView(resources);
        calendar.reset(0, 0);
        calendar.setSize(Resources.DEFAULT_WIDTH, 0);
        // Centred horizontally on the default 320-pixel width, so x is 160.
        calendar.setOrigin(Resources.DEFAULT_WIDTH >> 1, 133);
        calendar.setGap(2);
        calendar.setMaxGaps(3, 3);
        calendar.resetCellSize(5, 5);
        calendar.setTitleIndex(283);
        AnimationPlayer tiles = NumberCodec.loadAnimation(169, true);
        tiles.loadElement(167, -1, 168, true);
        calendar.setTiles(tiles);
        calendar.setTileIndices(0, 1, 2);
        calendar.setMarkTiles(3, 4);
        calendar.setCursorTile(5);
        calendar.setFonts(Resources.getFont(2), Resources.getFont(7));
        calendar.setItemFonts(Resources.getFont(0), Resources.getFont(1), Resources.getFont(8));
        // Allocated once so substitution rows and onCommand share the same buffers across
        // rebuilds.
        for (int i = 0; i < 20; i++) {
            marks[i] = new TextBuffer();
        }
    }

    public static void setNextScreen(int id) {
        nextScreen = id;
        // A message asked for during play (a substitution) opens at once over the match.
        if (id >= 0 && Resources.getGame() != null) {
            active = true;
        }
    }

    public static void activate(boolean on) {
        active = on;
    }

    public static boolean isActive() {
        return active;
    }

    public static boolean isMenuVisible() {
        return active && dialog < 0 && screenId >= 0;
    }

    public static boolean isDialogOpen() {
        return dialog >= 0;
    }

    public static void setMessage(TextBuffer text) {
        message = text;
    }

    public static void setMedal(int index) {
        medal = index;
    }

    /**
     * Dialog 8 shows the hint of the medal just earned, dialog 5 the message; closing one enters
     * the queued screen, or returns to the match when none is queued.
     */
    public static void showDialog(int id) {
        // Opening a dialog also activates the menu layer, so the match stops even when no screen
        // is showing.
        dialog = id;
        active = true;
        // Cleared so that releasing a key that was pressed before the dialog opened does not close
        // it at once.
        promptKey = false;
        // Inset by 40 pixels on each side and 70 at top and bottom; at 320x240 the text gets a
        // 240x100 box.
        area.set(40, 70, Resources.width - 80, Resources.height - 140);
        dialogText = new TextLayout(Resources.getFont(0), id == 8 ? Resources.getText(375 + medal) : message, area, 0);
    }

    /**
     * Opens a screen now; the screen queued before it follows when it is closed.
     */
    public static void openMenu(int id) {
        // The previously queued screen becomes the one to return to, and the new one replaces it
        // in the queue.
        after = nextScreen;
        nextScreen = id;
    }

    /**
     * After a season or playoff match that was quit: the results of its day.
     */
    public static void showResults() {
        int[] game = SeasonDatabase.readSeasonRecord(SeasonDatabase.getCurrentIndex());
        // Fields 2 and 3 of a season record are its month and day, the same pair dayGames matches
        // against.
        shownMonth = game[2];
        shownDay = game[3];
        openMenu(7);
    }

    /**
     * Refills the calendar's month: days with a game of the chosen team are marked, home games
     * as kind 1 and away games as kind 2, as the calendar's legend (texts 34, 35) tells them.
     */
    public static void markGameDays() {
        calendar.clearCells();
        // Cells are 0-based while findRecord takes a 1-based day, so cell 0 holds day 1 and cell
        // 30 holds day 31.
        for (int day = 0; day < 31; day++) {
            int[] game = SeasonDatabase.findRecord(calendar.getMonth(), day + 1);
            if (game != null) {
                // A day with a record gets kind 1 when its home team (field 5) is the chosen team,
                // and kind 2 otherwise.
                calendar.setCellTile(day, game[5] == SeasonDatabase.getSelectedTeam() ? 1 : 2, -1, 2);
            }
        }
    }

    public static void dispatchKeyToPrompt(int rawKey) {
        // The raw key is ignored. A press with no dialog open disarms the prompt, so only a press
        // made while a dialog shows can close it.
        promptKey = dialog >= 0;
    }

    /**
     * A key pressed and released on an open dialog closes it.
     */
    public static boolean cancelPrompt() {
        // A false return lets the canvas pass the release on to onKeyPressed; true consumes it.
        if (dialog < 0 || !promptKey) {
            return false;
        }
        dialog = -1;
        promptKey = false;
        // With nothing queued, closing the dialog returns to the match. A queued screen stays and
        // is entered on the next tick, since onTick waits for dialog < 0.
        if (nextScreen == NONE) {
            nextScreen = -1;
        }
        return true;
    }

    /**
     * Keys as Resources maps them: 1 fire, 2 up, 3 down, 4 left, 5 right, 13 clear, 14 select,
     * 15 and 16 the soft keys.
     */
    public static void onKeyPressed(int key) {
        // Fire, select and the left soft key confirm; clear and the right soft key go back.
        boolean ok = key == 1 || key == 14 || key == 15;
        boolean back = key == 13 || key == 16;
        // While a dialog is open, every key except the release that closes it is ignored here.
        if (dialog >= 0 || screenId < 0) {
            return;
        }
        if (screenId == 16) {
            // Keys 2 to 5 index CALENDAR_KEYS from 0; for example, left (4) gives index 2 and code
            // 8.
            if (key >= 2 && key <= 5) {
                calendar.moveSelection(CALENDAR_KEYS[key - 2]);
                calendar.layout();
            } else if (ok) {
                // The selected day is 0-based, so it is shifted to the 1-based day. Passing 16
                // makes the day's results return to the calendar.
                showDay(calendar.getMonth(), calendar.getSelectedDay() + 1, 16);
            } else if (back) {
                go(10);
            }
        } else if (page != null) {
            if (key == 2) {
                page.previousPage();
            } else if (key == 3) {
                page.nextPage();
            } else if (ok || back) {
                // A page closes to after, which text set when the page was built.
                go(after);
            }
        } else if ((screenId == 26 || screenId == 34) && (key == 4 || key == 5)) {
            // Re-entering the same screen rebuilds the table for the other conference.
            conference ^= 1;
            go(screenId);
        } else {
            list.layout();
            // Key codes are translated to the list's own: confirm 0, back 5, up 2, down 1, left 4
            // and right 3. Any other key gives -1.
            list.handleKey(ok ? 0 : back ? 5 : key == 2 ? 2 : key == 3 ? 1 : key == 4 ? 4 : key == 5 ? 3 : -1);
        }
    }

    public static void onTick(int now) {
        // An open dialog holds the queued screen back until it closes.
        if (nextScreen != NONE && dialog < 0) {
            int id = nextScreen;
            // The queue is cleared before enter runs, so a go made while a screen is built (as the
            // hub does with screen 5) survives and is entered on the next tick.
            nextScreen = NONE;
            enter(id);
        }
        // On the first tick lastTick is 0, so the whole elapsed time is added once.
        list.blinkTimer += now - lastTick;
        calendar.advanceTime(now - lastTick);
        lastTick = now;
    }

    public static void paint(ClipGraphics g) {
        // With no match the menu clears to black; over a match the game frame stays visible behind
        // it.
        if (Resources.getGame() == null) {
            g.fillRect(null, 0xFF000000);
        }
        // Exactly one of calendar, page or list is drawn, checked in that order. A page set by
        // enter hides the list even though screenId is valid.
        if (screenId == 16) {
            calendar.paint(g, true);
        } else if (page != null) {
            area.set(20, 10, Resources.width - 40, Resources.height - 20);
            drawBorder(g, area);
            if (pageTitle != NONE) {
                TextBuffer title = Resources.getText(pageTitle);
                // Centred by measuring the title; for example, a 100-pixel title at width 320
                // starts at x 110.
                Resources.getFont(7).draw(g, title, (Resources.width - Resources.getFont(7).measure(title)) >> 1, 16);
            }
            page.render(g);
            // Only the help screen 11 builds a pager.
            if (pager != null) {
                pager.paint(g);
            }
        } else if (screenId >= 0) {
            list.layout();
            if (framed) {
                area.set(20, 10, Resources.width - 40, Resources.height - 20);
                drawBorder(g, area);
            }
            list.paint(g);
        }
        if (dialog >= 0) {
            // Drawn last, over everything else, with a frame 10 pixels wider on each side than the
            // text box set in showDialog.
            area.set(30, 60, Resources.width - 60, Resources.height - 120);
            drawBorder(g, area);
            dialogText.render(g);
        }
    }

    public static void drawBorder(ClipGraphics g, Rect rect) {
        g.drawBox(rect, 0xFFC8C8C8, 0xFF102848);
    }

    /**
     * ListBox events: 0 a command (or the confirm and back actions), 1 a grid row confirmed,
     * 2 the selection moved, 4 a value changed.
     */
    public static void onCommand(int event, int id, int value) {
        // 0 exhibition, 1 season, 2 playoffs, as set from the EXHIBITION offset below.
        int mode = Resources.getMode();
        if (event == 2 && screenId == 14) {
            // All 20 buffers are rewritten, so the marker is left only on the row the selection
            // moved to.
            for (int i = 0; i < 20; i++) {
                marks[i].setLength(0);
                marks[i].append(i == id ? ">" : "");
            }
            return;
        }
        if (event == 1 && screenId == 14) {
            int side = GameEngine.getSide();
            // First confirm picks a court row; court rows skip no slot, so the row index is the
            // slot. The second confirm maps the bench row to its slot and swaps.
            if (benchFor < 0) {
                benchFor = id;
            } else {
                Difficulty.swapSlot(benchFor, benchSlots[id], side, true);
                benchFor = -1;
            }
            // Rebuilding shows the court list again after a swap, or the bench list after the
            // first pick.
            go(14);
            return;
        }
        if (event == 4) {
            // Ids 1 to 11 are settings, applied and saved at once.
            if (id <= 11) {
                Resources.setSetting(id, value);
                Resources.saveSettings();
                // Setting 6 is the one the canvas loop checks before starting timed music. 0 stops
                // playback and any other value restarts the timer.
                if (id == 6 && value == 0) {
                    Resources.resetWait();
                } else if (id == 6) {
                    Resources.restartTimer();
                }
            } else if (id == HOME) {
                // Home, away, team and length are only stored here and read later by START or NEW.
                home = value;
            } else if (id == AWAY) {
                away = value;
            } else if (id == PLAYS) {
                // Play and defence choices take effect on the active squad immediately.
                GameEngine.getActiveSquad().setChosenPlay(value);
            } else if (id == DEFENCE) {
                GameEngine.getActiveSquad().setMode(value);
            } else if (id == TEAM) {
                team = value;
            } else if (id == LENGTH) {
                length = value;
            }
            return;
        }
        // Only command events (0) remain; event 1 outside screen 14 and event 2 elsewhere do
        // nothing.
        if (event != 0) {
            return;
        }
        if (id >= LANGUAGE) {
            // Language items use ids from LANGUAGE up, so id 102 selects language 2. The setting
            // is saved before moving on to the sound question.
            Resources.selectLanguage(id - LANGUAGE);
            Resources.saveSettings();
            exitRequested = false;
            go(0);
            return;
        }
        switch (id) {
            case YES:
            case NO:
                // The sound question leads to the main menu.
                Resources.setSoundOn(id == YES);
                go(4);
                break;
            case EXHIBITION:
            case SEASON:
            case PLAYOFFS:
                Resources.setMode(id - EXHIBITION);
                // If the mode has a saved match, the resume prompt 13 comes first. Otherwise
                // exhibition goes to team choice 2, and season or playoffs to setup 12.
                go(SeasonDatabase.isValidFile(id - EXHIBITION) ? 13 : id == EXHIBITION ? 2 : 12);
                break;
            case OPTIONS:
            case PAUSE_OPTIONS:
                go(6);
                break;
            case HELP:
                go(11);
                break;
            case EXIT:
                canvas.exit();
                break;
            case START:
                // Side 0 and duration -1, which startGame turns into 120000 ms.
                Resources.startGame(home, away, 0, true, -1);
                go(-1);
                break;
            case RESUME_YES:
                // Season modes reload the season data before the saved match is read.
                if (mode > 0) {
                    SeasonDatabase.clearSaveData();
                    SeasonDatabase.loadSaveData();
                    SeasonDatabase.openKeys();
                }
                if (Resources.loadGame()) {
                    go(-1);
                    break;
                }
                // A record that cannot be read is dropped like a refused one.
            case RESUME_NO:
                // Deletes the saved match of the current mode, then continues to the setup for
                // that mode.
                NumberCodec.deleteRecord(SeasonDatabase.getFileName(mode));
                go(mode == 0 ? 2 : 12);
                break;
            case RESUME:
                // Back from an interruption during a break between periods, the break ends too.
                if (GameEngine.hasPeriodEnded()) {
                    closePeriod();
                } else {
                    go(-1);
                }
                break;
            case TIMEOUT:
                Difficulty.callTimeout(GameEngine.getSide(), GameEngine.getTime());
                go(-1);
                break;
            case SUBS:
                // The substitution screen always opens on the court list.
                benchFor = -1;
                go(14);
                break;
            case QUIT:
                // The state is saved before the match ends.
                Resources.saveGame();
                GameEngine.endMatch(true, false);
                go(-1);
                break;
            case CONTINUE:
                SeasonDatabase.clearSaveData();
                SeasonDatabase.loadSaveData();
                go(10);
                break;
            case NEW:
                // The length option is passed as is for a season and raised by 4 for playoffs; for
                // example, option 2 gives 6.
                SeasonDatabase.createSave(team, mode, mode == 1 ? length : length + 4, 2, 0);
                go(10);
                break;
            case PLAY:
                // A saved match for this mode is offered for resuming before a new game is
                // started.
                if (SeasonDatabase.isValidFile(mode)) {
                    go(13);
                    break;
                }
                // Every other team's unplayed games before the chosen team's next one are
                // simulated first. Then that game becomes current and the save is written before
                // the match starts.
                int game = nextGame(true);
                simulateTo(game);
                SeasonDatabase.setCurrentIndex(game);
                SeasonDatabase.writeSaveData();
                int[] record = SeasonDatabase.readSeasonRecord(game);
                // The player controls side 0 when the chosen team is the home team (field 5), and
                // side 1 otherwise.
                int side = record[5] == SeasonDatabase.getSelectedTeam() ? 0 : 1;
                // Quarter minutes become milliseconds; for example, 5 gives 300000.
                Resources.startGame(record[5], record[4], side, true, SeasonDatabase.getQuarterMinutes() * 60000);
                go(-1);
                break;
            case SIMULATE:
                // The chosen team's next game; while it is still in the playoffs without one, the
                // round's open games until its next series is drawn; else all the games to come.
                int next = nextGame(true);
                if (next >= 0) {
                    simulateTo(next);
                    SeasonDatabase.simulateGame(next);
                } else if (SeasonDatabase.isQualified() && !SeasonDatabase.isEliminated()) {
                    // Simulates the next game of any team one at a time, and stops once the chosen
                    // team has a game again or none are left; next ends as the last one simulated.
                    for (int i = nextGame(false); i >= 0 && nextGame(true) < 0; i = nextGame(false)) {
                        SeasonDatabase.simulateGame(next = i);
                    }
                } else {
                    // Runs every remaining game; simulateTo returns the last index it simulated.
                    next = simulateTo(Integer.MAX_VALUE);
                }
                // The mode's saved match record is dropped before the season is written.
                NumberCodec.deleteRecord(SeasonDatabase.getFileName(mode));
                SeasonDatabase.writeSaveData();
                int[] played = SeasonDatabase.readSeasonRecord(next);
                // Shows the day of the last game simulated; NEXT there returns to the hub.
                showDay(played[2], played[3], 10);
                break;
            case ADVANCE:
                SeasonDatabase.startPlayoffs(SeasonDatabase.getLastPlayoffStage());
                SeasonDatabase.setAdvanced();
                SeasonDatabase.writeSaveData();
                go(10);
                break;
            case CALENDAR:
                go(16);
                break;
            case STANDINGS:
            case LEADERS:
                // Standings and leaders open on the chosen team's conference.
                conference = SeasonDatabase.getTeam(SeasonDatabase.getSelectedTeam()).conference;
                go(id == STANDINGS ? 26 : 34);
                break;
            case BRACKET:
                go(35);
                break;
            case MAIN:
                go(4);
                break;
            case NEXT:
                // On the score screen 9, NEXT ends or continues the match; elsewhere it follows
                // after.
                if (screenId == 9) {
                    closePeriod();
                } else {
                    go(after);
                }
                break;
            case BACK:
                // BACK on the bench list returns to the court list rather than leaving the screen.
                if (screenId == 14 && benchFor >= 0) {
                    benchFor = -1;
                    go(14);
                } else if (screenId == 6) {
                    // Options return to the pause menu during a match and to the main menu
                    // otherwise.
                    go(Resources.getGame() != null ? 3 : 4);
                } else {
                    go(backTo);
                }
                break;
            default:
                break;
        }
    }

    private static void go(int id) {
        // Only queues; the screen changes on the next tick, and of several go calls in one event
        // the last wins.
        nextScreen = id;
    }

    /**
     * The period screen: a decided match ends (the engine keeps its result), a break between
     * periods starts the next one, an intro resumes play.
     */
    private static void closePeriod() {
        if (Difficulty.isMatchOver()) {
            GameEngine.endMatch(true, false);
        } else if (GameEngine.hasPeriodEnded()) {
            // The period flag is cleared before the next period starts, so the next score screen
            // does not show the break title again.
            GameEngine.setPeriodEnded(false);
            GameEngine.startNextPeriod();
        }
        go(-1);
    }

    private static void showDay(int month, int day, int back) {
        shownMonth = month;
        shownDay = day;
        // Sets where NEXT on the day screen returns to.
        after = back;
        go(7);
    }

    private static int firstUnplayed() {
        // Lowered by one because the find calls search after the index they are given, as dayGames
        // relies on with game - 1. This keeps the current day's first game included.
        return SeasonDatabase.getKeyFirstGame(SeasonDatabase.getDayIndex()) - 1;
    }

    /**
     * The next game not yet played: of the chosen team, or of any team.
     */
    private static int nextGame(boolean mine) {
        if (!mine) {
            return SeasonDatabase.findNextUnplayed(firstUnplayed());
        }
        int game = SeasonDatabase.findNextTeamGame(firstUnplayed());
        // findNextTeamGame can land on games that already have a record, so those are skipped by
        // searching on from each one.
        while (game >= 0 && SeasonDatabase.hasRecord(game)) {
            game = SeasonDatabase.findNextTeamGame(game);
        }
        return game;
    }

    /**
     * Simulates the games still to play before the given one; returns the last one simulated.
     */
    private static int simulateTo(int game) {
        int last = -1;
        // Stops at the first unplayed game at or past the target; Integer.MAX_VALUE runs to the
        // end. -1 comes back when nothing was simulated.
        for (int i = SeasonDatabase.findNextUnplayed(firstUnplayed()); i >= 0 && i < game; i = SeasonDatabase.findNextUnplayed(i)) {
            SeasonDatabase.simulateGame(i);
            last = i;
        }
        return last;
    }

    private static void enter(int id) {
        // The page and pager are cleared so that only screens building text show one, and the
        // calendar takes input only on screen 16.
        screenId = id;
        page = null;
        pager = null;
        calendar.setEnabled(id == 16);
        if (id < 0) {
            active = false;
            if (Resources.getGame() != null) {
                // Leaving the menu unpauses a match that is underneath.
                GameEngine.setPaused(false);
            }
            return;
        }
        int mode = Resources.getMode();
        switch (id) {
            case 0:
                // The sound question has no title and no back action.
                menu(300, NONE);
                item(YES, 301);
                item(NO, 302);
                break;
            case 2:
                Resources.restartTimer();
                menu(303, 4);
                // Value texts from 9000 are team names (9000 plus the team index), 30 in all.
                option(HOME, 329, 9000, 30, home);
                option(AWAY, 330, 9000, 30, away);
                item(START, 331);
                break;
            case 3:
                Squad squad = GameEngine.getActiveSquad();
                // Back -1 on the pause menu returns straight to the match.
                menu(389, -1);
                item(RESUME, 341);
                item(TIMEOUT, 386);
                option(PLAYS, 342, 227, 4, squad.getChosenPlay());
                option(DEFENCE, 343, 344, 4, squad.getMode());
                item(SUBS, 348);
                item(PAUSE_OPTIONS, 306);
                item(QUIT, 349);
                break;
            case 4:
                Resources.restartTimer();
                menu(357, NONE);
                item(EXHIBITION, 303);
                item(SEASON, 304);
                item(PLAYOFFS, 305);
                item(OPTIONS, 306);
                item(HELP, 307);
                item(EXIT, 308);
                break;
            case 5:
                // A message page returns to the match when one exists, and to the hub otherwise.
                text(NONE, message, Resources.getGame() != null ? -1 : 10, 5);
                break;
            case 6:
                menu(306, 4);
                for (int i = 0; i < OPTION_ITEMS.length; i++) {
                    int[] o = OPTION_ITEMS[i];
                    option(o[0], o[1], o[2], o[3], Resources.getOption(o[0]));
                }
                break;
            case 7:
                // Five columns: home code, home score, dash, away score, away code.
                grid(360, NEXT, 5);
                dayGames();
                break;
            case 9:
                Squad first = GameEngine.getSquadAt(0);
                Squad second = GameEngine.getSquadAt(1);
                int period = Difficulty.getPeriod();
                // Match over shows 358 and a break 359. Otherwise periods below 4 use 97 plus the
                // period, and any later one 101; for example, period 2 gives 99.
                grid(Difficulty.isMatchOver() ? 358 : GameEngine.hasPeriodEnded() ? 359 : period >= 4 ? 101 : 97 + period, NEXT, 5);
                row(new TextBuffer[] {first.getData().code, number(first.getScore()), new TextBuffer("-"),
                        number(second.getScore()), second.getData().code});
                break;
            case 10:
                hub();
                break;
            case 11:
                text(307, Resources.getText(384), 4, 0);
                pager = new ListPanel();
                pager.setCursorColor(0xFFFFFFFF);
                // The pager is sized 30 narrower and 40 shorter than the screen, and is given the
                // page it scrolls.
                pager.init(new AnimationPlayer(), 0, 0, Resources.width - 30, 0, Resources.height - 40, page);
                break;
            case 12:
                // Title 304 for a season, 305 for playoffs.
                menu(mode == 1 ? 304 : 305, 4);
                if (SeasonDatabase.hasSaveFile(mode)) {
                    item(CONTINUE, 333);
                }
                option(TEAM, 334, 9000, 30, team);
                option(LENGTH, 335, 336, 4, length);
                item(NEW, 340);
                break;
            case 13:
                menu(332, 4);
                item(RESUME_YES, 301);
                item(RESUME_NO, 302);
                break;
            case 14:
                substitutions();
                break;
            case 15:
                menu(388, NONE);
                for (int i = 0; i < Resources.getLanguageCount(); i++) {
                    // Label -1 - i makes the text lookup read the preloaded name of language i.
                    item(LANGUAGE + i, -1 - i);
                }
                break;
            case 16:
                // The calendar opens on the current day's month with that day selected, shifted to
                // 0-based.
                calendar.setMonth(SeasonDatabase.getKeyMonth(SeasonDatabase.getDayIndex()), SeasonDatabase.getKeyDay(SeasonDatabase.getDayIndex()) - 1);
                markGameDays();
                calendar.layout();
                break;
            case 24:
                // The season is written before the final score is read and shown.
                SeasonDatabase.writeSaveData();
                int game = SeasonDatabase.getCurrentIndex();
                int[] record = SeasonDatabase.readSeasonRecord(game);
                int[] score = SeasonDatabase.getGameScore(game, new int[2]);
                // Text 361 is joined with home code, home score, away score and away code; the
                // page closes to after.
                text(358, Resources.getText(361).join(new TextBuffer[] {SeasonDatabase.getTeam(record[5]).code,
                        number(score[0]), number(score[1]), SeasonDatabase.getTeam(record[4]).code}), after, 5);
                break;
            case 26:
            case 34:
                table(id);
                break;
            case 35:
                bracket();
                break;
            default:
                break;
        }
        // Lists are laid out once built; page screens lay out their own text.
        if (page == null) {
            list.layout();
        }
    }

    /**
     * The season or playoff hub; a title won is announced once first.
     */
    private static void hub() {
        int mode = Resources.getMode();
        // Season data is reloaded on each visit, so the items offered match the latest save.
        SeasonDatabase.loadSaveData();
        SeasonDatabase.openKeys();
        // The title flag is set and saved before the announcement is queued, so it shows only
        // once. The hub list is still built and returns after the message.
        if (SeasonDatabase.hasWonTitle() && !SeasonDatabase.isTitleShown()) {
            SeasonDatabase.setTitleShown();
            SeasonDatabase.writeSaveData();
            message = Resources.getText(SeasonDatabase.hasUnlockedTeam() ? 363 : 362);
            go(5);
        }
        Resources.restartTimer();
        // Titled with the chosen team's name through the 9000 text range.
        menu(9000 + SeasonDatabase.getSelectedTeam(), 4);
        // PLAY and SIMULATE are offered only while unplayed games remain for the team or for
        // anyone.
        if (nextGame(true) >= 0) {
            item(PLAY, 350);
        }
        if (nextGame(false) >= 0) {
            item(SIMULATE, 351);
        }
        if (SeasonDatabase.canAdvance()) {
            item(ADVANCE, 352);
        }
        item(CALENDAR, 353);
        if (mode == 1) {
            item(STANDINGS, 354);
        }
        item(LEADERS, 355);
        if (SeasonDatabase.hasPlayoffs()) {
            item(BRACKET, 356);
        }
        item(MAIN, 357);
    }

    /**
     * The court five of the chosen side, or, once one of them is picked, the bench players who may be brought on.
     */
    private static void substitutions() {
        Squad squad = GameEngine.getActiveSquad();
        int side = GameEngine.getSide();
        // Court rows come from the side's slot table and bench rows from its reserve table.
        short[] ids = benchFor < 0 ? Difficulty.getSlotsB()[side] : Difficulty.getReserveB()[side];
        // The bench holds the squad's players beyond the first five.
        int count = benchFor < 0 ? 5 : squad.getData().playerCount - 5;
        grid(benchFor < 0 ? 348 : 387, BACK, 3);
        // grid bound confirm to BACK; here it is unbound, while back still maps to BACK.
        list.setConfirmAction(-1);
        // grid set backTo to the hub; leaving substitutions returns to the pause menu.
        backTo = 3;
        // i walks slots and rows counts the rows shown. Bench rows skip ineligible players, so if
        // slot 1 is skipped, row 1 maps to slot 2.
        for (int i = 0, rows = 0; i < count && i < 20; i++) {
            UnitState member = squad.findMember(ids[i]);
            if (benchFor >= 0 && !SeasonDatabase.isEligible(member)) {
                continue;
            }
            benchSlots[rows] = i;
            marks[rows].setLength(0);
            marks[rows].append(rows == 0 ? ">" : "");
            // Court rows are labelled by position texts 27 onward; bench rows have no label.
            TextBuffer slot = benchFor < 0 ? Resources.getText(27 + i) : new TextBuffer();
            row(new TextBuffer[] {marks[rows++], slot, member.shortName});
        }
    }

    /**
     * Standings (26: wins and losses in seed order) or leaders (34: the best player, then games
     * and points per team) of one conference; left and right switch it.
     */
    private static void table(int id) {
        // Team order for the chosen conference, used by both tables.
        int[] order = SeasonDatabase.buildStandings(conference);
        grid(id == 26 ? 354 : 355, BACK, 3);
        // The header row goes in with different flags than row uses, naming the conference and the
        // two column headings.
        list.addRow(new TextBuffer[] {Resources.getText(382 + conference), Resources.getText(id == 26 ? 364 : 367),
                Resources.getText(id == 26 ? 365 : 366)}, 0, 0, false, 16);
        if (id == 34) {
            // Leaders start with a row for the top scorer and that player's team code.
            UnitState best = SeasonDatabase.readPlayer(SeasonDatabase.findTopScorer());
            row(new TextBuffer[] {Resources.getText(368), best.shortName, SeasonDatabase.getTeam(best.teamId).code});
        }
        for (int i = 0; i < order.length; i++) {
            int t = order[i];
            TextBuffer[] cells = {SeasonDatabase.getTeam(t).name, number(SeasonDatabase.getWins(t, 0)),
                    number(SeasonDatabase.getLosses(t, 0))};
            if (id == 34) {
                int[] stats = SeasonDatabase.getTeamStats(t, new int[18]);
                cells[1] = number(stats[0]);
                // Second column for leaders: stats[2] doubled plus stats[4] plus stats[6]; for
                // example, 10, 5 and 3 give 28.
                cells[2] = number((stats[2] << 1) + stats[4] + stats[6]);
            }
            row(cells);
        }
    }

    /**
     * The playoff bracket round by round: both conferences, then the finals.
     */
    private static void bracket() {
        grid(356, BACK, 3);
        for (int round = 0; round < 4; round++) {
            row(new TextBuffer[] {Resources.getText(369 + round), new TextBuffer(), new TextBuffer()});
            // Rounds 0 to 2 list both sides; round 3 has a single side.
            for (int side = 0; side < (round < 3 ? 2 : 1); side++) {
                for (int pair = 0; pair < SeasonDatabase.getSlotSize(round); pair++) {
                    row(new TextBuffer[] {code(SeasonDatabase.lookupSlot(round, side, pair, 0)), new TextBuffer("-"),
                            code(SeasonDatabase.lookupSlot(round, side, pair, 1))});
                }
            }
        }
    }

    /**
     * The games of one day: scores of those played, the pairings of those still to play.
     */
    private static void dayGames() {
        int key = 0;
        // Scans the day keys linearly for the shown month and day.
        while (SeasonDatabase.getKeyMonth(key) != shownMonth || SeasonDatabase.getKeyDay(key) != shownDay) {
            // Past the last day every key reads 0.
            if (SeasonDatabase.getKeyFirstGame(++key) == 0) {
                key = -1;
                break;
            }
        }
        int[] score = new int[2];
        int rows = 0;
        // Walks games from the day's first index while their records still fall on the shown day.
        for (int game = key < 0 ? -1 : SeasonDatabase.getKeyFirstGame(key); game >= 0; game++) {
            int[] record = SeasonDatabase.readSeasonRecord(game);
            if (record == null || record[2] != shownMonth || record[3] != shownDay) {
                break;
            }
            boolean played = SeasonDatabase.hasRecord(game);
            // A played game shows its score. A game without a record is listed only when the
            // search after the previous index lands on it, and then without scores.
            if (played || SeasonDatabase.findNextUnplayed(game - 1) == game) {
                SeasonDatabase.getGameScore(game, score);
                row(new TextBuffer[] {code(record[5]), played ? number(score[0]) : new TextBuffer(), new TextBuffer("-"),
                        played ? number(score[1]) : new TextBuffer(), code(record[4])});
                rows++;
            }
        }
        // An empty day gets one row with text 385 in the middle column.
        if (rows == 0) {
            row(new TextBuffer[] {new TextBuffer(), new TextBuffer(), Resources.getText(385), new TextBuffer(),
                    new TextBuffer()});
        }
    }

    private static void menu(int title, int back) {
        // Each screen rebuilds the one shared list from scratch.
        list.reset();
        list.setItemCapacity(24);
        if (title != NONE) {
            list.setTitle(title);
        }
        backTo = back;
        // A NONE back leaves the list with no back action.
        list.setBackAction(back != NONE ? BACK : -1);
        list.setFullScreen(true);
        framed = false;
        list.setSpacing(5, 6, 5);
        list.setMaxSize(Resources.width - 40, Resources.height - 20);
        list.setMinSize(Resources.width - 50, 0);
        list.setOrigin(20, 10);
    }

    private static void grid(int title, int action, int columns) {
        menu(title, NONE);
        list.setBackAction(action);
        // Back and confirm both fire the given command, so any confirm on a table closes it.
        list.setConfirmAction(action);
        list.setSpacing(5, 2, 5);
        // The list draws its pinned header row past its own frame, so a table's frame is drawn here.
        list.setFullScreen(false);
        list.setMaxSize(Resources.width - 40, Resources.height - 40);
        framed = true;
        list.setColumnCount(columns);
        // Tables return to the hub by default; substitutions overrides this.
        backTo = 10;
    }

    private static void item(int id, int text) {
        list.addItem(id, text, 0);
    }

    private static void option(int id, int text, int firstValue, int count, int value) {
        // Kind 4 items cycle through count values starting at text firstValue.
        list.addItemFull(4, id, text, firstValue, count, value, 0);
    }

    private static void row(TextBuffer[] cells) {
        list.addRow(cells, 0, 0, true, 0);
    }

    private static void text(int title, TextBuffer body, int next, int align) {
        // Setting page is what makes paint and onKeyPressed treat the screen as a text page.
        pageTitle = title;
        after = next;
        area.set(30, 34, Resources.width - 70, Resources.height - 50);
        page = new TextLayout(Resources.getFont(0), body, area, null, -1, -1, 0, align);
    }

    private static TextBuffer number(int value) {
        TextBuffer text = new TextBuffer();
        text.append(value);
        return text;
    }

    private static TextBuffer code(int team) {
        // A negative team index is shown as "?".
        return team < 0 ? new TextBuffer("?") : SeasonDatabase.getTeam(team).code;
    }
}
