/*
 * Drives the daily-reading screen through Robolectric and checks what it shows against the app's
 * own assets. The expected rows are rebuilt independently: planLine finds a date's plan entry in
 * the rplan file, expected turns that entry into rows of the book asset, and dayWith finds a date
 * whose entry has a given shape so each test can reach that shape. UI steps go through pick,
 * cellItem and longPress, which work on the `daily` field that open or the read-aloud test set
 * first. YEAR is fixed once when the class loads, so every date built here falls in that year.
 */
package com.mineto.ace.asv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mineto.ace.asv.daily.AdapterCelendar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

public class DailyReadingTest extends AppTestBase {
    /**
     * Read once per class load; date and dayWith build all their calendars in this year, and
     * dayWith stops when the scan leaves it.
     */
    private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);
    private DailyReadingActivity daily;

    @Test
    public void todayShowsTheDaysPlanLineAndPrevNextMoveOneDay() {
        open();
        Calendar day = Calendar.getInstance();
        assertShows(day);
        click(daily, R.id.btnDailyNext);
        // Next and Prev each move the shown day by exactly one, so the expected date is moved the
        // same way before each check.
        day.add(Calendar.DAY_OF_YEAR, 1);
        assertShows(day);
        click(daily, R.id.btnDailyPrev);
        click(daily, R.id.btnDailyPrev);
        day.add(Calendar.DAY_OF_YEAR, -2);
        assertShows(day);

        click(daily, R.id.btnDailySelect);
        // The date dialog must open on the shown day, so after the two Prev clicks it starts from
        // the day before today, not from today.
        DatePicker picker = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
        assertEquals(Arrays.asList(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)),
                Arrays.asList(picker.getYear(), picker.getMonth(), picker.getDayOfMonth()));
    }

    @Test
    public void eachFormOfPlanLineShowsExactlyItsVerses() {
        open();
        // Each regex is one shape of plan entry: a whole book, a chapter, a chapter range, verse
        // to verse, chapter to verse, verse to chapter, and the two-book entry. dayWith fails the
        // test if this year's plan has no such line.
        String[] forms = {"[^#]+", "[^#]+#\\d+", "[^#]+#\\d+#\\d+", "[^#]+#\\d+:\\d+#\\d+:\\d+",
            "[^#]+#\\d+#\\d+:\\d+", "[^#]+#\\d+:\\d+#\\d+", "2 John#3 John"};
        for (String form : forms) {
            assertShows(pick(dayWith(form)));
        }
    }

    @Test
    public void calendarMarksOpenedDaysAndMarksReadUnreadAndOpensADay() {
        open();
        // Two months other than today's, so today's opening leaves them unmarked.
        int month = Calendar.getInstance().get(Calendar.MONTH) >= 6 ? 1 : 7;
        // Opening the 10th and stepping back opens the 9th, so the calendar should tick exactly
        // those two days.
        pick(date(month, 10));
        click(daily, R.id.btnDailyPrev);
        click(daily, R.id.btnShowCalendar);
        assertEquals(monthCells(month, 9, 10), cells());

        // Cells are driven through their context menu: marking the 12th read adds a tick and
        // marking the 9th unread removes one, while the 10th stays as it was.
        cellItem(month, 12, DailyReadingActivity.CCM_CALENDAR_MARK_READ);
        assertEquals(monthCells(month, 9, 10, 12), cells());
        cellItem(month, 9, DailyReadingActivity.CCM_CALENDAR_MARK_UNREAD);
        assertEquals(monthCells(month, 10, 12), cells());
        // Reading the 21st from the calendar both shows that day and counts as opening it, which
        // is why it is ticked when the calendar comes back.
        cellItem(month, 21, DailyReadingActivity.CCM_CALENDAR_READ);
        assertShows(date(month, 21));
        click(daily, R.id.btnShowCalendar);
        assertEquals(monthCells(month, 10, 12, 21), cells());

        ((DatePicker) daily.findViewById(R.id.daily_calendar_month)).updateDate(YEAR, month + 1, 5);
        idle();
        assertEquals(monthCells(month + 1), cells());
        cellItem(month + 1, 3, DailyReadingActivity.CCM_CALENDAR_MARK_READ);
        assertEquals(monthCells(month + 1, 3), cells());
        click(daily, R.id.btnDailyCalRtn);
        // Returning from the calendar shows the date last set in the month picker, the 5th, not
        // the day shown before the calendar opened.
        assertShows(date(month + 1, 5));
    }

    @Test
    public void verseLongPressBookmarksAndSharesButNotTheBookName() {
        open();
        // A single-chapter entry shows only verse rows, so row 1 is the chapter's second verse and
        // its first token is its chapter:verse reference.
        String book = planLine(pick(dayWith("[^#]+#\\d+"))).split("#")[0];
        String verse = rows(daily, R.id.listdailycontents).get(1);
        String ref = verse.split(" ")[0];
        longPress(1, DailyReadingActivity.CCM_BookMark_ADD);
        Intent add = shadowOf(daily).peekNextStartedActivity();
        assertEquals(verse, add.getStringExtra("text"));
        assertEquals(book, add.getStringExtra("volume"));
        // volumekey is the book's 1-based place among old then new volume names, padded to two
        // digits, so the tenth name gives "10".
        assertEquals(String.format("%02d", volumes().indexOf(book) + 1), add.getStringExtra("volumekey"));
        MarkActivity form = child(daily, MarkActivity.class);
        assertEquals(book + " " + ref, ((TextView) form.findViewById(R.id.markIndex)).getText().toString());

        longPress(1, DailyReadingActivity.CCM_SHARE);
        Intent chooser = shadowOf(daily).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals(book + " " + ref, send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text drops the leading reference and the space after it; the subject carries
        // the book and reference instead.
        assertEquals(verse.substring(ref.length() + 1), send.getStringExtra(Intent.EXTRA_TEXT));

        // Both regexes match whole-book entries without a space (one word) or with a leading
        // number, so row 0 is the book name, which has no verse to bookmark.
        for (String wholeBook : new String[] {"[^# ]+", "\\d [^#]+"}) { // the first row is the book's name
            pick(dayWith(wholeBook));
            longPress(0, DailyReadingActivity.CCM_BookMark_ADD);
            assertEquals(daily.getString(R.string.msg_no_bookmark_here), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(daily).getNextStartedActivity());
        }
    }

    @Test
    public void copyCollectsSortedVersesThatTheDialogRemovesSharesAndClears() {
        open();
        String book = planLine(pick(dayWith("[^#]+#\\d+#\\d+"))).split("#")[0];
        List<String> rows = rows(daily, R.id.listdailycontents);
        longPress(2, DailyReadingActivity.CCM_CONTENT_COPY);
        longPress(0, DailyReadingActivity.CCM_CONTENT_COPY);
        // Collecting a row that is already collected adds nothing, so the dialog still lists two
        // rows.
        longPress(2, DailyReadingActivity.CCM_CONTENT_COPY); // already collected
        ClipboardManager clipboard = (ClipboardManager) daily.getSystemService(DailyReadingActivity.CLIPBOARD_SERVICE);
        // The clipboard holds the book name, then each collected row, joined by two spaces and
        // ordered by position in the chapter, so row 0 comes first although it was collected
        // second.
        assertEquals(book + "  " + rows.get(0) + "  " + rows.get(2), clipboard.getText().toString());
        assertEquals(Arrays.asList(cut(rows.get(0)), cut(rows.get(2))), Arrays.asList(shadowOf(dialog()).getItems()));

        // Picking a listed row in the dialog drops it from the collection, and the clipboard and
        // list are rebuilt from what is left.
        clickItem(dialog(), 0);
        assertEquals(book + "  " + rows.get(2), clipboard.getText().toString());
        assertEquals(Arrays.asList(cut(rows.get(2))), Arrays.asList(shadowOf(dialog()).getItems()));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        Intent send = shadowOf(daily).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(book + "  " + rows.get(2), send.getStringExtra(Intent.EXTRA_TEXT));

        longPress(1, DailyReadingActivity.CCM_CONTENT_COPY);
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        // The negative button empties the collection, leaving an empty clipboard.
        assertEquals("", clipboard.getText().toString());

        pick(dayWith("[^#]+#12"));
        longPress(0, DailyReadingActivity.CCM_CONTENT_COPY);
        pick(dayWith("[^#]+#2"));
        longPress(0, DailyReadingActivity.CCM_CONTENT_COPY); // 2:1 is not the 12:1 collected
        // Collected rows are told apart by full reference, so the first rows of chapters 12 and 2
        // are both kept even though one reference begins like the other.
        assertEquals(2, shadowOf(dialog()).getItems().length);
    }

    @Test
    public void readAloudSpeaksTheDayVerseByVerse() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        startMain();
        // The speech engine check for main is answered first so the welcome screen can open the
        // daily screen; the daily screen then runs its own check, answered the same way before the
        // engine reports it is ready.
        shadowOf(main).receiveResult(ttsCheckRequest, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
        click(main, R.id.btn_welcome_Daily);
        daily = child(main, DailyReadingActivity.class);
        Intent check = shadowOf(daily).getNextStartedActivity();
        shadowOf(daily).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();

        pick(dayWith("[^# ]+")); // a whole book: its name, then its verses
        longPress(0, DailyReadingActivity.CCM_READ);
        List<String> rows = rows(daily, R.id.listdailycontents);
        List<String> spoken = new ArrayList<>();
        for (String verse : rows.subList(1, rows.size())) {
            // Each row is spoken without its reference; substring keeps the space after it, so a
            // row "1:1 text" is spoken as " text".
            spoken.add(verse.substring(verse.indexOf(" ")));
        }
        assertEquals(spoken, tts.getSpokenTextList());
    }

    /**
     * Every test but the read-aloud one starts here, since later helpers all use `daily`.
     */
    private void open() {
        startMain();
        click(main, R.id.btn_welcome_Daily);
        daily = child(main, DailyReadingActivity.class);
    }

    /** Picks a date in the app's date dialog. */
    private Calendar pick(Calendar date) {
        click(daily, R.id.btnDailySelect);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        click(picker, DatePickerDialog.BUTTON_POSITIVE);
        // The same calendar is returned, so callers can chain pick(dayWith(...)) into planLine or
        // assertShows.
        return date;
    }

    private void assertShows(Calendar date) {
        String line = planLine(date);
        // The title is year-month-day with a 1-based, unpadded month, then the entry with each '#'
        // turned into a space; a zero-based month of 2 and day 7 give "YEAR-3-7 ...".
        String title = date.get(Calendar.YEAR) + "-" + (date.get(Calendar.MONTH) + 1) + "-"
                + date.get(Calendar.DAY_OF_MONTH) + " " + line.replace('#', ' ');
        assertEquals(title, daily.getTitle().toString());
        // The title is the failure message, so a mismatch names the day and entry.
        assertEquals(title, expected(line), rows(daily, R.id.listdailycontents));
    }

    /** The rows a plan entry means: a whole book, both books, or chapters/verses from..to. */
    private List<String> expected(String entry) {
        String[] f = entry.split("#");
        List<String> book = asset(String.format("%02d.txt", volumes().indexOf(f[0]) + 1));
        // A whole-book entry keeps the asset's first line, the book's name, which is why
        // whole-book days show the name as row 0.
        if (f.length == 1) {
            return book;
        } else if (f[1].equals("3 John")) {
            book.addAll(asset(String.format("%02d.txt", volumes().indexOf(f[1]) + 1)));
            return book;
        }
        int from = at(f[1], 0);
        // The range ends at the last field; a bare chapter there gets verse 999, so "2#4" takes
        // chapter 2 verse 0 through chapter 4 verse 999, every verse of chapters 2 to 4.
        int to = at(f[f.length - 1], 999);
        List<String> rows = new ArrayList<>();
        // The name line is skipped so only verse rows, whose first token is chapter:verse, are
        // compared.
        for (String verse : book.subList(1, book.size())) {
            int at = at(verse.split(" ")[0], 0);
            if (at >= from && at <= to) {
                rows.add(verse);
            }
        }
        return rows;
    }

    private static int at(String reference, int verseOfChapter) {
        String[] cv = reference.split(":");
        // Encodes chapter:verse as chapter * 1000 + verse so ranges compare as plain ints: "3:5"
        // gives 3005, and "3" gives 3000 plus the default verse.
        return Integer.parseInt(cv[0]) * 1000 + (cv.length > 1 ? Integer.parseInt(cv[1]) : verseOfChapter);
    }

    /** The entry of the date's plan line: the day-th line of its month in rplan(year % 3). */
    private String planLine(Calendar date) {
        int day = 0;
        // The plan file is chosen by year % 3; each line is split into at most three fields so the
        // entry keeps its own '#' separators.
        for (String line : asset("rplan" + date.get(Calendar.YEAR) % 3 + ".txt")) {
            String[] f = line.split("#", 3);
            // day counts only this month's lines, and ++day runs only after the month matches, so
            // the Nth line of the month answers day N.
            if (Integer.parseInt(f[1]) == date.get(Calendar.MONTH) + 1 && ++day == date.get(Calendar.DAY_OF_MONTH)) {
                return f[2];
            }
        }
        // A date past the month's last plan line gives null.
        return null;
    }

    /** The first day of this year whose plan entry matches the form. */
    private Calendar dayWith(String form) {
        for (Calendar day = date(0, 1); day.get(Calendar.YEAR) == YEAR; day.add(Calendar.DAY_OF_YEAR, 1)) {
            if (planLine(day).matches(form)) {
                // A copy is returned because the loop keeps moving day.
                return (Calendar) day.clone();
            }
        }
        // fail throws, so the return below is never reached.
        fail("no plan line " + form);
        return null;
    }

    private static Calendar date(int month, int day) {
        return new GregorianCalendar(YEAR, month, day);
    }

    private List<String> asset(String name) {
        List<String> lines = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(main.getAssets().open(name), "UTF-8"))) {
            for (String line; (line = in.readLine()) != null; ) {
                // Lines are trimmed so stray whitespace in the assets doesn't break the
                // comparisons.
                lines.add(line.trim());
            }
        } catch (IOException e) {
            // A missing or unreadable asset fails the test instead of being passed through as a
            // checked exception.
            throw new AssertionError(e);
        }
        return lines;
    }

    private List<String> volumes() {
        // A mutable list is needed because the new-testament names are appended to the old;
        // indexOf on it then gives the book's file number less one.
        List<String> names = new ArrayList<>(Arrays.asList(main.getResources().getStringArray(R.array.old_volumes)));
        names.addAll(Arrays.asList(main.getResources().getStringArray(R.array.new_volumes)));
        return names;
    }

    private static String cut(String verse) {
        // Rows over 20 characters are shown as their first 20 followed by "..."; shorter rows stay
        // whole.
        return verse.length() > 20 ? verse.substring(0, 20) + "..." : verse;
    }

    /** The calendar's cells: a blank for each weekday before the 1st, then the days, read ones marked. */
    private static List<String> monthCells(int month, Integer... read) {
        Calendar first = date(month, 1);
        // DAY_OF_WEEK is 1 for Sunday, so a month starting on Sunday gets no blanks and one
        // starting on Wednesday gets three.
        List<String> cells = new ArrayList<>(Collections.nCopies(first.get(Calendar.DAY_OF_WEEK) - 1, ""));
        for (int day = 1; day <= first.getActualMaximum(Calendar.DAY_OF_MONTH); day++) {
            // Read days are shown as the number, two spaces and a tick; other days as the bare
            // number.
            cells.add(Arrays.asList(read).contains(day) ? day + "  √" : "" + day);
        }
        return cells;
    }

    private List<String> cells() {
        GridView grid = daily.findViewById(R.id.diaryGlobalUi_gridView_calendar_month);
        return ((AdapterCelendar) grid.getAdapter()).getContentList();
    }

    /** Picks an item of the context menu of a day's cell, as a long press on it does. */
    private void cellItem(int month, int day, int itemId) {
        GridView grid = daily.findViewById(R.id.diaryGlobalUi_gridView_calendar_month);
        // The cell's grid position is the blanks before the 1st plus day - 1; for a month whose
        // 1st is a Tuesday (DAY_OF_WEEK 3) the 12th is at 3 - 2 + 12 = 13.
        int position = date(month, 1).get(Calendar.DAY_OF_WEEK) - 2 + day;
        View cell = grid.getAdapter().getView(position, null, grid);
        final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(cell, position, position);
        // The menu item is overridden to return the made-up info, since onContextItemSelected
        // reads the chosen cell from getMenuInfo.
        daily.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        // Lets posted UI work finish so the grid and title are updated before the caller checks
        // them.
        idle();
    }

    /** Long-presses a shown verse row and picks an item of the context menu that opens. */
    private void longPress(int position, int itemId) {
        ListView list = daily.findViewById(R.id.listdailycontents);
        // getChildAt counts from the first visible row, so the adapter position is shifted; the
        // row must be on screen.
        list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
        idle();
        // The long press opens the context menu as a dialog whose list holds the MenuItems, so the
        // item is found by id rather than place.
        ListAdapter items = dialog().getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getItemId() == itemId) {
                clickItem(dialog(), i);
                return;
            }
        }
        fail("no menu item " + itemId);
    }
}
