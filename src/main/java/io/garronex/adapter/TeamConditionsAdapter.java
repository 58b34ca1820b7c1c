/*
 * Fills a spinner with condition labels, drawing the same custom row for the closed spinner and
 * for its drop-down. Each row gets a fixed icon chosen by its position. A row is highlighted when
 * its position equals the index set through setSelPos.
 */
package io.garronex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import io.garronex.R;

import java.util.ArrayList;
import java.util.List;

public class TeamConditionsAdapter extends ArrayAdapter<String> {
    private LayoutInflater inflater;
    private Context mContext;
    private List<String> conditions = new ArrayList<>();
    /**
     * Index of the row to highlight; -1 matches no position, so nothing is highlighted until
     * setSelPos is called.
     */
    private int selPos = -1;

    public TeamConditionsAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull List<String> objects) {
        super(context, resource, objects);
        mContext = context;
        conditions = objects;
        inflater = LayoutInflater.from(mContext);
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    /**
     * Only stores the index; rows already drawn keep their old background until the spinner asks
     * for them again.
     */
    public void setSelPos(int selPos){
        this.selPos = selPos;
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {

        // A new row is inflated on every call and convertView is never reused, so no state carries
        // over between rows.
        View row = inflater.inflate(R.layout.spinner_team_condition_item, parent, false);

        ImageView conditionImg = row.findViewById(R.id.imgCondition);
        TextView conditionText = row.findViewById(R.id.labelCondition);

        // Icons follow list order for the first five positions; from position 5 on, the row keeps
        // whatever image the layout declares.
        if(position == 0){
            conditionImg.setImageResource(R.drawable.ic_condition);
        }else if(position == 1){
            conditionImg.setImageResource(R.drawable.ic_place);
        }else if(position == 2){
            conditionImg.setImageResource(R.drawable.ic_link);
        }else if(position == 3){
            conditionImg.setImageResource(R.drawable.ic_time_select);
        }else if(position == 4){
            conditionImg.setImageResource(R.drawable.ic_language);
        }

        // Both branches set the background, so each row's colour depends only on selPos.
        if(position == selPos){
            row.setBackgroundColor(ContextCompat.getColor(mContext,R.color.popup_menu_bg));
        }else{
            row.setBackgroundColor(Color.WHITE);
        }

        conditionText.setText(conditions.get(position));

        return row;
    }

}
