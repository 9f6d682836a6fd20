/*
 * Caches metadata for URLs, with the URL as the primary key. saveMetadata copies a UrlMetadata
 * onto the row loaded by findMetadata, or onto a new one, and writes it. findImages and findHtml
 * select rows by substrings of their content type, and deleteMetadata and clear remove one row or
 * all of them.
 */
package com.pelsatix.messenger.repository;

import com.pelsatix.messenger.dao.Document;
import com.pelsatix.messenger.dao.UrlMetadataDao;
import com.pelsatix.messenger.model.UrlMetadata;
import com.pelsatix.messenger.util.ArgumentValidator;

import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

public class UrlMetadataStore extends BaseService {

    private UrlMetadataDao urlMetadataDao() {
        return getSession().getUrlMetadataDao();
    }

    /**
     * Save or update url metadata in DB
     */
    public Document saveMetadata(UrlMetadata metadata) {
        // The metadata id is used as the URL and as the key that findMetadata loads by; a null id
        // is rejected before any write.
        String url = metadata.getId();
        ArgumentValidator.checkNotNull(url, "url");

        Document entry = findMetadata(url);
        if (entry == null) {
            entry = new Document();
            entry.setUid(url);
        }

        entry.setUid(url);
        entry.setTitle(metadata.getName());
        entry.setAuthor(metadata.getTitle());
        entry.setSummary(metadata.getDescription());
        entry.setLanguage(metadata.getLabel());
        entry.setThumbnail(metadata.getThumbnail());
        entry.setContent(metadata.getImage());
        entry.setUpdatedAt(metadata.getDate());

        // insertOrReplace replaces by primary key, so saving the same URL twice leaves one row
        // holding the latest values; the saved entity is returned.
        urlMetadataDao().insertOrReplace(entry);
        return entry;
    }

    public Document findMetadata(String url) {
        // load looks up by primary key and returns null when no row has it.
        return urlMetadataDao().load(url);
    }

    public void clear() {
        urlMetadataDao().deleteAll();
    }

    public List<Document> findImages() {
        // whereOr keeps a row whose content type contains any one of the listed image types, e.g.
        // "image/png" matches through "%image/png%".
        QueryBuilder<Document> builder = urlMetadataDao()
                .queryBuilder()
                .whereOr(UrlMetadataDao.Properties.contentType.like("%image/gif%"),
                        UrlMetadataDao.Properties.contentType.like("%image/png%"),
                        UrlMetadataDao.Properties.contentType.like("%image/x-png%"),
                        UrlMetadataDao.Properties.contentType.like("%image/jpeg%"),
                        UrlMetadataDao.Properties.contentType.like("%image/jpg%"));
        return builder.list();
    }

    public List<Document> findHtml() {
        QueryBuilder<Document> builder = urlMetadataDao().queryBuilder()
                .where(UrlMetadataDao.Properties.contentType.like("%text/html%"));
        return builder.list();
    }

    public void deleteMetadata(String uid) {
        Document entry = findMetadata(uid);
        // Unknown URLs are ignored.
        if (entry != null) {
            urlMetadataDao().delete(entry);
        }
    }
}
