package com.valleno.mobileguardian

import android.content.Intent
import android.net.Uri

/**
 * A recovery guide entry: its title, instructions, and the intent action it opens, with an optional URL and
 * fallback action.
 */
data class RecoveryShortcut(
  val title: String,
  val instructions: String,
  val action: String,
  val url: String? = null,
  val fallback: String? = null,
) {
  /**
   * Data is set only when a URL exists; settings actions go without one.
   */
  fun intent(): Intent = Intent(action).also { open -> url?.let { open.data = Uri.parse(it) } }
}
