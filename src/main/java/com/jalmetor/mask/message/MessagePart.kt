/*
 * Describes the parts of a message as one sealed type: recipient ids, text, attachments, or text
 * and attachments together.
 */
package com.jalmetor.mask.message

import com.jalmetor.mask.objects.AttachmentResource

sealed class MessagePart {

  data class Recipients(val recipientIds: Set<Long>): MessagePart()

  data class TextContent(val content: CharSequence): MessagePart()

  data class Attachments(val attachments: List<AttachmentResource>): MessagePart()

  data class Multipart(val textContent: TextContent, val attachments: Attachments):
          MessagePart()
}
