/*
 * Builds a preview of a form as a RecyclerView list, one row per form field, where the field's
 * integer type picks both the row layout and the views the holder looks up. Type 1 shows an info
 * line, types 2 to 4 show a labelled text box (type 4 with five lines), types 5 and 6 hand their
 * options to a nested ChannelFormFieldOptionPreviewAdapter, and type 7 shows a spinner. Picking a
 * spinner option that names another form loads that form through the DAO and shows its fields in a
 * nested ChannelFormPreviewAdapter, so previews can nest inside each other. getItemViewType,
 * onCreateViewHolder, the holder constructor and onBindViewHolder all branch on the same type
 * numbers and must stay in step.
 */
package io.garronex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.R;
import io.garronex.dao.RapoChannelDAO;
import io.garronex.model.ChannelForm;
import io.garronex.model.ChannelFormField;
import io.garronex.model.ChannelFormFieldOption;

import java.util.ArrayList;
import java.util.List;

public class ChannelFormPreviewAdapter extends RecyclerView.Adapter<ChannelFormPreviewAdapter.FormPreviewHolder>{
    /**
     * Held by reference and read by position in getItemViewType and onBindViewHolder; a null list
     * gives an empty preview.
     */
    private List<ChannelFormField> channelFormFieldList;
    private Context mContext;
    /**
     * Passed unchanged to every nested option adapter and sub-form adapter, and used to load
     * sub-forms on spinner selection.
     */
    private RapoChannelDAO channelDAO;

    public ChannelFormPreviewAdapter(Context activity, List<ChannelFormField> channelFormFieldList, RapoChannelDAO channelDAO) {
        mContext = activity;
        this.channelFormFieldList = channelFormFieldList;
        this.channelDAO = channelDAO;
    }

    @NonNull
    @Override
    public FormPreviewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = null;
        // viewType is the field's own type from getItemViewType, so each number here must match a
        // branch in the holder constructor and in onBindViewHolder.
        if (viewType == 1){ // section
            itemView = LayoutInflater.from(mContext).inflate(R.layout.channel_form_field_info_preview, parent, false);
        } else if (viewType == 2 || viewType == 3 || viewType == 4){ // textfield
            itemView = LayoutInflater.from(mContext).inflate(R.layout.channel_form_field_textfield_preview, parent, false);
        } else if (viewType == 5){ // checkbox
            itemView = LayoutInflater.from(mContext).inflate(R.layout.channel_form_field_multi_checkbox_preview, parent, false);
        } else if (viewType == 6){ // radio
            itemView = LayoutInflater.from(mContext).inflate(R.layout.channel_form_field_multi_radio_preview, parent, false);
        } else if (viewType == 7){ // dropdown
            itemView = LayoutInflater.from(mContext).inflate(R.layout.channel_form_field_multi_dropdown_preview, parent, false);
        }

