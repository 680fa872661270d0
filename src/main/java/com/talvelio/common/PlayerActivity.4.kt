package com.talvelio.common

import android.content.Intent
import android.os.Handler
import android.os.Message
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import com.database.PartData
import com.database.WPId
import com.exception.ELog
import com.exception.EelException
import com.manage.DatabaseManager
import com.manage.DownloadManager
import com.manage.PurchaseManager
import com.talvelio.common.util.ZActivity
import com.talvelio.common.widget.HLWebView
import org.json.JSONObject

class PlayerActivity : ZActivity() {

	private lateinit var seekBar: SeekBar

	var selectingInProgress = false

	private lateinit var audioStat: TextView
	private lateinit var retry: ImageButton
	private lateinit var contentChanger: ImageButton
	private lateinit var contactUs: Button
	private lateinit var error: TextView
	private lateinit var loading: ProgressBar
	private var mActionModeCallerIsMain: Boolean = false
	private var mActionMode: ActionMode? = null

	private var currentContentInd: Int = 0

	private var appNum = -1
	private var collectionId = -1

	private var receivedWPLeitnerPack: Array<DatabaseManager.Companion.WPLeitnerPack?>? = null
	private var selectedWPId: Array<WPId>? = null
	private var selectedSentence: String? = null
	private var selectedSentenceAddr: String? = null

	private lateinit var lessonText: HLWebView

	enum class LoadStat {
		UNINITIALIZED,
		INITIALIZING,
		INITIALIZED
	}
	enum class ResourceStat {
		UNKNOWN,
		DOWNLOADING,
		AVAILABLE
	}

	private var resourceState: ResourceStat? = null
	private var partInit: LoadStat? = null
	private var textInit: LoadStat? = null
	var milestonesInit: LoadStat? = null
	private var mediaInit: LoadStat? = null

	private var hasError = false

	private var part: PartData.PartLesson? = null
	private lateinit var milestone: FloatArray

	var wordDatabaseIsNotEmpty = false

	val handler = Handler()

	private val refreshTime: Int = 0
	var isAudioLesson = false

	private var audioPlayerSrv: AudioPlayerService? = null

	/**
	 * Each stage runs once its predecessors report INITIALIZED; this is called again as handlers
	 * complete, so every step must be safe to repeat.
	 */
	private fun LoadManager() {
		if (part == null) return
		// Moving to INITIALIZING before the async call keeps a repeated call from issuing a second
		// GetParts request.
		if (partInit == LoadStat.UNINITIALIZED) {
			partInit = LoadStat.INITIALIZING
			DatabaseManager.GetParts(appNum, intArrayOf(part!!.id),
					WeakReferenceHandler(GetPartHandler))
		}

		LoadText()

		if (milestonesInit == LoadStat.INITIALIZED) {
			LoadMedia()
		}

		// The loading spinner stays up until both part and text are ready, and never hides over a
		// shown error.
		if (!hasError && partInit == LoadStat.INITIALIZED && textInit == LoadStat.INITIALIZED) {
			loading.visibility = View.GONE
			findViewById<View>(R.id.word_drawer).visibility = View.VISIBLE
		}

		// Playback starts only after media, part and text are all ready.
		if (mediaInit == LoadStat.INITIALIZED && partInit == LoadStat.INITIALIZED && textInit == LoadStat.INITIALIZED) {
			StartPlaying()
		}
	}

	var idSlugList: Array<Pair<Int, String>>? = null

	fun ShowError(msg: String, retriable: Boolean = true) {
		findViewById<View>(R.id.word_drawer).visibility = View.GONE
		loading.visibility = View.GONE
		error.text = msg
		error.visibility = View.VISIBLE
		if(retriable)
			retry.visibility = View.VISIBLE
		hasError = true
	}

	fun Retry(view : View?) {
		loading.visibility = View.VISIBLE
		error.visibility = View.GONE
		retry.visibility = View.GONE
		contactUs.visibility = View.GONE
		findViewById<View>(R.id.word_drawer).visibility = View.GONE
		hasError = false
		InitializeManager()
	}

	fun ContactUs(v: View) {
		val i = Intent(this, ContactUsActivity::class.java)
		startActivity(i)
	}

