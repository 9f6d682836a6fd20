/*
 * Keeps the local tag list as Note2 rows through TagDao, with the tag id stored as title and the
 * name as body. replaceAllTags wipes the table and re-saves a server list through
 * saveTagFromResponse and saveTag. Other calls look a tag up by id, list all tags ordered by name,
 * or delete one.
 */
package com.pelsatix.messenger.repository;

import com.pelsatix.messenger.dao.Note2;
import com.pelsatix.messenger.dao.TagDao;
import com.pelsatix.messenger.rest.json.Response.Tag;
import com.pelsatix.messenger.util.CollectionChecks;

import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

import static com.pelsatix.messenger.util.ArgumentValidator.checkNotNull;

public final class TagRepository extends BaseService {

    private TagDao getTagDao() {
        return getSession().getTagDao();
    }

    /**
     * Always builds a fresh entity, so insertOrReplace decides by key whether an existing row is
     * overwritten.
     */
    public Note2 saveTag(String oid, String name) {
        checkNotNull(oid, "tagId");
        checkNotNull(name, "tagName");

        Note2 tag = new Note2();
        tag.setTitle(oid);
        tag.setBody(name);
        getTagDao().insertOrReplace(tag);
        return tag;
    }

    public Note2 findTagById(String id) {
        checkNotNull(id, "tagId");

        QueryBuilder<Note2> qb = getTagDao().queryBuilder();
        qb.where(TagDao.Properties.TagId.eq(id));
        return qb.unique();
    }

    public List<Note2> findAllTags() {
        QueryBuilder<Note2> qb = getTagDao().queryBuilder();
        qb.orderAsc(TagDao.Properties.TagName);
        return qb.list();
    }

    public void saveTagFromResponse(Tag tag) {
        checkNotNull(tag, "tag");
        saveTag(tag.getTagId(), tag.getTagName());
    }

    public void replaceAllTags(List<Tag> tags) {
        checkNotNull(tags, "tags");
        List<Note2> allNotes = getTagDao().loadAll();
        // loadAll returns a list even when the table is empty, so deleteAll runs on every call.
        if (allNotes != null) {
            getTagDao().deleteAll();
        }
        // An empty list leaves the table empty; a null list was already rejected above.
        if (CollectionChecks.isEmpty(tags)) {
            return;
        }
        for (Tag tag : tags) {
            saveTagFromResponse(tag);
        }
    }

    public void deleteTag(String oid) {
        checkNotNull(oid, "tagId");
        Note2 tag = findTagById(oid);
        // Deleting an unknown id is a silent no-op.
        if (tag == null) {
            return;
        }
        getTagDao().delete(tag);
    }

}
