/*
 * Runs keyed HTTP downloads on at most maxRunning worker threads; a key sits in at most one of
 * running, waiting and paused, and those maps, workers and connected are guarded by the manager's
 * monitor. Public calls move entries between the maps and then call fill, which starts waiting
 * requests in insertion order while connected and a slot is free. Each started Task joins the
 * key's previous worker, streams into a .tmp file and reports through finish, which decides
 * whether its end still counts. Listener callbacks are made outside the manager's lock.
 */
package com.yunos.tv.as.net.download.c;

import com.yunos.tv.as.lib.ALog;
import com.yunos.tv.as.lib.FileUtil;
import com.yunos.tv.as.lib.StringUtil;
import com.yunos.tv.as.net.exception.DataErrorEnum;
import com.yunos.tv.as.net.http.HttpConstant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 下载管理器: HTTP downloads by key, at most maxRunning at once, the rest waiting in request order.
 * A running file is written to "<candidate>.tmp" (continued with a Range request after a pause) and
 * renamed to the candidate once complete and its checksum matches. Callbacks come from the worker
 * threads, or from the caller's thread for wait / pause / cancel.
 */
public class DownloadManager {
    private static final String TAG = "DownloadManager";

    private final int maxRunning;

    private final IDownloadListener listener;

    /**
     * share of the time a worker may transfer while the speed is limited
     */
    private final float limitFactor;

    /**
     * Read by the worker after every chunk, so a change applies to downloads already running.
     */
    private volatile boolean speedLimit;

    /**
     * False between onNetworkDisconnect and onNetworkConnect; meanwhile start, resume and fill
     * only queue requests.
     */
    private boolean connected = true;

    /**
     * A Task missing from here under its key has been paused, cancelled or replaced, and finish
     * then ignores its end.
     */
    private final LinkedHashMap<Object, Task> running = new LinkedHashMap<Object, Task>();

    private final LinkedHashMap<Object, DownloadRequest> waiting = new LinkedHashMap<Object, DownloadRequest>();

    /**
     * paused or failed requests; the value tells whether the network return continues it
     */
    private final LinkedHashMap<Object, Paused> paused = new LinkedHashMap<Object, Paused>();

    /**
     * the last worker of each key: a new one waits for it before touching the files
     */
    private final HashMap<Object, Task> workers = new HashMap<Object, Task>();

    /**
     * limitFactor is the share of time a limited worker may transfer: at 1 the limit adds no
     * pause, and smaller values lengthen it.
     */
    public DownloadManager(int maxRunning, IDownloadListener listener, float limitFactor) {
        this.maxRunning = maxRunning;
        this.listener = listener;
        this.limitFactor = limitFactor;
    }

    /**
     * Runs the request, or queues it when all slots are busy. A paused key continues.
     */
    public void start(Object key, DownloadRequest r) {
        synchronized (this) {
            // A repeated start of a running or waiting key does nothing and calls no callback.
            if (running.containsKey(key) || waiting.containsKey(key)) {
                return;
            }
            // A paused key is taken out here; the Task then finds its non-empty .tmp file and
            // continues with a Range request.
            paused.remove(key);
            if (connected && running.size() < maxRunning) {
                // The Task starts under the lock, but downloadStart comes later from its thread,
                // after any previous worker of the key has ended.
                run(key, r);
                return;
            }
            waiting.put(key, r);
        }
        listener.downloadWait(key, r);
    }

    public synchronized boolean isDwonloading(Object key) {
        return running.containsKey(key);
    }

    public synchronized boolean isWaiting(Object key) {
        return waiting.containsKey(key);
    }

    /**
     * @return the running and the paused requests
     */
    public synchronized List<DownloadRequest> getDownloadingList() {
        List<DownloadRequest> list = new ArrayList<DownloadRequest>();
        for (Task t : running.values()) {
            list.add(t.request);
        }
        for (Paused p : paused.values()) {
            list.add(p.request);
        }
        return list;
    }

    public synchronized List<DownloadRequest> getDownloadWaitList() {
        return new ArrayList<DownloadRequest>(waiting.values());
    }

    /**
     * @return 0..100, -1 for an unknown key
     */
    public synchronized int getProgress(Object key) {
        DownloadRequest r = find(key);
        return r == null ? -1 : r.getProgress();
    }

