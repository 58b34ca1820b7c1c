package io.garronex;
import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import io.garronex.custom.FoldedPageView;
import io.garronex.dao.ChannelDAO;
import io.garronex.model.Channel;
import io.garronex.model.ChannelPage;
import io.garronex.model.Domain;
import io.garronex.model.PageTeam;
import io.garronex.receiver.RapoDownloadChannelPagesReceiver;
import io.garronex.service.RapoDownloadChannelPagesService;
import io.garronex.util.NetworkUtil;
import io.garronex.util.OKHttpSingleTon;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;
import org.json.JSONObject;

/**
 * Screen for viewing and editing one channel page: info, sharing links, widget code and behavior,
 * teams, members, expiration settings and service switches. Most controls save at once through
 * updateChannelPageDetails or a related call. The Done button instead posts a new page to the
 * server.
 */
public class ChannelPageEdit extends BaseAppCompatActivity {

    private ArrayAdapter<String> activeExpirationAdapter;
    private Button btnAddNewPageMember;
    private Button btnAddTeam;
    private Button btnChannelPageDone;
    private ImageView btnCopyChannelPageUniqueIDEmail;
    private ImageView btnCopyChannelPageUniqueNameEmail;
    private ImageView btnCopyChannelPageUniqueUrlID;
    private ImageView btnCopyChannelPageUrl;
    private ImageView btnCopyWidgetEmbeddedCode;
    private ImageView btnEditChannelPagePhoto;
    private ImageView btnEditPagePermissions;
    private ImageView btnEmailWidgetEmbeddedCode;
    private ImageView btnPageMenu;
    private ImageView btnReloadChannelPageUniqueUrlID;
    private ImageView btnShareChannelPageEmail;
    private ImageView btnShareChannelPageUniqueIDEmail;
    private ImageView btnShareChannelPageUniqueNameEmail;
    private ImageView btnShareChannelPageUniqueUrlID;
    private ImageView btnShareChannelPageUrl;
    private ImageView btnShareWidgetEmbeddedCode;
    private CardView cardChannelPagePermission;
    private CardView cardPageInfo;
    private CardView cardPageMembers;
    private CardView cardPageSettings;
    private CardView cardPageTeams;
    private CardView cardPageWidgetCode;
    private Channel channel;
    private ChannelDAO channelDAO;
    private ChannelPage channelPage;
    private List<Domain> channelURLDomainList;
    private CheckBox chkPageQRCode;
    private CheckBox chkPageUniqueIDEmail;
    private CheckBox chkPageUniqueNameEmail;
    private CheckBox chkPageUniqueUrl;
    private CheckBox chkPageUrl;
    private ArrayAdapter<String> closedExpirationAdapter;
    /**
     * Maps the engage and engage-popup delay spinner positions to the delay values stored on the
     * page.
     */
    private int[] delayArray;
    /**
     * Maps the chat icon delay spinner position to the delay value stored on the page.
     */
    private int[] iconDelayArray;
    private ImageView imgCallList;
    private ImageView imgChannelOwner;
    private ImageView imgChannelPageChatCodeStepArrow;
    private ImageView imgChannelPageInfoStepArrow;
    private FoldedPageView imgChannelPageLogo;
    private ImageView imgChannelPagePermissionsStepArrow;
    private ImageView imgChannelPageSettingsStepArrow;
    private ImageView imgClogServiceStepArrow;
    private ImageView imgCopyLinkSharingAnyOneUniqueUrl;
    private ImageView imgCopyLinkSharingAnyOneUrl;
    private ImageView imgCopyLinkSharingPublicUniqueUrl;
    private ImageView imgCopyLinkSharingPublicUrl;
    private ImageView imgCopyPageAccessPrivateNameUrl;
    private ImageView imgCopyPageAccessPrivateUniqueUrl;
    private ImageView imgGoBack;
    private ImageView imgPageChatBehaviorPositionStepArrow;
    private ImageView imgPageChatBehaviorTimingStepArrow;
    private ImageView imgPageChatWidgetCodeBlockStepArrow;
    private ImageView imgPageChatWidgetCodeStatus;
    private ImageView imgPageChatWidgetCodeStepArrow;
    private ImageView imgPageMembersStepArrow;
    private ImageView imgPageSettingsExpirationStepArrow;
    private ImageView imgPageSettingsStepArrow;
    private ImageView imgPageTeamsStepArrow;
    private ImageView imgPageUniqueNameComplete;
    private ImageView imgQRCode;
    private ImageView imgShareLinkSharingAnyOneUniqueUrl;
    private ImageView imgShareLinkSharingAnyOneUrl;
    private ImageView imgShareLinkSharingPrivateUrl;
    private ImageView imgShareLinkSharingPublicUniqueUrl;
    private ImageView imgShareLinkSharingPublicUrl;
    private ImageView imgSharePageAccessPrivateUniqueUrl;
    private ArrayAdapter<String> inActiveExpirationAdapter;
    /**
     * Set by a touch on the description field and cleared once the debounced save runs; while it
     * is false, text changes made in code are ignored.
     */
    private boolean isTxtChannelPageDescTouched;
    private boolean isTxtChannelPageTitleTouched;
    private TextView labelChannelOwner;
    private TextView labelChannelPageUniqueName;
    private TextView labelNoInternet;
    private TextView labelNoTeams;
    private TextView labelPageUniqueUrl;
    private Spinner listChannelPageDomains;
    private Spinner listChannelPageUniqueIDDomains;
    private Spinner listChatIconPosition;
    private RecyclerView listCustomLoginDomains;
    private RecyclerView listCustomSharing;
    private Spinner listLinkSharingAnyOneDomains;
    private Spinner listLinkSharingAnyOneNameDomains;
    private Spinner listLinkSharingPrivateNameDomains;
    private Spinner listLinkSharingPublicDomains;
    private Spinner listLinkSharingPublicUniqueDomains;
    private Spinner listPageAccessPrivateDomains;
    private RecyclerView listPageLocations;
    private RecyclerView listPageMembers;
    private Spinner listPageSettingExpirationForActive;
    /**
     * Set when the user touches the active-expiration spinner, so only user selections are saved.
     */
    private boolean listPageSettingExpirationForActiveTouched;
    private Spinner listPageSettingExpirationForClosed;
    private String loggedInUserId;

