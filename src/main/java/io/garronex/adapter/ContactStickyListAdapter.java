/*
 * Feeds a sticky-header list of contacts grouped by a numeric type. Each header shows a group's
 * icon, title and count. Each row shows a photo or initials badge, the name, the mobile number,
 * linked-account panels and either an invite button or a status mark. getHeaderId returns a row's
 * type, so consecutive rows of one type share a header, and the separator logic uses running group
 * totals; both expect the contacts to be ordered by type. The current search text is highlighted
 * in names, numbers and emails, and taps are forwarded to the hosting ContactsActivity, so the
 * context must be that activity.
 */
package io.garronex.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import io.garronex.ContactsActivity;
import io.garronex.R;
import io.garronex.model.Contact;
import io.garronex.model.ListGroup;
import io.garronex.util.Helper;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ContactStickyListAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer {

    private Context mContext;
    private List<Contact> mListData;
    private List<ListGroup> rapoTypeList;
    /**
     * Fallback badge colors read from a resource array and passed to Color.parseColor, so each
     * entry must be a color string that method accepts.
     */
    private String[] colors;
    /**
     * Must not be null, since getView calls equals on it for every row; an empty string turns
     * highlighting off.
     */
    private String searchText;
    /**
     * Running totals of group sizes, computed once in the constructor from rapoTypeList;
     * setRapoTypeList does not recompute them.
     */
    private long[] groupCounts;

    public ContactStickyListAdapter(Context context, List<Contact> listData, List<ListGroup> rapoTypeList, String searchText) {
        this.mContext = context;
        colors = this.mContext.getResources().getStringArray(R.array.colors);
        this.mListData = listData;
        this.rapoTypeList = rapoTypeList;
        this.searchText = searchText;
        // Called after rapoTypeList is assigned because getGroupCounts reads it.
        groupCounts = getGroupCounts();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        ContactHeaderViewHolder holder;
        // Header views are recycled, with their holder kept in the view's tag.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.group_header, parent, false);
            holder = new ContactHeaderViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ContactHeaderViewHolder) convertView.getTag();
        }

        // Linear search for the group whose type equals this row's type; the first match wins.
        ListGroup headerItem = null;
        for (int i = 0; i < rapoTypeList.size(); i++) {
            if (rapoTypeList.get(i).getType() == mListData.get(position).getType()) {
                headerItem = rapoTypeList.get(i);
                break;
            }
        }

        // With no matching group, the recycled header keeps its previous icon and text. A type
        // other than 1 to 4 keeps the previous icon but still gets the title and count.
        if (headerItem != null) {
            if (headerItem.getType() == 2) {   // People On Rapo
                holder.image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_people_on_rapo));
            } else if (headerItem.getType() == 1) {    //My Rapos
                holder.image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_my_rapos));
            } else if (headerItem.getType() == 3) {   //People On Contacts
                holder.image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_people_on_contacts));
            } else if (headerItem.getType() == 4) {   //People On Group
                holder.image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_people_on_group));
            }

            holder.name.setText(headerItem.getGroupTitle());
            holder.count.setText(String.valueOf(headerItem.getCount()));
        }


        return convertView;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Any exception while binding is printed, and the partly bound view is still returned, so
        // one bad contact does not stop the list from drawing.
        try {

            final ContactViewHolder holder;

            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(R.layout.contact_row, parent, false);
                holder = new ContactViewHolder(convertView);
                convertView.setTag(holder);

            } else {
                holder = (ContactViewHolder) convertView.getTag();
            }

            final Contact contact = mListData.get(position);

            // Update status 0 always uses the stock profile image. Any other value prefers the
            // contact's own thumbnail and otherwise falls back to initials on a colored badge.
            if (contact.getUpdateStatus() == 0) {
                holder.panelUserLogoDefault.setVisibility(View.GONE);
                holder.imgPhoto.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_profile));
            } else {
                // A thumbnail 1 pixel wide or less is treated as missing.
                if (contact.getPhotoThumbnail() != null && contact.getPhotoThumbnail().getWidth() > 1) {
                    holder.imgPhoto.setVisibility(View.VISIBLE);
                    holder.panelUserLogoDefault.setVisibility(View.GONE);
                    holder.imgPhoto.setImageBitmap(contact.getPhotoThumbnail());
                } else {

                    holder.panelUserLogoDefault.setVisibility(View.VISIBLE);
                    Log.d("@ContactDebug", "#" + Helper.getFirstTwoChars(contact.getDispName()) + "#" + contact.getDispName());
                    holder.txtImgDefault.setText(Helper.getFirstTwoChars(contact.getDispName()));
                    // Cycles through the palette by position. With 5 colors, position 7 gives 7 %
                    // 5 = 2; for positions below the palette size, the first branch gives the same
                    // result as the modulo.
                    int colorIdx = position < colors.length ? position : (position % (colors.length));

                    Log.d("@ContactsLIS", "Contact Color CODE:" + contact.getColorCode());

                    // A contact's own color code takes precedence over the palette. SRC mode
                    // replaces the badge background's color with the chosen one.
                    if (contact.getColorCode() != null && !contact.getColorCode().equals("")) {
                        holder.labelUserDefaultBG.getBackground().setColorFilter(Color.parseColor(contact.getColorCode()), PorterDuff.Mode.SRC);

                    } else {
                        holder.labelUserDefaultBG.getBackground().setColorFilter(Color.parseColor(colors[colorIdx]), PorterDuff.Mode.SRC);
                    }
                }
            }

            if (contact.getHasEmailOrGPLoggedIn() == 1) {
                holder.panelHasGoogle.setVisibility(View.VISIBLE);
                if (contact.getEmail() != null) {
                    Spannable span = new SpannableString(contact.getEmail());
                    int startPos = 0, endPos = 0;
                    if (!searchText.equals("")) {
                        startPos = span.toString().toLowerCase().indexOf(searchText.toLowerCase());
                        endPos = startPos + searchText.length();
                    }
                    if (startPos < 0) {
                        startPos = 0;
                        endPos = 0;
                    }
                    span.setSpan(new ForegroundColorSpan(Color.parseColor("#e65880")), startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.txtGoogleEmailId.setText(span);
                }
            } else {
                holder.panelHasGoogle.setVisibility(View.GONE);
            }

            if (contact.getHasFacebookLoggedIn() == 1) {
                holder.panelHasFacebook.setVisibility(View.VISIBLE);
                // The Facebook panel shows the plain email without highlighting, and a null email
                // leaves the recycled text in place.
                if (contact.getEmail() != null) {
                    holder.txtFacebookEmailId.setText(contact.getEmail());
                }
            } else {
                holder.panelHasFacebook.setVisibility(View.GONE);
            }

            // Type 3 contacts show the mobile panel even without a mobile login.
            if (contact.getHasMobileLoggedIn() == 1 || contact.getType() == 3) {
                holder.panelHasMobile.setVisibility(View.VISIBLE);
            } else {
                holder.panelHasMobile.setVisibility(View.GONE);
            }

            if (contact.getHasEmailChat() == 1) {
                holder.panelHasEmailChat.setVisibility(View.VISIBLE);
                if (contact.getEmail() != null) {
                    Spannable span = new SpannableString(contact.getEmail());
                    int startPos = 0, endPos = 0;
                    if (!searchText.equals("")) {
                        startPos = span.toString().toLowerCase().indexOf(searchText.toLowerCase());
                        endPos = startPos + searchText.length();
                    }
                    if (startPos < 0) {
                        startPos = 0;
                        endPos = 0;
                    }
                    span.setSpan(new ForegroundColorSpan(Color.parseColor("#e65880")), startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.txtEmailChatId.setText(span);

                } else {
                    // Cleared so a recycled row does not keep another contact's email.
                    holder.txtEmailChatId.setText("");
                }
            } else {
                holder.panelHasEmailChat.setVisibility(View.GONE);
            }

            //status
            if (contact.getType() == 1) {
                // Status is drawn only for type 1: 0 is transparent, 2 and 3 show the online
                // background, and 1 shows the away background. Any other status leaves the
                // background the recycled view had.
                if (contact.getStatus() == 0) {
                    holder.imgPhoto.setBackgroundResource(android.R.color.transparent);
                } else if (contact.getStatus() == 2 || contact.getStatus() == 3) {
                    //If user is online
                    holder.imgPhoto.setBackgroundResource(R.drawable.bg_live);
                } else if (contact.getStatus() == 1) {
                    //If user is away
                    holder.imgPhoto.setBackgroundResource(R.drawable.bg_away);
                }
            } else {
                holder.imgPhoto.setBackgroundResource(android.R.color.transparent);
            }

            // The name uses the same highlight rule; for example, Anna Lee with search lee spans 5
            // to 8.
            Spannable span = new SpannableString(contact.getDispName());
            int startPos = 0, endPos = 0;
            if (!searchText.equals("")) {
                startPos = span.toString().toLowerCase().indexOf(searchText.toLowerCase());
                endPos = startPos + searchText.length();
            }
            if (startPos < 0) {
                startPos = 0;
                endPos = 0;
            }

            span.setSpan(new ForegroundColorSpan(Color.parseColor("#e65880")), startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.txtName.setText(span);

            if (contact.getMobileNo() != null) {

                Spannable span1 = new SpannableString(contact.getMobileNo());
                // With empty search text, startPos and endPos keep the 0..0 values from the name
                // step, so the number gets an empty span.
                if (!searchText.equals("")) {
                    startPos = span1.toString().toLowerCase().indexOf(searchText.toLowerCase());
                    endPos = startPos + searchText.length();
                }
                if (startPos < 0) {
                    startPos = 0;
                    endPos = 0;
                }
                span1.setSpan(new ForegroundColorSpan(Color.parseColor("#e65880")), startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.txtMobileNo.setText(span1);
            } else {
                holder.txtMobileNo.setText("");
            }


            // Type 2 shows the gray mark, type 1 the green mark, and every other type the invite
            // button.
            if (contact.getType() == 2) {
                holder.btnInvite.setVisibility(View.GONE);
                holder.statusGreen.setVisibility(View.GONE);
                holder.statusGray.setVisibility(View.VISIBLE);
            } else if (contact.getType() == 1) {
                holder.btnInvite.setVisibility(View.GONE);
                holder.statusGray.setVisibility(View.GONE);
                holder.statusGreen.setVisibility(View.VISIBLE);
            } else {
                holder.btnInvite.setVisibility(View.VISIBLE);
                holder.statusGray.setVisibility(View.GONE);
                holder.statusGreen.setVisibility(View.GONE);
            }

            // Each clickable view carries its Contact as a tag, so later handlers can read it from
            // the view.
            holder.row.setTag(contact);
            holder.btnInvite.setTag(contact);
            holder.statusGreen.setTag(contact);
            holder.statusGray.setTag(contact);

            // The separator is hidden when position+1 equals the running total stored at the index
            // given by the contact's type. With group counts 3 and 5 the totals are 3 and 8, so a
            // type 1 contact at position 7 reads 8 and hides its line.
            if (groupCounts[contact.getType()] == position + 1) {
                holder.separator.setVisibility(View.GONE);
            } else {
                holder.separator.setVisibility(View.VISIBLE);
            }

            // Reset on every bind because a tap shows the spinner and disables the row, and a
            // recycled view would keep that state.
            holder.progressContact.setVisibility(View.GONE);
            holder.row.setEnabled(true);


            holder.row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Types 1 and 2 open the contact and block further taps on this row until it
                    // is bound again; other types go to updateContact.
                    if (contact.getType() == 2 || contact.getType() == 1) {
                        holder.progressContact.setVisibility(View.VISIBLE);
                        holder.row.setEnabled(false);
                        ((ContactsActivity) mContext).onContactClick(contact);
                    } else {
                        ((ContactsActivity) mContext).updateContact(contact);
                    }
                }
            });

            holder.btnInvite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ContactsActivity) mContext).sendInviteSMS(contact);
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();

        }

        return convertView;
    }

    @Override
    public long getHeaderId(int i) {
        // The header id is the row's type, so a new header starts wherever the type changes
        // between rows.
        return mListData == null ? 0 : mListData.get(i).getType();
    }

    @Override
    public int getCount() {
        return mListData == null ? 0 : mListData.size();
    }

    @Override
    public long getItemId(int i) {
        // Positions double as ids, so an item's id changes whenever the list is reordered.
        return i;
    }

    @Override
    public Object getItem(int i) {
        return mListData == null ? null : mListData.get(i);
    }

    @Override
    public Object[] getSections() {
        // No sections are exposed, and the two mapping methods below return their argument
        // unchanged.
        return new Object[0];
    }

    /**
     * Replaces the groups used by getHeaderView; the separator totals keep the values built at
     * construction.
     */
    public void setRapoTypeList(List<ListGroup> rapoTypeList) {
        this.rapoTypeList = rapoTypeList;
    }

    @Override
    public int getPositionForSection(int i) {
        return i;
    }

    @Override
    public int getSectionForPosition(int i) {
        return i;
    }

    /**
     * Builds prefix sums of group counts in list order; for example, counts 3, 5 and 2 give 3, 8
     * and 10. An empty group list gives an empty array.
     */
    private long[] getGroupCounts() {
        long[] groupCounts = new long[rapoTypeList.size()];
        long total = 0;
        for (int i = 0; i < rapoTypeList.size(); i++) {
            total += rapoTypeList.get(i).getCount();
            groupCounts[i] = total;
        }
        return groupCounts;
    }

    /**
     * Caches the header's count, title and icon views so recycled headers skip the lookups.
     */
    class ContactHeaderViewHolder {
        public TextView count;
        public TextView name;
        public ImageView image;
        public RelativeLayout headerView;

        public ContactHeaderViewHolder(View v) {
            count = (TextView) v.findViewById(R.id.count_view);
            name = (TextView) v.findViewById(R.id.title_view);
            image = (ImageView) v.findViewById(R.id.thumbnail);
            RelativeLayout header = (RelativeLayout) v.findViewById(R.id.header);
        }
    }

    /**
     * Caches every view getView touches, so a recycled row is rebound without lookups.
     */
    class ContactViewHolder {

        ImageView imgPhoto;
        RelativeLayout panelUserLogoDefault;
        TextView labelUserDefaultBG;
        TextView txtImgDefault;
        TextView txtEmailChatId;
        TextView txtGoogleEmailId;
        TextView txtFacebookEmailId;
        TextView txtName;
        TextView txtMobileNo;
        Button btnInvite;
        ImageView statusGreen;
        ImageView statusGray;
        LinearLayout row;
        ProgressBar progressContact;
        public ImageView separator;

        LinearLayout panelHasMobile;
        LinearLayout panelHasGoogle;
        LinearLayout panelHasFacebook;
        LinearLayout panelHasEmailChat;

        public ContactViewHolder(View v) {
            row = (LinearLayout) v.findViewById(R.id.contactRow);
            imgPhoto = (ImageView) v.findViewById(R.id.img_contact);
            panelUserLogoDefault = (RelativeLayout) v.findViewById(R.id.panelUserLogoDefault);
            labelUserDefaultBG = (TextView) v.findViewById(R.id.labelUserDefaultBG);
            txtImgDefault = (TextView) v.findViewById(R.id.txtImgDefault);
            txtName = (TextView) v.findViewById(R.id.txt_contact_name);

            panelHasMobile = (LinearLayout) v.findViewById(R.id.panelHasMobile);
            panelHasGoogle = (LinearLayout) v.findViewById(R.id.panelHasGoogle);
            panelHasFacebook = (LinearLayout) v.findViewById(R.id.panelHasFacebook);
            panelHasEmailChat = (LinearLayout) v.findViewById(R.id.panelHasEmailChat);

            txtEmailChatId = (TextView) v.findViewById(R.id.txtEmailChatId);
            txtGoogleEmailId = (TextView) v.findViewById(R.id.txtGoogleEmailId);
            txtFacebookEmailId = (TextView) v.findViewById(R.id.txtFacebookEmailId);

            txtMobileNo = (TextView) v.findViewById(R.id.txt_contact_number);
            btnInvite = (Button) v.findViewById(R.id.btn_invite_contact);
            statusGreen = (ImageView) v.findViewById(R.id.contactStatusGreen);
            statusGray = (ImageView) v.findViewById(R.id.contactStatusGray);
            progressContact = (ProgressBar) v.findViewById(R.id.progressContact);
            separator = (ImageView) v.findViewById(R.id.sepContactListItem);

        }
    }
}
