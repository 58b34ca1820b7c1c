/*
 * Hosts a ContactListFragment over the whole content area and handles two actions the list
 * triggers: opening a chat conversation for a tapped contact, and starting an SMS invite. onCreate
 * must run first, because it loads the session preferences and the conversation DAO into static
 * fields that the handlers read. An invite stores its contact in inviteContact before the
 * permission check, because on API 23+ the composer may only open later, from
 * onRequestPermissionsResult, which reads that field.
 */
package io.garronex;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import io.garronex.dao.ChannelConversationDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.model.ChannelConversation;
import io.garronex.model.Contact;
import io.garronex.util.SessionManager;

import java.lang.ref.WeakReference;

public class ContactFragmentActivity extends AppCompatActivity {

    /**
     * Every Context handed to Toast, Intent and the database helper comes through mContext.get().
     */
    private WeakReference<ContactFragmentActivity> mContext;

    /**
     * These static fields are shared by all instances, and each onCreate overwrites them.
     */
    private static SharedPreferences mSession;
    private static String loggedUserId;

    /**
     * Set by sendInviteSMS and read by sendSMS, including the delayed call made after a permission
     * grant.
     */
    private Contact inviteContact;

    private static RapoDBHelper dbHelper;
    private static ChannelConversationDAO channelConversationDAO;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_fragment);

        mContext = new WeakReference<>(this);

        mSession = new SessionManager(getApplicationContext()).getSharedPreferences();
        // Falls back to an empty string when no account key is stored.
        loggedUserId = mSession.getString("rapoAccountKey", "");

        dbHelper = RapoDBHelper.getRapoDBInstance(mContext.get());
        channelConversationDAO = ChannelConversationDAO.getInstance(dbHelper);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        ContactListFragment listFragment = new ContactListFragment();

        // android.R.id.content is the activity's root content view, so the fragment takes the
        // place of whatever that view shows.
        fragmentTransaction.replace(android.R.id.content, listFragment);
        fragmentTransaction.commit();

    }

    /**
     * The clicked view's tag must hold a Contact; a null tag does nothing. The conversation type
     * defaults to 1 and is taken from the stored ChannelConversation only when one is found. For
     * example, a contact with a null conversation id skips the lookup, gets type 1, and is sent
     * with a null "channel_conv_fbid" extra.
     */
    public void loadConversationHandler(View v) {
        Log.d("@ConversationDClick","Clicked!!!");
        Contact contact = (Contact) v.getTag();
        if(contact != null) {
            // contacts of type 3 open no conversation
            if(contact.getType() != 3) {
                ChannelConversation channelConversation = null;
                if(contact.getConversationId() != null) {
                    channelConversation = channelConversationDAO.getChannelConversationByFBId(contact.getConversationId());
                }

                int convType = 1;
                if(channelConversation != null) {
                    convType = channelConversation.getType();
                }

                Intent intent = new Intent(mContext.get(), ChannelChatConversation.class);
                intent.putExtra("channel_conv_type", convType);
                intent.putExtra("contactObj", contact);
                // This is null when the session holds no personal channel id.
                intent.putExtra("channel_fbid", mSession.getString("personal_channel_fbid", null));
                intent.putExtra("channel_conv_fbid", contact.getConversationId());
                intent.putExtra("from", "contacts");

                startActivityForResult(intent, 1117);
            }
        }
    }

    /**
     * Below API 23 the composer opens at once. On 23+ it opens only if SEND_SMS is already
     * granted; otherwise a rationale toast may appear, and permission is requested with code 0.
     * Any exception is printed and swallowed.
     */
    public void sendInviteSMS(Contact contact) {
        try{
            inviteContact = contact;
            Log.d("@SMS","Sending SMS...." + android.os.Build.VERSION.SDK_INT);

            if (android.os.Build.VERSION.SDK_INT >= 23) {
                int permissionCheck = ContextCompat.checkSelfPermission(mContext.get(), Manifest.permission.SEND_SMS);
                Log.d("@SMS", "#" + permissionCheck + "==" + PackageManager.PERMISSION_GRANTED);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    boolean permissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(ContactFragmentActivity.this, Manifest.permission.SEND_SMS);
                    // When a rationale is due, a short explanation is shown before the request.
                    if (permissionRationale) {
                        Toast.makeText(mContext.get(), "SMS permission is needed to send invites.", Toast.LENGTH_SHORT).show();
                    }
                    Log.d("@SMS", "Showing request permissions popup!!!");
                    // Request code 0 is the value onRequestPermissionsResult checks before
                    // sending.
                    ActivityCompat.requestPermissions(ContactFragmentActivity.this, new String[]{Manifest.permission.SEND_SMS}, 0);
                } else {
                    Log.d("@SMS", "Permission already has been given!!!");
                    sendSMS();
                }
            } else {
                sendSMS();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        try{
            // If request is cancelled, the result arrays are empty.
            if (requestCode == 0 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                sendSMS();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Nothing is sent here: an ACTION_VIEW intent opens an SMS app with the address and body
     * prefilled, and the user sends the message. Any exception is printed and swallowed.
     */
    private void sendSMS() {
        try{
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("smsto:"));
            intent.setType("vnd.android-dir/mms-sms");
            intent.putExtra("address",inviteContact.getMobileNo());
            intent.putExtra("sms_body","Check out Rapo.io Messenger for your smartphone.");

            try {
                // ActivityNotFoundException is thrown when no installed app handles this intent.
                // The log line after this call only means the composer was started.
                startActivity(intent);
                Log.d("@SMS","Finished sending sms....");
            }catch (ActivityNotFoundException e) {
                Log.d("@SMS","Sending sms ERROR!!!");
                Toast.makeText(mContext.get(), "SMS faild, please try again later.", Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

}
