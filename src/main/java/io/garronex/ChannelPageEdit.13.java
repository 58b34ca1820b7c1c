package io.garronex;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import io.garronex.model.Channel;
import io.garronex.model.ChannelPage;
import io.garronex.model.TeamAccessWebPage;
import io.garronex.model.TeamLanguage;
import io.garronex.model.TeamTimeSlot;
import io.garronex.util.OKHttpSingleTon;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.json.JSONObject;

/**
 * Sends channel-page access rules (languages, web pages and time slots) for a team or a member to
 * the server. Every request carries "chkey" and "pagekey" from channel and channelPage, plus
 * "type" set to the adminType.
 */
public class ChannelPageEdit extends BaseAppCompatActivity {

    /**
     * Must be set before any request method runs, because its getFbID() is read straight away for
     * "pagekey".
     */
    private ChannelPage channelPage;
    /**
     * Must be set before any request method runs, because its getFbId() is read straight away for
     * "chkey".
     */
    private Channel channel;

    //Update Team Languages
    public void addNewTeamLanguage(TeamLanguage language, String adminType) {
        try {
            RequestBody requestBody;
            String urlMoethod = "languages";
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
            bodyBuilder.add(urlMoethod, data.toString())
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
                                String urlMoethod = "languages";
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
                                bodyBuilder.add(urlMoethod, data.toString())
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
            String urlMoethod = "timeslot";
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
            bodyBuilder.add("type", adminType).add(urlMoethod, data.toString());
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
     * Used for the dialogs, the toasts and to get the shared OkHttp client, so it must be set
     * before any of the methods above are called.
     */
    public Context mContext;

}
