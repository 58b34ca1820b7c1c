/*
 * Lets the user attach domains to their channels, add custom domains, and verify, unassign or
 * delete domains through Firebase callable functions, while listing what each channel already has.
 * onCreate reads the default domain names from the session and the channel list from the local
 * database. initUI then binds the views, initListeners wires the controls and initData fills the
 * spinners and lists. The spinner of assignable domains shows either the defaults minus those the
 * selected channel already has, or every custom domain, depending on the switch. Server calls only
 * report their outcome; the lists are rebuilt by initData after an unassign, or when the broadcast
 * receiver, registered between onResume and onPause, hears a domain event.
 */
package io.garronex;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import io.garronex.adapter.RapoChannelAssignedDomainsAdapter;
import io.garronex.adapter.RapoChannelDomainsAdapter;
import io.garronex.dao.RapoChannelDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.model.AssignedChannelDomain;
import io.garronex.model.Domain;
import io.garronex.model.RapoChannel;
import io.garronex.util.NetworkUtil;
import io.garronex.util.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class RapoManageDomains extends BaseAppCompatActivity implements RapoChannelDomainsAdapter.DomainCallback{

    /**
     * Session preferences; onCreate reads the account key and the comma-separated default domain
     * names from here.
     */
    private SharedPreferences mSession=null;
    private FirebaseFunctions mFunctions=null;

    /**
     * Obtained once in onCreate and passed to RapoChannelDAO.getInstance; every channel and domain
     * list on this screen comes through channelDAO.
     */
    private RapoDBHelper dbHelper=null;
    private RapoChannelDAO channelDAO=null;

    /**
     * Holds the custom-domain dialog most recently opened; each tap on the add button replaces it,
     * and the dialog's close icon dismisses it and sets this back to null.
     */
    private Dialog dialog=null;

    /**
     * Positions in this list match listDomainChannels positions, because the channel spinner's
     * adapter wraps this same list; the listeners index it with the spinner's selected position.
     */
    private List<RapoChannel> channelList=new ArrayList<>();
    /**
     * Flat list of assigned domains across all channels, each carrying its channel key and name;
     * initData groups it per channel and makeItDefaultDomain walks all of it.
     */
    private List<Domain> assignedChannelDomainList=new ArrayList<>();

    private ArrayAdapter<RapoChannel> domainChannelsAdapter=null;
    private ArrayAdapter<Domain> availableAssignDefaultDomains=null;
    private ArrayAdapter<Domain> availableAssignCustomDomains=null;

    /**
     * Built once in onCreate from the session and never changed afterwards; every filter copies it
     * before removing a channel's domains, so the full set stays available for the next channel.
     */
    private List<Domain> availDefaultDomains=new ArrayList<>();
    /**
     * Reloaded from the DAO on each initData call; shared by the assign spinner in custom mode and
     * by the custom domains RecyclerView.
     */
    private List<Domain> availCustomDomains=new ArrayList<>();
    /**
     * Labels for the verification-method spinner in the custom domain dialog; the chosen label's
     * index plus one is what gets sent as vmethod.
     */
    private String[] verifyTypes=null;

    private RapoChannelAssignedDomainsAdapter rapoChannelAssignedDomainsAdapter=null;
    private RapoChannelDomainsAdapter rapoAvailCustomDomains=null;

    private String loggedInUserId="";

    private TextView labelDomainUserName, labelNoDomains, labelNoAvailableCustomDomains;
    private ImageView btnManageDomainsGoBack;
    private Spinner listAssignAvailDomains, listDomainChannels;
    private LinearLayout panelAssignDomainDot;

    private TextView labelNoInternet;

    private Button btnAssignDomain, btnAddCustomDomain;

    private Switch switchAssignNewDomain;

    private RecyclerView listAssignedDomains, listAvailableCustomDomains;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rapo_manage_domains);

        // The session is read before anything else because the default domain list below is parsed
        // from it.
        this.mSession = new SessionManager(getApplicationContext()).getSharedPreferences();
        this.loggedInUserId = mSession.getString("rapoAccountKey", "");

        this.dbHelper= RapoDBHelper.getRapoDBInstance(getApplicationContext());
        this.channelDAO=RapoChannelDAO.getInstance(dbHelper);

        this.mFunctions=FirebaseFunctions.getInstance();

        verifyTypes=getResources().getStringArray(R.array.domain_verify_methods);

        Log.d("@DomainDebug","#"+this.mSession.getString("static_domains_data", ""));

        //Load static domains data
        StringTokenizer tokenizer=new StringTokenizer(this.mSession.getString("static_domains_data", ""),",");
        // StringTokenizer skips empty tokens, so a missing setting gives no defaults and ",," adds
        // nothing. The contains check uses Domain equality, so "a.com,b.com,a.com" yields two
        // entries. This lets a single remove() per domain later take a name out of a copy
        // completely.
        while(tokenizer.hasMoreTokens()){
            Domain d=new Domain();
            d.setName(tokenizer.nextToken());
            if(!this.availDefaultDomains.contains(d)){
                this.availDefaultDomains.add(d);
            }
        }

        // If no channel of the requested types exists, the activity finishes before initUI, so no
        // listener or view code runs; that code reads channelList by position, including position
        // 0.
        this.channelList=channelDAO.getChannelListByTypes(new String[]{"0", "1", "2"},false);
        if(this.channelList.size()==0){
            Toast.makeText(this, "No Channels found to manage domains!!!", Toast.LENGTH_SHORT).show();
            this.finish();
            return;
        }
        this.initUI();


    }

    /**
     * Binds every view field; it must run before initListeners and initData, which both use these
     * fields.
     */
    private void initUI(){
        labelNoInternet=findViewById(R.id.labelNoInternet);
        btnManageDomainsGoBack=findViewById(R.id.btnManageDomainsGoBack);
        labelDomainUserName=findViewById(R.id.labelDomainUserName);
        switchAssignNewDomain=findViewById(R.id.switchAssignNewDomain);
        listDomainChannels=findViewById(R.id.listDomainChannels);
        panelAssignDomainDot=findViewById(R.id.panelAssignDomainDot);
        listAssignAvailDomains=findViewById(R.id.listAssignAvailDomains);
        btnAssignDomain=findViewById(R.id.btnAssignDomain);
        listAssignedDomains=findViewById(R.id.listAssignedDomains);
        // Each RecyclerView gets its own LinearLayoutManager because one layout manager cannot be
        // attached to two RecyclerViews.
        LinearLayoutManager llm1 = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        listAssignedDomains.setLayoutManager(llm1);
        listAvailableCustomDomains=findViewById(R.id.listAvailableCustomDomains);
        LinearLayoutManager llm2 = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        listAvailableCustomDomains.setLayoutManager(llm2);

        labelNoDomains=findViewById(R.id.labelNoDomains);
        labelNoAvailableCustomDomains=findViewById(R.id.labelNoAvailableCustomDomains);

        btnAddCustomDomain=findViewById(R.id.btnAddCustomDomain);

        // Listeners are wired before initData sets the channel spinner's adapter, so the selection
        // listener is already in place when the spinner reports its first selection.
        this.initListeners();
        this.initData();
    }


    private void initListeners(){
        btnManageDomainsGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // Runs whenever a channel is chosen, including the first selection reported after initData
        // sets the adapter, and rebuilds the assign spinner for that channel.
        listDomainChannels.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The copy keeps availDefaultDomains intact. For example, defaults [a, b, c] and a
                // channel holding [b] leave [a, c] in this copy, and the next channel starts again
                // from all three.
                List<Domain> availTmpDomains=new ArrayList<>(availDefaultDomains);

                List<Domain> cDomainList=channelList.get(i).getDomainList();
                for(Domain domain1:cDomainList){
                    if(availTmpDomains.contains(domain1)){
                        availTmpDomains.remove(domain1);
                    }
                }
                Log.d("@DomainDebug","Available size:"+availTmpDomains.size());

                // In custom mode the chosen channel does not filter anything; the whole custom
                // list is shown whatever channel is selected.
                if(switchAssignNewDomain.isChecked()){
                    availableAssignCustomDomains=new ArrayAdapter<Domain>(RapoManageDomains.this, R.layout.spinner_textview, availCustomDomains);
                    listAssignAvailDomains.setAdapter(availableAssignCustomDomains);
                }
                else{
                    availableAssignDefaultDomains=new ArrayAdapter<Domain>(RapoManageDomains.this, R.layout.spinner_textview, availTmpDomains);
                    listAssignAvailDomains.setAdapter(availableAssignDefaultDomains);
                }

                //Set no data label
                if(listAssignAvailDomains.getAdapter().getCount()==0){
                    // An empty spinner is hidden behind the no-domains label, and the assign
                    // button's position check then stops any attempt to assign.
                    labelNoDomains.setVisibility(View.VISIBLE);
                    listAssignAvailDomains.setVisibility(View.GONE);
                }
                else{
                    labelNoDomains.setVisibility(View.GONE);
                    listAssignAvailDomains.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Switches the assign spinner between custom domains (checked) and default domains
        // (unchecked), rebuilding its adapter each time.
        switchAssignNewDomain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    panelAssignDomainDot.setVisibility(View.GONE);

                    // Shows the current number of custom domains as a short toast.
                    Toast.makeText(RapoManageDomains.this, "#"+availCustomDomains.size(), Toast.LENGTH_SHORT).show();

                    availableAssignCustomDomains=new ArrayAdapter<Domain>(RapoManageDomains.this, R.layout.spinner_textview, availCustomDomains);
                    listAssignAvailDomains.setAdapter(availableAssignCustomDomains);

                    //Set no data label
                    if(availCustomDomains.size()==0){
                        labelNoDomains.setVisibility(View.VISIBLE);
                        listAssignAvailDomains.setVisibility(View.GONE);
                    }
                    else{
                        labelNoDomains.setVisibility(View.GONE);
                        listAssignAvailDomains.setVisibility(View.VISIBLE);
                    }
                }
                else{
                    panelAssignDomainDot.setVisibility(View.VISIBLE);

                    List<Domain> availDefaultsList=new ArrayList<>(availDefaultDomains);
                    // getSelectedItemPosition returns -1 when nothing is selected; clamping to 0
                    // falls back to the first channel, which channelList always has once onCreate
                    // gets this far.
                    int channelPos=Math.max(listDomainChannels.getSelectedItemPosition(),0);
                    List<Domain> channelDomainsList=channelList.get(channelPos).getDomainList();

                    for(Domain domain1:channelDomainsList){
                        if(availDefaultsList.contains(domain1)){
                            availDefaultsList.remove(domain1);
                        }
                    }
                    Log.d("@DomainDebug","Available size:"+availDefaultsList.size());

                    availableAssignDefaultDomains=new ArrayAdapter<Domain>(RapoManageDomains.this, R.layout.spinner_textview, availDefaultsList);
                    listAssignAvailDomains.setAdapter(availableAssignDefaultDomains);

                    //Set no data label
                    if(availDefaultsList.size()==0){
                        labelNoDomains.setVisibility(View.VISIBLE);
                        listAssignAvailDomains.setVisibility(View.GONE);
                    }
                    else{
                        labelNoDomains.setVisibility(View.GONE);
                        listAssignAvailDomains.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        btnAssignDomain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A position below zero means the spinner holds no item, so there is nothing to
                // send.
                if(listAssignAvailDomains.getSelectedItemPosition()<0){
                    Toast.makeText(RapoManageDomains.this, "No domain available to assign", Toast.LENGTH_SHORT).show();
                    return;
                }
                RapoChannel channel1=channelList.get(listDomainChannels.getSelectedItemPosition());

                // Type is 1 for a custom domain and 0 for a default one; unAssignDomain later
                // sends the domain's own type in the same field.
                int isCustomDomain=(switchAssignNewDomain.isChecked())?1:0;
                Map<String,Object> params=new HashMap<>();
                params.put("type",isCustomDomain);
                params.put("chkey",channel1.getKey());

                // Custom domains are identified to the server by their Firebase id, default
                // domains by their display text from toString(). unAssignDomain picks its key by
                // the same split.
                if(switchAssignNewDomain.isChecked()){
                    int pos=listAssignAvailDomains.getSelectedItemPosition();
                    params.put("domainkey",((Domain)listAssignAvailDomains.getAdapter().getItem(pos)).getFbId());
                }
                else{
                    int pos=listAssignAvailDomains.getSelectedItemPosition();
                    params.put("domainkey",((Domain)listAssignAvailDomains.getAdapter().getItem(pos)).toString());
                }

                Log.d("@DomainDebug","#"+params);

                // The button is disabled with a different background while the call runs so
                // repeated taps cannot send duplicate requests; each completion branch restores
                // it. The assigned list is not refreshed here; it is rebuilt when a
                // ch_domain_assigned broadcast reaches the receiver.
                btnAssignDomain.setBackgroundResource(R.drawable.bg_btn6);
                btnAssignDomain.setEnabled(false);

                mFunctions.getHttpsCallable("assignDomain").call(params).addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                    @Override
                    public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                        if(task.isSuccessful()){
                            // The callable's result data is read as a map, and only a "status"
                            // value of "ok" counts as success; a null map or any other status
                            // falls into the failure toast.
                            Map<String,String> response=(HashMap<String,String>)task.getResult().getData();
                            if(response!=null && response.get("status").toString().equals("ok")){
                                Toast.makeText(RapoManageDomains.this, "Domain assigned successfully!!!", Toast.LENGTH_SHORT).show();
                                btnAssignDomain.setBackgroundResource(R.drawable.bg_btn2);
                                btnAssignDomain.setEnabled(true);
                            }
                            else{
                                Toast.makeText(RapoManageDomains.this, "Assign domain is failed!!!", Toast.LENGTH_SHORT).show();
                                btnAssignDomain.setBackgroundResource(R.drawable.bg_btn2);
                                btnAssignDomain.setEnabled(true);
                            }
                        }
                        else {
                            Toast.makeText(RapoManageDomains.this, "Assign domain is failed!!!", Toast.LENGTH_SHORT).show();
                            btnAssignDomain.setBackgroundResource(R.drawable.bg_btn2);
                            btnAssignDomain.setEnabled(true);
                        }
                    }
                });
            }
        });

        btnAddCustomDomain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new dialog and view tree are built on every tap, so each opening starts with
                // empty fields.
                AlertDialog.Builder builder = new AlertDialog.Builder(RapoManageDomains.this);
                LayoutInflater inflater = getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.add_custom_domain, null);

                ImageView imgCloseCustomDomainPopup=dialogView.findViewById(R.id.imgCloseCustomDomainPopup);
                EditText txtCustomDomainName=dialogView.findViewById(R.id.txtCustomDomainName);
                EditText txtDomainHostingServer=dialogView.findViewById(R.id.txtDomainHostingServer);
                Spinner listCustomDomainVerifyMethod=dialogView.findViewById(R.id.listCustomDomainVerifyMethod);
                EditText txtCNAMELabel=dialogView.findViewById(R.id.txtCNAMELabel);
                EditText txtCNAMETarget=dialogView.findViewById(R.id.txtCNAMETarget);
                Button btnVerifyCustomDomain=dialogView.findViewById(R.id.btnVerifyCustomDomain);

                // The spinner lists verifyTypes in array order, which fixes the number sent as
                // vmethod.
                ArrayAdapter<String> verifyMethodsAdapter=new ArrayAdapter<String>(RapoManageDomains.this, R.layout.spinner_textview, verifyTypes);
                listCustomDomainVerifyMethod.setAdapter(verifyMethodsAdapter);

                builder.setView(dialogView);
                dialog = builder.create();
                // A final local copy lets the completion callback dismiss this exact dialog, even
                // if the dialog field has since been replaced or nulled.
                final Dialog customDomainDialog=dialog;

                imgCloseCustomDomainPopup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        dialog=null;
                    }
                });

                btnVerifyCustomDomain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Fields are checked in screen order and the first failing one gets a
                        // toast and focus; no request is sent until every check passes.
                        if(txtCustomDomainName.getText().toString().trim().length()==0){
                            Toast.makeText(RapoManageDomains.this, "Please enter Domain name", Toast.LENGTH_SHORT).show();
                            txtCustomDomainName.requestFocus();
                        }
                        else if(txtCustomDomainName.getText().toString().toLowerCase().contains("rapo.me") || txtCustomDomainName.getText().toString().toLowerCase().contains("rapo.us") || txtCustomDomainName.getText().toString().toLowerCase().contains("garronex.io")){
                            Toast.makeText(RapoManageDomains.this, "Rapo domains are not allowed as custom domain.", Toast.LENGTH_SHORT).show();
                            txtCustomDomainName.requestFocus();
                        }
                        else if(txtDomainHostingServer.getText().toString().trim().length()==0){
                            Toast.makeText(RapoManageDomains.this, "Please enter Hosting server", Toast.LENGTH_SHORT).show();
                            txtDomainHostingServer.requestFocus();
                        }
                        else if(txtCNAMELabel.getText().toString().trim().length()==0){
                            Toast.makeText(RapoManageDomains.this, "Please enter CNAME label", Toast.LENGTH_SHORT).show();
                            txtCNAMELabel.requestFocus();
                        }
                        else if(txtCNAMETarget.getText().toString().trim().length()==0){
                            Toast.makeText(RapoManageDomains.this, "Please enter CNAME target", Toast.LENGTH_SHORT).show();
                            txtCNAMETarget.requestFocus();
                        }
                        else{
                            // The verify button stays disabled while the request runs and is
                            // re-enabled only on failure, because success closes the dialog.
                            btnVerifyCustomDomain.setBackgroundResource(R.drawable.bg_btn6);
                            btnVerifyCustomDomain.setEnabled(false);

                            Map<String,String> paramsMap=new HashMap<>();
                            // Values are sent as typed; trimming is used only by the checks above.
                            // vmethod is the spinner index plus one, so the second method in
                            // verifyTypes is sent as "2".
                            paramsMap.put("dname",txtCustomDomainName.getText().toString());
                            paramsMap.put("hServer",txtDomainHostingServer.getText().toString());
                            paramsMap.put("vmethod",""+(listCustomDomainVerifyMethod.getSelectedItemPosition()+1));
                            paramsMap.put("cnameLabel",txtCNAMELabel.getText().toString());
                            paramsMap.put("cnameTarget",txtCNAMETarget.getText().toString());

                            mFunctions.getHttpsCallable("addCustomDomain").call(paramsMap).addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                                @Override
                                public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                                    // Success here is judged by the task alone and no response
                                    // status is read; on failure the dialog stays open with its
                                    // inputs so the user can correct them and retry.
                                    if(task.isSuccessful()){
                                        Toast.makeText(RapoManageDomains.this, "Custom domain added successfully!!!", Toast.LENGTH_SHORT).show();
                                        customDomainDialog.dismiss();
                                    }
                                    else{
                                        btnVerifyCustomDomain.setBackgroundResource(R.drawable.bg_btn2);
                                        btnVerifyCustomDomain.setEnabled(true);
                                        Toast.makeText(RapoManageDomains.this, "Add custom domain failed!!!", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    }
                });

                dialog.show();
            }
        });
    }


    /**
     * Rebuilds the whole screen state from the DAO. initUI calls it first, then a successful
     * unassign and the domain broadcasts call it again; each call creates new adapters rather than
     * updating the old ones.
     */
    private void initData(){
        // The offline label reflects connectivity at this moment; later changes arrive as
        // network_status broadcasts.
        if(NetworkUtil.getConnectivityStatus(getApplicationContext())==NetworkUtil.TYPE_NOT_CONNECTED){
            labelNoInternet.setVisibility(View.VISIBLE);
        }
        else{
            labelNoInternet.setVisibility(View.GONE);
        }

        this.assignedChannelDomainList=this.channelDAO.getAssignedChannelDomainList();

        // Groups the flat assigned list by channel key, keeping first-seen order. For example, x
        // on ch1, y on ch2 and z on ch1 become ch1 with [x, z] and ch2 with [y].
        List<AssignedChannelDomain> assignedChannelDomains=new ArrayList<>();
        for (Domain c:assignedChannelDomainList){
            AssignedChannelDomain a=new AssignedChannelDomain();
            // A probe carrying only the channel key; contains and indexOf find an existing group
            // through AssignedChannelDomain's equality.
            AssignedChannelDomain _a=new AssignedChannelDomain();
            _a.setChKey(c.getChKey());

            if(assignedChannelDomains.contains(_a)){
                a=assignedChannelDomains.get(assignedChannelDomains.indexOf(_a));
            }
            else{
                a.setChKey(c.getChKey());
                a.setChName(c.getChName());
                assignedChannelDomains.add(a);
            }

            // Whether the group already existed or was just created, the domain is appended to
            // that group's list.
            a.getDomainList().add(c);
        }

        //Set assigned domains list
        rapoChannelAssignedDomainsAdapter=new RapoChannelAssignedDomainsAdapter(RapoManageDomains.this, assignedChannelDomains, this);
        listAssignedDomains.setAdapter(rapoChannelAssignedDomainsAdapter);
        Log.d("@DomainDebug","Assigned size:"+assignedChannelDomainList.size());

        // Setting a new adapter resets the channel spinner to its first entry, which is why the
        // default filter below is worked out for channel 0.
        domainChannelsAdapter=new ArrayAdapter<RapoChannel>(RapoManageDomains.this, R.layout.spinner_domain_textview, channelList);
        listDomainChannels.setAdapter(domainChannelsAdapter);


        //Set Available default domains

        this.availCustomDomains=this.channelDAO.getAvailableCustomDomainList();
        Log.d("@DomainDebug","Size :"+this.availCustomDomains.size());

        Log.d("@DomainDebug","Before availDefaults size:"+availDefaultDomains.size());
        // Same filter as the channel listener, applied to the first channel. It keeps the assign
        // spinner consistent before the spinner reports its first selection.
        List<Domain> availDefaultsList=new ArrayList<>(availDefaultDomains);
        List<Domain> channelDomainsList=channelList.get(0).getDomainList();

        for(Domain domain1:channelDomainsList){
            if(availDefaultsList.contains(domain1)){
                availDefaultsList.remove(domain1);
            }
        }

        Log.d("@DomainDebug","Available size:"+availDefaultsList.size());

        availableAssignDefaultDomains=new ArrayAdapter<Domain>(RapoManageDomains.this, R.layout.spinner_textview, availDefaultsList);
        listAssignAvailDomains.setAdapter(availableAssignDefaultDomains);

        //Custom Domains list
        availableAssignCustomDomains=new ArrayAdapter<Domain>(RapoManageDomains.this, R.layout.spinner_textview, availCustomDomains);


        if(availDefaultsList.size()==0){
            labelNoDomains.setVisibility(View.VISIBLE);
            listAssignAvailDomains.setVisibility(View.GONE);
        }
        else{
            labelNoDomains.setVisibility(View.GONE);
            listAssignAvailDomains.setVisibility(View.VISIBLE);
        }

        //Set Available Custom domains list
        rapoAvailCustomDomains=new RapoChannelDomainsAdapter(RapoManageDomains.this, null, availCustomDomains, this);
        listAvailableCustomDomains.setAdapter(rapoAvailCustomDomains);

        // The custom domains list is hidden behind its own label when the DAO returns no custom
        // domains.
        if(availCustomDomains.size()==0){
            labelNoAvailableCustomDomains.setVisibility(View.VISIBLE);
            listAvailableCustomDomains.setVisibility(View.GONE);
        }
        else{
            labelNoAvailableCustomDomains.setVisibility(View.GONE);
            listAvailableCustomDomains.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void addDomainDNS(Domain domain) {
        try {
            Map<String,Object> params=new HashMap<>();
            params.put("domainkey",domain.getFbId());
            params.put("status",2);

            mFunctions.getHttpsCallable("updateDomainStatus").call(params).addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                @Override
                public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                    if(task.isSuccessful()){
                        Map<String,String> response=(HashMap<String,String>)task.getResult().getData();
                        if(response!=null && response.get("status").toString().equals("ok")){
                            Toast.makeText(RapoManageDomains.this, "Domain DNS updated!!", Toast.LENGTH_SHORT).show();
                            domain.setStatus(2);
                            rapoChannelAssignedDomainsAdapter.notifyDataSetChanged();
                            rapoAvailCustomDomains.notifyDataSetChanged();
                        }
                    }
                    else{
                        Toast.makeText(RapoManageDomains.this, "Domain DNS update failed!!!", Toast.LENGTH_SHORT).show();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void verifyDomain(Domain domain) {
        try {
            Map<String,Object> params=new HashMap<>();
            params.put("domainkey",domain.getFbId());
            params.put("status",1);

            mFunctions.getHttpsCallable("updateDomainStatus").call(params).addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                @Override
                public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                    if(task.isSuccessful()){
                        Map<String,String> response=(HashMap<String,String>)task.getResult().getData();
                        if(response!=null && response.get("status").toString().equals("ok")){
                            Toast.makeText(RapoManageDomains.this, "Domain verification done!!", Toast.LENGTH_SHORT).show();
                            domain.setStatus(1);
                            rapoChannelAssignedDomainsAdapter.notifyDataSetChanged();
                            rapoAvailCustomDomains.notifyDataSetChanged();
                        }
                    }
                    else{
                        Toast.makeText(RapoManageDomains.this, "Domain verification failed!!!", Toast.LENGTH_SHORT).show();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void deleteDomain(Domain domain) {
        try {
            Map<String,Object> params=new HashMap<>();
            params.put("domainkey",domain.getFbId());

            Log.d("@DomainDebug","#"+params);

            mFunctions.getHttpsCallable("deleteDomain").call(params).addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                @Override
                public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                    if(task.isSuccessful()){
                        Map<String,String> response=(HashMap<String,String>)task.getResult().getData();
                        if(response!=null && response.get("status").toString().equals("ok")){
                            Toast.makeText(RapoManageDomains.this, "Domain deleted successfully!", Toast.LENGTH_SHORT).show();
                        }
                        else{
                            Toast.makeText(RapoManageDomains.this, "Domain deleted failed!", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else{
                        Toast.makeText(RapoManageDomains.this, "Domain deleted failed!", Toast.LENGTH_SHORT).show();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void unAssignDomain(Domain domain) {
        try {
            Map<String,Object> params=new HashMap<>();
            params.put("type",domain.getType());
            params.put("chkey",domain.getChKey());

            if(domain.getType()==1){
                params.put("domainkey",domain.getFbId());
            }
            else{
                params.put("domainkey",domain.getName());
            }

            Log.d("@DomainDebug","#"+params);

            mFunctions.getHttpsCallable("unAssignDomain").call(params).addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                @Override
                public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                    if(task.isSuccessful()){
                        Map<String,String> response=(HashMap<String,String>)task.getResult().getData();
                        if(response!=null && response.get("status").toString().equals("ok")){
                            initData();
                        }
                        else{
                            Toast.makeText(RapoManageDomains.this, "Domain Unassign failed!!!", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else{
                        Toast.makeText(RapoManageDomains.this, "Domain Unassign failed!!!", Toast.LENGTH_SHORT).show();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void makeItDefaultDomain(Domain domain) {
        //Set all default status 0
        for (Domain d : assignedChannelDomainList) {
            d.setIsDefault(0);
        }

        //Set choosen domain as a default domain
        domain.setIsDefault(1);

        // Only the assigned-domains adapter is redrawn because that is where the default mark is
        // shown.
        rapoChannelAssignedDomainsAdapter.notifyDataSetChanged();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app or the system, and the
        // filter matches only the io.garronex.channel action.
        ContextCompat.registerReceiver(this, receiver, new IntentFilter("io.garronex.channel"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The catch absorbs the exception unregisterReceiver throws when the receiver is not
        // currently registered.
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches on the "receiver" string extra: domain events rebuild the screen, network events
     * toggle the offline label, and any other value is ignored.
     */
    private BroadcastReceiver receiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle=intent.getExtras();
            // The outer try guards the whole dispatch, for example a "receiver" key present with a
            // null value, whose equalsIgnoreCase call would throw.
            try {
                if(bundle!=null && bundle.containsKey("receiver")){
                    Log.d("@ChannelActivity","Type:"+bundle.getString("receiver"));
                    // Both an assignment and a custom domain deletion change what initData loads,
                    // so both rebuild every list and spinner.
                    if(bundle.getString("receiver").equalsIgnoreCase("ch_domain_assigned") || bundle.getString("receiver").equalsIgnoreCase("custom_domain_deleted")){
                        initData();
                    }
                    else if(bundle.getString("receiver").equalsIgnoreCase("network_status")){
                        try {
                            Bundle  networkBundle = bundle.getBundle("data");
                            // A nested "data" bundle whose int "status" is 0 shows the offline
                            // label; any other value, a missing key or a missing bundle hides it.
                            if (networkBundle != null && networkBundle.containsKey("status") && networkBundle.getInt("status")==0){
                                labelNoInternet.setVisibility(View.VISIBLE);
                            }
                            else{
                                labelNoInternet.setVisibility(View.GONE);
                            }
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    };
}
