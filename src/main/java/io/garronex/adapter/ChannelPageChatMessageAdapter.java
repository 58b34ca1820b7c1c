/*
 * Supplies chat message rows to a ListView and lays out each row from the message's JSON metadata.
 * When the metadata's "crBy" matches loggedInUserKey, ignoring case, the row uses the sent layout;
 * otherwise it uses the received layout. The constructor runs getDateLabelPos once to find the
 * first message of each calendar day, and getView shows a day label ("Today", "YESTERDAY" or the
 * formatted date) only at those positions. Sent rows may also show a read-receipt icon chosen from
 * the message's status code, with mail icons in place of ticks when hasEmailChatUser is true.
 */
package io.garronex.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import io.garronex.R;
import io.garronex.dao.ContactDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.model.Message;
import io.garronex.util.Helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelPageChatMessageAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * datePos is computed from this list in the constructor and is not recomputed by getView, so
     * the day labels follow the list as it was at construction.
     */
    public List<Message> mListdata;
    /**
     * Parses the strings that Helper.getDateStr builds from a message's long time; dateFormat
     * below keeps only day, full month name and year, for grouping by calendar day.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy");
    private LayoutInflater mInflater;
    private String loggedInUserKey;
    private Message selMessage;
    private PopupMenu popupMenu;
    private List<Integer> datePos;
    private String lastMsgGivenBy = "";
    private RapoDBHelper dbHelper;
    private ContactDAO contactDAO;
    private boolean hasEmailChatUser = false;

    public ChannelPageChatMessageAdapter(Context context, String loggedInUserKey, List<Message> messageList) {
        mContext = context;
        this.dbHelper = RapoDBHelper.getRapoDBInstance(mContext);
        this.contactDAO = ContactDAO.getInstance(dbHelper);
        this.loggedInUserKey = loggedInUserKey;
        this.mListdata = messageList;
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        datePos = getDateLabelPos(messageList);
        Log.d("@ChatMessageAdapter", datePos.toString());
    }

    @Override
    public int getCount() {
        return (mListdata == null ? 0 : mListdata.size());
    }

    @Override
    public Object getItem(int position) {
        return (mListdata == null) ? null : mListdata.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so they change when messages are inserted above.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        final Message msg = mListdata.get(position);

        Message beforeMsg = null;
        if(position != 0) {
            beforeMsg = mListdata.get(position - 1);
        }

        if(msg != null) {
            try{
                // The metadata must hold "crBy" and "msg". A missing key throws, the exception is
                // caught, and getView returns the view it was given, or an empty view if none.
                JSONObject mMetaJson = new JSONObject(msg.getMetaData());
                if(mMetaJson.getString("crBy").equalsIgnoreCase(loggedInUserKey)){
                    // A new row is inflated on every call and replaces the passed view; the passed
                    // view is returned only if something fails before this point.
                    view = mInflater.inflate(R.layout.row_send, null);
                    view.findViewById(R.id.layout_back).setBackgroundResource(R.drawable.ic_chat_send_back1);
                    TextView mTextDate = (TextView) view.findViewById(R.id.txt_date);
                    mTextDate.setText(getMsgTime(msg.getMsgDate()));
                }
                else {
                    view = mInflater.inflate(R.layout.row_receive, null);
                    view.findViewById(R.id.layout_back).setBackgroundResource(R.drawable.ic_chat_receive_back1);
                    View groupPanel = view.findViewById(R.id.panel_group);
                    // Received rows always hide the group panel.
                    groupPanel.setVisibility(View.GONE);

                    TextView mTextDate = (TextView) view.findViewById(R.id.txt_date);
                    mTextDate.setText(getMsgTime(msg.getMsgDate()));
                }

                TextView mTxtMessage = (TextView) view.findViewById(R.id.txt_message);

                mTxtMessage.setText(mMetaJson.getString("msg"));

                TextView mTxtTime = (TextView) view.findViewById(R.id.txt_date);
                mTxtTime.setText(getMsgTime(msg.getMsgDate()));

                ImageView statusImgVw = (ImageView) view.findViewById(R.id.imgSendMsgStatus);
                // If parsing fails, the ParseException catch returns this already-filled row
                // without a day label update or status icon.
                Date msgDate = sdf.parse(Helper.getDateStr(msg.getMsgDate()));

                // For example, with three messages on one day and a fourth on the next, datePos is
                // [0, 3] and only rows 0 and 3 show a day label.
                if (datePos.contains(position)){
                    Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
                    // The calendar now holds this time yesterday; formatting with dateFormat and
                    // parsing back drops the time of day, so each compareTo below compares whole
                    // calendar days, e.g. a message at 23:50 yesterday still matches at 09:00
                    // today.
                    calendar.add(Calendar.DATE, -1);

                    String dateStr = dateFormat.format(msgDate).toString();
                    Log.d("@ChatMessage", dateFormat.format(msgDate).toString()  + "#@#"+ dateFormat.format(new Date()).toString());
                    if (dateFormat.parse(dateFormat.format(msgDate)).compareTo(dateFormat.parse(dateFormat.format(new Date()))) == 0){
                        dateStr = "Today";
                    } else if (dateFormat.parse(dateFormat.format(msgDate)).compareTo(dateFormat.parse(dateFormat.format(calendar.getTime()))) == 0){
                        dateStr = "YESTERDAY";
                    }

                    ((TextView) view.findViewById(R.id.labelChatDate)).setText(dateStr);
                    view.findViewById(R.id.labelChatDate).setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.labelChatDate).setVisibility(View.GONE);
                }

                // read receipt status: 0 pending, 1 sent, 3/5 delivered, 6 read
                if (statusImgVw != null){
                    if (msg.getReadReceiptsStatus() == 0){
                        statusImgVw.setImageResource(R.drawable.ic_pending);
                    } else if (msg.getReadReceiptsStatus() == 1){
                        if (!hasEmailChatUser){
                            statusImgVw.setImageResource(R.drawable.ic_single_undelivered);
                        } else {
                            statusImgVw.setImageResource(R.drawable.ic_mail_gray);
                        }
                    } else if (msg.getReadReceiptsStatus() == 3 || msg.getReadReceiptsStatus() == 5){
                        if (!hasEmailChatUser){
                            statusImgVw.setImageResource(R.drawable.ic_single_delivered);
                        } else {
                            statusImgVw.setImageResource(R.drawable.ic_mail);
                        }
                    } else if (msg.getReadReceiptsStatus() == 6 && !hasEmailChatUser){
                        statusImgVw.setImageResource(R.drawable.ic_single_read);
                    } else if (msg.getReadReceiptsStatus() == 6 && hasEmailChatUser){
                        statusImgVw.setImageResource(R.drawable.ic_mail_read);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (view == null) {
                    view = new View(mContext);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        return view;
    }
    /**
     * Formats the time as 12-hour "hh:mm AM/PM", e.g. 13:07:45 gives "01:07 PM". Calendar.HOUR's
     * 0 shows as 12, so 12:30 gives "12:30 PM"; seconds are not shown. Returns "" if parsing fails.
     */
    private String getMsgTime(long msgDate){
        String timeStr = "";

        try{
            // The long time goes through Helper.getDateStr and back through sdf to get a Date in
            // the sdf pattern.
            Date msgDateTmp = sdf.parse(Helper.getDateStr(msgDate));
            Calendar calendar = (Calendar.getInstance(TimeZone.getDefault()));

            calendar.setTime(msgDateTmp);
            int hour = calendar.get(Calendar.HOUR) == 0 ? 12 : calendar.get(Calendar.HOUR);
            int min = calendar.get(Calendar.MINUTE);
            int sec = calendar.get(Calendar.SECOND);
            String amPm = (calendar.get(Calendar.AM_PM)==Calendar.PM)?"PM":"AM";
            // Hour and minute are zero-padded to two digits, e.g. 9:05 shows as "09:05".
            timeStr = ((hour < 10)?"0" + hour : String.valueOf(hour)) + ":";
            timeStr += ((min < 10)?"0" + min : String.valueOf(min)) + " ";
            timeStr += amPm;
        } catch(Exception ex){
            ex.printStackTrace();
        }

        return timeStr;
    }

    /**
     * Returns the index of every message whose day, as formatted by dateFormat, differs from the
     * previous message's day, so a non-empty list always starts with 0. Days are compared in list
     * order only: days A, A, B, A give [0, 2, 3]. A parse failure stops the scan and keeps the
     * positions found so far; a null or empty list gives an empty result.
     */
    private List<Integer> getDateLabelPos(List<Message> messageList){
        List<Integer> posList = new ArrayList<>();
        if (messageList != null && messageList.size() > 0){
            String prevDate = null;

            try{
                for (int i = 0; i < messageList.size(); i++){
                    Message msg = messageList.get(i);
                    Date msgDate = sdf.parse(Helper.getDateStr(msg.getMsgDate()));
                    if (prevDate == null || !prevDate.equalsIgnoreCase(dateFormat.format(msgDate).toString())){
                        prevDate = dateFormat.format(msgDate).toString();
                        posList.add(i);
                    }
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }

        }
        return posList;
    }
}
