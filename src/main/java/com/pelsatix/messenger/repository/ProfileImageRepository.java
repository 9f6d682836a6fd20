package com.pelsatix.messenger.repository;

import com.pelsatix.messenger.dao.ImageData;
import com.pelsatix.messenger.dao.ProfileImageDao;
import com.pelsatix.messenger.util.ArgumentValidator;

import org.greenrobot.greendao.query.QueryBuilder;

/**
 * One PROFILE_IMAGE row per jid. ImageData keeps the jid as filename, the need-update flag as
 * favorite and the avatar bytes as data.
 */
public class ProfileImageRepository extends BaseService {

    private ProfileImageDao imageDao() {
        return getSession().getProfileImageDao();
    }

    public ImageData findByJid(String jid) {
        ArgumentValidator.checkNotNull(jid, "jid");

        QueryBuilder<ImageData> builder = imageDao().queryBuilder();
        builder.where(ProfileImageDao.Properties.jid.eq(jid));
        return builder.unique();
    }

    /**
     * Flags the image to be loaded again from the server, and stores the entry.
     */
    public void markVisible(ImageData image) {
        setNeedUpdate(image, true);
    }

    /**
     * Clears the flag once the image is loaded, and stores the entry.
     */
    public void markNotVisible(ImageData image) {
        setNeedUpdate(image, false);
    }

    private void setNeedUpdate(ImageData image, boolean needUpdate) {
        ArgumentValidator.checkNotNull(image, "image");

        // An entry built for a jid that already has a row takes over that row.
        if (image.getOid() == null) {
            ImageData stored = findByJid(image.getFilename());
            if (stored != null) {
                image.setOid(stored.getOid());
            }
        }
        image.setFavorite(needUpdate);
        imageDao().insertOrReplace(image);
    }
}
