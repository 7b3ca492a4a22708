/*
 * Serializable holder of a user id, an access token and a secret, checked once in the constructor
 * so that every constructed instance has a positive id, a non-empty token and a non-null secret.
 * Value equality and hashing cover all three fields, and getMember turns the id into a Member.
 */
package com.vk.im.engine.models.credentials;

import com.vk.im.engine.models.Member;

import java.io.Serializable;

public class UserCredentials implements Serializable
{
    /**
     * Fixed so that serialized instances stay readable after compatible changes to the class.
     */
    static final long serialVersionUID = -8594340285739401658L;

    private int mUserId;
    private String mAccessToken;
    private String mSecret;

    public UserCredentials(int userId, String accessToken, String secret)
    {
        // Zero and negative ids are rejected here, so getMember takes its positive branch for
        // every constructor-built instance.
        if(userId <= 0)
        {
            throw new IllegalArgumentException("groupId must be >= 0. Given: " + userId);
        }

        if(accessToken == null || accessToken.length() == 0)
        {
            throw new IllegalArgumentException("accessToken is null or empty. Given: " + accessToken);
        }

        // An empty secret passes; only null is refused.
        if(secret == null)
        {
            throw new IllegalArgumentException("secret is null");
        }

        mUserId = userId;
        mAccessToken = accessToken;
        mSecret = secret;
    }

    public final int getUserId()
    {
        return mUserId;
    }

    public final Member getMember()
    {
        // Non-positive ids yield an empty member, and constructor-built instances never reach that
        // branch.
        if(mUserId > 0)
        {
            return Member.fromUserId(mUserId);
        }
        else
        {
            return Member.createEmpty();
        }
    }

    public final String getAccessToken()
    {
        return mAccessToken;
    }

    public final String getSecret()
    {
        return mSecret;
    }

    @Override
    public boolean equals(Object o)
    {
        if(this == o)
        {
            return true;
        }
        if(!(o instanceof UserCredentials))
        {
            return false;
        }

        UserCredentials that = (UserCredentials)o;
        if(this.mUserId != that.mUserId)
        {
            return false;
        }
        // The token and secret are dereferenced without null checks because the constructor
        // guarantees that both are non-null.
        if(!this.mAccessToken.equals(that.mAccessToken))
        {
            return false;
        }
        return this.mSecret.equals(that.mSecret);

    }

    @Override
    public int hashCode()
    {
        // Mixes the same three fields that equals compares, so equal credentials hash alike; for
        // example, id 1 starts the result at 1, and then the token and secret hashes are folded in
        // with factor 31.
        int result = mUserId;
        result = 31 * result + mAccessToken.hashCode();
        result = 31 * result + mSecret.hashCode();
        return result;
    }

    @Override public String toString()
    {
        return "UserCredentials{" +
                "mUserId=" + mUserId +
                ", mAccessToken='" + mAccessToken + '\'' +
                ", mSecret='" + mSecret + '\'' +
                '}';
    }
}
