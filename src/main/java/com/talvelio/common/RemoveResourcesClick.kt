/*
 * Starts resource removal through the dialog, then disables the button so it cannot be clicked
 * again for another removal.
 */
package com.talvelio.common

import android.content.res.Resources
import android.view.View
import android.widget.Button

class RemoveResourcesClick(private val button: Button, private val resources: Resources, private val dialog: PartActionDialog)
    : View.OnClickListener {
    override fun onClick(view: View?) {
        dialog.RemoveResources()
        button.isEnabled = false
    }
}
