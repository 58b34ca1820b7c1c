/*
 * Binds a list of DialpadDigit items into a grid, one cell per digit. Each cell shows the digit,
 * its title or a placeholder, a checkbox for whether the digit is checked, and an icon chosen by
 * the digit's action code. The adapter keeps the caller's list and changes its items directly:
 * ticking the checkbox writes isChecked back into the shared DialpadDigit. Tapping a cell does no
 * editing itself. It passes the digit and this adapter to the DialpadDigitHandler given at
 * construction, so the caller decides what an update means and when to refresh.
 */
package io.garronex.adapter;

import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.R;
import io.garronex.model.DialpadDigit;

import java.util.ArrayList;
import java.util.List;

public class CallDialpadDigitListAdapter extends RecyclerView.Adapter<CallDialpadDigitListAdapter.CallDialpadDigitHolder> {
    private Context mContext;
    private LayoutInflater inflater;
    private int pageRole;
    /**
     * The constructor replaces this empty list with the caller's list, so the items the checkbox
     * changes are the caller's own objects.
     */
    private List<DialpadDigit> dialpadDigitList = new ArrayList<DialpadDigit>();
    /**
     * The adapter's own instance, handed to the handler on every cell tap along with the tapped
     * digit.
     */
    private CallDialpadDigitListAdapter ref;
    private DialpadDigitHandler handler;

    public CallDialpadDigitListAdapter(Context context, int pageRole, List<DialpadDigit> dialpadDigitList, DialpadDigitHandler handler) {
        mContext = context;
        this.pageRole = pageRole;
        this.dialpadDigitList = dialpadDigitList;
        inflater = LayoutInflater.from(context);
        ref = this;

        this.handler = handler;
    }

    /**
     * Caches the cell's child views once per inflated cell. It also keeps the root view, because
     * binding changes the root's layout margins and background colour.
     */
    public class CallDialpadDigitHolder extends RecyclerView.ViewHolder {

        private View item;
        private CheckBox chkDialpadDigit;
        private ImageView btnEditDialpadDigit;
        private TextView labelDialpadDigit;
        private ImageView imgDigitAction;
        private TextView labelDialpadDigitInfo;

        public CallDialpadDigitHolder(@NonNull View itemView) {
            super(itemView);

            chkDialpadDigit = (CheckBox) itemView.findViewById(R.id.chkDialpadDigit);
            btnEditDialpadDigit = (ImageView)  itemView.findViewById(R.id.btnEditDialpadDigit);
            labelDialpadDigit = (TextView)  itemView.findViewById(R.id.labelDialpadDigit);
            imgDigitAction = (ImageView) itemView.findViewById(R.id.imgDigitAction);
            labelDialpadDigitInfo = (TextView)  itemView.findViewById(R.id.labelDialpadDigitInfo);

            item = itemView;
        }
    }

