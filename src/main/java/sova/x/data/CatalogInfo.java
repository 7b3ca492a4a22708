/*
 * Names one list of the games catalog. Built from a genre, it takes the genre's name as its title;
 * built from a title alone, it has no genre. Both fields are serialized and restored in the same
 * order.
 */
package sova.x.data;

import com.vk.core.serialize.Serializer;
import com.vk.dto.games.GameGenre;

/**
 * One list of the games catalog: a genre's games, or (no genre) the user's own games under the given title.
 */
public class CatalogInfo extends Serializer.StreamParcelableAdapter {
    public final String title;
    public final GameGenre genre;

    public CatalogInfo(String title) {
        this(title, null);
    }

    public CatalogInfo(GameGenre genre) {
        // The title is copied from genre.name here, so a null genre throws at once.
        this(genre.name, genre);
    }

    private CatalogInfo(String title, GameGenre genre) {
        this.title = title;
        this.genre = genre;
    }

    @Override
    public void serializeTo(Serializer s) {
        s.writeString(title);
        s.writeStreamParcelable(genre);
    }

    public static final Serializer.Creator<CatalogInfo> CREATOR = new Serializer.CreatorAdapter<CatalogInfo>() {
        @Override
        public CatalogInfo createFromSerializer(Serializer s) {
            // Reads the title and then the genre, the order serializeTo wrote them, through the
            // private constructor so the stored title is kept as is.
            return new CatalogInfo(s.readString(), s.readStreamParcelable(GameGenre.CREATOR));
        }

        @Override
        public CatalogInfo[] newArray(int size) {
            return new CatalogInfo[size];
        }
    };
}
