/*
 * Shows selectable pages in a list, each row with a selection mark, either a logo or two-letter
 * initials on a colored background, the title and a visibility icon. Tapping a row flips the
 * page's isSelect between 0 and 1 on the model object itself, redraws every row and then tells the
 * listener. Selection state therefore lives in the page objects passed in, and
 * getRapoChannelTeamSelPageList reads it back by scanning for isSelect equal to 1.
 */
package io.garronex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.R;
import io.garronex.custom.FoldedPageView;
import io.garronex.model.RapoChannelPage;
import io.garronex.util.Helper;

import java.util.ArrayList;
import java.util.List;

public class RapoChannelTeamPageListAdapter extends RecyclerView.Adapter<RapoChannelTeamPageListAdapter.RapoChannelTeamPageHolder> {
    private List<RapoChannelPage> rapoChannelTeamPageList = new ArrayList<>();
    private RapoChannelTeamPageSelectListener listener;
    private LayoutInflater inflater;
    private Context context;

    public RapoChannelTeamPageListAdapter(Context context, List<RapoChannelPage> rapoChannelTeamPageList, RapoChannelTeamPageSelectListener listener) {
        this.context = context;
        // Only a reference is kept, so taps write isSelect straight into the caller's page
        // objects.
        this.rapoChannelTeamPageList = rapoChannelTeamPageList;
        this.inflater = LayoutInflater.from(this.context);
        this.listener = listener;
    }

    @NonNull
    @Override
    public RapoChannelTeamPageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = this.inflater.inflate(R.layout.service_page_list_item, parent, false);
        return new RapoChannelTeamPageHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RapoChannelTeamPageHolder viewHolder, int position) {
        RapoChannelPage rapoChannelPage = this.rapoChannelTeamPageList.get(position);
        viewHolder.setData(rapoChannelPage);
    }

    @Override
    public int getItemCount() {
        return this.rapoChannelTeamPageList.size();
    }

    /**
     * Returns a new list of the pages whose isSelect is 1, in list order; it is empty when none
     * are selected, and any value other than 1 counts as not selected.
     */
    public List<RapoChannelPage> getRapoChannelTeamSelPageList() {
        List<RapoChannelPage> rapoChannelTeamSelPageList = new ArrayList<>();
        for (RapoChannelPage rapoChannelPage : this.rapoChannelTeamPageList) {
            if (rapoChannelPage.getIsSelect() == 1)
                rapoChannelTeamSelPageList.add(rapoChannelPage);
        }
        return rapoChannelTeamSelPageList;
    }

    public class RapoChannelTeamPageHolder extends RecyclerView.ViewHolder {
        private ImageView imgPageSelect, imgPageVisibility;
        private RelativeLayout panelPageLogo;
        private FoldedPageView imgPageLogo;
        private TextView txtPageInit, labelPageTitle;

        public RapoChannelTeamPageHolder(View itemView) {
            super(itemView);
            this.imgPageSelect = itemView.findViewById(R.id.imgPageSelect);
            this.panelPageLogo = itemView.findViewById(R.id.panelPageLogo);
            this.imgPageLogo = itemView.findViewById(R.id.imgPageLogo);
            this.txtPageInit = itemView.findViewById(R.id.txtPageInit);
            this.labelPageTitle = itemView.findViewById(R.id.labelPageTitle);
            this.imgPageVisibility = itemView.findViewById(R.id.imgPageVisibility);
        }

        /**
         * Each branch sets its views both ways, so a recycled holder keeps no state from the page
         * it showed before.
         */
        public void setData(RapoChannelPage rapoChannelPage) {
            if (rapoChannelPage.getIsSelect() == 1)
                imgPageSelect.setVisibility(View.VISIBLE);
            else
                imgPageSelect.setVisibility(View.GONE);
            // A logo counts only when it is non-null and wider than zero; otherwise the icon is
            // cleared and the title's first two characters are shown over a background color.
            if (rapoChannelPage.getLogo() != null && rapoChannelPage.getLogo().getWidth() > 0) {
                imgPageLogo.setPageIcon(rapoChannelPage.getLogo());
                txtPageInit.setVisibility(View.GONE);
            } else {
                imgPageLogo.setPageIcon(null);
                // Only codes of at least 7 characters, such as "#1A2B3C", reach Color.parseColor.
                // Shorter or null codes give the view's default red.
                if (rapoChannelPage.getColorCode() != null && rapoChannelPage.getColorCode().length() >= 7)
                    imgPageLogo.setBackgroundColor(Color.parseColor(rapoChannelPage.getColorCode()));
                else
                    imgPageLogo.setBackgroundColor(Color.parseColor("#CC0000"));
                txtPageInit.setText(Helper.getFirstTwoChars(rapoChannelPage.getTitle()));
                txtPageInit.setVisibility(View.VISIBLE);
            }
            labelPageTitle.setText(rapoChannelPage.getTitle());
            // Any status other than 2 shows the hide icon, and status 2 removes the icon.
            if (rapoChannelPage.getPageStatus() != 2) {
                imgPageVisibility.setImageResource(R.drawable.ic_visibility_hide);
                imgPageVisibility.setVisibility(View.VISIBLE);
            } else
                imgPageVisibility.setVisibility(View.GONE);
            // The click listener is replaced on every bind and captures the page bound this time.
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any isSelect other than 0 becomes 0, so 0 becomes 1 and 1 becomes 0.
                    if (rapoChannelPage.getIsSelect() == 0)
                        rapoChannelPage.setIsSelect(1);
                    else
                        rapoChannelPage.setIsSelect(0);
                    // The whole list is redrawn, not one row, and the listener runs after the
                    // toggle, so it already sees the new isSelect.
                    notifyDataSetChanged();
                    listener.onPageClickHandler(rapoChannelPage);
                }
            });
        }
    }

    /**
     * Called on each row tap with the page whose isSelect has just been toggled.
     */
    public interface RapoChannelTeamPageSelectListener {
        void onPageClickHandler(RapoChannelPage rapoChannelPage);
    }
}
