/*
 * Declares a screen that adds no members to ChildActivity.
 */
package com.jalmetor.mask.settings

import com.jalmetor.mask.activities.ChildActivity

class AppreciationActivity : ChildActivity()
