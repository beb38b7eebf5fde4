/*
 * Checks bookmarks end to end through MainActivity and MarkActivity: adding from the reader,
 * paging, starting-book filters, locating, editing, deleting, sharing, copying, exporting and
 * importing backup files. Marks are seeded directly through DataHelper, and the UI is read back
 * through the adapters' content lists. List rows read "Bookname  c:v  verse   note", with two
 * spaces between fields and three before the note; refs and the assertions rely on that layout.
 * Every test opens the app afresh and expects the store to start empty.
 */
package com.mineto.ace.asv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.ClipboardManager;
import android.widget.TextView;

import com.mineto.ace.asv.db.DataHelper;
import com.mineto.ace.asv.db.Mark;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class BookmarkTest extends AppTestBase {
    /**
     * The text the reader shows for Genesis 1:1; the form and the stored tags are checked against
     * it.
     */
    private static final String GEN_1_1 = "The quiet sea speaks beyond the wind.";

    @Test
    public void addFromTheReaderSavesThenUpdatesTheSameRow() {
        startReading();
        contextItem(main, R.id.listcontents, 0, MainActivity.CCM_BookMark_ADD);
        assertNull(shadowOf(main).getNextStartedActivity()); // the book title row is no verse

        // Row 1 is verse 1:1, so the add item opens the mark form filled with that verse.
        contextItem(main, R.id.listcontents, 1, MainActivity.CCM_BookMark_ADD);
        MarkActivity form = child(main, MarkActivity.class);
        assertEquals("Genesis 1:1", text(form, R.id.markIndex));
        assertEquals(GEN_1_1, text(form, R.id.markContent));
        // The options menu stays hidden while the form shows a single mark.
        assertFalse(form.onPrepareOptionsMenu(new RoboMenu(form)));

        ((TextView) form.findViewById(R.id.mark_tags)).setText("  first\nnote  ");
        click(form, R.id.btnSaveMark);
        assertEquals(form.getString(R.string.msg_bookmark_added), shadowOf(dialog()).getMessage().toString());
        // The first save adds exactly one row.
        assertEquals(1, store().getAllMarksCount());

        ((TextView) form.findViewById(R.id.mark_tags)).setText("second    note");
        // After the first save the button reads update, so this save modifies the same row instead
        // of adding another.
        assertEquals(form.getString(R.string.title_update), text(form, R.id.btnSaveMark));
        click(form, R.id.btnSaveMark);
        assertEquals(form.getString(R.string.msg_bookmark_modified), shadowOf(dialog()).getMessage().toString());
        List<Mark> marks = store().getAllMarks();
        // Still one row, because the update kept the same id.
        assertEquals(1, marks.size());
        assertEquals("01 Genesis", marks.get(0).getVolume());
        assertEquals(GEN_1_1 + "   second note", marks.get(0).getTags());

        // The list shows the book name without its two-digit key.
        click(form, R.id.btnSaveMark2List);
        assertEquals(Arrays.asList("Genesis  1:1  " + GEN_1_1 + "   second note"), rows(form, R.id.list_marks));
        // Once the list is visible, the options menu is offered again.
        assertTrue(form.onPrepareOptionsMenu(new RoboMenu(form)));
    }

    @Test
    public void listPagesWrapsAndFollowsPageSizeAndStartingBook() {
        for (int c = 1; c <= 8; c++) {
            seed("01 Genesis", c, 1, "g" + c);
        }
        seed("02 Exodus", 1, 2, "e");
        seed("10 2 Samuel", 3, 1, "s");
        // Ten marks at the default five a page make two pages.
        MarkActivity list = openList();
        assertEquals(Arrays.asList("1:1", "2:1", "3:1", "4:1", "5:1"), refs(list));

        click(list, R.id.btnFromMarksNext);
        // The second page crosses books: Genesis 6 to 8, then Exodus 1:2 and 2 Samuel 3:1.
        assertEquals(Arrays.asList("6:1", "7:1", "8:1", "1:2", "3:1"), refs(list));
        click(list, R.id.btnFromMarksNext); // past the end: back to the first page
        assertEquals(Arrays.asList("1:1", "2:1", "3:1", "4:1", "5:1"), refs(list));
        click(list, R.id.btnFromMarksPrev); // before the start: the last page
        // Prev from the first page wraps to the last page, whose fifth row is the 2 Samuel mark.
        assertEquals("2 Samuel  3:1  s", rows(list, R.id.list_marks).get(4));

        menu(list, R.id.bookmark_verses_ppp);
        clickItem(dialog(), 1); // 7 a page, from the first row
        // At seven a page the first page holds seven of the ten rows, still starting at the first
        // mark.
        assertEquals(7, rows(list, R.id.list_marks).size());
        assertEquals("Genesis  1:1  g1", rows(list, R.id.list_marks).get(0));

        menu(list, R.id.bookmark_start_from);
        clickItem(dialog(), 1); // Exodus
        // Starting at Exodus, volume "02", drops all Genesis marks.
        assertEquals(Arrays.asList("Exodus  1:2  e", "2 Samuel  3:1  s"), rows(list, R.id.list_marks));
        menu(list, R.id.bookmark_start_from);
        clickItem(dialog(), 2); // Leviticus: book 10 still comes after book 3
        assertEquals(Arrays.asList("2 Samuel  3:1  s"), rows(list, R.id.list_marks));
    }

    @Test
    public void locateShowsTheVerseInTheReader() {
        seed("02 Exodus", 2, 1, "verse   note");
        MarkActivity list = openList();
        // Locate finishes the list and returns the book key and the chapter and verse numbers as
        // result extras.
        contextItem(list, R.id.list_marks, 0, MarkActivity.CCM_LOCATE);
        assertTrue(list.isFinishing());
        Intent result = shadowOf(list).getResultIntent();
        assertEquals("02", result.getStringExtra("key"));
        assertEquals(2, result.getIntExtra("chapter", 0));
        assertEquals(1, result.getIntExtra("subchapter", 0));
        // Handing the result back makes the reader load Exodus with 2:1 at the top of its list.
        returnResult(main, list);
        assertEquals("Exodus", main.getTitle().toString());
        assertTrue(rows(main, R.id.listcontents).get(0).startsWith("2:1 "));

        click(main, R.id.btnnext); // same book loaded: the reader only moves
        // The list is opened again from the reader's menu; locating must bring 2:1 back to the top
        // after the move.
        menu(main, R.id.menu_id_select_bookmark);
        list = child(main, MarkActivity.class);
        contextItem(list, R.id.list_marks, 0, MarkActivity.CCM_LOCATE);
        returnResult(main, list);
        assertTrue(rows(main, R.id.listcontents).get(0).startsWith("2:1 "));
    }

    @Test
    public void editUpdatesTheNoteAndDeleteRemovesTheRow() {
        seed("01 Genesis", 1, 1, "verse one   old note");
        seed("01 Genesis", 2, 1, "verse two   ");
        MarkActivity list = openList();
        // Row 1's tags end in the separator with nothing after it, so the note field is empty.
        contextItem(list, R.id.list_marks, 1, MarkActivity.CCM_EDIT);
        assertEquals("", text(list, R.id.mark_tags));
        click(list, R.id.btnSaveMark2List);

        // Editing splits the stored tags back into verse text and note at the three-space
        // separator.
        contextItem(list, R.id.list_marks, 0, MarkActivity.CCM_EDIT);
        assertEquals("Genesis  1:1", text(list, R.id.markIndex));
        assertEquals("verse one", text(list, R.id.markContent));
        assertEquals("old note", text(list, R.id.mark_tags));
        // The options menu is hidden while the edit form is up.
        assertFalse(list.onPrepareOptionsMenu(new RoboMenu(list)));
        ((TextView) list.findViewById(R.id.mark_tags)).setText("new\nnote");
        click(list, R.id.btnSaveMark);
        assertEquals(list.getString(R.string.msg_bookmark_modified), shadowOf(dialog()).getMessage().toString());
        click(list, R.id.btnSaveMark2List);
        assertEquals("Genesis  1:1  verse one   newnote", rows(list, R.id.list_marks).get(0));
        // Editing left the number of rows unchanged.
        assertEquals(2, store().getAllMarksCount());

        contextItem(list, R.id.list_marks, 0, MarkActivity.CCM_DELETE);
        AlertDialog confirm = dialog();
        // The confirm dialog names the verse in its title and shows the stored tags as its
        // message.
        assertEquals("Delete bookmark Genesis 1:1", shadowOf(confirm).getTitle().toString());
        assertEquals("verse one   newnote", shadowOf(confirm).getMessage().toString());
        // In this dialog the negative button carries out the delete, as the remaining row and the
        // toast show.
        click(confirm, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("Genesis  2:1  verse two   "), rows(list, R.id.list_marks));
        assertEquals(list.getString(R.string.message_bookmark_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheVerseAndCopyCollectsSortedLines() {
        seed("01 Genesis", 1, 1, "verse one   note");
        seed("02 Exodus", 2, 1, "verse two");
        MarkActivity list = openList();
        contextItem(list, R.id.list_marks, 0, MarkActivity.CCM_SHARE);
        // Share wraps its intent in a chooser, so the verse intent is the EXTRA_INTENT inside it.
        Intent share = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Genesis 1:1", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // In the shared text the three-space separator becomes "---".
        assertEquals("verse one---note", share.getStringExtra(Intent.EXTRA_TEXT));

        ClipboardManager clipboard = (ClipboardManager) list.getSystemService(Context.CLIPBOARD_SERVICE);
        contextItem(list, R.id.list_marks, 1, MarkActivity.CCM_COPY);
        contextItem(list, R.id.list_marks, 0, MarkActivity.CCM_COPY);
        contextItem(list, R.id.list_marks, 0, MarkActivity.CCM_COPY); // once only
        // The collected lines come out sorted, so Genesis precedes Exodus whatever the click
        // order. Each line ends in a newline, and a repeat copy adds nothing.
        assertEquals("Genesis 1:1 verse one   note\nExodus 2:1 verse two\n", clipboard.getText().toString());
        // After a copy, a dialog lists the collected lines, two here.
        assertEquals(2, shadowOf(dialog()).getItems().length);

        clickItem(dialog(), 0);
        // Picking an item removes that line from the collection and from the clipboard.
        assertEquals("Exodus 2:1 verse two\n", clipboard.getText().toString());
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        // The negative button clears the whole collection, leaving the clipboard empty.
        assertEquals("", clipboard.getText().toString());
    }

    @Test
    public void exportWritesAFileThatImportKeepsOrReplaces() throws Exception {
        // Export and import only work with mounted external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        seed("01 Genesis", 1, 1, "verse one   note");
        seed("02 Exodus", 2, 1, "verse two   ");
        MarkActivity list = openList();
        menu(list, R.id.bookmark_export);
        // Export writes a single file in the backup folder.
        File[] files = folder().listFiles();
        assertEquals(1, files.length);
        // Lines in the file keep the volume's two-digit key, unlike the list rows.
        assertEquals(Arrays.asList("01 Genesis  1:1  verse one   note", "02 Exodus  2:1  verse two   "),
                Files.readAllLines(files[0].toPath()));

        importFile(list, AlertDialog.BUTTON_POSITIVE); // keep
        // Keeping the existing marks adds every line of the file as a new mark, doubling them to
        // four.
        assertEquals(4, store().getAllMarksCount());
        assertEquals(Arrays.asList("Genesis  1:1  verse one   note", "Genesis  1:1  verse one   note",
                "Exodus  2:1  verse two   ", "Exodus  2:1  verse two   "), rows(list, R.id.list_marks));
        assertEquals(list.getString(R.string.message_bookmarks_imported_succesfully),
                ShadowToast.getTextOfLatestToast());

        importFile(list, AlertDialog.BUTTON_NEGATIVE); // delete the existing ones first
        // Replacing deletes the old marks first, so only the two from the file remain.
        assertEquals(Arrays.asList("Genesis  1:1  verse one   note", "Exodus  2:1  verse two   "),
                rows(list, R.id.list_marks));
    }

    @Test
    public void importSkipsMalformedLines() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MarkActivity list = openList();
        // Without the backup folder, import only reports that it is missing.
        menu(list, R.id.bookmark_import);
        assertEquals(list.getString(R.string.message_no_bookmark_directory_acebible_kjv_found_on_sdcard),
                ShadowToast.getTextOfLatestToast());
        // An empty folder gives the no-backup-files message instead.
        assertTrue(folder().mkdirs());
        menu(list, R.id.bookmark_import);
        assertEquals(list.getString(R.string.message_no_bookmark_backup_files_found),
                ShadowToast.getTextOfLatestToast());

        try (FileWriter out = new FileWriter(new File(folder(), "old.txt"))) {
            // Only the first and last lines are complete. The others lack the colon in c:v, have
            // one field, are blank, or have a non-numeric chapter, and are skipped.
            out.write("01 Genesis  1:1  verse one   note\n"
                    + "01 Genesis  11  no verse number\n"
                    + "just one field\n"
                    + "\n"
                    + "02 Exodus  x:1  not a number\n"
                    + "02 Exodus  2:1  verse two\n");
        }
        menu(list, R.id.bookmark_import);
        clickItem(dialog(), 0); // no bookmarks yet: imported without asking
        assertEquals(Arrays.asList("Genesis  1:1  verse one   note", "Exodus  2:1  verse two"),
                rows(list, R.id.list_marks));
    }

    /**
     * Picks the first backup file, then answers the keep-or-delete question that appears when
     * marks already exist.
     */
    private static void importFile(MarkActivity list, int keepOrDelete) {
        menu(list, R.id.bookmark_import);
        clickItem(dialog(), 0);
        click(dialog(), keepOrDelete);
    }

    /**
     * Opens the mark list from the welcome screen's bookmark button.
     */
    private MarkActivity openList() {
        startMain();
        click(main, R.id.btn_welcome_Bookmark);
        return child(main, MarkActivity.class);
    }

    /**
     * The backup folder on external storage, named by a string resource, where export writes and
     * import reads.
     */
    private static File folder() {
        return new File(Environment.getExternalStorageDirectory(), RuntimeEnvironment.getApplication()
                .getString(R.string.acebible_kjv));
    }

    /**
     * Creates a new DataHelper over the application's database on each call, so it sees what the
     * activities wrote.
     */
    private static DataHelper store() {
        return new DataHelper(RuntimeEnvironment.getApplication());
    }

    private static void seed(String volume, int chapter, int verse, String tags) {
        // Every seeded mark gets createdate 0; the chapter and verse go in as given.
        store().insertTask(volume, chapter, verse, tags, 0);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> refs(Activity activity) {
        List<String> rows = rows(activity, R.id.list_marks);
        String[] refs = new String[rows.size()];
        for (int i = 0; i < refs.length; i++) {
            // The second field of a row split on two spaces is chapter:verse, for example "1:1"
            // from "Genesis  1:1  g1". A book name like "2 Samuel" has only single spaces, so it
            // stays whole.
            refs[i] = rows.get(i).split("  ")[1];
        }
        return Arrays.asList(refs);
    }
}
