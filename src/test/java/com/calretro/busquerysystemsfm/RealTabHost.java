package com.calretro.busquerysystemsfm;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import android.widget.TabHost;

// Robolectric's own TabHost shadows keep the tabs in a list and add no tab views; the app walks those views
// (MainActivity.showTab), so the host runs Android's real TabHost and TabSpec instead.
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	/**
	 * No methods are shadowed here, so TabSpec also runs Android's own code.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
