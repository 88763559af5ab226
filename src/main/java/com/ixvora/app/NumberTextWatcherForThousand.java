/*
 * Adds thousands commas to an EditText's number as it is typed. afterTextChanged strips the
 * commas, regroups the digits through getDecimalFormattedString and puts the cursor at the end.
 * trimCommaOfString turns formatted text back into a plain number.
 */
package com.ixvora.app;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.StringTokenizer;

public class NumberTextWatcherForThousand implements TextWatcher {

    EditText editText;

    public NumberTextWatcherForThousand(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        try {
            // setText below would fire this watcher again, so it is detached first and re-attached
            // on both the normal and the exception path.
            editText.removeTextChangedListener(this);

            String value = editText.getText().toString();

            if (value != null && !value.equals("")) {

                // A leading '.' becomes "0."; a leading zero not followed by '.' empties the
                // field, so typing "05" clears it.
                if (value.startsWith(".")) {
                    editText.setText("0.");
                }
                if (value.startsWith("0") && !value.startsWith("0.")) {
                    editText.setText("");

                }

                String str = editText.getText().toString().replaceAll(",", "");
                if (!value.equals("")) {
                    editText.setText(getDecimalFormattedString(str));
                }
                editText.setSelection(editText.getText().toString().length());
            }
            editText.addTextChangedListener(this);

        } catch (Exception e) {
            e.printStackTrace();
            editText.addTextChangedListener(this);

        }

    }

    /**
     * Walks the integer part backwards, adding a comma before each fourth digit: "1234567.89"
     * splits into "1234567" and "89" and returns "1,234,567.89". "12." yields a single token, so
     * its trailing dot is kept and "12." is returned.
     */
    public static String getDecimalFormattedString(String value) {
        StringTokenizer lst = new StringTokenizer(value, ".");
        String bagianBulat = value;
        String bagianDesimal = "";
        if (lst.countTokens() > 1) {
            bagianBulat = lst.nextToken();
            bagianDesimal = lst.nextToken();
        }
        String hasil = "";
        int i = 0, j = -1 + bagianBulat.length();
        if (bagianBulat.charAt(-1 + bagianBulat.length()) == '.') {
            j--;
            hasil = ".";
        }
        for (int k = j; ; k--) {
            if (k < 0) {
                if (bagianDesimal.length() > 0)
                    hasil = hasil + "." + bagianDesimal;
                return hasil;
            }
            if (i == 3) {
                hasil = "," + hasil;
                i = 0;
            }
            hasil = bagianBulat.charAt(k) + hasil;
            i++;
        }
    }

    /**
     * Removes every comma, so "1,234.5" becomes "1234.5".
     */
    public static String trimCommaOfString(String string) {

        String s1;

        if (string.contains(",")) {
            s1 = string.replace(",", "");
        } else {
            s1 = string;
        }

        return s1;
    }
}