    public void pause(Object key) {
        Task t;
        DownloadRequest r;
        synchronized (this) {
            t = running.remove(key);
            // A running key is taken from running, otherwise from waiting; byNetwork false keeps
            // onNetworkConnect from continuing it.
            r = t != null ? t.request : waiting.remove(key);
            if (r == null) {
                return;
            }
            paused.put(key, new Paused(r, false));
        }
        if (t != null) {
            // The halted Task stays in workers, so a later start of the key joins this thread
            // before writing the same .tmp file.
            t.halt();
        }
        listener.downloadPause(key, r);
        // The freed slot goes to the oldest waiting request.
        fill();
    }

    /**
     * Continues every paused request.
     */
    public void continueDownload(boolean b) {
        // Passing false takes paused entries whatever their flag, so downloads that failed with a
        // broken file, a missing file or lack of space are retried too.
        resume(false);
    }

    public void cancel(Object key) {
        Task t;
        DownloadRequest r;
        synchronized (this) {
            t = running.remove(key);
            Paused p = paused.remove(key);
            // The key leaves whichever map holds it; the .tmp file stays, so a later start with
            // the same candidates continues from it.
            r = t != null ? t.request : (p != null ? p.request : waiting.remove(key));
        }
        if (r == null) {
            return;
        }
        if (t != null) {
            t.halt();
        }
        listener.downloadCancel(key, r);
        fill();
    }

    /**
     * Starts the next waiting requests; a finished key has left the running list already.
     */
    public void nextDownload(Object key) {
        fill();
    }

    /**
     * Pauses every running request until onNetworkConnect.
     */
    public void onNetworkDisconnect() {
        List<Task> stopped;
        synchronized (this) {
            // Clearing connected before moving the tasks means no request starts until
            // onNetworkConnect; waiting requests stay waiting.
            connected = false;
            stopped = new ArrayList<Task>(running.values());
            running.clear();
            for (Task t : stopped) {
                // byNetwork true marks these for resume(true).
                paused.put(t.key, new Paused(t.request, true));
            }
        }
        for (Task t : stopped) {
            t.halt();
            listener.downloadPause(t.key, t.request);
        }
    }

    /**
     * Continues the requests that the network loss stopped.
     */
    public void onNetworkConnect() {
        synchronized (this) {
            connected = true;
        }
        // Continues only byNetwork entries: those stopped by onNetworkDisconnect and those that
        // ended with DOWNLOAD_NET_FAILED.
        resume(true);
    }

    public void speedLimit(boolean enable) {
        speedLimit = enable;
    }

