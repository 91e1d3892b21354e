// Stand-in for CountryCodePicker (served only as AndroidX builds): shows the picked country's
// calling code; a tap lists a few countries in a dialog, and the full number joins the code with
// the digits typed in the registered field.
package com.hbb20;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;
import java.util.Locale;

public class CountryCodePicker extends TextView {
    /** Region, name and calling code. */
    private static final String[][] COUNTRIES = {
        {"CA", "Canada", "1"}, {"FR", "France", "33"}, {"DE", "Germany", "49"},
        {"GH", "Ghana", "233"}, {"IN", "India", "91"}, {"KE", "Kenya", "254"},
        {"NG", "Nigeria", "234"}, {"ZA", "South Africa", "27"},
        {"GB", "United Kingdom", "44"}, {"US", "United States", "1"},
    };

    private int selected;
    private EditText carrierNumber;

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        String region = Locale.getDefault().getCountry();
        for (int i = 0; i < COUNTRIES.length; i++) {
            if (COUNTRIES[i][0].equals(region)) selected = i;
        }
        showSelected();
        setOnClickListener(view -> pickCountry());
    }

    public void registerCarrierNumberEditText(EditText editText) {
        carrierNumber = editText;
    }

    /** The calling code and the national number's digits, without '+' or a leading trunk 0. */
    public String getFullNumber() {
        String national = carrierNumber == null ? "" : carrierNumber.getText().toString();
        return COUNTRIES[selected][2] + national.replaceAll("\\D", "").replaceFirst("^0+", "");
    }

    private void pickCountry() {
        String[] names = new String[COUNTRIES.length];
        for (int i = 0; i < COUNTRIES.length; i++) {
            names[i] = COUNTRIES[i][1] + " (+" + COUNTRIES[i][2] + ")";
        }
        new AlertDialog.Builder(getContext())
                .setTitle("Select country")
                .setItems(names, (dialog, which) -> {
                    selected = which;
                    showSelected();
                })
                .show();
    }

    private void showSelected() {
        setText(COUNTRIES[selected][0] + " +" + COUNTRIES[selected][2]);
    }
}
