/*
 * Turns catalog JSON into a tree of parts and can write part metadata back to JSON. LoadCollection
 * decrypts the bytes through ResourceManager, gunzips them and reads them as UTF-8 JSON, then
 * builds a PartCollection. Each PartCommon constructor builds its own children, so the whole tree
 * is built from that one call. The private GetJson* helpers read optional fields with a fallback
 * default, one nesting level deep when a subKey is given. Media, text and thumbnail URLs are
 * stored raw and passed through DownloadManager.GetMirroredUrl on every read.
 */
package com.database

import com.bumptech.glide.load.model.GlideUrl
import com.manage.DownloadManager
import com.manage.ResourceManager
import com.talvelio.common.util.StringFormatPersian
import com.talvelio.common.util.ZApplication
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.InputStreamReader
import java.net.URI
import java.util.Locale
import java.util.zip.GZIPInputStream
import org.json.JSONArray
import org.json.JSONObject

object PartData {
	val TYPE_AUD = 0
	val TYPE_VID = 1
	val TYPE_NAN = -1

	val INDEX_TEXT = 1
	val INDEX_URL_TEXT = 1
	val INDEX_MEDIA = 0
	val INDEX_URL_MEDIA = 0

	class MixString(val en: String = "", val fa: String = "") {
		/**
		 * Chooses fa when ZApplication.isFarsi is set and en otherwise, with no fallback to the
		 * other language when the chosen one is empty.
		 */
		val value get() = if (ZApplication.isFarsi) fa else en

		/**
		 * True when either language is missing, e.g. en "Hi" with fa "" gives true.
		 */
		fun isEmpty(): Boolean {
			return en.isEmpty() || fa.isEmpty()
		}
	}

	/**
	 * Getters mirror the stored raw URL on each access, so a change of mirror takes effect without
	 * reparsing; every read creates a new GlideNoHostUrl.
	 */
	class ThumbUrl internal constructor(square: String, wide: String, tall: String) {
		private val wideUrl = GlideNoHostUrl(wide)
		private val squareUrl = GlideNoHostUrl(square)
		private val tallUrl = GlideNoHostUrl(tall)

		val wide get() = GlideNoHostUrl(DownloadManager.GetMirroredUrl(wideUrl.toStringUrl()))
		val square get() = GlideNoHostUrl(DownloadManager.GetMirroredUrl(squareUrl.toStringUrl()))
		val tall get() = GlideNoHostUrl(DownloadManager.GetMirroredUrl(tallUrl.toStringUrl()))
	}

	// Cache key is the URL path only, so the same image from different mirrors shares one entry
	class GlideNoHostUrl(url: String) : GlideUrl(url) {
		/**
		 * URI.path drops scheme, host and query, so two URLs that differ only in host or query map
		 * to one cache entry.
		 */
		override fun getCacheKey(): String {
			return URI(toStringUrl()).path
		}
	}

	class Difficulty internal constructor(val total: Float, val word: Float, val sentence: Float, val pace: Float)

	open class Part

	open class PartMinimal(json: JSONObject, val appNum: Int) : Part() {
		val title = GetJsonMixString(json, "title", "")
		val desc = GetJsonMixString(json, "desc", "")
		val subtitle = GetJsonMixString(json, "subtitle", "")
		/**
		 * A missing thumbnail_url object leaves all three URLs as empty strings.
		 */
		val thumbUrl = ThumbUrl(
			GetJsonString(json, "thumbnail_url", "", "square"),
			GetJsonString(json, "thumbnail_url", "", "wide"),
			GetJsonString(json, "thumbnail_url", "", "tall")
		)
	}

	open class PartCommon internal constructor(json: JSONObject, appNum: Int) : PartMinimal(json, appNum) {
		val id = GetJsonInt(json, "id", -1)
		val license = GetJsonString(json, "license", "")
		val duration = GetJsonInt(json, "duration", 0)
		val translate = GetJsonBoolean(json, "translate", false)
		val descURL = GetJsonString(json, "desc_url", "")
		val words = GetJsonIntArray(json, "word_list")
		val phrases = GetJsonIntArray(json, "phrase_list")
		val phrasals = GetJsonIntArray(json, "phrasal_list")
		val difficulty = Difficulty(
			GetJsonFloat(json, "difficulty", 0f, "total"),
			GetJsonFloat(json, "difficulty", 0f, "word"),
			GetJsonFloat(json, "difficulty", 0f, "sentence"),
			GetJsonFloat(json, "difficulty", 0f, "pace")
		)
		val slug = GetJsonString(json, "slug", "NA")
		/**
		 * Used only when num_words is absent. A missing word_list counts as -1, so word_list
		 * absent, 3 phrases and no phrasals gives 2; 10 words, 3 phrases and 2 phrasals gives 15.
		 */
		val numWords = GetJsonInt(json, "num_words", (words?.size ?: -1) + (phrases?.size ?: 0) + (phrasals?.size ?: 0))
		val children: Array<Part?>?
		var lastVisit = 0
		var listenTime = 0f