    private void resume(boolean networkOnly) {
        List<Object> keys = new ArrayList<Object>();
        List<DownloadRequest> queued = new ArrayList<DownloadRequest>();
        synchronized (this) {
            Iterator<Map.Entry<Object, Paused>> it = paused.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Object, Paused> e = it.next();
                // With networkOnly, entries paused by the user or by other errors stay paused.
                if (networkOnly && !e.getValue().byNetwork) {
                    continue;
                }
                it.remove();
                // Entries are handled in pause order; once the slots are full, the rest are queued
                // and announced with downloadWait after the lock is released.
                if (connected && running.size() < maxRunning) {
                    run(e.getKey(), e.getValue().request);
                } else {
                    waiting.put(e.getKey(), e.getValue().request);
                    keys.add(e.getKey());
                    queued.add(e.getValue().request);
                }
            }
        }
        for (int i = 0; i < keys.size(); i++) {
            listener.downloadWait(keys.get(i), queued.get(i));
        }
        fill();
    }

    private void fill() {
        synchronized (this) {
            Iterator<Map.Entry<Object, DownloadRequest>> it = waiting.entrySet().iterator();
            // Stops as soon as the slots are full or the network is down; requests left over keep
            // their order.
            while (connected && running.size() < maxRunning && it.hasNext()) {
                Map.Entry<Object, DownloadRequest> e = it.next();
                it.remove();
                run(e.getKey(), e.getValue());
            }
        }
    }

    private DownloadRequest find(Object key) {
        Task t = running.get(key);
        if (t != null) {
            return t.request;
        }
        Paused p = paused.get(key);
        return p != null ? p.request : waiting.get(key);
    }

    /**
     * called with the lock held
     */
    private void run(Object key, DownloadRequest r) {
        // The new Task gets the key's previous worker to join, and then replaces it in workers.
        Task t = new Task(key, r, workers.get(key));
        running.put(key, t);
        workers.put(key, t);
        t.start();
    }

    /**
     * The worker ends: drops it from the running list, or tells that it was stopped meanwhile.
     */
    private synchronized boolean finish(Task t, DataErrorEnum error) {
        // Another thread already removed or replaced this Task and sent its own callback, so the
        // worker stays silent.
        if (running.get(t.key) != t) {
            return false;
        }
        running.remove(t.key);
        if (workers.get(t.key) == t) {
            workers.remove(t.key);
        }
        if (error != null) {
            // Only DOWNLOAD_NET_FAILED is marked byNetwork, so onNetworkConnect retries it; other
            // errors wait for start or continueDownload.
            paused.put(t.key, new Paused(t.request, error == DataErrorEnum.DOWNLOAD_NET_FAILED));
        }
        return true;
    }

    private static class Paused {
        final DownloadRequest request;

        final boolean byNetwork;

        Paused(DownloadRequest request, boolean byNetwork) {
            this.request = request;
            this.byNetwork = byNetwork;
        }
    }

    /**
     * One download attempt on its own thread; its lock orders halt against the start and progress
     * callbacks.
     */
    private class Task extends Thread {
        final Object key;

        final DownloadRequest request;

        private final Thread previous;

        private volatile boolean stopped;

        private volatile HttpURLConnection conn;

        Task(Object key, DownloadRequest request, Thread previous) {
            super("download-" + key);
            this.key = key;
            this.request = request;
            this.previous = previous;
            setDaemon(true);
        }

        /**
         * Disconnecting unblocks a worker waiting in connect or read; before the connection is
         * published, the stopped flag alone makes transfer return.
         */
        synchronized void halt() {
            stopped = true;
            HttpURLConnection c = conn;
            if (c != null) {
                c.disconnect();
            }
        }

        @Override
        public void run() {
            try {
                if (previous != null) {
                    // Waits until the key's earlier worker has exited, so two threads never write
                    // the same .tmp file.
                    previous.join();
                }
            } catch (InterruptedException e) {
                return;
            }
            synchronized (this) {
                // Checked under the Task lock, so a halt either prevents downloadStart or comes
                // after it.
                if (stopped) {
                    return;
                }
                listener.downloadStart(key, request);
            }
            DataErrorEnum error;
            try {
                error = transfer();
            } catch (IOException e) {
                ALog.w(TAG, key + " download failed: " + e);
                error = DataErrorEnum.DOWNLOAD_NET_FAILED;
            }
            // Either the stopper already sent pause or cancel, or finish found the Task replaced.
            if (stopped || !finish(this, error)) {
                return;
            }
            if (error == null) {
                listener.downloadFinish(key, request);
            } else {
                listener.downloadError(key, request, error);
            }
            // A slot is free now, so the next waiting request starts.
            fill();
        }

        /**
         * @return null when the file is complete (or the task was stopped), else the error
         */
        private DataErrorEnum transfer() throws IOException {
            // The first candidate with a non-empty .tmp file is the one to continue.
            String[] candidates = request.getLocalUriCandidates();
            File partial = null;
            for (String c : candidates) {
                File f = new File(c + ".tmp");
                if (f.isFile() && f.length() > 0) {
                    partial = f;
                    break;
                }
            }
            long done = partial != null ? partial.length() : 0;
            // openConnection does not contact the server yet; connecting happens at
            // getResponseCode.
            HttpURLConnection c = (HttpURLConnection) new URL(request.getRemoteUri()).openConnection();
            synchronized (this) {
                if (stopped) {
                    return null;
                }
                // Published under the Task lock so a halt arriving now can disconnect it.
                conn = c;
            }
            InputStream in = null;
            OutputStream out = null;
            try {
                c.setConnectTimeout(HttpConstant.TIMEOUT);
                c.setReadTimeout(30000);
                if (done > 0) {
                    // Asks for the bytes after the partial file, e.g. "bytes=4000000-" for a
                    // 4,000,000-byte .tmp file.
                    c.setRequestProperty("Range", "bytes=" + done + "-");
                }
                int code = c.getResponseCode();
                if (code == HttpURLConnection.HTTP_NOT_FOUND || code == HttpURLConnection.HTTP_GONE) {
                    return DataErrorEnum.DOWNLOAD_FILE_NOT_EXISTS;
                }
                // Deleting the partial file makes the next attempt start from byte 0.
                if (code == 416) {
                    // the partial file does not fit the remote one
                    partial.delete();
                    return DataErrorEnum.DOWNLOAD_FILE_BROKEN;
                }
                // Other statuses count as network failures, which onNetworkConnect retries.
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                    return DataErrorEnum.DOWNLOAD_NET_FAILED;
                }
                if (code == HttpURLConnection.HTTP_OK) {
                    // A 200 reply ignored the Range header and sends the whole file, so writing
                    // restarts from zero.
                    done = 0;
                }
                long length = c.getHeaderFieldLong("Content-Length", -1);
                // Example: a 4,000,000-byte partial and Content-Length 6,000,000 give total
                // 10,000,000 and start progress at 40; without the header total is 0, progress
                // stays 0 and the completeness check is skipped.
                long total = length >= 0 ? done + length : 0;
                request.setTotalSize(total);

                File tmp = null;
                for (String cand : candidates) {
                    File f = new File(cand + ".tmp");
                    // When continuing, only the partial file's own location is allowed, even if it
                    // lacks space.
                    if (done > 0 && !f.equals(partial)) {
                        continue;
                    }
                    File dir = f.getParentFile();
                    dir.mkdirs();
                    // Space is compared with the bytes still to come, not the total; an unknown
                    // length accepts any existing folder.
                    if (dir.isDirectory() && (length < 0 || dir.getUsableSpace() > length)) {
                        tmp = f;
                        break;
                    }
                }
                if (tmp == null) {
                    return DataErrorEnum.DOWNLOAD_LACK_OF_SPACE;
                }
                // After a restart from zero in another folder, the stale .tmp is removed so a
                // later attempt does not continue it.
                if (partial != null && !partial.equals(tmp)) {
                    partial.delete();
                }
                try {
                    out = new FileOutputStream(tmp, done > 0);
                } catch (IOException e) {
                    return DataErrorEnum.DOWNLOAD_STORAGE_FAILED;
                }
                in = c.getInputStream();
                byte[] buf = new byte[8192];
                int last = total > 0 ? (int) (done * 100 / total) : 0;
                request.setProgress(last);
                while (true) {
                    long t0 = System.nanoTime();
                    int n = in.read(buf);
                    // A halt ends the loop between chunks, keeping what was written for a later
                    // continuation.
                    if (n < 0 || stopped) {
                        break;
                    }
                    try {
                        out.write(buf, 0, n);
                    } catch (IOException e) {
                        return DataErrorEnum.DOWNLOAD_STORAGE_FAILED;
                    }
                    done += n;
                    int p = total > 0 ? (int) (done * 100 / total) : 0;
                    // Progress is a whole percentage reported only when it changes, so a download
                    // makes about a hundred callbacks at most.
                    if (p != last) {
                        last = p;
                        request.setProgress(p);
                        synchronized (this) {
                            // The stopped check under the Task lock means no progress callback
                            // follows a completed halt.
                            if (!stopped) {
                                listener.downloadProgress(key, request, p);
                            }
                        }
                    }
                    if (speedLimit) {
                        long spent = (System.nanoTime() - t0) / 1000000;
                        try {
                            // The worker sleeps spent × (1 − f) / f ms: with f = 0.25 and 20 ms
                            // spent it sleeps 60, so transfer fills a quarter of the time; chunks
                            // under 1 ms add no sleep.
                            Thread.sleep((long) (spent * (1 - limitFactor) / limitFactor));
                        } catch (InterruptedException e) {
                            return null;
                        }
                    }
                }
                try {
                    // Closed here to catch write-back errors; the second close in finally has no
                    // effect.
                    out.close();
                } catch (IOException e) {
                    return DataErrorEnum.DOWNLOAD_STORAGE_FAILED;
                }
                if (stopped) {
                    return null;
                }
                // A short body with known length keeps the .tmp file and counts as a network
                // failure, so the reconnect continues it.
                if (total > 0 && done < total) {
                    return DataErrorEnum.DOWNLOAD_NET_FAILED;
                }
                String sum = request.getMd5();
                // A 40-character checksum is taken as SHA-1, any other as MD5; an unreadable file
                // gives a null digest, which counts as a mismatch.
                if (!StringUtil.isBlank(sum) && !sum.trim().equalsIgnoreCase(FileUtil.digest(tmp, sum.trim().length() == 40 ? "SHA-1" : "MD5"))) {
                    ALog.w(TAG, key + " checksum mismatch");
                    tmp.delete();
                    return DataErrorEnum.DOWNLOAD_FILE_BROKEN;
                }
                String path = tmp.getPath();
                // Strips ".tmp" to get the final name, and deletes an older file there so the
                // rename can succeed.
                File apk = new File(path.substring(0, path.length() - ".tmp".length()));
                apk.delete();
                if (!tmp.renameTo(apk)) {
                    return DataErrorEnum.DOWNLOAD_STORAGE_FAILED;
                }
                request.setLocalUri(apk.getAbsolutePath());
                request.setProgress(100);
                return null;
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        // closed already
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // closing only
                    }
                }
                // Releases the connection on every path, including the early returns.
                c.disconnect();
            }
        }
    }
}
