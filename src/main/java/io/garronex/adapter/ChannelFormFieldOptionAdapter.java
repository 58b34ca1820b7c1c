/*
 * Backs an editable list of choices for a single choice form field of type 5 (checkbox), 6 (radio)
 * or 7 (dropdown), one row per option. Each row shows a label that swaps to an EditText for
 * renaming in place, plus add, delete and move up/down buttons. These buttons change the shared
 * option list in place and then redraw the whole list. Changed options get isEdited set to 1, and
 * deleted ones are moved into the field's delete list, so whoever owns the list and field can
 * persist them later. The context must be a RapoPageChatSettings, whose lastEditView tracks the
 * text box currently open for editing.
 */
package io.garronex.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.garronex.R;
import io.garronex.RapoPageChatSettings;
import io.garronex.dao.RapoChannelDAO;
import io.garronex.model.ChannelFormField;
import io.garronex.model.ChannelFormFieldOption;
import io.garronex.util.Helper;

import java.util.Collections;
import java.util.List;

/**
 * Each option carries two orders: changedSeqNo is renumbered on every add, delete or move. seqNo
 * is rewritten only while the field's getFbId() is null.
 */
public class ChannelFormFieldOptionAdapter extends RecyclerView.Adapter<ChannelFormFieldOptionAdapter.FormFieldOptionHolder> {
    private Context mContext;
    private List<ChannelFormFieldOption> fieldOptionList;
    /**
     * Copied from the field when the adapter is built and stamped onto every option created by the
     * add button, so new rows get the same view type as the others.
     */
    private int fieldOptionType;
    private ChannelFormField channelFormField;
    private RapoChannelDAO channelDAO;
    /**
     * The list and field are kept by reference, so every edit here shows up in the caller's
     * objects. channelFormField must be non-null because its type is read at once.
     */
    public ChannelFormFieldOptionAdapter(Context mContext, List<ChannelFormFieldOption> fieldOptionList, ChannelFormField channelFormField,RapoChannelDAO channelDAO) {
        this.mContext = mContext;
        this.fieldOptionList = fieldOptionList;
        this.fieldOptionType = channelFormField.getType();
        this.channelFormField = channelFormField;
        this.channelDAO = channelDAO;
        Log.d("@ChannelForm","Field ID:"+channelFormField.getId()+"##"+channelFormField.getChannelId());
    }

    /**
     * Views not present in a layout stay null: chkOption is looked up only for type 5 and
     * radioOption only for type 6. The other views are looked up for every type, so all three
     * layouts need those ids or binding fails with a NullPointerException.
     */
    class FormFieldOptionHolder extends RecyclerView.ViewHolder {

        CheckBox chkOption;
        TextView labelOption;
        EditText txtOption;
        ImageView btnEditOption, btnEditOptionClose; // Edit and Edit Close Button
        RadioButton radioOption;
        ImageView btnOptionAdd, btnOptionDelete, btnOptionSeqUp, btnOptionSeqDown;
        /**
         * Kept on the holder so the next bind can detach this watcher before it resets the text;
         * otherwise the old watcher would mark the previously bound option as edited.
         */
        TextWatcher optionWatcher;
        public FormFieldOptionHolder(View itemView, int viewType) {
            super(itemView);
            // 5 = checkbox, 6 = radio, 7 = dropdown
            if (viewType == 5) {
                chkOption = itemView.findViewById(R.id.checkboxOption);
            } else if (viewType == 6) {
                radioOption = itemView.findViewById(R.id.radioOption);
            }
            labelOption = itemView.findViewById(R.id.labelOption);
            txtOption = itemView.findViewById(R.id.txtOption);
            btnEditOption = itemView.findViewById(R.id.imgOptionEdit);
            btnEditOptionClose = itemView.findViewById(R.id.imgOptionEditClose);
            btnOptionAdd = itemView.findViewById(R.id.optionAdd);
            btnOptionDelete = itemView.findViewById(R.id.optionDelete);
            btnOptionSeqUp = itemView.findViewById(R.id.optionSeqUp);
            btnOptionSeqDown = itemView.findViewById(R.id.optionSeqDown);

        }
    }


