/*
 * Success callback that ignores its result, attached when launching the review flow.
 */
package com.lorvavo.engineering.mukku.keymemo

import com.google.android.play.core.tasks.OnSuccessListener

object VoidResultListener : OnSuccessListener<Void> {
    override fun onSuccess(result: Void?) {}
}
