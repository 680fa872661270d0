/*
 * Turns the collection JSON into a map of PartCommon keyed by id from "collection_list" and a list
 * of CollectionLayout from "layouts", both built with appNum.
 */
package com.manage

import android.util.Pair
import com.database.PartData
import org.json.JSONObject

internal class CollectionPreviewParser(private val appNum: Int) :
  (String) -> Pair<Map<Int, PartData.PartCommon>, List<PartData.CollectionLayout>> {
  override fun invoke(rs: String): Pair<Map<Int, PartData.PartCommon>, List<PartData.CollectionLayout>> {
    val obj = JSONObject(rs)
    val jsonArr = obj.getJSONArray("collection_list")
    // If two entries share an id, associate keeps the later one.
    val collectionIdHash = 0.until(jsonArr.length()).associate {
      val js = jsonArr.getJSONObject(it)
      val part = PartData.PartCommon(js, appNum)
      part.id to part
    }
    val jsonLayoutArr = obj.getJSONArray("layouts")
    val layouts = 0.until(jsonLayoutArr.length()).map {
      val js = jsonLayoutArr.getJSONObject(it)
      PartData.CollectionLayout(js, appNum)
    }
    return Pair(collectionIdHash, layouts)
  }
}
