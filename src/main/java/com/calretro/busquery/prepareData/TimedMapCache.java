package com.calretro.busquery.prepareData;

import java.util.Date;
import java.util.HashMap;

/**
 * Holds a map together with the time it was last set; both the constructor and setData stamp the
 * current time.
 */
public class TimedMapCache
{
	public TimedMapCache(HashMap data) {
		this.updatedAt = new Date();

		this.data = data;
	}

	public void setData(HashMap data) {
		this.updatedAt = new Date();
		this.data = data;
	}

	Date updatedAt;
	HashMap data;
}
