/*
 * Builds a Lucene full-text index of verses on external storage from 66 numbered text assets, with
 * one document per verse, on a background AsyncTask. onCreate first clears the index-created
 * preference. It then either shows a low-space dialog that closes the screen, or creates and
 * starts the task. The task writes the index and advances the progress bar once per book.
 * onPostExecute stores whether the build succeeded and finishes the activity, with RESULT_OK only
 * on success, and onDestroy cancels a task that is still running.
 */
package com.mineto.ace.asv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

/**
 * 创建索引的Activity
 */
public class SearchIndexBuildActivity extends Activity {
	private Button btnReturn;
	/**
	 * Held so onDestroy can cancel the build; it stays null when the low-space dialog path is
	 * taken.
	 */
	private AsyncTask<Void, String, Boolean> task;
	/**
	 * Shared by the task callbacks to show progress; it is assigned only in the branch that starts
	 * the task.
	 */
	private ProgressBar pb;

	/**
	 * 获取存储剩余空间，以M为单位
	 */
	public static long getSDCardMegsFree() {
		// Multiplies available blocks by block size and integer-divides by 1024*1024, so the
		// result rounds down. For example, 5000 blocks of 4096 bytes are 20480000 bytes, which
		// gives 19.
		File path = Environment.getExternalStorageDirectory(); // 取得sdcard文件路径
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		long megs_available = ((availableBlocks * blockSize) / (1024 * 1024));
		Log.d("SearchIndexBuildActivity", "Megs available on SD card :"
				+ megs_available);
		return megs_available;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buildindex);
		// Keeps the screen on for as long as this window is shown, which covers the whole build.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		SharedPreferences settings = getSharedPreferences(
				getString(R.string.preference_name), MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// 将原生的f18索引状态设置为false
		editor.putBoolean(Consts.INDEX_CREATED, false);
		// The flag is cleared before the build starts. It only becomes true in onPostExecute once
		// every book is indexed, so a build that fails, is interrupted or cancelled leaves it false.
		editor.commit();

