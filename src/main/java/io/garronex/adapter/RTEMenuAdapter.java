/*
 * Builds the button row of a rich text editor toolbar and forwards each tap to the hosting
 * ChannelChatConversation. The constructor creates menuSize items once, giving each its index as
 * id plus a fixed icon and a tag string picked by that index. Binding draws the icon, highlights
 * buttons whose state is 1 and shows a color swatch for the text and background color buttons.
 * Only bold, italic and underline keep an on or off state, flipped on tap before the item is
 * passed to rteAction. The items are shared and mutable, so state and color set on them show up on
 * the next bind.
 */
package io.garronex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.ChannelChatConversation;
import io.garronex.R;
import io.garronex.model.RTEMenuItem;

import java.util.ArrayList;
import java.util.List;

public class RTEMenuAdapter extends RecyclerView.Adapter<RTEMenuAdapter.RTEMenuHolder> {

    // Variable declarations
    private Context mContext;
    private LayoutInflater inflater;
    /**
     * One item per toolbar button, built once in the constructor; the items also carry the state
     * and color that later binds read.
     */
    private List<RTEMenuItem> rteMenuItemList = new ArrayList<>();
    /**
     * Button count; it sizes both the built list and getItemCount, so the two agree.
     */
    private int menuSize;

    // Constructor
    public RTEMenuAdapter(Context mContext, int menuSize) {
        this.mContext = mContext;
        this.menuSize = menuSize;
        this.inflater = LayoutInflater.from(this.mContext);

        // Initialize menu items
        for(int i = 0; i < menuSize; i++) {
            RTEMenuItem rteMenuItem = new RTEMenuItem();
            rteMenuItem.setId(i);

            if(i == 0) {
                rteMenuItem.setIconResourceId(R.drawable.ic_undo_black);
                rteMenuItem.setTag("undo");
            }
            else if(i == 1) {
                rteMenuItem.setIconResourceId(R.drawable.ic_redo_black);
                rteMenuItem.setTag("redo");
            }
            else if(i == 2) {
                rteMenuItem.setIconResourceId(R.drawable.ic_format_clear_black);
                rteMenuItem.setTag("clear");
            }
            else if(i == 3) {
                rteMenuItem.setIconResourceId(R.drawable.ic_format_bold_black);
                rteMenuItem.setTag("bold");
            }
            else if(i == 4) {
                rteMenuItem.setIconResourceId(R.drawable.ic_format_italic_black);
                rteMenuItem.setTag("italic");
            }
            else if(i == 5) {
                rteMenuItem.setIconResourceId(R.drawable.ic_format_underlined_black);
                rteMenuItem.setTag("underline");
            }
            else if(i == 6) {
                rteMenuItem.setIconResourceId(R.drawable.ic_format_superscript);
                rteMenuItem.setTag("super_script");
            }
            else if(i == 7) {
                rteMenuItem.setIconResourceId(R.drawable.ic_format_subscript);
                rteMenuItem.setTag("sub_script");
            }
            else if(i == 8) {
                rteMenuItem.setIconResourceId(R.drawable.ic_format_color_text_black);
                rteMenuItem.setTag("text_color");
            }
            else if(i == 9) {
                rteMenuItem.setIconResourceId(R.drawable.ic_format_color_fill_black);
                rteMenuItem.setTag("bg_color");
            }
            else if(i == 10) {
                rteMenuItem.setIconResourceId(R.drawable.ic_format_h1);
                rteMenuItem.setTag("h1");
            }
            else if(i == 11) {
                rteMenuItem.setIconResourceId(R.drawable.ic_format_h2);
                rteMenuItem.setTag("h2");
            }
            else if(i == 12) {
                rteMenuItem.setIconResourceId(R.drawable.ic_format_h3);
                rteMenuItem.setTag("h3");
            }
            else if(i == 13) {
                rteMenuItem.setIconResourceId(R.drawable.ic_format_h4);
                rteMenuItem.setTag("h4");
            }
            else if(i == 14) {
                rteMenuItem.setIconResourceId(R.drawable.ic_format_h5);
                rteMenuItem.setTag("h5");
            }
            else if(i == 15) {
                rteMenuItem.setIconResourceId(R.drawable.ic_format_h6);
                rteMenuItem.setTag("h6");
            }
            else if(i == 16) {
                rteMenuItem.setIconResourceId(R.drawable.ic_format_list_bulleted_black);
                rteMenuItem.setTag("list_bullets");
            }
            else if(i == 17) {
                rteMenuItem.setIconResourceId(R.drawable.ic_format_list_numbered_black);
                rteMenuItem.setTag("list_numbers");
            }
            else if(i == 18) {
                rteMenuItem.setIconResourceId(R.drawable.ic_format_align_left_black);
                rteMenuItem.setTag("align_left");
            }
            else if(i == 19) {
                rteMenuItem.setIconResourceId(R.drawable.ic_format_align_center_black);
                rteMenuItem.setTag("align_center");
            }
            else if(i == 20) {
                rteMenuItem.setIconResourceId(R.drawable.ic_format_align_right_black);
                rteMenuItem.setTag("align_right");
            }
            else if(i == 21) {
                rteMenuItem.setIconResourceId(R.drawable.ic_format_quote_black);
                rteMenuItem.setTag("quotes");
            }
            else if(i == 22) {
                rteMenuItem.setIconResourceId(R.drawable.ic_format_indent_increase_black);
                rteMenuItem.setTag("indent_increase");
            }
            else if(i == 23) {
                rteMenuItem.setIconResourceId(R.drawable.ic_format_indent_decrease_black);
                rteMenuItem.setTag("indent_decrease");
            }
            else if(i == 24) {
                rteMenuItem.setIconResourceId(R.drawable.ic_insert_link_black);
                rteMenuItem.setTag("link");
            }

            rteMenuItemList.add(rteMenuItem);
        }
    }

