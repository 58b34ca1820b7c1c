/*
 * Shows an editable list of channel form fields and picks a row layout from each field's type: 1
 * is an info row, 2 to 4 are text fields, 5 is checkbox choices, 6 is radio choices and 7 is a
 * dropdown. onBindViewHolder wires each row's controls to change its ChannelFormField in place:
 * the title, the required switch, the text subtype spinner, delete, and move up or down. Deleting
 * and moving renumber changedSeqNo, and they also renumber seqNo while the form has no fbId. Moves
 * re-sort the shared list, and both deletes and moves redraw every row. Title editing stores the
 * active EditText in the host's lastEditView, so mContext must be a RapoPageChatSettings.
 */
package io.garronex.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.R;
import io.garronex.RapoPageChatSettings;
import io.garronex.dao.RapoChannelDAO;
import io.garronex.model.ChannelForm;
import io.garronex.model.ChannelFormField;
import io.garronex.model.ChannelFormFieldOption;

import java.util.Collections;
import java.util.List;

/**
 * Rows come straight from the list passed to the constructor, and deletes and sorts act on that
 * same list object, which getChannelFormFieldList returns.
 */
public class ChannelFormFieldAdapter extends RecyclerView.Adapter<ChannelFormFieldAdapter.FormFieldHolder> {

    private Context mContext;
    private List<ChannelFormField> channelFormFieldList;
    private ChannelForm channelForm;
    /**
     * Read once at construction. When it is null, every renumbering also rewrites seqNo to match
     * changedSeqNo.
     */
    private String channelFormFBId;
    private RapoChannelDAO channelDAO;

    /**
     * channelForm must not be null, because its getFbId is read at once. The list reference is
     * stored as given.
     */
    public ChannelFormFieldAdapter(Context mContext, List<ChannelFormField> channelFormFieldList, ChannelForm channelForm, RapoChannelDAO rapoChannelDAO) {
        this.mContext = mContext;
        this.channelFormFieldList = channelFormFieldList;
        this.channelFormFBId = channelForm.getFbId();
        this.channelForm = channelForm;
        this.channelDAO = rapoChannelDAO;
    }

    //Provide a direct reference to each of the views within a data item
    //Used to cache the views within the item layout for fast access
    class FormFieldHolder extends RecyclerView.ViewHolder {
        //Your holder should contain a member variable
        //For each of the elements that are present in the row
        Spinner listTextFieldType;
        /**
         * The switch, the required label, the type spinner and the options list are only looked up
         * for view types 2 to 7. Otherwise they stay null, and onBindViewHolder checks them for
         * null to decide which controls to wire.
         */
        SwitchCompat switchIsFieldRequired;
        TextView labelFieldName, labelIsFieldRequired;
        EditText txtFieldName;
        ImageView btnFieldEdit, btnFieldEditClose;
        ImageView btnFieldDown, btnFieldUp, btnFieldDelete;

        RecyclerView listChoiceOptions;
        /**
         * Kept on the holder so a later bind of this recycled row can remove the watcher before
         * adding a new one. Without that, old watchers would pile up and keep flagging fields that
         * were bound to this row earlier.
         */
        TextWatcher titleWatcher;


        /**
         * viewType is the field type returned by getItemViewType, and it decides which optional
         * views this row has.
         */
        public FormFieldHolder(View itemView, int viewType) {
            super(itemView);
            btnFieldDelete = itemView.findViewById(R.id.btnDeleteField);
            btnFieldUp = itemView.findViewById(R.id.btnFieldUp);
            btnFieldDown = itemView.findViewById(R.id.btnFieldDown);
            btnFieldEdit = itemView.findViewById(R.id.btnFieldEdit);
            btnFieldEditClose = itemView.findViewById(R.id.btnFieldEditClose);
            labelFieldName = itemView.findViewById(R.id.labelFieldName);
            txtFieldName = itemView.findViewById(R.id.txtFieldName);
            if(viewType == 2 || viewType == 3 || viewType ==4){
                switchIsFieldRequired = itemView.findViewById(R.id.switchIsFieldRequired);
                labelIsFieldRequired = itemView.findViewById(R.id.labelIsRequired);
                listTextFieldType = itemView.findViewById(R.id.listTextFieldType);
            }else if(viewType == 5 || viewType == 6 || viewType ==7){
                switchIsFieldRequired = itemView.findViewById(R.id.switchIsFieldRequired);
                labelIsFieldRequired = itemView.findViewById(R.id.labelIsRequired);
                listChoiceOptions = itemView.findViewById(R.id.listChoiceOptions);
            }


        }
    }

