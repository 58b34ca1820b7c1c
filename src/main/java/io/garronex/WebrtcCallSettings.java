/*
 * Loads the two stored call settings for editing, writes them back through SessionManager when
 * Save is tapped, then closes. The spinner is filled from TRANSPORT_TYPES, so its position is used
 * as the index into that list both when loading and when saving.
 */
package io.garronex;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import io.garronex.util.SessionManager;

import java.util.Arrays;
import java.util.List;

/**
 * The call settings RapoCallService reads on every start: the ICE transport type (ALL, NONE,
 * NOHOST or RELAY) and the seconds after which sent signaling messages are removed.
 */
public class WebrtcCallSettings extends AppCompatActivity {

    /**
     * The order of this list fixes the spinner positions, which are mapped straight back to these
     * strings on save.
     */
    private static final List<String> TRANSPORT_TYPES = Arrays.asList("ALL", "NONE", "NOHOST", "RELAY");

    private SessionManager session;
    private Spinner listCallTransportType;
    private EditText txtCallSignalingDelTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webrtc_call_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.callSettingsToolbar);
        setSupportActionBar(toolbar);
        setTitle("Call Settings");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        listCallTransportType = (Spinner) findViewById(R.id.listCallTransportType);
        txtCallSignalingDelTime = (EditText) findViewById(R.id.txtCallSignalingDelTime);
        Button btnSaveCallSettings = (Button) findViewById(R.id.btnSaveCallSettings);

        session = new SessionManager(this);
        SharedPreferences mSession = session.getSharedPreferences();
        // Same defaults as RapoCallService.
        listCallTransportType.setAdapter(new ArrayAdapter<>(this, R.layout.spinner_textview, TRANSPORT_TYPES));
        // indexOf gives -1 for a stored value that is not in the list, and Math.max turns that
        // into position 0, ALL.
        listCallTransportType.setSelection(Math.max(0, TRANSPORT_TYPES.indexOf(mSession.getString(SessionManager.CALL_TRANSPORT_TYPE, "ALL"))));
        txtCallSignalingDelTime.setText(String.valueOf(mSession.getInt(SessionManager.CALL_SIGNALING_DEL_TIME, 5)));

        btnSaveCallSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty or non-numeric text becomes -1, so it is rejected along with negative
                // values; 0 is accepted.
                int delTime;
                try {
                    delTime = Integer.parseInt(txtCallSignalingDelTime.getText().toString().trim());
                } catch (NumberFormatException e) {
                    delTime = -1;
                }
                if (delTime < 0) {
                    txtCallSignalingDelTime.setError("Enter seconds");
                    return;
                }
                // Nothing is saved until the seconds pass validation, so a rejected entry changes
                // neither setting.
                session.setValue(SessionManager.CALL_TRANSPORT_TYPE, TRANSPORT_TYPES.get(listCallTransportType.getSelectedItemPosition()));
                session.setValue(SessionManager.CALL_SIGNALING_DEL_TIME, delTime);
                Toast.makeText(WebrtcCallSettings.this, "Call settings saved!!!", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow, enabled in onCreate, acts as back, and the event is still passed
        // on to super.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
