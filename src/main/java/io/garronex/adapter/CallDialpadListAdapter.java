/*
 * Shows a list of Dialpad records as collapsible cards, each with an editable title, a nested
 * three-column grid of digits, default and delete controls, and a voice-message player and
 * recorder. Each Dialpad carries its own UI flags (expand, default, playing, recording); bind
 * reads them and click handlers flip them, often followed by notifyDataSetChanged so every row is
 * bound again. All rows share one MediaPlayer plus the time fields finalTime and startTime, and
 * initDialpadPlayer swaps that player onto whichever row needs it. Recording itself is handed to
 * the hosting context through recordDialpadVoice and stopRecording, and stopRecordOrPlaying lets
 * the host tear the player down.
 */
package io.garronex.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.R;
import io.garronex.RapoPageCallSettings;
import io.garronex.model.Dialpad;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The context given to the constructor must be a RapoPageCallSettings for the record button to
 * work, because its click handler casts mContext to that type and would throw ClassCastException
 * otherwise.
 */
public class CallDialpadListAdapter extends RecyclerView.Adapter<CallDialpadListAdapter.CallDialpadItemHolder> {

    private Context mContext;
    private LayoutInflater inflater;
    /**
     * Overwritten by the constructor with the caller's own list object, so deletions and flag
     * changes made here are seen by the caller too.
     */
    private List<Dialpad> dialpadList = new ArrayList<>();
    private int pageRole;
    /**
     * Passed unchanged to every nested CallDialpadDigitListAdapter built in onBindViewHolder.
     */
    private CallDialpadDigitListAdapter.DialpadDigitHandler handler;
    private Vibrator vibrator;
    private Locale[] locales = Locale.getAvailableLocales();
    /**
     * Filled once in the constructor: trimmed, de-duplicated country display names sorted without
     * regard to case, with "Anywhere" at index 0.
     */
    private List<String> countries = new ArrayList<>();
    /**
     * Title captured when any row enters edit mode; it is adapter-wide, so it holds the title of
     * the row edited most recently. It is the fallback label when an edited title ends up empty.
     */
    private String lastDialpadTitle;

    private MediaPlayer mediaPlayer;
    /**
     * Milliseconds of the shared player: finalTime is the clip duration and also the seek bar
     * maximum, and startTime is the current play position.
     */
    private int finalTime = 0, startTime = 0;
    /**
     * Milliseconds of the recording in progress. It is reset to 0 when recording starts and raised
     * by 1000 on each tick of updateRecTime.
     */
    private int recTimer = 0;

    public CallDialpadListAdapter(Context mContext, int pageRole, List<Dialpad> dialpadList , CallDialpadDigitListAdapter.DialpadDigitHandler handler) {
        this.mContext = mContext;
        this.dialpadList = dialpadList;
        this.inflater = LayoutInflater.from(mContext);
        this.pageRole = pageRole;
        this.handler = handler;

        this.vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);

        // Locales that carry only a language return an empty display country, so the length check
        // drops them; each country appears once even though many locales share it.
        for(Locale locale: locales){
            String country = locale.getDisplayCountry();
            if(country != null && country.trim().length()>0 && !countries.contains(country) ){
                countries.add(country.trim());
            }
        }

