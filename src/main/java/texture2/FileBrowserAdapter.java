/*
 * Lists folders and selectable text files for a picker screen in a RecyclerView, and turns the
 * chosen entries into a result Intent. Browsing works in three storage modes: java.io files on
 * primary storage; a second volume through java.io on API 19 and below or through a granted
 * document tree on later versions; and document trees under Android/data or obb on API 30 and
 * later. loadRootList runs RootLoadTask, which finds the volumes and restores the last saved
 * location, then shows the roots and starts FileLoadTask. Row clicks, goUpDirectory, resetToRoot
 * and setStorageMode change currentDir, externalDir or documentFile, whichever storageMode
 * selects, and then run FileLoadTask again. Selection lives in each entry's loaded flag, and
 * buildResultIntent reads it back; setCallback must come before any load because both tasks call
 * the callback.
 */
package texture2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrorix.txdw.R;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import app.txd2.ResourceRef;
import app.txd2.TxdEntry2;

public class FileBrowserAdapter extends RecyclerView.Adapter
{
    /**
     * Matched case-insensitively against file extensions in multi-file mode; "txd" and "dff" also
     * select the "choosearchive" preference key in saveLastPath and loadSavedPath.
     */
    private String fileExtension;
    /**
     * Index 0 is the primary storage path; index 1 is the second volume, present only when
     * doInBackgroundLoadRoots adds it. Several methods read roots.get(1) directly, so they need
     * that second entry.
     */
    private List<ResourceRef> roots = new ArrayList<>();
    /**
     * Backs the RecyclerView. FileLoadTask replaces its whole contents in onPostExecute, which
     * drops any loaded flags the old entries carried.
     */
    private List<TxdEntry2> items = new ArrayList<>();
    /**
     * When true, only names in the SAF and VCF lists are shown and the first loaded entry builds a
     * texture Intent. When false, files are chosen by fileExtension and every loaded entry is
     * returned.
     */
    private boolean singleFileMode = true;
    private Context context;
    private BrowserCallback callback;
    /**
     * Current folder for External mode above API 19 and for AndroidExternal mode; the SAF branch
     * of FileLoadTask lists it.
     */
    private DocumentFile documentFile;
    /**
     * Root of the granted tree on the second volume. goUpDirectory stops at it and the External
     * title check compares against it.
     */
    private DocumentFile persistedTreeFile;
    /**
     * Current folder in Internal mode.
     */
    private File currentDir;
    /**
     * Current folder in External mode on API 19 and below. It is set only where roots index 1 is
     * added with a File.
     */
    private File externalDir;
    private StorageMode storageMode;
    private LayoutInflater inflater;
    /**
     * Set once in the constructor. Lollipop stands for every version above 19, including API 30
     * and later.
     */
    private ApiLevel apiLevel;
    /**
     * Reassigned from prefs.edit() before each group of writes and committed with apply().
     */
    private SharedPreferences.Editor editor;
    private SharedPreferences prefs;
    /**
     * Exact file names shown in single-file mode. They also set the "game" extra to "SA" in
     * buildFileIntent.
     */
    private String[] SAF = {"cutscene.txt","gta_int.txt","gta3.txt","menu.txt","mobile.txt","player.txt","playerhi.txt","txd.txt","samp.txt","gui.txt"};
    /**
     * "menu.txt" is also in SAF, so it gets "VC": the VCF check in buildFileIntent runs second and
     * overwrites "SA".
     */
    private String[] VCF = {"gamemisc.txt","gta3hi.txt","gta3img.txt","hud.txt","menu.txt"};
    /**
     * When false, checking one box first clears every other loaded flag, so at most one entry
     * stays loaded.
     */
    private boolean multiSelect = false;
    /**
     * Decides whether the next toggleSelectAll call selects or clears.
     */
    private boolean allSelected = false;
    /**
     * Tree URI that openDocumentPath expects to come back; onTreeResult accepts only a URI equal
     * to it.
     */
    private Uri pendingUri = null;
    private AccessMode accessMode;

    /**
     * No listing starts here; storage starts as Internal until loadRootList restores a saved
     * location. A null mode makes the String switch throw NullPointerException.
     */
    public FileBrowserAdapter(String fileExtension, String mode, boolean singleMode, boolean _multiSelect, Context context)
    {
        this.fileExtension = fileExtension;
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        singleFileMode = singleMode;
        multiSelect = _multiSelect;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        storageMode = StorageMode.Internal;
        // Example: SDK 19 gives KitKat, while SDK 21 or 33 both give Lollipop. Later branches
        // therefore treat every modern device as Lollipop.
        if (android.os.Build.VERSION.SDK_INT < 19) {
            apiLevel = ApiLevel.PreKitKat;
        } else if (android.os.Build.VERSION.SDK_INT == 19) {
            apiLevel = ApiLevel.KitKat;
        }
        else {
            apiLevel = ApiLevel.Lollipop;
        }
        // mode must be "read" or "write"; any other value leaves accessMode null.
        switch (mode) {
            case "read":
                accessMode = AccessMode.Read;
                break;
            case "write":
                accessMode = AccessMode.Write;
                break;
        }
    }

    /**
     * Builds a fresh list on a background thread and hands it to the adapter in onPostExecute.
     * That way the adapter's own items list is only replaced on the main thread.
     */
    class FileLoadTask extends AsyncTask<Void, Void, Void> {

        /**
         * Shadows the adapter's items. Code that needs the adapter's list writes
         * FileBrowserAdapter.this.items.
         */
        private List<TxdEntry2> items = new ArrayList<>();
        /**
         * Stays empty if the listing below throws, and onPostExecute still passes it to
         * setToolbarTitle.
         */
        private String title = "";

