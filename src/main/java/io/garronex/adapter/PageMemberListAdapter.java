/*
 * Renders a list of TeamMember rows, each with a collapsed summary and an expanded editor. The
 * editor covers the member's page role, the chat, call and page services with their roles and mute
 * states, and four condition lists: countries, web pages, time slots and languages.
 * onBindViewHolder reads flags stored on each TeamMember (isChecked, the four expand flags, the
 * statuses and the role codes) to decide visibility, then attaches listeners that change that same
 * TeamMember and pass it to the hosting ChannelPageEdit through calls such as updatePageService,
 * updatePageRole, addNewTeamLocation, addTeamWebPage, addNewTeamTimeSlot, addNewTeamLanguage,
 * addMemberTimeZone and deletePageMember. Each bind rebuilds the row from those flags, so
 * listeners that change flags shared across rows call notifyDataSetChanged to redraw every row.
 * The Context given to the constructor has to be a ChannelPageEdit, because the listeners cast it
 * to that type before calling it.
 */
package io.garronex.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.ChannelPageEdit;
import io.garronex.R;
import io.garronex.model.PageTeam;
import io.garronex.model.TeamAccessWebPage;
import io.garronex.model.TeamLanguage;
import io.garronex.model.TeamLocation;
import io.garronex.model.TeamMember;
import io.garronex.model.TeamTimeSlot;
import io.garronex.model.TimeZone;
import io.garronex.util.Helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * RecyclerView adapter whose row state lives on the TeamMember objects, not in the holders. A
 * recycled holder is fully reset by onBindViewHolder from the member at its position.
 */
public class PageMemberListAdapter extends RecyclerView.Adapter<PageMemberListAdapter.PageMemberHolder> {

    /**
     * Role code of the page passed in by the caller. When it equals 1, every row shows the
     * read-only owner-style role labels instead of switches and hides the delete button. Each
     * holder built while it is 1 also hides the service checkboxes and the card arrows. It is only
     * assigned in the constructor, so it stays the same for the adapter's life.
     */
    private int pageRole;
    private LayoutInflater inflater;
    /**
     * Replaced in the constructor by the caller's own list reference. Members changed by the
     * listeners here are therefore the same objects the caller holds, and getItemCount follows
     * that list's size.
     */
    private List<TeamMember> pageMemberList = new ArrayList<>();
    /**
     * Labels indexed directly by TeamMember.getRole(): code 0 gives "Owner", 1 gives "Member", 2
     * gives "Admin". updateOnCollapseData indexes this array with the role code, so any code
     * outside 0 to 2 throws there.
     */
    private String[] roles = {"Owner", "Member", "Admin"};
    /**
     * Compared with each member's getRapoId() to add the "(You)" suffix, to force the read-only
     * role panels for the current user's own row, and to allow only that row to toggle its chat
     * and call mute state.
     */
    private String loggedInUserId;
    /**
     * Palette loaded from the colors resource array. Each entry is passed to Color.parseColor to
     * tint the initials badge when a member has neither a logo nor its own color code.
     */
    private String[] colors;
    private List<TeamLocation> countries = new ArrayList<>();
    private List<TeamLanguage> languages = new ArrayList<>();
    private List<TeamAccessWebPage> webPages = new ArrayList<>();
    /**
     * Backing lists for the six time slot spinners: days for start and end day, hours for start
     * and end hour, and hoursAt for the two entries beside the hours. The constructor replaces
     * them with fixed-size Arrays.asList views of resource arrays.
     */
    private List<String> days = new ArrayList<>(), hours = new ArrayList<>(), hoursAt = new ArrayList<>();
    private List<io.garronex.model.TimeZone> timeZones = new ArrayList<>();
    /**
     * Probe object with only its zone id set, derived in the constructor from the device's default
     * zone. It is looked up in timeZones to prefill the time zone field when a member has no time
     * slot that supplies a zone.
     */
    private io.garronex.model.TimeZone defaultTimeZone = new io.garronex.model.TimeZone();
    /**
     * Spinner labels for the four restriction-type spinners, indexed by restriction type: position
     * 0 is "Include" and position 1 is "Exclude". Type 2, used for wildcard entries elsewhere in
     * this class, has no label here.
     */
    private String[] restrictions = {"Include", "Exclude"};
    private Context mContext;

    /**
     * Keeps references to the caller's lists instead of copying them. It reads the resource arrays
     * once, so binding a row does not reread resources.
     */
    public PageMemberListAdapter(Context mContext, int pageRole, final String loggedInUserId, final List<TeamMember> pageMemberList
            , final List<TeamLocation> countries, final List<TeamLanguage> languages, final List<io.garronex.model.TimeZone> timeZones, final List<TeamAccessWebPage> webPages) {
        this.mContext = mContext;
        this.pageRole = pageRole;
        this.loggedInUserId = loggedInUserId;
        this.pageMemberList = pageMemberList;
        this.inflater = LayoutInflater.from(mContext);
        this.colors = mContext.getResources().getStringArray(R.array.colors);
        this.days = Arrays.asList(mContext.getResources().getStringArray(R.array.days));
        this.hours = Arrays.asList(mContext.getResources().getStringArray(R.array.hours));
        this.hoursAt = Arrays.asList(mContext.getResources().getStringArray(R.array.time_at));
        this.countries = countries;
        this.languages = languages;
        this.timeZones = timeZones;
        this.webPages = webPages;
        // The device zone's display name has each space replaced by an underscore; for example,
        // "Central European Standard Time" becomes "Central_European_Standard_Time". Whether this
        // probe is then found in timeZones depends on how io.garronex.model.TimeZone.equals
        // compares entries.
        defaultTimeZone.setTimeZone(java.util.TimeZone.getDefault().getDisplayName().replace(" ", "_"));
    }

