/*
 * Lists channel forms, one row each. Each row shows a badge with the first two characters of the
 * form title, tinted with a color picked from the colors resource array by row position, plus the
 * full title. Row backgrounds alternate between bg_agent_row on even rows and white on odd rows.
 */
package io.garronex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.R;
import io.garronex.model.ChannelForm;
import io.garronex.util.Helper;

import java.util.List;

public class ChannelFormListAdapter extends RecyclerView.Adapter<ChannelFormListAdapter.ChannelFormHolder> {
    private Context mContext;
    private List<ChannelForm> channelFormList;
    private String[] colors;

    public ChannelFormListAdapter(Context mContext, List<ChannelForm> channelFormList) {
        this.mContext = mContext;
        this.channelFormList = channelFormList;
        // Loaded once per adapter. Each entry is later passed to Color.parseColor, so every entry
        // must be a color string it accepts, such as "#RRGGBB".
        colors = mContext.getResources().getStringArray(R.array.colors);
    }

    class ChannelFormHolder extends RecyclerView.ViewHolder {
        View row;
        TextView initFormIcon;
        TextView labelFormTitle;

        public ChannelFormHolder(View itemView) {
            super(itemView);
            row = itemView;
            initFormIcon = itemView.findViewById(R.id.txtFormsInitLetter);
            labelFormTitle = itemView.findViewById(R.id.txtFormTitle);

        }
    }


    @Override
    public ChannelFormHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(mContext)
                .inflate(R.layout.channel_forms_list_item, parent, false);
        return new ChannelFormHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ChannelFormHolder holder, final int position) {
        final ChannelForm itemData = channelFormList.get(position);

        int LOOP_COUNT = colors.length;
        // The color index cycles through the array: with 8 colors, position 10 uses index 2. The
        // array must not be empty, because the modulo divides by its length.
        int colorIndex = (position < LOOP_COUNT) ? position : position % LOOP_COUNT;

        // Form initials on a color cycled by position
        holder.initFormIcon.setText(Helper.getFirstTwoChars(itemData.getFormTitle()));
        // SRC_IN paints the badge's background drawable in the chosen color while keeping the
        // drawable's shape.
        holder.initFormIcon.getBackground().setColorFilter(Color.parseColor(colors[colorIndex]), PorterDuff.Mode.SRC_IN);

        // Set form title
        holder.labelFormTitle.setText(itemData.getFormTitle());

        // Row color
        if(position % 2 == 0){
            // Bg-color
            holder.row.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_agent_row));
        }else{
            holder.row.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.white));
        }

        // Events
        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

    }


    @Override
    public int getItemCount() {
        return channelFormList == null ? 0 : channelFormList.size();
    }

}
