package com.lanlelio.lanlelio_openroads.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlelio.lanlelio_openroads.R;

/**
 * Row for one bookmark: a title, an icon button that cycles through bmImages, and a checkbox that
 * enables or disables the title and icon.
 */
public class BookmarkSettingsView extends LinearLayout {

	private TextView txtTitle;
	private ImageButton btnIcon;
	private CheckBox cbEnabled;
	
	private String Title = "";
	private int[] bmImages = {
			R.drawable.bm1,
			R.drawable.bm2,
			R.drawable.bm3
	};
	private int iconNo = 0;
	private Drawable icon;
	private boolean enabled;
	
	public BookmarkSettingsView(Context context) {
		super(context);
		initViews(context, null);
	}
	
	public BookmarkSettingsView(Context context, AttributeSet attrs, int defaultStyle) {
        // the two-argument constructor already initializes the views
        this(context, attrs);
	}

	public BookmarkSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }
	
	/**
	 * initialize the layout
	 */
	private void initViews(Context context, AttributeSet attrs) {
    	
    	TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BookmarkSettings, 0, 0);
    	try {
    		Title = array.getString(R.styleable.BookmarkSettings_bmTitle);
    		enabled = array.getBoolean(R.styleable.BookmarkSettings_bmEnabled, false);
    		icon = array.getDrawable(R.styleable.BookmarkSettings_bmIcon);
    	}
    	finally {
    		// Every value is read before recycle, because a recycled TypedArray must not be used
    		// again.
    		array.recycle();
    	}
		
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.bookmark_settings, this);
		
		this.txtTitle = (TextView)findViewById(R.id.txtBookmarkText);
		this.btnIcon = (ImageButton)findViewById(R.id.imgBtnBookmarkIcon);
		this.cbEnabled = (CheckBox)findViewById(R.id.cbBookmarkEnabled);
		
		if (this.txtTitle != null) {
			this.txtTitle.setText(Title);
			this.txtTitle.setEnabled(enabled);
		}
		
		if (this.btnIcon != null) {
			this.btnIcon.setImageDrawable(icon);
			this.btnIcon.setEnabled(enabled);
		}
		
		if (this.cbEnabled != null) {
			this.cbEnabled.setChecked(enabled);
		}
		
		// Each change flips the stored flag rather than copying isChecked, so the flag follows the
		// box only because both start from the same value.
		this.cbEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (enabled) {
					enabled = false;
				} else {
					enabled = true;
				}
				txtTitle.setEnabled(enabled);
				btnIcon.setEnabled(enabled);
			}
		});
		
		this.btnIcon.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// cycle to the next icon
				iconNo = ++iconNo % bmImages.length;
				btnIcon.setImageDrawable(getResources().getDrawable(bmImages[iconNo]));
			}
		});
    }
	
	/**
	 * set if the checkbox is checked or not
	 * @param value
	 */
	@Override
    public void setEnabled(boolean value) {
        // This goes through the checkbox so its listener updates the flag and the title and icon
        // together. Setting the value the box already holds fires nothing.
        this.cbEnabled.setChecked(value);
    }
	
	/**
	 * return the label of the bookmark
	 * @return
	 */
	public String getTitle() {
		// Returns the text on screen, which setTitle may have changed since the Title attribute
		// was read.
		return this.txtTitle.getText().toString();
	}
	
	/**
	 * return the value of the checkbox
	 * @return
	 */
	@Override
	public boolean isEnabled() {
		// Returns the checkbox-driven flag, not this view's own enabled state.
		return this.enabled;
	}
	
	/**
	 * set the label of the bookmark
	 * @param title
	 */
	public void setTitle(String title) {
		this.txtTitle.setText(title);
	}
	
	/**
	 * set the icon of the bookmark
	 * @param imageId
	 */
	public void setIcon(int imageId) {
		this.btnIcon.setImageDrawable(getResources().getDrawable(imageId));
		// An id not in bmImages leaves iconNo unchanged, so getIcon keeps returning the earlier
		// icon. If an id appears twice, the last match wins.
		for (int x = 0; x < bmImages.length; x++) {
			if (this.bmImages[x] == imageId)
				this.iconNo = x;
		}
	}
	
	/**
	 * enable the item on the list
	 * @param value
	 */
	public void enable(boolean value) {
		this.cbEnabled.setEnabled(value);
		
		// Enabling the row only turns the title and icon back on while the box is checked.
		// Otherwise they stay disabled.
		if (value) {
			if (this.cbEnabled.isChecked()) {
				this.btnIcon.setEnabled(true);		
				this.txtTitle.setEnabled(true);
			}
		} else {
			this.btnIcon.setEnabled(false);		
			this.txtTitle.setEnabled(false);
		}
	}
	
	/**
	 * return the drawable id of the icon
	 * @return
	 */
	public int getIcon() {
		return this.bmImages[iconNo];
	}
	
	/**
	 * set the image array in cycling the icons
	 * @param images
	 */
	public void setImageArray(int[] images) {
		// iconNo is not reset here, so it must stay below images.length or getIcon will index past
		// the end.
		this.bmImages = images;
	}
}
