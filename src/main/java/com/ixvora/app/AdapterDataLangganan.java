/*
 * Shows one customer's subscriptions as RecyclerView rows and turns a row tap into an edit
 * request. Each row shows four fields parsed as HTML. A tap writes the edit action and the
 * customer and subscription ids into FormLangganan's static fields, then starts FormLangganan for
 * result with request code 1 on the hosting Activity. The ids travel through static fields rather
 * than the Intent, so they must be set before the start call. The customer ids are copied from
 * DataLangganan's static fields, which must already hold the customer being shown.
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

public class AdapterDataLangganan extends RecyclerView.Adapter<AdapterDataLangganan.ViewHolder> {
    private List<ItemDataLangganan> classItem;
    private LayoutInflater mInflater;
    private Context context;

    private SQLiteDatabase sqLiteDatabase;
    private DbHandler dbHandler;

    /**
     * context must be an Activity, because the click handler casts it to one to call
     * startActivityForResult.
     */
    AdapterDataLangganan(Context context, List<ItemDataLangganan> itemRetur) {
        this.mInflater  = LayoutInflater.from(context);
        this.classItem  = itemRetur;
        this.context    = context;

        dbHandler       = new DbHandler(context);
        sqLiteDatabase  = DbHandler.initialize();
    }

    @NonNull
    @Override
    public AdapterDataLangganan.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_data_langganan, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull final AdapterDataLangganan.ViewHolder holder, final int position) {
        final ItemDataLangganan itemFilter = classItem.get(position);

        // Html.fromHtml interprets markup in the stored strings, so a value containing "<" or "&"
        // is rendered as HTML rather than shown literally.
        holder.itemWaterMeter.setText(Html.fromHtml(itemFilter.waterMeter));
        holder.itemTipe.setText(Html.fromHtml(itemFilter.tipe));
        holder.nomorMeter.setText(Html.fromHtml(itemFilter.nomorMeter));
        holder.stanAwal.setText(Html.fromHtml(itemFilter.stanAwal));

        // A tap on the row opens this subscription in FormLangganan's edit mode, for the customer
        // that DataLangganan shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every tap overwrites all five static values, so nothing left from an earlier tap
                // reaches the form and the edited subscription is always the one in the tapped
                // row.
                FormLangganan.aksi = "edit";
                FormLangganan.idPelangganLocal  = DataLangganan.idPelangganLocal;
                FormLangganan.idPelangganServer = DataLangganan.idPelangganServer;
                FormLangganan.idLanggananLocal  = itemFilter.idLocal;
                FormLangganan.idLanggananServer = itemFilter.idServer;

                ((Activity) context).startActivityForResult(new Intent(context, FormLangganan.class), 1);
            }
        });
    }

    ItemDataLangganan getItem(int id) {
        return classItem.get(id);
    }

    @Override
    public int getItemCount() {
        return classItem.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        TextView itemWaterMeter, itemTipe, nomorMeter, stanAwal;

        ViewHolder(View itemView) {
            super(itemView);

            itemWaterMeter  = itemView.findViewById(R.id.waterMeter);
            itemTipe        = itemView.findViewById(R.id.tipe);
            nomorMeter      = itemView.findViewById(R.id.nomorMeter);
            stanAwal        = itemView.findViewById(R.id.stanAwal);
        }
    }
}