    /**
     * Binds every view and attaches its listeners, then either starts a background fetch of the
     * page data or loads it directly. channelPage must be set before this runs, since the widget
     * panel type is read from it without a null check.
     */
    public void initUI() {
        labelNoInternet = findViewById(R.id.labelNoInternet);

        panelChannelPage = findViewById(R.id.panelChannelPage);

        cardPageInfo = findViewById(R.id.cardPageInfo);
        switchChannelPageLive = findViewById(R.id.switchChannelPageLive);
        imgChannelPageInfoStepArrow = findViewById(R.id.imgChannelPageInfoStepArrow);

        txtChannelPageInitLetter = findViewById(R.id.txtChannelInitDefault);
        imgChannelPageLogo = findViewById(R.id.imgChannelPageLogo);
        btnEditChannelPagePhoto = findViewById(R.id.btnEditChannelPagePhoto);
        panelChannelPageInfoSM = findViewById(R.id.panelChannelPageInfoSM);
        labelPageUniqueUrl = findViewById(R.id.labelPageUniqueUrl);
        txtPageStatus=findViewById(R.id.txtPageStatus);
        progressChannelPageUnique = findViewById(R.id.progressChannelPageUnique);
        txtChannelPageUniqueName = findViewById(R.id.txtChannelPageUniqueName);
        labelChannelPageUniqueName = findViewById(R.id.labelChannelPageUniqueName);
        imgPageUniqueNameComplete = findViewById(R.id.imgPageUniqueNameComplete);
        txtChannelPageTitle = findViewById(R.id.txtChannelPageTitle);
        txtChannelPageDesc = findViewById(R.id.txtChannelPageDesc);

        chkPageUrl = findViewById(R.id.chkPageUrl);
        chkPageUniqueUrl = findViewById(R.id.chkPageUniqueUrl);
        chkPageUniqueNameEmail = findViewById(R.id.chkPageUniqueNameEmail);
        chkPageUniqueIDEmail = findViewById(R.id.chkPageUniqueIDEmail);
        chkPageQRCode = findViewById(R.id.chkPageQRCode);

        listChannelPageDomains = findViewById(R.id.listChannelPageDomains);
        txtChannelPageUrlUniqueName = findViewById(R.id.txtChannelPageUrlUniqueName);
        btnCopyChannelPageUrl = findViewById(R.id.btnCopyChannelPageUrl);
        btnShareChannelPageUrl = findViewById(R.id.btnShareChannelPageUrl);

        txtChannelPageEmailName = findViewById(R.id.txtChannelPageUniqueNameEmailName);
        btnShareChannelPageEmail = findViewById(R.id.btnShareChannelPageUniqueNameEmail);

        listChannelPageUniqueIDDomains = findViewById(R.id.listChannelPageUniqueIDDomains);
        txtChannelPageUrlUniqueID = findViewById(R.id.txtChannelPageUrlUniqueID);
        btnReloadChannelPageUniqueUrlID = findViewById(R.id.btnReloadChannelPageUniqueUrlID);
        btnCopyChannelPageUniqueUrlID = findViewById(R.id.btnCopyChannelPageUniqueUrlID);
        btnShareChannelPageUniqueUrlID = findViewById(R.id.btnShareChannelPageUniqueUrlID);

        txtChannelPageUniqueIDEmailName = findViewById(R.id.txtChannelPageUniqueIDEmailName);
        btnCopyChannelPageUniqueNameEmail= findViewById(R.id.btnCopyChannelPageUniqueNameEmail);
        btnCopyChannelPageUniqueIDEmail= findViewById(R.id.btnCopyChannelPageUniqueIDEmail);
        btnShareChannelPageUniqueNameEmail= findViewById(R.id.btnShareChannelPageUniqueNameEmail);
        btnShareChannelPageUniqueIDEmail = findViewById(R.id.btnShareChannelPageUniqueIDEmail);

        panelChannelPageInfo = findViewById(R.id.panelChannelPageInfo);
        panelPageDataLoading = findViewById(R.id.panelPageDataLoading);

        cardChannelPagePermission = findViewById(R.id.cardChannelPagePermission);
        btnEditPagePermissions = findViewById(R.id.btnEditPagePermissions);
        imgChannelPagePermissionsStepArrow = findViewById(R.id.imgChannelPagePermissionsStepArrow);
        panelChannelPagePermissions = findViewById(R.id.panelChannelPagePermissions);

        imgChannelPageSettingsStepArrow = findViewById(R.id.imgChannelPageSettingsStepArrow);
        panelPageChatSettings = findViewById(R.id.panelPageChatSettings);

        panelLinkSharingPublic = findViewById(R.id.panelLinkSharingPublic);
        txtLinkSharingPublicUrl = findViewById(R.id.txtLinkSharingPublicUrl);
        imgCopyLinkSharingPublicUrl = findViewById(R.id.imgCopyLinkSharingPublicUrl);
        imgShareLinkSharingPublicUrl = findViewById(R.id.imgShareLinkSharingPublicUrl);
        txtLinkSharingPublicUniqueUrl = findViewById(R.id.txtLinkSharingPublicUniqueUrl);
        imgCopyLinkSharingPublicUniqueUrl = findViewById(R.id.imgCopyLinkSharingPublicUniqueUrl);
        listLinkSharingPublicDomains = findViewById(R.id.listLinkSharingPublicDomains);
        listLinkSharingPublicUniqueDomains = findViewById(R.id.listLinkSharingPublicUniqueDomains);

        listLinkSharingAnyOneDomains = findViewById(R.id.listLinkSharingAnyOneDomains);

        listLinkSharingAnyOneNameDomains = findViewById(R.id.listLinkSharingAnyOneNameDomains);

        listLinkSharingPrivateNameDomains =findViewById(R.id.listLinkSharingPrivateNameDomains);

        txtLinkSharingPrivateNameUrl = findViewById(R.id.txtLinkSharingPrivateNameUrl);
        imgCopyPageAccessPrivateNameUrl  = findViewById(R.id.imgCopyPageAccessPrivateNameUrl);
        imgShareLinkSharingPrivateUrl = findViewById(R.id.imgSharePageAccessPrivateNameUrl);

        imgShareLinkSharingPublicUniqueUrl = findViewById(R.id.imgShareLinkSharingPublicUniqueUrl);


        panelLinkSharingAnyOne = findViewById(R.id.panelLinkSharingAnyOne);
        txtLinkSharingAnyOneNameUrl = findViewById(R.id.txtLinkSharingAnyOneNameUrl);
        txtLinkSharingAnyOneUrl = findViewById(R.id.txtLinkSharingAnyOneUrl);
        imgCopyLinkSharingAnyOneUniqueUrl = findViewById(R.id.imgCopyLinkSharingAnyOneUniqueUrl);
        imgCopyLinkSharingAnyOneUrl = findViewById(R.id.imgCopyLinkSharingAnyOneUrl);
        imgShareLinkSharingAnyOneUrl = findViewById(R.id.imgShareLinkSharingAnyOneUrl);
        imgShareLinkSharingAnyOneUniqueUrl = findViewById(R.id.imgShareLinkSharingAnyOneUniqueUrl);

        panelPageAccessPrivate = findViewById(R.id.panelPageAccessPrivate);
        txtPageAccessPrivateUrl= findViewById(R.id.txtPageAccessPrivateUrl);
        imgCopyPageAccessPrivateUniqueUrl  = findViewById(R.id.imgCopyPageAccessPrivateUniqueUrl);
        imgSharePageAccessPrivateUniqueUrl = findViewById(R.id.imgSharePageAccessPrivateUniqueUrl);
        listPageAccessPrivateDomains = findViewById(R.id.listPageAccessPrivateDomains);

        panelCustomLoginDomains = findViewById(R.id.panelCustomLoginDomains);
        listCustomLoginDomains = findViewById(R.id.listCustomLoginDomains);
        // Each RecyclerView gets its own LinearLayoutManager because a layout manager can be
        // attached to only one RecyclerView at a time. The variable is reassigned with a new
        // instance before each list.
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext,LinearLayoutManager.VERTICAL,false);
        listCustomLoginDomains.setLayoutManager(layoutManager);

        panelLinkSharingCustomSharing = findViewById(R.id.panelLinkSharingCustomSharing);
        listCustomSharing = findViewById(R.id.listCustomSharing);
        layoutManager = new LinearLayoutManager(mContext,LinearLayoutManager.VERTICAL,false);
        listCustomSharing.setLayoutManager(layoutManager);

