// Stand-in for the support library's MediaRouter (android.support.v7.media, served by no registry here),
// written from its callers ChromeCastCtrl and ChromeCastRenderer: only the members they use.
package android.support.v7.media;

/** A source of routes; the router knows it by its ProviderInfo. */
public class MediaRouteProvider {
	MediaRouteProvider() {
	}
}
