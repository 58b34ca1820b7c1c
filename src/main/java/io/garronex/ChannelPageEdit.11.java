package io.garronex;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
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
import androidx.core.content.ContextCompat;
import io.garronex.adapter.PageMemberListAdapter;
import io.garronex.adapter.TeamConditionsAdapter;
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
import java.util.regex.Pattern;

/**
 * Activity for editing channel page members. Its restriction dialog adds location, web page, time
 * slot and language conditions to a member's lists.
 */
public class ChannelPageEdit extends BaseAppCompatActivity {
    public Context mContext;
    private ArrayAdapter<String> restrictionsAdapter;
    /**
     * Spinner positions are meaningful. Position 0 is a placeholder that hides every panel, and
     * positions 1 to 4 each show one panel and its add button. Reordering entries means changing
     * the position checks in the type listener.
     */
    private String[] restrictionTypes = {"Select Condition Type", "Locations", "Access Web Pages", "Time Slots", "Languages"};
    /**
     * Position 0 is a placeholder that blocks every add button. The stored restriction type is
     * position minus one, so Include becomes 0 and Exclude becomes 1.
     */
    private String[] restrictions = {"Select Restriction", "Include", "Exclude"};
    private TeamConditionsAdapter restrictionTypesAdapter;
    private PageMemberListAdapter pageMemberListAdapter;
    
    /**
     * Backs the country search adapter directly, so entries should be loaded before the dialog
     * opens.
     */
    private List<TeamLocation> countries = new ArrayList<>();

    private List<TeamLanguage> languages = new ArrayList<>();

    /**
     * The time slot spinners get toArray snapshots of this list. Entries added after the dialog is
     * built will not appear in it.
     */
    private List<String> days = new ArrayList<>();

    /**
     * Start and end hour spinners copy this list by index. The defaults (7 for start, 4 for end)
     * assume the list is at least that long.
     */
    private List<String> hours = new ArrayList<>();

    /**
     * Start and end "AT" spinners default to index 0 and 1, so this list needs at least two
     * entries.
     */
    private List<String> hoursAt = new ArrayList<>();

    private List<TimeZone> timeZones = new ArrayList<>();

    /**
     * Preselected in the time zone spinner only when timeZones contains an equal entry. Otherwise
     * the first zone is used.
     */
    private TimeZone defaultTimeZone = new TimeZone();

    // Builds the dialog used to add a restriction (locations, web pages, time slots or languages) to a page member.
    public void addPageMemberRestrictions(final TeamMember pkgTeamMember) {
        // mContext and pageMemberListAdapter must be set before this runs. Inflation uses
        // mContext, and every successful add notifies the adapter. The view is inflated with no
        // parent because the AlertDialog becomes its container.
        final View dialogView = LayoutInflater.from(mContext).inflate(R.layout.page_member_restriction, null);
        ImageView btnClosePopup = (ImageView) dialogView.findViewById(R.id.btnClosePopup);

        Spinner listMemberRestrictionType = (Spinner) dialogView.findViewById(R.id.listMemberRestrictionType);
        // The type adapter is a field replaced on each call. It is told the current selection
        // through setSelPos at the end of the type listener.
        restrictionTypesAdapter = new TeamConditionsAdapter(mContext, R.layout.spinner_team_condition_item, Arrays.asList(restrictionTypes));
        listMemberRestrictionType.setAdapter(restrictionTypesAdapter);

        final LinearLayout panelAddPageMemberLocations = (LinearLayout) dialogView.findViewById(R.id.panelAddPageMemberLocations);
        final AutoCompleteTextView txtPageMemberCountrySearch = (AutoCompleteTextView) dialogView.findViewById(R.id.txtPageMemberCountrySearch);
        ImageView btnShowPageMemberCountries = (ImageView) dialogView.findViewById(R.id.btnShowPageMemberCountries);
        final LinearLayout panelMemberCondition = (LinearLayout) dialogView.findViewById(R.id.panelMemberCondition);
        
        final LinearLayout panelAddAccessWebpage = (LinearLayout) dialogView.findViewById(R.id.panelAddAccessWebpage);
        final EditText txtPageMemberAccessWebPage = dialogView.findViewById(R.id.txtPageMemberAccessWebPage);
        TextView labelWebpageURLExp1 = (TextView) dialogView.findViewById(R.id.labelWebpageURLExp1);
        TextView labelWebpageURLExp2 = (TextView) dialogView.findViewById(R.id.labelWebpageURLExp2);
        // FROM_HTML_MODE_LEGACY exists only from API 24. Older devices use the one-argument
        // fromHtml, which renders the same legacy way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            labelWebpageURLExp1.setText(Html.fromHtml(getString(R.string.labelWebpageURLExp1),Html.FROM_HTML_MODE_LEGACY));
            labelWebpageURLExp2.setText(Html.fromHtml(getString(R.string.labelWebpageURLExp2),Html.FROM_HTML_MODE_LEGACY));
        } else {
            labelWebpageURLExp1.setText(Html.fromHtml(getString(R.string.labelWebpageURLExp1)));
            labelWebpageURLExp2.setText(Html.fromHtml(getString(R.string.labelWebpageURLExp2)));
        }
        
