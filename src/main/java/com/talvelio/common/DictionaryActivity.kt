/*
 * Looks up a word passed in the "text" extra by Show. It puts the word in the search field, hides
 * the keyboard and hands the word to WordInformationManager. It calls WordInformationManager again
 * when the user presses search. The activity finishes in onPause, so leaving it for any other
 * screen closes it.
 */
package com.talvelio.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.exception.ELog
import com.manage.WordInformationManager
import com.talvelio.common.util.ZActivity

class DictionaryActivity : ZActivity(ZActivity.ToolbarStat.HIDE_TOOLBAR)
{


	override fun onCreate(savedInstanceState: Bundle?)
	{
		super.onCreate(savedInstanceState)
		setContentView(R.layout.dictionary_activity)

		// A missing extra becomes an empty string, and that is what the field and the first lookup
		// receive.
		val text= intent.getStringExtra("text")?: ""
		ELog.Log("Dictionary ac text: $text")
		findViewById<TextView>(R.id.searchWord).text = text
		// mutate() confines the colour filter to this field's drawable so other users of the same
		// resource are not tinted.
		findViewById<TextView>(R.id.searchWord).background.mutate().setColorFilter(
			ContextCompat.getColor(this, R.color.EELWhite), PorterDuff.Mode.SRC_ATOP)

		if (getCurrentFocus() != null)
		{
			val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
			inputMethodManager.hideSoftInputFromWindow(
				getCurrentFocus()!!.getWindowToken(), 0
			)

		}

		WordInformationManager.InitializeDescriptionToolbar(this, false, true)
		WordInformationManager.SetCurrentWord(this, text,false)

		//edittext search handler
		findViewById<EditText>(R.id.searchWord).setOnEditorActionListener { _, actionId, _ ->
			if (actionId == EditorInfo.IME_ACTION_SEARCH)
			{
				// Search ignores its View argument, so null is enough; returning true consumes the
				// search action.
				Search(null)
				true
			}
			else
				false
		}

		ScaleParams(R.id.search, S_SIZE or S_PADDING)
		ScaleParams(R.id.clear, S_SIZE or S_PADDING)
		ScaleParams(R.id.searchWord, S_TEXT_SIZE)
		ScaleParams(R.id.spacer, S_HEIGHT)
	}

	override fun onPause()
	{
		super.onPause()
		finish()
	}


	fun Search(v: View?)
	{
		// The text is passed untrimmed and may be empty.
		val word = findViewById<TextView>(R.id.searchWord).text.toString()
		WordInformationManager.SetCurrentWord(this, word,true)
	}

	fun Clear(v: View)
	{
		// Only empties the field; the word already shown is left in place.
		findViewById<TextView>(R.id.searchWord).setText("")
	}

	companion object
	{
		fun Show(act: Activity, word: String)
		{
			val intent = Intent(act, DictionaryActivity::class.java)
			intent.putExtra("text", word)
			act.startActivity(intent)
		}
	}
}
