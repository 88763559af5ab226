/*
 * Binds each bill history item to one row, copying its fields into views that the ViewHolder found
 * once when the row was inflated. It also owns setStatusSinkron, a static helper that the payment
 * and expense history adapters call too, so the badge text and colours are defined in one place.
 * The adapter reads the caller's list by position on each count and bind, and the caller must
 * notify it after changing that list.
 */
package com.ixvora.app;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Adapter for bill history rows, each showing whether that bill has been synced.
 */
public class AdapterHistoryTagihan extends RecyclerView.Adapter<AdapterHistoryTagihan.ViewHolder> {
    private List<ItemHistoryTagihan> classItem;
    private LayoutInflater mInflater;
    private Context context;

    AdapterHistoryTagihan(Context context, List<ItemHistoryTagihan> itemRetur) {
        this.mInflater  = LayoutInflater.from(context);
        this.classItem  = itemRetur;
        this.context    = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false since RecyclerView adds the row itself; the parent is passed only
        // so the row's layout parameters apply.
        View view = mInflater.inflate(R.layout.item_history_tagihan, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        final ItemHistoryTagihan item = classItem.get(position);

        // Code X shows as "#X" and meter number N as " : N"; the other fields go in unchanged.
        holder.kodeTagihan.setText("#" + item.kodeTagihan);
        holder.noMeteran.setText(" : " + item.noMeteran);
        holder.nama.setText(item.nama);
        holder.alamat.setText(item.alamat);
        holder.tipe.setText(item.tipe);
        holder.watermeter.setText(item.watermeter);
        holder.meterSebelumnya.setText(item.meterSebelumnya);
        holder.meterSekarang.setText(item.meterSekarang);
        holder.qtyPakai.setText(item.qtyPakai);
        holder.beban.setText(item.beban);
        holder.nominalPakai.setText(item.nominalPakai);
        holder.pajak.setText(item.pajak);
        holder.servis.setText(item.servis);
        holder.total.setText(item.total);

        setStatusSinkron(holder.statusSinkron, item.isUpload);
    }

    /**
     * Same colours as the customer history: SUKSES on green when isUpload is 1, else PENDING on
     * red. Both branches set every colour, since recycled rows keep the previous state.
     */
    static void setStatusSinkron(TextView statusSinkron, int isUpload) {
        // Only the value 1 counts as synced; 0 or any other number shows PENDING.
        if (isUpload == 1) {
            statusSinkron.setText("SUKSES");
            // Parsed on each call; the text colour is white in both branches and only the
            // background differs.
            statusSinkron.setTextColor(Color.parseColor("#ffffff"));
            statusSinkron.setBackgroundColor(Color.parseColor("#41a15b"));
        }else{
            statusSinkron.setText("PENDING");
            statusSinkron.setTextColor(Color.parseColor("#ffffff"));
            statusSinkron.setBackgroundColor(Color.parseColor("#c65852"));
        }
    }

    /**
     * Returns the item at that adapter position; an index outside 0 to size-1 throws.
     */
    ItemHistoryTagihan getItem(int id) {
        return classItem.get(id);
    }

    @Override
    public int getItemCount() {
        return classItem.size();
    }

    /**
     * Holds the row's views so binding a recycled row does not search the view tree again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{
        TextView kodeTagihan, noMeteran, nama, alamat, tipe, watermeter, meterSebelumnya, meterSekarang,
                qtyPakai, beban, nominalPakai, pajak, servis, total, statusSinkron;

        ViewHolder(View itemView) {
            super(itemView);

            kodeTagihan     = itemView.findViewById(R.id.itemKodeTagihan);
            noMeteran       = itemView.findViewById(R.id.noMeterans);
            nama            = itemView.findViewById(R.id.namaMember);
            alamat          = itemView.findViewById(R.id.alamatMember);
            tipe            = itemView.findViewById(R.id.tipe);
            watermeter      = itemView.findViewById(R.id.watermeter);
            meterSebelumnya = itemView.findViewById(R.id.meterSebelumnya);
            meterSekarang   = itemView.findViewById(R.id.meterSekarang);
            qtyPakai        = itemView.findViewById(R.id.qtyPakai);
            beban           = itemView.findViewById(R.id.beban);
            nominalPakai    = itemView.findViewById(R.id.nominalPakai);
            pajak           = itemView.findViewById(R.id.pajak);
            servis          = itemView.findViewById(R.id.servis);
            // total maps to the layout id totalTagihan, and nama and alamat map to namaMember and
            // alamatMember; a missing id leaves the field null and binding would fail.
            total           = itemView.findViewById(R.id.totalTagihan);
            statusSinkron   = itemView.findViewById(R.id.statusSinkron);
        }
    }
}
