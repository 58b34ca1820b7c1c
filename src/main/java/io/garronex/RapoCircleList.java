/*
 * Lists the circles of a channel that apply to one page and routes a tap to the circle's actions.
 * initData first draws what RapoChannelDAO already holds. downloadCircles then fetches the
 * channel's Firestore circles, stores them with type 5, and rebuilds the list from the database
 * again, so the screen always draws from local storage rather than from the query result. The
 * circle dialog callbacks and the users-screen result each just call showCircles to reread
 * storage. Creating a circle, editing one and managing its users all require the channel record to
 * be stored in RapoChannelDAO first.
 */
package io.garronex;

import android.content.Context;
import android.content.DialogInterface;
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
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import io.garronex.adapter.RapoPageCircleListAdapter;
import io.garronex.dao.RapoChannelDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.model.RapoChat;
import io.garronex.util.SessionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A page's circles: the channel's circles (Firestore circle_conversations with its chkey, stored in
 * RapoChannelDAO) that serve all pages or this page. Extras: channel_fbid, channel_title, page_fbid,
 * page_title, sel_tab_type (only stored). A tap offers the circle's chat, share, invite, edit and
 * member screens; the add button creates a circle.
 */
public class RapoCircleList extends BaseAppCompatActivity implements RapoPageCircleListAdapter.RapoPageCircleCallback,
        RapoChannelCircleDialogFragment.CircleEventsCallback, RapoCircleInviteDialogFragment.PersonalGroupInviteHandler {

    private static final String LOG_TAG = "@RapoCircleList";
    /**
     * RapoUpdateCircleUsersActivity answers with this result code after saving.
     */
    private static final int REQ_CIRCLE_USERS = 4435;

    private Context mContext;
    private SharedPreferences mSession;
    private String loggedInUserId;
    private FirebaseFirestore firebaseFirestore;
    private RapoChannelDAO channelDAO;

    /**
     * A null pageFBID makes showCircles accept every circle of the channel. A null channelFBID
     * shows no circles and skips the download.
     */
    private String channelFBID, channelTitle, pageFBID, pageTitle, selTabType;
    /**
     * Handed to the adapter at creation, so it is cleared and refilled in place and never
     * reassigned.
     */
    private final List<RapoChat> circles = new ArrayList<>();
    private RapoPageCircleListAdapter rapoPageCircleListAdapter;

    private ImageView imgGoBack, btnAddCircle;
    private TextView labelCircleListTitle, labelCircleListSubTitle, labelNoCircles;
    private RecyclerView listPageCircles;
    private ProgressBar circleListProgressbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rapo_circle_list);
        mContext = RapoCircleList.this;

        mSession = new SessionManager(getApplicationContext()).getSharedPreferences();
        loggedInUserId = mSession.getString("rapoAccountKey", "");
        firebaseFirestore = FirebaseFirestore.getInstance();
        channelDAO = RapoChannelDAO.getInstance(RapoDBHelper.getRapoDBInstance(mContext));

        initUI();
        initData();
    }

    private void initUI() {
        imgGoBack = (ImageView) findViewById(R.id.imgGoBack);
        btnAddCircle = (ImageView) findViewById(R.id.btnAddCircle);
        labelCircleListTitle = (TextView) findViewById(R.id.labelCircleListTitle);
        labelCircleListSubTitle = (TextView) findViewById(R.id.labelCircleListSubTitle);
        labelNoCircles = (TextView) findViewById(R.id.labelNoCircles);
        listPageCircles = (RecyclerView) findViewById(R.id.listPageCircles);
        circleListProgressbar = (ProgressBar) findViewById(R.id.circleListProgressbar);
        listPageCircles.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));

        imgGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        btnAddCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCircleDialog(null);
            }
        });
    }

    private void initData() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            channelFBID = bundle.getString("channel_fbid");
            channelTitle = bundle.getString("channel_title");
            pageFBID = bundle.getString("page_fbid");
            pageTitle = bundle.getString("page_title");
            selTabType = bundle.getString("sel_tab_type");
        }
        labelCircleListTitle.setText(pageTitle != null ? pageTitle : "");
        labelCircleListSubTitle.setText(channelTitle != null ? channelTitle : "");
        rapoPageCircleListAdapter = new RapoPageCircleListAdapter(mContext, loggedInUserId, circles, this);
        listPageCircles.setAdapter(rapoPageCircleListAdapter);
        // Drawing the stored circles before the fetch keeps the screen filled while the network
        // read runs; downloadCircles redraws once it completes.
        showCircles();
        downloadCircles();
    }

    private void downloadCircles() {
        if (channelFBID == null) return;
        circleListProgressbar.setVisibility(View.VISIBLE);
        firebaseFirestore.collection("circle_conversations").whereEqualTo("chkey", channelFBID).get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        circleListProgressbar.setVisibility(View.GONE);
                        // Documents are only stored here, never added to the list directly;
                        // showCircles picks them up from RapoChannelDAO.
                        if (task.isSuccessful()) {
                            for (QueryDocumentSnapshot document : task.getResult()) {
                                try {
                                    // The 5 passed here must match the "5" that showCircles asks
                                    // the DAO for, or downloaded circles would never appear.
                                    RapoChatActivity.saveConversation(channelDAO, document.getId(), 5, document.getData());
                                } catch (Exception e) {
                                    Log.d(LOG_TAG, "Circle not stored :" + document.getId() + "#" + e.getMessage());
                                }
                            }
                        } else {
                            // On failure nothing new is stored, and the previously stored circles
                            // stay on screen.
                            Log.d(LOG_TAG, "Circles read failed :" + task.getException());
                        }
                        // Runs after both success and failure, so the empty label and the list are
                        // always refreshed once the spinner hides.
                        showCircles();
                    }
                });
    }

    /**
     * The stored circles of the channel that are for all pages or list this page.
     */
    private void showCircles() {
        circles.clear();
        // The DAO returns every stored type-5 conversation, so the channel and page filtering
        // happens in the condition below.
        for (RapoChat circle : channelDAO.getPersonalConversationsByType("", new String[]{"5"})) {
            // A circle whose chkey equals channelFBID and whose isAllPages is 1 is kept. With
            // isAllPages 0, it is kept only if its page data contains pageFBID. A circle from
            // another channel is always dropped.
            if (channelFBID != null && channelFBID.equals(circle.getChKey()) && (pageFBID == null || circle.getIsAllPages() == 1
                    || (circle.getCirclePageData() != null && circle.getCirclePageData().contains(pageFBID)))) {
                circles.add(circle);
            }
        }
        Collections.sort(circles, new RapoChat.SortByUpdatedDate());
        // The empty label reflects the filtered result, not how many circles are stored.
        labelNoCircles.setVisibility(circles.isEmpty() ? View.VISIBLE : View.GONE);
        rapoPageCircleListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCircleClick(final RapoChat rapoChat) {
        // The index of the chosen item drives the branches below: 0 opens the chat, 1 shares, 2
        // invites and 3 edits. Any other index manages users.
        String[] actions = {"Open chat", "Share circle", "Invite by link", "Edit circle", "Manage users"};
        new AlertDialog.Builder(mContext).setTitle(rapoChat.getTitle()).setItems(actions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Bundle args = new Bundle();
                // Every action's fragment arguments carry chat_key; the share branch also adds the
                // names and the circle type.
                args.putString("chat_key", rapoChat.getChatKey());
                if (which == 0) {
                    Intent chatIntent = new Intent(mContext, RapoChatActivity.class);
                    // Opens under the circle's own channel key, with no fallback to channelFBID as
                    // the conversation list has.
                    chatIntent.putExtra("channel_key", rapoChat.getChKey());
                    chatIntent.putExtra("page_key", pageFBID);
                    chatIntent.putExtra("conv_key", rapoChat.getChatKey());
                    chatIntent.putExtra("from", "circle");
                    chatIntent.putExtra("channel_title", channelTitle);
                    chatIntent.putExtra("page_title", pageTitle);
                    startActivity(chatIntent);
                } else if (which == 1) {
                    args.putString("channel_name", channelTitle);
                    args.putString("circle_name", rapoChat.getTitle());
                    args.putInt("circle_type", rapoChat.getCircleType());
                    RapoCircleShareFragment shareFragment = new RapoCircleShareFragment();
                    shareFragment.setArguments(args);
                    shareFragment.show(getSupportFragmentManager(), "circle_share");
                } else if (which == 2) {
                    RapoCircleInviteDialogFragment inviteFragment = new RapoCircleInviteDialogFragment();
                    inviteFragment.setArguments(args);
                    // Lets the invite fragment call back into closePersonalGroupInviteDialog on
                    // this activity.
                    inviteFragment.setHandler(RapoCircleList.this);
                    inviteFragment.show(getSupportFragmentManager(), "circle_invite");
                } else if (which == 3) {
                    showCircleDialog(rapoChat);
                } else if (channelDAO.getRapoChannelByKey(channelFBID) == null) {
                    Toast.makeText(mContext, "Channel details are not downloaded yet!!!", Toast.LENGTH_SHORT).show();
                } else {
                    Intent usersIntent = new Intent(mContext, RapoUpdateCircleUsersActivity.class);
                    usersIntent.putExtra("channel_key", channelFBID);
                    usersIntent.putExtra("circle_key", rapoChat.getChatKey());
                    // The reply is matched in onActivityResult against this same code.
                    startActivityForResult(usersIntent, REQ_CIRCLE_USERS);
                }
            }
        }).show();
    }

    /**
     * Creates a circle (null) or edits one. The dialog needs the channel stored locally.
     */
    private void showCircleDialog(RapoChat rapoChat) {
        // channelFBID is checked first, so a missing extra never reaches the DAO lookup as null.
        if (channelFBID == null || channelDAO.getRapoChannelByKey(channelFBID) == null) {
            Toast.makeText(mContext, "Channel details are not downloaded yet!!!", Toast.LENGTH_SHORT).show();
            return;
        }
        Bundle args = new Bundle();
        args.putString("channel_key", channelFBID);
        if (rapoChat != null) {
            // Without circle_key the dialog opens to create a new circle.
            args.putString("circle_key", rapoChat.getChatKey());
        }
        RapoChannelCircleDialogFragment circleDialog = new RapoChannelCircleDialogFragment();
        circleDialog.setArguments(args);
        // The dialog's add, update, delete and reload events arrive in the callback methods below.
        circleDialog.setCircleEventsCallback(this);
        circleDialog.show(getSupportFragmentManager(), "circle_edit");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the request code and the result code must equal REQ_CIRCLE_USERS; a cancelled or
        // different result leaves the list as it is.
        if (requestCode == REQ_CIRCLE_USERS && resultCode == REQ_CIRCLE_USERS) {
            showCircles();
        }
    }

    @Override
    public void addCircle(RapoChat rapoChat) {
        // The passed circle is ignored; the whole list is reread from RapoChannelDAO, as it is for
        // update, delete and reload.
        showCircles();
    }

    @Override
    public void updateCircle(RapoChat rapoChat) {
        showCircles();
    }

    @Override
    public void deleteCircle(RapoChat rapoChat) {
        showCircles();
    }

    @Override
    public void reloadCircleList(RapoChat rapoChat) {
        showCircles();
    }

    @Override
    public void closePersonalGroupInviteDialog() {
        // Looked up by the tag used in onCircleClick. The instanceof test also skips the dismiss
        // when no fragment with that tag is found.
        Fragment inviteFragment = getSupportFragmentManager().findFragmentByTag("circle_invite");
        if (inviteFragment instanceof DialogFragment) {
            ((DialogFragment) inviteFragment).dismiss();
        }
    }
}
