package io.garronex;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import io.garronex.adapter.AddPageMemberStickyListAdapter;
import io.garronex.adapter.PageTeamListAdapter;
import io.garronex.dao.ContactDAO;
import io.garronex.model.Channel;
import io.garronex.model.ChannelPage;
import io.garronex.model.Contact;
import io.garronex.model.PageTeam;
import io.garronex.model.TeamLocation;
import io.garronex.model.TeamMember;
import io.garronex.util.OKHttpSingleTon;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen for editing one channel page: its teams, members and locations. Server calls go through
 * the shared OkHttp client. Their callbacks run on a worker thread, so every view or toast change
 * is posted with runOnUiThread.
 */
public class ChannelPageEdit extends BaseAppCompatActivity {
    public Context mContext;

    private ContactDAO contactDAO;
    private DatabaseReference rapoFirebaseRef;

    private AddPageMemberStickyListAdapter addPageMemberStickyListAdapter;

    private PageTeamListAdapter pageTeamListAdapter;
    private Channel channel;
    private ChannelPage channelPage;

    
    /**
     * Copies the role of the given member onto the stored instance in every team of the page that
     * holds an equal member. Matching depends on TeamMember.equals, not identity.
     */
    public void updateTeamMemberRole(TeamMember teamMember) {
        // Find the member in every team of the current page
        for (PageTeam pt : this.channelPage.getPageTeamList()) {
            if (pt.getTeamMemberList().contains(teamMember)) {
                // indexOf returns the first equal element only, so if a team lists the same member
                // twice, only that first entry gets the new role.
                int memberListPos = pt.getTeamMemberList().indexOf(teamMember);
                TeamMember tmToUpdate = (TeamMember) pt.getTeamMemberList().get(memberListPos);
                tmToUpdate.setRole(teamMember.getRole());
            }
        }

        // The adapter can still be null if the team list has not been set up yet; the model is
        // updated either way.
        if (pageTeamListAdapter != null)
            pageTeamListAdapter.notifyDataSetChanged();

    }

    private void updateTimeSlotPreview(View view) {
        /* Get View Reference Elements*/
        Spinner listTimeSlotStartDay = (Spinner) view.findViewById(R.id.listTimeSlotStartDay);
        Spinner listTimeSlotStartHour = (Spinner) view.findViewById(R.id.listTimeSlotStartHour);
        Spinner listTimeSlotStartAT = (Spinner) view.findViewById(R.id.listTimeSlotHourStartAT);
        Spinner listTimeSlotEndDay = (Spinner) view.findViewById(R.id.listTimeSlotEndDay);
        Spinner listTimeSlotEndHour = (Spinner) view.findViewById(R.id.listTimeSlotEndHour);
        Spinner listTimeSlotEndAT = (Spinner) view.findViewById(R.id.listTimeSlotHourEndAT);
        Spinner listTimeSlotEndTimeZone = (Spinner) view.findViewById(R.id.listTimeSlotHourEndTimeZone);

        TextView labelTimeSlotPreview = (TextView) view.findViewById(R.id.labelTimeSlotPreview);
        // Builds a text like "Ex :<start day> - <end day>  <start hour><start suffix> - <end
        // hour><end suffix>  <zone>". Groups are separated by two spaces, and each hour is joined
        // to its suffix with no space. If any spinner has no items, getSelectedItem returns null
        // and toString throws.
        labelTimeSlotPreview.setText("Ex :" + listTimeSlotStartDay.getSelectedItem().toString() + " - " + listTimeSlotEndDay.getSelectedItem().toString() + "  " + listTimeSlotStartHour.getSelectedItem().toString() + listTimeSlotStartAT.getSelectedItem().toString() + " - " + listTimeSlotEndHour.getSelectedItem().toString() + listTimeSlotEndAT.getSelectedItem().toString() + "  " + listTimeSlotEndTimeZone.getSelectedItem().toString());
    }