		init {
			children = if (json.has("children")) {
				val children = json.getJSONArray("children")
				Array(children.length()) {
					val node = children.getJSONObject(it)
					// Node with children and text_url becomes a PartLesson; node with children
					// only becomes a PartCommon; any node without children becomes a PartContent.
					// Children are never built as PartCollection.
					if (node.has("children")) if (node.has("text_url")) PartLesson(
						node,
						appNum
					) else PartCommon(node, appNum) else PartContent(node)
				}
			} else null
		}

		/**
		 * Depth-first pre-order walk: a node is visited before its children. The path holds child
		 * indexes from the starting node, so calling with null passes an empty path for the root
		 * and passes [2, 0] for the lesson at children[2].children[0]. PartContent children are
		 * skipped. plus returns a new array, so sibling paths never share storage.
		 */
		fun ApplyToAllLessons(path: IntArray?, runnable: (PartLesson, IntArray) -> Unit) {
			if (this is PartLesson) {
				runnable(this, path ?: intArrayOf())
			}
			if (children != null) {
				for ((idx, p) in children.withIndex()) {
					val newPath = path?.plus(idx) ?: intArrayOf(idx)
					if (p is PartCommon) p.ApplyToAllLessons(newPath, runnable)
				}
			}
		}

		/**
		 * Writes title and desc as nested en/fa objects and difficulty as a nested object,
		 * matching the shape the constructor reads. Thumbnails are written as already-mirrored
		 * URLs. Null word, phrase and phrasal lists become empty arrays. subtitle, num_words and
		 * children are not written.
		 */
		fun toJsonString(): String {
			val obj = JSONObject()
			obj.put("title", JSONObject(mapOf("en" to title.en, "fa" to title.fa)))
			obj.put("desc", JSONObject(mapOf("en" to desc.en, "fa" to desc.fa)))
			obj.put(
				"thumbnail_url", JSONObject(
					mapOf(
						"square" to thumbUrl.square.toStringUrl(),
						"wide" to thumbUrl.wide.toStringUrl(),
						"tall" to thumbUrl.tall.toStringUrl()
					)
				)
			)
			obj.put("id", id)
			obj.put("duration", duration)
			obj.put("translate", translate)
			obj.put("desc_url", descURL)
			obj.put("slug", slug)
			obj.put("license", license)
			obj.put("word_list", JSONArray().apply { words?.forEach { this.put(it) } })
			obj.put("phrase_list", JSONArray().apply { phrases?.forEach { this.put(it) } })
			obj.put("phrasal_list", JSONArray().apply { phrasals?.forEach { this.put(it) } })

			obj.put(
				"difficulty", JSONObject(mapOf(
					"total" to difficulty.total,
					"word" to difficulty.word,
					"sentence" to difficulty.sentence,
					"pace" to difficulty.pace
				))
			)
			return obj.toString()
		}
	}

	class PartContent internal constructor(json: JSONObject) : Part() {
		/**
		 * A missing type defaults to "txt", which GetResourceType maps to TYPE_AUD.
		 */
		val type = GetResourceType(GetJsonString(json, "type", "txt"))
		val duration = GetJsonInt(json, "duration", 0)
		val size = GetJsonString(json, "size", "NA")
		private val rawUrlMedia = GetJsonString(json, "media_url", "")
		/**
		 * A missing milestone array becomes an empty array, never null.
		 */
		val milestone = GetJsonFloatArray(json, "milestone") ?: FloatArray(0)

		val urlMedia
			get() = DownloadManager.GetMirroredUrl(rawUrlMedia)

		/**
		 * The extension is taken from the last '.' in the mirrored URL. For an audio URL ending in
		 * clip.mp3 with index 2, the result is "audio2.mp3"; a URL with no dot gives "audio2".
		 * Every type other than TYPE_AUD, including TYPE_NAN, gets the "video" prefix.
		 */
		fun GetResourceName(index: Int): String {
			val extension: String = if (!urlMedia.contains(".")) "" else urlMedia.substring(urlMedia.lastIndexOf("."))

			return if (type == TYPE_AUD)
				"audio" + index + extension
			else
				"video" + index + extension
		}
	}