	/**
	 * Steps run in order: fetch the collection if no part is known, then check the word database,
	 * then load content; each handler calls back in here to advance.
	 */
	private fun InitializeManager() {
		if (part == null) {
			DatabaseManager.GetCollection(appNum, collectionId, WeakReferenceHandler(GetCollectionHandler))
		}
		else if (!wordDatabaseIsNotEmpty) {
			DatabaseManager.CheckEmptyWPDatabase(WeakReferenceHandler(EmptyWordDatabaseHandler))
		}
		else {
			Initialize()
		}
	}
	private fun Initialize() {
		// Handlers can arrive after the activity starts finishing, so loading stops here.
		if(isFinishing) return

		ELog.Log("PlayerActivity loading content $currentContentInd")

		val content = (part!!.children!![currentContentInd] as PartData.PartContent)
		isAudioLesson = content.type == PartData.TYPE_AUD
		if (part!!.children!!.size > 1) {
			contentChanger.visibility = View.VISIBLE
			contentChanger.setImageResource(if (isAudioLesson) R.drawable.ic_movie else R.drawable.ic_music)
			contentChanger.setOnClickListener(object : View.OnClickListener {
				override fun onClick(view: View?) {
					// Cycles through the part's contents, wrapping from the last back to the
					// first.
					var i = currentContentInd + 1
					if (i >= part!!.children!!.size)
						i = 0
					if (i != currentContentInd) {
						// The position is saved and media and text reset so the next content
						// reloads from scratch.
						part!!.setPlayerPos(playerPosition)
						audioPlayerSrv?.Pause()
						currentContentInd = i
						mediaInit = LoadStat.UNINITIALIZED
						textInit = LoadStat.UNINITIALIZED
						Initialize()
					}
				}
			})
		} else
			contentChanger.visibility = View.GONE
		if (isAudioLesson) {
			audioStat.setText(R.string.loadingAudio)
			findViewById<View>(R.id.videoLayout).visibility = View.GONE
		} else {
			audioStat.setText(R.string.loadingVideo)
			findViewById<View>(R.id.videoLayout).visibility = View.VISIBLE
		}
		LoadManager()
	}

	private var playerPosition: Long = 0

	var skipListener = false

	fun Refresher() {
		if (resourceState == ResourceStat.DOWNLOADING) {
			val resourceName = (part!!.children!![currentContentInd] as PartData.PartContent).urlMedia
			var r = DownloadManager.GetDownloadProgress(resourceName)
			// A negative progress is treated as finished and shown as 100.
			if (r < 0) {
				r = 100
			}
			seekBar.progress = r
			seekBar.max = 100
		}
		// Reschedules itself forever; with refreshTime of 0 it runs on every pass of the handler's
		// queue.
		handler.postDelayed(object : Runnable {
			override fun run() {
				Refresher()
			}
		}, refreshTime.toLong())
	}

	/**
	 * message.obj is an array whose first entry is the result and second an optional exception.
	 */
	val GetPartHandler: (Message) -> Unit = GetPartHandler@{ message: Message ->
		val retVal = (message.obj as Array<*>)[0]
		if (retVal !is Array<*>) {
			ShowError(getString(R.string.error_connect_to_database))
		} else if (retVal.size < 1) {
			ShowError(getString(R.string.error_data_integrity))
		} else {
			part = (retVal[0] as PartData.PartLesson)
			idSlugList = part!!.idSlugList
			// Part data is stored before this check so a later retry has it even if the UI is
			// gone.
			if (isFinishing) return@GetPartHandler
			setTitle(part!!.title)
			findViewById<View>(R.id.lesson_options).visibility = View.VISIBLE
			partInit = LoadStat.INITIALIZED
			StateManager.SetMajorState(appNum, true)
		}
		// Any reported exception is passed on after the result has been handled, whether or not it
		// succeeded.
		val error = message.obj as Array<Any>
		Exception::class.java.cast(error[1])?.let { EelException.ExceptionHandler(it) }
		Unit
	}

	fun WebviewContextMenuListener() {
		mActionModeCallerIsMain = true
	}

