package com.calretro.busquerysystemsfm.nearby;

import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.StreetViewAPI;

public class AdaptorNearby {

	// the picture of a place: its own URL (cameras), its Google Places photo, else the Street View image at its position
	public static String getImageUrl(NearbyInfo info) {
		String photo = info.photoReference;
		if (photo != null && !photo.isEmpty()) {
			if (photo.startsWith("http"))
				return photo;
			return info.getPhotoUrl(400, 400);
		}
		return StreetViewAPI.getPhotoUrl(400, 300, info.lat, info.log, 0, 0);
	}
}
