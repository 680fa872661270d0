package com.talvelio.common

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ListPopupWindow
import com.afollestad.materialdialogs.MaterialDialog
import com.database.PartData
import com.exception.ELog
import com.exception.EelException
import com.exception.ErrorDialog
import com.manage.DatabaseManager
import com.manage.DownloadManager
import com.manage.ResourceManager
import com.manage.SettingsManager
import com.tonyodev.fetch2.Priority
import com.talvelio.common.util.CustomDrawable
import com.talvelio.common.util.ZActivity
import com.talvelio.common.util.ZApplication
import com.talvelio.common.widget.HLWebView
import java.util.EnumSet
import kotlin.concurrent.thread
import org.json.JSONObject

class PlayerActivity : ZActivity() {
	internal var part: PartData.PartLesson? = null
	internal lateinit var lessonText: HLWebView
	internal lateinit var translateListPopup: ListPopupWindow
	private lateinit var contactUs: Button
	enum class LoadStat { UNINITIALIZED, INITIALIZING, INITIALIZED }
	private var textInit: LoadStat = LoadStat.UNINITIALIZED
	private var autoScrollUpdateMessageShown: Boolean = false
	internal var milestonesInit: LoadStat = LoadStat.UNINITIALIZED
	private var mediaInit: LoadStat = LoadStat.UNINITIALIZED
	private var errorCount: Int = 0
	internal var currentContentInd: Int = 0
	private lateinit var defaultStorage: ResourceManager.Storage
	internal var audioPlayerSrv: AudioPlayerService? = null
	private var playbackSpeed: Float = 0f
	private var playerPosition: Long = 0
	private var reversePlayerPosition: Boolean = false

	internal fun OnAutoScrollNeedUpdate() {
		// The flag keeps the prompt to one per loaded text; LoadText clears it.
		if (!autoScrollUpdateMessageShown) {
			autoScrollUpdateMessageShown = true
			val dialog = MaterialDialog(this).message(R.string.autoscroll_need_update_lesson)
				.positiveButton(R.string.yes) { UpdateLesson() }
				.negativeButton(R.string.no)
			ConfigMaterialDialogComponents(dialog)
			dialog.show()
		}
	}

	private fun SpeedSelect() {
		audioPlayerSrv?.SetSpeed(playbackSpeed)
		lessonText.SetCurrentAutoScroll(playerPosition, playbackSpeed)
	}

	// Toggles the reversed position display and remembers the choice
	fun OnAudioStatClicked(view: View) {
		// Ignored until media is ready, since the position text means nothing before then.
		if (mediaInit == LoadStat.INITIALIZED) {
			reversePlayerPosition = !reversePlayerPosition
			SettingsManager.userPreferences.edit()
				.putBoolean("pref_reverse_player_position", reversePlayerPosition).apply()
			SetAudioStatText(playerPosition)
		}
	}

	// Drops the cached lesson text and loads everything again
	private fun UpdateLesson() {
		if (!GetNetworkStat()) {
			ShowError(resources.getString(R.string.noConnection))
		}
		else {
			Pause(null)
			// All three stages are reset before LoadManager so every one of them runs again
			// against the re-downloaded text.
			textInit = LoadStat.UNINITIALIZED
			milestonesInit = LoadStat.UNINITIALIZED
			mediaInit = LoadStat.UNINITIALIZED
			lessonText.Reset()
			// Removing the cached file forces LoadText to take the download branch.
			ResourceManager.DeleteTextResource(part!!)
			LoadManager()
		}
	}

	private fun LoadText() {
		// The state guard makes repeated LoadManager calls harmless: only the first caller while
		// UNINITIALIZED starts a load, later ones return until the state is reset.
		if (isFinishing || textInit != LoadStat.UNINITIALIZED) return
		textInit = LoadStat.INITIALIZING
		// Text is fetched only when no local copy exists; otherwise it is parsed on a background
		// thread, so this call never blocks on disk or network.
		if (ResourceManager.ResourceAvailable(part!!, currentContentInd)[PartData.INDEX_TEXT] == null) {
			if (!GetNetworkStat()) {
				// Resetting the state lets a later LoadManager call retry once the connection
				// returns.
				textInit = LoadStat.UNINITIALIZED
				ShowError(resources.getString(R.string.noConnection))
			}
			else try {
				DownloadManager.StartDownload(part!!.urlText, ResourceManager.ResourceDownloadPath (part!!),
					defaultStorage, Priority.HIGH) { url, path ->
					if (path==null) {
						textInit = LoadStat.UNINITIALIZED
						ShowError(resources.getString(R.string.connection_fail))
						ELog.Log("text download failed $url")
					}
					else {
						ELog.Log("text download succeed $url $path")
						// State goes back to UNINITIALIZED on success so the LoadManager call
						// below passes the guard and takes the local-file branch this time.
						textInit = LoadStat.UNINITIALIZED
						LoadManager()
					}
				}
			} catch (ignored: ResourceManager.SDCardException) {
				ShowStorageError()
			} catch (e: Exception) {
				textInit = LoadStat.UNINITIALIZED
				ShowError(resources.getString(R.string.unknownError), false)
				contactUs.visibility = View.VISIBLE
			}
		}
		else {
			ELog.Log("text loading")
			val version = part!!.version
			// Cleared so a fresh load of this lesson may offer the auto-scroll update prompt once
			// again.
			autoScrollUpdateMessageShown = false
			thread(block = LoadTextTask(this, version)::invoke)
		}
	}

