/*
 * RecyclerView adapter for time zone search results. Each row reads "text - abbreviation", with
 * the first case-insensitive match of the search text coloured. A tap passes the zone and the
 * constructor's type to the hosting ChannelPageEdit.
 */
package io.garronex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.garronex.ChannelPageEdit;
import io.garronex.R;
import io.garronex.model.TimeZone;

import java.util.ArrayList;
import java.util.List;

public class TimeZoneListAdapter extends RecyclerView.Adapter<TimeZoneListAdapter.TimeZoneHolder> {

    private List<TimeZone> timeZoneList = new ArrayList<>();
    private LayoutInflater inflater;
    private Context mContext;
    private String searchStr;
    private int type;

    public TimeZoneListAdapter(Context context, List<TimeZone> timeZoneList, String searchStr, int type) {
        mContext = context;
        this.timeZoneList = timeZoneList;
        this.searchStr = searchStr;
        this.type = type;
        inflater = LayoutInflater.from(context);
    }


    @Override
    public TimeZoneListAdapter.TimeZoneHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.timezone_list_item, parent, false);
        return new TimeZoneListAdapter.TimeZoneHolder(view);
    }

    @Override
    public void onBindViewHolder(TimeZoneListAdapter.TimeZoneHolder holder, final int position) {
        final TimeZone timeZone = timeZoneList.get(position);
        Spannable wordtoSpan = new SpannableString(timeZone.getTimeZoneText()+" - "+timeZone.getTimeZoneAbbr());


        // Highlight the part of the label that matches the search text
        int start=0;
        int end=0;
        // For the label "Eastern Time - EST" and the search "time", indexOf on the lower-cased
        // label gives start 8 and end 12, so "Time" is coloured. The match ignores case, but the
        // span covers the original characters.
        if(searchStr !=null && !searchStr.equals("")) {
            start = wordtoSpan.toString().toLowerCase().indexOf(searchStr.toLowerCase());
            end = start + searchStr.length();
        }

        // With no match, indexOf returns -1. Resetting both ends to 0 makes the span empty, so
        // nothing is coloured and setSpan never gets a negative start.
        if (start < 0)
        {
            start = 0;
            end = 0;
        }

        wordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#e65880")), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        holder.labelTimeZone.setText(wordtoSpan);

        // Hands the chosen zone and the unchanged type to the hosting screen; the context must be
        // a ChannelPageEdit.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ChannelPageEdit)mContext).updateTimeZone(timeZone, type);
            }
        });

    }

    @Override
    public int getItemCount() {
        return timeZoneList.size();
    }

    public class TimeZoneHolder extends RecyclerView.ViewHolder {

        private View row;
        private TextView labelTimeZone;

        public TimeZoneHolder(View row) {
            super(row);
            this.row = row;

            labelTimeZone = row.findViewById(R.id.labelTimeZone);

        }
    }
}
