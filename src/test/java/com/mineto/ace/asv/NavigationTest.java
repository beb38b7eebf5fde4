/*
 * Checks choosing a book from each Testament's list and jumping to a chapter, driving the main
 * activity from the shared base class. Each choice opens a book list or the go-to dialog from the
 * reader's menu and acts on it. The test then hands the finished list activity's result back to
 * the reader before checking the title and the verse-list rows. A list finishes once a row is
 * picked, so it is opened again for every choice.
 */
package com.mineto.ace.asv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;

import org.junit.Test;

public class NavigationTest extends AppTestBase {

    @Test
    public void booksChosenFromBothTestamentsOpenAtTheirStart() {
        startReading();
        menu(main, R.id.menu_id_select_old);
        SelectOtBookListActivity ot = child(main, SelectOtBookListActivity.class);
        // The two lists hold 39 and 27 rows. Position 1 of the first list opens Exodus and
        // position 0 of the second opens Matthew, so positions count from zero.
        assertEquals(39, ot.getListAdapter().getCount());
        pick(ot, 1);
        assertEquals("Exodus", main.getTitle().toString());
        assertEquals("Exodus", rows(main, R.id.listcontents).get(0));

        menu(main, R.id.menu_id_select_new);
        SelectNtBookListActivity nt = child(main, SelectNtBookListActivity.class);
        assertEquals(27, nt.getListAdapter().getCount());
        pick(nt, 0);
        assertEquals("Matthew", rows(main, R.id.listcontents).get(0));

        menu(main, R.id.menu_id_select_old);
        ot = child(main, SelectOtBookListActivity.class);
        // The return button closes the list without a choice. Its cancelled result is still
        // delivered, so the reader is seen to keep showing Matthew.
        click(ot, R.id.btnRtnFromVolume);
        returnResult(main, ot);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(ot).getResultCode());
        assertEquals("Matthew", rows(main, R.id.listcontents).get(0));
    }

    @Test
    public void goToListsTheBookChaptersAndJumpsToVerseOne() {
        startReading();
        menu(main, R.id.menu_id_select_old);
        pick(child(main, SelectOtBookListActivity.class), 18); // Psalms
        menu(main, R.id.menu_id_select_goto);
        // The go-to dialog has one item per chapter of the current book: 150 for Psalms and 22 for
        // Revelation. Item 99 is therefore chapter 100.
        assertEquals(150, shadowOf(dialog()).getItems().length);
        clickItem(dialog(), 99);
        // Chapters compare as numbers, so 100 is found after 99 and before 101.
        assertTrue(rows(main, R.id.listcontents).get(0).startsWith("100:1 "));
        // The chapter page starts with a verse rather than the book-name row and holds two rows.
        assertEquals(2, rows(main, R.id.listcontents).size());

        menu(main, R.id.menu_id_select_new);
        pick(child(main, SelectNtBookListActivity.class), 26); // Revelation
        menu(main, R.id.menu_id_select_goto);
        assertEquals(22, shadowOf(dialog()).getItems().length);
        clickItem(dialog(), 21);
        assertTrue(rows(main, R.id.listcontents).get(0).startsWith("22:1 "));
    }

    /**
     * Clicks the row, using its position as the id too, and checks that the list finishes at once.
     * It then passes the list's result to the reader, which is what makes the reader change book.
     */
    private void pick(ListActivity list, int position) {
        list.getListView().performItemClick(null, position, position);
        assertTrue(list.isFinishing());
        returnResult(main, list);
    }
}
