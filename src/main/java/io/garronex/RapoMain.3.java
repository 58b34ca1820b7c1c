package io.garronex;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import io.garronex.dao.ContactDAO;
import io.garronex.dao.RapoChannelDAO;
import io.garronex.model.Contact;
import io.garronex.model.RapoChat;
import io.garronex.model.RapoChatUser;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class RapoMain extends BaseAppCompatActivity implements
        RapoMainBusinessFragment.BusinessFragmentEventListener, RapoMainPersonalFragment.PersonalFragmentEventListener,
        RapoChatQueueDialogFragment.ChatQueueHandler, RapoCallQueueDialogFragment.CallQueueHandler,
        RapoPersonalInviteDialogFragment.PersonalInviteHandler, RapoNotificationsDialogFragment.NotificationHandler {

    private RapoChannelDAO channelDAO;
    private ContactDAO contactDAO;
    private FirebaseFirestore firebaseFirestore;
    private String loggedInUserId;
    private Context mContext;
    private FirebaseFunctions mFunctions;
    private Dialog joinDialog = null;

    private void joinCircleHandler(Bundle b) {
        try {
            String circle_key = b.getString("circle_key");
            String circle_name = b.getString("circle_name");
            String circle_color = b.getString("circle_color");
            int circle_type = b.getInt("circle_type");
            final String circle_url = b.getString("circle_url");
            String circleCrName = b.getString("circle_cr_name");
            int userCount = b.getInt("circle_user_count");
            final String chUnName = b.getString("circle_ch_name");

            //Customize Join Circle View
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            LayoutInflater inflater = getLayoutInflater();
            View dialogLayout = inflater.inflate(R.layout.join_circle_view, null);

            builder.setView(dialogLayout);

            final ProgressBar joinProgressbar = (ProgressBar) dialogLayout.findViewById(R.id.joinProgressbar);
            final ImageView closeImage = (ImageView) dialogLayout.findViewById(R.id.imgCloseJoinPopup);
            final TextView tvCircleInitLetter = (TextView) dialogLayout.findViewById(R.id.txtCircleInitLetter);
            final ImageView imgCircleType = (ImageView) dialogLayout.findViewById(R.id.imgCircleType);
            final TextView tvCircleName = (TextView) dialogLayout.findViewById(R.id.labelJoinCircleName);
            final TextView tvCircleUrl = (TextView) dialogLayout.findViewById(R.id.labelJoinCircleLink);
            final TextView tvCircleVisitors = (TextView) dialogLayout.findViewById(R.id.labelJoinCircleUsers);
            final Button btnJoinCancel = (Button) dialogLayout.findViewById(R.id.btnCancelJoinCircle);
            final Button btnJoinCircle = (Button) dialogLayout.findViewById(R.id.btnJoinCircle);

            // Color.parseColor needs at least "#RRGGBB", e.g. "#1E88E5" is 7 characters; shorter
            // values keep the default background. A malformed 7+ character value throws, and the
            // outer catch then skips showing the dialog.
            if (circle_color != null && circle_color.length()>=7) {
                tvCircleInitLetter.getBackground().setColorFilter(Color.parseColor(circle_color), PorterDuff.Mode.SRC);
            }
            // Bundle.getInt returns 0 for a missing key, so an absent circle_type shows the public
            // icon.
            if (circle_type==0) {
                imgCircleType.setImageResource(R.drawable.ic_public);
            } else {
                imgCircleType.setImageResource(R.drawable.ic_lock_close);
            }
            tvCircleName.setText(circle_name);
            tvCircleUrl.setText(circle_url);
            tvCircleVisitors.setText(circleCrName+" and "+userCount+" more users available in this circle.");


            // Kept in a field so the close, cancel and result handlers all dismiss this same
            // dialog instance.
            joinDialog = builder.create();
            joinDialog.show();

            closeImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(joinDialog!=null) {
                        joinDialog.dismiss();
                    }
                }
            });
            btnJoinCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(joinDialog!=null) {
                        joinDialog.dismiss();
                    }
                }
            });


            btnJoinCircle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Disabling the button while the call is in flight stops repeated taps
                        // from sending duplicate subscribe requests.
                        joinProgressbar.setVisibility(View.VISIBLE);
                        btnJoinCircle.setBackgroundResource(R.drawable.bg_btn6);
                        btnJoinCircle.setEnabled(false);
                        Map<String, Object> data = new HashMap<>();
                        data.put("cirkey", circle_key);

                        Log.d("@CircleJoinDebug", String.valueOf(data));
                        mFunctions.getHttpsCallable("subscribeCircle").call(data).addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                            @Override
                            public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                                try {
                                    if(task.isSuccessful()) {
                                        joinProgressbar.setVisibility(View.GONE);
                                        btnJoinCircle.setBackgroundResource(R.drawable.bg_btn3);
                                        btnJoinCircle.setEnabled(true);
                                        // The callable is expected to return a map with "status"
                                        // and "msg" entries.
                                        Map<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                                        Log.d("@CircleJoinDebug", "#"+result);
                                        // status is compared case-insensitively, but msg must
                                        // match these exact strings to pick a branch; any other
                                        // msg under "ok" only shows a toast and leaves the dialog
                                        // open.
                                        if(result!=null && result.get("status").toString().equalsIgnoreCase("ok")) {
                                            // A request rather than a membership: the dialog
                                            // closes but nothing is fetched or opened.
                                            if(result.get("msg").toString().equals("circle add user request added")) {
                                                Toast.makeText(mContext, result.get("msg").toString(), Toast.LENGTH_LONG).show();
                                                if(joinDialog!=null) {
                                                    joinDialog.dismiss();
                                                }
                                            } else if(result.get("msg").toString().equals("user added")) {
                                                if(joinDialog!=null) {
                                                    joinDialog.dismiss();
                                                }
                                                // canJoin is false because the user is already a
                                                // member at this point.
                                                downloadAndOpenCircle(circle_key, false, circle_url, circleCrName, chUnName);
                                                Toast.makeText(RapoMain.this, "You have added to circle successfully", Toast.LENGTH_SHORT).show();
                                            } else {
                                                Toast.makeText(mContext, result.get("msg").toString(), Toast.LENGTH_SHORT).show();
                                            }
                                        } else if (result!=null && result.get("status").toString().equalsIgnoreCase("fail")) {
                                            Toast.makeText(mContext, ""+result.get("msg").toString(), Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        joinProgressbar.setVisibility(View.GONE);
                                        btnJoinCircle.setBackgroundResource(R.drawable.bg_btn3);
                                        btnJoinCircle.setEnabled(true);
                                        Toast.makeText(RapoMain.this, "FBError :"+task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (Exception e) {
                                    joinProgressbar.setVisibility(View.GONE);
                                    btnJoinCircle.setBackgroundResource(R.drawable.bg_btn3);
                                    btnJoinCircle.setEnabled(true);
                                    Toast.makeText(RapoMain.this, "Error :"+e.getMessage(), Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (Exception ex) {
                        btnJoinCircle.setBackgroundResource(R.drawable.bg_btn3);
                        btnJoinCircle.setEnabled(true);
                        ex.printStackTrace();
                    }
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the circle document from circle_conversations, stores it and its users in the local
     * database, then opens the chat screen. A failed read does nothing.
     */
    private void downloadAndOpenCircle(String chatKey, final boolean canJoin, final String url, final String chPageName, final String chName) {
        try {
            firebaseFirestore.collection("circle_conversations").document(chatKey).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    try {
                        if (task.isSuccessful()) {
                            Map<String, Object> chatData = task.getResult().getData();
                            RapoChat chat = new RapoChat();
                            chat.setChatKey(chatKey);
                            // Type 5 marks this as a circle conversation, which makes the invite
                            // key below come from circle_invite.
                            chat.setType(5);
                            if (chatData.containsKey("name")) {
                                chat.setTitle(chatData.get("name").toString());
                            }
                            // Optional text fields default to an empty string, so later code reads
                            // "" rather than null.
                            chat.setAccessType(chatData.containsKey("access_type") ? chatData.get("access_type").toString() : "");
                            chat.setBrowser(chatData.containsKey("browser") ? chatData.get("browser").toString() : "");
                            chat.setBrowser_version(chatData.containsKey("browser_version") ? chatData.get("browser_version").toString() : "");
                            chat.setChKey(chatData.containsKey("chkey") ? chatData.get("chkey").toString() : "");
                            chat.setColorCode(chatData.containsKey("color_code") ? chatData.get("color_code").toString() : "");
                            chat.setCountry(chatData.containsKey("country") ? chatData.get("country").toString() : "");
                            chat.setCrBy(chatData.containsKey("cr_by") ? chatData.get("cr_by").toString() : "");
                            // cr_date and cr_name have no containsKey guard, so a document lacking
                            // either throws here; the catch below swallows it, and the circle is
                            // neither saved nor opened.
                            chat.setCrDate(task.getResult().getTimestamp("cr_date").toDate().getTime());
                            chat.setCrName(chatData.get("cr_name").toString());
                            chat.setDevice(chatData.containsKey("device") ? chatData.get("device").toString() : "");
                            chat.setFrom(chatData.containsKey("from") ? chatData.get("from").toString() : "");
                            chat.setLastMsgId(chatData.containsKey("last_msg_id") ? chatData.get("last_msg_id").toString() : "");
                            chat.setLastMsgText(chatData.containsKey("msg") ? chatData.get("msg").toString() : "");
                            // last_update_date may be stored either as a Timestamp or as epoch
                            // milliseconds in a Long; both become milliseconds, and any other type
                            // leaves the date unset.
                            if (chatData.containsKey("last_update_date")) {
                                Log.d("@RapoChatsTS", "#"+chatData.get("last_update_date").getClass().getName());
                                if (chatData.get("last_update_date") instanceof Timestamp) {
                                    chat.setLastUpdateDate(((Timestamp) chatData.get("last_update_date")).toDate().getTime());
                                } else if (chatData.get("last_update_date") instanceof Long) {
                                    chat.setLastUpdateDate(Long.parseLong(chatData.get("last_update_date").toString()));
                                }
                            }
                            Log.d("@RapoChatsTS", "TS:"+chat.getLastUpdateDate());
                            chat.setOs(chatData.containsKey("os") ? chatData.get("os").toString() : "");
                            chat.setOsVersion(chatData.containsKey("os_version") ? chatData.get("os_version").toString() : "");
                            chat.setReferralUrl(chatData.containsKey("refferal_url") ? chatData.get("refferal_url").toString() : "");
                            chat.setRegion(chatData.containsKey("region") ? chatData.get("region").toString() : "");
                            // Numbers go through toString before parsing, so a value stored as a
                            // number or as a digit string both work; missing fields fall back to
                            // the defaults shown (status 1, ctype 0, canjoin 0, howjoin 0,
                            // allpages 1).
                            chat.setStatus(chatData.containsKey("status") ? Integer.parseInt(chatData.get("status").toString()) : 1);
                            if (chat.getType() == 5) {
                                chat.setInviteKey(chatData.containsKey("circle_invite") ? chatData.get("circle_invite").toString() : "");
                            } else {
                                chat.setInviteKey(chatData.containsKey("invite_key") ? chatData.get("invite_key").toString() : "");
                            }
                            chat.setInviteMessage(chatData.containsKey("invite_msg") ? chatData.get("invite_msg").toString() : "");
                            chat.setCirclePageData(chatData.containsKey("pages") ? chatData.get("pages").toString() : "");
                            chat.setCircleType(chatData.containsKey("ctype") ? Integer.parseInt(chatData.get("ctype").toString()) : 0);
                            chat.setWhoJoinCircle(chatData.containsKey("canjoin") ? Integer.parseInt(chatData.get("canjoin").toString()) : 0);
                            chat.setHowJoinCircle(chatData.containsKey("howjoin") ? Integer.parseInt(chatData.get("howjoin").toString()) : 0);
                            chat.setIsAllPages(chatData.containsKey("allpages") ? Integer.parseInt(chatData.get("allpages").toString()) : 1);
                            // Without email_domains an empty JSON array "[]" is stored, so readers
                            // can always parse it as an array.
                            chat.setCircleEmailDomainsData(chatData.containsKey("email_domains") ? chatData.get("email_domains").toString() : (new JSONArray().toString()));

                            // Keyed by user key; each value is that user's field map.
                            Map<String, Object> userData = (HashMap<String, Object>) chatData.get("users");
                            //Save in Database
                            long id = channelDAO.addOrUpdatePageConversation(chat);
                            if (id > 0) {
                                chat.setId(id);
                                Log.d("@PersonalChats", "Chat saved in database!!!" + chat.getId() + "#" + chat.getChatKey());

                                if (userData != null) {
                                    for (Map.Entry<String, Object> entry : userData.entrySet()) { //User Data
                                        String key = entry.getKey();
                                        Map<String, Object> obj = (HashMap<String, Object>) entry.getValue();
                                        if (obj != null) {
                                            RapoChatUser chatUser = new RapoChatUser();
                                            // The stored conversation user is looked up only when
                                            // there is no device contact, and only to supply a
                                            // thumbnail.
                                            Contact contact = contactDAO.getContactByRuId(key);
                                            RapoChatUser tempChatUser = null;
                                            if (contact==null) {
                                                tempChatUser = channelDAO.getConversationUser(key);
                                            }

                                            chatUser.setUserKey(key);
                                            chatUser.setChatKey(chatKey);
                                            chatUser.setChatId(id);
                                            // color_code and user_type are read without a guard,
                                            // so a user entry missing either throws and ends
                                            // processing for the remaining users.
                                            chatUser.setColorCode(obj.get("color_code").toString());
                                            if (obj.containsKey("isOpen")) {
                                                chatUser.setIsOpen(Integer.parseInt(obj.get("isOpen").toString()));
                                            }
                                            if (obj.containsKey("logo") && obj.get("logo").toString().length()>0) {
                                                chatUser.setThumbURL(obj.get("logo").toString());
                                            }
                                            // Thumbnail priority is the device contact's photo,
                                            // then the thumbnail already stored for this user key;
                                            // if neither exists, the thumbnail is left unset.
                                            if(contact!=null && contact.getPhotoThumbnail()!=null) {
                                                chatUser.setThumbnail(contact.getPhotoThumbnail());
                                            } else if(tempChatUser!=null && tempChatUser.getThumbnail() != null) {
                                                chatUser.setThumbnail(tempChatUser.getThumbnail());
                                            }

                                            if (obj.containsKey("join_date")) {
                                                // join_date is cast straight to Timestamp, so a
                                                // value stored in any other type throws.
                                                chatUser.setJoiningDate(((Timestamp) obj.get("join_date")).toDate().getTime());
                                            }
                                            if (obj.containsKey("uc")) {
                                                chatUser.setUc(Integer.parseInt(obj.get("uc").toString()));
                                            }
                                            chatUser.setUserCategory(obj.containsKey("user_cat") ? obj.get("user_cat").toString() : "");
                                            // Name priority is the contact's display name, then
                                            // user_name, then name; only the non-contact path
                                            // falls back to "Guest" for an empty name.
                                            if(contact!=null) {
                                                chatUser.setUserName(contact.getDispName());
                                            } else {
                                                if (obj.containsKey("user_name")) {
                                                    chatUser.setUserName(obj.get("user_name").toString());
                                                } else if (obj.containsKey("name")) {
                                                    chatUser.setUserName(obj.get("name").toString());
                                                }
                                                if (chatUser.getUserName().equals("")) {
                                                    chatUser.setUserName("Guest");
                                                }
                                            }
                                            chatUser.setUserType(Integer.parseInt(obj.get("user_type").toString()));
                                            // The logged-in user is always marked status 1 and
                                            // open, whatever the server map says.
                                            if(chatUser.getUserKey().equals(loggedInUserId)) {
                                                chatUser.setStatus(1);
                                                chatUser.setIsOpen(1);
                                            }
                                            Log.d("@ChatUserDebug", "#Init Service:1623 :" + chatUser.getUserKey() + "#" + chatUser.getRt() + "#" + chatUser.getLt());

                                            long uid = channelDAO.addOrUpdateConversationUser(chatUser);
                                            if (uid > 0) {
                                                if(chat.getType()==5) {
                                                    Log.d("@CircleChats", "Circle user saved successfully "+uid);
                                                }
                                                chatUser.setId(uid);
                                                Log.d("@PersonalChats", "Chat user saved!!!" + chatUser.getId() + "##" + chatUser.getUserKey() + "@" + chatUser.getRt());
                                                // Only users whose save returned a positive id are
                                                // passed on to openCircle, so chat_users and
                                                // chat_user_names list saved users only.
                                                chat.getRapoChatUserList().add(chatUser);
                                            } else {
                                                Log.d("@CircleChats", "Circle user save failed!!");
                                            }
                                        }
                                    }
                                }

                                //Open Chat screen
                                openCircle(chat, canJoin, url, chPageName, chName);
                            } else {
                                Log.d("@PersonalChats", "#No saved " + chat.getChatKey());
                            }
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

    /**
     * Passes the stored circle to the chat screen. chat_users is rebuilt from the saved users,
     * keyed by user key, using the same field names as the server's user maps.
     */
    private void openCircle(RapoChat chat, boolean canJoin, String url, String chPageName, String chName) {
        try {
            Intent i = new Intent(mContext, RapoChatActivity.class);
            i.putExtra("channel_key", chat.getChKey());
            i.putExtra("page_key", chat.getPageKey());
            i.putExtra("conv_key", chat.getChatKey());
            i.putExtra("from", "circle");
            i.putExtra("canJoin", canJoin);
            i.putExtra("circle_url", url);
            i.putExtra("chowner", chPageName);
            i.putExtra("chname", chName);

            //Concatenate Chat Users
            StringBuffer chatUserNames = new StringBuffer();
            org.json.JSONObject userJson = new org.json.JSONObject();
            for (RapoChatUser opt : chat.getRapoChatUserList()) {
                org.json.JSONObject userObj = new org.json.JSONObject();
                userObj.put("color_code", opt.getColorCode());
                userObj.put("isOpen", opt.getIsOpen());
                // Empty string rather than null, because org.json drops a key that is put with a
                // null value, and the receiver would then see no logo field at all.
                userObj.put("logo", opt.getThumbURL() != null ? opt.getThumbURL() : "");
                userObj.put("uc", opt.getUc());
                userObj.put("user_cat", opt.getUserCategory());
                userObj.put("user_name", opt.getUserName());
                userObj.put("user_type", opt.getUserType());
                userJson.put(opt.getUserKey(), userObj);

                // The logged-in user appears as "You" in the name list.
                if (!opt.getUserKey().equals(loggedInUserId)) {
                    chatUserNames.append(opt.getUserName() + ",");
                } else {
                    chatUserNames.append("You" + ",");
                }
            }
            i.putExtra("chat_users", userJson.toString());
            // Drops the trailing comma left by the loop, e.g. "Ann,You," becomes "Ann,You".
            i.putExtra("chat_user_names", chatUserNames.substring(0, chatUserNames.length() - 1));
            startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
