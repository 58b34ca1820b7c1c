/*
 * Shows nearby places in a RecyclerView, each row with a name, an address and an icon chosen from
 * the place's type ids. onBindViewHolder reads the first one or two type ids, and getTypeResource
 * turns an id into a decoded drawable. A tap hands the place to
 * LocationMapActivity.sendCurrentLocation, so the context given to the constructor must be that
 * activity.
 */
package io.garronex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.garronex.LocationMapActivity;
import io.garronex.R;
import io.garronex.model.PlaceItem;

import java.util.ArrayList;
import java.util.List;

public class MapNearbyPlacesAdapter extends RecyclerView.Adapter<MapNearbyPlacesAdapter.MapNearbyPlacesHolder> {

    /**
     * Replaced at once by the constructor's list, which is held by reference rather than copied.
     */
    private List<PlaceItem> placeItemList = new ArrayList<PlaceItem>();
    private Context mContext;
    private LayoutInflater inflater;

    /**
     * mContext serves both for decoding drawables and for the activity cast in the click listener.
     */
    public MapNearbyPlacesAdapter(Context mContext, List<PlaceItem> placeItemList) {
        this.mContext = mContext;
        this.placeItemList = placeItemList;
        // Inflater created once from the same context and reused for every row.
        this.inflater = LayoutInflater.from(mContext);
    }

    @Override
    public MapNearbyPlacesHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.place_item, parent, false);
        return new MapNearbyPlacesHolder(view);
    }

    @Override
    public void onBindViewHolder(final MapNearbyPlacesHolder holder, int position) {
        final PlaceItem placeItem = placeItemList.get(position);
        holder.txtPlaceName.setText(placeItem.getLocationName());
        holder.txtPlaceAddress.setText(placeItem.getAddress());
        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LocationMapActivity) mContext).sendCurrentLocation(placeItem);
            }
        });

        // With no type ids the icon is cleared, so a recycled row does not keep an old icon.
        if (placeItem.getTypes().size() > 0) {
            int typeId1 = placeItem.getTypes().get(0);
            // Defaults to 0 when there is only one id, which never equals 88 in the check below.
            int typeId2 = 0;
            if (placeItem.getTypes().size() > 1) {
                typeId2 = placeItem.getTypes().get(1);
            }
            // A first id of 38 followed by 88 gets the id-43 icon instead of the id-38 one.
            if(typeId1 == 38 && typeId2 == 88) {
                typeId1 = 43;
            }
            Bitmap bitmap1;
            // Positive ids go through the switch, -1 gets the selected-radio drawable, and 0 or
            // any other negative gets no image.
            if (typeId1 > 0) {
                bitmap1 = getTypeResource(typeId1);
            } else if(typeId1 == -1) {
                bitmap1 = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_radio_selected);
            } else {
                bitmap1 = null;
            }
            // Both branches pass bitmap1's value, so a null from an unknown id also clears any
            // recycled icon.
            if (bitmap1 != null) {
                holder.imgPlaceType.setImageBitmap(bitmap1);
            } else {
                holder.imgPlaceType.setImageBitmap(null);
            }
        } else {
            holder.imgPlaceType.setImageBitmap(null);
        }
    }

    @Override
    public int getItemCount() {
        return placeItemList.size();
    }

    /**
     * Decodes a new bitmap on every call with no caching; some ids share one drawable (38 and 79,
     * 91 and 93, 82 and 94), and any id not listed returns null.
     */
    private Bitmap getTypeResource(int typeId) {
        Bitmap bitmap;
        switch (typeId) {
            case 2:
                bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_airport);
                break;
            case 6:
                bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_atm);
                break;
            case 9:
                bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_bar);
                break;
            case 15:
                bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_cafe);
                break;
            case 38:
            case 79:
                bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_restaurant);
                break;
            case 41:
                bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_gas_station);
                break;
            case 43:
                bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_grocery_store);
                break;
            case 44:
                bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_gym);
                break;
            case 50:
                bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_hospital);
                break;
            case 53:
                bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_laundry);
                break;
            case 55:
                bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_library);
                break;
            case 59:
                bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_lodging);
                break;
            case 57:
                bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_office);
                break;
            case 64:
                bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_movie_theater);
                break;
            case 70:
                bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_parking);
                break;
            case 72:
                bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_pharmacy);
                break;
            case 77:
                bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_post_office);
                break;
            case 84:
                bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_mall);
                break;
            case 88:
                bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_store);
                break;
            case 92:
                bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_train_station);
                break;
            case 91:
            case 93:
                bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_taxi);
                break;
            case 82:
            case 94:
                bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_school);
                break;
            default:
                bitmap = null;
                break;
        }
        return bitmap;
    }


    /**
     * Holds the row's icon and text views so each bind skips findViewById.
     */
    public class MapNearbyPlacesHolder extends RecyclerView.ViewHolder {

        private View row;
        private ImageView imgPlaceType;
        private TextView txtPlaceName;
        private TextView txtPlaceAddress;

        public MapNearbyPlacesHolder(View row) {
            super(row);
            this.row = row;
            this.imgPlaceType = (ImageView) row.findViewById(R.id.imgPlaceType);
            this.txtPlaceName = (TextView) row.findViewById(R.id.txtPlaceName);
            this.txtPlaceAddress = (TextView) row.findViewById(R.id.txtPlaceAddress);
        }
    }
}
