/*
 * Shows a dialog where the user picks a sort key (name, type, size or date) and a direction, then
 * sorts the given list of files in place, saves the choice to shared preferences, passes the list
 * to a callback and closes itself. The constructor takes the list and says where the callback
 * comes from, onAttach finds that callback, onCreateView reads the saved choice and wires the two
 * buttons, and onViewCreated checks the radio button that matches the saved choice. Each click
 * sorts twice: first with FileComparator on the chosen key, then with DirectoryFirstComparator,
 * which groups directories before or after the other entries. Both passes and the preference save
 * share the dialog's sortBy, sortOrder and prefs fields.
 */
package app.filepicker;

import androidx.fragment.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.fileio.file.ExtendedFile;
import app.util.AppHelpers;
import com.TelriBex.FileOpsPro.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Objects;

public class SorterDialog extends DialogFragment {
    /**
     * Holds the caller's own list once the constructor runs, so sorting here reorders the caller's
     * list as well as the one handed to the callback.
     */
    public ArrayList<ExtendedFile> files = new ArrayList<>();

    /**
     * Combines key and direction, such as "Size_Descending". It is read from preferences and then
     * rewritten by each button click.
     */
    public String sortBy = "";
    public SharedPreferences prefs;
    /**
     * Holds only the direction, "Ascending" or "Descending", and picks the directory placement in
     * DirectoryFirstComparator.
     */
    public String sortOrder = "";
    public int sourceMode = 0; // 1 - host context is the callback, 2 - getTargetFragment() is the callback
    /**
     * Stays null if sourceMode is neither 1 nor 2, or if the cast in onAttach fails.
     */
    public SortCallback callback;
    /**
     * Set in onCreateView and read in onViewCreated, which the fragment lifecycle runs afterwards.
     */
    public TextView currentOptionText;
    public RadioGroup sorterGroup;

    /**
     * The receiver gets the same list object that was passed to the constructor, now reordered.
     */
    public interface SortCallback {
        void onFilesSorted(ArrayList<ExtendedFile> sortedFiles);
    }

    /**
     * Keeps the list reference itself rather than a copy, so the in-place sorts below are seen by
     * whoever built the dialog.
     */
    public SorterDialog(ArrayList<ExtendedFile> files, int sourceMode) {
        this.files = files;
        this.sourceMode = sourceMode;
    }

    // Attaches the sort callback
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the host does not implement SortCallback, the cast throws, a toast shows the message,
        // and callback stays unset.
        try {
            switch (sourceMode) {
                case 1:
                    callback = (SortCallback) context;
                    break;
                case 2:
                    // Mode 2 depends on a target fragment set before the dialog is attached. A
                    // missing target leaves callback null.
                    callback = (SortCallback) getTargetFragment();
                    break;
            }
        } catch (ClassCastException e) {
            Toast.makeText(getContext(), AppHelpers.newBuilder("onAttach: ClassCastException : ").append(e.getMessage())
                    .toString(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // Inflates the sorter layout and sets up the sort buttons
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The window feature has to be requested before the dialog's content is set, which is why
        // it happens here before the layout is returned. The transparent background lets the
        // layout draw its own background.
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        Objects.requireNonNull(getDialog().getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View root = inflater.inflate(R.layout.dialog_sorter_layout, container, false);

        /* Initialize Var */
        prefs = Objects.requireNonNull(getActivity()).getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
        // The defaults give name ascending with directories first when nothing has been saved yet.
        // These keys match the ones written in saveSortPrefs, so the last choice comes back the
        // next time the dialog opens.
        sortBy = prefs.getString("Sort_By_Order", "Name_Ascending");
        sortOrder = prefs.getString("File_Folder_Order", "Ascending");

        currentOptionText = root.findViewById(R.id.txt_dialog_sorter_current_option);
        sorterGroup = root.findViewById(R.id.rg_sorter);
        Button asc = root.findViewById(R.id.btn_dialog_sorter_ascending);
        Button desc = root.findViewById(R.id.btn_dialog_sorter_descending);

        /* Setup Ascending Order */
        asc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The checked id is looked up in the inflated layout to reach the button whose
                    // label picks the key.
                    int selected_rb = sorterGroup.getCheckedRadioButtonId();
                    RadioButton rb_selected = root.findViewById(selected_rb);

                    if (selected_rb != 0) { // if option is selected
                        sortOrder = "Ascending";

                        // The switch matches the button's visible label, so labels must read
                        // exactly "Name", "Type", "Size" or "Date". Any other label leaves sortBy
                        // unchanged and skips the key sort, but the directory pass, the save and
                        // the callback still run. Collections.sort is stable, so the later
                        // directory pass keeps this key order inside the directory group and the
                        // file group.
                        switch (rb_selected.getText().toString()) {
                            case "Name":
                                sortBy = "Name_Ascending";
                                Collections.sort(files, new FileComparator(sortBy));
                                break;
                            case "Type":
                                sortBy = "Type_Ascending";
                                Collections.sort(files, new FileComparator(sortBy));
                                break;
                            case "Size":
                                sortBy = "Size_Ascending";
                                Collections.sort(files, new FileComparator(sortBy));
                                break;
                            case "Date":
                                sortBy = "Date_Ascending";
                                Collections.sort(files, new FileComparator(sortBy));
                                break;
                        }

                        // Sort files with directory first
                        Collections.sort(files, new DirectoryFirstComparator(sortOrder));

                        // Save settings to default memory
                        saveSortPrefs(SorterDialog.this, sortBy, sortOrder, selected_rb);

                        // invoke interface callback
                        callback.onFilesSorted(files);

                        // Dismiss dialog
                        dismiss();
                    } else {
                        Toast.makeText(getContext(), "Please select a sorting option", Toast.LENGTH_SHORT)
                                .show();
                    }
                } catch (Exception e) {
                    // Any exception here, including a null callback, shows a toast and skips
                    // dismiss(), so the dialog stays open.
                    AppHelpers.showErrorToast(e, getContext(), Toast.LENGTH_SHORT);
                }
            }
        });

