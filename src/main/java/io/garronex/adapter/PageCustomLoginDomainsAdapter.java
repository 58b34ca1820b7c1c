/*
 * Shows an editable list of custom login domains for page permissions in a RecyclerView. A row
 * with item type 0 is the entry row: its add button turns active only while the text passes a
 * domain-name pattern, and tapping it hands a new type-1 domain to the ChannelPagePermissions host
 * and clears the field. Other rows show a delete button that asks the same host to remove that
 * domain. The adapter does not change its own list; the host does.
 */
package io.garronex.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import io.garronex.ChannelPagePermissions;
import io.garronex.R;
import io.garronex.model.PagePermissionLoginDomain;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The Context passed in must be a ChannelPagePermissions, because the button handlers cast it to
 * reach the add and delete methods.
 */
public class PageCustomLoginDomainsAdapter extends RecyclerView.Adapter<PageCustomLoginDomainsAdapter.PageCustomLoginDomainHolder> {

    private List<PagePermissionLoginDomain> pagePermissionLoginDomainList;
    /**
     * Holds the two permission type values, 0 and 1, passed to PermissionTypeAdapter during
     * binding.
     */
    private List<Integer> permissionTypes = new ArrayList<>();
    private Context mContext;

    /**
     * One or more labels of 1 to 63 letters, digits or hyphens, none starting or ending with a
     * hyphen, each followed by a dot, then a 2 to 6 letter ending; "mail.example.com" matches,
     * while "example" and "-a.com" do not.
     */
    private static final String DOMAIN_NAME_PATTERN = "^((?!-)[A-Za-z0-9-]{1,63}(?<!-)\\.)+[A-Za-z]{2,6}$";

    /**
     * Compiled once and shared by all instances, since the pattern never changes.
     */
    private static Pattern pDomainNameOnly = Pattern.compile(DOMAIN_NAME_PATTERN);

    public PageCustomLoginDomainsAdapter(Context context, List<PagePermissionLoginDomain> pagePermissionLoginDomainList) {
        mContext = context;
        this.pagePermissionLoginDomainList = pagePermissionLoginDomainList;
        permissionTypes.add(new Integer(0));
        permissionTypes.add(new Integer(1));
    }

    @Override
    public PageCustomLoginDomainHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.custom_login_domain_item,
                parent, false);
        return new PageCustomLoginDomainHolder(view);
    }

    @Override
    public void onBindViewHolder(final PageCustomLoginDomainHolder holder, int position) {

        // The item is captured final so the watcher and click handlers act on the domain bound at
        // this position.
        final PagePermissionLoginDomain pagePermissionLoginDomain = pagePermissionLoginDomainList.get(position);

        holder.txtCustomLoginDomainName.setText(pagePermissionLoginDomain.getDomain_name());

        new PermissionTypeAdapter(mContext, android.R.layout.simple_spinner_item,
                permissionTypes);

        // Item type 0 marks the entry row, which shows the add button; saved domains show the
        // delete button.
        if(pagePermissionLoginDomain.getItemType() == 0) {
            holder.btnAddCustomLoginDomain.setVisibility(View.VISIBLE);
            holder.btnDeleteCustomLoginDomain.setVisibility(View.GONE);
        } else {
            holder.btnAddCustomLoginDomain.setVisibility(View.GONE);
            holder.btnDeleteCustomLoginDomain.setVisibility(View.VISIBLE);
        }

        holder.txtCustomLoginDomainName.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // With ^ and $ anchors, find succeeds only when the whole text is a domain name;
                // only the entry row's button changes style and clickability.
                if(s != null && pDomainNameOnly.matcher(s.toString()).find()) {
                    if(pagePermissionLoginDomain.getItemType() == 0) {
                        holder.btnAddCustomLoginDomain.setBackgroundResource(R.drawable.bg_btn2);
                        holder.btnAddCustomLoginDomain.setClickable(true);
                    }
                } else {
                    if(pagePermissionLoginDomain.getItemType() == 0) {
                        holder.btnAddCustomLoginDomain.setBackgroundResource(R.drawable.bg_btn6);
                        holder.btnAddCustomLoginDomain.setClickable(false);
                    }
                }
            }
        });

        holder.btnAddCustomLoginDomain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks the text again on tap, so an invalid entry is never sent even if the
                // button is still clickable.
                if (!pDomainNameOnly.matcher(holder.txtCustomLoginDomainName.getText().toString()).find()) {
                    return;
                }
                PagePermissionLoginDomain pplDomain = new PagePermissionLoginDomain();
                pplDomain.setDomain_name(holder.txtCustomLoginDomainName.getText().toString());
                // Type 1 marks a saved domain, so when the list is rebound this row shows a delete
                // button instead of add.
                pplDomain.setItemType(1);
                ((ChannelPagePermissions) mContext).addNewCustomLoginDomain(pplDomain);
                // Clearing the field triggers afterTextChanged, which turns the add button
                // inactive again.
                holder.txtCustomLoginDomainName.setText("");
            }
        });

        // Passes the bound item to the host, which removes it and refreshes the list.
        holder.btnDeleteCustomLoginDomain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ChannelPagePermissions) mContext).deleteCustomLoginDomain(pagePermissionLoginDomain);
            }
        });

    }

    @Override
    public int getItemCount() {
        // A null list is shown as empty instead of failing.
        return pagePermissionLoginDomainList == null ? 0 : pagePermissionLoginDomainList.size();
    }

    class PageCustomLoginDomainHolder extends RecyclerView.ViewHolder {

        private EditText txtCustomLoginDomainName;

        private Button btnAddCustomLoginDomain;
        private ImageView btnDeleteCustomLoginDomain;

        public PageCustomLoginDomainHolder(View itemView) {
            super(itemView);

            txtCustomLoginDomainName = (EditText) itemView.findViewById(R.id.txtCustomLoginDomainName);

            btnAddCustomLoginDomain = (Button) itemView.findViewById(R.id.btnAddCustomLoginDomain);
            btnDeleteCustomLoginDomain = (ImageView) itemView.findViewById(R.id.btnDeleteCustomLoginDomain);

        }
    }
}
