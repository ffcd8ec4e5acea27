package com.ixlerel.dev28802.app918679;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file over HttpURLConnection.
 */
public class DownloadEngine {

    public interface DownloadListener {
        /** Bytes between two progress reports. */
        int getChunkSize();

        void setTotalBytes(long totalBytes);

        /** Returns true to cancel the download. */
        boolean onProgress(long downloadedBytes);
    }

    /**
     * The body goes to a ".part" file that becomes the target only when complete, so a refused,
     * failed or cancelled download leaves no target file. A response whose content type is one of
     * the unacceptable MIME types is refused with an IOException.
     */
    public static void download(String url, File file, String acceptHeader,
                                Collection<String> unacceptableMimeTypes,
                                DownloadListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        File partFile = new File(file.getPath() + ".part");
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + url);
                }
            }
            listener.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
            boolean cancelled = listener.onProgress(0);
            long downloaded = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                int count;
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    downloaded += count;
                    if (downloaded - reported >= listener.getChunkSize()) {
                        reported = downloaded;
                        cancelled = listener.onProgress(downloaded);
                    }
                }
            }
            if (!cancelled && downloaded != reported) {
                cancelled = listener.onProgress(downloaded);
            }
            if (!cancelled && !partFile.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
        } finally {
            partFile.delete();
            connection.disconnect();
        }
    }
}
