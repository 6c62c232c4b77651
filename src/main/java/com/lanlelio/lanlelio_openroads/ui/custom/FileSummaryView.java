/*
 * Text view showing a file count and total size, e.g. "3 files - size " plus the size from
 * Formats. setValues sets both numbers, removeFile subtracts one file, and each call rewrites the
 * text.
 */
package com.lanlelio.lanlelio_openroads.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lanlelio.lanlelio_openroads.util.Formats;

public class FileSummaryView extends TextView {

	private int mFileCount;
	private double mTotalSize;
	
	public FileSummaryView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setValues(int fileCount, double totalSize) {
		mFileCount = fileCount;
		mTotalSize = totalSize;
		refresh();
	}
	
	/**
	 * Takes one file and its size off the totals without checks, so the size must match a file
	 * counted earlier.
	 */
	public void removeFile(double fileSize) {
		mFileCount--;
		mTotalSize -= fileSize;
		refresh();
	}
	
	private void refresh() {
		setText(String.format("%d files - size %s", mFileCount, Formats.FILE_SIZE_PARENTH.format(mTotalSize)));
	}
	
}
