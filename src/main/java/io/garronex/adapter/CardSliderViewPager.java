/*
 * Supplies ViewPager pages, one for each CardSliderItem. Each page shows a local photo or a
 * placeholder, a play overlay for types 1 and 2, and a close button that asks
 * MediaCardPostActivity to remove the item. instantiateItem adds the inflated root to the
 * container and returns that same view as the page key, so isViewFromObject compares by identity
 * and destroyItem removes it. The context must be MediaCardPostActivity, because the click
 * handlers cast it.
 */
package io.garronex.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import io.garronex.MediaCardPostActivity;
import io.garronex.R;
import io.garronex.model.CardSliderItem;

import java.io.File;
import java.util.List;

public class CardSliderViewPager extends PagerAdapter {
    private Context context;
    private List<CardSliderItem> cardSliderItemList;
    private LayoutInflater inflater;
    private boolean isView;

    public CardSliderViewPager(Context context, List<CardSliderItem> cardSliderItemList, boolean isView){
        this.context = context;
        this.cardSliderItemList = cardSliderItemList;
        this.isView = isView;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return cardSliderItemList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // The inflated root view is the key returned by instantiateItem, so a page matches only
        // its own view; the cast requires card_slider_item to have a RelativeLayout root.
        return view == ((RelativeLayout)o);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final CardSliderItem cardSliderItem = cardSliderItemList.get(position);
        View v = inflater.inflate(R.layout.card_slider_item, container, false);
        ImageView imgCardT1Photo = v.findViewById(R.id.imgCardT1Photo);
        ImageView btnCloseT1SlideItem = v.findViewById(R.id.btnCloseT1SlideItem);
        ImageView btnVideoPlay = v.findViewById(R.id.btnVideoPlay);

        // A non-empty path always uses the file or the default image, whatever the type. A null or
        // empty path shows the default image for type 0 and the audio drawable for type 2, and
        // leaves any other type with the image from the layout.
        if(cardSliderItem.getPhotoPath() != null) {
            if(cardSliderItem.getPhotoPath().length() > 0) {
                File f = new File(cardSliderItem.getPhotoPath());
                if(f.exists()) {
                    imgCardT1Photo.setImageURI(Uri.fromFile(f));
                } else {
                    imgCardT1Photo.setImageResource(R.drawable.ic_image_default);
                }
            } else {
                if(cardSliderItem.getType() == 0)
                    imgCardT1Photo.setImageResource(R.drawable.ic_image_default);
                else if(cardSliderItem.getType() == 2) {
                    // The bitmap is cleared so the audio drawable, set as the background, shows
                    // through.
                    imgCardT1Photo.setImageBitmap(null);
                    imgCardT1Photo.setBackgroundResource(R.drawable.default_audio);
                }
            }
        } else {
            if(cardSliderItem.getType() == 0)
                imgCardT1Photo.setImageResource(R.drawable.ic_image_default);
            else if(cardSliderItem.getType() == 2) {
                imgCardT1Photo.setImageBitmap(null);
                imgCardT1Photo.setBackgroundResource(R.drawable.default_audio);
            }
        }

        if (cardSliderItem.getType() == 1 || cardSliderItem.getType() == 2) {
            btnVideoPlay.setVisibility(View.VISIBLE);
        } else {
            btnVideoPlay.setVisibility(View.GONE);
        }

        // With one page left, or in read-only mode, there is no close button, so the slider cannot
        // be emptied from here.
        if(cardSliderItemList.size() == 1 || isView) {
            btnCloseT1SlideItem.setVisibility(View.GONE);
        } else {
            btnCloseT1SlideItem.setVisibility(View.VISIBLE);
        }
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isView) {
                    ((MediaCardPostActivity)context).changeModeToEdit();
                }
            }
        });

        // The tag carries the item id on the button view; the click handler below uses the
        // captured item instead.
        btnCloseT1SlideItem.setTag(cardSliderItem.getId());
        btnCloseT1SlideItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skips the request when the item has already left the list but its page is still
                // shown, for example after a second tap before the pages are rebuilt.
                if(cardSliderItemList.contains(cardSliderItem)) {
                    ((MediaCardPostActivity)context).removeSliderItem(cardSliderItem);
                }
            }
        });
        // The view is inflated without being attached and then added here, as PagerAdapter
        // requires instantiateItem to place the page in the container itself.
        container.addView(v);
        return v;
    }

    /**
     * Removes the view that instantiateItem added; the cast assumes the container is a ViewPager
     * and the key is the RelativeLayout root.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager)container).removeView((RelativeLayout)object);
    }

    // Pages are always recreated when the data set changes
    @Override
    public int getItemPosition(Object object) {
        // As a result, notifyDataSetChanged rebuilds every page, which also refreshes the close
        // button's visibility after the count drops to one.
        return POSITION_NONE;
    }
}
