/*
 * Searches verse text in a Lucene index kept on external storage. showSearchWord builds the input
 * screen. A valid search stores words and book, resets shown, and search runs findVerses on an
 * AsyncTask, then showResults on the UI thread swaps in the results layout. Each page asks Lucene
 * for shown + PAGE_SIZE hits and keeps only those after shown, so "more" re-runs the query with a
 * larger count. verses and the displayed rows are filled in the same order, which lets a clicked
 * position map back to its document.
 */
package com.mineto.ace.asv;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds verses by words in the index that SearchIndexBuildActivity builds, in all books or one.
 * Results come a page at a time; a picked verse is returned as "key", "chapter" and "subchapter".
 */
public class SearchActivity extends Activity {
	private static final String TAG = "SearchActivity";
	public static final int PAGE_SIZE = 20;
	private int textsize;
	private String words;
	/**
	 * Two-digit book key to search in, or null for all books.
	 */
	private String book;
	/**
	 * How many results the pages shown so far held.
	 */
	private int shown;
	/**
	 * The full match count reported by the last query; it is used only in the results title.
	 */
	private int totalHits;
	/**
	 * Cleared and refilled for each page, so index i here is row i of the adapter built from the
	 * same page.
	 */
	private final List<Document> verses = new ArrayList<Document>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses 20 when the caller passed no size.
		textsize = getIntent().getIntExtra(MainActivity.PREF_LIST_TEXT_SIZE, 20);
		showSearchWord();
	}

	/**
	 * Reads only the preference flag; the index directory itself is not checked here.
	 */
	private boolean isIndexCreated() {
		return getSharedPreferences(getString(R.string.preference_name), MODE_PRIVATE).getBoolean(
				Consts.INDEX_CREATED, false);
	}

	private List<String> getBookNames() {
		List<String> bookNames = new ArrayList<String>();
		bookNames.addAll(Arrays.asList(getResources().getStringArray(R.array.old_volumes)));
		bookNames.addAll(Arrays.asList(getResources().getStringArray(R.array.new_volumes)));
		return bookNames;
	}

	private void showSearchWord() {
		setContentView(R.layout.searchword);
		setTitle(R.string.title_search_engine);
		List<String> books = getBookNames();
		// Entry 0 is the all-books choice, so spinner position n ≥ 1 is book n in the old-then-new
		// order of getBookNames.
		books.add(0, getString(R.string.title_search_local));
		final Spinner spinner = findViewById(R.id.search_spinner);
		spinner.setAdapter(new ArrayAdapter<String>(this, R.layout.simple_spinner_item, books));
		final EditText word = findViewById(R.id.search_word);
		// Refills the last searched words when coming back from the results screen.
		word.setText(words);
		final TextView hint = findViewById(R.id.title_search_hint);
		if (!isIndexCreated()) {
			hint.setText(R.string.title_hint_create_index);
		}
		findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String input = word.getText().toString().trim();
				// Input shorter than three characters after trimming is rejected before the index
				// is touched.
				if (input.length() < 3) {
					Toast.makeText(SearchActivity.this, R.string.msg_search_input_more, Toast.LENGTH_LONG).show();
				} else if (!isIndexCreated()) {
					Toast.makeText(SearchActivity.this, R.string.title_hint_create_index, Toast.LENGTH_LONG).show();
				} else {
					words = input;
					int position = spinner.getSelectedItemPosition();
					// Pads the position to two digits to match the stored book field: 5 gives
					// "05", 12 gives "12", and 0 gives null, so no book filter is added.
					book = position > 0 ? (position > 9 ? "" : "0") + position : null;
					// A new query restarts paging from the first page.
					shown = 0;
					search();
				}
			}
		});
	}

	private void setProgressVisibility(int visibility) {
		View progress = findViewById(R.id.progress_search);
		if (progress != null) {
			progress.setVisibility(visibility);
		}
	}

	/**
	 * Looks up the page after the ones shown, off the UI thread.
	 */
	private void search() {
		// The progress view is shown here, and showResults hides it again whatever the outcome.
		setProgressVisibility(View.VISIBLE);
		new AsyncTask<Void, Void, List<String>>() {
			@Override
			protected List<String> doInBackground(Void... params) {
				// Any failure, such as a missing index or an unparsable query, becomes null, which
				// showResults reports as a search-engine error.
				try {
					return findVerses();
				} catch (Exception e) {
					Log.e(TAG, "search failed", e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(List<String> found) {
				showResults(found);
			}
		}.execute();
	}

	/**
	 * Rows are "Bookname c:v text"; verses keeps the document of each row.
	 */
	private List<String> findVerses() throws Exception {
		File tdir = new File(Environment.getExternalStorageDirectory() + "/"
				+ getString(R.string.acebible_kjv_index));
		// The searcher is opened read-only on each call and closed in finally, so no index handle
		// outlives a page.
		IndexSearcher searcher = new IndexSearcher(FSDirectory.open(tdir), true);
		try {
			QueryParser parser = new QueryParser(Version.LUCENE_31, "contents", new StandardAnalyzer(
					Version.LUCENE_31));
			// With AND as the default operator, every word typed must appear in a matching verse.
			parser.setDefaultOperator(QueryParser.AND_OPERATOR);
			BooleanQuery query = new BooleanQuery();
			query.add(parser.parse(words), BooleanClause.Occur.MUST);
			if (book != null) {
				// Both clauses are MUST, so choosing a book narrows the word matches to documents
				// of that book.
				query.add(new TermQuery(new Term("book", book)), BooleanClause.Occur.MUST);
			}
			// Asks for the top shown + PAGE_SIZE hits: with shown 20 it requests 40 and the loop
			// keeps hits 20 to 39. If fewer come back, the page is short or empty.
			TopDocs top = searcher.search(query, shown + PAGE_SIZE);
			totalHits = top.totalHits;
			List<String> bookNames = getBookNames();
			List<String> found = new ArrayList<String>();
			verses.clear();
			for (int i = shown; i < top.scoreDocs.length; i++) {
				Document doc = searcher.doc(top.scoreDocs[i].doc);
				// The stored book key is 1-based, so "05" maps to bookNames index 4.
				found.add(bookNames.get(Integer.parseInt(doc.get("book")) - 1) + " " + doc.get("chapter") + ":"
						+ doc.get("subchapter") + " " + doc.get("contents").trim());
				verses.add(doc);
			}
			return found;
		} finally {
			searcher.close();
		}
	}

	private void showResults(List<String> found) {
		setProgressVisibility(View.GONE);
		if (found == null) {
			Toast.makeText(this, R.string.msg_happened_search_engine, Toast.LENGTH_LONG).show();
			return;
		}
		// An empty page leaves the current screen and shown unchanged and only shows a toast, so
		// "more" past the last hit stays on the last page.
		if (found.isEmpty()) {
			Toast.makeText(this, R.string.msg_search_no_result, Toast.LENGTH_LONG).show();
			return;
		}
		// shown advances before "more" is wired, so the next search starts after this page.
		shown += found.size();
		setContentView(R.layout.search_list);
		setTitle(getString(R.string.title_matching_verses) + " " + totalHits);
		ListView list = findViewById(R.id.list_search);
		Adapter4SearchList adapter = new Adapter4SearchList(this, words);
		adapter.setContentList(found);
		adapter.setTextsize(textsize);
		list.setAdapter(adapter);
		// A click returns the document's book key and its chapter and verse numbers with
		// RESULT_OK, then this activity finishes.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Document doc = verses.get(position);
				Intent data = new Intent();
				data.putExtra(MainActivity.PREF_KEY, doc.get("book"));
				data.putExtra("chapter", Integer.parseInt(doc.get("chapter")));
				data.putExtra("subchapter", Integer.parseInt(doc.get("subchapter")));
				setResult(RESULT_OK, data);
				finish();
			}
		});
		findViewById(R.id.btnSearchMore).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				search();
			}
		});
		// Going back keeps words, book and shown; only a new search resets shown.
		findViewById(R.id.btnRtnFromSearch).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showSearchWord();
			}
		});
	}
}
