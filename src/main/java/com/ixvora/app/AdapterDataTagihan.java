/*
 * Lists water bills as RecyclerView rows and, for unpaid bills, offers printing and a WhatsApp
 * message. onBindViewHolder fills in the bill's fields, then branches on paid. For 0 it shows the
 * unpaid marker and wires two buttons: print puts the meter number in PreviewTagihanCetak's static
 * field before starting that screen, and WhatsApp builds a text summary and opens a send link. For
 * any other value it shows the paid marker and hides both buttons. Holders are reused, so each
 * branch sets every visibility and no state from a previous bill carries over.
 */
package com.ixvora.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import es.dmoral.toasty.Toasty;

import java.util.List;

public class AdapterDataTagihan extends RecyclerView.Adapter<AdapterDataTagihan.ViewHolder> {
    private List<ItemDataTagihan> classItem;
    private LayoutInflater mInflater;
    private Context context;

    AdapterDataTagihan(Context context, List<ItemDataTagihan> itemRetur) {
        this.mInflater  = LayoutInflater.from(context);
        this.classItem  = itemRetur;
        this.context    = context;
    }

    @NonNull
    @Override
    public AdapterDataTagihan.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_data_tagihan, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull final AdapterDataTagihan.ViewHolder holder, final int position) {
        final    ItemDataTagihan item = classItem.get(position);

        // The " : " prefix exists only in the displayed text; the print and message paths use the
        // raw noMeteran without it.
        holder.itemNoMeteran.setText(Html.fromHtml(" : " + item.noMeteran));
        holder.itemNama.setText(Html.fromHtml(item.nama));
        holder.itemAlamat.setText(Html.fromHtml(item.alamat));
        holder.itemTipe.setText(Html.fromHtml(item.tipe));
        holder.itemWatermeter.setText(Html.fromHtml(item.watermeter));
        // These readings and amounts are set as plain strings without HTML parsing, unlike the
        // name, address and type fields above.
        holder.meterSebelumnya.setText(item.meterSebelumnya);
        holder.meterSekarang.setText(item.meterSekarang);
        holder.qtyPakai.setText(item.qtyPakai);
        holder.beban.setText(item.beban);
        holder.nominalPakai.setText(item.nominalPakai);
        holder.pajak.setText(item.pajak);
        holder.servis.setText(item.servis);
        holder.total.setText(item.total);
        holder.itemTgl.setText(item.tgl);

        // Only exactly 0 counts as unpaid; 1 or any other value is treated as paid.
        if (item.paid == 0) {
            holder.paid.setVisibility(View.GONE);
            holder.unpaid.setVisibility(View.VISIBLE);

            holder.itemCetak.setVisibility(View.VISIBLE);
            holder.itemCetak.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // PreviewTagihanCetak reads the meter number from this static field, so it is
                    // set before startActivity. That screen is started on the plain Context, not
                    // for a result.
                    PreviewTagihanCetak.idMeteran = item.noMeteran;
                    context.startActivity(new Intent(context, PreviewTagihanCetak.class));
                }
            });

            holder.itemWa.setVisibility(View.VISIBLE);
            holder.itemWa.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        // Throws NameNotFoundException when the package is not installed, which
                        // skips building the message and jumps to the install prompt in the catch.
                        context.getPackageManager().getPackageInfo("com.whatsapp", 0);

                        String nomorHp;

                        // A leading 0 is replaced by the +62 country code, so "08123" becomes
                        // "+628123"; any other number is used as stored.
                        if (item.noHp.charAt(0) == '0') {
                            nomorHp = "+62" + item.noHp.substring(1);
                        }else{
                            nomorHp = item.noHp;
                        }

                        // Builds the text under an INFO TAGIHAN heading and the namaPams line,
                        // with one "label: value" line per bill field, each ending in a newline.
                        String pesan = "INFO TAGIHAN" + "\n";
                        pesan += item.namaPams + "\n";
                        pesan += "no meter: " + item.noMeteran + "\n";
                        pesan += "nama: " + item.nama + "\n";
                        pesan += "tipe: " + item.tipe + "\n";
                        pesan += "tgl: " + item.tgl + "\n";
                        pesan += "wm: " + item.watermeter + "\n";
                        pesan += "mt sblm: " + item.meterSebelumnya + "\n";
                        pesan += "mt skrg: " + item.meterSekarang + "\n";
                        pesan += "qty: " + item.qtyPakai + "\n";
                        pesan += "beban: " + item.beban + "\n";
                        pesan += "nom. pakai: " + item.nominalPakai + "\n";
                        pesan += "pajak: " + item.pajak + "\n";
                        pesan += "servis: " + item.servis + "\n";
                        pesan += "total: " + item.total + "\n";

                        // The number and message become URL-encoded query parameters of the send
                        // link, so a "+", "&", "#" or "%" in them arrives as typed. The link is
                        // opened with ACTION_VIEW, so whichever app handles that link receives it.
                        String url = "https://api.whatsapp.com/send?phone=" + Uri.encode(nomorHp) + "&text=" + Uri.encode(pesan);
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        context.startActivity(i);
                    }catch (PackageManager.NameNotFoundException e) {
                        // The error toast asks the user to install WhatsApp; no link is opened in
                        // this case.
                        Toasty.error(context, "harap install aplikasi whatsapp").show();
                    }
                }
            });
        }else {
            holder.paid.setVisibility(View.VISIBLE);
            holder.unpaid.setVisibility(View.GONE);
            holder.itemCetak.setVisibility(View.GONE);
            holder.itemWa.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return classItem.size();
    }

    /**
     * Returns the entry at the list index; an index out of range throws IndexOutOfBoundsException.
     */
    ItemDataTagihan getItem(int id) {
        return classItem.get(id);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView itemNoMeteran, itemNama, itemAlamat, itemTipe, itemWatermeter, meterSebelumnya, meterSekarang,
                qtyPakai, beban, nominalPakai, servis, total, paid, unpaid, itemTgl, pajak;
        /**
         * Both buttons are looked up once here but get their listeners in onBindViewHolder, so
         * each listener captures the bill currently bound to the row.
         */
        Button itemCetak, itemWa;

        ViewHolder(View itemView) {
            super(itemView);

            itemNoMeteran       = itemView.findViewById(R.id.noMeterans);
            itemNama            = itemView.findViewById(R.id.namaMember);
            itemAlamat          = itemView.findViewById(R.id.alamatMember);
            itemTipe            = itemView.findViewById(R.id.tipe);
            itemWatermeter      = itemView.findViewById(R.id.watermeter);
            meterSebelumnya     = itemView.findViewById(R.id.meterSebelumnya);
            meterSekarang       = itemView.findViewById(R.id.meterSekarang);
            qtyPakai            = itemView.findViewById(R.id.qtyPakai);
            beban               = itemView.findViewById(R.id.beban);
            nominalPakai        = itemView.findViewById(R.id.nominalPakai);
            pajak               = itemView.findViewById(R.id.pajak);
            servis              = itemView.findViewById(R.id.servis);
            total               = itemView.findViewById(R.id.totalTagihan);
            paid                = itemView.findViewById(R.id.paid);
            unpaid              = itemView.findViewById(R.id.unpaid);
            itemCetak           = itemView.findViewById(R.id.itemCetak);
            itemWa              = itemView.findViewById(R.id.itemWa);
            itemTgl             = itemView.findViewById(R.id.tgl);
        }
    }
}
