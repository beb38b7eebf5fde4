/*
 * Stores, lists, edits, shares, imports and exports bookmarks (Mark records) through DataHelper.
 * One activity swaps between two layouts: an add or edit form, shown when the start intent carries
 * a PR_VOLUME extra or the Edit action runs, and a paged list. The list is backed by marksList and
 * the parallel marksString, reloaded by updateListViewContent from startVolume, limit and offset,
 * so a list row's position indexes the current page only. Book names come from old_volumes
 * followed by new_volumes, and a mark's key is a 1-based index into that combined list. The Locate
 * action hands key, chapter and subchapter back to the caller as the activity result and finishes.
 */
package com.mineto.ace.asv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mineto.ace.asv.db.DataHelper;
import com.mineto.ace.asv.db.Mark;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Keeps a single DataHelper from onCreate until onDestroy; every handler below reads and writes
 * bookmarks through it.
 */
public class MarkActivity extends Activity {
	public static final String TAG = "MarkActivity";
	private DataHelper dbHelper;
	private List<Mark> marksList;
	
	public static final String PR_VOLUME_KEY = "volumekey";
	public static final String PR_VOLUME = "volume";
	public static final String PR_TEXT = "text";
	/**
	 * Book key taken from the PR_VOLUME_KEY extra; it is parsed as a 1-based book index and also
	 * written as the prefix of a new mark's volume string.
	 */
	private String add_volume_key;
	
	/**
	 * Display strings built in the same order as marksList, so an adapter position points at
	 * matching entries in both lists.
	 */
	private List<String> marksString;
	private ListView listview;
	/**
	 * Page size and number of marks skipped. Both are passed to getAllMarks, and the Prev and Next
	 * buttons step offset by limit.
	 */
	private int limit = 5;
	private int offset = 0;
	/**
	 * Total read from dbHelper.count after each page query; the Prev and Next handlers use it to
	 * wrap around.
	 */
	private int count;
	/**
	 * Any other value is a 1-based book index chosen in chooseStartingBook.
	 */
	private int startVolume = 0;	//0:All
	/**
	 * Written only by the setContentView override, so it follows whichever layout is on screen.
	 */
	private boolean isShowingList = false;
	
	public static final String SPACE_THREE = "   ";

	/**
	 * List text size taken from the intent and capped in onCreate before it is passed to the list
	 * adapter.
	 */
	private int textsize;

