package com.ixvora.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Lists bill details, one row per array element. The array is held by reference, not copied.
 */
public class GridAdapterDetailTagihan extends RecyclerView.Adapter<GridAdapterDetailTagihan.ViewHolder> {
    private ClassItemDetailTagihan[] mData;
    private LayoutInflater mInflater;

    private Context context;

    // data is passed into the constructor
    GridAdapterDetailTagihan(Context context, ClassItemDetailTagihan[] data) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;

        this.context = context;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_detail_tagihan, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ClassItemDetailTagihan clsDetTagihan = mData[position];

        // The amount goes through Formatter.toIdr with an "Rp." prefix. The leading " : " follows
        // a label in the row layout.
        holder.itemJmlTagihan.setText(" : Rp. " + Formatter.toIdr(clsDetTagihan.jmlTagihan));
        holder.itemJmlMeteran.setText(" : " + clsDetTagihan.jmlMeteran);
        holder.itemBulan.setText(clsDetTagihan.bulan);
        holder.itemKodeTagihan.setText("#" + clsDetTagihan.kodeTagihan);
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // The row count is the array length, so the array must not be null.
        return mData.length;
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView itemBulan, itemKodeTagihan, itemJmlMeteran, itemJmlTagihan;

        ViewHolder(View itemView) {
            super(itemView);

            itemBulan = itemView.findViewById(R.id.itemBulan);
            itemKodeTagihan = itemView.findViewById(R.id.itemKodeTagihan);
            itemJmlMeteran = itemView.findViewById(R.id.itemJmlMeteran);
            itemJmlTagihan = itemView.findViewById(R.id.itemJmlTagihan);
        }
    }

    // convenience method for getting data at click position
    ClassItemDetailTagihan getItem(int id) {
        // id is an adapter position. There is no bounds check, so an index outside the array
        // throws.
        return mData[id];
    }
}
