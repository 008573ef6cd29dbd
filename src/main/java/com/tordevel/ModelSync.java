/*
 * Copies a model folder, with everything under it, out of the app's assets into its private files
 * folder. sync rejects a source that lists no children, then passes the source and destination to
 * copy. copy recurses through the listing: each path with no children is streamed as a file, and
 * every other path becomes a directory. The returned path is the parent of the copied folder, not
 * the folder itself.
 */
package com.tordevel;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a speech model's folder from the app's assets to the app's own storage, where the native
 * engine can open it by path.
 */
public final class ModelSync {
    private ModelSync() {
    }

    /**
     * Copies assets assetDir/modelName into the app's files and returns the folder d that holds the
     * copy as d/modelName. For example, "vm_small" and "ello_model" copy ello_model/vm_small to
     * files/ello_model/vm_small and return files/ello_model. Throws IOException when the assets hold
     * no such model.
     */
    public static String sync(Context context, String modelName, String assetDir) throws IOException {
        AssetManager assets = context.getAssets();
        String source = assetDir + "/" + modelName;
        // A single asset file also lists no children, so a name that points at one file is
        // rejected here as well.
        if (assets.list(source).length == 0) {
            throw new IOException("No model named " + modelName + " in the assets' " + assetDir);
        }
        // This folder isn't created here: the first mkdirs in copy creates it together with the
        // model's own folder.
        File destination = new File(context.getFilesDir(), assetDir);
        copy(assets, source, new File(destination, modelName));
        return destination.getAbsolutePath();
    }

    // An asset path that lists no children is a file.
    private static void copy(AssetManager assets, String path, File destination) throws IOException {
        String[] children = assets.list(path);
        if (children.length == 0) {
            // FileOutputStream truncates an existing file, so a second sync overwrites earlier
            // copies. Files since removed from the assets stay on disk.
            try (InputStream in = assets.open(path); OutputStream out = new FileOutputStream(destination)) {
                byte[] buffer = new byte[8192];
                for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                    out.write(buffer, 0, read);
                }
            }
            return;
        }
        // mkdirs returns false for a folder that already exists, so the isDirectory check lets a
        // repeat sync through.
        if (!destination.isDirectory() && !destination.mkdirs()) {
            throw new IOException("Cannot make " + destination);
        }
        for (String child : children) {
            copy(assets, path + "/" + child, new File(destination, child));
        }
    }
}
