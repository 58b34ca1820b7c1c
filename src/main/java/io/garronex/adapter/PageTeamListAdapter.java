/*
 * Binds each page team to an expandable card in a RecyclerView. Each card shows the team's
 * members, online services, serving countries, allowed web pages, time slots and languages, with
 * inline forms for adding countries, web pages, time slots and languages. onBindViewHolder fills a
 * PageGroupRoutingListHolder from one PageTeam, builds summary strings through the getGroup
 * helpers and attaches a fresh nested adapter for each entry list. Expand flags kept on each
 * PageTeam decide which card and which section is open; click handlers flip those flags and call
 * notifyDataSetChanged so every row is rebound from them. New entries are built here and then
 * passed to ChannelPageEdit methods, and the country, language and time zone checks all read the
 * lists given to the constructor.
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

import io.garronex.ChannelPageEdit;
import io.garronex.R;
import io.garronex.RapoPageCallSettings;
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
import java.util.Locale;

/**
 * The team list is held by reference, so flag changes made by the click handlers land on the
 * caller's PageTeam objects and survive rebinding and recycling.
 */
public class PageTeamListAdapter extends RecyclerView.Adapter<PageTeamListAdapter.PageGroupRoutingListHolder> {
    private List<PageTeam> pageTeamList = new ArrayList<PageTeam>();
    /**
     * Page-wide member records. getMemberServicesText looks each team member up here by equals to
     * read chat, call and page status, so a team member missing from this list adds no service.
     */
    private List<TeamMember> pageMemberList = new ArrayList<TeamMember>();
    private Locale[] locales = Locale.getAvailableLocales();
    /**
     * Feeds the country drop-down and getCountryISO. A typed country counts as valid only if its
     * text exactly equals some entry's location.
     */
    private List<TeamLocation> countries = new ArrayList<TeamLocation>();
    /**
     * Feeds the language drop-down and getLanguageISO, which uses the same exact-match rule as
     * countries.
     */
    private List<TeamLanguage> languages = new ArrayList<TeamLanguage>();
    /**
     * Suggestions for the web page field. A URL that matches one of these is forced to restriction
     * type 1, both while typing and when the page is added.
     */
    private List<TeamAccessWebPage> webPages = new ArrayList<>();
    /**
     * Filled from string array resources in the constructor. The time slot spinners select fixed
     * indexes in these lists, so reordering a resource changes the default slot shown.
     */
    private List<String> days = new ArrayList<String>();
    private List<String> hours = new ArrayList<String>();
    private List<String> hoursAt = new ArrayList<String>();
    /**
     * Every time zone lookup goes through this list. Zone text that is not found here blocks
     * adding a slot and leaves the preview unchanged.
     */
    private List<TimeZone> timeZones = new ArrayList<TimeZone>();
    /**
     * Only its zone value is set, from the device zone's display name. It prefills the zone field
     * for teams that have no slot of a type other than 2.
     */
    private TimeZone defaultTimeZone = new TimeZone();
    private Context mContext;
    private LayoutInflater inflater;

    /**
     * Spinner labels. A restriction spinner's position is stored directly as the restriction type,
     * so 0 is Include and 1 is Exclude. Type 2 has no label and is displayed as position 0.
     */
    private String [] restrictions = {"Include", "Exclude"};
    /**
     * Avatar colours from R.array.colors, parsed with Color.parseColor at bind time. Each entry
     * must be a colour string such as #RRGGBB, and the array must not be empty because bind takes
     * the position modulo its length.
     */
    private String []colors;

    /**
     * Read by each holder's constructor. The value 1 hides the edit button, the delete button and
     * the four section arrows.
     */
    private int pageRole;

    /**
     * Keeps the given lists as references, not copies, so the caller's later changes to them show
     * on the next bind. String resources are read once, here.
     */
    public PageTeamListAdapter(Context mContext, int pageRole, List<PageTeam> pageTeamList, List<TeamMember> pageMemberList, List<TeamLocation> countries,
                               List<TeamLanguage> languages, List<TimeZone> timeZones, List<TeamAccessWebPage> webPages) {
        this.mContext = mContext;
        this.pageRole = pageRole;
        this.pageTeamList = pageTeamList;
        this.pageMemberList = pageMemberList;
        this.inflater = LayoutInflater.from(mContext);
        colors = mContext.getResources().getStringArray(R.array.colors);
        // Arrays.asList returns fixed-size lists backed by the resource arrays. The adapter only
        // reads them, converting each back to an array for the spinner adapters.
        days = Arrays.asList(mContext.getResources().getStringArray(R.array.days));
        hours = Arrays.asList(mContext.getResources().getStringArray(R.array.hours));
        hoursAt = Arrays.asList(mContext.getResources().getStringArray(R.array.time_at));

        this.countries = countries;
        this.languages = languages;
        this.timeZones = timeZones;
        this.webPages = webPages;

        // Spaces in the display name become underscores, for example Central European Standard
        // Time becomes Central_European_Standard_Time. Whether this matches an entry of timeZones
        // during bind depends on TimeZone.equals.
        defaultTimeZone.setTimeZone(java.util.TimeZone.getDefault().getDisplayName().replace(" ", "_"));

        Log.d("@TimeZone", java.util.TimeZone.getDefault().getDisplayName() + "##" + java.util.TimeZone.getDefault().getID());

    }

