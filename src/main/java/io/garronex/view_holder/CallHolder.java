/*
 * Holds the views of one list row for a RecyclerView adapter: the constructor finds the photo and
 * name views in the row once, and the setters fill them on each bind. Photos are wrapped in a
 * RoundImage drawable, with a bundled contact icon used when none is given.
 */
package io.garronex.view_holder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.garronex.R;
import io.garronex.custom.RoundImage;

public class CallHolder extends RecyclerView.ViewHolder {
    ImageView contactPhoto;
    TextView contactProfile;
    TextView contactName;
    RoundImage roundImage;

    public static CallHolder newInstance(View itemView) {
        return new CallHolder(itemView);
    }

    public CallHolder(View itemView) {
        super(itemView);

        contactPhoto = itemView.findViewById(R.id.img_contact);
        contactName = itemView.findViewById(R.id.txt_contact_name);
    }

    public void setContactPhoto(Bitmap contactPhoto, Context context) {
        if (contactPhoto != null ) {
            roundImage = new RoundImage(contactPhoto);
            this.contactPhoto.setImageDrawable(roundImage);
        } else {
            // Reached on a null bitmap; the context is used only here, to decode the ic_contact
            // resource.
            Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_contact);
            roundImage = new RoundImage(bm);
            this.contactPhoto.setImageDrawable(roundImage);
        }

    }

    public void setContactName(CharSequence contactName) {
        this.contactName.setText(contactName);
    }

    public void setContactProfile(CharSequence contactProfile) {
        // Nothing in the constructor binds this view, so unless the field is set some other way
        // the call does nothing.
        if (this.contactProfile != null) {
            this.contactProfile.setText(contactProfile);
        }
    }
}
