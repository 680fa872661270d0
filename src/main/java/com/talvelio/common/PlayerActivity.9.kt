package com.talvelio.common

import android.os.Message
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton
import androidx.recyclerview.widget.RecyclerView
import com.database.WPId
import com.exception.ELog
import com.manage.DatabaseManager
import com.manage.SettingsManager
import com.talvelio.common.util.CustomDrawable
import com.talvelio.common.util.ZActivity
import com.talvelio.common.widget.HLWebView
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.ArrayList
import java.util.Locale
import kotlin.Pair
import kotlin.Unit

class PlayerActivity : ZActivity()
{

	enum class LoadStat
	{
		UNINITIALIZED, INITIALIZING, INITIALIZED
	}

	enum class ResourceStat
	{
		UNKNOWN, DOWNLOADING, AVAILABLE
	}

	private enum class PanelButton
	{
		NONE, KNOWN, UNKNOWN, LEITNER
	}

	private lateinit var lessonText: HLWebView
	var playerPosition = 0L

	private var playbackSpeed = 0F

	var isPlaying = false

	private var autoScroll = false
	private var autoScrollUpdateMessageShown = false
	private lateinit var autoScrollButton: ToggleButton
	private lateinit var selectedWPId: Array<WPId>

	fun SoftExitPlayer()
	{
		// Clearing the saved status keeps the player from being restored on the next start.
		SettingsManager.appPreferences.edit().putString("lastPlayerStatus", "").commit()
		finish()
	}

	fun AutoScroll(view: View?)
	{
		autoScroll = autoScrollButton.isChecked
		autoScrollUpdateMessageShown = false
		SettingsManager.userPreferences.edit().putBoolean("pref_auto_scroll", autoScroll).commit()
		// The lesson only scrolls by itself while playback runs, even if the option is on.
		lessonText.autoScroll = autoScroll && isPlaying
		lessonText.SetCurrentAutoScroll(playerPosition, playbackSpeed)
	}

	private lateinit var receivedWPLeitnerPack: Array<DatabaseManager.Companion.WPLeitnerPack>

	class TranslateSelectAdapter(val act: PlayerActivity, val valueList: Array<Pair<String, String>>, val width: Int) : BaseAdapter()
	{
		// Each entry pairs the given key/label with its on/off state; every state starts off.
		val data = Array(valueList.size) {
			Pair(valueList[it], false)
		}

		override fun getCount(): Int
		{
			return valueList.size
		}

		override fun getItem(i: Int): Any?
		{
			return null
		}

		override fun getItemId(i: Int): Long
		{
			return -1
		}

		override fun getView(position: Int, view: View?, parent: ViewGroup): View
		{
			val rl = RelativeLayout(act)
			rl.layoutParams = AbsListView.LayoutParams(width, AbsListView.LayoutParams.WRAP_CONTENT)
			rl.setPadding(20, 20, 20, 20)
			rl.isClickable = true
			rl.isFocusable = true
			rl.setOnClickListener { onItemClickListener(position) }

			val textView = TextView(act)
			textView.text = data[position].first.second
			textView.setTextColor(ZActivity.GetThemeColor(act, R.attr.colorAccent))
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, act.resources.getDimension(R.dimen.text_size_m))
			val paramsTextView = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
			paramsTextView.addRule(RelativeLayout.CENTER_VERTICAL)
			paramsTextView.addRule(RelativeLayout.ALIGN_PARENT_START)
			rl.addView(textView, paramsTextView)

			val switch = Switch(act)
			switch.isChecked = data[position].second
			val paramsSwitch = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
			paramsSwitch.addRule(RelativeLayout.CENTER_VERTICAL)
			paramsSwitch.addRule(RelativeLayout.ALIGN_PARENT_END)
			// Toggling the switch goes through the same handler as clicking the row, so both flip
			// the same stored state.
			switch.setOnCheckedChangeListener { _, _ ->
				onItemClickListener(position)
			}


			rl.addView(switch, paramsSwitch)

			act.ScaleParams(rl, act.S_PADDING)
			act.ScaleParams(textView, act.S_TEXT_SIZE)

			return rl
		}

