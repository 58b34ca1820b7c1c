package io.garronex;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import io.garronex.adapter.AddPageMemberStickyListAdapter;
import io.garronex.adapter.PageCustomLoginDomainsListAdapter;
import io.garronex.adapter.PageCustomSharingUserListAdapter;
import io.garronex.adapter.PageGroupAddMemberStickyListAdapter;
import io.garronex.adapter.PageLocationListAdapter;
import io.garronex.adapter.PageMemberListAdapter;
import io.garronex.adapter.PageTeamListAdapter;
import io.garronex.adapter.TeamConditionsAdapter;
import io.garronex.api.FirebaseHelper;
import io.garronex.custom.FoldedPageView;
import io.garronex.dao.ChannelDAO;
import io.garronex.dao.ContactDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.dao.UserAccountDAO;
import io.garronex.model.Channel;
import io.garronex.model.ChannelPage;
import io.garronex.model.Domain;
import io.garronex.model.TeamAccessWebPage;
import io.garronex.model.TeamLanguage;
import io.garronex.model.TeamLocation;
import io.garronex.model.TimeZone;
import io.garronex.model.UserAccount;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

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
    private RelativeLayout panelCustomLoginDomains, panelLinkSharingAnyOne, panelLinkSharingCustomSharing,
            panelLinkSharingLocations, panelLinkSharingPublic, panelPageAccessPrivate;
    private SwitchCompat switchChannelPageLive, switchPageChatStatus, switchPageCallStatus, switchPageClogStatus, switchPageWidgetStatus, switchPageEngageStatus;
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
    private TextView txtPageAccessPrivateUrl,txtLinkSharingAnyOneNameUrl, txtLinkSharingAnyOneUrl, txtLinkSharingPrivateNameUrl,txtLinkSharingPublicUniqueUrl,txtLinkSharingPublicUrl, txtMemberTimeSlotHourEndTimeZone, txtTeamTimeSlotHourEndTimeZone;
    private Spinner listChannelPageDomains, listChannelPageUniqueIDDomains, listPageAccessPrivateDomains, listLinkSharingAnyOneNameDomains, listLinkSharingAnyOneDomains,listPageSettingExpirationForQueue ,listPageSettingExpirationForActive ,listPageSettingExpirationForClosed ,listPageSettingExpirationForInActive ;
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
    /**
     * The field has the same simple name as its type. Inside this class, a qualified name such as
     * PageLocationListAdapter.member resolves through this field, because Java lets a variable
     * obscure a type of the same name. Reach the class itself only by its fully qualified name.
     */
    private PageLocationListAdapter PageLocationListAdapter;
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
    private Channel channel;
    private ChannelPage channelPage;
    private String channelPageFBId;
    //check channelPage unique available or not
    private Timer channelPageUniqueTimer;
    private Timer txtChannelPageTitleTimer;
    private Timer txtChannelPageDescTimer;

    //status check
    private boolean isChkPageUniqueNameTouched = false;
    private boolean isChkPageUniqueIDTouched = false;
    private boolean isChkPageUniqueNameEmailTouched = false;
    private boolean isChkPageUniqueIDEmailTouched = false;
    private boolean isChkPageQRCodeTouched = false;
    private boolean isTxtChannelPageTitleTouched;
    private boolean isTxtChannelPageDescTouched;

    //status check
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
    private boolean listPageSettingExpirationForActiveTouched = false;
    private boolean listPageSettingExpirationForClosedTouched = false;
    private boolean listPageSettingExpirationForInActiveTouched = false;
    private List<Domain> channelURLDomainList;

    //DropDowns adapters
    private ArrayAdapter<Domain> listLinkSharingPublicDomainsAdapter;
    private ArrayAdapter<Domain> channelPageUniqueIDDomainAdapter;
    private ArrayAdapter<Domain> listLinkSharingAnyOneDomainsAdapter;
    private ArrayAdapter<Domain> channelPageUniqueNameDomainAdapter;
    private ArrayAdapter<Domain> listPageAccessPrivateAdapter;
    private ArrayAdapter<Domain> listLinkSharingAnyOnePageNameDomainsAdapter;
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
    private String[] restrictionTypes = {"Select Condition Type", "Locations","Access Web Pages","Time Slots", "Languages"};
    private ArrayAdapter<String> restrictionsAdapter;
    /**
     * Same layout as restrictionTypes: position 0 is the prompt, 1 is Include and 2 is Exclude.
     */
    private String[] restrictions = {"Select Restriction", "Include", "Exclude"};

    //List adapter, arrays
    private Locale[] locales = Locale.getAvailableLocales();
    /**
     * These collections are created empty with the object, so they are never null before first
     * use; only their contents need filling.
     */
    private List<TeamLocation> countries = new ArrayList<TeamLocation>();
    private List<TeamLanguage> languages = new ArrayList<TeamLanguage>();
    private List<TeamAccessWebPage> webPages = new ArrayList<TeamAccessWebPage>();
    private List<String> days = new ArrayList<String>();
    private List<String> hours = new ArrayList<String>();
    private List<String> hoursAt = new ArrayList<String>();
    private List<String> timeZone = new ArrayList<String>();
    private List<TimeZone> timeZones = new ArrayList<>();
    private String emailPattern = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    /**
     * The simple name TimeZone here means io.garronex.model.TimeZone, the imported model class, and so
     * does timeZones above. java.util.TimeZone must be written fully qualified in this file.
     */
    private TimeZone defaultTimeZone = new TimeZone();
    private Dialog timeZoneDialog;

    //Firebase
    private DatabaseReference rapoFirebaseRef;
    private FirebaseFunctions mFunctions;
    private FirebaseHelper firebaseHelper;

    //chatWidget Feature
    private int[] delayArray;
    private int[] iconDelayArray;
}
