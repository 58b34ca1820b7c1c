/*
 * Shows a full-screen dialog for sharing a circle as a link or as a QR code image. onCreateView
 * reads the circle key and optional names, type and URL from the arguments, then looks up the
 * local conversation and, through it, its channel. initData fills the labels and loads the QR
 * image into a web view, and initListener wires the buttons. Copy and share rebuild the link from
 * the conversation and channel when the conversation exists, and otherwise use the circle_url
 * argument. The two QR buttons check the storage write permission on API 23 and later, and
 * onRequestPermissionsResult maps each request code back to shareQRCode or emailShareQRCode, which
 * render the web view to a PNG and hand it out through a FileProvider URI.
 */
package io.garronex;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.functions.FirebaseFunctions;

import io.garronex.dao.RapoChannelDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.model.RapoChannel;
import io.garronex.model.RapoChat;
import io.garronex.util.SessionManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class RapoCircleShareFragment extends DialogFragment {

    private final String TAG = "@CircleInvite";

    private ImageView btnCloseCircleShare, btnShareCircleViaCopy, btnShareCircleViaShare, btnShareCircleViaForward,
            btnShareQRCode, btnSendQRCode;
    private TextView labelCircleName, txtCircleInitLetter, labelCircleURL;

    private WebView webviewCircleQRCode;

    private RapoChat rapoChat;

    /**
     * The empty-string defaults stand whenever the matching argument key is absent; circleKey has
     * no default and stays null without arguments.
     */
    private String circleName = "", circleKey, channelName = "",  channelOwnerName = "";
    private int circleType = 0;
    /**
     * Starts as the circle_url argument, and initData overwrites it with a link built from the
     * channel and conversation when the conversation is found locally.
     */
    private String circleURL = "";

    private SharedPreferences mSession;
    private String loggedInUserId;

    private Context mContext;
    private RapoDBHelper rapoDBHelper;
    private RapoChannelDAO channelDAO;
    /**
     * Set only when the local conversation is found, so it is null whenever rapoChat is.
     */
    private RapoChannel rapoChannel;


    private FirebaseFirestore firebaseFirestore;
    private FirebaseFunctions mFunctions;

    /**
     * Gives the dialog no title bar, a transparent window background and a full-screen window.
     * DialogFragment then installs the view from onCreateView as the dialog's content in place of
     * the empty placeholder layout set here.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        RelativeLayout root = new RelativeLayout(getActivity());
        root.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The hosting activity serves as context for the clipboard and toasts used later by the
        // listeners.
        mContext = getActivity();
        Bundle bundle = getArguments();

        mSession = new SessionManager(mContext).getSharedPreferences();
        // Falls back to an empty string when no account key is stored.
        loggedInUserId = mSession.getString("rapoAccountKey", "");

        mFunctions = FirebaseFunctions.getInstance();
        // Created only once per fragment instance, so recreating the view keeps the same Firestore
        // reference.
        if (firebaseFirestore == null) {
            firebaseFirestore = FirebaseFirestore.getInstance();
        }

        rapoDBHelper = RapoDBHelper.getRapoDBInstance(getActivity().getApplicationContext());
        channelDAO = RapoChannelDAO.getInstance(rapoDBHelper);

        // Without arguments, rapoChat stays null and initData works from the empty defaults.
        if (bundle != null) {

            circleKey = bundle.getString("chat_key");
            if (bundle.containsKey("channel_name")) {
                channelName = bundle.getString("channel_name");
            }
            if (bundle.containsKey("channel_owner_name")) {
                channelOwnerName = bundle.getString("channel_owner_name");
            }
            if (bundle.containsKey("circle_name")) {
                circleName = bundle.getString("circle_name");
            }
            if (bundle.containsKey("circle_type")) {
                circleType = bundle.getInt("circle_type");
            }
            if (bundle.containsKey("circle_url")) {
                circleURL = bundle.getString("circle_url");
            }

            // A null result means there is no local copy of the conversation, and every later step
            // then takes its argument-based fallback.
            rapoChat = channelDAO.getPageConversationByKey(circleKey);

            if (rapoChat != null) {
                // The channel is looked up by the conversation's channel key, not by any argument.
                rapoChannel =channelDAO.getRapoChannelByKey(rapoChat.getChKey());
            }

        }

        View rootView = inflater.inflate(R.layout.rapo_share_circle, container, false);

        labelCircleName = rootView.findViewById(R.id.labelCircleName);
        txtCircleInitLetter = rootView.findViewById(R.id.txtCircleInitLetter);
        btnCloseCircleShare = rootView.findViewById(R.id.btnCloseCircleShare);
        labelCircleURL = rootView.findViewById(R.id.labelCircleURL);

        btnShareCircleViaCopy = rootView.findViewById(R.id.btnShareCircleViaCopy);
        btnShareCircleViaShare = rootView.findViewById(R.id.btnShareCircleViaShare);
        btnShareCircleViaForward = rootView.findViewById(R.id.btnShareCircleViaForward);
        webviewCircleQRCode = rootView.findViewById(R.id.webviewCircleQRCode);
        btnShareQRCode = rootView.findViewById(R.id.btnShareQRCode);
        btnSendQRCode = rootView.findViewById(R.id.btnSendQRCode);

        // Both calls use the view fields, so they must run after every findViewById above.
        initData();

        initListener();

        return rootView;
    }

    private void initData() {
        try {

            // The local conversation title takes priority over the circle_name argument.
            String circleTxt = (rapoChat!=null)?rapoChat.getTitle():circleName;
            labelCircleName.setText(circleTxt);

            // Only a code of at least seven characters, such as #FF8800, is passed to
            // Color.parseColor. A null or shorter code leaves the initial-letter background as
            // inflated.
            if (rapoChat!=null && rapoChat.getColorCode()!=null && rapoChat.getColorCode().length()>=7) {
                txtCircleInitLetter.getBackground().setColorFilter(Color.parseColor(rapoChat.getColorCode()), PorterDuff.Mode.SRC);
            }

            if (rapoChat!=null) {
                // The channel's unique name, or the channel_name argument when no channel is
                // stored, becomes the subdomain, and the conversation title becomes the last path
                // segment.
                circleURL = "https://"
                        + ((rapoChannel != null) ? rapoChannel.getUniqueName() : channelName)
                        + ".circlehost.example/circle/" + ((rapoChat != null) ? rapoChat.getTitle() : "");

                SpannableString spannableString = new SpannableString(circleURL);
                spannableString.setSpan(new UnderlineSpan(), 0, circleURL.length(), 0);
                labelCircleURL.setText(circleURL);
            }
            else {
                // With no local conversation, the circle_url argument is shown as is and
                // underlined across its full length; if that argument is missing, the label is
                // empty.
                SpannableString spannableString = new SpannableString(circleURL);
                spannableString.setSpan(new UnderlineSpan(), 0, circleURL.length(), 0);
                labelCircleURL.setText(spannableString);
            }

            // Uses the local conversation's chat key when available, otherwise the chat_key
            // argument, followed by a fixed suffix.
            String url = "https://console.circlehost.example/circleqrcode/"+((rapoChat != null) ? rapoChat.getChatKey() : circleKey) + ".96";
            Log.d("@CircleQRCode", url);
            // The share buttons capture whatever this web view has drawn, so the QR image appears
            // in the saved file only after this page has rendered.
            webviewCircleQRCode.loadUrl(url);


        } catch (Exception ex) {
            // A failure at any step, such as Color.parseColor throwing on a malformed colour code,
            // skips the remaining steps, leaving the URL label and QR view unset.
            ex.printStackTrace();
        }
    }

    private void initListener() {
        try {
            btnCloseCircleShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Closing the dialog ends the fragment's share flow; no state is saved.
                    getDialog().dismiss();
                }
            });

            btnShareCircleViaCopy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Falls back to the arguments when there is no local conversation or channel.
                    // An exception here escapes, because the surrounding try only covers
                    // registering the listener.
                    String url = (rapoChat != null) ? "https://"
                            + ((rapoChannel != null) ? rapoChannel.getUniqueName() : channelName)
                            + ".circlehost.example/circle/"
                            + rapoChat.getTitle() : circleURL;

                    // Copies the same link rule as the label: it is built from channel and title
                    // when the conversation is local, otherwise it is the argument URL.
                    ClipboardManager clipboardManager = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clipData = ClipData.newPlainText("circle_url", url);
                    clipboardManager.setPrimaryClip(clipData);

                    Toast.makeText(mContext, "URL Copied!!!", Toast.LENGTH_SHORT).show();

                }
            });

            btnShareCircleViaShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String url = (rapoChat != null) ? "https://"
                            + ((rapoChannel != null) ? rapoChannel.getUniqueName() : channelName)
                            + ".circlehost.example/circle/"
                            + rapoChat.getTitle() : circleURL;

                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, url);
                    shareIntent.setType("text/plain");
                    // Sent without a chooser, so the system decides or asks which app receives the
                    // plain-text link.
                    startActivity(shareIntent);

                }
            });

            btnShareQRCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Runtime permissions exist only from API 23; below that the permission is
                    // granted at install, so sharing starts directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            // Whether or not a rationale would be shown, the same permission is
                            // requested with code 6775, and the answer resumes in
                            // onRequestPermissionsResult.
                            if (!shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 6775);
                                }
                            }
                            else {
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 6775);
                            }

                        }
                        else {
                            shareQRCode();
                        }
                    }
                    else {
                        shareQRCode();
                    }
                }
            });

            // Uses request code 7776, so a grant after the prompt leads to emailShareQRCode rather
            // than shareQRCode.
            btnSendQRCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED) {
                                if (!shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 7776);
                                    }
                                } else {
                                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 7776);
                                }
                            } else {
                                emailShareQRCode();
                            }
                        }
                        else {
                            emailShareQRCode();
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Saves the web view's current drawing to circle_QRCode.png in the app's internal files
     * directory, deleting any earlier copy, then offers it to email apps through a chooser.
     * shareQRCode writes to the same file name, so each share replaces the previous image. The
     * bitmap takes the view's measured size, and Bitmap.createBitmap throws when either side is
     * zero; that exception is caught and only logged.
     */
    private void emailShareQRCode() {
        try {
            File file = new File(getContext().getFilesDir(), "circle_QRCode.png");
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();

            // Render the QR code web view into a bitmap and save it as PNG
            Bitmap bitmap = Bitmap.createBitmap(webviewCircleQRCode.getMeasuredWidth(),webviewCircleQRCode.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            canvas.drawBitmap(bitmap, 0, bitmap.getHeight(), paint);
            // Draws the web view's current content onto the canvas that backs the bitmap.
            webviewCircleQRCode.draw(canvas);

            if(bitmap != null){
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
                byte[] imageInByte = bytes.toByteArray();
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(imageInByte);
                fos.flush();
                fos.close();

                Intent emailIntent = new Intent();
                emailIntent.setAction(Intent.ACTION_SEND);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Rapo Circle "+rapoChat.getTitle()+" join via link");

                emailIntent.setType("image/*");
                // The authority string must match a FileProvider whose paths cover the internal
                // files directory, or getUriForFile throws and the share is skipped by the catch.
                emailIntent.putExtra(Intent.EXTRA_STREAM,FileProvider.getUriForFile(getContext(), "io.garronex.fileprovider", file));
                // The read grant lets the receiving app open the content URI without any storage
                // permission of its own.
                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                emailIntent.setType("message/rfc822");

                startActivityForResult(Intent.createChooser(emailIntent, "Choose a email client :"),7776);

            }


        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Saves the QR code view as a PNG file and shares it with a caption. The caption title comes
     * from rapoChat, or from the circle_name argument when there is no local conversation.
     */
    private void shareQRCode() {

        try {

            // This is the same file that emailShareQRCode writes, so each share overwrites the
            // last image.
            File file = new File(getContext().getFilesDir(), "circle_QRCode.png");
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();

            // Render the QR code web view into a bitmap and save it as PNG
            Bitmap bitmap = Bitmap.createBitmap(webviewCircleQRCode.getMeasuredWidth(),webviewCircleQRCode.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            canvas.drawBitmap(bitmap, 0, bitmap.getHeight(), paint);
            webviewCircleQRCode.draw(canvas);

            if(bitmap != null){
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
                byte[] imageInByte = bytes.toByteArray();
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(imageInByte);
                fos.flush();
                fos.close();

                // Sends the PNG together with a caption naming the circle, whose title comes from
                // the local conversation or else from the circle_name argument, through a chooser,
                // under request code 6775.
                startActivityForResult(Intent.createChooser(
                        new Intent(Intent.ACTION_SEND)
                                .setType("image/*")
                                .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext(), "io.garronex.fileprovider", file))
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                .putExtra(Intent.EXTRA_SUBJECT, "Rapo Circle URL")
                                .putExtra(Intent.EXTRA_TEXT, "Rapo: Scan to open Circle '" + ((rapoChat != null) ? rapoChat.getTitle() : circleName) +"'")
                        , "Choose share with:")
                        , 6775);

                Log.d("@PageQRCode", "Share called!!!" + file.getAbsolutePath());
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each button requests the single storage permission, so only the first result is read. Code
     * 6775 resumes shareQRCode and 7776 resumes emailShareQRCode; a denial only shows a toast, and
     * the user must tap the button again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (requestCode == 6775) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                shareQRCode();
            }
            else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                Toast.makeText(getContext(), "Permission denied!!", Toast.LENGTH_SHORT).show();
            }
        }
        else if (requestCode == 7776) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                emailShareQRCode();
            }
            else {
                Toast.makeText(getContext(), "Permission denied!!", Toast.LENGTH_SHORT).show();
            }
        }

    }


}
