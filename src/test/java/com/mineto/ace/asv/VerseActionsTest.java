/*
 * Drives the reading screen's verse context menu through the AppTestBase helpers and checks the
 * intents and clipboard text that each action produces. The assertions take row 0 of listcontents
 * to be the book heading and row n to be Genesis 1:n on the default page. The copy-select test
 * shows the order that the clipboard keeps and the dialog's remove, share and clear actions.
 */
package com.mineto.ace.asv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.ClipboardManager;

import java.util.Arrays;

import org.junit.Test;

public class VerseActionsTest extends AppTestBase {

    @Test
    public void shareSendsTheVerseWithBookAndReference() {
        startReading();
        contextItem(main, R.id.listcontents, 0, MainActivity.CCM_SHARE); // the book heading has no actions
        assertNull(shadowOf(main).getNextStartedActivity());

        contextItem(main, R.id.listcontents, 2, MainActivity.CCM_SHARE);
        // The started intent wraps the send intent under EXTRA_INTENT, as a chooser does.
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Genesis 1:2", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text is the book name, a space and the row's own text.
        assertEquals("Genesis " + rows(main, R.id.listcontents).get(2), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void bookmarkOpensTheAddFormForTheVerse() {
        startReading();
        contextItem(main, R.id.listcontents, 1, MainActivity.CCM_BookMark_ADD);
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(MarkActivity.class.getName(), add.getComponent().getClassName());
        // The form receives the row text, the book name and the two-digit book key.
        assertEquals(rows(main, R.id.listcontents).get(1), add.getStringExtra("text"));
        assertEquals("Genesis", add.getStringExtra("volume"));
        assertEquals("01", add.getStringExtra("volumekey"));
    }

    @Test
    public void copySelectCollectsSortedVersesThatTheDialogRemovesSharesAndClears() {
        startReading();
        menu(main, R.id.menu_id_select_pref);
        clickItem(dialog(), 7); // 30 a page: Genesis 1:1 .. 15:1
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        String v21 = rows(main, R.id.listcontents).get(3);
        String v121 = rows(main, R.id.listcontents).get(23);

        // Selecting 12:1 and then 2:1 must still give 2:1 first, so verses are sorted by number
        // and not as strings, where "12:1" would sort first.
        contextItem(main, R.id.listcontents, 23, MainActivity.CCM_CONTENT_COPY_SELECT);
        contextItem(main, R.id.listcontents, 3, MainActivity.CCM_CONTENT_COPY_SELECT); // 2:1 is not 12:1
        // Selecting the same verse a second time must not add it again.
        contextItem(main, R.id.listcontents, 3, MainActivity.CCM_CONTENT_COPY_SELECT); // once only
        // The clipboard holds the book name followed by each verse, each part separated by two
        // spaces.
        assertEquals("Genesis  " + v21 + "  " + v121, clipboard.getText().toString());
        AlertDialog copied = dialog();
        // The dialog lists each selected verse cut to its first 20 characters, followed by "...".
        assertEquals(Arrays.asList(v21.substring(0, 20) + "...", v121.substring(0, 20) + "..."),
                Arrays.asList(shadowOf(copied).getItems()));

        click(copied, AlertDialog.BUTTON_POSITIVE);
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(clipboard.getText().toString(), send.getStringExtra(Intent.EXTRA_TEXT));

        // Removing item 0 drops 2:1 from the clipboard and reopens the dialog with the one verse
        // left.
        clickItem(copied, 0);
        assertEquals("Genesis  " + v121, clipboard.getText().toString());
        assertEquals(1, shadowOf(dialog()).getItems().length);
        // The negative button empties the clipboard entirely.
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("", clipboard.getText().toString());
    }

    @Test
    public void openingAnotherBookEmptiesTheClipboard() {
        startReading();
        contextItem(main, R.id.listcontents, 1, MainActivity.CCM_CONTENT_COPY_SELECT);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getText().length() > 0);
        menu(main, R.id.menu_id_select_new);
        SelectNtBookListActivity books = child(main, SelectNtBookListActivity.class);
        // Picks position 3 in the book list, and returnResult delivers the choice to main, which
        // opens the new book.
        books.getListView().performItemClick(null, 3, 3);
        returnResult(main, books);
        assertEquals("", clipboard.getText().toString());
    }
}
