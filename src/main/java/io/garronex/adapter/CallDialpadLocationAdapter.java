/*
 * Lists Location entries by country name, each with a remove button that deletes the entry
 * straight from the caller's list and redraws the list. The constructor also builds a sorted,
 * de-duplicated list of country display names from every locale the runtime offers, with two
 * header entries placed in front.
 */
package io.garronex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.R;
import io.garronex.model.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class CallDialpadLocationAdapter extends RecyclerView.Adapter<CallDialpadLocationAdapter.CallDialpadLocationHolder> {

    private Context mContext;
    private ArrayAdapter<String> countryAdapter;
    private List<Location> locationList;
    private Locale myLocale = Locale.getDefault();
    /**
     * Declares two ints on one line: selPos starts at 0 and selLocale takes the default 0 of an
     * int field.
     */
    private int selLocale, selPos = 0;
    private Locale[] locales = Locale.getAvailableLocales();
    private List<String> countries = new ArrayList<String>();

    public CallDialpadLocationAdapter(Context context, List<Location> locationList) {
        mContext = context;
        this.locationList = locationList;

        // Trims each locale's display country, skips blank ones and adds a name only if it is not
        // already present. Many locales share a country, so duplicates are common.
        for (Locale l: locales) {
            String country = l.getDisplayCountry();
            if(country != null && country.trim().length() > 0){
                if(!countries.contains(country.trim())){
                    countries.add(country.trim());
                }
            }
        }
        // Sorts ignoring case, so "albania" and "Albania" order the same way.
        Collections.sort(countries, new Comparator<String>() {
            @Override
            public int compare(final String object1, final String object2) {
                return object1.compareToIgnoreCase(object2);
            }
        });
        // Both inserts go to index 0, so they end up in reverse order: "Select Country" at index 0
        // and "Any country" at index 1, ahead of the sorted names.
        countries.add(0,"Any country");
        countries.add(0,"Select Country");

    }

    class CallDialpadLocationHolder extends RecyclerView.ViewHolder {

        private TextView labelDialpadCountry;
        private ImageView btnRemoveDialpadCountry;
        private View sepDialpadCountry;

        public CallDialpadLocationHolder(@NonNull View itemView) {
            super(itemView);

            labelDialpadCountry = (TextView)  itemView.findViewById(R.id.labelDialpadCountry);
            btnRemoveDialpadCountry = (ImageView)  itemView.findViewById(R.id.btnRemoveDialpadCountry);
            sepDialpadCountry = (View) itemView.findViewById(R.id.sepDialpadCountry);
        }
    }

    @NonNull
    @Override
    public CallDialpadLocationHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialpad_country_item, parent,false);
        return new CallDialpadLocationHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CallDialpadLocationHolder holder, int position) {
        final Location location = locationList.get(position);

        holder.labelDialpadCountry.setText(location.getCountry());

        // Only the last row hides its separator line, so no divider is drawn below the final
        // country.
        if (position == locationList.size() - 1) {
            holder.sepDialpadCountry.setVisibility(View.GONE);
        } else {
            holder.sepDialpadCountry.setVisibility(View.VISIBLE);
        }

        holder.btnRemoveDialpadCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes by object equality rather than by position. notifyDataSetChanged then
                // rebinds every row, which also moves the hidden separator to the new last row.
                locationList.remove(location);
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        // Returns 0 for a null list, but onBindViewHolder is only reached when the count is
        // positive, so binding never sees a null list.
        return locationList == null ? 0 : locationList.size();
    }
}
