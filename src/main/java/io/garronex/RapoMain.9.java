package io.garronex;
import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.HttpsCallableResult;
import io.garronex.dao.RapoChannelDAO;
import io.garronex.model.RapoChannel;
import io.garronex.util.NetworkUtil;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Main activity. It implements the event handlers of its fragments and queue, invite and
 * notification dialogs, and hosts the new-channel dialog.
 */
public class RapoMain extends BaseAppCompatActivity implements RapoMainBusinessFragment.BusinessFragmentEventListener, RapoMainPersonalFragment.PersonalFragmentEventListener, RapoChatQueueDialogFragment.ChatQueueHandler,
                                                                RapoCallQueueDialogFragment.CallQueueHandler, RapoPersonalInviteDialogFragment.PersonalInviteHandler, RapoNotificationsDialogFragment.NotificationHandler {
    /**
     * Static, so these timers and the touch flag are shared by every dialog this class opens and
     * outlive a single dialog.
     */
    private static Timer channelPageTitleTimer;
    private static Timer channelPageUniqueTimer;
    private static Timer channelTitleTimer;
    private static boolean isChannelPageUniqueTouched;
    private Context mContext;
    private FirebaseFunctions mFunctions;
    private Dialog newChannelDialog;
    /**
     * True once the page unique name is accepted. The save button requires it.
     */
    private boolean isChannelUniqueTestDone = false;
    private boolean isPageUniqueTestDone = false;
    private boolean isRecommandedWord = false;

    @Override
    public void addNewChannel(RapoChannelDAO channelDAO) {
        try {
            // A status of 0 stops here, before any dialog state or field is changed.
            if (NetworkUtil.getConnectivityStatus(getApplicationContext()) == 0) {
                Toast.makeText(mContext, "Please check internet connection!", Toast.LENGTH_SHORT).show();
                return;
            }

            // Starts as true so the default "page1" passes the save check without a lookup. Only a
            // later edit of the page unique name can hold the save button back.
            isPageUniqueTestDone = true;
            // Channel an added page belongs to; null means a new channel is created
            RapoChannel selChannel[] = new RapoChannel[1];
            selChannel[0] = null;

            getExistingChannelList(channelDAO.getChannelListByTypes(new String[]{"0", "2"}, false));

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
            final View channelNewView = getLayoutInflater().inflate(R.layout.channel_new, null);
            alertDialog.setView(channelNewView);

            final ProgressBar channelProgressBar = (ProgressBar) channelNewView.findViewById(R.id.channelProgressbar);
            final TextView txtChannelNewPopupTitle = (TextView) channelNewView.findViewById(R.id.txtChannelNewPopupTitle);
            final EditText txtChannelUniqueName = (EditText) channelNewView.findViewById(R.id.txtChannelUniqueName);
            final ProgressBar progressChannelUnique = (ProgressBar) channelNewView.findViewById(R.id.progressChannelUnique);
            final ImageView imgChannelUniqueNameComplete = (ImageView) channelNewView.findViewById(R.id.imgChannelUniqueNameComplete);
            final TextView labelChannelDomain = (TextView) channelNewView.findViewById(R.id.labelChannelDomain);
            final ImageView imgCloseChannelNewPopup = (ImageView) channelNewView.findViewById(R.id.imgCloseChannelNewPopup);
            final EditText txtChannelTitle = (EditText) channelNewView.findViewById(R.id.txtChannelTitle);
            final EditText txtChannelPageTitle = (EditText) channelNewView.findViewById(R.id.txtChannelPageTitle);
            final ProgressBar progressChannelPageUnique = (ProgressBar) channelNewView.findViewById(R.id.progressChannelPageUnique);
            final EditText txtChannelPageUniqueName = (EditText) channelNewView.findViewById(R.id.txtChannelPageUniqueName);
            final ImageView imgPageUniqueNameComplete = (ImageView) channelNewView.findViewById(R.id.imgPageUniqueNameComplete);
            final LinearLayout panelChannelUniqueNameBlock = (LinearLayout) channelNewView.findViewById(R.id.panelChannelUniqueNameBlock);
            final Button btnSaveChannel = (Button) channelNewView.findViewById(R.id.btnSaveChannel);
            final TextView labelPageDomain = (TextView) channelNewView.findViewById(R.id.labelPageDomain);
            final LinearLayout panelPageUniqueName = (LinearLayout) channelNewView.findViewById(R.id.panelPageUniqueName);
            final ProgressBar progressChannelCreate = (ProgressBar) channelNewView.findViewById(R.id.progressChannelCreate);
            // Created before the listeners are attached because the close and save handlers refer
            // to newChannelDialog.
            newChannelDialog = alertDialog.create();

            imgCloseChannelNewPopup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    newChannelDialog.dismiss();
                }
            });

            // These defaults are set before any watcher is attached (268 and 278), so they trigger
            // no derivation, no availability check and no change to the save button.
            txtChannelPageTitle.setText("Page1");
            txtChannelPageUniqueName.setText("page1");

            TextWatcher channelTitleWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // An empty title drops any selected channel, so the dialog falls back to
                    // creating a new channel.
                    if (s != null && s.toString().length() == 0) {
                        selChannel[0] = null;
                        btnSaveChannel.setText("Create Channel and Page");
                    }

                    // With a selected channel, the title no longer drives the unique name. The
                    // channel's own unique name is shown instead.
                    if (selChannel[0] == null) {
                        if (s != null && s.toString().length() > 0) {
                            // At least 3 characters are needed before a unique name is derived,
                            // matching the minimum length used by the availability watchers.
                            if (s.length() > 2) {
                                // Trims, lowercases and turns each run of spaces into one hyphen.
                                // For example, "My  Shop " becomes "my-shop".
                                String uniqueName = txtChannelTitle.getText().toString().trim().toLowerCase().replaceAll(" +", "-");
                                // Writing the unique name fires uniqueNameWatcher, which schedules
                                // the availability check. Title typing therefore leads to a check
                                // without touching this field.
                                txtChannelUniqueName.setText(uniqueName);
                                String channelPath = "https://" + uniqueName + ".site.example";
                                Spannable wordtoSpan = new SpannableString(channelPath);
                                wordtoSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(RapoMain.this, R.color.clr_domain)), 8, uniqueName.length() + 8,
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                labelChannelDomain.setText(wordtoSpan);

                                // The page URL is the channel URL plus a trailing slash, with the
                                // same span range.
                                String pagePath = "https://" + uniqueName + ".site.example/";
                                Spannable wordtoSpan2 = new SpannableString(pagePath);
                                wordtoSpan2.setSpan(new ForegroundColorSpan(ContextCompat.getColor(RapoMain.this, R.color.clr_domain)), 8, uniqueName.length() + 8,
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                labelPageDomain.setText(wordtoSpan2);

                                panelChannelUniqueNameBlock.setVisibility(View.VISIBLE);
                            } else {
                                if (channelTitleTimer != null) {
                                    channelTitleTimer.cancel();
                                }

                                isChannelUniqueTestDone = false;
                                // This setText also fires uniqueNameWatcher. With empty text, that
                                // only cancels the timer again.
                                txtChannelUniqueName.setText("");
                                panelChannelUniqueNameBlock.setVisibility(View.GONE);
                                progressChannelUnique.setVisibility(View.GONE);
                                imgChannelUniqueNameComplete.setVisibility(View.GONE);
                            }
                        } else {
                            if (channelTitleTimer != null) {
                                channelTitleTimer.cancel();
                            }

                            isChannelUniqueTestDone = false;
                            txtChannelUniqueName.setText("");
                            panelChannelUniqueNameBlock.setVisibility(View.GONE);
                            progressChannelUnique.setVisibility(View.GONE);
                            imgChannelUniqueNameComplete.setVisibility(View.GONE);
                        }
                    } else {
                        txtChannelUniqueName.setText(selChannel[0].getUniqueName());
                        String channelPath = "https://" + selChannel[0].getUniqueName() + ".site.example";
                        Spannable wordtoSpan = new SpannableString(channelPath);
                        wordtoSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(RapoMain.this, R.color.clr_domain)), 8, selChannel[0].getUniqueName().length() + 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        labelChannelDomain.setText(wordtoSpan);
                        String pagePath = "https://" + selChannel[0].getUniqueName() + ".site.example/";
                        Spannable wordtoSpan2 = new SpannableString(pagePath);
                        wordtoSpan2.setSpan(new ForegroundColorSpan(ContextCompat.getColor(RapoMain.this, R.color.clr_domain)), 8, selChannel[0].getUniqueName().length() + 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        labelPageDomain.setText(wordtoSpan2);

                        panelChannelUniqueNameBlock.setVisibility(View.VISIBLE);
                    }
                }
            };

            txtChannelTitle.addTextChangedListener(channelTitleWatcher);

            TextWatcher uniqueNameWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Availability is checked only when a new channel is being created. With a
                    // selected channel, this field mirrors that channel's name and is not checked.
                    if (selChannel[0] == null) {
                        if (s != null && s.toString().length() > 2) {
                            if (channelTitleTimer != null) {
                                channelTitleTimer.cancel();
                            }

                            // Check availability only after typing has paused
                            channelTitleTimer = new Timer();
                            channelTitleTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // TimerTask runs on the timer's own thread, and views may only
                                    // be touched on the UI thread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A set isRecommandedWord suppresses exactly one
                                            // scheduled check and is cleared here, so the next
                                            // edit is checked again.
                                            if (!isRecommandedWord){
                                                checkChannelUniqueName(s.toString(), channelNewView);
                                            }else{
                                                isRecommandedWord = false;
                                            }
                                        }
                                    });
                                }
                            }, 2000);
                        } else {
                            if (channelTitleTimer != null) {
                                channelTitleTimer.cancel();
                            }
                        }
                    }
                }
            };

            txtChannelUniqueName.addTextChangedListener(uniqueNameWatcher);

            TextWatcher pageTitleWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(final Editable editable) {
                    if (editable.toString().length() > 2) {
                        // Typing a page title counts as touching the unique name. The derived name
                        // written at 249 then goes through the same disable-and-verify path as
                        // manual edits.
                        isChannelPageUniqueTouched = true;
                        if (channelPageTitleTimer != null) {
                            channelPageTitleTimer.cancel();
                        }

                        // Save stays disabled from the first qualifying keystroke until the page
                        // unique name has been verified.
                        btnSaveChannel.setBackgroundResource(R.drawable.bg_btn7);
                        btnSaveChannel.setTextColor(ContextCompat.getColor(mContext, R.color.clr_light_gray));
                        btnSaveChannel.setEnabled(false);

                        channelPageTitleTimer = new Timer();
                        channelPageTitleTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Unlike the channel name, each single space becomes its
                                        // own hyphen, and lowercasing comes after the replace. For
                                        // example, "Page  Two" becomes "page--two".
                                        String pageUniqueName = txtChannelPageTitle.getText().toString().trim().replace(" ", "-").toLowerCase();
                                        txtChannelPageUniqueName.setText(pageUniqueName);
                                        // Posted so the caret moves to the end only after setText
                                        // has been applied to the view.
                                        txtChannelPageUniqueName.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                txtChannelPageUniqueName.setSelection(txtChannelPageUniqueName.length());
                                            }
                                        });
                                    }
                                });
                            }
                        }, 2000);
                    }

                    // Clearing the page title clears the derived unique name too. If the field was
                    // touched, that disables save and hides the progress and tick icons.
                    if (editable.toString().length() == 0) {
                        txtChannelPageUniqueName.setText("");
                    }
                }
            };

            txtChannelPageTitle.addTextChangedListener(pageTitleWatcher);

            txtChannelPageUniqueName.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    isChannelPageUniqueTouched = true;
                    // Returning false lets the EditText still handle the touch for focus and
                    // cursor placement.
                    return false;
                }
            });

            txtChannelPageUniqueName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(final Editable s) {
                    Log.d("@ChPageUnique", "#" + s.toString());
                    // Until the user has touched this field or typed a page title longer than 2
                    // characters, text changes leave the save button alone. This keeps the default
                    // "page1" saveable.
                    if (isChannelPageUniqueTouched) {
                        btnSaveChannel.setBackgroundResource(R.drawable.bg_btn7);
                        btnSaveChannel.setTextColor(ContextCompat.getColor(mContext, R.color.clr_light_gray));
                        btnSaveChannel.setEnabled(false);

                        if (s.toString().length() > 2) {
                            if (channelPageUniqueTimer != null) {
                                channelPageUniqueTimer.cancel();
                            }

                            channelPageUniqueTimer = new Timer();
                            channelPageUniqueTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // This runs on the timer thread. A remote page-name check
                                    // happens only for an existing channel. For a new channel, the
                                    // name is accepted locally once it is longer than 2
                                    // characters.
                                    if (s.toString().length() > 2 && selChannel[0] != null) {
                                        // This call is made from the timer thread, not the UI
                                        // thread.
                                        checkChannelPageUniqueName(s.toString(), channelNewView, 1, selChannel[0]);
                                    } else {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                imgPageUniqueNameComplete.setImageResource(R.drawable.ic_tick_complete_green);
                                                imgPageUniqueNameComplete.setVisibility(View.VISIBLE);
                                                isPageUniqueTestDone = true;
                                                progressChannelPageUnique.setVisibility(View.GONE);
                                                txtChannelPageUniqueName.setEnabled(true);

                                                btnSaveChannel.setBackgroundResource(R.drawable.bg_btn2);
                                                btnSaveChannel.setTextColor(ContextCompat.getColor(RapoMain.this, R.color.colorWhite));
                                                btnSaveChannel.setEnabled(true);
                                            }
                                        });
                                    }
                                }
                            }, 1000);
                        } else {
                            progressChannelPageUnique.setVisibility(View.GONE);
                            imgPageUniqueNameComplete.setVisibility(View.GONE);
                        }
                    }
                }
            });

            btnSaveChannel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checks run in order, and the first failing field takes focus. Only the page
                    // uniqueness flag is checked beyond non-empty text.
                    if (txtChannelTitle.getText().toString().trim().length() == 0) {
                        Toast.makeText(mContext, "Please enter channel title!!!", Toast.LENGTH_SHORT).show();
                        txtChannelTitle.requestFocus();
                    } else if (txtChannelPageTitle.getText().toString().trim().length() == 0) {
                        Toast.makeText(mContext, "Please enter channel page title!!!", Toast.LENGTH_SHORT).show();
                        txtChannelPageTitle.requestFocus();
                    } else if (txtChannelPageUniqueName.getText().toString().length() == 0) {
                        Toast.makeText(mContext, "Please enter channel page title!!!", Toast.LENGTH_SHORT).show();
                        txtChannelPageUniqueName.requestFocus();
                    } else if (!isPageUniqueTestDone) {
                        Toast.makeText(mContext, "Page name availability not verified!!!", Toast.LENGTH_SHORT).show();
                        txtChannelPageUniqueName.requestFocus();
                    } else {
                        channelProgressBar.setVisibility(View.VISIBLE);
                        progressChannelCreate.setVisibility(View.VISIBLE);
                        // Disabled while the request is in flight so repeated taps do not send it
                        // twice. Only the failure paths enable it again.
                        btnSaveChannel.setBackgroundResource(R.drawable.bg_btn7);
                        btnSaveChannel.setTextColor(ContextCompat.getColor(RapoMain.this, R.color.clr_light_gray));
                        btnSaveChannel.setEnabled(false);

                        // A null selection calls createChannel with both channel and page fields.
                        // Otherwise createPage adds the page under the selected channel's key.
                        if (selChannel[0] == null) {
                            Map<String, Object> data = new HashMap<>();
                            data.put("ctitle", txtChannelTitle.getText().toString());
                            data.put("cuname", txtChannelUniqueName.getText().toString());
                            data.put("ptitle", txtChannelPageTitle.getText().toString());
                            data.put("puname", txtChannelPageUniqueName.getText().toString());
                            data.put("cdesc", "");

                            // On failure, both listeners run. onComplete restores the button only
                            // for FirebaseFunctionsException, while onFailure restores it for
                            // every failure and shows the toast.
                            mFunctions.getHttpsCallable("createChannel").call(data).addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                                @Override
                                public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                                    Log.d("@FuncDebug", "Task executed!!!" + task.isSuccessful());
                                    if (!task.isSuccessful()) {
                                        Exception e = task.getException();
                                        if (e instanceof FirebaseFunctionsException) {
                                            FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                                            FirebaseFunctionsException.Code code = ffe.getCode();
                                            Object details = ffe.getDetails();
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    btnSaveChannel.setBackgroundResource(R.drawable.bg_btn2);
                                                    btnSaveChannel.setTextColor(ContextCompat.getColor(RapoMain.this, R.color.colorWhite));
                                                    btnSaveChannel.setEnabled(true);
                                                    channelProgressBar.setVisibility(View.GONE);
                                                    progressChannelCreate.setVisibility(View.GONE);
                                                }
                                            });
                                        }
                                    }
                                    if (task.isSuccessful()) {
                                        // The cast requires the callable to return a map.
                                        Map<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                                        Log.d("@FuncDebug", String.valueOf(result));
                                        // The dialog closes only on a map reply whose "status"
                                        // equals "ok", ignoring case. Any other successful reply
                                        // leaves the dialog as it is.
                                        if (result != null && result.get("status").toString().equalsIgnoreCase("ok")) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    channelProgressBar.setVisibility(View.GONE);
                                                    progressChannelCreate.setVisibility(View.GONE);
                                                    if (newChannelDialog.isShowing()) {
                                                        newChannelDialog.dismiss();
                                                    }
                                                    Toast.makeText(mContext, "Channel created successfully!!!", Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }
                                    }
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            channelProgressBar.setVisibility(View.GONE);
                                            progressChannelCreate.setVisibility(View.GONE);
                                            btnSaveChannel.setBackgroundResource(R.drawable.bg_btn2);
                                            btnSaveChannel.setTextColor(ContextCompat.getColor(RapoMain.this, R.color.colorWhite));
                                            btnSaveChannel.setEnabled(true);
                                            Toast.makeText(RapoMain.this, "Creating channel got failed!!!", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            });
                        } else {
                            Map<String, Object> data = new HashMap<>();
                            data.put("chkey", selChannel[0].getKey());
                            data.put("unique_key", txtChannelPageUniqueName.getText().toString());
                            data.put("title", txtChannelPageTitle.getText().toString());
                            data.put("desc", "");
                            data.put("logo_url", "");
                            Log.d("@FuncDebug", "Channel and page save " + data.toString());
                            mFunctions.getHttpsCallable("createPage").call(data).addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                                @Override
                                public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                                    Log.d("@FuncDebug", "Task executed!!!" + task.isSuccessful());
                                    if (!task.isSuccessful()) {
                                        Exception e = task.getException();
                                        if (e instanceof FirebaseFunctionsException) {
                                            FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                                            FirebaseFunctionsException.Code code = ffe.getCode();
                                            Object details = ffe.getDetails();
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    channelProgressBar.setVisibility(View.GONE);
                                                    btnSaveChannel.setBackgroundResource(R.drawable.bg_btn2);
                                                    btnSaveChannel.setTextColor(ContextCompat.getColor(RapoMain.this, R.color.colorWhite));
                                                    btnSaveChannel.setEnabled(true);
                                                }
                                            });
                                        }
                                    }
                                    if (task.isSuccessful()) {
                                        Map<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                                        Log.d("@FuncDebug", String.valueOf(result));
                                        if (result != null && result.get("status").toString().equalsIgnoreCase("ok")) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    channelProgressBar.setVisibility(View.GONE);
                                                    if (newChannelDialog.isShowing()) {
                                                        newChannelDialog.dismiss();
                                                    }
                                                    Toast.makeText(mContext, "Channel created successfully!!!", Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }
                                    }
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            channelProgressBar.setVisibility(View.GONE);
                                            btnSaveChannel.setBackgroundResource(R.drawable.bg_btn2);
                                            btnSaveChannel.setTextColor(ContextCompat.getColor(RapoMain.this, R.color.colorWhite));
                                            btnSaveChannel.setEnabled(true);
                                            Toast.makeText(RapoMain.this, "Creating channel got failed!!!", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            });
                        }
                    }
                }
            });

            // Shown only after every listener is attached, so no early input is missed.
            newChannelDialog.show();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