	class PartLesson internal constructor(json: JSONObject, appNum: Int) : PartCommon(json, appNum) {
		val version = GetJsonInt(json, "version", 1)

		private val rawUrlText = GetJsonString(json, "text_url", "")
		val urlText
			get() = DownloadManager.GetMirroredUrl(rawUrlText)

		var playerPos = 0L

		/**
		 * Depends only on id, so a lesson without an id gets "text-1.bin".
		 */
		fun GetResourceName(): String {
			return "text$id.bin"
		}
	}

	class PartCollection internal constructor(json: JSONObject, appNum: Int) : PartCommon(json, appNum) {
		/**
		 * Strips leading and trailing characters at or below space, which covers control
		 * characters as well as blanks.
		 */
		val author = GetJsonString(json, "author", "").trim { it <= ' ' }
		val publisher = GetJsonString(json, "publisher", "")
		val publisherDesc = GetJsonMixString(json, "publisher_desc", "")
		val publisherLink = GetJsonString(json, "publisher_link", "")
	}

	/**
	 * Works in one of two modes. In collection mode collectionList holds ids and customItems is
	 * null; otherwise customItems holds named PartMinimal entries and collectionList is null.
	 */
	class CollectionLayout {
		val isCollection: Boolean
		val title: MixString
		val topology: Int
		val rowCount: Int
		val imageSize: FloatArray
		val rootWidth: Float
		val hideSubtitle: Boolean
		val collectionList: IntArray?
		val customItems: List<Pair<String, PartMinimal>>?

		internal constructor(title: MixString, mTopology: Int, mRowCount: Int, mCollectionList: IntArray, imageSize: FloatArray = floatArrayOf(0f, 0f), rootWidth: Float = 0f, hideSubtitle: Boolean = false) {
			// Layouts built in code are always in collection mode.
			isCollection = true
			this.title = title
			topology = mTopology
			rowCount = mRowCount
			this.imageSize = imageSize
			this.rootWidth = rootWidth
			this.hideSubtitle = hideSubtitle
			collectionList = mCollectionList
			customItems = null
		}

		/**
		 * thumb_size is required, and the !! throws if it is missing or null. Depending on
		 * is_collection, "collections" or "custom_items" must also be present, or a JSONException
		 * is thrown.
		 */
		internal constructor(json: JSONObject, appNum: Int) {
			isCollection = GetJsonBoolean(json, "is_collection", true)
			title = GetJsonMixString(json, "title", "")
			topology = GetJsonInt(json, "topology", 0)
			rowCount = GetJsonInt(json, "row_count", 1)
			imageSize = GetJsonFloatArray(json, "thumb_size")!!
			rootWidth = GetJsonFloat(json, "root_width", 0f)
			hideSubtitle = GetJsonBoolean(json, "hide_subtitle", false)

			if (isCollection) {
				val colListJson = json.getJSONArray("collections")
				collectionList = IntArray(colListJson.length()) { colListJson.getInt(it) }
				customItems = null
			} else {
				val items = json.getJSONObject("custom_items")
				val names = items.names()
				collectionList = null
				// For an empty custom_items object names() returns null, but the range is then
				// empty, so the !! is never reached.
				customItems = (0 until items.length()).map {
					val k = names!!.getString(it)
					val v = items.getJSONObject(k)
					k to PartMinimal(v, appNum)
				}
			}
		}

	}

	/**
	 * The steps run in a fixed order: decrypt, then decompress, then decode as UTF-8. Returning
	 * from inside the nested use blocks closes every stream. Corrupt, unencrypted or malformed
	 * input throws instead of returning a partial collection.
	 */
	fun LoadCollection(bytes: ByteArray, appNum: Int): PartCollection {
		ByteArrayInputStream(bytes).use { byteArrayInputStream ->
			GZIPInputStream(ResourceManager.GetDecryptionStream(byteArrayInputStream)).use { gzipInputStream ->
				InputStreamReader(gzipInputStream, Charsets.UTF_8).use { inputStreamReader ->
					BufferedReader(inputStreamReader, DEFAULT_BUFFER_SIZE).use { bufferedReader ->
						return PartCollection(JSONObject(bufferedReader.readText()), appNum)
					}
				}
			}
		}
	}

