/*
 * Identifies a word or phrase by numeric id plus type and lets it travel in a Parcel.
 */
package com.database

import android.os.Parcel
import android.os.Parcelable

data class WPId(val id: Int, val type: WpType) : Parcelable {
    constructor(id: WPId) : this(id.id, id.type)

    /**
     * Reads the fields in the order writeToParcel writes them; the type comes back by ordinal, not
     * by v.
     */
    constructor(parcel: Parcel) : this(parcel.readInt(), WpType.values()[parcel.readInt()])

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(type.ordinal)
    }

    override fun describeContents(): Int {
        return 0
    }

    enum class WpType(val v: Int) {WORD(1), PHRASE(2), PHRASAL_VERB(3);}

    companion object CREATOR : Parcelable.Creator<WPId> {
        override fun createFromParcel(parcel: Parcel): WPId {
            return WPId(parcel)
        }

        override fun newArray(size: Int): Array<WPId?> {
            return arrayOfNulls(size)
        }

        /**
         * Matches on v rather than ordinal: 2 gives PHRASE, while 0 or 4 throw.
         */
        fun ValueToWpType(value: Int) : WpType {
            WpType.values().forEach { wpType->
                if(wpType.v == value){
                    return wpType
                }
            }

            throw RuntimeException("not found")
        }

        /**
         * All three types map to the same value instance, so a mutable value is shared by every
         * key.
         */
        fun <T> EmptyWpTypeMap(value: T) : MutableMap<WpType, T> {
            return WpType.values().associate { it to value }.toMutableMap()
        }
    }
}
