package sova.x.attachments;

/**
 * An attachment shown as an image of its own proportions (a photo, a market album, a photo being
 * uploaded): the post's layout reads its aspect ratio and width and gives it the size it takes.
 */
public interface DialogMigration {
    float getAspectRatio();

    int getImageWidth(char size);

    void setSize(float width, float height, boolean stretchX, boolean stretchY);
}
