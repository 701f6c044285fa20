/*
 * Runs an Android service that keeps an audio cache store in memory and downloads, saves and loads
 * it through other services. Each store call is forwarded to `cache`. Downloads, saves and loads
 * are handed to the FileDownloader, AudioCacheSaver and AudioCacheLoader services through intents.
 * Three receivers registered in onCreate take their results back, update `cache` and send
 * AudioCache broadcasts. To switch cache files, selectCache saves the current file and records the
 * new one in pendingFile, and the saver receiver loads it once the save ends. onDestroy
 * unregisters the receivers, saves, and sets `cache` to null, so later store calls return
 * defaults.
 */
package com.obrator.supercarsoundboardfree;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {
    /**
     * Set through setListener and called after broadcastStatus by the status listener that
     * onCreate and the loader receiver attach to each cache they install.
     */
    private CacheListener listener;
    /**
     * Name of the file the current cache came from. It stays empty until a LOADED broadcast is
     * accepted, and selectCache reads empty as "nothing loaded yet, load directly". onDestroy
     * saves to it, and saveCache skips an empty name.
     */
    private String cacheFile = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * File of the save in progress, or "" when none. saveCache will not start a second save to the
     * same name, and the saver receiver ignores results for any other name.
     */
    private String savingFile;
    private boolean saving;
    /**
     * File of the load in progress, or "". It plays the same guard role for loadCache and the
     * loader receiver as savingFile does for saving.
     */
    private String loadingFile;
    private boolean loading;
    /**
     * Cache file to load once the running save ends. It is set by selectCache, and the saver
     * receiver consumes it after SAVED, CANCELLED or ERROR.
     */
    private String pendingFile = "";
    /**
     * Starts as an empty map, is replaced by the map parcelled back in a LOADED broadcast, and is
     * set to null in onDestroy. This is why the forwarding methods check it for null.
     */
    private AudioCacheStore cache = new AudioCacheMap();
    private final Handler handler = new Handler();

    /**
     * Sends the whole map to AudioCacheSaver and marks the file as being saved. The cast requires
     * `cache` to be an AudioCacheMap. Null or empty names and a null cache are skipped, as is a
     * repeat request for the file already in savingFile. For example, calling saveCache("a.dat")
     * twice before SAVED arrives starts one save only.
     */
    private void saveCache(String cacheFile) {
        if (cacheFile != null && cacheFile.length() > 0 && cache != null && !cacheFile.equals(savingFile)) {
            Intent serviceIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            serviceIntent.putExtra("com.obrator.supercarsoundboardfree.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            serviceIntent.putExtra("com.obrator.supercarsoundboardfree.extra.FILENAME", cacheFile);
            saving = true;
            savingFile = cacheFile;
            startService(serviceIntent);
        }
    }

    /**
     * The store methods below forward to `cache`. When `cache` is null after onDestroy, they
     * return a neutral value (an empty item, "", false or NONE) or do nothing.
     */
    @Override
    public final CacheItem getCacheItem(String fromUri) {
      return cache != null ? cache.getCacheItem(fromUri) : CacheItem.empty();
    }
    @Override
    public final String getCachePath() {
      return cache != null ? cache.getCachePath() : "";
    }
    @Override
    public final void setListener(CacheListener listener) { this.listener = listener; }
    @Override
    public final void setItemProgress(String fromUri, int progress) {
        if (cache != null) {
            cache.setItemProgress(fromUri, progress);
        }
    }
    @Override
    public final void setStatusWithProgress(String fromUri, int progress, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatusWithProgress(fromUri, progress, status);
        }
    }
    @Override
    public final void setStatus(String fromUri, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }
    @Override
    public final void setFilePath(String fromUri, String filePath) {
        if (cache != null) {
            cache.setFilePath(fromUri, filePath);
        }
    }
    @Override
    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(fromUri, downloaded);
        }
    }

    /**
     * Returns true if download initiated successfully.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay) {
        // Returns false for a null cache or an empty uri. It also returns false when a download is
        // needed but storage is unavailable.
        if (cache != null && uri != null && uri.length() > 0) {
            // A cached item whose file is still on disk needs no download: it is marked READY and
            // announced as ALREADY_IN_CACHE. If the file is gone, control falls through and the
            // item is downloaded again.
            if (!overwrite && cache.isCached(uri)) {
                String filePath = cache.getFilePath(uri);
                File file = new File(filePath);
                // Check file exists
                if (file.exists()) {
                    cache.setStatus(uri, CacheItem.CacheState.READY);
                    final Intent intent = new Intent();
                    intent.setAction("com.obrator.supercarsoundboardfree.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.obrator.supercarsoundboardfree.extra.FROM_URI", uri);
                    intent.putExtra("com.obrator.supercarsoundboardfree.extra.TO_PATH", filePath);
                    intent.putExtra("com.obrator.supercarsoundboardfree.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);
                    return true;
                }
            }
            // When storage is available the item is marked QUEUED first. The directory is created,
            // a new path is generated and stored, and the stored path is read back for the TO_PATH
            // extra.
            if (CacheSettings.isAvailable()) {
                cache.setStatus(uri, CacheItem.CacheState.QUEUED);
                final File dir = new File(cache.getCachePath());
                dir.mkdirs();
                String path = cache.generateFilePath(uri);
                cache.setFilePath(uri, path);
                final Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                downloadIntent.putExtra("com.obrator.supercarsoundboardfree.extra.FROM_URI", uri);
                downloadIntent.putExtra("com.obrator.supercarsoundboardfree.extra.TO_PATH", cache.getFilePath(uri));
                downloadIntent.putExtra("com.obrator.supercarsoundboardfree.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.obrator.supercarsoundboardfree.extra.AUTOPLAY", autoplay);
                // The downloader always gets OVERWRITE false. The overwrite argument only decides
                // above whether the cache check is skipped.
                downloadIntent.putExtra("com.obrator.supercarsoundboardfree.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.obrator.supercarsoundboardfree.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(downloadIntent);
                return true;
            }
        }
        return false;
    }

    /**
     * ERROR broadcast with an empty FILE extra and no ERROR_MESSAGE. It is used when the failure
     * has no uri or message to report.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.obrator.supercarsoundboardfree.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obrator.supercarsoundboardfree.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * The status travels as its enum name, so receivers must rebuild it with CacheState.valueOf.
     * It is called from the status listener attached to each cache.
     */
    final void broadcastStatus(String fromUri, CacheItem.CacheState status) {
        final Intent intent = new Intent();
        intent.setAction("com.obrator.supercarsoundboardfree.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obrator.supercarsoundboardfree.extra.STATUS", status.name());
        intent.putExtra("com.obrator.supercarsoundboardfree.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    @Override
    public final boolean hasItem(String fromUri) {
        return cache != null ? cache.hasItem(fromUri) : false;
    }
    @Override
    public final boolean isCached(String fromUri) {
        return cache != null ? cache.isCached(fromUri) : false;
    }
    @Override
    public final CacheItem.CacheState getStatus(String fromUri) {
        return cache != null ? cache.getStatus(fromUri) : CacheItem.CacheState.NONE;
    }
    @Override
    public final String getFilePath(String fromUri) {
        return cache != null ? cache.getFilePath(fromUri) : "";
    }
    @Override
    public final String getItemName(String fromUri) {
        return cache != null ? cache.getItemName(fromUri) : "";
    }
    @Override
    public final String generateFilePath(String fromUri) {
        return cache != null ? cache.generateFilePath(fromUri) : "";
    }

    /**
     * Asks AudioCacheLoader to read the file. cacheFile and `cache` change only when the matching
     * LOADED broadcast arrives. A repeat request for the file already in loadingFile is ignored.
     */
    final void loadCache(String cacheFile) {
        if (cacheFile != null && cacheFile.length() > 0 && cache != null && !cacheFile.equals(loadingFile)) {
            Intent serviceIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            serviceIntent.putExtra("com.obrator.supercarsoundboardfree.extra.FILENAME", cacheFile);
            loading = true;
            loadingFile = cacheFile;
            startService(serviceIntent);
            // A load started for the pending file fulfils it, so clearing pendingFile here stops
            // the saver receiver from loading it a second time.
            if (cacheFile.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * The cacheFile argument must not be null, because length() is called on it directly. If
     * nothing is loaded, the file is loaded at once. Otherwise the current file is saved first:
     * with "a.dat" current, selecting "b.dat" sets pendingFile to "b.dat" and saves "a.dat", and
     * the saver receiver then loads "b.dat". Selecting "a.dat" again only clears any pending
     * switch.
     */
    public final void selectCache(String cacheFile) {
        if (cacheFile.length() > 0) {
            if (this.cacheFile == null || this.cacheFile.length() == 0) {
                loadCache(cacheFile);
            } else {
                if (!cacheFile.equals(this.cacheFile)) {
                    pendingFile = cacheFile;
                    saveCache(this.cacheFile);
                } else {
                    pendingFile = "";
                }
            }
        }
    }

    /**
     * Only a DOWNLOADING item gets a CANCEL intent sent to FileDownloader. A QUEUED item and every
     * other state are left as they are. The status change to CANCELLED comes back later through
     * the downloader's CANCELLED broadcast.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = cache.getStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED) {

            } else if (status == CacheItem.CacheState.DOWNLOADING) {
                final Intent downloadIntent = new Intent("com.obrator.supercarsoundboardfree.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                downloadIntent.putExtra("com.obrator.supercarsoundboardfree.extra.FROM_URI", fromUri);
                startService(downloadIntent);
            }
        }
    }

    /**
     * Deletes the cached file of fromUri. Returns true if the item is cached and
     * storage is available.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        // Returns true when storage is available and the item is cached. This holds whether the
        // file is deleted in the background, is already missing, or the stored path is empty and
        // nothing is done. The result of the background delete is reported only by broadcast.
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // Check storage availability
            if (CacheSettings.isAvailable() && cache.isCached(fromUri)) {
                final String filePath = cache.getFilePath(fromUri);
                if (filePath != null && filePath.length() > 0) {
                    File file = new File(filePath);
                    if (file.exists()) {
                        // DeleteFileTask runs the delete away from this call, and onDeleteFinished
                        // reports its outcome later, possibly after the service is destroyed.
                        DeleteFileTask deleteTask = new DeleteFileTask(new DeleteFileTask.DeleteFileCallback() {
                            @Override
                            public final void onDeleteFinished(boolean success) {
                                if (success) {
                                    // The service's own setters: cache is null once the service is
                                    // destroyed.
                                    setDownloaded(fromUri, false);
                                    setStatus(fromUri, CacheItem.CacheState.READY);
                                    final Intent intent = new Intent();
                                    intent.setAction("com.obrator.supercarsoundboardfree.AudioCache.broadcast.DELETED");
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.putExtra("com.obrator.supercarsoundboardfree.extra.FROM_URI", fromUri);
                                    intent.putExtra("com.obrator.supercarsoundboardfree.extra.TO_PATH", filePath);
                                    AudioCacheService.this.sendBroadcast(intent);
                                } else {
                                    // On failure the status is left unchanged, and an ERROR
                                    // broadcast carries a message naming the path, with the uri in
                                    // FILE.
                                    String errorMessage = getString(R.string.unable_to_delete_file, filePath);
                                    final Intent intent = new Intent();
                                    intent.setAction("com.obrator.supercarsoundboardfree.AudioCache.broadcast.ERROR");
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.putExtra("com.obrator.supercarsoundboardfree.extra.ERROR_MESSAGE", errorMessage);
                                    intent.putExtra("com.obrator.supercarsoundboardfree.extra.FILE", fromUri);
                                    AudioCacheService.this.sendBroadcast(intent);
                                }
                            }
                        });
                        deleteTask.execute(filePath);
                    } else {
                        // If file doesn't exist anyway, then to effect deletion, simply change status
                        cache.setDownloaded(fromUri, false);
                        cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    }
                }
                // Reached whether or not a file existed.
                return true;
            }
        }
        return false;
    }

    /**
     * Used by the loader and saver receivers. The FILENAME extra carries the cache file name, not
     * an audio uri.
     */
    final void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.obrator.supercarsoundboardfree.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obrator.supercarsoundboardfree.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Each bind gets a ServiceBinder wrapping this service, through which clients call the public
     * methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes Android call onRebind, not onBind, when clients bind again after all
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        // A null or shared EMPTY_CACHE store is replaced by a fresh map, so later setters never
        // change the shared empty instance.
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
            cache = new AudioCacheMap();
        }
        // Every status change in the store is broadcast as STATUS_CHANGE and then passed to the
        // bound client's listener, if any.
        cache.setListener(new CacheListener() {
            @Override
            public final void onStatusChanged(String uri, CacheItem.CacheState status) {
                broadcastStatus(uri, status);
                if (listener != null) listener.onStatusChanged(uri, status);
            }
        });
        // Each receiver is created and registered only when its field is null, so a second
        // onCreate on the same instance does not register it twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obrator.supercarsoundboardfree.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.obrator.supercarsoundboardfree.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.obrator.supercarsoundboardfree.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.obrator.supercarsoundboardfree.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obrator.supercarsoundboardfree.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.obrator.supercarsoundboardfree.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.obrator.supercarsoundboardfree.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerReceiver(saverReceiver, filter);
                // A new saver receiver starts with no save outstanding. A stale savingFile would
                // otherwise block saveCache and filter out the next SAVED.
                saving = false;
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obrator.supercarsoundboardfree.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.obrator.supercarsoundboardfree.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.obrator.supercarsoundboardfree.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerReceiver(loaderReceiver, filter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * The receivers are unregistered before `cache` is nulled, so no receiver callback can reach
     * the unchecked `cache` uses in the receivers.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // This last save is still started, but its result is not heard here because the saver
        // receiver is already gone. Clearing savingFile above keeps saveCache's duplicate guard
        // from skipping it.
        saveCache(cacheFile);
        if (cache != null) cache.setListener(null);
        // Store methods called after this return defaults. This includes the delete callback,
        // which uses the null-checked setters.
        cache = null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action, because action.equals would throw on null.
        final String action = intent.getAction();
        if (action.equals("com.obrator.supercarsoundboardfree.AudioCache.action.START")) {
            // No work for this action

        } else if (action.equals("com.obrator.supercarsoundboardfree.AudioCache.action.SAVE_CACHE")) {
            String cacheFile = intent.getStringExtra("com.obrator.supercarsoundboardfree.extra.FILENAME");
            if (cacheFile == null || cacheFile.length() == 0) {
                // SAVE_CACHE and LOAD_CACHE without a FILENAME extra both fall back to the same
                // default file name.
                cacheFile = "com.obrator.supercarsoundboardfree_cache.dat";
            }
            saveCache(cacheFile);
        } else if (action.equals("com.obrator.supercarsoundboardfree.AudioCache.action.LOAD_CACHE")) {
            String cacheFile = intent.getStringExtra("com.obrator.supercarsoundboardfree.extra.FILENAME");
            if (cacheFile == null || cacheFile.length() == 0) {
                cacheFile = "com.obrator.supercarsoundboardfree_cache.dat";
            }
            loadCache(cacheFile);
        } else if (action.equals("com.obrator.supercarsoundboardfree.AudioCache.action.SET_ITEM")) {
            // No work for this action

        } else if (action.equals("com.obrator.supercarsoundboardfree.AudioCache.action.DOWNLOAD")) {
            // DOWNLOAD and DELETE take their uri from FROM_URI, and a missing extra is rejected by
            // the length checks inside download and deleteCachedFile.
            download(
                intent.getStringExtra("com.obrator.supercarsoundboardfree.extra.FROM_URI"),
                intent.getBooleanExtra("com.obrator.supercarsoundboardfree.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.obrator.supercarsoundboardfree.extra.AUTOPLAY", false));
        } else if (action.equals("com.obrator.supercarsoundboardfree.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.obrator.supercarsoundboardfree.extra.FROM_URI"));
        }
        // START_NOT_STICKY: if the process is killed, Android does not recreate the service until
        // another start or bind.
        return START_NOT_STICKY;
    }


    /**
     * Receives the FileDownloader broadcasts (downloading, downloaded, cancelled,
     * error), updates the status of the matching cache item and re-broadcasts
     * the result as an AudioCache broadcast.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            final String action = receivedIntent.getAction();
            // This test is separate from the else-if chain below, but the actions differ, so each
            // broadcast matches only one branch.
            if ("com.obrator.supercarsoundboardfree.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
              final String uri = receivedIntent.getStringExtra("com.obrator.supercarsoundboardfree.extra.FROM_URI");
              if (uri != null && uri.length() > 0) {
                // `cache` is used without a null check because this receiver is unregistered in
                // onDestroy before `cache` is nulled. Broadcasts for uris unknown to the current
                // cache, for example after a switch of cache file, are ignored.
                if (cache.hasItem(uri)) {
                  String filePath = receivedIntent.getStringExtra("com.obrator.supercarsoundboardfree.extra.TO_PATH");
                  cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                  final Intent intent = new Intent();
                  intent.setAction("com.obrator.supercarsoundboardfree.AudioCache.broadcast.DOWNLOADING");
                  intent.addCategory(Intent.CATEGORY_DEFAULT);
                  intent.putExtra("com.obrator.supercarsoundboardfree.extra.FROM_URI", uri);
                  intent.putExtra("com.obrator.supercarsoundboardfree.extra.TO_PATH", filePath);
                  sendBroadcast(intent);
                }
              }
            }

            if ("com.obrator.supercarsoundboardfree.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = receivedIntent.getStringExtra("com.obrator.supercarsoundboardfree.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                  if (cache.hasItem(uri)) {
                    String filePath = receivedIntent.getStringExtra("com.obrator.supercarsoundboardfree.extra.TO_PATH");
                    // The downloaded flag is set before the DOWNLOADED status, so the item is
                    // marked downloaded by the time its status changes.
                    cache.setDownloaded(uri, true);
                    cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                    // The autoplay flag that download put into the downloader intent comes back in
                    // this broadcast and is passed on, so the receiver of DOWNLOADED can decide
                    // whether to play.
                    boolean autoplay = receivedIntent.getBooleanExtra("com.obrator.supercarsoundboardfree.extra.AUTOPLAY", false);
                    final Intent intent = new Intent();
                    intent.setAction("com.obrator.supercarsoundboardfree.AudioCache.broadcast.DOWNLOADED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.obrator.supercarsoundboardfree.extra.FROM_URI", uri);
                    intent.putExtra("com.obrator.supercarsoundboardfree.extra.TO_PATH", filePath);
                    intent.putExtra("com.obrator.supercarsoundboardfree.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);
                  }
                }
            } else if ("com.obrator.supercarsoundboardfree.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = receivedIntent.getStringExtra("com.obrator.supercarsoundboardfree.extra.FROM_URI");
              if (uri != null && uri.length() > 0) {
                if (cache.hasItem(uri)) {
                  // A cancelled download only changes the item's status. No AudioCache broadcast
                  // of its own is sent from this branch.
                  cache.setStatus(uri, CacheItem.CacheState.CANCELLED);
                }
              }
            } else if ("com.obrator.supercarsoundboardfree.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = receivedIntent.getStringExtra("com.obrator.supercarsoundboardfree.extra.FROM_URI");
              if (uri != null && uri.length() > 0) {
                if (cache.hasItem(uri)) {
                  // The status becomes ERROR whether or not a message came with the broadcast. A
                  // non-empty message is sent on in the ERROR_MESSAGE extra, as the delete path
                  // does; otherwise broadcastError sends the plain ERROR.
                  cache.setStatus(uri, CacheItem.CacheState.ERROR);
                  String errorMessage = receivedIntent.getStringExtra("com.obrator.supercarsoundboardfree.extra.ERROR_MESSAGE");
                  if (errorMessage != null && errorMessage.length() > 0) {
                    final Intent intent = new Intent();
                    intent.setAction("com.obrator.supercarsoundboardfree.AudioCache.broadcast.ERROR");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.obrator.supercarsoundboardfree.extra.ERROR_MESSAGE", errorMessage);
                    intent.putExtra("com.obrator.supercarsoundboardfree.extra.FILE", uri);
                    sendBroadcast(intent);
                  } else {
                    broadcastError();
                  }
                }
              }
            }
        }
    }

    /**
     * When AudioCacheLoader finishes loading cache data from a file, it sends back
     * a LOADED broadcast intent.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            final String action = receivedIntent.getAction();
            if ("com.obrator.supercarsoundboardfree.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheFile = receivedIntent.getStringExtra("com.obrator.supercarsoundboardfree.extra.FILENAME");
                // Only the result for the load in progress is accepted, so broadcasts for any
                // other file name are dropped.
                if (cacheFile != null && cacheFile.equals(loadingFile)) {
                    AudioCacheService.this.cacheFile = cacheFile;
                    // The loaded map replaces the whole cache, and the old map, with its items and
                    // listener, is no longer used by this service.
                    AudioCacheService.this.cache = (AudioCacheMap) receivedIntent.getParcelableExtra("com.obrator.supercarsoundboardfree.extra.AUDIO_CACHE");
                    // Loading the pending file fulfils the switch requested by selectCache.
                    if (cacheFile.equals(AudioCacheService.this.pendingFile)) {
                        AudioCacheService.this.pendingFile = "";
                    }
                    // The parcelled map arrives without a listener, so the status bridge is
                    // attached again, as in onCreate.
                    AudioCacheService.this.cache.setListener(new CacheListener() {
                        @Override
                        public final void onStatusChanged(String uri, CacheItem.CacheState status) {
                            broadcastStatus(uri, status);
                            if (listener != null) listener.onStatusChanged(uri, status);
                        }
                    });
                    final Intent intent = new Intent();
                    intent.setAction("com.obrator.supercarsoundboardfree.AudioCache.broadcast.LOADED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.obrator.supercarsoundboardfree.extra.FILENAME", cacheFile);
                    AudioCacheService.this.sendBroadcast(intent);
                    // loadingFile is cleared after the broadcast so that a later loadCache of the
                    // same file is allowed.
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.obrator.supercarsoundboardfree.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheFile = receivedIntent.getStringExtra("com.obrator.supercarsoundboardfree.extra.FILENAME");
                if (cacheFile != null && cacheFile.equals(loadingFile)) {
                    // A cancelled load leaves both cacheFile and `cache` as they were.
                    AudioCacheService.this.broadcastCancelled(cacheFile);
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.obrator.supercarsoundboardfree.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheFile = receivedIntent.getStringExtra("com.obrator.supercarsoundboardfree.extra.FILENAME");
                if (cacheFile != null && cacheFile.equals(loadingFile)) {
                    // The loader's error is reported through broadcastError, so no file name or
                    // message reaches listeners.
                    AudioCacheService.this.broadcastError();
                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * When AudioCacheSaver finishes saving cache data to disk, it sends back
     * a SAVED broadcast intent.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            final String action = receivedIntent.getAction();
            if ("com.obrator.supercarsoundboardfree.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = receivedIntent.getStringExtra("com.obrator.supercarsoundboardfree.extra.FILENAME");
                // Results for any file other than savingFile are ignored, including the final save
                // started by a destroyed instance.
                if (filename != null && filename.equals(savingFile)) {
                    final Intent intent = new Intent();
                    intent.setAction("com.obrator.supercarsoundboardfree.AudioCache.broadcast.SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.obrator.supercarsoundboardfree.extra.FILENAME", filename);
                    AudioCacheService.this.sendBroadcast(intent);
                    saving = false;
                    savingFile = "";
                    // After SAVED, CANCELLED or ERROR alike, the pending switch goes ahead. The
                    // old file may therefore be unsaved when the new one is loaded.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        // pendingFile is also cleared here when loadCache skipped the request, for
                        // example because that file was already loading.
                        pendingFile = "";
                    }
                }
            } else if ("com.obrator.supercarsoundboardfree.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = receivedIntent.getStringExtra("com.obrator.supercarsoundboardfree.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.obrator.supercarsoundboardfree.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = receivedIntent.getStringExtra("com.obrator.supercarsoundboardfree.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // The saver's error is reported through broadcastError, so no file name
                    // reaches listeners, but the pending load still starts below.
                    broadcastError();
                    saving = false;
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }


}
