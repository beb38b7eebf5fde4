/*
 * Checks building the search index on external storage and searching it, with Robolectric shadows
 * standing in for the storage state, free space and toasts. storage() mounts the storage and sets
 * its free blocks. buildIndex() runs the build activity directly, and openSearch() reaches the
 * search activity from the welcome screen. Each search sets the spinner's book position (0 for all
 * books) and the word, then presses search. Result rows are read as "Book c:v text" and split by
 * ROW. Whether an index exists is checked both as the folder on storage and as the INDEX_CREATED
 * flag in the app's preferences.
 */
package com.mineto.ace.asv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

public class SearchTest extends AppTestBase {
    /** Verses of the sample texts that hold the word "shepherd": in all books, in Psalms. */
    private static final int SHEPHERD_VERSES = 218;
    private static final int SHEPHERD_IN_PSALMS = 33;
    /**
     * Groups are the book, chapter, verse and text. Group 1 is greedy, so it runs up to the last "
     * c:v " in the row that still leaves text after it.
     */
    private static final Pattern ROW = Pattern.compile("(.+) (\\d+):(\\d+) (.+)");

    @Test
    public void indexIsBuiltFromTheMenuAndReported() {
        // 5120 blocks of 4096 bytes are 20,971,520 bytes.
        storage(5120); // exactly 20 MB free (4096-byte blocks) is enough
        startMain();
        menu(main, R.id.menu_id_create_index);
        AlertDialog confirm = dialog();
        assertEquals(main.getString(R.string.title_create_search_index), shadowOf(confirm).getTitle().toString());
        click(confirm, AlertDialog.BUTTON_POSITIVE);

        // The build runs while the child activity starts and finishes it at once with RESULT_OK,
        // setting both the folder and the flag. The success toast appears only after the result is
        // passed back to the reader.
        SearchIndexBuildActivity build = child(main, SearchIndexBuildActivity.class);
        assertTrue(build.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(build).getResultCode());
        assertTrue(indexDir().isDirectory());
        assertTrue(indexCreated());
        returnResult(main, build);
        assertEquals("Search Index created succesfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anIndexThatCannotBeWrittenIsNotReportedAsBuilt() throws Exception {
        storage(100000);
        startMain();
        // With the folder path taken by a file, the build finishes cancelled, leaves the flag
        // unset and gives no success toast.
        assertTrue(indexDir().createNewFile()); // a file stands where the index folder goes
        menu(main, R.id.menu_id_create_index);
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        SearchIndexBuildActivity build = child(main, SearchIndexBuildActivity.class);
        assertTrue(build.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(build).getResultCode());
        assertFalse(indexCreated());
        returnResult(main, build);
        assertNotEquals("Search Index created succesfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unmountedStorageGivesTheMessageAndBuildsNothing() {
        // No storage state is set in this test, so the menu shows the unmounted message in place
        // of the confirm dialog and starts no activity.
        startMain();
        menu(main, R.id.menu_id_create_index);
        assertEquals(main.getString(R.string.message_sd_card_is_unmounted_for_index_creation_process),
                shadowOf(dialog()).getMessage().toString());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void tooLittleSpaceShowsTheDialogWhoseOkCloses() {
        buildIndex();
        // One block under the threshold is 5119 × 4096 = 20,967,424 bytes. The build activity then
        // stays open on the low-space dialog, and its neutral button finishes it cancelled. The
        // flag reads false afterwards even though buildIndex ran first.
        storage(5119); // just under 20 MB
        startMain();
        menu(main, R.id.menu_id_create_index);
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        SearchIndexBuildActivity build = child(main, SearchIndexBuildActivity.class);
        AlertDialog low = dialog();
        assertEquals(build.getString(R.string.message_less_space_for_index_creation),
                shadowOf(low).getMessage().toString());
        assertFalse(build.isFinishing());
        click(low, AlertDialog.BUTTON_NEUTRAL);
        assertTrue(build.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(build).getResultCode());
        assertFalse(indexCreated());
    }

    @Test
    public void searchInAllBooksListsVersesHoldingTheWord() {
        buildIndex();
        SearchActivity search = openSearch();
        assertEquals(search.getString(R.string.title_search_input_how_to), text(search, R.id.title_search_hint));
        search(search, 0, "shepherd");
        // The title ends with the total number of matches. The first page holds PAGE_SIZE rows,
        // each naming a known book and holding the word in any case.
        assertEquals(search.getString(R.string.title_matching_verses) + " " + SHEPHERD_VERSES,
                search.getTitle().toString());
        List<String> page = rows(search, R.id.list_search);
        assertEquals(SearchActivity.PAGE_SIZE, page.size());
        Set<String> books = new HashSet<String>(bookNames(search));
        for (String row : page) {
            Matcher m = ROW.matcher(row);
            assertTrue(row, m.matches() && books.contains(m.group(1)));
            assertTrue(row, m.group(4).toLowerCase().contains("shepherd"));
        }

        // Going back keeps the typed word in its field. A word with no hits gives the no-result
        // toast and shows no list.
        click(search, R.id.btnRtnFromSearch);
        assertEquals("shepherd", text(search, R.id.search_word));
        search(search, 0, "zebra");
        assertEquals(search.getString(R.string.msg_search_no_result), ShadowToast.getTextOfLatestToast());
        assertNull(search.findViewById(R.id.list_search));
    }

    @Test
    public void searchInOneBookFindsOnlyThatBook() {
        buildIndex();
        SearchActivity search = openSearch();
        // Spinner position 19 is Psalms and position 1 is Genesis. Every row must come from the
        // chosen book.
        search(search, 19, "shepherd");
        assertEquals(search.getString(R.string.title_matching_verses) + " " + SHEPHERD_IN_PSALMS,
                search.getTitle().toString());
        for (String row : rows(search, R.id.list_search)) {
            assertTrue(row, row.startsWith("Psalms "));
        }
        click(search, R.id.btnRtnFromSearch);
        search(search, 1, "shepherd"); // a one-digit book number
        List<String> genesis = rows(search, R.id.list_search);
        assertFalse(genesis.isEmpty());
        for (String row : genesis) {
            assertTrue(row, row.startsWith("Genesis "));
        }
    }

    @Test
    public void moreShowsTheNextPagesUntilTheResultsEnd() {
        buildIndex();
        SearchActivity search = openSearch();
        search(search, 0, "shepherd");
        List<String> first = rows(search, R.id.list_search);
        // More replaces the page with the next one. Pages are gathered until a short one ends the
        // loop, and their distinct rows must add up to the full match count.
        click(search, R.id.btnSearchMore);
        List<String> second = rows(search, R.id.list_search);
        assertEquals(SearchActivity.PAGE_SIZE, second.size());
        assertNotEquals(first, second);

        Set<String> all = new HashSet<String>(first);
        all.addAll(second);
        List<String> page = second;
        while (page.size() == SearchActivity.PAGE_SIZE) {
            click(search, R.id.btnSearchMore);
            page = rows(search, R.id.list_search);
            all.addAll(page);
        }
        assertEquals(SHEPHERD_VERSES, all.size());
        // Pressing More past the end gives the no-result toast and leaves the last page in place.
        click(search, R.id.btnSearchMore);
        assertEquals(search.getString(R.string.msg_search_no_result), ShadowToast.getTextOfLatestToast());
        assertEquals(page, rows(search, R.id.list_search));
    }

    @Test
    public void pickedVerseOpensFirstInTheReader() {
        buildIndex();
        SearchActivity search = openSearch();
        search(search, 19, "shepherd");
        // Picking a row finishes the search with RESULT_OK. PREF_KEY holds the book number as
        // text, and "chapter" and "subchapter" hold the numbers parsed from the row. The reader
        // then opens that book with the picked verse as its first row, written "c:v text" without
        // the book name.
        String picked = pick(search, 3);
        Intent data = shadowOf(search).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        Matcher m = ROW.matcher(picked);
        assertTrue(m.matches());
        assertEquals("19", data.getStringExtra(MainActivity.PREF_KEY));
        assertEquals(Integer.parseInt(m.group(2)), data.getIntExtra("chapter", 0));
        assertEquals(Integer.parseInt(m.group(3)), data.getIntExtra("subchapter", 0));
        returnResult(main, search);
        assertEquals("Psalms", main.getTitle().toString());
        assertEquals(m.group(2) + ":" + m.group(3) + " " + m.group(4), rows(main, R.id.listcontents).get(0));

        // The same book again, now from the reader's menu.
        menu(main, R.id.menu_id_select_query);
        search = child(main, SearchActivity.class);
        search(search, 19, "shepherd");
        click(search, R.id.btnSearchMore);
        m = ROW.matcher(pick(search, 10)); // a row of the second page
        assertTrue(m.matches());
        returnResult(main, search);
        assertEquals(m.group(2) + ":" + m.group(3) + " " + m.group(4), rows(main, R.id.listcontents).get(0));
    }

    @Test
    public void shortOrEmptyWordsAreRefusedWithoutSearching() {
        buildIndex();
        SearchActivity search = openSearch();
        // Spaces around the word are not counted, so "  ab  " is refused like "ab". Three letters
        // are enough to search.
        for (String word : Arrays.asList("", "ab", "  ab  ")) {
            search(search, 0, word);
            assertEquals(search.getString(R.string.msg_search_input_more), ShadowToast.getTextOfLatestToast());
            assertNull(search.findViewById(R.id.list_search));
        }
        search(search, 0, "sea"); // three letters are enough
        assertFalse(rows(search, R.id.list_search).isEmpty());
    }

    @Test
    public void searchWithoutAnIndexAsksForItAndALostIndexFails() {
        SearchActivity search = openSearch();
        String hint = search.getString(R.string.title_hint_create_index);
        // With no index, the hint line asks for one to be created, and searching repeats that hint
        // as a toast.
        assertEquals(hint, text(search, R.id.title_search_hint));
        search(search, 0, "shepherd");
        assertEquals(hint, ShadowToast.getTextOfLatestToast());
        assertNull(search.findViewById(R.id.list_search));

        buildIndex(); // then the index folder goes missing
        // File.delete does not remove a directory that still holds files, so the files go first.
        // Searching the lost index then gives the engine error toast.
        for (File file : indexDir().listFiles()) {
            assertTrue(file.delete());
        }
        assertTrue(indexDir().delete());
        search(search, 0, "shepherd");
        assertEquals(search.getString(R.string.msg_happened_search_engine), ShadowToast.getTextOfLatestToast());
        assertNull(search.findViewById(R.id.list_search));
    }

    @Test
    public void resultRowsHighlightTheSearchedWords() {
        buildIndex();
        SearchActivity search = openSearch();
        search(search, 0, "shepherd");
        // One word searched gives a single coloured word in the first row.
        assertEquals(Arrays.asList("shepherd"), highlighted(search, 0));

        click(search, R.id.btnRtnFromSearch);
        search(search, 0, "SHEPHERD tall"); // no exact hit: each word, ignoring case
        String row = rows(search, R.id.list_search).get(0).toLowerCase();
        assertTrue(row, row.contains("shepherd") && row.contains("tall"));
        // Each searched word is coloured, compared in lower case.
        assertEquals(Arrays.asList("shepherd", "tall"), highlighted(search, 0));

        click(search, R.id.btnRtnFromSearch);
        search(search, 0, "+shepherd"); // the engine reads "+" as "must"; the row draws, nothing to highlight
        assertEquals(Arrays.asList(), highlighted(search, 0));

        click(search, R.id.btnRtnFromSearch);
        search(search, 0, "(shepherd"); // not a query the engine reads
        assertEquals(search.getString(R.string.msg_happened_search_engine), ShadowToast.getTextOfLatestToast());
        assertNull(search.findViewById(R.id.list_search));
    }

    private void storage(int availableBlocks) {
        // Registers stats for the external storage directory: 100000 blocks in all, with the given
        // count as both free and available blocks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, availableBlocks,
                availableBlocks);
    }

    /** Builds the index as the menu's OK does, through SearchIndexBuildActivity. */
    private void buildIndex() {
        storage(100000);
        // With 100000 free blocks the space check passes, so the activity must already be
        // finishing after setup. idle() lets its posted work finish.
        assertTrue(Robolectric.buildActivity(SearchIndexBuildActivity.class).setup().get().isFinishing());
        idle();
    }

    private SearchActivity openSearch() {
        // Starts from the welcome screen, where the search button opens the search activity as a
        // child of the reader.
        startMain();
        click(main, R.id.btn_welcome_Search);
        return child(main, SearchActivity.class);
    }

    private static void search(SearchActivity search, int book, String word) {
        ((Spinner) search.findViewById(R.id.search_spinner)).setSelection(book);
        ((EditText) search.findViewById(R.id.search_word)).setText(word);
        click(search, R.id.btn_search);
    }

    /** Clicks a result row and returns its text. */
    private static String pick(SearchActivity search, int position) {
        ListView list = (ListView) search.findViewById(R.id.list_search);
        // The row text is read before the click because the click finishes the activity.
        String row = rows(search, R.id.list_search).get(position);
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
        assertTrue(search.isFinishing());
        return row;
    }

    /** The texts under the row's coloured spans, past its green "Bookname c:v" head. */
    private static List<String> highlighted(SearchActivity search, int position) {
        Spanned text = (Spanned) ((TextView) row(search, R.id.list_search, position)).getText();
        List<String> words = new ArrayList<String>();
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            // Spans starting at 0 colour the row's head and are skipped. The rest are lower-cased,
            // so the verse's own case does not matter.
            if (text.getSpanStart(span) > 0) {
                words.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().toLowerCase());
            }
        }
        return words;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> bookNames(Context context) {
        // Old Testament names first, then New Testament names, in one list used to check result
        // rows.
        List<String> names = new ArrayList<String>(
                Arrays.asList(context.getResources().getStringArray(R.array.old_volumes)));
        names.addAll(Arrays.asList(context.getResources().getStringArray(R.array.new_volumes)));
        return names;
    }

    private File indexDir() {
        // The index folder sits in the root of external storage under the name held in a string
        // resource.
        return new File(Environment.getExternalStorageDirectory(), main.getString(R.string.acebible_kjv_index));
    }

    private boolean indexCreated() {
        // Reads the same preference file the app writes, with false when the flag is absent.
        return main.getSharedPreferences(main.getString(R.string.preference_name), Context.MODE_PRIVATE)
                .getBoolean(Consts.INDEX_CREATED, false);
    }
}
