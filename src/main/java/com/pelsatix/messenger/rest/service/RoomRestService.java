/*
 * Room and group chat calls built on the base class: reading, creating, updating, joining,
 * leaving, declining and deleting rooms, reading and deleting MUC messages, forwarding a file and
 * translating text. Every method builds token JSON headers, and most concatenate a room jid, file
 * id or stanza id directly into the path. The wrapper follows the operation: retrieve for reads,
 * submit for createRoom and forwardFile, send for updates and membership changes, invoke for
 * deletes. Only getTranslation uses the private API root; the rest use /rest/ with several version
 * constants.
 */
package com.pelsatix.messenger.rest.service;

import com.pelsatix.messenger.rest.APIVersion;
import com.pelsatix.messenger.rest.HeaderKey;
import com.pelsatix.messenger.rest.HeaderValue;
import com.pelsatix.messenger.rest.json.Request.FileData;
import com.pelsatix.messenger.rest.json.Request.ForwardingFile;
import com.pelsatix.messenger.rest.json.Response.MucMessage;
import com.pelsatix.messenger.rest.json.Response.MucMessages;
import com.pelsatix.messenger.rest.json.Response.Room;
import com.pelsatix.messenger.rest.json.Response.Translation;
import com.pelsatix.messenger.util.ArgumentValidator;
import com.pelsatix.messenger.util.StringUtils;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.web.util.UriComponentsBuilder;

import java.util.Locale;

public class RoomRestService  extends BaseRestService {

    /**
     * version is added only when it is positive. For example, 3 gives rooms/<jid>?version=3, while
     * 0 or a negative value sends no version parameter.
     */
    public Room getRoom(String conferenceJid, int version){
        ArgumentValidator.checkNotNull(conferenceJid, "roomJid");

        HttpHeaders headers = createTokenHeaders();
        HttpEntity<String> entity = new HttpEntity<>(headers);

        UriComponentsBuilder builder = buildRestUri(APIVersion.PUMA, "rooms/" + conferenceJid);

        if(version > 0){
            builder.queryParam("version", String.valueOf(version));
        }
        return retrieve(builder.build().encode().toUri(), entity, Room.class);
    }

    /**
     * The destination jid travels in the ForwardingFile body, while fileId forms the path
     * files/<id>/forward under OCELOT. The FileData comes back from submit, which is the client's
     * post.
     */
    public FileData forwardFile(String fileId, String toJid) {
        ArgumentValidator.checkNotNull("id", fileId);
        ArgumentValidator.checkNotNull("destinationTalkJid", toJid);

        ForwardingFile data = new ForwardingFile();
        data.setDestinationTalkJid(toJid);

        HttpHeaders headers = createTokenHeaders();
        HttpEntity<ForwardingFile> entity = new HttpEntity<>(data, headers);

        UriComponentsBuilder builder = buildRestUri(APIVersion.OCELOT, "files/" + fileId + "/forward");
        return submit(builder.build().encode().toUri(), entity, FileData.class);
    }

    /**
     * A non-empty stanzaId is sent as baseStanzaId; a null or empty one sends the request with no
     * query parameter.
     */
    public MucMessages getRecentMucMessages(String conferenceJid, String stanzaId) {
        ArgumentValidator.checkNotNull("roomJid", conferenceJid);

        HttpHeaders headers = createTokenHeaders();
        HttpEntity<String> entity = new HttpEntity<>(headers);

        UriComponentsBuilder builder = buildRestUri(APIVersion.ABYSSINIAN, "muc/" + conferenceJid + "/messages/recently");
        if(StringUtils.isNotEmpty(stanzaId)) {
            builder.queryParam("baseStanzaId", stanzaId);
        }
        return retrieve(builder.build().encode().toUri(), entity, MucMessages.class);
    }

    /**
     * Same lookup shape as getRecentMucMessages, but on muc/<jid>/message under SERVAL, with the
     * id sent as stanzaId and a single MucMessage returned.
     */
    public MucMessage getMucMessage(String conferenceJid, String stanzaId){
        ArgumentValidator.checkNotNull("roomJid", conferenceJid);

        HttpHeaders headers = createTokenHeaders();
        HttpEntity<String> entity = new HttpEntity<>(headers);

        UriComponentsBuilder builder = buildRestUri(APIVersion.SERVAL, "muc/" + conferenceJid + "/message");
        if(StringUtils.isNotEmpty(stanzaId)) {
            builder.queryParam("stanzaId", stanzaId);
        }
        return retrieve(builder.build().encode().toUri(), entity, MucMessage.class);
    }

    /**
     * Both values go into the path, not the query. For example, ("en", "abc") yields
     * .../api/private/<v>/translate/en/abc. Neither argument is null-checked, and Java string
     * concatenation turns a null into the text "null".
     */
    public Translation getTranslation(String replyLanguage, String encodeText) {
        HttpHeaders headers = createTokenHeaders();
        HttpEntity<String> entity = new HttpEntity<>(headers);

        String target = "translate/" + replyLanguage + "/" + encodeText;
        UriComponentsBuilder builder = buildPrivateApiUri(APIVersion.V1, target);
        return retrieve(builder.build().encode().toUri(), entity, Translation.class);
    }

