/*
 * Shows a dialog for choosing a sort key (name, date, type or size) and a direction, then sorts
 * the list given to the constructor in place and hands that same list to a SortListener. The calls
 * run in this order: the constructor stores the list and a mode, onAttach picks the listener from
 * that mode, onCreateView loads the saved choice and wires the two direction buttons, and
 * onViewCreated checks the radio button matching the saved key. Each button sorts twice, first by
 * the chosen key and then by folder/file grouping. The second pass keeps the key order inside each
 * group because Collections.sort is stable. The chosen key, direction and checked button id are
 * then written back to shared preferences.
 */
package app.solraren;

import androidx.fragment.app.DialogFragment;
import android.app.Activity;
import android.app.Dialog;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.model.FileItem;
import app.util.AppHelpers;

import com.TelriBex.FileOpsPro.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Objects;

public class SorterDialog extends DialogFragment {
    /**
     * Assigned only in onAttach, and left null when targetMode is neither 1 nor 2 or when the cast
     * fails.
     */
    public SortListener listener;
    public TextView currentOptionText;
    public RadioGroup sortGroup;
    public SharedPreferences prefs;
    /**
     * Holds the caller's own list reference (see the constructor), so both buttons reorder the
     * caller's list directly rather than a copy.
     */
    public ArrayList<FileItem> items = new ArrayList<>();
    /**
     * sortBy holds a "Key_Direction" string such as "Name_Ascending"; onViewCreated reads its
     * first four characters. sortOrder is "Ascending" or "Descending". Both start empty and are
     * filled from preferences in onCreateView.
     */
    public String sortBy = "", sortOrder = "";
    /**
     * onAttach reads this: 1 makes the host context the listener, 2 makes the target fragment the
     * listener, and any other value sets no listener.
     */
    public int targetMode = 0;

    public interface SortListener {
        void onSorted(ArrayList<FileItem> sortedItems);
    }

    /**
     * The list is stored, not copied, so sorting inside the dialog mutates the list the caller
     * passed in.
     */
    public SorterDialog(ArrayList<FileItem> list, int i) {
        this.items = list;
        this.targetMode = i;
    }

    // Keeps folders and files apart: ascending puts folders first, descending puts them last.
    public static class FolderFirstComparator implements Comparator {
        public String sortOrder;

        @Override
        // java.util.Comparator
        public int compare(Object o1, Object o2) {
            FileItem first = (FileItem) o1;
            FileItem second = (FileItem) o2;
            switch (this.sortOrder) {
                case "Descending":
                    // Only a folder/file pair is ordered; two folders or two files give 0, so the
                    // order from the key pass survives. Example: in Descending, a folder first and
                    // a file second returns 1, so the file sorts ahead of the folder.
                    if (first.isDirectory() != second.isDirectory()) {
                        return first.isDirectory() && !second.isDirectory() ? 1 : -1;
                    }
                    return 0;
                case "Ascending":
                    if (first.isDirectory() != second.isDirectory()) {
                        return first.isDirectory() && !second.isDirectory() ? -1 : 1;
                    }
                    return 0;
                // An unrecognised order string makes every pair equal, so this pass leaves the key
                // order unchanged.
                default:
                    return 0;
            }
        }

        public FolderFirstComparator(String sortOrder) {
            this.sortOrder = sortOrder;
        }
    }

    // Text keys are compared naturally: runs of digits by numeric value, other runs lexically.
    public static class SortKeyComparator implements Comparator {
        public String sortKey;

        public SortKeyComparator(String sortKey) {
            this.sortKey = sortKey;
        }

