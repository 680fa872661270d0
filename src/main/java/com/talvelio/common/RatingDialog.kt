/*
 * Runs the app-rating flow. It decides when to prompt, opens either an external store page or an
 * in-app rating dialog, and fetches or posts ratings to rating.php through NetworkIO.
 * AskForRatingIfPossible gates the prompt on the stored should_ask_for_rate flag and a stored due
 * date; when no date exists yet, it also checks the total listen time read from DatabaseManager.
 * CheckUserRating then either clears the flag, or sets a date two weeks out and broadcasts the
 * USER_RATING alert. ShowRatingDialog loads the user's existing rating, retrying each second while
 * the dialog stays open, then wires the submit button to post the new rating. App preferences are
 * the state shared across calls and process starts.
 */
package com.talvelio.common

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Message
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.browser.customtabs.CustomTabsIntent

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.exception.ELog
import com.exception.EelException
import com.google.android.material.textfield.TextInputLayout
import com.manage.DatabaseManager
import com.manage.SettingsManager
import com.talvelio.common.util.CustomDrawable
import com.talvelio.common.util.NetworkIO
import com.talvelio.common.util.ZActivity
import com.talvelio.common.util.ZApplication
import com.talvelio.common.widget.SmileBar

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object RatingDialog {
    /**
     * Set on the first AskForRatingIfPossible call and never cleared here, so the check runs at
     * most once per process, even when its network request fails.
     */
    private var checkForRatingStarted = false
    private val GetTotalListenTimeHandler: (msg: Message?) -> Unit = { msg ->
        if (msg != null && msg.what == DatabaseManager.MessageType.TOTAL_LISTEN_TIME.ordinal) {
            // Total listen time arrives as seconds in the message bundle. 60*60*3 is 10800, so
            // 10801 seconds triggers the server check and 10800 does not.
            val seconds = msg.data.getDouble("value")
            if (seconds > 60 * 60 * 3) {
                CheckUserRating()
            } else {
                // With under three hours, the flag stays true, so a later process start checks
                // again.
                SettingsManager.appPreferences.edit().putBoolean("should_ask_for_rate", true).commit()
            }
        }
    }

    /**
     * Shorthand with no pairs, so the external store branch below can apply.
     */
    fun ShowRatingDialog(activity: ZActivity, appNum: Int) {
        ShowRatingDialog(activity, appNum, null)
    }

    fun ShowRatingDialog(act: ZActivity, appNum: Int, ratePairs: Array<Pair<Int, String>>?) {
        // Only a call without pairs can leave for an external store app, and only when the
        // MARKET_MAIN comparison fails. Any call with pairs, even an empty array, goes to the
        // in-app dialog.
        if (ratePairs == null && "main" != ZApplication.MARKET_MAIN) {
            try {
                val intent = Intent ()
                if ("main" == ZApplication.MARKET_CAFE) {
                    intent.action = Intent.ACTION_EDIT
                    intent.data = Uri.parse("bazaar://details?id=" + ZApplication.appContext.packageName)
                    intent.setPackage("com.farsitel.bazaar")
                } else if ("main" == ZApplication.MARKET_MYKET) {
                    intent.action = Intent.ACTION_VIEW
                    intent.data = Uri.parse("myket://comment?id=" + ZApplication.appContext.packageName)
                } else {
                    // Reaching here means neither store comparison matched. The throw skips
                    // startActivity and the flag write, and the catch only logs it, so no dialog
                    // appears either.
                    throw Exception("undefined market")
                }
                act.startActivity(intent)
                // Written only after startActivity returns without throwing, so a missing store
                // app leaves the prompt active.
                SettingsManager.appPreferences.edit().putBoolean("should_ask_for_rate", false).commit()
            } catch (e: Exception) {
                ELog.Log("*** rating error ***")
                ELog.Log(EelException.GetErrorInfo(e))
            }
            return
        }

        val dialog = MaterialDialog(act)
        dialog.customView(R.layout.rate_us_dialog, scrollable = true)
        val colorAccent = act.GetThemeColor(R.attr.colorAccent)
        // The !! lookups throughout assume rate_us_dialog contains every requested id; a missing
        // one throws.
        val button = dialog.findViewById<Button>(R.id.submit)!!
        CustomDrawable.SetButtonDrawable(act, button, colorAccent, colorAccent)

        // The title switches to the part-rating string only when pairs are given and non-empty.
        if (ratePairs != null && ratePairs.isNotEmpty()) {
            dialog.findViewById<TextView>(R.id.title)!!.setText(R.string.rate_part)
        }
        act.ScaleParams(dialog.findViewById(R.id.progress), act.S_PADDING)
        act.ScaleParams(dialog.findViewById(R.id.root), act.S_WIDTH or act.S_PADDING)
        act.ScaleParams(dialog.findViewById(R.id.title), act.S_TEXT_SIZE)
        act.ScaleParams(dialog.findViewById(R.id.rating), act.S_HEIGHT)
        act.ScaleParams(dialog.findViewById(R.id.commentLayout), act.S_TEXT_SIZE or act.S_MARGIN)
        act.ScaleParams(dialog.findViewById(R.id.comment), act.S_TEXT_SIZE)
        act.ScaleParams(dialog.findViewById(R.id.submit), act.S_TEXT_SIZE or act.S_MARGIN)
        act.ScaleParams(dialog.findViewById(R.id.viewRating), act.S_TEXT_SIZE or act.S_MARGIN)
        // Handles the post response. The transport flag is ignored and the outcome rests on the
        // body alone. With stat true, the dialog closes and the prompt flag clears. With stat
        // false, the server's reasons show under the comment field and the form replaces the
        // progress view. Unparsable JSON shows a toast and closes the dialog.
        val onRateFinish: (Boolean, ByteArray) -> Unit = { _: Boolean, response: ByteArray ->
            try {
                val retString = String(response)
                val json = JSONObject(retString)
                if (json.getBoolean("stat")) {
                    dialog.dismiss()
                    SettingsManager.appPreferences.edit().putBoolean("should_ask_for_rate", false).commit()
                } else {
                    // Reasons are joined by line breaks with none at the end, e.g. ["too
                    // short","spam"] becomes two lines.
                    var reasons = ""
                    val count = json.getJSONArray("reason").length()
                    for (i in 0 until count) {
                        reasons += (if (i == 0) "" else "\n") + json.getJSONArray("reason").getString(i)
                    }

                    dialog.findViewById<View>(R.id.progress)!!.visibility = View.GONE
                    dialog.findViewById<View>(R.id.root)!!.visibility = View.VISIBLE
                    dialog.findViewById<TextInputLayout>(R.id.commentLayout)!!.error = reasons
                    dialog.findViewById<TextInputLayout>(R.id.commentLayout)!!.isErrorEnabled = true
                }
            } catch (ex: Exception) {
                Toast.makeText(act, "Error", Toast.LENGTH_LONG).show()
                ELog.Log("*** rating creation return json error ***")
                ELog.Log(String(response))
                dialog.dismiss()
            }
        }
        // Handles the load of the user's existing rating. Work happens only while the dialog is
        // showing, so dismissing it ends both the setup and the retry loop. On success, the form
        // is prefilled from the optional comment and rating keys, then both buttons are wired.
        // Submit has no listener until this point.
        val onGetRatingFinish = { stat: Boolean, response: ByteArray ->
            if (dialog.isShowing()) {
                if (stat) {
                    try {
                        val retString = String(response)

                        val json = JSONObject(retString)
                        if (json.has("comment")) {
                            dialog.findViewById<EditText>(R.id.comment)!!.setText(json.getString("comment"))
                        }
                        if (json.has("rating")) {
                            dialog.findViewById<SmileBar>(R.id.rating)!!.setRating(json.getInt("rating"))
                        }
                        dialog.findViewById<View>(R.id.progress)!!.visibility = View.GONE
                        dialog.findViewById<View>(R.id.root)!!.visibility = View.VISIBLE
                        // Opens topic_url in a custom tab. A missing key is only logged, and the
                        // dialog closes either way.
                        dialog.findViewById<View>(R.id.viewRating)!!.setOnClickListener(object : View.OnClickListener  {
                            override fun onClick(v: View) {
                                try {
                                    val intentBuilder = CustomTabsIntent.Builder()
                                    val customTabsIntent = intentBuilder.build()
                                    customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                                    customTabsIntent.launchUrl(dialog.context, Uri.parse(json.getString("topic_url")))
                                } catch (e: JSONException) {
                                    ELog.Log("**** no uri found in rating json ****")
                                }
                                dialog.dismiss()
                            }
                        })
                        dialog.findViewById<View>(R.id.submit)!!.setOnClickListener(object : View.OnClickListener  {
                            override fun onClick(v: View) {
                                // A rating of 0 means nothing was picked, so sending is refused
                                // and the form stays visible with the error.
                                if (dialog.findViewById<SmileBar>(R.id.rating)!!.getRating() == 0) {
                                    dialog.findViewById<TextInputLayout>(R.id.commentLayout)!!.error = act.getResources().getString(R.string.zero_rating)
                                    dialog.findViewById<TextInputLayout>(R.id.commentLayout)!!.isErrorEnabled = true
                                    return
                                }
                                // Progress replaces the form before sending. Only onRateFinish
                                // swaps them back, and only on a server refusal.
                                dialog.findViewById<View>(R.id.progress)!!.visibility = View.VISIBLE
                                dialog.findViewById<View>(R.id.root)!!.visibility = View.GONE
                                try {
                                    // Example: rating 4, comment "ok" and pairs [(12, "a")] give
                                    // {"rating":4,"comment":"ok","ids":[12],"slugs":["a"]}. ids
                                    // and slugs are parallel arrays in pair order.
                                    val postData = JSONObject()
                                    postData.put("rating", dialog.findViewById<SmileBar>(R.id.rating)!!.getRating())
                                    postData.put("comment", dialog.findViewById<EditText>(R.id.comment)!!.getText().toString())

                                    if (ratePairs != null && ratePairs.isNotEmpty()) {
                                        val ids = JSONArray()
                                        val slugs = JSONArray()
                                        for (e in ratePairs) {
                                            ids.put(e.first)
                                            slugs.put(e.second)
                                        }
                                        postData.put("ids", ids)
                                        postData.put("slugs", slugs)
                                    }

                                    // Hides the keyboard for whichever activity view has focus;
                                    // with none focused, this step is skipped.
                                    var view = act.currentFocus
                                    if (view != null) {
                                        val inputMethodManager = act.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                                        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
                                    }
                                    // An appNum absent from appCodeToName throws here, and the
                                    // catch closes the dialog without sending.
                                    val api = ZApplication.appCodeToName[appNum]!!
                                    val get_parameters = hashMapOf(
                                            "request" to "post_user_rating"
                                    )
                                    NetworkIO("set app rating", "rating.php", "POST", api, NetworkIO.RETURN_BYTE_ARRAY,
                                            null, 0, 0, false, get_parameters, null, postData, null, null,
                                            null, null, null, onRateFinish, false, null).Start()
                                } catch (ex: Exception) {
                                    dialog.dismiss()
                                }
                            }
                        })
                    } catch (ex: Exception) {
                        ELog.Log("*** app rating response json error ***")
                        ELog.Log(EelException.GetErrorInfo(ex))
                    }
                } else {
                    // retry the request after a second while the dialog is still open
                    if (getRating != null) {
                        // Handler() binds to the looper of the thread running this callback. The
                        // delayed task runs whatever lambda the shared getRating field holds when
                        // it is posted.
                        val handler = Handler()
                        handler.postDelayed(getRating, 1000)
                    }
                }
            }
        }
        // Stored in the object-level field so the failure branch above can repost it. Each
        // ShowRatingDialog call replaces it, so a retry always runs the lambda stored last.
        getRating = {
            try {
                val api = ZApplication.appCodeToName[appNum]!!
                val get_parameters = hashMapOf(
                        "request" to "user_rating"
                )
                val net = NetworkIO("get app rating", "rating.php", "POST", api, NetworkIO.RETURN_BYTE_ARRAY,
                        null, 0, 0, false, get_parameters, null, null, null, null,
                        null, null, null, onGetRatingFinish, false, null)
                // Pairs are sent as a JSON body only when non-empty; otherwise only the request
                // parameter goes out.
                if (ratePairs != null && ratePairs.isNotEmpty()) {
                    val json = JSONObject()
                    val ids = JSONArray()
                    val slugs = JSONArray()
                    for (e in ratePairs) {
                        ids.put(e.first)
                        slugs.put(e.second)
                    }
                    json.put("ids", ids)
                    json.put("slugs", slugs)
                    net.json = json
                }
                net.Start()
            } catch (e: Exception) {
                ELog.Log("*** app get rating json error ***")
                ELog.Log(EelException.GetErrorInfo(e))
            }
        }

        act.ConfigMaterialDialogComponents(dialog)
        dialog.show()
        // Invoked after show() so that the isShowing check in onGetRatingFinish passes when the
        // response returns.
        getRating?.invoke()
    }

    /**
     * Gate for the rating prompt, checked in order: the once-per-process flag, then the
     * should_ask_for_rate preference (default true), then the stored due date.
     */
    fun AskForRatingIfPossible() {
        if (checkForRatingStarted) {
            return
        }
        checkForRatingStarted = true
        //check if should wait for 3 hour of listening ?
        if (SettingsManager.appPreferences.getBoolean("should_ask_for_rate", true)) {
            //check if asked rate few days ago
            val dueTimeLimit = SettingsManager.appPreferences.getLong("should_ask_for_rate_on_date", -1)
            // -1 means no due date has been stored yet. Only then is listening time consulted,
            // through a weakly held handler that routes to GetTotalListenTimeHandler.
            if (dueTimeLimit == -1L) {
                DatabaseManager.GetTotalLstn (ZActivity.Companion.WeakReferenceHandler(GetTotalListenTimeHandler))
            } else {//check current time is bigger than due time?
                // millis is an epoch instant, so the chosen zone does not change the comparison
                // with the stored due time.
                val now = DateTime.now(DateTimeZone.forID("Asia/Tehran"))
                if (now.millis > dueTimeLimit) {
                    CheckUserRating()
                }
            }
        }
    }

    /**
     * Asks the server for the user's rating, passing null as the api name. A response holding
     * comment counts as already rated and turns prompting off. Otherwise the due date moves two
     * weeks ahead and the USER_RATING alert is broadcast. A failed request changes nothing stored.
     */
    private fun CheckUserRating() {
        val get_parameters = hashMapOf(
                "request" to "user_rating"
        )
        NetworkIO("get app rating", "rating.php", "POST", null, NetworkIO.RETURN_BYTE_ARRAY,
                null, 0, 0, false, get_parameters, null, null, null, null,
                null, null, null, { stat: Boolean, response: ByteArray ->
                    if (stat) {
                        try {
                            val retString = String(response)

                            val json = JSONObject(retString)
                            if (json.has("comment")) {//has user rated , so clear notifications
                                SettingsManager.appPreferences.edit().putBoolean("should_ask_for_rate", false).commit()
                            } else {
                                //for other times, wait for two weeks
                                val now = DateTime.now(DateTimeZone.forID("Asia/Tehran"))
                                // 1000L*60*60*24*14 = 1,209,600,000 ms. The L keeps the product in
                                // Long.
                                val twoWeekLater = now.millis + 1000L * 60 * 60 * 24 * 14
                                SettingsManager.appPreferences.edit().putLong("should_ask_for_rate_on_date", twoWeekLater).commit()

                                ZActivity.BroadCastAlert(null, null, null, null, false,
                                        ZActivity.Companion.PredefinedAlert.USER_RATING, null)
                            }
                        } catch (ex: Exception) {
                            ELog.Log("*** app rating response json error ***")
                            ELog.Log(EelException.GetErrorInfo(ex))
                        }

                    }
                }, false, null).Start()
    }

    /**
     * Confirmation prompt. Accepting calls ShowRatingDialog for ZApplication.appNum with no pairs,
     * so the store branch can apply; the later button just closes the prompt.
     */
    fun ShowAskForRatingDialog(act: ZActivity) {
        val dialog = MaterialDialog(act)
        dialog
                .message(text = act.getResources().getString(R.string.request_rate,
                        act.getResources().getString(R.string.app_title)))
                .positiveButton(R.string.request_rate_ok) {
                    ShowRatingDialog(act, ZApplication.appNum)
                }
                .negativeButton(R.string.later)
        act.ConfigMaterialDialogComponents(dialog)
        dialog.show()
    }

    /**
     * Fetches the aggregate rating and its count. onFinish runs only when both the transport flag
     * and the body's stat are true. Every other outcome is silent apart from logging parse errors.
     * The appNum lookup sits outside any try, so an unknown code throws to the caller.
     */
    fun GetRating(appNum: Int, ratePairs: Array<Pair<Int, String>>? = null, onFinish: (rating: Float, count: Int) -> Unit) {
        val api = ZApplication.appCodeToName[appNum]!!
        val get_parameters = hashMapOf(
                "request" to "total_rating"
        )
        val net = NetworkIO("get part rating", "rating.php", "POST", api, NetworkIO.RETURN_BYTE_ARRAY,
                null, 0, 0, false, get_parameters, null, null, null,
                null, null, null, null, { stat: Boolean, response: ByteArray ->
            if (stat) {
                try {
                    val retString = String(response)
                    val json = JSONObject(retString)
                    // Example: {"stat":true,"rating":4.25,"rating_count":8} calls onFinish(4.25f,
                    // 8).
                    if (json.getBoolean("stat")) {
                        val rating = json.getDouble("rating")
                        val ratingCount = json.getInt("rating_count")
                        onFinish(rating.toFloat(), ratingCount)
                    }
                } catch (ex: Exception) {
                    ELog.Log("*** get course total rating error ***")
                    ELog.Log(String(response))
                    ELog.Log(EelException.GetErrorInfo(ex))
                }
            }
        }, false, null)
        if (ratePairs != null && ratePairs.isNotEmpty()) {
            val json = JSONObject()
            val ids = JSONArray()
            val slugs = JSONArray()
            for (e in ratePairs) {
                ids.put(e.first)
                slugs.put(e.second)
            }
            json.put("ids", ids)
            json.put("slugs", slugs)
            net.json = json
        }
        net.Start()
    }

    /**
     * Single shared slot for the latest dialog's load request; it stays null until
     * ShowRatingDialog first reaches its in-app dialog path.
     */
    private var getRating: (() -> Unit)? = null
}
