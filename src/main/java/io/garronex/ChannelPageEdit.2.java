package io.garronex;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.SwitchCompat;
import io.garronex.adapter.PageMemberListAdapter;
import io.garronex.adapter.PageTeamListAdapter;
import io.garronex.custom.FoldedPageView;
import io.garronex.dao.ChannelDAO;
import io.garronex.model.ChannelPage;
import io.garronex.model.PageTeam;
import io.garronex.model.TeamMember;
import io.garronex.util.Helper;
import java.util.List;

/**
 * Editor screen for one channel page. Besides the form, it keeps its in-memory page, team list and
 * member list in step with broadcast events and refreshes the list adapters after changes.
 */
public class ChannelPageEdit extends BaseAppCompatActivity {
    /**
     * Used for the Toast shown when the edited page is deleted.
     */
    public Context mContext;
    private ChannelPage channelPage;
    private ChannelDAO channelDAO;
    private TextView txtChannelPageInitLetter, labelChannelPageUniqueName, txtChannelPageUrlUniqueName,
            txtChannelPageEmailName, txtChannelPageUrlUniqueID, txtChannelPageUniqueIDEmailName, txtPageStatus,
            labelNoInternet,labelNoTeams;
    private FoldedPageView imgChannelPageLogo;
    private CheckBox chkPageUrl, chkPageUniqueUrl,
            chkPageUniqueNameEmail, chkPageUniqueIDEmail;
    /**
     * Touched flags for the URL, email and QR checkboxes. The page-updated event resets them to
     * false before reapplying checkbox states.
     */
    private boolean isChkPageUniqueNameTouched = false, isChkPageUniqueIDTouched = false,
            isChkPageUniqueNameEmailTouched = false, isChkPageUniqueIDEmailTouched = false, isChkPageQRCodeTouched = false;
    private EditText txtChannelPageTitle, txtChannelPageDesc, txtWidgetEmbeddedCode;

    private SwitchCompat switchChannelPageLive, switchPageWidgetStatus, switchPageEngageStatus;
    /**
     * Touched flags for the three switches. Only switchChannelPageLiveTouched has an explicit
     * initial value; the other two default to false.
     */
    private boolean switchChannelPageLiveTouched = false, switchPageWidgetStatusTouched, switchPageEngageStatusTouched;
    private ImageView imgQRCode,imgCallList;
    private Spinner listChatIconPosition, listShowChatIconDelay, listShowChatEngagePopupDelay, listShowChatUserEngageDelay;
    private boolean listShowChatIconDelayTouched = false, listShowChatUserEngageDelayTouched = false, listShowChatEngagePopupDelayTouched = false;
    /**
     * Values backing the delay spinners. A stored delay is turned into a spinner index by its
     * position in these arrays.
     */
    private int[] iconDelayArray, delayArray;
    private SharedPreferences mSession;
    /**
     * Fbid of the page being edited. Used for the download-reload event, which replaces
     * channelPage itself.
     */
    private String channelPageFBId;
    private PageMemberListAdapter pageMemberListAdapter;
    private PageTeamListAdapter pageTeamListAdapter;

