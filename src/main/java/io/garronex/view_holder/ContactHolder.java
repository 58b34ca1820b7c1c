/*
 * Keeps the photo and name views of one contact row for a RecyclerView adapter; they are found
 * once in the constructor and refilled by the setters on each bind. The photo setter checks more
 * than null and also falls back to the bundled contact icon for tiny bitmaps.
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

public class ContactHolder extends RecyclerView.ViewHolder {
    ImageView contactPhoto;
    TextView contactProfile;
    TextView contactName;
    RoundImage roundImage;

    public static ContactHolder newInstance(View itemView) {
        return new ContactHolder(itemView);
    }

    public ContactHolder(View itemView) {
        super(itemView);

        contactPhoto = itemView.findViewById(R.id.img_contact);
        contactName = itemView.findViewById(R.id.txt_contact_name);
    }

    public void setContactPhoto(Bitmap contactPhoto, Context context) {
        // Both sides must exceed one pixel: a 1x1 bitmap fails getWidth() > 1 and shows the
        // ic_contact icon, just as a null one does.
        if (contactPhoto != null && contactPhoto.getWidth() > 1 && contactPhoto.getHeight() > 1) {
            roundImage = new RoundImage(contactPhoto);
            this.contactPhoto.setImageDrawable(roundImage);
        } else {
            Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_contact);
            roundImage = new RoundImage(bm);
            this.contactPhoto.setImageDrawable(roundImage);
        }

    }

    public void setContactName(CharSequence contactName) {
        this.contactName.setText(contactName);
    }

    public void setContactProfile(CharSequence contactProfile) {
        // Skipped while the profile view is unset, and the constructor leaves it null.
        if (this.contactProfile != null) {
            this.contactProfile.setText(contactProfile);
        }
    }
}
