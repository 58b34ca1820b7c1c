/*
 * Shows one row per login provider and lets the user link or unlink each one, with inline panels
 * for linking an email address or a phone number. The constructor loads the country arrays and
 * counts the linked providers. onBindViewHolder uses that count to pick which button a row shows.
 * Each click is checked locally and then passed to a LoginProviderHandler, which gets the provider
 * or the whole holder. The linked-count flag changes only in the constructor and in
 * checkHasMoreConnectedAccounts, so that method must run after isChecked values change and before
 * rows are rebound.
 */
package io.garronex.adapter;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.R;
import io.garronex.model.LoginProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LoginProvidersAdapter extends RecyclerView.Adapter<LoginProvidersAdapter.LoginProviderHolder> {

    private Context mContext;
    private LayoutInflater inflater;
    private List<LoginProvider> loginProviderList = new ArrayList<>();
    private String emailPattern = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
            + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    /**
     * True only when more than one provider has isChecked == 1; while it is false no row shows an
     * unlink button, so the last linked provider cannot be unlinked from this list.
     */
    private boolean hasMoreConnectedAccounts;

    private LoginProviderHandler loginProviderHandler;

    /**
     * isoCountryCodes, isoCodesPlus and isoCodes are parallel arrays: one index means the same
     * country in all three, and in the spinner. They must keep the same order and length.
     */
    private List<Integer> isoCodes = new ArrayList<>();
    /**
     * Filled from country_names and searched with the SIM's country ISO value, so an entry must be
     * in exactly that form for the lookup to find it.
     */
    private String[] isoCountryCodes;
    /**
     * Reassigned by every holder constructor, so it ends up referring to the adapter of the most
     * recently created holder.
     */
    private ArrayAdapter<String> isoCodesAdapter;
    /**
     * The labels the country spinner shows, index-aligned with isoCountryCodes and isoCodes.
     */
    private String[] isoCodesPlus;

    public LoginProvidersAdapter(Context context, List<LoginProvider> loginProviders, LoginProviderHandler loginProviderHandler){
        mContext = context;
        // The caller's list is kept by reference, not copied, so changes the caller makes to it
        // are what getItemCount and onBindViewHolder see.
        loginProviderList = loginProviders;
        this.loginProviderHandler = loginProviderHandler;

        inflater = LayoutInflater.from(mContext);

        isoCountryCodes = mContext.getResources().getStringArray(R.array.country_names);
        isoCodesPlus = mContext.getResources().getStringArray(R.array.country_iso_codes_plus);

        int[] isoCodesPrimitive = mContext.getResources().getIntArray(R.array.country_iso_codes);
        // Boxed into a list so the holder can build the "+<code>" dialing prefix with
        // isoCodes.get(index).
        for(int i=0;i<isoCodesPrimitive.length;i++) isoCodes.add(isoCodesPrimitive[i]);

        // Must come after loginProviderList is assigned, since it iterates that list.
        checkHasMoreConnectedAccounts();
    }

    @NonNull
    @Override
    public LoginProviderHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.login_provider_item, parent, false);
        return new LoginProviderHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LoginProviderHolder holder, int position) {

        // Final so the click listeners below can capture it; the listeners are set again on every
        // bind, so a recycled holder always acts on its current item.
        final LoginProvider loginProvider = loginProviderList.get(position);

        holder.labelLoginProvider.setText(loginProvider.getProvider());

        // Checked with contains, in this order, so any provider string holding "google" takes this
        // branch even if it also holds a later keyword.
        if(loginProvider.getProvider().contains("google"))
        {
            holder.imgLoginProvider.setImageResource(R.drawable.ic_google);
            if(loginProvider.getEmailId()!=null){
                holder.labelLoginProviderData.setText(loginProvider.getEmailId());
            }
        }
        else if(loginProvider.getProvider().contains("facebook"))
        {
            holder.imgLoginProvider.setImageResource(R.drawable.ic_facebook);
            if(loginProvider.getEmailId()!=null){
                holder.labelLoginProviderData.setText(loginProvider.getEmailId());
            }
        }
        else if(loginProvider.getProvider().contains("twitter"))
        {
            holder.imgLoginProvider.setImageResource(R.drawable.ic_twitter);
            if(loginProvider.getEmailId()!=null){
                holder.labelLoginProviderData.setText(loginProvider.getEmailId());
            }
        }
        else if(loginProvider.getProvider().contains("email") || loginProvider.getProvider().contains("password"))
        {
            // Rewrites the model itself, so "password" becomes "email" in the list; the link click
            // handler's equals("email") test depends on this. The label set above still shows the
            // original string for this bind.
            loginProvider.setProvider("email");
            holder.imgLoginProvider.setImageResource(R.drawable.ic_email);
            if(loginProvider.getEmailId()!=null){
                holder.labelLoginProviderData.setText(loginProvider.getEmailId());
            }
        }
        else if(loginProvider.getProvider().contains("phone"))
        {
            holder.imgLoginProvider.setImageResource(R.drawable.ic_mobile);
            if(loginProvider.getMobileNumber()!=null){
                holder.labelLoginProviderData.setText(loginProvider.getMobileNumber());
            }
        }

        // Restores the backgrounds captured when the holder was built and re-enables both buttons,
        // because a click grays out and disables a button and a recycled holder would otherwise
        // keep that state.
        holder.btnLinkProvider.setBackground(holder.linkProviderBackground);
        holder.btnLinkProvider.setEnabled(true);
        holder.btnUnlinkProvider.setBackground(holder.unlinkProviderBackground);
        holder.btnUnlinkProvider.setEnabled(true);

        // With two or more linked, linked rows show unlink and the rest show link. With zero or
        // one linked, no row shows unlink and only unlinked rows show link.
        if(hasMoreConnectedAccounts)
        {
            if(loginProvider.getIsChecked()==1)
            {
                holder.btnUnlinkProvider.setVisibility(View.VISIBLE);
                holder.btnLinkProvider.setVisibility(View.GONE);
            }
            else
            {
                holder.btnUnlinkProvider.setVisibility(View.GONE);
                holder.btnLinkProvider.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            holder.btnUnlinkProvider.setVisibility(View.GONE);

            if(loginProvider.getIsChecked()==0){
                holder.btnLinkProvider.setVisibility(View.VISIBLE);
            }
            else{
                holder.btnLinkProvider.setVisibility(View.GONE);
            }
        }

        holder.btnLinkProvider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses equals, not contains: email rows match because of the rewrite during bind,
                // while a phone row opens its panel only if its provider string is exactly
                // "phone". These two cases just reveal a panel; the handler is called later from
                // the panel's own button.
                if(loginProvider.getProvider().equals("email"))
                {
                    holder.panelLinkEmailID.setVisibility(View.VISIBLE);
                    holder.panelLinkMobile.setVisibility(View.GONE);
                }
                else if(loginProvider.getProvider().equals("phone"))
                {
                    holder.panelLinkEmailID.setVisibility(View.GONE);
                    holder.panelLinkMobile.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.panelLinkEmailID.setVisibility(View.GONE);
                    holder.panelLinkMobile.setVisibility(View.GONE);

                    // Grays out and disables the button so repeated taps cannot call onLink again
                    // before the row is rebound.
                    holder.btnLinkProvider.setBackgroundResource(R.drawable.bg_btn6);
                    holder.btnLinkProvider.setEnabled(false);
                    loginProviderHandler.onLink(loginProvider);
                }
            }
        });

        holder.btnUnlinkProvider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                holder.btnUnlinkProvider.setBackgroundResource(R.drawable.bg_btn6);
                holder.btnUnlinkProvider.setEnabled(false);
                loginProviderHandler.onUnlink(loginProvider);
            }
        });

        holder.btnLinkEmailReq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The empty case is tested first so it gets its own message; only non-empty text
                // reaches the regex.
                if(holder.txtLinkEmail.getText().toString().length()==0){
                    Toast.makeText(mContext,"Please enter email id",Toast.LENGTH_SHORT).show();
                    holder.txtLinkEmail.requestFocus();
                }else{
                    if(!holder.txtLinkEmail.getText().toString().matches(emailPattern)){
                        Toast.makeText(mContext,"Please enter valid email id",Toast.LENGTH_SHORT).show();
                        holder.txtLinkEmail.requestFocus();
                    }else{
                        // The button and the field are disabled before the handler runs. An
                        // exception from onEmailLink is printed rather than passed on, and these
                        // inputs stay disabled.
                        try{
                            holder.btnLinkEmailReq.setEnabled(false);
                            holder.btnLinkEmailReq.setBackgroundResource(R.drawable.bg_circle_darkgray);
                            holder.txtLinkEmail.setEnabled(false);
                            loginProviderHandler.onEmailLink(holder);
                        }catch(Exception ex){
                            ex.printStackTrace();
                        }
                    }
                }
            }
        });

        holder.btnLinkMobileReq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only emptiness is checked here; the number's format and the spinner's country
                // choice are left to onSendMobileLink, which reads them through the holder.
                if(holder.txtLinkMobileNumber.getText().toString().length()==0){
                    Toast.makeText(mContext,"Please enter mobile number!!!",Toast.LENGTH_SHORT).show();
                    holder.txtLinkMobileNumber.requestFocus();
                }else{
                    loginProviderHandler.onSendMobileLink(holder);
                }
            }
        });

        holder.btnLinkMobileOTPReq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Inputs shorter than six characters are rejected, but longer ones pass: seven
                // digits reach onVerifyMobileLink. Nothing in this adapter changes
                // panelLinkMobileOTP's visibility.
                if(holder.txtLinkMobileOTP.getText().length()==0){
                    Toast.makeText(mContext,"Please enter OTP!!!",Toast.LENGTH_SHORT).show();
                    holder.txtLinkMobileOTP.requestFocus();
                }
                else if(holder.txtLinkMobileOTP.getText().length()<6){
                    Toast.makeText(mContext,"Please enter valid OTP!!!",Toast.LENGTH_SHORT).show();
                    holder.txtLinkMobileOTP.requestFocus();
                }
                else{
                    loginProviderHandler.onVerifyMobileLink(holder);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return loginProviderList.size();
    }

    /**
     * Non-static inner class so its constructor can read the adapter's mContext and country
     * arrays.
     */
    public class LoginProviderHolder extends RecyclerView.ViewHolder {

        private View row;
        public ImageView imgLoginProvider;
        public TextView labelLoginProvider;
        public Button btnLinkProvider;
        public Button btnUnlinkProvider;
        public TextView labelLoginProviderData;
        private Drawable linkProviderBackground;
        private Drawable unlinkProviderBackground;


        public LinearLayout panelLinkEmailID;
        public EditText txtLinkEmail;
        public ImageView btnLinkEmailReq;

        public LinearLayout panelLinkMobile;
        public Spinner listCounryISO;
        public EditText txtLinkMobileNumber;
        public ImageView btnLinkMobileReq;
        public ProgressBar progressMobileOTP;

        public LinearLayout panelLinkMobileOTP;
        public EditText txtLinkMobileOTP;
        public ImageView btnLinkMobileOTPReq;
        public ProgressBar progressVerifyMobileOTP;

        public LoginProviderHolder(View itemView){
            super(itemView);

            row = itemView;

            imgLoginProvider = (ImageView)row.findViewById(R.id.imgLoginProvider);
            labelLoginProvider = (TextView)row.findViewById(R.id.labelLoginProvider);
            btnUnlinkProvider = (Button)row.findViewById(R.id.btnUnlinkProvider);
            btnLinkProvider = (Button)row.findViewById(R.id.btnLinkProvider);
            labelLoginProviderData = (TextView)row.findViewById(R.id.labelLoginProviderData);
            // Taken once from the inflated layout's default backgrounds so that onBindViewHolder
            // can restore them after a click has replaced them.
            linkProviderBackground = btnLinkProvider.getBackground();
            unlinkProviderBackground = btnUnlinkProvider.getBackground();

            panelLinkEmailID = (LinearLayout)row.findViewById(R.id.panelLinkEmailID);
            txtLinkEmail = (EditText)row.findViewById(R.id.txtLinkEmail);
            btnLinkEmailReq = (ImageView)row.findViewById(R.id.btnLinkEmailReq);

            panelLinkMobile = (LinearLayout)row.findViewById(R.id.panelLinkMobile);
            listCounryISO = (Spinner)row.findViewById(R.id.listCounryISO);
            txtLinkMobileNumber = (EditText)row.findViewById(R.id.txtLinkMobileNumber);
            btnLinkMobileReq = (ImageView)row.findViewById(R.id.btnLinkMobileReq);
            progressMobileOTP = (ProgressBar)row.findViewById(R.id.progressMobileOTP);

            panelLinkMobileOTP = (LinearLayout)row.findViewById(R.id.panelLinkMobileOTP);
            txtLinkMobileOTP = (EditText)row.findViewById(R.id.txtLinkMobileOTP);
            btnLinkMobileOTPReq = (ImageView)row.findViewById(R.id.btnLinkMobileOTPReq);
            progressVerifyMobileOTP = (ProgressBar)row.findViewById(R.id.progressVerifyMobileOTP);

            // Every holder gets its own ArrayAdapter over the shared isoCodesPlus array, so
            // spinner indices match the other parallel arrays.
            isoCodesAdapter = new ArrayAdapter<String>(mContext, R.layout.spinner_textview5, isoCodesPlus);
            listCounryISO.setAdapter(isoCodesAdapter);

            // From API 23 on, READ_PHONE_STATE must be granted at runtime before the phone number
            // is read, and without it the field is left empty; older versions take the
            // install-time permission and read it directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (mContext.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    TelephonyManager tMgr = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
                    String mPhoneNumber = tMgr.getLine1Number();
                    txtLinkMobileNumber.setText(mPhoneNumber);

                    // For example, if the SIM's country value sits at index 5 and isoCodes.get(5)
                    // is 44, the spinner selects 5 and "+4412345" is shown as "12345". If the
                    // country is not found, the spinner keeps its default and the number stays as
                    // read.
                    int iso = Arrays.asList(isoCountryCodes).indexOf(tMgr.getSimCountryIso());
                    if(iso!=-1){
                        listCounryISO.setSelection(iso);

                        if(mPhoneNumber!=null && mPhoneNumber.startsWith("+"+String.valueOf(isoCodes.get(iso)))){
                            mPhoneNumber = mPhoneNumber.replace("+"+String.valueOf(isoCodes.get(iso)),"");
                            txtLinkMobileNumber.setText(mPhoneNumber);
                        }
                    }
                }
            } else {
                // Same steps as the branch above, without the runtime permission check.
                TelephonyManager tMgr = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
                String mPhoneNumber = tMgr.getLine1Number();
                txtLinkMobileNumber.setText(mPhoneNumber);

                int iso = Arrays.asList(isoCountryCodes).indexOf(tMgr.getSimCountryIso());
                if(iso!=-1){
                    listCounryISO.setSelection(iso);

                    if(mPhoneNumber!=null && mPhoneNumber.startsWith("+"+String.valueOf(isoCodes.get(iso)))){
                        mPhoneNumber = mPhoneNumber.replace("+"+String.valueOf(isoCodes.get(iso)),"");
                        txtLinkMobileNumber.setText(mPhoneNumber);
                    }
                }
            }
        }
    }

    /**
     * Counts providers with isChecked == 1, sets hasMoreConnectedAccounts only when the count is
     * above one (zero and one both give false), and returns the count. It does not notify the
     * RecyclerView, so the caller must refresh the rows for the new flag to show.
     */
    public int checkHasMoreConnectedAccounts()
    {
        int count = 0;
        for (LoginProvider loginProvider: loginProviderList) {
            if(loginProvider.getIsChecked()==1){
                count++;
            }
        }

        if(count>1){
            hasMoreConnectedAccounts = true;
        }
        else{
            hasMoreConnectedAccounts = false;
        }

        return count;
    }

    /**
     * onLink and onUnlink get the provider model. The other three get the whole holder so the
     * implementer can read the text fields and spinner selection and drive the progress bars and
     * panels.
     */
    public interface LoginProviderHandler
    {
        void onUnlink(LoginProvider loginProvider);
        void onLink(LoginProvider loginProvider);
        void onEmailLink(LoginProviderHolder holder);
        void onSendMobileLink(LoginProviderHolder holder);
        void onVerifyMobileLink(LoginProviderHolder holder);
    }
}
