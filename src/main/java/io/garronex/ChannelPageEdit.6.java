package io.garronex;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import io.garronex.dao.ChannelDAO;
import io.garronex.model.Channel;
import io.garronex.model.ChannelPage;
import io.garronex.model.PageTeam;
import io.garronex.model.TeamAccessWebPage;
import io.garronex.model.TeamLanguage;
import io.garronex.model.TeamLocation;
import io.garronex.model.TeamMember;
import io.garronex.model.TeamTimeSlot;
import io.garronex.util.OKHttpSingleTon;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;
import org.json.JSONObject;

public class ChannelPageEdit extends BaseAppCompatActivity {

    public Context mContext;

    private FirebaseFunctions mFunctions;

    private Channel channel;
    private ChannelPage channelPage;

    private Button btnAddTeam, btnAddNewPageMember;
    private SwitchCompat switchChannelPageLive, switchPageEngageStatus;
    private SwitchCompat switchPageCallStatus, switchPageChatStatus, switchPageClogStatus;

    private EditText txtChannelPageTitle;
    private EditText txtChannelPageDesc;

    private ImageView btnReloadChannelPageUniqueUrlID, btnEditChannelPagePhoto;

    private Spinner listShowChatIconDelay, listShowChatUserEngageDelay;
    private Spinner listShowChatEngagePopupDelay, listWidgetPanelType, listChatIconPosition;

    private ChannelDAO channelDAO;

    private String loggedInUserId;

