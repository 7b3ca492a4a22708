/*
 * A Fragment that forwards its lifecycle to a FragmentComponent built by the subclass, and returns
 * the component's view as its own. The component's state is saved under the "state" key and
 * restored in onCreate. The instance is retained, so the component survives activity recreation.
 * While the view exists, the fragment is registered with the host activity, which must implement
 * ScreenRegistry.
 */
package com.vk.music.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vk.navigation.ScreenRegistry;

public abstract class DelegatingFragment extends Fragment implements com.vk.navigation.NavigationScreen {
  private FragmentComponent delegate;

  @NonNull
  protected abstract FragmentComponent createDelegate();

  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putBundle("state", delegate.saveState());
    super.onSaveInstanceState(outState);

  }

  @Override
  public void onCreate(@Nullable final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // An existing delegate is kept, so the component is built only once per instance.
    if (delegate == null) {
      delegate = createDelegate();
    }

    if (savedInstanceState != null) {
      final Bundle state = savedInstanceState.getBundle("state");
      if (state != null) {
        delegate.restoreState(state);
      }
    }

    setRetainInstance(true);
  }

  @Nullable
  @Override
  public View onCreateView(final LayoutInflater inflater,
                           @Nullable final ViewGroup container,
                           final Bundle savedInstanceState) {
    return delegate.getView();
  }

  @Override
  public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
    // The cast below fails unless the host activity implements ScreenRegistry; the matching
    // unregister happens in onDestroyView.
    super.onViewCreated(view, savedInstanceState);
    ((ScreenRegistry) getActivity()).register(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    delegate.onResume();
  }

  @Override
  public void onPause() {
    delegate.onPause();
    super.onPause();
  }

  @Override
  public void onDestroyView() {
    ((ScreenRegistry) getActivity()).unregister(this);
    delegate.destroyView();
    super.onDestroyView();
  }

  @Override
  public void onDestroy() {
    delegate.destroy();
    delegate = null;
    super.onDestroy();
  }
}
