/*
 * Activity whose onCreate only calls the superclass; it sets no layout and holds no state.
 */
package io.garronex;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class BluetoothTest extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
}
