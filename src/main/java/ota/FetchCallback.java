/*
 * Saves a fetched body as targetPath/fileName, reporting progress after every chunk and then the
 * finished path to a FenriTiaFetchObserver. A non-2xx reply, a transport failure or a write
 * failure reaches onError instead.
 */
package ota;

import com.mirerio.touchoneframework.ota.FenriTiaFetchObserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class FetchCallback implements Callback {

    private final FenriTiaFetchObserver observer;
    private final String fileName;
    private final String targetPath;

    public FetchCallback(FenriTiaFetchObserver observer, String fileName, String targetPath) {
        this.observer = observer;
        this.fileName = fileName;
        this.targetPath = targetPath;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // The exception's message can be null, and it is passed on to the observer as it is.
        observer.onError(e.getMessage());
    }

    @Override
    public void onResponse(Call call, Response response) {
        // Try-with-resources closes the body on every path, including the early return for an
        // unsuccessful reply.
        try (ResponseBody body = response.body()) {
            if (!response.isSuccessful() || body == null) {
                observer.onError("HTTP " + response.code() + " " + response.message());
                return;
            }
            File file = new File(targetPath, fileName);
            // When the reply gives no length, contentLength is -1, and that -1 is passed as the
            // total to every progress call.
            long total = body.contentLength();
            long done = 0;
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                // Progress is cumulative and comes after each write, so a 20000-byte body ends
                // with a report of (20000, 20000); how many reports come before it depends on how
                // much each read returns.
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    observer.onFetchProgress(done, total);
                }
            }
            // This runs only after both streams have been closed, so the file has been completely
            // written when its path is reported.
            observer.onFetchCompleted(file.getAbsolutePath());
        } catch (IOException e) {
            observer.onError(e.getMessage());
        }
    }
}
