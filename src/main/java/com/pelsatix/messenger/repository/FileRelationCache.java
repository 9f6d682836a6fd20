/*
 * Reads and writes FileRelation rows through the session's FileRelationDao, with lookups by file
 * id, row id or path and a raw SQL total of the size column. saveOrUpdate finds the row by path
 * first and then overwrites it or builds a new one, so one path keeps one row. listAllLazy hands
 * out rows oldest first without loading them all at once.
 */
package com.pelsatix.messenger.repository;

import static com.pelsatix.messenger.util.ArgumentValidator.checkNotNull;

import android.database.Cursor;

import com.pelsatix.messenger.dao.FileRelation;
import com.pelsatix.messenger.dao.FileRelationDao;
import com.pelsatix.messenger.util.TaggedLogger;

import java.util.Date;

import org.greenrobot.greendao.query.LazyList;
import org.greenrobot.greendao.query.QueryBuilder;

/**
 * Cache of file records stored as FileRelation rows, with the path in title, the size in count, the file
 * id in location and the file name in description.
 */
public final class FileRelationCache extends BaseService {

    private static final TaggedLogger logger = TaggedLogger.forClass(FileRelationCache.class);

    /**
     * Built once from the DAO's generated column name so the SQL follows the schema; SUM over no
     * rows still yields one row holding NULL.
     */
    private static final String totalSizeQuery;

    static {
        String columnSize = FileRelationDao.Properties.size.columnName;
        totalSizeQuery = "SELECT SUM(" + columnSize + ") FROM FILE_RELATION";
    }

    private FileRelationDao getDao() {
        return getSession().getFileRelationDao();
    }

    public FileRelation findByFileId(String fileId) {
        checkNotNull(fileId, "fileId");
        QueryBuilder<FileRelation> queryBuilder = getDao().queryBuilder();
        queryBuilder.where(FileRelationDao.Properties.fileId.eq(fileId));
        // greenDAO unique() returns null when nothing matches and throws when more than one row
        // matches.
        return queryBuilder.unique();
    }

    public FileRelation findById(long id) {
        return getDao().load(id);
    }

    public int getTotalSize() {
        Cursor cursor = getContext().getDatabase().rawQuery(totalSizeQuery, null);

        int totalSize = 0;
        // An aggregate query without GROUP BY always returns exactly one row, so the else branch
        // is only a guard.
        if (cursor.moveToNext()) {
            totalSize = cursor.getInt(0);
        } else {
            logger.error("getTotalSize: Unreachable");
        }

        cursor.close();
        return totalSize;
    }

    public LazyList<FileRelation> listAllLazy() {
        QueryBuilder<FileRelation> queryBuilder = getDao().queryBuilder();
        queryBuilder.orderAsc(FileRelationDao.Properties.timestamp);
        // The uncached lazy list keeps a database cursor open and loads each row on access; the
        // caller must close it.
        LazyList<FileRelation> lazyList = queryBuilder.listLazyUncached();
        return lazyList;
    }

    public FileRelation findByPath(String path) {
        checkNotNull(path, "path");
        QueryBuilder<FileRelation> queryBuilder = getDao().queryBuilder();
        queryBuilder.where(FileRelationDao.Properties.path.eq(path));
        return queryBuilder.unique();
    }

    public FileRelation saveOrUpdate(String path, int size, Date timestamp, String fileId, String filename) {
        checkNotNull(path, "path");
        checkNotNull(timestamp, "timestamp");
        checkNotNull(fileId, "fileId");
        checkNotNull(filename, "filename");

        FileRelation entity = findByPath(path);

        // Only a new row gets the path written, because an existing row was found by that same
        // path.
        if (entity == null) {
            entity = new FileRelation();
            entity.setTitle(path);
        }

        entity.setCount(size);
        entity.setTimestamp(timestamp);
        entity.setLocation(fileId);
        entity.setDescription(filename);

        // insertOrReplace writes by primary key, so a found row is overwritten in place and a new
        // one is inserted. Example: saving the same path twice with sizes 100 then 250 leaves one
        // row with count 250.
        getDao().insertOrReplace(entity);
        return entity;
    }

    public void deleteById(long id) {
        FileRelation entity = findById(id);
        getDao().delete(entity);
    }
}
