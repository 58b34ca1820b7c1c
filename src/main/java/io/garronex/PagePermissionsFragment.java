/*
 * Shows one of two permission panes for a channel page, chosen by the "pos" argument: pane 0 edits
 * the link-sharing type and the list of private users, and pane 1 edits email-domain and location
 * restrictions. onCreateView loads the ChannelPage through channelDAO and copies its permission
 * lists into fields. initUI binds those fields to adapters, and initData turns the stored
 * link-sharing type into radio and panel state. The update and delete methods and the getters work
 * on these same lists, and a broadcast receiver, registered from onResume to onPause, merges newer
 * permissions for the same page. The private-user dialog runs contact searches on a background
 * task and can register an email address over HTTP, then reads that user's status from Firebase.
 */
package io.garronex;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import io.garronex.adapter.PageCustomLoginDomainsAdapter;
import io.garronex.adapter.PagePermissionAccessUserListAdapter;
import io.garronex.adapter.PagePermissionLocationAdapter;
import io.garronex.adapter.PagerPermissionsContactsStickyListAdapter;
import io.garronex.adapter.SelectContactAdapter;
import io.garronex.dao.ChannelDAO;
import io.garronex.dao.ContactDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.model.Channel;
import io.garronex.model.ChannelPage;
import io.garronex.model.Contact;
import io.garronex.model.Domain;
import io.garronex.model.ListGroup;
import io.garronex.model.PagePermissionCustomSharing;
import io.garronex.model.PagePermissionLinkSharing;
import io.garronex.model.PagePermissionLocation;
import io.garronex.model.PagePermissionLoginDomain;
import io.garronex.util.OKHttpSingleTon;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The click and tab handlers cast getContext() to ChannelPagePermissions, so the fragment must be
 * hosted by that activity, or those casts throw ClassCastException.
 */
public class PagePermissionsFragment extends Fragment {

    /**
     * Set only when pane 1 is built in initUI. On a pane-0 instance it stays null unless the
     * setter assigns it.
     */
    private TabLayout tabPageAccessRestrictions;

    /**
     * Loaded from the DAO in onCreateView only while still null. If setChannelPage supplies it
     * before the view is created, the list fields and channel are not filled from it.
     */
    private ChannelPage channelPage;
    /**
     * Starts as an empty list and is replaced by the page's list in onCreateView and by the
     * receiver. Pane 1 inserts a placeholder entry at index 0 before handing the list to its
     * adapter.
     */
    private List<PagePermissionLoginDomain> pagePermissionLoginDomainList = new ArrayList<>();
    private PageCustomLoginDomainsAdapter pageCustomLoginDomainsAdapter;
    private String emailPattern = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    private RelativeLayout pageAccessEmailDomain;
    private RelativeLayout pageAccessLocations;
    private RecyclerView listCustomLoginDomains;

    private RecyclerView listPagePermissionLocations;
    private PagePermissionLocationAdapter pagePermissionLocationAdapter;
    private List<PagePermissionLocation> pagePermissionLocationList = new ArrayList<>();

    /**
     * Refilled with three fixed entries on each view creation. All six spinner adapters wrap this
     * one list, so a spinner's selected position indexes straight into it.
     */
    private List<Domain> channelURLDomainList;

    /**
     * Rows that grant single users access to the page. updateCustomSharing and deleteCustomSharing
     * edit this list, and getPagePermissionCustomSharingList falls back to it until the contact
     * dialog has created its adapter.
     */
    private List<PagePermissionCustomSharing> pagePermissionCustomSharingList = new ArrayList<>();
    private PagePermissionAccessUserListAdapter pagePermissionAccessUserListAdapter;

    //Link Sharing UI Items
    private LinearLayout panelLinkSharingPublicURLS, panelLinkSharingAnyOneURLS,panelPageAccessPrivateURL;
    private RadioButton radioLinkSharingPublic,radioLinkSharingAnyOne,radioPageAccessPrivate;
    /**
     * One spinner per copy and share row: public by name, public by unique ID, anyone by name,
     * anyone by unique ID, private by name, private by unique ID.
     */
    private Spinner listLinkSharingPublicDomains,listLinkSharingPublicUniqueDomains,listLinkSharingAnyOneNameDomains,listLinkSharingAnyOneDomains,listLinkSharingPrivateNameDomains,listPageAccessPrivateDomains;
    private ArrayAdapter<Domain> listLinkSharingPublicDomainsAdapter,listLinkSharingPublicUniqueDomainsAdapter,listLinkSharingAnyOnePageNameDomainsAdapter,listLinkSharingAnyOneDomainsAdapter,listPageAccessPrivateDomainsAdapter,listPageAccessPrivatePageNameDomainsAdapter;


    private TextView txtLinkSharingPublicUrl,txtLinkSharingPublicUniqueUrl,txtLinkSharingAnyOneNameUrl,txtLinkSharingAnyOneUrl,txtLinkSharingPrivateNameUrl,txtPageAccessPrivateUrl;
    private ImageView imgCopyLinkSharingPublicUrl,imgCopyLinkSharingPublicUniqueUrl,imgCopyLinkSharingAnyOneUrl,imgCopyLinkSharingAnyOneUniqueUrl,imgCopyPageAccessPrivateNameUrl,
    imgCopyPageAccessPrivateUniqueUrl,imgShareLinkSharingPublicUrl,imgShareLinkSharingPublicUniqueUrl,imgShareLinkSharingAnyOneUrl,
    imgShareLinkSharingAnyOneUniqueUrl,imgShareLinkSharingPrivateUrl,imgSharePageAccessPrivateUniqueUrl;


    //Manage User Access UI Items
    private Button btnAddOrRemovePrivateUsers,btnCancelPrivateUsers,btnAddPrivateUsers,btnAddEmailContactToPrivateAccess;
    private ImageView btnClearSearch;

    //Private Visitor User List UI Items
    private RecyclerView listSelectedPageAccessPrivateUsers;
    private EditText txtSearchPagePermissionContact;

    //Rapo Contact List View Members
    private StickyListHeadersListView listRapoContacts;
    private PagerPermissionsContactsStickyListAdapter pagerPermissionsContactsStickyListAdapter;

    //Rapo Contact List Members
    private List<Contact> rapoList, selContacts = new ArrayList<>();
    private List<ListGroup> rapoGroups;

    //Rapo Contact Members Selection Header Panel UI Items
    private LinearLayout panelSelection;
    private SelectContactAdapter selectContactAdapter;
    private RecyclerView listSelContacts;

    private RecyclerView listPagePermissionContacts;

    /**
     * Looked up from the page's channel ID in onCreateView. getPagePermissionCustomSharingList
     * reads its ID, so it must be non-null once the dialog adapter exists.
     */
    private Channel channel;

    /**
     * Only read and written through its accessor pair. Nothing in this class sets it to true.
     */
    private boolean isCustomSharingTouched = false;

