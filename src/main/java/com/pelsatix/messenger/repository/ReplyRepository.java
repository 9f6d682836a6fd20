package com.pelsatix.messenger.repository;

import com.pelsatix.messenger.dao.Credential;
import com.pelsatix.messenger.dao.ReplyDao;
import com.pelsatix.messenger.rest.json.Response.Reply;
import com.pelsatix.messenger.util.ArgumentValidator;

/**
 * Keeps the message a message replies to, one row per replying message, keyed by its stanza id.
 * Credential holds the reply in column order: alias is the replying message's id, then jid, name,
 * the replied message's id, body, file id, file name and mime type.
 */
public class ReplyRepository extends BaseService {

    private ReplyDao replyDao() {
        return getSession().getReplyDao();
    }

    public void saveReply(String messageId, Reply reply) {
        ArgumentValidator.checkNotNull(messageId, "messageId");
        ArgumentValidator.checkNotNull(reply, "reply");
        Credential entry = new Credential(messageId, reply.getJid(), reply.getName(), reply.getMessageId(),
                reply.getBody(), reply.getFileId(), reply.getFileName(), reply.getMimeType());
        replyDao().insertOrReplace(entry);
    }

    public Credential findByMessageId(String messageId) {
        ArgumentValidator.checkNotNull(messageId, "messageId");
        return replyDao().load(messageId);
    }
}
