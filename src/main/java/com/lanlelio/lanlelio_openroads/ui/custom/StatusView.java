/*
 * A status panel built on TableLayout that shows distance, speed, bearing and altitude readouts,
 * each with an icon and a unit image. init inflates the child layout, keeps references to its
 * twelve children and gives the four value texts a digital font. updateUnits picks the icons, text
 * colour and unit images from Config's HUD colour and metric flag. setLocation and setDistance
 * convert metre-based inputs into the unit system Config reports, and reset restores placeholders
 * and reapplies the units. As a preference listener it reruns updateUnits only when the
 * speed-units key changes.
 */
package com.lanlelio.lanlelio_openroads.ui.custom;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.location.Location;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.lanlelio.lanlelio_openroads.R;
import com.lanlelio.lanlelio_openroads.util.Config;
import com.lanlelio.lanlelio_openroads.util.Conversion;

public class StatusView extends TableLayout implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Value texts written by setLocation, setDistance and reset; each one gets the digital font in
     * init and the HUD text colour in updateUnits.
     */
    private TextView mDistanceView;
    private TextView mSpeedView;
    private TextView mBearingView;
    private TextView mAltitudeView;
    
    /**
     * Per-quantity icons whose drawables updateUnits swaps to match the HUD colour.
     */
    private ImageView mDistanceIconView;
    private ImageView mSpeedIconView;
    private ImageView mBearingIconView;
    private ImageView mAltitudeIconView;
    
    /**
     * Unit labels are images rather than text, so switching between metric and imperial means
     * swapping these drawables, chosen by both HUD colour and unit system.
     */
    private ImageView mDistanceUnitsView;
    private ImageView mSpeedUnitsView;
    private ImageView mBearingUnitsView;
    private ImageView mAltitudeUnitsView;

    /**
     * The two-argument constructor is the one used when the view is inflated from XML, and it
     * builds the child views at once through init.
     */
    public StatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Location supplies speed in metres per second and altitude in metres. The metric branch
     * converts only speed, to km/h, and leaves altitude in metres; the imperial branch gives mph
     * and feet. Bearing is shown as reported, with no conversion.
     */
    public void setLocation(Location currentLocation) {
        double speed = currentLocation.getSpeed();
        double altitude = currentLocation.getAltitude();
        // Config.isMetric is read on every call, so a change of unit system shows from the next
        // fix without rebuilding the view.
        if (Config.isMetric()) {
            speed = Conversion.metresPerSecToKiloPerHour(speed);
        } else {
            speed = Conversion.metresPerSecToMilesPerHour(speed);
            altitude = Conversion.metresToFeet(altitude);
        } 
        // "%.2f" rounds to two decimals and uses the default locale, so the decimal separator may
        // be a comma on some devices.
        mSpeedView.setText(String.format("%.2f", speed));
        mBearingView.setText(String.format("%.2f", currentLocation.getBearing()));
        mAltitudeView.setText(String.format("%.2f", altitude));
    }
      
    public void reset() {
    	// reset is the way to bring the whole panel to a consistent state: placeholders in all
    	// four values, plus current colours and unit images through updateUnits.
    	CharSequence placeHolder = getResources().getText(R.string.status_placeholder);
        mDistanceView.setText(placeHolder);
        mSpeedView.setText(placeHolder);
        mBearingView.setText(placeHolder);
        mAltitudeView.setText(placeHolder);
        updateUnits();
    }

    private void init(Context context) {
        // skip inflation in edit mode
        if (isInEditMode()) {
            return;
        }   
        // inflate the layout
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            // Passing this as the root attaches the view_status children directly to this
            // TableLayout, which is why the findViewById calls below can find them.
            inflater.inflate(R.layout.view_status, this);
        }
        // get references to the views
        mDistanceIconView = (ImageView) findViewById(R.id.imageViewIconDistance);
        mSpeedIconView = (ImageView) findViewById(R.id.imageViewIconSpeed);
        mBearingIconView = (ImageView) findViewById(R.id.imageViewIconBearing);
        mAltitudeIconView = (ImageView) findViewById(R.id.imageViewIconAltitude);
        
        mDistanceView = (TextView)findViewById(R.id.textViewDistance);
        mSpeedView = (TextView)findViewById(R.id.textViewSpeed);
        mBearingView = (TextView)findViewById(R.id.textViewBearing);
        mAltitudeView = (TextView)findViewById(R.id.textViewAltitude);
        
        mDistanceUnitsView = (ImageView) findViewById(R.id.imageViewDistance);
        mSpeedUnitsView = (ImageView) findViewById(R.id.imageViewSpeed);
        mBearingUnitsView = (ImageView) findViewById(R.id.imageViewBearing);
        mAltitudeUnitsView = (ImageView) findViewById(R.id.imageViewAltitude);
        
        // apply font to text views
        Typeface font = Typeface.createFromAsset(getResources().getAssets(), "fonts/DigitaldreamFatSkewNarrow.ttf");
		// getDimension returns a size already scaled to pixels for the screen density, so
		// COMPLEX_UNIT_PX is used below to avoid scaling it a second time.
		final float fontSize = getResources().getDimension(R.dimen.status_value_font_size);
		mDistanceView.setTypeface(font);
		mDistanceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		mSpeedView.setTypeface(font);
		mSpeedView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);	
	    mBearingView.setTypeface(font);
		mBearingView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		mAltitudeView.setTypeface(font);
		mAltitudeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
    }
    
    public void updateUnits() {
    	
    	// Runs two passes: the first sets icons and text colour from the HUD colour, and the
    	// second sets unit images from the unit system and the colour together.
    	final Resources res = getResources();
    	
    	// The colour is matched as an exact, case-sensitive string against Blue, Green, Red and
    	// Yellow. Any other value matches no branch and leaves the previous drawables and colours
    	// unchanged, in both this chain and the unit chains below.
    	if (Config.getHUDColour().equals("Blue")) {
   		 	mDistanceIconView.setImageDrawable(res.getDrawable(R.drawable.hud_blue_icon_distance));
   		 	mSpeedIconView.setImageDrawable(res.getDrawable(R.drawable.hud_blue_icon_speed));
   		 	mBearingIconView.setImageDrawable(res.getDrawable(R.drawable.hud_blue_icon_bearing));
   		 	mAltitudeIconView.setImageDrawable(res.getDrawable(R.drawable.hud_blue_icon_altitude));
   		 	mDistanceView.setTextColor(res.getColor(R.color.status_blue));
   		 	mSpeedView.setTextColor(res.getColor(R.color.status_blue));
   		 	mBearingView.setTextColor(res.getColor(R.color.status_blue));
   		 	mAltitudeView.setTextColor(res.getColor(R.color.status_blue));
   	    } else if (Config.getHUDColour().equals("Green")) {
   	    	mDistanceIconView.setImageDrawable(res.getDrawable(R.drawable.hud_green_icon_distance));
   		 	mSpeedIconView.setImageDrawable(res.getDrawable(R.drawable.hud_green_icon_speed));
   		 	mBearingIconView.setImageDrawable(res.getDrawable(R.drawable.hud_green_icon_bearing));
   		 	mAltitudeIconView.setImageDrawable(res.getDrawable(R.drawable.hud_green_icon_altitude));
   		 	mDistanceView.setTextColor(res.getColor(R.color.status_green));
   		 	mSpeedView.setTextColor(res.getColor(R.color.status_green));
   		 	mBearingView.setTextColor(res.getColor(R.color.status_green));
   		    mAltitudeView.setTextColor(res.getColor(R.color.status_green));
   	    } else if (Config.getHUDColour().equals("Red")) {
   	    	mDistanceIconView.setImageDrawable(res.getDrawable(R.drawable.hud_red_icon_distance));
   		 	mSpeedIconView.setImageDrawable(res.getDrawable(R.drawable.hud_red_icon_speed));
   		 	mBearingIconView.setImageDrawable(res.getDrawable(R.drawable.hud_red_icon_bearing));
   		 	mAltitudeIconView.setImageDrawable(res.getDrawable(R.drawable.hud_red_icon_altitude));
   		 	mDistanceView.setTextColor(res.getColor(R.color.status_red));
   		 	mSpeedView.setTextColor(res.getColor(R.color.status_red));
   		 	mBearingView.setTextColor(res.getColor(R.color.status_red));
   		 	mAltitudeView.setTextColor(res.getColor(R.color.status_red));
   	    } else if (Config.getHUDColour().equals("Yellow")) {
   	    	mDistanceIconView.setImageDrawable(res.getDrawable(R.drawable.hud_yellow_icon_distance));
   		 	mSpeedIconView.setImageDrawable(res.getDrawable(R.drawable.hud_yellow_icon_speed));
   		 	mBearingIconView.setImageDrawable(res.getDrawable(R.drawable.hud_yellow_icon_bearing));
   		 	mAltitudeIconView.setImageDrawable(res.getDrawable(R.drawable.hud_yellow_icon_altitude));
   		 	mDistanceView.setTextColor(res.getColor(R.color.status_yellow));
   		 	mSpeedView.setTextColor(res.getColor(R.color.status_yellow));
   		 	mBearingView.setTextColor(res.getColor(R.color.status_yellow));
   		 	mAltitudeView.setTextColor(res.getColor(R.color.status_yellow));
   	    }	
    	
    	// Unit images depend on both settings, so each unit system repeats the colour match; a new
    	// colour needs branches here, in the imperial chain and in the chain above.
    	if (Config.isMetric()) {
    		
    		if (Config.getHUDColour().equals("Blue")) {
    			mDistanceUnitsView.setImageDrawable(res.getDrawable(R.drawable.hud_blue_units_metric_distance));
    			mSpeedUnitsView.setImageDrawable(res.getDrawable(R.drawable.hud_blue_units_metric_speed));
    			mBearingUnitsView.setImageDrawable(res.getDrawable(R.drawable.hud_blue_units_metric_bearing));
    			mAltitudeUnitsView.setImageDrawable(res.getDrawable(R.drawable.hud_blue_units_metric_altitude));
    		} else if (Config.getHUDColour().equals("Green")) {
    			mDistanceUnitsView.setImageDrawable(res.getDrawable(R.drawable.hud_green_units_metric_distance));
    			mSpeedUnitsView.setImageDrawable(res.getDrawable(R.drawable.hud_green_units_metric_speed));
    			mBearingUnitsView.setImageDrawable(res.getDrawable(R.drawable.hud_green_units_metric_bearing));
    			mAltitudeUnitsView.setImageDrawable(res.getDrawable(R.drawable.hud_green_units_metric_altitude));
    		} else if (Config.getHUDColour().equals("Red")) {
    			mDistanceUnitsView.setImageDrawable(res.getDrawable(R.drawable.hud_red_units_metric_distance));
    			mSpeedUnitsView.setImageDrawable(res.getDrawable(R.drawable.hud_red_units_metric_speed));
    			mBearingUnitsView.setImageDrawable(res.getDrawable(R.drawable.hud_red_units_metric_bearing));
    			mAltitudeUnitsView.setImageDrawable(res.getDrawable(R.drawable.hud_red_units_metric_altitude));
    		} else if (Config.getHUDColour().equals("Yellow")) {
    			mDistanceUnitsView.setImageDrawable(res.getDrawable(R.drawable.hud_yellow_units_metric_distance));
    			mSpeedUnitsView.setImageDrawable(res.getDrawable(R.drawable.hud_yellow_units_metric_speed));
    			mBearingUnitsView.setImageDrawable(res.getDrawable(R.drawable.hud_yellow_units_metric_bearing));
    			mAltitudeUnitsView.setImageDrawable(res.getDrawable(R.drawable.hud_yellow_units_metric_altitude));
    		}
    		
    	} else {
    		
    		if (Config.getHUDColour().equals("Blue")) {
    			mDistanceUnitsView.setImageDrawable(res.getDrawable(R.drawable.hud_blue_units_imperial_distance));
    			mSpeedUnitsView.setImageDrawable(res.getDrawable(R.drawable.hud_blue_units_imperial_speed));
    			mBearingUnitsView.setImageDrawable(res.getDrawable(R.drawable.hud_blue_units_imperial_bearing));
    			mAltitudeUnitsView.setImageDrawable(res.getDrawable(R.drawable.hud_blue_units_imperial_altitude));
    		} else if (Config.getHUDColour().equals("Green")) {
    			mDistanceUnitsView.setImageDrawable(res.getDrawable(R.drawable.hud_green_units_imperial_distance));
    			mSpeedUnitsView.setImageDrawable(res.getDrawable(R.drawable.hud_green_units_imperial_speed));
    			mBearingUnitsView.setImageDrawable(res.getDrawable(R.drawable.hud_green_units_imperial_bearing));
    			mAltitudeUnitsView.setImageDrawable(res.getDrawable(R.drawable.hud_green_units_imperial_altitude));
    		} else if (Config.getHUDColour().equals("Red")) {
    			mDistanceUnitsView.setImageDrawable(res.getDrawable(R.drawable.hud_red_units_imperial_distance));
    			mSpeedUnitsView.setImageDrawable(res.getDrawable(R.drawable.hud_red_units_imperial_speed));
    			mBearingUnitsView.setImageDrawable(res.getDrawable(R.drawable.hud_red_units_imperial_bearing));
    			mAltitudeUnitsView.setImageDrawable(res.getDrawable(R.drawable.hud_red_units_imperial_altitude));
    		} else if (Config.getHUDColour().equals("Yellow")) {
    			mDistanceUnitsView.setImageDrawable(res.getDrawable(R.drawable.hud_yellow_units_imperial_distance));
    			mSpeedUnitsView.setImageDrawable(res.getDrawable(R.drawable.hud_yellow_units_imperial_speed));
    			mBearingUnitsView.setImageDrawable(res.getDrawable(R.drawable.hud_yellow_units_imperial_bearing));
    			mAltitudeUnitsView.setImageDrawable(res.getDrawable(R.drawable.hud_yellow_units_imperial_altitude));
    		} 
    	}
    }


	/**
	 * Takes a distance in metres. The metric branch divides by 1000 to get kilometres, so 2500
	 * becomes 2.5 and is shown as "2.50"; the imperial branch converts to miles. Distance is not
	 * part of setLocation, so callers must set it separately.
	 */
	public void setDistance(double distance) {

		if (Config.isMetric()) {
			distance = (distance / 1000);
		} else {
			distance = Conversion.metresToMiles(distance);
		}
		mDistanceView.setText(String.format("%.2f", distance));
	}
	
	/**
	 * Only the key matching the pref_key_speed_units string triggers a refresh, so other
	 * preference changes, such as the HUD colour, appear only after reset or a direct call to
	 * updateUnits. updateUnits reads Config rather than the sharedPreferences passed in.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) { 
        if (getResources().getString(R.string.pref_key_speed_units).equals(key)) {
            updateUnits();
        }
    }
}
