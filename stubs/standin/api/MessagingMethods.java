/*
 * Part of the web API stand-in (ApiStandIn): the methods of messaging: chats, members, pins, stickers in chats.
 */
package standin.api;

final class MessagingMethods {
    private MessagingMethods() {
    }

    static void register(ApiStandIn api) {
    }
}
