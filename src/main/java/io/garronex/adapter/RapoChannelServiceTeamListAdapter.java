/*
 * Binds each service team of a channel to one expandable card in a RecyclerView, showing its
 * members, its target pages or similar lists, its invite-link state and four filter sections for
 * countries, web pages, time slots and languages. onBindViewHolder fills a cached holder, builds
 * nested adapters for the existing filter entries and wires spinners, search boxes and buttons.
 * Every add, delete, edit or make-default action is handed to the RapoChannelTeamHandler; the
 * adapter itself never changes the team's lists. Expansion flags are stored on the RapoChannelTeam
 * objects, so click handlers flip those flags and call notifyDataSetChanged to redraw every card
 * from them. Editing controls depend on the channel role and on the viewer's role inside the team,
 * which getTeamRole works out on every bind.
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
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;

import io.garronex.R;
import io.garronex.model.RapoChannelPage;
import io.garronex.model.RapoChannelTeam;
import io.garronex.model.RapoChannelTeamMember;
import io.garronex.model.RapoChat;
import io.garronex.model.RapoTournament;
import io.garronex.model.TeamAccessWebPage;
import io.garronex.model.TeamLanguage;
import io.garronex.model.TeamLocation;
import io.garronex.model.TeamTimeSlot;
import io.garronex.model.TimeZone;
import io.garronex.util.Helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Adapter over the channel's teams, with one card per team; its view holder is the inner
 * RapoChannelTeamListHolder and its callbacks go through the inner RapoChannelTeamHandler
 * interface.
 */
public class RapoChannelServiceTeamListAdapter extends RecyclerView.Adapter<RapoChannelServiceTeamListAdapter.RapoChannelTeamListHolder> {
    /**
     * The teams shown, one card per entry in list order. The constructor keeps the caller's list
     * by reference, so the caller's changes appear after a notify call, and getItemCount reads its
     * size.
     */
    private List<RapoChannelTeam> channelServiceTeamList = new ArrayList<>();
    /**
     * Channel-wide member records. getMemberServicesText finds each team member in this list with
     * contains and indexOf, so a match depends on RapoChannelTeamMember.equals.
     */
    private List<RapoChannelTeamMember> channelMemberList = new ArrayList<>();
    private LayoutInflater inflater;
    private Context mContext;
    private RapoChannelTeamHandler listener;
    /**
     * The viewer's role in the channel. Values 1 and 2 make the card read-only unless the viewer
     * also holds team role 2.
     */
    private int channelRole;
    private String loggedInUserId;
    /**
     * Fallback card colours from a resource array. A card uses one of these, picked by position,
     * when its team has no usable colour code.
     */
    private String[] colors;
    private Locale[] locales = Locale.getAvailableLocales();
    private List<TeamLocation> countries = new ArrayList<>();
    private List<TeamLanguage> languages = new ArrayList<>();
    private List<TeamAccessWebPage> webPages = new ArrayList<>();
    /**
     * Day, hour and AM/PM choices for the six time-slot spinners. The constructor replaces these
     * empty lists with fixed-size lists read from string-array resources.
     */
    private List<String> days = new ArrayList<>();
    private List<String> hours = new ArrayList<>();
    private List<String> hoursAt = new ArrayList<>();
    /**
     * One list shared by every card. The time-zone spinner, the nested time-slot adapters and the
     * lookups in getTimeZone and getGroupTimeSlots all use it, so a spinner position maps straight
     * to an entry here.
     */
    private List<TimeZone> timeZones = new ArrayList<>();
    /**
     * The device time zone, named by its display name with spaces turned into underscores. It
     * preselects the zone spinner when a team has no slot whose zone can be reused.
     */
    private TimeZone defaultTimeZone = new TimeZone();
    /**
     * Spinner labels whose index is stored as a restriction type: 0 is Include and 1 is Exclude.
     * Wildcard entries use type 2, which has no label, and the spinners show it as 0.
     */
    private String[] restrictions = {"Include", "Exclude"};
    private String[] linkSchedules = new String[]{};
    private String[] linkScheduleValues = new String[]{};

    //Constructor
    public RapoChannelServiceTeamListAdapter(Context mContext, int channelRole, String loggedInUserId, List<RapoChannelTeam> channelServiceTeamList, List<RapoChannelTeamMember> channelMemberList, List<TeamLocation> countries, List<TeamLanguage> languages, List<TimeZone> timeZones, List<TeamAccessWebPage> webPages, RapoChannelTeamHandler listener) {
        // Keeps the caller's lists without copying them and reads every resource array once, so
        // all later binds reuse the same data.
        this.mContext = mContext;
        this.channelRole = channelRole;
        this.loggedInUserId = loggedInUserId;
        this.channelServiceTeamList= channelServiceTeamList;
        this.channelMemberList = channelMemberList;
        this.listener = listener;

        inflater = LayoutInflater.from(mContext);
        colors = mContext.getResources().getStringArray(R.array.colors);
        days = Arrays.asList(mContext.getResources().getStringArray(R.array.days));
        hours = Arrays.asList(mContext.getResources().getStringArray(R.array.hours));
        hoursAt = Arrays.asList(mContext.getResources().getStringArray(R.array.time_at));

        linkSchedules = mContext.getResources().getStringArray(R.array.invite_schedule);
        linkScheduleValues = mContext.getResources().getStringArray(R.array.invite_schedule_values);

        this.countries = countries;
        this.languages = languages;
        this.timeZones = timeZones;
        this.webPages = webPages;

        // The spinner can only be preselected from this object when timeZones holds an entry equal
        // to it by TimeZone.equals, so this name must be in the same form as the names in that
        // list.
        defaultTimeZone.setTimeZone(java.util.TimeZone.getDefault().getDisplayName().replace(" ", "_"));

        Log.d("@TimeZone", java.util.TimeZone.getDefault().getDisplayName() + "##" + java.util.TimeZone.getDefault().getID());
    }