    /**
     * Reacts to "ch_page_permissions_updated" broadcasts by reloading the page from the local
     * database and, if it is the page shown here, replacing the in-memory permission lists and
     * refreshing whichever adapters this pane has created.
     */
    private BroadcastReceiver pageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                try {

                    // Broadcasts without a "receiver" extra are ignored. The comparison below
                    // ignores case.
                    if (bundle.containsKey("receiver")) {
                        Log.d("@ChatActivity", "Type:" + bundle.getString("receiver"));
                        if(bundle.getString("receiver").equalsIgnoreCase("ch_page_permissions_updated")){
                            Bundle _bundle = bundle.getBundle("data");
                            // The page's FB ID comes from the nested "data" bundle. If that bundle
                            // is missing, the NullPointerException is caught by the catch at the
                            // end of this method.
                            ChannelPage _channelPage =  channelDAO.getChannelPageByFBID(_bundle.getString("channel_page_fbid"));
                            if(_channelPage!=null){
                                if(channelPage!=null){
                                    // Merges only when the reloaded page has the same local ID as
                                    // the page shown here. Updates for any other page are dropped.
                                    if(channelPage.getId()==_channelPage.getId()){
                                        //Merge channelPage Permissions
                                        channelPage.setPagePermissionLinkSharingList(_channelPage.getPagePermissionLinkSharingList());
                                        channelPage.setPagePermissionLoginDomainList(_channelPage.getPagePermissionLoginDomainList());
                                        channelPage.setPagePermissionCustomSharingList(_channelPage.getPagePermissionCustomSharingList());
                                        channelPage.setPagePermissionLocationList(_channelPage.getPagePermissionLocationList());
                                        //Reassign all lists
                                        pagePermissionLoginDomainList = channelPage.getPagePermissionLoginDomainList();
                                        pagePermissionCustomSharingList = channelPage.getPagePermissionCustomSharingList();
                                        pagePermissionLocationList = channelPage.getPagePermissionLocationList();
                                        // Recomputed so that the next dialog opens with the merged
                                        // private users already selected.
                                        selContacts = getCustomSharingContacts(pagePermissionCustomSharingList);
                                        // Reapplies the link-sharing radio state. On a pane-1
                                        // instance the radio fields are null, and the resulting
                                        // exception is caught inside initData.
                                        initData(0);
                                        // Update Lists into Screen on the fly
                                        if(pageCustomLoginDomainsAdapter!=null){
                                            pageCustomLoginDomainsAdapter.notifyDataSetChanged();
                                        }
                                        if(pagerPermissionsContactsStickyListAdapter!=null){
                                            pagerPermissionsContactsStickyListAdapter.notifyDataSetChanged();
                                        }
                                        if(pagePermissionLocationAdapter!=null){
                                            pagePermissionLocationAdapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Root reference of the default Firebase database. addEmailContact reads "user_status/<id>"
     * below it.
     */
    private DatabaseReference rapoFirebaseRef =  FirebaseDatabase.getInstance().getReference();


    /**
     * The helper and both DAOs are fetched once per fragment instance through their getInstance
     * factories and are shared by every lookup in this class.
     */
    private RapoDBHelper dbHelper = RapoDBHelper.getRapoDBInstance(getContext());
    private ContactDAO contactDAO = ContactDAO.getInstance(dbHelper);
    private ChannelDAO channelDAO = ChannelDAO.getInstance(dbHelper);

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Rebuilds the domain list, loads the page once from the "page_id" argument, then inflates the
     * layout for "pos" and wires it through initUI. With no arguments, or a pos other than 0 or 1,
     * it returns the base Fragment result.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // A new list is built on each call, and the spinner adapters built in initUI wrap this new
        // instance.
        channelURLDomainList = new ArrayList<>();
        Domain d1 = new Domain();
        d1.setName("https://share-one.example");
        Domain d2 = new Domain();
        d2.setName("https://share-two.example");
        Domain d3 = new Domain();
        d3.setName("https://share-three.example");

        channelURLDomainList.add(d1);
        channelURLDomainList.add(d2);
        channelURLDomainList.add(d3);

        Bundle bundle = getArguments();
        if(bundle!=null){

            // Bundle.getInt returns 0 when "pos" is absent, so a bundle without it shows the
            // link-sharing pane.
            int pos = bundle.getInt("pos");
            if(bundle.containsKey("page_id")){
                // The page is loaded only on the first view creation, so a view recreated on the
                // same instance keeps the lists already edited in memory.
                if(channelPage==null){
                    channelPage = channelDAO.getChannelPageByFBID(bundle.getString("page_id"));
                    if(channelPage!=null){
                        channel = channelDAO.getChannelById(channelPage.getChannelId());
                        pagePermissionLoginDomainList = channelPage.getPagePermissionLoginDomainList();
                        pagePermissionCustomSharingList = channelPage.getPagePermissionCustomSharingList();
                        pagePermissionLocationList = channelPage.getPagePermissionLocationList();
                        // Maps each custom sharing row to a local contact with its role set, so
                        // the dialog can preselect those contacts.
                        selContacts = getCustomSharingContacts(pagePermissionCustomSharingList);
                        Log.d("@PagePermissions","POS:"+pagePermissionLoginDomainList.size()+"#"+pagePermissionCustomSharingList.size()+"#"+pagePermissionLocationList.size()+"####Custom Sharing Contacts size:"+selContacts.size());
                    }else{
                        Log.d("@PagePermissions","Page not found");
                    }
                }
            }
            Log.d("@PagePermissions","POS:"+pos+"#"+bundle.getString("page_id"));
            // Pane 0 uses the link-sharing layout and pane 1 the access-restrictions layout.
            // initUI and initData branch on the same value.
            if(pos == 0){
                View view = inflater.inflate(R.layout.page_permission_link_sharing,container,false);
                initUI(view, pos);
                return view;
            }else if(pos == 1){
                View view1 = inflater.inflate(R.layout.page_permission_access_restrictions,container,false);
                initUI(view1, pos);
                return view1;
            }
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        try {
            // Listens for the "io.garronex.channel" action while resumed. RECEIVER_NOT_EXPORTED
            // keeps broadcasts from other apps from reaching pageReceiver.
            ContextCompat.registerReceiver(getContext(), pageReceiver, new IntentFilter("io.garronex.channel"), ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        try {
            // Paired with the registration in onResume. If registration failed, unregisterReceiver
            // throws IllegalArgumentException, which the catch absorbs.
            getContext().unregisterReceiver(pageReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    /**
     * Resolves each sharing row to a local contact by user ID and copies the row's permission into
     * the contact's role. Rows whose user is not stored locally are skipped, so 3 rows with one
     * unknown user yield 2 contacts. If iteration throws, for example on a null list, the contacts
     * gathered so far are returned.
     */
    public List<Contact> getCustomSharingContacts(List<PagePermissionCustomSharing> sharings){
        List<Contact> list = new ArrayList<>();
        try{
            for (PagePermissionCustomSharing sharing:sharings) {
                Contact contact = contactDAO.getContactByRuId(sharing.getRapo_user_id());
                if(contact!=null){
                    contact.setRole(sharing.getPermission());
                    list.add(contact);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return list;
    }


    /**
     * Finds the views for the given pane, binds adapters and click handlers, and finally calls
     * initData so the controls reflect the stored permissions. It reads channelPage directly, so
     * onCreateView must have found the page.
     */
    private void initUI(View paneView, int pos) {
        if(pos == 0){

            //UI for Page Link Sharing
            panelLinkSharingPublicURLS = (LinearLayout) paneView.findViewById(R.id.panelLinkSharingPublicURLS);
            panelLinkSharingAnyOneURLS = (LinearLayout) paneView.findViewById(R.id.panelLinkSharingAnyOneURLS);
            panelPageAccessPrivateURL = (LinearLayout) paneView.findViewById(R.id.panelPageAccessPrivateURL);

            radioLinkSharingPublic = (RadioButton) paneView.findViewById(R.id.radioLinkSharingPublic);
            listLinkSharingPublicDomains = (Spinner)paneView.findViewById(R.id.listLinkSharingPublicDomains);
            listLinkSharingPublicUniqueDomains = (Spinner)paneView.findViewById(R.id.listLinkSharingPublicUniqueDomains);
            listLinkSharingAnyOneNameDomains = (Spinner)paneView.findViewById(R.id.listLinkSharingAnyOneNameDomains);
            listLinkSharingAnyOneDomains = (Spinner)paneView.findViewById(R.id.listLinkSharingAnyOneDomains);
            radioLinkSharingAnyOne = (RadioButton) paneView.findViewById(R.id.radioLinkSharingAnyOne);
            listLinkSharingPublicDomains = (Spinner)paneView.findViewById(R.id.listLinkSharingPublicDomains);
            txtLinkSharingPublicUrl = (TextView) paneView.findViewById(R.id.txtLinkSharingPublicUrl);
            imgCopyLinkSharingPublicUrl = (ImageView) paneView.findViewById(R.id.imgCopyLinkSharingPublicUrl);
            imgShareLinkSharingPublicUrl = (ImageView) paneView.findViewById(R.id.imgShareLinkSharingPublicUrl);
            txtLinkSharingPublicUniqueUrl = (TextView) paneView.findViewById(R.id.txtLinkSharingPublicUniqueUrl);
            imgCopyLinkSharingPublicUniqueUrl = (ImageView) paneView.findViewById(R.id.imgCopyLinkSharingPublicUniqueUrl);
            imgShareLinkSharingPublicUniqueUrl = (ImageView) paneView.findViewById(R.id.imgShareLinkSharingPublicUniqueUrl);
            txtLinkSharingAnyOneNameUrl = (TextView) paneView.findViewById(R.id.txtLinkSharingAnyOneNameUrl);
            txtLinkSharingAnyOneUrl = (TextView) paneView.findViewById(R.id.txtLinkSharingAnyOneUrl);
            imgCopyLinkSharingAnyOneUniqueUrl = (ImageView) paneView.findViewById(R.id.imgCopyLinkSharingAnyOneUniqueUrl);
            imgCopyLinkSharingAnyOneUrl = (ImageView) paneView.findViewById(R.id.imgCopyLinkSharingAnyOneUrl);
            imgShareLinkSharingAnyOneUrl = (ImageView) paneView.findViewById(R.id.imgShareLinkSharingAnyOneUrl);
            imgShareLinkSharingAnyOneUniqueUrl = (ImageView) paneView.findViewById(R.id.imgShareLinkSharingAnyOneUniqueUrl);

            // Each spinner gets its own ArrayAdapter over the same domain list, so position N in
            // every spinner refers to the same domain.
            listLinkSharingPublicDomainsAdapter = new ArrayAdapter<>(getContext(), R.layout.spinner_textview2, channelURLDomainList);
            listLinkSharingPublicDomains.setAdapter(listLinkSharingPublicDomainsAdapter);

            listLinkSharingPublicUniqueDomainsAdapter = new ArrayAdapter<>(getContext(), R.layout.spinner_textview2, channelURLDomainList);
            listLinkSharingPublicUniqueDomains.setAdapter(listLinkSharingPublicUniqueDomainsAdapter);

            listLinkSharingAnyOnePageNameDomainsAdapter = new ArrayAdapter<>(getContext(), R.layout.spinner_textview2, channelURLDomainList);
            listLinkSharingAnyOneNameDomains.setAdapter(listLinkSharingAnyOnePageNameDomainsAdapter);

            listLinkSharingAnyOneDomainsAdapter = new ArrayAdapter<>(getContext(), R.layout.spinner_textview2, channelURLDomainList);
            listLinkSharingAnyOneDomains.setAdapter(listLinkSharingAnyOneDomainsAdapter);

            // The text fields show only the path part, such as "/team" for unique name "team". The
            // domain is prefixed only when a URL is copied or shared.
            txtLinkSharingPublicUrl.setText("/"+channelPage.getUniqueName());
            txtLinkSharingPublicUniqueUrl.setText("/"+channelPage.getUniqueID());
            txtLinkSharingAnyOneUrl.setText("/"+channelPage.getUniqueID());

            radioPageAccessPrivate = (RadioButton) paneView.findViewById(R.id.radioPageAccessPrivate);
            listLinkSharingPrivateNameDomains = (Spinner) paneView.findViewById(R.id.listLinkSharingPrivateNameDomains);
            listPageAccessPrivatePageNameDomainsAdapter = new ArrayAdapter<>(getContext(), R.layout.spinner_textview2, channelURLDomainList);
            listLinkSharingPrivateNameDomains.setAdapter(listPageAccessPrivatePageNameDomainsAdapter);

            listPageAccessPrivateDomains = (Spinner) paneView.findViewById(R.id.listPageAccessPrivateDomains);
            listPageAccessPrivateDomainsAdapter = new ArrayAdapter<>(getContext(), R.layout.spinner_textview2, channelURLDomainList);
            listPageAccessPrivateDomains.setAdapter(listPageAccessPrivateDomainsAdapter);

            txtLinkSharingPrivateNameUrl = (TextView) paneView.findViewById(R.id.txtLinkSharingPrivateNameUrl);

            txtPageAccessPrivateUrl = (TextView) paneView.findViewById(R.id.txtPageAccessPrivateUrl);

            imgCopyPageAccessPrivateNameUrl = (ImageView) paneView.findViewById(R.id.imgCopyPageAccessPrivateNameUrl);
            imgCopyPageAccessPrivateUniqueUrl = (ImageView) paneView.findViewById(R.id.imgCopyPageAccessPrivateUniqueUrl);
            imgShareLinkSharingPrivateUrl = (ImageView) paneView.findViewById(R.id.imgSharePageAccessPrivateNameUrl);
            imgSharePageAccessPrivateUniqueUrl = (ImageView) paneView.findViewById(R.id.imgSharePageAccessPrivateUniqueUrl);

            //UI for managing private page users
            btnAddOrRemovePrivateUsers = (Button) paneView.findViewById(R.id.btnAddOrRemovePrivateUsers);

            listSelectedPageAccessPrivateUsers = (RecyclerView) paneView.findViewById(R.id.listSelectedPageAccessPrivateUsers);
            LinearLayoutManager verticalLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
            listSelectedPageAccessPrivateUsers.setLayoutManager(verticalLayoutManager);

            // Shows the page's current private users. The dialog's Add button replaces this
            // adapter with one built from the dialog's selection.
            pagePermissionAccessUserListAdapter = new PagePermissionAccessUserListAdapter(getContext(), channelPage.getPagePermissionCustomSharingList(),contactDAO);
            listSelectedPageAccessPrivateUsers.setAdapter(pagePermissionAccessUserListAdapter);




            txtLinkSharingAnyOneNameUrl.setText("/"+channelPage.getUniqueName());
            txtLinkSharingPrivateNameUrl.setText("/"+channelPage.getUniqueName());
            // The label reflects whether the page already has private users: one or more rows
            // gives "Update users".
            if(channelPage.getPagePermissionCustomSharingList().size()>0){
                btnAddOrRemovePrivateUsers.setText("Update users");
            }else{
                btnAddOrRemovePrivateUsers.setText("Add users");
            }
            txtPageAccessPrivateUrl.setText("/"+channelPage.getUniqueID());

            // Each radio handler clears the other two radios itself, shows its own URL panel and
            // hides the others. It writes the sharing type into the first link-sharing entry,
            // which must exist, and then notifies the host activity.
            radioLinkSharingPublic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        radioLinkSharingAnyOne.setChecked(false);
                        radioPageAccessPrivate.setChecked(false);
                        panelLinkSharingPublicURLS.setVisibility(View.VISIBLE);
                        panelLinkSharingAnyOneURLS.setVisibility(View.GONE);
                        panelPageAccessPrivateURL.setVisibility(View.GONE);

                        // Private users can be managed only under type 2, so the button is
                        // disabled and greyed for the public and anyone types.
                        btnAddOrRemovePrivateUsers.setEnabled(false);
                        btnAddOrRemovePrivateUsers.setBackgroundResource(R.drawable.bg_btn6);
                        btnAddOrRemovePrivateUsers.setTextColor(ContextCompat.getColor(getContext(), R.color.clr_dark_gray));

                        // The type codes 0, 1 and 2 stand for the public, anyone and private
                        // radios. initData maps them back to the same UI states.
                        channelPage.getPagePermissionLinkSharingList().get(0).setLinkSharingType(0);

                        ((ChannelPagePermissions)getContext()).pagePermissionsGotChanged(pos);
                        ((ChannelPagePermissions)getContext()).updateNavigation();
                }
            });
            radioLinkSharingAnyOne.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                        radioLinkSharingPublic.setChecked(false);
                        radioPageAccessPrivate.setChecked(false);
                        panelLinkSharingPublicURLS.setVisibility(View.GONE);
                        panelLinkSharingAnyOneURLS.setVisibility(View.VISIBLE);
                        panelPageAccessPrivateURL.setVisibility(View.GONE);

                        btnAddOrRemovePrivateUsers.setEnabled(false);
                        btnAddOrRemovePrivateUsers.setBackgroundResource(R.drawable.bg_btn6);
                        btnAddOrRemovePrivateUsers.setTextColor(ContextCompat.getColor(getContext(), R.color.clr_dark_gray));

                        // Same flow as the public handler, but it stores type 1 and shows the
                        // anyone panel.
                        channelPage.getPagePermissionLinkSharingList().get(0).setLinkSharingType(1);
                        ((ChannelPagePermissions)getContext()).updateNavigation();
                        ((ChannelPagePermissions)getContext()).pagePermissionsGotChanged(pos);

                }
            });
            radioPageAccessPrivate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        radioLinkSharingPublic.setChecked(false);
                        radioLinkSharingAnyOne.setChecked(false);
                        panelLinkSharingPublicURLS.setVisibility(View.GONE);
                        panelLinkSharingAnyOneURLS.setVisibility(View.GONE);
                        panelPageAccessPrivateURL.setVisibility(View.VISIBLE);

                        // Only the private option enables the user button and gives it the active
                        // background and white text.
                        btnAddOrRemovePrivateUsers.setEnabled(true);
                        btnAddOrRemovePrivateUsers.setBackgroundResource(R.drawable.bg_btn2);
                        btnAddOrRemovePrivateUsers.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));

                        channelPage.getPagePermissionLinkSharingList().get(0).setLinkSharingType(2);
                        ((ChannelPagePermissions)getContext()).updateNavigation();
                        ((ChannelPagePermissions)getContext()).pagePermissionsGotChanged(pos);
                }
            });
            // Builds the private-user dialog from a fresh layout on each click, starts a contact
            // search with the current search text, and wires cancel, add, clear and add-email
            // actions. The dialog widgets are kept in fields because GroupNewContactsTask and
            // addEmailContact update them later.
            btnAddOrRemovePrivateUsers.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.page_permission_custom_sharing,null);

                    txtSearchPagePermissionContact = (EditText)dialogView.findViewById(R.id.txtSearchPagePermissionContact);
                    btnAddEmailContactToPrivateAccess = (Button)dialogView.findViewById(R.id.btnAddEmailContactToPrivateAccess);
                    btnClearSearch = (ImageView)dialogView.findViewById(R.id.btnClearSearch);

                    listPagePermissionContacts = (RecyclerView)dialogView.findViewById(R.id.listPagePermissionContacts);
                    LinearLayoutManager verticalLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
                    listPagePermissionContacts.setLayoutManager(verticalLayoutManager);


                    listRapoContacts = (StickyListHeadersListView)dialogView.findViewById(R.id.listRapoContacts);

                    panelSelection = (LinearLayout)dialogView.findViewById(R.id.panelSelection);
                    listSelContacts = (RecyclerView)dialogView.findViewById(R.id.listSelContacts);
                    LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
                    listSelContacts.setLayoutManager(horizontalLayoutManager);



                    btnCancelPrivateUsers = (Button)dialogView.findViewById(R.id.btnCancelPrivateUsers);
                    btnAddPrivateUsers  = (Button)dialogView.findViewById(R.id.btnAddPrivateUsers);

                    // Fills the contact list before the user types anything. The task builds the
                    // sticky adapter that the Add button reads.
                    new GroupNewContactsTask().execute(txtSearchPagePermissionContact.getText().toString());


                    txtSearchPagePermissionContact.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // Each edit starts another GroupNewContactsTask. AsyncTask.execute
                            // queues them on its serial executor, so the searches finish in the
                            // order they were typed.
                            if(s.length()>0){
                                btnClearSearch.setVisibility(View.VISIBLE);
                            }else{
                                btnClearSearch.setVisibility(View.GONE);
                            }
                            new GroupNewContactsTask().execute(s.toString());
                        }
                    });

                    btnClearSearch.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clearing the text fires afterTextChanged, which hides this button
                            // and reruns the search. The email flow relies on this to reset the
                            // list after adding a contact.
                            txtSearchPagePermissionContact.setText("");
                        }
                    });

                    builder.setView(dialogView);
                    // show() returns the dialog that the cancel and add handlers below capture and
                    // dismiss.
                    AlertDialog dialog = builder.show();

                    btnCancelPrivateUsers.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(dialog!=null){
                                dialog.dismiss();
                            }
                        }
                    });

                    btnAddPrivateUsers.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Rebuilds the private-user list from the dialog's selected contacts
                            // and shows it under the page. The pagePermissionCustomSharingList
                            // field itself is left as it was; only the displayed adapter gets the
                            // rebuilt list.
                            pagePermissionAccessUserListAdapter = new PagePermissionAccessUserListAdapter(getContext(), getPagePermissionCustomSharingList(),contactDAO);
                            listSelectedPageAccessPrivateUsers.setAdapter(pagePermissionAccessUserListAdapter);
                            if(dialog!=null){
                                dialog.dismiss();
                            }

                        }
                    });

                    btnAddEmailContactToPrivateAccess.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Disabled while the request is in flight. The failure paths in
                            // addEmailContact and the no-status branch of its Firebase read turn
                            // it back on.
                            btnAddEmailContactToPrivateAccess.setEnabled(false);
                            btnAddEmailContactToPrivateAccess.setBackgroundResource(R.drawable.bg_btn6);
                            btnAddEmailContactToPrivateAccess.setTextColor(ContextCompat.getColor(getContext(), R.color.clr_dark_gray));

                            addEmailContact(txtSearchPagePermissionContact.getText().toString());
                        }
                    });
                }
            });

            imgCopyLinkSharingPublicUrl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Joins the domain at the spinner's selected position with "/" and the page's
                    // unique name, copies the result to the clipboard as plain text, and confirms
                    // with a toast.
                    String pageUrl = channelURLDomainList.get(listLinkSharingPublicDomains.getSelectedItemPosition()).getName() + "/" + channelPage.getUniqueName();
                    ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("page_url", pageUrl);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getContext(), "URL Copied!!!", Toast.LENGTH_SHORT).show();
                }
            });

            imgCopyLinkSharingPublicUniqueUrl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same as the public name copy, but with the unique-ID spinner and the page's
                    // unique ID.
                    String pageUrl = channelURLDomainList.get(listLinkSharingPublicUniqueDomains.getSelectedItemPosition()).getName() + "/" + channelPage.getUniqueID();
                    ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("page_unique_url", pageUrl);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getContext(), "URL Copied!!!", Toast.LENGTH_SHORT).show();
                }
            });


            imgShareLinkSharingPublicUrl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The shared text concatenates the selected Domain entry's string form, "/",
                    // and the unique name. It goes out as an ACTION_SEND plain-text intent started
                    // straight from the fragment.
                    String pageUrl = channelURLDomainList.get(listLinkSharingPublicDomains.getSelectedItemPosition()) + "/" + channelPage.getUniqueName();
                    Intent shareUrlIntent = new Intent();
                    shareUrlIntent.setAction(Intent.ACTION_SEND);
                    shareUrlIntent.putExtra(Intent.EXTRA_TEXT, pageUrl);
                    shareUrlIntent.setType("text/plain");
                    startActivity(shareUrlIntent);
                }
            });

            imgShareLinkSharingPublicUniqueUrl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shares the unique-ID form for the public option, using the public unique-ID
                    // spinner.
                    String pageUrl = channelURLDomainList.get(listLinkSharingPublicUniqueDomains.getSelectedItemPosition()) + "/" + channelPage.getUniqueID();
                    Intent shareUrlIntent = new Intent();
                    shareUrlIntent.setAction(Intent.ACTION_SEND);
                    shareUrlIntent.putExtra(Intent.EXTRA_TEXT, pageUrl);
                    shareUrlIntent.setType("text/plain");
                    startActivity(shareUrlIntent);
                }
            });

            imgCopyLinkSharingAnyOneUrl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copies the name-based URL for the anyone option, using that option's name
                    // spinner.
                    String pageUrl = channelURLDomainList.get(listLinkSharingAnyOneNameDomains.getSelectedItemPosition()).getName() + "/" + channelPage.getUniqueName();
                    ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("page_url", pageUrl);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getContext(), "URL Copied!!!", Toast.LENGTH_SHORT).show();
                }
            });

            imgCopyLinkSharingAnyOneUniqueUrl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copies the unique-ID URL for the anyone option, using that option's
                    // unique-ID spinner.
                    String pageUrl = channelURLDomainList.get(listLinkSharingAnyOneDomains.getSelectedItemPosition()).getName() + "/" + channelPage.getUniqueID();
                    ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("page_unique_url", pageUrl);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getContext(), "URL Copied!!!", Toast.LENGTH_SHORT).show();
                }
            });

            imgShareLinkSharingAnyOneUrl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String pageUrl = channelURLDomainList.get(listLinkSharingAnyOneNameDomains.getSelectedItemPosition()) + "/" + channelPage.getUniqueName();
                    Intent shareUrlIntent = new Intent();
                    shareUrlIntent.setAction(Intent.ACTION_SEND);
                    shareUrlIntent.putExtra(Intent.EXTRA_TEXT, pageUrl);
                    shareUrlIntent.setType("text/plain");
                    startActivity(shareUrlIntent);
                }
            });

            imgShareLinkSharingAnyOneUniqueUrl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String pageUrl = channelURLDomainList.get(listLinkSharingAnyOneDomains.getSelectedItemPosition()) + "/" + channelPage.getUniqueID();
                    Intent shareUrlIntent = new Intent();
                    shareUrlIntent.setAction(Intent.ACTION_SEND);
                    shareUrlIntent.putExtra(Intent.EXTRA_TEXT, pageUrl);
                    shareUrlIntent.setType("text/plain");
                    startActivity(shareUrlIntent);
                }
            });

            imgCopyPageAccessPrivateNameUrl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copies the name-based URL for the private option, using the private name
                    // spinner.
                    String pageUrl = channelURLDomainList.get(listLinkSharingPrivateNameDomains.getSelectedItemPosition()).getName() + "/" + channelPage.getUniqueName();
                    ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("page_url", pageUrl);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getContext(), "URL Copied!!!", Toast.LENGTH_SHORT).show();
                }
            });

            imgCopyPageAccessPrivateUniqueUrl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copies the unique-ID URL for the private option, using the private unique-ID
                    // spinner.
                    String pageUrl = channelURLDomainList.get(listPageAccessPrivateDomains.getSelectedItemPosition()).getName() + "/" + channelPage.getUniqueID();
                    ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("page_unique_url", pageUrl);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getContext(), "URL Copied!!!", Toast.LENGTH_SHORT).show();
                }
            });

            imgShareLinkSharingPrivateUrl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shares the name-based text for the private option through the same
                    // ACTION_SEND pattern as the other share buttons.
                    String pageUrl = channelURLDomainList.get(listLinkSharingPrivateNameDomains.getSelectedItemPosition()) + "/" + channelPage.getUniqueName();
                    Intent shareUrlIntent = new Intent();
                    shareUrlIntent.setAction(Intent.ACTION_SEND);
                    shareUrlIntent.putExtra(Intent.EXTRA_TEXT, pageUrl);
                    shareUrlIntent.setType("text/plain");
                    startActivity(shareUrlIntent);
                }
            });

            imgSharePageAccessPrivateUniqueUrl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String pageUrl = channelURLDomainList.get(listPageAccessPrivateDomains.getSelectedItemPosition()) + "/" + channelPage.getUniqueID();
                    Intent shareUrlIntent = new Intent();
                    shareUrlIntent.setAction(Intent.ACTION_SEND);
                    shareUrlIntent.putExtra(Intent.EXTRA_TEXT, pageUrl);
                    shareUrlIntent.setType("text/plain");
                    startActivity(shareUrlIntent);
                }
            });



        }else  if(pos == 1){

            //UI for Page Access Restrictions
            tabPageAccessRestrictions = (TabLayout)paneView.findViewById(R.id.tabPageAccessRestrictions);

             // The two restriction panels sit in one layout, and only one is visible at a time,
             // switched by the tab listener below.
             pageAccessEmailDomain = (RelativeLayout) paneView.findViewById(R.id.pageAccessEmailDomain);
             pageAccessLocations = (RelativeLayout) paneView.findViewById(R.id.pageAccessLocations);

            // Tabs are added in this order, so position 0 is email domain and position 1 is user
            // location, as the listener expects.
            TabLayout.Tab tabEmailDomain = tabPageAccessRestrictions.newTab().setText("Email Domain");
            tabPageAccessRestrictions.addTab(tabEmailDomain);

            TabLayout.Tab tabUserLocations = tabPageAccessRestrictions.newTab().setText("User Location");
            tabPageAccessRestrictions.addTab(tabUserLocations);

            // TabLayout selects the first tab as it is added, before this listener exists, so the
            // starting panel visibility comes from the layout. Every later selection also asks the
            // host activity to update its navigation.
            tabPageAccessRestrictions.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    if(tab.getPosition()==0){
                        pageAccessEmailDomain.setVisibility(View.VISIBLE);
                        pageAccessLocations.setVisibility(View.GONE);
                    }else{
                        pageAccessEmailDomain.setVisibility(View.GONE);
                        pageAccessLocations.setVisibility(View.VISIBLE);
                    }
                    ((ChannelPagePermissions)getContext()).updateNavigation();
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });

            //Email Domain UI
            listCustomLoginDomains = (RecyclerView)paneView.findViewById(R.id.listCustomLoginDomains);
            LinearLayoutManager verticalLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
            listCustomLoginDomains.setLayoutManager(verticalLayoutManager);

            // A placeholder row with ID -1 and item type 0 is placed at index 0 of the domain list
            // for the adapter. Whether a second view creation adds another one depends on how
            // PagePermissionLoginDomain defines equals.
            PagePermissionLoginDomain domain = new PagePermissionLoginDomain();
            domain.setId(-1);
            domain.setItemType(0);
            domain.setPermission(0);
            if(!pagePermissionLoginDomainList.contains(domain)){
                pagePermissionLoginDomainList.add(0,domain);
            }

            // The adapter holds the same list that updateCustomLoginDomain and
            // deleteCustomLoginDomain edit, so a notify after those calls redraws the rows.
            pageCustomLoginDomainsAdapter = new PageCustomLoginDomainsAdapter(getContext(), pagePermissionLoginDomainList);
            listCustomLoginDomains.setAdapter(pageCustomLoginDomainsAdapter);


            //User Locations UI
            listPagePermissionLocations = (RecyclerView) paneView.findViewById(R.id.listPagePermissionLocations);
            LinearLayoutManager lm = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
            listPagePermissionLocations.setLayoutManager(lm);

            // A "Select Country" placeholder with ID -1 is placed at index 0 of the location list,
            // guarded by contains() in the same way as the domain placeholder.
            PagePermissionLocation permissionLocation = new PagePermissionLocation();
            permissionLocation.setId(-1);
            permissionLocation.setType(0);
            permissionLocation.setCountry("Select Country");
            if(!pagePermissionLocationList.contains(permissionLocation)){
                pagePermissionLocationList.add(0,permissionLocation);
            }

            pagePermissionLocationAdapter = new PagePermissionLocationAdapter(getContext(), pagePermissionLocationList);
            listPagePermissionLocations.setAdapter(pagePermissionLocationAdapter);

        }
        // Runs for both panes, but only pos 0 changes anything in initData.
        initData(pos);

    }

    /**
     * Reads the sharing type from the first link-sharing entry and sets the radios, the visible
     * URL panel and the user button to match. Types other than 0, 1 and 2 leave the controls as
     * inflated. An empty list, missing views or a missing page throw inside the try and are only
     * printed.
     */
    public void initData(int pos){


            try{
                if(channelPage!=null){
                    if(pos==0){
                        PagePermissionLinkSharing pagePermissionLinkSharing = channelPage.getPagePermissionLinkSharingList().get(0);
                        if(pagePermissionLinkSharing!=null){
                            if(pagePermissionLinkSharing.getLinkSharingType()==0){
                                radioLinkSharingPublic.setChecked(true);
                                radioLinkSharingAnyOne.setChecked(false);
                                radioPageAccessPrivate.setChecked(false);
                                panelLinkSharingPublicURLS.setVisibility(View.VISIBLE);
                                panelLinkSharingAnyOneURLS.setVisibility(View.GONE);
                                panelPageAccessPrivateURL.setVisibility(View.GONE);

                                btnAddOrRemovePrivateUsers.setEnabled(false);
                                btnAddOrRemovePrivateUsers.setBackgroundResource(R.drawable.bg_btn6);
                                btnAddOrRemovePrivateUsers.setTextColor(ContextCompat.getColor(getContext(), R.color.clr_dark_gray));

                            }else if(pagePermissionLinkSharing.getLinkSharingType()==1){
                                radioLinkSharingPublic.setChecked(false);
                                radioLinkSharingAnyOne.setChecked(true);
                                panelLinkSharingPublicURLS.setVisibility(View.GONE);
                                panelLinkSharingAnyOneURLS.setVisibility(View.VISIBLE);
                                panelPageAccessPrivateURL.setVisibility(View.GONE);
                                radioPageAccessPrivate.setChecked(false);

                                btnAddOrRemovePrivateUsers.setEnabled(false);
                                btnAddOrRemovePrivateUsers.setBackgroundResource(R.drawable.bg_btn6);
                                btnAddOrRemovePrivateUsers.setTextColor(ContextCompat.getColor(getContext(), R.color.clr_dark_gray));

                            }else if(pagePermissionLinkSharing.getLinkSharingType()==2){
                                radioLinkSharingPublic.setChecked(false);
                                radioLinkSharingAnyOne.setChecked(false);
                                panelLinkSharingPublicURLS.setVisibility(View.GONE);
                                panelLinkSharingAnyOneURLS.setVisibility(View.GONE);
                                panelPageAccessPrivateURL.setVisibility(View.VISIBLE);
                                radioPageAccessPrivate.setChecked(true);

                                btnAddOrRemovePrivateUsers.setEnabled(true);
                                btnAddOrRemovePrivateUsers.setBackgroundResource(R.drawable.bg_btn2);
                                btnAddOrRemovePrivateUsers.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));

                                if(channelPage.getPagePermissionCustomSharingList().size()>0){
                                    btnAddOrRemovePrivateUsers.setText("Update users");
                                }else{
                                    btnAddOrRemovePrivateUsers.setText("Add users");
                                }

                            }
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }

    }


    public TabLayout getTabPageAccessRestrictions() {
        return tabPageAccessRestrictions;
    }

    public void setTabPageAccessRestrictions(TabLayout tabPageAccessRestrictions) {
        this.tabPageAccessRestrictions = tabPageAccessRestrictions;
    }

    public ChannelPage getChannelPage() {
        return channelPage;
    }

    /**
     * Has to be called before onCreateView to take effect without a DAO lookup. It does not
     * refresh the list fields or channel.
     */
    public void setChannelPage(ChannelPage channelPage) {
        this.channelPage = channelPage;
    }

    /**
     * Appends without checking for an equal entry, unlike updatePageLocation. The pane-1 adapter
     * must already exist, or the notify throws.
     */
    public void updateCustomLoginDomain(PagePermissionLoginDomain domain){
              pagePermissionLoginDomainList.add(domain);
              pageCustomLoginDomainsAdapter.notifyDataSetChanged();
    }

    /**
     * List.remove drops the first entry equal to the given one, then the list is redrawn. Pane 1
     * must have been built first.
     */
    public void deleteCustomLoginDomain(PagePermissionLoginDomain domain){
        pagePermissionLoginDomainList.remove(domain);
        pageCustomLoginDomainsAdapter.notifyDataSetChanged();
    }

    public void deletePageLocation(PagePermissionLocation location){
        pagePermissionLocationList.remove(location);
        pagePermissionLocationAdapter.notifyDataSetChanged();
    }

    /**
     * Adds the location only if no equal entry exists. Otherwise it shows a toast and leaves the
     * list unchanged.
     */
    public void updatePageLocation(PagePermissionLocation location){
            if(!pagePermissionLocationList.contains(location)){
                pagePermissionLocationList.add(location);
                pagePermissionLocationAdapter.notifyDataSetChanged();
            }else{
                Toast.makeText(getContext(), "Location already exist!!!", Toast.LENGTH_SHORT).show();
            }
    }

    /**
     * Inserts or updates: when an equal row already exists, only its permission is overwritten
     * with the incoming one. For example, an existing row with permission 0 and an equal incoming
     * row with permission 1 leaves one row with permission 1.
     */
    public void updateCustomSharing(PagePermissionCustomSharing customSharing){
        if(!pagePermissionCustomSharingList.contains(customSharing)){
            pagePermissionCustomSharingList.add(customSharing);
        }else{
           pagePermissionCustomSharingList.get(pagePermissionCustomSharingList.indexOf(customSharing)).setPermission(customSharing.getPermission());
        }
    }

    /**
     * Removes the first equal row and logs when one was found. Otherwise it does nothing.
     */
    public void deleteCustomSharing(PagePermissionCustomSharing customSharing){
        if(pagePermissionCustomSharingList.remove(customSharing)){
            Log.d("@CustomSharing","It is deleted!!!");
        }
    }



    /**
     * Returns the first link-sharing entry, the one the radio handlers write to. Throws if the
     * page or that list is missing.
     */
    public PagePermissionLinkSharing getPageLinkSharing(){
        return channelPage.getPagePermissionLinkSharingList().get(0);
    }

    public List<PagePermissionLoginDomain> getPagePermissionLoginDomainList() {
        return pagePermissionLoginDomainList;
    }

    public List<PagePermissionLocation> getPagePermissionLocationList() {
        return pagePermissionLocationList;
    }

    /**
     * After the contact dialog has created its adapter, this returns a new list built from the
     * selected contacts, with each contact's role written back as the permission, the reverse of
     * getCustomSharingContacts. Before that, it returns the stored field list.
     */
    public List<PagePermissionCustomSharing> getPagePermissionCustomSharingList() {
        if(pagerPermissionsContactsStickyListAdapter!=null){
            List<PagePermissionCustomSharing> permissionCustomSharingList = new ArrayList<>();
            List<Contact> _contactList = pagerPermissionsContactsStickyListAdapter.getSelContacts();
            Log.d("@CustomSharing", "Selected Contacts :"+_contactList.size());
            for (Contact contact: _contactList) {
                PagePermissionCustomSharing permissionCustomSharing = new PagePermissionCustomSharing();
                // Needs channel and channelPage loaded; a null channel throws here.
                permissionCustomSharing.setChannel_id(channel.getId());
                permissionCustomSharing.setChannel_page_id(channelPage.getId());
                permissionCustomSharing.setRapo_user_id(contact.getRapoUserId());
                permissionCustomSharing.setName(contact.getDispName());
                permissionCustomSharing.setColorCode(contact.getColorCode());
                permissionCustomSharing.setPermission(contact.getRole());
                permissionCustomSharingList.add(permissionCustomSharing);
            }
            return  permissionCustomSharingList;
        }else{
            return pagePermissionCustomSharingList;
        }




    }

    //Group and Add Contact to Adapter

    private class GroupNewContactsTask extends AsyncTask<String, Void, Void> {

        /**
         * Adds nothing to the base onPreExecute.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Searches contacts of types "1" and "2" for the given text, groups them, and builds the
         * sticky-list adapter off the UI thread. It carries the current selection forward so a new
         * search does not lose picked contacts. Any exception is printed and the previous adapter
         * field may stay in place.
         */
        @Override
        protected Void doInBackground(String... params) {
            try{
                rapoList = contactDAO.getContactsListByTypeAndSearch(new String[]{"1", "2"},params[0]);
                rapoGroups = getContactGroupList(rapoList);
                if(pagerPermissionsContactsStickyListAdapter!=null){
                    // Takes the previous adapter's selection before that adapter is replaced, so
                    // each search keeps what was picked under the earlier search.
                    selContacts = pagerPermissionsContactsStickyListAdapter.getSelContacts();
                }
                // Assigned to the field here and attached to the list view in onPostExecute, so
                // code reading the field in between sees an adapter not yet on screen.
                pagerPermissionsContactsStickyListAdapter = new PagerPermissionsContactsStickyListAdapter(getContext(), rapoList, rapoGroups,params[0],selContacts);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (params[0]!=null && params[0].matches(emailPattern) && rapoList.size()==0) {
                            btnAddEmailContactToPrivateAccess.setVisibility(View.VISIBLE);
                        }else{
                            btnAddEmailContactToPrivateAccess.setVisibility(View.GONE);
                        }

                        // The dialog's confirm label follows the carried-over selection: "Update"
                        // when at least one contact is selected.
                        if(selContacts.size()>0){
                            btnAddPrivateUsers.setText("Update");
                        }else{
                            btnAddPrivateUsers.setText("Add");
                        }
                    }
                });
            }catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void args) {
            super.onPostExecute(args);
            listRapoContacts.setAdapter(pagerPermissionsContactsStickyListAdapter);
            updateSelectionToolbar(pagerPermissionsContactsStickyListAdapter.getSelContacts());
        }
    }



    //Sort the selected contacts and refresh the selection panel
    public void updateSelectionToolbar(List<Contact> contacts){
        // Sorts the passed list in place with Contact.ContactTypeComparator and hands it to the
        // sticky adapter. If it is non-empty, it shows the horizontal strip with a new
        // SelectContactAdapter. The outer page button is relabelled to match, and an empty
        // selection hides the strip.
        try{
            Collections.sort(contacts, Contact.ContactTypeComparator);
            pagerPermissionsContactsStickyListAdapter.updateSelectionContacts(contacts);
            if(contacts.size()>0){
                pagerPermissionsContactsStickyListAdapter.notifyDataSetChanged();
                panelSelection.setVisibility(View.VISIBLE);
                selectContactAdapter = new SelectContactAdapter(getContext(), contacts);
                listSelContacts.setAdapter(selectContactAdapter);
                btnAddOrRemovePrivateUsers.setText("Update users");
            }else{
                panelSelection.setVisibility(View.GONE);
                btnAddOrRemovePrivateUsers.setText("Add users");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }



    /**
     * Builds three headers with fixed titles and per-type counts, where group i covers contact
     * type i. With a null list the counts come from the DAO per type string "0", "1" and "2".
     * Otherwise they are counted in memory, so a list with types [1, 1, 2] gives counts 0, 2 and
     * 1.
     */
    private ArrayList<ListGroup> getContactGroupList(List<Contact> arrayList) {
        ArrayList<ListGroup> list = new ArrayList<>();
        String[] grpList = new String[]{"PRIVATE MEMBERS", "MY RAPOS", "PEOPLE ON RAPO"};
        ListGroup listGroup;
        int count = 0;
        for (int i = 0; i < grpList.length; i++) {
            if(arrayList==null){
                count = contactDAO.getContactsTypeCount(String.valueOf(i));
            }else{
                count = getContactsTypeCount(i, arrayList);
            }
            // The header ID is the index plus one, and the index also serves as the contact type
            // of that group.
            listGroup = new ListGroup(i + 1, i, grpList[i], count);
            list.add(listGroup);
        }
        if(arrayList!=null){
            Log.d("@ContactGroups",arrayList.size()+":: MyRapo's Count:"+getContactsTypeCount(1,arrayList));
        }

        return list;
    }

    /**
     * Linear scan that counts contacts whose type equals the given value. An empty list gives 0.
     */
    private int getContactsTypeCount(int type, List<Contact> arrayList) {
        int cnt = 0;
        for (int i = 0; i < arrayList.size(); i++) {
            if (arrayList.get(i).getType() == type) {
                cnt++;
            }
        }
        return cnt;
    }


    public boolean isCustomSharingTouched() {
        return isCustomSharingTouched;
    }

    public void setCustomSharingTouched(boolean customSharingTouched) {
        isCustomSharingTouched = customSharingTouched;
    }


    /**
     * Registers the email address with the server and then selects the returned user in the
     * contact dialog. The request and Firebase callbacks run off the main thread, so every widget
     * change goes through runOnUiThread. The add-email button re-enables only on HTTP failure, a
     * non-success status or a missing Firebase status.
     */
    private void addEmailContact(String email){

        try{
            String url = "https://www.service.example/user/createEmailUser";
            // The server expects a form field "data" that holds a JSON array with one object
            // carrying the email and an empty thumb.
            JSONArray jsonArray = new JSONArray();
            JSONObject obj = new JSONObject();
            obj.put("email",email);
            obj.put("thumb","");
            jsonArray.put(obj);

            FormBody f = new FormBody.Builder()
                    .add("data",jsonArray.toString())
                    .build();
            Request r = new Request.Builder()
                    .url(url)
                    .post(f)
                    .build();

            // enqueue sends the request asynchronously, so this method returns at once and the
            // results arrive in the callbacks below.
            OKHttpSingleTon.getInstance(getContext())
            .getOkHttpClient()
            .newCall(r)
            .enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                    Log.d("@EmailChat", "ERROR:" + e.getMessage());
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), "Email account check failed!!!", Toast.LENGTH_SHORT).show();
                            btnAddEmailContactToPrivateAccess.setEnabled(true);
                            btnAddEmailContactToPrivateAccess.setBackgroundResource(R.drawable.bg_btn2);
                            btnAddEmailContactToPrivateAccess.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
                        }
                    });
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    if (response != null && response.isSuccessful()) {
                        try {
                            // The response body can be read only once; later steps parse this
                            // string.
                            String responseBody = response.body().string();
                            JSONObject jsonObject = new JSONObject(responseBody);
                            Log.d("@EmailChat", "Reponse:" + jsonObject);
                            // Continues only on status "ok". Any other status does nothing
                            // further, and the add-email button stays disabled.
                            if(jsonObject.getString("status").equalsIgnoreCase("ok")){
                                Log.d("@EmailChat", "Now you can continue!!!");
                                JSONArray dataArray = jsonObject.getJSONArray("data");
                                if(dataArray!=null){
                                    // Only the first array element is used. An empty array throws
                                    // here and lands in the catch below.
                                    final JSONObject data = dataArray.getJSONObject(0);
                                    if(data!=null){

                                        // The "key" value becomes the user ID used for the local
                                        // lookup and the Firebase path.
                                        String rapoId = data.getString("key");
                                        // fails the lookup when the response has no "type"
                                        data.getString("type");
                                        // An existing local contact is reused, and only a missing
                                        // email is filled in.
                                        Contact contact = contactDAO.getContactByRuId(rapoId);
                                        if(contact!=null){
                                            Log.d("@EmailChat", "Contact already exist locally");
                                            Log.d("@EmailChat", contact.getDispName() + "#" + contact.getRapoUserId() + "#" + contact.getColorCode() + "#" + contact.getEmail() + "#" + contact.getHasEmailChat() + "#" + contact.getPersonalChannelFBID());
                                            if(contact.getEmail()==null){
                                                contact.setEmail(email);
                                            }
                                        }
                                        if(contact==null){
                                            contact = new Contact();
                                            contact.setType(4);
                                            contact.setDispName(email.split("@")[0]);
                                            contact.setRapoUserId(rapoId);
                                            contact.setEmail(email);
                                        }
                                        // Copied into a final local so the Firebase listener and
                                        // the Runnables can capture it.
                                        final Contact finalEmailContact = contact;

                                        // One-time read of "user_status/<id>" to fill in the
                                        // profile before the contact is selected in the dialog.
                                        rapoFirebaseRef.child("user_status/" + rapoId).addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                if (dataSnapshot!=null && dataSnapshot.getValue() != null) {
                                                    HashMap<String, Object> value = (HashMap<String, Object>) dataSnapshot.getValue();
                                                    if (value != null) {
                                                        // The name falls back to the email's local part.
                                                        // Color and thumbnail become null when their keys
                                                        // are absent.
                                                        finalEmailContact.setDispName(value.containsKey("name") ? value.get("name").toString() : email.split("@")[0]);
                                                        finalEmailContact.setColorCode(value.containsKey("color_code") ? value.get("color_code").toString() : null);
                                                        finalEmailContact.setThumbUrl(value.containsKey("thumbnail") ? value.get("thumbnail").toString() : null);
                                                        finalEmailContact.setEmail(email);
                                                        finalEmailContact.setRapoUserId(rapoId);
                                                        getActivity().runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // Marks the contact as selected in the current
                                                                // sticky adapter, then clears the search. That
                                                                // reruns the search, and an empty search text hides
                                                                // the add-email button.
                                                                pagerPermissionsContactsStickyListAdapter.updateSelection(true,finalEmailContact);
                                                                btnClearSearch.performClick();
                                                            }
                                                        });
                                                    }
                                                }else{
                                                    // Without status data the contact is still selected
                                                    // with what is already known, and the add-email
                                                    // button is re-enabled before the search is cleared.
                                                    Log.d("@EmailChat", "User data not found!!!");
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            pagerPermissionsContactsStickyListAdapter.updateSelection(true,finalEmailContact);
                                                            btnAddEmailContactToPrivateAccess.setEnabled(true);
                                                            btnAddEmailContactToPrivateAccess.setBackgroundResource(R.drawable.bg_btn2);
                                                            btnAddEmailContactToPrivateAccess.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
                                                            btnClearSearch.performClick();
                                                        }
                                                    });
                                                }
                                            }

                                            // A cancelled read changes nothing, so the add-email
                                            // button stays disabled.
                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {
                                            }
                                        });
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Covers JSON errors such as a missing "status", "data", "key" or
                            // "type".
                            e.printStackTrace();
                            Log.d("@EmailChat", "ERROR:" + e.getMessage());
                        }
                    } else {

                        // Non-success HTTP code: shows a toast and re-enables the button, then
                        // throws an IOException that ends this callback.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getContext(), "Email account check failed!!!", Toast.LENGTH_SHORT).show();
                                btnAddEmailContactToPrivateAccess.setEnabled(true);
                                btnAddEmailContactToPrivateAccess.setBackgroundResource(R.drawable.bg_btn2);
                                btnAddEmailContactToPrivateAccess.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
                            }
                        });

                        throw new IOException("Unexpected code " + response);
                    }
                }
            });

        }catch (Exception e){
            // Only errors while building the JSON request land here; request errors arrive through
            // onFailure.
            e.printStackTrace();
        }

    }
}
