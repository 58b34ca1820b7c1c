/*
 * Adapter that shows one card per channel team in a RecyclerView, each with its name, a coloured
 * initial badge, a service icon, a horizontal nested list of serving members and a capability
 * panel. The constructor supplies the context, logged-in user id, time-zone list and team list;
 * the row holder reads the context and user id when it builds each nested member adapter. The
 * public helpers join a team's languages, countries, web pages and time slots into display text,
 * and the time-slot text resolves each slot's zone through getTimeZone against the same time-zone
 * list.
 */
package io.garronex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.R;
import io.garronex.model.RapoChannelTeam;
import io.garronex.model.TeamAccessWebPage;
import io.garronex.model.TeamLanguage;
import io.garronex.model.TeamLocation;
import io.garronex.model.TeamTimeSlot;
import io.garronex.model.TimeZone;

import java.util.ArrayList;
import java.util.List;

public class RapoPageTeamsAdapter extends RecyclerView.Adapter<RapoPageTeamsAdapter.RapoPageTeamHolder> {

    private List<RapoChannelTeam> teamList = new ArrayList<>();

    private LayoutInflater inflater;

    private List<TimeZone> timeZones = new ArrayList<>();

    private Context context;

    private String loggedInUserId;

    @NonNull
    @Override
    public RapoPageTeamsAdapter.RapoPageTeamHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The RecyclerView attaches the row itself, so attachToRoot is false; passing the parent
        // still lets the layout's own layout params apply.
        View view = inflater.inflate(R.layout.rapo_page_team_list_item, parent, false);
        return new RapoPageTeamHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RapoPageTeamsAdapter.RapoPageTeamHolder holder, int position) {
        // Rows are recycled, so setData must reset every view it touches for the new team.
        holder.setData(teamList.get(position));
    }

    @Override
    public int getItemCount() {
        return teamList.size();
    }

    public RapoPageTeamsAdapter(Context context, String loggedInUserId, List<TimeZone> timeZones, List<RapoChannelTeam> teamList) {
        this.context = context;
        this.loggedInUserId = loggedInUserId;
        this.timeZones = timeZones;
        this.teamList = teamList;
        // The inflater is built once from the constructor's context and reused for every row that
        // is created.
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * An inner, non-static holder, so its methods can read the adapter's context and
     * loggedInUserId.
     */
    public class RapoPageTeamHolder extends RecyclerView.ViewHolder{

        private TextView labelTeamName;

        private TextView txtTeamInitLetter;

        private TextView labelServingMembers;

        private RecyclerView listTeamServingMembers;

        private LinearLayout panelTeamCapabilities;

        private TextView labelTeamServingCountries;

        private TextView labelTeamAccessibility;

        private TextView labelTeamTimeSlots;

        private TextView labelTeamLanguages;

        private ImageView imgTeamService;

        public void setData(RapoChannelTeam rapoChannelTeam) {

            labelTeamName.setText(rapoChannelTeam.getName());

            // Only strings of at least seven characters, the length of a "#RRGGBB" value, reach
            // parseColor; null or shorter codes leave the badge background as it is.
            if(rapoChannelTeam.getColorCode() != null && rapoChannelTeam.getColorCode().length() >= 7){
                // SRC mode replaces the background drawable's pixels with the team colour, so the
                // badge keeps its shape but shows a solid fill.
                txtTeamInitLetter.getBackground().setColorFilter(Color.parseColor(rapoChannelTeam.getColorCode()), PorterDuff.Mode.SRC);
            }



            // Service code 1 shows the chat icon, 2 the call icon and 3 the board icon; any other
            // code leaves whatever image the recycled row already had.
            if(rapoChannelTeam.getService() == 1){
                imgTeamService.setImageResource(R.drawable.ic_chat_service);
            } else if(rapoChannelTeam.getService() == 2){
                imgTeamService.setImageResource(R.drawable.ic_call_service);
            } else if(rapoChannelTeam.getService() == 3){
                imgTeamService.setImageResource(R.drawable.ic_board);
            }

            // For a team with four members this reads "SERVING MEMBERS(4)", with no space before
            // the bracket.
            labelServingMembers.setText("SERVING MEMBERS"+"("+rapoChannelTeam.getMemberList().size()+")");

            // A fresh nested adapter is made on every bind, and the logged-in user id is passed
            // down to it.
            RapoTeamServingMemberAdapter rapoTeamServingMemberAdapter = new RapoTeamServingMemberAdapter(context, loggedInUserId, rapoChannelTeam.getMemberList());
            listTeamServingMembers.setAdapter(rapoTeamServingMemberAdapter);






            // Board teams (service 3) hide the capability panel. Every other service sets it back
            // to VISIBLE, which a recycled row needs if it last held a board team, and fills it
            // from the team's own data strings.
            if(rapoChannelTeam.getService() != 3){

                panelTeamCapabilities.setVisibility(View.VISIBLE);

                labelTeamServingCountries.setText(rapoChannelTeam.getLocationsData());
                labelTeamAccessibility.setText(rapoChannelTeam.getWebsitesData());
                labelTeamLanguages.setText(rapoChannelTeam.getLanguagesData());
                labelTeamTimeSlots.setText(rapoChannelTeam.getTimeslotsData());

            } else {

                panelTeamCapabilities.setVisibility(View.GONE);

            }

        }

        public RapoPageTeamHolder(@NonNull View itemView) {

            super(itemView);

            labelTeamName = itemView.findViewById(R.id.labelTeamName);

            txtTeamInitLetter = itemView.findViewById(R.id.txtTrackInitLetter);

            labelServingMembers = itemView.findViewById(R.id.labelServingMembers);

            listTeamServingMembers = itemView.findViewById(R.id.listTeamServingMembers);

            // The layout manager is set once when the holder is created, so each later bind only
            // swaps the adapter.
            listTeamServingMembers.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));

            panelTeamCapabilities = itemView.findViewById(R.id.panelTeamCapabilities);

            labelTeamServingCountries = itemView.findViewById(R.id.labelTeamServingCountries);

            labelTeamAccessibility = itemView.findViewById(R.id.labelTeamAccessibility);

            labelTeamTimeSlots = itemView.findViewById(R.id.labelTeamTimeSlots);

            labelTeamLanguages = itemView.findViewById(R.id.labelTeamLanguages);

            imgTeamService = itemView.findViewById(R.id.imgTeamService);

        }
    }

    /**
     * Joins the language names with commas and then cuts off the final comma, so "English" and
     * "French" give "English,French"; an empty list gives "".
     */
    public String getTeamLanguages(RapoChannelTeam rapoChannelTeam){

        StringBuilder languages = new StringBuilder();

        for (TeamLanguage teamLanguage : rapoChannelTeam.getTeamLanguageList()) {
            languages.append(teamLanguage.getLanguage() + ",");
        }

        return languages.toString().length() > 0 ? languages.toString().substring(0, languages.toString().length()-1) : "";

    }

    public String getTeamCountries(RapoChannelTeam rapoChannelTeam){

        StringBuilder countries = new StringBuilder();

        for (TeamLocation teamLocation : rapoChannelTeam.getTeamLocationList()) {
            // A location of "*" is shown as "Any Country". The dropping of the trailing comma
            // below works the same way as for languages.
            countries.append((teamLocation.getLocation().equals("*") ? "Any Country" : teamLocation.getLocation()) + ",");
        }

        return countries.toString().length() > 0 ? countries.toString().substring(0, countries.toString().length()-1) : "";

    }

    /**
     * Each page goes on its own line and "*" becomes "Any WebPage"; every line, the last included,
     * ends in "\n" and nothing is trimmed.
     */
    public String getTeamAccessWebPages(RapoChannelTeam rapoChannelTeam){

        StringBuilder webPages = new StringBuilder();

        for (TeamAccessWebPage teamAccessWebPage : rapoChannelTeam.getTeamAccessWebPageList()) {
            webPages.append((teamAccessWebPage.getUrl().equals("*") ? "Any WebPage" : teamAccessWebPage.getUrl()) + "\n");
        }

        return webPages.toString();

    }

    public String getTeamTimeSlots(RapoChannelTeam rapoChannelTeam){

        StringBuilder teamTimeSlots = new StringBuilder();

        for (TeamTimeSlot teamTimeSlot : rapoChannelTeam.getTeamTimeSlotList()) {

            // getTimeZone returns an element of this same list or null; with no match, indexOf
            // gives -1 and the slot is skipped rather than shown.
            int timeZoneIndex = timeZones.indexOf(getTimeZone(teamTimeSlot.getTimeZone()));

            if(timeZoneIndex != -1){

                TimeZone timeZone = timeZones.get(timeZoneIndex);

                // A Sunday 12AM to Sunday 12AM GMT slot means round the clock
                if(teamTimeSlot.toString().equalsIgnoreCase("Sun12AMSun12AMGMT")){
                    teamTimeSlots.append("24/7\n");
                } else {
                    // With dayFrom "Mon", dayTo "Fri", 9 "AM", 5 "PM" and abbreviation "EST", this
                    // adds "Mon - Fri  9AM - 5PM EST", with two spaces after the day range.
                    teamTimeSlots.append(teamTimeSlot.getDayFrom() + " - "
                            + teamTimeSlot.getDayTo() + "  "
                            + teamTimeSlot.getStartHour()
                            + teamTimeSlot.getStartAT() + " - "
                            + teamTimeSlot.getEndHour()
                            + teamTimeSlot.getEndAT() + " "
                            + timeZone.getTimeZoneAbbr() + "\n");
                }

            }

        }

        return teamTimeSlots.toString();

    }

    /**
     * Matches either the display text or the zone id, ignoring case; the first matching list entry
     * wins, and null is returned when none matches.
     */
    public TimeZone getTimeZone(String timezone){
        for (TimeZone timeZone : timeZones) {

            if(timeZone.getTimeZoneText().equalsIgnoreCase(timezone) || timeZone.getTimeZone().equalsIgnoreCase(timezone)){
                return timeZone;
            }

        }

        return null;
    }
}
