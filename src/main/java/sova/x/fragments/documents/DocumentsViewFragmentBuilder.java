/*
 * Launches DocumentsViewFragment, writing "owner_id" only for a non-zero id so that an absent key
 * falls back to the current user.
 */
package sova.x.fragments.documents;

import com.vk.navigation.FragmentLauncher;

public final class DocumentsViewFragmentBuilder extends FragmentLauncher{
    public DocumentsViewFragmentBuilder() {
        super(DocumentsViewFragment.class);
    }

    public final DocumentsViewFragmentBuilder setOwnerId(int ownerId) {
        if (ownerId != 0)
            args.putInt("owner_id", ownerId);
        return this;
    }
}
