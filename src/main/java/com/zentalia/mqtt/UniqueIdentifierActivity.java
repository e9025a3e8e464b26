/*
 * Shows a text field and a button. Each click replaces the field's text with a new value from
 * IdentifierGenerator.generate.
 */
package com.zentalia.mqtt;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.zentalia.mqtt.log.IdentifierGenerator;

public class UniqueIdentifierActivity extends Activity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R$layout.unique_layout);
        View btView = findViewById(R$id.button);
        btView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The field is looked up again on every click rather than kept in a field.
                EditText editText = (EditText) findViewById(R$id.et_unique);
                editText.setText(IdentifierGenerator.generate());
            }
        });
    }
}