        @Override
        // java.util.Comparator
        public int compare(Object o1, Object o2) {
            FileItem first = (FileItem) o1;
            FileItem second = (FileItem) o2;
            int result = 0;
            try {
                // A key matching no case falls through to the final return of result, which is
                // still 0, so the sort leaves the list as it is.
                switch (this.sortKey) {
                    case "Size_Ascending":
                        return Long.compare(Long.parseLong(first.path), Long.parseLong(second.path));
                    case "Date_Ascending":
                        return Long.compare(first.getSize(), second.getSize());
                    case "Size_Descending":
                        return Long.compare(Long.parseLong(second.path), Long.parseLong(first.path));
                    // Uses the same natural-order algorithm as Name_Ascending, but with the two
                    // items swapped (second as left, first as right), which reverses the order.
                    case "Name_Descending": {
                        if (first == null || second == null) {
                            return 0;
                        }
                        // Names are lowercased with the default locale so case does not affect
                        // order. Lengths are measured on the lowercased text because lowercasing
                        // can change a string's length, and the chunks are cut from that same
                        // lowercased text.
                        int leftLength = second.name.toLowerCase(Locale.getDefault()).length();
                        int rightLength = first.name.toLowerCase(Locale.getDefault()).length();
                        int leftPos = 0;
                        int rightPos = 0;
                        while (leftPos < leftLength && rightPos < rightLength) {
                            String leftChunk = nextChunk(second.name.toLowerCase(Locale.getDefault()), leftLength, leftPos);
                            leftPos += leftChunk.length();
                            String rightChunk = nextChunk(first.name.toLowerCase(Locale.getDefault()), rightLength, rightPos);
                            rightPos += rightChunk.length();
                            // Two digit runs compare by numeric value without parsing: a longer
                            // run is larger, and equal-length runs compare digit by digit.
                            // Example: "img9" against "img10" first matches "img", then "9"
                            // against "10" gives 1 - 2 = -1, so img9 comes first. A run with
                            // leading zeros, such as "007", counts as larger than "7" because it
                            // is longer.
                            if (isDigit(leftChunk.charAt(0)) && isDigit(rightChunk.charAt(0))) {
                                int chunkLength = leftChunk.length();
                                result = chunkLength - rightChunk.length();
                                if (result == 0) {
                                    for (int i = 0; i < chunkLength; i++) {
                                        char leftChar = leftChunk.charAt(i);
                                        char rightChar = rightChunk.charAt(i);
                                        if (leftChar != rightChar) {
                                            return leftChar - rightChar;
                                        }
                                    }
                                }
                            } else {
                                // Any other pair of chunks compares lexically by char codes. When
                                // a digit run meets letters, the digits ('0'..'9') sort before the
                                // lowercase letters.
                                result = leftChunk.compareTo(rightChunk);
                            }
                            if (result != 0) {
                                return result;
                            }
                        }
                        // Reached when every compared chunk was equal and one string ran out. The
                        // shorter one comes first: "a1" against "a1b" matches "a" and "1", then
                        // returns 2 - 3 = -1.
                        return leftLength - rightLength;
                    }
                    case "Date_Descending":
                        return Long.compare(second.getSize(), first.getSize());
                    // The same natural-order algorithm as the name cases, applied to the
                    // lowercased extension from getExtension, in the given order.
                    case "Type_Ascending": {
                        if (first == null || second == null) {
                            return 0;
                        }
                        int leftLength = first.getExtension().toLowerCase(Locale.getDefault()).length();
                        int rightLength = second.getExtension().toLowerCase(Locale.getDefault()).length();
                        int leftPos = 0;
                        int rightPos = 0;
                        while (leftPos < leftLength && rightPos < rightLength) {
                            String leftChunk = nextChunk(first.getExtension().toLowerCase(Locale.getDefault()), leftLength, leftPos);
                            leftPos += leftChunk.length();
                            String rightChunk = nextChunk(second.getExtension().toLowerCase(Locale.getDefault()), rightLength, rightPos);
                            rightPos += rightChunk.length();
                            if (isDigit(leftChunk.charAt(0)) && isDigit(rightChunk.charAt(0))) {
                                int chunkLength = leftChunk.length();
                                result = chunkLength - rightChunk.length();
                                if (result == 0) {
                                    for (int i = 0; i < chunkLength; i++) {
                                        char leftChar = leftChunk.charAt(i);
                                        char rightChar = rightChunk.charAt(i);
                                        if (leftChar != rightChar) {
                                            return leftChar - rightChar;
                                        }
                                    }
                                }
                            } else {
                                result = leftChunk.compareTo(rightChunk);
                            }
                            if (result != 0) {
                                return result;
                            }
                        }
                        return leftLength - rightLength;
                    }
                    // Natural-order name comparison with first on the left. The three other text
                    // cases repeat this loop with a different field or with the operands swapped.
                    case "Name_Ascending": {
                        if (first == null || second == null) {
                            return 0;
                        }
                        int leftLength = first.name.toLowerCase(Locale.getDefault()).length();
                        int rightLength = second.name.toLowerCase(Locale.getDefault()).length();
                        int leftPos = 0;
                        int rightPos = 0;
                        while (leftPos < leftLength && rightPos < rightLength) {
                            String leftChunk = nextChunk(first.name.toLowerCase(Locale.getDefault()), leftLength, leftPos);
                            leftPos += leftChunk.length();
                            String rightChunk = nextChunk(second.name.toLowerCase(Locale.getDefault()), rightLength, rightPos);
                            rightPos += rightChunk.length();
                            if (isDigit(leftChunk.charAt(0)) && isDigit(rightChunk.charAt(0))) {
                                int chunkLength = leftChunk.length();
                                result = chunkLength - rightChunk.length();
                                if (result == 0) {
                                    for (int i = 0; i < chunkLength; i++) {
                                        char leftChar = leftChunk.charAt(i);
                                        char rightChar = rightChunk.charAt(i);
                                        if (leftChar != rightChar) {
                                            return leftChar - rightChar;
                                        }
                                    }
                                }
                            } else {
                                result = leftChunk.compareTo(rightChunk);
                            }
                            if (result != 0) {
                                return result;
                            }
                        }
                        return leftLength - rightLength;
                    }
                    // Extension comparison with the operands swapped, which reverses the
                    // Type_Ascending order.
                    case "Type_Descending": {
                        if (first == null || second == null) {
                            return 0;
                        }
                        int leftLength = second.getExtension().toLowerCase(Locale.getDefault()).length();
                        int rightLength = first.getExtension().toLowerCase(Locale.getDefault()).length();
                        int leftPos = 0;
                        int rightPos = 0;
                        while (leftPos < leftLength && rightPos < rightLength) {
                            String leftChunk = nextChunk(second.getExtension().toLowerCase(Locale.getDefault()), leftLength, leftPos);
                            leftPos += leftChunk.length();
                            String rightChunk = nextChunk(first.getExtension().toLowerCase(Locale.getDefault()), rightLength, rightPos);
                            rightPos += rightChunk.length();
                            if (isDigit(leftChunk.charAt(0)) && isDigit(rightChunk.charAt(0))) {
                                int chunkLength = leftChunk.length();
                                result = chunkLength - rightChunk.length();
                                if (result == 0) {
                                    for (int i = 0; i < chunkLength; i++) {
                                        char leftChar = leftChunk.charAt(i);
                                        char rightChar = rightChunk.charAt(i);
                                        if (leftChar != rightChar) {
                                            return leftChar - rightChar;
                                        }
                                    }
                                }
                            } else {
                                result = leftChunk.compareTo(rightChunk);
                            }
                            if (result != 0) {
                                return result;
                            }
                        }
                        return leftLength - rightLength;
                    }
                }
                return result;
            } catch (Exception e) {
                // Any exception thrown while comparing, such as a NumberFormatException from
                // Long.parseLong or a null field, is logged under "DocFileSorterDialog", and the
                // pair is treated as equal instead of aborting the sort.
                Log.d("DocFileSorterDialog", AppHelpers.newBuilder("compare: ").append(e.getMessage()).toString());
                return 0;
            }
        }

