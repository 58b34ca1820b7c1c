package io.garronex;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import io.garronex.dao.ChannelDAO;
import io.garronex.model.Channel;
import io.garronex.model.ChannelPage;
import io.garronex.util.NetworkUtil;

/**
 * This screen shows one channel page as expandable step cards with subpanels. Controls that change
 * the page are hidden or disabled when the page role is 1.
 */
public class ChannelPageEdit extends BaseAppCompatActivity {

    private SwitchCompat switchChannelPageLive;
    private TextView txtPageChatServiceStatus, txtPageStatus, txtCallServiceStatus, txtClogServiceStatus;
    private SwitchCompat switchPageChatStatus, switchPageCallStatus, switchPageClogStatus, switchPageWidgetStatus;

    private boolean switchPageChatStatusTouched = false;
    private boolean switchPageCallStatusTouched = false;
    private boolean switchPageClogStatusTouched = false;

    private ChannelPage channelPage;
    private Channel channel;
    private String channelPageFBId;
    private ChannelDAO channelDAO;

    private RelativeLayout panelChannelPageInfo, panelChannelPageInfoSM, panelPageChatSettings, panelPageTeams,
            panelPageMembers, panelPageSettings, panelPageChatWidgetCode;
    private LinearLayout panelChannelPagePermissions, panelPageChatWidgetCodeBlock, panelPageChatBehaviorPosition, panelPageChatBehaviorTimingsCode,
            panelPageSettingsExpiration;
    private Button btnAddNewPageMember, btnAddTeam;
    private ImageView btnEditPagePermissions;
    private TextView labelNoInternet;
    public Context mContext;

    private CardView cardPageInfo, cardPageTeams, cardPageMembers;

    private ImageView imgChannelPageInfoStepArrow, imgChannelPageSettingsStepArrow, imgPageTeamsStepArrow, imgPageMembersStepArrow,
            imgPageSettingsStepArrow, imgChannelPagePermissionsStepArrow, imgPageChatWidgetCodeStepArrow,
            imgPageChatWidgetCodeBlockStepArrow, imgPageChatBehaviorPositionStepArrow, imgPageChatBehaviorTimingStepArrow,
            imgPageSettingsExpirationStepArrow;

    private NestedScrollView panelChannelPage;

   private ProgressDialog mProgressDialog;

