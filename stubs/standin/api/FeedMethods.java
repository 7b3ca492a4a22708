/*
 * Part of the web API stand-in (ApiStandIn): the methods of the news feed, posts, likes, comments, the post editor.
 */
package standin.api;

final class FeedMethods {
    private FeedMethods() {
    }

    static void register(ApiStandIn api) {
    }
}
