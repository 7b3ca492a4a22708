/*
 * Part of the web API stand-in (ApiStandIn): the methods of profiles, friends, search, notifications, bookmarks, polls.
 */
package standin.api;

final class SocialMethods {
    private SocialMethods() {
    }

    static void register(ApiStandIn api) {
    }
}
