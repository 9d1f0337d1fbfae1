// Stand-in for the Leku location picker: no map; the location comes from the starting intent's extras
// (latitude, longitude, location_address, zipcode) or, without them, from a plain form.
package com.schibstedspain.leku;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class LocationPickerActivity extends Activity {
    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";
    private static final String LOCATION_ADDRESS = "location_address";
    private static final String ZIPCODE = "zipcode";
    private static final String TRANSITION_BUNDLE = "transition_bundle";

    public static class Builder {
        /**
         * This option is ignored here, and build() puts no extras in the intent, whereas Leku's
         * builder stores each chosen option as an extra for its picker.
         */
        public Builder withVoiceSearchHidden() {
            return this;
        }

        public Builder withUnnamedRoadHidden() {
            return this;
        }

        public Intent build(Context context) {
            return new Intent(context, LocationPickerActivity.class);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent start = getIntent();
        if (start.hasExtra(LATITUDE) && start.hasExtra(LONGITUDE)) {
            // The starting extras are taken as the final pick and the screen closes at once,
            // whereas in Leku these extras only set where the map first opens.
            pick(start.getDoubleExtra(LATITUDE, 0), start.getDoubleExtra(LONGITUDE, 0),
                    start.getStringExtra(LOCATION_ADDRESS), start.getStringExtra(ZIPCODE));
            return;
        }
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        final EditText lat = field(form, LATITUDE, true);
        final EditText lng = field(form, LONGITUDE, true);
        final EditText address = field(form, LOCATION_ADDRESS, false);
        final EditText zip = field(form, ZIPCODE, false);
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> {
            try {
                pick(Double.parseDouble(lat.getText().toString()), Double.parseDouble(lng.getText().toString()),
                        address.getText().toString(), zip.getText().toString());
            } catch (NumberFormatException e) {
                lat.setError("latitude, longitude");
            }
        });
        form.addView(ok);
        setContentView(form);
    }

    private EditText field(LinearLayout form, String hint, boolean number) {
        EditText field = new EditText(this);
        field.setHint(hint);
        if (number) field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                | InputType.TYPE_NUMBER_FLAG_SIGNED);
        form.addView(field);
        return field;
    }

    private void pick(double latitude, double longitude, String address, String zipcode) {
        Bundle transition = getIntent().getExtras();
        setResult(RESULT_OK, new Intent()
                .putExtra(LATITUDE, latitude)
                .putExtra(LONGITUDE, longitude)
                .putExtra(LOCATION_ADDRESS, address)
                .putExtra(ZIPCODE, zipcode)
                .putExtra(TRANSITION_BUNDLE, transition == null ? new Bundle() : transition));
        finish();
    }
}
