package com.lanlelio.lanlelio_openroads.util;

/**
 * Utility class to perform unit conversions
 *
 */
public abstract class Conversion {

	/**
	 * Convert metres to miles
	 * 
	 * @param meters
	 * @return
	 */
	public static double metresToMiles(double meters) {
		// One metre is about 0.000621 miles, so 1000 m gives about 0.621 miles.
		return meters * 0.000621371192;
	}

	/**
	 * Convert metres to feet
	 *
	 * @param meters
	 * @return
	 */
	public static double metresToFeet(double meters) {
		return meters * 3.2808399;
	}

	/**
	 * Convert metres per second to Km per hour
	 *
	 * @param speed
	 * @return
	 */
	public static double metresPerSecToKiloPerHour(double speed){
		return speed * 3.6;
	}

	/**
	 * convert metres per seconds to miles per hour
	 *
	 * @param speed
	 * @return
	 */
	public static double metresPerSecToMilesPerHour(double speed){
		speed = metresPerSecToKiloPerHour(speed);
		// Goes through km/h. For example, 10 m/s becomes 36 km/h, which becomes about 22.37 mph.
		return speed * 0.621371192;

	}
}
