/*
 * Filterable ArrayAdapter of time zones that shows each zone's text in a dropdown row. The Filter
 * matches the typed text against a full copy, tempItems, taken at construction. publishResults
 * then rewrites the adapter's own list through clear() and add(). getCount, getItem and getView
 * all read timeZoneList, which is that same rewritten list, so they follow the latest filter
 * result.
 */
package io.garronex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.garronex.R;
import io.garronex.model.TimeZone;

import java.util.ArrayList;
import java.util.List;

public class TimeZoneListArrayAdapter extends ArrayAdapter<TimeZone> {
    private Context context;
    private List<TimeZone> suggestions;
    private List<TimeZone> timeZoneList;
    private List<TimeZone> tempItems;
    int resource;
    int textViewResourceId;


    /**
     * ArrayAdapter keeps this list and changes it through clear() and add(), so timeZoneList
     * always holds what is currently shown.
     */
    public TimeZoneListArrayAdapter(@NonNull Context context, int resource, int textViewResourceId, @NonNull List<TimeZone> timeZones) {
        super(context, resource, textViewResourceId, timeZones);
        this.context = context;
        this.resource = resource;
        this.textViewResourceId = textViewResourceId;
        timeZoneList = timeZones;
        // Copy of the full list, kept because the adapter's own list is cleared while filtering
        tempItems = new ArrayList<TimeZone>(timeZoneList);
        suggestions = new ArrayList<TimeZone>();
    }

    @Override
    public int getCount() {
        return timeZoneList.size();
    }

    @Nullable
    @Override
    public TimeZone getItem(int position) {
        return timeZoneList.get(position);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Reuses a recycled row when one is given; if the layout has no lbl_name, the row is left
        // blank instead of failing.
        View view = convertView;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.autocomplete_item, parent, false);

        }
        TimeZone timeZone = timeZoneList.get(position);
        TextView nameLabel = view.findViewById( R.id.lbl_name );

        if ( nameLabel != null ) {
            nameLabel.setText( timeZone.getTimeZoneText());
        }
        return view;
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return nameFilter;
    }

    /**
     * One shared instance returned by getFilter, so every caller filters through the same object.
     */
    Filter nameFilter = new Filter() {
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            TimeZone timeZone = (TimeZone) resultValue;
            return timeZone.getTimeZoneText();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            String p = constraint.toString().toLowerCase();
            FilterResults filterResults = new FilterResults();
            if(p != null && p.length() > 0) {
                List<TimeZone> filterList = new ArrayList<>();
                for(TimeZone timeZone : tempItems) {
                    if(timeZone.getTimeZoneText().toLowerCase().contains(constraint.toString().toLowerCase())) {
                        filterList.add(timeZone);
                    }
                }

                filterResults.count = filterList.size();
                filterResults.values = filterList;
            }else {
                // An empty constraint returns the whole saved copy, which restores the full list.
                synchronized (this) {

                    filterResults.values = tempItems;
                    filterResults.count = tempItems.size();

                }
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            List<TimeZone> filteredList = (ArrayList<TimeZone>)results.values;


            // Only a non-empty result replaces the shown items; zero matches leave the previous
            // items on screen.
            if (results != null && results.count > 0) {
                clear();
                for (TimeZone timeZone : filteredList) {
                    add(timeZone);
                    notifyDataSetChanged();
                }
            }
        }
    };

}