    @Override
    public FormFieldOptionHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = null;
        Log.d("@FormOption", "TYPE:#"+viewType);
        // The view type comes from getItemViewType, which is the option's own type. Only 5, 6 and
        // 7 have a layout here.
        if (viewType == 5) {
            itemView = LayoutInflater.from(mContext)
                    .inflate(R.layout.channel_form_field_choice_checkbox_option, parent, false);

        } else if (viewType == 6) {
            itemView = LayoutInflater.from(mContext)
                    .inflate(R.layout.channel_form_field_choice_radio_option, parent, false);
        }else if (viewType == 7) {
            itemView = LayoutInflater.from(mContext)
                    .inflate(R.layout.channel_form_field_choice_dropdown_option, parent, false);
        }
        return new FormFieldOptionHolder(itemView,viewType);
    }

    @Override
    public void onBindViewHolder(final FormFieldOptionHolder holder, final int position) {
        // position is captured by every listener below. It stays correct only because each list
        // change ends in notifyDataSetChanged, which rebinds all rows with fresh positions.
        final ChannelFormFieldOption fieldOption = fieldOptionList.get(position);

        if (fieldOption != null) {
            holder.labelOption.setText(fieldOption.getTitle());

            // Text
            if (holder.optionWatcher != null) {
                // This must come before setText, or the text reset on a recycled row would reach
                // the old watcher and flag the wrong option as edited.
                holder.txtOption.removeTextChangedListener(holder.optionWatcher);
            }
            holder.txtOption.setText(fieldOption.getTitle());

            // Switches the row into edit mode by hiding the label and edit button and showing the
            // text box and close button.
            holder.btnEditOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Text Option
                    holder.txtOption.setText(holder.txtOption.getText().toString());
                    holder.txtOption.setVisibility(View.VISIBLE);

                    holder.labelOption.setVisibility(View.GONE);
                    // Option Edit Close
                    holder.btnEditOptionClose.setVisibility(View.VISIBLE);
                    // Option Edit
                    holder.btnEditOption.setVisibility(View.GONE);

                    // Focus is moved into the box so that leaving it later fires the focus
                    // listener below, which commits the text. The activity's lastEditView is
                    // pointed at this box.
                    holder.txtOption.requestFocus();

                    ((RapoPageChatSettings) mContext).lastEditView = holder.txtOption;

                }
            });

            // Commits the typed text as the option's title and returns the row to label mode. The
            // isEdited flag is not set here; the text watcher sets it while the user types.
            holder.btnEditOptionClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Close  Text Option
                    fieldOption.setTitle(holder.txtOption.getText().toString());

                    holder.labelOption.setText(holder.txtOption.getText().toString());
                    holder.txtOption.setVisibility(View.GONE);

                    holder.labelOption.setVisibility(View.VISIBLE);
                    // Option Edit Close
                    holder.btnEditOptionClose.setVisibility(View.GONE);
                    // Option Edit
                    holder.btnEditOption.setVisibility(View.VISIBLE);

                    ((RapoPageChatSettings) mContext).lastEditView = null;
                }
            });

            // Text Option Change Listener
            holder.optionWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                // For example, with title "Red", typing "Reds" sets isEdited to 1. Typing back to
                // "Red" leaves it at 1, because the flag is never reset here.
                @Override
                public void afterTextChanged(Editable s) {
                    // Mark the option as edited when the text differs from its title
                    if(s != null && !s.toString().equals(fieldOption.getTitle())) {
                        fieldOption.setIsEdited(1);
                    }
                }
            };
            // The watcher is attached only after setText, so the bind's own text reset does not
            // count as an edit.
            holder.txtOption.addTextChangedListener(holder.optionWatcher);

            // Text Option focus Change Listener
            holder.txtOption.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Losing focus commits the text exactly as the close button does. Tapping into
                    // another row's box therefore saves this one.
                    if (hasFocus == false) {

                        // Close  Text Option
                        fieldOption.setTitle(holder.txtOption.getText().toString());

                        holder.labelOption.setText(holder.txtOption.getText().toString());
                        holder.txtOption.setVisibility(View.GONE);

                        holder.labelOption.setVisibility(View.VISIBLE);
                        // Option Edit Close
                        holder.btnEditOptionClose.setVisibility(View.GONE);
                        // Option Edit
                        holder.btnEditOption.setVisibility(View.VISIBLE);

                        ((RapoPageChatSettings) mContext).lastEditView = null;
                    }
                }
            });

            // With one option left the delete button is hidden, so this row offers no way to
            // remove the last option.
            if(fieldOptionList.size() == 1){
                holder.btnOptionDelete.setVisibility(View.GONE);
            }else{
                holder.btnOptionDelete.setVisibility(View.VISIBLE);
            }

            // Sequence Buttons
            if(position == 0){
                // Up is hidden on the first row and down on the last row. As a result,
                // updateFormFieldOptionSequence gets a neighbour index inside the list when called
                // from these buttons.
                holder.btnOptionSeqUp.setVisibility(View.GONE);
            }else{
                holder.btnOptionSeqUp.setVisibility(View.VISIBLE);
            }

            if(position == (fieldOptionList.size() - 1)){
                holder.btnOptionSeqDown.setVisibility(View.GONE);
            }else{
                holder.btnOptionSeqDown.setVisibility(View.VISIBLE);
            }

            // Add
            holder.btnOptionAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The new option gets a random id from Helper.getRandNum. Its title is
                    // numbered from the size before insertion: with 3 options it becomes "Option -
                    // 4".
                    ChannelFormFieldOption tempFormFieldOption = new ChannelFormFieldOption();
                    tempFormFieldOption.setId(Helper.getRandNum(9999, 999999));
                    tempFormFieldOption.setChannelId(channelFormField.getChannelId());
                    tempFormFieldOption.setChannelFormId(channelFormField.getFormId());
                    tempFormFieldOption.setTitle("Option - "+(fieldOptionList.size()+1));
                    tempFormFieldOption.setType(fieldOptionType);
                    // The option is inserted at index position + 1, so its 1-based sequence is
                    // position + 2. For example, adding below the first row puts it at index 1
                    // with sequence 2.
                    tempFormFieldOption.setSeqNo(position + 2);
                    tempFormFieldOption.setChangedSeqNo(position + 2);
                    // Insert in list after current position list
                    fieldOptionList.add(position + 1,tempFormFieldOption);

                    Log.d("@FieldOption", (position + 2) + "##" +fieldOptionList.size());

                    // Update sequential items
                    if((position + 2) != fieldOptionList.size()) {
                        // Renumbers every option after the inserted one to index + 1. For example,
                        // inserting at index 1 in a list that becomes 4 long sets indexes 2 and 3
                        // to 3 and 4. The loop is skipped when the new option is last.
                        for (int i = (position + 2); i < fieldOptionList.size();) {
                            if(channelFormField.getFbId() == null) {
                            fieldOptionList.get(i).setSeqNo(i + 1);
                            Log.d("@FieldOption", (i) + " option seq updated to" + ((i) + 1) + "!!!");

                        }
                            fieldOptionList.get(i).setChangedSeqNo(i + 1);
                            fieldOptionList.get(i).setIsEdited(1);
                            Log.d("@FieldOption", (i) + " option chseq updated to" + ((i) + 1) + "!!!");
                            i++;
                        }
                    }

                    // A full refresh is needed because all later rows moved, and each listener
                    // holds a stale position until it is rebound.
                    notifyDataSetChanged();
                }
            });

            // Delete
            holder.btnOptionDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Keep removed options on the field
                    channelFormField.getDelFieldOptionList().add(fieldOption);
                    // The option is added to the field's delete list before it leaves this list,
                    // so it stays reachable after the row is gone.
                    fieldOptionList.remove(fieldOption);
                    // The items that followed the removed one shift down into its index. For
                    // example, deleting index 1 of 4 renumbers indexes 1 and 2 to 2 and 3. When
                    // the last item is removed nothing follows, so no renumbering is done.
                    if(position != fieldOptionList.size()){
                        for(int i = position; i < fieldOptionList.size();){
                            if(channelFormField.getFbId() == null) {
                                fieldOptionList.get(i).setSeqNo(i + 1);
                                Log.d("@FieldOption", (i) + " option seq updated to" + ((i) + 1) + "!!!");
                            }
                            fieldOptionList.get(i).setChangedSeqNo(i + 1);
                            fieldOptionList.get(i).setIsEdited(1);
                            Log.d("@FieldOption", (i) + " option useq updated to" + ((i) + 1) + "!!!");
                            i++;
                        }
                    }
                    notifyDataSetChanged();
                }
            });

            // Sequence Up
            holder.btnOptionSeqUp.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Uses the position captured at bind time. This is valid because each move
                    // ends in a full rebind.
                    updateFormFieldOptionSequence("up", position);
                }
            });

            // Sequence Down
            holder.btnOptionSeqDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    updateFormFieldOptionSequence("down", position);
                }
            });


        }

    }


    @Override
    public int getItemCount() {
        // A null list is shown as an empty list.
        return fieldOptionList == null ? 0 : fieldOptionList.size();
    }

    // Determine the view type
    @Override
    public int getItemViewType(int position) {

        // The row type is the option's own type. A null entry falls back to the default type 0,
        // which has no layout in onCreateViewHolder.
        ChannelFormFieldOption tempItem = fieldOptionList.get(position);
        if(tempItem != null){
            return tempItem.getType();
        }
        return super.getItemViewType(position);
    }

    /**
     * Swaps a row with its neighbour by moving their changedSeqNo values one step in opposite
     * directions, then sorts so the list order follows. For example, indexes 2 and 3 with
     * changedSeqNo 3 and 4, moved "up" from index 3, become 4 and 3 and trade places after the
     * sort. "up" needs itemPosition of at least 1, and "down" needs a row below it. Any other
     * string skips the swap but still sorts and refreshes.
     */
    public void updateFormFieldOptionSequence(String updateType, int itemPosition){
        if(updateType.equals("up")){
            Log.d("@ChannelFormOpt",fieldOptionList.get(itemPosition).getChangedSeqNo()+"##"+fieldOptionList.get(itemPosition-1).getChangedSeqNo());
            fieldOptionList.get(itemPosition).setChangedSeqNo(fieldOptionList.get(itemPosition).getChangedSeqNo()-1);
            fieldOptionList.get(itemPosition-1).setChangedSeqNo((fieldOptionList.get(itemPosition-1).getChangedSeqNo()+1));
            Log.d("@ChannelFormOpt",fieldOptionList.get(itemPosition).getChangedSeqNo()+"##"+fieldOptionList.get(itemPosition-1).getChangedSeqNo());
            // seqNo is mirrored from changedSeqNo only when the field has no FbId, matching the
            // rule used by add and delete.
            if(channelFormField.getFbId() == null) {
                fieldOptionList.get(itemPosition).setSeqNo(fieldOptionList.get(itemPosition).getChangedSeqNo());
                fieldOptionList.get(itemPosition-1).setSeqNo(fieldOptionList.get(itemPosition-1).getChangedSeqNo());
                Log.d("@ChannelFormOpt","Up Field Option New sequence updated!!!");
            }
            fieldOptionList.get(itemPosition).setIsEdited(1);
            fieldOptionList.get(itemPosition-1).setIsEdited(1);
        }else if(updateType.equals("down")){
            Log.d("@ChannelFormOpt",fieldOptionList.get(itemPosition).getChangedSeqNo()+"##"+fieldOptionList.get(itemPosition+1).getChangedSeqNo());
            fieldOptionList.get(itemPosition).setChangedSeqNo(fieldOptionList.get(itemPosition).getChangedSeqNo()+1);
            fieldOptionList.get(itemPosition+1).setChangedSeqNo((fieldOptionList.get(itemPosition+1).getChangedSeqNo()-1));
            Log.d("@ChannelFormOpt",fieldOptionList.get(itemPosition).getChangedSeqNo()+"##"+fieldOptionList.get(itemPosition+1).getChangedSeqNo());
            if(channelFormField.getFbId() == null) {
                fieldOptionList.get(itemPosition).setSeqNo(fieldOptionList.get(itemPosition).getChangedSeqNo());
                fieldOptionList.get(itemPosition + 1).setSeqNo(fieldOptionList.get(itemPosition + 1).getChangedSeqNo());
                Log.d("@ChannelFormOpt","Down Field Option New sequence updated!!!");
            }
            fieldOptionList.get(itemPosition).setIsEdited(1);
            fieldOptionList.get(itemPosition + 1).setIsEdited(1);
        }
        // The list is sorted in place with the model's sortByChangedSeq comparator, so the
        // caller's list is reordered as well.
        Collections.sort(fieldOptionList,ChannelFormFieldOption.sortByChangedSeq);
        notifyDataSetChanged();
    }

}
