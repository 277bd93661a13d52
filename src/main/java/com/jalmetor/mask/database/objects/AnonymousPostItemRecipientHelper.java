package com.jalmetor.mask.database.objects;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.R;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.objects.TempAnonymousEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper methods for performing actions on the recipients of Anonymous Post Items.
 */

public class AnonymousPostItemRecipientHelper {


    /**
     * Keyed by global id; when the list holds the same id twice, the later recipient replaces the
     * earlier one.
     */
    public static Map<Long, TempAnonymousEntity> createRecipientMap(List<AnonymousPostItemRecipient> recipients) {
        Map<Long, TempAnonymousEntity> recipientMap = new HashMap<>();
        for (AnonymousPostItemRecipient recipient : recipients) {
            long entityId = recipient.getGlobalId();
            TempAnonymousEntity entity = new TempAnonymousEntity(recipient, false);
            recipientMap.put(entityId, entity);
        }

        return recipientMap;
    }

    /**
     * Unlike createRecipientMap, keeps every recipient that shares a global id, in list order; for
     * example, ids [3, 3, 8] give 3 mapped to two entries and 8 to one.
     */
    public static Map<Long, List<AnonymousPostItemRecipient>> createRecipientIdMap(List<AnonymousPostItemRecipient> recipients) {
        Map<Long, List<AnonymousPostItemRecipient>> recipientMap = new HashMap<>();
        for (AnonymousPostItemRecipient recipient : recipients) {
            long entityId = recipient.getGlobalId();
            List<AnonymousPostItemRecipient> recipientsOfEntityId = recipientMap.get(entityId);
            if(recipientsOfEntityId == null){
                recipientsOfEntityId = new ArrayList<>();
                recipientMap.put(entityId, recipientsOfEntityId);
            }

            recipientsOfEntityId.add(recipient);
        }

        return recipientMap;
    }

    public static List<Long> createRecipientIdList(List<AnonymousPostItemRecipient> recipients) {
        List<Long> recipientsIds = new ArrayList<>();
        for (AnonymousPostItemRecipient recipient : recipients) {
            recipientsIds.add(recipient.getGlobalId());
        }

        return recipientsIds;
    }

    public static String populateContent(String capsule, Map<Long, TempAnonymousEntity> recipientsMap) {
        Pattern pattern = Pattern.compile("\\[mask://\\d+\\]|@mask://\\d+");
        Matcher matcher = pattern.matcher(capsule);

        StringBuffer res = new StringBuffer();

        while (matcher.find()) {
            // Removing the scheme leaves only the decoration around the digits, which
            // parseEntityIdFromDecoratedNumber then strips.
            String match = matcher.group().replace("mask://", ""); // @12234 // [12235]
            long globalId = parseEntityIdFromDecoratedNumber(match);
            TempAnonymousEntity recipient = recipientsMap.get(globalId);
            String name;

            if (recipient == null || recipient.getUserFriendlyName().trim().isEmpty()) {
                name = Application.get().getString(R.string.two_dashes);
            } else {
                name = Application.get().getString(R.string.at_name,
                        (globalId == AccountManager.getInstance().getEntityId()) ? Application.get().getString(R.string.you) : recipient.getUserFriendlyName());
            }

            matcher.appendReplacement(res, Matcher.quoteReplacement(name));
        }
        // Copies the text after the last token, or the whole input when there was no token.
        matcher.appendTail(res);
        return res.toString();
    }

    private static long parseEntityIdFromDecoratedNumber(String decoratedNumber) { // ie. @12334
        return Long.valueOf(decoratedNumber.substring(1,
                (decoratedNumber.charAt(0) == '@') //If the decoratedNumber starts with '@' there is no closing character, otherwise it ends with ']'
                        ? decoratedNumber.length()
                        : decoratedNumber.length() - 1));
    }
}
