package com.lanlelio.lanlelio_openroads.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.lanlelio.lanlelio_openroads.util.JSONFile;
import com.lanlelio.lanlelio_openroads.util.MapConfigFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

/**
 * The launcher. Loads layers.cfg and each layer's GeoJSON from external storage, then starts
 * MainActivity and closes.
 */
public class SplashScreenActivity extends Activity {

	/**
	 * The application context, for code that runs before MainActivity.Context is set.
	 */
	public static Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getApplicationContext();

		// Must run before any mapsforge paint is made, including the JSONFile ones below.
		AndroidGraphicFactory.createInstance(getApplication());

		MainActivity.mapConfig = new MapConfigFile();
		MainActivity.projLayers = new ArrayList<JSONFile>();
		for (String layer : MainActivity.mapConfig.getLayerNames()) {
			try {
				// A layer whose file is missing is left out until the overlays are updated.
				JSONFile jsonFile = new JSONFile(new FileInputStream(new File(
						Environment.getExternalStorageDirectory()
								+ MainActivity.mapConfig.getFilePath(layer))), layer);
				jsonFile.parseJSON();
				MainActivity.projLayers.add(jsonFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
}
