/*
 * Shows how to share a chat page: its share URL, a QR code image loaded in a WebView, and the
 * teams that serve the page. onCreateView reads the account key from session preferences, loads
 * the channel, page and time zones from local DAOs using the "channel_key" and "page_key"
 * arguments, binds the views, then calls initData and initListeners. initData calls the
 * "getPageInfo" callable function and turns the returned "teams" map into RapoChannelTeam objects
 * with sorted members. It then fills the URL label and team list and loads the QR page; the
 * progress bar stays up until the WebView finishes loading or an error is shown. Member logos come
 * from local sources first, and downloadMemberImage fetches the missing ones in the background and
 * refreshes the adapter.
 */
package io.garronex;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import io.garronex.adapter.RapoPageTeamsAdapter;
import io.garronex.api.FirebaseHelper;
import io.garronex.dao.ContactDAO;
import io.garronex.dao.RapoChannelDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.dao.UserAccountDAO;
import io.garronex.model.Contact;
import io.garronex.model.RapoChannel;
import io.garronex.model.RapoChannelPage;
import io.garronex.model.RapoChannelTeam;
import io.garronex.model.RapoChannelTeamMember;
import io.garronex.model.TimeZone;
import io.garronex.model.UserAccount;
import io.garronex.util.OKHttpSingleTon;
import io.garronex.util.SessionManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class RapoSharePageFragmentDialog extends DialogFragment {

    private SharedPreferences mSession;
    private FirebaseFunctions mFunctions;
    private Context mContext;

    private String loggedInUserId;
    private String channelKey;
    private String pageKey;

    private RapoChannel channel;
    private RapoChannelPage channelPage;
    /**
     * Replaced in onCreateView by the time zones from channelDAO and passed to the team adapter.
     */
    private List<TimeZone> timeZones = new ArrayList<>();
    private List<RapoChannelTeam> pageTeamList = new ArrayList<>();

    private ImageView btnCloseChatShareInvite;
    private ProgressBar chatListProgressbar;

    private TextView labelClick2ChatURL;
    private ImageView btnClick2ChatViaCopy, btnClick2ChatViaShare, btnClick2ChatViaForward;

    private WebView webviewScan2ChatQRCode;
    private ImageView btnShareQRCode, btnSendQRCode;

    private TextView labelPageServedTeams;
    private RecyclerView listPageTeams;
    /**
     * Created only after a successful getPageInfo response; downloadMemberImage checks it for null
     * before refreshing, since a download can finish before it exists.
     */
    private RapoPageTeamsAdapter rapoPageTeamsAdapter;

    private UserAccount userAccount;
    private RapoChannelDAO channelDAO;
    private FirebaseHelper firebaseHelper;
    private UserAccountDAO userAccountDAO;
    private RapoDBHelper rapoDBHelper;
    private ContactDAO contactDAO;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // An empty placeholder root; DialogFragment puts the view returned by onCreateView into
        // this dialog as its content.
        RelativeLayout root = new RelativeLayout(getActivity());
        root.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        // A transparent background and a full-size window let the inflated layout fill the screen
        // without the default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mContext = getContext();
        mSession = new SessionManager(mContext.getApplicationContext()).getSharedPreferences();
        // Defaults to an empty string when no key is stored, so the own-account check in initData
        // matches only a member whose key equals that value.
        loggedInUserId = mSession.getString("rapoAccountKey", "");
        mFunctions = FirebaseFunctions.getInstance();
        rapoDBHelper = RapoDBHelper.getRapoDBInstance(mContext.getApplicationContext());
        userAccountDAO = UserAccountDAO.getInstance(rapoDBHelper);
        contactDAO = ContactDAO.getInstance(rapoDBHelper);
        channelDAO = RapoChannelDAO.getInstance(rapoDBHelper);
        // Read in initData only for the member whose key equals loggedInUserId, where its photo
        // becomes that member's logo.
        userAccount = userAccountDAO.getUserAccount(loggedInUserId);

        // Without arguments, channel and channelPage stay null. initData then throws on the first
        // getKey(), and its outer catch hides the progress bar and shows the error.
        Bundle bundle = getArguments();
        if (bundle != null) {
            channelKey = bundle.getString("channel_key");
            pageKey = bundle.getString("page_key");
            channel = channelDAO.getRapoChannelByKey(channelKey);
            channelPage = channelDAO.getRapoChannelPageByKey(pageKey);
        }
        // Loaded whether or not arguments were given.
        timeZones = channelDAO.getTimeZones();

        View view = inflater.inflate(R.layout.rapo_share_page_fragment, container, false);
        chatListProgressbar = (ProgressBar) view.findViewById(R.id.chatListProgressbar);
        labelClick2ChatURL = (TextView) view.findViewById(R.id.labelClick2ChatURL);
        btnClick2ChatViaCopy = (ImageView) view.findViewById(R.id.btnClick2ChatViaCopy);
        btnClick2ChatViaShare = (ImageView) view.findViewById(R.id.btnClick2ChatViaShare);
        btnClick2ChatViaForward = (ImageView) view.findViewById(R.id.btnClick2ChatViaForward);

        webviewScan2ChatQRCode = (WebView) view.findViewById(R.id.webviewScan2ChatQRCode);
        btnShareQRCode = (ImageView) view.findViewById(R.id.btnShareQRCode);
        btnSendQRCode = (ImageView) view.findViewById(R.id.btnSendQRCode);

        labelPageServedTeams = (TextView) view.findViewById(R.id.labelPageServedTeams);
        listPageTeams = (RecyclerView) view.findViewById(R.id.listPageTeams);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        listPageTeams.setLayoutManager(linearLayoutManager);

        btnCloseChatShareInvite = (ImageView) view.findViewById(R.id.btnCloseChatShareInvite);

        // Must run after the views are bound, because it shows the progress bar right away and the
        // callback later writes to the label and list.
        initData();
        initListeners();
        return view;
    }

    private void initData() {
        try {
            chatListProgressbar.setVisibility(View.VISIBLE);
            // The request identifies the page by channel key and page key, and asks for the "chat"
            // service.
            final Map<String, Object> data = new HashMap<>();
            data.put("chkey", channel.getKey());
            data.put("pagekey", channelPage.getKey());
            data.put("service", "chat");
            Log.d("@PageInfoDebug", String.valueOf(data));

            // The completion listener is registered without an executor, so it runs on the main
            // thread and can update views directly.
            mFunctions
                    .getHttpsCallable("getPageInfo")
                    .call(data)
                    .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                        @Override
                        public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                            try {
                                if (task.isSuccessful()) {
                                    // The result must be a HashMap of this shape; any other type
                                    // or a missing field throws, and the catch below hides the
                                    // progress bar and shows the message.
                                    HashMap<String, Object> chatPageDataResult = (HashMap<String, Object>) task.getResult().getData();
                                    Log.d("@PageInfoDebug", String.valueOf(chatPageDataResult));

                                    // A status other than "ok" hides the progress bar, reports it
                                    // and fills nothing in.
                                    if (chatPageDataResult != null && chatPageDataResult.get("status").toString().equals("ok")) {
                                        // Only the label shows this server URL; the copy and share
                                        // buttons build their own URL from the unique names.
                                        String pageURL = chatPageDataResult.get("share_url").toString();
                                        List<RapoChannelTeam> teamList = new ArrayList<>();
                                        HashMap<String, Object> teams = (HashMap<String, Object>) chatPageDataResult.get("teams");
                                        // Each entry's key is a team key, and its value is a map
                                        // with title, color_code, countries, languages, visitors,
                                        // timeslots and members.
                                        for (HashMap.Entry<String, Object> team : teams.entrySet()) {
                                            String teamKey = team.getKey();
                                            Map<String, Object> teamData = (HashMap<String, Object>) team.getValue();

                                            RapoChannelTeam channelTeam = new RapoChannelTeam();
                                            // Teams take their id and key from the locally loaded
                                            // channel, not from the response.
                                            channelTeam.setChId(channel.getId());
                                            channelTeam.setChKey(channel.getKey());
                                            channelTeam.setKey(teamKey);
                                            channelTeam.setName(teamData.get("title").toString());
                                            channelTeam.setColorCode(teamData.get("color_code").toString());
                                            // These nested values are stored as their toString()
                                            // text, not parsed.
                                            channelTeam.setLocationsData(teamData.get("countries").toString());
                                            channelTeam.setLanguagesData(teamData.get("languages").toString());
                                            channelTeam.setWebsitesData(teamData.get("visitors").toString());
                                            channelTeam.setTimeslotsData(teamData.get("timeslots").toString());

                                            HashMap<String, Object> teamMembers = (HashMap<String, Object>) teamData.get("members");
                                            for (HashMap.Entry<String, Object> member : teamMembers.entrySet()) {
                                                String rapoAccountKey = member.getKey();
                                                Map<String, Object> memberData = (HashMap<String, Object>) member.getValue();

                                                RapoChannelTeamMember teamMember = new RapoChannelTeamMember();
                                                teamMember.setKey(rapoAccountKey);
                                                teamMember.setTeamKey(teamKey);
                                                teamMember.setName(memberData.get("name").toString());
                                                teamMember.setColorCode(memberData.get("color_code").toString());
                                                // Availability, status and role must be integer
                                                // text; a non-numeric value throws
                                                // NumberFormatException, which ends the whole fill
                                                // through the catch below, so nothing is shown.
                                                teamMember.setAvailability(Integer.parseInt(memberData.get("availability").toString()));
                                                teamMember.setStatus(Integer.parseInt(memberData.get("status").toString()));
                                                teamMember.setLogoUrl(memberData.get("logo_url").toString());
                                                // Logo lookup order: own account photo, contact thumbnail, stored member, download
                                                if (teamMember.getKey().equals(loggedInUserId)) {
                                                    if (userAccount.getPhoto() != null) {
                                                        teamMember.setLogo(userAccount.getPhoto());
                                                    }
                                                }
                                                if (teamMember.getLogo() == null) {
                                                    // The contact is matched on the member key as its ru
                                                    // id.
                                                    Contact contact = contactDAO.getContactByRuId(teamMember.getKey());
                                                    if (contact != null && contact.getPhotoThumbnail() != null) {
                                                        teamMember.setLogo(contact.getPhotoThumbnail());
                                                    }
                                                }
                                                if (teamMember.getLogo() == null) {
                                                    RapoChannelTeamMember localTeamMember = channelDAO.getRapoChannelTeamMemberByKey(teamMember.getKey());
                                                    if (localTeamMember != null && localTeamMember.getLogo() != null) {
                                                        teamMember.setLogo(localTeamMember.getLogo());
                                                    }
                                                }
                                                if (teamMember.getLogo() == null) {
                                                    // The download runs asynchronously, so the member is
                                                    // added now with a null logo, and the adapter is
                                                    // refreshed once the bitmap arrives.
                                                    downloadMemberImage(teamMember);
                                                }
                                                // Role is parsed after the logo lookup, so a
                                                // download may already be queued when this parse
                                                // throws.
                                                teamMember.setRole(Integer.parseInt(memberData.get("role").toString()));

                                                channelTeam.getMemberList().add(teamMember);
                                            }
                                            // Members are sorted within each team with
                                            // OrderByNameASC, and the teams below with
                                            // OrderByNameDESC.
                                            Collections.sort(channelTeam.getMemberList(), RapoChannelTeamMember.OrderByNameASC);
                                            teamList.add(channelTeam);
                                        }

                                        labelClick2ChatURL.setText(pageURL);
                                        // For example, two teams in the response give "THIS PAGE
                                        // IS SERVED BY TEAMS(2)".
                                        labelPageServedTeams.setText("THIS PAGE IS SERVED BY TEAMS(" + teamList.size() + ")");

                                        Collections.sort(teamList, RapoChannelTeam.OrderByNameDESC);
                                        rapoPageTeamsAdapter = new RapoPageTeamsAdapter(mContext, loggedInUserId, timeZones, teamList);
                                        listPageTeams.setAdapter(rapoPageTeamsAdapter);

                                        String pageURLQRCode = "https://console.connect.example/pagechatqrcode/" + channelPage.getKey() + ".96";
                                        webviewScan2ChatQRCode.loadUrl(pageURLQRCode);
                                        webviewScan2ChatQRCode.setWebViewClient(new WebViewClient() {
                                            @Override
                                            public void onPageFinished(WebView view, String url) {
                                                // This is where the progress bar is hidden on
                                                // success, so it stays visible until the QR page
                                                // finishes loading.
                                                chatListProgressbar.setVisibility(View.GONE);
                                                super.onPageFinished(view, url);
                                            }
                                        });
                                    } else {
                                        // Reached when the result is null or its status is not
                                        // "ok"; labels and the list stay empty.
                                        chatListProgressbar.setVisibility(View.GONE);
                                        Toast.makeText(mContext, "Error : page info unavailable", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    chatListProgressbar.setVisibility(View.GONE);
                                    // Reached when the callable task itself fails; the task's
                                    // exception message is shown.
                                    Toast.makeText(mContext, "Error :" + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                chatListProgressbar.setVisibility(View.GONE);
                                e.printStackTrace();
                                Toast.makeText(mContext, "Error :" + e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        } catch (Exception e) {
            // Catches failures thrown before the call is sent, such as a null channel or page when
            // no arguments were given.
            chatListProgressbar.setVisibility(View.GONE);
            e.printStackTrace();
            Toast.makeText(mContext, "Error :" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void downloadMemberImage(final RapoChannelTeamMember member) {
        try {
            // A null or empty logo URL sends no request, and the member keeps a null logo.
            if (member.getLogoUrl() != null && member.getLogoUrl().length() > 0) {
                Request request = new Request.Builder().url(member.getLogoUrl()).build();
                // The call is queued on OkHttp's client and answered on a background thread;
                // onFailure does nothing, so a failed download leaves the logo null.
                OKHttpSingleTon.getInstance(mContext).getOkHttpClient().newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            InputStream inputStream = response.body().byteStream();
                            // decodeStream returns null for data it cannot decode; the logo is
                            // then null, but the adapter is still refreshed.
                            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                            member.setLogo(bitmap);
                            // notifyDataSetChanged has to run on the UI thread, because this
                            // callback runs on an OkHttp thread.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (rapoPageTeamsAdapter != null) {
                                        rapoPageTeamsAdapter.notifyDataSetChanged();
                                    }
                                }
                            });
                            // The stream is closed only after the refresh is posted; an exception
                            // thrown earlier skips this close and lands in the catch.
                            inputStream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initListeners() {
        btnCloseChatShareInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses the dialog hosting this fragment.
                getDialog().dismiss();
            }
        });

        btnClick2ChatViaCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "https://" + channel.getUniqueName() + ".connect.example/chat/" + channelPage.getUniqueName();
                ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("click2_chat_url", url);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(mContext, "URL Copied!!!", Toast.LENGTH_SHORT).show();
            }
        });

        btnClick2ChatViaShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same URL as the copy button, sent as plain text through ACTION_SEND so the
                // system picks the receiving app.
                String url = "https://" + channel.getUniqueName() + ".connect.example/chat/" + channelPage.getUniqueName();
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, url);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            }
        });
    }
}