		// Twenty megabytes is the floor. Below it no task is created, the dialog's button only
		// closes the screen, and the preference stays false.
		if (getSDCardMegsFree() < 20) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.message_less_space_for_index_creation);
			builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			builder.show();
		} else {
			btnReturn = findViewById(R.id.btn_index_return);
			btnReturn.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					finish();
				}
			});

			pb = findViewById(R.id.index_progress);
			pb.setMax(100);
			// The bar starts at 11, onPreExecute moves it to 12, and each book then adds one.
			pb.setProgress(11);

			task = new AsyncTask<Void, String, Boolean>() {

				@Override
				protected void onCancelled() {
					super.onCancelled();
				}

				@Override
				protected Boolean doInBackground(Void... params) {
					Log.d("asynctask", "doInBackground");
					boolean everyBook = true;

					File edir = Environment.getExternalStorageDirectory();

					// The index directory is named by a string resource under the external storage
					// root; mkdirs creates any missing parent directories too.
					File tdir = new File(edir + "/"
							+ getString(R.string.acebible_kjv_index));
					if (!tdir.exists()) {
						tdir.mkdirs();
					}

					// Passing true to the IndexWriter creates a new index in place of whatever the
					// directory held, so every build starts from nothing.
					try {
						// 存放Lucene索引File对象
						Directory dir = FSDirectory.open(tdir);
						// 建立IndexWriter对象
						IndexWriter writer = new IndexWriter(dir,
								new StandardAnalyzer(Version.LUCENE_31), true,
								IndexWriter.MaxFieldLength.UNLIMITED);
						// 逐条建立索引
						AssetManager assets = getAssets();
						// Books 1 to 66 are read from two-digit asset names, so book 7 opens
						// 07.txt and book 42 opens 42.txt. The same two-digit string is stored in
						// the book field.
						for (int i = 1; i <= 66; i++) {

							// Publishing null still triggers onProgressUpdate, which is what moves
							// the bar one step per book.
							publishProgress(null);

							String str = (i < 10 ? "0" : "") + i + ".txt";
							InputStream is = null;
							try {
								is = assets.open(str);

								// Asset bytes are decoded with the charset named in a string
								// resource.
								String encoding = getResources().getString(
										R.string.encoding);
								InputStreamReader isr = new InputStreamReader(
										is, encoding);
								BufferedReader br = new BufferedReader(isr,
										10240);

								// Lines are appended with no separator, so the whole book becomes
								// one string in which verses are set apart only by double
								// whitespace.
								StringBuilder sb = new StringBuilder(10240);
								while (true) {
									String line = br.readLine();
									if (null == line) {
										break;
									}
									sb.append(line);
								}

								br.close();

								// A book whose text is two characters or shorter adds no documents
								// and raises no error.
								if (sb.length() > 2) {
									String filecontent = sb.toString();
									sb.setLength(0);

									// Each piece after the split is one verse. The piece before
									// the first separator is skipped because j starts at 1.
									String[] xs = filecontent.split("\\s\\s");

									for (int j = 1; j < xs.length; j++) {
										String qline = xs[j];
										// 找出第一个空格第一次出现的地方，返回的是从0开始的下标值
										int index = qline.indexOf(' ');
										// A piece reads as chapter:verse, a space, then the text.
										// For example, "3:16 text" gives chandsub "3:16", and
										// content keeps the leading space because substring starts
										// at the space.
										String content = qline.substring(index);
										String chandsub = qline.substring(0,
												index);
										// Splitting "3:16" on the colon gives ch "3" and sub "16",
										// stored unanalyzed so they match only as exact strings.
										String ch = chandsub.split(":")[0];
										String sub = chandsub.split(":")[1];

										// 新建一个Document对象,每一节都是一个document
										Document doc = new Document();

										// 将每节的内容添加到Document对象中
										doc.add(new Field("contents", content,
												Field.Store.YES,
												Field.Index.ANALYZED));
										// 将书的名称添加到Document对象中
										doc
												.add(new Field(
														"book",
														(i < 10 ? "0" : "") + i,
														Field.Store.YES,
														Field.Index.NOT_ANALYZED));
										// 将章节名称添加到Document对象中
										doc.add(new Field("chapter", ch,
												Field.Store.YES,
												Field.Index.NOT_ANALYZED));
										// 将小节名称添加到Document对象中
										doc.add(new Field("subchapter", sub,
												Field.Store.YES,
												Field.Index.NOT_ANALYZED));
										// 在索引增加Document对象
										writer.addDocument(doc);
									}
								}

							} catch (IOException e) {
								// A failure in one book drops the rest of that book only. The loop
								// goes on with the next book, but the index is not reported as built.
								e.printStackTrace();
								everyBook = false;
							}

						}
						// Closing the writer flushes the added documents. An IOException from
						// opening, creating or closing the writer reaches the outer catch and
						// returns false, whatever everyBook holds.
						writer.close();
					} catch (IOException e) {
						e.printStackTrace();
						return false;
					}
					return everyBook;
				}

				@Override
				protected void onPreExecute() {
					Log.d("asynctask", "onPreExecute");
					SearchIndexBuildActivity.this.pb.setProgress(12);
					super.onPreExecute();
				}

				@Override
				protected void onPostExecute(Boolean result) {
					Log.d("asynctask", "onPostExecute index created! ");
					// The bar is set to 99 of 100 whether or not the build succeeded.
					SearchIndexBuildActivity.this.pb.setProgress(pb.getMax() - 1);

					SharedPreferences settings = getSharedPreferences(
							getString(R.string.preference_name), MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					// Stores the task's result, so the flag becomes true only when every book was
					// read and the writer closed without error.
					editor.putBoolean(Consts.INDEX_CREATED, result);
					editor.commit();

					// On failure no result is set, so the caller sees the default result.
					if (result) {
						setResult(RESULT_OK);
					}
					finish();

					super.onPostExecute(result);
				}

				@Override
				protected void onProgressUpdate(String... values) {
					// Each book adds one, and the value wraps modulo 99. Starting from 12, the bar
					// reaches 78 after 66 books.
					SearchIndexBuildActivity.this.pb.setProgress((1 + pb
							.getProgress()) % 99);
					super.onProgressUpdate(values);
				}
			};

			task.execute();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		try {
			// Cancellation is requested only while the task is running, and cancel(true) may
			// interrupt the background thread. Any exception from the check is swallowed so that
			// super.onDestroy still runs.
			if (task != null && task.getStatus().equals(AsyncTask.Status.RUNNING)) {
				task.cancel(true);
			}
		} catch (Exception e) {
		}

		super.onDestroy();
	}

}
