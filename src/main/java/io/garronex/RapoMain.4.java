package io.garronex;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import io.garronex.custom.ChannelIconView;
import io.garronex.dao.RapoChannelDAO;
import io.garronex.util.Helper;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RapoMain extends BaseAppCompatActivity implements RapoMainBusinessFragment.BusinessFragmentEventListener,
        RapoMainPersonalFragment.PersonalFragmentEventListener,RapoChatQueueDialogFragment.ChatQueueHandler, RapoCallQueueDialogFragment.CallQueueHandler, RapoPersonalInviteDialogFragment.PersonalInviteHandler,RapoNotificationsDialogFragment.NotificationHandler{

    private RapoChannelDAO channelDAO;
    private Context mContext;
    private FirebaseFunctions mFunctions;
    private FirebaseFirestore firebaseFirestore;
    /**
     * Listeners read this field when they are clicked, so they always act on the most recently
     * created team dialog.
     */
    private Dialog joinDialog = null;

    private ProgressBar progressBarMain;

    private SharedPreferences mSession;
    /**
     * Pattern output uses the device's default locale and time zone.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy HH:mm");
    private String loggedInUserId;

    /**
     * Resolves an invite key through the getInviteData callable and dispatches on the returned
     * type: agent, user, group or circle. Any other type only hides the progress bar and clears
     * the stored link.
     */
    private void joinLinkHandler(final String joinKey){
        try{
            progressBarMain.setVisibility(View.VISIBLE);
            Map<String , String > hm = new HashMap<>();
            hm.put("ikey",joinKey);
            mFunctions
                    .getHttpsCallable("getInviteData")
                    .call(hm)
                    .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                        @Override
                        public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                            try{
                                if (task.isSuccessful()) {
                                    final Map<String, Object> resp;
                                    // Kept final so the Firestore callback for the group type can
                                    // add the conversation fields to this same map before passing
                                    // it to the join dialog.
                                    resp = (HashMap<String, Object>) task.getResult().getData();
                                    Log.d("@JoinLinkDebug",String.valueOf(resp));
                                    progressBarMain.setVisibility(View.GONE);
                                    // A response without a status entry throws here and lands in
                                    // the outer catch, which also clears the stored link.
                                    if(resp != null && resp.get("status").toString().equalsIgnoreCase("ok")){
                                        final String joinType = resp.get("type").toString();
                                        final String joinConKey = resp.containsKey("conkey")? resp.get("conkey").toString():"";

                                        // Cleared as soon as the server answers ok, before any
                                        // branch runs, so every join type starts with no pending
                                        // link stored; commit() writes synchronously before the
                                        // branch continues.
                                        mSession.edit().putString("app_link_url",null).commit();

                                        if(joinType.equalsIgnoreCase("agent")){
                                            showTeamJoinDialog(resp,joinKey);

                                        }else if(joinType.equalsIgnoreCase("user")){
                                            // With a conversation key the user already has a chat
                                            // to open; without one the personal invite dialog is
                                            // shown instead.
                                            if(joinConKey != null && joinConKey.length() > 0){

                                                // The chat screen is opened with every extra
                                                // present; the unused ones are set to empty strings,
                                                // and only conv_key and from carry values.
                                                Intent in = new Intent(RapoMain.this,RapoChatActivity.class);
                                                in.putExtra("channel_key", "");
                                                in.putExtra("page_key", "");
                                                in.putExtra("conv_key", joinConKey);
                                                in.putExtra("new_conv_users", "");
                                                in.putExtra("group_title", "");
                                                in.putExtra("from", "personal");
                                                in.putExtra("email_id", "");
                                                startActivity(in);

                                            }else{
                                                showPersonalJoinDialog(resp,joinKey);
                                            }
                                        }else if(joinType.equalsIgnoreCase("group")){
                                            if(joinConKey != null && joinConKey.length() > 0){
                                                // The local database is checked first; Firestore is
                                                // queried only when the conversation is not stored
                                                // locally, otherwise the chat opens at once.
                                                if(channelDAO.getPageConversationByKey(joinConKey) == null) {
                                                    // Not exist in local database
                                                    Log.d("@JoinLinkDebug","Not exist in local database!!!");
                                                    final String conKey = joinConKey;

                                                    // conKey is the same value as joinConKey; the
                                                    // callback uses it to open the chat once membership
                                                    // is confirmed.
                                                    firebaseFirestore.collection("personal_conversations").document(joinConKey).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                        @Override
                                                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                                            try{
                                                                if(task.isSuccessful()){
                                                                    Map<String, Object> conResponce = task.getResult().getData();
                                                                    // A missing conversation document gives null data,
                                                                    // and then nothing further happens: no chat opens
                                                                    // and no dialog is shown.
                                                                    if(conResponce != null) {
                                                                        Log.d("@JoinLinkDebug",String.valueOf(conResponce));

                                                                        // Conversation colour and creator fields are copied
                                                                        // into the invite response so the group join dialog
                                                                        // can show them with the invite data.
                                                                        resp.put("color_code",conResponce.get("color_code").toString());
                                                                        resp.put("cr_by",conResponce.get("cr_by").toString());
                                                                        resp.put("cr_date",conResponce.get("cr_date").toString());
                                                                        resp.put("cr_name",conResponce.get("cr_name").toString());

                                                                        Map<String , String> hmUsers= (HashMap<String,String>) conResponce.get("users");
                                                                        boolean isExist = false;
                                                                        if (hmUsers != null) {
                                                                            // Entry count minus one, so a users map with 4
                                                                            // entries gives a user_count of 3.
                                                                            resp.put("user_count", new Integer(hmUsers.keySet().size() -1));

                                                                            // Membership is decided by the map keys only; the
                                                                            // values are never read.
                                                                            for (Map.Entry<String, String> entry : hmUsers.entrySet()) {
                                                                                 if(entry.getKey().equals(loggedInUserId)){
                                                                                     isExist = true;
                                                                                     break;
                                                                                 }
                                                                            }
                                                                        }
                                                                        Log.d("@JoinLinkDebug", "IS EXIST :" + isExist);
                                                                        // A member is taken straight to the chat; a
                                                                        // non-member gets the group join dialog with the
                                                                        // enriched response.
                                                                        if(isExist){
                                                                            Intent in = new Intent(RapoMain.this,RapoChatActivity.class);
                                                                            in.putExtra("channel_key", "");
                                                                            in.putExtra("page_key", "");
                                                                            in.putExtra("conv_key", conKey);
                                                                            in.putExtra("new_conv_users", "");
                                                                            in.putExtra("group_title", "");
                                                                            in.putExtra("from", "personal");
                                                                            in.putExtra("email_id", "");
                                                                            startActivity(in);
                                                                        }else{

                                                                            showPersonalGroupJoinDialog(resp,joinKey);
                                                                        }


                                                                    }
                                                                }
                                                            }catch(Exception e){
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    });

                                                } else {

                                                    Intent in = new Intent(RapoMain.this,RapoChatActivity.class);
                                                    in.putExtra("channel_key", "");
                                                    in.putExtra("page_key", "");
                                                    in.putExtra("conv_key", joinConKey);
                                                    in.putExtra("new_conv_users", "");
                                                    in.putExtra("group_title", "");
                                                    in.putExtra("from", "personal");
                                                    in.putExtra("email_id", "");
                                                    startActivity(in);
                                                }

                                            }else{
                                                // goto show join alert
                                                showPersonalGroupJoinDialog(resp,joinKey);
                                            }

                                        }else if(joinType.equalsIgnoreCase("circle")){
                                            // The circle fields are repacked into a Bundle under
                                            // the names joinCircleHandler reads; every field used
                                            // here must be present in the response or the outer
                                            // catch fires.
                                            Bundle circleJoinData = new Bundle();
                                            circleJoinData.putString("circle_key",resp.get("cirkey").toString());
                                            circleJoinData.putString("circle_name",resp.get("cirtitle").toString());
                                            circleJoinData.putString("circle_color",resp.get("cir_color").toString());
                                            // A non-numeric ctype or user_count throws
                                            // NumberFormatException, which the outer catch turns
                                            // into an error toast and a cleared link.
                                            circleJoinData.putInt("circle_type",Integer.parseInt(resp.get("ctype").toString()));
                                            circleJoinData.putString("circle_url","https://" + resp.get("ch_title").toString() + ".channels.example/circle/" + resp.get("cirtitle").toString());
                                            circleJoinData.putString("circle_cr_name",resp.get("cir_cr_name").toString());
                                            circleJoinData.putInt("circle_user_count",Integer.parseInt(resp.get("user_count").toString()));
                                            circleJoinData.putString("circle_ch_name",resp.get("ch_title").toString());

                                            joinCircleHandler(circleJoinData);

                                        }

                                    }else if(resp != null && resp.get("status").toString().equalsIgnoreCase("fail")){
                                        Toast.makeText(mContext,resp.get("msg").toString(),Toast.LENGTH_LONG).show();
                                        mSession.edit().putString("app_link_url",null).commit();

                                    }
                                } else {
                                    Toast.makeText(mContext,"Server Error :" + task.getException().getMessage(),Toast.LENGTH_LONG).show();
                                    mSession.edit().putString("app_link_url",null).commit();
                                }
                            }catch(Exception e){
                                Toast.makeText(mContext,"Error ::" + e.getMessage(),Toast.LENGTH_LONG).show();
                                mSession.edit().putString("app_link_url",null).commit();
                                e.printStackTrace();
                            }
                        }
                    });
        }catch(Exception e){
            e.printStackTrace();
        }


    }

    /**
     * Builds and shows the team invite dialog from a getInviteData response. joinKey is what gets
     * sent to openInviteLink when the user confirms.
     */
    private void showTeamJoinDialog(Map<String, Object> resp, final String joinKey){

        try{
            final ProgressBar joinProgressbar;
            ImageView imgCloseJoinPopup,imgChannelOwner,imgTeamService;
            TextView txtTrackInitLetter,txtChannelName,labelChannelOwner,txtChannelInitDefault,
                    labelJoinTeamName,labelTeamService,labelGroupChatMembers,labelTeamInviteMessage,labelInviteURLExpiresIn,
                    labelTeamPages,labelTeamTournaments,labelTeamCircles,labelGroupServingCountries,labelGroupAccessibility,
                    labelGroupTimeSlots,labelGroupLanguages;
            LinearLayout panelTeamPages,panelTeamTournaments,panelTeamCircles,panelTeamLanguages,panelTeamTimeSlots
                    ,panelTeamVisitors,panelTeamCountries;
            final Button btnJoinTeam,btnCancelJoinTeam;
            ChannelIconView channelLogoView;

            AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
            LayoutInflater layoutInflater = getLayoutInflater();
            View v = layoutInflater.inflate(R.layout.join_team_view, null);
            alert.setView(v);

            joinProgressbar = (ProgressBar)v.findViewById(R.id.joinProgressbar);
            imgCloseJoinPopup = (ImageView)v.findViewById(R.id.imgCloseJoinPopup);
            channelLogoView = (ChannelIconView)v.findViewById(R.id.channelLogoView);
            txtChannelInitDefault = (TextView)v.findViewById(R.id.txtChannelInitDefault);
            imgChannelOwner = (ImageView)v.findViewById(R.id.imgChannelOwner);
            labelChannelOwner = (TextView)v.findViewById(R.id.labelChannelOwner);
            txtChannelName = (TextView)v.findViewById(R.id.txtChannelName);
            txtTrackInitLetter = (TextView)v.findViewById(R.id.txtTrackInitLetter);
            imgTeamService = (ImageView)v.findViewById(R.id.imgTeamService);
            labelJoinTeamName = (TextView)v.findViewById(R.id.labelJoinTeamName);
            labelTeamService = (TextView)v.findViewById(R.id.labelTeamService);
            labelGroupChatMembers = (TextView)v.findViewById(R.id.labelGroupChatMembers);
            panelTeamPages = (LinearLayout)v.findViewById(R.id.panelTeamPages);
            labelTeamPages = (TextView)v.findViewById(R.id.labelTeamPages);
            panelTeamTournaments = (LinearLayout)v.findViewById(R.id.panelTeamTournaments);
            labelTeamTournaments = (TextView)v.findViewById(R.id.labelTeamTournaments);
            panelTeamCircles = (LinearLayout)v.findViewById(R.id.panelTeamCircles);
            labelTeamCircles = (TextView)v.findViewById(R.id.labelTeamCircles);
            panelTeamLanguages = (LinearLayout)v.findViewById(R.id.panelTeamLanguages);
            panelTeamTimeSlots = (LinearLayout)v.findViewById(R.id.panelTeamTimeSlots);
            panelTeamVisitors = (LinearLayout)v.findViewById(R.id.panelTeamVisitors);
            panelTeamCountries = (LinearLayout)v.findViewById(R.id.panelTeamCountries);
            labelGroupServingCountries = (TextView)v.findViewById(R.id.labelGroupServingCountries);
            labelGroupAccessibility = (TextView)v.findViewById(R.id.labelGroupAccessibility);
            labelGroupTimeSlots = (TextView)v.findViewById(R.id.labelGroupTimeSlots);
            labelGroupLanguages = (TextView)v.findViewById(R.id.labelGroupLanguages);

            btnJoinTeam = (Button)v.findViewById(R.id.btnJoinTeam);
            btnCancelJoinTeam = (Button)v.findViewById(R.id.btnCancelJoinTeam);
            labelTeamInviteMessage = (TextView)v.findViewById(R.id.labelTeamInviteMessage);
            labelInviteURLExpiresIn = (TextView)v.findViewById(R.id.labelInviteURLExpiresIn);

            // The dialog is shown before its views are filled. They belong to the same inflated
            // layout, so the values set below appear in the open dialog.
            joinDialog = alert.create();
            joinDialog.show();

            // Only a seven-character value such as "#1A2B3C" is applied to the logo; anything else
            // leaves the view's default colour.
            if((resp.containsKey("ch_color")) && (resp.get("ch_color").toString().length() == 7)){
                channelLogoView.setColorCode(Color.parseColor(resp.get("ch_color").toString()));
            }

            txtChannelInitDefault.setText(Helper.getFirstTwoChars(resp.get("ch_title").toString()));
            txtChannelInitDefault.setVisibility(View.VISIBLE);
            txtChannelInitDefault.invalidate();
            imgChannelOwner.setImageResource(R.drawable.ic_my_businesses);
            labelChannelOwner.setText("OWNED BY: "+resp.get("ch_owner")+"'s");
            SpannableString content = new SpannableString(resp.get("domain").toString());
            // The coloured span covers the text before the first dot, so "shop.channels.example"
            // colours "shop", characters 0 to 4 exclusive.
            String chName = resp.get("domain").toString().split("\\.")[0];
            Log.e("@ChannelDebug","#" + content + "#");
            content.setSpan(new ForegroundColorSpan(Color.parseColor(resp.get("ch_color").toString())), 0, chName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtChannelName.setText(content);
            txtChannelName.setPaintFlags(txtChannelName.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            // A length of at least 7 admits both #RRGGBB and #AARRGGBB forms.
            if((resp.get("team_color") != null) && (resp.get("team_color").toString().length() >= 7)) {
                // SRC mode replaces the background drawable's own colour with the team colour
                // instead of blending with it.
                txtTrackInitLetter.getBackground().setColorFilter(Color.parseColor(resp.get("team_color").toString()), PorterDuff.Mode.SRC);
            }
            labelJoinTeamName.setText(resp.get("team_tile").toString());
            // An absent or empty message falls back to a fixed default text.
            if((resp.containsKey("message")) && (resp.get("message").toString().length() > 0)){
            labelTeamInviteMessage.setText("\""+resp.get("message").toString()+"\"");
            }else{
                labelTeamInviteMessage.setText("\""+"Reach me out on Rapo\"");

            }
            labelGroupChatMembers.setText(resp.get("members").toString());
            // Each optional section is shown only when its key is present. A key that is present
            // but empty still shows its panel with blank text.
            if(resp.containsKey("pages")) {
                labelTeamPages.setText(resp.get("pages").toString());
                panelTeamPages.setVisibility(View.VISIBLE);
            }else{
                panelTeamPages.setVisibility(View.GONE);
            }

            if(resp.containsKey("tournaments")) {
                labelTeamTournaments.setText(resp.get("tournaments").toString());
                panelTeamTournaments.setVisibility(View.VISIBLE);
            }else{
                panelTeamTournaments.setVisibility(View.GONE);
            }

            if(resp.containsKey("circles")) {
                labelTeamCircles.setText(resp.get("circles").toString());
                panelTeamCircles.setVisibility(View.VISIBLE);
            }else{
                panelTeamCircles.setVisibility(View.GONE);
            }

            if(resp.containsKey("countries")) {
                labelGroupServingCountries.setText(resp.get("countries").toString());
                panelTeamCountries.setVisibility(View.VISIBLE);
            }else{
                panelTeamCountries.setVisibility(View.GONE);
            }

            if(resp.containsKey("visitors")) {
                labelGroupAccessibility.setText(resp.get("visitors").toString());
                panelTeamVisitors.setVisibility(View.VISIBLE);
            }else{
                panelTeamVisitors.setVisibility(View.GONE);
            }

            if(resp.containsKey("timeslots")) {
                labelGroupTimeSlots.setText(resp.get("timeslots").toString());
                panelTeamTimeSlots.setVisibility(View.VISIBLE);
            }else{
                panelTeamTimeSlots.setVisibility(View.GONE);
            }

            if(resp.containsKey("languages")) {
                labelGroupLanguages.setText(resp.get("languages").toString());
                panelTeamLanguages.setVisibility(View.VISIBLE);
            }else{
                panelTeamLanguages.setVisibility(View.GONE);
            }

            String serviceName = resp.get("service").toString();
            labelTeamService.setText(serviceName);
            // Services are matched case-insensitively; an unrecognised service keeps the layout's
            // default icon.
            if(serviceName.toLowerCase().equals("chat")){
                imgTeamService.setImageResource(R.drawable.ic_chat_service);
            }else if(serviceName.toLowerCase().equals("call")){
                imgTeamService.setImageResource(R.drawable.ic_call_service);
            }else if(serviceName.toLowerCase().equals("board")){
                imgTeamService.setImageResource(R.drawable.ic_board);
            }else if(serviceName.toLowerCase().equals("sports")){
                imgTeamService.setImageResource(R.drawable.ic_sports);
            }

            // exp_ts is taken as milliseconds since the epoch; zero or a negative value hides the
            // expiry line.
            long expTS = Long.parseLong(resp.get("exp_ts").toString());
            if(expTS > 0){
                labelInviteURLExpiresIn.setText("Link expires in :" + sdf.format(new Date(Long.parseLong(resp.get("exp_ts").toString()))));
                labelInviteURLExpiresIn.setVisibility(View.VISIBLE);
            }else{
                labelInviteURLExpiresIn.setVisibility(View.GONE);
            }

            // When reached from joinLinkHandler, app_link_url was already cleared before this
            // dialog opened, so closing here does not need to clear it again.
            imgCloseJoinPopup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    joinDialog.dismiss();
                }
            });

            // The button stays disabled while the request is in flight, so a second tap cannot
            // send a second join request.
            btnJoinTeam.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        joinProgressbar.setVisibility(View.VISIBLE);
                        btnJoinTeam.setEnabled(false);
                        btnJoinTeam.setBackgroundResource(R.drawable.bg_btn6);
                        final Map<String , String> dataMap = new HashMap<>();
                        dataMap.put("invite",joinKey);
                        Log.d("@JoinDebug",String.valueOf(dataMap));

                        mFunctions
                                .getHttpsCallable("openInviteLink")
                                .call(dataMap)
                                .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                                    @Override
                                    public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                                        try{
                                            if (task.isSuccessful()){
                                                Map<String, String> jsonRes = (HashMap<String,String>) task.getResult().getData();
                                                // On ok the dialog closes and the link is cleared.
                                                // Any other status leaves the dialog open with the
                                                // button re-enabled so the user can try again.
                                                if(jsonRes != null && jsonRes.get("status").toString().equals("ok")) {
                                                    Toast.makeText(mContext, "Team join request submitted successfully. Request in pending...", Toast.LENGTH_SHORT).show();
                                                    joinProgressbar.setVisibility(View.GONE);
                                                    btnJoinTeam.setEnabled(true);
                                                    btnJoinTeam.setBackgroundResource(R.drawable.bg_btn3);
                                                    joinDialog.dismiss();
                                                    mSession.edit().putString("app_link_url",null).commit();

                                                }else{
                                                    Toast.makeText(mContext, "Team join request failed!!!", Toast.LENGTH_SHORT).show();
                                                    joinProgressbar.setVisibility(View.GONE);
                                                    btnJoinTeam.setEnabled(true);
                                                    btnJoinTeam.setBackgroundResource(R.drawable.bg_btn3);
                                                }
                                            }
                                        }catch(Exception e) {
                                            e.printStackTrace();
                                            Toast.makeText(mContext, "Team join request failed!!!" + e.getMessage(), Toast.LENGTH_SHORT).show();
                                            joinProgressbar.setVisibility(View.GONE);
                                            btnJoinTeam.setEnabled(true);
                                            btnJoinTeam.setBackgroundResource(R.drawable.bg_btn3);
                                        }
                                    }
                                });
                    }catch(Exception e){
                        e.printStackTrace();
                        joinProgressbar.setVisibility(View.GONE);
                        btnJoinTeam.setEnabled(true);
                        btnJoinTeam.setBackgroundResource(R.drawable.bg_btn3);
                    }
                }
            });

            // Cancel dismisses the dialog and also clears the stored link.
            btnCancelJoinTeam.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    joinDialog.dismiss();
                    mSession.edit().putString("app_link_url",null).commit();
                }
            });

        }catch(Exception e){
            e.printStackTrace();
        }
    }

}
