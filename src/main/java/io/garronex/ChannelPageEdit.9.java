package io.garronex;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import io.garronex.adapter.PageGroupAddMemberStickyListAdapter;
import io.garronex.adapter.TimeZoneListAdapter;
import io.garronex.model.Channel;
import io.garronex.model.ChannelPage;
import io.garronex.model.PageTeam;
import io.garronex.model.TeamMember;
import io.garronex.model.TeamMemberSearchItem;
import io.garronex.model.TimeZone;
import io.garronex.model.UserAccount;
import io.garronex.util.OKHttpSingleTon;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Activity for editing a channel page: picking time zones, creating or updating page teams through
 * Firebase callables, and deleting teams over HTTP.
 */
public class ChannelPageEdit extends BaseAppCompatActivity {
    public Context mContext;

    private Channel channel;
    private ChannelPage channelPage;
    private FirebaseFunctions mFunctions;
    private String loggedInUserId;
    private UserAccount myAccount;


    private List<TimeZone> timeZones = new ArrayList<>();




    private PageGroupAddMemberStickyListAdapter pageGroupAddMemberStickyListAdapter;

    private TextView txtMemberTimeSlotHourEndTimeZone;
    private TextView txtTeamTimeSlotHourEndTimeZone;

    private  Dialog timeZoneDialog;







