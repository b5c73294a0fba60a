/*
 * Points FileTreeProvider at a folder and registers it with Robolectric under the external-storage
 * authority, so document URIs of that authority read and write files below the folder.
 */
package testsupport;

import android.content.pm.ProviderInfo;

import com.android.externalstorage.FileTreeProvider;

import org.robolectric.Robolectric;

import java.io.File;

/** Serves a folder as the external-storage document tree, through the documents-provider stand-in. */
public final class DocumentTrees {
    private DocumentTrees() {
    }

    public static void serve(File root) {
        FileTreeProvider.root = root;
        ProviderInfo info = new ProviderInfo();
        info.authority = FileTreeProvider.AUTHORITY;
        Robolectric.buildContentProvider(FileTreeProvider.class).create(info);
    }
}