        Collections.sort(countries, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return lhs.compareToIgnoreCase(rhs);
            }
        });

        // Inserted after sorting so it stays first whatever the alphabetical order.
        countries.add(0 ,"Anywhere");
    }

    @Override
    public CallDialpadItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View item = inflater.inflate(R.layout.call_dialpad_list_item , parent , false);
        return new CallDialpadItemHolder(item);
    }



    @Override
    public void onBindViewHolder(final CallDialpadItemHolder holder,final int position) {
        // Each listener below captures this final Dialpad. Listeners are set again on every bind,
        // so a recycled holder always acts on the row it currently shows.
        final Dialpad dialpad = dialpadList.get(position);

        // The watcher and focus listener are created once per holder; only their position and
        // holder are refreshed here, so title edits land on the row being shown.
        holder.dialpadTitleTextWatcher.updatePosition(position);
        holder.dialpadTitleFocusListener.updatePositionData(position, holder);
        holder.labelDialpadTitle.setText(dialpad.getTitle());

        // A fresh digit adapter is built on each bind; the grid layout manager was set once in the
        // holder constructor.
        CallDialpadDigitListAdapter dialpadDigitListAdapter = new CallDialpadDigitListAdapter(mContext, pageRole, dialpad.getDialpadDigitList(), handler );
        holder.listCallDialpadDigits.setAdapter(dialpadDigitListAdapter);


        // The default row shows its badge and hides delete and make-default, so the default
        // dialpad cannot be deleted or re-marked from its own card.
        if(dialpad.getIsDefault() == 1){
            holder.imgDefaultDialpad.setVisibility(View.VISIBLE);
            holder.btnDeleteDialpad.setVisibility(View.GONE);
            holder.btnMakeIdDefaultDialpad.setVisibility(View.GONE);

        }else {
            holder.imgDefaultDialpad.setVisibility(View.GONE);
            holder.btnDeleteDialpad.setVisibility(View.VISIBLE);
            holder.btnMakeIdDefaultDialpad.setVisibility(View.VISIBLE);
        }

        // The edit-title button appears only when the card is expanded and pageRole is not 1.
        if(dialpad.getIsExpand() == 1){
            holder.panelDialpadContent.setVisibility(View.VISIBLE);
            holder.imgDialpadItemArrow.setImageResource(R.drawable.ic_arrow_up);
            if(pageRole != 1)
                holder.btnEditDialpadTitle.setVisibility(View.VISIBLE);
        }else {
            holder.panelDialpadContent.setVisibility(View.GONE);
            holder.imgDialpadItemArrow.setImageResource(R.drawable.ic_arrow_down);
            holder.btnEditDialpadTitle.setVisibility(View.GONE);
        }


        // Enters edit mode. Setting the EditText fires the title watcher, which writes the same
        // title back to the model. Requesting focus means a later loss of focus runs
        // DialpadTitleFocusListener, which leaves edit mode too.
        holder.btnEditDialpadTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lastDialpadTitle = dialpad.getTitle();
                holder.txtDialpadTitle.setText(dialpad.getTitle());
                holder.labelDialpadTitle.setVisibility(View.GONE);
                holder.btnEditDialpadTitle.setVisibility(View.GONE);
                holder.txtDialpadTitle.setVisibility(View.VISIBLE);
                holder.btnCloseEditDialpadTitle.setVisibility(View.VISIBLE);
                holder.txtDialpadTitle.requestFocus();
            }
        });

        holder.btnCloseEditDialpadTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The label prefers the title as typed. If it was cleared, it falls back to
                // lastDialpadTitle, then to a one-based name, e.g. position 2 gives "Dialpad 3".
                // Only the label gets the fallback; the model keeps what was typed.
                if(dialpad.getTitle() != null && dialpad.getTitle().length() > 0)
                    holder.labelDialpadTitle.setText(dialpad.getTitle());
                else
                    holder.labelDialpadTitle.setText( lastDialpadTitle!=null && lastDialpadTitle.length() > 0 ? lastDialpadTitle : "Dialpad " + (position + 1));

                holder.txtDialpadTitle.setVisibility(View.GONE);
                holder.btnCloseEditDialpadTitle.setVisibility(View.GONE);
                holder.labelDialpadTitle.setVisibility(View.VISIBLE);
                holder.btnEditDialpadTitle.setVisibility(View.VISIBLE);
            }
        });


        // Tapping the card toggles it. Expanding also collapses every other card through
        // hideRestofDialpads, which binds all rows again.
        holder.item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 if(dialpad.getIsExpand() == 1){
                     dialpad.setIsExpand(0);
                     holder.panelDialpadContent.setVisibility(View.GONE);
                     holder.imgDialpadItemArrow.setImageResource(R.drawable.ic_arrow_down);
                     holder.btnEditDialpadTitle.setVisibility(View.GONE);
                 }else {
                     dialpad.setIsExpand(1);
                     holder.panelDialpadContent.setVisibility(View.VISIBLE);
                     holder.imgDialpadItemArrow.setImageResource(R.drawable.ic_arrow_up);
                     if(pageRole != 1)
                         holder.btnEditDialpadTitle.setVisibility(View.VISIBLE);
                     hideRestofDialpads(dialpad);
                 }
            }
        });

        // Sets this row as default, clears the flag on every other row, then rebinds all rows so
        // badges and buttons match.
        holder.btnMakeIdDefaultDialpad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialpad.setIsDefault(1);
                makeRestUnDefault(dialpad);
                notifyDataSetChanged();
            }
        });

        holder.btnDeleteDialpad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialpad is removed only after confirmation. Removal is by object, not index,
                // and the full rebind refreshes the positions stored in every holder's watcher and
                // focus listener.
                new AlertDialog.Builder(mContext)
                        .setTitle("Delete dialpad")
                        .setMessage("Are you sure, do you want to delete dialpad?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialpadList.remove(dialpad);
                                notifyDataSetChanged();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });

        // The reset button shows only for a row with its own recording; initDialpadPlayer sets the
        // same visibility again when it runs.
        if(dialpad.getRecordFilePath() == null)
            holder.btnResetToDefaultDialpadMsgRec.setVisibility(View.GONE);
        else
            holder.btnResetToDefaultDialpadMsgRec.setVisibility(View.VISIBLE);

        // The adapter holds a single MediaPlayer for all rows. While it is playing, binds leave it
        // in place; otherwise each bind replaces it with this row's clip.
        if(!isPlayerPlaying())
            initDialpadPlayer(dialpad, holder);


        // Play and pause toggle, driven by the row's isPlaying flag rather than by the player
        // state.
        holder.btnRecordDialpadMsgController.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(dialpad.getIsPlaying() == 0){

                    dialpad.setIsPlaying(1);
                    try{
                        Log.d("@RecordDebug", "Media Player init....");
                        // The player is rebuilt for this row before starting, releasing whatever
                        // clip another row had loaded, so playback always starts from the
                        // beginning.
                        initDialpadPlayer(dialpad , holder);

                        mediaPlayer.start();
                        finalTime = mediaPlayer.getDuration();
                        startTime = mediaPlayer.getCurrentPosition();


                        // On completion the flag and icon are reset and the 100 ms UpdateTime loop
                        // is cancelled.
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                startTime = 0;
                                dialpad.setIsPlaying(0);
                                holder.btnRecordDialpadMsgController.setImageResource(R.drawable.ic_play_arrow);
                                if(dialpad.getRecordFilePath() != null)
                                    holder.btnResetToDefaultDialpadMsgRec.setVisibility(View.VISIBLE);
                                holder.mHandler.removeCallbacks(holder.UpdateTime);
                            }
                        });


                    }catch (Exception e){
                        e.printStackTrace();
                    }


                    // Runs even when the try block failed; the seek bar then uses whatever
                    // finalTime and startTime were last set.
                    holder.seekBarDialpadMsg.setMax(finalTime);
                    // A one-time "min, sec" text, e.g. startTime 75000 gives 1 minute and 75 - 60
                    // = 15 seconds, "1 min, 15 sec". UpdateTime replaces it with "mm:ss" 100 ms
                    // later.
                    holder.labelRecordDuration.setText(String.format("%d min, %d sec",
                            TimeUnit.MILLISECONDS.toMinutes((long) startTime),
                            TimeUnit.MILLISECONDS.toSeconds((long) startTime) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) startTime))));

                    holder.seekBarDialpadMsg.setProgress(startTime);
                    holder.mHandler.postDelayed(holder.UpdateTime,100);


                    holder.btnRecordDialpadMsgController.setImageResource(R.drawable.ic_pause_black);

                }
                else {
                    // The flag clears even if nothing was playing. A later play tap calls
                    // initDialpadPlayer, which creates a new player, so playback restarts from
                    // zero instead of resuming.
                    dialpad.setIsPlaying(0);
                    if(mediaPlayer != null && mediaPlayer.isPlaying()){
                        mediaPlayer.pause();
                        holder.mHandler.removeCallbacks(holder.UpdateTime);
                        holder.btnRecordDialpadMsgController.setImageResource(R.drawable.ic_play_arrow);
                    }
                }
            }
        });

        // Clearing the path makes initDialpadPlayer load the bundled default clip and hide this
        // button.
        holder.btnResetToDefaultDialpadMsgRec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialpad.setRecordFilePath(null);
                initDialpadPlayer(dialpad, holder);
            }
        });

        // Any playback on this row is stopped and released first. Then the button toggles
        // recording: starting resets the timer, swaps to the in-recording panel and starts the
        // one-second ticker; stopping undoes all of that.
        holder.btnRecordDialpadMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(dialpad.getIsPlaying() == 1){
                    dialpad.setIsPlaying(0);
                    if(mediaPlayer != null){
                        mediaPlayer.stop();
                        mediaPlayer.release();
                    }
                }

                if(dialpad.getIsRecording() == 0) {
                    recTimer = 0;
                    dialpad.setIsRecording(1);
                    holder.btnRecordDialpadMsg.setBackgroundResource(R.drawable.bg_circle_red);
                    holder.imgRecordStatusIcon.setImageResource(R.drawable.bg_square_purple);
                    holder.labelRecordStatus.setText("STOP");
                    holder.panelRecordDialpadMsg.setVisibility(View.GONE);
                    holder.panelRecordDialpadMsgInRec.setVisibility(View.VISIBLE);
                    ((RapoPageCallSettings)mContext).recordDialpadVoice(dialpad);
                    holder.recTimerHandler.postDelayed(holder.updateRecTime ,1000);
                }else {
                    dialpad.setIsRecording(0);
                    holder.btnRecordDialpadMsg.setBackgroundResource(R.drawable.bg_circle_purple);
                    holder.imgRecordStatusIcon.setImageResource(R.drawable.bg_circle_red);
                    holder.labelRecordStatus.setText("RECORD");
                    holder.panelRecordDialpadMsg.setVisibility(View.VISIBLE);
                    holder.panelRecordDialpadMsgInRec.setVisibility(View.GONE);
                    ((RapoPageCallSettings)mContext).stopRecording(dialpad);
                    holder.recTimerHandler.removeCallbacks(holder.updateRecTime);
                    // Reloads the player so the card shows the duration of whatever record path
                    // the Dialpad holds once recording has stopped.
                    initDialpadPlayer(dialpad , holder);
                }
            }
        });


        // Applied last in bind so it overrides the visibility set above, hiding delete and
        // make-default even on non-default rows.
        if(pageRole == 1){
            holder.btnRecordDialpadMsg.setEnabled(false);
            holder.btnRecordDialpadMsg.setAlpha(0.3f);
            holder.btnDeleteDialpad.setVisibility(View.GONE);
            holder.btnMakeIdDefaultDialpad.setVisibility(View.GONE);
        }

    }

    /**
     * Releases the shared player before building a new one. A null path loads the bundled raw
     * clip, which MediaPlayer.create returns already prepared; a file path is set and prepared
     * synchronously. The total duration is then shown as "mm:ss", e.g. 125000 ms gives 2 minutes
     * and 125 - 120 = 5 seconds, "02:05". Any exception, including a null from create, is printed,
     * and the labels keep their previous text.
     */
    private void initDialpadPlayer(Dialpad dialpad , CallDialpadItemHolder holder){
        try{
            if(mediaPlayer != null){
                mediaPlayer.release();
                mediaPlayer = null;
            }
            if(dialpad.getRecordFilePath() == null){
                mediaPlayer = MediaPlayer.create(mContext , R.raw.dial_pad_default);
                holder.btnResetToDefaultDialpadMsgRec.setVisibility(View.GONE);
            }
            else
            {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(dialpad.getRecordFilePath());
                mediaPlayer.prepare(); // might take long! (for buffering, etc)
                holder.btnResetToDefaultDialpadMsgRec.setVisibility(View.VISIBLE);
            }
            finalTime = mediaPlayer.getDuration();
            startTime = mediaPlayer.getCurrentPosition();

            long dmin = TimeUnit.MILLISECONDS.toMinutes((long) finalTime);
            long dsec = TimeUnit.MILLISECONDS.toSeconds((long) finalTime)-
                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) finalTime));

            holder.labelRecordDuration.setText("00:00");
            holder.labelRecordTotalDuration.setText((dmin<10?"0"+dmin : ""+dmin)+":"+(dsec<10? "0"+dsec : ""+dsec ));

        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * MediaPlayer.isPlaying throws IllegalStateException once the player has been released or was
     * never initialised, and this treats that case as not playing.
     */
    private boolean isPlayerPlaying(){
        try{
            return mediaPlayer != null && mediaPlayer.isPlaying();
        }catch (IllegalStateException e){
            return false;
        }
    }

    /**
     * For the host to call. Nulling the field lets the next bind build a fresh player, and
     * isPlayerPlaying returns false in the meantime.
     */
    public void stopRecordOrPlaying(){
        if(mediaPlayer != null){
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Collapses every row whose id differs from the given one. With a single row there is nothing
     * to collapse, so no rebind happens; the clicked row's views were already updated directly.
     */
    private void hideRestofDialpads(Dialpad dialpad){
        if(dialpadList.size() > 1) {
            for (Dialpad dialpad_ : dialpadList) {
                if (dialpad_.getId() != dialpad.getId()) {
                    dialpad_.setIsExpand(0);
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Compares with equals and does not notify the adapter; the caller does that.
     */
    private void makeRestUnDefault(Dialpad dialpad){
         for(Dialpad dialpad_ : dialpadList){
             if(!dialpad_.equals(dialpad)){
                 Log.d("@PageDialpad" ,"Default remove dialpad :"+ dialpad_.getId());
                 dialpad_.setIsDefault(0);
             }
         }
    }


    @Override
    public int getItemCount() {
        return dialpadList.size();
    }



    /**
     * One instance per holder. Its position and holder are refreshed on each bind, so a focus
     * change always refers to the row the holder is currently showing.
     */
    private class DialpadTitleFocusListener implements View.OnFocusChangeListener{

        private int position;
        private CallDialpadItemHolder holder;

        private void updatePositionData(int position, CallDialpadItemHolder holder){
            this.position = position;
            this.holder = holder;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Losing focus leaves edit mode with the same label fallback as the close button.
            if(!hasFocus){

                Dialpad dialpad = dialpadList.get(position);

                if(dialpad.getTitle() != null && dialpad.getTitle().length() > 0)
                    holder.labelDialpadTitle.setText(dialpad.getTitle());
                else
                    holder.labelDialpadTitle.setText( lastDialpadTitle!=null && lastDialpadTitle.length() > 0 ? lastDialpadTitle : "Dialpad " + (position + 1));
                holder.txtDialpadTitle.setVisibility(View.GONE);
                holder.btnCloseEditDialpadTitle.setVisibility(View.GONE);
                holder.labelDialpadTitle.setVisibility(View.VISIBLE);
                holder.btnEditDialpadTitle.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Writes each change in the title field straight into the Dialpad at the stored position, so
     * the model title updates on every keystroke, while the label changes only when editing ends.
     */
    private class DialpadTitleTextWatcher implements TextWatcher{

        private int position;

        public void updatePosition(int position){
            this.position = position;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Dialpad dialpad = dialpadList.get(position);
            dialpad.setTitle(s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }


    /**
     * Looks up every row view once and keeps two handlers: mHandler drives the 100 ms playback
     * display and recTimerHandler the one-second recording timer. The no-argument Handler binds to
     * the Looper of the thread that creates the holder.
     */
    public class CallDialpadItemHolder extends RecyclerView.ViewHolder{

        private View item;

        private TextView labelDialpadTitle;
        private EditText txtDialpadTitle;
        private ImageView btnEditDialpadTitle;
        private ImageView imgDefaultDialpad;
        private ImageView btnCloseEditDialpadTitle;

        private ImageView imgDialpadItemArrow;

        private LinearLayout panelDialpadContent;
        private RecyclerView listCallDialpadDigits;
        private Button btnDeleteDialpad;

        private Button btnMakeIdDefaultDialpad;

        private DialpadTitleTextWatcher dialpadTitleTextWatcher;
        private DialpadTitleFocusListener dialpadTitleFocusListener;


        private ImageView btnRecordDialpadMsgController;
        private SeekBar seekBarDialpadMsg;
        private TextView labelRecordDuration;
        private TextView labelRecordTotalDuration;

        private RelativeLayout btnRecordDialpadMsg;
        private TextView labelRecordStatus;


        private LinearLayout panelRecordDialpadMsg;
        private ImageView imgRecordStatusIcon;

        private Button btnResetToDefaultDialpadMsgRec;


        private LinearLayout panelRecordDialpadMsgInRec;
        private TextView labelRecordTimer;

        private Handler mHandler = new Handler();
        private  int lastProgress = 0;

        private Handler recTimerHandler = new Handler();


        public CallDialpadItemHolder(View itemView) {
            super(itemView);

            this.item = itemView;

            this.labelDialpadTitle = (TextView) item.findViewById(R.id.labelDialpadTitle);
            this.txtDialpadTitle = (EditText) item.findViewById(R.id.txtDialpadTitle);

            this.dialpadTitleTextWatcher = new DialpadTitleTextWatcher();
            this.dialpadTitleFocusListener = new DialpadTitleFocusListener();

            this.txtDialpadTitle.addTextChangedListener(this.dialpadTitleTextWatcher);
            this.txtDialpadTitle.setOnFocusChangeListener(this.dialpadTitleFocusListener);

            this.btnEditDialpadTitle = item.findViewById(R.id.btnEditDialpadTitle);
            this.imgDefaultDialpad = item.findViewById(R.id.imgDefaultDialpad);
            this.btnCloseEditDialpadTitle = item.findViewById(R.id.btnCloseEditDialpadTitle);
            this.imgDialpadItemArrow = item.findViewById(R.id.imgDialpadItemArrow);
            this.panelDialpadContent = item.findViewById(R.id.panelDialpadContent);
            this.listCallDialpadDigits = item.findViewById(R.id.listCallDialpadDigits);
            // The nested digit list is laid out three items per row.
            this.listCallDialpadDigits.setLayoutManager(new GridLayoutManager(mContext, 3));
            this.btnDeleteDialpad = item.findViewById(R.id.btnDeleteDialpad);
            this.btnMakeIdDefaultDialpad = item.findViewById(R.id.btnMakeIdDefaultDialpad);


            this.btnRecordDialpadMsgController = item.findViewById(R.id.btnRecordDialpadMsgController);
            this.seekBarDialpadMsg = item.findViewById(R.id.seekBarDialpadMsg);
            this.labelRecordDuration = item.findViewById(R.id.labelRecordDuration);;
            this.labelRecordTotalDuration = item.findViewById(R.id.labelRecordTotalDuration);

            this.btnRecordDialpadMsg = item.findViewById(R.id.btnRecordDialpadMsg);
            this.labelRecordStatus = item.findViewById(R.id.labelRecordStatus);

            this.panelRecordDialpadMsg  = item.findViewById(R.id.panelRecordDialpadMsg);
            this.imgRecordStatusIcon = item.findViewById(R.id.imgRecordStatusIcon);

            this.btnResetToDefaultDialpadMsgRec = item.findViewById(R.id.btnResetToDefaultDialpadMsgRec);

            this.panelRecordDialpadMsgInRec = item.findViewById(R.id.panelRecordDialpadMsgInRec);
            this.labelRecordTimer = item.findViewById(R.id.labelRecordTimer);


        }


        /**
         * Reads the shared player's position, shows it as "mm:ss" and as seek bar progress, then
         * runs again in 100 ms. For example, 9500 ms gives 0 minutes and 9 seconds, "00:09". On
         * any exception the loop stops because it is not rescheduled, and an IllegalStateException
         * also releases the player.
         */
        private Runnable UpdateTime = new Runnable() {
            @Override
            public void run() {
                if(mediaPlayer != null){
                    Log.d("@RecordDebug" , "Updating time.....");
                    try{
                        startTime = mediaPlayer.getCurrentPosition();
                        long dmin = TimeUnit.MILLISECONDS.toMinutes((long) startTime);
                        long dsec = TimeUnit.MILLISECONDS.toSeconds((long) startTime)-
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) startTime));
                        labelRecordDuration.setText((dmin<10?"0"+dmin : ""+dmin)+":"+(dsec<10? "0"+dsec : ""+dsec ));


                        seekBarDialpadMsg.setProgress(startTime);
                        mHandler.postDelayed(this, 100);
                    }
                    catch (Exception e){
                        Log.d("@RecordDebug" , "Error :"+e.getMessage());
                        if(e instanceof IllegalStateException){
                            mediaPlayer.release();
                        }
                        e.printStackTrace();

                    }
                }
            }
        };


        /**
         * Counts ticks rather than measuring elapsed time: each run adds 1000 ms and then
         * schedules the next run a second later. The first tick shows "00:01", and 61 ticks give
         * 61000 ms, "01:01". It keeps running until stopping the recording removes it.
         */
        private Runnable updateRecTime = new Runnable() {
            @Override
            public void run() {
                recTimer = recTimer + 1000;
                Log.d("@RecordDebug" , "Recording time....."+recTimer);
                long dmin = TimeUnit.MILLISECONDS.toMinutes((long) recTimer);
                long dsec = TimeUnit.MILLISECONDS.toSeconds((long) recTimer)-
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) recTimer));
                labelRecordTimer.setText((dmin<10?"0"+dmin : ""+dmin)+":"+(dsec<10? "0"+dsec : ""+dsec ));
                recTimerHandler.postDelayed(this, 1000);
            }
        };
    }

}
