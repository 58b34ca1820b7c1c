/*
 * Array adapter of strings whose item ids come from each string's index in the list given at
 * construction, declared as stable.
 */
package io.garronex.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.HashMap;
import java.util.List;

public class StringAdapter extends ArrayAdapter<String> {

    /**
     * A repeated string keeps its last index, so all its positions share one id.
     */
    HashMap<String, Integer> mStatusMap = new HashMap<>();

    public StringAdapter(Context context, int textViewResourceId, List<String> statuses) {
        super(context, textViewResourceId, statuses);
        for (int i = 0; i < statuses.size(); i++) {
            mStatusMap.put(statuses.get(i), i);
        }
    }

    @Override
    public long getItemId(int position) {
        String item = getItem(position);
        // The id is looked up by the string's value, not by its position.
        return mStatusMap.get(item);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
