/*
 * Downloads remote images (contact and user thumbnails, channel and page logos, QR codes) with
 * Glide as bitmaps scaled to fit 200x200, or 64x64 for the user profile photo. Each bitmap is set
 * on the passed model object and saved through the given DAO, and only after a successful save is
 * an app-wide broadcast sent so listening screens can refresh. Other methods read or write channel
 * and user nodes in the Firebase Realtime Database and copy the values into local models and DAOs;
 * the channel-details read then chains into the channel QR code download. The class holds no state
 * beyond its log tag: each call captures its arguments in callbacks, mutates the model in place,
 * and reports failures at most through logs and printed stack traces. Some image methods start
 * Glide inside an AsyncTask on AsyncTask's serial queue and others start it directly on the
 * caller's thread; in both cases the bitmap arrives later in onResourceReady.
 */
package io.garronex.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import io.garronex.GlideApp;
import io.garronex.dao.ChannelConversationDAO;
import io.garronex.dao.ChannelDAO;
import io.garronex.dao.ContactDAO;
import io.garronex.dao.RapoChannelDAO;
import io.garronex.dao.UserAccountDAO;
import io.garronex.model.Call;
import io.garronex.model.Channel;
import io.garronex.model.ChannelConversationUser;
import io.garronex.model.ChannelPage;
import io.garronex.model.Contact;
import io.garronex.model.OldChat;
import io.garronex.model.RapoChatUser;
import io.garronex.model.UserAccount;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AsyncTaskManager {
    public final static String LOG_TAG = "@Download_Thumb";

    /**
     * Sets the loaded URL and bitmap on the passed Contact before asking ContactDAO to save it, so
     * the in-memory contact keeps the new values even when the DB write returns false. The
     * synchronized lock is held only while the task is built and queued; the download and the save
     * run later outside it, so two calls can still finish in any order.
     */
    public synchronized static void updateContactThumbnail(final Context mContext, final ContactDAO contactDAO, final Contact contact, final String thumbUrl) {
        try {
            // doInBackground only builds and starts the Glide request and returns null right away.
            // The bitmap is delivered later to the Target's onResourceReady, which Glide calls on
            // the main thread by default, so the DAO write and the broadcast run there and not on
            // the AsyncTask thread.
            class DownloadImage extends AsyncTask<String, Void, Void> {

                @Override
                protected Void doInBackground(final String... strings) {
                    // fitCenter with override(200, 200) scales the image to fit inside 200x200
                    // while keeping its aspect ratio, so an 800x400 source becomes a 200x100
                    // bitmap. DiskCacheStrategy.ALL keeps both the original data and the resized
                    // result on disk, so a repeat load of the same URL can skip the network.
                    RequestOptions options = new RequestOptions()
                            .fitCenter()
                            .override(200, 200)
                            .diskCacheStrategy(DiskCacheStrategy.ALL);
                    GlideApp.with(mContext)
                            .asBitmap()
                            .apply(options)
                            .load(strings[0]).into(new Target<Bitmap>() {
                        @Override
                        public void onLoadStarted(@Nullable android.graphics.drawable.Drawable placeholder) {

                        }

                        // A failed load is neither logged nor retried, and the contact keeps
                        // whatever thumbnail and URL it had before.
                        @Override
                        public void onLoadFailed(@Nullable android.graphics.drawable.Drawable errorDrawable) {

                        }

                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            if (resource != null) {
                                // strings[0] is the thumbUrl handed to execute(), so the stored
                                // URL is the one that was requested for this bitmap.
                                contact.setThumbUrl(strings[0]);
                                contact.setPhotoThumbnail(resource);
                                if (contactDAO.updateContactThumbnail(contact)) {
                                    // The broadcast goes out only after a successful DB write.
                                    // Receivers on "io.garronex.chat" find the user id inside a Bundle
                                    // under "data".
                                    Intent intent = new Intent("io.garronex.chat");
                                    // This intent is built by hand rather than through
                                    // broadCastMessage, so it carries only "receiver" and "data"
                                    // and no "type" extra; receivers must match the event name
                                    // "contact_thumb_updted" letter for letter.
                                    intent.putExtra("receiver", "contact_thumb_updted");
                                    Bundle bundle = new Bundle();
                                    bundle.putString("user_id", contact.getRapoUserId());
                                    intent.putExtra("data", bundle);
                                    mContext.sendBroadcast(intent);
                                }
                            }
                        }

                        @Override
                        public void onLoadCleared(@Nullable android.graphics.drawable.Drawable placeholder) {

                        }

                        // Glide asks the Target for its size only when no override is set; because
                        // the options use override(200, 200), this empty getSize is not needed.
                        // Dropping the override would leave the request waiting for a size
                        // callback that never comes, and the bitmap would never load.
                        @Override
                        public void getSize(@NonNull SizeReadyCallback cb) {

                        }

                        @Override
                        public void removeCallback(@NonNull SizeReadyCallback cb) {

                        }

                        // The request is not kept and getRequest returns null, so nothing holds a
                        // handle to cancel or clear this load; each call builds a fresh anonymous
                        // Target, so no earlier request is replaced through it.
                        @Override
                        public void setRequest(@Nullable Request request) {

                        }

                        @Nullable
                        @Override
                        public Request getRequest() {
                            return null;
                        }

                        // These lifecycle hooks are empty, so the Target itself does nothing when
                        // the RequestManager it was started from stops or is destroyed.
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onStop() {

                        }

                        @Override
                        public void onDestroy() {

                        }
                    });

                    return null;
                }
            }

            DownloadImage downloadImage = new DownloadImage();
            // The passed thumbUrl is loaded without a null or empty check. A failed load
            // ends in the empty onLoadFailed, with no DB write and no broadcast. execute() uses
            // AsyncTask's serial executor, so this task queues behind other execute() calls in the
            // app.
            downloadImage.execute(thumbUrl);
        } catch (Exception e) {
            // Only exceptions raised while building or queuing the task reach this catch; anything
            // thrown later in doInBackground or onResourceReady happens on another thread or in a
            // later callback, outside this try.
            e.printStackTrace();
        }
    }

    /**
     * Skips the download when the URL is null or empty. Unlike the contact flow, only the bitmap
     * is set on the RapoChatUser; its thumb URL is not written back, and the save goes through
     * updateConversationUserLogo.
     */
    public static void downloadConversationUserThumbnail(final Context mContext, final RapoChatUser conversationUser, final RapoChannelDAO conversationUserDao) {
        try {
            // Logged before the check, so a missing URL still appears in the log as "Image URL
            // :null".
            Log.d(LOG_TAG, "Image URL :" + conversationUser.getThumbURL());
            if (conversationUser.getThumbURL() != null && !conversationUser.getThumbURL().equals("")) {
                class DownloadImage extends AsyncTask<String, Void, Void> {

                    @Override
                    protected Void doInBackground(final String... strings) {
                        RequestOptions options = new RequestOptions()
                                .fitCenter()
                                .override(200, 200)
                                .diskCacheStrategy(DiskCacheStrategy.ALL);
                        GlideApp.with(mContext)
                                .asBitmap()
                                .apply(options)
                                .load(strings[0]).into(new Target<Bitmap>() {
                            @Override
                            public void onLoadStarted(@Nullable android.graphics.drawable.Drawable placeholder) {

                            }

                            @Override
                            public void onLoadFailed(@Nullable android.graphics.drawable.Drawable errorDrawable) {

                            }

                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                if (resource != null) {
                                    conversationUser.setThumbnail(resource);
                                    if (conversationUserDao.updateConversationUserLogo(conversationUser)) {
                                        Log.d(LOG_TAG, "Channel Thumbnail updated!!!");
                                        // One Bundle with the user, channel and page keys is sent
                                        // on both the channel and the chat actions under the same
                                        // event name, so screens listening on either action can
                                        // find the affected user; a null getter result is stored
                                        // as a null string value.
                                        Bundle args = new Bundle();
                                        args.putString("user_key", conversationUser.getUserKey());
                                        args.putString("channel_key", conversationUser.getChannelKey());
                                        args.putString("page_key", conversationUser.getPageKey());
                                        broadCastMessage("io.garronex.channel", mContext, "chat_user_thumb_updated", args);
                                        broadCastMessage("io.garronex.chat", mContext, "chat_user_thumb_updated", args);
                                    }
                                }
                            }

                            @Override
                            public void onLoadCleared(@Nullable android.graphics.drawable.Drawable placeholder) {

                            }

                            @Override
                            public void getSize(@NonNull SizeReadyCallback cb) {

                            }

                            @Override
                            public void removeCallback(@NonNull SizeReadyCallback cb) {

                            }

                            @Override
                            public void setRequest(@Nullable Request request) {

                            }

                            @Nullable
                            @Override
                            public Request getRequest() {
                                return null;
                            }

                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onStop() {

                            }

                            @Override
                            public void onDestroy() {

                            }
                        });

                        return null;
                    }
                }

                DownloadImage downloadImage = new DownloadImage();
                downloadImage.execute(conversationUser.getThumbURL());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the Glide request directly on the caller's thread, with no AsyncTask, for the
     * ChannelConversationUser's photo thumbnail URL; a null or empty URL does nothing. The catch
     * around it covers only the request setup, not the later callback.
     */
    public static void updateChannelConversationUserThumbnail(final Context mContext, final ChannelConversationUser userThumbnail,
                                                              final ChannelConversationDAO userThumbnailDAO) {
        try {
            Log.d("@ChConvUserLogo", "Image URL :" + userThumbnail.getPhotoThumbnailUrl());
            if (userThumbnail.getPhotoThumbnailUrl() != null && !userThumbnail.getPhotoThumbnailUrl().equals("")) {
                RequestOptions options = new RequestOptions()
                        .fitCenter()
                        .override(200, 200)
                        .diskCacheStrategy(DiskCacheStrategy.ALL);
                GlideApp.with(mContext)
                        .asBitmap()
                        .apply(options)
                        .load(userThumbnail.getPhotoThumbnailUrl()).into(new Target<Bitmap>() {
                    @Override
                    public void onLoadStarted(@Nullable Drawable placeholder) {

                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {

                    }

                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        if (resource != null) {
                            userThumbnail.setPhotoThumbnail(resource);
                            if (userThumbnailDAO.updateChannelConversationUserLogo(userThumbnail)) {
                                Log.d("@ChConvUserLogo", "Channel Thumbnail updated!!!");
                                // The payload is the empty map's toString(), "{}", sent through
                                // the String overload, so receivers of "ch_conv_user_logo" learn
                                // that some conversation user's logo changed but not which one.
                                HashMap<String, String> args = new HashMap<>();
                                broadCastMessage("io.garronex.channel", mContext, "ch_conv_user_logo", args.toString());
                            }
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

                    @Override
                    public void setRequest(@Nullable Request request) {

                    }

                    @Nullable
                    @Override
                    public Request getRequest() {
                        return null;
                    }

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onStop() {

                    }

                    @Override
                    public void onDestroy() {

                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null URL is filtered before the try and an empty one inside it; both return without any
     * download. Otherwise the same AsyncTask-plus-Glide pattern as the contact flow stores the
     * logo bitmap and URL on the Channel and saves them with ChannelDAO.updateChannelLogo.
     */
    public static void updateChannelThumbnail(final Context mContext, final String channelLogoUrl,
                                              final Channel channel, final ChannelDAO channelDAO) {
        Log.d("@ChannelThumbnail", "Logo url:" + channelLogoUrl);
        if (channelLogoUrl != null) {
            try {
                if (!channelLogoUrl.equals("")) {
                    class DownloadImage extends AsyncTask<String, Void, Void> {

                        @Override
                        protected Void doInBackground(final String... strings) {
                            RequestOptions options = new RequestOptions()
                                    .fitCenter()
                                    .override(200, 200)
                                    .diskCacheStrategy(DiskCacheStrategy.ALL);
                            GlideApp.with(mContext)
                                    .asBitmap()
                                    .apply(options)
                                    .load(strings[0]).into(new Target<Bitmap>() {
                                @Override
                                public void onLoadStarted(@Nullable Drawable placeholder) {

                                }

                                @Override
                                public void onLoadFailed(@Nullable Drawable errorDrawable) {

                                }

                                @Override
                                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                    if (resource != null) {
                                        channel.setChannelLogo(resource);
                                        channel.setChannelLogoUrl(strings[0]);
                                        if (channelDAO.updateChannelLogo(channel)) {
                                            Log.d("@ChannelThumbnail", "Channel Thumbnail updated!!!" + channelLogoUrl);
                                            HashMap<String, String> args = new HashMap<>();
                                            Bundle params = new Bundle();
                                            // Receivers of "ch_info_thumb" find the channel's
                                            // Firebase id under "channel_fbid" inside the "data"
                                            // Bundle.
                                            params.putString("channel_fbid", channel.getFbId());
                                            broadCastMessage("io.garronex.channel", mContext, "ch_info_thumb", params);
                                        }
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

                                @Override
                                public void setRequest(@Nullable Request request) {

                                }

                                @Nullable
                                @Override
                                public Request getRequest() {
                                    return null;
                                }

                                @Override
                                public void onStart() {

                                }

                                @Override
                                public void onStop() {

                                }

                                @Override
                                public void onDestroy() {

                                }
                            });
                            return null;
                        }
                    }

                    DownloadImage downloadImage = new DownloadImage();
                    downloadImage.execute(channelLogoUrl);

                }
            } catch (Exception e) {
                // Logs the message under the channel tag before printing the stack trace; as in
                // the other flows, only errors raised while queuing the task arrive here.
                Log.d("@ChannelThumbnail", "ERROR :" + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Downloads the account's photo_url at a smaller size than the other images; a null or
     * zero-length URL does nothing. The DAO receives the id, bitmap and URL as separate values
     * rather than the whole UserAccount, and photo_url itself is left unchanged.
     */
    public static void updateUserThumbnail(final Context mContext, final UserAccount userAccount,
                                           final UserAccountDAO userAccountDAO) {
        try {
            if (userAccount.getPhoto_url() != null && userAccount.getPhoto_url().length() > 0) {
                Log.d("@UserProfile", "Downloading user photo:" + userAccount.getPhoto_url());
                class DownloadImage extends AsyncTask<String, Void, Void> {

                    @Override
                    protected Void doInBackground(final String... strings) {
                        // override(64, 64) with fitCenter scales a 640x480 photo down to 64x48,
                        // keeping the aspect ratio inside a 64x64 box.
                        RequestOptions options = new RequestOptions()
                                .fitCenter()
                                .override(64, 64)
                                .diskCacheStrategy(DiskCacheStrategy.ALL);
                        GlideApp.with(mContext)
                                .asBitmap()
                                .apply(options)
                                .load(strings[0]).into(new Target<Bitmap>() {
                            @Override
                            public void onLoadStarted(@Nullable Drawable placeholder) {

                            }

                            @Override
                            public void onLoadFailed(@Nullable Drawable errorDrawable) {

                            }

                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                if (resource != null) {

                                    userAccount.setPhoto(resource);
                                    // The bitmap is read back through getPhoto() right after
                                    // setPhoto, and the rapo id together with the URL identifies
                                    // the row; a false result logs a failure and skips both
                                    // broadcasts.
                                    if (userAccountDAO.updateProfilePhoto(userAccount.getRapoId(), userAccount.getPhoto(), userAccount.getPhoto_url())) {
                                        Log.d("@UserProfile", "User Profile thumbnail updated!!!");
                                        HashMap<String, String> args = new HashMap<>();
                                        // The channel action gets an empty Bundle, while the
                                        // "io.garronex" action gets the String "{}". Each receiver
                                        // must read "data" with the matching type.
                                        broadCastMessage("io.garronex.channel", mContext, "profile_update", new Bundle());
                                        broadCastMessage("io.garronex", mContext, "profile_update", args.toString());
                                    } else {
                                        Log.d("@UserProfile", "DB update failed!");
                                    }
                                } else {
                                    Log.d("@UserProfile", "Update failed");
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

                            @Override
                            public void setRequest(@Nullable Request request) {

                            }

                            @Nullable
                            @Override
                            public Request getRequest() {
                                return null;
                            }

                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onStop() {

                            }

                            @Override
                            public void onDestroy() {

                            }
                        });
                        return null;
                    }
                }

                DownloadImage downloadImage = new DownloadImage();
                downloadImage.execute(userAccount.getPhoto_url());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes a fixed set of fields to channel_details/<fbId> in the Firebase Realtime Database:
     * is_live and status set to 1, login provider "gp", access type 0, no allowed domains and all
     * three counters at 0, plus the creator from getCrBy. updateChildren changes only these nine
     * keys and leaves the node's other children, such as unique_id or qr_code_url, as they are.
     * These are keys that getNUpdateChannelDetailsFromFB later copies back into the Channel.
     */
    public static void updateChannelDetails(final Context context, final Channel channel, final ChannelDAO channelDAO) {
        final Map<String, Object> modifiedChannel = new HashMap<>();
        modifiedChannel.put("cr_by", channel.getCrBy());
        modifiedChannel.put("is_live", 1);
        modifiedChannel.put("status", 1);
        modifiedChannel.put("login_provider", "gp");
        modifiedChannel.put("user_access_type", 0);
        modifiedChannel.put("allowed_domains", "");
        modifiedChannel.put("access_count", 0);
        modifiedChannel.put("blocked_count", 0);
        modifiedChannel.put("new_req_count", 0);
        DatabaseReference rapoFirebaseRef = FirebaseDatabase.getInstance().getReference();
        // The path is built by string concatenation, so a null fbId writes under
        // "channel_details/null".
        DatabaseReference channelDetailsRef = rapoFirebaseRef.child("channel_details/" + channel.getFbId());
        // The completion listener is empty, so a rejected or failed write is not reported, and
        // nothing local changes either way.
        channelDetailsRef.updateChildren(modifiedChannel, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {

            }
        });
    }

    /**
     * Same logo flow as updateChannelThumbnail but for a ChannelPage, and without an AsyncTask:
     * the Glide request starts on the caller's thread. On a successful save, "ch_page_info_thumb"
     * carries both the parent channel's and the page's Firebase ids so receivers can locate the
     * page under its channel.
     */
    public static void updateChannelPageLogo(final Context mContext, final String logoUrl,
                                             final ChannelPage channelPage, final ChannelDAO channelDAO) {
        Log.d("@ChannelThumbnail", "Logo url:" + logoUrl);
        if (logoUrl != null) {
            try {
                if (!logoUrl.equals("")) {
                    RequestOptions options = new RequestOptions()
                            .fitCenter()
                            .override(200, 200)
                            .diskCacheStrategy(DiskCacheStrategy.ALL);
                    GlideApp.with(mContext)
                            .asBitmap()
                            .apply(options)
                            .load(logoUrl).into(new Target<Bitmap>() {
                        @Override
                        public void onLoadStarted(@Nullable Drawable placeholder) {

                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {

                        }

                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            if (resource != null) {
                                channelPage.setLogo(resource);
                                channelPage.setLogoUrl(logoUrl);
                                if (channelDAO.updateChannelPageLogo(channelPage)) {
                                    Log.d("@ChannelPage", "Channel page Thumbnail updated!!!" + logoUrl);
                                    HashMap<String, String> args = new HashMap<>();
                                    Bundle params = new Bundle();
                                    params.putString("channel_fbid", channelPage.getChannelFBID());
                                    params.putString("channel_page_fbid", channelPage.getFbID());
                                    broadCastMessage("io.garronex.channel", mContext, "ch_page_info_thumb", params);
                                }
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

                        @Override
                        public void setRequest(@Nullable Request request) {

                        }

                        @Nullable
                        @Override
                        public Request getRequest() {
                            return null;
                        }

                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onStop() {

                        }

                        @Override
                        public void onDestroy() {

                        }
                    });
                }
            } catch (Exception e) {
                Log.d("@ChannelThumbnail", "ERROR :" + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the page's QR code image, sets it with its URL on the ChannelPage and saves it through
     * updateChannelPageQRCode; a null or empty URL returns without a request. There is no try
     * here, so an exception while building the request propagates to the caller.
     */
    public static void updateChannelPageQRCode(final Context context, final ChannelPage channelPage,
                                               final String qrCodeUrl, final ChannelDAO channelDAO) {
        if (qrCodeUrl != null && qrCodeUrl.length() > 0) {
            RequestOptions options = new RequestOptions()
                    .fitCenter()
                    .override(200, 200)
                    .diskCacheStrategy(DiskCacheStrategy.ALL);
            GlideApp.with(context)
                    .asBitmap()
                    .apply(options)
                    .load(qrCodeUrl).into(new Target<Bitmap>() {
                @Override
                public void onLoadStarted(@Nullable Drawable placeholder) {

                }

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {

                }

                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    if (resource != null) {
                        channelPage.setQrCode(resource);
                        channelPage.setQrCodeURL(qrCodeUrl);
                        if (channelDAO.updateChannelPageQRCode(channelPage)) {
                            Log.d("@ChannelPageGet", "Channel Page QRCode updated!!!");
                            Bundle args = new Bundle();
                            // Only the page's Firebase id is sent, under "channel_page_fbid";
                            // unlike the page logo broadcast, the channel id is not included.
                            args.putString("channel_page_fbid", channelPage.getFbID());
                            broadCastMessage("io.garronex.channel", context, "ch_page_qr_code", args);
                        }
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

                @Override
                public void setRequest(@Nullable Request request) {

                }

                @Nullable
                @Override
                public Request getRequest() {
                    return null;
                }

                @Override
                public void onStart() {

                }

                @Override
                public void onStop() {

                }

                @Override
                public void onDestroy() {

                }
            });
        }
    }

    /**
     * Runs the QR code download for an OldChat through a local AsyncTask on the serial executor; a
     * null or empty URL does nothing. The chat receives the bitmap and the requested URL,
     * params[0], before ChannelDAO.updateChannelPageChatQRCode saves it.
     */
    public static void updateChannelPageChatQRCode(final Context context, final OldChat chat, final String qrCodeUrl, final ChannelDAO channelDAO) {
        if (qrCodeUrl != null && qrCodeUrl.length() > 0) {
            class ImageDownloadTask extends AsyncTask<String, Void, Void> {
                @Override
                protected Void doInBackground(String... params) {
                    RequestOptions options = new RequestOptions()
                            .fitCenter()
                            .override(200, 200)
                            .diskCacheStrategy(DiskCacheStrategy.ALL);
                    GlideApp.with(context)
                            .asBitmap()
                            .apply(options)
                            .load(params[0]).into(new Target<Bitmap>() {
                        @Override
                        public void onLoadStarted(@Nullable Drawable placeholder) {

                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {

                        }

                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            if (resource != null) {
                                // This inner try stops an exception from the setters, the DAO
                                // write or the Bundle building from escaping Glide's callback; it
                                // is printed, and the broadcast is skipped.
                                try {
                                    chat.setQrCode(resource);
                                    chat.setQrCodeUrl(params[0]);
                                    if (channelDAO.updateChannelPageChatQRCode(chat)) {
                                        Log.d("@ChatQRCode", "Chat QRCode updated!!!");
                                        Bundle args = new Bundle();
                                        // The ids are stored with putLong, so receivers of
                                        // "chat_qr_code" must read "ch_id" and "ch_page_id" with
                                        // getLong; reading them as strings yields null.
                                        args.putLong("ch_id", chat.getChannelId());
                                        args.putLong("ch_page_id", chat.getChannelPageId());
                                        broadCastMessage("io.garronex.chat", context, "chat_qr_code", args);
                                    }
                                } catch (Exception ee) {
                                    ee.printStackTrace();
                                }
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

                        @Override
                        public void setRequest(@Nullable Request request) {

                        }

                        @Nullable
                        @Override
                        public Request getRequest() {
                            return null;
                        }

                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onStop() {

                        }

                        @Override
                        public void onDestroy() {

                        }
                    });

                    return null;
                }
            }

            ImageDownloadTask imageDownloadTask = new ImageDownloadTask();
            imageDownloadTask.execute(qrCodeUrl);
        }
    }

    /**
     * Same as the chat QR code flow but for a call. It broadcasts "call_qr_code_updated" on
     * "io.garronex.call".
     */
    public static void updateChannelPageCallQRCode(final Context context, final Call call, final String qrCodeUrl, final ChannelDAO channelDAO) {
        if (qrCodeUrl != null && qrCodeUrl.length() > 0) {
            class ImageDownloadTask extends AsyncTask<String, Void, Void> {
                @Override
                protected Void doInBackground(String... params) {
                    RequestOptions options = new RequestOptions()
                            .fitCenter()
                            .override(200, 200)
                            .diskCacheStrategy(DiskCacheStrategy.ALL);
                    GlideApp.with(context)
                            .asBitmap()
                            .apply(options)
                            .load(params[0]).into(new Target<Bitmap>() {
                        @Override
                        public void onLoadStarted(@Nullable Drawable placeholder) {

                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {

                        }

                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            if (resource != null) {
                                try {
                                    call.setQrCode(resource);
                                    call.setQrCodeUrl(params[0]);
                                    if (channelDAO.updateChannelPageCallQRCode(call)) {
                                        Log.d("@CallQRCode", "Call QRCode updated!!!");
                                        Bundle args = new Bundle();
                                        args.putLong("ch_id", call.getChannelId());
                                        // The call flow identifies the page by its Firebase id
                                        // string under "page_fbid", while the chat flow sends a
                                        // numeric "ch_page_id", so receivers of the two events
                                        // read different keys and types.
                                        args.putString("page_fbid", call.getPageFBID());
                                        broadCastMessage("io.garronex.call", context, "call_qr_code_updated", args);
                                    }
                                } catch (Exception ee) {
                                    ee.printStackTrace();
                                }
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

                        @Override
                        public void setRequest(@Nullable Request request) {

                        }

                        @Nullable
                        @Override
                        public Request getRequest() {
                            return null;
                        }

                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onStop() {

                        }

                        @Override
                        public void onDestroy() {

                        }
                    });

                    return null;
                }
            }

            ImageDownloadTask imageDownloadTask = new ImageDownloadTask();
            imageDownloadTask.execute(qrCodeUrl);
        }
    }

    /**
     * Loads a channel QR code directly through Glide, stores the bitmap and URL on the Channel and
     * saves them with updateChannelQrCode. getNUpdateChannelDetailsFromFB calls this from its
     * Firebase callback after saving the channel details, so this save lands after that one.
     */
    public static void updateChannelQRCode(final Context context, final Channel channel, final String qrCodeUrl, final ChannelDAO channelDAO) {
        if (qrCodeUrl != null && qrCodeUrl.length() > 0) {
            RequestOptions options = new RequestOptions()
                    .fitCenter()
                    .override(200, 200)
                    .diskCacheStrategy(DiskCacheStrategy.ALL);
            GlideApp.with(context)
                    .asBitmap()
                    .apply(options)
                    .load(qrCodeUrl).into(new Target<Bitmap>() {
                @Override
                public void onLoadStarted(@Nullable Drawable placeholder) {

                }

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {

                }

                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    if (resource != null) {
                        try {
                            channel.setQrCode(resource);
                            channel.setQrCodeUrl(qrCodeUrl);
                            if (channelDAO.updateChannelQrCode(channel)) {
                                Log.d("@ChannelGet", "Channel QRCode updated!!!");
                                HashMap<String, String> args = new HashMap<>();
                                // The data is "{}" from an empty map, so "ch_qr_code" receivers
                                // are told only that some channel's QR code changed, with no
                                // channel id.
                                broadCastMessage("io.garronex.channel", context, "ch_qr_code", args.toString());
                            }
                        } catch (Exception ee) {
                            ee.printStackTrace();
                        }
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

                @Override
                public void setRequest(@Nullable Request request) {

                }

                @Nullable
                @Override
                public Request getRequest() {
                    return null;
                }

                @Override
                public void onStart() {

                }

                @Override
                public void onStop() {

                }

                @Override
                public void onDestroy() {

                }
            });

        }
    }

    /**
     * Reads channel_details/<channelFBId> once, copies the known keys into the Channel, saves it
     * with ChannelDAO.updateChannelDetails, broadcasts "ch_data_update", and then starts the QR
     * code download when the node has qr_code_url. The QR step sits outside the save check, so it
     * runs even when the details save returns false. The task goes to THREAD_POOL_EXECUTOR so it
     * does not wait behind the serial execute() queue the image tasks use; doInBackground only
     * registers the listener, and the data arrives later in onDataChange.
     */
    public static void getNUpdateChannelDetailsFromFB(final Context context, final ChannelDAO channelDAO,
                                                      final Channel channel, final String channelFBId) {
        DatabaseReference rapoFirebaseRef = FirebaseDatabase.getInstance().getReference();
        final String[] validDomains = {"https://site-one.example", "https://site-two.example", "https://site-three.example"};
        Log.d("@ChannelGet", "Getting channel details :" + channelFBId);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    rapoFirebaseRef.child("channel_details/" + channelFBId).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot != null) {
                                try {
                                    Log.d("@ChannelGet", "Got Channel Details....");
                                    // A node with key/value children comes back as a map. When the
                                    // node does not exist, getValue() returns null, the first
                                    // containsKey call throws, and the catch below ends the update
                                    // with nothing saved or broadcast.
                                    Map<String, Object> channelDetails = (HashMap<String, Object>) dataSnapshot.getValue();
                                    if (channelDetails.containsKey("is_live")) {
                                        // Whole numbers come back from Firebase as Long, so
                                        // toString gives "1" and parseInt yields 1. A stored 1.5
                                        // would give "1.5" and throw NumberFormatException,
                                        // skipping every later field, the save and the broadcast,
                                        // while setters already called stay applied to the
                                        // in-memory Channel.
                                        channel.setLive(Integer.parseInt(channelDetails.get("is_live").toString()));
                                    }

                                    // updateChannelDetails does not write is_url_live, so after
                                    // that write this key holds whatever was stored before or is
                                    // absent, in which case the channel's current value is kept.
                                    if (channelDetails.containsKey("is_url_live")) {
                                        channel.setUrlLive(Integer.parseInt(channelDetails.get("is_url_live").toString()));
                                    }

                                    channel.getDomainUniqueId();
                                    // A missing unique_id leaves the current value on channel.
                                    if (channelDetails.get("unique_id") != null) {
                                        channel.setDomainUniqueId(channelDetails.get("unique_id").toString());
                                    }
                                    if (channelDetails.containsKey("unique_name")) {
                                        channel.setDomainURI(channelDetails.get("unique_name").toString());
                                    }
                                    if (channelDetails.containsKey("user_access_type")) {
                                        channel.setUserAccessType(Integer.parseInt(channelDetails.get("user_access_type").toString()));
                                    }

                                    if (channelDetails.containsKey("allowed_domains")) {
                                        channel.setAccessUserDomains(channelDetails.get("allowed_domains").toString());
                                    }

                                    if (channelDetails.containsKey("login_provider")) {
                                        channel.setLoginProviders((channelDetails.get("login_provider").toString()));
                                    }

                                    if (channelDetails.containsKey("access_count")) {
                                        channel.setChannelUsersCount(Integer.parseInt(channelDetails.get("access_count").toString()));
                                    }

                                    if (channelDetails.containsKey("blocked_count")) {
                                        channel.setBlockedUsersCount(Integer.parseInt(channelDetails.get("blocked_count").toString()));
                                    }

                                    if (channelDetails.containsKey("new_req_count")) {
                                        channel.setNewUserReqCount(Integer.parseInt(channelDetails.get("new_req_count").toString()));
                                    }

                                    // The save happens after every field above is copied, so the
                                    // row reflects the whole snapshot; the broadcast names the
                                    // channel by "channel_fbid" and goes out only when the DAO
                                    // reports success.
                                    if (channelDAO.updateChannelDetails(channel)) {
                                        Log.d("@ChannelGet", channel.getTitle() + " Channel data updated!!!");
                                        Bundle args = new Bundle();
                                        args.putString("channel_fbid", channel.getFbId());
                                        broadCastMessage("io.garronex.channel", context, "ch_data_update", args);
                                    }
                                    if (channelDetails.containsKey("qr_code_url")) {
                                        if (String.valueOf(channelDetails.get("qr_code_url")) != null) {
                                            Log.d("@ChannelGet", "QR code URL:" + channelDetails.get("qr_code_url").toString());
                                            // Hands over to updateChannelQRCode, which loads and
                                            // saves the image and later broadcasts "ch_qr_code" on
                                            // its own.
                                            updateChannelQRCode(context, channel, channelDetails.get("qr_code_url").toString(), channelDAO);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // A cancelled read, for example one refused by database rules, is ignored:
                        // the Channel and its row stay unchanged and nothing is logged.
                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                } catch (Exception e) {
                    // This catch covers only registering the listener; exceptions while handling
                    // the snapshot are caught inside onDataChange.
                    e.printStackTrace();
                }

                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reads user_status/<rapoId>/color_code once, stores the value's string form on the
     * UserAccount and saves it with updateUserColor. A missing value leaves the account untouched;
     * unlike the image flows, no broadcast follows the save, and a false result is silent.
     */
    public static void updateUserAccountColor(final UserAccount userAccount,
                                              final UserAccountDAO userAccountDAO) {
        try {
            DatabaseReference rapoFirebaseRef = FirebaseDatabase.getInstance().getReference();
            if (rapoFirebaseRef != null) {
                rapoFirebaseRef.child("user_status/" + userAccount.getRapoId() + "/color_code").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                            // A number stored at this path becomes its string form, so a Long 5 is
                            // kept as "5".
                            String colorCode = dataSnapshot.getValue().toString();
                            userAccount.setColorCode(colorCode);
                            if (userAccountDAO.updateUserColor(userAccount)) {
                                Log.d("@UserAccount", "Color code updated!!!" + userAccount.getColorCode());
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the user's personal channel by querying rapo_channels/<userRapoId> for children whose
     * "type" is "p", then saves that child's key as the personal channel Firebase id on the
     * conversation user and, when one is given, on the contact. The contact is updated only after
     * the conversation save succeeds; a null convContact limits the update to the conversation
     * user.
     */
    public static void getUserPersonalChannelID(final ChannelConversationDAO conversationDAO,
                                                final ContactDAO contactDAO,
                                                final ChannelConversationUser channelConversationUser,
                                                final Contact convContact) {
        try {
            FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
            DatabaseReference conversationChannelRef = firebaseDatabase.getReference();
            if (conversationChannelRef != null) {
                // With equalTo, all matches share the same "type" value, so Firebase returns them
                // in key order and the first child is the one with the lowest key.
                conversationChannelRef.child("rapo_channels/" + channelConversationUser.getUserRapoId())
                        .orderByChild("type")
                        .equalTo("p")
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                                    // Only the first child with a key is used
                                    for (DataSnapshot channelSnap : dataSnapshot.getChildren()) {
                                        String channelKey = channelSnap.getKey();
                                        if (channelKey != null) {
                                            channelConversationUser.setPersonalChannelFBID(channelKey);
                                            if (conversationDAO.updateChannelConversationUserPersonalChannelId(channelConversationUser)) {
                                                Log.d("@ChatNow", "Conversation personal channel fbid is updated!!!");
                                                if (convContact != null) {
                                                    convContact.setPersonalChannelFBID(channelKey);
                                                    if (contactDAO.updateContactPersonalChannelFBID(convContact)) {
                                                        Log.d("@ChatNow", "Contact channel fbid is updated!!!" + convContact.getChannelFBID());
                                                    }
                                                }
                                            }
                                            // The loop stops after the first key whether or not
                                            // the saves succeeded, so a failed save is not retried
                                            // with another matching channel.
                                            break;
                                        }
                                    }
                                }
                            }

                            // Cancelled or refused reads are dropped silently; neither model is
                            // changed.
                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends an implicit broadcast whose action is the receiver argument, with the event name under
     * both "type" and "receiver" and the String payload under "data". For example,
     * ("io.garronex.channel", ctx, "ch_qr_code", "{}") yields action io.garronex.channel, type and
     * receiver "ch_qr_code", and data "{}". A null event name still sends the broadcast, with the
     * action alone and no extras.
     */
    public static void broadCastMessage(String receiver, Context context, String pAppStat, String sParams) {
        Intent intent = new Intent(receiver);
        if (pAppStat != null) {
            intent.putExtra("type", pAppStat);
            intent.putExtra("receiver", pAppStat);
            intent.putExtra("data", sParams);

        }
        context.sendBroadcast(intent);
    }

    /**
     * Bundle variant of the same broadcast, used in this class for payloads that carry ids;
     * receivers read "data" with getBundleExtra, and getStringExtra returns null for it. Because
     * "io.garronex.channel" receives both String and Bundle payloads, its listeners should check
     * "type" before choosing the getter.
     */
    private static void broadCastMessage(String receiver, Context context, String pAppStat, Bundle sParams) {
        Intent intent = new Intent(receiver);
        if (pAppStat != null) {
            intent.putExtra("type", pAppStat);
            intent.putExtra("receiver", pAppStat);
            intent.putExtra("data", sParams);

        }
        context.sendBroadcast(intent);
    }
}