    @NonNull
    @Override
    public CallDialpadDigitHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.call_dialpad_digit, parent,false);
        return new CallDialpadDigitHolder(view);
    }

    /**
     * Each bind rewrites every piece of cell state: margins, label, title, checked look, action
     * icon and both click listeners. This matters because a recycled holder must not keep anything
     * from the digit it showed before.
     */
    @Override
    public void onBindViewHolder(@NonNull final CallDialpadDigitHolder holder, final int position) {

        final DialpadDigit dialpadDigit = dialpadDigitList.get(position);
        holder.labelDialpadDigit.setText(dialpadDigit.getDigit());

        // One dp converted to pixels for the current screen density. It is used as the thin gap
        // between grid cells.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, mContext.getResources().getDisplayMetrics());
        // The cast requires that the RecyclerView is laid out by a GridLayoutManager; with any
        // other layout manager it throws ClassCastException.
        GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams)holder.item.getLayoutParams();
        int current_pos = position + 1;
        // The one-based index modulo 3 marks the third column. Position 2 gives index 3 and mod 0,
        // so it gets margins on all four sides. Position 5 gives index 6 and gets no top margin.
        // Other cells get no right margin: position 0 gets left and top only, and position 9
        // (index 10) also gets a bottom margin.
        int mod = current_pos % 3;
        if(mod == 0 && position != 0) {
            Log.d("@DialDigit","Right :" + dialpadDigit.getDigit() + "$" + mod + "###" + current_pos);
            if (current_pos == 3) {
                params.setMargins(margin, margin, margin, margin);
            } else {
                params.setMargins(margin, 0, margin, margin);
            }
        } else {
            Log.d("@DialDigit","Left:" + dialpadDigit.getDigit() + "$" + mod + "###" + current_pos);
            if (current_pos >= 10) {
                params.setMargins(margin, margin, 0, margin);
            } else {
                params.setMargins(margin, margin, 0, 0);
            }
        }

        // A null or empty title shows the "ENTER TITLE" placeholder instead of a blank line.
        if (dialpadDigit.getDigitTitle() != null && (dialpadDigit.getDigitTitle() != null && !dialpadDigit.getDigitTitle().equals(""))) {
            holder.labelDialpadDigitInfo.setText(dialpadDigit.getDigitTitle());
        } else {
            holder.labelDialpadDigitInfo.setText("ENTER TITLE");
        }

        // isChecked is an int flag. Only 1 shows the action icon, the edit button and the white
        // background; any other value hides both views and uses the light grey background.
        if (dialpadDigit.getIsChecked() == 1) {
            holder.chkDialpadDigit.setChecked(true);
            holder.imgDigitAction.setVisibility(View.VISIBLE);
            holder.btnEditDialpadDigit.setVisibility(View.VISIBLE);
            holder.item.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_white));
        } else {
            holder.chkDialpadDigit.setChecked(false);
            holder.imgDigitAction.setVisibility(View.GONE);
            holder.btnEditDialpadDigit.setVisibility(View.GONE);
            holder.item.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_light_gray2));
        }

        // Action code 0 shows the home icon, 1 the back arrow and 2 the dialpad icon. Every other
        // value, including negative ones, falls through to the call icon.
        if (dialpadDigit.getAction() == 0) {
            holder.imgDigitAction.setImageResource(R.drawable.ic_home);
        } else if (dialpadDigit.getAction() == 1){
            holder.imgDigitAction.setImageResource(R.drawable.ic_arrow_back_black);
        }  else if (dialpadDigit.getAction() == 2){
            holder.imgDigitAction.setImageResource(R.drawable.ic_dialpad_item_black);
        } else {
            holder.imgDigitAction.setImageResource(R.drawable.ic_call_black);
        }

        // Reads the checkbox state after the click has toggled it. It stores the matching
        // isChecked value in the model and repeats the same look as the bind step, so the cell
        // looks right without a rebind.
        holder.chkDialpadDigit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.chkDialpadDigit.isChecked()) {
                    dialpadDigit.setIsChecked(1);
                    holder.item.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_white));
                    holder.btnEditDialpadDigit.setVisibility(View.VISIBLE);
                    holder.imgDigitAction.setVisibility(View.VISIBLE);

                } else {
                    dialpadDigit.setIsChecked(0);
                    holder.item.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_light_gray2));
                    holder.btnEditDialpadDigit.setVisibility(View.GONE);
                    holder.imgDigitAction.setVisibility(View.GONE);
                }
            }
        });

        holder.item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the captured digit object, not the position, so the handler gets the item
                // this cell was bound to at the time of the tap.
                handler.updateDialpadDigit(dialpadDigit, ref);
            }
        });

    }

    @Override
    public int getItemCount() {
        // Has no null check, so the list passed to the constructor must not be null.
        return dialpadDigitList.size();
    }

    /**
     * Callback for cell taps. It receives the tapped digit and the adapter that showed it.
     */
    public interface DialpadDigitHandler {
        void updateDialpadDigit(DialpadDigit dialpadDigit, CallDialpadDigitListAdapter ref);
    }
}
