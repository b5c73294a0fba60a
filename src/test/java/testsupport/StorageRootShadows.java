/*
 * addMountedRoot makes volume folders that Volumes later lists as external files dirs.
 * DirDescriptors hands out placeholder descriptors and records in DIRECTORIES which directory each
 * one stands for. StatVfs reads that map back to size the directory's file system. The map and the
 * placeholder file are static, so every test in the same class loader shares them. A descriptor
 * reaches StatVfs only after DirDescriptors has opened it.
 */
package testsupport;

import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructStatVfs;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLinux;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Test-only support for java.io storage roots under Robolectric (gaps README, decision 7).
 * The app finds its storage roots from {@code getExternalFilesDirs(null)}, opens each root
 * directory with {@code getContentResolver().openFileDescriptor(Uri.fromFile(root), "r")} and reads
 * its sizes with {@code Os.fstatvfs}. Robolectric lacks all three: it reports a single external
 * files folder, its ParcelFileDescriptor opens through a RandomAccessFile, which refuses a
 * directory, and fstatvfs is a native method it leaves empty (null). A test gives the host what it
 * lacks by naming the shadows below:
 * <pre>
 * &#64;Config(shadows = {StorageRootShadows.Volumes.class, StorageRootShadows.DirDescriptors.class,
 *         StorageRootShadows.StatVfs.class})
 * </pre>
 * and adds its volumes with {@link #addMountedRoot(String)} before the screen starts. Each volume
 * then has its Android/data/&lt;package&gt;/files folder in getExternalFilesDirs, a directory opens
 * as a descriptor that stands for it (an open descriptor of a small placeholder file, mapped to the
 * directory), and fstatvfs on that descriptor reports the real block counts of the file system that
 * holds the directory. Files other than directories open as before; the app's code path is
 * unchanged.
 */
public final class StorageRootShadows {

    /**
     * Keys are weak, so an entry disappears once its FileDescriptor is collected; FileDescriptor
     * keeps Object identity equality, so a lookup succeeds only with the very object that
     * getFileDescriptor returned.
     */
    private static final Map<FileDescriptor, File> DIRECTORIES =
            Collections.synchronizedMap(new WeakHashMap<FileDescriptor, File>());
    /**
     * One placeholder file backs every directory descriptor; the directory itself is never opened.
     */
    private static File placeholder;

    private StorageRootShadows() {
    }

    /** The folder holding this test's volumes (inside Robolectric's per-test temp folder). */
    private static File volumes() {
        return RuntimeEnvironment.getTempDirectory().createIfNotExists("storage-volumes").toFile();
    }

    /**
     * Adds a mounted storage volume whose root folder has the given name ("0" for the primary one)
     * and returns that root folder.
     */
    public static File addMountedRoot(String name) {
        File root = new File(volumes(), name);
        // An existing folder is reused, so adding the same name twice is harmless; a failed mkdirs
        // is fatal.
        if (!root.isDirectory() && !root.mkdirs())
            throw new IllegalStateException("cannot create " + root);
        // Marks the root mounted so storage-state checks on this volume pass.
        ShadowEnvironment.setExternalStorageState(root, Environment.MEDIA_MOUNTED);
        return root;
    }

    private static synchronized File placeholder() throws IOException {
        // Recreated when missing, for example after the temp file was removed, so later opens
        // never point at a deleted file.
        if (placeholder == null || !placeholder.exists()) {
            placeholder = File.createTempFile("directory-descriptor", ".tmp");
            placeholder.deleteOnExit();
        }
        return placeholder;
    }

    /** getExternalFilesDirs: one folder on each volume added with addMountedRoot, by name. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class Volumes extends ShadowContextImpl {
        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            File[] roots = volumes().listFiles(File::isDirectory);
            // With no volume added, the shadow keeps Robolectric's single-folder answer.
            if (roots == null || roots.length == 0)
                return super.getExternalFilesDirs(type);
            // Order follows path names: "0" sorts before "1", so the primary volume comes first,
            // but "10" would sort before "2".
            Arrays.sort(roots);
            String packageName = RuntimeEnvironment.getApplication().getPackageName();
            File[] dirs = new File[roots.length];
            for (int i = 0; i < roots.length; i++) {
                File dir = new File(roots[i], "Android/data/" + packageName + "/files");
                // A non-null type adds one more level; for example, type "Music" gives
                // .../files/Music.
                dirs[i] = type == null ? dir : new File(dir, type);
                dirs[i].mkdirs();
            }
            return dirs;
        }
    }

    /** ParcelFileDescriptor.open that also opens a directory (read only). */
    @Implements(ParcelFileDescriptor.class)
    public static class DirDescriptors extends ShadowParcelFileDescriptor {
        @Implementation
        protected static ParcelFileDescriptor open(File file, int mode) throws FileNotFoundException {
            // Ordinary files and missing paths keep Robolectric's behaviour.
            if (!file.isDirectory())
                return ShadowParcelFileDescriptor.open(file, mode);
            try {
                ParcelFileDescriptor descriptor =
                        ShadowParcelFileDescriptor.open(placeholder(), ParcelFileDescriptor.MODE_READ_ONLY);
                DIRECTORIES.put(descriptor.getFileDescriptor(), file);
                return descriptor;
            } catch (IOException e) {
                // open declares only FileNotFoundException, so a failure to create the placeholder
                // is reported that way.
                throw new FileNotFoundException(e.getMessage());
            }
        }
    }

    /** Os.fstatvfs (through libcore's Linux) for descriptors opened by {@link DirDescriptors}. */
    @Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
    public static class StatVfs extends ShadowLinux {
        @Implementation
        protected StructStatVfs fstatvfs(FileDescriptor fd) throws ErrnoException {
            File directory = DIRECTORIES.get(fd);
            if (directory == null)
                throw new ErrnoException("fstatvfs", OsConstants.EBADF);
            try {
                FileStore store = Files.getFileStore(directory.toPath());
                long blockSize = store.getBlockSize();
                // Arguments run bsize, frsize, blocks, bfree, bavail, then inode counts, fsid and
                // flags at zero, and a name limit of 255; sizes divide down, so 10,000,000,000
                // bytes with 4096-byte blocks gives 2441406 blocks, or 9,999,998,976 bytes when
                // multiplied back.
                return new StructStatVfs(blockSize, blockSize, store.getTotalSpace() / blockSize,
                        store.getUnallocatedSpace() / blockSize, store.getUsableSpace() / blockSize,
                        0, 0, 0, 0, 0, 255);
            } catch (IOException e) {
                // Any failure reading the file store becomes EIO.
                throw new ErrnoException("fstatvfs", OsConstants.EIO);
            }
        }
    }
}
