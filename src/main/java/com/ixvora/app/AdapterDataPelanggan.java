/*
 * Lists customers as RecyclerView rows, each with two tap targets. A row shows name, address, NIK
 * and phone as parsed HTML, plus a subscriptions label. Tapping the label stores the customer's
 * local and server ids in DataLangganan's static fields and opens DataLangganan. Tapping elsewhere
 * on the row stores the same ids, with the edit action, in FormPelanggan's static fields and opens
 * FormPelanggan. Both screens start for result with request code 1 on the hosting Activity, so
 * context must be an Activity.
 */
package com.ixvora.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class AdapterDataPelanggan extends RecyclerView.Adapter<AdapterDataPelanggan.ViewHolder> {
    private List<ItemDataPelanggan> classItem;
    private LayoutInflater mInflater;
    private Context context;

    private SQLiteDatabase sqLiteDatabase;
    private DbHandler dbHandler;

    AdapterDataPelanggan(Context context, List<ItemDataPelanggan> itemRetur) {
        this.mInflater  = LayoutInflater.from(context);
        this.classItem  = itemRetur;
        this.context    = context;

        dbHandler       = new DbHandler(context);
        sqLiteDatabase  = DbHandler.initialize();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_data_pelanggan, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        final ItemDataPelanggan item = classItem.get(position);

        holder.itemNama.setText(Html.fromHtml(item.nama));
        holder.itemAlamat.setText(Html.fromHtml(item.alamat));
        holder.nik.setText(Html.fromHtml(item.nik));
        holder.noHp.setText(Html.fromHtml(item.noHp));

        // The count is shown only when it is positive: jmlLangganan 3 gives "data langganan (3)",
        // while zero or a negative value gives the plain label. Both branches set the text, so a
        // reused row never keeps a stale count.
        if (item.jmlLangganan > 0) {
            holder.langganan.setText("data langganan (" + item.jmlLangganan + ")");
        }else{
            holder.langganan.setText("data langganan");
        }

        // The label has its own listener and consumes its own taps, so tapping it opens the
        // subscription list, not the edit form. The item captured is the one bound at this
        // position.
        holder.langganan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DataLangganan.idPelangganLocal  = item.idLocal;
                DataLangganan.idPelangganServer = item.idServer;

                ((Activity) context).startActivityForResult(new Intent(context, DataLangganan.class), 1);
            }
        });

        // A tap on the row opens this customer in FormPelanggan's edit mode.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FormPelanggan.aksi = "edit";
                FormPelanggan.idPelangganLocal  = item.idLocal;
                FormPelanggan.idPelangganServer = item.idServer;

                ((Activity) context).startActivityForResult(new Intent(context, FormPelanggan.class), 1);
            }
        });
    }

    /**
     * Returns the entry at the list index; an index out of range throws IndexOutOfBoundsException.
     */
    ItemDataPelanggan getItem(int id) {
        return classItem.get(id);
    }

    @Override
    public int getItemCount() {
        return classItem.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        TextView itemNama, itemAlamat, nik, noHp, langganan;

        ViewHolder(View itemView) {
            super(itemView);

            itemNama = itemView.findViewById(R.id.nama);
            itemAlamat = itemView.findViewById(R.id.alamatMember);
            nik = itemView.findViewById(R.id.nik);
            noHp = itemView.findViewById(R.id.noHp);
            langganan = itemView.findViewById(R.id.langganan);
        }
    }
}
