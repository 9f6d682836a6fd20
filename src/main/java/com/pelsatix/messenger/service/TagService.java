/*
 * Manages user tags on messages: creating, renaming and deleting tags and assigning tags to
 * messages go through the tag REST service, while tag lists and tagged messages are read from
 * local repositories. The refresh methods fetch from REST and post the store writes to the service
 * locator, so local reads show a refresh only after the posted Runnable has run. Reading all tags
 * and reading a tag's messages both run inside runInTransaction.
 */
package com.pelsatix.messenger.service;

import com.pelsatix.messenger.dao.Category;
import com.pelsatix.messenger.dao.Credential;
import com.pelsatix.messenger.dao.MailMessage;
import com.pelsatix.messenger.dao.Note2;
import com.pelsatix.messenger.rest.json.Request.TagIds;
import com.pelsatix.messenger.rest.json.Response.Reply;
import com.pelsatix.messenger.rest.json.Response.SucMessage;
import com.pelsatix.messenger.rest.json.Response.Tag;
import com.pelsatix.messenger.rest.json.Response.TagId;
import com.pelsatix.messenger.rest.json.Response.TaggedMessage;
import com.pelsatix.messenger.rest.json.Response.TaggedMessages;
import com.pelsatix.messenger.rest.json.Response.Tags;
import com.pelsatix.messenger.rest.service.TagRestService;
import com.pelsatix.messenger.repository.ReplyRepository;
import com.pelsatix.messenger.repository.TagRepository;
import com.pelsatix.messenger.repository.TaggedIdRepository;
import com.pelsatix.messenger.repository.TaggedMessageRepository;
import com.pelsatix.messenger.util.ArgumentValidator;
import com.pelsatix.messenger.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

public final class TagService extends ServiceBase {

    /**
     * Runs the query inside a transaction and returns its list directly; getTags is the public
     * entry point.
     */
    private List<Note2> loadTags() {
        return getServiceLocator().runInTransaction(new Callable<List<Note2>>() {
            @Override
            public List<Note2> call() throws Exception {
                return getTagStore().findAllTags();
            }
        });
    }

    public void refreshTaggedMessages(String tagId) {
        ArgumentValidator.checkNotNull(tagId, "tagId");

        // The REST result is passed on unchecked; saveTaggedMessages reads getStockedMessages from
        // it inside the posted Runnable.
        TaggedMessages entity = getTagRestService().resolveUri(tagId);

        saveTaggedMessages(tagId, entity);
    }

    public void refreshTags(String userId) {
        Tags tags = getTagRestService().fetchTags(userId);

        saveTags(tags);
    }

    public Credential getTagInfo(String stanzaId) {
        return getTagLinkStore().findByMessageId(stanzaId);
    }

    public Note2 getTag(String tagId) {
        return getTagStore().findTagById(tagId);
    }

    public List<Category> getTaggedMessageList(String stanza_id) {
        return getTagListStore().findTaggedIdsByStanzaId(stanza_id);
    }

    private TagRestService getTagRestService() {
        return getRestService(TagRestService.class);
    }

    private TaggedIdRepository getTagListStore() {
        return getManager(TaggedIdRepository.class);
    }

    private TaggedMessageRepository getTaggedMessageStore() {
        return getManager(TaggedMessageRepository.class);
    }

    /**
     * The remote call comes first, so if it throws, the local tag is kept; removeTag below deletes
     * only the local copy.
     */
    public void deleteTag(String tagId) {
        ArgumentValidator.checkNotNull(tagId, "tagId");

        getTagRestService().resolvePrivateUri(tagId);

        getTagStore().deleteTag(tagId);
    }

    public List<MailMessage> getTaggedMessages(final String tagId) {
        return getServiceLocator().runInTransaction(new Callable<List<MailMessage>>() {
            @Override
            public List<MailMessage> call() throws Exception {
                return getTaggedMessageStore().findTaggedMessagesByTagId(tagId);
            }
        });
    }

    private TagRepository getTagStore() {
        return getManager(TagRepository.class);
    }

    public Tag createTag(String userId, String tagName) {
        ArgumentValidator.checkNotNull(tagName, "tagName");

        // Trimming first makes a name made only of spaces fail with TagNameIncorrectException, so
        // "  " trims to empty and is rejected; the untrimmed name is still the one sent.
        if (StringUtils.isEmpty(StringUtils.trim(tagName))) {
            throw new TagNameIncorrectException();
        }

        com.pelsatix.messenger.rest.json.Request.Tag t = new com.pelsatix.messenger.rest.json.Request.Tag();
        // A new tag is sent with an empty tag id; updateTag sends the same request type with an
        // existing id through the same createTag call.
        t.setTagId("");
        t.setTagName(tagName);

        return getTagRestService().createTag(userId, t);
    }

