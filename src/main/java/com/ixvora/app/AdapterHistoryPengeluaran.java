/*
 * Binds each expense history item to one row of five text fields plus a sync badge. The badge uses
 * the static status helper from AdapterHistoryTagihan, so its colours match the other history
 * lists. The adapter reads the caller's list by position on each count and bind, so changes to
 * that list show only after the caller notifies it.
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

/**
 * Adapter for expense history rows, each showing whether that expense has been synced.
 */
public class AdapterHistoryPengeluaran extends RecyclerView.Adapter<AdapterHistoryPengeluaran.ViewHolder> {
    private List<ItemHistoryPengeluaran> classItem;
    private LayoutInflater mInflater;
    private Context context;

    AdapterHistoryPengeluaran(Context context, List<ItemHistoryPengeluaran> itemRetur) {
        this.mInflater  = LayoutInflater.from(context);
        this.classItem  = itemRetur;
        this.context    = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_history_pengeluaran, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        // Each field is shown exactly as stored in the item; nothing is formatted here.
        final ItemHistoryPengeluaran item = classItem.get(position);

        holder.kode.setText(item.kode);
        holder.tgl.setText(item.tgl);
        holder.kategori.setText(item.kategori);
        holder.catatan.setText(item.catatan);
        holder.total.setText(item.total);

        // Sets both the text and the colours on every bind, so a recycled row never keeps an
        // earlier row's badge.
        AdapterHistoryTagihan.setStatusSinkron(holder.statusSinkron, item.isUpload);
    }

    ItemHistoryPengeluaran getItem(int id) {
        return classItem.get(id);
    }

    @Override
    public int getItemCount() {
        return classItem.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        TextView kode, tgl, kategori, catatan, total, statusSinkron;

        ViewHolder(View itemView) {
            super(itemView);

            kode            = itemView.findViewById(R.id.itemKodeTagihan);
            tgl             = itemView.findViewById(R.id.tgl);
            kategori        = itemView.findViewById(R.id.kategori);
            // catatan fills the view with id keterangan, and kode uses itemKodeTagihan, the same
            // id the bill rows use for their code.
            catatan         = itemView.findViewById(R.id.keterangan);
            total           = itemView.findViewById(R.id.total);
            statusSinkron   = itemView.findViewById(R.id.statusSinkron);
        }
    }
}
