/*
 * Lists chats as rows, each with a coloured logo, a title and a selection marker. Tapping a row
 * flips that chat's isSelect flag in the caller's list, redraws all rows, and then passes the chat
 * to the RapoChannelTeamCircleSelectListener. Tapping one chat does not clear the others, so
 * several can be selected at once.
 */
package io.garronex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.R;
import io.garronex.model.RapoChat;

import java.util.ArrayList;
import java.util.List;

public class RapoChannelTeamCircleListAdapter extends RecyclerView.Adapter<RapoChannelTeamCircleListAdapter.RapoChannelTeamCircleHolder> {

    private Context context;
    private LayoutInflater inflater;
    /**
     * The constructor replaces this empty list with the caller's list reference, so changes to
     * isSelect made here show up in the caller's models.
     */
    private List<RapoChat> circleList = new ArrayList<>();
    private RapoChannelTeamCircleSelectListener listener;


    public RapoChannelTeamCircleListAdapter(Context context, List<RapoChat> circleList, RapoChannelTeamCircleSelectListener listener) {
        this.context = context;
        this.circleList = circleList;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;

    }

    @NonNull
    @Override
    public RapoChannelTeamCircleHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View circleListItemView = inflater.inflate(R.layout.service_circle_list_item, parent, false);
        return new RapoChannelTeamCircleHolder(circleListItemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RapoChannelTeamCircleHolder holder, int position) {

        RapoChat rapoChat = this.circleList.get(position);
        holder.setData(rapoChat);

    }

    @Override
    public int getItemCount() {
        return this.circleList.size();
    }


    public interface RapoChannelTeamCircleSelectListener {
        public void onCircleClickHandler(RapoChat rapoChat);
    }

    public class RapoChannelTeamCircleHolder extends RecyclerView.ViewHolder {

        private ImageView imgCircleSelect;
        private RelativeLayout panelCircleLogo;
        private TextView labelCircleLogo;
        private TextView labelCircleTitle;

        public RapoChannelTeamCircleHolder(@NonNull View itemView) {
            super(itemView);

            imgCircleSelect = (ImageView) itemView.findViewById(R.id.imgCircleSelect);
            panelCircleLogo = (RelativeLayout) itemView.findViewById(R.id.panelCircleLogo);
            labelCircleLogo = (TextView) itemView.findViewById(R.id.labelCircleLogo);
            labelCircleTitle = (TextView) itemView.findViewById(R.id.labelCircleTitle);
        }

        public void setData(final RapoChat rapoChat) {

            // Only the value 1 shows the marker; 0 or any other value hides it.
            if (rapoChat.getIsSelect() == 1) {
                imgCircleSelect.setVisibility(View.VISIBLE);
            } else {
                imgCircleSelect.setVisibility(View.GONE);
            }

            // Codes shorter than seven characters, or null, are not parsed, so the logo background
            // keeps whatever colour filter it already had.
            if (rapoChat.getColorCode() != null && rapoChat.getColorCode().length() >= 7)
                labelCircleLogo.getBackground().setColorFilter(Color.parseColor(rapoChat.getColorCode()), PorterDuff.Mode.SRC);


            labelCircleTitle.setText(rapoChat.getTitle());

            // Only 0 becomes 1, and any other value becomes 0. The rows are redrawn before the
            // listener runs, so the marker already matches the new state when the listener is
            // told.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (rapoChat.getIsSelect() == 0)
                        rapoChat.setIsSelect(1);
                    else
                        rapoChat.setIsSelect(0);

                    notifyDataSetChanged();
                    listener.onCircleClickHandler(rapoChat);
                }
            });
        }
    }
}
