/*
 * Lets the user pick a preset status or type a custom one, and saves the status shown on screen to
 * the signed-in user's account record. The label statusMsgLabel holds the value that gets saved:
 * the list click and the save icon both write into it first and then call saveStatus, which reads
 * it back. The edit and save icons switch between a read-only label panel and a text-input panel,
 * each hiding one pair of views and showing the other. The session preferences loaded in onCreate
 * supply the account key used for the lookup.
 */
package io.garronex;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import io.garronex.adapter.StringAdapter;
import io.garronex.dao.RapoDBHelper;
import io.garronex.dao.UserAccountDAO;
import io.garronex.model.UserAccount;
import io.garronex.util.SessionManager;

import java.util.ArrayList;

public class ProfileStatusChangeActivity extends AppCompatActivity {

    private Context mContext;
    /**
     * Session preferences; saveStatus reads the account key from here, so onCreate must set this
     * before any click can reach saveStatus.
     */
    private SharedPreferences mSession;

    /**
     * Preset statuses, copied into statusList in this order so a list position indexes straight
     * back into it.
     */
    private String[] statusValues = {"Available", "Busy", "At school", "At the movies", "At work"};
    private ArrayList<String> statusList;
    private TextView statusMsgLabel;
    private EditText statusMsg;
    private ImageView editProfileStatus;
    private ImageView saveProfileStatus;
    private ListView statusListView;
    private RelativeLayout statusMsgLabelPanel;
    private RelativeLayout statusMsgTextPanel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        SessionManager session = new SessionManager(mContext);
        mSession = session.getSharedPreferences();

        // The slide animation runs only on a fresh start, not when the activity is recreated from
        // saved state.
        if (savedInstanceState == null) {
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
        }

        setContentView(R.layout.profile_status_activity);

        Toolbar pageToolbar = (Toolbar) findViewById(R.id.profileStatusToolbar);
        setSupportActionBar(pageToolbar);
        setTitle("Status");
        // Turns on the toolbar's up arrow, which onOptionsItemSelected maps to back navigation.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        initUI();
    }

    private void initUI() {

        statusMsgLabelPanel = (RelativeLayout) findViewById(R.id.panelEditProfileStausLabel);
        statusMsgTextPanel = (RelativeLayout) findViewById(R.id.panelEditProfileStatusText);
        statusMsgLabel = (TextView) findViewById(R.id.txtProfileStatusMsg);
        statusMsg = (EditText) findViewById(R.id.txtEditProfileStatusMsgInput);
        editProfileStatus = (ImageView) findViewById(R.id.imgEditProfileStatus);
        saveProfileStatus = (ImageView) findViewById(R.id.imgEditProfileStatusSave);
        statusListView = (ListView) findViewById(R.id.profileStatusListView);

        statusList = new ArrayList<>();
        for(int i=0; i<statusValues.length; i++) {
            statusList.add(statusValues[i]);
        }

        StringAdapter sAdapter = new StringAdapter(mContext, R.layout.simple_list_text_view, statusList);
        statusListView.setAdapter(sAdapter);
        statusListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes statusList directly, e.g. tapping position 2 saves "At school";
                // the label must be set first because saveStatus reads the label, not the list.
                statusMsgLabel.setText(statusList.get(position));
                saveStatus();
            }
        });

        editProfileStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pre-fills the input with the current label so editing starts from the existing
                // status.
                statusMsg.setText(statusMsgLabel.getText().toString());
                statusMsgLabelPanel.setVisibility(View.GONE);
                editProfileStatus.setVisibility(View.GONE);

                statusMsgTextPanel.setVisibility(View.VISIBLE);
                saveProfileStatus.setVisibility(View.VISIBLE);
            }
        });

        saveProfileStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String input = statusMsg.getText().toString();
                String current = statusMsgLabel.getText().toString();
                if(input == null) {
                    statusMsgLabel.setText("Hey there! I am using Rapo.");
                }
                else if(!input.equalsIgnoreCase(current)){
                    statusMsgLabel.setText(input);
                }
                saveStatus();

                // Restores the read-only view, the reverse of the edit icon's handler.
                statusMsgLabelPanel.setVisibility(View.VISIBLE);
                editProfileStatus.setVisibility(View.VISIBLE);

                statusMsgTextPanel.setVisibility(View.GONE);
                saveProfileStatus.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Stores the label's status as the signed-in user's profile message, which the profile
     * screens read back.
     */
    private void saveStatus() {
        UserAccountDAO userAccountDAO = UserAccountDAO.getInstance(RapoDBHelper.getRapoDBInstance(mContext));
        // A missing account key reaches the lookup as null; when no account comes back, nothing is
        // written.
        UserAccount userAccount = userAccountDAO.getUserAccount(mSession.getString(SessionManager.ACCOUNT_KEY, null));
        if (userAccount != null) {
            userAccount.setProfileMsg(statusMsgLabel.getText().toString());
            userAccountDAO.updateUserProfileMessage(userAccount);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like the back button; the item is still passed on to super.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

}
