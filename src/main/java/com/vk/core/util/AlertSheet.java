/*
 * Gathers labels and their actions into two parallel lists, then turns them into an AlertDialog
 * whose list rows run the matching action. Use builder to get an AlertSheetBuilder, call addItem
 * in the order rows should appear, and finish with createDialogBuilder or show.
 */
package com.vk.core.util;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;

import java.util.ArrayList;

/**
 * Represents an alert sheet
 */
public final class AlertSheet {

    /**
     * Creates an alert sheet builder for the context
     */
    public static AlertSheetBuilder builder(Context context) {
        return new AlertSheetBuilder(context);
    }

    /**
     * Holds labels and actions side by side, so the label at position i belongs to the action at
     * position i.
     */
    public static final class AlertSheetBuilder {
        private final Context context;
        private AlertSheetBuilder(Context context) { this.context = context; }

        private final ArrayList<String> items = new ArrayList<String>();
        private final ArrayList<Runnable> actions = new ArrayList<Runnable>();
        /**
         * Both addItem overloads add to both lists, so this count also equals the number of
         * labels.
         */
        public final int size() {
            return actions.size();
        }
        public final AlertSheetBuilder addItem(String item, Runnable action) {
            items.add(item);
            actions.add(action);
            return this;
        }
        public final AlertSheetBuilder addItem(@StringRes int itemId, Runnable action) {
            items.add(context.getResources().getString(itemId));
            actions.add(action);
            return this;
        }
        public final AlertDialog.Builder createDialogBuilder() {
            // Copies both lists into arrays when called, so items added afterwards do not reach a
            // dialog that was already built.
            String[] items = this.items.toArray(new String[0]);
            final Runnable[] actions = this.actions.toArray(new Runnable[0]);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The dialog reports the tapped row's position, which picks the action at that
                    // same index.
                    actions[i].run();
                }
            });
            return builder;
        }
        public final AlertDialog show() {
            return createDialogBuilder().show();
        }
    }
}
