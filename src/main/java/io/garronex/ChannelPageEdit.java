package io.garronex;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import io.garronex.adapter.AddPageMemberStickyListAdapter;
import io.garronex.adapter.PageCustomLoginDomainsListAdapter;
import io.garronex.adapter.PageCustomSharingUserListAdapter;
import io.garronex.adapter.PageGroupAddMemberStickyListAdapter;
import io.garronex.adapter.PageLocationListAdapter;
import io.garronex.adapter.PageMemberListAdapter;
import io.garronex.adapter.PageTeamListAdapter;
import io.garronex.adapter.TeamConditionsAdapter;
import io.garronex.adapter.TimeZoneListAdapter;
import io.garronex.api.FirebaseHelper;
import io.garronex.custom.FoldedPageView;
import io.garronex.dao.ChannelDAO;
import io.garronex.dao.ContactDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.dao.UserAccountDAO;
import io.garronex.model.Channel;
import io.garronex.model.ChannelPage;
import io.garronex.model.Contact;
import io.garronex.model.Domain;
import io.garronex.model.ListGroup;
import io.garronex.model.PagePermissionLinkSharing;
import io.garronex.model.PageTeam;
import io.garronex.model.TeamAccessWebPage;
import io.garronex.model.TeamLanguage;
import io.garronex.model.TeamLocation;
import io.garronex.model.TeamMember;
import io.garronex.model.TeamMemberSearchItem;
import io.garronex.model.TeamTimeSlot;
import io.garronex.model.TimeZone;
import io.garronex.model.UserAccount;
import io.garronex.receiver.RapoDownloadChannelPagesReceiver;
import io.garronex.service.RapoDownloadChannelPagesService;
import io.garronex.util.AsyncTaskManager;
import io.garronex.util.Helper;
import io.garronex.util.NetworkUtil;
import io.garronex.util.OKHttpSingleTon;
import io.garronex.util.SessionManager;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Editor screen for one channel page. Besides the form, it keeps its in-memory page, team list and
 * member list in step with broadcast events and refreshes the list adapters after changes.
 */
public class ChannelPageEdit extends BaseAppCompatActivity{
    private Toolbar channelPageToolbar;
    private TextView labelPageUniqueUrl;
    private ImageView btnNavHome,
            btnCopyChannelPageUrl,
            btnCopyChannelPageUniqueNameEmail, btnCopyChannelPageUniqueIDEmail,
            btnCopyChannelPageEmail,btnCopyChannelPageUniqueUrlID,
            btnShareChannelPageUrl,
            btnShareChannelPageUniqueNameEmail, btnShareChannelPageUniqueIDEmail,
            btnShareChannelPageEmail,btnShareChannelPageUniqueUrlID;
    private LinearLayout panelNavBar;
    private RelativeLayout panelPageDataLoading;
    private NestedScrollView panelChannelPage;
    private CardView cardPageInfo;
    private RelativeLayout panelChannelPageInfo, panelChannelPageInfoSM;
    private FoldedPageView imgChannelPageLogo;
    private ImageView imgChannelPageInfoStepArrow;
    private TextView labelChannelPageUniqueName,txtChannelPageInitLetter, txtChannelPageUrlUniqueName,
            txtChannelPageUrlUniqueID, txtChannelPageEmailName, txtChannelPageUniqueIDEmailName;
    private ProgressBar progressChannelPageUnique;
    private ImageView imgPageUniqueNameComplete;
    private EditText txtChannelPageTitle, txtChannelPageUniqueName, txtChannelPageDesc;
    private CardView cardPageSettings;
    private RelativeLayout panelPageSettings;
    private ImageView imgPageSettingsStepArrow, imgChannelPageSettingsStepArrow;
    private ImageView imgChannelPagePermissionsStepArrow;
    private LinearLayout panelChannelPagePermissions;
    private RelativeLayout panelPageUrl,
            panelPageEmail;
    //Link sharing
    private RelativeLayout panelCustomLoginDomains, panelLinkSharingAnyOne, panelLinkSharingCustomSharing,
            panelLinkSharingLocations, panelLinkSharingPublic, panelPageAccessPrivate;
    private SwitchCompat switchChannelPageLive, switchPageChatStatus, switchPageCallStatus, switchPageClogStatus, switchPageWidgetStatus, switchPageEngageStatus;
    /**
     * Used for the Toast shown when the edited page is deleted.
     */
    /**
     * Used for the dialogs, the toasts and to get the shared OkHttp client, so it must be set
     * before any of the methods above are called.
     */
    public Context mContext;

    private TextView txtPageStatus,
            txtPageChatStatus,
            txtCallServiceStatus,
            txtClogServiceStatus,
            txtPageChatServiceStatus;

    private ImageView imgPageChatWidgetCodeStatus;

    private CheckBox chkPageUniqueUrl;
    private TextView labelNoInternet;
    private CheckBox chkPageUniqueNameEmail;
    private CheckBox chkPageUniqueIDEmail;
    private CheckBox chkPageUrl;
    private CheckBox chkPageQRCode;

    private LinearLayout panelPageSettingsExpiration;
    private ImageView imgPageSettingsExpirationStepArrow;
    private RelativeLayout panelPageChatSettings;

    private CardView cardPageTeams;
    private RelativeLayout panelPageTeams;
    private ImageView imgPageTeamsStepArrow;
    private RecyclerView listPageTeams;
    private Button btnAddTeam;
    private TextView labelNoTeams;
    private ImageView imgPageMembersStepArrow;
    private CardView cardPageMembers;
    private RelativeLayout panelPageMembers;


    private CardView cardChannelPagePermission,
            cardPageWidgetCode;
    private RelativeLayout
            panelPageChatWidgetCode,
            panelPageChatWidgetGroupRouting;
    private LinearLayout panelPageChatWidgetCodeBlock, panelPageChatBehaviorTimingsCode, panelPageChatBehaviorPosition;

    private ImageView imgClogServiceStepArrow, imgCallList, imgQRCode, btnEditChannelPagePhoto, btnEditPagePermissions,
            imgSharePageAccessPrivateUniqueUrl,
            imgCopyPageAccessPrivateUniqueUrl, imgCopyPageAccessPrivateNameUrl,
            imgCopyLinkSharingAnyOneUniqueUrl, imgCopyLinkSharingAnyOneUrl, imgCopyLinkSharingPublicUniqueUrl, imgCopyLinkSharingPublicUrl,
            btnCopyWidgetEmbeddedCode, btnShareWidgetEmbeddedCode, btnEmailWidgetEmbeddedCode,
            imgChannelOwner, imgPageChatWidgetCodeStepArrow, imgPageChatWidgetCodeBlockStepArrow,
            imgPageChatWidgetGroupRoutingStepArrow, imgPageChatBehaviorTimingStepArrow, imgPageChatBehaviorPositionStepArrow,
            imgShareLinkSharingAnyOneUniqueUrl,
            imgShareLinkSharingPublicUniqueUrl,
            imgShareLinkSharingPublicUrl,
            imgGoBack,
            imgShareLinkSharingAnyOneUrl,
            imgShareLinkSharingPrivateUrl, imgChannelPageChatCodeStepArrow,
            btnReloadChannelPageUniqueUrlID;

    private Button btnChannelPageDone, btnAddNewPageMember, btnAddWidgetGroupRouting;
    private TextView labelCallPageTitle, labelCallChannelTitle, labelChannelOwner;
    // Time zones

    //Select Time zone
    private TextView txtPageAccessPrivateUrl,txtLinkSharingAnyOneNameUrl, txtLinkSharingAnyOneUrl, txtLinkSharingPrivateNameUrl,txtLinkSharingPublicUniqueUrl,txtLinkSharingPublicUrl, txtMemberTimeSlotHourEndTimeZone, txtTeamTimeSlotHourEndTimeZone;
    /**
     * Page unique name URL domains
     */
    /**
     * Page unique ID URL domains
     */
    /**
     * Link Sharing - Anyone with the PageName URL domains
     */
    /**
     * Link Sharing - Anyone with the URL domains
     */
    private Spinner listChannelPageDomains, listChannelPageUniqueIDDomains, listPageAccessPrivateDomains, listLinkSharingAnyOneNameDomains, listLinkSharingAnyOneDomains,listPageSettingExpirationForQueue ,listPageSettingExpirationForActive ,listPageSettingExpirationForClosed ,listPageSettingExpirationForInActive ;
    /*Link Sharing - Public unique URL domains*/
    /**
     * Link Sharing - Public domains
     */
    /*Button Configurations*/
    private Spinner listLinkSharingPublicUniqueDomains,listLinkSharingPublicDomains,listLinkSharingPrivateNameDomains,listWidgetPanelType, listChatIconPosition , listShowChatIconDelay, listShowChatUserEngageDelay, listShowChatEngagePopupDelay;
    private ImageView btnPageMenu;
    private PopupMenu popupMenu;

    //ListView
    private RecyclerView listPageMembers, listPageLocations;
    private AddPageMemberStickyListAdapter addPageMemberStickyListAdapter;
    private PageCustomLoginDomainsListAdapter pageCustomLoginDomainsListAdapter;
    private PageCustomSharingUserListAdapter pageCustomSharingUserListAdapter;
    private PageMemberListAdapter pageMemberListAdapter;
    private PageGroupAddMemberStickyListAdapter pageGroupAddMemberStickyListAdapter;
    private PageLocationListAdapter pageLocationListAdapter;
    private RapoDBHelper dbHelper;
    private ChannelDAO channelDAO;
    private TeamConditionsAdapter restrictionTypesAdapter;
    private ContactDAO contactDAO;
    private UserAccountDAO userAccountDAO;
    private UserAccount myAccount;
    private FirebaseStorage storage;
    private StorageReference storageReference;
    private SharedPreferences mSession;
    private ProgressDialog mProgressDialog;
    /**
     * Must be set before any request method runs, because its getFbId() is read straight away for
     * "chkey".
     */
    private Channel channel;
    /**
     * A null page or an id of 0 or less means the page is not saved yet, and loadPageData shows
     * create mode.
     */
    /**
     * Must be set before any request method runs, because its getFbID() is read straight away for
     * "pagekey".
     */
    private ChannelPage channelPage;
    /**
     * Fbid of the page being edited. Used for the download-reload event, which replaces
     * channelPage itself.
     */
    private String channelPageFBId;
    //check channelPage unique available or not
    private Timer channelPageUniqueTimer;
    private Timer txtChannelPageTitleTimer;
    private Timer txtChannelPageDescTimer;

    //status check
    /**
     * Touched flags for the URL, email and QR checkboxes. The page-updated event resets them to
     * false before reapplying checkbox states.
     */
    private boolean isChkPageUniqueNameTouched = false;
    private boolean isChkPageUniqueIDTouched = false;
    private boolean isChkPageUniqueNameEmailTouched = false;
    private boolean isChkPageUniqueIDEmailTouched = false;
    private boolean isChkPageQRCodeTouched = false;
    private boolean isTxtChannelPageTitleTouched;
    /**
     * Set by a touch on the description field and cleared once the debounced save runs; while it
     * is false, text changes made in code are ignored.
     */
    private boolean isTxtChannelPageDescTouched;

    //status check
    /**
     * Touched flags for the three switches. Only switchChannelPageLiveTouched has an explicit
     * initial value; the other two default to false.
     */
    private boolean switchChannelPageLiveTouched = false;
    private boolean switchPageChatStatusTouched = false;
    private boolean switchPageCallStatusTouched = false;
    private boolean switchPageClogStatusTouched = false;
    private boolean switchPageWidgetStatusTouched = false;
    private boolean switchPageEngageStatusTouched = false;
    private boolean isChannelPageUniqueTouched;
    private boolean listWidgetPanelTypeTouched = false;
    private boolean listChatIconPositionTouched = false;
    private boolean listShowChatIconDelayTouched = false;
    private boolean listShowChatUserEngageDelayTouched = false;
    private boolean listShowChatEngagePopupDelayTouched = false;
    private boolean listPageSettingExpirationForQueueTouched = false;
    /**
     * Set when the user touches the active-expiration spinner, so only user selections are saved.
     */
    private boolean listPageSettingExpirationForActiveTouched = false;
    private boolean listPageSettingExpirationForClosedTouched = false;
    private boolean listPageSettingExpirationForInActiveTouched = false;
    /**
     * Every domain spinner gets its own adapter over this one list. It must hold at least one
     * domain before loadPageData runs, because the URL labels read the selected item straight
     * after setAdapter.
     */
    private List<Domain> channelURLDomainList;

    //DropDowns adapters
    private ArrayAdapter<Domain> listLinkSharingPublicDomainsAdapter;
    private ArrayAdapter<Domain> channelPageUniqueIDDomainAdapter;
    private ArrayAdapter<Domain> listLinkSharingAnyOneDomainsAdapter;
    private ArrayAdapter<Domain> channelPageUniqueNameDomainAdapter;
    private ArrayAdapter<Domain> listPageAccessPrivateAdapter;
    private ArrayAdapter<Domain> listLinkSharingAnyOnePageNameDomainsAdapter;
    /**
     * Page access - private page name domains
     */
    private ArrayAdapter<Domain> listPageAccessPrivatePageNameDomainsAdapter;
    private ArrayAdapter<String> queueExpirationAdapter;
    private ArrayAdapter<String> inActiveExpirationAdapter;
    private ArrayAdapter<String> activeExpirationAdapter;
    private ArrayAdapter<String> closedExpirationAdapter;
    private List<String> queueExpirationList;
    private List<String> otherExpirationList;
    private ArrayAdapter<Domain> listLinkSharingPublicUniqueDomainsAdapter;


    /**
     * The dialog order is fixed by this array, so reordering it changes which position means
     * Cancel.
     */
    private final CharSequence[] photoOptions = { "Take Photo", "Choose from Gallery","Cancel" };
    private EditText txtWidgetEmbeddedCode;
    private PageTeamListAdapter pageTeamListAdapter;
    /**
     * This starts false for every new activity instance and is not carried over between instances.
     */
    private boolean isPageUniqueTestDone = false;
    private String loggedInUserId;
    private RecyclerView listPageChatWidgetGroupRoutingRules;
    private RecyclerView listCustomLoginDomains;
    private RecyclerView listCustomSharing;
    /**
     * Index 0 is prompt text, not a condition type. The four real types sit at positions 1 to 4,
     * so any position read from a spinner over this array is offset by one.
     */
    /**
     * Spinner positions are meaningful. Position 0 is a placeholder that hides every panel, and
     * positions 1 to 4 each show one panel and its add button. Reordering entries means changing
     * the position checks in the type listener.
     */
    private String[] restrictionTypes = {"Select Condition Type", "Locations","Access Web Pages","Time Slots", "Languages"};
    private ArrayAdapter<String> restrictionsAdapter;
    /**
     * Same layout as restrictionTypes: position 0 is the prompt, 1 is Include and 2 is Exclude.
     */
    /**
     * Position 0 is a placeholder that blocks every add button. The stored restriction type is
     * position minus one, so Include becomes 0 and Exclude becomes 1.
     */
    private String[] restrictions = {"Select Restriction", "Include", "Exclude"};

    //List adapter, arrays
    private Locale[] locales = Locale.getAvailableLocales();
    /**
     * These collections are created empty with the object, so they are never null before first
     * use; only their contents need filling.
     */
    /**
     * These lookup lists start empty, and the same list objects are handed to both the team and
     * the member adapters.
     */
    /**
     * Backs the country search adapter directly, so entries should be loaded before the dialog
     * opens.
     */
    private List<TeamLocation> countries = new ArrayList<TeamLocation>();
    private List<TeamLanguage> languages = new ArrayList<TeamLanguage>();
    private List<TeamAccessWebPage> webPages = new ArrayList<TeamAccessWebPage>();
    /**
     * The time slot spinners get toArray snapshots of this list. Entries added after the dialog is
     * built will not appear in it.
     */
    private List<String> days = new ArrayList<String>();
    /**
     * Start and end hour spinners copy this list by index. The defaults (7 for start, 4 for end)
     * assume the list is at least that long.
     */
    private List<String> hours = new ArrayList<String>();
    /**
     * Start and end "AT" spinners default to index 0 and 1, so this list needs at least two
     * entries.
     */
    private List<String> hoursAt = new ArrayList<String>();
    private List<String> timeZone = new ArrayList<String>();
    private List<TimeZone> timeZones = new ArrayList<>();
    private String emailPattern = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    /**
     * The simple name TimeZone here means io.garronex.model.TimeZone, the imported model class, and so
     * does timeZones above. java.util.TimeZone must be written fully qualified in this file.
     */
    /**
     * Preselected in the time zone spinner only when timeZones contains an equal entry. Otherwise
     * the first zone is used.
     */
    private TimeZone defaultTimeZone = new TimeZone();
    private Dialog timeZoneDialog;

    //Firebase
    private DatabaseReference rapoFirebaseRef;
    private FirebaseFunctions mFunctions;
    private FirebaseHelper firebaseHelper;

    //chatWidget Feature
    /**
     * Maps the engage and engage-popup delay spinner positions to the delay values stored on the
     * page.
     */
    /**
     * Shared by the engage delay and engage popup delay spinners; stored delays are looked up here
     * to find the spinner position.
     */
    private int[] delayArray;
    /**
     * Values backing the delay spinners. A stored delay is turned into a spinner index by its
     * position in these arrays.
     */
    /**
     * Maps the chat icon delay spinner position to the delay value stored on the page.
     */
    /**
     * Stored icon delays are turned into spinner positions by looking them up in this array.
     */
    private int[] iconDelayArray;