    public void addMemberTimeZone(TeamMember teamMember,TextView txtMemberTimeSlotHourEndTimeZone){
        // Kept in a field because the selection arrives later through updateTimeZone, not through
        // this dialog.
        this.txtMemberTimeSlotHourEndTimeZone=txtMemberTimeSlotHourEndTimeZone;
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext,R.style.Dialog90);
        View customLayout = LayoutInflater.from(mContext).inflate(R.layout.add_time_zone, null);
        ImageView imgCloseAddTimeZone = (ImageView) customLayout.findViewById(R.id.imgCloseAddTimeZone);
        EditText txtSearchTimeZone = (EditText) customLayout.findViewById(R.id.txtSearchTimeZone);
        ImageView btnClearSearch = (ImageView) customLayout.findViewById(R.id.btnClearSearch);
        RecyclerView listTimeZones = (RecyclerView) customLayout.findViewById(R.id.listTimeZones);
        listTimeZones.setLayoutManager(new LinearLayoutManager(mContext,LinearLayoutManager.VERTICAL,false));
        // The 2 passed here matches the member branch of updateTimeZone, which writes into the
        // TextView stored above.
        TimeZoneListAdapter timeZoneListAdapter=new TimeZoneListAdapter(mContext,timeZones,"", 2);
        listTimeZones.setAdapter(timeZoneListAdapter);
        builder.setView(customLayout);
        // Held in a field so updateTimeZone can close it. Each call replaces the previous
        // reference.
        timeZoneDialog = builder.show();
        imgCloseAddTimeZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                timeZoneDialog.dismiss();
            }
        });
        btnClearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                txtSearchTimeZone.setText("");
                btnClearSearch.setVisibility(View.GONE);
            }
        });

        txtSearchTimeZone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // Case-insensitive substring match on either the display text or the abbreviation.
                // An empty query matches every zone, because contains("") is true. A fresh adapter
                // is built per keystroke and receives the query text.
                List<TimeZone> filteredTimeZone = new ArrayList<>();
                for (TimeZone timeZone : timeZones) {
                    if(timeZone.getTimeZoneText().toLowerCase().contains(s.toString().toLowerCase())
                        ||  timeZone.getTimeZoneAbbr().toLowerCase().contains(s.toString().toLowerCase())) {
                        filteredTimeZone.add(timeZone);
                    }
                }
                TimeZoneListAdapter timeZoneListAdapter = new TimeZoneListAdapter(mContext,filteredTimeZone,s.toString(),2);
                listTimeZones.setAdapter(timeZoneListAdapter);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


    }

    /**
     * Called with the chosen zone. Failures are only logged, never shown to the user.
     */
    public void updateTimeZone(TimeZone timeZone, int timeType){
        try{
            // timeType 1 writes the team field and 2 writes the member field. Any other value only
            // closes the picker.
            if(timeType == 1){//team
                txtTeamTimeSlotHourEndTimeZone.setText(timeZone.getTimeZoneText());

            }else if(timeType== 2){ //member
                txtMemberTimeSlotHourEndTimeZone.setText(timeZone.getTimeZoneText());

            }
            if(timeZoneDialog!=null && timeZoneDialog.isShowing()){
                timeZoneDialog.dismiss();
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Shows the create or edit dialog for a team. Search results and selection come from the
     * shared adapter field that getGroupMembersBySearch fills.
     */
    public void addOrUpdateGroup( final PageTeam pageTeam){
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext,R.style.Dialog90);
        View customLayout = LayoutInflater.from(mContext).inflate(R.layout.channel_new_group, null);
        TextView txtChannelNewGroupPopupTitle=(TextView) customLayout.findViewById(R.id.txtChannelNewGroupPopupTitle);
        EditText txtChannelGroupName = (EditText) customLayout.findViewById(R.id.txtChannelGroupName);
        ImageView btnDeleteChannelGroup = (ImageView) customLayout.findViewById(R.id.btnDeleteChannelGroup);
        ImageView imgCloseChannelNewGroupPopup = (ImageView) customLayout.findViewById(R.id.imgCloseChannelNewGroupPopup);
        ImageView btnUpdateChannelGroup = (ImageView) customLayout.findViewById(R.id.btnUpdateChannelGroup);
        EditText txtSearchGroupMember = (EditText) customLayout.findViewById(R.id.txtSearchGroupMember);
        ImageView btnClearSearch = (ImageView) customLayout.findViewById(R.id.btnClearSearch);

        final StickyListHeadersListView listAvailGroupMembers=(StickyListHeadersListView) customLayout.findViewById(R.id.listAvailGroupMembers);



        List<TeamMemberSearchItem> selGroupMemberList=new ArrayList<>();
        // An id of 0 marks a team that does not exist yet. The logged-in user is added as its
        // admin with role 0 unless contains() already finds an equal TeamMember. The list belongs
        // to the caller's pageTeam, so the added admin stays there after the dialog closes.
        if(pageTeam.getId()==0){
            TeamMember groupAdmin=new TeamMember();
            groupAdmin.setRapoId(loggedInUserId);
            groupAdmin.setName(myAccount.getUserName());
            groupAdmin.setLogo(myAccount.getPhoto());
            groupAdmin.setColorCode(myAccount.getColorCode());
            groupAdmin.setRole(0);
            groupAdmin.setIsChecked(0);
            if(!pageTeam.getTeamMemberList().contains(groupAdmin)){
                pageTeam.getTeamMemberList().add(groupAdmin);
            }
            txtChannelNewGroupPopupTitle.setText("New Team");
        }else{
            txtChannelNewGroupPopupTitle.setText("Edit Team");
        }

        // This needs at least one member: a new team always has the admin, but an existing team
        // with an empty list throws here before the dialog is built.
        Log.d("@TeamDebug","Color Code:"+pageTeam.getTeamMemberList().get(0).getColorCode());

        // Existing members are wrapped as item type 1 with ids counting from 1, for example three
        // members get ids 1, 2 and 3. Item type 2 is used for contacts when the payload is built.
        if(pageTeam.getTeamMemberList().size()>0){
            txtChannelGroupName.setText(pageTeam.getTeamTitle());
            int i=1;
            for(TeamMember groupMember:pageTeam.getTeamMemberList()){
                TeamMemberSearchItem tmSerchItem=new TeamMemberSearchItem();
                tmSerchItem.setId(i);
                tmSerchItem.setItemType(1);
                tmSerchItem.setuId(groupMember.getRapoId());
                tmSerchItem.setType(0);
                tmSerchItem.setGroupMember(groupMember);
                tmSerchItem.setRole(groupMember.getRole());
                selGroupMemberList.add(tmSerchItem);
                i++;
            }
        }

        Log.d("@PageGroup","Sel member size:"+selGroupMemberList.size());
        // The initial load uses an empty query, so the list starts with the unfiltered results
        // next to the current members.
        getGroupMembersBySearch("", pageTeam,selGroupMemberList,listAvailGroupMembers,customLayout);


        builder.setView(customLayout);

        txtSearchGroupMember.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every change reruns the member search with the full current text.
                if(s!=null){
                    getGroupMembersBySearch(s.toString(), pageTeam,selGroupMemberList,listAvailGroupMembers,customLayout);

                    // The clear button is shown only while the query is non-empty. Clearing sets
                    // the text to "", which runs this watcher again and hides it.
                    if(s.toString().length()>0){
                        btnClearSearch.setVisibility(View.VISIBLE);
                    }else{
                        btnClearSearch.setVisibility(View.GONE);
                    }
                }
            }
        });

        btnClearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                txtSearchGroupMember.setText("");
            }
        });

        builder.setView(customLayout);
        final Dialog groupDialog = builder.create();

        txtChannelGroupName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // This watcher is attached after the name was prefilled, so only a user edit
                // reveals the update button, not the initial setText.
                btnUpdateChannelGroup.setVisibility(View.VISIBLE);

            }
        });

         btnUpdateChannelGroup.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 List<String> selMemberList=new ArrayList<>();
                 // The payload is built from what the adapter currently has selected. The title
                 // check and the empty check below run before any network call.
                 List<TeamMemberSearchItem> teamMemberList=pageGroupAddMemberStickyListAdapter.getSelectedGroupMembers();

                 if(txtChannelGroupName.getText().toString().length()==0){
                     Toast.makeText(mContext,"Please enter team title!!!",Toast.LENGTH_SHORT).show();
                     txtChannelGroupName.requestFocus();
                 }else if(selGroupMemberList.size()==0){
                     Toast.makeText(mContext,"Please select team members !!!",Toast.LENGTH_SHORT).show();
                 }else{
                     try{
                         // New versus existing is decided here by a null Firebase key, not by the
                         // id of 0 that chose the title and added the admin above.
                         if(pageTeam.getTeamFBID()==null){  //New Group

                             JSONObject objTeamData=new JSONObject();
                             objTeamData.put("name",txtChannelGroupName.getText().toString());
                             objTeamData.put("cr_by",loggedInUserId);
                             objTeamData.put("cr_date","");
                             objTeamData.put("is_default",0);

                             JSONObject objTeamMembers=new JSONObject();
                             for(TeamMemberSearchItem teamMemberSearchItem:teamMemberList){
                                 JSONObject objTeamMember=new JSONObject();
                                 JSONArray objMemberServicesJSON=new JSONArray();

                                 JSONObject objMemberSubServiceChat=new JSONObject();
                                 objMemberSubServiceChat.put("type",1);
                                 // Services carry only two roles: role 0 stays 0 and every other
                                 // member role is sent as 1, while the member entry itself keeps
                                 // the full role value.
                                 objMemberSubServiceChat.put("role", teamMemberSearchItem.getRole()==0?0:1);
                                 objMemberSubServiceChat.put("mute",0);
                                 objMemberServicesJSON.put(objMemberSubServiceChat);

                                 JSONObject objMemberSubServiceAudioCall=new JSONObject();
                                 objMemberSubServiceAudioCall.put("type",2);
                                 objMemberSubServiceAudioCall.put("role", teamMemberSearchItem.getRole()==0?0:1);
                                 objMemberSubServiceAudioCall.put("mute",0);
                                 objMemberServicesJSON.put(objMemberSubServiceAudioCall);

                                 JSONObject objMemberSubServiceVideoCall=new JSONObject();
                                 objMemberSubServiceVideoCall.put("type",3);
                                 objMemberSubServiceVideoCall.put("role", teamMemberSearchItem.getRole()==0?0:1);
                                 objMemberSubServiceVideoCall.put("mute",0);
                                 objMemberServicesJSON.put(objMemberSubServiceVideoCall);


                                 // Item type 1 reads from the stored team member with no phone
                                 // number. Item type 2 reads from a contact and uses its user id
                                 // as the key. Null logo and phone values are sent as empty
                                 // strings.
                                 if(teamMemberSearchItem.getItemType()==1){
                                     objTeamMember.put("name",teamMemberSearchItem.getGroupMember().getName());
                                     objTeamMember.put("logo_url",teamMemberSearchItem.getGroupMember().getLogoUrl()!=null?teamMemberSearchItem.getGroupMember().getLogoUrl():"");
                                     objTeamMember.put("role",teamMemberSearchItem.getRole());
                                     objTeamMember.put("color_code",teamMemberSearchItem.getGroupMember().getColorCode());
                                     objTeamMember.put("mobile_no","");
                                     objTeamMember.put("services",objMemberServicesJSON);
                                     Log.d("@TeamDebug","Color Code Member:"+teamMemberSearchItem.getGroupMember().getColorCode());
                                     // Members are keyed by user id, so two selected items with
                                     // the same id collapse into one entry and the later one wins.
                                     objTeamMembers.put(teamMemberSearchItem.getGroupMember().getRapoId(),objTeamMember);
                                 }else if(teamMemberSearchItem.getItemType()==2){
                                     objTeamMember.put("name",teamMemberSearchItem.getContact().getDispName());
                                     objTeamMember.put("logo_url",teamMemberSearchItem.getContact().getThumbUrl()!=null?teamMemberSearchItem.getContact().getThumbUrl():"");
                                     objTeamMember.put("role",teamMemberSearchItem.getRole());
                                     objTeamMember.put("color_code",teamMemberSearchItem.getContact().getColorCode());
                                     objTeamMember.put("mobile_no",teamMemberSearchItem.getContact().getMobileNo()!=null?teamMemberSearchItem.getContact().getMobileNo():"");
                                     objTeamMember.put("services",objMemberServicesJSON);
                                     Log.d("@TeamDebug","Color Code Contact:"+teamMemberSearchItem.getContact().getColorCode());
                                     objTeamMembers.put(teamMemberSearchItem.getContact().getRapoUserId(),objTeamMember);
                                 }

                             }

                             objTeamData.put("members",objTeamMembers);

                             JSONObject objMemberLoc=new JSONObject();
                             JSONObject objLocAny=new JSONObject();
                             // New teams start with open defaults, each with rt 2: any country,
                             // any website "*", a Sun 12 AM to Sun 12 AM GMT slot, and any
                             // language.
                             objLocAny.put("loc","Any Country");
                             objLocAny.put("rt",2);
                             objMemberLoc.put("*",objLocAny);
                             objTeamData.put("locations",objMemberLoc);

                             JSONArray objMemberWebsites=new JSONArray();
                             JSONObject objWebSiteUrl=new JSONObject();
                             objWebSiteUrl.put("url","*");
                             objWebSiteUrl.put("rt",2);
                             objMemberWebsites.put(objWebSiteUrl);
                             objTeamData.put("websites",objMemberWebsites);

                             JSONArray objMemberTimeSlots=new JSONArray();
                             JSONObject objTimeSlot=new JSONObject();
                             objTimeSlot.put("fday","Sun");
                             objTimeSlot.put("fhour","12");
                             objTimeSlot.put("fhour_at","AM");
                             objTimeSlot.put("tday","Sun");
                             objTimeSlot.put("thour","12");
                             objTimeSlot.put("thour_at","AM");
                             objTimeSlot.put("time_zone","GMT");
                             objTimeSlot.put("rt",2);
                             objMemberTimeSlots.put(objTimeSlot);
                             objTeamData.put("time_slots",objMemberTimeSlots);

                             JSONObject objMemberLanguages=new JSONObject();
                             JSONObject objLangAny=new JSONObject();
                             objLangAny.put("lan","Any Language");
                             objLangAny.put("rt",2);
                             objMemberLanguages.put("*",objLangAny);
                             objTeamData.put("languages",objMemberLanguages);


                             // chkey and pagekey identify the target channel and page for the
                             // callable.
                             Map<String, Object> objInputData = new HashMap<>();
                             objInputData.put("chkey",channel.getFbId());
                             objInputData.put("pagekey",channelPage.getFbID());
                             // The team data travels as a JSON string, not as a nested map.
                             objInputData.put("teamdata",objTeamData.toString());



                             // Progress is shown only after the whole payload is built, so a
                             // JSONException above never leaves it showing.
                             showProgressDialog("Creating new team...");

                             Log.d("@TeamDebug","#"+objInputData);
                             mFunctions.getHttpsCallable("addTeam")
                                     .call(objInputData)
                                     .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                                         @Override
                                         public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                                             try{
                                                 if (task.isSuccessful()) {
                                                     // The callable result is cast to a map. A result of
                                                     // another type throws and is handled by the catch
                                                     // below.
                                                     Map<String, Object> output = (HashMap<String, Object>) task.getResult().getData();
                                                     Log.d("@TeamDebug",String.valueOf(output));
                                                     if(output!=null){
                                                         // Only an "ok" status hides the progress dialog and
                                                         // closes the team dialog. Any other status, or a
                                                         // null result, leaves both showing. A missing status
                                                         // throws and is handled by the catch below.
                                                         if(output.get("status").toString().equalsIgnoreCase("ok")){
                                                             hideProgressDialog();
                                                             groupDialog.dismiss();
                                                             Toast.makeText(mContext,"Team has created successfully!!!",Toast.LENGTH_SHORT).show();

                                                         }
                                                     }

                                                 } else {
                                                     hideProgressDialog();
                                                     Toast.makeText(mContext,"Error :"+task.getException().getMessage(),Toast.LENGTH_SHORT).show();

                                                 }
                                             }catch (Exception e){
                                                 hideProgressDialog();
                                                 e.printStackTrace();
                                                 Toast.makeText(mContext,"addTeam Error :"+e.getMessage(),Toast.LENGTH_SHORT).show();
                                             }

                                         }
                                     });
                         }else { //Update Group Members

                             // Updates send only member identity fields. Services, locations,
                             // websites, time slots and languages from creation are not resent
                             // here.
                             JSONObject objTeamMembers=new JSONObject();
                             for(TeamMemberSearchItem teamMemberSearchItem:teamMemberList){
                                 JSONObject objTeamMember=new JSONObject();

                                 if(teamMemberSearchItem.getItemType()==1){
                                     objTeamMember.put("name",teamMemberSearchItem.getGroupMember().getName());
                                     objTeamMember.put("logo_url",teamMemberSearchItem.getGroupMember().getLogoUrl()!=null?teamMemberSearchItem.getGroupMember().getLogoUrl():"");
                                     objTeamMember.put("role",teamMemberSearchItem.getRole());
                                     objTeamMember.put("color_code",teamMemberSearchItem.getGroupMember().getColorCode());
                                     objTeamMember.put("mobile_no","");

                                     objTeamMembers.put(teamMemberSearchItem.getGroupMember().getRapoId(),objTeamMember);
                                 }else if(teamMemberSearchItem.getItemType()==2){
                                     objTeamMember.put("name",teamMemberSearchItem.getContact().getDispName());
                                     objTeamMember.put("logo_url",teamMemberSearchItem.getContact().getThumbUrl()!=null?teamMemberSearchItem.getContact().getThumbUrl():"");
                                     objTeamMember.put("role",teamMemberSearchItem.getRole());
                                     objTeamMember.put("color_code",teamMemberSearchItem.getContact().getColorCode());
                                     objTeamMember.put("mobile_no",teamMemberSearchItem.getContact().getMobileNo()!=null?teamMemberSearchItem.getContact().getMobileNo():"");
                                     objTeamMembers.put(teamMemberSearchItem.getContact().getRapoUserId(),objTeamMember);
                                 }
                             }
                             Log.d("@TeamDebug","Members :"+objTeamMembers.toString());
                             Map<String, Object> objInputData = new HashMap<>();
                             objInputData.put("chkey",channel.getFbId());
                             objInputData.put("pagekey",channelPage.getFbID());
                             objInputData.put("team_name",pageTeam.getTeamTitle());
                             // In this branch the team key is never null, so the empty-string
                             // fallback does not apply.
                             objInputData.put("team_key",pageTeam.getTeamFBID()==null?"":pageTeam.getTeamFBID() );
                             // Members are sent as a JSON string, the same way teamdata is sent on
                             // creation.
                             objInputData.put("members",String.valueOf(objTeamMembers.toString()));
                             Log.d("@TeamDebug",String.valueOf(objInputData));

                             showProgressDialog("Updating team members...");
                             mFunctions.getHttpsCallable("updateTeamMembers")
                                     .call(objInputData)
                                     .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                                         @Override
                                         public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                                             try{
                                                 if (task.isSuccessful()) {
                                                     Map<String, Object> output = (HashMap<String, Object>) task.getResult().getData();
                                                     Log.d("@TeamDebug",String.valueOf(output));
                                                     if(output!=null){
                                                         // Same rule as for creation: only "ok" closes the
                                                         // dialog and hides progress. A missing status key
                                                         // goes to the catch.
                                                         if(output.get("status").toString().equalsIgnoreCase("ok")){
                                                             groupDialog.dismiss();
                                                             hideProgressDialog();
                                                             Toast.makeText(mContext,"Team members has updated successfully!!!",Toast.LENGTH_SHORT).show();

                                                         }
                                                     }

                                                 } else {
                                                     hideProgressDialog();
                                                     Toast.makeText(mContext,"Error :"+task.getException().getMessage(),Toast.LENGTH_SHORT).show();
                                                 }
                                             }catch (Exception e){
                                                 hideProgressDialog();
                                                 Toast.makeText(mContext,"Error :"+e.getMessage(),Toast.LENGTH_SHORT).show();
                                                 e.printStackTrace();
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

        imgCloseChannelNewGroupPopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                groupDialog.dismiss();
            }
        });
        groupDialog.show();
    }



    /**
     * Asks for confirmation, then posts channel, page and team keys as a form to the delete
     * endpoint. Nothing happens if the user picks No.
     */
    public void deletePageTeam(PageTeam pageTeam){
        new AlertDialog.Builder(mContext)
                .setTitle("Delete Team")
                .setMessage("Are you sure, do you want to delete this team?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Exceptions thrown while building the request are caught below before the
                        // progress dialog is shown.
                        try {

                            FormBody formBody = new FormBody.Builder()
                                .add("chkey",channel.getFbId())
                                .add("pagekey",channelPage.getFbID())
                                .add("teamkey",pageTeam.getTeamFBID())
                                .build();
                            Log.d("@TeamDebug","Chid:"+channel.getFbId()+" Page ID:"+channelPage.getFbID()+" Team id:"+pageTeam.getTeamFBID());
                            showProgressDialog("Deleting page team...");

                            Request request = new Request.Builder().url("https://www.service.example/page/deleteTeam").post(formBody).build();

                            final okhttp3.Call call = OKHttpSingleTon.getInstance(mContext).getOkHttpClient().newCall(request);
                            // OkHttp runs these callbacks off the main thread, so every progress
                            // and Toast call is posted through runOnUiThread.
                            call.enqueue(new Callback() {
                                 @Override
                                 public void onFailure(okhttp3.Call call, IOException e) {
                                     Log.d("@TeamDebug","Delete got failed!!!");
                                     runOnUiThread(new Runnable() {
                                         @Override
                                         public void run() {
                                             hideProgressDialog();
                                             Toast.makeText(mContext,"Deleting team  got failed!!!",Toast.LENGTH_SHORT).show();

                                         }
                                     });

                                     e.printStackTrace();
                                 }

                                 @Override
                                 public void onResponse(okhttp3.Call call, Response response) throws IOException {
                                     if (response!=null && !response.isSuccessful()) {
                                         Log.d("@TeamDebug","Deleting team got failed!!!");
                                         runOnUiThread(new Runnable() {
                                             @Override
                                             public void run() {
                                                 hideProgressDialog();
                                                 Toast.makeText(mContext,"Deleting team got failed!!!",Toast.LENGTH_SHORT).show();

                                             }
                                         });

                                         // The UI is updated before throwing, and the throw ends
                                         // this callback, so the body of a failed response is
                                         // never parsed.
                                         throw new IOException("ERROR:" + response);
                                     }
                                     try{
                                         // The body can be read only once. Parsing or a missing
                                         // status key falls into the catch below, which leaves the
                                         // progress dialog showing.
                                         JSONObject objJSONRespnse=new JSONObject(response.body().string());
                                         Log.d("@TeamDebug",String.valueOf(objJSONRespnse));
                                         if(objJSONRespnse.getString("status").equalsIgnoreCase("ok")){
                                             runOnUiThread(new Runnable() {
                                                 @Override
                                                 public void run() {
                                                     hideProgressDialog();
                                                     Toast.makeText(mContext,"Team deleted successfully!!!",Toast.LENGTH_SHORT).show();


                                                 }
                                             });

                                         }else{
                                             // On a non-"ok" status the server's "msg" text is
                                             // shown. If msg is absent, only the stack trace is
                                             // printed and no Toast appears.
                                             runOnUiThread(new Runnable() {
                                                 @Override
                                                 public void run() {
                                                     hideProgressDialog();
                                                     try {
                                                         Toast.makeText(mContext,objJSONRespnse.getString("msg"),Toast.LENGTH_SHORT).show();
                                                     } catch (JSONException e) {
                                                         e.printStackTrace();
                                                     }


                                                 }
                                             });

                                         }


                                     }catch (Exception e){
                                         e.printStackTrace();
                                     }

                                 }
                             });


                        }catch (Exception e){
                            e.printStackTrace();
                        }


                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                    }
                }).show();
    }

}