        panelLinkSharingLocations = findViewById(R.id.panelLinkSharingLocations);
        listPageLocations = findViewById(R.id.listPageLocations);
        layoutManager = new LinearLayoutManager(mContext,LinearLayoutManager.VERTICAL,false);
        listPageLocations.setLayoutManager(layoutManager);

        cardPageWidgetCode = findViewById(R.id.cardPageChatWidgetCode);
        imgPageChatWidgetCodeStepArrow = findViewById(R.id.imgPageChatWidgetCodeStepArrow);
        panelPageChatWidgetCode = findViewById(R.id.panelPageChatWidgetCode);

        imgPageChatWidgetCodeStatus = findViewById(R.id.imgChatWidgetCodeStatus);
        switchPageWidgetStatus = findViewById(R.id.switchPageChatWidgetCodeStatus);

        imgPageChatWidgetCodeBlockStepArrow = findViewById(R.id.imgPageChatWidgetCodeBlockStepArrow);
        panelPageChatWidgetCodeBlock = findViewById(R.id.panelPageChatWidgetCodeBlock);
        txtWidgetEmbeddedCode = findViewById(R.id.txtWidgetEmbeddedCode);
        btnCopyWidgetEmbeddedCode = findViewById(R.id.btnCopyWidgetEmbeddedCode);
        btnShareWidgetEmbeddedCode = findViewById(R.id.btnShareWidgetEmbeddedCode);
        btnEmailWidgetEmbeddedCode = findViewById(R.id.btnEmailWidgetEmbeddedCode);

        imgPageChatBehaviorPositionStepArrow = findViewById(R.id.imgPageChatBehaviorPositionStepArrow);
        panelPageChatBehaviorPosition = findViewById(R.id.panelPageChatBehaviorPosition);
        listChatIconPosition = findViewById(R.id.listChatIconPosition);
        listWidgetPanelType=findViewById(R.id.listWidgetPanelType);

        imgPageChatBehaviorTimingStepArrow = findViewById(R.id.imgPageChatBehaviorTimingStepArrow);
        panelPageChatBehaviorTimingsCode =findViewById(R.id.panelPageChatBehaviorTimingsCode);
        switchPageEngageStatus = findViewById(R.id.switchPageChatEngageStatus);
        listShowChatIconDelay = findViewById(R.id.listShowChatIconDelay);
        listShowChatUserEngageDelay = findViewById(R.id.listShowChatUserEngageDelay);
        listShowChatEngagePopupDelay = findViewById(R.id.listShowChatEngagePopupDelay);

        cardPageTeams = findViewById(R.id.cardPageTeams);
        imgPageTeamsStepArrow = findViewById(R.id.imgPageTeamsStepArrow);
        panelPageTeams = findViewById(R.id.panelPageTeams);
        listPageTeams = findViewById(R.id.listPageTeams);
        layoutManager = new LinearLayoutManager(mContext,LinearLayoutManager.VERTICAL,false);
        listPageTeams.setLayoutManager(layoutManager);
        labelNoTeams = findViewById(R.id.labelNoTeams);
        btnAddTeam = findViewById(R.id.btnAddTeam);

        cardPageMembers = findViewById(R.id.cardPageMembers);
        imgPageMembersStepArrow = findViewById(R.id.imgPageMembersStepArrow);
        panelPageMembers = findViewById(R.id.panelPageMembers);
        listPageMembers = findViewById(R.id.listPageMembers);
        layoutManager = new LinearLayoutManager(mContext,LinearLayoutManager.VERTICAL,false);
        listPageMembers.setLayoutManager(layoutManager);
        btnAddNewPageMember = findViewById(R.id.btnAddNewPageMember);

        cardPageSettings = findViewById(R.id.cardPageSettings);
        imgPageSettingsStepArrow = findViewById(R.id.imgPageSettingsStepArrow);
        panelPageSettings = findViewById(R.id.panelPageSettings);

        imgPageSettingsExpirationStepArrow = findViewById(R.id.imgPageSettingsExpirationStepArrow);
        panelPageSettingsExpiration = findViewById(R.id.panelPageSettingsExpiration);
        listPageSettingExpirationForQueue = findViewById(R.id.listPageSettingExpirationForQueue);
        listPageSettingExpirationForActive = findViewById(R.id.listPageSettingExpirationForActive);
        listPageSettingExpirationForInActive = findViewById(R.id.listPageSettingExpirationForInActive);
        listPageSettingExpirationForClosed = findViewById(R.id.listPageSettingExpirationForClosed);

        // The queue spinner has its own choice list; the active, in-active and closed spinners
        // below each get a separate adapter over the shared otherExpirationList, so their
        // positions mean the same thing.
        queueExpirationAdapter = new ArrayAdapter<String>(mContext, R.layout.spinner_textview,queueExpirationList);
        listPageSettingExpirationForQueue.setAdapter(queueExpirationAdapter);

        activeExpirationAdapter = new ArrayAdapter<String>(mContext, R.layout.spinner_textview,otherExpirationList);
        listPageSettingExpirationForActive.setAdapter(activeExpirationAdapter);

        inActiveExpirationAdapter = new ArrayAdapter<String>(mContext, R.layout.spinner_textview,otherExpirationList);
        listPageSettingExpirationForInActive.setAdapter(inActiveExpirationAdapter);

        closedExpirationAdapter = new ArrayAdapter<String>(mContext, R.layout.spinner_textview,otherExpirationList);
        listPageSettingExpirationForClosed.setAdapter(closedExpirationAdapter);

        imgChannelPageChatCodeStepArrow = findViewById(R.id.imgChannelPageChatCodeStepArrow);
        txtPageChatStatus = findViewById(R.id.txtPageChatStatus);
        txtPageChatServiceStatus = findViewById(R.id.txtPageChatServiceStatus);
        txtCallServiceStatus = findViewById(R.id.txtCallServiceStatus);
        txtClogServiceStatus = findViewById(R.id.txtClogServiceStatus);
        imgClogServiceStepArrow = findViewById(R.id.imgClogServiceStepArrow);

        imgQRCode = findViewById(R.id.imgQRCode);
        panelPageUrl = findViewById(R.id.panelPageUrl);
        panelPageEmail = findViewById(R.id.panelPageEmail);

        btnChannelPageDone = findViewById(R.id.btnChannelPageDone);
        switchPageChatStatus = findViewById(R.id.switchPageChatStatus);
        switchPageCallStatus = findViewById(R.id.switchPageCallStatus);
        switchPageClogStatus = findViewById(R.id.switchPageClogStatus);

        btnPageMenu = findViewById(R.id.btnPageMenu);

        imgGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChannelPageEdit.this.onBackPressed();
            }
        });

        imgCallList = findViewById(R.id.imgCallList);


        imgChannelOwner = findViewById(R.id.imgChannelOwner);
        labelChannelOwner = findViewById(R.id.labelChannelOwner);


        // Returning false leaves the touch unconsumed so the switch still toggles. The flag lets
        // the change listener tell a user toggle from a setChecked call made while filling the
        // screen.
        switchPageChatStatus.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switchPageChatStatusTouched =true;
                return false;
            }
        });

        switchPageCallStatus.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switchPageCallStatusTouched = true;
                return false;
            }
        });

        switchPageClogStatus.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switchPageClogStatusTouched = true;
                return false;
            }
        });

        switchPageChatStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(switchPageChatStatusTouched) {

                    if (b) {
                        txtPageChatServiceStatus.setBackgroundResource(R.drawable.bg_circle_on);
                    } else {
                        txtPageChatServiceStatus.setBackgroundResource(R.drawable.bg_circle_off);
                    }

                    // Service index 0 is chat, 1 is call and 2 is clog, matching the three
                    // switches; the status value is 1 for on and 0 for off.
                    updatePageServiceStatus(0,b ? 1 : 0);

                    // Reset after use so the next setChecked made in code is ignored again.
                    switchPageChatStatusTouched =false;
                }
            }
        });

        switchPageCallStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(switchPageCallStatusTouched) {

                    if (b) {
                        txtCallServiceStatus.setBackgroundResource(R.drawable.bg_circle_on);
                    } else {
                        txtCallServiceStatus.setBackgroundResource(R.drawable.bg_circle_off);
                    }
                    updatePageServiceStatus(1,b ? 1 : 0);

                    switchPageCallStatusTouched = false;
                }

            }
        });

        switchPageClogStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(switchPageClogStatusTouched) {

                    if (b) {
                        txtClogServiceStatus.setBackgroundResource(R.drawable.bg_circle_on);
                    } else {
                        txtClogServiceStatus.setBackgroundResource(R.drawable.bg_circle_off);
                    }

                    updatePageServiceStatus(2,b ? 1 : 0);

                    switchPageClogStatusTouched = false;
                }
            }
        });

        imgQRCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LayoutInflater li = LayoutInflater.from(mContext);
                View purposePopupView = li.inflate(R.layout.qrcode_view, null);

                ImageView btnCloseQRCodeViewPopup =purposePopupView.findViewById(R.id.imgCloseQRCodeViewPopup);
                ImageView imgQRCode =purposePopupView.findViewById(R.id.imgQRCode);
                ImageView btnShareQRCode =purposePopupView.findViewById(R.id.btnShareQRCode);
                ImageView btnEmailQRCode =purposePopupView.findViewById(R.id.btnEmailQRCode);

                // Without a page, the QR image stays empty.
                if(channelPage != null)
                    imgQRCode.setImageBitmap(channelPage.getQrCode());

                // The dialog is shown before its buttons get listeners; clicks can only arrive
                // once this method has returned on the UI thread.
                final AlertDialog qrCodeDialog = new AlertDialog.Builder(ChannelPageEdit.this.mContext)
                        .setView(purposePopupView).create();
                qrCodeDialog.show();

                btnShareQRCode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Runtime permission checks exist only from API 23. Below that, storage
                        // access is granted at install and the QR code is shared at once.
                        if (Build.VERSION.SDK_INT >= 23) {
                            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED) {
                                // Without the permission, the click only asks for it and returns;
                                // the share does not run in this click. Code 6775 keeps this
                                // request apart from the email request (7776) and the photo
                                // requests (8888, 8889).
                                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            6775);
                                    return;
                                }
                                if (Build.VERSION.SDK_INT >= 23) {
                                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 6775);
                                }
                                return;
                            } else {
                                shareQRCode();
                            }
                        } else {
                            shareQRCode();
                        }
                    }
                });

                btnEmailQRCode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Exceptions from the permission calls or the email share are caught and
                        // printed here rather than propagated out of the click.
                        try {
                            if (Build.VERSION.SDK_INT >= 23) {
                                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                        != PackageManager.PERMISSION_GRANTED) {
                                    if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                7776);
                                        return;
                                    }
                                    if (Build.VERSION.SDK_INT >= 23) {
                                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 7776);
                                    }
                                    return;
                                } else {
                                    emailShareQRCode();
                                }
                            } else {
                                emailShareQRCode();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });


                btnCloseQRCodeViewPopup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The guard keeps dismiss from running on a dialog that is already gone.
                        if (qrCodeDialog != null && qrCodeDialog.isShowing()) {
                            qrCodeDialog.dismiss();
                        }
                    }
                });

            }
        });

        btnAddTeam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new, empty PageTeam starts the add path of addOrUpdateGroup.
                addOrUpdateGroup(new PageTeam());
            }
        });

        btnAddNewPageMember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPageMember();
            }
        });

        // Touched-flag pattern used throughout: the touch listener marks that the user is
        // interacting and returns false so the field still receives the event. The change listener
        // acts only when the mark is set, so text set in code while the screen is filled never
        // triggers a save.
        txtChannelPageTitle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isTxtChannelPageTitleTouched = true;
                return false;
            }
        });

        txtChannelPageTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                if (isTxtChannelPageTitleTouched) {
                    // Text of two characters or fewer never schedules a save, and the touched flag
                    // then stays set until a longer edit arrives.
                    if(s.toString().length() > 2) {
                        if (txtChannelPageTitleTimer != null)
                            txtChannelPageTitleTimer.cancel();
                        // Debounce: each edit after the third character cancels the pending timer
                        // and starts a new 2000 ms one, so only the text present 2 s after the
                        // last keystroke is saved. Typing "Hello" quickly sends one update
                        // carrying "Hello", not one per keystroke.
                        txtChannelPageTitleTimer = new Timer();
                        txtChannelPageTitleTimer.schedule(
                                new TimerTask() {
                                    @Override
                                    public void run() {
                                        channelPage.setTitle(s.toString());

                                        // The flag is cleared only after the delay, so edits typed
                                        // during the 2 s wait still count as user edits and keep
                                        // rescheduling.
                                        isTxtChannelPageTitleTouched = false;

                                        updateChannelPageDetails(false);
                                    }
                                }, 2000);
                    }
                }
            }
        });

        txtChannelPageDesc.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isTxtChannelPageDescTouched = true;
                return false;
            }
        });

        txtChannelPageDesc.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                if (isTxtChannelPageDescTouched) {
                    if(s.toString().length() > 2){
                        if (txtChannelPageDescTimer != null)
                            txtChannelPageDescTimer.cancel();
                        // Same debounce as the title: a fresh 2000 ms timer per edit over two
                        // characters, with the previous one cancelled so only the latest
                        // description is sent.
                        txtChannelPageDescTimer = new Timer();
                        txtChannelPageDescTimer.schedule(
                                new TimerTask() {
                                    @Override
                                    public void run() {

                                        channelPage.setDesc(s.toString());

                                        isTxtChannelPageDescTouched = false;

                                        updateChannelPageDetails(false);
                                    }
                                }, 2000);
                    }
                }
            }
        });

        chkPageUrl.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The page URL checkbox sets the flag named isChkPageUniqueNameTouched, and its
                // listener below reads the same flag.
                isChkPageUniqueNameTouched = true;

                return false;
            }
        });

        chkPageUrl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChkPageUniqueNameTouched) {
                    // 1 marks the page URL as enabled and 0 as disabled; the whole page is then
                    // sent with updateChannelPageDetails(false).
                    if (isChecked)
                        channelPage.setPageUrlStatus(1);
                    else
                        channelPage.setPageUrlStatus(0);

                    updateChannelPageDetails(false);
                }
            }
        });

        chkPageUniqueUrl.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isChkPageUniqueIDTouched  = true;

                return false;
            }
        });

        chkPageUniqueUrl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChkPageUniqueIDTouched ) {
                    // Same 1/0 convention for the unique URL; the flag is the one set by this
                    // checkbox's touch listener.
                    if (isChecked)
                        channelPage.setPageUniqueUrlStatus(1);
                    else
                        channelPage.setPageUniqueUrlStatus(0);

                    updateChannelPageDetails(false);
                }
            }
        });


        chkPageUniqueNameEmail.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isChkPageUniqueNameEmailTouched  = true;

                return false;
            }
        });

        chkPageUniqueNameEmail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChkPageUniqueNameEmailTouched) {
                    if (isChecked)
                        channelPage.setPageUniqueNameEmailStatus(1);
                    else
                        channelPage.setPageUniqueNameEmailStatus(0);

                    updateChannelPageDetails(false);
                }
            }
        });


        chkPageUniqueIDEmail.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isChkPageUniqueIDEmailTouched  = true;

                return false;
            }
        });

        chkPageUniqueIDEmail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChkPageUniqueIDEmailTouched) {
                    if (isChecked) {
                        channelPage.setPageUniqueIDEmailStatus(1);
                    }
                    else
                        channelPage.setPageUniqueIDEmailStatus(0);

                    updateChannelPageDetails(false);
                }
            }
        });


        chkPageQRCode.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isChkPageQRCodeTouched   = true;

                return false;
            }
        });

        chkPageQRCode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChkPageQRCodeTouched) {
                    if (isChecked)
                        channelPage.setPageQRCodeStatus(1);
                    else
                        channelPage.setPageQRCodeStatus(0);

                    updateChannelPageDetails(false);
                }
            }
        });

        btnEditChannelPagePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(ChannelPageEdit.this.mContext);
                builder.setTitle("Add Photo");
                builder.setItems(photoOptions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // Options are matched by their text, so these strings must equal the
                        // entries in photoOptions exactly; any other entry just closes the dialog.
                        if (photoOptions[item].equals("Take Photo")) {
                            if (Build.VERSION.SDK_INT >= 23) {
                                if (checkSelfPermission(Manifest.permission.CAMERA)
                                        != PackageManager.PERMISSION_GRANTED) {
                                    // The rationale flag is false both before the first request
                                    // and after the user chose not to be asked again, so an
                                    // explanation dialog comes first. When it is true, the
                                    // permission is requested directly.
                                    if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                                        showMessageOKCancel("You have to grant access to Camera",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        if (Build.VERSION.SDK_INT >= 23) {
                                                            requestPermissions(new String[]{Manifest.permission.CAMERA},
                                                                    8888);
                                                        }
                                                    }
                                                });
                                        return;
                                    }
                                    if (Build.VERSION.SDK_INT >= 23) {
                                        requestPermissions(new String[]{Manifest.permission.CAMERA}, 8888);
                                    }
                                    return;
                                } else {
                                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    // resolveActivity returns null when no app handles image
                                    // capture, and skipping the start avoids an
                                    // ActivityNotFoundException. Result code 999 marks a camera
                                    // photo and 777 a gallery pick.
                                    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                                        startActivityForResult(takePictureIntent, 999);
                                    }
                                }
                            } else {
                                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                                    startActivityForResult(takePictureIntent, 999);
                                }
                            }
                        } else if (photoOptions[item].equals("Choose from Gallery")) {

                            if (Build.VERSION.SDK_INT >= 23) {
                                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                        != PackageManager.PERMISSION_GRANTED) {
                                    if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                        showMessageOKCancel("You have to grant access to Storage",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        if (Build.VERSION.SDK_INT >= 23) {
                                                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                    8889);
                                                        }
                                                    }
                                                });
                                        return;
                                    }
                                    if (Build.VERSION.SDK_INT >= 23) {
                                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8889);
                                    }
                                    return;
                                } else {
                                    Intent intent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                    intent .setType("image/*");
                                    startActivityForResult(Intent.createChooser(intent, "Select File"), 777);
                                }
                            } else {
                                Intent intent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                intent .setType("image/*");
                                startActivityForResult(Intent.createChooser(intent, "Select File"), 777);
                            }
                        } else {
                            dialog.dismiss();
                        }
                    }
                });
                builder.show();
            }
        });


        listPageSettingExpirationForQueue.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                listPageSettingExpirationForQueueTouched = true;
                return false;
            }
        });

        listPageSettingExpirationForQueue.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // onItemSelected also fires when the spinner first lays out its initial selection;
                // the touched flag keeps that callback from overwriting the stored value.
                if(listPageSettingExpirationForQueueTouched){
                    // Unlike the delay spinners, expiration settings are saved as the raw spinner
                    // position, so the meaning of each index depends on the order of
                    // queueExpirationList.
                    channelPage.setQueueExpirationIn(position);
                    updatePageExpiration();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        listPageSettingExpirationForActive.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                listPageSettingExpirationForActiveTouched = true;
                return false;
            }
        });

        listPageSettingExpirationForActive.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                if(listPageSettingExpirationForActiveTouched){
                    channelPage.setActiveExpirationIn(position);
                    updatePageExpiration();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        listPageSettingExpirationForInActive.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                listPageSettingExpirationForInActiveTouched = true;
                return false;
            }
        });

        listPageSettingExpirationForInActive.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                if(listPageSettingExpirationForInActiveTouched){
                    channelPage.setInActiveExpirationIn(position);
                    updatePageExpiration();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        listPageSettingExpirationForClosed.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                listPageSettingExpirationForClosedTouched = true;
                return false;
            }
        });

        listPageSettingExpirationForClosed.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                if(listPageSettingExpirationForClosedTouched){

                    channelPage.setClosedExpirationIn(position);
                    updatePageExpiration();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        btnChannelPageDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Order matters: the unique name and its availability check apply only to a new
                // page (id 0). They are tested in that order, so an empty name is reported before
                // an unverified one. A title is required for every page.
                if (channelPage.getId() ==  0 && txtChannelPageUniqueName.getText().toString().equals("")) {
                    Toast.makeText(ChannelPageEdit.this.mContext, "Please enter page unique name", Toast.LENGTH_SHORT).show();
                    txtChannelPageUniqueName.requestFocus();
                } else if (channelPage.getId() ==  0 && !isPageUniqueTestDone) {
                    Toast.makeText(ChannelPageEdit.this.mContext, "Page name availability not verified!!!", Toast.LENGTH_SHORT).show();
                    txtChannelPageUniqueName.requestFocus();
                } else if (txtChannelPageTitle.getText().toString().equals("")) {
                    Toast.makeText(ChannelPageEdit.this.mContext, "Please enter page title", Toast.LENGTH_SHORT).show();
                    txtChannelPageTitle.requestFocus();
                } else {
                    // The unique key is taken from the text field, not from channelPage. A null
                    // logo URL is sent as an empty string so the form field is always present.
                    FormBody chnlBody = new FormBody.Builder()
                            .add("chkey", channel.getFbId())
                            .add("unique_key", txtChannelPageUniqueName.getText().toString())
                            .add("title", txtChannelPageTitle.getText().toString())
                            .add("desc", txtChannelPageDesc.getText().toString())
                            .add("logo_url", channelPage.getLogoUrl() != null ? channelPage.getLogoUrl() : "")
                            .build();

                    Request request = new Request.Builder()
                            .url("https://www.pagechat.example/channel/addPage")
                            .post(chnlBody)
                            .build();

                    // The request is asynchronous; onFailure only logs, so a network failure
                    // leaves the screen open with no message.
                    OKHttpSingleTon.getInstance(ChannelPageEdit.this.mContext).getOkHttpClient().newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            e.printStackTrace();

                            Log.d("@ChannelPageUpdate", "Error :" + e.getMessage());

                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // onResponse runs on an OkHttp worker thread. A non-2xx response ends
                            // here by throwing, so no toast is shown and the screen stays open.
                            if (response != null && !response.isSuccessful()) {
                                throw new IOException("ERROR :" + response);
                            } else {
                                try {
                                    JSONObject jsonObj = new JSONObject(response.body().string());

                                    String status = jsonObj.getString("status");

                                    // Only a status of "ok", in any letter case, closes the
                                    // screen. Any other status, or a body that fails to parse,
                                    // leaves the user on the page with no message.
                                    if (status.equalsIgnoreCase("ok")) {
                                        // The toast and finish() touch the activity, so they are
                                        // posted to the UI thread.
                                        ChannelPageEdit.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(ChannelPageEdit.this.mContext, "Channel page is created successfully!!!", Toast.LENGTH_SHORT).show();
                                                finish();
                                            }
                                        });
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
            }
        });

        btnCopyChannelPageUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected spinner position indexes channelURLDomainList directly, so the
                // spinner must list the domains in the same order and have a selection; position
                // -1, meaning nothing selected, would make get() throw. The URL is the domain
                // text, a slash and the unique name: a domain shown as "d.example" with name
                // "shop" gives "d.example/shop".
                String pageUrl = channelURLDomainList.get(listChannelPageDomains.getSelectedItemPosition()) + "/" +  channelPage.getUniqueName();

                ClipboardManager clipboard = (ClipboardManager) ChannelPageEdit.this.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("page_unique_name_url", pageUrl);
                clipboard.setPrimaryClip(clip);

                Toast.makeText(mContext, "URL Copied!!!", Toast.LENGTH_SHORT).show();
            }
        });

        btnCopyChannelPageUniqueUrlID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same format as the name URL but ending in the unique ID, which the reload button
                // can change.
                String pageUniqueUrl = channelURLDomainList.get(listChannelPageUniqueIDDomains.getSelectedItemPosition()) + "/" +  channelPage.getUniqueID();

                ClipboardManager clipboard = (ClipboardManager) ChannelPageEdit.this.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("page_unique_id_url", pageUniqueUrl);
                clipboard.setPrimaryClip(clip);

                Toast.makeText(mContext, "URL Copied!!!", Toast.LENGTH_SHORT).show();
            }
        });
        btnShareChannelPageUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pageUrl = channelURLDomainList.get(listChannelPageDomains.getSelectedItemPosition()) + "/" +  channelPage.getUniqueName();

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, pageUrl);
                sendIntent.setType("text/plain");
                // Plain-text ACTION_SEND without a chooser; the system picks or asks for the
                // receiving app.
                startActivity(sendIntent);
            }
        });
        btnShareChannelPageUniqueUrlID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pageUniqueUrl= channelURLDomainList.get(listChannelPageUniqueIDDomains.getSelectedItemPosition()) + "/" +  channelPage.getUniqueID();

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, pageUniqueUrl);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            }
        });

        btnCopyChannelPageUniqueNameEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pageUrl = channelPage.getUniqueName() + "@mail.pagechat.example";

                ClipboardManager clipboard = (ClipboardManager) ChannelPageEdit.this.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("page_unique_name_email", pageUrl);
                clipboard.setPrimaryClip(clip);

                Toast.makeText(mContext, "Email Copied!!!", Toast.LENGTH_SHORT).show();
            }
        });

        btnCopyChannelPageUniqueIDEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unique-ID variant of the address; it changes whenever the unique ID is reloaded.
                String pageUrl = channelPage.getUniqueID() + "@mail.pagechat.example";

                ClipboardManager clipboard = (ClipboardManager) ChannelPageEdit.this.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("page_unique_id_email", pageUrl);
                clipboard.setPrimaryClip(clip);

                Toast.makeText(mContext, "Email Copied!!!", Toast.LENGTH_SHORT).show();
            }
        });

        btnShareChannelPageUniqueNameEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pageUniqueUrl = channelPage.getUniqueName() + "@mail.pagechat.example";
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, pageUniqueUrl);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            }
        });

        btnShareChannelPageUniqueIDEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pageUniqueUrl = channelPage.getUniqueID() + "@mail.pagechat.example";
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, pageUniqueUrl);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            }
        });


        imgCopyLinkSharingPublicUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Here the domain's getName() supplies the host text; the handlers that
                // concatenate the Domain object itself use its toString() instead.
                String pageUrl = channelURLDomainList.get(listLinkSharingPublicDomains.getSelectedItemPosition()).getName() + "/" +  channelPage.getUniqueName();

                ClipboardManager clipboard = (ClipboardManager) ChannelPageEdit.this.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("page_url", pageUrl);
                clipboard.setPrimaryClip(clip);

                Toast.makeText(mContext, "URL Copied!!!", Toast.LENGTH_SHORT).show();
            }
        });

        imgCopyLinkSharingPublicUniqueUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pageUniqueUrl = channelURLDomainList.get(listLinkSharingPublicUniqueDomains.getSelectedItemPosition()).getName() + "/" +  channelPage.getUniqueID();

                ClipboardManager clipboard = (ClipboardManager) ChannelPageEdit.this.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("page_unique_url", pageUniqueUrl);
                clipboard.setPrimaryClip(clip);

                Toast.makeText(mContext, "URL Copied!!!", Toast.LENGTH_SHORT).show();
            }
        });

        imgShareLinkSharingPublicUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pageUrl= channelURLDomainList.get(listLinkSharingPublicDomains.getSelectedItemPosition()) + "/" +  channelPage.getUniqueName();

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, pageUrl);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            }
        });

        imgShareLinkSharingPublicUniqueUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pageUniqueUrl= channelURLDomainList.get(listLinkSharingPublicUniqueDomains.getSelectedItemPosition()) + "/" +  channelPage.getUniqueID();

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, pageUniqueUrl);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);

            }

        });

        imgCopyLinkSharingAnyOneUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pageUrl =channelURLDomainList.get(listLinkSharingAnyOneNameDomains.getSelectedItemPosition()).getName()  + "/" +  channelPage.getUniqueName();

                ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("page_url", pageUrl);
                clipboard.setPrimaryClip(clip);

                Toast.makeText(mContext, "URL Copied!!!", Toast.LENGTH_SHORT).show();
            }
        });
        imgCopyLinkSharingAnyOneUniqueUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pageUniqueUrl = channelURLDomainList.get(listLinkSharingAnyOneDomains.getSelectedItemPosition()).getName()  + "/" +  channelPage.getUniqueID();

                ClipboardManager clipboard = (ClipboardManager) ChannelPageEdit.this.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("page_unique_url", pageUniqueUrl);
                clipboard.setPrimaryClip(clip);

                Toast.makeText(mContext, "URL Copied!!!", Toast.LENGTH_SHORT).show();
            }
        });
        imgShareLinkSharingAnyOneUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pageUrl =channelURLDomainList.get(listLinkSharingAnyOneNameDomains.getSelectedItemPosition()) + "/" +  channelPage.getUniqueName();
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, pageUrl);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);

            }
        });
        imgShareLinkSharingAnyOneUniqueUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pageUniqueUrl = channelURLDomainList.get(listLinkSharingAnyOneDomains.getSelectedItemPosition()) + "/" +  channelPage.getUniqueID();
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, pageUniqueUrl);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);

            }
        });

        imgCopyPageAccessPrivateNameUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pageUrl =channelURLDomainList.get(listLinkSharingPrivateNameDomains.getSelectedItemPosition()).getName()  + "/" +  channelPage.getUniqueName();

                ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("page_url", pageUrl);
                clipboard.setPrimaryClip(clip);

                Toast.makeText(mContext, "URL Copied!!!", Toast.LENGTH_SHORT).show();
            }
        });
        imgCopyPageAccessPrivateUniqueUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pageUniqueUrl = channelURLDomainList.get(listPageAccessPrivateDomains.getSelectedItemPosition()).getName()  + "/" +  channelPage.getUniqueID();

                ClipboardManager clipboard = (ClipboardManager) ChannelPageEdit.this.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("page_unique_url", pageUniqueUrl);
                clipboard.setPrimaryClip(clip);

                Toast.makeText(mContext, "URL Copied!!!", Toast.LENGTH_SHORT).show();
            }
        });
        imgShareLinkSharingPrivateUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pageUrl =channelURLDomainList.get(listLinkSharingPrivateNameDomains.getSelectedItemPosition()) + "/" +  channelPage.getUniqueName();
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, pageUrl);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);

            }
        });
        imgSharePageAccessPrivateUniqueUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pageUniqueUrl = channelURLDomainList.get(listPageAccessPrivateDomains.getSelectedItemPosition()) + "/" +  channelPage.getUniqueID();
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, pageUniqueUrl);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);

            }
        });

        btnReloadChannelPageUniqueUrlID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog stays up until one of the callbacks below hides it.
                showProgressDialog("Updating unique id...");

                FormBody bodyBuilder = new FormBody.Builder()
                        .add("ekey",loggedInUserId)
                        .add("pagekey", channelPage.getFbID())
                        .build();

                Request request = new Request.Builder()
                        .url("https://www.pagechat.example/page/updateUniqueId")
                        .post(bodyBuilder)
                        .build();

                OKHttpSingleTon.getInstance(ChannelPageEdit.this.mContext).getOkHttpClient().newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {

                        // Network failure arrives on a background thread, so the dialog is hidden
                        // and the toast shown on the UI thread.
                        ChannelPageEdit.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideProgressDialog();
                                Toast.makeText(mContext, "Reload page unique url failed!",Toast.LENGTH_SHORT).show();
                            }
                        });

                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response != null && !response.isSuccessful()) {
                            ChannelPageEdit.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgressDialog();
                                    Toast.makeText(mContext, "Reload page unique url failed!",Toast.LENGTH_SHORT).show();
                                }
                            });

                            // The dialog is hidden before the throw because the throw ends this
                            // callback.
                            throw new IOException("Error:" + response);
                        }
                        try {
                            String result = response.body().string();
                            JSONObject jsonObj = new JSONObject(result);

                            Log.d("@ChannelPage", jsonObj.toString());

                            String status = jsonObj.getString("status");

                            if(status.equalsIgnoreCase("ok")){
                                // On "ok" the response's "id" field carries the new unique ID.
                                String uniqueId = jsonObj.getString("id");

                                channelPage.setUniqueID(uniqueId);

                                // The screen is updated only after the new ID is saved locally, so
                                // the fields never show an ID the local store lacks.
                                if(channelDAO.updateChannelPageUniqueId(channelPage)){

                                    ChannelPageEdit.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideProgressDialog();
                                            // All four places that show the unique ID are
                                            // refreshed together so they agree after a reload.
                                            txtChannelPageUrlUniqueID.setText("/"+channelPage.getUniqueID());
                                            txtChannelPageUniqueIDEmailName.setText(channelPage.getUniqueID() + "@mail.pagechat.example");
                                            txtLinkSharingPublicUniqueUrl.setText("https://pagechat-link.example/"+channelPage.getUniqueID());
                                            txtLinkSharingAnyOneUrl.setText("https://pagechat-link.example/"+channelPage.getUniqueID());

                                            Toast.makeText(mContext, "Page unique url updated!!!",Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

        switchChannelPageLive.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switchChannelPageLiveTouched  = true;

                return false;
            }
        });

        switchChannelPageLive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The live switch does nothing until the channel is loaded. The label, status dot
                // and stored status change together before the page is sent.
                if (channel != null && switchChannelPageLiveTouched ) {
                    if (isChecked) {
                        switchChannelPageLive.setText("PAGE ONLINE ");
                        // Page status 1 means online and 0 means offline.
                        channelPage.setPageStatus(1);
                        txtPageStatus.setBackgroundResource(R.drawable.bg_circle_on);
                    }
                    else {
                        switchChannelPageLive.setText("PAGE OFFLINE ");
                        channelPage.setPageStatus(0);
                        txtPageStatus.setBackgroundResource(R.drawable.bg_circle_off);
                    }

                    switchChannelPageLiveTouched =false;

                    updateChannelPageDetails(false);
                }
            }
        });

        switchPageEngageStatus.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switchPageEngageStatusTouched = true;
                return false;
            }
        });

        switchPageEngageStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(switchPageEngageStatusTouched) {

                    if (b) {
                        switchPageEngageStatus.setText("ON ");
                    } else {
                        switchPageEngageStatus.setText("OFF ");
                    }

                    // Reads isChecked() rather than b; both give the same state inside this
                    // callback. Engage status is stored as 1 for on and 0 for off.
                    channelPage.setEngageStatus(switchPageEngageStatus.isChecked() ? 1 : 0);

                    updateChannelPageDetails(false);

                    switchPageEngageStatusTouched = false;
                }
            }
        });

        btnCopyWidgetEmbeddedCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null embedded code copies nothing and shows no toast.
                if(channelPage.getEmbeddedCode() != null){

                    ClipboardManager clipboard = (ClipboardManager) ChannelPageEdit.this.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("channel_widget_code", channelPage.getEmbeddedCode());
                    clipboard.setPrimaryClip(clip);

                    Toast.makeText(mContext , "Widget Code Copied!!!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnShareWidgetEmbeddedCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, channelPage.getEmbeddedCode());
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            }
        });

        btnEmailWidgetEmbeddedCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_SUBJECT, "Pagechat.example chat widget code");
                intent.putExtra(Intent.EXTRA_TEXT, channelPage.getEmbeddedCode());
                // The message/rfc822 type narrows the chooser to apps that handle email.
                intent.setType("message/rfc822");
                startActivity(Intent.createChooser(intent, "Choose a email client :"));

            }
        });

        switchPageWidgetStatus.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switchPageWidgetStatusTouched = true;
                return false;
            }
        });

        // A click listener, not a change listener: the icon and label follow every click, but the
        // status is stored and sent only when the click came from a touch.
        switchPageWidgetStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(switchPageWidgetStatus.isChecked()){
                    imgPageChatWidgetCodeStatus.setImageResource(R.drawable.ic_tick_complete_green);
                    switchPageWidgetStatus.setText("ON ");
                }
                else{
                    imgPageChatWidgetCodeStatus.setImageResource(R.drawable.ic_tick_uncomplete);
                    switchPageWidgetStatus.setText("OFF ");
                }

                if(switchPageWidgetStatusTouched){

                    // Widget status is stored as 1 for on and 0 for off.
                    channelPage.setWidgetStatus(switchPageWidgetStatus.isChecked() ? 1 : 0);

                    updateChannelPageDetails(false);
                }
            }
        });


        // The icon-position choices depend on the panel type: 0 uses the expandable list, 1 the
        // services list. Any other value leaves the spinner without an adapter from this code.
        if(channelPage.getWidgetPanelType() == 0){
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(mContext, R.array.widget_panel_expandable_type, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            listChatIconPosition.setAdapter(adapter);
        }
        else if(channelPage.getWidgetPanelType() == 1){
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(mContext, R.array.widget_panel_services_type, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            listChatIconPosition.setAdapter(adapter);
        }

        // Stored icon positions are 1-based while spinner indexes are 0-based: a stored 3 selects
        // index 2. This must come after the adapter is set above, or there is nothing to select.
        listChatIconPosition.setSelection(channelPage.getIconPosition() - 1);

        listWidgetPanelType.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                listWidgetPanelTypeTouched = true;
                return false;
            }
        });

        listWidgetPanelType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                if(listWidgetPanelTypeTouched){
                    // The icon-position choices are swapped before the new type is saved, so the
                    // spinner already offers the list that matches the type being stored.
                    if(position == 0){
                        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(ChannelPageEdit.this.mContext, R.array.widget_panel_expandable_type, android.R.layout.simple_spinner_item);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        listChatIconPosition.setAdapter(adapter);
                    }
                    else if(position == 1){
                        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(ChannelPageEdit.this.mContext, R.array.widget_panel_services_type, android.R.layout.simple_spinner_item);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        listChatIconPosition.setAdapter(adapter);
                    }

                    // The spinner index is stored as is, so panel type values are the spinner
                    // positions 0 and 1.
                    channelPage.setWidgetPanelType(listWidgetPanelType.getSelectedItemPosition());

                    updateChannelPageDetails(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        listChatIconPosition.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                listChatIconPositionTouched = true;
                return false;
            }
        });

        listChatIconPosition.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                if(listChatIconPositionTouched){
                    // Inverse of the load mapping: spinner index 0 is saved as icon position 1.
                    channelPage.setIconPosition(listChatIconPosition.getSelectedItemPosition() + 1);

                    updateChannelPageDetails(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        listShowChatIconDelay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                listShowChatIconDelayTouched = true;
                return false;
            }
        });

        listShowChatIconDelay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                if(listShowChatIconDelayTouched){
                    // Spinner positions index iconDelayArray, and the saved value is the array
                    // entry, not the position. With an array of {0, 5, 10}, picking index 2 would
                    // save 10. The array needs at least as many entries as the spinner has items.
                    channelPage.setButtonDelay(iconDelayArray[listShowChatIconDelay.getSelectedItemPosition()]);

                    updateChannelPageDetails(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        listShowChatUserEngageDelay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                listShowChatUserEngageDelayTouched = true;
                return false;
            }
        });

        listShowChatUserEngageDelay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                if(listShowChatUserEngageDelayTouched){
                    // The engage and popup delays share delayArray, so both spinners must list the
                    // same number of choices in the same order as that array.
                    channelPage.setEngageDelay(delayArray[listShowChatUserEngageDelay.getSelectedItemPosition()]);

                    updateChannelPageDetails(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        listShowChatEngagePopupDelay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                listShowChatEngagePopupDelayTouched = true;
                return false;
            }
        });

        listShowChatEngagePopupDelay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                if(listShowChatEngagePopupDelayTouched){
                    channelPage.setEngagePopupDelay(delayArray[listShowChatEngagePopupDelay.getSelectedItemPosition()]);

                    updateChannelPageDetails(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        btnEditPagePermissions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ChannelPagePermissions.class);
                // The permissions screen receives the channel and page keys in the extras "chFBID"
                // and "chPageFBID".
                intent.putExtra("chFBID", channel.getFbId());
                intent.putExtra("chPageFBID", channelPage.getFbID());
                startActivity(intent);

            }
        });

        btnPageMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupMenu = new PopupMenu(mContext, view);

                popupMenu.getMenuInflater().inflate(R.menu.menu_page, popupMenu.getMenu());

                // Role 1 shows only Unsubscribe; every other role shows only Delete.
                if(channelPage != null && channelPage.getPageRole() == 1){
                    popupMenu.getMenu().findItem(R.id.action_page_delete).setVisible(false);
                    popupMenu.getMenu().findItem(R.id.action_page_unsubscribe).setVisible(true);
                }
                else{
                    popupMenu.getMenu().findItem(R.id.action_page_delete).setVisible(true);
                    popupMenu.getMenu().findItem(R.id.action_page_unsubscribe).setVisible(false);
                }

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {

                        switch (menuItem.getItemId()) {
                            case R.id.action_page_delete:
                                // Deleting also requires role 0; for any other role this item does
                                // nothing.
                                if(channelPage.getPageRole() == 0){
                                    String message = "Are you sure, do you want to delete this page?";

                                    // When this is the channel's only page, the warning says the
                                    // channel goes with it.
                                    if(channel.getChannelPageList().size() == 1){
                                        message = "Channel should have at least one page." +
                                                " Are you sure, do you want to delete this page and channel?";
                                    }

                                    new AlertDialog.Builder(mContext)
                                            .setTitle("Delete page")
                                            .setMessage(message)
                                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    deleteChannelPage();
                                                }
                                            })
                                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .show();
                                }
                                break;


                            case R.id.action_page_unsubscribe:
                                new AlertDialog.Builder(mContext)
                                        .setTitle("UnSubscribe page")
                                        .setMessage("Are you sure, do you want to UnSubscribe this page?")
                                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                unsubscribeChannelPage();
                                            }
                                        })
                                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                                break;
                        }

                        // Returning false reports the click as not consumed; the chosen dialog is
                        // already shown by then.
                        return false;
                    }
                });

                popupMenu.show();
            }
        });

        imgCallList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getSupportFragmentManager();

                RapoCallQueueDialogFragment callQueueDialogFragment = new RapoCallQueueDialogFragment();

                // The toast is informational only; show() below runs whether or not a "call_list"
                // fragment is already present.
                if (fragmentManager.findFragmentByTag("call_list") != null) {
                    Toast.makeText(mContext, "It is already exist",Toast.LENGTH_SHORT).show();
                }
                callQueueDialogFragment.show(fragmentManager,"call_list");
            }
        });

        // Missing chat data means a fresh fetch is needed. With a connection, the loading panel is
        // shown and the download service fetches this page's data; when chat data is already
        // present, it is loaded at once. With no connection and no chat data, neither happens.
        if(channelPage != null && channelPage.getChat() == null) {
            // A status of 0 from NetworkUtil is taken to mean no connection.
            if (NetworkUtil.getConnectivityStatus(ChannelPageEdit.this.getApplicationContext()) != 0 ) {
                panelPageDataLoading.setVisibility(View.VISIBLE);

                Bundle extras = new Bundle();
                extras.putString("loggedInUserId",loggedInUserId);
                extras.putString("pageKey", channelPage.getFbID());
                // "page_data_only" limits the service to this page's data. Results come back
                // through the receiver, whose Handler is bound to the looper of the thread running
                // initUI.
                extras.putString("action", "page_data_only");

                // fetch latest page data
                RapoDownloadChannelPagesService.enqueue(getApplicationContext(),
                        extras, new RapoDownloadChannelPagesReceiver(new Handler()));
            }
        }
        else{
            loadPageData();
        }
    }

}
