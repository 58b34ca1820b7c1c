/*
 * Shows a field's options as a tappable preview: the title plus a checkbox (type 5) or radio
 * button (type 6); dropdown rows (type 7) show only the title. Tapping a row or its control
 * toggles the selection and, when the option has a showFormId, calls showSubForm or hides the
 * row's sub-form list. Radio rows act as one group: before a radio is checked, resetRadioGroup
 * unchecks every attached row and hides their sub-form lists. The checked state lives only in the
 * views, never in the option objects.
 */
package io.garronex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.garronex.R;
import io.garronex.dao.RapoChannelDAO;
import io.garronex.model.ChannelFormField;
import io.garronex.model.ChannelFormFieldOption;

import java.util.List;

public class ChannelFormFieldOptionPreviewAdapter extends RecyclerView.Adapter<ChannelFormFieldOptionPreviewAdapter.FormFieldOptionHolder> {
    private Context mContext;
    private List<ChannelFormFieldOption> fieldOptionList;
    private int fieldOptionType;
    private ChannelFormField channelFormField;
    private RapoChannelDAO channelDAO;
    /**
     * The RecyclerView this adapter fills. resetRadioGroup walks its attached children to clear
     * the other radios.
     */
    private RecyclerView listView;

    public ChannelFormFieldOptionPreviewAdapter(Context mContext, List<ChannelFormFieldOption> fieldOptionList,
                                                ChannelFormField channelFormField, RapoChannelDAO channelDAO,
                                                RecyclerView listView) {
        this.mContext = mContext;
        this.fieldOptionList = fieldOptionList;
        this.fieldOptionType = channelFormField.getType();
        this.channelFormField = channelFormField;
        this.channelDAO = channelDAO;
        this.listView = listView;
    }

    /**
     * listSubForm is looked up only for types 5 and 6, so dropdown rows have no sub-form list.
     */
    class FormFieldOptionHolder extends RecyclerView.ViewHolder {

        CheckBox chkOption;
        RecyclerView listSubForm;
        TextView labelOption;
        RadioButton radioOption;
        View itemView;
        public FormFieldOptionHolder(View itemView, int viewType) {
            super(itemView);
            this.itemView = itemView;
            // 5 = checkbox, 6 = radio, 7 = dropdown
            if (viewType == 5) {
                chkOption = itemView.findViewById(R.id.checkboxOption);
                listSubForm = itemView.findViewById(R.id.listChannelPreviewSubFormFields);
            } else if (viewType == 6) {
                radioOption = itemView.findViewById(R.id.radioOption);
                listSubForm = itemView.findViewById(R.id.listChannelPreviewSubFormFields);
            }
            labelOption = itemView.findViewById(R.id.labelOption);
        }
    }


    @Override
    public FormFieldOptionHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = null;
        if (viewType == 5) {
            itemView = LayoutInflater.from(mContext)
                    .inflate(R.layout.channel_form_field_choice_checkbox_option_preview, parent, false);

        } else if (viewType == 6) {
            itemView = LayoutInflater.from(mContext)
                    .inflate(R.layout.channel_form_field_choice_radio_option_preview, parent, false);
        }else if (viewType == 7) {
            itemView = LayoutInflater.from(mContext)
                    .inflate(R.layout.channel_form_field_choice_dropdown_option_preview, parent, false);
        }
        return new FormFieldOptionHolder(itemView,viewType);
    }

    @Override
    public void onBindViewHolder(final FormFieldOptionHolder holder, final int position) {
        final ChannelFormFieldOption fieldOption = fieldOptionList.get(position);

        if (fieldOption != null) {
            holder.labelOption.setText(fieldOption.getTitle());

            // Only checkbox and radio options get listeners; a dropdown row does nothing when
            // tapped.
            if(fieldOption.getType() == 5){
                // Item click
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A row tap does not reach the checkbox, so the row toggles it by hand.
                        // setChecked does not fire the checkbox's OnClickListener, so the sub-form
                        // handling is repeated here.
                        if(!holder.chkOption.isChecked()){
                            holder.chkOption.setChecked(true);
                            if(fieldOption.getShowFormId() != null){
                                showSubForm(holder, fieldOption);
                            }
                        }else{
                            holder.chkOption.setChecked(false);
                            if(fieldOption.getShowFormId() != null){
                                holder.listSubForm.setVisibility(View.GONE);
                            }
                        }
                    }
                });
                // Checkbox click
                holder.chkOption.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        holder.chkOption.setTag(fieldOption.getTitle());
                        // By the time a click listener runs the CheckBox has already toggled, so
                        // isChecked gives the new state.
                        if(((CheckBox) v).isChecked() && fieldOption.getShowFormId() != null){
                            showSubForm(holder, fieldOption);
                        }else{
                            if(fieldOption.getShowFormId() != null){
                                holder.listSubForm.setVisibility(View.GONE);
                            }
                        }
                    }
                });
            }else if(fieldOption.getType() == 6){
                holder.radioOption.setTag(fieldOption.getTitle());
                // Item click
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping a row whose radio is already checked changes nothing, so a row
                        // tap cannot clear a radio.
                        if(!holder.radioOption.isChecked()){
                            // Reset Current Radio group
                            resetRadioGroup();
                            holder.radioOption.setChecked(true);
                            if(fieldOption.getShowFormId() != null){
                                showSubForm(holder, fieldOption);
                            }
                        }
                    }
                });
                // Radio Click
                holder.radioOption.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // A click leaves a standalone RadioButton checked. resetRadioGroup clears
                        // it along with the others, so it must be checked again afterwards.
                        if(holder.radioOption.isChecked()){
                            // Reset Current Radio group
                            resetRadioGroup();
                            holder.radioOption.setChecked(true);
                        }
                        if(fieldOption.getShowFormId() != null){
                            showSubForm(holder, fieldOption);
                        }
                    }
                });
            }


        }

    }

    /**
     * Only children currently attached to the list are reset. Rows that are not attached keep
     * whatever state their views last had.
     */
    private void resetRadioGroup(){
        for (int i = 0; i < listView.getChildCount(); i++) {

            RadioButton radio = listView.getChildAt(i).findViewById(R.id.radioOption);
            RecyclerView list = listView.getChildAt(i).findViewById(R.id.listChannelPreviewSubFormFields);

            if(radio != null){
                radio.setChecked(false);
            }
            if(list != null){
                list.setVisibility(View.GONE);
            }
        }
    }

    private void showSubForm(FormFieldOptionHolder holder, ChannelFormFieldOption fieldOption){
    }


    @Override
    public int getItemCount() {
        return fieldOptionList == null ? 0 : fieldOptionList.size();
    }

    // Determine the view type
    @Override
    public int getItemViewType(int position) {

        // Mirrors the editing adapter: the option's type picks the layout, and a null option falls
        // back to the default type.
        ChannelFormFieldOption tempItem = fieldOptionList.get(position);
        if(tempItem != null){
            return tempItem.getType();
        }
        return super.getItemViewType(position);
    }

}
