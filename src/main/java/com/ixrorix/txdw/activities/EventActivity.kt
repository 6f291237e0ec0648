/*
 * Shows an info screen with a toolbar and an OK button that closes it. Whenever the activity is
 * destroyed, by the OK button, back navigation or a configuration change, it stores true under the
 * update2 key in the default shared preferences.
 */
package com.ixrorix.txdw.activities

import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import com.ixrorix.txdw.R

class EventActivity : AppCompatActivity() {
    private val updateKey = "update2"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_event)
        setTitle(R.string.info)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        findViewById<Button>(R.id.okbutton).setOnClickListener {
            finish()
        }
    }
    override fun onDestroy() {
        super.onDestroy()
        markUpdated()
    }
    fun markUpdated() {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a later read in this process already sees the flag.
        val editor = PreferenceManager.getDefaultSharedPreferences(this).edit()
        editor.putBoolean(updateKey, true)
        editor.apply()
    }
}
