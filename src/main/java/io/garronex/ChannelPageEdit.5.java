package io.garronex;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import io.garronex.adapter.PageMemberListAdapter;
import io.garronex.adapter.PageTeamListAdapter;
import io.garronex.custom.FoldedPageView;
import io.garronex.dao.ChannelDAO;
import io.garronex.dao.ContactDAO;
import io.garronex.model.Channel;
import io.garronex.model.ChannelPage;
import io.garronex.model.Contact;
import io.garronex.model.Domain;
import io.garronex.model.TeamAccessWebPage;
import io.garronex.model.TeamLanguage;
import io.garronex.model.TeamLocation;
import io.garronex.model.TeamMember;
import io.garronex.model.TimeZone;
import io.garronex.model.UserAccount;
import io.garronex.util.AsyncTaskManager;
import io.garronex.util.Helper;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity for editing a channel page. loadPageData either fills every panel from an existing page
 * or switches the screen into create mode for a new one.
 */
public class ChannelPageEdit extends BaseAppCompatActivity {

    private ChannelDAO channelDAO;

    private ContactDAO contactDAO;

    private String loggedInUserId;

    /**
     * Stored icon delays are turned into spinner positions by looking them up in this array.
     */
    private int[] iconDelayArray;

    /**
     * Shared by the engage delay and engage popup delay spinners; stored delays are looked up here
     * to find the spinner position.
     */
    private int[] delayArray;

    private UserAccount myAccount;

    private TextView txtChannelPageUrlUniqueName;

    private TextView txtChannelPageUrlUniqueID;

    private TextView txtChannelPageEmailName;

    private TextView txtChannelPageUniqueIDEmailName;

    private TextView labelNoTeams;

    private TextView txtPageChatStatus;

    private TextView txtPageStatus;

    private TextView txtPageChatServiceStatus;

    private TextView txtCallServiceStatus;

    private TextView txtClogServiceStatus;

    private RecyclerView listPageTeams;

    private RecyclerView listPageMembers;

    private PageTeamListAdapter pageTeamListAdapter;

    private PageMemberListAdapter pageMemberListAdapter;

    private Channel channel;

    /**
     * A null page or an id of 0 or less means the page is not saved yet, and loadPageData shows
     * create mode.
     */
    private ChannelPage channelPage;

    /**
     * Every domain spinner gets its own adapter over this one list. It must hold at least one
     * domain before loadPageData runs, because the URL labels read the selected item straight
     * after setAdapter.
     */
    private List<Domain> channelURLDomainList;

    private Spinner listChatIconPosition;

    private CardView cardChannelPagePermission;

    private Spinner listShowChatIconDelay;

    private Spinner listShowChatUserEngageDelay;

    private Spinner listShowChatEngagePopupDelay;

    private Spinner listPageSettingExpirationForQueue;

    private Spinner listPageSettingExpirationForActive;

    private Spinner listPageSettingExpirationForInActive;

    private Spinner listPageSettingExpirationForClosed;

    public Context mContext;

    /**
     * These lookup lists start empty, and the same list objects are handed to both the team and
     * the member adapters.
     */
    private List<TeamLocation> countries = new ArrayList<>();

    private List<TeamLanguage> languages = new ArrayList<>();

    private List<TeamAccessWebPage> webPages = new ArrayList<>();

    private List<TimeZone> timeZones = new ArrayList<>();

    private TextView labelPageUniqueUrl;

    private CheckBox chkPageUniqueUrl;

    private CheckBox chkPageUniqueNameEmail;

    private CheckBox chkPageUniqueIDEmail;

    /**
     * Page unique name URL domains
     */
    private Spinner listChannelPageDomains;
    private ArrayAdapter<Domain> channelPageUniqueNameDomainAdapter;

    /**
     * Page unique ID URL domains
     */
    private Spinner listChannelPageUniqueIDDomains;

    private ArrayAdapter<Domain> channelPageUniqueIDDomainAdapter;

    /**
     * Link Sharing - Anyone with the PageName URL domains
     */
    private Spinner listLinkSharingAnyOneNameDomains;
    private ArrayAdapter<Domain> listLinkSharingAnyOnePageNameDomainsAdapter;

    private TextView txtLinkSharingAnyOneNameUrl;

    private TextView txtLinkSharingPrivateNameUrl;

    private Spinner listLinkSharingPrivateNameDomains;

    private CheckBox chkPageUrl;

    private RelativeLayout panelPageUrl;

    private RelativeLayout panelPageEmail;

    /**
     * Link Sharing - Anyone with the URL domains
     */
    private Spinner listLinkSharingAnyOneDomains;
    private ArrayAdapter<Domain> listLinkSharingAnyOneDomainsAdapter;

    /*Link Sharing - Public unique URL domains*/
    private Spinner listLinkSharingPublicUniqueDomains;
    private ArrayAdapter<Domain> listLinkSharingPublicUniqueDomainsAdapter;

    /**
     * Link Sharing - Public domains
     */
    private Spinner listLinkSharingPublicDomains;
    private ArrayAdapter<Domain> listLinkSharingPublicDomainsAdapter;

    private Spinner listPageAccessPrivateDomains;
    private ArrayAdapter<Domain> listPageAccessPrivateAdapter;

    /**
     * Page access - private page name domains
     */
    private ArrayAdapter<Domain> listPageAccessPrivatePageNameDomainsAdapter;

    private TextView txtPageAccessPrivateUrl;

    private TextView txtLinkSharingAnyOneUrl;

    private TextView labelChannelPageUniqueName;

    private EditText txtChannelPageUniqueName;


    private EditText txtChannelPageTitle;

    private EditText txtChannelPageDesc;

    /*Button Configurations*/
    private Spinner listWidgetPanelType;

    private SwitchCompat switchPageEngageStatus;

    private SwitchCompat switchPageWidgetStatus;

    private EditText txtWidgetEmbeddedCode;

    private ImageView imgQRCode;

    private Button btnChannelPageDone;

    private TextView txtChannelPageInitLetter;

    private FoldedPageView imgChannelPageLogo;

    private TextView labelChannelOwner;

    private ImageView imgChannelOwner;

    private SwitchCompat switchChannelPageLive;

    private SwitchCompat switchPageCallStatus;

    private SwitchCompat switchPageChatStatus;

    private SwitchCompat switchPageClogStatus;

    private RelativeLayout panelPageDataLoading;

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

}