    /**
     * Single receiver for all page-editor events. The event kind is the "receiver" extra, matched
     * case-insensitively, and its payload is the nested "data" bundle. Intents without extras are
     * ignored. Everything runs inside one try/catch, so a missing "data" bundle, a null lookup
     * result or a null "receiver" value only logs a stack trace and drops that event.
     */
    private BroadcastReceiver channelPageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                try {
                    if (bundle.containsKey("receiver")) {
                        Log.d("@PageTeamDebug", "Receiver :" + bundle.getString("receiver"));
                        if (bundle.getString("receiver").equalsIgnoreCase("network_status")) {
                            try {
                                Bundle networkBundleRcv = bundle.getBundle("data");
                                // Shows the offline label only when a status of 0 is present. A
                                // missing "data" bundle or missing "status" key hides it, as does
                                // any other value.
                                if(networkBundleRcv != null && networkBundleRcv.containsKey("status") && networkBundleRcv.getInt("status") == 0)
                                    labelNoInternet.setVisibility(View.VISIBLE);
                                else
                                    labelNoInternet.setVisibility(View.GONE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (bundle.getString("receiver").equalsIgnoreCase("ch_page_qr_code")) {
                            Bundle bundleRcv = bundle.getBundle("data");
                            ChannelPage channelPage = channelDAO.getChannelPageByFBID(bundleRcv.getString("channel_page_fbid"));
                            // The local channelPage shadows the field, hence the qualified
                            // ChannelPageEdit.this. Pages are compared by id, so events for other
                            // pages are ignored.
                            if(channelPage != null && ChannelPageEdit.this.channelPage.getId() == channelPage.getId()) {
                                // Only a non-null bitmap is applied, so a missing QR code never
                                // blanks the one already shown.
                                if (channelPage.getQrCode() != null) {
                                    imgQRCode.setImageBitmap(channelPage.getQrCode());
                                    ChannelPageEdit.this.channelPage.setQrCode(channelPage.getQrCode());
                                    ChannelPageEdit.this.channelPage.setQrCodeURL(channelPage.getQrCodeURL());
                                }
                            }
                        } else if (bundle.getString("receiver").equalsIgnoreCase("ch_page_info_thumb")) {
                            Bundle bundleRcv = bundle.getBundle("data");
                            ChannelPage channelPage = channelDAO.getChannelPageByFBID(bundleRcv.getString("channel_page_fbid"));
                            if(channelPage != null && ChannelPageEdit.this.channelPage.getId() == channelPage.getId()) {
                                // Once a logo bitmap exists, the initial-letter placeholder is
                                // hidden. The custom view is invalidated so it redraws with the
                                // new icon.
                                if (channelPage.getLogo() != null) {
                                    imgChannelPageLogo.setPageIcon(channelPage.getLogo());
                                    txtChannelPageInitLetter.setVisibility(View.GONE);
                                    imgChannelPageLogo.invalidate();
                                    ChannelPageEdit.this.channelPage.setLogo(channelPage.getLogo());
                                    ChannelPageEdit.this.channelPage.setLogoUrl(channelPage.getLogoUrl());
                                }
                            }
                        } else if (bundle.getString("receiver").equalsIgnoreCase("ch_page_data_downloaded")) {
                            Bundle bundleRcv = bundle.getBundle("data");
                            // Matched against channelPageFBId rather than channelPage, because the
                            // field below is replaced wholesale. After a fixed 2000 ms delay the
                            // page is reloaded from the DAO and the whole form is rebuilt. A
                            // Handler created without a Looper posts to the thread running
                            // onReceive.
                            if (bundleRcv.getString("page_fbid").equals(channelPageFBId)) {
                                Handler pageDelayedHandler = new Handler();
                                pageDelayedHandler.postDelayed(new Runnable() {
                                    public void run() {
                                        // Replaces the edited object entirely. Values held only on
                                        // the previous instance are not carried over.
                                        channelPage = channelDAO.getChannelPageByFBID(channelPageFBId);
                                        loadPageData();
                                    }
                                }, 2000);
                            }
                        } else if (bundle.getString("receiver").equalsIgnoreCase("ch_page_updated")) {
                            Bundle bundleRcv = bundle.getBundle("data");
                            ChannelPage channelPage = channelDAO.getChannelPageByFBID(bundleRcv.getString("channel_page_fbid"));
                            // Copies the refreshed fields one by one into the page being edited
                            // instead of swapping the object. Anything not listed here keeps its
                            // current value: QR code, logo, team list, member list and permission
                            // lists.
                            if(channelPage != null && ChannelPageEdit.this.channelPage.getId() == channelPage.getId()) {
                                ChannelPageEdit.this.channelPage.setPageStatus(channelPage.getPageStatus());
                                ChannelPageEdit.this.channelPage.setUniqueName(channelPage.getUniqueName());
                                ChannelPageEdit.this.channelPage.setUniqueID(channelPage.getUniqueID());
                                ChannelPageEdit.this.channelPage.setTitle(channelPage.getTitle());
                                ChannelPageEdit.this.channelPage.setDesc(channelPage.getDesc());
                                ChannelPageEdit.this.channelPage.setWidgetStatus(channelPage.getWidgetStatus());
                                ChannelPageEdit.this.channelPage.setEngageStatus(channelPage.getEngageStatus());
                                ChannelPageEdit.this.channelPage.setButtonDelay(channelPage.getButtonDelay());
                                ChannelPageEdit.this.channelPage.setEngageDelay(channelPage.getEngageDelay());
                                ChannelPageEdit.this.channelPage.setEngagePopupDelay(channelPage.getEngagePopupDelay());
                                ChannelPageEdit.this.channelPage.setIconPosition(channelPage.getIconPosition());
                                ChannelPageEdit.this.channelPage.setEmbeddedCode(channelPage.getEmbeddedCode());

                                ChannelPageEdit.this.channelPage.setListChangeTimestamp(channelPage.getListChangeTimestamp());
                                ChannelPageEdit.this.channelPage.setDetailsChangeTimestamp(channelPage.getDetailsChangeTimestamp());

                                // Each touched flag is set back to false before its widget is
                                // changed from the refreshed page below. The checkbox flags are
                                // cleared at the same stage.
                                switchChannelPageLiveTouched = false;
                                switchChannelPageLive.setChecked((ChannelPageEdit.this.channelPage.getPageStatus() == 1));
                                // Label text keeps its trailing space.
                                switchChannelPageLive.setText((ChannelPageEdit.this.channelPage.getPageStatus() == 1) ?
                                        "PAGE ONLINE " : "PAGE OFFLINE ");
                                if (ChannelPageEdit.this.channelPage.getPageStatus() == 1) {
                                    txtPageStatus.setBackgroundResource(R.drawable.bg_circle_on);
                                } else {
                                    txtPageStatus.setBackgroundResource(R.drawable.bg_circle_off);
                                }

                                //Page Title
                                labelChannelPageUniqueName.setText(ChannelPageEdit.this.channelPage.getUniqueName());
                                labelChannelPageUniqueName.setVisibility(View.VISIBLE);

                                //Page Details
                                txtChannelPageTitle.setText((ChannelPageEdit.this.channelPage.getTitle() == null) ? "" : ChannelPageEdit.this.channelPage.getTitle());
                                txtChannelPageDesc.setText((ChannelPageEdit.this.channelPage.getDesc() == null) ? "" : ChannelPageEdit.this.channelPage.getDesc());

                                //Page Config
                                txtChannelPageUrlUniqueName.setText("/" + ChannelPageEdit.this.channelPage.getUniqueName());
                                txtChannelPageUrlUniqueID.setText("/" + ChannelPageEdit.this.channelPage.getUniqueID());
                                txtChannelPageEmailName.setText(ChannelPageEdit.this.channelPage.getUniqueName() + "@rapo.chat");
                                txtChannelPageUniqueIDEmailName.setText(ChannelPageEdit.this.channelPage.getUniqueID() + "@rapo.chat");

                                switchPageWidgetStatusTouched = false;
                                switchPageEngageStatusTouched = false;
                                listShowChatIconDelayTouched = false;
                                listShowChatUserEngageDelayTouched = false;
                                listShowChatEngagePopupDelayTouched = false;

                                switchPageWidgetStatus.setChecked((ChannelPageEdit.this.channelPage.getWidgetStatus() == 1));
                                txtWidgetEmbeddedCode.setText("" + ChannelPageEdit.this.channelPage.getEmbeddedCode());

                                // Stored icon position is 1-based while spinner indices are
                                // 0-based. Position 1 selects index 0, position 3 selects index 2.
                                listChatIconPosition.setSelection(ChannelPageEdit.this.channelPage.getIconPosition() - 1);

                                switchPageEngageStatus.setChecked((ChannelPageEdit.this.channelPage.getEngageStatus() == 1));
                                // Delays are stored as values, not spinner indices.
                                // Helper.indexOfNumber maps the value to its position in the
                                // matching array. If the value is the third entry of the array,
                                // index 2 is selected. Button delay uses iconDelayArray, while
                                // engage and popup delays share delayArray.
                                listShowChatIconDelay.setSelection(Helper.indexOfNumber(iconDelayArray, ChannelPageEdit.this.channelPage.getButtonDelay()));
                                listShowChatUserEngageDelay.setSelection(Helper.indexOfNumber(delayArray, ChannelPageEdit.this.channelPage.getEngageDelay()));
                                listShowChatEngagePopupDelay.setSelection(Helper.indexOfNumber(delayArray, ChannelPageEdit.this.channelPage.getEngagePopupDelay()));

                                isChkPageUniqueNameTouched = false;
                                isChkPageUniqueIDTouched = false;
                                isChkPageUniqueNameEmailTouched = false;
                                isChkPageUniqueIDEmailTouched = false;
                                isChkPageQRCodeTouched = false;

                                // Status 1 checks the box; any other value leaves it unchecked.
                                // The same rule applies to the three checkboxes below.
                                if(ChannelPageEdit.this.channelPage.getPageUrlStatus() == 1)
                                    chkPageUrl.setChecked(true);
                                else
                                    chkPageUrl.setChecked(false);

                                if(ChannelPageEdit.this.channelPage.getPageUniqueUrlStatus() == 1)
                                    chkPageUniqueUrl.setChecked(true);
                                else
                                    chkPageUniqueUrl.setChecked(false);

                                if(ChannelPageEdit.this.channelPage.getPageUniqueNameEmailStatus() == 1)
                                    chkPageUniqueNameEmail.setChecked(true);
                                else
                                    chkPageUniqueNameEmail.setChecked(false);

                                if(ChannelPageEdit.this.channelPage.getPageUniqueIDEmailStatus() == 1)
                                    chkPageUniqueIDEmail.setChecked(true);
                                else
                                    chkPageUniqueIDEmail.setChecked(false);
                            }
                        } else if (bundle.getString("receiver").equalsIgnoreCase("channel_page_deleted")) {
                            Bundle bundleRcv = bundle.getBundle("data");
                            String pageFbid = bundleRcv.getString("page_fbid");
                            Log.d("@PageDelDebug", pageFbid);
                            // Closes the editor only when the deleted page's fbid equals the one
                            // being edited. A null page_fbid is ignored.
                            if(pageFbid != null && (channelPage != null && channelPage.getFbID().equals(pageFbid))) {
                                //Page deleted, close the editor
                                Toast.makeText(mContext, "Channel page is deleted successfully!!!", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        }else if (bundle.getString("receiver").equalsIgnoreCase("ch_page_permissions_updated")) {
                            Bundle bundleRcv = bundle.getBundle("data");
                            ChannelPage channelPage = channelDAO.getChannelPageByFBID(bundleRcv.getString("channel_page_fbid"));
                            // Copies only the four permission lists, then rebuilds the permission
                            // section from them.
                            if(channelPage != null && ChannelPageEdit.this.channelPage != null && ChannelPageEdit.this.channelPage.getId() == channelPage.getId()) {
                                ChannelPageEdit.this.channelPage.setPagePermissionLinkSharingList(channelPage.getPagePermissionLinkSharingList());
                                ChannelPageEdit.this.channelPage.setPagePermissionLoginDomainList(channelPage.getPagePermissionLoginDomainList());
                                ChannelPageEdit.this.channelPage.setPagePermissionCustomSharingList(channelPage.getPagePermissionCustomSharingList());
                                ChannelPageEdit.this.channelPage.setPagePermissionLocationList(channelPage.getPagePermissionLocationList());
                                updatePagePermissions();
                            }
                        }else if (bundle.getString("receiver").equalsIgnoreCase("page_team_added")) {
                            Bundle bundleRcv = bundle.getBundle("data");
                            String pageFbid = bundleRcv.getString("page_fbid");
                            // Reloads the page from the DAO and appends only teams the open page
                            // does not yet hold. Existing teams are left untouched.
                            if(pageFbid != null && (channelPage != null && channelPage.getFbID().equals(pageFbid))) {
                                ChannelPage pg = channelDAO.getChannelPageByFBID(pageFbid);
                                List<PageTeam> pageTeamList = pg.getPageTeamList();
                                for (PageTeam team: pageTeamList) {
                                    if(!(channelPage.getPageTeamList().contains(team))) {
                                        channelPage.getPageTeamList().add(team);
                                        // Page members who belong to the newly added team get
                                        // their capabilities recomputed from the stored member
                                        // record.
                                        for (TeamMember teamMember : team.getTeamMemberList()) {
                                            if(channelPage.getPageMemberList().contains(teamMember)) {
                                                TeamMember pageMember = channelDAO.getPageMember(pageFbid, teamMember.getRapoId());
                                                updatePageMemberCapabilities(pageMember, null);

                                            }
                                        }

                                        // The empty-teams label is only refreshed when a team was
                                        // actually added in this pass.
                                        if(channelPage.getPageTeamList().size() == 0)
                                            labelNoTeams.setVisibility(View.VISIBLE);
                                        else
                                            labelNoTeams.setVisibility(View.GONE);
                                    }
                                }
                                if(pageTeamListAdapter!=null) {
                                    pageTeamListAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                        else if (bundle.getString("receiver").equalsIgnoreCase("page_team_services_updated")) {
                            Bundle bundleRcv = bundle.getBundle("data");
                            String pageFbid = bundleRcv.getString("page_fbid");
                            if(pageFbid != null && (channelPage != null && channelPage.getFbID().equals(pageFbid))) {
                                ChannelPage pg = channelDAO.getChannelPageByFBID(pageFbid);
                                List<PageTeam> pageTeamList = pg.getPageTeamList();
                                for (PageTeam team: pageTeamList) {
                                    // New teams are appended whole. For teams already present only
                                    // chat, call and page status are copied, leaving members,
                                    // locations and other lists as they are.
                                    if(!(channelPage.getPageTeamList().contains(team))) {
                                        channelPage.getPageTeamList().add(team);

                                    }else{
                                        channelPage.getPageTeamList().get(channelPage.getPageTeamList().indexOf(team)).setChatStatus(team.getChatStatus());
                                        channelPage.getPageTeamList().get(channelPage.getPageTeamList().indexOf(team)).setCallStatus(team.getCallStatus());
                                        channelPage.getPageTeamList().get(channelPage.getPageTeamList().indexOf(team)).setPageStatus(team.getPageStatus());
                                    }
                                }
                                if(pageTeamListAdapter!=null) {
                                    pageTeamListAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                        else if (bundle.getString("receiver").equalsIgnoreCase("page_team_deleted")) {
                            // Has its own try/catch so failures here are logged under the team
                            // debug tag before the outer catch would see them.
                            try {
                                Bundle bundleRcv = bundle.getBundle("data");
                                String pageFbid = bundleRcv.getString("page_fbid");
                                String teamFbid = bundleRcv.getString("team_fbid");
                                if(pageFbid != null && (channelPage != null && channelPage.getFbID().equals(pageFbid))) {
                                    // Lookup probe carrying only the team fbid.
                                    // contains/indexOf/remove on the team list find the real entry
                                    // only when PageTeam equality rests on that id. The member and
                                    // group branches below build probes the same way.
                                    PageTeam team = new PageTeam();
                                    team.setTeamFBID(teamFbid);
                                    if(channelPage.getPageTeamList().contains(team)) {
                                        PageTeam pageTeam = channelPage.getPageTeamList().get(channelPage.getPageTeamList().indexOf(team));
                                        Log.d("@PageTeamDebug", "Page Member exist");
                                        // Members of the departing team who are also page members
                                        // get their capabilities recomputed from their DAO record.
                                        // This happens before the team leaves the list.
                                        for (TeamMember teamMember : pageTeam.getTeamMemberList()) {
                                            if(channelPage.getPageMemberList().contains(teamMember)) {
                                                Log.d("@PageTeamDebug", "Page Member exist!!!");
                                                TeamMember pageMember = channelDAO.getPageMember(pageFbid, teamMember.getRapoId());
                                                updatePageMemberCapabilities(pageMember, null);
                                            }else {
                                                Log.d("@PageTeamDebug", "Page Member not exist");
                                            }
                                        }
                                        // remove uses the list entry found above, not the probe.
                                        channelPage.getPageTeamList().remove(pageTeam);

                                        if(channelPage.getPageTeamList().size() == 0)
                                            labelNoTeams.setVisibility(View.VISIBLE);
                                        else
                                            labelNoTeams.setVisibility(View.GONE);

                                        if(pageTeamListAdapter!=null) {
                                            pageTeamListAdapter.notifyDataSetChanged();
                                        }
                                    }else{
                                        Log.d("@PageTeamDebug", "Page Team not exist");
                                    }
                                }
                            }catch (Exception e){
                                Log.d("@PageTeamDebug", "Error :"+e.getMessage());
                                e.printStackTrace();
                            }
                        }
                        else if (bundle.getString("receiver").equalsIgnoreCase("page_team_default_updated")) {
                            Bundle bundleRcv = bundle.getBundle("data");
                            String pageFbid = bundleRcv.getString("page_fbid");
                            String teamFbid = bundleRcv.getString("team_fbid");
                            Log.d("@PageTeamDebug", pageFbid+"##"+teamFbid);
                            if(pageFbid != null && (channelPage != null && channelPage.getFbID().equals(pageFbid))) {
                                // Only an existing team is explicitly flagged as default (1). A
                                // team not yet in the list is appended as the DAO returned it.
                                PageTeam pageTeam = channelDAO.getPageTeamBYFBID(teamFbid);
                                if(pageTeam != null && channelPage.getPageTeamList().contains(pageTeam)){
                                    channelPage.getPageTeamList().get(channelPage.getPageTeamList().indexOf(pageTeam)).setIsDefault(1);
                                    Log.d("@PageTeamDebug", "Team exist and default updated!!!");
                                }else{
                                    channelPage.getPageTeamList().add(pageTeam);
                                    Log.d("@PageTeamDebug", "Team not exist and added");
                                }

                                // Clears the default flag on every team whose fbid differs from
                                // the event's, so only the named team can stay default. Example: A
                                // is default and the event names B; B becomes 1 and A becomes 0.
                                // If team_fbid is absent, equals(null) is false for every team, so
                                // all are reset.
                                for (PageTeam pg : channelPage.getPageTeamList()) {
                                    if(!pg.getTeamFBID().equals(teamFbid)) {
                                        pg.setIsDefault(0);
                                        Log.d("@PageTeamDebug", "Reset default of " + pg.getTeamTitle());
                                    }
                                }
                                if(pageTeamListAdapter != null){
                                    pageTeamListAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                        else if (bundle.getString("receiver").equalsIgnoreCase("page_team_members_updated")) {
                            Bundle bundleRcv = bundle.getBundle("data");
                            String pageFbid = bundleRcv.getString("page_fbid");
                            String teamFbid = bundleRcv.getString("team_fbid");
                            Log.d("@PageTeamDebug", pageFbid+"##"+teamFbid);

                            if(pageFbid != null && (channelPage != null && channelPage.getFbID().equals(pageFbid))) {
                                PageTeam pageTeam = channelDAO.getPageTeamBYFBID(teamFbid);
                                // A team not yet on the page is appended whole. An existing one
                                // gets only its member list replaced.
                                if(pageTeam != null && channelPage.getPageTeamList().contains(pageTeam))
                                    channelPage.getPageTeamList().get(channelPage.getPageTeamList().indexOf(pageTeam)).setTeamMemberList(pageTeam.getTeamMemberList());
                                else
                                    channelPage.getPageTeamList().add(pageTeam);
                            }
                            // Runs for every event of this kind, even when the page fbid did not
                            // match.
                            if(pageTeamListAdapter != null){
                                pageTeamListAdapter.notifyDataSetChanged();
                            }
                        }else if (bundle.getString("receiver").equalsIgnoreCase("page_member_role_updated")) {
                            Bundle bundleRcv = bundle.getBundle("data");
                            String pageFbid = bundleRcv.getString("page_fbid");
                            String memberId = bundleRcv.getString("member_id");
                            // getInt yields 0 when "role" is absent, so a missing role is stored
                            // as 0.
                            int role = bundleRcv.getInt("role");
                            Log.d("@PageTeamDebug", pageFbid+"##"+memberId);

                            if(pageFbid != null && (channelPage != null && channelPage.getFbID().equals(pageFbid))) {
                                TeamMember member = new TeamMember();
                                member.setRapoId(memberId);
                                // Updates the role of an already-listed member only. Unknown
                                // member ids are ignored.
                                if(channelPage.getPageMemberList().contains(member))
                                    channelPage.getPageMemberList().get(channelPage.getPageMemberList().indexOf(member)).setRole(role);
                            }
                        }else if (bundle.getString("receiver").equalsIgnoreCase("page_team_member_deleted")) {
                            Bundle bundleRcv = bundle.getBundle("data");
                            String pageFbid = bundleRcv.getString("page_fbid");
                            String teamFbid = bundleRcv.getString("team_fbid");
                            String memberId = bundleRcv.getString("member_id");
                            Log.d("@PageTeamDebug",  pageFbid+"##"+teamFbid+"#"+memberId);

                            if(pageFbid != null && (channelPage != null && channelPage.getFbID().equals(pageFbid))) {
                                TeamMember member = new TeamMember();
                                member.setRapoId(memberId);
                                if(channelPage.getPageMemberList().contains(member)) {
                                    PageTeam team = new PageTeam();
                                    team.setTeamFBID(teamFbid);

                                    // Removes only that team from the member's groups. The member
                                    // stays on the page.
                                    if(channelPage.getPageMemberList().get(channelPage.getPageMemberList().indexOf(member)).getMemberGroups().contains(team)) {
                                        channelPage.getPageMemberList().get(channelPage.getPageMemberList().indexOf(member)).getMemberGroups().remove(team);
                                        pageMemberListAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                        else if (bundle.getString("receiver").equalsIgnoreCase("page_team_member_added")) {
                            Bundle bundleRcv = bundle.getBundle("data");
                            String pageFbid = bundleRcv.getString("page_fbid");
                            String teamFbid = bundleRcv.getString("team_fbid");
                            String memberId = bundleRcv.getString("member_id");
                            Log.d("@PageTeamDebug",  pageFbid+"##"+teamFbid+"#"+memberId);

                            if(pageFbid != null && (channelPage != null && channelPage.getFbID().equals(pageFbid))) {
                                TeamMember member = channelDAO.getPageMember(pageFbid, memberId);
                                // Nothing changes when the DAO has no record for this member on
                                // this page.
                                if(member != null) {

                                    // An existing member gets only its group list replaced. A
                                    // member the page does not hold is appended whole.
                                    if (channelPage.getPageMemberList().contains(member))
                                        channelPage.getPageMemberList().get(channelPage.getPageMemberList().indexOf(member)).setMemberGroups(member.getMemberGroups());
                                    else
                                        channelPage.getPageMemberList().add(member);

                                    pageMemberListAdapter.notifyDataSetChanged();
                                }
                            }
                        }else if (bundle.getString("receiver").equalsIgnoreCase("page_team_locations_updated")) {
                            Bundle bundleRcv = bundle.getBundle("data");
                            String pageFbid = bundleRcv.getString("page_fbid");
                            String teamFbid = bundleRcv.getString("team_fbid");
                            Log.d("@PageTeamDebug",  channelPage.getFbID()+"=="+pageFbid+"##"+teamFbid);
                            if(pageFbid != null && (channelPage != null && channelPage.getFbID().equals(pageFbid))) {
                                Log.d("@PageTeamDebug",  "Page locations update request....");
                                PageTeam pageTeam = channelDAO.getPageTeamBYFBID(teamFbid);
                                // An existing team gets only its location list replaced; otherwise
                                // the DAO team is appended.
                                if (pageTeam != null && channelPage.getPageTeamList().contains(pageTeam)) {
                                    Log.d("@PageTeamDebug",
                                            pageTeam.getTeamLocationList().size()+"#"+channelPage.getPageTeamList().get(channelPage.getPageTeamList().
                                                    indexOf(pageTeam)).getTeamLocationList().size());

                                    channelPage.getPageTeamList().get(channelPage.getPageTeamList().
                                            indexOf(pageTeam)).setTeamLocationList(pageTeam.getTeamLocationList());
                                } else
                                    channelPage.getPageTeamList().add(pageTeam);

                                // Every member of the updated team has capabilities recomputed
                                // with the "locations" scope. The DAO record is fetched per
                                // member.
                                for (TeamMember member: pageTeam.getTeamMemberList()) {
                                    TeamMember pageMember = channelDAO.getPageMember(pageFbid, member.getRapoId());
                                    updatePageMemberCapabilities(pageMember, "locations");
                                }
                            }
                            if(pageTeamListAdapter!=null) {
                                pageTeamListAdapter.notifyDataSetChanged();
                            }
                        }else if (bundle.getString("receiver").equalsIgnoreCase("page_team_webpages_updated")) {
                            Bundle bundleRcv = bundle.getBundle("data");
                            String pageFbid = bundleRcv.getString("page_fbid");
                            String teamFbid = bundleRcv.getString("team_fbid");
                            Log.d("@PageTeamDebug",  pageFbid+"##"+teamFbid);
                            if(pageFbid != null && (channelPage != null && channelPage.getFbID().equals(pageFbid))) {
                                PageTeam pageTeam = channelDAO.getPageTeamBYFBID(teamFbid);
                                // An existing team gets only its allowed web page list replaced;
                                // otherwise the DAO team is appended.
                                if(pageTeam != null && channelPage.getPageTeamList().contains(pageTeam))
                                    channelPage.getPageTeamList().get(channelPage.getPageTeamList().indexOf(pageTeam)).setTeamAccessWebPageList(pageTeam.getTeamAccessWebPageList());
                                else
                                    channelPage.getPageTeamList().add(pageTeam);

                                // Recomputes each team member's capabilities with the "webpages"
                                // scope.
                                for (TeamMember member: pageTeam.getTeamMemberList()) {
                                    TeamMember pageMember = channelDAO.getPageMember(pageFbid, member.getRapoId());
                                    updatePageMemberCapabilities(pageMember, "webpages");
                                }
                            }
                            if(pageTeamListAdapter!=null) {
                                pageTeamListAdapter.notifyDataSetChanged();
                            }
                        }else if (bundle.getString("receiver").equalsIgnoreCase("page_team_timeslots_updated")) {
                            Bundle bundleRcv = bundle.getBundle("data");
                            String pageFbid = bundleRcv.getString("page_fbid");
                            String teamFbid = bundleRcv.getString("team_fbid");
                            Log.d("@PageTeamDebug",  pageFbid+"##"+teamFbid);
                            if(pageFbid != null && (channelPage != null && channelPage.getFbID().equals(pageFbid))) {
                                PageTeam pageTeam = channelDAO.getPageTeamBYFBID(teamFbid);
                                // An existing team gets only its time slot list replaced;
                                // otherwise the DAO team is appended.
                                if(pageTeam != null && channelPage.getPageTeamList().contains(pageTeam))
                                    channelPage.getPageTeamList().get(channelPage.getPageTeamList().indexOf(pageTeam)).setTeamTimeSlotList(pageTeam.getTeamTimeSlotList());
                                else
                                    channelPage.getPageTeamList().add(pageTeam);

                                for (TeamMember member: pageTeam.getTeamMemberList()) {
                                    TeamMember pageMember = channelDAO.getPageMember(pageFbid, member.getRapoId());
                                    updatePageMemberCapabilities(pageMember, "locations");
                                }
                            }
                            if(pageTeamListAdapter!=null) {
                                pageTeamListAdapter.notifyDataSetChanged();
                            }
                        }else if (bundle.getString("receiver").equalsIgnoreCase("page_team_languages_updated")) {
                            Bundle bundleRcv = bundle.getBundle("data");
                            String pageFbid = bundleRcv.getString("page_fbid");
                            String teamFbid = bundleRcv.getString("team_fbid");
                            Log.d("@PageTeamDebug",  pageFbid+"##"+teamFbid);
                            if(pageFbid != null && (channelPage != null && channelPage.getFbID().equals(pageFbid))) {
                                PageTeam pageTeam = channelDAO.getPageTeamBYFBID(teamFbid);
                                // An existing team gets only its language list replaced; otherwise
                                // the DAO team is appended.
                                if(pageTeam != null && channelPage.getPageTeamList().contains(pageTeam))
                                    channelPage.getPageTeamList().get(channelPage.getPageTeamList().indexOf(pageTeam)).setTeamLanguageList(pageTeam.getTeamLanguageList());
                                else
                                    channelPage.getPageTeamList().add(pageTeam);

                                // Recomputes each team member's capabilities with the "languages"
                                // scope.
                                for (TeamMember member: pageTeam.getTeamMemberList()) {
                                    TeamMember pageMember = channelDAO.getPageMember(pageFbid, member.getRapoId());
                                    updatePageMemberCapabilities(pageMember, "languages");
                                }
                            }
                            if(pageTeamListAdapter!=null) {
                                pageTeamListAdapter.notifyDataSetChanged();
                            }
                        }
                        else if (bundle.getString("receiver").equalsIgnoreCase("page_member_locations_updated")) {
                            // Own try/catch so a failure is logged under the team debug tag.
                            try {
                                Bundle bundleRcv = bundle.getBundle("data");
                                String pageFbid = bundleRcv.getString("page_fbid");
                                String memberRapoId = bundleRcv.getString("member_rapo_id");
                                Log.d("@PageTeamDebug", pageFbid + "##" + memberRapoId);
                                // Member-level events recompute just that member, with the scope
                                // named in the event kind.
                                if (pageFbid != null && (channelPage != null && channelPage.getFbID().equals(pageFbid))) {
                                    TeamMember member = channelDAO.getPageMember(pageFbid, memberRapoId);
                                    updatePageMemberCapabilities(member, "locations");
                                }
                            }catch (Exception e){
                                Log.d("@PageTeamDebug", "Error :"+e.getMessage());
                                e.printStackTrace();
                            }
                        }else if (bundle.getString("receiver").equalsIgnoreCase("page_member_languages_updated")) {
                            Bundle bundleRcv = bundle.getBundle("data");
                            String pageFbid = bundleRcv.getString("page_fbid");
                            String memberRapoId = bundleRcv.getString("member_rapo_id");
                            Log.d("@PageTeamDebug", channelPage.getFbID()+"="+pageFbid + "##" + memberRapoId);
                            if (pageFbid != null && (channelPage != null && channelPage.getFbID().equals(pageFbid))) {
                                Log.d("@PageTeamDebug", "OK");
                                TeamMember member = channelDAO.getPageMember(pageFbid, memberRapoId);
                                updatePageMemberCapabilities(member, "languages");
                            }
                        }else if (bundle.getString("receiver").equalsIgnoreCase("page_member_webpages_updated")) {
                            Bundle bundleRcv = bundle.getBundle("data");
                            String pageFbid = bundleRcv.getString("page_fbid");
                            String memberRapoId = bundleRcv.getString("member_rapo_id");
                            Log.d("@PageTeamDebug", pageFbid + "##" + memberRapoId);
                            if (pageFbid != null && (channelPage != null && channelPage.getFbID().equals(pageFbid))) {
                                TeamMember member = channelDAO.getPageMember(pageFbid, memberRapoId);
                                updatePageMemberCapabilities(member, "webpages");
                            }
                        }else if (bundle.getString("receiver").equalsIgnoreCase("page_member_timeslots_updated")) {
                            Bundle bundleRcv = bundle.getBundle("data");
                            String pageFbid = bundleRcv.getString("page_fbid");
                            String memberRapoId = bundleRcv.getString("member_rapo_id");
                            Log.d("@PageTeamDebug", pageFbid + "##" + memberRapoId);
                            if (pageFbid != null && (channelPage != null && channelPage.getFbID().equals(pageFbid))) {
                                TeamMember member = channelDAO.getPageMember(pageFbid, memberRapoId);
                                updatePageMemberCapabilities(member, "timeslots");
                            }
                        }
                        else if (bundle.getString("receiver").equalsIgnoreCase("page_member_added")) {
                            Bundle bundleRcv = bundle.getBundle("data");
                            String pageFbid = bundleRcv.getString("page_fbid");
                            String memberRapoId = bundleRcv.getString("member_rapo_id");

                            if(pageFbid != null && (channelPage != null && channelPage.getFbID().equals(pageFbid))) {
                                TeamMember member = new TeamMember();
                                member.setRapoId(memberRapoId);
                                // Acts only when the member is not yet listed. The full record is
                                // taken from the DAO member list.
                                if(!(channelPage.getPageMemberList().contains(member))) {
                                    List<TeamMember> teamMembers = channelDAO.getPageMemberList(pageFbid);
                                    // If the DAO list lacks this id, indexOf returns -1 and get
                                    // throws. The outer catch then drops the event and nothing is
                                    // added.
                                    member = teamMembers.get(teamMembers.indexOf(member));
                                    channelPage.getPageMemberList().add(member);
                                    // New members get their capabilities computed before the list
                                    // is redrawn.
                                    updateMemberCapabilities(member);
                                    pageMemberListAdapter.notifyDataSetChanged();
                                }
                            }
                        }else if (bundle.getString("receiver").equalsIgnoreCase("page_member_deleted")) {
                            Bundle bundleRcv = bundle.getBundle("data");
                            String pageFbid = bundleRcv.getString("page_fbid");
                            String memberRapoId = bundleRcv.getString("member_rapo_id");

                            if(pageFbid != null && (channelPage != null && channelPage.getFbID().equals(pageFbid))) {
                                TeamMember member = new TeamMember();
                                member.setRapoId(memberRapoId);
                                if(channelPage.getPageMemberList().contains(member)) {
                                    // Removal matches by rapo id through the probe, as contains
                                    // does above.
                                    channelPage.getPageMemberList().remove(member);
                                    pageMemberListAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                        else if (bundle.getString("receiver").equalsIgnoreCase("page_member_updated")) {
                            Bundle bundleRcv = bundle.getBundle("data");
                            String pageFbid = bundleRcv.getString("page_fbid");
                            String memberRapoId = bundleRcv.getString("member_rapo_id");

                            if(pageFbid != null && (channelPage != null && channelPage.getFbID().equals(pageFbid))) {
                                TeamMember member = channelDAO.getPageMember(pageFbid, memberRapoId);
                                TeamMember pageMember = new TeamMember();
                                pageMember.setRapoId(memberRapoId);
                                // A listed member gets only chat, call and page status and roles
                                // copied from the DAO record. A member the page does not hold is
                                // appended as the DAO returned it.
                                if(channelPage.getPageMemberList().contains(pageMember)) {
                                    pageMember = channelPage.getPageMemberList().get(channelPage.getPageMemberList().indexOf(pageMember));
                                    if(pageMember != null) {
                                        pageMember.setChatStatus(member.getChatStatus());
                                        pageMember.setChatRole(member.getChatRole());
                                        pageMember.setCallStatus(member.getCallStatus());
                                        pageMember.setCallRole(member.getCallRole());
                                        pageMember.setPageStatus(member.getPageStatus());
                                        pageMember.setPageRole(member.getPageRole());
                                    }
                                }else{
                                    channelPage.getPageMemberList().add(member);
                                }
                                pageMemberListAdapter.notifyDataSetChanged();
                            }
                        }
                        else if (bundle.getString("receiver").equalsIgnoreCase("page_member_status_updated")) {
                            Bundle bundleRcv = bundle.getBundle("data");
                            String pageFbid = bundleRcv.getString("page_fbid");
                            if(pageFbid != null && (channelPage != null && channelPage.getFbID().equals(pageFbid))) {
                                // Copies status only for members present both in the DAO page and
                                // in the open page. Members found only in the DAO are not added.
                                ChannelPage pg = channelDAO.getChannelPageByFBID(pageFbid);
                                List<TeamMember> pageMemberList = pg.getPageMemberList();
                                for (TeamMember member: pageMemberList) {
                                    if(channelPage.getPageMemberList().contains(member))
                                    channelPage.getPageMemberList().get(channelPage.getPageMemberList().indexOf(member)).setStatus(member.getStatus());
                                }
                                if(pageMemberListAdapter!=null) {
                                    pageMemberListAdapter.notifyDataSetChanged();
                                }
                            }
                        }else if (bundle.getString("receiver").equalsIgnoreCase("call_queue_updated")) {
                            // The call-list icon follows the "has_call_queues" session flag, which
                            // counts as false when absent.
                            if (mSession.getBoolean("has_call_queues",false))
                                imgCallList.setVisibility(View.VISIBLE);
                            else
                                imgCallList.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                    // Swallows any failure from the branches above so one bad event cannot crash
                    // the activity.
                    e.printStackTrace();
                }
            }
        }
    };
}
