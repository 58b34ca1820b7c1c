/*
 * Profile screen whose toolbar home arrow goes back. Tapping the status image opens
 * ProfileStatusChangeActivity.
 */
package io.garronex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class EditProfileActivity extends AppCompatActivity {
    private Context mContext;
    private ImageView btnEditProfilePhoto;
    private ImageView btnEditProfileName;
    private ImageView profileStatus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        // The slide animation runs only on first creation, not when the activity is recreated with
        // saved state, such as after a rotation.
        if (savedInstanceState == null) {
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
        }

        setContentView(R.layout.edit_profile_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.editProfileToolbar);
        setSupportActionBar(toolbar);
        setTitle("My Profile");
        // getSupportActionBar is non-null here because setSupportActionBar was just called with
        // the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        btnEditProfilePhoto = findViewById(R.id.imgEditProfilePhoto);
        btnEditProfileName = findViewById(R.id.imgEditProfileName);
        profileStatus = findViewById(R.id.img_profile_status);

        profileStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the status editor; no result is expected back.
                Intent intent = new Intent(mContext, ProfileStatusChangeActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is handled as back, and the item still goes to the superclass for its default
        // handling.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
