/*
 * Image view whose width follows its height at a 4:3 ratio, whatever width the parent offers.
 */
package com.lanlelio.lanlelio_openroads.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SizedImageView extends ImageView {
	private static final double ASPECTRATIO = (double) 4 / 3;

	public SizedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SizedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SizedImageView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		// The height comes from the spec alone, and the width is that height times 4/3, truncated:
		// 300 gives 400, and 301 gives 401.
		int height = getDefaultSize(0, heightSpec);
		setMeasuredDimension((int)(height * ASPECTRATIO), height);
	}
}
