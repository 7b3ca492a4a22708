/*
 * Adapts a fixed set of StatefulModel instances to the fragment lifecycle: onResume and onPause
 * reach each model in array order, and state is saved as one Bundle holding each model's Bundle
 * under "s" plus its index. Because of this keying, restoring needs the same models in the same
 * order as when the state was saved.
 */
package com.vk.music.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.vk.music.model.StatefulModel;

final class ModelComponent extends FragmentComponent
{
    @NonNull
    private final ViewFactory viewFactory;
    @NonNull
    private final StatefulModel[] models;

    interface ViewFactory
    {
        View createView(final ModelComponent p0);
    }

    ModelComponent(@NonNull final ViewFactory viewHolder, @NonNull final StatefulModel... models) {
        this.viewFactory = viewHolder;
        this.models = models;
    }

    protected final <T extends StatefulModel> T getModel(final int n) {
        // Unchecked cast: a wrong type argument shows up as a ClassCastException where the caller
        // uses the result.
        return (T)this.models[n];
    }

    @NonNull
    @Override
    final View getView() {
        return this.viewFactory.createView(this);
    }

    @Override
    final void onResume() {
        for (StatefulModel model : models) {
            model.onResume();
        }
    }

    @Override
    final void onPause() {
        for (StatefulModel model : models) {
            model.onPause();
        }
    }

    @NonNull
    @Override
    final Bundle saveState() {
        final Bundle bundle = new Bundle();
        for (int i = 0; i < this.models.length; ++i) {
            bundle.putBundle("s" + i, this.models[i].saveState());
        }
        return bundle;
    }

    @Override
    final void restoreState(@NonNull final Bundle bundle) {
        for (int i = 0; i < this.models.length; ++i) {
            final Bundle bundle2;
            // A model with no saved entry keeps its current state.
            if ((bundle2 = bundle.getBundle("s" + i)) != null) {
                this.models[i].restoreState(bundle2);
            }
        }
    }
}
