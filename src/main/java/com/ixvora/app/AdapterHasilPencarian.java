/*
 * Displays search results as RecyclerView rows, one row inflated from item_hasil_cari per
 * ItemHasilPencarian in the list given to the constructor. Each ViewHolder finds its five
 * TextViews once. onBindViewHolder copies the matching fields of the entry at that position into
 * them as plain text. The rows have no click handling.
 */
package com.ixvora.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class AdapterHasilPencarian extends RecyclerView.Adapter<AdapterHasilPencarian.ViewHolder> {
    private List<ItemHasilPencarian> classItem;
    private LayoutInflater mInflater;
    private Context context;

    AdapterHasilPencarian(Context context, List<ItemHasilPencarian> itemRetur) {
        this.mInflater  = LayoutInflater.from(context);
        this.classItem  = itemRetur;
        this.context    = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_hasil_cari, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        // The list is read on every bind, so changes the caller makes to it appear after the
        // adapter is notified.
        final ItemHasilPencarian hasil = classItem.get(position);

        holder.itemTipeWatermeter.setText(hasil.itemTipeWatermeter);
        holder.itemNoHp.setText(hasil.itemNoHp);
        holder.itemNama.setText(hasil.itemNama);
        holder.itemNoMeteran.setText(hasil.itemNoMeteran);
        holder.itemJumlahMeteran.setText(hasil.itemJumlahMeteran);
    }

    /**
     * Returns the entry at the list index; an index out of range throws IndexOutOfBoundsException.
     */
    ItemHasilPencarian getItem(int id) {
        return classItem.get(id);
    }

    @Override
    public int getItemCount() {
        return classItem.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        TextView itemTipeWatermeter, itemNoHp, itemNama, itemNoMeteran, itemJumlahMeteran;

        ViewHolder(View itemView) {
            super(itemView);

            itemTipeWatermeter = itemView.findViewById(R.id.itemTipeWatermeter);
            itemNoHp = itemView.findViewById(R.id.itemNoHp);
            itemNama = itemView.findViewById(R.id.itemNama);
            // The meter number is found under the noMeterans id, the same id the bill rows use for
            // their meter number view.
            itemNoMeteran = itemView.findViewById(R.id.noMeterans);
            itemJumlahMeteran = itemView.findViewById(R.id.itemJumlahMeteran);
        }
    }
}