    /**
     * This handles the top-level step cards by the clicked view's tag. "i", "pt" and "pm" work as
     * an accordion: opening one hides the other top-level panels. "c", "cs" and "cl" open other
     * screens, and any unknown tag only shows a toast.
     */
    public void onChatSettingsStepClickHandler(View v) {
        CardView selCardView = null;

        String tag = (String) v.getTag();
        if (tag.equals("i")) {
            // When the info panel collapses, the short summary and status text take its place and
            // the live switch is hidden. When it expands, this swaps back.
            if (panelChannelPageInfo.getVisibility() == View.VISIBLE) {
                panelChannelPageInfo.setVisibility(View.GONE);
                panelChannelPageInfoSM.setVisibility(View.VISIBLE);
                txtPageStatus.setVisibility(View.VISIBLE);
                switchChannelPageLive.setVisibility(View.GONE);
            } else {
                panelChannelPageInfo.setVisibility(View.VISIBLE);
                panelChannelPageInfoSM.setVisibility(View.GONE);
                txtPageStatus.setVisibility(View.GONE);
                // The live switch is only offered when the channel's cType is not 1.
                if (channel.getcType() != 1) {
                    switchChannelPageLive.setVisibility(View.VISIBLE);
                }
            }
            panelPageChatSettings.setVisibility(View.GONE);
            panelPageSettings.setVisibility(View.GONE);
            panelPageTeams.setVisibility(View.GONE);
            panelPageMembers.setVisibility(View.GONE);
            btnAddTeam.setVisibility(View.GONE);
            btnAddNewPageMember.setVisibility(View.GONE);
            selCardView = cardPageInfo;
        } else if (tag.equals("ps")) {
            panelChannelPageInfo.setVisibility(View.GONE);
            if (panelPageChatSettings.getVisibility() == View.VISIBLE) {
                panelPageChatSettings.setVisibility(View.GONE);
            } else {
                panelPageChatSettings.setVisibility(View.VISIBLE);
            }
            panelPageSettings.setVisibility(View.GONE);
            panelPageTeams.setVisibility(View.GONE);
            panelPageMembers.setVisibility(View.GONE);
            btnAddTeam.setVisibility(View.GONE);
            btnAddNewPageMember.setVisibility(View.GONE);
        } else if (tag.equals("pt")) {
            // Opening teams also collapses the page-settings subpanels and hides their edit
            // controls, so no stale permission or widget controls stay visible.
            panelChannelPageInfo.setVisibility(View.GONE);
            panelChannelPageInfoSM.setVisibility(View.VISIBLE);
            txtPageStatus.setVisibility(View.VISIBLE);
            switchChannelPageLive.setVisibility(View.GONE);
            panelChannelPagePermissions.setVisibility(View.GONE);
            btnEditPagePermissions.setVisibility(View.GONE);
            panelPageChatWidgetCode.setVisibility(View.GONE);
            switchPageWidgetStatus.setVisibility(View.GONE);
            if (panelPageTeams.getVisibility() == View.VISIBLE) {
                panelPageTeams.setVisibility(View.GONE);
                btnAddTeam.setVisibility(View.GONE);
            } else {
                panelPageTeams.setVisibility(View.VISIBLE);
                // The add-team button is only shown for page roles other than 1, and it is hidden
                // again whenever the panel closes.
                if (channelPage != null && channelPage.getPageRole() != 1) {
                    btnAddTeam.setVisibility(View.VISIBLE);
                }
            }
            panelPageSettings.setVisibility(View.GONE);
            panelPageMembers.setVisibility(View.GONE);
            btnAddNewPageMember.setVisibility(View.GONE);
            selCardView = cardPageTeams;
        } else if (tag.equals("pm")) {
            panelChannelPageInfo.setVisibility(View.GONE);
            panelChannelPageInfoSM.setVisibility(View.VISIBLE);
            txtPageStatus.setVisibility(View.VISIBLE);
            switchChannelPageLive.setVisibility(View.GONE);
            panelPageChatSettings.setVisibility(View.GONE);
            if (panelPageMembers.getVisibility() == View.VISIBLE) {
                panelPageMembers.setVisibility(View.GONE);
                btnAddNewPageMember.setVisibility(View.GONE);
            } else {
                panelPageMembers.setVisibility(View.VISIBLE);
                if (channelPage.getPageRole() != 1) {
                    btnAddNewPageMember.setVisibility(View.VISIBLE);
                }
            }
            btnAddTeam.setVisibility(View.GONE);
            panelPageSettings.setVisibility(View.GONE);
            panelPageTeams.setVisibility(View.GONE);
            selCardView = cardPageMembers;
        } else if (tag.equals("c")) {
            Intent _intent = new Intent(mContext, RapoPageChatSettings.class);
            _intent.putExtra("chFBID", channel.getFbId());
            _intent.putExtra("chPageFBID", channelPage.getFbID());
            startActivity(_intent);
        } else if (tag.equals("cs")) {
            Intent _intent = new Intent(mContext, RapoPageCallSettings.class);
            _intent.putExtra("chFBID", channel.getFbId());
            _intent.putExtra("chPageFBID", channelPage.getFbID());
            startActivity(_intent);
        } else if (tag.equals("cl")) {
            // The chat screen opens only when the page has a CLOG conversation id. The "from"
            // extra tells that screen it was opened for CLOG.
            if (channelPage != null && channelPage.getClogConversationFBID() != null) {
                Intent _intent = new Intent(mContext, RapoChatActivity.class);
                _intent.putExtra("channel_key", channelPage.getChannelFBID());
                _intent.putExtra("page_key", channelPage.getFbID());
                _intent.putExtra("conv_key", ((channelPage.getClogConversationFBID() != null) ? channelPage.getClogConversationFBID() : ""));
                _intent.putExtra("from", "clog");
                startActivity(_intent);
            } else {
                Toast.makeText(mContext, "It has no CLOG Conversation!!!",
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(mContext, "Coming soon...",
                    Toast.LENGTH_SHORT).show();
        }

        // The arrow updates run after the branch so they read the visibility it just set. Every
        // arrow whose tag was not clicked is reset to down, even when its panel was not touched.
        if (tag.equals("i") && panelChannelPageInfo.getVisibility() == View.VISIBLE) {
            imgChannelPageInfoStepArrow.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_up));
        } else {
            imgChannelPageInfoStepArrow.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_down));
        }
        if (tag.equals("ps") && panelPageChatSettings.getVisibility() == View.VISIBLE) {
            imgChannelPageSettingsStepArrow.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_up));
        } else {
            imgChannelPageSettingsStepArrow.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_down));
        }
        if (tag.equals("pt") && panelPageTeams.getVisibility() == View.VISIBLE) {
            imgPageTeamsStepArrow.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_up));
        } else {
            imgPageTeamsStepArrow.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_down));
        }
        if (tag.equals("pm") && panelPageMembers.getVisibility() == View.VISIBLE) {
            imgPageMembersStepArrow.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_up));
        } else {
            imgPageMembersStepArrow.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_down));
        }
        if (tag.equals("ps") && panelPageSettings.getVisibility() == View.VISIBLE) {
            imgPageSettingsStepArrow.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_up));
        } else {
            imgPageSettingsStepArrow.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_down));
        }

        // Scroll the selected card into view once the layout has updated
        final CardView finalSelCard = selCardView;
        // The delay lets the layout pass after the visibility changes finish first, so getTop()
        // gives the card's new position. Only the "i", "pt" and "pm" branches set a card, so the
        // other tags never scroll. The scroll also runs when the panel was just collapsed, and the
        // 14 px offset keeps a small gap above the card.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (finalSelCard != null) {
                    panelChannelPage.smoothScrollTo(0, finalSelCard.getTop() - 14);
                }
            }
        }, 200L);
    }

    /**
     * The permissions ("pp") and widget code ("wc") subpanels exclude each other: opening either
     * hides the other. Edit controls appear only for page roles other than 1.
     */
    public void onPageSettingsStepClickHandler(View v) {
        String tag = (String) v.getTag();
        if (tag.equals("pp")) {
            if (panelChannelPagePermissions.getVisibility() == View.VISIBLE) {
                panelChannelPagePermissions.setVisibility(View.GONE);
                btnEditPagePermissions.setVisibility(View.GONE);
            } else {
                panelChannelPagePermissions.setVisibility(View.VISIBLE);
                if (channelPage.getPageRole() != 1) {
                    btnEditPagePermissions.setVisibility(View.VISIBLE);
                }
            }
            panelPageChatWidgetCode.setVisibility(View.GONE);
        } else if (tag.equals("wc")) {
            if (panelPageChatWidgetCode.getVisibility() == View.VISIBLE) {
                panelPageChatWidgetCode.setVisibility(View.GONE);
                switchPageWidgetStatus.setVisibility(View.GONE);
            } else {
                panelPageChatWidgetCode.setVisibility(View.VISIBLE);
                if(channelPage.getPageRole() != 1){
                    switchPageWidgetStatus.setVisibility(View.VISIBLE);
                }else{
                    // For role 1 the widget switch is disabled rather than made visible, so it
                    // cannot be toggled.
                    switchPageWidgetStatus.setEnabled(false);
                }

            }
            panelChannelPagePermissions.setVisibility(View.GONE);
        }


        if (tag.equals("pp") && panelChannelPagePermissions.getVisibility() == View.VISIBLE) {
            imgChannelPagePermissionsStepArrow.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_up));
        } else {
            imgChannelPagePermissionsStepArrow.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_down));
        }

        if (tag.equals("wc") && panelPageChatWidgetCode.getVisibility() == View.VISIBLE) {
            imgPageChatWidgetCodeStepArrow.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_up));
        } else {
            imgPageChatWidgetCodeStepArrow.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_down));
        }
    }

    /**
     * "wcb" and "wt" each close the other two widget subpanels. "wbp" toggles on its own and
     * leaves the others as they are.
     */
    public void onChatSettingsChatWidgetStepClickHandler(View v) {
        String tag = v.getTag().toString();
        if (tag != null) {
            if (tag.equals("wcb")) {
                if (panelPageChatWidgetCodeBlock.getVisibility() == View.VISIBLE) {
                    panelPageChatWidgetCodeBlock.setVisibility(View.GONE);
                } else {
                    panelPageChatWidgetCodeBlock.setVisibility(View.VISIBLE);
                }
                panelPageChatBehaviorPosition.setVisibility(View.GONE);
                panelPageChatBehaviorTimingsCode.setVisibility(View.GONE);
            } else if (tag.equals("wbp")) {
                if (panelPageChatBehaviorPosition.getVisibility() == View.VISIBLE) {
                    panelPageChatBehaviorPosition.setVisibility(View.GONE);
                } else {
                    panelPageChatBehaviorPosition.setVisibility(View.VISIBLE);
                }
            } else if (tag.equals("wt")) {
                panelPageChatWidgetCodeBlock.setVisibility(View.GONE);
                panelPageChatBehaviorPosition.setVisibility(View.GONE);
                if (panelPageChatBehaviorTimingsCode.getVisibility() == View.VISIBLE) {
                    panelPageChatBehaviorTimingsCode.setVisibility(View.GONE);
                } else {
                    panelPageChatBehaviorTimingsCode.setVisibility(View.VISIBLE);
                }
            }


            if (tag.equals("wcb") && panelPageChatWidgetCodeBlock.getVisibility() == View.VISIBLE) {
                imgPageChatWidgetCodeBlockStepArrow.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_up));
            } else {
                imgPageChatWidgetCodeBlockStepArrow.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_down));
            }

            if (tag.equals("wbp") && panelPageChatBehaviorPosition.getVisibility() == View.VISIBLE) {
                imgPageChatBehaviorPositionStepArrow.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_up));
            } else {
                imgPageChatBehaviorPositionStepArrow.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_down));
            }

            if (tag.equals("wt") && panelPageChatBehaviorTimingsCode.getVisibility() == View.VISIBLE) {
                imgPageChatBehaviorTimingStepArrow.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_up));
            } else {
                imgPageChatBehaviorTimingStepArrow.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_down));
            }
        }
    }

    /**
     * There is a single expiration subpanel, toggled open or closed. Its arrow shows up only while
     * it is open.
     */
    public void onPageSettingsExpirationStepClickHandler(View v) {
        String tag = v.getTag().toString();
        if (tag != null) {
            if (tag.equals("pse")) {
                if (panelPageSettingsExpiration.getVisibility() == View.VISIBLE) {
                    panelPageSettingsExpiration.setVisibility(View.GONE);
                } else {
                    panelPageSettingsExpiration.setVisibility(View.VISIBLE);
                }
            }


            if (tag.equals("pse") && panelPageSettingsExpiration.getVisibility() == View.VISIBLE) {
                imgPageSettingsExpirationStepArrow.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_up));
            } else {
                imgPageSettingsExpirationStepArrow.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_down));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // A connectivity status of 0 shows the no-internet label. Errors are only logged, so
            // the rest of onResume still runs.
            if (NetworkUtil.getConnectivityStatus(getApplicationContext()) == 0) {
                labelNoInternet.setVisibility(View.VISIBLE);
            } else {
                labelNoInternet.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // This is registered on every resume and paired with the unregister in onPause, so the
        // receiver is only active while the screen is in the foreground.
        registerReceiver(channelPageReceiver, new IntentFilter("io.garronex.channel"));
        try {
            // The page is reloaded from the DAO on every resume, so changes saved on the chat,
            // call or CLOG settings screens show up on return.
            ChannelPage _page = channelDAO.getChannelPageByFBID(channelPageFBId);
            // A missing record or an id of 0 or less leaves the switches and the in-memory page as
            // they were. Any status other than 1 counts as off.
            if (_page != null && _page.getId() > 0) {
                // The flags are cleared before the setChecked calls below, so they only reflect
                // changes made after this reload.
                switchPageChatStatusTouched = false;
                switchPageCallStatusTouched = false;
                switchPageClogStatusTouched = false;
                if(_page.getMemberChatStatus() == 1){
                    // The in-memory channelPage is kept in step with the stored record as each
                    // switch is set.
                    channelPage.setMemberChatStatus(1);
                    switchPageChatStatus.setChecked(true);
                    txtPageChatServiceStatus.setBackgroundResource(R.drawable.bg_circle_on);
                }else{
                    switchPageChatStatus.setChecked(false);
                    channelPage.setMemberChatStatus(0);
                    txtPageChatServiceStatus.setBackgroundResource(R.drawable.bg_circle_off);
                }

                if(_page.getMemberCallStatus() == 1){
                    switchPageCallStatus.setChecked(true);
                    channelPage.setMemberCallStatus(1);
                    txtCallServiceStatus.setBackgroundResource(R.drawable.bg_circle_on);
                }else{
                    switchPageCallStatus.setChecked(false);
                    channelPage.setMemberCallStatus(0);
                    txtCallServiceStatus.setBackgroundResource(R.drawable.bg_circle_off);
                }
                if(_page.getMemberCLOGStatus() == 1){
                    switchPageClogStatus.setChecked(true);
                    channelPage.setMemberCLOGStatus(1);
                    txtClogServiceStatus.setBackgroundResource(R.drawable.bg_circle_on);
                }else{
                    switchPageClogStatus.setChecked(false);
                    channelPage.setMemberCLOGStatus(0);
                    txtClogServiceStatus.setBackgroundResource(R.drawable.bg_circle_off);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which the catch absorbs. This covers the case where onResume failed before
            // registering.
            unregisterReceiver(channelPageReceiver);
            Log.d("@ChannelDebug", "Pause-1");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The dialog is dismissed and the field cleared when the activity stops, so no dialog
        // stays attached to a stopped window. A later null check can then tell that no progress is
        // shown.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
}