    /**
     * Single receiver for all page-editor events. The event kind is the "receiver" extra, matched
     * case-insensitively, and its payload is the nested "data" bundle. Intents without extras are
     * ignored. Everything runs inside one try/catch, so a missing "data" bundle, a null lookup
     * result or a null "receiver" value only logs a stack trace and drops that event.
     */
    private BroadcastReceiver channelPageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                try {
                    if (bundle.containsKey("receiver")) {
                        Log.d("@PageTeamDebug", "Receiver :" + bundle.getString("receiver"));
                        if (bundle.getString("receiver").equalsIgnoreCase("network_status")) {
                            try {
                                Bundle networkBundleRcv = bundle.getBundle("data");
                                // Shows the offline label only when a status of 0 is present. A
                                // missing "data" bundle or missing "status" key hides it, as does
                                // any other value.
                                if(networkBundleRcv != null && networkBundleRcv.containsKey("status") && networkBundleRcv.getInt("status") == 0)
                                    labelNoInternet.setVisibility(View.VISIBLE);
                                else
                                    labelNoInternet.setVisibility(View.GONE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (bundle.getString("receiver").equalsIgnoreCase("ch_page_qr_code")) {
                            Bundle bundleRcv = bundle.getBundle("data");
                            ChannelPage channelPage = channelDAO.getChannelPageByFBID(bundleRcv.getString("channel_page_fbid"));
                            // The local channelPage shadows the field, hence the qualified
                            // ChannelPageEdit.this. Pages are compared by id, so events for other
                            // pages are ignored.
                            if(channelPage != null && ChannelPageEdit.this.channelPage.getId() == channelPage.getId()) {
                                // Only a non-null bitmap is applied, so a missing QR code never
                                // blanks the one already shown.
                                if (channelPage.getQrCode() != null) {
                                    imgQRCode.setImageBitmap(channelPage.getQrCode());
                                    ChannelPageEdit.this.channelPage.setQrCode(channelPage.getQrCode());
                                    ChannelPageEdit.this.channelPage.setQrCodeURL(channelPage.getQrCodeURL());
                                }
                            }
                        } else if (bundle.getString("receiver").equalsIgnoreCase("ch_page_info_thumb")) {
                            Bundle bundleRcv = bundle.getBundle("data");
                            ChannelPage channelPage = channelDAO.getChannelPageByFBID(bundleRcv.getString("channel_page_fbid"));
                            if(channelPage != null && ChannelPageEdit.this.channelPage.getId() == channelPage.getId()) {
                                // Once a logo bitmap exists, the initial-letter placeholder is
                                // hidden. The custom view is invalidated so it redraws with the
                                // new icon.
                                if (channelPage.getLogo() != null) {
                                    imgChannelPageLogo.setPageIcon(channelPage.getLogo());
                                    txtChannelPageInitLetter.setVisibility(View.GONE);
                                    imgChannelPageLogo.invalidate();
                                    ChannelPageEdit.this.channelPage.setLogo(channelPage.getLogo());
                                    ChannelPageEdit.this.channelPage.setLogoUrl(channelPage.getLogoUrl());
                                }
                            }
                        } else if (bundle.getString("receiver").equalsIgnoreCase("ch_page_data_downloaded")) {
                            Bundle bundleRcv = bundle.getBundle("data");
                            // Matched against channelPageFBId rather than channelPage, because the
                            // field below is replaced wholesale. After a fixed 2000 ms delay the
                            // page is reloaded from the DAO and the whole form is rebuilt. A
                            // Handler created without a Looper posts to the thread running
                            // onReceive.
                            if (bundleRcv.getString("page_fbid").equals(channelPageFBId)) {
                                Handler pageDelayedHandler = new Handler();
                                pageDelayedHandler.postDelayed(new Runnable() {
                                    public void run() {
                                        // Replaces the edited object entirely. Values held only on
                                        // the previous instance are not carried over.
                                        channelPage = channelDAO.getChannelPageByFBID(channelPageFBId);
                                        loadPageData();
                                    }
                                }, 2000);
                            }
                        } else if (bundle.getString("receiver").equalsIgnoreCase("ch_page_updated")) {
                            Bundle bundleRcv = bundle.getBundle("data");
                            ChannelPage channelPage = channelDAO.getChannelPageByFBID(bundleRcv.getString("channel_page_fbid"));
                            // Copies the refreshed fields one by one into the page being edited
                            // instead of swapping the object. Anything not listed here keeps its
                            // current value: QR code, logo, team list, member list and permission
                            // lists.
                            if(channelPage != null && ChannelPageEdit.this.channelPage.getId() == channelPage.getId()) {
                                ChannelPageEdit.this.channelPage.setPageStatus(channelPage.getPageStatus());
                                ChannelPageEdit.this.channelPage.setUniqueName(channelPage.getUniqueName());
                                ChannelPageEdit.this.channelPage.setUniqueID(channelPage.getUniqueID());
                                ChannelPageEdit.this.channelPage.setTitle(channelPage.getTitle());
                                ChannelPageEdit.this.channelPage.setDesc(channelPage.getDesc());
                                ChannelPageEdit.this.channelPage.setWidgetStatus(channelPage.getWidgetStatus());
                                ChannelPageEdit.this.channelPage.setEngageStatus(channelPage.getEngageStatus());
                                ChannelPageEdit.this.channelPage.setButtonDelay(channelPage.getButtonDelay());
                                ChannelPageEdit.this.channelPage.setEngageDelay(channelPage.getEngageDelay());
                                ChannelPageEdit.this.channelPage.setEngagePopupDelay(channelPage.getEngagePopupDelay());
                                ChannelPageEdit.this.channelPage.setIconPosition(channelPage.getIconPosition());
                                ChannelPageEdit.this.channelPage.setEmbeddedCode(channelPage.getEmbeddedCode());

                                ChannelPageEdit.this.channelPage.setListChangeTimestamp(channelPage.getListChangeTimestamp());
                                ChannelPageEdit.this.channelPage.setDetailsChangeTimestamp(channelPage.getDetailsChangeTimestamp());

                                // Each touched flag is set back to false before its widget is
                                // changed from the refreshed page below. The checkbox flags are
                                // cleared at the same stage.
                                switchChannelPageLiveTouched = false;
                                switchChannelPageLive.setChecked((ChannelPageEdit.this.channelPage.getPageStatus() == 1));
                                // Label text keeps its trailing space.
                                switchChannelPageLive.setText((ChannelPageEdit.this.channelPage.getPageStatus() == 1) ?
                                        "PAGE ONLINE " : "PAGE OFFLINE ");
                                if (ChannelPageEdit.this.channelPage.getPageStatus() == 1) {
                                    txtPageStatus.setBackgroundResource(R.drawable.bg_circle_on);
                                } else {
                                    txtPageStatus.setBackgroundResource(R.drawable.bg_circle_off);
                                }

                                //Page Title
                                labelChannelPageUniqueName.setText(ChannelPageEdit.this.channelPage.getUniqueName());
                                labelChannelPageUniqueName.setVisibility(View.VISIBLE);

                                //Page Details
                                txtChannelPageTitle.setText((ChannelPageEdit.this.channelPage.getTitle() == null) ? "" : ChannelPageEdit.this.channelPage.getTitle());
                                txtChannelPageDesc.setText((ChannelPageEdit.this.channelPage.getDesc() == null) ? "" : ChannelPageEdit.this.channelPage.getDesc());

                                //Page Config
                                txtChannelPageUrlUniqueName.setText("/" + ChannelPageEdit.this.channelPage.getUniqueName());
                                txtChannelPageUrlUniqueID.setText("/" + ChannelPageEdit.this.channelPage.getUniqueID());
                                txtChannelPageEmailName.setText(ChannelPageEdit.this.channelPage.getUniqueName() + "@rapo.chat");
                                txtChannelPageUniqueIDEmailName.setText(ChannelPageEdit.this.channelPage.getUniqueID() + "@rapo.chat");

                                switchPageWidgetStatusTouched = false;
                                switchPageEngageStatusTouched = false;
                                listShowChatIconDelayTouched = false;
                                listShowChatUserEngageDelayTouched = false;
                                listShowChatEngagePopupDelayTouched = false;

                                switchPageWidgetStatus.setChecked((ChannelPageEdit.this.channelPage.getWidgetStatus() == 1));
                                txtWidgetEmbeddedCode.setText("" + ChannelPageEdit.this.channelPage.getEmbeddedCode());

                                // Stored icon position is 1-based while spinner indices are
                                // 0-based. Position 1 selects index 0, position 3 selects index 2.
                                listChatIconPosition.setSelection(ChannelPageEdit.this.channelPage.getIconPosition() - 1);

                                switchPageEngageStatus.setChecked((ChannelPageEdit.this.channelPage.getEngageStatus() == 1));
                                // Delays are stored as values, not spinner indices.
                                // Helper.indexOfNumber maps the value to its position in the
                                // matching array. If the value is the third entry of the array,
                                // index 2 is selected. Button delay uses iconDelayArray, while
                                // engage and popup delays share delayArray.
                                listShowChatIconDelay.setSelection(Helper.indexOfNumber(iconDelayArray, ChannelPageEdit.this.channelPage.getButtonDelay()));
                                listShowChatUserEngageDelay.setSelection(Helper.indexOfNumber(delayArray, ChannelPageEdit.this.channelPage.getEngageDelay()));
                                listShowChatEngagePopupDelay.setSelection(Helper.indexOfNumber(delayArray, ChannelPageEdit.this.channelPage.getEngagePopupDelay()));

                                isChkPageUniqueNameTouched = false;
                                isChkPageUniqueIDTouched = false;
                                isChkPageUniqueNameEmailTouched = false;
                                isChkPageUniqueIDEmailTouched = false;
                                isChkPageQRCodeTouched = false;

                                // Status 1 checks the box; any other value leaves it unchecked.
                                // The same rule applies to the three checkboxes below.
                                if(ChannelPageEdit.this.channelPage.getPageUrlStatus() == 1)
                                    chkPageUrl.setChecked(true);
                                else
                                    chkPageUrl.setChecked(false);

                                if(ChannelPageEdit.this.channelPage.getPageUniqueUrlStatus() == 1)
                                    chkPageUniqueUrl.setChecked(true);
                                else
                                    chkPageUniqueUrl.setChecked(false);

                                if(ChannelPageEdit.this.channelPage.getPageUniqueNameEmailStatus() == 1)
                                    chkPageUniqueNameEmail.setChecked(true);
                                else
                                    chkPageUniqueNameEmail.setChecked(false);

                                if(ChannelPageEdit.this.channelPage.getPageUniqueIDEmailStatus() == 1)
                                    chkPageUniqueIDEmail.setChecked(true);
                                else
                                    chkPageUniqueIDEmail.setChecked(false);
                            }
                        } else if (bundle.getString("receiver").equalsIgnoreCase("channel_page_deleted")) {
                            Bundle bundleRcv = bundle.getBundle("data");
                            String pageFbid = bundleRcv.getString("page_fbid");
                            Log.d("@PageDelDebug", pageFbid);
                            // Closes the editor only when the deleted page's fbid equals the one
                            // being edited. A null page_fbid is ignored.
                            if(pageFbid != null && (channelPage != null && channelPage.getFbID().equals(pageFbid))) {
                                //Page deleted, close the editor
                                Toast.makeText(mContext, "Channel page is deleted successfully!!!", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        }else if (bundle.getString("receiver").equalsIgnoreCase("ch_page_permissions_updated")) {
                            Bundle bundleRcv = bundle.getBundle("data");
                            ChannelPage channelPage = channelDAO.getChannelPageByFBID(bundleRcv.getString("channel_page_fbid"));
                            // Copies only the four permission lists, then rebuilds the permission
                            // section from them.
                            if(channelPage != null && ChannelPageEdit.this.channelPage != null && ChannelPageEdit.this.channelPage.getId() == channelPage.getId()) {
                                ChannelPageEdit.this.channelPage.setPagePermissionLinkSharingList(channelPage.getPagePermissionLinkSharingList());
                                ChannelPageEdit.this.channelPage.setPagePermissionLoginDomainList(channelPage.getPagePermissionLoginDomainList());
                                ChannelPageEdit.this.channelPage.setPagePermissionCustomSharingList(channelPage.getPagePermissionCustomSharingList());
                                ChannelPageEdit.this.channelPage.setPagePermissionLocationList(channelPage.getPagePermissionLocationList());
                                updatePagePermissions();
                            }
                        }else if (bundle.getString("receiver").equalsIgnoreCase("page_team_added")) {
                            Bundle bundleRcv = bundle.getBundle("data");
                            String pageFbid = bundleRcv.getString("page_fbid");
                            // Reloads the page from the DAO and appends only teams the open page
                            // does not yet hold. Existing teams are left untouched.
                            if(pageFbid != null && (channelPage != null && channelPage.getFbID().equals(pageFbid))) {
                                ChannelPage pg = channelDAO.getChannelPageByFBID(pageFbid);
                                List<PageTeam> pageTeamList = pg.getPageTeamList();
                                for (PageTeam team: pageTeamList) {
                                    if(!(channelPage.getPageTeamList().contains(team))) {
                                        channelPage.getPageTeamList().add(team);
                                        // Page members who belong to the newly added team get
                                        // their capabilities recomputed from the stored member
                                        // record.
                                        for (TeamMember teamMember : team.getTeamMemberList()) {
                                            if(channelPage.getPageMemberList().contains(teamMember)) {
                                                TeamMember pageMember = channelDAO.getPageMember(pageFbid, teamMember.getRapoId());
                                                updatePageMemberCapabilities(pageMember, null);

                                            }
                                        }

                                        // The empty-teams label is only refreshed when a team was
                                        // actually added in this pass.
                                        if(channelPage.getPageTeamList().size() == 0)
                                            labelNoTeams.setVisibility(View.VISIBLE);
                                        else
                                            labelNoTeams.setVisibility(View.GONE);
                                    }
                                }
                                if(pageTeamListAdapter!=null) {
                                    pageTeamListAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                        else if (bundle.getString("receiver").equalsIgnoreCase("page_team_services_updated")) {
                            Bundle bundleRcv = bundle.getBundle("data");
                            String pageFbid = bundleRcv.getString("page_fbid");
                            if(pageFbid != null && (channelPage != null && channelPage.getFbID().equals(pageFbid))) {
                                ChannelPage pg = channelDAO.getChannelPageByFBID(pageFbid);
                                List<PageTeam> pageTeamList = pg.getPageTeamList();
                                for (PageTeam team: pageTeamList) {
                                    // New teams are appended whole. For teams already present only
                                    // chat, call and page status are copied, leaving members,
                                    // locations and other lists as they are.
                                    if(!(channelPage.getPageTeamList().contains(team))) {
                                        channelPage.getPageTeamList().add(team);

                                    }else{
                                        channelPage.getPageTeamList().get(channelPage.getPageTeamList().indexOf(team)).setChatStatus(team.getChatStatus());
                                        channelPage.getPageTeamList().get(channelPage.getPageTeamList().indexOf(team)).setCallStatus(team.getCallStatus());
                                        channelPage.getPageTeamList().get(channelPage.getPageTeamList().indexOf(team)).setPageStatus(team.getPageStatus());
                                    }
                                }
                                if(pageTeamListAdapter!=null) {
                                    pageTeamListAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                        else if (bundle.getString("receiver").equalsIgnoreCase("page_team_deleted")) {
                            // Has its own try/catch so failures here are logged under the team
                            // debug tag before the outer catch would see them.
                            try {
                                Bundle bundleRcv = bundle.getBundle("data");
                                String pageFbid = bundleRcv.getString("page_fbid");
                                String teamFbid = bundleRcv.getString("team_fbid");
                                if(pageFbid != null && (channelPage != null && channelPage.getFbID().equals(pageFbid))) {
                                    // Lookup probe carrying only the team fbid.
                                    // contains/indexOf/remove on the team list find the real entry
                                    // only when PageTeam equality rests on that id. The member and
                                    // group branches below build probes the same way.
                                    PageTeam team = new PageTeam();
                                    team.setTeamFBID(teamFbid);
                                    if(channelPage.getPageTeamList().contains(team)) {
                                        PageTeam pageTeam = channelPage.getPageTeamList().get(channelPage.getPageTeamList().indexOf(team));
                                        Log.d("@PageTeamDebug", "Page Member exist");
                                        // Members of the departing team who are also page members
                                        // get their capabilities recomputed from their DAO record.
                                        // This happens before the team leaves the list.
                                        for (TeamMember teamMember : pageTeam.getTeamMemberList()) {
                                            if(channelPage.getPageMemberList().contains(teamMember)) {
                                                Log.d("@PageTeamDebug", "Page Member exist!!!");
                                                TeamMember pageMember = channelDAO.getPageMember(pageFbid, teamMember.getRapoId());
                                                updatePageMemberCapabilities(pageMember, null);
                                            }else {
                                                Log.d("@PageTeamDebug", "Page Member not exist");
                                            }
                                        }
                                        // remove uses the list entry found above, not the probe.
                                        channelPage.getPageTeamList().remove(pageTeam);

                                        if(channelPage.getPageTeamList().size() == 0)
                                            labelNoTeams.setVisibility(View.VISIBLE);
                                        else
                                            labelNoTeams.setVisibility(View.GONE);

                                        if(pageTeamListAdapter!=null) {
                                            pageTeamListAdapter.notifyDataSetChanged();
                                        }
                                    }else{
                                        Log.d("@PageTeamDebug", "Page Team not exist");
                                    }
                                }
                            }catch (Exception e){
                                Log.d("@PageTeamDebug", "Error :"+e.getMessage());
                                e.printStackTrace();
                            }
                        }
                        else if (bundle.getString("receiver").equalsIgnoreCase("page_team_default_updated")) {
                            Bundle bundleRcv = bundle.getBundle("data");
                            String pageFbid = bundleRcv.getString("page_fbid");
                            String teamFbid = bundleRcv.getString("team_fbid");
                            Log.d("@PageTeamDebug", pageFbid+"##"+teamFbid);
                            if(pageFbid != null && (channelPage != null && channelPage.getFbID().equals(pageFbid))) {
                                // Only an existing team is explicitly flagged as default (1). A
                                // team not yet in the list is appended as the DAO returned it.
                                PageTeam pageTeam = channelDAO.getPageTeamBYFBID(teamFbid);
                                if(pageTeam != null && channelPage.getPageTeamList().contains(pageTeam)){
                                    channelPage.getPageTeamList().get(channelPage.getPageTeamList().indexOf(pageTeam)).setIsDefault(1);
                                    Log.d("@PageTeamDebug", "Team exist and default updated!!!");
                                }else{
                                    channelPage.getPageTeamList().add(pageTeam);
                                    Log.d("@PageTeamDebug", "Team not exist and added");
                                }

                                // Clears the default flag on every team whose fbid differs from
                                // the event's, so only the named team can stay default. Example: A
                                // is default and the event names B; B becomes 1 and A becomes 0.
                                // If team_fbid is absent, equals(null) is false for every team, so
                                // all are reset.
                                for (PageTeam pg : channelPage.getPageTeamList()) {
                                    if(!pg.getTeamFBID().equals(teamFbid)) {
                                        pg.setIsDefault(0);
                                        Log.d("@PageTeamDebug", "Reset default of " + pg.getTeamTitle());
                                    }
                                }
                                if(pageTeamListAdapter != null){
                                    pageTeamListAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                        else if (bundle.getString("receiver").equalsIgnoreCase("page_team_members_updated")) {
                            Bundle bundleRcv = bundle.getBundle("data");
                            String pageFbid = bundleRcv.getString("page_fbid");
                            String teamFbid = bundleRcv.getString("team_fbid");
                            Log.d("@PageTeamDebug", pageFbid+"##"+teamFbid);

                            if(pageFbid != null && (channelPage != null && channelPage.getFbID().equals(pageFbid))) {
                                PageTeam pageTeam = channelDAO.getPageTeamBYFBID(teamFbid);
                                // A team not yet on the page is appended whole. An existing one
                                // gets only its member list replaced.
                                if(pageTeam != null && channelPage.getPageTeamList().contains(pageTeam))
                                    channelPage.getPageTeamList().get(channelPage.getPageTeamList().indexOf(pageTeam)).setTeamMemberList(pageTeam.getTeamMemberList());
                                else
                                    channelPage.getPageTeamList().add(pageTeam);
                            }
                            // Runs for every event of this kind, even when the page fbid did not
                            // match.
                            if(pageTeamListAdapter != null){
                                pageTeamListAdapter.notifyDataSetChanged();
                            }
                        }else if (bundle.getString("receiver").equalsIgnoreCase("page_member_role_updated")) {
                            Bundle bundleRcv = bundle.getBundle("data");
                            String pageFbid = bundleRcv.getString("page_fbid");
                            String memberId = bundleRcv.getString("member_id");
                            // getInt yields 0 when "role" is absent, so a missing role is stored
                            // as 0.
                            int role = bundleRcv.getInt("role");
                            Log.d("@PageTeamDebug", pageFbid+"##"+memberId);

                            if(pageFbid != null && (channelPage != null && channelPage.getFbID().equals(pageFbid))) {
                                TeamMember member = new TeamMember();
                                member.setRapoId(memberId);
                                // Updates the role of an already-listed member only. Unknown
                                // member ids are ignored.
                                if(channelPage.getPageMemberList().contains(member))
                                    channelPage.getPageMemberList().get(channelPage.getPageMemberList().indexOf(member)).setRole(role);
                            }
                        }else if (bundle.getString("receiver").equalsIgnoreCase("page_team_member_deleted")) {
                            Bundle bundleRcv = bundle.getBundle("data");
                            String pageFbid = bundleRcv.getString("page_fbid");
                            String teamFbid = bundleRcv.getString("team_fbid");
                            String memberId = bundleRcv.getString("member_id");
                            Log.d("@PageTeamDebug",  pageFbid+"##"+teamFbid+"#"+memberId);

                            if(pageFbid != null && (channelPage != null && channelPage.getFbID().equals(pageFbid))) {
                                TeamMember member = new TeamMember();
                                member.setRapoId(memberId);
                                if(channelPage.getPageMemberList().contains(member)) {
                                    PageTeam team = new PageTeam();
                                    team.setTeamFBID(teamFbid);

                                    // Removes only that team from the member's groups. The member
                                    // stays on the page.
                                    if(channelPage.getPageMemberList().get(channelPage.getPageMemberList().indexOf(member)).getMemberGroups().contains(team)) {
                                        channelPage.getPageMemberList().get(channelPage.getPageMemberList().indexOf(member)).getMemberGroups().remove(team);
                                        pageMemberListAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                        else if (bundle.getString("receiver").equalsIgnoreCase("page_team_member_added")) {
                            Bundle bundleRcv = bundle.getBundle("data");
                            String pageFbid = bundleRcv.getString("page_fbid");
                            String teamFbid = bundleRcv.getString("team_fbid");
                            String memberId = bundleRcv.getString("member_id");
                            Log.d("@PageTeamDebug",  pageFbid+"##"+teamFbid+"#"+memberId);

                            if(pageFbid != null && (channelPage != null && channelPage.getFbID().equals(pageFbid))) {
                                TeamMember member = channelDAO.getPageMember(pageFbid, memberId);
                                // Nothing changes when the DAO has no record for this member on
                                // this page.
                                if(member != null) {

                                    // An existing member gets only its group list replaced. A
                                    // member the page does not hold is appended whole.
                                    if (channelPage.getPageMemberList().contains(member))
                                        channelPage.getPageMemberList().get(channelPage.getPageMemberList().indexOf(member)).setMemberGroups(member.getMemberGroups());
                                    else
                                        channelPage.getPageMemberList().add(member);

                                    pageMemberListAdapter.notifyDataSetChanged();
                                }
                            }
                        }else if (bundle.getString("receiver").equalsIgnoreCase("page_team_locations_updated")) {
                            Bundle bundleRcv = bundle.getBundle("data");
                            String pageFbid = bundleRcv.getString("page_fbid");
                            String teamFbid = bundleRcv.getString("team_fbid");
                            Log.d("@PageTeamDebug",  channelPage.getFbID()+"=="+pageFbid+"##"+teamFbid);
                            if(pageFbid != null && (channelPage != null && channelPage.getFbID().equals(pageFbid))) {
                                Log.d("@PageTeamDebug",  "Page locations update request....");
                                PageTeam pageTeam = channelDAO.getPageTeamBYFBID(teamFbid);
                                // An existing team gets only its location list replaced; otherwise
                                // the DAO team is appended.
                                if (pageTeam != null && channelPage.getPageTeamList().contains(pageTeam)) {
                                    Log.d("@PageTeamDebug",
                                            pageTeam.getTeamLocationList().size()+"#"+channelPage.getPageTeamList().get(channelPage.getPageTeamList().
                                                    indexOf(pageTeam)).getTeamLocationList().size());

                                    channelPage.getPageTeamList().get(channelPage.getPageTeamList().
                                            indexOf(pageTeam)).setTeamLocationList(pageTeam.getTeamLocationList());
                                } else
                                    channelPage.getPageTeamList().add(pageTeam);

                                // Every member of the updated team has capabilities recomputed
                                // with the "locations" scope. The DAO record is fetched per
                                // member.
                                for (TeamMember member: pageTeam.getTeamMemberList()) {
                                    TeamMember pageMember = channelDAO.getPageMember(pageFbid, member.getRapoId());
                                    updatePageMemberCapabilities(pageMember, "locations");
                                }
                            }
                            if(pageTeamListAdapter!=null) {
                                pageTeamListAdapter.notifyDataSetChanged();
                            }
                        }else if (bundle.getString("receiver").equalsIgnoreCase("page_team_webpages_updated")) {
                            Bundle bundleRcv = bundle.getBundle("data");
                            String pageFbid = bundleRcv.getString("page_fbid");
                            String teamFbid = bundleRcv.getString("team_fbid");
                            Log.d("@PageTeamDebug",  pageFbid+"##"+teamFbid);
                            if(pageFbid != null && (channelPage != null && channelPage.getFbID().equals(pageFbid))) {
                                PageTeam pageTeam = channelDAO.getPageTeamBYFBID(teamFbid);
                                // An existing team gets only its allowed web page list replaced;
                                // otherwise the DAO team is appended.
                                if(pageTeam != null && channelPage.getPageTeamList().contains(pageTeam))
                                    channelPage.getPageTeamList().get(channelPage.getPageTeamList().indexOf(pageTeam)).setTeamAccessWebPageList(pageTeam.getTeamAccessWebPageList());
                                else
                                    channelPage.getPageTeamList().add(pageTeam);

                                // Recomputes each team member's capabilities with the "webpages"
                                // scope.
                                for (TeamMember member: pageTeam.getTeamMemberList()) {
                                    TeamMember pageMember = channelDAO.getPageMember(pageFbid, member.getRapoId());
                                    updatePageMemberCapabilities(pageMember, "webpages");
                                }
                            }
                            if(pageTeamListAdapter!=null) {
                                pageTeamListAdapter.notifyDataSetChanged();
                            }
                        }else if (bundle.getString("receiver").equalsIgnoreCase("page_team_timeslots_updated")) {
                            Bundle bundleRcv = bundle.getBundle("data");
                            String pageFbid = bundleRcv.getString("page_fbid");
                            String teamFbid = bundleRcv.getString("team_fbid");
                            Log.d("@PageTeamDebug",  pageFbid+"##"+teamFbid);
                            if(pageFbid != null && (channelPage != null && channelPage.getFbID().equals(pageFbid))) {
                                PageTeam pageTeam = channelDAO.getPageTeamBYFBID(teamFbid);
                                // An existing team gets only its time slot list replaced;
                                // otherwise the DAO team is appended.
                                if(pageTeam != null && channelPage.getPageTeamList().contains(pageTeam))
                                    channelPage.getPageTeamList().get(channelPage.getPageTeamList().indexOf(pageTeam)).setTeamTimeSlotList(pageTeam.getTeamTimeSlotList());
                                else
                                    channelPage.getPageTeamList().add(pageTeam);

                                for (TeamMember member: pageTeam.getTeamMemberList()) {
                                    TeamMember pageMember = channelDAO.getPageMember(pageFbid, member.getRapoId());
                                    updatePageMemberCapabilities(pageMember, "locations");
                                }
                            }
                            if(pageTeamListAdapter!=null) {
                                pageTeamListAdapter.notifyDataSetChanged();
                            }
                        }else if (bundle.getString("receiver").equalsIgnoreCase("page_team_languages_updated")) {
                            Bundle bundleRcv = bundle.getBundle("data");
                            String pageFbid = bundleRcv.getString("page_fbid");
                            String teamFbid = bundleRcv.getString("team_fbid");
                            Log.d("@PageTeamDebug",  pageFbid+"##"+teamFbid);
                            if(pageFbid != null && (channelPage != null && channelPage.getFbID().equals(pageFbid))) {
                                PageTeam pageTeam = channelDAO.getPageTeamBYFBID(teamFbid);
                                // An existing team gets only its language list replaced; otherwise
                                // the DAO team is appended.
                                if(pageTeam != null && channelPage.getPageTeamList().contains(pageTeam))
                                    channelPage.getPageTeamList().get(channelPage.getPageTeamList().indexOf(pageTeam)).setTeamLanguageList(pageTeam.getTeamLanguageList());
                                else
                                    channelPage.getPageTeamList().add(pageTeam);

                                // Recomputes each team member's capabilities with the "languages"
                                // scope.
                                for (TeamMember member: pageTeam.getTeamMemberList()) {
                                    TeamMember pageMember = channelDAO.getPageMember(pageFbid, member.getRapoId());
                                    updatePageMemberCapabilities(pageMember, "languages");
                                }
                            }
                            if(pageTeamListAdapter!=null) {
                                pageTeamListAdapter.notifyDataSetChanged();
                            }
                        }
                        else if (bundle.getString("receiver").equalsIgnoreCase("page_member_locations_updated")) {
                            // Own try/catch so a failure is logged under the team debug tag.
                            try {
                                Bundle bundleRcv = bundle.getBundle("data");
                                String pageFbid = bundleRcv.getString("page_fbid");
                                String memberRapoId = bundleRcv.getString("member_rapo_id");
                                Log.d("@PageTeamDebug", pageFbid + "##" + memberRapoId);
                                // Member-level events recompute just that member, with the scope
                                // named in the event kind.
                                if (pageFbid != null && (channelPage != null && channelPage.getFbID().equals(pageFbid))) {
                                    TeamMember member = channelDAO.getPageMember(pageFbid, memberRapoId);
                                    updatePageMemberCapabilities(member, "locations");
                                }
                            }catch (Exception e){
                                Log.d("@PageTeamDebug", "Error :"+e.getMessage());
                                e.printStackTrace();
                            }
                        }else if (bundle.getString("receiver").equalsIgnoreCase("page_member_languages_updated")) {
                            Bundle bundleRcv = bundle.getBundle("data");
                            String pageFbid = bundleRcv.getString("page_fbid");
                            String memberRapoId = bundleRcv.getString("member_rapo_id");
                            Log.d("@PageTeamDebug", channelPage.getFbID()+"="+pageFbid + "##" + memberRapoId);
                            if (pageFbid != null && (channelPage != null && channelPage.getFbID().equals(pageFbid))) {
                                Log.d("@PageTeamDebug", "OK");
                                TeamMember member = channelDAO.getPageMember(pageFbid, memberRapoId);
                                updatePageMemberCapabilities(member, "languages");
                            }
                        }else if (bundle.getString("receiver").equalsIgnoreCase("page_member_webpages_updated")) {
                            Bundle bundleRcv = bundle.getBundle("data");
                            String pageFbid = bundleRcv.getString("page_fbid");
                            String memberRapoId = bundleRcv.getString("member_rapo_id");
                            Log.d("@PageTeamDebug", pageFbid + "##" + memberRapoId);
                            if (pageFbid != null && (channelPage != null && channelPage.getFbID().equals(pageFbid))) {
                                TeamMember member = channelDAO.getPageMember(pageFbid, memberRapoId);
                                updatePageMemberCapabilities(member, "webpages");
                            }
                        }else if (bundle.getString("receiver").equalsIgnoreCase("page_member_timeslots_updated")) {
                            Bundle bundleRcv = bundle.getBundle("data");
                            String pageFbid = bundleRcv.getString("page_fbid");
                            String memberRapoId = bundleRcv.getString("member_rapo_id");
                            Log.d("@PageTeamDebug", pageFbid + "##" + memberRapoId);
                            if (pageFbid != null && (channelPage != null && channelPage.getFbID().equals(pageFbid))) {
                                TeamMember member = channelDAO.getPageMember(pageFbid, memberRapoId);
                                updatePageMemberCapabilities(member, "timeslots");
                            }
                        }
                        else if (bundle.getString("receiver").equalsIgnoreCase("page_member_added")) {
                            Bundle bundleRcv = bundle.getBundle("data");
                            String pageFbid = bundleRcv.getString("page_fbid");
                            String memberRapoId = bundleRcv.getString("member_rapo_id");

                            if(pageFbid != null && (channelPage != null && channelPage.getFbID().equals(pageFbid))) {
                                TeamMember member = new TeamMember();
                                member.setRapoId(memberRapoId);
                                // Acts only when the member is not yet listed. The full record is
                                // taken from the DAO member list.
                                if(!(channelPage.getPageMemberList().contains(member))) {
                                    List<TeamMember> teamMembers = channelDAO.getPageMemberList(pageFbid);
                                    // If the DAO list lacks this id, indexOf returns -1 and get
                                    // throws. The outer catch then drops the event and nothing is
                                    // added.
                                    member = teamMembers.get(teamMembers.indexOf(member));
                                    channelPage.getPageMemberList().add(member);
                                    // New members get their capabilities computed before the list
                                    // is redrawn.
                                    updateMemberCapabilities(member);
                                    pageMemberListAdapter.notifyDataSetChanged();
                                }
                            }
                        }else if (bundle.getString("receiver").equalsIgnoreCase("page_member_deleted")) {
                            Bundle bundleRcv = bundle.getBundle("data");
                            String pageFbid = bundleRcv.getString("page_fbid");
                            String memberRapoId = bundleRcv.getString("member_rapo_id");

                            if(pageFbid != null && (channelPage != null && channelPage.getFbID().equals(pageFbid))) {
                                TeamMember member = new TeamMember();
                                member.setRapoId(memberRapoId);
                                if(channelPage.getPageMemberList().contains(member)) {
                                    // Removal matches by rapo id through the probe, as contains
                                    // does above.
                                    channelPage.getPageMemberList().remove(member);
                                    pageMemberListAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                        else if (bundle.getString("receiver").equalsIgnoreCase("page_member_updated")) {
                            Bundle bundleRcv = bundle.getBundle("data");
                            String pageFbid = bundleRcv.getString("page_fbid");
                            String memberRapoId = bundleRcv.getString("member_rapo_id");

                            if(pageFbid != null && (channelPage != null && channelPage.getFbID().equals(pageFbid))) {
                                TeamMember member = channelDAO.getPageMember(pageFbid, memberRapoId);
                                TeamMember pageMember = new TeamMember();
                                pageMember.setRapoId(memberRapoId);
                                // A listed member gets only chat, call and page status and roles
                                // copied from the DAO record. A member the page does not hold is
                                // appended as the DAO returned it.
                                if(channelPage.getPageMemberList().contains(pageMember)) {
                                    pageMember = channelPage.getPageMemberList().get(channelPage.getPageMemberList().indexOf(pageMember));
                                    if(pageMember != null) {
                                        pageMember.setChatStatus(member.getChatStatus());
                                        pageMember.setChatRole(member.getChatRole());
                                        pageMember.setCallStatus(member.getCallStatus());
                                        pageMember.setCallRole(member.getCallRole());
                                        pageMember.setPageStatus(member.getPageStatus());
                                        pageMember.setPageRole(member.getPageRole());
                                    }
                                }else{
                                    channelPage.getPageMemberList().add(member);
                                }
                                pageMemberListAdapter.notifyDataSetChanged();
                            }
                        }
                        else if (bundle.getString("receiver").equalsIgnoreCase("page_member_status_updated")) {
                            Bundle bundleRcv = bundle.getBundle("data");
                            String pageFbid = bundleRcv.getString("page_fbid");
                            if(pageFbid != null && (channelPage != null && channelPage.getFbID().equals(pageFbid))) {
                                // Copies status only for members present both in the DAO page and
                                // in the open page. Members found only in the DAO are not added.
                                ChannelPage pg = channelDAO.getChannelPageByFBID(pageFbid);
                                List<TeamMember> pageMemberList = pg.getPageMemberList();
                                for (TeamMember member: pageMemberList) {
                                    if(channelPage.getPageMemberList().contains(member))
                                    channelPage.getPageMemberList().get(channelPage.getPageMemberList().indexOf(member)).setStatus(member.getStatus());
                                }
                                if(pageMemberListAdapter!=null) {
                                    pageMemberListAdapter.notifyDataSetChanged();
                                }
                            }
                        }else if (bundle.getString("receiver").equalsIgnoreCase("call_queue_updated")) {
                            // The call-list icon follows the "has_call_queues" session flag, which
                            // counts as false when absent.
                            if (mSession.getBoolean("has_call_queues",false))
                                imgCallList.setVisibility(View.VISIBLE);
                            else
                                imgCallList.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                    // Swallows any failure from the branches above so one bad event cannot crash
                    // the activity.
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.channel_page_edit);
        channelPageToolbar = findViewById(R.id.channelPageToolbar);
        setSupportActionBar(channelPageToolbar);
        mFunctions = FirebaseFunctions.getInstance();
        firebaseHelper = new FirebaseHelper(mContext);

        dbHelper = RapoDBHelper.getRapoDBInstance(mContext);
        userAccountDAO = UserAccountDAO.getInstance(dbHelper);
        contactDAO = ContactDAO.getInstance(dbHelper);
        channelDAO = ChannelDAO.getInstance(dbHelper);
        mSession = (new SessionManager(mContext).getSharedPreferences());
        // Falls back to an empty key when no account is stored in the session.
        loggedInUserId = mSession.getString("rapoAccountKey", "");
        myAccount = userAccountDAO.getUserAccount(loggedInUserId);

        mProgressDialog = new ProgressDialog(this);

        // initialize the variables
        iconDelayArray = getResources().getIntArray(R.array.delay_in_sec_num_with_zero);
        delayArray = getResources().getIntArray(R.array.delay_in_sec_num);

        // Arrays.asList gives fixed-size lists, so add or remove on these four would throw
        // UnsupportedOperationException.
        days = Arrays.asList(mContext.getResources().getStringArray(R.array.days));
        hours = Arrays.asList(mContext.getResources().getStringArray(R.array.hours));
        hoursAt = Arrays.asList(mContext.getResources().getStringArray(R.array.time_at));
        timeZone = Arrays.asList(mContext.getResources().getStringArray(R.array.time_zone));

        countries = channelDAO.getCountryList();
        TeamLocation anyCountry = new TeamLocation();
        anyCountry.setId(-1L);
        anyCountry.setLocation("Any Country");
        anyCountry.setIsoCode("*");
        // Index 0 holds the "Any Country" choice (id -1, ISO "*"); this insert needs the list from
        // getCountryList to be growable.
        countries.add(0, anyCountry);

        languages = channelDAO.getLanguageList();
        TeamAccessWebPage anyWebPage = new TeamAccessWebPage();
        anyWebPage.setId(-1L);
        anyWebPage.setUrl("Any WebPage");
        anyWebPage.setRestrictionType(2);
        // "Any WebPage" (restriction type 2) is added first, so the click-to-call entries (type 1)
        // appended below always follow it.
        webPages.add(anyWebPage);
        TeamLanguage anyLanguage = new TeamLanguage();
        anyLanguage.setId(-1L);
        anyLanguage.setLanguage("Any Language");
        anyLanguage.setIsoCode("*");
        // Same convention as countries: "Any Language" at index 0 with id -1 and ISO "*".
        languages.add(0, anyLanguage);

        timeZones = channelDAO.getTimeZones();
        // The display name follows the device locale, with spaces turned into underscores, e.g.
        // "Central European Standard Time" becomes "Central_European_Standard_Time".
        defaultTimeZone.setTimeZone(java.util.TimeZone.getDefault().getDisplayName().replace(" ", "_"));

        channelURLDomainList = new ArrayList<>();
        Domain d1 = new Domain();
        d1.setName("https://callpage-one.example");
        Domain d2 = new Domain();
        d2.setName("https://callpage-two.example");
        Domain d3 = new Domain();
        d3.setName("https://callpage-three.example");

        channelURLDomainList.add(d1);
        channelURLDomainList.add(d2);
        channelURLDomainList.add(d3);

        queueExpirationList = Arrays.asList(getResources().getStringArray(R.array.queue_expiration_list));
        otherExpirationList = Arrays.asList(getResources().getStringArray(R.array.other_expiration_list));

        rapoFirebaseRef = FirebaseDatabase.getInstance().getReference();

        imgGoBack = findViewById(R.id.imgGoBack);
        labelCallChannelTitle = findViewById(R.id.labelCallChannelTitle);
        labelCallPageTitle = findViewById(R.id.labelCallPageTitle);
        btnNavHome = findViewById(R.id.btnNavHome);
        panelNavBar = findViewById(R.id.panelNavBar);

        // Without extras, channel and channelPage stay null when initUI runs.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            channelPageFBId = bundle.getString("page_id");
            String channelFBID =  bundle.getString("channel_id");
            channel = channelDAO.getChannelByFBId(channelFBID);
            channelPage = channelDAO.getChannelPageByFBID(channelPageFBId);
            // A missing page or a non-positive id means a new, blank page; isPageUniqueTestDone is
            // set only for a stored page.
            if(channelPage == null || channelPage.getId() <= 0) {
                channelPage = new ChannelPage();
            }else{
                isPageUniqueTestDone = true;
                labelCallChannelTitle.setText(channel.getTitle());
                labelCallPageTitle.setText(channelPage.getUniqueName());
            }
            // setup a web portal URL for access restriction
            if (channelPage.getCall() != null && channelPage.getCall().getC2cURL1Status() == 1) {
                TeamAccessWebPage anyC2CPageURL1 = new TeamAccessWebPage();
                anyC2CPageURL1.setId(-1L);
                anyC2CPageURL1.setUrl("https://callpage-one.example/call/" + channelPage.getUniqueName());
                anyC2CPageURL1.setRestrictionType(1);
                webPages.add(anyC2CPageURL1);
            }
            if (channelPage.getCall() != null && channelPage.getCall().getC2cURL2Status() == 1) {
                TeamAccessWebPage anyC2CPageURL = new TeamAccessWebPage();
                anyC2CPageURL.setId(-1L);
                anyC2CPageURL.setUrl("https://callpage-one.example/call/" + channelPage.getUniqueID());
                anyC2CPageURL.setRestrictionType(1);
                webPages.add(anyC2CPageURL);
            }
        }

        // Runs last, after every list and the page are loaded.
        initUI();
    }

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
                View qrCodeView = li.inflate(R.layout.qrcode_view, null);

                ImageView btnCloseQRCodeViewPopup =qrCodeView.findViewById(R.id.imgCloseQRCodeViewPopup);
                ImageView imgQRCode =qrCodeView.findViewById(R.id.imgQRCode);
                ImageView btnShareQRCode =qrCodeView.findViewById(R.id.btnShareQRCode);
                ImageView btnEmailQRCode =qrCodeView.findViewById(R.id.btnEmailQRCode);

                // Without a page, the QR image stays empty.
                if(channelPage != null)
                    imgQRCode.setImageBitmap(channelPage.getQrCode());

                // The dialog is shown before its buttons get listeners; clicks can only arrive
                // once this method has returned on the UI thread.
                final AlertDialog qrCodeDialog = new AlertDialog.Builder(ChannelPageEdit.this.mContext)
                        .setView(qrCodeView).create();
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
                String pageEmail = channelPage.getUniqueName() + "@mail.pagechat.example";

                ClipboardManager clipboard = (ClipboardManager) ChannelPageEdit.this.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("page_unique_name_email", pageEmail);
                clipboard.setPrimaryClip(clip);

                Toast.makeText(mContext, "Email Copied!!!", Toast.LENGTH_SHORT).show();
            }
        });

        btnCopyChannelPageUniqueIDEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unique-ID variant of the address; it changes whenever the unique ID is reloaded.
                String pageEmail = channelPage.getUniqueID() + "@mail.pagechat.example";

                ClipboardManager clipboard = (ClipboardManager) ChannelPageEdit.this.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("page_unique_id_email", pageEmail);
                clipboard.setPrimaryClip(clip);

                Toast.makeText(mContext, "Email Copied!!!", Toast.LENGTH_SHORT).show();
            }
        });

        btnShareChannelPageUniqueNameEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pageEmail = channelPage.getUniqueName() + "@mail.pagechat.example";
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, pageEmail);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            }
        });

        btnShareChannelPageUniqueIDEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pageEmail = channelPage.getUniqueID() + "@mail.pagechat.example";
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, pageEmail);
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

                FormBody formBody = new FormBody.Builder()
                        .add("ekey",loggedInUserId)
                        .add("pagekey", channelPage.getFbID())
                        .build();

                Request request = new Request.Builder()
                        .url("https://www.pagechat.example/page/updateUniqueId")
                        .post(formBody)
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
            if (NetworkUtil.getConnectivityStatus(ChannelPageEdit.this.getApplicationContext()) != NetworkUtil.TYPE_NOT_CONNECTED ) {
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

    /**
     * Fills the screen from channelPage. Any exception is caught at the end, so one failure leaves
     * every later panel unfilled.
     */
    private void loadPageData() {
        try {
            // Hidden first, so the loading panel is gone even when a later step throws.
            panelPageDataLoading.setVisibility(View.GONE);
            Log.d("@PagesDebug", "Loading page data...");
            if (channelPage != null && channelPage.getId() > 0) {
                /*Load Panels Data and Settings*/
                switchChannelPageLive.setChecked(channelPage.getPageStatus() == 1);
                // Only a status of 1 counts as online; every other value shows offline.
                switchChannelPageLive.setText(channelPage.getPageStatus() == 1 ? "PAGE ONLINE " : "PAGE OFFLINE ");
                if (channelPage.getPageStatus() == 1) {
                    txtPageStatus.setBackgroundResource(R.drawable.bg_circle_on);
                } else {
                    txtPageStatus.setBackgroundResource(R.drawable.bg_circle_off);
                }
                labelChannelPageUniqueName.setText(channelPage.getUniqueName());
                txtChannelPageUniqueName.setVisibility(View.GONE);
                labelChannelPageUniqueName.setVisibility(View.VISIBLE);
                txtChannelPageTitle.setText(channelPage.getTitle() != null ? channelPage.getTitle() : "");
                txtChannelPageDesc.setText(channelPage.getDesc() != null ? channelPage.getDesc() : "");

                txtChannelPageInitLetter.setText(Helper.getFirstTwoChars(channelPage.getUniqueName()));
                // A colour code of one character or less falls back to a light grey. A null code
                // or one that Color.parseColor rejects throws here, which skips the rest of the
                // load.
                imgChannelPageLogo.setBackgroundColor(Color.parseColor((channelPage.getColorCode().length() > 1) ?
                        channelPage.getColorCode() : "#f4f4f4"));
                // Types 1 and 2 get the same icon and label. A type other than 0 to 3 leaves the
                // owner icon and label as they were.
                if (channel.getcType() == 0) {
                    imgChannelOwner.setImageResource(R.drawable.ic_my_businesses);
                    labelChannelOwner.setText("ME : ");
                } else if (channel.getcType() == 1 || channel.getcType() == 2) {
                    imgChannelOwner.setImageResource(R.drawable.ic_member_channel_support_on);
                    if (channel.getcType() == 1) {
                        labelChannelOwner
                                .setText(channel.getOwnerName() + "'s : ");
                    } else if (channel.getcType() == 2) {
                        labelChannelOwner
                                .setText(channel.getOwnerName() + "'s : ");
                    }
                } else if (channel.getcType() == 3) {
                    imgChannelOwner.setImageResource(R.drawable.ic_subscribed_businesses);
                    labelChannelOwner
                            .setText(channel.getOwnerName() + "'s : ");
                }
                /*Check Logo*/
                if (channelPage.getLogo() != null) {
                    txtChannelPageInitLetter.setVisibility(View.GONE);
                    imgChannelPageLogo.setPageIcon(channelPage.getLogo());
                } else {
                    txtChannelPageInitLetter.setVisibility(View.VISIBLE);
                }

                imgChannelPageLogo.invalidate();

                /*Load URL settings*/
                channelPageUniqueNameDomainAdapter =
                        new ArrayAdapter<>(mContext, R.layout.spinner_textview2, channelURLDomainList);
                // Setting a non-empty adapter selects position 0, so the labels below always start
                // from the first domain in channelURLDomainList.
                listChannelPageDomains.setAdapter(channelPageUniqueNameDomainAdapter);

                channelPageUniqueIDDomainAdapter =
                        new ArrayAdapter<>(mContext, R.layout.spinner_textview2, channelURLDomainList);
                listChannelPageUniqueIDDomains.setAdapter(channelPageUniqueIDDomainAdapter);

                listLinkSharingPublicDomainsAdapter =
                        new ArrayAdapter<>(mContext, R.layout.spinner_textview2, channelURLDomainList);
                listLinkSharingPublicDomains.setAdapter(listLinkSharingPublicDomainsAdapter);

                listLinkSharingPublicUniqueDomainsAdapter =
                        new ArrayAdapter<>(mContext, R.layout.spinner_textview2, channelURLDomainList);
                listLinkSharingPublicUniqueDomains.setAdapter(listLinkSharingPublicUniqueDomainsAdapter);

                listLinkSharingAnyOnePageNameDomainsAdapter =
                        new ArrayAdapter<>(mContext, R.layout.spinner_textview2, channelURLDomainList);
                listLinkSharingAnyOneNameDomains.setAdapter(listLinkSharingAnyOnePageNameDomainsAdapter);

                listLinkSharingAnyOneDomainsAdapter =
                        new ArrayAdapter<>(mContext, R.layout.spinner_textview2, channelURLDomainList);
                listLinkSharingAnyOneDomains.setAdapter(listLinkSharingAnyOneDomainsAdapter);

                // getSelectedItem is null when the domain list is empty. The cast then throws, and
                // the outer catch skips the rest of the load.
                labelPageUniqueUrl.setText(((Domain) listChannelPageUniqueIDDomains.getSelectedItem())
                        .getName() + "/" + channelPage.getUniqueName());

                /*Private domains*/
                listPageAccessPrivateAdapter =
                        new ArrayAdapter<>(mContext, R.layout.spinner_textview2, channelURLDomainList);
                listPageAccessPrivateDomains.setAdapter(listPageAccessPrivateAdapter);

                /*Private domains*/
                listPageAccessPrivatePageNameDomainsAdapter =
                        new ArrayAdapter<>(mContext, R.layout.spinner_textview2, channelURLDomainList);
                listLinkSharingPrivateNameDomains.setAdapter(listPageAccessPrivatePageNameDomainsAdapter);

                txtPageAccessPrivateUrl.setText(((Domain) listPageAccessPrivateDomains.getSelectedItem()).getName()
                        + "/" + channelPage.getUniqueName());

                // These labels hold only the path part; the domain comes from the spinner beside
                // each one.
                txtChannelPageUrlUniqueName.setText("/" + channelPage.getUniqueName());
                txtChannelPageUrlUniqueID.setText("/" + channelPage.getUniqueID());
                txtLinkSharingAnyOneUrl.setText("/" + channelPage.getUniqueID());
                txtLinkSharingAnyOneNameUrl.setText("/" + channelPage.getUniqueName());
                txtLinkSharingPrivateNameUrl.setText("/" + channelPage.getUniqueName());

                /*Email Settings*/
                txtChannelPageEmailName.setText(channelPage.getUniqueName() + "@chat.example");
                txtChannelPageUniqueIDEmailName.setText(channelPage.getUniqueID() + "@chat.example");

                /*Check Enabled email and url handshakes*/
                if (channelPage.getPageUrlStatus() == 1) {
                    chkPageUrl.setChecked(true);
                } else {
                    chkPageUrl.setChecked(false);
                }

                if (channelPage.getPageUniqueUrlStatus() == 1) {
                    chkPageUniqueUrl.setChecked(true);
                } else {
                    chkPageUniqueUrl.setChecked(false);
                }

                if (channelPage.getPageUniqueNameEmailStatus() == 1) {
                    chkPageUniqueNameEmail.setChecked(true);
                } else {
                    chkPageUniqueNameEmail.setChecked(false);
                }

                if (channelPage.getPageUniqueIDEmailStatus() == 1) {
                    chkPageUniqueIDEmail.setChecked(true);
                } else {
                    chkPageUniqueIDEmail.setChecked(false);
                }

                Log.d("@ChannelPage", "QRCode URL:" + channelPage.getQrCodeURL() +
                        "#" + channelPage.getUniqueID());

                /*Display QR Code*/
                if (channelPage.getQrCode() != null && channelPage.getQrCode().getWidth() > 0) {
                    imgQRCode.setImageBitmap(channelPage.getQrCode());
                    Log.d("@ChannelPage", "QRCode:" + channelPage.getQrCode().getWidth() + "##" + channelPage.getQrCode().getHeight());
                } else if (channelPage.getQrCodeURL() != null) {
                    AsyncTaskManager.updateChannelPageQRCode(mContext, channelPage,
                            "http://cdn.pages.example/qrcodes/" + channelPage.getQrCodeURL(),
                            channelDAO);
                    Log.d("@ChannelPage", "Downloading QRCode:http://cdn.pages.example/qrcodes/" + channelPage.getQrCodeURL());
                }

                /*Load Thumbnail if not loaded*/
                if (channelPage.getLogo() == null && channelPage.getLogoUrl() != null) {
                    AsyncTaskManager.updateChannelPageLogo(mContext,
                            channelPage.getLogoUrl(), channelPage, channelDAO);
                }

                /*Update Link Share Permission*/
                Log.d("@ChannelPage", "Page Link Share size :" + channelPage.getPagePermissionLinkSharingList().size());

                updatePagePermissions();

                // A missing old chat is shown as off.
                if (channelPage.getOldChat() != null && channelPage.getOldChat().getChatStatus() == 1) {
                    txtPageChatStatus.setBackgroundResource(R.drawable.bg_circle_on);
                } else {
                    txtPageChatStatus.setBackgroundResource(R.drawable.bg_circle_off);
                }
                cardChannelPagePermission.setVisibility(View.VISIBLE);
                panelPageUrl.setVisibility(View.VISIBLE);
                panelPageEmail.setVisibility(View.VISIBLE);
                /*Widget Tab*/
                switchPageWidgetStatus.setChecked(channelPage.getWidgetStatus() == 1);
                switchPageWidgetStatus.setText(channelPage.getWidgetStatus() == 1 ? "ON" : "OFF");
                txtWidgetEmbeddedCode.setText("" + channelPage.getEmbeddedCode());
                Log.d("@WidgetDebug", channelPage.getWidgetPanelType() + "##" + (channelPage.getIconPosition() - 1));
                // Panel type 2 maps to spinner position 1, so types 1 and 2 both show position 1.
                // Any other type is used directly as the position.
                listWidgetPanelType.setSelection((channelPage.getWidgetPanelType() == 2) ? 1 : channelPage.getWidgetPanelType());
                // The icon position is stored 1-based and the spinner is 0-based. For example, a
                // stored 3 selects index 2.
                listChatIconPosition.setSelection(channelPage.getIconPosition() - 1);
                switchPageEngageStatus.setChecked(channelPage.getEngageStatus() == 1);
                switchPageEngageStatus.setText(channelPage.getEngageStatus() == 1 ? "ON" : "OFF");
                // Delays are stored as values, not positions. Helper.indexOfNumber turns a value
                // into its index in the matching array.
                listShowChatIconDelay.setSelection(Helper.indexOfNumber(iconDelayArray,
                        channelPage.getButtonDelay()));
                listShowChatUserEngageDelay.setSelection(Helper.indexOfNumber(delayArray,
                        channelPage.getEngageDelay()));
                listShowChatEngagePopupDelay.setSelection(Helper.indexOfNumber(delayArray,
                        channelPage.getEngagePopupDelay()));

                // Expiration values are used directly as spinner positions, so the stored number
                // must equal the index in each spinner's entries.
                listPageSettingExpirationForQueue.setSelection(channelPage.getQueueExpirationIn());
                listPageSettingExpirationForActive.setSelection(channelPage.getActiveExpirationIn());
                listPageSettingExpirationForInActive.setSelection(channelPage.getInActiveExpirationIn());
                listPageSettingExpirationForClosed.setSelection(channelPage.getClosedExpirationIn());

                if (channelPage.getMemberChatStatus() == 1) {
                    switchPageChatStatus.setChecked(true);
                    txtPageChatServiceStatus.setBackgroundResource(R.drawable.bg_circle_on);
                } else {
                    switchPageChatStatus.setChecked(false);
                    txtPageChatServiceStatus.setBackgroundResource(R.drawable.bg_circle_off);
                }
                if (channelPage.getMemberCallStatus() == 1) {
                    switchPageCallStatus.setChecked(true);
                    txtCallServiceStatus.setBackgroundResource(R.drawable.bg_circle_on);
                } else {
                    switchPageCallStatus.setChecked(false);
                    txtCallServiceStatus.setBackgroundResource(R.drawable.bg_circle_off);
                }
                if (channelPage.getMemberCLOGStatus() == 1) {
                    switchPageClogStatus.setChecked(true);
                    txtClogServiceStatus.setBackgroundResource(R.drawable.bg_circle_on);
                } else {
                    switchPageClogStatus.setChecked(false);
                    txtClogServiceStatus.setBackgroundResource(R.drawable.bg_circle_off);
                }

                /*Update Channel Page Assigned Teams*/
                pageTeamListAdapter = new PageTeamListAdapter(mContext, channelPage.getPageRole(),
                        channelPage.getPageTeamList(), channelPage.getPageMemberList(),
                        countries, languages, timeZones, webPages);
                listPageTeams.setAdapter(pageTeamListAdapter);
                // An empty team list shows the "no teams" label in place of the list.
                if (channelPage.getPageTeamList().size() == 0) {
                    labelNoTeams.setVisibility(View.VISIBLE);
                } else {
                    labelNoTeams.setVisibility(View.GONE);
                }
                // Runs after the team adapter is set and before the member adapter below is
                // rebuilt.
                updateMemberCapabilitiesInheritsTeamCapabilities();

                /*Update Channel Page Assigned Members*/
                pageMemberListAdapter = new PageMemberListAdapter(mContext, channelPage.getPageRole(), loggedInUserId,
                        channelPage.getPageMemberList(), countries, languages, timeZones, webPages);
                listPageMembers.setAdapter(pageMemberListAdapter);

                /*Update Member Avatar*/
                for (final TeamMember pageMember : channelPage.getPageMemberList()) {
                    if (pageMember.getLogo() == null) {
                        Contact contact = contactDAO.getContactByRuId(pageMember.getRapoId());
                        if (contact != null && contact.getPhotoThumbnail() != null) {
                            pageMember.setLogo(contact.getPhotoThumbnail());
                            pageMemberListAdapter.notifyDataSetChanged();
                            channelDAO.updatePageMemberLogo(pageMember);
                        } else if (pageMember.getRapoId().equals(loggedInUserId)
                                && myAccount.getPhoto() != null) {
                            pageMember.setLogo(myAccount.getPhoto());
                            pageMemberListAdapter.notifyDataSetChanged();
                            channelDAO.updatePageMemberLogo(pageMember);
                        } else if (pageMember.getLogoUrl() != null) {
                            // 220x220 fit-centre. DiskCacheStrategy.ALL caches both the original
                            // and the resized image.
                            RequestOptions options = new RequestOptions()
                                    .fitCenter()
                                    .override(220, 220)
                                    .diskCacheStrategy(DiskCacheStrategy.ALL);

                            // Because override gives a fixed size, Glide starts the load without
                            // calling getSize. Without override, the empty getSize below would
                            // leave the load waiting forever. getRequest returns null, so Glide
                            // cannot find and clear an earlier load for this target; each call
                            // starts a fresh one.
                            GlideApp.with(mContext)
                                    .asBitmap()
                                    .apply(options)
                                    .load(pageMember.getLogoUrl()).into(new Target<Bitmap>() {
                                @Override
                                public void onStart() {
                                }

                                @Override
                                public void onStop() {
                                }

                                @Override
                                public void onDestroy() {
                                }

                                @Override
                                public void onLoadStarted(@Nullable Drawable placeholder) {
                                }

                                @Override
                                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                }

                                @Override
                                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                    if (resource != null) {
                                        pageMember.setLogo(resource);
                                        channelDAO.updatePageMemberLogo(pageMember);
                                        pageMemberListAdapter.notifyDataSetChanged();
                                    }
                                }

                                @Override
                                public void onLoadCleared(@Nullable Drawable placeholder) {
                                }

                                @Override
                                public void getSize(@NonNull SizeReadyCallback cb) {
                                }

                                @Override
                                public void removeCallback(@NonNull SizeReadyCallback cb) {
                                }

                                @Nullable
                                @Override
                                public com.bumptech.glide.request.Request getRequest() {
                                    return null;
                                }

                                @Override
                                public void setRequest(@Nullable com.bumptech.glide.request.Request request) {
                                }
                            });
                        }
                    }
                }

                /*Update Page Role*/
                updateUIOnRole();
            } else {
                // Create mode. A fresh page object keeps channelPage non-null for later code. The
                // Done button, the permission card and the URL and email panels stay hidden, and
                // the editable unique name field replaces the label.
                channelPage = new ChannelPage();
                cardChannelPagePermission.setVisibility(View.GONE);
                btnChannelPageDone.setVisibility(View.GONE);
                txtChannelPageUniqueName.setVisibility(View.VISIBLE);
                labelChannelPageUniqueName.setVisibility(View.GONE);
                panelPageUrl.setVisibility(View.GONE);
                panelPageEmail.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Only logged; the screen is left as far as the load got.
            e.printStackTrace();
        }
    }

    /**
     * Sends the new status of one page service to the updateServiceStatus callable. Type and
     * status are passed through unchanged as integers.
     */
    private void updatePageServiceStatus(int type, int status){
        Map<String, Object> data = new HashMap<>();
        data.put("chkey", channel.getFbId());
        data.put("pagekey", channelPage.getFbID());
        data.put("type", new Integer(type));
        data.put("status", new Integer(status));

        Log.d("@ChatDebug", String.valueOf(data));

        showProgressDialog("Updating Chat status...");

        mFunctions
                .getHttpsCallable("updateServiceStatus")
                .call(data)
                .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>(){
                    @Override
                    public void onComplete(@NonNull final Task<HttpsCallableResult> task) {
                        try{
                            if(task.isSuccessful()){
                                // The callable's data is cast to a map that holds a "status"
                                // field; "ok" is compared ignoring case.
                                Map<String, Object> result = (HashMap<String, Object>)task.getResult().getData();

                                Log.d("@ChatDebug", String.valueOf(result));

                                if(result != null && result.get("status").toString().equalsIgnoreCase("ok")){
                                    hideProgressDialog();
                                    Toast.makeText(mContext, "Chat Status updated successfully!!!", Toast.LENGTH_SHORT).show();
                                }

                            }else {
                                hideProgressDialog();
                                Toast.makeText(mContext, "Error :" + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }catch (Exception e){
                            hideProgressDialog();
                            e.printStackTrace();
                            Toast.makeText(mContext, "Error :" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }

                    }
                });



    }



    /**
     * Role 1 gets a read-only screen: text and spinners are disabled and shown with the bg_txtbox2
     * background, edit buttons and the live switch are hidden, and so are the chat, call and clog
     * switches. Any other role only has those three switches shown. Nothing changes while the page
     * is null.
     */
    private void updateUIOnRole(){
        if(channelPage != null){
            if(channelPage.getPageRole() == 1){
                switchChannelPageLive.setVisibility(View.GONE);

                txtChannelPageTitle.setEnabled(false);
                txtChannelPageTitle.setBackgroundResource(R.drawable.bg_txtbox2);

                txtChannelPageDesc.setEnabled(false);
                txtChannelPageDesc.setBackgroundResource(R.drawable.bg_txtbox2);

                btnEditChannelPagePhoto.setVisibility(View.GONE);
                btnReloadChannelPageUniqueUrlID.setVisibility(View.GONE);

                btnAddTeam.setVisibility(View.GONE);
                btnAddNewPageMember.setVisibility(View.GONE);

                switchPageEngageStatus.setEnabled(false);
                listShowChatIconDelay.setEnabled(false);
                listShowChatIconDelay.setBackgroundResource(R.drawable.bg_txtbox2);

                listShowChatUserEngageDelay.setEnabled(false);
                listShowChatUserEngageDelay.setBackgroundResource(R.drawable.bg_txtbox2);

                listShowChatEngagePopupDelay.setEnabled(false);
                listShowChatEngagePopupDelay.setBackgroundResource(R.drawable.bg_txtbox2);

                listWidgetPanelType.setEnabled(false);
                listWidgetPanelType.setBackgroundResource(R.drawable.bg_txtbox2);

                listChatIconPosition.setEnabled(false);
                listChatIconPosition.setBackgroundResource(R.drawable.bg_txtbox2);

                switchPageChatStatus.setVisibility(View.GONE);
                switchPageCallStatus.setVisibility(View.GONE);
                switchPageClogStatus.setVisibility(View.GONE);

            }else{
                switchPageChatStatus.setVisibility(View.VISIBLE);
                switchPageCallStatus.setVisibility(View.VISIBLE);
                switchPageClogStatus.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Deletes the page on the server first, then locally, then returns to the caller with the ids
     * and a delete action.
     */
    private void deleteChannelPage(){

        showProgressDialog("Deleting channel page...");

        Map<String, Object> data = new HashMap<>();
        // The channel key comes from the page itself here, not from the channel field used by the
        // other calls.
        data.put("chkey", channelPage.getChannelFBID());
        data.put("pagekey", channelPage.getFbID());

        mFunctions
                .getHttpsCallable("deletePage")
                .call(data)
                .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>(){
                    @Override
                    public void onComplete(@NonNull final Task<HttpsCallableResult> task) {
                        if(task.isSuccessful()){
                            HashMap<String, Object> result = (HashMap<String, Object>)task.getResult().getData();
                            String status = result.get("status").toString();

                            if(status.equals("ok")){
                                ChannelPageEdit.this.runOnUiThread(new Runnable(){
                                    @Override
                                    public void run(){
                                        if( channelDAO.deleteChannelPage(channelPage) ){
                                            hideProgressDialog();

                                            // The receiver is unregistered before finish so that
                                            // it is not left registered after the activity is
                                            // gone.
                                            if(channelPageReceiver != null)
                                                unregisterReceiver(channelPageReceiver);

                                            Toast.makeText(mContext, "Page deleted successfully!!!", Toast.LENGTH_SHORT).show();

                                            // The caller gets channel_fbid, page_fbid and action
                                            // "delete" in the result so it can drop the page from
                                            // its own list.
                                            Bundle pbundle = new Bundle();
                                            Intent pintent = new Intent();
                                            pbundle.putString("channel_fbid", channelPage.getChannelFBID());
                                            pbundle.putString("page_fbid", channelPage.getFbID());
                                            pbundle.putString("action", "delete");

                                            pintent.putExtras(pbundle);

                                            setResult(RESULT_OK, pintent);
                                            finish();
                                        }

                                    }
                                });

                            }else{
                                ChannelPageEdit.this.runOnUiThread(new Runnable(){
                                    @Override
                                    public void run(){
                                        hideProgressDialog();
                                        Toast.makeText(mContext, "Delete page error!!!", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                        }else{
                            ChannelPageEdit.this.runOnUiThread(new Runnable(){
                                @Override
                                public void run(){
                                    hideProgressDialog();
                                    Toast.makeText(mContext, "Delete page error!!!", Toast.LENGTH_SHORT).show();
                                }
                            });

                        }
                    }
                });
    }

    private void unsubscribeChannelPage(){

        Map<String, Object> data = new HashMap<>();
        // The logged-in user is sent both as ekey and as userkey.
        data.put("ekey", loggedInUserId);
        data.put("chkey", channel.getFbId());
        data.put("pagekey", channelPage.getFbID());
        data.put("userkey", loggedInUserId);

        Log.d("@UserDebug", String.valueOf(data));

        // Agent pages and user pages are unsubscribed through different callables; a channel of
        // type 3 uses the user one.
        String unsubscribeMethod = "agentPageUnsubscribe";

        if(channel.getcType() == 3){
            unsubscribeMethod = "userPageUnsubscribe";
        }

        Log.d("@Unsubscribe", unsubscribeMethod + "#" + data);

        showProgressDialog("UnSubscribing channel page...");

        mFunctions
                .getHttpsCallable(unsubscribeMethod)
                .call(data)
                .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>(){
                    @Override
                    public void onComplete(@NonNull final Task<HttpsCallableResult> task) {
                        try{
                            // Task.getResult throws when the call failed, so a failed call goes to
                            // the catch block below and not to the else branch.
                            final Map<String, Object> result = (HashMap<String, Object>)task.getResult().getData();

                            Log.d("@PageDelete", String.valueOf(result));

                            if(result != null && result.get("status").toString().equalsIgnoreCase("ok")){
                                // The local copy is removed only after the server reports ok, and
                                // the screen closes only if that removal succeeds.
                                if( channelDAO.deleteChannelPage(channelPage) ){
                                    hideProgressDialog();

                                    Toast.makeText(mContext, "Page unsubscribed successfully!!!", Toast.LENGTH_SHORT).show();

                                    finish();
                                }

                            }else{
                                hideProgressDialog();
                                Toast.makeText(mContext, "Page unsubscribe failed!!!" + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                            }

                        }catch (Exception e){
                            hideProgressDialog();
                            Toast.makeText(mContext, "Page unsubscribe failed!!!" + e.getMessage(), Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Runs the merge for every member of the page. Running it again on the same member appends
     * duplicate team titles again.
     */
    private void updateMemberCapabilitiesInheritsTeamCapabilities(){
        for (TeamMember teamMember : channelPage.getPageMemberList()) {
            updateMemberCapabilities(teamMember);
        }
    }

    /**
     * Merges the capabilities of every team the member belongs to into the member's own location,
     * language, web page and time slot lists. Matching relies on the equals of the model classes,
     * because contains and indexOf decide whether an entry is new or a duplicate.
     */
    private void updateMemberCapabilities(TeamMember teamMember){
        for (PageTeam pageTeam : teamMember.getMemberGroups()) {
            // Each of the member's groups must also be in the page team list, since the full team
            // data is read from there. If one is missing, indexOf returns -1 and get throws.
            PageTeam pageTeamObj = channelPage.getPageTeamList().get(channelPage.getPageTeamList().indexOf(pageTeam));

            // Each entry is stamped with the team it came from before it is merged. The same
            // object from the team list is then added to the member's list, so the stamp also
            // shows up on the team's own entry.
            for (TeamLocation teamLocation : pageTeamObj.getTeamLocationList()) {
                teamLocation.setTeamTitle(pageTeam.getTeamTitle());
                teamLocation.setTeamFBID(pageTeam.getTeamFBID());
                teamLocation.setTeamId(pageTeam.getId());

                for(TeamLocation excludeTeamLocation: teamLocation.getExcludeList()){
                    excludeTeamLocation.setTeamTitle(pageTeam.getTeamTitle());
                    excludeTeamLocation.setTeamFBID(pageTeam.getTeamFBID());
                    excludeTeamLocation.setTeamId(pageTeam.getId());
                }

                Log.d("@MemCapDebug", teamMember.getName() + " Location added!!!");

                if (!teamMember.getLocationList().contains(teamLocation)) {
                    teamMember.getLocationList().add(teamLocation);

                } else {
                    // A location that another team already gave this member is kept once. The team
                    // titles are joined with a comma, so "Sales" and then "Support" becomes
                    // "Sales,Support".
                    int pos = teamMember.getLocationList().indexOf(teamLocation);

                    TeamLocation tempTeamLocation = teamMember.getLocationList().get(pos);
                    tempTeamLocation.setTeamTitle(tempTeamLocation.getTeamTitle() + ',' + pageTeam.getTeamTitle());

                    // Exclusions are merged the same way as locations: a new one is added, and a
                    // duplicate gets the other team's title appended.
                    for (TeamLocation excludeTeamLoc : teamLocation.getExcludeList()) {
                        if (!tempTeamLocation.getExcludeList().contains(excludeTeamLoc)) {
                            tempTeamLocation.getExcludeList().add(excludeTeamLoc);

                        } else {

                            int expos = tempTeamLocation.getExcludeList().indexOf(excludeTeamLoc);

                            TeamLocation tempExcludeLocation = tempTeamLocation.getExcludeList().get(expos);
                            tempExcludeLocation.setTeamTitle(tempExcludeLocation.getTeamTitle() + ',' + excludeTeamLoc.getTeamTitle());
                        }
                    }

                    // Re-sorted after merging so the exclusions stay in name order whatever order
                    // the teams were merged in.
                    Collections.sort(tempTeamLocation.getExcludeList(), TeamLocation.SortByLocationNameAsc);

                }
            }

            // The member's location list is sorted again after each team, so it is in name order
            // however many teams are merged.
            Collections.sort(teamMember.getLocationList(), TeamLocation.SortByLocationNameAsc);

            //Set of Languages
            for (TeamLanguage teamLanguage : pageTeamObj.getTeamLanguageList()) {
                teamLanguage.setTeamTitle(pageTeam.getTeamTitle());
                teamLanguage.setTeamFBID(pageTeam.getTeamFBID());
                teamLanguage.setTeamId(pageTeam.getId());

                for(TeamLanguage excludeTeamLanguage: teamLanguage.getExcludeList()){
                    excludeTeamLanguage.setTeamTitle(pageTeam.getTeamTitle());
                    excludeTeamLanguage.setTeamFBID(pageTeam.getTeamFBID());
                    excludeTeamLanguage.setTeamId(pageTeam.getId());
                }

                if (!teamMember.getLanguageList().contains(teamLanguage)) {
                    teamMember.getLanguageList().add(teamLanguage);

                } else {
                    int pos = teamMember.getLanguageList().indexOf(teamLanguage);

                    TeamLanguage tempTeamLanguage = teamMember.getLanguageList().get(pos);
                    tempTeamLanguage.setTeamTitle(tempTeamLanguage.getTeamTitle() + ',' + pageTeam.getTeamTitle());

                    // Unlike locations, a duplicate language exclusion is skipped, and its team
                    // title is not appended.
                    for (TeamLanguage excludeTeamLanguage : teamLanguage.getExcludeList()) {
                        if (!tempTeamLanguage.getExcludeList().contains(excludeTeamLanguage)) {
                            tempTeamLanguage.getExcludeList().add(excludeTeamLanguage);
                        }
                    }

                    Collections.sort(tempTeamLanguage.getExcludeList(), TeamLanguage.SortByLanguageAsc);
                }
            }

            Collections.sort(teamMember.getLanguageList(), TeamLanguage.SortByLanguageAsc);

            //Set of Webpages
            for (TeamAccessWebPage teamAccessWebPage : pageTeamObj.getTeamAccessWebPageList()) {
                teamAccessWebPage.setTeamTitle(pageTeam.getTeamTitle());
                teamAccessWebPage.setTeamFBID(pageTeam.getTeamFBID());
                teamAccessWebPage.setTeamId(pageTeam.getId());

                for(TeamAccessWebPage excludeTeamAccessWebPage: teamAccessWebPage.getExcludeList()){
                    excludeTeamAccessWebPage.setTeamTitle(pageTeam.getTeamTitle());
                    excludeTeamAccessWebPage.setTeamFBID(pageTeam.getTeamFBID());
                    excludeTeamAccessWebPage.setTeamId(pageTeam.getId());
                }

                if (!teamMember.getWebPageList().contains(teamAccessWebPage)) {
                    teamMember.getWebPageList().add(teamAccessWebPage);

                } else {
                    int pos = teamMember.getWebPageList().indexOf(teamAccessWebPage);

                    TeamAccessWebPage tempTeamAccessWebPage = teamMember.getWebPageList().get(pos);
                    tempTeamAccessWebPage.setTeamTitle(tempTeamAccessWebPage.getTeamTitle() + ',' + pageTeam.getTeamTitle());

                    // As with languages, a duplicate web page exclusion is skipped and keeps only
                    // its first team title.
                    for (TeamAccessWebPage excludeTeamAccessWebPage : teamAccessWebPage.getExcludeList()) {
                        if (!tempTeamAccessWebPage.getExcludeList().contains(excludeTeamAccessWebPage)) {
                            tempTeamAccessWebPage.getExcludeList().add(excludeTeamAccessWebPage);
                        }
                    }

                    Collections.sort(tempTeamAccessWebPage.getExcludeList(), TeamAccessWebPage.SortByWebPageURLAsc);
                }
            }

            Collections.sort(teamMember.getWebPageList(), TeamAccessWebPage.SortByWebPageURLAsc);

            // Time slots carry no exclusion list and are not sorted; a duplicate only gets the
            // other team's title appended.
            for (TeamTimeSlot teamTimeSlot : pageTeamObj.getTeamTimeSlotList()) {
                teamTimeSlot.setTeamTitle(pageTeam.getTeamTitle());
                teamTimeSlot.setTeamFBID(pageTeam.getTeamFBID());
                teamTimeSlot.setTeamId(pageTeam.getId());

                if (!teamMember.getTimeSlotList().contains(teamTimeSlot)) {
                    teamMember.getTimeSlotList().add(teamTimeSlot);

                } else {
                    int pos = teamMember.getTimeSlotList().indexOf(teamTimeSlot);

                    TeamTimeSlot tempTeamTimeSlot = teamMember.getTimeSlotList().get(pos);
                    tempTeamTimeSlot.setTeamTitle(tempTeamTimeSlot.getTeamTitle() + ',' + pageTeam.getTeamTitle());
                }
            }
        }
    }

    /**
     * Sends the page's four expiration values (queue, active, inactive, closed) to the web
     * endpoint as a form post, then stores them locally once the server answers ok.
     */
    private void updatePageExpiration(){
        try {
            showProgressDialog("Updating page settings....");

            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("pagekey", channelPage.getFbID());
            formBuilder.add("chkey", channelPage.getChannelFBID());
            // The numbers go out as decimal strings; a queue expiration of 30 is sent as "30".
            formBuilder.add("qexp", channelPage.getQueueExpirationIn() + "");
            formBuilder.add("actexp",channelPage.getActiveExpirationIn() +  "");
            formBuilder.add("inactexp",channelPage.getInActiveExpirationIn() +  "");
            formBuilder.add("cloexp",channelPage.getClosedExpirationIn() +  "");

            // The logged-in user is sent as ekey together with the page and channel keys.
            formBuilder.add("ekey", loggedInUserId);

            FormBody formBody = formBuilder.build();

            Log.d("@PageExpiration", channelPage.getFbID() + "#" + channelPage.getChannelFBID() + "#Q:" +
                    channelPage.getQueueExpirationIn() + "#A:" + channelPage.getActiveExpirationIn() + "#IA:" +
                    channelPage.getInActiveExpirationIn() + "#C" + channelPage.getClosedExpirationIn());

            Request request = new Request.Builder().url("https://www.service-host.example/page/exptimeupdate").post(formBody).build();

            // OkHttp runs enqueue callbacks on a background thread, so all dialog, toast and DAO
            // work below is posted with runOnUiThread.
            OKHttpSingleTon.getInstance(mContext).getOkHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    ChannelPageEdit.this.runOnUiThread(new Runnable(){
                        @Override
                        public void run(){
                            hideProgressDialog();
                            Toast.makeText(mContext, "Update page error!!!", Toast.LENGTH_SHORT).show();
                        }
                    });

                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // An HTTP error status hides the dialog and then throws, so the body is never
                    // parsed.
                    if ( response != null && !response.isSuccessful() ) {
                        ChannelPageEdit.this.runOnUiThread(new Runnable(){
                            @Override
                            public void run(){
                                hideProgressDialog();
                                Toast.makeText(mContext, "Update page error!!!", Toast.LENGTH_SHORT).show();
                            }
                        });

                        throw new IOException("Error :" + response);
                    }else{
                        try {
                            String channelPageData = response.body().string();

                            JSONObject responseJson = new JSONObject(channelPageData);

                            Log.d("@ChannelPage", responseJson.toString());

                            // The body must be JSON with a "status" field; if the field is
                            // missing, getString throws and the exception is only printed.
                            if(responseJson.getString("status").equalsIgnoreCase("ok")){
                                ChannelPageEdit.this.runOnUiThread(new Runnable(){
                                    @Override
                                    public void run(){
                                        hideProgressDialog();
                                        // The local expiration values are written only after the
                                        // server confirms, so a failed request leaves the local
                                        // data unchanged.
                                        if (channelDAO.updatePageExpiration(channelPage)) {
                                            Toast.makeText(mContext, "Page settings updated!!!", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }

                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            });
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * This handles the top-level step cards by the clicked view's tag. "i", "pt" and "pm" work as
     * an accordion: opening one hides the other top-level panels. "c", "cs" and "cl" open other
     * screens, and any unknown tag only shows a toast.
     */
    public void onChatSettingsStepClickHandler(View v) {
        CardView selCardView = null;

        String tag = (String) v.getTag();
        if (tag.equals("i")) {
            // When the info panel collapses, the short summary and status text take its place and
            // the live switch is hidden. When it expands, this swaps back.
            if (panelChannelPageInfo.getVisibility() == View.VISIBLE) {
                panelChannelPageInfo.setVisibility(View.GONE);
                panelChannelPageInfoSM.setVisibility(View.VISIBLE);
                txtPageStatus.setVisibility(View.VISIBLE);
                switchChannelPageLive.setVisibility(View.GONE);
            } else {
                panelChannelPageInfo.setVisibility(View.VISIBLE);
                panelChannelPageInfoSM.setVisibility(View.GONE);
                txtPageStatus.setVisibility(View.GONE);
                // The live switch is only offered when the channel's cType is not 1.
                if (channel.getcType() != 1) {
                    switchChannelPageLive.setVisibility(View.VISIBLE);
                }
            }
            panelPageChatSettings.setVisibility(View.GONE);
            panelPageSettings.setVisibility(View.GONE);
            panelPageTeams.setVisibility(View.GONE);
            panelPageMembers.setVisibility(View.GONE);
            btnAddTeam.setVisibility(View.GONE);
            btnAddNewPageMember.setVisibility(View.GONE);
            selCardView = cardPageInfo;
        } else if (tag.equals("ps")) {
            panelChannelPageInfo.setVisibility(View.GONE);
            if (panelPageChatSettings.getVisibility() == View.VISIBLE) {
                panelPageChatSettings.setVisibility(View.GONE);
            } else {
                panelPageChatSettings.setVisibility(View.VISIBLE);
            }
            panelPageSettings.setVisibility(View.GONE);
            panelPageTeams.setVisibility(View.GONE);
            panelPageMembers.setVisibility(View.GONE);
            btnAddTeam.setVisibility(View.GONE);
            btnAddNewPageMember.setVisibility(View.GONE);
        } else if (tag.equals("pt")) {
            // Opening teams also collapses the page-settings subpanels and hides their edit
            // controls, so no stale permission or widget controls stay visible.
            panelChannelPageInfo.setVisibility(View.GONE);
            panelChannelPageInfoSM.setVisibility(View.VISIBLE);
            txtPageStatus.setVisibility(View.VISIBLE);
            switchChannelPageLive.setVisibility(View.GONE);
            panelChannelPagePermissions.setVisibility(View.GONE);
            btnEditPagePermissions.setVisibility(View.GONE);
            panelPageChatWidgetCode.setVisibility(View.GONE);
            switchPageWidgetStatus.setVisibility(View.GONE);
            if (panelPageTeams.getVisibility() == View.VISIBLE) {
                panelPageTeams.setVisibility(View.GONE);
                btnAddTeam.setVisibility(View.GONE);
            } else {
                panelPageTeams.setVisibility(View.VISIBLE);
                // The add-team button is only shown for page roles other than 1, and it is hidden
                // again whenever the panel closes.
                if (channelPage != null && channelPage.getPageRole() != 1) {
                    btnAddTeam.setVisibility(View.VISIBLE);
                }
            }
            panelPageSettings.setVisibility(View.GONE);
            panelPageMembers.setVisibility(View.GONE);
            btnAddNewPageMember.setVisibility(View.GONE);
            selCardView = cardPageTeams;
        } else if (tag.equals("pm")) {
            panelChannelPageInfo.setVisibility(View.GONE);
            panelChannelPageInfoSM.setVisibility(View.VISIBLE);
            txtPageStatus.setVisibility(View.VISIBLE);
            switchChannelPageLive.setVisibility(View.GONE);
            panelPageChatSettings.setVisibility(View.GONE);
            if (panelPageMembers.getVisibility() == View.VISIBLE) {
                panelPageMembers.setVisibility(View.GONE);
                btnAddNewPageMember.setVisibility(View.GONE);
            } else {
                panelPageMembers.setVisibility(View.VISIBLE);
                if (channelPage.getPageRole() != 1) {
                    btnAddNewPageMember.setVisibility(View.VISIBLE);
                }
            }
            btnAddTeam.setVisibility(View.GONE);
            panelPageSettings.setVisibility(View.GONE);
            panelPageTeams.setVisibility(View.GONE);
            selCardView = cardPageMembers;
        } else if (tag.equals("c")) {
            Intent _intent = new Intent(mContext, RapoPageChatSettings.class);
            _intent.putExtra("chFBID", channel.getFbId());
            _intent.putExtra("chPageFBID", channelPage.getFbID());
            startActivity(_intent);
        } else if (tag.equals("cs")) {
            Intent _intent = new Intent(mContext, RapoPageCallSettings.class);
            _intent.putExtra("chFBID", channel.getFbId());
            _intent.putExtra("chPageFBID", channelPage.getFbID());
            startActivity(_intent);
        } else if (tag.equals("cl")) {
            // The chat screen opens only when the page has a CLOG conversation id. The "from"
            // extra tells that screen it was opened for CLOG.
            if (channelPage != null && channelPage.getClogConversationFBID() != null) {
                Intent _intent = new Intent(mContext, RapoChatActivity.class);
                _intent.putExtra("channel_key", channelPage.getChannelFBID());
                _intent.putExtra("page_key", channelPage.getFbID());
                _intent.putExtra("conv_key", ((channelPage.getClogConversationFBID() != null) ? channelPage.getClogConversationFBID() : ""));
                _intent.putExtra("from", "clog");
                startActivity(_intent);
            } else {
                Toast.makeText(mContext, "It has no CLOG Conversation!!!",
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(mContext, "Coming soon...",
                    Toast.LENGTH_SHORT).show();
        }

        // The arrow updates run after the branch so they read the visibility it just set. Every
        // arrow whose tag was not clicked is reset to down, even when its panel was not touched.
        if (tag.equals("i") && panelChannelPageInfo.getVisibility() == View.VISIBLE) {
            imgChannelPageInfoStepArrow.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_up));
        } else {
            imgChannelPageInfoStepArrow.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_down));
        }
        if (tag.equals("ps") && panelPageChatSettings.getVisibility() == View.VISIBLE) {
            imgChannelPageSettingsStepArrow.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_up));
        } else {
            imgChannelPageSettingsStepArrow.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_down));
        }
        if (tag.equals("pt") && panelPageTeams.getVisibility() == View.VISIBLE) {
            imgPageTeamsStepArrow.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_up));
        } else {
            imgPageTeamsStepArrow.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_down));
        }
        if (tag.equals("pm") && panelPageMembers.getVisibility() == View.VISIBLE) {
            imgPageMembersStepArrow.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_up));
        } else {
            imgPageMembersStepArrow.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_down));
        }
        if (tag.equals("ps") && panelPageSettings.getVisibility() == View.VISIBLE) {
            imgPageSettingsStepArrow.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_up));
        } else {
            imgPageSettingsStepArrow.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_down));
        }

        // Scroll the selected card into view once the layout has updated
        final CardView finalSelCard = selCardView;
        // The delay lets the layout pass after the visibility changes finish first, so getTop()
        // gives the card's new position. Only the "i", "pt" and "pm" branches set a card, so the
        // other tags never scroll. The scroll also runs when the panel was just collapsed, and the
        // 14 px offset keeps a small gap above the card.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (finalSelCard != null) {
                    panelChannelPage.smoothScrollTo(0, finalSelCard.getTop() - 14);
                }
            }
        }, 200L);
    }

    /**
     * The permissions ("pp") and widget code ("wc") subpanels exclude each other: opening either
     * hides the other. Edit controls appear only for page roles other than 1.
     */
    public void onPageSettingsStepClickHandler(View v) {
        String tag = (String) v.getTag();
        if (tag.equals("pp")) {
            if (panelChannelPagePermissions.getVisibility() == View.VISIBLE) {
                panelChannelPagePermissions.setVisibility(View.GONE);
                btnEditPagePermissions.setVisibility(View.GONE);
            } else {
                panelChannelPagePermissions.setVisibility(View.VISIBLE);
                if (channelPage.getPageRole() != 1) {
                    btnEditPagePermissions.setVisibility(View.VISIBLE);
                }
            }
            panelPageChatWidgetCode.setVisibility(View.GONE);
        } else if (tag.equals("wc")) {
            if (panelPageChatWidgetCode.getVisibility() == View.VISIBLE) {
                panelPageChatWidgetCode.setVisibility(View.GONE);
                switchPageWidgetStatus.setVisibility(View.GONE);
            } else {
                panelPageChatWidgetCode.setVisibility(View.VISIBLE);
                if(channelPage.getPageRole() != 1){
                    switchPageWidgetStatus.setVisibility(View.VISIBLE);
                }else{
                    // For role 1 the widget switch is disabled rather than made visible, so it
                    // cannot be toggled.
                    switchPageWidgetStatus.setEnabled(false);
                }

            }
            panelChannelPagePermissions.setVisibility(View.GONE);
        }


        if (tag.equals("pp") && panelChannelPagePermissions.getVisibility() == View.VISIBLE) {
            imgChannelPagePermissionsStepArrow.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_up));
        } else {
            imgChannelPagePermissionsStepArrow.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_down));
        }

        if (tag.equals("wc") && panelPageChatWidgetCode.getVisibility() == View.VISIBLE) {
            imgPageChatWidgetCodeStepArrow.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_up));
        } else {
            imgPageChatWidgetCodeStepArrow.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_down));
        }
    }

    /**
     * "wcb" and "wt" each close the other two widget subpanels. "wbp" toggles on its own and
     * leaves the others as they are.
     */
    public void onChatSettingsChatWidgetStepClickHandler(View v) {
        String tag = v.getTag().toString();
        if (tag != null) {
            if (tag.equals("wcb")) {
                if (panelPageChatWidgetCodeBlock.getVisibility() == View.VISIBLE) {
                    panelPageChatWidgetCodeBlock.setVisibility(View.GONE);
                } else {
                    panelPageChatWidgetCodeBlock.setVisibility(View.VISIBLE);
                }
                panelPageChatBehaviorPosition.setVisibility(View.GONE);
                panelPageChatBehaviorTimingsCode.setVisibility(View.GONE);
            } else if (tag.equals("wbp")) {
                if (panelPageChatBehaviorPosition.getVisibility() == View.VISIBLE) {
                    panelPageChatBehaviorPosition.setVisibility(View.GONE);
                } else {
                    panelPageChatBehaviorPosition.setVisibility(View.VISIBLE);
                }
            } else if (tag.equals("wt")) {
                panelPageChatWidgetCodeBlock.setVisibility(View.GONE);
                panelPageChatBehaviorPosition.setVisibility(View.GONE);
                if (panelPageChatBehaviorTimingsCode.getVisibility() == View.VISIBLE) {
                    panelPageChatBehaviorTimingsCode.setVisibility(View.GONE);
                } else {
                    panelPageChatBehaviorTimingsCode.setVisibility(View.VISIBLE);
                }
            }


            if (tag.equals("wcb") && panelPageChatWidgetCodeBlock.getVisibility() == View.VISIBLE) {
                imgPageChatWidgetCodeBlockStepArrow.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_up));
            } else {
                imgPageChatWidgetCodeBlockStepArrow.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_down));
            }

