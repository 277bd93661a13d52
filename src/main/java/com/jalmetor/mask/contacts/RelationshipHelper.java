/*
 * Applies the local side effects of relationship changes with another user: accepting, removing,
 * stripping personal details from chats, and blocking. Each method first writes synchronously
 * through the database model objects, then queues an asynchronous QueryTask. That task's lambda
 * gathers the query names whose tables changed so they can be notified. When the write completes,
 * the chatroom channel coordinator is told about the affected id. acceptContact and
 * removeContactInformationFromChat also send local message 121 right after queuing the task, so
 * that message can arrive before the background write has finished.
 */
package com.jalmetor.mask.contacts;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalmetor.mask.ApplicationMessageCenter;
import com.jalmetor.mask.chatroom.channels.ChatroomChannelCoordinator;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.ChatParticipant;
import com.jalmetor.mask.database.objects.Contact;
import com.jalmetor.mask.database.objects.PhoneContact;
import com.jalmetor.mask.database.writers.AnonymousPostItemQueries;
import com.jalmetor.mask.database.writers.AnonymousPostItemRecipientQueries;
import com.jalmetor.mask.database.writers.ChannelQueries;
import com.jalmetor.mask.database.writers.ChatParticipantQueries;
import com.jalmetor.mask.database.writers.QueryTask;
import com.jalmetor.mask.location.PlaceIdentifier;
import com.jalmetor.mask.objects.TempAnonymousEntity;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RelationshipHelper {

    /**
     * Copies the entity's relationship flags and personal details onto every stored chat
     * participant with its global id. It then refreshes direct messages, anonymous posts and their
     * recipients in one background write. The passed entity is changed first: mRelationshipExists
     * is set to true before the copy, so participants always receive true.
     */
    public static void acceptContact(TempAnonymousEntity anonymousEntity) {
        // Set the relationship state to true.
        anonymousEntity.mRelationshipExists = true;

        // Update the associated database member objects.
        DatabaseManager databaseManager = DatabaseManager.getInstance();
        for (ChatParticipant chatParticipant : ChatParticipant.findAllChatParticipantsByGlobalId(databaseManager,
                anonymousEntity.getId())) {
            chatParticipant.setPersonalRelationshipExists(anonymousEntity.mRelationshipExists);
            chatParticipant.setMyFlag(anonymousEntity.mMyFlag);
            chatParticipant.setTheirFlag(anonymousEntity.mTheirFlag);
            chatParticipant.assignName(anonymousEntity.mName);
            chatParticipant.setImageUrl(anonymousEntity.getImage());
            chatParticipant.setEmail(anonymousEntity.mEmail);
            chatParticipant.setPhoneNumber(anonymousEntity.mPhoneNumber);
            chatParticipant.save();
        }

        // All three query groups share the set returned by updateDirectMessage and are added to it
        // with addAll, so that call must return a mutable set.
        QueryTask.build(() -> {
            Set<String> notifiableQueries = ChannelQueries.Update.updateDirectMessage(anonymousEntity.mId, null, anonymousEntity);

            notifiableQueries.addAll(
                    AnonymousPostItemQueries.Update.updateAnonymousPostsForRelationshipChange(
                            Collections.singleton(anonymousEntity.mId), anonymousEntity));

            notifiableQueries.addAll(
                    AnonymousPostItemRecipientQueries.Update.updateRecipientsForNewRelationship(
                            Collections.singleton(anonymousEntity.mId), anonymousEntity.mMyRelationshipState,
                            anonymousEntity.mTheirFlag, anonymousEntity.getUserFriendlyName()));

            return notifiableQueries;
        }).async(true).notifyTables(true).writeCompletionListener(modifiedTables -> {
            // Posting to the main looper makes the coordinator run on the main thread, whatever
            // thread calls the completion listener.
            new Handler(Looper.getMainLooper()).post(() -> ChatroomChannelCoordinator.getInstance()
                    .handleDirectMessageChange(Collections.singleton(anonymousEntity.mId)));
        }).run();

        // With a null target, Message.obtain only packs the code 121 and the singleton id set as
        // obj, and routing is left to ApplicationMessageCenter.
        ApplicationMessageCenter.getInstance().sendLocalMessage(Message.obtain(null,
                121, Collections.singleton(anonymousEntity.mId)
        ));


        // Update the relationship states of the mask contact, or of the phone contact if there is no mask contact.
        Contact contact = Contact.findOneByGlobalId(DatabaseManager.getInstance(), anonymousEntity.mId);

        // A mask contact takes precedence. The phone contact found by app id is updated only when
        // no mask contact exists, and nothing happens if neither is found.
        if (contact == null) {
            PhoneContact phoneContact = PhoneContact.findOneByAppId(databaseManager, anonymousEntity.getId());
            if (phoneContact != null) {
                phoneContact.updateAppRelationship(anonymousEntity.mMyRelationshipState,
                        anonymousEntity.mTheirRelationshipState);
                phoneContact.save();
            }
        } else {
            contact.setRank(Contact.CONTACT_RANK_ACCEPTED);
            contact.updateRelationshipStates(anonymousEntity.mMyRelationshipState, anonymousEntity.mTheirRelationshipState);
        }
    }

    /**
     * Clears the bit with value 8 from both my and their relationship states of the stored contact
     * and keeps every other bit; for example 12 (8 | 4) becomes 4. Does nothing when no contact
     * has this global id.
     */
    public static void removeContact(long contactId) {
        Contact contact = Contact.findOneByGlobalId(DatabaseManager.getInstance(), contactId);

        if (contact != null) {
            contact.updateRelationshipStates(contact.getMyRelationshipState() & ~8,
                    contact.getTheirRelationshipState() & ~8);
        }
    }

    /**
     * Wipes the flags, name, image, email and phone of each chat participant of the contact. For
     * each one it records a fresh TempAnonymousEntity keyed by the participant's place identifier.
     * That entity carries the participant's anonymous id as its name only while the participant is
     * checked in.
     */
    public static void removeContactInformationFromChat(long contactId) {
        Set<Long> notifiableIds = Collections.singleton(contactId);

        DatabaseManager databaseManager = DatabaseManager.getInstance();
        Map<PlaceIdentifier, TempAnonymousEntity> anonymousEntityMap = new HashMap<>();
        for (ChatParticipant chatParticipant : ChatParticipant.findAllChatParticipantsByGlobalId(databaseManager, contactId)) {
            chatParticipant.setPersonalRelationshipExists(false);
            chatParticipant.setMyFlag(0);
            chatParticipant.setTheirFlag(0);
            chatParticipant.anonymizeName();
            chatParticipant.setImageUrl("");
            chatParticipant.setEmail("");
            chatParticipant.setPhoneNumber("");
            chatParticipant.save();

            TempAnonymousEntity anonymousEntity = new TempAnonymousEntity(chatParticipant.getGlobalId());
            if (chatParticipant.isCheckedIn()) {
                anonymousEntity.mName = chatParticipant.getAnonymousId();
            }

            // Keyed by place, so if two participants share a place identifier, the later one
            // replaces the earlier entry.
            anonymousEntityMap.put(chatParticipant.getPlaceIdentifier(), anonymousEntity);
        }

        QueryTask.build(() -> {
            Set<String> notifiableQueries;
            // With no participants, an entity built from the id alone drives the id-set variants
            // of the updates. Otherwise the per-place map drives overloads that receive the map
            // and empty strings.
            if (anonymousEntityMap.isEmpty()) {
                TempAnonymousEntity anonymousEntity = new TempAnonymousEntity(contactId);

                notifiableQueries = ChannelQueries.Update.removeDirectMessageNames(notifiableIds, null, !anonymousEntity.mRelationshipExists);

                notifiableQueries.addAll(
                        AnonymousPostItemQueries.Update.updateAnonymousPostsForRelationshipChange(notifiableIds, anonymousEntity));

                notifiableQueries.addAll(
                        AnonymousPostItemRecipientQueries.Update.updateRecipientsForNewRelationship(notifiableIds,
                                anonymousEntity.mMyRelationshipState, anonymousEntity.mTheirFlag,
                                anonymousEntity.getUserFriendlyName()));
            } else {
                notifiableQueries = ChannelQueries.Update.updateDirectMessage(contactId, anonymousEntityMap, false,
                        "", "");

                notifiableQueries.addAll(
                        AnonymousPostItemQueries.Update.updateAnonymousPostsForRelationshipChange(contactId, anonymousEntityMap,
                                "", ""));

                notifiableQueries.addAll(
                        AnonymousPostItemRecipientQueries.Update.updateRecipientsForPotentialNameChange(contactId, anonymousEntityMap, ""));
            }

            return notifiableQueries;
        }).async(true).notifyTables(true).writeCompletionListener(modifiedTables -> {
            new Handler(Looper.getMainLooper()).post(() -> ChatroomChannelCoordinator.getInstance()
                    .handleDirectMessageChange(notifiableIds));
        }).run();

        ApplicationMessageCenter.getInstance().sendLocalMessage(Message.obtain(null,
                121, notifiableIds
        ));
    }

    /**
     * Synchronously deletes the mask contact and removes mask information from the phone contact.
     * One background write then blocks the participant, purges their channels, deletes their posts
     * and updates recipient rows with state 16 and flag 0. Unlike the other methods, the
     * completion listener calls handleEntityBlock directly, without posting to the main looper.
     */
    public static void blockContact(long contactId) {
        DatabaseManager databaseManager = DatabaseManager.getInstance();

        // Delete the mask contact
        Contact.deleteByGlobalId(databaseManager, contactId);
        PhoneContact.removeMaskInformation(databaseManager, contactId);

        Set<Long> blockIdSet = Collections.singleton(contactId);

        QueryTask.build(() -> {
            // Block the associated participant
            Set<String> notifiableQueries = ChatParticipantQueries.Delete.blockParticipant(contactId);

            // Purge all channels for the blocked user.
            notifiableQueries.addAll(ChannelQueries.Delete.purgeAllChannels(contactId));

            // Delete all post items from the blocked user.
            notifiableQueries.addAll(AnonymousPostItemQueries.Delete.deleteAllBySender(contactId));

            // Update the recipient items receiving from the blocked user.
            notifiableQueries.addAll(AnonymousPostItemRecipientQueries.Update.updateRecipientsForNewRelationship(blockIdSet,
                    16, 0x0000, ""));

            return notifiableQueries;
        }).async(true).notifyTables(true).writeCompletionListener(modifiedTables -> {
            ChatroomChannelCoordinator.getInstance().handleEntityBlock(contactId);
        }).run();
    }
}
