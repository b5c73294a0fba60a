/*
 * Lets the user pick files and overwrite their contents with random printable characters for a set
 * number of passes, then optionally rename them to a timestamp and delete them. onCreate applies
 * the theme and fullscreen preferences, restores the two checkbox states and wires the select
 * button, which checks storage permissions before opening MultiFilePickerDialog; onFilesSelected
 * then stores and sorts the chosen list and sets the progress maximum. BtnShred_Click asks for
 * confirmation and runs the work on a background thread that reads files, shredPasses and both
 * checkboxes, records one message per file name in messages, and posts status and progress updates
 * to handlers. isRunning is shared by that thread and the UI: clearing it from
 * showProcessRunningDialog makes the loop skip the remaining files, and the clear, select and back
 * actions refuse to proceed while it is set.
 */
package com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.filepicker.MultiFilePickerDialog;
import app.filepicker.SorterDialog;
import app.filelist.FileChooserAdapter;
import app.fileio.file.ExtendedFile;
import app.fileio.actions.ShredderCancelStateRunnable;
import app.fileio.actions.ShredderFinishRunnable;
import app.fileio.actions.ShredderDismissListener;
import app.fileio.actions.RequestShredderReadPermissionListener;
import app.filemanager.adapter.ResultItemAdapter;

import com.TelriBex.FileOpsPro.R;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class ShredderFileIOActivity extends AppCompatActivity
		implements MultiFilePickerDialog.SelectionListener, FileChooserAdapter.ItemClickListener {
	/**
	 * These handlers are created with the activity on its main thread, so the runnables the shred
	 * thread posts to them run on the UI thread, where views may be changed.
	 */
	public Handler progressHandler = new Handler();
	public Handler resultHandler = new Handler();
	public Handler statusHandler = new Handler();

	public ProgressBar progressBar;
	public ImageView processingGif;
	/**
	 * Number of files handled in the current run, whether they succeeded or failed; the progress
	 * bar uses it directly as its value.
	 */
	public int processedCount = 0;
	/**
	 * Replaced by the picker's list in onFilesSelected; the shred thread walks this list by index.
	 */
	public ArrayList<ExtendedFile> files;
	public ArrayList<String> fileNames;
	public ImageView listBackground;
	public Button shredButton, selectButton, clearAllButton;
	public TextView fileCountText, progressFileText;
	public ResultItemAdapter fileNameAdapter;
	public FileChooserAdapter fileListAdapter;
	public RecyclerView recyclerView;
	public CheckBox keepFilesCheckBox, keepNamesCheckBox;
	public SharedPreferences prefs;

	public static final int REQUEST_PERMISSIONS_CODE = 0;
	public String[] permissions = { "android.permission.READ_EXTERNAL_STORAGE",
			"android.permission.WRITE_EXTERNAL_STORAGE" };
	/**
	 * Overwrite passes per file, from the Shredder_Passes preference with a default of 1.
	 */
	public int shredPasses = 1;
	public String sortOrder = "";

	/**
	 * Volatile because the UI thread writes these flags and the shred thread reads them; isRunning
	 * is set on confirmation and cleared by a cancel.
	 */
	public volatile boolean isRunning = false;
	public volatile boolean isCanceled = false;
	/**
	 * The status runnable reads this field when it runs, not when it is posted.
	 */
	public ExtendedFile currentFile = null;
	/**
	 * A LinkedHashMap keeps result messages in processing order, keyed by file name, so two files
	 * with the same name share one entry.
	 */
	public Map<String, String> messages = new LinkedHashMap<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		prefs = getSharedPreferences("sharedPrefs", MODE_PRIVATE);

		// Values 0 to 3 pick a theme and any other value keeps the manifest theme; the theme and
		// window flags are set before super.onCreate and setContentView so the inflated views use
		// them.
		int whichTheme = prefs.getInt("Theme_Num", 0);
		if (whichTheme == 0) {
			setTheme(R.style.AppTheme);
		} else if (whichTheme == 1) {
			setTheme(R.style.PurpleLightTheme);
		} else if (whichTheme == 2) {
			setTheme(R.style.DarkTheme);
		} else if (whichTheme == 3) {
			setTheme(R.style.EleganceTheme);
		}

		boolean fullScreen = prefs.getBoolean("Full_Screen", false);
		// Each branch adds one flag and clears the opposite one, so the two flags are never set
		// together.
		if (fullScreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shredder);

		Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
		this.setTitle(R.string.shredder_activity_title);

		listBackground = findViewById(R.id.list_bg);
		keepFilesCheckBox = findViewById(R.id.checkBoxKeepFiles);
		keepNamesCheckBox = findViewById(R.id.checkBoxKeepNames);
		progressBar = findViewById(R.id.progressBar1);
		processingGif = findViewById(R.id.imageViewProcessingGif);
		Glide.with(this).load(R.drawable.ajax_loader).into(processingGif);

		fileCountText = findViewById(R.id.txt_file_count_shredder);
		progressFileText = findViewById(R.id.txtProgressFile);
		files = new ArrayList<>();
		recyclerView = findViewById(R.id.listView);
		fileNames = new ArrayList<>();
		fileNameAdapter = new ResultItemAdapter(this, fileNames);
		recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
		recyclerView.setAdapter(fileListAdapter);

		selectButton = findViewById(R.id.btnSelect);
		selectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On API 23 and later storage access is granted at run time; below that, or once
				// read access is granted, the picker opens at once.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
						&& ContextCompat.checkSelfPermission(ShredderFileIOActivity.this,
								"android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {

					// Only permissions still missing are requested; if write was already granted,
					// the array holds just the read permission.
					ArrayList<String> permissionsList = new ArrayList<>();
					for (String permission : permissions) {
						if (ContextCompat.checkSelfPermission(ShredderFileIOActivity.this,
								permission) != PackageManager.PERMISSION_GRANTED) {
							permissionsList.add(permission);
						}
					}
					// The rationale dialog appears when the system reports that the write
					// permission was refused before; otherwise the request goes straight out.
					if (shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE"))
					{
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(
								ShredderFileIOActivity.this);
						alertDialog.setTitle("Permission needed");
						alertDialog.setMessage("This permission is needed for selecting and processing files");
						alertDialog.setPositiveButton("ok", new RequestShredderReadPermissionListener(
								ShredderFileIOActivity.this, permissionsList));
						alertDialog.setNegativeButton("cancel", new ShredderDismissListener(ShredderFileIOActivity.this));
						alertDialog.create().show();
					} else {
						String[] newPermissionStr = new String[permissionsList.size()];
						for (int i = 0; i < newPermissionStr.length; i++) {
							newPermissionStr[i] = permissionsList.get(i);
						}
						// The request code must match the check in onRequestPermissionsResult,
						// which opens the picker when the grant succeeds.
						requestPermissions(newPermissionStr, 96857);
					}

				} else {
					showFilePicker();
				}
			}
		});

		shredButton = findViewById(R.id.btn_shred);
		clearAllButton = findViewById(R.id.btnClearAll);

		sortOrder = prefs.getString("Sort_By_Order", "Name_Ascending");

		prefs.getString("File_Folder_Order", "Ascending");

		shredPasses = prefs.getInt("Shredder_Passes", 1);

		boolean chkKeepFilesSaved = prefs.getBoolean("cbKeepFilesPref", false);
		boolean chkKeepNamesSaved = prefs.getBoolean("cbKeepNamesPref", false);

		keepFilesCheckBox.setChecked(chkKeepFilesSaved);
		keepNamesCheckBox.setChecked(chkKeepNamesSaved);

		// keepNames is shown only while keepFiles is checked, since files that are not kept are
		// deleted whatever their name.
		if (!chkKeepFilesSaved) {
			keepNamesCheckBox.setVisibility(View.INVISIBLE);
		} else {
			keepNamesCheckBox.setVisibility(View.VISIBLE);
		}

		keepNamesCheckBox.setOnCheckedChangeListener((view, isChecked) -> saveCheckBoxPrefs(this));

		// Unchecking keepFiles also unchecks and hides keepNames, so the saved keepNames
		// preference can be true only when keepFiles is too.
		keepFilesCheckBox.setOnCheckedChangeListener((view, isChecked) -> {
			if (!keepFilesCheckBox.isChecked()) {
				keepNamesCheckBox.setVisibility(View.INVISIBLE);
				keepNamesCheckBox.setChecked(false);
				keepFilesCheckBox.setChecked(false);
			} else {
				keepNamesCheckBox.setVisibility(View.VISIBLE);
				keepFilesCheckBox.setChecked(true);
			}

			saveCheckBoxPrefs(this);
		});

	}

	/**
	 * Both checkbox listeners call this, so changing either box stores both states; apply writes
	 * the preferences in the background.
	 */
	public static void saveCheckBoxPrefs(ShredderFileIOActivity activity) {
		SharedPreferences.Editor editor = activity.prefs.edit();
		editor.putBoolean("cbKeepFilesPref", activity.keepFilesCheckBox.isChecked());
		editor.putBoolean("cbKeepNamesPref", activity.keepNamesCheckBox.isChecked());
		editor.apply();
	}

	/**
	 * The sizes are read before clearing because the adapter calls below need the old counts.
	 * fileListAdapter is only used when files is non-empty, and that happens only after
	 * onFilesSelected has assigned it.
	 */
	public void BtnClear_Click(View view) {
		// The worker reads files while it runs, so a running job keeps its selection.
		if (isRunning) {
			showProcessRunningDialog();
			return;
		}

		int fileListSize = files.size();
		int fileNameListSize = fileNames.size();

		fileCountText.setText("");
		processedCount = 0;
		progressBar.setProgress(0);
		listBackground.setVisibility(View.VISIBLE);

		if (fileListSize > 0) {
			files.clear();
			fileListAdapter.notifyItemRangeRemoved(0, fileListSize);
		}
		if (messages.size() > 0) {
			messages.clear();
		}
		if (fileNameListSize > 0) {
			fileNames.clear();
			fileNameAdapter.notifyItemRangeRemoved(0, fileNameListSize);
		}
	}

	public void showFilePicker() {
		MultiFilePickerDialog newFragment = new MultiFilePickerDialog();
		newFragment.show(getSupportFragmentManager(), "FileIOPickerDialog");
	}

	@Override
	public void onBackPressed() {
		// While a job runs, back offers the cancel dialog; after a cancel, isCanceled stays set
		// and back is refused with a toast.
		if (isRunning) {
			showProcessRunningDialog();
			return;
		} else if (isCanceled) {
			showToast("Job is being canceled");
			return;
		} else {
			super.onBackPressed();
		}
	}

	public void BtnShred_Click(View view) {
		if (isRunning) {
			showProcessRunningDialog();
			return;
		}

		// With no files selected, only a snackbar is shown and no dialog opens.
		if (files.size() > 0) {
			final Dialog dialog = new Dialog(this);
			Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.setContentView(R.layout.dialog_task_confirmation);
			dialog.setCanceledOnTouchOutside(true);

			Button btnYes = dialog.findViewById(R.id.btn_task_confirmation_dialog_yes);
			btnYes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// isRunning is set on the UI thread before the thread starts, so the loop's
					// first check sees true.
					resultHandler.post(new ShredderCancelStateRunnable(ShredderFileIOActivity.this));
					isRunning = true;

					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							Throwable ex = null;

							BufferedOutputStream bufferedOutputStream = null;
							// After a cancel, isRunning is false and the remaining iterations do
							// nothing, posting no further status or progress updates.
							for (int i = 0; i < files.size(); i++) {
								if (isRunning) {
									currentFile = files.get(i);
									statusHandler.post(new Runnable() {
										public void run() {
											progressFileText.setText(new StringBuilder("Shredding: ")
												              .append(currentFile.getName()).toString());
										}
									});
									// Shred Files
									try {
										for (int n = 1; n <= shredPasses; n++) {
											// Each pass writes 100 lines of size characters plus a
											// newline, 100 × (size + 1) bytes: a 1050-byte file
											// gives size 10 and 1100 bytes, and a 50-byte file
											// gives size 0 and 100 newlines.
											int size = (int) (currentFile.length() / 100);
											// Opening with "rw" does not truncate, so every pass
											// overwrites the file's own bytes from the start. If
											// shredPasses is 0 or less, nothing is overwritten.
											OutputStream fileOutputStream = Channels.newOutputStream(
													new RandomAccessFile(currentFile, "rw").getChannel());
											bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
											try {
												// Every character here is ASCII, so write(int) puts
												// out exactly one byte per character.
												String source = "abcdefghijklmnopqrstuvwxyz1234567890!@#$%^&*()-_+<>?|~";

												Random random = new Random();
												int sourceLength = source.length();

												for (int line = 0; line < 100; line++) {
													for (int j = 0; j < size; j++) {
														char nextChar = source.charAt(random.nextInt(sourceLength));
														bufferedOutputStream.write(nextChar);
													}

													bufferedOutputStream.write("\n".getBytes());

												}

											} finally {
												bufferedOutputStream.close();
											}
										}
										// Rename to a timestamp so the original name is not left behind
										if (!keepNamesCheckBox.isChecked()) {
											SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss.SSS");
											String currentTimeStamp = simpleDateFormat.format(new Date());
											File newFile = new ExtendedFile(currentFile.getParentFile(), currentTimeStamp + ".tmp");
											File file = currentFile;
											// The rename is tried only when both the file and its
											// parent exist; otherwise newFile was never created
											// and the delete falls back to the original path.
											if (Objects.requireNonNull(file.getParentFile()).exists() && file.exists()) {
												// When the file is not kept, the delete below decides
												// whether it is gone.
												if (!file.renameTo(newFile) && keepFilesCheckBox.isChecked()) {
													throw new IOException("File could not be renamed");
												}
											}

											if (!keepFilesCheckBox.isChecked()) {
												// A refused rename left the file under its own name.
												if (!newFile.delete() && !currentFile.delete()) {
													throw new IOException("File could not be deleted");
												}
											}
										}

										// This deletes the file in place when its name was kept;
										// after the rename branch it targets the original path.
										if (!keepFilesCheckBox.isChecked()) {
											currentFile.delete();
										}

									} catch (Exception exc) {
										ex = exc;
										String key = currentFile.getName();

										StringBuilder strBuilder = new StringBuilder("\nError: ");
										String errorMessage;
										// BadPaddingException is the only type given a fixed text;
										// every other exception uses getMessage, and a null
										// message appends as "null".
										if (!(ex instanceof IOException) && !(ex instanceof OutOfMemoryError)
												&& !(ex instanceof InvalidAlgorithmParameterException)
												&& !(ex instanceof InvalidKeyException)
												&& !(ex instanceof IllegalBlockSizeException)
												&& !(ex instanceof InvalidKeySpecException)
												&& !(ex instanceof NoSuchAlgorithmException)
												&& !(ex instanceof NoSuchPaddingException)
												&& !(ex instanceof IllegalArgumentException)) {
											if (ex instanceof BadPaddingException) {
												errorMessage = "Incorrect password or encrypted file is altered";
											} else {
												errorMessage = ex.getMessage();
											}
										} else {
											errorMessage = ex.getMessage();
										}
										strBuilder.append(errorMessage);

										// The first message stored for a name is kept, so an error
										// is never overwritten.
										if (!messages.containsKey(key)) {
											messages.put(key, strBuilder.toString());
										}

									}

									// A success message is added only when this name has no error
									// entry yet.
									String key = currentFile.getName();

									if (!messages.containsKey(key)) {
										messages.put(key, "\nShredded successfully");
									}
									// Failed files are counted too, so the bar reaches the file
									// count set in onFilesSelected whenever the loop is not
									// cancelled.
									processedCount++;
									// The count is read when the runnable runs on the UI thread;
									// when the loop finishes uncancelled it equals the progress
									// maximum.
									progressHandler.post(new Runnable() {
										public void run() {
											progressBar.setProgress(processedCount);
										}
									});
								}
							}

							// Holds the stream from the last pass; a close error is shown through
							// runOnUiThread because a toast must be created on the UI thread.
							if (bufferedOutputStream != null) {
								try {
									bufferedOutputStream.close();
								} catch (IOException e) {
									runOnUiThread(() -> showToast(e.getMessage()));
								}
							}

							// Passes isRunning as it stands after the loop: true after a full run,
							// false after a cancel.
							resultHandler.post(new ShredderFinishRunnable(ShredderFileIOActivity.this, isRunning) );
						}
					});

					t.start();
				}
			});

			Button btnNo = dialog.findViewById(R.id.btn_task_confirmation_dialog_no);
			btnNo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Declining leaves no job started, so isRunning stays false.
					isRunning = false;
					dialog.dismiss();
				}
			});

			dialog.show();
		} else {
			isRunning = false;
			Snackbar.make(findViewById(android.R.id.content),
					"Please select file(s) first.", Snackbar.LENGTH_SHORT).show();
		}
	}

	/**
	 * Choosing yes clears isRunning so the worker stops before the next file, while the file in
	 * progress finishes its passes; it also sets isCanceled and disables the shred button.
	 */
	public final void showProcessRunningDialog() {
		final Dialog dialog = new Dialog(this);
		Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog_proccess_running_alert);
		dialog.setCanceledOnTouchOutside(true);
		TextView txtTitle = dialog.findViewById(R.id.title_process_running_dialog);
		txtTitle.setText("Shredder process is running!");

		Button btnYes = dialog.findViewById(R.id.btn_process_running_dialog_yes);
		btnYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				isRunning = false;
				isCanceled = true;
				shredButton.setEnabled(false);
				showToast("Job is being canceled");
				dialog.dismiss();
			}
		});

		Button btnNo = dialog.findViewById(R.id.btn_process_running_dialog_no);
		btnNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	public final void showToast(String msg) {
		Toast.makeText(ShredderFileIOActivity.this, msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 96857)
		{
			try {
				// grantResults[0] belongs to the first requested permission; the list follows the
				// permissions array, and read is missing on this path, so the first entry is the
				// read permission.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					showFilePicker();
				} else {
					Toast.makeText(ShredderFileIOActivity.this, "Permissions denied, " + getString(R.string.app_name)
							+ " cannot use device storage.", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				showToast(e.getMessage());
			}
		}
	}

	@Override
	public void onFilesSelected(ArrayList<ExtendedFile> selectedFiles) {
		if (isRunning) {
			showProcessRunningDialog();
			return;
		}
		// An empty selection changes nothing except showing a toast.
		if (selectedFiles.size() > 0) {
			messages.clear();
			fileNames.clear();
			listBackground.setVisibility(View.INVISIBLE);
			// The maximum equals the file count, matching the processedCount the worker reaches on
			// a full run.
			progressBar.setMax(selectedFiles.size());
			progressBar.setProgress(0);

			sortOrder = prefs.getString("Sort_By_Order", "Name_Ascending");

			prefs.getString("File_Folder_Order", "Ascending");

			fileListAdapter = new FileChooserAdapter(ShredderFileIOActivity.this, selectedFiles, this, true);
			files = selectedFiles;
			// The sort reorders the same list object assigned to files, so the worker shreds the
			// files in the sorted order.
			Collections.sort(selectedFiles, new SorterDialog.FileComparator(sortOrder));

			recyclerView.setAdapter(fileListAdapter);

			// With "%01d" the count shows as plain decimal, so 7 files show as "7".
			String fileCount = String.format("%01d", selectedFiles.size());
			fileCountText.setText(fileCount);
		} else {
			Toast.makeText(ShredderFileIOActivity.this, "Folder has no individual files", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onItemClick(int position, View v) {
	}
}
