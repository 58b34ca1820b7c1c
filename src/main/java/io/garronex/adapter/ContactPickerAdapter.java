/*
 * Binds rows of a contacts Cursor to a picker list, showing each contact's name, thumbnail and a
 * selection mark. For each row, bindView builds a fresh Contact from the cursor's id, display name
 * and thumbnail. It then asks the hosting ContactPickerActivity whether its selected list contains
 * that contact. A click flips the mark and hands the contact to the activity's addOrRemoveContact.
 * The context must be a ContactPickerActivity, and selection state lives in that activity rather
 * than in this adapter.
 */
package io.garronex.adapter;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import io.garronex.ContactPickerActivity;
import io.garronex.R;
import io.garronex.model.Contact;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ContactPickerAdapter extends CursorAdapter {

    private Context mContext;
    private LayoutInflater inflater;

    public ContactPickerAdapter(Context context,
                                Cursor c) {
        // Flags of 0 turn off both auto-requery and the content observer, so the caller must swap
        // in a new cursor when contacts change.
        super(context, c, 0);
        mContext = context;
        inflater = LayoutInflater.from(context);
        Log.d("@ContactDebug", "Adapter called!!!");
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        return inflater.inflate(R.layout.row_contact2, viewGroup, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // A new object is built on every bind. Finding it in the activity's selection list
        // therefore relies on how Contact defines equality for contains.
        final Contact contact = new Contact();
        final ImageView imgProfile = (ImageView) view.findViewById(R.id.imgContact);
        final TextView txtDispName = (TextView) view.findViewById(R.id.txtContactName);
        final ImageView imgSelect = (ImageView) view.findViewById(R.id.imgContactSelect);
        final long _id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
        String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        txtDispName.setText(displayName);

        String photo_uri = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
        // If a thumbnail URI exists but does not decode, neither branch sets the image, so the
        // view keeps whatever a recycled row showed.
        if (photo_uri != null) {
            Bitmap bitmapPhoto = loadContactPhotoThumbnail(photo_uri);
            if (bitmapPhoto != null) {
                imgProfile.setImageBitmap(bitmapPhoto);
                contact.setPhotoThumbnail(bitmapPhoto);
                contact.setThumbUrl(photo_uri);
            }
        } else {
            imgProfile.setImageResource(R.drawable.ic_profile);
        }


        contact.setId(_id);
        contact.setDispName(displayName);


        // The mark is set from the activity's list on every bind because row views are recycled.
        if (((ContactPickerActivity) mContext).getSelContactList().contains(contact)) {
            imgSelect.setVisibility(View.VISIBLE);
        } else {
            imgSelect.setVisibility(View.GONE);
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Membership is checked before addOrRemoveContact is called, so the mark is set
                // opposite to the state the contact had at click time.
                if (((ContactPickerActivity) mContext).getSelContactList().contains(contact)) {
                    imgSelect.setVisibility(View.GONE);
                } else {
                    imgSelect.setVisibility(View.VISIBLE);
                }

                ((ContactPickerActivity) mContext).addOrRemoveContact(contact, false);
            }
        });

    }


    /**
     * Opens the thumbnail through the content resolver and decodes it into a Bitmap. It returns
     * null when the file is missing or the descriptor yields no FileDescriptor.
     */
    private Bitmap loadContactPhotoThumbnail(String photoData) {
        // Creates an asset file descriptor for the thumbnail file.
        AssetFileDescriptor afd = null;
        try {
            // Creates a holder for the URI.
            Uri thumbUri;
            // If Android 3.0 or later
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // On these versions the stored value is already a full content URI and is parsed
                // as is.
                thumbUri = Uri.parse(photoData);
            } else {
                // Constructs the thumbnail photo URI as a path object.
                Uri photoUri = Uri.withAppendedPath(
                        ContactsContract.Contacts.CONTENT_URI,
                        photoData);
                // Creates a URI out of an encoded string.
                thumbUri = Uri.withAppendedPath(
                        photoUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
            }
            // Retrieves an AssetFileDescriptor object for the thumbnail URI
            // using ContentResolver.openAssetFileDescriptor
            afd = mContext.getContentResolver().openAssetFileDescriptor(thumbUri, "r");
            // Gets a FileDescriptor from the AssetFileDescriptor.
            // This object can be used across processes.

            FileDescriptor fileDescriptor = afd.getFileDescriptor();
            // Decode the photo file and return the result as a Bitmap
            // If the file descriptor is valid
            if (fileDescriptor != null) {
                // Decodes the bitmap
                return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, null);
            }
            // If the file isn't found
        } catch (FileNotFoundException e) {
            // In all cases, close the asset file descriptor
        } finally {
            // Close errors are swallowed so a failed close cannot replace the decoded bitmap or
            // the null return.
            if (afd != null) {
                try {
                    afd.close();
                } catch (IOException e) {
                }
            }
        }
        // Reached after a FileNotFoundException or a null FileDescriptor.
        return null;
    }
}
