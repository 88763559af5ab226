/*
 * Shows printers by device name and reports row taps to a listener set by the caller. Each
 * ViewHolder registers itself as its row's click handler once, at creation. On a tap it forwards
 * the row's current adapter position to the ClickListener given to setOnItemClickListener. While
 * no listener is set, taps do nothing.
 */
package com.ixvora.app;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class AdapterDataPrinter extends RecyclerView.Adapter<AdapterDataPrinter.ViewHolder> {
    private List<ItemPrinter> classItem;
    private LayoutInflater mInflater;
    private Context context;

    private SQLiteDatabase sqLiteDatabase;
    private DbHandler dbHandler;

    private ClickListener clickListener;

    AdapterDataPrinter(Context context, List<ItemPrinter> itemRetur) {
        this.mInflater  = LayoutInflater.from(context);
        this.classItem  = itemRetur;
        this.context    = context;

        dbHandler       = new DbHandler(context);
        sqLiteDatabase  = DbHandler.initialize();
    }

    /**
     * Holders read this field at tap time, so a listener set after rows exist still receives their
     * taps.
     */
    public void setOnItemClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @NonNull
    @Override
    public AdapterDataPrinter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_data_printer, parent, false);

        ViewHolder viewHolder = new ViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull final AdapterDataPrinter.ViewHolder holder, final int position) {
        final ItemPrinter itemFilter = classItem.get(position);

        // Binding sets only the name text; the click handling is attached once in the ViewHolder,
        // not on every bind.
        holder.itemNamaPrinter.setText(Html.fromHtml(itemFilter.device.getName()));
    }

    ItemPrinter getItem(int id) {
        return classItem.get(id);
    }

    @Override
    public int getItemCount() {
        return classItem.size();
    }

    public interface ClickListener {
        void onItemClick(int position, View v);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView itemNamaPrinter;

        ViewHolder(View itemView) {
            super(itemView);

            itemNamaPrinter = itemView.findViewById(R.id.namaPrinter);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // getAdapterPosition gives the position at tap time, which can differ from the
                // bound position after inserts or removals. While the row is being removed it is
                // RecyclerView.NO_POSITION (-1), and the listener receives that value as is.
                clickListener.onItemClick(getAdapterPosition(), v);
            }
        }
    }
}
