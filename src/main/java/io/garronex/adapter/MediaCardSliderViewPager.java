/*
 * Shows media cards as swipeable pages. instantiateItem builds each page and returns the view
 * itself as the page key. A photo path starting with "https" is loaded through Glide, any other
 * non-empty path is opened as a local file, and an empty path falls back to a drawable chosen by
 * type. Taps and close clicks go to the host through MediaCardSliderEventHandler. The host edits
 * the shared list and notifies the adapter, and getItemPosition makes every page rebuild
 * afterwards.
 */
package io.garronex.adapter;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import io.garronex.GlideApp;
import io.garronex.R;
import io.garronex.custom.ProportionalImageView;
import io.garronex.model.CardSliderItem;
import io.garronex.util.DeviceDimensionsHelper;

import java.io.File;
import java.util.List;

public class MediaCardSliderViewPager extends PagerAdapter
{
    private MediaCardSliderEventHandler sliderEventHandler;
    private Context context;
    private LayoutInflater inflater;
    private List<CardSliderItem> cardSliderItemList;
    /**
     * When true, the pages are read-only: the close button is hidden and taps on a card do
     * nothing.
     */
    private boolean isView;

    public MediaCardSliderViewPager(Context context, List<CardSliderItem> cardSliderItemList,boolean isView,MediaCardSliderEventHandler sliderEventHandler)
    {
        this.context = context;
        this.cardSliderItemList = cardSliderItemList;
        this.isView=isView;
        inflater = LayoutInflater.from(this.context);
        this.sliderEventHandler=sliderEventHandler;
    }

    @Override
    public int getCount()
    {
        // Read live from the list held by reference, so a removal by the host counts as soon as
        // the pager is notified.
        return cardSliderItemList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        // The key returned by instantiateItem is the inflated view, so the check is identity. The
        // cast expects the layout's root to be a RelativeLayout.
        return view == ((RelativeLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        final CardSliderItem cardSliderItem= cardSliderItemList.get(position);
        View view=inflater.inflate(R.layout.card_slider_item, container, false);
        ProportionalImageView imageView = (ProportionalImageView) view.findViewById(R.id.imgCardT1Photo);
        ImageView imgButtonClose=(ImageView) view.findViewById(R.id.btnCloseT1SlideItem);
        ImageView imgButtonPlay=(ImageView) view.findViewById(R.id.btnVideoPlay);

        // A null or empty path skips loading and uses the type fallbacks below. For any type other
        // than 0 or 2 the image the layout gives is left in place.
        if(cardSliderItem.getPhotoPath()!=null && cardSliderItem.getPhotoPath().length()>0 )
        {
            // Only the "https" prefix picks the network branch; a path such as "/storage/a.jpg" is
            // opened as a File.
            if(cardSliderItem.getPhotoPath().startsWith("https")==false)
            {
                File imgFile = new File(cardSliderItem.getPhotoPath());
                if(imgFile.exists())
                {
                    imageView.setImageURI(Uri.fromFile(imgFile));
                }
                else
                {
                    imageView.setImageResource(R.drawable.ic_image_default);
                }
            }
            else {
                Log.d("@ImageDebug","Width :" + DeviceDimensionsHelper.getDisplayWidth(container.getContext()) + "#" + DeviceDimensionsHelper.getDisplayHeight(container.getContext())+"##"+cardSliderItem.getPhotoPath());
                // DiskCacheStrategy.ALL keeps both the fetched and the decoded image on disk, so
                // swiping back to a page is served from the cache.
                RequestOptions requestOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL);
                GlideApp.with(container.getContext()).asBitmap().apply(requestOptions)
                        .load(cardSliderItem.getPhotoPath())
                        .into(imageView);
            }
        }else if(cardSliderItem.getType()==0)
        {
            imageView.setImageResource(R.drawable.ic_image_default);
        }
        // type 2 is audio
        else if(cardSliderItem.getType()==2)
        {
            imageView.setImageBitmap(null);
            imageView.setBackgroundResource(R.drawable.default_audio);
        }

        // types 1 and 2 are playable
        if(cardSliderItem.getType()==1 || cardSliderItem.getType()==2){
            imgButtonPlay.setVisibility(View.VISIBLE);
        }else{
            imgButtonPlay.setVisibility(View.GONE);
        }

        // Close shows only when the slider is editable and holds two or more cards, so the last
        // card can't be removed from here.
        if(cardSliderItemList.size()==1 || isView==true){
            imgButtonClose.setVisibility(View.GONE);
        }else{
            imgButtonClose.setVisibility(View.VISIBLE);
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isView==false) {
                    sliderEventHandler.changeModeToEdit();
                }
            }
        });

        imgButtonClose.setTag(cardSliderItem.getId());
        imgButtonClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Skips the callback when the captured item has already left the list, for example
                // on a page still shown before the pager rebuilds.
                if(cardSliderItemList.contains(cardSliderItem))
                {
                    sliderEventHandler.removeSliderItem(cardSliderItem);
                }
            }
        });
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        ((ViewPager)container).removeView((RelativeLayout)object);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE marks every page as stale, so notifyDataSetChanged destroys and re-creates
        // all of them; this refreshes removed cards and close-button visibility.
        return POSITION_NONE;
    }

    /**
     * The host carries out both actions; the adapter never changes the list itself.
     */
    public interface MediaCardSliderEventHandler
    {
        void changeModeToEdit();
        void removeSliderItem(CardSliderItem sliderItem);
    }
}
