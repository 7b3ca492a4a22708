/*
 * Part of the web API stand-in (ApiStandIn): the methods of stories, live videos, documents, sticker store.
 */
package standin.api;

final class StoriesMethods {
    private StoriesMethods() {
    }

    static void register(ApiStandIn api) {
    }
}
