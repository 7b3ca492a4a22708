package sova.x.api.board;

import android.os.Parcel;
import android.util.SparseArray;

import com.vk.dto.newsfeed.Owner;

import org.json.JSONException;
import org.json.JSONObject;

import sova.x.NewsComment;

/**
 * A comment of a board topic (board.getComments), or of a community's item as the post editor opens it for
 * editing: a NewsComment with its place in the topic (position, from 0). Comments are the same when their ids are.
 */
public class BoardComment extends NewsComment {
    public int position;

    public BoardComment() {
    }

    public BoardComment(JSONObject json, SparseArray<Owner> owners, SparseArray<String> names, int position) throws JSONException {
        super(json, owners, names);
        this.position = position;
    }

    private BoardComment(Parcel in) {
        super(in);
        position = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(position);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BoardComment && ((BoardComment) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    public static final Creator<BoardComment> CREATOR = new Creator<BoardComment>() {
        @Override
        public BoardComment createFromParcel(Parcel in) {
            return new BoardComment(in);
        }

        @Override
        public BoardComment[] newArray(int size) {
            return new BoardComment[size];
        }
    };
}
