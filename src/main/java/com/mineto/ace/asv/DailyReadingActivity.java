/*
 * Shows one day of a yearly reading plan as a list of verses, a month calendar that marks the days
 * on record, and reads verses aloud. showContent4Date finds the day's line in the plan asset
 * picked by year % 3, turns its book name into a numeric key and loads that book's text asset. It
 * then keeps the whole book, one chapter or a range, and hands the rows to bindChapterlistview.
 * Each shown day is stored through dbHelper, and showCalendar draws those days with a check mark.
 * Context menus copy, share, bookmark or mark days, and speakCurrentVerse and onUtteranceCompleted
 * step through the rows one utterance at a time.
 */
package com.mineto.ace.asv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.ClipboardManager;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mineto.ace.asv.daily.AdapterCelendar;
import com.mineto.ace.asv.daily.Dailymarker;
import com.mineto.ace.asv.daily.DataHelperDaily;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The fields speaking, speakingIndex, key, now and viewid are shared by the view builders, the
 * menu handlers and the speech callbacks, so they must all change on the UI thread.
 */
public class DailyReadingActivity extends Activity implements TextToSpeech.OnInitListener,TextToSpeech.OnUtteranceCompletedListener{
	/**
	 * Stores Dailymarker rows that hold a year, a 1-based month and a day. It is created in
	 * onCreate before the first showContent4Date and closed in onDestroy.
	 */
	DataHelperDaily dbHelper ;
	
	private static final String TAG = "DailyReadingActivity";
	/**
	 * Two spaces separate verses, both in the book assets and in the clipboard collection.
	 * VERSE_SEPARATOR_REGEX splits on any two whitespace characters, so "\n\n" also splits.
	 */
	public static final String VERSE_SEPERATOR = "  ";
	private int textsize;
	private int resourceId;
	public List<String> xs;
	/**
	 * 1-based position of the current book in old_volumes followed by new_volumes. Zero-padded to
	 * two digits, it is also the name of the book's text asset, so key 5 gives "05.txt".
	 */
	public int key;
	/**
	 * Item ids for the context menus: 51 to 53 belong to the calendar grid, and the rest belong to
	 * the verse list.
	 */
	public static final int CCM_CONTENT_COPY_ALL = 103;
	public static final int CCM_BookMark_ADD = 100;
	public static final int CCM_CONTENT_COPY = 102;
	public static final int CCM_EMAIL = 104;
	public static final int CCM_SMS = 101;
	public static final int CCM_SHARE = 125;
	public static final int CCM_CALENDAR_MARK_READ= 52;
	public static final int CCM_CALENDAR_MARK_UNREAD= 53;
	public static final int	CCM_CALENDAR_READ = 51;
	/**
	 * REQ_TTS_STATUS_CHECK tags the voice data check that onCreate starts; onActivityResult reads
	 * its result.
	 */
	public static final int REQ_TTS_STATUS_CHECK = 111;
	public static final int REQ_TTS_INSTALL_TTS = 112;
	/**
	 * The date being shown. showContent4Date stores the Calendar it receives, and the button
	 * listeners change that same object in place.
	 */
	private Calendar now;
	/**
	 * Holds R.layout.calendar or R.layout.daily, matching the last setContentView, and tells
	 * onCreateContextMenu which menu to build.
	 */
	private int viewid;
	/**
	 * Key of the book whose text sits in content. The value -1 matches no book, so the first shown
	 * day always loads its asset.
	 */
	private int savekey = -1;
	public static final String VERSE_SEPARATOR_REGEX = "\\s\\s";
	private TextToSpeech myTTS;
	/**
	 * Index into the adapter's list of the row being spoken. It is reset by stopReading and
	 * onActivityResult, and it moves forward in onUtteranceCompleted.
	 */
	private int speakingIndex;
	private boolean speaking = false;
	public static final  int CCM_READ = 128;
	private boolean tts_data_download_disabled = false;
	/**
	 * True only after the voice data check passes; onInit clears it when English is missing or
	 * unsupported. handleReadingFromMenu and the CCM_READ menu item are both gated on it.
	 */
	private boolean isTtsCheckOk = false;
	/**
	 * Set while the ACTION_CHECK_TTS_DATA activity is out, so that onCreate does not start a
	 * second check.
	 */
	private boolean isTtsChecking = false;
	/**
	 * whether the TTS check of the parent activity succeeded, passed in by the starting intent
	 */
	private boolean parentIsTtsCheckOk;
	/**
	 * Year, 0-based month and day currently set in the calendar's DatePicker. The picker listener
	 * compares against them to find what changed, and calendar cell menus combine them with the
	 * cell's day number.
	 */
	private int datepicker_year_ori;
	private int datepicker_month_ori;
	private int datepicker_day_ori;
	/**
	 * Set by onConfigurationChanged so that the following bindChapterlistview keeps a running
	 * read-aloud going instead of stopping it.
	 */
	private boolean configurationChanged = false;


	/**
	 * Creates the engine with this activity as its init listener, and asks for US English when the
	 * default locale's language is not English.
	 */
	private void initTTS() {
		myTTS = new TextToSpeech(this, this);
		Locale locale = Locale.getDefault();
        if (!locale.getLanguage().equalsIgnoreCase("en"))
            myTTS.setLanguage(Locale.US);
	}
	
