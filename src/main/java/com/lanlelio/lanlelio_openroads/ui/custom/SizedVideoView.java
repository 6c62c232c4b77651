/*
 * Video view whose width follows its height at a 4:3 ratio, with the width spec ignored.
 */
package com.lanlelio.lanlelio_openroads.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class SizedVideoView extends VideoView {
	private static final double ASPECTRATIO = (double) 4 / 3;

	public SizedVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SizedVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SizedVideoView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		// An unspecified height spec gives 0 here, so the view measures 0 by 0; a height of 480
		// gives a width of 640.
		int height = getDefaultSize(0, heightSpec);
		setMeasuredDimension((int)(height * ASPECTRATIO), height);
	}
}