    @Override
    public RapoChannelTeamListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates one card per holder. attachToRoot is false because the RecyclerView attaches
        // the row itself.
        View row = inflater.inflate(R.layout.channel_team_list_item, parent, false);
        return new RapoChannelTeamListHolder(row);
    }

    /**
     * Scans the team's members for the logged-in user's key and returns that member's role, or 0
     * when the user is not in the team. Every edit gate in onBindViewHolder uses this result, so a
     * non-member with channel role 1 or 2 sees a read-only card.
     */
    private int getTeamRole(RapoChannelTeam channelTeam) {
        for (RapoChannelTeamMember teamMember : channelTeam.getMemberList()) {
            if (teamMember.getKey().equals(loggedInUserId)) {
                return teamMember.getRole();
            }
        }

        return 0;
    }

    @Override
    public void onBindViewHolder(final RapoChannelTeamListHolder holder, final int position) {
        // The number shown is one-based, so position 0 displays 1.
        holder.labelTeamIndex.setText((position + 1) + "");
        final RapoChannelTeam channelTeam = channelServiceTeamList.get(position);

        final int teamRole = getTeamRole(channelTeam);

        holder.labelGroupName.setText(channelTeam.getName());

        //Update Team Color
        int index = position;
        // Wraps the position into the palette. For example, with 10 colours, position 12 gives
        // index 2.
        if (index >= colors.length)
            index = index % colors.length;

        // A stored colour code is used only when it has at least seven characters, enough for the
        // #RRGGBB form that Color.parseColor accepts. A null or shorter code falls back to the
        // palette colour.
        if (channelTeam.getColorCode() != null && channelTeam.getColorCode().length() >= 7)
            holder.txtGroupInitLetter.getBackground().setColorFilter(Color.parseColor(channelTeam.getColorCode()), PorterDuff.Mode.SRC);
        else
            holder.txtGroupInitLetter.getBackground().setColorFilter(Color.parseColor(colors[index]), PorterDuff.Mode.SRC);

        //Update Group members
        holder.labelGroupChatMembers.setText(getTeamMembersStr(channelTeam));

        // The same member text goes into both the collapsed and the expanded panel, so switching
        // panels needs no rebuild of the text.
        holder.labelGroupMembersOnExpand.setText(getTeamMembersStr(channelTeam));

        //Update Channel Group pages, circles, tracks or tournaments
        holder.labelTeamPages.setText(getTeamPagesStr(channelTeam));
        // The service code decides what the expanded label lists: 4 lists circles, 5 tracks, 6
        // tournaments, and any other code pages. The collapsed summary above always shows pages.
        if (channelTeam.getService() == 4) {
            holder.labelTeamPagesOnExpand.setText("Circles:");
            holder.txtTeamPagesOnExpand.setText(getTeamCirclesStr(channelTeam));
        } else if (channelTeam.getService() == 5) {
            holder.labelTeamPagesOnExpand.setText("Tracks:");
            holder.txtTeamPagesOnExpand.setText(getTeamTracksStr(channelTeam));
        } else if (channelTeam.getService() == 6) {
            holder.labelTeamPagesOnExpand.setText("Tournaments:");
            holder.txtTeamPagesOnExpand.setText(getTeamTournamentsStr(channelTeam));
        } else {
            holder.labelTeamPagesOnExpand.setText("Pages:");
            holder.txtTeamPagesOnExpand.setText(getTeamPagesStr(channelTeam));
        }

        // Each summary line is built by the matching getGroup method from the team's own lists. An
        // empty list yields an empty text.
        holder.labelGroupServingCountries.setText(getGroupCountries(channelTeam));
        holder.labelGroupAccessibility.setText(getGroupAccessWebPages(channelTeam));
        holder.labelGroupTimeSlots.setText(getGroupTimeSlots(channelTeam));
        holder.labelGroupLanguages.setText(getGroupLanguages(channelTeam));

        // The label counts the team's members, and service 4 calls them users. For example, three
        // members show Users(3); the same team under service 1 shows Members(3).
        holder.labelGroupRouting.setText((channelTeam.getService() == 4 ? "Users(" : "Members(") + channelTeam.getMemberList().size() + ")");

        // ON only means that an invite key exists. Whether the link is still valid is shown
        // separately by the indicator circle below.
        holder.labelTeamInviteViaLinkStatus.setText("" + ((channelTeam.getInviteKey() != null && channelTeam.getInviteKey().length() > 0) ? "ON" : "OFF"));

        Spannable inviteURLStr = new SpannableString("https://www.invite-host.example/join/" + channelTeam.getInviteKey());
        inviteURLStr.setSpan(new UnderlineSpan(), 0, inviteURLStr.length(), 0);

        // The circle turns on only when there is a key and a non-zero expiry that is still in the
        // future. An expiry of 0 leaves durationLeft at 0, so the circle shows off. For example,
        // an expiry 1000 ms after now gives a durationLeft of 1000 and the on circle.
        if (channelTeam.getInviteKey() != null && channelTeam.getInviteKey().length() > 0) {
                long now = System.currentTimeMillis();
                long createdAt = channelTeam.getInviteExpires();

                long durationLeft = 0;

                if (createdAt != 0) {
                    durationLeft = createdAt - now;
                }

                Log.d("@LinkDebug", createdAt + "==" + now + " >>" + durationLeft);
            if (durationLeft > 0) {
                holder.txtInviteTeamViaLinkStatus.setBackgroundResource(R.drawable.bg_circle_on);
            } else {
                holder.txtInviteTeamViaLinkStatus.setBackgroundResource(R.drawable.bg_circle_off);
            }
        } else {
            holder.txtInviteTeamViaLinkStatus.setBackgroundResource(R.drawable.bg_circle_off);
        }

        getTeamService(channelTeam);

        Log.d("@TeamLocDebug", "#TmAdapter#" + channelTeam.getTeamLocationList().size());

        //Setup adapter for Add location
        final RapoChannelTeamLocationsAdapter channelTeamLocationsAdapter = new RapoChannelTeamLocationsAdapter(mContext, channelTeam, channelTeam.getTeamLocationList(), this.listener);
        holder.listGroupServingUserLocations.setAdapter(channelTeamLocationsAdapter);

        //Setup adapter for Add accessible webpage
        final RapoChannelTeamWebPagesAdapter channelTeamWebPagesAdapter = new RapoChannelTeamWebPagesAdapter(mContext, channelTeam, this.listener);
        holder.listGroupAccessWebpage.setAdapter(channelTeamWebPagesAdapter);

        //Setup adapter for Add Time Slots
        final RapoChannelTeamTimeSlotsAdapter channelTeamTimeSlotsAdapter = new RapoChannelTeamTimeSlotsAdapter(mContext, channelTeam, timeZones);
        holder.listGroupTimeSlots.setAdapter(channelTeamTimeSlotsAdapter);

        //Setup adapter for Add language
        final RapoChannelTeamLanguagesAdapter channelTeamLanguagesAdapter = new RapoChannelTeamLanguagesAdapter(mContext, channelTeam, channelTeam.getTeamLanguageList(), this.listener);
        holder.listGroupLanguages.setAdapter(channelTeamLanguagesAdapter);

        //Init Location Restrictions
        ArrayAdapter<String> restrictionAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_text_time_slot, restrictions);
        holder.listTeamLocationResType.setAdapter(restrictionAdapter);
        int restriction = 0;
        if (channelTeam.getTeamLocationList().size() > 0) {
            restriction = channelTeam.getTeamLocationList().get(channelTeam.getTeamLocationList().size() - 1).getRestrictionType();
        }
        restriction = restriction == 2 ? 0 : restriction;
        holder.listTeamLocationResType.setSelection(restriction);
        // The background colour follows the selection: green for Include at position 0 and red for
        // Exclude.
        holder.listTeamLocationResType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (i == 0)
                    holder.listTeamLocationResType.setBackgroundResource(R.drawable.spinner_custom_green);
                else
                    holder.listTeamLocationResType.setBackgroundResource(R.drawable.spinner_custom_red);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        //Init WebPage Restrictions
        ArrayAdapter<String> webpageRestrictionAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_text_time_slot, restrictions);
        holder.listTeamWebPageResType.setAdapter(webpageRestrictionAdapter);
        int webRestriction = 0;
        // The web page and time-slot spinners read the first entry instead of the last, and only
        // when that entry is not a wildcard of type 2.
        if (channelTeam.getTeamAccessWebPageList().size() > 0 && channelTeam.getTeamAccessWebPageList().get(0).getRestrictionType() != 2) {
            webRestriction = channelTeam.getTeamAccessWebPageList().get(0).getRestrictionType();
        }
        webRestriction = webRestriction == 2 ? 0 : webRestriction;
        holder.listTeamWebPageResType.setSelection(webRestriction);
        holder.listTeamWebPageResType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (i == 0)
                    holder.listTeamWebPageResType.setBackgroundResource(R.drawable.spinner_custom_green);
                else
                    holder.listTeamWebPageResType.setBackgroundResource(R.drawable.spinner_custom_red);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        //Init Time Slot Restrictions
        ArrayAdapter<String> timeSlotRestrictionAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_text_time_slot, restrictions);
        holder.listTeamTimeSlotResType.setAdapter(timeSlotRestrictionAdapter);
        int timeSlotRestriction = 0;
        if (channelTeam.getTeamTimeSlotList().size() > 0 && channelTeam.getTeamTimeSlotList().get(0).getRestrictionType() != 2) {
            timeSlotRestriction = channelTeam.getTeamTimeSlotList().get(0).getRestrictionType();
        }
        timeSlotRestriction = timeSlotRestriction == 2 ? 0 : timeSlotRestriction;
        holder.listTeamTimeSlotResType.setSelection(timeSlotRestriction);
        holder.listTeamTimeSlotResType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (i == 0)
                    holder.listTeamTimeSlotResType.setBackgroundResource(R.drawable.spinner_custom_green);
                else
                    holder.listTeamTimeSlotResType.setBackgroundResource(R.drawable.spinner_custom_red);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        //Init Language Restrictions
        ArrayAdapter<String> languageRestrictionAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_text_time_slot, restrictions);
        holder.listTeamLanguageResType.setAdapter(languageRestrictionAdapter);
        int languageRestriction = 0;
        // The language spinner reads the last entry, in the same way as the location spinner.
        if (channelTeam.getTeamLanguageList().size() > 0) {
            languageRestriction = channelTeam.getTeamLanguageList().get(channelTeam.getTeamLanguageList().size() - 1).getRestrictionType();
        }
        languageRestriction = languageRestriction == 2 ? 0 : languageRestriction;
        holder.listTeamLanguageResType.setSelection(languageRestriction);
        holder.listTeamLanguageResType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (i == 0)
                    holder.listTeamLanguageResType.setBackgroundResource(R.drawable.spinner_custom_green);
                else
                    holder.listTeamLanguageResType.setBackgroundResource(R.drawable.spinner_custom_red);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Only services below 3, which getTeamService names CHAT and CALL, get a card that can
        // collapse. Other services always show the expanded summary with the edit content hidden
        // and no arrow.
        if (channelTeam.getService() < 3) {
            holder.imgPageRoutingGroupsStepArrow.setVisibility(View.VISIBLE);

            if (channelTeam.getIsExpand() == 1) {
                holder.teamServiceIndicator.setVisibility(View.VISIBLE);
                holder.imgPageRoutingGroupsStepArrow.setImageResource(R.drawable.ic_arrow_up);

                holder.panelGroupOnCollapse.setVisibility(View.GONE);
                holder.panelGroupOnExpand.setVisibility(View.VISIBLE);

                holder.btnEditTeamViaLink.setVisibility(View.VISIBLE);

                holder.panelTeamContent.setVisibility(View.VISIBLE);

                // The default-team badge only means something when there are other teams, so with
                // a single team it stays hidden. A default team never shows the make-default
                // button.
                if (channelTeam.getIsDefault() == 1) {
                    if (channelServiceTeamList.size() > 1)
                        holder.panelDefaultTeam.setVisibility(View.VISIBLE);
                    else
                        holder.panelDefaultTeam.setVisibility(View.GONE);

                    holder.btnMakeDefaultTeam.setVisibility(View.GONE);
                } else {
                    holder.btnMakeDefaultTeam.setVisibility(View.VISIBLE);
                    holder.panelDefaultTeam.setVisibility(View.GONE);
                }

                holder.panelTeamActionBar.setVisibility(View.VISIBLE);
            } else {
                holder.teamServiceIndicator.setVisibility(View.GONE);

                holder.panelGroupOnCollapse.setVisibility(View.VISIBLE);

                holder.imgPageRoutingGroupsStepArrow.setImageResource(R.drawable.ic_arrow_down);

                holder.panelGroupOnExpand.setVisibility(View.GONE);
                holder.btnEditTeamViaLink.setVisibility(View.GONE);

                holder.panelTeamContent.setVisibility(View.GONE);

                if (channelTeam.getIsDefault() == 1) {
                    // On a collapsed default card, the badge is shown to viewers outside channel
                    // roles 1 and 2 and to team role 2, again only when there is more than one
                    // team. Everyone else sees neither the badge nor the make-default button.
                    if ((channelRole != 1 && channelRole != 2) || teamRole == 2) {
                        if (channelServiceTeamList.size() > 1)
                            holder.panelDefaultTeam.setVisibility(View.VISIBLE);
                        else
                            holder.panelDefaultTeam.setVisibility(View.GONE);

                        holder.btnMakeDefaultTeam.setVisibility(View.GONE);
                    } else {
                        holder.panelDefaultTeam.setVisibility(View.GONE);
                        holder.btnMakeDefaultTeam.setVisibility(View.GONE);
                    }
                } else {
                    holder.panelDefaultTeam.setVisibility(View.GONE);
                    holder.btnMakeDefaultTeam.setVisibility(View.GONE);
                }

                holder.panelTeamActionBar.setVisibility(View.GONE);
            }
        } else {
            // Services 3 and above skip the collapse logic. The action bar stays visible and the
            // make-default button stays hidden whatever the team's expand flag holds.
            holder.teamServiceIndicator.setVisibility(View.GONE);
            holder.panelTeamContent.setVisibility(View.GONE);

            holder.imgPageRoutingGroupsStepArrow.setVisibility(View.GONE);
            holder.btnMakeDefaultTeam.setVisibility(View.GONE);

            holder.panelGroupOnCollapse.setVisibility(View.GONE);
            holder.panelGroupOnExpand.setVisibility(View.VISIBLE);

            holder.panelTeamContent.setVisibility(View.GONE);

            holder.panelTeamActionBar.setVisibility(View.VISIBLE);
        }

        // Editing the team's details is left to the handler. The end of the bind hides this panel
        // for read-only viewers.
        holder.panelEditTeam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.editTeam(channelTeam);
            }
        });

        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The views are changed directly so the tap shows at once. The
                // notifyDataSetChanged below then redraws every card from the stored flags anyway.
                if (channelTeam.getIsExpand() == 1) {//Click on Collapse
                    channelTeam.setIsExpand(0); //Collapse
                    holder.panelGroupOnCollapse.setVisibility(View.VISIBLE);
                    holder.imgPageRoutingGroupsStepArrow.setImageResource(R.drawable.ic_arrow_down);

                    holder.panelGroupOnExpand.setVisibility(View.GONE);

                    holder.panelTeamContent.setVisibility(View.GONE);
                } else {
                    channelTeam.setIsExpand(1); //Expand
                    holder.imgPageRoutingGroupsStepArrow.setImageResource(R.drawable.ic_arrow_up);

                    holder.panelGroupOnCollapse.setVisibility(View.GONE);
                    holder.panelGroupOnExpand.setVisibility(View.VISIBLE);

                    holder.panelTeamContent.setVisibility(View.VISIBLE);
                }

                //Collapse all the other teams
                for (RapoChannelTeam ChannelTeam : channelServiceTeamList) {
                    if (ChannelTeam.getId() != channelTeam.getId()) {
                        ChannelTeam.setIsExpand(0);
                    }
                }

                notifyDataSetChanged();
            }
        });

        //Init Location Panel
        if (channelTeam.getIsLocationsExpand() == 1) {
            holder.cardGroupUserLocations.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_card_expand));
            holder.panelAddServingUserLocations.setVisibility(View.VISIBLE);
            holder.imgGroupServingUserLocationItemArrow.setImageResource(R.drawable.ic_edit_up);
        } else {
            holder.cardGroupUserLocations.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_card_collapse));
            holder.panelAddServingUserLocations.setVisibility(View.GONE);
            holder.imgGroupServingUserLocationItemArrow.setImageResource(R.drawable.ic_edit_down);
        }

        // The caller's country list feeds the autocomplete. ArrayAdapter shows each TeamLocation
        // through its toString.
        ArrayAdapter<TeamLocation> locationAdapter = new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_dropdown_item, countries);
        holder.txtGroupCountrySearch.setAdapter(locationAdapter);

        holder.btnShowGroupCountries.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.txtGroupCountrySearch.showDropDown();
            }
        });

        // Picking a suggestion enables Add at once, because the chosen text is a known country
        // name.
        holder.txtGroupCountrySearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                holder.btnAddGroupCountry.setEnabled(true);
                holder.btnAddGroupCountry.setBackgroundResource(R.drawable.bg_btn);
                holder.btnAddGroupCountry.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
            }
        });

        holder.txtGroupCountrySearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Empty text disables Add. Otherwise Add is enabled only while the text exactly
                // matches a listed country name, case included, as checked by getCountryISO. For
                // example, "france" is refused when the list holds "France".
                if (charSequence.toString().length() == 0) {
                    holder.btnAddGroupCountry.setEnabled(false);
                    holder.btnAddGroupCountry.setBackgroundResource(R.drawable.bg_btn6);
                    holder.btnAddGroupCountry.setTextColor(ContextCompat.getColor(mContext, R.color.light_gray));
                } else if (getCountryISO(charSequence.toString()) != null) {
                    holder.btnAddGroupCountry.setEnabled(true);
                    holder.btnAddGroupCountry.setBackgroundResource(R.drawable.bg_btn);

                    holder.btnAddGroupCountry.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
                } else {
                    holder.btnAddGroupCountry.setEnabled(false);
                    holder.btnAddGroupCountry.setBackgroundResource(R.drawable.bg_btn6);

                    holder.btnAddGroupCountry.setTextColor(ContextCompat.getColor(mContext, R.color.light_gray));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Html.fromHtml with a flags argument exists from API 24, which is N. Older devices use
        // the deprecated single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            holder.labelWebpageURLExp3.setText(Html.fromHtml(mContext.getString(R.string.labelWebpageURLExp3), Html.FROM_HTML_MODE_LEGACY));
            holder.labelWebpageURLExp4.setText(Html.fromHtml(mContext.getString(R.string.labelWebpageURLExp4), Html.FROM_HTML_MODE_LEGACY));
        } else {
            holder.labelWebpageURLExp3.setText(Html.fromHtml(mContext.getString(R.string.labelWebpageURLExp3)));
            holder.labelWebpageURLExp4.setText(Html.fromHtml(mContext.getString(R.string.labelWebpageURLExp4)));

        }

        //Init Webpage Panel
        if (channelTeam.getIsAccessWebPageExpand() == 1) {
            holder.cardGroupAccessWebpage.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_card_expand));
            holder.panelAddAccessWebpage.setVisibility(View.VISIBLE);
            holder.imgGroupAccessWebpageItemArrow.setImageResource(R.drawable.ic_edit_up);
        } else {
            holder.cardGroupAccessWebpage.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_card_collapse));
            holder.panelAddAccessWebpage.setVisibility(View.GONE);
            holder.imgGroupAccessWebpageItemArrow.setImageResource(R.drawable.ic_edit_down);
        }

        //Click Listener for Location Panel Collapse/Expand;
        holder.panelGroupServingUserLocations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toggle is ignored for viewers in channel role 1 or 2 who are not team role
                // 2. This matches the edit arrows hidden for them at the end of the bind.
                if (((channelRole == 1 || channelRole == 2) && teamRole != 2))
                    return;

                if (channelTeam.getIsLocationsExpand() == 1) {
                    channelTeam.setIsLocationsExpand(0);
                    holder.imgGroupServingUserLocationItemArrow.setImageResource(R.drawable.ic_edit_down);
                    holder.panelAddServingUserLocations.setVisibility(View.GONE);
                } else {
                    channelTeam.setIsLocationsExpand(1);
                    holder.imgGroupServingUserLocationItemArrow.setImageResource(R.drawable.ic_edit_up);
                    holder.panelAddServingUserLocations.setVisibility(View.VISIBLE);
                }

                // Opening or closing one filter panel clears the other three flags, so at most one
                // add form is open for a team. The rebind then applies all four flags.
                channelTeam.setIsAccessWebPageExpand(0);
                channelTeam.setIsTimeSlotExpand(0);
                channelTeam.setIsLanguageExpand(0);

                notifyDataSetChanged();
            }
        });

        //Click Listener for Webpage Panel Collapse/Expand;
        holder.panelGroupAccessWebpage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This uses the same read-only rule as the location panel. The other three flags
                // are reset the same way below.
                if ((channelRole == 1 || channelRole == 2) && teamRole != 2)
                    return;

                if (channelTeam.getIsAccessWebPageExpand() == 1) {
                    channelTeam.setIsAccessWebPageExpand(0);
                    holder.imgGroupAccessWebpageItemArrow.setImageResource(R.drawable.ic_edit_down);
                    holder.panelAddAccessWebpage.setVisibility(View.GONE);
                } else {
                    channelTeam.setIsAccessWebPageExpand(1);
                    holder.imgGroupAccessWebpageItemArrow.setImageResource(R.drawable.ic_edit_up);
                    holder.panelAddAccessWebpage.setVisibility(View.VISIBLE);
                }

                channelTeam.setIsLocationsExpand(0);
                channelTeam.setIsTimeSlotExpand(0);
                channelTeam.setIsLanguageExpand(0);

                notifyDataSetChanged();
            }
        });

        //Click Listener for time slots Panel Collapse/Expand;
        holder.panelGroupTimeSlots.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ((channelRole == 1 || channelRole == 2) && teamRole != 2)
                    return;

                if (channelTeam.getIsTimeSlotExpand() == 1) {
                    channelTeam.setIsTimeSlotExpand(0);
                    holder.imgGroupTimeSlotsItemArrow.setImageResource(R.drawable.ic_edit_down);
                    holder.panelAddTimeSlots.setVisibility(View.GONE);
                } else {
                    channelTeam.setIsTimeSlotExpand(1);
                    holder.imgGroupTimeSlotsItemArrow.setImageResource(R.drawable.ic_edit_up);
                    holder.panelAddTimeSlots.setVisibility(View.VISIBLE);
                }

                channelTeam.setIsAccessWebPageExpand(0);
                channelTeam.setIsLocationsExpand(0);
                channelTeam.setIsLanguageExpand(0);

                notifyDataSetChanged();
            }
        });

        //Click Listener for Language Panel Collapse/Expand;
        holder.panelGroupLanguages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ((channelRole == 1 || channelRole == 2) && teamRole != 2)
                    return;

                if (channelTeam.getIsLanguageExpand() == 1) {
                    channelTeam.setIsLanguageExpand(0);
                    holder.imgGroupLanguagesItemArrow.setImageResource(R.drawable.ic_edit_down);
                    holder.panelAddLanguages.setVisibility(View.GONE);
                } else {
                    channelTeam.setIsLanguageExpand(1);
                    holder.imgGroupLanguagesItemArrow.setImageResource(R.drawable.ic_edit_up);
                    holder.panelAddLanguages.setVisibility(View.VISIBLE);
                }

                channelTeam.setIsAccessWebPageExpand(0);
                channelTeam.setIsTimeSlotExpand(0);
                channelTeam.setIsLocationsExpand(0);

                notifyDataSetChanged();
            }
        });

        //Init Time Slot Panel
        if (channelTeam.getIsTimeSlotExpand() == 1) {
            holder.cardGroupTimeSlots.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_card_expand));
            holder.panelAddTimeSlots.setVisibility(View.VISIBLE);
            holder.imgGroupTimeSlotsItemArrow.setImageResource(R.drawable.ic_edit_up);
        } else {
            holder.cardGroupTimeSlots.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_card_collapse));
            holder.panelAddTimeSlots.setVisibility(View.GONE);
            holder.imgGroupTimeSlotsItemArrow.setImageResource(R.drawable.ic_edit_down);
        }

        // Languages use the same autocomplete pattern as countries, fed by the caller's language
        // list.
        ArrayAdapter<TeamLanguage> languageAdapter = new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_dropdown_item, languages);
        holder.txtGroupLanguagesSearch.setAdapter(languageAdapter);

        holder.btnShowGroupLanguages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.txtGroupLanguagesSearch.showDropDown();
            }
        });

        holder.txtGroupLanguagesSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                holder.btnAddGroupLanguage.setEnabled(true);
                holder.btnAddGroupLanguage.setBackgroundResource(R.drawable.bg_btn);
                holder.btnAddGroupLanguage.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
            }
        });

        holder.txtGroupLanguagesSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Add is enabled only for text that exactly matches a listed language name, as
                // checked by getLanguageISO. Empty or unknown text disables it.
                if (charSequence.toString().length() == 0) {
                    holder.btnAddGroupLanguage.setEnabled(false);
                    holder.btnAddGroupLanguage.setBackgroundResource(R.drawable.bg_btn6);
                    holder.btnAddGroupLanguage.setTextColor(ContextCompat.getColor(mContext, R.color.light_gray));
                } else if (getLanguageISO(charSequence.toString()) != null) {
                    holder.btnAddGroupLanguage.setEnabled(true);
                    holder.btnAddGroupLanguage.setBackgroundResource(R.drawable.bg_btn);

                    holder.btnAddGroupLanguage.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
                } else {
                    holder.btnAddGroupLanguage.setEnabled(false);
                    holder.btnAddGroupLanguage.setBackgroundResource(R.drawable.bg_btn6);

                    holder.btnAddGroupLanguage.setTextColor(ContextCompat.getColor(mContext, R.color.light_gray));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // The language panel state is restored from its flag, just like the other three panels.
        if (channelTeam.getIsLanguageExpand() == 1) {
            holder.cardGroupLanguages.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_card_expand));
            holder.panelAddLanguages.setVisibility(View.VISIBLE);
            holder.imgGroupLanguagesItemArrow.setImageResource(R.drawable.ic_edit_up);
        } else {
            holder.cardGroupLanguages.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_card_collapse));
            holder.panelAddLanguages.setVisibility(View.GONE);
            holder.imgGroupLanguagesItemArrow.setImageResource(R.drawable.ic_edit_down);
        }

        //Init Data for time slots Spinners
        ArrayAdapter<String> startDaysAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_text_time_slot, days.toArray(new String[days.size()]));
        holder.listTimeSlotStartDay.setAdapter(startDaysAdapter);
        holder.listTimeSlotStartDay.setSelection(1);
        holder.listTimeSlotStartDay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Any change to a day, hour, AM/PM or zone spinner rebuilds the whole preview line
                // from all seven selections.
                updateTimeSlotPreview(holder);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        ArrayAdapter<String> startHoursAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_text_time_slot, hours.toArray(new String[hours.size()]));
        holder.listTimeSlotStartHour.setAdapter(startHoursAdapter);
        holder.listTimeSlotStartHour.setSelection(7);
        holder.listTimeSlotStartHour.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                updateTimeSlotPreview(holder);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        ArrayAdapter<String> startHoursStartATAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_text_time_slot, hoursAt.toArray(new String[hoursAt.size()]));
        holder.listTimeSlotHourStartAT.setAdapter(startHoursStartATAdapter);
        holder.listTimeSlotHourStartAT.setSelection(0);
        holder.listTimeSlotHourStartAT.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                updateTimeSlotPreview(holder);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        //End Day Setup
        ArrayAdapter<String> endDaysAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_text_time_slot, days.toArray(new String[days.size()]));
        holder.listTimeSlotEndDay.setAdapter(endDaysAdapter);
        holder.listTimeSlotEndDay.setSelection(5);
        holder.listTimeSlotEndDay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                updateTimeSlotPreview(holder);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        ArrayAdapter<String> endHoursAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_text_time_slot, hours.toArray(new String[hours.size()]));
        holder.listTimeSlotEndHour.setAdapter(endHoursAdapter);

        holder.listTimeSlotEndHour.setSelection(4);
        holder.listTimeSlotEndHour.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                updateTimeSlotPreview(holder);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        ArrayAdapter<String> endHoursEndATAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_text_time_slot, hoursAt.toArray(new String[hoursAt.size()]));
        holder.listTimeSlotHourEndAT.setAdapter(endHoursEndATAdapter);
        holder.listTimeSlotHourEndAT.setSelection(1);
        holder.listTimeSlotHourEndAT.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                updateTimeSlotPreview(holder);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        //Init TimeZone List
        ArrayAdapter<TimeZone> timeZoneAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_text_time_slot, timeZones);
        holder.listTimeSlotHourEndTimeZone.setAdapter(timeZoneAdapter);
        holder.listTimeSlotHourEndTimeZone.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                updateTimeSlotPreview(holder);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Preselects the zone of the team's first non-wildcard slot so new slots match it, and
        // otherwise the device zone. When neither is in timeZones by equals, the selection is left
        // as it was.
        TimeZone timeZone = getDefaultTimeZone(channelTeam);
        if (timeZone != null) {
            if (timeZones.contains(timeZone)) {
                holder.listTimeSlotHourEndTimeZone.setSelection(timeZones.indexOf(timeZone));
            }
        } else {
            if (timeZones.contains(defaultTimeZone)) {
                holder.listTimeSlotHourEndTimeZone.setSelection(timeZones.indexOf(defaultTimeZone));
            }
        }

        holder.btnAddTimeSlots.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds the slot from the current spinner choices. The id is a random number from
                // Helper.getRandNum, and the zone's id and offset are read from timeZones at the
                // spinner's position.
                final TeamTimeSlot newTimeSlot = new TeamTimeSlot();
                newTimeSlot.setId(Helper.getRandNum(9999, 999999));
                newTimeSlot.setTeamFBID(channelTeam.getKey());
                newTimeSlot.setTeamId(channelTeam.getId());
                newTimeSlot.setDayFrom(holder.listTimeSlotStartDay.getSelectedItem().toString());
                newTimeSlot.setStartHour(holder.listTimeSlotStartHour.getSelectedItem().toString());
                newTimeSlot.setStartAT(holder.listTimeSlotHourStartAT.getSelectedItem().toString());
                newTimeSlot.setDayTo(holder.listTimeSlotEndDay.getSelectedItem().toString());
                newTimeSlot.setEndHour(holder.listTimeSlotEndHour.getSelectedItem().toString());
                newTimeSlot.setEndAT(holder.listTimeSlotHourEndAT.getSelectedItem().toString());
                int position = holder.listTimeSlotHourEndTimeZone.getSelectedItemPosition();
                newTimeSlot.setTimeZone(timeZones.get(position).getTimeZone());
                newTimeSlot.setTimeZoneOffset(timeZones.get(position).getTimeZoneOffset());
                newTimeSlot.setRestrictionType(holder.listTeamTimeSlotResType.getSelectedItemPosition());

                // A confirm dialog appears when the team already has slots of the other
                // restriction type, not counting the 24/7 slot. The message names the opposite of
                // the selected type: choosing Include warns about Exclude slots.
                if (hasTimeSlotRestrictions(channelTeam, holder.listTeamTimeSlotResType.getSelectedItemPosition())) {
                    String restType = holder.listTeamTimeSlotResType.getSelectedItemPosition() == 0 ? "Exclude" : "Include";

                    new AlertDialog.Builder(mContext)
                            .setTitle("Add new time slot")
                            .setMessage("All " + restType + " Time Slot will be deleted. Do you want to add this?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The duplicate check uses contains on the team's list, so it
                                    // depends on TeamTimeSlot.equals. A duplicate shows a toast
                                    // and is not sent to the handler.
                                    if (!channelTeam.getTeamTimeSlotList().contains(newTimeSlot)) {
                                        // Every add in this adapter passes mode 1. Saving the
                                        // slot, and whatever happens to the conflicting entries,
                                        // is up to the handler.
                                        listener.addNewTeamTimeSlot(newTimeSlot, 1);
                                    } else {
                                        Toast.makeText(mContext, "Time Slot already exist!!!", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                } else {
                    // With no conflict, the same duplicate check runs without a dialog.
                    if (!channelTeam.getTeamTimeSlotList().contains(newTimeSlot)) {
                        listener.addNewTeamTimeSlot(newTimeSlot, 1);
                    } else {
                        Toast.makeText(mContext, "Time Slot already exist!!!", Toast.LENGTH_SHORT).show();
                    }
                }


            }
        });

        holder.btnAddGroupCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final TeamLocation newTeamLocation = new TeamLocation();
                // The ISO code comes from the typed text through getCountryISO. Add is only
                // enabled when that lookup finds a listed country.
                newTeamLocation.setId(Helper.getRandNum(9999, 999999));
                newTeamLocation.setTeamFBID(channelTeam.getKey());
                newTeamLocation.setLocation(holder.txtGroupCountrySearch.getText().toString());
                newTeamLocation.setIsoCode(getCountryISO(newTeamLocation.getLocation()));
                newTeamLocation.setRestrictionType(holder.listTeamLocationResType.getSelectedItemPosition());

                // This uses the same conflict rule as time slots, counting only non-wildcard
                // locations whose restriction type differs from the one selected.
                if (hasLocationRestrictions(channelTeam, holder.listTeamLocationResType.getSelectedItemPosition())) {
                    String restType = holder.listTeamLocationResType.getSelectedItemPosition() == 0 ? "Exclude" : "Include";

                    new AlertDialog.Builder(mContext)
                            .setTitle("Add new location")
                            .setMessage("All " + restType + " Countries will be deleted. Do you want to add this?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (holder.txtGroupCountrySearch.getText().toString() != null) {
                                        if (!channelTeam.getTeamLocationList().contains(newTeamLocation)) {
                                            listener.addNewTeamLocation(newTeamLocation, 1);
                                            // Clearing the search text fires the TextWatcher with
                                            // empty text, which disables Add again until a new
                                            // country is entered.
                                            holder.txtGroupCountrySearch.setText("");
                                        } else {
                                            Toast.makeText(mContext, "Location already exist", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                } else {
                    if (holder.txtGroupCountrySearch.getText().toString() != null) {
                        if (!channelTeam.getTeamLocationList().contains(newTeamLocation)) {
                            listener.addNewTeamLocation(newTeamLocation, 1);
                            holder.txtGroupCountrySearch.setText("");
                        } else {
                            Toast.makeText(mContext, "Location already exist", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });

        // The caller's catalog of known web pages supplies the suggestions. The same list later
        // decides which URLs are locked to Exclude.
        ArrayAdapter<TeamAccessWebPage> webPageAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_web_pages, webPages);
        holder.txtGroupAccessWebPage.setAdapter(webPageAdapter);

        holder.btnShowGroupAccessWebPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.txtGroupAccessWebPage.showDropDown();
            }
        });

        holder.txtGroupAccessWebPage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                holder.btnAddAccessWebPage.setEnabled(true);
                holder.btnAddAccessWebPage.setBackgroundResource(R.drawable.bg_btn);
                holder.btnAddAccessWebPage.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
            }
        });

        holder.txtGroupAccessWebPage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Text that is neither a URL by Patterns.WEB_URL nor the literal "Any WebPage",
                // ignoring case, disables Add and unlocks the restriction spinner.
                if (charSequence != null) {
                    if (!Patterns.WEB_URL.matcher(charSequence).matches() && !charSequence.toString().equalsIgnoreCase("Any WebPage")) {
                        holder.listTeamWebPageResType.setEnabled(true);
                        holder.btnAddAccessWebPage.setEnabled(false);
                        holder.btnAddAccessWebPage.setBackgroundResource(R.drawable.bg_btn6);

                        holder.btnAddAccessWebPage.setTextColor(ContextCompat.getColor(mContext, R.color.light_gray));
                    } else {
                        holder.btnAddAccessWebPage.setEnabled(true);
                        holder.btnAddAccessWebPage.setBackgroundResource(R.drawable.bg_btn);

                        holder.btnAddAccessWebPage.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));

                        TeamAccessWebPage webPage = new TeamAccessWebPage();
                        webPage.setUrl(charSequence.toString());

                        // "Any WebPage" locks the spinner on Include, and a URL found in the
                        // catalog locks it on Exclude. The match uses TeamAccessWebPage.equals on
                        // a probe object that holds only the URL.
                        if (charSequence.toString().equalsIgnoreCase("Any WebPage")) {
                            holder.listTeamWebPageResType.setSelection(0);
                            holder.listTeamWebPageResType.setEnabled(false);
                        } else if (webPages.contains(webPage)) {
                            holder.listTeamWebPageResType.setSelection(1);
                            holder.listTeamWebPageResType.setEnabled(false);
                        } else {
                            holder.listTeamWebPageResType.setEnabled(true);
                        }
                    }
                } else {
                    holder.listTeamWebPageResType.setEnabled(true);
                    holder.btnAddAccessWebPage.setEnabled(false);
                    holder.btnAddAccessWebPage.setBackgroundResource(R.drawable.bg_btn6);

                    holder.btnAddAccessWebPage.setTextColor(ContextCompat.getColor(mContext, R.color.light_gray));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        holder.btnAddAccessWebPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String webpageURL = holder.txtGroupAccessWebPage.getText().toString();
                int selectedRestrictionType = holder.listTeamWebPageResType.getSelectedItemPosition();

                TeamAccessWebPage teamAccessWebPage = new TeamAccessWebPage();
                teamAccessWebPage.setId(Helper.getRandNum(9999, 999999));
                teamAccessWebPage.setTeamFBID(channelTeam.getKey());
                // "Any WebPage" is stored as "*", and both "*" and "Any WebPage" get type 2. The
                // catalog check runs last, so any URL found in the catalog ends up as type 1. For
                // example, a typed URL outside the catalog with Exclude selected is stored with
                // type 1 because of the spinner.
                teamAccessWebPage.setUrl(webpageURL.equalsIgnoreCase("Any WebPage") ? "*" : webpageURL);
                selectedRestrictionType = webpageURL.equalsIgnoreCase("*") || webpageURL.equalsIgnoreCase("Any WebPage") ? 2 : selectedRestrictionType;
                teamAccessWebPage.setRestrictionType(webPages.contains(teamAccessWebPage) ? 1 : selectedRestrictionType);

                // Web pages are guarded only by this duplicate check. No conflict dialog is shown,
                // unlike the other three filters.
                if (!channelTeam.getTeamAccessWebPageList().contains(teamAccessWebPage)) {
                    listener.addTeamWebPage(teamAccessWebPage, 1);
                    holder.txtGroupAccessWebPage.setText("");
                } else {
                    Toast.makeText(mContext, "WebPage already exist", Toast.LENGTH_SHORT).show();
                }
            }
        });

        holder.btnAddGroupLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A language entry is built the same way as a location, with its ISO code looked
                // up from the typed name.
                final TeamLanguage teamLanguage = new TeamLanguage();
                teamLanguage.setId(Helper.getRandNum(9999, 999999));
                teamLanguage.setTeamFBID(channelTeam.getKey());
                teamLanguage.setLanguage(holder.txtGroupLanguagesSearch.getText().toString());
                teamLanguage.setIsoCode(getLanguageISO(teamLanguage.getLanguage()));
                teamLanguage.setRestrictionType(holder.listTeamLanguageResType.getSelectedItemPosition());

                // A conflict with existing non-wildcard languages of the other type asks for
                // confirmation first, exactly as for locations.
                if (hasLanguageRestrictions(channelTeam, holder.listTeamLanguageResType.getSelectedItemPosition())) {
                    String restType = holder.listTeamLanguageResType.getSelectedItemPosition() == 0 ? "Exclude" : "Include";

                    new AlertDialog.Builder(mContext)
                            .setTitle("Add new language")
                            .setMessage("All " + restType + " Languages will be deleted. Do you want to add this?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (!channelTeam.getTeamLanguageList().contains(teamLanguage)) {
                                        listener.addNewTeamLanguage(teamLanguage, 1);
                                        holder.txtGroupLanguagesSearch.setText("");
                                    } else {
                                        Toast.makeText(mContext, "Lanuage already exist", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                } else {
                    if (!channelTeam.getTeamLanguageList().contains(teamLanguage)) {
                        listener.addNewTeamLanguage(teamLanguage, 1);
                        // Clearing the text disables Add again through the TextWatcher.
                        holder.txtGroupLanguagesSearch.setText("");
                    } else {
                        Toast.makeText(mContext, "Lanuage already exist", Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });

        // These actions pass the whole team to the handler. Who can use them is decided by the
        // visibility rules, not by these listeners.
        holder.btnMakeDefaultTeam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.makeItDefaultTeam(channelTeam);
            }
        });

        holder.btnDeleteGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.deleteChannelTeam(channelTeam);
            }
        });

        holder.btnEditTeamViaLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.updateTeamInviteURL(channelTeam);
            }
        });

        // Read-only viewers are those with channel role 1 or 2 who are not team role 2. Their edit
        // controls are hidden and the bind returns early, skipping the show-all block below; every
        // other viewer gets the controls.
        if (teamRole != 2) {
            if (channelRole == 1 || channelRole == 2) {
                holder.panelEditTeam.setVisibility(View.GONE);
                holder.imgGroupServingUserLocationItemArrow.setVisibility(View.GONE);
                holder.imgGroupAccessWebpageItemArrow.setVisibility(View.GONE);
                holder.imgGroupTimeSlotsItemArrow.setVisibility(View.GONE);
                holder.imgGroupLanguagesItemArrow.setVisibility(View.GONE);
                holder.btnMakeDefaultTeam.setVisibility(View.GONE);
                holder.btnDeleteGroup.setVisibility(View.GONE);
                holder.btnEditTeamViaLink.setVisibility(View.GONE);

                return;
            }
        }

        // These views are shown again explicitly because a recycled card may have been hidden for
        // a read-only team.
        holder.panelEditTeam.setVisibility(View.VISIBLE);
        holder.imgGroupServingUserLocationItemArrow.setVisibility(View.VISIBLE);
        holder.imgGroupAccessWebpageItemArrow.setVisibility(View.VISIBLE);
        holder.imgGroupTimeSlotsItemArrow.setVisibility(View.VISIBLE);
        holder.imgGroupLanguagesItemArrow.setVisibility(View.VISIBLE);

        //No delete for the default chat or call team, nor for the only team of another service
        if ((channelTeam.getService() == 1 || channelTeam.getService() == 2) && channelTeam.getIsDefault() == 1) {
            holder.btnDeleteGroup.setVisibility(View.GONE);
        } else if ((channelTeam.getService() == 1 || channelTeam.getService() == 2) || channelServiceTeamList.size() != 1) {
            holder.btnDeleteGroup.setVisibility(View.VISIBLE);
        } else {
            holder.btnDeleteGroup.setVisibility(View.GONE);
        }

        // The invite-link edit button is shown to every viewer who has editing rights, whatever
        // the team's service.
        holder.btnEditTeamViaLink.setVisibility(View.VISIBLE);
    }

    /**
     * A case-insensitive substring filter on each zone's display text. An empty query returns the
     * shared timeZones list itself rather than a filtered copy.
     */
    private List<TimeZone> searchTimeZoneResults(String s) {
        if (s.equals(""))
            return timeZones;

        List<TimeZone> results = new ArrayList<>();
        for (TimeZone z : timeZones) {
            if (z.getTimeZoneText().toLowerCase().contains(s.toLowerCase()))
                results.add(z);
        }

        return results;
    }

    @Override
    public int getItemCount() {
        // One card per team, so the count is the size of the team list.
        return channelServiceTeamList.size();
    }

    /**
     * Builds a probe zone from the first slot that is not a wildcard of type 2, carrying only its
     * id and text. The caller then finds the full entry in timeZones by equals. Returns null when
     * there are no slots or every slot is type 2.
     */
    private TimeZone getDefaultTimeZone(RapoChannelTeam channelTeam) {
        TimeZone timeZone = null;

        for (TeamTimeSlot timeSlot : channelTeam.getTeamTimeSlotList()) {
            if (timeSlot.getRestrictionType() != 2) {
                timeZone = new TimeZone();
                timeZone.setTimeZone(timeSlot.getTimeZone());
                timeZone.setTimeZoneText(timeSlot.getTimeZoneText());
                break;
            }
        }

        return timeZone;
    }

    /**
     * Returns true when any non-wildcard location, one whose ISO code is not "*", has a type other
     * than the one being added. For example, adding Exclude to a team with one Include country
     * returns true, while a team holding only "*" returns false.
     */
    public boolean hasLocationRestrictions(RapoChannelTeam channelTeam, int restrictionType) {
        for (TeamLocation teamLocation : channelTeam.getTeamLocationList()) {
            if (!teamLocation.getIsoCode().equals("*") && teamLocation.getRestrictionType() != restrictionType)
                return true;
        }

        return false;
    }

    /**
     * The 24/7 slot is recognised by its toString form, "Sun12AMSun12AMGMT", ignoring case. Like
     * the wildcards, it never triggers the warning.
     */
    public boolean hasTimeSlotRestrictions(RapoChannelTeam channelTeam, int restrictionType) {
        for (TeamTimeSlot teamTimeSlot : channelTeam.getTeamTimeSlotList()) {
            if (!teamTimeSlot.toString().equalsIgnoreCase("Sun12AMSun12AMGMT") && teamTimeSlot.getRestrictionType() != restrictionType)
                return true;
        }

        return false;
    }

    /**
     * Uses the same rule as hasLocationRestrictions, applied to the team's languages.
     */
    public boolean hasLanguageRestrictions(RapoChannelTeam channelTeam, int restrictionType) {
        for (TeamLanguage teamLanguage : channelTeam.getTeamLanguageList()) {
            if (!teamLanguage.getIsoCode().equals("*") && teamLanguage.getRestrictionType() != restrictionType)
                return true;
        }

        return false;
    }

    /**
     * Returns the ISO code of the first listed country whose name matches exactly, case included.
     * A null result means the text is not a listed country, which keeps Add disabled.
     */
    public String getCountryISO(String c) {
        for (TeamLocation location : countries) {
            if (location.getLocation().equals(c))
                return location.getIsoCode();
        }

        return null;
    }

    /**
     * Uses the same exact-name lookup as getCountryISO, applied to the caller's language list.
     */
    public String getLanguageISO(String c) {
        for (TeamLanguage language : languages) {
            if (language.getLanguage().equals(c))
                return language.getIsoCode();
        }

        return null;
    }

    /**
     * Matches either the display text or the zone id, ignoring case. The first hit wins, and null
     * means no entry matched.
     */
    public TimeZone getTimeZone(String timeZoneStr) {
        for (TimeZone timeZone : timeZones) {
            if (timeZone.getTimeZoneText().equalsIgnoreCase(timeZoneStr) || timeZone.getTimeZone().equalsIgnoreCase(timeZoneStr))
                return timeZone;
        }

        return null;
    }

    /**
     * Joins the member names with commas, then colours each inactive member, status 0, at the
     * first place its name occurs. For example, an active Ann and an inactive Bo give "Ann,Bo"
     * with the colour span over indices 4 to 6.
     */
    public Spannable getTeamMembersStr(RapoChannelTeam channelTeam) {
        Log.d("@ChannelGroupAgents", "Agents Size:" + channelTeam.getMemberList().size());

        Spannable usernameStr;
        String str = "";
        List<String> inactiveAgents = new ArrayList<>();

        for (RapoChannelTeamMember member : channelTeam.getMemberList()) {
            str += member.getName() + ",";
            if (member.getStatus() == 0) {
                inactiveAgents.add(member.getName());
            }
        }

        // Drops the trailing comma. A team without members stays an empty string.
        str = !str.equals("") ? str.substring(0, str.length() - 1) : str;

        Log.d("@TeamMemberDebug", inactiveAgents.size() + "#" + str);

        usernameStr = new SpannableString(str);

        //Color for inactive agents
        for (String member : inactiveAgents) {
            int startIndex = str.indexOf(member);
            if (startIndex >= 0)
                usernameStr.setSpan(new ForegroundColorSpan(Color.parseColor("#e65880")), startIndex, startIndex + member.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return usernameStr;
    }

    /**
     * Joins circle titles with commas. An empty circle list reads "ALL CIRCLES".
     */
    public String getTeamCirclesStr(RapoChannelTeam channelTeam) {
        StringBuilder circles = new StringBuilder();
        for (RapoChat chat : channelTeam.getCircleList()) {
            circles.append(chat.getTitle() + ",");
        }

        Log.d("@CirclesStr", String.valueOf(circles));

        return circles.toString().length() > 0 ? circles.toString().substring(0, circles.toString().length() - 1) : "ALL CIRCLES";
    }

    /**
     * Joins track titles the same way. No tracks reads "ALL TRACKS".
     */
    public String getTeamTracksStr(RapoChannelTeam channelTeam) {
        StringBuilder tracks = new StringBuilder();
        for (RapoChat chat : channelTeam.getTrackerList()) {
            tracks.append(chat.getTitle() + ",");
        }

        Log.d("@TrackStr", String.valueOf(tracks));

        return tracks.toString().length() > 0 ? tracks.toString().substring(0, tracks.toString().length() - 1) : "ALL TRACKS";
    }

    /**
     * Joins tournament names the same way. No tournaments reads "ALL TOURNAMENTS".
     */
    public String getTeamTournamentsStr(RapoChannelTeam channelTeam) {
        StringBuilder tourneys = new StringBuilder();
        for (RapoTournament tourney : channelTeam.getTournamentList()) {
            tourneys.append(tourney.getName() + ",");
        }

        Log.d("@TournamentStr", String.valueOf(tourneys));

        return tourneys.toString().length() > 0 ? tourneys.toString().substring(0, tourneys.toString().length() - 1) : "ALL TOURNAMENTS";
    }

    public String getTeamPagesStr(RapoChannelTeam channelTeam) {
        StringBuilder pages = new StringBuilder();

        for (RapoChannelPage page : channelTeam.getPageList()) {
            pages.append(page.getTitle() + ",");
        }

        Log.d("@PagesStr", String.valueOf(pages));

        // With no pages, the text is "ALL PAGES" when the team's pages data contains "ALL", and
        // otherwise "None".
        return pages.toString().length() > 0 ? pages.toString().substring(0, pages.toString().length() - 1) : (channelTeam.getPagesData().contains("ALL") ? "ALL PAGES" : "None");
    }

    public String getTeamService(RapoChannelTeam channelTeam) {
        // Maps service codes 1 to 5 to CHAT, CALL, BOARD, CIRCLE and TRACK. Any other code, 6
        // included, gives null.
        return channelTeam.getService() == 1 ? "CHAT" : (channelTeam.getService() == 2 ? "CALL" :
                (channelTeam.getService() == 3 ? "BOARD" : (channelTeam.getService() == 4 ? "CIRCLE" :
                        (channelTeam.getService() == 5 ? "TRACK" : null))));
    }

    public String getGroupCountries(RapoChannelTeam channelTeam) {
        StringBuilder location = new StringBuilder();
        for (TeamLocation teamLocation : channelTeam.getTeamLocationList()) {
            // "*" is shown as Any Country. Entries are comma-separated, with the trailing comma
            // removed.
            location.append((teamLocation.getLocation().equals("*") ? "Any Country" : teamLocation.getLocation()) + ",");
        }

        return location.toString().length() > 0 ? location.toString().substring(0, location.toString().length() - 1) : "";
    }

    public String getGroupAccessWebPages(RapoChannelTeam channelTeam) {
        StringBuilder webPage = new StringBuilder();
        for (TeamAccessWebPage teamAccessWebPage : channelTeam.getTeamAccessWebPageList()) {
            // One URL per line, with a newline after the last one too. "*" is shown as Any
            // WebPage.
            webPage.append((teamAccessWebPage.getUrl().equals("*") ? "Any WebPage" : teamAccessWebPage.getUrl()) + "\n");
        }

        return webPage.toString();
    }

    public String getGroupTimeSlots(RapoChannelTeam channelTeam) {
        StringBuilder timeSlot = new StringBuilder();
        for (TeamTimeSlot teamTimeSlot : channelTeam.getTeamTimeSlotList()) {
            // Slots whose zone is not in timeZones are left out of the summary entirely. When
            // getTimeZone finds nothing, indexOf(null) returns -1 unless the list holds a null.
            int position = timeZones.indexOf(getTimeZone(teamTimeSlot.getTimeZone()));
            if (position != -1) {
                TimeZone timeZone = timeZones.get(position);
                // The 24/7 slot is recognised by its toString form and shown as "24/7" instead of
                // its days and hours.
                if (teamTimeSlot.toString().equalsIgnoreCase("Sun12AMSun12AMGMT")) {
                    timeSlot.append("24/7\n");
                } else {
                    // Other slots read as day range, hour range and zone abbreviation. For
                    // example, "Mon - Fri  9AM - 5PM" followed by the zone's abbreviation.
                    timeSlot.append(teamTimeSlot.getDayFrom() + " - " + teamTimeSlot.getDayTo() + "  " + teamTimeSlot.getStartHour() + teamTimeSlot.getStartAT() + " - " + teamTimeSlot.getEndHour() + teamTimeSlot.getEndAT() + " " + timeZone.getTimeZoneAbbr() + "\n");
                }
            }
        }

        return timeSlot.toString();
    }

    public String getGroupLanguages(RapoChannelTeam channelTeam) {
        StringBuilder language = new StringBuilder();
        for (TeamLanguage teamLanguage : channelTeam.getTeamLanguageList()) {
            language.append(teamLanguage.getLanguage() + ",");
        }

        return language.toString().length() > 0 ? language.toString().substring(0, language.toString().length() - 1) : "";
    }

    private void updateTimeSlotPreview(RapoChannelTeamListHolder channelTeamHolder) {
        int position = channelTeamHolder.listTimeSlotHourEndTimeZone.getSelectedItemPosition();
        // Position -1 means no zone is selected, for example when timeZones is empty. The preview
        // then keeps its old text.
        if (position != -1) {
            TimeZone timeZone = timeZones.get(position);
            channelTeamHolder.labelTimeSlotPreview.setText("Ex :" + channelTeamHolder.listTimeSlotStartDay.getSelectedItem().toString() + " - " + channelTeamHolder.listTimeSlotEndDay.getSelectedItem().toString() + "  " + channelTeamHolder.listTimeSlotStartHour.getSelectedItem().toString() + channelTeamHolder.listTimeSlotHourStartAT.getSelectedItem().toString() + " - " + channelTeamHolder.listTimeSlotEndHour.getSelectedItem().toString() + channelTeamHolder.listTimeSlotHourEndAT.getSelectedItem().toString() + "  " + timeZone.getTimeZoneAbbr());
        }
    }

    /**
     * Lists CHAT, CALL and BOARD, each once, when at least one team member found in
     * channelMemberList has that status set to 1. The words appear in the order in which members
     * first offer them. Each word is coloured by whether its flag was set.
     */
    private Spannable getMemberServicesText(RapoChannelTeam channelTeam) {
        StringBuilder serviceStr = new StringBuilder();

        boolean isChatAvailable = false, isCallAvailable = false, isBoardAvailable = false;
        String str = serviceStr.toString().length() > 0 ? serviceStr.toString().substring(0, serviceStr.toString().length() - 1) : "";

        Spannable spannable = new SpannableString(str);

        Log.d("@ServiceDebug", "#Team members size:" + channelTeam.getMemberList().size());

        for (RapoChannelTeamMember teamMember : channelTeam.getMemberList()) {
            Log.d("@ServiceDebug", teamMember.getName() + " is Online!");
            // The team's member record is only used to find the channel's record, and the statuses
            // are read from that channel record.
            if (channelMemberList.contains(teamMember)) {
                RapoChannelTeamMember member = channelMemberList.get(channelMemberList.indexOf(teamMember));
                if (member.getChatStatus() == 1) {
                    if (!serviceStr.toString().contains("CHAT"))
                        serviceStr.append("CHAT,");

                    isChatAvailable = true;
                }

                if (member.getCallStatus() == 1) {
                    if (!serviceStr.toString().contains("CALL"))
                        serviceStr.append("CALL,");

                    isCallAvailable = true;
                }

                if (member.getBoardStatus() == 1) {
                    if (!serviceStr.toString().contains("BOARD"))
                        serviceStr.append("BOARD,");

                    isBoardAvailable = true;
                }
            }
        }

        // Indices taken from serviceStr stay valid in the trimmed text, because only the final
        // comma is removed.
        spannable = new SpannableString(serviceStr.toString().length() > 0 ? serviceStr.toString().substring(0, serviceStr.toString().length() - 1) : "");

        Log.d("@ServiceDebug", isChatAvailable + "#" + isCallAvailable + "#" + isBoardAvailable);

        if (isChatAvailable) {
            int startIndex = serviceStr.indexOf("CHAT");
            if (startIndex != -1)
                spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.clr_available)), startIndex, startIndex + "CHAT".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            int startIndex = serviceStr.indexOf("CHAT");
            if (startIndex != -1)
                spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.clr_muted)), startIndex, startIndex + "CHAT".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (isCallAvailable) {
            int startIndex = serviceStr.indexOf("CALL");
            if (startIndex != -1)
                spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.clr_available)), startIndex, startIndex + "CALL".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            int startIndex = serviceStr.indexOf("CALL");
            if (startIndex != -1)
                spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.clr_muted)), startIndex, startIndex + "CALL".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (isBoardAvailable) {
            int startIndex = serviceStr.indexOf("BOARD");
            if (startIndex != -1)
                spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.clr_available)), startIndex, startIndex + "BOARD".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            int startIndex = serviceStr.indexOf("BOARD");
            if (startIndex != -1)
                spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.clr_muted)), startIndex, startIndex + "BOARD".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }


        return spannable;
    }

    private void updateDurationLeftTime(long durationLeft, RapoChannelTeamListHolder channelTeamHolder) {
    }

    /**
     * Looks up every child view once per inflated card. onBindViewHolder reassigns all adapters
     * and listeners on each bind, so nothing stored here belongs to a particular team.
     */
    public class RapoChannelTeamListHolder extends RecyclerView.ViewHolder {
        private View row, teamServiceIndicator;
        private TextView labelTeamIndex, labelGroupName, txtGroupInitLetter, labelGroupMembersOnExpand, labelGroupChatMembers, labelTeamPages, labelTeamPagesOnExpand, txtTeamPagesOnExpand,
                labelGroupServingCountries, labelGroupAccessibility, labelGroupTimeSlots, labelGroupLanguages, labelWebpageURLExp3, labelWebpageURLExp4, labelTimeSlotPreview,
                labelGroupRouting;
        private LinearLayout btnMakeDefaultTeam, panelDefaultTeam, panelGroupServingUserLocations, panelEditTeam, panelGroupOnCollapse;
        private ImageView imgPageRoutingGroupsStepArrow, btnShowGroupCountries, imgGroupAccessWebpageItemArrow, btnShowGroupAccessWebPage,
                imgGroupServingUserLocationItemArrow, imgGroupTimeSlotsItemArrow, imgGroupLanguagesItemArrow, btnShowGroupLanguages;
        private CardView cardGroupUserLocations, cardGroupAccessWebpage, cardGroupTimeSlots, cardGroupLanguages;
        private RecyclerView listGroupServingUserLocations, listGroupAccessWebpage, listGroupLanguages, listGroupTimeSlots;
        private Button btnAddGroupCountry, btnAddAccessWebPage, btnAddTimeSlots, btnAddGroupLanguage;
        private RelativeLayout panelGroupOnExpand, panelAddTimeSlots;
        private LinearLayout panelAddServingUserLocations, panelAddAccessWebpage, panelGroupAccessWebpage, panelAddLanguages, panelGroupLanguages, panelGroupTimeSlots;
        private AutoCompleteTextView txtGroupCountrySearch, txtGroupAccessWebPage, txtGroupLanguagesSearch;
        private FlexboxLayout panelTeamActionBar;
        private LinearLayout btnDeleteGroup, btnEditTeamViaLink;
        private LinearLayout panelTeamContent;
        private Spinner listTeamLocationResType, listTeamWebPageResType, listTimeSlotStartDay, listTimeSlotEndDay, listTimeSlotStartHour, listTimeSlotHourStartAT, listTimeSlotEndHour, listTimeSlotHourEndAT, listTimeSlotHourEndTimeZone, listTeamTimeSlotResType, listTeamLanguageResType;
        private TextView txtInviteTeamViaLinkStatus, labelTeamInviteViaLinkStatus;

        public RapoChannelTeamListHolder(View itemView) {
            super(itemView);

            row = itemView;
            teamServiceIndicator = itemView.findViewById(R.id.teamServiceIndicator);
            labelGroupName = (TextView) itemView.findViewById(R.id.labelGroupName);
            imgPageRoutingGroupsStepArrow = (ImageView) itemView.findViewById(R.id.imgPageRoutingGroupsStepArrow);
            panelDefaultTeam = (LinearLayout) itemView.findViewById(R.id.panelDefaultTeam);
            btnMakeDefaultTeam = (LinearLayout) itemView.findViewById(R.id.btnMakeDefaultTeam);
            txtGroupInitLetter = (TextView) itemView.findViewById(R.id.txtTrackInitLetter);

            panelGroupOnCollapse = (LinearLayout) itemView.findViewById(R.id.panelGroupOnCollapse);
            labelGroupChatMembers = (TextView) itemView.findViewById(R.id.labelGroupChatMembers);

            labelTeamPages = (TextView) itemView.findViewById(R.id.labelTeamPages);
            labelTeamPagesOnExpand = (TextView) itemView.findViewById(R.id.labelTeamPagesOnExpand);
            txtTeamPagesOnExpand = (TextView) itemView.findViewById(R.id.txtTeamPagesOnExpand);
            labelTeamInviteViaLinkStatus = itemView.findViewById(R.id.labelTeamInviteViaLinkStatus);
            txtInviteTeamViaLinkStatus = itemView.findViewById(R.id.txtInviteTeamViaLinkStatus);
            btnEditTeamViaLink = itemView.findViewById(R.id.btnEditTeamViaLink);

            labelGroupServingCountries = (TextView) itemView.findViewById(R.id.labelGroupServingCountries);
            labelGroupAccessibility = (TextView) itemView.findViewById(R.id.labelGroupAccessibility);
            labelGroupTimeSlots = (TextView) itemView.findViewById(R.id.labelGroupTimeSlots);
            labelGroupLanguages = (TextView) itemView.findViewById(R.id.labelGroupLanguages);

            panelGroupServingUserLocations = (LinearLayout) itemView.findViewById(R.id.panelGroupServingUserLocations);

            panelGroupOnExpand = (RelativeLayout) itemView.findViewById(R.id.panelGroupOnExpand);
            labelGroupMembersOnExpand = (TextView) itemView.findViewById(R.id.labelGroupMembersOnExpand);

            panelEditTeam = (LinearLayout) itemView.findViewById(R.id.panelEditTeam);

            cardGroupUserLocations = (CardView) itemView.findViewById(R.id.cardGroupUserLocations);
            listGroupServingUserLocations = (RecyclerView) itemView.findViewById(R.id.listGroupServingUserLocations);
            // The nested lists get their vertical layout managers here, once per card, because
            // only their adapters change on each bind.
            listGroupServingUserLocations.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));

            imgGroupServingUserLocationItemArrow = (ImageView) itemView.findViewById(R.id.imgGroupServingUserLocationItemArrow);
            panelAddServingUserLocations = (LinearLayout) itemView.findViewById(R.id.panelAddServingUserLocations);
            txtGroupCountrySearch = (AutoCompleteTextView) itemView.findViewById(R.id.txtGroupCountrySearch);
            btnShowGroupCountries = (ImageView) itemView.findViewById(R.id.btnShowGroupCountries);

            btnAddGroupCountry = (Button) itemView.findViewById(R.id.btnAddGroupCountry);

            panelTeamContent = (LinearLayout) itemView.findViewById(R.id.panelTeamContent);
            labelGroupRouting = (TextView) itemView.findViewById(R.id.labelGroupRouting);
            listTeamLocationResType = itemView.findViewById(R.id.listTeamLocationResType);

            //Draw Accessible Webpage Part
            cardGroupAccessWebpage = (CardView) itemView.findViewById(R.id.cardGroupAccessWebpage);
            panelGroupAccessWebpage = (LinearLayout) itemView.findViewById(R.id.panelGroupAccessWebpage);
            imgGroupAccessWebpageItemArrow = (ImageView) itemView.findViewById(R.id.imgGroupAccessWebpageItemArrow);
            listGroupAccessWebpage = itemView.findViewById(R.id.listGroupAccessWebpage);
            listGroupAccessWebpage.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));

            panelAddAccessWebpage = itemView.findViewById(R.id.panelAddAccessWebpage);
            txtGroupAccessWebPage = (AutoCompleteTextView) itemView.findViewById(R.id.txtGroupAccessWebPage);
            btnShowGroupAccessWebPage = (ImageView) itemView.findViewById(R.id.btnShowGroupAccessWebPage);
            labelWebpageURLExp3 = (TextView) itemView.findViewById(R.id.labelWebpageURLExp3);
            labelWebpageURLExp4 = (TextView) itemView.findViewById(R.id.labelWebpageURLExp4);
            btnAddAccessWebPage = (Button) itemView.findViewById(R.id.btnAddAccessWebPage);

            listTeamWebPageResType = itemView.findViewById(R.id.listTeamWebPageResType);

            //Draw TimeSlot Part
            cardGroupTimeSlots = (CardView) itemView.findViewById(R.id.cardGroupTimeSlots);
            panelGroupTimeSlots = (LinearLayout) itemView.findViewById(R.id.panelGroupTimeSlots);
            imgGroupTimeSlotsItemArrow = (ImageView) itemView.findViewById(R.id.imgGroupTimeSlotsItemArrow);
            listGroupTimeSlots = itemView.findViewById(R.id.listGroupTimeSlots);
            listGroupTimeSlots.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));

            // The time-slot add form holds the six time spinners, the zone spinner and the preview
            // label that updateTimeSlotPreview writes.
            panelAddTimeSlots = (RelativeLayout) itemView.findViewById(R.id.panelAddTimeSlots);
            listTimeSlotStartDay = (Spinner) itemView.findViewById(R.id.listTimeSlotStartDay);
            listTimeSlotEndDay = (Spinner) itemView.findViewById(R.id.listTimeSlotEndDay);

            listTimeSlotStartHour = (Spinner) itemView.findViewById(R.id.listTimeSlotStartHour);
            listTimeSlotHourStartAT = (Spinner) itemView.findViewById(R.id.listTimeSlotHourStartAT);

            listTimeSlotEndHour = (Spinner) itemView.findViewById(R.id.listTimeSlotEndHour);
            listTimeSlotHourEndAT = (Spinner) itemView.findViewById(R.id.listTimeSlotHourEndAT);

            listTimeSlotHourEndTimeZone = (Spinner) itemView.findViewById(R.id.listTimeSlotHourEndTimeZone);

            btnAddTimeSlots = (Button) itemView.findViewById(R.id.btnAddTimeSlots);
            labelTimeSlotPreview = (TextView) itemView.findViewById(R.id.labelTimeSlotPreview);

            listTeamTimeSlotResType = itemView.findViewById(R.id.listTeamTimeSlotResType);

            //Draw Language Part
            cardGroupLanguages = (CardView) itemView.findViewById(R.id.cardGroupLanguages);
            panelGroupLanguages = (LinearLayout) itemView.findViewById(R.id.panelGroupLanguages);
            imgGroupLanguagesItemArrow = (ImageView) itemView.findViewById(R.id.imgGroupLanguagesItemArrow);
            listGroupLanguages = itemView.findViewById(R.id.listGroupLanguages);
            listGroupLanguages.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));

            panelAddLanguages = itemView.findViewById(R.id.panelAddLanguages);
            txtGroupLanguagesSearch = (AutoCompleteTextView) itemView.findViewById(R.id.txtGroupLanguagesSearch);
            btnShowGroupLanguages = (ImageView) itemView.findViewById(R.id.btnShowGroupLanguages);

            btnAddGroupLanguage = (Button) itemView.findViewById(R.id.btnAddGroupLanguage);

            listTeamLanguageResType = itemView.findViewById(R.id.listTeamLanguageResType);

            panelTeamActionBar = itemView.findViewById(R.id.panelTeamActionBar);
            btnDeleteGroup = itemView.findViewById(R.id.btnDeleteGroup);

            labelTeamIndex = itemView.findViewById(R.id.labelTeamIndex);
        }
    }

    /**
     * Callbacks through which the owner carries out every change. This adapter calls the four add
     * methods with mode 1, plus editTeam, deleteChannelTeam, updateTeamInviteURL and
     * makeItDefaultTeam.
     */
    public interface RapoChannelTeamHandler {
        public void updateTeamInviteURL(RapoChannelTeam channelTeam);

        /**
         * The mode argument is 1 on every call this adapter makes, for web pages, time slots,
         * locations and languages alike.
         */
        public void addTeamWebPage(TeamAccessWebPage accessWebPage, int mode);

        public void deleteTeamWebsite(TeamAccessWebPage accessWebPage);

        public void addNewTeamTimeSlot(TeamTimeSlot timeSlot, int mode);

        public void deleteTeamTimeslot(TeamTimeSlot timeSlot);

        public void addNewTeamLocation(TeamLocation location, int mode);

        public void deleteTeamLocation(TeamLocation location);

        public void addNewTeamLanguage(TeamLanguage language, int mode);

        public void deleteTeamLanguage(TeamLanguage language);

        public void editTeam(RapoChannelTeam channelTeam);

        public void deleteChannelTeam(RapoChannelTeam channelTeam);

        public void addTimeZone(RapoChannelTeam channelTeam, TextView labelTeamTimeZone);

        public void shareTeamInvite(RapoChannelTeam channelTeam);

        public void shareTeamQRCode(RapoChannelTeam channelTeam);

        public void sendTeamQRCode(RapoChannelTeam channelTeam);

        public void forwardTeamInvite(RapoChannelTeam channelTeam);

        public void copyTeamInvite(RapoChannelTeam channelTeam);

        public void updateTeamInviteMessage(RapoChannelTeam channelTeam, String invitedMessage);

        public void updateTeamInviteStatus(RapoChannelTeam channelTeam, int status);

        public void makeItDefaultTeam(RapoChannelTeam channelTeam);
    }
}
