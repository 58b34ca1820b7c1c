package io.garronex;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import io.garronex.adapter.AddPageMemberStickyListAdapter;
import io.garronex.adapter.PageGroupAddMemberStickyListAdapter;
import io.garronex.dao.ContactDAO;
import io.garronex.model.Channel;
import io.garronex.model.ChannelPage;
import io.garronex.model.Contact;
import io.garronex.model.ListGroup;
import io.garronex.model.PageTeam;
import io.garronex.model.TeamMember;
import io.garronex.model.TeamMemberSearchItem;
import io.garronex.model.UserAccount;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ChannelPageEdit extends BaseAppCompatActivity {
    private ContactDAO contactDAO;
    private UserAccount myAccount;
    private Channel channel;
    private ChannelPage channelPage;
    private String loggedInUserId;
    private AddPageMemberStickyListAdapter addPageMemberStickyListAdapter;
    private PageGroupAddMemberStickyListAdapter pageGroupAddMemberStickyListAdapter;
    private String emailPattern = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    private FirebaseFunctions mFunctions;
    private RecyclerView listPageTeams;
    public Context mContext;

    /**
     * Returns the first team whose isDefault is 1, or null if no team is marked as default.
     */
    private PageTeam getDefaultPageTeam(){
        PageTeam defPageTeam = null;
        for (PageTeam pageTeam : channelPage.getPageTeamList()) {
            if (pageTeam.getIsDefault() == 1) {
                defPageTeam = pageTeam;
                break;
            }
        }
        return defPageTeam;
    }

    private void addPageMember(){
        AlertDialog.Builder addMemberDialogBuilder = new AlertDialog.Builder(mContext, R.style.Dialog90);
        View addMemberDialogView = LayoutInflater.from(mContext).inflate(R.layout.add_page_member, null);
        ImageView imgCloseAddTeamMember = (ImageView) addMemberDialogView.findViewById(R.id.imgCloseTeamMemberPopup);
        Button btnAddEmailMemberToPage = (Button) addMemberDialogView.findViewById(R.id.btnAddEmailMemberToTeam);
        ImageView btnAddPageMember = (ImageView) addMemberDialogView.findViewById(R.id.btnAddTeamMember);
        final EditText txtSearchPageMember = (EditText) addMemberDialogView.findViewById(R.id.txtSearchTeamMember);
        final ImageView btnClearSearch = (ImageView) addMemberDialogView.findViewById(R.id.btnClearSearch);
        final StickyListHeadersListView list = (StickyListHeadersListView) addMemberDialogView.findViewById(R.id.listAvailPageMembers);

        List<Contact> selContacts = new ArrayList<Contact>();

        final Spinner listPageTeams = (Spinner) addMemberDialogView.findViewById(R.id.listPageTeams);
        final PageTeam defPageTeam = getDefaultPageTeam();
        final List<PageTeam> pgTeamList = new ArrayList<PageTeam>(channelPage.getPageTeamList());

        // Placeholder entry for adding members without a default team
        PageTeam noPageTeam = new PageTeam();
        noPageTeam.setTeamTitle("None");
        noPageTeam.setTeamFBID("");
        // The "None" entry sits at index 0, so every real team is one position later in the
        // spinner than in the page's own team list. Position 0 therefore means no default team.
        pgTeamList.add(0, noPageTeam);

        // ArrayAdapter labels each spinner row with PageTeam.toString().
        ArrayAdapter<PageTeam> spinnerAdapter = new ArrayAdapter<PageTeam>(mContext, R.layout.spinner_textview7, pgTeamList);
        listPageTeams.setAdapter(spinnerAdapter);
        if(defPageTeam != null){
            // indexOf finds the default team because the copied list holds the same team objects.
            // If there is no default team, the spinner stays on "None" at position 0.
            listPageTeams.setSelection(pgTeamList.indexOf(defPageTeam));
        }

        TeamMember currentUser = new TeamMember();
        currentUser.setRapoId(loggedInUserId);
        currentUser.setName(myAccount.getUserName() + "(You)");
        currentUser.setLogo(myAccount.getPhoto());
        currentUser.setColorCode(myAccount.getColorCode());
        currentUser.setRole(0);
        currentUser.setIsChecked(0);

        // The list is filled once with an empty search before the user types anything.
        getPageMembersBySearch("", selContacts, list, addMemberDialogView);

        addMemberDialogBuilder.setView(addMemberDialogView);
        final Dialog memberDialog = addMemberDialogBuilder.create();

        txtSearchPageMember.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editableText) {
                if(editableText != null){
                    // Each text change rebuilds the list adapter. The same selContacts list is
                    // passed each time, so selections made under one search are kept when the
                    // search changes.
                    getPageMembersBySearch(editableText.toString(), selContacts, list, addMemberDialogView);
                    if(editableText.toString().length() > 0){
                        btnClearSearch.setVisibility(View.VISIBLE);
                    } else {
                        btnClearSearch.setVisibility(View.GONE);
                    }
                }
            }
        });

        btnClearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text also fires afterTextChanged, which reruns the search with an
                // empty string and hides this button as well.
                txtSearchPageMember.setText("");
                btnClearSearch.setVisibility(View.GONE);
            }
        });

        btnAddEmailMemberToPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is disabled and restyled before the request starts, so repeated taps
                // cannot start a second add. addNewEmailContact receives the buttons along with
                // the typed text.
                btnAddEmailMemberToPage.setEnabled(false);
                btnAddEmailMemberToPage.setBackgroundResource(R.drawable.bg_btn6);
                addNewEmailContact(txtSearchPageMember.getText().toString(), btnAddEmailMemberToPage, btnClearSearch, btnAddPageMember);
            }
        });

        btnAddPageMember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This reads the adapter built by the latest search, because every search replaces
                // that field.
                List<Contact> selMembers = addPageMemberStickyListAdapter.getSelMembers();
                Log.d("@MemberDebug", "Sel pos:" + listPageTeams.getSelectedItemPosition() + "##" + pgTeamList.size());
                // Spinner positions map directly to pgTeamList indices, including the "None" entry
                // at 0, so both lists must keep the same order.
                PageTeam selPageTeam = pgTeamList.get(listPageTeams.getSelectedItemPosition());
                if(selMembers.size() == 0){
                    Toast.makeText(ChannelPageEdit.this, "Please select member(s)", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        JSONObject data = new JSONObject();

                        // This single services array is put into every member object below, so
                        // each member gets the same three entries: types 1, 2 and 3, all with role
                        // 1 and mute 0. Changing it after the loop would change every member.
                        JSONArray services = new JSONArray();
                        JSONObject msgService = new JSONObject();
                        msgService.put("type", 1);
                        msgService.put("role", 1);
                        msgService.put("mute", 0);
                        services.put(msgService);

                        JSONObject voipService = new JSONObject();
                        voipService.put("type", 2);
                        voipService.put("role", 1);
                        voipService.put("mute", 0);
                        services.put(voipService);

                        JSONObject smsService = new JSONObject();
                        smsService.put("type", 3);
                        smsService.put("role", 1);
                        smsService.put("mute", 0);
                        services.put(smsService);

                        for (Contact member : selMembers) {
                            JSONObject memberObj = new JSONObject();
                            memberObj.put("name", member.getDispName());
                            memberObj.put("logo_url", member.getThumbUrl() != null ? member.getThumbUrl(): "");
                            memberObj.put("role",1);
                            memberObj.put("color_code", member.getColorCode());
                            memberObj.put("mobile_no", member.getMobileNo() != null ? member.getMobileNo() : "");
                            memberObj.put("services", services);
                            // Members are keyed by rapo user id, so a second selected contact with
                            // the same id replaces the earlier entry rather than adding another.
                            data.put(member.getRapoUserId(), memberObj);
                        }

                        Map<String, Object> _params = new HashMap<>();
                        _params.put("chkey", channel.getFbId());
                        _params.put("pagekey", channelPage.getFbID());
                        // Picking "None" sends an empty team key, because its team key was set to
                        // "".
                        _params.put("def_team", (!selPageTeam.getTeamFBID().equals("")) ? selPageTeam.getTeamFBID() : "");
                        // The member map is sent as one JSON string, not as a nested map.
                        _params.put("memberdata", data.toString());
                        Log.d("@MemberDebug", String.valueOf(_params));
                        showProgressDialog("Adding page member(s)...");
                        mFunctions.getHttpsCallable("addMember").call(_params).addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                            @Override
                            public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                                try {
                                    if (task.isSuccessful()) {
                                        Map<String, Object> result = (HashMap) task.getResult().getData();
                                        Log.d("@MemberDebug", String.valueOf(result));
                                        // The dialog closes only when the returned status equals
                                        // "ok", ignoring case.
                                        if (result != null && result.get("status").toString().equalsIgnoreCase("ok")) {
                                            memberDialog.dismiss();
                                            hideProgressDialog();
                                            Toast.makeText(mContext, "Member(s) added to page successfully!!!", Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        hideProgressDialog();
                                        Toast.makeText(ChannelPageEdit.this, "Error:" + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (Exception e){
                                    hideProgressDialog();
                                    e.printStackTrace();
                                    Toast.makeText(ChannelPageEdit.this, "Error:" + e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });

        imgCloseAddTeamMember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                memberDialog.dismiss();
            }
        });

        memberDialog.show();

    }

    /**
     * Matching is a case-insensitive substring test, so an empty search string matches every
     * member. If nothing matches, the team's full member list itself is returned, not a copy and
     * not an empty list.
     */
    private List<TeamMember> getPageGroupMemberSearchList(PageTeam pageTeam, String searchStr){
        List<TeamMember> searchMembers = new ArrayList<TeamMember>();
        for (TeamMember teamMember : pageTeam.getTeamMemberList()) {
            if(teamMember.getName().toLowerCase().indexOf(searchStr.toLowerCase()) != -1){
                searchMembers.add(teamMember);
            }
        }
        if(searchMembers.size() == 0){
            searchMembers = pageTeam.getTeamMemberList();
        }
        return searchMembers;
    }

    private void getGroupMembersBySearch(String searchStr, PageTeam pageTeam, List<TeamMemberSearchItem> selMembers, StickyListHeadersListView list, final View headerView){
        Button btnAddEmailMemberToGroup = (Button) headerView.findViewById(R.id.btnAddEmailMemberToGroup);
        ImageView btnAddGroupMember = (ImageView) headerView.findViewById(R.id.btnUpdateChannelGroup);
        ImageView btnClearSearch = (ImageView) headerView.findViewById(R.id.btnClearSearch);

        List<TeamMember> searchGroupMembers = getPageGroupMemberSearchList(pageTeam, searchStr);
        List<Contact> searchContacts = contactDAO.getContactsListByTypeAndSearch(new String[] { "1", "2" }, searchStr);
        Log.d("@PageGroup", searchGroupMembers.size() + "###" + searchContacts.size());

        // Contacts already in the team are filtered out only for a team with a positive id and at
        // least one member.
        if (pageTeam.getId() > 0 && pageTeam.getTeamMemberList().size() > 0) {
            Iterator<Contact> searchContItr = searchContacts.iterator();
            while (searchContItr.hasNext()) {
                Contact contact = searchContItr.next();
                TeamMember teamMember = new TeamMember();
                teamMember.setRapoId(contact.getRapoUserId());
                // The probe holds only a rapo id, so this match relies on TeamMember equality
                // comparing that id.
                if (pageTeam.getTeamMemberList().contains(teamMember)) {
                    searchContItr.remove();
                    Log.d("@PageGroup", "Contact removed:" + teamMember.getRapoId());
                }
                if (selMembers.contains(teamMember)) {
                    selMembers.remove(teamMember);
                }
            }
        }

        List<TeamMemberSearchItem> searchItems = getGroupMembersSearchItemList(searchGroupMembers, searchContacts);
        Log.d("@PageGroup", "Merge size:" + searchItems.size());
        final ArrayList<ListGroup> sectionGrList = getAddGroupMemberHeaderList(searchGroupMembers, searchContacts);

        pageGroupAddMemberStickyListAdapter = new PageGroupAddMemberStickyListAdapter(mContext, searchItems, sectionGrList, searchStr, selMembers, loggedInUserId, contactDAO, headerView, btnAddGroupMember, pageTeam, null, null, null);
        list.setAdapter(pageGroupAddMemberStickyListAdapter);

        // The add-by-email button appears only when the search text is a well-formed address and
        // there are no results at all.
        if(searchStr != null && searchStr.matches(emailPattern) && searchItems.size() == 0){
            btnAddEmailMemberToGroup.setVisibility(View.VISIBLE);
        } else {
            btnAddEmailMemberToGroup.setVisibility(View.GONE);
        }
    }

    private void getPageMembersBySearch(String searchStr, List<Contact> selMembers, StickyListHeadersListView list, final View headerView){
        Button btnAddEmailMemberToPage = (Button) headerView.findViewById(R.id.btnAddEmailMemberToTeam);
        ImageView btnAddPageMember = (ImageView) headerView.findViewById(R.id.btnAddTeamMember);
        ImageView btnClearSearch = (ImageView) headerView.findViewById(R.id.btnClearSearch);
        // Page search covers contact types 1 to 3, while group search covers only 1 and 2.
        List<Contact> contactsSrchList = contactDAO.getContactsListByTypeAndSearch(new String[] { "1", "2", "3" }, searchStr);

        Log.d("@PageMember", "###" + contactsSrchList.size());

        Iterator<Contact> searchContItr = contactsSrchList.iterator();
        while(searchContItr.hasNext()){
            Contact contact = searchContItr.next();
            // Contacts without a rapo user id are always kept, since they cannot match an existing
            // page member.
            if(contact.getRapoUserId() != null){
                TeamMember pageMember = new TeamMember();
                pageMember.setRapoId(contact.getRapoUserId());
                if(channelPage.getPageMemberList().contains(pageMember)){
                    searchContItr.remove();
                }
            }
        }

        if(searchStr != null && searchStr.matches(emailPattern) && contactsSrchList.size() == 0){
            btnAddEmailMemberToPage.setVisibility(View.VISIBLE);
        } else {
            btnAddEmailMemberToPage.setVisibility(View.GONE);
        }

        final ArrayList<ListGroup> sectionGrList = getAddPageMemberHeaderList(contactsSrchList);

        addPageMemberStickyListAdapter = new AddPageMemberStickyListAdapter(mContext, contactsSrchList, sectionGrList, selMembers, searchStr, headerView);
        list.setAdapter(addPageMemberStickyListAdapter);
    }

    /**
     * Ids run from 1 across both lists: team members first with item type 1, then contacts with
     * item type 2. For example, with 3 team members and 2 contacts, the members get ids 1 to 3 and
     * the contacts get 4 and 5.
     */
    private List<TeamMemberSearchItem> getGroupMembersSearchItemList(List<TeamMember> searchGroupMembers, List<Contact> searchContacts){
        List<TeamMemberSearchItem> searchItems = new ArrayList<TeamMemberSearchItem>();

        int uid = 1;
        for (TeamMember TeamMember : searchGroupMembers) {
            TeamMemberSearchItem searchItem = new TeamMemberSearchItem();
            searchItem.setId(uid);
            searchItem.setuId(TeamMember.getRapoId());
            searchItem.setItemType(1);
            searchItem.setType(0);
            searchItem.setGroupMember(TeamMember);
            // Role 0 marks the channel creator. Every other member and every contact gets role 1.
            if(TeamMember.getRapoId().equals(channel.getCrBy())){
                searchItem.setRole(0);
            } else {
                searchItem.setRole(1);
            }
            searchItems.add(searchItem);
            uid++;
        }

        Log.d("@PageGroup", "Contacts size:" + searchContacts.size());

        for (Contact contact : searchContacts) {
            TeamMemberSearchItem searchItem = new TeamMemberSearchItem();
            searchItem.setId(uid);
            // The item key is the rapo id for type 1 or 2 contacts that have one. Otherwise it
            // falls back to the mobile number, then the email. If both are null, it stays unset.
            if((contact.getType() == 1 || contact.getType() == 2) && contact.getRapoUserId() != null){
                searchItem.setuId(contact.getRapoUserId());
            } else {
                if(contact.getMobileNo() != null){
                    searchItem.setuId(contact.getMobileNo());
                } else if(contact.getEmail() != null){
                    searchItem.setuId(contact.getEmail());
                }
            }
            searchItem.setItemType(2);
            searchItem.setType(contact.getType());
            searchItem.setContact(contact);
            searchItem.setRole(1);
            searchItems.add(searchItem);
            uid++;
        }

        return searchItems;
    }

    /**
     * Header 0 counts the team members. Headers 1 and 2 count contacts whose type equals the
     * header index.
     */
    private ArrayList<ListGroup> getAddGroupMemberHeaderList(List<TeamMember> searchGroupMembers, List<Contact> searchContacts){
        ArrayList<ListGroup> sectionGrList = new ArrayList<ListGroup>();

        String[] headerSrchTitle = new String[] { "TEAM MEMBERS", "MY RAPOS", "PEOPLE ON RAPO" };
        for (int headerInd = 0; headerInd < headerSrchTitle.length; headerInd++) {
            int headerTypeCount = 0;
            if(headerInd == 0){
                headerTypeCount = searchGroupMembers.size();
            } else {
                // A null contact list switches to the stored per-type count instead of counting
                // the search results.
                if(searchContacts == null){
                    headerTypeCount = contactDAO.getContactsTypeCount(String.valueOf(headerInd));
                } else {
                    headerTypeCount = getMemberHeaderTypeCount(headerInd, searchContacts);
                }
            }
            Log.d("@ChannelGroup", headerInd + "#" + headerSrchTitle[headerInd] + "#" + headerTypeCount);
            sectionGrList.add(new ListGroup(headerInd, headerInd, headerSrchTitle[headerInd], headerTypeCount));
        }

        return sectionGrList;
    }

    /**
     * Counts contacts whose type equals headerType. An empty list gives 0.
     */
    private int getMemberHeaderTypeCount(int headerType, List<Contact> searchContacts){
        int count = 0;
        for(int i=0; i< searchContacts.size(); i++){
            int membType = searchContacts.get(i).getType();
            if(membType == headerType){
                count++;
            }
        }
        return count;
    }

    /**
     * Each header index equals the contact type it counts, so index 0, with its blank title,
     * counts type 0 contacts. The titles must keep this order.
     */
    private ArrayList<ListGroup> getAddPageMemberHeaderList(List<Contact> searchContacts){
        ArrayList<ListGroup> sectionGrList = new ArrayList<ListGroup>();

        String[] headerSrchTitle = new String[] { "", "MY RAPOS", "PEOPLE ON RAPO", "PEOPLE YOU MAY KNOW" };
        for (int headerInd = 0; headerInd < headerSrchTitle.length; headerInd++) {
            int headerTypeCount = 0;
            if(searchContacts == null){
                headerTypeCount = contactDAO.getContactsTypeCount(String.valueOf(headerInd));
            } else {
                headerTypeCount = getMemberHeaderTypeCount(headerInd, searchContacts);
            }
            Log.d("@PageMember", headerInd + "#" + headerSrchTitle[headerInd] + "#" + headerTypeCount);
            sectionGrList.add(new ListGroup(headerInd, headerInd, headerSrchTitle[headerInd], headerTypeCount));
        }

        return sectionGrList;
    }

    /**
     * Asks for confirmation first. The server request is sent only when the user picks "Yes", and
     * it identifies the member by rapo id.
     */
    public void deletePageMember(TeamMember pageMember){
        try {
            AlertDialog.Builder deleteDialog = new AlertDialog.Builder(mContext)
                    .setTitle("Delete page member")
                    .setMessage("Are you sure, do you want to delete Page member?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                Map<String, Object> _params = new HashMap<>();
                                _params.put("chkey", channel.getFbId());
                                _params.put("pagekey", channelPage.getFbID());
                                _params.put("memberkey", pageMember.getRapoId());
                                Log.d("@MemberDebug", String.valueOf(_params));
                                showProgressDialog("Deleting page member...");
                                mFunctions.getHttpsCallable("deleteMember").call(_params).addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                                    @Override
                                    public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                                        try {
                                            if (task.isSuccessful()) {
                                                Map<String, Object> result = (HashMap) task.getResult().getData();
                                                Log.d("@MemberDebug", String.valueOf(result));
                                                if (result != null && result.get("status").toString().equalsIgnoreCase("ok")) {
                                                    // The success toast is posted through runOnUiThread.
                                                    // The failure paths below show their messages
                                                    // directly.
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            hideProgressDialog();
                                                            Toast.makeText(mContext, "Page member deleted successfully!!!", Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                                }
                                            } else {
                                                hideProgressDialog();
                                                Toast.makeText(mContext, "Error :" + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                                            }
                                        } catch (Exception e){
                                            hideProgressDialog();
                                            Toast.makeText(mContext, "Error :" + e.getMessage(), Toast.LENGTH_SHORT).show();
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            deleteDialog.show();
        } catch(Exception e){
            e.printStackTrace();
        }
    }
}
