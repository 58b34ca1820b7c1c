/*
 * Shows one page's conversations in two filtered views. Each onResume queries Firestore for the
 * page's documents and stores each through RapoChatActivity.saveConversation. The returned chats
 * are kept in pageChats, sorted by update date. showTab then copies the selected tab's subset into
 * shownChats, the same list object the adapter was given at creation. Because the adapter holds
 * shownChats itself, both lists are cleared and refilled in place rather than replaced. A tab
 * click only refilters pageChats, while every resume refetches from Firestore.
 */
package io.garronex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import io.garronex.adapter.RapoChatListAdapter;
import io.garronex.dao.RapoChannelDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.model.RapoChat;
import io.garronex.util.SessionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A page's conversations: Firestore page_conversations of the page (stored in RapoChannelDAO),
 * newest first, in a "New" tab (open chats, status 1) and an "All" tab. Extras: page_fbid,
 * channel_fbid, channel_title, page_title, sel_tab_type (the tab shown first), service. A tap opens
 * the chat in RapoChatActivity.
 */
public class RapoChatList extends BaseAppCompatActivity implements RapoChatListAdapter.RapoChatCallback {

    private static final String LOG_TAG = "@RapoChatList";

    private Context mContext;
    private SharedPreferences mSession;
    private String loggedInUserId;
    private FirebaseFirestore firebaseFirestore;
    private RapoChannelDAO channelDAO;

    /**
     * Read once from the launch extras in initData, and any of them is null when its extra is
     * absent. selTabType also remembers the last tab shown, so a refetch in loadChats reopens that
     * tab.
     */
    private String pageFBID, channelFBID, channelTitle, pageTitle, selTabType, service;
    /**
     * Every chat stored from the last successful fetch, already sorted; it is the source that
     * showTab filters.
     */
    private final List<RapoChat> pageChats = new ArrayList<>();
    /**
     * Shared by reference with the adapter, so it must only be mutated, never reassigned, and
     * notifyDataSetChanged must follow each change.
     */
    private final List<RapoChat> shownChats = new ArrayList<>();
    private RapoChatListAdapter rapoChatListAdapter;

