/*
 * Checks the quick locator: its book, chapter and verse spinners, the OK jump back to the reader,
 * and the list of saved places. Spinner choices refill the spinners below them, so each choice is
 * followed by idle before the next. The saved-places list keeps at most nine entries, newest
 * first, and lives in the "locate_enlist" preference, so it survives reopening the locator and can
 * be written directly to set up a case.
 */
package com.mineto.ace.asv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class LocatorTest extends AppTestBase {

    @Test
    public void okJumpsToTheChosenBookChapterAndVerse() {
        startReading();
        click(main, R.id.btnlocate);
        QuickLocatorActivity locator = child(main, QuickLocatorActivity.class);
        // Reading starts at Genesis, so the old-testament spinner sits on it and the chapter
        // spinner lists Genesis's 50 chapters.
        assertEquals(1, spinner(locator, R.id.locator_ot_spinner).getSelectedItemPosition());
        assertEquals(50, spinner(locator, R.id.locator_ch_word).getCount());

        choose(locator, R.id.locator_nt_spinner, 4); // John
        // Choosing a new-testament book resets the old-testament spinner to position 0 and refills
        // chapters for that book.
        assertEquals(0, spinner(locator, R.id.locator_ot_spinner).getSelectedItemPosition());
        assertEquals(21, spinner(locator, R.id.locator_ch_word).getCount());
        choose(locator, R.id.locator_ch_word, 2);
        assertEquals(2, spinner(locator, R.id.locator_verse_word).getCount());
        choose(locator, R.id.locator_verse_word, 1);
        // Positions are zero-based, so chapter position 2 and verse position 1 give 3:2, the
        // reader's first row after OK.
        click(locator, R.id.locator_btnOK);
        returnResult(main, locator);

        assertEquals("John", main.getTitle().toString());
        assertTrue(rows(main, R.id.listcontents).get(0).startsWith("3:2 "));
    }

    @Test
    public void enlistKeepsNinePlacesThatLocateRemoveAndClear() {
        startReading();
        click(main, R.id.btnlocate);
        QuickLocatorActivity locator = child(main, QuickLocatorActivity.class);
        // Saving chapters 1 through 10 at verse 1 makes ten places; the cap drops the oldest,
        // chapter 1, leaving 10-1 first and 2-1 last.
        for (int chapter = 0; chapter < 10; chapter++) {
            choose(locator, R.id.locator_ch_word, chapter);
            click(locator, R.id.locator_btnEnlist);
        }
        // Saving the current place again is refused, so the list stays at nine.
        click(locator, R.id.locator_btnEnlist); // the same place again is not added
        List<String> places = rows(locator, R.id.listview_enlist);
        assertEquals(9, places.size());
        assertEquals("Genesis   10-1", places.get(0));
        assertEquals("Genesis   2-1", places.get(8));

        // The saved places come back in the same order when the locator opens again, and the
        // cap still drops the oldest.
        locator.finish();
        click(main, R.id.btnlocate);
        locator = child(main, QuickLocatorActivity.class);
        assertEquals(places, rows(locator, R.id.listview_enlist));
        choose(locator, R.id.locator_ch_word, 10);
        click(locator, R.id.locator_btnEnlist);
        // The eleventh place goes to the top and pushes 2-1 out, so 3-1 is now last.
        assertEquals("Genesis   11-1", rows(locator, R.id.listview_enlist).get(0));
        assertEquals("Genesis   3-1", rows(locator, R.id.listview_enlist).get(8));

        contextItem(locator, R.id.listview_enlist, 0, QuickLocatorActivity.CCM_ENLIST_DELETE);
        assertEquals("Genesis   10-1", rows(locator, R.id.listview_enlist).get(0));
        assertEquals(8, rows(locator, R.id.listview_enlist).size());

        // Deleting the top place shifted positions, so the locate target is found by its text.
        int fifth = rows(locator, R.id.listview_enlist).indexOf("Genesis   5-1");
        contextItem(locator, R.id.listview_enlist, fifth, QuickLocatorActivity.CCM_ENLIST_LOCATE);
        returnResult(main, locator);
        assertTrue(rows(main, R.id.listcontents).get(0).startsWith("5:1 "));

        click(main, R.id.btnlocate);
        locator = child(main, QuickLocatorActivity.class);
        contextItem(locator, R.id.listview_enlist, 0, QuickLocatorActivity.CCM_ENLIST_CLEAR);
        assertEquals(0, ((ListView) locator.findViewById(R.id.listview_enlist)).getAdapter().getCount());
        // Clearing writes an empty string, not a missing key.
        assertEquals("", locator.getSharedPreferences(locator.getString(R.string.preference_name), 0)
                .getString("locate_enlist", null));
    }

    @Test
    public void removingAPlaceKeepsALongerPlaceThatBeginsLikeIt() {
        startReading();
        main.getSharedPreferences(main.getString(R.string.preference_name), 0).edit()
                .putString("locate_enlist", "###1   Genesis   1-1###1   Genesis   1-12").commit();
        click(main, R.id.btnlocate);
        QuickLocatorActivity locator = child(main, QuickLocatorActivity.class);
        assertEquals(Arrays.asList("Genesis   1-12", "Genesis   1-1"), rows(locator, R.id.listview_enlist));
        contextItem(locator, R.id.listview_enlist, 1, QuickLocatorActivity.CCM_ENLIST_DELETE);
        // Only the exact place is removed; "1-12", whose stored text begins like "1-1", is kept.
        assertEquals("###1   Genesis   1-12", locator.getSharedPreferences(locator.getString(R.string.preference_name), 0)
                .getString("locate_enlist", null));
    }

    private static Spinner spinner(QuickLocatorActivity locator, int id) {
        return (Spinner) locator.findViewById(id);
    }

    private static void choose(QuickLocatorActivity locator, int id, int position) {
        spinner(locator, id).setSelection(position);
        // Lets the selection's listener refill the dependent spinners before the next step.
        idle();
    }
}
