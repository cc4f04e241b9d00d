/*
 * Decides whether a new location fix should replace the best one held so far, weighing age first,
 * then accuracy, then whether both came from the same provider. It keeps no state, so callers hold
 * the best fix and pass it back in.
 */
package com.pridalor;

import android.location.Location;

/**
 * Location helpers.
 */
class Maps
{
	private static final long TWO_MINUTES = 2 * 60 * 1000;

	/**
	 * Whether location should replace currentBestLocation: a fix over two minutes newer wins and
	 * one over two minutes older loses; else the more accurate one wins, a newer one that is not
	 * less accurate wins, and a newer one from the same provider that is less accurate by no more
	 * than 200 m wins.
	 */
	public static Boolean isBetterLocation(Location location, Location currentBestLocation)
	{
		if(location == null)
			return false;

		if(currentBestLocation == null)
			return true;

		long timeDelta = location.getTime() - currentBestLocation.getTime();
		if(timeDelta > TWO_MINUTES)
			return true;
		if(timeDelta < -TWO_MINUTES)
			return false;
		boolean isNewer = timeDelta > 0;

		// Accuracy is a radius in metres, so a negative delta means the new fix is tighter; for
		// example, 50 against 100 gives -50 and wins at once.
		float accuracyDelta = location.getAccuracy() - currentBestLocation.getAccuracy();
		boolean isSameProvider = location.getProvider() == null
			? currentBestLocation.getProvider() == null
			: location.getProvider().equals(currentBestLocation.getProvider());

		if(accuracyDelta < 0)
			return true;
		if(isNewer && accuracyDelta <= 0)
			return true;
		return isNewer && accuracyDelta <= 200 && isSameProvider;
	}
}
