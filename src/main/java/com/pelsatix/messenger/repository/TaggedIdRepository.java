/*
 * Stores which tag ids are attached to a stanza as Category rows, with the stanza id kept in name
 * and each tag id in description. updateTaggedIds reconciles the stored rows for one stanza
 * against a new list. It reads the current rows once and then deletes or inserts rows one at a
 * time.
 */
package com.pelsatix.messenger.repository;

import com.pelsatix.messenger.dao.Category;
import com.pelsatix.messenger.dao.TaggedIdDao;
import com.pelsatix.messenger.rest.json.Response.TagId;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

import static com.pelsatix.messenger.util.ArgumentValidator.checkNotNull;

public class TaggedIdRepository extends BaseService {

    private TaggedIdDao getTaggedIdDao() {
        return getSession().getTaggedIdDao();
    }

    public List<Category> findTaggedIdsByStanzaId(String stanzaId) {
        checkNotNull(stanzaId, "stanzaId");
        QueryBuilder<Category> qb = getTaggedIdDao().queryBuilder();
        qb.where(TaggedIdDao.Properties.StanzaId.eq(stanzaId));
        return qb.list();
    }

    /**
     * Handles four cases: nothing stored with a null list, nothing stored with a list, rows stored
     * with a null list, and rows stored with a list.
     */
    public void updateTaggedIds(String stanzaId, List<TagId> tagIds) {
        checkNotNull(stanzaId, "stanzaId");
        List<Category> addedTaggedIds;
        addedTaggedIds = findTaggedIdsByStanzaId(stanzaId);

        // A null list with nothing stored needs no work.
        if (tagIds == null && addedTaggedIds.size() == 0) {
            return;
        }

        // Nothing stored yet, so every given tag id is inserted; an empty list inserts nothing.
        if (tagIds != null && addedTaggedIds.size() == 0) {
            for (TagId tagId : tagIds) {
                Category taggedId = new Category();
                taggedId.setName(stanzaId);
                taggedId.setDescription(tagId.getTagId());
                getTaggedIdDao().insert(taggedId);
            }
        }
        // A null list means the stanza should have no tags, so every stored row is deleted.
        if (tagIds == null && addedTaggedIds.size() != 0) {
            for (Category category : addedTaggedIds) {
                getTaggedIdDao().delete(category);
            }
        }
        // Applies the difference between the two lists. For example, stored {a, b} and new {b, c}
        // deletes a, inserts c and leaves b untouched. An empty new list deletes every stored row,
        // just as null does.
        if (tagIds != null && addedTaggedIds.size() != 0) {
            List<String> existingTaggedIds = new ArrayList<>();
            List<String> updatedTaggedIds = new ArrayList<>();

            for (Category category : addedTaggedIds) {
                existingTaggedIds.add(category.getDescription());
            }
            for (TagId id : tagIds) {
                updatedTaggedIds.add(id.getTagId());
            }
            for (Category category : addedTaggedIds) {
                if (!updatedTaggedIds.contains(category.getDescription())) {
                    getTaggedIdDao().delete(category);
                }
            }
            for (TagId id : tagIds) {
                if (!existingTaggedIds.contains(id.getTagId())) {
                    Category taggedId = new Category();
                    taggedId.setName(stanzaId);
                    taggedId.setDescription(id.getTagId());
                    getTaggedIdDao().insert(taggedId);
                }
            }
        }
    }

}
