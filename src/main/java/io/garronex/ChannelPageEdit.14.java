package io.garronex;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import io.garronex.adapter.PageMemberListAdapter;
import io.garronex.adapter.PageTeamListAdapter;
import io.garronex.model.Channel;
import io.garronex.model.ChannelPage;
import io.garronex.model.PageTeam;
import io.garronex.model.TeamMember;
import io.garronex.model.TeamTimeSlot;
import io.garronex.util.OKHttpSingleTon;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen for editing a channel page's teams and members. Server calls go through an OkHttp client
 * or Firebase callable functions, keyed by the channel and page Firebase ids.
 */
public class ChannelPageEdit extends BaseAppCompatActivity {
    public Context mContext;
    private FirebaseFunctions mFunctions;
    private ProgressDialog mProgressDialog;
    private PageTeamListAdapter pageTeamListAdapter;
    private PageMemberListAdapter pageMemberListAdapter;
    private Channel channel;
    private ChannelPage channelPage;

    /**
     * Asks for confirmation, then posts a delete for one time slot. The type must be "team" or
     * "member": it picks which key is sent and is also sent as-is in "type".
     */
    public void deleteTeamTimeSlot(TeamTimeSlot teamTimeSlot, String type) {
        try {
            new AlertDialog.Builder(mContext)
                    .setTitle("Delete " + type + " TimeSlot")
                    .setMessage("Are you sure, do you want to delete " + type + " TimeSlot?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // The slot is sent as one JSON string under "timeslot". The server
                                // matches the slot by these field values, so every field read from
                                // the slot is included.
                                JSONObject timeSlotData = new JSONObject();
                                timeSlotData.put("fday", teamTimeSlot.getDayFrom());
                                timeSlotData.put("fhour", teamTimeSlot.getStartHour());
                                timeSlotData.put("fhour_at", teamTimeSlot.getStartAT());
                                timeSlotData.put("tday", teamTimeSlot.getDayTo());
                                timeSlotData.put("thour", teamTimeSlot.getEndHour());
                                timeSlotData.put("thour_at", teamTimeSlot.getEndAT());
                                timeSlotData.put("time_zone", teamTimeSlot.getTimeZone());
                                timeSlotData.put("rt", teamTimeSlot.getRestrictionType());
                                FormBody.Builder toolBuilder = new FormBody.Builder();
                                toolBuilder.add("chkey", channel.getFbId());
                                toolBuilder.add("pagekey", channelPage.getFbID());
                                // Any other type sends neither teamkey nor memberkey, and only the
                                // channel, page and slot reach the server.
                                if (type.equals("team")) {
                                    toolBuilder.add("teamkey", teamTimeSlot.getTeamFBID());
                                } else if (type.equals("member")) {
                                    toolBuilder.add("memberkey", teamTimeSlot.getMemberRapoId());
                                }
                                toolBuilder.add("timeslot", timeSlotData.toString());
                                toolBuilder.add("type", type);
                                FormBody formBody = toolBuilder.build();
                                Log.d("@TeamDebug", "Chid:" + channel.getFbId() + " Page ID:" + channelPage.getFbID()
                                        + " Team id:" + teamTimeSlot.getTeamFBID() + " Data:" + timeSlotData.toString());
                                showProgressDialog("Deleting " + type + " time slot...");
                                Request request = new Request.Builder()
                                        .url("https://www.app.example/page/deletetimeslot").post(formBody).build();
                                // OkHttp runs these callbacks on a background thread, so dialog
                                // and toast work is posted with runOnUiThread.
                                OKHttpSingleTon.getInstance(mContext).getOkHttpClient().newCall(request).enqueue(new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        Log.d("@TeamDebug", "Delete got failed!!!");
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                hideProgressDialog();
                                                Toast.makeText(mContext, "Deleting " + type + " time slot got failed!!!", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                        e.printStackTrace();
                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        // A null response falls through to the else branch. Only a
                                        // non-2xx reply takes this path.
                                        if (response != null && !response.isSuccessful()) {
                                            Log.d("@TeamDebug", "Deleting " + type + " time slot got failed!!!");
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    hideProgressDialog();
                                                    Toast.makeText(mContext, "Deleting " + type + " time slot got failed!!!", Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                            // The failure toast is queued before the throw, so the
                                            // user still sees it after this callback ends with the
                                            // exception.
                                            throw new IOException("ERROR:" + response);
                                        } else {
                                            try {
                                                JSONObject jsonObject = new JSONObject(response.body().string());
                                                Log.d("@TeamDebug", String.valueOf(jsonObject));
                                                // Only status "ok" (any case) clears the progress
                                                // dialog. Any other status, or a body that does not
                                                // parse, leaves it as it was.
                                                if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            hideProgressDialog();
                                                            Toast.makeText(mContext, type + " time slot deleted successfully!!!", Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                                }
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends which services the member has enabled. Only services whose status is 1 are included.
     * For example, chat and page enabled gives two entries with types 1 and 3, and none enabled
     * sends "[]".
     */
    public void updatePageService(TeamMember teamMember) {
        try {
            JSONArray serviceData = new JSONArray();
            if (teamMember.getChatStatus() == 1) {
                JSONObject jsonObject = new JSONObject();
                // Type code 1 is chat, built from the chat role and chat mute status.
                jsonObject.put("type", 1);
                jsonObject.put("role", teamMember.getChatRole());
                jsonObject.put("mute", teamMember.getChatMuteStatus());
                serviceData.put(jsonObject);
            }

            if (teamMember.getCallStatus() == 1) {
                JSONObject jsonObject = new JSONObject();
                // Type code 2 is call, built from the call role and call mute status.
                jsonObject.put("type", 2);
                jsonObject.put("role", teamMember.getCallRole());
                jsonObject.put("mute", teamMember.getCallMuteStatus());
                serviceData.put(jsonObject);
            }

            if (teamMember.getPageStatus() == 1) {
                JSONObject jsonObject = new JSONObject();
                // Type code 3 is page. Its mute value comes from getClogMuteStatus, not a
                // page-named getter.
                jsonObject.put("type", 3);
                jsonObject.put("role", teamMember.getPageRole());
                jsonObject.put("mute", teamMember.getClogMuteStatus());
                serviceData.put(jsonObject);
            }

            final Map<String, Object> data = new HashMap<>();
            data.put("chkey", channel.getFbId());
            data.put("pagekey", channelPage.getFbID());
            data.put("memberkey", teamMember.getRapoId());
            // mdata is sent as a JSON string, not a nested map.
            data.put("mdata", serviceData.toString());
            Log.d("@MemberDebug", String.valueOf(data));
            // Firebase Task listeners added without an executor run on the main thread, so the
            // toasts here need no runOnUiThread.
            mFunctions.getHttpsCallable("updateMemberService").call(data).addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                @Override
                public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                    try {
                        if (task.isSuccessful()) {
                            // The cast assumes the function returns a map. Any other shape throws
                            // here and is reported by the catch below.
                            Map<String, Object> taskData = (HashMap<String, Object>) task.getResult().getData();
                            Log.d("@MemberDebug", String.valueOf(taskData));
                            if (taskData != null && taskData.get("status").toString().equalsIgnoreCase("ok")) {
                                hideProgressDialog();
                                Toast.makeText(mContext, "Member service updated successfully!!!", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            hideProgressDialog();
                            Toast.makeText(mContext, "Error:" + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        hideProgressDialog();
                        e.printStackTrace();
                        Toast.makeText(mContext, "Error :" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });

        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    /**
     * Sends the member's new role. The member id goes under "mkey" here, while updatePageService
     * sends it under "memberkey".
     */
    public void updatePageRole(TeamMember teamMember) {
        try {
            final Map<String, Object> data = new HashMap<>();
            data.put("chkey", channel.getFbId());
            data.put("pagekey", channelPage.getFbID());
            data.put("mkey", teamMember.getRapoId());
            // The role is boxed to an Integer so the callable receives it as a number.
            data.put("role", new Integer(teamMember.getRole()));
            Log.d("@MemberDebug", "#" + data);
            showProgressDialog("Updating member role...");
            mFunctions.getHttpsCallable("updatePageMemberRole").call(data).addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                @Override
                public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                    try {
                        if (task.isSuccessful()) {
                            Map<String, Object> taskData = (HashMap<String, Object>) task.getResult().getData();
                            Log.d("@MemberDebug", String.valueOf(taskData));
                            // A reply without "status" makes toString throw. The catch below then
                            // hides the dialog and shows the error.
                            if (taskData != null && taskData.get("status").toString().equalsIgnoreCase("ok")) {
                                hideProgressDialog();
                                Toast.makeText(mContext, "Member role updated successfully!!!", Toast.LENGTH_SHORT).show();
                            } else {
                                hideProgressDialog();
                                Toast.makeText(mContext, "Member role updated failed!!!", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            hideProgressDialog();
                            Toast.makeText(mContext, "Error:" + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        hideProgressDialog();
                        Toast.makeText(mContext, "Error :" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts an updated member into the page member list at the position of its older copy, or
     * appends it if no copy exists. Lookup uses TeamMember.equals.
     */
    private void updatePageMemberCapabilities(TeamMember message, String updateFor) {
        // Carry over the checked/expanded UI state of the existing entry before replacing it
        if (message != null && channelPage.getPageMemberList().contains(message)) {
            TeamMember member = channelPage.getPageMemberList().get(channelPage.getPageMemberList().indexOf(message));
            if (member != null) {
                // Expand and check flags are only carried forward when the old copy has them at 1.
                // A 0 on the old copy never clears a 1 already set on the new one.
                if (member.getIsChecked() == 1) {
                    message.setIsChecked(1);
                }
                if (member.getIsConditionsExpand() == 1) {
                    message.setIsConditionsExpand(1);
                }

                // Only the section named by updateFor keeps its expanded state. Other section
                // flags come from the new object as it is.
                if (updateFor != null) {
                    if (updateFor.equals("locations")) {
                        if (member.getIsLocationsExpand() == 1) {
                            message.setIsLocationsExpand(1);
                        }
                    }

                    if (updateFor.equals("webpages")) {
                        if (member.getIsAccessWebPageExpand() == 1) {
                            message.setIsAccessWebPageExpand(1);
                        }
                    }

                    if (updateFor.equals("timeslots")) {
                        if (member.getIsTimeSlotExpand() == 1) {
                            message.setIsTimeSlotExpand(1);
                        }
                    }

                    if (updateFor.equals("languages")) {
                        if (member.getIsLanguageExpand() == 1) {
                            message.setIsLanguageExpand(1);
                        }
                    }
                }
            }
        }

        if (message != null && channelPage.getPageMemberList().contains(message)) {
            // Removing and then inserting at the saved index keeps the member's place in the list,
            // so the adapter order does not jump.
            int index = channelPage.getPageMemberList().indexOf(message);
            channelPage.getPageMemberList().remove(message);
            channelPage.getPageMemberList().add(index, message);
            Log.d("@PageTeamDebug", "Updated");
        } else {
            channelPage.getPageMemberList().add(message);
            Log.d("@PageTeamDebug", "Added");
        }
        updateMemberCapabilities(message);
        if (pageMemberListAdapter != null) {
            pageMemberListAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Fetches online status for the page's members and writes it onto both the page member list
     * and every team's member list.
     */
    private void getPageMemberOnlineStatus() {
        try {
            FormBody formBody = new FormBody.Builder()
                    .add("chkey", channel.getFbId())
                    .add("pagekey", channelPage.getFbID()).build();
            Log.d("@MemberDebug", "Chid:" + channel.getFbId() + " Page ID:" + channelPage.getFbID());
            Request request = new Request.Builder()
                    .url("https://www.app.example/page/getMemberStatus").post(formBody).build();
            OKHttpSingleTon.getInstance(mContext).getOkHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d("@MemberDebug", "Update member role got failed!!!");
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response != null && !response.isSuccessful()) {
                        Log.d("@MemberDebug", "Update member role got failed!!!");
                        throw new IOException("ERROR:" + response);
                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject(response.body().string());
                            Log.d("@MemberDebug", String.valueOf(jsonObject));
                            if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
                                // "data" maps each member id to an int status, for example {"abc":
                                // 1} sets status 1 on member "abc".
                                JSONObject memberJsonObject = jsonObject.getJSONObject("data");
                                // names() is null for an empty data object. The loop then throws,
                                // the catch swallows it, and no status changes.
                                JSONArray jsonArray = memberJsonObject.names();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    String rapoId = jsonArray.getString(i);
                                    int status = memberJsonObject.getInt(rapoId);
                                    // A TeamMember holding only the id is used as a lookup key.
                                    // Matching therefore depends on equals comparing the id.
                                    TeamMember teamMember = new TeamMember();
                                    teamMember.setRapoId(rapoId);
                                    if (channelPage.getPageMemberList().contains(teamMember)) {
                                        channelPage.getPageMemberList()
                                                .get(channelPage.getPageMemberList().indexOf(teamMember)).setOnlineStatus(status);
                                    }

                                    // A member can belong to the page and to several teams, so
                                    // every copy found is updated.
                                    for (PageTeam pageTeam : channelPage.getPageTeamList()) {
                                        if (pageTeam.getTeamMemberList().contains(teamMember)) {
                                            pageTeam.getTeamMemberList()
                                                    .get(pageTeam.getTeamMemberList().indexOf(teamMember)).setOnlineStatus(status);
                                            Log.d("@ServiceDebug", "Member status updated!!!");
                                        }
                                    }
                                }
                                if (pageMemberListAdapter != null) {
                                    pageMemberListAdapter.notifyDataSetChanged();
                                }
                                if (pageTeamListAdapter != null) {
                                    pageTeamListAdapter.notifyDataSetChanged();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing once hideProgressDialog has cleared mProgressDialog, until the field is set
     * again.
     */
    private void showProgressDialog(String message) {
        try {
            if (mProgressDialog != null) {
                mProgressDialog.setMessage(message);
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideProgressDialog() {
        try {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                // The dialog is hidden, not dismissed, and then the reference is dropped. A later
                // show needs a new dialog to be assigned.
                mProgressDialog.hide();
                mProgressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancel passes a null listener, so it just closes the dialog.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }
}
