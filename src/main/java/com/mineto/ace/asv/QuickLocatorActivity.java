/*
 * Lets the user pick a book, chapter and verse, and returns them to the caller as the extras
 * "key", "chapterIndex" and "chapterSubIndex". It also keeps a short quick list of earlier picks
 * in SharedPreferences under "locate_enlist". onCreate reads the intent extras, loads the stored
 * quick list, then wires the two book spinners, the chapter and verse spinners, the buttons and
 * the list. Picking a book in either book spinner clears the other one and reads that book's
 * verse-count lines from an asset into numberLineList. It then fills the chapter spinner and
 * installs a chapter listener that fills the verse spinner from those lines. Book keys run 1..N
 * for the old volumes and N+1.. for the new volumes, where N is the length of the old_volumes
 * array.
 */
package com.mineto.ace.asv;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Finishes with RESULT_OK and the three extras when a pick or a quick-list entry is chosen, or
 * with RESULT_CANCELED when parsing a selection throws.
 */
public class QuickLocatorActivity extends Activity {

	
	/**
	 * Set to 0 when a quick-list entry is located, just before the activity finishes.
	 */
	protected int firstVisibleItem;

	
	/**
	 * Context-menu item ids, offset by 200; onCreateContextMenu and onContextItemSelected both
	 * switch on them.
	 */
	public static final int CCM_ENLIST_LOCATE=1+200;
	public static final int CCM_ENLIST_DELETE=2+200;
	public static final int CCM_ENLIST_CLEAR=3+200;
	
