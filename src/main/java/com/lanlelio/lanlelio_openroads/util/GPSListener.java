package com.lanlelio.lanlelio_openroads.util;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.lanlelio.lanlelio_openroads.R;
import com.lanlelio.lanlelio_openroads.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.mapsforge.core.model.LatLong;

/**
 * GPSListener is a listener to receive notifications from GPS device;
 * it then updates a KML/GPX file with GPS & accelerometer data
 * 
 *
 */
@SuppressWarnings("deprecation")
public class GPSListener implements LocationListener, SensorEventListener {

	/**
	 * Accelerometer samples gathered since the last location fix. New lists replace these whenever
	 * MainActivity.mInitialized is false.
	 */
	private List<Double> xList, yList, zList;
	private double minX = 0;
	private double minY = 0;
	private double minZ = 0;
	private double maxX = 0;
	private double maxY = 0;
	private double maxZ = 0;

	/*
	 * onLocationChanged receives the location notification from the
	 * LocationManager
	 */
	@Override
	public void onLocationChanged(Location location) {
		// Fixes that arrive while the main activity is inactive are ignored.
		if (MainActivity.active) {
			try {

				MainActivity.mStatusView.setLocation(location);

				if (!MainActivity.offlineMap()) {
						// Keeps the current zoom so only the camera position moves.
						float zoom = MainActivity.mMap.getCameraPosition().zoom;
					MainActivity.mMap.animateCamera(CameraUpdateFactory
							.newLatLngZoom(new LatLng(location.getLatitude(),
									location.getLongitude()), zoom));
				} else {
					MainActivity.GPSpoint.setLatLong(new LatLong(location
							.getLatitude(), location.getLongitude()));
					MainActivity.GPSpoint.requestRedraw();

					// only center if user has not locked map
					if (!MainActivity.lockLocation) {
						Log.i("Map Centered", "locationChanged");
						MainActivity.oMap.setCenter(new LatLong(location
								.getLatitude(), location.getLongitude()));
					}

					// if feature selected, measure distance
					if (MainActivity.selectedFeature != null) {
						// The cast needs MainActivity.Context to be a MainActivity instance.
						TextView txtDist = (TextView) ((MainActivity) MainActivity.Context)
								.findViewById(R.id.txtDistance);
						// Any selected feature that is not an RSLine is treated as an RSPoint.
						if (MainActivity.selectedFeature instanceof RSLine) {
							txtDist.setText(Double
									.toString(((RSLine) MainActivity.selectedFeature)
											.getDistance(location))
									+ "m");
						} else {
							txtDist.setText(Double
									.toString(((RSPoint) MainActivity.selectedFeature)
											.getDistance(location))
									+ "m");
						}
					}
				}

				// use KML method to record/store acceleration data
				if (MainActivity.mKMLFile != null) {

					// Takes the lists gathered so far, then clears mInitialized so the next sensor
					// event starts new lists. These samples then belong to this fix only.
					List<Double> tempXList = xList;
					List<Double> tempYList = yList;
					List<Double> tempZList = zList;
					MainActivity.mInitialized = false;

					// If no sensor event has arrived yet, the lists are null and the exception
					// ends this update. Empty lists give NaN averages.
					double averageX = calculateAvg(tempXList);
					calculateStdDev(tempXList, averageX);
					double averageY = calculateAvg(tempYList);
					calculateStdDev(tempYList, averageY);
					double averageZ = calculateAvg(tempZList);
					calculateStdDev(tempZList, averageZ);

					// The averages are narrowed to float for the placemark.
					MainActivity.mKMLFile.addPlaceMark(location,
							(float) averageX, (float) averageY,
							(float) averageZ);

					// update display elements
					MainActivity.mStatusView.setDistance(MainActivity.mKMLFile
							.getElapsedDistance());

					// if on a bookmark, save the location
					if (MainActivity.bookmark) {
						// The bookmark flags are independent, so one location can be added to
						// several lists.
						MainActivity.tempBookmark.add(location);
					}
					if (MainActivity.bookmark2) {
						MainActivity.tempBookmark2.add(location);
					}
					if (MainActivity.bookmark3) {
						MainActivity.tempBookmark3.add(location);
					}

				}
			} catch (Exception ex) {
				// Any exception skips the rest of this fix's update. Later fixes still run.
				ex.printStackTrace();
			}
		}
	}

	// OnStatusChanged does nothing
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * If the location provider is enabled whilst not recording, enable
	 * recording
	 */
	@Override
	public void onProviderEnabled(String provider) {
		if (!MainActivity.isRecording) {
			((MainActivity) MainActivity.Context).enableRecording(true);
		}
	}

	/**
	 * If the location provider is disabled whilst not recording, enable
	 * recording & display error message
	 */
	@Override
	public void onProviderDisabled(String provider) {
		if (!MainActivity.isRecording) {
			((MainActivity) MainActivity.Context).enableRecording(true);
			Alerts.showAlertDialog(MainActivity.Context,
					R.string.gps_unavailable);
		}
	}

	/**
	 * Calculates the average value from a List
	 * 
	 * @param values
	 * @return
	 */
	private double calculateAvg(List<Double> values) {

		double sum = 0;

		for (Double value : values) {
			sum += value;
		}
		// An empty list gives NaN (0/0).
		return sum / values.size();
	}

	/**
	 * Calculates standard deviation from a List
	 * 
	 * @param values
	 * @return
	 */
	private double calculateStdDev(List<Double> values, double average) {

		double sum = 0;
		double variance, stdDev;

		for (Double value : values) {
			sum += (value - average) * (value - average);
		}
		// Divides by n, giving the population variance. For example, 1 and 3 have a mean of 2, a
		// variance of 1 and a standard deviation of 1.
		variance = sum / values.size();
		stdDev = Math.sqrt(variance);

		return stdDev;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Expects at least three values, read in x, y, z axis order.
		double x = event.values[0];
		double y = event.values[1];
		double z = event.values[2];

		if (MainActivity.mKMLFile != null) {
			// The first sample after each fix starts new lists.
			if (!MainActivity.mInitialized) {
				// start new sample lists for the next location
				xList = new ArrayList<Double>();
				yList = new ArrayList<Double>();
				zList = new ArrayList<Double>();
				MainActivity.mInitialized = true;
			}

			xList.add(x);
			yList.add(y);
			zList.add(z);

			// The extremes start at 0, so minimums never rise above 0 and maximums never fall
			// below 0.
			if (x < minX) {
				minX = x;
			} else if (x > maxX) {
				maxX = x;
			}

			if (y < minY) {
				minY = y;
			} else if (y > maxY) {
				maxY = y;
			}

			if (z < minZ) {
				minZ = z;
			} else if (z > maxZ) {
				maxZ = z;
			}
		}
	}
}
