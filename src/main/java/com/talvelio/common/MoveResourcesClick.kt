/*
 * Click listener that forwards every click to the dialog's MoveResources, ignoring the clicked
 * view.
 */
package com.talvelio.common

import android.content.res.Resources
import android.view.View

class MoveResourcesClick(
        private val resources: Resources, private val dialog: PartActionDialog
) : View.OnClickListener {
    override fun onClick(view: View?) { dialog.MoveResources() }
}
