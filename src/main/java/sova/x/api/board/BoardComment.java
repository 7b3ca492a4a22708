package sova.x.api.board;

import com.vk.core.serialize.Serializer;

import java.util.ArrayList;

import sova.x.attachments.Attachment;

/**
 * A comment of a board topic or of a community's item, as the post editor opens it for editing:
 * its text and attachments.
 */
public class BoardComment extends Serializer.StreamParcelableAdapter {
    public String text;
    public ArrayList<Attachment> attachments = new ArrayList<>();

    public BoardComment() {
    }

    private BoardComment(Serializer s) {
        text = s.readString();
        attachments = s.readStreamParcelableList(Attachment.class.getClassLoader());
    }

    @Override
    public void serializeTo(Serializer s) {
        s.writeString(text);
        s.writeStreamParcelableList(attachments);
    }

    public static final Serializer.Creator<BoardComment> CREATOR = new Serializer.CreatorAdapter<BoardComment>() {
        @Override
        public BoardComment createFromSerializer(Serializer s) {
            return new BoardComment(s);
        }

        @Override
        public BoardComment[] newArray(int size) {
            return new BoardComment[size];
        }
    };
}
