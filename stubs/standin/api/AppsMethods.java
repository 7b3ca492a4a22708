/*
 * Part of the web API stand-in (ApiStandIn): the methods of games, mini apps, payments, gifts, community administration, calls.
 */
package standin.api;

final class AppsMethods {
    private AppsMethods() {
    }

    static void register(ApiStandIn api) {
    }
}
