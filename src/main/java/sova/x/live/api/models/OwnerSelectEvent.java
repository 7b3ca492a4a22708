package sova.x.live.api.models;

/**
 * An owner (by its id string) of the live carousel was chosen.
 */
public final class OwnerSelectEvent {

    private String ownerId;
    private boolean selected;

    public static OwnerSelectEvent create() {
        return new OwnerSelectEvent();
    }

    public OwnerSelectEvent setOwnerId(String ownerId) {
        this.ownerId = ownerId;
        return this;
    }

    public OwnerSelectEvent setSelected(boolean selected) {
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
