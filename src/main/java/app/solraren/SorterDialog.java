package app.solraren;

import androidx.fragment.app.DialogFragment;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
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

import app.model.FileItem;
import app.util.AppHelpers;

import com.TelriBex.FileOpsPro.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Objects;

/**
 * Dialog that sorts items by the chosen field and direction, groups folders and files, saves the
 * choice and passes the sorted list to listener.
 */
public class SorterDialog extends DialogFragment {
    public SortListener listener;
    public TextView currentOptionText;
    public RadioGroup sortGroup;
    public SharedPreferences prefs;
    public ArrayList<FileItem> items = new ArrayList<>();
    public String sortBy = "", sortOrder = "";
    public int targetMode = 0;

    public interface SortListener {
        void onSorted(ArrayList<FileItem> sortedItems);
    }

    /**
     * Keeps the caller's list itself. The buttons sort it in place and hand the same list to the
     * listener.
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
        public int compare(Object obj, Object obj2) {
            FileItem fileItem = (FileItem) obj;
            FileItem fileItem2 = (FileItem) obj2;
            String sort = this.sortOrder;
            sort.hashCode();
            switch (sort) {
                case "Descending":
                    // Descending puts a directory after a file. Two directories or two files tie,
                    // so the earlier key order survives.
                    if (fileItem.isDirectory() != fileItem2.isDirectory()) {
                        return fileItem.isDirectory() && !fileItem2.isDirectory() ? 1 : -1;
                    }
                    return 0;
                case "Ascending":
                    if (fileItem.isDirectory() != fileItem2.isDirectory()) {
                        return fileItem.isDirectory() && !fileItem2.isDirectory() ? -1 : 1;
                    }
                    return 0;
                // Any other order value ties every pair and leaves the list unchanged.
                default:
                    return 0;
            }
        }

        public FolderFirstComparator(String str) {
            this.sortOrder = str;
        }
    }

    // Text keys are compared naturally: runs of digits by numeric value, other runs lexically.
    public static class SortKeyComparator implements Comparator {
        public String sortKey;

        public SortKeyComparator(String str) {
            this.sortKey = str;
        }

        @Override
        // java.util.Comparator
        public int compare(Object obj, Object obj2) {
            FileItem fileItem = (FileItem) obj;
            FileItem fileItem2 = (FileItem) obj2;
            int length = 0;
            try {
                String key = this.sortKey;
                switch (key) {
                    case "Size_Ascending":
                        return Long.compare(Long.parseLong(fileItem.path), Long.parseLong(fileItem2.path));
                    case "Date_Ascending":
                        return Long.compare(fileItem.getSize(), fileItem2.getSize());
                    case "Size_Descending":
                        return Long.compare(Long.parseLong(fileItem2.path), Long.parseLong(fileItem.path));
                    // Same natural comparison as Name_Ascending but with the operands swapped,
                    // which reverses the order.
                    case "Name_Descending":
                        if (fileItem == null || fileItem2 == null) {
                            return 0;
                        }
                        int length2 = fileItem2.name.toLowerCase(Locale.getDefault()).length();
                        int length3 = fileItem.name.toLowerCase(Locale.getDefault()).length();
                        int i = 0;
                        int i2 = 0;
                        while (i < length2 && i2 < length3) {
                            String nextChunk = nextChunk(fileItem2.name.toLowerCase(Locale.getDefault()), length2, i);
                            i += nextChunk.length();
                            String nextChunk2 = nextChunk(fileItem.name.toLowerCase(Locale.getDefault()), length3, i2);
                            i2 += nextChunk2.length();
                            if (isDigit(nextChunk.charAt(0)) && isDigit(nextChunk2.charAt(0))) {
                                int length4 = nextChunk.length();
                                length = length4 - nextChunk2.length();
                                if (length == 0) {
                                    for (int i3 = 0; i3 < length4; i3++) {
                                        char charAt = nextChunk.charAt(i3);
                                        char charAt2 = nextChunk2.charAt(i3);
                                        if (charAt != charAt2) {
                                            return charAt - charAt2;
                                        }
                                    }
                                }
                            } else {
                                length = nextChunk.compareTo(nextChunk2);
                            }
                            if (length != 0) {
                                return length;
                            }
                        }
                        return length2 - length3;
                    case "Date_Descending":
                        return Long.compare(fileItem2.getSize(), fileItem.getSize());
                    // Natural comparison on the extensions instead of the names; Type_Descending
                    // swaps the operands to reverse it.
                    case "Type_Ascending":
                        if (fileItem == null || fileItem2 == null) {
                            return 0;
                        }
                        int length5 = fileItem.getExtension().toLowerCase(Locale.getDefault()).length();
                        int length6 = fileItem2.getExtension().toLowerCase(Locale.getDefault()).length();
                        int i4 = 0;
                        int i5 = 0;
                        while (i4 < length5 && i5 < length6) {
                            String nextChunk3 = nextChunk(fileItem.getExtension().toLowerCase(Locale.getDefault()), length5, i4);
                            i4 += nextChunk3.length();
                            String nextChunk4 = nextChunk(fileItem2.getExtension().toLowerCase(Locale.getDefault()), length6, i5);
                            i5 += nextChunk4.length();
                            if (isDigit(nextChunk3.charAt(0)) && isDigit(nextChunk4.charAt(0))) {
                                int length7 = nextChunk3.length();
                                length = length7 - nextChunk4.length();
                                if (length == 0) {
                                    for (int i6 = 0; i6 < length7; i6++) {
                                        char charAt3 = nextChunk3.charAt(i6);
                                        char charAt4 = nextChunk4.charAt(i6);
                                        if (charAt3 != charAt4) {
                                            return charAt3 - charAt4;
                                        }
                                    }
                                }
                            } else {
                                length = nextChunk3.compareTo(nextChunk4);
                            }
                            if (length != 0) {
                                return length;
                            }
                        }
                        return length5 - length6;
                    case "Name_Ascending":
                        // A null item compares equal to anything.
                        if (fileItem == null || fileItem2 == null) {
                            return 0;
                        }
                        // Lowercasing with the default locale makes the order case-insensitive.
                        // The length is taken from the lowercased text so it matches the string
                        // that nextChunk walks.
                        int length8 = fileItem.name.toLowerCase(Locale.getDefault()).length();
                        int length9 = fileItem2.name.toLowerCase(Locale.getDefault()).length();
                        int i7 = 0;
                        int i8 = 0;
                        while (i7 < length8 && i8 < length9) {
                            String nextChunk5 = nextChunk(fileItem.name.toLowerCase(Locale.getDefault()), length8, i7);
                            i7 += nextChunk5.length();
                            String nextChunk6 = nextChunk(fileItem2.name.toLowerCase(Locale.getDefault()), length9, i8);
                            i8 += nextChunk6.length();
                            // Two digit runs compare by length first, so a longer run counts as
                            // the larger number; equal lengths compare digit by digit. For "file9"
                            // against "file10" the "file" runs tie, then "9" has length 1 against
                            // 2, giving -1, so file9 comes first. Leading zeros count toward
                            // length, so "007" sorts after "7".
                            if (isDigit(nextChunk5.charAt(0)) && isDigit(nextChunk6.charAt(0))) {
                                int length10 = nextChunk5.length();
                                length = length10 - nextChunk6.length();
                                if (length == 0) {
                                    for (int i9 = 0; i9 < length10; i9++) {
                                        char charAt5 = nextChunk5.charAt(i9);
                                        char charAt6 = nextChunk6.charAt(i9);
                                        if (charAt5 != charAt6) {
                                            return charAt5 - charAt6;
                                        }
                                    }
                                }
                            } else {
                                // A digit run against a non-digit run, or two non-digit runs,
                                // compare with String.compareTo on the lowercased text, so a digit
                                // run sorts before a letter run.
                                length = nextChunk5.compareTo(nextChunk6);
                            }
                            if (length != 0) {
                                return length;
                            }
                        }
                        // Reached only when every compared run tied and one name ran out. The full
                        // lengths then decide, so "report" sorts before "report2" and an empty
                        // name sorts before any other.
                        return length8 - length9;
                    case "Type_Descending":
                        if (fileItem == null || fileItem2 == null) {
                            return 0;
                        }
                        int length11 = fileItem2.getExtension().toLowerCase(Locale.getDefault()).length();
                        int length12 = fileItem.getExtension().toLowerCase(Locale.getDefault()).length();
                        int i10 = 0;
                        int i11 = 0;
                        while (i10 < length11 && i11 < length12) {
                            String nextChunk7 = nextChunk(fileItem2.getExtension().toLowerCase(Locale.getDefault()), length11, i10);
                            i10 += nextChunk7.length();
                            String nextChunk8 = nextChunk(fileItem.getExtension().toLowerCase(Locale.getDefault()), length12, i11);
                            i11 += nextChunk8.length();
                            if (isDigit(nextChunk7.charAt(0)) && isDigit(nextChunk8.charAt(0))) {
                                int length13 = nextChunk7.length();
                                length = length13 - nextChunk8.length();
                                if (length == 0) {
                                    for (int i12 = 0; i12 < length13; i12++) {
                                        char charAt7 = nextChunk7.charAt(i12);
                                        char charAt8 = nextChunk8.charAt(i12);
                                        if (charAt7 != charAt8) {
                                            return charAt7 - charAt8;
                                        }
                                    }
                                }
                            } else {
                                length = nextChunk7.compareTo(nextChunk8);
                            }
                            if (length != 0) {
                                return length;
                            }
                        }
                        return length11 - length12;
                }
                // A key matching no case leaves every pair equal, so the list keeps its order.
                return length;
            } catch (Exception e) {
                // Any exception in a comparison is logged and the pair is treated as equal, so one
                // item does not abort the whole sort.
                Log.d("DocFileSorterDialog", AppHelpers.newBuilder("compare: ").append(e.getMessage()).toString());
                return 0;
            }
        }

        // Returns the run of all-digit or all-non-digit characters starting at the given index.
        public final String nextChunk(String str, int i, int i2) {
            // Precondition: i2 is below i, and i is the length of str. The callers' loop
            // conditions guarantee this, so the first charAt never meets an empty string, and the
            // run never extends past i.
            StringBuilder sb = new StringBuilder();
            char charAt = str.charAt(i2);
            sb.append(charAt);
            int i3 = i2 + 1;
            if (isDigit(charAt)) {
                while (i3 < i) {
                    char charAt2 = str.charAt(i3);
                    if (isDigit(charAt2)) {
                        sb.append(charAt2);
                        i3++;
                    } else {
                        return sb.toString();
                    }
                }
                return sb.toString();
            }
            while (i3 < i) {
                char charAt3 = str.charAt(i3);
                if (isDigit(charAt3)) {
                    return sb.toString();
                }
                sb.append(charAt3);
                i3++;
            }
            return sb.toString();
        }

        /**
         * Only ASCII 0 to 9 count as digits; any other character is treated as text.
         */
        public final boolean isDigit(char c) {
            return c >= '0' && c <= '9';
        }
    }

    /**
     * Builds the dialog view, loads the saved sort choice and wires the two direction buttons.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Dialog dialog = getDialog();
        Objects.requireNonNull(dialog);
        Window window = dialog.getWindow();
        Objects.requireNonNull(window);
        // 1 is Window.FEATURE_NO_TITLE. requestFeature must run before the content is set, so this
        // call stays ahead of the inflate and return.
        window.requestFeature(1);
        Window window2 = getDialog().getWindow();
        Objects.requireNonNull(window2);
        // A transparent window background means only the inflated layout draws, without the
        // default dialog background.
        window2.setBackgroundDrawable(new ColorDrawable(0));
        View inflate = layoutInflater.inflate(R.layout.dialog_sorter_layout, viewGroup, false);
        Activity activity = getActivity();
        Objects.requireNonNull(activity);
        this.prefs = activity.getSharedPreferences("sharedPrefs", 0);
        // Defaults apply on first use: name ascending, with folders first.
        this.sortBy = this.prefs.getString("Sort_By_Order", "Name_Ascending");
        this.sortOrder = this.prefs.getString("File_Folder_Order", "Ascending");
        this.currentOptionText = (TextView) inflate.findViewById(R.id.txt_dialog_sorter_current_option);
        this.sortGroup = (RadioGroup) inflate.findViewById(R.id.rg_sorter);
        ((Button) inflate.findViewById(R.id.btn_dialog_sorter_ascending)).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                try {
                    int checkedRadioButtonId = sortGroup.getCheckedRadioButtonId();
                    RadioButton radioButton = (RadioButton) inflate.findViewById(checkedRadioButtonId);
                    if (checkedRadioButtonId != 0) {
                        sortOrder = "Ascending";
                        // The sort key comes from the visible label of the checked button, so
                        // these strings must match the labels in the layout.
                        String charSequence = radioButton.getText().toString();
                        // 65535 marks that no known label matched. In that case no key sort runs,
                        // but the folder grouping still runs and the previous sortBy is saved
                        // again.
                        char c = 65535;
                        switch (charSequence) {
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
                        // Collections.sort is stable, so this second pass only groups folders and
                        // files and keeps the key order from the first pass inside each group.
                        // Running the two sorts the other way round would lose the key order.
                        Collections.sort(items, new FolderFirstComparator(sortOrder));
                        // Prefs are saved only after both sorts succeed. The handler runs inside
                        // try, so any failure shows an error toast instead.
                        SorterDialog.saveSortPrefs(SorterDialog.this, sortBy, sortOrder, checkedRadioButtonId);
                        listener.onSorted(items);
                        dismiss();
                        return;
                    }
                    Toast.makeText(SorterDialog.this.getContext(), "Please select a sorting option", 0).show();
                } catch (Exception e) {
                    AppHelpers.showErrorToast(e, SorterDialog.this.getContext(), 0);
                }
            }
        });
        ((Button) inflate.findViewById(R.id.btn_dialog_sorter_descending)).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                try {
                    int checkedRadioButtonId = sortGroup.getCheckedRadioButtonId();
                    RadioButton radioButton = (RadioButton) inflate.findViewById(checkedRadioButtonId);
                    if (checkedRadioButtonId != 0) {
                        sortOrder = "Descending";
                        String charSequence = radioButton.getText().toString();
                        char c = 65535;
                        switch (charSequence) {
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
                        // Same two-pass order as the ascending button: the key sort runs first,
                        // then the stable folder/file grouping, which puts folders last here.
                        Collections.sort(items, new FolderFirstComparator(sortOrder));
                        SorterDialog.saveSortPrefs(SorterDialog.this, sortBy, sortOrder, checkedRadioButtonId);
                        listener.onSorted(items);
                        dismiss();
                        return;
                    }
                    Toast.makeText(SorterDialog.this.getContext(), "Please select a sorting option", 0).show();
                } catch (Exception e) {
                    AppHelpers.showErrorToast(e, SorterDialog.this.getContext(), 0);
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
            this.listener = (SortListener) target;
        } catch (ClassCastException e) {
            // If the chosen target does not implement SortListener, a long toast shows the error
            // and listener stays unset.
            Toast.makeText(getContext(), AppHelpers.newBuilder("onAttach: ClassCastException : ").append(e.getMessage()).toString(), 1).show();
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
        // Requires sortBy to be at least four characters. Every stored value begins with a
        // four-letter field name, and that prefix selects the radio button.
        String substring = this.sortBy.substring(0, 4);
        substring.hashCode();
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
        // An unmatched prefix leaves the radio selection as it was.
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
        this.currentOptionText.setText(String.format("Current Option: %1$s / %2$s", substring, this.sortOrder));
    }

    /**
     * Writes the two keys that onCreateView reads back, plus the checked radio button id. apply() saves
     * asynchronously.
     */
    public static void saveSortPrefs(SorterDialog sorterDialog, String str, String str2, int i) {
        SharedPreferences.Editor edit = sorterDialog.prefs.edit();
        edit.putString("Sort_By_Order", str);
        edit.putString("File_Folder_Order", str2);
        edit.putInt("Select_Sorter_RB", i);
        edit.apply();
    }
}
