/*
 * Shows one subscribed channel page loaded from the local database and lets the user copy or share
 * its URLs, email addresses and QR code, or unsubscribe from it. onCreate builds the helpers and
 * then chains initUI, initData and initListeners, so views are bound before data fills them and
 * before any click handler reads them. The channel and channelPage fields, loaded once from the
 * intent's keys, are the state every handler reads; channelPageReceiver updates the page's QR code
 * and logo when matching broadcasts arrive while the screen is resumed. On API 23 and later, QR
 * sharing first asks for storage write permission, and onRequestPermissionsResult resumes the
 * share or email flow once it is granted. Unsubscribing calls a Firebase callable function; on an
 * "ok" status it deletes the local page row and closes the screen.
 */
package io.garronex;

import android.Manifest;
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
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import io.garronex.api.FirebaseHelper;
import io.garronex.custom.FoldedPageView;
import io.garronex.dao.RapoChannelDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.model.Domain;
import io.garronex.model.RapoChannel;
import io.garronex.model.RapoChannelPage;
import io.garronex.util.Helper;
import io.garronex.util.NetworkUtil;
import io.garronex.util.SessionManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity state lives in instance fields: the helpers built in onCreate, the page and channel
 * being shown, and the view references bound in initUI, which later listeners and the receiver
 * update.
 */
public class UserChannelPageEdit extends BaseAppCompatActivity {

    /**
     * Request codes tell apart the results routed through onRequestPermissionsResult; each value
     * only needs to differ from the others in this class.
     */
    private static final int REQ_PROFILE_IMG_PERM                   = 8888;
    private static final int REQ_PROFILE_IMG_MULTIPLE_PERM          = 8889;
    private static final int REQ_PROFILE_IMG_CAMERA_ACTIVITY        = 999;
    private static final int REQ_PROFILE_IMG_CHOOSE_PHOTO_ACTIVITY  = 777;
    /**
     * The two QR codes are passed to requestPermissions and are also reused as the request codes
     * when the share and email choosers are started for a result.
     */
    private static final int REQ_PAGE_QRCODE_PERM                   = 6775;
    private static final int REQ_QRCODE_EMAIL_PERM                  = 7776;

    private Context mContext;
    private SharedPreferences mSession;
    private PopupMenu popupMenu;
    private FirebaseHelper firebaseHelper;
    private RapoDBHelper dbHelper;
    /**
     * loggedInUserId comes from the session and is empty when no account key is stored;
     * channelPageFBId is the page key taken from the launching intent.
     */
    private String loggedInUserId,channelPageFBId;
    private RapoChannel channel;
    /**
     * When intent extras are supplied, channelPage is never null after initData, because a missing
     * or unsaved page is swapped for an empty RapoChannelPage.
     */
    private RapoChannelPage channelPage;
    private RapoChannelDAO channelDAO;
    private FirebaseFunctions mFunctions;
    private ProgressDialog mProgressDialog;
    /**
     * Both domain spinners share this one list, so a spinner position is also an index into it,
     * which the copy and share listeners rely on.
     */
    private List<Domain> channelURLDomainList;
    private ArrayAdapter<Domain> channelPageUniqueNameDomainAdapter,channelPageUniqueIDDomainAdapter;

    private ImageView imgGoBack,btnPageMenu,btnCopyChannelPageUrl,btnCopyChannelPageUniqueUrlID,btnCopyChannelPageUniqueNameEmail,
            btnCopyChannelPageUniqueIDEmail,btnShareChannelPageUrl,btnShareChannelPageUniqueUrlID,btnShareChannelPageUniqueIDEmail,
            btnShareChannelPageUniqueNameEmail,imgQRCode;

    private TextView txtPageTitle,labelPageUniqueUrl,txtChannelPageDesc,txtChannelPageUrlUniqueName,txtChannelPageUrlUniqueID,
            txtChannelPageUniqueNameEmailName,txtChannelPageUniqueIDEmailName,labelCallChannelTitle,txtChannelPageTitle,
            txtChannelPageInitDefault;

