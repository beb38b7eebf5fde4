/*
 * Checks the reader's start-up agreement, paging by chapter or by a chosen number of verses, page
 * turns by swipe and key, and keeping the page across restarts, orientation change and recreation.
 * Rows of the verse list are read as strings whose head is "chapter:verse". The first page of a
 * book is also led by a book-name row. heads() shrinks a page to those heads so whole pages can be
 * compared in one assertion. As the assertions show, the sample Genesis has two verses per
 * chapter.
 */
package com.mineto.ace.asv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ReadingTest extends AppTestBase {

    @Test
    public void firstStartAsksForTheAgreementAndDecliningCloses() {
        // The activity is built directly rather than through startMain, so the agreement has not
        // been accepted yet. The welcome layout is already in place behind the dialog, and
        // declining finishes the activity.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        AlertDialog eula = dialog();
        assertTrue(eula.isShowing());
        assertEquals(activity.getString(R.string.eula_title), shadowOf(eula).getTitle().toString());
        assertNotNull(activity.findViewById(R.id.btn_welcome_continue));
        click(eula, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void acceptedAgreementStaysAwayOnTheNextStart() {
        startMain();
        mainController.pause().stop().destroy();
        // startMain has accepted the agreement. A fresh activity must then show no new dialog, so
        // the count of shown dialogs stays the same.
        int shown = ShadowDialog.getShownDialogs().size();
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void continueShowsTheFirstChapterAndPagesByChapter() {
        startReading();
        assertEquals("Genesis", main.getTitle().toString());
        List<String> page = rows(main, R.id.listcontents);
        // Paging by chapter: the first page is the book-name row plus chapter 1's two verses, and
        // the next page holds only chapter 2.
        assertEquals(3, page.size());
        assertEquals("Genesis", page.get(0));
        assertTrue(page.get(1).startsWith("1:1 "));
        assertTrue(page.get(2).startsWith("1:2 "));

        click(main, R.id.btnnext);
        page = rows(main, R.id.listcontents);
        assertEquals(2, page.size());
        assertTrue(page.get(0).startsWith("2:1 "));
        assertTrue(page.get(1).startsWith("2:2 "));

        click(main, R.id.btnpre);
        page = rows(main, R.id.listcontents);
        assertTrue(page.get(0).startsWith("1:1 "));
        assertEquals(2, page.size());
    }

    @Test
    public void pageModeShowsTheChosenNumberOfVerses() {
        startReading();
        menu(main, R.id.menu_id_select_pref);
        clickItem(dialog(), 0); // 4 verses a page
        List<String> page = rows(main, R.id.listcontents);
        // The book-name row counts as one of the four entries, so the first page ends at 2:1 and
        // the next begins at 2:2.
        assertEquals(Arrays.asList("Genesis", "1:1", "1:2", "2:1"), heads(page));

        click(main, R.id.btnnext);
        assertEquals(Arrays.asList("2:2", "3:1", "3:2", "4:1"), heads(rows(main, R.id.listcontents)));
        click(main, R.id.btnpre);
        click(main, R.id.btnpre);
        assertEquals("Genesis", rows(main, R.id.listcontents).get(0));
    }

    @Test
    public void lastPageStaysWhenNextWouldPassTheEnd() {
        startReading();
        menu(main, R.id.menu_id_select_pref);
        clickItem(dialog(), 7); // 30 a page
        for (int i = 0; i < 5; i++) {
            click(main, R.id.btnnext);
        }
        // Genesis holds 1 + 100 entries: the pages start at 0, 30, 60, 90 and stay there.
        List<String> page = rows(main, R.id.listcontents);
        // The last page starts at entry 90 and runs to entry 100, which is 101 − 90 = 11 rows,
        // ending with 50:2.
        assertEquals(11, page.size());
        assertTrue(page.get(10).startsWith("50:2 "));
    }

    @Test
    public void flingAndKeysTurnThePageAndBackReturnsToWelcome() {
        startReading();
        ListView list = (ListView) main.findViewById(R.id.listcontents);
        // Swiping leftward, from x 300 to 40, turns to the next page, and the opposite swipe turns
        // back.
        fling(list, 300, 40);
        assertTrue(rows(main, R.id.listcontents).get(0).startsWith("2:1 "));
        fling(list, 40, 300);
        assertTrue(rows(main, R.id.listcontents).get(0).startsWith("1:1 "));

        // N and the right arrow go forward and V goes back. The back key leaves the verse list for
        // the welcome layout.
        key(KeyEvent.KEYCODE_N);
        assertTrue(rows(main, R.id.listcontents).get(0).startsWith("2:1 "));
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(rows(main, R.id.listcontents).get(0).startsWith("3:1 "));
        key(KeyEvent.KEYCODE_V);
        assertTrue(rows(main, R.id.listcontents).get(0).startsWith("2:1 "));

        key(KeyEvent.KEYCODE_BACK);
        assertNotNull(main.findViewById(R.id.btn_welcome_continue));
        assertNull(main.findViewById(R.id.listcontents));
    }

    @Test
    public void positionAndSettingsComeBackOnTheNextStart() {
        startReading();
        menu(main, R.id.menu_id_select_pref);
        // A page size of 6 and the position after one page turn must both be kept, so the new
        // start shows exactly the same rows.
        clickItem(dialog(), 1); // 6 a page
        click(main, R.id.btnnext);
        List<String> before = rows(main, R.id.listcontents);
        mainController.pause().stop().destroy();

        startReading();
        assertEquals(before, rows(main, R.id.listcontents));
    }

    @Test
    public void configurationChangeAndRecreationKeepThePage() {
        startReading();
        click(main, R.id.btnnext);
        List<String> before = rows(main, R.id.listcontents);

        Configuration landscape = new Configuration(main.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The orientation change keeps the same rows. After a full recreation the welcome screen
        // shows again, so the test presses continue before comparing the page.
        mainController.configurationChange(landscape);
        idle();
        assertEquals(before, rows(main, R.id.listcontents));

        mainController.recreate();
        idle();
        click(mainController.get(), R.id.btn_welcome_continue);
        assertEquals(before, rows(mainController.get(), R.id.listcontents));
    }

    private void key(int keyCode) {
        // Calls onKeyUp directly with only an up event, then idles so that work posted by the
        // handler runs.
        main.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    /**
     * Builds a horizontal swipe at y 100: down at fromX, a move halfway across 20 ms later, and up
     * at toX after 40 ms. All three events share the down time t.
     */
    private static void fling(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 100, 0));
        idle();
    }

    static List<String> heads(List<String> page) {
        String[] heads = new String[page.size()];
        for (int i = 0; i < heads.length; i++) {
            // Takes each row up to its first space, so "1:1 text" gives "1:1", and a book-name row
            // with no space is kept whole.
            heads[i] = page.get(i).split(" ")[0];
        }
        return Arrays.asList(heads);
    }
}
