// Stand-in for the Vitamio video engine's io.vov.vitamio.Vitamio (not served by any registry).
// Vitamio unpacks its native decoders before it can play; this stand-in plays through Android's
// own android.media.MediaPlayer, which every device has, so the player can always run.
package io.vov.vitamio;

import android.content.Context;

public class Vitamio {

	public static boolean isInitialized(Context context) {
		return context != null;
	}
}
