package com.manage

import com.manage.WordInformationManager.Dictionary
import java.util.Comparator

// Orders dictionaries by their position in the saved order list, higher positions first
class DictionaryOrderComparator(
    private val dictionaryOrder: ArrayList<Int>
) : Comparator<Dictionary> {
    override fun compare(dictionary1: Dictionary, dictionary2: Dictionary): Int {
        // Positions are looked up by each dictionary's hashCode, so the list must hold those hash
        // values.
        val pos1 = dictionaryOrder.indexOf(dictionary1.hashCode())
        val pos2 = dictionaryOrder.indexOf(dictionary2.hashCode())
        // Returns 1 when dictionary2 sits later in the list, so later positions sort first; a
        // dictionary missing from the list gets -1 and sorts last.
        return if (pos2 == pos1) 0 else if (pos2 > pos1) 1 else -1
    }
}
