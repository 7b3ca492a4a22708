package sova.x.live.api.models;

/**
 * An owner (by its id string) of the live carousel was chosen.
 */
public final class SelectOwnerEvent {

    private String ownerId;
    private boolean selected;

    public static SelectOwnerEvent create() {
        return new SelectOwnerEvent();
    }

    public SelectOwnerEvent setOwnerId(String ownerId) {
        this.ownerId = ownerId;
        return this;
    }

    public SelectOwnerEvent setSelected(boolean selected) {
        this.selected = selected;
        return this;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public boolean isSelected() {
        return selected;
    }
}