	private fun GetResourceType(t: String): Int {
		// Matching ignores case using the default locale, so "TXT" gives TYPE_AUD, "Vid" gives
		// TYPE_VID and any other string gives TYPE_NAN.
		return if (t.lowercase(Locale.getDefault()).contentEquals("txt")) TYPE_AUD else if (t.lowercase(Locale.getDefault()).contentEquals("vid")) TYPE_VID else TYPE_NAN
	}

	/**
	 * isNull is true both for a missing key and for JSON null, and either case returns def. With a
	 * subKey, the helper recurses into the nested object with the same default; a non-object value
	 * under key then throws.
	 */
	private fun GetJsonBoolean(json: JSONObject, key: String?, def: Boolean, subKey: String? = null): Boolean {
		var r = def
		if (!json.isNull(key))
			r = if (subKey == null) json.getBoolean(key) else GetJsonBoolean(json.getJSONObject(key), subKey, r)
		return r
	}

	private fun GetJsonInt(json: JSONObject, key: String?, def: Int, subKey: String? = null): Int {
		var r = def
		if (!json.isNull(key))
			r = if (subKey == null) json.getInt(key) else GetJsonInt(json.getJSONObject(key), subKey, r)
		return r
	}

	private fun GetJsonFloat(json: JSONObject, key: String?, def: Float, subKey: String? = null): Float {
		var r = def
		if (!json.isNull(key))
			r = if (subKey == null) json.getDouble(key).toFloat() else GetJsonFloat(json.getJSONObject(key), subKey, r)
		return r
	}

	private fun GetJsonString(json: JSONObject, key: String, def: String, subKey: String? = null): String {
		var r = def
		if (!json.isNull(key))
			r = if (subKey == null) json.getString(key) else GetJsonString(json.getJSONObject(key), subKey, r)
		return r
	}

	/**
	 * Each language falls back to def on its own, so an object with only en yields a MixString
	 * whose isEmpty is true when def is empty.
	 */
	private fun GetJsonMixString(json: JSONObject, key: String, def: String): MixString {
		val en = GetJsonString(json, key, def, "en")
		val fa = GetJsonString(json, key, def, "fa")
		return MixString(en, fa)
	}

	/**
	 * Absent or null gives null, while an empty array gives an empty IntArray; numWords tells
	 * these two apart.
	 */
	private fun GetJsonIntArray(json: JSONObject, key: String?): IntArray? {
		var r: IntArray? = null
		if (!json.isNull(key)) {
			val jsonArray = json.getJSONArray(key)
			r = IntArray(jsonArray.length()) { jsonArray.getInt(it) }
		}
		return r
	}

	private fun GetJsonFloatArray(json: JSONObject, key: String?): FloatArray? {
		var r: FloatArray? = null
		if (!json.isNull(key)) {
			val jsonArray = json.getJSONArray(key)
			r = FloatArray(jsonArray.length()) { jsonArray.getDouble(it).toFloat() }
		}
		return r
	}


	/**
	 * Fields are weighted from the right as seconds, minutes, hours, so "1:02:03" gives 3 + 120 +
	 * 3600 = 3723 and "45" gives 45. A trailing empty field is dropped, so "2:" gives 2. Four or
	 * more fields overrun weights, and a non-numeric field throws NumberFormatException.
	 */
	fun DecodeTime(d: String): Int {
		var seconds = 0
		val fields = d.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
		val weights = intArrayOf(1, 60, 3600)
		for (i in fields.indices) {
			seconds += fields[fields.size - i - 1].toInt() * weights[i]
		}
		return seconds
	}

	/**
	 * With 125 seconds and left-to-right order, h = 0 and the result is 02':05". With 3723
	 * seconds, h = 1 and the result is 01:02', with the seconds dropped. The RTL branch writes the
	 * same fields in reverse order, and the string is then passed to StringFormatPersian.format
	 * along with isRTL.
	 */
	fun EncodeTime(seconds: Int, isRTL: Boolean): String {
		val s = seconds % 60
		val m = seconds % 3600 / 60
		val h = seconds / 3600
		val str = if (isRTL) {
			if (h == 0) String.format("\"%02d:'%02d", s, m)
			else String.format("'%02d:%02d", m, h)
		} else {
			if (h == 0) String.format("%02d':%02d\"", m, s)
			else String.format("%02d:%02d'", h, m)
		}
		return StringFormatPersian.format(str, isRTL)
	}

}