        // The holder gets viewType so it looks up only the views that exist in the layout just
        // inflated.
        return new FormPreviewHolder(itemView, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull FormPreviewHolder holder, int position) {
        final ChannelFormField channelFormField = channelFormFieldList.get(position);

        if (channelFormField != null){
            if (channelFormField.getType() == 1){ // InfoSection
                holder.labelFieldInfo.setText(channelFormField.getTitle());
            } else if (channelFormField.getType() == 2 || channelFormField.getType() == 3 || channelFormField.getType() == 4){ // TextField
                holder.labelFieldName.setText(channelFormField.getTitle());
                // Both branches set visibility because holders are reused across rows, so a marker
                // shown for an earlier required field would otherwise stay visible.
                if (channelFormField.getIsRequired() == 1){
                    holder.labelFieldRequired.setVisibility(View.VISIBLE);
                } else {
                    holder.labelFieldRequired.setVisibility(View.GONE);
                }
                // For example, a title of "Full Name" gives the hint "Enter full name".
                holder.txtTextField.setHint("Enter " + channelFormField.getTitle().toLowerCase());
                // Minimum lines are set in both branches for the same reuse reason: a recycled
                // text box would otherwise keep five lines from an earlier type 4 row.
                if(channelFormField.getType() == 4 ){
                    holder.txtTextField.setMinLines(5);
                }else{
                    holder.txtTextField.setMinLines(1);
                }
            } else if (channelFormField.getType() == 5 || channelFormField.getType() == 6){ // checkbox or radio
                holder.labelFieldName.setText(channelFormField.getTitle());
                if (channelFormField.getIsRequired() == 1){
                    holder.labelFieldRequired.setVisibility(View.VISIBLE);
                } else {
                    holder.labelFieldRequired.setVisibility(View.GONE);
                }

                // Each bind makes a new layout manager and option adapter; the option adapter also
                // receives the field, the DAO and the list it is attached to.
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
                holder.listFieldOptions.setLayoutManager(linearLayoutManager);
                ChannelFormFieldOptionPreviewAdapter channelFormFieldOptionPreviewAdapter = new ChannelFormFieldOptionPreviewAdapter(mContext, channelFormField.getFieldOptionList(),
                        channelFormField, channelDAO, holder.listFieldOptions);
                holder.listFieldOptions.setAdapter(channelFormFieldOptionPreviewAdapter);
            } else if (channelFormField.getType() == 7){ // dropdown
            holder.labelFieldName.setText(channelFormField.getTitle());
            if (channelFormField.getIsRequired() == 1){
                holder.labelFieldRequired.setVisibility(View.VISIBLE);
            } else {
                holder.labelFieldRequired.setVisibility(View.GONE);
            }

            // add select
            ChannelFormFieldOption selectOption = new ChannelFormFieldOption();
            selectOption.setTitle("Select");
            selectOption.setType(7);
            // The placeholder goes into a copy of the field's option list at index 0, so the spinner
            // shows it first and every real option sits one index later.
            final List<ChannelFormFieldOption> dropdownOptions = new ArrayList<>(channelFormField.getFieldOptionList());
            dropdownOptions.add(0, selectOption);

            // ArrayAdapter shows each option's toString() in the given row layout, with the
            // "Select" placeholder first.
            ArrayAdapter arrayAdapter = new ArrayAdapter(mContext, R.layout.channel_form_field_choice_dropdown_option_preview, dropdownOptions);
            holder.listFieldDropdown.setAdapter(arrayAdapter);
            // pos indexes dropdownOptions, not the field's own list, so pos 0 is the placeholder
            // and pos 2 is the field's second real option.
            holder.listFieldDropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                    ChannelFormFieldOption channelFormFieldOption = dropdownOptions.get(pos);
                    if (channelFormFieldOption != null && channelFormFieldOption.getShowFormId() != null){
                        // The option's show-form id and the field's channel id pick the sub-form;
                        // its fields are then previewed by a new adapter of this same class, which
                        // can itself hold dropdowns that open further sub-forms.
                        ChannelForm selectedChannelForm = channelDAO.getChannelFormByFBId(channelFormField.getChannelId(), channelFormFieldOption.getShowFormId());

                        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
                        holder.listSubForm.setLayoutManager(linearLayoutManager);
                        ChannelFormPreviewAdapter channelFormPreviewAdapter = new ChannelFormPreviewAdapter(mContext, selectedChannelForm.getChannelFormFieldList(), channelDAO);
                        holder.listSubForm.setAdapter(channelFormPreviewAdapter);
                        holder.listSubForm.setVisibility(View.VISIBLE);
                    }else {
                        // Options that name no form hide the sub-form list; the last sub-form
                        // adapter stays attached but is not shown.
                        holder.listSubForm.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return (channelFormFieldList == null) ? 0 : channelFormFieldList.size();
    }

    @Override
    public int getItemViewType(int position) {
        final ChannelFormField channelFormField = channelFormFieldList.get(position);
        // A null field falls back to the base class's view type instead of a field type.
        if (channelFormField != null){
            return channelFormField.getType();
        }
        return super.getItemViewType(position);
    }

    /**
     * Only the fields for the holder's view type are looked up; the rest stay null, so
     * onBindViewHolder must touch only the views that match the field's type.
     */
    class FormPreviewHolder extends RecyclerView.ViewHolder{
        View row;
        //For InfoSection
        TextView labelFieldInfo;

        // For Textfield
        TextView labelFieldName, labelFieldRequired;
        EditText txtTextField;

        // For checkbox & radio
        RecyclerView listFieldOptions;

        // For dropdown
        Spinner listFieldDropdown;
        RecyclerView listSubForm;

        public FormPreviewHolder(@NonNull View itemView, int viewType) {
            super(itemView);
            row = itemView;
            if  (viewType == 1){ // InfoSection
                labelFieldInfo = (TextView) row.findViewById(R.id.labelFieldInfo);
            } else if (viewType == 2 || viewType == 3 || viewType == 4){ // TextField
                labelFieldName = (TextView) row.findViewById(R.id.labelFieldName);
                labelFieldRequired = (TextView) row.findViewById(R.id.labelIsRequired);
                txtTextField = (EditText) row.findViewById(R.id.txtFormTextField);
            } else if (viewType == 5 || viewType == 6){ // checkbox or radio
                labelFieldName = (TextView) row.findViewById(R.id.labelFieldName);
                labelFieldRequired = (TextView) row.findViewById(R.id.labelIsRequired);
                listFieldOptions = (RecyclerView) row.findViewById(R.id.listPreviewChoiceOptions);
            } else if (viewType == 7){ // dropdown
                labelFieldName = (TextView) row.findViewById(R.id.labelFieldName);
                labelFieldRequired = (TextView) row.findViewById(R.id.labelIsRequired);
                // The dropdown layout uses the id listPreviewChoiceOptions for a Spinner, while
                // the checkbox and radio layouts use it for a RecyclerView; each cast matches its
                // own layout.
                listFieldDropdown = (Spinner) row.findViewById(R.id.listPreviewChoiceOptions);
                listSubForm = (RecyclerView) row.findViewById(R.id.listChannelPreviewSubFormFields);
            }
        }
    }
}
