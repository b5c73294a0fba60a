/*
 * Turns the rename rule chosen in the dialog into a preview of new names without touching any
 * file. onClick walks the rule checkboxes in a fixed order and acts on the first one that is
 * checked. It checks that rule's inputs and sets activity.ruleId to a value from 1 to 9. It then
 * either builds a list of new names, in the same order as the files, and installs it in a
 * RenamerAdapter, or hands the work to a static preview method on RenamerFileIOActivity. A missing
 * input shows a toast instead, and the dialog closes on every path.
 */
package app.fileio.actions;

import android.app.Dialog;
import android.view.View;

import com.TelriBex.FileOpsPro.FileIOAPI.FileIOpsActivities.RenamerFileIOActivity;
import com.TelriBex.FileOpsPro.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

import app.filelist.RenamerAdapter;
import app.fileio.file.ExtendedFile;
import app.util.AppHelpers;

public class ApplyRenameClickListener implements View.OnClickListener {
    public final RenamerFileIOActivity activity;
    public final Dialog dialog;

    public ApplyRenameClickListener(RenamerFileIOActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        String errorMessage;
        // Only one rule takes effect per click, so a later checked box is ignored whenever an
        // earlier one in this chain is checked.
        if (activity.newNameCheck.isChecked()) {
            String newName = activity.renameOnlyInput.getText().toString();
            String startString = activity.counterStartInput.getText().toString();
            String digitString = activity.counterDigitsInput.getText().toString();
            // An empty counter field stops here with a toast, and ruleId and the current preview
            // stay as they were.
            if (startString.equals("") || digitString.equals("")) {
                errorMessage = "No counter start / digits";
                activity.showToast(errorMessage);
            } else {
                // Integer.parseInt below throws NumberFormatException for text that is not a whole
                // number.
                activity.ruleId = 1;
                int startIndex = Integer.parseInt(startString);
                int digits = Integer.parseInt(digitString);
                String numberFormat;
                // The digit count sets the zero-padding pattern for DecimalFormat. For example, 3
                // digits build "000", which formats 7 as "007", while 0 or fewer digits use "0",
                // which gives no padding.
                if (digits > 0) {
                    for (int i = 1; i <= digits; i++) {
                        activity.counterBuilder.append("0");
                    }
                    // The zeros are appended to the activity's shared counterBuilder, which is set
                    // to null once the pattern string has been taken from it.
                    numberFormat = activity.counterBuilder.toString();
                }
                else
                    numberFormat = "0";

                ArrayList<ExtendedFile> selectedFiles = activity.selectedFiles;
                boolean includeExtension = activity.includeExtensionCheck.isChecked();

                activity.counterBuilder = null;

                ArrayList<String> newNames = new ArrayList<>();


                for (ExtendedFile file : selectedFiles) {
                    String extension = file.getExtension();


                    // With exactly one selected file the counter is left out and the typed name is
                    // used as it is. With several files, newName "photo", start 1 and 2 digits
                    // give "photo01" and "photo02", each followed by that file's extension when
                    // includeExtension is set.
                    if (selectedFiles.size() == 1) {
                        if (includeExtension) {
                            newNames.add(AppHelpers.concat(newName, extension));
                        } else {
                            newNames.add(newName);
                        }
                    } else {
                        if (includeExtension) {
                            newNames.add(AppHelpers.newBuilder(newName).append(new DecimalFormat(numberFormat).format(startIndex)).append(extension).toString());
                        } else {
                            newNames.add(AppHelpers.newBuilder(newName).append(new DecimalFormat(numberFormat).format(startIndex)).toString());
                        }

                        // startIndex advances only in the multi-file branch, once per file, in
                        // list order.
                        startIndex++;
                    }
                }

                // newNames has one entry per selected file, in the same order, so position i in
                // the adapter pairs file i with its preview name.
                activity.fileAdapter = new RenamerAdapter(activity, selectedFiles, newNames, activity, true);
                activity.recyclerView.setAdapter(activity.fileAdapter);
            }
        } else if (activity.addTextCheck.isChecked()) {
            // The text is kept on the activity in textToAdd as well as being passed on here.
            activity.textToAdd = activity.addTextInput.getText().toString();

            if (activity.textToAdd.equals("")) {
                errorMessage = "No new text added!";
                activity.showToast(errorMessage);
            } else {
                activity.ruleId = 2;
                // If neither the prefix nor the suffix button matches the checked id, ruleId is
                // already 2 but no preview is built.
                activity.textRadioId = activity.textRadioGroup.getCheckedRadioButtonId();
                if (activity.textRadioId == R.id.radio_button_prefix) {
                    RenamerFileIOActivity.previewAddText(activity, activity.selectedFiles, activity.textToAdd, true);
                } else if (activity.textRadioId == R.id.radio_button_suffix) {
                    RenamerFileIOActivity.previewAddText(activity, activity.selectedFiles, activity.textToAdd, false);
                }
            }
        } else if (activity.addDateCheck.isChecked()) {
            // Unlike the text rules, the date rule has no empty-input check, and activity.dateText
            // is passed as it currently stands.
            activity.ruleId = 3;
            activity.dateRadioId = activity.dateRadioGroup.getCheckedRadioButtonId();
            if (activity.dateRadioId == R.id.date_radio_button_prefix) {
                RenamerFileIOActivity.previewAddDate(activity, activity.selectedFiles, activity.dateText, true);
            } else if (activity.dateRadioId == R.id.date_radio_button_suffix) {
                RenamerFileIOActivity.previewAddDate(activity, activity.selectedFiles, activity.dateText, false);
            }
        } else if (activity.addTimeCheck.isChecked()) {
            activity.ruleId = 4;
            activity.timeRadioId = activity.timeRadioGroup.getCheckedRadioButtonId();
            if (activity.timeRadioId == R.id.time_radio_button_prefix) {
                RenamerFileIOActivity.previewAddTime(activity, activity.selectedFiles, activity.timeText, true);
            } else if (activity.timeRadioId == R.id.time_radio_button_suffix) {
                RenamerFileIOActivity.previewAddTime(activity, activity.selectedFiles, activity.timeText, false);
            }
        } else if (activity.removeTextCheck.isChecked()) {
            String textToRemove = activity.removeTextInput.getText().toString();
            if (!textToRemove.equals("")) {
                activity.ruleId = 5;

                // All original names are gathered before any new name is built, so each new name
                // is compared with the full selection.
                ArrayList<ExtendedFile> files = activity.selectedFiles;
                ArrayList<String> nameList = new ArrayList<>();
                ArrayList<String> existingNameList = new ArrayList<>();

                //populate existing names
                for (ExtendedFile file : files) {
                    existingNameList.add(file.getName());
                }

                int count = 0;
                //populate new names
                for (ExtendedFile file : files) {
                    String baseName = file.getBaseName();
                    String extension = file.getExtension();

                    StringBuilder nameBuilder;
                    // replace removes every occurrence, so "a_copy_copy" with "_copy" becomes "a".
                    if (baseName.contains(textToRemove)) {
                        baseName = baseName.replace(textToRemove, "");

                        String newName = AppHelpers.concat(baseName, extension);
                        // A result equal to one of the selected files' original names gets the
                        // file's list position, count, passed to newBuilderWithInt so that it is
                        // told apart.
                        if (!existingNameList.contains(newName)) {
                            nameList.add(newName);
                        } else {
                            nameBuilder = AppHelpers.newBuilderWithInt(baseName, count);
                            AppHelpers.appendToList(nameBuilder, extension, nameList);
                        }
                    } else {
                        // A file whose base name lacks the text is rebuilt from its unchanged base
                        // name and extension through the same helpers.
                        nameBuilder = AppHelpers.newBuilder(baseName);
                        AppHelpers.appendToList(nameBuilder, extension, nameList);
                    }

                    // count goes up for every file, so it always equals the current file's index
                    // in the list.
                    count++;
                }

                activity.fileAdapter = new RenamerAdapter(activity, files, nameList, activity, true);
                activity.recyclerView.setAdapter(activity.fileAdapter);
            } else {
                errorMessage = "No text to remove entered!";
                activity.showToast(errorMessage);
            }
        } else if (activity.replaceTextCheck.isChecked()) {
            String textToFind = activity.findTextInput.getText().toString();
            String textToReplace = activity.replaceTextInput.getText().toString();
            // Both fields must be non-empty, so this rule cannot replace text with nothing. For
            // example, "IMG_001" with find "IMG" and replace "Photo" becomes "Photo_001".
            if (!textToFind.equals("") && !textToReplace.equals("")) {
                activity.ruleId = 6;

                ArrayList<ExtendedFile> files = activity.selectedFiles;
                ArrayList<String> nameList = new ArrayList<>();
                ArrayList<String> existingNameList = new ArrayList<>();

                //populate existing names
                for (ExtendedFile file : files) {
                    existingNameList.add(file.getName());
                }

                int count = 0;
                //populate new names
                for (ExtendedFile file : files) {
                    String baseName = file.getBaseName();
                    String extension = file.getExtension();

                    StringBuilder nameBuilder;
                    if (baseName.contains(textToFind)) {
                        baseName = baseName.replace(textToFind, textToReplace);
                        String newName = AppHelpers.concat(baseName, extension);
                        if (!existingNameList.contains(newName)) {
                            nameList.add(newName);
                        } else {
                            nameBuilder = AppHelpers.newBuilderWithInt(baseName, count);
                            AppHelpers.appendToList(nameBuilder, extension, nameList);
                        }
                    } else {
                        nameBuilder = AppHelpers.newBuilder(baseName);
                        AppHelpers.appendToList(nameBuilder, extension, nameList);
                    }

                    count++;
                }

                activity.fileAdapter = new RenamerAdapter(activity, files, nameList, activity, true);
                activity.recyclerView.setAdapter(activity.fileAdapter);
            } else {
                errorMessage = "No text to find and text to replace entered!";
                activity.showToast(errorMessage);
            }
        } else if (activity.caseCheck.isChecked()) {
            activity.ruleId = 7;
            // The state of updateExtensionCheck is passed along with the upper or lower choice.
            activity.caseRadioId = activity.caseRadioGroup.getCheckedRadioButtonId();
            if (activity.caseRadioId == R.id.radio_button_upper_case) {
                RenamerFileIOActivity.previewCase(activity, activity.selectedFiles, true, activity.updateExtensionCheck.isChecked());
            } else if (activity.caseRadioId == R.id.radio_button_lower_case) {
                RenamerFileIOActivity.previewCase(activity, activity.selectedFiles, false, activity.updateExtensionCheck.isChecked());
            }
        } else if (activity.addExtensionCheck.isChecked()) {
            String newExtension = activity.addExtensionInput.getText().toString();
            if (!newExtension.equals("")) {
                activity.ruleId = 8;
                ArrayList<ExtendedFile> files = activity.selectedFiles;
                ArrayList<String> nameList = new ArrayList<>();

                for (ExtendedFile file : files) {
                    // getName returns the full name, so the new extension goes after any existing
                    // one: "notes.txt" with "md" previews as "notes.txt.md".
                    String baseName = file.getName();
                    nameList.add(baseName + "." + newExtension);
                }

                activity.fileAdapter = new RenamerAdapter(activity, files, nameList, activity, true);
                activity.recyclerView.setAdapter(activity.fileAdapter);
            } else {
                errorMessage = "No new extension entered!";
                activity.showToast(errorMessage);
            }
        } else if (activity.removeExtensionCheck.isChecked()) {
            activity.ruleId = 9;
            ArrayList<ExtendedFile> files = activity.selectedFiles;
            ArrayList<String> nameList = new ArrayList<>();
            //populate new names
            for (ExtendedFile file : files) {
                // The preview name is just the base name, with nothing appended.
                String baseName = file.getBaseName();
                nameList.add(baseName);
            }

            activity.fileAdapter = new RenamerAdapter(activity, files, nameList, activity, true);
            activity.recyclerView.setAdapter(activity.fileAdapter);
        }
        // This runs after every branch, including those that only showed an error toast.
        dialog.dismiss();
    }
}