    private ReplyRepository getTagLinkStore() {
        return getManager(ReplyRepository.class);
    }

    public List<Note2> getTags() {
        return loadTags();
    }

    /**
     * Validates the name the same way as createTag but discards the returned Tag; jid is passed
     * where createTag takes the user id.
     */
    public void updateTag(String jid, String tagId, String tagName) {
        ArgumentValidator.checkNotNull(jid, "jid");
        ArgumentValidator.checkNotNull(tagId, "tagId");
        ArgumentValidator.checkNotNull(tagName, "tagName");

        if (StringUtils.isEmpty(StringUtils.trim(tagName))) {
            throw new TagNameIncorrectException();
        }

        com.pelsatix.messenger.rest.json.Request.Tag t = new com.pelsatix.messenger.rest.json.Request.Tag();
        t.setTagId(tagId);
        t.setTagName(tagName);

        getTagRestService().createTag(jid, t);
    }

    public void removeTag(String tagId) {
        ArgumentValidator.checkNotNull(tagId, "tagId");

        getTagStore().deleteTag(tagId);
    }

    /**
     * tags is final so the Runnable can capture it; the whole local tag list is replaced with the
     * fetched one.
     */
    private void saveTags(final Tags tags) {
        ArgumentValidator.checkNotNull(tags, "tags");

        getServiceLocator().post(new Runnable() {
            @Override
            public void run() {
                getTagStore().replaceAllTags(tags.getTags());
            }
        });
    }

    private void saveTaggedMessages(final String tagId, final TaggedMessages taggedMessages) {
        getServiceLocator().post(new Runnable() {
            @Override
            public void run() {
                // Old rows are deleted before the new ones are saved, so the tag ends up holding
                // exactly the fetched messages, and a message dropped on the server disappears
                // locally.
                List<MailMessage> oldMessages = getTaggedMessageStore().findTaggedMessagesByTagId(tagId);

                getTaggedMessageStore().deleteTaggedMessages(oldMessages);

                for (TaggedMessage tagged : taggedMessages.getStockedMessages()) {
                    saveTaggedMessage(tagId, tagged);
                }
            }
        });
    }

    /**
     * Copies fields from both the wrapper and its inner message into one saveTaggedMessage call. A
     * message with a file stores the file id and name and no reply; any other message stores null
     * file fields and its reply.
     */
    private void saveTaggedMessage(String tagId, TaggedMessage tagged) {
        SucMessage message = tagged.getMessage();

        String stanzaId = message.getStanzaId();
        String talkJid = tagged.getTalkJid();
        String speakerJid = message.getSpeakerJid();
        String from = tagged.getFrom();
        String body = message.getBody();
        boolean isBroadcast = message.isBroadcast();
        Date timestamp = message.getTimestamp();
        String mimeType = message.getMimeType();
        boolean isDeleted = message.isDeleted();
        boolean isSystemMessage = message.isSystemMessage();
        List<TagId> tags = message.getTagIds();
        Reply reply = message.getReply();
        if (message.hasFile()) {
            String contentId = message.getFile().getId();
            String contentName = message.getFile().getName();
            getTaggedMessageStore().saveTaggedMessage(tagId, stanzaId, talkJid, speakerJid, from, body, isBroadcast, contentId, contentName, timestamp, mimeType, isDeleted, isSystemMessage, tags, null);
        } else {
            getTaggedMessageStore().saveTaggedMessage(tagId, stanzaId, talkJid, speakerJid, from, body, isBroadcast, null, null, timestamp, mimeType, isDeleted, isSystemMessage, tags, reply);
        }
    }

    /**
     * Each tag id string is wrapped in a request TagId in the same order, so an empty tagIds list
     * sends an empty list to updateStockMessageTags.
     */
    public void assignTagsToMessage(String stanza_id, String userId, List<String> tagIds) {
        ArgumentValidator.checkNotNull(stanza_id, "stanzaId");
        ArgumentValidator.checkNotNull(userId, "userId");

        TagIds ts = new TagIds();

        List<com.pelsatix.messenger.rest.json.Request.TagId> tagList = new ArrayList<>();
        for (String tagId : tagIds) {
            com.pelsatix.messenger.rest.json.Request.TagId t = new com.pelsatix.messenger.rest.json.Request.TagId();
            t.setTagId(tagId);
            tagList.add(t);
        }

        ts.setTagIds(tagList);

        getTagRestService().updateStockMessageTags(stanza_id, userId, ts);
    }
}