        /* Setup Descending Order */
        desc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int selected_rb = sorterGroup.getCheckedRadioButtonId();
                    RadioButton rb_selected = root.findViewById(selected_rb);

                    if (selected_rb != 0) { // if option is selected
                        // "Descending" also makes the directory pass below place directories after
                        // files, not only reverse the key order.
                        sortOrder = "Descending";

                        // Mirrors the ascending handler; only the suffix of sortBy and the value
                        // of sortOrder differ.
                        switch (rb_selected.getText().toString()) {
                            case "Name":
                                sortBy = "Name_Descending";
                                Collections.sort(files, new FileComparator(sortBy));
                                break;
                            case "Type":
                                sortBy = "Type_Descending";
                                Collections.sort(files, new FileComparator(sortBy));
                                break;
                            case "Size":
                                sortBy = "Size_Descending";
                                Collections.sort(files, new FileComparator(sortBy));
                                break;
                            case "Date":
                                sortBy = "Date_Descending";
                                Collections.sort(files, new FileComparator(sortBy));
                                break;
                        }

                        // Sort files with directory first
                        Collections.sort(files, new DirectoryFirstComparator(sortOrder));

                        // Save settings to default memory
                        saveSortPrefs(SorterDialog.this, sortBy, sortOrder, selected_rb);

                        // invoke interface callback
                        callback.onFilesSorted(files);

                        // Dismiss dialog
                        dismiss();
                    } else {
                        Toast.makeText(getContext(), "Please select a sorting option", Toast.LENGTH_SHORT)
                                .show();
                    }
                } catch (Exception e) {
                    // As in the ascending handler, a failure leaves the dialog open with an error
                    // toast.
                    AppHelpers.showErrorToast(e, getContext(), Toast.LENGTH_SHORT);
                }
            }
        });

        return root;
    }

    // Checks the radio button of the saved option and shows it
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Takes the first four characters of the stored value, so "Date_Ascending" gives "Date". A
        // stored value shorter than four characters would throw StringIndexOutOfBoundsException.
        // Every value this class writes starts with one of the four keys.
        String sort_option = sortBy.substring(0, 4);
        switch (sort_option) {
            case "Name":
                sorterGroup.check(R.id.rb_name);
                break;
            case "Date":
                sorterGroup.check(R.id.rb_date);
                break;
            case "Type":
                sorterGroup.check(R.id.rb_type);
                break;
            case "Size":
                sorterGroup.check(R.id.rb_size);
                break;
        }

        // With sortBy "Size_Descending" and sortOrder "Descending" this shows "Current Option:
        // Size / Descending".
        currentOptionText.setText(String.format("Current Option: %1$s / %2$s", sort_option,
                sortOrder));
    }

    /**
     * Compares ExtendedFile objects through a raw Comparator, so each pair is cast inside compare.
     * Name and type use a natural order in which digit runs compare as numbers. Size and date
     * compare long values. A descending option swaps the two files instead of negating the result.
     */
    public static class FileComparator implements Comparator {
        public String sortOption;

        public FileComparator(String sort_option) {
            this.sortOption = sort_option;
        }

        /* The AlphanumComparator method is used to solve the sorting issue when comparing
        * against alphabets and numeric characters. */
        @Override
        public int compare(Object o1, Object o2) {
            // Stays 0 when the option is unknown, when a name or type comparison finds a null
            // file, or when an exception is caught below. Each of these counts the pair as equal.
            int returnVal = 0;
            try {
                ExtendedFile file1 = (ExtendedFile) o1;
                ExtendedFile file2 = (ExtendedFile) o2;

                switch (sortOption) {
                    case "Name_Ascending":
                        if (file1 != null && file2 != null) {
                            // Both lengths come from the lowercased strings, the same strings
                            // nextChunk indexes into, so positions and lengths always refer to the
                            // same text.
                            int thisPos = 0;
                            int thatPos = 0;
                            int thisLen = file1.getName()
                                    .toLowerCase(Locale.getDefault()).length();
                            int thatLen = file2.getName()
                                    .toLowerCase(Locale.getDefault()).length();

                            // Walks both names one chunk at a time. Each chunk is a run of all
                            // digits or of no digits, and each position moves on by the length of
                            // its own chunk.
                            while (thisPos < thisLen && thatPos < thatLen) {
                                String thisChunk =
                                        nextChunk(file1.getName()
                                                .toLowerCase(Locale.getDefault()), thisLen,
                                                thisPos);
                                thisPos += thisChunk.length();

                                String thatChunk =
                                        nextChunk(file2.getName()
                                                .toLowerCase(Locale.getDefault()), thatLen,
                                                thatPos);
                                thatPos += thatChunk.length();

                                // If both chunks contain numeric characters, sort them numerically
                                int result;
                                // For two digit runs, the shorter run is the smaller number, so
                                // "file2" versus "file10" gives chunks "2" and "10", length 1
                                // minus 2 is -1, and file2 comes first. Equal lengths fall back to
                                // the first differing character, so "09" versus "10" returns '0'
                                // minus '1', which is -1.
                                if (isDigit(thisChunk.charAt(0)) && isDigit(thatChunk.charAt(0))) {
                                    // Simple chunk comparison by length.
                                    int thisChunkLength = thisChunk.length();
                                    result = thisChunkLength - thatChunk.length();
                                    // If equal, the first different number counts
                                    if (result == 0) {
                                        for (int i = 0; i < thisChunkLength; i++) {
                                            result = thisChunk.charAt(i) - thatChunk.charAt(i);
                                            if (result != 0) {
                                                return result;
                                            }
                                        }
                                    }
                                } else {
                                    // Text chunks, or a digit run against a text run, compare by
                                    // character code. Digits sort before lowercase letters, so "1"
                                    // comes before "a".
                                    result = thisChunk.compareTo(thatChunk);
                                }

                                if (result != 0) {
                                    return result;
                                }
                            }

                            // Reached when every compared chunk was equal and one name ran out.
                            // "doc" versus "doc1" stops after the chunk "doc" with 3 minus 4,
                            // which is -1, so the shorter name comes first.
                            returnVal = thisLen - thatLen;
                        }
                        break;
                    case "Name_Descending":
                        if (file1 != null && file2 != null) {
                            int thisPos = 0;
                            int thatPos = 0;
                            // Same algorithm as ascending, but file2 plays the "this" side. The
                            // result is the ascending result for the reversed pair, which puts
                            // larger names first.
                            int thisLen = file2.getName()
                                    .toLowerCase(Locale.getDefault()).length();
                            int thatLen = file1.getName()
                                    .toLowerCase(Locale.getDefault()).length();

                            while (thisPos < thisLen && thatPos < thatLen) {
                                String thisChunk =
                                        nextChunk(file2.getName()
                                                .toLowerCase(Locale.getDefault()), thisLen,
                                                thisPos);
                                thisPos += thisChunk.length();

                                String thatChunk =
                                        nextChunk(file1.getName()
                                                .toLowerCase(Locale.getDefault()), thatLen,
                                                thatPos);
                                thatPos += thatChunk.length();

                                // If both chunks contain numeric characters, sort them numerically
                                int result;
                                if (isDigit(thisChunk.charAt(0)) && isDigit(thatChunk.charAt(0))) {
                                    // Simple chunk comparison by length.
                                    int thisChunkLength = thisChunk.length();
                                    result = thisChunkLength - thatChunk.length();
                                    // If equal, the first different number counts
                                    if (result == 0) {
                                        for (int i = 0; i < thisChunkLength; i++) {
                                            result = thisChunk.charAt(i) - thatChunk.charAt(i);
                                            if (result != 0) {
                                                return result;
                                            }
                                        }
                                    }
                                } else {
                                    result = thisChunk.compareTo(thatChunk);
                                }

                                if (result != 0) {
                                    return result;
                                }
                            }

                            returnVal = thisLen - thatLen;
                        }
                        break;
                    case "Type_Ascending":
                        if (file1 != null && file2 != null) {
                            int thisPos = 0;
                            int thatPos = 0;
                            // Applies the name algorithm to the extension. An empty extension
                            // skips the loop and returns 0 minus the other length, so "" against
                            // "txt" gives -3 and files without an extension sort first in
                            // ascending order.
                            int thisLen = file1.getExtension()
                                    .toLowerCase(Locale.getDefault()).length();
                            int thatLen = file2.getExtension()
                                    .toLowerCase(Locale.getDefault()).length();

                            while (thisPos < thisLen && thatPos < thatLen) {
                                String thisChunk =
                                        nextChunk(file1.getExtension()
                                                .toLowerCase(Locale.getDefault()), thisLen,
                                                thisPos);
                                thisPos += thisChunk.length();

                                String thatChunk =
                                        nextChunk(file2.getExtension()
                                                .toLowerCase(Locale.getDefault()), thatLen,
                                                thatPos);
                                thatPos += thatChunk.length();

                                // If both chunks contain numeric characters, sort them numerically
                                int result;
                                if (isDigit(thisChunk.charAt(0)) && isDigit(thatChunk.charAt(0))) {
                                    // Simple chunk comparison by length.
                                    int thisChunkLength = thisChunk.length();
                                    result = thisChunkLength - thatChunk.length();
                                    // If equal, the first different number counts
                                    if (result == 0) {
                                        for (int i = 0; i < thisChunkLength; i++) {
                                            result = thisChunk.charAt(i) - thatChunk.charAt(i);
                                            if (result != 0) {
                                                return result;
                                            }
                                        }
                                    }
                                } else {
                                    result = thisChunk.compareTo(thatChunk);
                                }

                                if (result != 0) {
                                    return result;
                                }
                            }

                            returnVal = thisLen - thatLen;
                        }
                        break;
                    case "Type_Descending":
                        if (file1 != null && file2 != null) {
                            int thisPos = 0;
                            int thatPos = 0;
                            // The files are swapped just as in Name_Descending, so extensions run
                            // in reverse natural order.
                            int thisLen = file2.getExtension()
                                    .toLowerCase(Locale.getDefault()).length();
                            int thatLen = file1.getExtension()
                                    .toLowerCase(Locale.getDefault()).length();

                            while (thisPos < thisLen && thatPos < thatLen) {
                                String thisChunk =
                                        nextChunk(file2.getExtension()
                                                .toLowerCase(Locale.getDefault()), thisLen,
                                                thisPos);
                                thisPos += thisChunk.length();

                                String thatChunk =
                                        nextChunk(file1.getExtension()
                                                .toLowerCase(Locale.getDefault()), thatLen,
                                                thatPos);
                                thatPos += thatChunk.length();

                                // If both chunks contain numeric characters, sort them numerically
                                int result;
                                if (isDigit(thisChunk.charAt(0)) && isDigit(thatChunk.charAt(0))) {
                                    // Simple chunk comparison by length.
                                    int thisChunkLength = thisChunk.length();
                                    result = thisChunkLength - thatChunk.length();
                                    // If equal, the first different number counts
                                    if (result == 0) {
                                        for (int i = 0; i < thisChunkLength; i++) {
                                            result = thisChunk.charAt(i) - thatChunk.charAt(i);
                                            if (result != 0) {
                                                return result;
                                            }
                                        }
                                    }
                                } else {
                                    result = thisChunk.compareTo(thatChunk);
                                }

                                if (result != 0) {
                                    return result;
                                }
                            }

                            returnVal = thisLen - thatLen;
                        }
                        break;
                    case "Size_Ascending":
                        // Long.compare gives the sign without subtracting two longs, which could
                        // overflow an int result. A null file here throws inside the try and the
                        // pair counts as equal.
                        returnVal = Long.compare(file1.length(), file2.length());
                        break;
                    case "Size_Descending":
                        returnVal = Long.compare(file2.length(), file1.length());
                        break;
                    case "Date_Ascending":
                        // Orders by last-modified time, oldest first. The descending case below
                        // swaps the arguments to put the newest first.
                        returnVal = Long.compare(file1.lastModified(), file2.lastModified());
                        break;
                    case "Date_Descending":
                        returnVal = Long.compare(file2.lastModified(), file1.lastModified());
                        break;
                }
            } catch (Exception e) {
                // Logs the message and returns 0, so a failed comparison never stops the sort. The
                // pair is simply treated as equal.
                Log.d("FileIOSorterDialog", AppHelpers.newBuilder("compare: ").append(e.getMessage()).toString());
            }

            return returnVal;
        }

        /**
         * Returns the longest run starting at marker whose characters are all digits, or all
         * non-digits, matching the class of the first character. For "img12b" at marker 3 it
         * returns "12". The marker is a local copy, so callers move forward by the returned
         * length. The caller must pass marker below stringLength, or charAt throws. The loops in
         * compare make sure of this.
         */
        public final String nextChunk(String string, int stringLength, int marker) {
            final StringBuilder chunk = new StringBuilder();
            char c = string.charAt(marker);
            chunk.append(c);
            marker++;

            if (isDigit(c)) {
                while (marker < stringLength) {
                    c = string.charAt(marker);
                    if (!isDigit(c)) {
                        break;
                    }
                    chunk.append(c);
                    marker++;
                }
            } else {
                while (marker < stringLength) {
                    c = string.charAt(marker);
                    if (isDigit(c)) {
                        break;
                    }
                    chunk.append(c);
                    marker++;
                }
            }

            return chunk.toString();
        }

        /**
         * Checks only the ASCII digits '0' to '9'. Any other character counts as text when
         * splitting chunks.
         */
        public final boolean isDigit(char c) {
            return (c >= '0' && c <= '9');
        }
    }

    /**
     * Groups directories apart from other entries and returns 0 for two entries of the same kind.
     * Because Collections.sort is stable, the order from the earlier key sort is kept inside each
     * group.
     */
    public static class DirectoryFirstComparator implements Comparator {
        public String order;

        public DirectoryFirstComparator(String order) {
            this.order = order;
        }

        @Override
        public int compare(Object o1, Object o2) {
            int returnVal = 0;
            ExtendedFile file1 = (ExtendedFile) o1;
            ExtendedFile file2 = (ExtendedFile) o2;

            // An order other than "Ascending" or "Descending" returns 0 for every pair, which
            // leaves the list as it was.
            switch (order) {
                case "Ascending":
                    // Only a mixed pair, one directory and one non-directory, gets a non-zero
                    // result.
                    if (file1.isDirectory() != file2.isDirectory()) {
                        // Directory before non-directory
                        if (file1.isDirectory()) {
                            returnVal = -1;
                        } else {
                            returnVal = 1;
                        }
                    }
                    break;
                case "Descending":
                    if (file1.isDirectory() != file2.isDirectory()) {
                        // Directory after non-directory
                        if (file1.isDirectory()) {
                            returnVal = 1;
                        } else {
                            returnVal = -1;
                        }
                    }
                    break;
            }

            return returnVal;
        }
    }

    /**
     * Reads prefs from the dialog, so it must run after onCreateView has set that field. apply()
     * updates the in-memory preferences at once and writes to disk in the background. The keys
     * match those read in onCreateView, and the checked radio button id is saved as well.
     */
    public static void saveSortPrefs(SorterDialog dialog, String sortBy, String sortOrder, int selectedRB) {
        // Save settings to default memory
        SharedPreferences.Editor editor = dialog.prefs.edit();
        editor.putString("Sort_By_Order", sortBy);
        editor.putString("File_Folder_Order", sortOrder);
        editor.putInt("Select_Sorter_RB", selectedRB);
        editor.apply();
    }
}
