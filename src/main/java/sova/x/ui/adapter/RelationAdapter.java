/*
 * Array adapter over Relation values. Each row shows the text returned by Relation.getName for the
 * adapter's context and the current singular or plural form, in place of ArrayAdapter's default
 * text. The form can be switched at runtime, and item ids come from each relation's id field.
 */
package sova.x.ui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import sova.x.Relation;

public final class RelationAdapter extends ArrayAdapter<Relation>
{
   private boolean showPluralForm;

   public RelationAdapter(final boolean showPluralForm, final Context context, final int layout, final Relation[] enums)
   {
      super(context, layout, enums);
      this.showPluralForm = showPluralForm;
   }

   public final void setPluralForm(final boolean plural)
   {
      // Only a real change triggers a refresh, so repeated calls with the same value don't redraw
      // the list.
      if(this.showPluralForm != plural)
      {
         this.showPluralForm = plural;
         this.notifyDataSetChanged();
      }
   }

   @Override
   public final long getItemId(final int position)
   {
      final Relation relation = this.getItem(position);
      // A missing item yields id 0.
      return relation == null ? 0L : relation.id;
   }

   @Override
   @NonNull
   public final View getView(final int position, final View convertView, @NonNull final ViewGroup parent)
   {
      final View view = super.getView(position, convertView, parent);
      final Relation relation = this.getItem(position);

      // The text is replaced only when the row's root view is a TextView; other layouts keep the
      // text ArrayAdapter already set.
      if(view instanceof TextView && relation != null)
         ((TextView)view).setText(relation.getName(this.getContext(), this.showPluralForm));

      return view;
   }

   @Override
   public final View getDropDownView(final int position, final View convertView, @NonNull final ViewGroup parent)
   {
      final View view = super.getDropDownView(position, convertView, parent);

      final Relation relation = this.getItem(position);

      // Drop-down rows get the same text, so the open list and the closed spinner show the same
      // form.
      if(view instanceof TextView && relation != null)
         ((TextView)view).setText(relation.getName(this.getContext(), this.showPluralForm));

      return view;
   }
}