    /**
     * Registers the email with the server, then builds or updates a Contact from the reply and two
     * Firebase reads, and adds it to the page member list. The button, add icon and search field
     * are reset only on the paths that reach addPageMember or a failure toast.
     */
    private void addNewEmailContact(final String emailChatId, final Button btnAddEmailMemberToPage, final ImageView btnClearSearch, final ImageView btnAddPageMember) {
        try {
            JSONArray userList = new JSONArray();
            JSONObject userJsonObject = new JSONObject();
            userJsonObject.put("email", emailChatId);
            userJsonObject.put("thumb", "");

            userList.put(userJsonObject);

            // The server expects a JSON array in the "data" form field, here with a single entry:
            // [{"email":"<address>","thumb":""}].
            RequestBody formBody = new FormBody.Builder()
                    .add("data", userList.toString())
                    .build();

            String requestURL = "https://www.app.example/user/createEmailUser";
            Request request = new Request.Builder()
                    .url(requestURL)
                    .post(formBody)
                    .build();

            final OkHttpClient client = OKHttpSingleTon.getInstance(mContext).getOkHttpClient();

            // Callbacks run on an OkHttp worker thread, not the UI thread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d("@EmailChat", "ERROR:" + e.getMessage());

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, "Email account check failed!!!", Toast.LENGTH_SHORT).show();
                            btnAddEmailMemberToPage.setVisibility(View.VISIBLE);
                            btnAddEmailMemberToPage.setBackgroundResource(R.drawable.bg_btn2);
                        }
                    });
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Read data in the worker thread
                    if (response == null || !response.isSuccessful()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext, "Email account check failed!!!", Toast.LENGTH_SHORT).show();
                                btnAddEmailMemberToPage.setVisibility(View.VISIBLE);
                                btnAddEmailMemberToPage.setBackgroundResource(R.drawable.bg_btn2);
                            }
                        });
                        throw new IOException("Unexpected code " + response);
                    }

                    try {
                        // The body can be read only once; string() consumes and closes it.
                        String responseBody = response.body().string();
                        final JSONObject jsonObject = new JSONObject(responseBody);
                        Log.d("@EmailChat", "Reponse:" + jsonObject);
                        // If "status", "data", "key" or "type" is missing, or "data" is empty, a
                        // JSONException is thrown and only logged below. The buttons are then left
                        // as they are.
                        String statusCode = jsonObject.getString("status");
                        if (statusCode.equalsIgnoreCase("ok")) {
                            Log.d("@EmailChat", "Now you can continue!!!");
                            // Check contact is already exist or not
                            JSONArray returnDataArrayJSON = jsonObject.getJSONArray("data");
                            if (returnDataArrayJSON != null) {
                                JSONObject returnDataJSON = returnDataArrayJSON.getJSONObject(0);
                                if (returnDataJSON != null) {
                                    final String userRapoId = returnDataJSON.getString("key");
                                    // Only the exact value "E" sets hasEmailChat to 1 later on.
                                    final String userCategory = returnDataJSON.getString("type"); // E : email chat user
                                    Contact pageTeamContact = contactDAO.getContactByRuId(userRapoId);

                                    if (pageTeamContact != null) {
                                        Log.d("@EmailChat", "Contact already exist locally");
                                        Log.d("@EmailChat", pageTeamContact.getDispName() + "#" + pageTeamContact.getRapoUserId() + "#" + pageTeamContact.getColorCode() + "#" + pageTeamContact.getEmail() + "#" + pageTeamContact.getHasEmailChat() + "#" + pageTeamContact.getPersonalChannelFBID());
                                        // An existing contact keeps its stored email. The given
                                        // address is filled in only when none is set.
                                        if (pageTeamContact.getEmail() == null) {
                                            pageTeamContact.setEmail(emailChatId);
                                        }
                                    }

                                    // Contact need to create as new
                                    if (pageTeamContact == null) {
                                        pageTeamContact = new Contact();
                                        pageTeamContact.setType(4);
                                        pageTeamContact.setDispName(emailChatId.split("@")[0]);
                                    }

                                    // Copied to a final variable so the anonymous listeners can
                                    // capture it; pageTeamContact is reassigned above.
                                    final Contact finalEmailContact = pageTeamContact;
                                    // Firebase delivers this listener on the main thread, so views
                                    // are changed directly from here on.
                                    rapoFirebaseRef.child("user_status/" + userRapoId).addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            // With no status record, the contact is added as it
                                            // stands. A newly created one then carries only its
                                            // type and display name, with no user id.
                                            if (dataSnapshot == null || dataSnapshot.getValue() == null) {
                                                Log.d("@EmailChat", "User data not found!!!");
                                                addPageMemberStickyListAdapter.addPageMember(finalEmailContact);
                                                btnAddEmailMemberToPage.setClickable(true);
                                                btnAddEmailMemberToPage.setBackgroundResource(R.drawable.bg_btn2);
                                                btnAddPageMember.setVisibility(View.VISIBLE);
                                                // Runs the clear-search button's own click handler,
                                                // so that button's reset logic is reused.
                                                btnClearSearch.performClick();
                                                return;
                                            }

                                            // An object node comes back as a Map. A scalar value
                                            // at this path would make the cast throw, and this
                                            // callback is outside the try block above.
                                            Map userStatusMap = (HashMap) dataSnapshot.getValue();

                                            if (userStatusMap != null) {
                                                finalEmailContact.setRapoUserId(userRapoId);
                                                // Missing keys fall back: name to the email's local
                                                // part, thumbnail and color code to null.
                                                finalEmailContact.setDispName(userStatusMap.containsKey("name") ? userStatusMap.get("name").toString() : emailChatId.split("@")[0]);
                                                finalEmailContact.setThumbUrl(userStatusMap.containsKey("thumbnail") ? userStatusMap.get("thumbnail").toString() : null);
                                                finalEmailContact.setColorCode(userStatusMap.containsKey("color_code") ? userStatusMap.get("color_code").toString() : null);
                                                finalEmailContact.setEmail(emailChatId);
                                                finalEmailContact.setHasEmailChat(userCategory.equals("E") ? 1 : 0);
                                                // Marked with logout time 0 for the page member
                                                // list.
                                                finalEmailContact.setLogoutTime(0L);

                                                // Find the channel reference
                                                DatabaseReference contactChannelRef = rapoFirebaseRef.child("rapo_channels/" + userRapoId);
                                                // Reads only the user's channels whose child "type"
                                                // equals "p".
                                                contactChannelRef.orderByChild("type").equalTo("p").addListenerForSingleValueEvent(new ValueEventListener() {
                                                    @Override
                                                    public void onDataChange(DataSnapshot contactsSnapshot) {
                                                        // With no such channel, the contact is added without
                                                        // a personal channel id.
                                                        if (contactsSnapshot == null || contactsSnapshot.getValue() == null) {
                                                            Log.d("@EmailChat", "No Personal channel id not created for this contact!!!");
                                                            addPageMemberStickyListAdapter.addPageMember(finalEmailContact);
                                                            btnAddEmailMemberToPage.setClickable(true);
                                                            btnAddEmailMemberToPage.setBackgroundResource(R.drawable.bg_btn2);
                                                            btnAddPageMember.setVisibility(View.VISIBLE);
                                                            btnClearSearch.performClick();
                                                            return;
                                                        }


                                                        // Use the personal channel found for the contact
                                                        for (DataSnapshot snapshot : contactsSnapshot.getChildren()) {
                                                            String contactChannelId = snapshot.getKey();
                                                            Log.d("@EmailChat", "Contact Personal Channel id:" + contactChannelId + "#" + finalEmailContact.getDispName());
                                                            if (contactChannelId != null) {
                                                                finalEmailContact.setPersonalChannelFBID(contactChannelId);

                                                                // Add contact into page member list
                                                                addPageMemberStickyListAdapter.addPageMember(finalEmailContact);
                                                                btnAddEmailMemberToPage.setEnabled(true);
                                                                btnAddEmailMemberToPage.setBackgroundResource(R.drawable.bg_btn2);
                                                                btnAddPageMember.setVisibility(View.VISIBLE);
                                                                btnClearSearch.performClick();
                                                            }
                                                        }
                                                    }

                                                    // A cancelled read is ignored, so no member is added
                                                    // and the buttons stay as they were.
                                                    @Override
                                                    public void onCancelled(DatabaseError firebaseError) {
                                                    }
                                                });
                                            }
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError firebaseError) {
                                        }
                                    });
                                }
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("@EmailChat", "ERROR:" + e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells the server to make this team the page's default. The progress dialog is hidden on
     * transport failure, on an HTTP error and on status "ok". A reply with any other status, or
     * one that fails to parse, leaves the dialog showing.
     */
    public void makeItDefaultTeam(final PageTeam pageTeam) {
        RequestBody formBody = new FormBody.Builder()
                .add("chkey", this.channel.getFbId())
                .add("pagekey", this.channelPage.getFbID())
                .add("teamkey", pageTeam.getTeamFBID())
                .add("team_name", pageTeam.getTeamTitle())
                .build();
        Log.d("@TeamDebug", "Chid:" + this.channel.getFbId() + " Page ID:" + this.channelPage.getFbID() + " Team id:" + pageTeam.getTeamFBID());

        showProgressDialog("Making team as default...");
        String requestURL = "https://www.app.example/page/updateDefaulteam";
        Request request = new Request.Builder()
                .url(requestURL)
                .post(formBody)
                .build();

        final OkHttpClient client = OKHttpSingleTon.getInstance(mContext).getOkHttpClient();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("@TeamDebug", "Update failed!!!");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressDialog();
                        Toast.makeText(mContext, "Making team as default got failed!!!", Toast.LENGTH_SHORT).show();
                    }
                });
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Read data in the worker thread
                if (response != null && !response.isSuccessful()) {
                    Log.d("@TeamDebug", "Making team as default got failed!!!");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                            Toast.makeText(mContext, "Making team as default got failed!!!", Toast.LENGTH_SHORT).show();
                        }
                    });
                    throw new IOException("ERROR:" + response);
                }

                try {
                    String responseBody = response.body().string();
                    JSONObject jsonObject = new JSONObject(responseBody);
                    Log.d("@TeamDebug", String.valueOf(jsonObject));
                    String statusCode = jsonObject.getString("status");
                    if (statusCode.equalsIgnoreCase("ok")) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideProgressDialog();
                                Toast.makeText(mContext, "Making team as default successfully!!!", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /* Add Team Location*/
    public void addNewTeamLocation(TeamLocation teamLocation, final String type) {
        try {

            // Sends one location keyed by its ISO code, with the name and restriction type nested.
            // For example, code "FR", name "France" and type 1 give
            // {"FR":{"loc":"France","rt":1}}. The wildcard code "*" always sends rt 2, whatever
            // the stored type.
            JSONObject locationData = new JSONObject();
            JSONObject countryObj = new JSONObject();
            countryObj.put("loc", teamLocation.getLocation());
            countryObj.put("rt", teamLocation.getIsoCode().equals("*") ? 2 : teamLocation.getRestrictionType());
            locationData.put(teamLocation.getIsoCode(), countryObj);

            FormBody.Builder builder = new FormBody.Builder();

            builder.add("chkey", this.channel.getFbId());
            builder.add("pagekey", this.channelPage.getFbID());
            // type picks which id goes with the request: "team" sends teamkey and "member" sends
            // memberkey. Any other value sends neither, but "type" is still posted.
            if (type.equals("team"))
                builder.add("teamkey", teamLocation.getTeamFBID());
            else if (type.equals("member"))
                builder.add("memberkey", teamLocation.getMemberRapoId());

            builder.add("locations", locationData.toString());
            builder.add("type", type);

            RequestBody formBody = builder.build();
            // The log shows the team id even when type is "member".
            Log.d("@TeamDebug", "Chid:" + this.channel.getFbId() + " Page ID:" + this.channelPage.getFbID() + " Team id:" + teamLocation.getTeamFBID() + " Data:" + locationData.toString());

            showProgressDialog("Adding new location to team...");
            String requestURL = "https://www.app.example/page/updateCounties";
            Request request = new Request.Builder()
                    .url(requestURL)
                    .post(formBody)
                    .build();

            final OkHttpClient client = OKHttpSingleTon.getInstance(mContext).getOkHttpClient();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d("@TeamDebug", "Update failed!!!");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                            Toast.makeText(mContext, "Adding " + type + " location got failed!!!", Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Read data in the worker thread
                    if (response != null && !response.isSuccessful()) {
                        Log.d("@TeamDebug", "Adding team location got failed!!!");

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideProgressDialog();
                                Toast.makeText(mContext, "Adding "+type+" location got failed!!!", Toast.LENGTH_SHORT).show();
                            }
                        });
                        throw new IOException("ERROR:" + response);
                    }

                    try {
                        String responseBody = response.body().string();
                        JSONObject jsonObject = new JSONObject(responseBody);
                        Log.d("@TeamDebug", String.valueOf(jsonObject));
                        String statusCode = jsonObject.getString("status");
                        if (statusCode.equalsIgnoreCase("ok")) {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgressDialog();
                                    Toast.makeText(mContext, ""+type+" location added successfully!!!", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* Delete Team Location*/
    public void deleteTeamLocation(final TeamLocation teamLocation, final String type) {
        try {
            // Nothing is sent until the user confirms. AlertDialog needs mContext to be an
            // activity with an AppCompat theme.
            AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext);
            builder.setTitle("Delete "+type+" Location")
                    .setMessage("Are you sure, do you want to delete "+type+" location?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {

                                // The delete payload is flat, unlike the add payload: the code
                                // maps straight to the name, and "rt" sits beside it. For example
                                // {"FR":"France","rt":1}, and "*" again forces rt 2.
                                JSONObject locationData = new JSONObject();
                                locationData.put(teamLocation.getIsoCode(), teamLocation.getLocation());
                                locationData.put("rt", teamLocation.getIsoCode().equals("*") ? 2 : teamLocation.getRestrictionType());

                                FormBody.Builder builder = new FormBody.Builder();

                                // These run inside the click listener, so channel and channelPage
                                // are read when Yes is pressed, not when the dialog was built.
                                builder.add("chkey", channel.getFbId());
                                builder.add("pagekey", channelPage.getFbID());

                                if (type.equals("team"))
                                    builder.add("teamkey", teamLocation.getTeamFBID());
                                else if (type.equals("member"))
                                    builder.add("memberkey", teamLocation.getMemberRapoId());

                                builder.add("locations", locationData.toString());
                                builder.add("type", type);

                                RequestBody formBody = builder.build();
                                Log.d("@TeamDebug", "Chid:" + channel.getFbId() + " Page ID:" + channelPage.getFbID() + " Team id:" + teamLocation.getTeamFBID() + " Data:" + locationData.toString());

                                showProgressDialog("Adding new location to "+type+"...");
                                String requestURL = "https://www.app.example/page/deleteCounties";
                                Request request = new Request.Builder()
                                        .url(requestURL)
                                        .post(formBody)
                                        .build();

                                final OkHttpClient client = OKHttpSingleTon.getInstance(mContext).getOkHttpClient();

                                client.newCall(request).enqueue(new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        Log.d("@TeamDebug", "Delete got failed!!!");

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                hideProgressDialog();
                                                Toast.makeText(mContext, "Deleting " + type + " location got failed!!!", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                        e.printStackTrace();
                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        // Read data in the worker thread
                                        if (response != null && !response.isSuccessful()) {
                                            Log.d("@TeamDebug", "Deleting "+type+" location got failed!!!");

                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    hideProgressDialog();
                                                    Toast.makeText(mContext, "Deleting " + type + " location got failed!!!", Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                            throw new IOException("ERROR:" + response);
                                        }

                                        try {
                                            String responseBody = response.body().string();
                                            JSONObject jsonObject = new JSONObject(responseBody);
                                            Log.d("@TeamDebug", String.valueOf(jsonObject));
                                            String statusCode = jsonObject.getString("status");
                                            if (statusCode.equalsIgnoreCase("ok")) {

                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        hideProgressDialog();
                                                        Toast.makeText(mContext, "" + type + " location deleted successfully!!!", Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                            dialog.dismiss();
                        }
                    })
                    .show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
