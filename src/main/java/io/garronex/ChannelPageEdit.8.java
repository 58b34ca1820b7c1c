package io.garronex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import io.garronex.adapter.PageCustomLoginDomainsListAdapter;
import io.garronex.adapter.PageCustomSharingUserListAdapter;
import io.garronex.adapter.PageLocationListAdapter;
import io.garronex.adapter.TimeZoneListAdapter;
import io.garronex.custom.FoldedPageView;
import io.garronex.dao.ChannelDAO;
import io.garronex.dao.ContactDAO;
import io.garronex.model.Channel;
import io.garronex.model.ChannelPage;
import io.garronex.model.PagePermissionLinkSharing;
import io.garronex.model.PageTeam;
import io.garronex.model.TimeZone;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChannelPageEdit extends BaseAppCompatActivity {

    public Context mContext;
    private FirebaseFunctions mFunctions;
    private FirebaseStorage storage;
    private StorageReference storageReference;

    private Channel channel;
    private ChannelPage channelPage;
    private ChannelDAO channelDAO;
    private ContactDAO contactDAO;

    private List<TimeZone> timeZones = new ArrayList<>();

    private FoldedPageView imgChannelPageLogo;
    private TextView txtChannelPageInitLetter;
    private SwitchCompat switchPageWidgetStatus, switchPageEngageStatus;
    private Spinner listChatIconPosition, listShowChatUserEngageDelay, listShowChatEngagePopupDelay,
            listShowChatIconDelay, listWidgetPanelType;
    private int[] delayArray;
    private int[] iconDelayArray;

    //Link sharing
    private RelativeLayout panelLinkSharingPublic, panelLinkSharingAnyOne, panelPageAccessPrivate,
            panelLinkSharingCustomSharing, panelLinkSharingLocations, panelCustomLoginDomains;
    private TextView txtLinkSharingPublicUrl, txtLinkSharingPublicUniqueUrl, txtLinkSharingAnyOneUrl;
    private RecyclerView listCustomSharing, listPageLocations, listCustomLoginDomains;
    private PageLocationListAdapter PageLocationListAdapter;
    private PageCustomSharingUserListAdapter pageCustomSharingUserListAdapter;
    private PageCustomLoginDomainsListAdapter pageCustomLoginDomainsListAdapter;
    private TextView txtPageAccessPrivateUrl;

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

            PageLocationListAdapter = new PageLocationListAdapter(mContext,
                    channelPage.getPagePermissionLocationList());
            listPageLocations.setAdapter(PageLocationListAdapter);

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
     * Writes the page QR code as a PNG in the external storage root, then opens an email chooser.
     * For FbID "p1" the file is Rapo_p1_QRCode.png. shareQRCode writes the same path, so each call
     * overwrites the file.
     */
    private void emailShareQRCode() {
        try {
            File file = new File(Environment.getExternalStorageDirectory() + File.separator +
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

            byte[] redraw = bytes.toByteArray();
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(redraw);
            fos.flush();
            fos.close();


            Intent i = new Intent();
            i.setAction(Intent.ACTION_SEND);
            i.putExtra(Intent.EXTRA_SUBJECT, "Scan to open this Rapo page '" + channelPage.getTitle
                    () + "'");

            i.setType("image/*");
            i.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + file.getAbsolutePath()));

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
            File file = new File(Environment.getExternalStorageDirectory() + File.separator +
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

            byte[] redraw = bytes.toByteArray();
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(redraw);
            fos.flush();
            fos.close();

            // This reuses code 6775, which onActivityResult does not handle.
            startActivityForResult(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                    .setType("image/*")
                    .putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + file.getAbsolutePath()))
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

    // Time zones

    //Select Time zone
    private TextView txtTeamTimeSlotHourEndTimeZone;

    private Dialog timeZoneDialog;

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
}
