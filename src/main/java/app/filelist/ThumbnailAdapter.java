/*
 * Binds file rows that show a name, a modification date, an icon or image thumbnail, an extension
 * label, a size and a selection checkbox. When showThumbnails is set, each non-folder file whose
 * MIME type, looked up from its extension, starts with image gets a thumbnail fetched through a
 * FileProvider URI and DocumentsContract; other files get a document icon. Each checkbox's state
 * is kept on its file's selected flag through ManagerCheckListener, and checkbox taps reach
 * ThumbnailListener.onItemCheck through ThumbnailClickListener. Row clicks and long clicks reach
 * the same listener only when clickable is set.
 */
package app.filelist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.TelriBex.FileOpsPro.R;

import app.fileio.file.ExtendedFile;
import app.util.AppHelpers;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

/***********************************************************************************************
 * ThumbnailAdapter has the same setup as FileManagerAdapter, with the addition of thumbnails.
 *
 * The onBindViewHolder function receives the file list, and generates thumbnails for image
 * files when thumbnails are shown.
 *
 **********************************************************************************************/

public class ThumbnailAdapter extends RecyclerView.Adapter {

    public Context context;
    public ArrayList<ExtendedFile> files;
    public ThumbnailListener listener;
    public boolean clickable;
    /**
     * Shared by all rows rather than held per row: each image bind overwrites it, so it only holds
     * the latest attempt's bitmap or null.
     */
    public Bitmap lastThumbnail = null;
    public Point thumbnailSize;
    public boolean showThumbnails;

    public ThumbnailAdapter(Context context, ArrayList<ExtendedFile> files, ThumbnailListener thumbnailListener, boolean clickable, boolean showThumbnails) {

        this.context        = context;
        this.clickable      = clickable;
        this.files          = files;
        this.listener       = thumbnailListener;
        // The desired thumbnail size passed to every getDocumentThumbnail request.
        this.thumbnailSize  = new Point(45, 45);
        this.showThumbnails = showThumbnails;
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View layout = AppHelpers.inflateLayout(parent, R.layout.file_manager_context_list_item,  parent, false);

        return new ThumbnailViewHolder(layout, listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        try {
            ExtendedFile file = files.get(position);

            // Label shown when no image conveys the type: ? for an empty extension, otherwise the
            // text after its last dot. A value of .jpg gives jpg, and a value with no dot is kept
            // whole.
            String ext = "?";
            if (!file.getExtension().equals("")) {
                ext = file.getExtension().substring(file.getExtension().lastIndexOf(".") + 1);
            }

            String fileName  = file.getName();
            String sizeString;
            ((ThumbnailViewHolder) holder).nameText.setText(fileName);

            // Get and assign file modification date
            Date modDate = new Date(file.lastModified());
            ((ThumbnailViewHolder) holder).dateText.setText(modDate.toString());

            if (showThumbnails) {

                if (!file.isDirectory()) {

                    // Find out if a bitmap thumbnail needs to be generated
                    String fileExtension = MimeTypeMap.getFileExtensionFromUrl(file.toString());
                    String mimeType = null;

                    if (fileExtension != null) {
                        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                                fileExtension.toLowerCase());
                    }

                    if (mimeType == null) {
                        mimeType = "image/*";
                    }

                    // getUriForFile throws IllegalArgumentException for files outside the
                    // provider's configured paths, and the thumbnail request can throw for a file
                    // it cannot decode. Either failure counts as no thumbnail, so the row still
                    // gets its icon, extension label and size.
                    if (mimeType.startsWith("image")) {

                        try {
                            // Grab a file path URI from the FileProvider
                            Uri f = FileProvider.getUriForFile(context,
                                    "com.TelriBex.FileOpsPro.provider", file);

                            // Generate thumbnail
                            lastThumbnail = DocumentsContract.getDocumentThumbnail(
                                    context.getContentResolver(), f, thumbnailSize, null);
                        } catch (Exception e) {
                            // Clearing matters because lastThumbnail is shared: if getUriForFile
                            // threw, the field would still hold the previous row's bitmap and this
                            // row would show it.
                            lastThumbnail = null;
                        }

                        // Decide what icon, image, or file extension to display
                        if (lastThumbnail != null) {
                            ((ThumbnailViewHolder) holder).thumbnailView.setImageBitmap(lastThumbnail);
                            ((ThumbnailViewHolder) holder).extensionText.setText("");
                        } else {
                            ((ThumbnailViewHolder) holder).thumbnailView.setImageResource(
                                    R.drawable.ic_doc_vector);
                            ((ThumbnailViewHolder) holder).extensionText.setText(ext);
                        }

                    } else {
                        ((ThumbnailViewHolder) holder).thumbnailView.setImageResource(R.drawable.ic_doc_vector);
                        ((ThumbnailViewHolder) holder).extensionText.setText(ext);
                    }
                    // formatSizeString takes the length as a decimal string and parses it back to
                    // a long.
                    sizeString = String.valueOf(file.length());
                    ((ThumbnailViewHolder) holder).sizeText.setText(formatSizeString(sizeString));

                } else {

                    ((ThumbnailViewHolder) holder).thumbnailView.setImageResource(R.drawable.ic_yellow_folder);
                    ((ThumbnailViewHolder) holder).extensionText.setText("");
                    ((ThumbnailViewHolder) holder).sizeText.setText("Folder");
                }

            } else {

                // Without thumbnails, files get the generic document icon instead of the vector
                // one used in thumbnail mode, and no MIME lookup or thumbnail request happens.
                if (file.isDirectory()) {

                    ((ThumbnailViewHolder) holder).thumbnailView.setImageResource(R.drawable.ic_yellow_folder);
                    ((ThumbnailViewHolder) holder).extensionText.setText("");
                    ((ThumbnailViewHolder) holder).sizeText.setText("Folder");

                } else {

                    ((ThumbnailViewHolder) holder).thumbnailView.setImageResource(R.drawable.ic_generic_document);
                    ((ThumbnailViewHolder) holder).extensionText.setText(ext);
                    sizeString = String.valueOf(file.length());
                    ((ThumbnailViewHolder) holder).sizeText.setText(formatSizeString(sizeString));
                }

            }

            ((ThumbnailViewHolder) holder).checkBox.setTag("FMItemCB" + position);

            ((ThumbnailViewHolder) holder).checkBox.setOnCheckedChangeListener(null);
            ((ThumbnailViewHolder) holder).checkBox.setSelected(file.selected);
            // Reassign the listener so the new file is delivered to the listener
            ((ThumbnailViewHolder) holder).checkBox.setOnCheckedChangeListener(new ManagerCheckListener(this,
                    file));
            ((ThumbnailViewHolder) holder).checkBox.setChecked(file.selected);

            ((ThumbnailViewHolder) holder).checkBox.setOnClickListener(new ThumbnailClickListener(this, position));

        } catch (Exception e) {

            // Any failure during binding shows a short toast and leaves the row partly updated,
            // with views not yet set still holding a recycled row's values.
            AppHelpers.showErrorToast(e, context, Toast.LENGTH_SHORT);
        }
    }

