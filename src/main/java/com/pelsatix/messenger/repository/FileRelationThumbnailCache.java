/*
 * Applies the same store-and-lookup pattern as the file relation cache to thumbnail records kept
 * as Reminder rows through FileRelationThumbnailDao. saveOrUpdate keys rows by path: it finds the
 * existing row, otherwise creates one titled with the path, then overwrites size, timestamp, file
 * id (in note) and filename (in tag). getTotalSize sums the size column of FILE_RELATION_THUMBNAIL
 * with raw SQL.
 */
package com.pelsatix.messenger.repository;

import static com.pelsatix.messenger.util.ArgumentValidator.checkNotNull;

import android.database.Cursor;

import com.pelsatix.messenger.dao.FileRelationThumbnailDao;
import com.pelsatix.messenger.dao.Reminder;
import com.pelsatix.messenger.util.TaggedLogger;

import java.util.Date;

import org.greenrobot.greendao.query.LazyList;
import org.greenrobot.greendao.query.QueryBuilder;

public class FileRelationThumbnailCache extends BaseService {

    private static final TaggedLogger logger = TaggedLogger.forClass(FileRelationCache.class);

    /**
     * Composed once from the generated column name; used only by getTotalSize.
     */
    private static final String totalSizeQuery;

    static {
        String columnSize = FileRelationThumbnailDao.Properties.size.columnName;
        totalSizeQuery = "SELECT SUM(" + columnSize + ") FROM FILE_RELATION_THUMBNAIL";
    }

    private FileRelationThumbnailDao getDao() {
        return getSession().getFileRelationThumbnailDao();
    }

    public Reminder findByFileId(String fileId) {
        checkNotNull(fileId, "fileId");
        QueryBuilder<Reminder> queryBuilder = getDao().queryBuilder();
        queryBuilder.where(FileRelationThumbnailDao.Properties.fileId.eq(fileId));
        // Null for no match; greenDAO unique() throws if the file id appears on more than one row.
        return queryBuilder.unique();
    }

    public Reminder findById(long id) {
        return getDao().load(id);
    }

    public int getTotalSize() {
        Cursor cursor = getContext().getDatabase().rawQuery(totalSizeQuery, null);

        int totalSize = 0;
        // SUM without GROUP BY returns a single row even for an empty table, so the error log
        // marks an unexpected case.
        if (cursor.moveToNext()) {
            totalSize = cursor.getInt(0);
        } else {
            logger.error("getTotalSize: Unreachable");
        }

        cursor.close();
        return totalSize;
    }

    public LazyList<Reminder> listAllLazy() {
        QueryBuilder<Reminder> queryBuilder = getDao().queryBuilder();
        queryBuilder.orderAsc(FileRelationThumbnailDao.Properties.timestamp);
        // Rows load on access, oldest timestamp first; the list holds an open cursor the caller
        // must close.
        LazyList<Reminder> lazyList = queryBuilder.listLazyUncached();
        return lazyList;
    }

    public Reminder findByPath(String path) {
        checkNotNull(path, "path");
        QueryBuilder<Reminder> queryBuilder = getDao().queryBuilder();
        queryBuilder.where(FileRelationThumbnailDao.Properties.path.eq(path));
        return queryBuilder.unique();
    }

    public Reminder saveOrUpdate(String path, int size, Date timestamp, String fileId, String filename) {
        checkNotNull(path, "path");
        checkNotNull(timestamp, "timestamp");
        checkNotNull(fileId, "fileId");
        checkNotNull(filename, "filename");

        Reminder entity = findByPath(path);

        if (entity == null) {
            entity = new Reminder();
            entity.setTitle(path);
        }

        entity.setCount(size);
        entity.setTimestamp(timestamp);
        entity.setNote(fileId);
        entity.setTag(filename);

        // A row found by path keeps its key and is replaced in place; a new entity is inserted.
        getDao().insertOrReplace(entity);
        return entity;
    }

    public void deleteById(long id) {
        Reminder entity = findById(id);
        getDao().delete(entity);
    }
}