	override fun onActionModeStarted(mode: ActionMode) {
		// Only action modes raised from the lesson web view's context menu are customised, and
		// only one at a time.
		if (mActionModeCallerIsMain && mActionMode == null) {
			mActionMode = mode
			val menu :Menu = mActionMode!!.getMenu()
			for(i in 0 until menu.size())  {
				var name: String = ""
				try {
					// Menu ids may lack resource names; lookup failures leave the name empty so
					// the item is skipped.
					name = resources.getResourceEntryName(menu.getItem(i).itemId) ?: "null"
				} catch (e: Exception) {}
				ELog.Log("copy item $i name: ${name}}")
				// The copy item is overridden so the web view's own selection is what gets copied.
				if (name.contains("copy", true)) {
					menu.getItem(i).setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener {
						override fun onMenuItemClick(item: MenuItem?): Boolean {
							lessonText.CopySelectedTextToClipboard()
							mActionMode?.finish()
							return true
						}
					})
				}
			}
		}
		// The flag is consumed by every action mode start so later modes from elsewhere stay
		// untouched.
		mActionModeCallerIsMain = false;
		super.onActionModeStarted(mode)
	}

	override fun onActionModeFinished(mode: ActionMode) {
		mActionMode = null;
		super.onActionModeFinished(mode)
	}

	private fun OpenDiscourse() {
		if (audioPlayerSrv != null)
			Pause(null)
		val intent = Intent(this, DiscourseActivity::class.java)
		intent.putExtra("appNum", appNum)
		intent.putExtra("idList", idSlugList!!.map { it.first }.toIntArray())
		intent.putExtra("slugList", idSlugList!!.map { it.second }.toTypedArray())
		startActivity(intent)
	}

	val GetCollectionHandler: (Message) -> Unit = GetCollectionHandler@{ message : Message ->
		val retVal = (message.obj as Array<*>)[0]
		if (retVal == null) {
			ShowError(getString(R.string.error_connect_to_database))
		} else if((retVal as PartData.PartCollection).children!!.size < 1) {
			ShowError(getString(R.string.error_data_integrity))
		} else {
			val part = retVal.children!!.get(0)
			val id: IntArray
			if (part is PartData.PartLesson) {
				if (part.children!!.size < 1) {
					ShowError(getString(R.string.error_data_integrity))
					return@GetCollectionHandler
				}
				id = IntArray(retVal.children!!.size)
				id[0] = part.id
			}
			else {
				id = IntArray(retVal.children!!.size * 5)
				for (i in 0 until retVal.children!!.size) {
					id[5 * i] = retVal.children!!.get(i).id
					id[5 * i + 1] = retVal.children!!.get(i).GetPlayerPosition()
					id[5 * i + 2] = retVal.children!!.get(i).iPos
					id[5 * i + 3] = retVal.children!!.get(i).jPos
					id[5 * i + 4] = retVal.children!!.get(i).kPos
				}
			}
			// For a lesson only the first slot holds its id and the rest stay zero; for other
			// children each entry takes five slots: id, player position, then i, j and k
			// positions.
			DatabaseManager.GetParts(appNum, id, WeakReferenceHandler(GetPartHandler))
		}
		val error = message.obj as Array<Any>
		Exception::class.java.cast(error[1])?.let {
			EelException.ExceptionHandler(it)
		}
		Unit
	}

	val EmptyWordDatabaseHandler: (Message) -> Unit = { message : Message ->
		wordDatabaseIsNotEmpty = message.arg1 == 1
		val error = message.obj as Exception?
		if (error == null) {
			InitializeManager()
		} else {
			// Database errors here are shown without a retry button.
			ShowError(EelException.ExceptionHandler(error), false)
		}
	}

	private fun ShowStorageError() {
		runOnUiThread {
			ShowError(getString(R.string.error_storage), false)
		}
	}

	private fun SetWordTextSkipListener(s: String) {
		// The flag lets the word field's change listener ignore this programmatic update.
		skipListener = true
		(findViewById<View>(R.id.word) as TextView).setText(s)
		skipListener = false
	}

	val GetWordLeitnerHandler: (Message) -> Unit = { message: Message ->
		val result = message.obj as Array<*>
		if (result[1] == null)
			receivedWPLeitnerPack = result[0] as Array<DatabaseManager.Companion.WPLeitnerPack?>
		Exception::class.java.cast(result[1])?.let { EelException.ExceptionHandler(it) }
		Unit
	}

	val LeitnerHandler: (Message) -> Unit = { message: Message ->
		val error = message.obj as Array<Any>
		if (error[1] == null) {
			selectingInProgress = false
			val leitnerPack = receivedWPLeitnerPack
			if(leitnerPack != null && leitnerPack.isNotEmpty()) {
				for (l in leitnerPack) {
					if (l != null && l.isNew) {
						// Only newly added words get linked to the sentence they were selected
						// from.
						DatabaseManager.SetWordSelectedSentenceRef(l.wpt.wp.id,
								part!!.id,
								selectedSentence!!,
								selectedSentenceAddr!!,
								null)
					}
				}
			}
		} else {
			selectingInProgress = false
			this.runOnUiThread(Runnable {
				// On failure the word drawer is hidden from the UI thread since this handler may
				// run elsewhere.
				findViewById<View>(R.id.word_drawer).visibility = View.GONE
			})
			Exception::class.java.cast(error[1])?.let {
				EelException.ExceptionHandler(it)
			}
		}
		Unit
	}

	private fun OnExtraButtonClick(buttonId: Int) {
		when(buttonId) {
			0 -> {
				DatabaseManager.SetAllWPKnown(lessonText.ids, WeakReferenceHandler(GetWordLeitnerHandler))
			}
			1 -> {
				OpenDiscourse()
			}
			else -> {}
		}
	}

	private fun OnWordSelect(appNumber: Int, wordId: Int, wpText: String?, sentenceIndex: Int, selectedSentence: String) {
		// Only one selection is handled at a time; the flag is cleared in LeitnerHandler on either
		// outcome.
		if (selectingInProgress) return
		// Without the paid feature, playback pauses and the purchase dialog is shown instead.
		if(PurchaseManager.GetCountLimitedFeaturesAvailablity()) {
			val content = part!!.children!![currentContentInd] as PartData.PartContent
			var wpIdArr: Array<WPId>
			if (wpText != null) {
				// The pack size matches the number of ids requested: two for a phrase plus its
				// word, one for a lone word.
				receivedWPLeitnerPack = arrayOfNulls(2)
				// The first character marks the kind ("v" for phrasal verb, anything else phrase);
				// the remainder must parse as an int or toInt throws.
				val wpType = if (wpText.startsWith("v")) WPId.WpType.PHRASAL_VERB else WPId.WpType.PHRASE
				val pId = wpText.substring(1).toInt()
				wpIdArr = arrayOf(WPId(pId, wpType), WPId(wordId, WPId.WpType.WORD))
			} else {
				receivedWPLeitnerPack = arrayOfNulls(1)
				wpIdArr = arrayOf(WPId(wordId, WPId.WpType.WORD))
			}
			selectedWPId = wpIdArr
			this.selectedSentence = selectedSentence
			var selectedSentenceAddress: String
			try {
				selectedSentenceAddress = JSONObject().apply {
					put("audioName", content.GetResourceName(part!!.id))
					put("appNum", appNumber)
					// Milestones hold start and end times in pairs per sentence, so sentence n
					// uses entries 2n and 2n+1; seconds are scaled to milliseconds, e.g. 1.25
					// becomes 1250.
					put("startPos", (milestone[2 * sentenceIndex] * 1000).toInt())
					put("endPos", (milestone[2 * sentenceIndex + 1] * 1000).toInt())
				}.toString()
			} catch (e: Exception) {
				ELog.Log("*** player sen addr error ***")
				ELog.Log(EelException.GetErrorInfo(e))
				selectedSentenceAddress = ""
			}
			selectedSentenceAddr = selectedSentenceAddress
			selectingInProgress = true
			DatabaseManager.GetWPLeitnerList(selectedWPId, WeakReferenceHandler(GetWordLeitnerHandler))
		}
		else {
			audioPlayerSrv?.Pause()
			PurchaseManager.ShowPurchaseRequiredDialog(this,PurchaseManager.PRODUCT_FEATURES,
					R.string.purchase_required_highlight)
		}
	}

}
