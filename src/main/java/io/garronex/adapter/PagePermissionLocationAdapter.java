/*
 * Edits the list of countries allowed to reach a page. A row with id -1 is the entry row, showing
 * a country spinner and an add button. Any other row is a saved location showing its country name,
 * plus a delete button when the list has more than two rows. The spinner writes the chosen country
 * straight into the entry row's model. Add copies that country into a new type-1 location and
 * passes it to the hosting ChannelPagePermissions activity, and deletions go to the same activity.
 * The context must therefore be that activity. The country list is built once in the constructor
 * from the platform's available locales.
 */
package io.garronex.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.garronex.ChannelPagePermissions;
import io.garronex.R;
import io.garronex.model.PagePermissionLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class PagePermissionLocationAdapter extends RecyclerView.Adapter<PagePermissionLocationAdapter.PagePermissionLocationHolder> {
	
	private Context mContext;
	/**
	 * Held by reference; adds and deletes go through the host activity, not through this list.
	 */
	private List<PagePermissionLocation> pagePermissionLocationList;
	private ArrayAdapter<String> countryAdapter;
	private Locale myLocale = Locale.getDefault();
	private int selLocale;
	/**
	 * The spinner position to select for the row being bound. It is a field, not a local, so it
	 * carries over between binds whenever the branches below leave it unset.
	 */
	private int selPos = 0;
	private Locale[] locales = Locale.getAvailableLocales();
	private List<String> countries = new ArrayList<>();
	
	public PagePermissionLocationAdapter(Context context, List<PagePermissionLocation> pagePermissionLocations) {
		mContext = context;
		pagePermissionLocationList = pagePermissionLocations;
		// Collects each distinct, non-blank, trimmed display-country name from the available
		// locales, in the device's default language.
		for (Locale locale : locales) {
			String country = locale.getDisplayCountry();
			if (country != null && country.trim().length() > 0 && !countries.contains(country.trim())) {
				countries.add(country.trim());
			}
		}
		// Sorts alphabetically ignoring case. The two fixed entries are then inserted at the
		// front, so after both inserts index 0 is "Select Country" and index 1 is "Any country".
		Collections.sort(countries, new Comparator<String>() {
			@Override
			public int compare(String s, String t1) {
				return s.compareToIgnoreCase(t1);
			}
		});
		countries.add(0, "Any country");
		countries.add(0, "Select Country");
	}
	
	@Override
	public PagePermissionLocationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater layoutInflater = LayoutInflater.from(mContext);
		View view = layoutInflater.inflate(R.layout.page_permission_location_item, parent, false);
		return new PagePermissionLocationHolder(view);
	}
	
	@Override
	public void onBindViewHolder(final PagePermissionLocationHolder holder, int index) {
		final PagePermissionLocation pagePermissionLocation = pagePermissionLocationList.get(index);
		// A new ArrayAdapter is created on every bind, backed by the same shared countries list.
		countryAdapter = new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_dropdown_item, countries);
		holder.listPagePermissionLocations.setAdapter(countryAdapter);
		
		// An id of -1 marks the entry row where a new country is chosen. Its spinner starts at the
		// "Select Country" placeholder.
		if (pagePermissionLocation.getId() == -1) {
			// Show spinner
			selPos = 0;
			holder.btnDeletePagePermissionLocation.setVisibility(View.GONE);
			holder.btnAddPagePermissionLocation.setVisibility(View.VISIBLE);
			holder.listPagePermissionLocations.setVisibility(View.VISIBLE);
			holder.txtCountryName.setVisibility(View.GONE);
		} else {
			// The stored country's index is looked up only when the device locale's own country is
			// in the list.
			if (countries.contains(myLocale.getDisplayCountry())) {
				selPos = countries.indexOf(pagePermissionLocation.getCountry());
			}
			// Delete is offered only while there are more than two rows, for example the entry row
			// plus two saved countries. With one saved country, it stays hidden.
			if (pagePermissionLocationList.size() > 2) {
				holder.btnDeletePagePermissionLocation.setVisibility(View.VISIBLE);
			} else {
				holder.btnDeletePagePermissionLocation.setVisibility(View.GONE);
			}
			holder.btnAddPagePermissionLocation.setVisibility(View.GONE);
			holder.listPagePermissionLocations.setVisibility(View.GONE);
			holder.txtCountryName.setVisibility(View.VISIBLE);
			String country = pagePermissionLocation.getCountry();
			// Both "Any where" and "Any country" are shown as the unrestricted label; the model
			// keeps its stored value.
			if (country.equals("Any where") || country.equals("Any country")) {
				country = "Any Country can access (No Restriction)";
			}
			holder.txtCountryName.setText(country);
		}
		Log.d("@PageLocation", pagePermissionLocation.getCountry() + "#" + pagePermissionLocation.getType() + "#" + selPos);
		// Each spinner change writes the chosen name, the placeholder included, into this row's
		// model. The add button later copies that value.
		holder.listPagePermissionLocations.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				String country = countries.get(pos);
				pagePermissionLocation.setCountry(country);
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			
			}
		});
		
		// The selection is set after the listener is attached, so the spinner may report this
		// position and write that country into the model.
		holder.listPagePermissionLocations.setSelection(selPos);
		holder.btnAddPagePermissionLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int pos = holder.listPagePermissionLocations.getSelectedItemPosition();
				// Position 0 is the "Select Country" placeholder, so add does nothing until a real
				// entry is chosen; "Any country" counts as a real entry.
				if (pos > 0) {
					Log.d("@PagePermission", "Selected :" + pagePermissionLocation.getCountry());
					PagePermissionLocation pagePermissionLocation1 = new PagePermissionLocation();
					pagePermissionLocation1.setType(1);
					pagePermissionLocation1.setChannelPageId(pagePermissionLocation.getChannelPageId());
					pagePermissionLocation1.setCountry(pagePermissionLocation.getCountry());
					// The cast requires the adapter's context to be a ChannelPagePermissions; with
					// any other context, a tap throws ClassCastException.
					ChannelPagePermissions pagePermissions = (ChannelPagePermissions) mContext;
					pagePermissions.addNewPageLocation(pagePermissionLocation1);
				}
			}
		});
		holder.btnDeletePagePermissionLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ChannelPagePermissions parent = (ChannelPagePermissions) mContext;
				parent.deletePageLocation(pagePermissionLocation);
			}
		});
		
		// The last row hides its separator; every other row shows it.
		if (index == pagePermissionLocationList.size() - 1) {
			holder.sepPagePermissionLocation.setVisibility(View.GONE);
		} else {
			holder.sepPagePermissionLocation.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public int getItemCount() {
		return pagePermissionLocationList == null ? 0 : pagePermissionLocationList.size();
	}
	
	class PagePermissionLocationHolder extends RecyclerView.ViewHolder {
		private TextView txtCountryName;
		private Spinner listPagePermissionLocations;
		private Button btnAddPagePermissionLocation;
		private ImageView btnDeletePagePermissionLocation;
		private View sepPagePermissionLocation;
		
		public PagePermissionLocationHolder(View itemView) {
			super(itemView);
			txtCountryName = (TextView) itemView.findViewById(R.id.txtCountryName);
			listPagePermissionLocations = (Spinner) itemView.findViewById(R.id.listPagePermissionLocations);
			btnAddPagePermissionLocation = (Button) itemView.findViewById(R.id.btnAddPagePermissionLocation);
			btnDeletePagePermissionLocation = (ImageView) itemView.findViewById(R.id.btnDeletePagePermissionLocation);
			sepPagePermissionLocation = itemView.findViewById(R.id.sepPagePermissionLocation);
		}
	}
}
