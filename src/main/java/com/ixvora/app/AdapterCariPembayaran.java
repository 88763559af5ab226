/*
 * Binds a list of ItemCariPembayaran entries to RecyclerView rows, one row inflated from
 * item_cari_pembayaran per entry. onCreateViewHolder inflates a row, and its ViewHolder looks up
 * the six TextViews once. onBindViewHolder then copies the entry's fields into them as plain text.
 * The list passed to the constructor is kept by reference, so the row count and contents follow
 * whatever that list holds when the adapter is asked.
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

public class AdapterCariPembayaran extends RecyclerView.Adapter<AdapterCariPembayaran.ViewHolder> {
    private List<ItemCariPembayaran> classItem;
    private LayoutInflater mInflater;
    private Context context;

    AdapterCariPembayaran(Context context, List<ItemCariPembayaran> itemRetur) {
        this.mInflater = LayoutInflater.from(context);
        this.classItem = itemRetur;
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_cari_pembayaran, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        // The position is valid only while classItem still matches the count getItemCount last
        // reported; changing the list without notifying the adapter can make this get throw.
        final ItemCariPembayaran itemFilter = classItem.get(position);

        holder.itemTipeWatermeter.setText(itemFilter.tipe);
        holder.itemNoHp.setText(itemFilter.noHp);
        holder.itemNama.setText(itemFilter.nama);
        holder.itemTotal.setText(itemFilter.total);
        holder.itemTglRiwayat.setText(itemFilter.tgl);
        holder.itemQty.setText(itemFilter.qty);
    }

    /**
     * Returns the entry at the given list index; an index outside 0..size-1 throws
     * IndexOutOfBoundsException from List.get.
     */
    ItemCariPembayaran getItem(int id) {
        return classItem.get(id);
    }

    @Override
    public int getItemCount() {
        return classItem.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        TextView itemTipeWatermeter, itemNoHp, itemNama, itemTotal, itemTglRiwayat, itemQty;

        ViewHolder(View itemView) {
            super(itemView);

            // Views are looked up once per holder, so binding a reused row skips the findViewById
            // search.
            itemTipeWatermeter = itemView.findViewById(R.id.itemTipeWatermeter);
            itemNoHp = itemView.findViewById(R.id.itemNoHp);
            itemNama = itemView.findViewById(R.id.itemNama);
            itemTglRiwayat = itemView.findViewById(R.id.itemTglRiwayat);
            itemTotal = itemView.findViewById(R.id.itemTotal);
            itemQty = itemView.findViewById(R.id.itemQty);
        }
    }
}