    private FoldedPageView imgChannelPageLogo;
    private Spinner listChannelPageDomains,listChannelPageUniqueIDDomains;
    private Button btnUnSubscribePage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mContext must be set before the helpers below, since they are all built from it.
        mContext                 = UserChannelPageEdit.this;
        // The layout is inflated before initUI so that its findViewById calls find the views.
        setContentView(R.layout.user_channel_page_edit);
        firebaseHelper           = new FirebaseHelper(mContext);
        dbHelper                 = RapoDBHelper.getRapoDBInstance(mContext);
        mSession                 = new SessionManager(mContext).getSharedPreferences();
        // Falls back to an empty string when no account key has been saved; that value is sent
        // unchanged in the unsubscribe payload.
        loggedInUserId           = mSession.getString("rapoAccountKey", "");
        channelDAO               = RapoChannelDAO.getInstance(dbHelper);
        mFunctions               = FirebaseFunctions.getInstance();
        mProgressDialog          = new ProgressDialog(UserChannelPageEdit.this);
        // initUI goes on to call initData, which calls initListeners, so the whole screen is set
        // up within onCreate.
        initUI();
    }

    /**
     * Binds every view field; initData must run afterwards because it writes into these
     * references.
     */
    private void initUI(){
        imgGoBack                       = findViewById(R.id.imgGoBack);
        txtPageTitle                    = findViewById(R.id.txtPageTitle);
        btnPageMenu                     = findViewById(R.id.btnPageMenu);
        labelPageUniqueUrl              = findViewById(R.id.labelPageUniqueUrl);
        imgChannelPageLogo              = findViewById(R.id.imgChannelPageLogo);
        txtChannelPageInitDefault       = findViewById(R.id.txtChannelPageInitDefault);
        labelCallChannelTitle           = findViewById(R.id.labelCallChannelTitle);
        txtChannelPageTitle             = findViewById(R.id.txtChannelPageTitle);
        txtChannelPageDesc              = findViewById(R.id.txtChannelPageDesc);
        listChannelPageDomains          = findViewById(R.id.listChannelPageDomains);
        txtChannelPageUrlUniqueName     = findViewById(R.id.txtChannelPageUrlUniqueName);
        btnCopyChannelPageUrl           = findViewById(R.id.btnCopyChannelPageUrl);
        btnShareChannelPageUrl          = findViewById(R.id.btnShareChannelPageUrl);
        listChannelPageUniqueIDDomains  = findViewById(R.id.listChannelPageUniqueIDDomains);
        txtChannelPageUrlUniqueID       = findViewById(R.id.txtChannelPageUrlUniqueID);
        btnCopyChannelPageUniqueUrlID   = findViewById(R.id.btnCopyChannelPageUniqueUrlID);
        btnShareChannelPageUniqueUrlID  = findViewById(R.id.btnShareChannelPageUniqueUrlID);
        txtChannelPageUniqueNameEmailName   = findViewById(R.id.txtChannelPageUniqueNameEmailName);
        btnCopyChannelPageUniqueNameEmail   = findViewById(R.id.btnCopyChannelPageUniqueNameEmail);
        btnShareChannelPageUniqueNameEmail  = findViewById(R.id.btnShareChannelPageUniqueNameEmail);
        txtChannelPageUniqueIDEmailName     = findViewById(R.id.txtChannelPageUniqueIDEmailName);
        btnCopyChannelPageUniqueIDEmail     = findViewById(R.id.btnCopyChannelPageUniqueIDEmail);
        btnShareChannelPageUniqueIDEmail    = findViewById(R.id.btnShareChannelPageUniqueIDEmail);
        imgQRCode                           = findViewById(R.id.imgQRCode);
        btnUnSubscribePage                  = findViewById(R.id.btnUnSubscribePage);
        initData();
    }

    /**
     * Builds the domain list, loads the channel and page named by the intent extras, fills the
     * views from the page and then attaches the remaining listeners.
     */
    private void initData(){
        // The three share domains are fixed, and their order sets spinner positions, so the first
        // one added is the default selection of both spinners.
        channelURLDomainList    = new ArrayList<>();
        Domain domain           = new Domain();
        domain.setName("https://share-one.example");
        Domain domain1          = new Domain();
        domain1.setName("https://share-two.example");
        Domain domain2          = new Domain();
        domain2.setName("https://share-three.example");
        channelURLDomainList.add(domain);
        channelURLDomainList.add(domain1);
        channelURLDomainList.add(domain2);

        // The 'page_id' and 'channel_id' extras are keys into the local database through
        // RapoChannelDAO; when there are no extras, channel and channelPage stay null.
        Bundle bundle = getIntent().getExtras();
        if(bundle!=null){
            channelPageFBId = bundle.getString("page_id");
            String channelKey = bundle.getString("channel_id");
            channel  = channelDAO.getRapoChannelByKey(channelKey);
            channelPage  = channelDAO.getRapoChannelPageByKey(channelPageFBId);
            // A page with id 0 or less counts as not stored locally; it is replaced by a new empty
            // RapoChannelPage, and the header title keeps its layout text.
            if(channelPage!=null && channelPage.getId()>0)
                txtPageTitle.setText(channelPage.getUniqueName());
            else
                channelPage = new RapoChannelPage();
        }

        // Tapping the small QR image opens a dialog with a larger copy of the code plus share,
        // email and close buttons; the dialog is rebuilt on each tap.
        imgQRCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View dialogview                     = LayoutInflater.from(mContext).inflate(R.layout.qrcode_view, null);
                ImageView btnCloseQRCode            = dialogview.findViewById(R.id.imgCloseQRCodeViewPopup);
                // This local shadows the field of the same name and refers to the image inside the
                // dialog.
                ImageView imgQRCode                 = dialogview.findViewById(R.id.imgQRCode);
                ImageView btnShareQRCode            = dialogview.findViewById(R.id.btnShareQRCode);
                ImageView btnEmailQRCode            = dialogview.findViewById(R.id.btnEmailQRCode);

                // Shows whatever bitmap the page holds at tap time, including one set later by
                // channelPageReceiver.
                if(channelPage!=null)
                    imgQRCode.setImageBitmap(channelPage.getQrCode());

                AlertDialog qrCodeDialog            = new AlertDialog.Builder(mContext).setView(dialogview).create();
                qrCodeDialog.show();

                btnShareQRCode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // On API 23 and later, storage write permission is checked at run time; if
                        // it is missing it is requested, and the share resumes from
                        // onRequestPermissionsResult under REQ_PAGE_QRCODE_PERM. Below 23 the
                        // permission is granted at install, so sharing starts at once.
                        if(Build.VERSION.SDK_INT>=23){
                            int hasWriteStoragePermission   = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            if (hasWriteStoragePermission!= PackageManager.PERMISSION_GRANTED) {
                                // The same request is made whether or not a rationale would be
                                // shown; no rationale text is displayed.
                                if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                                    if(Build.VERSION.SDK_INT>=23)
                                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},REQ_PAGE_QRCODE_PERM );
                                    return;
                                }
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_PAGE_QRCODE_PERM);
                            }else{
                                shareQRCode();
                            }
                        }else{
                            shareQRCode();
                        }

                    }
                });

                // Same permission flow as the share button, but under REQ_QRCODE_EMAIL_PERM, so
                // the result resumes emailShareQRCode.
                btnEmailQRCode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try{
                            if(Build.VERSION.SDK_INT>=23){
                                int hasWriteStoragePermission   = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                if (hasWriteStoragePermission!= PackageManager.PERMISSION_GRANTED) {
                                    if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                                        if(Build.VERSION.SDK_INT>=23)
                                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},REQ_QRCODE_EMAIL_PERM );
                                        return;
                                    }
                                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_QRCODE_EMAIL_PERM);
                                }else{
                                    emailShareQRCode();
                                }
                            }else{
                                emailShareQRCode();
                            }
                        }catch (Exception e){e.printStackTrace();}
                    }
                });

                btnCloseQRCode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(qrCodeDialog!=null && qrCodeDialog.isShowing())
                            qrCodeDialog.dismiss();
                    }
                });
            }
        });

        // Reads channel without a null check, so the launching intent must supply a channel_id
        // that exists locally.
        labelCallChannelTitle.setText(channel.getTitle());
        txtChannelPageTitle.setText((channelPage.getTitle()!=null)?channelPage.getTitle():"");
        txtChannelPageDesc.setText((channelPage.getDesc()!=null)?channelPage.getDesc():"");
        // The initials placeholder is filled from the unique name through Helper.getFirstTwoChars
        // and stays visible only while the page has no logo.
        txtChannelPageInitDefault.setText(Helper.getFirstTwoChars(channelPage.getUniqueName()));
        // Color codes of length 0 or 1 fall back to light grey #f4f4f4. For example, '#1e88e5' is
        // used as given, while an empty code gives the grey; Color.parseColor throws on text it
        // cannot read.
        imgChannelPageLogo.setBackgroundColor(Color.parseColor((channelPage.getColorCode().length()>1)?channelPage.getColorCode():"#f4f4f4"));
        if(channelPage.getLogo()!=null){
            txtChannelPageInitDefault.setVisibility(View.GONE);
            imgChannelPageLogo.setPageIcon(channelPage.getLogo());
        }else{
            txtChannelPageInitDefault.setVisibility(View.VISIBLE);
        }
        // invalidate asks FoldedPageView to redraw with the new background and icon.
        imgChannelPageLogo.invalidate();
        // Two adapters over the same list let each spinner keep its own selection.
        channelPageUniqueNameDomainAdapter = new ArrayAdapter<Domain>(mContext, R.layout.spinner_textview2, channelURLDomainList);
        listChannelPageDomains.setAdapter(channelPageUniqueNameDomainAdapter);
        channelPageUniqueIDDomainAdapter = new ArrayAdapter<Domain>(mContext, R.layout.spinner_textview2, channelURLDomainList);
        listChannelPageUniqueIDDomains.setAdapter(channelPageUniqueIDDomainAdapter);

        // Right after setAdapter the selection is position 0, so the label starts as the first
        // domain, a slash and the unique name; with unique name 'news' it ends in '/news'. The
        // label is not updated when either spinner changes.
        labelPageUniqueUrl.setText(((Domain) listChannelPageUniqueIDDomains.getSelectedItem()).getName() + "/" + channelPage.getUniqueName() );
        // These views show only the path; the domain comes from the spinner beside each.
        txtChannelPageUrlUniqueName.setText("/"+channelPage.getUniqueName());
        txtChannelPageUrlUniqueID.setText("/"+channelPage.getUniqueID());

        // Each email address joins the unique name or unique ID with a fixed mail domain, so a
        // page named 'news' gets 'news@' followed by that domain.
        txtChannelPageUniqueNameEmailName.setText(channelPage.getUniqueName()+"@share-two.example");
        txtChannelPageUniqueIDEmailName.setText(channelPage.getUniqueID()+"@share-two.example");
        // A bitmap of width 0 is treated like no bitmap. In that case only the download location
        // is logged, and the view is filled later only if channelPageReceiver handles a matching
        // 'ch_page_qr_code' broadcast.
        if(channelPage.getQrCode()!=null && channelPage.getQrCode().getWidth()>0){
            imgQRCode.setImageBitmap(channelPage.getQrCode());
            Log.d("@ChannelPage","QRCode:"+channelPage.getQrCode().getWidth()+"##"+channelPage.getQrCode().getHeight());
        }else{
            if(channelPage.getQrCodeURL()!=null)
                Log.d("@ChannelPage","Downloading QRCode:http://cdn.share.example/qrcodes/"+channelPage.getQrCodeURL());
        }

        // Listeners are attached last, after channelPage is set, because each of them reads it
        // when clicked.
        initListeners();
    }

    /**
     * Wires back navigation, the two unsubscribe entry points, and the copy and share buttons for
     * the page URLs and email addresses.
     */
    private void initListeners(){
        imgGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Both this button and the menu item ask for confirmation before calling
        // unsubscribeChannelPage.
        btnUnSubscribePage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(mContext)
                        .setTitle("UnSubscribe page")
                        .setMessage("Are you sure, do you want to UnSubscribe this page?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                unsubscribeChannelPage();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();

            }
        });

        btnPageMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new menu is built on each tap; for this screen the shared menu resource has
                // its delete item hidden and its unsubscribe item shown.
                popupMenu = new PopupMenu(mContext, view);
                popupMenu.getMenuInflater().inflate(R.menu.menu_page, popupMenu.getMenu());
                popupMenu.getMenu().findItem(R.id.action_page_delete).setVisible(false);
                popupMenu.getMenu().findItem(R.id.action_page_unsubscribe).setVisible(true);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        if(menuItem.getItemId()==R.id.action_page_unsubscribe){
                            new AlertDialog.Builder(mContext)
                                    .setTitle("UnSubscribe page")
                                    .setMessage("Are you sure, do you want to UnSubscribe this page?")
                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            unsubscribeChannelPage();
                                        }
                                    })
                                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();

                        }
                        // Returns false for every item, including the handled one.
                        return false;
                    }
                });
                popupMenu.show();
            }
        });

        btnCopyChannelPageUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selected position indexes channelURLDomainList directly, and the Domain
                // becomes text through its string conversion, the same text ArrayAdapter shows in
                // the spinner row. With the first domain and the name 'news', the copied text is
                // that domain's string followed by '/news'.
                String pageURL                  = channelURLDomainList.get(listChannelPageDomains.getSelectedItemPosition()) + "/"+channelPage.getUniqueName();
                ClipboardManager clipboard      = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip label only names the data; what is pasted is pageURL.
                ClipData clip                   = ClipData.newPlainText("page_unique_name_url", pageURL);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(mContext,"URL Copied!!!",Toast.LENGTH_SHORT).show();
            }
        });

        btnCopyChannelPageUniqueUrlID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same as the unique-name copy, but it uses the ID spinner's domain and the unique
                // ID as the path.
                String pageURL                  = channelURLDomainList.get(listChannelPageUniqueIDDomains.getSelectedItemPosition()) + "/"+channelPage.getUniqueID();
                ClipboardManager clipboard      = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip                   = ClipData.newPlainText("page_unique_id_url", pageURL);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(mContext,"URL Copied!!!",Toast.LENGTH_SHORT).show();
            }
        });

        // ACTION_SEND with text/plain hands the URL to any app that accepts shared text; no
        // chooser is forced, so the system either picks an app or asks.
        btnShareChannelPageUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String pageURL                  = channelURLDomainList.get(listChannelPageDomains.getSelectedItemPosition()) + "/"+channelPage.getUniqueName();
                Intent sendIntent               = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, pageURL);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            }
        });

        btnShareChannelPageUniqueUrlID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String pageURL                  = channelURLDomainList.get(listChannelPageUniqueIDDomains.getSelectedItemPosition()) + "/"+channelPage.getUniqueID();
                Intent sendIntent               = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, pageURL);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            }
        });

        btnCopyChannelPageUniqueNameEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Built the same way as the address shown in txtChannelPageUniqueNameEmailName, so
                // the copied and displayed text match.
                String email                    = channelPage.getUniqueName()+"@share-two.example";
                ClipboardManager clipboard      = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip                   = ClipData.newPlainText("page_unique_name_email", email);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(mContext,"Email Copied!!!",Toast.LENGTH_SHORT).show();
            }
        });

        btnCopyChannelPageUniqueIDEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String email                    = channelPage.getUniqueID()+"@share-two.example";
                ClipboardManager clipboard      = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip                   = ClipData.newPlainText("page_unique_id_email", email);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(mContext,"Email Copied!!!",Toast.LENGTH_SHORT).show();
            }
        });

        // Shares the address as plain text rather than opening a mail client.
        btnShareChannelPageUniqueNameEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String email                    = channelPage.getUniqueName()+"@share-two.example";
                Intent sendIntent               = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, email);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            }
        });

        btnShareChannelPageUniqueIDEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String email                    = channelPage.getUniqueID()+"@share-two.example";
                Intent sendIntent               = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, email);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            }
        });
    }


    /**
     * Asks the server to unsubscribe the user from this page; on success it removes the page from
     * the local database and closes the screen.
     */
    private void unsubscribeChannelPage(){
        // Without a connection nothing is sent and no progress dialog is shown.
        if(NetworkUtil.getConnectivityStatus(getApplicationContext())==NetworkUtil.TYPE_NOT_CONNECTED){
            Toast.makeText(mContext, "Please check your network!", Toast.LENGTH_SHORT).show();
            return;
        }
        // The payload keys are what the 'userPageUnsubscribe' callable reads; the user key is sent
        // under both 'ekey' and 'userkey'.
        Map<String, String> payload = new HashMap<>();
        payload.put("ekey", loggedInUserId);
        payload.put("chkey", channel.getKey());
        payload.put("pagekey", channelPage.getKey());
        payload.put("userkey", loggedInUserId);
        Log.d("@UserDebug",String.valueOf(payload));
        // The dialog is shown before the call and hidden again by the completion handler.
        showProgressDialog("UnSubscribing channel page...");
        // The listener runs on the main thread once the call finishes, whether it succeeded or
        // failed, so it can touch views and show toasts directly.
        mFunctions.getHttpsCallable("userPageUnsubscribe").call(payload).addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
            @Override
            public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                // A failed call may still complete without an exception
                String errorMessage = (task.getException() != null) ? task.getException().getMessage() : "";
                try {
                    // getResult throws when the task failed; that lands in the catch, which
                    // reports the failure with errorMessage appended.
                    Map<String, Object> map = (HashMap<String, Object>) task.getResult().getData();
                    Log.d("@PageDelete",String.valueOf(map));
                    // Only a 'status' of 'ok', in any letter case, counts as success; a missing
                    // status throws and falls to the catch.
                    if(map!=null && map.get("status").toString().equalsIgnoreCase("ok")){
                        // The local row is removed by page key only after the server confirms, and
                        // the activity finishes only if that delete returns true.
                        if(channelDAO.deleteRapoChannelPageByKey(channelPage.getKey())){
                            hideProgressDialog();
                            Toast.makeText(mContext, "Page unsubscribed successfully!!!", Toast.LENGTH_SHORT).show();
                            finish();
                        }

                    }else{
                        hideProgressDialog();
                        Toast.makeText(mContext, "Page unsubscribe failed!!!"+errorMessage, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    hideProgressDialog();
                    Toast.makeText(mContext, "Page unsubscribe failed!!!"+errorMessage, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Writes the QR code as a PNG to the app's files folder and offers it to an email client.
     */
    private void emailShareQRCode(){
        // Any failure, such as a page without a QR bitmap, is caught and printed, so the button
        // then does nothing visible.
        try{
            // One file per page key, shared with shareQRCode; it is deleted and recreated so no
            // bytes from an earlier write remain.
            File file   = new File(mContext.getFilesDir(), "Rapo_"+channelPage.getKey()+"_QRCode.png");
            if(file.exists())
                file.delete();
            file.createNewFile();

            Bitmap qrCodeBitmap = channelPage.getQrCode();
            // Copies the QR code onto a same-sized bitmap filled with white first, so transparent
            // pixels come out white in the PNG; a 300x300 code gives a 300x300 image.
            Bitmap outputBitmap     = Bitmap.createBitmap(qrCodeBitmap.getWidth(), qrCodeBitmap.getHeight(), qrCodeBitmap.getConfig());
            Canvas canvas           = new Canvas(outputBitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(qrCodeBitmap, 0, 0, null);

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // PNG is lossless, so the format ignores the quality value 100.
            outputBitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
            byte[] imageData        = bytes.toByteArray();
            FileOutputStream fos    = new FileOutputStream(file);
            fos.write(imageData);
            fos.flush();
            fos.close();

            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Scan to open this Rapo page '"+channelPage.getTitle()+"'");
            sharingIntent.setType("image/*");
            // The content URI comes from the FileProvider with authority
            // 'io.garronex.fileprovider', which must match a provider the app declares with a path
            // covering getFilesDir(); the read-grant flag lets the receiving app open the file.
            sharingIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(mContext, "io.garronex.fileprovider", file));
            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sharingIntent.setType("message/rfc822");

            String IMchooserTitle   = "Choose a email client :";
            Intent chooser          = Intent.createChooser(sharingIntent, IMchooserTitle);
            startActivityForResult(chooser, REQ_QRCODE_EMAIL_PERM);
        }catch (Exception e){e.printStackTrace();}
    }


    /**
     * Writes the QR code as a PNG to the app's files folder and offers it to any app that accepts an
     * image.
     */
    private void shareQRCode(){
        // Any exception, including a null QR bitmap, is caught and printed, and no chooser
        // appears.
        try{
            File file = new File(mContext.getFilesDir(), "Rapo_"+channelPage.getKey()+"_QRCode.png");
            if(file.exists())
                file.delete();
            file.createNewFile();

            Bitmap qrCodeBitmap  = channelPage.getQrCode();
            Bitmap outputBitmap = Bitmap.createBitmap(qrCodeBitmap.getWidth(), qrCodeBitmap.getHeight(), qrCodeBitmap.getConfig());
            Canvas canvas  = new Canvas(outputBitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(qrCodeBitmap, 0, 0, null);

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            outputBitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
            byte[] imageData = bytes.toByteArray();
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(imageData);
            fos.flush();
            fos.close();

            Uri u               = FileProvider.getUriForFile(mContext, "io.garronex.fileprovider", file);
            Intent shareIntent  = new Intent(Intent.ACTION_SEND).setType("image/*")
                    .putExtra(Intent.EXTRA_STREAM,u)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .putExtra(Intent.EXTRA_SUBJECT, channelPage.getTitle())
                    .putExtra(Intent.EXTRA_TEXT, "Scan to open this Rapo page '"+channelPage.getTitle()+"'");
            startActivityForResult(Intent.createChooser(shareIntent, "Choose share with:"),REQ_PAGE_QRCODE_PERM);
            Log.d("@PageQRCode","Share called!!!"+file.getAbsolutePath());
        }catch (Exception e){e.printStackTrace();}
    }


    /**
     * Resumes the action that asked for each permission: the two profile-image codes start the
     * camera or the gallery picker, and the two QR codes resume sharing or emailing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, as when the request is cancelled, throws on index 0; the catch
        // absorbs it, so nothing happens.
        try{
            if (requestCode == REQ_PROFILE_IMG_PERM) {
                // 0 ::Permission Granted
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent   = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera intent starts only if some activity can handle it; otherwise the
                    // grant ends silently.
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivityForResult(intent, REQ_PROFILE_IMG_CAMERA_ACTIVITY);
                    }
                }
            }else if(requestCode == REQ_PROFILE_IMG_MULTIPLE_PERM){
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent   = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent, "Select File"), REQ_PROFILE_IMG_CHOOSE_PHOTO_ACTIVITY);
                }else if(grantResults[0] == PackageManager.PERMISSION_DENIED){
                    Toast.makeText(mContext,"Some permissions denied!!",Toast.LENGTH_SHORT).show();
                }
            }else if(requestCode == REQ_PAGE_QRCODE_PERM){
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    shareQRCode();
                }else if(grantResults[0] == PackageManager.PERMISSION_DENIED){
                    Toast.makeText(mContext,"Permission denied!!",Toast.LENGTH_SHORT).show();
                }

            }else if(requestCode == REQ_QRCODE_EMAIL_PERM){
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    emailShareQRCode();
                }else{
                    Toast.makeText(mContext,"Permission denied!!",Toast.LENGTH_SHORT).show();
                }
            }
        }catch (Exception e){e.printStackTrace();}
    }


    /**
     * Keeps the open page in step with background updates: it reloads the page by key from the DAO
     * and copies over the new QR code or logo only when the ids match and the new value is not
     * null.
     */
    private BroadcastReceiver channelPageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras!=null) {
                try {
                    // Broadcasts on "io.garronex.channel" carry a "receiver" tag choosing the handler
                    // and a "data" bundle holding the page key. Anything missing throws into the
                    // catch and is ignored.
                    if(extras.containsKey("receiver")){

                        // Broadcasts with no 'receiver' tag, or with an unknown one, fall through
                        // without any change.
                        Log.d("@PageTeamDebug","Receiver :"+extras.getString("receiver"));

                        if(extras.getString("receiver").equalsIgnoreCase("ch_page_qr_code")){
                            Bundle data             = extras.getBundle("data");
                            String channelPageFBId  = data.getString("channel_page_fbid");
                            RapoChannelPage page    = channelDAO.getRapoChannelPageByKey(channelPageFBId);
                            // Ids are compared rather than keys, so a broadcast for another page
                            // is ignored; both the image view and channelPage are updated, so the
                            // dialog and the share flows use the new bitmap.
                            if(page!=null && channelPage.getId()==page.getId() && page.getQrCode()!=null){
                                imgQRCode.setImageBitmap(page.getQrCode());
                                channelPage.setQrCode(page.getQrCode());
                                channelPage.setQrCodeURL(page.getQrCodeURL());
                            }
                        }else if(extras.getString("receiver").equalsIgnoreCase("ch_page_info_thumb")){
                            Bundle data             = extras.getBundle("data");
                            String channelPageFBId  = data.getString("channel_page_fbid");
                            RapoChannelPage page    = channelDAO.getRapoChannelPageByKey(channelPageFBId);
                            // Hides the initials placeholder once a logo arrives, matching what
                            // initData does for a page that already had one.
                            if(page!=null && channelPage.getId()==page.getId() && page.getLogo()!=null){
                                imgChannelPageLogo.setPageIcon(page.getLogo());
                                txtChannelPageInitDefault.setVisibility(View.GONE);
                                imgChannelPageLogo.invalidate();
                                channelPage.setLogo(page.getLogo());
                                channelPage.setLogoUrl(page.getLogoUrl());
                            }
                        }
                    }
                }catch (Exception e){e.printStackTrace();}
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Registered while resumed and unregistered in onPause, so broadcasts are handled only
        // while the screen is in front; RECEIVER_NOT_EXPORTED keeps other apps from reaching it.
        ContextCompat.registerReceiver(this, channelPageReceiver,new IntentFilter("io.garronex.channel"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }


    @Override
    protected void onPause() {
        super.onPause();
        try {
            // unregisterReceiver throws if the receiver is not registered; the catch absorbs that.
            unregisterReceiver(channelPageReceiver);
            Log.d("@ChannelDebug","Pause-1");
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Reuses the single ProgressDialog created in onCreate, updating its message and making it
     * indeterminate before showing it.
     */
    private void showProgressDialog(String message) {
        if(mProgressDialog!=null){
            mProgressDialog.setMessage(message);
            mProgressDialog.setIndeterminate(true);
        }

        mProgressDialog.show();
    }

    private void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            // hide keeps the dialog object, so showProgressDialog can show the same instance
            // again.
            mProgressDialog.hide();
        }
    }
}
