/*
 * Holds the one Context passed to the constructor, unchanged for the object's life.
 */
package android.os;

import android.content.Context;

/** Held by the list adapters of the library and the playlists; it keeps the application context. */
public class ImageLoader {

	private final Context mContext;

	public ImageLoader(Context context) {
		mContext = context;
	}
}
