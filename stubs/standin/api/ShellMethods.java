/*
 * Part of the web API stand-in (ApiStandIn): the methods of the shell: accounts, links, settings, reports.
 */
package standin.api;

final class ShellMethods {
    private ShellMethods() {
    }

    static void register(ApiStandIn api) {
    }
}
