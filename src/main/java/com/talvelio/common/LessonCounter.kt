/*
 * Increments the shared IntRef for each lesson passed in whose main resource is stored somewhere,
 * ignoring the index array.
 */
package com.talvelio.common

import com.database.PartData.PartLesson
import com.manage.ResourceManager
import kotlin.jvm.internal.Ref.IntRef

class LessonCounter(private val cnt: IntRef) : Function2<PartLesson, IntArray, Unit> {
    override fun invoke(lesson: PartLesson, indices: IntArray) {
        if (ResourceManager.ResourceLocation(lesson) != ResourceManager.Storage.NONE)
            cnt.element++
    }
}
