/*
 * Removes a dictionary by deleting its local file and dropping its entry from the JSON array
 * stored under "dictionaries" in the app preferences, then dismisses the dialog. The file is
 * deleted before the preferences are touched.
 */
package com.manage

import android.app.Dialog
import android.text.TextUtils
import com.exception.ELog
import com.manage.WordInformationManager.Dictionary
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class RemoveDictionaryRunner(
    private val dic: Dictionary,
    private val dialog: Dialog
) : Function0<Unit> {
    override fun invoke() {
		val file = File(dic.fileLocation)
		if (file.exists()) file.delete()

		try {
			val prefs = SettingsManager.appPreferences
			val dicsStr = prefs.getString("dictionaries", "")
			if (!TextUtils.isEmpty(dicsStr)) {
				val dicsJson = JSONArray(dicsStr)
				val newDicsJson = JSONArray()
				val dicObjects = (0 until dicsJson.length())
                    .map { dicsJson.getJSONObject(it) }
				val keptDicObjects = ArrayList<JSONObject>()
				// Keep every stored dictionary that does not match the removed one
				for (element in dicObjects) {
					// An entry is dropped if its url matches dic.urlOnline or its file name
					// matches dic.fileName, ignoring case; a blank field on dic never matches. For
					// example, with a blank urlOnline and fileName "a.db", an entry whose
					// file_name is "A.DB" is removed. An entry missing either key throws here.
					if ((dic.urlOnline.isNullOrBlank() || !dic.urlOnline.equals(
							element.getString("url_online"),
							true
						)) &&
						(dic.fileName.isNullOrBlank() || !dic.fileName.equals(
							element.getString("file_name"),
							true
						))
					) {
						keptDicObjects.add(element)
					}
				}

				for (m in keptDicObjects) {
					newDicsJson.put(m)
				}
				prefs.edit().putString("dictionaries", newDicsJson.toString()).commit()
			}

		} catch (e: Exception) {
			ELog.Log("Error on online dictionaries (Remove)")
			// Any parse or key error wipes the whole stored list rather than keeping the old one.
			SettingsManager.appPreferences.edit().putString("dictionaries", "").commit()
		}
		dialog.dismiss()
    }
}
