/*
 * Keeps two local download caches, one for files and one for thumbnails, each tracked by its own
 * repository with a name, length, date and fileId per entry. downloadFile and downloadThumbnail
 * return the cached entry when the fileId is known. Otherwise they post a trim job, fetch the
 * content through FileRestService, record an entry under a fresh UUID name and stream the bytes
 * into it, undoing the entry and the file if the copy fails. Trimming and clearing run as posted
 * Runnables, so they happen after the call that asked for them. The other methods copy streams to
 * content URIs or wrap REST link lookups.
 */
package com.pelsatix.messenger.service;

import android.content.Context;
import android.net.Uri;

import com.pelsatix.messenger.dao.FileRelation;
import com.pelsatix.messenger.dao.Reminder;
import com.pelsatix.messenger.repository.FileRelationCache;
import com.pelsatix.messenger.repository.FileRelationThumbnailCache;
import com.pelsatix.messenger.rest.service.FileRestService;
import com.pelsatix.messenger.util.ArgumentValidator;
import com.pelsatix.messenger.util.SimpleNameUtil;
import com.pelsatix.messenger.util.TaggedLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.UUID;

import org.greenrobot.greendao.query.LazyList;

/**
 * ファイルキャッシュサービス
 *
 */
public final class FileCacheService extends ServiceBase {

    /**
     * Limit compared with each repository's getTotalSize: 1024 * 1024 * 100 = 104,857,600.
     */
    private static final int MAX_CACHE_SIZE = 1024 * 1024 * 100;

    /**
     * 8 * 1024 = 8,192-byte chunk shared by every stream copy in this class.
     */
    private static final int BUFFER_SIZE = 8 * 1024;

    private static final TaggedLogger logger = TaggedLogger.forClass(FileCacheService.class);

    /**
     * ファイルキャッシュをトリムします。
     */
    private void trimFileCache() {

        // Runs later on the locator; the download that asked for the trim does not wait for it.
        getServiceLocator().post(new Runnable() {
            @Override
            public void run() {

                // Nothing is removed while the total is at or under the limit.
                int total = getFileEntryDao().getTotalSize();
                if (total <= MAX_CACHE_SIZE) {
                    return;
                }

                // 削除するサイズを計算
                int removeSize = total - MAX_CACHE_SIZE;

                logger.info("File cache is full");

                // Deletes entries in listAllLazy order, file first and then row, summing their
                // counts until the sum covers the excess. E.g. a total of 110,000,000 gives an
                // excess of 110,000,000 - 104,857,600 = 5,142,400, so entries go until their
                // counts add up to at least that. Which entries go first depends on the
                // repository's listing order.
                LazyList<FileRelation> files = getFileEntryDao().listAllLazy();
                try {
                    if (0 < files.size()) {
                        int tmp = 0;
                        for (int i = 0; i < files.size(); i++) {
                            FileRelation entry = files.get(i);
                            getServiceLocator().deleteFile(entry.getTitle());
                            getFileEntryDao().deleteById(entry.getId());
                            tmp += entry.getCount();
                            if (removeSize <= tmp) {
                                break;
                            }
                        }
                    }
                } finally {
                    // The lazy list holds an open cursor, so it is closed even if a delete throws.
                    files.close();
                }
            }
        });
    }

    /**
     * サムネイルキャッシュをトリムします。
     */
    private void trimThumbnailCache() {

        // Same trim as trimFileCache, run against the thumbnail repository and its entries.
        getServiceLocator().post(new Runnable() {
            @Override
            public void run() {

                int total = getThumbnailEntryDao().getTotalSize();
                if (total <= MAX_CACHE_SIZE) {
                    return;
                }

                // 削除するサイズを計算
                int removeSize = total - MAX_CACHE_SIZE;

                logger.info("File cache is full");

                LazyList<Reminder> files = getThumbnailEntryDao().listAllLazy();
                try {
                    if (0 < files.size()) {
                        int tmp = 0;
                        for (int i = 0; i < files.size(); i++) {
                            Reminder entry = files.get(i);
                            getServiceLocator().deleteFile(entry.getTitle());
                            getThumbnailEntryDao().deleteById(entry.getId());
                            tmp += entry.getCount();
                            if (removeSize <= tmp) {
                                break;
                            }
                        }
                    }
                } finally {
                    files.close();
                }
            }
        });
    }

