/*
 * Turns each payment history item into one row: onCreateViewHolder inflates the row layout and its
 * ViewHolder finds every view once, then onBindViewHolder copies the item's fields into those
 * views on every bind. The adapter keeps the caller's list and reads it by position on each count
 * and bind, so the caller must notify it after changing that list. The sync badge comes from the
 * static helper in AdapterHistoryTagihan. The print button starts a screen with the shown row's
 * meter number and bill code.
 */
package com.ixvora.app;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Adapter for payment history rows. Each row shows its sync status, and its print button opens
 * CetakUlangPembayaran through the PRINT action for that bill.
 */
public class AdapterHistoryPembayaran extends RecyclerView.Adapter<AdapterHistoryPembayaran.ViewHolder> {
    private List<ItemHistoryPembayaran> classItem;
    private LayoutInflater mInflater;
    /**
     * Needed after construction only to start the print screen from the click listener.
     */
    private Context context;

    AdapterHistoryPembayaran(Context context, List<ItemHistoryPembayaran> itemRetur) {
        this.mInflater  = LayoutInflater.from(context);
        this.classItem  = itemRetur;
        this.context    = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches rows itself; passing the parent
        // still lets the row's layout parameters apply.
        View view = mInflater.inflate(R.layout.item_history_pembayaran, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        // Final so the click listener below can capture it; the listener is replaced on every
        // bind, so a recycled row prints the bill it now shows.
        final ItemHistoryPembayaran item = classItem.get(position);

        // A code X shows as "#X" and a meter number N as " : N"; the other fields go into their
        // views unchanged.
        holder.kodeTagihan.setText("#" + item.kodeTagihan);
        holder.noMeteran.setText(" : " + item.noMeteran);
        holder.nama.setText(item.nama);
        holder.tipe.setText(item.tipe);
        holder.watermeter.setText(item.watermeter);
        holder.meterSebelumnya.setText(item.meterSebelumnya);
        holder.meterSekarang.setText(item.meterSekarang);
        holder.qtyPakai.setText(item.qtyPakai);
        holder.beban.setText(item.beban);
        holder.nominalPakai.setText(item.nominalPakai);
        holder.pajak.setText(item.pajak);
        holder.servis.setText(item.servis);
        holder.jenisBayar.setText(item.jenisBayar);
        holder.noRef.setText(item.noRef);
        holder.total.setText(item.total);

        AdapterHistoryTagihan.setStatusSinkron(holder.statusSinkron, item.isUpload);

        holder.itemCetak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent cetak = new Intent("com.ixvora.app.PRINT");
                // setClass makes the intent explicit, so it reaches CetakUlangPembayaran whatever
                // the action string is.
                cetak.setClass(context, CetakUlangPembayaran.class);
                // The extra named id_meteran carries the item's meter number, not a row id; the
                // receiving screen must read these exact keys.
                cetak.putExtra("id_meteran", item.noMeteran);
                cetak.putExtra("kode_tagihan", item.kodeTagihan);
                context.startActivity(cetak);
            }
        });
    }

    ItemHistoryPembayaran getItem(int id) {
        return classItem.get(id);
    }

    @Override
    public int getItemCount() {
        return classItem.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        TextView kodeTagihan, noMeteran, nama, tipe, watermeter, meterSebelumnya, meterSekarang,
                qtyPakai, beban, nominalPakai, pajak, servis, jenisBayar, noRef, total, statusSinkron;
        Button itemCetak;

        ViewHolder(View itemView) {
            super(itemView);

            kodeTagihan     = itemView.findViewById(R.id.itemKodeTagihan);
            // Layout ids differ from field names here (noMeterans, namaMember, totalTagihan); the
            // row layout must define each one, or binding fails on a null view.
            noMeteran       = itemView.findViewById(R.id.noMeterans);
            nama            = itemView.findViewById(R.id.namaMember);
            tipe            = itemView.findViewById(R.id.tipe);
            watermeter      = itemView.findViewById(R.id.watermeter);
            meterSebelumnya = itemView.findViewById(R.id.meterSebelumnya);
            meterSekarang   = itemView.findViewById(R.id.meterSekarang);
            qtyPakai        = itemView.findViewById(R.id.qtyPakai);
            beban           = itemView.findViewById(R.id.beban);
            nominalPakai    = itemView.findViewById(R.id.nominalPakai);
            pajak           = itemView.findViewById(R.id.pajak);
            servis          = itemView.findViewById(R.id.servis);
            jenisBayar      = itemView.findViewById(R.id.jenisBayar);
            noRef           = itemView.findViewById(R.id.noRef);
            total           = itemView.findViewById(R.id.totalTagihan);
            statusSinkron   = itemView.findViewById(R.id.statusSinkron);
            itemCetak       = itemView.findViewById(R.id.itemCetak);
        }
    }
}
