/*
 * Moves each jsoup element's id attribute into data-id and drops the id; elements without an id
 * are left as they are.
 */
package com.talvelio.common.widget

import org.jsoup.select.Elements

object ConvertIdToData : (Elements) -> Unit {
    override fun invoke(array: Elements) {
        for (el in array) {
            if (el.hasAttr("id")) {
                el.attr("data-id", el.attr("id"))
                el.removeAttr("id")
            }
        }
    }
}
