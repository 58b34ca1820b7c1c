/*
 * Binds each PageTeam in a caller-supplied list to an expandable card in a RecyclerView, where the
 * user views and edits that team's serving countries, allowed web pages, time slots and languages.
 * The constructor builds sorted country and language pick lists from the platform locales and
 * loads the day, hour, period and time zone choices from string arrays. onBindViewHolder then
 * wires every card's toggles, pickers and add buttons. Expand flags and new entries are written
 * straight onto the PageTeam and its lists, so recycled views are redrawn from the model on each
 * bind. Four nested adapters show those lists, and the getGroup* helpers rebuild the summary
 * labels after each add.
 */
package io.garronex.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.Editable;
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
import android.widget.EditText;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Keeps no per-row view state of its own. Everything a card shows is read back from its PageTeam
 * on each bind, and the delete action changes the list passed to the constructor.
 */
public class PageGroupRoutingListAdapter extends RecyclerView.Adapter<PageGroupRoutingListAdapter.PageGroupRoutingListHolder> {
    private Context mContext;
    private LayoutInflater inflater;
    /**
     * The constructor replaces this with the caller's own list reference, not a copy. Removals
     * made by the delete dialog therefore also change the caller's list.
     */
    private List<PageTeam> pageRoutingGroupList = new ArrayList<>();
    /**
     * Color strings from R.array.colors, each parsed with Color.parseColor during binding. A card
     * takes the entry at its position modulo the array length.
     */
    private String[] colors;
    /**
     * The locales the platform reports. They are read once in the constructor to fill countries
     * and languages and are not used again.
     */
    private Locale[] locales = Locale.getAvailableLocales();
    /**
     * Display country names, skipped when blank or already present and sorted ignoring case, with
     * the fixed entry "Anywhere" placed first. The list feeds the country dropdown and is also the
     * exact-match list the country text watcher checks before enabling Add.
     */
    private List<String> countries = new ArrayList<String>();
    /**
     * Display language names, deduplicated and sorted ignoring case. The language text watcher
     * enables Add only for an exact entry of this list.
     */
    private List<String> languages = new ArrayList<String>();
    /**
     * This field and the three after it are replaced in the constructor by Arrays.asList views
     * over resource arrays. Those views are fixed-size and keep resource order, and they only feed
     * spinner adapters.
     */
    private List<String> days = new ArrayList<String>();
    private List<String> hours = new ArrayList<String>();
    private List<String> hoursAt = new ArrayList<String>();
    private List<String> timeZone = new ArrayList<String>();
    /**
     * One list instance, handed to every card's TeamTimeSlotsAdapter, so all cards share it.
     */
    private List<TimeZone> timeZoneList = new ArrayList<>();

    /**
     * Prepares once, not per card, everything the bind step reuses: the inflater, colors, spinner
     * choices and the locale-derived pick lists. Resource order matters because onBindViewHolder
     * picks spinner defaults by index into these arrays.
     */
    public PageGroupRoutingListAdapter(Context mContext, List<PageTeam> pageRoutingGroupList) {
        this.mContext = mContext;
        this.pageRoutingGroupList = pageRoutingGroupList;
        inflater = LayoutInflater.from(mContext);
        colors = mContext.getResources().getStringArray(R.array.colors);
        days = Arrays.asList(mContext.getResources().getStringArray(R.array.days));
        hours = Arrays.asList(mContext.getResources().getStringArray(R.array.hours));
        hoursAt = Arrays.asList(mContext.getResources().getStringArray(R.array.time_at));
        timeZone = Arrays.asList(mContext.getResources().getStringArray(R.array.time_zone));

        // Each locale gives its display country and display language, both named in the device's
        // default locale. Many locales share a country or a language, which is why both lists
        // check contains before adding.
        for (Locale locale : this.locales) {
            String countryName = locale.getDisplayCountry();
            String languageName = locale.getDisplayLanguage();
            // Blank names are skipped. This drops locales that name only a language, whose display
            // country is an empty string.
            if (countryName != null && countryName.trim().length() > 0 && !countries.contains(countryName)) {
                countries.add(countryName.trim());
            }

            if (languageName != null && languageName.trim().length() > 0 && !languages.contains(languageName)) {
                languages.add(languageName);
            }
        }

        // compareToIgnoreCase orders names regardless of capitals. Collections.sort is stable, so
        // names that differ only in case keep their insertion order.
        Collections.sort(countries, new Comparator<String>() {
            @Override
            public int compare(String s, String s1) {
                return s.compareToIgnoreCase(s1);
            }
        });
        // Inserted after sorting so it stays at index 0 of the dropdown instead of being sorted in
        // among the country names. It also counts as a valid exact match for the country watcher.
        countries.add(0, "Anywhere");

        // Languages are sorted the same way but get no leading sentinel entry, unlike countries.
        Collections.sort(languages, new Comparator<String>() {
            @Override
            public int compare(String s, String s1) {
                return s.compareToIgnoreCase(s1);
            }
        });
    }

