/*
 * Shows a contact form prefilled with the user's email, checks that all four fields are non-blank,
 * and posts them as JSON through NetworkIO with a diagnostics block of user, app, version,
 * flavour, device and log text. The send button stays disabled from the start of a request until
 * its completion callback runs. That callback reads a "stat" boolean from the response to choose
 * the toast and whether the page closes. The companion function sends the same kind of report
 * without any UI, using placeholder fields and only the persistent log.
 */
package com.talvelio.common

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import com.exception.ELog
import com.manage.UserAccountManager
import com.talvelio.common.util.CustomDrawable
import com.talvelio.common.util.NetworkIO
import com.talvelio.common.util.ZActivity
import com.talvelio.common.util.ZApplication
import org.json.JSONObject
import java.util.Locale

class ContactUsActivity : ZActivity() {

	override fun onCreate(savedInstanceState: Bundle?)
	{
		super.onCreate(savedInstanceState)

		setContentView(R.layout.contactus_activity)

		val button = findViewById<Button>(R.id.send)
		val color = GetThemeColor(R.attr.colorAccent)
		CustomDrawable.SetButtonDrawable(this,button,color,color)

		val emailEditText = findViewById<EditText>(R.id.email)
		emailEditText.setText(UserAccountManager.GetUserInfo().email)

		ScaleParams(R.id.root,S_PADDING)
		ScaleParams(R.id.nameAndLastname,S_MARGIN or S_PADDING or S_TEXT_SIZE)
		ScaleParams(R.id.email,S_MARGIN or S_PADDING or S_TEXT_SIZE)
		ScaleParams(R.id.subject,S_MARGIN or S_PADDING or S_TEXT_SIZE)
		ScaleParams(R.id.message,S_MARGIN or S_PADDING or S_TEXT_SIZE)
		ScaleParams(R.id.send,S_TEXT_SIZE)

		//toolbar
		InitializeToolbar()
		findViewById<TextView>(R.id.toolbar_title).setText(R.string.contact_us)
		findViewById<ImageButton>(R.id.toolbar_left_button).setImageResource(R.drawable.ic_back)
		findViewById<View>(R.id.toolbar_right_button).visibility = View.GONE
		findViewById<View>(R.id.toolbar_left_button).setOnClickListener{onBackPressed()}
	}

	fun Send(v: View)
	{
		// Trimming every character at or below space removes tabs and line breaks as well, so a
		// field holding only whitespace counts as empty below.
		val name = findViewById<EditText>(R.id.nameAndLastname).text.toString().trim { it <= ' ' }
		val email = findViewById<EditText>(R.id.email).text.toString().trim { it <= ' ' }
		val subject = findViewById<EditText>(R.id.subject).text.toString().trim { it <= ' ' }
		val message = findViewById<EditText>(R.id.message).text.toString().trim { it <= ' ' }
		val app = resources.getString(R.string.app_title)
		val user = UserAccountManager.GetUserInfo().username
		if(name.isEmpty() || email.isEmpty() || subject.isEmpty() || message.isEmpty())
		{
			Toast.makeText(this, R.string.emptyFields, Toast.LENGTH_LONG).show()
			return
		}
		// Keeps repeated taps from starting a second request; the completion callback re-enables
		// it whatever the outcome.
		v.isEnabled = false
		NetworkIO("contact us", "contactus.php", "POST", null, NetworkIO.RETURN_BYTE_ARRAY,
			null, 0, 0, false, null, null, null, null,

			{
				try
				{
					// Builds the request body and returns it, or null if any step throws.
					val postData = JSONObject()
					postData.put("subject", subject)
					postData.put("email", email)
					postData.put("name", name)
					postData.put("message", message)
					// Log reading has its own try so a failure still sends the message, with a
					// placeholder in place of the logs.
					var log = try
					{
						"###################\nLog file:\n" + ELog.GetCurrentText()+
								"###################\nOld log file:\n" + ELog.GetOldText()+
								"###################\npersistent log files:\n" + ELog.GetPersistentText()
					}
					catch(e: Exception)
					{
						// Posted through runOnUiThread so the toast is shown on the main thread
						// whichever thread builds the body.
						runOnUiThread { Toast.makeText(this, "Error reading log file", Toast.LENGTH_LONG).show() }
						"error reading Log"
					}

					// The nine %s slots are filled in order; the eighth is the device string,
					// which starts with a space.
					log = String.format(Locale.ENGLISH, "User: %s\nName and lastname: %s\nEmail: %s\nApp: %s\nVersion: %s\nFlavour: %s\nMessage: %s\n%s\nLog:\n%s",
							user, name, email, app, ZApplication.apkVersion, BuildConfig.FLAVOR, message

							, " " + Build.BRAND + " " + Build.DEVICE + " " + Build.MODEL,
							log)

					postData.put("log", log)
					postData
				}
				catch(e: Exception)
				{
					ELog.Log("***contact us error***")
					null
				}
			},
			null, null, null,
			{
				isSuccessful: Boolean, returnData: ByteArray ->
					v.isEnabled = true
					// Starts as success; the delayed close checks this same captured variable when
					// it fires, so any later downgrade to sendFailed cancels it.
					var alertText = R.string.sendSuccessful
					if(isSuccessful)
					{
						//close the page shortly after a successful send
						Handler().postDelayed(
							{ if (alertText == R.string.sendSuccessful) finish() }, 500
						)
						// Runs before the 500 ms check fires, so a body of {"stat":false} or bytes
						// that are not JSON set sendFailed and keep the page open.
						try
						{
							val response = JSONObject(String(returnData, Charsets.UTF_8))
							if(!response.getBoolean("stat"))
								alertText = R.string.sendFailed
						}
						catch(e: Exception)
						{
							alertText = R.string.sendFailed
						}
					}
					else
						alertText = R.string.sendFailed

					// Success gets a short toast and failure a long one.
					Toast.makeText(this, alertText , if(alertText == R.string.sendSuccessful) Toast.LENGTH_SHORT else  Toast.LENGTH_LONG).show()

			}, false, null).Start()

	}

	companion object
	{
		// Subject is the given title plus a suffix, and the name, email and message fields are
		// placeholders. The app name comes from ZApplication rather than a resource, so no
		// Activity is needed. No completion callback is passed, so the result is never reported.
		fun AutoErrorReport_Persistent(title: String)
		{
			NetworkIO("contact us", "contactus.php", "POST", null, NetworkIO.RETURN_BYTE_ARRAY,
				null, 0, 0, false, null, null, null, null,

				{
					try
					{
						val postData = JSONObject()
						postData.put("subject", title + " - auto error report")
						postData.put("email", "NA")
						postData.put("name", "NA")
						postData.put("message", "Assign this to Rostami")
						var log =
						try
						{
							ELog.GetPersistentText()
						}
						catch(e: Exception){"error on log"}

						log = String.format(Locale.ENGLISH, "User: %s\nName and lastname: %s\nEmail: %s\nApp: %s\nVersion: %s\nFlavour: %s\nMessage: %s\n%s\nLog:\n%s",
								UserAccountManager.GetUserInfo().username, "NA", "NA", ZApplication.appName, ZApplication.apkVersion, BuildConfig.FLAVOR, "NA"
								, " ${Build.BRAND} ${Build.DEVICE} ${Build.MODEL}",
								log)

						postData.put("log", log)
						postData
					}
					catch(e: Exception)
					{
						ELog.Log("***contact us error***")
						null
					}
				},
				null, null, null,
				null, false, null).Start()
		}
	}

}
