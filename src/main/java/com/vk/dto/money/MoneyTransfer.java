package com.vk.dto.money;

import com.vk.core.serialize.Serializer;

import org.json.JSONObject;

import sova.x.UserProfile;
import sova.x.auth.AuthSession;

/**
 * A money transfer between two users: who sent it to whom, the amount and its currency, the comment,
 * the date and its state (0 waiting for the receiver, 1 completed, 2 cancelled), and the page where the
 * receiver accepts it. The user on the other side is set from the answer's profiles.
 */
public class MoneyTransfer extends Serializer.StreamParcelableAdapter {
    public int id;
    public int fromId;
    public int toId;
    /** The amount as the server writes it (its "amount" field of "amount"). */
    public String amount;
    public String currency;
    public String comment;
    public int date;
    public int state;
    public String acceptUrl;
    private String formattedAmount;
    private UserProfile user;

    public MoneyTransfer(JSONObject o) {
        id = o.optInt("id");
        fromId = o.optInt("from_id");
        toId = o.optInt("to_id");
        comment = o.optString("comment");
        date = o.optInt("date");
        state = o.optInt("status");
        acceptUrl = o.optString("accept_url", null);
        JSONObject a = o.optJSONObject("amount");
        if (a != null) {
            amount = a.optString("amount");
            JSONObject c = a.optJSONObject("currency");
            currency = c != null ? c.optString("name") : null;
            formattedAmount = amount;
        }
    }

    private MoneyTransfer() {
    }

    @Override
    public void serializeTo(Serializer s) {
        s.writeInt(id);
        s.writeInt(fromId);
        s.writeInt(toId);
        s.writeString(amount);
        s.writeString(currency);
        s.writeString(comment);
        s.writeInt(date);
        s.writeInt(state);
        s.writeString(acceptUrl);
        s.writeString(formattedAmount);
        s.writeStreamParcelable(user);
    }

    public static final Serializer.Creator<MoneyTransfer> CREATOR = new Serializer.CreatorAdapter<MoneyTransfer>() {
        @Override
        public MoneyTransfer createFromSerializer(Serializer s) {
            MoneyTransfer t = new MoneyTransfer();
            t.id = s.readInt();
            t.fromId = s.readInt();
            t.toId = s.readInt();
            t.amount = s.readString();
            t.currency = s.readString();
            t.comment = s.readString();
            t.date = s.readInt();
            t.state = s.readInt();
            t.acceptUrl = s.readString();
            t.formattedAmount = s.readString();
            t.user = s.readStreamParcelable(UserProfile.CREATOR);
            return t;
        }

        @Override
        public MoneyTransfer[] newArray(int size) {
            return new MoneyTransfer[size];
        }
    };

    public UserProfile getUser() {
        return user;
    }

    public void setUser(UserProfile user) {
        this.user = user;
    }

    /** The id of the user on the other side of the transfer. */
    public int getPeerId() {
        return isIncoming() ? fromId : toId;
    }

    public boolean isIncoming() {
        return AuthSession.isCurrentUser(toId);
    }

    public String getFormattedAmount() {
        return formattedAmount;
    }

    public String getCurrencySymbol() {
        return getCurrencySymbol(currency);
    }

    /** The sign of a currency code (RUB, USD, EUR); another code is shown as it is. */
    public static String getCurrencySymbol(String code) {
        if (code == null) {
            return "";
        }
        switch (code) {
            case "RUB":
                return "\u20bd";
            case "USD":
                return "$";
            case "EUR":
                return "\u20ac";
            default:
                return code;
        }
    }

    public static String getDefaultCurrencySymbol() {
        return getCurrencySymbol("RUB");
    }
}
