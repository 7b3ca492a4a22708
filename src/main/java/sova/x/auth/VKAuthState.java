package sova.x.auth;

import android.support.annotation.NonNull;

import com.vk.core.serialize.Serializer;

/**
 * A sign-in that the server stopped (a banned account): the login and password to sign in with again once the
 * account is restored.
 */
public class VKAuthState extends Serializer.StreamParcelableAdapter {
    public final String login;
    public final String password;

    public VKAuthState(String login, String password) {
        this.login = login;
        this.password = password;
    }

    @Override
    public void serializeTo(@NonNull Serializer s) {
        s.writeString(login);
        s.writeString(password);
    }

    public static final Serializer.Creator<VKAuthState> CREATOR = new Serializer.CreatorAdapter<VKAuthState>() {
        @Override
        public VKAuthState createFromSerializer(@NonNull Serializer s) {
            return new VKAuthState(s.readString(), s.readString());
        }

        @Override
        public VKAuthState[] newArray(int size) {
            return new VKAuthState[size];
        }
    };
}
