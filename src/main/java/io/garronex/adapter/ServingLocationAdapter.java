/*
 * Fills a list view with one row per serving location: the address, and under it one inflated
 * sub-row per serving hour. getView reuses a row that the list view passes back when it has one.
 * It stores the location as the tag of the row's menu icon, so the location can be read back from
 * that view. It then clears and rebuilds the hours block on every call.
 */
package io.garronex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.garronex.R;
import io.garronex.model.ServingHour;
import io.garronex.model.ServingLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * Serving Locations adapter
 * listing each location with its serving hours
 */
public class ServingLocationAdapter extends BaseAdapter{

    private Context mContext;
    private ArrayList<ServingLocation> servingLocations;

    public ServingLocationAdapter(Context context, ArrayList<ServingLocation> servingLocation) {
        mContext = context;
        servingLocations = servingLocation;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so the list view asks for no items.
        return servingLocations == null ? 0 : servingLocations.size();
    }

    @Override
    public Object getItem(int i) {
        return servingLocations.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids do not tell locations apart.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        // Inflate only when the list view has no recycled row to hand back; a recycled row is
        // refilled below.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater)
                    mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.serving_location_list_item, viewGroup, false);
        }

        ServingLocation servingLocation = servingLocations.get(i);

        TextView labelServLocAdrs = view.findViewById(R.id.labelServLocAdrs);
        ImageView btnPopEditServLoc = view.findViewById(R.id.menuServLoc);
        // The tag is set on every bind, so a recycled icon always carries the location it now
        // shows.
        btnPopEditServLoc.setTag(servingLocation);
        //handle hours
        LinearLayout listServLocHours = view.findViewById(R.id.listServLocHours);
        List<ServingHour> servingHours = servingLocation.getServingHours();

        labelServLocAdrs.setText(servingLocation.getAddr());

        if(listServLocHours != null) {
            // A recycled row may still hold the previous location's hour views, so they are
            // cleared before this location's hours, if any, are added.
            if (listServLocHours.getChildCount() > 0) {
                listServLocHours.removeAllViews();
            }
        }

        // A location with no hour list ends up with an empty hours block, since the block was
        // cleared above.
        if(servingHours != null){
            for(ServingHour servingHour : servingHours){

                LayoutInflater servHourInflater = LayoutInflater.from(mContext);
                View servHourView = servHourInflater.inflate(R.layout.serving_location_hours_list_item, listServLocHours,false);
                TextView labelServiceDays = servHourView.findViewById(R.id.labelServDays);
                TextView labelServiceHours = servHourView.findViewById(R.id.labelServDayHours);
                // A comma-separated day list is shown as its first and last entries, e.g.
                // "Mon,Tue,Wed" becomes "Mon - Wed"; a single day is shown as given.
                if(servingHour.getDays().split(",").length > 1){
                    String[] days = servingHour.getDays().split(",");
                    labelServiceDays.setText(days[0]+" - "+days[(days.length-1)]);
                }else{
                    labelServiceDays.setText(servingHour.getDays());
                }
                labelServiceHours.setText(servingHour.getHours());
                listServLocHours.addView(servHourView);
            }


        }


        return view;
    }
}
