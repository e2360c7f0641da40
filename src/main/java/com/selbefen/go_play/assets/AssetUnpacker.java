package com.selbefen.go_play.assets;

import android.app.Application;

import com.selbefen.go_play.util.AssetUtil;

import java.io.File;
import java.io.IOException;

/**
 * Copies the app's bundled "Theme" assets into a folder on storage, where the editors and the
 * firmware screen read them (e.g. root/Common/log.txt).
 */
public class AssetUnpacker {
    private static final String ASSET_ROOT = "Theme";

    /**
     * Files already in root are kept unless force is set. Throws IOException when the bundled
     * assets cannot be listed.
     */
    public static void prepareAssets(Application app, File root, boolean force) throws IOException {
        copy(app, ASSET_ROOT, root, force);
    }

    private static void copy(Application app, String assetPath, File target, boolean force) throws IOException {
        String[] children = app.getAssets().list(assetPath);
        if (children != null && children.length > 0) {
            // A folder: copy what it holds.
            for (String child : children) {
                copy(app, assetPath + "/" + child, new File(target, child), force);
            }
        } else if (force || !target.exists()) {
            target.getParentFile().mkdirs();
            AssetUtil.copyAssetToFile(app, assetPath, target.getPath());
        }
    }
}
