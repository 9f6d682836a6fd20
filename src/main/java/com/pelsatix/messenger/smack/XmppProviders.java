/*
 * Gathers the static registration calls of the app's custom IQ and extension types into one entry
 * point. registerAll runs thirteen IQ registrations and then thirty-five extension registrations
 * in a fixed sequence; the class keeps no fields, so all effect lies in the registrations
 * themselves. Call it before the XMPP connection starts receiving stanzas, so that the first ones
 * already find their providers.
 */
package com.pelsatix.messenger.smack;

import com.pelsatix.messenger.smack.iq.AddMembersRequest;
import com.pelsatix.messenger.smack.iq.AppVersionIq;
import com.pelsatix.messenger.smack.iq.AuthTokenIq;
import com.pelsatix.messenger.smack.iq.BroadcastIq;
import com.pelsatix.messenger.smack.iq.ContactListIq;
import com.pelsatix.messenger.smack.iq.CreateRoomRequest;
import com.pelsatix.messenger.smack.iq.MucCancelIq;
import com.pelsatix.messenger.smack.iq.MucCreateIq;
import com.pelsatix.messenger.smack.iq.MucDeclineIq;
import com.pelsatix.messenger.smack.iq.MucInviteIq;
import com.pelsatix.messenger.smack.iq.RemoveMembersRequest;
import com.pelsatix.messenger.smack.iq.RoomsRequest;
import com.pelsatix.messenger.smack.model.extension.BotExtension;
import com.pelsatix.messenger.smack.model.extension.BroadcastExtension;
import com.pelsatix.messenger.smack.model.extension.CarouselExtension;
import com.pelsatix.messenger.smack.model.extension.ClientInfo;
import com.pelsatix.messenger.smack.model.extension.CommentExtension;
import com.pelsatix.messenger.smack.model.extension.DeletedExtension;
import com.pelsatix.messenger.smack.model.extension.FileIdExtension;
import com.pelsatix.messenger.smack.model.extension.FileNameExtension;
import com.pelsatix.messenger.smack.model.extension.LanguageExtension;
import com.pelsatix.messenger.smack.model.extension.MentionExtension;
import com.pelsatix.messenger.smack.model.extension.MentionStanzaParser;
import com.pelsatix.messenger.smack.model.extension.MessageActions;
import com.pelsatix.messenger.smack.model.extension.MessageStanzaParser;
import com.pelsatix.messenger.smack.model.extension.MimeTypeExtension;
import com.pelsatix.messenger.smack.model.extension.PresenceStanzaParser;
import com.pelsatix.messenger.smack.model.extension.ProfileUpdate;
import com.pelsatix.messenger.smack.model.extension.ReadReceipt;
import com.pelsatix.messenger.smack.model.extension.ReplyExtension;
import com.pelsatix.messenger.smack.model.extension.ReturnExtension;
import com.pelsatix.messenger.smack.model.extension.RoomDeletedExtension;
import com.pelsatix.messenger.smack.model.extension.RoomFailureExtension;
import com.pelsatix.messenger.smack.model.extension.RoomInfoExtension;
import com.pelsatix.messenger.smack.model.extension.RoomResetExtension;
import com.pelsatix.messenger.smack.model.extension.RoomUpdateExtension;
import com.pelsatix.messenger.smack.model.extension.SafetyConfirmationStanza;
import com.pelsatix.messenger.smack.model.extension.SafetyResetStanza;
import com.pelsatix.messenger.smack.model.extension.Schedule;
import com.pelsatix.messenger.smack.model.extension.SpeakerExtension;
import com.pelsatix.messenger.smack.model.extension.StampExtension;
import com.pelsatix.messenger.smack.model.extension.SyncMessage;
import com.pelsatix.messenger.smack.model.extension.SystemMessageExtension;
import com.pelsatix.messenger.smack.model.extension.TalkExtension;
import com.pelsatix.messenger.smack.model.extension.TimestampExtension;
import com.pelsatix.messenger.smack.model.extension.TypingExtension;
import com.pelsatix.messenger.smack.model.iq.TerminalIq;
import com.pelsatix.messenger.smack.stanza.extension.PresenceExtension;

/**
 * Registers the providers of the app's own IQs and extensions with the process-wide
 * ProviderManager, so incoming stanzas arrive parsed. Registering again replaces the same
 * providers.
 */
public final class XmppProviders {

    /**
     * Private and never called inside the class, so no instance exists; only the static method is
     * used.
     */
    private XmppProviders() {
    }

    /**
     * The calls run one after another with no error handling, so an exception from any
     * registration stops the rest and leaves only the earlier providers installed.
     */
    public static void registerAll() {
        // AddMembersRequest and CreateRoomRequest register through IqProviderRegistry under their
        // own broadcast namespaces, each with a provider that builds a new instance of that class
        // from the reply.
        AddMembersRequest.register();
        // AppVersionIq is the one IQ type whose method is named registerProvider rather than
        // register; a new entry must use whichever name its type declares.
        AppVersionIq.registerProvider();
        AuthTokenIq.register();
        BroadcastIq.register();
        ContactListIq.register();
        CreateRoomRequest.register();
        MucCancelIq.register();
        MucCreateIq.register();
        MucDeclineIq.register();
        MucInviteIq.register();
        RemoveMembersRequest.register();
        RoomsRequest.register();
        // TerminalIq comes from the model.iq package, unlike the smack.iq types above it.
        TerminalIq.register();

        // From here on every type registers through a method named registerProvider.
        BotExtension.registerProvider();
        BroadcastExtension.registerProvider();
        CarouselExtension.registerProvider();
        ClientInfo.registerProvider();
        CommentExtension.registerProvider();
        DeletedExtension.registerProvider();
        FileIdExtension.registerProvider();
        FileNameExtension.registerProvider();
        LanguageExtension.registerProvider();
        MentionExtension.registerProvider();
        // Parser types such as MentionStanzaParser are registered in the same sequence as the
        // extensions, not in a separate step.
        MentionStanzaParser.registerProvider();
        MessageActions.registerProvider();
        MessageStanzaParser.registerProvider();
        MimeTypeExtension.registerProvider();
        // PresenceExtension is imported from stanza.extension, while the other extension types
        // come from model.extension.
        PresenceExtension.registerProvider();
        PresenceStanzaParser.registerProvider();
        ProfileUpdate.registerProvider();
        ReadReceipt.registerProvider();
        ReplyExtension.registerProvider();
        ReturnExtension.registerProvider();
        RoomDeletedExtension.registerProvider();
        RoomFailureExtension.registerProvider();
        RoomInfoExtension.registerProvider();
        RoomResetExtension.registerProvider();
        RoomUpdateExtension.registerProvider();
        SafetyConfirmationStanza.registerProvider();
        SafetyResetStanza.registerProvider();
        Schedule.registerProvider();
        SpeakerExtension.registerProvider();
        StampExtension.registerProvider();
        SyncMessage.registerProvider();
        SystemMessageExtension.registerProvider();
        TalkExtension.registerProvider();
        TimestampExtension.registerProvider();
        // Keep new entries in alphabetical order within their section, as the list is written now,
        // so a missing registration is easy to spot.
        TypingExtension.registerProvider();
    }
}
