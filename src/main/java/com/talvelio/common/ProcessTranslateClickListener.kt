/*
 * Handles the translate button. With no translation languages, it pauses playback and offers to
 * add a translation through ProcessTranslateEditorAction. Otherwise, if PurchaseManager allows the
 * count-limited feature, it shows the language popup or toggles the inline translation. Without
 * that allowance, it pauses playback and shows the purchase-required dialog.
 */
package com.talvelio.common

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.manage.PurchaseManager

internal class ProcessTranslateClickListener(
    val activity: PlayerActivity,
    private val translateLang: Array<String>,
    private val showPopup: Boolean
) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (translateLang.isEmpty()) {
            activity.audioPlayerSrv?.Pause()
            MaterialDialog(activity)
                .message(R.string.addTranslate)
                .positiveButton(R.string.yes, click = ProcessTranslateEditorAction(this))
                .negativeButton(R.string.no)
                .apply {
                    // Styles the dialog before it is shown.
                    activity.ConfigMaterialDialogComponents(this)
                    show()
                }
        } else {

            if (PurchaseManager.GetCountLimitedFeaturesAvailablity()) {
                // The showPopup flag picks between choosing a language and simply toggling
                // translation on or off.
                if (showPopup)
                    activity.translateListPopup.show()
                else
                    activity.lessonText.ToggleTranslate()
            } else {
                activity.audioPlayerSrv?.Pause()
                PurchaseManager.ShowPurchaseRequiredDialog(activity, PurchaseManager.PRODUCT_FEATURES, R.string.purchase_required_translate)
            }

        }
    }
}
