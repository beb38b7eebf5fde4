/*
 * Checks the favorite-verses feature end to end: adding verses from the reader, paging the list,
 * the options and context menus, and export and import. Favorites are written straight through
 * FavoriteDataHelper on `main` or added through the UI, and then read back from the list rows,
 * whose form is volume name, two spaces, chapter:verse, two spaces, text. The icon preference is
 * shared with the reader, so those tests finish the list and hand its result back to main before
 * checking the reader's rows.
 */
package com.mineto.ace.asv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.mineto.ace.asv.favorite.FavoriteDataHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class FavoriteTest extends AppTestBase {

    @Test
    public void addingAVerseShowsItsIconAndASecondAddIsRefused() {
        startReading();
        // Row 1 of the opening chapter is Genesis 1:1; contextItem is expected to report the menu
        // item as handled.
        assertTrue(contextItem(main, R.id.listcontents, 1, MainActivity.CCM_FAVORITE_ADD));
        assertEquals("Genesis 1:1 added to favorite verses", ShadowToast.getTextOfLatestToast());
        assertTrue(hasIcon(main, 1));
        // Only the added verse's row gets the icon; its neighbours stay without one.
        assertFalse(hasIcon(main, 0));
        assertFalse(hasIcon(main, 2));

        assertTrue(contextItem(main, R.id.listcontents, 1, MainActivity.CCM_FAVORITE_ADD));
        assertEquals("Genesis 1:1 is already a favorite verse", ShadowToast.getTextOfLatestToast());
        // The refused second add leaves one stored favorite, not two.
        assertEquals(1, new FavoriteDataHelper(main).getAllFavoritesCount());
    }

    @Test
    public void listShowsAPageOfFiveAndNextAndPrevWrap() {
        startMain();
        seed("01", 12);
        FavoriteActivity list = openList();
        assertEquals(5, rows(list, R.id.list_favorites).size());
        assertEquals("Genesis  1:1  verse 1", rows(list, R.id.list_favorites).get(0));
        assertEquals("6:1", first(list, R.id.btnFromFavoritesNext));
        assertEquals("11:1", first(list, R.id.btnFromFavoritesNext));
        // The page starting at the 11th favorite holds only the last two.
        assertEquals(2, rows(list, R.id.list_favorites).size());
        assertEquals("1:1", first(list, R.id.btnFromFavoritesNext)); // 15 > 12
        assertEquals("8:1", first(list, R.id.btnFromFavoritesPrev)); // -5 + 12
        assertEquals("3:1", first(list, R.id.btnFromFavoritesPrev));
        assertEquals("10:1", first(list, R.id.btnFromFavoritesPrev)); // -3 + 12
    }

    @Test
    public void perPageAndStartFromBookComeFromTheMenu() {
        startMain();
        seed("01", 12);
        seed("02", 1);
        seed("10", 2);
        FavoriteActivity list = openList();
        click(list, R.id.btnFromFavoritesNext);
        menu(list, R.id.favorite_verses_ppp);
        // Changing the page size restarts paging from the first favorite, even after Next moved
        // it.
        clickItem(dialog(), 2); // 10 a page, from the start again
        assertEquals(10, rows(list, R.id.list_favorites).size());
        assertEquals("Genesis  1:1  verse 1", rows(list, R.id.list_favorites).get(0));

        click(list, R.id.btnFromFavoritesNext);
        menu(list, R.id.favorite_start_from);
        clickItem(dialog(), 2); // the third book: "02" is left out, "10" sorts after "03"
        assertEquals(Arrays.asList("2 Samuel  1:1  verse 1", "2 Samuel  2:1  verse 2"),
                rows(list, R.id.list_favorites));
        // Here Prev from the start shows both rows of this book instead of wrapping.
        click(list, R.id.btnFromFavoritesPrev); // -10 + 2 clamps at 0
        assertEquals(2, rows(list, R.id.list_favorites).size());
    }

    @Test
    public void showIconsItemTogglesThePreferenceAndTheReaderFollows() {
        startReading();
        contextItem(main, R.id.listcontents, 1, MainActivity.CCM_FAVORITE_ADD);
        FavoriteActivity list = toggleIcons();
        assertEquals(Arrays.asList("Genesis  1:1  The quiet sea speaks beyond the wind."),
                rows(list, R.id.list_favorites));
        // The preference defaults to true when absent, so false here proves the toggle wrote it.
        assertFalse(main.getSharedPreferences(main.getString(R.string.preference_name), 0)
                .getBoolean(MainActivity.PREF_SHOW_FAVORITE_ICON, true));
        // The item's title offers the opposite of the current state, so with icons hidden it
        // offers to show them.
        assertEquals("Show Icons In Bible", iconItemTitle(list));
        list.finish();
        // The reader rereads the preference only after the list's result is handed back, which is
        // when the icon goes away.
        returnResult(main, list);
        assertFalse(hasIcon(main, 1));

        list = toggleIcons();
        assertEquals("Hide Icons In Bible", iconItemTitle(list));
        list.finish();
        returnResult(main, list);
        assertTrue(hasIcon(main, 1));
    }

    @Test
    public void contextMenuSharesDeletesAndLocates() {
        startMain();
        FavoriteDataHelper store = new FavoriteDataHelper(main);
        // Inserted out of order, yet the list shows them by volume, chapter and verse, which puts
        // Exodus 3:1 at position 2.
        store.insertTask("01", 2, 2, "The tall river falls under the mountain.");
        store.insertTask("02", 3, 1, "The old king waits beside the hill.");
        store.insertTask("01", 3, 2, "x");
        FavoriteActivity list = openList();

        contextItem(list, R.id.list_favorites, 2, FavoriteActivity.CCM_FAVORITE_SHARE);
        Intent chooser = shadowOf(list).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Exodus 3:1", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("The old king waits beside the hill.", share.getStringExtra(Intent.EXTRA_TEXT));

        contextItem(list, R.id.list_favorites, 0, FavoriteActivity.CCM_FAVORITE_DELETE);
        assertEquals("Genesis 2:2  The tall river falls under the mountain.",
                shadowOf(dialog()).getMessage().toString());
        // The negative button of the delete prompt is the one that deletes: the row goes and the
        // store count drops to 2.
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("Genesis  3:2  x", "Exodus  3:1  The old king waits beside the hill."),
                rows(list, R.id.list_favorites));
        assertEquals(2, store.getAllFavoritesCount());

        contextItem(list, R.id.list_favorites, 1, FavoriteActivity.CCM_FAVORITE_LOCATE);
        assertTrue(list.isFinishing());
        // Locating finishes the list with RESULT_OK so main can jump to the verse once the result
        // is handed back.
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        returnResult(main, list);
        assertEquals("Exodus", main.getTitle().toString());
        assertTrue(rows(main, R.id.listcontents).get(0).startsWith("3:1 "));
        assertTrue(hasIcon(main, 0));
        // The icon depends on the volume as well as chapter and verse, so a Genesis favorite
        // doesn't mark the same place in Exodus.
        assertFalse(hasIcon(main, 1)); // Genesis 3:2 is no Exodus 3:2
    }

    @Test
    public void exportThenImportKeepsOrReplacesTheFavorites() throws Exception {
        // Export and import need external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        startMain();
        seed("01", 2);
        FavoriteActivity list = openList();
        menu(list, R.id.favorite_export);
        File[] files = folder(list).listFiles();
        assertEquals(1, files.length);
        assertEquals("export favorites to " + files[0].getName() + " succesfully",
                ShadowToast.getTextOfLatestToast());
        // Exported lines use the two-digit volume key, not the name, and the same two-space layout
        // as the list.
        assertEquals(Arrays.asList("01  1:1  verse 1", "01  2:1  verse 2"),
                Files.readAllLines(files[0].toPath()));

        importFirstFile(list);
        assertEquals("there is currently 2 favorite verse(s), what will you do with them?",
                shadowOf(dialog()).getMessage().toString());
        click(dialog(), AlertDialog.BUTTON_POSITIVE); // keep
        // Keeping the current favorites adds the two imported lines to the two already stored,
        // even though they are the same verses.
        assertEquals(4, rows(list, R.id.list_favorites).size());
        assertEquals(list.getString(R.string.msg_favorite_import_success), ShadowToast.getTextOfLatestToast());

        importFirstFile(list);
        // The negative button clears the store before importing, so only the file's two verses
        // remain.
        click(dialog(), AlertDialog.BUTTON_NEGATIVE); // delete
        assertEquals(Arrays.asList("Genesis  1:1  verse 1", "Genesis  2:1  verse 2"),
                rows(list, R.id.list_favorites));
    }

    @Test
    public void importSkipsMalformedLinesAndKeepsTheRest() throws Exception {
        startMain();
        FavoriteActivity list = openList();
        File folder = folder(list);
        assertTrue(folder.mkdirs());
        Files.write(new File(folder, "mine.txt").toPath(), Arrays.asList("02  1:2  first", "no fields",
                "01  x:1  bad chapter", "01  3  no verse", "", "03  2:1  third  past the third"),
                StandardCharsets.UTF_8);
        // Lines with fewer than three fields or a chapter:verse that isn't two numbers are
        // skipped; fields past the third are dropped.
        importFirstFile(list); // an empty store imports without asking
        assertEquals(Arrays.asList("Exodus  1:2  first", "Leviticus  2:1  third"), rows(list, R.id.list_favorites));
    }

    @Test
    public void importWithoutFolderOrFilesSaysSo() {
        startMain();
        FavoriteActivity list = openList();
        menu(list, R.id.favorite_import);
        // With no folder, import reports that the folder is missing.
        assertEquals(list.getString(R.string.msg_no_dir_found_4_favorite_import), ShadowToast.getTextOfLatestToast());
        assertTrue(folder(list).mkdirs());
        menu(list, R.id.favorite_import);
        // An empty folder gives a failed-import message.
        assertEquals(list.getString(R.string.msg_favorite_import_failed), ShadowToast.getTextOfLatestToast());
    }

    private void seed(String volume, int n) {
        FavoriteDataHelper store = new FavoriteDataHelper(main);
        for (int i = 1; i <= n; i++) {
            // Each seeded favorite is verse 1 of chapter i with text "verse i", so the list order
            // and the chapter numbers match.
            store.insertTask(volume, i, 1, "verse " + i);
        }
        store.close();
    }

    private FavoriteActivity openList() {
        // The welcome screen offers a favorites button; once it is gone, the options menu is used.
        if (main.findViewById(R.id.btn_welcome_favorite) != null) {
            click(main, R.id.btn_welcome_favorite);
        } else {
            menu(main, R.id.menu_id_favorites);
        }
        return child(main, FavoriteActivity.class);
    }

    private FavoriteActivity toggleIcons() {
        FavoriteActivity list = openList();
        menu(list, R.id.favorite_show_icon);
        return list;
    }

    private static String iconItemTitle(FavoriteActivity list) {
        // A fresh menu is built and prepared so its title reflects the preference as it is now.
        RoboMenu options = new RoboMenu(list);
        list.onCreateOptionsMenu(options);
        list.onPrepareOptionsMenu(options);
        return options.findItem(R.id.favorite_show_icon).getTitle().toString();
    }

    /** Clicks a paging button and returns the chapter:verse of the first row. */
    private static String first(FavoriteActivity list, int buttonId) {
        click(list, buttonId);
        // Rows split on two spaces give name, reference and text, so index 1 is chapter:verse.
        return rows(list, R.id.list_favorites).get(0).split("  ")[1];
    }

    private static boolean hasIcon(Activity activity, int position) {
        // Index 2 of getCompoundDrawables is the right-hand drawable, where the reader puts the
        // favorite icon.
        return ((TextView) row(activity, R.id.listcontents, position)).getCompoundDrawables()[2] != null;
    }

    private static File folder(Activity activity) {
        // The export folder sits under external storage, named by a string resource.
        return new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.dir_export_favorite));
    }

    private static void importFirstFile(FavoriteActivity list) {
        menu(list, R.id.favorite_import);
        AlertDialog files = dialog();
        assertNotNull(files);
        // The import dialog lists the folder's files; the tests keep a single file there, so item
        // 0 is that file.
        clickItem(files, 0);
    }
}
