/*
 * Backs a list view with a list of feedback messages, building one view per message and reusing
 * convertView when it is given. The methods a() and a(message) clear the list and append to it,
 * and neither one notifies the list view.
 */
package net.hockeyapp.android.a;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import net.hockeyapp.android.objects.FeedbackMessage;
import net.hockeyapp.android.views.b;

public final class a_2 extends BaseAdapter {
  private Context a;
  private ArrayList<FeedbackMessage> b;

  public a_2(Context context, ArrayList<FeedbackMessage> messages) {
    this.a = context;
    this.b = messages;
  }

  public final int getCount() {
    return this.b.size();
  }

  public final Object getItem(int position) {
    return this.b.get(position);
  }

  public final long getItemId(int position) {
    return position;
  }

  public final View getView(int position, View convertView, ViewGroup parent) {
    FeedbackMessage message = this.b.get(position);
    b view;

    // Reuse casts convertView, so it must be a view that this adapter created.
    if (convertView == null) {
      view = new b(this.a, null);
    } else {
      view = (b) convertView;
    }

    // A null entry leaves the reused view's earlier message in place, but its index is still
    // updated.
    if (message != null)
      view.setFeedbackMessage(message);

    view.setIndex(position);
    return view;
  }

  public final void a() {
    if (this.b != null)
      this.b.clear();
  }

  public final void a(FeedbackMessage message) {
    if (message != null && this.b != null)
      this.b.add(message);
  }
}
