/*
 * Abstract action that gets a Context through attach and a View through bindView.
 */
package sova.api;

import android.content.Context;
import android.view.View;

public abstract class ViewAction {
    public abstract void attach(Context context);
    public abstract void bindView(View view);
}