		fun onItemClickListener(i: Int)
		{
			// Flips the stored state for this row and applies it to the lesson text, then closes
			// the popup whatever the new state is.
			data[i] = Pair(data[i].first, !data[i].second)
			act.lessonText.ToggleTranslate(data[i].first.first, data[i].second)
			if (act.translateListPopup.isShowing)
			{
				act.translateListPopup.dismiss()
			}
		}
	}

	class SpeedSelectAdapter(val act: PlayerActivity, val valueList: ArrayList<Float>, val width: Int, val height: Int, val cornerRadius: Float, val tickness: Float, val offset: Float) : BaseAdapter()
	{
		override fun getCount(): Int
		{
			return valueList.size
		}

		override fun getItem(i: Int): Any?
		{
			return null
		}

		override fun getItemId(i: Int): Long
		{
			return -1
		}

		override fun getView(i: Int, v: View?, vg: ViewGroup): View
		{
			val symbols = DecimalFormatSymbols(Locale.US)
			val textView = TextView(act)
			textView.background = CustomDrawable.RoundStroke(ZActivity.GetThemeColor(act, R.attr.colorAccent), tickness.toInt(), cornerRadius, null, offset.toInt())
			textView.layoutParams = AbsListView.LayoutParams(width, height)
			// US symbols keep a dot as the decimal separator whatever the device locale; 1.25 is
			// shown as "1.2x" and 1.0 as "1x".
			textView.text = "${DecimalFormat("0.#", symbols).format(valueList[i])}x"
			textView.setTextColor(ZActivity.GetThemeColor(act, R.attr.colorAccent))
			textView.gravity = Gravity.CENTER
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, act.resources.getDimension(R.dimen.text_size_m));
			act.ScaleParams(textView, act.S_TEXT_SIZE)

			return textView
		}

	}

	class SuggestionListAdapter(private val act: PlayerActivity) : RecyclerView.Adapter<SuggestionListAdapter.Holder>()
	{
		override fun onCreateViewHolder(parent: ViewGroup, i: Int): Holder
		{
			val v = act.layoutInflater.inflate(R.layout.player_suggestion_list_child, parent, false)
			val holder = Holder(v)
			act.ScaleParams(holder.text, act.S_TEXT_SIZE or act.S_PADDING)
			act.ScaleParams(holder.divider, act.S_HEIGHT)
			v.isClickable = true
			v.isFocusable = true

			return Holder(v)
		}

		override fun onBindViewHolder(holder: Holder, position: Int)
		{
			holder.text.text = foundTerms[position]
			// The first row has no divider above it; the others are separated from the row before.
			holder.divider.visibility = if (position == 0)
			{
				View.GONE
			} else
			{
				View.VISIBLE
			}
			holder.root.setOnClickListener { OnItemClick(position) }
		}

		override fun getItemCount(): Int
		{
			return foundTerms.size
		}

		class Holder(var root: View) : RecyclerView.ViewHolder(root)
		{
			var text: TextView = root.findViewById<TextView>(R.id.suggested)!!
			var divider: View = root.findViewById<View>(R.id.divider)!!
		}

		private var isListVisible = false;
		private var searchInProgress = false
		private var foundTerms = arrayOf<String>()

		private var filter = ""

		fun SetFilter(filterIn: String? = null)
		{
			// A null filter hides the list and also clears searchInProgress, so a pending lookup
			// reply is ignored because isListVisible is now false.
			if (filterIn == null)
			{
				isListVisible = false
				searchInProgress = false
				act.suggestionListLay.visibility = View.GONE
			}
			else
			{
				// Only the first non-null filter after the list was hidden sets up the list and
				// turns the status icon into a back button; later calls just refresh the search.
				if (isListVisible.not())
				{
					isListVisible = true
					act.suggestionListLay.visibility = View.VISIBLE
					act.suggestionList.visibility = View.VISIBLE
					act.searchLoading.visibility = View.GONE
					val leitnerPos = act.findViewById<ImageView>(R.id.leitnerPos)
					leitnerPos.setImageResource(R.drawable.ic_back2)
					// Back button: show the current word and its status icon again, then close the list
					leitnerPos.setOnClickListener {
						// Uses the first pack that has a word; throws if none has one, so
						// receivedWPLeitnerPack must already hold a word when the back button is
						// pressed.
						val wordStat = act.receivedWPLeitnerPack.find { wpLeitnerPack -> wpLeitnerPack?.wp != null }!!
						act.SetWordTextSkipListener(wordStat.wp!!.text)

						// The status icon is looked up by name, so a drawable named word_stat
						// followed by each possible stat value must exist; a missing one yields id
						// 0.
						val drawableId = act.resources.getIdentifier("word_stat${wordStat.wp.stat}", "drawable", act.packageName)
						leitnerPos.setImageResource(drawableId)
						SetFilter()
						leitnerPos.setOnClickListener(null)
					}
					foundTerms = arrayOf()
				}
				// While a lookup started by Search is pending, filter changes neither store the
				// new text nor query the database, so the list stays as it was until ProcessFind
				// clears the flag.
				if (searchInProgress.not())
				{
					this.filter = filterIn
					DatabaseManager.SearchWPByText(filterIn, ZActivity.Companion.WeakReferenceHandler(SearchWPHandler))
					notifyDataSetChanged()
				}
			}
		}

		private var lastFindTerm = ""
		val FindWPHandler: (Message?) -> Unit = {
			if (it != null)
			{
				if (it.what != DatabaseManager.MessageType.WP_LEITNER_PACK_BY_TEXT.ordinal)
				{
					ELog.Log("PlayerActivity FindWPHandler database manager return another message type: ${it.what}")
				}
				else if (act.isFinishing.not() && isListVisible)
				{
					val result = it.obj as android.util.Pair<String, DatabaseManager.Companion.WPLeitnerPack?>
					// Only the reply for the most recent Search term is applied; replies for
					// earlier clicks are ignored.
					if (lastFindTerm == result.first)
					{
						ProcessFind(result.second)
					}
				}
			}
		}

		val SearchWPHandler: (Message?) -> Unit = {
			if (it != null)
			{
				if (it.what != DatabaseManager.MessageType.WP_SEARCH.ordinal)
				{
					ELog.Log("SearchWPHandler SearchWPHandler database manager return another message type: ${it.what}")
				}
				else if (act.isFinishing.not() && isListVisible)
				{
					val result = it.obj as android.util.Pair<String, Array<String>>
					// Results come back asynchronously; a reply for an older filter is dropped so
					// a slow search cannot overwrite the list for the text now typed.
					if (this@SuggestionListAdapter.filter == result.first)
					{
						foundTerms = result.second
						notifyDataSetChanged()
					}
				}
			}
		}

		fun Search(term: String)
		{
			searchInProgress = true

			// The current word is saved before the selection is replaced by the lookup result.
			act.SaveWP()
			lastFindTerm = term
			DatabaseManager.GetWPLeitnerByText(term, ZActivity.Companion.WeakReferenceHandler(FindWPHandler))
			act.suggestionList.visibility = View.GONE
			act.searchLoading.visibility = View.VISIBLE
		}

		fun ProcessFind(result: DatabaseManager.Companion.WPLeitnerPack?)
		{
			searchInProgress = false
			act.searchLoading.visibility = View.GONE
			// A null pack and a pack with no word are both treated as not found, and the
			// suggestion list is shown again so another term can be picked.
			if (result?.wp == null)
			{
				Toast.makeText(act, R.string.searchNotFound, Toast.LENGTH_SHORT).show()
				act.suggestionList.visibility = View.VISIBLE
			}
			else
			{
				isListVisible = false
				act.suggestionListLay.visibility = View.GONE
				// On a hit the selection is replaced by just this word, so the drawer shows the
				// found word alone.
				act.selectedWPId = arrayOf(result.wp.id)
				act.receivedWPLeitnerPack = arrayOf(result)

				act.UpdateDrawerViews()
			}
		}

		fun OnItemClick(pos: Int)
		{
			// The position comes from a click listener bound earlier, and foundTerms may have been
			// replaced since, so out-of-range positions are ignored.
			if (pos in 0 until foundTerms.size)
			{
				Search(foundTerms[pos])
			}
		}

	}
}
