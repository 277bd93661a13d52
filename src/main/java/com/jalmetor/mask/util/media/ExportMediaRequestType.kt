/*
 * Models the two export modes: Save, and Share with an optional caption.
 */
package com.jalmetor.mask.util.media

sealed class ExportMediaRequestType {
  object Save : ExportMediaRequestType()
  data class Share(val label: String? = null) : ExportMediaRequestType()
}