	/**
	 * Strings from the "xs" extra, indexed by chapterIndex; an entry whose first space-delimited
	 * token has the form "chapter:verse" is used to preselect the chapter and verse spinners.
	 */
	private String[] xs;
	/**
	 * Row text size for the quick list, capped in loadAttribute at twice the platform Large text
	 * size.
	 */
	private int listTextSize;
	/**
	 * Book key the activity was opened with, "01" when absent; it is parsed as an int in several
	 * places, so it must be numeric.
	 */
	private String key;
	/**
	 * Used both as a 1-based chapter (minus 1 for the spinner position) and as an index into xs.
	 */
	private int chapterIndex;
	private int resourceId;
	private static final String TAG = "QuickLocatorActivity";
	/**
	 * Verse-count lines of the currently selected book, replaced on every book selection and read
	 * by the chapter listener.
	 */
	private List<String> numberLineList;
	/**
	 * Book key that numberLineList was read for; it is compared with key to decide whether to
	 * preselect from xs.
	 */
	private int numberLineListKey;
	/**
	 * Quick-list entries, newest first, each shaped "bookkey   title   chapter-verse" with
	 * three-space separators that getListAdapterContent and CCM_ENLIST_LOCATE split on.
	 */
	public List<String> enlist=new ArrayList();
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order loadAttribute, fetchQuickListRows, bindWidgets matters, because bindWidgets
        // parses key and displays enlist.
        super.onCreate(savedInstanceState);
        Log.d(TAG,"oncreate");
        setContentView(R.layout.locator );
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        Intent it = getIntent();
		if (it != null) {
			loadAttribute(it);
			fetchQuickListRows();
			bindWidgets();
		} else {
			finish();
		}
		
		
	}
    
    
    
	
	/**
	 * Position 0 of each book spinner holds a title, so a spinner position equals the 1-based
	 * index into its volume array. An old book's key is therefore its ot position, and a new
	 * book's key is the old length plus its nt position.
	 */
	private void bindWidgets() {
		
		final String[] old_volumes=getResources().getStringArray(R.array.old_volumes);
		final int old_volumes_length=old_volumes.length;
		// Throws NumberFormatException if key is not numeric.
		final int ki=Integer.parseInt(key);

		
		List<String> list_ot_ori = Arrays.asList(old_volumes);
		List<String> list_ot = new ArrayList<String>();
		list_ot.add(0, getResources().getString(R.string.title_ot));
		list_ot.addAll(list_ot_ori);
		final int spinnerResource=R.layout.simple_spinner_item;
		ArrayAdapter<String> old_adapter_spinner = new ArrayAdapter<String>(this,spinnerResource,
				list_ot.toArray(new String[list_ot.size()]));
		
		List<String> list_nt_ori = Arrays.asList(getResources().getStringArray(R.array.new_volumes));
		List<String> list_nt = new ArrayList<String>();
		list_nt.add(0, getResources().getString(R.string.title_nt));
		list_nt.addAll(list_nt_ori);
		ArrayAdapter<String> new_adapter_spinner = new ArrayAdapter<String>(this,spinnerResource,
				list_nt.toArray(new String[list_nt.size()]));
		
		final Spinner ot_spinner=findViewById(R.id.locator_ot_spinner);
		ot_spinner.setAdapter(old_adapter_spinner);
		final Spinner nt_spinner=findViewById(R.id.locator_nt_spinner);
		nt_spinner.setAdapter(new_adapter_spinner);
		final Spinner chapter_spinner=findViewById(R.id.locator_ch_word);
		final Spinner verse_spinner=findViewById(R.id.locator_verse_word);
		
		// Listeners are attached before the selections below, so selecting the starting book runs
		// the same code that fills the chapter and verse spinners.
		bindOtSpinnerItemSelectedListener(spinnerResource, ot_spinner, nt_spinner,
				chapter_spinner, verse_spinner);
		bindNtSpinnerItemSelectedListener(old_volumes_length, spinnerResource, ot_spinner,nt_spinner,chapter_spinner, verse_spinner); 
		
		// Example: with 10 old volumes, ki 13 selects nt position 3, while ki 4 selects ot
		// position 4.
		if (ki<=old_volumes_length){
			nt_spinner.setSelection(0);
			ot_spinner.setSelection(ki);
			chapter_spinner.setSelection(chapterIndex-1);
		} else{
			ot_spinner.setSelection(0);
			nt_spinner.setSelection(ki-old_volumes_length);
			chapter_spinner.setSelection(chapterIndex-1);
		}
		final ListView lv=findViewById(R.id.listview_enlist);
		Button buttonLocatorEnlist=findViewById(R.id.locator_btnEnlist);
		// The Enlist button puts the current pick at the top of the quick list and appends it to
		// the stored string.
		buttonLocatorEnlist.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
		    	// The list shows BaseAdapterNull until it is rebuilt at the end of this handler,
		    	// and stays that way on the early return below.
		    	lv.setAdapter(new BaseAdapterNull(QuickLocatorActivity.this));
		    	int bookkey=0;
		    	int chapexp=0;
		    	int subexp=0;
		    	// The ot spinner is checked first; with neither spinner holding a book there is
		    	// nothing to store.
		    	if (ot_spinner.getSelectedItemPosition()>0){
			    	bookkey=ot_spinner.getSelectedItemPosition();
		    	} else if (nt_spinner.getSelectedItemPosition()>0){
			    	bookkey=old_volumes_length+nt_spinner.getSelectedItemPosition();
		    	} else {
		    		return;
		    	}
		    	if (bookkey==ki){
	    			chapexp = Integer.parseInt(""+chapter_spinner.getSelectedItem());
	    			subexp =  Integer.parseInt(""+verse_spinner.getSelectedItem());
		    	 } else{
                 	
                 	chapexp = Integer.parseInt(""+chapter_spinner.getSelectedItem());
	    			subexp =  Integer.parseInt(""+verse_spinner.getSelectedItem());
                 }
		    	String booktitle=getStrForKey(bookkey);
		    	// Example: key 43, title "John", chapter 4, verse 8 gives "43   John   4-8".
		    	String listcontent = ""+bookkey+"   "+booktitle+"   "+chapexp+"-"+subexp;
		    	// A duplicate pick is neither added again nor moved to the top, but the list is
		    	// still redrawn.
		    	if (!enlist.contains(listcontent)) {
		    		
		    		// From 9 or more entries the loop trims to 8 before the add, so the list holds
		    		// at most 9 entries after any add.
		    		if (enlist.size()>8) {
			    		SharedPreferences settings=getSharedPreferences(getString(R.string.preference_name),MODE_PRIVATE);   
			    		SharedPreferences.Editor editor=settings.edit();
			    		String enlistStr=settings.getString("locate_enlist", "");
			    		
			    		// drop the oldest entries from the list and from the stored "###"-joined string
			    		while(enlist.size()>8){
			    			// The last element is the oldest, because new entries go to index 0.
			    			String rc=enlist.get(enlist.size()-1);
			    			enlist.remove(enlist.size()-1);
			    			// Each stored entry is preceded by "###", so removing "###"+rc where the
			    			// next entry or the end follows deletes that entry alone.
			    			enlistStr = enlistStr.replaceAll(Pattern.quote("###"+rc)+"(?=###|$)", "");
			    		}
			    		enlist.add(0, listcontent);
			    		
			    		// The stored string is kept oldest first, so the new entry is appended at
			    		// its end.
			    		editor.putString("locate_enlist", enlistStr+"###"+listcontent.trim());
			    		editor.commit();
			    	} else{
			    		enlist.add(0, listcontent);
			    		SharedPreferences settings=getSharedPreferences(getString(R.string.preference_name),MODE_PRIVATE);   
			    		SharedPreferences.Editor editor=settings.edit();
			    		String enlistStr=settings.getString("locate_enlist", "");
			    		editor.putString("locate_enlist", enlistStr+"###"+listcontent.trim());
			    		editor.commit();
			    	}
		    	}
		    	
		    	// Rows show each entry without its leading book key.
		    	BaseAdapterNew ba1=new BaseAdapterNew(QuickLocatorActivity.this); 
		    	List<String> contentList=getListAdapterContent(enlist);
		    	ba1.setContentList(contentList);
		    	ba1.setTextsize(listTextSize);
		    	ba1.setResourceId(resourceId);
		    	lv.setAdapter(ba1);
		    	lv.requestFocus();
	         }
		});
		
		//show lv
		BaseAdapterNew ba=new BaseAdapterNew(QuickLocatorActivity.this); 
    	// Initial display of the entries loaded by fetchQuickListRows.
    	List<String> contentList=getListAdapterContent(enlist);
    	ba.setContentList(contentList);
    	ba.setResourceId(resourceId);
    	ba.setTextsize(listTextSize);
    	lv.setAdapter(ba);
    	lv.requestFocus();
		
		// Lets a long press on a row reach onCreateContextMenu.
		registerForContextMenu(lv);
		
		
		
		
		
		Button locatorOK = findViewById(R.id.locator_btnOK);
		 // The OK button returns the current book, chapter and verse.
		 locatorOK.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View view) {
	        	 int bookkey=0;
	        	 try{
	        		 if (ot_spinner.getSelectedItemPosition()>0){
	 			    	bookkey=ot_spinner.getSelectedItemPosition();
	 		    	
	 		    	} else if (nt_spinner.getSelectedItemPosition()>0){
	 		    	bookkey=old_volumes_length+nt_spinner.getSelectedItemPosition();
	 		    	
	 		    	} else{
	 			         return;
	 		    	}
	        		 
	            } catch (Exception e) {
		    		  Intent mIntent = new Intent();
			          setResult(RESULT_CANCELED, mIntent);
			          finish(); // finish activity    
			          return;  
		         }
	        
					try {
						 // For the book the activity was opened with, the original key string is
						 // returned unchanged. Other books get a two-digit key, so 5 becomes "05"
						 // and 43 stays "43".
						 if (bookkey==ki){
	                		 int chapexp=Integer.parseInt(""+chapter_spinner.getSelectedItem());
		                	 int subexp=Integer.parseInt(""+verse_spinner.getSelectedItem());
		                     Intent mIntent = new Intent();
				             Bundle bundle = new Bundle();  
				             bundle.putString("key", key);
				             bundle.putInt("chapterIndex", chapexp);
				             bundle.putInt("chapterSubIndex", subexp);
				             mIntent.putExtras(bundle); 
				             setResult(RESULT_OK, mIntent);
				             finish();
	                	 } else{
	                		
	                		int chapexp=Integer.parseInt(""+chapter_spinner.getSelectedItem());
		                	int subexp=Integer.parseInt(""+verse_spinner.getSelectedItem());
	                		 String keyStr = bookkey<10 ? "0"+bookkey : ""+bookkey;
		                	
		                     Intent mIntent = new Intent();
				             Bundle bundle = new Bundle();  
				             bundle.putString("key", keyStr);
				             bundle.putInt("chapterIndex", chapexp);
				             bundle.putInt("chapterSubIndex", subexp);
				             mIntent.putExtras(bundle); 
				             setResult(RESULT_OK, mIntent);
				             finish();  
	                	 }
					} 
	                 catch (Exception e) {
	                		  Intent mIntent = new Intent();
					          setResult(RESULT_CANCELED, mIntent);
					          finish(); // finish activity	
		              }  

	             
	         }

	     });
		 
 	}



	
	/**
	 * Drops the book key: for "43   John   4-8", indexOf gives 2 and the trimmed rest is "John
	 * 4-8". An entry without three spaces makes indexOf return -1, and substring then throws.
	 */
	private List<String> getListAdapterContent(List<String> tmp) {
		List<String> contentList=new ArrayList<String>();
		for (String ix : tmp) {
			int startindex = ix.indexOf("   ");
			String ix2 = ix.substring(startindex).trim();
			contentList.add(ix2);
		}
		return contentList;
	}



	private void loadAttribute(Intent it) {
		xs=it.getStringArrayExtra("xs");
		// The Large text appearance supplies the default size and the cap. Example: if Large is 20
		// px, a requested 50 becomes 40.
		TextAppearanceSpan textappearancespan = new TextAppearanceSpan( this, android.R.style.TextAppearance_Large);
		
		int largeTextSize = textappearancespan.getTextSize();
		listTextSize=it.getIntExtra("listTextSize",largeTextSize );
		if (listTextSize>largeTextSize*2)
			listTextSize=largeTextSize*2;
		key=it.getStringExtra("key");
		if (key==null)
			key="01";
		chapterIndex=it.getIntExtra("chapterIndex", 0);
		Log.d("locate", key);
		// Row layout passed to BaseAdapterNew, R.layout.select_text by default.
		resourceId=it.getIntExtra("listview_resource_id", 
				R.layout.select_text);
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(TAG,"onConfigurationChanged");
	    super.onConfigurationChanged(newConfig);
	    
	    setContentView(R.layout.locator );
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    fetchQuickListRows();
	    bindWidgets();
	}

	/**
	 * simpleSpinnerDropdownItem is the item layout used for the chapter and verse adapters.
	 */
	private void bindNtSpinnerItemSelectedListener(final int old_volumes_length,
			final int simpleSpinnerDropdownItem, final Spinner ot_spinner,
			final Spinner nt_spinner,final Spinner chapter_spinner,
			final Spinner verse_spinner) {
		nt_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long id) {
				Log.d(TAG, "onItemSelected"+position);
				// Position 0 is the title and does nothing, which also stops the two book
				// listeners from resetting each other in a loop.
				if (position>0){
					// Keeps a book in only one book spinner, since the OK and Enlist handlers read
					// the ot spinner first.
					ot_spinner.setSelection(0);
					
					List<String> linelist=new ArrayList();
					BufferedReader br=null;
					try {
						InputStream is = getAssets().open("versesinchapters_nt.txt");
						InputStreamReader isr=new InputStreamReader(is);
						br = new BufferedReader(isr, 10240);
						
						// Lines are kept when they start with the new-volume book key, the old
						// length plus the position.
						String positionStr=""+(old_volumes_length+position);
					    while(true) {
					        String line = br.readLine();
					        if (line != null){
					        	
					        if (!line.trim().equals("") && line.startsWith(positionStr)){
					        	linelist.add(line);
					        }
					        } else {
					        	break;
					        }
					      }
					    
					    // The field is swapped rather than captured, so a chapter listener always
					    // sees the lines of the latest book.
					    if (numberLineList != null){
					    	numberLineList.clear();
					    	numberLineList=null;
					    }
					    numberLineList=linelist;
					    numberLineListKey=old_volumes_length+position;
					    String[] ksa;
					    
					    
	 		    		List<String> kslist = new ArrayList<String>();
	 		    		
	 		    		// Index position-1 because position 0 of the spinner is the title.
	 		    		int chapterCount=Integer.parseInt(getResources().getStringArray(R.array.new_volumes_chapter_count)[position-1]);
	 		    		for(int i=1;i<=(chapterCount);i++){
	 		    			kslist.add(""+i);
	 		    		}
						ksa = new String[kslist.size()];
						
						kslist.toArray(ksa);
						ArrayAdapter<String> ch_adapter_spinner;
						
						ch_adapter_spinner = new ArrayAdapter<String>(QuickLocatorActivity.this,
								simpleSpinnerDropdownItem
								,ksa);
						chapter_spinner.setAdapter(ch_adapter_spinner);
						
						// Finds the line whose second ':' field equals the chapter and uses its
						// third field as the verse count, falling back to 1. Example: "43:4:54"
						// with chapter "4" gives verses "1".."54".
						AdapterView.OnItemSelectedListener chapter_spinner_listener=
         	         new AdapterView.OnItemSelectedListener(){
         	        	 
         				

						@Override
						public void onItemSelected(
								AdapterView<?> adapterview, View arg1,
								int position, long id) {
							
							   String chapter=chapter_spinner.getSelectedItem().toString();
           	                String verseTarget="1";
           	                // lines look like "book:chapter:verseCount"
           	                for (String line : numberLineList) {
           	                	
           	                	String[] fields = line.split(":");
           	                	if (fields.length>2 && fields[1].equalsIgnoreCase(""+chapter) ){
           	                		verseTarget=fields[2];
           	                		break;
           	                	}
							}
           	                
           	                
           	                int verseTargetIndex=Integer.parseInt(verseTarget);
           	                String[] versesArr=new String[verseTargetIndex];
           	                for(int i=0;i<verseTargetIndex;i++){
           	                	versesArr[i]=""+(i+1);
           	                } 
           	                
           	                
						
           	                ArrayAdapter<String> verse_spinner_adapter ;
         						
         				
           	                verse_spinner_adapter = new ArrayAdapter<String>(QuickLocatorActivity.this,
           	                		simpleSpinnerDropdownItem
           	                	,versesArr);
							verse_spinner.setAdapter(verse_spinner_adapter);
						}

         				@Override
 						public void onNothingSelected(
 								AdapterView<?> arg0) {
         					
 						}
         	    	};
         	    	 
         	    	 // Replaces any chapter listener installed by an earlier book selection.
         	    	 chapter_spinner.setOnItemSelectedListener(chapter_spinner_listener) ;
						
 		    		
					    
					    // Only for the book the activity was opened with: xs[chapterIndex] like
					    // "4:8 ..." gives head "4:8", which sets chapter position 3 and verse
					    // position 7.
					    if (numberLineListKey == Integer.parseInt(key)){
					    	Log.d(TAG, "numberLineListKey == Integer.parseInt(key)) ");
					    	String currentline = xs[chapterIndex].trim();
					    	int headIndex=currentline.indexOf(" ");
					    	int ch=0;
					    	int sub=0;
					    	
					    	
					    	if (headIndex>-1){
					    		Log.d(TAG, "headIndex > -1");
					    		String head=currentline.substring(0,headIndex);
					    		
					    		String[] chsub=head.split(":");
					    		if (chsub.length>1){
					    			ch=Integer.parseInt(chsub[0]);
					    			sub=Integer.parseInt(chsub[1]);
					    			
					    			chapter_spinner.setSelection(ch-1);
					    			verse_spinner.setSelection(sub-1);
					    		}
					    		
					    	} else{
					    		Log.d(TAG, "not headIndex > -1");
					    	}
					    	
					    } else{
					    	
					    	Log.d(TAG, "numberLineListKey is "+numberLineListKey);
					    	Log.d(TAG, "numberLineListKey != Integer.parseInt(key)) ");
					    }
					    
					    
				}catch (Exception e) {
					// Missing asset, bad numbers or an out-of-range index end up here; whatever
					// was set before the throw stays.
					e.printStackTrace();
				} finally{
					try{
						// If opening the asset failed, br is still null, and the
						// NullPointerException from close is caught below.
						br.close();
					}  catch (Exception e) {
						e.printStackTrace();
					}
				}
					
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}});
	}

	/**
	 * Same flow as the new-volume listener, reading the old-volume asset; here the book key equals
	 * the spinner position and exceptions are dropped without logging.
	 */
	private void bindOtSpinnerItemSelectedListener(final int simpleSpinnerDropdownItem,
			final Spinner ot_spinner, final Spinner nt_spinner,final Spinner chapter_spinner,
			final Spinner verse_spinner) {
		ot_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long id) {
				Log.d(TAG, "onItemSelected"+position);
				if (position>0){
					nt_spinner.setSelection(0);
					
					List<String> linelist=new ArrayList();
					BufferedReader br=null;
					try {
						
						InputStream is = getAssets().open("versesinchapters_ot.txt");
						InputStreamReader isr=new InputStreamReader(is);
						br = new BufferedReader(isr, 10240);
						
						// Pads to two digits so position 5 matches lines starting "05".
						String positionStr=position>9 ? ""+position : "0"+position;
					    while(true) {
					        String line = br.readLine();
					        if (line != null){
					        if (!line.trim().equals("") && line.startsWith(positionStr)){
					        	linelist.add(line);
					        }
					        } else {
					        	break;
					        }
					      }
					    
					    if (numberLineList != null){
					    	numberLineList.clear();
					    	numberLineList=null;
					    }
					    numberLineList=linelist;
					    numberLineListKey=position;
					    String[] ksa;
					    
					    
	 		    		List<String> kslist = new ArrayList<String>();
	 		    		
	 		    		// Chapter count for this book, index position-1 past the title entry.
	 		    		int chapterCount=Integer.parseInt(getResources().getStringArray(R.array.old_volumes_chapterCnt)[position-1]);
	 		    		for(int i=1;i<=(chapterCount);i++){
	 		    			kslist.add(""+i);
	 		    		}
						ksa = new String[kslist.size()];
						
						kslist.toArray(ksa);
						ArrayAdapter<String> ch_adapter_spinner;
						
						ch_adapter_spinner = new ArrayAdapter<String>(
								
								QuickLocatorActivity.this,
								simpleSpinnerDropdownItem
								,ksa);
						chapter_spinner.setAdapter(ch_adapter_spinner);
						
						AdapterView.OnItemSelectedListener chapter_spinner_listener=
         	         new AdapterView.OnItemSelectedListener(){
         	        	 
         				

						@Override
						public void onItemSelected(
								AdapterView<?> adapterview, View arg1,
								int position, long id) {
							
							   String chapter=chapter_spinner.getSelectedItem().toString();
           	                String verseTarget="1";
           	                // lines look like "book:chapter:verseCount"
           	                for (String line : numberLineList) {
           	                	
           	                	String[] fields = line.split(":");
           	                	if (fields.length>2 && fields[1].equalsIgnoreCase(""+chapter) ){
           	                		verseTarget=fields[2];
           	                		break;
           	                	}
							}
           	                
           	                
           	                int verseTargetIndex=Integer.parseInt(verseTarget);
           	                String[] versesArr=new String[verseTargetIndex];
           	                for(int i=0;i<verseTargetIndex;i++){
           	                	versesArr[i]=""+(i+1);
           	                } 
           	                
           	                
						
           	                ArrayAdapter<String> verse_spinner_adapter;
           	                verse_spinner_adapter = new ArrayAdapter<String>(
           	                		QuickLocatorActivity.this,
           	                		simpleSpinnerDropdownItem
           	                	,versesArr);
							verse_spinner.setAdapter(verse_spinner_adapter);
						}

         				@Override
 						public void onNothingSelected(
 								AdapterView<?> arg0) {
         					
 						}
         	    	};
         	    	 
         	    	 chapter_spinner.setOnItemSelectedListener(chapter_spinner_listener) ;
						
 		    		
					    
					   
					    // Same preselection from xs as in the new-volume listener.
					    if (numberLineListKey == Integer.parseInt(key)){
					    	
					    	String currentline = xs[chapterIndex].trim();
					    	int headIndex=currentline.indexOf(" ");
					    	int ch=0;
					    	int sub=0;
					    	
					    	
					    	if (headIndex>-1){
					    		String head=currentline.substring(0,headIndex);
					    		
					    		String[] chsub=head.split(":");
					    		if (chsub.length>1){
					    			ch=Integer.parseInt(chsub[0]);
					    			sub=Integer.parseInt(chsub[1]);
					    			
					    			chapter_spinner.setSelection(ch-1);
					    			verse_spinner.setSelection(sub-1);
					    		}
					    		
					    	}
					    	
					    }
					    
					    
				}catch (Exception e) {
				} finally{
					try{
						br.close();
					}  catch (Exception e) {
					
					}
				}
					
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}});
	}
    
 
 
 private void fetchQuickListRows() {
	 // Reads the same preference file and key that the Enlist button and the context-menu actions
	 // write.
	 SharedPreferences settings=getSharedPreferences(getString(R.string.preference_name),MODE_PRIVATE);   
		String enlistStr=settings.getString("locate_enlist", "");
		enlist.clear();
		
		// The stored string starts with "###", so the first split element is empty and gets
		// skipped. Entries are stored oldest first and listed newest first, so "###a###b" gives
		// enlist [b, a].
		String[] entries = enlistStr.split("###");
		for(int i=0;i<entries.length;i++){
			String line=entries[i];
			if (line==null || line.trim().equalsIgnoreCase(""))
				continue;
			enlist.add(0, line);
		}
 	}
 
 

 /**
  * The menu header repeats the row text, which has no book key; locate has order 0, and delete and
  * clear both have order 1.
  */
 @Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		switch (v.getId()) {
		case R.id.listview_enlist: {
			AdapterView.AdapterContextMenuInfo cmi = (AdapterContextMenuInfo) menuInfo; 
			TextView tv = (TextView) cmi.targetView;
			String text= tv.getText().toString().trim();
			
			menu.setHeaderTitle(text);
			menu.add(0, CCM_ENLIST_LOCATE, 0, getString(R.string.ccm_enlist_locate));
			menu.add(0, CCM_ENLIST_DELETE, 1, getString(R.string.ccm_enlist_remove));
			menu.add(0, CCM_ENLIST_CLEAR, 1, getString(R.string.ccm_enlist_clear));
			break;
		}
		default:
			break;
		}
	}

 @Override
	public boolean onContextItemSelected(MenuItem item) {
		// info.position indexes enlist directly, which holds because the rows were built from
		// enlist in the same order.
		AdapterView.AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo(); 
		TextView textview = (TextView) info.targetView;
		if (textview == null) {
			return true;
		}
		
		CharSequence cs = textview.getText();
		if (cs == null) {
			return true;
		}
		
		//43   John   4-8
		String text = enlist.get(info.position);
			boolean flag = true;
			int position=info.position;
			switch (item.getItemId()) {
			
			case CCM_ENLIST_LOCATE: {
				
				// Example "43   John   4-8": keystr "43", last "John   4-8", chsub "4-8", which
				// gives chapter 4 and verse 8. A one-digit key is padded to "05"-style, and
				// without '-' the verse stays 1.
				int index = text.trim().indexOf("   ");
				String keystr = text.substring(0,index).trim();
				String last = text.substring(index).trim();
				
				int cindex = last.indexOf("   ");
				String chsub = last.substring(cindex).trim();
				String[] chsubArray = chsub.split("-");
				
				String targetKey ="";
				int chapter = 0;
				
				int subchapter = 1;
				targetKey = (keystr.length() < 2 ? "0" : "") + keystr;
				if(chsubArray.length>1){ // chsubArray[0] chapter
					chapter = Integer.parseInt(chsubArray[0]);
					subchapter = Integer.parseInt(chsubArray[1]);
				}else{
					
					chapter = Integer.parseInt(chsubArray[0]);
				}
				
				firstVisibleItem = 0;
		
				Intent mIntent = new Intent();
				Bundle bundle = new Bundle();  
				bundle.putString("key", targetKey);
				bundle.putInt("chapterIndex", chapter);
				bundle.putInt("chapterSubIndex", subchapter);
				
				mIntent.putExtras(bundle); 
				setResult(RESULT_OK, mIntent);
				finish();
				
				break;
			}
			
			
				case CCM_ENLIST_DELETE:
					// Removes the first equal entry from memory and the matching "###"-prefixed
					// entry from storage, then redraws the list.
					if (enlist.contains(text)) {
						enlist.remove(text);
						SharedPreferences settings=getSharedPreferences(getString(R.string.preference_name),MODE_PRIVATE);   
			    		SharedPreferences.Editor editor=settings.edit();
			    		String enlistStr=settings.getString("locate_enlist", "");
			    		// Removes "###"+text where the next entry or the end follows, so a longer
			    		// entry that begins with text stays. Entries were stored trimmed, which
			    		// matches text.
			    		String newenliststr = enlistStr.replaceAll(Pattern.quote("###"+text)+"(?=###|$)", "");
			    		editor.putString("locate_enlist", newenliststr);
			    		editor.commit();
						
				    	BaseAdapterNew ba=new BaseAdapterNew(this); 
				    	List<String> contentList=getListAdapterContent(enlist);
				    	ba.setContentList(contentList);
				    	ba.setResourceId(resourceId);
				    	ba.setTextsize(listTextSize);
				    	ListView listView=findViewById(R.id.listview_enlist);
				    	if (listView!=null){
				    		listView.setAdapter(ba);
				    		listView.requestFocus();
				    	}
					}
					break;
				case CCM_ENLIST_CLEAR:
					// Empties both the in-memory list and the stored string, and shows
					// BaseAdapterNull.
					if (enlist != null) {
						enlist.clear();
						SharedPreferences settings=getSharedPreferences(getString(R.string.preference_name),MODE_PRIVATE);   
			    		SharedPreferences.Editor editor=settings.edit();
			    		editor.putString("locate_enlist", "");
			    		editor.commit();
						
						ListView listView=findViewById(R.id.listview_enlist);
						if (listView != null) {
							listView.setAdapter(new BaseAdapterNull(this));
							listView.requestFocus();
						}
					}
					break;
				default:
					// Unknown ids go to the superclass, and false is returned so other handlers
					// can take the item.
					super.onContextItemSelected(item);
					flag = false;
					break;
			}
		return flag;
	}


/**
 * Keys 1..N index old_volumes at key-1, and larger keys index new_volumes at key-N-1. Example:
 * with N 10, key 13 gives new_volumes[2]; a key below 1 throws ArrayIndexOutOfBoundsException.
 */
public String getStrForKey(int bookkey){
	String title = null;
	String[] old_volumes_array = getResources().getStringArray(
			R.array.old_volumes);
	if (bookkey < old_volumes_array.length + 1) {
		title = old_volumes_array[bookkey - 1];
	}else{
		final String[] new_volumes_array = getResources()
				.getStringArray(R.array.new_volumes);
		title = new_volumes_array[bookkey-old_volumes_array.length-1];
	}
	return title;
}

}
