/*
 * A leaderboard row that is filled field by field and passed through a Serializer stream.
 * serializeTo writes userId, the nested user, score, place and isPoints, and CREATOR reads them
 * back in that same order into a new instance.
 */
package com.vk.dto.games;

import com.vk.core.serialize.Serializer;

import sova.x.UserProfile;

/**
 * One row of a game's leaderboard: the user, the place, and the score, which is points when
 * isPoints and a level otherwise.
 */
public class GameLeaderboard extends Serializer.StreamParcelableAdapter {
    public int userId;
    public UserProfile user;
    public int score;
    public int place;
    public boolean isPoints;

    @Override
    public void serializeTo(Serializer s) {
        s.writeInt(userId);
        s.writeStreamParcelable(user);
        s.writeInt(score);
        s.writeInt(place);
        s.writeBoolean(isPoints);
    }

    public static final Serializer.Creator<GameLeaderboard> CREATOR = new Serializer.CreatorAdapter<GameLeaderboard>() {
        @Override
        public GameLeaderboard createFromSerializer(Serializer s) {
            // Uses the implicit no-argument constructor, then assigns each field as it is read.
            GameLeaderboard l = new GameLeaderboard();
            l.userId = s.readInt();
            l.user = s.readStreamParcelable(UserProfile.CREATOR);
            l.score = s.readInt();
            l.place = s.readInt();
            l.isPoints = s.readBoolean();
            return l;
        }

        @Override
        public GameLeaderboard[] newArray(int size) {
            return new GameLeaderboard[size];
        }
    };
}
