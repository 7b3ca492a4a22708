/*
 * Holds a button's target, group id, type and link, built from a JSON object or read back from a
 * Serializer stream, which serializeTo writes and CREATOR rebuilds.
 */
package sova.api;

import android.support.annotation.NonNull;

import com.vk.common.links.AwayLink;
import com.vk.core.serialize.Serializer;

import org.json.JSONObject;

public class ButtonAction extends Serializer.StreamParcelableAdapter {
	
	public static final Serializer.Creator<ButtonAction> CREATOR = new Serializer.CreatorAdapter<ButtonAction>() {
        @Override
        public ButtonAction createFromSerializer(Serializer s) {
            return new ButtonAction(s);
        }

        @Override
        public ButtonAction[] newArray(int size) {
            return new ButtonAction[size];
        }
    };
	
	public final String target;
	public final int groupId;
	public final String type;
	@NonNull public final AwayLink link;
    
    public ButtonAction (JSONObject o) {
    	// Absent keys take optString's and optInt's defaults instead of throwing; the link pairs
    	// the "url" value with away parameters parsed from this same object.
    	target = o.optString("target");
    	groupId = o.optInt("group_id");
		type = o.optString("type");
		link = new AwayLink(o.optString("url"),
				AwayLink.parseAwayParams(o));
	}

	private ButtonAction(Serializer s) {
		target = s.readString();
		groupId = s.readInt();
		type = s.readString();
		link = (AwayLink) s.readStreamParcelable (AwayLink.class.getClassLoader());
	}
	
    public static boolean isEnabled() {
        return true;
    }

    @Override
	public void serializeTo (Serializer s) {
        // Write order must match the private Serializer constructor's read order: target, groupId,
        // type, link.
        s.writeString (target);
        s.writeInt (groupId);
        s.writeString (type);
        s.writeStreamParcelable (link);
	}
}
