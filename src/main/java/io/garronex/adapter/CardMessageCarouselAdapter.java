/*
 * Binds a list of CardCarousel entries into carousel item views and switches each item between a
 * read-only layout and an editable one. When cardMode is 0 the item shows plain labels; any other
 * value shows edit fields, the media buttons and a remove button. Each holder owns one title
 * watcher and one description watcher, and onBindViewHolder points them at the bound position so
 * typed text is written back into the shared list and marks that entry with isNew. Clicks are
 * forwarded to MediaCardPostActivity by casting the context, so the adapter must be built with
 * that activity. Changing cardMode or isPostValidation through the setters only takes effect on
 * the next bind.
 */
package io.garronex.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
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
import io.garronex.model.CardCarousel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CardMessageCarouselAdapter extends RecyclerView.Adapter<CardMessageCarouselAdapter.CardCarouselHolder> {

    /**
     * The constructor replaces this list with the caller's list object, so removals or additions
     * made by the activity appear here once the adapter is notified.
     */
    private List<CardCarousel> cardCarouselList = new ArrayList<>();
    private Context mContext;
    private LayoutInflater inflater;
    private boolean isView;
    /**
     * 0 selects the label-only layout in onBindViewHolder; every other value selects the editable
     * layout.
     */
    private int cardMode;
    /**
     * Starts at 0; only the value 1 makes empty title or description fields get the
     * custom_edittext_8 background on bind.
     */
    private int isPostValidation;

    /**
     * The context is stored and later cast to MediaCardPostActivity in every click handler, so any
     * other kind of Context fails with a ClassCastException on the first click.
     */
    public CardMessageCarouselAdapter(Context context, List<CardCarousel> cardCarouselList, boolean isView, int pCardMode){
        super();
        mContext  = context;
        inflater = LayoutInflater.from(mContext);
        this.cardCarouselList = cardCarouselList;
        this.isView = isView;
        this.cardMode = pCardMode;
    }

    @NonNull
    @Override
    public CardCarouselHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.card_carousel_item, parent, false);
        return new CardCarouselHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull CardCarouselHolder holder, int position) {
        final CardCarousel cardCarousel = cardCarouselList.get(position);
        // Sets the base visibility for the two modes; the checks further down can still hide the
        // remove button and the photo panel.
        if(cardMode == 0) {
            holder.panelT3CardEditPhoto.setVisibility(View.GONE);
            holder.txtT3CarouselTitle.setVisibility(View.GONE);
            holder.txtT3CarouselDesc.setVisibility(View.GONE);
            holder.btnRemoveCarousel.setVisibility(View.GONE);
            holder.labelT3CarouselTitle.setVisibility(View.VISIBLE);
            holder.labelT3CarouselDesc.setVisibility(View.VISIBLE);
        } else {
            holder.panelT3CardEditPhoto.setVisibility(View.VISIBLE);
            holder.txtT3CarouselTitle.setVisibility(View.VISIBLE);
            holder.txtT3CarouselDesc.setVisibility(View.VISIBLE);
            holder.btnRemoveCarousel.setVisibility(View.VISIBLE);
            holder.labelT3CarouselTitle.setVisibility(View.GONE);
            holder.labelT3CarouselDesc.setVisibility(View.GONE);
        }
        // A read-only carousel with more than one entry gives each item a fixed width of 210dp,
        // converted to pixels, for example 420px on a screen with density 2.0.
        if(isView && cardCarouselList.size() > 1) {
            holder.item.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 210, mContext.getResources().getDisplayMetrics());
        }
        // Types 1 and 2 both get the play overlay; type 2 is also treated as audio when the image
        // falls back to a placeholder below.
        if (cardCarousel.getType() == 1 || cardCarousel.getType() == 2) {
            holder.imgT3CarouselPlay.setVisibility(View.VISIBLE);
        } else {
            holder.imgT3CarouselPlay.setVisibility(View.GONE);
        }
        // The index shown is 1-based, so position 0 displays "1".
        holder.labelT3ListIndex.setText((position + 1) + "");

        // Must run before the setText calls below, because setText fires the watchers; otherwise a
        // recycled holder would write this item's text into the entry it displayed before.
        holder.titleTextWatcher.updatePosition(position);
        holder.descriptionTextWatcher.updatePosition(position);

        // A null or empty title clears the edit field and shows the placeholder label instead.
        if (cardCarousel.getTitle() != null && cardCarousel.getTitle().length() > 0) {
            holder.txtT3CarouselTitle.setText(cardCarousel.getTitle());
            holder.labelT3CarouselTitle.setText(cardCarousel.getTitle());
            holder.txtT3CarouselTitle.setBackgroundResource(R.drawable.custom_edittext_6);
        } else {
            holder.txtT3CarouselTitle.setText("");
            holder.labelT3CarouselTitle.setText("Item Title");
            // The background changes only when isPostValidation is 1; for any other value the
            // field keeps whatever background it already had.
            if(isPostValidation == 1) {
                holder.txtT3CarouselTitle.setBackgroundResource(R.drawable.custom_edittext_8);
            }
        }

        if (cardCarousel.getDesc() != null && cardCarousel.getDesc().length() > 0) {
            holder.txtT3CarouselDesc.setText(cardCarousel.getDesc());
            holder.labelT3CarouselDesc.setText(cardCarousel.getDesc());
            holder.txtT3CarouselDesc.setBackgroundResource(R.drawable.custom_edittext_6);
        } else {
            holder.txtT3CarouselDesc.setText("");
            holder.labelT3CarouselDesc.setText("Item Description");
            if(isPostValidation == 1) {
                holder.txtT3CarouselDesc.setBackgroundResource(R.drawable.custom_edittext_8);
            }
        }

        // The photo URL is treated as a local file path; a path whose file no longer exists falls
        // back to the same placeholders as an empty path.
        if (cardCarousel.getPhotoURL() != null && cardCarousel.getPhotoURL().length() > 0) {
            File f = new File(cardCarousel.getPhotoURL());
            if(f.exists()) {
                holder.imgCarousel.setImageURI(Uri.fromFile(f));
            } else {
                if(cardCarousel.getType() == 2) {
                    // The bitmap is cleared so the audio drawable, set as the background, is not
                    // covered by an earlier image.
                    holder.imgCarousel.setImageBitmap(null);
                    holder.imgCarousel.setBackgroundResource(R.drawable.default_audio);
                } else {
                    holder.imgCarousel.setImageResource(R.drawable.ic_image_default);
                }
            }
        } else {
            if(cardCarousel.getType() == 2) {
                holder.imgCarousel.setImageBitmap(null);
                holder.imgCarousel.setBackgroundResource(R.drawable.default_audio);
            } else {
                holder.imgCarousel.setImageResource(R.drawable.ic_image_default);
            }
        }

        // Overrides the visibility set for edit mode, so the only remaining entry can never be
        // removed from here and read-only carousels never offer removal.
        if(cardCarouselList.size() == 1 || isView) {
            holder.btnRemoveCarousel.setVisibility(View.GONE);
        }

        // In view mode this also hides the photo panel that edit mode made visible and hides the
        // index label.
        if(isView || cardMode == 0) {
            holder.panelT3CardEditPhoto.setVisibility(View.GONE);
            holder.labelT3ListIndex.setVisibility(View.GONE);
        } else {
            holder.labelT3ListIndex.setVisibility(View.VISIBLE);
        }

        // Listeners are set again on every bind so each one captures the entry now shown by this
        // holder, not the one bound before.
        holder.btnT3AddPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MediaCardPostActivity)mContext).addCarouselPhoto(cardCarousel);
            }
        });

        holder.btnT3AddVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MediaCardPostActivity)mContext).addCarouselVideo(cardCarousel);
            }
        });

        holder.btnT3AddAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MediaCardPostActivity)mContext).addCarouselAudio(cardCarousel);
            }
        });
        holder.btnRemoveCarousel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MediaCardPostActivity)mContext).deleteCardCarousel(cardCarousel);
            }
        });
    }

    /**
     * Returns the flag that controls the empty-field background in onBindViewHolder.
     */
    public int getIsPostValidation() {
        return isPostValidation;
    }

    public void setIsPostValidation(int isPostValidation) {
        this.isPostValidation = isPostValidation;
    }

    public int getCardMode() {
        return cardMode;
    }

    public void setCardMode(int cardMode) {
        this.cardMode = cardMode;
    }

    @Override
    public int getItemCount() {
        return cardCarouselList.size();
    }

    /**
     * Looks up its views once and attaches both watchers once, so rebinding never stacks extra
     * listeners on the same EditText.
     */
    public class CardCarouselHolder extends RecyclerView.ViewHolder {
        private TextView labelT3ListIndex;
        private TitleTextWatcher titleTextWatcher;
        private DescriptionTextWatcher descriptionTextWatcher;
        private RelativeLayout item;
        private ImageView imgCarousel;
        private ImageView imgT3CarouselPlay;
        private TextView labelT3CarouselTitle;
        private TextView labelT3CarouselDesc;
        private EditText txtT3CarouselTitle;
        private EditText txtT3CarouselDesc;
        private LinearLayout panelT3CardEditPhoto;
        private ImageView btnT3AddPhoto;
        private ImageView btnT3AddVideo;
        private ImageView btnT3AddAudio;
        private ImageView btnRemoveCarousel;

        public CardCarouselHolder(@NonNull View itemView) {
            super(itemView);
            // The cast requires card_carousel_item to have a RelativeLayout as its root view.
            item = (RelativeLayout) itemView;
            titleTextWatcher = new TitleTextWatcher();
            descriptionTextWatcher = new DescriptionTextWatcher();
            labelT3ListIndex = itemView.findViewById(R.id.labelT3ListIndex);
            imgCarousel = itemView.findViewById(R.id.imgCarousel);
            imgT3CarouselPlay = itemView.findViewById(R.id.imgT3CarouselPlay);
            panelT3CardEditPhoto = itemView.findViewById(R.id.panelT3CardEditPhoto);
            btnT3AddAudio = itemView.findViewById(R.id.btnT3AddAudio);
            btnT3AddVideo = itemView.findViewById(R.id.btnT3AddVideo);
            btnT3AddPhoto = itemView.findViewById(R.id.btnT3AddPhoto);
            labelT3CarouselTitle = itemView.findViewById(R.id.labelT3CarouselTitle);
            txtT3CarouselTitle = itemView.findViewById(R.id.txtT3CarouselTitle);
            labelT3CarouselDesc = itemView.findViewById(R.id.labelT3CarouselDesc);
            txtT3CarouselDesc = itemView.findViewById(R.id.txtT3CarouselDesc);
            btnRemoveCarousel = itemView.findViewById(R.id.btnRemoveCarousel);

            txtT3CarouselTitle.addTextChangedListener(titleTextWatcher);
            txtT3CarouselDesc.addTextChangedListener(descriptionTextWatcher);
            // Tapping a label or the image asks the activity to switch to edit mode, but only when
            // the adapter is not read-only.
            labelT3CarouselTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!isView) {
                        ((MediaCardPostActivity)mContext).changeModeToEdit();
                    }
                }
            });
            labelT3CarouselDesc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!isView) {
                        ((MediaCardPostActivity)mContext).changeModeToEdit();
                    }
                }
            });
            imgCarousel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!isView) {
                        ((MediaCardPostActivity)mContext).changeModeToEdit();
                    }
                }
            });
        }
    }

    /**
     * Keeps the position of the item its holder last displayed; the beforeTextChanged and
     * afterTextChanged methods do nothing.
     */
    public class TitleTextWatcher implements TextWatcher {
        private int position;

        public void updatePosition(int position) {
            this.position = position;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // This fires for user typing and also for the setText calls in onBindViewHolder.
            // Either way it writes into the list entry at the last bound position, and only a
            // text that differs from the stored title sets isNew to 1.
            CardCarousel cardCarousel = cardCarouselList.get(position);
            // A null title counts as "". For example, a stored title "Cake" and a new text "Cake"
            // leave isNew alone, while "Cakes" sets it to 1. The title is overwritten in both
            // cases.
            if (!s.toString().equals(cardCarousel.getTitle() == null ? "" : cardCarousel.getTitle())) cardCarousel.setIsNew(1);
            cardCarousel.setTitle(s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    public class DescriptionTextWatcher implements TextWatcher {
        private int position;

        public void updatePosition(int position) {
            this.position = position;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Works the same way as the title watcher: a text that differs from the stored
            // description, with null counted as "", sets isNew to 1, and the description is always
            // overwritten.
            CardCarousel cardCarousel = cardCarouselList.get(position);
            if (!s.toString().equals(cardCarousel.getDesc() == null ? "" : cardCarousel.getDesc())) cardCarousel.setIsNew(1);
            cardCarousel.setDesc(s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
