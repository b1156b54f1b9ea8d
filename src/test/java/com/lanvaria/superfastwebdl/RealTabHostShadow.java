/*
 * Robolectric shadows for TabHost and TabHost.TabSpec that declare no methods, so the real
 * framework code for both classes runs.
 */
package com.lanvaria.superfastwebdl;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Lets TabHost and TabSpec run their own code, as on a device (Robolectric's own puts no tab into the TabWidget). */
@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup {
	/**
	 * Empty, so TabSpec's own indicator and content code runs.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
