// Stand-in for the support library's MediaRouter (android.support.v7.media, served by no registry here),
// written from its callers ChromeCastCtrl and ChromeCastRenderer: only the members they use.
package android.support.v7.media;

import java.util.ArrayList;
import java.util.List;

/** The control categories a router callback is interested in. */
public final class MediaRouteSelector {
	final List<String> mCategories = new ArrayList<>();

	public static final class Builder {
		private final MediaRouteSelector mSelector = new MediaRouteSelector();

		public Builder addControlCategory(String category) {
			mSelector.mCategories.add(category);
			return this;
		}

		public MediaRouteSelector build() {
			return mSelector;
		}
	}
}
