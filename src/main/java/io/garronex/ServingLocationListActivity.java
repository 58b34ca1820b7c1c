/*
 * Lists the serving locations of one business and opens ServingLocationActivity to add or edit
 * one. The business id and key come from the starting intent's extras and are forwarded unchanged
 * with each editor launch. The list is held in a field that is restored from and written back to
 * the saved instance state, and onResume rebuilds the adapter over it when one exists.
 * showServLocActions takes a view whose tag holds a ServingLocation and offers edit and delete
 * through a popup menu.
 */
package io.garronex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.garronex.adapter.ServingLocationAdapter;
import io.garronex.dao.RapoDBHelper;
import io.garronex.model.ServingLocation;

import java.util.ArrayList;

public class ServingLocationListActivity extends AppCompatActivity {

    private ListView servLocListView;
    private ArrayList<ServingLocation> servingLocations;
    private ServingLocationAdapter servingLocationAdapter;

    private Context mContext;
    /**
     * -1 remains only when the intent has no extras; if extras exist without "bid", getLong
     * returns 0 and replaces it.
     */
    private long businessId = -1L;
    private String businessSKey;

    private FloatingActionButton btnAddServLocation;
    private PopupMenu popupMenu;
    private RapoDBHelper dbHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);

        mContext = this;

        dbHelper = RapoDBHelper.getRapoDBInstance(mContext);

        setContentView(R.layout.serving_location_list_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.servLocListToolbar);
        setSupportActionBar(toolbar);
        setTitle("Serving Locations");
        // The action bar is non-null here because setSupportActionBar has just installed the
        // toolbar; its Up arrow reaches onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        // Extras are read on every creation, including when restored from saved state, so
        // businessId and businessSKey keep the values the activity was started with.
        if (extras != null) {
            businessId = extras.getLong("bid");
            businessSKey = extras.getString("bskey");
        }
        // On a first start there is no saved state, so servingLocations stays null when initUI
        // builds the adapter.
        if (savedInstanceState != null) {
            servingLocations = savedInstanceState.getParcelableArrayList("servLocs");
        }

        // Must follow setContentView, since initUI looks up views in the inflated layout.
        initUI();
    }

    private void initUI() {
        btnAddServLocation = (FloatingActionButton) findViewById(R.id.addServLocation);
        servLocListView = (ListView) findViewById(R.id.listServingLocations);
        servingLocationAdapter = new ServingLocationAdapter(mContext, servingLocations);
        servLocListView.setAdapter(servingLocationAdapter);

        btnAddServLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent servLocIntent = new Intent(mContext, ServingLocationActivity.class);

                // A new ServingLocation is sent so the editor gets the same three extras for
                // adding as for editing.
                ServingLocation servLoc = new ServingLocation();

                servLocIntent.putExtra("serv_location", servLoc);
                servLocIntent.putExtra("bid", businessId);
                servLocIntent.putExtra("bskey", businessSKey);
                startActivity(servLocIntent);
            }
        });
    }

    public void showServLocActions(View view) {

        // The tag must hold a ServingLocation; any other tag type makes this cast throw
        // ClassCastException.
        final ServingLocation actionObj = (ServingLocation) view.getTag();

        popupMenu = new PopupMenu(mContext, view);
        popupMenu.getMenuInflater().inflate(R.menu.menu_serv_loc, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                if(menuItem.getItemId() == R.id.menuServLocEdit) {
                    Intent servLocIntent = new Intent(mContext, ServingLocationActivity.class);
                    // Editing passes the tapped row's own object, together with the same business
                    // id and key as the add button.
                    servLocIntent.putExtra("serv_location", actionObj);
                    servLocIntent.putExtra("bid", businessId);
                    servLocIntent.putExtra("bskey", businessSKey);
                    startActivity(servLocIntent);
                } else if(menuItem.getItemId() == R.id.menuServLocDelete) {
                    Toast.makeText(mContext, "Need to delete!!!", Toast.LENGTH_SHORT).show();
                }
                // Returning false reports the menu click as not consumed.
                return false;
            }
        });
        popupMenu.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the same "servLocs" key that onCreate reads back after recreation.
        outState.putParcelableArrayList("servLocs", servingLocations);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter is rebuilt only when a list exists, leaving the one from initUI in place
        // otherwise.
        if(servingLocations != null) {
            servingLocationAdapter = new ServingLocationAdapter(mContext, servingLocations);
            servLocListView.setAdapter(servingLocationAdapter);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == android.R.id.home) {
            // Up acts like Back; the call to super still follows for every item.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