    /**
     * Sends the new status of one page service to the updateServiceStatus callable. Type and
     * status are passed through unchanged as integers.
     */
    private void updatePageServiceStatus(int type, int status){
        Map<String, Object> data = new HashMap<>();
        data.put("chkey", channel.getFbId());
        data.put("pagekey", channelPage.getFbID());
        data.put("type", new Integer(type));
        data.put("status", new Integer(status));

        Log.d("@ChatDebug", String.valueOf(data));

        showProgressDialog("Updating Chat status...");

        mFunctions
                .getHttpsCallable("updateServiceStatus")
                .call(data)
                .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>(){
                    @Override
                    public void onComplete(@NonNull final Task<HttpsCallableResult> task) {
                        try{
                            if(task.isSuccessful()){
                                // The callable's data is cast to a map that holds a "status"
                                // field; "ok" is compared ignoring case.
                                Map<String, Object> result = (HashMap<String, Object>)task.getResult().getData();

                                Log.d("@ChatDebug", String.valueOf(result));

                                if(result != null && result.get("status").toString().equalsIgnoreCase("ok")){
                                    hideProgressDialog();
                                    Toast.makeText(mContext, "Chat Status updated successfully!!!", Toast.LENGTH_SHORT).show();
                                }

                            }else {
                                hideProgressDialog();
                                Toast.makeText(mContext, "Error :" + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }catch (Exception e){
                            hideProgressDialog();
                            e.printStackTrace();
                            Toast.makeText(mContext, "Error :" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }

                    }
                });



    }



    /**
     * Role 1 gets a read-only screen: text and spinners are disabled and shown with the bg_txtbox2
     * background, edit buttons and the live switch are hidden, and so are the chat, call and clog
     * switches. Any other role only has those three switches shown. Nothing changes while the page
     * is null.
     */
    private void updateUIOnRole(){
        if(channelPage != null){
            if(channelPage.getPageRole() == 1){
                switchChannelPageLive.setVisibility(View.GONE);

                txtChannelPageTitle.setEnabled(false);
                txtChannelPageTitle.setBackgroundResource(R.drawable.bg_txtbox2);

                txtChannelPageDesc.setEnabled(false);
                txtChannelPageDesc.setBackgroundResource(R.drawable.bg_txtbox2);

                btnEditChannelPagePhoto.setVisibility(View.GONE);
                btnReloadChannelPageUniqueUrlID.setVisibility(View.GONE);

                btnAddTeam.setVisibility(View.GONE);
                btnAddNewPageMember.setVisibility(View.GONE);

                switchPageEngageStatus.setEnabled(false);
                listShowChatIconDelay.setEnabled(false);
                listShowChatIconDelay.setBackgroundResource(R.drawable.bg_txtbox2);

                listShowChatUserEngageDelay.setEnabled(false);
                listShowChatUserEngageDelay.setBackgroundResource(R.drawable.bg_txtbox2);

                listShowChatEngagePopupDelay.setEnabled(false);
                listShowChatEngagePopupDelay.setBackgroundResource(R.drawable.bg_txtbox2);

                listWidgetPanelType.setEnabled(false);
                listWidgetPanelType.setBackgroundResource(R.drawable.bg_txtbox2);

                listChatIconPosition.setEnabled(false);
                listChatIconPosition.setBackgroundResource(R.drawable.bg_txtbox2);

                switchPageChatStatus.setVisibility(View.GONE);
                switchPageCallStatus.setVisibility(View.GONE);
                switchPageClogStatus.setVisibility(View.GONE);

            }else{
                switchPageChatStatus.setVisibility(View.VISIBLE);
                switchPageCallStatus.setVisibility(View.VISIBLE);
                switchPageClogStatus.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Deletes the page on the server first, then locally, then returns to the caller with the ids
     * and a delete action.
     */
    private void deleteChannelPage(){

        showProgressDialog("Deleting channel page...");

        Map<String, Object> data = new HashMap<>();
        // The channel key comes from the page itself here, not from the channel field used by the
        // other calls.
        data.put("chkey", channelPage.getChannelFBID());
        data.put("pagekey", channelPage.getFbID());

        mFunctions
                .getHttpsCallable("deletePage")
                .call(data)
                .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>(){
                    @Override
                    public void onComplete(@NonNull final Task<HttpsCallableResult> task) {
                        if(task.isSuccessful()){
                            HashMap<String, Object> result = (HashMap<String, Object>)task.getResult().getData();
                            String status = result.get("status").toString();

                            if(status.equals("ok")){
                                ChannelPageEdit.this.runOnUiThread(new Runnable(){
                                    @Override
                                    public void run(){
                                        if( channelDAO.deleteChannelPage(channelPage) ){
                                            hideProgressDialog();

                                            // The receiver is unregistered before finish so that
                                            // it is not left registered after the activity is
                                            // gone.
                                            if(channelPageReceiver != null)
                                                unregisterReceiver(channelPageReceiver);

                                            Toast.makeText(mContext, "Page deleted successfully!!!", Toast.LENGTH_SHORT).show();

                                            // The caller gets channel_fbid, page_fbid and action
                                            // "delete" in the result so it can drop the page from
                                            // its own list.
                                            Bundle pbundle = new Bundle();
                                            Intent pintent = new Intent();
                                            pbundle.putString("channel_fbid", channelPage.getChannelFBID());
                                            pbundle.putString("page_fbid", channelPage.getFbID());
                                            pbundle.putString("action", "delete");

                                            pintent.putExtras(pbundle);

                                            setResult(RESULT_OK, pintent);
                                            finish();
                                        }

                                    }
                                });

                            }else{
                                ChannelPageEdit.this.runOnUiThread(new Runnable(){
                                    @Override
                                    public void run(){
                                        hideProgressDialog();
                                        Toast.makeText(mContext, "Delete page error!!!", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                        }else{
                            ChannelPageEdit.this.runOnUiThread(new Runnable(){
                                @Override
                                public void run(){
                                    hideProgressDialog();
                                    Toast.makeText(mContext, "Delete page error!!!", Toast.LENGTH_SHORT).show();
                                }
                            });

                        }
                    }
                });
    }

    private void unsubscribeChannelPage(){

        Map<String, Object> data = new HashMap<>();
        // The logged-in user is sent both as ekey and as userkey.
        data.put("ekey", loggedInUserId);
        data.put("chkey", channel.getFbId());
        data.put("pagekey", channelPage.getFbID());
        data.put("userkey", loggedInUserId);

        Log.d("@UserDebug", String.valueOf(data));

        // Agent pages and user pages are unsubscribed through different callables; a channel of
        // type 3 uses the user one.
        String unsubscribeMethod = "agentPageUnsubscribe";

        if(channel.getcType() == 3){
            unsubscribeMethod = "userPageUnsubscribe";
        }

        Log.d("@Unsubscribe", unsubscribeMethod + "#" + data);

        showProgressDialog("UnSubscribing channel page...");

        mFunctions
                .getHttpsCallable(unsubscribeMethod)
                .call(data)
                .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>(){
                    @Override
                    public void onComplete(@NonNull final Task<HttpsCallableResult> task) {
                        try{
                            // Task.getResult throws when the call failed, so a failed call goes to
                            // the catch block below and not to the else branch.
                            final Map<String, Object> result = (HashMap<String, Object>)task.getResult().getData();

                            Log.d("@PageDelete", String.valueOf(result));

                            if(result != null && result.get("status").toString().equalsIgnoreCase("ok")){
                                // The local copy is removed only after the server reports ok, and
                                // the screen closes only if that removal succeeds.
                                if( channelDAO.deleteChannelPage(channelPage) ){
                                    hideProgressDialog();

                                    Toast.makeText(mContext, "Page unsubscribed successfully!!!", Toast.LENGTH_SHORT).show();

                                    finish();
                                }

                            }else{
                                hideProgressDialog();
                                Toast.makeText(mContext, "Page unsubscribe failed!!!" + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                            }

                        }catch (Exception e){
                            hideProgressDialog();
                            Toast.makeText(mContext, "Page unsubscribe failed!!!" + e.getMessage(), Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Runs the merge for every member of the page. Running it again on the same member appends
     * duplicate team titles again.
     */
    private void updateMemberCapabilitiesInheritsTeamCapabilities(){
        for (TeamMember teamMember : channelPage.getPageMemberList()) {
            updateMemberCapabilities(teamMember);
        }
    }

    /**
     * Merges the capabilities of every team the member belongs to into the member's own location,
     * language, web page and time slot lists. Matching relies on the equals of the model classes,
     * because contains and indexOf decide whether an entry is new or a duplicate.
     */
    private void updateMemberCapabilities(TeamMember teamMember){
        for (PageTeam pageTeam : teamMember.getMemberGroups()) {
            // Each of the member's groups must also be in the page team list, since the full team
            // data is read from there. If one is missing, indexOf returns -1 and get throws.
            PageTeam pageTeamObj = channelPage.getPageTeamList().get(channelPage.getPageTeamList().indexOf(pageTeam));

            // Each entry is stamped with the team it came from before it is merged. The same
            // object from the team list is then added to the member's list, so the stamp also
            // shows up on the team's own entry.
            for (TeamLocation teamLocation : pageTeamObj.getTeamLocationList()) {
                teamLocation.setTeamTitle(pageTeam.getTeamTitle());
                teamLocation.setTeamFBID(pageTeam.getTeamFBID());
                teamLocation.setTeamId(pageTeam.getId());

                for(TeamLocation excludeTeamLocation: teamLocation.getExcludeList()){
                    excludeTeamLocation.setTeamTitle(pageTeam.getTeamTitle());
                    excludeTeamLocation.setTeamFBID(pageTeam.getTeamFBID());
                    excludeTeamLocation.setTeamId(pageTeam.getId());
                }

                Log.d("@MemCapDebug", teamMember.getName() + " Location added!!!");

                if (!teamMember.getLocationList().contains(teamLocation)) {
                    teamMember.getLocationList().add(teamLocation);

                } else {
                    // A location that another team already gave this member is kept once. The team
                    // titles are joined with a comma, so "Sales" and then "Support" becomes
                    // "Sales,Support".
                    int pos = teamMember.getLocationList().indexOf(teamLocation);

                    TeamLocation tempTeamLocation = teamMember.getLocationList().get(pos);
                    tempTeamLocation.setTeamTitle(tempTeamLocation.getTeamTitle() + ',' + pageTeam.getTeamTitle());

                    // Exclusions are merged the same way as locations: a new one is added, and a
                    // duplicate gets the other team's title appended.
                    for (TeamLocation excludeTeamLoc : teamLocation.getExcludeList()) {
                        if (!tempTeamLocation.getExcludeList().contains(excludeTeamLoc)) {
                            tempTeamLocation.getExcludeList().add(excludeTeamLoc);

                        } else {

                            int expos = tempTeamLocation.getExcludeList().indexOf(excludeTeamLoc);

                            TeamLocation tempExcludeLocation = tempTeamLocation.getExcludeList().get(expos);
                            tempExcludeLocation.setTeamTitle(tempExcludeLocation.getTeamTitle() + ',' + excludeTeamLoc.getTeamTitle());
                        }
                    }

                    // Re-sorted after merging so the exclusions stay in name order whatever order
                    // the teams were merged in.
                    Collections.sort(tempTeamLocation.getExcludeList(), TeamLocation.SortByLocationNameAsc);

                }
            }

            // The member's location list is sorted again after each team, so it is in name order
            // however many teams are merged.
            Collections.sort(teamMember.getLocationList(), TeamLocation.SortByLocationNameAsc);

            //Set of Languages
            for (TeamLanguage teamLanguage : pageTeamObj.getTeamLanguageList()) {
                teamLanguage.setTeamTitle(pageTeam.getTeamTitle());
                teamLanguage.setTeamFBID(pageTeam.getTeamFBID());
                teamLanguage.setTeamId(pageTeam.getId());

                for(TeamLanguage excludeTeamLanguage: teamLanguage.getExcludeList()){
                    excludeTeamLanguage.setTeamTitle(pageTeam.getTeamTitle());
                    excludeTeamLanguage.setTeamFBID(pageTeam.getTeamFBID());
                    excludeTeamLanguage.setTeamId(pageTeam.getId());
                }

                if (!teamMember.getLanguageList().contains(teamLanguage)) {
                    teamMember.getLanguageList().add(teamLanguage);

                } else {
                    int pos = teamMember.getLanguageList().indexOf(teamLanguage);

                    TeamLanguage tempTeamLanguage = teamMember.getLanguageList().get(pos);
                    tempTeamLanguage.setTeamTitle(tempTeamLanguage.getTeamTitle() + ',' + pageTeam.getTeamTitle());

                    // Unlike locations, a duplicate language exclusion is skipped, and its team
                    // title is not appended.
                    for (TeamLanguage excludeTeamLanguage : teamLanguage.getExcludeList()) {
                        if (!tempTeamLanguage.getExcludeList().contains(excludeTeamLanguage)) {
                            tempTeamLanguage.getExcludeList().add(excludeTeamLanguage);
                        }
                    }

                    Collections.sort(tempTeamLanguage.getExcludeList(), TeamLanguage.SortByLanguageAsc);
                }
            }

            Collections.sort(teamMember.getLanguageList(), TeamLanguage.SortByLanguageAsc);

            //Set of Webpages
            for (TeamAccessWebPage teamAccessWebPage : pageTeamObj.getTeamAccessWebPageList()) {
                teamAccessWebPage.setTeamTitle(pageTeam.getTeamTitle());
                teamAccessWebPage.setTeamFBID(pageTeam.getTeamFBID());
                teamAccessWebPage.setTeamId(pageTeam.getId());

                for(TeamAccessWebPage excludeTeamAccessWebPage: teamAccessWebPage.getExcludeList()){
                    excludeTeamAccessWebPage.setTeamTitle(pageTeam.getTeamTitle());
                    excludeTeamAccessWebPage.setTeamFBID(pageTeam.getTeamFBID());
                    excludeTeamAccessWebPage.setTeamId(pageTeam.getId());
                }

                if (!teamMember.getWebPageList().contains(teamAccessWebPage)) {
                    teamMember.getWebPageList().add(teamAccessWebPage);

                } else {
                    int pos = teamMember.getWebPageList().indexOf(teamAccessWebPage);

                    TeamAccessWebPage tempTeamAccessWebPage = teamMember.getWebPageList().get(pos);
                    tempTeamAccessWebPage.setTeamTitle(tempTeamAccessWebPage.getTeamTitle() + ',' + pageTeam.getTeamTitle());

                    // As with languages, a duplicate web page exclusion is skipped and keeps only
                    // its first team title.
                    for (TeamAccessWebPage excludeTeamAccessWebPage : teamAccessWebPage.getExcludeList()) {
                        if (!tempTeamAccessWebPage.getExcludeList().contains(excludeTeamAccessWebPage)) {
                            tempTeamAccessWebPage.getExcludeList().add(excludeTeamAccessWebPage);
                        }
                    }

                    Collections.sort(tempTeamAccessWebPage.getExcludeList(), TeamAccessWebPage.SortByWebPageURLAsc);
                }
            }

            Collections.sort(teamMember.getWebPageList(), TeamAccessWebPage.SortByWebPageURLAsc);

            // Time slots carry no exclusion list and are not sorted; a duplicate only gets the
            // other team's title appended.
            for (TeamTimeSlot teamTimeSlot : pageTeamObj.getTeamTimeSlotList()) {
                teamTimeSlot.setTeamTitle(pageTeam.getTeamTitle());
                teamTimeSlot.setTeamFBID(pageTeam.getTeamFBID());
                teamTimeSlot.setTeamId(pageTeam.getId());

                if (!teamMember.getTimeSlotList().contains(teamTimeSlot)) {
                    teamMember.getTimeSlotList().add(teamTimeSlot);

                } else {
                    int pos = teamMember.getTimeSlotList().indexOf(teamTimeSlot);

                    TeamTimeSlot tempTeamTimeSlot = teamMember.getTimeSlotList().get(pos);
                    tempTeamTimeSlot.setTeamTitle(tempTeamTimeSlot.getTeamTitle() + ',' + pageTeam.getTeamTitle());
                }
            }
        }
    }

    /**
     * Sends the page's four expiration values (queue, active, inactive, closed) to the web
     * endpoint as a form post, then stores them locally once the server answers ok.
     */
    private void updatePageExpiration(){
        try {
            showProgressDialog("Updating page settings....");

            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("pagekey", channelPage.getFbID());
            formBuilder.add("chkey", channelPage.getChannelFBID());
            // The numbers go out as decimal strings; a queue expiration of 30 is sent as "30".
            formBuilder.add("qexp", channelPage.getQueueExpirationIn() + "");
            formBuilder.add("actexp",channelPage.getActiveExpirationIn() +  "");
            formBuilder.add("inactexp",channelPage.getInActiveExpirationIn() +  "");
            formBuilder.add("cloexp",channelPage.getClosedExpirationIn() +  "");

            // The logged-in user is sent as ekey together with the page and channel keys.
            formBuilder.add("ekey", loggedInUserId);

            FormBody formBody = formBuilder.build();

            Log.d("@PageExpiration", channelPage.getFbID() + "#" + channelPage.getChannelFBID() + "#Q:" +
                    channelPage.getQueueExpirationIn() + "#A:" + channelPage.getActiveExpirationIn() + "#IA:" +
                    channelPage.getInActiveExpirationIn() + "#C" + channelPage.getClosedExpirationIn());

            Request request = new Request.Builder().url("https://www.service-host.example/page/exptimeupdate").post(formBody).build();

            // OkHttp runs enqueue callbacks on a background thread, so all dialog, toast and DAO
            // work below is posted with runOnUiThread.
            OKHttpSingleTon.getInstance(mContext).getOkHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    ChannelPageEdit.this.runOnUiThread(new Runnable(){
                        @Override
                        public void run(){
                            hideProgressDialog();
                            Toast.makeText(mContext, "Update page error!!!", Toast.LENGTH_SHORT).show();
                        }
                    });

                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // An HTTP error status hides the dialog and then throws, so the body is never
                    // parsed.
                    if ( response != null && !response.isSuccessful() ) {
                        ChannelPageEdit.this.runOnUiThread(new Runnable(){
                            @Override
                            public void run(){
                                hideProgressDialog();
                                Toast.makeText(mContext, "Update page error!!!", Toast.LENGTH_SHORT).show();
                            }
                        });

                        throw new IOException("Error :" + response);
                    }else{
                        try {
                            String channelPageData = response.body().string();

                            JSONObject responseJson = new JSONObject(channelPageData);

                            Log.d("@ChannelPage", responseJson.toString());

                            // The body must be JSON with a "status" field; if the field is
                            // missing, getString throws and the exception is only printed.
                            if(responseJson.getString("status").equalsIgnoreCase("ok")){
                                ChannelPageEdit.this.runOnUiThread(new Runnable(){
                                    @Override
                                    public void run(){
                                        hideProgressDialog();
                                        // The local expiration values are written only after the
                                        // server confirms, so a failed request leaves the local
                                        // data unchanged.
                                        if (channelDAO.updatePageExpiration(channelPage)) {
                                            Toast.makeText(mContext, "Page settings updated!!!", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }

                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            });
        }catch (Exception e){e.printStackTrace();}
    }

}
