// Stand-in for the support library's MediaRouter (android.support.v7.media, served by no registry here),
// written from its callers ChromeCastCtrl and ChromeCastRenderer: only the members they use.
package android.support.v7.media;

public final class MediaControlIntent {
	public static final String CATEGORY_LIVE_AUDIO = "android.media.intent.category.LIVE_AUDIO";
	public static final String CATEGORY_LIVE_VIDEO = "android.media.intent.category.LIVE_VIDEO";
	public static final String CATEGORY_REMOTE_PLAYBACK = "android.media.intent.category.REMOTE_PLAYBACK";
}
