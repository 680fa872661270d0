/*
 * Forwards a server reply for the add-dictionary dialog to
 * WordInformationManager.HandleServerResponse, together with the activity and dialog it was
 * created for.
 */
package com.manage

import com.afollestad.materialdialogs.MaterialDialog
import com.talvelio.common.util.ZActivity

class AddDictionaryResponseHandler(
    private val act: ZActivity,
    private val dialog: MaterialDialog
) : (Boolean, ByteArray) -> Unit {
    override fun invoke(success: Boolean, rs: ByteArray) {
        // The raw response bytes are decoded as UTF-8 before being handed on.
        WordInformationManager.HandleServerResponse(
            act,
            dialog,
            success,
            String(rs, Charsets.UTF_8)
        )
    }
}
