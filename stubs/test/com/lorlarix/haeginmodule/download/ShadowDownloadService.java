package com.lorlarix.haeginmodule.download;

import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager.ShadowQuery;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the device's download service (android.app.DownloadManager) under Robolectric, whose
 * own fake neither fetches nor serves files. enqueue fetches the request's http URL, from this
 * machine only, into the request's destination on a background thread, keeping status, reason (the
 * HTTP code when the server answers with an error), bytes so far and total; query, remove and
 * openDownloadedFile answer from those rows, and ACTION_DOWNLOAD_COMPLETE is broadcast at the end.
 */
@Implements(DownloadManager.class)
public class ShadowDownloadService
{
    static class Row
    {
        ShadowRequest request;
        File file;
        volatile int status = DownloadManager.STATUS_PENDING;
        volatile int reason;
        volatile long done;
        volatile long total = -1;
    }

    private static final Map<Long, Row> rows = new ConcurrentHashMap<Long, Row>();
    private static final AtomicLong lastId = new AtomicLong();

    @Resetter
    public static void reset()
    {
        rows.clear();
    }

    @Implementation
    protected long enqueue(DownloadManager.Request request) throws IOException
    {
        final Row row = new Row();
        row.request = Shadow.extract(request);
        final URL url = new URL(row.request.getUri().toString());
        // Only loopback hosts are fetched. Any other host makes enqueue throw
        // IllegalArgumentException, whereas the platform's service would download it.
        if (!InetAddress.getByName(url.getHost()).isLoopbackAddress()) {
            throw new IllegalArgumentException("only this machine is served: " + url);
        }
        row.file = new File(row.request.getDestination().getPath());
        final long id = lastId.incrementAndGet();
        rows.put(id, row);

        new Thread(new Runnable() {
            @Override
            public void run() {
                fetch(url, row);
                final Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        RuntimeEnvironment.getApplication().sendBroadcast(done);
                    }
                });
            }
        }).start();
        return id;
    }

    private static void fetch(URL url, Row row)
    {
        try {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            int code = conn.getResponseCode();
            if (code >= 400) {
                row.reason = code;
                row.status = DownloadManager.STATUS_FAILED;
                return;
            }
            row.total = conn.getContentLengthLong();
            row.status = DownloadManager.STATUS_RUNNING;
            row.file.getParentFile().mkdirs();
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(row.file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; row.done += n) {
                    out.write(buffer, 0, n);
                }
            }
            row.status = DownloadManager.STATUS_SUCCESSFUL;
        } catch (IOException e) {
            // An I/O error fails the download at once with ERROR_HTTP_DATA_ERROR, with no pause or
            // retry as the platform's service may do.
            row.reason = DownloadManager.ERROR_HTTP_DATA_ERROR;
            row.status = DownloadManager.STATUS_FAILED;
        }
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query)
    {
        MatrixCursor cursor = new MatrixCursor(new String[] { DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_TITLE, DownloadManager.COLUMN_DESCRIPTION,
                DownloadManager.COLUMN_URI, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES });
        // Filters by id only: a status filter set on the query is ignored, whereas the platform
        // applies it. Only these eight columns exist.
        long[] ids = ((ShadowQuery) Shadow.extract(query)).getIds();
        for (Map.Entry<Long, Row> e : rows.entrySet()) {
            Row row = e.getValue();
            if (ids != null && Arrays.stream(ids).noneMatch(id -> id == e.getKey())) {
                continue;
            }
            cursor.addRow(new Object[] { e.getKey(), row.status, row.reason, row.request.getTitle(), row.request.getDescription(),
                    row.request.getUri().toString(), row.done, row.total });
        }
        return cursor;
    }

    @Implementation
    protected int remove(long... ids)
    {
        int removed = 0;
        for (long id : ids) {
            // Drops the row and deletes the file, but a fetch that is still running carries on,
            // whereas the platform stops the download.
            Row row = rows.remove(id);
            if (row != null) {
                row.file.delete();
                removed++;
            }
        }
        return removed;
    }

    @Implementation
    protected ParcelFileDescriptor openDownloadedFile(long id) throws FileNotFoundException
    {
        Row row = rows.get(id);
        if (row == null || row.status != DownloadManager.STATUS_SUCCESSFUL) {
            throw new FileNotFoundException("no downloaded file for id " + id);
        }
        return ParcelFileDescriptor.open(row.file, ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