	internal fun OnTextLoadingError(e: Exception) {
		ELog.Log("*** player load text error ***")
		ELog.Log(EelException.GetErrorInfo(e))
		// An IllegalStateException keeps the cached text and counts toward the limit; any other
		// error deletes the text so the next open fetches it again. The second counted error exits
		// the app instead of only closing this screen.
		if (e !is IllegalStateException) ResourceManager.DeleteTextResource(part!!)
		else errorCount++
		ErrorDialog.ShowError(this, "Error openning lesson\nretry may fix the problem ",
			"***player activity error:***\n" + EelException.GetErrorInfo(e), if (errorCount==2) ErrorDialog.OnEnd.EXIT_APP else ErrorDialog.OnEnd.FINISH_ACT)
	}
	internal fun OnTextLoadingFinish(status: EnumSet<HLWebView.LoadStat>, translFrom: Array<String>) {
		if (isFinishing) return
		if (status.contains(HLWebView.LoadStat.DB_UPDATE_AVAILABLE)) {
			ELog.Log ("player request for database update")
			DatabaseManager.UpdateWordDatabase (ZActivity.Companion.WeakReferenceHandler(ZActivity.BackgroundHandler))
		}
		if (status.contains(HLWebView.LoadStat.UPDATE_AVAILABLE)) {
			findViewById<ImageButton>(R.id.toolbar_left_button2).apply {
				setImageResource(R.drawable.update)
				visibility = View.VISIBLE
				setOnClickListener {
					Pause(null)
					visibility = View.GONE
					loading.visibility = View.VISIBLE
					UpdateLesson()
				}
			}
		}
		// Translation setup and the next load stage run only for an OK status; update flags alone
		// just show the buttons above.
		if (status.contains(HLWebView.LoadStat.OK)) {
			ProcessTranslate(translFrom)
			LoadManager()
		}
	}
	private fun OnTextRendered() {
		// Text counts as INITIALIZED only after rendering, not after parsing, so later stages wait
		// for the view.
		textInit = LoadStat.INITIALIZED
		LoadManager()
	}

	private fun ProcessTranslate(translFrom: Array<String>) {
		val trLangs = JSONObject(getString(R.string.translateLangs))
		// Languages missing from the translateLangs table are labelled "Unknown" instead of
		// failing the lookup.
		val langs = translFrom.map { it to if (trLangs.has(it)) trLangs.getString(it) else "Unknown" }.toTypedArray()
		// The popup is built only when there is more than one source language; with one, the
		// listener is told to skip it.
		val twoButton = translFrom.size > 1
		if (twoButton) {
			val radius = 5 * ZApplication.psm
			// Example: with psx at 1.5 the popup is 600 pixels wide.
			val popupwidth = (400 * ZApplication.psx).toInt()
			val popupAdapter = TranslateSelectAdapter(this, langs, popupwidth)
			translateListPopup = ListPopupWindow(this)
			translateListPopup.setAdapter(popupAdapter)
			translateListPopup.width=popupwidth
			translateListPopup.height= ViewGroup.LayoutParams.WRAP_CONTENT
			translateListPopup.anchorView = findViewById(R.id.toolbar_right_button2)
			translateListPopup.isModal = true
			translateListPopup.setBackgroundDrawable(CustomDrawable.RoundRectangle(GetThemeColor(R.attr.ColorBars), radius * 2))
		}
		findViewById<View>(R.id.toolbar_right_button2).visibility = View.VISIBLE
		findViewById<ImageButton>(R.id.toolbar_right_button2).setOnClickListener(ProcessTranslateListener(this,translFrom,twoButton))
	}
}
