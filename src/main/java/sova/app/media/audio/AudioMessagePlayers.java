/*
 * Keeps one AudioMessageConnection per AudioFacade.Client in a static map and inherits the static
 * command senders from AudioMessageCommands. start binds a new connection and stores it under the
 * client. stop unbinds it if it is bound and drops the entry. The listener methods route to that
 * client's connection and do nothing when no entry exists, so start must come before them.
 */
package sova.app.media.audio;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import sova.x.ViewUtils;
import sova.x.audio.AudioFacade;
import sova.x.audio.utils.ServiceBinder;

public final class AudioMessagePlayers extends AudioMessageCommands {

    private static final Map<AudioFacade.Client, AudioMessageConnection> connections = new HashMap<>();

    public static void start(final Context context, @NonNull final AudioFacade.Client client) {
        final AudioMessageConnection connection = new AudioMessageConnection(new ServiceBinder.ServiceBinderListener() {
            @Override
            public final void onUnbound() {
                // The unbind callback is posted to the UI thread, so the client is always told of
                // it there.
                ViewUtils.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        client.onServiceUnbound();
                    }
                });
            }
        });
        connection.bind(context);
        connections.put(client, connection);
    }

    public static void stop(AudioFacade.Client client) {
        AudioMessageConnection connection = connections.get(client);
        if (connection != null) {
            if (connection.isBound()) {
                connection.unbind();
            }
        }
        // The entry is removed even when no connection was found or it was not bound.
        connections.remove(client);
    }

    public static void addListener(AudioFacade.Client client, AudioMessageListener listener) {
        AudioMessageConnection connection = connections.get(client);
        if (connection != null) {
            connection.addListener(listener);
        }
    }

    public static void removeListener(AudioFacade.Client client, AudioMessageListener listener) {
        AudioMessageConnection connection;
        if ( (connection = connections.get(client)) != null ) {
            connection.removeListener(listener);
        }
    }
}