        final RelativeLayout panelAddTimeSlots = (RelativeLayout) dialogView.findViewById(R.id.panelAddTimeSlots);
        final Spinner listTimeSlotStartDay = (Spinner) dialogView.findViewById(R.id.listTimeSlotStartDay);
        final Spinner listTimeSlotStartHour = (Spinner) dialogView.findViewById(R.id.listTimeSlotStartHour);
        final Spinner listTimeSlotHourStartAT = (Spinner) dialogView.findViewById(R.id.listTimeSlotHourStartAT);
        final Spinner listTimeSlotEndDay = (Spinner) dialogView.findViewById(R.id.listTimeSlotEndDay);
        final Spinner listTimeSlotEndHour = (Spinner) dialogView.findViewById(R.id.listTimeSlotEndHour);
        final Spinner listTimeSlotHourEndAT = (Spinner) dialogView.findViewById(R.id.listTimeSlotHourEndAT);
        final Spinner listTimeSlotHourEndTimeZone = (Spinner) dialogView.findViewById(R.id.listTimeSlotHourEndTimeZone);
        final TextView labelTimeSlotPreview = (TextView) dialogView.findViewById(R.id.labelTimeSlotPreview);
        
        final LinearLayout panelAddLanguages = (LinearLayout) dialogView.findViewById(R.id.panelAddLanguages);
        final AutoCompleteTextView txtPageMemberLanguagesSearch = (AutoCompleteTextView) dialogView.findViewById(R.id.txtPageMemberLanguagesSearch);
        ImageView btnShowPageMemberLanguages = (ImageView) dialogView.findViewById(R.id.btnShowPageMemberLanguages);

        final Spinner listMemberRestriction = (Spinner) dialogView.findViewById(R.id.listMemberRestriction);
        final Button btnAddPageMemberCountry = (Button) dialogView.findViewById(R.id.btnAddPageMemberCountry);
        final Button btnAddAccessWebPage = (Button) dialogView.findViewById(R.id.btnAddAccessWebPage);
        final Button btnAddTimeSlots = (Button) dialogView.findViewById(R.id.btnAddTimeSlots);
        final Button btnAddPageMemberLanguage = (Button) dialogView.findViewById(R.id.btnAddPageMemberLanguage);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
        dialogBuilder.setView(dialogView);
        final Dialog dialog = dialogBuilder.create();