        @Override
        protected Void doInBackground(Void... params) {
            // Folders come first, then matching files. Each group is sorted by lower-cased name,
            // so "B" sorts after "a".
            if (storageMode == StorageMode.Internal) {
                try {
                    final List<File> dirs = new ArrayList<>();
                    final List<File> fileList = new ArrayList<>();

                    // File.listFiles returns null for an unreadable folder. Iterating over that
                    // throws NullPointerException, which the outer catch handles.
                    for (File file : FileBrowserAdapter.this.currentDir.listFiles()) {
                        if (file.isDirectory())
                            dirs.add(file);
                        else {
                            // In single-file mode only exact list names pass. In multi-file mode
                            // this test adds nothing, and the extension test below decides
                            // instead.
                            if (Arrays.asList(SAF).contains(file.getName()) || Arrays.asList(VCF).contains(file.getName())) {
                                if (singleFileMode)
                                    fileList.add(file);
                            }
                            if (!singleFileMode) {
                                try {
                                    // The extension is the text after the last dot, so "Car.TXD"
                                    // gives "TXD", which matches "txd". A name with no dot yields
                                    // the whole name, because lastIndexOf returns -1 and
                                    // substring(0) is the full string.
                                    final String extension = file.getName().substring(file.getName().lastIndexOf('.') + 1);
                                    if (extension.equalsIgnoreCase(fileExtension))
                                        fileList.add(file);
                                } catch (Exception e) {
                                    Log.i("TXD_Tool", "error while loading file");
                                }
                            }
                        }
                    }
                    Collections.sort(dirs, new Comparator<File>() {
                        public int compare(File f1, File f2) {
                            return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
                        }
                    });

                    Collections.sort(fileList, new Comparator<File>() {
                        public int compare(File f1, File f2) {
                            return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
                        }
                    });
                    for (final File dir : dirs) {
                        items.add(new TxdEntry2(Uri.fromFile(dir),
                                dir.getName(), R.drawable.folder, true));
                    }
                    for (final File file : fileList) {
                        items.add(new TxdEntry2(Uri.fromFile(file),
                                file.getName(), R.drawable.file, false));
                    }
                    // At the primary root the title is the localized internal-storage string;
                    // below it, the folder's own name.
                    if (currentDir.getAbsolutePath().equals(roots.get(0).getName())) {
                        title = context.getString(R.string.internalStorage);
                    }
                    else {
                        title = currentDir.getName();
                    }
                }
                catch (Exception e) {
                    // Unless the failed folder is the primary storage root itself, reloadOnMain
                    // resets to that root. At the root, setAtRoot(true) is called from this
                    // background thread.
                    Logger.logException(e);
                    if (!currentDir.getAbsolutePath().equals(Environment.getExternalStorageDirectory().getAbsolutePath()))
                    {
                        reloadOnMain();
                    }
                    else
                    {
                        callback.setAtRoot(true);
                    }
                }
            }
            // Same listing as the Internal branch, but on externalDir. Any failure sends the user
            // back to Internal at the primary root through reloadOnMain.
            if (storageMode == StorageMode.External && (apiLevel == ApiLevel.PreKitKat ||apiLevel == ApiLevel.KitKat)) {
                try {
                    final List<File> dirs = new ArrayList<>();
                    final List<File> fileList = new ArrayList<>();
                    for (File file : externalDir.listFiles()) {
                        if (file.isDirectory())
                            dirs.add(file);
                        else {
                            if (Arrays.asList(SAF).contains(file.getName()) || Arrays.asList(VCF).contains(file.getName())) {
                                if (singleFileMode)
                                    fileList.add(file);
                            }
                            if (!singleFileMode) {
                                try {
                                    final String extension = file.getName().substring(file.getName().lastIndexOf('.') + 1);
                                    if (extension.equalsIgnoreCase(fileExtension))
                                        fileList.add(file);
                                } catch (Exception e) {
                                    Log.i("TXD_Tool", "error while loading file");
                                }
                            }
                        }
                    }
                    Collections.sort(dirs, new Comparator<File>() {
                        public int compare(File f1, File f2) {
                            return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
                        }
                    });

                    Collections.sort(fileList, new Comparator<File>() {
                        public int compare(File f1, File f2) {
                            return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
                        }
                    });
                    for (final File dir : dirs) {
                        items.add(new TxdEntry2(Uri.fromFile(dir),
                                dir.getName(), R.drawable.folder, true));
                    }

                    for (final File file : fileList) {
                        items.add(new TxdEntry2(Uri.fromFile(file),
                                file.getName(), R.drawable.file, false));
                    }
                    // roots.get(1) exists in this mode only when doInBackgroundLoadRoots added the
                    // second volume (in Write mode, after its write probe).
                    if (externalDir.getAbsolutePath().equals(roots.get(1).getName())) {
                        title = context.getString(R.string.externalStorage);
                    } else {
                        title = externalDir.getName();
                    }
                } catch (Exception e) {
                    reloadOnMain();
                }
            }
            // Document-tree listing for the second volume above API 19, and for Android/data or
            // obb trees.
            if ((storageMode == StorageMode.External && apiLevel == ApiLevel.Lollipop) || storageMode == StorageMode.AndroidExternal)
            {
                try {
                    final List<DocumentFile> dirs = new ArrayList<>();
                    final List<DocumentFile> fileList = new ArrayList<>();
                    for (DocumentFile file1 : documentFile.listFiles()) {
                        if (file1.isDirectory()) {
                            dirs.add(file1);
                        }
                        else {
                            if (Arrays.asList(SAF).contains(file1.getName()) || Arrays.asList(VCF).contains(file1.getName())) {
                                if (singleFileMode)
                                    fileList.add(file1);
                            }
                            if (!singleFileMode) {
                                try {
                                    final String extension = file1.getName().substring(file1.getName().lastIndexOf('.') + 1);
                                    if (extension.equalsIgnoreCase(fileExtension))
                                        fileList.add(file1);
                                } catch (Exception e) {
                                    Log.i("TXD_Tool", "error while loading file");
                                }
                            }
                        }
                    }
                    Collections.sort(dirs, new Comparator<DocumentFile>() {
                        public int compare(DocumentFile f1, DocumentFile f2) {
                            return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
                        }
                    });

                    Collections.sort(fileList, new Comparator<DocumentFile>() {
                        public int compare(DocumentFile f1, DocumentFile f2) {
                            return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
                        }
                    });
                    for (final DocumentFile dir : dirs) {
                        final TxdEntry2 entry = new TxdEntry2(dir.getUri(),
                                dir.getName(), R.drawable.folder, true);
                        // The DocumentFile object is kept on the entry, so onClick and buildFileIntent
                        // can reuse it via getDocumentFile instead of resolving the URI again.
                        entry.setDocumentFile(dir);
                        items.add(entry);
                    }

                    for (final DocumentFile file : fileList) {
                        final TxdEntry2 entry = new TxdEntry2(file.getUri(),
                                file.getName(), R.drawable.file, false);
                        entry.setDocumentFile(file);
                        items.add(entry);
                    }
                    // Only External mode shows the external-storage title, and only when the
                    // current folder's path equals the granted tree root. AndroidExternal always
                    // shows the folder name.
                    if (storageMode == StorageMode.External && documentFile.getUri().getPath().equals(persistedTreeFile.getUri().getPath())) {
                        title = context.getString(R.string.externalStorage);
                    }
                    else
                    {
                        title = documentFile.getName();
                    }
                } catch (Exception ex) {
                    reloadOnMain();
                }
            }
            return null;
        }