    public class ThumbnailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener {

        public TextView nameText;
        public TextView sizeText;
        public TextView dateText;
        public TextView extensionText;
        public ImageView thumbnailView;
        public CheckBox checkBox;
        public ThumbnailListener listener;

        public ThumbnailViewHolder(View itemView, ThumbnailListener thumbnailListener) {
            super(itemView);

            nameText      = itemView.findViewById(R.id.txtFileName);
            sizeText      = itemView.findViewById(R.id.txtFileSize);
            dateText      = itemView.findViewById(R.id.txtFileModDate);
            thumbnailView = itemView.findViewById(R.id.file_image);
            extensionText = itemView.findViewById(R.id.txt_icon_extension);
            checkBox      = itemView.findViewById(R.id.item_check_box);

            listener      = thumbnailListener;

            // Both click and long-click wiring depend on clickable; the checkbox listeners set in
            // onBindViewHolder do not.
            if (clickable) {
                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);
            }
        }

        @Override
        public boolean onLongClick(View v) {

            listener.onItemLongClick(getAdapterPosition(), v);
            // Returning true consumes the long press, so it is not also delivered as a click.
            return true;
        }

        @Override
        public void onClick(View v) {

            // The position may be RecyclerView.NO_POSITION (-1) if the row has just been removed.
            listener.onItemClick(getAdapterPosition(), v);
        }
    }

    public interface ThumbnailListener {
        void onItemClick(int position, View v);
        void onItemLongClick(int position, View v);
        /**
         * Called by ThumbnailClickListener for checkbox taps, not by the view holder.
         */
        void onItemCheck(int position, View v);
    }

    /**
     * Converts a decimal byte count to text with two fraction digits. Under 1 MiB it divides by
     * 1024 and appends Kb, under 1 GiB it divides by 1024² with Mb, and under 1 TiB it divides by
     * 1024³ with Gb. For example, 512 passes 0.5 with Kb and 1,572,864 passes 1.5 with Mb, while 1
     * TiB or more matches no branch and returns an empty string.
     */
    public final String formatSizeString(String length) {
        // Throws NumberFormatException for non-numeric text; the callers here pass String.valueOf
        // of a long, which always parses.
        long lengthLong = Long.parseLong(length);
        String formatted = "";

        DecimalFormat df = new DecimalFormat("0.00");

        float sizeKb = 1024.0f;
        float sizeMb = sizeKb * sizeKb;
        float sizeGb = sizeMb * sizeKb;
        float sizeTb = sizeGb * sizeKb;

        if (lengthLong < sizeMb) {
            formatted = AppHelpers.formatAppend(df, (lengthLong / sizeKb), new StringBuilder(), " Kb");
        } else if (lengthLong < sizeGb) {
            formatted = AppHelpers.formatAppend(df, (lengthLong / sizeMb), new StringBuilder(), " Mb");
        } else if (lengthLong < sizeTb) {
            formatted = AppHelpers.formatAppend(df, (lengthLong / sizeGb), new StringBuilder(), " Gb");
        }

        return formatted;
    }
}
