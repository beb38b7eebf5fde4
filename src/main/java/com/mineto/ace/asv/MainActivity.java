/*
 * Displays one book at a time as a scrolling list of rows and lets the user page through it, copy,
 * share, bookmark or favorite rows, and have them read aloud. The book's asset text is joined into
 * one string and split on pairs of whitespace characters into the array xs, where each row starts
 * with a "chapter:verse" reference. fillListContent then cuts one page out of xs, either a fixed
 * number of rows or one whole chapter. Reading state, paging position and display options are kept
 * in fields, restored from saved instance state or SharedPreferences in onCreate, and written back
 * in onPause and onDestroy. Results from the other screens come back through onActivityResult,
 * which reloads the book or moves chapterIndex and rebuilds the main view.
 */
package com.mineto.ace.asv;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.ClipboardManager;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.mineto.ace.asv.alarm.AlarmReceiver;
import com.mineto.ace.asv.favorite.FavoriteDataHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

/**
 * The activity is its own text-to-speech listener: onInit receives the engine setup result, and
 * onUtteranceCompleted drives reading from one row to the next.
 */
public class MainActivity extends Activity implements TextToSpeech.OnInitListener,
		TextToSpeech.OnUtteranceCompletedListener {

	/**
	 * Set from the voice-data check result in onActivityResult, and cleared again in onInit when
	 * English is not usable. Every read-aloud menu item depends on it.
	 */
	private boolean isTtsCheckOk = false;
	/**
	 * Set while the voice-data check activity is open, so that onCreate or onResumeZZ do not start
	 * a second check before the first one returns.
	 */
	private boolean isTtsChecking = false;

	/**
	 * Rows of the loaded book. Row 0 serves as the book heading, and the rest start with a
	 * "chapter:verse " prefix. setChapterSubIndex binary-searches this array, so the rows must
	 * stay in chapter then verse order.
	 */
	String[] xs;
	protected String key;
	/**
	 * Time of the next-day auto-start alarm. It is changed by the time picker and used in
	 * onDestroy. The default is 21:00.
	 */
	private int auto_start_hour = 21;
	private int auto_start_minute = 00;
	private boolean autoStartTomorrow = true;
	private Button btnPre;
	private Button btnNext;
	private Button btnlocate;
	/**
	 * Background read of the book started by onCreate when there is no saved state.
	 * bindChapterlistviewOrEmpty blocks on it when xs is still empty.
	 */
	private AsyncTask<Void, String, Void> asyncTask;
	/**
	 * Chapter number, as text, of the page shown in whole-chapter mode. The previous-page button
	 * parses it to find the chapter before.
	 */
	private String chapterCurrentHeader = null;
	/**
	 * Index in xs of the first row on the current page.
	 */
	private int chapterIndex = -1;
	/**
	 * In whole-chapter mode, the index in xs just past the last row of the shown chapter, which is
	 * where the next-page button jumps.
	 */
	private int chapterIndexEnd = -1;
	/**
	 * List position restored on each rebind. The scroll listener never records 0, so it only
	 * changes when the list rests away from the top.
	 */
	private int firstVisibleItem = -1;

	public boolean showFavoriteIcon = true;
	public boolean showRedLetter = true;
	public int listTextBackgroundColor = Color.BLACK;
	public int listTextColor = Color.WHITE;
	/**
	 * Row layout for the list. loadSettings and onCreate accept only select_text or
	 * select_text_revert and fall back to select_text for any other value.
	 */
	protected int resourceId = R.layout.select_text;
	int listTextSize = 20;

	/**
	 * Rows per page when wholeChapter is false. The page-size dialog only offers 4, 6, 8, 10, 12,
	 * 14, 20 or 30.
	 */
	private int pageChaptersNum = 4;

	private boolean showBtnPreNext = false;

	private boolean wholeChapter = false;

	/**
	 * Set by onConfigurationChanged so that the next bindChapterlistview keeps speaking and
	 * speakingIndex instead of stopping speech.
	 */
	private boolean configurationChanged = false;

	private GestureDetector gestureDetector;
	/**
	 * Pixel distances and a pixel-per-second speed used by MyGestureDetector to tell a horizontal
	 * swipe from a scroll.
	 */
	public static final int SWIPE_MIN_DISTANCE = 120;
	public static final int SWIPE_MAX_OFF_PATH = 60;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;

	public static final String PREF_PAGE_WHOLE_CHAPTERS = "pageWholeChapters";
	public static final String PREF_SHOW_FAVORITE_ICON = "show_favorite_icon";
	public static final String PREF_SHOW_RED_LETTER = "show_red_letter";

	public static final String FIRST_VISIBLE_ITEM = "FIRST_VISIBLE_ITEM";
	public static final String IS_TTS_CHECK_OK = "isTtsCheckOk";
	public static final String TAG = "MainActivity";
	public static final String PREF_KEY = "key";
	public static final String TTS_DATA_DOWNLOAD_DISABLED = "ttsDataDownloadDisabled";
	public static final String PREF_CHAPTER_SUB_INDEX = "chapterSubIndex";
	public static final String PREF_AUTO_START_MINUTE = "auto_start_minute";
	public static final String PREF_AUTO_START_HOUR = "auto_start_hour";
	public static final String PREF_SHOW_BTN_PRE_NEXT = "showBtnPreNext";
	public static final String PREF_AUTO_START_TOMORROW = "autoStartTomorrow";
	public static final String PREF_CHAPTER_INDEX = "chapterIndex";
	public static final String PREF_XS = "xs";
	public static final String PREFS_NAME = "com.mineto.ace.asv";
	public static final String PREF_LIST_TEXT_SIZE = "listTextSize";
	public static final String PREF_PAGE_CHAPTERS_NUM = "pageChaptersNum";
	static final String PREF_RESOURCE_ID = "listview_resource_id";

	/**
	 * Request codes that onActivityResult tells apart. Screens started with request code 1 are
	 * handled only by its final pass over the returned extras.
	 */
	public final static int requestCodeNtListActivity = 101;
	public final static int requestCodeOtListActivity = 102;
	public final static int requestCodeLocatorActivity = 103;
	public final static int requestCodeFavoriteActivity = 104;
	public final static int requestCodeCreateIndexActivity = 105;

	public static final int REQ_TTS_STATUS_CHECK = 111;
	public static final int REQ_TTS_INSTALL_TTS = 112;

	/**
	 * Item ids for the long-press menu built in onCreateContextMenu and handled in
	 * onContextItemSelected.
	 */
	public static final int CCM_BookMark_ADD = 100;
	public static final int CCM_SMS = 101;
	public static final int CCM_CONTENT_COPY = 102;
	public static final int CCM_CONTENT_COPY_ALL = 103;
	public static final int CCM_EMAIL = 104;
	public static final int CCM_SMS_ALL = 105;
	public static final int CCM_CONTENT_COPY_SELECT = 106;
	public static final int CCM_FAVORITE_ADD = 107;
	public static final int CCM_SHARE = 125;
	public static final int CCM_READ = 128;// speak text to voice

	/**
	 * onOptionsItemSelected matches most items by R.id resources. Of these constants, it compares
	 * only MENU_ID_WEBSITE and MENU_ID_SELECT_HELP.
	 */
	public static final int MENU_ID_SELECT_OLD = 0;
	public static final int MENU_ID_SELECT_NEW = 1;
	public static final int MENU_ID_SELECT_GOTO = 2;
	public static final int MENU_ID_SELECT_QUERY = 3;
	public static final int MENU_ID_SELECT_HELP = 4;
	public static final int MENU_ID_SELECT_PREF = 5;
	public static final int MENU_ID_HOME = 32;
	public static final int MENU_ID_SELECT_BOOKMARK = 7;
	public static final int MENU_ID_ADD_SHOW_BUTTON = 8;
	public static final int MENU_ID_AUTO_STRAT = 9;
	public static final int MENU_ID_QUICK_LOCATOR = 20;
	public static final int MENU_ID_FAVORITES = 35;
	public static final int MENU_ID_FONT_SIZE = 15;
	public static final int MENU_ID_DAILY_READING = 16;
	public static final int MENU_ID_READ_TTS = 17;

	public static final int MENU_ID_TOOLS = 18;
	public static final int MENU_ID_SETTINGS = 19;
	public static final int MENU_ID_FONT_COLOR = 34;
	public static final int MENU_ID_ABOUT = 30;
	public static final int MENU_ID_WEBSITE = 31;
	public static final int MENU_ID_SET_AUTO_START_TIME = 10;
	public static final int MENU_ID_TTS_VOICE_DATA = 11;

	private TextToSpeech myTTS;

	private boolean speaking = false;
	/**
	 * Position in the adapter's content list of the row being spoken. onUtteranceCompleted
	 * advances it, and stopReading resets it to 0.
	 */
	private int speakingIndex;

	/**
	 * Kept up to date by the setContentView override. The back key uses it to decide between going
	 * back to the welcome screen and the default behaviour.
	 */
	private boolean inWelcomePage = false;

	/**
	 * When set, a failed voice-data check no longer offers the download dialog. It is stored in
	 * preferences by the dialog's "cancel for later" button and by toggleVoiceDataMenuItem.
	 */
	private boolean tts_data_download_disabled = false;
	FavoriteDataHelper datahelper;

	public static final String WEB_SITE_URL = "http://apps.example/android-apps/";
	public static final String MY_AD_UNIT_ID = "YOUR_AD_UNIT_ID";
	public static ConnectivityManager connectivityManager;
	/**
	 * Created when the class is loaded, so it is bound to the looper of the thread that first
	 * loads MainActivity.
	 */
	public static Handler uiThreadHandler = new Handler();

	/**
	 * Returns true only when an active network exists and reports itself available. It also stores
	 * the manager in the static field as a side effect.
	 */
	public static boolean isNetworkAvailable(Context ctx) {
		connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null) {
			return false;
		}
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		return info != null && info.isAvailable();
	}

	/**
	 * Rebuilds the list for the current page: it sets the title, resets reading unless a
	 * configuration change is in progress, fills a fresh adapter, restores the scroll position and
	 * attaches swipe and context-menu handling.
	 */
	private void bindChapterlistview() {
		int n = 0;
		// Waits on the UI thread for the background read: at most 10 sleeps of 250 ms, which is
		// 2.5 s, and it stops early as soon as xs has rows.
		while ((xs == null || xs.length == 0) && ++n <= 10) {
			try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		ArrayList<String> booknames = new ArrayList<String>();
		booknames.addAll(Arrays.asList(getResources().getStringArray(R.array.old_volumes)));
		booknames.addAll(Arrays.asList(getResources().getStringArray(R.array.new_volumes)));

		// The key is a 1-based index into the old volume names followed by the new ones. For
		// example, "03" parses to 3 and picks the element at index 2.
		final int keyInt = Integer.parseInt(key);
		final String bookname = booknames.get(keyInt - 1);

		setTitle(bookname);

		// A rebind caused by rotation keeps reading going. Any other rebind means a new page, so
		// speech is stopped and reading starts over from row 0.
		if (configurationChanged) {
			configurationChanged = false;
		} else {
			speaking = false;
			speakingIndex = 0;
			try {
				myTTS.stop();
			} catch (Exception e) {
			}
		}

		ListView listview = this.findViewById(R.id.listcontents);
		listview.setAdapter(new BaseAdapterNull(this));

		BaseAdapterNew baseAdapterNew = new BaseAdapterNew(this);
		baseAdapterNew.setContentList(fillListContent());
		baseAdapterNew.setTextsize(listTextSize);
		baseAdapterNew.setResourceId(resourceId);
		baseAdapterNew.favoriteDataHelper = getDatahelper();
		baseAdapterNew.showFavoriteIcon = showFavoriteIcon;
		baseAdapterNew.showRedLetter = showRedLetter;
		baseAdapterNew.key = key;

		// The leading zero of the key is dropped by the parse. For example, key "05" gives keyInt
		// 5 and the asset "5_red.txt".
		String redfilename = (keyInt) + "_" + "red.txt";
		if (baseAdapterNew.showRedLetter) {
			populateAdapterRedLetterMap(baseAdapterNew, redfilename);
		}

		listview.setAdapter(baseAdapterNew);

		listview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		// Returns to the remembered position after a rebuild. Callers that move to a new page set
		// firstVisibleItem to 0 before rebinding.
		if (firstVisibleItem > 0) {
			listview.setSelection(firstVisibleItem);
		} else {
			listview.setSelection(0);
		}
		listview.requestFocus();
		listview.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			// Position 0 is ignored, so scrolling back to the top does not overwrite the last
			// remembered position.
			public void onScroll(AbsListView view, int firstVisibleItemParam, int visibleItemCount, int totalItemCount) {
				if (firstVisibleItemParam != 0) {
					firstVisibleItem = firstVisibleItemParam;
				}

			}
		});

		// Gesture detection
		gestureDetector = new GestureDetector(new MyGestureDetector());

		// Passes every touch to the detector and returns its result. onFling always returns false,
		// so the list still receives the events and scrolls normally.
		gestureListener = new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};
		listview.setOnTouchListener(gestureListener);
		listview.setFastScrollEnabled(true);

		registerForContextMenu(listview);
	}

	View.OnTouchListener gestureListener;

	/**
	 * Turns a mostly horizontal fling into a page change by clicking the next or previous button.
	 * For example, a fling from x=400 to x=250 is 150 px leftwards, which passes the 120 px
	 * minimum, so with enough speed it clicks btnnext.
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				// A fling that drifts more than 60 px vertically is treated as a scroll, not a
				// swipe.
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
					return false;
				// right to left swipe
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					Log.d(TAG, "Left swipe");
					// The buttons are looked up in the current layout. On the welcome screen they
					// are absent and the swipe does nothing.
					Button btn = findViewById(R.id.btnnext);
					if (btn != null) {
						btn.performClick();
					}
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					Log.d(TAG, "Right swipe");
					Button btn = findViewById(R.id.btnpre);
					if (btn != null) {
						btn.performClick();
					}
				}
			} catch (Exception e) {
				// nothing
			}
			// The fling is never reported as consumed, whether or not a button was clicked.
			return false;
		}
	}

	/**
	 * Loads the red-letter asset for the book into the adapter's map, keyed by the text before the
	 * first space of each non-blank line. When a key repeats, its texts are joined with "###". For
	 * example, the lines "3:5 abc" and "3:5 def" give "3:5" mapped to "abc###def". A missing asset
	 * ends the read quietly and leaves redLetterMap untouched.
	 */
	private void populateAdapterRedLetterMap(BaseAdapterNew baseAdapterNew, String redfilename) {
		List<String> linesb = new ArrayList<String>();

		BufferedReader br = null;
		try {
			InputStream is = getAssets().open(redfilename);
			InputStreamReader isr = new InputStreamReader(is, getResources().getString(R.string.encoding));
			br = new BufferedReader(isr, 10240);
			String line;
			while ((line = br.readLine()) != null) {
				String trim = line.trim();
				if (!trim.equalsIgnoreCase("")) {
					linesb.add(trim);
				}
			}
		} catch (IOException ioe) {
			// ignore
		} finally {
			try {
				br.close();
			} catch (Exception e) {
			}
		}

		// The map is created only when at least one line was read, so an empty or missing file
		// leaves the adapter's existing map as it was.
		if (linesb.size() > 0) {
			baseAdapterNew.redLetterMap = new HashMap<String, String>();
			for (String line : linesb) {
				int hyp = line.indexOf(" ");
				String chandsub = line.substring(0, hyp).trim();
				String red = line.substring(hyp).trim();
				if (baseAdapterNew.redLetterMap.containsKey(chandsub)) {
					String ori = baseAdapterNew.redLetterMap.get(chandsub);
					baseAdapterNew.redLetterMap.put(chandsub, (ori + "###" + red));
				} else {
					baseAdapterNew.redLetterMap.put(chandsub, red);
				}
			}
		}
	}

	/**
	 * Both branches bind. When xs is still empty, the UI thread first blocks until the background
	 * read started in onCreate has finished, so that the page can be built from its result.
	 */
	private void bindChapterlistviewOrEmpty() {
		if (xs == null || xs.length <= 0) {
			if (asyncTask != null) {
				try {
					asyncTask.get();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
			}
			bindChapterlistview();
		} else {
			bindChapterlistview();
		}
	}

	/**
	 * Wires the welcome screen buttons. Each lookup is null-checked, so a welcome layout without a
	 * given button simply skips it.
	 */
	private void bindWelcomeButtons() {
		Button contin = findViewById(R.id.btn_welcome_continue);
		Button book = findViewById(R.id.btn_welcome_Bookmark);
		final Button daily = findViewById(R.id.btn_welcome_Daily);
		final Button help = findViewById(R.id.btn_welcome_help);
		final Button locator = findViewById(R.id.btn_welcome_locator);
		final Button search = findViewById(R.id.btn_welcome_Search);
		final Button shareapp = findViewById(R.id.btn_share_app);
		final Button moreapp = findViewById(R.id.btn_more_app);

		final Button favorite = findViewById(R.id.btn_welcome_favorite);

		if (favorite != null) {
			favorite.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					startActivityFavoriteList();
				}
			});
		}

		if (moreapp != null) {
			moreapp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setTitle(getString(R.string.title_support_us));

					// The row order here must match the case numbers in the listener below,
					// because `which` is the index of the tapped row.
					CharSequence[] items = new CharSequence[] {
							getString(R.string.title_share),//row 0 
							getString(R.string.title_kindly_write_a_review),//row 1  
							getString(R.string.title_more_apps),//row 2  
							getString(R.string.title_visit_us) //row 3
					};
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The default case sits between cases 1 and 2, but a switch matches by
							// value, so its position changes nothing.
							switch (which) {
							case 0: {
								Intent intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.msg_share_app_subject));
								intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.msg_share_app_content));

								startActivity(Intent.createChooser(intent, getString(R.string.title_share)));
								break;
							}
							case 1: {

								String myUrl = MainActivity.this.getString(R.string.title_app_market_url);
								Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(myUrl));
								startActivity(i);
							}

								break;
							default:
								break;
							case 2: {
								String moreapps = "http://market.android.com/search?q=pub:\"Example Publisher\"";
								Intent imore = new Intent(Intent.ACTION_VIEW, Uri.parse(moreapps));
								startActivity(imore);
								break;
							}

							case 3: {
								Uri uri = Uri.parse(WEB_SITE_URL);
								Intent it = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(it);
								break;
							}
							}
						}
					};
					builder.setItems(items, listener);
					builder.create().show();
				}
			});

		}

		if (shareapp != null) {
			shareapp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.msg_share_app_subject));
					intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.msg_share_app_content));

					// Started with request code 1, so any result goes only through the final
					// extras pass in onActivityResult.
					startActivityForResult(Intent.createChooser(intent, getString(R.string.title_share)), 1);

				}
			});
		}

		if (daily != null) {
			daily.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intentdaily = new Intent(MainActivity.this, DailyReadingActivity.class);
					intentdaily.putExtra(PREF_LIST_TEXT_SIZE, listTextSize);
					intentdaily.putExtra(PREF_RESOURCE_ID, resourceId);
					intentdaily.putExtra(IS_TTS_CHECK_OK, isTtsCheckOk);
					// Passes the text size, row layout and speech-check result, so the daily
					// reading screen can match this one.
					startActivityForResult(intentdaily, 1);
				}
			});

		}
		if (help != null) {
			help.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MainActivity.this, HelpActivity.class);
					startActivity(intent);
				}
			});

		}
		if (locator != null) {
			locator.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startActivityViewLocator();
				}
			});

		}

		if (search != null) {
			search.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MainActivity.this, SearchActivity.class);
					intent.putExtra(PREF_LIST_TEXT_SIZE, listTextSize);
					startActivityForResult(intent, 1);
				}
			});
		}

		if (contin != null) {
			contin.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Leaves the welcome screen for the main list and rebinds the current page.
					setViewMain();
				}
			});
		}

		if (book != null) {
			book.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startActivityBookmark();

				}
			});
		}
	}

	/**
	 * Builds the rows of one page, starting at chapterIndex. In whole-chapter mode it takes
	 * leading rows without a space, then the first row with a "c:v" reference, then the following
	 * rows whose text starts with that chapter. For example, from ["T", "1:1 a", "1:2 b", "2:1 c"]
	 * at index 0 it returns the first three rows, sets chapterIndexEnd to 3 and
	 * chapterCurrentHeader to "1".
	 */
	private List<String> fillListContent() {
		List<String> listcontent = new ArrayList<String>();
		int ii = chapterIndex;
		if (wholeChapter) {
			String start = null;
			for (; ii < xs.length; ii++) {
				String line = xs[ii];
				int hi = line.indexOf(" ");
				if (hi < 0 && start == null) {
					listcontent.add(line);
				} else if (hi < 0 || start != null) {
					// Once a chapter has started, a row without a space is skipped instead of
					// ending the page.
					if (hi < 0 || start == null) {
						// ignore
					} else {
						// The first row of another chapter ends the page. The break skips the
						// chapterIndexEnd update below, so chapterIndexEnd keeps pointing at that
						// row.
						if (!line.startsWith(start)) {
							break;
						}
						listcontent.add(line);
					}
				} else {
					// A reference without a colon does not start a chapter, so the row is dropped
					// and start stays null.
					String[] hds = line.substring(0, hi).split(":");
					if (hds.length > 1) {
						start = hds[0];
						listcontent.add(line);
					}
				}
				chapterIndexEnd = ii + 1;
				chapterCurrentHeader = start;
			}
		} else {
			// Fixed-size mode: up to pageChaptersNum rows, cut short at the end of xs. For
			// example, with index 8, a page size of 4 and 10 rows, it returns rows 8 and 9.
			for (; ii < xs.length && ii < chapterIndex + getPrefPageChaptersNum(); ii++) {
				listcontent.add(xs[ii]);
			}
		}
		return listcontent;
	}

	private int getPrefPageChaptersNum() {
		return pageChaptersNum;
	}

	/**
	 * Switches to another book synchronously on the UI thread. The main view is shown with the old
	 * rows first, then the asset "<key>.txt" is read, split and bound from chapter 0.
	 */
	private void handleSelectedKey(String key) {
		setViewMain();
		this.key = key;
		StringBuilder linesb = new StringBuilder(10240);
		BufferedReader br = null;
		try {
			InputStream is = getAssets().open((key) + ".txt");
			InputStreamReader isr = new InputStreamReader(is, getResources().getString(R.string.encoding));
			br = new BufferedReader(isr, 10240);
			String line;
			// Reset only after the asset has opened. If the open fails, chapterIndex keeps its old
			// value.
			chapterIndex = 0;
			while ((line = br.readLine()) != null) {
				// readLine removes line breaks, so rows are separated only by the pairs of
				// whitespace inside the text. For example, "T  1:1 a  1:2 b" becomes ["T", "1:1
				// a", "1:2 b"].
				linesb.append(line);
			}
		} catch (Exception ioe) {
			// ignore
		} finally {
			try {
				br.close();
			} catch (Exception e) {
			}
		}
		// If the asset is missing or holds two characters or fewer, xs and the displayed page stay
		// as they were, even though the key has already changed.
		if (linesb.length() > 2) {
			String content = linesb.toString();

			linesb.setLength(0);
			xs = content.split("\\s\\s");

			// clear ClipBoard
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			// Clears the clipboard because the copy-select collection expects the clipboard to
			// start with the name of the book being read.
			clipboard.setText("");
			bindChapterlistview();
		}
	}

	public boolean isShowBtnPreNext() {
		return showBtnPreNext;
	}

	/**
	 * Handles every screen started from here. speakingIndex is reset first. A branch is chosen by
	 * request code, and then one more pass runs over any returned extras that carry a key plus
	 * "chapter" and "subchapter".
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult MainActivity");
		speakingIndex = 0;
		if (requestCode == REQ_TTS_STATUS_CHECK) {
			switch (resultCode) {
			case TextToSpeech.Engine.CHECK_VOICE_DATA_PASS:
				Log.d("TTS_CHECK", "ttsCheckOk!");
				isTtsCheckOk = true;
				// Creating the engine only queues initialisation. onInit runs later and may still
				// clear isTtsCheckOk if English is not available.
				myTTS = new TextToSpeech(this, this);
				isTtsChecking = false;
				break;
			case TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL:
				Log.v("TTS_CHECK", "TTS engine checked fail");
				isTtsCheckOk = false;
				isTtsChecking = false;
				break;
			case TextToSpeech.Engine.CHECK_VOICE_DATA_BAD_DATA:
				Log.d("TTS_CHECK", "ttsCheck Failed  CHECK_VOICE_DATA_BAD_DATA !");
				isTtsCheckOk = false;
				isTtsChecking = false;
				// All three data-problem results offer the download dialog unless the user has
				// asked not to see it again.
				if (!tts_data_download_disabled) {
					showDownloadVoiceDataDialog();
				}
				break;
			case TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_DATA:
				Log.d("TTS_CHECK", "ttsCheck Failed CHECK_VOICE_DATA_MISSING_DATA !");
				isTtsCheckOk = false;
				isTtsChecking = false;
				if (!tts_data_download_disabled) {
					showDownloadVoiceDataDialog();
				}
				break;
			case TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_VOLUME:
				Log.d("TTS_CHECK", "ttsCheck Failed CHECK_VOICE_DATA_MISSING_VOLUME!");
				isTtsCheckOk = false;
				isTtsChecking = false;
				if (!tts_data_download_disabled) {
					showDownloadVoiceDataDialog();
				}
				break;
			default:
				Log.e("TTS_CHECK", "TTS  unavailable!");
				isTtsCheckOk = false;
				isTtsChecking = false;
				break;

			}
		} else if (requestCode == requestCodeCreateIndexActivity && resultCode == RESULT_OK) {
			Toast.makeText(MainActivity.this, "Search Index created succesfully", Toast.LENGTH_SHORT).show();
		} else if (requestCode == requestCodeLocatorActivity && resultCode == RESULT_OK) {
			firstVisibleItem = 0;
			locateSpecificVerseForActivityResult(data);
		} else if (requestCode == requestCodeFavoriteActivity) {
			// The favorites screen may change the favorite-icon setting, so it is read back from
			// preferences before the list is rebuilt.
			SharedPreferences settings = getSharedPreferences(getString(R.string.preference_name), MODE_PRIVATE);
			showFavoriteIcon = settings.getBoolean(PREF_SHOW_FAVORITE_ICON, true);
			if (resultCode == RESULT_OK) {
				firstVisibleItem = 0;
				locateSpecificVerseForActivityResult(data);
			} else {
				Log.d("MainActivity", "result not ok for requestCodeFavoriteActivity");
				setViewMain();
			}
		} else if (requestCode == requestCodeOtListActivity && resultCode == RESULT_OK) {
			if (data != null && data.getExtras() != null) {
				Log.d("MainActivity", "requestCodeOtListActivity");
				String otKey = data.getExtras().getString(PREF_KEY);
				this.key = otKey;
				firstVisibleItem = 0;
				handleSelectedKey(key);

			}
		} else if (requestCode == requestCodeNtListActivity && resultCode == RESULT_OK) {
			if (data != null && data.getExtras() != null) {
				Log.d("MainActivity", "requestCodeNtListActivity");
				String rtkey = data.getExtras().getString(PREF_KEY);
				this.key = rtkey;
				firstVisibleItem = 0;
				handleSelectedKey(key);

			}
		}

		// This pass also runs after the branches above. After a locator or favorites result, the
		// key already matches, so it calls setChapterSubIndex again and then setViewMain, which is
		// what rebinds the page. When "chapter" and "subchapter" are absent, getInt gives 0, the
		// search for "0:0 " finds nothing, and chapterIndex stays where the earlier branch put it.
		if (data != null && data.getExtras() != null) {
			Bundle bundle = data.getExtras();

			String rtkey = bundle.getString(PREF_KEY);
			int chapter = bundle.getInt("chapter");
			int subchapter = bundle.getInt("subchapter");
			if (rtkey != null) {
				// For the same book that is already loaded, only the page moves. For another book,
				// its rows are loaded first so that the search runs over the right array.
				if (rtkey.equals(this.key) && xs != null) {
					firstVisibleItem = 0;
					setChapterSubIndex(chapter, subchapter);
					setViewMain();
				} else {
					this.key = rtkey;
					firstVisibleItem = 0;
					handleSelectedKey(key);
					setChapterSubIndex(chapter, subchapter);
					bindChapterlistview();
				}
			}

		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Offers three ways forward after a failed voice-data check: the platform's data installer, a
	 * download page in the browser, or cancel. Cancel opens a second dialog whose "for later"
	 * button stores the opt-out in preferences.
	 */
	private void showDownloadVoiceDataDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_where_to_download_voice_data);
		builder.setMessage(R.string.message_where_to_download_voice_data);
		builder.setPositiveButton(R.string.title_market, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent installIntent = new Intent();
				installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				startActivity(installIntent);
			}
		});
		builder.setNeutralButton(R.string.title_manually, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Uri uri = Uri.parse(getString(R.string.http_code_google_com_p_eyes_free_downloads_list));
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}
		});
		builder.setNegativeButton(R.string.title_cancel, new DialogInterface.OnClickListener() {

			@SuppressWarnings({ "deprecation", "unused" })
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AlertDialog.Builder builderCancel = new AlertDialog.Builder(MainActivity.this);
				builderCancel.setTitle(R.string.title_cancel_voice_data_download);
				builderCancel.setMessage(R.string.message_cancel_voice_data_download);
				builderCancel.setNeutralButton(R.string.title_cancel_this_time, null);
				builderCancel.setNegativeButton(R.string.title_cancel_for_later,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								SharedPreferences settings = getSharedPreferences(
										getString(R.string.preference_name), MODE_PRIVATE);
								SharedPreferences.Editor editor = settings.edit();
								editor.putBoolean(MainActivity.TTS_DATA_DOWNLOAD_DISABLED, true);
								editor.commit();
								tts_data_download_disabled = true;
							}
						});

				AlertDialog create = builderCancel.create();
				create.show();
			}
		});
		builder.create().show();

	}

	/**
	 * Creates the engine, forces US English when the device language is not English, and slows
	 * speech to 0.8 times the normal rate.
	 */
	private void initTTS() {
		myTTS = new TextToSpeech(MainActivity.this, this);
		Locale locale = Locale.getDefault();

		String lan = locale.getLanguage();

		if (!"en".equalsIgnoreCase(lan)) {
			myTTS.setLanguage(Locale.US);
		}
		myTTS.setSpeechRate(0.8f);
	}

	/**
	 * Opens the book named in the result and positions it at the returned chapter and verse. Both
	 * default to 1 when absent. The "chapterSubIndex" key here is the same string as
	 * PREF_CHAPTER_SUB_INDEX.
	 */
	private void locateSpecificVerseForActivityResult(Intent data) {
		if (data != null && data.getExtras() != null) {
			Log.d("MainActivity", "locateSpecificVerseForActivityResult");

			Bundle bundle = data.getExtras();
			String rtkey = bundle.getString(PREF_KEY);
			int ci = bundle.getInt(PREF_CHAPTER_INDEX, 1);
			int subi = bundle.getInt("chapterSubIndex", 1);

			this.key = rtkey;
			handleSelectedKey(key);
			setChapterSubIndex(ci, subi);
		}

	}

	/**
	 * The flag makes the rebind inside setViewMain keep any reading in progress. setViewMain
	 * clears the flag afterwards.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		configurationChanged = true;
		setViewMain();

	}

	/**
	 * Acts on the long-pressed row. It ignores the heading row, takes the reference before the
	 * first space (for example, "3:16" gives fcs ["3", "16"]) and dispatches on the chosen item.
	 * Items that open another screen or dialog return false, and a few return true early.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean returnValue = true;
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		final TextView textview = (TextView) info.targetView;
		final int position = info.position;
		if (textview == null) {
			return true;
		}
		CharSequence cs = textview.getText();
		// The row equal to xs[0] is the book heading, so none of the actions apply to it.
		if (cs == null || cs.toString().trim().equalsIgnoreCase(xs[0].trim())) {
			return true;
		}

		final ArrayList<String> booknames = new ArrayList<String>();
		booknames.addAll(Arrays.asList(getResources().getStringArray(R.array.old_volumes)));
		booknames.addAll(Arrays.asList(getResources().getStringArray(R.array.new_volumes)));

		final int keyInt = Integer.parseInt(key);
		final String value = booknames.get(keyInt - 1);

		final String text = cs.toString();

		final ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

		int splitIndex = text.indexOf(" ");
		final String chapter = text.substring(0, splitIndex).trim();
		final String[] fcs = chapter.split(":");

		switch (item.getItemId()) {
		case CCM_BookMark_ADD:
			try {
				int tindex = text.indexOf(" ");
				if (tindex < 0) {
					Toast.makeText(this, getString(R.string.msg_no_bookmark_here), Toast.LENGTH_SHORT).show();
					return false;
				}

				Intent it = new Intent(this, MarkActivity.class);
				it.putExtra("text", text);
				it.putExtra("volume", xs[0]);
				it.putExtra("volumekey", key);
				it.putExtra(PREF_LIST_TEXT_SIZE, listTextSize);
				startActivityForResult(it, 1);
			} catch (Exception ex) {
			}

			break;
		case CCM_CONTENT_COPY:
			// Replaces the clipboard with the book name, two spaces and the row. This two-space
			// separator is the same one that showDialog4SelectToCopy splits on.
			clipboard.setText(value + "  " + text);
			returnValue = false;
			break;
		case CCM_CONTENT_COPY_SELECT: {
			// Appends the tapped verse to what the clipboard already holds, separated by two
			// spaces so showDialog4SelectToCopy can split it again. The first verse is prefixed
			// with the book name. A verse whose reference already heads an entry of the clipboard
			// is not added again.
			CharSequence ori = clipboard.getText();
			if (ori == null) {
				clipboard.setText(value.trim() + "  " + text.trim());
			} else {
				String oristr = ori.toString();
				if (oristr.trim().equalsIgnoreCase("")) {
					clipboard.setText(value.trim() + "  " + text.trim());
				} else {
					// For example, with "Name  1:1 a" already on the clipboard, long-pressing "1:1
					// a" again finds "  1:1 " and leaves the clipboard unchanged.
					if (oristr.indexOf("  " + chapter + " ") > -1) {

					} else {
						clipboard.setText(oristr.trim() + "  " + text.trim());
					}
				}
			}
			showDialog4SelectToCopy(clipboard, value);
			returnValue = false;
			break;
		}
		case CCM_CONTENT_COPY_ALL: {
			StringBuilder sb = new StringBuilder();
			// Collects the rows from chapterIndex up to pageChaptersNum, joined with no separator.
			// It uses the fixed page size even when whole-chapter paging is on.
			for (int ii = chapterIndex; ii < xs.length && ii < chapterIndex + getPrefPageChaptersNum(); ii++) {
				sb.append(xs[ii]);
			}
			String st = value;
			// At index 0 the first row collected is already the heading xs[0], so the book name is
			// not added in front of it.
			if (chapterIndex == 0) {
				st = "";
			}
			clipboard.setText(st + sb.toString());
			sb.setLength(0);
			returnValue = false;
			break;
		}
		case CCM_EMAIL: {
			// The later setType call replaces "plain/text" with "message/rfc822" before the
			// chooser opens. The subject carries "book chapter:verse" and the body carries the row
			// without its reference.
			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("plain/text");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "" });
			final String chaptercontent = text.substring(splitIndex).trim();
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, value + " " + chapter);
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, chaptercontent);
			emailIntent.setType("message/rfc822");
			startActivityForResult(Intent.createChooser(emailIntent, getResources()
					.getString(R.string.title_dialog_email)), 1);
			returnValue = false;
			break;
		}
		// Builds the same page text as the copy-all case and hands it to a messaging app as the
		// SMS body.
		case CCM_SMS_ALL: {
			try {
				StringBuilder sb = new StringBuilder();
				for (int ii = chapterIndex; ii < xs.length && ii < chapterIndex + getPrefPageChaptersNum(); ii++) {
					sb.append(xs[ii]);
				}
				Intent it = new Intent("android.intent.action.VIEW");
				String st = value;
				if (chapterIndex == 0) {
					st = "";
				}
				it.putExtra("sms_body", st + sb.toString());
				sb.setLength(0);
				it.setType("vnd.android-dir/mms-sms");
				startActivityForResult(it, 1);
			} catch (Exception ex) {
			}
			break;
		}
		case CCM_SMS: {
			try {
				Intent it = new Intent("android.intent.action.VIEW");
				it.putExtra("sms_body", value + " " + text);
				it.setType("vnd.android-dir/mms-sms");
				startActivityForResult(it, 1);
			} catch (Exception ex) {
			}
			break;
		}
		// Only rows with a "chapter:verse" reference can be stored. A duplicate is reported and
		// not inserted, and insertTask returning -1 counts as a failure.
		case CCM_FAVORITE_ADD: {
			if (fcs.length > 1) {

				if (getDatahelper().isFavorite(key, fcs[0], fcs[1])) {
					Toast.makeText(
							MainActivity.this,
							value + " " + chapter + " " + getString(R.string.verse_already_favored),
							Toast.LENGTH_LONG).show();
					return true;
				}
				final long insertTask = getDatahelper().insertTask(key, Integer.parseInt(fcs[0]),
						Integer.parseInt(fcs[1]), text.substring(text.indexOf(" ")).trim());
				if (insertTask > -1) {
					// The main view is rebuilt so the new favorite shows in its row, and the list
					// is then scrolled back to the row that was pressed.
					setViewMain();
					ListView lv = findViewById(R.id.listcontents);
					lv.setSelection(position);
					Toast.makeText(
							MainActivity.this,
							value + " " + chapter + " "
									+ getString(R.string.verse_added_to_favorite_verses), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(
							MainActivity.this,
							getString(R.string.add) + value + " " + chapter + " "
									+ getString(R.string.verse_add_failed), Toast.LENGTH_LONG).show();
				}
				return true;
			}
			returnValue = false;
			break;
		}
		case CCM_SHARE: {
			Intent intent_share = new Intent(Intent.ACTION_SEND);
			intent_share.setType("text/plain");
			intent_share.putExtra(android.content.Intent.EXTRA_SUBJECT, value + " " + chapter);
			intent_share.putExtra(android.content.Intent.EXTRA_TEXT, value + " " + chapter + " "
					+ text.substring(splitIndex).trim());
			startActivityForResult(Intent.createChooser(intent_share, getString(R.string.title_share)), 1);
			returnValue = false;
			break;

		}
		case CCM_READ: {
			// Starts reading at the pressed row, or stops if reading is already under way.
			handleReadingFromMenu(position);
			returnValue = false;
			break;

		}
		default:
			returnValue = super.onContextItemSelected(item);
			break;
		}

		return returnValue;
	}

	/**
	 * Restores state from the bundle when one exists, xs included, so the book is not read again.
	 * Otherwise it loads preferences and reads the book in the background. Either way it then
	 * cancels a pending auto-start alarm, shows the welcome screen and the licence prompt, and
	 * starts the voice-data check when a network is available.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("MainActivity", "onCreate");

		TextAppearanceSpan textappearancespan = new TextAppearanceSpan(this,
				android.R.style.TextAppearance_Large);
		// The platform's large text size, used as the default list text size.
		int largeTextSize = textappearancespan.getTextSize();

		if (savedInstanceState != null) {
			Log.d("MainActivity", "onsavedinstance");
			xs = savedInstanceState.getStringArray(PREF_XS);
			key = savedInstanceState.getString(PREF_KEY);
			// Normalises the key to at least two characters, so that "5" becomes "05" and matches
			// asset names such as "05.txt". A blank key falls back to "01".
			key = key.trim();
			if (key == null || key.trim().equalsIgnoreCase("")) {
				key = "01";
			}
			if (key.length() < 2) {
				key = "0" + key;
			}

			chapterIndex = savedInstanceState.getInt(PREF_CHAPTER_INDEX);
			firstVisibleItem = savedInstanceState.getInt(FIRST_VISIBLE_ITEM, 0);
			auto_start_hour = savedInstanceState.getInt(PREF_AUTO_START_HOUR, 21);
			auto_start_minute = savedInstanceState.getInt(PREF_AUTO_START_MINUTE, 00);
			autoStartTomorrow = savedInstanceState.getBoolean(PREF_AUTO_START_TOMORROW, false);

			showBtnPreNext = savedInstanceState.getBoolean(PREF_SHOW_BTN_PRE_NEXT, true);

			showFavoriteIcon = savedInstanceState.getBoolean(PREF_SHOW_FAVORITE_ICON, true);
			showRedLetter = savedInstanceState.getBoolean(PREF_SHOW_RED_LETTER, false);

			resourceId = savedInstanceState.getInt(PREF_RESOURCE_ID, R.layout.select_text);
			if (resourceId != R.layout.select_text && resourceId != R.layout.select_text_revert) {
				resourceId = R.layout.select_text;
			}

			setPageChaptersNum(savedInstanceState.getInt(PREF_PAGE_CHAPTERS_NUM, 10));

			listTextSize = savedInstanceState.getInt(PREF_LIST_TEXT_SIZE, largeTextSize);

			wholeChapter = savedInstanceState.getBoolean(PREF_PAGE_WHOLE_CHAPTERS, true);
			tts_data_download_disabled = savedInstanceState.getBoolean(TTS_DATA_DOWNLOAD_DISABLED, false);

			// The main view is bound here, but showViewWelcome below replaces the content, so the
			// app opens on the welcome screen in both paths.
			setViewMain();
		} else {
			Log.d("MainActivity", "onsavedinstance is null, get from sharedpreference");

			loadSettings();

			// The read assigns xs from a worker thread. The UI side waits for it either with
			// asyncTask.get() or with the polling in bindChapterlistview.
			asyncTask = new AsyncTask<Void, String, Void>() {
				@Override
				protected Void doInBackground(final Void... params) {
					Log.d("MainActivity", "this.key :" + key);
					readVersesIn();
					return null;
				}

			};
			asyncTask.execute();
		}

		// cancel any pending auto start alarm
		Intent intent = new Intent(this, AlarmReceiver.class);
		// The same intent and request code 0 as in onDestroy, so this cancel matches the alarm
		// scheduled there.
		PendingIntent appIntent = PendingIntent.getBroadcast(MainActivity.this, 0, intent, 0);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.cancel(appIntent);

		try {
			showViewWelcome();
			if (!EulaHelper.hasAcceptedEula(this)) {
				EulaHelper.showEula(false, this);
			}
		} catch (Exception ex) {

		}
		// The check runs as a separate activity, and its result arrives in onActivityResult under
		// REQ_TTS_STATUS_CHECK.
		if (!isTtsChecking && !isTtsCheckOk && isNetworkAvailable(getApplicationContext())) {

			isTtsChecking = true;
			// go data check activity
			Intent checkIntent = new Intent();
			checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
			startActivityForResult(checkIntent, REQ_TTS_STATUS_CHECK);
		}
	}

	/**
	 * Reads every persisted setting, with these defaults: book "01", page size 10, the large text
	 * size, navigation buttons shown, favorite icons shown, red letters off and whole-chapter
	 * paging on.
	 */
	private void loadSettings() {
		final SharedPreferences settings = getSharedPreferences(getString(R.string.preference_name), MODE_PRIVATE);

		key = settings.getString(PREF_KEY, "01");
		key = key.trim();
		if (key == null || key.trim().equalsIgnoreCase("")) {
			key = "01";
		}
		if (key.length() < 2) {
			key = "0" + key;
		}
		chapterIndex = settings.getInt(PREF_CHAPTER_INDEX, 0);
		firstVisibleItem = settings.getInt(FIRST_VISIBLE_ITEM, 0);
		auto_start_hour = settings.getInt(PREF_AUTO_START_HOUR, 21);
		auto_start_minute = settings.getInt(PREF_AUTO_START_MINUTE, 00);
		autoStartTomorrow = settings.getBoolean(PREF_AUTO_START_TOMORROW, false);

		setPageChaptersNum(settings.getInt(PREF_PAGE_CHAPTERS_NUM, 10));

		TextAppearanceSpan textappearancespan = new TextAppearanceSpan(this,
				android.R.style.TextAppearance_Large);
		int largeTextSize = textappearancespan.getTextSize();

		listTextSize = settings.getInt(PREF_LIST_TEXT_SIZE, largeTextSize);

		showBtnPreNext = settings.getBoolean(PREF_SHOW_BTN_PRE_NEXT, true);

		showFavoriteIcon = settings.getBoolean(PREF_SHOW_FAVORITE_ICON, true);
		showRedLetter = settings.getBoolean(PREF_SHOW_RED_LETTER, false);

		resourceId = settings.getInt(PREF_RESOURCE_ID, R.layout.select_text);
		tts_data_download_disabled = settings.getBoolean(TTS_DATA_DOWNLOAD_DISABLED, false);

		if (resourceId != R.layout.select_text && resourceId != R.layout.select_text_revert) {
			resourceId = R.layout.select_text;
		}

		wholeChapter = settings.getBoolean(PREF_PAGE_WHOLE_CHAPTERS, true);
	}

	/**
	 * Background version of the read in handleSelectedKey. It logs each line, applies the same
	 * two-whitespace split, and leaves xs unset when the asset is missing or too short. Each of
	 * the three streams is closed separately so one failed close does not stop the others.
	 */
	private void readVersesIn() {
		Log.d("MainActivity", "readVerseIn start!");
		BufferedReader bufReader = null;
		InputStreamReader inputReader = null;
		InputStream input = null;
		if (key != null) {
			Log.d("MainActivity", "key is not null:" + key);
			StringBuilder linesb = new StringBuilder();
			try {
				input = this.getAssets().open((key) + ".txt");
				inputReader = new InputStreamReader(input, getResources().getString(R.string.encoding));
				bufReader = new BufferedReader(inputReader, 10240);
				String line;
				while ((line = bufReader.readLine()) != null) {
					Log.d("MainActivity", line);
					linesb.append(line);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				try {
					bufReader.close();
				} catch (Exception e) {
				}
				try {
					inputReader.close();
				} catch (Exception e) {
				}
				try {
					input.close();
				} catch (Exception e) {
				}
			}

			if (linesb.length() > 2) {
				xs = linesb.toString().split("\\s\\s");
				Log.d("MainActivity", "xs.length : " + xs.length);
				linesb.setLength(0);
			} else {
				Log.d("MainActivity", "xs.length is 0 ");
			}
			Log.d("MainActivity", "readVerseIn OK!");
		}

	}

	/**
	 * Builds the long-press menu for the list. The header shows "book chapter:verse" when the row
	 * has a reference. The read item appears only after a passed speech check, and its label and
	 * enabled state follow network availability and whether reading is in progress.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		int viewId = v.getId();
		switch (viewId) {
		case R.id.listcontents: {
			try {
				AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
				// The position is 0-based and is the same position that CCM_READ later passes on
				// as the reading start.
				int position = cmi.position;// get selected itemposition, base from 0.

				final Resources rss = getResources();
				final ArrayList<String> booknames = new ArrayList<String>();
				booknames.addAll(Arrays.asList(rss.getStringArray(R.array.old_volumes)));
				booknames.addAll(Arrays.asList(rss.getStringArray(R.array.new_volumes)));

				final int keyInt = Integer.parseInt(key);
				final String bookname = booknames.get(keyInt - 1);

				TextView tv = (TextView) cmi.targetView;
				final String text = tv.getText().toString().trim();
				int indexOf = text.indexOf(" ");
				if (indexOf > -1) {
					final String chapter = text.substring(0, indexOf);
					menu.setHeaderTitle(bookname + " " + chapter);
				}

			} catch (Exception ex) {
			}

			Resources rss = getResources();

			menu.add(0, CCM_BookMark_ADD, 0, rss.getString(R.string.ccm_bookmark)).setIcon(R.drawable.bookmark);
			menu.add(0, CCM_FAVORITE_ADD, 0, getString(R.string.menu_favorite));

			menu.add(0, CCM_SHARE, 0, getString(R.string.title_share));

			menu.add(0, CCM_CONTENT_COPY_SELECT, 0, rss.getString(R.string.ccm_copy_select));

			if (isTtsCheckOk) {
				boolean networkAvailable = isNetworkAvailable(getBaseContext());
				if (networkAvailable && !speaking) {
					menu.add(0, CCM_READ, 0, R.string.title_read);
				} else if (networkAvailable && speaking) {
					menu.add(0, CCM_READ, 0, R.string.title_stop_reading);
				} else {
					menu.add(0, CCM_READ, 0, R.string.title_read_network_unavailable_).setEnabled(false);
				}
			}

			break;
		}
		default: {
			break;
		}
		}
	}

	/**
	 * Brings the checkable items and titles into line with the fields each time the menu opens.
	 * The read item is hidden until the speech check passes, and the voice-data item is shown only
	 * while the check has not passed.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final MenuItem item = menu.findItem(R.id.menu_id_read_tts);
		if (isTtsCheckOk) {
			if (isNetworkAvailable(getBaseContext())) {
				if (speaking) {
					item.setTitle(R.string.title_stop_reading).setEnabled(true);
				} else {
					item.setTitle(R.string.title_read).setEnabled(true);
				}
			} else {
				item.setTitle("Read(Network Unavailable)").setEnabled(false);
			}
		} else {
			item.setEnabled(false);
			item.setVisible(false);
		}

		final MenuItem redLetterItem = menu.findItem(R.id.menu_id_show_red_letters);
		if (showRedLetter) {
			redLetterItem.setTitle("Red Letter");
			redLetterItem.setChecked(true);
		} else {
			redLetterItem.setTitle("Red Letter");
			redLetterItem.setChecked(false);
		}

		final MenuItem voiceDataItem = menu.findItem(R.id.menu_id_tts_voice_data);
		if (isTtsCheckOk) {
			voiceDataItem.setEnabled(false);
			voiceDataItem.setVisible(false);
		} else {
			voiceDataItem.setVisible(true);
			voiceDataItem.setEnabled(true);
			// The title names the action that tapping the item will take, the opposite of the
			// current setting.
			if (tts_data_download_disabled) {
				voiceDataItem.setTitle("Enable Voice Data Download");
			} else {
				voiceDataItem.setTitle("Disable Voice Data Download");
			}

		}

		final MenuItem navButtonsItem = menu.findItem(R.id.menu_id_toggle_nav_buttons);
		if (showBtnPreNext) {
			navButtonsItem.setTitle("Navigation Buttons");
			navButtonsItem.setChecked(true);

		} else {
			navButtonsItem.setTitle("Navigation Buttons");
			navButtonsItem.setChecked(false);
		}

		final MenuItem autoStartItem = menu.findItem(R.id.menu_id_auto_start);
		if (autoStartTomorrow) {
			autoStartItem.setChecked(true);
		} else {
			autoStartItem.setChecked(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.d("MainActivity", "onCreateOptionsMenu");
		getMenuInflater().inflate(R.menu.main, menu);

		return true;
	}

	/**
	 * Releases the favorites helper and the speech engine and saves settings. When auto-start is
	 * on, it schedules a wake-up alarm at auto_start_hour:auto_start_minute on the next calendar
	 * day. For example, at 08:00 or at 23:30 on day D with 21:00 set, the alarm is D+1 at 21:00.
	 */
	@Override
	protected void onDestroy() {
		if (datahelper != null) {
			try {
				datahelper.close();
			} catch (Exception ex) {
			}
		}

		if (myTTS != null) {
			try {
				myTTS.stop();
			} catch (Exception ex) {
			}
			try {
				myTTS.shutdown();
			} catch (Exception ex) {
			}

			myTTS = null;
		}
		saveSettings();
		if (autoStartTomorrow) {
			try {
				Intent intent = new Intent(this, AlarmReceiver.class);
				PendingIntent appIntent = PendingIntent.getBroadcast(MainActivity.this, 0, intent, 0);
				AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

				am.cancel(appIntent);
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(System.currentTimeMillis());
				calendar.set(Calendar.HOUR_OF_DAY, auto_start_hour);
				calendar.set(Calendar.MINUTE, auto_start_minute);
				// Seconds are zeroed, but milliseconds keep their current value, so the alarm can
				// fire up to a second after the exact minute.
				calendar.set(Calendar.SECOND, 00);
				calendar.add(Calendar.DAY_OF_YEAR, 1);

				am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), appIntent);
			} catch (Exception ex) {
			}
		}

		super.onDestroy();
	}

	/**
	 * Writes the current paging, display and auto-start state. The voice-data opt-out is not
	 * written here, because it is stored at the moment it changes.
	 */
	private void saveSettings() {
		final SharedPreferences settings = getSharedPreferences(getString(R.string.preference_name), MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();

		editor.putString(PREF_KEY, key);
		editor.putInt(PREF_CHAPTER_INDEX, chapterIndex);
		editor.putInt(FIRST_VISIBLE_ITEM, firstVisibleItem);
		editor.putInt(PREF_AUTO_START_HOUR, auto_start_hour);
		editor.putInt(PREF_AUTO_START_MINUTE, auto_start_minute);
		editor.putBoolean(PREF_AUTO_START_TOMORROW, autoStartTomorrow);
		editor.putBoolean(PREF_SHOW_BTN_PRE_NEXT, showBtnPreNext);
		editor.putInt(PREF_PAGE_CHAPTERS_NUM, pageChaptersNum);
		editor.putInt(PREF_LIST_TEXT_SIZE, listTextSize);
		editor.putBoolean(PREF_PAGE_WHOLE_CHAPTERS, wholeChapter);
		editor.putBoolean(PREF_SHOW_FAVORITE_ICON, showFavoriteIcon);
		editor.putBoolean(PREF_SHOW_RED_LETTER, showRedLetter);
		editor.putInt(PREF_RESOURCE_ID, resourceId);
		editor.commit();

	}

	/**
	 * Left or V, and right or N, click the previous and next buttons. These keys act only when
	 * those buttons exist in the current layout and otherwise fall through. On the main view, back
	 * stops speech and returns to the welcome screen, and on the welcome screen it keeps its
	 * default behaviour.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Log.d("MainActivity", "keycode:" + keyCode);
		if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
				|| keyCode == KeyEvent.KEYCODE_V) {
			btnPre = this.findViewById(R.id.btnpre);
			if (btnPre != null) {
				btnPre.performClick();
				return true;
			}
		}
		if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
				|| keyCode == KeyEvent.KEYCODE_N) {
			btnNext = this.findViewById(R.id.btnnext);
			if (btnNext != null) {
				btnNext.performClick();
				return true;
			}
		}

		boolean returnValue;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!inWelcomePage) {
				speaking = false;
				speakingIndex = 0;
				try {
					myTTS.stop();
				} catch (Exception e) {
				}
				showViewWelcome();
				returnValue = true;
			} else {
				returnValue = super.onKeyUp(keyCode, event);
			}
		} else {
			returnValue = super.onKeyUp(keyCode, event);
		}
		return returnValue;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Handles the options menu. Items that need a loaded book check xs first and do nothing when
	 * it is empty. The method returns false in every branch except goto with no rows, which
	 * returns true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int menuitemid = item.getItemId();
		if (menuitemid == R.id.menu_id_tts_voice_data) {
			toggleVoiceDataMenuItem(item);
		} else if (menuitemid == R.id.menu_id_read_tts) {
			handleReadingFromMenu(firstVisibleItem);
		} else if (menuitemid == R.id.menu_id_create_index) {
			// Building the index needs mounted external storage. Otherwise only an explanation is
			// shown.
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.title_create_search_index);
				builder.setMessage(R.string.message_to_create_search_index_now_);
				builder.setPositiveButton(R.string.title_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intentIndexBuilder = new Intent(MainActivity.this, SearchIndexBuildActivity.class);
						startActivityForResult(intentIndexBuilder, requestCodeCreateIndexActivity);
					}
				});
				builder.setNegativeButton(R.string.title_cancel, null);
				builder.show();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.message_sd_card_is_unmounted_for_index_creation_process);
				builder.setNegativeButton(R.string.title_ok, null);
				builder.show();
			}
		} else if (menuitemid == R.id.menu_id_font_color) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.title_font_color));
			final String[] colors = new String[] { getString(R.string.font_color_default),
					getString(R.string.font_color_reverse) };
			builder.setItems(colors, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The choice is matched by its label, not by position, and is stored right
					// away before the list is rebuilt with the new row layout.
					if (colors[which].equalsIgnoreCase(getString(R.string.font_color_default))) {
						resourceId = R.layout.select_text;

						final SharedPreferences settings = getSharedPreferences(
								getString(R.string.preference_name), MODE_PRIVATE);
						final SharedPreferences.Editor editor = settings.edit();

						editor.putInt(PREF_RESOURCE_ID, resourceId);
						editor.commit();

						setViewMain();
					} else if (colors[which].equalsIgnoreCase(getString(R.string.font_color_reverse))) {

						resourceId = R.layout.select_text_revert;

						final SharedPreferences settings = getSharedPreferences(
								getString(R.string.preference_name), MODE_PRIVATE);
						final SharedPreferences.Editor editor = settings.edit();

						editor.putInt(PREF_RESOURCE_ID, resourceId);
						editor.commit();

						setViewMain();
					}

				}
			});
			builder.show();

		} else if (menuitemid == R.id.menu_id_home) {
			showViewWelcome();
		} else if (menuitemid == MENU_ID_WEBSITE) {
			Uri uri = Uri.parse(WEB_SITE_URL);
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
		} else if (menuitemid == R.id.menu_id_daily_reading) {
			Intent intentdaily = new Intent(MainActivity.this, DailyReadingActivity.class);
			intentdaily.putExtra(PREF_LIST_TEXT_SIZE, listTextSize);
			intentdaily.putExtra(PREF_RESOURCE_ID, resourceId);
			intentdaily.putExtra(IS_TTS_CHECK_OK, isTtsCheckOk);
			startActivityForResult(intentdaily, 1);
		} else if (menuitemid == R.id.menu_id_font_size) {
			final FontSizeDialog fontSizeDialog = new FontSizeDialog(this);
			fontSizeDialog.show();
		} else if (menuitemid == R.id.menu_id_set_auto_start_time) {
			showAutoStartTimeSettingDialog();
		} else if (menuitemid == R.id.menu_id_auto_start) {
			toggleAutoStartTomorrow(item);
		} else if (menuitemid == R.id.menu_id_toggle_nav_buttons) {
			toggleNavigateButton(item);
			// Rebuilt so that the buttons appear or disappear at once.
			setViewMain();
		} else if (menuitemid == R.id.menu_id_show_red_letters) {
			toggleRedLetter(item);
		} else if (menuitemid == R.id.menu_id_select_bookmark) {
			startActivityBookmark();
		} else if (menuitemid == R.id.menu_id_select_pref) {
			if (xs == null || xs.length <= 0) {
				return false;
			}
			showVersesPerPageDialog();
		} else if (menuitemid == MENU_ID_SELECT_HELP) {
			Intent intent = new Intent(this, HelpActivity.class);
			startActivity(intent);
		} else if (menuitemid == R.id.menu_id_select_query) {
			Intent intent = new Intent(this, SearchActivity.class);
			intent.putExtra(PREF_LIST_TEXT_SIZE, listTextSize);
			startActivityForResult(intent, 1);
		} else if (menuitemid == R.id.menu_id_select_old) {
			startActivitySelectOtBook();
		} else if (menuitemid == R.id.menu_id_select_new) {
			startActivitySelectNtBook();
		} else if (menuitemid == R.id.menu_id_favorites) {
			startActivityFavoriteList();
		} else if (menuitemid == R.id.menu_id_quick_locator) {
			if (xs == null || xs.length <= 0) {
				return false;
			}
			startActivityViewLocator();
		} else if (menuitemid == R.id.menu_id_select_goto) {
			if (xs == null || xs.length <= 0) {
				return true;
			}
			// The key selects the chapter-count table. Keys up to the old count index the old
			// table at keyInt-1, and later keys index the new table at keyInt-old-1. For example,
			// with 5 old volumes, key "07" reads the new table at index 1.
			int keyInt = Integer.parseInt(key);
			final Resources rss = getResources();
			int old_volumes_length = rss.getStringArray(R.array.old_volumes).length;
			if (keyInt <= old_volumes_length) {
				String chapterCount = rss.getStringArray(R.array.old_volumes_chapterCnt)[keyInt - 1];

				int lastChapter = Integer.parseInt(chapterCount);
				List<String> chapterList = new ArrayList<String>();
				for (int i = 1; i <= lastChapter; i++) {
					chapterList.add(i + "");
				}
				final String[] chapters = new String[chapterList.size()];
				chapterList.toArray(chapters);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setItems(chapters, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The 'which' argument contains the index position
						// of the selected item
						String chapter = chapters[which];
						firstVisibleItem = 0;
						// Jumps to verse 1 of the chosen chapter and rebuilds the page from there.
						setChapterIndex(chapter);
						setViewMain();
					}
				}).setTitle(rss.getString(R.string.title_goto) + " " + xs[0])
						.setNeutralButton(rss.getString(R.string.title_return), null).show();
				return false;
			} else {
				String chapterCount = rss.getStringArray(R.array.new_volumes_chapter_count)[keyInt - old_volumes_length - 1];

				int lastChapter = Integer.parseInt(chapterCount);
				List<String> chapterList = new ArrayList<String>();
				for (int i = 1; i <= lastChapter; i++) {
					chapterList.add(i + "");
				}
				final String[] chapters = new String[chapterList.size()];
				chapterList.toArray(chapters);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setItems(chapters, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The 'which' argument contains the index position
						// of the selected item
						String chapter = chapters[which];
						firstVisibleItem = 0;
						setChapterIndex(chapter);
						setViewMain();
					}
				}).setTitle(rss.getString(R.string.title_goto) + " " + xs[0])
						.setNeutralButton(rss.getString(R.string.title_return), null).show();
				return false;
			}
		}
		return false;
	}

	/**
	 * The title is set to the action that the next tap will take, then the flag is flipped and
	 * stored.
	 */
	private void toggleVoiceDataMenuItem(MenuItem item) {
		if (tts_data_download_disabled) {
			item.setTitle("Disable Voice Data Download");
		} else {
			item.setTitle("Enable Voice Data Download ");
		}
		tts_data_download_disabled = !tts_data_download_disabled;
		SharedPreferences settings = getSharedPreferences(getString(R.string.preference_name), MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(MainActivity.TTS_DATA_DOWNLOAD_DISABLED, tts_data_download_disabled);
		editor.commit();
	}

	/**
	 * Toggles reading. Without a passed speech check it only shows a toast.
	 */
	private void handleReadingFromMenu(int whereToStart) {
		if (isTtsCheckOk && !speaking) {
			Log.d("MainActivity", "starting reading");
			startReading(whereToStart);
		} else if (isTtsCheckOk && speaking) {
			Log.d("MainActivity", "stopping reading");
			stopReading();
		} else {
			Toast.makeText(getApplicationContext(), "TextToSpeech data is not ready, try install them next time", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * The start is a position in the adapter's content list: the pressed row from the context
	 * menu, or firstVisibleItem from the options menu.
	 */
	private void startReading(int whereToStart) {
		speaking = true;
		speakingIndex = whereToStart;
		myTTS.setOnUtteranceCompletedListener(this);
		speakCurrentVerse();
	}

	private void stopReading() {
		speakingIndex = 0;
		speaking = false;
		try {
			myTTS.stop();
		} catch (Exception e) {
			// do nothing
		}
	}

	/**
	 * Speaks the row at speakingIndex without its chapter:verse prefix; QUEUE_FLUSH replaces
	 * anything still queued. A row with no space is not spoken and is passed over as if it had
	 * completed.
	 */
	private void speakCurrentVerse() {
		ListView listview = MainActivity.this.findViewById(R.id.listcontents);
		if (listview != null) {
			BaseAdapterNew adapterNew = (BaseAdapterNew) listview.getAdapter();

			List<String> cl = adapterNew.getContentList();
			// unique utterance id so that completion callbacks are delivered
			@SuppressWarnings("deprecation")
			HashMap<String, String> dummyTTSParams = new HashMap<String, String>();
			dummyTTSParams.put(
					TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
					getString(R.string.title_acebible_version_name)
							+ String.valueOf(System.currentTimeMillis()));

			if (myTTS != null) {
				// The substring starts at the first space, so "1:2 def" is spoken as " def" and
				// the reference is not read out.
				int indexOf = cl.get(speakingIndex).indexOf(" ");
				if (indexOf > -1) {
					myTTS.speak(cl.get(speakingIndex).substring(indexOf), TextToSpeech.QUEUE_FLUSH, dummyTTSParams);
				} else {
					onUtteranceCompleted(null);
				}
			}
		}
	}

	/**
	 * Stores the flag and rebinds, which loads the red-letter map when the flag is on.
	 */
	private void toggleRedLetter(MenuItem item) {
		showRedLetter = !showRedLetter;
		SharedPreferences settings = getSharedPreferences(getString(R.string.preference_name), MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(PREF_SHOW_RED_LETTER, showRedLetter);
		editor.commit();
		setViewMain();
	}

	/**
	 * Passes the current book, page start, text size and row layout so the favorites screen can
	 * match this one. Its result comes back under requestCodeFavoriteActivity.
	 */
	private void startActivityFavoriteList() {
		Intent intent = new Intent(this, FavoriteActivity.class);
		intent.putExtra(PREF_KEY, key);
		intent.putExtra(PREF_CHAPTER_INDEX, chapterIndex);
		intent.putExtra(PREF_LIST_TEXT_SIZE, listTextSize);
		intent.putExtra(PREF_RESOURCE_ID, resourceId);
		startActivityForResult(intent, requestCodeFavoriteActivity);
	}

	private void startActivityViewLocator() {
		Intent intent = new Intent(this, QuickLocatorActivity.class);
		intent.putExtra(PREF_KEY, key);
		intent.putExtra(PREF_CHAPTER_INDEX, chapterIndex);

		intent.putExtra(PREF_LIST_TEXT_SIZE, listTextSize);

		// The whole row array travels in the intent, so the locator works on the same rows without
		// reading the asset again.
		intent.putExtra(PREF_XS, xs);
		intent.putExtra(PREF_RESOURCE_ID, resourceId);

		startActivityForResult(intent, requestCodeLocatorActivity);
	}

	private void startActivitySelectNtBook() {
		Intent intent = new Intent(this, SelectNtBookListActivity.class);
		startActivityForResult(intent, requestCodeNtListActivity);
	}

	private void startActivitySelectOtBook() {
		Intent intent = new Intent(this, SelectOtBookListActivity.class);
		startActivityForResult(intent, requestCodeOtListActivity);
	}

	/**
	 * Reading never continues in the background. Speech is stopped and settings are saved each
	 * time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		Log.d("MainActivity", "onpause");
		try {
			stopReading();
		} catch (Exception ex) {
		}
		try {
			saveSettings();
		} catch (Exception ex) {
		}
		super.onPause();
	}

	/**
	 * Runs the same voice-data check as onCreate when none is pending or passed, then calls the
	 * superclass onResume.
	 */
	protected void onResumeZZ() {
		Log.d("MainActivity", "onresume");
		if (!isTtsChecking && !isTtsCheckOk && isNetworkAvailable(getApplicationContext())) {
			isTtsChecking = true;
			// go data check activity
			Intent checkIntent = new Intent();
			checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
			startActivityForResult(checkIntent, REQ_TTS_STATUS_CHECK);
		}
		super.onResume();
	}

	/**
	 * Stores xs along with the settings, so that onCreate can restore the page without reading the
	 * asset again.
	 */
	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		bundle.putStringArray(PREF_XS, xs);
		bundle.putString(PREF_KEY, key);
		bundle.putInt(PREF_CHAPTER_INDEX, chapterIndex);
		bundle.putInt(FIRST_VISIBLE_ITEM, firstVisibleItem);
		bundle.putInt(PREF_AUTO_START_HOUR, auto_start_hour);
		bundle.putInt(PREF_AUTO_START_MINUTE, auto_start_minute);
		bundle.putBoolean(PREF_AUTO_START_TOMORROW, autoStartTomorrow);
		bundle.putBoolean(PREF_SHOW_BTN_PRE_NEXT, showBtnPreNext);
		bundle.putInt(PREF_PAGE_CHAPTERS_NUM, pageChaptersNum);
		bundle.putInt(PREF_LIST_TEXT_SIZE, listTextSize);
		bundle.putBoolean(PREF_SHOW_FAVORITE_ICON, showFavoriteIcon);
		bundle.putBoolean(PREF_SHOW_RED_LETTER, showRedLetter);
		bundle.putInt(PREF_RESOURCE_ID, resourceId);
		bundle.putBoolean(PREF_PAGE_WHOLE_CHAPTERS, wholeChapter);
		bundle.putBoolean(TTS_DATA_DOWNLOAD_DISABLED, tts_data_download_disabled);

		super.onSaveInstanceState(bundle);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Moves to verse 1 of the given chapter. Text that is not a number sends the page back to
	 * index 0.
	 */
	private void setChapterIndex(final String chapter) {
		try {
			int which = Integer.parseInt(chapter);
			setChapterSubIndex(which, 1);
		} catch (Exception err) {
			chapterIndex = 0;
		}

	}

	/**
	 * Finds the row whose prefix is exactly "chapter:subchapter" by binary search over xs, and
	 * moves chapterIndex there only on a match. Rows without a space or a colon sort before every
	 * reference, and chapters compare before verses. For example, looking for "3:1 " against "2:14
	 * x" gives 3-2=1, so the search continues to the right.
	 */
	private void setChapterSubIndex(int chapter, int subchapter) {
		Log.d(TAG, chapter + ":" + subchapter);
		String target = chapter + ":" + subchapter + " ";
		int tindex = Arrays.binarySearch(xs, target, new Comparator<String>() {
			@Override
			public int compare(String first, String second) {
				int i = 0;
				int firstIndex = first.indexOf(" ");
				if (firstIndex < 0) {
					i = -1;
				} else {

					int secondIndex = second.indexOf(" ");
					if (secondIndex < 0) {
						i = 1;
					} else {
						first = first.substring(0, firstIndex);
						int idx0 = first.indexOf(":");
						if (idx0 < 0) {
							i = -1;
						} else {
							second = second.substring(0, secondIndex);
							int idx1 = second.indexOf(":");

							if (idx1 < 0) {
								i = 1;
							} else {

								int firstchapter = Integer.parseInt(first.substring(0, idx0));
								int firstSubchapter = Integer.parseInt(first.substring(idx0 + 1));

								int secondchapter = Integer.parseInt(second.substring(0, idx1));
								int secondSubchapter = Integer.parseInt(second.substring(idx1 + 1));

								if (firstchapter == secondchapter) {
									i = firstSubchapter - secondSubchapter;
								} else {
									i = firstchapter - secondchapter;
								}
							}
						}
					}

				}
				return i;
			}
		});
		if (tindex > -1) {
			chapterIndex = tindex;
		}
	}

	/**
	 * Created on first use and closed in onDestroy.
	 */
	public FavoriteDataHelper getDatahelper() {
		if (datahelper == null) {
			datahelper = new FavoriteDataHelper(this);
		}
		return datahelper;
	}

	public void setDatahelper(FavoriteDataHelper datahelper) {
		this.datahelper = datahelper;
	}

	private void setPageChaptersNum(int npcn) {
		pageChaptersNum = npcn;
	}

	public void setShowBtnPreNext(boolean showBtnPreNext) {
		this.showBtnPreNext = showBtnPreNext;
	}

	/**
	 * Inflates the main layout again on every call, so the buttons and list are new views each
	 * time. The listeners must be attached again after updatePreNextButtons has looked the buttons
	 * up. It keeps the screen on and binds the current page.
	 */
	void setViewMain() {
		setContentView(R.layout.main);

		View mainLayout = this.findViewById(R.id.layout_main);
		if (mainLayout != null) {
			mainLayout.setKeepScreenOn(true);// keep the screen on
		}

		this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		bindChapterlistviewOrEmpty();
		configurationChanged = false;
		updatePreNextButtons();
		View.OnClickListener prelstn = new View.OnClickListener() {
			public void onClick(View v) {
				if (xs != null) {
					firstVisibleItem = 0;
					if (wholeChapter) {
						// Whole-chapter mode goes to verse 1 of the chapter before. For example,
						// header "5" leads to "4:1 ", and chapter 1 stays at 1.
						int chapter = Integer.parseInt(chapterCurrentHeader);
						if (chapter > 1) {
							chapter--;
						} else {
							chapter = 1;
						}
						setChapterIndex(chapter + "");
					} else {
						// Fixed mode steps back one page and clamps at 0. For example, with page
						// size 4, index 6 becomes 2 and index 2 becomes 0.
						chapterIndex = chapterIndex - getPrefPageChaptersNum();
						if (chapterIndex < 0) {
							chapterIndex = 0;
						}
					}
					bindChapterlistview();
				}
			}
		};
		btnPre.setOnClickListener(prelstn);

		View.OnClickListener nextlstn = new View.OnClickListener() {
			public void onClick(View v) {
				if (xs != null) {
					firstVisibleItem = 0;
					if (wholeChapter) {
						// Whole-chapter mode jumps to the row after the shown chapter. On the last
						// chapter the index stays put and the same page is rebuilt.
						if (chapterIndexEnd < xs.length) {
							chapterIndex = chapterIndexEnd;
						}
					} else {
						// Fixed mode steps forward one page, and a step past the end is undone.
						// For example, with 10 rows and page size 4, index 8 moves to 12, which is
						// too far, so it goes back to 8.
						chapterIndex = chapterIndex + getPrefPageChaptersNum();
						if (chapterIndex >= xs.length) {
							chapterIndex = chapterIndex - getPrefPageChaptersNum();
						}
					}
					bindChapterlistview();
				}
			}
		};
		btnNext.setOnClickListener(nextlstn);

		btnlocate = this.findViewById(R.id.btnlocate);

		View.OnClickListener locateOnclickListener = new Button.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (xs == null || xs.length <= 0) {
					return;
				}
				startActivityViewLocator();
			}
		};

		btnlocate.setOnClickListener(locateOnclickListener);
	}

	/**
	 * Stores the picked time in 24-hour form. It is persisted by saveSettings and used when
	 * onDestroy schedules the alarm.
	 */
	private void showAutoStartTimeSettingDialog() {
		TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				auto_start_hour = hourOfDay;
				auto_start_minute = minute;
			}

		};

		TimePickerDialog tpd = new TimePickerDialog(this, timeSetListener, auto_start_hour, auto_start_minute, true);
		tpd.show();
	}

	/**
	 * Sorts the clipboard entries by reference and writes them back, then lists every entry after
	 * the first as a row cut to 20 characters plus "...". Tapping a row removes it, and the dialog
	 * reopens with the shorter list. Share sends the clipboard text with the book name as subject,
	 * and clear empties it.
	 */
	private void showDialog4SelectToCopy(final ClipboardManager clipboard, final String value) {
		final String[] entries = clipboard.getText().toString().split("\\s\\s");
		Comparator<String> cp = new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				int returnValue = 0;
				try {
					int lhsIndex = lhs.indexOf(" ");
					int rhsIndex = rhs.indexOf(" ");

					if (lhsIndex > -1 && rhsIndex > -1) {
						lhs = lhs.substring(0, lhsIndex);
						rhs = rhs.substring(0, rhsIndex);

						String[] lhsFields = lhs.split(":");
						String[] rhsFields = rhs.split(":");
						if (lhsFields.length > 1 && rhsFields.length > 1) {
							// References are ordered by chapter*10000+verse. For example, "1:12"
							// gives 10012, which sorts after "1:3" at 10003. Entries without a
							// reference compare equal to everything.
							int lhsOrder = Integer.parseInt(lhsFields[0]) * 10000
									+ Integer.parseInt(lhsFields[1]);
							int rhsOrder = Integer.parseInt(rhsFields[0]) * 10000
									+ Integer.parseInt(rhsFields[1]);
							return lhsOrder - rhsOrder;
						}
					}

				} catch (Exception ex) {
					//ignore
				}
				return returnValue;
			}
		};
		Arrays.sort(entries, cp);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < entries.length; i++) {
			sb.append(entries[i] + "  ");
		}
		clipboard.setText(sb.toString().trim());
		// Entry 0 is taken to be the book name and is left out of the rows, so row i shows entry
		// i+1.
		final String[] rows = new String[entries.length - 1];

		for (int i = 0; i < rows.length; i++) {
			String versertext = entries[i + 1];
			if (versertext.length() > 20) {
				versertext = versertext.substring(0, 20) + "...";
			}
			rows[i] = versertext;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.title_clipboard_items));
		builder.setItems(rows, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// remove the selected item from the clipboard text

				StringBuilder sb = new StringBuilder();

				// The rebuilt text starts with xs[0], followed by every remaining entry except the
				// tapped one, joined by two spaces.
				sb.append(xs[0]).append("  ");
				for (int i = 0; i < rows.length; i++) {
					if (i != which) {
						sb.append(entries[i + 1]).append("  ");
					}
				}

				clipboard.setText(sb.toString().trim());
				showDialog4SelectToCopy(clipboard, value);
			}
		});
		builder.setNeutralButton(getString(R.string.title_ok), null);
		builder.setPositiveButton(getString(R.string.title_share), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent_share = new Intent(Intent.ACTION_SEND);
				intent_share.setType("text/plain");
				intent_share.putExtra(android.content.Intent.EXTRA_SUBJECT, value);
				intent_share.putExtra(android.content.Intent.EXTRA_TEXT, clipboard.getText().toString());
				startActivityForResult(Intent.createChooser(intent_share, getString(R.string.title_share)), 1);

			}
		});
		builder.setNegativeButton(getString(R.string.title_clear), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				clipboard.setText("");
			}
		});
		builder.show();
	}

	/**
	 * Offers the fixed page sizes plus whole chapter, with the current choice preselected. A page
	 * size outside the list preselects the first item, and whole-chapter mode always preselects
	 * the last. A choice is stored right away and the page is rebuilt.
	 */
	private void showVersesPerPageDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final String[] nums = new String[] { "4", "6", "8", "10", "12", "14", "20", "30",
				getString(R.string.whole_chapter) };

		int target = 0;
		int pcn = getPrefPageChaptersNum();
		switch (pcn) {
		case 4:
			target = 0;
			break;
		case 6:
			target = 1;
			break;
		case 8:
			target = 2;
			break;
		case 10:
			target = 3;
			break;
		case 12:
			target = 4;
			break;
		case 14:
			target = 5;
			break;
		case 20:
			target = 6;
			break;
		case 30:
			target = 7;
			break;
		default:
			break;
		}
		if (wholeChapter) {
			target = 8;
		}

		builder.setTitle(getResources().getString(R.string.title_verses_per_page)).setSingleChoiceItems(nums, target,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String choice = nums[which];
						if (choice.equalsIgnoreCase(getString(R.string.whole_chapter))) {
							final SharedPreferences settings = getSharedPreferences(
									getString(R.string.preference_name), MODE_PRIVATE);
							final SharedPreferences.Editor editor = settings.edit();
							editor.putBoolean(PREF_PAGE_WHOLE_CHAPTERS, true);
							editor.commit();
							wholeChapter = true;
							setViewMain();
						} else {
							int size = Integer.parseInt(choice);
							switch (size) {
							case 4:
							case 6:
							case 8:
							case 10:
							case 12:
							case 14:
							case 20:
							case 30:
								setPageChaptersNum(size);
								wholeChapter = false;
								final SharedPreferences settings = getSharedPreferences(
										getString(R.string.preference_name), MODE_PRIVATE);
								final SharedPreferences.Editor editor = settings.edit();
								editor.putInt(PREF_PAGE_CHAPTERS_NUM, pageChaptersNum);
								editor.putBoolean(PREF_PAGE_WHOLE_CHAPTERS, false);
								editor.commit();
								setViewMain();
								break;
							default:
								break;
							}
						}
					}
				}).setCancelable(true).setNeutralButton(getResources().getString(R.string.title_return), null).show();
	}

	/**
	 * Every layout change passes through here, which keeps inWelcomePage correct for the back key.
	 */
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		if (layoutResID == R.layout.welcome) {
			this.inWelcomePage = true;
		} else {
			this.inWelcomePage = false;
		}
		Log.d(TAG, "inWelcomePage : " + this.inWelcomePage);
	}

	/**
	 * Shows the welcome screen. A banner ad and a tip toast are added only when a network is
	 * available.
	 */
	private void showViewWelcome() {
		setContentView(R.layout.welcome);
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		bindWelcomeButtons();

		if (isNetworkAvailable(this)) {
			AdView adView = new AdView(this, AdSize.BANNER, MY_AD_UNIT_ID);
			// Initiate a generic request to load it with an ad
			AdRequest adRequest = new AdRequest();
			adView.loadAd(adRequest);

			LinearLayout page = findViewById(R.id.layout_welcome);
			LinearLayout layout = findViewById(R.id.ad_container);
			layout.addView(adView);
			page.invalidate();
			Toast.makeText(this, getString(R.string.msg_in_church_tip), Toast.LENGTH_LONG).show();
		}

	}

	private void startActivityBookmark() {
		Intent it = new Intent(MainActivity.this, MarkActivity.class);

		it.putExtra(PREF_LIST_TEXT_SIZE, listTextSize);
		startActivityForResult(it, 1);
	}

	/**
	 * The new value is not written to preferences here. It is saved on the next onPause or
	 * onDestroy.
	 */
	private void toggleAutoStartTomorrow(MenuItem item) {
		autoStartTomorrow = !autoStartTomorrow;
		if (autoStartTomorrow) {
			item.setChecked(true);
		} else {
			item.setChecked(false);
		}
	}

	/**
	 * Stores the new visibility at once. The caller rebuilds the view so that the change shows.
	 */
	private void toggleNavigateButton(MenuItem item) {
		setShowBtnPreNext(!isShowBtnPreNext());
		final SharedPreferences settings = getSharedPreferences(getString(R.string.preference_name), MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(MainActivity.PREF_SHOW_BTN_PRE_NEXT, showBtnPreNext);
		editor.commit();

	}

	/**
	 * Looks the three buttons up in the current layout and shows or hides them together. The
	 * button fields are reassigned on every call.
	 */
	private void updatePreNextButtons() {
		btnPre = MainActivity.this.findViewById(R.id.btnpre);
		btnNext = MainActivity.this.findViewById(R.id.btnnext);
		btnlocate = MainActivity.this.findViewById(R.id.btnlocate);
		if (showBtnPreNext) {
			btnPre.setVisibility(View.VISIBLE);
			btnNext.setVisibility(View.VISIBLE);
			btnlocate.setVisibility(View.VISIBLE);
		} else {
			btnPre.setVisibility(View.GONE);
			btnNext.setVisibility(View.GONE);
			btnlocate.setVisibility(View.GONE);
		}
	}

	/**
	 * When the engine starts, English is checked. An unsupported language or missing data clears
	 * isTtsCheckOk, which hides the read items. Speech is slowed to 0.8 times normal and the
	 * utterance listener is registered.
	 */
	@Override
	public void onInit(final int status) {
		if (status == TextToSpeech.SUCCESS) {
			final Locale loc = Locale.ENGLISH;
			int availability = myTTS.isLanguageAvailable(loc);
			switch (availability) {
			case TextToSpeech.LANG_NOT_SUPPORTED:
				Log.d("TTS_CHECK", "LANG_NOT_SUPPORTED");
				isTtsCheckOk = false;
				break;
			case TextToSpeech.LANG_MISSING_DATA:
				Log.d("TTS_CHECK", "LANG_MISSING_DATA");
				isTtsCheckOk = false;
				break;
			case TextToSpeech.LANG_AVAILABLE:
				Log.d("TTS_CHECK", "LANG_AVAILABLE");
				myTTS.setLanguage(loc);
				break;
			case TextToSpeech.LANG_COUNTRY_AVAILABLE:
				Log.d("TTS_CHECK", "LANG_COUNTRY_AVAILABLE");
				myTTS.setLanguage(loc);
				break;
			case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:
				Log.d("TTS_CHECK", "LANG_COUNTRY_VAR_AVAILABLE");
				myTTS.setLanguage(loc);
				break;
			default:
				isTtsCheckOk = false;
				break;
			}
			myTTS.setSpeechRate(0.8f);
			int settingresult = myTTS.setOnUtteranceCompletedListener(MainActivity.this);
			if (settingresult == TextToSpeech.ERROR) {
				Log.d("TTS_CHECK", "setting utterancelistener failed!");
			} else {
				Log.d("TTS_CHECK", "setting utterancelistener OK!");
			}

		} else if (status == TextToSpeech.ERROR) {
			Log.e("TTS_CHECK", "TextToSpeech.ERROR");
		}
	}

	/**
	 * Advances to the next row after each utterance and stops at the end of the list or once
	 * speaking is cleared. The engine calls back on its own thread, so the call is handed to the
	 * UI thread before the list and the reading state are touched.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onUtteranceCompleted(final String utteranceId) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onUtteranceCompleted(utteranceId);
				}
			});
			return;
		}
		Log.d("MainActivity", "onUtteranceCompleted");
		// The index moves on before the bounds check, so reaching the last row ends reading with
		// speakingIndex equal to the list size until stopReading resets it.
		speakingIndex++;
		Log.d("MainActivity", "speakingIndex : " + speakingIndex);
		final ListView listview = MainActivity.this.findViewById(R.id.listcontents);
		if (listview != null) {
			BaseAdapterNew adapterNew = (BaseAdapterNew) listview.getAdapter();
			List<String> cl = adapterNew.getContentList();
			if (speakingIndex < cl.size() && speaking) {
				speakCurrentVerse();
				Log.d("MainActivity", "reading continue ");

				// This code already runs on the UI thread, so runOnUiThread runs the selection
				// change right away, keeping the spoken row in view.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						listview.requestFocus();
						listview.setSelection(speakingIndex);
					}
				});

			} else {
				Log.d("MainActivity", "reading finished");
				if (myTTS != null) {
					// Clears the reading state, so the next read from a menu starts fresh.
					stopReading();
				}
			}
		} else {
			Log.d("MainActivity", "null listview");
		}
	}
}
