/*
 * Caches the photo and name views of one chat row so a RecyclerView adapter can refill them on
 * each bind without repeated lookups. The photo setter wraps the given bitmap, or the bundled
 * contact icon when it is null, in a RoundImage and shows it as the image drawable.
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

public class ChatHolder extends RecyclerView.ViewHolder {
    ImageView contactPhoto;
    TextView contactProfile;
    TextView contactName;
    RoundImage roundImage;

    public static ChatHolder newInstance(View itemView) {
        return new ChatHolder(itemView);
    }

    public ChatHolder(View itemView) {
        super(itemView);

        contactPhoto = itemView.findViewById(R.id.img_contact);
        contactName = itemView.findViewById(R.id.txt_contact_name);
    }

    public void setContactPhoto(Bitmap contactPhoto, Context context) {
        if (contactPhoto != null ) {
            roundImage = new RoundImage(contactPhoto);
            this.contactPhoto.setImageDrawable(roundImage);
        } else {
            // On null input the context supplies the resources for decoding the default icon, so a
            // null context fails only on this branch.
            Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_contact);
            roundImage = new RoundImage(bm);
            this.contactPhoto.setImageDrawable(roundImage);
        }

    }

    public void setContactName(CharSequence contactName) {
        this.contactName.setText(contactName);
    }

    public void setContactProfile(CharSequence contactProfile) {
        // The constructor does not assign this field, so the check makes the call a no-op until it
        // is set.
        if (this.contactProfile != null) {
            this.contactProfile.setText(contactProfile);
        }
    }
}
