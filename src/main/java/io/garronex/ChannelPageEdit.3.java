package io.garronex;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.functions.FirebaseFunctions;
import io.garronex.api.FirebaseHelper;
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
import io.garronex.util.SessionManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Edit screen for one channel page: loads lookup lists, prepends "any" choices, then loads the
 * page named in the launching intent.
 */
public class ChannelPageEdit extends BaseAppCompatActivity {

    public Context mContext;
    private Toolbar channelPageToolbar;
    private ImageView btnNavHome;
    private ImageView imgGoBack;
    private TextView labelCallChannelTitle;
    private TextView labelCallPageTitle;
    private LinearLayout panelNavBar;
    private int[] iconDelayArray;
    private int[] delayArray;
    private List<TeamLocation> countries = new ArrayList<>();
    private List<TeamLanguage> languages = new ArrayList<>();
    private List<TeamAccessWebPage> webPages = new ArrayList<>();
    private List<String> days = new ArrayList<>();
    private List<String> hours = new ArrayList<>();
    private List<String> hoursAt = new ArrayList<>();
    private List<String> timeZone = new ArrayList<>();
    private List<TimeZone> timeZones = new ArrayList<>();
    private TimeZone defaultTimeZone = new TimeZone();
    private SharedPreferences mSession;
    private String loggedInUserId;
    private UserAccount myAccount;
    private String channelPageFBId;
    private DatabaseReference rapoFirebaseRef;
    private FirebaseFunctions mFunctions;
    private FirebaseHelper firebaseHelper;
    private boolean isPageUniqueTestDone = false;
    private ProgressDialog mProgressDialog;
    private List<Domain> channelURLDomainList;
    private List<String> queueExpirationList;
    private List<String> otherExpirationList;
    private UserAccountDAO userAccountDAO;
    private Channel channel;
    private ChannelPage channelPage;
    private RapoDBHelper dbHelper;
    private ChannelDAO channelDAO;
    private ContactDAO contactDAO;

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

}