    @Override
    public PageMemberHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself;
        // attaching it here as well would fail when the view is added a second time.
        View view = inflater.inflate(R.layout.page_member_list_item, parent, false);
        return new PageMemberHolder(view);
    }

    @Override
    public void onBindViewHolder(final PageMemberHolder holder, final int position) {
        // Every listener created below captures this member. They all write their changes to this
        // object, whose fields later binds read back.
        final TeamMember pageMember = pageMemberList.get(position);
        // Binding runs inside one try block. If any step throws, for example a bad color string or
        // a role code outside the roles array, the stack trace is printed and the remaining steps
        // for this row are skipped, including the listeners set further down.
        try {
            //pageMember Info properties
            holder.labelMemberNameOnCollapse.setText(pageMember.getName() + (pageMember.getRapoId().equals(loggedInUserId) ? "(You)" : ""));
            holder.labelMemberNameOnExpand.setText(pageMember.getName() + (pageMember.getRapoId().equals(loggedInUserId) ? "(You)" : ""));

            // Status codes: 0 shows "Invite", 1 shows "Pending", and 2 hides both status labels.
            // Both the collapsed and the expanded label are updated together so they stay in step.
            if(pageMember.getStatus()!=2) {
                holder.labelMemberStatusOnExpand.setVisibility(View.VISIBLE);
                holder.labelMemberStatusOnCollapse.setVisibility(View.VISIBLE);

                if (pageMember.getStatus() == 0) {
                    holder.labelMemberStatusOnExpand.setText("Invite");
                    holder.labelMemberStatusOnCollapse.setText("Invite");
                } else if (pageMember.getStatus() == 1) {
                    holder.labelMemberStatusOnExpand.setText("Pending");
                    holder.labelMemberStatusOnCollapse.setText("Pending");
                }

            }else{
                holder.labelMemberStatusOnExpand.setVisibility(View.GONE);
                holder.labelMemberStatusOnCollapse.setVisibility(View.GONE);
            }

            // The initials badge text is always set, even when a logo is shown and the badge is
            // hidden below.
            holder.labelMemberInit.setText(Helper.getFirstTwoChars(pageMember.getName()));
            // Without a logo, the initials badge is tinted with the member's own color code when
            // one is present, and otherwise with a palette entry chosen by row position. With a
            // logo, the bitmap is shown and the badge is hidden.
            if (pageMember.getLogo() == null) {
                if(pageMember.getColorCode()!=null && !pageMember.getColorCode().equals("")){
                    holder.labelMemberInit.getBackground().setColorFilter(Color.parseColor(pageMember.getColorCode()),PorterDuff.Mode.SRC);
                }else if (position >= colors.length) {
                    holder.labelMemberInit.getBackground().setColorFilter(Color.parseColor(colors[position % colors.length]), PorterDuff.Mode.SRC);
                } else {
                    holder.labelMemberInit.getBackground().setColorFilter(Color.parseColor(colors[position]), PorterDuff.Mode.SRC);
                }
                holder.imgMember.setVisibility(View.GONE);//Set gone
                holder.labelMemberInit.setVisibility(View.VISIBLE);
            } else {
                holder.imgMember.setImageBitmap(pageMember.getLogo());
                holder.imgMember.setVisibility(View.VISIBLE);
                holder.labelMemberInit.setVisibility(View.GONE);
            }

            // Online status 1 draws the live background around the thumbnail. Setting resource 0
            // clears it, so a recycled row does not keep the ring from a previous member.
            if(pageMember.getOnlineStatus()==1){
                holder.panelMemberThumbnail.setBackgroundResource(R.drawable.bg_live);
            }else{
                holder.panelMemberThumbnail.setBackgroundResource(0);
            }

            // Delete rule: always hidden when pageRole is 1. Otherwise it is shown only when the
            // list has more than one member and this member's role is not 0. A single-member list,
            // or an owner row, never shows it.
            if(pageRole==1){
                holder.btnDeletePageMember.setVisibility(View.GONE);
            }else {
                if (pageMemberList.size() > 1 && pageMember.getRole() != 0) {
                    holder.btnDeletePageMember.setVisibility(View.VISIBLE);
                } else {
                    holder.btnDeletePageMember.setVisibility(View.GONE);
                }
            }

            Log.d("@RoleDebug","Page Role:"+pageRole+"@"+pageMember.getName()+(pageMember.getRapoId().equals(loggedInUserId)?"(You)":"")+"#"+pageMember.getRole());

            // The read-only icon and label panel is used for the current user's own row, for any
            // owner (role 0), and for every row when pageRole is 1. All other rows get the admin
            // switch instead.
            if (pageMember.getRapoId().equals(loggedInUserId) || pageMember.getRole()==0 || pageRole==1) {
                holder.panelMemberOwnerRole.setVisibility(View.VISIBLE);
                holder.panelMemberRole.setVisibility(View.GONE);
                // Same code-to-text mapping as the roles array, plus a matching icon. A role code
                // outside 0 to 2 leaves the icon and text as the recycled view last had them.
                if (pageMember.getRole() == 0) {
                    holder.imgMemberPageRole.setImageResource(R.drawable.ic_owner);
                    holder.txtMemberPageRole.setText("Owner");
                } else if (pageMember.getRole() == 1) {
                    holder.imgMemberPageRole.setImageResource(R.drawable.ic_people_on_rapo);
                    holder.txtMemberPageRole.setText("Member");
                } else if (pageMember.getRole() == 2) {
                    holder.imgMemberPageRole.setImageResource(R.drawable.ic_admin);
                    holder.txtMemberPageRole.setText("Admin");
                }
            }else{
                // Editable rows show the switch. Checked means Admin (role 2), and any other role
                // shows it unchecked.
                holder.panelMemberOwnerRole.setVisibility(View.GONE);
                holder.panelMemberRole.setVisibility(View.VISIBLE);
                if (pageMember.getRole() == 2) {
                    holder.switchMemberRole.setChecked(true);
                } else {
                    holder.switchMemberRole.setChecked(false);
                }
            }


            // Chat status 1 ticks the checkbox and shows either the read-only chat role or the
            // chat role switch. The panel is chosen by the same rule as the page role, but using
            // getChatRole.
            if (pageMember.getChatStatus()==1) {
                holder.chkMemberChatService.setChecked(true);

                if (pageMember.getChatRole() == 0 || pageMember.getRapoId().equals(loggedInUserId) || pageRole==1) {
                    holder.panelChatMemberOwnerRole.setVisibility(View.VISIBLE);
                    holder.panelChatMemberRole.setVisibility(View.GONE);
                    if (pageMember.getChatRole() == 0) {
                        holder.imgMemberChatRole.setImageResource(R.drawable.ic_owner);
                        holder.txtMemberChatRole.setText("Owner");
                    } else if (pageMember.getChatRole() == 1) {
                        holder.imgMemberChatRole.setImageResource(R.drawable.ic_people_on_rapo);
                        holder.txtMemberChatRole.setText("Member");
                    } else if (pageMember.getChatRole() == 2) {
                        holder.imgMemberChatRole.setImageResource(R.drawable.ic_admin);
                        holder.txtMemberChatRole.setText("Admin");
                    }
                } else {
                    holder.panelChatMemberOwnerRole.setVisibility(View.GONE);
                    holder.panelChatMemberRole.setVisibility(View.VISIBLE);
                    if (pageMember.getChatRole() == 2) {
                        holder.switchChatMemberRole.setChecked(true);
                    } else {
                        holder.switchChatMemberRole.setChecked(false);
                    }
                }
                // The mute status panel appears only while the chat service is on.
                holder.panelChatServiceMuteStatus.setVisibility(View.VISIBLE);

                // Only the current user's own row enables the mute panel and gets the gray rounded
                // background. Other rows get the panel disabled and no background.
                if(pageMember.getRapoId().equals(loggedInUserId)){
                    holder.panelChatServiceMuteStatus.setEnabled(true);
                    holder.panelBGChatServiceMuteStatus.setBackgroundResource(R.drawable.bg_rounded_square_gray);
                }else{
                    holder.panelChatServiceMuteStatus.setEnabled(false);
                    holder.panelBGChatServiceMuteStatus.setBackgroundResource(0);
                }
            } else {
                // With chat off, both chat role panels and the mute panel are hidden. Only the
                // unticked checkbox remains.
                holder.chkMemberChatService.setChecked(false);
                holder.panelChatMemberRole.setVisibility(View.GONE);
                holder.panelChatMemberOwnerRole.setVisibility(View.GONE);
                holder.panelChatServiceMuteStatus.setVisibility(View.GONE);
            }

            // The call service follows the chat service logic exactly, using getCallStatus,
            // getCallRole and the call panels.
            if (pageMember.getCallStatus()==1) {
                holder.chkMemberCallService.setChecked(true);

                if (pageMember.getCallRole() == 0 || pageMember.getRapoId().equals(loggedInUserId) || pageRole==1) {
                    holder.panelCallMemberOwnerRole.setVisibility(View.VISIBLE);
                    holder.panelCallMemberRole.setVisibility(View.GONE);
                    if (pageMember.getCallRole() == 0) {
                        holder.imgMemberCallRole.setImageResource(R.drawable.ic_owner);
                        holder.txtMemberCallRole.setText("Owner");
                    } else if (pageMember.getCallRole() == 1) {
                        holder.imgMemberCallRole.setImageResource(R.drawable.ic_people_on_rapo);
                        holder.txtMemberCallRole.setText("Member");
                    } else if (pageMember.getCallRole() == 2) {
                        holder.imgMemberCallRole.setImageResource(R.drawable.ic_admin);
                        holder.txtMemberCallRole.setText("Admin");
                    }
                } else {
                    holder.panelCallMemberOwnerRole.setVisibility(View.GONE);
                    holder.panelCallMemberRole.setVisibility(View.VISIBLE);
                    if (pageMember.getCallRole() == 2) {
                        holder.switchCallMemberRole.setChecked(true);
                    } else {
                        holder.switchCallMemberRole.setChecked(false);
                    }
                }
                holder.panelCallServiceMuteStatus.setVisibility(View.VISIBLE);

                if(pageMember.getRapoId().equals(loggedInUserId)){
                    holder.panelCallServiceMuteStatus.setEnabled(true);
                    holder.panelBGCallServiceMuteStatus.setBackgroundResource(R.drawable.bg_rounded_square_gray);
                }else{
                    holder.panelCallServiceMuteStatus.setEnabled(false);
                    holder.panelBGCallServiceMuteStatus.setBackgroundResource(0);
                }
            } else {
                holder.chkMemberCallService.setChecked(false);
                holder.panelCallMemberRole.setVisibility(View.GONE);
                holder.panelCallMemberOwnerRole.setVisibility(View.GONE);
                holder.panelCallServiceMuteStatus.setVisibility(View.GONE);
            }

            // The page service uses the same role panel rule as chat and call but has no mute
            // panel. Its icon is drawn at full opacity when on and at 0.6 when off.
            if (pageMember.getPageStatus()==1) {
                holder.chkMemberPageService.setChecked(true);

                if (pageMember.getPageRole() == 0 || pageMember.getRapoId().equals(loggedInUserId) || pageRole==1) {
                    holder.panelPageMemberOwnerRole.setVisibility(View.VISIBLE);
                    holder.panelPageMemberRole.setVisibility(View.GONE);
                    if (pageMember.getPageRole() == 0) {
                        holder.imgMemberCLOGRole.setImageResource(R.drawable.ic_owner);
                        holder.txtMemberCLOGRole.setText("Owner");
                    } else if (pageMember.getPageRole() == 1) {
                        holder.imgMemberCLOGRole.setImageResource(R.drawable.ic_people_on_rapo);
                        holder.txtMemberCLOGRole.setText("Member");
                    } else if (pageMember.getPageRole() == 2) {
                        holder.imgMemberCLOGRole.setImageResource(R.drawable.ic_admin);
                        holder.txtMemberCLOGRole.setText("Admin");
                    }
                } else {
                    holder.panelPageMemberOwnerRole.setVisibility(View.GONE);
                    holder.panelPageMemberRole.setVisibility(View.VISIBLE);
                    if (pageMember.getPageRole() == 2) {
                        holder.switchPageMemberRole.setChecked(true);
                    } else {
                        holder.switchPageMemberRole.setChecked(false);
                    }
                }

                holder.imgMemberClogService.setAlpha(1.0f);
            } else {
                holder.chkMemberPageService.setChecked(false);
                holder.panelPageMemberRole.setVisibility(View.GONE);
                holder.panelPageMemberOwnerRole.setVisibility(View.GONE);
                holder.imgMemberClogService.setAlpha(0.6f);
            }


            // Fills the collapsed summary labels (role, services, teams and condition count) from
            // the member's current fields before the expand state is applied.
            updateOnCollapseData(holder, pageMember);

            // isChecked 1 means the row is expanded: the collapsed info is hidden, and the
            // actions, expanded info and restrictions panels are shown. Any other value gives the
            // collapsed layout.
            if (pageMember.getIsChecked()==1) {
                holder.panelPageMemberInfoOnCollapse.setVisibility(View.GONE);
                holder.panelMemberActions.setVisibility(View.VISIBLE);
                holder.panelPageMemberInfoOnExpand.setVisibility(View.VISIBLE);
                holder.panelPageMemberRestrictions.setVisibility(View.VISIBLE);
            } else {
                holder.panelPageMemberInfoOnCollapse.setVisibility(View.VISIBLE);
                holder.panelMemberActions.setVisibility(View.GONE);
                holder.panelPageMemberInfoOnExpand.setVisibility(View.GONE);
                holder.panelPageMemberRestrictions.setVisibility(View.GONE);
            }

            // The chat mute icon and label follow getChatMuteStatus. The service icon switches to
            // its muted variant only when the member is muted and chat is on. When chat is off,
            // the plain icon is shown at 0.6 opacity, whatever the mute flag.
            if (pageMember.getChatMuteStatus()==1) {
                holder.imgChatServiceMuteStatus.setImageResource(R.drawable.ic_close_white);
                holder.imgChatServiceMuteStatus.setBackgroundResource(R.drawable.bg_circle_muted);
                holder.labelChatServiceMuteStatus.setText("Muted");
                holder.labelChatServiceMuteStatus.setTextColor(ContextCompat.getColor(mContext, R.color.clr_muted));

                if (pageMember.getChatStatus()==1) {
                    holder.imgMemberChatService.setImageResource(R.drawable.ic_chat_service_muted);
                    holder.imgMemberChatService.setAlpha(1.0f);
                } else {
                    holder.imgMemberChatService.setImageResource(R.drawable.ic_chat_service);
                    holder.imgMemberChatService.setAlpha(0.6f);
                }
            } else {
                holder.imgChatServiceMuteStatus.setImageResource(R.drawable.ic_tick);
                holder.imgChatServiceMuteStatus.setBackgroundResource(R.drawable.bg_circle_available);
                holder.labelChatServiceMuteStatus.setText("Available");
                holder.labelChatServiceMuteStatus.setTextColor(ContextCompat.getColor(mContext, R.color.clr_available));
                holder.imgMemberChatService.setImageResource(R.drawable.ic_chat_service);

                if (pageMember.getChatStatus()==1) {
                    holder.imgMemberChatService.setAlpha(1.0f);
                } else {
                    holder.imgMemberChatService.setAlpha(0.6f);
                }
            }

            // Call mute drawing, same rules as the chat block above with the call icons.
            if (pageMember.getCallMuteStatus()==1) {
                holder.imgCallServiceMuteStatus.setImageResource(R.drawable.ic_close_white);
                holder.imgCallServiceMuteStatus.setBackgroundResource(R.drawable.bg_circle_muted);
                holder.labelCallServiceMuteStatus.setText("Muted");
                holder.labelCallServiceMuteStatus.setTextColor(ContextCompat.getColor(mContext, R.color.clr_muted));

                if (pageMember.getCallStatus()==1) {
                    holder.imgMemberCallService.setImageResource(R.drawable.ic_call_service_muted);
                    holder.imgMemberCallService.setAlpha(1.0f);
                } else {
                    holder.imgMemberCallService.setImageResource(R.drawable.ic_call_service);
                    holder.imgMemberCallService.setAlpha(0.6f);
                }
            } else {
                holder.imgCallServiceMuteStatus.setImageResource(R.drawable.ic_tick);
                holder.imgCallServiceMuteStatus.setBackgroundResource(R.drawable.bg_circle_available);
                holder.labelCallServiceMuteStatus.setText("Available");
                holder.labelCallServiceMuteStatus.setTextColor(ContextCompat.getColor(mContext, R.color.clr_available));
                holder.imgMemberCallService.setImageResource(R.drawable.ic_call_service);

                if (pageMember.getCallStatus()==1) {
                    holder.imgMemberCallService.setAlpha(1.0f);
                } else {
                    holder.imgMemberCallService.setAlpha(0.6f);
                }
            }

            // Chat checkbox: saves the new chat status, adjusts the chat role, shows or hides the
            // chat panels, redraws the chat icons, refreshes the summary, then sends the whole
            // member to ChannelPageEdit.updatePageService.
            holder.chkMemberChatService.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean isChecked = holder.chkMemberChatService.isChecked();
                    if (isChecked) {
                        pageMember.setChatStatus(1);
                        // Enabling chat resets the chat role to Member unless the member is a page
                        // owner or already a chat owner. For example, an Admin (role 2) whose chat
                        // role was 2 gets chat role 1 after ticking the box, so the chat admin
                        // switch starts unchecked.
                        if(pageMember.getRole()!=0 && pageMember.getChatRole()!=0){
                            pageMember.setChatRole(1);
                        }
                        // Chooses the panel after any reset above, so an owner sees the read-only
                        // panel and everyone else gets the switch.
                        if(pageMember.getChatRole()==0){
                            holder.panelChatMemberOwnerRole.setVisibility(View.VISIBLE);
                            holder.panelChatMemberRole.setVisibility(View.GONE);
                        }else{
                            holder.panelChatMemberRole.setVisibility(View.VISIBLE);
                            holder.panelChatMemberOwnerRole.setVisibility(View.GONE);
                        }
                        holder.panelChatServiceMuteStatus.setVisibility(View.VISIBLE);
                    } else {
                        pageMember.setChatStatus(0);
                        holder.panelChatMemberRole.setVisibility(View.GONE);
                        holder.panelChatMemberOwnerRole.setVisibility(View.GONE);
                        holder.panelChatServiceMuteStatus.setVisibility(View.GONE);
                    }
                    // updateChatServiceUI flips chatMuteStatus before it redraws, so the flag is
                    // flipped first here and the call only refreshes the icons.
                    pageMember.setChatMuteStatus(pageMember.getChatMuteStatus() == 1 ? 0 : 1);
                    // Because the mute flag was pre-flipped, this call's own flip returns it to
                    // its stored value, and only the icons are redrawn for the new chat status.
                    updateChatServiceUI(pageMember,holder);
                    // Refreshes the collapsed services text so CHAT appears or disappears before
                    // the member is handed to the host.
                    updateOnCollapseData(holder, pageMember);

                    ((ChannelPageEdit) mContext).updatePageService(pageMember);
                }
            });

            // Call checkbox: the same steps as the chat checkbox, applied to call status, call
            // role and the call panels.
            holder.chkMemberCallService.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean isChecked = holder.chkMemberCallService.isChecked();
                    if (isChecked) {
                        pageMember.setCallStatus(1);
                        if(pageMember.getRole()!=0 && pageMember.getCallRole()!=0){
                            pageMember.setCallRole(1);
                        }
                        if(pageMember.getCallRole()==0){
                            holder.panelCallMemberRole.setVisibility(View.GONE);
                            holder.panelCallMemberOwnerRole.setVisibility(View.VISIBLE);
                        }else{
                            holder.panelCallMemberOwnerRole.setVisibility(View.GONE);
                            holder.panelCallMemberRole.setVisibility(View.VISIBLE);
                        }
                        holder.panelCallServiceMuteStatus.setVisibility(View.VISIBLE);
                    } else {
                        pageMember.setCallStatus(0);
                        holder.panelCallMemberRole.setVisibility(View.GONE);
                        holder.panelCallMemberOwnerRole.setVisibility(View.GONE);
                        holder.panelCallServiceMuteStatus.setVisibility(View.GONE);
                    }
                    // Pre-flips the call mute flag so that updateCallServiceUI's own flip returns
                    // it to its stored value; the mute setting is unchanged and only the icons are
                    // redrawn.
                    pageMember.setCallMuteStatus(pageMember.getCallMuteStatus() == 1 ? 0 : 1);
                    updateCallServiceUI(pageMember, holder);
                    updateOnCollapseData(holder, pageMember);
                    ((ChannelPageEdit) mContext).updatePageService(pageMember);
                }
            });

            // Page service checkbox: the same role reset and panel choice as chat and call, with
            // no mute step. Only the service icon's opacity changes.
            holder.chkMemberPageService.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean isChecked = holder.chkMemberPageService.isChecked();
                    if (isChecked) {
                        pageMember.setPageStatus(1);
                        if(pageMember.getRole()!=0 && pageMember.getPageRole()!=0){
                            pageMember.setPageRole(1);
                        }
                        if(pageMember.getPageRole()==0){
                            holder.panelPageMemberRole.setVisibility(View.GONE);
                            holder.panelPageMemberOwnerRole.setVisibility(View.VISIBLE);
                        }else{
                            holder.panelPageMemberOwnerRole.setVisibility(View.GONE);
                            holder.panelPageMemberRole.setVisibility(View.VISIBLE);
                        }
                        holder.imgMemberClogService.setAlpha(1.0f);
                    } else {
                        pageMember.setPageStatus(0);
                        holder.panelPageMemberRole.setVisibility(View.GONE);
                        holder.panelPageMemberOwnerRole.setVisibility(View.GONE);
                        holder.imgMemberClogService.setAlpha(0.6f);
                    }
                    updateOnCollapseData(holder, pageMember);
                    ((ChannelPageEdit) mContext).updatePageService(pageMember);
                }
            });
            // Page role switch: checked sets role 2 (Admin) and unchecked sets role 1 (Member).
            // This change goes to updatePageRole, while the per-service switches below go to
            // updatePageService.
            holder.switchMemberRole.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean isChecked = holder.switchMemberRole.isChecked();
                    if (isChecked) {
                        pageMember.setRole(2);
                    } else {
                        pageMember.setRole(1);
                    }
                    ((ChannelPageEdit) mContext).updatePageRole(pageMember);
                }
            });
            // Chat role switch: 2 when checked, 1 when unchecked. The whole member is then sent to
            // updatePageService.
            holder.switchChatMemberRole.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean isChecked = holder.switchChatMemberRole.isChecked();
                    if (isChecked) {
                        pageMember.setChatRole(2);
                    } else {
                        pageMember.setChatRole(1);
                    }
                    ((ChannelPageEdit) mContext).updatePageService(pageMember);
                }
            });
            // Call role switch, same mapping as the chat role switch.
            holder.switchCallMemberRole.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean isChecked = holder.switchCallMemberRole.isChecked();
                    if (isChecked) {
                        pageMember.setCallRole(2);
                    } else {
                        pageMember.setCallRole(1);
                    }
                    ((ChannelPageEdit) mContext).updatePageService(pageMember);
                }
            });
            // Page service role switch, same mapping as the chat role switch.
            holder.switchPageMemberRole.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean isChecked = holder.switchPageMemberRole.isChecked();
                    if (isChecked) {
                        pageMember.setPageRole(2);
                    } else {
                        pageMember.setPageRole(1);
                    }
                    ((ChannelPageEdit) mContext).updatePageService(pageMember);
                }
            });

            // Mute toggle for chat. For the current user's own row, updateChatServiceUI flips the
            // mute flag and redraws, and the member is then saved. Any other row gets a toast and
            // nothing changes.
            holder.panelChatServiceMuteStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(pageMember.getRapoId().equals(loggedInUserId)) {
                        updateChatServiceUI(pageMember, holder);
                        ((ChannelPageEdit) mContext).updatePageService(pageMember);
                    }else{
                        Toast.makeText(mContext,"You can not change availability status of others!!!",Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Mute toggle for call, same rule as chat. Only the current user's own row can change
            // it.
            holder.panelCallServiceMuteStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(pageMember.getRapoId().equals(loggedInUserId)) {
                        updateCallServiceUI(pageMember, holder);
                        ((ChannelPageEdit) mContext).updatePageService(pageMember);
                    }else{
                        Toast.makeText(mContext,"You can not change mute status of others!!!",Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Accordion behavior: tapping the header toggles this row's expanded state and
            // collapses every other row, so at most one row is open at a time.
            holder.panelPageMemberInfo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (pageMember.getIsChecked()==1) {
                        pageMember.setIsChecked(0);
                        holder.panelPageMemberInfoOnCollapse.setVisibility(View.VISIBLE);
                        holder.panelMemberActions.setVisibility(View.GONE);
                        holder.panelPageMemberInfoOnExpand.setVisibility(View.GONE);
                        holder.panelPageMemberRestrictions.setVisibility(View.GONE);
                    } else {
                        pageMember.setIsChecked(1);
                        holder.panelPageMemberInfoOnCollapse.setVisibility(View.GONE);
                        holder.panelMemberActions.setVisibility(View.VISIBLE);
                        holder.panelPageMemberInfoOnExpand.setVisibility(View.VISIBLE);
                        holder.panelPageMemberRestrictions.setVisibility(View.VISIBLE);
                    }
                    // Other rows are matched by rapoId, so a member sharing the tapped member's
                    // rapoId keeps its flag. notifyDataSetChanged then rebinds every row, and each
                    // bind applies the isChecked flags set here.
                    for (TeamMember member : pageMemberList) {
                        if (!member.getRapoId().equals(pageMember.getRapoId())) {
                            member.setIsChecked(0);
                        }
                    }
                    notifyDataSetChanged();
                }
            });

            // Total number of condition entries across the four lists. For example, 2 countries, 1
            // web page, 0 time slots and 3 languages give 6.
            int pageMemberCapabilities = pageMember.getLocationList().size() + pageMember.getWebPageList().size() + pageMember.getTimeSlotList().size() + pageMember.getLanguageList().size();

            // Toggles the conditions section for this holder only. It flips isConditionsExpand and
            // the arrow icon without notifying the adapter.
            holder.panelPageMemberConditionsRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pageMember.getIsConditionsExpand()==0) {
                        pageMember.setIsConditionsExpand(1);
                        holder.panelMemberConditions.setVisibility(View.VISIBLE);
                        holder.imgPageMemberConditionsArrowOnExpand.setImageResource(R.drawable.ic_arrow_up);
                    } else {
                        pageMember.setIsConditionsExpand(0);
                        holder.panelMemberConditions.setVisibility(View.GONE);
                        holder.imgPageMemberConditionsArrowOnExpand.setImageResource(R.drawable.ic_arrow_down);
                    }
                }
            });

            // All four condition cards are always shown with fixed titles. Only their inner add
            // panels open and close, driven by the expand flags applied further down.
            holder.cardPageMemberLocations.setVisibility(View.VISIBLE);
            holder.labelMemberLocations.setText("Serving User Countries");

            holder.cardPageMemberAccessWebpage.setVisibility(View.VISIBLE);
            holder.labelMemberWebPage.setText("Serving Web Visitors");

            holder.cardPageMemberTimeSlots.setVisibility(View.VISIBLE);
            holder.labelMemberTimeSlots.setText("Working Time Slots");

            holder.cardPageMemberLanguages.setVisibility(View.VISIBLE);
            holder.labelMemberLanguages.setText("Supporting Languages");

            // With the example count of 6 the header reads "Member Serving Capabilities (6)", and
            // the inherit label is hidden. With 0 the header reads "None".
            if (pageMemberCapabilities > 0) {
                holder.labelPageMemberRestrictions.setText("Member Serving Capabilities (" + pageMemberCapabilities + ")");
                holder.labelInheritMember.setVisibility(View.GONE);
            } else {
                holder.labelPageMemberRestrictions.setText("Member Serving Capabilities : None");
            }
            // A new nested adapter is built on every bind, each given the member and one of its
            // condition lists. These lists therefore show the member's current entries whenever
            // this row is rebound.
            MemberLocationsAdapter memberLocationsAdapter = new MemberLocationsAdapter(mContext, pageMember, pageMember.getLocationList());
            holder.listPageMemberLocations.setAdapter(memberLocationsAdapter);

            MemberWebPagesAdapter webPagesAdapter = new MemberWebPagesAdapter(mContext, pageMember, pageMember.getWebPageList());
            holder.listPageMemberAccessWebpage.setAdapter(webPagesAdapter);

            MemberTimeSlotsAdapter timeSlotsAdapter = new MemberTimeSlotsAdapter(mContext, pageMember, pageMember.getTimeSlotList(), timeZones);
            holder.listPageMemberTimeSlots.setAdapter(timeSlotsAdapter);

            MemberLanguagesAdapter memberLanguagesAdapter = new MemberLanguagesAdapter(mContext, pageMember, pageMember.getLanguageList());
            holder.listPageMemberLanguages.setAdapter(memberLanguagesAdapter);

            // A restriction type of 2 has no spinner entry and falls back to the first option
            ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(mContext, R.layout.spinner_textview4, restrictions);
            holder.listMemberLocationResType.setAdapter(typeAdapter);
            // The spinner starts at the restriction type of the first entry in the list. For
            // example, a first location of type 1 selects "Exclude". An empty list or a first
            // entry of type 2 selects position 0, "Include".
            int pos = pageMember.getLocationList().size() > 0 && pageMember.getLocationList().get(0).getRestrictionType() != 2 ? pageMember.getLocationList().get(0).getRestrictionType() : 0;
            pos = pos == 2 ? 0 : pos;
            holder.listMemberLocationResType.setSelection(pos);
            // The background turns green for position 0 (Include) and red for any other position.
            // This runs again every time the selection changes, including the forced selections
            // made by the web page text watcher.
            holder.listMemberLocationResType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position == 0) {
                        holder.listMemberLocationResType.setBackgroundResource(R.drawable.spinner_custom_green);
                    } else {
                        holder.listMemberLocationResType.setBackgroundResource(R.drawable.spinner_custom_red);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Web page restriction spinner, set up the same way as the location spinner from the
            // first web page entry.
            ArrayAdapter<String> webPageTypeAdapter = new ArrayAdapter<String>(mContext, R.layout.spinner_textview4, restrictions);
            holder.listMemberWebPageResType.setAdapter(webPageTypeAdapter);
            pos = pageMember.getWebPageList().size() > 0 && pageMember.getWebPageList().get(0).getRestrictionType() != 2 ? pageMember.getWebPageList().get(0).getRestrictionType() : 0;
            pos = pos == 2 ? 0 : pos;
            holder.listMemberWebPageResType.setSelection(pos);
            holder.listMemberWebPageResType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position == 0) {
                        holder.listMemberWebPageResType.setBackgroundResource(R.drawable.spinner_custom_green);
                    } else {
                        holder.listMemberWebPageResType.setBackgroundResource(R.drawable.spinner_custom_red);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // Time slot restriction spinner, set up from the first time slot in the same way.
            ArrayAdapter<String> timeslotTypeAdapter = new ArrayAdapter<String>(mContext, R.layout.spinner_textview5, restrictions);
            holder.listMemberTimeSlotResType.setAdapter(timeslotTypeAdapter);
            pos = pageMember.getTimeSlotList().size() > 0 && pageMember.getTimeSlotList().get(0).getRestrictionType() != 2 ? pageMember.getTimeSlotList().get(0).getRestrictionType() : 0;
            pos = pos == 2 ? 0 : pos;
            holder.listMemberTimeSlotResType.setSelection(pos);
            holder.listMemberTimeSlotResType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position == 0) {
                        holder.listMemberTimeSlotResType.setBackgroundResource(R.drawable.spinner_custom_green);
                    } else {
                        holder.listMemberTimeSlotResType.setBackgroundResource(R.drawable.spinner_custom_red);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // Language restriction spinner, set up from the first language in the same way.
            ArrayAdapter<String> langTypeAdapter = new ArrayAdapter<String>(mContext, R.layout.spinner_textview4, restrictions);
            holder.listMemberLanguageResType.setAdapter(langTypeAdapter);
            pos = pageMember.getLanguageList().size() > 0 && pageMember.getLanguageList().get(0).getRestrictionType() != 2 ? pageMember.getLanguageList().get(0).getRestrictionType() : 0;
            pos = pos == 2 ? 0 : pos;
            holder.listMemberLanguageResType.setSelection(pos);
            holder.listMemberLanguageResType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position == 0) {
                        holder.listMemberLanguageResType.setBackgroundResource(R.drawable.spinner_custom_green);
                    } else {
                        holder.listMemberLanguageResType.setBackgroundResource(R.drawable.spinner_custom_red);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });


            // Applies the stored expand flag of each condition card: flag 1 shows the add panel,
            // sets the up arrow and the expanded card color. Any other value gives the collapsed
            // look.
            if (pageMember.getIsLocationsExpand()==1) {
                holder.panelAddPageMemberLocations.setVisibility(View.VISIBLE);
                holder.imgPageMemberLocationItemArrow.setImageResource(R.drawable.ic_edit_up);
                holder.cardPageMemberLocations.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_card_expand));
            } else {
                holder.panelAddPageMemberLocations.setVisibility(View.GONE);
                holder.imgPageMemberLocationItemArrow.setImageResource(R.drawable.ic_edit_down);
                holder.cardPageMemberLocations.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_card_collapse));
            }
            if (pageMember.getIsAccessWebPageExpand()==1) {
                holder.panelAddPageMemberWebPages.setVisibility(View.VISIBLE);
                holder.imgPageMemberAccessWebpageItemArrow.setImageResource(R.drawable.ic_edit_up);
                holder.cardPageMemberAccessWebpage.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_card_expand));
            } else {
                holder.panelAddPageMemberWebPages.setVisibility(View.GONE);
                holder.imgPageMemberAccessWebpageItemArrow.setImageResource(R.drawable.ic_edit_down);
                holder.cardPageMemberAccessWebpage.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_card_collapse));
            }
            if (pageMember.getIsTimeSlotExpand()==1) {
                holder.panelAddPageMemberTimeSlot.setVisibility(View.VISIBLE);
                holder.imgPageMemberTimeSlotsItemArrow.setImageResource(R.drawable.ic_edit_up);
                holder.cardPageMemberTimeSlots.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_card_expand));
            } else {
                holder.panelAddPageMemberTimeSlot.setVisibility(View.GONE);
                holder.imgPageMemberTimeSlotsItemArrow.setImageResource(R.drawable.ic_edit_down);
                holder.cardPageMemberTimeSlots.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_card_collapse));
            }
            if (pageMember.getIsLanguageExpand()==1) {
                holder.panelAddPageTeamLanguage.setVisibility(View.VISIBLE);
                holder.imgPageMemberLanguagesItemArrow.setImageResource(R.drawable.ic_edit_up);
                holder.cardPageMemberLanguages.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_card_expand));
            } else {
                holder.panelAddPageTeamLanguage.setVisibility(View.GONE);
                holder.imgPageMemberLanguagesItemArrow.setImageResource(R.drawable.ic_edit_down);
                holder.cardPageMemberLanguages.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_card_collapse));
            }

            // The country field suggests entries from the shared countries list. ArrayAdapter
            // shows and filters them by each TeamLocation's toString().
            ArrayAdapter<TeamLocation> countriesAdapter = new ArrayAdapter<TeamLocation>(mContext, android.R.layout.simple_spinner_dropdown_item, countries);
            holder.txtMemberCountrySearch.setAdapter(countriesAdapter);
            // The side button opens the full suggestion list without any typing.
            holder.btnShowMemberCountries.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.txtMemberCountrySearch.showDropDown();
                }
            });
            // Choosing a suggestion enables the add button straight away. The text watcher below
            // also runs when the chosen text is filled in.
            holder.txtMemberCountrySearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    holder.btnAddMemberCountry.setEnabled(true);
                    holder.btnAddMemberCountry.setBackgroundResource(R.drawable.bg_btn);
                    holder.btnAddMemberCountry.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
                }
            });

            holder.txtMemberCountrySearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Empty text disables the add button and greys it out using bg_btn6 and the
                    // light gray text color.
                    if (s.toString().length() == 0) {
                        holder.btnAddMemberCountry.setEnabled(false);
                        holder.btnAddMemberCountry.setBackgroundResource(R.drawable.bg_btn6);
                        holder.btnAddMemberCountry.setTextColor(ContextCompat.getColor(mContext, R.color.light_gray));
                    } else {
                        // The typed name must match a country exactly, as the add button's ISO
                        // lookup needs.
                        if (getCountryISO(s.toString()) != null) {
                            holder.btnAddMemberCountry.setEnabled(true);
                            holder.btnAddMemberCountry.setBackgroundResource(R.drawable.bg_btn);
                            holder.btnAddMemberCountry.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
                        } else {
                            holder.btnAddMemberCountry.setEnabled(false);
                            holder.btnAddMemberCountry.setBackgroundResource(R.drawable.bg_btn6);
                            holder.btnAddMemberCountry.setTextColor(ContextCompat.getColor(mContext, R.color.light_gray));
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // Locations card: toggles its own flag, clears the other three expand flags, then
            // rebinds every row. Because the flags are applied at bind, at most one condition card
            // per member is open at a time.
            holder.cardPageMemberLocations.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (pageMember.getIsLocationsExpand()==1) {
                        pageMember.setIsLocationsExpand(0);
                        holder.imgPageMemberLocationItemArrow.setImageResource(R.drawable.ic_edit_down);
                        holder.panelAddPageMemberLocations.setVisibility(View.GONE);
                    } else {
                        pageMember.setIsLocationsExpand(1);
                        holder.imgPageMemberLocationItemArrow.setImageResource(R.drawable.ic_edit_up);
                        holder.panelAddPageMemberLocations.setVisibility(View.VISIBLE);
                    }
                    pageMember.setIsAccessWebPageExpand(0);
                    pageMember.setIsTimeSlotExpand(0);
                    pageMember.setIsLanguageExpand(0);
                    notifyDataSetChanged();
                }
            });

            // Add country: builds a TeamLocation from the typed name, its ISO code and the
            // selected restriction type. It confirms first when the member already has conflicting
            // entries, then hands the location to ChannelPageEdit.addNewTeamLocation with the
            // "member" tag.
            holder.btnAddMemberCountry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final TeamLocation pageParentLocation = new TeamLocation();
                    // The new entry's id comes from Helper.getRandNum with these bounds. It is
                    // filled in before the duplicate check below.
                    pageParentLocation.setId(Helper.getRandNum(9999, 999999));
                    pageParentLocation.setChId(pageMember.getChannelId());
                    pageParentLocation.setPageId(pageMember.getPageID());
                    pageParentLocation.setPageFBID(pageMember.getPageFBID());
                    pageParentLocation.setMemberId(pageMember.getId());
                    pageParentLocation.setMemberRapoId(pageMember.getRapoId());
                    pageParentLocation.setLocation(holder.txtMemberCountrySearch.getText().toString());
                    // The ISO code comes from an exact, case-sensitive name match in countries.
                    // The text watcher enables the button only when that match exists, but
                    // choosing a suggestion enables it as well.
                    pageParentLocation.setIsoCode(getCountryISO(pageParentLocation.getLocation()));
                    // The spinner position is stored as the restriction type: 0 Include, 1
                    // Exclude.
                    pageParentLocation.setRestrictionType(holder.listMemberLocationResType.getSelectedItemPosition());

                    // Asks for confirmation when any existing non-wildcard location has the other
                    // restriction type. restType names that other type; for example, choosing
                    // Include (0) warns that all Exclude countries will be deleted.
                    if (hasLocationRestrictions(pageMember, holder.listMemberLocationResType.getSelectedItemPosition())) {
                        String restType = holder.listMemberLocationResType.getSelectedItemPosition() == 0 ? "Exclude" : "Include";
                        new AlertDialog.Builder(mContext)
                                .setTitle("Add new location")
                                .setMessage("All " + restType + " Countries will be deleted. Do you want to add this?")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (holder.txtMemberCountrySearch.getText().toString() != null) {
                                            // contains uses TeamLocation.equals, so what counts as
                                            // "already exists" is decided by that method.
                                            boolean isExist = pageMember.getLocationList().contains(pageParentLocation);
                                            if (!isExist) {
                                                ((ChannelPageEdit) mContext).addNewTeamLocation(pageParentLocation, "member");
                                                // Clearing the field fires the text watcher with
                                                // empty text, which disables the add button again.
                                                holder.txtMemberCountrySearch.setText("");
                                            } else {
                                                Toast.makeText(mContext, "Location already exist", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).show();
                    } else {
                        // Without conflicts the location is added at once, with the same duplicate
                        // check as in the dialog path.
                        if (holder.txtMemberCountrySearch.getText().toString() != null) {
                            boolean isExist = pageMember.getLocationList().contains(pageParentLocation);
                            if (!isExist) {
                                ((ChannelPageEdit) mContext).addNewTeamLocation(pageParentLocation, "member");
                                holder.txtMemberCountrySearch.setText("");
                            } else {
                                Toast.makeText(mContext, "Location already exist", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            });

            // Html.fromHtml with a flags argument exists from API 24 (N); older devices use the
            // one-argument form. Both render the two help strings as styled text.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.labelWebpageURLExp3.setText(Html.fromHtml(mContext.getString(R.string.labelWebpageURLExp3), Html.FROM_HTML_MODE_LEGACY));
                holder.labelWebpageURLExp4.setText(Html.fromHtml(mContext.getString(R.string.labelWebpageURLExp4), Html.FROM_HTML_MODE_LEGACY));
            } else {
                holder.labelWebpageURLExp3.setText(Html.fromHtml(mContext.getString(R.string.labelWebpageURLExp3)));
                holder.labelWebpageURLExp4.setText(Html.fromHtml(mContext.getString(R.string.labelWebpageURLExp4)));
            }
            // Web page suggestions come from the page-level webPages list, the same list the add
            // button and the watcher use to spot pages the page already defines.
            ArrayAdapter<TeamAccessWebPage> accessWebPageAdapter = new ArrayAdapter<TeamAccessWebPage>(mContext, R.layout.spinner_textview, webPages);
            holder.txtMemberAccessWebPage.setAdapter(accessWebPageAdapter);
            holder.btnShowMemberAccessWebPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.txtMemberAccessWebPage.showDropDown();
                }
            });
            holder.txtMemberAccessWebPage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    holder.btnAddMemberAccessWebPage.setEnabled(true);
                    holder.btnAddMemberAccessWebPage.setBackgroundResource(R.drawable.bg_btn);
                    holder.btnAddMemberAccessWebPage.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
                }
            });

            holder.txtMemberAccessWebPage.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Input is accepted when it matches Android's Patterns.WEB_URL or equals "Any
                    // WebPage", ignoring case. Anything else disables the add button and unlocks
                    // the restriction spinner.
                    if (s != null) {
                        if (Patterns.WEB_URL.matcher(s).matches() || s.toString().equalsIgnoreCase("Any WebPage")) {
                            holder.btnAddMemberAccessWebPage.setEnabled(true);
                            holder.btnAddMemberAccessWebPage.setBackgroundResource(R.drawable.bg_btn);
                            holder.btnAddMemberAccessWebPage.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));

                            TeamAccessWebPage accessWebPage = new TeamAccessWebPage();
                            accessWebPage.setUrl(s.toString());
                            // "Any WebPage" forces Include and locks the spinner. The add button
                            // then stores the entry as "*" with type 2.
                            if (s.toString().equalsIgnoreCase("Any WebPage")) {
                                holder.listMemberWebPageResType.setSelection(0);
                                holder.listMemberWebPageResType.setEnabled(false);
                            } else {
                                // A URL already in the page-level list forces Exclude (position 1)
                                // and locks the spinner. The probe has only its url set, so it is
                                // found only if TeamAccessWebPage.equals compares by url.
                                if (webPages.contains(accessWebPage)) {
                                    holder.listMemberWebPageResType.setSelection(1);
                                    holder.listMemberWebPageResType.setEnabled(false);
                                } else {
                                    holder.listMemberWebPageResType.setEnabled(true);
                                }
                            }
                        } else {
                            holder.listMemberWebPageResType.setEnabled(true);
                            holder.btnAddMemberAccessWebPage.setEnabled(false);
                            holder.btnAddMemberAccessWebPage.setBackgroundResource(R.drawable.bg_btn6);
                            holder.btnAddMemberAccessWebPage.setTextColor(ContextCompat.getColor(mContext, R.color.light_gray));
                        }
                    } else {
                        holder.listMemberWebPageResType.setEnabled(true);
                        holder.btnAddMemberAccessWebPage.setEnabled(false);
                        holder.btnAddMemberAccessWebPage.setBackgroundResource(R.drawable.bg_btn6);
                        holder.btnAddMemberAccessWebPage.setTextColor(ContextCompat.getColor(mContext, R.color.light_gray));
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // Web page card: the same one-open-card rule as the locations card. It clears the
            // other three flags and rebinds.
            holder.cardPageMemberAccessWebpage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (pageMember.getIsAccessWebPageExpand()==1) {
                        pageMember.setIsAccessWebPageExpand(0);
                        holder.imgPageMemberAccessWebpageItemArrow.setImageResource(R.drawable.ic_arrow_down);
                        holder.panelAddPageMemberWebPages.setVisibility(View.GONE);
                    } else {
                        pageMember.setIsAccessWebPageExpand(1);
                        holder.imgPageMemberAccessWebpageItemArrow.setImageResource(R.drawable.ic_arrow_up);
                        holder.panelAddPageMemberWebPages.setVisibility(View.VISIBLE);
                    }
                    pageMember.setIsLocationsExpand(0);
                    pageMember.setIsTimeSlotExpand(0);
                    pageMember.setIsLanguageExpand(0);
                    notifyDataSetChanged();
                }
            });

            // Add web page: builds a TeamAccessWebPage from the typed text and the spinner. It
            // rejects duplicates already in this member's list, and otherwise hands the page to
            // ChannelPageEdit.addTeamWebPage and clears the field.
            holder.btnAddMemberAccessWebPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String value = holder.txtMemberAccessWebPage.getText().toString();
                    int restrictionType = holder.listMemberWebPageResType.getSelectedItemPosition();
                    TeamAccessWebPage accessWebPage = new TeamAccessWebPage();
                    accessWebPage.setId(Helper.getRandNum(9999, 999999));
                    accessWebPage.setPageFBID(pageMember.getPageFBID());
                    accessWebPage.setPageId(pageMember.getPageID());
                    accessWebPage.setMemberId(pageMember.getId());
                    accessWebPage.setMemberRapoID(pageMember.getRapoId());
                    // "Any WebPage" is stored as url "*".
                    accessWebPage.setUrl(value.equalsIgnoreCase("Any WebPage") ? "*" : value);
                    // Wildcard input gets type 2, whatever the spinner shows.
                    restrictionType = value.equalsIgnoreCase("*") || value.equalsIgnoreCase("Any WebPage") ? 2 : restrictionType;
                    // A url already in the page-level list overrides the type to 1. For example,
                    // typed "Any WebPage" gives url "*" and type 2, or type 1 if webPages already
                    // contains a "*" entry.
                    accessWebPage.setRestrictionType(webPages.contains(accessWebPage) ? 1 : restrictionType);
                    boolean isExist = pageMember.getWebPageList().contains(accessWebPage);
                    if (!isExist) {
                        ((ChannelPageEdit) mContext).addTeamWebPage(accessWebPage, "member");
                        holder.txtMemberAccessWebPage.setText("");
                    } else {
                        Toast.makeText(mContext, "WebPage already exist", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Time slot card: the same one-open-card rule. It clears the other three flags and
            // rebinds.
            holder.cardPageMemberTimeSlots.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (pageMember.getIsTimeSlotExpand()==1) {
                        pageMember.setIsTimeSlotExpand(0);
                        holder.imgPageMemberTimeSlotsItemArrow.setImageResource(R.drawable.ic_edit_down);
                        holder.panelAddPageMemberTimeSlot.setVisibility(View.GONE);
                    } else {
                        pageMember.setIsTimeSlotExpand(1);
                        holder.imgPageMemberTimeSlotsItemArrow.setImageResource(R.drawable.ic_edit_up);
                        holder.panelAddPageMemberTimeSlot.setVisibility(View.VISIBLE);
                    }
                    pageMember.setIsLocationsExpand(0);
                    pageMember.setIsAccessWebPageExpand(0);
                    pageMember.setIsLanguageExpand(0);
                    notifyDataSetChanged();
                }
            });

            // Six spinners build a time slot. Each starts at a preset index into its resource
            // list, and each change rebuilds the preview text through updateTimeSlotPreview.
            ArrayAdapter<String> startDayAdapter = new ArrayAdapter<String>(mContext, R.layout.spinner_text_item2, days.toArray(new String[days.size()]));
            holder.listTimeSlotStartDay.setAdapter(startDayAdapter);
            holder.listTimeSlotStartDay.setSelection(1);
            holder.listTimeSlotStartDay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    updateTimeSlotPreview(holder);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            ArrayAdapter<String> startHourAdapter = new ArrayAdapter<String>(mContext, R.layout.spinner_text_item2, hours.toArray(new String[hours.size()]));
            holder.listTimeSlotStartHour.setAdapter(startHourAdapter);
            holder.listTimeSlotStartHour.setSelection(7);
            holder.listTimeSlotStartHour.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    updateTimeSlotPreview(holder);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            ArrayAdapter<String> startAtAdapter = new ArrayAdapter<String>(mContext, R.layout.spinner_text_item2, hoursAt.toArray(new String[hoursAt.size()]));
            holder.listTimeSlotHourStartAT.setAdapter(startAtAdapter);
            holder.listTimeSlotHourStartAT.setSelection(0);
            holder.listTimeSlotHourStartAT.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    updateTimeSlotPreview(holder);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            ArrayAdapter<String> endDayAdapter = new ArrayAdapter<String>(mContext, R.layout.spinner_text_item2, days.toArray(new String[days.size()]));
            holder.listTimeSlotEndDay.setAdapter(endDayAdapter);
            holder.listTimeSlotEndDay.setSelection(5);
            holder.listTimeSlotEndDay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    updateTimeSlotPreview(holder);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            ArrayAdapter<String> endHourAdapter = new ArrayAdapter<String>(mContext, R.layout.spinner_text_item2, hours.toArray(new String[hours.size()]));
            holder.listTimeSlotEndHour.setAdapter(endHourAdapter);
            holder.listTimeSlotEndHour.setSelection(4);
            holder.listTimeSlotEndHour.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    updateTimeSlotPreview(holder);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            ArrayAdapter<String> endAtAdapter = new ArrayAdapter<String>(mContext, R.layout.spinner_text_item2, hoursAt.toArray(new String[hoursAt.size()]));
            holder.listTimeSlotHourEndAT.setAdapter(endAtAdapter);
            holder.listTimeSlotHourEndAT.setSelection(1);
            holder.listTimeSlotHourEndAT.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    updateTimeSlotPreview(holder);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // A member whose time slots include one with a restriction type other than 2 has its
            // time zone fixed from that slot. The field and its button are then disabled and
            // greyed, and show that zone's text when it is found in timeZones.
            TimeZone pageMemberTimeZone = getDefaultTimeZone(pageMember);
            if (pageMemberTimeZone != null) {
                // The lookups here depend on io.garronex.model.TimeZone.equals, because the probe
                // object has only its zone id set.
                if (timeZones.contains(pageMemberTimeZone)) {
                    holder.txtMemberTimeSlotHourEndTimeZone.setText(timeZones.get(timeZones.indexOf(pageMemberTimeZone)).getTimeZoneText());
                }
                holder.txtMemberTimeSlotHourEndTimeZone.setEnabled(false);
                holder.txtMemberTimeSlotHourEndTimeZone.setBackgroundResource(R.drawable.disabled_textbox);
                holder.btnShowMemberTimeSlotHourEndTimeZone.setEnabled(false);
                holder.btnShowMemberTimeSlotHourEndTimeZone.setBackgroundResource(R.drawable.disabled_textbox);

            } else {
                // With no such slot, the zone field stays editable. It is prefilled with the
                // device's default zone when timeZones contains a matching entry, and otherwise
                // keeps whatever text it already had.
                holder.txtMemberTimeSlotHourEndTimeZone.setEnabled(true);
                holder.txtMemberTimeSlotHourEndTimeZone.setBackgroundResource(R.drawable.custom_edittext_6);
                holder.btnShowMemberTimeSlotHourEndTimeZone.setEnabled(true);
                holder.btnShowMemberTimeSlotHourEndTimeZone.setBackgroundResource(R.drawable.spinner_drop_down_bg);

                if (timeZones.contains(defaultTimeZone)) {
                    holder.txtMemberTimeSlotHourEndTimeZone.setText(timeZones.get(timeZones.indexOf(defaultTimeZone)).getTimeZoneText());
                }
            }


            // Tapping either the zone text or its button hands the member and the text view to
            // ChannelPageEdit.addMemberTimeZone.
            holder.txtMemberTimeSlotHourEndTimeZone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ChannelPageEdit) mContext).addMemberTimeZone(pageMember, holder.txtMemberTimeSlotHourEndTimeZone);
                }
            });

            holder.btnShowMemberTimeSlotHourEndTimeZone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ChannelPageEdit) mContext).addMemberTimeZone(pageMember, holder.txtMemberTimeSlotHourEndTimeZone);
                }
            });

            // Add time slot: reads all six spinners, resolves the zone from the text shown in the
            // zone field, applies the restriction type, and then uses the same confirm-then-add
            // flow as countries, through addNewTeamTimeSlot.
            holder.btnAddTimeSlots.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final TeamTimeSlot pageTimeSlot = new TeamTimeSlot();
                    pageTimeSlot.setId(Helper.getRandNum(9999, 999999));
                    pageTimeSlot.setPageFBID(pageMember.getPageFBID());
                    pageTimeSlot.setPageId(pageMember.getPageID());
                    pageTimeSlot.setMemberRapoId(pageMember.getRapoId());
                    pageTimeSlot.setMemberId(pageMember.getId());
                    pageTimeSlot.setDayFrom(holder.listTimeSlotStartDay.getSelectedItem().toString());
                    pageTimeSlot.setStartHour(holder.listTimeSlotStartHour.getSelectedItem().toString());
                    pageTimeSlot.setStartAT(holder.listTimeSlotHourStartAT.getSelectedItem().toString());
                    pageTimeSlot.setDayTo(holder.listTimeSlotEndDay.getSelectedItem().toString());
                    pageTimeSlot.setEndHour(holder.listTimeSlotEndHour.getSelectedItem().toString());
                    pageTimeSlot.setEndAT(holder.listTimeSlotHourEndAT.getSelectedItem().toString());
                    // The zone is found by a case-insensitive text match and then its index. If no
                    // entry matches, getTimeZone returns null and indexOf gives -1, so the toast
                    // asks for a zone and nothing is added.
                    int pos = timeZones.indexOf(getTimeZone(holder.txtMemberTimeSlotHourEndTimeZone.getText().toString()));
                    if (pos == -1) {
                        Toast.makeText(mContext, "Please select a time zone", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    pageTimeSlot.setTimeZone(timeZones.get(pos).getTimeZone());
                    pageTimeSlot.setTimeZoneOffset(timeZones.get(pos).getTimeZoneOffset());
                    pageTimeSlot.setRestrictionType(holder.listMemberTimeSlotResType.getSelectedItemPosition());
                    // The conflict check uses hasTimeSlotRestrictions. As with countries, restType
                    // names the opposite restriction type in the warning.
                    if (hasTimeSlotRestrictions(pageMember, holder.listMemberTimeSlotResType.getSelectedItemPosition())) {
                        String restType = holder.listMemberTimeSlotResType.getSelectedItemPosition() == 0 ? "Exclude" : "Include";
                        new AlertDialog.Builder(mContext)
                                .setTitle("Add new time slot")
                                .setMessage("All " + restType + " Time Slots will be deleted. Do you want to add this?")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Duplicate detection relies on TeamTimeSlot.equals. On
                                        // success the spinners and zone field are left as they
                                        // are.
                                        boolean isExist = pageMember.getTimeSlotList().contains(pageTimeSlot);
                                        if (!isExist) {
                                            ((ChannelPageEdit) mContext).addNewTeamTimeSlot(pageTimeSlot, "member");
                                        } else {
                                            Toast.makeText(mContext, "Time Slot already exist!!!", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).show();
                    } else {
                        boolean isExist = pageMember.getTimeSlotList().contains(pageTimeSlot);
                        if (!isExist) {
                            ((ChannelPageEdit) mContext).addNewTeamTimeSlot(pageTimeSlot, "member");
                        } else {
                            Toast.makeText(mContext, "Time Slot already exist!!!", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });

            // The language field works like the country field, with suggestions from the shared
            // languages list filtered by each TeamLanguage's toString().
            ArrayAdapter<TeamLanguage> languageAdapter = new ArrayAdapter<TeamLanguage>(mContext, android.R.layout.simple_spinner_dropdown_item, languages);
            holder.txtMemberLanguagesSearch.setAdapter(languageAdapter);
            holder.btnShowMemberLanguages.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.txtMemberLanguagesSearch.showDropDown();
                }
            });
            holder.txtMemberLanguagesSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    holder.btnAddMemberLanguage.setEnabled(true);
                    holder.btnAddMemberLanguage.setBackgroundResource(R.drawable.bg_btn);
                    holder.btnAddMemberLanguage.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
                }
            });

            holder.txtMemberLanguagesSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Empty text disables and greys the add language button.
                    if (s.toString().length() == 0) {
                        holder.btnAddMemberLanguage.setEnabled(false);
                        holder.btnAddMemberLanguage.setBackgroundResource(R.drawable.bg_btn6);
                        holder.btnAddMemberLanguage.setTextColor(ContextCompat.getColor(mContext, R.color.light_gray));
                    } else {
                        // The typed name must match a language exactly, as the add button's ISO
                        // lookup needs.
                        if (getLanguageISO(s.toString()) != null) {
                            holder.btnAddMemberLanguage.setEnabled(true);
                            holder.btnAddMemberLanguage.setBackgroundResource(R.drawable.bg_btn);
                            holder.btnAddMemberLanguage.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
                        } else {
                            holder.btnAddMemberLanguage.setEnabled(false);
                            holder.btnAddMemberLanguage.setBackgroundResource(R.drawable.bg_btn6);
                            holder.btnAddMemberLanguage.setTextColor(ContextCompat.getColor(mContext, R.color.light_gray));
                        }
                    }

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // Languages card: the same one-open-card rule. It clears the other three flags and
            // rebinds.
            holder.cardPageMemberLanguages.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (pageMember.getIsLanguageExpand()==1) {
                        pageMember.setIsLanguageExpand(0);
                        holder.imgPageMemberLanguagesItemArrow.setImageResource(R.drawable.ic_edit_down);
                        holder.panelAddPageTeamLanguage.setVisibility(View.GONE);
                    } else {
                        pageMember.setIsLanguageExpand(1);
                        holder.imgPageMemberLanguagesItemArrow.setImageResource(R.drawable.ic_edit_up);
                        holder.panelAddPageTeamLanguage.setVisibility(View.VISIBLE);
                    }
                    pageMember.setIsLocationsExpand(0);
                    pageMember.setIsTimeSlotExpand(0);
                    pageMember.setIsAccessWebPageExpand(0);
                    notifyDataSetChanged();
                }
            });

            // Add language: builds a TeamLanguage from the typed name, its ISO code and the
            // spinner position. It confirms when the member has entries of the other type, rejects
            // duplicates by TeamLanguage.equals, and hands new entries to addNewTeamLanguage.
            holder.btnAddMemberLanguage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final TeamLanguage pageTeamLanguage = new TeamLanguage();
                    pageTeamLanguage.setId(Helper.getRandNum(9999, 999999));
                    pageTeamLanguage.setChId(pageMember.getChannelId());
                    pageTeamLanguage.setPageFBID(pageMember.getPageFBID());
                    pageTeamLanguage.setMemberId(pageMember.getId());
                    pageTeamLanguage.setMemberRapoId(pageMember.getRapoId());
                    pageTeamLanguage.setLanguage(holder.txtMemberLanguagesSearch.getText().toString());
                    pageTeamLanguage.setIsoCode(getLanguageISO(pageTeamLanguage.getLanguage()));
                    pageTeamLanguage.setRestrictionType(holder.listMemberLanguageResType.getSelectedItemPosition());

                    if (hasLanguageRestrictions(pageMember, holder.listMemberLanguageResType.getSelectedItemPosition())) {
                        String restType = holder.listMemberLanguageResType.getSelectedItemPosition() == 0 ? "Exclude" : "Include";
                        new AlertDialog.Builder(mContext)
                                .setTitle("Add new language")
                                .setMessage("All " + restType + " Languages will be deleted. Do you want to add this?")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        boolean isExist = pageMember.getLanguageList().contains(pageTeamLanguage);
                                        if (!isExist) {
                                            ((ChannelPageEdit) mContext).addNewTeamLanguage(pageTeamLanguage, "member");
                                            holder.txtMemberLanguagesSearch.setText("");
                                        } else {
                                            Toast.makeText(mContext, "Language already exist", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).show();
                    } else {
                        boolean isExist = pageMember.getLanguageList().contains(pageTeamLanguage);
                        if (!isExist) {
                            ((ChannelPageEdit) mContext).addNewTeamLanguage(pageTeamLanguage, "member");
                            holder.txtMemberLanguagesSearch.setText("");

                        } else {
                            Toast.makeText(mContext, "Language already exist", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });

            // Deleting is left entirely to ChannelPageEdit.deletePageMember. Whether the button is
            // visible was decided earlier in this bind.
            holder.btnDeletePageMember.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((ChannelPageEdit) mContext).deletePageMember(pageMember);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private int getOnlyCount(TeamMember pageMember) {
        int count = 0;
        for (TeamLocation pageTeamLocation : pageMember.getLocationList()) {
            if (pageTeamLocation.getType() == 1)
                count++;
        }
        for (TeamAccessWebPage teamAccessWebPage : pageMember.getWebPageList()) {
            if (teamAccessWebPage.getType() == 1)
                count++;
        }
        for (TeamTimeSlot teamTimeSlot : pageMember.getTimeSlotList()) {
            if (teamTimeSlot.getType() == 1)
                count++;
        }
        for (TeamLanguage language : pageMember.getLanguageList()) {
            if (language.getType() == 1)
                count++;
        }

        return count;
    }

    /**
     * Toggles chatMuteStatus (1 becomes 0, anything else becomes 1) and redraws the chat mute
     * icon, label and service icon for the new value. Callers that want only a redraw flip the
     * flag before calling so this flip restores it.
     */
    private void updateChatServiceUI(TeamMember pageMember,PageMemberHolder holder){
        if (pageMember.getChatMuteStatus()==1) {
            pageMember.setChatMuteStatus(0);
            holder.imgChatServiceMuteStatus.setImageResource(R.drawable.ic_tick);
            holder.imgChatServiceMuteStatus.setBackgroundResource(R.drawable.bg_circle_available);
            holder.labelChatServiceMuteStatus.setText("Available");
            holder.labelChatServiceMuteStatus.setTextColor(ContextCompat.getColor(mContext, R.color.clr_available));
            // When unmuted, the plain chat icon is always used. Its opacity alone shows whether
            // chat is on.
            holder.imgMemberChatService.setImageResource(R.drawable.ic_chat_service);
            if (pageMember.getChatStatus()==1) {
                holder.imgMemberChatService.setAlpha(1.0f);
            } else {
                holder.imgMemberChatService.setAlpha(0.6f);
            }
        } else {
            pageMember.setChatMuteStatus(1);
            holder.imgChatServiceMuteStatus.setImageResource(R.drawable.ic_close_white);
            holder.imgChatServiceMuteStatus.setBackgroundResource(R.drawable.bg_circle_muted);
            holder.labelChatServiceMuteStatus.setText("Muted");
            holder.labelChatServiceMuteStatus.setTextColor(ContextCompat.getColor(mContext, R.color.clr_muted));
            // When muted, the muted icon appears only while chat is on. With chat off, the plain
            // icon is dimmed instead.
            if (pageMember.getChatStatus()==1) {
                holder.imgMemberChatService.setImageResource(R.drawable.ic_chat_service_muted);
                holder.imgMemberChatService.setAlpha(1.0f);
            } else {
                holder.imgMemberChatService.setImageResource(R.drawable.ic_chat_service);
                holder.imgMemberChatService.setAlpha(0.6f);
            }
        }
    }

    /**
     * Call counterpart of updateChatServiceUI. It toggles callMuteStatus and redraws with the call
     * icons, under the same rules.
     */
    private void updateCallServiceUI(TeamMember pageMember,PageMemberHolder holder){
        if (pageMember.getCallMuteStatus()==1) {
            pageMember.setCallMuteStatus(0);
            holder.imgCallServiceMuteStatus.setImageResource(R.drawable.ic_tick);
            holder.imgCallServiceMuteStatus.setBackgroundResource(R.drawable.bg_circle_available);
            holder.labelCallServiceMuteStatus.setText("Available");
            holder.labelCallServiceMuteStatus.setTextColor(ContextCompat.getColor(mContext, R.color.clr_available));
            holder.imgMemberCallService.setImageResource(R.drawable.ic_call_service);
            if (pageMember.getCallStatus()==1) {
                holder.imgMemberCallService.setAlpha(1.0f);
            } else {
                holder.imgMemberCallService.setAlpha(0.6f);
            }
        } else {
            pageMember.setCallMuteStatus(1);
            holder.imgCallServiceMuteStatus.setImageResource(R.drawable.ic_close_white);
            holder.imgCallServiceMuteStatus.setBackgroundResource(R.drawable.bg_circle_muted);
            holder.labelCallServiceMuteStatus.setText("Muted");
            holder.labelCallServiceMuteStatus.setTextColor(ContextCompat.getColor(mContext, R.color.clr_muted));
            if (pageMember.getCallStatus()==1) {
                holder.imgMemberCallService.setImageResource(R.drawable.ic_call_service_muted);
                holder.imgMemberCallService.setAlpha(1.0f);
            } else {
                holder.imgMemberCallService.setImageResource(R.drawable.ic_call_service);
                holder.imgMemberCallService.setAlpha(0.6f);
            }
        }
    }

    /**
     * Returns the first entry in timeZones whose display text equals the given text, ignoring
     * case, or null when none matches. The text of the zone field is the only input, so the
     * matching relies on that field holding an entry's exact text.
     */
    public TimeZone getTimeZone(String timeZoneText){
        TimeZone tz = null;
        for(TimeZone timeZone: timeZones){
            if(timeZone.getTimeZoneText().equalsIgnoreCase(timeZoneText)){
                tz = timeZone;
                break;
            }
        }
        return tz;
    }

    /**
     * Finds the member's first time slot whose restriction type is not 2 and wraps its zone id in
     * a new TimeZone probe. It returns null when the member has no slots or all of them are type
     * 2, which leaves the zone field editable.
     */
    private TimeZone getDefaultTimeZone(TeamMember pageMember) {
        TimeZone pageMemberTimeZone = null;
        for (final TeamTimeSlot timeSlot : pageMember.getTimeSlotList()) {
            if (timeSlot.getRestrictionType() != 2) {
                pageMemberTimeZone = new TimeZone();
                pageMemberTimeZone.setTimeZone(timeSlot.getTimeZone());
                break;
            }
        }
        return pageMemberTimeZone;
    }

    /**
     * Refreshes the summary labels. It runs on each bind and after each service checkbox change,
     * so the collapsed row reflects the latest member state.
     */
    private void updateOnCollapseData(PageMemberHolder holder, TeamMember pageMember) {
        // The role label comes from the roles array, so role codes 0, 1 and 2 read Owner, Member
        // and Admin.
        holder.labelMemberRoleOnCollapse.setText(roles[pageMember.getRole()]);
        holder.labelMemberServicesOnCollapse.setText(getMemberServicesText(pageMember));
        holder.labelMemberGroupsOnCollapse.setText(getMemberTeamsText(pageMember));
        holder.labelMemberGroupsOnExpand.setText(getMemberTeamsText(pageMember));
        // This local int hides the restrictions field inside this method. It totals the four
        // condition lists, and 0 is shown as "None".
        int restrictions = pageMember.getLocationList().size() + pageMember.getWebPageList().size() + pageMember.getTimeSlotList().size() + pageMember.getLanguageList().size();
        if (restrictions == 0) {
            holder.labelMemberRestrictionsOnCollapse.setText("None");
        } else {
            holder.labelMemberRestrictionsOnCollapse.setText("" + restrictions);
        }
    }

    /**
     * Builds the example text from the six spinners and the zone's abbreviation. If the zone text
     * matches no entry, the preview is left unchanged.
     */
    private void updateTimeSlotPreview(PageMemberHolder holder) {
        int pos = timeZones.indexOf(getTimeZone(holder.txtMemberTimeSlotHourEndTimeZone.getText().toString()));

        if (pos != -1) {
            io.garronex.model.TimeZone tz = timeZones.get(pos);
            // For instance, selections Mon, Fri, 9, AM, 5, PM with a zone whose abbreviation is
            // UTC give "Ex :Mon - Fri  9AM - 5PM  UTC", with two spaces between the groups.
            String timing = "Ex :" + holder.listTimeSlotStartDay.getSelectedItem().toString() + " - " + holder.listTimeSlotEndDay.getSelectedItem().toString() + "  " + holder.listTimeSlotStartHour.getSelectedItem().toString()
                    + holder.listTimeSlotHourStartAT.getSelectedItem().toString() + " - " + holder.listTimeSlotEndHour.getSelectedItem().toString() + holder.listTimeSlotHourEndAT.getSelectedItem().toString() + "  " + tz.getTimeZoneAbbr();
            holder.labelTimeSlotPreview.setText(timing);
        }
    }

    /**
     * Lists the enabled services as comma-separated words in the fixed order CHAT, CALL, CLOG.
     * Each word is colored with the muted or available color according to its mute flag; CLOG is
     * always the available color.
     */
    private Spannable getMemberServicesText(TeamMember pageMember) {
        StringBuilder services = new StringBuilder();
        if (pageMember.getChatStatus()==1) {
            services.append("CHAT,");
        }
        if (pageMember.getCallStatus()==1) {
            services.append("CALL,");
        }
        if (pageMember.getPageStatus()==1) {
            services.append("CLOG,");
        }

        String text = "";
        if (services.toString().length() > 0) {
            // The trailing comma is dropped. For example, chat and page on with call off gives
            // "CHAT,CLOG,", which becomes "CHAT,CLOG". With no services the text is empty.
            text = services.toString().substring(0, services.toString().length() - 1);
        }
        Spannable wordtoSpan = new SpannableString(text);
        if (pageMember.getChatStatus()==1) {
            if (pageMember.getChatMuteStatus()==1) {
                // Positions come from the untrimmed builder. Trimming removes only the last comma,
                // so each word sits at the same offsets in the spanned text; in the example, CHAT
                // spans 0 to 4 and CLOG spans 5 to 9.
                int start = services.indexOf("CHAT");
                int end = start + 4;
                wordtoSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.clr_muted)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                int start = services.indexOf("CHAT");
                int end = start + 4;
                wordtoSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.clr_available)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        if (pageMember.getCallStatus()==1) {
            if (pageMember.getCallMuteStatus()==1) {
                int start = services.indexOf("CALL");
                int end = start + 4;
                wordtoSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.clr_muted)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                int start = services.indexOf("CALL");
                int end = start + 4;
                wordtoSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.clr_available)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        if (pageMember.getPageStatus()==1) {
            int start = services.indexOf("CLOG");
            int end = start + 4;
            // CLOG has no mute state, so it always gets the available color.
            wordtoSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.clr_available)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return wordtoSpan;
    }

    /**
     * Returns true as soon as an existing location other than the "*" wildcard has a restriction
     * type different from the given one. An empty list, or one holding only wildcards or the same
     * type, returns false and the add goes ahead without a dialog.
     */
    public boolean hasLocationRestrictions(TeamMember pageMember, int type) {
        boolean hasRestrictions = false;
        for (TeamLocation pageTeamLocation : pageMember.getLocationList()) {
            if (!pageTeamLocation.getIsoCode().equals("*") && pageTeamLocation.getRestrictionType() != type) {
                hasRestrictions = true;
                break;
            }
        }
        return hasRestrictions;
    }

    /**
     * Same check for time slots. Slots whose toString() equals the fixed literal below are
     * skipped, the way "*" entries are skipped for locations and languages.
     */
    public boolean hasTimeSlotRestrictions(TeamMember pageMember, int restType) {
        boolean hasRestrictions = false;
        for (TeamTimeSlot timeSlot : pageMember.getTimeSlotList()) {
            if (!timeSlot.toString().equalsIgnoreCase("Mon12AMSun12PMGMT") && timeSlot.getRestrictionType() != restType) {
                hasRestrictions = true;
                break;
            }
        }
        return hasRestrictions;
    }

    /**
     * Same check for languages, skipping "*" entries.
     */
    public boolean hasLanguageRestrictions(TeamMember pageMember, int type) {
        boolean hasRestrictions = false;
        for (TeamLanguage pageTeamLanguage : pageMember.getLanguageList()) {
            if (!pageTeamLanguage.getIsoCode().equals("*") && pageTeamLanguage.getRestrictionType() != type) {
                hasRestrictions = true;
                break;
            }
        }
        return hasRestrictions;
    }

    /**
     * Returns the ISO code of the first country whose name equals the given text exactly
     * (case-sensitive), or null when none does. The country text watcher runs this scan on every
     * keystroke.
     */
    public String getCountryISO(String countryName) {
        String iso = null;

        for (TeamLocation pageTeamLocation : countries) {
            if (pageTeamLocation.getLocation().equals(countryName)) {
                iso = pageTeamLocation.getIsoCode();
                break;
            }
        }
        return iso;
    }

    /**
     * Language counterpart of getCountryISO. It uses an exact, case-sensitive match and returns
     * null when there is none.
     */
    public String getLanguageISO(String langName) {
        String iso = null;

        for (TeamLanguage pageTeamLanguage : languages) {
            if (pageTeamLanguage.getLanguage().equals(langName)) {
                iso = pageTeamLanguage.getIsoCode();
                break;
            }
        }
        return iso;
    }

    /**
     * Joins the titles of the member's teams with commas. For example, teams Sales and Support
     * give "Sales,Support", and no teams give "None".
     */
    private String getMemberTeamsText(TeamMember pageMember) {
        StringBuilder groups = new StringBuilder();
        for (PageTeam pageTeam : pageMember.getMemberGroups()) {
            groups.append(pageTeam.getTeamTitle() + ",");
        }
        return groups.toString().length() > 0 ? groups.substring(0, groups.toString().length() - 1) : "None";
    }

    @Override
    public int getItemCount() {
        // The row count follows the shared member list directly.
        return pageMemberList.size();
    }


    /**
     * An inner class, so the constructor can read the adapter's mContext and pageRole. Both are
     * set in the adapter constructor, before any holder is created.
     */
    public class PageMemberHolder extends RecyclerView.ViewHolder {
        private RelativeLayout panelMemberThumbnail;
        private ImageView imgMember, imgSelectedMember, imgPageMemberArrow, imgMemberChatService, imgMemberCallService, imgMemberClogService;
        private TextView labelMemberInit, labelMemberNameOnCollapse, labelMemberStatusOnCollapse, labelMemberServicesOnCollapse, labelMemberRestrictionsOnCollapse, labelMemberNameOnExpand, labelMemberStatusOnExpand, txtMemberChatRole, txtMemberPageRole, txtMemberCallRole, txtMemberCLOGRole, labelChatServiceMuteStatus, labelCallServiceMuteStatus, labelMemberRoleOnCollapse;
        private LinearLayout panelPageMemberInfo, panelPageMemberInfoOnCollapse, panelPageMemberInfoOnExpand, panelChatMemberRole, panelChatMemberOwnerRole, panelPageMemberRole, panelPageMemberOwnerRole, panelCallMemberRole, panelCallMemberOwnerRole, panelChatServiceMuteStatus, panelCallServiceMuteStatus, panelMemberOwnerRole, panelMemberRole;
        private Button btnDeletePageMember;
        private CheckBox chkMemberChatService, chkMemberCallService, chkMemberPageService;
        private ImageView imgMemberChatRole, imgMemberPageRole, imgMemberCallRole, imgMemberCLOGRole, imgChatServiceMuteStatus, imgCallServiceMuteStatus;
        private SwitchCompat switchChatMemberRole, switchCallMemberRole, switchPageMemberRole, switchMemberRole;
        private LinearLayout panelMemberActions, panelPageMemberRestrictions;
        private TextView labelPageMemberRestrictions, labelInheritMember, labelMemberGroupsOnCollapse, labelMemberGroupsOnExpand;
        private RelativeLayout panelPageMemberConditionsRow, panelBGChatServiceMuteStatus, panelBGCallServiceMuteStatus;
        private ImageView imgPageMemberConditionsArrowOnExpand;
        private LinearLayout panelMemberContent, panelMemberConditions;
        private CardView cardPageMemberLocations;
        private ImageView imgPageMemberLocationItemArrow;
        private RecyclerView listPageMemberLocations;
        private LinearLayout panelAddPageMemberLocations, panelPageMemberLanguages;
        private AutoCompleteTextView txtPageMemberCountrySearch, txtMemberCountrySearch;
        private ImageView btnShowPageMemberCountries, btnShowMemberCountries;
        private Button btnAddMemberCountry;
        private TextView labelMemberLocations, labelMemberWebPage, labelWebpageURLExp3, labelWebpageURLExp4;
        private CardView cardPageMemberAccessWebpage;
        private ImageView imgPageMemberAccessWebpageItemArrow;
        private RecyclerView listPageMemberAccessWebpage;
        private LinearLayout panelPageMemberAccessWebpage, panelAddPageMemberWebPages;
        private AutoCompleteTextView txtMemberAccessWebPage;
        private ImageView btnShowMemberAccessWebPage;
        private Button btnAddMemberAccessWebPage;
        private TextView labelMemberTimeSlots;
        private CardView cardPageMemberTimeSlots;
        private ImageView imgPageMemberTimeSlotsItemArrow;
        private RecyclerView listPageMemberTimeSlots;
        private LinearLayout panelPageMemberTimeSlots;
        private RelativeLayout panelAddPageMemberTimeSlot;
        private Spinner listTimeSlotStartDay, listTimeSlotEndDay, listTimeSlotStartHour, listTimeSlotHourStartAT, listTimeSlotEndHour, listTimeSlotHourEndAT, listMemberTimeSlotResType, listMemberLocationResType, listMemberWebPageResType, listMemberLanguageResType;
        private TextView labelTimeSlotPreview, txtMemberTimeSlotHourEndTimeZone;
        private ImageView btnShowMemberTimeSlotHourEndTimeZone;
        private Button btnAddTimeSlots;
        private TextView labelMemberLanguages;
        private CardView cardPageMemberLanguages;
        private ImageView imgPageMemberLanguagesItemArrow;
        private RecyclerView listPageMemberLanguages;
        private LinearLayout panelAddPageTeamLanguage;
        private AutoCompleteTextView txtMemberLanguagesSearch;
        private ImageView btnShowMemberLanguages;
        private Button btnAddMemberLanguage;
        private TextView labelInheritsLanguages, labelInheritsTimeSlots, labelInheritsWebVisitors, labelInheritsLocations;

        public PageMemberHolder(View view) {
            super(view);
            this.panelMemberThumbnail = (RelativeLayout) view.findViewById(R.id.panelMemberThumbnail);
            this.imgMember = (ImageView) view.findViewById(R.id.imgMember);
            this.labelMemberInit = (TextView) view.findViewById(R.id.labelMemberInit);
            this.imgSelectedMember = (ImageView) view.findViewById(R.id.imgSelectedMember);
            this.panelPageMemberInfo = (LinearLayout) view.findViewById(R.id.panelPageMemberInfo);
            this.panelPageMemberInfoOnCollapse = (LinearLayout) view.findViewById(R.id.panelPageMemberInfoOnCollapse);
            this.labelMemberNameOnCollapse = (TextView) view.findViewById(R.id.labelMemberNameOnCollapse);
            this.labelMemberStatusOnCollapse = (TextView) view.findViewById(R.id.labelMemberStatusOnCollapse);
            this.imgPageMemberArrow = (ImageView) view.findViewById(R.id.imgPageMemberArrowOnCollapse);
            this.labelMemberServicesOnCollapse = (TextView) view.findViewById(R.id.labelMemberServicesOnCollapse);
            this.labelMemberRestrictionsOnCollapse = (TextView) view.findViewById(R.id.labelMemberRestrictionsOnCollapse);
            this.panelPageMemberInfoOnExpand = (LinearLayout) view.findViewById(R.id.panelPageMemberInfoOnExpand);
            this.labelMemberNameOnExpand = (TextView) view.findViewById(R.id.labelMemberNameOnExpand);
            this.labelMemberStatusOnExpand = (TextView) view.findViewById(R.id.labelMemberStatusOnExpand);

            this.chkMemberChatService = (CheckBox) view.findViewById(R.id.chkMemberChatService);
            this.chkMemberCallService = (CheckBox) view.findViewById(R.id.chkMemberCallService);
            this.chkMemberPageService = (CheckBox) view.findViewById(R.id.chkMemberPageService);
            this.imgMemberChatService = (ImageView) view.findViewById(R.id.imgMemberChatService);
            this.imgMemberCallService = (ImageView) view.findViewById(R.id.imgMemberCallService);
            this.imgMemberClogService = (ImageView) view.findViewById(R.id.imgMemberClogService);
            this.panelChatMemberRole = (LinearLayout) view.findViewById(R.id.panelChatMemberRole);
            this.panelChatMemberOwnerRole = (LinearLayout) view.findViewById(R.id.panelChatMemberOwnerRole);
            this.imgMemberChatRole = (ImageView) view.findViewById(R.id.imgMemberChatRole);
            this.txtMemberChatRole = (TextView) view.findViewById(R.id.txtMemberChatRole);
            this.imgMemberPageRole = (ImageView) view.findViewById(R.id.imgMemberPageRole);
            this.txtMemberPageRole = (TextView) view.findViewById(R.id.txtMemberPageRole);
            this.panelCallMemberRole = (LinearLayout) view.findViewById(R.id.panelCallMemberRole);
            this.panelCallMemberOwnerRole = (LinearLayout) view.findViewById(R.id.panelCallMemberOwnerRole);
            this.imgMemberCallRole = (ImageView) view.findViewById(R.id.imgMemberCallRole);
            this.txtMemberCallRole = (TextView) view.findViewById(R.id.txtMemberCallRole);
            this.panelPageMemberRole = (LinearLayout) view.findViewById(R.id.panelPageMemberRole);
            this.panelPageMemberOwnerRole = (LinearLayout) view.findViewById(R.id.panelPageMemberOwnerRole);
            this.imgMemberCLOGRole = (ImageView) view.findViewById(R.id.imgMemberCLOGRole);
            this.txtMemberCLOGRole = (TextView) view.findViewById(R.id.txtMemberCLOGRole);
            this.switchChatMemberRole = (SwitchCompat) view.findViewById(R.id.switchChatMemberRole);
            this.switchCallMemberRole = (SwitchCompat) view.findViewById(R.id.switchCallMemberRole);
            this.switchPageMemberRole = (SwitchCompat) view.findViewById(R.id.switchPageMemberRole);
            this.panelBGChatServiceMuteStatus = (RelativeLayout) view.findViewById(R.id.panelBGChatServiceMuteStatus);
            this.panelChatServiceMuteStatus = (LinearLayout) view.findViewById(R.id.panelChatServiceMuteStatus);
            this.imgChatServiceMuteStatus = (ImageView) view.findViewById(R.id.imgChatServiceMuteStatus);
            this.labelChatServiceMuteStatus = (TextView) view.findViewById(R.id.labelChatServiceMuteStatus);
            this.panelBGCallServiceMuteStatus = (RelativeLayout) view.findViewById(R.id.panelBGCallServiceMuteStatus);
            this.panelCallServiceMuteStatus = (LinearLayout) view.findViewById(R.id.panelCallServiceMuteStatus);
            this.imgCallServiceMuteStatus = (ImageView) view.findViewById(R.id.imgCallServiceMuteStatus);
            this.labelCallServiceMuteStatus = (TextView) view.findViewById(R.id.labelCallServiceMuteStatus);

            // The role summary label is bound to the view with id labelCanEditSettingsOnCollapse,
            // and updateOnCollapseData writes the role text into it.
            this.labelMemberRoleOnCollapse = (TextView) view.findViewById(R.id.labelCanEditSettingsOnCollapse);
            this.panelMemberOwnerRole = (LinearLayout) view.findViewById(R.id.panelMemberOwnerRole);
            this.panelMemberRole = (LinearLayout) view.findViewById(R.id.panelMemberRole);
            this.switchMemberRole = (SwitchCompat) view.findViewById(R.id.switchMemberRole);

            this.panelMemberActions = (LinearLayout) view.findViewById(R.id.panelMemberActions);
            this.panelPageMemberRestrictions = (LinearLayout) view.findViewById(R.id.panelPageMemberRestrictions);
            this.labelPageMemberRestrictions = (TextView) view.findViewById(R.id.labelPageMemberRestrictions);

            this.labelMemberGroupsOnCollapse = (TextView) view.findViewById(R.id.labelMemberGroupsOnCollapse);
            this.labelMemberGroupsOnExpand = (TextView) view.findViewById(R.id.labelMemberGroupsOnExpand);

            // The delete button field is bound to the view with id btnDeleteTeamMember.
            this.btnDeletePageMember = (Button) view.findViewById(R.id.btnDeleteTeamMember);
            this.imgPageMemberConditionsArrowOnExpand = (ImageView) view.findViewById(R.id.imgPageMemberConditionsArrowOnExpand);
            this.panelPageMemberConditionsRow = (RelativeLayout) view.findViewById(R.id.panelPageMemberConditionsRow);
            this.panelMemberConditions = (LinearLayout) view.findViewById(R.id.panelMemberConditions);
            this.labelInheritMember = (TextView) view.findViewById(R.id.labelInheritMember);
            this.cardPageMemberLocations = (CardView) view.findViewById(R.id.cardPageMemberLocations);
            this.labelMemberLocations = (TextView) view.findViewById(R.id.labelMemberLocations);
            this.imgPageMemberLocationItemArrow = (ImageView) view.findViewById(R.id.imgPageMemberLocationItemArrow);
            this.listPageMemberLocations = (RecyclerView) view.findViewById(R.id.listPageMemberLocations);
            // Each of the four nested lists gets a vertical LinearLayoutManager once, when the
            // holder is created. The nested adapters are replaced on every bind.
            this.listPageMemberLocations.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
            this.txtPageMemberCountrySearch = (AutoCompleteTextView) view.findViewById(R.id.txtPageMemberCountrySearch);
            this.btnShowPageMemberCountries = (ImageView) view.findViewById(R.id.btnShowPageMemberCountries);
            this.panelAddPageMemberLocations = (LinearLayout) view.findViewById(R.id.panelAddPageMemberLocations);
            this.txtMemberCountrySearch = (AutoCompleteTextView) view.findViewById(R.id.txtMemberCountrySearch);
            this.btnShowMemberCountries = (ImageView) view.findViewById(R.id.btnShowMemberCountries);
            this.btnAddMemberCountry = (Button) view.findViewById(R.id.btnAddMemberCountry);
            this.listMemberLocationResType = (Spinner) view.findViewById(R.id.listMemberLocationResType);

            this.labelInheritsLocations = (TextView) view.findViewById(R.id.labelInheritsLocations);
            this.cardPageMemberAccessWebpage = (CardView) view.findViewById(R.id.cardPageMemberAccessWebpage);
            this.labelMemberWebPage = (TextView) view.findViewById(R.id.labelMemberWebPage);
            this.panelPageMemberAccessWebpage = (LinearLayout) view.findViewById(R.id.panelPageMemberAccessWebpage);
            this.imgPageMemberAccessWebpageItemArrow = (ImageView) view.findViewById(R.id.imgPageMemberAccessWebpageItemArrow);
            this.listPageMemberAccessWebpage = (RecyclerView) view.findViewById(R.id.listPageMemberAccessWebpage);
            this.listPageMemberAccessWebpage.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
            this.panelAddPageMemberWebPages = (LinearLayout) view.findViewById(R.id.panelAddPageMemberWebPages);
            this.txtMemberAccessWebPage = (AutoCompleteTextView) view.findViewById(R.id.txtMemberAccessWebPage);
            this.btnShowMemberAccessWebPage = (ImageView) view.findViewById(R.id.btnShowMemberAccessWebPage);
            this.labelWebpageURLExp3 = (TextView) view.findViewById(R.id.labelWebpageURLExp3);
            this.labelWebpageURLExp4 = (TextView) view.findViewById(R.id.labelWebpageURLExp4);


            this.btnAddMemberAccessWebPage = (Button) view.findViewById(R.id.btnAddMemberAccessWebPage);
            this.listMemberWebPageResType = (Spinner) view.findViewById(R.id.listMemberWebPageResType);

            this.labelInheritsWebVisitors = (TextView) view.findViewById(R.id.labelInheritsWebVisitors);
            this.cardPageMemberTimeSlots = (CardView) view.findViewById(R.id.cardPageMemberTimeSlots);
            this.labelMemberTimeSlots = (TextView) view.findViewById(R.id.labelMemberTimeSlots);
            this.panelPageMemberTimeSlots = (LinearLayout) view.findViewById(R.id.panelPageMemberTimeSlots);
            this.imgPageMemberTimeSlotsItemArrow = (ImageView) view.findViewById(R.id.imgPageMemberTimeSlotsItemArrow);
            this.listPageMemberTimeSlots = (RecyclerView) view.findViewById(R.id.listPageMemberTimeSlots);
            this.listPageMemberTimeSlots.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
            this.panelAddPageMemberTimeSlot = (RelativeLayout) view.findViewById(R.id.panelAddPageMemberTimeSlot);
            this.listTimeSlotStartDay = (Spinner) view.findViewById(R.id.listTimeSlotStartDay);
            this.listTimeSlotEndDay = (Spinner) view.findViewById(R.id.listTimeSlotEndDay);
            this.listTimeSlotStartHour = (Spinner) view.findViewById(R.id.listTimeSlotStartHour);
            this.listTimeSlotHourStartAT = (Spinner) view.findViewById(R.id.listTimeSlotHourStartAT);
            this.listTimeSlotEndHour = (Spinner) view.findViewById(R.id.listTimeSlotEndHour);
            this.listTimeSlotHourEndAT = (Spinner) view.findViewById(R.id.listTimeSlotHourEndAT);
            this.txtMemberTimeSlotHourEndTimeZone = (TextView) view.findViewById(R.id.txtMemberTimeSlotHourEndTimeZone);
            this.btnShowMemberTimeSlotHourEndTimeZone = (ImageView) view.findViewById(R.id.btnShowMemberTimeSlotHourEndTimeZone);
            this.btnAddTimeSlots = (Button) view.findViewById(R.id.btnAddTimeSlots);
            this.labelTimeSlotPreview = (TextView) view.findViewById(R.id.labelTimeSlotPreview);
            this.listMemberTimeSlotResType = (Spinner) view.findViewById(R.id.listMemberTimeSlotResType);

            this.labelInheritsTimeSlots = (TextView) view.findViewById(R.id.labelInheritsTimeSlots);
            this.cardPageMemberLanguages = (CardView) view.findViewById(R.id.cardPageMemberLanguages);
            this.labelMemberLanguages = (TextView) view.findViewById(R.id.labelMemberLanguages);
            this.panelPageMemberLanguages = (LinearLayout) view.findViewById(R.id.panelPageMemberLanguages);
            this.imgPageMemberLanguagesItemArrow = (ImageView) view.findViewById(R.id.imgPageMemberLanguagesItemArrow);
            this.listPageMemberLanguages = (RecyclerView) view.findViewById(R.id.listPageMemberLanguages);
            this.listPageMemberLanguages.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
            this.panelAddPageTeamLanguage = (LinearLayout) view.findViewById(R.id.panelAddPageTeamLanguage);
            this.txtMemberLanguagesSearch = (AutoCompleteTextView) view.findViewById(R.id.txtMemberLanguagesSearch);
            this.btnShowMemberLanguages = (ImageView) view.findViewById(R.id.btnShowMemberLanguages);
            this.btnAddMemberLanguage = (Button) view.findViewById(R.id.btnAddMemberLanguage);
            this.listMemberLanguageResType = (Spinner) view.findViewById(R.id.listMemberLanguageResType);

            this.labelInheritsLanguages = (TextView) view.findViewById(R.id.labelInheritsLanguages);

            // With pageRole 1, this holder shows the read-only service role panels and hides the
            // service checkboxes and the four card arrows. Bind code sets the role panels'
            // visibility again, but nothing in this adapter shows the hidden checkboxes and arrows
            // again.
            if (pageRole == 1) {
                panelChatMemberRole.setVisibility(View.GONE);
                panelChatMemberOwnerRole.setVisibility(View.VISIBLE);
                panelCallMemberRole.setVisibility(View.GONE);
                panelCallMemberOwnerRole.setVisibility(View.VISIBLE);
                panelPageMemberRole.setVisibility(View.GONE);
                panelPageMemberOwnerRole.setVisibility(View.VISIBLE);

                this.chkMemberChatService.setVisibility(View.GONE);
                this.chkMemberCallService.setVisibility(View.GONE);
                this.chkMemberPageService.setVisibility(View.GONE);
                this.imgPageMemberLocationItemArrow.setVisibility(View.GONE);
                this.imgPageMemberAccessWebpageItemArrow.setVisibility(View.GONE);
                this.imgPageMemberTimeSlotsItemArrow.setVisibility(View.GONE);
                this.imgPageMemberLanguagesItemArrow.setVisibility(View.GONE);

            }

        }

    }
}