	/**
	 * Adds a freshly saved mark to the loaded page. When no page has been loaded yet, nothing is
	 * stored and true is returned anyway.
	 */
	public boolean add(Mark object) {
		if (marksList!=null) {
			return marksList.add(object);
		}
		else {
			return true;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(TAG, "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
		if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {
		}
		else if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT) {
			//Portrait mode
		}
		
	}
	
	/**
	 * Item ids shared by onCreateContextMenu, which adds the items, and onContextItemSelected,
	 * which switches on them.
	 */
	public static final int CCM_LOCATE = 0;
	public static final int CCM_DELETE = 1;
	public static final int CCM_EDIT = 2;
	public static final int CCM_SEND = 3;
	public static final int CCM_EMAIL = 4;
	public static final int CCM_COPY = 5;
	public static final int CCM_SHARE = 6;
	
	private boolean isEditing = false;
	
	/**
	 * Marks gathered by the Copy action. The list outlives each dialog, so repeated Copy actions
	 * add to it.
	 */
	List<Mark> selected = new ArrayList<Mark>();
	/**
	 * Builds one line per selected mark as "book chapter:verse tags" and puts the joined lines on
	 * the clipboard before the dialog opens, so Share sends exactly what the dialog lists. Tapping
	 * a line drops that mark and calls this method again, which rebuilds both the dialog and the
	 * clipboard text.
	 */
	private void showDialog4SelectToCopy() {
		final ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		final String[] items = new String[selected.size()];
		List<String> bookNames = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.old_volumes)));
		bookNames.addAll(Arrays.asList(getResources().getStringArray(R.array.new_volumes)));
		// Capacity is a rough estimate of 100 characters per mark.
		StringBuilder sb = new StringBuilder(selected.size()*100);
		for (int i = 0; i < selected.size(); i++) {
			Mark mark = selected.get(i);
			// The key is 1-based: key "1" reads index 0, the first name in old_volumes.
			items[i] = bookNames.get(Integer.parseInt(mark.getKey())-1) + " " + mark.getChapter() + ":" + mark.getSubchapter() + " " + mark.getTags();
			sb.append(items[i]);
			sb.append("\n");
		}
		
		AlertDialog.Builder builder1 = new AlertDialog.Builder(this);		//共享文本
		builder1.setTitle(R.string.title_clipboard_content_click_item_to_remove);
		builder1.setItems(items,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// The item index matches the selected list because items was filled in
						// that same order. The mark's selected flag is cleared before it is
						// removed.
						selected.get(which).setSelected(false);
						selected.remove(which);
						showDialog4SelectToCopy();
					}

				}
		);
		builder1.setNeutralButton(R.string.title_ok, null);
		builder1.setPositiveButton(R.string.title_share, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				//此处是通过intent发送信息的代码
				Intent intent_share = new Intent(Intent.ACTION_SEND);
				intent_share.setType("text/plain");
				intent_share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.title_copy_share_biblename_verses));
				// Reads the clipboard rather than sb; at this point it holds the text set just
				// before the dialog was shown.
				intent_share.putExtra(Intent.EXTRA_TEXT, clipboard.getText().toString());
				startActivityForResult(Intent.createChooser(intent_share, getString(R.string.title_share)), 1);
				}
		});
		builder1.setNegativeButton(R.string.title_clear, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				clipboard.setText("");
			}
		});
		// Must run before show, so the clipboard already matches the listed items when Share is
		// pressed.
		clipboard.setText(sb.toString());
		AlertDialog dialog = builder1.create();
		dialog.show();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The position is relative to the current page, so marksList (not the whole table) is
		// indexed.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int itemposition = info.position;
		final Mark mark = marksList.get(itemposition);
		// Tags are saved as verse text, three spaces, then the user's note, so splits[0] is the
		// verse text and splits[1], when present, is the note.
		final String[] splits = mark.getTags().split(SPACE_THREE);
		final Resources rss = getResources();
		List<String> bookNames = new ArrayList<String>();
		String[] volumeNames = getResources().getStringArray(
				R.array.old_volumes);
		for (int i = 0; i < volumeNames.length; i++) {
			String name = volumeNames[i];
			bookNames.add(name);
		}
		volumeNames = getResources().getStringArray(R.array.new_volumes);
		for (int i = 0; i < volumeNames.length; i++) {
			String name = volumeNames[i];
			bookNames.add(name);
		}
		final String bookName = bookNames.get(Integer.parseInt(mark.getKey())-1);
		switch (item.getItemId()) {
		case CCM_LOCATE:
			String volume = mark.getVolume();
			// A saved volume reads key, a space, then the book name (see the save handler in
			// onCreate), so the part before the first space is the key: "43 John" gives "43".
			int hindex = volume.indexOf(" ");	//有序，书名省略，否则应该是索引值了
			String key = volume.substring(0, hindex).trim();
			int chapter = mark.getChapter();
			int subchapter = mark.getSubchapter();
			Intent mIntent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("key", key);
			bundle.putInt("chapter", chapter);
			bundle.putInt("subchapter", subchapter);
			mIntent.putExtras(bundle);
			// The caller receives key, chapter and subchapter in the result bundle. The clipboard
			// is emptied before the activity finishes.
			setResult(RESULT_OK, mIntent);
			ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			if (clipboard != null) {
				clipboard.setText("");
			}
			finish();
			break;
		case CCM_DELETE:
			volume = mark.getVolume();
			hindex = volume.indexOf(" ");	//有序，书名省略，否则应该是索引值了
			key = volume.substring(0, hindex).trim();
			chapter = mark.getChapter();
			subchapter = mark.getSubchapter();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.title_delete_bookmark_one_line) + bookName + " " + chapter + ":" + subchapter);
			builder.setMessage(mark.getTags());
			// Deletes by database id after confirmation, then reloads the current page so
			// marksList and the list rows stay in step.
			builder.setNegativeButton(R.string.title_delete, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dbHelper.delete(mark.getId());
							updateListViewContent();
							Toast.makeText(MarkActivity.this,
									R.string.message_bookmark_deleted, Toast.LENGTH_SHORT).show();
						}
					});
			builder.setNeutralButton(R.string.title_cancel, null);
			builder.show();
			break;
		case CCM_EMAIL:
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("plain/text");
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "@" });
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, mark.getVolume() + " "+mark.getChapter()+":"+mark.getSubchapter());
			// The three-space separator between verse text and note becomes "---" in the mail
			// body.
			emailIntent.putExtra(Intent.EXTRA_TEXT, mark.getTags().replaceAll(SPACE_THREE, "---"));
			emailIntent.setType("message/rfc822");
			startActivityForResult(Intent.createChooser(emailIntent,
					getString(R.string.title_choose_email_client)), 1);
			break;
		case CCM_EDIT:
			volume = mark.getVolume();
			hindex = volume.indexOf(" ");	//有序，书名省略，否则应该是索引值了
			key = volume.substring(0, hindex).trim();
			chapter = mark.getChapter();
			subchapter = mark.getSubchapter();

			// Turns this activity into the edit form in place. The overridden setContentView
			// clears isShowingList, which hides the options menu until showList runs.
			setContentView(R.layout.mark_add);
			TextView index = findViewById(R.id.markIndex);
			index.setText(bookName + "  "
					+ chapter + ":" + subchapter);
			final TextView content = findViewById(R.id.markContent);
			content.setText(splits[0]);
			final EditText tags = findViewById(R.id.mark_tags);
			// A mark with no separator in its tags starts with an empty note.
			if (splits.length>1) {
				tags.setText(splits[1]);
			}
			else {
				tags.setText("");
			}
			isEditing = true;
			final Button btnsaveMark = findViewById(R.id.btnSaveMark);
			tags.addTextChangedListener(new TextWatcher() {

				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				// The first change after a save enables the button again.
				public void afterTextChanged(Editable s) {
					if (!btnsaveMark.isEnabled()) {
						btnsaveMark.setEnabled(true);
						btnsaveMark.setText(R.string.title_update);
						isEditing = true;
					}
				}
			});
			final Button btnshowlist = findViewById(R.id.btnSaveMark2List);
			btnshowlist.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					tryToHideSoftInput(btnshowlist);
					showList();
				}
			});
			
			String title = getResources().getString(R.string.title_bookmark_modify);
			setTitle(title);
			
			btnsaveMark.setText(R.string.title_update);
			final View.OnClickListener updateOnClickListener = new View.OnClickListener() {

				public void onClick(View v) {
					tryToHideSoftInput(btnshowlist);
					final EditText tags = findViewById(R.id.mark_tags);
					// Rebuilds tags as verse text + three spaces + note. Line breaks are removed
					// from the note and space runs are shortened, so a note "a   b" is stored as
					// "a b" and the split on three spaces still finds the verse text first.
					mark.setTags(content.getText().toString()+SPACE_THREE + tags.getText().toString().replaceAll("\r", "").replaceAll("\n", "").replaceAll(SPACE_THREE, " ").replaceAll("  ", " "));
					try {
						// Updates the same Mark object taken from marksList. On any exception the
						// failure dialog shows and the button stays enabled.
						dbHelper.updateMark(mark);
						btnsaveMark.setEnabled(false);
						isEditing = false;
						
						AlertDialog.Builder builder1 = new AlertDialog.Builder(MarkActivity.this);
						builder1.setTitle(rss.getString(R.string.title_bookmark_modified))
								.setMessage(rss.getString(R.string.msg_bookmark_modified))
								.setCancelable(true).setNeutralButton(getString(R.string.title_ok), null)
								.show();
					} catch (Exception e) {
						AlertDialog.Builder builder1 = new AlertDialog.Builder(MarkActivity.this);
						builder1.setTitle(rss.getString(R.string.title_bookmark_modify))
								.setMessage(rss.getString(R.string.msg_bookmark_modify_failed))
								.setCancelable(true).setNeutralButton(getString(R.string.title_ok), null)
								.show();
					}
				}

			};
			btnsaveMark.setOnClickListener(updateOnClickListener);
			break;
		case CCM_SEND:
			volume = mark.getVolume();
			hindex = volume.indexOf(" ");	//有序，书名省略，否则应该是索引值了
			key = volume.substring(0, hindex).trim();
			chapter = mark.getChapter();
			subchapter = mark.getSubchapter();
			Intent it = new Intent(Intent.ACTION_VIEW);  
			// The message body is mark.toString(), the same text an export writes for this mark.
			it.putExtra("sms_body", mark.toString());  
			it.setType("vnd.android-dir/mms-sms");
			startActivityForResult(it, 1);
			break;
		case CCM_COPY:
			// The contains check keeps duplicates out of selected. Sorting uses Mark's own
			// Comparable ordering.
			mark.setSelected(true);
			if (selected.contains(mark)) {
				
			}
			else {
				selected.add(mark);
			}
			Collections.sort(selected);
			showDialog4SelectToCopy();
			break;
		case CCM_SHARE:
			Intent intent_share = new Intent(Intent.ACTION_SEND);
			intent_share.setType("text/plain");
			intent_share.putExtra(Intent.EXTRA_SUBJECT, bookName + " "+mark.getChapter()+":"+mark.getSubchapter());
			intent_share.putExtra(Intent.EXTRA_TEXT, mark.getTags().replaceAll(SPACE_THREE, "---"));
			startActivityForResult(Intent.createChooser(intent_share, getString(R.string.title_share)), 1);
			break;
		default:
			break;
		}
		return true;
	}
	
	/**
	 * Every layout switch goes through this override, so isShowingList is true only while
	 * mark_list is on screen; onPrepareOptionsMenu relies on it.
	 */
	@Override
	public void setContentView(int layoutResID) {
		if (layoutResID == R.layout.mark_list) {
			isShowingList = true;
		}
		else {
			isShowingList = false;
		}
		super.setContentView(layoutResID);
	}

	/**
	 * Opens the DataHelper, then picks a screen: the add form when the extras hold PR_VOLUME,
	 * otherwise the list.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dbHelper = new DataHelper(this);
		Intent it = this.getIntent();
		if (it==null) {
			return;
		}
		else {
			// The default size is the platform Large text size. A larger value from the caller is
			// capped at twice that: with Large at 22, an extra of 60 becomes 44.
			int largeTextSize = new TextAppearanceSpan(this, android.R.style.TextAppearance_Large).getTextSize();
			textsize = it.getIntExtra("listTextSize", largeTextSize);
			if (textsize > largeTextSize*2) {
				textsize = largeTextSize*2;	//防止死机
			}
			Bundle bundle = it.getExtras();
			if (bundle!=null && bundle.get(PR_VOLUME)!=null) {
				setContentView(R.layout.mark_add);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		//保持屏幕常亮
				final String volume = bundle.getString(PR_VOLUME);
				String marktext = bundle.getString(PR_TEXT);
				add_volume_key = bundle.getString(PR_VOLUME_KEY);
				String chapter, chaptercontent;
				if (TextUtils.isEmpty(marktext)) {
					
				}
				// The text is split at its first space into reference and verse text: "3:16 For
				// God" gives chapter "3:16" and content "For God". With no space, the reference is
				// empty, so parseInt fails at save time and the failure dialog appears.
				int splitIndex = marktext.indexOf(" ");
				if (splitIndex>-1) {
					chapter = marktext.substring(0, splitIndex).trim();
					chaptercontent = marktext.substring(splitIndex).trim();
				}
				else {
					chapter = "";
					chaptercontent = marktext;
				}
				TextView index = findViewById(R.id.markIndex);
				ArrayList<String> booknames = new ArrayList<String>();
				booknames.addAll(Arrays.asList(getResources().getStringArray(R.array.old_volumes)));
				booknames.addAll(Arrays.asList(getResources().getStringArray(R.array.new_volumes)));
				// Same 1-based lookup as elsewhere: a key of "1" selects the first old_volumes
				// name.
				String bookname = booknames.get(Integer.parseInt(add_volume_key)-1);
				index.setText(bookname + " " + chapter);		//索引值和原文
				TextView content = findViewById(R.id.markContent);
				
				content.setText(chaptercontent);
				final EditText tags = findViewById(R.id.mark_tags);
				isEditing = false;
				final Button btnshowlist = findViewById(R.id.btnSaveMark2List);
				final Button btnsaveMark = findViewById(R.id.btnSaveMark);
				tags.addTextChangedListener(new TextWatcher() {
					
					public void onTextChanged(CharSequence s, int start, int before,
							int count) {
					}
					
					public void beforeTextChanged(CharSequence s, int start, int count,
							int after) {
					}
					
					public void afterTextChanged(Editable s) {
						if (!btnsaveMark.isEnabled()) {
							btnsaveMark.setEnabled(true);
							btnsaveMark.setText(R.string.title_update);
							isEditing = true;
						}
					}
				});
				btnshowlist.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						tryToHideSoftInput(btnshowlist);
						showList();
					}
				});
				
				String title = getResources().getString(R.string.title_bookmark_add);
				setTitle(title);
				
				btnsaveMark.setText(getResources().getString(R.string.title_save));
				
				final String chapterCopy = chapter;
				final String contentCopy = chaptercontent;
				
				btnsaveMark.setOnClickListener(new View.OnClickListener() {
					// Held by the listener across clicks, so later saves reuse this object. If its
					// id is above -1 it is updated; otherwise it is inserted.
					private Mark mark2add;
					
					public void onClick(View v) {
						tryToHideSoftInput(btnsaveMark);
						Resources rss = getResources();
						try {
							if (mark2add==null) {
								mark2add = new Mark();
							}
							// Writes the "key name" form that onContextItemSelected later splits
							// at the first space.
							mark2add.setVolume(add_volume_key + " " + volume);
							// "3:16" gives chapter 3 and subchapter 16; a bare "3" gives
							// subchapter 0.
							String[] splits = chapterCopy.split(":");
							mark2add.setChapter(Integer.parseInt(splits[0]));
							if (splits.length>1) {
								mark2add.setSubchapter(Integer.parseInt(splits[1]));
							}
							else {
								mark2add.setSubchapter(0);
							}
							// Same tag layout as the edit path, except the note is trimmed first
							// and replace works on literal text.
							mark2add.setTags(contentCopy+SPACE_THREE + tags.getText().toString().trim().replaceAll("\r", "").replaceAll("\n", "").replace(SPACE_THREE, " ").replace("  ", " "));
							// The creation time is refreshed on every save, including updates.
							mark2add.setCreatedate(System.currentTimeMillis());
							if (mark2add.getId()>-1) {
								dbHelper.updateMark(mark2add);
								btnsaveMark.setEnabled(false);
								AlertDialog.Builder builder1 = new AlertDialog.Builder(MarkActivity.this);
								builder1.setTitle(rss.getString(R.string.title_bookmark_modified))
										.setMessage(rss.getString(R.string.msg_bookmark_modified))
										.setCancelable(true).setNeutralButton(getString(R.string.title_ok), null)
										.show();
							}	
							else {
								dbHelper.insertTask(mark2add);
								// Reaches marksList only if a page is loaded; the add screen does
								// not load one itself.
								add(mark2add);
								btnsaveMark.setEnabled(false);
								AlertDialog.Builder builder1 = new AlertDialog.Builder(MarkActivity.this);
								builder1.setTitle(rss.getString(R.string.title_bookmark_add))
										.setMessage(rss.getString(R.string.msg_bookmark_added))
										.setCancelable(true).setNeutralButton(getString(R.string.title_ok), null)
										.show();
							}
							isEditing = false;
						} catch (Exception e) {
							AlertDialog.Builder builder1 = new AlertDialog.Builder(MarkActivity.this);
							builder1.setTitle(getString(R.string.title_bookmark_add))
									.setMessage(getString(R.string.msg_failed))
									.setCancelable(true).setNeutralButton(getString(R.string.title_ok), null)
									.show();
						}
					}

				});
			}
			else {
				showList();
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.bookmark_list, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false keeps the menu from showing on the add or edit form.
		if (isShowingList) {
			return super.onPrepareOptionsMenu(menu);
		}
		else {
			return false;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case R.id.bookmark_start_from:
			chooseStartingBook();
			break;
		case R.id.bookmark_verses_ppp:
			chooseVersesPerPage();
			break;
		case R.id.bookmark_import:
			importBookmark();
			break;
		case R.id.bookmark_export:
			exportBookmark();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	

	
	/**
	 * Offers fixed page sizes. Offset goes back to 0 so the new size starts from the first page.
	 */
	private void chooseVersesPerPage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.pieces_per_page);
		final String[] splimitcontent = {"5","7","10","13","16","20"};
		builder.setItems(splimitcontent,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int position) {
				try {
					limit = Integer.parseInt(splimitcontent[position]);
					offset = 0;				//keep the old volumekey and limit.
					updateListViewContent();
				} catch (Exception e) {
				}
			}
		});
		builder.setNeutralButton(R.string.title_cancel, null);
		builder.create().show();
	}
	
	/**
	 * The tapped row becomes startVolume as position+1, matching the 1-based keys: the first
	 * old_volumes name gives 1.
	 */
	private void chooseStartingBook() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_bookmark_list_start_from);
		List<String> bookNames = new ArrayList<String>();
		String[] volumes = getResources().getStringArray(R.array.old_volumes);
		for (int i = 0; i < volumes.length; i++) {
			String item = volumes[i];
			bookNames.add(item);
		}
		volumes = getResources().getStringArray(R.array.new_volumes);
		for (int i = 0; i < volumes.length; i++) {
			String item = volumes[i];
			bookNames.add(item);
		}
		final String[] allBooks = new String[bookNames.size()];
		bookNames.toArray(allBooks);
		builder.setItems(allBooks,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int position) {
				if (position>=0) {
					startVolume = position+1;
					offset = 0;				//keep the old volumekey and limit.
					updateListViewContent();
				}
				else {
					startVolume = 0;
					offset = 0;				//keep the old volumekey and limit.
					updateListViewContent();
				}
			}
		});
		builder.setNeutralButton(R.string.title_cancel, null);
		builder.create().show();
	}
	
	/**
	 * Writes every mark, one mark.toString() per line, to a file under external storage in a
	 * folder named by acebible_kjv. The name carries a yyyyMMdd_HHmm stamp, so a second export in
	 * the same minute opens the existing file and FileOutputStream overwrites it.
	 */
	private void exportBookmark() {
		BufferedWriter writer = null;
		try 
		{
			File edir = Environment.getExternalStorageDirectory();
			File tdir = new File((edir)+"/"+getString(R.string.acebible_kjv));
			if (!tdir.exists()) {
				tdir.mkdirs();
			}
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmm");
			String FileName = "/bible_asv_"+ format.format(new Date())+".txt";
			File file = new File((edir)+"/"+getString(R.string.acebible_kjv) +FileName);
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
			}
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)), 512);
			// Uses the unpaged getAllMarks, so every bookmark is exported no matter which page or
			// start book is shown.
			List<Mark> marks = dbHelper.getAllMarks();
			if (marks.size()>0) {
				for (Mark mark : marks) {
					writer.write(mark.toString());
					writer.newLine();
					writer.flush();
				}
				writer.flush();
			}
			writer.close();
			Toast.makeText(MarkActivity.this, "Bookmarks backkup file " + file.getName() + " created", Toast.LENGTH_LONG).show();
			
		} catch (Exception e1) {
			e1.printStackTrace();
			Toast.makeText(MarkActivity.this, R.string.message_creating_bookmark_backup_file_failed, Toast.LENGTH_LONG).show();
		}
		finally{
			try {
				writer.close();
			} 
			catch (Exception e) 
			{
			}
		}
	}
	
	/**
	 * Each line is parsed as volume, "chapter:verse" and tags, separated by two whitespace
	 * characters. Three-whitespace runs are first masked as "###" so the tag separator survives
	 * the split. "43 John  3:16  text   note" becomes "43 John", "3:16" and "text###note", and the
	 * tags are stored as "text   note". Lines with fewer than three parts are skipped, and a line
	 * that fails to parse only prints its stack trace.
	 */
	private void importBookmarksInternal(DataHelper dbHelper, File filename) {
		BufferedReader reader = null;
		try {
			FileReader fr = new FileReader(filename);
			reader = new BufferedReader(fr);
			String contentPerLine = null;
			while ((contentPerLine = reader.readLine()) != null) {
				if (contentPerLine!=null && contentPerLine.trim()!=null) {
					try {
						String[] splits = contentPerLine.replaceAll("\\s\\s\\s", "###").split("\\s\\s");
						if (splits.length>=3) {
							String volume = splits[0];
							String chapterAndSubChapter = splits[1];
							String[] sus = chapterAndSubChapter.trim().split(":");
							long chapter = Long.parseLong(sus[0]);
							long subchapter = Long.parseLong(sus[1]);
							String tags = splits[2];
							// Imported marks get the current time, not the time they were first
							// saved.
							dbHelper.insertTask(volume, chapter, subchapter, tags.replaceAll("###", SPACE_THREE), new Date().getTime());
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// The list is rebuilt once after all lines are read, and it replaces whatever form was
			// on screen.
			showList();
			Toast.makeText(MarkActivity.this, R.string.message_bookmarks_imported_succesfully, Toast.LENGTH_LONG).show();
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
			Toast.makeText(MarkActivity.this, R.string.message_bookmark_import_failed, Toast.LENGTH_LONG).show();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			Toast.makeText(MarkActivity.this, R.string.message_bookmark_import_failed, Toast.LENGTH_LONG).show();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			Toast.makeText(MarkActivity.this, R.string.message_bookmark_import_failed, Toast.LENGTH_LONG).show();
		} 
		finally{
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Lists files whose names end in "txt" from the export folder. If bookmarks already exist the
	 * user picks Keep, which adds the file's marks to them, or Delete, which runs deleteAll first.
	 */
	private void importBookmark() {
		try {
			File edir = Environment.getExternalStorageDirectory();
			File tdir = new File((edir)+"/"+getString(R.string.acebible_kjv));
			if (!tdir.exists()) {
				Toast.makeText(MarkActivity.this, R.string.message_no_bookmark_directory_acebible_kjv_found_on_sdcard, Toast.LENGTH_LONG).show();
			}
			else {
				FilenameFilter filter = new FilenameFilter() {
					
					public boolean accept(File dir, String filename) {
						// Only the end of the name is tested, so any name ending in "txt" is
						// offered, with or without a dot.
						return filename.endsWith("txt");
					}
				};
				final File[] baks = tdir.listFiles(filter);
				if (baks==null||baks.length<1) {
					Toast.makeText(MarkActivity.this, R.string.message_no_bookmark_backup_files_found, Toast.LENGTH_LONG).show();
				}
				else {
					String[] filenames = new String[baks.length];
					for (int i = 0; i < filenames.length; i++) {
						filenames[i] = baks[i].getName();
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(MarkActivity.this);
					builder.setTitle(R.string.title_click_to_select_file_to_import);
					builder.setItems(filenames,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							final File filename = baks[which];
							int count = dbHelper.getAllMarksCount();
							if (count>0) {
								AlertDialog.Builder builder = new AlertDialog.Builder(MarkActivity.this);
								builder.setTitle("There are existing Bookmarks");
								builder.setMessage("There are "+count+" bookmarks saved, keep or delete them during import?");
								builder.setPositiveButton(R.string.title_keep, new DialogInterface.OnClickListener() {
									
									public void onClick(DialogInterface dialog, int which) {
										importBookmarksInternal(dbHelper, filename);
									}
								});
								builder.setNeutralButton(R.string.title_cancel, null);
								builder.setNegativeButton(R.string.title_delete, new DialogInterface.OnClickListener() {
									
									public void onClick(DialogInterface dialog, int which) {
										dbHelper.deleteAll();
										importBookmarksInternal(dbHelper, filename);
									}
								});
								builder.show();
							}
							else {
								importBookmarksInternal(dbHelper, filename);
							}
						}
					}
					);
					builder.setNegativeButton(R.string.title_cancel, null);
					builder.show();
				}
			}
		} catch (Exception e2) {
			e2.printStackTrace();
			Toast.makeText(MarkActivity.this, getString(R.string.message_bookmark_import_failed)+"\n "+ getString(R.string.message_bookmark_backup_fail_tip), Toast.LENGTH_LONG).show();
		}
	}
	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The header shows the pressed row's book, chapter and verse. The order values place
		// Locate, Edit, Delete, Share and Copy in that sequence.
		AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int pos = cmi.position;
		Mark markAt = marksList.get(pos);
		List<String> bookNames = new ArrayList<String>();
		String[] volumes = getResources().getStringArray(R.array.old_volumes);
		for (int i = 0; i < volumes.length; i++) {
			String item = volumes[i];
			bookNames.add(item);
		}
		volumes = getResources().getStringArray(R.array.new_volumes);
		for (int i = 0; i < volumes.length; i++) {
			String item = volumes[i];
			bookNames.add(item);
		}
		String bookName = bookNames.get(Integer.parseInt(markAt.getKey())-1);
		menu.setHeaderTitle(bookName+" "+markAt.getChapter()+":"+markAt.getSubchapter());
		menu.add(Menu.NONE, CCM_LOCATE, 0, getResources().getString(R.string.ccm_locate));
		menu.add(Menu.NONE, CCM_EDIT, 2, getResources().getString(R.string.ccm_edit));
		menu.add(Menu.NONE, CCM_DELETE, 3, getResources().getString(R.string.ccm_delete));
		menu.add(Menu.NONE, CCM_SHARE, 4, "Share");
		menu.add(Menu.NONE, CCM_COPY, 6, "Copy");
	}
	
	@Override
	protected void onDestroy() {
		// Closes the helper, ignoring any error, before the platform teardown.
		if (dbHelper!=null) {
			try {
				dbHelper.close();
			} catch (Exception e) {
			}
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Left or V presses Prev and right or N presses Next. This works only while the list
		// layout is on screen; on the form the buttons are missing, so the key goes to the default
		// handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT://21
		case KeyEvent.KEYCODE_V://50
			Button btnPre = findViewById(R.id.btnFromMarksPrev);
			if (btnPre!=null) {
				btnPre.performClick();
				return false;
			}
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT://22
		case KeyEvent.KEYCODE_N://42
			Button btnNext = findViewById(R.id.btnFromMarksNext);
			if (btnNext!=null) {
				btnNext.performClick();
				return false;
			}
			break;
		default:
			break;
		}
		return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * Removes the mark from marksList and its toString() text from marksString.
	 */
	public boolean remove(Object object) {
		marksString.remove(object.toString());

		return marksList.remove(object);
	}

	/**
	 * Sets the title, switches to the list layout, wires paging and loads the page for the current
	 * startVolume, limit and offset.
	 */
	private void showList() {
		String title = getString(R.string.title_bookmark)+" "+getString(R.string.title_bookmark_list);
		if (Build.VERSION.SDK_INT<14
				&& Build.VERSION.SDK_INT<11) {
			title += " "+getString(R.string.title_more_features_in_menu);
		}
		setTitle(title);
		setContentView(R.layout.mark_list);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		//保持屏幕常亮
		Button pre = findViewById(R.id.btnFromMarksPrev);
		pre.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Going back from the first page wraps to the tail: offset 0, limit 5 and count 12
				// give -5 + 12 = 7. If the total is still smaller, as with count 3 (giving -2), it
				// falls back to 0.
				offset -= limit;
				if (offset<0) {
					offset += count;
				}
				if (offset<0) {
					offset = 0;
				}
				updateListViewContent();
			}
		});
		Button next = findViewById(R.id.btnFromMarksNext);
		next.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				offset += limit;
				// Reaching the total restarts at the first page. With count 12 and limit 5,
				// offset 10 becomes 15, which is above 12, so it resets to 0.
				if (offset>=count) {
					offset = 0;
				}
				updateListViewContent();
			}
		});
		updateListViewContent();
		tryToHideSoftInput(findViewById(R.id.list_marks));
	}
	
	private void updateListViewContent() {
		// Queries one page. count must be read from dbHelper.count only after this call, because
		// the query sets it.
		marksList = dbHelper.getAllMarks(startVolume, limit, offset);
		count = dbHelper.count;
		marksString = new ArrayList<String>(marksList.size());
		ArrayList<String> booknames = new ArrayList<String>();
		booknames.addAll(Arrays.asList(getResources().getStringArray(R.array.old_volumes)));
		booknames.addAll(Arrays.asList(getResources().getStringArray(R.array.new_volumes)));
		for (Mark mark : marksList) {
			// Rows show the book name, then chapter:verse and tags, each part separated by two
			// spaces.
			int keyInt = Integer.parseInt(mark.getKey());
			String bookname = booknames.get(keyInt-1);
			marksString.add(bookname+"  "+mark.getChapter()+":"+mark.getSubchapter()+"  "+mark.getTags());
		}
		listview  = findViewById(R.id.list_marks);
		// The list gets a BaseAdapterNull before the Adapter4MarkList built from marksString.
		listview.setAdapter(new BaseAdapterNull(MarkActivity.this));
		Adapter4MarkList baseAdapterNew = new Adapter4MarkList(this);
		baseAdapterNew.setContentList(marksString);
		baseAdapterNew.setTextsize(textsize);
		listview.setAdapter(baseAdapterNew);
		// Registered on every reload so long-pressing a row opens the context menu handled above.
		registerForContextMenu(listview);
	}
	
	/**
	 * Hides the keyboard through the given view's window token; any failure is only logged.
	 */
	private void tryToHideSoftInput(View btnsaveMark) {
		try {
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
       	  	imm.hideSoftInputFromWindow(btnsaveMark.getWindowToken(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
