// Stand-in for Google Play services' Cast API (com.google.android.gms.cast, served by no registry here) and for
// the Cast device, written from its callers ChromeCastCtrl and ChromeCastRenderer: only the members they use.
package com.google.android.gms.cast;

/** A media item to load on a Cast device: its URL, content type, stream type and metadata. */
public final class MediaInfo {
	public static final int STREAM_TYPE_BUFFERED = 1;

	private final String mContentId;
	private String mContentType;
	private int mStreamType;
	private MediaMetadata mMetadata;

	private MediaInfo(String contentId) {
		mContentId = contentId;
	}

	public MediaMetadata getMetadata() {
		return mMetadata;
	}

	@Override
	public String toString() {
		return mContentId + " (" + mContentType + ", stream type " + mStreamType + ") " + mMetadata;
	}

	public static class Builder {
		private final MediaInfo mInfo;

		public Builder(String contentId) {
			mInfo = new MediaInfo(contentId);
		}

		public Builder setContentType(String contentType) {
			mInfo.mContentType = contentType;
			return this;
		}

		public Builder setStreamType(int streamType) {
			mInfo.mStreamType = streamType;
			return this;
		}

		public Builder setMetadata(MediaMetadata metadata) {
			mInfo.mMetadata = metadata;
			return this;
		}

		public MediaInfo build() {
			return mInfo;
		}
	}
}