    /**
     * The request Room is written fully qualified because the imported Room is the response type.
     * The created room is read back as that response Room.
     */
    public Room createRoom(com.pelsatix.messenger.rest.json.Request.Room room){
        ArgumentValidator.checkNotNull(room, "data");

        HttpHeaders headers = createTokenHeaders();
        HttpEntity<com.pelsatix.messenger.rest.json.Request.Room> entity = new HttpEntity<>(room, headers);

        UriComponentsBuilder builder = buildRestUri(APIVersion.PUMA, "rooms");
        return submit(builder.build().encode().toUri(), entity, Room.class);
    }

    /**
     * participateRoom, withdrawRoom and declineRoom share one shape: no body, token headers, a
     * send to rooms/<jid>/<action> under PUMA with a null responseType, and the client's result
     * returned as it is.
     */
    public Room participateRoom(String conferenceJid){
        ArgumentValidator.checkNotNull(conferenceJid, "roomJid");

        HttpHeaders headers = createTokenHeaders();
        HttpEntity<com.pelsatix.messenger.rest.json.Request.Room> entity = new HttpEntity<>(headers);

        UriComponentsBuilder builder = buildRestUri(APIVersion.PUMA, "rooms/" + conferenceJid + "/participate");
        return send(builder.build().encode().toUri(), entity, null);
    }

    /**
     * Identical to participateRoom apart from the withdraw suffix.
     */
    public Room withdrawRoom(String conferenceJid){
        ArgumentValidator.checkNotNull(conferenceJid, "roomJid");

        HttpHeaders headers = createTokenHeaders();
        HttpEntity<com.pelsatix.messenger.rest.json.Request.Room> entity = new HttpEntity<>(headers);

        UriComponentsBuilder builder = buildRestUri(APIVersion.PUMA, "rooms/" + conferenceJid + "/withdraw");
        return send(builder.build().encode().toUri(), entity, null);
    }

    /**
     * Deletes through invoke, which is the client's delete, on the bare rooms/<jid> path, the same
     * path that getRoom and updateRoom use.
     */
    public void deleteRoom(String conferenceJid){
        ArgumentValidator.checkNotNull(conferenceJid, "roomJid");

        HttpHeaders headers = createTokenHeaders();
        HttpEntity<com.pelsatix.messenger.rest.json.Request.Room> entity = new HttpEntity<>(headers);

        UriComponentsBuilder builder = buildRestUri(APIVersion.PUMA, "rooms/" + conferenceJid);
        invoke(builder.build().encode().toUri(), entity, null);
    }

    /**
     * Unlike getRoom, the version is always sent, so 0 goes out as version=0. The body is the
     * request Room, and the updated room is read back.
     */
    public Room updateRoom(String conferenceJid, com.pelsatix.messenger.rest.json.Request.Room room, int version){
        ArgumentValidator.checkNotNull(conferenceJid, "roomJid");
        ArgumentValidator.checkNotNull(room, "data");

        HttpHeaders headers = createTokenHeaders();

        // The locale header follows the device's default language: "ja" selects LOCALE_JP, and any
        // other language selects LOCALE_EN.
        Locale locale = Locale.getDefault();
        if (locale.getLanguage().equals("ja")) {
            headers.set(HeaderKey.LOCALE.getValue(), HeaderValue.LOCALE_JP.getValue());
        } else {
            headers.set(HeaderKey.LOCALE.getValue(), HeaderValue.LOCALE_EN.getValue());
        }

        HttpEntity<com.pelsatix.messenger.rest.json.Request.Room> entity = new HttpEntity<>(room, headers);

        UriComponentsBuilder builder = buildRestUri(APIVersion.PUMA, "rooms/" + conferenceJid);

        builder.queryParam("version", String.valueOf(version));
        return send(builder.build().encode().toUri(), entity, Room.class);
    }

    /**
     * Same shape as participateRoom, with the decline suffix.
     */
    public Room declineRoom(String roomJid) {
        ArgumentValidator.checkNotNull(roomJid, "roomJid");

        HttpHeaders headers = createTokenHeaders();
        HttpEntity<com.pelsatix.messenger.rest.json.Request.Room> entity = new HttpEntity<>(headers);

        UriComponentsBuilder builder = buildRestUri(APIVersion.PUMA, "rooms/" + roomJid + "/decline");
        return send(builder.build().encode().toUri(), entity, null);
    }

    /**
     * Builds muc/<room>/messages/<stanza> under PUMA and deletes through invoke. Neither id is
     * checked, so a null would appear in the path as the text "null".
     */
    public void deleteMucMessage(String roomJid, String stanzaId) {
        HttpHeaders headers = createTokenHeaders();
        HttpEntity<String> entity = new HttpEntity<>(null, headers);
        UriComponentsBuilder builder = buildRestUri(APIVersion.PUMA, "muc/" + roomJid + "/messages/" + stanzaId);

        invoke(builder.build().encode().toUri(), entity, null);
    }

}
