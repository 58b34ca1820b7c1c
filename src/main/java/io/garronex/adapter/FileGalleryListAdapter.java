/*
 * Lists files with their extension, name, size and last-modified date, and handles selection
 * through the hosting FileGalleryActivity, which owns the set of selected files. While nothing is
 * selected, a tap posts the file. Once anything is selected, a tap toggles that file, and a long
 * tap always toggles, so the first long tap starts selection mode. The adapter's Context must be
 * that activity, since every bind and click casts it.
 */
package io.garronex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.FileGalleryActivity;
import io.garronex.R;
import io.garronex.util.Helper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class FileGalleryListAdapter extends RecyclerView.Adapter<FileGalleryListAdapter.FileGalleryHolder> {
    private Context mContext;
    private List<File> data;
    private SimpleDateFormat sdf;

    public FileGalleryListAdapter(Context mContext, List<File> data) {
        // One formatter, day/month/year in the default locale and time zone, is reused for every
        // row.
        sdf = new SimpleDateFormat("dd/MM/yyyy");
        this.mContext = mContext;
        this.data = data;
    }

    @Override
    public FileGalleryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(mContext).inflate(R.layout.file_gallery_item, parent, false);
        return new FileGalleryHolder(view);
    }

    @Override
    public void onBindViewHolder(final FileGalleryHolder holder, int position) {
        final File file = data.get(position);
        String name = file.getName();
        // Takes text from the last dot of the full path, dot included, so "notes.pdf" shows
        // ".pdf"; with no dot the extension is empty.
        int extIndex = file.getAbsolutePath().lastIndexOf(".");
        String fileExt = extIndex >= 0 ? file.getAbsolutePath().substring(extIndex) : "";
        // file.length() / 1024 is long division, so the remainder is dropped before the value
        // becomes a double: 1,536 bytes gives 1.0 KB.
        double size = file.length() / 1024; // Get size and convert bytes into Kb.
        String sizeUnit = "KB";
        // Each step divides by 1024 again when the value exceeds 1024: 5,242,880 bytes is 5120 KB,
        // then 5.0 MB. A value of exactly 1024 stays in the smaller unit.
        if(size>1024) {
            size/=1024;
            sizeUnit = "MB";
        }

        if(size>1024){
            size /= 1024;
            sizeUnit = "GB";
        }

        holder.txtFileExtension.setText(fileExt);
        holder.txtFileName.setText(name);
        holder.txtFileSize.setText(Helper.round(size, 1) + sizeUnit);
        Date lastModDate = new Date(file.lastModified()); // Get last modified date.
        // The date shown is the last-modified time, even though the field is named for the created
        // date.
        String dateString = sdf.format(lastModDate);
        holder.txtFileCreatedDate.setText(dateString);

        //UI for selected mode. Highlight selected items.
        if (((FileGalleryActivity)mContext).getSelectedFiles().contains(file)) {
            holder.row.setBackgroundColor(ContextCompat.getColor(mContext, R.color.clr_trans_blue2));
        } else {
            holder.row.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
        }

        // Each click checks the current selection count, so the same row acts differently once
        // selection mode has started.
        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((FileGalleryActivity)mContext).getSelectedFiles().size() == 0) { //Regular Mode for tap action on the file item.
                    ((FileGalleryActivity) mContext).postDocumentFile(file);
                } else { //Selected files mode for tap action on the file item when file items are selected.
                    ((FileGalleryActivity)mContext).addOrRemoveSelectDocumentFile(file);
                    // Reads membership again after the toggle, so the highlight matches what the
                    // activity now holds; only this row is redrawn.
                    if (((FileGalleryActivity)mContext).getSelectedFiles().contains(file)) {
                        holder.row.setBackgroundColor(ContextCompat.getColor(mContext, R.color.clr_trans_blue2));
                    } else {
                        holder.row.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
                    }
                }
            }
        });

        //Long tap action on given file item.
        holder.row.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ((FileGalleryActivity)mContext).addOrRemoveSelectDocumentFile(file);
                if (((FileGalleryActivity)mContext).getSelectedFiles().contains(file)) {
                    holder.row.setBackgroundColor(ContextCompat.getColor(mContext, R.color.clr_trans_blue2));
                } else {
                    holder.row.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
                }
                // Returning true consumes the long press, so no tap follows it.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list shows zero rows, so onBindViewHolder is never called.
        return data == null ? 0 : data.size();
    }

    public class FileGalleryHolder extends RecyclerView.ViewHolder {
        private View row;
        private TextView txtFileExtension;
        private TextView txtFileName;
        private TextView txtFileSize;
        private TextView txtFileCreatedDate;

        public FileGalleryHolder(View itemView) {
            super(itemView);
            row = itemView;
            txtFileExtension = itemView.findViewById(R.id.txtFileExtension);
            txtFileName = itemView.findViewById(R.id.txtFileName);
            txtFileSize = itemView.findViewById(R.id.txtFileSize);
            txtFileCreatedDate = itemView.findViewById(R.id.txtFileCreatedDate);
        }
    }
}
