package com.lanlelio.lanlelio_openroads.ui;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;

/**
 * The host's part: the rows the media provider holds for the files the media scanner was told of
 * (display name, path, modified time), in its video and images tables. Robolectric has no media
 * provider, so a test registers this one under the "media" authority and adds the rows (the app's
 * own inserts land here too). It answers selections of the form "column=?" and orders by
 * "column [asc|desc]", as the app asks.
 */
public class MediaRows extends ContentProvider {

	private static final List<String> COLUMNS = Arrays.asList(MediaColumns.DISPLAY_NAME, MediaColumns.DATA,
			MediaColumns.DATE_MODIFIED);

	private final Map<String, List<Object[]>> mTables = new HashMap<String, List<Object[]>>();

	public static MediaRows register() {
		return Robolectric.buildContentProvider(MediaRows.class).create(MediaStore.AUTHORITY).get();
	}

	/** What the media scanner adds for a scanned file. */
	public void add(Uri table, File file) {
		ContentValues row = new ContentValues();
		row.put(MediaColumns.DISPLAY_NAME, file.getName());
		row.put(MediaColumns.DATA, file.getPath());
		row.put(MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
		insert(table, row);
	}

	/** content://media/external/video/media is the table "video". */
	private List<Object[]> table(Uri uri) {
		String name = uri.getPathSegments().get(1);
		if (!mTables.containsKey(name)) {
			mTables.put(name, new ArrayList<Object[]>());
		}
		return mTables.get(name);
	}

	private List<Object[]> select(Uri uri, String selection, String[] args) {
		List<Object[]> rows = new ArrayList<Object[]>();
		for (Object[] row : table(uri)) {
			if (selection == null
					|| String.valueOf(row[COLUMNS.indexOf(selection.replace("=?", "").trim())]).equals(args[0])) {
				rows.add(row);
			}
		}
		return rows;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		List<Object[]> rows = select(uri, selection, args);
		if (sort != null) {
			final String[] order = sort.trim().split("\\s+");
			Collections.sort(rows, new Comparator<Object[]>() {
				@Override
				public int compare(Object[] a, Object[] b) {
					int column = COLUMNS.indexOf(order[0]);
					int ascending = ((Comparable) a[column]).compareTo(b[column]);
					return order.length > 1 && order[1].equalsIgnoreCase("desc") ? -ascending : ascending;
				}
			});
		}
		String[] columns = projection != null ? projection : COLUMNS.toArray(new String[0]);
		MatrixCursor cursor = new MatrixCursor(columns);
		for (Object[] row : rows) {
			Object[] values = new Object[columns.length];
			for (int i = 0; i < columns.length; i++) {
				values[i] = row[COLUMNS.indexOf(columns[i])];
			}
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		List<Object[]> rows = select(uri, selection, args);
		table(uri).removeAll(rows);
		return rows.size();
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Object[] row = new Object[COLUMNS.size()];
		for (int i = 0; i < row.length; i++) {
			row[i] = values.get(COLUMNS.get(i));
		}
		table(uri).add(row);
		return ContentUris.withAppendedId(uri, table(uri).size());
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