    private FileRelationCache getFileEntryDao() {

        return getManager(FileRelationCache.class);
    }

    private FileRelationThumbnailCache getThumbnailEntryDao() {

        return getManager(FileRelationThumbnailCache.class);
    }

    private FileRestService getFileRestService() {

        return getRestService(FileRestService.class);
    }

    /**
     * On a cache hit the stored entry is returned with no REST call. On a miss, the entry row is
     * saved before any byte is written so that an IOException during the copy can delete it again.
     * The stored name is a random UUID, a dot and whatever getLastSegment returns for the caller's
     * filename.
     */
    public FileRelation downloadFile(String fileId, String filename) {
        ArgumentValidator.checkNotNull(fileId, "fileId");
        ArgumentValidator.checkNotNull(filename, "filename");

        FileRelation cachedEntry = getFileEntryDao().findByFileId(fileId);
        if (cachedEntry != null) {

            return cachedEntry;
        }

        // キャッシュをトリムします。
        trimFileCache();

        // ダウンロードリンク取得
        FileRestService.FileContent downloadFile = getFileRestService().resolveUri(fileId);

        String uuid = UUID.randomUUID().toString();
        String extension = SimpleNameUtil.getLastSegment(filename);
        String newName = uuid + "." + extension;

        // 新しいuuidのファイル保存
        int length = downloadFile.getLength();
        Date now = new Date();

        // The recorded length is the server-reported one, not the number of bytes copied, and
        // trimming sums these values.
        cachedEntry = getFileEntryDao().saveOrUpdate(newName, length, now, fileId,
                filename);

        InputStream in = null;
        OutputStream out = null;

        try {
            in = new BufferedInputStream(downloadFile.getStream());
            out = new BufferedOutputStream(getServiceLocator().openOutputStream(newName));

            int read;
            byte[] buffer = new byte[BUFFER_SIZE];

            // Copies chunk by chunk; only the first read bytes of each buffer are written.
            while (-1 != (read = in.read(buffer))) {
                out.write(buffer, 0, read);
            }

            out.flush();
            return cachedEntry;
        } catch (IOException e) {
            // The row and the partial file are removed before rethrowing as FileDownloadException,
            // so a failed copy leaves no cache hit for this fileId.
            getFileEntryDao().deleteById(cachedEntry.getId());
            getServiceLocator().deleteFile(newName);
            throw new FileDownloadException(e);
        } finally {
            // Close failures are only logged, so they cannot replace the returned entry or the
            // exception already being thrown.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    logger.warn("Ingored an exception", e);
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    logger.warn("Ingored an exception", e);
                }
            }
        }
    }

    /**
     * Returns the REST content descriptor with no caching; saveDownloadedFile takes this same
     * type.
     */
    public FileRestService.FileContent getDownloadInfo(String fileId) {

        // ダウンロードリンク取得
        return getFileRestService().resolveUri(fileId);
    }

    /**
     * Wraps the URL of the movie download link in a ValueHolder2; nothing is cached.
     */
    public ValueHolder2 getFileUrl(String fileId) {
        ArgumentValidator.checkNotNull(fileId, "fileId");

        FileRestService.MovieDownloadLink responseVal = getFileRestService().getMovieDownloadLink(fileId);

        return new ValueHolder2(responseVal.getUrl());
    }

    /**
     * Thumbnail counterpart of downloadFile, using getThumbnail, the thumbnail repository and
     * trimThumbnailCache, with the same order: entry first, undone on failure.
     */
    public Reminder downloadThumbnail(String fileId, String filename) {
        ArgumentValidator.checkNotNull(fileId, "fileId");
        ArgumentValidator.checkNotNull(filename, "filename");

        Reminder cachedEntry = getThumbnailEntryDao().findByFileId(fileId);
        if (cachedEntry != null) {

            return cachedEntry;
        }

        // キャッシュをトリムします。
        trimThumbnailCache();

        // ダウンロードリンク取得
        FileRestService.FileContent downloadFile = getFileRestService().getThumbnail(fileId);

        String uuid = UUID.randomUUID().toString();
        String extension = SimpleNameUtil.getLastSegment(filename);
        String newName = uuid + "." + extension;

        // 新しいuuidのファイル保存
        int length = downloadFile.getLength();
        Date now = new Date();

        cachedEntry = getThumbnailEntryDao().saveOrUpdate(newName, length, now,
                fileId,
                filename);

        InputStream in = null;
        OutputStream out = null;

        try {
            in = new BufferedInputStream(downloadFile.getStream());
            out = new BufferedOutputStream(getServiceLocator().openOutputStream(newName));

            int read;
            byte[] buffer = new byte[BUFFER_SIZE];

            while (-1 != (read = in.read(buffer))) {
                out.write(buffer, 0, read);
            }

            out.flush();
            return cachedEntry;
        } catch (IOException e) {
            getThumbnailEntryDao().deleteById(cachedEntry.getId());
            getServiceLocator().deleteFile(newName);
            throw new FileDownloadException(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    logger.warn("Ingored an exception", e);
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    logger.warn("Ingored an exception", e);
                }
            }
        }
    }

    /**
     * Streams the given content to a content-resolver URI. No cache entry is involved, so an
     * IOException only becomes FileDownloadException, with nothing to undo.
     */
    public void saveDownloadedFile(Context context, FileRestService.FileContent downloadFile, Uri uri) {
        ArgumentValidator.checkNotNull(context, "context");
        ArgumentValidator.checkNotNull(downloadFile, "downloadFile");
        ArgumentValidator.checkNotNull(uri, "uri");

        InputStream in = null;
        OutputStream out = null;

        try {
            in = new BufferedInputStream(downloadFile.getStream());
            out = new BufferedOutputStream(context.getContentResolver().openOutputStream(uri));

            int read;
            byte[] buffer = new byte[BUFFER_SIZE];

            while (-1 != (read = in.read(buffer))) {
                out.write(buffer, 0, read);
            }

        } catch (IOException e) {
            throw new FileDownloadException(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    logger.warn("Ingored an exception", e);
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    logger.warn("Ingored an exception", e);
                }
            }
        }
    }

    /**
     * Posts two jobs, files first and then thumbnails, each deleting every listed file and its
     * row; the caller returns before either runs.
     */
    public void clearFileCaches() {

        getServiceLocator().post(new Runnable() {
            @Override
            public void run() {

                LazyList<FileRelation> files = getFileEntryDao().listAllLazy();
                try {
                    if (0 < files.size()) {
                        for (int i = 0; i < files.size(); i++) {
                            FileRelation entry = files.get(i);
                            getServiceLocator().deleteFile(entry.getTitle());
                            getFileEntryDao().deleteById(entry.getId());
                        }
                    }
                } finally {
                    files.close();
                }
            }
        });

        getServiceLocator().post(new Runnable() {
            @Override
            public void run() {

                LazyList<Reminder> files = getThumbnailEntryDao().listAllLazy();
                try {
                    if (0 < files.size()) {
                        for (int i = 0; i < files.size(); i++) {
                            Reminder entry = files.get(i);
                            getServiceLocator().deleteFile(entry.getTitle());
                            getThumbnailEntryDao().deleteById(entry.getId());
                        }
                    }
                } finally {
                    files.close();
                }
            }
        });
    }

    /**
     * Copies one content URI into another through the content resolver; read and write failures
     * alike surface as FileDownloadException.
     */
    public void copyFile(Context context, Uri fileUri, Uri emptyFileUri) {
        ArgumentValidator.checkNotNull(context, "context");
        ArgumentValidator.checkNotNull(fileUri, "fileUri");
        ArgumentValidator.checkNotNull(emptyFileUri, "emptyFileUri");

        InputStream in = null;
        OutputStream out = null;

        try {
            in = new BufferedInputStream(context.getContentResolver().openInputStream(fileUri));
            out = new BufferedOutputStream(context.getContentResolver().openOutputStream(emptyFileUri));

            int read;
            byte[] buffer = new byte[BUFFER_SIZE];

            while (-1 != (read = in.read(buffer))) {
                out.write(buffer, 0, read);
            }

        } catch (IOException e) {
            throw new FileDownloadException(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    logger.warn("Ingored an exception", e);
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    logger.warn("Ingored an exception", e);
                }
            }
        }
    }

    /**
     * Wraps the status string from the MovieUploadStatus returned by resolvePrivateUri in a
     * StringHolder.
     */
    public StringHolder getThumbnailUrl(String fileId) {
        ArgumentValidator.checkNotNull(fileId, "fileId");

        FileRestService.MovieUploadStatus responseVal = getFileRestService().resolvePrivateUri(fileId);

        return new StringHolder(responseVal.getStatus());
    }
}
