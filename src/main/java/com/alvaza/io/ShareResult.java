package com.alvaza.io;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.alvaza.R;
import com.alvaza.db.CategoryDataSource;
import com.alvaza.db.ScoreDataSource;
import com.alvaza.model.CompetitorPosition;
import com.alvaza.model.CompetitorResult;
import com.alvaza.util.ScoreFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the serie total of each class as a CSV file in Downloads, or as an HTML page for e-mail
 * and upload, and one serie's result as SMS text.
 */
public class ShareResult {

	private static final String CSV_FILE = "result.csv";

	/**
	 * The uploader's status text after uploadFile.
	 */
	public String statusMsg;

	private final Resources res;
	private final Activity activity;
	private final SharedPreferences prefs;
	private final String fileName;

	public ShareResult(Resources res, Activity activity) {
		this.res = res;
		this.activity = activity;
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		String name = prefs.getString("ftpFilename", "").trim();
		fileName = name.isEmpty() ? res.getString(R.string.pref_ftp_filename_default) : name;
	}

	public boolean isExternalStorageWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public String getEventName() {
		return prefs.getString("eventName", "");
	}

	/**
	 * Returns 1 when the file is written, -2 when there is no Downloads folder and -1 when writing
	 * fails.
	 */
	public int exportCsvFile() {
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		if (downloads == null || !(downloads.isDirectory() || downloads.mkdirs())) {
			return -2;
		}
		StringBuilder csv = new StringBuilder(quote(getEventName())).append("\n");
		for (List<String[]> table : getResultTables()) {
			for (String[] row : table) {
				for (int i = 0; i < row.length; i++) {
					csv.append(i > 0 ? "," : "").append(quote(row[i]));
				}
				csv.append("\n");
			}
		}
		try {
			write(new File(downloads, CSV_FILE), csv.toString());
			return 1;
		} catch (IOException e) {
			Log.e(getClass().getSimpleName(), "Export failed: " + e.getMessage());
			return -1;
		}
	}

	/**
	 * Writes the HTML page into the app's own files.
	 */
	public void createFile() {
		try {
			write(activity.getFileStreamPath(fileName), getHtml());
		} catch (IOException e) {
			Log.e(getClass().getSimpleName(), "Writing " + fileName + " failed: " + e.getMessage());
		}
	}

	/**
	 * Copies the HTML page to external storage, where other apps can read it.
	 */
	public void copyToExternal() throws IOException {
		InputStream in = new FileInputStream(activity.getFileStreamPath(fileName));
		OutputStream out = new FileOutputStream(getExternalFileName());
		try {
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	public String getExternalFileName() {
		return new File(activity.getExternalFilesDir(null), fileName).getAbsolutePath();
	}

	/**
	 * Writes the HTML page and uploads it, to the user's FTP server when userDefinedFtp is set and
	 * to the default upload target otherwise. Returns the uploader's status code, 200 when
	 * uploaded.
	 */
	public int uploadFile() throws IOException {
		File file = activity.getFileStreamPath(fileName);
		write(file, getHtml());
		FtpUploader uploader = new FtpUploader(prefs);
		if (!prefs.getBoolean("userDefinedFtp", false)) {
			uploader.setConnection(res.getString(R.string.upload_default_server), res.getInteger(R.integer.upload_default_port),
					res.getString(R.string.upload_default_user), res.getString(R.string.upload_default_password),
					res.getString(R.string.upload_default_directory), fileName);
		}
		uploader.upload(file);
		statusMsg = uploader.status;
		return uploader.statusCode;
	}

	/**
	 * One line a competitor: rank, sail number, name, score and any status code.
	 */
	public StringBuffer getSmsMessage(String serieName) {
		ScoreDataSource scoredata = ScoreDataSource.getInstance(activity);
		scoredata.updateSerieScores();
		StringBuffer sms = new StringBuffer(serieName);
		for (CompetitorPosition p : scoredata.getSeriePositionsByCategory("" + scoredata.getSerieId(serieName))) {
			sms.append("\n").append(p.getRank()).append(". ").append(p.getCid()).append(" ").append(p.getName())
					.append(" ").append(p.getPositionScore());
			if (!p.getStatus().isEmpty() && !p.getStatus().equals("OK")) {
				sms.append(" ").append(p.getStatus());
			}
		}
		return sms;
	}

	private String getHtml() {
		String event = TextUtils.htmlEncode(getEventName());
		StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>").append(event)
				.append("</title></head><body><h1>").append(event).append("</h1>\n");
		for (List<String[]> table : getResultTables()) {
			html.append("<h2>").append(TextUtils.htmlEncode(table.get(0)[0])).append("</h2>\n<table>\n");
			for (int r = 1; r < table.size(); r++) {
				String tag = r == 1 ? "th>" : "td>";
				html.append("<tr>");
				for (String cell : table.get(r)) {
					html.append("<").append(tag).append(TextUtils.htmlEncode(cell)).append("</").append(tag);
				}
				html.append("</tr>\n");
			}
			html.append("</table>\n");
		}
		return html.append("</body></html>\n").toString();
	}

	/**
	 * A table a class: its name, a header row, then a row a competitor with the serie total rank,
	 * sail number, name, each race's score (discards in brackets, codes shown) and the total.
	 */
	private List<List<String[]>> getResultTables() {
		ScoreDataSource scoredata = ScoreDataSource.getInstance(activity);
		CategoryDataSource categorydata = CategoryDataSource.getInstance(activity);
		scoredata.updateSerieScores();
		List<List<String[]>> tables = new ArrayList<List<String[]>>();
		String[] categories = scoredata.getCategoryNames();
		if (categories == null) {
			return tables;
		}
		for (String category : categories) {
			int categoryId = categorydata.getCategoryId(category);
			String[] races = scoredata.getSerieNames(categoryId, false, false);
			if (races == null) {
				races = new String[0];
			}
			List<String[]> table = new ArrayList<String[]>();
			table.add(new String[] { category });
			List<String> header = new ArrayList<String>();
			header.add(res.getString(R.string.label_position));
			header.add(res.getString(R.string.label_cid));
			header.add(res.getString(R.string.label_name));
			for (String race : races) {
				header.add(race);
			}
			header.add(res.getString(R.string.label_scoretotal));
			table.add(header.toArray(new String[header.size()]));
			for (CompetitorResult result : scoredata.getResultPositionsByCategory(categoryId)) {
				Float[] scores = result.getResultScores();
				String[] status = result.getResultStatus();
				Boolean[] deducted = result.getResultDeductions();
				List<String> row = new ArrayList<String>();
				row.add("" + result.getRank());
				row.add(result.getCid());
				row.add(result.getName());
				for (int i = 0; i < scores.length - 1; i++) {
					String cell = ScoreFormat.display(scores[i]);
					if (!status[i].isEmpty() && !status[i].equals("OK")) {
						cell += " " + status[i];
					}
					row.add(deducted[i] ? "(" + cell + ")" : cell);
				}
				row.add(ScoreFormat.display(scores[scores.length - 1]));
				table.add(row.toArray(new String[row.size()]));
			}
			tables.add(table);
		}
		return tables;
	}

	private static String quote(String value) {
		return "\"" + value.replace("\"", "\"\"") + "\"";
	}

	private static void write(File file, String text) throws IOException {
		Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		try {
			writer.write(text);
		} finally {
			writer.close();
		}
	}
}