        // Shares the restrictions array. The placeholder at index 0 is what the add handlers
        // reject.
        restrictionsAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_textview4, restrictions);
        listMemberRestriction.setAdapter(restrictionsAdapter);
        listMemberRestriction.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Colours the restriction spinner by choice: green for Include, red for Exclude,
                // neutral for the placeholder.
                if (position == 1) {
                    listMemberRestriction.setBackgroundResource(R.drawable.spinner_custom_green);
                } else if (position == 2) {
                    listMemberRestriction.setBackgroundResource(R.drawable.spinner_custom_red);
                } else {
                    listMemberRestriction.setBackgroundResource(R.drawable.spinner_custom5);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        listMemberRestrictionType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Exactly one panel and one add button are visible for positions 1 to 4.
                // panelMemberCondition, which holds the Include/Exclude choice, shows with any
                // real type. A new type must hide the other panels here and in the final else.
                if (position == 1) {
                    panelAddPageMemberLocations.setVisibility(View.VISIBLE);
                    panelAddAccessWebpage.setVisibility(View.GONE);
                    panelAddTimeSlots.setVisibility(View.GONE);
                    panelAddLanguages.setVisibility(View.GONE);
                    btnAddPageMemberCountry.setVisibility(View.VISIBLE);
                    btnAddAccessWebPage.setVisibility(View.GONE);
                    btnAddTimeSlots.setVisibility(View.GONE);
                    btnAddPageMemberLanguage.setVisibility(View.GONE);
                    panelMemberCondition.setVisibility(View.VISIBLE);
                } else if (position == 2) {
                    panelAddPageMemberLocations.setVisibility(View.GONE);
                    panelAddAccessWebpage.setVisibility(View.VISIBLE);
                    panelAddTimeSlots.setVisibility(View.GONE);
                    panelAddLanguages.setVisibility(View.GONE);
                    btnAddPageMemberCountry.setVisibility(View.GONE);
                    btnAddAccessWebPage.setVisibility(View.VISIBLE);
                    btnAddTimeSlots.setVisibility(View.GONE);
                    btnAddPageMemberLanguage.setVisibility(View.GONE);
                    panelMemberCondition.setVisibility(View.VISIBLE);
                } else if (position == 3) {
                    panelAddPageMemberLocations.setVisibility(View.GONE);
                    panelAddAccessWebpage.setVisibility(View.GONE);
                    panelAddTimeSlots.setVisibility(View.VISIBLE);
                    panelAddLanguages.setVisibility(View.GONE);
                    btnAddPageMemberCountry.setVisibility(View.GONE);
                    btnAddAccessWebPage.setVisibility(View.GONE);
                    btnAddTimeSlots.setVisibility(View.VISIBLE);
                    btnAddPageMemberLanguage.setVisibility(View.GONE);
                    panelMemberCondition.setVisibility(View.VISIBLE);
                } else if (position == 4) {
                    panelAddPageMemberLocations.setVisibility(View.GONE);
                    panelAddAccessWebpage.setVisibility(View.GONE);
                    panelAddTimeSlots.setVisibility(View.GONE);
                    panelAddLanguages.setVisibility(View.VISIBLE);
                    btnAddPageMemberCountry.setVisibility(View.GONE);
                    btnAddAccessWebPage.setVisibility(View.GONE);
                    btnAddTimeSlots.setVisibility(View.GONE);
                    btnAddPageMemberLanguage.setVisibility(View.VISIBLE);
                    panelMemberCondition.setVisibility(View.VISIBLE);
                } else {
                    panelAddPageMemberLocations.setVisibility(View.GONE);
                    panelAddAccessWebpage.setVisibility(View.GONE);
                    panelAddTimeSlots.setVisibility(View.GONE);
                    panelAddLanguages.setVisibility(View.GONE);
                    btnAddPageMemberCountry.setVisibility(View.GONE);
                    btnAddAccessWebPage.setVisibility(View.GONE);
                    btnAddTimeSlots.setVisibility(View.GONE);
                    btnAddPageMemberLanguage.setVisibility(View.GONE);
                    panelMemberCondition.setVisibility(View.GONE);
                }
                // Keeps the adapter's highlight in step with the spinner. It runs for every
                // position, including the placeholder.
                restrictionTypesAdapter.setSelPos(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        /**
         * Countries
         */
        ArrayAdapter<TeamLocation> countriesAdapter = new ArrayAdapter<TeamLocation>(mContext, android.R.layout.simple_spinner_dropdown_item, countries);
        txtPageMemberCountrySearch.setAdapter(countriesAdapter);
        btnShowPageMemberCountries.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the full suggestion list on demand, without typing a threshold number of
                // characters first.
                txtPageMemberCountrySearch.showDropDown();
            }
        });
        txtPageMemberCountrySearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Choosing a suggestion replaces the text, which fires the watcher below, before
                // this listener runs. So after a pick the button ends enabled, whatever the
                // watcher decided.
                btnAddPageMemberCountry.setEnabled(true);
                btnAddPageMemberCountry.setBackgroundResource(R.drawable.bg_btn);
                btnAddPageMemberCountry.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
            }
        });
        txtPageMemberCountrySearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text always disables the add button.
                if (s.toString().length() == 0) {
                    btnAddPageMemberCountry.setEnabled(false);
                    btnAddPageMemberCountry.setBackgroundResource(R.drawable.bg_btn8);
                    btnAddPageMemberCountry.setTextColor(ContextCompat.getColor(mContext, R.color.light_gray));
                } else {
                    // The button is enabled only when indexOf finds the typed string in countries.
                    // Otherwise it stays disabled until a suggestion is picked.
                    if (countries.indexOf(s.toString()) != -1) {
                        btnAddPageMemberCountry.setEnabled(true);
                        btnAddPageMemberCountry.setBackgroundResource(R.drawable.bg_btn);
                        btnAddPageMemberCountry.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
                    } else {
                        btnAddPageMemberCountry.setEnabled(false);
                        btnAddPageMemberCountry.setBackgroundResource(R.drawable.bg_btn8);
                        btnAddPageMemberCountry.setTextColor(ContextCompat.getColor(mContext, R.color.light_gray));
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        /**
         * Access WebPage
         */
        txtPageMemberAccessWebPage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null) {
                    // matches() requires the whole text to be a web URL. A URL with leading or
                    // trailing text keeps the button disabled.
                    Pattern urlPattern = Patterns.WEB_URL;
                    if (urlPattern.matcher(s).matches()) {
                        btnAddAccessWebPage.setEnabled(true);
                        btnAddAccessWebPage.setBackgroundResource(R.drawable.bg_btn);
                        btnAddAccessWebPage.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
                    } else {
                        btnAddAccessWebPage.setEnabled(false);
                        btnAddAccessWebPage.setBackgroundResource(R.drawable.bg_btn8);
                        btnAddAccessWebPage.setTextColor(ContextCompat.getColor(mContext, R.color.light_gray));
                    }
                } else {
                    btnAddAccessWebPage.setEnabled(false);
                    btnAddAccessWebPage.setBackgroundResource(R.drawable.bg_btn6);
                    btnAddAccessWebPage.setTextColor(ContextCompat.getColor(mContext, R.color.light_gray));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        
        /*
        Time Slots
         */
        //Start Day
        ArrayAdapter<String> dayAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_text_item2, days.toArray(new String[days.size()]));
        listTimeSlotStartDay.setAdapter(dayAdapter);
        // These are default indices into days. The same lists feed both start and end spinners,
        // through separate snapshots.
        listTimeSlotStartDay.setSelection(1);
        
        listTimeSlotStartDay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Every time slot spinner refreshes the same preview from dialogView. A spinner
                // reports its initial selection on first layout, so the preview is filled without
                // an explicit call.
                updateTimeSlotPreview(dialogView);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //Start Hour
        ArrayAdapter<String> hoursAdapter = new ArrayAdapter<String>(mContext, R.layout.spinner_text_item2, hours.toArray(new String[hours.size()]));
        listTimeSlotStartHour.setAdapter(hoursAdapter);
        listTimeSlotStartHour.setSelection(7);

        listTimeSlotStartHour.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateTimeSlotPreview(dialogView);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        
        //Start Hour At
        ArrayAdapter<String> hoursAtAdapter = new ArrayAdapter<String>(mContext, R.layout.spinner_text_item2, hoursAt.toArray(new String[hoursAt.size()]));
        listTimeSlotHourStartAT.setAdapter(hoursAtAdapter);
        listTimeSlotHourStartAT.setSelection(0);

        listTimeSlotHourStartAT.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateTimeSlotPreview(dialogView);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //End Day
        ArrayAdapter<String> dayAdapter2 = new ArrayAdapter<>(mContext, R.layout.spinner_text_item2, days.toArray(new String[days.size()]));
        listTimeSlotEndDay.setAdapter(dayAdapter2);
        listTimeSlotEndDay.setSelection(5);

        listTimeSlotEndDay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateTimeSlotPreview(dialogView);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //End Hour
        ArrayAdapter<String> hoursAdapter2 = new ArrayAdapter<String>(mContext, R.layout.spinner_text_item2, hours.toArray(new String[hours.size()]));
        listTimeSlotEndHour.setAdapter(hoursAdapter2);
        listTimeSlotEndHour.setSelection(4);

        listTimeSlotEndHour.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateTimeSlotPreview(dialogView);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //End Hour At
        ArrayAdapter<String> hoursAtAdapter2 = new ArrayAdapter<String>(mContext, R.layout.spinner_text_item2, hoursAt.toArray(new String[hoursAt.size()]));
        listTimeSlotHourEndAT.setAdapter(hoursAtAdapter2);
        listTimeSlotHourEndAT.setSelection(1);

        listTimeSlotHourEndAT.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateTimeSlotPreview(dialogView);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //Time Zone
        ArrayAdapter<TimeZone> timeZonesAdapter = new ArrayAdapter<TimeZone>(mContext, R.layout.spinner_text_item2, timeZones);
        listTimeSlotHourEndTimeZone.setAdapter(timeZonesAdapter);
        // contains and indexOf use TimeZone equality, not identity.
        if (timeZones.contains(defaultTimeZone)) {
            listTimeSlotHourEndTimeZone.setSelection(timeZones.indexOf(defaultTimeZone));
        } else {
            // With no matching default, the first zone in the list is selected.
            listTimeSlotHourEndTimeZone.setSelection(0);
        }

        listTimeSlotHourEndTimeZone.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateTimeSlotPreview(dialogView);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        
        /*
        Page Member Languages
         */
        ArrayAdapter<TeamLanguage> languageAdapter = new ArrayAdapter<TeamLanguage>(mContext, android.R.layout.simple_spinner_dropdown_item, languages);
        txtPageMemberLanguagesSearch.setAdapter(languageAdapter);
        btnShowPageMemberLanguages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same on-demand dropdown as the country search.
                txtPageMemberLanguagesSearch.showDropDown();
            }
        });
        txtPageMemberLanguagesSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Runs after the text replacement from a picked suggestion, so a pick leaves the
                // button enabled.
                btnAddPageMemberLanguage.setEnabled(true);
                btnAddPageMemberLanguage.setBackgroundResource(R.drawable.bg_btn);
                btnAddPageMemberLanguage.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
            }
        });
        txtPageMemberLanguagesSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().length() == 0) {
                    btnAddPageMemberLanguage.setEnabled(false);
                    btnAddPageMemberLanguage.setBackgroundResource(R.drawable.bg_btn8);
                    btnAddPageMemberLanguage.setTextColor(ContextCompat.getColor(mContext, R.color.light_gray));
                } else {
                    // The button is enabled only when indexOf finds the typed string in languages.
                    if (languages.indexOf(s.toString()) != -1) {
                        btnAddPageMemberLanguage.setEnabled(true);
                        btnAddPageMemberLanguage.setBackgroundResource(R.drawable.bg_btn);
                        btnAddPageMemberLanguage.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
                    } else {
                        btnAddPageMemberLanguage.setEnabled(false);
                        btnAddPageMemberLanguage.setBackgroundResource(R.drawable.bg_btn8);
                        btnAddPageMemberLanguage.setTextColor(ContextCompat.getColor(mContext, R.color.light_gray));
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        /**
         * Add Page member Country Listener
         */
        btnAddPageMemberCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add buttons share this guard. Position 0 of the restriction spinner means no
                // Include/Exclude choice, and nothing is added.
                if (listMemberRestriction.getSelectedItemPosition() == 0) {
                    Toast.makeText(mContext, "Please select restriction type!!!", Toast.LENGTH_SHORT).show();
                } else {
                    TeamLocation newLocation = new TeamLocation();
                    // The id comes from Helper.getRandNum. Nothing here checks it against ids
                    // already in the member's lists.
                    newLocation.setId(Helper.getRandNum(9999, 999999));
                    newLocation.setLocation(txtPageMemberCountrySearch.getText().toString());
                    // Include is stored as 0 and Exclude as 1.
                    newLocation.setRestrictionType(listMemberRestriction.getSelectedItemPosition() - 1);

                    // contains goes through TeamLocation's equals, so what counts as a duplicate
                    // is decided there. On a duplicate the dialog stays open so the choice can be
                    // changed.
                    if (!pkgTeamMember.getLocationList().contains(newLocation)) {
                        pkgTeamMember.getLocationList().add(newLocation);
                        // The member's lists are edited in place, and the page member list is
                        // refreshed before the dialog closes.
                        pageMemberListAdapter.notifyDataSetChanged();
                        txtPageMemberCountrySearch.setText("");
                        dialog.dismiss();
                    } else {
                        Toast.makeText(mContext, "Location already exist", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        
        /*
        Add Access WebPage
         */
        btnAddAccessWebPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listMemberRestriction.getSelectedItemPosition() == 0) {
                    Toast.makeText(mContext, "Please select restriction type!!!", Toast.LENGTH_SHORT).show();
                } else {
                    TeamAccessWebPage newAccessWebPage = new TeamAccessWebPage();
                    newAccessWebPage.setId(Helper.getRandNum(9999, 999999));
                    // The URL is stored exactly as typed. The watcher has already required it to
                    // match WEB_URL for the button to be enabled.
                    newAccessWebPage.setUrl(txtPageMemberAccessWebPage.getText().toString());
                    newAccessWebPage.setRestrictionType(listMemberRestriction.getSelectedItemPosition() - 1);
                    
                    // Duplicate detection relies on TeamAccessWebPage equality. A match keeps the
                    // dialog open.
                    if (!pkgTeamMember.getWebPageList().contains(newAccessWebPage)) {
                        pkgTeamMember.getWebPageList().add(newAccessWebPage);
                        pageMemberListAdapter.notifyDataSetChanged();
                        txtPageMemberCountrySearch.setText("");
                        dialog.dismiss();
                    } else {
                        Toast.makeText(mContext, "WebPage already exist", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        
        /*
        Add Time Slots
         */
        btnAddTimeSlots.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listMemberRestriction.getSelectedItemPosition() == 0) {
                    Toast.makeText(mContext, "Please select restriction type!!!", Toast.LENGTH_SHORT).show();
                } else {
                    TeamTimeSlot newTimeSlot = new TeamTimeSlot();
                    // Every field is read from the spinners' current selections as text. The time
                    // zone is stored through its toString.
                    newTimeSlot.setId(Helper.getRandNum(9999, 999999));
                    newTimeSlot.setRestrictionType(listMemberRestriction.getSelectedItemPosition() - 1);
                    newTimeSlot.setDayFrom(listTimeSlotStartDay.getSelectedItem().toString());
                    newTimeSlot.setStartHour(listTimeSlotStartHour.getSelectedItem().toString());
                    newTimeSlot.setStartAT(listTimeSlotHourStartAT.getSelectedItem().toString());
                    newTimeSlot.setDayTo(listTimeSlotEndDay.getSelectedItem().toString());
                    newTimeSlot.setEndHour(listTimeSlotEndHour.getSelectedItem().toString());
                    newTimeSlot.setEndAT(listTimeSlotHourEndAT.getSelectedItem().toString());
                    newTimeSlot.setTimeZone(listTimeSlotHourEndTimeZone.getSelectedItem().toString());

                    // A slot is rejected when an equal TeamTimeSlot already exists. Otherwise it
                    // is added and the dialog closes.
                    if (!pkgTeamMember.getTimeSlotList().contains(newTimeSlot)) {
                        pkgTeamMember.getTimeSlotList().add(newTimeSlot);
                        pageMemberListAdapter.notifyDataSetChanged();
                        dialog.dismiss();
                    } else {
                        Toast.makeText(mContext, "Time Slot already exist!!!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        
        /*
        Add Page member Languages
         */
        btnAddPageMemberLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listMemberRestriction.getSelectedItemPosition() == 0) {
                    Toast.makeText(mContext, "Please select restriction type!!!", Toast.LENGTH_SHORT).show();
                } else {
                    TeamLanguage newLanguage = new TeamLanguage();
                    newLanguage.setId(Helper.getRandNum(9999, 999999));
                    // The language text is stored as typed or as chosen from the suggestions.
                    newLanguage.setLanguage(txtPageMemberLanguagesSearch.getText().toString());
                    newLanguage.setRestrictionType(listMemberRestriction.getSelectedItemPosition() - 1);
                    // Uses TeamLanguage equality for the duplicate check. A match keeps the dialog
                    // open with a toast.
                    if (!pkgTeamMember.getLanguageList().contains(newLanguage)) {
                        pkgTeamMember.getLanguageList().add(newLanguage);
                        pageMemberListAdapter.notifyDataSetChanged();
                        dialog.dismiss();
                    } else {
                        Toast.makeText(mContext, "Lanuage already exist", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        
        // The close listener is attached after show(). It is still in place before any tap,
        // because both statements run in the same main-thread pass.
        dialog.show();
        btnClosePopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing discards anything entered. Only the add buttons change the member's
                // lists.
                dialog.dismiss();
            }
        });
    }

}