    @Override
    public PageGroupRoutingListHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself. The parent is still
        // passed so the XML layout params are resolved against it.
        View row = inflater.inflate(R.layout.page_team_list_item, parent, false);
        return new PageGroupRoutingListHolder(row);
    }

    @Override
    public void onBindViewHolder(final PageGroupRoutingListHolder holder, final int position) {
        // All of the following runs on every bind. Listeners and nested adapters are replaced
        // whenever a recycled holder takes another team, so any state that must persist lives on
        // pageTeam.
        final PageTeam pageTeam = pageTeamList.get(position);
        holder.labelGroupName.setText(pageTeam.getTeamTitle());
        holder.txtGroupInitLetter.setText(Helper.getFirstTwoChars(pageTeam.getTeamTitle()));

        // Cycles through the palette. With 8 colours, position 3 uses index 3 and position 11 uses
        // 11 % 8 = 3. The modulo alone gives the same result; the check only skips it for small
        // positions.
        int colorIndex = position >= colors.length ? position % colors.length : position;
        holder.txtGroupInitLetter.getBackground().setColorFilter(Color.parseColor(colors[colorIndex]), PorterDuff.Mode.SRC);

        // The collapsed and expanded panels each get their own copy of the member text. Which copy
        // is visible is decided by the expand flag further down.
        holder.labelGroupChatMembers.setText(getGroupMembersStr(pageTeam));
        holder.labelGroupMembersOnExpand.setText(getGroupMembersStr(pageTeam));
        holder.labelGroupServingCountries.setText(getGroupCountries(pageTeam));
        holder.labelGroupAccessibility.setText(getGroupAccessWebPages(pageTeam));
        holder.labelGroupTimeSlots.setText(getGroupTimeSlots(pageTeam));
        holder.labelGroupLanguages.setText(getGroupLanguages(pageTeam));
        // The count includes pending members: a team of three, one of them pending, shows
        // Members(3).
        holder.labelGroupRouting.setText("Members(" + pageTeam.getTeamMemberList().size() + ")");

        // Only services that at least one team member currently offers appear. See
        // getMemberServicesText.
        Spannable servicesStr = getMemberServicesText(pageTeam);
        if (servicesStr != null && !servicesStr.equals("")) {
            holder.labelTeamServices.setText(servicesStr);
            holder.labelTeamServicesOnExpand.setText(servicesStr);
        } else {
            holder.labelTeamServices.setText("None");
            holder.labelTeamServicesOnExpand.setText("None");
        }

        Log.d("@TeamLocDebug", "#TmAdapter#" + pageTeam.getTeamLocationList().size());
        // New nested adapters are built on every bind from this team's lists, so the inner lists
        // always match the bound team, even after recycling.
        TeamLocationsAdapter locationAdapter = new TeamLocationsAdapter(mContext, pageTeam, pageTeam.getTeamLocationList());
        holder.listGroupServingUserLocations.setAdapter(locationAdapter);

        TeamWebPagesAdapter webPageAdapter = new TeamWebPagesAdapter(mContext, pageTeam);
        holder.listGroupAccessWebpage.setAdapter(webPageAdapter);

        TeamTimeSlotsAdapter timeSlotsAdapter = new TeamTimeSlotsAdapter(mContext, pageTeam, timeZones);
        holder.listGroupTimeSlots.setAdapter(timeSlotsAdapter);

        TeamLanguagesAdapter languageAdapter = new TeamLanguagesAdapter(mContext, pageTeam, pageTeam.getTeamLanguageList());
        holder.listGroupLanguages.setAdapter(languageAdapter);

        // Each of the four restriction spinners gets its own ArrayAdapter over the shared
        // restrictions array, so positions mean the same in all of them.
        ArrayAdapter<String> resTypeAdapter = new ArrayAdapter<String>(mContext, R.layout.spinner_text_time_slot, restrictions);
        holder.listTeamLocationResType.setAdapter(resTypeAdapter);
        //Setup Selected restriction type
        int selectionPosi = pageTeam.getTeamLocationList().size() > 0 ? pageTeam.getTeamLocationList().get(pageTeam.getTeamLocationList().size() - 1).getRestrictionType() : 0;
        // Locations take the type of the last entry. An empty list, or a type of 2 (which has no
        // label), falls back to position 0, Include. Example: entries typed 1 then 0 select
        // Include, and a single type-1 entry selects Exclude.
        selectionPosi = selectionPosi == 2 ? 0 : selectionPosi;
        holder.listTeamLocationResType.setSelection(selectionPosi);

        // Turns the spinner green for Include and red for Exclude whenever a position is chosen.
        // This includes the position just applied by setSelection, once the spinner reports it.
        holder.listTeamLocationResType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int posi, long id) {
                if (posi == 0) {
                    holder.listTeamLocationResType.setBackgroundResource(R.drawable.spinner_custom_green);
                } else {
                    holder.listTeamLocationResType.setBackgroundResource(R.drawable.spinner_custom_red);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ArrayAdapter<String> webPageResTypeAdapter = new ArrayAdapter<String>(mContext, R.layout.spinner_text_time_slot, restrictions);
        holder.listTeamWebPageResType.setAdapter(webPageResTypeAdapter);
        //Setup Selected restriction type
        selectionPosi = (pageTeam.getTeamAccessWebPageList().size() > 0 && pageTeam.getTeamAccessWebPageList().get(0).getRestrictionType() != 2) ? pageTeam.getTeamAccessWebPageList().get(0).getRestrictionType() : 0;
        // Web pages use the first entry instead of the last. A first entry of type 2, which is
        // what the any-page wildcard stores, already yields 0 before this mapping. Example: a
        // first entry of type 1 selects Exclude even if later entries are type 0.
        selectionPosi = selectionPosi == 2 ? 0 : selectionPosi;
        holder.listTeamWebPageResType.setSelection(selectionPosi);

        holder.listTeamWebPageResType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int posi, long id) {
                if (posi == 0) {
                    holder.listTeamWebPageResType.setBackgroundResource(R.drawable.spinner_custom_green);
                } else {
                    holder.listTeamWebPageResType.setBackgroundResource(R.drawable.spinner_custom_red);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ArrayAdapter<String> timeSlotResTypeAdapter = new ArrayAdapter<String>(mContext, R.layout.spinner_text_time_slot, restrictions);
        holder.listTeamTimeSlotResType.setAdapter(timeSlotResTypeAdapter);
        //Setup Selected restriction type
        selectionPosi = (pageTeam.getTeamTimeSlotList().size() > 0 && pageTeam.getTeamTimeSlotList().get(0).getRestrictionType() != 2) ? pageTeam.getTeamTimeSlotList().get(0).getRestrictionType() : 0;
        // Time slots follow the web page rule: only the first slot decides, and a first slot of
        // type 2 falls back to Include.
        selectionPosi = selectionPosi == 2 ? 0 : selectionPosi;
        holder.listTeamTimeSlotResType.setSelection(selectionPosi);

        holder.listTeamTimeSlotResType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int posi, long id) {
                if (posi == 0) {
                    holder.listTeamTimeSlotResType.setBackgroundResource(R.drawable.spinner_custom_green);
                } else {
                    holder.listTeamTimeSlotResType.setBackgroundResource(R.drawable.spinner_custom_red);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ArrayAdapter<String> languageResTypeAdapter = new ArrayAdapter<String>(mContext, R.layout.spinner_text_time_slot, restrictions);
        holder.listTeamLanguageResType.setAdapter(languageResTypeAdapter);
        //Setup Selected restriction type
        selectionPosi = pageTeam.getTeamLanguageList().size() > 0 ? pageTeam.getTeamLanguageList().get(pageTeam.getTeamLanguageList().size() - 1).getRestrictionType() : 0;
        // Languages follow the location rule and read the last entry's type.
        selectionPosi = selectionPosi == 2 ? 0 : selectionPosi;
        holder.listTeamLanguageResType.setSelection(selectionPosi);

        holder.listTeamLanguageResType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int posi, long id) {
                if (posi == 0) {
                    holder.listTeamLanguageResType.setBackgroundResource(R.drawable.spinner_custom_green);
                } else {
                    holder.listTeamLanguageResType.setBackgroundResource(R.drawable.spinner_custom_red);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // A flag of 1 shows the detail panels and hides the collapsed summary; any other value
        // counts as collapsed. Both branches set every view because a recycled holder may still
        // show the other state.
        if (pageTeam.getIsExpand() == 1) {
            holder.imgPageRoutingGroupsStepArrow.setImageResource(R.drawable.ic_arrow_up);

            holder.panelGroupOnCollapse.setVisibility(View.GONE);
            holder.panelGroupOnExpand.setVisibility(View.VISIBLE);
            holder.panelGroupContent.setVisibility(View.VISIBLE);

        } else {
            holder.panelGroupOnCollapse.setVisibility(View.VISIBLE);
            holder.imgPageRoutingGroupsStepArrow.setImageResource(R.drawable.ic_arrow_down);

            holder.panelGroupOnExpand.setVisibility(View.GONE);
            holder.panelGroupContent.setVisibility(View.GONE);
        }

        // Editing is passed to the hosting ChannelPageEdit. When the context is a
        // RapoPageCallSettings, or any other class, the click does nothing.
        holder.panelEditGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mContext instanceof ChannelPageEdit) {
                    ((ChannelPageEdit)mContext).addOrUpdateGroup(pageTeam);
                }else if(mContext instanceof RapoPageCallSettings) {
                }
            }
        });

        // Toggles this card, collapses every other team with a different id, and then rebinds all
        // rows, so at most one card stays expanded. The direct view changes made here are redrawn
        // with the same values by that rebind.
        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pageTeam.getIsExpand() == 1) {
                    pageTeam.setIsExpand(0);
                    holder.panelGroupOnCollapse.setVisibility(View.VISIBLE);
                    holder.imgPageRoutingGroupsStepArrow.setImageResource(R.drawable.ic_arrow_down);

                    holder.panelGroupOnExpand.setVisibility(View.GONE);
                    holder.panelGroupContent.setVisibility(View.GONE);
                } else {
                    pageTeam.setIsExpand(1);
                    holder.imgPageRoutingGroupsStepArrow.setImageResource(R.drawable.ic_arrow_up);

                    holder.panelGroupOnCollapse.setVisibility(View.GONE);
                    holder.panelGroupOnExpand.setVisibility(View.VISIBLE);
                    holder.panelGroupContent.setVisibility(View.VISIBLE);

                }

                // Teams are compared by getId, so another team with the same id keeps its own flag
                // unchanged.
                for (PageTeam team : pageTeamList) {
                    if (team.getId() != pageTeam.getId()) {
                        team.setIsExpand(0);
                    }
                }
                // A full rebind is used because other rows' expand flags may have changed as well,
                // not only this one.
                notifyDataSetChanged();
            }
        });

        // Section visuals come only from the flags at bind time. The card background colour in
        // particular is set here and in no click handler, so it changes only through the handlers'
        // notifyDataSetChanged.
        if (pageTeam.getIsLocationsExpand() == 1) {
            holder.cardGroupUserLocations.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_card_expand));
            holder.panelAddServingUserLocations.setVisibility(View.VISIBLE);
            holder.imgGroupServingUserLocationItemArrow.setImageResource(R.drawable.ic_edit_up);
        } else {
            holder.cardGroupUserLocations.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_card_collapse));
            holder.panelAddServingUserLocations.setVisibility(View.GONE);
            holder.imgGroupServingUserLocationItemArrow.setImageResource(R.drawable.ic_edit_down);
        }

        // ArrayAdapter shows and filters items by their toString, and picking one writes that text
        // into the field. The Add button later resolves that text through getCountryISO.
        ArrayAdapter<TeamLocation> countriesAdapter = new ArrayAdapter<TeamLocation>(mContext, android.R.layout.simple_spinner_dropdown_item, countries);
        holder.txtGroupCountrySearch.setAdapter(countriesAdapter);
        // Opens the full suggestion list without the user typing anything first.
        holder.btnShowGroupCountries.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.txtGroupCountrySearch.showDropDown();

            }
        });

        // Picking a suggestion enables Add directly, without the getCountryISO check that the text
        // watcher applies to typed text.
        holder.txtGroupCountrySearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                holder.btnAddGroupCountry.setEnabled(true);
                holder.btnAddGroupCountry.setBackgroundResource(R.drawable.bg_btn);
                holder.btnAddGroupCountry.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));

            }
        });


        // Runs on every edit, including text written by a chosen suggestion and the reset to empty
        // after a successful add, so the Add state is recomputed each time.
        holder.txtGroupCountrySearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Empty text always disables Add. Otherwise Add is enabled only when
                // getCountryISO finds the typed name.
                if (charSequence.toString().length() == 0) {
                    holder.btnAddGroupCountry.setEnabled(false);
                    holder.btnAddGroupCountry.setBackgroundResource(R.drawable.bg_btn6);
                    holder.btnAddGroupCountry.setTextColor(ContextCompat.getColor(mContext, R.color.light_gray));
                } else {
                    if (getCountryISO(charSequence.toString()) != null) {
                        holder.btnAddGroupCountry.setEnabled(true);
                        holder.btnAddGroupCountry.setBackgroundResource(R.drawable.bg_btn);
                        holder.btnAddGroupCountry.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
                    } else {
                        holder.btnAddGroupCountry.setEnabled(false);
                        holder.btnAddGroupCountry.setBackgroundResource(R.drawable.bg_btn6);
                        holder.btnAddGroupCountry.setTextColor(ContextCompat.getColor(mContext, R.color.light_gray));
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // The flags overload of Html.fromHtml exists only from API 24. Older releases use the
        // single-argument form, which behaves like FROM_HTML_MODE_LEGACY.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            holder.labelWebpageURLExp3.setText(Html.fromHtml(mContext.getString(R.string.labelWebpageURLExp3), Html.FROM_HTML_MODE_LEGACY));
            holder.labelWebpageURLExp4.setText(Html.fromHtml(mContext.getString(R.string.labelWebpageURLExp4), Html.FROM_HTML_MODE_LEGACY));
        } else {
            holder.labelWebpageURLExp3.setText(Html.fromHtml(mContext.getString(R.string.labelWebpageURLExp3)));
            holder.labelWebpageURLExp4.setText(Html.fromHtml(mContext.getString(R.string.labelWebpageURLExp4)));
        }

        // The web page section uses the same expanded and collapsed visuals as the locations
        // section, driven by its own flag.
        if (pageTeam.getIsAccessWebPageExpand() == 1) {
            holder.cardGroupAccessWebpage.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_card_expand));
            holder.panelAddAccessWebpage.setVisibility(View.VISIBLE);
            holder.imgGroupAccessWebpageItemArrow.setImageResource(R.drawable.ic_edit_up);
        } else {
            holder.cardGroupAccessWebpage.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_card_collapse));
            holder.panelAddAccessWebpage.setVisibility(View.GONE);
            holder.imgGroupAccessWebpageItemArrow.setImageResource(R.drawable.ic_edit_down);
        }

        // Opens or closes the locations form and closes the team's other three forms, so only one
        // section per team is open. Section flags of other teams are left as they are, and the
        // rebind then applies the card colours.
        holder.panelGroupServingUserLocations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pageTeam.getIsLocationsExpand() == 1) {
                    pageTeam.setIsLocationsExpand(0);
                    holder.imgGroupServingUserLocationItemArrow.setImageResource(R.drawable.ic_edit_down);
                    holder.panelAddServingUserLocations.setVisibility(View.GONE);
                } else {
                    pageTeam.setIsLocationsExpand(1);
                    holder.imgGroupServingUserLocationItemArrow.setImageResource(R.drawable.ic_edit_up);
                    holder.panelAddServingUserLocations.setVisibility(View.VISIBLE);
                }

                pageTeam.setIsAccessWebPageExpand(0);
                pageTeam.setIsTimeSlotExpand(0);
                pageTeam.setIsLanguageExpand(0);
                notifyDataSetChanged();
            }
        });

        // Same accordion rule as locations, with the web page section as the one toggled.
        holder.panelGroupAccessWebpage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pageTeam.getIsAccessWebPageExpand() == 1) {
                    pageTeam.setIsAccessWebPageExpand(0);
                    holder.imgGroupAccessWebpageItemArrow.setImageResource(R.drawable.ic_edit_down);
                    holder.panelAddAccessWebpage.setVisibility(View.GONE);
                } else {
                    pageTeam.setIsAccessWebPageExpand(1);
                    holder.imgGroupAccessWebpageItemArrow.setImageResource(R.drawable.ic_edit_up);
                    holder.panelAddAccessWebpage.setVisibility(View.VISIBLE);

                }

                pageTeam.setIsLocationsExpand(0);
                pageTeam.setIsTimeSlotExpand(0);
                pageTeam.setIsLanguageExpand(0);
                notifyDataSetChanged();
            }
        });

        // Same accordion rule, with the time slot section as the one toggled.
        holder.panelGroupTimeSlots.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pageTeam.getIsTimeSlotExpand() == 1) {
                    pageTeam.setIsTimeSlotExpand(0);
                    holder.imgGroupTimeSlotsItemArrow.setImageResource(R.drawable.ic_edit_down);
                    holder.panelAddTimeSlots.setVisibility(View.GONE);
                } else {
                    pageTeam.setIsTimeSlotExpand(1);
                    holder.imgGroupTimeSlotsItemArrow.setImageResource(R.drawable.ic_edit_up);
                    holder.panelAddTimeSlots.setVisibility(View.VISIBLE);

                }

                pageTeam.setIsAccessWebPageExpand(0);
                pageTeam.setIsLocationsExpand(0);
                pageTeam.setIsLanguageExpand(0);
                notifyDataSetChanged();
            }
        });

        // Same accordion rule, with the language section as the one toggled.
        holder.panelGroupLanguages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pageTeam.getIsLanguageExpand() == 1) {
                    pageTeam.setIsLanguageExpand(0);
                    holder.imgGroupLanguagesItemArrow.setImageResource(R.drawable.ic_edit_down);
                    holder.panelAddLanguages.setVisibility(View.GONE);
                } else {
                    pageTeam.setIsLanguageExpand(1);
                    holder.imgGroupLanguagesItemArrow.setImageResource(R.drawable.ic_edit_up);
                    holder.panelAddLanguages.setVisibility(View.VISIBLE);

                }

                pageTeam.setIsAccessWebPageExpand(0);
                pageTeam.setIsTimeSlotExpand(0);
                pageTeam.setIsLocationsExpand(0);
                notifyDataSetChanged();
            }
        });

        // Time slot section visuals, read from its flag as for the other sections.
        if (pageTeam.getIsTimeSlotExpand() == 1) {
            holder.cardGroupTimeSlots.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_card_expand));
            holder.panelAddTimeSlots.setVisibility(View.VISIBLE);
            holder.imgGroupTimeSlotsItemArrow.setImageResource(R.drawable.ic_edit_up);
        } else {
            holder.cardGroupTimeSlots.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_card_collapse));
            holder.panelAddTimeSlots.setVisibility(View.GONE);
            holder.imgGroupTimeSlotsItemArrow.setImageResource(R.drawable.ic_edit_down);
        }

        // Language suggestions come from the languages list and are displayed and filtered by each
        // item's toString.
        ArrayAdapter<TeamLanguage> languagesAdapter = new ArrayAdapter<TeamLanguage>(mContext, android.R.layout.simple_spinner_dropdown_item, languages);
        holder.txtGroupLanguagesSearch.setAdapter(languagesAdapter);
        holder.btnShowGroupLanguages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.txtGroupLanguagesSearch.showDropDown();
            }
        });
        // As with countries, a chosen suggestion enables Add without the exact-match check.
        holder.txtGroupLanguagesSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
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
                // Mirrors the country watcher, using getLanguageISO. Because equals is
                // case-sensitive, typing english does not match an entry named English, and Add
                // stays disabled.
                if (charSequence.toString().length() == 0) {
                    holder.btnAddGroupLanguage.setEnabled(false);
                    holder.btnAddGroupLanguage.setBackgroundResource(R.drawable.bg_btn6);
                    holder.btnAddGroupLanguage.setTextColor(ContextCompat.getColor(mContext, R.color.light_gray));
                } else {
                    if (getLanguageISO(charSequence.toString()) != null) {
                        holder.btnAddGroupLanguage.setEnabled(true);
                        holder.btnAddGroupLanguage.setBackgroundResource(R.drawable.bg_btn);
                        holder.btnAddGroupLanguage.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
                    } else {
                        holder.btnAddGroupLanguage.setEnabled(false);
                        holder.btnAddGroupLanguage.setBackgroundResource(R.drawable.bg_btn6);
                        holder.btnAddGroupLanguage.setTextColor(ContextCompat.getColor(mContext, R.color.light_gray));
                    }

                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        if (pageTeam.getIsLanguageExpand() == 1) {
            holder.cardGroupLanguages.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_card_expand));
            holder.panelAddLanguages.setVisibility(View.VISIBLE);
            holder.imgGroupLanguagesItemArrow.setImageResource(R.drawable.ic_edit_up);
        } else {
            holder.cardGroupLanguages.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_card_collapse));
            holder.panelAddLanguages.setVisibility(View.GONE);
            holder.imgGroupLanguagesItemArrow.setImageResource(R.drawable.ic_edit_down);
        }

        // Each spinner gets its own adapter over a fresh array copy of the day list. The default
        // start day is index 1 and the default end day index 5 of R.array.days, whatever strings
        // those are.
        ArrayAdapter<String> days_adapter = new ArrayAdapter<String>(mContext, R.layout.spinner_text_time_slot, days.toArray(new String[days.size()]));
        holder.listTimeSlotStartDay.setAdapter(days_adapter);
        holder.listTimeSlotStartDay.setSelection(1);

        // A change in any of the six time pickers refreshes the preview text through
        // updateTimeSlotPreview.
        holder.listTimeSlotStartDay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int posi, long id) {
                updateTimeSlotPreview(holder);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ArrayAdapter<String> hours_adapter = new ArrayAdapter<String>(mContext, R.layout.spinner_text_time_slot, hours.toArray(new String[hours.size()]));
        holder.listTimeSlotStartHour.setAdapter(hours_adapter);
        // The default start hour is index 7 of R.array.hours and the default end hour index 4. The
        // start AT picker defaults to index 0 of R.array.time_at and the end one to index 1.
        holder.listTimeSlotStartHour.setSelection(7);

        holder.listTimeSlotStartHour.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int posi, long id) {
                updateTimeSlotPreview(holder);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ArrayAdapter<String> timeat_adapter = new ArrayAdapter<String>(mContext, R.layout.spinner_text_time_slot, hoursAt.toArray(new String[hoursAt.size()]));
        holder.listTimeSlotHourStartAT.setAdapter(timeat_adapter);
        holder.listTimeSlotHourStartAT.setSelection(0);
        holder.listTimeSlotHourStartAT.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int posi, long id) {
                updateTimeSlotPreview(holder);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ArrayAdapter<String> days_adapter2 = new ArrayAdapter<String>(mContext, R.layout.spinner_text_time_slot, days.toArray(new String[days.size()]));
        holder.listTimeSlotEndDay.setAdapter(days_adapter2);
        holder.listTimeSlotEndDay.setSelection(5);

        holder.listTimeSlotEndDay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int posi, long id) {
                updateTimeSlotPreview(holder);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ArrayAdapter<String> hours_adapter2 = new ArrayAdapter<String>(mContext, R.layout.spinner_text_time_slot, hours.toArray(new String[hours.size()]));
        holder.listTimeSlotEndHour.setAdapter(hours_adapter2);
        holder.listTimeSlotEndHour.setSelection(4);

        holder.listTimeSlotEndHour.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int posi, long id) {
                updateTimeSlotPreview(holder);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ArrayAdapter<String> timeat_adapter2 = new ArrayAdapter<String>(mContext, R.layout.spinner_text_time_slot, hoursAt.toArray(new String[hoursAt.size()]));
        holder.listTimeSlotHourEndAT.setAdapter(timeat_adapter2);
        holder.listTimeSlotHourEndAT.setSelection(1);

        holder.listTimeSlotHourEndAT.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int posi, long id) {
                updateTimeSlotPreview(holder);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // If the team already has a slot whose type is not 2, its zone is fixed: the field shows
        // that zone's text, and both the field and its button are disabled, so new slots share
        // that zone. Otherwise the field is editable and prefilled with the device zone, if
        // timeZones contains it.
        TimeZone defTimeZone = getDefaultTimeZone(pageTeam);
        if (defTimeZone != null) {
            // contains and indexOf rely on TimeZone.equals, because defTimeZone is a new object
            // that holds only the zone and its text.
            if (timeZones.contains(defTimeZone)) {
                int tz = timeZones.indexOf(defTimeZone);
                holder.txtTeamTimeSlotHourEndTimeZone.setText(timeZones.get(tz).getTimeZoneText());
            }
            holder.txtTeamTimeSlotHourEndTimeZone.setEnabled(false);
            holder.txtTeamTimeSlotHourEndTimeZone.setBackgroundResource(R.drawable.disabled_textbox);
            holder.btnShowTeamTimeSlotHourEndTimeZone.setEnabled(false);
            holder.btnShowTeamTimeSlotHourEndTimeZone.setBackgroundResource(R.drawable.disabled_textbox);
        } else {

            holder.txtTeamTimeSlotHourEndTimeZone.setEnabled(true);
            holder.txtTeamTimeSlotHourEndTimeZone.setBackgroundResource(R.drawable.custom_edittext_6);
            holder.btnShowTeamTimeSlotHourEndTimeZone.setEnabled(true);
            holder.btnShowTeamTimeSlotHourEndTimeZone.setBackgroundResource(R.drawable.spinner_drop_down_bg);

            if (timeZones.contains(defaultTimeZone)) {
                int tz = timeZones.indexOf(defaultTimeZone);
                holder.txtTeamTimeSlotHourEndTimeZone.setText(timeZones.get(tz).getTimeZoneText());
            }
        }

        // Choosing a zone is passed to ChannelPageEdit.addTimeZone, which receives the field to
        // fill. When the zone is fixed the field is disabled, so it does not deliver this click.
        holder.txtTeamTimeSlotHourEndTimeZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ChannelPageEdit)mContext).addTimeZone(pageTeam, holder.txtTeamTimeSlotHourEndTimeZone);
            }
        });

        holder.btnShowTeamTimeSlotHourEndTimeZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ChannelPageEdit)mContext).addTimeZone(pageTeam, holder.txtTeamTimeSlotHourEndTimeZone);
            }
        });


        // Builds a slot from the six pickers and the zone field. It then goes to
        // ChannelPageEdit.addNewTeamTimeSlot unless the team already holds an equal slot.
        holder.btnAddTimeSlots.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final TeamTimeSlot teamTimeSlot = new TeamTimeSlot();
                // The local id comes from Helper.getRandNum(9999, 999999); the page and team keys
                // are copied from the owning team.
                teamTimeSlot.setId(Helper.getRandNum(9999, 999999));
                teamTimeSlot.setPageFBID(pageTeam.getPageFBID());
                teamTimeSlot.setPageId(pageTeam.getPageId());
                teamTimeSlot.setTeamFBID(pageTeam.getTeamFBID());
                teamTimeSlot.setTeamId(pageTeam.getId());
                teamTimeSlot.setDayFrom(holder.listTimeSlotStartDay.getSelectedItem().toString());
                teamTimeSlot.setStartHour(holder.listTimeSlotStartHour.getSelectedItem().toString());
                teamTimeSlot.setStartAT(holder.listTimeSlotHourStartAT.getSelectedItem().toString());

                teamTimeSlot.setDayTo(holder.listTimeSlotEndDay.getSelectedItem().toString());
                teamTimeSlot.setEndHour(holder.listTimeSlotEndHour.getSelectedItem().toString());
                teamTimeSlot.setEndAT(holder.listTimeSlotHourEndAT.getSelectedItem().toString());

                // The text field must show a zone from timeZones, matched by text or id. Otherwise
                // getTimeZone returns null, indexOf gives -1, and no slot is added.
                int timeZoneIndex = timeZones.indexOf(getTimeZone(holder.txtTeamTimeSlotHourEndTimeZone.getText().toString()));
                if (timeZoneIndex == -1) {
                    Toast.makeText(mContext, "Please select a time zone", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The zone id and offset are copied from the matched timeZones entry, not taken
                // from the field text. The slot therefore holds the list's values even when the
                // field matched on the zone id.
                teamTimeSlot.setTimeZone(timeZones.get(timeZoneIndex).getTimeZone());
                teamTimeSlot.setTimeZoneOffset(timeZones.get(timeZoneIndex).getTimeZoneOffset());
                // The stored type is the spinner position: 0 for Include, 1 for Exclude.
                teamTimeSlot.setRestrictionType(holder.listTeamTimeSlotResType.getSelectedItemPosition());

                // A warning dialog appears only when the team holds a slot of the other type that
                // is not the 24/7 slot. The label is the opposite of the selection: choosing
                // Include (0) names Exclude slots, the ones whose type differs.
                if (hasTimeSlotRestrictions(pageTeam, holder.listTeamTimeSlotResType.getSelectedItemPosition())) {
                    String restrictionType = holder.listTeamTimeSlotResType.getSelectedItemPosition() == 0 ? "Exclude" : "Include";
                    new AlertDialog.Builder(mContext)
                            .setTitle("Add new time slot")
                            .setMessage("All " + restrictionType + " Time Slot will be deleted. Do you want to add this?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    // The duplicate check runs when Yes is tapped, against the
                                    // team's list as it is at that moment, and uses
                                    // TeamTimeSlot.equals.
                                    if (!pageTeam.getTeamTimeSlotList().contains(teamTimeSlot)) {
                                        ((ChannelPageEdit) mContext).addNewTeamTimeSlot(teamTimeSlot, "team");
                                    } else {
                                        Toast.makeText(mContext, "Time Slot already exist!!!", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                } else {
                    // Without a conflicting slot the add happens at once. On a duplicate nothing
                    // is added and the pickers keep their values.
                    if (!pageTeam.getTeamTimeSlotList().contains(teamTimeSlot)) {
                        ((ChannelPageEdit) mContext).addNewTeamTimeSlot(teamTimeSlot, "team");
                    } else {
                        Toast.makeText(mContext, "Time Slot already exist!!!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Builds a location from the field text, with its ISO code from getCountryISO. The
        // restriction type is the location spinner's position.
        holder.btnAddGroupCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final TeamLocation teamLocation = new TeamLocation();
                teamLocation.setId(Helper.getRandNum(9999, 999999));
                teamLocation.setTeamFBID(pageTeam.getTeamFBID());
                teamLocation.setPageFBID(pageTeam.getPageFBID());
                teamLocation.setLocation(holder.txtGroupCountrySearch.getText().toString());
                teamLocation.setIsoCode(getCountryISO(teamLocation.getLocation()));
                teamLocation.setRestrictionType(holder.listTeamLocationResType.getSelectedItemPosition());

                // Same conflict rule as for time slots: any existing location whose ISO code is
                // not * and whose type is the other one triggers the warning.
                if (hasLocationRestrictions(pageTeam, holder.listTeamLocationResType.getSelectedItemPosition())) {
                    String restrictionType = holder.listTeamLocationResType.getSelectedItemPosition() == 0 ? "Exclude" : "Include";
                    new AlertDialog.Builder(mContext)
                            .setTitle("Add new location")
                            .setMessage("All " + restrictionType + " Countries will be deleted. Do you want to add this?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    if (holder.txtGroupCountrySearch.getText().toString() != null) {
                                        if (!pageTeam.getTeamLocationList().contains(teamLocation)) {
                                            ((ChannelPageEdit) mContext).addNewTeamLocation(teamLocation, "team");
                                            // Clearing the field fires the text watcher, which
                                            // disables Add again because the text is now empty.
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
                            })
                            .show();
                } else {
                    if (holder.txtGroupCountrySearch.getText().toString() != null) {
                        if (!pageTeam.getTeamLocationList().contains(teamLocation)) {
                            ((ChannelPageEdit) mContext).addNewTeamLocation(teamLocation, "team");
                            holder.txtGroupCountrySearch.setText("");
                        } else {
                            Toast.makeText(mContext, "Location already exist", Toast.LENGTH_SHORT).show();
                        }
                    }
                }

            }
        });

        // Web page suggestions use their own row layout; ArrayAdapter still renders each item
        // through its toString.
        ArrayAdapter<TeamAccessWebPage> wpAdapter = new ArrayAdapter<TeamAccessWebPage>(mContext, R.layout.spinner_web_pages, webPages);
        holder.txtGroupAccessWebPage.setAdapter(wpAdapter);

        holder.btnShowGroupAccessWebPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.txtGroupAccessWebPage.showDropDown();
            }
        });
        holder.txtGroupAccessWebPage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int posi, long id) {
                holder.btnAddAccessWebPage.setEnabled(true);
                holder.btnAddAccessWebPage.setBackgroundResource(R.drawable.bg_btn);
                holder.btnAddAccessWebPage.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
            }
        });
        // Add is allowed for any text that Patterns.WEB_URL fully matches, or for the literal Any
        // WebPage in any letter case. Example: example.com enables Add, while hello world keeps it
        // disabled and unlocks the restriction spinner.
        holder.txtGroupAccessWebPage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null) {
                    if (!Patterns.WEB_URL.matcher(s).matches() && !s.toString().equalsIgnoreCase("Any WebPage")) {
                        holder.listTeamWebPageResType.setEnabled(true);
                        holder.btnAddAccessWebPage.setEnabled(false);
                        holder.btnAddAccessWebPage.setBackgroundResource(R.drawable.bg_btn6);
                        holder.btnAddAccessWebPage.setTextColor(ContextCompat.getColor(mContext, R.color.light_gray));
                    } else {
                        holder.btnAddAccessWebPage.setEnabled(true);
                        holder.btnAddAccessWebPage.setBackgroundResource(R.drawable.bg_btn);
                        holder.btnAddAccessWebPage.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));

                        TeamAccessWebPage twp = new TeamAccessWebPage();
                        twp.setUrl(s.toString());

                        // The wildcard is set to Include and locked. A page already in webPages is
                        // set to Exclude (position 1) and locked. Any other valid URL leaves the
                        // choice to the user.
                        if (s.toString().equalsIgnoreCase("Any WebPage")) {
                            holder.listTeamWebPageResType.setSelection(0);
                            holder.listTeamWebPageResType.setEnabled(false);
                        } else {
                            if (webPages.contains(twp)) {
                                holder.listTeamWebPageResType.setSelection(1);
                                holder.listTeamWebPageResType.setEnabled(false);
                            } else {
                                holder.listTeamWebPageResType.setEnabled(true);
                            }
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
            public void afterTextChanged(Editable s) {
            }
        });

        holder.btnAddAccessWebPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String webPage = holder.txtGroupAccessWebPage.getText().toString();
                int resType = holder.listTeamWebPageResType.getSelectedItemPosition();
                TeamAccessWebPage twb = new TeamAccessWebPage();
                twb.setId(Helper.getRandNum(9999, 999999));
                twb.setPageFBID(pageTeam.getPageFBID());
                twb.setPageId(pageTeam.getPageId());
                twb.setTeamFBID(pageTeam.getTeamFBID());

                // Any WebPage is stored as the wildcard *, and the display helpers turn * back
                // into Any WebPage.
                twb.setUrl(webPage.equalsIgnoreCase("Any WebPage") ? "*" : webPage);
                // Type 2 marks the wildcard, typed either as * or as Any WebPage; a page found in
                // webPages then overrides any type with 1. Example: typing Any WebPage with
                // Exclude selected stores url * and type 2, unless webPages holds a match.
                resType = webPage.equalsIgnoreCase("*") || webPage.equalsIgnoreCase("Any WebPage") ? 2 : resType;
                resType = webPages.contains(twb) ? 1 : resType;
                twb.setRestrictionType(resType);

                // After a successful add the field is cleared, and the watcher then disables Add
                // again.
                if (!pageTeam.getTeamAccessWebPageList().contains(twb)) {
                    ((ChannelPageEdit) mContext).addTeamWebPage(twb, "team");
                    holder.txtGroupAccessWebPage.setText("");
                } else {
                    Toast.makeText(mContext, "WebPage already exist", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Language entries also record the team's channel id, which location entries do not set;
        // otherwise the flow mirrors the country add.
        holder.btnAddGroupLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final TeamLanguage teamLanguage = new TeamLanguage();
                teamLanguage.setId(Helper.getRandNum(9999, 999999));
                teamLanguage.setChId(pageTeam.getChannelId());
                teamLanguage.setTeamFBID(pageTeam.getTeamFBID());
                teamLanguage.setPageFBID(pageTeam.getPageFBID());
                teamLanguage.setLanguage(holder.txtGroupLanguagesSearch.getText().toString());
                teamLanguage.setIsoCode(getLanguageISO(teamLanguage.getLanguage()));
                teamLanguage.setRestrictionType(holder.listTeamLanguageResType.getSelectedItemPosition());

                // The conflict rule exempts the * wildcard by ISO code, as for locations.
                if (hasLanguageRestrictions(pageTeam, holder.listTeamLanguageResType.getSelectedItemPosition())) {
                    String restrictionType = holder.listTeamLanguageResType.getSelectedItemPosition() == 0 ? "Exclude" : "Include";
                    new AlertDialog.Builder(mContext)
                            .setTitle("Add new language")
                            .setMessage("All " + restrictionType + " Languages will be deleted. Do you want to add this?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    if (!pageTeam.getTeamLanguageList().contains(teamLanguage)) {
                                        ((ChannelPageEdit) mContext).addNewTeamLanguage(teamLanguage, "team");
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
                            })
                            .show();
                } else {
                    if (!pageTeam.getTeamLanguageList().contains(teamLanguage)) {
                        ((ChannelPageEdit) mContext).addNewTeamLanguage(teamLanguage, "team");
                        holder.txtGroupLanguagesSearch.setText("");
                    } else {
                        Toast.makeText(mContext, "Lanuage already exist", Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });

        // Hidden when this is the only team, so the last team cannot be deleted from this list.
        if(pageTeamList.size() == 1){
            holder.btnDeleteGroup.setVisibility(View.GONE);
        }else{
            holder.btnDeleteGroup.setVisibility(View.VISIBLE);
        }

        // Deleting the team, and any refresh of this adapter afterwards, is left to
        // ChannelPageEdit.deletePageTeam.
        holder.btnDeleteGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ChannelPageEdit) mContext).deletePageTeam(pageTeam);
            }
        });
    }

    /**
     * An empty query returns the timeZones list itself, so changing the result changes the
     * adapter's list. Any other query keeps zones whose text contains it, ignoring case; for
     * example, pacific matches a text containing Pacific.
     */
    private List<TimeZone> searchTimeZoneResults(String queryStr) {
        if (queryStr.equals("")) {
            return timeZones;
        } else {
            List<TimeZone> results = new ArrayList<TimeZone>();
            for (TimeZone obj : timeZones) {
                if (obj.getTimeZoneText().toLowerCase().contains(queryStr.toLowerCase())) {
                    results.add(obj);
                }
            }
            return results;
        }
    }

    /**
     * The row count follows pageTeamList directly, so the caller must notify this adapter after
     * changing that list.
     */
    @Override
    public int getItemCount() {
        return pageTeamList.size();
    }


    /**
     * Looks up every row view once. As an inner class it reads mContext for the nested layout
     * managers and pageRole for the role check.
     */
    public class PageGroupRoutingListHolder extends RecyclerView.ViewHolder {
        private View row;
        private TextView labelGroupName;
        private ImageView imgPageRoutingGroupsStepArrow;
        private LinearLayout panelDefaultTeam;
        private Button btnMakeDefaultTeam;
        private TextView txtGroupInitLetter;
        private LinearLayout panelGroupOnCollapse;
        private TextView labelGroupChatMembers;
        private TextView labelTeamServices;
        private TextView labelGroupServingCountries;
        private TextView labelGroupAccessibility;
        private TextView labelGroupTimeSlots;
        private TextView labelGroupLanguages;
        private LinearLayout panelGroupServingUserLocations;
        private RelativeLayout panelGroupOnExpand;
        private TextView labelGroupMembersOnExpand;
        private Button panelEditGroup;
        private CardView cardGroupUserLocations;
        private RecyclerView listGroupServingUserLocations;
        private ImageView imgGroupServingUserLocationItemArrow;
        private LinearLayout panelAddServingUserLocations;
        private AutoCompleteTextView txtGroupCountrySearch;
        private ImageView btnShowGroupCountries;
        private Button btnAddGroupCountry;
        private LinearLayout panelGroupContent;
        private TextView labelGroupRouting;
        private Spinner listTeamLocationResType;
        private TextView labelTeamServicesOnExpand;
        private CardView cardGroupAccessWebpage;
        private LinearLayout panelGroupAccessWebpage;
        private ImageView imgGroupAccessWebpageItemArrow;
        private RecyclerView listGroupAccessWebpage;
        private LinearLayout panelAddAccessWebpage;
        private AutoCompleteTextView txtGroupAccessWebPage;
        private ImageView btnShowGroupAccessWebPage;
        private TextView labelWebpageURLExp3;
        private TextView labelWebpageURLExp4;
        private Button btnAddAccessWebPage;
        private Spinner listTeamWebPageResType;
        private CardView cardGroupTimeSlots;
        private LinearLayout panelGroupTimeSlots;
        private ImageView imgGroupTimeSlotsItemArrow;
        private RecyclerView listGroupTimeSlots;
        private RelativeLayout panelAddTimeSlots;
        private Spinner listTimeSlotStartDay;
        private Spinner listTimeSlotEndDay;
        private Spinner listTimeSlotStartHour;
        private Spinner listTimeSlotHourStartAT;
        private Spinner listTimeSlotEndHour;
        private Spinner listTimeSlotHourEndAT;
        private TextView txtTeamTimeSlotHourEndTimeZone;
        private ImageView btnShowTeamTimeSlotHourEndTimeZone;
        private Button btnAddTimeSlots;
        private TextView labelTimeSlotPreview;
        private Spinner listTeamTimeSlotResType;
        private CardView cardGroupLanguages;
        private LinearLayout panelGroupLanguages;
        private ImageView imgGroupLanguagesItemArrow;
        private RecyclerView listGroupLanguages;
        private LinearLayout panelAddLanguages;
        private AutoCompleteTextView txtGroupLanguagesSearch;
        private ImageView btnShowGroupLanguages;
        private Button btnAddGroupLanguage;
        private Spinner listTeamLanguageResType;
        private Button btnDeleteGroup;

        public PageGroupRoutingListHolder(View row) {
            super(row);
            this.row = row;
            labelGroupName = (TextView) row.findViewById(R.id.labelGroupName);
            imgPageRoutingGroupsStepArrow = (ImageView) row.findViewById(R.id.imgPageRoutingGroupsStepArrow);
            panelDefaultTeam = (LinearLayout) row.findViewById(R.id.panelDefaultTeam);
            btnMakeDefaultTeam = (Button) row.findViewById(R.id.btnMakeDefaultTeam);
            txtGroupInitLetter = (TextView) row.findViewById(R.id.txtTrackInitLetter);
            panelGroupOnCollapse = (LinearLayout) row.findViewById(R.id.panelGroupOnCollapse);
            labelGroupChatMembers = (TextView) row.findViewById(R.id.labelGroupChatMembers);
            labelTeamServices = (TextView) row.findViewById(R.id.labelTeamServices);
            labelGroupServingCountries = (TextView) row.findViewById(R.id.labelGroupServingCountries);
            labelGroupAccessibility = (TextView) row.findViewById(R.id.labelGroupAccessibility);
            labelGroupTimeSlots = (TextView) row.findViewById(R.id.labelGroupTimeSlots);
            labelGroupLanguages = (TextView) row.findViewById(R.id.labelGroupLanguages);
            panelGroupServingUserLocations = (LinearLayout) row.findViewById(R.id.panelGroupServingUserLocations);
            panelGroupOnExpand = (RelativeLayout) row.findViewById(R.id.panelGroupOnExpand);
            labelGroupMembersOnExpand = (TextView) row.findViewById(R.id.labelGroupMembersOnExpand);
            panelEditGroup = (Button) row.findViewById(R.id.panelEditTeam);
            cardGroupUserLocations = (CardView) row.findViewById(R.id.cardGroupUserLocations);
            listGroupServingUserLocations = (RecyclerView) row.findViewById(R.id.listGroupServingUserLocations);
            // Layout managers are set once per holder, while onBindViewHolder swaps in a new
            // adapter on each bind.
            listGroupServingUserLocations.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
            imgGroupServingUserLocationItemArrow = (ImageView) row.findViewById(R.id.imgGroupServingUserLocationItemArrow);
            panelAddServingUserLocations = (LinearLayout) row.findViewById(R.id.panelAddServingUserLocations);
            txtGroupCountrySearch = (AutoCompleteTextView) row.findViewById(R.id.txtGroupCountrySearch);
            btnShowGroupCountries = (ImageView) row.findViewById(R.id.btnShowGroupCountries);
            btnAddGroupCountry = (Button) row.findViewById(R.id.btnAddGroupCountry);
            panelGroupContent = (LinearLayout) row.findViewById(R.id.panelTeamContent);
            labelGroupRouting = (TextView) row.findViewById(R.id.labelGroupRouting);
            listTeamLocationResType = (Spinner) row.findViewById(R.id.listTeamLocationResType);
            labelTeamServicesOnExpand = (TextView) row.findViewById(R.id.labelTeamServicesOnExpand);
            cardGroupAccessWebpage = (CardView) row.findViewById(R.id.cardGroupAccessWebpage);
            panelGroupAccessWebpage = (LinearLayout) row.findViewById(R.id.panelGroupAccessWebpage);
            imgGroupAccessWebpageItemArrow = (ImageView) row.findViewById(R.id.imgGroupAccessWebpageItemArrow);
            listGroupAccessWebpage = (RecyclerView) row.findViewById(R.id.listGroupAccessWebpage);
            listGroupAccessWebpage.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
            panelAddAccessWebpage = (LinearLayout) row.findViewById(R.id.panelAddAccessWebpage);
            txtGroupAccessWebPage = (AutoCompleteTextView) row.findViewById(R.id.txtGroupAccessWebPage);
            btnShowGroupAccessWebPage = (ImageView) row.findViewById(R.id.btnShowGroupAccessWebPage);
            labelWebpageURLExp3 = (TextView) row.findViewById(R.id.labelWebpageURLExp3);
            labelWebpageURLExp4 = (TextView) row.findViewById(R.id.labelWebpageURLExp4);
            btnAddAccessWebPage = (Button) row.findViewById(R.id.btnAddAccessWebPage);
            listTeamWebPageResType = (Spinner) row.findViewById(R.id.listTeamWebPageResType);
            cardGroupTimeSlots = (CardView) row.findViewById(R.id.cardGroupTimeSlots);
            panelGroupTimeSlots = (LinearLayout) row.findViewById(R.id.panelGroupTimeSlots);
            imgGroupTimeSlotsItemArrow = (ImageView) row.findViewById(R.id.imgGroupTimeSlotsItemArrow);
            listGroupTimeSlots = (RecyclerView) row.findViewById(R.id.listGroupTimeSlots);
            listGroupTimeSlots.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));

            panelAddTimeSlots = (RelativeLayout) row.findViewById(R.id.panelAddTimeSlots);
            listTimeSlotStartDay = (Spinner) row.findViewById(R.id.listTimeSlotStartDay);
            listTimeSlotEndDay = (Spinner) row.findViewById(R.id.listTimeSlotEndDay);
            listTimeSlotStartHour = (Spinner) row.findViewById(R.id.listTimeSlotStartHour);
            listTimeSlotHourStartAT = (Spinner) row.findViewById(R.id.listTimeSlotHourStartAT);
            listTimeSlotEndHour = (Spinner) row.findViewById(R.id.listTimeSlotEndHour);
            listTimeSlotHourEndAT = (Spinner) row.findViewById(R.id.listTimeSlotHourEndAT);
            txtTeamTimeSlotHourEndTimeZone = (TextView) row.findViewById(R.id.txtTeamTimeSlotHourEndTimeZone);
            btnShowTeamTimeSlotHourEndTimeZone = (ImageView) row.findViewById(R.id.btnShowTeamTimeSlotHourEndTimeZone);
            btnAddTimeSlots = (Button) row.findViewById(R.id.btnAddTimeSlots);
            labelTimeSlotPreview = (TextView) row.findViewById(R.id.labelTimeSlotPreview);
            listTeamTimeSlotResType = (Spinner) row.findViewById(R.id.listTeamTimeSlotResType);

            cardGroupLanguages = (CardView) row.findViewById(R.id.cardGroupLanguages);
            panelGroupLanguages = (LinearLayout) row.findViewById(R.id.panelGroupLanguages);
            imgGroupLanguagesItemArrow = (ImageView) row.findViewById(R.id.imgGroupLanguagesItemArrow);
            listGroupLanguages = (RecyclerView) row.findViewById(R.id.listGroupLanguages);
            listGroupLanguages.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
            panelAddLanguages = (LinearLayout) row.findViewById(R.id.panelAddLanguages);
            txtGroupLanguagesSearch = (AutoCompleteTextView) row.findViewById(R.id.txtGroupLanguagesSearch);
            btnShowGroupLanguages = (ImageView) row.findViewById(R.id.btnShowGroupLanguages);
            btnAddGroupLanguage = (Button) row.findViewById(R.id.btnAddGroupLanguage);
            listTeamLanguageResType = (Spinner) row.findViewById(R.id.listTeamLanguageResType);
            btnDeleteGroup = (Button) row.findViewById(R.id.btnDeleteGroup);

            // Role 1 hides these controls for the holder's whole life, because onBindViewHolder
            // never changes the visibility of the arrows or the edit button.
            if(pageRole == 1){
                panelEditGroup.setVisibility(View.GONE);
                btnDeleteGroup.setVisibility(View.GONE);

                imgGroupServingUserLocationItemArrow.setVisibility(View.GONE);
                imgGroupAccessWebpageItemArrow.setVisibility(View.GONE);
                imgGroupTimeSlotsItemArrow.setVisibility(View.GONE);
                imgGroupLanguagesItemArrow.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns a new TimeZone holding only the copied zone and text, or null when there are no
     * slots or every slot has type 2. onBindViewHolder uses a non-null result to lock the zone
     * field.
     */
    private TimeZone getDefaultTimeZone(PageTeam pageTeam) {
        //returns the timezone of the first time slot whose restriction type is not 2
        TimeZone timeZone = null;
        for (TeamTimeSlot obj : pageTeam.getTeamTimeSlotList()) {
            if (obj.getRestrictionType() != 2) {
                timeZone = new TimeZone();
                timeZone.setTimeZone(obj.getTimeZone());
                timeZone.setTimeZoneText(obj.getTimeZoneText());
                break;
            }
        }
        return timeZone;
    }

    /**
     * Becomes true at the first location, other than the * wildcard, whose type differs from the
     * one being added. Example: with France (1) and * (0) present, adding with Include (0) gives
     * true because France differs. With only * present it gives false.
     */
    public boolean hasLocationRestrictions(PageTeam pageTeam, int restrictionType) {
        boolean hasRestriction = false;
        for (TeamLocation loc : pageTeam.getTeamLocationList()) {
            if (!loc.getIsoCode().equals("*") && loc.getRestrictionType() != restrictionType) {
                hasRestriction = true;
                break;
            }
        }
        return hasRestriction;
    }

    /**
     * Same rule as hasLocationRestrictions, except that the exempt entry is the slot whose
     * toString equals Sun12AMSun12AMGMT ignoring case. getGroupTimeSlots shows that slot as 24/7.
     */
    public boolean hasTimeSlotRestrictions(PageTeam pageTeam, int restrictionType) {
        boolean hasRestriction = false;
        for (TeamTimeSlot obj : pageTeam.getTeamTimeSlotList()) {
            if (!obj.toString().equalsIgnoreCase("Sun12AMSun12AMGMT") && obj.getRestrictionType() != restrictionType) {
                hasRestriction = true;
                break;
            }
        }

        return hasRestriction;
    }

    /**
     * Same rule as for locations, exempting languages whose ISO code is *.
     */
    public boolean hasLanguageRestrictions(PageTeam pageTeam, int restrictionType) {
        boolean hasRestriction = false;
        for (TeamLanguage lang : pageTeam.getTeamLanguageList()) {
            if (!lang.getIsoCode().equals("*") && lang.getRestrictionType() != restrictionType) {
                hasRestriction = true;
                break;
            }

        }
        return hasRestriction;
    }

    /**
     * Scans countries for an exact, case-sensitive match on the location and returns the first
     * match's ISO code, or null if none. A null name returns null, because equals(null) is false.
     */
    public String getCountryISO(String countryName) {
        String isoCode = null;
        for (TeamLocation obj : countries) {
            if (obj.getLocation().equals(countryName)) {
                isoCode = obj.getIsoCode();
                break;
            }
        }

        return isoCode;
    }

    /**
     * Same lookup over languages, matched exactly on the language text.
     */
    public String getLanguageISO(String lang) {
        String isoCode = null;
        for (TeamLanguage obj : languages) {
            if (obj.getLanguage().equals(lang)) {
                isoCode = obj.getIsoCode();
                break;
            }
        }

        return isoCode;
    }

    /**
     * Accepts either the display text or the zone id, both ignoring case, and returns the list's
     * own object so that indexOf on timeZones finds it. No match gives null, and indexOf(null)
     * then returns -1 for a list that holds no null entries.
     */
    public TimeZone getTimeZone(String tmStr) {
        TimeZone retTimezone = null;
        for (TimeZone timeZone : timeZones) {
            if (timeZone.getTimeZoneText().equalsIgnoreCase(tmStr) || timeZone.getTimeZone().equalsIgnoreCase(tmStr)) {
                retTimezone = timeZone;
                break;
            }
        }
        return retTimezone;
    }

    /**
     * Joins member names with commas, adding (Pending) after each pending member, then colours
     * every (Pending) marker. A team with no members gives an empty span.
     */
    public Spannable getGroupMembersStr(PageTeam team) {
        Log.d("@ChannelGroupAgents", "Agents Size:" + team.getTeamMemberList().size());
        String agentsStr = "";
        for(TeamMember agent : team.getTeamMemberList()){
            agentsStr += agent.getName()+(agent.getIsPending() == 1 ? "(Pending)" : "")+",";
        }
        // Removes the final comma. Example: Ann pending and Bob active give Ann(Pending),Bob.
        if(!agentsStr.equals("")){
            agentsStr = agentsStr.substring(0, agentsStr.length() - 1);
        }
        Spannable wordToSpan = new SpannableString(agentsStr);

        int posi =-1;
        // (Pending) is 9 characters, hence the span end at posi + 9, and searching from posi + 1
        // moves past each hit. Example: in Ann(Pending),Bob the marker covers characters 3 to 12.
        while((posi = agentsStr.indexOf("(Pending)", posi + 1)) != -1) {

            Log.d("@ChannelGroupAgents", "Posi:" + posi+"#"+agentsStr.substring(posi, posi+9));
            wordToSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#e65880")), posi, posi+9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return wordToSpan;
    }

    /**
     * * becomes Any Country, entries are joined with commas and no spaces, and the final comma is
     * removed. Example: * and France give Any Country,France, while no locations give an empty
     * string.
     */
    public String getGroupCountries(PageTeam pageTeam) {
        StringBuilder locationsSb = new StringBuilder();
        for (TeamLocation location : pageTeam.getTeamLocationList()) {
            String loc = location.getLocation().equals("*") ? "Any Country" : location.getLocation();
            locationsSb.append(loc + ",");
        }
        return locationsSb.toString().length() > 0 ? locationsSb.toString().substring(0, locationsSb.toString().length() - 1) : "";
    }

    /**
     * * is shown as Any WebPage. Each URL ends with a newline, including the last one.
     */
    public String getGroupAccessWebPages(PageTeam pageTeam) {
        StringBuilder webPagesSb = new StringBuilder();
        for (TeamAccessWebPage webPage : pageTeam.getTeamAccessWebPageList()) {
            String wpStr = webPage.getUrl().equals("*") ? "Any WebPage" : webPage.getUrl();
            webPagesSb.append(wpStr + "\n");

        }
        return webPagesSb.toString();
    }

    /**
     * A slot whose zone is not found through getTimeZone is left out entirely. The 24/7 slot,
     * recognised by its toString, prints as 24/7; other slots print days, hours with their AT
     * suffix and the zone abbreviation, for example Mon - Fri  9AM - 5PM IST.
     */
    public String getGroupTimeSlots(PageTeam pageTeam) {
        StringBuilder timeSlotsSb = new StringBuilder();
        for (TeamTimeSlot timeSlot : pageTeam.getTeamTimeSlotList()) {
            int tmPosi = timeZones.indexOf(getTimeZone(timeSlot.getTimeZone()));
            if (tmPosi != -1) {
                TimeZone timezone = timeZones.get(tmPosi);

                if (timeSlot.toString().equalsIgnoreCase("Sun12AMSun12AMGMT"))
                    timeSlotsSb.append("24/7" + "\n");
                else {
                    String slotStr = timeSlot.getDayFrom() + " - " + timeSlot.getDayTo() + "  " + timeSlot.getStartHour() + timeSlot.getStartAT() + " - " + timeSlot.getEndHour() + timeSlot.getEndAT() + " " + timezone.getTimeZoneAbbr();
                    timeSlotsSb.append(slotStr + "\n");
                }
            }
        }
        return timeSlotsSb.toString();
    }

    /**
     * Comma-joined language names with the final comma removed. Unlike countries, * is printed as
     * it is.
     */
    public String getGroupLanguages(PageTeam pageTeam) {
        StringBuilder languagesSb = new StringBuilder();
        for (TeamLanguage language : pageTeam.getTeamLanguageList()) {
            languagesSb.append(language.getLanguage() + ",");
        }
        return languagesSb.toString().length() > 0 ? languagesSb.toString().substring(0, languagesSb.toString().length() - 1) : "";
    }

    /**
     * Writes the preview only when the zone field resolves to a timeZones entry; otherwise the
     * earlier preview stays. Example: Mon, Fri, 9, AM, 5, PM and a zone abbreviated IST give Ex
     * :Mon - Fri  9AM - 5PM  IST, with two spaces before the zone.
     */
    private void updateTimeSlotPreview(PageGroupRoutingListHolder holder) {
        int tmPosi = timeZones.indexOf(getTimeZone(holder.txtTeamTimeSlotHourEndTimeZone.getText().toString()));
        if (tmPosi != -1) {
            TimeZone timezone = timeZones.get(tmPosi);
            String previewStr = "Ex :" + holder.listTimeSlotStartDay.getSelectedItem().toString() + " - " + holder.listTimeSlotEndDay.getSelectedItem().toString() + "  " + holder.listTimeSlotStartHour.getSelectedItem().toString() + holder.listTimeSlotHourStartAT.getSelectedItem().toString() + " - " + holder.listTimeSlotEndHour.getSelectedItem().toString() + holder.listTimeSlotHourEndAT.getSelectedItem().toString() + "  " + timezone.getTimeZoneAbbr();
            holder.labelTimeSlotPreview.setText(previewStr);
        }
    }

    /* Builds the CHAT, CALL, CLOG services text from the team members found in the page member list,
       colouring each service as available or muted. */
    private Spannable getMemberServicesText(PageTeam pageTeam) {

        StringBuilder memberSb = new StringBuilder();
        String membersStr = memberSb.toString().length() > 0 ? memberSb.toString().substring(0, memberSb.toString().length() - 1) : "";
        Spannable wordToSpan = new SpannableString(membersStr);

        boolean isTeamMemberChatOnline = false;
        boolean isTeamMemberCallOnline = false;
        boolean isTeamMemberClogOnline = false;
        Log.d("@ServiceDebug", "#Team members size:" + pageTeam.getTeamMemberList().size());
        // Walks the team's members, but reads statuses from the matching pageMemberList entry
        // rather than from the team's own copy.
        for (TeamMember member : pageTeam.getTeamMemberList()) {
            Log.d("@ServiceDebug", member.getName() + " is Online!");
            // Matching uses TeamMember.equals; a team member absent from pageMemberList
            // contributes no service.
            if (pageMemberList.contains(member)) {
                TeamMember refMember = pageMemberList.get(pageMemberList.indexOf(member));
                Log.d("@ServiceDebug", refMember.getChatStatus() + "##" + refMember.getChatMuteStatus());
                // Chat counts only when its status is 1 and its mute is 0, and call works the same
                // way, while page status 1 alone gives CLOG. Each token is added once, in the
                // order first seen: A with chat on and B with call and page on give
                // CHAT,CALL,CLOG.
                if (refMember.getChatStatus() == 1 && refMember.getChatMuteStatus() == 0) {
                    isTeamMemberChatOnline = true;
                    if (!memberSb.toString().contains("CHAT"))
                        memberSb.append("CHAT,");
                }
                if (refMember.getCallStatus() == 1 && refMember.getCallMuteStatus() == 0) {
                    isTeamMemberCallOnline = true;
                    if (!memberSb.toString().contains("CALL"))
                        memberSb.append("CALL,");
                }

                if (refMember.getPageStatus() == 1) {
                    isTeamMemberClogOnline = true;
                    if (!memberSb.toString().contains("CLOG"))
                        memberSb.append("CLOG,");
                }
            }
        }
        // Dropping the trailing comma keeps every index found in memberSb valid for membersStr, so
        // each span found there lands on the same characters.
        membersStr = memberSb.toString().length() > 0 ? memberSb.toString().substring(0, memberSb.toString().length() - 1) : "";
        wordToSpan = new SpannableString(membersStr);
        Log.d("@ServiceDebug", isTeamMemberChatOnline + "#" + isTeamMemberCallOnline + "#" + isTeamMemberClogOnline);
        // The span covers the four characters of the token at the index found in memberSb.
        if (isTeamMemberChatOnline) {
            int posi = memberSb.indexOf("CHAT");
            if (posi != -1) {
                wordToSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.clr_available)), posi, posi + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } else {
            int posi = memberSb.indexOf("CHAT");
            if (posi != -1) {
                wordToSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.clr_muted)), posi, posi + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        if (isTeamMemberCallOnline) {
            int posi = memberSb.indexOf("CALL");
            if (posi != -1) {
                wordToSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.clr_available)), posi, posi + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } else {
            int posi = memberSb.indexOf("CALL");
            if (posi != -1) {
                wordToSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.clr_muted)), posi, posi + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        if (isTeamMemberClogOnline) {
            int posi = memberSb.indexOf("CLOG");
            if (posi != -1) {
                wordToSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.clr_available)), posi, posi + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

        } else {
            int posi = memberSb.indexOf("CLOG");
            if (posi != -1) {
                wordToSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.clr_muted)), posi, posi + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return wordToSpan;
    }

}