        // Returns the run of all-digit or all-non-digit characters starting at the given index.
        public final String nextChunk(String text, int textLength, int start) {
            // Precondition: start is below textLength, and textLength is the length of text. The
            // callers' loop conditions guarantee this, so the first charAt never meets an empty
            // string, and the run never extends past textLength.
            StringBuilder sb = new StringBuilder();
            char firstChar = text.charAt(start);
            sb.append(firstChar);
            int pos = start + 1;
            // A digit start gathers following digits, and a non-digit start gathers following
            // non-digits. Example: in "ab12c", start 0 gives "ab", start 2 gives "12" and start 4
            // gives "c".
            if (isDigit(firstChar)) {
                while (pos < textLength) {
                    char next = text.charAt(pos);
                    if (isDigit(next)) {
                        sb.append(next);
                        pos++;
                    } else {
                        return sb.toString();
                    }
                }
                return sb.toString();
            }
            while (pos < textLength) {
                char next = text.charAt(pos);
                if (isDigit(next)) {
                    return sb.toString();
                }
                sb.append(next);
                pos++;
            }
            return sb.toString();
        }

        /**
         * Only ASCII '0' to '9' count as digits, so other Unicode digits fall into the text runs
         * and compare lexically.
         */
        public final boolean isDigit(char c) {
            return c >= '0' && c <= '9';
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // getDialog() returns null when the fragment is not shown as a dialog; requireNonNull
        // makes that case fail at once here.
        Dialog dialog = getDialog();
        Objects.requireNonNull(dialog);
        Window window = dialog.getWindow();
        Objects.requireNonNull(window);
        // Window.requestFeature must run before the window's content is added, which is why it
        // comes before the inflated view is returned.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        Window window2 = getDialog().getWindow();
        Objects.requireNonNull(window2);
        // A transparent window background leaves only the inflated layout's own background
        // visible.
        window2.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View inflate = layoutInflater.inflate(R.layout.dialog_sorter_layout, viewGroup, false);
        Activity activity = getActivity();
        Objects.requireNonNull(activity);
        this.prefs = activity.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
        // Defaults when nothing has been saved yet: key "Name_Ascending" and folder order
        // "Ascending", which is what onViewCreated reads to pre-select a button.
        this.sortBy = this.prefs.getString("Sort_By_Order", "Name_Ascending");
        this.sortOrder = this.prefs.getString("File_Folder_Order", "Ascending");
        this.currentOptionText = inflate.findViewById(R.id.txt_dialog_sorter_current_option);
        this.sortGroup = inflate.findViewById(R.id.rg_sorter);
        // The Ascending button maps the checked radio button's label to a key, sorts by that key,
        // groups folders first, saves the choice, notifies the listener and closes the dialog.
        inflate.findViewById(R.id.btn_dialog_sorter_ascending).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                try {
                    int checkedRadioButtonId = sortGroup.getCheckedRadioButtonId();
                    RadioButton radioButton = inflate.findViewById(checkedRadioButtonId);
                    if (checkedRadioButtonId != 0) {
                        sortOrder = "Ascending";
                        String label = radioButton.getText().toString();
                        // 65535 is (char) -1 and means no label matched. In that case the key
                        // switch does nothing and only the folder grouping pass reorders the list.
                        // Example: the label "Date" gives 1, which selects Date_Ascending.
                        char c = 65535;
                        switch (label) {
                            case "Name":
                                c = 0;
                                break;
                            case "Date":
                                c = 1;
                                break;
                            case "Type":
                                c = 2;
                                break;
                            case "Size":
                                c = 3;
                                break;
                        }
                        switch (c) {
                            case 0:
                                sortBy = "Name_Ascending";
                                Collections.sort(items, new SortKeyComparator("Name_Ascending"));
                                break;
                            case 1:
                                sortBy = "Date_Ascending";
                                Collections.sort(items, new SortKeyComparator("Date_Ascending"));
                                break;
                            case 2:
                                sortBy = "Type_Ascending";
                                Collections.sort(items, new SortKeyComparator("Type_Ascending"));
                                break;
                            case 3:
                                sortBy = "Size_Ascending";
                                Collections.sort(items, new SortKeyComparator("Size_Ascending"));
                                break;
                        }
                        // This second sort only separates folders from files. Because
                        // Collections.sort is stable, the key order from the first pass stays
                        // intact inside each group.
                        Collections.sort(items, new FolderFirstComparator(sortOrder));
                        // Preferences are saved and the listener is notified before dismiss(). If
                        // the listener is null, onSorted throws into the catch below after the
                        // list has already been sorted and saved, and the dialog stays open.
                        SorterDialog.saveSortPrefs(SorterDialog.this, sortBy, sortOrder, checkedRadioButtonId);
                        listener.onSorted(items);
                        dismiss();
                        return;
                    }
                    // Reached only when the check above fails; the dialog stays open.
                    Toast.makeText(getContext(), "Please select a sorting option", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    // Any exception from the lookups, the sorts, saving or the listener is shown
                    // as an error toast and the dialog stays open.
                    AppHelpers.showErrorToast(e, getContext(), Toast.LENGTH_SHORT);
                }
            }
        });
        // Mirrors the Ascending handler, using "Descending" keys. The folder pass here puts
        // folders after files.
        inflate.findViewById(R.id.btn_dialog_sorter_descending).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                try {
                    int checkedRadioButtonId = sortGroup.getCheckedRadioButtonId();
                    RadioButton radioButton = inflate.findViewById(checkedRadioButtonId);
                    if (checkedRadioButtonId != 0) {
                        sortOrder = "Descending";
                        String label = radioButton.getText().toString();
                        char c = 65535;
                        switch (label) {
                            case "Name":
                                c = 0;
                                break;
                            case "Date":
                                c = 1;
                                break;
                            case "Type":
                                c = 2;
                                break;
                            case "Size":
                                c = 3;
                                break;
                        }
                        switch (c) {
                            case 0:
                                sortBy = "Name_Descending";
                                Collections.sort(items, new SortKeyComparator("Name_Descending"));
                                break;
                            case 1:
                                sortBy = "Date_Descending";
                                Collections.sort(items, new SortKeyComparator("Date_Descending"));
                                break;
                            case 2:
                                sortBy = "Type_Descending";
                                Collections.sort(items, new SortKeyComparator("Type_Descending"));
                                break;
                            case 3:
                                sortBy = "Size_Descending";
                                Collections.sort(items, new SortKeyComparator("Size_Descending"));
                                break;
                        }
                        Collections.sort(items, new FolderFirstComparator(sortOrder));
                        SorterDialog.saveSortPrefs(SorterDialog.this, sortBy, sortOrder, checkedRadioButtonId);
                        listener.onSorted(items);
                        dismiss();
                        return;
                    }
                    Toast.makeText(getContext(), "Please select a sorting option", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    AppHelpers.showErrorToast(e, getContext(), Toast.LENGTH_SHORT);
                }
            }
        });
        return inflate;
    }

    /**
     * Mode 1 takes the context as the listener and mode 2 takes the result of getTargetFragment(). Any other value
     * returns with listener left unset.
     */
    @Override
    public void onAttach(Context context) {
        // target starts as the context, which is the listener for mode 1. Mode 2 replaces it with
        // getTargetFragment().
        Object target = context;
        super.onAttach(context);
        try {
            int i = this.targetMode;
            if (i != 1) {
                if (i == 2) {
                    target = getTargetFragment();
                } else {
                    return;
                }
            }
            // The cast throws ClassCastException when the chosen object does not implement
            // SortListener.
            this.listener = (SortListener) target;
        } catch (ClassCastException e) {
            // On a failed cast the error is shown as a long toast and listener stays null, so the
            // later onSorted call ends in the button handlers' catch.
            Toast.makeText(getContext(), AppHelpers.newBuilder("onAttach: ClassCastException : ").append(e.getMessage()).toString(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    /**
     * Relies on sortBy, sortOrder, sortGroup and currentOptionText having been set in onCreateView.
     */
    @Override
    public void onViewCreated(View view, Bundle bundle) {
        // sortBy must have at least four characters or substring throws. With the default
        // "Name_Ascending" the prefix is "Name".
        String substring = this.sortBy.substring(0, 4);
        char c = 65535;
        switch (substring) {
            case "Name":
                c = 0;
                break;
            case "Date":
                c = 1;
                break;
            case "Type":
                c = 2;
                break;
            case "Size":
                c = 3;
                break;
        }
        // A prefix matching none of the four leaves c at 65535, so no radio button is checked and
        // either button then shows the "Please select" toast.
        switch (c) {
            case 0:
                this.sortGroup.check(R.id.rb_name);
                break;
            case 1:
                this.sortGroup.check(R.id.rb_date);
                break;
            case 2:
                this.sortGroup.check(R.id.rb_type);
                break;
            case 3:
                this.sortGroup.check(R.id.rb_size);
                break;
        }
        // Example: sortBy "Size_Descending" with sortOrder "Descending" shows "Current Option:
        // Size / Descending".
        this.currentOptionText.setText(String.format("Current Option: %1$s / %2$s", substring, this.sortOrder));
    }

    /**
     * Writes the two keys that onCreateView reads back, plus the checked radio button id. apply() saves
     * asynchronously.
     */
    public static void saveSortPrefs(SorterDialog dialog, String sortBy, String sortOrder, int checkedId) {
        // Depends on dialog.prefs, which onCreateView assigns, so this must not be called before
        // the dialog's view has been created.
        SharedPreferences.Editor editor = dialog.prefs.edit();
        editor.putString("Sort_By_Order", sortBy);
        editor.putString("File_Folder_Order", sortOrder);
        editor.putInt("Select_Sorter_RB", checkedId);
        editor.apply();
    }
}
