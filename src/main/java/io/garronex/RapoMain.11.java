package io.garronex;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import io.garronex.dao.RapoChannelDAO;
import io.garronex.model.ChannelPage;
import io.garronex.model.RapoChannel;
import io.garronex.model.RapoChannelPage;
import io.garronex.model.RapoChat;
import io.garronex.model.RapoChatUser;
import io.garronex.util.AsyncTaskManager;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONObject;

/**
 * Main screen activity. It receives events from the business and personal fragments and from the
 * chat queue, call queue, invite and notification dialogs.
 */
public class RapoMain extends BaseAppCompatActivity implements RapoMainBusinessFragment.BusinessFragmentEventListener,
        RapoMainPersonalFragment.PersonalFragmentEventListener,
        RapoChatQueueDialogFragment.ChatQueueHandler,
        RapoCallQueueDialogFragment.CallQueueHandler,
        RapoPersonalInviteDialogFragment.PersonalInviteHandler,
        RapoNotificationsDialogFragment.NotificationHandler {

    private Context mContext;
    private String loggedInUserId;
    private FirebaseFunctions mFunctions;
    private Dialog newPageDialog;
    /**
     * Set by checkPageUniqueName and read by the create button, so a page can be created only
     * after the current name passed a check.
     */
    private boolean isPageUniqueTestDone = false;
    private static boolean isChannelPageUniqueTouched;
    private static Timer channelPageUniqueTimer;


    /**
     * Maps one Firestore conversation into a RapoChat and its users, then upserts them through
     * dao. Null convData does nothing. Keys read with toString() without a null check are
     * required; if one is missing, the exception is caught and the conversation is stored only up
     * to that point. device, isOpen, logo, rt and uc are optional.
     */
    private void addChatData(RapoChannel rapoChannel, RapoChannelPage page, RapoChannelDAO dao, String convKey, Map<String, Object> convData, QueryDocumentSnapshot snapshot) {
        try{
            if(convData != null){
                Log.d("@RapoMainDebug", convKey+"##"+convData.get("title"));
                RapoChat rc = new RapoChat();
                rc.setType(3);
                rc.setChannelColor(rapoChannel.getColorCode());
                rc.setPageColor(page.getColorCode());
                rc.setChatKey(convKey);
                rc.setChKey(rapoChannel.getKey());
                rc.setChId(rapoChannel.getId());
                rc.setChanneTitle(rapoChannel.getTitle());
                rc.setAccessType(convData.get("access_type").toString());
                rc.setBrowser(convData.get("browser").toString());
                rc.setBrowser_version(convData.get("browser_version").toString());
                // Replaces the key set from rapoChannel.getKey() above. The stored chat ends up
                // with the document's channel_id.
                rc.setChKey(convData.get("channel_id").toString());
                rc.setColorCode(convData.get("color_code").toString());
                rc.setCountry(convData.get("country").toString());
                rc.setCrBy(convData.get("cr_by").toString());
                rc.setCrDate(Long.parseLong(convData.get("cr_date").toString()));
                rc.setCrName(convData.get("cr_name").toString());
                rc.setDevice(convData.get("device") == null ? "" : convData.get("device").toString());
                rc.setFrom(convData.get("from").toString());
                rc.setLastMsgId(convData.get("last_msg_id").toString());
                // Accepts either a Firestore Date or a raw Long. Any other type leaves the last
                // update date unset.
                if (convData.get("last_update_date") instanceof Date) {
                    rc.setLastUpdateDate(((Date) convData.get("last_update_date")).getTime());
                } else if (convData.get("last_update_date") instanceof Long) {
                    rc.setLastUpdateDate(Long.parseLong(convData.get("last_update_date").toString()));
                }
                rc.setOs(convData.get("os").toString());
                rc.setOsVersion(convData.get("os_version").toString());
                rc.setPageTitle(convData.get("page_title").toString());
                rc.setPageKey(convData.get("pagekey").toString());
                rc.setPageId(page.getId());
                rc.setReferralUrl(convData.get("refferal_url").toString());
                rc.setRegion(convData.get("region").toString());
                rc.setStatus(Integer.parseInt(convData.get("status").toString()));
                rc.setTitle(convData.get("title").toString());
                Log.d("@LeaveChatDebug", "Calling from RapoMain:3434");
                long convID = dao.addOrUpdatePageConversation(rc);

                // Users are stored only when the conversation upsert returned a positive id,
                // because each user row carries that id as chatId.
                if(convID > 0){
                    rc.setId(convID);
                    Log.d("@RapoMainDebug", "Chat saved in database!!!"+rc.getId()+"#"+rc.getChatKey());
                    HashMap conversationUserMap = (HashMap) convData.get("users");
                    if(conversationUserMap != null)  {
                        Set set = conversationUserMap.entrySet();
                        Iterator iterator = set.iterator();
                        while (iterator.hasNext()){
                            Map.Entry mentry = (Map.Entry)iterator.next();
                            String userKey = (String)mentry.getKey();
                            HashMap valueMap = (HashMap)mentry.getValue();
                            // Users whose value is null are skipped. color_code, user_cat,
                            // user_name and user_type must be present, or processing stops at this
                            // user.
                            if(valueMap != null) {
                                RapoChatUser dbUser = dao.getConversationUser(userKey);
                                RapoChatUser cUser = new RapoChatUser();
                                cUser.setUserKey(userKey);
                                cUser.setChatKey(convKey);
                                cUser.setChatId(convID);
                                cUser.setColorCode(valueMap.get("color_code").toString());
                                if(valueMap.containsKey("isOpen")) cUser.setIsOpen(Integer.parseInt(valueMap.get("isOpen").toString()));
                                if(valueMap.containsKey("logo") && valueMap.get("logo").toString().length() > 0) {
                                    cUser.setThumbURL(valueMap.get("logo").toString());
                                }
                                // Keeps a thumbnail already stored for this user so the upsert
                                // does not replace it with null. A download starts below only when
                                // no thumbnail is cached and a logo URL exists.
                                if(dbUser != null && dbUser.getThumbnail() != null){
                                    cUser.setThumbnail(dbUser.getThumbnail());
                                }
                                if (valueMap.containsKey("rt")) {
                                    Log.d("@RapoMainDebug", "######HAS RT :"+valueMap.get("rt").toString()+"#"+cUser.getUserKey());
                                    // The value is read from the snapshot by field path instead of
                                    // from valueMap, so it comes back as a Firestore Timestamp and
                                    // is converted to epoch millis. For example, userKey "u1"
                                    // gives the path "users.u1.rt".
                                    cUser.setRt(snapshot.getTimestamp("users."+userKey+".rt").toDate().getTime());
                                }
                                if (valueMap.containsKey("uc")) {
                                    cUser.setUc(Integer.parseInt(valueMap.get("uc").toString()));
                                }
                                cUser.setUserCategory(valueMap.get("user_cat").toString());
                                cUser.setUserName(valueMap.get("user_name").toString());
                                cUser.setUserType(Integer.parseInt(valueMap.get("user_type").toString()));
                                Log.d("@ChatUserDebug", "#RapoMain:3674 :"+cUser.getUserKey()+"#"+cUser.getRt()+"#"+cUser.getLt());
                                long convUserID = dao.addOrUpdateConversationUser(cUser);
                                if(convUserID > 0){
                                    cUser.setId(convUserID);
                                    Log.d("@RapoMainDebug", "Chat user saved!!!"+cUser.getId()+"##"+cUser.getUserKey()+"@"+cUser.getRt());
                                    rc.getRapoChatUserList().add(cUser);
                                    if (cUser.getThumbnail() == null &&
                                            cUser.getThumbURL() != null) {
                                        AsyncTaskManager.downloadConversationUserThumbnail(getApplicationContext(), cUser, dao);
                                    }
                                    openChat(page, rc);
                                }
                            }
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Opens RapoChatActivity for the chat and passes its users as a JSON object keyed by user key.
     */
    private void openChat(RapoChannelPage page, RapoChat chat){
        try{
            Intent chatIntent = new Intent(mContext, RapoChatActivity.class);
            chatIntent.putExtra("channel_key", page.getChKey());
            chatIntent.putExtra("page_key", page.getKey());
            // An empty conv_key is sent when there is no chat.
            chatIntent.putExtra("conv_key", chat != null ? chat.getChatKey() : "");
            chatIntent.putExtra("from", "business");
            StringBuffer userNames = new StringBuffer();
            JSONObject jsonData = new JSONObject();
            for(RapoChatUser chatUser : chat.getRapoChatUserList()){
                JSONObject jsonUserObject = new JSONObject();
                jsonUserObject.put("color_code", chatUser.getColorCode());
                jsonUserObject.put("isOpen", chatUser.getIsOpen());
                jsonUserObject.put("logo", chatUser.getThumbURL() != null ? chatUser.getThumbURL() : "");
                jsonUserObject.put("uc", chatUser.getUc());
                jsonUserObject.put("user_cat", chatUser.getUserCategory());
                jsonUserObject.put("user_name", chatUser.getUserName());
                jsonUserObject.put("user_type", chatUser.getUserType());
                jsonData.put(chatUser.getUserKey(), jsonUserObject);
                // Every user, including the logged-in one, goes into chat_users. The logged-in
                // user is left out of the display names.
                if(!chatUser.getUserKey().equals(loggedInUserId)){
                    userNames.append(chatUser.getUserName()+",");
                }
            }
            chatIntent.putExtra("chat_users", jsonData.toString());
            // Removes the trailing comma. For example, "Ann,Bob," becomes "Ann,Bob". If no other
            // users are present, an empty string is sent.
            chatIntent.putExtra("chat_user_names",
                    userNames.length() > 0 ?
                    userNames.substring(0, userNames.length() -1) : ""); //Eliminating last comma
            startActivity(chatIntent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void showUserChannelPageDetails(RapoChannelPage page) {
        Intent editPageIntent = new Intent(mContext, UserChannelPageEdit.class);
        editPageIntent.putExtra("page_id", page.getKey());
        editPageIntent.putExtra("channel_id", page.getChKey());
        mContext.startActivity(editPageIntent);
    }

    @Override
    public void addChannelPage(RapoChannel channel) {
        final Timer[] channelPageUniqueTimer = new Timer[1];
        final CharSequence[] options = {"Take Photo", "Choose from Gallery", "Cancel"};
        // Starts true so the prefilled default name is checked without a touch. One-element arrays
        // let the anonymous listeners below change these locals.
        final boolean[] isChannelPageUniqueTouched = {true};
        final View view = this.getLayoutInflater().inflate(R.layout.channel_page_new, null);
        ProgressBar pageProgressbar = (ProgressBar) view.findViewById(R.id.pageProgressbar);
        ProgressBar progressChannelPageUnique = (ProgressBar) view.findViewById(R.id.progressChannelPageUnique);
        EditText txtChannelPageUniqueName = (EditText) view.findViewById(R.id.txtChannelPageUniqueName);
        ImageView imgPageUniqueNameComplete = view.findViewById(R.id.imgPageUniqueNameComplete);
        EditText txtChannelPageTitle = (EditText) view.findViewById(R.id.txtChannelPageTitle);
        ImageView imgClosePageNewPopup = view.findViewById(R.id.imgClosePageNewPopup);
        Button btnCreateChannelPage = (Button) view.findViewById(R.id.btnCreateChannelPage);
        TextView labelPageDomain = view.findViewById(R.id.labelPageDomain);
        ProgressBar progressChannelPageCreate = (ProgressBar) view.findViewById(R.id.progressChannelPageCreate);
        String pageDomain = "https://"+channel.getUniqueName().toLowerCase()+".pagehost.example/";
        SpannableString styledPageDomain = new SpannableString(pageDomain);
        // Highlight the channel's unique name after "https://"
        styledPageDomain.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.clr_domain)), 8,
                (channel.getUniqueName().length() + 8), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        labelPageDomain.setText(styledPageDomain);
        String defaultPageName = getDefaultPageUniqueName(channel);
        final boolean pageUniqueChanged[] = {false};
        final long pageUniqueTimerDelayDefault[] = {0};
        long pageUniqueTimerDelay[] = {0};
        Button btnCancelChannelPage = view.findViewById(R.id.btnCancelChannelPage);

        txtChannelPageTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Titles longer than 2 characters are turned into a unique name: trimmed, spaces
                // become hyphens, lowercased. For example, "My Shop" becomes "my-shop". An empty
                // title clears the name. A 1 to 2 character title leaves it unchanged.
                if(s.toString().length() > 2){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            txtChannelPageUniqueName.setText(txtChannelPageTitle.getText().toString().trim().replace(" ", "-").toLowerCase());
                            // Posted so the cursor moves to the end after setText has finished
                            // updating the field.
                            txtChannelPageUniqueName.post(new Runnable() {
                                @Override
                                public void run() {
                                    txtChannelPageUniqueName.setSelection(txtChannelPageUniqueName.length());
                                }
                            });
                        }
                    });
                }

                if(s.toString().length() == 0 ){
                    txtChannelPageUniqueName.setText("");
                }
            }
        });

        txtChannelPageUniqueName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isChannelPageUniqueTouched[0] = true;
                return false;
            }
        });

        txtChannelPageUniqueName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Names of 2 characters or fewer never start a check, and both indicators are
                // hidden.
                if (isChannelPageUniqueTouched[0] && s.toString().length() > 2) {
                    // Debounce the availability check while the user is typing
                    if (channelPageUniqueTimer[0] != null) {
                        channelPageUniqueTimer[0].cancel();
                    }
                    channelPageUniqueTimer[0] = new Timer();
                    channelPageUniqueTimer[0].schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Runs on the Timer's own thread, not the UI thread. This is why
                            // checkPageUniqueName posts every view change through runOnUiThread.
                            if (s.toString().length() > 2 && pageUniqueChanged[0]) {
                                checkPageUniqueName(s.toString(), view, channel);
                                // Only the first check runs with no delay. Once a check has run,
                                // later edits wait 2000 ms. The delay is read when a task is
                                // scheduled, so this change only affects timers created after it.
                                pageUniqueTimerDelay[0] = 2000;
                            }
                        }
                    }, pageUniqueTimerDelay[0]);
                } else {
                    progressChannelPageUnique.setVisibility(View.GONE);
                    imgPageUniqueNameComplete.setVisibility(View.GONE);
                }
            }
        });

        // getDefaultPageUniqueName must return a non-empty string, because substring(0, 1) throws
        // on an empty one. The first letter is upper-cased for the title only; the unique name
        // keeps the default as is.
        txtChannelPageTitle.setText(defaultPageName.substring(0, 1).toUpperCase() + defaultPageName.substring(1));
        // Set only after the title is filled in. Filling the title also fills the unique name
        // through the title watcher while this flag is still false, so that pass starts no check.
        // The next line sets the name again, which cancels the earlier timer and schedules the
        // first real check.
        pageUniqueChanged[0] = true;
        txtChannelPageUniqueName.setText(defaultPageName);

        btnCreateChannelPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChannelPage page = new ChannelPage();
                // Checks run in this order: title, then unique name, then a completed availability
                // check. isPageUniqueTestDone is true only after a check found the name free, and
                // it is reset as soon as a new check starts.
                if(txtChannelPageTitle.getText().toString().equals("")){
                    Toast.makeText(mContext, "Please enter page title", Toast.LENGTH_SHORT).show();
                    txtChannelPageTitle.requestFocus();
                }else{
                    if(page.getId() == 0 && txtChannelPageUniqueName.getText().toString().equals("")){
                        Toast.makeText(mContext, "Please enter page unique name", Toast.LENGTH_SHORT).show();
                        txtChannelPageUniqueName.requestFocus();
                    }else if(page.getId() == 0 &&  !isPageUniqueTestDone){
                        Toast.makeText(mContext, "Page name availability not verified!!!", Toast.LENGTH_SHORT).show();
                        txtChannelPageUniqueName.requestFocus();
                    }else{
                        pageProgressbar.setVisibility(View.VISIBLE);
                        progressChannelPageCreate.setVisibility(View.VISIBLE);
                        btnCreateChannelPage.setBackgroundResource(R.drawable.bg_btn6);
                        btnCreateChannelPage.setTextColor(ContextCompat.getColor(mContext, R.color.clr_dark_gray));
                        btnCreateChannelPage.setEnabled(false);
                        page.setUniqueName(txtChannelPageUniqueName.getText().toString());
                        page.setTitle(txtChannelPageTitle.getText().toString());
                        page.setDesc("");
                        Log.d("@ChannelPage", "Creating new page request....");
                        Map channelInfo = new HashMap();
                        channelInfo.put("chkey", channel.getKey());
                        channelInfo.put("unique_key", txtChannelPageUniqueName.getText().toString());
                        channelInfo.put("title", txtChannelPageTitle.getText().toString());
                        channelInfo.put("desc", "");
                        channelInfo.put("logo_url", "");
                        // Calls the createPage callable function with the channel key, unique name
                        // and title. desc and logo_url are sent empty.
                        mFunctions.getHttpsCallable("createPage").call(channelInfo)
                                .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                                    @Override
                                    public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                                        try {
                                            if (task.isSuccessful()) {
                                                Map resultObject = (HashMap) task.getResult().getData();
                                                Log.d("@FuncDebug", String.valueOf(resultObject));
                                                // The dialog closes only on a status of "ok",
                                                // compared case-insensitively.
                                                if(resultObject != null && resultObject.get("status").toString().equalsIgnoreCase("ok")) {
                                                    pageProgressbar.setVisibility(View.GONE);
                                                    progressChannelPageCreate.setVisibility(View.GONE);
                                                    Toast.makeText(mContext, "Page created successfully!", Toast.LENGTH_SHORT).show();
                                                    if(newPageDialog != null){
                                                        newPageDialog.dismiss();
                                                    }
                                                }
                                            } else {
                                                pageProgressbar.setVisibility(View.GONE);
                                                progressChannelPageCreate.setVisibility(View.GONE);
                                                Toast.makeText(mContext, "Request failed! :"+task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                                            }
                                        } catch (Exception e){
                                            pageProgressbar.setVisibility(View.GONE);
                                            progressChannelPageCreate.setVisibility(View.GONE);
                                            Toast.makeText(mContext, "Request failed! :"+e.getMessage(), Toast.LENGTH_SHORT).show();
                                            e.printStackTrace();
                                        }
                                    }
                                });
                    }
                }
            }
        });

        // Not cancelable, so back or an outside tap does not close it. Only the cancel button, the
        // close icon or a successful create dismisses it.
        newPageDialog = new AlertDialog.Builder(mContext)
                .setView(view)
                .setCancelable(false)
                .show();

        btnCancelChannelPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(newPageDialog != null){
                    newPageDialog.dismiss();
                }
            }
        });

        imgClosePageNewPopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(newPageDialog != null){
                    newPageDialog.dismiss();
                }
            }
        });
    }

    /**
     * Checks the name against this channel's page list only, ignoring case. Called from a Timer
     * thread, so every view update is posted to the UI thread. While the check runs, the name
     * field and the create button are disabled; both results re-enable the field.
     */
    private boolean checkPageUniqueName(String pageUniqueName, View view, RapoChannel channel) {
        boolean isUsed = false;
        try{
            // Cleared first, so a create click made while a check is still running is refused.
            isPageUniqueTestDone = false;
            final ProgressBar progressChannelPageUnique = (ProgressBar) view.findViewById(R.id.progressChannelPageUnique);
            final EditText txtChannelPageUniqueName = (EditText) view.findViewById(R.id.txtChannelPageUniqueName);
            final ImageView imgPageUniqueNameComplete = view.findViewById(R.id.imgPageUniqueNameComplete);
            final Button btnCreateChannelPage = (Button) view.findViewById(R.id.btnCreateChannelPage);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressChannelPageUnique.setVisibility(View.VISIBLE);
                    txtChannelPageUniqueName.setEnabled(false);
                    imgPageUniqueNameComplete.setVisibility(View.GONE);
                    btnCreateChannelPage.setEnabled(false);
                    btnCreateChannelPage.setTextColor(ContextCompat.getColor(mContext, R.color.clr_dark_gray));
                    btnCreateChannelPage.setBackgroundResource(R.drawable.bg_btn6);
                }
            });
            Log.d("@FunDebug","Page:"+pageUniqueName+"#"+channel);
            for(RapoChannelPage page : channel.getPageList()){
                if(page.getUniqueName().toLowerCase().equalsIgnoreCase(pageUniqueName.toLowerCase())){
                    isUsed = true;
                    break;
                }
            }
            if(isUsed){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(RapoMain.this, "Page name already exist for this channel", Toast.LENGTH_SHORT).show();
                        isPageUniqueTestDone = false;
                        progressChannelPageUnique.setVisibility(View.GONE);
                        txtChannelPageUniqueName.setEnabled(true);
                        imgPageUniqueNameComplete.setImageResource(R.drawable.ic_invalid);
                        imgPageUniqueNameComplete.setVisibility(View.VISIBLE);
                        btnCreateChannelPage.setEnabled(false);
                        btnCreateChannelPage.setTextColor(ContextCompat.getColor(mContext, R.color.clr_dark_gray));
                        btnCreateChannelPage.setBackgroundResource(R.drawable.bg_btn6);
                    }
                });
            }else{
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imgPageUniqueNameComplete.setImageResource(R.drawable.ic_tick_complete_green);
                        imgPageUniqueNameComplete.setVisibility(View.VISIBLE);
                        isPageUniqueTestDone = true;
                        progressChannelPageUnique.setVisibility(View.GONE);
                        txtChannelPageUniqueName.setEnabled(true);
                        btnCreateChannelPage.setBackgroundResource(R.drawable.bg_btn2);
                        btnCreateChannelPage.setTextColor(ContextCompat.getColor(RapoMain.this, R.color.colorWhite));
                        btnCreateChannelPage.setEnabled(true);
                    }
                });

            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return isUsed;
    }

}