	/**
	 * Any returning activity resets speakingIndex, including the bookmark, mail, SMS and share
	 * activities. Only the TTS check result changes the flags below.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		speakingIndex = 0;
        if (requestCode == REQ_TTS_STATUS_CHECK) {
            switch (resultCode) {
                case TextToSpeech.Engine.CHECK_VOICE_DATA_PASS:
                	isTtsCheckOk = true;
                	// The engine is created only after the data check passes; onInit then picks
                	// the language and registers the utterance listener.
                	this.myTTS =new TextToSpeech(this, this);
                	isTtsChecking = false;
                    break;
                case TextToSpeech.Engine.CHECK_VOICE_DATA_BAD_DATA:
                case TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_DATA:
                case TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_VOLUME:
                	isTtsCheckOk = false;
                	isTtsChecking = false;
                    break;
                case TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL:
                	Log.v(TAG, "TTS engine checked fail");
                	isTtsCheckOk = false;
                	isTtsChecking = false;
                    break;
                default:
                	Log.e(TAG, "TTS  unavailable!");
                	isTtsCheckOk = false;
                	isTtsChecking = false;
                    break;
            }
            	
         }
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Builds a new adapter holding the rows, the text size and the row layout for each call. After
	 * any call other than the first one following a configuration change, reading stops and
	 * speakingIndex goes back to 0, because the rows being spoken are replaced.
	 */
	private void bindChapterlistview(String title,List<String> xs) {
		setTitle(title);
		final ListView listview = findViewById(R.id.listdailycontents);
		final BaseAdapterNew baseAdapterNew = new BaseAdapterNew(this); 
		// The flag is used up here, so a second bind for the same day stops reading.
		if(configurationChanged){
			configurationChanged = false;
		}else{
			speaking = false;
			speakingIndex = 0;
			try {
				stopReading();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		baseAdapterNew.setContentList(xs);
		baseAdapterNew.setTextsize(textsize);
		baseAdapterNew.setResourceId(resourceId);
		listview.setAdapter(baseAdapterNew);
		listview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listview.setSelection(0);
		listview.requestFocus();
		registerForContextMenu(listview);
	}
	/**
	 * Text of the book named by savekey, cached across days so the same book asset is not read
	 * again.
	 */
	private String content;
	/**
	 * reads the asset file "key.txt" and joins its lines
	 * @param key name of the asset file without extension
	 * @return the joined content
	 */
	private String getFileContentForFileKey(String key) {
		// Lines are appended with nothing between them, so verse boundaries come only from the
		// two-space separators inside the text. An IOException ends reading and returns whatever
		// was collected up to that point.
		StringBuilder linesb = new StringBuilder(10240);
		BufferedReader br = null;
		try {
			InputStream is = getAssets().open(key + ".txt");
			InputStreamReader isr = new InputStreamReader(is,
					getResources().getString(R.string.encoding));
			br = new BufferedReader(isr,10240);
			String line = null;
			while ((line=br.readLine()) != null) {
				linesb.append(line);
			}
		} catch (IOException e) {
		} finally {
			try {
				br.close();
			} catch (IOException e) {
			}
		}
		String result = linesb.toString();
		linesb.setLength(0);
		return result;

	}
	
	/**
	 * The daily view of now is rebuilt even if the calendar was showing. The flag keeps speech
	 * running across the rebuild.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		configurationChanged = true;
		showContent4Date(now);
	}
	/**
	 * Speaks the row at speakingIndex of the current adapter. For "3:16 For God ...", the engine
	 * gets " For God ...", starting at the space.
	 */
	private void speakCurrentVerse(){
		final ListView listview = findViewById(R.id.listdailycontents);
		if(listview != null){
			BaseAdapterNew adapterNew=(BaseAdapterNew) listview.getAdapter();
			List<String> cl = adapterNew.getContentList();
			HashMap<String, String> dummyTTSParams = new HashMap<String, String>();
			// this is needed to receive OnUtteranceCompleted calls from
			// TextToSpeech object

			dummyTTSParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, getString(R.string.message_KEY_PARAM_UTTERANCE_ID)
					+ System.currentTimeMillis());
			if(myTTS != null){
				// Only the text after the first space is spoken, skipping the reference. A row
				// without a space is not spoken and is passed over as if it had completed.
				int indexOf = cl.get(speakingIndex).indexOf(" ");
				if(indexOf >-1){
					// QUEUE_FLUSH drops anything still queued.
					myTTS.speak(cl.get(speakingIndex)
							.substring(indexOf), TextToSpeech.QUEUE_FLUSH,
							dummyTTSParams);
				}else{
					onUtteranceCompleted(null);
				}
			}
			
		}
	}
	/**
	 * Acts as a toggle: it starts at the pressed row when idle, stops when speaking, and only
	 * shows a toast while the check has not passed.
	 */
	private void handleReadingFromMenu(int whereToStart) {
		if(isTtsCheckOk && !speaking){
			startReading(whereToStart);
		}else if(isTtsCheckOk && speaking){
			stopReading();
		}else{
			Toast.makeText(getApplicationContext(), "TextToSpeech is not ready, try next time",Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * myTTS is still null until the voice check passes; calling stop then throws, and the catch
	 * absorbs it.
	 */
	private void stopReading() {
		speakingIndex = 0;
		speaking = false;
		try {
			myTTS.stop();
		} catch (Exception e) {
		}
	}

	/**
	 * The listener is registered again before the first verse so that each completion chains into
	 * the next row.
	 */
	private void startReading(int whereToStart) {
		speaking = true;
		this.speakingIndex = whereToStart;
		myTTS.setOnUtteranceCompletedListener(this);
		this.speakCurrentVerse();
	}
	/**
	 * Calendar ids act on a grid cell's day within the picker's year and month. Verse ids act on
	 * the pressed row, split into its reference and its text.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int id = item.getItemId();
		if (id == CCM_CALENDAR_MARK_READ || id == CCM_CALENDAR_MARK_UNREAD || id == CCM_CALENDAR_READ ) {
			// Month is 0-based here, as in Calendar.
			int year = datepicker_year_ori;
			int month = datepicker_month_ori;
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			TextView targetView = (TextView) info.targetView;
			String tint = targetView.getText().toString();
			// Leading blank cells before day 1 carry no day and are ignored.
			if(tint == null || tint.trim().equals("")){
				return true;
			}
			DatePicker pickerM = findViewById(R.id.daily_calendar_month);
			int day = Integer.parseInt(tint);
			Dailymarker dailymarker = new Dailymarker();
			java.util.Calendar cal = Calendar.getInstance();
			cal.set(java.util.Calendar.YEAR, year);
			cal.set(java.util.Calendar.MONTH, month);
			cal.set(java.util.Calendar.DAY_OF_MONTH, day);
			switch (id) {
			case CCM_CALENDAR_READ:
				this.showContent4Date(cal);
				break;
			case CCM_CALENDAR_MARK_READ:
				dailymarker.setDyear(year);
				// Markers store 1-based months, so a picker month of 0 is saved as 1.
				dailymarker.setDmonth(month + 1);
				dailymarker.setDday(day);
				dbHelper.insertOrUpdateTask(dailymarker);
				// The calendar is redrawn for the same month with the picker's day kept, so the
				// new or removed check mark shows up.
				cal.set(java.util.Calendar.DAY_OF_MONTH, pickerM.getDayOfMonth());
				this.showCalendar(cal);
				break;
			case CCM_CALENDAR_MARK_UNREAD:
				dailymarker.setDyear(year);
				dailymarker.setDmonth(month + 1);
				dailymarker.setDday(day);
				dbHelper.delete(dailymarker);
				cal.set(java.util.Calendar.DAY_OF_MONTH, pickerM.getDayOfMonth());
				this.showCalendar(cal);
				break;

			default:
				break;
			}
		}else if(id == CCM_BookMark_ADD || id == CCM_CONTENT_COPY ||id == CCM_CONTENT_COPY_ALL||id == CCM_EMAIL||id == CCM_SMS||id == CCM_SHARE||id == CCM_READ){
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			int position = info.position;
			TextView targetView = (TextView) info.targetView;
			if(targetView == null){
				return true;
			}
			CharSequence targetText = targetView.getText();
			if(targetText == null){
				return true;
			}
			// target text
			String text = targetText.toString();
			// The split is at the first space. With no space, Math.max gives 0, so the reference
			// is empty and the whole row becomes verseContent. For example, "3:16 For God" gives
			// "3:16" and "For God".
			int splitIndex = Math.max(text.indexOf(" "), 0);
			String chapterAndSubChapter = text.substring(0, splitIndex).trim();
			String verseContent = text.substring(splitIndex).trim();
			// book name
			String book = null;
			// Keys 1 to N fall in old_volumes and N+1 onward in new_volumes. With N old entries,
			// key N+1 maps to new_volumes[0].
			int old_volumes_length = getResources().getStringArray(R.array.old_volumes).length;
			if(key > old_volumes_length){
				book = getResources().getStringArray(R.array.new_volumes)[key - old_volumes_length-1];
			}else{
				book = getResources().getStringArray(R.array.old_volumes)[key - 1];
			}
			switch (item.getItemId()) {
			case CCM_BookMark_ADD:
				try {
					// Rows whose reference has no colon, such as the rest message, cannot be
					// bookmarked.
					if (chapterAndSubChapter.indexOf(":") < 0) {
						Toast.makeText(this, getString(R.string.msg_no_bookmark_here), Toast.LENGTH_SHORT).show();
						return false;
					}
					Intent it = new Intent(this, MarkActivity.class);
					it.putExtra("text", text);
					it.putExtra("volume", book);
					// Pads the key to two digits, the same way the asset file names are formed.
					it.putExtra("volumekey", (key > 9 ? "" : "0") + key);
					it.putExtra("listTextSize", textsize);
					startActivityForResult(it, 1);
					return true;
				} catch (Exception e11) {
					return true;
				}
			case CCM_CONTENT_COPY:
				final ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				// The clipboard collects verses across copies. It starts as book + separator +
				// verse, and later verses are appended unless their chapter:verse reference
				// already heads an entry of the clipboard.
				CharSequence ori = clipboard.getText();
				String content = null;
				if( ori == null || ori.toString().trim().equals("")){
					content = book+VERSE_SEPERATOR+text.trim();
					clipboard.setText(content);
				}else{
					content = ori.toString();
					if(content.trim().equalsIgnoreCase("")){
						clipboard.setText(book+VERSE_SEPERATOR+text.trim());
					}else{
						// Since entries are joined by two spaces, an already copied verse shows up
						// as separator, reference and space. For example, if "Book  3:16 For God"
						// is on the clipboard, copying 3:16 again leaves it unchanged.
						if(content.indexOf(VERSE_SEPERATOR+chapterAndSubChapter+" ") > -1){
						}else{
							clipboard.setText(content.trim()+VERSE_SEPERATOR+text.trim());
						}
					}
				}
				// The dialog also sorts the clipboard text and writes it back.
				showDialog4SelectToCopy(clipboard, book);
				break;
			case CCM_EMAIL:
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("plain/text");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "" });
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, book + " "+chapterAndSubChapter);
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, verseContent);
				// The second setType replaces "plain/text", so the chooser filters on
				// "message/rfc822".
				emailIntent.setType("message/rfc822");
				startActivityForResult(Intent.createChooser(emailIntent, getResources().getString(R.string.ccm_email)), 1);
				break;
			case CCM_SMS:
				Intent intent;
				try {
					intent = new Intent(Intent.ACTION_VIEW);
					intent.putExtra("sms_body", book + " " + text);
					intent.setType("vnd.android-dir/mms-sms");
					startActivityForResult(intent, 1);
					return true;
				} catch (Exception e) {
					return true;
				}
			case CCM_SHARE:
				Intent intent_share = new Intent(Intent.ACTION_SEND);
				intent_share.setType("text/plain");
				intent_share.putExtra(android.content.Intent.EXTRA_SUBJECT, book + " "+chapterAndSubChapter);
				intent_share.putExtra(android.content.Intent.EXTRA_TEXT, verseContent);
				startActivityForResult(Intent.createChooser(intent_share, "Share"), 1);
				break;
			case CCM_READ:
				// Reading starts at the pressed row and then continues down the list.
				handleReadingFromMenu(position);
				break;
			default:
				break;
			}
		}
		// Cases that end with break also fall through to the superclass.
		return super.onContextItemSelected(item);
	}
	/**
	 * Reading stops and goes back to the first row whenever the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		Log.d(TAG, "onpause");
		try {
			stopReading();
		} catch (Exception e) {
		}
		super.onPause();
	}
	/**
	 * sorts the verses in the clipboard and shows them in a dialog to remove, share or clear them
	 * @param clipboard the clipboard holding the copied verses
	 * @param book the book name put in front of the verses
	 */
	private void showDialog4SelectToCopy(final ClipboardManager clipboard,final String book) {
		// string holds the clipboard text as it was before sorting, and the Share button sends
		// exactly that text.
		final String string = clipboard.getText().toString().trim();
		final String [] entries = string.split(VERSE_SEPARATOR_REGEX);
		// Entries whose text before the first space splits on ':' into two numbers are ordered by
		// chapter and then verse. All other entries, such as the book name, compare as equal to
		// everything.
		Comparator<String> cp = new Comparator<String>(){
			@Override
			public int compare(String lhs, String rhs) {
				int i=0;
				try {
					int lhschapterIndex = lhs.indexOf(" ");
					int rhschapterIndex = rhs.indexOf(" ");
					if(lhschapterIndex > -1 && rhschapterIndex > -1){
						String lhsChapterStr = lhs.substring(0, lhschapterIndex);
						String rhsChapterStr = rhs.substring(0, rhschapterIndex);
						String [] lhschapterAndSubChapter = lhsChapterStr.split(":");
						String [] rhschapterAndSubChapter = rhsChapterStr.split(":");
						if(lhschapterAndSubChapter.length > 1 && rhschapterAndSubChapter.length > 1){
							// For example, "3:16 ..." against "3:5 ..." gives 30016 - 30005 = 11,
							// so 3:5 sorts first. Multiplying the chapter by 10000 keeps verse
							// numbers below 10000 from crossing into the next chapter.
							i = Integer.parseInt(lhschapterAndSubChapter[0])*10000 + Integer.parseInt(lhschapterAndSubChapter[1]) - (Integer.parseInt(rhschapterAndSubChapter[0])*10000 + Integer.parseInt(rhschapterAndSubChapter[1]));
						}
					}
				} catch (Exception e) {
				}
				return i;
			}};
		// Blank entries are then dropped and the rest are rejoined with the separator.
		Arrays.sort(entries, cp);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < entries.length; i++) {
			if(entries[i] != null && !entries[i].trim().equals("")){
				sb.append(entries[i]).append(VERSE_SEPERATOR);
			}
		}
		// rows below leaves out entries[0], which is taken to be the book name.
		clipboard.setText(sb.toString().trim());
		// rows[i] corresponds to entries[i + 1]. Each item is cut to 20 characters plus "...".
		final String [] rows = new String[entries.length-1];
		for (int i = 0; i < rows.length; i++) {
			String versertext = entries[i+1];
			if(versertext.length()>20){
				versertext = versertext.substring(0, 20)+"...";
			}
			rows[i] = versertext;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_clipboard_content_click_item_to_remove);
		// Tapping an item rebuilds the clipboard as the book plus every other entry, then opens
		// the dialog again so the user can keep removing entries.
		builder.setItems(rows, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		        StringBuilder sb = new StringBuilder();
		        sb.append(book).append(VERSE_SEPERATOR);
		        for (int i = 0; i < rows.length; i++) {
		        	if(i != which){
		        		sb.append(entries[i+1]).append(VERSE_SEPERATOR);
		        	}
				}
		        clipboard.setText(sb.toString().trim());
				showDialog4SelectToCopy(clipboard, book);
		    }
		});
		builder.setNeutralButton(getString(R.string.title_ok), null);
		// Neutral OK only closes the dialog. Share sends the book as subject, and Clear empties
		// the clipboard.
		builder.setPositiveButton(R.string.title_share, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent_share = new Intent(Intent.ACTION_SEND);
				intent_share.setType("text/plain");
				intent_share.putExtra(android.content.Intent.EXTRA_SUBJECT,book);
				intent_share.putExtra(android.content.Intent.EXTRA_TEXT, string);
				startActivityForResult(Intent.createChooser(intent_share, getString(R.string.title_share)), 1);
			}
		});
		builder.setNegativeButton(getString(R.string.title_clear),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				clipboard.setText("");
			}
		});
		builder.show();
	}
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The clipboard is emptied first, so copied verses collect only within this screen's
		// lifetime.
		super.onCreate(savedInstanceState);
		((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setText("");
		setContentView(R.layout.daily);
		
		// Keeps the screen on while the user reads or listens.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  
		Intent intent = this.getIntent();
		parentIsTtsCheckOk  = false;
		if (intent != null) {
			TextAppearanceSpan textappearancespan = new TextAppearanceSpan(
					DailyReadingActivity.this, android.R.style.TextAppearance_Large);
			int largeTextSize = textappearancespan.getTextSize();
			// Without the extra, the text size defaults to the platform Large text appearance
			// size.
			textsize = intent.getIntExtra("listTextSize", largeTextSize);
			resourceId = intent.getIntExtra("listview_resource_id", R.layout.select_text);
			// Only the two known row layouts are accepted; any other id falls back to select_text.
			if(resourceId != R.layout.select_text && resourceId != R.layout.select_text_revert){
				resourceId = R.layout.select_text;
			}
			parentIsTtsCheckOk = intent.getBooleanExtra("isTtsCheckOk", false);
		}
		
		SharedPreferences sp = getSharedPreferences(getString(R.string.preference_name), MODE_PRIVATE);
		tts_data_download_disabled = sp.getBoolean("ttsDataDownloadDisabled", false);
		now = java.util.Calendar.getInstance();
		dbHelper = new DataHelperDaily(this);
		// Showing today records today as well, through showContent4Date.
		showContent4Date(now);
		// The voice data check starts only if the parent reported its own check as passed, no
		// check is running, none has passed yet, and the network is available.
		if(parentIsTtsCheckOk && !isTtsChecking && !isTtsCheckOk && MainActivity.isNetworkAvailable(getApplicationContext()) ){
			isTtsChecking = true;
			Intent checkIntent = new Intent();
			checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
			startActivityForResult(checkIntent, REQ_TTS_STATUS_CHECK);
		}
	}
	
	/**
	 * The menu depends on viewid: day cells get open and mark items, and verse rows get bookmark,
	 * copy, share and, when TTS is ready, read or stop.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		final boolean  isNetworkAvailable;
		// As in onContextItemSelected, blank cells get no menu.
		if (viewid == R.layout.calendar) {
			AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
			TextView t2 = (TextView) cmi.targetView;
			String tint = t2.getText().toString();
			if(tint == null || tint.trim().equals("")){
				return;
			}
			int year = datepicker_year_ori;
			int month = datepicker_month_ori;
			int day = Integer.parseInt(tint);
			Calendar cal = java.util.Calendar.getInstance();
			cal.set(java.util.Calendar.YEAR, year);
			cal.set(java.util.Calendar.MONTH, month);
			cal.set(java.util.Calendar.DAY_OF_MONTH, day);
			// The header shows the cell's date, for example "2024 Mar 05" in an English locale.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy MMM dd");
			menu.setHeaderTitle(sdf.format(cal.getTime()));
			menu.add(0, CCM_CALENDAR_READ, 0, getResources().getString(R.string.ccm_daily_open));
			menu.add(0, CCM_CALENDAR_MARK_READ, 0, getResources().getString(R.string.ccm_mark_read));
			menu.add(0, CCM_CALENDAR_MARK_UNREAD, 0, getResources().getString(R.string.ccm_mark_unread));
			
		} else if (viewid == R.layout.daily) {
			super.onCreateContextMenu(menu, v, menuInfo);
			// key stays 0 until a day with a plan line is shown; the rest message's rows have no book.
			if (key < 1) {
				return;
			}
			ArrayList<String> booknames = new ArrayList<String>();
			booknames.addAll(Arrays.asList(getResources().getStringArray(R.array.old_volumes)));
			booknames.addAll(Arrays.asList(getResources().getStringArray(R.array.new_volumes)));
			String bookname = booknames.get(key - 1);
			AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
			TextView t2 = (TextView) cmi.targetView;
			String verse = t2.getText().toString();
			menu.setHeaderTitle(bookname + " " + verse.substring(0, Math.max(verse.trim().indexOf(" "), 0)));
			menu.add(0, CCM_BookMark_ADD, 2, getResources().getString(R.string.ccm_bookmark)).setIcon(R.drawable.bookmark);
			menu.add(0, CCM_CONTENT_COPY, 3, getResources().getString(R.string.ccm_copy));
			menu.add(0, CCM_SHARE, 4, R.string.title_share);

			// The read item appears only after a passed check. Its title follows speaking, and it
			// is disabled when there is no network.
			if(isTtsCheckOk){
				isNetworkAvailable = MainActivity.isNetworkAvailable(getBaseContext());
				if(isNetworkAvailable && !speaking){
					menu.add(0, CCM_READ, 0, R.string.title_read);
				}else if(isNetworkAvailable && speaking){
					menu.add(0, CCM_READ, 0, R.string.title_stop_reading);
				}else{
					menu.add(0, CCM_READ, 0, R.string.title_read_network_unavailable_).setEnabled(false);
				}
			}
			
			
		}
	}
	/**
	 * The engine is stopped and shut down, each step guarded separately, and then dropped.
	 */
	@Override
	protected void onDestroy() {
		dbHelper.close();
		if(myTTS != null){
			try {
				myTTS.stop();
			} catch (Exception e) {}
			try {
				myTTS.shutdown();
			} catch (Exception e) {}
			myTTS = null;
		}
		super.onDestroy();
	}
	/**
	 * @param casx reading plan entry, the first element is the book name
	 * @param key start value of the key
	 * @param volumes list of the book names
	 * @return the key plus the position of the book in the list
	 */
	private int searchKey(String[] casx, int key, List<String> volumes) {
		// Counts the entries before the first case-insensitive match with casx[0]. Because callers
		// put a "title" placeholder at index 0, the first book gets 1. For example, with ["title",
		// A, B] and "B", the result is 2. With no match, the result is key plus the list size.
		for (String volume : volumes) {
			if (volume.trim().equalsIgnoreCase(casx[0].trim())) {
				break;
			}
			key++;
		}
		return key;
	}
	/**
	 * Switches to the calendar layout for the month of calendar, fills the grid, and wires the
	 * month picker and the return button.
	 */
	void showCalendar(Calendar calendar) {
		setContentView(R.layout.calendar);
		viewid = R.layout.calendar;
		final GridView gridv = findViewById(R.id.diaryGlobalUi_gridView_calendar_month);
		AdapterCelendar ban = new AdapterCelendar(this);
		final Dailymarker dailymarker = new Dailymarker();

		dailymarker.setDyear(calendar.get(java.util.Calendar.YEAR));
		dailymarker.setDmonth(calendar.get(java.util.Calendar.MONTH) + 1);
		dailymarker.setDday(calendar.get(java.util.Calendar.DAY_OF_MONTH));
		List<String> contents = new ArrayList<String>();
		Map<String,String> umap = new HashMap<String,String>();
		// The day of each marker returned for this marker is collected in umap, and those cells
		// get "  √".
		List<Dailymarker> markers = dbHelper.getList4ExampleYearMonth(dailymarker);
		for (Dailymarker marker : markers) {
			int dd = marker.getDday();
			umap.put(dd+"", dd+"");
		}
		// Days are set from 1 upward until the month changes. For February in a non-leap year, day
		// 29 rolls into March and the loop stops after 28 cells.
		java.util.Calendar dd = (java.util.Calendar) calendar.clone();
		for (int i = 1; i < 32; i++) {
			dd.set(java.util.Calendar.DAY_OF_MONTH, i);
			if(dd.get(java.util.Calendar.MONTH) != calendar.get(java.util.Calendar.MONTH)){
				break;// only display the days of this month
			}
			if(umap.containsKey(i + "")){
				contents.add(i + "  √");
			}else{
				contents.add(i + "");
				
			}
		}
		Calendar firstDay = (java.util.Calendar) calendar.clone();
		firstDay.set(java.util.Calendar.DAY_OF_MONTH, 1);
		final  int dayofweek = firstDay.get(java.util.Calendar.DAY_OF_WEEK);
		int emptycellscount_xx = 0;
		// dayofweek - 1 blank cells go in front, with Calendar.SUNDAY being 1. A month that starts
		// on Wednesday (4) gets three blanks.
		for (int i = 1; i < dayofweek; i++) {
			contents.add(0, "");
			emptycellscount_xx++;
		}
		final int emptycellscount = emptycellscount_xx;
		ban.setContentList(contents);
		gridv.setAdapter(ban);
		registerForContextMenu(gridv);
		

		Button brtn=findViewById(R.id.btnDailyCalRtn);
		final DatePicker dp = findViewById(R.id.daily_calendar_month);

		// A change of year or month redraws the whole calendar for the new month. A day-only
		// change just moves the grid selection, so with 3 blanks, day 10 selects cell 12.
		DatePicker. OnDateChangedListener onDateChangedListener = new DatePicker.OnDateChangedListener() {				
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				if(year != (datepicker_year_ori)){
					datepicker_year_ori = year;
					Calendar newcal = Calendar.getInstance();
					newcal.set(java.util.Calendar.YEAR, year);
					newcal.set(java.util.Calendar.MONTH, monthOfYear);
					newcal.set(java.util.Calendar.DAY_OF_MONTH, dayOfMonth);
					showCalendar(newcal);
				}else {
					if(monthOfYear != datepicker_month_ori){
						datepicker_month_ori = monthOfYear;
						Calendar newcal = Calendar.getInstance();
						newcal.set(java.util.Calendar.YEAR, year);
						newcal.set(java.util.Calendar.MONTH, monthOfYear);
						newcal.set(java.util.Calendar.DAY_OF_MONTH, dayOfMonth);
						showCalendar(newcal);
					}else{
						if(dayOfMonth!= datepicker_day_ori){
							datepicker_day_ori = dayOfMonth;
							gridv.setSelection(emptycellscount + dayOfMonth - 1);
						}
					}
				}
			}
		};
		
		// The fields are set before init so that the listener compares against the date being
		// drawn, with the month converted back to 0-based.
		datepicker_year_ori = dailymarker.getDyear();
		datepicker_month_ori= dailymarker.getDmonth() - 1;
		datepicker_day_ori= dailymarker.getDday();
		dp.init(datepicker_year_ori,datepicker_month_ori,datepicker_day_ori, onDateChangedListener );

		brtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Returns to the daily view for the date this calendar was opened with.
				showContent4Date(calendar);
			}
		});
		gridv.setClickable(false);
		gridv.requestFocus();
	
		// The shown day is selected, offset by the leading blanks.
		gridv.setSelection(calendar.get(java.util.Calendar.DAY_OF_MONTH) - 1 + emptycellscount);

	}

	/**
	 * Rebuilds the daily layout for date, records the date, wires the navigation buttons, and
	 * binds the rows for that day's plan line. A missing or unparsable line shows the rest message
	 * instead.
	 */
	private void showContent4Date(java.util.Calendar date) {
		setContentView(R.layout.daily);

		viewid = R.layout.daily;
		now = date;
		Dailymarker dailymarker = new Dailymarker();
		dailymarker.setDyear(date.get(java.util.Calendar.YEAR));
		dailymarker.setDmonth(date.get(java.util.Calendar.MONTH) + 1);
		dailymarker.setDday(date.get(java.util.Calendar.DAY_OF_MONTH));
		// Each shown day is stored, which is how days get a check mark in the calendar.
		dbHelper.insertOrUpdateTask(dailymarker);

		Button prev = findViewById(R.id.btnDailyPrev);
		prev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// date is the same Calendar object as now. Prev, next and the date dialog move it in
				// place, so now follows.
				date.add(java.util.Calendar.DAY_OF_YEAR, -1);
				showContent4Date(date);
			}
		});
		Button next = findViewById(R.id.btnDailyNext);
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				date.add(java.util.Calendar.DAY_OF_YEAR, 1);
				showContent4Date(date);
			}
		});
		Button cal = findViewById(R.id.btnShowCalendar);
		cal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCalendar(now);
			}
		});
		Button select = findViewById(R.id.btnDailySelect);
		select.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						date.set(java.util.Calendar.YEAR, year);
						date.set(java.util.Calendar.MONTH, monthOfYear);
						date.set(java.util.Calendar.DAY_OF_MONTH, dayOfMonth);
						showContent4Date(date);
					}
				};
				DatePickerDialog tpd = new DatePickerDialog(DailyReadingActivity.this, dateSetListener, date.get(java.util.Calendar.YEAR),
						date.get(java.util.Calendar.MONTH), date.get(java.util.Calendar.DAY_OF_MONTH));

				tpd.requestWindowFeature(Window.FEATURE_NO_TITLE);
				tpd.show();
			}
		});
		int year = date.get(java.util.Calendar.YEAR);
		int month = date.get(java.util.Calendar.MONTH) + 1;
		int day = date.get(java.util.Calendar.DAY_OF_MONTH);

		// the reading plan lines of this month, from the plan file chosen by year % 3
		BufferedReader br = null;
		int yearmod = year % 3;
		List<String> linesb = new ArrayList<String>(31);
		try {
			InputStream is = getAssets().open("rplan" + yearmod + ".txt");
			InputStreamReader isr = new InputStreamReader(is,
					getResources().getString(R.string.encoding));
			br = new BufferedReader(isr, 1024);
			String line = null;
			// Lines are kept in file order when they start with "yearmod#month", and the day's
			// line is then taken by position.
			String target = yearmod + "#" + month;
			while ((line= br.readLine()) != null) {
				if (line.startsWith(target)) {
					linesb.add(line);
				}
			}
		} catch (Exception e) {
		}finally{
			try {
				br.close();
			} catch (Exception e) {
			}
		}
		
		String john3 = getResources().getString(R.string.third_john);
		try {
			// A day past the number of collected lines throws, which leads to the rest message at
			// the catch.
			String tl = linesb.get(day - 1);
			// The limit of 3 keeps any further '#' inside split[2]. For example, "1#5#Book#3"
			// gives cas "Book#3" and the title "Y-5-7 Book 3".
			final String[] split = tl.split("#", 3);
			String cas = split[2];
			String stitle = year + "-" + month + "-" + day + " " +cas.replaceAll("#", " ");
			final String[] casx = cas.split("#");
			final int cl = casx.length;
			final List<String> volumes = new ArrayList<String>();
			volumes.add("title");
			volumes.addAll(Arrays.asList(getResources().getStringArray(R.array.old_volumes)));
			volumes.addAll(Arrays.asList(getResources().getStringArray(R.array.new_volumes)));

			int keyTemp = 0;
			String keystr ;
			// One part reads the whole book, two parts read one chapter, and three parts read a
			// range from one chapter or verse to another.
			switch (cl) {
			case 1:
				keyTemp = searchKey(casx, keyTemp, volumes);
				key= keyTemp;
				// The book asset is read only when the key differs from the cached savekey.
				if(savekey != key){
					savekey = key;
					if(key > 9 ) {
						keystr = "" + key;
					}else {
						keystr = "0" + key;
					}
					content = getFileContentForFileKey(keystr);
				}
				// In the whole-book case every verse of the book becomes its own row.
				xs = Arrays.asList(content.split(VERSE_SEPARATOR_REGEX));
				bindChapterlistview(stitle, xs);
				break;
			case 2:
				keyTemp = searchKey(casx, keyTemp, volumes);
				key = keyTemp;
				if(savekey != key){
					savekey = key;
					if(key > 9 ) {
						keystr = "" + key;
					}else {
						keystr = "0" + key;
					}
					content = getFileContentForFileKey(keystr);
				}
				
				// A chapter that is not a number and equals the third_john string is handled by
				// the branch below.
				String chapterStr = casx[1].trim();
				if(chapterStr.indexOf(":") > -1){
				}else{
					try {
						Integer.parseInt(chapterStr);
					} catch (Exception e) {
						// here is 3 john 1
						if(chapterStr.equalsIgnoreCase(john3)){
							int keyFor3John = key+1;
							String content3John = getFileContentForFileKey(keyFor3John > 9 ? keyFor3John+"" : "0" + keyFor3John);
							bindChapterlistview(stitle, Arrays.asList((content+content3John).split(VERSE_SEPARATOR_REGEX)));
							
							// The second bind replaces the first, so the list shows assets 63 and
							// 64 joined by the separator.
							String _2jn = getFileContentForFileKey("63");
							String _3jn = getFileContentForFileKey("64");
							bindChapterlistview(stitle, Arrays.asList((_2jn+VERSE_SEPERATOR+_3jn).split(VERSE_SEPARATOR_REGEX)));
							
							break;
						}
					}
						
				}
				// Keeps verses that start with "chapter:". For chapter 3, "3:1" and "3:2" are kept
				// and "13:1" is not. Each verse is followed by "\n\n", which the two-whitespace
				// regex then splits into rows.
				StringBuilder result = new StringBuilder(2048);
				String[] lines = content.split(VERSE_SEPARATOR_REGEX);
				for (int i = 0; i < lines.length; i++) {
					String line = lines[i];
					if (line.startsWith(chapterStr+":")) {
						result.append(line);
						result.append("\n\n");
					}
				}
				bindChapterlistview(stitle, Arrays.asList(result.toString().split(VERSE_SEPARATOR_REGEX)));
				result.setLength(0);
				break;
			// Each end of the range is either "c" or "c:v". A bare end chapter c becomes c+1 with
			// no verse, so collection stops before "c+1:1". For example, 2 to 4 runs from "2:1" up
			// to "5:1", which is not included.
			case 3:
				keyTemp = searchKey(casx, keyTemp, volumes);
				key = keyTemp;
				if (savekey != key) {
					savekey = key;
					content = getFileContentForFileKey(key > 9 ? "" + key : "0"+ key);
				}
				String chapterStrFrom = casx[1].trim();
				String chapterStrTo = casx[2].trim();
				int chapterFrom;
				int subchapterFrom;
				if (chapterStrFrom.indexOf(":") > -1) {
					String [] uxs = chapterStrFrom .split(":");
					chapterFrom = Integer.parseInt(uxs[0]);
					subchapterFrom = Integer.parseInt(uxs[1]);
				}else{
					chapterFrom = Integer.parseInt(chapterStrFrom);
					subchapterFrom = -1;
				}
				int chapterTo;
				int subchapterTo;
				if (chapterStrTo.indexOf(":") > -1) {
					String [] uxs = chapterStrTo .split(":");
					chapterTo = Integer.parseInt(uxs[0]);
					subchapterTo = Integer.parseInt(uxs[1]);
				}else{
					chapterTo = Integer.parseInt(chapterStrTo);
					chapterTo = chapterTo+1;
					subchapterTo = -1;
				}
				StringBuilder result2 = new StringBuilder(2048);
				String [] lines2 = content.split(VERSE_SEPARATOR_REGEX);
				boolean outbreak = false;
				// A start without a verse begins at its chapter's verse 1. Otherwise it begins at
				// the first row that starts with "c:v".
				if(subchapterFrom == -1){
					for (int i = 0; i < lines2.length; i++) {
						String line = lines2[i];
						if (line.startsWith(chapterFrom + ":" + 1)) {
							do {
								line = lines2[i];	
								// An end with a verse includes that row and stops. An end without
								// a verse stops before the next chapter's first verse, and
								// otherwise collection runs to the end of the book.
								if(subchapterTo == -1 && line.startsWith(chapterTo+":"+1)){
									// first verse of the following chapter is not included
									break;
								}
								if(subchapterTo != -1 && line.startsWith(chapterTo+":"+subchapterTo)){
									result2.append(line);
									result2.append("\n\n");
									break;
								}
								result2.append(line);
								result2.append("\n\n");
								i++;
							} while (i < lines2.length);
							// Only the first matching start is used, and the outer loop ends right
							// after it.
							outbreak = true;
						}
						if(outbreak){
							break;
						}
					}
				}else{
					for (int i = 0; i < lines2.length; i++) {
						String line = lines2[i];
						if (line.startsWith(chapterFrom + ":" + subchapterFrom)) {
							do {
								line = lines2[i];	
								if(subchapterTo == -1 && line.startsWith(chapterTo+":"+1)){
									// first verse of the following chapter is not included
									break;
								}
								if(subchapterTo != -1 && line.startsWith(chapterTo+":"+subchapterTo)){
									result2.append(line);
									result2.append("\n\n");
									break;
								}
								result2.append(line);
								result2.append("\n\n");
								i++;
							} while (i < lines2.length);
							outbreak = true;
						}
						if(outbreak){
							break;
						}
					}
				}
				// The range is split on "\n\n", unlike the chapter case, but gives the same
				// one-verse rows.
				bindChapterlistview(stitle, Arrays.asList(result2.toString().split("\n\n")));
				result2.setLength(0);
				break;
			}
		} catch (Exception e) {
			// Any failure while reading or parsing the day's plan lands here, with one row per
			// paragraph of the rest message.
			bindChapterlistview(year + "-" + month + "-" + day,Arrays.asList(getResources().getString(R.string.msg_relax).split("\n\n")));
		}
		// Cleared again in case no bind consumed it.
		configurationChanged = false;
	}
	
	/**
	 * Sets English when the engine reports it available. Missing data or no support clears
	 * isTtsCheckOk, which hides the read item. The speech rate and the completion listener are set
	 * in every success case.
	 */
	@Override
	public void onInit(int status) {
		// status can be either TextToSpeech.SUCCESS or TextToSpeech.ERROR
		if (status == TextToSpeech.SUCCESS) {
			Locale loc = Locale.ENGLISH;
			int availability=myTTS.isLanguageAvailable(loc);
			switch (availability) {
			case TextToSpeech.LANG_AVAILABLE:
				Log.d("TTS_CHECK", "LANG_AVAILABLE");
				this.myTTS.setLanguage(loc);
				break;
			case TextToSpeech.LANG_COUNTRY_AVAILABLE:
				Log.d("TTS_CHECK", "LANG_COUNTRY_AVAILABLE");
				this.myTTS.setLanguage(loc);
				break;
			case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:
				Log.d("TTS_CHECK", "LANG_COUNTRY_VAR_AVAILABLE");
				this.myTTS.setLanguage(loc);
				break;
			case TextToSpeech.LANG_MISSING_DATA:
				Log.d("TTS_CHECK", "LANG_MISSING_DATA");
				isTtsCheckOk = false;
				break;
			case TextToSpeech.LANG_NOT_SUPPORTED:
				Log.d("TTS_CHECK", "LANG_NOT_SUPPORTED");
				isTtsCheckOk = false;
				break;
			default:
				break;
			}
			
			myTTS.setSpeechRate(0.8f);
			int settingresult = 	myTTS.setOnUtteranceCompletedListener(this);
			if(settingresult == TextToSpeech.ERROR){
				Log.d("TTS_CHECK", "setting utterancelistener failed!");
			}else{
				Log.d("TTS_CHECK", "setting utterancelistener OK!");
			}
		} else if (status == TextToSpeech.ERROR) {
			Log.e("TTS_CHECK", "TextToSpeech.ERROR");
		}

	}
	/**
	 * Moves on to the next row, or stops once the last row is done or speaking was turned off.
	 * speakCurrentVerse also calls this directly for rows without a space.
	 */
	@Override
	public void onUtteranceCompleted(final String utteranceId) {
		// The engine calls back on its own thread; the list and the reading state are used on the
		// UI thread.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onUtteranceCompleted(utteranceId);
				}
			});
			return;
		}
		Log.d(TAG, "onUtteranceCompleted");
		speakingIndex++;
		final ListView listview = findViewById(R.id.listdailycontents);
		if(listview != null){
			BaseAdapterNew adapterNew=(BaseAdapterNew) listview.getAdapter();
			List<String> cl = adapterNew.getContentList();
			// When reading stops here, stopReading also resets speakingIndex to 0.
			if (speakingIndex >= cl.size() || !speaking) {
				Log.d(TAG, "reading finished");
				if(myTTS != null){
					stopReading();
				}
			} else {
				// The list scrolls to the verse being spoken.
				this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						listview.requestFocus();
						listview.setSelection(speakingIndex);
					}
				});
				speakCurrentVerse();
			}
		}
	}
}
