/*
 * Shows a paged list of saved favorite verses from a FavoriteDataHelper database and lets the user
 * page through, share, delete, import and export them. onCreate reads a text size from the
 * launching intent and calls showList. showList builds the layout and wires the previous and next
 * buttons. updateListViewContent queries one page using the shared fields startVolume, limit and
 * offset, and stores the total it reports in count. The options menu changes those paging fields,
 * or moves favorites to and from text files in a directory on external storage. Choosing locate in
 * the context menu returns the favorite's position to the caller through setResult and finishes
 * the activity.
 */
package com.mineto.ace.asv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.ClipboardManager;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mineto.ace.asv.favorite.Favorite;
import com.mineto.ace.asv.favorite.FavoriteDataHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FavoriteActivity extends Activity {
	/**
	 * Looked up again on every updateListViewContent call, which also gives it a new adapter.
	 */
	public ListView listview;
	/**
	 * Created lazily by getDatahelper. onDestroy closes the helper through this field.
	 */
	FavoriteDataHelper datahelper;
	/**
	 * Set from getDatahelper in onCreate, so it refers to the same instance as datahelper; all
	 * queries and inserts go through it.
	 */
	public FavoriteDataHelper dbHelper;
	
	/**
	 * Page size. chooseVersesPerPage sets it to one of 5, 7, 10, 13, 16 or 20.
	 */
	public int limit=5;
	/**
	 * Index of the first favorite on the current page. It is reset to 0 whenever limit or
	 * startVolume changes.
	 */
	public int offset=0;
	/**
	 * Total number of favorites, read from dbHelper.count right after each page query. The
	 * previous and next buttons use it to wrap offset.
	 */
	public int count;
	/**
	 * 0 until a book is chosen. chooseStartingBook stores position+1, a 1-based index into the
	 * old_volumes list followed by the new_volumes list, and passes it to the page query.
	 */
	public int startVolume=0;
	public String add_volume_key;
	/**
	 * Holds the current page of favorites. Entry i is shown as favoritesString entry i, and
	 * context menu positions index into this list.
	 */
	public List<Favorite> favoritesList;
	public List<String> favoritesString;
	/**
	 * Row text size taken from the "listTextSize" extra and capped at twice the platform Large
	 * text size. It is passed to every new adapter.
	 */
	private int textsize;
	
	 private static final String TAG = "FavoriteActivity";
	
	/**
	 * Creates the helper on the first call and returns the same instance afterwards. The delete
	 * dialog reaches the database through this method.
	 */
	public FavoriteDataHelper getDatahelper() {
		if(datahelper==null){
			datahelper = new FavoriteDataHelper(this);
		}
		return datahelper;
	}

	/**
	 * Context menu item ids. SHARE is one of the items added in onCreateContextMenu, and EMAIL has
	 * its own case in onContextItemSelected.
	 */
	public static final int CCM_FAVORITE_EMAIL = 124;
	public static final int CCM_FAVORITE_SHARE = 126;
	 
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbHelper=getDatahelper();

        Intent it = getIntent();
    	if(it !=null){
    		// The Large text appearance size is the default when the extra is absent, and twice
    		// that size is the cap. For example, with a large size of 22 and an extra of 60,
    		// textsize becomes 44.
    		TextAppearanceSpan textappearancespan=new TextAppearanceSpan(this, android.R.style.TextAppearance_Large);
        	int largeTextSize = textappearancespan.getTextSize();
        	textsize = it.getIntExtra("listTextSize", largeTextSize);
        	if(textsize>largeTextSize*2){
        		textsize=largeTextSize*2;
        	}
    	}
    	// Runs after textsize is set, because the first page's adapter receives textsize.
    	showList();
    	 android.view.Window w=this.getWindow();
			 // Keeps the screen on while this activity's window is shown.
			 w.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

	/**
	 * Lists the exported files in the favorite directory on external storage and lets the user
	 * pick one. If favorites already exist, it asks whether to keep them and append, delete them
	 * first, or cancel. Any exception shows the SD-card failure toast.
	 */
	public void importFavorites() {
		Log.d(TAG, "importFavorites");
		try {
			File edir = Environment.getExternalStorageDirectory();
			File tdir = new File(edir + "/"+ getString(R.string.dir_export_favorite));
			if(!tdir.exists()){
				Toast.makeText(this,getString(R.string.msg_no_dir_found_4_favorite_import),Toast.LENGTH_LONG).show();
			}else{
				FilenameFilter filter = new FilenameFilter() {

					@Override
					public boolean accept(File dir, final String filename) {
						// Accepts any name ending in "txt", which covers the ".txt" files written
						// by exportFavorites.
						return filename.endsWith("txt");
					}
				};
				File[] baks = tdir.listFiles(filter);
				// listFiles returns null when the directory cannot be listed and an empty array
				// when nothing matches. Both cases report failure and stop.
				if(baks==null || !(baks.length>=1) ){
					Toast.makeText(this,getString(R.string.msg_favorite_import_failed),Toast.LENGTH_LONG).show();
					return;
				}
				String[] filenames = new String[baks.length];
				for(int i=0;i<filenames.length;i++){
					filenames[i]=baks[i].getName();
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.title_click_to_select_file_to_import));
				builder.setItems(filenames,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									final int which) {

								// The filenames array was built in the same order as baks, so the
								// clicked index selects the matching File.
								File filename = baks[which];
								final int count = dbHelper
										.getAllFavoritesCount();
								if (count > 0) {
									AlertDialog.Builder builder = new AlertDialog.Builder(
											FavoriteActivity.this);
									builder.setTitle("Favorite Import");
									builder.setMessage("there is currently "
											+ count
											+ " favorite verse(s), what will you do with them?");
									builder.setPositiveButton(
											getString(R.string.title_keep),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													importBookfavorites(
															dbHelper, filename);
												}
											});
									builder.setNeutralButton(
											getString(R.string.title_cancel),
											null);
									builder.setNegativeButton(
											getString(R.string.title_delete),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													// Clearing the table first means only the file's
													// entries remain after the import.
													dbHelper.deleteAll();
													importBookfavorites(
															dbHelper, filename);
												}
											});
									builder.show();
								} else {
									importBookfavorites(dbHelper, filename);
								}

							}
						});
				builder.setNegativeButton(getString(R.string.title_cancel), null);
				builder.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this,getString(R.string.msg_favorite_import_failed_check_sdcard),Toast.LENGTH_LONG).show();
		}
		
	}
	

	/**
	 * Writes every favorite as one line per Favorite.toString into a new file in the favorite
	 * directory, creating the directory if needed. The file name is the configured prefix plus the
	 * current time formatted yyyyMMdd_HHmm. Two exports in the same minute use the same name, and
	 * FileOutputStream truncates the earlier file.
	 */
	public void exportFavorites() {
		Log.d(TAG, "exportFavorites");
		
		BufferedWriter writer = null;
		try {
			File edir = Environment.getExternalStorageDirectory();
			File tdir = new File(edir+ "/"+ getString(R.string.dir_export_favorite));
			if(!tdir.exists()){
				tdir.mkdirs();
			}
			SimpleDateFormat f0 = new SimpleDateFormat("yyyyMMdd_HHmm");
			String FileName = "/"+ getString(R.string.file_export_favorite)+"_"+f0.format(new Date())+".txt";
			File file = new File(edir + "/"+ getString(R.string.dir_export_favorite)+FileName);
			if (!file.exists()){
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			OutputStreamWriter osw = new OutputStreamWriter(
					new FileOutputStream(file));
			writer = new BufferedWriter(osw, 512);

			List<Favorite> favorites = dbHelper.getAllFavorites();
			if(favorites.size()>0){
				for (Favorite favorite : favorites) {
					// importBookfavorites splits each line on runs of whitespace, so a line reads
					// back only if toString separates volume, chapter:subchapter and text that
					// way.
					writer.write(favorite.toString());
					writer.newLine();
					writer.flush();
				}
				writer.flush();
			}
			// The writer is closed again in finally; that second close ignores any exception.
			writer.close();
			Toast.makeText(this, "export favorites to " + file.getName()
					+ " succesfully", Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(
					this,
					"Error exporting favorites\nPlease make sure your sd-card is mounted and writeable",
					Toast.LENGTH_LONG).show();
		} finally {
			try {
				writer.close();
			} catch (Exception e) {
			}
		}
	}

	
	
	
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// The title reflects the "show_favorite_icon" preference, which defaults to true. This
    	// method runs before the menu is shown, so the label follows each change made by
    	// toggleMenuIconState.
    	SharedPreferences options_setting = getSharedPreferences(getString(R.string.preference_name), MODE_PRIVATE);
		boolean iconState = options_setting.getBoolean("show_favorite_icon", true);
		
		MenuItem iconItem = menu.findItem(R.id.favorite_show_icon);
		if (iconState) {
			iconItem.setTitle("Hide Icons In Bible");
		} else {
			iconItem.setTitle("Show Icons In Bible");
		}
		return super.onPrepareOptionsMenu(menu);
	}

    
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.favorite, menu);
		return true;
	}
	@Override
	protected void onDestroy() {
		// The helper is closed only if getDatahelper ever created it.
		if(datahelper!=null){
			try{
				datahelper.close();
			}catch(Exception e){}
		}
		super.onDestroy();
	}

	/**
	 * Each call resets the content view and rewires the buttons. importBookfavorites calls it to
	 * rebuild the screen after inserting.
	 */
	public void showList(){
		setContentView(R.layout.favorite_list);
		 String title = getResources().getString(R.string.title_activity_favorite);
			// The suffix is added only when SDK_INT is below 11, since below 11 implies below 14.
			if (Build.VERSION.SDK_INT < 14
					&& Build.VERSION.SDK_INT < 11) {
				title += " (more features in menu)";
			}
		setTitle(title);
		Button pre=findViewById(R.id.btnFromFavoritesPrev);
		pre.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Moving back from the first page wraps to the end. With count 12, limit 5 and
				// offset 0, offset goes to -5, then -5 + 12 = 7. When count is below limit, for
				// example 3, the result -2 is clamped to 0.
				offset-=limit;
				if(offset<0){
					offset+=count;
				}
				if(offset<0){
					offset=0;
				}
				updateListViewContent();
			}
		});
		Button next=findViewById(R.id.btnFromFavoritesNext);
		next.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Offset wraps to 0 once it reaches count. With count 12 and limit 5 the pages
				// are 0, 5, 10, then 15 >= 12 goes back to 0.
				offset+=limit;
				if(offset>=count){
					offset=0;
				}
				updateListViewContent();
			}
		});
		updateListViewContent();
	}
	
	/**
	 * Reads the file line by line and inserts each line that parses into volume, chapter,
	 * subchapter and text. A line that fails to parse is skipped without stopping the loop. The
	 * list is rebuilt once after the whole file.
	 */
	public void importBookfavorites(FavoriteDataHelper dbHelper,File filename){
		BufferedReader br = null;
		String line = "";
		try {

			br = new BufferedReader(new FileReader(filename));
			while ((line = br.readLine()) != null) {
				if(line.trim()==null){
					continue;
				}
				try{
					// First, each run of three whitespace characters becomes "###". Then the line
					// is split on pairs of whitespace characters. For example, "43  3:16  For God
					// so" becomes ["43", "3:16", "For God###so"]. Any fields after the third are
					// dropped.
					String[] splits = line.replaceAll("\\s\\s\\s", "###").split("\\s\\s");
					if (splits.length >= 3) {
						String volume = splits[0];
						String chapterAndSubChapter = splits[1];
						// A value such as "3:16" gives chapter 3 and subchapter 16. A value with
						// no ':' or a non-number throws, and the inner catch skips that line.
						String[] sus = chapterAndSubChapter.trim().split(":");
						long chapter = Long.parseLong(sus[0]);
						long subchapter = Long.parseLong(sus[1]);
						String tags = splits[2];
						dbHelper.insertTask(volume, chapter, subchapter, tags);
					}
				}catch(Exception e){
					e.printStackTrace();
				}

			}

			this.showList();
			Toast.makeText(this,getString(R.string.msg_favorite_import_success),Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this,getString(R.string.msg_favorite_import_failed),Toast.LENGTH_LONG).show();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// After any of these actions, control still reaches the super call, whose result is
		// returned.
		switch (item.getItemId()) {
		case R.id.favorite_start_from:{
			chooseStartingBook();
			break;
		}
		case R.id.favorite_show_icon: {
			toggleMenuIconState();
			break;
		}
		case R.id.favorite_import: {
			importFavorites();
			break;
		}
		case R.id.favorite_export: {
			exportFavorites();
			break;
		}
		case R.id.favorite_verses_ppp: {
			chooseVersesPerPage();
			break;
		}
		
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Flips the stored flag, with true as the default when unset. commit writes synchronously, so
	 * the next onPrepareOptionsMenu call sees the new value.
	 */
	private void toggleMenuIconState() {		
		SharedPreferences settings = getSharedPreferences(getString(R.string.preference_name), MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		boolean iconstate = settings.getBoolean("show_favorite_icon", true);
		editor.putBoolean("show_favorite_icon", !iconstate);
		editor.commit();
	}
	
	private void chooseVersesPerPage() {
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.pieces_per_page);
		final String[] splimitcontent = new String[] { "5", "7", "10", "13","16","20" };
		builder.setItems(splimitcontent,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog,int position) {
				try{
					// Offset returns to 0 so the new page size starts at the first favorite.
					limit = Integer.parseInt(splimitcontent[position]);
					offset = 0;
					updateListViewContent();
				}catch(Exception e){}
			}
		});
		builder.setNeutralButton(R.string.title_cancel, null);

		AlertDialog alert = builder.create();
		alert.show();
		
		
	}

	/**
	 * Offers every book name, old_volumes first and then new_volumes. The clicked position maps to
	 * the 1-based startVolume, so position 0 gives 1. The list is then requeried from its first
	 * page.
	 */
	private void chooseStartingBook() {
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_bookmark_list_start_from);
		List<String> bookNames = new ArrayList<String>();
        String[] ov = this.getResources().getStringArray(R.array.old_volumes);
        for (String item : ov) {
			bookNames.add(item);
		}
        ov = this.getResources().getStringArray(R.array.new_volumes);
        for (String item : ov) {
			bookNames.add(item);
		}
        String[] ksa = new String[bookNames.size()];
        bookNames.toArray(ksa);
		builder.setItems(ksa,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog,int position) {
				if(position>=0){
					startVolume = position+1;
					offset = 0;
					updateListViewContent();
				}else{
					startVolume = 0;
					offset = 0;
					updateListViewContent();
				}
			}
		});
		builder.setNeutralButton(R.string.title_cancel, null);
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Fetches one page and builds its display strings in the form "Book  chapter:subchapter
	 * text", with two spaces between parts. count is read only after the query, from the helper's
	 * count field. The volume string is a 1-based index into the combined book list, so volume
	 * "40" shows bookNames.get(39).
	 */
	public void updateListViewContent(){
		favoritesList = dbHelper.getAllFavorites(startVolume,limit,offset);
		count = dbHelper.count;
		favoritesString =new ArrayList<String>(favoritesList.size());
		List<String> bookNames = new ArrayList<String>();
        String[] ov = this.getResources().getStringArray(R.array.old_volumes);
        for (String item : ov) {
			bookNames.add(item);
		}
        ov = this.getResources().getStringArray(R.array.new_volumes);
        for (String item : ov) {
			bookNames.add(item);
		}
		for (Favorite favorite : favoritesList) {
			favoritesString.add(bookNames.get(Integer.parseInt(favorite.getVolume())-1)+"  "+favorite.getChapter()+":"+favorite.getSubchapter()+ "  " + favorite.getTags());
		}
		listview = findViewById(R.id.list_favorites);
		Adapter4FavoriteList baseAdapterNew = new Adapter4FavoriteList(this);
		baseAdapterNew.setContentList(favoritesString);
		baseAdapterNew.setTextsize(textsize);
		listview.setAdapter(baseAdapterNew);
		// Registering again on each update keeps the long-press menu attached to the list view.
		registerForContextMenu(listview);
	}
	 
	public static final int CCM_FAVORITE_DELETE = 120;
	public static final int CCM_FAVORITE_EDIT = 121;
	public static final int CCM_FAVORITE_LOCATE  = 122;
	public static final int CCM_FAVORITE_SEND =  123;
	
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if(v.getId()==R.id.list_favorites){
			// The adapter was built from favoritesList, so the clicked row position is also that
			// favorite's index in the list.
			AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo)menuInfo;
			int pos = cmi.position;
			Favorite favorite = favoritesList.get(pos);
			List<String> bookNames = new ArrayList<String>();
	        String[] ov = this.getResources().getStringArray(R.array.old_volumes);
	        for (String item : ov) {
				bookNames.add(item);
			}
	        ov = this.getResources().getStringArray(R.array.new_volumes);
	        for (String item : ov) {
				bookNames.add(item);
			}
			int bookNameIndex = Integer.parseInt(favorite.getVolume())-1;
			// The header shows the book name plus chapter:subchapter, using the same 1-based
			// volume lookup as the list rows.
			menu.setHeaderTitle(bookNames.get(bookNameIndex)+" "+favorite.getChapter()+":"+favorite.getSubchapter());
			menu.add(0, CCM_FAVORITE_LOCATE, 0,getResources().getString(R.string.ccm_locate));
			menu.add(0,CCM_FAVORITE_SHARE, 2, getString(R.string.title_share));
			menu.add(0,CCM_FAVORITE_DELETE,3,getResources().getString(R.string.ccm_delete));
		}
	}

	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// Returns true without acting when the row view or its text is null.
		TextView textview = (TextView) info.targetView;
		if (textview == null) {
			return true;
		}
		CharSequence cs = textview.getText();
		if (cs == null) {
			return true;
		}
		List<String> bookNames = new ArrayList<String>();
        String[] ov = this.getResources().getStringArray(R.array.old_volumes);
        for (String bookName : ov) {
			bookNames.add(bookName);
		}
        ov = this.getResources().getStringArray(R.array.new_volumes);
        for (String bookName : ov) {
			bookNames.add(bookName);
		}
		// The position is relative to the current page, matching favoritesList.
		final int position=info.position;
		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		switch (item.getItemId()) {
		case CCM_FAVORITE_EMAIL: {
			if (favoritesList == null) {
			} else {
				final Favorite toemail = favoritesList.get(position);
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("plain/text");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "" });
				String tags=toemail.getTags();
				int indexOf = tags.indexOf(" ");
				// A subject is added only when the text contains a space; the text is always sent
				// as the body.
				if(indexOf>-1){
					emailIntent.putExtra(
							android.content.Intent.EXTRA_SUBJECT,
							bookNames.get(Integer.parseInt(toemail.getVolume())-1)
							+ " "
							+ toemail.getChapter()
							+":"
							+ toemail.getSubchapter());
				}
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,tags);
				// This replaces the earlier "plain/text" type before the chooser is built.
				emailIntent.setType("message/rfc822");
				Intent sender = Intent.createChooser(emailIntent,getResources().getString(R.string.title_dialog_email));
				startActivityForResult(sender, 1);
			}
			break;
		}
		case CCM_FAVORITE_SEND: {
			if (favoritesList == null) {
			} else {
				final Favorite tosms = favoritesList.get(position);
				try {
					Intent it = new Intent("android.intent.action.VIEW");
					it.putExtra("sms_body", tosms.getTags());
					it.setType("vnd.android-dir/mms-sms");
					startActivityForResult(it, 1);
				} catch (Exception e) {
				}
				return true;
			}
			break;
		}
		case CCM_FAVORITE_LOCATE:
			if (favoritesList == null) {
			} else {
				final Favorite tolocate = favoritesList.get(position);
				String volume = tolocate.getVolume();
				int tolocatechapter = tolocate.getChapter();
				int tolocatesubchapter = tolocate.getSubchapter();

				Intent mIntent = new Intent();
				Bundle bundle = new Bundle();
				// The result carries the volume string under "key", and the chapter and subchapter
				// under "chapterIndex" and "chapterSubIndex". The activity then finishes so the
				// caller receives it.
				bundle.putString("key", volume);
				bundle.putInt("chapterIndex", tolocatechapter);
				bundle.putInt("chapterSubIndex", tolocatesubchapter);
				mIntent.putExtras(bundle);
				FavoriteActivity.this.setResult(RESULT_OK, mIntent);
				FavoriteActivity.this.finish();
				return true;
			}
			break;
		case CCM_FAVORITE_SHARE:
			if (favoritesList == null) {
			} else {
				try{
					Favorite tolocate = favoritesList.get(position);
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
							bookNames.get(Integer.parseInt(tolocate.getVolume())-1)
							+ " "
							+ tolocate.getChapter()
							+":"
							+ tolocate.getSubchapter());
					intent.putExtra(android.content.Intent.EXTRA_TEXT,
							tolocate.getTags());

					startActivityForResult(Intent.createChooser(intent,getString(R.string.title_share)),1);
					return true;
				}catch(Exception e){
				}
			}
			break;
		case CCM_FAVORITE_DELETE:
			if (favoritesList == null) {
			} else {
				final Favorite todelete = favoritesList.get(position);
	
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.title_delete_favorite));
				// The confirmation message shows the book name followed by toStringWithoutVolume.
				builder.setMessage(bookNames.get(Integer.parseInt(todelete.getVolume())-1)+" "+todelete.toStringWithoutVolume());
				builder.setNegativeButton(getString(R.string.title_delete),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									try{
										// Deletes by database id and then requeries the current
										// page with the same startVolume, limit and offset.
										getDatahelper().delete(todelete.getId());
										updateListViewContent();
										Toast.makeText(FavoriteActivity.this,
														getString(R.string.msg_favorite_removed),
														Toast.LENGTH_LONG).show();
									}catch(Exception e){
										Toast.makeText(FavoriteActivity.this,
												getString(R.string.msg_failed_to_remove_favorite),
												Toast.LENGTH_LONG).show();
									}
								}
							});
				builder.setNeutralButton(getString(R.string.title_cancel), null);
				builder.show();
				return true;
			}
			break;
			default:
				return super.onContextItemSelected(item);
		}
		// Reached when favoritesList is null or when building the share intent throws.
		return false;
	}
	

}