    private ImageView imgGoBack;
    private TextView labelChatListTitle, labelChatListSubTitle, tabChatNew, tabChatAll, labelNoChats;
    private RecyclerView listPageChats;
    private ProgressBar chatListProgressbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rapo_chat_list);
        mContext = RapoChatList.this;

        mSession = new SessionManager(getApplicationContext()).getSharedPreferences();
        // Account key of the signed-in user, or empty if none is stored; it is passed on to the
        // adapter.
        loggedInUserId = mSession.getString("rapoAccountKey", "");
        firebaseFirestore = FirebaseFirestore.getInstance();
        channelDAO = RapoChannelDAO.getInstance(RapoDBHelper.getRapoDBInstance(mContext));

        // initUI must run first, because initData writes to the labels and sets the adapter on the
        // RecyclerView that initUI finds.
        initUI();
        initData();
    }

    private void initUI() {
        imgGoBack = (ImageView) findViewById(R.id.imgGoBack);
        labelChatListTitle = (TextView) findViewById(R.id.labelChatListTitle);
        labelChatListSubTitle = (TextView) findViewById(R.id.labelChatListSubTitle);
        tabChatNew = (TextView) findViewById(R.id.tabChatNew);
        tabChatAll = (TextView) findViewById(R.id.tabChatAll);
        labelNoChats = (TextView) findViewById(R.id.labelNoChats);
        listPageChats = (RecyclerView) findViewById(R.id.listPageChats);
        chatListProgressbar = (ProgressBar) findViewById(R.id.chatListProgressbar);
        listPageChats.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));

        imgGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        tabChatNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTab("New");
            }
        });
        tabChatAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTab("All");
            }
        });
        // The page's chat link, QR and serving teams, as RapoPageCallHistory shares the call page.
        findViewById(R.id.btnSharePage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle args = new Bundle();
                // Either key is null here if the matching launch extra was missing.
                args.putString("channel_key", channelFBID);
                args.putString("page_key", pageFBID);
                RapoSharePageFragmentDialog dialog = new RapoSharePageFragmentDialog();
                dialog.setArguments(args);
                dialog.show(getSupportFragmentManager(), "share_page");
            }
        });
    }

    private void initData() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            pageFBID = bundle.getString("page_fbid");
            channelFBID = bundle.getString("channel_fbid");
            channelTitle = bundle.getString("channel_title");
            pageTitle = bundle.getString("page_title");
            selTabType = bundle.getString("sel_tab_type");
            service = bundle.getString("service");
        }
        // A missing title shows as blank text instead of passing null to the label.
        labelChatListTitle.setText(pageTitle != null ? pageTitle : "");
        labelChatListSubTitle.setText(channelTitle != null ? channelTitle : "");
        rapoChatListAdapter = new RapoChatListAdapter(mContext, loggedInUserId, shownChats, this);
        listPageChats.setAdapter(rapoChatListAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching on every resume, not only once, refreshes the list each time the user comes
        // back from an opened chat.
        loadChats();
    }

    private void loadChats() {
        // Without a page key nothing is queried and showTab never runs, so the list stays empty
        // and the no-chats label keeps its layout visibility.
        if (pageFBID == null) return;
        chatListProgressbar.setVisibility(View.VISIBLE);
        firebaseFirestore.collection("page_conversations").whereEqualTo("pagekey", pageFBID).get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        // Hidden before the success check so that a failed read does not leave the
                        // spinner running.
                        chatListProgressbar.setVisibility(View.GONE);
                        if (!task.isSuccessful()) {
                            Toast.makeText(mContext, "Error :" + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Cleared only after a successful read, so a failure keeps the previous
                        // chats and tab on screen.
                        pageChats.clear();
                        for (QueryDocumentSnapshot document : task.getResult()) {
                            try {
                                // Documents for which saveConversation returns null or throws are
                                // skipped, so one bad document does not drop the rest.
                                RapoChat rapoChat = RapoChatActivity.saveConversation(channelDAO, document.getId(), 3, document.getData());
                                if (rapoChat != null) pageChats.add(rapoChat);
                            } catch (Exception e) {
                                Log.d(LOG_TAG, "Chat not stored :" + document.getId() + "#" + e.getMessage());
                            }
                        }
                        // Sorting once here means every filtered copy made by showTab keeps this
                        // order.
                        Collections.sort(pageChats, new RapoChat.SortByUpdatedDate());
                        // Reapplies the remembered tab; on the first load this is the sel_tab_type
                        // extra.
                        showTab(selTabType);
                    }
                });
    }

    private void showTab(String tabType) {
        // Any value other than "New", in any letter case, falls back to All: "new" gives New,
        // while null or "Closed" gives All.
        selTabType = "New".equalsIgnoreCase(tabType) ? "New" : "All";
        shownChats.clear();
        for (RapoChat rapoChat : pageChats) {
            // In All every chat passes; in New only chats with status 1 pass.
            if (selTabType.equals("All") || rapoChat.getStatus() == 1) shownChats.add(rapoChat);
        }
        tabChatNew.setSelected(selTabType.equals("New"));
        tabChatAll.setSelected(selTabType.equals("All"));
        // The empty label reflects the filtered list, so New can show it while All still has
        // chats.
        labelNoChats.setVisibility(shownChats.isEmpty() ? View.VISIBLE : View.GONE);
        rapoChatListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onChatClick(RapoChat rapoChat) {
        Intent chatIntent = new Intent(mContext, RapoChatActivity.class);
        // A chat that carries its own non-empty channel key opens under it; otherwise the channel
        // key from this screen's extras is used.
        chatIntent.putExtra("channel_key", rapoChat.getChKey() != null && rapoChat.getChKey().length() > 0 ? rapoChat.getChKey() : channelFBID);
        chatIntent.putExtra("page_key", pageFBID);
        chatIntent.putExtra("conv_key", rapoChat.getChatKey());
        // Marks the chat as opened from the business list, where RapoCircleList sends "circle".
        chatIntent.putExtra("from", "business");
        chatIntent.putExtra("channel_title", channelTitle);
        chatIntent.putExtra("page_title", pageTitle);
        startActivity(chatIntent);
    }
}
