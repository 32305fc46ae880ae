/*
 * Shows a list of ItemState rows. Each row is a checked title plus a progress bar that compares
 * errors against attempts. getView reuses rows through a ViewHolder stored in the row's tag and
 * reads each item from the list reference given to the constructor. removeItems removes entries
 * through ArrayAdapter's own remove.
 */
package com.selbetix.lib.whatsappmigrator.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ProgressBar;

import com.selbetix.lib.whatsappmigrator.model.ItemState;
import com.selbetix.whatsappmigrator.R;

import java.util.List;

public class ActionStatusAdapter extends ArrayAdapter<ItemState> {
    /**
     * Same list reference that was passed to the ArrayAdapter constructor; getView indexes it by
     * position.
     */
    private final List<ItemState> items;

    /**
     * Calls remove once per element, so with notify-on-change at its default the list view is
     * notified after each removal.
     */
    public void removeItems(List<ItemState> items) {
        for (ItemState item : items) {
            this.remove(item);
        }
    }

    /**
     * Caches a row's child views so that findViewById runs only once per inflated row, not on
     * every bind.
     */
    class ViewHolder {
        CheckedTextView checkBox = null;
        ProgressBar progressBar = null;
        ItemState item = null;
    }

    public ActionStatusAdapter(Context context, int textViewResourceId,
                               List<ItemState> objects) {
        super(context, textViewResourceId, objects);
        this.items = objects;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {

            // Reached only for a new row. The looked-up views are stored in the tag so that
            // recycled rows skip these lookups.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.actionstatus_item, null);
            holder = new ViewHolder();

            holder.checkBox = convertView.findViewById(R.id.checkboxActionStatusTitle);
            holder.progressBar = convertView.findViewById(R.id.progressActionStatus);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        // Reassigned on every bind because a recycled holder may still point at the item its row
        // showed before.
        holder.item = items.get(position);
        if (holder.item != null) {
            holder.checkBox.setText(holder.item.getName());
            holder.checkBox.setChecked(holder.item.isActive());

            // The bar appears only after at least one attempt, and a recycled row hides it again.
            // Example: 4 attempts with 1 error fills a quarter of it.
            if (holder.item.getAttempts() > 0) {
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.progressBar.setMax(holder.item.getAttempts());
                holder.progressBar.setProgress(holder.item.getErrors());
            } else {
                holder.progressBar.setVisibility(View.GONE);
            }
        }
        return convertView;
    }
}
