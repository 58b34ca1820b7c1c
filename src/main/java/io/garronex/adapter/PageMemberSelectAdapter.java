/*
 * Shows a selectable list of channel team members. Each row has an avatar or a two-character
 * initials badge, the member's name, a role icon and label, and a check mark. Selection is stored
 * on the model objects themselves: tapping a row flips the member's isChecked flag between 1 and 0
 * and swaps the check icon in place. getSelectedMemberList later walks the same list and collects
 * every member whose flag is 1. The constructor keeps the caller's list reference, so flags set
 * here are visible to whoever passed the list in.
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

import androidx.recyclerview.widget.RecyclerView;

import io.garronex.R;
import io.garronex.model.RapoChannelTeamMember;
import io.garronex.util.Helper;

import java.util.ArrayList;
import java.util.List;

public class PageMemberSelectAdapter extends RecyclerView.Adapter<PageMemberSelectAdapter.PageMemberSelectHolder> {
	private Context mContext;
	private LayoutInflater inflater;
	/**
	 * The empty list is replaced by the constructor argument, so the adapter reads and changes the
	 * caller's list directly.
	 */
	private List<RapoChannelTeamMember> teamMemberList = new ArrayList<>();
	/**
	 * Fallback badge colours, loaded once from the colors array resource as strings for
	 * Color.parseColor and picked by row position.
	 */
	private String[] colors;
	
	public PageMemberSelectAdapter(Context context, List<RapoChannelTeamMember> teamMemberList) {
		mContext = context;
		this.teamMemberList = teamMemberList;
		inflater = LayoutInflater.from(context);
		colors = context.getResources().getStringArray(R.array.colors);
	}
	
	@Override
	public PageMemberSelectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = inflater.inflate(R.layout.page_member_select_item, parent, false);
		return new PageMemberSelectHolder(view);
	}
	
	@Override
	public void onBindViewHolder(final PageMemberSelectHolder pageMemberSelectHolder, int index) {
		final RapoChannelTeamMember teamMember = teamMemberList.get(index);
		// A logo at least 2 pixels wide becomes the avatar; a missing or 1-pixel-wide bitmap falls
		// back to the initials badge. Both visibilities are set on every bind because a recycled
		// holder keeps whatever the previous row left.
		if (teamMember.getLogo() != null && teamMember.getLogo().getWidth() > 1) {
			pageMemberSelectHolder.imgGroupMember.setVisibility(View.VISIBLE);
			pageMemberSelectHolder.txtGroupMemberInit.setVisibility(View.GONE);
			pageMemberSelectHolder.imgGroupMember.setImageBitmap(teamMember.getLogo());
		} else {
			pageMemberSelectHolder.txtGroupMemberInit.setVisibility(View.VISIBLE);
			pageMemberSelectHolder.imgGroupMember.setVisibility(View.GONE);
			pageMemberSelectHolder.txtGroupMemberInit.setText(Helper.getFirstTwoChars(teamMember.getName()));
			// Wraps the position into the palette so rows past its end reuse colours. For example,
			// with 8 colours row 10 gets colors[2]. The changed index is used only for the colour
			// lookup below.
			if (index >= colors.length) {
				index = index % colors.length;
			}
			// A non-empty colour code on the member takes priority over the palette. SRC mode
			// replaces the badge background's pixels with that colour.
			if (teamMember.getColorCode() != null && !teamMember.getColorCode().equals("")) {
				pageMemberSelectHolder.txtGroupMemberInit.getBackground().setColorFilter(Color.parseColor(teamMember.getColorCode()), PorterDuff.Mode.SRC);
			} else {
				pageMemberSelectHolder.txtGroupMemberInit.getBackground().setColorFilter(Color.parseColor(colors[index]), PorterDuff.Mode.SRC);
			}
		}
		
		pageMemberSelectHolder.txtMemberName.setText(teamMember.getName());
		// Role codes 0, 1 and 2 map to Owner, Member and Admin. Any other value leaves the icon
		// and label as the recycled holder had them.
		if (teamMember.getRole() == 0) {
			pageMemberSelectHolder.imgMemberRole.setImageResource(R.drawable.ic_owner);
			pageMemberSelectHolder.labelMemberRole.setText("Owner");
		} else if (teamMember.getRole() == 1) {
			pageMemberSelectHolder.imgMemberRole.setImageResource(R.drawable.ic_agent);
			pageMemberSelectHolder.labelMemberRole.setText("Member");
		} else if (teamMember.getRole() == 2) {
			pageMemberSelectHolder.imgMemberRole.setImageResource(R.drawable.ic_admin);
			pageMemberSelectHolder.labelMemberRole.setText("Admin");
		}
		
		// The check icon is reapplied from the model on every bind, so a recycled row shows this
		// member's state and not the previous row's.
		if (teamMember.getIsChecked() == 1) {
			pageMemberSelectHolder.imgSelectedMember.setImageResource(R.drawable.ic_ok);
		} else {
			pageMemberSelectHolder.imgSelectedMember.setImageResource(R.drawable.ic_ok_gray);
		}
		
		pageMemberSelectHolder.memberRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Works on the teamMember captured in this bind. It toggles the model flag and the
				// icon directly without notifying the adapter.
				if (teamMember.getIsChecked() == 1) {
					teamMember.setIsChecked(0);
					pageMemberSelectHolder.imgSelectedMember.setImageResource(R.drawable.ic_ok_gray);
				} else {
					teamMember.setIsChecked(1);
					pageMemberSelectHolder.imgSelectedMember.setImageResource(R.drawable.ic_ok);
				}
			}
		});
		
	}
	
	/**
	 * Builds a new list of the members whose flag is 1, in display order. The result is empty when
	 * none are checked.
	 */
	public List<RapoChannelTeamMember> getSelectedMemberList() {
		List<RapoChannelTeamMember> selectedTeamMemList = new ArrayList<>();
		for (RapoChannelTeamMember teamMember : teamMemberList) {
			if (teamMember.getIsChecked() == 1) {
				selectedTeamMemList.add(teamMember);
			}
		}
		return selectedTeamMemList;
	}
	
	@Override
	public int getItemCount() {
		return teamMemberList.size();
	}
	
	/**
	 * Looks up the row's views once per holder, so binding does not repeat the findViewById calls.
	 */
	public class PageMemberSelectHolder extends RecyclerView.ViewHolder {
		private LinearLayout memberRow;
		private ImageView imgGroupMember;
		private TextView txtGroupMemberInit;
		private ImageView imgSelectedMember;
		private TextView txtMemberName;
		private ImageView imgMemberRole;
		private TextView labelMemberRole;
		
		public PageMemberSelectHolder(View view) {
			super(view);
			memberRow = (LinearLayout) view.findViewById(R.id.memberRow);
			imgGroupMember = (ImageView) view.findViewById(R.id.imgGroupMember);
			txtGroupMemberInit = (TextView) view.findViewById(R.id.txtGroupMemberInit);
			imgSelectedMember = (ImageView) view.findViewById(R.id.imgSelectedMember);
			txtMemberName = (TextView) view.findViewById(R.id.txtMemberName);
			imgMemberRole = (ImageView) view.findViewById(R.id.imgMemberRole);
			labelMemberRole = (TextView) view.findViewById(R.id.labelMemberRole);
		}
	}
}
