/*
 * Copies one file of the app's assets into a target file, replacing what the file held. Any
 * failure to open the asset or to write the file is logged and reported as false.
 */
package codec;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class AssetCopier {
    private static final String TAG = "AssetCopier";

    private AssetCopier() {
    }

    public static boolean copy(Context context, String assetPath, File target) {
        try (InputStream in = context.getAssets().open(assetPath);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Cannot copy asset " + assetPath + " to " + target, e);
            return false;
        }
    }
}