    @Override
    @NonNull
    public FormFieldHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        //Inflate the custom layout
        View formFieldView = null;
        // Types 2, 3 and 4 share one text-field layout and differ only in the spinner selection.
        // The three choice types each get their own layout.
        if(viewType == 1){
            formFieldView = LayoutInflater.from(mContext).inflate(R.layout.channel_form_field_info, parent, false);
        }else if(viewType == 2 || viewType == 3 || viewType ==4){
            formFieldView = LayoutInflater.from(mContext).inflate(R.layout.channel_form_field_textfield, parent, false);
        }else if(viewType == 5){
            formFieldView = LayoutInflater.from(mContext).inflate(R.layout.channel_form_field_choice_checkbox, parent, false);
        }else if(viewType == 6){
            formFieldView = LayoutInflater.from(mContext).inflate(R.layout.channel_form_field_choice_radio, parent, false);
        }else if(viewType == 7){
            formFieldView = LayoutInflater.from(mContext).inflate(R.layout.channel_form_field_choice_dropdown, parent, false);
        }
        //Return a new holder instance
        return new FormFieldHolder(formFieldView, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull final FormFieldHolder viewHolder, final int position) {
        //Populate data into the item through holder
        final ChannelFormField channelFormField = channelFormFieldList.get(position);
        // A null entry leaves the recycled holder exactly as its last bind left it.
        if (channelFormField != null) {
            //Set item views based on your views and data model
            if (viewHolder.titleWatcher != null) {
                // The old watcher is detached before the setText calls below, so loading a title
                // doesn't flag the previous row's field as edited.
                viewHolder.txtFieldName.removeTextChangedListener(viewHolder.titleWatcher);
            }
            // A field with no title gets a default that depends on its type, and types 5 and 6
            // share "Choice". The default is then copied into the model, so later binds take the
            // else branch.
            if (channelFormField.getTitle() == null) {
                if (channelFormField.getType() == 1) {
                    viewHolder.labelFieldName.setText("Welcome to our chat. Please fill in the form below before starting  the chat.");
                    viewHolder.txtFieldName.setText("Welcome to our chat. Please fill in the form below before starting  the chat.");
                } else if (channelFormField.getType() == 2 || channelFormField.getType() == 3 || channelFormField.getType() == 4) {
                    viewHolder.labelFieldName.setText("Text Field");
                    viewHolder.txtFieldName.setText("Text Field");
                } else if (channelFormField.getType() == 5 || channelFormField.getType() == 6) {
                    viewHolder.labelFieldName.setText("Choice");
                    viewHolder.txtFieldName.setText("Choice");
                } else if (channelFormField.getType() == 7) {
                    viewHolder.labelFieldName.setText("Dropdown");
                    viewHolder.txtFieldName.setText("Dropdown");
                }
                channelFormField.setTitle(viewHolder.txtFieldName.getText().toString());
            } else {
                viewHolder.labelFieldName.setText(channelFormField.getTitle());
                viewHolder.txtFieldName.setText(channelFormField.getTitle());
            }

            // Switches the row into editing mode: the EditText shows, the label hides, and the
            // close button replaces the edit button.
            viewHolder.btnFieldEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    viewHolder.txtFieldName.setText(viewHolder.txtFieldName.getText().toString());
                    viewHolder.txtFieldName.setVisibility(View.VISIBLE);
                    viewHolder.labelFieldName.setVisibility(View.GONE);

                    viewHolder.btnFieldEditClose.setVisibility(View.VISIBLE);
                    viewHolder.btnFieldEdit.setVisibility(View.GONE);

                    viewHolder.txtFieldName.requestFocus();

                    ((RapoPageChatSettings) mContext).lastEditView = viewHolder.txtFieldName;
                }

            });
            viewHolder.btnFieldEditClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Closing saves the typed text as the title and mirrors it into the label,
                    // then resets the row to display mode and clears lastEditView.
                    channelFormField.setTitle(viewHolder.txtFieldName.getText().toString());
                    viewHolder.labelFieldName.setText(viewHolder.txtFieldName.getText().toString());
                    viewHolder.txtFieldName.setVisibility(View.GONE);
                    viewHolder.labelFieldName.setVisibility(View.VISIBLE);

                    viewHolder.btnFieldEditClose.setVisibility(View.GONE);
                    viewHolder.btnFieldEdit.setVisibility(View.VISIBLE);

                    ((RapoPageChatSettings) mContext).lastEditView = null;
                }
            });

            // Only flags the field as edited, and only while the text differs from the stored
            // title. The title itself changes on close or on losing focus. For example, with the
            // title "Text Field", typing "Text Field2" sets isEdited to 1, and typing back to
            // "Text Field" leaves it at 1.
            viewHolder.titleWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (editable != null) {
                        if (!editable.toString().equals(channelFormField.getTitle())) {
                            channelFormField.setIsEdited(1);
                        }
                    }

                }
            };
            viewHolder.txtFieldName.addTextChangedListener(viewHolder.titleWatcher);

            // Losing focus saves the title the same way the close button does, so tapping
            // elsewhere doesn't discard the edit.
            viewHolder.txtFieldName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if (b == false) {
                        channelFormField.setTitle(viewHolder.txtFieldName.getText().toString());
                        viewHolder.labelFieldName.setText(viewHolder.txtFieldName.getText().toString());
                        viewHolder.txtFieldName.setVisibility(View.GONE);
                        viewHolder.labelFieldName.setVisibility(View.VISIBLE);
                        viewHolder.btnFieldEditClose.setVisibility(View.GONE);
                        viewHolder.btnFieldEdit.setVisibility(View.VISIBLE);

                        ((RapoPageChatSettings) mContext).lastEditView = null;
                    }

                }
            });

            viewHolder.btnFieldDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The field is queued in the form's deletion list before it leaves the visible
                    // list.
                    channelForm.getDelChannelFormFieldList().add(channelFormField);
                    // Any of this field's options that also sit in its own deletion-option list
                    // are taken out of that list. The two lists are separate, so removing from one
                    // while looping over the other is sound.
                    for (ChannelFormFieldOption option : channelFormField.getFieldOptionList()) {
                        if (channelFormField.getDelFieldOptionList().contains(option)) {
                            channelFormField.getDelFieldOptionList().remove(option);
                        }
                    }

                    //Remove item from recycleView
                    channelFormFieldList.remove(channelFormField);

                    // position is the bind-time index, which is still the deleted row's index
                    // here. Every field after it moves up one and is renumbered from 1. For
                    // example, deleting index 1 of four fields leaves indices 1 and 2 with
                    // changedSeqNo 2 and 3. Deleting the last row makes position equal the new
                    // size, so nothing is renumbered.
                    if (position != channelFormFieldList.size()) {
                        for (int i = position; i < channelFormFieldList.size(); i++) {
                            if (channelFormFBId == null) {
                                int newSeq = (i + 1);
                                channelFormFieldList.get(i).setSeqNo(newSeq);
                                Log.d("@FieldOption", i + " option seq updated to" + newSeq + "!!!");
                            }
                            int newChangedSeq = (i + 1);
                            channelFormFieldList.get(i).setChangedSeqNo(newChangedSeq);
                            channelFormFieldList.get(i).setIsEdited(1);
                            Log.d("@FieldOption", i + " option useq updated to" + newChangedSeq + "!!!");
                        }
                    }
                    // A full refresh rebinds every row, so each row's captured position and its up
                    // and down buttons match the shorter list.
                    notifyDataSetChanged();
                }
            });

            //set visibility
            if (position == 0) {
                viewHolder.btnFieldUp.setVisibility(View.GONE);
            } else {
                viewHolder.btnFieldUp.setVisibility(View.VISIBLE);
            }
            if (position == channelFormFieldList.size() - 1) {
                viewHolder.btnFieldDown.setVisibility(View.GONE);
            } else {
                viewHolder.btnFieldDown.setVisibility(View.VISIBLE);
            }

            //get button click for up and down
            viewHolder.btnFieldUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the position captured at bind time. It stays valid only because every
                    // change to the list ends with notifyDataSetChanged, which rebinds all rows.
                    updateFormFieldSequence("up", position);
                }
            });

            viewHolder.btnFieldDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateFormFieldSequence("down", position);
                }
            });

            if (viewHolder.listTextFieldType != null) {
                // The spinner index is the type minus 2, so types 2, 3 and 4 map to items 0, 1 and
                // 2.
                viewHolder.listTextFieldType.setSelection(channelFormField.getType() - 2);
                viewHolder.listTextFieldType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        // This position is the spinner item index and shadows the row position.
                        // Item 1 becomes type 3 and marks the field edited.
                        channelFormField.setType(position + 2);
                        viewHolder.listTextFieldType.setSelection(channelFormField.getType() - 2);
                        channelFormField.setIsEdited(1);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }

            if (viewHolder.switchIsFieldRequired != null) {
                // The listener is cleared before setChecked. Otherwise setting the state on a
                // recycled row would fire the previous row's listener and change a different
                // field.
                viewHolder.switchIsFieldRequired.setOnCheckedChangeListener(null);
                if (channelFormField.getIsRequired() == 1) {
                    viewHolder.switchIsFieldRequired.setChecked(true);
                    viewHolder.labelIsFieldRequired.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.switchIsFieldRequired.setChecked(false);
                    viewHolder.labelIsFieldRequired.setVisibility(View.GONE);
                }

                viewHolder.switchIsFieldRequired.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        // The required label follows the switch, and the model stores 1 or 0
                        // instead of a boolean.
                        if (b) {
                            viewHolder.labelIsFieldRequired.setVisibility(View.VISIBLE);
                            channelFormField.setIsRequired(1);
                        } else {
                            viewHolder.labelIsFieldRequired.setVisibility(View.GONE);
                            channelFormField.setIsRequired(0);
                        }
                        channelFormField.setIsEdited(1);
                    }
                });

            }


            // Each bind builds a new options adapter over this field's option list. Changes made
            // in the nested list act directly on that field's options.
            if (viewHolder.listChoiceOptions != null) {
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false);
                viewHolder.listChoiceOptions.setLayoutManager(linearLayoutManager);

                ChannelFormFieldOptionAdapter channelFormFieldOptionAdapter = new ChannelFormFieldOptionAdapter(mContext, channelFormField.getFieldOptionList(), channelFormField, channelDAO);
                viewHolder.listChoiceOptions.setAdapter(channelFormFieldOptionAdapter);
            }
        }
    }

    // Returns the total count of items in the list
    @Override
    public int getItemCount() {
        // A null list shows zero rows instead of failing.
        return channelFormFieldList == null ? 0 : channelFormFieldList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The row's view type is the field's own type, which is what links getItemViewType to the
        // layouts in onCreateViewHolder.
        ChannelFormField channelFormField = channelFormFieldList.get(position);
        if (channelFormField != null) {
            return channelFormField.getType();
        }
        return super.getItemViewType(position);
    }

    public List<ChannelFormField> getChannelFormFieldList() {
        return channelFormFieldList;
    }

    /**
     * Swaps a field with its neighbour by moving each changedSeqNo one step toward the other. This
     * assumes neighbouring rows hold consecutive numbers. For example, moving "up" from index 2
     * with changedSeqNo 3, when index 1 holds 2, gives 2 and 3, and the sort then puts the field
     * at index 1. A type other than "up" or "down" changes nothing but still sorts and refreshes.
     */
    public void updateFormFieldSequence(String type, int position) {

        if (type.equals("up")) {

            int sc1 = channelFormFieldList.get(position).getChangedSeqNo();
            int sc2 = channelFormFieldList.get(position - 1).getChangedSeqNo();
            Log.d("@ChannelForm", sc1 + "##" + sc2);

            channelFormFieldList.get(position).setChangedSeqNo(channelFormFieldList.get(position).getChangedSeqNo() - 1);
            channelFormFieldList.get(position - 1).setChangedSeqNo(channelFormFieldList.get(position - 1).getChangedSeqNo() + 1);

            Log.d("@ChannelForm", channelFormFieldList.get(position).getChangedSeqNo() + "##" + channelFormFieldList.get(position - 1).getChangedSeqNo());
            Log.d("@ChannelForm", "Up Field Changed sequence updated!!!");


            // For a form without an fbId, seqNo is kept equal to changedSeqNo on both swapped
            // fields.
            if (channelFormFBId == null) {
                channelFormFieldList.get(position).setSeqNo(channelFormFieldList.get(position).getChangedSeqNo());
                channelFormFieldList.get(position - 1).setSeqNo(channelFormFieldList.get(position - 1).getChangedSeqNo());
                Log.d("@ChannelForm", "Up Field New sequence updated!!!");
            }

            // Both moved fields are flagged, since each one's sequence number changed.
            channelFormFieldList.get(position).setIsEdited(1);
            channelFormFieldList.get(position - 1).setIsEdited(1);

        } else if (type.equals("down")) {
            // A mirror of the "up" case: this field's number goes up by one and the next field's
            // goes down by one.
            int sc1 = channelFormFieldList.get(position).getChangedSeqNo();
            int sc2 = channelFormFieldList.get(position + 1).getChangedSeqNo();
            Log.d("@ChannelForm", sc1 + "##" + sc2);

            channelFormFieldList.get(position).setChangedSeqNo(channelFormFieldList.get(position).getChangedSeqNo() + 1);
            channelFormFieldList.get(position + 1).setChangedSeqNo(channelFormFieldList.get(position + 1).getChangedSeqNo() - 1);

            Log.d("@ChannelForm", "Down Field Changed sequence updated!!!");
            Log.d("@ChannelForm", channelFormFieldList.get(position).getChangedSeqNo() + "##" + channelFormFieldList.get(position + 1).getChangedSeqNo());

            // As with "up", seqNo is only rewritten while the form has no fbId.
            if (channelFormFBId == null) {
                channelFormFieldList.get(position).setSeqNo(channelFormFieldList.get(position).getChangedSeqNo());
                channelFormFieldList.get(position + 1).setSeqNo(channelFormFieldList.get(position + 1).getChangedSeqNo());
                Log.d("@ChannelForm", "Down Field New sequence updated!!!");
            }

            channelFormFieldList.get(position).setIsEdited(1);
            channelFormFieldList.get(position + 1).setIsEdited(1);
        }

        // Reorders the shared list by the new changedSeqNo values, so the list order matches the
        // numbers before the redraw.
        Collections.sort(channelFormFieldList, ChannelFormField.sortByChangedSeqNo);

        // Rebinds every row so the captured positions and the up and down buttons match the new
        // order.
        notifyDataSetChanged();

    }

}
