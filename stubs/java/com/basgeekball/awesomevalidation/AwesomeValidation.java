// Stand-in for AwesomeValidation (com.basgeekball.awesomevalidation), which no registry serves
// here: each rule matches a view's whole text (a Spinner's selected item) against its regex; a
// field that fails gets the rule's string as its error, and validate() then answers false.
package com.basgeekball.awesomevalidation;

import android.app.Activity;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class AwesomeValidation {
    private static class Aturan {
        Activity activity;
        int viewId;
        Pattern pola;
        int errMsgId;
    }

    private final List<Aturan> daftarAturan = new ArrayList<>();

    public AwesomeValidation(ValidationStyle style) {
    }

    public void addValidation(Activity activity, int viewId, String regex, int errMsgId) {
        Aturan aturan = new Aturan();
        aturan.activity = activity;
        aturan.viewId = viewId;
        aturan.pola = Pattern.compile(regex);
        aturan.errMsgId = errMsgId;
        daftarAturan.add(aturan);
    }

    public boolean validate() {
        boolean valid = true;
        for (Aturan aturan : daftarAturan) {
            View view = aturan.activity.findViewById(aturan.viewId);
            TextView field;
            String isi;
            if (view instanceof Spinner) {
                Object terpilih = ((Spinner) view).getSelectedItem();
                isi = terpilih == null ? "" : terpilih.toString();
                View tampil = ((Spinner) view).getSelectedView();
                field = tampil instanceof TextView ? (TextView) tampil : null;
            } else {
                field = (TextView) view;
                isi = field.getText().toString();
            }
            if (aturan.pola.matcher(isi).matches()) {
                if (field != null) field.setError(null);
            } else {
                valid = false;
                if (field != null) field.setError(aturan.activity.getString(aturan.errMsgId));
            }
        }
        return valid;
    }
}
