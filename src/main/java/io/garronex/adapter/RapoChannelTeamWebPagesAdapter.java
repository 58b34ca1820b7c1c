/*
 * Binds a team's access web page entries to RecyclerView rows, one row per entry in the list taken
 * from the team object. Each row shows the entry's URL, with "*" shown as "Any WebPage", an icon
 * for its restriction type, and a nested vertical list of its exclusions backed by a
 * RapoChannelTeamSubWebPagesAdapter. The delete button appears only while the team's web page
 * section is expanded (flag value 1). Clicking it passes the row's entry to the shared handler,
 * and the same handler is also handed to each nested adapter.
 */
package io.garronex.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.R;
import io.garronex.model.RapoChannelTeam;
import io.garronex.model.TeamAccessWebPage;

import java.util.ArrayList;
import java.util.List;

public class RapoChannelTeamWebPagesAdapter extends RecyclerView.Adapter<RapoChannelTeamWebPagesAdapter.RapoTeamAccessWebPageHolder>{

	private Context mContext;
	private LayoutInflater inflater;
	private List<TeamAccessWebPage> groupAccessWebPageList = new ArrayList<TeamAccessWebPage>();
	private RapoChannelTeam rapoChannelTeam;
	private RapoChannelServiceTeamListAdapter.RapoChannelTeamHandler handler;

	public RapoChannelTeamWebPagesAdapter(Context context, RapoChannelTeam rapoChannelTeam, RapoChannelServiceTeamListAdapter.RapoChannelTeamHandler handler){
		mContext = context;
		this.rapoChannelTeam = rapoChannelTeam;
		// The empty list created at declaration is replaced by whatever the team returns, so row
		// count and binding follow that list.
		this.groupAccessWebPageList = rapoChannelTeam.getTeamAccessWebPageList();
		inflater = LayoutInflater.from(context);
		this.handler = handler;
	}

	@Override
	public RapoTeamAccessWebPageHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {
		View view = inflater.inflate(R.layout.group_access_web_pages_list_item, parent, false);
		return new RapoTeamAccessWebPageHolder(view);
	}

	@Override
	public void onBindViewHolder(RapoTeamAccessWebPageHolder holder,
			int position) {
		final TeamAccessWebPage teamWebPage = groupAccessWebPageList.get(position);
		String labelText = (teamWebPage.getUrl().equals("*"))?"Any WebPage":teamWebPage.getUrl();
		holder.labelGroupAccessWebPage.setText(labelText);
		holder.labelGroupAccessWebPage.setTextColor(ContextCompat.getColor(mContext, R.color.primaryColorDark));
		if(rapoChannelTeam.getIsAccessWebPageExpand() == 1){
			// The lone unrestricted entry cannot be deleted. For example, one "*" entry with an
			// empty exclude list hides the button, while the same entry with one exclusion, or a
			// second entry in the list, shows it.
			if(groupAccessWebPageList.size() == 1 && teamWebPage.getUrl().equals("*") && teamWebPage.getExcludeList().size() == 0){
				holder.btnDeleteWebPage.setVisibility(View.GONE);	
			}else{
				holder.btnDeleteWebPage.setVisibility(View.VISIBLE);	
			}
		}else{
			holder.btnDeleteWebPage.setVisibility(View.GONE);
		}
		
		// Types 0 and 2 both get the green tick and type 1 gets the red cross. Any other value
		// sets no image, so the icon left from the holder's previous row stays.
		if(teamWebPage.getRestrictionType() == 0 || teamWebPage.getRestrictionType() == 2){
			holder.imgRestrictionType.setImageResource(R.drawable.ic_tick_green);
		}else if(teamWebPage.getRestrictionType() == 1){
			holder.imgRestrictionType.setImageResource(R.drawable.ic_close_red);
		}

		Log.d("@WebPageDebug", "##" + teamWebPage.getExcludeList().size());
		if(teamWebPage.getExcludeList().size() > 0){
			RapoChannelTeamSubWebPagesAdapter adapter  = new RapoChannelTeamSubWebPagesAdapter(mContext, rapoChannelTeam, teamWebPage.getExcludeList(), handler);
			holder.listWebPageExclude.setAdapter(adapter);
		}else{
			// Holders are reused, so the adapter is cleared explicitly. Otherwise a row without
			// exclusions would keep showing the exclusion list of the row it last displayed.
			holder.listWebPageExclude.setAdapter(null);
		}
		holder.btnDeleteWebPage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The listener captures this row's entry object rather than its position.
				handler.deleteTeamWebsite(teamWebPage);
			}
		});
	}

	@Override
	public int getItemCount() {
		return groupAccessWebPageList.size();
	}
	
	public class RapoTeamAccessWebPageHolder extends RecyclerView.ViewHolder {

		private TextView labelGroupAccessWebPage;
		private ImageView btnDeleteWebPage;
		private ImageView imgRestrictionType;
		private RecyclerView listWebPageExclude;

		public RapoTeamAccessWebPageHolder(View itemView) {
			super(itemView);
			labelGroupAccessWebPage = itemView.findViewById(R.id.labelGroupAccessWebPage);
			btnDeleteWebPage = itemView.findViewById(R.id.btnDeleteWebPage);
			imgRestrictionType = itemView.findViewById(R.id.imgRestrictionType);
			listWebPageExclude = itemView.findViewById(R.id.listWebPageExclude);
			// The layout manager is set once per holder, so binding only has to swap the nested
			// list's adapter.
			listWebPageExclude.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
		}
	}

}
