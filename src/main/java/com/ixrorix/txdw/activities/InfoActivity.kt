/*
 * Displays a numeric info code from the launching intent together with the device's ANDROID_ID.
 * Tapping the id copies it to the clipboard. The continue button moves on to MainContentActivity.
 */
package com.ixrorix.txdw.activities

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.ixrorix.txdw.R.id as Ids
import com.ixrorix.txdw.R.layout as Layouts
import com.ixrorix.txdw.R.string as StringRes
import com.ixrorix.txdw.R.style as Themes

import texture2.Logger

class InfoActivity : AppCompatActivity() {
    private val extraKey = "infoCode"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is set before setContentView so the inflated views pick it up.
        setTheme(Themes.app_theme)
        setContentView(Layouts.activity_info)

        findViewById<Button>(Ids.continue_button).setOnClickListener {
            startActivity(Intent(this, MainContentActivity::class.java))
            // Finishing keeps back navigation from returning to this screen.
            finish()
        }
        findViewById<TextView>(Ids.device_id_text).setOnClickListener {
            copyDeviceId()
        }

        // With no "infoCode" extra the label shows 5000, e.g. "<label> 5000".
        val code = intent.getIntExtra(extraKey, 5000)
        findViewById<TextView>(Ids.info_code_text).text = "${getString(StringRes.info_code_label)} $code"
        // A null id from readDeviceId prints as "null" through the string template.
        findViewById<TextView>(Ids.device_id_text).text = "${getString(StringRes.device_id_label)}: ${readDeviceId()}"
    }

    private fun copyDeviceId() {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Device id", readDeviceId())

        clipboard.setPrimaryClip(clip)
        Toast.makeText(
            applicationContext, getString(StringRes.device_id_copied), Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * The id is read fresh on each call, both for display and for copying.
     */
    private fun readDeviceId(): String? {
        return try {
            Settings.Secure.getString(applicationContext.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (exc: java.lang.Exception) {
            // The failure path returns the literal text "null", so it looks the same as a missing
            // id.
            Logger.logException(exc)
            "null"
        }
    }
}
