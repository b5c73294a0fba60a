/*
 * Encrypts each selected file in order into a new document, on the thread started by
 * EncryptOkClickListener. For each file it finds an unused output name in the chosen folder or
 * beside the source, then runs the AES-256 or AES-128 routine chosen by algorithmIndex. It records
 * one message per file name in errorMap and posts the current name and progress through the
 * activity's handlers. At the end it posts CryptorEncryptDoneTask with the flag showing whether
 * the job was canceled.
 */
package com.TelriBex.FileOpsPro.SAFApi.OpsActivities;

import androidx.documentfile.provider.DocumentFile;

import base.crypto.FileCryptor;

import app.file.dialogs.CryptorEncryptDoneTask;

public class EncryptTask implements Runnable{
    public final EncryptOkClickListener listener;
    public final String password;

    @Override
    public void run() {
        try {
            // The size is read on every pass. After cancellation the remaining passes run but skip
            // their work because the flag below is false.
            for (int i = 0; i < listener.activity.selectedFiles.size(); i++) {
                if (listener.activity.isEncrypting) {
                    // Kept on the activity for EncryptStatusUpdater and for the error handling
                    // below.
                    listener.activity.fileBeingProcessed = listener.activity.selectedFiles.get(i);
                    listener.activity.mHandler.post(new EncryptStatusUpdater(this));
                    // The output name is the source name with a prefix; for example, notes.txt
                    // becomes encrypted_notes.txt.
                    String newFileName = "encrypted_" + listener.activity.fileBeingProcessed.name;
                    DocumentFile createdFile = null;
                    try {
                        // With no chosen folder, the else branch writes into the source file's
                        // parent folder.
                        if (listener.destFolder != null) {
                            createdFile = listener.destFolder.documentFile.findFile(newFileName);
                            if (createdFile == null) {
                                createdFile = listener.destFolder.documentFile.createFile(
                                        "*/*", newFileName);
                                // Index 0 uses AES-256 and 1 uses AES-128.
                                if (listener.activity.algorithmIndex == 0) {
                                    FileCryptor.encryptAes256(CryptorActivity.contentResolver, password,
                                            listener.activity.fileBeingProcessed.documentFile, createdFile);
                                } else if (listener.activity.algorithmIndex == 1) {
                                    FileCryptor.encryptAes128(CryptorActivity.contentResolver, password,
                                            listener.activity.fileBeingProcessed.documentFile, createdFile);
                                }
                            } else {
                                // On a clash, the first free numbered name wins. If
                                // encrypted_a.txt and encrypted_0_a.txt both exist,
                                // encrypted_1_a.txt is created; j starts again at 0 for every
                                // file.
                                int j = 0;
                                while (createdFile != null) {
                                    newFileName = "encrypted_" + j + "_" + listener.activity.fileBeingProcessed.name;
                                    createdFile = listener.destFolder.documentFile.findFile(newFileName);
                                    ++j;
                                }
                                createdFile = listener.destFolder.documentFile.createFile("*/*", newFileName);
                                if (listener.activity.algorithmIndex == 0) {
                                    FileCryptor.encryptAes256(CryptorActivity.contentResolver, password,
                                            listener.activity.fileBeingProcessed.documentFile, createdFile);
                                } else if (listener.activity.algorithmIndex == 1) {
                                    FileCryptor.encryptAes128(CryptorActivity.contentResolver, password,
                                            listener.activity.fileBeingProcessed.documentFile, createdFile);
                                }
                            }
                        } else {
                            // Same naming and algorithm steps as the destination branch, applied
                            // to the source's parent folder.
                            createdFile = listener.activity.fileBeingProcessed.parent.documentFile.findFile(newFileName);
                            if (createdFile == null) {
                                createdFile = listener.activity.fileBeingProcessed.parent.documentFile.createFile("*/*", newFileName);
                                if (listener.activity.algorithmIndex == 0) {
                                    FileCryptor.encryptAes256(CryptorActivity.contentResolver, password,
                                            listener.activity.fileBeingProcessed.documentFile, createdFile);
                                } else if (listener.activity.algorithmIndex == 1) {
                                    FileCryptor.encryptAes128(CryptorActivity.contentResolver, password,
                                            listener.activity.fileBeingProcessed.documentFile, createdFile);
                                }
                            } else {
                                int j = 0;
                                while (createdFile != null) {
                                    newFileName = "encrypted_" + j + "_" + listener.activity.fileBeingProcessed.name;
                                    createdFile = listener.activity.fileBeingProcessed.parent.documentFile.findFile(newFileName);
                                    ++j;
                                }
                                createdFile = listener.activity.fileBeingProcessed.parent.documentFile.createFile("*/*", newFileName);
                                if (listener.activity.algorithmIndex == 0) {
                                    FileCryptor.encryptAes256(CryptorActivity.contentResolver, password,
                                            listener.activity.fileBeingProcessed.documentFile, createdFile);
                                } else if (listener.activity.algorithmIndex == 1) {
                                    FileCryptor.encryptAes128(CryptorActivity.contentResolver, password,
                                            listener.activity.fileBeingProcessed.documentFile, createdFile);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        String currentFileName = listener.activity.fileBeingProcessed.name;
                        final String message = "\nError: " + CryptorActivity.errorMessage(listener.activity, ex);
                        if (!listener.activity.errorMap.containsKey(currentFileName)) {
                            listener.activity.errorMap.put(currentFileName, message);
                        }
                        if (createdFile != null && createdFile.exists()) {
                            createdFile.delete();
                        }
                    }
                    // An error recorded above keeps its entry; otherwise the file is recorded as done
                    String currentFileName = listener.activity.fileBeingProcessed.name;
                    final String message = "\nEncrypted successfully " + listener.activity.algorithmLabel;
                    if (!listener.activity.errorMap.containsKey(currentFileName)) {
                        listener.activity.errorMap.put(currentFileName, message);
                    }
                    // Incremented for failures too, so the bar tracks files attempted rather than
                    // files encrypted.
                    listener.activity.processedFilesCount++;
                    listener.activity.mUIHandler.post(new EncryptProgressUpdater(this));
                }
            }
            // isEncrypting is true here after a full run and false after cancellation, and the
            // done task receives that value.
            listener.activity.mUIHandler.post(new CryptorEncryptDoneTask(listener.activity, listener.activity.isEncrypting));
        } catch (Exception e) {
            CryptorActivity.postToast(listener.activity, listener.activity, e.getMessage());
        }
    }

    public EncryptTask(EncryptOkClickListener listener, String password) {
        this.listener = listener;
        this.password = password;
    }
}
