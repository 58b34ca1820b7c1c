/*
 * Shows CardListItem entries either read-only, as labels (cardMode 0), or editable, with text
 * fields, media buttons and a remove button (any other cardMode). The isView flag also hides the
 * index, an empty info panel and a missing photo. Edits flow back through three text watchers per
 * holder: each writes into cardListItemList at the position its holder was last bound to, and sets
 * isNew when the text differs. Label, photo and media-button taps call the hosting
 * MediaCardPostActivity, so the Context passed in must be that activity. isPostValidation and
 * cardMode are read only during binding, so a change to either takes effect after the list is
 * rebound.
 */
package io.garronex.adapter;

import android.content.Context;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.MediaCardPostActivity;
import io.garronex.R;
import io.garronex.model.CardListItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CardListAdapter extends RecyclerView.Adapter<CardListAdapter.CardListItemHolder> {

    private Context mContext;
    private LayoutInflater inflater;
    private List<CardListItem> cardListItemList = new ArrayList<CardListItem>();
    /**
     * When true, the card is only being viewed: the index and remove button are hidden, empty info
     * and missing photos are hidden, and label or photo taps do nothing.
     */
    private boolean isView;
    /**
     * Only 0 selects the read-only label layout; every other value shows the editable fields.
     */
    private int cardMode;
    /**
     * When 1, empty title and description fields get the custom_edittext_8 background during
     * binding.
     */
    private int isPostValidation = 0;

    public CardListAdapter(Context context, List<CardListItem> cardListItemList, boolean isView, int mode) {
        mContext = context;
        inflater = LayoutInflater.from(context);
        this.cardListItemList = cardListItemList;
        this.isView = isView;
        cardMode = mode;
    }

    public class CardListItemHolder extends RecyclerView.ViewHolder {

        private TextView labelT4ListIndex;
        private TextView labelT4Title;
        private EditText txtT4Title;
        private TextView labelT4Desc;
        private EditText txtT4Desc;
        private RelativeLayout panelT4Photo;
        private ImageView imgCardT4Photo;
        private ImageView imgT4Play;
        private LinearLayout panelT4CardEditPhoto;
        private ImageView btnT4AddAudio;
        private ImageView btnT4AddVideo;
        private ImageView btnT4AddPhoto;
        private RelativeLayout panelT4ItemInfo;
        private TextView labelT4ItemInfo;
        private EditText txtT4ItemInfo;
        private ImageView btnRemoveListItem;

        /**
         * Each holder owns one watcher per field. Binding repoints them at the holder's current
         * position rather than adding new listeners, so listeners do not pile up as holders are
         * recycled.
         */
        private TitleTextWatcher titleTextWatcher = new TitleTextWatcher();
        private DescriptionTextWatcher descriptionTextWatcher = new DescriptionTextWatcher();

        private InfoTextWatcher infoTextWatcher = new InfoTextWatcher();


        public CardListItemHolder(@NonNull View mainView) {
            super(mainView);

            labelT4ListIndex = (TextView) mainView.findViewById(R.id.labelT4ListIndex);
            labelT4Title = (TextView) mainView.findViewById(R.id.labelT4Title);
            txtT4Title = (EditText) mainView.findViewById(R.id.txtT4Title);
            labelT4Desc = (TextView) mainView.findViewById(R.id.labelT4Desc);
            txtT4Desc = (EditText) mainView.findViewById(R.id.txtT4Desc);
            panelT4Photo = (RelativeLayout) mainView.findViewById(R.id.panelT4Photo);
            imgCardT4Photo = (ImageView) mainView.findViewById(R.id.imgCardT4Photo);
            imgT4Play = (ImageView ) mainView.findViewById(R.id.imgT4Play);
            panelT4CardEditPhoto = (LinearLayout) mainView.findViewById(R.id.panelT4CardEditPhoto);
            btnT4AddAudio = (ImageView) mainView.findViewById(R.id.btnT4AddAudio);
            btnT4AddVideo = (ImageView) mainView.findViewById(R.id.btnT4AddVideo);
            btnT4AddPhoto = (ImageView) mainView.findViewById(R.id.btnT4AddPhoto);
            panelT4ItemInfo = (RelativeLayout) mainView.findViewById(R.id.panelT4ItemInfo);
            labelT4ItemInfo = (TextView) mainView.findViewById(R.id.labelT4ItemInfo);
            txtT4ItemInfo = (EditText) mainView.findViewById(R.id.txtT4ItemInfo);
            btnRemoveListItem = (ImageView) mainView.findViewById(R.id.btnRemoveListItem);

            // The watchers are attached once, at creation. Every later setText in onBindViewHolder
            // fires them, which is why their positions are updated before the text is set.
            txtT4Title.addTextChangedListener(titleTextWatcher);
            txtT4Desc.addTextChangedListener(descriptionTextWatcher);
            txtT4ItemInfo.addTextChangedListener(infoTextWatcher);
        }
    }

    @NonNull
    @Override
    public CardListItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View mainView = inflater.inflate(R.layout.card_list_item, parent, false);
        return new CardListItemHolder(mainView);
    }

    @Override
    public void onBindViewHolder(@NonNull CardListItemHolder holder, int position) {
        final CardListItem cardListItem =  cardListItemList.get(position);

        // Switches between label views and edit views. The remove button shown here in edit mode
        // can still be hidden further down, for a single item or in view mode.
        if (cardMode == 0) {
            holder.panelT4CardEditPhoto.setVisibility(View.GONE);
            holder.txtT4Title.setVisibility(View.GONE);
            holder.txtT4Desc.setVisibility(View.GONE);
            holder.txtT4ItemInfo.setVisibility(View.GONE);
            holder.btnRemoveListItem.setVisibility(View.GONE);

            holder.labelT4Title.setVisibility(View.VISIBLE);
            holder.labelT4Desc.setVisibility(View.VISIBLE);
            holder.labelT4ItemInfo.setVisibility(View.VISIBLE);
        } else {
            holder.panelT4CardEditPhoto.setVisibility(View.VISIBLE);
            holder.txtT4Title.setVisibility(View.VISIBLE);
            holder.txtT4Desc.setVisibility(View.VISIBLE);
            holder.txtT4ItemInfo.setVisibility(View.VISIBLE);
            holder.btnRemoveListItem.setVisibility(View.VISIBLE);

            holder.labelT4Title.setVisibility(View.GONE);
            holder.labelT4Desc.setVisibility(View.GONE);
            holder.labelT4ItemInfo.setVisibility(View.GONE);
        }

        // The index is one-based: position 0 shows "1".
        holder.labelT4ListIndex.setText("" + (position + 1));
        if (isView || cardMode == 0) {
            holder.labelT4ListIndex.setVisibility(View.GONE);
        } else {
            holder.labelT4ListIndex.setVisibility(View.VISIBLE);
        }

        // Types 1 and 2 show the play overlay on the photo; every other type hides it.
        if (cardListItem.getType() == 1 || cardListItem.getType() == 2) {
            holder.imgT4Play.setVisibility(View.VISIBLE);
        } else {
            holder.imgT4Play.setVisibility(View.GONE);
        }

        // This must run before the setText calls below. setText notifies the watchers, which write
        // into cardListItemList.get(position). A stale position would copy this item's text into
        // the item this holder showed before. They set isNew to 1 only when the text changes.
        holder.titleTextWatcher.updatePosition(position);
        holder.descriptionTextWatcher.updatePosition(position);
        holder.infoTextWatcher.updatePosition(position);

        // A title with text fills both the label and the field. A null or empty title shows the
        // "Item Title" placeholder on the label and sets the field to "". That fires the watcher,
        // which compares "" with the stored value (null counts as ""), leaves isNew alone and
        // stores "" as the title.
        if (cardListItem.getTitle() != null && cardListItem.getTitle().length() > 0) {
            holder.labelT4Title.setText(cardListItem.getTitle());
            holder.txtT4Title.setText(cardListItem.getTitle());
            holder.txtT4Title.setBackgroundResource(R.drawable.custom_edittext_6);
        } else {
            holder.labelT4Title.setText("Item Title");
            holder.txtT4Title.setText("");
            // Only validation mode applies the custom_edittext_8 background to an empty field;
            // otherwise this branch leaves the background as it is.
            if (isPostValidation == 1) {
                holder.txtT4Title.setBackgroundResource(R.drawable.custom_edittext_8);
            }
        }

        if (cardListItem.getDesc() != null && cardListItem.getDesc().length() > 0) {
            holder.labelT4Desc.setText(cardListItem.getDesc());
            holder.txtT4Desc.setText(cardListItem.getDesc());
            holder.txtT4Desc.setBackgroundResource(R.drawable.custom_edittext_6);
        } else {
            holder.labelT4Desc.setText("Item Description");
            holder.txtT4Desc.setText("");
            if (isPostValidation == 1) {
                holder.txtT4Desc.setBackgroundResource(R.drawable.custom_edittext_8);
            }
        }

        // In view mode, info with text shows the info panel and empty info hides it. When not in
        // view mode, empty info gets the "Label" placeholder and an empty field.
        if (cardListItem.getInfo() != null && cardListItem.getInfo().length() > 0) {
            holder.txtT4ItemInfo.setText(cardListItem.getInfo());
            holder.labelT4ItemInfo.setText(cardListItem.getInfo());
            if (isView) {
                holder.panelT4ItemInfo.setVisibility(View.VISIBLE);
            }
        } else {
            if (isView) {
                holder.panelT4ItemInfo.setVisibility(View.GONE);
            } else {
                holder.labelT4ItemInfo.setText("Label");
                holder.txtT4ItemInfo.setText("");
            }
        }

        // The photo URL is treated as a local file path. It loads only if the file exists. A
        // missing file and an empty path end the same way: the panel is hidden in view mode, and
        // otherwise a placeholder is shown.
        if (cardListItem.getPhotoURL() != null && cardListItem.getPhotoURL().length() > 0) {
            File imgFile = new  File(cardListItem.getPhotoURL());
            if(imgFile.exists()) {
                holder.imgCardT4Photo.setImageURI(Uri.fromFile(imgFile));
                holder.panelT4Photo.setVisibility(View.VISIBLE);
            } else {
                if (isView) {
                    holder.panelT4Photo.setVisibility(View.GONE);
                } else {
                    if (cardListItem.getType() == 2) {
                        // Type 2 clears the image bitmap before setting the audio placeholder as
                        // the background; otherwise a previously set image would cover that
                        // background.
                        holder.imgCardT4Photo.setImageBitmap(null);
                        holder.imgCardT4Photo.setBackgroundResource(R.drawable.default_audio);
                    } else {
                        holder.imgCardT4Photo.setImageResource(R.drawable.ic_image_default2);
                    }
                    holder.panelT4Photo.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (isView) {
                holder.panelT4Photo.setVisibility(View.GONE);
            } else {
                if (cardListItem.getType() == 2) {
                    holder.imgCardT4Photo.setImageBitmap(null);
                    holder.imgCardT4Photo.setBackgroundResource(R.drawable.default_audio);
                } else {
                    holder.imgCardT4Photo.setImageResource(R.drawable.ic_image_default2);
                }
                holder.panelT4Photo.setVisibility(View.VISIBLE);
            }
        }

        // Tapping a label, or the photo below, asks the activity to switch to edit mode, unless
        // the card is only being viewed.
        holder.labelT4Title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isView) {
                    ((MediaCardPostActivity)mContext).changeModeToEdit();
                }
            }
        });

        holder.labelT4Desc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isView) {
                    ((MediaCardPostActivity)mContext).changeModeToEdit();
                }
            }
        });

        holder.labelT4ItemInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isView) {
                    ((MediaCardPostActivity) mContext).changeModeToEdit();
                }
            }
        });

        holder.imgCardT4Photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isView) {
                    ((MediaCardPostActivity) mContext).changeModeToEdit();
                }
            }
        });

        // Each media button passes the item object itself to the activity, so the chosen photo,
        // video or audio is attached to this item whatever its position later becomes.
        holder.btnT4AddPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MediaCardPostActivity)mContext).addListItemPhoto(cardListItem);
            }
        });

        holder.btnT4AddVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MediaCardPostActivity)mContext).addListItemVideo(cardListItem);
            }
        });

        holder.btnT4AddAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MediaCardPostActivity)mContext).addListItemAudio(cardListItem);
            }
        });

        // Runs after the cardMode block so that it overrides it: in edit mode the button is still
        // hidden when only one item remains, which keeps the list from becoming empty.
        if (cardListItemList.size() == 1 || isView) {
            holder.btnRemoveListItem.setVisibility(View.GONE);
        }

        holder.btnRemoveListItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The contains check makes a second tap on an already removed item do nothing.
                // notifyDataSetChanged then rebinds every row, which renumbers the indices,
                // repoints the watchers and re-checks the single-item rule.
                if (cardListItemList.contains(cardListItem)) {
                    cardListItemList.remove(cardListItem);
                    notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return cardListItemList.size();
    }

    /**
     * Copies edited title text into the item at the last bound position and sets isNew to 1 when
     * it differs from the stored title. The same applies to the description and info watchers.
     */
    private class TitleTextWatcher implements TextWatcher {

        /**
         * Set by onBindViewHolder before any setText, and used as the index into cardListItemList
         * on every text change.
         */
        private int position;

        public void updatePosition(int position) {
            this.position = position;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            final CardListItem cardListItem =  cardListItemList.get(position);
            // With "Tea" stored, typing "Teas" differs from it, so isNew becomes 1 and the title
            // becomes "Teas". Rebinding later writes "Teas" back through setText, finds it equal
            // and leaves isNew as it was.
            if (!s.toString().equals(cardListItem.getTitle() == null ? "" : cardListItem.getTitle())) cardListItem.setIsNew(1);
            cardListItem.setTitle(s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    private class DescriptionTextWatcher implements TextWatcher {

        private int position;

        public void updatePosition(int position) {
            this.position = position;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            final CardListItem cardListItem =  cardListItemList.get(position);
            // A null description counts as "", so binding an empty description does not set isNew.
            if (!s.toString().equals(cardListItem.getDesc() == null ? "" : cardListItem.getDesc())) cardListItem.setIsNew(1);
            cardListItem.setDesc(s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    private class InfoTextWatcher implements TextWatcher {

        private int position;

        public void updatePosition(int position) {
            this.position = position;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            final CardListItem cardListItem =  cardListItemList.get(position);
            // Also fires from the setText calls on txtT4ItemInfo during binding, and a null info
            // counts as "" in the comparison.
            if (!s.toString().equals(cardListItem.getInfo() == null ? "" : cardListItem.getInfo())) cardListItem.setIsNew(1);
            cardListItem.setInfo(s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    public int getIsPostValidation() {
        return isPostValidation;
    }

    /**
     * Only onBindViewHolder reads this value, so already visible rows change only after the list
     * is rebound.
     */
    public void setIsPostValidation(int isPostValidation) {
        this.isPostValidation = isPostValidation;
    }

    public int getCardMode() {
        return cardMode;
    }

    /**
     * Like isPostValidation, this changes the layout of visible rows only after the list is
     * rebound.
     */
    public void setCardMode(int cardMode) {
        this.cardMode = cardMode;
    }
}
