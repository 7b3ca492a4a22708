/*
 * Part of the web API stand-in (ApiStandIn): the methods of music, videos, photos.
 */
package standin.api;

final class MediaMethods {
    private MediaMethods() {
    }

    static void register(ApiStandIn api) {
    }
}