            if (tag.equals("wbp") && panelPageChatBehaviorPosition.getVisibility() == View.VISIBLE) {
                imgPageChatBehaviorPositionStepArrow.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_up));
            } else {
                imgPageChatBehaviorPositionStepArrow.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_down));
            }

            if (tag.equals("wt") && panelPageChatBehaviorTimingsCode.getVisibility() == View.VISIBLE) {
                imgPageChatBehaviorTimingStepArrow.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_up));
            } else {
                imgPageChatBehaviorTimingStepArrow.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_down));
            }
        }
    }

    /**
     * There is a single expiration subpanel, toggled open or closed. Its arrow shows up only while
     * it is open.
     */
    public void onPageSettingsExpirationStepClickHandler(View v) {
        String tag = v.getTag().toString();
        if (tag != null) {
            if (tag.equals("pse")) {
                if (panelPageSettingsExpiration.getVisibility() == View.VISIBLE) {
                    panelPageSettingsExpiration.setVisibility(View.GONE);
                } else {
                    panelPageSettingsExpiration.setVisibility(View.VISIBLE);
                }
            }


            if (tag.equals("pse") && panelPageSettingsExpiration.getVisibility() == View.VISIBLE) {
                imgPageSettingsExpirationStepArrow.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_up));
            } else {
                imgPageSettingsExpirationStepArrow.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_down));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // A connectivity status of 0 shows the no-internet label. Errors are only logged, so
            // the rest of onResume still runs.
            if (NetworkUtil.getConnectivityStatus(getApplicationContext()) == NetworkUtil.TYPE_NOT_CONNECTED) {
                labelNoInternet.setVisibility(View.VISIBLE);
            } else {
                labelNoInternet.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // This is registered on every resume and paired with the unregister in onPause, so the
        // receiver is only active while the screen is in the foreground.
        ContextCompat.registerReceiver(this, channelPageReceiver, new IntentFilter("io.garronex.channel"), ContextCompat.RECEIVER_NOT_EXPORTED);
        try {
            // The page is reloaded from the DAO on every resume, so changes saved on the chat,
            // call or CLOG settings screens show up on return.
            ChannelPage _page = channelDAO.getChannelPageByFBID(channelPageFBId);
            // A missing record or an id of 0 or less leaves the switches and the in-memory page as
            // they were. Any status other than 1 counts as off.
            if (_page != null && _page.getId() > 0) {
                // The flags are cleared before the setChecked calls below, so they only reflect
                // changes made after this reload.
                switchPageChatStatusTouched = false;
                switchPageCallStatusTouched = false;
                switchPageClogStatusTouched = false;
                if(_page.getMemberChatStatus() == 1){
                    // The in-memory channelPage is kept in step with the stored record as each
                    // switch is set.
                    channelPage.setMemberChatStatus(1);
                    switchPageChatStatus.setChecked(true);
                    txtPageChatServiceStatus.setBackgroundResource(R.drawable.bg_circle_on);
                }else{
                    switchPageChatStatus.setChecked(false);
                    channelPage.setMemberChatStatus(0);
                    txtPageChatServiceStatus.setBackgroundResource(R.drawable.bg_circle_off);
                }

                if(_page.getMemberCallStatus() == 1){
                    switchPageCallStatus.setChecked(true);
                    channelPage.setMemberCallStatus(1);
                    txtCallServiceStatus.setBackgroundResource(R.drawable.bg_circle_on);
                }else{
                    switchPageCallStatus.setChecked(false);
                    channelPage.setMemberCallStatus(0);
                    txtCallServiceStatus.setBackgroundResource(R.drawable.bg_circle_off);
                }
                if(_page.getMemberCLOGStatus() == 1){
                    switchPageClogStatus.setChecked(true);
                    channelPage.setMemberCLOGStatus(1);
                    txtClogServiceStatus.setBackgroundResource(R.drawable.bg_circle_on);
                }else{
                    switchPageClogStatus.setChecked(false);
                    channelPage.setMemberCLOGStatus(0);
                    txtClogServiceStatus.setBackgroundResource(R.drawable.bg_circle_off);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which the catch absorbs. This covers the case where onResume failed before
            // registering.
            unregisterReceiver(channelPageReceiver);
            Log.d("@ChannelDebug", "Pause-1");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The dialog is dismissed and the field cleared when the activity stops, so no dialog
        // stays attached to a stopped window. A later null check can then tell that no progress is
        // shown.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Shows and fills the permission panels from channelPage. The first link-sharing entry picks
     * one of three access panels. Each of the other three lists shows its panel only when
     * non-empty.
     */
    private void updatePagePermissions() {
        if (channelPage.getPagePermissionLinkSharingList().size() > 0) {

            // Only the first entry is used; later entries are ignored.
            PagePermissionLinkSharing ls = channelPage.getPagePermissionLinkSharingList().get(0);
            if (ls != null) {
                Log.d("@ChannelPage", "Link sharing type:" + ls.getLinkSharingType());

                // Exactly one access panel is left visible. A type other than 0, 1 or 2 changes
                // none of the panels.
                if (ls.getLinkSharingType() == 0) {
                    panelLinkSharingPublic.setVisibility(View.VISIBLE);
                    panelLinkSharingAnyOne.setVisibility(View.GONE);
                    panelPageAccessPrivate.setVisibility(View.GONE);

                    // The public type shows two paths, one by unique name and one by unique ID.
                    txtLinkSharingPublicUrl.setText("/" + channelPage.getUniqueName());
                    txtLinkSharingPublicUniqueUrl.setText("/" + channelPage.getUniqueID());

                } else if (ls.getLinkSharingType() == 1) {
                    panelLinkSharingPublic.setVisibility(View.GONE);
                    panelLinkSharingAnyOne.setVisibility(View.VISIBLE);
                    panelPageAccessPrivate.setVisibility(View.GONE);

                    txtLinkSharingAnyOneUrl.setText("/" + channelPage.getUniqueID());

                } else if (ls.getLinkSharingType() == 2) {
                    panelLinkSharingPublic.setVisibility(View.GONE);
                    panelLinkSharingAnyOne.setVisibility(View.GONE);
                    panelPageAccessPrivate.setVisibility(View.VISIBLE);

                    txtPageAccessPrivateUrl.setText("/" + channelPage.getUniqueID());

                }
            }
        }

        if (channelPage.getPagePermissionLoginDomainList().size() > 0) {
            panelCustomLoginDomains.setVisibility(View.VISIBLE);

            // A new adapter is built on every call, so calling this again after the lists change
            // refreshes the display.
            pageCustomLoginDomainsListAdapter = new PageCustomLoginDomainsListAdapter(mContext,
                    channelPage.getPagePermissionLoginDomainList());
            listCustomLoginDomains.setAdapter(pageCustomLoginDomainsListAdapter);

        } else {
            panelCustomLoginDomains.setVisibility(View.GONE);
        }

        if (channelPage.getPagePermissionCustomSharingList().size() > 0) {
            panelLinkSharingCustomSharing.setVisibility(View.VISIBLE);

            pageCustomSharingUserListAdapter = new PageCustomSharingUserListAdapter(mContext,
                    channelPage.getPagePermissionCustomSharingList(), contactDAO);
            listCustomSharing.setAdapter(pageCustomSharingUserListAdapter);

        } else {
            panelLinkSharingCustomSharing.setVisibility(View.GONE);
        }

        if (channelPage.getPagePermissionLocationList().size() > 0) {
            panelLinkSharingLocations.setVisibility(View.VISIBLE);

            pageLocationListAdapter = new PageLocationListAdapter(mContext,
                    channelPage.getPagePermissionLocationList());
            listPageLocations.setAdapter(pageLocationListAdapter);

        } else {
            panelLinkSharingLocations.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            // Each permission code leads to its follow-up action. 8888 starts the camera with
            // result code 999. 8889 opens the gallery picker with 777. 6775 and 7776 share the QR
            // code generally or by email.
            if (requestCode == 8888) {
                // Only the first grant result is checked. An empty array throws here and the catch
                // below swallows it.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera starts only if some activity handles ACTION_IMAGE_CAPTURE;
                    // otherwise nothing happens.
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivityForResult(intent, 999);
                    }
                }
            } else if (requestCode == 8889) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    photoPickerIntent.setType("image/*");
                    startActivityForResult(Intent.createChooser(photoPickerIntent, "Select " +
                            "File"), 777);

                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    Toast.makeText(mContext, "Some permissions denied!!", Toast.LENGTH_SHORT).show();
                }
            } else if (requestCode == 6775) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    shareQRCode();

                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {

                    Toast.makeText(mContext, "Permission denied!!", Toast.LENGTH_SHORT).show();
                }
            } else if (requestCode == 7776) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    emailShareQRCode();

                } else {
                    // Unlike 6775, any result other than granted shows the message here.
                    Toast.makeText(mContext, "Permission denied!!", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes the page QR code as a PNG in the app's files folder, then opens an email chooser.
     * For FbID "p1" the file is Rapo_p1_QRCode.png. shareQRCode writes the same path, so each call
     * overwrites the file.
     */
    private void emailShareQRCode() {
        try {
            File file = new File(mContext.getFilesDir(),
                    "Rapo_" +
                    channelPage.getFbID() + "_QRCode" + ".png");

            // The old file is removed first so the new PNG fully replaces it.
            if (file.exists()) {
                file.delete();
            }

            file.createNewFile();
            Bitmap _originalBitmap = channelPage.getQrCode();

            Bitmap bitmap = Bitmap.createBitmap(_originalBitmap.getWidth(), _originalBitmap.getHeight(),
                    _originalBitmap.getConfig());

            Canvas canvas = new Canvas(bitmap);
            // Filling with white first makes any transparent pixels of the QR bitmap come out
            // white in the PNG.
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(_originalBitmap, 0f, 0f, null);

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100,
                    bytes);

            byte[] imageData = bytes.toByteArray();
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(imageData);
            fos.flush();
            fos.close();


            Intent i = new Intent();
            i.setAction(Intent.ACTION_SEND);
            i.putExtra(Intent.EXTRA_SUBJECT, "Scan to open this Rapo page '" + channelPage.getTitle
                    () + "'");

            i.setType("image/*");
            i.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(mContext, "io.garronex.fileprovider", file));
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            i.setType("message/rfc822");
            // The chooser uses the same code as the permission request. onActivityResult acts only
            // on 999 and 777, so this result is ignored.
            startActivityForResult(Intent.createChooser(i, "Choose a email client :"),
                    7776);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same PNG as emailShareQRCode, but sent through a general share chooser. The page title goes
     * in the subject and also in the message text.
     */
    private void shareQRCode() {
        try {
            File file = new File(mContext.getFilesDir(),
                    "Rapo_" +
                    channelPage.getFbID() + "_QRCode" + ".png");

            if (file.exists()) {
                file.delete();
            }

            file.createNewFile();
            Bitmap _originalBitmap = channelPage.getQrCode();

            Bitmap bitmap = Bitmap.createBitmap(_originalBitmap.getWidth(), _originalBitmap.getHeight(),
                    _originalBitmap.getConfig());

            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(_originalBitmap, 0f, 0f, null);

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100,
                    bytes);

            byte[] imageData = bytes.toByteArray();
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(imageData);
            fos.flush();
            fos.close();

            // This reuses code 6775, which onActivityResult does not handle.
            startActivityForResult(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                    .setType("image/*")
                    .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(mContext, "io.garronex.fileprovider", file))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .putExtra(Intent.EXTRA_SUBJECT, channelPage.getTitle())
                    .putExtra(Intent.EXTRA_TEXT, "Scan to open this Rapo " +
                            "page '" + channelPage.getTitle() + "'"), "Choose share with:"), 6775);

            Log.d("@PageQRCode", "Share called!!!" + file.getAbsolutePath());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Handles the camera (999) and gallery (777) results. For either code the logo task below runs
     * even when the result is not OK. It then gets a null bitmap, which resets the logo to the
     * default icon and uploads nothing. Results for other codes, including the QR share choosers,
     * are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        Bitmap img = null;
        try {
            if (requestCode == 999 &&
                    resultCode == Activity.RESULT_OK) {

                if (null != imageReturnedIntent) {
                    // Without an output URI, the camera returns only a small bitmap in the "data"
                    // extra.
                    img = (Bitmap) imageReturnedIntent.getExtras().get("data");
                }

            } else if (requestCode == 777 &&
                    resultCode == Activity.RESULT_OK) {
                if (null != imageReturnedIntent) {
                    Uri selectedImage = imageReturnedIntent.getData();
                    String[] filePathColumn = {MediaStore.Images.ImageColumns.DATA};

                    // Get the cursor
                    Cursor cursor = getContentResolver(). query(selectedImage,
                            null,
                            null,
                            null,
                            null);
                    // If the DATA column is absent this throws. The outer catch then skips the
                    // logo update and the upload entirely.
                    int columnIndex = cursor.
                            getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
                    // Move to first row
                    cursor.moveToFirst();
                    cursor.getString(columnIndex);
                    long thumbId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));

                    // Only the MINI_KIND thumbnail of the picked image becomes the logo, never the
                    // full-size image.
                    img = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(),
                            thumbId,
                            MediaStore.Images.Thumbnails.MINI_KIND,
                            null);

                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }

            if (requestCode == 999 ||
                    requestCode == 777) {
                // Storage is set up on first use and reused by later results.
                if (storage == null) {
                    storage = FirebaseStorage.getInstance();
                    storageReference =
                            storage.getReferenceFromUrl("gs://app-storage.example");
                }

                final Bitmap imageBitmap = img;
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected void onPreExecute() {
                        // Runs on the UI thread before the upload. A null bitmap restores the
                        // default icon and shows the initial letter.
                        if (imageBitmap == null) {
                            imgChannelPageLogo.setPageIcon(BitmapFactory.decodeResource(getResources(),
                                    R.drawable.ic_channel_info_bw));
                            txtChannelPageInitLetter.setVisibility(View.VISIBLE);
                            imgChannelPageLogo.invalidate();
                        } else {
                            // The new bitmap is shown after 1000 ms. The Handler posts to the
                            // looper of the thread that creates it, here the UI thread.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    imgChannelPageLogo.setPageIcon(imageBitmap);
                                    txtChannelPageInitLetter.setVisibility(View.GONE);
                                    imgChannelPageLogo.invalidate();
                                }
                            }, 1000);

                        }

                        Log.d("@ChannelInit", "New image updated!!!");
                        super.onPreExecute();
                    }

                    @Override
                    protected Void doInBackground(Void... voids) {

                        try {
                            if (imageBitmap != null) {
                                // Every upload for a page writes the same object,
                                // channel/<FbID>.jpg, so a new logo replaces the old one. For FbID
                                // "p1" the path is channel/p1.jpg.
                                String imageName =
                                        channelPage.getFbID() + ".jpg";
                                StorageReference imageRef =
                                        storageReference.child("channel" + "/" + imageName);

                                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                                imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100,
                                        baos);

                                byte[] data =
                                        baos.toByteArray();
                                UploadTask uploadTask =
                                        imageRef.putBytes(data);
                                uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                    @SuppressWarnings("VisibleForTests")
                                    @Override
                                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                        // The download URL is only available once its own task completes
                                        taskSnapshot.getMetadata().getReference().getDownloadUrl()
                                                .addOnSuccessListener(new OnSuccessListener<Uri>() {
                                            @Override
                                            public void onSuccess(Uri downloadUrl) {
                                                Log.d("@ChannelURL", "Download URL:" + downloadUrl);
                                                if (downloadUrl != null) {
                                                    // The model changes only after both the upload and
                                                    // the download URL lookup succeed. If the URL lookup
                                                    // fails, the model keeps the old logo and no message
                                                    // is shown.
                                                    channelPage.setLogo(imageBitmap);
                                                    channelPage.setLogoUrl(downloadUrl.toString());

                                                    // true makes the local save update only the logo,
                                                    // not the full details.
                                                    updateChannelPageDetails(true);
                                                }
                                            }
                                        });
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(mContext,"Upload failed!!!",
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        });

                                    }
                                });
                            } else {
                                Log.d("@ChannelPageLogo", "Image is null!!!");
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        return null;
                    }
                }.execute();

            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("@Profile", "Error :" + e.getMessage());
        }
    }

    /**
     * Sends all page settings to the "updatePageDetails" callable as strings. When the reply
     * status is "ok", it saves to the local DAO: only the logo when isImage is true, otherwise the
     * full details.
     */
    private void updateChannelPageDetails(final boolean isImage) {

        // The widget path is the page FbID, a hyphen, then panel type and icon position joined
        // with no separator. For FbID "p1", panel type 2 and position 3 the segment is "p1-23".
        // Both values come from channelPage, not from the spinners read below.
        String embCode =
                "<script type=\"text/javascript\" src=\"https://widget.example/pagewidget/" + channelPage.getFbID() + "-" +
                        channelPage.getWidgetPanelType() +
                        channelPage.getIconPosition() + "/Widgetscript.js\"></script>";
        channelPage.setEmbeddedCode(embCode);

        // Posted to the UI thread because this also runs from the upload callbacks.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgressDialog("Updating page info...");
            }
        });

        Map<String, String> params = new HashMap<>();
        params.put("chkey", channel.getFbId());
        params.put("pagekey", channelPage.getFbID());
        params.put("title", channelPage.getTitle());
        params.put("desc", channelPage.getDesc());
        // Every value is sent as a string; numbers are turned into text with + "".
        params.put("status", channelPage.getPageStatus() + "");
        // A null logo URL is sent as an empty string.
        params.put("logo_url", channelPage.getLogoUrl() == null ? "" : channelPage.getLogoUrl());
        params.put("widget_status", switchPageWidgetStatus.isChecked() ? "1" : "0");
        // Spinner positions start at 0 but widget_position is sent starting at 1, so the first
        // item sends "1".
        params.put("widget_position", (listChatIconPosition.getSelectedItemPosition() + 1) + "");
        params.put("engage_status", switchPageEngageStatus.isChecked() ? "1" : "0");
        params.put("name_url_status", channelPage.getPageUrlStatus() + "");
        params.put("id_url_status", channelPage.getPageUniqueUrlStatus() + "");
        params.put("name_email_status", channelPage.getPageUniqueNameEmailStatus() + "");
        params.put("id_email_status", channelPage.getPageUniqueIDEmailStatus() + "");
        params.put("qrcode_status", channelPage.getPageQRCodeStatus() + "");
        // A position of -1 means no item is selected, so the stored value is sent instead.
        // Otherwise the position indexes delayArray, so the spinner's items must line up
        // one-to-one with that array. Position 2 sends delayArray[2].
        if (listShowChatUserEngageDelay.getSelectedItemPosition() == -1) {
            params.put("engage_delay", channelPage.getEngageDelay() + "");
        } else {
            params.put("engage_delay",
                    delayArray[listShowChatUserEngageDelay.getSelectedItemPosition()] + "");
        }

        if (listShowChatEngagePopupDelay.getSelectedItemPosition() == -1) {
            params.put("engage_popup_delay", channelPage.getEngagePopupDelay() + "");
        } else {
            params.put("engage_popup_delay",
                    delayArray[listShowChatEngagePopupDelay.getSelectedItemPosition()] + "");
        }

        if (listShowChatIconDelay.getSelectedItemPosition() == -1) {
            params.put("widget_button_delay", channelPage.getButtonDelay() + "");
        } else {
            // This spinner indexes iconDelayArray, not delayArray, so its items must line up with
            // that array.
            params.put("widget_button_delay",
                    iconDelayArray[listShowChatIconDelay.getSelectedItemPosition()] + "");
        }

        if (listWidgetPanelType.getSelectedItemPosition() == -1) {
            params.put("widget_panel_type", channelPage.getWidgetPanelType() + "");
        } else {
            // Unlike widget_position, the panel type is sent as the raw 0-based spinner position.
            params.put("widget_panel_type", listWidgetPanelType.getSelectedItemPosition() + "");
        }

        showProgressDialog("Updating page details...");

        mFunctions.getHttpsCallable("updatePageDetails")
                  .call(params)
                  .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                      @Override
                      public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                          try {
                              if (task.isSuccessful()) {
                                  // The reply must be a map with a "status" entry, compared
                                  // without regard to case. If the entry is missing, this throws
                                  // and the catch hides the dialog and shows the error.
                                  Map response =
                                          (HashMap<String, String>) task.getResult().getData();
                                  Log.d("@PageUpdate", String.valueOf(response));
                                  if (response != null && response.get("status").toString().equalsIgnoreCase(
                                          "ok")) {

                                      boolean status = false;
                                      if (isImage) {
                                          // The DAO call matches what changed: only the logo after
                                          // an upload, all details otherwise.
                                          status = channelDAO.updateChannelPageLogo(channelPage);
                                      } else {
                                          status = channelDAO.updatePageDetails(channelPage);
                                      }

                                      if (status) {
                                          hideProgressDialog();

                                          Toast.makeText(mContext,
                                                  "Page info updated successfully!!!",
                                                  Toast.LENGTH_SHORT).show();
                                      }
                                  }
                              } else {
                                  hideProgressDialog();
                                  Toast.makeText(mContext, "Error :" +
                                          task.getException()
                                              .getMessage(), Toast.LENGTH_SHORT).show();
                              }
                          } catch (Exception ex) {
                              hideProgressDialog();
                              ex.printStackTrace();
                              Toast.makeText(mContext, "Error :" +
                                              ex.getMessage(),
                                      Toast.LENGTH_SHORT).show();
                          }
                      }
                  });
    }

    /**
     * Opens a dialog that lists all time zones and filters them as the user types. The passed
     * TextView is stored in a field so it stays reachable after this method returns.
     */
    public void addTimeZone(final PageTeam pageTeam,
                            final TextView txtTeamTimeSlotHourEndTimeZone) {
        this.txtTeamTimeSlotHourEndTimeZone = txtTeamTimeSlotHourEndTimeZone;

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext, R.style.Dialog90);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View inflateView = inflater.inflate(R.layout.add_time_zone, null);


        ImageView imgCloseAddTimeZone = inflateView.findViewById(R.id.imgCloseAddTimeZone);
        final EditText txtSearchTimeZone = inflateView.findViewById(R.id.txtSearchTimeZone);
        final ImageView btnClearSearch = inflateView.findViewById(R.id.btnClearSearch);
        final RecyclerView listTimeZones = inflateView.findViewById(R.id.listTimeZones);
        listTimeZones.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        listTimeZones.setAdapter(new TimeZoneListAdapter(mContext,
                timeZones, "", 1));

        dialogBuilder.setView(inflateView);
        // show() returns the dialog, which is kept so the close button can dismiss it.
        timeZoneDialog = dialogBuilder.show();

        imgCloseAddTimeZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timeZoneDialog.dismiss();
            }
        });

        btnClearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires onTextChanged with "", which restores the full list.
                txtSearchTimeZone.setText("");
                btnClearSearch.setVisibility(View.GONE);
            }
        });

        txtSearchTimeZone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Matches case-insensitively against either the zone text or the abbreviation. An
                // empty query matches every zone.
                List<TimeZone> filterTimeZones =
                        new ArrayList<>();
                for (TimeZone timeZone : timeZones) {
                    if (timeZone.getTimeZoneText().toLowerCase().contains(s.toString().toLowerCase())
                            || timeZone.getTimeZoneAbbr().toLowerCase().contains(s.toString().toLowerCase())) {
                        filterTimeZones.add(timeZone);
                    }
                }

                // A new adapter is built on each change and given the current query.
                TimeZoneListAdapter adapter =
                        new TimeZoneListAdapter(mContext,
                                filterTimeZones, s.toString(), 1);

                listTimeZones.setAdapter(adapter);

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }







    public void addMemberTimeZone(TeamMember teamMember,TextView txtMemberTimeSlotHourEndTimeZone){
        // Kept in a field because the selection arrives later through updateTimeZone, not through
        // this dialog.
        this.txtMemberTimeSlotHourEndTimeZone=txtMemberTimeSlotHourEndTimeZone;
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext,R.style.Dialog90);
        View customLayout = LayoutInflater.from(mContext).inflate(R.layout.add_time_zone, null);
        ImageView imgCloseAddTimeZone = (ImageView) customLayout.findViewById(R.id.imgCloseAddTimeZone);
        EditText txtSearchTimeZone = (EditText) customLayout.findViewById(R.id.txtSearchTimeZone);
        ImageView btnClearSearch = (ImageView) customLayout.findViewById(R.id.btnClearSearch);
        RecyclerView listTimeZones = (RecyclerView) customLayout.findViewById(R.id.listTimeZones);
        listTimeZones.setLayoutManager(new LinearLayoutManager(mContext,LinearLayoutManager.VERTICAL,false));
        // The 2 passed here matches the member branch of updateTimeZone, which writes into the
        // TextView stored above.
        TimeZoneListAdapter timeZoneListAdapter=new TimeZoneListAdapter(mContext,timeZones,"", 2);
        listTimeZones.setAdapter(timeZoneListAdapter);
        builder.setView(customLayout);
        // Held in a field so updateTimeZone can close it. Each call replaces the previous
        // reference.
        timeZoneDialog = builder.show();
        imgCloseAddTimeZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                timeZoneDialog.dismiss();
            }
        });
        btnClearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                txtSearchTimeZone.setText("");
                btnClearSearch.setVisibility(View.GONE);
            }
        });

        txtSearchTimeZone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // Case-insensitive substring match on either the display text or the abbreviation.
                // An empty query matches every zone, because contains("") is true. A fresh adapter
                // is built per keystroke and receives the query text.
                List<TimeZone> filteredTimeZone = new ArrayList<>();
                for (TimeZone timeZone : timeZones) {
                    if(timeZone.getTimeZoneText().toLowerCase().contains(s.toString().toLowerCase())
                        ||  timeZone.getTimeZoneAbbr().toLowerCase().contains(s.toString().toLowerCase())) {
                        filteredTimeZone.add(timeZone);
                    }
                }
                TimeZoneListAdapter timeZoneListAdapter = new TimeZoneListAdapter(mContext,filteredTimeZone,s.toString(),2);
                listTimeZones.setAdapter(timeZoneListAdapter);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


    }

    /**
     * Called with the chosen zone. Failures are only logged, never shown to the user.
     */
    public void updateTimeZone(TimeZone timeZone, int timeType){
        try{
            // timeType 1 writes the team field and 2 writes the member field. Any other value only
            // closes the picker.
            if(timeType == 1){//team
                txtTeamTimeSlotHourEndTimeZone.setText(timeZone.getTimeZoneText());

            }else if(timeType== 2){ //member
                txtMemberTimeSlotHourEndTimeZone.setText(timeZone.getTimeZoneText());

            }
            if(timeZoneDialog!=null && timeZoneDialog.isShowing()){
                timeZoneDialog.dismiss();
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Shows the create or edit dialog for a team. Search results and selection come from the
     * shared adapter field that getGroupMembersBySearch fills.
     */
    public void addOrUpdateGroup( final PageTeam pageTeam){
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext,R.style.Dialog90);
        View customLayout = LayoutInflater.from(mContext).inflate(R.layout.channel_new_group, null);
        TextView txtChannelNewGroupPopupTitle=(TextView) customLayout.findViewById(R.id.txtChannelNewGroupPopupTitle);
        EditText txtChannelGroupName = (EditText) customLayout.findViewById(R.id.txtChannelGroupName);
        ImageView btnDeleteChannelGroup = (ImageView) customLayout.findViewById(R.id.btnDeleteChannelGroup);
        ImageView imgCloseChannelNewGroupPopup = (ImageView) customLayout.findViewById(R.id.imgCloseChannelNewGroupPopup);
        ImageView btnUpdateChannelGroup = (ImageView) customLayout.findViewById(R.id.btnUpdateChannelGroup);
        EditText txtSearchGroupMember = (EditText) customLayout.findViewById(R.id.txtSearchGroupMember);
        ImageView btnClearSearch = (ImageView) customLayout.findViewById(R.id.btnClearSearch);

        final StickyListHeadersListView listAvailGroupMembers=(StickyListHeadersListView) customLayout.findViewById(R.id.listAvailGroupMembers);



        List<TeamMemberSearchItem> selGroupMemberList=new ArrayList<>();
        // An id of 0 marks a team that does not exist yet. The logged-in user is added as its
        // admin with role 0 unless contains() already finds an equal TeamMember. The list belongs
        // to the caller's pageTeam, so the added admin stays there after the dialog closes.
        if(pageTeam.getId()==0){
            TeamMember groupAdmin=new TeamMember();
            groupAdmin.setRapoId(loggedInUserId);
            groupAdmin.setName(myAccount.getUserName());
            groupAdmin.setLogo(myAccount.getPhoto());
            groupAdmin.setColorCode(myAccount.getColorCode());
            groupAdmin.setRole(0);
            groupAdmin.setIsChecked(0);
            if(!pageTeam.getTeamMemberList().contains(groupAdmin)){
                pageTeam.getTeamMemberList().add(groupAdmin);
            }
            txtChannelNewGroupPopupTitle.setText("New Team");
        }else{
            txtChannelNewGroupPopupTitle.setText("Edit Team");
        }

        // This needs at least one member: a new team always has the admin, but an existing team
        // with an empty list throws here before the dialog is built.
        Log.d("@TeamDebug","Color Code:"+pageTeam.getTeamMemberList().get(0).getColorCode());

        // Existing members are wrapped as item type 1 with ids counting from 1, for example three
        // members get ids 1, 2 and 3. Item type 2 is used for contacts when the payload is built.
        if(pageTeam.getTeamMemberList().size()>0){
            txtChannelGroupName.setText(pageTeam.getTeamTitle());
            int i=1;
            for(TeamMember groupMember:pageTeam.getTeamMemberList()){
                TeamMemberSearchItem tmSearchItem=new TeamMemberSearchItem();
                tmSearchItem.setId(i);
                tmSearchItem.setItemType(1);
                tmSearchItem.setuId(groupMember.getRapoId());
                tmSearchItem.setType(0);
                tmSearchItem.setGroupMember(groupMember);
                tmSearchItem.setRole(groupMember.getRole());
                selGroupMemberList.add(tmSearchItem);
                i++;
            }
        }

        Log.d("@PageGroup","Sel member size:"+selGroupMemberList.size());
        // The initial load uses an empty query, so the list starts with the unfiltered results
        // next to the current members.
        getGroupMembersBySearch("", pageTeam,selGroupMemberList,listAvailGroupMembers,customLayout);


        builder.setView(customLayout);

        txtSearchGroupMember.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every change reruns the member search with the full current text.
                if(s!=null){
                    getGroupMembersBySearch(s.toString(), pageTeam,selGroupMemberList,listAvailGroupMembers,customLayout);

                    // The clear button is shown only while the query is non-empty. Clearing sets
                    // the text to "", which runs this watcher again and hides it.
                    if(s.toString().length()>0){
                        btnClearSearch.setVisibility(View.VISIBLE);
                    }else{
                        btnClearSearch.setVisibility(View.GONE);
                    }
                }
            }
        });

        btnClearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                txtSearchGroupMember.setText("");
            }
        });

        builder.setView(customLayout);
        final Dialog groupDialog = builder.create();

        txtChannelGroupName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // This watcher is attached after the name was prefilled, so only a user edit
                // reveals the update button, not the initial setText.
                btnUpdateChannelGroup.setVisibility(View.VISIBLE);

            }
        });

         btnUpdateChannelGroup.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 List<String> selMemberList=new ArrayList<>();
                 // The payload is built from what the adapter currently has selected. The title
                 // check and the empty check below run before any network call.
                 List<TeamMemberSearchItem> teamMemberList=pageGroupAddMemberStickyListAdapter.getSelectedGroupMembers();

                 if(txtChannelGroupName.getText().toString().length()==0){
                     Toast.makeText(mContext,"Please enter team title!!!",Toast.LENGTH_SHORT).show();
                     txtChannelGroupName.requestFocus();
                 }else if(selGroupMemberList.size()==0){
                     Toast.makeText(mContext,"Please select team members !!!",Toast.LENGTH_SHORT).show();
                 }else{
                     try{
                         // New versus existing is decided here by a null Firebase key, not by the
                         // id of 0 that chose the title and added the admin above.
                         if(pageTeam.getTeamFBID()==null){  //New Group

                             JSONObject objTeamData=new JSONObject();
                             objTeamData.put("name",txtChannelGroupName.getText().toString());
                             objTeamData.put("cr_by",loggedInUserId);
                             objTeamData.put("cr_date","");
                             objTeamData.put("is_default",0);

                             JSONObject objTeamMembers=new JSONObject();
                             for(TeamMemberSearchItem teamMemberSearchItem:teamMemberList){
                                 JSONObject objTeamMember=new JSONObject();
                                 JSONArray objMemberServicesJSON=new JSONArray();

                                 JSONObject objMemberSubServiceChat=new JSONObject();
                                 objMemberSubServiceChat.put("type",1);
                                 // Services carry only two roles: role 0 stays 0 and every other
                                 // member role is sent as 1, while the member entry itself keeps
                                 // the full role value.
                                 objMemberSubServiceChat.put("role", teamMemberSearchItem.getRole()==0?0:1);
                                 objMemberSubServiceChat.put("mute",0);
                                 objMemberServicesJSON.put(objMemberSubServiceChat);

                                 JSONObject objMemberSubServiceAudioCall=new JSONObject();
                                 objMemberSubServiceAudioCall.put("type",2);
                                 objMemberSubServiceAudioCall.put("role", teamMemberSearchItem.getRole()==0?0:1);
                                 objMemberSubServiceAudioCall.put("mute",0);
                                 objMemberServicesJSON.put(objMemberSubServiceAudioCall);

                                 JSONObject objMemberSubServiceVideoCall=new JSONObject();
                                 objMemberSubServiceVideoCall.put("type",3);
                                 objMemberSubServiceVideoCall.put("role", teamMemberSearchItem.getRole()==0?0:1);
                                 objMemberSubServiceVideoCall.put("mute",0);
                                 objMemberServicesJSON.put(objMemberSubServiceVideoCall);


                                 // Item type 1 reads from the stored team member with no phone
                                 // number. Item type 2 reads from a contact and uses its user id
                                 // as the key. Null logo and phone values are sent as empty
                                 // strings.
                                 if(teamMemberSearchItem.getItemType()==1){
                                     objTeamMember.put("name",teamMemberSearchItem.getGroupMember().getName());
                                     objTeamMember.put("logo_url",teamMemberSearchItem.getGroupMember().getLogoUrl()!=null?teamMemberSearchItem.getGroupMember().getLogoUrl():"");
                                     objTeamMember.put("role",teamMemberSearchItem.getRole());
                                     objTeamMember.put("color_code",teamMemberSearchItem.getGroupMember().getColorCode());
                                     objTeamMember.put("mobile_no","");
                                     objTeamMember.put("services",objMemberServicesJSON);
                                     Log.d("@TeamDebug","Color Code Member:"+teamMemberSearchItem.getGroupMember().getColorCode());
                                     // Members are keyed by user id, so two selected items with
                                     // the same id collapse into one entry and the later one wins.
                                     objTeamMembers.put(teamMemberSearchItem.getGroupMember().getRapoId(),objTeamMember);
                                 }else if(teamMemberSearchItem.getItemType()==2){
                                     objTeamMember.put("name",teamMemberSearchItem.getContact().getDispName());
                                     objTeamMember.put("logo_url",teamMemberSearchItem.getContact().getThumbUrl()!=null?teamMemberSearchItem.getContact().getThumbUrl():"");
                                     objTeamMember.put("role",teamMemberSearchItem.getRole());
                                     objTeamMember.put("color_code",teamMemberSearchItem.getContact().getColorCode());
                                     objTeamMember.put("mobile_no",teamMemberSearchItem.getContact().getMobileNo()!=null?teamMemberSearchItem.getContact().getMobileNo():"");
                                     objTeamMember.put("services",objMemberServicesJSON);
                                     Log.d("@TeamDebug","Color Code Contact:"+teamMemberSearchItem.getContact().getColorCode());
                                     objTeamMembers.put(teamMemberSearchItem.getContact().getRapoUserId(),objTeamMember);
                                 }

                             }

                             objTeamData.put("members",objTeamMembers);

                             JSONObject objMemberLoc=new JSONObject();
                             JSONObject objLocAny=new JSONObject();
                             // New teams start with open defaults, each with rt 2: any country,
                             // any website "*", a Sun 12 AM to Sun 12 AM GMT slot, and any
                             // language.
                             objLocAny.put("loc","Any Country");
                             objLocAny.put("rt",2);
                             objMemberLoc.put("*",objLocAny);
                             objTeamData.put("locations",objMemberLoc);

                             JSONArray objMemberWebsites=new JSONArray();
                             JSONObject objWebSiteUrl=new JSONObject();
                             objWebSiteUrl.put("url","*");
                             objWebSiteUrl.put("rt",2);
                             objMemberWebsites.put(objWebSiteUrl);
                             objTeamData.put("websites",objMemberWebsites);

                             JSONArray objMemberTimeSlots=new JSONArray();
                             JSONObject objTimeSlot=new JSONObject();
                             objTimeSlot.put("fday","Sun");
                             objTimeSlot.put("fhour","12");
                             objTimeSlot.put("fhour_at","AM");
                             objTimeSlot.put("tday","Sun");
                             objTimeSlot.put("thour","12");
                             objTimeSlot.put("thour_at","AM");
                             objTimeSlot.put("time_zone","GMT");
                             objTimeSlot.put("rt",2);
                             objMemberTimeSlots.put(objTimeSlot);
                             objTeamData.put("time_slots",objMemberTimeSlots);

                             JSONObject objMemberLanguages=new JSONObject();
                             JSONObject objLangAny=new JSONObject();
                             objLangAny.put("lan","Any Language");
                             objLangAny.put("rt",2);
                             objMemberLanguages.put("*",objLangAny);
                             objTeamData.put("languages",objMemberLanguages);


                             // chkey and pagekey identify the target channel and page for the
                             // callable.
                             Map<String, Object> objInputData = new HashMap<>();
                             objInputData.put("chkey",channel.getFbId());
                             objInputData.put("pagekey",channelPage.getFbID());
                             // The team data travels as a JSON string, not as a nested map.
                             objInputData.put("teamdata",objTeamData.toString());



                             // Progress is shown only after the whole payload is built, so a
                             // JSONException above never leaves it showing.
                             showProgressDialog("Creating new team...");

                             Log.d("@TeamDebug","#"+objInputData);
                             mFunctions.getHttpsCallable("addTeam")
                                     .call(objInputData)
                                     .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                                         @Override
                                         public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                                             try{
                                                 if (task.isSuccessful()) {
                                                     // The callable result is cast to a map. A result of
                                                     // another type throws and is handled by the catch
                                                     // below.
                                                     Map<String, Object> output = (HashMap<String, Object>) task.getResult().getData();
                                                     Log.d("@TeamDebug",String.valueOf(output));
                                                     if(output!=null){
                                                         // Only an "ok" status hides the progress dialog and
                                                         // closes the team dialog. Any other status, or a
                                                         // null result, leaves both showing. A missing status
                                                         // throws and is handled by the catch below.
                                                         if(output.get("status").toString().equalsIgnoreCase("ok")){
                                                             hideProgressDialog();
                                                             groupDialog.dismiss();
                                                             Toast.makeText(mContext,"Team has created successfully!!!",Toast.LENGTH_SHORT).show();

                                                         }
                                                     }

                                                 } else {
                                                     hideProgressDialog();
                                                     Toast.makeText(mContext,"Error :"+task.getException().getMessage(),Toast.LENGTH_SHORT).show();

                                                 }
                                             }catch (Exception e){
                                                 hideProgressDialog();
                                                 e.printStackTrace();
                                                 Toast.makeText(mContext,"addTeam Error :"+e.getMessage(),Toast.LENGTH_SHORT).show();
                                             }

                                         }
                                     });
                         }else { //Update Group Members

                             // Updates send only member identity fields. Services, locations,
                             // websites, time slots and languages from creation are not resent
                             // here.
                             JSONObject objTeamMembers=new JSONObject();
                             for(TeamMemberSearchItem teamMemberSearchItem:teamMemberList){
                                 JSONObject objTeamMember=new JSONObject();

                                 if(teamMemberSearchItem.getItemType()==1){
                                     objTeamMember.put("name",teamMemberSearchItem.getGroupMember().getName());
                                     objTeamMember.put("logo_url",teamMemberSearchItem.getGroupMember().getLogoUrl()!=null?teamMemberSearchItem.getGroupMember().getLogoUrl():"");
                                     objTeamMember.put("role",teamMemberSearchItem.getRole());
                                     objTeamMember.put("color_code",teamMemberSearchItem.getGroupMember().getColorCode());
                                     objTeamMember.put("mobile_no","");

                                     objTeamMembers.put(teamMemberSearchItem.getGroupMember().getRapoId(),objTeamMember);
                                 }else if(teamMemberSearchItem.getItemType()==2){
                                     objTeamMember.put("name",teamMemberSearchItem.getContact().getDispName());
                                     objTeamMember.put("logo_url",teamMemberSearchItem.getContact().getThumbUrl()!=null?teamMemberSearchItem.getContact().getThumbUrl():"");
                                     objTeamMember.put("role",teamMemberSearchItem.getRole());
                                     objTeamMember.put("color_code",teamMemberSearchItem.getContact().getColorCode());
                                     objTeamMember.put("mobile_no",teamMemberSearchItem.getContact().getMobileNo()!=null?teamMemberSearchItem.getContact().getMobileNo():"");
                                     objTeamMembers.put(teamMemberSearchItem.getContact().getRapoUserId(),objTeamMember);
                                 }
                             }
                             Log.d("@TeamDebug","Members :"+objTeamMembers.toString());
                             Map<String, Object> objInputData = new HashMap<>();
                             objInputData.put("chkey",channel.getFbId());
                             objInputData.put("pagekey",channelPage.getFbID());
                             objInputData.put("team_name",pageTeam.getTeamTitle());
                             // In this branch the team key is never null, so the empty-string
                             // fallback does not apply.
                             objInputData.put("team_key",pageTeam.getTeamFBID()==null?"":pageTeam.getTeamFBID() );
                             // Members are sent as a JSON string, the same way teamdata is sent on
                             // creation.
                             objInputData.put("members",String.valueOf(objTeamMembers.toString()));
                             Log.d("@TeamDebug",String.valueOf(objInputData));

                             showProgressDialog("Updating team members...");
                             mFunctions.getHttpsCallable("updateTeamMembers")
                                     .call(objInputData)
                                     .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                                         @Override
                                         public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                                             try{
                                                 if (task.isSuccessful()) {
                                                     Map<String, Object> output = (HashMap<String, Object>) task.getResult().getData();
                                                     Log.d("@TeamDebug",String.valueOf(output));
                                                     if(output!=null){
                                                         // Same rule as for creation: only "ok" closes the
                                                         // dialog and hides progress. A missing status key
                                                         // goes to the catch.
                                                         if(output.get("status").toString().equalsIgnoreCase("ok")){
                                                             groupDialog.dismiss();
                                                             hideProgressDialog();
                                                             Toast.makeText(mContext,"Team members has updated successfully!!!",Toast.LENGTH_SHORT).show();

                                                         }
                                                     }

                                                 } else {
                                                     hideProgressDialog();
                                                     Toast.makeText(mContext,"Error :"+task.getException().getMessage(),Toast.LENGTH_SHORT).show();
                                                 }
                                             }catch (Exception e){
                                                 hideProgressDialog();
                                                 Toast.makeText(mContext,"Error :"+e.getMessage(),Toast.LENGTH_SHORT).show();
                                                 e.printStackTrace();
                                             }

                                         }
                                     });
                         }

                     }catch (Exception e){
                         e.printStackTrace();
                     }

                 }
             }
         });

        imgCloseChannelNewGroupPopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                groupDialog.dismiss();
            }
        });
        groupDialog.show();
    }



    /**
     * Asks for confirmation, then posts channel, page and team keys as a form to the delete
     * endpoint. Nothing happens if the user picks No.
     */
    public void deletePageTeam(PageTeam pageTeam){
        new AlertDialog.Builder(mContext)
                .setTitle("Delete Team")
                .setMessage("Are you sure, do you want to delete this team?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Exceptions thrown while building the request are caught below before the
                        // progress dialog is shown.
                        try {

                            FormBody formBody = new FormBody.Builder()
                                .add("chkey",channel.getFbId())
                                .add("pagekey",channelPage.getFbID())
                                .add("teamkey",pageTeam.getTeamFBID())
                                .build();
                            Log.d("@TeamDebug","Chid:"+channel.getFbId()+" Page ID:"+channelPage.getFbID()+" Team id:"+pageTeam.getTeamFBID());
                            showProgressDialog("Deleting page team...");

                            Request request = new Request.Builder().url("https://www.service.example/page/deleteTeam").post(formBody).build();

                            final okhttp3.Call call = OKHttpSingleTon.getInstance(mContext).getOkHttpClient().newCall(request);
                            // OkHttp runs these callbacks off the main thread, so every progress
                            // and Toast call is posted through runOnUiThread.
                            call.enqueue(new Callback() {
                                 @Override
                                 public void onFailure(okhttp3.Call call, IOException e) {
                                     Log.d("@TeamDebug","Delete got failed!!!");
                                     runOnUiThread(new Runnable() {
                                         @Override
                                         public void run() {
                                             hideProgressDialog();
                                             Toast.makeText(mContext,"Deleting team  got failed!!!",Toast.LENGTH_SHORT).show();

                                         }
                                     });

                                     e.printStackTrace();
                                 }

                                 @Override
                                 public void onResponse(okhttp3.Call call, Response response) throws IOException {
                                     if (response!=null && !response.isSuccessful()) {
                                         Log.d("@TeamDebug","Deleting team got failed!!!");
                                         runOnUiThread(new Runnable() {
                                             @Override
                                             public void run() {
                                                 hideProgressDialog();
                                                 Toast.makeText(mContext,"Deleting team got failed!!!",Toast.LENGTH_SHORT).show();

                                             }
                                         });

                                         // The UI is updated before throwing, and the throw ends
                                         // this callback, so the body of a failed response is
                                         // never parsed.
                                         throw new IOException("ERROR:" + response);
                                     }
                                     try{
                                         // The body can be read only once. Parsing or a missing
                                         // status key falls into the catch below, which leaves the
                                         // progress dialog showing.
                                         JSONObject objJSONResponse=new JSONObject(response.body().string());
                                         Log.d("@TeamDebug",String.valueOf(objJSONResponse));
                                         if(objJSONResponse.getString("status").equalsIgnoreCase("ok")){
                                             runOnUiThread(new Runnable() {
                                                 @Override
                                                 public void run() {
                                                     hideProgressDialog();
                                                     Toast.makeText(mContext,"Team deleted successfully!!!",Toast.LENGTH_SHORT).show();


                                                 }
                                             });

                                         }else{
                                             // On a non-"ok" status the server's "msg" text is
                                             // shown. If msg is absent, only the stack trace is
                                             // printed and no Toast appears.
                                             runOnUiThread(new Runnable() {
                                                 @Override
                                                 public void run() {
                                                     hideProgressDialog();
                                                     try {
                                                         Toast.makeText(mContext,objJSONResponse.getString("msg"),Toast.LENGTH_SHORT).show();
                                                     } catch (JSONException e) {
                                                         e.printStackTrace();
                                                     }


                                                 }
                                             });

                                         }


                                     }catch (Exception e){
                                         e.printStackTrace();
                                     }

                                 }
                             });


                        }catch (Exception e){
                            e.printStackTrace();
                        }


                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                    }
                }).show();
    }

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
        for (TeamMember teamMember : searchGroupMembers) {
            TeamMemberSearchItem searchItem = new TeamMemberSearchItem();
            searchItem.setId(uid);
            searchItem.setuId(teamMember.getRapoId());
            searchItem.setItemType(1);
            searchItem.setType(0);
            searchItem.setGroupMember(teamMember);
            // Role 0 marks the channel creator. Every other member and every contact gets role 1.
            if(teamMember.getRapoId().equals(channel.getCrBy())){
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

    // Builds the dialog used to add a restriction (locations, web pages, time slots or languages) to a page member.
    public void addPageMemberRestrictions(final TeamMember pageMember) {
        // mContext and pageMemberListAdapter must be set before this runs. Inflation uses
        // mContext, and every successful add notifies the adapter. The view is inflated with no
        // parent because the AlertDialog becomes its container.
        final View dialogView = LayoutInflater.from(mContext).inflate(R.layout.page_member_restriction, null);
        ImageView btnClosePopup = (ImageView) dialogView.findViewById(R.id.btnClosePopup);

        Spinner listMemberRestrictionType = (Spinner) dialogView.findViewById(R.id.listMemberRestrictionType);
        // The type adapter is a field replaced on each call. It is told the current selection
        // through setSelPos at the end of the type listener.
        restrictionTypesAdapter = new TeamConditionsAdapter(mContext, R.layout.spinner_team_condition_item, Arrays.asList(restrictionTypes));
        listMemberRestrictionType.setAdapter(restrictionTypesAdapter);

        final LinearLayout panelAddPageMemberLocations = (LinearLayout) dialogView.findViewById(R.id.panelAddPageMemberLocations);
        final AutoCompleteTextView txtPageMemberCountrySearch = (AutoCompleteTextView) dialogView.findViewById(R.id.txtPageMemberCountrySearch);
        ImageView btnShowPageMemberCountries = (ImageView) dialogView.findViewById(R.id.btnShowPageMemberCountries);
        final LinearLayout panelMemberCondition = (LinearLayout) dialogView.findViewById(R.id.panelMemberCondition);
        
        final LinearLayout panelAddAccessWebpage = (LinearLayout) dialogView.findViewById(R.id.panelAddAccessWebpage);
        final EditText txtPageMemberAccessWebPage = dialogView.findViewById(R.id.txtPageMemberAccessWebPage);
        TextView labelWebpageURLExp1 = (TextView) dialogView.findViewById(R.id.labelWebpageURLExp1);
        TextView labelWebpageURLExp2 = (TextView) dialogView.findViewById(R.id.labelWebpageURLExp2);
        // FROM_HTML_MODE_LEGACY exists only from API 24. Older devices use the one-argument
        // fromHtml, which renders the same legacy way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            labelWebpageURLExp1.setText(Html.fromHtml(getString(R.string.labelWebpageURLExp1),Html.FROM_HTML_MODE_LEGACY));
            labelWebpageURLExp2.setText(Html.fromHtml(getString(R.string.labelWebpageURLExp2),Html.FROM_HTML_MODE_LEGACY));
        } else {
            labelWebpageURLExp1.setText(Html.fromHtml(getString(R.string.labelWebpageURLExp1)));
            labelWebpageURLExp2.setText(Html.fromHtml(getString(R.string.labelWebpageURLExp2)));
        }
        
        final RelativeLayout panelAddTimeSlots = (RelativeLayout) dialogView.findViewById(R.id.panelAddTimeSlots);
        final Spinner listTimeSlotStartDay = (Spinner) dialogView.findViewById(R.id.listTimeSlotStartDay);
        final Spinner listTimeSlotStartHour = (Spinner) dialogView.findViewById(R.id.listTimeSlotStartHour);
        final Spinner listTimeSlotHourStartAT = (Spinner) dialogView.findViewById(R.id.listTimeSlotHourStartAT);
        final Spinner listTimeSlotEndDay = (Spinner) dialogView.findViewById(R.id.listTimeSlotEndDay);
        final Spinner listTimeSlotEndHour = (Spinner) dialogView.findViewById(R.id.listTimeSlotEndHour);
        final Spinner listTimeSlotHourEndAT = (Spinner) dialogView.findViewById(R.id.listTimeSlotHourEndAT);
        final Spinner listTimeSlotHourEndTimeZone = (Spinner) dialogView.findViewById(R.id.listTimeSlotHourEndTimeZone);
        final TextView labelTimeSlotPreview = (TextView) dialogView.findViewById(R.id.labelTimeSlotPreview);
        
        final LinearLayout panelAddLanguages = (LinearLayout) dialogView.findViewById(R.id.panelAddLanguages);
        final AutoCompleteTextView txtPageMemberLanguagesSearch = (AutoCompleteTextView) dialogView.findViewById(R.id.txtPageMemberLanguagesSearch);
        ImageView btnShowPageMemberLanguages = (ImageView) dialogView.findViewById(R.id.btnShowPageMemberLanguages);

        final Spinner listMemberRestriction = (Spinner) dialogView.findViewById(R.id.listMemberRestriction);
        final Button btnAddPageMemberCountry = (Button) dialogView.findViewById(R.id.btnAddPageMemberCountry);
        final Button btnAddAccessWebPage = (Button) dialogView.findViewById(R.id.btnAddAccessWebPage);
        final Button btnAddTimeSlots = (Button) dialogView.findViewById(R.id.btnAddTimeSlots);
        final Button btnAddPageMemberLanguage = (Button) dialogView.findViewById(R.id.btnAddPageMemberLanguage);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
        dialogBuilder.setView(dialogView);
        final Dialog dialog = dialogBuilder.create();

        // Shares the restrictions array. The placeholder at index 0 is what the add handlers
        // reject.
        restrictionsAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_textview4, restrictions);
        listMemberRestriction.setAdapter(restrictionsAdapter);
        listMemberRestriction.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Colours the restriction spinner by choice: green for Include, red for Exclude,
                // neutral for the placeholder.
                if (position == 1) {
                    listMemberRestriction.setBackgroundResource(R.drawable.spinner_custom_green);
                } else if (position == 2) {
                    listMemberRestriction.setBackgroundResource(R.drawable.spinner_custom_red);
                } else {
                    listMemberRestriction.setBackgroundResource(R.drawable.spinner_custom5);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        listMemberRestrictionType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Exactly one panel and one add button are visible for positions 1 to 4.
                // panelMemberCondition, which holds the Include/Exclude choice, shows with any
                // real type. A new type must hide the other panels here and in the final else.
                if (position == 1) {
                    panelAddPageMemberLocations.setVisibility(View.VISIBLE);
                    panelAddAccessWebpage.setVisibility(View.GONE);
                    panelAddTimeSlots.setVisibility(View.GONE);
                    panelAddLanguages.setVisibility(View.GONE);
                    btnAddPageMemberCountry.setVisibility(View.VISIBLE);
                    btnAddAccessWebPage.setVisibility(View.GONE);
                    btnAddTimeSlots.setVisibility(View.GONE);
                    btnAddPageMemberLanguage.setVisibility(View.GONE);
                    panelMemberCondition.setVisibility(View.VISIBLE);
                } else if (position == 2) {
                    panelAddPageMemberLocations.setVisibility(View.GONE);
                    panelAddAccessWebpage.setVisibility(View.VISIBLE);
                    panelAddTimeSlots.setVisibility(View.GONE);
                    panelAddLanguages.setVisibility(View.GONE);
                    btnAddPageMemberCountry.setVisibility(View.GONE);
                    btnAddAccessWebPage.setVisibility(View.VISIBLE);
                    btnAddTimeSlots.setVisibility(View.GONE);
                    btnAddPageMemberLanguage.setVisibility(View.GONE);
                    panelMemberCondition.setVisibility(View.VISIBLE);
                } else if (position == 3) {
                    panelAddPageMemberLocations.setVisibility(View.GONE);
                    panelAddAccessWebpage.setVisibility(View.GONE);
                    panelAddTimeSlots.setVisibility(View.VISIBLE);
                    panelAddLanguages.setVisibility(View.GONE);
                    btnAddPageMemberCountry.setVisibility(View.GONE);
                    btnAddAccessWebPage.setVisibility(View.GONE);
                    btnAddTimeSlots.setVisibility(View.VISIBLE);
                    btnAddPageMemberLanguage.setVisibility(View.GONE);
                    panelMemberCondition.setVisibility(View.VISIBLE);
                } else if (position == 4) {
                    panelAddPageMemberLocations.setVisibility(View.GONE);
                    panelAddAccessWebpage.setVisibility(View.GONE);
                    panelAddTimeSlots.setVisibility(View.GONE);
                    panelAddLanguages.setVisibility(View.VISIBLE);
                    btnAddPageMemberCountry.setVisibility(View.GONE);
                    btnAddAccessWebPage.setVisibility(View.GONE);
                    btnAddTimeSlots.setVisibility(View.GONE);
                    btnAddPageMemberLanguage.setVisibility(View.VISIBLE);
                    panelMemberCondition.setVisibility(View.VISIBLE);
                } else {
                    panelAddPageMemberLocations.setVisibility(View.GONE);
                    panelAddAccessWebpage.setVisibility(View.GONE);
                    panelAddTimeSlots.setVisibility(View.GONE);
                    panelAddLanguages.setVisibility(View.GONE);
                    btnAddPageMemberCountry.setVisibility(View.GONE);
                    btnAddAccessWebPage.setVisibility(View.GONE);
                    btnAddTimeSlots.setVisibility(View.GONE);
                    btnAddPageMemberLanguage.setVisibility(View.GONE);
                    panelMemberCondition.setVisibility(View.GONE);
                }
                // Keeps the adapter's highlight in step with the spinner. It runs for every
                // position, including the placeholder.
                restrictionTypesAdapter.setSelPos(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        /**
         * Countries
         */
        ArrayAdapter<TeamLocation> countriesAdapter = new ArrayAdapter<TeamLocation>(mContext, android.R.layout.simple_spinner_dropdown_item, countries);
        txtPageMemberCountrySearch.setAdapter(countriesAdapter);
        btnShowPageMemberCountries.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the full suggestion list on demand, without typing a threshold number of
                // characters first.
                txtPageMemberCountrySearch.showDropDown();
            }
        });
        txtPageMemberCountrySearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Choosing a suggestion replaces the text, which fires the watcher below, before
                // this listener runs. So after a pick the button ends enabled, whatever the
                // watcher decided.
                btnAddPageMemberCountry.setEnabled(true);
                btnAddPageMemberCountry.setBackgroundResource(R.drawable.bg_btn);
                btnAddPageMemberCountry.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
            }
        });
        txtPageMemberCountrySearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text always disables the add button.
                if (s.toString().length() == 0) {
                    btnAddPageMemberCountry.setEnabled(false);
                    btnAddPageMemberCountry.setBackgroundResource(R.drawable.bg_btn8);
                    btnAddPageMemberCountry.setTextColor(ContextCompat.getColor(mContext, R.color.light_gray));
                } else {
                    // The button is enabled only when indexOf finds the typed string in countries.
                    // Otherwise it stays disabled until a suggestion is picked.
                    if (countries.indexOf(s.toString()) != -1) {
                        btnAddPageMemberCountry.setEnabled(true);
                        btnAddPageMemberCountry.setBackgroundResource(R.drawable.bg_btn);
                        btnAddPageMemberCountry.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
                    } else {
                        btnAddPageMemberCountry.setEnabled(false);
                        btnAddPageMemberCountry.setBackgroundResource(R.drawable.bg_btn8);
                        btnAddPageMemberCountry.setTextColor(ContextCompat.getColor(mContext, R.color.light_gray));
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        /**
         * Access WebPage
         */
        txtPageMemberAccessWebPage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null) {
                    // matches() requires the whole text to be a web URL. A URL with leading or
                    // trailing text keeps the button disabled.
                    Pattern urlPattern = Patterns.WEB_URL;
                    if (urlPattern.matcher(s).matches()) {
                        btnAddAccessWebPage.setEnabled(true);
                        btnAddAccessWebPage.setBackgroundResource(R.drawable.bg_btn);
                        btnAddAccessWebPage.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
                    } else {
                        btnAddAccessWebPage.setEnabled(false);
                        btnAddAccessWebPage.setBackgroundResource(R.drawable.bg_btn8);
                        btnAddAccessWebPage.setTextColor(ContextCompat.getColor(mContext, R.color.light_gray));
                    }
                } else {
                    btnAddAccessWebPage.setEnabled(false);
                    btnAddAccessWebPage.setBackgroundResource(R.drawable.bg_btn6);
                    btnAddAccessWebPage.setTextColor(ContextCompat.getColor(mContext, R.color.light_gray));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        
        /*
        Time Slots
         */
        //Start Day
        ArrayAdapter<String> dayAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_text_item2, days.toArray(new String[days.size()]));
        listTimeSlotStartDay.setAdapter(dayAdapter);
        // These are default indices into days. The same lists feed both start and end spinners,
        // through separate snapshots.
        listTimeSlotStartDay.setSelection(1);
        
        listTimeSlotStartDay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Every time slot spinner refreshes the same preview from dialogView. A spinner
                // reports its initial selection on first layout, so the preview is filled without
                // an explicit call.
                updateTimeSlotPreview(dialogView);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //Start Hour
        ArrayAdapter<String> hoursAdapter = new ArrayAdapter<String>(mContext, R.layout.spinner_text_item2, hours.toArray(new String[hours.size()]));
        listTimeSlotStartHour.setAdapter(hoursAdapter);
        listTimeSlotStartHour.setSelection(7);

        listTimeSlotStartHour.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateTimeSlotPreview(dialogView);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        
        //Start Hour At
        ArrayAdapter<String> hoursAtAdapter = new ArrayAdapter<String>(mContext, R.layout.spinner_text_item2, hoursAt.toArray(new String[hoursAt.size()]));
        listTimeSlotHourStartAT.setAdapter(hoursAtAdapter);
        listTimeSlotHourStartAT.setSelection(0);

        listTimeSlotHourStartAT.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateTimeSlotPreview(dialogView);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //End Day
        ArrayAdapter<String> dayAdapter2 = new ArrayAdapter<>(mContext, R.layout.spinner_text_item2, days.toArray(new String[days.size()]));
        listTimeSlotEndDay.setAdapter(dayAdapter2);
        listTimeSlotEndDay.setSelection(5);

        listTimeSlotEndDay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateTimeSlotPreview(dialogView);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //End Hour
        ArrayAdapter<String> hoursAdapter2 = new ArrayAdapter<String>(mContext, R.layout.spinner_text_item2, hours.toArray(new String[hours.size()]));
        listTimeSlotEndHour.setAdapter(hoursAdapter2);
        listTimeSlotEndHour.setSelection(4);

        listTimeSlotEndHour.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateTimeSlotPreview(dialogView);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //End Hour At
        ArrayAdapter<String> hoursAtAdapter2 = new ArrayAdapter<String>(mContext, R.layout.spinner_text_item2, hoursAt.toArray(new String[hoursAt.size()]));
        listTimeSlotHourEndAT.setAdapter(hoursAtAdapter2);
        listTimeSlotHourEndAT.setSelection(1);

        listTimeSlotHourEndAT.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateTimeSlotPreview(dialogView);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //Time Zone
        ArrayAdapter<TimeZone> timeZonesAdapter = new ArrayAdapter<TimeZone>(mContext, R.layout.spinner_text_item2, timeZones);
        listTimeSlotHourEndTimeZone.setAdapter(timeZonesAdapter);
        // contains and indexOf use TimeZone equality, not identity.
        if (timeZones.contains(defaultTimeZone)) {
            listTimeSlotHourEndTimeZone.setSelection(timeZones.indexOf(defaultTimeZone));
        } else {
            // With no matching default, the first zone in the list is selected.
            listTimeSlotHourEndTimeZone.setSelection(0);
        }

        listTimeSlotHourEndTimeZone.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateTimeSlotPreview(dialogView);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        
        /*
        Page Member Languages
         */
        ArrayAdapter<TeamLanguage> languageAdapter = new ArrayAdapter<TeamLanguage>(mContext, android.R.layout.simple_spinner_dropdown_item, languages);
        txtPageMemberLanguagesSearch.setAdapter(languageAdapter);
        btnShowPageMemberLanguages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same on-demand dropdown as the country search.
                txtPageMemberLanguagesSearch.showDropDown();
            }
        });
        txtPageMemberLanguagesSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Runs after the text replacement from a picked suggestion, so a pick leaves the
                // button enabled.
                btnAddPageMemberLanguage.setEnabled(true);
                btnAddPageMemberLanguage.setBackgroundResource(R.drawable.bg_btn);
                btnAddPageMemberLanguage.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
            }
        });
        txtPageMemberLanguagesSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().length() == 0) {
                    btnAddPageMemberLanguage.setEnabled(false);
                    btnAddPageMemberLanguage.setBackgroundResource(R.drawable.bg_btn8);
                    btnAddPageMemberLanguage.setTextColor(ContextCompat.getColor(mContext, R.color.light_gray));
                } else {
                    // The button is enabled only when indexOf finds the typed string in languages.
                    if (languages.indexOf(s.toString()) != -1) {
                        btnAddPageMemberLanguage.setEnabled(true);
                        btnAddPageMemberLanguage.setBackgroundResource(R.drawable.bg_btn);
                        btnAddPageMemberLanguage.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
                    } else {
                        btnAddPageMemberLanguage.setEnabled(false);
                        btnAddPageMemberLanguage.setBackgroundResource(R.drawable.bg_btn8);
                        btnAddPageMemberLanguage.setTextColor(ContextCompat.getColor(mContext, R.color.light_gray));
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        /**
         * Add Page member Country Listener
         */
        btnAddPageMemberCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add buttons share this guard. Position 0 of the restriction spinner means no
                // Include/Exclude choice, and nothing is added.
                if (listMemberRestriction.getSelectedItemPosition() == 0) {
                    Toast.makeText(mContext, "Please select restriction type!!!", Toast.LENGTH_SHORT).show();
                } else {
                    TeamLocation newLocation = new TeamLocation();
                    // The id comes from Helper.getRandNum. Nothing here checks it against ids
                    // already in the member's lists.
                    newLocation.setId(Helper.getRandNum(9999, 999999));
                    newLocation.setLocation(txtPageMemberCountrySearch.getText().toString());
                    // Include is stored as 0 and Exclude as 1.
                    newLocation.setRestrictionType(listMemberRestriction.getSelectedItemPosition() - 1);

                    // contains goes through TeamLocation's equals, so what counts as a duplicate
                    // is decided there. On a duplicate the dialog stays open so the choice can be
                    // changed.
                    if (!pageMember.getLocationList().contains(newLocation)) {
                        pageMember.getLocationList().add(newLocation);
                        // The member's lists are edited in place, and the page member list is
                        // refreshed before the dialog closes.
                        pageMemberListAdapter.notifyDataSetChanged();
                        txtPageMemberCountrySearch.setText("");
                        dialog.dismiss();
                    } else {
                        Toast.makeText(mContext, "Location already exist", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        
        /*
        Add Access WebPage
         */
        btnAddAccessWebPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listMemberRestriction.getSelectedItemPosition() == 0) {
                    Toast.makeText(mContext, "Please select restriction type!!!", Toast.LENGTH_SHORT).show();
                } else {
                    TeamAccessWebPage newAccessWebPage = new TeamAccessWebPage();
                    newAccessWebPage.setId(Helper.getRandNum(9999, 999999));
                    // The URL is stored exactly as typed. The watcher has already required it to
                    // match WEB_URL for the button to be enabled.
                    newAccessWebPage.setUrl(txtPageMemberAccessWebPage.getText().toString());
                    newAccessWebPage.setRestrictionType(listMemberRestriction.getSelectedItemPosition() - 1);
                    
                    // Duplicate detection relies on TeamAccessWebPage equality. A match keeps the
                    // dialog open.
                    if (!pageMember.getWebPageList().contains(newAccessWebPage)) {
                        pageMember.getWebPageList().add(newAccessWebPage);
                        pageMemberListAdapter.notifyDataSetChanged();
                        txtPageMemberCountrySearch.setText("");
                        dialog.dismiss();
                    } else {
                        Toast.makeText(mContext, "WebPage already exist", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        
        /*
        Add Time Slots
         */
        btnAddTimeSlots.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listMemberRestriction.getSelectedItemPosition() == 0) {
                    Toast.makeText(mContext, "Please select restriction type!!!", Toast.LENGTH_SHORT).show();
                } else {
                    TeamTimeSlot newTimeSlot = new TeamTimeSlot();
                    // Every field is read from the spinners' current selections as text. The time
                    // zone is stored through its toString.
                    newTimeSlot.setId(Helper.getRandNum(9999, 999999));
                    newTimeSlot.setRestrictionType(listMemberRestriction.getSelectedItemPosition() - 1);
                    newTimeSlot.setDayFrom(listTimeSlotStartDay.getSelectedItem().toString());
                    newTimeSlot.setStartHour(listTimeSlotStartHour.getSelectedItem().toString());
                    newTimeSlot.setStartAT(listTimeSlotHourStartAT.getSelectedItem().toString());
                    newTimeSlot.setDayTo(listTimeSlotEndDay.getSelectedItem().toString());
                    newTimeSlot.setEndHour(listTimeSlotEndHour.getSelectedItem().toString());
                    newTimeSlot.setEndAT(listTimeSlotHourEndAT.getSelectedItem().toString());
                    newTimeSlot.setTimeZone(listTimeSlotHourEndTimeZone.getSelectedItem().toString());

                    // A slot is rejected when an equal TeamTimeSlot already exists. Otherwise it
                    // is added and the dialog closes.
                    if (!pageMember.getTimeSlotList().contains(newTimeSlot)) {
                        pageMember.getTimeSlotList().add(newTimeSlot);
                        pageMemberListAdapter.notifyDataSetChanged();
                        dialog.dismiss();
                    } else {
                        Toast.makeText(mContext, "Time Slot already exist!!!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        
        /*
        Add Page member Languages
         */
        btnAddPageMemberLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listMemberRestriction.getSelectedItemPosition() == 0) {
                    Toast.makeText(mContext, "Please select restriction type!!!", Toast.LENGTH_SHORT).show();
                } else {
                    TeamLanguage newLanguage = new TeamLanguage();
                    newLanguage.setId(Helper.getRandNum(9999, 999999));
                    // The language text is stored as typed or as chosen from the suggestions.
                    newLanguage.setLanguage(txtPageMemberLanguagesSearch.getText().toString());
                    newLanguage.setRestrictionType(listMemberRestriction.getSelectedItemPosition() - 1);
                    // Uses TeamLanguage equality for the duplicate check. A match keeps the dialog
                    // open with a toast.
                    if (!pageMember.getLanguageList().contains(newLanguage)) {
                        pageMember.getLanguageList().add(newLanguage);
                        pageMemberListAdapter.notifyDataSetChanged();
                        dialog.dismiss();
                    } else {
                        Toast.makeText(mContext, "Lanuage already exist", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        
        // The close listener is attached after show(). It is still in place before any tap,
        // because both statements run in the same main-thread pass.
        dialog.show();
        btnClosePopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing discards anything entered. Only the add buttons change the member's
                // lists.
                dialog.dismiss();
            }
        });
    }

    
    /**
     * Copies the role of the given member onto the stored instance in every team of the page that
     * holds an equal member. Matching depends on TeamMember.equals, not identity.
     */
    public void updateTeamMemberRole(TeamMember teamMember) {
        // Find the member in every team of the current page
        for (PageTeam pt : this.channelPage.getPageTeamList()) {
            if (pt.getTeamMemberList().contains(teamMember)) {
                // indexOf returns the first equal element only, so if a team lists the same member
                // twice, only that first entry gets the new role.
                int memberListPos = pt.getTeamMemberList().indexOf(teamMember);
                TeamMember tmToUpdate = pt.getTeamMemberList().get(memberListPos);
                tmToUpdate.setRole(teamMember.getRole());
            }
        }

        // The adapter can still be null if the team list has not been set up yet; the model is
        // updated either way.
        if (pageTeamListAdapter != null)
            pageTeamListAdapter.notifyDataSetChanged();

    }

    private void updateTimeSlotPreview(View view) {
        /* Get View Reference Elements*/
        Spinner listTimeSlotStartDay = (Spinner) view.findViewById(R.id.listTimeSlotStartDay);
        Spinner listTimeSlotStartHour = (Spinner) view.findViewById(R.id.listTimeSlotStartHour);
        Spinner listTimeSlotStartAT = (Spinner) view.findViewById(R.id.listTimeSlotHourStartAT);
        Spinner listTimeSlotEndDay = (Spinner) view.findViewById(R.id.listTimeSlotEndDay);
        Spinner listTimeSlotEndHour = (Spinner) view.findViewById(R.id.listTimeSlotEndHour);
        Spinner listTimeSlotEndAT = (Spinner) view.findViewById(R.id.listTimeSlotHourEndAT);
        Spinner listTimeSlotEndTimeZone = (Spinner) view.findViewById(R.id.listTimeSlotHourEndTimeZone);

        TextView labelTimeSlotPreview = (TextView) view.findViewById(R.id.labelTimeSlotPreview);
        // Builds a text like "Ex :<start day> - <end day>  <start hour><start suffix> - <end
        // hour><end suffix>  <zone>". Groups are separated by two spaces, and each hour is joined
        // to its suffix with no space. If any spinner has no items, getSelectedItem returns null
        // and toString throws.
        labelTimeSlotPreview.setText("Ex :" + listTimeSlotStartDay.getSelectedItem().toString() + " - " + listTimeSlotEndDay.getSelectedItem().toString() + "  " + listTimeSlotStartHour.getSelectedItem().toString() + listTimeSlotStartAT.getSelectedItem().toString() + " - " + listTimeSlotEndHour.getSelectedItem().toString() + listTimeSlotEndAT.getSelectedItem().toString() + "  " + listTimeSlotEndTimeZone.getSelectedItem().toString());
    }

    /**
     * Registers the email with the server, then builds or updates a Contact from the reply and two
     * Firebase reads, and adds it to the page member list. The button, add icon and search field
     * are reset only on the paths that reach addPageMember or a failure toast.
     */
    private void addNewEmailContact(final String emailChatId, final Button btnAddEmailMemberToPage, final ImageView btnClearSearch, final ImageView btnAddPageMember) {
        try {
            JSONArray userList = new JSONArray();
            JSONObject userJsonObject = new JSONObject();
            userJsonObject.put("email", emailChatId);
            userJsonObject.put("thumb", "");

            userList.put(userJsonObject);

            // The server expects a JSON array in the "data" form field, here with a single entry:
            // [{"email":"<address>","thumb":""}].
            RequestBody formBody = new FormBody.Builder()
                    .add("data", userList.toString())
                    .build();

            String requestURL = "https://www.app.example/user/createEmailUser";
            Request request = new Request.Builder()
                    .url(requestURL)
                    .post(formBody)
                    .build();

            final OkHttpClient client = OKHttpSingleTon.getInstance(mContext).getOkHttpClient();

            // Callbacks run on an OkHttp worker thread, not the UI thread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d("@EmailChat", "ERROR:" + e.getMessage());

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, "Email account check failed!!!", Toast.LENGTH_SHORT).show();
                            btnAddEmailMemberToPage.setVisibility(View.VISIBLE);
                            btnAddEmailMemberToPage.setBackgroundResource(R.drawable.bg_btn2);
                        }
                    });
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Read data in the worker thread
                    if (response == null || !response.isSuccessful()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext, "Email account check failed!!!", Toast.LENGTH_SHORT).show();
                                btnAddEmailMemberToPage.setVisibility(View.VISIBLE);
                                btnAddEmailMemberToPage.setBackgroundResource(R.drawable.bg_btn2);
                            }
                        });
                        throw new IOException("Unexpected code " + response);
                    }

                    try {
                        // The body can be read only once; string() consumes and closes it.
                        String responseBody = response.body().string();
                        final JSONObject jsonObject = new JSONObject(responseBody);
                        Log.d("@EmailChat", "Reponse:" + jsonObject);
                        // If "status", "data", "key" or "type" is missing, or "data" is empty, a
                        // JSONException is thrown and only logged below. The buttons are then left
                        // as they are.
                        String statusCode = jsonObject.getString("status");
                        if (statusCode.equalsIgnoreCase("ok")) {
                            Log.d("@EmailChat", "Now you can continue!!!");
                            // Check contact is already exist or not
                            JSONArray returnDataArrayJSON = jsonObject.getJSONArray("data");
                            if (returnDataArrayJSON != null) {
                                JSONObject returnDataJSON = returnDataArrayJSON.getJSONObject(0);
                                if (returnDataJSON != null) {
                                    final String userRapoId = returnDataJSON.getString("key");
                                    // Only the exact value "E" sets hasEmailChat to 1 later on.
                                    final String userCategory = returnDataJSON.getString("type"); // E : email chat user
                                    Contact pageTeamContact = contactDAO.getContactByRuId(userRapoId);

                                    if (pageTeamContact != null) {
                                        Log.d("@EmailChat", "Contact already exist locally");
                                        Log.d("@EmailChat", pageTeamContact.getDispName() + "#" + pageTeamContact.getRapoUserId() + "#" + pageTeamContact.getColorCode() + "#" + pageTeamContact.getEmail() + "#" + pageTeamContact.getHasEmailChat() + "#" + pageTeamContact.getPersonalChannelFBID());
                                        // An existing contact keeps its stored email. The given
                                        // address is filled in only when none is set.
                                        if (pageTeamContact.getEmail() == null) {
                                            pageTeamContact.setEmail(emailChatId);
                                        }
                                    }

                                    // Contact need to create as new
                                    if (pageTeamContact == null) {
                                        pageTeamContact = new Contact();
                                        pageTeamContact.setType(4);
                                        pageTeamContact.setDispName(emailChatId.split("@")[0]);
                                        pageTeamContact.setRapoUserId(userRapoId);
                                        pageTeamContact.setEmail(emailChatId);
                                    }

                                    // Copied to a final variable so the anonymous listeners can
                                    // capture it; pageTeamContact is reassigned above.
                                    final Contact finalEmailContact = pageTeamContact;
                                    // Firebase delivers this listener on the main thread, so views
                                    // are changed directly from here on.
                                    rapoFirebaseRef.child("user_status/" + userRapoId).addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            // With no status record, the contact is added as it
                                            // stands.
                                            if (dataSnapshot == null || dataSnapshot.getValue() == null) {
                                                Log.d("@EmailChat", "User data not found!!!");
                                                addPageMemberStickyListAdapter.addPageMember(finalEmailContact);
                                                btnAddEmailMemberToPage.setClickable(true);
                                                btnAddEmailMemberToPage.setBackgroundResource(R.drawable.bg_btn2);
                                                btnAddPageMember.setVisibility(View.VISIBLE);
                                                // Runs the clear-search button's own click handler,
                                                // so that button's reset logic is reused.
                                                btnClearSearch.performClick();
                                                return;
                                            }

                                            // An object node comes back as a Map. A scalar value
                                            // at this path would make the cast throw, and this
                                            // callback is outside the try block above.
                                            Map userStatusMap = (HashMap) dataSnapshot.getValue();

                                            if (userStatusMap != null) {
                                                finalEmailContact.setRapoUserId(userRapoId);
                                                // Missing keys fall back: name to the email's local
                                                // part, thumbnail and color code to null.
                                                finalEmailContact.setDispName(userStatusMap.containsKey("name") ? userStatusMap.get("name").toString() : emailChatId.split("@")[0]);
                                                finalEmailContact.setThumbUrl(userStatusMap.containsKey("thumbnail") ? userStatusMap.get("thumbnail").toString() : null);
                                                finalEmailContact.setColorCode(userStatusMap.containsKey("color_code") ? userStatusMap.get("color_code").toString() : null);
                                                finalEmailContact.setEmail(emailChatId);
                                                finalEmailContact.setHasEmailChat(userCategory.equals("E") ? 1 : 0);
                                                // Marked with logout time 0 for the page member
                                                // list.
                                                finalEmailContact.setLogoutTime(0L);

                                                // Find the channel reference
                                                DatabaseReference contactChannelRef = rapoFirebaseRef.child("rapo_channels/" + userRapoId);
                                                // Reads only the user's channels whose child "type"
                                                // equals "p".
                                                contactChannelRef.orderByChild("type").equalTo("p").addListenerForSingleValueEvent(new ValueEventListener() {
                                                    @Override
                                                    public void onDataChange(DataSnapshot contactsSnapshot) {
                                                        // With no such channel, the contact is added without
                                                        // a personal channel id.
                                                        if (contactsSnapshot == null || contactsSnapshot.getValue() == null) {
                                                            Log.d("@EmailChat", "No Personal channel id not created for this contact!!!");
                                                            addPageMemberStickyListAdapter.addPageMember(finalEmailContact);
                                                            btnAddEmailMemberToPage.setClickable(true);
                                                            btnAddEmailMemberToPage.setBackgroundResource(R.drawable.bg_btn2);
                                                            btnAddPageMember.setVisibility(View.VISIBLE);
                                                            btnClearSearch.performClick();
                                                            return;
                                                        }


                                                        // Use the personal channel found for the contact
                                                        for (DataSnapshot snapshot : contactsSnapshot.getChildren()) {
                                                            String contactChannelId = snapshot.getKey();
                                                            Log.d("@EmailChat", "Contact Personal Channel id:" + contactChannelId + "#" + finalEmailContact.getDispName());
                                                            if (contactChannelId != null) {
                                                                finalEmailContact.setPersonalChannelFBID(contactChannelId);

                                                                // Add contact into page member list
                                                                addPageMemberStickyListAdapter.addPageMember(finalEmailContact);
                                                                btnAddEmailMemberToPage.setEnabled(true);
                                                                btnAddEmailMemberToPage.setBackgroundResource(R.drawable.bg_btn2);
                                                                btnAddPageMember.setVisibility(View.VISIBLE);
                                                                btnClearSearch.performClick();
                                                            }
                                                        }
                                                    }

                                                    // A cancelled read is ignored, so no member is added
                                                    // and the buttons stay as they were.
                                                    @Override
                                                    public void onCancelled(DatabaseError firebaseError) {
                                                    }
                                                });
                                            }
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError firebaseError) {
                                        }
                                    });
                                }
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("@EmailChat", "ERROR:" + e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells the server to make this team the page's default. The progress dialog is hidden on
     * transport failure, on an HTTP error and on status "ok". A reply with any other status, or
     * one that fails to parse, leaves the dialog showing.
     */
    public void makeItDefaultTeam(final PageTeam pageTeam) {
        RequestBody formBody = new FormBody.Builder()
                .add("chkey", this.channel.getFbId())
                .add("pagekey", this.channelPage.getFbID())
                .add("teamkey", pageTeam.getTeamFBID())
                .add("team_name", pageTeam.getTeamTitle())
                .build();
        Log.d("@TeamDebug", "Chid:" + this.channel.getFbId() + " Page ID:" + this.channelPage.getFbID() + " Team id:" + pageTeam.getTeamFBID());

        showProgressDialog("Making team as default...");
        String requestURL = "https://www.app.example/page/updateDefaulteam";
        Request request = new Request.Builder()
                .url(requestURL)
                .post(formBody)
                .build();

        final OkHttpClient client = OKHttpSingleTon.getInstance(mContext).getOkHttpClient();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("@TeamDebug", "Update failed!!!");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressDialog();
                        Toast.makeText(mContext, "Making team as default got failed!!!", Toast.LENGTH_SHORT).show();
                    }
                });
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Read data in the worker thread
                if (response != null && !response.isSuccessful()) {
                    Log.d("@TeamDebug", "Making team as default got failed!!!");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                            Toast.makeText(mContext, "Making team as default got failed!!!", Toast.LENGTH_SHORT).show();
                        }
                    });
                    throw new IOException("ERROR:" + response);
                }

                try {
                    String responseBody = response.body().string();
                    JSONObject jsonObject = new JSONObject(responseBody);
                    Log.d("@TeamDebug", String.valueOf(jsonObject));
                    String statusCode = jsonObject.getString("status");
                    if (statusCode.equalsIgnoreCase("ok")) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideProgressDialog();
                                Toast.makeText(mContext, "Making team as default successfully!!!", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /* Add Team Location*/
    public void addNewTeamLocation(TeamLocation teamLocation, final String type) {
        try {

            // Sends one location keyed by its ISO code, with the name and restriction type nested.
            // For example, code "FR", name "France" and type 1 give
            // {"FR":{"loc":"France","rt":1}}. The wildcard code "*" always sends rt 2, whatever
            // the stored type.
            JSONObject locationData = new JSONObject();
            JSONObject countryObj = new JSONObject();
            countryObj.put("loc", teamLocation.getLocation());
            countryObj.put("rt", teamLocation.getIsoCode().equals("*") ? 2 : teamLocation.getRestrictionType());
            locationData.put(teamLocation.getIsoCode(), countryObj);

            FormBody.Builder builder = new FormBody.Builder();

            builder.add("chkey", this.channel.getFbId());
            builder.add("pagekey", this.channelPage.getFbID());
            // type picks which id goes with the request: "team" sends teamkey and "member" sends
            // memberkey. Any other value sends neither, but "type" is still posted.
            if (type.equals("team"))
                builder.add("teamkey", teamLocation.getTeamFBID());
            else if (type.equals("member"))
                builder.add("memberkey", teamLocation.getMemberRapoId());

            builder.add("locations", locationData.toString());
            builder.add("type", type);

            RequestBody formBody = builder.build();
            // The log shows the team id even when type is "member".
            Log.d("@TeamDebug", "Chid:" + this.channel.getFbId() + " Page ID:" + this.channelPage.getFbID() + " Team id:" + teamLocation.getTeamFBID() + " Data:" + locationData.toString());

            showProgressDialog("Adding new location to team...");
            String requestURL = "https://www.app.example/page/updateCounties";
            Request request = new Request.Builder()
                    .url(requestURL)
                    .post(formBody)
                    .build();

            final OkHttpClient client = OKHttpSingleTon.getInstance(mContext).getOkHttpClient();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d("@TeamDebug", "Update failed!!!");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                            Toast.makeText(mContext, "Adding " + type + " location got failed!!!", Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Read data in the worker thread
                    if (response != null && !response.isSuccessful()) {
                        Log.d("@TeamDebug", "Adding team location got failed!!!");

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideProgressDialog();
                                Toast.makeText(mContext, "Adding "+type+" location got failed!!!", Toast.LENGTH_SHORT).show();
                            }
                        });
                        throw new IOException("ERROR:" + response);
                    }

                    try {
                        String responseBody = response.body().string();
                        JSONObject jsonObject = new JSONObject(responseBody);
                        Log.d("@TeamDebug", String.valueOf(jsonObject));
                        String statusCode = jsonObject.getString("status");
                        if (statusCode.equalsIgnoreCase("ok")) {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgressDialog();
                                    Toast.makeText(mContext, ""+type+" location added successfully!!!", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* Delete Team Location*/
    public void deleteTeamLocation(final TeamLocation teamLocation, final String type) {
        try {
            // Nothing is sent until the user confirms. AlertDialog needs mContext to be an
            // activity with an AppCompat theme.
            AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext);
            builder.setTitle("Delete "+type+" Location")
                    .setMessage("Are you sure, do you want to delete "+type+" location?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {

                                // The delete payload is flat, unlike the add payload: the code
                                // maps straight to the name, and "rt" sits beside it. For example
                                // {"FR":"France","rt":1}, and "*" again forces rt 2.
                                JSONObject locationData = new JSONObject();
                                locationData.put(teamLocation.getIsoCode(), teamLocation.getLocation());
                                locationData.put("rt", teamLocation.getIsoCode().equals("*") ? 2 : teamLocation.getRestrictionType());

                                FormBody.Builder builder = new FormBody.Builder();

                                // These run inside the click listener, so channel and channelPage
                                // are read when Yes is pressed, not when the dialog was built.
                                builder.add("chkey", channel.getFbId());
                                builder.add("pagekey", channelPage.getFbID());

                                if (type.equals("team"))
                                    builder.add("teamkey", teamLocation.getTeamFBID());
                                else if (type.equals("member"))
                                    builder.add("memberkey", teamLocation.getMemberRapoId());

                                builder.add("locations", locationData.toString());
                                builder.add("type", type);

                                RequestBody formBody = builder.build();
                                Log.d("@TeamDebug", "Chid:" + channel.getFbId() + " Page ID:" + channelPage.getFbID() + " Team id:" + teamLocation.getTeamFBID() + " Data:" + locationData.toString());

                                showProgressDialog("Adding new location to "+type+"...");
                                String requestURL = "https://www.app.example/page/deleteCounties";
                                Request request = new Request.Builder()
                                        .url(requestURL)
                                        .post(formBody)
                                        .build();

                                final OkHttpClient client = OKHttpSingleTon.getInstance(mContext).getOkHttpClient();

                                client.newCall(request).enqueue(new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        Log.d("@TeamDebug", "Delete got failed!!!");

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                hideProgressDialog();
                                                Toast.makeText(mContext, "Deleting " + type + " location got failed!!!", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                        e.printStackTrace();
                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        // Read data in the worker thread
                                        if (response != null && !response.isSuccessful()) {
                                            Log.d("@TeamDebug", "Deleting "+type+" location got failed!!!");

                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    hideProgressDialog();
                                                    Toast.makeText(mContext, "Deleting " + type + " location got failed!!!", Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                            throw new IOException("ERROR:" + response);
                                        }

                                        try {
                                            String responseBody = response.body().string();
                                            JSONObject jsonObject = new JSONObject(responseBody);
                                            Log.d("@TeamDebug", String.valueOf(jsonObject));
                                            String statusCode = jsonObject.getString("status");
                                            if (statusCode.equalsIgnoreCase("ok")) {

                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        hideProgressDialog();
                                                        Toast.makeText(mContext, "" + type + " location deleted successfully!!!", Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                            dialog.dismiss();
                        }
                    })
                    .show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Update Team Languages
    public void addNewTeamLanguage(TeamLanguage language, String adminType) {
        try {
            RequestBody requestBody;
            String urlMethod = "languages";
            JSONObject data = new JSONObject();
            JSONObject languageObject = new JSONObject();
            languageObject.put("lan", language.getLanguage());
            // The wildcard entry "*" always sends restriction type 2, whatever the model holds.
            // The same override is repeated in the "rt" form field below, so change both together
            // or the JSON and the form field will disagree.
            languageObject.put("rt", language.getIsoCode().equals("*") ? 2 : language.getRestrictionType());
            // The language map is keyed by ISO code and holds one entry per request. For example,
            // code "fr", language "French" and type 1 give {"fr":{"lan":"French","rt":1}}.
            data.put(language.getIsoCode(), languageObject);
            FormBody.Builder bodyBuilder = new FormBody.Builder()
                    .add("chkey", channel.getFbId())
                    .add("pagekey", channelPage.getFbID());
            // Here any adminType other than "team" sends "memberkey". The other methods in this
            // class send "memberkey" only for "member", and send neither key for other values.
            if (adminType.equals("team")) bodyBuilder.add("teamkey", language.getTeamFBID());
            else bodyBuilder.add("memberkey", language.getMemberRapoId());
            bodyBuilder.add(urlMethod, data.toString())
                    .add("rt", "" + (language.getIsoCode().equals("*") ? 2 : language.getRestrictionType()))
                    .add("type", adminType);
            requestBody = bodyBuilder.build();
            Log.d("@TeamDebug", "Chid:" + channel.getFbId() + " Page ID:" + channelPage.getFbID() + " Team id:"
                    + language.getTeamFBID() + " Data:" + data.toString());
            showProgressDialog("Deleting team location...");
            Request request = new Request.Builder()
                    .url("https://www.garronex.io/page/updateLanguages")
                    .post(requestBody)
                    .build();

            // OkHttp runs these callbacks on a background thread, so every toast and every
            // hideProgressDialog call is posted through runOnUiThread. The progress dialog is
            // already showing at this point, so each exit path below has to hide it.
            OKHttpSingleTon.getInstance(mContext).getOkHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(final Call call, IOException e) {
                    Log.d("@TeamDebug", "Update failed!!!");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                            Toast.makeText(mContext, "Adding team language got failed!!!", Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    // A non-2xx reply hides the dialog first, because nothing after the throw
                    // runs. The throw only ends this callback; it does not reach onFailure.
                    if (response != null && !response.isSuccessful()) {
                        Log.d("@TeamDebug", "Adding team language got failed!!!");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideProgressDialog();
                                Toast.makeText(mContext, "Adding team language got failed!!!", Toast.LENGTH_SHORT).show();
                            }
                        });
                        throw new IOException("ERROR:" + response);
                    }
                    try {
                        // The body can be read only once. If it is not JSON, or has no "status"
                        // key, the catch below prints the error and the dialog is not hidden.
                        JSONObject result = new JSONObject(response.body().string());
                        Log.d("@TeamDebug", String.valueOf(result));
                        // The status is compared ignoring case, so "OK" and "ok" both count as
                        // success. Any other status leaves the dialog showing, since there is no
                        // else branch here.
                        if (result.getString("status").equalsIgnoreCase("ok")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgressDialog();
                                    Toast.makeText(mContext, "Team language added successfully!!!", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            // This only catches setup errors before the call is enqueued, such as a null channel
            // or channelPage or a JSONException from put. These are only printed, with no toast.
            e.printStackTrace();
        }
    }

    /**
     * Nothing is sent until the user taps "Yes". The request is built inside the click handler, so
     * adminType and language are final for capture.
     */
    public void deleteTeamLanguage(final TeamLanguage language, final String adminType) {
        try {
            new AlertDialog.Builder(mContext)
                    .setTitle("Delete " + adminType + " Language")
                    .setMessage("Are you sure, do you want to delete " + adminType + " language?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                RequestBody requestBody;
                                String urlMethod = "languages";
                                JSONObject data = new JSONObject();
                                JSONObject languageObject = new JSONObject();
                                languageObject.put("lan", language.getLanguage());
                                // Same wildcard rule as when adding: "*" always sends restriction
                                // type 2, here and in the "rt" field below.
                                languageObject.put("rt", language.getIsoCode().equals("*") ? 2 : language.getRestrictionType());
                                data.put(language.getIsoCode(), languageObject);
                                FormBody.Builder bodyBuilder = new FormBody.Builder()
                                        .add("chkey", channel.getFbId())
                                        .add("pagekey", channelPage.getFbID());
                                // An adminType that is neither "team" nor "member" sends no team
                                // or member key, but "type" is still sent with that value.
                                if (adminType.equals("team")) bodyBuilder.add("teamkey", language.getTeamFBID());
                                else if (adminType.equals("member"))
                                    bodyBuilder.add("memberkey", language.getMemberRapoId());
                                bodyBuilder.add(urlMethod, data.toString())
                                        .add("rt", "" + (language.getIsoCode().equals("*") ? 2 : language.getRestrictionType()))
                                        .add("type", adminType);
                                requestBody = bodyBuilder.build();
                                Log.d("@TeamDebug", "Chid:" + channel.getFbId() + " Page ID:" + channelPage.getFbID() + " Team id:"
                                        + language.getTeamFBID() + " Data:" + data.toString());
                                showProgressDialog("Deleting " + adminType + " language...");
                                Request request = new Request.Builder()
                                        .url("https://www.garronex.io/page/deleteLanguages")
                                        .post(requestBody)
                                        .build();

                                OKHttpSingleTon.getInstance(mContext).getOkHttpClient().newCall(request).enqueue(new Callback() {
                                    @Override
                                    public void onFailure(final Call call, IOException e) {
                                        Log.d("@TeamDebug", "Delete got failed!!!");
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                hideProgressDialog();
                                                Toast.makeText(mContext, "Deleting " + adminType + " language got failed!!!", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                        e.printStackTrace();
                                    }

                                    @Override
                                    public void onResponse(Call call, final Response response) throws IOException {
                                        // The dialog is hidden before the throw, because the rest
                                        // of this callback does not run after it.
                                        if (response != null && !response.isSuccessful()) {
                                            Log.d("@TeamDebug", "Deleting " + adminType + " language got failed!!!");
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    hideProgressDialog();
                                                    Toast.makeText(mContext, "Deleting " + adminType + " language got failed!!!", Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                            throw new IOException("ERROR:" + response);
                                        }
                                        try {
                                            JSONObject result = new JSONObject(response.body().string());
                                            Log.d("@TeamDebug", String.valueOf(result));
                                            // Only an "ok" status hides the dialog and shows the
                                            // success toast. It is prefixed with adminType, for
                                            // example "member language deleted successfully!!!".
                                            if (result.getString("status").equalsIgnoreCase("ok")) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        hideProgressDialog();
                                                        Toast.makeText(mContext, adminType + " language deleted successfully!!!", Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Choosing "No" only closes the dialog; no request is made.
                            dialog.dismiss();
                        }
                    })
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Web pages are sent as the plain "ws" form field, not as JSON. A url of "*" always sends
     * restriction type 2.
     */
    public void addTeamWebPage(final TeamAccessWebPage teamWebPage, String adminType) {
        try {
            RequestBody requestBody;
            FormBody.Builder bodyBuilder = new FormBody.Builder()
                    .add("chkey", channel.getFbId())
                    .add("pagekey", channelPage.getFbID());
            // Only "team" and "member" add a key. Any other adminType sends neither key.
            if (adminType.equals("team")) bodyBuilder.add("teamkey", teamWebPage.getTeamFBID());
            else if (adminType.equals("member"))
                bodyBuilder.add("memberkey", teamWebPage.getMemberRapoID());
            // The "rt" override is based on the url, so a page stored with type 0 and url "*" is
            // still sent as "rt=2".
            bodyBuilder.add("ws", teamWebPage.getUrl())
                    .add("rt", "" + (teamWebPage.getUrl().equals("*") ? 2 : teamWebPage.getRestrictionType()))
                    .add("type", adminType);
            requestBody = bodyBuilder.build();
            // This log shows the model's own restriction type, which can differ from the "rt" sent
            // when the url is "*".
            Log.d("@TeamDebug", "Chid:" + channel.getFbId() + " Page ID:" + channelPage.getFbID() + " Team id:"
                    + teamWebPage.getTeamFBID() + " Data:" + teamWebPage.getUrl() + "#" + teamWebPage.getRestrictionType());
            showProgressDialog("Adding new web page...");
            Request request = new Request.Builder()
                    .url("https://www.garronex.io/page/addWebpage")
                    .post(requestBody)
                    .build();

            OKHttpSingleTon.getInstance(mContext).getOkHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(final Call call, IOException e) {
                    Log.d("@TeamDebug", "Update failed!!!");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                            Toast.makeText(mContext, "Adding team webpage got failed!!!", Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    if (response != null && !response.isSuccessful()) {
                        Log.d("@TeamDebug", "Adding team webpage got failed!!!");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideProgressDialog();
                                Toast.makeText(mContext, "Adding team webpage got failed!!!", Toast.LENGTH_SHORT).show();
                            }
                        });
                        throw new IOException("ERROR:" + response);
                    }
                    try {
                        JSONObject result = new JSONObject(response.body().string());
                        Log.d("@TeamDebug", String.valueOf(result));
                        if (result.getString("status").equalsIgnoreCase("ok")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgressDialog();
                                    Toast.makeText(mContext, "Team webpage added successfully!!!", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends nothing until the user confirms. The dialog title and message mention teams even when
     * adminType is "member".
     */
    public void deleteTeamWebPage(final TeamAccessWebPage teamWebPage, final String adminType) {
        try {
            new AlertDialog.Builder(mContext)
                    .setTitle("Delete Team WebPage")
                    .setMessage("Are you sure, do you want to delete Team WebPage?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                RequestBody requestBody;
                                FormBody.Builder bodyBuilder = new FormBody.Builder()
                                        .add("chkey", channel.getFbId())
                                        .add("pagekey", channelPage.getFbID());
                                if (adminType.equals("team"))
                                    bodyBuilder.add("teamkey", teamWebPage.getTeamFBID());
                                else if (adminType.equals("member"))
                                    bodyBuilder.add("memberkey", teamWebPage.getMemberRapoID());
                                bodyBuilder.add("ws", teamWebPage.getUrl())
                                        .add("rt", "" + (teamWebPage.getUrl().equals("*") ? 2 : teamWebPage.getRestrictionType()))
                                        .add("type", adminType);
                                requestBody = bodyBuilder.build();
                                Log.d("@TeamDebug", "Chid:" + channel.getFbId() + " Page ID:" + channelPage.getFbID() + " Team id:"
                                        + teamWebPage.getTeamFBID() + " Data:" + teamWebPage.getUrl() + "##" + adminType);
                                showProgressDialog("Deleting team webpage...");
                                Request request = new Request.Builder()
                                        .url("https://www.garronex.io/page/deleteWebpage")
                                        .post(requestBody)
                                        .build();

                                OKHttpSingleTon.getInstance(mContext).getOkHttpClient().newCall(request).enqueue(new Callback() {
                                    @Override
                                    public void onFailure(final Call call, IOException e) {
                                        Log.d("@TeamDebug", "Delete got failed!!!");
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                hideProgressDialog();
                                                Toast.makeText(mContext, "Deleting team webpage got failed!!!", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                        e.printStackTrace();
                                    }

                                    @Override
                                    public void onResponse(Call call, final Response response) throws IOException {
                                        // The dialog is hidden before throwing, since the rest of
                                        // the callback is skipped.
                                        if (response != null && !response.isSuccessful()) {
                                            Log.d("@TeamDebug", "Deleting team webpage got failed!!!");
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    hideProgressDialog();
                                                    Toast.makeText(mContext, "Deleting team webpage got failed!!!", Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                            throw new IOException("ERROR:" + response);
                                        }
                                        try {
                                            JSONObject result = new JSONObject(response.body().string());
                                            Log.d("@TeamDebug", String.valueOf(result));
                                            // Unlike the other handlers, a status other than "ok"
                                            // hides the dialog here and shows the failure toast.
                                            if (result.getString("status").equalsIgnoreCase("ok")) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        hideProgressDialog();
                                                        Toast.makeText(mContext, "Team webpage deleted successfully!!!", Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            } else {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        hideProgressDialog();
                                                        Toast.makeText(mContext, "Deleting team webpage got failed!!!", Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * A time slot is sent as one JSON object in the "timeslot" field. It has no "*" override and
     * no separate "rt" form field; rt goes only inside the JSON.
     */
    public void addNewTeamTimeSlot(TeamTimeSlot timeSlot, String adminType) {
        try {
            RequestBody requestBody;
            String urlMethod = "timeslot";
            JSONObject data = new JSONObject();
            // The keys are: f* is the start day, hour and its "at" value; t* is the end day, hour
            // and its "at" value; then the zone name and its offset. The server reads these exact
            // names.
            data.put("fday", timeSlot.getDayFrom());
            data.put("fhour", timeSlot.getStartHour());
            data.put("fhour_at", timeSlot.getStartAT());
            data.put("tday", timeSlot.getDayTo());
            data.put("thour", timeSlot.getEndHour());
            data.put("thour_at", timeSlot.getEndAT());
            data.put("time_zone", timeSlot.getTimeZone());
            data.put("offset", timeSlot.getTimeZoneOffset());
            data.put("rt", timeSlot.getRestrictionType());

            FormBody.Builder bodyBuilder = new FormBody.Builder()
                    .add("chkey", channel.getFbId())
                    .add("pagekey", channelPage.getFbID());
            // Only "team" and "member" add a key. Any other adminType still sends "type" and the
            // slot.
            if (adminType.equals("team")) bodyBuilder.add("teamkey", timeSlot.getTeamFBID());
            else if (adminType.equals("member"))
                bodyBuilder.add("memberkey", timeSlot.getMemberRapoId());
            // Both "type" and the JSON slot travel as form fields in this order.
            bodyBuilder.add("type", adminType).add(urlMethod, data.toString());
            requestBody = bodyBuilder.build();
            Log.d("@TeamDebug", "Chid:" + channel.getFbId() + " Page ID:" + channelPage.getFbID() + " Team id:"
                    + timeSlot.getTeamFBID() + " Data:" + data.toString());
            showProgressDialog("Adding new timeslot...");
            Request request = new Request.Builder()
                    .url("https://www.garronex.io/page/addtimeslot")
                    .post(requestBody)
                    .build();

            OKHttpSingleTon.getInstance(mContext).getOkHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(final Call call, IOException e) {
                    Log.d("@TeamDebug", "Update failed!!!");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                            Toast.makeText(mContext, "Adding team time slot got failed!!!", Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    // The dialog is hidden before the throw, because nothing after it runs.
                    if (response != null && !response.isSuccessful()) {
                        Log.d("@TeamDebug", "Adding team time slot got failed!!!");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideProgressDialog();
                                Toast.makeText(mContext, "Adding team time slot got failed!!!", Toast.LENGTH_SHORT).show();
                            }
                        });
                        throw new IOException("ERROR:" + response);
                    }
                    try {
                        JSONObject result = new JSONObject(response.body().string());
                        Log.d("@TeamDebug", String.valueOf(result));
                        // Only an "ok" status hides the dialog. A parse error or any other status
                        // is printed below and the dialog is left as it is.
                        if (result.getString("status").equalsIgnoreCase("ok")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgressDialog();
                                    Toast.makeText(mContext, "Team time slot added successfully!!!", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for confirmation, then posts a delete for one time slot. The type must be "team" or
     * "member": it picks which key is sent and is also sent as-is in "type".
     */
    public void deleteTeamTimeSlot(TeamTimeSlot teamTimeSlot, String type) {
        try {
            new AlertDialog.Builder(mContext)
                    .setTitle("Delete " + type + " TimeSlot")
                    .setMessage("Are you sure, do you want to delete " + type + " TimeSlot?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // The slot is sent as one JSON string under "timeslot". The server
                                // matches the slot by these field values, so every field read from
                                // the slot is included.
                                JSONObject timeSlotData = new JSONObject();
                                timeSlotData.put("fday", teamTimeSlot.getDayFrom());
                                timeSlotData.put("fhour", teamTimeSlot.getStartHour());
                                timeSlotData.put("fhour_at", teamTimeSlot.getStartAT());
                                timeSlotData.put("tday", teamTimeSlot.getDayTo());
                                timeSlotData.put("thour", teamTimeSlot.getEndHour());
                                timeSlotData.put("thour_at", teamTimeSlot.getEndAT());
                                timeSlotData.put("time_zone", teamTimeSlot.getTimeZone());
                                timeSlotData.put("rt", teamTimeSlot.getRestrictionType());
                                FormBody.Builder formBuilder = new FormBody.Builder();
                                formBuilder.add("chkey", channel.getFbId());
                                formBuilder.add("pagekey", channelPage.getFbID());
                                // Any other type sends neither teamkey nor memberkey, and only the
                                // channel, page and slot reach the server.
                                if (type.equals("team")) {
                                    formBuilder.add("teamkey", teamTimeSlot.getTeamFBID());
                                } else if (type.equals("member")) {
                                    formBuilder.add("memberkey", teamTimeSlot.getMemberRapoId());
                                }
                                formBuilder.add("timeslot", timeSlotData.toString());
                                formBuilder.add("type", type);
                                FormBody formBody = formBuilder.build();
                                Log.d("@TeamDebug", "Chid:" + channel.getFbId() + " Page ID:" + channelPage.getFbID()
                                        + " Team id:" + teamTimeSlot.getTeamFBID() + " Data:" + timeSlotData.toString());
                                showProgressDialog("Deleting " + type + " time slot...");
                                Request request = new Request.Builder()
                                        .url("https://www.app.example/page/deletetimeslot").post(formBody).build();
                                // OkHttp runs these callbacks on a background thread, so dialog
                                // and toast work is posted with runOnUiThread.
                                OKHttpSingleTon.getInstance(mContext).getOkHttpClient().newCall(request).enqueue(new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        Log.d("@TeamDebug", "Delete got failed!!!");
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                hideProgressDialog();
                                                Toast.makeText(mContext, "Deleting " + type + " time slot got failed!!!", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                        e.printStackTrace();
                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        // A null response falls through to the else branch. Only a
                                        // non-2xx reply takes this path.
                                        if (response != null && !response.isSuccessful()) {
                                            Log.d("@TeamDebug", "Deleting " + type + " time slot got failed!!!");
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    hideProgressDialog();
                                                    Toast.makeText(mContext, "Deleting " + type + " time slot got failed!!!", Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                            // The failure toast is queued before the throw, so the
                                            // user still sees it after this callback ends with the
                                            // exception.
                                            throw new IOException("ERROR:" + response);
                                        } else {
                                            try {
                                                JSONObject jsonObject = new JSONObject(response.body().string());
                                                Log.d("@TeamDebug", String.valueOf(jsonObject));
                                                // Only status "ok" (any case) clears the progress
                                                // dialog. Any other status, or a body that does not
                                                // parse, leaves it as it was.
                                                if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            hideProgressDialog();
                                                            Toast.makeText(mContext, type + " time slot deleted successfully!!!", Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                                }
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends which services the member has enabled. Only services whose status is 1 are included.
     * For example, chat and page enabled gives two entries with types 1 and 3, and none enabled
     * sends "[]".
     */
    public void updatePageService(TeamMember teamMember) {
        try {
            JSONArray serviceData = new JSONArray();
            if (teamMember.getChatStatus() == 1) {
                JSONObject jsonObject = new JSONObject();
                // Type code 1 is chat, built from the chat role and chat mute status.
                jsonObject.put("type", 1);
                jsonObject.put("role", teamMember.getChatRole());
                jsonObject.put("mute", teamMember.getChatMuteStatus());
                serviceData.put(jsonObject);
            }

            if (teamMember.getCallStatus() == 1) {
                JSONObject jsonObject = new JSONObject();
                // Type code 2 is call, built from the call role and call mute status.
                jsonObject.put("type", 2);
                jsonObject.put("role", teamMember.getCallRole());
                jsonObject.put("mute", teamMember.getCallMuteStatus());
                serviceData.put(jsonObject);
            }

            if (teamMember.getPageStatus() == 1) {
                JSONObject jsonObject = new JSONObject();
                // Type code 3 is page. Its mute value comes from getClogMuteStatus, not a
                // page-named getter.
                jsonObject.put("type", 3);
                jsonObject.put("role", teamMember.getPageRole());
                jsonObject.put("mute", teamMember.getClogMuteStatus());
                serviceData.put(jsonObject);
            }

            final Map<String, Object> data = new HashMap<>();
            data.put("chkey", channel.getFbId());
            data.put("pagekey", channelPage.getFbID());
            data.put("memberkey", teamMember.getRapoId());
            // mdata is sent as a JSON string, not a nested map.
            data.put("mdata", serviceData.toString());
            Log.d("@MemberDebug", String.valueOf(data));
            // Firebase Task listeners added without an executor run on the main thread, so the
            // toasts here need no runOnUiThread.
            mFunctions.getHttpsCallable("updateMemberService").call(data).addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                @Override
                public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                    try {
                        if (task.isSuccessful()) {
                            // The cast assumes the function returns a map. Any other shape throws
                            // here and is reported by the catch below.
                            Map<String, Object> taskData = (HashMap<String, Object>) task.getResult().getData();
                            Log.d("@MemberDebug", String.valueOf(taskData));
                            if (taskData != null && taskData.get("status").toString().equalsIgnoreCase("ok")) {
                                hideProgressDialog();
                                Toast.makeText(mContext, "Member service updated successfully!!!", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            hideProgressDialog();
                            Toast.makeText(mContext, "Error:" + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        hideProgressDialog();
                        e.printStackTrace();
                        Toast.makeText(mContext, "Error :" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });

        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    /**
     * Sends the member's new role. The member id goes under "mkey" here, while updatePageService
     * sends it under "memberkey".
     */
    public void updatePageRole(TeamMember teamMember) {
        try {
            final Map<String, Object> data = new HashMap<>();
            data.put("chkey", channel.getFbId());
            data.put("pagekey", channelPage.getFbID());
            data.put("mkey", teamMember.getRapoId());
            // The role is boxed to an Integer so the callable receives it as a number.
            data.put("role", new Integer(teamMember.getRole()));
            Log.d("@MemberDebug", "#" + data);
            showProgressDialog("Updating member role...");
            mFunctions.getHttpsCallable("updatePageMemberRole").call(data).addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                @Override
                public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                    try {
                        if (task.isSuccessful()) {
                            Map<String, Object> taskData = (HashMap<String, Object>) task.getResult().getData();
                            Log.d("@MemberDebug", String.valueOf(taskData));
                            // A reply without "status" makes toString throw. The catch below then
                            // hides the dialog and shows the error.
                            if (taskData != null && taskData.get("status").toString().equalsIgnoreCase("ok")) {
                                hideProgressDialog();
                                Toast.makeText(mContext, "Member role updated successfully!!!", Toast.LENGTH_SHORT).show();
                            } else {
                                hideProgressDialog();
                                Toast.makeText(mContext, "Member role updated failed!!!", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            hideProgressDialog();
                            Toast.makeText(mContext, "Error:" + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        hideProgressDialog();
                        Toast.makeText(mContext, "Error :" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts an updated member into the page member list at the position of its older copy, or
     * appends it if no copy exists. Lookup uses TeamMember.equals.
     */
    private void updatePageMemberCapabilities(TeamMember updatedMember, String updateFor) {
        // Carry over the checked/expanded UI state of the existing entry before replacing it
        if (updatedMember != null && channelPage.getPageMemberList().contains(updatedMember)) {
            TeamMember member = channelPage.getPageMemberList().get(channelPage.getPageMemberList().indexOf(updatedMember));
            if (member != null) {
                // Expand and check flags are only carried forward when the old copy has them at 1.
                // A 0 on the old copy never clears a 1 already set on the new one.
                if (member.getIsChecked() == 1) {
                    updatedMember.setIsChecked(1);
                }
                if (member.getIsConditionsExpand() == 1) {
                    updatedMember.setIsConditionsExpand(1);
                }

                // Only the section named by updateFor keeps its expanded state. Other section
                // flags come from the new object as it is.
                if (updateFor != null) {
                    if (updateFor.equals("locations")) {
                        if (member.getIsLocationsExpand() == 1) {
                            updatedMember.setIsLocationsExpand(1);
                        }
                    }

                    if (updateFor.equals("webpages")) {
                        if (member.getIsAccessWebPageExpand() == 1) {
                            updatedMember.setIsAccessWebPageExpand(1);
                        }
                    }

                    if (updateFor.equals("timeslots")) {
                        if (member.getIsTimeSlotExpand() == 1) {
                            updatedMember.setIsTimeSlotExpand(1);
                        }
                    }

                    if (updateFor.equals("languages")) {
                        if (member.getIsLanguageExpand() == 1) {
                            updatedMember.setIsLanguageExpand(1);
                        }
                    }
                }
            }
        }

        if (updatedMember != null && channelPage.getPageMemberList().contains(updatedMember)) {
            // Removing and then inserting at the saved index keeps the member's place in the list,
            // so the adapter order does not jump.
            int index = channelPage.getPageMemberList().indexOf(updatedMember);
            channelPage.getPageMemberList().remove(updatedMember);
            channelPage.getPageMemberList().add(index, updatedMember);
            Log.d("@PageTeamDebug", "Updated");
        } else {
            channelPage.getPageMemberList().add(updatedMember);
            Log.d("@PageTeamDebug", "Added");
        }
        updateMemberCapabilities(updatedMember);
        if (pageMemberListAdapter != null) {
            pageMemberListAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Fetches online status for the page's members and writes it onto both the page member list
     * and every team's member list.
     */
    private void getPageMemberOnlineStatus() {
        try {
            FormBody formBody = new FormBody.Builder()
                    .add("chkey", channel.getFbId())
                    .add("pagekey", channelPage.getFbID()).build();
            Log.d("@MemberDebug", "Chid:" + channel.getFbId() + " Page ID:" + channelPage.getFbID());
            Request request = new Request.Builder()
                    .url("https://www.app.example/page/getMemberStatus").post(formBody).build();
            OKHttpSingleTon.getInstance(mContext).getOkHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d("@MemberDebug", "Update member role got failed!!!");
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response != null && !response.isSuccessful()) {
                        Log.d("@MemberDebug", "Update member role got failed!!!");
                        throw new IOException("ERROR:" + response);
                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject(response.body().string());
                            Log.d("@MemberDebug", String.valueOf(jsonObject));
                            if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
                                // "data" maps each member id to an int status, for example {"abc":
                                // 1} sets status 1 on member "abc".
                                JSONObject memberJsonObject = jsonObject.getJSONObject("data");
                                // names() is null for an empty data object. The loop then throws,
                                // the catch swallows it, and no status changes.
                                JSONArray jsonArray = memberJsonObject.names();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    String rapoId = jsonArray.getString(i);
                                    int status = memberJsonObject.getInt(rapoId);
                                    // A TeamMember holding only the id is used as a lookup key.
                                    // Matching therefore depends on equals comparing the id.
                                    TeamMember teamMember = new TeamMember();
                                    teamMember.setRapoId(rapoId);
                                    if (channelPage.getPageMemberList().contains(teamMember)) {
                                        channelPage.getPageMemberList()
                                                .get(channelPage.getPageMemberList().indexOf(teamMember)).setOnlineStatus(status);
                                    }

                                    // A member can belong to the page and to several teams, so
                                    // every copy found is updated.
                                    for (PageTeam pageTeam : channelPage.getPageTeamList()) {
                                        if (pageTeam.getTeamMemberList().contains(teamMember)) {
                                            pageTeam.getTeamMemberList()
                                                    .get(pageTeam.getTeamMemberList().indexOf(teamMember)).setOnlineStatus(status);
                                            Log.d("@ServiceDebug", "Member status updated!!!");
                                        }
                                    }
                                }
                                if (pageMemberListAdapter != null) {
                                    pageMemberListAdapter.notifyDataSetChanged();
                                }
                                if (pageTeamListAdapter != null) {
                                    pageTeamListAdapter.notifyDataSetChanged();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing once hideProgressDialog has cleared mProgressDialog, until the field is set
     * again.
     */
    private void showProgressDialog(String message) {
        try {
            if (mProgressDialog != null) {
                mProgressDialog.setMessage(message);
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideProgressDialog() {
        try {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                // The dialog is hidden, not dismissed, and then the reference is dropped. A later
                // show needs a new dialog to be assigned.
                mProgressDialog.hide();
                mProgressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancel passes a null listener, so it just closes the dialog.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }
}
