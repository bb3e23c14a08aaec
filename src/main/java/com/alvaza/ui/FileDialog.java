package com.alvaza.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;

import com.alvaza.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user browse the external storage, one folder a dialog, and pick a CSV file.
 */
public class FileDialog {

	private final Activity activity;
	private File path;
	private OnFileSelectedListener listener;

	public interface OnFileSelectedListener {
		public void onFileSelected(File selectedFile, String[] parentPaths, String[] parentFiles);
	}

	public FileDialog(Activity activity) {
		this.activity = activity;
		path = Environment.getExternalStorageDirectory();
	}

	public void setOnFileListener(OnFileSelectedListener listener) {
		this.listener = listener;
	}

	/**
	 * Shows the current folder; ".." opens the parent, a folder opens its own list, and a readable
	 * file is handed to the listener.
	 */
	public void showDialog() {
		final String[] fileList = MenuAction.getFileList(path);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(path.getPath());
		builder.setItems(fileList, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				File chosen = fileList[which].equals("..") ? (path.getParentFile() != null ? path.getParentFile() : path) : new File(path, fileList[which]);
				if (chosen.isDirectory()) {
					path = chosen;
					showDialog();
				} else if (chosen.isFile() && chosen.canRead()) {
					dialog.dismiss();
					if (listener != null) {
						List<String> parents = new ArrayList<String>();
						for (File p = chosen.getParentFile(); p != null; p = p.getParentFile()) {
							parents.add(0, p.getAbsolutePath());
						}
						listener.onFileSelected(chosen, parents.toArray(new String[parents.size()]), fileList);
					}
				}
			}
		});
		builder.setNegativeButton(activity.getResources().getString(R.string.button_cancel), null);
		builder.show();
	}
}
