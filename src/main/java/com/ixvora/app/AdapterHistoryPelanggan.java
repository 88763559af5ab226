/*
 * Lists customers with their upload status as RecyclerView rows. Each row shows name, address,
 * NIK, phone and subscription count, all parsed as HTML, plus a status badge chosen from isUpload.
 * The rows have no click handling. The adapter reads the list given to its constructor on every
 * bind and every count.
 */
package com.ixvora.app;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class AdapterHistoryPelanggan extends RecyclerView.Adapter<AdapterHistoryPelanggan.ViewHolder> {
    private List<ItemHistoryPelanggan> classItem;
    private LayoutInflater mInflater;
    private Context context;

    private SQLiteDatabase sqLiteDatabase;
    private DbHandler dbHandler;

    AdapterHistoryPelanggan(Context context, List<ItemHistoryPelanggan> itemRetur) {
        this.mInflater  = LayoutInflater.from(context);
        this.classItem  = itemRetur;
        this.context    = context;

        dbHandler       = new DbHandler(context);
        sqLiteDatabase  = DbHandler.initialize();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_history_pelanggan, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        final ItemHistoryPelanggan itemFilter = classItem.get(position);

        holder.itemNama.setText(Html.fromHtml(itemFilter.nama));
        holder.itemAlamat.setText(Html.fromHtml(itemFilter.alamat));
        holder.nik.setText(Html.fromHtml(itemFilter.nik));
        holder.noHp.setText(Html.fromHtml(itemFilter.noHp));
        // jmlLangganan is a string here and is shown as given, unlike the customer list, which
        // builds its label from a numeric count.
        holder.langganan.setText(Html.fromHtml(itemFilter.jmlLangganan));

        // Only isUpload 1 counts as synced and shows a green "SUKSES" badge; 0 or any other value
        // shows a red "PENDING" badge. Both branches set the text, text colour and background, so
        // a reused row never keeps the previous customer's badge.
        if (itemFilter.isUpload == 1) {
            holder.statusSinkron.setText("SUKSES");
            // Color.parseColor accepts "#rrggbb" strings, and these constants are well formed, so
            // the call does not throw here.
            holder.statusSinkron.setTextColor(Color.parseColor("#ffffff"));
            holder.statusSinkron.setBackgroundColor(Color.parseColor("#41a15b"));
        }else{
            holder.statusSinkron.setText("PENDING");
            holder.statusSinkron.setTextColor(Color.parseColor("#ffffff"));
            holder.statusSinkron.setBackgroundColor(Color.parseColor("#c65852"));
        }
    }

    /**
     * Returns the entry at the list index; an index out of range throws IndexOutOfBoundsException.
     */
    ItemHistoryPelanggan getItem(int id) {
        return classItem.get(id);
    }

    @Override
    public int getItemCount() {
        return classItem.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        TextView itemNama, itemAlamat, nik, noHp, langganan, statusSinkron;

        ViewHolder(View itemView) {
            super(itemView);

            itemNama = itemView.findViewById(R.id.nama);
            itemAlamat = itemView.findViewById(R.id.alamatMember);
            nik = itemView.findViewById(R.id.nik);
            noHp = itemView.findViewById(R.id.noHp);
            langganan = itemView.findViewById(R.id.langganan);
            statusSinkron = itemView.findViewById(R.id.statusSinkron);
        }
    }
}