        /**
         * Runs on the main thread after doInBackground. It also clears the loading indicator when
         * the listing failed and items is empty.
         */
        @Override
        protected void onPostExecute(Void result) {
            callback.setToolbarTitle(title);
            callback.setLoading(false);
            FileBrowserAdapter.this.items.clear();
            FileBrowserAdapter.this.items.addAll(this.items);

            notifyDataSetChanged();
        }
    }

    // Load task for storage roots
    class RootLoadTask extends AsyncTask<Void, Void, Void> {

        /**
         * Discovers roots and restores the saved location off the main thread, because that work
         * may run a shell command and do file I/O.
         */
        @Override
        protected Void doInBackground(Void... params) {

            // Get storage roots;
            doInBackgroundLoadRoots();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // onPostExecute already runs on the main thread. Posting defers showRoots until after
            // this method returns, so the FileLoadTask below has already started by then.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Update UI
                    updateRoots();
                }
            });

            // Lists whichever location doInBackgroundLoadRoots restored into currentDir, or into
            // documentFile for AndroidExternal.
            new FileLoadTask().execute();
        }
    }

    /**
     * On API 30 and later, asks the host for tree access, starting at a root URI built from the
     * second volume's path, and falls back to requestPermission when no URI can be built. Earlier
     * versions always use requestPermission.
     */
    private void openExternalRoot() {
        if (isScopedStorage())
        {
            final Uri initialUri = UriUtils.buildRootUri(roots.get(1).getName());
            if (initialUri != null)
            {
                callback.requestTreeAccess(initialUri);
            }
            else
            {
                callback.requestPermission();
            }
        }
        else
        {
            callback.requestPermission();
        }
    }

    /**
     * Probes write access by creating and deleting "txdtooltest.txt" in the folder. Only an
     * exception counts as failure: createNewFile returning false because the file already exists
     * still yields true.
     */
    private boolean canWriteTo(String path)
    {
        boolean result = true;

        try
        {
            final File testFile = new File(new File(path), "txdtooltest.txt");
            testFile.createNewFile();
            testFile.delete();
        }
        catch (final Exception e)
        {
            result = false;
        }

        return result;
    }


    /**
     * Single-file mode stores under "choosefile", and "txd" or "dff" under "choosearchive". For
     * any other extension the editor is applied with nothing written. Failures are logged and
     * ignored.
     */
    private void saveLastPath(String path) {

        try {
            editor = prefs.edit();
            if (singleFileMode) {
                editor.putString("choosefile", path);
            } else {
                switch (fileExtension) {
                    case "txd":
                        editor.putString("choosearchive", path);
                        break;
                    case "dff":
                        editor.putString("choosearchive", path);
                        break;
                }

            }
            editor.apply();
        } catch (final Exception e) {
            Log.i("TXD_Tool", "error while loading file");
        }
    }
    /**
     * Primary storage is index 0 of mountedPaths, and any other volume follows it. The first root
     * must be added before resolveSavedPath and the fallbacks below, because they read
     * roots.get(0).
     */
    private void doInBackgroundLoadRoots() {
        final List<String> mountedPaths = new ArrayList<>();
        mountedPaths.add(Environment.getExternalStorageDirectory().toString());

        // getExternalFilesDirs returns the app folder on each volume. Walking up to the ancestor
        // named "Android" and taking its parent gives the volume root, for example
        // "/storage/sdcard1/Android/data/app/files" becomes "/storage/sdcard1". A null entry, or a
        // path with no "Android" ancestor, throws, and the catch skips that entry.
        if (android.os.Build.VERSION.SDK_INT >= 19) {
            final File[] dirs2 = context.getExternalFilesDirs(null);
            for (File dir2 : dirs2) {
                try {
                    while (!dir2.getName().equals("Android"))
                        dir2 = dir2.getParentFile();
                    final String path = dir2.getParentFile().getAbsolutePath();
                    if (!path.equals(Environment.getExternalStorageDirectory().toString())) {
                        mountedPaths.add(path);
                    }

                } catch (final Exception e) {
                    Log.i("TXD_Tool", "Error while adding absolute path");
                }

            }
        }
        else
        {
            // Before API 19 the volumes come from parsing the mount table. Primary storage is
            // excluded because it is already at index 0.
            final HashSet<String> paths = findMountedVolumes();
            for (final String folder : paths)
            {
                if (!folder.equals(Environment.getExternalStorageDirectory().toString()))
                {
                    mountedPaths.add(folder);
                }
            }
        }
        // root item (internal storage)
        roots.add(new ResourceRef(ResourceRef.ResourceKind.Internal, mountedPaths.get(0)));
        // Defaults to the primary storage path when nothing was saved.
        String lastpath = loadSavedPath();
        try
        {
            // On API 30 and later the saved value may be a tree URI string written by
            // buildFileIntent, so resolveSavedPath handles both forms.
            if (isScopedStorage())
            {
                resolveSavedPath(lastpath);
            }
            else
            {
                storageMode = StorageMode.Internal;
                currentDir = new File(lastpath);
            }
        }
        catch (final Exception ex)
        {
            // Any failure while restoring falls back to Internal mode at the primary root.
            storageMode = StorageMode.Internal;
            currentDir = new File(roots.get(0).getName());
        }
        // A saved folder that no longer exists, or an empty saved path, also falls back to the
        // primary root. In AndroidExternal mode currentDir already points there.
        if (!currentDir.exists())
        {
            currentDir = new File(roots.get(0).getName());
        }
        // Index 1 exists only when a second volume was found and this block adds it. In Read mode
        // it is always added, with externalDir. In Write mode on API 19 and below it is added only
        // if a probe file can be written there, and externalDir is set only in that case. On later
        // versions it is added unprobed, since External mode there browses through
        // setStorageMode's granted folder. If accessMode is null, nothing is added.
        if (mountedPaths.size() > 1) {
            String root2 = mountedPaths.get(1);
            if (accessMode == AccessMode.Read) {

                roots.add(new ResourceRef(ResourceRef.ResourceKind.External, mountedPaths.get(1)));
                externalDir = new File(roots.get(1).getName());
            }
            if (accessMode == AccessMode.Write)
            {
                if (apiLevel == ApiLevel.PreKitKat || apiLevel == ApiLevel.KitKat)
                {
                    if (canWriteTo(root2))
                    {
                        roots.add(new ResourceRef(ResourceRef.ResourceKind.External, mountedPaths.get(1)));
                        externalDir = new File(roots.get(1).getName());
                    }
                }
                else
                {
                    roots.add(new ResourceRef(ResourceRef.ResourceKind.External, mountedPaths.get(1)));
                }
            }
        }
    }

    /**
     * Runs the "mount" command and reads its whole output, with stderr merged in. If the command
     * fails, the output stays empty and no line matches, so an empty set comes back.
     */
    private static HashSet<String> findMountedVolumes()
    {
        final HashSet<String> volumes = new HashSet<>();
        String s = "";
        try  {
            final java.lang.Process process = new ProcessBuilder().command("mount")
                    .redirectErrorStream(true).start();
            process.waitFor();
            final InputStream in = process.getInputStream();
            final byte[] re = new byte[1024];
            int n;
            while((n = in.read(re)) != -1){
                s += new String(re, 0, n);
            }
            in.close();
        }
        catch (final Exception e) {
            e.printStackTrace();
        }

        // A line is kept only if it does not mention "asec" and matches vold, one of the listed
        // filesystem types, and "rw", in that order. From "/dev/block/vold/179:1 /mnt/extSdCard
        // vfat rw" only "/mnt/extSdCard" is taken, because the other path token contains "vold".
        // The HashSet drops duplicate mount points.
        for (final String line : s.split("\n")) {
            if (!line.toLowerCase().contains("asec") &&
                    line.matches("(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*"))
            {
                for (final String part : line.split(" ")) {
                    if (part.startsWith("/"))
                        if (!part.toLowerCase().contains("vold"))
                            volumes.add(part);

				}
			}
		}
		return volumes;
	}

    /**
     * Only write grants count. A grant matches the URI exactly, or is a grant that
     * UriUtils.isPrimaryAndroidUri accepts whose path is a string prefix of the URI's path, so a
     * grant on a parent tree covers its subfolders.
     */
    private boolean hasPersistedWrite(final Uri uri)
    {
        final List<UriPermission> permissions = context.getContentResolver().getPersistedUriPermissions();
        for (final UriPermission permission : permissions)
        {
            final Uri permissionUri = permission.getUri();
            if (!permission.isWritePermission())
            {
                continue;
            }
            if (permissionUri.equals(uri))
            {
                return true;
            }
            if (UriUtils.isPrimaryAndroidUri(permissionUri) && uri.getPath().startsWith(permissionUri.getPath()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * A saved tree URI reopens AndroidExternal only if a write grant for it still exists;
     * otherwise Internal mode resumes at the primary root. In both cases currentDir points at the
     * primary root, for later switches back to Internal. A plain path is used as is, and the
     * caller checks that it exists.
     */
    private void resolveSavedPath(final String lastPath)
    {
        if (UriUtils.isTreeUriString(lastPath))
        {
            final Uri uri = Uri.parse(lastPath);
            if (UriUtils.isPrimaryAndroidUri(uri) && hasPersistedWrite(uri))
            {
                currentDir = new File(roots.get(0).getName());
                documentFile = UriUtils.findDocumentFile(context, uri);
                storageMode = StorageMode.AndroidExternal;
            }
            else
            {
                currentDir = new File(roots.get(0).getName());
                storageMode = StorageMode.Internal;
            }
        }
        else
        {
            storageMode = StorageMode.Internal;
            currentDir = new File(lastPath);
        }
    }

    // Android 11 (API 30) and later
    private boolean isScopedStorage()
    {
        return Build.VERSION.SDK_INT >= 30;
    }

    /**
     * Jumps to the top of the current mode: the primary root, the second volume's folder, or the
     * granted tree root. AndroidExternal leaves to Internal at the primary root.
     */
    public void resetToRoot()
    {
        if (storageMode == StorageMode.Internal)
        {
            currentDir = new File(roots.get(0).getName());
        }
        if (storageMode == StorageMode.External && (apiLevel == ApiLevel.PreKitKat ||apiLevel == ApiLevel.KitKat)) {
            externalDir = new File(roots.get(1).getName());
        }
        if (storageMode == StorageMode.External && apiLevel == ApiLevel.Lollipop)
        {
            documentFile = persistedTreeFile;
        }
        if (storageMode == StorageMode.AndroidExternal)
        {
            storageMode = StorageMode.Internal;
            currentDir = new File(roots.get(0).getName());
        }
        callback.setLoading(true);
        new FileLoadTask().execute();
    }

    /**
     * True only on API 30 and later, when the current Internal folder is named "Android" and the
     * clicked path ends in "data" or "obb". Example: "/storage/emulated/0/Android/data" gives
     * "data". Any exception yields false.
     */
    private boolean isAndroidDataDir(final String dir)
    {
        try
        {
            if (isScopedStorage() && currentDir.getName().equals("Android"))
            {
                final String sub = dir.substring(dir.lastIndexOf(File.separator) + 1);
                return sub.equals("data") || sub.equals("obb");
            }
            return false;
        }
        catch (final Exception ex)
        {
            return false;
        }
    }

    /**
     * Reached through reloadOnMain after a failed listing. It resets to Internal mode at the
     * primary storage directory and clears the host's at-root state.
     */
    private void showStorageRoot()
    {
        callback.setAtRoot(false);
        storageMode = StorageMode.Internal;
        currentDir = Environment.getExternalStorageDirectory();
        new FileLoadTask().execute();
    }

    /**
     * Shows the loading indicator before relisting; FileLoadTask.onPostExecute clears it again.
     */
    private void reloadItems()
    {
        callback.setLoading(true);
        new FileLoadTask().execute();
    }

    /**
     * Each mode stops at its own top: the primary root, the second volume's path, or the granted
     * tree root. Only AndroidExternal leaves its mode: above a data or obb tree it returns to
     * Internal mode in primary storage's "Android" folder, where isAndroidDataDir applies again.
     */
    public void goUpDirectory()
    {
        if(storageMode == StorageMode.Internal) {
            final File rootFolder = new File(roots.get(0).getName());
            if(!currentDir.getAbsolutePath().equals(roots.get(0).getName())) {
                currentDir = currentDir.getParentFile();
                callback.setLoading(true);
                new FileLoadTask().execute();
            }

        }
        if (storageMode == StorageMode.External)
        {
            if (apiLevel == ApiLevel.PreKitKat || apiLevel == ApiLevel.KitKat)
            {
                final File rootFolder = new File(roots.get(1).getName());
                if(!externalDir.getAbsolutePath().equals(roots.get(1).getName())) {
                    externalDir = externalDir.getParentFile();
                    callback.setLoading(true);
                    new FileLoadTask().execute();
                }
            }
        }
        if(storageMode == StorageMode.External && apiLevel == ApiLevel.Lollipop) {
            if(!documentFile.getUri().getPath().equals(persistedTreeFile.getUri().getPath()))
            {
                documentFile = documentFile.getParentFile();
                callback.setLoading(true);
                new FileLoadTask().execute();
            }
        }
        if(storageMode == StorageMode.AndroidExternal)
        {
            if (!UriUtils.isAndroidDataOrObbUri(documentFile.getUri()))
            {
                documentFile = documentFile.getParentFile();
            }
            else
            {
                storageMode = StorageMode.Internal;
                currentDir = new File(Environment.getExternalStorageDirectory(),"Android");
            }
            callback.setLoading(true);
            new FileLoadTask().execute();
        }
    }

    /**
     * Does nothing unless multiSelect is on. Clearing resets every entry, while selecting skips
     * folders.
     */
    public void toggleSelectAll()
    {
        if (multiSelect) {
            if (allSelected) {
                for (final TxdEntry2 item : items) {
                    item.setLoaded(false);
                }
                allSelected = false;
            } else {
                for (final TxdEntry2 item : items) {
                    // Folders have no checkbox and are not picked.
                    if (!item.isFolder())
                        item.setLoaded(true);
                }
                allSelected = true;
            }
            notifyDataSetChanged();
        }
    }
    /**
     * Leaving AndroidExternal drops documentFile, so External mode on later versions restores the
     * second volume's tree instead of reusing an Android/data tree. Items are cleared at once so
     * the old listing is not shown while the new one loads.
     */
    public void setStorageMode(StorageMode sm)
    {
        if (storageMode == StorageMode.AndroidExternal && sm != StorageMode.AndroidExternal)
        {
            documentFile = null;
        }
        storageMode = sm;
        items.clear();
        notifyDataSetChanged();
        if (sm == StorageMode.Internal)
        {
            callback.setLoading(true);
            new FileLoadTask().execute();
        }

        if (sm == StorageMode.External && (apiLevel == ApiLevel.PreKitKat ||apiLevel == ApiLevel.KitKat))
        {
            callback.setLoading(true);
            new FileLoadTask().execute();
        }

        if (sm == StorageMode.External && apiLevel == ApiLevel.Lollipop)
        {
            // Restores the tree saved by onTreeGranted only if its saved path equals roots index 1
            // and its state is "connected". A test file is then created, written and deleted to
            // confirm write access. Any mismatch or failure asks again for access through
            // openExternalRoot. This path reads roots.get(1), so a second root must exist.
            if (documentFile == null) {
                final String path = prefs.getString("fpexternalpath", "null");
                final String state = prefs.getString("fpexternalstate", "null");
                final String tree = prefs.getString("fpexternaltree", "null");
                if (path.equals(roots.get(1).getName())) {
                    if (state.equals("connected")) {
                        try {
                            final Uri uri = Uri.parse(tree);


                            persistedTreeFile = DocumentFile.fromTreeUri(context, uri);
                            documentFile = DocumentFile.fromTreeUri(context, uri);
                            DocumentFile testfile = persistedTreeFile.createFile("text/plain", "TXD Tool Test");
                            OutputStream os = context.getContentResolver().openOutputStream(testfile.getUri());
                            os.write("Test".getBytes());
                            os.close();
                            testfile.delete();
                            callback.setLoading(true);
                            new FileLoadTask().execute();
                        } catch (Exception e) {
                            openExternalRoot();
                        }
                    } else {
                        openExternalRoot();
                    }
                } else {
                    openExternalRoot();
                }

            }
            else
            {
                // A folder is already open on the second volume, so listing resumes there.
                callback.setLoading(true);
                new FileLoadTask().execute();
            }
        }
    }

    /**
     * Entry point for a freshly created browser: find roots, restore the saved location, then list
     * it.
     */
    public void loadRootList()
    {
        callback.setLoading(true);
        new RootLoadTask().execute();
    }


    // Update root list, this runs on the ui thread after trying to load them in background thread
    private void updateRoots() {

        // Show root list on UI
        callback.showRoots(roots);
    }

    public void setCallback(FileBrowserAdapter.BrowserCallback callback) {
        this.callback = callback;
    }

    /**
     * Derived from SDK_INT in the constructor; Lollipop covers all versions above 19.
     */
    public enum ApiLevel
    {
        PreKitKat,
        KitKat,
        Lollipop
    }
    /**
     * Chooses which of currentDir, externalDir or documentFile is current and which FileLoadTask
     * branch lists it.
     */
    public enum StorageMode
    {
        Internal,
        External,
        AndroidExternal
    }
    public enum AccessMode
    {
        Read,
        Write
    }

    /**
     * Implemented by the host screen. setAtRoot may be called from FileLoadTask's background
     * thread. onTreeResult accepts the returned tree only when it equals the pendingUri set just
     * before openFile.
     */
    public interface BrowserCallback {

        void showToast(String message);

        void setToolbarTitle(String title);

        void setLoading(boolean loading);

        void showRoots(List<ResourceRef> roots);

        void setAtRoot(boolean atRoot);

        void openFile(final Uri documentUri, final String basePath);

        void requestPermission();

        void requestTreeAccess(final Uri initialUri);

        void onStorageChanged(final StorageMode mode);
    }

    public class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView thumbView;
        private TextView nameView;
        private CheckBox checkBox;
        private View rootView;

        ItemHolder(View itemView) {
            super(itemView);
            thumbView = (ImageView) itemView.findViewById(R.id.itemIcon);
            nameView = (TextView) itemView.findViewById(R.id.itemName);
            checkBox = (CheckBox) itemView.findViewById(R.id.itemCheckBox);
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // getAdapterPosition returns a negative value for a row no longer in the
                    // adapter, so such taps are ignored.
                    final int pos = getAdapterPosition();
                    if (pos >= 0) {
                        // In single-select mode, checking a box first clears all entries.
                        // Unchecking clears only this one.
                        if (!multiSelect) {
                            if (checkBox.isChecked()) {
                                for (final TxdEntry2 item : items) {
                                    item.setLoaded(false);
                                }
                            }
                        }
                        items.get(pos).setLoaded(checkBox.isChecked());

                        // A full refresh lets other rows redraw their now-cleared checkboxes.
                        FileBrowserAdapter.this.notifyDataSetChanged();
                    }
                }
            });
            rootView = itemView.findViewById(R.id.itemRow);

            rootView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

            // Only entries whose isFolder() is true navigate; bindItem hides their checkbox. In
            // Internal mode, data and obb under Android on API 30+ go through openDocumentPath.
            if (items.get(getAdapterPosition()).isFolder()) {
                if (storageMode == StorageMode.Internal) {

                    final String path = items.get(getAdapterPosition()).getUri().getPath();
                    if (isAndroidDataDir(path))
                    {
                        openDocumentPath(path);
                    }
                    else
                    {
                        // Internal navigation uses the entry's file path. The loading indicator is
                        // shown by reloadItems.
                        currentDir = new File(path);
                        reloadItems();
                    }
                }
                else if (storageMode == StorageMode.External && (apiLevel == ApiLevel.PreKitKat || apiLevel == ApiLevel.KitKat))
                {
                    // The entry's URI came from Uri.fromFile, so its path is the folder's file
                    // path.
                    externalDir = new File(items.get(getAdapterPosition()).getUri().getPath());
                    reloadItems();
                }
                else if ((storageMode == StorageMode.External && apiLevel == ApiLevel.Lollipop) || (storageMode == StorageMode.AndroidExternal))
                {

                    documentFile = items.get(getAdapterPosition()).getDocumentFile();
                    reloadItems();


                }


            }
        }
    }

    /**
     * Switches to AndroidExternal mode and lists the given tree.
     */
    public void openTreeUri(final Uri treeUri)
    {
        storageMode = StorageMode.AndroidExternal;
        documentFile = DocumentFile.fromTreeUri(context, treeUri);
        reloadItems();
    }

    /**
     * The grant is made persistable using only the read and write bits the result intent carries;
     * other flags in the intent are masked out. A different folder only shows the wrong-folder
     * message, and the mode does not change.
     */
    public void onTreeResult(final Uri treeUri, final Intent intent)
    {
        if (treeUri.equals(pendingUri))
        {
            final int modeFlags = intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            context.getContentResolver().takePersistableUriPermission(treeUri, modeFlags);
            openTreeUri(treeUri);
        }
        else
        {
            callback.showToast(context.getString(R.string.wrongFolder));
        }
    }

    /**
     * Accepts the tree only if its last path segment, minus its final character, equals the second
     * volume's folder name. Example: root "/storage/1234-ABCD" expects a segment "1234-ABCD:". On
     * a match it persists the grant, stores the three keys that setStorageMode reads later, and
     * lists the tree root.
     */
    public void onTreeGranted(final Uri treeUri, final Intent intent)
    {
        final String lastPathSegment = treeUri.getLastPathSegment();
        final String correct = roots.get(1).getName();
        if (lastPathSegment.substring(0, lastPathSegment.length() - 1).equals(
                correct.substring(correct.lastIndexOf('/') + 1, roots.get(1).getName().length())))
        {
            if (Build.VERSION.SDK_INT >= 19) {
                final int takeFlags = intent.getFlags()
                        & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                context.getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
            }
            final DocumentFile tree = DocumentFile.fromTreeUri(context, treeUri);
            editor = prefs.edit();
            editor.putString("fpexternalpath", roots.get(1).getName());
            editor.putString("fpexternalstate", "connected");
            editor.putString("fpexternaltree", tree.getUri().toString());
            editor.apply();
            persistedTreeFile = DocumentFile.fromTreeUri(context, treeUri);
            documentFile = persistedTreeFile;
            callback.setLoading(true);
            new FileLoadTask().execute();
        }
        else
        {
            // A wrong folder resets the three keys to "null", so setStorageMode will not trust
            // them, and falls back to Internal mode.
            editor = prefs.edit();
            editor.putString("fpexternalpath", "null");
            editor.putString("fpexternalstate", "null");
            editor.putString("fpexternaltree", "null");
            editor.apply();
            setStorageMode(StorageMode.Internal);
            callback.onStorageChanged(StorageMode.Internal);
            callback.showToast(context.getString(R.string.wrongFolder));
        }
    }

    /**
     * FileLoadTask calls this from doInBackground. showStorageRoot starts a new AsyncTask and
     * calls the callback, so it is posted to the main looper.
     */
    private void reloadOnMain()
    {
        new Handler(Looper.getMainLooper()).post(this::showStorageRoot);
    }

    /**
     * Document URI in the external-storage provider, with document id "primary:" plus the relative
     * path, e.g. "primary:Android/data".
     */
    private Uri documentUriFor(final String path)
    {
        return DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:" + path);
    }

    /**
     * Tree URI for the same document id, as used for permission checks and pendingUri.
     */
    private Uri treeUriFor(final String path)
    {
        return DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:" + path);
    }

    /**
     * With a write grant the tree opens directly. Otherwise pendingUri records the expected tree,
     * and the host is asked to open the document URI; the grant then comes back through
     * onTreeResult.
     */
    private void openDocumentPath(final String path)
    {
        final String relPath = IntentUris.substringAfter(path, Environment.getExternalStorageDirectory().toString() + File.separator);
        final Uri treeUri = treeUriFor(relPath);
        if (hasPersistedWrite(treeUri))
        {
            openTreeUri(treeUri);
        }
        else
        {
            final Uri fileUri = documentUriFor(relPath);
            pendingUri = treeUri;
            callback.openFile(fileUri, UriUtils.trimToAndroidPath(path));
        }
    }

    /**
     * Returns an empty path when multi-file mode uses an extension other than "txd" or "dff", or
     * on error. doInBackgroundLoadRoots then replaces it with the primary root.
     */
    private String loadSavedPath() {

        try {
            if (singleFileMode) {
                return prefs.getString("choosefile", Environment.getExternalStorageDirectory().toString());
            } else {
                switch (fileExtension) {
                    case "txd":
                        return prefs.getString("choosearchive", Environment.getExternalStorageDirectory().toString());

                    case "dff":
                        return prefs.getString("choosearchive",Environment.getExternalStorageDirectory().toString());

                }
            }
        } catch (final Exception e) {
            Log.i("TXD_Tool", "error while loading file");

        }
        return "";
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Both branches set the checkbox state and visibility, because recycled holders keep values
     * from earlier rows. INVISIBLE hides a folder's box but keeps its space, so names stay
     * aligned.
     */
    public void bindItem(ItemHolder holder, int position) {
        final TxdEntry2 item = items.get(position);
        holder.thumbView.setImageResource(item.getIcon());
        holder.nameView.setText(item.getName());
        if (item.isLoaded())
            holder.checkBox.setChecked(true);
        else
            holder.checkBox.setChecked(false);

        if (!item.isFolder())
            holder.checkBox.setVisibility(View.VISIBLE);
        else
            holder.checkBox.setVisibility(View.INVISIBLE);
    }
    /**
     * Looks only at the first loaded entry in list order and returns false only if its name is
     * "menu.txt". With nothing loaded it returns true.
     */
    public boolean isNotMenuSelected() {
        for (final TxdEntry2 item : items) {

            if (item.isLoaded()) {
                if (item.getName().equals("menu.txt")) {
                    return false;
                } else {
                    return true;
                }
            }
        }
        return true;
    }
    public boolean hasSelection()
    {
        for (final TxdEntry2 item : items)
        {
            if (item.isLoaded())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Forces the next External switch above API 19 to restore the tree from preferences.
     */
    public void clearDocumentFile()
    {
        documentFile = null;
    }

    /**
     * Every holder comes from onCreateViewHolder, so the cast to ItemHolder holds.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {


        bindItem((ItemHolder) holder, position);
    }

    /**
     * Scans the selected text file's folder for siblings named base + "." + format + part. For
     * "gta3.txt" the base is "gta3.", so it looks for "gta3.dxt.dat", "gta3.dxt.tmb",
     * "gta3.dxt.toc", and the same for etc and pvr. A format's three URIs go into the Intent only
     * when all three are found.
     */
    private Intent buildFileIntent(final TxdEntry2 item, final String gameId, final boolean googlePlay)
    {
        final Intent resultIntent = new Intent();
        if (storageMode == StorageMode.Internal || (storageMode == StorageMode.External
                && (apiLevel == ApiLevel.PreKitKat || apiLevel == ApiLevel.KitKat)))
        {
            final File txtfi = new File(item.getUri().getPath());
            // Fails on a name without a dot; every name offered in single-file mode ends in
            // ".txt".
            final String t = txtfi.getName().substring(0,
                    txtfi.getName().lastIndexOf(".")) + ".";


            final File txtfile = txtfi.getParentFile();

            // Get all files in directory
            final File[] files = txtfile.listFiles();
            int type1 = 0;
            int type2 = 0;
            int type3 = 0;
            int type4 = 0;
            String dxtdat = "";
            String dxttmb = "";
            String dxttoc = "";
            String etcdat = "";
            String etctmb = "";
            String etctoc = "";
            String pvrdat = "";
            String pvrtmb = "";
            String pvrtoc = "";
            String unctmb = "";
            for (final File f : files) {
                final String name = f.getName();
                if (name.equals(t + "dxt.dat")) {
                    dxtdat = Uri.fromFile(f).toString();
                    type1++;
                }
                if (name.equals(t + "dxt.tmb")) {
                    dxttmb = Uri.fromFile(f).toString();
                    type1++;
                }
                if (name.equals(t + "dxt.toc")) {
                    dxttoc = Uri.fromFile(f).toString();
                    type1++;
                }
                if (name.equals(t + "etc.dat")) {
                    etcdat = Uri.fromFile(f).toString();
                    type2++;
                }
                if (name.equals(t + "etc.tmb")) {
                    etctmb = Uri.fromFile(f).toString();
                    type2++;
                }
                if (name.equals(t + "etc.toc")) {
                    etctoc = Uri.fromFile(f).toString();
                    type2++;
                }
                if (name.equals(t + "pvr.dat")) {
                    pvrdat = Uri.fromFile(f).toString();
                    type3++;
                }
                if (name.equals(t + "pvr.tmb")) {
                    pvrtmb = Uri.fromFile(f).toString();
                    type3++;
                }
                if (name.equals(t + "pvr.toc")) {
                    pvrtoc = Uri.fromFile(f).toString();
                    type3++;
                }
                if (name.equals(t + "unc.tmb")) {
                    unctmb = Uri.fromFile(f).toString();
                    type4++;
                }
            }
            if (type1 == 3) {
                resultIntent.putExtra("dxtdat", dxtdat);
                resultIntent.putExtra("dxttmb", dxttmb);
                resultIntent.putExtra("dxttoc", dxttoc);

            }
            if (type2 == 3) {
                resultIntent.putExtra("etcdat", etcdat);
                resultIntent.putExtra("etctmb", etctmb);
                resultIntent.putExtra("etctoc", etctoc);
            }
            if (type3 == 3) {
                resultIntent.putExtra("pvrdat", pvrdat);
                resultIntent.putExtra("pvrtmb", pvrtmb);
                resultIntent.putExtra("pvrtoc", pvrtoc);
            }
            // Null only when no dxt, etc or pvr file matched. With one or two files of a format,
            // that format is left out but the Intent is still returned.
            if ((type1 == 0) && (type2 == 0) && (type3 == 0)) {
                callback.showToast(context.getString(R.string.noTextureFiles));
                return null;
            } else {
                if (type4 == 1) {
                    resultIntent.putExtra("unctmb", unctmb);
                }
                resultIntent.putExtra("txt", Uri.fromFile(txtfi).toString());
                resultIntent.putExtra("txtname", txtfi.getName());
                // A non-empty gameId is sent only for the googlePlay case; otherwise the value
                // comes from which name list holds the file.
                String game = "SA";
                if (Arrays.asList(SAF).contains(txtfi.getName())) {
                    game = "SA";
                }
                if (Arrays.asList(VCF).contains(txtfi.getName())) {
                    game = "VC";
                }
                if (googlePlay) {
                    resultIntent.putExtra("game", gameId);
                } else {
                    resultIntent.putExtra("game", game);
                }

                resultIntent.putExtra("cacheFolder", Uri.fromFile(txtfile).toString());
                // Stores the Internal folder path even when the file came from externalDir.
                saveLastPath(currentDir.getAbsolutePath());
            }
        }
        if ((storageMode == StorageMode.External && apiLevel == ApiLevel.Lollipop) || (storageMode == StorageMode.AndroidExternal))
        {
            int type1 = 0;
            int type2 = 0;
            int type3 = 0;
            int type4 = 0;
            String dxtdat = "";
            String dxttmb = "";
            String dxttoc = "";
            String etcdat = "";
            String etctmb = "";
            String etctoc = "";
            String pvrdat = "";
            String pvrtmb = "";
            String pvrtoc = "";
            String unctmb = "";

            // The DocumentFile was stored on the entry by FileLoadTask. Its parent folder is
            // searched with the same name rules as the java.io branch.
            final DocumentFile txtfile = item.getDocumentFile();

            // Get file name without extension
            final String t = txtfile.getName().substring(0,
                    txtfile.getName().lastIndexOf(".")) + ".";

            final DocumentFile txtfolder = txtfile.getParentFile();
            final DocumentFile[] files = txtfolder.listFiles();

            for (final DocumentFile f : files) {
                final String name = f.getName();
                if (name.equals(t + "dxt.dat")) {
                    dxtdat = f.getUri().toString();
                    type1++;
                }
                if (name.equals(t + "dxt.tmb")) {
                    dxttmb = f.getUri().toString();
                    type1++;
                }
                if (name.equals(t + "dxt.toc")) {
                    dxttoc = f.getUri().toString();
                    type1++;
                }
                if (name.equals(t + "etc.dat")) {
                    etcdat = f.getUri().toString();
                    type2++;
                }
                if (name.equals(t + "etc.tmb")) {
                    etctmb = f.getUri().toString();
                    type2++;
                }
                if (name.equals(t + "etc.toc")) {
                    etctoc = f.getUri().toString();
                    type2++;
                }
                if (name.equals(t + "pvr.dat")) {
                    pvrdat = f.getUri().toString();
                    type3++;
                }
                if (name.equals(t + "pvr.tmb")) {
                    pvrtmb = f.getUri().toString();
                    type3++;
                }
                if (name.equals(t + "pvr.toc")) {
                    pvrtoc = f.getUri().toString();
                    type3++;
                }
                if (name.equals(t + "unc.tmb")) {
                    unctmb = f.getUri().toString();
                    type4++;
                }
            }
            if (type1 == 3) {
                resultIntent.putExtra("dxtdat", dxtdat);
                resultIntent.putExtra("dxttmb", dxttmb);
                resultIntent.putExtra("dxttoc", dxttoc);

            }
            if (type2 == 3) {
                resultIntent.putExtra("etcdat", etcdat);
                resultIntent.putExtra("etctmb", etctmb);
                resultIntent.putExtra("etctoc", etctoc);
            }
            if (type3 == 3) {
                resultIntent.putExtra("pvrdat", pvrdat);
                resultIntent.putExtra("pvrtmb", pvrtmb);
                resultIntent.putExtra("pvrtoc", pvrtoc);
            }
            if ((type1 == 0) && (type2 == 0) && (type3 == 0)) {
                callback.showToast(context.getString(R.string.noTextureFiles));
                return null;
            } else {
                if (type4 == 1) {
                    resultIntent.putExtra("unctmb", unctmb);
                }
                resultIntent.putExtra("txt", txtfile.getUri().toString());
                resultIntent.putExtra("txtname", txtfile.getName());
                String game = "SA";
                if (Arrays.asList(SAF).contains(txtfile.getName())) {
                    game = "SA";
                }
                if (Arrays.asList(VCF).contains(txtfile.getName())) {
                    game = "VC";
                }
                if (googlePlay) {
                    resultIntent.putExtra("game", gameId);
                } else {
                    resultIntent.putExtra("game", game);
                }

                resultIntent.putExtra("cacheFolder", txtfolder.getUri().toString());
                // Only AndroidExternal saves its tree URI. resolveSavedPath can reopen that tree
                // on API 30 and later while a write grant remains.
                if (storageMode == StorageMode.AndroidExternal) {
                    try {
                        saveLastPath(documentFile.getUri().toString());
                    }
                    catch (final Exception ex)
                    {
                        Logger.logException(ex);
                    }
                }
            }
        }
        return resultIntent;
    }

    /**
     * In single-file mode the first loaded entry decides, and if none is loaded the host shows a
     * message and null is returned. In multi-file mode the loaded entries are numbered in list
     * order, e.g. two give "file0", "name0", "file1" and "name1". If none are loaded, an Intent
     * with no extras is returned.
     */
    public Intent buildResultIntent(final String gameId, final boolean googlePlay)
    {
        if (singleFileMode) {
            for (final TxdEntry2 item : items) {

                if (item.isLoaded()) {
                    final Intent result = buildFileIntent(item, gameId, googlePlay);
                    return result;
                }
            }
            callback.showToast(context.getString(R.string.noFileSelected));
        }
        else {
            final Intent resultIntent = new Intent();
            {
                int i = 0;
                for (final TxdEntry2 item : items) {

                    if (item.isLoaded()) {
                        resultIntent.putExtra("file" + String.valueOf(i), item.getUri().toString());
                        resultIntent.putExtra("name" + String.valueOf(i), item.getName());
                        i++;
                    }
                }

                // Stores currentDir as the last path, whichever storage mode is active.
                saveLastPath(currentDir.getAbsolutePath());
            }

            return resultIntent;
        }

        return null;
    }


    /**
     * Every row uses one layout, so viewType is not used.
     */
    @Override
    public FileBrowserAdapter.ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = inflater.inflate(R.layout.file_item, parent, false);
        return new FileBrowserAdapter.ItemHolder(view);
    }
}