    /**
     * Inflates one card per call without attaching it to parent, because RecyclerView attaches
     * item views itself. All child lookups happen once in the holder constructor.
     */
    @Override
    public PageGroupRoutingListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.page_team_list_item, parent, false);
        return new PageGroupRoutingListHolder(view);
    }

    /**
     * Runs for each shown position and again after every notifyDataSetChanged, so every listener
     * is re-created and every visibility is re-derived from the PageTeam. The anonymous listeners
     * capture holder and pageRoutingGroup, which ties each callback to the team shown at this
     * bind.
     */
    @Override
    public void onBindViewHolder(PageGroupRoutingListHolder holder, int position) {
        final PageTeam pageRoutingGroup = pageRoutingGroupList.get(position);
        holder.labelGroupName.setText(pageRoutingGroup.getTeamTitle());
        holder.txtGroupInitLetter.setText(Helper.getFirstTwoChars(pageRoutingGroup.getTeamTitle()));

        // Colors cycle through the array. With a five-entry array, position 7 gives 7 % 5 = 2 and
        // reuses the third color, while position 3 keeps index 3. The guard only skips the modulo
        // when it would not change the index.
        int colPosi = position;
        if (position >= colors.length) {
            colPosi = position % colors.length;
        }

        // Tints the badge background with a color filter in SRC mode. It is set again on every
        // bind so a recycled holder does not keep the previous team's color.
        holder.txtGroupInitLetter.getBackground().setColorFilter(Color.parseColor(colors[colPosi]), PorterDuff.Mode.SRC);
        // The same span-colored member text fills both the collapsed label and the expanded label.
        holder.labelGroupChatMembers.setText(getGroupMembersStr(pageRoutingGroup));
        holder.labelGroupMembersOnExpand.setText(getGroupMembersStr(pageRoutingGroup));

        // Each summary label is filled from the model here and again by the matching add button
        // below. Both paths call the same helper so the text stays consistent.
        holder.labelGroupServingCountries.setText(getGroupCountries(pageRoutingGroup));
        holder.labelGroupAccessibility.setText(getGroupAccessWebPages(pageRoutingGroup));
        holder.labelGroupTimeSlots.setText(getGroupTimeSlots(pageRoutingGroup));
        holder.labelGroupLanguages.setText(getGroupLanguages(pageRoutingGroup));

        // isExpand is an int flag: 1 means expanded and any other value collapsed. The collapsed
        // summary panel and the expanded header and content are always shown as opposites, and the
        // arrow icon follows the state.
        if (pageRoutingGroup.getIsExpand() == 1) {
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

        // Hands the whole PageTeam to the host when the adapter's Context is a ChannelPageEdit, so
        // editing depends on the adapter being created with that activity as its Context.
        holder.panelEditGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mContext instanceof ChannelPageEdit) {
                    ((ChannelPageEdit) mContext).addOrUpdateGroup(pageRoutingGroup);
                } else if (mContext instanceof RapoPageCallSettings) {

                }
            }
        });

        // Flips the flag on the model first and then changes this holder's views directly, with no
        // rebind. The same four views as in the bind-time branch must change, or the card would
        // show a mix of collapsed and expanded parts.
        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pageRoutingGroup.getIsExpand() == 1) {
                    pageRoutingGroup.setIsExpand(0);
                    holder.panelGroupOnCollapse.setVisibility(View.VISIBLE);
                    holder.imgPageRoutingGroupsStepArrow.setImageResource(R.drawable.ic_arrow_down);
                    holder.panelGroupOnExpand.setVisibility(View.GONE);
                    holder.panelGroupContent.setVisibility(View.GONE);
                } else {
                    pageRoutingGroup.setIsExpand(1);
                    holder.imgPageRoutingGroupsStepArrow.setImageResource(R.drawable.ic_arrow_up);
                    holder.panelGroupOnCollapse.setVisibility(View.GONE);
                    holder.panelGroupOnExpand.setVisibility(View.VISIBLE);
                    holder.panelGroupContent.setVisibility(View.VISIBLE);
                }
            }
        });

        // Each of the four sub-sections (locations, web pages, time slots, languages) has its own
        // expand flag on PageTeam. Each follows the same pattern: restore from the flag at bind,
        // then flip both the flag and the views on click.
        if (pageRoutingGroup.getIsLocationsExpand() == 1) {
            holder.panelAddServingUserLocations.setVisibility(View.VISIBLE);
            holder.imgGroupServingUserLocationItemArrow.setImageResource(R.drawable.ic_arrow_up);
        } else {
            holder.panelAddServingUserLocations.setVisibility(View.GONE);
            holder.imgGroupServingUserLocationItemArrow.setImageResource(R.drawable.ic_arrow_down);
        }

        // Flips isLocationsExpand and shows or hides the add-location panel and its arrow in step
        // with it.
        holder.panelGroupServingUserLocations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pageRoutingGroup.getIsLocationsExpand() == 1) {
                    pageRoutingGroup.setIsLocationsExpand(0);
                    holder.imgGroupServingUserLocationItemArrow.setImageResource(R.drawable.ic_arrow_down);
                    holder.panelAddServingUserLocations.setVisibility(View.GONE);
                } else {
                    pageRoutingGroup.setIsLocationsExpand(1);
                    holder.imgGroupServingUserLocationItemArrow.setImageResource(R.drawable.ic_arrow_up);
                    holder.panelAddServingUserLocations.setVisibility(View.VISIBLE);
                }
            }
        });

        // A new ArrayAdapter is built on every bind over an array copy of countries.
        // AutoCompleteTextView filters it as the user types.
        ArrayAdapter<String> adapterCountry = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_dropdown_item, countries.toArray(new String[countries.size()]));
        holder.txtGroupCountrySearch.setAdapter(adapterCountry);
        // The arrow image opens the whole country dropdown without the user having to type a
        // prefix first.
        holder.btnShowGroupCountries.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.txtGroupCountrySearch.showDropDown();
            }
        });

        // Picking a suggestion enables Add at once. Filling the field with the picked entry also
        // fires the text watcher, which reaches the same enabled state because the text is an
        // exact list entry.
        holder.txtGroupCountrySearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                holder.btnAddGroupCountry.setEnabled(true);
                holder.btnAddGroupCountry.setBackgroundResource(R.drawable.bg_btn);
                holder.btnAddGroupCountry.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
            }
        });

        // Add is enabled only while the text exactly equals an entry of countries, case included.
        // Typing "Anywhere" enables it, while "anywhere" or a partial name leaves it disabled and
        // grey.
        holder.txtGroupCountrySearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Empty text disables the button. bg_btn with white text and bg_btn6 with light
                // gray text are the enabled and disabled looks used for every add button in this
                // adapter.
                if (charSequence.toString().length() == 0) {
                    holder.btnAddGroupCountry.setEnabled(false);
                    holder.btnAddGroupCountry.setBackgroundResource(R.drawable.bg_btn6);
                    holder.btnAddGroupCountry.setTextColor(ContextCompat.getColor(mContext, R.color.light_gray));
                } else {
                    // indexOf uses equals, so this is a whole-string, case-sensitive lookup rather
                    // than a prefix match.
                    int containWord = countries.indexOf(charSequence.toString());
                    if (containWord != -1) {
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

        // Restores the web-page section from isAccessWebPageExpand so a recycled card shows this
        // team's state, not the previous one's.
        if (pageRoutingGroup.getIsAccessWebPageExpand() == 1) {
            holder.panelAddAccessWebpage.setVisibility(View.VISIBLE);
            holder.imgGroupAccessWebpageItemArrow.setImageResource(R.drawable.ic_arrow_up);
        } else {
            holder.panelAddAccessWebpage.setVisibility(View.GONE);
            holder.imgGroupAccessWebpageItemArrow.setImageResource(R.drawable.ic_arrow_down);
        }

        // Toggles isAccessWebPageExpand together with the arrow and the add-page panel.
        holder.panelGroupAccessWebpage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pageRoutingGroup.getIsAccessWebPageExpand() == 1) {
                    pageRoutingGroup.setIsAccessWebPageExpand(0);
                    holder.imgGroupAccessWebpageItemArrow.setImageResource(R.drawable.ic_arrow_down);
                    holder.panelAddAccessWebpage.setVisibility(View.GONE);
                } else {
                    pageRoutingGroup.setIsAccessWebPageExpand(1);
                    holder.imgGroupAccessWebpageItemArrow.setImageResource(R.drawable.ic_arrow_up);
                    holder.panelAddAccessWebpage.setVisibility(View.VISIBLE);
                }
            }
        });

        // Restores the time slot section from isTimeSlotExpand, following the same open and closed
        // looks as the other sections.
        if (pageRoutingGroup.getIsTimeSlotExpand() == 1) {
            holder.panelAddTimeSlots.setVisibility(View.VISIBLE);
            holder.imgGroupTimeSlotsItemArrow.setImageResource(R.drawable.ic_arrow_up);
        } else {
            holder.panelAddTimeSlots.setVisibility(View.GONE);
            holder.imgGroupTimeSlotsItemArrow.setImageResource(R.drawable.ic_arrow_down);
        }

        // Toggles isTimeSlotExpand, which shows or hides the spinner panel used to compose a new
        // slot.
        holder.panelGroupTimeSlots.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pageRoutingGroup.getIsTimeSlotExpand() == 1) {
                    pageRoutingGroup.setIsTimeSlotExpand(0);
                    holder.imgGroupTimeSlotsItemArrow.setImageResource(R.drawable.ic_arrow_down);
                    holder.panelAddTimeSlots.setVisibility(View.GONE);
                } else {
                    pageRoutingGroup.setIsTimeSlotExpand(1);
                    holder.imgGroupTimeSlotsItemArrow.setImageResource(R.drawable.ic_arrow_up);
                    holder.panelAddTimeSlots.setVisibility(View.VISIBLE);
                }
            }
        });

        // The language dropdown is built per bind like the country one, over an array copy of
        // languages.
        ArrayAdapter<String> adapterLanguages = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_dropdown_item, languages.toArray(new String[languages.size()]));
        holder.txtGroupLanguagesSearch.setAdapter(adapterLanguages);

        holder.btnShowGroupLanguages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.txtGroupLanguagesSearch.showDropDown();
            }
        });

        holder.txtGroupLanguagesSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                holder.btnAddGroupLanguage.setEnabled(true);
                holder.btnAddGroupLanguage.setBackgroundResource(R.drawable.bg_btn);
                holder.btnAddGroupLanguage.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
            }
        });

        // Same exact-match rule as the country field, but checked against languages: only a full,
        // case-matching language name enables Add.
        holder.txtGroupLanguagesSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.toString().length() == 0) {
                    holder.btnAddGroupLanguage.setEnabled(false);
                    holder.btnAddGroupLanguage.setBackgroundResource(R.drawable.bg_btn6);
                    holder.btnAddGroupLanguage.setTextColor(ContextCompat.getColor(mContext, R.color.light_gray));
                } else {
                    int containWord = languages.indexOf(charSequence.toString());
                    if (containWord != -1) {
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

        // Restores the language section from isLanguageExpand in the same way as the other three
        // sections.
        if (pageRoutingGroup.getIsLanguageExpand() == 1) {
            holder.panelAddLanguages.setVisibility(View.VISIBLE);
            holder.imgGroupLanguagesItemArrow.setImageResource(R.drawable.ic_arrow_up);
        } else {
            holder.panelAddLanguages.setVisibility(View.GONE);
            holder.imgGroupLanguagesItemArrow.setImageResource(R.drawable.ic_arrow_down);
        }

        // Toggles isLanguageExpand together with the arrow and the add-language panel.
        holder.panelGroupLanguages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pageRoutingGroup.getIsLanguageExpand() == 1) {
                    pageRoutingGroup.setIsLanguageExpand(0);
                    holder.imgGroupLanguagesItemArrow.setImageResource(R.drawable.ic_arrow_down);
                    holder.panelAddLanguages.setVisibility(View.GONE);
                } else {
                    pageRoutingGroup.setIsLanguageExpand(1);
                    holder.imgGroupLanguagesItemArrow.setImageResource(R.drawable.ic_arrow_up);
                    holder.panelAddLanguages.setVisibility(View.VISIBLE);
                }
            }
        });

        // Each card builds its nested adapters over the team's own lists. The add buttons below
        // then append to those lists and call notifyDataSetChanged on the captured adapter to
        // redraw.
        final TeamLocationsAdapter groupLocationsAdapter = new TeamLocationsAdapter(mContext, pageRoutingGroup, pageRoutingGroup.getTeamLocationList());
        holder.listGroupServingUserLocations.setAdapter(groupLocationsAdapter);

        // This adapter receives only the team, so it reads the web-page list from the PageTeam
        // itself.
        final TeamWebPagesAdapter groupAccessWebPagesAdapter = new TeamWebPagesAdapter(mContext, pageRoutingGroup);
        holder.listGroupAccessWebpage.setAdapter(groupAccessWebPagesAdapter);

        // Time slot rows get the shared timeZoneList along with the team.
        final TeamTimeSlotsAdapter groupTimeSlotsAdapter = new TeamTimeSlotsAdapter(mContext, pageRoutingGroup, timeZoneList);
        holder.listGroupTimeSlots.setAdapter(groupTimeSlotsAdapter);

        // The start and end day spinners use separate adapters over the same days list. The
        // defaults are indexes into the resource arrays: start day 1, start hour 7, start period
        // 0, end day 5, end hour 4, end period 1, zone 0. Reordering or shortening those arrays
        // changes which defaults appear.
        ArrayAdapter<String> adapterDays = new ArrayAdapter<String>(mContext, R.layout.spinner_text_item2, days.toArray(new String[days.size()]));
        holder.listTimeSlotStartDay.setAdapter(adapterDays);
        holder.listTimeSlotStartDay.setSelection(1);

        // A change in any of the seven spinners redraws the preview from all seven current
        // selections. A Spinner also reports its first selection after layout, which fills the
        // preview before the user touches anything.
        holder.listTimeSlotStartDay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                updateTimeSlotPreview(holder);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Start hour adapter. Its listener, like every spinner listener below, only refreshes the
        // preview and stores nothing on the model.
        ArrayAdapter<String> adapterHours = new ArrayAdapter<String>(mContext, R.layout.spinner_text_item2, hours.toArray(new String[hours.size()]));
        holder.listTimeSlotStartHour.setAdapter(adapterHours);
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

        ArrayAdapter<String> adapterHoursAt = new ArrayAdapter<String>(mContext, R.layout.spinner_text_item2, hoursAt.toArray(new String[hoursAt.size()]));
        holder.listTimeSlotHourStartAT.setAdapter(adapterHoursAt);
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

        // A second adapter over days, so the end-day spinner keeps its own selection apart from
        // the start day.
        ArrayAdapter<String> adapterDays2 = new ArrayAdapter<String>(mContext, R.layout.spinner_text_item2, days.toArray(new String[days.size()]));
        holder.listTimeSlotEndDay.setAdapter(adapterDays2);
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

        ArrayAdapter<String> adapterHours2 = new ArrayAdapter<String>(mContext, R.layout.spinner_text_item2, hours.toArray(new String[hours.size()]));
        holder.listTimeSlotEndHour.setAdapter(adapterHours2);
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

        ArrayAdapter<String> adapterHoursAt2 = new ArrayAdapter<String>(mContext, R.layout.spinner_text_item2, hoursAt.toArray(new String[hoursAt.size()]));
        holder.listTimeSlotHourEndAT.setAdapter(adapterHoursAt2);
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

        // Time zone choices come straight from R.array.time_zone as display strings. They are not
        // checked against timeZoneList.
        ArrayAdapter<String> adapterTimeZone = new ArrayAdapter<String>(mContext, R.layout.spinner_text_item2, timeZone.toArray(new String[timeZone.size()]));
        holder.listTimeSlotHourEndTimeZone.setAdapter(adapterTimeZone);
        holder.listTimeSlotHourEndTimeZone.setSelection(0);

        holder.listTimeSlotHourEndTimeZone.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                updateTimeSlotPreview(holder);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Builds a slot from the spinners' current display texts rather than their indexes, so
        // stored slots hold strings exactly as shown in the pickers.
        holder.btnAddTimeSlots.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TeamTimeSlot newTimeSlot = new TeamTimeSlot();
                // Helper.getRandNum with bounds 9999 and 999999 supplies the id. Nothing here
                // compares it with ids already in the list.
                newTimeSlot.setId(Helper.getRandNum(9999, 999999));
                newTimeSlot.setDayFrom(holder.listTimeSlotStartDay.getSelectedItem().toString());
                newTimeSlot.setStartHour(holder.listTimeSlotStartHour.getSelectedItem().toString());
                newTimeSlot.setStartAT(holder.listTimeSlotHourStartAT.getSelectedItem().toString());
                newTimeSlot.setDayTo(holder.listTimeSlotEndDay.getSelectedItem().toString());
                newTimeSlot.setEndHour(holder.listTimeSlotEndHour.getSelectedItem().toString());
                newTimeSlot.setEndAT(holder.listTimeSlotHourEndAT.getSelectedItem().toString());
                newTimeSlot.setTimeZone(holder.listTimeSlotHourEndTimeZone.getSelectedItem().toString());
                // List.contains uses equals, so TeamTimeSlot.equals decides what counts as a
                // duplicate. On a duplicate the list is left unchanged and only a short toast
                // appears.
                if (!pageRoutingGroup.getTeamTimeSlotList().contains(newTimeSlot)) {
                    pageRoutingGroup.getTeamTimeSlotList().add(newTimeSlot);
                    // Redraws the nested slot list and rebuilds the summary label, which is
                    // otherwise only set at bind time.
                    groupTimeSlotsAdapter.notifyDataSetChanged();
                    holder.labelGroupTimeSlots.setText(getGroupTimeSlots(pageRoutingGroup));
                } else {
                    Toast.makeText(mContext, "Time Slot already exist!!!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        final TeamLanguagesAdapter groupLanguagesAdapter = new TeamLanguagesAdapter(mContext, pageRoutingGroup, pageRoutingGroup.getTeamLanguageList());
        holder.listGroupLanguages.setAdapter(groupLanguagesAdapter);

        // Adds the typed country as a TeamLocation and then clears the field. Clearing fires the
        // watcher with empty text, which disables the button again until a new valid entry is
        // typed.
        holder.btnAddGroupCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (holder.txtGroupCountrySearch.getText().toString() != null) {
                    TeamLocation newLocationItem = new TeamLocation();
                    newLocationItem.setId(Helper.getRandNum(9999, 999999));
                    newLocationItem.setLocation(holder.txtGroupCountrySearch.getText().toString());
                    // Duplicate detection goes through TeamLocation.equals via List.contains. A
                    // fresh random id is set first, so the outcome depends on how that equals
                    // treats the id.
                    if (!pageRoutingGroup.getTeamLocationList().contains(newLocationItem)) {
                        pageRoutingGroup.getTeamLocationList().add(newLocationItem);
                        groupLocationsAdapter.notifyDataSetChanged();
                        holder.txtGroupCountrySearch.setText("");
                        holder.labelGroupServingCountries.setText(getGroupCountries(pageRoutingGroup));
                    } else {
                        Toast.makeText(mContext, "Location already exist", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Add is enabled only when Patterns.WEB_URL matches the whole text, because matches() is
        // used rather than find(). Any text containing a space fails, even if a valid address
        // appears inside it.
        holder.txtGroupAccessWebPage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence != null) {
                    if (Patterns.WEB_URL.matcher(charSequence).matches()) {
                        holder.btnAddAccessWebPage.setEnabled(true);
                        holder.btnAddAccessWebPage.setBackgroundResource(R.drawable.bg_btn);
                        holder.btnAddAccessWebPage.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
                    } else {
                        holder.btnAddAccessWebPage.setEnabled(false);
                        holder.btnAddAccessWebPage.setBackgroundResource(R.drawable.bg_btn6);
                        holder.btnAddAccessWebPage.setTextColor(ContextCompat.getColor(mContext, R.color.light_gray));
                    }
                } else {
                    holder.btnAddAccessWebPage.setEnabled(false);
                    holder.btnAddAccessWebPage.setBackgroundResource(R.drawable.bg_btn6);
                    holder.btnAddAccessWebPage.setTextColor(ContextCompat.getColor(mContext, R.color.light_gray));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Stores the field text as-is as the URL. Clearing the field afterward turns the button
        // off again through the watcher above.
        holder.btnAddAccessWebPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TeamAccessWebPage newPage = new TeamAccessWebPage();
                newPage.setId(Helper.getRandNum(9999, 999999));
                newPage.setUrl(holder.txtGroupAccessWebPage.getText().toString());
                // Same contains and equals rule as the other add buttons. On a duplicate the page
                // is not added and the field keeps its text.
                if (!pageRoutingGroup.getTeamAccessWebPageList().contains(newPage)) {
                    pageRoutingGroup.getTeamAccessWebPageList().add(newPage);
                    groupAccessWebPagesAdapter.notifyDataSetChanged();
                    holder.txtGroupAccessWebPage.setText("");
                    holder.labelGroupAccessibility.setText(getGroupAccessWebPages(pageRoutingGroup));
                } else {
                    Toast.makeText(mContext, "WebPage already exist", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Adds the typed language and then clears the field, which disables the button through the
        // language watcher.
        holder.btnAddGroupLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TeamLanguage newLanguageItem = new TeamLanguage();
                newLanguageItem.setId(Helper.getRandNum(9999, 999999));
                newLanguageItem.setLanguage(holder.txtGroupLanguagesSearch.getText().toString());
                // Duplicates are judged by TeamLanguage.equals. The summary label is rebuilt only
                // when an item was actually added.
                if (!pageRoutingGroup.getTeamLanguageList().contains(newLanguageItem)) {
                    pageRoutingGroup.getTeamLanguageList().add(newLanguageItem);
                    groupLanguagesAdapter.notifyDataSetChanged();
                    holder.txtGroupLanguagesSearch.setText("");
                    holder.labelGroupLanguages.setText(getGroupLanguages(pageRoutingGroup));
                } else {
                    Toast.makeText(mContext, "Lanuage already exist", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Delete is hidden when this is the only team, so the list cannot be emptied from a card.
        // Deletion rebinds every card, so once two teams become one, the survivor hides its
        // button.
        if (pageRoutingGroupList.size() == 1) {
            holder.btnDeleteGroup.setVisibility(View.GONE);
        } else {
            holder.btnDeleteGroup.setVisibility(View.VISIBLE);
        }

        // The team is removed only after "Yes" in the confirmation dialog. "No" just dismisses it
        // and changes nothing.
        holder.btnDeleteGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(mContext)
                        .setTitle("Delete Group")
                        .setMessage("Are you sure, do you want to delete this group?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // remove(Object) drops the captured PageTeam by equals, whatever
                                // position it now holds. The whole list is then rebound, since
                                // positions after it shift down by one.
                                pageRoutingGroupList.remove(pageRoutingGroup);
                                notifyDataSetChanged();
                            }
                        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).show();
            }
        });
    }

    /**
     * Counts the caller's list directly, so it reflects removals made by the delete dialog.
     */
    @Override
    public int getItemCount() {
        return pageRoutingGroupList.size();
    }

    /**
     * A non-static inner class, so its constructor can use the adapter's mContext for the nested
     * layout managers. It caches every child view of one inflated card so binding does no lookups.
     */
    public class PageGroupRoutingListHolder extends RecyclerView.ViewHolder {

        private View row;
        private TextView labelGroupName;
        private ImageView imgPageRoutingGroupsStepArrow;
        private TextView txtGroupInitLetter;
        private LinearLayout panelGroupOnCollapse;
        private TextView labelGroupChatMembers;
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

        private LinearLayout panelGroupAccessWebpage;
        private ImageView imgGroupAccessWebpageItemArrow;
        private RecyclerView listGroupAccessWebpage;
        private LinearLayout panelAddAccessWebpage;
        private EditText txtGroupAccessWebPage;
        private Button btnAddAccessWebPage;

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
        private Spinner listTimeSlotHourEndTimeZone;
        private Button btnAddTimeSlots;
        private TextView labelTimeSlotPreview;

        private LinearLayout panelGroupLanguages;
        private ImageView imgGroupLanguagesItemArrow;
        private RecyclerView listGroupLanguages;
        private LinearLayout panelAddLanguages;
        private AutoCompleteTextView txtGroupLanguagesSearch;
        private ImageView btnShowGroupLanguages;
        private Button btnAddGroupLanguage;
        private Button btnDeleteGroup;

        /**
         * Looks up each child once per inflated card. The four nested lists get a vertical
         * LinearLayoutManager here because a RecyclerView shows no items without one, and the bind
         * step only sets their adapters.
         */
        public PageGroupRoutingListHolder(View itemView) {
            super(itemView);
            row = itemView;

            labelGroupName = (TextView) row.findViewById(R.id.labelGroupName);
            imgPageRoutingGroupsStepArrow = (ImageView) row.findViewById(R.id.imgPageRoutingGroupsStepArrow);
            // Some fields are bound to layout ids with different names, such as this badge, which
            // reads txtTrackInitLetter. panelEditTeam and panelTeamContent work the same way, so
            // renaming ids in the layout must be matched here.
            txtGroupInitLetter = (TextView) row.findViewById(R.id.txtTrackInitLetter);
            panelGroupOnCollapse = (LinearLayout) row.findViewById(R.id.panelGroupOnCollapse);

            labelGroupChatMembers = (TextView) row.findViewById(R.id.labelGroupChatMembers);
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
            listGroupServingUserLocations.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));

            imgGroupServingUserLocationItemArrow = (ImageView) row.findViewById(R.id.imgGroupServingUserLocationItemArrow);
            panelAddServingUserLocations = (LinearLayout) row.findViewById(R.id.panelAddServingUserLocations);
            txtGroupCountrySearch = (AutoCompleteTextView) row.findViewById(R.id.txtGroupCountrySearch);
            btnShowGroupCountries = (ImageView) row.findViewById(R.id.btnShowGroupCountries);
            btnAddGroupCountry = (Button) row.findViewById(R.id.btnAddGroupCountry);
            panelGroupContent = (LinearLayout) row.findViewById(R.id.panelTeamContent);

            panelGroupAccessWebpage = (LinearLayout) row.findViewById(R.id.panelGroupAccessWebpage);
            imgGroupAccessWebpageItemArrow = (ImageView) row.findViewById(R.id.imgGroupAccessWebpageItemArrow);
            listGroupAccessWebpage = (RecyclerView) row.findViewById(R.id.listGroupAccessWebpage);
            listGroupAccessWebpage.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));

            panelAddAccessWebpage = (LinearLayout) row.findViewById(R.id.panelAddAccessWebpage);
            txtGroupAccessWebPage = (EditText) row.findViewById(R.id.txtGroupAccessWebPage);
            btnAddAccessWebPage = (Button) row.findViewById(R.id.btnAddAccessWebPage);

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
            listTimeSlotHourEndTimeZone = (Spinner) row.findViewById(R.id.listTimeSlotHourEndTimeZone);
            btnAddTimeSlots = (Button) row.findViewById(R.id.btnAddTimeSlots);
            labelTimeSlotPreview = (TextView) row.findViewById(R.id.labelTimeSlotPreview);

            panelGroupLanguages = (LinearLayout) row.findViewById(R.id.panelGroupLanguages);
            imgGroupLanguagesItemArrow = (ImageView) row.findViewById(R.id.imgGroupLanguagesItemArrow);
            listGroupLanguages = (RecyclerView) row.findViewById(R.id.listGroupLanguages);
            listGroupLanguages.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
            panelAddLanguages = (LinearLayout) row.findViewById(R.id.panelAddLanguages);
            txtGroupLanguagesSearch = (AutoCompleteTextView) row.findViewById(R.id.txtGroupLanguagesSearch);
            btnShowGroupLanguages = (ImageView) row.findViewById(R.id.btnShowGroupLanguages);
            btnAddGroupLanguage = (Button) row.findViewById(R.id.btnAddGroupLanguage);
            btnDeleteGroup = (Button) row.findViewById(R.id.btnDeleteGroup);
        }
    }

    /**
     * Joins member names with commas and appends "(Pending)" to each member whose isPending flag
     * is 1, then colors every marker. For member X (pending) and member Y the text is
     * "X(Pending),Y", with a span from index 1 to 10.
     */
    public Spannable getGroupMembersStr(PageTeam pageTeam) {
        String members = "";

        // Debug log of the member count under the tag @ChannelGroupAgents. It does not affect the
        // result.
        Log.d("@ChannelGroupAgents", "Agents Size:" + pageTeam.getTeamMemberList().size());

        for (TeamMember agent : pageTeam.getTeamMemberList()) {
            members += agent.getName() + (agent.getIsPending() == 1 ? "(Pending)" : "") + ",";
        }

        // Removes the final comma. It is skipped when there are no members, which would otherwise
        // call substring(0, -1) and throw.
        if (!members.equals("")) {
            members = members.substring(0, members.length() - 1);
        }

        Spannable spanText = new SpannableString(members);

        // Highlight every "(Pending)" marker
        for (int index = -1; (index = members.indexOf("(Pending)", index + 1)) != -1; ) {
            // 9 is the length of "(Pending)", so the exclusive span end falls just after the
            // closing parenthesis. Searching again from index + 1 finds each later marker, and a
            // name that itself contains "(Pending)" would be colored too.
            int lastPsi = index + 9;
            Log.d("@ChannelGroupAgents", "Posi:" + index + "#" + members.substring(index, lastPsi));
            // Each match gets its own ForegroundColorSpan with the same fixed hex color. A single
            // span instance cannot be attached at several ranges of one Spannable.
            spanText.setSpan(new ForegroundColorSpan(Color.parseColor("#e65880")), index, lastPsi, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return spanText;
    }

    /**
     * Joins location names with commas and no spaces, then trims the trailing comma: "A" and "B"
     * give "A,B". An empty list returns "" early, before the trim could call substring(0, -1).
     */
    public String getGroupCountries(PageTeam pageTeam) {
        StringBuilder countries = new StringBuilder();
        for (TeamLocation location : pageTeam.getTeamLocationList()) {
            countries.append(location.getLocation() + ",");
        }

        if (countries.length() == 0) {
            return "";
        }

        return countries.toString().substring(0, countries.toString().length() - 1);
    }

    /**
     * Writes one "URL : " line per page. Every line ends in a newline, including the last, so two
     * pages give two lines plus a trailing break, and an empty list gives "".
     */
    public String getGroupAccessWebPages(PageTeam pageTeam) {
        StringBuilder accessWebPages = new StringBuilder();
        for (TeamAccessWebPage webPage : pageTeam.getTeamAccessWebPageList()) {
            accessWebPages.append("URL : " + webPage.getUrl() + "\n");
        }

        return accessWebPages.toString();
    }

    /**
     * One line per slot: dayFrom, " - ", dayTo, two spaces, start hour with its period, " - ", end
     * hour with its period, one space, zone, newline. For the texts Mon, Fri, 9, AM, 5, PM and UTC
     * this gives "Mon - Fri  9AM - 5PM UTC".
     */
    public String getGroupTimeSlots(PageTeam pageTeam) {
        StringBuilder timeSlots = new StringBuilder();
        for (TeamTimeSlot timeSlot : pageTeam.getTeamTimeSlotList()) {
            timeSlots.append(timeSlot.getDayFrom() + " - " + timeSlot.getDayTo()
                    + "  " + timeSlot.getStartHour() + timeSlot.getStartAT() + " - " + timeSlot.getEndHour() + timeSlot.getEndAT()
                    + " " + timeSlot.getTimeZone() + "\n");
        }

        return timeSlots.toString();
    }

    /**
     * Same comma-join and trailing-comma trim as getGroupCountries, applied to language names. It
     * returns "" for a team with no languages.
     */
    public String getGroupLanguages(PageTeam pageTeam) {
        StringBuilder languages = new StringBuilder();
        for (TeamLanguage language : pageTeam.getTeamLanguageList()) {
            languages.append(language.getLanguage() + ",");
        }

        if (languages.length() == 0) {
            return "";
        }

        return languages.toString().substring(0, languages.toString().length() - 1);
    }

    /**
     * Uses the layout of getGroupTimeSlots but adds an "Ex :" prefix and puts two spaces before
     * the zone. getSelectedItem returns null for a spinner with no selection, so all seven
     * spinners need adapters and items before any of their listeners fires.
     */
    private void updateTimeSlotPreview(PageGroupRoutingListHolder holder) {
        holder.labelTimeSlotPreview.setText("Ex :" + holder.listTimeSlotStartDay.getSelectedItem().toString() + " - " + holder.listTimeSlotEndDay.getSelectedItem().toString()
                + "  " + holder.listTimeSlotStartHour.getSelectedItem().toString() + holder.listTimeSlotHourStartAT.getSelectedItem().toString() + " - " + holder.listTimeSlotEndHour.getSelectedItem().toString() + holder.listTimeSlotHourEndAT.getSelectedItem().toString()
                + "  " + holder.listTimeSlotHourEndTimeZone.getSelectedItem().toString());
    }
}