    @Override
    public RTEMenuHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.rte_item, parent, false);
        return new RTEMenuHolder(view);
    }

    @Override
    public void onBindViewHolder(RTEMenuHolder holder, int position) {
        // Get rte menu item
        final RTEMenuItem rteMenuItem = rteMenuItemList.get(position);

        // Assign values
        holder.imgRteItem.setImageResource(rteMenuItem.getIconResourceId());

        // State 1 marks an active toggle drawn on white, and any other value gets translucent
        // white. Setting both cases on every bind keeps a recycled holder from carrying another
        // button's highlight.
        if(rteMenuItem.getState() == 1)
            holder.item.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_white));
        else
            holder.item.setBackgroundColor(ContextCompat.getColor(mContext, R.color.clr_trans_white));

        // Check if W/B color icon required
        if(rteMenuItem.getTag().equals("text_color")) {
            // The text color button always shows a swatch; a stored color of 0 counts as unset and
            // is drawn as dark black instead.
            if(rteMenuItem.getColor() != 0)
                holder.labelColor.setBackgroundColor(rteMenuItem.getColor());
            else
                holder.labelColor.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_dark_black));

            holder.labelColor.setVisibility(View.VISIBLE);
        }
        else if(rteMenuItem.getTag().equals("bg_color")) {
            // The background color swatch appears only once a nonzero color is stored, so an unset
            // fill shows no swatch.
            if(rteMenuItem.getColor() != 0) {
                holder.labelColor.setBackgroundColor(rteMenuItem.getColor());
                holder.labelColor.setVisibility(View.VISIBLE);
            }
            else {
                holder.labelColor.setVisibility(View.GONE);
            }
        }
        else {
            // All other buttons hide the swatch, needed because a holder may last have shown a
            // color button.
            holder.labelColor.setVisibility(View.GONE);
        }

        // Click action
        holder.item.setOnClickListener(new View.OnClickListener() {
            // mContext must be a ChannelChatConversation; every tap, toggle or not, ends in a call
            // to its rteAction with this item.
            @Override
            public void onClick(View v) {
                // Check if state is required
                if(rteMenuItem.getTag().equals("bold") || rteMenuItem.getTag().equals("italic")
                        || rteMenuItem.getTag().equals("underline")) {
                    // Toggle buttons flip state before rteAction runs, so the receiver sees the
                    // new value. Example: bold at state 0 becomes 1, turns white and is forwarded
                    // with state 1; a second tap returns it to 0 and translucent white. The
                    // background is set here directly rather than through a rebind. Other tags
                    // pass through with their state untouched.
                    if(rteMenuItem.getState() == 1) {
                        rteMenuItem.setState(0);

                        // Reset background drawable
                        holder.item.setBackgroundColor(ContextCompat.getColor(mContext, R.color.clr_trans_white));
                    }
                    else {
                        rteMenuItem.setState(1);

                        // Reset background drawable
                        holder.item.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_white));
                    }
                }

                ((ChannelChatConversation) mContext).rteAction(rteMenuItem);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Returns menuSize instead of the list size; both match because the constructor adds
        // exactly menuSize items.
        return menuSize;
    }

    public class RTEMenuHolder extends RecyclerView.ViewHolder {

        // Variable declarations
        private View item, labelColor;
        private ImageView imgRteItem;

        public RTEMenuHolder(View itemView) {
            super(itemView);

            // The whole row is both the tap target and the highlighted surface; labelColor is the
            // swatch view that the color buttons use.
            item = itemView;
            imgRteItem = (ImageView) itemView.findViewById(R.id.imgRteItem);
            labelColor = itemView.findViewById(R.id.labelColor);
        }
    }
}
