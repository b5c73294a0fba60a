/*
 * Applies the renaming rule whose box is checked on the renamer screen. ruleCheck1 to ruleCheck9
 * are tested in order, so only the first checked one runs. Rules 1, 5, 6, 8 and 9 build the new
 * names here, one per selected file in list order, and show them by setting a new RenamerAdapter
 * on fileRecycler. Rules 2, 3, 4 and 7 hand the work to the renamer's preview methods. Each rule
 * writes its number to renamer.ruleIndex only after its input passes the empty checks, and the
 * dialog is dismissed on every path, early returns included.
 */
package app.file.dialogs;

import android.app.Dialog;
import android.view.View;

import com.TelriBex.FileOpsPro.R;
import com.TelriBex.FileOpsPro.SAFApi.OpsActivities.RenamerActivity;

import app.filemanager.adapter.RenamerAdapter;
import app.model.FileItem;
import app.util.AppHelpers;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ApplyRenameListener implements View.OnClickListener {
    public final RenamerActivity renamer;
    public final Dialog dialog;

    public ApplyRenameListener(RenamerActivity renamer, Dialog dialog) {
        this.renamer = renamer;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Rule 1 names files newName plus a zero-padded counter. Both counter fields must be
        // filled before anything on the renamer is changed.
        if (renamer.ruleCheck1.isChecked()) {
            String newName = renamer.renameOnlyText.getText().toString();
            String counterStart = renamer.counterStartText.getText().toString();
            String counterDigits = renamer.counterDigitsText.getText().toString();
            if (counterStart.equals("") || counterDigits.equals("")) {
                renamer.showToast("No counter start / digits");
                dialog.dismiss();
                return;
            }

            // ruleIndex is set only after the inputs pass, so an empty field leaves the earlier
            // rule number in place.
            renamer.ruleIndex = 1;
            int counter = Integer.parseInt(counterStart);
            int digits = Integer.parseInt(counterDigits);
            String counterFormat = "0";
            // The pattern holds one 0 per digit and is built in renamer.counterBuffer.
            // DecimalFormat pads to that width, so digits 3 with start 7 gives 007, 008, 009. A
            // number longer than the pattern prints in full, for example 1234 under "000". With
            // digits 0 the pattern stays "0", which gives unpadded numbers.
            if (digits > 0) {
                for (int i = 1; i <= digits; i++) {
                    renamer.counterBuffer.append("0");
                }

                counterFormat = renamer.counterBuffer.toString();
            }

            ArrayList<FileItem> selectedFiles = renamer.selectedFiles;
            boolean addExtension = renamer.includeExtensionBox.isChecked();
            renamer.counterBuffer = null;
            ArrayList<String> nameArray = new ArrayList<>();
            for (FileItem file : selectedFiles) {
                String extension = file.getExtension();
                // A single selected file gets newName alone, with no counter number.
                if (selectedFiles.size() == 1) {
                    if (addExtension)
                        nameArray.add(AppHelpers.concat(newName, extension));
                    else
                        nameArray.add(newName);
                } else {
                    // With several files, each name is newName, then the formatted counter, then
                    // the file's own extension if the box is checked. The counter rises by one per
                    // file, in list order.
                    if (addExtension)
                        nameArray.add(AppHelpers.newBuilder(newName)
                                .append(new DecimalFormat(counterFormat).format(counter))
                                .append(extension).toString());
                    else
                        nameArray.add(AppHelpers.newBuilder(newName)
                                .append(new DecimalFormat(counterFormat).format(counter))
                                .toString());
                    counter++;
                }
            }

            // nameArray holds one entry per selected file, in the same order, and is passed to the
            // adapter with the files so the new names are shown.
            renamer.renameAdapter = new RenamerAdapter(renamer, selectedFiles, nameArray, renamer, true);
            renamer.fileRecycler.setAdapter(renamer.renameAdapter);
        } else if (renamer.ruleCheck2.isChecked()) {
            // Rule 2 adds text before or after each name. The text is kept in renamer.textToAdd
            // and must not be empty.
            renamer.textToAdd = renamer.addTextField.getText().toString();
            if (renamer.textToAdd.equals("")) {
                renamer.showToast("No new text added!");
                dialog.dismiss();
                return;
            }

            renamer.ruleIndex = 2;
            renamer.prefixSuffixId = renamer.textRadioGroup.getCheckedRadioButtonId();
            // The checked radio picks prefix (true) or suffix (false). If neither is checked, no
            // preview is made, although ruleIndex is already 2.
            if (renamer.prefixSuffixId == R.id.radio_button_prefix)
                renamer.previewTextRule(renamer, renamer.selectedFiles, renamer.textToAdd, true);
            else if (renamer.prefixSuffixId == R.id.radio_button_suffix)
                renamer.previewTextRule(renamer, renamer.selectedFiles, renamer.textToAdd, false);
        } else if (renamer.ruleCheck3.isChecked()) {
            // Rule 3 has no empty check and uses renamer.dateText as it stands. If neither radio
            // is checked, no preview is made.
            renamer.ruleIndex = 3;
            renamer.dateRadioId = renamer.dateRadioGroup.getCheckedRadioButtonId();
            if (renamer.dateRadioId == R.id.date_radio_button_prefix)
                renamer.previewDateRule(renamer, renamer.selectedFiles, renamer.dateText, true);
            else if (renamer.dateRadioId == R.id.date_radio_button_suffix)
                renamer.previewDateRule(renamer, renamer.selectedFiles, renamer.dateText, false);
        } else if (renamer.ruleCheck4.isChecked()) {
            // Rule 4 works like rule 3 but uses renamer.timeText and the time radios.
            renamer.ruleIndex = 4;
            renamer.timeRadioId = renamer.timeRadioGroup.getCheckedRadioButtonId();
            if (renamer.timeRadioId == R.id.time_radio_button_prefix)
                renamer.previewTimeRule(renamer, renamer.selectedFiles, renamer.timeText, true);
            else if (renamer.timeRadioId == R.id.time_radio_button_suffix)
                renamer.previewTimeRule(renamer, renamer.selectedFiles, renamer.timeText, false);
        } else if (renamer.ruleCheck5.isChecked()) {
            // Rule 5 removes every occurrence of findText from the base name and leaves the
            // extension as it was.
            String findText = renamer.findRemoveText.getText().toString();
            if (findText.equals("")) {
                renamer.showToast("No text to remove entered!");
                dialog.dismiss();
                return;
            }

            renamer.ruleIndex = 5;
            ArrayList<FileItem> selectedFiles = renamer.selectedFiles;
            ArrayList<String> nameArray = new ArrayList<>();
            // tempArray holds the current full names of all selected files, so a result that
            // equals one of them can be detected.
            ArrayList<String> tempArray = new ArrayList<>();
            for (FileItem file : selectedFiles)
                tempArray.add(file.name);

            // counter is each file's 0-based position in the list. It is raised once per file on
            // both branches.
            int counter = 0;
            for (FileItem file : selectedFiles) {
                String filename = file.getBaseName();
                String extension = file.getExtension();
                if (filename.contains(findText)) {
                    String newName = filename.replace(findText, "");
                    String fullName = AppHelpers.concat(newName, extension);
                    // If removing the text gives exactly the full name of a selected file, the
                    // shortened name and the file's position go through
                    // AppHelpers.newBuilderWithInt instead. A base name without findText is
                    // rebuilt unchanged with its extension through appendToList.
                    if (!tempArray.contains(fullName))
                        nameArray.add(fullName);
                    else
                        AppHelpers.appendToList(AppHelpers.newBuilderWithInt(newName, counter), extension, nameArray);
                } else
                    AppHelpers.appendToList(AppHelpers.newBuilder(filename), extension, nameArray);
                counter++;
            }

            renamer.renameAdapter = new RenamerAdapter(renamer, selectedFiles, nameArray, renamer, true);
            renamer.fileRecycler.setAdapter(renamer.renameAdapter);
        } else if (renamer.ruleCheck6.isChecked()) {
            // Rule 6 works like rule 5 but puts replaceText in place of each occurrence. Both
            // fields must be filled, so an empty replacement is refused here rather than acting as
            // removal.
            String findText = renamer.findText.getText().toString();
            String replaceText = renamer.replaceText.getText().toString();
            if (findText.equals("") || replaceText.equals("")) {
                renamer.showToast("No text to find and text to replace entered!");
                dialog.dismiss();
                return;
            }

            renamer.ruleIndex = 6;
            ArrayList<FileItem> selectedFiles = renamer.selectedFiles;
            ArrayList<String> nameArray = new ArrayList<>();
            ArrayList<String> tempArray = new ArrayList<>();
            for (FileItem file : selectedFiles)
                tempArray.add(file.name);

            int counter = 0;
            for (FileItem file : selectedFiles) {
                String filename = file.getBaseName();
                String extension = file.getExtension();
                if (filename.contains(findText)) {
                    String newName = filename.replace(findText, replaceText);
                    String fullName = AppHelpers.concat(newName, extension);
                    if (!tempArray.contains(fullName))
                        nameArray.add(fullName);
                    else
                        AppHelpers.appendToList(AppHelpers.newBuilderWithInt(newName, counter), extension, nameArray);
                } else
                    AppHelpers.appendToList(AppHelpers.newBuilder(filename), extension, nameArray);
                counter++;
            }

            renamer.renameAdapter = new RenamerAdapter(renamer, selectedFiles, nameArray, renamer, true);
            renamer.fileRecycler.setAdapter(renamer.renameAdapter);
        } else if (renamer.ruleCheck7.isChecked()) {
            // Rule 7 changes case: the upper radio passes true, the lower passes false, and
            // whether updateExtensionBox is checked is passed along. If neither radio is checked,
            // no preview is made.
            renamer.ruleIndex = 7;
            renamer.caseRadioId = renamer.caseRadioGroup.getCheckedRadioButtonId();
            if (renamer.caseRadioId == R.id.radio_button_upper_case)
                renamer.previewCaseRule(renamer, renamer.selectedFiles, true, renamer.updateExtensionBox.isChecked());
            else if (renamer.caseRadioId == R.id.radio_button_lower_case)
                renamer.previewCaseRule(renamer, renamer.selectedFiles, false, renamer.updateExtensionBox.isChecked());
        } else if (renamer.ruleCheck8.isChecked()) {
            // Rule 8 appends a dot and the new text to the whole current name, so the old
            // extension stays: "notes.txt" with "md" becomes "notes.txt.md".
            String addExtension = renamer.addExtensionText.getText().toString();
            if (addExtension.equals("")) {
                renamer.showToast("No new extension entered!");
                dialog.dismiss();
                return;
            }

            renamer.ruleIndex = 8;
            ArrayList<FileItem> selectedFiles = renamer.selectedFiles;
            ArrayList<String> nameArray = new ArrayList<>();
            for (FileItem file : selectedFiles)
                nameArray.add(file.name + "." + addExtension);

            renamer.renameAdapter = new RenamerAdapter(renamer, selectedFiles, nameArray, renamer, true);
            renamer.fileRecycler.setAdapter(renamer.renameAdapter);
        } else if (renamer.ruleCheck9.isChecked()) {
            // Rule 9 keeps only each file's base name from getBaseName, dropping the extension.
            renamer.ruleIndex = 9;
            ArrayList<FileItem> selectedFiles = renamer.selectedFiles;
            ArrayList<String> nameArray = new ArrayList<>();
            for (FileItem file : selectedFiles)
                nameArray.add(file.getBaseName());

            renamer.renameAdapter = new RenamerAdapter(renamer, selectedFiles, nameArray, renamer, true);
            renamer.fileRecycler.setAdapter(renamer.renameAdapter);
        }

        // Reached after every branch. It is also reached when no rule box is checked, and then
        // nothing else changes.
        dialog.dismiss();
    }
}
