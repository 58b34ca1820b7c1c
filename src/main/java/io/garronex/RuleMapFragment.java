/*
 * Supplies a fragment that only inflates the channel_rule_map layout and returns it, with no data
 * binding or saved state. getInstance attaches an empty argument bundle, and onCreateView stores
 * the host activity's base context in a field before inflating.
 */
package io.garronex;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class RuleMapFragment extends Fragment {
    private Context mContext;

    public static RuleMapFragment getInstance() {
        Bundle args = new Bundle();

        RuleMapFragment fragment = new RuleMapFragment();

        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity().getBaseContext();

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.channel_rule_map, container, false);

        return view;
    }
}
